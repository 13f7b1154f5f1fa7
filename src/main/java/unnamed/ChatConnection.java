/*
 * Queues outgoing protocol messages into a shared static ByteBuffer and decodes incoming messages
 * from the connection's input stream, passing them to the GameLogic owner and to dialogs. Every
 * send method locks the queue, writes a command chunk with id 4 and then that command's argument
 * chunks in a fixed order, and calls wakeWorker. run calls readChunks while state is 2, and
 * readChunks reads chunks until readChunk returns null, then reads each command's arguments by
 * position. A login reply (command 14 followed by 37) starts a keep-alive thread that watches
 * lastActivity; after two minutes without traffic it moves state to 3 and reconnects. Subclasses
 * supply the transport and session details through connect, openConnection, close, createGame and
 * getSessionType, and session types 4 and 7 change byte accounting and end-of-stream handling.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.io.StreamConnection;
import javax.microedition.midlet.MIDlet;

/** 
 * A class responsible for connection and serialization/deserialization of messages sent through
 * stream connection
 */
public abstract class ChatConnection implements ServiceIds, Channel, Runnable {
    /**
     * Static, so the "online" dialog in command 16 is shown only for the first opponent arrival in
     * the process; command 16 clears it and nothing here sets it back.
     */
    public static boolean
            firstRun = true;
    /**
     * Set by disconnect only when a player name is known and a goodbye message is queued.
     */
    public boolean
            disconnecting;
    /**
     * Static guard for the keep-alive thread's reconnect loop: it is set before resetConnection,
     * and while it is set, any keep-alive thread in state 3 waits in 200 ms steps instead of
     * resetting again.
     */
    public static boolean
            keepAliveBusy;
    /**
     * Opponent presence: the constructor and command 15 set 1, command 16 sets 3 for session type
     * 7 and 2 otherwise, command 818 sets 3, and command 815 keeps 1 and turns any other value
     * into 2.
     */
    public static int
            status;

    /**
     * Filled from the Long chunk that follows login command 14.
     */
    public static long serverTime = 0;
    /**
     * Shared by all instances and replaced by each constructor call; every sender locks it so the
     * chunks of one message stay next to each other in the buffer.
     */
    public static ByteBuffer queue;
    /**
     * Counted only for session type 4, by readChunk, at 7 bytes more than each payload size.
     */
    public static int
            sessionBytes,
            bytesTotal;
    /**
     * The keep-alive timeout is measured from this value, so only session type 4, where readChunk
     * updates it, keeps the timer from running out while chunks arrive.
     */
    public static long
            lastActivity;
    /**
     * A null playerName makes sendPlayerName and disconnect queue nothing; opponentName is always
     * stored upper-cased so command 15 can compare it with an upper-cased name.
     */
    public static String
            playerName,
            opponentName = "";
    public static String
            password;
    /**
     * 1 after construction, 2 once login command 14 arrives, 3 after stopWorker or a keep-alive
     * timeout; run and both keep-alive loops test it.
     */
    public int
            state;
    public StreamConnection
            connection;
    /**
     * Both are set to the constructor's owner: outbound receives decoded messages, and app is used
     * for menus, reconnects and midlet properties.
     */
    public GameLogic
            outbound,
            app;
    public InputStream
            input = null;
    public OutputStream
            output = null;

    /**
     * Static thread that wakeWorker notifies and disconnect joins.
     */
    public static Thread
            worker = null;
    public Thread
            keepAliveThread = null;
    public ProgressScreen
            session;

    /**
     * Resets shared statics, so a new connection starts with an empty queue and status 1 even if
     * an earlier instance left data or a status behind.
     */
    public ChatConnection(GameLogic owner) {
        app = owner;
        state = 1;
        status = 1;
        password = null;
        queue = new ByteBuffer();
        output = null;
        disconnecting = false;

        outbound = owner;
    }

    /**
     * connection must be set first; until this runs, input stays null and readChunks returns at
     * once.
     */
    public final void openStreams() throws IOException {
        input = connection.openInputStream();
        output = connection.openOutputStream();
    }

