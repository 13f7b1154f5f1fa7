/*
 * Abstract menu screen painted on the game canvas: each entry is a ListItem in the inherited items
 * vector, drawn as a theme sprite frame with its text at an offset inside it. layout derives row
 * height and the number of visible rows and clamps the selection and scroll position after changes
 * to items or offsets; paint then draws the rows from scrollIndex on. Key scrolling, pointer taps
 * and soft keys all end in executeCommand, which passes the command to onCommand. initTheme must
 * run before any item is added, since items and layout use the theme.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

public abstract class CustomList extends GameScreen {
	private static boolean showSoftKeys = true;
	public int topOffset = 52;
	public int selected = 0;
	public static int textOffset;
    private int shownCount;
	private int scrollSteps = 0;
	/**
	 * Frame sprite shared by all lists; its frame size sets row height and item positions.
	 */
	public static AnimatedSprite theme = null;

	private Command pendingCommand;

	// A list entry: its text, x position, text offset and whether it is disabled
	static class ListItem {
		public String text;
		/**
		 * Horizontal position from the screen width and frame width, computed when the item is
		 * created, so theme must already be set.
		 */
		public int x = Utils.halfDifference(screenWidth, theme.frameWidth);
		public int offset;
		public boolean disabled = false;
	}

	public CustomList(String s) {
		super(s);
		layout();
	}

	public static void initTheme(Image background, AnimatedSprite animation) {
		GameScreen.background = background;
		theme = animation;
		// Text offset inside a row, from the frame height and the small font's line height.
		textOffset = Utils.halfDifference(theme.frameHeight, smallFont.lineHeight());
	}

	public final void disableItem(int itemIndex) {
		if (items == null) return;
		if (itemIndex >= 0 && itemIndex <= items.size()-1)
			((ListItem) items.elementAt(itemIndex)).disabled = true;
		else throw new IndexOutOfBoundsException("Index of item out of range: " + itemIndex);
		GameLogic.gameCanvas.repaint();
	}

	// Return an index of object with specified text
	public final int indexOfItem(String item) {
		if (items == null) return -1;
		for (int i = 0; i < items.size(); i++)
			if (((ListItem) items.elementAt(i)).text.equals(item))return i;
		return -1;
	}

	public static void fillItem(String text, ListItem item) {
		item.text = text;
		item.offset = Utils.halfDifference(theme.frameWidth, smallFont.stringWidth(text));
	}

	public final void resetSelection()
	{
		setSelected(0, true);
		GameLogic.gameCanvas.repaint();
	}

    public static synchronized void repaintAll()
    {
        GameLogic.gameCanvas.repaint();
    }

	public final void setTopOffset(int offset) {
		topOffset = offset;
		layout();
	}

	public final void setTitleX(int offset) {
		titleX = offset != -1 ? offset : Utils.halfDifference(screenWidth, titleFont.stringWidth(title));
		layout();
	}

	public final void addItem(final Object o) {
		String s = o.getClass().getName();
		if (s.indexOf("String") >= 0) {
			items.addElement(new ListItem() {
				{
					fillItem((String) o, this);
				}

			});
			// Adding resets the selection and scroll to the first entry; only objects whose class
			// name contains String are added.
			selected = 0;
			scrollIndex = 0;
			layout();
		}
	}

	public final void addTextAndImage(final String s, Image image) {
		if (s != null) {
			items.addElement(new ListItem() {
				{
					fillItem(s, this);
				}

			});
			selected = 0;
			scrollIndex = 0;
			layout();
		}
	}

	public final void addValueItem(final String s, int value) {
		if (s != null) {
			items.addElement(new ListItem() {
				{
					fillItem(s, this);
				}

			});
			selected = 0;
			scrollIndex = 0;
			layout();
		}
	}

	public final void insertItem(int position, final String s) {
		if (position >= 0 && position <= items.size() && s != null) {
			items.insertElementAt(new ListItem() {
				{
					fillItem(s, this);
				}

			}, position);
			layout();
		}
	}

	public final void setItem(int i, String text, Image image) {
		if (i >= 0 && i < items.size() && text != null) {
			fillItem(text, (ListItem) items.elementAt(i));
			layout();
		}
	}

	public final void removeItem(int i) {
		items.removeElementAt(i);
		layout();
	}

	public final void clearItems() {
		items.removeAllElements();
	}

	/**
	 * A tap inside the visible rows selects that row, and a second tap on the selected row runs
	 * the select command; a tap in a bottom-bar corner runs that soft key's command. Example:
	 * topOffset 52, titleHeight 20, itemHeight 30, y1 130 and scrollIndex 2 give row (130 - 72) /
	 * 30 + 2 = 3.
	 */
	public final void onPointer(int x1, int y1) {
		boolean flag = false;
		boolean flag1 = false;
        int visibleItems = visibleCount < items.size() ? visibleCount : items.size();

		if ((y1 < topOffset + titleHeight) || (y1 >= topOffset + titleHeight + visibleItems * itemHeight)) flag = true;
		// flag1 stays false only for taps in the bottom bar within a soft key's width of either
		// edge.
		if ((y1 < screenHeight - bottomBarHeight) || (x1 > softKeys.frameWidth && x1 < screenWidth - softKeys.frameWidth)) flag1 = true;
		if (flag && flag1) return;
		if (!flag) {
			int k = ((y1 - topOffset - titleHeight) / itemHeight) + scrollIndex;
			if (((ListItem) items.elementAt(k)).disabled) return;
			if (k != selected) {
				selected = k;
				GameLogic.gameCanvas.repaint();
			} else executeCommand(null);
		} else {
			Command c = x1 > (screenWidth - softKeys.frameWidth) ? rightCommand : leftCommand;
			if (c != null) executeCommand(c);
		}
	}

	public final int itemType(int index) {
		return 0;
	}

	public final String getItemText(int i) {
		if (items == null) return "NULL";
		if (i >= 0 && i <= items.size() - 1) return ((ListItem) items.elementAt(i)).text;
		else throw new IndexOutOfBoundsException("Index of item out of range: " + i);
	}

	public final int size() {
		return items.size();
	}

	/**
	 * Puts the selected row at the top when possible, otherwise shows the last page: with 10 items
	 * and 7 shown, index 5 gives scrollIndex min(5, 3) = 3.
	 */
	public final void setSelected(int index, boolean visible) {
		if (visible && index >= 0 && index < items.size()) {
			selected = index;
			scrollIndex = Math.min(selected, items.size() - shownCount);
		}
	}

	public final void scroll(int type) {
		switch (type) {
			case Canvas.UP:
				if (selected > 0) {
					selected--;
					// Moving up scrolls only when the selection reaches the top visible row and
					// the list is not already at its start.
					if (selected < scrollIndex + 1 && scrollIndex != 0) scrollIndex--;
				} else {
					// Wrapping from the first entry to the last shows the final page, never a
					// negative scroll index.
					selected = items.size() - 1;
					scrollIndex = selected - (visibleCount - 1);
					if (scrollIndex < 0) scrollIndex = 0;
				}
				break;

			case Canvas.DOWN:
				if (selected < items.size() - 1) {
					selected++;
					// Scrolling down once the selection reaches the last visible row keeps one row
					// of look-ahead below it, except on the last entry.
					if ((selected - scrollIndex) > visibleCount - 2 && selected != items.size() - 1) scrollIndex++;
				} else {
					selected = 0;
					scrollIndex = 0;
				}
				break;
		}
		// past a disabled item, once round the list at the most
		if (((ListItem) items.elementAt(selected)).disabled && ++scrollSteps < items.size()) scroll(type);
		// Reset after the recursion unwinds so the next key press gets a full round again; if
		// every entry is disabled the walk stops after items.size() steps.
		scrollSteps = 0;
		GameLogic.gameCanvas.repaint();
	}

	/**
	 * A null command means selecting the current entry with List.SELECT_COMMAND; on a disabled
	 * entry only BACK commands get through.
	 */
	public final void executeCommand(Command c2) {
        ListItem item = (ListItem)items.elementAt(selected);
        Command c;
		if (c2 == null) {
			if (item.disabled) return;
			c = List.SELECT_COMMAND;
		} else {
			if (item.disabled)
            {
                if (c2.getCommandType()==Command.BACK)
                    c = c2;
                else return;
            }
            else c = c2;
		}
        pendingCommand = c;
        onCommand(pendingCommand);
	}

	/**
	 * Returns without change until initTheme has set the theme. Example: screenHeight 320,
	 * topOffset 52, titleHeight 20, bottomBarHeight 31 and itemHeight 30 leave 320 - 52 - 20 - 31
	 * - 30 = 187, so visibleCount is 187 / 30 = 6 plus 1 for the remainder 7, that is 7.
	 */
	public final void layout() {
		int i;
		if (theme == null) return;
		if (title != null) {
			i = fontHeight + 0;
		} else {
			i = 0;
		}
		titleHeight = i;

		itemHeight = theme.frameHeight + 0;

		bottomBarHeight = softKeys.frameHeight + 1;

		int i1;
		i1 = (screenHeight - topOffset - titleHeight - bottomBarHeight) - itemHeight;
		visibleCount = i1 / itemHeight;
		visibleCount += i1 % itemHeight > 0 ? 1 : 0;
		shownCount = visibleCount < items.size() ? visibleCount : items.size();
		// An empty list leaves selected at -1 and scrollIndex at 0.
		if(selected > items.size() - 1) selected = items.size() - 1;
		if (scrollIndex > items.size() - shownCount) scrollIndex = items.size() - shownCount;

        GameLogic.gameCanvas.repaint();
	}

	public final void paint(Graphics g) {
		try {
			Graphics screen;
			int state;

			// Draw into the off-screen buffer when there is one
			if (buffer != null) {
				screen = g;
				g = buffer.getGraphics();
			} else {
				screen = null;
			}

			if (GameScreen.background != null) {
				int w = GameScreen.background.getWidth();
				int h = GameScreen.background.getHeight();
				g.drawImage(GameScreen.background, Utils.halfDifference(screenWidth, w), Utils.halfDifference(screenHeight, h), Graphics.TOP | Graphics.LEFT);
			} else {
				g.setColor(0xD57A4F);
				g.fillRect(0, 0, screenWidth, screenHeight);
			}
			if (title != null) {
				titleFont.drawString(g, titleX, topOffset, title);
			}
			if (items.size() > 0) {
				for (int i = 0; i < shownCount; i++) {
					ListItem item = (ListItem) items.elementAt(i + scrollIndex);
					g.setClip(0, 0, screenWidth, screenHeight);
					// Selection wins over disabled: a selected disabled row still uses state 1.
					state = i + scrollIndex == selected ? 1 : item.disabled ? 2 : 0;
					if (state == 1) {
						theme.setState(1);
					} else if (state == 2) theme.setState(2);
					else theme.setState(0);
					theme.draw(g, item.x, topOffset + titleHeight + i * itemHeight);
					smallFont.drawString(g, item.x + item.offset, topOffset + titleHeight + i * itemHeight + textOffset, item.text);
				}
			}
			if (showSoftKeys) {
				if (leftCommand != null) {
					softKeys.setFrame(leftFrame);
					softKeys.draw(g, leftSoftX, softKeyY);
				}
				if (rightCommand != null) {
					softKeys.setFrame(rightFrame);
					softKeys.draw(g, rightSoftX, softKeyY);
				}
			}
			if (menuHintShown) {
				softKeys.setFrame(menuHintFrame);
				softKeys.draw(g, menuHintX, menuHintY);
			}
			// The finished buffer is copied to the real screen in one draw.
			if (screen != null) screen.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
		} catch (Exception e) {
			DebugLog.append("CustomList.paint() failed:\n" + e.toString());
		}
	}
}
