package unnamed;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

/**
 * The session with the game server (getSessionType() 4): a socket:// stream of
 * TypedValue chunks. A command goes out as chunk 4 holding the command id,
 * followed by its parameter chunks; ChatConnection.run reads what comes back.
 *
 * Outgoing commands of this class (the others are ChatConnection's senders):
 * 6 log in, 7 register, 46 check a nick, 26 players waiting for a game,
 * 24 invitations, 23 adjourned games, 812 create a game, 813 join a game.
 * The list requests use the id of the reply they ask for, as 42, 46 and 821 do;
 * 812/813 are free ids among the room commands 811..824.
 * Parameter chunks: 8 a player's name (as in every sender), 9 the password and
 * 10 the "typed on the form" flag (next to the name), 800 the application id 9
 * and 801 its version (as sendPlatformInfo), 802 game data (as write()),
 * 819 the join mode (next to 818, the room action of sendRoomAction).
 */
public final class NetConnection extends ChatConnection {
    /**
     * How GameLogic.resumeGame sets up the board of a network game:
     * 0 none, 1 created (wait for the partner, then roll), 2 joined (black, wait),
     * 3 restore the game data that came with the start message, 4 a new game
     * after "more games?".
     */
    public static int connectMode = 0;

    /**
     * What the next game request is about: 0 a new game, 1 an invited game,
     * 2 a saved (adjourned or interrupted) game, 3 the room whose owner has
     * accepted our join request. connect() sends it to the server.
     */
    public static int joinMode = 0;

    /** The address of the open stream, "socket://host:port". */
    private String serverUrl = null;

    /** The thread that reads the chunks (ChatConnection.run). */
    private Thread reader = null;

    /**
     * Loads the stored traffic total only while the running total is 0, so bytes already counted
     * are not replaced.
     */
    public NetConnection(GameLogic app) {
        super(app);

        firstRun = true;

        // the traffic total is kept in user.db across starts
        if (bytesTotal == 0)
            bytesTotal = AuthForm.loadBytesTotal();
    }

    /**
     * Menu action 1, new game: asks for the players waiting for a partner.
     * The server answers with message 26 (GameLogic shows the list, or creates
     * a game when nobody waits).
     */
    public static void hostGame() {
        // joinMode is set before the request goes out, because connect() and createGame read it
        // when the reply leads to a game.
        joinMode = 0;
        sendListRequest(26);
    }

    /** Menu action 2, invited game: asks for the invitations (reply 24). */
    public static void joinGame() {
        joinMode = 1;
        sendListRequest(24);
    }

    /** Menu action 3, saved game: asks for the adjourned games (reply 23). */
    public static void findGame() {
        joinMode = 2;
        sendListRequest(23);
    }

    /**
     * All chunks of one command are queued under the queue lock. The worker takes the same lock to
     * flush, so it never sends half a command.
     */
    private static void sendListRequest(int cmd) {
        synchronized (queue) {
            queue.writeSource(new TypedValue(4, cmd));
            queue.writeSource(new TypedValue(800, 9));
            wakeWorker();
        }
    }

    /**
     * Logs in (cmd 6) or registers (cmd 7) on the server at url, opening the
     * stream first unless it is open there and not logged in yet. The server
     * answers 14 (then 37, 38 or 39) or 401 with an error code.
     *
     * @param cmd      6 log in, 7 register
     * @param url      "socket://host:port"
     * @param name     the player's name
     * @param password the password
     * @param typed    true when the user has just typed name and password on the
     *                 form, false when the stored ones are used again
     */
    public final void connectTo(final int cmd, final String url, final String name,
            final String password, final boolean typed) {
        // The progress screen comes up on the caller's thread; the network work runs on the new
        // thread below.
        final ProgressScreen progress = showProgress(new ProgressScreen(Strings.get("connect")));

        new Thread() {
            public final void run() {
                try {
                    if (serverTime != 0) {
                        close(); // logged in already: a new login starts a new session
                    }
                    ensureOpen(url);
                } catch (Exception e) {
                    DebugLog.append("NetConnection.connectTo(): " + e.toString());
                    // Cleared before the error is shown, so the screen's own timeout does not
                    // report a second connection error.
                    progress.owner = null;
                    close();
                    reportConnectionError();
                    return;
                }

                // Names go to the server upper-cased here, in checkNick and in the game requests
                // alike.
                playerName = name.toUpperCase();
                ChatConnection.password = password;
                // A missing version goes out as an empty text chunk, not as null.
                String version = GameLogic.appVersion;
                if (version == null)
                    version = "";

                synchronized (queue) {
                    TypedValue command = new TypedValue(4, cmd);
                    queue.writeSource(command);
                    TypedValue nameValue = new TypedValue(8, playerName);
                    queue.writeSource(nameValue);
                    TypedValue passwordValue = new TypedValue(9, password);
                    queue.writeSource(passwordValue);
                    TypedValue typedValue = new TypedValue(10, typed);
                    queue.writeSource(typedValue);
                    TypedValue appValue = new TypedValue(800, 9);
                    queue.writeSource(appValue);
                    TypedValue versionValue = new TypedValue(801, version);
                    queue.writeSource(versionValue);
                    wakeWorker();
                }
            }
        }.start();
    }