    /**
     * notifyAll must be called while holding worker's monitor, hence the synchronized block; with
     * no worker the chunks just stay queued, and any exception is swallowed so a failed wake never
     * breaks a send.
     */
    public static void wakeWorker() {
        if (worker != null)
            try {
                synchronized (worker) {
                    worker.notifyAll();
                }
            } catch (Exception e) {
            }
    }

    /**
     * Returns 15 without queuing anything unless logged in (state 2), otherwise 0; the chunk order
     * 300, name, 303 time, 304 text is the same order readChunks expects for incoming command 300.
     */
    public final int sendMessage(String nick, long time, String msg) {
        if (state != 2) {
            return 15;
        }

        synchronized (queue) {
            TypedValue command = new TypedValue(4, 300);
            queue.writeSource(command);

            // Session type 7 always sends the local playerName under id 301; other sessions send
            // the caller's nick under id 302.
            TypedValue nameValue;
            if (GameLogic.currentGame.getSessionType() == 7)
                nameValue = new TypedValue(301, playerName);
            else
                nameValue = new TypedValue(302, nick);

            queue.writeSource(nameValue);

            TypedValue timeValue = new TypedValue(303, time);
            queue.writeSource(timeValue);

            TypedValue textValue = new TypedValue(304, msg);
            queue.writeSource(textValue);

            wakeWorker();
            return 0;
        }
    }

    /**
     * Queues command 16 with the name under id 8, the same layout readChunks reads for an incoming
     * opponent arrival.
     */
    public static void sendPlayerName() {
        synchronized (queue) {
            if (playerName != null) {
                TypedValue command = new TypedValue(4, 16);
                queue.writeSource(command);
                TypedValue nameValue = new TypedValue(8, playerName);
                queue.writeSource(nameValue);
                wakeWorker();
            }
        }
    }

    /**
     * Queues command 15 with the player's name, then joins worker after the lock on the queue has
     * been released; if worker is null the resulting exception is caught and the method returns at
     * once.
     */
    public final void disconnect() {
        synchronized (queue) {
            if (playerName != null) {
                disconnecting = true;
                TypedValue command = new TypedValue(4, 15);
                queue.writeSource(command);
                TypedValue whoValue = new TypedValue(8, playerName);
                queue.writeSource(whoValue);
                wakeWorker();
            }
        }

        try {
            worker.join();
        } catch (Exception e) {
        }
    }

    /**
     * Command 13 with no argument chunks; sendRoomAction also appends it.
     */
    public static void sendRefresh() {
        synchronized (queue) {
            TypedValue cmd = new TypedValue(4, 13);
            queue.writeSource(cmd);
            wakeWorker();
        }
    }

    public abstract int connect();

    public abstract void openConnection(String s) throws IOException;

    /**
     * Prefixes the payload with byte 20, so {5, 6} becomes {20, 5, 6} and null becomes just {20};
     * it is sent as command 18 with the bytes under id 802.
     */
    public static void sendRawCommand(byte[] cmd) {
        byte rawCmdBuf[];
        if (cmd == null) {
            rawCmdBuf = new byte[1];
        } else {
            rawCmdBuf = new byte[cmd.length + 1];
            System.arraycopy(cmd, 0, rawCmdBuf, 1, cmd.length);
        }

        rawCmdBuf[0] = 20;
        synchronized (queue) {
            TypedValue tv = new TypedValue(4, 18);
            queue.writeSource(tv);
            TypedValue rawValue = new TypedValue(802, rawCmdBuf);
            queue.writeSource(rawValue);

            wakeWorker();
        }
    }

    /**
     * Sends one byte using the same 811/802 framing as write; request uses it for codes 29 to 31.
     */
    public static void sendByteCommand(byte cmd) {
        synchronized (queue) {
            TypedValue tv = new TypedValue(4, 811);
            queue.writeSource(tv);
            TypedValue rawValue = new TypedValue(802, new byte[]{cmd});
            queue.writeSource(rawValue);
            wakeWorker();
        }
    }

