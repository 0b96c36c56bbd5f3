package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// shows a logo, a caption and a progress bar while loading
public final class LoadingScreen {
    // logo image
    public Image logo;
    // font used for the caption
    public FontManager font;
    // current progress
    public int step;
    // step drawn at least once / step finished
    public boolean pending,finished;
    // progress bar geometry
    public int barY=100;
    /**
     * The caption and logo positions are derived from barY and barHeight.
     */
    public int barWidth=120;
    public int barHeight=6;
    
    // constructor
    public LoadingScreen(FontManager font) {
        this.font=font;
        this.step=0;
        this.pending=false;
        this.finished=false;
    }
    
    // loading process
    public final void start() throws IOException {
        this.step=0;
        this.pending=false;
        this.finished=false;
        // Font 0 must be loaded here because drawLoading draws the caption with it. The logo must
        // be set before any drawLoading call.
        font.loadFont(0);
        logo=Image.createImage("/menu/loading_logo.png");
    }
    // reset loading process
    public final void reset() {
        // reset
        this.step=0;
        this.pending=false;
        this.finished=false;
    }

    /**
     * Moves to the next step only after drawLoading has returned true for the current one;
     * otherwise the step stays current.
     */
    public final void advanceIfDone() {
        // have we finished before
        if (finished) advance();
    }
    public final void advance() {
        // activate next step
        this.step++;
        this.pending=false;
        this.finished=false;
    }

    // determines if a loading step is active
    public final boolean isStep(int number) {
        return (number==this.step);
    }

    // draws the progress screen for the given step; true once it has been shown
    public final boolean drawLoading(int number,String text,int percentage,Graphics gc) {
        // pending loading step?
        if (number!=this.step) return(false);
        // already finished loading ?
        if (this.finished) return(false);
        // always occupy the whole screen
        gc.setColor(0);
        gc.fillRect(0,0,gc.getClipWidth(),gc.getClipHeight());
        // logo and caption around the completion bar
        gc.drawImage(logo,gc.getClipWidth()/2,barY-3,Graphics.BOTTOM|Graphics.HCENTER);
        // Centring assumes 8 px per character: a 5-character caption is 40 px wide.
        font.drawText(0,gc,text,(gc.getClipWidth()-text.length()*8)/2,barY+barHeight+5);

        // 0xFFFFFF is the border colour; the fill below uses 0xFF8040.
        gc.setColor(16777215);
        gc.drawRect((gc.getClipWidth()-barWidth)/2,barY,barWidth,barHeight);
        gc.setColor(16744512);
        // The fill stays 1 px inside the border on each side: 50% of 120 gives 60-2 = 58 px.
        gc.fillRect((gc.getClipWidth()-barWidth)/2+1,barY+1,barWidth*percentage/100-2,barHeight-2);
        // ready for full content display ?
        if (pending==true) {
            // The first call for a step only sets pending and returns false. The second returns
            // true, so the caller does the step's work after the screen has been painted once.
            this.finished=true;
            return(true);
        }
        // set flag indicating that this part has been drawn at least once
        this.pending=true;
        return(false);
    }
}
