/*
 * Builds a four-row settings list for sound level, vibration, language and screen flip, each shown
 * as "label: value" from SettingsStore. Selecting a row changes the stored setting and rewrites
 * that row through setItem, whose index must match the order the rows were added: 0 sound, 1
 * vibration, 2 language, 3 flip. Vibration and flip go through app.setOption with the row label,
 * while a language change reloads all strings and rebuilds the menus and message commands. Any
 * other command returns to the main menu.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;

public final class SettingsForm extends CustomList implements GameListener {

	private GameLogic app;

	private String soundLabel; // sound level label
	private String vibraLabel; // vibration on/off
	private String langLabel; // language
	private String flipLabel; // screen flip

	public SettingsForm(final GameLogic app) {
		super(Strings.get("settings"));

		this.app = app;

		//set current states from settings
		int val = SettingsStore.getLevel();
		
		String text = soundLevelText(val);
		
		soundLabel = Strings.get("sound");
		addValueItem(new StringBuffer().append(soundLabel).append(": ").append(text).toString(), 2);

	    text = onOffText(SettingsStore.isVibra());
	    
	    vibraLabel = Strings.get("vibra");
		addValueItem(new StringBuffer().append(vibraLabel).append(": ").append(text).toString(), 2);

		text = SettingsStore.getLocale();
		text = Strings.get(text);
		langLabel = Strings.get("lang");
		addValueItem(new StringBuffer().append(langLabel).append(": ").append(text).toString(), 1);
		
		text = onOffText(SettingsStore.isFlip());
		flipLabel = Strings.get("flip");
		addValueItem(new StringBuffer().append(flipLabel).append(": ").append(text).toString(), 2);

		setTopOffset(75);
		setTitleX(-1);

		addCommand(new Command(Strings.get("back"), Command.BACK, 2), 1);
		addCommand(new Command(Strings.get("select"), Command.SCREEN, 1), 2);
	}

	private static final String onOffText(final boolean t) {
		return t ? Strings.get("on") : Strings.get("off");
	}

	private static final String soundLevelText(final int val) {

		switch (val) {
		case 0:
			return Strings.get("off");
		case 1:
			return Strings.get("min");
		case 2:
			return Strings.get("mid");
		case 3:
			return Strings.get("max");
		}
		// Levels outside 0 to 3 show an empty value.
		return "";
	}

	private final void updateSound(final int val) { // < change value in row
		setItem(0, new StringBuffer().append(soundLabel).append(": ").append(soundLevelText(val)).toString(), null);
	}

	public final void updateVibra(final boolean nValue) { // < change value in row
		setItem(1, new StringBuffer().append(vibraLabel).append(": ").append(onOffText(nValue)).toString(), null);
	}

	private final void updateLang(final String nValue) { // < change value in row
		setItem(2, new StringBuffer().append(langLabel).append(": ").append(Strings.get(nValue)).toString(), null);
	}

	public final void updateFlip(final boolean nValue) { // < change value in row
		setItem(3, new StringBuffer().append(flipLabel).append(": ").append(onOffText(nValue)).toString(), null);
	}

	private static final String toggleLang(final String val) {

		// Any locale other than "en", "ru" included, switches to "en"; the new value is stored
		// before it is returned.
		final String nval = val.equals("en") ? "ru" : "en";
		SettingsStore.setLocale(nval);

		return nval;
	}

	public final void onCommand(final Command c) {

		// The select command or leftCommand change the highlighted row; every other command leaves
		// for the main menu and skips the repaint at the end.
		if (c == List.SELECT_COMMAND || c == leftCommand) {
 
			switch (selected) {
			case 0: {
				// sound level
				int val =  SettingsStore.getLevel();

				// The next level comes from Feedback.nextIndex; it is stored, shown in the row and
				// applied as the volume, and level 0 also stops playback.
				int nval = Feedback.nextIndex(val);
				SettingsStore.setLevel(nval);
				updateSound(nval);

				
				Feedback.setVolumeLevel(nval);

				if (nval == 0) {
					Feedback.stop();
				}

				break;
			}
			case 1:
				// vibra
				app.setOption(vibraLabel, !SettingsStore.isVibra());
				break;
			case 2:
				// menu language
				String val = SettingsStore.getLocale();
					
				final String nval = toggleLang(val);
				
				// Strings are reloaded before any label is rebuilt, so the board labels, this row
				// and the menus below all take the new language.
				Strings.load(app, nval);

				// if a game is running
				if (GameLogic.running) {
					Backgammon.setWhiteLabel();
					Backgammon.setBlackLabel();
					Backgammon.markSidesDirty();
					Backgammon.setMessage(" ", " ");
					try {
						// If this load fails, the error is only printed and the intro image is
						// still set on the next line.
						GameScreen.setBackground(Resources.loadSprite("back"));
					} catch (final IOException ioexception) {
						ioexception.printStackTrace();
						System.err.println("Can't load back image! :(");
					}
					GameScreen.setBackground(GameCanvas.createIntroImage());
				}

				// refresh all strings
				updateLang(nval);
				app.reloadTexts();

				if (GameLogic.running) {
					// The menu matching the game state is rebuilt, and the message commands are
					// recreated so their labels follow the new language.
					app.mainMenu.showInGameMenu();
				} else {
					app.mainMenu.showMainMenu();
				}

				MessageScreens.createCommands();
				break;
			case 3:
				app.setOption(flipLabel, !SettingsStore.isFlip());
				break;
				
			}
			
		} else {
			app.showScreen(app.mainMenu);
			return;
		}
		GameLogic.gameCanvas.repaint();
	}
}
