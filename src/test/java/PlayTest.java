import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Play from the main menu: new game, the level map, levels, the move award, rewards, the in-game
 * menu, pause and the saved progress.
 */
public class PlayTest
{
    private GameCanvas game;
    
    /**
     * Starts without progress and takes New game and the intro reward to the map at level 1.
     */
    private void newGameToMap() throws Exception
    {
        fresh();
        Driver.press(Driver.FIRE);
        Driver.waitFor("intro reward", () -> game.state == 5);
        Driver.press(Driver.FIRE);
        waitForState(9);
    }
    
    private void fresh() throws Exception
    {
        game = Driver.fresh();
    }
    
    private void waitForState(int state) throws Exception
    {
        Driver.waitFor("state " + state, () -> game.state == state);
    }
    
    /**
     * Presses a soft key, after the few frames in which a new soft key ignores presses.
     */
    private void soft(int key) throws Exception
    {
        Thread.sleep(500);
        Driver.press(key);
    }
    
    /**
     * Enters the level under the map piece and waits for play, through its title card if any.
     */
    private void enterLevel() throws Exception
    {
        Driver.press(Driver.FIRE);
        Driver.waitFor("level", () -> game.state == 1 || game.state == 12);
        
        if (game.state == 12)
        {
            Driver.press(Driver.FIRE);
        }
        
        waitForState(1);
    }
    
    /**
     * Presses an arrow on the map and waits for the piece to stop. Returns whether it set off: a
     * step takes about a second, so it is still under way when the press returns (a gate that
     * leads nowhere would put the piece back on its cell).
     */
    private boolean walk(int key) throws Exception
    {
        Driver.press(key);
        boolean moving = (Integer) Driver.get(game, "moveSteps") > 0;
        Driver.waitFor("piece to stop", () -> (Integer) Driver.get(game, "moveSteps") == 0);
        return moving;
    }
    
    /**
     * Opens the in-game menu and picks its item at index.
     */
    private void pickInGameMenu(int index) throws Exception
    {
        soft(Driver.SOFT_LEFT);
        Driver.waitFor("in-game menu", () -> game.state == 30 && game.currentMenu == 2);
        
        for (int i = 0; i < index; i++)
        {
            Driver.press(Driver.DOWN);
        }
        
        Driver.press(Driver.FIRE);
    }
    
    /**
     * Passcode entry from the main menu: 0929, then the level number in two digits.
     */
    private void passcode(String level) throws Exception
    {
        Driver.type("0929");
        Driver.waitFor("passcode entry", () -> game.passcodeState == 0);
        Driver.type(level);
        waitForState(9);
    }
    
    /**
     * Without progress New game goes straight to the intro reward and on to the map at level 1;
     * with progress it asks first, and Yes starts over.
     */
    @Test
    public void newGameStartsAtIntroRewardOrAsksWhenThereIsProgress() throws Exception
    {
        fresh();
        assertEquals("New game", game.menuItems[0]);
        Driver.press(Driver.FIRE);
        waitForState(5);
        assertEquals(0, game.rewardStage);
        Driver.press(Driver.FIRE);
        waitForState(9);
        assertEquals(0, game.worldIndex);
        assertEquals(0, game.levelIndex);
        
        enterLevel();
        Driver.type("1004");
        waitForState(9);
        assertEquals(1, game.score);
        soft(Driver.SOFT_RIGHT);
        Driver.waitFor("main menu", () -> game.state == 30 && game.currentMenu == 0);
        assertEquals("New game", game.menuItems[1]);
        Driver.press(Driver.DOWN);
        Driver.press(Driver.FIRE);
        Driver.waitFor("new game question", () -> game.state == 30 && game.currentMenu == 4);
        assertEquals(1, game.selectedItem);
        Driver.press(Driver.UP);
        Driver.press(Driver.FIRE);
        Driver.waitFor("intro reward", () -> game.state == 5);
        assertEquals(0, game.rewardStage);
        assertEquals(0, game.score);
    }
    
