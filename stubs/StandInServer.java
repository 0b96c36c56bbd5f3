/*
 * StandInServer: a stand-in for the game's server, NOT the real one. It is written from the
 * client's side of the wire protocol (ServerWorker) so that multiplayer can be tried and tested
 * locally. JDK only, outside the Maven build:
 *
 *   java stubs/StandInServer.java PORT
 *
 * It listens on 127.0.0.1:PORT. The game keeps its own URLs and reaches it as an HTTP proxy
 * (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT), so request lines carry absolute URIs; only
 * the raw query is looked at, never the path or the Host.
 *
 * Replies are big-endian binary: int result (0 OK, 1 internal error, 2 wrong request) [+ UTF
 * text]; then, except for status and info, int status (10 done, 11 + UTF reason = refused) and
 * the request's data. All state (accounts, sessions, chat, rooms) lives in memory under one lock
 * and is lost when the process ends.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class StandInServer {
    static final int OK = 0, INTERNAL_ERROR = 1, WRONG_REQUEST = 2;
    static final int DONE = 10, REFUSED = 11;
    static final int VERSION = 12;
    static final int SLOTS_PER_MAP = 2;

    /** Slot quantities as the game reads them. */
    static final int CLOSED = 0, OPEN = 1, HUMAN = 2, KICK = 3, BAN = 4;

    static class Account {
        String login, password, country, answer, email, phone, nickname;
        String shownName() { return nickname.length() > 0 ? nickname : login; }
    }

    static class Slot {
        String name = "", owner = "";
        int type = OPEN, race = 0, colour = 0;
        void clear(int q) { name = ""; owner = ""; type = q; race = 0; colour = 0; }
        boolean isComputer() { return type >= 5 && type <= 9; }
    }

    static class Room {
        String name, map, password, admin;
        int mode, speed;
        Slot[] slots;
        Slot slotOf(String login) {
            for (Slot s : slots) if (s.type == HUMAN && s.owner.equals(login)) return s;
            return null;
        }
        int players() {
            int n = 0;
            for (Slot s : slots) if (s.type == HUMAN || s.isComputer()) n++;
            return n;
        }
        boolean hasHumans() {
            for (Slot s : slots) if (s.type == HUMAN) return true;
            return false;
        }
    }

    /** A refusal: status 11 with the reason. */
    static class Refused extends Exception {
        Refused(String reason) { super(reason); }
    }

    final Object lock = new Object();
    final Map<String, Account> accounts = new LinkedHashMap<>();
    final Map<String, Account> sessions = new HashMap<>();
    final List<String> chat = new ArrayList<>();
    final Map<String, Room> rooms = new LinkedHashMap<>();
    final SecureRandom random = new SecureRandom();

    public static void main(String[] args) throws IOException {
        if (args.length != 1) {
            System.err.println("usage: java stubs/StandInServer.java PORT");
            System.exit(2);
        }
        int port = Integer.parseInt(args[0]);
        StandInServer state = new StandInServer();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", state::handle);
        server.start();
        System.out.println("StandInServer (a stand-in, not the game's real server) on 127.0.0.1:" + port);
    }

    void handle(HttpExchange ex) throws IOException {
        String query = ex.getRequestURI().getRawQuery();
        byte[] body = readAll(ex.getRequestBody());
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buf);
        String outcome;
        synchronized (lock) {
            try {
                outcome = dispatch(parse(query), new DataInputStream(new java.io.ByteArrayInputStream(body)), out);
            } catch (Refused r) {
                buf.reset();
                out.writeInt(OK);
                out.writeInt(REFUSED);
                out.writeUTF(r.getMessage());
                outcome = "refused: " + r.getMessage();
            } catch (Exception e) {
                buf.reset();
                out.writeInt(INTERNAL_ERROR);
                out.writeUTF("Internal error: " + e);
                outcome = "internal error: " + e;
            }
        }
        out.flush();
        byte[] reply = buf.toByteArray();
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(200, reply.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(reply);
        }
        System.out.println(ex.getRequestMethod() + " ?" + query + " [" + body.length + " bytes] -> "
                + outcome + " (" + reply.length + " bytes)");
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        for (int n; (n = in.read(chunk)) > 0; ) b.write(chunk, 0, n);
        in.close();
        return b.toByteArray();
    }

    /** Query "a=1&b&c=x" → {a:1, b:"", c:x}; bare flags map to "". */
    static Map<String, String> parse(String query) {
        Map<String, String> q = new HashMap<>();
        if (query == null) return q;
        for (String part : query.split("&")) {
            if (part.isEmpty()) continue;
            int eq = part.indexOf('=');
            if (eq < 0) q.put(part, "");
            else q.put(part.substring(0, eq), part.substring(eq + 1));
        }
        return q;
    }

    String dispatch(Map<String, String> q, DataInputStream in, DataOutputStream out) throws Exception {
        if (q.containsKey("info")) return info(q.get("info"), out);
        if (q.containsKey("login")) return login(in, out);
        if (q.containsKey("logout")) return logout(q, out);
        String action = q.get("do");
        if (action == null) return wrong(out);
        switch (action) {
            case "status": return status(out);
            case "reg": return register(in, out);
            case "alist": return chatList(q, null, out);
            case "msend": return chatList(q, in.readUTF(), out);
            case "players_list": return playersList(q, out);
            case "rooms_list": return roomsList(q, out);
            case "room_create": return roomCreate(q, in, out);
            case "room_join": return roomJoin(q, in, out);
            case "room_exit": return roomExit(q, in, out);
            case "room_players": return roomPlayers(q, in, out);
            case "room_admin": return roomAdmin(q, in, out);
            default: return wrong(out);
        }
    }

    static String wrong(DataOutputStream out) throws IOException {
        out.writeInt(WRONG_REQUEST);
        out.writeUTF("Wrong request");
        return "wrong request";
    }

    static void done(DataOutputStream out) throws IOException {
        out.writeInt(OK);
        out.writeInt(DONE);
    }

    Account session(Map<String, String> q) throws Refused {
        Account a = sessions.get(q.get("sid"));
        if (a == null) throw new Refused("Unknown session, login again");
        return a;
    }

    String status(DataOutputStream out) throws IOException {
        out.writeInt(OK);
        out.writeInt(1);
        out.writeInt(VERSION);
        return "status 1, version " + VERSION;
    }

    String info(String what, DataOutputStream out) throws IOException {
        String text;
        if ("lastversion".equals(what)) text = "Server protocol version " + VERSION + ".\nStand-in server.";
        else if ("homepage".equals(what)) text = "Homepage:\nhttp://game-server.example/";
        else return wrong(out);
        out.writeInt(OK);
        out.writeUTF(text);
        return "info " + what;
    }

    String register(DataInputStream in, DataOutputStream out) throws Exception {
        Account a = new Account();
        a.login = in.readUTF();
        a.password = in.readUTF();
        a.country = in.readUTF();
        a.answer = in.readUTF();
        a.email = in.readUTF();
        a.phone = in.readUTF();
        a.nickname = in.readUTF();
        if (a.login.length() == 0 || a.password.length() == 0) throw new Refused("Login and password must not be empty");
        if (accounts.containsKey(a.login)) throw new Refused("Login " + a.login + " is already taken");
        accounts.put(a.login, a);
        done(out);
        out.writeUTF("User " + a.login + " registered");
        return "registered " + a.login;
    }

    String login(DataInputStream in, DataOutputStream out) throws Exception {
        String name = in.readUTF();
        String password = in.readUTF();
        Account a = accounts.get(name);
        if (a == null) throw new Refused("No such user: " + name);
        if (!a.password.equals(password)) throw new Refused("Wrong password");
        byte[] b = new byte[8];
        random.nextBytes(b);
        StringBuilder sid = new StringBuilder();
        for (byte x : b) sid.append(String.format("%02x", x & 0xff));
        sessions.put(sid.toString(), a);
        done(out);
        out.writeUTF(sid.toString());
        return "login " + name;
    }

    String logout(Map<String, String> q, DataOutputStream out) throws Exception {
        Account a = session(q);
        sessions.remove(q.get("sid"));
        done(out);
        return "logout " + a.login;
    }

    /** alist (text == null) and msend: the messages from index mid on, and the new cursor. */
    String chatList(Map<String, String> q, String text, DataOutputStream out) throws Exception {
        Account a = session(q);
        int mid = Integer.parseInt(q.getOrDefault("mid", "0"));
        if (text != null) chat.add(a.login + ": " + text);
        int from = Math.max(0, Math.min(mid, chat.size()));
        int count = chat.size() - from;
        done(out);
        out.writeInt(count);
        if (count > 0) {
            out.writeInt(chat.size());
            for (int i = from; i < chat.size(); i++) out.writeUTF(chat.get(i));
        }
        return (text != null ? "msend " : "alist ") + count + " messages";
    }

    String playersList(Map<String, String> q, DataOutputStream out) throws Exception {
        session(q);
        List<Account> online = new ArrayList<>();
        for (Account a : sessions.values()) if (!online.contains(a)) online.add(a);
        done(out);
        out.writeInt(online.size());
        for (Account a : online) {
            out.writeUTF(a.shownName());
            out.writeUTF(a.country);
            for (int i = 0; i < 4; i++) out.writeInt(0);
        }
        return online.size() + " players";
    }

    String roomsList(Map<String, String> q, DataOutputStream out) throws Exception {
        session(q);
        done(out);
        out.writeInt(rooms.size());
        for (Room r : rooms.values()) {
            out.writeUTF(r.name);
            out.writeUTF(r.map);
            out.writeInt(r.mode);
            out.writeInt(r.slots.length);
            out.writeInt(r.players());
        }
        return rooms.size() + " rooms";
    }

    static void writeSlots(Room r, DataOutputStream out) throws IOException {
        out.writeInt(r.slots.length);
        for (Slot s : r.slots) {
            out.writeUTF(s.name);
            out.writeUTF(s.owner);
            out.writeInt(s.type);
            out.writeInt(s.race);
            out.writeInt(s.colour);
        }
    }

    static void take(Slot s, Account a) {
        s.name = a.login;
        s.owner = a.login;
        s.type = HUMAN;
        s.race = 0;
        s.colour = 0;
    }

    String roomCreate(Map<String, String> q, DataInputStream in, DataOutputStream out) throws Exception {
        Account a = session(q);
        Room r = new Room();
        r.map = in.readUTF();
        r.name = in.readUTF();
        r.password = in.readUTF();
        r.mode = in.readInt();
        r.speed = in.readInt();
        if (rooms.containsKey(r.name)) throw new Refused("Room " + r.name + " already exists");
        r.admin = a.login;
        r.slots = new Slot[SLOTS_PER_MAP];
        for (int i = 0; i < r.slots.length; i++) r.slots[i] = new Slot();
        take(r.slots[0], a);
        rooms.put(r.name, r);
        done(out);
        writeSlots(r, out);
        return a.login + " created room " + r.name;
    }

    String roomJoin(Map<String, String> q, DataInputStream in, DataOutputStream out) throws Exception {
        Account a = session(q);
        String name = in.readUTF();
        String password = in.readUTF();
        Room r = rooms.get(name);
        if (r == null) throw new Refused("No such room: " + name);
        if (!r.password.equals(password)) throw new Refused("Wrong room password");
        if (r.slotOf(a.login) == null) {
            Slot free = null;
            for (Slot s : r.slots) if (s.type == OPEN) { free = s; break; }
            if (free == null) throw new Refused("Room is full");
            take(free, a);
        }
        done(out);
        out.writeUTF(r.map);
        out.writeInt(r.mode);
        out.writeInt(r.speed);
        writeSlots(r, out);
        return a.login + " joined room " + name;
    }

    String roomExit(Map<String, String> q, DataInputStream in, DataOutputStream out) throws Exception {
        Account a = session(q);
        String name = in.readUTF();
        Room r = rooms.get(name);
        if (r == null) throw new Refused("No such room: " + name);
        Slot s = r.slotOf(a.login);
        if (s != null) s.clear(OPEN);
        if (!r.hasHumans()) rooms.remove(name);
        done(out);
        return a.login + " left room " + name + (rooms.containsKey(name) ? "" : " (room closed)");
    }

    String roomPlayers(Map<String, String> q, DataInputStream in, DataOutputStream out) throws Exception {
        Account a = session(q);
        String name = in.readUTF();
        in.readUTF(); // room password: the slot is what counts
        Room r = rooms.get(name);
        done(out);
        if (r == null || r.slotOf(a.login) == null) {
            out.writeInt(-1);
            return a.login + " is not in room " + name;
        }
        writeSlots(r, out);
        return "room " + name + ": " + r.players() + " players";
    }

    String roomAdmin(Map<String, String> q, DataInputStream in, DataOutputStream out) throws Exception {
        Account a = session(q);
        int mode = in.readInt();
        String name = in.readUTF();
        in.readUTF(); // room password: the slot is what counts
        int slot = -1, state = 0, race = 0, colour = 0;
        if (mode == 0) {
            slot = in.readInt();
            state = in.readInt();
        } else if (mode == 1) {
            race = in.readInt();
            colour = in.readInt();
        } else if (mode == 2) {
            slot = in.readInt();
            race = in.readInt();
            colour = in.readInt();
        } else {
            throw new Refused("Wrong admin mode " + mode);
        }
        Room r = rooms.get(name);
        Slot own = r == null ? null : r.slotOf(a.login);
        if (own == null) {
            // kicked, or the room is gone: count -1, as room_players
            done(out);
            out.writeInt(-1);
            return a.login + " is not in room " + name;
        }
        String what;
        if (mode == 1) {
            own.race = checkRace(race);
            own.colour = colour;
            what = a.login + " race " + race;
        } else {
            if (!a.login.equals(r.admin)) throw new Refused("Only the room admin can do this");
            Slot s = slotAt(r, slot);
            if (mode == 0) {
                if (state == KICK) state = OPEN;
                else if (state == BAN) state = CLOSED;
                else if (state != OPEN && state != CLOSED && !(state >= 5 && state <= 9)) throw new Refused("Wrong slot state " + state);
                s.clear(state);
                what = "slot " + slot + " -> " + state;
            } else {
                if (!s.isComputer()) throw new Refused("Slot " + slot + " is not a computer");
                s.race = checkRace(race);
                s.colour = colour;
                what = "computer " + slot + " race " + race;
            }
        }
        done(out);
        writeSlots(r, out);
        return "room " + name + ": " + what;
    }

    static Slot slotAt(Room r, int slot) throws Refused {
        if (slot < 0 || slot >= r.slots.length) throw new Refused("Wrong slot " + slot);
        return r.slots[slot];
    }

    static int checkRace(int race) throws Refused {
        if (race < 0 || race > 3) throw new Refused("Wrong race " + race);
        return race;
    }
}
