/*
 * Shows a caption above a painted progress bar whose blue fill grows by one step per tick and
 * wraps to empty, as a waiting indicator. configure must run before any constructor, because
 * stepWidth is derived from the shared static barMax; layout, font, bar sprite and text are all
 * static and shared by every instance. start launches a thread that ticks about every two seconds
 * until checkTime milliseconds are counted, then calls owner.showConnectionError if an owner is
 * set.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ProgressScreen extends GameScreen implements Runnable {

	/** Creates a new instance of ProgressScreen */
	public ProgressScreen() {
		progress = 0;
		barSegments = 20;
		// With barMax 100 the fill advances 5 pixels per tick, filling in 20 ticks.
		stepWidth = barMax / barSegments;
	}
	
	public ProgressScreen(String message) {
		text = message;
		progress = 0;
		barSegments = 20;
		stepWidth = barMax / barSegments;
	}
	
	public static void configure(int displayWidth, int displayHeight, int posY,
			CompositeFont bf, AnimatedSprite paintedProgressBar, int paintedState,
			int paintedFrame, int paintMarginX, int paintMarginY) {
		displWidth = displayWidth;
		displHeight = displayHeight;
		hSpace = paintMarginX;
		vSpace = paintMarginY;
		font = bf;
		paintedBar = paintedProgressBar;
		paintedBar.setFrame(paintedFrame);
		paintedBar.setState(paintedState);
		
		bitsHeight = font.stringHeight("A");
		// Fill width is the frame width minus the left and right margins.
		barMax = paintedBar.frameWidth - 2 * hSpace;
		barStartX = Utils.halfDifference(displWidth, paintedBar.frameWidth);
		barStartY = posY;
	}
	
	private int progress;
	private int stepWidth;
	private int barSegments;
	private static int displWidth;
	private static int displHeight;
	private static int barMax;
	private static int barStartY;
	private static int barStartX;
	private static int bitsHeight;
	private static int hSpace;
	private static int vSpace;
	private static CompositeFont font = null;
	public static String text;
	public GameLogic owner = null;
	public static AnimatedSprite paintedBar = null;
    
    public final void tick() {
        progress += stepWidth;
        // Once the fill passes barMax it restarts at zero, so the bar cycles.
        if (progress > barMax) {
            progress = 0;
        }
			GameLogic.gameCanvas.repaint();        
    }
				
				
				private int time;
				private int total;
			public final void start(int checkTime) {
				time = 0;
				total = checkTime;
				
				Thread t = new Thread(this);
				t.start();
			}
	
			public final void run() {
				while (time < total) {
					tick();
					try {
									synchronized(this){
										wait(2000);
									}
								} catch (Exception ex){}
   		// Adds 2000 per pass even if wait returns early, so checkTime 10000 gives five ticks.
   		time += 2000;
				}
				if (owner != null) {
					owner.showConnectionError();
				}
			}
			
    public final void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, displWidth, displHeight);
				font.drawString(g, barStartX, barStartY, text);
				// The bar sits 4 pixels below the text line.
				paintedBar.draw(g, barStartX, barStartY + 4 + bitsHeight);
				g.setColor(0x000099FF);
				g.fillRect(barStartX+hSpace, barStartY + 4 + bitsHeight + vSpace, progress, paintedBar.frameHeight-2*vSpace);
    }
    
    
    public final void onKey(int code) {
			switch (code) {
            case '*':
                Thread th = new Thread() {

                    public final void run() {
                        new DebugLog(GameLogic.getDisplay(), "gameState = "+GameLogic.getState()+"\n"+"userState = "+GameLogic.getPendingState()+"\n", false);
                    }
                };
                th.start();
                break;
            case '0':{
                break;
			}
			}
    }
    
    
}
