/*
 * Runs every moving thing on the 9 by 9 board as a small per-kind state machine, using a fixed
 * pool of Actor objects that are reused rather than freed. setup must run first to bind the
 * GameScreen and fill the pool. resetPool empties it. spawn hands out the next free slot within
 * the per-kind cap, and the caller must then call init on it. updateAll steps enemies, pieces,
 * crumbling tiles, shots and items, and compacts out any actor whose state becomes -1. drawAll
 * depth-sorts the pool and paints it. Actors reach the board through cell reads and writes, cell
 * locks and sounds, and reach the player through the shared static player field.
 */
package ixlelor;

// Board actors: items, shots, crumbling tiles, enemies, pushed pieces and the player.
// All actors live in one fixed pool of 22 slots, with a cap per actor kind.
public final class Actor
{
    // Direction vectors and cell tables come from GameScreen.
    public static final int[] dirX = GameScreen.dx;
    public static final int[] dirY = GameScreen.dy;
    // Where the carried piece is drawn for each facing while it is being picked up.
    public static final int[] carryOffsetX = { 0, 16, 0, -16 };
    public static final int[] carryOffsetY = { -16, -2, 16, -2 };
    public static final int[] cellType = GameScreen.cellType;
    public static final int[] cellVariant = GameScreen.cellVariant;
    public static final int[][] tileSrcX = GameScreen.tileSrcX;
    public static final int[][] tileSrcY = GameScreen.tileSrcY;
    /**
     * Indexed by enemy state 0..8. Only idle (0), stepping (3), the two attack poses (6, 7) and
     * sliding (8) can be hit. Dropping (2), hurt (4) and dying (5) enemies ignore piece contacts.
     */
    private static final boolean[] hittableStates = { true, false, false, true, false, false, true, true, true };
    /**
     * Per-kind caps checked by spawn, e.g. at most 3 pushed pieces (index 4) and one player (index
     * 5). The 22-slot pool can still run out before a cap is reached.
     */
    private static final int[] maxPerType = { 4, 2, 4, 8, 3, 1 };
    /**
     * Kinds visited by updateAll, enemies first and items last. A shot fired by an enemy, or an
     * item dropped by a piece, is stepped in the same tick because its kind is visited later.
     */
    private static final int[] updateOrder = { 3, 4, 2, 1, 0 };
    /**
     * Three-level tables, of which only the middle entry is read below. That gives the player 3 px
     * per tick, shots 2 px, enemy steps 1 px and a step limit of 7.
     */
    private static final int[] playerSpeeds = { 4, 3, 2 };
    private static final int[] enemySteps = { 2, 1, 1 };
    private static final int[] shotSpeeds = { 2, 2, 1 };
    private static final int[] stepLimits = { 10, 7, 10 };
    public static final int playerSpeed = playerSpeeds[1];
    public static final int shotSpeed = shotSpeeds[1];
    public static final int enemyStep = enemySteps[1];
    // Per enemy variant: movement type, health, think delay, step speed, attack threshold and attack type.
    public static final int[] moveTypes = { 0, 1, 2, 3, 4, 2, 1, 2, 3, 4, 2, 6, 5 };
    /**
     * takeHit removes one point per hit, so variant 11 survives 19 hits and dies on the 20th.
     */
    public static final int[] enemyHealth = { 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 20, 1000 };
    public static final int[] thinkDelays = { 0, 20, 16, 14, 12, 16, 10, 8, 6, 6, 8, 8, 0 };
    public static final int[] stepSpeeds = { 0, 3, 3, 4, 5, 4, 4, 5, 6, 7, 5, 0, 20 };
    /**
     * tryAttack attacks only when randomInt(100) exceeds this value, so a larger threshold means
     * fewer attack attempts per think.
     */
    public static final int[] attackThresholds = { 0, 0, 9, 12, 0, 10, 9, 17, 23, 0, 20, 75, 0 };
    public static final int[] attackTypes = { 0, 1, 1, 1, 1, 3, 1, 1, 1, 1, 3, 4, 5 };
    private static final int stepLimit = stepLimits[1];
    /**
     * Pixel distances: items are collected within 3 px and shots hit within 2 px, the same as the
     * player's and the shot's speeds.
     */
    public static final int pickupRange = playerSpeeds[1];
    public static final int shotHitRange = shotSpeed;
    private static final int[] itemSrcX = { 36, 12 };
    private static final int[] itemSrcY = { 0, 0 };
    private static final int[] shotSrcX = { 0, 18, 36 };
    private static final int[] shotSrcY = { 0, 0, 0 };
    private static final int[] walkFrameX = { 18, 0, 36, 0 };
    private static final int[] playerFrameX = { 18, 0, 36, 0 };
    // Sprite row picked by facing.
    public static final int[] facingRow = { 18, 54, 0, 36 };
    // Frames of the burst shown when a pushed piece settles.
    private static final int[] burstSrcX = { 6, 12, 18, 12 };
    private static final int[] burstSrcY = { 0, 0, 0, 0 };
    /**
     * Set once by setup. Every instance and static method reads it for cells, locks, sounds and
     * images.
     */
    private static GameScreen board;
    /**
     * Slots 0..actorCount-1 hold live actors. Slots beyond that are idle objects waiting for
     * spawn, and a removed actor is swapped past the end rather than freed.
     */
    private static final Actor[] actors = new Actor[22];
    private static int actorCount;
    /**
     * Live count per kind, raised by spawn and lowered by updateAll when an actor is removed.
     * spawn compares it against maxPerType.
     */
    private static final int[] activeCounts = new int[7];
    /**
     * Assigned by spawn(5) and cleared by resetPool. Item, shot, enemy and piece code dereferences
     * it, so a player must exist before those actors update.
     */
    public static Actor player;
    // Player input for this tick, or -1 when there is none.
    public static int pendingInput;
    /**
     * Selects the branch in update, draw and getSortKey: 0 item, 1 shot, 2 crumbling tile, 3
     * enemy, 4 pushed piece, 5 player.
     */
    public int kind;
    /**
     * For enemies, the row into the per-variant tables. For items, 0 or 1. For pieces, the cell
     * value they carry and later write back.
     */
    public int variant;
    /**
     * -1 marks the actor for removal by updateAll; any other value's meaning depends on kind.
     */
    public int state;
    /**
     * Together with savedTimer, restored when the hurt state 4 ends.
     */
    public int savedState;
    public int spriteX;
    public int spriteY;
    public int facing;
    /**
     * Actors moved only through moveBy keep spriteX equal to gridX*18+offsetX, with offsetX in
     * 0..17, and likewise for y. Both offsets at 0 means the actor sits exactly on a cell.
     */
    public int gridX;
    public int gridY;
    public int offsetX;
    public int offsetY;
    /**
     * The one board cell this actor has locked, or -1 when none.
     */
    public int markX;
    public int markY;
    public int health;
    // Cell value carried by the player, or -1 when empty.
    public int carried;
    /**
     * Resting pixel y that the drop-in animations of items, enemies and pieces count toward.
     */
    public int homeY;
    /**
     * Ticks spent in the current state; setState zeroes it.
     */
    public int timer;
    public int savedTimer;
    /**
     * Ticks before a sliding enemy may strike the player again.
     */
    public int cooldown;
    /**
     * Accumulates stepSpeeds per tick and is spent in units of stepLimit, one pixel each.
     */
    public int accum;
    /**
     * Pixel destination, together with targetY, for move type 4 slides.
     */
    public int targetX;
    public int targetY;
    /**
     * Set after a piece's first bounce. It slows the piece to 3 px per tick and makes the next
     * edge send it off the board.
     */
    public boolean bounced;

