package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 * A screen drawn on the game's one canvas (ScreenCanvas hands it keys, pointer and paint):
 * the screen metrics, fonts and soft keys set once by initialize, the shared background,
 * and the list rows and soft commands of the list screens.
 */
public abstract class GameScreen {
	public static Display display;
	public static int screenWidth, screenHeight;
	public static CompositeFont titleFont, smallFont, textFont;
	public static int fontHeight;
	public static AnimatedSprite softKeys;
	public static int leftSoftX, rightSoftX, softKeyY;
	public static int leftSoftKey, rightSoftKey, selectKey;

	public static Image background = null;
	// the new-message mark over the left button
	public static Image hintImage = null;

	// the new-message mark on the menus: soft key frame menuHintFrame at menuHintX, menuHintY
	public static boolean menuHintShown = false;
	public static int menuHintFrame, menuHintX, menuHintY;

	public Vector items = new Vector();
	public String title = null;
	public int titleX, titleHeight, itemHeight, bottomBarHeight, visibleCount, scrollIndex;
	public Image buffer = null;

	public Command leftCommand = null, rightCommand = null;
	public int leftFrame, rightFrame;

	public GameScreen() {
	}

	public GameScreen(String title) {
		this.title = title;
	}

	/**
	 * Sets the shared metrics, fonts and soft keys. Run it before any screen lays out or paints,
	 * since they all read these statics.
	 */
	public static void initialize(Display d, AnimatedSprite soft, CompositeFont title, CompositeFont small, CompositeFont text, CompositeFont label,
			int width, int height, int leftX, int rightX, int softY, int leftKey, int rightKey, int fireKey) {
		display = d;
		softKeys = soft;
		titleFont = title;
		smallFont = small;
		textFont = text;
		fontHeight = titleFont.lineHeight();
		screenWidth = width;
		screenHeight = height;
		leftSoftX = leftX;
		rightSoftX = rightX;
		softKeyY = softY;
		leftSoftKey = leftKey;
		rightSoftKey = rightKey;
		selectKey = fireKey;

		// Sized from the origin to the left soft key's far corner, so the image drawn at 0,0 puts
		// frame 7 exactly on the left soft key.
		hintImage = Image.createImage(leftSoftX + softKeys.frameWidth, softKeyY + softKeys.frameHeight);
		// This changes the shared sprite's frame; the painters set their own frame before each
		// draw.
		softKeys.setFrame(7);
		softKeys.draw(hintImage.getGraphics(), leftSoftX, softKeyY);
	}

	public static void setBackground(Image image) {
		background = image;
	}

	public static void drawBackground(Graphics g) {
		if (background != null) g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
		else {
			g.setColor(0xD57A4F);
			g.fillRect(0, 0, screenWidth, screenHeight);
		}
	}

	public static void showMenuHint(int frame, int state, int x, int y) {
		menuHintShown = true;
		menuHintFrame = frame;
		// The state goes to the shared sprite, so it affects every screen that draws soft keys.
		softKeys.setState(state);
		menuHintX = x;
		menuHintY = y;
	}

	public static void hideMenuHint() {
		menuHintShown = false;
	}

	/** The first command given goes to the right soft key, the next to the left one. */
	public final void addCommand(Command c, int frame) {
		// A third call replaces the left command; the right one stays until removeCommand.
		if (rightCommand == null) {
			rightCommand = c;
			rightFrame = frame;
		} else {
			leftCommand = c;
			leftFrame = frame;
		}
	}

	/** Takes the command off its soft key, so that a new view can place its own. */
	public final void removeCommand(Command c) {
		if (c == null) return;
		if (c == leftCommand) leftCommand = null;
		if (c == rightCommand) rightCommand = null;
	}

	public void onShow() {
	}

	public void onKeyReleased() {
	}

	public void onKey(int keyCode) {
		if (keyCode == leftSoftKey) {
			if (leftCommand != null) executeCommand(leftCommand);
			return;
		}
		if (keyCode == rightSoftKey) {
			if (rightCommand != null) executeCommand(rightCommand);
			return;
		}
		int action = 0;
		// getGameAction throws for a code that is no key; action then stays 0, which matches no
		// game action.
		try { action = GameLogic.gameCanvas.getGameAction(keyCode); } catch (IllegalArgumentException e) {}
		// A null command reaches onCommand as List.SELECT_COMMAND.
		if (keyCode == selectKey || action == Canvas.FIRE) executeCommand(null);
		else if (action == Canvas.UP || action == Canvas.DOWN) scroll(action);
	}

	public void onPointer(int x, int y) {
		// Only taps on the soft key row count. Left of the left key's right edge is the left key,
		// right of rightSoftX is the right key, and between them nothing happens.
		if (y < softKeyY) return;
		if (x < softKeys.frameWidth + leftSoftX) onKey(leftSoftKey);
		else if (x > rightSoftX) onKey(rightSoftKey);
	}

	public void scroll(int action) {
	}

	public void executeCommand(Command c) {
		onCommand(c == null ? List.SELECT_COMMAND : c);
	}

	public void onCommand(Command c) {
	}

	public void setTitle(String title) {
		this.title = title;
		layout();
	}

	public void layout() {
	}

	public abstract void paint(Graphics g);
}
