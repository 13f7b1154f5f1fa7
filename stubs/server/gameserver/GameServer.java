/*
 * STAND-IN for the backgammon game server, not the real one: a plain Java SE server written from
 * what the MIDlet's network code sends and reads (ChatConnection, NetConnection, GameLogic,
 * ChunkReader/TypedValue). It keeps accounts, rooms, games, adjourned games, chat and statistics
 * in memory while it runs.
 *
 *   java -cp target/classes gameserver.GameServer <port> [--update 38|39 <url>]
 *
 * --update 38 offers an optional update (client dialog 12), 39 a required one (dialog 13).
 * Each command is handled after -Dgameserver.latency milliseconds (200 unless given): the client shows
 * its "connecting" screen after sending a request and counts on the answer coming after that.
 */
package gameserver;

import java.io.*;
import java.net.*;
import java.util.*;

public final class GameServer implements Runnable {
    private final ServerSocket listener;
    private final Map<String, String> accounts = new HashMap<>();
    private final Map<String, Client> online = new HashMap<>();
    private final Map<String, Room> rooms = new LinkedHashMap<>();     // waiting rooms by owner
    private final List<Game> adjourned = new ArrayList<>();
    private final Map<String, List<Object[]>> mailbox = new HashMap<>();
    private final Map<String, int[]> stats = new HashMap<>();
    private final Random random = new Random();
    private int update = 37;
    private String updateUrl = "";

    public GameServer(int port) throws IOException {
        listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
    }

    public int port() { return listener.getLocalPort(); }

    /** 37 go on (default), 38 optional update, 39 required update, with the link. */
    public void offerUpdate(int code, String url) { update = code; updateUrl = url; }

    public void close() throws IOException { listener.close(); }

    /** Each command seen, on standard output (-Dgameserver.quiet=true for none). */
    static void log(String line) {
        if (!Boolean.getBoolean("gameserver.quiet")) System.out.println(line);
    }

    public static void main(String[] args) throws IOException {
        GameServer server = new GameServer(Integer.parseInt(args[0]));
        if (args.length > 3 && args[1].equals("--update")) server.offerUpdate(Integer.parseInt(args[2]), args[3]);
        System.out.println("Game server stand-in listening on 127.0.0.1:" + server.port());
        server.run();
    }

    public void start() { Thread t = new Thread(this, "game server"); t.setDaemon(true); t.start(); }

    public void run() {
        try {
            while (true) {
                Socket s = listener.accept();
                Thread t = new Thread(new Client(s));
                t.setDaemon(true);
                t.start();
            }
        } catch (IOException e) {
            // closed
        }
    }

    // ---- chunks: id (2 bytes), type (1), size (4), data; little-endian numbers ----

    static final class Chunk {
        final int id, type;
        final Object value;
        Chunk(int id, int type, Object value) { this.id = id; this.type = type; this.value = value; }
        int i() { return ((Integer) value).intValue(); }
        String s() { return (String) value; }
    }

    static int le(byte[] b, int off, int n) {
        int v = 0;
        for (int i = 0; i < n; i++) v |= (b[off + i] & 0xFF) << (8 * i);
        return v;
    }

    static Chunk readChunk(DataInputStream in) throws IOException {
        byte[] head = new byte[7];
        in.readFully(head);
        int id = le(head, 0, 2), type = head[2] & 0xFF, size = le(head, 3, 4);
        if (size < 0 || size > 512 * 1024) throw new IOException("bad chunk size " + size);
        byte[] d = new byte[size];
        in.readFully(d);
        switch (type) {
            case 1: return new Chunk(id, type, Boolean.valueOf(d[0] == 1));
            case 2: return new Chunk(id, type, Byte.valueOf(d[0]));
            case 3: return new Chunk(id, type, Short.valueOf((short) le(d, 0, 2)));
            case 4: return new Chunk(id, type, Integer.valueOf(le(d, 0, 4)));
            case 5: {
                long v = 0;
                for (int i = 0; i < 8; i++) v |= (d[i] & 0xFFL) << (8 * i);
                return new Chunk(id, type, Long.valueOf(v));
            }
            case 6: return new Chunk(id, type, new DataInputStream(new ByteArrayInputStream(d)).readUTF());
            case 7: return new Chunk(id, type, d);
            default: throw new IOException("bad chunk type " + type);
        }
    }

