/*
 * Runs start-up loading on its own thread as a state machine over the volatile field state,
 * looping until it reaches 6. State 0 starts a GameLoop as the canvas screen; state 1 loads
 * resources and shared screens while raising Resources.loadProgress, then either shows a DialogBox
 * and waits in state 2 for other code to change state, or, with sound off, moves on to state 3.
 * States 3 to 5 bring the loop back, wait more than 2000 ms and then call finishLoading.
 */
package unnamed;

import javax.microedition.lcdui.Display;

public final class SplashLoader implements GameListener, Runnable {

	private GameLogic app = null;
	
	public static volatile int state = 0;
	
	public SplashLoader(GameLogic nMidlet) {
		this.app = nMidlet;
		new Thread(this).start();
	}

	
	public final void run() {
		long loadStart = 0;
        GameLoop loop = null;
        Display display = GameLogic.getDisplay();
		try {
			
			// State 2 only yields, so leaving it depends on another thread writing state; the
			// field being volatile makes that write visible here.
			while (state != 6) {
				switch (state) {
				case 0:
					loop = new GameLoop();
					GameLogic.gameCanvas.screen = loop;
					loop.start();
					state = 1;
					break;
				case 1:
					Resources.loadAll();
					GameScreen.initialize(display,Resources.getSprite(3), Resources.getFont(0), Resources.getFont(1),
					                      Resources.getFont(2), Resources.getFont(1), 208, 208,	4, 188, 197, -6, -7, -5);
										
					Resources.loadProgress = 30;
					
					CustomList.initTheme(Resources.getIntro(1), Resources.getSprite(2));
				
					Resources.loadProgress = 35;
					
					ProgressScreen.configure(208, 208, 60, Resources.getFont(1), Resources.getSprite(2), 0, 0, 3, 2);
				
					Resources.loadProgress = 40;
					
					MessageStore.init(this.app);
					
					Resources.loadProgress = 80;
										
					this.app.mainMenu = new MenuScreen(this.app);
							
					Resources.loadProgress = 95;
						
					if (SettingsStore.getLevel() != 0) {
						
						final DialogBox navigator = new DialogBox(0, null);
						
						Resources.loadProgress = 100;
						
						GameLogic.gameCanvas.screen = navigator;
						
						GameLogic.gameCanvas.serviceRepaints();
					
						state = 2;
						break;
					} else {
						Feedback.setVolumeLevel(0);
						
						state = 3;
						break;
					}
				case 2:
					// wait until the state is changed elsewhere
					Thread.yield();
					break;
				case 3:
					GameLogic.gameCanvas.screen = loop;
							
					if (loop != null) {
						loop.advance();
					}
					// The delay checked in state 4 is measured from this moment.
					loadStart = System.currentTimeMillis();
					state = 4;
					break;
				case 4:
					long currentTime = System.currentTimeMillis();
					if (currentTime -loadStart > 2000) {
						state = 5;
					}
					Thread.yield();
					break;
				case 5:
					// finishLoading runs once, after the delay, and before the intro images are
					// cleared.
					app.finishLoading();

					if (loop != null) {
						GameLoop.clearIntros();
						
					}
					loop = null;
					state = 6;
					break;
					
				}
				
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

}
