/*
 * Draws a titled, scrollable table on the game canvas, one row sprite per item and one
 * '|'-separated field per column. layout derives sizes and the visible row count from the screen
 * and title, scroll keeps scrollIndex within those limits, and paint draws the frame, rows, a
 * scroll bar when rows overflow, and the soft keys. The row sprite is static, so the most recently
 * constructed list sets it for every instance.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public abstract class ScrollList
extends ListScreen {

    private static AnimatedSprite rowStyle;

    private int[] columnOffsets;
    private int[] columnAlign;
    private int columnCount;
    private int cellPadding;
    private int textX;

    public ScrollList(String title, AnimatedSprite style, int[] offsets, int[] aligns) {
        super(null);


        rowStyle = style;
        // Rows are placed itemHeight apart, one less than the sprite height, so neighbouring row
        // sprites overlap by one pixel.
        this.itemHeight = (rowStyle.frameHeight - 1);

        this.columnOffsets = offsets;
        // offsets holds one more entry than there are columns, and column j spans offsets[j] to
        // offsets[j+1].
        this.columnCount = (this.columnOffsets.length - 1);
        this.columnAlign = aligns;
        setBounds(5, 10, 5);

        this.cellPadding = 2;
        this.textX = (this.left + Utils.halfDifference(rowStyle.frameWidth, GameScreen.screenWidth - this.left - this.rightMargin));

        setTitle(title);
        // Computed after setTitle because layout is what sets titleHeight.
        this.contentY = (this.listTop + this.titleHeight);
    }

    public final void setTitle(String title) {
        if (title != null) {
            this.title = title;
            layout();
        }
    }

    public final void layout() {
        if (this.title != null) {
            this.titleX = Utils.halfDifference(GameScreen.screenWidth, GameScreen.titleFont.stringWidth(this.title));
        }
        this.titleHeight = ((this.title != null) ? GameScreen.fontHeight + 4 : 0);

        this.bottomBarHeight = (GameScreen.softKeys.frameHeight + 1);
        this.contentWidth = (GameScreen.screenWidth - this.left - this.rightMargin);

        this.viewHeight = (GameScreen.screenHeight - this.listTop - this.bottomBarHeight - this.titleHeight);

        // One row is kept back from what fits: a viewHeight of 200 with itemHeight 20 gives 9
        // visible rows.
        this.visibleCount = ((this.viewHeight - this.itemHeight) / this.itemHeight);

        GameLogic.gameCanvas.repaint();
    }

    /**
     * DOWN clamps scrollIndex so the last page stays full, or to 0 when all rows fit; UP stops at
     * 0. Example: 12 items with 9 visible allow scrollIndex values 0 to 3.
     */
    public final void scroll(int dir) {
        switch (dir) {
            case Canvas.DOWN:
                this.scrollIndex += 1;
                if (this.scrollIndex + this.visibleCount > this.items.size()) {
                    if (this.items.size() > this.visibleCount)
                        this.scrollIndex = (this.items.size() - this.visibleCount);
                    else
                        this.scrollIndex = 0;
                }
                break;
            case Canvas.UP:
                this.scrollIndex -= 1;
                if (this.scrollIndex < 0) this.scrollIndex = 0;
                break;
        }
        GameLogic.gameCanvas.repaint();
    }

    public final void paint(Graphics g) {
        Graphics g_ = null;
        // With a buffer, drawing goes off-screen and is copied to the real Graphics at the end.
        if (this.buffer != null) {
            g_ = g;
            g = this.buffer.getGraphics();
        }

        if (GameScreen.background != null)
            g.drawImage(GameScreen.background, 0, 0, Graphics.TOP | Graphics.LEFT);
        else {
            g.setColor(13990479);
            g.fillRect(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
        }

        int y = this.contentY;
        int itemsCount = this.visibleCount < this.items.size() ? this.visibleCount : this.items.size();
        // The frame covers the visible rows plus the title and 6 pixels of padding.
        int rectH = itemsCount * this.itemHeight + 6 + this.titleHeight;
        int rectW = GameScreen.screenWidth - this.left - this.rightMargin;
        g.setColor(13990479);
        g.fillRect(this.left, this.listTop - 3, rectW, rectH);
        g.setColor(14852998);
        g.drawRect(this.left, this.listTop - 3, rectW, rectH);

        if (this.title != null) {
            GameScreen.titleFont.drawString(g, this.titleX, this.listTop, this.title);
        }
        CompositeFont.highlight = false;
        for (int i = 0; i < itemsCount; ++i) {
            rowStyle.draw(g, this.textX, y);

            String item = (String)this.items.elementAt(i + this.scrollIndex);
            int itemColumnStart, itemColumnEnd = 0;
            // Items are expected to hold one field per column. Each field runs to the next '|' or
            // the end of the item. Alignment 0 centres the field within its column width minus
            // padding on both sides; any other value left-aligns it after cellPadding.
            for (int j = 0; j < this.columnCount; ++j) {
                itemColumnStart = itemColumnEnd;
                int x_pos = this.textX + this.columnOffsets[j] + this.cellPadding;
                if ((itemColumnEnd = item.indexOf('|', itemColumnStart)) == -1) {
                    itemColumnEnd = item.length();
                }

                String columnText = item.substring(itemColumnStart, itemColumnEnd);

                switch (this.columnAlign[j]) {
                    case 0:
                        x_pos = this.textX + this.columnOffsets[j] + this.cellPadding + Utils.halfDifference(GameScreen.textFont.stringWidth(columnText), this.columnOffsets[(j + 1)] - this.columnOffsets[j] - (this.cellPadding << 1));

                        break;
                }

                int y_pos = y + 1 + Utils.halfDifference(this.itemHeight, GameScreen.textFont.lineHeight());

                GameScreen.textFont.drawString(g, x_pos, y_pos, columnText);

                // Steps past the '|' so the next field starts after it.
                ++itemColumnEnd;
            }

            y += this.itemHeight;
        }
        CompositeFont.highlight = false;
        // The bar appears only when rows overflow, which also keeps the divisor below positive.
        if (this.items.size() - this.visibleCount > 0) {
            // The 15-pixel thumb moves over rectH - 15 pixels in proportion to scrollIndex; at the
            // last position scrollIndex equals items.size() - visibleCount and the thumb reaches
            // the bottom of the frame.
            this.thumbY = (this.listTop + (rectH - 15) * this.scrollIndex / (this.items.size() - this.visibleCount) - 3);

            g.setColor(13990479);
            g.fillRect(GameScreen.screenWidth - 3, this.listTop - 3, 3, rectH);
            g.setColor(2189231);
            g.fillRect(GameScreen.screenWidth - 3, this.thumbY, 3, 15);
        }
        if (this.leftCommand != null) {
            GameScreen.softKeys.setFrame(this.leftFrame);
            GameScreen.softKeys.draw(g, GameScreen.leftSoftX, GameScreen.softKeyY);
        }
        if (this.rightCommand != null) {
            GameScreen.softKeys.setFrame(this.rightFrame);
            GameScreen.softKeys.draw(g, GameScreen.rightSoftX, GameScreen.softKeyY);
        }

        if (g_ != null)
            g_.drawImage(this.buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }
}