    /**
     * Reloads every per-actor field so a pooled slot can be reused, placing the actor at grid cell
     * (actorX, actorY). It also clears the shared pendingInput whenever any actor is initialised.
     */
    public final void init(int actorKind, int actorVariant, int actorFacing, int actorX, int actorY)
    {
        kind = actorKind;
        variant = actorVariant;
        facing = actorFacing;
        gridX = actorX;
        gridY = actorY;
        offsetY = 0;
        offsetX = 0;
        markX = -1;
        markY = -1;
        spriteX = actorX * 18;
        spriteY = actorY * 18;
        carried = -1;
        state = 0;
        accum = 0;
        cooldown = 0;
        timer = 0;
        targetY = 0;
        targetX = 0;
        bounced = false;
        pendingInput = -1;
        switch (kind)
        {
            // Items start at spriteY 0 and fall in state 2 until they reach the row's pixel y
            // saved in homeY.
            case 0:
                homeY = spriteY;
                spriteY = 0;
                state = 2;
                return;

            case 1:
                state = 1;
                board.playSound(10, 1);
                return;

            // Enemies other than move type 4 lock their start cell; sliding enemies never take a
            // lock.
            case 3:
                health = enemyHealth[variant];
                if (moveTypes[variant] != 4)
                {
                    moveMark(actorX, actorY);
                    return;
                }
                break;

            case 4:
                // In state 9 the first update skips movement but still runs contact and landing
                // checks at the spawn cell, then becomes state 1.
                state = 9;
                return;

            case 5:
                moveMark(actorX, actorY);
                pendingInput = -1;
                break;

            default:
                break;
        }
    }

