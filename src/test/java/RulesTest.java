import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.lang.reflect.Method;
import java.util.zip.CRC32;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * Rules the jobs rest on, checked on boards written into a game idling on the main menu, where
 * the game thread leaves the board and the actors alone.
 */
public class RulesTest
{
    /**
     * Rows 1 to 8 filled with value, row 0 and visited cleared.
     */
    private static void fill(GameCanvas game, int value)
    {
        for (int x = 0; x < 9; x++)
        {
            for (int y = 0; y < 9; y++)
            {
                game.cells[x][y] = (byte) (y == 0 ? 0 : value);
                game.visited[x][y] = false;
            }
        }
    }
    
    /**
     * canMove needs an open exit, an allowed unvisited neighbour on the grid that opens back;
     * canStep stops at row 0, the grid's edge and walls.
     */
    @Test
    public void moveAndStepRules() throws Exception
    {
        GameCanvas game = Driver.toMainMenu();
        fill(game, 0);
        
        for (int d = 0; d < 4; d++)
        {
            int x = 4 + GameCanvas.dx[d], y = 4 + GameCanvas.dy[d];
            game.cells[4][4] = (byte) (1 << d);
            game.cells[x][y] = (byte) GameCanvas.bitMasks[d];
            assertTrue("dir " + d, game.canMove(4, 4, d));
            game.cells[x][y] = (byte) (15 & ~GameCanvas.bitMasks[d]);
            assertFalse("no way back, dir " + d, game.canMove(4, 4, d));
            game.cells[4][4] = (byte) (15 & ~(1 << d));
            game.cells[x][y] = 15;
            assertFalse("closed exit, dir " + d, game.canMove(4, 4, d));
            game.cells[x][y] = 0;
        }
        
        game.cells[4][4] = 17;
        int[] targets = { 0, 15, 16, 17, 18, 19, 20, 21 };
        boolean[] allowed = { false, true, false, true, true, false, false, false };
        
        for (int i = 0; i < targets.length; i++)
        {
            game.cells[5][4] = (byte) targets[i];
            assertEquals("target " + targets[i], allowed[i], game.canMove(4, 4, 1));
        }
        
        game.visited[5][4] = true;
        assertFalse(game.canMove(4, 4, 1));
        game.cells[8][4] = 15;
        assertFalse(game.canMove(8, 4, 1));
        game.cells[4][0] = 15;
        assertFalse(game.canMove(4, 0, 0));
        
        assertTrue(game.canStep(4, 2, 0));
        assertFalse(game.canStep(4, 1, 0));
        assertFalse(game.canStep(4, 8, 2));
        assertFalse(game.canStep(0, 4, 3));
        game.cells[3][4] = 19;
        assertFalse(game.canStep(4, 4, 3));
    }
    
    /**
     * placeStart takes the empty cell of rows 1 to 8, else a stone, else fails; placeEndStone turns
     * an empty cell into a stone with a type-4 actor, and does nothing without one.
     */
    @Test
    public void startAndEndStonePlacement() throws Exception
    {
        GameCanvas game = Driver.toMainMenu();
        fill(game, 1);
        game.cells[3][6] = 0;
        Actor actor = new Actor();
        assertTrue(game.placeStart(actor));
        assertEquals(21, game.cells[3][6]);
        assertEquals(3, actor.tileX);
        assertEquals(6, actor.tileY);
        assertEquals(2, actor.state);
        assertEquals(6 * 24, actor.restPixelY);
        
        game.cells[7][2] = 15;
        assertTrue(game.placeStart(actor));
        assertEquals(21, game.cells[7][2]);
        assertEquals(7, actor.tileX);
        assertEquals(2, actor.tileY);
        assertFalse(game.placeStart(actor));
        
        Actor.resetPool();
        game.cells[2][5] = 0;
        game.placeEndStone();
        assertEquals(15, game.cells[2][5]);
        assertEquals(1, Driver.get(Actor.class, "poolCount"));
        Actor stone = ((Actor[]) Driver.get(Actor.class, "pool"))[0];
        assertEquals(4, stone.type);
        assertEquals(2, stone.tileX);
        assertEquals(5, stone.tileY);
        
        game.placeEndStone();
        assertEquals(1, Driver.get(Actor.class, "poolCount"));
        
        for (int x = 0; x < 9; x++)
        {
            assertEquals("row 0 stays off the board", 0, game.cells[x][0]);
        }
    }
    