    static byte[] chunk(int id, Object v) {
        byte[] d;
        int type;
        if (v instanceof Boolean) { type = 1; d = new byte[] { (byte) (((Boolean) v).booleanValue() ? 1 : 0) }; }
        else if (v instanceof Integer) { type = 4; d = bytesLE(((Integer) v).intValue(), 4); }
        else if (v instanceof Long) {
            type = 5; d = new byte[8];
            long l = ((Long) v).longValue();
            for (int i = 0; i < 8; i++) d[i] = (byte) (l >>> (8 * i));
        }
        else if (v instanceof String) { type = 6; d = utf((String) v); }
        else { type = 7; d = (byte[]) v; }
        byte[] out = new byte[7 + d.length];
        out[0] = (byte) id; out[1] = (byte) (id >>> 8); out[2] = (byte) type;
        System.arraycopy(bytesLE(d.length, 4), 0, out, 3, 4);
        System.arraycopy(d, 0, out, 7, d.length);
        return out;
    }

    static byte[] bytesLE(int v, int n) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++) b[i] = (byte) (v >>> (8 * i));
        return b;
    }

    static byte[] utf(String s) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        try { new DataOutputStream(b).writeUTF(s); } catch (IOException e) { throw new RuntimeException(e); }
        return b.toByteArray();
    }

    /** Utils.writeString of the client: an int length, then the writeUTF bytes. */
    static void writeString(DataOutputStream out, String s) throws IOException {
        byte[] b = utf(s);
        out.writeInt(b.length);
        out.write(b);
    }

    // ---- rooms, games ----

    static final class Room {
        final String owner;
        String invited;   // null: open to all
        String accepted;  // the player whose join request the owner accepted
        Room(String owner, String invited) { this.owner = owner; this.invited = invited; }
    }

    final class Game {
        final String[] names = new String[2];      // 0 white (the creator), 1 black
        final Client[] players = new Client[2];
        final boolean[] waiting = new boolean[2];  // adjourned: asked to go on
        byte[] points;
        int turn = -1, cubeLevel = -1, cubeOwner = -1;
        boolean over, restarted;

        Game(String white, String black) { names[0] = white; names[1] = black; reset(); }

        void reset() {
            points = new byte[28];
            put(0, 2, 1); put(5, 5, 0); put(7, 3, 0); put(11, 5, 1);
            put(12, 5, 0); put(16, 3, 1); put(18, 5, 1); put(23, 2, 0);
            turn = -1; cubeLevel = -1; cubeOwner = -1; over = false;
        }

        void put(int where, int count, int color) {
            points[where] = (byte) (count == 0 ? 0 : count | (color << 7));
        }

        int count(int where) { return points[where] & 0xF; }

        int owner(int where) { return (points[where] & 0x80) >>> 7; }

        int side(Client c) { return players[0] == c ? 0 : 1; }

        Client partner(Client c) { return players[1 - side(c)]; }

        /** A turn's moves [13, n, _, _, from, to, ...]: the same board the clients keep. */
        void apply(int s, byte[] d) {
            int n = d[1];
            for (int k = 0; k < n && 4 * k + 5 < d.length; k++) {
                int from = d[4 * k + 4], to = d[4 * k + 5];
                put(from, count(from) - 1, s);
                if (to < 24 && count(to) == 1 && owner(to) != s) {
                    put(24 + (1 - s), count(24 + (1 - s)) + 1, 1 - s);
                    put(to, 0, s);
                }
                put(to, count(to) + 1, s);
            }
            turn = 1 - s;
            if (count(26 + s) == 15) {
                int o = 1 - s, type = 1;
                if (count(26 + o) == 0) {
                    type = 2;
                    boolean inHome = count(24 + o) > 0;
                    for (int p = s == 0 ? 0 : 18; p <= (s == 0 ? 5 : 23); p++)
                        if (count(p) > 0 && owner(p) == o) inHome = true;
                    if (inHome) type = 3;
                }
                end(s, type);
            }
        }

        int cube() { return cubeLevel < 0 ? 1 : 1 << (cubeLevel + 1); }

        void end(int winner, int type) {
            if (over) return;
            over = true;
            int[] w = statsOf(names[winner]), l = statsOf(names[1 - winner]);
            w[0]++; l[0]++;
            w[1]++; l[4]++;
            if (type >= 2) { w[type == 2 ? 2 : 3]++; l[type == 2 ? 5 : 6]++; }
            w[7] += type * cube(); l[7] -= type * cube();
        }

        /** The game as SaveSlotScreen.restoreGame reads it, for one side; the server rolls the turn's dice. */
        byte[] saved(int side) throws IOException {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(b);
            writeString(out, new Date().toString());
            writeString(out, names[side]);
            writeString(out, names[1 - side]);
            int d1 = 1 + random.nextInt(6), d2 = 1 + random.nextInt(6);
            int state = 11, player = turn;
            if (turn < 0) {             // not rolled yet: the first roll, different dice
                while (d1 == d2) d2 = 1 + random.nextInt(6);
                state = 8; player = d1 > d2 ? 0 : 1;
            }
            turn = player;
            out.writeByte(state);
            out.writeByte(0);
            out.writeByte(player | (side << 1) | (cubeOwner == 1 ? 8 : 0));
            out.writeByte(cubeLevel);
            out.writeByte(2);
            out.write(new byte[] { 13, 0 });
            out.write(points);
            out.write(new byte[] { (byte) d1, (byte) d2, (byte) d1, (byte) d2 });
            out.write(new byte[2]);
            return b.toByteArray();
        }
    }

    int[] statsOf(String name) {
        int[] s = stats.get(name);
        if (s == null) stats.put(name, s = new int[8]);
        return s;
    }

    // ---- one phone's connection ----

    final class Client implements Runnable {
        final Socket socket;
        final DataInputStream in;
        final OutputStream out;
        String name;
        Game game;

        Client(Socket s) throws IOException {
            socket = s;
            in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            out = s.getOutputStream();
        }

        void send(Object... idValue) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            for (int i = 0; i < idValue.length; i += 2) {
                byte[] c = chunk(((Integer) idValue[i]).intValue(), idValue[i + 1]);
                b.write(c, 0, c.length);
            }
            try {
                synchronized (out) { out.write(b.toByteArray()); out.flush(); }
            } catch (IOException e) {
                // the reader sees the end
            }
        }

        /** A byte message that ChatConnection hands to GameLogic.handleMessage. */
        void raw(byte[] data) { send(4, 17, 802, data); }

        void inGame(byte[] data) { send(4, 811, 802, data); }

        void error(int code, String text) { send(4, 401, 401, code, 402, text); }

        public void run() {
            int cmd = -1;
            List<Chunk> p = new ArrayList<>();
            try {
                while (true) {
                    if (cmd != -1 && (complete(cmd, p) || cmd == 812 && p.size() > 0 && in.available() == 0)) {
                        handle(cmd, p);
                        cmd = -1;
                    }
                    Chunk c = readChunk(in);
                    if (c.id == 4 && c.type == 4) {
                        if (cmd != -1) handle(cmd, p);
                        cmd = c.i();
                        p = new ArrayList<>();
                    } else if (cmd != -1) {
                        p.add(c);
                    }
                }
            } catch (IOException e) {
                // the phone went away
            }
            synchronized (GameServer.this) { leave(true); }
            try { socket.close(); } catch (IOException e) { }
        }

        boolean complete(int cmd, List<Chunk> p) {
            switch (cmd) {
                case 13: case 815: return true;
                case 46: case 26: case 24: case 23: case 16: case 15: case 18: case 811: case 40: case 814:
                    return p.size() >= 1;
                case 821: return p.size() >= 2;
                case 813: case 300: case 822: return p.size() >= 3;
                case 6: case 7: case 44: return p.size() >= 5;
                case 42: return p.size() >= 1 && p.size() >= 1 + p.get(0).i();
                case 812: return p.size() >= 3;
                default: return false;
            }
        }

        Chunk find(List<Chunk> p, int id) {
            for (Chunk c : p) if (c.id == id) return c;
            return null;
        }

        void handle(int cmd, List<Chunk> p) {
            if (cmd != 13) log(name + " <- " + cmd + " " + p.size() + " chunks");
            try { Thread.sleep(Integer.getInteger("gameserver.latency", 200).intValue()); } catch (InterruptedException e) { }
            synchronized (GameServer.this) {
                switch (cmd) {
                    case 6: case 7: login(cmd, find(p, 8).s().toUpperCase(), find(p, 9).s()); break;
                    case 46: send(4, 46, 46, Boolean.valueOf(!accounts.containsKey(p.get(0).s().toUpperCase()))); break;
                    case 13: send(4, 13); break;
                    case 15: leave(false); name = null; break;
                    case 26: listWaiting(); break;
                    case 24: listInvitations(); break;
                    case 23: listAdjourned(); break;
                    case 812: create(find(p, 8)); break;
                    case 813: join(find(p, 8).s().toUpperCase(), find(p, 819).i()); break;
                    case 822: roomAction(find(p, 8).s().toUpperCase(), find(p, 818).i()); break;
                    case 811: play((byte[]) p.get(0).value); break;
                    case 815: leave(false); break;
                    case 300: chat(p.get(0).s().toUpperCase(), ((Long) p.get(1).value).longValue(), p.get(2).s()); break;
                    case 42: {
                        List<String> on = new ArrayList<>();
                        for (int i = 1; i < p.size(); i++)
                            if (online.containsKey(p.get(i).s().toUpperCase())) on.add(p.get(i).s());
                        List<Object> r = new ArrayList<>(Arrays.asList(4, 42, 43, on.size()));
                        for (String s : on) { r.add(8); r.add(s); }
                        send(r.toArray());
                        break;
                    }
                    case 821: {
                        ByteArrayOutputStream b = new ByteArrayOutputStream();
                        DataOutputStream o = new DataOutputStream(b);
                        try { for (int v : statsOf(name)) o.writeInt(v); } catch (IOException e) { }
                        send(4, 821, 34, b.toByteArray());
                        break;
                    }
                    default: break;   // 16, 18, 40, 44, 814: nothing to answer
                }
            }
        }

        void login(int cmd, String user, String password) {
            String known = accounts.get(user);
            if (cmd == 7 && known != null) { error(412, "user exists"); return; }
            if (cmd == 6 && (known == null || !known.equals(password))) { error(413, "login failed"); return; }
            if (cmd == 7) accounts.put(user, password);
            Client old = online.get(user);
            if (old != null && old != this) try { old.socket.close(); } catch (IOException e) { }
            name = user;
            online.put(user, this);
            if (update == 37) send(4, 14, 14, Long.valueOf(System.currentTimeMillis()), 37, 37);
            else send(4, 14, 14, Long.valueOf(System.currentTimeMillis()), 37, update, 38, updateUrl);
            List<Object[]> mail = mailbox.remove(user);
            if (mail != null) for (Object[] m : mail) send(4, 300, 8, m[0], 303, m[1], 304, m[2]);
        }

        void listWaiting() {
            List<String> names = new ArrayList<>();
            for (Room r : rooms.values())
                if (r.invited == null && !r.owner.equals(name) && online.containsKey(r.owner))
                    names.add(r.owner + " (" + statsOf(r.owner)[7] + ")");
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream o = new DataOutputStream(b);
            try {
                o.writeByte(26);
                o.writeInt(names.size());
                for (String s : names) writeString(o, s);
            } catch (IOException e) { }
            raw(b.toByteArray());
        }

        void listInvitations() {
            List<Object> r = new ArrayList<>(Arrays.asList(4, 24, 43, 0));
            int n = 0;
            for (Room room : rooms.values())
                if (name != null && name.equals(room.invited) && online.containsKey(room.owner)) {
                    r.add(8); r.add(room.owner); r.add(818); r.add(0); n++;
                }
            r.set(3, n);
            send(r.toArray());
        }

        void listAdjourned() {
            List<Object> r = new ArrayList<>(Arrays.asList(4, 23, 43, 0));
            int n = 0;
            for (Game g : adjourned)
                for (int s = 0; s < 2; s++)
                    if (g.names[s].equals(name)) {
                        r.add(8); r.add(g.names[1 - s]); r.add(819); r.add(Boolean.valueOf(g.waiting[1 - s])); n++;
                    }
            r.set(3, n);
            send(r.toArray());
        }

        void create(Chunk invited) {
            leave(false);
            rooms.put(name, new Room(name, invited == null ? null : invited.s().toUpperCase()));
        }

        void roomAction(String other, int action) {
            Client c = online.get(other);
            if (action == 822) {                 // a join request to the room's owner
                Room r = rooms.get(other);
                if (r == null || c == null) { error(421, "no such game"); return; }
                c.send(4, 822, 8, name, 818, 822);
            } else if (c != null) {              // the owner's answer: 824 accepted, 823 declined
                Room r = rooms.get(name);
                if (r != null && action == 824) r.accepted = other;
                c.send(4, 822, 8, name, 818, action);
            }
        }

        void join(String partner, int mode) {
            if (mode == 2) { resume(partner); return; }
            Room r = rooms.get(partner);
            Client owner = online.get(partner);
            if (r == null || owner == null || owner.game != null
                    || r.invited != null && !r.invited.equals(name)
                    || mode == 3 && !name.equals(r.accepted)) {
                error(421, "no such game");
                return;
            }
            rooms.remove(partner);
            leave(false);
            Game g = new Game(partner, name);
            g.players[0] = owner; g.players[1] = this;
            owner.game = g; game = g;
            raw(new byte[] { 10 });
            send(4, 16, 8, partner);
            owner.send(4, 818, 8, name);
            owner.send(4, 16, 8, name);
        }

        void resume(String partner) {
            for (Game g : adjourned) {
                int s = g.names[0].equals(name) && g.names[1].equals(partner) ? 0
                        : g.names[1].equals(name) && g.names[0].equals(partner) ? 1 : -1;
                if (s < 0) continue;
                leave(false);
                g.players[s] = this;
                g.waiting[s] = true;
                game = g;
                Client other = g.players[1 - s];
                if (g.waiting[1 - s] && other != null && other.game == g) {
                    adjourned.remove(g);
                    g.waiting[0] = g.waiting[1] = false;
                    try {
                        byte[] mine = g.saved(s), theirs = g.saved(1 - s);
                        // both boards go on from the same dice
                        System.arraycopy(mine, mine.length - 6, theirs, theirs.length - 6, 4);
                        sendStart(this, mine, partner);
                        sendStart(other, theirs, name);
                    } catch (IOException e) { }
                }
                return;
            }
            error(421, "no such game");
        }

        void sendStart(Client c, byte[] data, String partner) {
            byte[] m = new byte[data.length + 1];
            m[0] = 20;
            System.arraycopy(data, 0, m, 1, data.length);
            c.raw(m);
            c.send(4, 16, 8, partner);
        }

        void play(byte[] d) {
            final Game g = game;
            // "play again" after the partner has left: the game has ended, the partner is gone
            if (g == null && d.length > 0 && d[0] == 36) send(4, 815, 8, "");
            if (g == null || d.length == 0 || g.partner(this) == null) return;
            int s = g.side(this);
            Client other = g.partner(this);
            if (d[0] != 36) g.restarted = false;
            switch (d[0]) {
                case 27: {
                    int a = 1 + random.nextInt(6), b;
                    do { b = 1 + random.nextInt(6); } while (a == b);
                    g.turn = a > b ? 0 : 1;
                    byte[] m = { 27, (byte) a, (byte) b };
                    inGame(m); other.inGame(m);
                    return;
                }
                case 28: {
                    byte[] m = { 28, (byte) (1 + random.nextInt(6)), (byte) (1 + random.nextInt(6)) };
                    g.turn = s;
                    inGame(m); other.inGame(m);
                    return;
                }
                case 36:
                    if (!g.restarted) {
                        g.restarted = true;
                        g.reset();
                        other.inGame(d);
                        // the asking phone shows "waiting for the answer" after sending: answer it after that
                        final byte[] m = d;
                        new Thread() {
                            public void run() {
                                try { Thread.sleep(1000); } catch (InterruptedException e) { }
                                synchronized (GameServer.this) { if (game == g) inGame(m); }
                            }
                        }.start();
                    }
                    return;
                case 13: g.apply(s, d); break;
                case 31: g.cubeLevel++; g.cubeOwner = s; break;
                case 30: g.end(1 - s, 1); break;
                case 33: g.end(1 - s, 3); break;
                case 35: g.end(s, 1); break;
                case 38: g.end(s, 2); break;
                default: break;
            }
            other.inGame(d);
        }

        void chat(String to, long time, String text) {
            Client c = online.get(to);
            if (c != null) c.send(4, 300, 8, name, 303, Long.valueOf(time), 304, text);
            else {
                List<Object[]> box = mailbox.get(to);
                if (box == null) mailbox.put(to, box = new ArrayList<>());
                box.add(new Object[] { name, Long.valueOf(time), text });
            }
        }

        /** Leaves the room or game; an unfinished game is adjourned, the partner told (815). */
        void leave(boolean gone) {
            if (name != null && rooms.containsKey(name)) rooms.remove(name);
            Game g = game;
            game = null;
            if (g != null) {
                int s = g.side(this);
                g.players[s] = null;
                g.waiting[s] = false;
                Client other = g.players[1 - s];
                if (other != null && other.game == g && !adjourned.contains(g)) {
                    other.send(4, 815, 8, name == null ? "" : name);
                    other.game = null;
                    g.players[1 - s] = null;
                }
                if (!g.over && g.turn >= 0 && !adjourned.contains(g)) adjourned.add(g);
            }
            if (gone && name != null && online.get(name) == this) online.remove(name);
        }
    }
}
