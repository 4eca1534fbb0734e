import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import ixlelor.GraphicsWrapper;

/**
 * Full-screen canvas under GameCanvas. It turns MIDP keys into the game's key bits, commands and
 * soft keys, and holds the menu, dialog, wrapped text, resource, record and sound helpers. Key
 * presses are queued on the event thread and acted on in updateTimers, on the game thread.
 * Resource files are records of a 4-byte big-endian length and that many bytes; string files are
 * a 4-byte count and that many writeUTF strings.
 */
public abstract class BaseCanvas extends Canvas implements PlayerListener
{
    private static final Random  random          = new Random();
    /**
     * Key bits by MIDP game action: up, down, left, right and fire.
     */
    private static final int[]   actionBits      = { 0x0400, 0x0800, 0x1000, 0x2000, 0x4000 };
    private static final int[]   gameActions     = { UP, DOWN, LEFT, RIGHT, FIRE };
    public long                  lastFrameTime;
    /**
     * Bits of the keys held this frame, or pressed since the last one: digits 0 to 9 are bits 0
     * to 9, then the game actions.
     */
    public int                   keyState;
    private int                  heldKeys;
    private int                  tappedKeys;
    /**
     * Indexed by command type: the key bit that raises it with a menu or dialog up.
     */
    public int[]                 keyBindings     = new int[7];
    /**
     * Indexed by command type: the soft key id that raises it, -1 for none.
     */
    public int[]                 commandBindings = { -1, -1, -1, -1, -1, -1, -1 };
    private int[]                pendingKeys     = new int[32];
    private int                  pendingCount;
    private int[]                keyEvents       = new int[32];
    private int                  keyEventCount;
    private int[][]              keyTable;
    private int[]                typedKeys       = new int[4];
    private boolean              repeatOn;
    private int                  repeatFrames;
    private int                  repeatDelay;
    private int                  repeatKey;
    private int                  repeatTime;
    private int                  repeatCount;
    private int[]                softKeyDelays;
    private int[]                softKeys        = { -1, -1 };
    private int[]                softKeyLocks    = new int[2];
    /**
     * 0 nothing, 1 a menu and 2 a dialog takes the bound keys.
     */
    private int                  inputMode;
    public int                   currentMenu;
    public String[]              menuItems;
    /**
     * The selected item's index.
     */
    public int                   selectedItem;
    /**
     * The menu's width.
     */
    public int                   menuWidth;
    /**
     * The menu's height.
     */
    public int                   menuHeight;
    private TextRenderer         menuFont;
    private int                  menuItemHeight;
    private boolean              menuWraps;
    public int                   dialogKind;
    private String               dialogText;
    private int[]                dialogMetrics;
    private TextRenderer         dialogFont;
    private int                  dialogLines;
    private int                  dialogTop;
    /**
     * 20 with sound on, 0 with it off.
     */
    public int                   soundLevel;
    private Player[]             players;
    private Player               currentPlayer;
    
    public BaseCanvas(MIDlet midlet)
    {
        setFullScreenMode(true);
    }
    
    public abstract void paint(GraphicsWrapper graphics);
    
    public abstract void onCommand(int commandType, int commandIndex, int commandArg);
    
    public abstract void onSoftKey(int softKey);
    
    public abstract void requestRestart();
    
    public abstract void resetTimer();
    
    public abstract void onDeviceEvent(String event);
    
    protected final void paint(Graphics graphics)
    {
        paint(new GraphicsWrapper(graphics));
    }
    
    protected final void hideNotify()
    {
        requestRestart();
    }
    
    protected final void showNotify()
    {
        resetTimer();
    }
    
    /**
     * Paints one frame before the game thread goes on.
     */
    public final void beginFrame()
    {
        repaint();
        serviceRepaints();
    }
    
    /**
     * Runs on the game thread before input is read: takes the frame's keyState, counts down the
     * soft key locks, repeats a held key and acts on the keys pressed since the last frame.
     */
    public final void updateTimers(int frameDelta)
    {
        keyState = heldKeys | tappedKeys;
        tappedKeys = 0;
        
        for (int i = 0; i < 2; i++)
        {
            if (softKeyLocks[i] > 0)
            {
                softKeyLocks[i]--;
            }
        }
        
        if (repeatOn && (heldKeys & repeatKey) != 0)
        {
            repeatTime += frameDelta;
            
            if (repeatTime >= repeatDelay && ++repeatCount % repeatFrames == 0)
            {
                queueKey(repeatKey);
            }
        }
        
        int key;
        
        while ((key = takeKey()) != 0)
        {
            dispatchKey(key);
        }
    }
    
