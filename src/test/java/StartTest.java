import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest
{
    /**
     * Splashes, the language menu, the loading phases and the title prompt lead to the main menu.
     */
    @Test
    public void startLeadsThroughTitlePromptToMainMenu() throws Exception
    {
        GameCanvas game = Driver.toMainMenu();
        assertTrue(game.gameStarted);
        assertEquals("New game", game.menuItems[0]);
        assertEquals(0, game.selectedItem);
    }
}
