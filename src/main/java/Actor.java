/*
 * Runs every moving thing on a 9×9 board of 24-pixel tiles: falling pickups, shots, timed cell
 * clearers, enemies, thrown tiles and the player. All of them live in one fixed pool of 22 Actor
 * objects, and each type has its own cap. Actor.type picks the per-tick logic in update and the
 * sprite in draw, and a per-type numeric state machine drives both. Each tick, updateAll advances
 * every live actor type by type and sends finished actors (state -1) back to the pool. drawAll
 * then sorts by zOrder and paints. Actors reach the board only through the static board reference,
 * so init must run before reset, acquire or any update.
 */
import ixlelor.GraphicsWrapper;

public final class Actor {
    public static final int[] dirX = GameCanvas.dx;
    public static final int[] dirY = GameCanvas.dy;
    public static final int[] carryOffsetX = { 0, 22, 0, -22 };
    public static final int[] carryOffsetY = { -22, -2, 22, -2 };
    public static final int[] frameRow = GameCanvas.tileKind;
    public static final int[] frameCol = GameCanvas.tileType;
    public static final int[][] frameSheetX = GameCanvas.tileOffsets;
    public static final int[][] frameSheetY = GameCanvas.tileOffsetY;
    /**
     * Indexed by enemy state. Only enemies in states 0, 3, 6, 7 and 8 count as active, so only
     * those can be hit by a sliding tile in notifyNearby.
     */
    private static final boolean[] activeStates = { true, false, false, true, false, false, true, true, true };
    /**
     * Per-type cap used by acquire, indexed by actor type 0 to 5. The pool size of 22 also caps
     * the total.
     */
    private static final int[] poolLimits = { 4, 2, 4, 8, 3, 1 };
    /**
     * Types visited by updateAll, in this order. Type 5 is not listed, so updateAll never calls
     * update on the player.
     */
    private static final int[] updateOrder = { 3, 4, 2, 1, 0 };
    private static final int[] playerSteps = { 4, 3, 2 };
    private static final int[] enemySteps = { 2, 1, 1 };
    private static final int[] shotSteps = { 2, 2, 1 };
    private static final int[] accumLimits = { 10, 7, 10 };
    /**
     * These pick the first entry of each step table: playerStep 4, shotStep 2, enemyStep 2,
     * accumLimit 10.
     */
    public static final int playerStep = Actor.playerSteps[0];
    public static final int shotStep = Actor.shotSteps[0];
    public static final int enemyStep = Actor.enemySteps[0];
    /**
     * This table and the next five are indexed by enemy variant 0 to 12. kinds selects movement in
     * chooseTurn and the drawing style. Kind 4 enemies also skip cell marking and item drops.
     */
    public static final int[] kinds = { 0, 1, 2, 3, 4, 2, 1, 2, 3, 4, 2, 6, 5 };
    public static final int[] lifeCounts = { 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 20, 1000 };
    /**
     * Ticks an enemy waits in state 0 before deciding again.
     */
    public static final int[] idleTimes = { 0, 20, 16, 14, 12, 16, 10, 8, 6, 6, 8, 8, 0 };
    /**
     * Units added to moveAccum per tick.
     */
    public static final int[] speedPerFrame = { 0, 3, 3, 4, 5, 4, 4, 5, 6, 7, 5, 0, 20 };
    /**
     * tryAttack only attacks when a roll below 100 exceeds this entry, so larger entries mean
     * fewer attacks.
     */
    public static final int[] chanceTable = { 0, 0, 9, 12, 0, 10, 9, 17, 23, 0, 20, 75, 0 };
    public static final int[] behaviorKinds = { 0, 1, 1, 1, 1, 3, 1, 1, 1, 1, 3, 4, 5 };
    private static final int accumLimit = Actor.accumLimits[0];
    /**
     * pickupRange (4) and shotHitRange (2) are box distances in pixels, used with nearPlayer.
     */
    public static final int pickupRange = Actor.playerSteps[0];
    public static final int shotHitRange = Actor.shotStep;
    private static final int[] spriteX = { 48, 16 };
    private static final int[] spriteY = { 0, 0 };
    private static final int[] shotSrcX = { 0, 24, 48 };
    private static final int[] shotSrcY = { 0, 0, 0 };
    private static final int[] enemyFrameSrcX = { 24, 0, 48, 0 };
    private static final int[] playerFrameSrcX = { 24, 0, 48, 0 };
    public static final int[] facingSrcY = { 24, 72, 0, 48 };
    private static final int[] dotSrcX = { 8, 16, 24, 16 };
    private static final int[] dotSrcY = { 0, 0, 0, 0 };
    private static GameCanvas board;
    /**
     * The first poolCount entries are live. acquire hands out later entries without clearing their
     * fields, so every acquire needs a following reset.
     */
    private static final Actor[] pool = new Actor[22];
    private static int poolCount;
    /**
     * Live count per type. acquire raises it and updateAll lowers it when an actor finishes.
     */
    private static final int[] poolUsed = new int[7];
    public static Actor player;
    /**
     * The player's command for the current tick. Values 0 to 3 are directions and 4 is the action.
     * Each player update and every reset sets it back to -1.
     */
    public static int pendingInput;
    public int type;
    public int variant;
    /**
     * -1 means finished: updateAll removes the actor and draw skips it.
     */
    public int state;
    /**
     * savedState and savedTimer hold what startRecover interrupted, restored when recovery ends.
     */
    public int savedState;
    public int pixelX;
    public int pixelY;
    public int facing;
    public int tileX;
    public int tileY;
    /**
     * Pixel offset inside the current tile, kept in 0..23 by advance. Both zero means the actor is
     * aligned with a tile.
     */
    public int offsetX;
    public int offsetY;
    /**
     * Cell currently flagged through board.setVisited, or -1 when none.
     */
    public int markTileX;
    public int markTileY;
    public int lives;
    public int heldTile;
    /**
     * The y at which a falling actor stops.
     */
    public int restPixelY;
    /**
     * Ticks since the last setState. Many states wait on it.
     */
    public int timer;
    public int savedTimer;
    public int cooldown;
    public int moveAccum;
    public int goalPixelX;
    public int goalPixelY;
    /**
     * Set on a sliding tile's first bounce. It halves the slide speed and sends the tile to state
     * 10 at the next blockage.
     */
    public boolean pushing;