    private synchronized void queueKey(int key)
    {
        if (pendingCount < pendingKeys.length)
        {
            pendingKeys[pendingCount++] = key;
        }
    }
    
    private synchronized int takeKey()
    {
        return (pendingCount == 0) ? 0 : shiftKey(pendingKeys, pendingCount--);
    }
    
    /**
     * Takes the first of count keys off queue.
     */
    private static int shiftKey(int[] queue, int count)
    {
        int key = queue[0];
        System.arraycopy(queue, 1, queue, 0, count - 1);
        return key;
    }
    
    /**
     * Negative keys are soft key slots, -1 the left and -2 the right. A key bound to a command
     * of the menu or dialog that is up raises that command; any other key goes on to
     * nextKeyEvent and the key table.
     */
    private void dispatchKey(int key)
    {
        if (key < 0)
        {
            pressSoftKey(-key - 1);
            return;
        }
        
        if (inputUp(1))
        {
            if (key == keyBindings[0] || key == keyBindings[1])
            {
                int type = (key == keyBindings[0]) ? 0 : 1;
                int count = menuItems.length;
                int next = selectedItem + ((type == 0) ? -1 : 1);
                
                if (menuWraps)
                {
                    next = (next + count) % count;
                }
                
                if (next >= 0 && next < count)
                {
                    selectedItem = next;
                }
                
                onCommand(type, currentMenu, selectedItem);
                return;
            }
            
            if (key == keyBindings[2])
            {
                onCommand(2, currentMenu, selectedItem);
                return;
            }
        }
        else if (inputUp(2) && (key == keyBindings[4] || key == keyBindings[5]))
        {
            int type = (key == keyBindings[4]) ? 4 : 5;
            int top = dialogTop + ((type == 4) ? -1 : 1);
            
            if (top >= 0 && top + dialogLines <= dialogMetrics[1])
            {
                dialogTop = top;
            }
            
            onCommand(type, dialogKind, 0);
            return;
        }
        
        if (keyEventCount < keyEvents.length)
        {
            keyEvents[keyEventCount++] = key;
        }
        
        System.arraycopy(typedKeys, 1, typedKeys, 0, 3);
        typedKeys[3] = key;
        
        for (int row = 0; keyTable != null && row < keyTable.length; row++)
        {
            int i = 4;
            
            while (--i >= 0 && keyTable[row][i] == typedKeys[i])
            {
            }
            
            if (i < 0)
            {
                typedKeys = new int[4];
                onCommand(7, row, 0);
            }
        }
    }
    
    /**
     * A menu or dialog takes the bound keys while it is set up and the left soft key offers its
     * pick or close command, so a screen left without clearMenu does not keep them.
     */
    private boolean inputUp(int mode)
    {
        return inputMode == mode && softKeys[0] >= 0 && softKeys[0] == commandBindings[mode == 1 ? 2 : 6];
    }
    
    /**
     * The soft key in slot runs the command it is bound to where a menu or dialog is up, and
     * otherwise goes to onSoftKey. A key pressed before its delay has run out does nothing.
     */
    private void pressSoftKey(int slot)
    {
        int id = softKeys[slot];
        
        if (id < 0 || softKeyLocks[slot] > 0)
        {
            return;
        }
        
        if (inputMode == 1 && (id == commandBindings[2] || id == commandBindings[3]))
        {
            onCommand((id == commandBindings[2]) ? 2 : 3, currentMenu, selectedItem);
        }
        else if (inputMode == 2 && id == commandBindings[6])
        {
            onCommand(6, dialogKind, 0);
        }
        else
        {
            onSoftKey(id);
        }
    }
    
    /**
     * The next key pressed as a key bit, in order, or 0 when none is left.
     */
    public final int nextKeyEvent()
    {
        return (keyEventCount == 0) ? 0 : shiftKey(keyEvents, keyEventCount--);
    }
    