    public final void update()
    {
        switch (kind)
        {
        case 0:
            switch (state)
            {
            case 0:
                // The offset means the player's sprite must sit 0 to 6 px short of the item on
                // each axis. For example, an item at spriteX 36 is collected with the player's
                // spriteX anywhere from 30 to 36.
                if (withinRangeOfPlayer(pickupRange, 3, 3, false))
                {
                    finish();
                }
                break;

            case 2:
                // The test comes before the step. homeY is a multiple of 18 reached from 0 in 6 px
                // steps, so the fall stops exactly on it.
                if (spriteY == homeY)
                {
                    state = 0;
                    break;
                }
                spriteY += 6;
                break;

            default:
                break;
            }
            return;

        case 1:
            // A shot sitting on a cell with cell 19 straight ahead vanishes before moving;
            // mid-cell it keeps flying.
            if (offsetX == 0 && offsetY == 0 && board.getCell(gridX + dirX[facing], gridY + dirY[facing]) == 19)
            {
                state = -1;
                return;
            }
            advance(shotSpeed);
            // The player's hurt state 4 blocks repeat hits while the shot keeps passing through.
            if (player.state != 4 && withinRangeOfPlayer(shotHitRange, 0, 0, false))
            {
                player.takeHit();
            }
            if (gridX < 0 || gridX >= 9 || gridY < 0 || gridY >= 9)
            {
                state = -1;
            }
            return;

        case 2:
            // turnToward created this tile and set the cell to 16. After 20 ticks the cell becomes
            // 0 and the actor is removed.
            if (++timer == 20)
            {
                board.setCell(gridX, gridY, (byte)0);
                state = -1;
            }
            return;

        case 3:
            switch (state)
            {
            case 0:
                // Think time: timer restarts at 0, then the enemy either attacks or picks a move.
                if (timer >= thinkDelays[variant])
                {
                    timer = 0;
                    if (!tryAttack())
                    {
                        pickNextMove();
                    }
                    // Only a one-cell step locks its destination here. Attack poses and slides
                    // take no new lock.
                    if (state == 3)
                    {
                        moveMark(gridX + dirX[facing], gridY + dirY[facing]);
                    }
                    // Re-entering update lets the new state act this tick; its timer++ replaces
                    // the one skipped by returning.
                    update();
                    return;
                }
                break;

            case 2:
                // Unlike the item drop, the test here comes after the step.
                spriteY += 6;
                if (spriteY == homeY)
                {
                    setState(0);
                }
                break;

            case 3:
                // Moves stepSpeeds/stepLimit pixels per tick on average. Variant 3 adds 4: tick 1
                // leaves accum 4 and no move; tick 2 reaches 8, moves 1 px and keeps 1.
                for (accum += stepSpeeds[variant]; accum >= stepLimit;)
                {
                    advance(enemyStep);
                    // Both offsets at 0 means the destination cell is reached. setState(0)
                    // restarts the think delay and the re-entry counts this tick.
                    if (offsetX == 0 && offsetY == 0)
                    {
                        setState(0);
                        update();
                        return;
                    }
                    accum -= stepLimit;
                }
                break;

            case 4:
                if (timer >= 20)
                {
                    // A hurt enemy whose health is gone goes on to dying; otherwise it resumes the
                    // state and timer saved by takeHit.
                    if (health <= 0)
                    {
                        setState(5);
                        break;
                    }
                    state = savedState;
                    timer = savedTimer;
                }
                break;

            case 5:
                if (timer >= 20)
                {
                    // After 20 ticks, non-sliding enemies may drop an item and move their mark to
                    // (-1, -1), releasing the locked cell.
                    if (moveTypes[variant] != 4)
                    {
                        trySpawnItem();
                        moveMark(-1, -1);
                    }
                    state = -1;
                }
                break;

            case 6:
            case 7:
                // Attack poses 6 and 7 last 20 ticks before the enemy thinks again.
                if (timer >= 20)
                {
                    setState(0);
                }
                break;

            case 8:
                if (cooldown > 0)
                {
                    cooldown--;
                }
                for (accum += stepSpeeds[variant]; accum >= stepLimit;)
                {
                    // The target lies on the enemy's current row or column, and each step is 1 px,
                    // so the equality test is met exactly.
                    if (spriteX == targetX && spriteY == targetY)
                    {
                        setState(0);
                        update();
                        return;
                    }
                    // A strike needs the player within 18 px on the same row or column. It sets a
                    // 50-tick cooldown, and the slide keeps advancing this tick even after
                    // switching to pose 7.
                    if (cooldown == 0 && player.state != 4 && withinRangeOfPlayer(18, 0, 0, true))
                    {
                        setState(7);
                        player.takeHit();
                        cooldown = 50;
                        // Faces up or down when sharing the player's column, otherwise left or
                        // right by comparing x.
                        if (player.spriteX == spriteX)
                        {
                            facing = player.spriteY < spriteY ? 0 : 2;
                        } else
                        {
                            facing = player.spriteX < spriteX ? 3 : 1;
                        }
                    }
                    advance(enemyStep);
                    accum -= stepLimit;
                }
                break;

            default:
                break;
            }
            timer++;
            return;

        case 4:
            // Cases that leave with "break movement" skip the shared sliding logic below. Sliding
            // (state 1) and the new piece (state 9) use a plain break and fall through to it.
            movement:
            {
                switch (state)
                {
                case 1:
                    if (!bounced)
                    {
                        // Both 6 and 3 divide 18, so the offsets return to 0 exactly at every
                        // cell.
                        advance(6);
                        break;
                    }
                    advance(3);
                    break;

                case 2:
                    // Drops the piece 18 px per tick to homeY. There it writes the piece into the
                    // cell, shows the burst and may leave an item.
                    if (spriteY == homeY)
                    {
                        board.setCell(gridX, gridY, (byte)variant);
                        setState(11);
                        board.playSound(8, 1);
                        trySpawnItem();
                        break movement;
                    }
                    spriteY += 18;
                    break movement;

                case 9:
                    break;

                case 10:
                    // Rises 18 px per tick; once at or above the top edge, board.placeRandomPiece
                    // takes over this actor.
                    if (spriteY <= 0)
                    {
                        board.placeRandomPiece(this);
                        break movement;
                    }
                    spriteY -= 18;
                    break movement;

                case 11:
                    // timer is bumped after this block, so the burst shows for ticks 0 to 8 and
                    // the piece is removed on the tick timer reaches 9.
                    if (timer == 9)
                    {
                        state = -1;
                    }
                    break movement;

                default:
                    break movement;
                }
                // From here the piece is sliding. Contacts are checked every tick, before the
                // landing test.
                state = 1;
                checkContacts();
                if (offsetX == 0 && offsetY == 0)
                {
                    int cell;
                    // Cell 20 takes the piece's value, but the piece stays in state 1 and keeps
                    // sliding.
                    if ((cell = board.getCell(gridX, gridY)) == 20)
                    {
                        board.setCell(gridX, gridY, (byte)variant);
                    } else
                    if (cell == 0)
                    {
                        // An empty cell (0) stops the piece: its value is written there and the
                        // settle burst starts.
                        board.setCell(gridX, gridY, (byte)variant);
                        setState(11);
                        board.playSound(8, 1);
                    } else
                    {
                        // Any other cell value is slid over unless it is 19 or the next cell is
                        // off the grid. Row 0 counts as off the grid here because nextY must be at
                        // least 1.
                        int nextX = gridX + dirX[facing];
                        int nextY = gridY + dirY[facing];
                        if (cell == 19 || nextX < 0 || nextY < 1 || nextX >= 9 || nextY >= 9)
                        {
                            // A second edge sends the piece up and off the board in state 10.
                            if (bounced)
                            {
                                state = 10;
                            } else
                            {
                                // Mirror the piece before it bounces back.
                                if (variant <= 15)
                                {
                                    // For vertical travel (facing 0 or 2), a mask with exactly one
                                    // of bits 0 and 2 set has them swapped, e.g. 1 becomes 4 while
                                    // 5 stays 5. Horizontal travel swaps bits 1 and 3 the same
                                    // way, e.g. 2 becomes 8.
                                    if ((facing & 1) == 0)
                                    {
                                        if ((variant & 5) == 1 || (variant & 5) == 4)
                                        {
                                            variant ^= 5;
                                        }
                                    } else
                                    if ((variant & 0xa) == 8 || (variant & 0xa) == 2)
                                    {
                                        variant ^= 0xa;
                                    }
                                }
                                bounced = true;
                                // Reverses the direction: 1 becomes 3, 0 becomes 2, and so on.
                                facing = facing + 2 & 3;
                                board.playSound(7, 1);
                            }
                        }
                    }
                }
            }
            timer++;
            return;

        case 5:
            switch (state)
            {
            case 0:
                // Input codes 0, 1, 2 and 3 turn or step up, down, left and right. Code 4 picks up
                // the cell ahead when empty-handed, otherwise it starts a throw.
                if (pendingInput == 1)
                {
                    turnToward(2);
                    break;
                }
                if (pendingInput == 0)
                {
                    turnToward(0);
                    break;
                }
                if (pendingInput == 2)
                {
                    turnToward(3);
                    break;
                }
                if (pendingInput == 3)
                {
                    turnToward(1);
                    break;
                }
                if (pendingInput == 4)
                {
                    if (carried < 0)
                    {
                        pickUp(gridX + dirX[facing], gridY + dirY[facing]);
                        break;
                    }
                    // A throw needs board.isStepAllowed for this facing. The sound plays only when
                    // the cell ahead is not 0.
                    if (board.isStepAllowed(gridX, gridY, facing))
                    {
                        setState(15);
                        if (board.getCell(gridX + dirX[facing], gridY + dirY[facing]) != 0)
                        {
                            board.playSound(6, 1);
                        }
                    }
                }
                break;

            case 3:
                // At 3 px per tick, a cell takes 6 ticks.
                advance(playerSpeed);
                if (offsetX == 0 && offsetY == 0)
                {
                    // Arriving on cell 18 sets state 16, which this method never changes.
                    if (board.getCell(gridX, gridY) == 18)
                    {
                        state = 16;
                        break;
                    }
                    // pendingInput is cleared only at the end of update, so re-entering here lets
                    // held input start the next step in this same tick.
                    state = 0;
                    update();
                    return;
                }
                break;

            case 4:
                // The player stays hurt for 5 ticks, then resumes the state and timer saved by
                // takeHit.
                if (timer >= 5)
                {
                    state = savedState;
                    timer = savedTimer;
                    update();
                    return;
                }
                break;

            case 12:
                if (timer >= 1)
                {
                    state = 0;
                }
                break;

            case 13:
                // The turn pause ends on the first tick with no input, or once timer reaches 3.
                if (timer >= 3 || pendingInput == -1)
                {
                    state = 0;
                }
                break;

            case 14:
                if (timer >= 2)
                {
                    state = 0;
                }
                break;

            case 15:
                // After 2 ticks a piece actor is spawned in the cell ahead with the carried value
                // and facing. carried is cleared whether or not spawn found a slot.
                if (timer >= 2)
                {
                    Actor actor;
                    if ((actor = spawn(4)) != null)
                    {
                        actor.init(4, carried, facing, gridX + dirX[facing], gridY + dirY[facing]);
                    }
                    carried = -1;
                    setState(14);
                }
                break;

            default:
                break;
            }
            timer++;
            // Input is consumed on every player tick.
            pendingInput = -1;
            break;

        default:
            break;
        }
    }