    /**
     * Reinitializes a pooled actor. Pixel position is tile times 24, so tile (3, 5) gives (72,
     * 120). Because pendingInput is static, spawning any actor, even an enemy's shot, drops the
     * player's queued command.
     */
    public final void reset(int type, int variant, int facing, int tileX, int tileY) {
        this.type = type;
        this.variant = variant;
        this.facing = facing;
        this.tileX = tileX;
        this.tileY = tileY;
        offsetX = 0;
        offsetY = 0;
        markTileX = -1;
        markTileY = -1;
        pixelX = tileX * 24;
        pixelY = tileY * 24;
        heldTile = -1;
        state = 0;
        timer = 0;
        moveAccum = 0;
        cooldown = 0;
        pushing = false;
        goalPixelY = 0;
        goalPixelX = 0;
        pendingInput = -1;
        switch (type) {
        case 1:
            state = 1;
            board.playSound(10, 1);
            return;

        case 0:
            // A pickup starts at pixelY 0 and falls in state 2. restPixelY is a multiple of 24 and
            // the fall steps 8 px, so it lands exactly.
            restPixelY = pixelY;
            pixelY = 0;
            state = 2;
            return;

        case 4:
            state = 9;
            return;

        case 5:
            // The player reserves its starting cell.
            markTile(tileX, tileY);
            pendingInput = -1;
            return;

        case 3:
            lives = lifeCounts[variant];
            // Kind 4 enemies reserve no cell.
            if (kinds[variant] == 4)
                return;
            markTile(tileX, tileY);
            return;

        case 2:
        default:
            return;
        }
    }