    /**
     * Asks the server whether a nick is free (the register form), opening the
     * stream first if needed. The server answers 46 with a boolean.
     *
     * @param nick the wanted name
     * @param url  "socket://host:port"
     */
    public final void checkNick(final String nick, final String url) {
        final ProgressScreen progress = showProgress(new ProgressScreen(Strings.get("connect")));

        new Thread() {
            public final void run() {
                try {
                    ensureOpen(url);
                } catch (Exception e) {
                    DebugLog.append("NetConnection.checkNick(): " + e.toString());
                    progress.owner = null;
                    close();
                    // A failed nick check returns to the dialog and shows the error there.
                    GameLogic.showScreen(app.dialog);
                    new DebugLog(GameLogic.getDisplay(), Strings.get("error"), Strings.get("con_err"));
                    return;
                }

                synchronized (queue) {
                    TypedValue command = new TypedValue(4, 46);
                    queue.writeSource(command);
                    TypedValue nickValue = new TypedValue(8, nick.toUpperCase());
                    queue.writeSource(nickValue);
                    wakeWorker();
                }
            }
        }.start();
    }

    /**
     * Connects without logging in, so that a new user can register: on success
     * the register form comes up, on failure dialog 25 leads back to the login menu.
     *
     * @param url "socket://host:port"
     */
    public final void open(final String url) {
        final ProgressScreen progress = showProgress(new ProgressScreen(Strings.get("connect")));

        new Thread() {
            public final void run() {
                try {
                    ensureOpen(url);
                } catch (Exception e) {
                    DebugLog.append("NetConnection.open(): " + e.toString());
                    progress.owner = null;
                    close();
                    DialogBox.showDialog(25, Strings.get("con_err"));
                    return;
                }

                // Cleared so that the running timeout does not report an error over the register
                // form.
                progress.owner = null;
                app.showRegister();
            }
        }.start();
    }

    /**
     * Joins a game (ChatConnection.request(10), the accepted room, the reconnection):
     * sends joinMode and the partner's name (AuthForm's opponent). The server
     * starts the game with message 10 or 20 (game data), or 40 (an interrupted
     * game recovered), or answers 401.
     *
     * @return 0, or 15 when there is no session
     */
    public final int connect() {
        // State 2 means an open stream: openConnection sets it, and close sets 1.
        if (state != 2) {
            return 15;
        }

        // a saved game starts from the game data that comes with the start message
        connectMode = joinMode == 2 ? 3 : 2;

        // the caller has set the text
        if (ProgressScreen.text == null)
            ProgressScreen.text = Strings.get("connect");
        session = new ProgressScreen();
        GameLogic.showScreen(session);
        session.start(40000);

        synchronized (queue) {
            TypedValue command = new TypedValue(4, 813);
            queue.writeSource(command);
            TypedValue appValue = new TypedValue(800, 9);
            queue.writeSource(appValue);
            TypedValue partnerValue = new TypedValue(8, AuthForm.getOpponent().toUpperCase());
            queue.writeSource(partnerValue);
            TypedValue modeValue = new TypedValue(819, joinMode);
            queue.writeSource(modeValue);
            wakeWorker();
        }
        return 0;
    }

    /**
     * Creates a game on the server (ChatConnection.request(9); request(8) with a saved
     * game) and waits there for a partner; an invited game names the invited player.
     *
     * @param data the saved game to go on with, or null for a new game
     * @return 0, or 15 when there is no session
     */
    public final int createGame(byte[] data) {
        if (state != 2) {
            return 15;
        }

        connectMode = data == null ? 1 : 3;
        String partner = AuthForm.getOpponent().toUpperCase();

        synchronized (queue) {
            TypedValue command = new TypedValue(4, 812);
            queue.writeSource(command);
            TypedValue appValue = new TypedValue(800, 9);
            queue.writeSource(appValue);
            // The partner is named only for an invited game with a name set; otherwise no chunk 8
            // goes out.
            if (joinMode == 1 && partner.length() > 0) {
                TypedValue partnerValue = new TypedValue(8, partner);
                queue.writeSource(partnerValue);
            }
            if (data != null) {
                TypedValue dataValue = new TypedValue(802, data);
                queue.writeSource(dataValue);
            }
            wakeWorker();
        }
        return 0;
    }

