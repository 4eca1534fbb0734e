/*
 * Holds up to four ad slides read from application properties, or from fixed values in debug mode,
 * and keeps a current slide index. It paints that slide or a plain message onto a 240x320 area and
 * can pass the slide's link to the platform. load must run first, since it sets the midlet,
 * message and count that the other methods read. The paint methods share one measures buffer
 * between each measure and draw call.
 */
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import ixlelor.GraphicsWrapper;

public final class AdManager 
{
	//Test ad data, only set up in test mode
	private static final boolean testMode = GameCanvas.debugMode;
	private static String[] testNames = testMode ? new String[]{"x", "y"} : null;
	private static String[] testImageNames = testMode ? new String[]{null, null} : null;
	private static String[] testUrls = testMode ? new String[]{"http://www.publisher.example/terces/secretstuff.wml", "http://www.publisher.example/terces/secretstuff.wml"} : null;
	
	private static String message;
	
	
	private static MIDlet midlet;
	private static int count;
	private static int index;
	private static final String[] names;
	private static final String[] imageNames;
	private static final String[] urls;
	private static final Image[] images;
	
	private static final int[] measures;
	
	
	//Initializer
	public static void load(MIDlet midlet, String[] strings, String message) throws IOException
	{
		AdManager.midlet = midlet;
		AdManager.message = message;
		
		// count ends as the number of filled slots; e.g. if slot 2 has neither name nor image, the
		// loop stops with count 2.
		for(count = 0; count < names.length; ++count)
		{
			// The test arrays hold only two entries, so later slots would index past them.
			if(testMode == true && count >= 2) break; //restrict number of ads in test
			
			names[count] = testMode ? testNames[count] : midlet.getAppProperty("NAMCO-AD-Desc" + count);
			
			//an all-digit description is an index into the string table
			if(names[count] != null) 
			{
				boolean allDigits = true;
				for(char c: names[count].toCharArray())
				{
					if (Character.isDigit(c) == false) {allDigits = false; break;}
				}
				
				// A description such as "3" is replaced by strings[3].
				if(allDigits == true) names[count] = strings[Integer.parseInt(names[count])];
			}
			
			imageNames[count] = testMode ? testImageNames[count] : midlet.getAppProperty("NAMCO-AD-Img" + count);
			urls[count] = testMode ? testUrls[count] : midlet.getAppProperty("NAMCO-AD-URL" + count);
			
			// Breaking here, before the increment, leaves the empty slot out of count.
			if(names[count] == null && imageNames[count] == null) break;
			
			if(imageNames[count] != null) images[count] = Image.createImage(imageNames[count]);
		}
	}
	
	public static int getCount()
	{
		return count;
	}
	
	public static boolean hasLink()
	{
		return urls[index] != null;
	}
	public static void openLink(boolean signal)
	{
		try
		{
			final Display display = Display.getDisplay(midlet);
			if(signal) display.setCurrent(null);
			// Any failure, including a null link, is silently ignored.
			midlet.platformRequest(urls[index]);
		}
		catch(Exception e) {}
	}
	
	public static void reset() throws IOException
	{
		setIndex(0);
	}
	
	public static void advance(int dir) throws IOException
	{
		index += dir;
		// Wraps one step around count; e.g. count 3, index 0, dir -1 gives -1, then 2.
		if(index < 0) index += count;
		if(index >= count) index -= count;
		setIndex(index);
	}
	
	private static void setIndex(int value) throws IOException
	{
		index = value;
	}
	
	public static void paintSlide(GraphicsWrapper g, BaseCanvas bc, TextRenderer tr)
	{
		g.setColor(0xff000000);
		g.setClip(0, 0, 0xf0, 0x140);
		g.fillRect(0, 0, 0xf0, 0x140);
		
		String name = names[index];
		Image image = images[index];
		
		int offset = 0;
		
		if(name != null)
		{
			// measures[0] is taken as the wrapped height; drawText below reuses these
			// measures.
			bc.measureText(tr, name, 200, measures, 1);
			offset += measures[0];
		}
		
		if(image != null)
		{
			offset += image.getHeight();
		}
		
		// Vertical layout: free space is split into two gaps for one item, three for both, below a
		// 15 pixel top margin. E.g. text 40 high and image 100 high give free 160, space 53, image
		// at y 68 and text at y 221.
		int free = 300 - offset;
		int space = name == null || image == null ? free / 2 : free / 3;
		offset = 15 + space;
		
		if(image != null)
		{
			// Centres the image on x 120, half the 240 pixel width.
			g.drawImage(image, 120 - (image.getWidth() >> 1), offset);
			offset += space + image.getHeight();
		}
		
		if(name != null)
		{
			bc.drawText(g, tr, name, measures, 20, offset);
		}
	}
	
	public static void paintMessage(GraphicsWrapper g, BaseCanvas bc, TextRenderer tr)
	{
		g.setColor(0xff000000);
		g.setClip(0, 0, 0xf0, 0x140);
		g.fillRect(0, 0, 0xf0, 0x140);
		
		bc.measureText(tr, message, 0xc8, measures, 1);
		// Centres the message vertically around y 165.
		bc.drawText(g, tr, message, measures, 20, 0xa5 - (measures[0] >> 1));
	}
	
	
	static
	{
		names = new String[4];
		imageNames = new String[4];
		urls = new String[4];
		images = new Image[4];

		measures = new int[0x20];
	}
}