    /**
     * Advances one actor by one tick. Several branches change state and call update again so the
     * new state acts in the same tick. They then return, so the trailing timer++ runs only once.
     */
    public final void update() {
        switch (type) {
        case 0:
            switch (state) {
            case 0:
                // Collected once within 4 px of the player's position shifted by (4, 4).
                if (nearPlayer(pickupRange, 4, 4, false))
                    trigger();
                break;

            case 2:
                if (pixelY == restPixelY)
                    state = 0;
                else
                    pixelY += 8;
                break;
            }
            break;

        case 1:
            // A shot checks the cell ahead only when tile-aligned. Cell 19 stops it.
            if (offsetX == 0 && offsetY == 0) {
                int cell = board.getCell(tileX + dirX[facing], tileY + dirY[facing]);
                if (cell == 19) {
                    state = -1;
                    return;
                }
            }
            moveBy(shotStep);
            // A player already in state 4 cannot be hit again.
            if (player.state != 4 && nearPlayer(shotHitRange, 0, 0, false))
                player.startRecover();
            if (tileX < 0 || tileX >= 9 || tileY < 0 || tileY >= 9) {
                state = -1;
                return;
            }
            break;

        case 2:
            // Lives for 20 ticks, then empties its cell. turnTo creates it when the player leaves
            // a cell 15, which is changed to 16 first.
            timer++;
            if (timer == 20) {
                board.setCell(tileX, tileY, (byte) 0);
                state = -1;
                return;
            }
            break;

        case 3:
            switch (state) {
            case 0:
                if (timer >= idleTimes[variant]) {
                    timer = 0;
                    if (!tryAttack())
                        chooseTurn();
                    // A moving enemy reserves its target cell before its first step.
                    if (state == 3)
                        markTile(tileX + dirX[facing], tileY + dirY[facing]);
                    update();
                    return;
                }
                break;

            case 2:
                pixelY += 8;
                if (pixelY == restPixelY)
                    setState(0);
                break;

            case 3:
                // The accumulator works as a fraction. Every accumLimit (10) units moves enemyStep
                // (2) pixels. With speed 5, the actor moves 2 px every second frame; with speed
                // 20, it makes two 2 px steps per frame.
                moveAccum += speedPerFrame[variant];
                while (moveAccum >= accumLimit) {
                    moveBy(enemyStep);
                    // At 2 px per step a tile takes 12 steps. On alignment the enemy goes back to
                    // state 0 and decides again this tick. Any leftover moveAccum is zeroed by
                    // chooseTurn when a new move starts.
                    if (offsetX == 0 && offsetY == 0) {
                        setState(0);
                        update();
                        return;
                    }
                    moveAccum -= accumLimit;
                }
                break;

            case 4:
                // Hurt pose lasts 20 ticks. Then the enemy dies if out of lives, or resumes what
                // startRecover saved.
                if (timer < 20)
                    break;
                if (lives <= 0) {
                    setState(5);
                    break;
                }
                state = savedState;
                timer = savedTimer;
                break;

            case 5:
                if (timer < 20)
                    break;
                // After 20 blinking ticks the enemy finishes. Kind 4 never marked a cell, so it
                // neither drops an item nor unmarks.
                int kind = kinds[variant];
                if (kind != 4) {
                    dropItem();
                    markTile(-1, -1);
                }
                state = -1;
                break;

            case 6:
            // Attack poses (6 ranged, 7 melee) hold for 20 ticks.
            case 7:
                if (timer < 20)
                    break;
                setState(0);
                break;

            case 8:
                // Contact hits in state 8 are at least 50 ticks apart.
                if (cooldown > 0)
                    cooldown--;
                moveAccum += speedPerFrame[variant];
                while (moveAccum >= accumLimit) {
                    // The goal is tested before each step. Positions stay even because steps are 2
                    // px and goals are multiples of 24 on the moving axis, so equality is reached
                    // exactly.
                    if (goalPixelX == pixelX && goalPixelY == pixelY) {
                        setState(0);
                        update();
                        return;
                    }
                    // With axisOnly, this hits when the player is in the same row or column within
                    // 24 px. The enemy then turns to face the player.
                    if (cooldown == 0 && player.state != 4 && nearPlayer(24, 0, 0, true)) {
                        setState(7);
                        player.startRecover();
                        cooldown = 50;
                        if (player.pixelX == pixelX)
                            facing = player.pixelY >= pixelY ? 2 : 0;
                        else
                            facing = player.pixelX >= pixelX ? 1 : 3;
                    }
                    moveBy(enemyStep);
                    moveAccum -= accumLimit;
                }
                break;

            case 1:
            default:
                break;
            }
            timer++;
            break;

        case 4:
            switch (state) {
            case 2:
                // Falls 24 px per tick to restPixelY, then writes itself into the board, starts
                // the burst and may drop an item.
                if (pixelY == restPixelY) {
                    board.setCell(tileX, tileY, (byte) variant);
                    setState(11);
                    board.playSound(8, 1);
                    dropItem();
                    break;
                }
                pixelY += 24;
                break;

            case 1:
                // 8 px per tick (3 ticks per tile) normally, 4 px after a bounce.
                if (pushing)
                    moveBy(4);
                else
                    moveBy(8);
                // fall through: a sliding block checks its cell after every step

            case 9:
                // State 9 is the spawn tick. It joins state 1 without moving, so the hit check and
                // the cell test also run on the spawn cell.
                state = 1;
                notifyNearby();
                if (offsetX == 0 && offsetY == 0) {
                    int cell = board.getCell(tileX, tileY);
                    // Cell 20 is overwritten with the tile, but the slide continues.
                    if (cell == 20) {
                        board.setCell(tileX, tileY, (byte) variant);
                        break;
                    }
                    // An empty cell stops the tile and fixes it there.
                    if (cell == 0) {
                        board.setCell(tileX, tileY, (byte) variant);
                        setState(11);
                        board.playSound(8, 1);
                        break;
                    }
                    int nextX = tileX + dirX[facing];
                    int nextY = tileY + dirY[facing];
                    // Row 0 also counts as blocked, because nextY must be at least 1.
                    if (cell == 19 || nextX < 0 || nextY < 1 || nextX >= 9 || nextY >= 9) {
                        if (pushing) {
                            state = 10;
                        } else {
                            // Bounce back: mirror the tile's connections along the travel axis
                            if (variant <= 15)
                                if ((facing & 1) == 0) {
                                    // Swaps bit values 1 and 4 only when exactly one is set. For
                                    // example, variant 1 becomes 4 and variant 3 becomes 6, while
                                    // variant 5 stays 5.
                                    if ((variant & 5) == 1 || (variant & 5) == 4)
                                        variant ^= 5;
                                } else if ((variant & 0xa) == 8 || (variant & 0xa) == 2)
                                    variant ^= 0xa;
                            pushing = true;
                            // Reverses direction: 0 and 2 swap, 1 and 3 swap.
                            facing = facing + 2 & 3;
                            board.playSound(7, 1);
                        }
                    }
                }
                break;

            case 10:
                // A blocked tile rises 24 px per tick. At the top it passes itself to placeStart.
                if (pixelY <= 0)
                    board.placeStart(this);
                else
                    pixelY -= 24;
                break;

            case 11:
                // The burst ends when timer reaches 9.
                if (timer == 9)
                    state = -1;
                break;
            }
            timer++;
            break;

        case 5:
            switch (state) {
            case 0:
                // Input values 0, 1, 2 and 3 map to facings 0, 2, 3 and 1. Facing 0 is up, 1
                // right, 2 down and 3 left, matching isPlayerAdjacent.
                if (pendingInput == 1)
                    turnTo(2);
                else if (pendingInput == 0)
                    turnTo(0);
                else if (pendingInput == 2)
                    turnTo(3);
                else if (pendingInput == 3)
                    turnTo(1);
                else if (pendingInput == 4)
                    if (heldTile < 0) {
                        // With empty hands, action picks up the tile ahead. When holding a tile,
                        // action throws it if canMove allows.
                        tryPickUpTile(tileX + dirX[facing], tileY + dirY[facing]);
                    } else if (board.canMove(tileX, tileY, facing)) {
                        // Throw wind-up. The tile leaves in state 15 after 2 ticks.
                        setState(15);
                        int cell = board.getCell(tileX + dirX[facing], tileY + dirY[facing]);
                        if (cell != 0)
                            board.playSound(6, 1);
                    }
                break;

            case 3:
                // 4 px per tick, so 6 ticks per tile.
                moveBy(playerStep);
                if (offsetX == 0 && offsetY == 0) {
                    int cell = board.getCell(tileX, tileY);
                    // State 16 has no case here, so the player stays in it.
                    if (cell == 18) {
                        state = 16;
                        break;
                    }
                    state = 0;
                    // Re-entering lets a held direction continue without a stopped tick.
                    update();
                    return;
                }
                break;

            case 4:
                if (timer >= 5) {
                    state = savedState;
                    timer = savedTimer;
                    update();
                    return;
                }
                break;

            case 13:
                // pendingInput is cleared at the end of every tick. The turn pose therefore
                // outlasts one tick only while input arrives again before each update, and never
                // past timer 3.
                if (timer >= 3 || pendingInput == -1)
                    state = 0;
                break;

            case 12:
                if (timer >= 1)
                    state = 0;
                break;

            case 15:
                if (timer >= 2) {
                    // Spawns the thrown tile on the cell ahead. heldTile is cleared whether or not
                    // acquire returned an actor.
                    Actor actor = acquire(4);
                    if (actor != null)
                        actor.reset(4, heldTile, facing, tileX + dirX[facing], tileY + dirY[facing]);
                    heldTile = -1;
                    setState(14);
                }
                break;

            case 14:
                if (timer >= 2)
                    state = 0;
                break;
            }
            timer++;
            pendingInput = -1;
            break;
        }
    }

