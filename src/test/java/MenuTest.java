import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

public class MenuTest
{
    private static String selected(GameCanvas game)
    {
        return game.menuItems[game.selectedItem];
    }
    
    private static void assertSoftKeys(GameCanvas game, int left, int right)
    {
        assertEquals(left, game.getSoftKey(0));
        assertEquals(right, game.getSoftKey(1));
    }
    
    /**
     * Language choice: the language menu lists langs.bin, and Deutsch loads de_menu.bin.
     */
    @Test
    public void secondLanguageLoadsItsOwnStrings() throws Exception
    {
        Driver.clearSave();
        final GameCanvas game = Driver.start();
        Driver.waitFor("language menu", () -> game.state == 30 && game.currentMenu == 5);
        assertArrayEquals(new String[] { "English", "Deutsch" }, game.menuItems);
        Driver.press(Driver.DOWN);
        Driver.press(Driver.FIRE);
        Driver.waitFor("title prompt", () -> game.state == 8);
        Driver.press('5');
        Driver.waitFor("main menu", () -> game.state == 30 && game.currentMenu == 0);
        assertArrayEquals(new String[] { "Neues Spiel", "Hilfe", "Info", "Ton: an", "Mehr Spiele", "Beenden" }, game.menuItems);
    }
    
    /**
     * Main menu: arrows move the selection and wrap at both ends; fire and the left soft key pick.
     */
    @Test
    public void arrowsMoveAndFireOrLeftSoftKeyPicks() throws Exception
    {
        GameCanvas game = Driver.fresh();
        Driver.press(Driver.UP);
        assertEquals("Exit", selected(game));
        Driver.press(Driver.DOWN);
        assertEquals("New game", selected(game));
        Driver.press(Driver.DOWN);
        Driver.press(Driver.DOWN);
        assertEquals("About", selected(game));
        Driver.press(Driver.FIRE);
        assertEquals(40, game.state);
        assertEquals(1, game.dialogKind);
        Thread.sleep(500);
        Driver.press(Driver.SOFT_LEFT);
        assertEquals(30, game.state);
        Driver.press(Driver.UP);
        assertEquals("Help", selected(game));
        Thread.sleep(500);
        Driver.press(Driver.SOFT_LEFT);
        assertEquals(40, game.state);
        assertEquals(0, game.dialogKind);
    }
    
    /**
     * Help: dialog 0 scrolls down with DOWN, and the left soft key closes it onto the main menu
     * with Help selected.
     */
    @Test
    public void helpScrollsAndClosesOntoHelpItem() throws Exception
    {
        GameCanvas game = Driver.fresh();
        Driver.press(Driver.DOWN);
        Driver.press(Driver.FIRE);
        assertEquals(40, game.state);
        assertEquals(0, game.dialogKind);
        assertEquals(2, game.getScrollFlags());
        Driver.press(Driver.DOWN);
        assertEquals(1, game.getScrollFlags() & 1);
        Thread.sleep(500);
        Driver.press(Driver.SOFT_LEFT);
        assertEquals(30, game.state);
        assertEquals(0, game.currentMenu);
        assertEquals("Help", selected(game));
    }
    
    /**
     * About: the dialog text carries the manifest's MIDlet-Version in place of %version%.
     */
    @Test
    public void aboutShowsManifestVersion() throws Exception
    {
        GameCanvas game = Driver.fresh();
        Driver.press(Driver.DOWN);
        Driver.press(Driver.DOWN);
        Driver.press(Driver.FIRE);
        assertEquals(1, game.dialogKind);
        String text = (String) Driver.get(game, "dialogText");
        assertTrue(text, text.indexOf("1.0.0") >= 0);
        assertTrue(text, text.indexOf("%version%") < 0);
    }
    
    /**
     * Sound: picking it flips soundLevel and the label with the item kept selected, and the
     * setting is saved in record 0 and read back after a restart.
     */
    @Test
    public void soundToggleIsSavedAcrossRestart() throws Exception
    {
        GameCanvas game = Driver.fresh();
        assertEquals(20, game.soundLevel);
        Driver.press(Driver.UP);
        Driver.press(Driver.UP);
        Driver.press(Driver.UP);
        assertEquals("Sound: on", selected(game));
        Driver.press(Driver.FIRE);
        assertEquals(0, game.soundLevel);
        assertEquals("Sound: off", selected(game));
        game = Driver.toMainMenu();
        DataInputStream record = new DataInputStream(new ByteArrayInputStream(game.readRecord(0)));
        record.readInt();
        record.readInt();
        assertEquals(0, record.readInt());
        assertEquals(0, game.soundLevel);
        assertEquals("Sound: off", game.menuItems[3]);
        Driver.press(Driver.UP);
        Driver.press(Driver.UP);
        Driver.press(Driver.UP);
        Driver.press(Driver.FIRE);
        assertEquals(20, game.soundLevel);
        assertEquals("Sound: on", selected(game));
        game = Driver.toMainMenu();
        assertEquals(20, game.soundLevel);
    }
    
