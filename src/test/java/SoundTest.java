import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Test;

public class SoundTest
{
    /**
     * Load phase 4 makes a player of each of the 11 records of /s.dat; the main menu starts the
     * music, record 0; Sound off stops it and keeps it quiet, Sound on starts it again, and a
     * device that goes away silences the game.
     */
    @Test
    public void menuMusicFollowsTheSoundSetting() throws Exception
    {
        GameCanvas game = Driver.fresh();
        Player[] players = (Player[]) Driver.get(game, "players");
        assertEquals(11, players.length);
        assertSame(players[0], Driver.get(game, "currentPlayer"));
        assertEquals(Player.STARTED, players[0].getState());
        
        for (int i = 0; i < 3; i++)
        {
            Driver.press(Driver.DOWN);
        }
        
        Driver.press(Driver.FIRE);
        assertEquals(0, game.soundLevel);
        assertNull(Driver.get(game, "currentPlayer"));
        assertTrue(players[0].getState() != Player.STARTED);
        
        Driver.press(Driver.FIRE);
        assertEquals(20, game.soundLevel);
        assertEquals(Player.STARTED, players[0].getState());
        
        game.playerUpdate(players[0], "deviceUnavailable", null);
        game.stopSound();
        Driver.press(Driver.FIRE);
        Driver.press(Driver.FIRE);
        assertNull(Driver.get(game, "currentPlayer"));
    }
}