    /**
     * The "more games" index wraps both ways over the three slots the manifest loads.
     */
    @Test
    public void adIndexWraps() throws Exception
    {
        Driver.toMainMenu();
        assertEquals(3, AdManager.getCount());
        AdManager.reset();
        int[] steps = { -1, 1, 1, 1, 1 };
        int[] indexes = { 2, 0, 1, 2, 0 };
        boolean[] links = { false, true, true, false, true };
        
        for (int i = 0; i < steps.length; i++)
        {
            AdManager.advance(steps[i]);
            assertEquals(indexes[i], Driver.get(AdManager.class, "index"));
            assertEquals(links[i], AdManager.hasLink());
        }
    }
    
    /**
     * patchPalette leaves a PNG with valid chunk CRCs that decodes in the new colours.
     */
    @Test
    public void patchedPaletteDecodesInNewColours() throws Exception
    {
        Driver.start();
        DataInputStream in = new DataInputStream(GameCanvas.class.getResourceAsStream("/chars.dat"));
        byte[][] records = new byte[7][];
        
        for (int i = 0; i < 7; i++)
        {
            records[i] = new byte[in.readInt()];
            in.readFully(records[i]);
        }
        
        in.close();
        byte[] png = records[6];
        int[] rgb = new int[1];
        Image.createImage(png, 0, png.length).getRGB(rgb, 0, 1, 0, 0, 1, 1);
        assertEquals(0xc83c3c, rgb[0] & 0xffffff);
        
        Method patch = GameCanvas.class.getDeclaredMethod("patchPalette", byte[].class, byte[].class);
        patch.setAccessible(true);
        patch.invoke(null, png, records[0]);
        
        for (int i = 8; i < png.length;)
        {
            int length = (png[i] & 255) << 24 | (png[i + 1] & 255) << 16 | (png[i + 2] & 255) << 8 | png[i + 3] & 255;
            CRC32 crc = new CRC32();
            crc.update(png, i + 4, length + 4);
            int end = i + 8 + length;
            int stored = (png[end] & 255) << 24 | (png[end + 1] & 255) << 16 | (png[end + 2] & 255) << 8 | png[end + 3] & 255;
            assertEquals("CRC at " + i, (int) crc.getValue(), stored);
            i = end + 4;
        }
        
        Image.createImage(png, 0, png.length).getRGB(rgb, 0, 1, 0, 0, 1, 1);
        assertEquals(0xffff8c8c, rgb[0]);
    }
    
    /**
     * showSoftKey puts an id first and moves the old one second; hideSoftKey closes the gap and
     * ignores ids not shown.
     */
    @Test
    public void softKeySlotOrder() throws Exception
    {
        GameCanvas game = Driver.toMainMenu();
        game.setSoftKeys(new int[] { 2, -1 });
        game.showSoftKey(6);
        assertArrayEquals(new int[] { 6, 2 }, new int[] { game.getSoftKey(0), game.getSoftKey(1) });
        game.showSoftKey(6);
        game.hideSoftKey(4);
        assertArrayEquals(new int[] { 6, 2 }, new int[] { game.getSoftKey(0), game.getSoftKey(1) });
        game.hideSoftKey(6);
        assertArrayEquals(new int[] { 2, -1 }, new int[] { game.getSoftKey(0), game.getSoftKey(1) });
        game.showSoftKey(6);
        game.hideSoftKey(2);
        assertArrayEquals(new int[] { 6, -1 }, new int[] { game.getSoftKey(0), game.getSoftKey(1) });
    }
}
