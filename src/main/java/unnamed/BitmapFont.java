package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BitmapFont {

	// basic image with stored chars
	private Image	image;
	// char widths
	private int		charWidths[];
	// first char in array, usually it's ' ' (32)
	private int		firstChar;
	// last char in array.
	private int		lastChar;
	// chars on each row
	private int		charsPerRow;		
	// char width. In pixels
	private int		glyphWidth;
	// char height. In pixels
	public int		glyphHeight;
	// actual char id
	public int		glyphIndex;
	// actual row numer
	public int		rowIndex;
	// actual column number
	public int		colIndex;

	public BitmapFont(final Image img, final int[] icw, final int first, final int last, final int rows, final int perRow) {
		image = img;
		firstChar = first;
		lastChar = last;
		charsPerRow = perRow;
		charWidths = icw;
		// Cell size is the sheet size divided by the grid, with the remainder dropped. For
		// example, a 160-pixel-wide sheet with 16 glyphs per row gives 10-pixel cells.
		glyphWidth = image.getWidth() / perRow;
		glyphHeight = img.getHeight() / rows;
	}

	public final boolean contains(final char c) {
		if (c >= firstChar && c <= lastChar) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Characters outside firstChar..lastChar are given half the cell width. This lets unknown
	 * characters still advance the cursor.
	 */
	public final int charWidth(final char c) {
		if (c >= firstChar && c <= lastChar) {
			// charWidths is indexed from firstChar, so it needs at least lastChar - firstChar + 1
			// entries.
			return charWidths[c - firstChar];
		}

		// if there is no such char in image
		return glyphWidth >>> 1;

	}

	public final void drawChar(final Graphics graphics, int posX, int posY, final char c) {
		// clipRect only narrows the current clip and is never restored here. The caller must reset
		// the clip before drawing anything else.
		if (c >= firstChar && c <= lastChar) {
			// defining actual char id
			glyphIndex = c - firstChar;

			// actual row number
			rowIndex = glyphIndex / charsPerRow;

			// actual column number
			colIndex = glyphIndex % charsPerRow;
			
			// clip to the glyph cell
			graphics.clipRect(posX, posY, charWidth(c), glyphHeight);
			
			// offsets with position
			posX = posX - colIndex * glyphWidth;
			// The whole sheet is shifted so that the wanted cell lands at the given position. The
			// clip then hides every other glyph.
			posY = posY - rowIndex * glyphHeight;
			
			// drawing char
			graphics.drawImage(image, posX, posY, Graphics.TOP | Graphics.LEFT);
		}
	}
}