    /**
     * Opens the stream to url and starts the reading thread and the worker that
     * writes the queue (as BluetoothServer.openConnection does for Bluetooth).
     *
     * @param url "socket://host:port"
     * @throws IOException if the server can't be reached
     */
    public final void openConnection(String url) throws IOException {
        connection = (StreamConnection) Connector.open(url);
        try {
            // If a stream fails to open, the rest is closed and the fields are nulled before
            // rethrowing. That way the next ensureOpen finds no half-open connection.
            openStreams();
        } catch (IOException e) {
            closeStreams();
            throw e;
        }

        serverUrl = url;
        queue.clear(); // what was queued for a connection that is gone
        serverTime = 0;
        keepAliveBusy = false;
        disconnecting = false;
        // State 2 is set before the threads start, because the worker returns as soon as it sees
        // any other state.
        state = 2;

        reader = new Thread(this);
        reader.start();

        worker = new Thread() {
            public final void run() {
                long lastWrite = System.currentTimeMillis();
                try {
                    do {
                        if (state != 2) {
                            return;
                        }
                        synchronized (this) {
                            // Waits on this thread's own monitor, so the queue is checked at least
                            // every 200 ms.
                            wait(200);
                        }
                        // After 20 s without a write, and only once logged in, a refresh keeps the
                        // session alive.
                        if (System.currentTimeMillis() - lastWrite > 20000 && serverTime != 0) {
                            sendRefresh();
                        }
                        synchronized (queue) {
                            if (queue.pendingBytes > 0 && output != null) {
                                // Traffic is counted when the queue is written out, both into this
                                // session and into the stored total.
                                sessionBytes += queue.pendingBytes;
                                bytesTotal += queue.pendingBytes;
                                queue.flushTo(output);
                                output.flush();
                                lastWrite = System.currentTimeMillis();
                            }
                        }
                    } while (!disconnecting);
                } catch (Exception e) {
                    DebugLog.append("NetConnection worker: " + e.toString());
                    // A failure while the session is still open goes to stopWorker; a failure
                    // after close has changed the state does not.
                    if (state == 2)
                        stopWorker();
                }
            }
        };
        worker.start();
    }

    /**
     * Says goodbye to the server (15) if connected, stops the threads and closes
     * the stream; the traffic total is saved.
     */
    public final void close() {
        // The goodbye is sent only when the stream is open and a player name is set.
        if (state == 2 && playerName != null) {
            disconnect(); // waits for the worker to send the goodbye
        }
        // The state leaves 2 before the threads are woken, because both the keep-alive thread and
        // the worker end on that.
        state = 1;
        serverTime = 0;

        // the keep-alive thread ends when it sees the state leave 2
        Thread keepAlive = keepAliveThread;
        if (keepAlive != null) {
            synchronized (keepAlive) {
                keepAlive.notifyAll();
            }
            waitForEnd(keepAlive);
        }
        waitForEnd(worker);

        // The streams are closed only after waiting for the worker, which gives its last flush its
        // chance.
        closeStreams();

        // the reader ends on the closed stream; its ending marks the state 3
        waitForEnd(reader);
        reader = null;
        // Set again because the ending reader marks 3; a closed session stays at 1.
        state = 1;

        try {
            // A failed save is only logged; the close still completes.
            AuthForm.saveBytesTotal();
        } catch (Exception e) {
            DebugLog.append("Can't save traffic: " + e.toString());
        }
    }

    public final int getSessionType() {
        return 4;
    }

    private void ensureOpen(String url) throws IOException {
        // The open stream is reused only for the same URL.
        if (state == 2 && url.equals(serverUrl)) {
            return;
        }
        // A state other than 1 (such as 3 after the reader ended) or a leftover connection is
        // closed first.
        if (state != 1 || connection != null) {
            close();
        }
        openConnection(url);
    }

    private ProgressScreen showProgress(ProgressScreen progress) {
        progress.owner = app; // on timeout the screen reports the connection error
        session = progress;
        GameLogic.showScreen(progress);
        progress.start(40000);
        return progress;
    }

    private void reportConnectionError() {
        try {
            app.showConnectionError();
        } catch (Exception e) {
            // no network game mode chosen yet (messages from the main menu)
            app.showMainScreen();
        }
    }

    /**
     * Each close has its own try, so one failure does not stop the others. The nulls let
     * ensureOpen see that no connection is left.
     */
    private void closeStreams() {
        try {
            if (input != null)
                input.close();
        } catch (IOException e) {
        }
        try {
            if (output != null)
                output.close();
        } catch (IOException e) {
        }
        try {
            if (connection != null)
                connection.close();
        } catch (IOException e) {
        }
        input = null;
        output = null;
        connection = null;
    }

    /**
     * Waits until a thread of this session has ended, at most two seconds: a read
     * that the close does not break must not hang the caller.
     */
    private static void waitForEnd(Thread thread) {
        // A session thread that closes the session itself would otherwise wait two seconds for
        // itself.
        if (thread == null || thread == Thread.currentThread())
            return;
        // 40 checks 50 ms apart: 2 s at most.
        for (int i = 0; i < 40 && thread.isAlive(); i++) {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
            }
        }
    }
}
