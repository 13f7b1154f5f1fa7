/*
 * Runs the in-game board screen by turning key presses and pointer taps into either direction
 * codes or board actions. Direction codes go into a small fixed-size queue, and update() passes
 * one code per tick to FocusController.move. While a direction key stays down, update() also
 * re-queues the current move mode after a countdown. Actions run on their own thread. update()
 * asks for a repaint when a full redraw is flagged, the board has pending redraws, a dialog is
 * open or the hint blinks. paint() draws through a 208x208 off-screen image when the canvas is not
 * double buffered, and most state is static, so the constructor resets it.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends GameScreen implements ServiceIds {

  /**
   * Set by direction keys and cleared on key release or when an action starts; while it is set,
   * update() counts down screenDelay and then repeats the move.
   */
  public static boolean actionPending       = false;
  /**
   * Makes paint() call drawAll instead of the incremental redraw; paint() clears it after use.
   */
  public static boolean needsFullRepaint  = false;
  /**
   * Set by handleSoftKey so that the same key press, if it also maps to FIRE, does not start an
   * action.
   */
  private static boolean softKeyHeld         = false;
  private static boolean hintVisible         = false;
  /**
   * Ticks left before auto-repeat; each accepted key sets it to 5.
   */
  private static int     screenDelay;
  /**
   * Time of the last accepted key, used for the 300 ms debounce.
   */
  private static long    lastKeyTime;
  
  private static boolean keyQueued;
  /**
   * Holds direction codes 0 up, 1 right, 2 down and 3 left, with room for 15; codes beyond that
   * are dropped.
   */
  private static int[] keyQueue;
  private static int queueHead;
  private static int queueTail;
  
  /**
   * Cycles 0..15 while the hint is visible; paint shows the hint for frames 0..7, so it is on for
   * 8 updates and off for 8.
   */
  private static int blinkFrame;
  /**
   * Off-screen buffer; it is non-null only when the canvas lacks double buffering.
   */
  private static Image bg = null;
  private static GameLogic app = null;
  /**
   * Public because onPointer also uses its frameWidth for the corner button hit areas.
   */
  public static AnimatedSprite buttons = null;


  public GameCanvas(GameLogic midlet) {

    buttons = Resources.getSprite(3);
    app = midlet;
    
    keyQueued = actionPending = false;
    needsFullRepaint = true;
    queueHead=queueTail = 0;
    blinkFrame = 0;
    
    keyQueue = new int[15];
    
    if(!GameLogic.gameCanvas.isDoubleBuffered())
      bg = Image.createImage(208, 208);

    Feedback.stop();
  }

  public final void update() {
    
    if(hintVisible)
        blinkFrame = (blinkFrame + 1) % 16;

    if(keyQueued)
    	FocusController.move(queueTail > 0 && GameLogic.getState() != 4 ?
    			dequeueKey() : -1);

    if(actionPending && GameLogic.getState() != 4)
      if(screenDelay-- == 0) {

        queueKey(FocusController.moveMode);
        screenDelay = 0;
      }

    if(needsFullRepaint || Backgammon.needsRedraw() || Dialogs.getState() != Dialogs.STATE_CLOSED || hintVisible) {
      GameLogic.gameCanvas.repaint();
      // serviceRepaints makes paint finish inside this update call.
      GameLogic.gameCanvas.serviceRepaints();
    }
  }

  public final void onShow() {
    clearPending();
  }

  public final void onKey(int keyCode) {

    // The star key is checked before the debounce, so every press spawns a thread that shows
    // memory and state values in a DebugLog.
    if(keyCode == Canvas.KEY_STAR) {
       
       new Thread(){
        public final void run(){
          new DebugLog(GameLogic.getDisplay(), "\nfree memory = " + //
          Runtime.getRuntime().freeMemory() + "\n" + //
          "gameState = " + GameLogic.getState() + "\n" + //
          " userState = " + GameLogic.getPendingState(), false);
        }}.start();
    }
    
    long eventTime = System.currentTimeMillis();
    // Presses within 300 ms of the last accepted key are ignored, and they do not move lastKeyTime
    // forward.
    if(eventTime - lastKeyTime < 300)
      return;

    lastKeyTime = eventTime;

    // While a dialog is open, an accepted key only starts closing it.
    if(Dialogs.getState() != Dialogs.STATE_CLOSED)
      Dialogs.beginClose();
    else {

      softKeyHeld = false; 
      screenDelay = 5;
      handleSoftKey(keyCode);

      // A pending state of 0 blocks board input; soft keys above still work.
      if(GameLogic.getPendingState() == 0)
        return;
      
      switch(keyCode) {
        case Canvas.KEY_NUM0:

          // NUM0 flips the board.
          Backgammon.flip();
          actionPending = true;

          return;

        case Canvas.KEY_NUM2:

          queueKey(0);
          actionPending = true;

          return;

        case Canvas.KEY_NUM4:

          queueKey(3);
          actionPending = true;

          return;

        case Canvas.KEY_NUM6:

          queueKey(1);
          actionPending = true;

          return;

        case Canvas.KEY_NUM8:

          queueKey(2);
          actionPending = true;

          return;

        case Canvas.KEY_NUM5:

          // The action runs on a new thread so the key callback returns at once.
          new Thread() {

            public final void run() {
              handleAction();
            }
          }.start();

          return;
          
        }

      try {

        // Numeric keys handled above have already returned; getGameAction throws
        // IllegalArgumentException for codes it does not know, and the catch ignores that.
        switch(GameLogic.gameCanvas.getGameAction(keyCode)) {

          case Canvas.RIGHT:
            queueKey(1);
            actionPending = true;

            return;

          case Canvas.LEFT:
            queueKey(3);
            actionPending = true;

            return;

          case Canvas.UP:
            queueKey(0);
            actionPending = true;

            return;

          case Canvas.DOWN:
            queueKey(2);
            actionPending = true;

            return;

          case Canvas.FIRE:
            if(softKeyHeld)
              return;

            new Thread() {

              public final void run() {
                handleAction();
              }
            }.start();
        	return;
        }
      } catch(IllegalArgumentException iae) { }

    }
  }

  public final void onKeyReleased() {
    actionPending = false;
  }

  private void handleSoftKey(int keyCode) {

    switch(keyCode) {

      // Key codes -6 and -7 lead to goBack and pauseGame; both set softKeyHeld first.
      case -6:
        softKeyHeld = true;
        goBack();
        break;

      case -7:
        softKeyHeld = true;
        pauseGame();
        break;
    }
  }

  public final void onPointer(int pX, int pY) {
	  
	int mark = -1;
	
	// Hit areas follow the 208x208 layout: the bottom-left button is drawn at x 4, the
	// bottom-right one at x 188, and both at y 197.
	if(pY >= 197 && pX < 2 + 2 + buttons.frameWidth) {
	
	  goBack();
	  return;
	}
	
	if(pY >= 197 && pX > 188  && pX < 188 + buttons.frameWidth) {
		
      pauseGame();
      return;  
    }
	
	// нижняя панель с тремя кнопками
	if(pY >= 189) {
	  
	  if(GameLogic.getPendingState() == 0)
		  return;
	  
	  // The three bottom buttons are each w wide, start at x 63 and are 14 px apart; with w = 30
	  // they span 63..93, 107..137 and 151..181. A button is skipped when getButtonState returns 1
	  // for it.
	  int w = Backgammon.cubeSprite.frameWidth;
	  
	  if(pX >= 63 && pX <= 63 + w && Backgammon.getButtonState(28) != 1)
		  Backgammon.undoMove();
	  else if(pX >= 63 + w + 14 && pX <= 63 + w*2 + 14 && Backgammon.getButtonState(29) != 1) {
		  GameLogic.setPendingState(0);
		  DialogBox.showDialog(9, null);
	  }
	  else if(pX >= 63 + w*2 + 28 && pX <= 63 + w*3 + 28 && Backgammon.getButtonState(30) != 1) {
		  if(GameLogic.getState() == 7) { handleAction(); return; } // the roll for the first move, as with the keys
		  // Same roll request as handleAction sends for state 10 on cell 30.
		  GameLogic.animStep = 0;
		  GameLogic.setState(15);
		  GameLogic.setPendingState(0);
		  Backgammon.setDice(-1, (byte) 3);
		  GameLogic.session.request(new byte[] { 28 });
	  }
	  
	  return;
	} else
	  
	  if(GameLogic.getPendingState() == 0)
		  return;
	  
	  // Vertical split between the two board halves; with a dice height of 20 and a checker height
	  // of 14, topY = 92 + 10 - 7 = 95.
	  int topY = 92+(Backgammon.diceSprite.frameHeight>>1)-(Backgammon.checkerSprite.frameHeight>>1);
	  
	  // Cells 26/27 and 24/25 swap when flipDice is set.
	  if(pX >= 115 && pY >= 16 && pY <= 31)
		  mark = Backgammon.flipDice ? 26 : 27;
	  else if(pX >= 115 && pY >= 172 && pY <= 187)
		  mark = Backgammon.flipDice ? 27 : 26;
	  else if(pX >= 98 && pX <= 113)
		  mark = pY < topY ? (Backgammon.flipDice ? 24 : 25) : (Backgammon.flipDice ? 25 : 24);
	  else {
		  
		int py = pY; 
		// When flipped, the y value is replaced by a fixed y in the opposite half, so the half
		// test below inverts.
		if(Backgammon.flipDice)
		  py = pY < topY ? 157 : 33;
		 
		// Columns are 15 px wide. Trace: pX = 35 gives column 2, so top = 14 and bottom = 9; pX =
		// 146 gives column 2, so top = 20 and bottom = 3. Taps past x 206 leave mark at -1.
		if(pX <= 95)
		  mark = py < topY ? 12 + ((pX - 5) / 15) : 11 - ((pX - 5) / 15);
		else if(pX <= 206) 
		  mark = py < topY ? 18 + ((pX - 116) / 15) : 5 - ((pX - 116) / 15);
	      
	  }
	  
	  if(!FocusController.isCellActive(mark))
		  return;

	  if(Backgammon.legalMoves != null)
		  Backgammon.markTargets(mark);
	  // Both the old and the new focused cells are queued for redraw before the action runs.
	  Backgammon.enqueueRedraw(FocusController.currentCell);
      FocusController.setCell(mark);
      Backgammon.enqueueRedraw(mark);
	
      handleAction();
  }

  /**
   * Static because key threads and onPointer both call it; it dispatches on the game state and
   * then on the focused cell.
   */
  public static void handleAction() {

    try {

      // Stops any key auto-repeat.
      actionPending = false;
      int i = GameLogic.getState();

      switch(i) {
        case 1:

          // In state 1, cell 28 undoes a move and any other cell commits it.
          switch(FocusController.currentCell) {
            case 28:
              Backgammon.undoMove();

              return;

            default:
              Backgammon.commitMove();

              return;
          }

        case 2:
          Backgammon.makeMove();

          return;

        case 7:

          GameLogic.animStep = 0;
          // State 7 switches to 14, clears the dice and sends request 27.
          GameLogic.setState(14);
          GameLogic.setPendingState(0);
          Backgammon.setDice(-1, (byte) 3);

          GameLogic.session.request(new byte[] { 27 });

          break;

        default:
          switch(i) {
            case 10:
              // In state 10, cell 29 opens dialog 9 and cell 30 rolls; other cells do nothing.
              switch(FocusController.currentCell) {
                case 29:

                  GameLogic.setPendingState(0);
                  DialogBox.showDialog(9, null);

                  break;

                case 30:

                  GameLogic.animStep = 0;
                  GameLogic.setState(15);
                  GameLogic.setPendingState(0);
                  Backgammon.setDice(-1, (byte) 3);
                  GameLogic.session.request(new byte[] { 28 });
              }

              return;

            default:
              DebugLog.append("handleAction(): Wrong game state!");
              return;
          }

         
      }
    } catch(Exception e) {
      // Errors are logged and swallowed, so a failing action does not propagate out of the key
      // thread.
      DebugLog.append("handleAction failed! :-(");
      e.printStackTrace();
    }
  }

  /**
   * Empties the board's pending redraw list and forces a full redraw on the next paint.
   */
  public static synchronized void clearPending() {
    Backgammon.pending.removeAllElements();
    needsFullRepaint = true;
  }
  
  private static void queueKey(int keyCode) {
	  keyQueued = true;
	  if(queueTail < 15)
	    keyQueue[queueTail++] = keyCode;
  }
  
  /**
   * The caller must make sure the queue is not empty. Both indices reset to 0 only when the queue
   * empties, so slots are reused only after a full drain; for example, with 15 codes queued and 3
   * read, new keys are still dropped.
   */
  private static int dequeueKey() {
	  int keyCode = keyQueue[queueHead++];
	  if(queueHead == queueTail)
		  queueTail = queueHead = 0;
	  return keyCode;
  }

  private static void goBack() {

	 // In session type 7, back is ignored unless ChatConnection.status is 3.
	 if(GameLogic.session.getSessionType() == 7 && ChatConnection.status != 3)
		return;
	 
	 // если игра запущена, то делаем снимок игрового поля
	 // в качестве фона
	 
	 if(GameLogic.running)
	   GameScreen.setBackground(createIntroImage());
	 
	 if(GameLogic.session.getSessionType() == 7)
	   MessageScreens.showContacts();
	 else
	   MessageStore.showHome();
  }

  private static void pauseGame() {
	  // показываем меню во время игры
      app.showMenu();
  }

  public static void enableHint() {
    hintVisible = true;
  }

  public static void disableHint() {
    hintVisible = false;
  }

  public static void releaseResources() {
	bg = null;
	keyQueue = null;
	buttons = null;
  }
  
  /**
   * Returns a snapshot of the board when a game is running, otherwise the intro_2 image, or null
   * if that load fails.
   */
  public static Image createIntroImage() {

    // получаем снимок игрового поля
	if(GameLogic.running) {
	
	  Image intro = Image.createImage(208, 208);
	  Graphics g = intro.getGraphics();
	  
	  Backgammon.drawAll(g);
	  
	  return intro;
	}	
	
    try {

      return Resources.loadSprite("intro_2");
    } catch(IOException e) {

      e.printStackTrace();
    }

    return null;
  }

  public final void paint(Graphics dst) {

    try {
	
      Graphics screen = null;
      
      if(bg != null) {
        
    	// Drawing goes to the buffer, and the buffer is copied to the real screen at the end.
    	screen = dst;
        dst = bg.getGraphics();
      }
    
      if(needsFullRepaint) {
        needsFullRepaint = false;
        Backgammon.drawAll(dst);
      } else
          Backgammon.redraw(dst);

      FocusController.paint(dst);
      
      if(Dialogs.getState() != Dialogs.STATE_CLOSED)
        Dialogs.paint(dst);

      // Frame 0 is drawn at the bottom left and frame 6 at the bottom right, matching the
      // onPointer hit areas.
      buttons.setFrame(0);
      buttons.draw(dst, 4, 197);
      buttons.setFrame(6);
      buttons.draw(dst, 188, 197);

      if(hintVisible && blinkFrame < 8) {
    
    	// Clipping to the left button means only the part of the hint image inside that rectangle
    	// shows.
    	dst.setClip(4, 197, buttons.frameWidth, buttons.frameHeight);
    	dst.drawImage(GameScreen.hintImage, 0, 0, Graphics.TOP | Graphics.LEFT);
      }

      if(screen != null)
          screen.drawImage(bg, 0, 0, Graphics.TOP | Graphics.LEFT);

      dst.drawLine(-1, -1, -1, -1);

    } catch(Exception e) {

      DebugLog.append("Paint: " + e.toString());
      e.printStackTrace();
    }
  }
}