    private void setState(int newState) {
        state = newState;
        timer = 0;
    }

    /**
     * A press in a new direction only turns the player. A press in the current direction moves if
     * canStep allows. Leaving a cell 15 turns it into 16 and starts a type 2 clearer, but only
     * when acquire succeeds.
     */
    private void turnTo(int dir) {
        if (facing != dir) {
            facing = dir;
            setState(13);
        } else {
            if (!board.canStep(tileX, tileY, dir))
                return;
            state = 3;
            markTile(tileX + dirX[dir], tileY + dirY[dir]);
            int cell = board.getCell(tileX, tileY);
            if (cell == 15) {
                Actor actor = acquire(2);
                if (actor != null) {
                    actor.reset(2, 0, 0, tileX, tileY);
                    board.setCell(tileX, tileY, (byte) 16);
                }
            }
        }
    }

    /**
     * Compares pixel distances to the target. With range 8 and offset (0, 6), both modes return
     * true. With offset (3, 3), the box mode returns true and axisOnly returns false.
     */
    private boolean inRange(int range, int targetX, int targetY, boolean axisOnly) {
        int dx = pixelX - targetX;
        int dy = pixelY - targetY;
        int absDx = dx <= 0 ? -dx : dx;
        int absDy = dy <= 0 ? -dy : dy;
        if (axisOnly)
            return absDx == 0 && absDy <= range || absDx <= range && absDy == 0;
        else
            return absDx <= range && absDy <= range;
    }

