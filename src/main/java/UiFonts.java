/*
 * One small bold system font shared by every user of this interface.
 */
import javax.microedition.lcdui.Font;

public interface UiFonts
{
	Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
}
