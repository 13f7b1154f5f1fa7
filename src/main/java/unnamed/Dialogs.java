/*
 * Holds one static banner. show draws the text with font 1 onto an off-screen image with a
 * two-pixel border, placed at y 92 and centred horizontally in a 208-pixel area. Each update call
 * moves it from opening to open to closing to closed, growing or shrinking a reveal square by 8
 * pixels per call, and paint draws only what lies inside that square. With auto-dismiss on, the
 * banner stays open for DISMISS_DELAY + 1 updates and then closes itself. Reaching the closed
 * state drops the image and calls GameCanvas.clearPending.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// banner that opens and closes with an animated reveal, optionally dismissing itself
public final class Dialogs implements GameListener
{
    public static final int	DISMISS_DELAY	= 10;
    
    public static final int	STATE_NULL		= 0;
    public static final int	STATE_OPENING	= 1; 
    public static final int	STATE_OPEN		= 2;
    public static final int	STATE_CLOSING	= 3;
    public static final int	STATE_CLOSED	= 4;
                        
    private static boolean	autoDismiss;
    private static int      state = STATE_CLOSED;
    private static int      countdown;            
    private static int      offset;
    private static int      originX;
    private static int      originY;
    private static int      width;
    private static int      height;
                            
    private static Image    banner = null;
    
    private Dialogs() {}
        
    public static void show(String text, boolean _autoDismiss)
    {
        CompositeFont f = Resources.getFont(1);
        autoDismiss = _autoDismiss;
        countdown = DISMISS_DELAY;
        // STATE_NULL while the image is built, and paint has no case for it, so nothing is drawn
        // until the banner is ready.
        state = STATE_NULL;
        
        // 4 pixels of padding and 2 of border are added to the text size; for example,
        // 50-pixel-wide text gives a 56-pixel banner.
        width = f.stringWidth(text) +  4 /* padding */ + 2 /* borders */ ;
        height = f.stringHeight(text) + 4 /* padding */ + 2 /* borders */ + 1;
        
		originX = Utils.halfDifference( 208, width );
		originY = 92;
        		
        banner = Image.createImage( width, height );
		Graphics g = banner.getGraphics();
		
		g.setColor( 0xA58365 );
		g.fillRect(0, 0, width, height);
		g.setClip(0, 0, width, height);
		
        f.drawString(g, 3, 3, text);

		g.setClip(0, 0, width, height);
		g.setColor( 0xCD7520 );
		// Two rectangles, inset by 0 and 1 pixels, form a border two pixels thick inside the image
		// edges.
		for (int i = 0; i < 2; i++)
		    g.drawRect( i, i, width - i * 2 - 1, height - i * 2 - 1);
        
        offset = 0;
        state = STATE_OPENING;
    }
    
    public static void beginClose()
    {
        if (state == STATE_OPEN)
        {
            // Closing starts from half the larger side, the size at which the square covers the
            // whole banner: a 56x20 banner starts from 28.
            offset = ( width > height ? width : height ) / 2;
            state = STATE_CLOSING;
        }
    }
    
    public static void update()
    {
        switch ( state )
        {
        case STATE_OPENING:
            // For a 56-wide banner, offset goes 8, 16, 24, 32, and the banner opens on the fourth
            // update because 32 >= 28.
            if ( (offset += 8) >= ( width > height ? width / 2 : height / 2 ) )         
                state = STATE_OPEN;
        break;
        case STATE_OPEN:
            // The countdown is tested before it is decremented, so starting from 10 the close
            // begins on the eleventh update.
            if ( autoDismiss && countdown -- <= 0 )
                beginClose();
        break;
        case STATE_CLOSING:
            // Closing from 28 goes 20, 12, 4, -4; on that fourth update the image is released.
            if ( (offset -= 8) <= 0 )
            {
                state = STATE_CLOSED;
                banner = null;
                GameCanvas.clearPending();
            }
        }
    }
    
    public static int getState()
    {
        return state;
    }
    
    public static void paint( Graphics g )
    {
        switch ( state )
        {
        case STATE_OPENING:
        case STATE_CLOSING:
            // During animation the dice are drawn first and the clipped part of the banner is
            // painted over them.
            Backgammon.drawDice( g );
            
			 // show only a square of the banner around its centre
			g.setClip(
					originX + width / 2 - offset,
					originY + height / 2 - offset,
					2 * offset,
					2 * offset
				);
			g.drawImage(banner, originX, originY, Graphics.TOP | Graphics.LEFT);
            
            // restore clip
            g.setClip( 0, 0, 208, 208 );
            
        break;
        case STATE_OPEN:
            // restore clip
            g.setClip( 0, 0, 208, 208 );
            
            // draw dialog
            g.drawImage(banner, originX, originY, Graphics.TOP | Graphics.LEFT);
        break;
        case STATE_CLOSED:
            // do nothing
        }
    }
}
