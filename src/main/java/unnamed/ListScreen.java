/*
 * Lays out and draws a titled text screen. addItem breaks text into rows that fit the panel, and
 * every method that changes the rows or bounds then calls layout. layout derives the row height,
 * the first row's y, how many rows fit, and clamps the scroll offset. paint draws only the visible
 * slice starting at scrollIndex, plus a scroll thumb placed in proportion to that offset and the
 * soft keys of the commands set through addCommand.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A titled text screen: rows of text in a framed panel, an optional picture above them,
 * scrolled with up/down, with the soft commands below.
 */
public class ListScreen extends GameScreen {
	/**
	 * Panel insets in pixels; listTop is the title's y, and the framed panel starts 3 pixels above
	 * it.
	 */
	public int left = 10, rightMargin = 10, listTop = 20;
	public int contentY, contentWidth, viewHeight, thumbY;

	public boolean centerText = false;
	public boolean hasWapButton = false;
	public boolean showScrollBar = false;
	public boolean showImage = false;
	public Image image = null;

	public ListScreen(String title) {
		super(title);
	}

	public final void setBounds(int left, int top, int right) {
		this.left = left;
		listTop = top;
		rightMargin = right;
		layout();
	}

	/** Adds the text as rows, broken at new lines and where it is wider than the panel. */
	public final void addItem(String text) {
		// Rows are drawn 4 pixels in from the panel's left edge, so wrapping uses a width 4 pixels
		// narrower than the panel.
		contentWidth = screenWidth - left - rightMargin - 4;
		int start = 0;
		// The test is <= so that a text ending in a new line, or an empty text, still adds one
		// empty row: "a\n" gives the rows "a" and "".
		while (start <= text.length()) {
			int end = text.indexOf('\n', start);
			if (end < 0) end = text.length();
			String line = text.substring(start, end);
			while (textFont.stringWidth(line) > contentWidth) {
				int cut = line.length();
				while (cut > 0 && (line.charAt(cut - 1) != ' ' || textFont.stringWidth(line.substring(0, cut - 1)) > contentWidth)) cut--;
				// No space gives a fitting prefix, so the word is cut by characters instead,
				// keeping at least one character so each pass shortens the line and the loop ends.
				if (cut == 0) {
					cut = line.length();
					while (cut > 1 && textFont.stringWidth(line.substring(0, cut)) > contentWidth) cut--;
				}
				items.addElement(line.substring(0, cut).trim());
				line = line.substring(cut);
			}
			items.addElement(line);
			start = end + 1;
		}
		layout();
	}

	public final void addLine(String line) {
		items.addElement(line.trim());
		layout();
	}

	public final void setItem(int i, String line, Image icon) {
		// The index must already exist in items, or Vector throws.
		items.setElementAt(line.trim(), i);
		layout();
	}

	public final void setMessage(String text) {
		items.removeAllElements();
		scrollIndex = 0;
		addItem(text);
	}

	public void layout() {
		if (title != null) titleX = Utils.halfDifference(screenWidth, titleFont.stringWidth(title));
		titleHeight = (title != null) ? fontHeight + 4 : 0;
		itemHeight = textFont.lineHeight() + 2;
		bottomBarHeight = softKeys.frameHeight + 1;
		contentWidth = screenWidth - left - rightMargin;
		contentY = listTop + titleHeight + ((showImage && image != null) ? image.getHeight() + 4 : 0);
		viewHeight = screenHeight - contentY - bottomBarHeight;
		visibleCount = viewHeight / itemHeight;
		// Keeps the last page full: with 10 rows and 4 visible, a scrollIndex of 8 becomes 6; with
		// fewer rows than fit, it becomes 0.
		if (scrollIndex > items.size() - visibleCount) scrollIndex = Math.max(0, items.size() - visibleCount);
		GameLogic.gameCanvas.repaint();
	}

	public void scroll(int action) {
		if (action == Canvas.DOWN && scrollIndex + visibleCount < items.size()) scrollIndex++;
		else if (action == Canvas.UP && scrollIndex > 0) scrollIndex--;
		GameLogic.gameCanvas.repaint();
	}

	public void paint(Graphics g) {
		drawBackground(g);
		// Because layout clamps scrollIndex, i + scrollIndex stays below items.size() for every
		// drawn row.
		int rows = visibleCount < items.size() ? visibleCount : items.size();
		int panelHeight = contentY - listTop + rows * itemHeight + 6;
		g.setColor(0xD57A4F);
		g.fillRect(left, listTop - 3, contentWidth, panelHeight);
		g.setColor(0xE2A286);
		g.drawRect(left, listTop - 3, contentWidth, panelHeight);
		if (title != null) titleFont.drawString(g, titleX, listTop, title);
		if (showImage && image != null)
			g.drawImage(image, Utils.halfDifference(screenWidth, image.getWidth()), listTop + titleHeight, Graphics.TOP | Graphics.LEFT);
		for (int i = 0; i < rows; i++) {
			String row = (String) items.elementAt(i + scrollIndex);
			int x = centerText ? Utils.halfDifference(screenWidth, textFont.stringWidth(row)) : left + 4;
			textFont.drawString(g, x, contentY + i * itemHeight, row);
		}
		if (showScrollBar || items.size() > visibleCount) {
			// At least 1, so a forced scroll bar with no hidden rows does not divide by zero.
			int scrollRange = Math.max(1, items.size() - visibleCount);
			// The 15-pixel thumb moves over the panel height: with panelHeight 115 and scrollIndex
			// 3 of a range of 6, it sits 50 pixels below the panel top.
			thumbY = listTop - 3 + (panelHeight - 15) * scrollIndex / scrollRange;
			g.setColor(0x2167AF);
			g.fillRect(left + contentWidth - 3, thumbY, 3, 15);
		}
		if (leftCommand != null) {
			softKeys.setFrame(leftFrame);
			softKeys.draw(g, leftSoftX, softKeyY);
		}
		if (rightCommand != null) {
			softKeys.setFrame(rightFrame);
			softKeys.draw(g, rightSoftX, softKeyY);
		}
	}
}
