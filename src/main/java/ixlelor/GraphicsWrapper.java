package ixlelor;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Draws through a MIDP Graphics. Colours come as 0xAARRGGBB and keep their low 24 bits; images,
 * regions and strings are placed by their top left corner.
 */
public final class GraphicsWrapper
{
    private final Graphics graphics;
    
    public GraphicsWrapper(Graphics graphics)
    {
        this.graphics = graphics;
    }
    
    public final void setColor(int color)
    {
        graphics.setColor(color & 0xffffff);
    }
    
    public final void setClip(int x, int y, int w, int h)
    {
        graphics.setClip(x, y, w, h);
    }
    
    public final void fillRect(int x, int y, int w, int h)
    {
        graphics.fillRect(x, y, w, h);
    }
    
    public final void drawRect(int x, int y, int w, int h)
    {
        graphics.drawRect(x, y, w, h);
    }
    
    public final void drawImage(Image image, int x, int y)
    {
        graphics.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
    }
    
    /**
     * Copies the w by h region at srcX, srcY of image to x, y, untransformed.
     */
    public final void drawRegion(Image image, int x, int y, int srcX, int srcY, int w, int h)
    {
        graphics.drawRegion(image, srcX, srcY, w, h, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
    }
    
    public final void setFont(Font font)
    {
        graphics.setFont(font);
    }
    
    public final void drawChars(char[] chars, int offset, int length, int x, int y, int anchor)
    {
        graphics.drawChars(chars, offset, length, x, y, anchor);
    }
    
    public final void drawChar(char c, int x, int y, int anchor)
    {
        graphics.drawChar(c, x, y, anchor);
    }
    
    public final void drawString(String text, int x, int y)
    {
        graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