    private boolean nearPlayer(int range, int offsetX, int offsetY, boolean axisOnly) {
        return inRange(range, player.pixelX + offsetX, player.pixelY + offsetY, axisOnly);
    }

    /**
     * Manhattan distance in pixels. For a player at (48, 24) measured from (0, 0), this gives 72.
     */
    private static int distanceToPlayer(int fromX, int fromY) {
        int dx = player.pixelX - fromX;
        int dy = player.pixelY - fromY;
        int absDx = dx <= 0 ? -dx : dx;
        int absDy = dy <= 0 ? -dy : dy;
        return absDx + absDy;
    }

    /**
     * Releases the previous cell before flagging the new one. Calling with (-1, -1) just releases.
     */
    private void markTile(int tileX, int tileY) {
        board.setVisited(markTileX, markTileY, false);
        markTileX = tileX;
        markTileY = tileY;
        board.setVisited(tileX, tileY, true);
    }

    private void moveBy(int distance) {
        advance(dirX[facing] * distance, dirY[facing] * distance);
    }

    /**
     * Each call wraps the offset at most once per axis, which suffices because steps are at most 8
     * px. Moving left from offset 0 by 4 gives offset 20 and tileX - 1, so tileX changes on the
     * first pixel going left or up but only after a full 24 px going right or down.
     */
    private void advance(int dx, int dy) {
        pixelX += dx;
        pixelY += dy;
        offsetX += dx;
        offsetY += dy;
        if (offsetX < 0) {
            offsetX += 24;
            tileX--;
        } else if (offsetX >= 24) {
            offsetX -= 24;
            tileX++;
        }
        if (offsetY < 0) {
            offsetY += 24;
            tileY--;
        } else if (offsetY >= 24) {
            offsetY -= 24;
            tileY++;
        }
    }

    /**
     * Screen position is the pixel position shifted 12 right and 40 down. phase drives the
     * animation frames.
     */
    private void draw(GraphicsWrapper g, int phase) {
        if (state == -1)
            return;
        int x = pixelX + 12;
        int y = pixelY + 48 - 8;
        switch (type) {
        case 0:
            x += 4;
            y += 12;
            g.drawRegion(board.coinImage, x, y, spriteX[variant], spriteY[variant], 16, 16);
            break;

        case 1:
            int frame = phase % 3;
            g.drawRegion(board.cellHighlightImage, x, y, shotSrcX[frame], shotSrcY[frame], 24, 24);
            break;

        case 2:
        default:
            break;

        case 5:
            // The walk cycle advances every two phases.
            int sprite = (phase >> 1) % 4;
            int frameX = playerFrameSrcX[sprite];
            int frameY = facingSrcY[facing];
            switch (state) {
            case 0:
            case 3:
            case 13:
            case 15:
            case 16:
                if (state == 15)
                    frameX = 0;
                // Carrying uses frames 96 px further right in the sheet.
                if (heldTile >= 0)
                    frameX += 96;
                g.drawRegion(board.charImages[0], x, y, frameX, frameY, 24, 24);
                drawTile(g, heldTile, 0, -22);
                break;

            case 4:
                g.drawRegion(board.charImages[0], x, y, 192, frameY, 24, 24);
                drawTile(g, heldTile, 0, -22);
                break;

            case 12:
                // During the lift, the tile is drawn 22 px toward the facing and before the body,
                // so the body covers it.
                drawTile(g, heldTile, carryOffsetX[facing], carryOffsetY[facing]);
                g.drawRegion(board.charImages[0], x, y, 72, frameY, 24, 24);
                break;

            case 14:
                g.drawRegion(board.charImages[0], x, y, 72, frameY, 24, 24);
                break;
            }
            break;

        case 3:
            // A dying enemy blinks: hidden while timer bit 1 is clear, so two ticks hidden, two
            // shown.
            if (state == 5 && (timer & 2) == 0)
                return;
            boolean isFacing = kinds[variant] == 4;
            int sx;
            int sy;
            // Variant 11 uses 32×32 frames shifted up-left and shows its lives with a life bar.
            if (variant == 11) {
                x -= 4;
                y -= 8;
                sx = 64;
                if (state == 7) {
                    x += dirX[facing] * 8;
                    y += dirY[facing] * 8;
                    g.drawRegion(board.charImages[variant], x, y, sx, 0, 32, 32);
                } else {
                    sx = (phase >> 1 & 1) * 32;
                    if (state == 4 || state == 5)
                        sx = 128;
                    else if (state == 6)
                        sx = 96;
                    g.drawRegion(board.charImages[variant], x, y, sx, 0, 32, 32);
                }
                GameCanvas.drawLifeBar(g, lives);
            } else if (isFacing) {
                sx = 48;
                if (state == 7) {
                    x += dirX[facing] * 8;
                    y += dirY[facing] * 8;
                    g.drawRegion(board.charImages[variant], x, y, sx, facingSrcY[facing], 24, 24);
                } else {
                    // Alternate pairs of phases raise the sprite 2 px.
                    sy = (phase >> 1 & 1) * -2;
                    sx = (phase >> 1 & 1) * 24;
                    if (state == 4 || state == 5) {
                        sy = 0;
                        sx = 72;
                    }
                    g.drawRegion(board.charImages[variant], x, y + sy, sx, facingSrcY[facing], 24, 24);
                }
            } else {
                sprite = (phase >> 1) % 4;
                frameX = enemyFrameSrcX[sprite];
                frameY = facingSrcY[facing];
                if (state == 7) {
                    x += dirX[facing] * 8;
                    y += dirY[facing] * 8;
                    frameX = 72;
                } else if (state == 4 || state == 5) {
                    frameX = 96;
                }
                g.drawRegion(board.charImages[variant], x, y, frameX, frameY, 24, 24);
            }
            break;

        case 4:
            // Four 8×8 pieces move outward by one more pixel each tick.
            if (state == 11) {
                frame = timer & 3;
                g.drawRegion(board.coinSmallImage, x - 8 - timer, y + 8, dotSrcX[frame], dotSrcY[frame], 8, 8);
                g.drawRegion(board.coinSmallImage, x + 24 + timer, y + 8, dotSrcX[frame], dotSrcY[frame], 8, 8);
                g.drawRegion(board.coinSmallImage, x + 8, y - 8 - timer, dotSrcX[frame], dotSrcY[frame], 8, 8);
                g.drawRegion(board.coinSmallImage, x + 8, y + 24 + timer, dotSrcX[frame], dotSrcY[frame], 8, 8);
            } else
                drawTile(g, variant, 0, 6);
            break;
        }
    }

