/*
 * Measures and draws text with up to four BitmapFont instances, using for each character the first
 * added font that contains it and falling back to the first font. Measuring goes through
 * findGlyph. Drawing keeps the chosen font in currentGlyph and searches again only when that font
 * lacks the next character. In drawString, '$' switches a filled background on and '^' switches it
 * off; neither character is drawn or counted in stringWidth.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class CompositeFont
{
	/**
	 * Static, so a '$' with no closing '^' leaves every later string highlighted, in this and any
	 * other instance.
	 */
	public static boolean highlight = false;
	
	private BitmapFont[] glyphs = new BitmapFont[4];
	private int glyphCount = 0;
	private BitmapFont currentGlyph = null;
	private int clipX, clipY, clipWidth, clipHeight;
	
	public final void addGlyph(BitmapFont f)
	{
		// Fonts past the fourth are dropped. Each accepted add resets the cached font to the first
		// one.
		if (glyphCount < glyphs.length)
		{
			glyphs[glyphCount++] = f;
			currentGlyph = glyphs[0];
		}
	}
	
	public final int charWidth(char ch)
	{
		return glyphs[findGlyph(ch)].charWidth(ch);
	}
	
	private int charHeight(char ch)
	{
		return glyphs[findGlyph(ch)].glyphHeight;
	}
	
	/**
	 * Taken from the first font only, whichever fonts the characters of a line actually use.
	 */
	public final int lineHeight()
	{
		return glyphs[0].glyphHeight;
	}
	
	public final int stringWidth(String s)
	{
	    int i = 0;
	    int l = s.length();
	    int r = 0;
	    for(; l --> 0;)
	    {
	    	char c = s.charAt(i ++);
	    	if (c != '$' && c != '^') r += charWidth(c);
	    }
	    return r;
	}
	
    /**
     * Uses the font of the first character alone; an empty string throws at charAt(0).
     */
    public final int stringHeight(String s)
    {
        return charHeight(s.charAt(0));
    }
	
	/**
	 * Returns 0 when no font claims the character, so unknown characters are measured with the
	 * first font.
	 */
	private int findGlyph(char c)
	{
		for (int i = 0; i < glyphCount; i ++)
			if (glyphs[i].contains(c))
				return i;
		return 0;
	}
	
    private void selectGlyph(char c)
    {
        for (int i = 0; i < glyphCount; i ++)
            if (glyphs[i].contains(c))
            {
                currentGlyph = glyphs[i];
                return;
            }
        currentGlyph = glyphs[0];
    }
    
    private void drawChar(Graphics g, int x, int y, char ch)
    {
        clipX = g.getClipX();
        clipY = g.getClipY();
        clipWidth = g.getClipWidth();
        clipHeight = g.getClipHeight();
        // The search runs only on a font change, so a run of characters from one font skips the
        // loop.
        if (!currentGlyph.contains(ch))
            selectGlyph(ch);
        
        // Skips characters lying wholly outside the clip: with clip x 0 to 208 and an 8-pixel
        // character, x from -8 up to 208 is still drawn.
        if (x  > clipX + clipWidth ||
            y  > clipY + clipHeight ||
            x  < clipX - currentGlyph.charWidth(ch) || 
            y  < clipY - currentGlyph.glyphHeight)
            return;
        
        currentGlyph.drawChar(g, x, y, ch);
        // Puts back the clip read at the start, so the caller's clip holds after each character
        // whatever the font's drawChar sets.
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

	public final void drawString(Graphics g, int cx, int y, String s)
	{
		int	x = cx;
		int l = s.length();
		for(int i = 0; i < l; i ++)
		{
		    char c = s.charAt(i);
		    if (c == '$')
		    {
		        highlight = true;
		        continue;
		    }
		    if (c == '^')
		    {
		        highlight = false;
		        continue;
		    }
			if (highlight)
			{
				// The box is one pixel taller than the character and is filled before the glyph,
				// so the glyph lands on top of it.
				g.setColor(0x5CA47B);
				g.fillRect(x, y, charWidth(c), charHeight(c) + 1 );
			}
			drawChar(g, x, y, c);
			x += charWidth(c);
		}
	}
}
