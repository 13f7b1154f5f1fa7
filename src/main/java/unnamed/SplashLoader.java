package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

public final class SplashLoader implements GameListener, Runnable {

	private GameLogic app = null;
	
	public static int state = 0;
	
	public SplashLoader(GameLogic nMidlet) {
		this.app = nMidlet;
		new Thread(this).start();
	}

	
	public final void run() {
		long loadStart = 0;
        GameLoop loop = null;
        Object screen = null;
        Display display = GameLogic.getDisplay();
		try {
			
			while (state != 6) {
				switch (state) {
				case 0:
					loop = new GameLoop();
					GameLogic.canvas.view = loop;
					loop.start2();
					state = 1;
					break;
				case 1:
					ResourceLoader.loadAll();
					GameScreen.initialize(display,ResourceLoader.getSprite(3), ResourceLoader.getFont(0), ResourceLoader.getFont(1),
					                      ResourceLoader.getFont(2), ResourceLoader.getFont(1), 208, 208,	4, 188, 197, -6, -7, -5);
										
					ResourceLoader.loadProgress = 30;
					
					Screen2.initTheme(ResourceLoader.loadIntros(1), ResourceLoader.getSprite(2));
				
					ResourceLoader.loadProgress = 35;
					
					ProgressScreen.configure(208, 208, 60, ResourceLoader.getFont(1), ResourceLoader.getSprite(2), 0, 0, 3, 2);
				
					ResourceLoader.loadProgress = 40;
					
					MessageScreen.init(this.app);
					
					ResourceLoader.loadProgress = 80;
										
					this.app.mainMenu = new MenuScreen(this.app);
							
					ResourceLoader.loadProgress = 95;
						
					if (Settings.getLevel() != 0) {
						
						final Navigator navigator = new Navigator(0, null);
						
						ResourceLoader.loadProgress = 100;
						
						GameLogic.canvas.view = navigator;
						
						((Canvas) GameLogic.canvas).serviceRepaints();
					
						state = 2;
						break;
					} else {
						Assets.setVolume(0);
						
						state = 3;
						break;
					}
				case 2:
					// wait until the state is changed elsewhere
					Thread.yield();
					break;
				case 3:
					GameLogic.canvas.view = loop;
							
					if (loop != null) {
						loop.advance();
					}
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
					app.finishLoading();

					if (loop != null) {
						GameLoop.loadResources();
						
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
