import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The extra commands typed as four digits (GameCanvas.extraCommandKeys rows, raised by the key
 * table as onCommand(7, row, 0)).
 */
public class ExtraCommandTest
{
    /**
     * 1004 in play puts the player on the goal: the banner shows and the map follows with level 2
     * unlocked.
     */
    @Test
    public void clearCommandFinishesLevel() throws Exception
    {
        GameCanvas game = Driver.enterLevelOne();
        Driver.type("1004");
        assertEquals(16, Actor.player.state);
        Driver.waitFor("result banner", () -> game.state == 4);
        Driver.waitFor("map", () -> game.state == 9);
        assertEquals(1, game.score);
    }
    
    /**
     * 0929 on the main menu starts passcode entry: other keys are swallowed, two digits give the
     * level number, 00 queues nothing and leaves score at -1, and 61 resets score to 0.
     */
    @Test
    public void passcodeOpensMapAtLevel() throws Exception
    {
        GameCanvas game = Driver.fresh();
        Driver.type("0929");
        assertEquals(0, game.passcodeState);
        Driver.press(Driver.DOWN);
        assertEquals(0, game.selectedItem);
        Driver.type("15");
        Driver.waitFor("map", () -> game.state == 9);
        assertEquals(0, game.worldIndex);
        assertEquals(14, game.levelIndex);
        assertEquals(14, game.score);
        
        Thread.sleep(500);
        Driver.press(Driver.SOFT_RIGHT);
        Driver.waitFor("main menu", () -> game.state == 30 && game.currentMenu == 0);
        // A second 0929 starts entry again, and does not hold 2909 halfway.
        Driver.type("092900");
        assertEquals(-1, game.score);
        assertEquals(-1, game.passcodeState);
        assertEquals(-1, game.pendingLevel);
        assertTrue(game.state == 30 && game.currentMenu == 0);
        
        Driver.type("092961");
        assertEquals(0, game.score);
        assertTrue(game.state == 30 && game.currentMenu == 0);
    }
    
    /**
     * 0104 on the main menu walks every reward screen with fire, then returns to the main menu
     * without touching progress.
     */
    @Test
    public void rewardCommandWalksAllRewards() throws Exception
    {
        GameCanvas game = Driver.fresh();
        Driver.type("0104");
        
        for (int stage = 0; stage < 5; stage++)
        {
            final int expected = stage;
            Driver.waitFor("reward " + stage, () -> game.state == 5 && game.rewardStage == expected);
            Driver.press(Driver.FIRE);
        }
        
        Driver.waitFor("main menu", () -> game.state == 30 && game.currentMenu == 0);
        assertEquals(0, game.score);
    }
    
    /**
     * 2909 on the main menu plays the move award up to ten moves, then returns to the main menu.
     */
    @Test
    public void awardCommandPlaysMoveAward() throws Exception
    {
        GameCanvas game = Driver.fresh();
        Driver.type("2909");
        Driver.waitFor("coin animation", () -> game.state == 10);
        Driver.waitFor("award shown", () -> game.state == 11);
        assertEquals(10, Driver.get(game, "maxMoves"));
        Driver.waitFor("main menu", () -> game.state == 30 && game.currentMenu == 0);
        assertEquals(0, game.score);
    }
    
    /**
     * 3909 on the main menu toggles the debug overlay flag each time.
     */
    @Test
    public void debugCommandTogglesOverlay() throws Exception
    {
        Driver.fresh();
        boolean before = GameCanvas.debugMode;
        Driver.type("3909");
        assertEquals(!before, GameCanvas.debugMode);
        Driver.type("3909");
        assertEquals(before, GameCanvas.debugMode);
    }
    
    /**
     * The clear command does nothing on the main menu, and the main menu commands do nothing in
     * play.
     */
    @Test
    public void commandsIgnoredOffTheirScreen() throws Exception
    {
        GameCanvas menu = Driver.fresh();
        Driver.type("1004");
        assertTrue(menu.state == 30 && menu.currentMenu == 0);
        
        GameCanvas game = Driver.enterLevelOne();
        boolean overlay = GameCanvas.debugMode;
        Driver.type("0104092929093909");
        assertEquals(1, game.state);
        assertEquals(-1, game.passcodeState);
        assertEquals(overlay, GameCanvas.debugMode);
        assertNotEquals(16, Actor.player.state);
    }
}
