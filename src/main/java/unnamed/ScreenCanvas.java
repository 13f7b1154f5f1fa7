/*
 * Full-screen MIDP canvas that forwards show, key, pointer and paint events to the assigned
 * GameScreen, ignoring them while none is set.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class ScreenCanvas extends Canvas {
	
	public static boolean minimized = false;
	
	public GameScreen screen = null;

	public final void showNotify() {
	    if (screen != null) {
	      screen.onShow();
	    }
	  }

	  public final void hideNotify() { }

	  public final synchronized void keyPressed(int keyCode) {
	    if (screen != null) {
	      screen.onKey(keyCode);
	    }
	  }

	  public final void keyReleased(int keyCode) {
	    if (screen != null) {
	      screen.onKeyReleased();
	    }
	  }

	  /**
	   * A held key is handled as repeated presses.
	   */
	  public final void keyRepeated(int keyCode) {
	    if (screen != null) {
	      screen.onKey(keyCode);
	    }
	  }

	  public final void pointerPressed(int x, int y) {
	    if (screen != null) {
	      screen.onPointer(x, y);
	    }
	  }

	  public final void pointerReleased(int x, int y) { }

	  /**
	   * paint and keyPressed are synchronized on the canvas, so they never run at the same time.
	   */
	  public final synchronized void paint(Graphics graphics) {
	    if (screen != null) {
	      screen.paint(graphics);
	    }
	  }

	  public ScreenCanvas(){
	    super();
	    setFullScreenMode(true);
	  }

	  /**
	   * True only when the canvas is displayed and its screen is target by reference.
	   */
	  public final boolean isCurrentScreen(GameScreen target) {
	    if (super.isShown() && screen == target)
	    {
	      return true;
	    } else {
	      return false;
	    }
	  }
}
