/*
 * Loads up to four ads, each with a description, an optional image and an optional URL, from the
 * MIDlet's application properties, or from two built-in entries when the debug flag is set. It
 * then shows one ad at a time on a 176 by 220 screen. load must run first, because it stores the
 * MIDlet, the message and the slot count that every other static method reads. move and reset pick
 * the current slot, hasUrl and launch act on that slot's URL, and drawAd or drawMessage paint
 * through the given painter and the canvas text layout.
 */
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import ixlelor.Painter;

public final class AdCarousel {
    private static final boolean localMode = GameScreen.showDebug;
    private static String[] localDescs;
    private static String[] localImages;
    private static String[] localUrls;
    private static MIDlet midlet;
    private static int index;
    private static String message;
    /**
     * Number of usable slots. It doubles as load's loop variable, so an early return leaves it at
     * the first slot that was not kept: 2 in debug mode, and 4 if every slot loads.
     */
    private static int count;
    private static final String[] descs = new String[4];
    private static final String[] imageNames = new String[4];
    private static final String[] urls = new String[4];
    private static final Image[] images = new Image[4];
    /**
     * layoutText fills this array, and both draw methods read element 0 as the height of the
     * laid-out text.
     */
    private static final int[] textSize = new int[32];

    static {
        if (localMode) {
            localDescs = new String[]{"x", "y"};
            localImages = new String[]{null, null};
            localUrls = new String[]{"http://www.studio.example/terces/secretstuff.wml", "http://www.studio.example/terces/secretstuff.wml"};
        }
    }
    
    public static void load(MIDlet midlet, String[] descs, String message) throws IOException {
        AdCarousel.midlet = midlet;
        AdCarousel.message = message;
        
        for (count = 0; count < 4; ++count) {
            if (localMode && count >= 2) {
                return;
            }
            
            if (localMode) {
                AdCarousel.descs[count] = localDescs[count];
            } else {
                AdCarousel.descs[count] = midlet.getAppProperty("NAMCO-AD-Desc" + count);
            }
            if (AdCarousel.descs[count] != null) {
                // A purely numeric description is an index into the supplied strings.
                boolean isNumber = true;
                
                char[] chars = AdCarousel.descs[count].toCharArray();
                for (int n = chars.length; --n >= 0;) {
                    if (!Character.isDigit(chars[n])) {
                        isNumber = false;
                        break;
                    }
                }
                
                if (isNumber) {
                    // For example, a description of "2" is replaced by the caller's descs[2].
                    AdCarousel.descs[count] = descs[Integer.parseInt(AdCarousel.descs[count])];
                }
            }
            if (localMode) {
                imageNames[count] = localImages[count];
            } else {
                imageNames[count] = midlet.getAppProperty("NAMCO-AD-Img" + count);
            }
            if (localMode) {
                urls[count] = localUrls[count];
            } else {
                urls[count] = midlet.getAppProperty("NAMCO-AD-URL" + count);
            }
            // A slot with neither text nor image ends loading, even if it has a URL. That slot and
            // every later one stay outside count, so they are never shown.
            if (AdCarousel.descs[count] == null && imageNames[count] == null) {
                return;
            }
            if (imageNames[count] != null) {
                // An IOException from loading the image leaves load with count still at this slot.
                images[count] = Image.createImage(imageNames[count]);
            }
        }
    }
        
    public static int getCount() {
        return count;
    }
    
    public static boolean hasUrl() {
        return urls[index] != null;
    }
    
    public static void launch(boolean toBackground) {
        try {
            Display display = Display.getDisplay(midlet);
            if (toBackground) {
                // In MIDP, passing null to setCurrent asks the platform to move the application to
                // the background before the URL is opened.
                display.setCurrent(null);
            }
            midlet.platformRequest(urls[index]);
        } catch (Exception e) {
            // ignored
        }
    }
    
    public static void reset() throws IOException {
        setIndex(0);
    }
    
    public static void move(int direction) throws IOException {
        // The index wraps only once, so the step must lie between -count and count. With count 3,
        // index 2 plus 1 gives 3, which wraps to 0.
        index += direction;
        if (index < 0) {
            index += count;
        }
        if (index >= count) {
            index -= count;
        }
        setIndex(index);
    }
    
    private static void setIndex(int index) throws IOException {
        AdCarousel.index = index;
    }
    
    public static void drawAd(Painter painter, GameCanvas gameCanvas, TextRenderer f) {
        painter.setColor(0xFF000000);
        painter.fillRect(0, 0, 176, 220);
        painter.drawRect(0, 0, 176, 220);
        
        String desc = descs[index];
        Image image = images[index];
        
        int totalHeight = 0;
        if (desc != null) {
            gameCanvas.layoutText(f, desc, 136, textSize, 1);
            totalHeight += textSize[0];
        }
        if (image != null) {
            totalHeight += image.getHeight();
        }
        
        // The 200 pixels left over are split into thirds when there are both an image and text,
        // and into halves otherwise. For example, an image 60 high and text 40 high give extraY
        // 100: the image starts at 48 and the text at 141.
        int extraY = 200 - totalHeight;
        int y = extraY / ((desc != null && image != null) ? 3 : 2);
        y += 15;
        
        if (image != null) {
            painter.drawImage(image, 88 - (image.getWidth() >> 1), y);
            y += image.getHeight();
            y += extraY / ((desc != null && image != null) ? 3 : 2);
        }
        
        if (desc != null) {
            // The text wraps at width 136 and starts at x 20, which centres it in the 176-pixel
            // width.
            gameCanvas.drawText(painter, f, desc, textSize, 20, y);
        }
    }
        
    public static void drawMessage(Painter painter, GameCanvas gameCanvas, TextRenderer f) {
        painter.setColor(0xFF000000);
        painter.fillRect(0, 0, 176, 220);
        painter.drawRect(0, 0, 176, 220);
        
        gameCanvas.layoutText(f, message, 136, textSize, 1);
        // This centres the message vertically around y 115.
        gameCanvas.drawText(painter, f, message, textSize, 20, 115 - (textSize[0] >> 1));
    }
}