    /**
     * Digit keys give bits 0 to 9, the others their game action's bit; the soft keys of the
     * device, -6 left and -7 right, give slots 0 and 1.
     */
    private int keyBit(int keyCode)
    {
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9)
        {
            return 1 << (keyCode - KEY_NUM0);
        }
        
        if (keyCode == -6 || keyCode == -7)
        {
            return keyCode + 5;
        }
        
        int action = 0;
        
        try
        {
            action = getGameAction(keyCode);
        }
        catch (Exception ex)
        {
        }
        
        for (int i = 0; i < 5; i++)
        {
            if (gameActions[i] == action)
            {
                return actionBits[i];
            }
        }
        
        return 0;
    }
    
    protected void keyPressed(int keyCode)
    {
        int bit = keyBit(keyCode);
        
        if (bit > 0)
        {
            heldKeys |= bit;
            tappedKeys |= bit;
            repeatKey = bit;
            repeatTime = 0;
            repeatCount = 0;
        }
        
        if (bit != 0)
        {
            queueKey(bit);
        }
    }
    
    protected final void keyReleased(int keyCode)
    {
        int bit = keyBit(keyCode);
        
        if (bit > 0)
        {
            heldKeys &= ~bit;
        }
    }
    
    public final void bindKey(int[] table, int value, int commandType)
    {
        table[commandType] = value;
    }
    
    /**
     * Each row holds four key bits; typing them in order raises command 7 with the row's index.
     */
    public final void setKeyTable(int[][] table)
    {
        keyTable = table;
    }
    
    /**
     * A key held for delay milliseconds repeats every frames frames while on is non-zero.
     */
    public final void setKeyRepeat(int on, int frames, int delay)
    {
        repeatOn = on != 0;
        repeatFrames = frames;
        repeatDelay = delay;
    }
    
    /**
     * Soft key ids 0 to count - 1; delays holds the frames each id waits, once shown, before a
     * press counts.
     */
    public final void initSoftKeys(int count, int[] delays)
    {
        softKeyDelays = delays;
    }
    
    public final void setSoftKeys(int[] keys)
    {
        softKeys[0] = keys[0];
        softKeys[1] = keys[1];
    }
    
    public final void refreshSoftKeys()
    {
        for (int i = 0; i < 2; i++)
        {
            softKeyLocks[i] = (softKeys[i] >= 0 && softKeyDelays != null) ? softKeyDelays[softKeys[i]] : 0;
        }
    }
    
    /**
     * The soft key id in slot 0 (left) or 1 (right), or -1.
     */
    public final int getSoftKey(int slot)
    {
        return softKeys[slot];
    }
    
    /**
     * Puts id in the first slot, moving the one there to the second.
     */
    public final void showSoftKey(int id)
    {
        if (softKeys[0] != id)
        {
            softKeys[1] = softKeys[0];
            softKeys[0] = id;
        }
    }
    
    /**
     * Takes id out, moving the second slot's key into the first if it was there.
     */
    public final void hideSoftKey(int id)
    {
        if (softKeys[0] == id)
        {
            softKeys[0] = softKeys[1];
            softKeys[1] = -1;
        }
        else if (softKeys[1] == id)
        {
            softKeys[1] = -1;
        }
    }
    
    /**
     * Sets up menu menuIndex with its items, one under the other, gap pixels apart; menuWidth
     * and menuHeight become its width and height. With wraps the selection runs round the ends.
     */
    public final void setupMenu(int menuIndex, String[] items, TextRenderer font, int gap, boolean wraps)
    {
        currentMenu = menuIndex;
        menuItems = items;
        selectedItem = 0;
        menuFont = font;
        menuItemHeight = font.lineSpacing + gap;
        menuWraps = wraps;
        menuWidth = 0;
        
        for (int i = 0; i < items.length; i++)
        {
            menuWidth = Math.max(menuWidth, font.stringWidth(items[i]));
        }
        
        menuHeight = items.length * menuItemHeight;
        inputMode = 1;
    }
    
    /**
     * The menu or dialog stops taking keys; currentMenu and dialogKind are kept.
     */
    public final void clearMenu()
    {
        inputMode = 0;
    }
    
    /**
     * Draws the items from x, y, each placed across the menu's width by anchor.
     */
    public final void drawMenu(GraphicsWrapper g, int x, int y, int anchor)
    {
        for (int i = 0; i < menuItems.length; i++)
        {
            menuFont.drawString(g, menuItems[i], x + (menuWidth >> 1), y + i * menuItemHeight, anchor);
        }
    }
    
    /**
     * {x, y, w, h} of item index relative to the menu, widened by margin on each side.
     */
    public final int[] getItemBounds(int index, int margin)
    {
        int w = menuFont.stringWidth(menuItems[index]);
        return new int[] { (menuWidth - w >> 1) - margin, index * menuItemHeight - margin, w + 2 * margin, menuFont.textHeight + 2 * margin };
    }
    
    /**
     * Selects the item that shows text, if the menu has one.
     */
    public void selectItem(String text)
    {
        for (int i = 0; i < menuItems.length; i++)
        {
            if (menuItems[i] == text)
            {
                selectedItem = i;
            }
        }
    }
    
    /**
     * Lays text out in metrics at width and shows lines of it at a time; the keys bound to
     * command types 4 and 5 scroll it by a line.
     */
    public final void setupDialog(int kind, String text, int[] metrics, TextRenderer font, int width, int lines)
    {
        dialogKind = kind;
        dialogText = text;
        dialogMetrics = metrics;
        dialogFont = font;
        dialogLines = lines;
        dialogTop = 0;
        measureText(font, text, width, metrics, 0);
        inputMode = 2;
    }
    
    public final void drawDialog(GraphicsWrapper g, int x, int y)
    {
        drawLines(g, dialogFont, dialogText, dialogMetrics, x, y, dialogTop, Math.min(dialogMetrics[1], dialogTop + dialogLines));
    }
    
    /**
     * 1 when more of the dialog's text lies above, 2 when more lies below.
     */
    public final int getScrollFlags()
    {
        return (dialogTop > 0 ? 1 : 0) | (dialogTop + dialogLines < dialogMetrics[1] ? 2 : 0);
    }
    
    /**
     * Breaks text into lines at spaces and line breaks so each fits width. metrics gets the
     * height in 0, the line count in 1, then start, end and x offset of each line; with centred
     * 1 each line is centred in width.
     */
    public final void measureText(TextRenderer font, String text, int width, int[] metrics, int centred)
    {
        int lines = 0;
        int start = 0;
        int length = text.length();
        
        while (start < length)
        {
            int end = start;
            int next = length;
            
            for (int i = start; i <= length; i++)
            {
                char c = (i < length) ? text.charAt(i) : '\n';
                
                if (c == ' ' || c == '\n')
                {
                    // The first word always stays, even when it is wider than width.
                    if (end > start && font.stringWidth(text.substring(start, i)) > width)
                    {
                        break;
                    }
                    
                    end = i;
                    next = i + 1;
                    
                    if (c == '\n')
                    {
                        break;
                    }
                }
            }
            
            int index = 2 + lines * 3;
            metrics[index] = start;
            metrics[index + 1] = end;
            metrics[index + 2] = (centred == 1) ? width - font.stringWidth(text.substring(start, end)) >> 1 : 0;
            lines++;
            start = next;
        }
        
        metrics[0] = lines * font.lineSpacing;
        metrics[1] = lines;
    }
    
    /**
     * Draws the lines measureText laid out, from x, y.
     */
    public final void drawText(GraphicsWrapper g, TextRenderer font, String text, int[] metrics, int x, int y)
    {
        drawLines(g, font, text, metrics, x, y, 0, metrics[1]);
    }
    
    private void drawLines(GraphicsWrapper g, TextRenderer font, String text, int[] metrics, int x, int y, int first, int last)
    {
        for (int line = first; line < last; line++)
        {
            int index = 2 + line * 3;
            font.drawSubstring(g, text, metrics[index], metrics[index + 1] - metrics[index], x + metrics[index + 2], y + (line - first) * font.lineSpacing, Graphics.TOP | Graphics.LEFT);
        }
    }
    
    /**
     * text with every from replaced by to.
     */
    public final String replace(String text, String from, String to)
    {
        StringBuffer result = new StringBuffer();
        int start = 0;
        int found;
        
        while ((found = text.indexOf(from, start)) >= 0)
        {
            result.append(text.substring(start, found)).append(to);
            start = found + from.length();
        }
        
        return result.append(text.substring(start)).toString();
    }
    
    /**
     * A stream on a resource of the suite; IOException where there is none.
     */
    public final DataInputStream openResource(String path) throws IOException
    {
        InputStream in = getClass().getResourceAsStream(path);
        
        if (in == null)
        {
            throw new IOException(path);
        }
        
        return new DataInputStream(in);
    }
    
    public final byte[] readBytes(DataInputStream in) throws IOException
    {
        byte[] data = new byte[in.readInt()];
        in.readFully(data);
        return data;
    }
    
    public final Image readImage(DataInputStream in) throws IOException
    {
        byte[] data = readBytes(in);
        return Image.createImage(data, 0, data.length);
    }
    
    public final void skipEntries(DataInputStream in, int count) throws IOException
    {
        while (--count >= 0)
        {
            in.skipBytes(in.readInt());
        }
    }
    
    public String[] loadStrings(String path) throws IOException
    {
        DataInputStream in = openResource(path);
        String[] strings = new String[in.readInt()];
        
        for (int i = 0; i < strings.length; i++)
        {
            strings[i] = in.readUTF();
        }
        
        in.close();
        return strings;
    }
    
    /**
     * Record id of the game's record store, or null when there is none.
     */
    public final byte[] readRecord(int id)
    {
        try
        {
            RecordStore store = RecordStore.openRecordStore("save", true);
            byte[] data = (store.getNumRecords() > id) ? store.getRecord(id + 1) : null;
            store.closeRecordStore();
            return data;
        }
        catch (Exception ex)
        {
            return null;
        }
    }
    
    /**
     * Writes record id, adding it when it is the next one; true when written.
     */
    public final boolean writeRecord(int id, byte[] data)
    {
        try
        {
            RecordStore store = RecordStore.openRecordStore("save", true);
            
            if (store.getNumRecords() > id)
            {
                store.setRecord(id + 1, data, 0, data.length);
            }
            else
            {
                store.addRecord(data, 0, data.length);
            }
            
            store.closeRecordStore();
            return true;
        }
        catch (Exception ex)
        {
            return false;
        }
    }
    
    /**
     * 0 to n - 1.
     */
    public static int randomInt(int n)
    {
        return random.nextInt(n);
    }
    
    /**
     * Makes a player of each of count records from in, from sound index on; type 0 is MIDI. A
     * sound that no player takes stays silent.
     */
    public final void loadSounds(DataInputStream in, int[] types, int index, int count) throws IOException
    {
        if (players == null)
        {
            players = new Player[types.length];
        }
        
        while (--count >= 0)
        {
            byte[] data = readBytes(in);
            
            try
            {
                players[index] = Manager.createPlayer(new ByteArrayInputStream(data), "audio/midi");
                players[index].addPlayerListener(this);
                players[index].realize();
            }
            catch (Exception ex)
            {
                players[index] = null;
            }
            
            index++;
        }
    }
    
    public final void prefetchSound(int index, int loops)
    {
        try
        {
            players[index].prefetch();
        }
        catch (Exception ex)
        {
        }
    }
    
    /**
     * Starts sound index from its beginning, stopping the one before; loops 0 repeats it until
     * stopped, 1 plays it once. Nothing plays with soundLevel at 0.
     */
    public void playSound(int index, int loops)
    {
        stopSound();
        
        if (soundLevel == 0)
        {
            return;
        }
        
        try
        {
            currentPlayer = players[index];
            currentPlayer.setMediaTime(0);
            currentPlayer.setLoopCount(loops == 0 ? -1 : 1);
            currentPlayer.start();
        }
        catch (Exception ex)
        {
        }
    }
    
    public final void stopSound()
    {
        try
        {
            currentPlayer.stop();
        }
        catch (Exception ex)
        {
        }
        
        currentPlayer = null;
    }
    
    /**
     * The caller has set soundLevel; the players stay made, so the next playSound is heard.
     */
    public final void enableSound()
    {
    }
    
    /**
     * The caller has set soundLevel to 0; what plays now stops.
     */
    public final void disableSound()
    {
        stopSound();
    }
    
    public final void playerUpdate(Player player, String event, Object eventData)
    {
        onDeviceEvent(event);
    }
}