    /**
     * Used where a state's countdown must restart; direct writes to state keep the running timer.
     */
    private void setState(int actorState)
    {
        state = actorState;
        timer = 0;
    }

    /**
     * A press in a new direction only turns and enters the state 13 pause. Pressing the current
     * direction steps if board.canMoveFrom allows, locking the destination first. Leaving cell 15
     * changes it to 16 and spawns a crumbling tile, but only when a kind-2 slot is free.
     */
    private void turnToward(int direction)
    {
        if (facing != direction)
        {
            facing = direction;
            setState(13);
            return;
        }
        if (board.canMoveFrom(gridX, gridY, direction))
        {
            state = 3;
            moveMark(gridX + dirX[direction], gridY + dirY[direction]);
            Actor actor;
            if (board.getCell(gridX, gridY) == 15 && (actor = spawn(2)) != null)
            {
                actor.init(2, 0, 0, gridX, gridY);
                board.setCell(gridX, gridY, (byte)16);
            }
        }
    }

    /**
     * Compares pixel distances. With axisAligned, one axis must match exactly and the other differ
     * by at most distance; otherwise both axes may differ by up to distance. For example, dx 4 and
     * dy 4 with distance 6 pass only the non-aligned test.
     */
    private boolean withinRange(int distance, int pixelX, int pixelY, boolean axisAligned)
    {
        int dx = spriteX - pixelX;
        int dy = spriteY - pixelY;
        dx = dx <= 0 ? -dx : dx;
        dy = dy <= 0 ? -dy : dy;
        if (axisAligned)
        {
            return dx == 0 && dy <= distance || dx <= distance && dy == 0;
        } else
        {
            return dx <= distance && dy <= distance;
        }
    }