    /**
     * Answer to incoming command 40; the text is built before the queue is locked, so midlet and
     * system property lookups do not hold the lock.
     */
    private void sendInfo() {
        String info = buildInfoText();
        synchronized (queue) {
            TypedValue command = new TypedValue(4, 40);
            queue.writeSource(command);
            TypedValue infoValue = new TypedValue(41, info);
            queue.writeSource(infoValue);
            wakeWorker();
        }
    }

    /**
     * Sends the manufacturer, model, platform property, platform id
     * and application version.
     */
    public static void sendPlatformInfo() {
        final String
                deviceId = null;
        String
                model = "6230i",
                platform = null;
        final String
                manufacturer = "Nokia";

        // If reading the property throws, the exception text is sent in its place, and a null
        // result becomes the text "null", so a string is always queued under id 45.
        try {
            platform = System.getProperty("microedition.platform");
        } catch (Exception e) {
            platform = "error obtaining platform: " + e.toString();
        }

        if (platform == null)
            platform = "null";

        synchronized (queue) {
            TypedValue command = new TypedValue(4, 44);
            queue.writeSource(command);
            TypedValue infoValue = new TypedValue(21, manufacturer);
            queue.writeSource(infoValue);
            infoValue = new TypedValue(22, model);
            queue.writeSource(infoValue);
            String alias = platform;
            infoValue = new TypedValue(45, alias);
            queue.writeSource(infoValue);
            // The same id 800 with value 9 is also sent by requestStats and sendRoomAction.
            infoValue = new TypedValue(800, 9);
            queue.writeSource(infoValue);
            infoValue = new TypedValue(801, GameLogic.appVersion);
            queue.writeSource(infoValue);
            wakeWorker();
        }
    }

    /**
     * The count under id 43 comes before the names so the receiver knows how many id 8 chunks
     * follow; this is the same layout readChunks reads for incoming command 42, and an empty array
     * sends a count of 0 and no names.
     */
    public static void sendContacts(String[] strings) {
        synchronized (queue) {
            TypedValue tv = new TypedValue(4, 42);
            queue.writeSource(tv);
            TypedValue cnt = new TypedValue(43, strings.length);
            queue.writeSource(cnt);
            for (int i = 0; i < strings.length; i++) {
                TypedValue sval = new TypedValue(8, strings[i]);
                queue.writeSource(sval);
            }
            wakeWorker();
        }
    }

    /**
     * Sends a client status request together with the platform id.
     */
    public static void requestStats() {
        synchronized (queue) {
            TypedValue tv = new TypedValue(4, 821);
            queue.writeSource(tv);

            TypedValue aid = new TypedValue(800, 9);
            queue.writeSource(aid);

            // A one-byte zero payload under id 34; the reply arrives as incoming command 821 and
            // its bytes go to app.showStats.
            byte[] data = new byte[]{0};
            TypedValue clientStatus = new TypedValue(34, data);
            queue.writeSource(clientStatus);

            wakeWorker();
        }
    }

    /**
     * Sends the room name, the id 800 value, and the action under id 818; incoming command 822
     * reads a room and an action id in the same order.
     */
    public static void sendRoomAction(String room, int actionID) {
        synchronized (queue) {
            TypedValue tv = new TypedValue(4, 822);
            queue.writeSource(tv);

            tv = new TypedValue(8, room);
            queue.writeSource(tv);

            TypedValue aid = new TypedValue(800, 9);
            queue.writeSource(aid);

            tv = new TypedValue(818, actionID);
            queue.writeSource(tv);
            // sendRefresh locks the queue again; Java monitors are reentrant, so command 13 is
            // appended right after this message in the same locked section.
            sendRefresh();
        }
    }

