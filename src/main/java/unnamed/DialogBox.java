/*
 * Builds a modal list screen whose text and Yes/No or OK commands are chosen by an integer dialog
 * type, then answers the user's choice by switching on that same type. showDialog creates a new
 * instance and hands it to GameLogic.showScreen. The constructor fills in the single item and the
 * commands, and onCommand turns the response into byte commands sent through ChatConnection or
 * GameLogic.session, into screen changes, or into follow-up dialogs. The static activeScreen is
 * shared by every dialog, and most handlers dereference it, so setActiveScreen must run before any
 * dialog gets a response.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;

/**
 * Message and confirmation dialog.
 */
public final class DialogBox extends ListScreen
        implements GameListener {

    /** The active screen. */
    public static GameLogic activeScreen;

    /** The dialog type. */
    public int dialogType;

    /**
     * Filled only for type 14, from the part of the message before the first space. The join
     * accept and decline branches of onCommand send it to the server.
     */
    private String opponentName = new String();

    /**
     * Sets the active screen.
     *
     * @param screen the new active screen
     */
    public static void setActiveScreen(GameLogic screen) {
        // A single static reference shared by all dialogs. Most onCommand branches use it without
        // a null check.
        activeScreen = screen;
    }

    /**
     * Show dialog.
     *
     * @param type    the type
     * @param message the message
     */
    public static void showDialog(int type, String message) {
        // Each call builds a new dialog; an earlier instance is never reused.
        final DialogBox screen = new DialogBox(type, message);
        GameLogic.showScreen(screen);
    }

    /**
     * Instantiates a new dialog box.
     *
     * @param type    the type
     * @param message the message
     */
    public DialogBox(int type, String message) {
        super(null);
        setBackground(GameCanvas.createIntroImage());
        // Types 22 to 25 later replace the middle value 100 with 60.
        setBounds(20, 100, 20);
        centerText = true;
        dialogType = type;
        String text;
        switch (type) {
            case 0: // Sound configuration
                addItem(Strings.get("enable_sound"));
                break;

            case 1: // Exit game
                addItem(Strings.get("exit_conf"));
                break;

            case 2: // Main menu game

                // When the session type is 4, the adjourn confirmation is shown instead of the
                // finish confirmation.
                if (GameLogic.session.getSessionType() == 4)
                {
                    addItem(Strings.get("adjourn_conf"));
                } else {
                    addItem(Strings.get("finish_conf"));
                }
                break;

            case 3: // Game over
                text = message;
                // Under session type 7 no follow-up question is appended, and the code below gives
                // this dialog only an OK command.
                if (GameLogic.session.getSessionType() != 7) {
                    text += "\n\n" + Strings.get("more_game");
                }
                addItem(text);
                break;

            case 4: // Surrender
                addItem(Strings.get("give_up") + "?");
                break;

            case 5: // Opponent surrenders
                addItem(ChatConnection.opponentName +
                        " " + Strings.get("gave_up_conf"));
                break;

            case 6: // Give up with backgammon
                addItem(Strings.get("give_up_bg") + "?");
                break;

            case 7: // Traffic info
                addItem(message);
                break;

            case 8: // Double
                addItem(message + " " + Strings.get("double_conf_msg"));
                break;

            case 9: // Respond to double
                addItem(Strings.get("double_r"));
                break;

            case 10: // Response to double
                addItem(Strings.get("double_conf"));
                break;

            case 11: // Show statistics
                addItem(message);
                break;

            case 12: // Regular update available
                addItem(Strings.get("reg_update_t"));
                break;

            case 13: // Crucial update available
                addItem(Strings.get("crit_update_t"));
                break;

            case 14: // Join request
                text = Strings.get("join") + "\n" + message + "?";
                addItem(text);
                int space;
                // Example: the message "player1 1500" gives the name "player1". A message with no
                // space is used whole.
                if ((space = message.indexOf(" ")) != -1) {
                    opponentName = message.substring(0, space);
                } else {
                    opponentName = message;
                }
                break;

            case 15: // Join declined
                addItem(message + " " + Strings.get("join_decl"));
                break;

            case 16: // Request sent.
                addItem(Strings.get("req_sent2"));
                break;

            case 17: // Waiting for answer

                addItem(Strings.get("wait_ans1") + "\n" +
                        ChatConnection.opponentName);
                break;

            case 18: // Opponent left the game.
                addItem(ChatConnection.opponentName + "\n" + Strings.get("left"));
                break;

            case 19: // Surrender
                addItem(Strings.get("give_up_g") + "?");
                break;

            case 20: // Opponent surrenders
                addItem(ChatConnection.opponentName + " " + Strings.get("gave_up_conf_g"));
                break;

            case 25:
                this.setBounds(20, 60, 20);
                addItem(message);
                break;

            case 21:
                addItem(message);
                break;
            case 22:
                this.setBounds(20, 60, 20);
                addItem(message);
                break;
            case 23:
                this.setBounds(20, 60, 20);
                addItem(message);
                break;
            case 24:
                this.setBounds(20, 60, 20);
                addItem(message);
                break;
            default:
                break;
        }

        // set left "Yes" command
        if (type == 3 && GameLogic.session.getSessionType() == 7) {
            addCommand(new Command("OK", Command.OK, 1), 2);
            return;
        }

        // Types 16, 8 and 17 return with no commands at all. onKey dismisses types 8 and 16 on a
        // key press.
        if (type == 16)
        {
            return;
        }
        if (type == 8) return;

        if (type == 17) return;


        // The informational types 15, 18, 21, 23, 24 and 25 get one OK command in slot 2. Every
        // other type that reaches this point gets No as a BACK command in slot 3 and Yes as an OK
        // command in slot 2.
        if (type != 15 && type != 18 && type != 21 && type != 23 && type != 24 && type != 25) {
            addCommand(new Command(Strings.get("no"),
                    Command.BACK, 2), 3);
            addCommand(new Command(Strings.get("yes"),
                    Command.OK, 1), 2);
        } else {
            addCommand(new Command("OK",
                    Command.OK, 1), 2);
        }
    }

    public final void onKey(int gameAction) {
        // The base class handles the key first. executeCommand then passes null, which is fine
        // because the onCommand branches for types 8 and 16 never look at the command.
        super.onKey(gameAction);

        // Dialogs without commands are dismissed on any key.
        if (dialogType == 8 || dialogType == 16) {
            executeCommand(null);
        }
    }

    /**
     * On command.
     *
     * @param command the command
     */
    public final void onCommand(Command command) {
        GameLogic screen;
        switch (dialogType) {
            // Confirming applies the stored sound level to Feedback. Declining sets both the
            // stored level and the active volume to 0. Either choice moves SplashLoader to state
            // 3, and any other command does nothing.
            case 0: // Configuring

                if (command == List.SELECT_COMMAND ||
                        command == leftCommand) {
                    Feedback.setVolumeLevel(SettingsStore.getLevel());
                    SplashLoader.state = 3;
                } else if (command == rightCommand) {
                    SettingsStore.setLevel(0);
                    Feedback.setVolumeLevel(0);
                    SplashLoader.state = 3;
                }
                break;

            case 22:
                if (command == List.SELECT_COMMAND ||
                        command == leftCommand) {
                    // If the "Restore" application property is present, the login screen is shown
                    // directly. Otherwise the main menu is switched to its login view and the main
                    // screen is shown.
                    String buff = activeScreen.midlet.getAppProperty("Restore");
                    if (buff != null) {
                        activeScreen.showLogin();
                    } else {
                        activeScreen.mainMenu.showLogin();
                        activeScreen.showMainScreen();
                    }
                } else if (command == rightCommand) {
                    screen = activeScreen;
                    // Declining resumes the game when one is running and otherwise shows the main
                    // screen.
                    if (GameLogic.running) screen.returnToGame();
                    else screen.showMainScreen();
                }
                break;


            case 21:
                if (command == rightCommand) {
                    // Only rightCommand is acted on; it reopens the dialog that activeScreen
                    // holds.
                    GameLogic.showScreen(activeScreen.dialog);
                }
                break;

            case 23:
                if (command == rightCommand) {
                    // The URL is built from stored records 3 and 4 as host and port. The cast
                    // requires GameLogic.currentGame to be a NetConnection here, or a
                    // ClassCastException is thrown.
                    String connString = "socket://" + AuthForm.readRecord(3) + ":" + AuthForm.readRecord(4);
                    ((NetConnection) (GameLogic.currentGame)).open(connString);
                }
                break;

            case 24:
                if (command == rightCommand) {
                    activeScreen.showRegister();
                }
                break;
            case 25:
                if (command == rightCommand) {
                    activeScreen.mainMenu.showLogin();
                    screen = activeScreen;
                    screen.showMainScreen();
                }
                break;
            case 1: // Exiting

                if (command == List.SELECT_COMMAND ||
                        command == leftCommand) {
                    activeScreen.midlet.exit();
                } else if (command == rightCommand) {
                    activeScreen.showScreen(activeScreen.mainMenu);
                }
                break;

            case 2: // Returning to menu

                if (command == List.SELECT_COMMAND ||
                        command == leftCommand) {
                    // Sends the one-byte message 19 through handleMessage. The game-over decline
                    // branch sends the same byte.
                    byte[] buffer = {19};
                    if (activeScreen != null) {
                        activeScreen.handleMessage(buffer);
                    }
                } else if (command == rightCommand) {
                    activeScreen.mainMenu.showInGameMenu();
                    screen = activeScreen;
                    screen.showMainScreen();
                }
                break;

            case 3: // Game over

                // Under session type 7, any command stops the game with false and ignores which
                // command was chosen.
                if (GameLogic.session.getSessionType() == 7)
                {
                    activeScreen.stopRunning(false);

                } else if (command == List.SELECT_COMMAND ||
                        command == leftCommand) {

                    // stopRunning(true) runs on its own thread, so onCommand returns without
                    // waiting for it. Once stopRunning finishes under session type 4, the waiting
                    // dialog 17 is shown from that thread.
                    Thread th = new Thread() {
                        public final void run() {
                            activeScreen.stopRunning(true);
                            if (GameLogic.session.getSessionType() == 4)
                            {
                                DialogBox.showDialog(17, null);
                            }
                        }
                    };
                    th.start();

                } else if (command == rightCommand) {
                    byte[] buffer = {19};
                    if (activeScreen != null) {
                        activeScreen.handleMessage(buffer);
                    }
                    // The game is stopped after byte 19 is sent. activeScreen is dereferenced here
                    // even though the line above checks it for null.
                    activeScreen.stopRunning(false);
                }
                break;

            case 4: // Ask opponent to surrender
            case 19:

                if (command == List.SELECT_COMMAND ||
                        command == leftCommand) {
                    // Type 4 sends byte 32 and type 19 sends byte 37. Both then show a
                    // request-sent notice and return to the game.
                    byte req = (byte) (dialogType == 4 ? 32 : 37);
                    ChatConnection.sendByteCommand(req);
                    Dialogs.show(
                            Strings.get("req_sent"), true);
                    activeScreen.returnToGame();
                } else if (command == rightCommand) {
                    activeScreen.mainMenu.showActMenu();
                    screen = activeScreen;
                    screen.showMainScreen();
                }
                break;

            case 5: // Respond to opponent's request to surrender
            case 20:

                if (command == leftCommand) {
                    // Accepting sends 35 for type 5 or 38 for type 20, then opens a game-over
                    // dialog naming the opponent. Declining sends 34 or 39 and resumes play. Only
                    // leftCommand counts as accepting here; List.SELECT_COMMAND is not checked.
                    byte req = (byte) (dialogType == 5 ? 35 : 38);
                    ChatConnection.sendByteCommand(req);
                    String gameType = Strings.get(dialogType == 5 ? "enemy_give_up" : "enemy_give_up_g");
                    showDialog(3, ChatConnection.opponentName + " " + gameType);
                } else if (command == rightCommand) {
                    byte req = (byte) (dialogType == 5 ? 34 : 39);
                    ChatConnection.sendByteCommand(req);
                    activeScreen.returnToGame();
                }
                break;

            case 6: // Give up with backgammon

                if (command == List.SELECT_COMMAND ||
                        command == leftCommand) {
                    // Byte 33 is sent before the game-over dialog is built from the lose and
                    // backgammon-win texts.
                    ChatConnection.sendByteCommand((byte) 33);
                    showDialog(3, Strings.get("loose") + "\n" +
                            Strings.get("win_backgammon"));
                } else if (command == rightCommand) {
                    activeScreen.mainMenu.showActMenu();
                    screen = activeScreen;
                    screen.showMainScreen();
                }
                break;

            case 7: // Traffic info

                if (command == List.SELECT_COMMAND ||
                        command == leftCommand) {
                    // The counter is reset to 0 before item 1 of the traffic screen is rewritten,
                    // so the screen shows 0. A failed save is only logged, and the traffic screen
                    // is shown for any command.
                    ChatConnection.bytesTotal = 0;

                    activeScreen.trafficScreen.setItem(1, Strings.get("total") +
                            "        " + ChatConnection.bytesTotal + " " +
                            Strings.get("byte") + "\n", null);

                    GameLogic.gameCanvas.repaint();
                    try {
                        AuthForm.saveBytesTotal();
                    } catch (Exception e) {
                        DebugLog.append("Can't save traffic! :(");
                        e.printStackTrace();
                    }
                }
                GameLogic.showScreen(activeScreen.trafficScreen);
                GameLogic.gameCanvas.repaint();
                break;

            case 8: // Double

                // Any command or key moves straight to dialog 10; the user's choice is not
                // examined.
                showDialog(10, null);
                break;

            case 9: // Double response - Accept and continue

                if (command == List.SELECT_COMMAND ||
                        command == leftCommand) {
                    byte[] buffer = {29};
                    // Byte 29 is always sent on accept, but for game type 2 the screen is not
                    // switched back to the game first.
                    if (GameLogic.gameType != 2)
                    {
                        activeScreen.returnToGame();
                    }
                    GameLogic.session.request(buffer);
                } else if (command == rightCommand) {
                    // Declining sets pending state 1 and resumes play without sending anything.
                    GameLogic.setPendingState(1);
                    activeScreen.returnToGame();
                }
                break;

            case 10: // Response to double

                if (command == leftCommand) {
                    byte[] buffer = {31};
                    if (GameLogic.gameType != 2) {
                        // Example: with currentPlayer 0, cubeOwner becomes 1, and cubeLevel goes
                        // from 1 to 2. Game type 2 skips this update and only sends byte 31.
                        GameLogic.cubeOwner = (byte)
                                (1 - GameLogic.currentPlayer);
                        GameLogic.cubeLevel++;
                        Backgammon.markCursorDirty();
                    }
                    GameLogic.session.request(buffer);
                    activeScreen.returnToGame();
                } else if (command == rightCommand) {
                    byte[] buffer = {30};
                    GameLogic.session.request(buffer);
                    // Byte 30 is sent for every game type, but only game type 4 changes screens
                    // here. Under session type 7 the same buffer is passed to handleMessage;
                    // otherwise play resumes and a lose dialog follows.
                    if (GameLogic.gameType == 4) {
                        if (GameLogic.currentGame.getSessionType() == 7) {
                            activeScreen.handleMessage(buffer);
                        } else {
                            activeScreen.returnToGame();
                            showDialog(3, Strings.get("loose"));
                        }
                    }
                }

                break;

            case 11: // Statistics


                if (command == List.SELECT_COMMAND ||
                        command == leftCommand) {
                    // Statistics are cleared first, then each line from describe() is written into
                    // statScreen at its array index. Any command shows statScreen.
                    StatsStore.reset();
                    String[] stri = StatsStore.describe();
                    for (int i = 0; i < stri.length; i++) {
                        activeScreen.statScreen.setItem(i, stri[i], null);
                    }
                    GameLogic.gameCanvas.repaint();
                }
                GameLogic.showScreen(activeScreen.statScreen);
                GameLogic.gameCanvas.repaint();
                break;


            case 12: // Regular update available


                if (command == List.SELECT_COMMAND ||
                        command == leftCommand) {

                    // Accepting opens the external URL. Declining restarts the keep-alive on
                    // currentGame, so the session continues.
                    activeScreen.openExternalUrl();

                } else if (command == rightCommand) {

                    GameLogic.currentGame.startKeepAlive();
                }
                break;

            case 13: // Crucial update available


                if (command == List.SELECT_COMMAND ||
                        command == leftCommand) {

                    activeScreen.openExternalUrl();

                } else if (command == rightCommand) {

                    // Declining a critical update closes the current game connection before
                    // showing the main screen.
                    GameLogic.currentGame.close();
                    activeScreen.showMainScreen();
                }
                break;

            case 14: // Accept game.

                if (command == leftCommand) {
                    // Accepting sets joinAccepted and sends room action 824 for the requester.
                    // Declining sends 823. Both return to the game.
                    GameLogic.joinAccepted = true;
                    ChatConnection.sendRoomAction(opponentName, 824);
                    activeScreen.returnToGame();
                } else if (command == rightCommand) {
                    ChatConnection.sendRoomAction(opponentName, 823);
                    activeScreen.returnToGame();
                }

                break;
            case 15:  // Join declined

                if (command == rightCommand) {
                    // joinMode is reset to 0 and menuAction is set to 1 before runConnectionAction
                    // reads them.
                    NetConnection.joinMode = 0;
                    GameLogic.menuAction = 1;
                    activeScreen.runConnectionAction();
                }
                break;
            case 16:
                // Type 16 goes to the main screen on any command, including the null command sent
                // by onKey.
                screen = activeScreen;
                screen.showMainScreen();
                break;
            case 18: // Accept opponent exiting
                // Only rightCommand leaves for the menu; any other command keeps the dialog open.
                if (command == rightCommand) {
                    activeScreen.showMenu();
                }
                break;
        }
    }
}