    /**
     * The offsets shift the player's position before the comparison.
     */
    private boolean withinRangeOfPlayer(int distance, int offsetPx, int offsetPy, boolean axisAligned)
    {
        return withinRange(distance, player.spriteX + offsetPx, player.spriteY + offsetPy, axisAligned);
    }

    /**
     * Manhattan distance in pixels from (x, y) to the player's sprite.
     */
    private static int manhattanToPlayer(int x, int y)
    {
        int dx = player.spriteX - x;
        int dy = player.spriteY - y;
        dx = dx <= 0 ? -dx : dx;
        dy = dy <= 0 ? -dy : dy;
        return dx + dy;
    }

    /**
     * Keeps one lock per actor by releasing the previous mark, which may be (-1, -1), before
     * locking the new cell.
     */
    private void moveMark(int gridX, int gridY)
    {
        board.setLocked(markX, markY, false);
        markX = gridX;
        markY = gridY;
        board.setLocked(gridX, gridY, true);
    }

    private void advance(int speed)
    {
        moveBy(dirX[facing] * speed, dirY[facing] * speed);
    }

    /**
     * Carries offset overflow into grid coordinates, assuming under 18 px per axis per call.
     * Moving left from offset 0 by 3 gives offset 15 and gridX-1 at once, while moving right bumps
     * gridX only when the offset wraps. The grid cell is therefore the one holding the sprite's
     * top-left pixel.
     */
    private void moveBy(int dx, int dy)
    {
        spriteX += dx;
        spriteY += dy;
        offsetX += dx;
        offsetY += dy;
        if (offsetX < 0)
        {
            offsetX += 18;
            gridX--;
        } else
        if (offsetX >= 18)
        {
            offsetX -= 18;
            gridX++;
        }
        if (offsetY < 0)
        {
            offsetY += 18;
            gridY--;
            return;
        }
        if (offsetY >= 18)
        {
            offsetY -= 18;
            gridY++;
        }
    }

