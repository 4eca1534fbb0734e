import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator's headless launcher (240x320 device, in-memory record store)
 * and drives its canvas with MIDP key codes, the way the emulator's keyboard does.
 */
public final class Driver
{
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    public static GameCanvas game;
    private static boolean launched;
    
    /**
     * Starts the MIDlet, or starts it again after it ended, and waits for its canvas.
     */
    public static GameCanvas start() throws Exception
    {
        if (game != null && MIDletBridge.getCurrentMIDlet() != null)
        {
            stop();
        }
        
        game = null;
        
        if (launched)
        {
            ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        }
        else
        {
            launched = true;
            Headless.main(new String[] { "--device", "org/microemu/device/large/device.xml", "--appclassloader", "system", "Main", "--propertiesjad", "src/main/midlet/MANIFEST.MF" });
        }
        
        long end = System.currentTimeMillis() + 20000;
        
        while (game == null && System.currentTimeMillis() < end)
        {
            Thread.sleep(20);
            Object current = Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
            
            if (current instanceof GameCanvas)
            {
                game = (GameCanvas) current;
            }
        }
        
        return game;
    }
    
    /**
     * Starts the MIDlet and takes it through the language menu (English), the splashes and the
     * title prompt to the main menu.
     */
    public static GameCanvas toMainMenu() throws Exception
    {
        start();
        waitFor("language menu", () -> game.state == 30 && game.currentMenu == 5);
        press(FIRE);
        waitFor("title prompt", () -> game.state == 8);
        press('5');
        waitFor("main menu", () -> game.state == 30 && game.currentMenu == 0);
        return game;
    }
    
    /**
     * The main menu of a game without progress.
     */
    public static GameCanvas fresh() throws Exception
    {
        clearSave();
        return toMainMenu();
    }
    
    /**
     * From a game without progress: New game, the intro reward, the map and the title card of
     * level 1, into play.
     */
    public static GameCanvas enterLevelOne() throws Exception
    {
        fresh();
        press(FIRE);
        waitFor("reward screen", () -> game.state == 5);
        press(FIRE);
        waitFor("map", () -> game.state == 9);
        press(FIRE);
        waitFor("title card", () -> game.state == 12);
        press(FIRE);
        waitFor("play", () -> game.state == 1);
        return game;
    }
    
    public interface Condition
    {
        boolean holds() throws Exception;
    }
    
    /**
     * Waits up to 20 seconds for the condition, cutting short the game's own waits (splashes).
     */
    public static void waitFor(String what, Condition condition) throws Exception
    {
        long end = System.currentTimeMillis() + 20000;
        
        while (!condition.holds())
        {
            if (System.currentTimeMillis() > end)
            {
                throw new AssertionError("timed out waiting for " + what + " (state " + game.state + ")");
            }
            
            game.delay = 0;
            Thread.sleep(20);
        }
    }
    
    /**
     * Presses and releases a key, then waits for the game thread to take it.
     */
    public static void press(int keyCode) throws Exception
    {
        game.keyPressed(keyCode);
        Thread.sleep(120);
        game.keyReleased(keyCode);
        Thread.sleep(400);
    }
    
    public static void type(String digits) throws Exception
    {
        for (int i = 0; i < digits.length(); i++)
        {
            press(digits.charAt(i));
        }
    }
    
    /**
     * A field of the game, private or not.
     */
    public static Object get(Object owner, String name) throws Exception
    {
        Class<?> type = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        
        while (true)
        {
            try
            {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(owner instanceof Class ? null : owner);
            }
            catch (NoSuchFieldException ex)
            {
                type = type.getSuperclass();
                
                if (type == null)
                {
                    throw ex;
                }
            }
        }
    }
    
    public static void set(Object owner, String name, Object value) throws Exception
    {
        Class<?> type = owner.getClass();
        Field field = null;
        
        while (field == null)
        {
            try
            {
                field = type.getDeclaredField(name);
            }
            catch (NoSuchFieldException ex)
            {
                type = type.getSuperclass();
            }
        }
        
        field.setAccessible(true);
        field.set(owner, value);
    }
    
    /**
     * Ends a running MIDlet (which saves) and deletes the saved game, so that the next start
     * begins without progress.
     */
    public static void clearSave() throws Exception
    {
        if (game != null && MIDletBridge.getCurrentMIDlet() != null)
        {
            stop();
        }
        
        try
        {
            MIDletBridge.getRecordStoreManager().deleteRecordStore("save");
        }
        catch (Exception ex)
        {
        }
    }
    
    /**
     * Ends the MIDlet the way the platform does and waits for its loop to save and stop.
     */
    public static void stop() throws Exception
    {
        final Thread thread = (Thread) get(game, "gameThread");
        MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet()).destroyApp(true);
        
        if (thread != null)
        {
            thread.join(5000);
        }
    }
}
