/*
 * Runs a MIDP puzzle game on a 240 by 320 canvas: start launches a thread whose run loop times
 * each frame with syncFrame, then calls handleInput and updateState, while paint draws whatever
 * the integer state selects. State 20 loads resources one loadStep phase per frame, after which
 * the save record decides between the main menu (30) and an error dialog (40). From the menus play
 * moves to the world map (9), where confirming on a level cell makes loadLevel fill the 9 by 9
 * cells grid from a level file and start play (1). Ending a level runs a sliding banner (4), an
 * optional coin award (10, 11) and reward screens (5), and score, maxMoves and soundLevel persist
 * in record 0. The public methods getCell, setCell, canMove, canStep, placeStart and placeEndStone
 * expose the grid and its visited marks.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import ixlelor.GraphicsWrapper;

public final class GameCanvas extends BaseCanvas implements Runnable
{
    /**
     * Static, so a toggle from command 7 index 4 on the main menu lasts for the rest of the run;
     * paint checks it after drawing every screen.
     */
    public static boolean debugMode       = false;
    /**
     * Being null makes load phase 3 read the version from the MIDlet-Version application property
     * before putting it into strings[15].
     */
    private static final String defaultVersion   = null;
    /**
     * Splash images shown one per loadStep call in phase 2, in this order; imageDelays and
     * bgColors are read at the same index, and index 3 is drawn at a fixed y of 193 rather than
     * centred.
     */
    private static final String[] imagePaths     = { "/javaverified.png", "/misc1.png", "/namco_240.png", "/logo111x105_fullurl_b.png", "/title_240x320.png" };
    /**
     * loadLevel picks background bgIndexes[levelIndex % 2], so even levels use bgImages[0] and odd
     * levels bgImages[1].
     */
    private static final int[] bgIndexes       = { 0, 1 };
    /**
     * Maps levelIndex / 4 % 4 to a panel: levels 0 to 3 use panel 2, 4 to 7 panel 1, 8 to 11 panel
     * 3, 12 to 15 panel 0, and 16 to 19 wrap back to panel 2.
     */
    private static final int[] panelIndexes    = { 2, 1, 3, 0 };
    /**
     * Phase 2 of loadStep stops showing splashes once splashIndex reaches this count.
     */
    private static final int   imageCount        = imagePaths.length;
    /**
     * Milliseconds each splash holds; loadStep copies the value into delay, which run counts down
     * while it skips input and updates. The entry for index 4 is replaced by 0 when that image
     * becomes the state 8 title.
     */
    private static final int[] imageDelays       = { 2000, 2000, 2000, 2000, 3000 };
    /**
     * Screen fill painted behind each splash in states 8 and 20, indexed like imagePaths.
     */
    private static final int[] bgColors        = { -1, -1, -16777216, -16777216, -15487745 };
    /**
     * Background fill for reward stages 0 to 4, indexed by rewardStage in paint's state 5.
     */
    private static final int[] rewardColors    = { -8725505, -6819205, -6168179, -16777216, -6819205 };
    /**
     * Indexed by tile kind 0 to 9; true means drawCells paints the cellImage backdrop before that
     * kind's tile from panelImage.
     */
    private static final boolean[] showsFloor     = { false, false, false, false, true, true, false, false, true, false };
    /**
     * Indexed by cell value 0 to 21, giving the column 0 to 3 that drawCells reads in tileOffsets
     * and tileOffsetY; there are 22 entries, one per cell value.
     */
    public static final int[] tileType        = {0,0, 1,0, 2,0, 1,0, 3,3, 1,3, 2,2, 1,0 ,0,0,0,0,0,0 };
    /**
     * Indexed by cell value 0 to 21. -1 (0xffffffff) marks cells with no tile; other values 0 to 9
     * pick rows of showsFloor, tileOffsets and tileOffsetY.
     */
    public static final int[] tileKind        = {
        0xffffffff,
        0x0000003,
        0x0000003,
        0x0000002,
        0x0000003,
        0x0000000,
        0x0000002,
        0x0000001,
        0x0000003,
        0x0000002,
        0x0000000,
        0x0000001,
        0x0000002,
        0x0000001,
        0x0000001,
        0x0000004,
        0x0000005,
        0x0000007,
        0x0000006,
        0x0000008,
        0x0000009,
        0xffffffff,
    };
    /**
     * Source x in panelImage for [kind][type]. Kinds 0 to 3 vary by type, kinds 4 to 9 use one x
     * for all four. For example cell 8 has kind 3 and type 3, so its 24 by 24 tile comes from x
     * 168 and, through tileOffsetY, y 24.
     */
    public static final int[][] tileOffsets  = {
        { 0, 0, 0, 0 },
        { 24, 72, 48, 24 },
        { 48, 144, 120, 96 },
        { 72, 216, 192, 168 },
        { 96,96,96,96 },
        { 120,120,120,120 },
        { 144,144,144,144 },
        { 168,168,168,168 },
        { 192,192,192 ,192 },
        { 216,216,216,216},
    };
    /**
     * Source y for [kind][type], either 0 or 24, so panelImage holds tiles in two 24-pixel rows;
     * kinds 4 to 9 always use row 0.
     */
    public static final int[][] tileOffsetY  = {
        { 0, 24, 0, 24 },
        { 0, 24, 24, 24 },
        { 0, 24, 24, 24 },
        { 0, 24, 24, 24 },
        { 0, 0, 0, 0,  },
        { 0, 0, 0, 0, },
        { 0, 0, 0, 0, },
        { 0, 0, 0, 0, },
        { 0, 0, 0, 0,},
        { 0, 0, 0, 0, },
    };
    /**
     * Four palette records read in load phase 11 to recolour the gem sheet; set to null once
     * gemImages are built.
     */
    public byte[][] gemPalettes = new byte[4][];
    /**
     * Indexed by map path type from cellTypes, then by direction 0 up, 1 right, 2 down, 3 left as
     * in dx and dy; true means the map piece may leave the cell that way. Type 0 opens right and
     * left, type 1 up and down, and types 2 to 5 are corners, e.g. type 5 opens right and down.
     */
    private static final boolean[][] dirOpen         = { { false, true, false, true }, { true, false, true, false },
            { true, false, false, true }, { false, false, true, true }, { true, true, false, false },
            { false, true, true, false } };
    
    /**
     * Map of 50 cells, 10 per row over 5 rows, indexed col + row * 10 like cellLevels and
     * cellSlots; values are dirOpen rows and -1 means no path.
     */
    private static final int[]     cellTypes    = { -1, -1, -1, 5, 0, 0, 0, 0, 0, 0, -1, -1, -1, 4, 0, 0, 3, -1, -1, -1, -1 , 
      -1, -1, 5, 0, 0, 2, -1, -1, -1, -1, -1,
      -1, 4, 0, 0, 3, -1, -1, -1, 0, 0, 0,
       0, 0, 0, 2, -1, -1, -1,
     };
    /**
     * cellLevels: 0 to 19 is the level on that cell, -1 none, -2 the gate to the previous world
     * and -3 the gate to the next.
     */
    private static final int[]     cellLevels     = { -1, -1, -1, 16, 17, 18, 19, -3, -3, -3, -1, -1, -1, 15, 14, 13,12, -1, -1, -1, -1 , 
      -1, -1, 8, 9, 10, 11, -1, -1, -1, -1, -1,
      -1, 7, 6, 5, 4, -1, -1, -1, -2, -2, -2,
       0,1,2,3, -1, -1, -1,};
    /**
     * Read by drawLevelMap only for path type 0 on the cell of the current level: 1 draws the open
     * path on the left half and the lock on the right half, any other value the reverse.
     */
    private static final int[]     cellSlots    = { -1, -1, -1, 1, 1, 1, 1, -1, -1, -1, -1, -1, -1, 0, 3, 3, 3, -1, -1, -1, -1 , 
      -1, -1, 1, 1, 1, 0, -1, -1, -1, -1, -1,
      -1, 0, 3, 3, 3, -1, -1, -1, -1, -1, -1,
       1, 1, 1, 0, -1, -1, -1,};
    /**
     * Direction vectors for 0 up, 1 right, 2 down, 3 left in screen coordinates; the same
     * numbering serves the map, the cells grid, canMove's side bits and bitMasks.
     */
    public static final int[]      dx = { 0, 1, 0, -1 };
    public static final int[]      dy = { -1, 0, 1, 0 };
    private Main    midlet;
    /**
     * String indices listed per menu 0 to 5. showMenu drops 6 when there is nothing to resume, 23
     * when AdManager has no entries and 42 when the level has no name, and shows 9 in place of 8
     * while sound is off; menu 5 is empty because it lists langNames.
     */
    private static final int[][]   menuItemIds        = {
            { 6, 1, 3, 4, 8, 23, 5 },
            { 8 },
            { 6, 26, 42, 27, 7 },
            { 12, 13 },
            { 12,13 },
            new int[0]
    };
    /**
     * Per menu, the strings index of a label drawn above the list, or -1 for none;
     * bottomLabelIndex gives wrapped text under the list the same way.
     */
    private static final int[]     topLabelIndex   = { -1, 2, -1, 5, 1, -1 };
    private static final int[]     bottomLabelIndex = { -1, -1, -1, 10, 11,-1 };
    private String               topLabel;
    private String               bottomLabel;
    private String               titleText;
    private String               copyrightText;
    private boolean              menuHasBack;
    private int                  menuY;
    private int                  bottomLabelY;
    /**
     * Layout scratch filled by measureText, where element 0 is read as the text height. Titles,
     * dialogs and the bottom menu label share it, so each new measureText replaces the layout of
     * the previous text.
     */
    private int[]                textMetrics     = new int[512];
    /**
     * Separate layout for the state 7 text, measured in setState(7), so other measurements do not
     * disturb it.
     */
    private int[]                resumeMetrics   = new int[64];
    private static final int[]     delays          = { 4, 4, 2, 2, 4, 4, 4 };
    private static final int[]     stepSizes       = { 1, 1, 2, 1, 1, 2, 1 };
    /**
     * Maps soft key ids 0 to 6 to icon frames in softKeyImage; ids 0 and 6 share frame 0.
     */
    private static final int[]     softKeyIconIndex = { 0, 0, 1, 2, 3, 4, 0 };
    public static TextRenderer     fontNormal;
    public static TextRenderer     fontOutlined;
    /**
     * Ten pixels per slot plus one closing pixel, sized from Actor.lifeCounts[11]; drawLifeBar
     * fills one 9-pixel box per slot.
     */
    public static final int        lifeBarWidth    = Actor.lifeCounts[11] * 10 + 1;
    /**
     * This is (240 - lifeBarWidth) >> 1, because shift binds more loosely than subtraction.
     */
    public static final int        lifeBarX        = 240 - lifeBarWidth >> 1;
    /**
     * y of the loading caption in states 8 and 20; the progress bar sits below it at y 148.
     */
    public static final int        centerY         = 127;
    /**
     * One entry per sound chunk in the sound resource; its length sets chunkCount.
     */
    private static final int[]     soundTypes = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
    private static final int       chunkCount      = soundTypes.length;
    /**
     * Equal to chunkCount, so load phase 4 reads every sound in one call and paint's progress bar
     * leaves out the chunk term.
     */
    private static final int       chunksPerFrame  = chunkCount;
    private String               versionString   = defaultVersion;
    private String[]             strings;
    private String[]             localeNames;
    private String[]             langNames;
    private String[]             copyrightStrings;
    private String               localePrefix;
    private static String        levelLabel;
    /**
     * Reward stage to reward image index; stage 3 has none, so paint centres only its text.
     */
    private static final int[]     rewardIndex      = { 0, 1, 2, -1, 3 };
    private static final int[]     rewardTitleIndex = { 17, 18, 19, 20, 21 };
    /**
     * finishLevel shows stage i when score has just risen to levelScoreThresholds[i]: stages 1 to
     * 3 appear at 20, 40 and 60, while the -1 entries never match a raised score, so stages 0 and
     * 4 come only from startNewGame and advanceReward.
     */
    private static final int[]     levelScoreThresholds      = { -1, 20, 40, 60, -1 };
    private static int[]     levelNameIndex   = { 31, 32, 33, 34, 35, 36, 37, 38, 39 };
    /**
     * Global level numbers (world * 20 + level) that carry a named intro; loadLevel finds the
     * position i and shows strings[levelNameIndex[i]].
     */
    private static final int[]     levelIds         = { 0, 2, 3, 4, 59, 6, 20, 40, 49 };
    /**
     * In the shown code it changes only through setState, which also resets frameTime, queues
     * repaints and sets the soft keys.
     */
    public int                 state;
    /**
     * Current loadStep phase 0 to 13; paint's progress bar shows loadPhase - 3 out of 10.
     */
    public int                 loadPhase;
    /**
     * State saved by run before switching to the state 7 screen after requestRestart; keyCode 1 in
     * state 7 uses it to go back.
     */
    public int                 returnState;
    /**
     * Progress counters for phases 4 and 9, kept in fields because those phases repeat across
     * frames.
     */
    private int                  chunksLoaded;
    private int                  imagesLoaded;
    private int                  spriteGroup;
    private byte[]               spriteData;
    /**
     * Set when the reward sequence or the coin award was started from a main-menu command rather
     * than by play; state 11 then returns to the menu and advanceReward leaves score alone.
     * showMenu clears it.
     */
    private boolean              skipped;
    public boolean               gameStarted     = false;
    private Thread               gameThread;
    private boolean              running;
    /**
     * Written by requestRestart, read and cleared by run.
     */
    private boolean              pendingRestart;
    /**
     * 0 before any play, 1 while a level runs and 9 on the map; together with score it decides
     * whether showMenu lists item 6.
     */
    public int resumeMode;
    public int delay;
    /**
     * Milliseconds since the last setState, grown by syncFrame; state 11 waits for it to reach
     * 3000.
     */
    public int frameTime;
    public int frameDelta;
    public Image[] charImages = new Image[12];
    public byte[][] charPalettes;
    /**
     * For each of the 12 character images, the PNG record group in the character resource it is
     * decoded from.
     */
    private static final int[] spriteSheet = { 0, 1, 2, 3, 4, 5, 1, 2, 3, 4, 5, 6 };
    /**
     * -1 decodes the group as stored; 0 to 4 first recolours it with that palette record from
     * charPalettes.
     */
    private static final int[] paletteIndex = { -1, -1, -1, -1, -1, -1, 0, 1, 2, 3, 4, -1 };
    private Image                pendingImage;
    /**
     * Set in phase 5 only when pendingImage exists; drawBoard draws its grid of cell backdrops
     * only when handed this exact wrapper.
     */
    private GraphicsWrapper                  canvasGraphics;
    public Image           backgroundImage;
    public Image[]         bgImages         = new Image[2];
    public Image           rewardImage;
    public Image[]         rewardImages     = new Image[4];
    public Image           panelImage;
    public Image[]         panelImages      = new Image[4];
    private int              panelIndex;
    public Image           headerImage;
    public Image           selectImage;
    public Image           selectHoverImage;
    public Image           selectDoneImage;
    public Image           selectLockImage;
    public Image           selectMarkImage;
    public Image           cellImage;
    public Image        cellHighlightImage;  
    public Image           coinImage;
    public Image           coinSmallImage; 
    public Image           boardImage;
    public Image           arrowImage;
    public Image           softKeyImage;
    /**
     * Image 0 is the gem sheet with its own palette and 1 to 4 are recoloured copies; drawLevelMap
     * uses image limit / 4 and 16-pixel frame limit % 4.
     */
    public Image[]         gemImages         = new Image[5];
    public int               headerOffsetX    = 0;
    public int               headerOffsetY    = 0;
    /**
     * Vertical layout recomputed in load phase 1 from the header height, so the menu box and
     * header image fit the 320-pixel screen together.
     */
    private static int               headerGap        = 8;
    private static int               menuBaseY        = 45;
    private static int               menuEndY         = menuBaseY + 8 + 16 + 11;                  
    private static int               menuStartY       = menuBaseY;     
    /**
     * Level grid indexed [x][y]; rows 1 to 8 come from the level data, and loadLevel clears row 0,
     * which drawCells never draws.
     */
    public byte[][]         cells    = new byte[9][9];
    /**
     * Marks cells already entered; canMove refuses to enter a marked cell, and loadLevel clears
     * all 81 marks.
     */
    public boolean[][]      visited  = new boolean[9][9];
    public boolean          finished;
    /**
     * Per direction, the side bit a target cell must have set to be entered: the side facing back.
     * Moving up (0) needs 0x0004, the down side of the cell above; moving right (1) needs 0x0008,
     * its left side.
     */
    public static final int[] bitMasks = { 0x0004, 0x0008, 0x0001, 0x0002 };
    private Image          cachedImage;
    private Image          pendingLoadImage;
    private int              splashIndex      = -1;
    private boolean          imageReady;
    public boolean         levelWon;
    public int               playTick;
    public int               levelIndex;
    public int               worldIndex;
    public int               pieceScreenX;
    public int               pieceScreenY;
    public int               moveSteps;
    public int               cellCol;
    public int               cellRow;
    public int               moveDir;
    public int               animFrame;
    public int               levelLabelX;
    public int               animX;
    public int               animY;
    public int               targetX;
    public int               targetY;
    public int               animTime;
    public int               titleBoxWidth;
    public int               panelX;
    public int               panelY;
    public int               startX;
    public int               startY;
    public int               imageWidth;
    public int               imageHeight;
    public int               rewardStage;
    public int               titleBoxHeight;
    public int             levelListIndex;
    private static final int[][] extraCommandKeys = {{2,1,1,16},
                                          {1,512,4,512},
                                          {1,2,1,16},
                                          {4,512,1,512},
                                          {8,512,1,512},};
    /**
     * -1 while no code is being typed, otherwise how many digits keyPressed has taken (0 or 1);
     * command 7 index 1 sets it to 0.
     */
    public int               passcodeState    = -1;
    public int[]             passcodeDigits   = new int[2];
    /**
     * The position in this array is the digit value a key stands for.
     */
    public static final int[] passcodeKeys     = { KEY_NUM0, KEY_NUM1, KEY_NUM2, KEY_NUM3, KEY_NUM4, KEY_NUM5, KEY_NUM6, KEY_NUM7, KEY_NUM8, KEY_NUM9 };
    /**
     * Source x of the map piece's walk cycle, picked by (animFrame >> 1) & 3, so each pose holds
     * two frames: 24, 0, 48, 0.
     */
    public final int[] walkFrameX      = { 24, 0, 48, 0 };          
    private DataInputStream      dataStream;
    private boolean              saveFailed       = false;
    private int                  movesLeft;
    private int                  maxMoves;
    public int               score;
    public int                 pendingLevel     = -1;                              
    private int                  scrollX;
    private int                  scrollTargetX;
    private int                  scrollIndex;
    private int                  scrollTimer;            
    private boolean              scrollDone;
    private boolean              scrollForward;
    /**
     * Overshoot of the state 4 banner once it arrives: adding 4, 2, -2, -4 moves it 6 pixels right
     * and back, and subtracting the same steps on the way out moves it 6 pixels left and back.
     */
    private static final int[] scrollSteps      = { 4, 2, -2, -4 };
    /**
     * setState adds 2 and paint subtracts 1 per call. States 5 and 12 draw nothing while it is 0,
     * and states 30 and 40 redraw their content only while it or notifyTimer is above 0.
     */
    private int                  transitionTimer; 
    /**
     * onCommand sets it to 2 for command types 0, 1, 4 and 5, which makes menus and dialogs
     * repaint for two frames.
     */
    private int                  notifyTimer; 
    /**
     * In state 8 the prompt shows for 12 updates and hides for 8.
     */
    private int                  blinkTimer       = 12;
    private boolean              blinkOn          = true;
    private boolean              deviceUnavailable;
    /**
     * Frames left before playSound accepts another sound; run counts it down once per update.
     */
    private int                  soundCooldown;
    public static String                 debugText        = "EMPTY";
    /**
     * Built on the first updateCrc call and reused after.
     */
    private static int[] crcTable         = null;

    /**
     * 11-pixel frames stacked in arrowImage. Paint uses 0 and 1 above and below a list, and 3
     * and 2 left and right of a menu item.
     */
    private void drawArrow(GraphicsWrapper g, int index, int x, int y)
    {
        g.drawRegion(arrowImage, x, y, 0, index * 11, 11, 11);
    }
    
    /**
     * 16-pixel frames stacked in softKeyImage, chosen through softKeyIconIndex.
     */
    private void drawSoftKeyIcon(GraphicsWrapper g, int index, int x, int y)
    {
        g.drawRegion(softKeyImage, x, y, 0, index * 16, 16, 16);
    }
    
    /**
     * Starts in state 20, so the first frames run the loading phases. soundLevel 20 means sound is
     * on until a save record says otherwise.
     */
    public GameCanvas(Main midlet)
    {
        super(midlet);
        this.midlet = midlet;
        // fontNormal passes 0 as its second colour and fontOutlined a second colour as well; the
        // outlined font is used for captions drawn over images.
        fontNormal = new TextRenderer(-65794,0);
        fontOutlined   = new TextRenderer(-65794, -16047824);
        // The key table goes in before state 20 so input mapping exists while the splashes and
        // title run.
        setKeyTable(extraCommandKeys);
        setState(20);
        soundLevel = 20;
    }
    
    /**
     * Returns -1 for coordinates off the 9 by 9 grid, so callers can probe neighbours without
     * their own bounds checks; e.g. getCell(9, 0) gives -1.
     */
    public final int getCell(int x, int y)
    {
        byte cell = -1;
        if (x >= 0 && x < 9 && y >= 0 && y < 9)
        {
            cell = cells[x][y];
        }
        return cell;
    }
    
    /**
     * Writes outside the grid are ignored.
     */
    public final void setCell(int x, int y, byte value)
    {
        if (x >= 0 && x < 9 && y >= 0 && y < 9)
        {
            cells[x][y] = value;
        }
    }
    
    public final void setVisited(int x, int y, boolean value)
    {
        if (x >= 0 && x < 9 && y >= 0 && y < 9)
        {
            visited[x][y] = value;
        }
    }
    
    /**
     * Unlike getCell and setVisited, this expects x and y already within 0 to 8.
     */
    public final boolean isVisited(int x, int y)
    {
        return visited[x][y];
    }
    
    private void updateState()
    {
        // Advances the current screen by one tick after handleInput; states not listed here only
        // wait for input.
        switch (state)
        {
            case 1:
                // Play goes on while the player has not reached state 0x10 and moves remain; when
                // finished is set the game drops into state 2 instead of updating.
                if ((Actor.player.state != 0x10) && (movesLeft > 0))
                {
                    if (finished)
                    {
                        setState(2);
                        return;
                    }
                    
                    Actor.player.update();
                    
                    // Other actors update only if the player update did not just reach state 0x10,
                    // so nothing else moves on the winning frame.
                    if (Actor.player.state != 0x10)
                    {
                        Actor.updateAll();
                    }
                    
                    // Counts update frames within the level; drawGame passes it to Actor.drawAll.
                    playTick++;
                    return;
                }
                
                // levelWon records that the player reached state 0x10 and chooses which banner
                // string, 24 or 25, slides across.
                levelWon = (Actor.player.state == 0x10);
                int index = 25;
                
                if (levelWon)
                {
                    index = 24;
                    playSound(1, 1);
                }
                
                // The banner is centred: scrollTargetX is (240 - width) >> 1, so a 100-pixel
                // banner stops at x 70.
                int width = fontOutlined.stringWidth(strings[index]);
                scrollTargetX = 240 - width >> 1;
                scrollX = scrollTargetX;
                
                // start off-screen to the left, then slide in
                while (scrollX > -width)
                {
                    // Stepping back by 20 keeps scrollX on the slide's 20-pixel lattice: for width
                    // 100 it goes 70, 50 and so on down to -110, and twelve slides of 20 land
                    // exactly on 70.
                    scrollX -= 20;
                }
                
                scrollForward = false;
                scrollDone = false;
                scrollIndex = 0;
                // After the overshoot the banner rests 1400 milliseconds, counted down by
                // frameDelta.
                scrollTimer = 1400;
                setState(4);
                return;
            // Phase one (scrollDone false) slides in 20 pixels a frame, plays the overshoot and
            // rests until scrollTimer runs out; phase two reverses the overshoot and slides right
            // 20 a frame until scrollX passes 260, beyond the 240-pixel screen.
            case 4:
            {
                boolean shouldAdvance = false;
                
                if (!scrollDone)
                {
                    if (scrollForward)
                    {
                        if (scrollIndex < scrollSteps.length)
                        {
                            scrollX += scrollSteps[scrollIndex++];
                        }
                        else
                        {
                            scrollTimer -= frameDelta;
                        }
                    }
                    
                    // Both blocks may run in one frame: the frame that reaches scrollTargetX
                    // clamps there and sets scrollForward, and the overshoot begins on the next
                    // frame.
                    if (!scrollForward)
                    {
                        scrollX += 20;
                        
                        if (scrollX >= scrollTargetX)
                        {
                            scrollX = scrollTargetX;
                            scrollForward = true;
                        }
                    }
                    
                    if (scrollTimer <= 0)
                    {
                        scrollIndex = 0;
                        scrollDone = true;
                    }
                }
                else
                {
                    if (scrollForward)
                    {
                        if (scrollIndex < scrollSteps.length)
                        {
                            scrollX -= scrollSteps[scrollIndex++];
                        }
                        else
                        {
                            scrollForward = false;
                        }
                    }
                    
                    if (!scrollForward)
                    {
                        scrollX += 20;
                    }
                    
                    if (scrollX > 260)
                    {
                        shouldAdvance = true;
                    }
                }
                
                if (shouldAdvance)
                {
                    if (levelWon)
                    {
                        // The limit comes from score before finishLevel raises it: score 11 gives
                        // root 12 and a limit of 12 / 6 + 1 = 3; from root 60 on the limit is 6.
                        int root = score + 1;
                        
                        int moveLimit = (root < 60) ? (root / 6 + 1) : 6;
                        
                        // If maxMoves is already at the limit the award is skipped and the level
                        // finishes straight away.
                        if (maxMoves < moveLimit)
                        {
                            startMoveAward(moveLimit);
                            return;
                        }
                        
                        finishLevel();
                        return;
                    }
                    
                    // A lost level returns to the map at the same world and level, leaving score
                    // unchanged.
                    showMapAt(-1);
                }
                break;
            }
            // Waits until the state 6 screen has been painted twice, then calls
            // AdManager.openLink(false) and ends the application through destroyApp.
            case 6:
                if (transitionTimer == 0)
                {
                    AdManager.openLink(false);
                    midlet.destroyApp(true);
                    return;
                }
                break;
            // Toggles the title prompt; paint shows strings[41] only while blinkOn is true.
            case 8: 
                if ((--blinkTimer) <= 0)
                {
                    blinkOn = !blinkOn;
                    blinkTimer = blinkOn ? 12 : 8;
                    return;
                }
                break;
            // Moves the map piece 4 pixels a frame along moveDir, so a 40-pixel cell step takes 10
            // frames. cellCol and cellRow name the cell the current step began from until
            // advancePlayer moves them on.
            case 9:
            {
                boolean moved = false;
                
                if (moveSteps > 0)
                {
                    int speed = 4;
                    
                    if (speed > moveSteps)
                    {
                        speed = moveSteps;
                    }
                    
                    pieceScreenX += dx[moveDir] * speed;
                    pieceScreenY += dy[moveDir] * speed;
                    moveSteps -= speed;
                    
                    if (moveSteps == 0)
                    {
                        moved = true;
                    }
                }
                
                // When a step completes the piece turns to face down (direction 2) while it rests.
                if (moved)
                {
                    advancePlayer();
                    moveDir = 2;
                }
                
                // Runs on every frame, also at rest, so the walk pose keeps cycling.
                animFrame++;
                return;
            }
            case 10:
                if (animTime > 30)
                {
                    // startMoveAward stored the new limit minus one, so this pre-increment sets
                    // maxMoves to the new limit and refills movesLeft.
                    movesLeft = ++maxMoves;
                    setState(11);
                }
                else
                {
                    if (animTime == 1)
                    {
                        playSound(3, 1);
                    }
                    
                    // Straight-line motion over 30 frames from the board to the coin slot; at
                    // animTime 15 the coin is halfway.
                    animX = startX + (targetX - startX) * animTime / 30;
                    animY = startY + (targetY - startY) * animTime / 30;
                    
                    // parabolic hop towards the target slot
                    int x = (animTime < 15) ? 15 - animTime : animTime - 15;
                    
                    // x falls from 15 to 0 and back, so y is 0 at both ends and 225 at animTime
                    // 15, bending the path up to 225 * 20 / 225 = 20 pixels to the right
                    // mid-flight.
                    int y = 225 - x * x;
                    animX += y * 20 / 225;
                }
                
                animTime++;
                return;
            // Holds the result for 3 seconds after setState(11) reset frameTime; an award started
            // from the menu returns there instead of finishing a level.
            case 11:
                if (frameTime >= 3000)
                {
                    if (skipped)
                    {
                        showMenu(0);
                        return;
                    }
                    
                    finishLevel();
                    return;
                }
                break;
            case 20:
                updateLoading();
                return;
            case 21: 
                // Waiting for transitionTimer to reach zero lets the state 21 screen be painted
                // before loadLevel blocks.
                if (transitionTimer == 0)
                {
                    loadLevel();
                    return;
                }
                break;
            default:
                break;
        }
    }
    
    private void advancePlayer()
    {
        // Called when a map step completes or a chained step takes over; the index uses the
        // 10-column map tables. A -2 gate shows the last level of the previous world (worldIndex *
        // 20 - 1, e.g. 19 from world 1), a -3 gate raises worldIndex and shows that world's first
        // level, and a level cell only updates levelIndex and the label.
        cellCol += dx[moveDir];
        cellRow += dy[moveDir];
        
        int index = cellCol + (cellRow * 10);
        int nextLevel;
        
        if ((nextLevel = cellLevels[index]) == -2)
        {
            showMapAt(worldIndex * 20 - 1);
        }
        else if (nextLevel == -3)
        {
            worldIndex++;
            showMapAt(worldIndex * 20);
        }
        else if (nextLevel >= 0)
        {
            levelIndex = nextLevel;
            levelLabel = strings[40] + " " + (worldIndex + 1) + " - " + (levelIndex + 1);
        }
    }
    
    /**
     * Only the upper bound is enforced; state 1 ends the level once movesLeft is 0 or less.
     */
    public final void addMoves(int amount)
    {
        movesLeft += amount;
        
        if (movesLeft > maxMoves)
        {
            movesLeft = maxMoves;
        }
    }
    
    private void updateLoading()
    {
        // One phase per frame; once phase 13 sets gameStarted the save record is handled in the
        // same frame.
        loadStep();
        
        if (gameStarted)
        {
            // saveGame runs only when loadSave finds no usable record. If that write fails too,
            // saveFailed stays set, later saveGame calls return false at once and dialog 2 is
            // shown.
            if (!loadSave() && !saveGame())
            {
                saveFailed = true;
            }
            
            if (saveFailed)
            {
                showDialog(2);
            }
            else
            {
                showMenu(0);
            }
        }
    }
    
    /**
     * frameDelta is the real time since the previous frame; the first frame after lastFrameTime is
     * 0 assumes targetDelay.
     */
    private void syncFrame(int targetDelay)
    {
        long now = System.currentTimeMillis();
        
        if (lastFrameTime == 0L)
        {
            frameDelta = targetDelay;
        }
        else
        {
            frameDelta = (int)(now - lastFrameTime);
        }
        
        // Sleeps so a frame lasts about three quarters of targetDelay: with 100 and 30
        // milliseconds already spent, sleep is 100 - 30 - 25 = 45.
        int sleep = targetDelay - frameDelta - (targetDelay >> 2);
        
        if (sleep > 0)
        {
            try
            {
                Thread.sleep(sleep);
            }
            catch (Exception ex) 
            {
            }
            
            // frameDelta is measured again after the sleep so frameTime and the timers include it.
            now = System.currentTimeMillis();
            
            if (lastFrameTime > 0L)
            {
                frameDelta = (int)(now - lastFrameTime);
            }
        }
        
        frameTime += frameDelta;
        lastFrameTime = now;
    }
    
    /**
     * Starts the coin animation that raises the move limit to moveLimit. maxMoves holds
     * moveLimit - 1 until state 10 finishes.
     */
    private void startMoveAward(int moveLimit)
    {
        moveLimit--;
        maxMoves = moveLimit;
        movesLeft = maxMoves;
        animX = startX;
        animY = startY;
        // Target is the slot at index maxMoves in drawStatus's coin row (x = 17 + index * 21, y
        // 8), the slot state 10 fills when it raises maxMoves; limit 3 gives maxMoves 2 and target
        // x 59.
        targetX = 17 + maxMoves * 21;
        targetY = 8;
        animTime = 0;
        // run skips updates for 2 seconds before the coin moves, and paint hides the coin until
        // delay reaches 0.
        delay = 2000;
        titleText = strings[16];
        titleBoxWidth = 224;
        measureText(fontNormal, titleText, 208, textMetrics, 1);
        titleBoxHeight = textMetrics[0] + 16;
        int y = 304 - titleBoxHeight;
        // The board image is centred horizontally with its bottom 24 pixels above the text box;
        // the coin starts at board offset (70, 74), less 8 to centre its 16-pixel frame there.
        panelX = 120 - (imageWidth >> 1);
        panelY = (y - 24 - imageHeight);
        startX = (panelX + 70 - 8);
        startY = (panelY + 74 - 8);
        animX = startX;
        animY = startY;
        setState(10);
    }
    
    private void handleInput()
    {
        // Held keys are polled from keyState first; while playing, a held direction sets
        // Actor.pendingInput every frame: 0x0400 gives 0, 0x0800 1, 0x1000 2 and 0x2000 3.
        if (state == 1)
        {
            if ((keyState & 0x0400) > 0)
            {
                Actor.pendingInput = 0;
            }
            else if ((keyState & 0x0800) > 0)
            {
                Actor.pendingInput = 1;
            }
            else if ((keyState & 0x1000) > 0)
            {
                Actor.pendingInput = 2;
            }
            else if ((keyState & 0x2000) > 0)
            {
                Actor.pendingInput = 3;
            }
        }
        else if (state == 9)
        {
            int direction = -1;
            
            // Held keys map to dx and dy numbering, checked in the order 0x1000 left (3), 0x2000
            // right (1), 0x0400 up (0) and 0x0800 down (2), so only one direction counts per
            // frame.
            direction = ((keyState & 0x1000) > 0) ? 3 : ((keyState & 0x2000) > 0) ? 1 : (((keyState & 0x0400) > 0) ? 0 : ((keyState & 0x0800) > 0) ? 2 : -1);
            
            // a turn needs a finished step, a step in the same direction may be queued early
            if (direction >= 0 && ((moveSteps <= 0 && direction != moveDir) || (moveSteps <= 4 && direction == moveDir)))
            {
                int fromCol = cellCol;
                int fromRow = cellRow;
                
                // A chained step only happens in the current direction, so its legality is judged
                // from the cell being entered rather than the cell being left.
                if (moveSteps > 0)
                {
                    fromCol += dx[direction];
                    fromRow += dy[direction];
                }
                
                // Path types come from the 10-column map; dirOpen refuses directions that the path
                // at fromCol, fromRow has no exit for.
                int pathType = cellTypes[fromCol + (fromRow * 10)];
                boolean allowed = dirOpen[pathType][direction];
                int nextCol = fromCol + dx[direction];
                int nextRow = fromRow + dy[direction];
                
                // Targets outside the 10 by 5 map are refused.
                if (nextCol >= 0 && nextCol < 10 && nextRow >= 0 && nextRow < 5)
                {
                    int nextIndex = nextCol + (nextRow * 10);
                    // currentLevel is the furthest unlocked level in this world: score 27 in world
                    // 1 gives 7, so cells with a higher level stay closed. Once a world is cleared
                    // it reaches 20 or more, which opens the -3 gate.
                    int currentLevel = score - 20 * worldIndex;
                    int nextLevel;
                    
                    if ((nextLevel = cellLevels[nextIndex]) >= 0 && nextLevel > currentLevel)
                    {
                        allowed = false;
                    }
                    
                    // A -2 gate needs a previous world to go to.
                    if (nextLevel == -2 && worldIndex <= 0)
                    {
                        allowed = false;
                    }
                    
                    if (nextLevel == -3 && currentLevel < 20)
                    {
                        allowed = false;
                    }
                }
                else
                {
                    allowed = false;
                }
                
                if (allowed)
                {
                    boolean advanced = moveSteps > 0;
                    
                    // One cell is 40 pixels, consumed 4 per frame in updateState.
                    moveSteps += 40;
                    
                    moveDir = direction;
                    
                    // A chained step takes over at once, so the cell just reached is recorded
                    // before the new step's 40 pixels run.
                    if (advanced)
                    {
                        advancePlayer();
                    }
                }
            }
        }
        
        int keyCode;
        
        // Drains queued key events; each is handled in the state current at that moment, so a
        // handler that changes state affects the events after it.
        while ((keyCode = nextKeyEvent()) != 0)
        {
            switch (state)
            {
                case 1:
                    if (keyCode == 0x0400)
                    {
                        Actor.pendingInput = 0;
                    }
                    else if (keyCode == 0x0800)
                    {
                        Actor.pendingInput = 1;
                    }
                    else if (keyCode == 0x1000)
                    {
                        Actor.pendingInput = 2;
                    }
                    else if (keyCode == 0x2000)
                    {
                        Actor.pendingInput = 3;
                    }
                    else if (keyCode == 0x4000)
                    {
                        Actor.pendingInput = 4;
                    }
                    break;
                case 5:
                    if (keyCode == 0x4000)
                    {
                        advanceReward();
                    }
                    break;
                // keyCode 1 leaves the state 7 screen: returnState 6 and 30 rebuild a menu, 40
                // rebuilds the dialog with an extra repaint, and any other state resumes directly,
                // replaying sound 0 for the map.
                case 7:
                    if (keyCode == 1)
                    {
                        if (returnState == 6)
                        {
                            showMenu(0);
                        }
                        else if (returnState == 30)
                        {
                            showMenu(currentMenu);
                        }
                        else if (returnState == 40)
                        {
                            playSound(0, 0);
                            transitionTimer += 2;
                            showDialog(dialogKind);
                        }
                        else
                        {
                            if (returnState == 9)
                            {
                                playSound(0, 0);
                            }
                            
                            setState(returnState);
                        }
                    }
                    break;
                // Either key leaves the title and resumes loading in state 20.
                case 8:
                    if (keyCode == 0x20 || keyCode == 0x4000)
                    {
                        setState(20);
                    }
                    break;
                // Confirm loads the level under the piece, but only while the piece rests on a
                // level cell, not on a gate or plain path.
                case 9:
                    if (moveSteps == 0 && keyCode == 0x4000)
                    {
                        int index = cellCol + (cellRow * 10);
                        
                        if (cellLevels[index] >= 0)
                        {
                            loadLevel();
                        }
                    }
                    break;
                // Confirm closes the level intro and starts play.
                case 12:
                    if (keyCode == 0x4000)
                    {
                        setState(1);
                    }
                    break;
                // 0x0400 and 0x0800 step through AdManager entries and 0x4000 moves on to state
                // 51; soft key 6 is shown only while the current entry has a link, and an
                // IOException leaves the screen as it was.
                case 50:
                    try
                    {
                        if (keyCode == 0x0400)
                        {
                            AdManager.advance(-1);
                        }
                        else if (keyCode == 0x0800)
                        {
                            AdManager.advance(1);
                        }
                        else if (keyCode == 0x4000)
                        {
                            setState(51);
                            break;
                        }
                        
                        if (AdManager.hasLink())
                        {
                            showSoftKey(6);
                        }
                        else
                        {
                            hideSoftKey(6);
                        }
                    }
                    catch (IOException ex) 
                    {
                    }
                    break;
                default:
                    break;
            }
        }
    }
    
    public final void onCommand(int commandType, int commandIndex, int commandArg)
    {
        // commandType picks the action: types 0, 1, 4 and 5 only ask for a two-frame repaint, 2
        // acts on a chosen menu item, 3 goes back to the main menu, 6 closes a dialog and 7
        // carries extra key commands.
        switch (commandType)
        {
            case 0:
            case 1:
            case 4:
            case 5:
                notifyTimer = 2;
                return;
            case 2:
                if (state == 30)
                {
                    clearMenu();
                    
                    // commandIndex is the menu number. Menu 5 lists language names in localeNames
                    // order, so commandArg picks the locale directly and state 20 resumes loading
                    // with the new prefix.
                    if (commandIndex == 5)
                    {
                        localePrefix = localeNames[commandArg];
                        setState(20);
                        return;
                    }
                    
                    String itemText = menuItems[commandArg];
                    // itemCode ends as the strings index of the chosen item, or -1 when no entry
                    // matches, which no case handles.
                    int itemCode = strings.length;
                    
                    // item strings are shared instances from the strings table
                    while (--itemCode >= 0)
                    {
                        if (itemText == strings[itemCode])
                        {
                            break;
                        }
                    }
                    
                    switch (commandIndex)
                    {
                        case 0:
                            switch (itemCode)
                            {
                                // With nothing to resume and no progress a new game starts at
                                // once; otherwise menu 4 asks first, with item 13 preselected.
                                case 1:
                                    if (resumeMode <= 0 && score <= 0)
                                    {
                                        startNewGame();
                                        return;
                                    }
                                    
                                    showMenu(4);
                                    selectItem(13);
                                    setState(30);
                                    return;
                                // Items 3 and 4 open text dialogs 0 and 1.
                                case 3:
                                    showDialog(0);
                                    return;
                                case 4:
                                    showDialog(1);
                                    return;
                                // Opens menu 3, whose item 12 ends the application and item 13
                                // returns to the main menu.
                                case 5:
                                    showMenu(3);
                                    selectItem(13);
                                    return;
                                case 6:
                                    // resumeMode is 1 only after setState(1), so this resumes the
                                    // level. With 9 from the map or 0, play goes to the map at the
                                    // furthest unlocked level.
                                    if (resumeMode == 1)
                                    {
                                        setState(1);
                                    }
                                    else
                                    {
                                        showMapAt(score);
                                    }
                                    
                                    return;
                                case 8:
                                case 9:
                                    // soundLevel flips between 20 and 0 and is saved with the
                                    // game; 0 means sound is off.
                                    soundLevel = 20 - soundLevel;
                                    
                                    if (soundLevel == 0)
                                    {
                                        disableSound();
                                    }
                                    else
                                    {
                                        enableSound();
                                    }
                                    
                                    int itemIndex = (soundLevel > 0) ? 8 : 9;
                                    showMenu(0);
                                    selectItem(itemIndex);
                                    return;
                                // Stops sound, resets the AdManager list and shows it in state 50;
                                // an IOException from the reset is ignored.
                                case 23:
                                    stopSound();
                                    
                                    try
                                    {
                                        AdManager.reset();
                                    }
                                    catch (IOException ex)
                                    {
                                    }
                                    
                                    setState(50);
                                    return;
                            }
                            return;
                        // Menu 2, opened from play by soft key 3: 6 resumes, 26 reloads the level,
                        // 27 goes back to the map, 42 shows the level intro again and 7 goes to
                        // the main menu.
                        case 2:
                            switch (itemCode)
                            {
                                case 6:
                                    finished = false;
                                    setState(1);
                                    return;
                                case 7:
                                    showMenu(0);
                                    setState(30);
                                    return;
                                case 26: 
                                    loadLevel();
                                    return;
                                case 27: 
                                    showMapAt(-1);
                                    return;
                                case 42:
                                    setState(12);
                                    return;
                            }
                            return;
                        // Menu 3: item 12 ends the application, item 13 goes back with item 5
                        // selected.
                        case 3:
                            switch (itemCode)
                            {
                                case 12:
                                    midlet.destroyApp(true);
                                    return;
                                case 13:
                                    showMenu(0);
                                    selectItem(5);
                                    return;
                            }
                            return;
                        // Menu 4 confirms a new game with item 12 or backs out with 13,
                        // reselecting item 1.
                        case 4:
                            switch (itemCode)
                            {
                                case 12: 
                                    startNewGame();
                                    return;
                                case 13:
                                    showMenu(0);
                                    selectItem(1);
                                    return;
                            }
                            return;
                    }
                }
                break;
            // Back to the main menu, selecting item 2 when leaving menu 1 and item 5 when leaving
            // menu 3.
            case 3:
                int prevOrigin = currentMenu;
                showMenu(0);
                
                switch (prevOrigin)
                {
                    case 1:
                        selectItem(2);
                        break;
                    case 3:
                        selectItem(5);
                        break;
                }
                
                setState(30);
                return;
            // Closing a dialog returns to the main menu with the item that opened dialog 0 or 1
            // selected; the save error dialog returns with no selection set.
            case 6:
                if (dialogKind == 0)
                {
                    showMenu(0);
                    selectItem(3);
                }
                else if (dialogKind == 1)
                {
                    showMenu(0);
                    selectItem(4);
                }
                else
                {
                    showMenu(0);
                }
                
                setState(30);
                return;
            // commandIndex 0 in play sets the player to state 16 (0x10), which updateState treats
            // as a won level. On the main menu, indices 1 to 4 start passcode entry, preview the
            // reward sequence, run the coin award up to 10 slots or toggle debugMode; both
            // previews set skipped.
            case 7:
                if (commandIndex == 0)
                {
                    if (state == 1)
                    {
                        Actor.player.state = 16;
                        return;
                    }
                }
                else if (state == 30 && currentMenu == 0)
                {
                    switch (commandIndex)
                    {
                        case 1:
                            passcodeState = 0;
                            break;
                        case 2:
                            stopSound();
                            showReward(0);
                            skipped = true;
                            break;
                        case 3:
                            stopSound();
                            startMoveAward(10);
                            skipped = true;
                            break;
                        case 4:
                            // debugMode only toggles the drawDebug overlay in paint.
                            debugMode = !debugMode;
                            break;
                    }
                    return;
                }
                break;
        }
    }
    
    /**
     * Resets progress to level 0 of world 0. showMapAt enters state 9, but showReward then
     * switches to the reward screen for stage 0.
     */
    private void startNewGame()
    {
        maxMoves = 1;
        score = 0;
        showMapAt(0);
        rewardStage = 0;
        showReward(rewardStage);
    }

    /**
     * Kinds 0 and 1 show strings 14 and 15, the latter with the version filled in during load
     * phase 3, and kind 2 shows strings[22]; onCommand type 6 later reads dialogKind to choose the
     * menu item to return to.
     */
    private void showDialog(int kind)
    {
        String text = null;
        
        switch (kind)
        {
            case 0:
                text = strings[14];
                break;
            case 1:
                text = strings[15];
                break;
            case 2:
                text = strings[22];
                break;
        }
        
        setKeyRepeat(1, 3, 500);
        setupDialog(kind, text, textMetrics, fontNormal, 208, 10);
        setState(40);
    }
    
    private void advanceReward()
    {
        rewardStage++;
        
        if (rewardStage == 5)
        {
            // Unless the sequence was reached through command 2, progress is left at level 59, the
            // last one. resumeMode is cleared, so entry 6 leads to the map.
            if (!skipped)
            {
                resumeMode = 0;
                score = 59;
            }
            
            showMenu(0);
        }
        else if (rewardImage == null || (skipped && rewardStage < 5))
        {
            showReward(rewardStage);
        }
        else
        {
            showMapAt(-1);
        }
    }
    
    /**
     * Ids follow setState's choices: 1 confirms on the reward, map, intro and link screens, 2
     * backs out, 3 opens the pause menu in play or the main menu elsewhere, 4 and 5 switch between
     * states 1 and 2, and 6 opens the link screen.
     */
    public final void onSoftKey(int softKey)
    {
         if (softKey == 0)
         {
             return;
         }
         
         switch (softKey)
         {
             case 1:
                 switch (state)
                 {
                     case 5:
                         advanceReward();
                         break;
                     case 9:
                         if (moveSteps == 0)
                         {
                             int currentCell = cellCol + (cellRow * 10);
                             
                             if (cellLevels[currentCell] >= 0)
                             {
                                 loadLevel();
                             }
                         }
                         break;
                     case 12:
                         setState(1);
                         break;
                     case 51:
                         setState(6);
                         break;
                 }
                 break;
             case 2:
                 if (state == 9)
                 {
                     showMenu(0);
                 }
                 else if (state == 50)
                 {
                     showMenu(0);
                 }
                 else if (state == 51)
                 {
                     setState(50);
                 }
                 break;
             case 3:
                 if (state == 1)
                 {
                     showMenu(2);
                 }
                 else
                 {
                     showMenu(0);
                 }
                 break;
             case 4:
                 if (state == 1)
                 {
                     setState(2);
                 }
                 break;
             case 5:
                 if (state == 2)
                 {
                     setState(1);
                 }
                 break;
             case 6:
                 setState(51);
                 break;
         }
    }
    
    private void showMenu(int menuIndex)
    {
        String[] items;
        int count = 0;
        
        // Menu 5 lists the language names as loaded.
        if (menuIndex == 5)
        {
            count = langNames.length;
            items = langNames;
        }
        else
        {
            int[] indices = menuItemIds[menuIndex];
            items = new String[indices.length];
            
            for (int i = 0; i < indices.length; i++)
            {
                int strIndex = indices[i];
                
                switch (strIndex)
                {
                    // Hidden until there is progress or a level to resume.
                    case 6:
                        if (resumeMode == 0 && score == 0)
                        {
                            continue;
                        }
                        break;
                    case 8:
                        if (soundLevel == 0)
                        {
                            strIndex = 9;
                        }
                        break;
                    // Hidden when AdManager has no entries.
                    case 23:
                        if (AdManager.getCount() == 0)
                        {
                            continue;
                        }
                        break;
                    // Shown only when the current level has a named intro.
                    case 42:
                        if (levelListIndex < 0)
                        {
                            continue;
                        }
                        break;
                }
                
                items[count++] = strings[strIndex];
            }
        }
        
        // Trims the list to count so setupMenu never sees empty slots left by skipped entries.
        String[] src = items;
        items = new String[count];
        System.arraycopy(src, 0, items, 0, count);
        setupMenu(menuIndex, items, fontNormal, 3, true);
        
        // keep the menu width even
        if ((menuWidth & 1) > 0)
        {
            menuWidth++;
        }
        
        int leftIndex;

        if ((leftIndex = topLabelIndex[menuIndex]) >= 0)
        {
            topLabel = strings[leftIndex];
        }
        else
        {
            topLabel = null;
        }
        
        int rightIndex;
        
        if ((rightIndex = bottomLabelIndex[menuIndex]) >= 0)
        {
            bottomLabel = strings[rightIndex];
        }
        else
        {
            bottomLabel = null;
        }
        
        // Only menus 1 and 3 get the back soft key (id 2) when setState(30) runs at the end of
        // this method.
        menuHasBack = (menuIndex == 1 || menuIndex == 3);
        // menuY is the menu's top y. It centres the menu, menuHeight high, in the 230-pixel box
        // that drawOverlay draws from menuBaseY.
        menuY = menuBaseY + (230 - menuHeight >> 1);
        
        // A top label is drawn 30 pixels above menuY, so the list moves 15 down to make room.
        if (topLabel != null)
        {
            menuY += 15;
        }
        
        // A bottom label lifts the menu by half of its height plus 20 and is drawn 20 pixels under
        // the list; e.g. a 30-pixel label lifts it by 25. paint draws it from this textMetrics
        // layout.
        if (bottomLabel != null)
        {
            measureText(fontNormal, bottomLabel, 208, textMetrics, 0);
            int rightW = textMetrics[0] + 20;
            menuY = (menuY - (rightW >> 1));
            bottomLabelY = menuY + menuHeight + 20;
        }
        
        skipped = false;
        
        // No sound plays for currentMenu 5, the language menu, which appears in load phase 1,
        // before sounds load in phase 4.
        if (currentMenu != 5)
        {
            playSound(0, 0);
        }
        
        // setState comes last so it sees menuHasBack when it picks the soft keys.
        setState(30);
    }
    
    /**
     * Selects by the shared string instance from strings, the same identity onCommand uses to
     * recognise items.
     */
    private void selectItem(int index)
    {
        super.selectItem(strings[index]);
    }
    
    /**
     * Draws count filled 9-pixel boxes 10 pixels apart in a bar lifeBarWidth wide.
     */
    public static void drawLifeBar(GraphicsWrapper graphics, int count)
    {
        graphics.setColor(0xff000000);
        // A black strip 11 pixels high at y 288; each red box starts one pixel in, so box 2 is at
        // lifeBarX + 21.
        graphics.fillRect(lifeBarX, 288, lifeBarWidth, 11);
        graphics.setColor(0xffff0000);
        
        for (int i = 0; i < count; i++)
        {
            graphics.fillRect(lifeBarX + 1 + 10 * i, 289, 9, 9);
        }
    }
    
    public final void paint(GraphicsWrapper graphics)
    {
        // The clip is reset between parts because drawBox leaves it narrowed to its last box.
        graphics.setClip(0, 0, 240, 320);
        
        switch (state)
        {
            case 1:
            case 2:
                drawGame(graphics);
                break;
            // Draws the board, then the banner string 24 after a win or 25 otherwise at the
            // sliding scrollX.
            case 4:
            {
                drawGame(graphics);
                graphics.setClip(0, 0, 240, 320);
                
                int index = 25;
                if (levelWon) index = 24;
                
                fontOutlined.drawString(graphics, strings[index], scrollX, 160, Graphics.VCENTER | Graphics.LEFT);
                break;
            }
            case 5:
            {
                if (transitionTimer == 0) break;
                
                graphics.setColor(rewardColors[rewardStage]);
                graphics.fillRect(0, 0, 240, 320);
                
                // Without an image the text box is centred; with one it sits at 304 -
                // titleBoxHeight, and an image under 240 pixels high is centred in the space above
                // it, moved to y 1 if that space is too small, while a taller one starts at y 0.
                int textY = 160 - (titleBoxHeight >> 1);
                
                if (rewardImage != null)
                {
                    textY = 304 - titleBoxHeight;
                    
                    int imgX = 240 - rewardImage.getWidth() >> 1;
                    
                    int y = 0;
                    int h;
                    
                    if ((h = rewardImage.getHeight()) < 240 && (y = textY - h - 8 >> 1) < 0)
                    {
                        y = 1;
                    }
                    
                    graphics.drawImage(rewardImage, imgX, y);
                }
                
                drawBox(graphics, 8, textY - 8, 224, titleBoxHeight, Graphics.TOP | Graphics.LEFT);
                drawText(graphics, fontNormal, titleText, textMetrics, 16, textY);
                break;
            }
            // Exit screen painted while state 6 waits to close.
            case 6:
                graphics.setColor(0xff000000);
                graphics.fillRect(0, 0, 240, 320);
                fontOutlined.drawString(graphics, strings[28], 120, 160, Graphics.TOP | Graphics.HCENTER);
                break;
            case 7:
                graphics.setColor(0xff000000);
                graphics.fillRect(0, 0, 240, 320);
                // Centres the text block; resumeMetrics[0] is its height, measured in
                // setState(7).
                drawText(graphics, fontOutlined, strings[29], resumeMetrics, 16, 320 - resumeMetrics[0] >> 1);
                break;
            // A splash image is centred on its bgColors fill, with splash 3 fixed at y 193.
            case 8:
            case 20:
                if (imageReady && splashIndex >= 0 && cachedImage != null)
                {
                    graphics.setColor(bgColors[splashIndex]);
                    graphics.fillRect(0, 0, 240, 320);
                    
                    int x0 = 240 - cachedImage.getWidth() >> 1;
                    int y0 = 320 - cachedImage.getHeight() >> 1;
                    
                    if (splashIndex == 3)
                    {
                        y0 = 193;
                    }
                    
                    graphics.drawImage(cachedImage, x0, y0);
                }
                // cachedImage is null once phase 2 has passed the last splash, so from phase 3 the
                // screen is cleared to black before the caption and bar.
                if (loadPhase >= 3)
                {
                    if (cachedImage == null)
                    {
                        graphics.setColor(0xff000000);
                        graphics.fillRect(0, 0, 240, 320);
                    }
                    
                    graphics.setClip(0, 0, 240, 320);
                    fontOutlined.drawString(graphics, strings[0], 120, centerY, Graphics.TOP | Graphics.HCENTER);
                    
                    // The bar fills 192 * (loadPhase - 3) / 10 pixels, so phase 8 shows 96 of 192.
                    int progress = loadPhase - 3;
                    int total = 10;
                    
                    if (chunksPerFrame != chunkCount)
                    {
                        progress += chunksLoaded / chunksPerFrame;
                        total = 10 + chunkCount / chunksPerFrame;
                    }
                    
                    int barWidth = 192 * progress / total;
                    
                    graphics.setColor(0xffffffff);
                    graphics.fillRect(24, 148, 192, 24);
                    graphics.setColor(0xffff0000);
                    graphics.fillRect(24, 148, barWidth, 24);
                }
                // In state 8 the blinking prompt is drawn over the title.
                if (state == 8 && blinkOn)
                {
                    fontOutlined.drawString(graphics, strings[41], 120, 160, Graphics.HCENTER | Graphics.VCENTER);
                }
                break;
            // Draws the map, then the 24-pixel piece with pose from walkFrameX and facing row
            // Actor.facingSrcY[moveDir], the caption and the current level label at levelLabelX.
            case 9:
                drawLevelMap(graphics, 0, 0);
                graphics.drawRegion(charImages[0], pieceScreenX, pieceScreenY, walkFrameX[(animFrame >> 1) & 3], Actor.facingSrcY[moveDir], 24, 24);
                fontOutlined.drawString(graphics, strings[43], 120, 6, Graphics.TOP | Graphics.HCENTER);
                fontOutlined.drawString(graphics, levelLabel, levelLabelX, 299, Graphics.TOP | Graphics.LEFT);
                break;
            // Award screen: board, text box and coin row; the flying coin appears only after the
            // 2-second delay has run out.
            case 10:
            case 11:
                drawPanel(graphics);
                graphics.setClip(0, 0, 240, 320);
                drawStatus(graphics);
                
                if (state == 10 && delay <= 0)
                {
                    graphics.drawRegion(coinImage, animX, animY, 32, 0, 16, 16);
                }
                break;
            // Level intro: the board with the level name box centred over it.
            case 12:
            {
                if (transitionTimer == 0) break;
                drawGame(graphics);
                
                final int top = 160 - (titleBoxHeight >> 1);
                drawBox(graphics, 8, top - 8, 224, titleBoxHeight, Graphics.TOP | Graphics.LEFT);
                drawText(graphics, fontNormal, titleText, textMetrics, 16, top);
                break;
            }
            case 21:
                graphics.setColor(0xff000000);
                graphics.fillRect(0, 0, 240, 320);
                fontOutlined.drawString(graphics, strings[0], 120, 160, Graphics.HCENTER | Graphics.VCENTER);
                break;
            case 30:
            {
                drawOverlay(graphics);
                
                // With both timers at 0 the menu is left as previously drawn; drawOverlay above
                // also draws nothing then.
                if (notifyTimer == 0 && transitionTimer == 0)
                {
                    break;
                }
                
                // menuWidth is kept even in showMenu, so halving it is exact.
                int left = 240 - menuWidth >> 1;
                
                if (topLabel != null)
                {
                    fontNormal.drawString(graphics, topLabel, 120, menuY - 30, Graphics.TOP | Graphics.HCENTER);
                }
                
                if (bottomLabel != null)
                {
                    drawText(graphics, fontNormal, bottomLabel, textMetrics, 16, bottomLabelY);
                }
                
                drawMenu(graphics, left, menuY, Graphics.TOP | Graphics.HCENTER);
                
                // The bounds of the selected item are used as x, y and width relative to the menu
                // origin.
                int[] dims = getItemBounds(selectedItem, 1);
                // The arrows flank the selected item, 16 pixels left of it and 5 pixels right of
                // it.
                int arrowLeftX = left + dims[0] - 16;
                int arrowRightX = left + dims[0] + dims[2] + 5;
                int arrowY = menuY + dims[1];
                
                drawFrame(graphics);
                
                drawArrow(graphics, 3, arrowLeftX, arrowY);
                drawArrow(graphics, 2, arrowRightX, arrowY);
                break;
            }
            // Dialog text starts at menuEndY; bit 1 of the scroll flags adds an arrow at the top
            // of the box and bit 2 one at the bottom.
            case 40:
            {
                drawOverlay(graphics);
                
                if (notifyTimer == 0 && transitionTimer == 0)
                {
                    break;
                }
                
                drawDialog(graphics, 16, menuEndY);
                drawFrame(graphics);
                
                int flags = getScrollFlags();
                int y = menuStartY + 8;
                // The lower arrow sits 8 pixels above the bottom of the 230-pixel box, allowing
                // for its 11-pixel height.
                int y0 = menuBaseY + 230 - 8 - 11;
                
                if ((flags & 1) > 0)
                {
                    drawArrow(graphics, 0, 115, y);
                }
                
                if ((flags & 2) > 0)
                {
                    drawArrow(graphics, 1, 115, y0);
                }
                break;
            }
            case 50:
                AdManager.paintSlide(graphics, this, fontNormal);
                
                // Arrows appear only when there is more than one entry to browse.
                if (AdManager.getCount() > 1)
                {
                    drawArrow(graphics, 0, 115, 8);
                    drawArrow(graphics, 1, 115, 301);
                }
                
                break;
            case 51:
                AdManager.paintMessage(graphics, this, fontNormal);
                break;
            default:
                break;
        }
        
        graphics.setClip(0, 0, 240, 320);
        
        if (debugMode)
        {
            drawDebug(graphics);
        }
        
        drawHud(graphics);
        
        // Both timers count paint calls, giving two full paints after each setState or repaint
        // command.
        if (transitionTimer > 0)
        {
            transitionTimer--;
        }
        
        if (notifyTimer > 0)
        {
            notifyTimer--;
        }
    }
    
    /**
     * Soft key ids index softKeyIconIndex to pick a 16-pixel icon frame, drawn in the bottom
     * corners.
     */
    private void drawHud(GraphicsWrapper graphics)
    {
        // Soft key ids from setSoftKeys, where -1 means no icon; icons go in the bottom corners at
        // x 1 and 223.
        int leftKey = getSoftKey(0);
        int rightKey = getSoftKey(1);
        
        if (leftKey >= 0)
        {
            drawSoftKeyIcon(graphics, softKeyIconIndex[leftKey], 1, 303);
        }
        
        if (rightKey >= 0)
        {
            drawSoftKeyIcon(graphics, softKeyIconIndex[rightKey], 223, 303);
        }   
    }    
    
    private void drawPanel(GraphicsWrapper graphics)
    {
        graphics.setClip(0, 0, 240, 320);
        graphics.setColor(0xff000000);
        graphics.fillRect(0, 0, 240, 320);
        graphics.drawImage(boardImage, panelX, panelY);
        // The top box frames drawStatus's coin row, and the bottom box holds titleText at the same
        // 304 - titleBoxHeight used for startMoveAward's layout.
        drawBox(graphics, 8, 6, 224, 20, Graphics.TOP | Graphics.LEFT);
        final int top = 304 - titleBoxHeight;
        drawBox(graphics, 8, top - 8, titleBoxWidth, titleBoxHeight, Graphics.TOP | Graphics.LEFT);
        drawText(graphics, fontNormal, titleText, textMetrics, 16, top);
    }
    
    private void drawLevelMap(GraphicsWrapper graphics, int offsetX, int offsetY)
    {
        graphics.setClip(0, 0, 240, 320);
        // currentLevel is how far this world is unlocked; each cell's level from cellLevels is
        // compared with it.
        int currentLevel = score - 20 * worldIndex;
        
        drawTiled(graphics, selectImage, offsetX, offsetY);
        // The 10 by 5 map starts 80 pixels left of the screen and 70 down, with 40-pixel cells, so
        // column 2 lands at x 0 and only columns 2 to 7 fall within the 240-pixel width.
        offsetX -= 80;
        offsetY += 70;
        int col = 0;
        
        int x = offsetX;
        int y = offsetY;
        
        for (int index = 0; index < 50; index++)
        {
            int type = cellTypes[index];
            int limit = cellLevels[index];
            boolean showPath = type >= 0;
            boolean showLock = false;
            int lockRow = type;
            
            // Levels beyond the unlocked one hide their path and show the lock with its mark.
            if (limit >= 0 && limit > currentLevel)
            {
                showPath = false;
                showLock = true;
            }
            
            if (limit == -2 && worldIndex <= 0)
            {
                showPath = false;
            }
            
            // The next-world gate shows a lock until this world is cleared, and in world 2, the
            // last, it is simply hidden.
            if (limit == -3 && currentLevel < 20)
            {
                showPath = false;
                
                if (worldIndex < 2)
                {
                    showLock = true;
                }
            }
            
            int lockW = 40;
            int pathW = 40;
            int lockH = 40;
            int pathH = 40;
            int lockX = 0;
            int pathY = 0;
            int pathX = 0;
            
            // the current cell shows only the half of the path that is already open
            if (limit >= 0 && limit == currentLevel)
            {
                int slot = cellSlots[index];
                
                // Types 2 and 4 draw half of the horizontal path, left for 2 and right for 4,
                // under the top half of lock row 1; types 3 and 5 draw the lower half of the
                // vertical path beside a half-width lock from row 0, on the left for 3 and the
                // right for 5.
                switch (type)
                {
                    case 0:
                        if (slot == 1)
                        {
                            lockX = 20;
                            lockW = 20;
                            pathW = 20;
                            break;
                        }
                        
                        pathX = 20;
                        lockW = 20;
                        pathW = 20;
                        break;
                    case 4:
                        pathX = 20;
                    case 2:
                        type = 0;
                        pathW = 20;
                        lockRow = 1;
                        lockH = 20;
                        break;
                    case 5:
                        lockX = 20;
                    case 3:
                        type = 1;
                        pathY = 20;
                        pathH = 20;
                        lockRow = 0;
                        lockW = 20;
                        break;
                    default:
                        break;
                }
                
                showLock = true;
            }
            
            // The first level of world 0 trims the left half of its path, and level 19 of world 2
            // keeps only 20 pixels of path and narrows the lock by 20.
            if (limit == 0 && worldIndex == 0)
            {
                pathW -= 20;
                pathX += 20;
            }
            
            if (limit == 19 && worldIndex == 2)
            {
                pathW = 20;
                lockW -= 20;
            }
            
            // Unlocked level cells get the done frame; cleared ones, below currentLevel, also show
            // their gem.
            boolean hasIcon = (showPath && limit >= 0);
            
            if (showPath && pathW > 0)
            {
                graphics.drawRegion(selectHoverImage, x + pathX, y + pathY, pathX, type * 40 + pathY, pathW, pathH);
            }
            
            if (showLock)
            {
                graphics.drawRegion(selectLockImage, x + lockX, y, lockX, lockRow * 40, lockW, lockH);
                
                if (limit > currentLevel)
                {
                    graphics.drawImage(selectMarkImage, x + 8, y + 8);
                }
            }
            
            if (hasIcon)
            {
                graphics.drawImage(selectDoneImage, x + 8, y + 8);
            }
            
            if (hasIcon)
            {
                // Level 13, for example, uses gemImages[3] and frame 1, source y 16.
                int iconIndex = limit / 4;
                int iconFrame = limit % 4;
                
                if (limit < currentLevel)
                {
                    graphics.drawRegion(gemImages[iconIndex], x + 12, y + 12, 0, iconFrame * 16, 16, 16);
                }
            }
            
            // Wraps to the next 40-pixel row after every 10 cells.
            col++;
            x += 40;
            
            if (col >= 10)
            {
                col = 0;
                x = offsetX;
                y += 40;
            }
        }
    }
    
    /**
     * Shows frameDelta, free memory in kilobytes (freeMemory shifted right by 10) and debugText in
     * a black corner box.
     */
    private void drawDebug(GraphicsWrapper graphics)
    {
        graphics.setColor(0xff000000);
        graphics.setClip(0, 0, 240, 320);
        graphics.fillRect(0, 0, 50, 60);
        graphics.setColor(0xffff0000);
        String memStr = Integer.toString((int)(Runtime.getRuntime().freeMemory() >> 10));
        graphics.drawString(Integer.toString(frameDelta), 2, 5);
        graphics.drawString(memStr, 2, 20);
        graphics.drawString("" + debugText, 2, 35);
    }
    
    /**
     * A pending transition fills the whole screen, and any pending repaint draws the 224 by 230
     * menu box centred at menuBaseY; with both timers at 0 nothing is drawn, leaving the earlier
     * frame in place.
     */
    private void drawOverlay(GraphicsWrapper graphics)
    {
        if (transitionTimer > 0)
        {
            graphics.setColor(-7745537);
            graphics.fillRect(0, 0, 240, 320);
        }
        
        if (transitionTimer > 0 || notifyTimer > 0)
        {
            drawBox(graphics, 120, menuBaseY, 224, 230, Graphics.TOP | Graphics.HCENTER);
        }
    }
    
    /**
     * The header image is centred horizontally with its top at 320 - height - headerGap + 1; a
     * 62-pixel header with gap 10 lands at y 249.
     */
    private void drawFrame(GraphicsWrapper graphics)
    {
        if (headerImage != null)
        {
            graphics.setClip(0, 0, 240, 320);
            graphics.drawImage(headerImage, 120 - headerOffsetX, (320 - headerOffsetY - headerGap + 1));
        }
    }
    
    /**
     * Switches state: resets frameTime, queues two repaints and sets the soft keys. Soft key ids 0
     * to 6 index softKeyIconIndex, and -1 means none.
     */
    private void setState(int newState)
    {
        state = newState;
        
        // keys[0] and keys[1] are the left and right soft key ids; -1 leaves a key empty.
        int[] keys = { -1, -1 };
        int index = 0;
        transitionTimer += 2;
        
        switch (newState)
        {
            case 1:
                stopSound();
                finished = false;
                // resumeMode also marks where play stands: 1 in a level and 9 on the map.
                // onCommand's entry 6 reads it.
                resumeMode = 1;
                playTick = 0;
                keys[0] = 3;
                keys[1] = 4;
                break;
            case 2:
                keys[0] = 5;
                break;
            case 5:
                keys[0] = 1;
                break;
            case 7:
                measureText(fontOutlined, strings[29], 208, resumeMetrics, 1);
                break;
            case 9:
                // A score of 60 is the value after the last level; the map caps it at 59.
                if (score == 60) score--;
                resumeMode = 9;
                keys[0] = 1;
                keys[1] = 3;
                break;
            case 11:
                playSound(2, 1);
                break;
            case 12:
                stopSound();
                keys[0] = 1;
                break;
            case 21:
                stopSound();
                break;
            case 30:
                keys[0] = 0;
                
                if (menuHasBack)
                {
                    keys[1] = 2;
                }
                break;
            case 40:
                keys[0] = 2;
                break;
            // With a link the left key becomes 6 and back moves to the right key; without one back
            // sits on the left.
            case 50:
                if (AdManager.hasLink())
                {
                    index++;
                    keys[0] = 6;
                }
                
                keys[index] = 2;
                break;
            case 51:
                keys[0] = 1;
                keys[1] = 2;
                break;
        }
        
        // frameTime restarts with every state, so state 11's 3-second hold counts from entry.
        frameTime = 0;
        setSoftKeys(keys);
        refreshSoftKeys();
    }
    
    public final void run()
    {
        try
        {
            running = true;
            
            while (running)
            {
                // Each pass paints through beginFrame and waits in syncFrame before anything else
                // runs.
                beginFrame();
                syncFrame(100);
                
                // requestRestart sets this flag from another thread and the loop handles it here.
                // It either re-shows the language menu or moves play to the state 7 screen,
                // keeping returnState to go back to.
                if (pendingRestart)
                {
                    pendingRestart = false;
                    stopSound();
                    
                    if (state == 30 && currentMenu == 5)
                    {
                        showMenu(5);
                    }
                    else if (gameStarted && state != 7)
                    {
                        returnState = state;
                        clearMenu();
                        setState(7);
                    }
                }
                
                // While delay runs, input and updates are skipped but frames are still timed.
                // Splash images and startMoveAward rely on this.
                if (delay > 0)
                {
                    delay -= frameDelta;
                    continue;
                }
                
                if (delay < 0)
                {
                    delay = 0;
                }
                
                // Counted once per update and not during a delay, so playSound's 5 covers about
                // five updates.
                if (soundCooldown > 0)
                {
                    soundCooldown--;
                }
                
                // Input is handled before updateState, so a state set by a key is advanced in the
                // same frame.
                updateTimers(frameDelta);
                handleInput();
                updateState();
                
                // keyPressed records a passcode level in pendingLevel, and showing the map here
                // keeps that state change on this loop's thread.
                if (pendingLevel >= 0)
                {
                    showMapAt(pendingLevel);
                    pendingLevel = -1;
                }
            }
            
            // The loop ends after stop clears running; progress is then saved and the MIDlet
            // reports itself destroyed.
            saveGame();
            midlet.notifyDestroyed();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
    
    private void finishLevel()
    {
        // score only rises when the finished level is the furthest unlocked one, so replays give
        // nothing; world 1 level 3 is 23, and with score 23 it becomes 24.
        int prevScore = score;
        int gameLevel = worldIndex * 20 + levelIndex;
        
        if (gameLevel == score)
        {
            score++;
        }
        
        saveGame();
        // Searches levelScoreThresholds from the end for a score just reached: 39 rising to 40
        // finds i = 2 and shows reward stage 2, while a replay or a rise to 41 ends with i = -1
        // and the map.
        int i = 5;
        
        while (--i >= 0)
        {
            if (score == levelScoreThresholds[i] && prevScore < score)
            {
                break;
            }
        }
        
        if (i >= 0)
        {
            showReward(i);
        }
        else
        {
            showMapAt(-1);
        }
    }
    
    private void drawCells(GraphicsWrapper g, int left, int top)
    {
        // Same panel formula as loadLevel, so the backdrop tile in cellImage matches the loaded
        // panelImage.
        int col = levelIndex / 4 % 4;
        col = panelIndexes[col];
        
        int y = top;
        int kind;
        int drawBackdrop;
        
        // Only rows 1 to 8 are drawn, 24 pixels each from top; row 0 is never shown.
        for (int row = 1; row < 9; row++)
        {
            int px = left;
            
            for (int column = 0; column < 9; column++)
            {
                byte cell = cells[column][row];
                // Kind -1 (cells 0 and 21) draws only the background tile. Other kinds draw it
                // only when showsFloor is set, and then add their tile from panelImage.
                kind = tileKind[cell];
                drawBackdrop = 1;
                
                if (kind >= 0)
                {
                    drawBackdrop = showsFloor[kind] ? 1 : 0;
                }
                
                if (drawBackdrop != 0)
                {
                    g.drawRegion(cellImage, px, y, col * 24, 0, 24, 24);
                }
                
                if (kind != -1)
                {
                    int type = tileType[cell];
                    g.drawRegion(panelImage, px, y, tileOffsets[kind][type], tileOffsetY[kind][type], 24, 24);
                }
                
                px += 24;  
            }
            
            y += 24;
        }
    }    
    
    /**
     * Repeats the image in steps of its own size until the 240 by 320 screen is covered, with
     * every copy shifted by the offset.
     */
    private static void drawTiled(GraphicsWrapper g, Image image, int offsetX, int offsetY)
    {
        int imgW = image.getWidth();
        int imgH = image.getHeight();
        
        for (int px = 0; px < 240; px += imgW)
        {
            for (int py = 0; py < 320; py += imgH)
            {
                g.drawImage(image, px + offsetX, py + offsetY);
            }
        }
    }
    
    /**
     * Draws the background, a two-tone frame around the board area from y 70 and, only when
     * drawing into canvasGraphics, the 9 by 8 backdrop of cell tiles for panelIndex.
     */
    private void drawBoard(GraphicsWrapper g, int x, int y)
    {
        g.setClip(0, 0, 240, 320);
        drawTiled(g, backgroundImage, x, y);
        g.setColor(-16760198);
        g.fillRect(8, 72, 224, 196);
        g.setColor(-16753237);
        g.fillRect(10, 70, 220, 196);
        
        int px = x + 12;
        int py = y + 72;
        
        if (g == canvasGraphics)
        {
            int cellY = py;
            
            for (int row = 1; row < 9; row++)
            {
                int cellX = px;
                
                for (int col = 0; col < 9; col++)
                {
                    g.drawRegion(cellImage, cellX, cellY, panelIndex * 24, 0, 24, 24);
                    cellX += 24;
                }
                
                cellY += 24;
            }
        }
    }
    
    /**
     * Board, cells and actors first, then either the status box with the coin row or, in state 2,
     * caption string 30.
     */
    private void drawGame(GraphicsWrapper g)
    {
        drawBoard(g, 0, 0);
        drawCells(g, 12, 72);
        Actor.drawAll(g, playTick);
        
        if (state == 2)
        {
            fontOutlined.drawString(g, strings[30], 120, 6, Graphics.TOP | Graphics.HCENTER);
            return;
        }
        
        drawBox(g, 8, 6, 224, 20, Graphics.TOP | Graphics.LEFT);
        drawStatus(g);
    }
    
    /**
     * -1 keeps the current world and level; otherwise index is a global level 0 to 59 split into
     * world index / 20 and level index % 20, so 27 gives world 1, level 7 and a label ending in 2
     * - 8.
     */
    private void showMapAt(int index)
    {
        if (index >= 0)
        {
            worldIndex = (index / 20);
            levelIndex = (index % 20);
            levelLabel = strings[40] + " " + (worldIndex + 1) + " - " + (levelIndex + 1);
        }
        
        for (int cell = 0; cell < 50; cell++)
        {
            // cellLevels holds each level number 0 to 19 exactly once, so the first match is that
            // level's cell.
            if (cellLevels[cell] == levelIndex)
            {
                cellCol = (cell % 10);
                cellRow = (cell / 10);
                break;
            }
        }
        
        // Uses the same 40-pixel grid and 80/70 shift as drawLevelMap, plus 8 and 2 pixels to seat
        // the 24-pixel sprite in the cell.
        pieceScreenX = (cellCol * 40 - 80 + 8);
        pieceScreenY = (cellRow * 40 + 70 + 2);
        moveSteps = 0;
        moveDir = 2;
        playSound(0, 0);
        setState(9);
    }
    
    /**
     * Fills a w by h box with a frame and corner pixels. anchor uses the MIDP anchor bits RIGHT,
     * HCENTER, BOTTOM and VCENTER; otherwise x, y is the top left. The clip is left narrowed to the
     * box, so callers reset it.
     */
    private static void drawBox(GraphicsWrapper g, int x, int y, int w, int h, int anchor)
    {
        if ((anchor & Graphics.RIGHT) > 0)
        {
            x -= w;
        }
        else if ((anchor & Graphics.HCENTER) > 0)
        {
            x -= w >> 1;
        }
        
        if ((anchor & Graphics.BOTTOM) > 0)
        {
            y -= h;
        }
        else if ((anchor & Graphics.VCENTER) > 0)
        {
            y -= h >> 1;
        }
        
        g.setClip(x - 1, y - 1, w + 2, h + 2);
        g.setColor(0xffffffff);
        // Two white rectangles, one inset horizontally and one vertically, outline the box with
        // cut corners; the fill then covers their inner edges and the corner pixels are whitened.
        g.drawRect(x + 1, y - 1, w - 3, h + 1);
        g.drawRect(x - 1, y + 1, w + 1, h - 3);
        g.setColor(-14589296);
        g.fillRect(x, y, w, h);
        g.setColor(0xffffffff);
        g.fillRect(x, y, 1, 1);
        g.fillRect(x + w - 1, y, 1, 1);
        g.fillRect(x, y + h - 1, 1, 1);
        g.fillRect(x + w - 1, y + h - 1, 1, 1);
    }
    
    /**
     * Plays a sound unless the device is unavailable or a sound started within the last 5 frames.
     * With loops above zero it plays even with soundLevel at 0. Every call with index >= 0
     * restarts the cooldown, even when nothing played.
     */
    public final void playSound(int index, int loops)
    {
        if (deviceUnavailable)
        {
            return;
        }
        
        if (soundCooldown > 0)
        {
            return;
        }
        
        if (soundLevel > 0 || loops > 0)
        {
            super.playSound(index, loops);
        }
        
        if (index >= 0)
        {
            soundCooldown = 5;
        }
    }
    
    /**
     * Performs one loading phase per call, from updateLoading in state 20. loadPhase advances
     * after each call until phase 13 sets gameStarted; phases that must repeat step it back first.
     * Exceptions are swallowed, so a failing phase still moves on.
     */
    private void loadStep()
    {
        try
        {
            switch (loadPhase)
            {
                // The language lists use super.loadStrings because no locale prefix is chosen yet.
                case 0:
                    localeNames = super.loadStrings("/locales.bin");
                    langNames = super.loadStrings("/langs.bin");
                    break;
                case 1:
                    dataStream = openResource("/pre.dat");
                    headerImage = readImage(dataStream);
                    headerOffsetX = headerImage.getWidth() >> 1;
                    headerOffsetY = headerImage.getHeight();
                    // A 62-pixel header gives headerGap (92 - 62) / 3 = 10, menuBaseY 10 and
                    // menuEndY 45.
                    headerGap = (92 - headerOffsetY) / 3;
                    menuBaseY = headerGap;
                    menuStartY = headerGap;
                    menuEndY = menuBaseY + 8 + 16 + 11;
                    
                    softKeyImage   = readImage(dataStream);
                    arrowImage  = readImage(dataStream);
                    dataStream.close();
                    dataStream = null;
                    
                    // Soft keys and the first bindings are set up here so the language menu in
                    // this phase can be used.
                    initSoftKeys(7, delays);
                    bindKey(commandBindings, 0, 2);
                    bindKey(keyBindings, 0x4000, 2);
                    bindKey(keyBindings, 0x0400, 0);
                    bindKey(keyBindings, 0x0800, 1);
                    
                    // One language is taken without asking; with no language list localePrefix
                    // stays null and resources load without a prefix.
                    if (langNames != null)
                    {
                        if (langNames.length > 1)
                        {
                            // showMenu leaves state 20 while loadPhase still advances to 2 below,
                            // so choosing a language sets state 20 again and loading resumes with
                            // the splashes.
                            showMenu(5);
                            break;
                        }
                        
                        localePrefix = localeNames[0];
                    }
                    break;
                case 2:
                    imageReady = false;
                    cachedImage = null;
                    // splashIndex counts splash images up from -1, one per call.
                    this.splashIndex++;
                    // Collecting before each splash frees the previous image, cleared just above.
                    runGc();
                    
                    if (splashIndex >= imageCount)
                    {
                        loadPhase++;
                    }
                    else
                    {
                        if (this.splashIndex == 4 && pendingLoadImage != null)
                        {
                            cachedImage = pendingLoadImage;
                            pendingLoadImage = null;
                        }
                        else
                        {
                            cachedImage = Image.createImage(imagePaths[splashIndex]);
                        }
                        
                        delay = imageDelays[splashIndex];
                    }
                    
                    imageReady = true;
                    
                    // Strings load while the third splash shows; phase 3 and paint's loading
                    // caption need them from here on.
                    if (this.splashIndex == 2)
                    {
                        strings = loadStrings("/menu.bin");
                        copyrightStrings = loadStrings("/copyright.bin");
                        copyrightText = copyrightStrings[0];
                        measureText(fontOutlined, copyrightText, 208, textMetrics, 1);
                    }
                    else if (splashIndex == 4)
                    {
                        setState(8);
                        delay = 0;
                    }
                    
                    // splash steps do not advance the load phase here
                    lastFrameTime = System.currentTimeMillis();
                    // Resetting lastFrameTime above keeps the time spent decoding the image out of
                    // the next frameDelta, so the splash delay is not cut short.
                    return;
                case 3:
                    if (versionString == null)
                    {
                        versionString = midlet.getAppProperty("MIDlet-Version");
                    }
                    
                    strings[15] = replace(strings[15], "%version%", versionString);
                    
                    String[] links = loadStrings("/getmoregames.bin");
                    AdManager.load(midlet, links, strings[44]);
                    break;
                case 4:
                    if (dataStream == null)
                    {
                        dataStream = openResource("/s.dat");
                    }
                    
                    // With chunksPerFrame equal to chunkCount, one call reads every sound and the
                    // next closes the stream, after which the phase is allowed to advance.
                    if (chunksLoaded == chunkCount)
                    {
                        dataStream.close();
                        dataStream = null;
                    }
                    else
                    {
                        int chunksThisFrame = chunksPerFrame;
                        
                        while (--chunksThisFrame >= 0 && chunksLoaded < chunkCount) 
                        {
                            loadSounds(dataStream, soundTypes, chunksLoaded++, 1);
                        }
                    }
                    
                    // Stepping back cancels the increment at the end, so this phase repeats until
                    // the stream is closed.
                    if (chunksLoaded < chunkCount || dataStream != null)
                    {
                        loadPhase--;
                    }
                    
                    break;
                case 5:
                    if (pendingImage != null)
                    {
                        canvasGraphics  = new GraphicsWrapper(pendingImage.getGraphics());
                    }
                    break;
                case 6:
                    dataStream = openResource("/bg.dat");
                    
                    // Both backgrounds and all reward and panel images are decoded up front;
                    // loadLevel and showReward read a single entry from the resource only when a
                    // slot is null.
                    for (int index = 0; index < 2; index++)
                    {
                        bgImages[index] = readImage(dataStream);
                    }
                    
                    dataStream.close();
                    dataStream = null;
                    break;
                case 7:
                    dataStream = openResource("/rewards.dat");
                    
                    for (int index = 0; index < 4; index++)
                    {
                        rewardImages[index] = readImage(dataStream);
                    }
                    
                    dataStream.close();
                    dataStream = null;
                    break;
                case 8:
                    dataStream = openResource("/panels.dat");
                    
                    for (int index = 0; index < 4; index++)
                    {
                        panelImages[index] = readImage(dataStream);
                    }
                    
                    dataStream.close();
                    dataStream = null;
                    // The character stream opens here and stays open across repeated phase 9
                    // calls.
                    dataStream = openResource("/chars.dat");
                    break;
                case 9:
                    // Palette records come first in the character stream and are read only on the
                    // first call.
                    if (charPalettes == null)
                    {
                        charPalettes = new byte[5][];
                        
                        for (int index = 0; index < 5; index++)
                        {
                            charPalettes[index] = readBytes(dataStream);
                        }
                    }
                    
                    // The budget equals the 12 images in all, so the last group's decoding brings
                    // it to 0 and breaks out before spriteGroup moves past 6; imagesLoaded then
                    // reaches 12 and the stream is closed.
                    int spritesLoadedThisFrame = 12;
                    
                    // Each of the 7 groups is one PNG record. Entries with paletteIndex -1 decode
                    // it unchanged, and the others first recolour it with palette record
                    // paletteIndex. Groups 1 to 5 give one plain and one recoloured image, and
                    // groups 0 and 6 one each: 12 in all.
                    while (spriteGroup < 7)
                    {
                        if (spriteData == null)
                        {
                            spriteData = readBytes(dataStream);
                        }
                        
                        for (int index = 0; index < 12; index++)
                        {
                            if (this.charImages[index] == null
                                    && spriteSheet[index] == spriteGroup
                                    && paletteIndex[index] < 0)
                            {
                                this.charImages[index] = Image.createImage(spriteData, 0, spriteData.length);
                                imagesLoaded++;
                                spritesLoadedThisFrame--;
                            }
                        }
                        
                        if (spritesLoadedThisFrame <= 0)
                        {
                            break;
                        }
                        
                        // patchPalette rewrites spriteData in place, so the group's plain image
                        // must be decoded in the loop above before any recoloured one.
                        for (int index = 0; index < 12; index++)
                        {
                            if (this.charImages[index] == null
                                    && spriteSheet[index] == spriteGroup
                                    && paletteIndex[index] >= 0)
                            {
                                // recolour the sheet with another palette before decoding
                                patchPalette(spriteData, charPalettes[paletteIndex[index]]);
                                
                                this.charImages[index] = Image.createImage(spriteData, 0, spriteData.length);
                                imagesLoaded++;
                                spritesLoadedThisFrame--;
                            }
                        }
                        
                        if (spritesLoadedThisFrame <= 0)
                        {
                            break;
                        }
                        
                        spriteData = null;
                        spriteGroup++;
                        runGc();
                    }
                    
                    if (imagesLoaded < 12)
                    {
                        loadPhase--;
                    }
                    else
                    {
                        spriteData = null;
                        charPalettes = null;
                        
                        dataStream.close();
                        dataStream = null;
                    }
                    
                    break;
                case 10:
                    // The stream stays open: phase 11 reads the gem palettes and gem sheet from
                    // the same resource after these five images.
                    dataStream = openResource("/select.dat");
                    selectImage = readImage(dataStream);
                    selectHoverImage = readImage(dataStream);
                    selectDoneImage = readImage(dataStream);
                    selectLockImage = readImage(dataStream);
                    selectMarkImage = readImage(dataStream);
                    break;
                case 11:
                    for (int index = 0; index < 4; index++)
                    {
                        gemPalettes[index] = readBytes(dataStream);
                    }   
                    
                    // gemImages[0] keeps the sheet's own palette; each later image patches the
                    // same bytes in place, so gemImages[3] is the sheet recoloured with
                    // gemPalettes[2].
                    byte[] ramp = readBytes(dataStream);
                    gemImages[0] = Image.createImage(ramp, 0, ramp.length);
                    
                    for (int index = 1; index < 5; index++)
                    {
                        patchPalette(ramp, gemPalettes[index - 1]);
                        gemImages[index] = Image.createImage(ramp, 0, ramp.length);
                    }
                    
                    gemPalettes = null;
                    
                    dataStream.close();
                    dataStream = null;
                    break;
                case 12:
                    dataStream = openResource("/res.dat");
                    boardImage = readImage(dataStream);
                    imageWidth = boardImage.getWidth();
                    imageHeight = boardImage.getHeight();
                    cellImage = readImage(dataStream);
                    cellHighlightImage = readImage(dataStream);
                    coinImage = readImage(dataStream);
                    coinSmallImage = readImage(dataStream);
                    // A sample label with a two-digit level number fixes levelLabelX once, so the
                    // map label stays in place as the numbers change.
                    String levelText = strings[40] + " 0 - 00";
                    levelLabelX = 240 - fontOutlined.stringWidth(levelText) >> 1;
                    dataStream.close();
                    dataStream = null;
                    break;
                case 13:
                    // Actor.init runs last, after every image has loaded, and the extra bindings
                    // are added only once loading is complete.
                    Actor.init(this);
                    bindKey(keyBindings, 0x0400, 4);
                    bindKey(keyBindings, 0x0800, 5);
                    bindKey(commandBindings, 2, 3);
                    bindKey(commandBindings, 2, 6);
                    cachedImage = null;
                    // From here on, loadPhase stops advancing and updateLoading moves on to the
                    // save record.
                    gameStarted = true;
                    break;
                default:
                    break;
            }
            
            if (!gameStarted)
            {
                loadPhase++;
            }
        }
        catch (Exception ex)
        {
        }
        
        runGc();   
    }
    
    /**
     * With a locale, a name such as /menu.bin becomes "/" + prefix + "_menu.bin"; without one the
     * name is used as given.
     */
    public final String[] loadStrings(String textFileName) throws IOException
    {
        String path = textFileName;
        
        if (localePrefix != null)
        {
            path = "/" + localePrefix + "_" + textFileName.substring(1);
        }
        
        return super.loadStrings(path);
    }
    
    public final boolean canMove(int x, int y, int direction)
    {
        byte cell;
        
        // Cells of value 15 or more may be left by any side; below 15, bit n of the cell (1 <<
        // direction) says whether side n, numbered as in dx and dy, is open. The first x, y must
        // lie on the grid.
        if ((cell = cells[x][y]) < 15 && (cell & 1 << direction) == 0)
        {
            return false;
        }
        
        x += dx[direction];
        y += dy[direction];
        
        if (x >= 0 && y >= 0 && x < 9 && y < 9)
        {
            byte neighbour = cells[x][y];
            
            // The constant is a set of cell values packed as bits, bit n for value n; a neighbour
            // whose bit is clear cannot be entered at all.
            if ((1 << neighbour & 458750) == 0)
            {
                return false;
            }
            
            // Cells up to 15 must also open toward the mover, through bitMasks; above 15 only the
            // value set applies.
            if (neighbour <= 15 && (neighbour & bitMasks[direction]) == 0)
            {
                return false;
            }
            
            // Each cell may be entered only once; a visited neighbour blocks the move.
            if (!visited[x][y])
            {
                return true;
            }
            
            return false;
        }
        else
        {
            return false;
        }
    }
    
    /**
     * Picks uniformly among empty cells (0) in rows 1 to 8, falls back to cells of value 15 when
     * none are empty, and returns false only when neither exists.
     */
    public final boolean placeStart(Actor actor)
    {
        int emptyCount = 0;
        int stoneCount = 0;
        
        for (int y = 1; y < 9; y++)
        {
            for (int x = 0; x < 9; x++)
            {
                if (cells[x][y] == 0)
                {
                    emptyCount++;
                }
                
                if (cells[x][y] == 15)
                {
                    stoneCount++;
                }
            }
        }
        
        int targetType;
        int targetRank;
        
        if (emptyCount > 0)
        {
            targetType = 0;
            targetRank = randomInt(emptyCount);
        }
        else
        {
            if (stoneCount <= 0)
            {
                return false;
            }
            
            targetType = 15;
            targetRank = randomInt(stoneCount);
        }
        
        // The scan walks rows 1 to 8 in the same order as the count, so the match numbered
        // targetRank, counting from 0, is the chosen cell; with three empty cells and a rank of 1,
        // the second empty cell wins.
        int rank = 0;
        int x = 0;
        int y = 1;
        
        while (true)
        {
            if (x >= 9)
            {
                x = 0;
                y++;
            }
            
            if (cells[x][y] == targetType)
            {
                if (rank == targetRank)
                {
                    // The cell becomes 21 and the actor starts at the top (pixelY 0), with
                    // restPixelY set to the cell's row height y * 24.
                    setCell(x, y, (byte)21);
                    actor.tileX = x;
                    actor.tileY = y;
                    actor.pixelX = x * 24;
                    actor.pixelY = 0;
                    actor.restPixelY = y * 24;
                    actor.state = 2;
                    return true;
                }
                
                rank++;
            }
            
            x++;
        }
    }
    
    /**
     * Uses the same counted random pick among empty cells in rows 1 to 8; with no empty cell
     * nothing changes.
     */
    public final void placeEndStone()
    {
        int emptyCount = 0;
        
        for (int y = 1; y < 9; y++)
        {
            for (int x = 0; x < 9; x++)
            {
                if (cells[x][y] == 0)
                {
                    emptyCount++;
                }
            }
        }
        
        if (emptyCount > 0)
        {
            int targetRank = randomInt(emptyCount);
            int rank = 0;
            int x = 0;
            int y = 1;
            
            while (true)
            {
                if (x >= 9)
                {
                    x = 0;
                    y++;
                }
                
                if (cells[x][y] == 0)
                {
                    if (rank == targetRank)
                    {
                        setCell(x, y, (byte)15);
                        // The cell becomes 15 even if the pool has no kind 4 actor to start; only
                        // then are the actor's state 11 and sound 8 skipped.
                        Actor actor = Actor.acquire(4);
                        
                        if (actor != null)
                        {
                            actor.reset(4, 15, 0, x, y);
                            actor.state = 11;
                            playSound(8, 1);
                        }
                        
                        return;
                    }
                    
                    rank++;
                }
                
                x++;
            }
        }
    }
    
    /**
     * Unlike canMove, only the target counts: it must lie in rows 1 to 8 and not hold value 19, so
     * row 0 counts as outside.
     */
    public final boolean canStep(int x, int y, int direction)
    {  
        x += dx[direction];
        y += dy[direction];
        
        if (x >= 0 && y >= 1 && x < 9 && y < 9)
        {
            if (cells[x][y] != 19)
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        else
        {
            return false;
        }
    }
    
    /**
     * Ten slots 21 pixels apart from x 17: a filled frame (source x 16) for each remaining move
     * and an empty frame (source x 0) up to maxMoves; movesLeft 2 with maxMoves 4 shows two filled
     * and two empty.
     */
    private void drawStatus(GraphicsWrapper g)
    {
        for (int index = 0; index < 10; index++)
        {
            if (index < movesLeft)
            {
                g.drawRegion(coinImage, 17 + index * 21, 8, 16, 0, 16, 16);
            }
            else if (index < maxMoves)
            {
                g.drawRegion(coinImage, 17 + index * 21, 8, 0, 0, 16, 16);
            }
        }
    }
    
    /**
     * Shows reward stage index, with image rewardIndex[index] if there is one (stage 3 has none)
     * and title rewardTitleIndex[index]. titleBoxHeight, the measured text height plus 16, sizes
     * the text box.
     */
    private void showReward(int index)
    {
        rewardStage = index;
        int imgIndex = rewardIndex[index];
        
        // The previous reward image is dropped and the heap collected before a possible reload
        // from the resource.
        rewardImage = null;
        runGc();
        
        if (imgIndex >= 0)
        {
            try
            {
                if (rewardImages[imgIndex] != null)
                {
                    rewardImage = rewardImages[imgIndex];
                }
                else
                {
                    // skipEntries passes imgIndex records, so the file order matches rewardImages;
                    // a read failure leaves rewardImage null and the stage shows text only.
                    dataStream = openResource("/rewards.dat");
                    skipEntries(dataStream, imgIndex);
                    rewardImage = readImage(dataStream);
                    dataStream.close();
                    dataStream = null;
                }
            }
            catch (Exception ex)
            {
            }
        }       
        
        titleText = strings[rewardTitleIndex[index]];
        measureText(fontNormal, titleText, 208, textMetrics, 1);
        titleBoxHeight = textMetrics[0] + 16;
        setState(5);
    }
    
    private void loadLevel()
    {
        // Releases the previous level's images before the new ones are picked.
        panelImage = null;
        backgroundImage = null;
        runGc();
        
        try
        {
            // Four consecutive levels share a panel. For example, levelIndex 9 gives 9 / 4 % 4 =
            // 2, which selects panel panelIndexes[2] = 3. drawCells uses the same formula, so its
            // tiles match the loaded panel.
            panelIndex = levelIndex / 4 % 4;
            panelIndex = panelIndexes[panelIndex];
            
            if (panelImages[panelIndex] != null)
            {
                panelImage = panelImages[panelIndex];
            }
            else
            {
                dataStream = openResource("/panels.dat");
                skipEntries(dataStream, panelIndex);
                panelImage = readImage(dataStream);
                dataStream.close();
                dataStream = null;
            }
        }
        catch (Exception ex)
        {
        }
        
        try
        {
            // levelIndex 7 gives 7 % 2 = 1 and background bgIndexes[1] = 1.
            int bgIndex = levelIndex % 2;
            bgIndex = bgIndexes[bgIndex];
            
            if (bgImages[bgIndex] != null)
            {
                backgroundImage = bgImages[bgIndex];
            }
            else
            {
                dataStream = openResource("/bg.dat");
                skipEntries(dataStream, bgIndex);
                backgroundImage = readImage(dataStream);
                dataStream.close();
                dataStream = null;
            }
        }
        catch (Exception ex)
        {
        }
        
        // Row 0 is cleared because the level data fills rows 1 to 8 only.
        for (int index = 0; index < 9; index++)
        {
            cells[index][0] = 0;
        }
        
        for (int index = 0; index < 9; index++)
        {
            for (int x = 0; x < 9; x++)
            {
                visited[x][index] = false;
            }
        }
        
        // The actor pool is emptied before the new level's actors are acquired.
        Actor.resetPool();
        
        int index = worldIndex * 20 + levelIndex;
        String levelData = null;
        
        try
        {
            // Levels are stored 20 to a file named after the world; reading line + 1 UTF records
            // leaves the wanted one in levelData, so level 23 reads 4 records from the world 1
            // file.
            int group = index / 20;
            int line = index - group * 20;
            dataStream = openResource("/levels" + group + ".dat");
            
            // each level is one UTF record in its group file
            for (; line >= 0; line--)
            {
                levelData = dataStream.readUTF();
            }
            
            dataStream.close();
            dataStream = null;
        }
        catch (Exception ex)
        {
        }
        
        runGc();
        
        for (int y = 1; y < 9; y++)
        {
            for (int x = 0; x < 9; x++)
            {
                // Each cell takes 4 characters after a 5-character header, two of them digits at
                // pos + 1 and pos + 2 for the cell value; cell (2, 1) starts at pos 5 + 2 * 4 =
                // 13.
                int pos = 5 + ((y - 1) * 9 + x) * 4;
                byte cellValue = Byte.parseByte(levelData.substring(pos + 1, pos + 3));
                cells[x][y] = cellValue;
                int letter;
                
                // Letters A to K at pos + 3 place a kind 3 actor of type 1 to 11 on that cell; any
                // other character places none.
                if ((letter = "ABCDEFGHIJK".indexOf(levelData.charAt(pos + 3))) >= 0)
                {
                    Actor actor = Actor.acquire(3);
                    actor.reset(3, letter + 1, 2, x, y);
                }
            }
        }
        
        // Finds the first cell of value 17, row by row from row 1, puts the kind 5 actor there and
        // starts the level; the level data must contain such a cell.
        int col = 0;
        int row = 1;
        
        while (true)
        {
            if (col >= 9)
            {
                col = 0;
                row++;
            }
            
            if (cells[col][row] == 17)
            {
                Actor actor = Actor.acquire(5);
                actor.reset(5, 0, 2, col, row);
                
                // maxMoves is at least 1, and every attempt starts with all moves available.
                if (maxMoves <= 0)
                {
                    maxMoves = 1;
                }
                
                movesLeft = maxMoves;
                prefetchSound(7, 1);
                prefetchSound(8, 1);
                prefetchSound(9, 1);
                prefetchSound(6, 1);
                prefetchSound(5, 1);
                levelListIndex = -1;
                
                // levelListIndex stays -1 unless this global level is in levelIds, which also
                // hides menu item 42.
                for (int i = 0; i < levelIds.length; i++)
                {
                    if (index == levelIds[i])
                    {
                        levelListIndex = i;
                        break;
                    }
                }
                
                if (levelListIndex >= 0)
                {
                    titleText = strings[levelNameIndex[levelListIndex]];
                    measureText(fontNormal, titleText, 208, textMetrics, 1);
                    titleBoxHeight = textMetrics[0] + 16;
                }
                
                // The intro shows only when the level is the furthest unlocked one (score ==
                // index); replays start play directly, though menu item 42 can still show it.
                if (levelListIndex >= 0 && score == index)
                {
                    setState(12);
                    return;
                }
                
                setState(1);
                return;
            }
            
            col++;
        }
    }
    
    /**
     * Reads score, maxMoves and soundLevel from record 0, in the order saveGame writes them.
     * Returns false when there is no record or it is too short; fields read before the failure
     * keep their new values.
     */
    private boolean loadSave()
    {
        boolean ok = false;
        byte[] record;
        
        if ((record = readRecord(0)) != null)
        {
            ByteArrayInputStream byteStream = new ByteArrayInputStream(record);
            DataInputStream dataIn = new DataInputStream(byteStream);
            
            try
            {
                score = dataIn.readInt();
                maxMoves = dataIn.readInt();
                soundLevel = dataIn.readInt();
                ok = true;
            }
            catch (Exception ex)
            {
            }
        }
        
        return ok;
    }
    
    private boolean saveGame()
    {
        // After a failed first save, saving is skipped for the rest of the run.
        if (saveFailed)
        {
            return false;
        }
        
        byte[] data = null;
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        DataOutputStream dataOut = new DataOutputStream(byteStream);
        
        try
        {
            // Fields go in the order loadSave reads them, 4 bytes each and 12 in all.
            dataOut.writeInt(score);
            dataOut.writeInt(maxMoves);
            dataOut.writeInt(soundLevel);
            data = byteStream.toByteArray();
            dataOut.close();
        }
        catch (Exception ex)
        {
        }
        
        return writeRecord(0, data);
    }
    
    private static void runGc()
    {
        System.gc();
    }

    /**
     * Starts the loop thread only once; stop clears gameThread, so a later start creates a new
     * one.
     */
    public final void start()
    {
        if (gameThread == null)
        {
            gameThread = new Thread(this);
            gameThread.start();
        }
    }
    
    /**
     * The loop exits at its next check of running, then saves and calls notifyDestroyed.
     */
    public final void stop()
    {
        stopSound();
        running = false;
        gameThread = null;
    }
    
    /**
     * Sets the frame clock to now so the next frameDelta excludes any pause.
     */
    public final void resetTimer()
    {
        lastFrameTime = System.currentTimeMillis();
    }
    
    public final void requestRestart()
    {
        pendingRestart = true;  
    }
    
    /**
     * While the device is unavailable playSound returns at once. When it returns, sound 0 restarts
     * on menus other than the language menu, on dialogs and on the map.
     */
    public final void onDeviceEvent(String event)
    {
        if (event == "deviceUnavailable" && !deviceUnavailable)
        {
            deviceUnavailable = true;
        }
        else if (event == "deviceAvailable" && deviceUnavailable)
        {
            deviceUnavailable = false;
            
            if (state == 30 && currentMenu != 5 || state == 40 || state == 9)
            {
                stopSound();
                playSound(0, 0);
            }
        }
    }
    
    /**
     * Big-endian 32-bit read, the byte order of PNG chunk lengths.
     */
    private static int readInt(byte[] data, int offset)
    {
        return (data[offset] & 255) << 24
                | (data[offset + 1] & 255) << 16
                | (data[offset + 2] & 255) << 8
                | data[offset + 3] & 255;
    }
    
    /**
     * Big-endian 32-bit write, the inverse of readInt.
     */
    private static void writeInt(byte[] data, int offset, int value)
    {
        data[offset] = (byte)(255 & value >> 24);
        data[offset + 1] = (byte)(255 & value >> 16);
        data[offset + 2] = (byte)(255 & value >> 8);
        data[offset + 3] = (byte)(255 & value);
    }
    
    // replaces the data of a PNG chunk and rewrites the CRC of every chunk
    private static void patchChunk(String type, byte[] dst, byte[] src, int srcOffset, int length)
    {
        // Starts after the 8-byte PNG signature; each pass reads the length and type, and the
        // loop's i += 4 then skips the CRC to reach the next chunk.
        for (int i = 8; i < dst.length; i += 4)
        {
            int chunkStart = i;
            int dataLength = readInt(dst, i);
            i += 4;
            int typeStart = i;
            
            char[] chars = new char[4];
            
            for (int k = 0; k < 4; k++)
            {
                chars[k] = (char)dst[i];
                i++;
            }   
            
            String chunkType = new String(chars);
            int dataStart = i;
            
            if (chunkType.equals(type))
            {
                // The chunk keeps its stored length, so src must supply exactly the bytes that fit
                // its data.
                System.arraycopy(src, srcOffset, dst, dataStart, length);
            }
            
            i += dataLength;
            writeInt(dst, chunkStart, dataLength);
            // As PNG requires, the CRC covers type and data but not the length, starts from -1 and
            // is stored inverted.
            int crc = updateCrc(updateCrc(-1, dst, typeStart, 4), dst, dataStart, dataLength);
            writeInt(dst, i, ~crc);
        }      
    }
    
    /**
     * ramp holds a count byte, count RGB triples and optionally count alpha bytes; count 16 gives
     * 48 bytes of PLTE data from offset 1 and tRNS data from offset 49.
     */
    private static void patchPalette(byte[] dst, byte[] ramp)
    {
        byte paletteCount = ramp[0];
        patchChunk("PLTE", dst, ramp, 1, (paletteCount * 3));
        int trnsOffset = 1 + paletteCount * 3;
        
        if (trnsOffset < ramp.length)
        {
            patchChunk("tRNS", dst, ramp, trnsOffset, paletteCount);
        }
    }
    
    private static int updateCrc(int crc, byte[] data, int start, int len)
    {
        // Builds the 256-entry table on first use: each byte value is shifted right eight times,
        // and the reflected polynomial is folded in whenever a 1 bit drops out.
        if (crcTable == null)
        {
            crcTable = new int[256];
            int i = 256;    
            
            while (--i >= 0)   
            {
                int c = i;        
                
                int k = 8;        
                
                while (--k >= 0)  
                {
                    int lowBit;
                    
                    if ((c & 1) > 0)    
                    {
                        lowBit = 1;       
                    }
                    else
                    {
                        lowBit = 0;        
                    }
                    
                    c >>>= 1;      
                    
                    if (lowBit == 1)                
                    {
                        c ^= -306674912;      
                    }
                }
                
                crcTable[i] = c;           
            }
        }
        
        int i = start;                               
        int k = len;                             
        
        while (--k >= 0)                       
        {
            // One lookup per byte: the low byte of crc xor the data byte selects the entry, which
            // is mixed with crc shifted right, unsigned, by 8.
            int tableIndex = (crc ^ data[i]) & 255;                                
            crc = crcTable[tableIndex] ^ crc >>> 8;
            i++;                                              
        }
        
        return crc;
    }
    
    /**
     * While passcodeState is 0 or more, keys are handled here and never reach the superclass; keys
     * other than digits are dropped.
     */
    public final void keyPressed(int keyCode)
    {
        if (passcodeState >= 0)
        {
            int digit = passcodeKeys.length;
            
            while (--digit >= 0)
            {
                if (passcodeKeys[digit] == keyCode)
                {
                    break;
                }
            }      
            
            // The first digit is the tens: typing 2 then 3 gives 23, and minus one makes score 22,
            // so run opens the map at world 1, level 2.
            if (digit >= 0)
            {
                passcodeDigits[passcodeState++] = digit;
                
                if (passcodeState == 2)
                {
                    score = 0;
                    int place = 1;
                    
                    int k = 2;
                    
                    while (--k >= 0)
                    {
                        score += passcodeDigits[k] * place;
                        place *= 10;
                    }
                    
                    // Values of 60 or more reset score to 0, and typing 0 twice leaves score -1
                    // with pendingLevel -1, so no map is shown.
                    score--;
                    
                    if (score < 60)
                    {
                        pendingLevel = score;
                    }
                    else
                    {
                        score = 0;
                    }
                    
                    passcodeState = -1;
                }
            }
        }
        else
        {
            super.keyPressed(keyCode);
        }
    }
}