    /**
     * Board pixel (0, 0) is drawn at screen (7, 23). Removed actors draw nothing.
     */
    private void draw(Painter g, int animationTick)
    {
        if (state == -1)
        {
            return;
        }
        int drawX = spriteX + 7;
        int drawY = spriteY + 29 - 6;
        // Draws sprite for the actor's current animation state.
        switch (kind)
        {
        case 0:
            drawX += 3;
            drawY += 9;
            g.drawRegion(board.panelImage, drawX, drawY, itemSrcX[variant], itemSrcY[variant], 12, 12);
            return;

        case 1:
            int shardFrame = animationTick % 3;
            g.drawRegion(board.resImageA, drawX, drawY, shotSrcX[shardFrame], shotSrcY[shardFrame], 18, 18);
            return;

        case 3:
            // Dying enemies blink: hidden while timer is 0, 1, 4, 5 and so on, shown on 2, 3, 6,
            // 7.
            if (state == 5 && (timer & 2) == 0)
            {
                return;
            }
            int sliding = moveTypes[variant] == 4 ? 1 : 0;
            // Variant 11 uses a 24 by 24 sprite shifted up and left, plus a life bar for its
            // health.
            if (variant == 11)
            {
                drawX -= 3;
                drawY -= 6;
                if (state == 7)
                {
                    int attackX = drawX + dirX[facing] * 6;
                    int attackY = drawY + dirY[facing] * 6;
                    g.drawRegion(board.tileImages[variant], attackX, attackY, 48, 0, 24, 24);
                } else
                {
                    // Alternates two frames every 2 ticks; hurt, dying and shooting poses replace
                    // them.
                    int frameX = (animationTick >> 1 & 1) * 24;
                    if (state == 4 || state == 5)
                    {
                        frameX = 96;
                    } else
                    if (state == 6)
                    {
                        frameX = 72;
                    }
                    g.drawRegion(board.tileImages[variant], drawX, drawY, frameX, 0, 24, 24);
                }
                GameScreen.drawLifeBar(g, health);
                return;
            } else
            if (sliding != 0)
            {
                if (state == 7)
                {
                    int attackX = drawX + dirX[facing] * 6;
                    int attackY = drawY + dirY[facing] * 6;
                    g.drawRegion(board.tileImages[variant], attackX, attackY, 36, facingRow[facing], 18, 18);
                    return;
                }
                int frameX = (animationTick >> 1 & 1) * 18;
                // Lifts the sprite 1 px on every other frame.
                int bobY = (animationTick >> 1 & 1) * -1;
                if (state == 4 || state == 5)
                {
                    frameX = 54;
                    bobY = 0;
                }
                g.drawRegion(board.tileImages[variant], drawX, drawY + bobY, frameX, facingRow[facing], 18, 18);
                return;
            } else
            {
                // Walk frames step every 2 ticks through columns 18, 0, 36, 0; the row comes from
                // facing.
                int frameIndex = (animationTick >> 1) % 4;
                int frameX = walkFrameX[frameIndex];
                int frameY = facingRow[facing];
                // The attack pose is nudged 6 px toward the facing.
                if (state == 7)
                {
                    drawX += dirX[facing] * 6;
                    drawY += dirY[facing] * 6;
                    frameX = 54;
                } else
                if (state == 4 || state == 5)
                {
                    frameX = 72;
                }
                g.drawRegion(board.tileImages[variant], drawX, drawY, frameX, frameY, 18, 18);
                return;
            }

        case 4:
            if (state == 11)
            {
                // Four 6 by 6 sparks start beside each side of the cell, move outward 1 px per
                // tick and cycle frames with timer&3.
                int burstFrame = timer & 3;
                int sparkOffset = timer;
                g.drawRegion(board.resImageB, (drawX - 6) - sparkOffset, drawY + 6, burstSrcX[burstFrame], burstSrcY[burstFrame], 6, 6);
                g.drawRegion(board.resImageB, drawX + 18 + sparkOffset, drawY + 6, burstSrcX[burstFrame], burstSrcY[burstFrame], 6, 6);
                g.drawRegion(board.resImageB, drawX + 6, (drawY - 6) - sparkOffset, burstSrcX[burstFrame], burstSrcY[burstFrame], 6, 6);
                g.drawRegion(board.resImageB, drawX + 6, drawY + 18 + sparkOffset, burstSrcX[burstFrame], burstSrcY[burstFrame], 6, 6);
                return;
            } else
            {
                drawPiece(g, variant, 0, 4);
                return;
            }

        case 5:
            int frameIndex = (animationTick >> 1) % 4;
            int frameX = playerFrameX[frameIndex];
            int frameY = facingRow[facing];
            switch (state)
            {
            case 0:
            case 3:
            case 13:
            case 15:
            case 16:
                // Holding a piece shifts the frame column by 72; the throw wind-up holds frame 0.
                if (state == 15)
                {
                    frameX = 0;
                }
                if (carried >= 0)
                {
                    frameX += 72;
                }
                g.drawRegion(board.tileImages[0], drawX, drawY, frameX, frameY, 18, 18);
                drawPiece(g, carried, 0, -16);
                return;

            case 4:
                // Hurt pose column 144, still drawing any carried piece above the head.
                g.drawRegion(board.tileImages[0], drawX, drawY, 144, frameY, 18, 18);
                drawPiece(g, carried, 0, -16);
                return;

            case 12:
                // The lifted piece is drawn at carryOffset before the player, so the player paints
                // over it.
                drawPiece(g, carried, carryOffsetX[facing], carryOffsetY[facing]);
                g.drawRegion(board.tileImages[0], drawX, drawY, 54, frameY, 18, 18);
                return;

            case 14:
                g.drawRegion(board.tileImages[0], drawX, drawY, 54, frameY, 18, 18);
                return;

            default:
                return;
            }

        default:
            break;
        }
    }

    /**
     * Maps a cell value through cellType and cellVariant to a tile rectangle in pieceImage, then
     * outlines the 18 by 18 square. A negative value, such as an empty carried slot, draws
     * nothing.
     */
    private void drawPiece(Painter g, int variant, int offsetX, int offsetY)
    {
        if (variant < 0)
        {
            return;
        }
        int drawX = spriteX + 7;
        drawX += offsetX;
        int drawY = (spriteY + 29) - 6;
        drawY += offsetY;
        int tileType = cellType[variant];
        int tileVariant = cellVariant[variant];
        int frameX = tileSrcX[tileType][tileVariant];
        int frameY = tileSrcY[tileType][tileVariant];
        g.drawRegion(board.pieceImage, drawX, drawY, frameX, frameY, 18, 18);
        g.setColor(-65536);
        g.drawRect(drawX, drawY, 17, 17);
    }

    /**
     * Applies an item's effect and marks it for removal: variant 0 calls board.fillEmptyCell,
     * variant 1 adds a star and plays sound 9.
     */
    private void finish()
    {
        switch (variant)
        {
        case 0:
            board.fillEmptyCell();
            break;

        case 1:
            board.addStars(1);
            board.playSound(9, 1);
            break;

        default:
            break;
        }
        state = -1;
    }

    /**
     * When randomInt(5) returns 0 and an item slot is free, an item of variant 0 or 1 appears on
     * this cell already at rest, skipping init's fall.
     */
    private void trySpawnItem()
    {
        Actor actor;
        if (GameScreen.randomInt(5) == 0 && (actor = spawn(0)) != null)
        {
            actor.init(0, GameScreen.randomInt(2), 0, gridX, gridY);
            actor.spriteY = actor.homeY;
            actor.state = 0;
        }
    }

    /**
     * Smaller keys draw first. Pieces use y+20 against y+12 for enemies and the player, so on one
     * row the piece paints over them. Keys 1000 to 1002 exceed any board y, so sliding enemies,
     * then items, then shots draw last.
     */
    private int getSortKey()
    {
        int sortKey = 0;
        // Items, shots and sliding enemies use fixed keys so they draw after everything else.
        switch (kind)
        {
        case 0:
            sortKey = 1001;
            break;

        case 1:
            sortKey = 1002;
            break;

        case 3:
            if (moveTypes[variant] == 4)
            {
                sortKey = 1000;
                break;
            }
            sortKey = spriteY + 18 - 6;
            break;

        case 4:
            sortKey = spriteY + 18 + 2;
            break;

        case 5:
            sortKey = spriteY + 18 - 6;
            break;

        default:
            break;
        }
        return sortKey;
    }