    /**
     * Exit: the question opens on No; No goes back with Exit selected, Yes ends the MIDlet.
     */
    @Test
    public void exitNoReturnsAndYesEnds() throws Exception
    {
        GameCanvas game = Driver.fresh();
        Driver.press(Driver.UP);
        Driver.press(Driver.FIRE);
        assertEquals(3, game.currentMenu);
        assertEquals("No", selected(game));
        Driver.press(Driver.FIRE);
        assertEquals(0, game.currentMenu);
        assertEquals("Exit", selected(game));
        Driver.press(Driver.FIRE);
        Driver.press(Driver.UP);
        assertEquals("Yes", selected(game));
        Thread thread = (Thread) Driver.get(game, "gameThread");
        Driver.press(Driver.FIRE);
        thread.join(5000);
        assertFalse(thread.isAlive());
    }
    
    /**
     * More games: slides browse and wrap, soft keys follow the slide's link, fire asks, the right
     * soft key goes back and the left one opens the link and ends the MIDlet.
     */
    @Test
    public void moreGamesBrowsesAndOpensLink() throws Exception
    {
        GameCanvas game = Driver.fresh();
        Driver.press(Driver.UP);
        Driver.press(Driver.UP);
        assertEquals("More games", selected(game));
        Driver.press(Driver.FIRE);
        assertEquals(50, game.state);
        assertEquals(3, AdManager.getCount());
        assertEquals(0, Driver.get(AdManager.class, "index"));
        assertSoftKeys(game, 6, 2);
        Driver.press(Driver.UP);
        assertEquals(2, Driver.get(AdManager.class, "index"));
        assertSoftKeys(game, 2, -1);
        Driver.press(Driver.DOWN);
        Driver.press(Driver.DOWN);
        assertEquals(1, Driver.get(AdManager.class, "index"));
        assertSoftKeys(game, 6, 2);
        Driver.press(Driver.FIRE);
        assertEquals(51, game.state);
        assertSoftKeys(game, 1, 2);
        Thread.sleep(500);
        Driver.press(Driver.SOFT_RIGHT);
        assertEquals(50, game.state);
        Driver.press(Driver.FIRE);
        Thread.sleep(500);
        Thread thread = (Thread) Driver.get(game, "gameThread");
        Driver.press(Driver.SOFT_LEFT);
        assertEquals(6, game.state);
        thread.join(5000);
        assertFalse(thread.isAlive());
    }
    
    /**
     * Resume screen: hiding the canvas during play shows state 7, and key 0 goes back to play.
     */
    @Test
    public void hiddenPlayShowsResumeScreenAndZeroReturns() throws Exception
    {
        final GameCanvas game = Driver.fresh();
        Driver.press(Driver.FIRE);
        Driver.waitFor("reward", () -> game.state == 5);
        Driver.press(Driver.FIRE);
        Driver.waitFor("map", () -> game.state == 9);
        Driver.press(Driver.FIRE);
        Driver.waitFor("title card", () -> game.state == 12);
        Driver.press(Driver.FIRE);
        Driver.waitFor("play", () -> game.state == 1);
        Display display = Display.getDisplay((Main) Driver.get(game, "midlet"));
        display.setCurrent(new Form("other"));
        Thread.sleep(300);
        display.setCurrent(game);
        Driver.waitFor("resume screen", () -> game.state == 7);
        assertEquals(1, game.returnState);
        Driver.press('0');
        assertEquals(1, game.state);
    }
    
    /**
     * measureText: breaks at spaces to fit the width and at '\n', keeps an over-wide first word,
     * gives height and line count, and centres lines with last argument 1. A non-zero layout mode
     * gives every glyph but the space the cell width of 'W'.
     */
    @Test
    public void measureTextWrapsBreaksAndCentres() throws Exception
    {
        GameCanvas game = Driver.fresh();
        TextRenderer font = GameCanvas.fontNormal;
        int[] m = new int[32];
        String text = "aaa bbb ccc";
        int width = font.stringWidth("aaa bbb");
        game.measureText(font, text, width, m, 1);
        assertEquals(2, m[1]);
        assertEquals(2 * font.lineSpacing, m[0]);
        int centre = width - font.stringWidth("ccc") >> 1;
        assertArrayEquals(new int[] { 0, 7, 0, 8, 11, centre }, Arrays.copyOfRange(m, 2, 8));
        game.measureText(font, "ab\n\ncd", 200, m, 0);
        assertEquals(3, m[1]);
        assertEquals(3 * font.lineSpacing, m[0]);
        assertArrayEquals(new int[] { 0, 2, 0, 3, 3, 0, 4, 6, 0 }, Arrays.copyOfRange(m, 2, 11));
        game.measureText(font, "abcdefgh ij", 1, m, 0);
        assertEquals(2, m[1]);
        assertEquals(8, m[3]);
        TextRenderer cells = new TextRenderer(-1, 0);
        cells.layoutMode = 2;
        assertEquals(2 * TextRenderer.font.charWidth('W') + cells.spaceWidth, cells.stringWidth("i ."));
    }
}
