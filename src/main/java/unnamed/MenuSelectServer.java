/*
 * Drives a server-selection screen with a row of protocol tabs above a list of servers, drawn each
 * frame by paint, which then polls input through update. open builds the server list and sets
 * state 1. The first paint in state 1 loads the button image and two fonts, moves to state 2 and
 * falls through to draw; close releases those and returns to state 1. focusArea decides whether
 * keys 13 and 14 cycle protocols (0) or keys move serverIndex through the list (1). highlightIndex
 * records the chosen row and gates the Ok button, and choices are handed to canvas.loadingScreen
 * before the canvas opens a dialog or results screen.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuSelectServer
{

    /**
     * Only fixed tables and the canvas are set here; the server Vector and textRenderer come from
     * open, so open must run before paint. The four protocol arrays are indexed together and must
     * keep the same length.
     */
    public MenuSelectServer(AppCanvas appcanvas)
    {
        state = 1;
        focusArea = 0;
        protocolIndex = 0;
        serverIndex = -1;
        highlightIndex = -1;
        protocolIds = (new int[] {
            0, 1, 2, 3
        });
        protocolNames = (new String[] {
            "HTTP", "B-Tooth", "Socket", "UDP"
        });
        protocolDetails = (new String[] {
            "HTTP. Online gaming on any phone", "BlueTooth. Free gaming", "Sockets. Fastest online gaming", "UDP. Online fast gaming"
        });
        protocolLimits = (new String[] {
            "Up to 4 online or hotseat", "Up to 4 players on 2 phones", "Up to 4. Not on all phones", "Up to 4. Not on all phones"
        });
        canvas = appcanvas;
    }

    public final void open()
    {
        textRenderer = canvas.fontRenderer;
        servers = new Vector();
        connecting = false;
        // loadServers fills the Vector created just above, so these two lines cannot be swapped.
        loadServers();
        canvas.resourceLoader.reset();
        canvas.resetTimer();
        state = 1;
    }

    public final void close()
    {
        // Each reference is null-checked, so close can run before open or twice in a row.
        if(canvas != null)
            canvas.resetTimer();
        buttonImage = null;
        if(textRenderer != null)
        {
            textRenderer.releaseFont(2);
            textRenderer.releaseFont(3);
        }
        if(servers != null)
        {
            servers.removeAllElements();
            servers = null;
        }
        // Returning to state 1 makes the next paint after reopening load the image and fonts
        // again.
        state = 1;
    }

    public final void paint(Graphics g)
    {
        g.setColor(0);
        g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
        switch(state)
        {
        default:
            // Unknown states return before update, so no input is polled in them.
            return;

        case 1: // '\001'
            // If loading fails, the error is reported and break skips drawing, but state stays 1,
            // so the next paint retries; update still runs.
            try
            {
                buttonImage = Image.createImage("/menu/gui_button.png");
                textRenderer.loadFont(2);
                textRenderer.loadFont(3);
                setState(2);
            }
            catch(Throwable throwable)
            {
                canvas.midlet.mErrorReporter.report("MenuSelectServer.paint()", throwable.toString());
                break;
            }
            // fall through

        case 2: // '\002'
            paintFooter(g);
            break;
        }
        if(connecting)
            canvas.aboutMenu.drawMessage(g, "Connection to server");
        // Input is handled once per repaint, after drawing.
        update();
    }

    private void paintFooter(Graphics g)
    {
        paintProtocols(g);
        paintServers(g);
        textRenderer.drawText(2, g, "1 - Ping server", 5, 155);
        textRenderer.drawText(2, g, "2 - Reg on server new user", 5, 163);
        g.drawImage(buttonImage, 2, 185, 20);
        textRenderer.drawText(2, g, "Cancel", 20, 189);
        if(isOkVisible())
        {
            g.drawImage(buttonImage, 103, 185, 20);
            textRenderer.drawText(2, g, "Ok", 133, 189);
        }
    }

    private void paintProtocols(Graphics g)
    {
        String s = "Available protocols";
        // Centering assumes 6 pixels per character on a 176-pixel layout: the 19-character title
        // is 114 px wide, so x = (176 - 114) / 2 = 31, and the side rules run from 0 to 29 and
        // from 147 to 176.
        textRenderer.drawText(3, g, s, (176 - s.length() * 6) / 2, 2);
        g.setColor(0xffffff);
        g.drawLine(0, 6, (176 - s.length() * 6) / 2 - 2, 6);
        g.drawLine((176 + s.length() * 6) / 2 + 2, 6, 176, 6);
        // Each of the four tabs is 176 / 4 = 44 px wide, filled from x = 44i + 1 with width 42;
        // "HTTP" (24 px) is centred at 44i + 10. Only the selected tab also draws its detail and
        // limit lines.
        for(int i = 0; i < protocolIds.length; i++)
            if(protocolIndex == i)
            {
                // The selected tab's fill colour depends on whether focus is on the tabs or on the
                // list.
                int j = focusArea != 0 ? 8891 : 0xbb0000;
                GraphicsUtil.fillBox(g, (176 * i) / protocolIds.length + 1, 13, 176 / protocolIds.length - 2, 12, j);
                textRenderer.drawText(3, g, protocolNames[i], (176 * i) / protocolIds.length + (176 / protocolIds.length - protocolNames[i].length() * 6) / 2, 16);
                textRenderer.drawText(2, g, protocolDetails[i], 1, 27);
                textRenderer.drawText(2, g, protocolLimits[i], 1, 35);
            } else
            {
                GraphicsUtil.fillBox(g, (176 * i) / protocolIds.length + 1, 13, 176 / protocolIds.length - 2, 12, -1);
                textRenderer.drawText(2, g, protocolNames[i], (176 * i) / protocolIds.length + (176 / protocolIds.length - protocolNames[i].length() * 6) / 2, 16);
            }

    }

    private void paintServers(Graphics g)
    {
        textRenderer.drawText(3, g, "List of servers", 2, 50);
        textRenderer.drawText(3, g, "Status", 136, 50);
        textRenderer.drawText(3, g, "ver", 115, 50);
        g.setColor(focusArea != 1 ? 0xbbbbbb : 0xffffff);
        g.drawRect(1, 59, 174, 71);
        // At most 7 rows of 10 px are drawn from y = 60; row 6 ends at 130, inside the box from 59
        // to 130. Entries past the seventh are not drawn.
        for(int i = 0; i < MathUtil.min(servers.size(), 7); i++)
        {
            g.setColor(8891);
            if(i == highlightIndex)
                g.fillRect(2, 60 + i * 10, 172, 10);
            int j = 2;
            // Font 3 marks the cursor row only while the list has focus, while the filled bar
            // marks highlightIndex.
            if(i == serverIndex && focusArea == 1)
                j = 3;
            textRenderer.drawText(j, g, ((ServerEntry)servers.elementAt(i)).name, 3, 60 + i * 10 + 1);
            String status;
            // Codes 2 and 4 both read CLOSED; any other code, including the 0 that loadServers
            // assigns, shows "??".
            switch(((ServerEntry)servers.elementAt(i)).status)
            {
            case 1: // '\001'
                status = "  OK  ";
                break;

            case 3: // '\003'
                status = "  FULL  ";
                break;

            case 2: // '\002'
            case 4: // '\004'
                status = "CLOSED";
                break;

            default:
                status = "  ??  ";
                break;
            }
            textRenderer.drawText(j, g, status, 136, 60 + i * 10 + 1);
            // A ping of -1 is shown as "?".
            String ping = ((ServerEntry)servers.elementAt(i)).ping != -1 ? (new StringBuffer()).append("").append(((ServerEntry)servers.elementAt(i)).ping).toString() : "?";
            textRenderer.drawText(j, g, ping, 115, 60 + i * 10 + 1);
        }

    }

    /**
     * Only protocol 0 gets a real entry; every other protocol gets a placeholder with an empty
     * address. One entry is always added, so serverIndex ends at 0, and highlightIndex copies it,
     * pre-choosing the first row after each protocol change.
     */
    private void loadServers()
    {
        servers.removeAllElements();
        switch(protocolIndex)
        {
        case 0: // '\0'
            servers.addElement(new ServerEntry("http://gameserver.example/server/009/server.php?mode=bin", "gameserver.example", 0, -1));
            break;

        default:
            servers.addElement(new ServerEntry("", "NOT SUPPORTED NOW", 0, -1));
            break;
        }
        if(servers.size() > 0)
            serverIndex = 0;
        else
            serverIndex = -1;
        highlightIndex = serverIndex;
    }

    /**
     * Ok needs protocol 0 and a chosen row, so placeholder lists never show it.
     */
    private boolean isOkVisible()
    {
        if(protocolIndex != 0)
            return false;
        return highlightIndex != -1;
    }

    private void selectServer()
    {
        if(serverIndex == -1)
        {
            return;
        } else
        {
            // Key 1 passes the raw Vector element, uncast, to the ping call.
            canvas.loadingScreen.ping(protocolIndex, servers.elementAt(serverIndex));
            return;
        }
    }

    private void enterServer()
    {
        if(serverIndex == -1)
        {
            return;
        } else
        {
            canvas.loadingScreen.selectedServer = (ServerEntry)servers.elementAt(serverIndex);
            canvas.loadingScreen.protocolIndex = protocolIndex;
            canvas.openDialog();
            return;
        }
    }

    private void update()
    {
        // While connecting, the cancel keys first cancel the loading screen, then also reach the
        // next block, which closes this screen and sets canvas.state to 1.
        if(connecting && (canvas.inputController.isPressed(10) || canvas.inputController.isPressed(17)))
            canvas.loadingScreen.cancel();
        if(canvas.inputController.isPressed(10) || canvas.inputController.isPressed(17))
        {
            close();
            canvas.state = 1;
            return;
        }
        if(canvas.inputController.isPressed(1))
        {
            selectServer();
            return;
        }
        if(canvas.inputController.isPressed(2))
        {
            enterServer();
            return;
        }
        // Keys 11 and 18 are Ok: only while isOkVisible allows it, they store the highlighted row
        // and protocol the way enterServer does, but open the results screen.
        if(canvas.inputController.isPressed(11) || canvas.inputController.isPressed(18))
        {
            if(!isOkVisible())
                return;
            canvas.loadingScreen.selectedServer = (ServerEntry)servers.elementAt(highlightIndex);
            canvas.loadingScreen.protocolIndex = protocolIndex;
            canvas.openResults();
            return;
        }
        switch(focusArea)
        {
        case 0: // '\0'
            if(canvas.inputController.isPressed(14) || canvas.inputController.isRepeated(14))
            {
                // Wraps forward: from 3, (3 + 1) % 4 = 0. Each change reloads the list and resets
                // both indices.
                protocolIndex = (protocolIndex + 1) % protocolIds.length;
                loadServers();
            } else
            if(canvas.inputController.isPressed(13) || canvas.inputController.isRepeated(13))
            {
                // Adding the length first keeps the operand non-negative, since Java's % keeps the
                // sign: from 0, (0 + 4 - 1) % 4 = 3.
                protocolIndex = (protocolIndex + protocolIds.length - 1) % protocolIds.length;
                loadServers();
            } else
            if(canvas.inputController.isPressed(16))
            {
                // Entering the list puts the cursor back on the first row.
                focusArea = 1;
                if(servers.size() > 0)
                    serverIndex = 0;
            }
            break;

        case 1: // '\001'
            if(canvas.inputController.isPressed(15) || canvas.inputController.isRepeated(15))
            {
                // moving up from the first server returns focus to the protocol tabs
                if(serverIndex == 0)
                    focusArea = 0;
                else
                if(serverIndex != -1)
                    serverIndex--;
            } else
            if(canvas.inputController.isPressed(12))
            {
                // Key 12 commits the cursor row as highlightIndex, which isOkVisible and the Ok
                // handler read.
                if(serverIndex != -1)
                    highlightIndex = serverIndex;
            } else
            if((canvas.inputController.isPressed(16) || canvas.inputController.isRepeated(16)) && serverIndex != servers.size() - 1 && serverIndex != -1)
            {
                serverIndex++;
            }
            break;
        }
    }

    private void setState(int i)
    {
        // Every state change also resets the canvas timer.
        canvas.resetTimer();
        state = i;
    }

    public AppCanvas canvas;
    public Image buttonImage;
    public TextRenderer textRenderer;
    /**
     * 1 means resources still need loading, 2 means draw the screen; other values draw nothing.
     */
    public int state;
    public int focusArea;
    public int protocolIndex;
    /**
     * Cursor row in servers, or -1 when there is none.
     */
    public int serverIndex;
    /**
     * Row chosen with key 12 or by loadServers, or -1 when none.
     */
    public int highlightIndex;
    public int protocolIds[];
    public String protocolNames[];
    public String protocolDetails[];
    public String protocolLimits[];
    public Vector servers;
    /**
     * Cleared by open; while true, paint overlays the connection message and the cancel keys also
     * cancel the loading screen.
     */
    public boolean connecting;
}
