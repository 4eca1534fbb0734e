import javax.microedition.lcdui.Font;

public interface UiFonts
{
	/**
	 * Raw MIDP constants: system face, bold style, small size.
	 */
	Font font = Font.getFont(0, 1, 8);
}
