/*
 * Builds the login, registration, opponent and server-settings forms, chosen by a mode number, and
 * keeps the user's name, password, host, port, opponent and traffic total in a six-record RMS
 * store. The text fields are static, so the fields of the form built last are what submit, the
 * save methods and the command handlers read. OK work runs on a fresh thread that validates the
 * fields, saves them, then hands off to the network connection or the game logic. Each store
 * access opens the store, seeding default records when it is empty, and closes it again inside a
 * synchronized static method.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class AuthForm
        extends Form implements CommandListener, ItemCommandListener {

    /**
     * Current form mode, set by the constructor: 1 log in, 2 and 3 opponent entry, 4 server
     * settings, 5 registration; submit and the OK handler branch on it.
     */
    public static int mode = 1;
    private Command okCommand;
    private Command backCommand;
    private Command genPassCommand;
    private Command checkNickCommand;
    /**
     * Handle is set only while a read or save runs; closeStore resets it to null, so each access
     * opens the store afresh.
     */
    private static RecordStore store = null;
    public static GameLogic main;
    /**
     * These fields are shared by every instance: building a form replaces them, and static methods
     * such as submit read whatever form was built last, so nickField and passwordField must exist
     * before submit or saveAll runs.
     */
    public static TextField nickField;
    public static TextField passwordField;
    public static TextField serverField;
    public static TextField portField;
    public static TextField opponentField;

    /**
     * Builds the fields for the given mode before adding OK and Back; a mode outside 1 to 5 gives
     * a form with only the two commands.
     */
    public AuthForm(final GameLogic mm, final int newMode, String title) {
        super(title);
        main = mm;
        mode = newMode;
        switch (mode) {
            case 1: //log in
                createLoginForm();
                break;
            case 2:
            case 3:
                createOpponentForm();
                break;
            case 4: //server settings
                addServerFields(true);
                break;
            case 5: //registration
                createRegisterForm();
                break;
        }

        okCommand = new Command("OK", Command.OK, 1);
        backCommand = new Command(Strings.get("back"), Command.BACK, 2);

        this.addCommand(okCommand);
        this.addCommand(backCommand);
        this.setCommandListener(this);

    }

    /**
     * Shows a separate form asking only for a name of up to 8 characters; it replaces the static
     * nickField, so a later saveName or saveAll writes this value as record 1.
     */
    public static void showNickDialog() {
        final Form loginDataForm =
                new Form(Strings.get("enter_nick"));
        nickField =
                new TextField(Strings.get("u_name"), "", 8, TextField.URL);

        loginDataForm.append(nickField);
        final Command cancel = new Command(Strings.get("cancel"), Command.CANCEL, 1);
        final Command ok = new Command("OK", Command.OK, 1);
        loginDataForm.addCommand(ok);
        loginDataForm.addCommand(cancel);

        CommandListener loginDataListener = new CommandListener() {
            public final void commandAction(Command c, Displayable s) {
                if (c == cancel) {
                    GameLogic.getInstance().showScreen(GameLogic.getInstance().mainMenu);
                } else if (c == ok) {
                    // Validation, saving and the network start run on a new thread instead of
                    // inside the command callback.
                    new Thread() {
                        public final void run() {
                            if (nickField.size() == 0) {
                                new DebugLog(GameLogic.getDisplay(), Strings.get("error"), Strings.get("badlogin"));
                                return;
                            }
                            if (!Utils.isAlphanumeric(nickField.getString())) {
                                new DebugLog(GameLogic.getDisplay(), Strings.get("error"), Strings.get("badname"));
                                return;
                            }
                            // The chat name is stored upper-cased, while saveName below writes the
                            // field text as typed.
                            ChatConnection.playerName =
                                    nickField.getString().toUpperCase();
                            try
                            {
                                // A failed save is only printed; the network start below still
                                // runs.
                                AuthForm.saveName();
                            }
                            catch (RecordStoreException ex)
                            {
                                ex.printStackTrace();
                            }
                            catch (Exception ex)
                            {
                                ex.printStackTrace();
                            }
                            GameLogic.getInstance().startNetwork(7);
                        }
                    }.start();
                }
            }
        };

        loginDataForm.setCommandListener(loginDataListener);
        GameLogic.getDisplay().setCurrent(loginDataForm);

    }

    /**
     * Name and password are prefilled from records 1 and 2; the server fields are built from
     * records 3 and 4 but not shown, so submit and saveAll still find them. Any exception while
     * building is logged and leaves the form partly filled.
     */
    private void createLoginForm() {
        try {
            this.append(Strings.get("login_text"));

            nickField =
                    new TextField(Strings.get("u_name"), readRecord(1), 8, TextField.URL);
            passwordField =
                    new TextField(Strings.get("pswd"), readRecord(2), 10, TextField.PASSWORD);

            this.append(nickField);
            this.append(passwordField);
            addServerFields(false);
        } catch (Exception ex) {
            DebugLog.append("CreateLoginForm failed - " + ex.toString());
        }
    }

    /**
     * The check and generate buttons reach commandAction(Command, Item) through their default
     * commands; the server fields are again created but hidden.
     */
    private void createRegisterForm() {
        this.append(Strings.get("reg_text"));
        nickField =
                new TextField(Strings.get("u_name"), readRecord(1), 8, TextField.URL);
        Item checkNickItem =
                new StringItem(null, Strings.get("check_nick_t"), Item.BUTTON);
        checkNickCommand =
                new Command(Strings.get("check_nick_t"), Command.ITEM, 1);
        checkNickItem.setDefaultCommand(checkNickCommand);
        checkNickItem.setItemCommandListener(this);
        Item genPassItem =
                new StringItem(null, Strings.get("gen_pass"), Item.BUTTON);
        genPassCommand =
                new Command(Strings.get("gen_pass"), Command.ITEM, 1);
        genPassItem.setDefaultCommand(genPassCommand);
        genPassItem.setItemCommandListener(this);
        passwordField =
                new TextField(Strings.get("pswd"), readRecord(2), 10, TextField.URL);
        this.append(nickField);
        this.append(Strings.get("check_nick_l"));
        this.append(checkNickItem);
        this.append(genPassItem);
        this.append(passwordField);
        addServerFields(false);
    }

    /**
     * The opponent field starts empty each time instead of from stored record 5.
     */
    private void createOpponentForm() {
        this.append(Strings.get("opp_desc"));

        opponentField =
                new TextField(Strings.get("opponent"), "", 8, TextField.URL);

        this.append(opponentField);
    }

    /**
     * Always replaces the static host and port fields with the stored values (host up to 64
     * characters, port up to 5 digits) and appends them only when show is true, as in mode 4.
     */
    private void addServerFields(boolean show) {
        serverField =
                new TextField(Strings.get("serverA"), readRecord(3), 64, TextField.URL);
        portField =
                new TextField(Strings.get("port"), readRecord(4), 5, TextField.DECIMAL);

        if (show) {
            this.append(serverField);
            this.append(portField);
        }
    }

    public static void submit() {
        if (nickField.size() == 0 || passwordField.size() == 0) {
            new DebugLog(GameLogic.getDisplay(), Strings.get("error"), Strings.get("badlogin"));
            return;
        }
        if (serverField.size() == 0 || portField.size() == 0) {
            serverField.setString("play.server.example");
            portField.setString("6077");

        }
        if (!Utils.isAlphanumeric(nickField.getString())) {
            new DebugLog(GameLogic.getDisplay(), Strings.get("error"), Strings.get("badname"));
            return;
        }
        // Only modes other than 1 check the password's format and its strength against the name
        // with Utils.isWeak.
        if (mode != 1) {
            if (!Utils.isAlphanumeric(passwordField.getString())) {
                new DebugLog(GameLogic.getDisplay(), Strings.get("error"), Strings.get("badpswd"));
                return;
            }
            if (Utils.isWeak(passwordField.getString(), nickField.getString())) {
                new DebugLog(GameLogic.getDisplay(), Strings.get("error"), Strings.get("unsafepswd"));
                return;
            }
        }
        String fAddress =
                "socket://" + serverField.getString() + ":" + portField.getString();
        // Registration clears the login flag and passes 7 to connectTo; every other mode sets the
        // flag and passes 6.
        if (mode == 5) {
            GameLogic.loginMode = false;
            try
            {
                SettingsStore.setLoginMode(GameLogic.loginMode);
                AuthForm.saveAll();
            }
            catch (RecordStoreException ex)
            {
                DebugLog.append("Can't save user data to RMS while registration" + ex.toString());
            }
            catch (Exception ex)
            {
                DebugLog.append("Error saving data to RMS while registration" + ex.toString());
            }
            ((NetConnection) GameLogic.currentGame).connectTo(7, fAddress, nickField.getString(), passwordField.getString(), true);
            return;
        } else {
            GameLogic.loginMode = true;
            try
            {
                SettingsStore.setLoginMode(GameLogic.loginMode);
                AuthForm.saveAll();
            }
            catch (RecordStoreException ex)
            {
                DebugLog.append("Can't save user data to RMS while login" + ex.toString());
            }
            catch (Exception ex)
            {
                DebugLog.append("Error saving data to RMS while login" + ex.toString());
            }
            ((NetConnection) GameLogic.currentGame).connectTo(6, fAddress, nickField.getString(), passwordField.getString(), true);
        }
    }

    /**
     * Returns an empty string both when no opponent field exists yet and when it is empty, so
     * callers never get null.
     */
    public static String getOpponent() {
        if (opponentField == null) {
            return "";
        }
        if (opponentField.size() > 0) {
            return opponentField.getString();
        }
        return "";
    }

    /**
     * With no form built, creates a detached field holding the name so getOpponent and
     * saveOpponent can read it; otherwise updates the existing field.
     */
    public static void setOpponent(String opp) {
        if (opponentField == null) {
            opponentField =
                    new TextField(Strings.get("opponent"), opp, 8, TextField.URL);
        } else {
            opponentField.setString(opp);
        }
    }

    /**
     * Overwrites records 1 to 4 in place; being static synchronized, this and the other store
     * methods share the class lock, so only one open-and-close session runs at a time.
     */
    public static synchronized void saveAll() throws RecordStoreException, Exception {
        openStore();
        if (store.getNumRecords() > 0) {
            byte[] rec = Utils.toUtfBytes(nickField.getString());
            store.setRecord(1, rec, 0, rec.length);
            rec = Utils.toUtfBytes(passwordField.getString());
            store.setRecord(2, rec, 0, rec.length);
            rec = Utils.toUtfBytes(serverField.getString());
            store.setRecord(3, rec, 0, rec.length);
            rec = Utils.toUtfBytes(portField.getString());
            store.setRecord(4, rec, 0, rec.length);
        }
        closeStore();
    }

    public static synchronized void saveServer() throws RecordStoreException, Exception {
        openStore();
        if (store.getNumRecords() > 0) {
            byte[] rec = Utils.toUtfBytes(serverField.getString());
            store.setRecord(3, rec, 0, rec.length);
            rec = Utils.toUtfBytes(portField.getString());
            store.setRecord(4, rec, 0, rec.length);
        }
        closeStore();
    }

    public static synchronized void saveName() throws RecordStoreException, Exception {
        openStore();
        if (store.getNumRecords() > 0) {
            byte[] rec = Utils.toUtfBytes(nickField.getString());
            store.setRecord(1, rec, 0, rec.length);
        }
        closeStore();
    }

    public static synchronized void saveOpponent() throws RecordStoreException, Exception {
        openStore();
        if (store.getNumRecords() > 0) {
            byte[] rec = Utils.toUtfBytes(opponentField.getString());
            store.setRecord(5, rec, 0, rec.length);
        }
        closeStore();
    }

    /**
     * Stores ChatConnection.bytesTotal as record 6 in the byte form that loadBytesTotal reads back
     * with Utils.fromIntBytes.
     */
    public static synchronized void saveBytesTotal() throws RecordStoreException, Exception {
        openStore();
        if (store.getNumRecords() > 0) {
            byte[] rec = Utils.toIntBytes(ChatConnection.bytesTotal);
            store.setRecord(6, rec, 0, rec.length);
        }
        closeStore();
    }

    /**
     * Returns 0 when the record can't be read; a store seeded during this call holds the total
     * current at seeding time.
     */
    public static synchronized int loadBytesTotal() {
        int total = 0;
        try {
            openStore();
            if (store.getNumRecords() != 0) {
                total = Utils.fromIntBytes(store.getRecord(6));
            }
            closeStore();
        } catch (RecordStoreException ex) {
            ex.printStackTrace();
            return 0;
        } catch (Exception exception) {
            return 0;
        }
        return total;
    }

    /**
     * Reads a text record by id (1 name, 2 password, 3 host, 4 port, 5 opponent); any failure
     * yields an empty string, which the form fields are then prefilled with.
     */
    public static synchronized String readRecord(int index) {
        try {
            String s = "";
            openStore();
            if (store.getNumRecords() != 0) {
                s = Utils.fromUtfBytes(store.getRecord(index));
            }
            closeStore();
            return s;
        } catch (RecordStoreException ex) {
            ex.printStackTrace();
            return "";
        } catch (Exception exception) {
            return "";
        }
    }

    /**
     * Opens the store lazily and, when it has no records, adds six in fixed order, so a new store
     * gets ids 1 to 6: empty name, empty password, default host, default port, empty opponent and
     * the current traffic total. Every reader and writer in this class relies on these ids.
     */
    private static void openStore() throws RecordStoreException, Exception {
        if (store == null) {
            store = RecordStore.openRecordStore("user.db", true);
        }
        if (store.getNumRecords() == 0) {
            byte[] rec = Utils.toUtfBytes("");
            store.addRecord(rec, 0, rec.length); // Add login

            store.addRecord(rec, 0, rec.length); // Add password

            try {
                rec = Utils.toUtfBytes("play.server.example");
            } catch (NullPointerException npe) {
            }
            store.addRecord(rec, 0, rec.length); // Add server adress

            try {
                rec = Utils.toUtfBytes("6077");
            } catch (NullPointerException npe) {
            }
            store.addRecord(rec, 0, rec.length); // Add server port

            rec = Utils.toUtfBytes("");
            store.addRecord(rec, 0, rec.length); // Add opponent

            rec = Utils.toIntBytes(ChatConnection.bytesTotal); // Add traffic total

            store.addRecord(rec, 0, rec.length);
        }
    }

    /**
     * Nulling the handle after closing makes the next openStore open the store again.
     */
    private static void closeStore() throws RecordStoreException {
        if (store != null) {
            store.closeRecordStore();
            store = null;
        }
    }

    /**
     * OK hands all work to a new thread; Back returns to a running game, or to the main menu when
     * none is running.
     */
    public final void commandAction(Command c, Displayable s) {
        if (c == okCommand) {
            Thread th = new Thread() {
                public final void run() {
                    try {
                        switch (mode) {
                            case 1: //log in
                            {
                                submit();
                                break;
                            }

                            case 5: //register
                            {
                                submit();
                                break;
                            }

                            // Mode 2: the opponent is optional, but when given it must be
                            // alphanumeric and is saved before game mode 4 starts.
                            case 2:
                            {
                                if (opponentField.size() > 0) {
                                    if (!Utils.isAlphanumeric(opponentField.getString())) {
                                        new DebugLog(GameLogic.getDisplay(), Strings.get("error"), Strings.get("badname"));
                                        return;
                                    }

                                    try {
                                        saveOpponent();
                                    } catch (RecordStoreException ex) {
                                    } catch (IOException ex) {
                                    }

                                }

                                main.startGameMode(4);
                                break;
                            }

                            // Mode 3 saves the opponent before checking it; join mode 1 starts
                            // game mode 5 without one, join mode 2 needs a non-empty alphanumeric
                            // opponent for game mode 6, and any other join mode does nothing.
                            // Exceptions other than the two caught here reach the outer catch and
                            // end the run.
                            case 3:


                                try {
                                    saveOpponent();
                                } catch (RecordStoreException ex) {
                                } catch (IOException ex) {
                                }

                                switch (NetConnection.joinMode) {
                                    case 1:
                                    {
                                        main.startGameMode(5);
                                        break;
                                    }

                                    case 2:
                                    {
                                        if (opponentField.size() == 0) {
                                            new DebugLog(GameLogic.getDisplay(), Strings.get("error"), Strings.get("badopp"));
                                            return;
                                        }
                                        if (!Utils.isAlphanumeric(opponentField.getString())) {
                                            new DebugLog(GameLogic.getDisplay(), Strings.get("error"), Strings.get("badname"));
                                            return;
                                        }
                                        main.startGameMode(6);
                                        break;
                                    }
                                }
                                break;

                            // An empty host or port restores both defaults, the pair is saved to
                            // records 3 and 4, and the multiplayer menu is shown.
                            case 4: //server settings
                                if (serverField.size() == 0 || portField.size() == 0) {
                                    serverField.setString("play.server.example");
                                    portField.setString("6077");

                                }
                                try {
                                    saveServer();
                                } catch (RecordStoreException ex) {
                                } catch (IOException ex) {
                                }

                                main.mainMenu.showMultGameMenu();
                                main.showMainScreen();
                                break;
                        }
                    } catch (Exception ex) {
                    }
                }
            };
            th.start();
        } else if (c == backCommand) {
            if (GameLogic.running) {
                main.returnToGame();
            } else {
                main.showScreen(main.mainMenu);
            }
        }
    }

    /**
     * Buttons of the registration form. The name check connects to the stored host and port from
     * records 3 and 4, not to a field on screen; the error dialog for a bad name is opened from a
     * new thread.
     */
    public final void commandAction(Command c, Item item) {
        if (c == checkNickCommand) {
            if (nickField.size() == 0 || !Utils.isAlphanumeric(nickField.getString())) {
                new Thread() {
                    public final void run() {
                        new DebugLog(GameLogic.getDisplay(), Strings.get("error"), Strings.get("badname"));
                    }
                }.start();
            } else {
                String fAddress =
                        "socket://" + readRecord(3) + ":" + readRecord(4);
                ((NetConnection) GameLogic.currentGame).checkNick(nickField.getString(), fAddress);
            }
        } else if (c == genPassCommand) {
            // Replaces whatever password is typed; nothing is stored until submit runs.
            passwordField.setString(Utils.randomCode());
        }
    }
}
