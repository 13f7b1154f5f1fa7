/*
 * Runs the startup splash: one of two intro images centred on a black 208-pixel square, with a
 * white loading bar along the bottom while SplashLoader.state is 1. start shows the first image
 * and starts a repaint thread; advance moves to the second, after which any key sets
 * SplashLoader.state to 5.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameLoop extends GameScreen implements Runnable, ServiceIds {
	
	/**
	 * Selects intro image step - 1 when positive; advance keeps it at most 2.
	 */
	private int step;

	/** Creates a new instance of GameLoop */
	public GameLoop() {
		step = 0;
		Resources.loadIntros();
	}
	
	public final void advance() {
		if (step < 2) {
			step++;
			GameLogic.gameCanvas.repaint();
			GameLogic.gameCanvas.serviceRepaints();
		}
	}
	
	public final void start() {
		advance();
		
		Thread t = new Thread(this);
		t.start();
	}
	
	public final void run() {
		// Polls without sleeping until the loader reaches state 6, repainting only while it is in
		// state 1.
		while (SplashLoader.state != 6) {
			if (SplashLoader.state == 1) {
				GameLogic.gameCanvas.repaint();
				GameLogic.gameCanvas.serviceRepaints();
			} else {
				Thread.yield();
			}
		}
	}
	
	public static void clearIntros() {
		Resources.clearIntro(0);
		Resources.clearIntro(1);
	}

	public final void paint(Graphics g) {

		if (step > 0) {
			Image intro = Resources.getIntro(step - 1);
			final int w = intro.getWidth();
			final int h = intro.getHeight();

			g.setColor(0);
			g.fillRect(0, 0, 208, 208);

			

			g.drawImage(intro, Utils.halfDifference(208, w) , Utils.halfDifference(208, h), Graphics.TOP | Graphics.LEFT);



			// progress bar along the bottom edge while loading
			if (SplashLoader.state == 1) {
				// loadProgress is a percentage; 50 gives a bar 104 pixels wide.
				final int progressBarWidth = ((208 * Resources.loadProgress) / 100);
				g.setColor(0xFFFFFF);
				g.fillRect(0, 208 - 4, progressBarWidth, 4);
			}

			g.drawLine(-1, -1, -1, -1);
		}
	}

	public final void onKey(int code) {
				if (step >= 2) {
					SplashLoader.state = 5;
				}
	}	
}