    /**
     * Builds newline-separated "label: value" lines; if any lookup throws, collection stops and an
     * error line is appended, so the lines already built are kept.
     */
    public final String buildInfoText() {
        String info = "";
        String hwid = null;

        try {
            // The hardware id is looked up only when app reports no valid resource; otherwise its
            // line shows null.
            if (!app.hasValidResource())
                hwid = ((MIDlet) app.midlet).getAppProperty(StringCodec.decode("|xs=6E\\y2C\\&#{"));

            final String manufacturer = "Nokia";
            final String model = "6230i";
            info += "Port: " + manufacturer + " " + model + " V."
                    + ((MIDlet) app.midlet).getAppProperty(StringCodec.decode("|xs=6E\\'6CD:@?"));

            // The decoded string is both the printed label and the system property name that is
            // read.
            final String opp = StringCodec.decode(">:4C@65:E:@?]A=2E7@C>");
            info += "\n" + opp + ": " + System.getProperty(opp);

            // Decodes the same literal as the hwid lookup above, so this line is labelled with the
            // property name that hwid came from.
            final String pi = StringCodec.decode("|xs=6E\\y2C\\&#{");
            info += "\n" + pi + ": " + hwid;

            // The decoded string is both the label and the application property key.
            final String kk = StringCodec.decode("|xs=6E\\y2C\\$:K6");
            info += "\n" + kk + ": " + ((MIDlet) app.midlet).getAppProperty(kk);

            info += "\nScreen Size: " + GameLogic.gameCanvas.getWidth() + "x" + GameLogic.gameCanvas.getHeight();
        } catch (Exception e) {
            info += "\n Error while obtaining midlet info: " + e.toString() + ". Answer data may be incomplete";
        }
        return info;
    }

    /**
     * readChunks loops until the stream ends, so this outer loop only calls it again if state is
     * still 2 afterwards; an exception, such as a cast failing on an unexpected chunk, is logged
     * and ends the loop.
     */
    public void run() {
        try {
            while (state == 2) {
                readChunks();
            }
        } catch (Exception e) {
            DebugLog.append("StreamConnection.run():" + "\n reading chunk: " + e.toString());
            e.printStackTrace();
        }

        System.out.println("run() completed...");
        DebugLog.append("run() completed...");

        // A type 4 session still logged in is stopped here, which also moves any running
        // keep-alive thread from its wait loop into its reconnect loop.
        if (getSessionType() == 4) {
            if (state == 2) {
                stopWorker();
            }
        }
    }

    /**
     * Returns null on an IOException as well as whatever ChunkReader returns, so readChunks treats
     * a read error like the end of the stream.
     */
    private TypedValue readChunk(InputStream in) {
        TypedValue tv = null;
        try {
            if (getSessionType() == 4) {
                tv = ChunkReader.readChunk(in); // read next chunk
                if (tv != null) {
                    // payload size plus the chunk header
                    int dataSize = 7 + tv.size;
                    sessionBytes += dataSize;
                    bytesTotal += dataSize;
                    lastActivity = System.currentTimeMillis();
                }
            } else {
                tv = ChunkReader.readChunk(in); // read next chunk
            }
        } catch (IOException e) {
            e.printStackTrace();
            DebugLog.append("ERROR readChunk(): " + e.toString());
        }
        return tv;
    }

    public abstract void close();

    /**
     * Lower-level function to write data to the stream
     *
     * @param data s
     * @return error, if any
     */
    public final int write(byte[] data) {
        // Wraps the bytes as command 811 with an id 802 payload; the return value is always 0
        // because the method only queues.
        synchronized (queue) {
            TypedValue dataCommand = new TypedValue(4, 811);
            queue.writeSource(dataCommand);
            TypedValue arr = new TypedValue(802, data);
            queue.writeSource(arr);
            wakeWorker();
        }
        return 0;
    }

