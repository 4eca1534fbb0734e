/*
 * Draws and measures text in one font with an optional one-pixel outline, either as a whole run or
 * one character at a time in fixed-width cells. drawString and drawSubstring turn the text into a
 * char array. drawChars then turns the anchor into a top-left point, using the same width rules as
 * stringWidth. drawAligned draws either the whole array at once or each glyph through drawChar,
 * which returns the next pen position.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextRenderer
{
    public static final Font  font = UiFonts.font;
    public int textHeight = 13;
    public int offsetX = 0;
    public int spaceWidth = font.charWidth(' ');
    public int lineSpacing = 12 + 4;
    /**
     * Zero uses the font's own widths for the whole run. Any other value lays text out per
     * character: 2 centres a glyph in its cell, 3 right-aligns it, and other values leave it at
     * the cell's left edge.
     */
    public int layoutMode = 0;
    /**
     * When this is null in a non-zero layout mode, every character except space takes the cell
     * width. Otherwise only characters found in this array do.
     */
    private char[] spacedChars = null;
    private int spacedWidth;
    private int color;
    private int outlineColor;


    public TextRenderer(int color, int outline)
    {
        this.color = color;
        this.outlineColor = outline;
        // Spaced characters all advance by the width of 'W', so a narrower glyph leaves a gap in
        // its cell and a wider one overflows it.
        spacedWidth = font.charWidth('W');
    }

    public final int stringWidth(String text)
    {
        char[] chars = text.toCharArray();
        return measureChars(chars, 0, text.length());
    }

    private int measureChars(char[] chars, int offset, int length)
    {
        int resW = 0;
        if (layoutMode == 0)
        {
            resW = font.charsWidth(chars, offset, length);
        } else
        {
            // Counts down length times while offset walks forward, summing the per-character
            // widths from charWidth.
            for (int i = length; --i >= 0;)
            {
                resW += charWidth(chars[offset]);
                offset++;
            }

        }
        return resW;
    }

    public final int charWidth(char c)
    {
        int resW = font.charWidth(c);
        // Space never takes the cell width.
        boolean spacing = layoutMode != 0
                && c != ' ';
        if (spacing && spacedChars != null)
        {
            spacing = false;
            for (int j = spacedChars.length; --j >= 0;)
            {
                if (spacedChars[j] == c)
                {
                    spacing = true;
                    break;
                }
            }

        }
        if (spacing)
        {
            resW = spacedWidth;
        }
        return resW;
    }

    public final void drawString(ixlelor.GraphicsWrapper g, String text, int x, int y, int anchor)
    {
        char[] chars = text.toCharArray();
        drawChars(g, chars, x, y, anchor);
    }

    public final void drawSubstring(ixlelor.GraphicsWrapper g, String text, int offset, int length, int x, int y, int anchor)
    {
        char[] chars = text.substring(offset, offset + length).toCharArray();
        drawChars(g, chars, x, y, anchor);
    }

    private void drawChars(ixlelor.GraphicsWrapper g, char[] chars, int x, int y, int anchor)
    {
        // HCENTER, VCENTER, RIGHT and BOTTOM are the anchors that shift the origin.
        // LEFT, TOP and BASELINE skip the measuring and draw at x, y unchanged.
        if ((anchor & (Graphics.HCENTER | Graphics.VCENTER | Graphics.RIGHT | Graphics.BOTTOM)) > 0)
        {
            // Example: a 60-pixel run anchored HCENTER at x 120 starts at x 90, and VCENTER with
            // textHeight 13 moves y up by 6 through integer division.
            int textWidth = measureChars(chars, 0, chars.length);
            if ((anchor & Graphics.RIGHT) > 0)
            {
                x -= textWidth;
            } else if ((anchor & Graphics.HCENTER) > 0)
            {
                x -= textWidth / 2;
            }
            if ((anchor & Graphics.BOTTOM) > 0)
            {
                y -= textHeight;
            } else if ((anchor & Graphics.VCENTER) > 0)
            {
                y -= textHeight / 2;
            }
        }
        drawAligned(g, chars, x, y);
    }

    private void drawAligned(ixlelor.GraphicsWrapper g, char[] chars, int x, int y)
    {
        int len = chars.length;
        if (layoutMode == 0)
        {
            // Both drawing paths raise the text by 5 pixels before drawing at its TOP edge.
            y -= 5;
            g.setFont(font);
            // A zero outline colour means no outline. Otherwise the text is drawn four times, one
            // pixel left, right, up and down, and then once in the main colour on top.
            if (outlineColor != 0)
            {
                g.setColor(outlineColor);
                // TOP|LEFT, because alignment was already resolved into x and y.
                g.drawChars(chars, 0, len, x - 1, y, Graphics.TOP | Graphics.LEFT);
                g.drawChars(chars, 0, len, x + 1, y, Graphics.TOP | Graphics.LEFT);
                g.drawChars(chars, 0, len, x, y - 1, Graphics.TOP | Graphics.LEFT);
                g.drawChars(chars, 0, len, x, y + 1, Graphics.TOP | Graphics.LEFT);
            }
            g.setColor(color);
            g.drawChars(chars, 0, len, x, y, Graphics.TOP | Graphics.LEFT);
        } else
        {
            for (int i = 0; i < len; i++)
            {
                x = drawChar(g, chars[i], x, y);
            }

        }
    }

    private int drawChar(ixlelor.GraphicsWrapper g, char c, int x, int y)
    {
        int resX;
        int drawX = x;
        y -= 5;
        if (c == ' ')
        {
            // Spaces draw nothing and advance by the spaceWidth field.
            resX = x + spaceWidth;
        } else
        {
            int chw = font.charWidth(c);
            boolean spacing = layoutMode != 0;
            if (spacing && spacedChars != null)
            {
                spacing = false;
                for (int j = spacedChars.length; --j >= 0;)
                {
                    if (spacedChars[j] == c)
                    {
                        spacing = true;
                        break;
                    }
                }

            }
            if (spacing)
            {
                // Example: with a cell of 11 and a glyph of 5, extra is 6, so mode 2 shifts the
                // glyph right by 3 and mode 3 by 6. A glyph wider than the cell gives a negative
                // extra and shifts left.
                int extra = spacedWidth - chw;
                switch (layoutMode)
                {
                    case 2:
                        drawX += extra >> 1;
                        break;

                    case 3:
                        drawX += extra;
                        break;
                }
            }
            g.setFont(font);
            if (outlineColor != 0)
            {
                g.setColor(outlineColor);
                g.drawChar(c, drawX - 1, y, Graphics.TOP | Graphics.LEFT);
                g.drawChar(c, drawX + 1, y, Graphics.TOP | Graphics.LEFT);
                g.drawChar(c, drawX, y - 1, Graphics.TOP | Graphics.LEFT);
                g.drawChar(c, drawX, y + 1, Graphics.TOP | Graphics.LEFT);
            }
            g.setColor(color);
            g.drawChar(c, drawX, y, Graphics.TOP | Graphics.LEFT);
            // Spaced characters advance by the full cell whatever offset the glyph was drawn at,
            // so columns stay even.
            resX = spacing ? x + spacedWidth : x + chw;
        }
        return resX;
    }
}