    /**
     * frameRow and frameCol map the tile index into the sheet offset tables. A negative tile draws
     * nothing.
     */
    private void drawTile(GraphicsWrapper g, int tile, int offsetX, int offsetY) {
        if (tile < 0)
            return;
        int x = pixelX + 12 + offsetX;
        int y = pixelY + 48 + offsetY - 8;
        int row = frameRow[tile];
        int col = frameCol[tile];
        g.drawRegion(board.panelImage, x, y, frameSheetX[row][col], frameSheetY[row][col], 24, 24);
        // Opaque red. The two rectangles form a 2 px frame.
        g.setColor(0xffff0000);
        g.drawRect(x, y, 23, 23);
        g.drawRect(x - 1, y - 1, 25, 25);
    }

    /**
     * Variant 1 adds a move and variant 0 calls placeEndStone. Both variants, and any other,
     * finish the actor.
     */
    private void trigger() {
        switch (variant) {
        case 1:
            board.addMoves(1);
            board.playSound(9, 1);
            break;

        case 0:
            board.placeEndStone();
            break;
        }
        state = -1;
    }

    /**
     * When randomInt(5) returns 0, spawns a pickup already resting on this tile in state 0, so it
     * can be collected at once.
     */
    private void dropItem() {
        if (GameCanvas.randomInt(5) == 0) {
            Actor actor = acquire(0);
            if (actor != null) {
                actor.reset(0, GameCanvas.randomInt(2), 0, tileX, tileY);
                actor.pixelY = actor.restPixelY;
                actor.state = 0;
            }
        }
    }

    // Sort key for drawing; actors with larger values are drawn on top.
    private int zOrder() {
        // Values of 1000 and above stay over the depth-sorted ones, which top out at 8 × 24 + 26 =
        // 218. On the same row, a tile (+26) sorts above a player or enemy (+16).
        int result = 0;
        switch (type) {
        case 1:
            result = 1002;
            break;

        case 0:
            result = 1001;
            break;

        case 5:
            result = pixelY + 24 - 8;
            break;

        case 4:
            result = pixelY + 24 + 2;
            break;

        case 3:
            int kind = kinds[variant];
            result = kind == 4 ? 1000 : pixelY + 24 - 8;
            break;

        case 2:
        default:
            result = 0;
            break;
        }
        return result;
    }

