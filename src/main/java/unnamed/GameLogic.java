/*
 * Runs a backgammon game on a MIDP phone and switches its screens. The constructor sets up the
 * display, settings and strings. startGameMode picks a game type and opens or uses a session, and
 * resumeGame builds the board and starts a loop thread. About every 50 ms, run calls updateState
 * and the board canvas update, moving an integer state machine (currentState with pendingState)
 * through dice animation, move replay, no-move and end-of-game steps. Session traffic comes in
 * through handleMessage, applyBoard and handleChatMessage, which change the shared static fields,
 * open dialogs or change screens.
 */
package unnamed;

import gameMIDlet.GameMIDlet;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStoreException;

/**
 * Central game controller: owns the MIDlet and display, runs the game loop
 * thread, switches screens and dispatches messages coming from the session.
 */
public final class GameLogic implements Runnable, ServiceIds {



/**
 * The hosting MIDlet, used for application properties, platformRequest and exit.
 */
public GameMIDlet midlet;

/**
 * Set by the constructor, so static code such as the 419/421/422 error branch can reach instance
 * methods like returnToGame.
 */
public static GameLogic instance;

/**
 * Created by resumeGame and updated by run on every frame; shutdown releases its resources and
 * sets it back to null.
 */
public static GameCanvas boardScreen = null;
/**
 * Loop condition of run. startThread sets it before starting the thread. stopRunning, stopThread,
 * runConnectionAction and showConnectionError clear it. showMenu reads it to choose between the
 * in-game menu and the other menus.
 */
public static boolean running;
/**
 * Cleared by the constructor when the javax.bluetooth.LocalDevice class cannot be loaded.
 */
public static boolean bluetoothSupported = true;
/**
 * Loaded from SettingsStore and changed through setOption; faceCurrentPlayer flips the board only
 * while it is true.
 */
public static boolean flipBoard;
/**
 * True while resumeGame is given saved data; it keeps that value after the call, and message 11
 * reads it later to choose between resuming and starting fresh.
 */
public static boolean restoringState;
public static boolean diceRolled = false;

public static boolean	joinAccepted = false;
public static boolean	loginMode;

/**
 * The game state code. The values handled here include 13 (no legal move), 6 (end the game once
 * dialogs close), 5 (stop the loop once dialogs close), 4 (replaying a move), 8 and 11 (dice
 * animation), 7 (opening roll prompt), 12 (waiting), 1 (local move) and 3 (waiting for the other
 * side).
 */
private static int currentState;
private static int pendingState;

/**
 * 0 is a single game against BackgammonSolver, 2 is hot seat with both sides played on this
 * device, and 4 is a networked game; startGameMode derives it from the menu mode.
 */
public static int gameType = 0;

/**
 * Read only for session type 7: mode 1 plays side 0 and quick-saves, mode 2 plays side 1 on a
 * flipped board.
 */
public static int gameMode;
/**
 * Chooses which network step runConnectionAction performs once the connection is ready.
 */
public static int menuAction;


/**
 * 0 or 1; switchTurn toggles it, and 0 is the side announced as "move_white".
 */
public static byte currentPlayer;
public static byte localSide;
/**
 * Frame counter for the dice animation states: states 8 and 11 count it up to 12, and states 14
 * and 15 only increase it.
 */
public static byte animStep;

/**
 * Both are -1 when nobody holds the cube; message 31 gives the cube to the player not in turn and
 * raises the level by one.
 */
public static byte cubeOwner, cubeLevel;


public static int difficulty;

/**
 * Move buffer exchanged with the other side. Byte 1 holds the move count, moves are read in 4-byte
 * groups from index 4, and storeBoardCrc writes the board CRC at 4*totalMoves+2.
 */
public static byte[] packedState;

public static String appVersion;

/**
 * Opened by openExternalUrl only when it is not null.
 */
public static String externalUrl = null;

private static Display display = null;
/**
 * The screen that setMinimized(false) puts back; showScreen updates it, and code that calls
 * display.setCurrent directly does not.
 */
public static Displayable lastDisplayable;
/**
 * The one canvas that draws every GameScreen; showScreen changes only its screen field for those
 * objects.
 */
public static ScreenCanvas gameCanvas = null;
private Thread logicThread;

/**
 * Network connection object, reused by connect and startNetwork while its session type is 4.
 */
public static ChatConnection currentGame = null;
/**
 * The active channel. Its session type (0, 4 or 7) decides the branches in resumeGame, showMenu,
 * endGame and handleMessage.
 */
public static Channel  session = null;
public MenuScreen mainMenu = null;

/**
 * Null until showSettings runs, and setOption dereferences it.
 */
private SettingsForm settingsScreen = null;
public AuthForm dialog;
private OrderForm orderScreen = null;

public ListScreen trafficScreen = null;
public ScrollList statScreen = null;



/**
 * Must run before any static helper uses instance or display. It sets instance, probes for
 * Bluetooth, reads the version and makes the canvas current, then loads the flip setting, strings
 * for the stored locale and the login mode before handing off to SplashLoader.
 */
public GameLogic(GameMIDlet midlet) {
  this.midlet = midlet;
  instance = this;
  // Only two bytes at first; applyBoard replaces the whole array with the received data.
  packedState = new byte[2];
  // Class.forName throws when the optional Bluetooth API is absent, which marks the device as
  // lacking it.
  try { Class.forName("javax.bluetooth.LocalDevice"); } catch (Exception e) { bluetoothSupported = false; }
  // getAppProperty returns null when the attribute is missing, so appVersion can be null in the
  // about text.
  try { appVersion = midlet.getAppProperty("MIDlet-Version"); } catch (Exception e) {}
  
  DialogBox.setActiveScreen(this);
  display = Display.getDisplay(midlet);
  gameCanvas = new ScreenCanvas();
  
  display.setCurrent(gameCanvas);
  Feedback.setDisplay(display);
  flipBoard = SettingsStore.isFlip();
  Strings.load(this, SettingsStore.getLocale());
  loginMode = SettingsStore.isLoginMode();
  new SplashLoader(this);
}
/**
 * Each frame runs updateState and the board update while holding this object's lock. A frame that
 * throws ends the loop without running shutdown, and the exception is only logged.
 */
public final void run()
{
  try
  {
    while (running)
    {
      long startTime = System.currentTimeMillis();
      synchronized(this)
      {
        updateState();
        boardScreen.update();
      }
      // one frame every 50 ms at most
      long pause = 50L - (System.currentTimeMillis()-startTime);
      // wait releases the lock during the pause. For example, a frame that took 20 ms waits 30 ms;
      // one that took 60 ms gets a pause of -10 and only yields.
      if(pause > 0) synchronized(this){ wait(pause); }
      else Thread.yield();
    }

    shutdown();
  }
  catch (Exception e) { DebugLog.append("GameLogic.run() loop: " + e.toString()); e.printStackTrace(); }
}
/**
 * running must be true before start, otherwise the new thread's while test would exit at once.
 */
private synchronized void startThread()
{
  logicThread = new Thread(this);
  running = true;
  logicThread.start();
}

/**
 * With playAgain, it waits for the loop thread to finish, which runs shutdown, then restarts. A
 * networked session sends command 36 to the other side; any other session calls
 * startGameMode(gameType), so gameType 2 starts a new hot-seat game. Without playAgain it only
 * shows the menu, which is the path updateState uses from the loop thread itself, where joining
 * its own thread would block forever.
 */
public final void stopRunning(boolean playAgain) {
  running = false;
  if (playAgain) {
    try {
      synchronized(logicThread) { logicThread.notifyAll(); }
      logicThread.join();
    } catch (InterruptedException interruptedexception) {}
    if (session.getSessionType() == 4) ChatConnection.sendByteCommand((byte)36);
    else startGameMode(gameType);
  } else showMenu();
}
/**
 * Used by message 40 so the old loop has ended before resumeGame starts a new thread.
 */
private void stopThread() {
  running = false;
  try { this.logicThread.join(); } catch (InterruptedException interruptedexception) {}
}
public static void releaseResources() {
  Feedback.close();
  GameAdScreen.releaseImages();
  Resources.releaseResources();
  System.gc();
}
/**
 * Open dialogs are advanced first, and state 5 stops the loop only after every dialog has closed.
 * The switch then acts on the current state. States 8 and 11 return early while animating, so the
 * dice are redrawn without running the rest of the step.
 */
private void updateState()
{
  if (Dialogs.getState() != Dialogs.STATE_CLOSED) Dialogs.update();
  else if (currentState == 5) stopRunning(false);
  switch (currentState)
  {
    default: break;
    case 13:
      // Waits up to 1.5 s on the thread's monitor; the lock on this taken in run stays held during
      // the wait.
      synchronized(logicThread) { try { this.logicThread.wait(1500L); } catch (Exception e) {} }
      // The alert and vibration happen only in a two-sided game while the player in turn is not
      // the local one.
      if (gameType != 2&& currentPlayer != localSide) { Feedback.playAlert(); Feedback.vibrate(); }
      Dialogs.show(Strings.get("no_move"), true);
      // currentState is still 13 here, so switchTurn takes its no-move branch.
      switchTurn();
      break;
    case 6:
      // endGame sets state 5, so the loop stops on a later frame once its dialog closes.
      if (Dialogs.getState() == Dialogs.STATE_CLOSED) endGame();
      break;
    case 4:
      // Steps the cursor one cell per frame along the recorded path. At the last cell it moves to
      // the destination byte of the current move, 4*(moveIndex+1)+1, which is byte 5 for move 0
      // and byte 9 for move 1.
      if (FocusController.pathIndex < FocusController.path.size() - 1) FocusController.move(-1);
      else
      {
        FocusController.setCell(packedState[4*(Backgammon.moveIndex + 1) + 1]);
        Backgammon.makeMove();
      }
      break;
    case 8:
    case 11:
      // animStep climbs from 0 to 12 over twelve frames, and the thirteenth frame runs the rest,
      // about 650 ms at 50 ms a frame.
      if (animStep < 12) { animStep++; Backgammon.markDiceDirty(); return; }
      animStep = 0;
      // State 8 is the opening roll: player 0 starts only when dice[0] is higher. For example 5
      // and 3 gives player 0, while 2 and 6, or a tie, gives player 1.
      if (currentState == 8) { currentPlayer = (Backgammon.dice[0] > Backgammon.dice[1]) ? (byte)0 : 1; faceCurrentPlayer(); }
      Backgammon.setDice(-1, (byte)0);
      Backgammon.rollDice();
      Backgammon.announceMove();
      Backgammon.setButtonState(30, (byte)1); Backgammon.setButtonState(29, (byte)1);
      FocusController.setCell(Backgammon.findFirstChecker(currentPlayer));
      // A roll with no legal move goes to state 13, which announces it and passes the turn on a
      // later frame.
      if (Backgammon.totalMoves == 0)
      {
        setState(13);
        setPendingState(0);
      }
      else switch (gameType)
      {
        default:
          // For a single or networked game, the local side gets the move state. The other side
          // waits in state 3, and in a single game the solver is started to play that side.
          if (currentPlayer == localSide)
          {
            setState(1); setPendingState(1); FocusController.resume();
          } else {
            setState(3); setPendingState(0);
            if (gameType == 0) BackgammonSolver.startMove();
          }
          break;
        // Hot seat: both sides are played on the device, so the player in turn always gets
        // control.
        case 2:	setState(1); setPendingState(1); FocusController.resume(); break;
      }
      Backgammon.layoutDice();
      Backgammon.markDiceDirty();
      break;
    case 14:
    case 15: animStep++; Backgammon.markDiceDirty(); break;
  }
}





public static GameLogic getInstance() { return instance; }
public static Display getDisplay() { return display; }

/**
 * The setters lock on the class, not on this instance, so they do not wait for the lock held by
 * the loop; the getters read the int without locking.
 */
public static final synchronized void setState(int state) { currentState = state; }
public static final synchronized void setPendingState(int state) { pendingState = state; }
public static final int getState() { return currentState; }
public static final int getPendingState() { return pendingState; }

/**
 * A GameScreen is drawn inside the shared canvas, and if the canvas is already current it only
 * repaints. Any other object must be a Displayable and is made current directly.
 */
public static void showScreen(Object obj) {
  if (obj instanceof GameScreen) {
    lastDisplayable = gameCanvas;
    gameCanvas.screen = (GameScreen)obj;
    if (display.getCurrent() == gameCanvas) { gameCanvas.repaint(); return; }
    display.setCurrent(gameCanvas);
    
  } else {
    lastDisplayable = (Displayable)obj; 
    display.setCurrent((Displayable)obj);
  }
}


/**
 * Works in two passes: the mode sets gameType, then the second switch opens the game or sends a
 * request. Modes 4 to 8 use the session already set by startNetwork or connect. For example, mode
 * 3 sets gameType 2, creates a PacketHandler and sends the one-byte request 8.
 */
public final void startGameMode(int i) {
  // modes 4..8 are networked and all map to game type 4
  switch (i) {
    case 0:
    case 1: this.gameType = 0; break;
    case 2:
    case 3: this.gameType = 2; break;
    case 4: case 5: case 6: case 7: case 8:
      ChatConnection.opponentName = "";
      ChatConnection.status = 1;
      this.gameType = 4; break;
  }  
  try {
    byte[] packet;
    switch (i)
    {
    case 0: case 2:
      session = new PacketHandler(this);
      resumeGame(null, (byte) -1);
      break;
    case 1: case 3:
       session = new PacketHandler(this);
       (packet = new byte[1])[0] = 8;
       session.request(packet);
       break;
    case 4: case 7:
        if (i==7) gameMode = 1;
        packet = new byte[] {9 };
        // Starts the board at once only when request 9 returns 0; otherwise the game begins when a
        // later message arrives.
        if (session.request(packet) == 0) {
          resumeGame(null, (byte)-1);
          Dialogs.show(Strings.get("game_created"), true);
        }
          break;
    case 5: case 6: (packet = new byte[1])[0] = 10; session.request(packet); break;
    case 8: gameMode = 1; (packet = new byte[1])[0] = 8; session.request(packet); break;
    }
  } catch (Exception ex) { DebugLog.append("Menu new game failure!\n"+ex.toString()); ex.printStackTrace(); }
}


/**
 * data null starts a new game, and non-null data restores one. b is the message code that led
 * here: 40 shows the "recover" dialog, any other code shows "loaded". Whatever the branch, it
 * builds a fresh GameCanvas and always calls startThread, so the previous loop must already be
 * stopped.
 */
public final void resumeGame(byte[] data, byte b)
{
  restoringState = false;
  if (data != null) restoringState = true;
  Backgammon.initialize();
  switch (session.getSessionType()) {
    default: break;
	case 0:
	  StatsStore.load(null);
	  localSide = 0;
	  if (restoringState)
		{ SaveSlotScreen.restoreGame(data); faceCurrentPlayer(); }
	  else {
		difficulty = SettingsStore.getMode();
		Backgammon.setupStart();
		Backgammon.setButtonState(30, (byte)2); FocusController.setCell(30);
		Backgammon.setMessage(Strings.get("rolldices1"), "");
		cubeOwner = cubeLevel = -1;
		setState(7);
		setPendingState(7);
	  }
	  break;
    case 4:
      // connectMode 1 hosts as side 0 and 2 joins as side 1 on a flipped board, both waiting in
      // state 12. Mode 3 restores from data. Mode 4 is a rematch set by message 36: it clears the
      // mode and keeps the previous localSide, and only side 0 gets the roll prompt.
      switch (NetConnection.connectMode) {
        case 1:
          localSide = 0;
          Backgammon.setupStart();
          Backgammon.setMessage(Strings.get("wait"), "");
          setState(12); setPendingState(0);
          cubeOwner = cubeLevel = -1;
          break;
        case 2:
          localSide = 1;
          Backgammon.setupStart();
          Backgammon.setMessage(Strings.get("wait"), "");
          setState(12); setPendingState(0);
          Backgammon.flip();
          cubeOwner = cubeLevel = -1;
          break;
        case 3:
          SaveSlotScreen.restoreGame(data);
          if (localSide == 1) Backgammon.flip();
          break;
        case 4:
          NetConnection.connectMode = 0;
          Feedback.vibrate(); Feedback.playAlert();
          Backgammon.setupStart();
          if (localSide == 1) Backgammon.flip();
          cubeOwner = cubeLevel = -1;
          setState(7);

          switch (localSide) {
            default: break;
            case 0:
              Backgammon.setButtonState(30, (byte)2); FocusController.setCell(30);
              Backgammon.setMessage(Strings.get("rolldices1"), "");
              setPendingState(7);
              break;
            case 1:
              Backgammon.setMessage(Strings.get("wait"), "");
              setPendingState(0);
              break;
          }
          break;
      }
      break;
    case 7:
      StatsStore.load(null);
      switch (gameMode) {
        case 1:
          localSide = 0;
          if (restoringState) { SaveSlotScreen.restoreGame(data); setPendingState(0); }
          else { Backgammon.setupStart(); setState(12); setPendingState(0); cubeOwner = cubeLevel = -1; }
          Backgammon.setMessage(Strings.get("wait"), "");
          break;
        case 2:
          if (restoringState) {
            SaveSlotScreen.restoreGame(data);
            while (Backgammon.moveIndex > 0) Backgammon.undoMove();
          } else {
            Backgammon.setupStart(); Backgammon.setMessage(Strings.get("wait"), "");
            setState(12); setPendingState(0);
            cubeOwner = cubeLevel = -1;
          }
          localSide = 1;
          Backgammon.flip();
          break;
      }
      break;
  }
  
  Backgammon.setWhiteLabel();
  Backgammon.setBlackLabel();
  Backgammon.layoutDice();
  FocusController.setView(Resources.getSprite(0));
  boardScreen = new GameCanvas(this);
  showScreen(boardScreen);
  GameCanvas.clearPending();
  startThread();
  if (restoringState) Dialogs.show(Strings.get((b == 40) ? "recover" : "loaded"), true); 
}


/**
 * When no game loop is running, it resets the network opponent fields and chooses a menu by
 * session type; hot seat and single games share session type 0 and are told apart by gameType.
 * While a game is running, it shows the in-game menu over an image made from the board. Both paths
 * end on the main screen.
 */
public final void showMenu()
{
  if (!running) {
    setState(0); Feedback.stop();
    NetConnection.connectMode = 0;
    ChatConnection.firstRun = true; ChatConnection.opponentName = "";
    AuthForm.setOpponent("");
    try { GameScreen.setBackground(Resources.loadSprite(("intro_2"))); } catch (IOException ex) { ex.printStackTrace(); }
    switch (session.getSessionType()) {
      case 0: if (gameType == 2) mainMenu.showHotSeatMenu(); else mainMenu.showSingleGameMenu(); break;
      case 4: mainMenu.showMultGameMenu(); break;
      case 7: mainMenu.showBluetoothMenu(); break;
      default: mainMenu.showMainMenu(); break;
    }
  } else {
    mainMenu.showInGameMenu();
    GameScreen.setBackground(GameCanvas.createIntroImage());
  } showMainScreen();
}
/**
 * The branch depends on the state before the switch. After a local move (state 2), two-sided games
 * store the CRC, send packedState and wait in state 3. After a no-move (state 13), the roll prompt
 * goes to a local player; otherwise the game waits, and a single game writes null to the session.
 * The move index and diceRolled are reset in every case.
 */
public static void switchTurn()
{
  currentPlayer = (currentPlayer == 0) ? (byte)1 : (byte)0;
  Backgammon.setMessage(Strings.get((currentPlayer == 0) ? "move_white" : "move_black"), "");
  faceCurrentPlayer();
  Backgammon.setButtonState(28, (byte)1);
  Backgammon.layoutDice();
  if (currentState == 2)
  {
    switch (gameType) {
      default:
        setState(3); setPendingState(0);
        FocusController.pause();
        storeBoardCrc();
        session.write(packedState);
        break;
      case 2: Backgammon.promptRoll();  break;
    }
  }
  else if (currentState == 13)
  {
    switch (gameType) {
      default:
        if (currentPlayer == localSide) { Backgammon.promptRoll(); }
        else {
          setState(3); setPendingState(0);
          FocusController.pause();
          if (gameType == 0) session.write(null);
        }
        break;
      case 2: Backgammon.promptRoll();  break;
    }
  }
  else Backgammon.promptRoll();
  Backgammon.moveIndex = 0;
  diceRolled = false;
}
/** With "turn board" set, the board faces the player in turn. */
private static void faceCurrentPlayer() { if (flipBoard && Backgammon.flipDice != (currentPlayer == 1)) Backgammon.flip(); }
/** The game-over dialog is up: the game is decided. */
private static boolean gameOverShown() { return gameCanvas.screen instanceof DialogBox && ((DialogBox) gameCanvas.screen).dialogType == 3; }
private static final void storeBoardCrc() {
  // The CRC is narrowed to 16 bits, and the mask in the print shows it unsigned.
  short crc16 = (short)Utils.crc16(Backgammon.points);
  System.out.println("crc16: " + (crc16 & 0xFFFF));
  // the board CRC follows the packed moves, low byte first
  int i = Backgammon.totalMoves*4 + 2;
  // For example, with 3 moves i is 14, and a CRC of 0x1234 is stored as 0x34 at index 14 and 0x12
  // at index 15.
  packedState[i] = (byte)(crc16 & 0x00FF);
  packedState[i + 1] = (byte)((crc16 & 0xFF00) >>> 8);
}
/**
 * Only values 4 and 7 are handled; any other value returns before the main screen is shown. Value
 * 4 makes the NetConnection the active session.
 */
public final void startNetwork(int i) {
  switch (i)
  {
    default: return;
    case 4:
      if (currentGame == null || (currentGame != null && currentGame.getSessionType() != 4)) currentGame = new NetConnection(this);
      session = currentGame; mainMenu.showMultGameMenu(); break;
    case 7: mainMenu.showBluetoothMenu(); break;
  } showMainScreen();
}

/**
 * Needs currentGame to be non-null; it clears the owner link of the progress screen stored in
 * currentGame.session, when there is one.
 */
public static void clearConnectionAlert() { if (currentGame.session != null) currentGame.session.owner = null; }
public final void connect() {
  // With a connection already in state 2 and a known server time, the chosen menu action runs
  // without logging in again.
  if (currentGame != null && currentGame.state == 2 && ChatConnection.serverTime != 0L) { runConnectionAction(); return; }
  if (currentGame == null || (currentGame != null && currentGame.getSessionType() != 4)) currentGame = new NetConnection(this);
  ChatConnection.playerName = AuthForm.readRecord(1).toUpperCase();
  ChatConnection.password = AuthForm.readRecord(2);
  // An empty stored name or password shows the agreement dialog instead of connecting.
  if ((ChatConnection.playerName).length() == 0 || (ChatConnection.password).length() == 0) showAgreement();
  else {
    (new Thread() { public final void run() {
      // The socket address comes from stored records 3 (host) and 4 (port). The connect call runs
      // on its own thread, and loginMode chooses mode 6 over mode 7.
      String s = "socket://" + AuthForm.readRecord(3) + ":" + AuthForm.readRecord(4);
      if (loginMode) ((NetConnection)currentGame).connectTo(6, s, ChatConnection.playerName, ChatConnection.password, false);
      else ((NetConnection)currentGame).connectTo(7, s, ChatConnection.playerName, ChatConnection.password, false);
    }}).start();
  }
}
/**
 * Action 6 reconnects to the current opponent when a networked game is running; otherwise it stops
 * and shows the menu. Every action except 4 and 6 then shows a progress screen, started with
 * 40000, on a separate thread.
 */
public final void runConnectionAction() {
  switch (menuAction) {
    case 1: NetConnection.hostGame(); break;
    case 2: NetConnection.joinGame(); break;
    case 3: NetConnection.findGame(); break;
    case 4: MessageStore.showContactList(); break;
    case 5: ChatConnection.requestStats(); break;
    case 6:
      if (session.getSessionType() != 4 || !running || (ChatConnection.opponentName).equals("")) { running = false; showMenu(); }
      else {
        running = false;
        AuthForm.setOpponent(ChatConnection.opponentName);
        System.out.println("RECONNECT: opponentName = " + AuthForm.getOpponent());
        NetConnection.joinMode = 2; currentGame.connect();
      } break;
  }
  clearConnectionAlert();
  if (menuAction != 4 && menuAction != 6) (new Thread()
  { 
    public final void run()
    { 
      currentGame.session = new ProgressScreen(Strings.get("connect"));
      showScreen(currentGame.session); currentGame.session.start(40000);
    }
  }).start();
}
public final void showLogin() { showScreen(new AuthForm(this, 1, Strings.get("login"))); }
public final void showRegister() { dialog = new AuthForm(this, 5, Strings.get("register")); showScreen(dialog); }
/**
 * The tag is compared with the localized labels, so it must be the same text the settings screen
 * shows; the change is both saved and shown on settingsScreen.
 */
public final void setOption(String tag, boolean enable) {
  if (tag.equals(Strings.get("vibra")))
  {
    SettingsStore.setVibra(enable);
    settingsScreen.updateVibra(enable);
  }
  else if (tag.equals(Strings.get("flip")))
  {
    flipBoard = enable;
    SettingsStore.setFlip(enable);
    settingsScreen.updateFlip(enable);
  }
}
public final void showTraffic() {
  // The instance initializer of this anonymous ListScreen fills in the session and total byte
  // counts and adds both commands when it is built.
  trafficScreen = new ListScreen(Strings.get("traffic")) {
    public Command okCommand = new Command ("OK", Command.OK, 1);
    public Command clearCommand = new Command (Strings.get("clear"), Command.OK, 2);
    {
      addLine(Strings.get("session") + "  " + ChatConnection.sessionBytes + " " + Strings.get("byte") + "\n");
      addLine(Strings.get("total") + "        " + ChatConnection.bytesTotal + " " + Strings.get("byte") + "\n");
      addCommand(okCommand, 1); addCommand(clearCommand, 3);
    }
  
    public final void onCommand(Command cmd)
    {
      if (cmd == clearCommand)
      {
        // Clearing the counters is only asked for here, through a confirmation dialog of type 7.
        showScreen(new DialogBox(7, Strings.get("clear_conf")));
      }
      else showMainScreen();
    }
  };
  showScreen(trafficScreen);
}
/**
 * The stats come from data, and lines that describe returns as null are skipped. A networked game
 * on a type-4 connection offers the web-page command; every other case offers Clear, which asks
 * first through dialog 11.
 */
public final void showStats(byte[] data) {
  StatsStore.load(data);
  final String[] saveNames = StatsStore.describe();
  int[] options = {1,0};
  statScreen = new ScrollList(Strings.get("stat"), Resources.getSprite(5), ServiceIds.SERVICE_CODES, options){
  public Command okCommand = new Command ("OK", Command.OK, 1), wapCommand = new Command (Strings.get("wap"), Command.SCREEN, 1), clearCommand = new Command (Strings.get("clear"), Command.OK, 2);
  {
    for (int i = 0; i < saveNames.length; i++) if (saveNames[i] != null) addLine(saveNames[i]);
    addCommand(okCommand, 1);
    if (gameType != 4) addCommand(clearCommand, 3);
    else if (currentGame != null && currentGame.getSessionType() == 4) addCommand(wapCommand, 5);
    else addCommand(clearCommand, 3);
  }

  public final void onCommand(Command cmd)
  {
    if (cmd == clearCommand)
    {
      showScreen(new DialogBox(11, Strings.get("clear_stat")));
    }
    else if (cmd == wapCommand) openWapPage(); 
    else showMainScreen();
  }};
  showScreen(statScreen);
}
public final void showGameOrder(int i) {
  String s = "";
  switch (i)
  {
    default: break;
    case 2: s = Strings.get("sms_sending"); break;
    case 1: s = Strings.get("game_order_title"); break;
  }
  // Set on the display directly rather than through showScreen, so lastDisplayable is left
  // unchanged.
  orderScreen = new OrderForm(this, i, s); display.setCurrent(orderScreen);
}
public final void showMainScreen() { CustomList.repaintAll(); showScreen(mainMenu); }
public final void showCreateGame() { dialog = new AuthForm(this, 2, Strings.get("create_game_label")); showScreen(dialog); }
public final void showJoinGame() { dialog = new AuthForm(this, 3, Strings.get("join_game")); showScreen(dialog); }
public final void showNetSettings() { dialog = new AuthForm(this, 4, Strings.get("net_settings")); showScreen(dialog); }
public final void returnToGame() { Feedback.stop(); try { GameScreen.setBackground(Resources.loadSprite(("back"))); } catch (IOException ex) { ex.printStackTrace(); } showScreen(boardScreen); GameCanvas.clearPending(); }
public final void finishLoading() { showMainScreen(); }
/**
 * Rebuilds the settings screen and sets its selection to index 2.
 */
public final void reloadTexts() { showSettings(); settingsScreen.selected = 2; }
/**
 * Changes only the canvas's screen, without touching the display or lastDisplayable.
 */
public final void showSettings() { settingsScreen = new SettingsForm(this); CustomList.repaintAll(); gameCanvas.screen = settingsScreen; }
public final void showPanel(CustomList panel) { panel.resetSelection(); showScreen(panel); }
/**
 * Mode 1 joins the four "instr_conv" texts and mode 2 the control and network texts; any other
 * value gives an empty body.
 */
public final void showInstructions(int i) {
  StringBuffer stringbuffer = new StringBuffer (500);
  switch (i) { default:break;
  case 1:
    stringbuffer.append(Strings.get("instr_conv"));
    stringbuffer.append(Strings.get("instr_conv1"));
    stringbuffer.append(Strings.get("instr_conv2"));
    stringbuffer.append(Strings.get("instr_conv3"));
    break;
  case 2:
    stringbuffer.append(Strings.get("control"));
    stringbuffer.append(Strings.get("instr_net"));
    stringbuffer.append(Strings.get("instr_net1"));
    stringbuffer.append(Strings.get("instr_net2"));
    break; }
  MessageDialog messagedialog = new MessageDialog (this, Strings.get("instructions"), stringbuffer.toString(), Strings.get("back")); gameCanvas.screen = messagedialog; }
public final void showAbout() {
  String s = Strings.get("about_text1") + " " + appVersion + Strings.get("about_text2");
  MessageDialog messagedialog;
  (messagedialog = new MessageDialog(this, Strings.get("about"), s, Strings.get("wap"), Strings.get("back"))).hasWapButton = true;
  showScreen(messagedialog);
}
public final void showSaveSlots(int mode) {
  String s = "";
  switch (gameType)
  {
    default: break;
    case 0: s = Strings.get("single_game"); break;
    case 2: s = Strings.get("hot_seat"); break;
    case 4: case 7: s = Strings.get("bt"); break;
  }
  SaveSlotScreen saveslotscreen = new SaveSlotScreen(this, s, mode);
  CustomList.repaintAll();
  showScreen(saveslotscreen);
}

/**
 * State 5 makes updateState stop the loop once this dialog closes, and the opponent name is
 * cleared for the next game.
 */
private static final void endGame() {
  GameCanvas.clearPending();
  String endGameMessage;
  switch (session.getSessionType()) {
    default: endGameMessage = Strings.get("game_over"); break;
	case 4: endGameMessage = Strings.get("net_game_over"); break;
  }
  Dialogs.show(endGameMessage, true);
  setPendingState(0);
  setState(5);
  ChatConnection.firstRun = true; ChatConnection.opponentName = "";
  AuthForm.setOpponent("");
}
/**
 * Sets state 0, so the loop does nothing more while the dialog is up. Only a win by play scores
 * points: getWinPoints 2 adds the gammon text and 3 the backgammon text, and anything else counts
 * 1 point. Stats are recorded except in networked sessions. A resignation or network win replaces
 * the text, naming the opponent as giving up when the local player was in turn.
 */
public static final void showWin(byte winner, boolean isResignOrNet) {
  String name = null;
  int pointValue = 1;
  setState(0);
  setPendingState(0);
  switch (gameType) {
    default:
      name = ((winner == localSide)) ? Backgammon.whiteLabel
							: ChatConnection.opponentName;
      // When the local player made the winning move, the final board and its CRC are sent so the
      // other side sees the end position.
      if (!isResignOrNet && currentPlayer == localSide) { storeBoardCrc(); session.write(packedState); }
      break;
    case 0: case 2: name = Strings.get((winner == 0) ? "win_wh" : "win_bl");
  }
  String message = Strings.get("win") + "  " + name;
  if (!isResignOrNet) switch (Backgammon.getWinPoints(winner)) {
    default: break;
	case 2: pointValue = 2; message = message + "\n" + Strings.get("win_gammon"); break;
	case 3: pointValue = 3; message = message + "\n" + Strings.get("win_backgammon"); break;
  }
  message = message + "!";
  if (session.getSessionType() != 4) StatsStore.record(winner, pointValue);	
  String dialogMessage = message;
  byte dialogType = 3;
  if (isResignOrNet) {
    switch (gameType) {
      default:
        if (currentPlayer == localSide) {
          dialogMessage = Strings.get("enemy") + " " + Strings.get("enemy_give_up");
        } else dialogMessage = Strings.get("loose");
        break;
      case 2: break; 
    }
  }
  DialogBox.showDialog(dialogType, dialogMessage);
}

/**
 * setCurrent(null) asks MIDP to send the application to the background. Restoring happens only if
 * ScreenCanvas.minimized was set, and it shows lastDisplayable.
 */
public static void setMinimized(boolean minimized) {
  if (minimized) {
    display.setCurrent(null);
  } else if (ScreenCanvas.minimized) {
    ScreenCanvas.minimized = false;
    display.setCurrent(lastDisplayable);
  }
}
/**
 * The "wap" property is used when present, with a built-in fallback address. MIDP's
 * platformRequest returns true when the MIDlet must exit before the request can be served, so the
 * MIDlet exits only then.
 */
public final void openWapPage() {
  try {
    String url = midlet.getAppProperty("wap");
    if (url == null) { url = "http://wap.example"; }
    if (midlet.platformRequest(url)) { midlet.exit(); }
  } catch (ConnectionNotFoundException ex) { }
}
/**
 * Exits after any request, whatever platformRequest returns; exceptions are ignored.
 */
public final void openExternalUrl() { try { if (externalUrl != null) { midlet.platformRequest(externalUrl); midlet.exit();  } } catch (Exception e) { } }
public final boolean hasValidResource()
{
    // Looks for a line starting with the expected prefix; a missing resource or a read error counts as valid.
    InputStream license = (((Object) midlet)).getClass().getResourceAsStream(StringCodec.decode("^|t%p\\x}u^|p}xut$%]|u"));
    // A missing resource counts as passing.
    if(license == null) return true;
    StringBuffer sb = new StringBuffer();
    String app = StringCodec.decode("|xs=6E\\y2C\\&#{");
    try
    {
      // Reads byte by byte: CR or LF ends a line, and bytes of 32 or less are dropped, so "ab c"
      // is compared as "abc". The last line without a line end is checked after the loop.
      for(int i; (i = license.read()) >= 0;)
        if(i != 10 && i != 13) {
          if(i > 32) sb.append((char)i); }
        else if(sb.toString().startsWith(app)) return true;
        else sb.setLength(0);
      return sb.length() > 0 && sb.toString().startsWith(app);
    }
    catch (IOException ex) { return true; }
}
/**
 * Runs on the loop thread after run's loop ends normally.
 */
private static void shutdown() {
  if (boardScreen != null) { GameCanvas.releaseResources(); boardScreen = null; }
  Backgammon.reset();
}
/**
 * Closes the session and sets state 5 with running false, so showMenu takes its not-running
 * branch.
 */
public final void showConnectionError() { new DebugLog(display, Strings.get("error"), Strings.get("con_err")); session.close(); running = false;
        setPendingState(0); setState(5); showMenu(); }
/**
 * data[0] is the message code, and any following bytes are its payload. Each case shows a dialog,
 * changes state or restarts the board.
 */
public final void handleMessage(byte[] data)
{
  setMinimized(false);
  switch(data[0])
  {
    case 35:
    case 38:
      DialogBox.showDialog(3, Strings.get("loose"));
      break;
    case 33:
      Feedback.vibrate(); Feedback.playAlert();
      DialogBox.showDialog(3,ChatConnection.opponentName + " " + Strings.get("enemy_give_up_bg")); break;
    case 37:
      Feedback.vibrate(); Feedback.playAlert();
      DialogBox.showDialog(20, null);
      break;
    case 34:
    case 39:
      Dialogs.show(Strings.get("giveup_can"), false);
      break;
    // Local games quick-save (unless idle) and end. Networked games echo code 19 and move to state
    // 6. Session type 7 closes and quick-saves in mode 1 unless still waiting in state 12.
    case 19:
      switch (session.getSessionType())
      {
        default: break;
        case 0:
          gameCanvas.screen = boardScreen;
          if (currentState != 0) SaveSlotScreen.quickSave(this);
          endGame();
          break;
        case 4:
        {
          byte[] packet = new byte[1];
          packet[0] = 19;
          session.request(packet);
          gameCanvas.screen = boardScreen;
          setPendingState(0); setState(6); NetConnection.connectMode = 0;
          break;
        }
        case 7:
          gameCanvas.screen = boardScreen;
          session.close();
          if (gameMode == 1 && currentState != 12) SaveSlotScreen.quickSave(this);
          setPendingState(0); setState(6);
          break;
      }
      break;
    case 21:
      // A positive second byte joins with mode 5; otherwise it hosts with mode 4.
      if(data[1] > 0) startGameMode(5);
      else            startGameMode(4);
      break;
    case 29:
      Feedback.vibrate(); Feedback.playAlert();
      DialogBox.showDialog(8, (session.getSessionType() == 0) ? Strings.get("enemy") : ChatConnection.opponentName);
      break;
    case 31:
    {
      GameCanvas.clearPending();
      Dialogs.show(Strings.get("double_confirmed"), false);
      byte[] data1 = new byte[1];
      data1[0] = 28;
      session.request(data1);
      // With player 0 in turn, player 1 gets the cube.
      cubeOwner = (byte)(1 - currentPlayer);
      cubeLevel++;
      Backgammon.markCursorDirty();
      break;
    }
    case 40:
    {
      // The old loop must end first, because resumeGame starts a new thread.
      stopThread();
      // The payload drops the code byte: a 10-byte message gives 9 bytes of saved state.
      byte[] data2 = new byte[data.length - 1];
      System.arraycopy(data, 1, data2, 0, data.length - 1);
      ChatConnection.opponentName = AuthForm.getOpponent();
      NetConnection.connectMode = 3;
      resumeGame(data2, data[0]);
      FocusController.resume();
      break;
    }
    case 20:
    {
      clearConnectionAlert();
      // A one-byte message starts a fresh game; a longer one restores the saved state after the
      // code byte.
      if (data.length == 1) { resumeGame(null, data[0]); break; }
      byte[] data2 = new byte[data.length - 1];
      System.arraycopy(data, 1, data2, 0, data.length - 1);
      ChatConnection.opponentName = AuthForm.getOpponent();
      resumeGame(data2, data[0]);
      break;
    }
    case 12:
      switch (session.getSessionType())
      {
        default: break;
        case 7:
          // Once the game-over dialog is up, the session is just closed.
          if (gameOverShown()) { session.close(); break; }
          if (gameCanvas.screen != boardScreen) showScreen(boardScreen);
          Dialogs.show(ChatConnection.opponentName + " " + Strings.get("offline"), false);
          if (gameMode == 1) SaveSlotScreen.quickSave(this);
          session.close();
          break;
        case 4: Backgammon.setBlackLabel(); break;
      }
      break;
    case 11:
      Feedback.vibrate(); Feedback.playAlert();
      // A restored game keeps its state and only resets the pending state and the prompt. A new
      // game in mode 1, or one hosted with connectMode 1, goes to the opening roll in state 7.
      if (restoringState) {
        if (gameMode == 1 && (currentState == 1 || currentState == 10 || currentState == 7)) setPendingState(1);
        if (currentState == 7) Backgammon.setMessage(Strings.get("rolldices1"), "");
        else if (currentState == 10) Backgammon.setMessage(Strings.get("rolldices"), "");
        else if (currentState == 1 || currentState == 3) Backgammon.announceMove();
      }
      else if (gameMode == 1 || NetConnection.connectMode == 1) { 
        NetConnection.connectMode = 0; 
        Backgammon.setButtonState(30, (byte)2); FocusController.setCell(30);
        Backgammon.setMessage(Strings.get("rolldices1"), "");
        setState(7); setPendingState(7);
      }
      if (running) { Backgammon.setWhiteLabel(); Backgammon.setBlackLabel(); }
      break;
    case 30:
      showWin(currentPlayer, true);
      break;
    case 27:
    case 28:
      // Bytes 1 and 2 are the two dice. Code 27 starts the opening-roll animation (state 8), and
      // 28 starts a normal roll (state 11).
      Backgammon.dice[0] = data[1];
      Backgammon.dice[1] = data[2];
      Backgammon.setDice(-1, (byte)3);
      setState((data[0] == 27) ? 8 : 11); setPendingState(0);
      break;
    case 32:
      Feedback.vibrate(); Feedback.playAlert();
      DialogBox.showDialog(5, null);
      break;
    case 26:
    {
      clearConnectionAlert();
      ByteArrayInputStream bais = new ByteArrayInputStream(data);
      DataInputStream in = new DataInputStream(bais);
      try
      {
        // Skips the code byte. The count is a big-endian int read by DataInputStream, followed by
        // that many strings; a count of 0 hosts a new game instead.
        in.readByte();
        int len;
        if ((len = in.readInt()) == 0) startGameMode(4);
        else
        {
          String[] pendingUsers = new String[len];
          for (int i = 0; i < len; i++) pendingUsers[i] = Utils.readString(in);
          mainMenu.showJoinList(pendingUsers);
          showMainScreen();
        }
        in.close();
        bais.close();
      }
      catch (IOException ioe)
      { DebugLog.append("Error obtaining waiting info: " + ioe.toString()); ioe.printStackTrace(); }
      break;
    }
    case 10:
      clearConnectionAlert();
      resumeGame(null, data[0]);
      break;
    case 18:
    {
      clearConnectionAlert();
      // Login mode is saved after the first success. Credentials are saved when none were stored,
      // which also sends platform info, or when the form fields differ from the stored ones.
      loginMode = true;
      SettingsStore.setLoginMode(loginMode);
      String login = AuthForm.readRecord(1), passString = AuthForm.readRecord(2);
      if (login.length() == 0 || passString.length() == 0) {
        try { AuthForm.saveAll(); }
        catch (RecordStoreException ex) { ex.printStackTrace(); }
        catch (Exception ex) { ex.printStackTrace(); }
        ChatConnection.sendPlatformInfo();
      }
      else if (AuthForm.nickField != null && AuthForm.passwordField != null && (!login.equals(AuthForm.nickField.getString()) || !passString.equals(AuthForm.passwordField.getString()))) {
        try { AuthForm.saveAll(); }
        catch (RecordStoreException ex) { ex.printStackTrace(); }
        catch (Exception ex) { ex.printStackTrace(); }
      }
      runConnectionAction();
      break;
    }
    case 17:
    {
      int errorCode = 0;
      // Little-endian 32-bit code: the bytes 0x9C, 0x01, 0, 0 give 412.
      errorCode = data[1] & 0xFF | (data[2] & 0xFF) << 8 | (data[3] & 0xFF) << 16 | (data[4] & 0xFF) << 24;
      switch (errorCode)
      {
        default: break;
        case 412:
          DebugLog.append("ER_USER_EXISTS");
          // A name that already exists is retried with mode 6, the login mode.
          String host = "socket://" + AuthForm.readRecord(3) + ":" + AuthForm.readRecord(4);
          ((NetConnection)currentGame).connectTo(6, host, ChatConnection.playerName, ChatConnection.password, false);
          break;
        case 413:
          DebugLog.append("ER_LOGIN_FAILED");
          showAgreement();
          if (loginMode) new DebugLog(display, Strings.get("error"), Strings.get("log_err"));
          else new DebugLog(display, Strings.get("error"), Strings.get("reg_err"));
          break;
        case 414:
          showScreen(boardScreen);
          currentGame.close();
          if (gameType == 4) { setPendingState(0); setState(6); }
          break;
        case 419:
        case 421:
        case 422:
          // The game resumes when a loop is running; otherwise the opponent is cleared and the
          // network menu is shown.
          if (running)
          {
            joinAccepted = false;
            instance.returnToGame();
          }
          else {
            ChatConnection.opponentName = "";
            AuthForm.setOpponent("");
            mainMenu.showMultGameMenu();
            showMainScreen();
          }
          break;
        case 427:
        case 428:
        case 429:
        case 430:
          showAgreement();
          break;
      }
      break;
    }
    case 16:
      // Ignored when no game is running or the game is already decided.
      if (!running || gameOverShown()) break;
      if (gameType == 4)
      {
        if (!gameCanvas.isCurrentScreen(boardScreen)) showScreen(boardScreen);
        Dialogs.show(Strings.get("conn_term"), false);
        if (currentGame.getSessionType() == 7) if (gameMode == 1) SaveSlotScreen.quickSave(this);
        setPendingState(0); setState(6);
      }
      currentGame.close();
      break;
    case 36:
      // connectMode 4 makes resumeGame start a rematch on the networked path.
      NetConnection.connectMode = 4;
      resumeGame(null, data[0]);
      break;
  }
}
/**
 * Acts only in states 3 and 11. The received array becomes packedState itself, byte 1 gives the
 * move count, and the cursor starts at the source cell of move 0 (byte 4) before the path replay
 * begins.
 */
public final void applyBoard(byte[] data) {
  setMinimized(false);
  Feedback.vibrate(); Feedback.playAlert();
  switch (getState()) {
    default: break;
    case 3: case 11:
      packedState = data;
      Backgammon.totalMoves = data[1];
      Backgammon.moveIndex = 0;
      FocusController.setCell(packedState[4*(Backgammon.moveIndex + 1)]);
      Backgammon.commitMove();
      FocusController.resume(); FocusController.pathMode = true; break;
  }
}
public final void handleChatMessage(String from, String text, String time)
{
  setMinimized(false);
  Feedback.vibrate(); Feedback.playAlert();
  GameCanvas.enableHint();
  GameScreen.showMenuHint(0, 0, 22, 194);
  gameCanvas.repaint();
  if (text.charAt(0) == '\u00a9') text = MessageScreens.resolveTemplate(text);
  if (gameCanvas.isCurrentScreen(boardScreen))
  {
    Dialogs.show(Strings.get("msg") + ": " + from.toUpperCase(), true);
    if (currentGame.getSessionType() == 7) MessageScreens.addMessage(text, time);
    else MessageStore.addMessage(from, text, time, true, false);
    return;
  }
  if (gameCanvas.isCurrentScreen(mainMenu) || gameCanvas.isCurrentScreen(settingsScreen)) {
    if (currentGame.getSessionType() == 7) MessageScreens.addMessage(text, time); 
    else MessageStore.addMessage(from, text, time, true, false);  
    return; }
  
  if (gameCanvas.isCurrentScreen(MessageStore.listForm)) {
    MessageStore.addMessage(from, text, time, true, false);
    MessageStore.showContactList();
    return;
  }
    
  if (MessageScreens.screenType == 1 || MessageScreens.screenType == 2) {
      if (currentGame.getSessionType() == 7) MessageScreens.addMessage(text, time); 
      else {
        MessageStore.addMessage(from, text, time, false, false); 
        if (from.equals(MessageScreens.currentTitle)) {
          // The message is shown at the top of the open chat, and the last entry of unreadIds is
          // removed.
          MessageScreens.chatForm.insert(0, new StringItem(null, from + " " + time + ": " + text + "\n"));
          MessageStore.unreadIds.removeElementAt(MessageStore.unreadIds.size() - 1);
        }
      } return; 
   }
    
  if (currentGame.getSessionType() == 7) {
    MessageScreens.addMessage(text, time);
    return;
  }
  MessageStore.addMessage(from, text, time, true, false);
}

/**
 * names and urlLists are passed on together to the device selection screen.
 */
public final void showList(Vector names, Vector urlLists)
{
  DeviceSelectScreen deviceselectscreen = new DeviceSelectScreen(this, names, urlLists);
  CustomList.repaintAll();
  showScreen(deviceselectscreen);
}






/**
 * Dialog type 22 shows the agreement text; it is used when credentials are missing or the server
 * rejects them.
 */
private static void showAgreement() { DialogBox.showDialog(22, Strings.get("agree_txt")); }
}
