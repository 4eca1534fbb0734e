/*
 * Runs the game screen. A thread started by startGame loops in run(), pacing frames to about 100
 * ms and then calling tickBoard, handleInput and updateState, while paintScreen draws whatever the
 * integer state selects. setState enters a state: it zeroes stateTime, picks the soft keys and
 * adds two to overlayFrames, which paintScreen counts down so a new state gets full repaints.
 * Resources load one loadStep per tick through updateLoading; after that, progress, starsTotal and
 * soundLevel are read from record 0, or written to it. The 9x9 model and modelMask grids are
 * shared with Actor code through getCell, setCell, canEnter, isFree, placeActor and spawnBlock,
 * and menu and soft-key callbacks come back into onMenuCommand and onSoftKey.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import ixlelor.Painter;

public final class GameScreen extends GameCanvas implements Runnable
{
    /**
     * Toggled by menu command 7 with menuIndex 4 from the main menu; while true, paintScreen draws
     * drawDebug over the state's own drawing.
     */
    public static boolean showDebug = false;

    /**
     * Null, so appVersion starts null and load step 3 fills it from the MIDlet-Version application
     * property before putting it into uiStrings[15].
     */
    private static final String defaultVersion = null;
    /**
     * Splash images shown by load step 2, one per call, indexed by introIndex; imageDelays and
     * imageBgColors are read with the same index, so the three arrays must keep the same length
     * and order.
     */
    private static final String[] imagePaths = new String[]
    {
        "/javaverified.png",
        "/misc1.png",
        "/namco_176.png",
        "/logo176x80_fullurl.png",
        "/title_176x220.png"
    };
    /**
     * Maps levelInStage % 2 to a slot of backgroundImages, so consecutive levels alternate between
     * the two backgrounds.
     */
    private static final int[] bgIndexes = {0,1};
    /**
     * Maps levelInStage / 4 % 4 to a slot of panelImages; drawCells and drawBoardPanel also use
     * the result as the 18-pixel column of cellImage for the floor tile. Example: levels 4 to 7 of
     * a stage give 1, which selects panel 1.
     */
    private static final int[] panelIndexes = {2,1,3,0};
    private static final int imageCount = imagePaths.length;

    /**
     * Milliseconds each splash stays up; load step 2 copies the value into waitTime, and run()
     * skips all tick work until frameTime has used it up.
     */
    private static final int[] imageDelays = 
    {
        2000, 2000, 2000, 2000, 3000
    };

    /**
     * ARGB fill behind each splash image, indexed by introIndex.
     */
    private static final int[] imageBgColors = 
    {
        0xffffffff, 0xffffffff, 0xff000000, 0xff000000, 0xff13acff
    };

    /**
     * Full-screen fill colour of the reward screen (state 5), indexed by rewardStep 0 to 4.
     */
    private static final int[] rewardColors =
    {
        0xff7adbff, 0xff97f27b, 0xffa1e18d, 0xff000000, 0xff97f27b
    };

    // Cell types that show the floor tile beneath them
    private static final boolean[] cellSolid = new boolean[]
    {
        false,  false,  false,  false,  true, true,  false, false,  true,  false
    };

    /**
     * Indexed by the raw cell byte from model; gives the column 0 to 3 used in tileSrcX and
     * tileSrcY for that byte's tile row.
     */
    public static final int[] cellVariant = new int[]
    {
        0,0, 1,0, 2,0, 1,0, 3,3, 1,3, 2,2, 1,0, 0,0, 0,0, 0,0
    };

    /**
     * Indexed by the raw cell byte, 0 to 21; gives the row in tileSrcX, tileSrcY and cellSolid, or
     * -1 for bytes that draw no tile, such as 0 and the 21 that placeActor writes. Example: byte
     * 15 gives row 4 and, through cellVariant, column 0, so its tile is read at (72, 0).
     */
    public static final int[] cellType = new int[]
    {
        -1,3,3,2,3,0, 2,1,3,2,0,1, 2,1,1,4,5,7, 6,8,9,-1
    };

    /**
     * Source x of each 18x18 tile in panelImage, by [cellType row][cellVariant column].
     */
    public static final int[][] tileSrcX = new int[][]
    {
        {0,0,0,0}, {18,54,36,18}, {36,108,90,72}, {54,162,144,126}, 
        {72,72,72,72}, {90,90,90,90}, {108,108,108,108}, {126,126,126,126}, {144,144,144,144}, {162,162,162,162} 
    };

    /**
     * Source y matching tileSrcX; only the first four rows reach the second tile row at y 18.
     */
    public static final int[][] tileSrcY = new int[][]
    {
        {0,18,0,18}, {0,18,18,18}, {0,18,18,18}, {0,18,18,18}, 
        {0,0,0,0}, {0,0,0,0}, {0,0,0,0}, {0,0,0,0}, {0,0,0,0}, {0,0,0,0}
    };

    /**
     * Filled at load step 11 with four palettes read from the stream that step 10 leaves open,
     * then dropped once the five digit images are built.
     */
    public byte[][] digitPalettes = new byte[4][];

    // Exits allowed from each kind of map path piece (NESW)
    private static final boolean[][] moveAllowed = new boolean[][]
    {
        {false, true, false, true},
        {true, false, true, false},
        {true, false, false, true},
        {false, false, true, true},
        {true, true, false, false},
        {false, true, true, false},
    };
    /**
     * Level-select map of 10 columns by 5 rows, read as x + y * 10. Each value is a path piece
     * type, used as the row of moveAllowed and the 32-pixel row of pathImage; -1 means no path.
     */
    private static final int[] cellDirs = new int[]
    {
        -1,-1,-1,5,0,0,0,0,0,0,
        -1,-1,-1,4,0,0,3,-1,-1,-1,
        -1,-1,-1,5,0,0,2,-1,-1,-1,
        -1,-1,-1,4,0,0,3,-1,-1,-1,
        0,0,0,0,0,0,2,-1,-1,-1
    };
    /**
     * Same 10x5 layout as cellDirs. Values 0 to 19 are the level number within the stage at that
     * cell, -2 leads back to the previous stage, -3 leads on to the next one, and -1 is plain
     * ground.
     */
    private static final int[] cellTriggers = new int[]
    {
        -1,-1,-1,16,17,18,19,-3,-3,-3,
        -1,-1,-1,15,14,13,12,-1,-1,-1,
        -1,-1,-1,8,9,10,11,-1,-1,-1,
        -1,-1,-1,7,6,5,4,-1,-1,-1,
        -2,-2,-2,0,1,2,3,-1,-1,-1
    };
    /**
     * Read by drawBoard only for the newest unlocked level on a type 0 piece. A value of 1 keeps
     * the left half of the path open and locks the right half; any other value opens the right
     * half and locks the left.
     */
    private static final int[] cellFlags = new int[]
    {
        -1,-1,-1,1,1,1,1,-1,-1,-1,
        -1,-1,-1,0,3,3,3,-1,-1,-1,
        -1,-1,-1,1,1,1,0,-1,-1,-1,
        -1,-1,-1,0,3,3,3,-1,-1,-1,
        -1,-1,-1,1,1,1,0,-1,-1,-1
    };
    // NESW
    public static final int[] dx = new int[] {0,1,0,-1};
    /**
     * Screen y grows downward, so north is -1; the index order matches mapFacing and the dir
     * argument of canEnter and isFree.
     */
    public static final int[] dy = new int[] {-1,0,1,0};

    private Main midlet;

    // Menu packing
    private static final int[][] menuItems = new int[][]
    {
        {6,1,3,4,8,23,5}, {8}, {6,26,42,27,7}, {12,13}, {12,13}, {}
    };
    /**
     * uiStrings id of a heading drawn 20 pixels above the menu, per menu type; -1 shows none.
     */
    private static final int[] menuLabelTop = new int[]
    {
        -1,2,-1,5,1,-1
    };
    /**
     * uiStrings id of wrapped text drawn below the menu, per menu type; -1 shows none. showMenu
     * moves the menu up by half of this text's height.
     */
    private static final int[] menuLabelBottom = new int[]
    {
        -1,-1,-1,10,11,-1
    };

    private String topLabel;
    private String bottomLabel;
    private String currentText;
    private String copyrightText;
    private boolean menuHasBack;
    /**
     * Top of the menu in screen pixels, computed by showMenu.
     */
    private int menuY;
    private int bottomLabelY;
    /**
     * Line data filled by wrapText; element 0 is read as the wrapped text's height when sizing
     * boxes. Several texts share this buffer, so a text must be wrapped again before a different
     * one is drawn from it.
     */
    private int[] wrapBuffer = new int[512];
    /**
     * Separate buffer for the state 7 prompt, so its wrapping survives while wrapBuffer is reused.
     */
    private int[] wrapBufferSmall = new int[64];

    /**
     * Passed with 7 to setSoftKeyLayout at load step 1.
     */
    private static final int[] stateFrameCounts = new int[] {4,4,2,2,4,4,4};
    private static final int[] stateFrameSteps = new int[] {1,1,2,1,1,2,1};
    /**
     * Maps the soft-key item id returned by getArrowDir to a 16-pixel frame of softKeyImage.
     */
    private static final int[] iconIndices = new int[] {0,0,1,2,3,4,0};

    /**
     * Static and created in the constructor; bodyFont is also handed to MoreGames for its list and
     * detail screens.
     */
    public static TextRenderer bodyFont;
    public static TextRenderer titleFont;

    /**
     * One 6-pixel slot per life plus a 1-pixel border; barX centres the bar on the 176-pixel
     * screen. Example: if Actor.lifeCounts[11] were 5, barWidth would be 31 and barX 72.
     */
    public static final int barWidth = Actor.lifeCounts[11] * 6 + 1;
    public static final int barX = (176 - barWidth) >> 1;
    public static final int statusY = 80;

    /**
     * One entry per sound loaded at step 4, passed to loadSound; its length sets loadTotal.
     */
    private static final int[] soundTypes = new int[] {0,0,0,0,0,0,0,0,0,0,0};
    private static final int loadTotal = soundTypes.length;
    /**
     * Sounds loaded per call of step 4. It equals loadTotal, so all sounds load in one call and
     * the chunk branch of the loading bar in paintScreen is not taken.
     */
    private static final int loadChunk = loadTotal;

    private String appVersion = defaultVersion;
    private String[] uiStrings;
    private String[] localeNames;
    private String[] languageNames;
    private String[] copyrightStrings;
    private String localeName;

    /**
     * Label at the bottom of the map: uiStrings[40] followed by the 1-based stage and level, so
     * stage 1 with levelInStage 4 ends in "2 - 5".
     */
    private static String levelText;

    /**
     * Maps rewardStep to a rewardImages slot; step 3 has -1, so it shows text only, centred
     * vertically.
     */
    private static final int[] rewardIndexes = new int[] {0,1,2,-1,3};
    /**
     * uiStrings id of the text for each reward step.
     */
    private static final int[] rewardTextIds = new int[] {17,18,19,20,21};
    /**
     * Progress values that trigger reward steps 1 to 3 in goNextLevel; the -1 entries keep steps 0
     * and 4 out of that search for any progress of 0 or more, since those steps come from
     * resetGame and advanceReward.
     */
    private static final int[] levelStarts = new int[] {-1,20,40,60,-1};
    private static int[] bonusTextIds = new int[] {31,32,33,34,35,36,37,38,39};
    /**
     * Absolute level numbers (stage * 20 + levelInStage) that carry bonus text. bonusTextIds holds
     * the uiStrings id at the same index, and loadLevel stores the matching index in bonusIndex.
     */
    private static final int[] bonusLevels = new int[] {0,2,3,4,59,6,20,40,49};

    public int state;
    /**
     * Index of the next step loadResources runs; paintScreen shows loadStep - 3 out of 10 on the
     * loading bar.
     */
    public int loadStep;
    /**
     * State to return to after the state 7 screen; handleInput branches on it when key action 1
     * arrives.
     */
    public int nextState;
    /**
     * Number of sounds loaded so far at load step 4.
     */
    private int loadedCount;
    /**
     * Character images built so far at load step 9; the step repeats until this reaches 12.
     */
    private int loadedImagesCount;
    /**
     * Source group being decoded at load step 9, 0 to 6.
     */
    private int imageGroupIndex;
    /**
     * Sprite bytes of the current group, kept across calls so that a step 9 that stops early
     * resumes on the same group.
     */
    private byte[] spriteData;
    /**
     * Set by the reward and star-award commands in onMenuCommand and cleared by showMenu. While
     * set, state 11 returns to the menu, and advanceReward steps through every reward screen
     * without touching progress.
     */
    private boolean assisted;
    public boolean loaded = false;
    private Thread gameThread;
    private boolean running;
    private boolean restartRequested;
    /**
     * 1 after entering play (state 1), 9 after entering the map (state 9), 0 after the reward
     * sequence ends; the main menu uses it to decide whether item 6 is listed and what it does.
     */
    public int resumeMode;
    /**
     * Milliseconds run() still waits before doing tick work; counted down by frameTime.
     */
    public int waitTime;
    /**
     * Milliseconds since the last setState, summed by throttleFrame.
     */
    public int stateTime;
    /**
     * Measured length of the last frame in milliseconds.
     */
    public int frameTime;
    public Image[] charImages = new Image[12];
    /**
     * Five palettes read at load step 9 and released once all character images exist.
     */
    public byte[][] charPalettes;

    // Character images: source group and palette variant (-1 = original palette)
    private static final int[] imageGroups = new int[] {0,1,2,3,4,5,1,2,3,4,5,6};
    /**
     * Index into charPalettes for each character image; -1 keeps the group's own colours. Example:
     * image 6 is group 1 recoloured with palette 0.
     */
    private static final int[] imageSubIndexes = new int[] {-1,-1,-1,-1,-1,-1,0,1,2,3,4,-1};

    private Image cachedImage;
    /**
     * Painter over cachedImage, made at load step 5; drawBoardPanel draws floor tiles only when it
     * is given this painter.
     */
    private Painter painterRef;
    public Image backgroundImage;
    public Image[] backgroundImages = new Image[2];
    public Image rewardImage;
    public Image[] rewardImages = new Image[4];
    public Image panelImage;
    public Image[] panelImages = new Image[4];
    /**
     * Index chosen by loadLevel through panelIndexes; drawBoardPanel uses it as the cellImage
     * column.
     */
    private int panelIndex;
    public Image previewImage;
    public Image selectFrame;
    public Image pathImage;
    public Image cellFlagImage;
    public Image lockedPathImage;
    public Image lockImage;
    public Image cellImage;
    public Image extraImage;
    public Image starImage;
    public Image markerImage;
    public Image bonusFrameImage;
    public Image arrowImage;
    public Image softKeyImage;
    public Image[] digitImages = new Image[5];
    /**
     * Half the preview image width, for centring the image at x 88.
     */
    public int previewHalfWidth = 0;
    public int previewHeight = 0;

    /**
     * Defaults until load step 1 sets headerOffset, boardTop and headerY to (64 - previewHeight) /
     * 3, and panelTop to boardTop + 25. Example: a 40-pixel preview gives 8 and 33.
     */
    private static int headerOffset = 6;
    private static int boardTop = 31;
    private static int panelTop = boardTop + 6 + 8 + 11;
    private static int headerY = boardTop;

    /**
     * Board cells by [x][y]; loadLevel zeroes row 0 and fills rows 1 to 8 from the map. Byte
     * values index cellType, so they must stay within 0 to 21.
     */
    public byte[][] model = new byte[9][9];
    /**
     * Per-cell marks, cleared by loadLevel; canEnter refuses a marked target cell.
     */
    public boolean[][] modelMask = new boolean[9][9];
    /**
     * Set to leave play; updateState case 1 switches to state 2 on its next tick, and setState(1)
     * clears the flag.
     */
    public boolean quitRequested;
    /**
     * Bit a target cell must carry to be entered moving in direction dir: moving north needs 4,
     * east 8, south 1 and west 2. Each entry is 1 << the opposite direction, matching the 1 << dir
     * test that canEnter makes on the cell being left.
     */
    public static final int[] wallMasks = new int[] {4,8,1,2};

    private Image introImage;
    private Image preloadedImage;
    /**
     * -1 before the first splash; load step 2 advances it once per call.
     */
    private int introIndex = -1;
    /**
     * False while load step 2 swaps images, so paintScreen does not draw a splash that is only
     * partly set up.
     */
    private boolean introReady;

    /**
     * Set from Actor.player.state == 16 when play ends; chooses the win or lose text and what
     * follows the scroller.
     */
    public boolean levelWon;
    /**
     * Counts ticks in state 1; reset when play starts and passed to Actor.drawAll.
     */
    public int playTick;
    /**
     * Level 0 to 19 within the current stage; the absolute level is stage * 20 + levelInStage.
     */
    public int levelInStage;
    public int stage;
    /**
     * Pixel position of the walker on the map screen.
     */
    public int playerX;
    public int playerY;
    /**
     * Pixels still to walk on the map; each grid step adds 32, and updateState moves 4 per tick.
     */
    public int moveRemaining;
    /**
     * Map cell of the walker; during a step it stays on the cell being left until the step ends or
     * is chained.
     */
    public int mapX;
    public int mapY;
    /**
     * Walk direction 0 to 3 in NESW order; set back to 2 on arrival.
     */
    public int mapFacing;
    public int animTick;
    /**
     * X of the level label, centred once at load step 12 using a sample string.
     */
    public int statusX;
    /**
     * Current position of the flying star in the award animation.
     */
    public int animX;
    public int animY;
    public int targetX;
    public int targetY;
    /**
     * Frame of the star flight, 0 to 30; past 30 the star lands.
     */
    public int animStep;
    public int textBoxWidth;
    /**
     * Top-left corner of bonusFrameImage on the award screen.
     */
    public int frameX;
    public int frameY;
    public int startX;
    public int startY;
    public int frameWidth;
    public int frameHeight;
    /**
     * Index of the reward screen being shown, 0 to 4; reaching 5 in advanceReward ends the
     * sequence.
     */
    public int rewardStep;
    public int textBoxHeight;
    /**
     * Index into bonusLevels for the current level, or -1; showMenu hides item 42 while it is -1.
     */
    public int bonusIndex;

    /**
     * Passed to initSounds in the constructor.
     */
    private static final int[][] extraCommandKeys = new int[][]
    {
        {2,1,1,16}, {1,512,4,512}, {1,2,1,16}, {4,512,1,512}, {8,512,1,512}
    };

    // Cheat code entry
    public int codeDigits = -1;
    /**
     * Digits entered so far, first digit at index 0; keyPressed reads index 0 as the tens.
     */
    public int[] codeValues = new int[2];
    /**
     * The position in this array is the digit value, so keyPressed finds the digit by searching
     * for the key code.
     */
    public static final int[] digitKeys = new int[] {Canvas.KEY_NUM0,Canvas.KEY_NUM1,Canvas.KEY_NUM2,Canvas.KEY_NUM3,Canvas.KEY_NUM4,Canvas.KEY_NUM5,Canvas.KEY_NUM6,Canvas.KEY_NUM7,Canvas.KEY_NUM8,Canvas.KEY_NUM9};

    /**
     * X offsets of the walk frames in charImages[0], stepped every two ticks in the order 18, 0,
     * 36, 0.
     */
    public final int[] walkFrameX = {18,0,36,0};

    /**
     * Shared between load steps: step 4 keeps its stream open across repeats, step 8 opens a file
     * that step 9 reads, and step 10 leaves a file open for step 11.
     */
    private DataInputStream dataStream;
    /**
     * Set when the record can be neither read nor written; writeSave then returns at once.
     */
    private boolean noSave = false;
    /**
     * Stars left in the current level; play in state 1 stops once this is no longer above 0.
     * addStars caps it at starsTotal.
     */
    private int starsEarned;
    /**
     * Star slots the player owns, drawn up to 10; saved in record 0.
     */
    private int starsTotal;
    /**
     * Highest absolute level unlocked, 0 to 59, saved in record 0. The map opens the levels of the
     * current stage up to progress - 20 * stage.
     */
    public int progress;
    /**
     * Level chosen by code entry on the key thread; run() starts it on the game thread and resets
     * this to -1.
     */
    public int pendingLevel = -1;

    // Round end text scroller
    private int scrollX;
    /**
     * X where the scrolled text rests, centred on the screen.
     */
    private int scrollTarget;
    /**
     * Next index into bounceOffsets; reset to 0 before each bounce.
     */
    private int bounceStep;
    /**
     * Milliseconds the text rests after bouncing, counted down by frameTime.
     */
    private int scrollTimer;
    private boolean scrollLeaving;
    private boolean scrollArrived;
    /**
     * The offsets sum to zero, so after a full bounce the text is back at scrollTarget.
     */
    private static final int[] bounceOffsets = new int[] {4,2,-2,-4};

    /**
     * Raised by 2 on each setState and lowered by 1 after each paint. While it is above 0, some
     * states repaint their full background, and states 6 and 21 wait for it to reach 0 before
     * acting.
     */
    private int overlayFrames;
    /**
     * Set to 2 by menu navigation commands so the next paints redraw the menu box.
     */
    private int menuFrames;
    /**
     * Ticks left in the current blink phase of the state 8 prompt: 12 shown, 8 hidden.
     */
    private int blinkTimer = 12;
    private boolean blinkOn = true;
    /**
     * Set to 1 when a sound is requested; run() lowers it each tick.
     */
    private int soundCooldown;

    public static String statusText = "EMPTY";

    /**
     * CRC-32 table, built by the first crc32 call.
     */
    private static int[] crcTable = null;

    /**
     * arrowImage is a vertical strip of 11x11 frames, and frame picks the row. The text panel uses
     * frames 0 and 1 above and below, and the menu uses 3 to the left and 2 to the right of the
     * selected item.
     */
    private void drawArrow(Painter g, int frame, int x, int y)
    {
        g.drawRegion(arrowImage, x, y, 0, frame * 11, 11, 11);
    }

    /**
     * Same layout as drawArrow, with 16x16 frames of softKeyImage.
     */
    private void drawSoftKeyIcon(Painter g, int frame, int x, int y)
    {
        g.drawRegion(softKeyImage, x, y, 0, frame * 16, 16, 16);
    }

    /**
     * Fonts are made before anything else uses them; state 20 starts resource loading on the first
     * ticks, and soundLevel 100 holds until loadSave reads the saved value.
     */
    public GameScreen(Main m)
    {
        super(m);
        midlet = m; 
        
        bodyFont = new TextRenderer(0xfffefefe, 0x0);
        titleFont = new TextRenderer(0xfffefefe, 0xff0b2130);

        initSounds(extraCommandKeys);
        setState(20);
        soundLevel = 100;
    }

    /**
     * Returns -1 for coordinates off the 9x9 board, so callers can probe neighbours without a
     * range check.
     */
    public final int getCell(int x, int y)
    {
        byte value = -1;
        if (x >= 0 && x < 9 && y >= 0 && y < 9)
            value = model[x][y];
        return value;
    }

    /**
     * Writes outside the board are ignored.
     */
    public final void setCell(int x, int y, byte value)
    {
        if (x >= 0 && x < 9 && y >= 0 && y < 9)
            model[x][y] = value;
    }

    public final void setMarked(int x, int y, boolean value)
    {
        if (x >= 0 && x < 9 && y >= 0 && y < 9)
            modelMask[x][y] = value;
    }

    /**
     * Unlike the other accessors this does no range check, so x and y must be 0 to 8.
     */
    public final boolean isMarked(int x, int y)
    {
        return modelMask[x][y];
    }

    /**
     * One tick of game logic for the current state, run after handleInput; states without a case
     * need no per-tick work.
     */
    private void updateState()
    {
        switch (state)
        {
            case 1:
            {
                // Play continues while the player has not reached state 16 and stars remain;
                // quitRequested is checked first, so leaving takes effect before another update.
                if (Actor.player.state != 16 && starsEarned > 0)
                {
                    if (quitRequested)
                    {
                        setState(2);
                        return;
                    }
                    Actor.player.update();
                    // Other actors update only if the player's update did not just end the level.
                    if (Actor.player.state != 16)
                    {
                        Actor.updateAll();
                    }
                    playTick++;
                    return;
                }
                // Reached when the player hit state 16 or the stars ran out; state 16 counts as a
                // win and plays sound 1.
                levelWon = Actor.player.state == 16;
                int textId = 25;
                if (levelWon)
                {
                    textId = 24;
                    playSound(1, 1);
                }
                // Initialize scroll text
                int width = titleFont.stringWidth(uiStrings[textId]);
                // The start is the target minus a whole number of 14-pixel steps, so the slide
                // lands exactly on the target. Example: width 100 gives target 38; stepping back
                // ten times reaches -102, and ten ticks of +14 bring it back to 38.
                scrollTarget = (176 - width) >> 1;
                scrollX = scrollTarget;
                while (scrollX > -width)
                    scrollX -= 14;
                scrollArrived = false;
                scrollLeaving = false;
                bounceStep = 0;
                // The text rests 1400 ms after its bounce before sliding out.
                scrollTimer = 1400;
                setState(4);
                return;
            }
            case 4:
            {
                boolean levelDone = false;
                // Arriving phase: slide in, bounce through bounceOffsets, then wait out
                // scrollTimer.
                if (!scrollLeaving)
                {
                    if (scrollArrived)
                    {
                        if (bounceStep < bounceOffsets.length)
                            scrollX += bounceOffsets[bounceStep++];
                        else
                            scrollTimer -= frameTime;
                    }
                    if (!scrollArrived)
                    {
                        scrollX += 14;
                        if (scrollX >= scrollTarget)
                        {
                            scrollX = scrollTarget;
                            scrollArrived = true;
                        }
                    }
                    if (scrollTimer <= 0)
                    {
                        bounceStep = 0;
                        scrollLeaving = true;
                    }
                }
                else
                {
                    // Leaving phase: bounce with the offsets reversed, then slide on to the right;
                    // past x 190 the text is off the 176-pixel screen and the round ends.
                    if (scrollArrived)
                    {
                        if (bounceStep < bounceOffsets.length)
                            scrollX -= bounceOffsets[bounceStep++];
                        else
                            scrollArrived = false;
                    }
                    if (!scrollArrived)
                        scrollX += 14;
                    if (scrollX > 190)
                        levelDone = true;
                }
    
                if (levelDone)
                {
                    if (levelWon)
                    {
                        // A win needs a star count that grows every six levels and is capped at 6
                        // from level 60. Example: progress 11 gives nextBlock 12 and 3 stars; if
                        // starsTotal is lower, the star award runs before the next level.
                        int nextBlock = progress + 1;
                        int starsNeeded = nextBlock < 60 ? (nextBlock / 6) + 1 : 6;
                        if (starsTotal < starsNeeded)
                        {
                            startStarAward(starsNeeded);
                            return;
                        }
                        goNextLevel();
                        return;
                    }
                    // After a loss the map reopens at the same level, since startLevel(-1) keeps
                    // stage and levelInStage.
                    startLevel(-1);
                }
                break;
            }
            case 6:
                // Waits until the first frames of the state have been painted before handing over;
                // restartRequested then makes run() show the state 7 screen.
                if (overlayFrames == 0)
                {
                    MoreGames.launch(false);
                    restartRequested = true;
                    return;
                }
                break;
            case 8:
                // Flips the prompt: 12 ticks shown, 8 hidden.
                if (--blinkTimer <= 0)
                {
                    blinkOn = !blinkOn;
                    blinkTimer = (blinkOn ? 12 : 8);
                    return;
                }
                break;
            case 9:
            {
                boolean arrived = false;

                // Walks 4 pixels per tick, or the remainder if smaller, so a 32-pixel step takes 8
                // ticks and ends exactly on 0.
                if (moveRemaining > 0)
                {
                    int step = 4;
                    if (4 > moveRemaining)
                        step = moveRemaining;
                    playerX += (dx[mapFacing] * step);
                    playerY += (dy[mapFacing] * step);
                    moveRemaining -= step;
                    if (moveRemaining == 0)
                        arrived = true;
                }

                if (arrived)
                {
                    // The cell changes only on arrival; facing 2 (south) is then used for drawing
                    // the walker at rest.
                    moveBoardPlayer();
                    mapFacing = 2;
                }
                animTick++;
                return;
            }
            case 10:
                // Steps 0 to 30 fly the star; after step 30 the star counts, so starsEarned and
                // starsTotal rise together.
                if (animStep > 30)
                {
                    starsEarned = ++starsTotal;
                    setState(11);
                }
                else
                {
                    if (animStep == 1)
                    {
                        playSound(3, 1);
                    }

                    // Straight-line move from start to target in 30 steps.
                    animX = startX + ((targetX - startX) * animStep / 30);
                    animY = startY + ((targetY - startY) * animStep / 30);
                    
                    int frameNumber;
                    if (animStep < 15)
                    {
                        frameNumber = 15 - animStep;
                    }
                    else
                    {
                        frameNumber = animStep - 15;
                    }
                    // Arc towards the star slot
                    int xAmount = (225 - (frameNumber*frameNumber));
                    // frameNumber is |animStep - 15|, so the sideways offset is 20 pixels at step
                    // 15 and 0 at both ends. Example: step 5 gives 10, then 225 - 100 = 125, and
                    // 125 * 20 / 225 = 11 pixels.
                    animX += ((xAmount * 20) / 225);
                }
                animStep++;
                return;
            case 11:
                // Shows the result for 3 seconds; the assisted path returns to the menu instead of
                // moving on.
                if (stateTime >= 3000)
                {
                    if (assisted)
                    {
                        showMenu(0);
                        return;
                    }
                    goNextLevel();
                    return;
                }
                break;
            case 20:
                updateLoading();
                return;
            case 21:
                // loadLevel runs once the loading screen has been painted.
                if (overlayFrames == 0)
                {
                    loadLevel();
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Moves the map cell one step in mapFacing and acts on the cell entered; called on arrival and
     * when a step is chained mid-walk.
     */
    private void moveBoardPlayer()
    {
        mapX += dx[mapFacing];
        mapY += dy[mapFacing];
        int cellPos = mapX + mapY * 10;

        // Stage exits
        int trigger;
        if ((trigger = cellTriggers[cellPos]) == -2)
        {
            // Back exit: opens the previous stage at its last level, so stage 1 gives level 19.
            // handleInput blocks this exit in stage 0.
            startLevel((stage * 20) - 1);
            return;
        }
        if (trigger == -3)
        {
            stage++;
            startLevel(stage * 20);
            return;
        }
        if (trigger >= 0)
        {
            // Entering a level cell selects that level and refreshes the label.
            levelInStage = trigger;
            levelText = uiStrings[40] + " " + (stage + 1) + " - " + (levelInStage + 1);
        }
    }

    /**
     * Adds stars for the current level without going past starsTotal.
     */
    public final void addStars(int count)
    {
        starsEarned += count;
        if (starsEarned > starsTotal)
            starsEarned = starsTotal;
    }

    /**
     * Called each tick of state 20 until every step is done. Then the save is read, or, failing
     * that, a fresh one is written; if both fail, saving is turned off and text panel 2 is shown
     * instead of the menu.
     */
    private void updateLoading()
    {
        loadResources();
        if (loaded)
        {
            if (!loadSave() && !writeSave())
                noSave = true;
            if (noSave)
            {
                showTextPanel(2);
                return;
            }
            showMenu(0);
        }
    }

    /**
     * Sleeps to pace frames to target milliseconds and stores the measured frame length, aiming
     * the sleep 25% short of the target. Example: target 100 with 30 ms already spent gives a 45
     * ms sleep, after which frameTime is measured again.
     */
    private void throttleFrame(int target)
    {
        long now = System.currentTimeMillis();
        // The first frame has no previous time, so the target is used as its length.
        if (lastFrameMillis == 0L)
            frameTime = target;
        else
            frameTime = (int) (now - lastFrameMillis);
        int wait;
        if ((wait = target - frameTime - (target >> 2)) > 0)
        {
            try
            {
                Thread.sleep(wait);
            }
            catch (Exception ex) {}
            now = System.currentTimeMillis();
            if (lastFrameMillis > 0L)
                frameTime = (int) (now - lastFrameMillis);
        }
        stateTime += frameTime;
        lastFrameMillis = now;
    }

    /**
     * count is the star total after the award; both totals are set one lower so the landing in
     * updateState adds the last star. Example: count 3 sets both to 2 and aims the star at x 42,
     * the third slot in drawStars.
     */
    private void startStarAward(int count)
    {
        count--;
        starsTotal = count;
        starsEarned = count;
        animX = startX;
        animY = startY;
        targetX = 10 + count * 16;
        targetY = 6;
        animStep = 0;
        // run() holds ticks for 2 seconds before the flight starts, and paintScreen hides the
        // flying star until then.
        waitTime = 2000;
        currentText = uiStrings[16];
        textBoxWidth = 164;
        // The text box is 12 pixels taller than the text and ends at y 204; the frame is centred
        // above it, and the star starts 48 pixels into the frame.
        wrapText(bodyFont, currentText, 152, wrapBuffer, 1);
        textBoxHeight = wrapBuffer[0] + 12;
        int boxY = 204 - textBoxHeight;
        frameX = 88 - (frameWidth >> 1);
        frameY = boxY - 18 - frameHeight;
        startX = frameX + 54 - 6;
        startY = frameY + 54 - 6;
        animX = startX;
        animY = startY;
        setState(10);
    }

    /**
     * Reads held keys first for steady actions, then drains queued key actions from onKeyAction
     * until it returns 0.
     */
    private void handleInput()
    {
        if (state == 1)
        {
            // In play, keyMask bits 0x400, 0x800, 0x1000 and 0x2000 give joypad actions 0 to 3; on
            // the map the same bits mean north, south, west and east, so the two numberings
            // differ.
            if ((keyMask & 0x400) > 0)
                Actor.joypadAction = 0;
            else if ((keyMask & 0x800) > 0)
                Actor.joypadAction = 1;
            else if ((keyMask & 0x1000) > 0)
                Actor.joypadAction = 2;
            else if ((keyMask & 0x2000) > 0)
                Actor.joypadAction = 3;
        }
        else if (state == 9)
        {
            int newFacing = -1;

            if ((keyMask & 0x1000) > 0)
                newFacing = 3;
            else if ((keyMask & 0x2000) > 0)
                newFacing = 1;
            else if ((keyMask & 0x400) > 0)
                newFacing = 0;
            else if ((keyMask & 0x800) > 0)
                newFacing = 2;
            // At rest any direction passes this test; while walking only the current direction is
            // accepted, and only in the last 4 pixels, which chains the next step.
            if (newFacing >= 0 && (moveRemaining <= 0 && newFacing != mapFacing || moveRemaining <= 4 && newFacing == mapFacing))
            {
                int origX = mapX;
                int origY = mapY;
                // When chaining, the exit is checked from the cell being entered, not from the one
                // being left.
                if (moveRemaining > 0)
                {
                    origX += dx[newFacing];
                    origY += dy[newFacing];
                }

                // Check against cell we are heading towards
                int pathType = cellDirs[origX + origY * 10];
                boolean canMove = moveAllowed[pathType][newFacing];    

                // Check against cell dest
                int destX = origX + dx[newFacing];
                int destY = origY + dy[newFacing];

                if (destX >= 0 && destX < 10 && destY >= 0 && destY < 5)
                {
                    int num = destX + destY * 10;

                    // Levels of this stage opened so far: progress minus the stage's first level.
                    // Example: progress 25 in stage 1 gives 5, so levels 0 to 5 can be reached.
                    int budget = progress - (20 * stage);

                    int trigger;
                    // Cells whose level is above budget are locked.
                    if ((trigger = cellTriggers[num]) >= 0 && trigger > budget)
                    {
                        canMove = false;
                    }

                    if (trigger == -2 && stage <= 0)
                        canMove = false;
                    // The forward exit opens only once all 20 levels of the stage are done.
                    if (trigger == -3 && budget < 20)
                        canMove = false;
                }
                else
                {
                    canMove = false;
                }

                if (canMove)
                {
                    boolean moving = moveRemaining > 0;
                    // Adds a full 32-pixel step; when chaining, moveBoardPlayer runs now so mapX
                    // and mapY move to the cell just reached.
                    moveRemaining += 32;
                    mapFacing = newFacing;
                    if (moving)
                        moveBoardPlayer();
                }
            }
        }
        int keyCode;
        while ((keyCode = onKeyAction()) != 0)
        {
            switch (state)
            {
                // Queued actions in play repeat the held-key mapping and add 16384 as action 4.
                case 1:
                    if (keyCode == 1024)
                        Actor.joypadAction = 0;
                    else if (keyCode == 2048)
                        Actor.joypadAction = 1;
                    else if (keyCode == 4096)
                        Actor.joypadAction = 2;
                    else if (keyCode == 8192)
                        Actor.joypadAction = 3;
                    else if (keyCode == 16384)
                        Actor.joypadAction = 4;
                    break;
                case 5:
                    if (keyCode == 16384)
                        advanceReward();
                    break;
                case 7:
                    // Key action 1 leaves the state 7 screen: nextState 6 goes to menu 0, 30
                    // reopens the last menu, 40 reopens the last text panel, and any other value
                    // resumes that state.
                    if (keyCode == 1)
                    {
                        if (nextState == 6)
                        {
                            showMenu(0);
                        }
                        else if (nextState == 30)
                        {
                            showMenu(menuId);
                        }
                        else if (nextState == 40)
                        {
                            playSound(0, 0);
                            // Two extra overlay frames so the panel background is redrawn.
                            overlayFrames += 2;
                            showTextPanel(textPanelId);
                        }
                        else
                        {
                            if (nextState == 9)
                                playSound(0, 0);
                            setState(nextState);
                        }
                    }
                    break;
                case 8:
                    // Leaving the splash prompt returns to state 20 so loading continues.
                    if (keyCode == 32 || keyCode == 16384)
                        setState(20);
                    break;
                case 9:
                    // Fire opens the level under the walker only when it stands still on a level
                    // cell.
                    if (moveRemaining == 0 && keyCode == 16384)
                    {
                        int num = mapX + mapY * 10;
                        if (cellTriggers[num] >= 0)
                        {
                            loadLevel();
                        }
                    }
                    break;
                case 12:
                    if (keyCode == 16384)
                        setState(1);
                    break;
                case 50:
                    // Scrolls the list and keeps soft key 6 shown only while an entry is selected.
                    try
                    {
                        if (keyCode == 1024)
                            MoreGames.scroll(-1);
                        else if (keyCode == 2048)
                            MoreGames.scroll(1);
                        else if (keyCode == 16384)
                            setState(51);
                        if (MoreGames.hasSelection())
                            showSoftKey(6);
                        else
                            hideSoftKey(6);
                    }
                    catch (IOException ex) {}
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Callback for menu events: commandIndex 2 is a selection, 3 is back, 6 closes a text panel, 7
     * runs the numbered actions below, and 0, 1, 4 and 5 only ask for the menu to be redrawn.
     */
    public final void onMenuCommand(int commandIndex, int menuIndex, int itemIndex)
    {
        switch (commandIndex)
        {
            case 0:
            case 1:
            case 4:
            case 5:
                menuFrames = 2;
                return;
            case 2:
                if (state == 30)
                {
                    clearKeys();
                    // Menu 5 is the language list; a choice stores the locale and restarts
                    // loading, so strings are read again with that prefix.
                    if (menuIndex == 5)
                    {
                        localeName = localeNames[itemIndex];
                        setState(20);
                        return;
                    }
                    // Find the text id of the selected entry
                    String item = menuStrings[itemIndex];
                    // Menu items are the String objects of uiStrings, so a reference comparison
                    // finds the text id; id ends at -1 if nothing matches.
                    int id = uiStrings.length;
                    while (--id >= 0 && item != uiStrings[id]) {}
                    switch (menuIndex)
                    {
                        case 0:
                            switch (id)
                            {
                                case 1:
                                    // With no game in progress it resets at once; otherwise it
                                    // opens menu 4, whose id 12 entry calls resetGame and whose id
                                    // 13 entry returns.
                                    if (resumeMode <= 0 && progress <= 0)
                                    {
                                        resetGame();
                                        break;
                                    }
                                    showMenu(4);
                                    showText(13);
                                    setState(30);
                                    break;
                                case 3:
                                    showTextPanel(0);
                                    break;
                                case 4:
                                    showTextPanel(1);
                                    break;
                                case 5:
                                    showMenu(3);
                                    showText(13);
                                    break;
                                case 6:
                                    // Returns to the level in progress when resumeMode is 1;
                                    // otherwise it opens the map at progress.
                                    if (resumeMode == 1)
                                    {
                                        setState(1);
                                        break;
                                    }
                                    startLevel(progress);
                                    break;
                                case 8:
                                case 9:
                                {
                                    // Flips soundLevel between 100 and 0; items 8 and 9 are the
                                    // two labels of this toggle, swapped by showMenu.
                                    soundLevel = 100 - soundLevel;
                                    if (soundLevel == 0)
                                        soundOff();
                                    else
                                        soundOn();
                                    int textId = soundLevel > 0 ? 8 : 9;
                                    showMenu(0);
                                    showText(textId);
                                    break;
                                }
                                case 23:
                                    // Sound stops and the list is reset before the more-games
                                    // state starts.
                                    stopSound();
                                    try
                                    {
                                        MoreGames.reset();
                                    }
                                    catch (IOException ex) {}
                                    setState(50);
                                    break;
                                default:
                                    break;
                            }
                            return;
                        // Menu 2 is the one soft key 3 opens during play.
                        case 2:
                            switch (id)
                            {
                                case 6:
                                    quitRequested = false;
                                    setState(1);
                                    break;
                                case 7:
                                    showMenu(0);
                                    setState(30);
                                    break;
                                case 26:
                                    loadLevel();
                                    break;
                                case 27:
                                    startLevel(-1);
                                    break;
                                case 42:
                                    setState(12);
                                    break;
                                default:
                                    break;
                            }
                            return;
                        case 3:
                            switch (id)
                            {
                                case 12:
                                    midlet.destroyApp(true);
                                    break;
                                case 13:
                                    showMenu(0);
                                    showText(5);
                                    break;
                                default:
                                    break;
                            }
                            return;
                        case 4:
                            switch (id)
                            {
                                case 12:
                                    resetGame();
                                    return;
                                case 13:
                                    showMenu(0);
                                    showText(1);
                                    return;
                                default:
                                    return;
                            }
                        default:
                            break;
                    }
                }
                break;
            case 3:
            {
                // Back returns to menu 0 with a message chosen by the menu being left.
                int lastMenu = this.menuId;
                showMenu(0);
                switch (lastMenu)
                {
                    case 1:
                        showText(2);
                        break;
                    case 3:
                        showText(5);
                        break;
                    default:
                        break;
                }
                setState(30);
                return;
            }
            case 6:
                if (textPanelId == 0)
                {
                    showMenu(0);
                    showText(3);
                }
                else if (textPanelId == 1)
                {
                    showMenu(0);
                    showText(4);
                }
                else
                {
                    showMenu(0);
                }
                setState(30);
                return;
            case 7:
                // menuIndex 0 during play puts the player in state 16, which updateState treats as
                // a win.
                if (menuIndex == 0)
                {
                    if (state == 1)
                    {
                        Actor.player.state = 16;
                        return;
                    }
                    break;
                }
                // The other numbers act only from the main menu: 1 starts two-digit code entry in
                // keyPressed, 2 runs the reward screens, 3 runs the star award for 10 stars, and 4
                // toggles showDebug.
                if (state == 30 && this.menuId == 0)
                {
                    switch (menuIndex)
                    {
                        case 1:
                            codeDigits = 0;
                            break;
                        case 2:
                            stopSound();
                            showRewardStep(0);
                            assisted = true;
                            break;
                        case 3:
                            stopSound();
                            startStarAward(10);
                            assisted = true;
                            break;
                        case 4:
                            showDebug = !showDebug;
                            break;
                        default:
                            break;
                    }
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Starts over: one star, progress 0 and level 0 on the map, then reward step 0 is shown on top
     * of it.
     */
    private void resetGame()
    {
        // Start from the beginning, passing in first level
        starsTotal = 1;
        // startLevel enters state 9 first; showRewardStep then switches to state 5, and
        // advanceReward later returns to the map through startLevel(-1).
        progress = 0;
        startLevel(0);
        
        rewardStep = 0;
        showRewardStep(rewardStep);
    }

    /**
     * Shows text 14, 15 or 22 for types 0, 1 and 2 in a scrolling panel (state 40); command 6 in
     * onMenuCommand closes it.
     */
    private void showTextPanel(int type)
    {
        String text = null;
        switch (type)
        {
            case 0:
                text = uiStrings[14];
                break;
            case 1:
                text = uiStrings[15];
                break;
            case 2:
                text = uiStrings[22];
                break;
            default:
                break;
        }
        initTextPanel(1, 3, 500);
        openTextPanel(type, text, wrapBuffer, bodyFont, 152, 6);
        setState(40);
    }

    /**
     * Moves to the next reward screen. Reaching 5 ends the sequence at the menu, and outside the
     * assisted path it also sets progress to 59. A screen with an image returns to the map, while
     * a text-only one leads on to the next step. Example: from step 3 (no image) the next call
     * shows step 4, and the call after that reaches 5.
     */
    private void advanceReward()
    {
        rewardStep++;
        if (rewardStep == 5)
        {
            if (!assisted)
            {
                resumeMode = 0;
                progress = 59;
            }
            showMenu(0);
            return;
        }
        if (rewardImage == null || (assisted && rewardStep < 5))
        {
            showRewardStep(rewardStep);
            return;
        }
        startLevel(-1);
    }

    /**
     * Callback for soft keys, whose ids match the items setState passes to setSoftKeys: 1 selects
     * or continues, 2 goes back, 3 opens a menu, 4 and 5 switch play between states 1 and 2, and 6
     * opens the selected more-games entry.
     */
    public final void onSoftKey(int softKeyId)
    {
        switch (softKeyId) 
        {
            case 0:
                return;
            case 1:
                switch (state)
                {
                    case 5:
                        advanceReward();
                        break;
                    case 9:
                        if (moveRemaining == 0)
                        {
                            int num = (mapX + mapY * 10);
                            if (cellTriggers[num] >= 0)
                                loadLevel();
                        }
                        break;
                    case 12:
                        setState(1);
                        break;
                    case 51:
                        setState(6);
                        break;
                    default:
                        break;
                }
                return;
            case 2:
                if (state == 9)
                {
                    showMenu(0);
                    return;
                }
                if (state == 50)
                {
                    showMenu(0);
                    return;
                }
                if (state == 51)
                {
                    setState(50);
                    return;
                }
                break;
            case 3:
                if (state == 1)
                {
                    showMenu(2);
                    return;
                }
                showMenu(0);
                return;
            case 4:
                if (state == 1)
                {
                    setState(2);
                    return;
                }
                break;
            case 5:
                if (state == 2)
                {
                    setState(1);
                    return;
                }
                break;
            case 6:
                setState(51);
                break;
            default:
                break;
        }
    }

    /**
     * Builds menu type from menuItems, dropping entries that do not apply now, opens it, then
     * positions it and its labels inside the 158-pixel box below boardTop.
     */
    private void showMenu(int type)
    {
        int count;
        String[] items;
        if (type == 5)
        {
            count = this.languageNames.length;
            items = this.languageNames;
        }
        else
        {
            int[] indices = menuItems[type];
            items = new String[indices.length];
            count = 0;
            for (int i = 0; i < indices.length; i++)
            {
                int itemId;
                switch (itemId = indices[i])
                {
                    case 6:
                        // Item 6 is hidden while there is nothing to resume.
                        if (resumeMode == 0 && progress == 0)
                            continue;
                        break;
                    case 8:
                        if (soundLevel == 0)
                            itemId = 9;
                        break;
                    case 23:
                        if (MoreGames.getCount() == 0)
                            continue;
                        break;
                    case 42:
                        if (bonusIndex < 0)
                            continue;
                        break;
                    default:
                        break;
                }
                items[count++] = uiStrings[itemId];
            }
        }
        // Trims the array to the entries kept.
        String[] shownItems = new String[count];
        System.arraycopy(items, 0, shownItems, 0, count);
        openMenu(type, shownItems, bodyFont, 3, true);
        // An even width keeps the centring in paintScreen, (176 - menuWidth) >> 1, on whole
        // pixels.
        if ((menuWidth & 1) > 0)
        {
            menuWidth++;
        }
        int topIndex;
        if ((topIndex = menuLabelTop[type]) >= 0)
            topLabel = uiStrings[topIndex];
        else
            topLabel = null;

        int bottomIndex;
        if ((bottomIndex = menuLabelBottom[type]) >= 0)
            bottomLabel = uiStrings[bottomIndex];
        else
            bottomLabel = null;

        // Menus 1 and 3 get a back soft key (item 2) when state 30 is entered.
        menuHasBack = type == 1 || type == 3;
        // Centres the menu in the box, then shifts it down 10 for a heading and up by half the
        // height of any bottom text. Example: boardTop 31 and menuHeight 60 give 80, or 90 with a
        // heading.
        menuY = boardTop + ((158 - menuHeight) >> 1);
        if (topLabel != null)
            menuY += 10;
        if (bottomLabel != null)
        {
            wrapText(bodyFont, bottomLabel, 152, wrapBuffer, 0);
            int labelHeight = wrapBuffer[0] + 10;
            menuY -= labelHeight >> 1;
            bottomLabelY = menuY + menuHeight + 10;
        }
        // Opening any menu ends the assisted path.
        assisted = false;
        if (menuId != 5)
            playSound(0, 0);
        setState(30);
    }

    private void showText(int textIndex)
    {
        super.showMessage(uiStrings[textIndex]);
    }

    /**
     * Black bar at y 203, with one red 5x5 square per life, 6 pixels apart.
     */
    public static void drawLifeBar(Painter g, int count)
    {
        g.setColor(0xff000000);
        g.fillRect(barX, 203, barWidth, 7);
        g.setColor(0xffff0000);
        for (int i = 0; i < count; i++)
            g.fillRect(barX + 1 + (6 * i), 204, 5, 5);
    }

    /**
     * Draws the current state, then the debug panel and soft keys, then lowers overlayFrames and
     * menuFrames, so those counters count painted frames.
     */
    public final void paintScreen(Painter g)
    {
        g.setClip(0, 0, 176, 220);
        switch (state) 
        {
            case 1:
            case 2:
                drawFrame(g);
                break;
            case 4:
            {
                drawFrame(g);
                g.setClip(0, 0, 176, 220);
                int textId = 25;
                if (levelWon)
                    textId = 24;
                titleFont.drawString(g, uiStrings[textId], scrollX, 110, Graphics.VCENTER | Graphics.LEFT);
                break;
            }
            case 5:
            {
                if (overlayFrames == 0)
                    break;
                // Reward screen: with an image, the text box sits at the bottom and the image is
                // centred in the space above it.
                g.setColor(rewardColors[rewardStep]);
                g.fillRect(0, 0, 176, 220);
                int textY = 110 - (textBoxHeight >> 1);
                if (rewardImage != null)
                {
                    textY = 204 - textBoxHeight;
                    int imageX = (176 - rewardImage.getWidth()) >> 1;
                    int imageY = 0;
                    int height;
                    // Images 176 or more pixels high stay at y 0, and a shorter image whose
                    // centred position comes out negative is placed at y 1. Example: text at y 160
                    // and a 100-pixel image give y 27.
                    if ((height = rewardImage.getHeight()) < 176 && (imageY = (textY - height - 6) >> 1) < 0)
                        imageY = 1;
                    g.drawImage(rewardImage, imageX, imageY);
                }
                drawBox(g, 6, textY - 6, 164, textBoxHeight, Graphics.TOP | Graphics.LEFT);
                drawWrappedText(g, bodyFont, currentText, wrapBuffer, 12, textY);
                break;
            }
            case 6:
                g.setColor(0xff000000);
                g.fillRect(0, 0, 176, 220);
                titleFont.drawString(g, uiStrings[28], 88, 110, Graphics.TOP | Graphics.HCENTER);
                break;
            case 7:
                g.setColor(0xff000000);
                g.fillRect(0, 0, 176, 220);
                drawWrappedText(g, titleFont, uiStrings[29], wrapBufferSmall, 12, (220 - wrapBufferSmall[0]) >> 1);
                break;
            case 8:
            case 20:
                // Splash images and loading bar
                if (introReady && introIndex >= 0 && introImage != null)
                {
                    g.setColor(imageBgColors[introIndex]);
                    g.fillRect(0, 0, 176, 220);

                    // Splashes are centred, except splash 3, which is placed at y 133.
                    int ofsX = (176 - introImage.getWidth()) >> 1;
                    int ofsY = (220 - introImage.getHeight()) >> 1;
                    if (introIndex == 3)
                        ofsY = 133;

                    g.drawImage(introImage, ofsX, ofsY);
                }

                if (loadStep >= 3)
                {
                    if (introImage == null)
                    {
                        g.setColor(0xff000000);
                        g.fillRect(0, 0, 176, 220);
                    }

                    String title = uiStrings[0];
                    g.setClip(0, 0, 176, 220);
                    titleFont.drawString(g, title, 88, statusY, Graphics.TOP | Graphics.HCENTER);
                    // From loadStep 3 on, the bar fills in tenths of 140 pixels. Example: loadStep
                    // 8 gives 5 of 10, a 70-pixel bar.
                    int done = loadStep - 3;
                    int total = 10;
                    if (loadChunk != loadTotal)
                    {
                        done += loadedCount / loadChunk;
                        total = 10 + loadTotal / loadChunk;
                    }
                    int barLength = (140 * done) / total;
                    g.setColor(0xffffffff);
                    g.fillRect(18, 101, 140, 18);
                    g.setColor(0xffff0000);
                    g.fillRect(18, 101, barLength, 18);
                }

                if (state == 8 && blinkOn)
                    titleFont.drawString(g, uiStrings[41], 88, 110, Graphics.HCENTER | Graphics.VCENTER);
                break;
            case 9:
                drawBoard(g, 0, 0);
                // The walking frame changes every 2 ticks, cycling through walkFrameX.
                g.drawRegion(charImages[0], playerX, playerY, walkFrameX[(animTick >> 1) & 3], Actor.facingSpriteOffset[mapFacing], 18, 18);
                titleFont.drawString(g, uiStrings[43], 88, 5, Graphics.TOP | Graphics.HCENTER);
                titleFont.drawString(g, levelText, statusX, 199, Graphics.TOP | Graphics.LEFT);
                break;
            case 10:
            case 11:
                drawHeader(g);
                drawStars(g);
                if (state == 10 && this.waitTime <= 0)
                    g.drawRegion(starImage, animX, animY, 24, 0, 12, 12);
                break;
            case 12:
            {
                if (overlayFrames == 0)
                    break;
                drawFrame(g);
                int textY = 110 - (textBoxHeight >> 1);
                drawBox(g, 6, textY - 6, 164, textBoxHeight, Graphics.TOP | Graphics.LEFT);
                drawWrappedText(g, bodyFont, currentText, wrapBuffer, 12, textY);
                break;
            }
            case 21:
                g.setColor(0xff000000);
                g.fillRect(0, 0, 176, 220);
                titleFont.drawString(g, uiStrings[0], 88, 110, Graphics.HCENTER | Graphics.VCENTER);
                break;
            case 30:
            {
                drawOverlay(g);
                if (menuFrames == 0 && overlayFrames == 0)
                    break;

                // The arrows sit 16 pixels left of the selected item and 5 pixels past its right
                // end.
                int ofsX = (176 - menuWidth) >> 1;
                if (topLabel != null)
                    bodyFont.drawString(g, topLabel, 88, menuY - 20, Graphics.TOP | Graphics.HCENTER);
                if (bottomLabel != null)
                    drawWrappedText(g, bodyFont, bottomLabel, wrapBuffer, 12, bottomLabelY);
                drawMenu(g, ofsX, menuY, Graphics.TOP | Graphics.HCENTER);

                int[] bounds = getItemBounds(selectedIndex, 1);
                int ax1 = ofsX + bounds[0] - 16;
                int ax2 = ofsX + bounds[0] + bounds[2] + 5;
                int ay = menuY + bounds[1] + 2 - 1;

                drawPreview(g);
                drawArrow(g, 3, ax1, ay);
                drawArrow(g, 2, ax2, ay);
                break;
            }
            case 40:
            {
                drawOverlay(g);
                if (menuFrames == 0 && overlayFrames == 0)
                    break;

                drawTextPanel(g, 12, panelTop);
                drawPreview(g);
                // Bit 1 of the mask shows the up arrow and bit 2 the down arrow.
                int mask = getMenuMask();
                int upY = headerY + 4;
                int downY = (boardTop + 158) - 4 - 11;
                if ((mask & 1) > 0)
                    drawArrow(g, 0, 83, upY);
                if ((mask & 2) > 0)
                    drawArrow(g, 1, 83, downY);
                break;
            }
            case 50:
                MoreGames.paintList(g, this, bodyFont);
                if (MoreGames.getCount() > 1)
                {
                    drawArrow(g, 0, 83, 4);
                    drawArrow(g, 1, 83, 205);
                }
                break;
            case 51:
                MoreGames.paintDetail(g, this, bodyFont);
                break;
            default:
                break;
        }

        g.setClip(0, 0, 176, 220);
        if (showDebug)
            drawDebug(g);
        drawSoftKeys(g);
        if (overlayFrames > 0)
            overlayFrames--;
        if (menuFrames > 0)
            menuFrames--;
    }

    /**
     * getArrowDir(0) and getArrowDir(1) give the item ids of the left and right soft keys, or -1
     * for none.
     */
    private void drawSoftKeys(Painter g)
    {
        int leftIcon = getArrowDir(0);
        int rightIcon = getArrowDir(1);
        if (leftIcon >= 0)
            drawSoftKeyIcon(g, iconIndices[leftIcon], 1, 203);
        if (rightIcon >= 0)
            drawSoftKeyIcon(g, iconIndices[rightIcon], 159, 203);
    }

    /**
     * Background of the star award: black screen, bonus frame, a star strip box at the top and the
     * wrapped text box at the bottom.
     */
    private void drawHeader(Painter g)
    {
        g.setClip(0, 0, 176, 220);

        g.setColor(0xff000000);
        g.fillRect(0, 0, 176, 220);

        g.drawImage(bonusFrameImage, frameX, frameY);

        drawBox(g, 6, 5, 164, 14, Graphics.TOP | Graphics.LEFT);

        // Text box at bottom
        int boxY = 204 - textBoxHeight;
        drawBox(g, 6, boxY - 6, textBoxWidth, textBoxHeight, Graphics.TOP | Graphics.LEFT);
        drawWrappedText(g, bodyFont, currentText, wrapBuffer, 12, boxY);
    }

    /**
     * Draws the level map as 10x5 cells of 32 pixels placed 72 pixels left of and 30 below the
     * offset, so only the middle of the 320-pixel map is on screen. A cell shows an open path, a
     * locked path, or half of each for the newest level.
     */
    private void drawBoard(Painter g, int ofsX, int ofsY)
    {
        g.setClip(0, 0, 176, 220);
        
        // Same budget as in handleInput: the levels of this stage opened so far.
        int budget = progress - (20 * stage);
        drawTiled(g, selectFrame, ofsX, ofsY);
        ofsX -= 72;
        ofsY += 30;
        int column = 0;
        int cellX = ofsX;
        int cellY = ofsY;
        for (int cellPosIndex = 0; cellPosIndex < 50; cellPosIndex++)
        {
            int type = cellDirs[cellPosIndex];
            int trigger = cellTriggers[cellPosIndex];
            boolean drawPath = type >= 0;
            boolean drawLock = false;
            int lockRow = type;
            if (trigger >= 0 && trigger > budget)
            {
                drawPath = false;
                drawLock = true;
            }
            if (trigger == -2 && stage <= 0)
            {
                drawPath = false;
            }
            // The forward exit shows as locked only in stages 0 and 1; in stage 2 it is just
            // hidden.
            if (trigger == -3 && budget < 20)
            {
                drawPath = false;
                if (stage < 2)
                    drawLock = true;
            }
            int lockWidth = 32;
            int pathWidth = 32;
            int lockHeight = 32;
            int pathHeight = 32;
            int lockX = 0;
            int pathY = 0;
            int pathX = 0;

            // The newest level: only half of its path piece is open
            if (trigger >= 0 && trigger == budget)
            {
                // Splits the newest level's piece. Pieces 2 and 4 show the left or right half of
                // the type 0 path row with the top half of locked row 1; pieces 3 and 5 show the
                // bottom half of the type 1 path row with the left or right half of locked row 0.
                // Cases 4 and 5 set their offset and fall through.
                int flags = cellFlags[cellPosIndex];
                switch (type)
                {
                    case 0:
                        if (flags == 1)
                        {
                            lockX = 16;
                            lockWidth = 16;
                            pathWidth = 16;
                            break;
                        }
                        pathX = 16;
                        lockWidth = 16;
                        pathWidth = 16;
                        break;
                    case 4:
                        pathX = 16;
                    case 2:
                        type = 0;
                        pathWidth = 16;
                        lockRow = 1;
                        lockHeight = 16;
                        break;
                    case 5:
                        lockX = 16;
                    case 3:
                        type = 1;
                        pathY = 16;
                        pathHeight = 16;
                        lockRow = 0;
                        lockWidth = 16;
                        break;
                    default:
                        break;
                }
                drawLock = true;
            }
            
            // The first level of stage 0 hides the left half of its piece, and level 19 of stage 2
            // opens only 16 pixels.
            if (trigger == 0 && stage == 0)
            {
                pathWidth -= 16;
                pathX += 16;
            }
            
            if (trigger == 19 && stage == 2)
            {
                pathWidth = 16;
                lockWidth -= 16;
            }

            boolean drawFlag = drawPath && trigger >= 0;
            boolean drawNumber = drawFlag;
            if (drawPath && pathWidth > 0)
            {
                g.drawRegion(pathImage, cellX + pathX, cellY + pathY, pathX, (type * 32) + pathY, pathWidth, pathHeight);
            }
            if (drawLock)
            {
                g.drawRegion(lockedPathImage, cellX + lockX, cellY, lockX, lockRow * 32, lockWidth, lockHeight);
                if (trigger > budget)
                {
                    g.drawImage(lockImage, cellX + 7, cellY + 7);
                }
            }
            if (drawFlag)
                g.drawImage(cellFlagImage, cellX + 7, cellY + 7);
            if (drawNumber)
            {
                // Each digit image is read as four 12-pixel rows, so trigger / 4 picks the image
                // and trigger % 4 the row; numbers show only on finished levels. Example: trigger
                // 9 uses image 2, row 1.
                int group = trigger / 4;
                int sub = trigger % 4;
                if (trigger < budget)
                    g.drawRegion(digitImages[group], cellX + 10, cellY + 10, 0, sub * 12, 12, 12);
            }

            // Wraps to the next row after 10 cells.
            column++;
            cellX += 32;
            if (column >= 10)
            {
                column = 0;
                cellX = ofsX;
                cellY += 32;
            }
        }
    }

    /**
     * Frame time, free memory in KB and statusText, drawn in the top-left corner.
     */
    private void drawDebug(Painter g)
    {
        g.setColor(0xff000000);
        g.setClip(0, 0, 176, 220);
        g.fillRect(0, 0, 50, 60);
        g.setColor(0xffff0000);
        String memFree = Integer.toString((int) (Runtime.getRuntime().freeMemory() >> 10));
        g.drawString(Integer.toString(frameTime), 2, 5);
        g.drawString(memFree, 2, 20);
        g.drawString("" + statusText, 2, 35);
    }

    /**
     * The full backdrop is repainted only during overlay frames; the 164x158 box is redrawn during
     * overlay or menu frames.
     */
    private void drawOverlay(Painter g)
    {
        if (overlayFrames > 0)
        {
            g.setColor(0xff89cfff);
            g.fillRect(0, 0, 176, 220);
        }

        if (overlayFrames > 0 || menuFrames > 0)
        {
            drawBox(g, 88, boardTop, 164, 158, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Centred at the bottom, its lower edge headerOffset - 1 pixels above the bottom of the
     * screen.
     */
    private void drawPreview(Painter g)
    {
        if (previewImage != null)
        {
            g.setClip(0, 0, 176, 220);
            g.drawImage(previewImage, 88 - previewHalfWidth, 220 - previewHeight - headerOffset + 1);
        }
    }

    /**
     * Enters a state: sets up to two soft-key items (-1 for none), runs per-state resets and
     * sounds, forces two overlay frames, zeroes stateTime and asks for a full repaint.
     */
    private void setState(int newState)
    {
        this.state = newState;
        
        int[] items = new int[] {-1,-1};
        int itemCount = 0;
        overlayFrames += 2;
            
        switch (newState)
        {
            case 1:
                stopSound();
                quitRequested = false;
                resumeMode = 1;
                playTick = 0;
                items[0] = 3;
                items[1] = 4;
                break;
            case 2:
                items[0] = 5;
                break;
            case 5:
                items[0] = 1;
                break;
            case 7:
                wrapText(titleFont, uiStrings[29], 152, wrapBufferSmall, 1);
                break;
            case 9:
                // Progress 60 is lowered to 59, the last level of stage 2, before the map opens.
                if (progress == 60)
                {
                    progress--;
                }
                resumeMode = 9;
                items[0] = 1;
                items[1] = 3;
                break;
            case 11:
                playSound(2, 1);
                break;
            case 12:
                stopSound();
                items[0] = 1;
                break;
            case 21:
                stopSound();
                break;
            case 30:
                items[0] = 0;
                if (menuHasBack)
                    items[1] = 2;
                break;
            case 40:
                items[0] = 2;
                break;
            case 50:
                // With a selection, item 6 takes slot 0 and the back item moves to slot 1.
                if (MoreGames.hasSelection())
                {
                    itemCount++;
                    items[0] = 6;
                }
                items[itemCount] = 2;
                break;
            case 51:
                items[0] = 1;
                items[1] = 2;
                break;
            default:
                break;
        }

        stateTime = 0;
        setSoftKeys(items);
        repaintAll();
    }

    /**
     * Game thread body: pace the frame, handle a restart request, honour waitTime, then run ticks,
     * input, logic and any pending level. Leaving the loop saves and ends the MIDlet; an exception
     * also ends the loop.
     */
    public final void run()
    {
        try
        {
            running = true;
            while (running)
            {
                resetLoop();

                throttleFrame(100);

                if (restartRequested)
                {
                    restartRequested = false;
                    stopSound();
                    // A restart shows the language menu again if it was open; otherwise, once
                    // loading is done, the current state goes into nextState and state 7 waits for
                    // a key.
                    if (state == 30 && menuId == 5)
                    {
                        showMenu(5);
                    }
                    else if (loaded && state != 7)
                    {
                        nextState = state;
                        clearKeys();
                        setState(7);
                    }
                }

                // While waiting, only pacing and restart handling run.
                if (waitTime > 0)
                {
                    waitTime -= frameTime;
                    continue;
                }
                if (waitTime < 0)
                {
                    waitTime = 0;
                }
                if (soundCooldown > 0)
                    soundCooldown--;

                tickBoard(frameTime);
                handleInput();
                updateState();
                // Code entry sets pendingLevel on the key thread; starting the level here keeps
                // the work on the game thread.
                if (pendingLevel >= 0)
                {
                    startLevel(pendingLevel);
                    pendingLevel = -1;
                }
            }

            writeSave();
            midlet.notifyDestroyed();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * Advances progress only when the finished level is the newest one, saves, then shows a reward
     * if progress has just reached an entry of levelStarts; otherwise it returns to the map.
     */
    private void goNextLevel()
    {
        int previous = this.progress;
        if ((stage * 20) + levelInStage == this.progress)
            this.progress++;
        writeSave();
            
        // Reward when a new block of levels has just been reached
        int step = 5;
        // Searches steps 4 down to 0; step ends at -1 when nothing matches. Example: progress
        // rising from 39 to 40 stops at step 2.
        while (--step >= 0 && (this.progress != levelStarts[step] || previous >= this.progress)) {}
    
        if (step >= 0)
        {
            showRewardStep(step);
            return;
        }
        startLevel(-1);
    }

    /**
     * Draws the playing cells: a floor tile from cellImage where one is needed, then the cell's
     * own tile from panelImage.
     */
    private void drawCells(Painter g, int ox, int oy)
    {
        // Same index as panelIndex in loadLevel. levelInStage 9 gives 2, and panelIndexes[2] is 3.
        int backdropIndex = levelInStage / 4 % 4;
        backdropIndex = panelIndexes[backdropIndex];

        // Row 0 of the model is skipped; rows 1 to 8 go to 18-pixel cells starting at (ox, oy).
        int y = oy;
        for (int row = 1; row < 9; row++)
        {
            int x = ox;
            for (int col = 0; col < 9; col++)
            {
                byte cell = model[col][row];
                int cellDef;
                // Bytes with no tile (cellType -1) also get the floor tile; other non-solid tiles
                // cover the cell themselves.
                boolean drawBackdrop = !((cellDef = cellType[cell]) >= 0 && !cellSolid[cellDef]);

                if (drawBackdrop)
                    g.drawRegion(cellImage, x, y, backdropIndex * 18, 0, 18, 18);

                if (cellDef != -1)
                {
                    int cfg = cellVariant[cell];
                    g.drawRegion(panelImage, x, y, tileSrcX[cellDef][cfg], tileSrcY[cellDef][cfg], 18, 18);
                }
                x += 18;
            }
            y += 18;
        }
    }

    /**
     * Repeats the image from (x, y) rightwards and downwards until the 176x220 screen is covered.
     */
    private static void drawTiled(Painter g, Image image, int x, int y)
    {
        int width = image.getWidth();
        int height = image.getHeight();
        for (int x0 = 0; x0 < 176; x0 += width)
            for (int y0 = 0; y0 < 220; y0 += height)
                g.drawImage(image, x0 + x, y0 + y);
    }

    /**
     * Board background: tiled backdrop, two blue rectangles and the grid, plus a floor tile in
     * every play cell when drawing into the cached panel image.
     */
    private void drawBoardPanel(Painter g, int ofsX, int ofsY)
    {
        g.setClip(0, 0, 176, 220);

        drawTiled(g, backgroundImage, ofsX, ofsY);

        g.setColor(0xff00427a);
        g.fillRect(3, 47, 170, 148);
        g.setColor(0xff005dab);
        g.fillRect(5, 45, 166, 148);

        ofsX += 7;
        ofsY += 47;
        
        drawGrid(g, ofsX, ofsY);

        if (g == painterRef)
        {    
            // Draw floor tiles onto the cached panel
            int y0 = ofsY;
            for (int y1 = 1; y1 < 9; y1++)
            {
                int x0 = ofsX;
                for (int x1 = 0; x1 < 9; x1++)
                {
                    g.drawRegion(cellImage, x0, y0, panelIndex * 18, 0, 18, 18);
                    x0 += 18;
                }
                y0 += 18;
            }
        }
    }

    /**
     * Play screen: board, cells and actors, then the header, which in state 2 shows text 30
     * instead of the stars.
     */
    private void drawFrame(Painter g)
    {
        drawBoardPanel(g, 0, 0);
        drawCells(g, 7, 47);
        Actor.drawAll(g, playTick);

        if (state == 2)
        {
            titleFont.drawString(g, uiStrings[30], 88, 5, Graphics.TOP | Graphics.HCENTER);
            return;
        }
        drawBox(g, 6, 5, 164, 14, Graphics.TOP | Graphics.LEFT);
        drawStars(g);
    }

    /**
     * Draws a 162x144 grid of 18-pixel cells, 9 by 8: dark lines at the left and top edge of each
     * cell, light lines one pixel before the next edge. Vertical passes draw 9 lines and
     * horizontal passes 8, as their loops test >= 0 and > 0.
     */
    private static void drawGrid(Painter g, int ofsX, int ofsY)
    {
        g.setColor(0xff898989);
        int count = 9;
        int x0 = ofsX;
        while (--count >= 0)
        {
            g.fillRect(x0, ofsY, 1, 144);
            x0 += 18;
        }
        count = 9;
        int y0 = ofsY;
        while (--count > 0)
        {
            g.fillRect(ofsX, y0, 162, 1);
            y0 += 18;
        }

        g.setColor(0xffc8c8c8);
        count = 9;
        x0 = ofsX + 18 - 1;
        while (--count >= 0)
        {
            g.fillRect(x0, ofsY, 1, 144);
            x0 += 18;
        }
        count = 9;
        y0 = ofsY + 18 - 1;
        while (--count > 0)
        {
            g.fillRect(ofsX, y0, 162, 1);
            y0 += 18;
        }
    }

    /**
     * Opens the map at a level; -1 keeps stage and levelInStage. Example: level 25 gives stage 1,
     * level 5, found at map index 35, so mapX 5, mapY 3 and the walker at pixel (95, 129).
     */
    private void startLevel(int level)
    {
        if (level >= 0)
        {
            stage = level / 20;
            levelInStage = level % 20;
            levelText = uiStrings[40] + " " + (stage + 1) + " - " + (levelInStage + 1);
        }
        for (int i = 0; i < 50; i++)
        {
            if (cellTriggers[i] == levelInStage)
            {
                mapX = i % 10;
                mapY = i / 10;
                break;
            }
        }
        // Matches drawBoard's placement of 32-pixel cells 72 pixels left and 30 down, with a small
        // inset for the 18-pixel sprite.
        playerX = mapX * 32 - 72 + 7;
        playerY = mapY * 32 + 30 + 3;
        moveRemaining = 0;
        mapFacing = 2;
        playSound(0, 0);
        setState(9);
    }

    /**
     * Draws a filled blue box with a white outline, after the anchor bits move (x, y) from the
     * right, centre, bottom or middle to the top-left corner. The clip is left set to the box plus
     * one pixel.
     */
    private static void drawBox(Painter g, int x, int y, int w, int h, int anchor)
    {
        if ((anchor & Graphics.RIGHT) > 0)
            x -= w;
        else if ((anchor & Graphics.HCENTER) > 0)
            x -= w >> 1;
        if ((anchor & Graphics.BOTTOM) > 0)
            y -= h;
        else if ((anchor & Graphics.VCENTER) > 0)
            y -= h >> 1;
        g.setClip(x - 1, y - 1, w + 2, h + 2);
        g.setColor(0xffffffff);
        g.drawRect(x + 1, y - 1, w - 3, h + 1);
        g.drawRect(x - 1, y + 1, w + 1, h - 3);
        g.setColor(0xff216290);
        g.fillRect(x, y, w, h);
        // Rounded corners
        g.setColor(0xffffffff);
        g.fillRect(x, y, 1, 1);
        g.fillRect(x + w - 1, y, 1, 1);
        g.fillRect(x, y + h - 1, 1, 1);
        g.fillRect(x + w - 1, y + h - 1, 1, 1);
    }

    public final void playSound(int sound, int loops)
    {
        // After any sound, further sounds are dropped until the run loop lowers soundCooldown on
        // its next tick.
        if (soundCooldown > 0)
            return;
        // Calls with loops 0 play only while sound is on.
        if (soundLevel > 0 || loops > 0)
            super.playSound(sound, loops);
        if (sound >= 0)
            soundCooldown = 1;
    }

    /**
     * Runs one loading step per call and advances loadStep unless loading has finished; steps that
     * must repeat lower loadStep so the increment leaves it unchanged. An exception skips the
     * increment, so the failed step is tried again on the next tick.
     */
    private void loadResources()
    {
        try
        {
            switch (loadStep)
            {
                case 0:
                    // The locale and language lists are read through super.loadStrings, without a
                    // locale prefix.
                    localeNames = super.loadStrings("/locales.bin");
                    languageNames = super.loadStrings("/langs.bin");
                    break;
                case 1:
                    dataStream = openData("/pre.dat");
                    previewImage = readImage(dataStream);
                    previewHalfWidth = previewImage.getWidth() >> 1;
                    previewHeight = previewImage.getHeight();
                    // The layout follows the preview height: the header and board start a third of
                    // the unused 64 pixels down.
                    headerOffset = (64 - previewHeight) / 3;
                    boardTop = headerOffset;
                    headerY = headerOffset;
                    panelTop = boardTop + 6 + 8 + 11;
                    softKeyImage = readImage(dataStream);
                    arrowImage = readImage(dataStream);
                    dataStream.close();
                    dataStream = null;
                    setSoftKeyLayout(7, stateFrameCounts);
                    bindKey(softKeyBindings, 0, 2);
                    bindKey(keyBindings, 16384, 2);
                    bindKey(keyBindings, 1024, 0);
                    bindKey(keyBindings, 2048, 1);
                    // With more than one language, the language menu opens and state 20 is left
                    // until a choice restarts loading; with one, its locale is used directly.
                    if (languageNames != null)
                    {
                        if (languageNames.length > 1)
                        {
                            showMenu(5);
                            break;
                        }
                        localeName = localeNames[0];
                    }
                    break;
                case 2:
                    // Splash images, one per step
                    introReady = false;
                    // Drops the previous splash before loading the next to keep memory low.
                    introImage = null;
                    introIndex++;
                    collectGarbage();
                    // Past the last splash the step advances itself, since this case returns
                    // before the usual increment.
                    if (introIndex >= imageCount)
                    {
                        loadStep++;
                    }
                    else
                    {
                        if (introIndex == 4 && preloadedImage != null)
                        {
                            introImage = preloadedImage;
                            preloadedImage = null;
                        }
                        else
                        {
                            introImage = Image.createImage(imagePaths[introIndex]);
                        }
                        this.waitTime = imageDelays[introIndex];
                    }
                    introReady = true;
                    // Strings are needed from loadStep 3 on and by the state 8 prompt, so they
                    // load during splash 2.
                    if (introIndex == 2)
                    {
                        uiStrings = loadStrings("/menu.bin");
                        copyrightStrings = loadStrings("/copyright.bin");
                        copyrightText = copyrightStrings[0];
                        wrapText(titleFont, copyrightText, 152, wrapBuffer, 1);
                    }
                    else if (introIndex == 4)
                    {
                        // The last splash waits for a key in state 8 rather than for a timer.
                        setState(8);
                        this.waitTime = 0;
                    }
                    // Resets frame timing so the time spent loading is not taken off the splash
                    // delay.
                    lastFrameMillis = System.currentTimeMillis();
                    return;
                case 3:
                {
                    if (appVersion == null)
                        appVersion = midlet.getAppProperty("MIDlet-Version");
                    uiStrings[15] = replace(uiStrings[15], "%version%", appVersion);
                    String[] links = loadStrings("/getmoregames.bin");
                    MoreGames.init(midlet, links, uiStrings[45]);
                    break;
                }
                case 4:
                    if (dataStream == null)
                        dataStream = openData("/s.dat");
                    if (loadedCount == loadTotal)
                    {
                        dataStream.close();
                        dataStream = null;
                    }
                    else
                    {
                        int chunk = loadChunk;
                        // Loads up to loadChunk sounds per call. The step repeats while any
                        // remain, and once more to close the stream.
                        while (--chunk >= 0 && loadedCount < loadTotal)
                            loadSound(dataStream, soundTypes, loadedCount++, 1);
                    }
                    // Repeats this step while sounds remain or the stream is still open.
                    if (loadedCount < loadTotal || dataStream != null)
                        loadStep--;
                    break;
                case 5:
                    // Made only when cachedImage exists; otherwise painterRef stays null and no
                    // floor tiles are drawn by drawBoardPanel.
                    if (cachedImage != null)
                        painterRef = new Painter(cachedImage.getGraphics());
                    break;
                case 6:
                    dataStream = openData("/bg.dat");
                    for (int i = 0; i < 2; i++)
                        backgroundImages[i] = readImage(dataStream);
                    dataStream.close();
                    dataStream = null;
                    break;
                case 7:
                    dataStream = openData("/rewards.dat");
                    for (int i = 0; i < 4; i++)
                        rewardImages[i] = readImage(dataStream);
                    dataStream.close();
                    dataStream = null;
                    break;
                case 8:
                    dataStream = openData("/panels.dat");
                    for (int i = 0; i < 4; i++)
                        panelImages[i] = readImage(dataStream);
                    dataStream.close();
                    dataStream = null;
                    dataStream = openData("/chars.dat");
                    break;
                case 9:
                {
                    // Character images, built from base images and palette swaps
                    if (charPalettes == null)
                    {
                        charPalettes = new byte[5][];
                        for (int i = 0; i < 5; i++)
                            charPalettes[i] = readBytes(dataStream);
                    }
                    // Up to 12 images per call, so all 12 can be built in a single call.
                    int budget = 12;
                    while (imageGroupIndex < 7)
                    {
                        if (spriteData == null)
                            spriteData = readBytes(dataStream);
                        for (int i = 0; i < 12; i++)
                        {
                            // Base images are made before palette swaps, because applyPalette
                            // rewrites spriteData in place.
                            if (charImages[i] == null && imageGroups[i] == imageGroupIndex && imageSubIndexes[i] < 0)
                            {
                                charImages[i] = Image.createImage(spriteData, 0, spriteData.length);
                                loadedImagesCount++;
                                budget--;
                            }
                        }
                        if (budget <= 0)
                            break;
                        for (int i = 0; i < 12; i++)
                        {
                            if (charImages[i] == null && imageGroups[i] == imageGroupIndex && imageSubIndexes[i] >= 0)
                            {
                                // Each variant rewrites the palette in spriteData before its image
                                // is made.
                                applyPalette(spriteData, charPalettes[imageSubIndexes[i]]);
                                charImages[i] = Image.createImage(spriteData, 0, spriteData.length);
                                loadedImagesCount++;
                                budget--;
                            }
                        }
                        if (budget <= 0)
                            break;
                        spriteData = null;
                        imageGroupIndex++;
                        collectGarbage();
                    }
                    // The step repeats until all 12 images exist, then frees the palettes and
                    // closes the file opened at step 8.
                    if (loadedImagesCount < 12)
                    {
                        loadStep--;
                        break;
                    }
                    spriteData = null;
                    charPalettes = null;
                    dataStream.close();
                    dataStream = null;
                    break;
                }
                case 10:
                    // The stream stays open; step 11 reads the digit data from it and then closes
                    // it.
                    dataStream = openData("/select.dat");
                    selectFrame = readImage(dataStream);
                    pathImage = readImage(dataStream);
                    cellFlagImage = readImage(dataStream);
                    lockedPathImage = readImage(dataStream);
                    lockImage = readImage(dataStream);
                    break;
                case 11:
                {
                    for (int i = 0; i < 4; i++)
                        digitPalettes[i] = readBytes(dataStream);
                    byte[] digits = readBytes(dataStream);
                    // Image 0 keeps the file's colours; images 1 to 4 use palettes 0 to 3 in turn.
                    digitImages[0] = Image.createImage(digits, 0, digits.length);
                    for (int i = 1; i < 5; i++)
                    {
                        applyPalette(digits, digitPalettes[i - 1]);
                        digitImages[i] = Image.createImage(digits, 0, digits.length);
                    }
                    digitPalettes = null;
                    dataStream.close();
                    dataStream = null;
                    break;
                }
                case 12:
                {
                    dataStream = openData("/res.dat");
                    bonusFrameImage = readImage(dataStream);
                    frameWidth = bonusFrameImage.getWidth();
                    frameHeight = bonusFrameImage.getHeight();
                    cellImage = readImage(dataStream);
                    extraImage = readImage(dataStream);
                    starImage = readImage(dataStream);
                    markerImage = readImage(dataStream);
                    String sample = uiStrings[40] + " 0 - 00";
                    // Centres the label using a sample of the same shape as the real label.
                    statusX = (176 - titleFont.stringWidth(sample)) >> 1;
                    dataStream.close();
                    dataStream = null;
                    break;
                }
                case 13:
                    // Final step: actors are attached to this screen, and loaded stops further
                    // increments.
                    Actor.attach(this);
                    bindKey(keyBindings, 1024, 4);
                    bindKey(keyBindings, 2048, 5);
                    bindKey(softKeyBindings, 2, 3);
                    bindKey(softKeyBindings, 2, 6);
                    introImage = null;
                    loaded = true;
                    break;
                default:
                    break;
            }
            if (!loaded)
                loadStep++;
        }
        catch (Exception ex) {}
        collectGarbage();
    }

    /**
     * Prefixes the file name with the chosen locale, so "/menu.bin" with locale "en" becomes
     * "/en_menu.bin"; with no locale the path is used as given.
     */
    public final String[] loadStrings(String path) throws IOException
    {
        if (localeName != null)
            path = "/" + localeName + "_" + path.substring(1);
        return super.loadStrings(path);
    }

    /**
     * Tests whether the occupant of (x, y) can step in direction dir. A cell below 15 needs bit 1
     * << dir open; the target must be on the board, of a kind allowed by mask 0x6fffe (1 to 15, 17
     * or 18), carry the wallMasks entry bit when it is 15 or less, and be unmarked.
     */
    public final boolean canEnter(int x, int y, int dir)
    {
        byte cell;
        if ((cell = model[x][y]) < 15 && (cell & 1 << dir) == 0)
            return false;
        int nextX = x + dx[dir];
        int nextY = y + dy[dir];
        // Row 0 counts as on the board here, but loadLevel fills it with 0, which the mask
        // rejects.
        if (nextX >= 0 && nextY >= 0 && nextX < 9 && nextY < 9)
        {
            byte target = model[nextX][nextY];
            if ((1 << target & 0x6fffe) == 0)
                return false;
            if (target <= 15 && (target & wallMasks[dir]) == 0)
                return false;
            if (!modelMask[nextX][nextY])
                return true;
            return false;
        }
        return false;
    }

    /**
     * Places an actor on a random cell in rows 1 to 8, preferring cells of value 0 and otherwise
     * cells of value 15; returns false when neither exists. The chosen cell becomes 21.
     */
    public final boolean placeActor(Actor actor)
    {
        int emptyCount = 0;
        int blockCount = 0;
        for (int y = 1; y < 9; y++)
        {
            for (int x = 0; x < 9; x++)
            {
                if (model[x][y] == 0)
                    emptyCount++;
                if (model[x][y] == 15)
                    blockCount++;
            }
        }
        int target;
        int pick;
        if (emptyCount > 0)
        {
            target = 0;
            // pick counts down over matching cells in row-major order from (0, 1). Example: with
            // three empty cells and pick 1, the second one is used.
            pick = random(emptyCount);
        }
        else
        {
            if (blockCount <= 0)
                return false;
            target = 15;
            pick = random(blockCount);
        }
        int x = 0;
        int y = 1;
        // The scan has no bound of its own; it needs pick to be below the count so a match is
        // reached inside the board.
        while (true)
        {
            if (x >= 9)
            {
                x = 0;
                y++;
            }
            if (model[x][y] == target)
            {
                if (pick == 0)
                {
                    setCell(x, y, (byte) 21);
                    actor.cellX = x;
                    actor.cellY = y;
                    // Pixel position is 18 per cell, matching drawCells.
                    actor.pixelX = x * 18;
                    actor.offsetY = 0;
                    actor.pixelY = y * 18;
                    actor.state = 2;
                    return true;
                }
                pick--;
            }
            x++;
        }
    }

    /**
     * Turns a random empty play cell into 15 and starts an actor there in state 11 with sound 8;
     * with no empty cell nothing happens. If no actor slot is free, the cell still becomes 15.
     */
    public final void spawnBlock()
    {
        int emptyCount = 0;
        for (int y = 1; y < 9; y++)
        {
            for (int x = 0; x < 9; x++)
            {
                if (model[x][y] == 0)
                    emptyCount++;
            }
        }
        if (emptyCount > 0)
        {
            int pick = random(emptyCount);
            int x = 0;
            int y = 1;
            while (true)
            {
                if (x >= 9)
                {
                    x = 0;
                    y++;
                }
                if (model[x][y] == 0)
                {
                    if (pick == 0)
                    {
                        setCell(x, y, (byte) 15);
                        Actor actor;
                        if ((actor = Actor.spawn(4)) != null)
                        {
                            actor.init(4, 15, 0, x, y);
                            actor.state = 11;
                            playSound(8, 1);
                            return;
                        }
                        return;
                    }
                    pick--;
                }
                x++;
            }
        }
    }

    /**
     * True when the neighbour in direction dir lies in rows 1 to 8 and is not 19.
     */
    public final boolean isFree(int x, int y, int dir)
    {
        int nextX = x + dx[dir];
        int nextY = y + dy[dir];
        if (nextX >= 0 && nextY >= 1 && nextX < 9 && nextY < 9)
        {
            if (model[nextX][nextY] != 19)
                return true;
            return false;
        }
        return false;
    }

    /**
     * Draws up to 10 star slots: earned stars from x 12 of starImage, and slots below starsTotal
     * that are not earned from x 0.
     */
    private void drawStars(Painter g)
    {
        for (int i = 0; i < 10; i++)
        {
            if (i < starsEarned)
                g.drawRegion(starImage, 10 + i * 16, 6, 12, 0, 12, 12);
            else if (i < starsTotal)
                g.drawRegion(starImage, 10 + i * 16, 6, 0, 0, 12, 12);
        }
    }

    /**
     * Shows one reward screen: takes the image from rewardImages or reads it again from the file,
     * wraps the step's text and enters state 5.
     */
    private void showRewardStep(int step)
    {
        this.rewardStep = step;
        int imageIndex = rewardIndexes[step];
        rewardImage = null;
        collectGarbage();
        if (imageIndex >= 0)
        {
            try
            {
                if (rewardImages[imageIndex] != null)
                {
                    rewardImage = rewardImages[imageIndex];
                }
                else
                {
                    dataStream = openData("/rewards.dat");
                    // Reading again skips the images stored before imageIndex.
                    skipTo(dataStream, imageIndex);
                    rewardImage = readImage(dataStream);
                    dataStream.close();
                    dataStream = null;
                }
            }
            catch (Exception ex) {}
        }
        int textId = rewardTextIds[step];
        currentText = uiStrings[textId];
        wrapText(bodyFont, currentText, 152, wrapBuffer, 1);
        textBoxHeight = wrapBuffer[0] + 12;
        setState(5);
    }

    /**
     * Loads the level for stage and levelInStage: picks panel and background images, clears the
     * board, reads the map text, spawns actors and the player, then enters play, or state 12 on
     * the first visit to a bonus level.
     */
    private void loadLevel()
    {
        panelImage = null;
        backgroundImage = null;
        collectGarbage();

        try
        {
            // Same mapping as drawCells, so the floor tiles match the panel.
            panelIndex = this.levelInStage / 4 % 4;
            panelIndex = panelIndexes[panelIndex];
            if (panelImages[panelIndex] != null)
            {
                panelImage = panelImages[panelIndex];
            }
            else
            {
                dataStream = openData("/panels.dat");
                skipTo(dataStream, panelIndex);
                panelImage = readImage(dataStream);
                dataStream.close();
                dataStream = null;
            }
        }
        catch (Exception ex) {}

        try
        {
            int backdropIndex = this.levelInStage % 2;
            int bg = bgIndexes[backdropIndex];
            
            if (backgroundImages[bg] != null)
            {
                backgroundImage = backgroundImages[bg];
            }
            else
            {
                dataStream = openData("/bg.dat");
                skipTo(dataStream, bg);
                backgroundImage = readImage(dataStream);
                dataStream.close();
                dataStream = null;            
            }
        }
        catch (Exception ex) {}

        for (int x0 = 0; x0 < 9; x0++)
        {
            // Row 0 is not in the map data; zeroing it keeps canEnter from moving into it.
            model[x0][0] = 0;
        }

        for (int y0 = 0; y0 < 9; y0++)
        {
            for (int x0 = 0; x0 < 9; x0++)
            {
                modelMask[x0][y0] = false;
            }            
        }   
        
        Actor.reset();

        int currentLevel = (stage * 20) + levelInStage;
        String levelMap = null;
        try
        {
            // Each file holds 20 maps as UTF strings, and reading index + 1 of them keeps the
            // wanted one. Example: level 25 opens levels1.dat and reads 6.
            int fileIndex = currentLevel / 20;
            int index = currentLevel - fileIndex * 20;
            dataStream = openData("/levels" + fileIndex + ".dat");
            for (; index >= 0; index--)
                levelMap = dataStream.readUTF();
            dataStream.close();
            dataStream = null;
        }
        catch (Exception ex) {}

        collectGarbage();

        // Four characters per cell: two digit cell type, then optional actor letter
        for (int y0 = 1; y0 < 9; y0++)
        {
            for (int x0 = 0; x0 < 9; x0++)
            {
                // Cells start at character 5, four per cell in row-major order. Example: cell (2,
                // 1) gives 13, with its type digits at 14 and 15 and the actor letter at 16.
                int ofs = 5 + (((y0 - 1) * 9) + x0) * 4;
                byte cell = Byte.parseByte(levelMap.substring(ofs + 1, ofs + 3));
                model[x0][y0] = cell;
                int actorLetterIndex;
                // Letters A to K spawn kind 3 actors with variant 1 to 11.
                if ((actorLetterIndex = "ABCDEFGHIJK".indexOf(levelMap.charAt(ofs + 3))) >= 0)
                {
                    Actor tmpActor = Actor.spawn(3);
                    tmpActor.init(3, actorLetterIndex + 1, 2, x0, y0);
                }
            }
        }

        // Find player, and set position
        int x0 = 0;
        // The scan ends only on a cell of value 17, so every map must contain one in rows 1 to 8.
        int y0 = 1;
        while (true)
        {
            if (x0 >= 9)
            {
                x0 = 0;
                y0++;
            }
            if (model[x0][y0] == 17)
            {
                Actor pActor = Actor.spawn(5);
                pActor.init(5, 0, 2, x0, y0);
                // Stars refill to the owned total at the start of each level, with at least one.
                if (starsTotal <= 0)
                    starsTotal = 1;
                starsEarned = starsTotal;

                setLabels(7, 1);
                setLabels(8, 1);
                setLabels(9, 1);
                setLabels(6, 1);
                setLabels(5, 1);

                bonusIndex = -1;
                for (int i = 0; i < bonusLevels.length; i++)
                {
                    if (currentLevel == bonusLevels[i])
                    {
                        bonusIndex = i;
                        break;
                    }
                }

                if (bonusIndex >= 0)
                {
                    currentText = uiStrings[bonusTextIds[bonusIndex]];
                    wrapText(bodyFont, currentText, 152, wrapBuffer, 1);
                    textBoxHeight = wrapBuffer[0] + 12;
                }

                // The bonus text is shown before play only when the level is the newest one.
                if (bonusIndex >= 0 && progress == currentLevel)
                {
                    setState(12);
                    return;
                }
                setState(1);
                return;
            }
            x0++;
        }
    }

    /**
     * Reads record 0 as three big-endian ints: progress, starsTotal and soundLevel. Returns false
     * if the record is missing or short; fields read before a failure keep their new values.
     */
    private boolean loadSave()
    {
        boolean success = false;

        byte[] data;
        if ((data = loadRecord(0)) != null)
        {
            ByteArrayInputStream bai = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bai);
            try
            {
                // Highest level reached
                progress = dis.readInt();

                // Stars
                starsTotal = dis.readInt();

                // Sound enabled
                soundLevel = dis.readInt();
                
                success = true;
            }
            catch (Exception ex) {}
        }

        return success;
    }

    /**
     * Writes the same three ints in the order loadSave expects and returns saveRecord's result, or
     * false when saving is off.
     */
    private boolean writeSave()
    {
        if (noSave)
            return false;
        
        byte[] data = null;
        
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(os);
        try
        {
            // Highest level reached
            dos.writeInt(progress);

            // Stars
            dos.writeInt(starsTotal);

            // Sound enabled
            dos.writeInt(soundLevel);

            data = os.toByteArray();
            dos.close();
        }
        catch (Exception ex) {}
        
        return saveRecord(0, data);
    }

    private static void collectGarbage()
    {
        System.gc();
    }

    /**
     * Starts the game thread once; a call while a thread exists does nothing.
     */
    public final void startGame()
    {
        if (gameThread == null)
        {
            gameThread = new Thread(this);
            gameThread.start();
        }
    }

    /**
     * Ends the loop in run(), which then saves and notifies the MIDlet of destruction; clearing
     * gameThread lets a later startGame make a new thread.
     */
    public final void stopGame()
    {
        stopSound();
        running = false;
        gameThread = null;
    }

    /**
     * Restarts frame timing so the next frame does not count the time since the last one.
     */
    public final void resetTimer()
    {
        lastFrameMillis = System.currentTimeMillis();
    }

    /**
     * run() handles this on its next tick by showing state 7.
     */
    public final void requestRestart()
    {
        restartRequested = true;
    }

    /**
     * Big-endian 32-bit read, the byte order PNG uses for lengths. Example: bytes 00 00 01 02 give
     * 258.
     */
    private static int readInt(byte[] data, int ofs)
    {
        return (data[ofs] & 0xff) << 24 | (data[ofs + 1] & 0xff) << 16 | (data[ofs + 2] & 0xff) << 8 | data[ofs + 3] & 0xff;
    }

    private static void writeInt(byte[] data, int ofs, int value)
    {
        data[ofs] = (byte) (0xff & value >> 24);
        data[ofs + 1] = (byte) (0xff & value >> 16);
        data[ofs + 2] = (byte) (0xff & value >> 8);
        data[ofs + 3] = (byte) (0xff & value);
    }

    // Replaces the data of a PNG chunk and recomputes its CRC
    private static void patchChunk(String chunkName, byte[] png, byte[] source, int sourceOfs, int length)
    {
        // Chunks follow the 8-byte PNG signature as length, type, data and CRC, and the loop's own
        // pos += 4 skips the CRC. Every chunk's CRC is rewritten, not only the patched one, over
        // type and data with start value -1 and final inversion. length must not exceed the
        // chunk's data size.
        for (int pos = 8; pos < png.length; pos += 4)
        {
            int lengthPos = pos;
            int chunkLength = readInt(png, pos);
            pos += 4;
            int typePos = pos;
            char[] name = new char[4];
            for (int i = 0; i < 4; i++)
            {
                name[i] = (char) png[pos];
                pos++;
            }
            String chunkType = new String(name);
            int dataPos = pos;
            if (chunkType.equals(chunkName))
            {
                System.arraycopy(source, sourceOfs, png, dataPos, length);
            }
            pos += chunkLength;
            writeInt(png, lengthPos, chunkLength);
            writeInt(png, pos, ~crc32(crc32(-1, png, typePos, 4), png, dataPos, chunkLength));
        }
    }

    // Palette data: colour count, RGB entries, then optional alpha entries
    private static void applyPalette(byte[] png, byte[] palette)
    {
        // The first byte is the colour count, and PLTE takes three bytes per colour. Example: 16
        // colours copy 48 bytes from offset 1, and alpha bytes, if present, start at 49.
        byte colors = palette[0];
        patchChunk("PLTE", png, palette, 1, colors * 3);
        int alphaOfs;
        if ((alphaOfs = 1 + colors * 3) < palette.length)
        {
            patchChunk("tRNS", png, palette, alphaOfs, colors);
        }
    }

    /**
     * Table-driven CRC-32 with the reflected polynomial 0xedb88320, as PNG uses; the caller
     * supplies the start value and the final inversion.
     */
    private static int crc32(int crc, byte[] data, int ofs, int length)
    {
        if (crcTable == null)
        {
            crcTable = new int[256];
            int n = 256;
            while (--n >= 0)
            {
                int c = n;
                for (int k = 0; k < 8; k++)
                {
                    boolean odd = (c & 1) > 0;
                    c >>>= 1;
                    if (odd)
                        c ^= 0xedb88320;
                }
                crcTable[n] = c;
            }
        }
        int pos = ofs;
        int remaining = length;
        while (--remaining >= 0)
        {
            int index = (crc ^ data[pos]) & 0xff;
            crc = crcTable[index] ^ crc >>> 8;
            pos++;
        }
        return crc;
    }

    /**
     * While code entry is active, digit keys build a two-digit number with the first digit as
     * tens, and other keys are ignored; otherwise keys go to the parent canvas. Example: 2 then 5
     * gives 25, progress 24, and level 24 starts on the next game tick. Codes above 60 reset
     * progress to 0.
     */
    public final void keyPressed(int keyCode)
    {
        if (codeDigits >= 0)
        {
            // Two digit level code
            int i = digitKeys.length;
            while (--i >= 0 && digitKeys[i] != keyCode) {}
            if (i >= 0)
            {
                codeValues[codeDigits++] = i;
                if (codeDigits == 2)
                {
                    progress = 0;
                    int digit = 2;
                    int base = 1;
                    while (--digit >= 0)
                    {
                        progress += codeValues[digit] * base;
                        base *= 10;
                    }
                    progress--;
                    if (progress < 60)
                        pendingLevel = progress;
                    else
                        progress = 0;
                    codeDigits = -1;
                    return;
                }
            }
        }
        else
        {
            super.keyPressed(keyCode);
        }
    }
}