    /**
     * Picks the next move from the enemy's kind. A move sets state 3 (state 8 for kind 4). If no
     * move is found the enemy stays in state 0 with timer already 0, so it waits a full idle time
     * again.
     */
    private void chooseTurn() {
        switch (kinds[variant]) {
        case 1:
            facing = GameCanvas.randomInt(4);
            if (board.canStep(tileX, tileY, facing)) {
                state = 3;
                moveAccum = 0;
                return;
            }
            break;

        case 3:
            // From facing d this tries d, d+1, d+3 and d+2 modulo 4: straight, right, left, back.
            // It takes the first step that brings the next tile closer to the player.
            int[] dirs = { 0, 1, 3, 2 };
            int dist = distanceToPlayer(pixelX, pixelY);
            for (int i = 0; i < 4; i++) {
                int dir = facing + dirs[i];
                if (dir >= 4)
                    dir -= 4;
                if (distanceToPlayer(pixelX + dirX[dir] * 24, pixelY + dirY[dir] * 24) < dist && board.canStep(tileX, tileY, dir)) {
                    facing = dir;
                    state = 3;
                    moveAccum = 0;
                    return;
                }
            }
            break;

        case 2:
            // Right turn first. For example, facing 0 tries 1, 0, 3, then 2.
            int[] turnOrder = { 1, 0, 3, 2 };
            for (int i = 0; i < 4; i++) {
                int dir = facing + turnOrder[i];
                if (dir >= 4)
                    dir -= 4;
                if (board.canStep(tileX, tileY, dir)) {
                    facing = dir;
                    state = 3;
                    moveAccum = 0;
                    return;
                }
            }
            break;

        case 4:
            // Kind 4 picks a random tile 0..8 on one axis and heads there in state 8, without
            // canStep checks.
            int tile = GameCanvas.randomInt(9);
            if (GameCanvas.randomInt(2) == 0) {
                goalPixelX = tile * 24;
                goalPixelY = pixelY;
                facing = goalPixelX < pixelX ? 3 : 1;
            } else {
                goalPixelY = tile * 24;
                goalPixelX = pixelX;
                facing = goalPixelY < pixelY ? 0 : 2;
            }
            moveAccum = 0;
            state = 8;
            break;
        }
    }

    private boolean tryAttack() {
        boolean attacked = false;
        boolean rollPassed = GameCanvas.randomInt(100) > chanceTable[variant];
        // Style 1 attacks in melee, 3 at range, and 4 does both, preferring melee. Any other style
        // never attacks.
        int behavior = behaviorKinds[variant];
        if (rollPassed) {
            switch (behavior) {
            case 1:
                if (isPlayerAdjacent()) {
                    state = 7;
                    player.startRecover();
                    attacked = true;
                }
                break;

            case 3:
                if (isPlayerInLine()) {
                    state = 6;
                    attacked = true;
                }
                break;

            case 4:
                if (isPlayerAdjacent()) {
                    state = 7;
                    player.startRecover();
                    attacked = true;
                } else if (isPlayerInLine()) {
                    state = 6;
                    attacked = true;
                }
                break;

            case 2:
            default:
                break;
            }
        }
        return attacked;
    }

    /**
     * Needs exact pixel positions exactly one tile apart on one axis. As a side effect, the enemy
     * turns toward the player.
     */
    private boolean isPlayerAdjacent() {
        if (player.state == 4)
            return false;
        int dir = -1;
        if (player.pixelX == pixelX) {
            if (player.pixelY == pixelY + 24)
                dir = 2;
            else if (player.pixelY == pixelY - 24)
                dir = 0;
        } else if (player.pixelY == pixelY) {
            if (player.pixelX == pixelX + 24)
                dir = 1;
            else if (player.pixelX == pixelX - 24)
                dir = 3;
        }
        if (dir >= 0)
            facing = dir;
        return dir >= 0;
    }

    /**
     * Requires the same row or column at least 48 px (two tiles) apart. It fires a shot from the
     * adjacent tile unless that cell is 19 or the pool refuses. It returns true even without a
     * shot, so the enemy still enters state 6.
     */
    private boolean isPlayerInLine() {
        int dir = -1;
        if (player.pixelX == pixelX) {
            if (player.pixelY >= pixelY + 48)
                dir = 2;
            else if (player.pixelY <= pixelY - 48)
                dir = 0;
        } else if (player.pixelY == pixelY) {
            if (player.pixelX >= pixelX + 48)
                dir = 1;
            else if (player.pixelX <= pixelX - 48)
                dir = 3;
        }
        if (dir >= 0) {
            facing = dir;
            int targetX = tileX + dirX[facing];
            int targetY = tileY + dirY[facing];
            int cell = board.getCell(targetX, targetY);
            if (cell != 19) {
                Actor actor = acquire(1);
                if (actor != null)
                    actor.reset(1, 0, facing, targetX, targetY);
            }
        }
        return dir >= 0;
    }

