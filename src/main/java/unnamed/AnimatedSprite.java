package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Sprite sheet laid out as a grid: each column is one animation frame and each row is one state.
 * Drawing clips to a single cell.
 */
public final class AnimatedSprite {

    /** Creates a new instance of AnimatedSprite */
    public AnimatedSprite(String fileName, int widthCount, int heightCount) {
        try {
            image = Resources.loadSprite(fileName);
        } catch (IOException ie) {
        }
        setup(widthCount, heightCount);
    }

    private AnimatedSprite(Image base, int widthCount, int heightCount) {
        image = base;
        setup(widthCount, heightCount);
    }

    private void setup(int widthCount, int heightCount) {
        reversing = false;
        flipped = false;
        frameCount = widthCount;
        stateCount = heightCount;
        // Frame size uses integer division, so leftover pixels are never shown. For example, a
        // 50-pixel-wide sheet with 3 frames gives 16-pixel frames. Both counts must be nonzero.
        frameWidth = image.getWidth() / widthCount;
        frameHeight = image.getHeight() / heightCount;
        resetFrame();
        setState(ANIMATION_STATE_ONE);
        setMode(MODE_LINEAR);
    }

    public final AnimatedSprite copy() {
        // The copy shares the same Image but has its own position, reset to frame 0, state 0 and
        // linear mode.
        return new AnimatedSprite(image, frameCount, stateCount);
    }

    /** Resets the animator's position into its default state
     */
    private void resetFrame() {
        frame = ANIMATION_IMAGE_ONE;
    }

    /** Advances the animation frame one step. The behaviour depends on the
     * animation's mode.
     */
    private void advanceFrame() {
        switch (mode) {

            case MODE_LINEAR:
                // Runs 0 to frameCount-1 and then wraps back to 0.
                frame = (frame + 1) % frameCount;
                break;

            case MODE_CYCLIC:
                frame = (frame + 1) % frameCount;
                flipped = (frame == ANIMATION_IMAGE_ONE);
                if (flipped) {
                    frame = frameCount - 1;
                }
                break;

            // Walks up to the last frame and back down again. With 4 frames: 0,1,2,3,2,1,0,1...
            // This needs at least two frames, or the first step never sets reversing.
            case MODE_BOUNCE:
                if (reversing) {
                    frame--;
                    reversing = (frame != ANIMATION_IMAGE_ONE);
                    break;
                }
                frame++;
                reversing = (frame == frameCount - 1);

                break;
        }
    }

    public final void setFrame(int number) throws NumberFormatException {
        if ((number < ANIMATION_IMAGE_ONE) || (number > frameCount - 1)) {
            throw new NumberFormatException("Image number out of range: "
                    + number);
        }

        frame = number;
    }

    /** Sets the animation state.
     *  @param state The numeric positive identifier of the state in question.
     *  @throws NumberFormatException A RuntimeException to be thrown if the state is not valid.
     */
    public final void setState(int state) throws NumberFormatException {
        if ((state < ANIMATION_STATE_ONE) || (state > stateCount - 1)) {
            throw new NumberFormatException("State number out of range: "
                    + state);
        }

        this.state = state;
    }

    /** Draws the current frame of the sprite.
     */
    public final void draw(Graphics g, int ulx, int uly) {
        g.clipRect(ulx, uly, frameWidth, frameHeight);
        // Shifts the whole sheet so the chosen cell lands at (ulx, uly). For example, frame 2 of
        // 16-pixel frames draws the sheet 32 pixels to the left.
        g.drawImage(image, ulx - (frameWidth * frame), uly - (frameHeight * state), Graphics.TOP | Graphics.LEFT);
        // Replaces any clip the caller had with the full 208x208 area, not the previous clip.
        g.setClip(0, 0, 16 * 13, 16 * 13);
    }

    /**
     * The frame drawn is the current one, and only then does the position move on.
     */
    public final void drawAndAdvance(Graphics g, int ulx, int uly) {
        draw(g, ulx, uly);
        advanceFrame();
    }

    /** Sets the animator mode.
     *  @param newMode One of MODE_LINEAR, MODE_CYCLIC or MODE_BOUNCE; any other value selects MODE_LINEAR.
     */
    private void setMode(int newMode) {
        mode =
                ((newMode == MODE_CYCLIC) ? MODE_CYCLIC
                : ((newMode == MODE_BOUNCE) ? MODE_BOUNCE
                : MODE_LINEAR));
    }

	private Image image;
    private int mode;
    private boolean flipped;
    private boolean reversing;
    public int frameWidth;
    public int frameHeight;
    public int frameCount;
    public int stateCount;
    public int frame;
    public int state;
    private static final int ANIMATION_IMAGE_ONE = 0;
    private static final int ANIMATION_STATE_ONE = 0;
    private static final int MODE_LINEAR = 0;
    private static final int MODE_CYCLIC = 1;
    private static final int MODE_BOUNCE = 2;
}