    /**
     * Sets facing and enters state 3 (one-cell step) or 8 (slide) with accum cleared. If no
     * direction works, state stays 0 and the enemy waits for its next think.
     */
    private void pickNextMove()
    {
        switch (moveTypes[variant])
        {
        case 1:
            // One random try; a blocked direction means no move this think.
            facing = GameScreen.randomInt(4);
            if (board.canMoveFrom(gridX, gridY, facing))
            {
                state = 3;
                accum = 0;
                return;
            }
            break;

        case 2:
        {
            // Tries facing+1, straight, facing+3, then reverse, wrapped to 0..3. For example,
            // facing 3 tries 0, 3, 2, 1.
            int turnOrder[] = {
                1, 0, 3, 2
            };
            for (int i = 0; i < 4; i++)
            {
                int candidate;
                if ((candidate = facing + turnOrder[i]) >= 4)
                {
                    candidate -= 4;
                }
                if (board.canMoveFrom(gridX, gridY, candidate))
                {
                    facing = candidate;
                    state = 3;
                    accum = 0;
                    return;
                }
            }
            break;
        }

        case 3:
        {
            int turnOrder[] = {
                0, 1, 3, 2
            };
            // Tries straight, +1, +3, then reverse, taking the first neighbouring cell that is
            // closer to the player in Manhattan pixels and passable. Facing 0 with the player
            // below and right rejects up and turns to 1 if passable.
            int distance = manhattanToPlayer(spriteX, spriteY);
            for (int i = 0; i < 4; i++)
            {
                int candidate;
                if ((candidate = facing + turnOrder[i]) >= 4)
                {
                    candidate -= 4;
                }
                if (manhattanToPlayer(spriteX + dirX[candidate] * 18, spriteY + dirY[candidate] * 18) < distance && board.canMoveFrom(gridX, gridY, candidate))
                {
                    facing = candidate;
                    state = 3;
                    accum = 0;
                    return;
                }
            }
            break;
        }

        case 4:
        {
            // Picks column or row 0..8 and sets a target on the current row or column. A target
            // equal to the current position is met on the first state 8 check.
            int target = GameScreen.randomInt(9);
            if (GameScreen.randomInt(2) == 0)
            {
                targetX = target * 18;
                targetY = spriteY;
                facing = targetX < spriteX ? 3 : 1;
            } else
            {
                targetY = target * 18;
                targetX = spriteX;
                facing = targetY < spriteY ? 0 : 2;
            }
            accum = 0;
            state = 8;
            break;
        }

        default:
            break;
        }
    }

    private boolean tryAttack()
    {
        boolean attack = false;
        // Type 1 strikes an adjacent player, 3 shoots, and 4 tries a strike before a shot. Other
        // types never attack.
        boolean attackMode = GameScreen.randomInt(100) > attackThresholds[variant];
        int attackType = attackTypes[variant];
        if (attackMode)
        {
            switch (attackType)
            {
            case 1:
                if (alignWithPlayer())
                {
                    state = 7;
                    player.takeHit();
                    attack = true;
                }
                break;

            case 3:
                if (aimAndShootAtPlayer())
                {
                    state = 6;
                    attack = true;
                }
                break;

            case 4:
                if (alignWithPlayer())
                {
                    state = 7;
                    player.takeHit();
                    attack = true;
                } else
                if (aimAndShootAtPlayer())
                {
                    state = 6;
                    attack = true;
                }
                break;

            default:
                break;
            }
        }
        return attack;
    }

    /**
     * True only when the player, not hurt, is exactly one cell (18 px) away on the same row or
     * column. The enemy then turns to face the player.
     */
    private boolean alignWithPlayer()
    {
        if (player.state == 4)
        {
            return false;
        }
        int dir = -1;
        if (player.spriteX == spriteX)
        {
            if (player.spriteY == spriteY + 18)
            {
                dir = 2;
            } else if (player.spriteY == spriteY - 18)
            {
                dir = 0;
            }
        } else if (player.spriteY == spriteY)
        {
            if (player.spriteX == spriteX + 18)
            {
                dir = 1;
            } else if (player.spriteX == spriteX - 18)
            {
                dir = 3;
            }
        }
        if (dir >= 0)
        {
            facing = dir;
        }
        return dir >= 0;
    }

    /**
     * True when the player is in line at least two cells (36 px) away. The enemy faces that way
     * and fires from the adjacent cell unless it holds 19 or no shot slot is free, and still
     * returns true without a shot.
     */
    private boolean aimAndShootAtPlayer()
    {
        int dir = -1;
        if (player.spriteX == spriteX)
        {
            if (player.spriteY >= spriteY + 36)
            {
                dir = 2;
            } else if (player.spriteY <= spriteY - 36)
            {
                dir = 0;
            }
        } else if (player.spriteY == spriteY)
        {
            if (player.spriteX >= spriteX + 36)
            {
                dir = 1;
            } else if (player.spriteX <= spriteX - 36)
            {
                dir = 3;
            }
        }
        if (dir >= 0)
        {
            facing = dir;
            int checkX = gridX + dirX[facing];
            int checkY = gridY + dirY[facing];
            Actor actor;
            if (board.getCell(checkX, checkY) != 19 && (actor = spawn(1)) != null)
            {
                actor.init(1, 0, facing, checkX, checkY);
            }
        }
        return dir >= 0;
    }