    /**
     * A dead actor (state 5) ignores hits. Only the first hit saves state and timer, so later hits
     * during recovery just restart the timer. The player loses a move, while other actors lose a
     * life and die at zero.
     */
    private void startRecover() {
        if (state == 5)
            return;
        if (state != 4)
            savedTimer = timer;
        timer = 0;
        if (type == 5) {
            board.addMoves(-1);
        } else {
            lives--;
            if (lives <= 0) {
                state = 5;
                return;
            }
        }
        if (state != 4) {
            savedState = state;
            state = 4;
            board.playSound(4, 1);
        }
    }

    private boolean isActive() {
        return state >= 0 && activeStates[state];
    }

    /**
     * A sliding tile hits the player and any active enemy that is in its row or column within 8
     * px.
     */
    private void notifyNearby() {
        if (player.state != 4 && nearPlayer(8, 0, 0, true))
            player.startRecover();
        for (int i = poolCount; --i >= 0;) {
            Actor actor = pool[i];
            if (actor.type == 3 && actor.isActive() && actor.inRange(8, pixelX, pixelY, true))
                actor.startRecover();
        }
    }

    private void tryPickUpTile(int tileX, int tileY) {
        // Refuses while the type 4 cap (3) is in use.
        if (poolUsed[4] == poolLimits[4])
            return;
        if (tileX < 0 || tileX >= 9 || tileY < 0 || tileY >= 9)
            return;
        if (board.isVisited(tileX, tileY))
            return;
        int cellType = board.getCell(tileX, tileY);
        // Only cell types whose bit is set in the mask can be picked up
        int tileMask = 1 << cellType;
        // Mask 0x10fffe has bits 1 to 15 and bit 20 set, so only those cell values can be picked
        // up.
        if ((tileMask & 0x10fffe) == 0)
            return;
        for (int i = poolCount; --i >= 0;) {
            Actor actor = pool[i];
            // Dividing restPixelY by 24 gives a falling pickup's destination row. A pickup still
            // landing on this cell blocks the lift.
            if (actor.type == 0 && actor.state == 2 && actor.tileX == tileX && actor.restPixelY / 24 == tileY)
                return;
        }

        board.setCell(tileX, tileY, (byte) 0);
        for (int i = poolCount; --i >= 0;) {
            Actor actor = pool[i];
            // Pickups resting under the lifted tile are collected.
            if (actor.type == 0 && actor.tileX == tileX && actor.restPixelY / 24 == tileY)
                actor.trigger();
        }

        heldTile = cellType;
        setState(12);
        board.playSound(5, 1);
    }

    /**
     * Creates all 22 pool objects once and stores the board used by every actor.
     */
    public static void init(GameCanvas board) {
        Actor.board = board;
        for (int i = 22; --i >= 0;)
            pool[i] = new Actor();
    }

    /**
     * Empties the pool logically and clears per-type counts and the player. The objects themselves
     * are kept for reuse.
     */
    public static void resetPool() {
        poolCount = 0;
        for (int i = 7; --i >= 0;)
            poolUsed[i] = 0;
        player = null;
    }

    /**
     * Returns null when the type's cap or the pool size is reached. acquire(5) sets player even
     * when the result is null.
     */
    public static Actor acquire(int type) {
        Actor actor = null;
        if (poolUsed[type] < poolLimits[type] && poolCount < 22) {
            actor = pool[poolCount++];
            poolUsed[type]++;
        }
        if (type == 5)
            player = actor;
        return actor;
    }

    public static void updateAll() {
        for (int i = 0; i < updateOrder.length; i++) {
            int type = updateOrder[i];
            // Iterates downward, so an entry swapped in from the end has either already been
            // visited or was added during this pass.
            for (int j = poolCount; --j >= 0;) {
                Actor actor = pool[j];
                if (actor.type == type) {
                    actor.update();
                    if (actor.state == -1) {
                        // Swap the finished actor out of the live part of the pool
                        pool[j] = pool[--poolCount];
                        pool[poolCount] = actor;
                        poolUsed[type]--;
                    }
                }
            }

        }

    }

    /**
     * An exchange sort over the live entries puts them in ascending zOrder, so later draws cover
     * earlier ones.
     */
    public static void drawAll(GraphicsWrapper g, int animFrame) {
        for (int i = 0; i < poolCount - 1; i++)
            for (int j = i + 1; j < poolCount; j++)
                if (pool[i].zOrder() > pool[j].zOrder()) {
                    Actor actor = pool[i];
                    pool[i] = pool[j];
                    pool[j] = actor;
                }

        for (int i = 0; i < poolCount; i++)
            pool[i].draw(g, animFrame);

    }
}
