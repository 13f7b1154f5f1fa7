/*
 * Shows a run of seven game adverts, each with a title, image and text picked by index from
 * Strings and a shared static image array. The next command steps gameIndex from 0 to 6 and, after
 * the last advert, restores the intro background and returns to the main menu. The link command
 * opens either a link read from the application properties or a per-advert string through
 * platformRequest. Images and the link are loaded while initialized is false, and releaseImages
 * drops the images and clears that flag.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

public final class GameAdScreen extends ListScreen {

	private static boolean initialized = false;
	private int			gameIndex; // current ad
	private GameLogic	app;
	private static String				wapLink						= null;		// wap link
	/**
	 * One image per advert, indexed by gameIndex and filled by loadImages from the sprites game_0
	 * to game_6.
	 */
	private static Image[] adImages = new Image[7];

	private Command	 nextCommand = null;
	private Command linkCommand = null;

	public GameAdScreen(final GameLogic app) {
		super(Strings.get("game_0"));

		this.app = app;
		this.gameIndex = 0;

		showScrollBar = true;

		if (!initialized) {
			
			loadImages();
			loadWapLink();
		}
		
		setBounds(5, 5, 5);

		GameScreen.setBackground((Image) null);
		
		showImage = true;
		
		// Fills title, image and text for advert 0 before the commands are added.
		showAd();
		
		// add commands
		this.nextCommand = new Command("", Command.SCREEN, 1);
		this.linkCommand = new Command("", Command.SCREEN, 2);

		addCommand(this.nextCommand, 8);
		addCommand(this.linkCommand, 5);
	}

	private void loadWapLink() {
		try {
			// Two-step lookup: the WapLinkName property holds the name of a second property whose
			// value is the link; if either is missing, wapLink stays null and onCommand falls back
			// to the per-advert link.
			final String wapLinkName = this.app.midlet.getAppProperty("WapLinkName");
			if (wapLinkName != null) {
				wapLink = this.app.midlet.getAppProperty(wapLinkName);
				if (wapLink == null) {
					DebugLog.append("Can't retrieve mmska wap-link!");
				}
			}
		} catch (final Exception exception) {
			DebugLog.append(new StringBuffer().append("checkAnotherLink():\n").append(exception.toString()).toString());
			System.err.println("checkAnotherLink():\n");
			exception.printStackTrace();
		}
	}

	private static final void loadImages() {
		try {

			for (byte i = 0; i < 7; i++) {
				adImages[i] = Resources.loadSprite(new StringBuffer().append("game_").append(i).toString());
			}
		} catch (final IOException e) {
			DebugLog.append("Can't load games advertising images!");
			e.printStackTrace();
		}
	}

	private final void showAd() {
		setTitle(Strings.get(new StringBuffer().append("game_").append(this.gameIndex).toString()));
		// Layout runs after the title changes and before the scroll position is reset, so each
		// advert starts at its top.
		this.layout();

		scrollIndex = 0;
		image = adImages[this.gameIndex];
		setMessage(new StringBuffer().append(Strings.get(new StringBuffer().append("adv_g_").append(this.gameIndex).toString()))
		    .append(Strings.get("add_t")).toString());
	}

	public static void releaseImages() {
		for (byte i = 0; i < 7; i++) {
			adImages[i] = null;
		}

		// Resetting the flag makes the next GameAdScreen load the images again.
		initialized = false;
	}

	public final void onCommand(final Command c) {
		if (c == this.nextCommand) {
			if (this.gameIndex < 6) {
				this.gameIndex++;
				this.showAd();
			} else {
				image = null;
				GameScreen.setBackground(GameCanvas.createIntroImage());
				this.app.showScreen(this.app.mainMenu);
			}
		} else if (c == this.linkCommand) {
			try {

				if (wapLink != null) {
					// A true result from platformRequest means the request can only be handled
					// once the MIDlet exits, so the application exits then.
					if (this.app.midlet.platformRequest(wapLink)) {
						this.app.midlet.exit();
					}
				} else if (this.app.midlet.platformRequest(Strings.get(new StringBuffer().append("w_link_")
				    .append(this.gameIndex).toString()))) {
					this.app.midlet.exit();
				}
			} catch (final Exception exception) {
			}

			
		}
	}
}