    /**
     * Dying actors ignore hits. A hit while already hurt restarts the hurt timer but keeps the
     * state and timer saved by the first hit. The player loses a star instead of health; an enemy
     * at 0 health goes straight to dying.
     */
    private void takeHit()
    {
        if (state == 5)
        {
            return;
        }
        if (state != 4)
        {
            savedTimer = timer;
        }
        timer = 0;
        if (kind == 5)
        {
            board.addStars(-1);
        } else
        {
            health--;
            if (health <= 0)
            {
                state = 5;
                return;
            }
        }
        if (state != 4)
        {
            savedState = state;
            state = 4;
            board.playSound(4, 1);
        }
    }

    private boolean isHittable()
    {
        // Actors marked for removal (state -1) are never hittable.
        return state >= 0 && hittableStates[state];
    }

    private void checkContacts()
    {
        // A sliding piece hurts the player within 6 px in line, and any hittable enemy it touches.
        if (player.state != 4 && withinRangeOfPlayer(6, 0, 0, true))
        {
            player.takeHit();
        }
        // Every live slot is scanned; the piece itself is kind 4, so the kind test skips it.
        int i = actorCount;
        while (--i >= 0)
        {
            Actor element;
            if ((element = actors[i]).kind == 3 && element.isHittable() && element.withinRange(6, spriteX, spriteY, true))
            {
                element.takeHit();
            }
        }
    }

    private void pickUp(int x, int y)
    {
        // Refuses while three pieces are in flight, so the piece cap is not full at pickup time.
        // Then off-grid, locked and non-pickable cells are refused.
        if (activeCounts[4] == maxPerType[4])
        {
            return;
        }
        if (x < 0 || x >= 9 || y < 0 || y >= 9)
        {
            return;
        }
        if (board.isLocked(x, y))
        {
            return;
        }
        int tile = board.getCell(x, y);
        // Only cells 1..15 and 20 can be picked up.
        if (((1 << tile) & 0x10fffe) == 0)
        {
            return;
        }
        // An item still falling toward this cell blocks the pickup. Its row comes from homeY
        // because its spriteY is still above it.
        Actor actor;
        int i = actorCount;
        do
        {
            if (--i < 0)
            {
                break;
            }
            if ((actor = actors[i]).kind == 0 && actor.state == 2 && actor.gridX == x && actor.homeY / 18 == y)
            {
                return;
            }
        } while (true);
        // Clears the cell, then collects any resting item on it, applying that item's effect.
        board.setCell(x, y, (byte)0);
        i = actorCount;
        do
        {
            if (--i < 0)
            {
                break;
            }
            if ((actor = actors[i]).kind == 0 && actor.gridX == x && actor.homeY / 18 == y)
            {
                actor.finish();
            }
        } while (true);
        // The one-tick lift pose (12) follows.
        carried = tile;
        setState(12);
        board.playSound(5, 1);
    }

    // Static helpers manage the shared actor pool by actor kind.

    public static void setup(GameScreen game)
    {
        // Must run before any other method, since every actor reads board.
        board = game;
        for (int i = 22; --i >= 0; )
        {
            actors[i] = new Actor();
        }
    }

    /**
     * Forgets all live actors without touching the objects; a reused slot gets fresh fields only
     * through init.
     */
    public static void resetPool()
    {
        actorCount = 0;
        for (int i = 7; --i >= 0; )
        {
            activeCounts[i] = 0;
        }

        player = null;
    }

    /**
     * Returns the next free slot, or null when the kind's cap or the pool is full; the slot keeps
     * stale fields until init. spawn(5) replaces player even with null.
     */
    public static Actor spawn(int kind)
    {
        Actor actor = null;
        if (activeCounts[kind] < maxPerType[kind] && actorCount < 22)
        {
            actor = actors[actorCount++];
            activeCounts[kind]++;
        }
        if (kind == 5)
        {
            player = actor;
        }
        return actor;
    }

    /**
     * Within each kind, slots are walked top-down. An actor swapped into a freed slot therefore
     * came from a higher index that this pass already visited or that was added during it.
     */
    public static void updateAll()
    {
        for (int kindIndex = 0; kindIndex < updateOrder.length; kindIndex++)
        {
            int kind = updateOrder[kindIndex];
            int slot = actorCount;
            while (--slot >= 0)
            {
                Actor a = actors[slot];
                if (a.kind != kind)
                {
                    continue;
                }
                a.update();
                if (a.state == -1)
                {
                    actors[slot] = actors[--actorCount];
                    actors[actorCount] = a;
                    activeCounts[kind]--;
                }
            }
        }
    }

    /**
     * Exchange-sorts live slots by ascending getSortKey, reordering the pool in place, then draws
     * them so higher keys paint over lower ones.
     */
    public static void drawAll(Painter g, int animationTick)
    {
        for (int i = 0; i < actorCount - 1; i++)
        {
            for (int j = i + 1; j < actorCount; j++)
            {
                if (actors[i].getSortKey() > actors[j].getSortKey())
                {
                    Actor tmp = actors[i];
                    actors[i] = actors[j];
                    actors[j] = tmp;
                }
            }
        }

        for (int i = 0; i < actorCount; i++)
        {
            actors[i].draw(g, animationTick);
        }
    }
}