    /**
     * On the map the arrows walk the piece along the paths to unlocked levels only; the gate to
     * the previous world is closed in world 0 and the next-world gate opens after all 20 levels.
     */
    @Test
    public void mapWalksToUnlockedLevelsAndGatesOpenByProgress() throws Exception
    {
        newGameToMap();
        assertFalse(walk(Driver.LEFT));
        assertFalse(walk(Driver.RIGHT));
        assertEquals(3, game.cellCol);
        assertEquals(4, game.cellRow);
        assertEquals(0, game.levelIndex);
        
        // Level 2 unlocked by setting the score, rather than playing level 1 first.
        game.score = 1;
        assertTrue(walk(Driver.RIGHT));
        assertEquals(4, game.cellCol);
        assertEquals(1, game.levelIndex);
        
        soft(Driver.SOFT_RIGHT);
        Driver.waitFor("main menu", () -> game.state == 30 && game.currentMenu == 0);
        passcode("20");
        assertEquals(19, game.levelIndex);
        assertFalse(walk(Driver.RIGHT));
        assertEquals(6, game.cellCol);
        assertEquals(0, game.worldIndex);
        
        // All 20 levels of world 0 finished, set by the score rather than played.
        game.score = 20;
        assertTrue(walk(Driver.RIGHT));
        assertEquals(1, game.worldIndex);
        assertEquals(0, game.levelIndex);
        assertEquals(3, game.cellCol);
        assertEquals(4, game.cellRow);
    }
    
    /**
     * Fire on the map enters level 1 through its title card; walking to the goal shows the banner
     * and back on the map level 2 is unlocked.
     */
    @Test
    public void finishingLevelOneUnlocksLevelTwo() throws Exception
    {
        newGameToMap();
        Driver.press(Driver.FIRE);
        waitForState(12);
        Driver.press(Driver.FIRE);
        waitForState(1);
        int[] keys = { Driver.DOWN, Driver.LEFT, Driver.LEFT, Driver.LEFT, Driver.DOWN, Driver.DOWN, Driver.DOWN };
        
        for (int key : keys)
        {
            Driver.press(key);
        }
        
        Driver.waitFor("banner", () -> game.state == 4);
        assertTrue(game.levelWon);
        waitForState(9);
        assertEquals(1, game.score);
        assertEquals(0, game.levelIndex);
    }
    
    /**
     * Running out of moves shows the out-of-moves banner and returns to the map at the same level
     * without unlocking the next.
     */
    @Test
    public void outOfMovesReturnsToMapWithoutUnlocking() throws Exception
    {
        game = Driver.enterLevelOne();
        // The last move used up by setting movesLeft, rather than arranging a hit by an enemy.
        Driver.set(game, "movesLeft", 0);
        Driver.waitFor("banner", () -> game.state == 4);
        assertFalse(game.levelWon);
        waitForState(9);
        assertEquals(0, game.score);
        assertEquals(0, game.levelIndex);
    }
    
    /**
     * Finishing a level below the move limit of the progress plays the move award, which raises
     * maxMoves by one, before the map.
     */
    @Test
    public void moveAwardRaisesMaxMoves() throws Exception
    {
        newGameToMap();
        // Progress set by the score: 5 allows (5 + 1) / 6 + 1 = 2 moves, maxMoves is 1.
        game.score = 5;
        enterLevel();
        assertEquals(1, Driver.get(game, "maxMoves"));
        Driver.type("1004");
        Driver.waitFor("move award", () -> game.state == 10);
        Driver.waitFor("move award end", () -> game.state == 11);
        waitForState(9);
        assertEquals(2, Driver.get(game, "maxMoves"));
    }
    
    /**
     * Finishing the furthest level so the score reaches 20, 40 or 60 shows reward 1, 2 or 3; after
     * the last come stage 4 and the main menu with the score at 59.
     */
    @Test
    public void rewardsShowAtTwentyFortyAndSixty() throws Exception
    {
        fresh();
        // The move limit set to its cap, so no move award comes before the rewards.
        Driver.set(game, "maxMoves", 6);
        String[] levels = { "20", "40", "60" };
        
        for (int i = 0; i < 3; i++)
        {
            passcode(levels[i]);
            enterLevel();
            Driver.type("1004");
            waitForState(5);
            assertEquals(i + 1, game.rewardStage);
            assertEquals(20 * (i + 1), game.score);
            Driver.press(Driver.FIRE);
            
            if (i < 2)
            {
                waitForState(9);
                soft(Driver.SOFT_RIGHT);
                Driver.waitFor("main menu", () -> game.state == 30 && game.currentMenu == 0);
            }
        }
        
        Driver.waitFor("last reward", () -> game.state == 5 && game.rewardStage == 4);
        Driver.press(Driver.FIRE);
        Driver.waitFor("main menu", () -> game.state == 30 && game.currentMenu == 0);
        assertEquals(59, game.score);
    }
    
