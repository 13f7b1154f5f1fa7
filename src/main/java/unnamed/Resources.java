/*
 * Loads the sprites, fonts, intro images and sound into fixed static arrays and hands them out by
 * index. loadAll fills the sprites, fonts and sound and advances loadProgress, which
 * MessageStore.init raises further. Intro images load separately through loadIntros. clearIntro
 * and releaseResources empty the slots, so getters return null until the slots are filled again.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class Resources implements GameListener {
	/**
	 * Shared progress value: set to 6, 12, 15, 18, 21 and 27 here, then to 50, 55 and 70 by
	 * MessageStore.init.
	 */
	public static int loadProgress = 0; 

	/**
	 * Slot counts 1, 4, 2 and 6 are repeated as loop bounds in releaseResources, so change both
	 * places together.
	 */
	private static Player[] players = new Player[1];
	private static CompositeFont[] fonts = new CompositeFont[4];	
	private static Image[] introImages = new Image[2];
	private static AnimatedSprite[] sprites = new AnimatedSprite[6];

	/**
	 * An exception from loadSprites skips loadSounds and is only logged; loadSound catches its own
	 * failures.
	 */
	public static void loadAll() {
		try {
			loadSprites();
			loadSounds();
		} catch (Exception error) {
			error.printStackTrace();
			DebugLog.append("loadAllResources failure..."+error.toString());
		}
	}	

	public static String dataPath(String file) {
		return "/data/" + file;
	}
	
	public static Image loadSprite(String file) throws IOException {
		return Image.createImage("/sprite/" + file + ".png");
	}
	
	private static Image loadFont(String file) throws IOException {
		return Image.createImage("/font/" + file + ".png");
	}		
	
	private static AnimatedSprite createSprite(String id, int imgCount, int actionCount) {
		return new AnimatedSprite(id, imgCount, actionCount);
	}
	
	/**
	 * Sets the indexes the getters use: sprites 0 checkers, 1 dices, 2 mback, 3 soft, 4 tools, 5
	 * tback; fonts 0 big, 1 mid, 2 small, 3 sm.
	 */
	private static void loadSprites() {
		sprites[0] = createSprite("checkers", 5, 2);
		sprites[1] = createSprite("dices", 6, 4);
		loadProgress = 6;
		sprites[2] = createSprite("mback", 1, 3);
		sprites[3] = createSprite("soft", 9, 1);
		sprites[4] = createSprite("tools", 3, 3);
		sprites[5] = createSprite("tback", 1, 1);
		
		loadProgress = 12;
		fonts[0] = createFont("big");
		
		loadProgress = 15;		
		fonts[1] = createFont("mid");
		
		loadProgress = 18;
		fonts[2] = createFont("small");
		fonts[3] = createFont("sm");
		
		loadProgress = 21;
	}	
	
	private static void loadSounds() {
		// A loop count of 1 means the MIDI player plays once each time it is started.
		players[0] = loadSound("s.mid", "audio/midi", 1);
		loadProgress = 27;
	}
	
	/**
	 * Any failure is swallowed, so the result can be null or a player that is only partly set up.
	 * The volume comes from SettingsStore.getLevel.
	 */
	private static Player loadSound(String file, String type, int loops) {
		Player sound = null;
		try {
			InputStream is = GameLogic.getInstance().getClass().getResourceAsStream("/sound/" + file);
			sound = Manager.createPlayer(is, type);
			sound.realize();
			sound.prefetch();
			sound.setLoopCount(loops);
			Feedback.setVolume(SettingsStore.getLevel(), sound);
		} catch (Exception ex) {}
		
		return sound;
	}
	
	/**
	 * Loads intro_1 and intro_2 into slots 0 and 1; an IOException stops the loop and leaves later
	 * slots as they were.
	 */
	public static void loadIntros() {
		try {
			for (int i = 0; i < 2; i++) {
				introImages[i] = loadSprite("intro_" + (i + 1));
			}
		} catch (IOException ex) {}		
	}
	
	/**
	 * Compares id with ==, which matches only because every caller passes a string literal, and
	 * literals are interned; an unknown id gives a font with no glyph sets. Each block adds an
	 * "en" glyph set and, except for "sm", a "ru" one. A failed image load skips the rest of that
	 * block.
	 */
	private static CompositeFont createFont(String id) {
		CompositeFont f = new CompositeFont();
		
		if (id == "big") {
			int[] metric = new int[] {4, 7, 10, 9, 11, 11, 4, 7, 7, 8, 10, 4, 9, 4, 9, 9, 7, 9, 8, 9, 8, 8, 9, 8, 8, 4, 4, 10, 9, 10,
					9, 11, 8, 8, 8, 9, 8, 8, 9, 9, 6, 8, 9, 8, 11, 9, 9, 8, 11, 10, 8, 8, 9, 11, 11, 9, 9, 10};		
			
			int[] metric2 = new int[] {8, 8, 8, 8, 10, 8, 10, 8, 9, 9, 9, 9, 11, 8, 9, 8, 8, 8, 8, 9, 10, 9, 9, 8, 10, 11, 9, 11, 8, 9, 11, 9};
			
			try {
				f.addGlyph(new BitmapFont(loadFont("en/font_big"), metric, 33, 90, 2, 29));
				f.addGlyph(new BitmapFont(loadFont("ru/font_big"), metric2, 1040, 1071, 4, 8));
			} catch (IOException wtf) {}
		}
		
		if (id == "mid") {
			int[] metric = new int[] {3, 5, 7, 1, 1, 1, 3, 4, 4, 7, 7, 4, 5, 3, 5, 6, 4, 6, 6, 6, 5, 6, 6, 6, 6, 3, 3, 1, 5, 1, 5, 1,
					6, 6, 6, 6, 5, 5, 6, 6, 5, 5, 6, 5, 7, 6, 6, 5, 6, 6, 5, 5, 6, 7, 7, 7, 6, 6, 1, 1};		
			
			int[] metric2 = new int[] {6, 6, 6, 5, 7, 5, 7, 5, 6, 6, 6, 6, 7, 6, 7, 6, 5, 5, 5, 6, 7, 7, 7, 6, 6, 7, 6, 7, 5, 5, 7, 6};
			
			try {
				f.addGlyph(new BitmapFont(loadFont("en/font_mid"), metric, 33, 90, 3, 20));
				f.addGlyph(new BitmapFont(loadFont("ru/font_mid"), metric2, 1040, 1071, 2, 16));
			} catch (IOException wtf) {}
		}		
		
		if (id == "small") {
			int[] metric = new int[] {2, 4, 6, 6, 4, 6, 2, 3, 3, 6, 6, 2, 5, 2, 4, 4, 4, 4, 4, 5, 4, 5, 4, 5, 5, 2, 2, 4, 4, 4, 4, 6,
					4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 6, 5, 4, 4, 5, 4, 4, 4, 4, 6, 6, 4, 4, 4};		
			
			int[] metric2 = new int[] {4, 4, 4, 3, 6, 4, 6, 4, 5, 5, 4, 5, 6, 4, 4, 4, 4, 4, 4, 4, 6, 4, 5, 4, 6, 7, 5, 6, 4, 4, 6, 4};
			
			try {
				f.addGlyph(new BitmapFont(loadFont("en/font_small"), metric, 33, 90, 2, 29));
				f.addGlyph(new BitmapFont(loadFont("ru/font_small"), metric2, 1040, 1071, 4, 8));
			} catch (IOException wtf) {}
		}
		
		if (id == "sm") {
			int[] metric = new int[] {2, 4, 4, 4, 4, 4, 2, 3, 3, 4, 4, 2, 3, 2, 4, 4, 3, 4, 4, 4, 4, 4, 4, 4, 4, 2, 2, 4, 4, 4, 4, 4,
					4, 4, 4, 4, 4, 4, 4, 4, 2, 3, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4, 4};		
			
			try {
				f.addGlyph(new BitmapFont(loadFont("en/font_sm"), metric, 33, 90, 2, 29));
			} catch (IOException wtf) {}
		}

		return f;
	}
	
	/**
	 * Returns sprites[idx].copy(), so it throws NullPointerException once releaseResources has
	 * cleared the slot.
	 */
	public static AnimatedSprite getSprite(int idx) {
		return sprites[idx].copy();
	}
	
	/**
	 * Null before loadIntros, after clearIntro, or after releaseResources.
	 */
	public static Image getIntro(int idx) {
		return introImages[idx];
	}
	
	public static CompositeFont getFont(int idx) {
		return fonts[idx];
	}
	
	public static Player getSound(int idx) {
		return players[idx];
	}
	
	public static void clearIntro(int idx) {
		introImages[idx] = null;
	}
	/**
	 * Close failures are ignored, even for a null slot, and the slot is cleared anyway.
	 */
	public static void releaseResources() {
		int i;
		for (i = 0; i < 6; i++) {
			sprites[i] = null;
		}
		for (i = 0; i < 4; i++) {
			fonts[i] = null;
		}
		for (i = 0; i < 2; i++) {
			introImages[i] = null;
		}
		for (i = 0; i < 1; i++) {
			try {
				players[i].close();
			} catch (Exception e) {}
			players[i] = null;
		}		
	}	
}