    /**
     * Dispatches on data[0], so an empty array throws; the returned code is 0 except for 9 and 10,
     * which return createGame's or connect's result.
     */
    public final int request(byte[] data) {
        int code = 0;
        byte[] responseArray;
        switch (data[0]) {
            case 7:
                SaveSlotScreen.saveGame();
                Dialogs.show(Strings.get("saved"), true);
                app.returnToGame();
                break;
            // Loads the record for slot -1, resumes the game with it, and ignores the result of
            // createGame.
            case 8: {
                byte[] slotData = SaveSlotScreen.readRecord(-1);
                app.resumeGame(slotData, data[0]);
                createGame(slotData);
                break;
            }
            case 9:
                code = createGame(null);
                break;
            case 10:
                ProgressScreen.text = Strings.get("connect");
                code = connect();
                break;
            // Needs data[1]; that byte is sent as id 814 after command 814, the same command
            // readChunks turns back into {15, byte}.
            case 15:
                synchronized (queue) {
                    TypedValue nickStatusMessage = new TypedValue(4, 814);
                    queue.writeSource(nickStatusMessage);
                    nickStatusMessage = new TypedValue(814, data[1]);
                    queue.writeSource(nickStatusMessage);
                    wakeWorker();
                }
                break;
            case 19:
                synchronized (queue) {
                    TypedValue command = new TypedValue(4, 815);
                    queue.writeSource(command);
                    wakeWorker();
                }
                break;
            // Session type 4 writes {27, 0, 0} because a new array is zero-filled; type 7 draws
            // two values, repeating until they differ, applies them locally through outbound and
            // then writes them too; any other type returns 0 and sends nothing.
            case 27:
                responseArray = new byte[3];
                responseArray[0] = 27;
                switch (getSessionType()) {
                    case 4:
                        break;
                    case 7:
                        do {
                            responseArray[1] = (byte) (Math.abs(Utils.randomInt(5)) + 1);
                            responseArray[2] = (byte) (Math.abs(Utils.randomInt(5)) + 1);
                        } while (responseArray[1] == responseArray[2]);
                        outbound.handleMessage(responseArray);
                        break;
                    default:
                        return 0;
                }

                write(responseArray);
                break;
            // Works like case 27, except the two values may be equal.
            case 28:
                responseArray = new byte[3];
                responseArray[0] = 28;
                switch (getSessionType()) {
                    case 4:
                        break;
                    case 7:
                        responseArray[1] = (byte) (Math.abs(Utils.randomInt(5)) + 1);
                        responseArray[2] = (byte) (Math.abs(Utils.randomInt(5)) + 1);
                        outbound.handleMessage(responseArray);
                        break;
                    default:
                        return 0;
                }

                write(responseArray);
                break;
            case 29:
            case 30:
            case 31:
                sendByteCommand(data[0]);
                break;
            default:
                break;
        }

        return code;
    }

    public abstract int createGame(byte[] data);

    public abstract int getSessionType();

    /**
     * Tells outbound with {18} first, then starts a thread that waits on itself in 20 second
     * steps, so stopWorker's notifyAll on keepAliveThread wakes it early.
     */
    public final void startKeepAlive() {
        byte response[] = {18};
        outbound.handleMessage(response);

        keepAliveThread = new Thread() {
            public final void run() {
                long KEEP_ALIVE_TIMEOUT = 2 * 60 * 1000;
                long KEEP_ALIVE_PING = 20 * 1000;
                lastActivity = System.currentTimeMillis();

                // Exits once state leaves 2 or 120000 ms have passed since lastActivity; for
                // example, with the last chunk at t=0, the check at about t=120000 ends the loop.
                while (state == 2 && System.currentTimeMillis() - lastActivity < KEEP_ALIVE_TIMEOUT) {
                    synchronized (this) {
                        try {
                            wait(KEEP_ALIVE_PING);
                        } catch (Exception e) {
                        }
                    }
                }

                // A timeout here sets state 3, which ends run's loop and leads to the reconnect
                // loop below.
                if (state == 2) {
                    state = 3;
                }

                // keepAliveBusy is static and nothing here clears it, so after one resetConnection
                // each later pass waits 200 ms until state leaves 3.
                while (state == 3) {
                    if (keepAliveBusy) {
                        synchronized (this) {
                            try {
                                wait(200);
                            } catch (Exception e) {
                            }
                        }
                    } else {
                        keepAliveBusy = true;
                        resetConnection();
                    }
                }
            }
        };

        keepAliveThread.start();
    }