    /**
     * Each item of the in-game menu does its job: Continue, Restart level, Level info (only on
     * levels with a title card), Level map and Main menu.
     */
    @Test
    public void inGameMenuItemsDoTheirJobs() throws Exception
    {
        game = Driver.enterLevelOne();
        byte[][] loaded = new byte[9][];
        
        for (int x = 0; x < 9; x++)
        {
            loaded[x] = game.cells[x].clone();
        }
        
        soft(Driver.SOFT_LEFT);
        Driver.waitFor("in-game menu", () -> game.state == 30 && game.currentMenu == 2);
        assertArrayEquals(new String[] { "Continue", "Restart level", "Level info", "Level map", "Main menu" }, game.menuItems);
        Driver.press(Driver.FIRE);
        waitForState(1);
        
        Driver.press(Driver.DOWN);
        Driver.waitFor("a step", () -> Actor.player.tileY == 6);
        game.cells[0][1] = (byte) (game.cells[0][1] + 1);
        pickInGameMenu(1);
        waitForState(12);
        assertArrayEquals(loaded, game.cells);
        assertEquals(5, Actor.player.tileY);
        Driver.press(Driver.FIRE);
        waitForState(1);
        
        pickInGameMenu(2);
        waitForState(12);
        Driver.press(Driver.FIRE);
        waitForState(1);
        
        pickInGameMenu(3);
        waitForState(9);
        
        // Level 2 unlocked by setting the score; it has no title card.
        game.score = 1;
        walk(Driver.RIGHT);
        enterLevel();
        soft(Driver.SOFT_LEFT);
        Driver.waitFor("in-game menu", () -> game.state == 30 && game.currentMenu == 2);
        assertArrayEquals(new String[] { "Continue", "Restart level", "Level map", "Main menu" }, game.menuItems);
        Driver.press(Driver.UP);
        Driver.press(Driver.FIRE);
        Driver.waitFor("main menu", () -> game.state == 30 && game.currentMenu == 0);
    }
    
    /**
     * In play the right soft key pauses and the left one resumes.
     */
    @Test
    public void softKeysPauseAndResume() throws Exception
    {
        game = Driver.enterLevelOne();
        soft(Driver.SOFT_RIGHT);
        waitForState(2);
        soft(Driver.SOFT_LEFT);
        waitForState(1);
    }
    
    /**
     * Progress is saved when the game stops: after a restart the main menu offers Continue, which
     * opens the map at the furthest level.
     */
    @Test
    public void continueAfterRestartOpensFurthestLevel() throws Exception
    {
        game = Driver.enterLevelOne();
        Driver.type("1004");
        waitForState(9);
        game = Driver.toMainMenu();
        assertEquals("Continue", game.menuItems[0]);
        Driver.press(Driver.FIRE);
        waitForState(9);
        assertEquals(1, game.score);
        assertEquals(1, game.levelIndex);
    }
    
    /**
     * finishLevel unlocks only the furthest level: a replay of level 20 (through the open gate back
     * to world 0) leaves the score at 20 and shows no reward again.
     */
    @Test
    public void onlyTheFurthestLevelUnlocks() throws Exception
    {
        fresh();
        // The move limit set to its cap, so no move award comes first.
        Driver.set(game, "maxMoves", 6);
        passcode("21");
        assertEquals(20, game.score);
        assertTrue(walk(Driver.LEFT));
        assertEquals(0, game.worldIndex);
        assertEquals(19, game.levelIndex);
        enterLevel();
        Driver.type("1004");
        Driver.waitFor("banner", () -> game.state == 4);
        waitForState(9);
        assertEquals(20, game.score);
        assertEquals(19, game.levelIndex);
    }
}