    /**
     * Each top-level chunk must have id 4 and an Integer command; chunks with other ids are
     * printed and skipped. Arguments are read by position, so a missing argument gives a null
     * chunk, and the resulting exception reaches run.
     */
    public final void readChunks() {
        if (input == null)
            return;
        TypedValue chunk;
        while ((chunk = readChunk(input)) != null) { // while there are chunks in queue
            switch (chunk.id) {
                case 4:
                    switch (((Integer) chunk.value).intValue()) {
                        // Login reply: sets state 2, stores the server time, then reads a
                        // subcommand; 37 starts the keep-alive, while 38 and 39 store a URL and
                        // show dialog 12 or 13.
                        case 14: {
                            state = 2;
                            chunk = readChunk(input);
                            serverTime = ((Long) chunk.value).longValue();
                            chunk = readChunk(input);
                            switch (((Integer) chunk.value).intValue()) {
                                case 37:
                                    startKeepAlive();
                                    break;
                                case 38:
                                    chunk = readChunk(input);
                                    GameLogic.externalUrl = (String) chunk.value;
                                    GameLogic.clearConnectionAlert();
                                    DialogBox.showDialog(12, null);
                                    break;
                                case 39:
                                    chunk = readChunk(input);
                                    GameLogic.externalUrl = (String) chunk.value;
                                    GameLogic.clearConnectionAlert();
                                    DialogBox.showDialog(13, null);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                        // Only a name equal to the upper-cased opponentName resets status to 1 and
                        // sends {12} to outbound.
                        case 15: {
                            chunk = readChunk(input);
                            String name = ((String) chunk.value).toUpperCase();
                            if (name.equals(opponentName)) {
                                status = 1;
                                byte[] data = new byte[]{12};
                                if (outbound != null) {
                                    outbound.handleMessage(data);
                                }
                            }
                            break;
                        }
                        // Opponent arrival: the name is stored upper-cased and {11} is sent;
                        // status becomes 3 for session type 7 and 2 otherwise.
                        case 16: {
                            chunk = readChunk(input);
                            opponentName = ((String) chunk.value).toUpperCase();

                            status = GameLogic.session.getSessionType() == 7 ? 3 : 2;

                            byte[] data = new byte[]{11};
                            if (outbound != null) {
                                outbound.handleMessage(data);
                            }

                            if (firstRun) {
                                firstRun = false;
                                Dialogs.show(opponentName + " " + Strings.get("online"), true);
                            }

                            if (GameLogic.running)
                                FocusController.resume();

                            break;
                        }
                        // Commands 17, 18 and 20 carry raw bytes that are passed on unchanged.
                        case 17:
                        case 18:
                        case 20: {
                            chunk = readChunk(input);
                            byte[] data = (byte[]) chunk.value;
                            outbound.handleMessage(data);
                            break;
                        }
                        // The int is narrowed to one byte, so 300 arrives as {21, 44}.
                        case 19: {
                            chunk = readChunk(input);
                            byte[] data = new byte[2];
                            data[0] = 21;
                            data[1] = (byte) ((Integer) chunk.value).intValue();
                            outbound.handleMessage(data);
                            break;
                        }
                        // A count, then one name and one Boolean per entry; true adds a "+" prefix
                        // and false a "-", so ("abc", true) becomes "+abc".
                        case 23: {
                            chunk = readChunk(input);
                            int cnt = ((Integer) chunk.value).intValue();
                            Vector entries = new Vector();
                            for (int i = 0; i < cnt; i++) {
                                String contact = (String) readChunk(input).value;
                                TypedValue blocked = readChunk(input);
                                if (((Boolean) blocked.value).booleanValue()) {
                                    contact = "+" + contact;
                                } else {
                                    contact = "-" + contact;
                                }
                                entries.addElement(contact);
                            }
                            String[] contacts = new String[entries.size()];
                            entries.copyInto(contacts);
                            app.mainMenu.showSavedGameList(contacts);
                            app.showMainScreen();
                            break;
                        }
                        // Same pairs as command 23, but the second chunk of each pair is read and
                        // discarded.
                        case 24: {
                            int cnt = ((Integer) readChunk(input).value).intValue();
                            Vector entries = new Vector();
                            for (int i = 0; i < cnt; i++) {
                                TypedValue b = readChunk(input);
                                entries.addElement((String) b.value);
                                readChunk(input);
                            }
                            String[] friends = new String[entries.size()];
                            entries.copyInto(friends);
                            app.mainMenu.showInviteList(friends);
                            app.showMainScreen();
                            break;
                        }
                        case 40:
                            sendInfo();
                            break;
                        // A count followed by that many names, the layout sendContacts writes.
                        case 42: {
                            int cnt = ((Integer) readChunk(input).value).intValue();
                            Vector entries = new Vector();
                            for (int i = 0; i < cnt; i++) {
                                entries.addElement((String) readChunk(input).value);
                            }
                            String[] contacts = new String[entries.size()];
                            entries.copyInto(contacts);
                            MessageStore.updateContactList(contacts);
                            break;
                        }
                        // The Boolean chooses between the free and busy nickname texts shown in
                        // dialog 21.
                        case 46: {
                            GameLogic.clearConnectionAlert();
                            chunk = readChunk(input);
                            boolean dnUnique = ((Boolean) chunk.value).booleanValue();
                            String alert = Strings.get("nick_free");
                            if (!dnUnique)
                                alert = Strings.get("nick_busy");

                            DialogBox.showDialog(21, alert);
                            break;
                        }
                        // Reads nick, timestamp and text in the order sendMessage writes them; the
                        // timestamp is formatted before it is passed on.
                        case 300: {
                            // nickname
                            chunk = readChunk(input);
                            String nick = (String) chunk.value;

                            // timestamp
                            chunk = readChunk(input);
                            long ts = ((Long) chunk.value).longValue();
                            String tsAsStr = Utils.formatDate(ts);
                            // read message
                            chunk = readChunk(input);
                            String text = (String) chunk.value;

                            outbound.handleChatMessage(nick, text, tsAsStr);
                            break;
                        }
                        case 305: {
                            chunk = readChunk(input);
                            String title = (String) chunk.value;
                            chunk = readChunk(input);
                            String text = (String) chunk.value;

                            new DebugLog(GameLogic.getDisplay(), title, text);
                            break;
                        }
                        // Packs the error code little-endian after type 17: 412 (0x19C) becomes
                        // {17, 0x9C, 0x01, 0, 0}; the unsigned shift fills with zero bits.
                        case 401: {
                            byte[] data = new byte[5];
                            data[0] = 17;
                            chunk = readChunk(input);
                            int errorCode = ((Integer) chunk.value).intValue();
                            chunk = readChunk(input);
                            String message = (String) chunk.value;

                            boolean errorOverQuota = errorCode == 412 || errorCode == 413;
                            message = errorCode + ": " + message;

                            data[1] = (byte) ((errorCode) & 0xff);
                            errorCode = errorCode >>> 8;
                            data[2] = (byte) (errorCode & 0xff);
                            errorCode = errorCode >>> 8;
                            data[3] = (byte) (errorCode & 0xff);
                            errorCode = errorCode >>> 8;
                            data[4] = (byte) (errorCode & 0xff);

                            GameLogic.clearConnectionAlert();

                            outbound.handleMessage(data);

                            // Codes 412 and 413 still reach outbound but get no popup.
                            if (!errorOverQuota) { // show popup if not overquota, over the screen the error leads to
                                new DebugLog(GameLogic.getDisplay(), Strings.get("error"), message);
                            }
                            break;
                        }
                        // An empty payload is ignored; a first byte of 13 goes to applyBoard and
                        // every other byte array goes to handleMessage.
                        case 811: {
                            chunk = readChunk(input);
                            byte[] data = (byte[]) chunk.value;
                            if (data.length == 0)
                                break;
                            switch (data[0]) {
                                case 13:
                                    outbound.applyBoard(data);
                                    break;
                                default:
                                    outbound.handleMessage(data);
                            }
                            break;
                        }
                        // The Byte argument is turned into {15, byte} for outbound.
                        case 814: {
                            chunk = readChunk(input);
                            byte[] data = new byte[2];
                            data[0] = 15;
                            data[1] = ((Byte) chunk.value).byteValue();
                            outbound.handleMessage(data);
                            break;
                        }
                        case 815:
                            chunk = readChunk(input);
                            // Status 1 stays 1 and any other value becomes 2; the dialog shown
                            // depends on whether a game is running.
                            status = status == 1 ? 1 : 2;

                            Backgammon.setBlackLabel();
                            if (GameLogic.running) {
                                Dialogs.show(opponentName + " " + Strings.get("left"), true);
                            } else {
                                DialogBox.showDialog(18, null);
                            }
                            break;
                        // The joining opponent is stored upper-cased, added as a contact with
                        // value 0, and status becomes 3.
                        case 818:
                            chunk = readChunk(input);
                            opponentName = ((String) chunk.value).toUpperCase();
                            MessageStore.addContact(opponentName, (byte) 0);

                            status = 3;
                            Backgammon.setBlackLabel();

                            Dialogs.show(opponentName + " " + Strings.get("joined"), true);
                            break;
                        case 821: {
                            chunk = readChunk(input);
                            byte[] payload = (byte[]) chunk.value;
                            app.showStats(payload);
                            break;
                        }
                        // Reads a room and an action: 822 alerts and shows dialog 14 unless that
                        // dialog is already on screen or a join was accepted, 823 shows dialog 15,
                        // and 824 connects to the room only while no game is running.
                        case 822: {
                            chunk = readChunk(input);
                            String room = (String) chunk.value;
                            chunk = readChunk(input);
                            int actionID = ((Integer) chunk.value).intValue();
                            switch (actionID) {
                                case 822: {
                                    GameScreen screen = GameLogic.gameCanvas.screen;
                                    if (screen instanceof DialogBox && ((DialogBox) screen).dialogType == 14
                                            || GameLogic.joinAccepted) {
                                        break;
                                    }

                                    Feedback.vibrate();
                                    Feedback.playAlert();
                                    DialogBox.showDialog(14, room);
                                    break;
                                }
                                case 823:
                                    DialogBox.showDialog(15, room);
                                    break;
                                case 824:
                                    if (!GameLogic.running) {
                                        AuthForm.setOpponent(room);
                                        NetConnection.joinMode = 3;
                                        ProgressScreen.text = Strings.get("connect");
                                        GameLogic.currentGame.connect();
                                    }
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    break;

                default:
                    System.err.println("Unhandled Chunk name: " + chunk.id);
                    break;
            }
        } // end while

        // At the end of the stream, session type 7 tells outbound with {16}; other types stop,
        // which sets state 3.
        if (getSessionType() == 7)
        {
            byte[] data = new byte[1];
            data[0] = 16;
            if (outbound != null) {
                outbound.handleMessage(data);
            }
        } else {
            System.out.println("handleConection(): reconnect()");
            stopWorker();
        }

        System.out.println("while completed...");
    } // readChunks

    /**
     * Called from the keep-alive thread: closes the transport, sets menu action 6 and asks app to
     * connect again.
     */
    public final void resetConnection() {
        close();
        GameLogic.menuAction = 6;
        app.connect();
    }

    /**
     * Setting state 3 ends run's loop and any keep-alive wait loop, and the keep-alive thread then
     * enters its reconnect loop; with no keep-alive thread, the null monitor throws and the
     * exception is caught.
     */
    public final void stopWorker() {
        state = 3;
        try {
            synchronized (keepAliveThread) {
                keepAliveThread.notifyAll();
            }
        } catch (Exception ex) {
        }
    }
}
