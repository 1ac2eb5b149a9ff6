/*
 * Runs one scrolling tile map. loadTiles reads the tile layers and builds a grid of blocked cells.
 * loadSprites parses the map's object records into the shared sprites table and marks solid
 * objects in that grid, so loadTiles has to run first. initPathFinder hands the grid to a
 * PathFinder, and loadScript indexes the scripted step sequences. After that, update runs each
 * tick: it moves the player by keys or through the state machine in state, walks NPCs along their
 * routes, runs the active script path and rebuilds quest markers, while draw paints tiles and
 * depth-sorted sprites at cameraX/cameraY. Most positions are 8-bit fixed point, pixels shifted
 * left by 8, and much game state lives in static fields of GameScreen.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Records are looked up by the id in dataPoints[1] through findSpriteIndex. dataPoints[0] holds
 * the record type, and what every other dataPoints slot means depends on that type, as laid out by
 * loadSprites.
 */
final class WorldMap implements Tickable {
    /**
     * Camera position in whole pixels. updateScroll derives it as scrollX >> 8 and scrollY >> 8,
     * and draw passes it to paintMap and subtracts it from sprite positions.
     */
    int cameraX = 0;
    int cameraY = 0;
    /**
     * Top-left of the 240x320 view in fixed point. It follows the player or scrollFocusId through
     * clampScroll. While input is off, script commands 11 and 12, or the per-tick deltas of a
     * camera step (op 1), set it directly.
     */
    private int scrollX = 0;
    private int scrollY = 0;
    /**
     * Pack entry of each tile layer inside /44. A layer uses three consecutive entries: size
     * header, tile bytes and per-cell attribute bytes. Null makes loadTiles do nothing.
     */
    private int[] tileIndices = null;
    /**
     * Two-element output of clampScroll, reused every tick.
     */
    private int[] scrollBuffer = new int[2];
    private FrameSet[] tileSets;
    /**
     * Per layer, one tile byte per cell in row-major order. 255 marks an empty cell that is
     * neither drawn nor tested.
     */
    private byte[][] layerData;
    /**
     * Per layer, maps a tile number to its attribute. Attribute 16 is a wall for blockedGrid and
     * isMoveBlocked.
     */
    private byte[][] paletteMaps;
    /**
     * Per layer, one byte per cell passed unchanged to FrameSet.drawTile.
     */
    private byte[][] attributeData;
    private int tileWidth;
    private int tileHeight;
    private int pixelWidth;
    private int pixelHeight;
    private int columns;
    private int rows;
    private int layerCount;
    /**
     * One byte per cell, 1 for blocked. loadTiles builds it from tile attributes, and markBlocked
     * widens it for solid objects during loadSprites. initPathFinder passes this array to
     * PathFinder.init, and isBlocked reads it for item placement and route goals.
     */
    private byte[] blockedGrid = null;
    /**
     * Entry inside /45 holding this map's object records. -1 makes loadSprites return without
     * touching any table.
     */
    private int dataId = -1;
    /**
     * Object table shared by every WorldMap, 277 slots filled from index 0 in record order. Scans
     * stop at the first null. A table index and the id in dataPoints[1] are different numbers, and
     * findSpriteIndex converts an id to an index.
     */
    static Sprite[] sprites = null;
    /**
     * Indexes into sprites of the drawable records (types 0 to 13). draw re-sorts them in place
     * each frame, starting from last frame's order.
     */
    private static int[] drawOrder = null;
    /**
     * Per sprite index, whether the sprite lies in the window around the view computed in update.
     * draw, isMoveBlocked and checkTriggers skip sprites marked false.
     */
    private boolean[] spriteVisible = null;
    /**
     * Per sprite index, height of the sprite's bounds, taken in loadSprites and used to place
     * markers and icons above it.
     */
    private int[] spriteHeights = null;
    /**
     * Per sprite index, the script path id the action button starts on that sprite in place of its
     * normal interaction, or -1. In gameMode 0 it is cleared and rebuilt every tick.
     */
    private int[] pickupIds = null;
    /**
     * Script path to start as soon as the running one finishes. Commands 116 and 127 set it, and
     * -1 means none.
     */
    private int queuedPath = -1;
    /**
     * Arrow drawn over the touched object. cursorSprite is the separate edge-clamped pointer to
     * the quest focus.
     */
    private Sprite pointerSprite = null;
    private Sprite cursorSprite = null;
    /**
     * Level and sprite id of the object the focus cursor points at, both -1 when there is none.
     * tryFocus fills them, and update clears them every tick in gameMode 0 before rebuilding.
     */
    private int focusId = -1;
    private int focusSlot = -1;
    /**
     * Id of the first type 20 zone whose mode is 4. tryFocus points here when the focus target
     * lies on another level.
     */
    private int defaultFocus = -1;
    /**
     * Marker pool of two layers with ten animation sprites each, shared by all objects.
     * slotCodes[layer][spriteIndex] is the sequence an object wants shown, slotTimers the ticks it
     * lasts and slotIndexes which pool sprite shows it; each is -1 when unused. Layer 0 holds
     * quest and touch markers rebuilt by update, and layer 1 holds timed markers set by script
     * command 204.
     */
    private Sprite[][] slotSprites;
    private byte[][] slotCodes;
    private int[][] slotTimers;
    private byte[][] slotIndexes;
    /**
     * Id of the sprite the camera follows while input is disabled, set by script command 15. -1
     * leaves the scroll where it is.
     */
    private int scrollFocusId = -1;
    /**
     * spawnTable[level] holds up to ten distinct spawn ids collected from type 11 records. It is
     * only allocated when subState is 8, and pickSpawnSlot reads it.
     */
    private int[][] spawnTable;
    /**
     * Ids of the type 12 and type 13 records that match the pending selection. The gameMode 4
     * intro in update animates them one at a time.
     */
    private int pendingSlot;
    private int[] slotQueue;
    /**
     * Ticks left before the intro plays its next animation. It is reset to 8 after each one.
     */
    private int cooldown = 0;
    /**
     * Ticks one unit of a held item lasts. holdTimer counts down from here, and draw scales the
     * item icon by holdTimer / HOLD_TIME.
     */
    static final int HOLD_TIME = 1200;
    /**
     * Ticks without moving before the player switches to the long idle frames.
     */
    private static int IDLE_DELAY = 100;
    /**
     * Item in use and its remaining ticks, both -1 when none. holdActive marks an item that a
     * quest task of type 2 asks for.
     */
    int heldItem = -1;
    int holdTimer = -1;
    private boolean holdActive;
    /**
     * Sprite of the type 1 record, set by loadSprites. Keys and state 12 move it.
     */
    Sprite player = null;
    /**
     * Node the player walks to or stands on in state 12.
     */
    private Sprite targetSprite = null;
    /**
     * Player state: 0 free walk, 1 vertical-only walk inside a mode 1 zone, 2 and 3 dialog waits,
     * 4 map-entry prompt, 7 exit prompt, 8 wait for a type 5 animation, 9 shop request, 11 quest
     * prompt from the hand-in sprite, 12 node-map travel. setState stores the replaced state in
     * previousState.
     */
    private int state = -1;
    private int previousState = -1;
    /**
     * Counts idle ticks down to the long idle frames. Because the start value is so large, the
     * long idle only appears after an extremely long wait until moving first resets it to
     * IDLE_DELAY.
     */
    private int idleTimer = 268435455;
    /**
     * Id of the first object the player overlaps, found by checkTriggers on each walking tick, or
     * -1.
     */
    private int hitId = -1;
    /**
     * Id of the type 5 object whose animation state 8 waits for.
     */
    private int chaseId = -1;
    /**
     * Per-axis step of the player's last move in fixed point, derived from the speed in
     * dataPoints[11].
     */
    private int stepX;
    private int stepY;
    /**
     * Entry inside /46 with this map's script. -1 skips loadScript.
     */
    private int scriptId = -1;
    /**
     * True when a direction was held this tick. The action button only interacts when it is false.
     */
    private boolean moving;
    /**
     * Recomputed at the top of update. It is false while a modal dialog, a script path or the
     * intro runs, which stops key movement, camera follow and marker drawing.
     */
    boolean inputEnabled = true;
    /**
     * Script index built by loadScript. pathStarts holds each path's id and pathLengths its step
     * count. The steps of all paths are numbered consecutively in one global range used by every
     * step table.
     */
    private int pathCount;
    private short[] pathStarts;
    int activePathId = -1;
    /**
     * Pending message wait from command 100: a key condition for checkCondition and a tick limit,
     * each -1 when unused. While either is set, stepScript does not advance any step.
     */
    private int messageKey;
    private int messageDuration = -1;
    private int totalSteps;
    private byte[] pathLengths;
    private boolean messageAltKeys = false;
    /**
     * Per global step, the byte offset of the step in scriptBytes. One extra entry holds the end
     * of the last step, so stepOffsets[step + 1] is always a step's end.
     */
    private short[] stepOffsets;
    /**
     * Per-step runtime tables: tick counter, op (1 moves the camera, 2 drives a sprite), flags
     * (bit value 1 enables interpolation), offset of the frame run last, offset of the next frame
     * (-1 once finished), end offset, per-tick deltas, and the sprite an op 2 step drives.
     */
    private boolean[] stepDone;
    private int[] stepCounts;
    private byte[] stepOps;
    private byte[] stepFlags;
    private int[] stepStart;
    private int[] stepCursor;
    private int[] stepEnd;
    private int[] stepDx;
    private int[] stepDy;
    private Sprite[] stepSprites;
    /**
     * Index in pathStarts of the running script path, -1 when none. activePathStart and
     * activePathLength give its range of global steps.
     */
    private int activePathIndex = -1;
    private int activePathLength;
    private int activePathStart;
    /**
     * When true, startPath resets each op 2 sprite to its record position, sequence and flags.
     */
    private boolean preload = false;
    /**
     * Created by initPathFinder. nextWaypoint uses it to plan NPC routes.
     */
    private PathFinder pathFinder = null;
    private byte[] scriptBytes;

    public WorldMap() {
    }

    /**
     * Stores the tile layers, object entry and script entry only. Loading happens later in
     * loadTiles, loadSprites and loadScript.
     */
    public WorldMap(int[] tileIndices, int dataId, int scriptId) {
        this(tileIndices, dataId, scriptId, false);
    }

    private WorldMap(int[] tileIndices, int dataId, int scriptId, boolean flag) {
        this.tileIndices = tileIndices;
        this.dataId = dataId;
        this.scriptId = scriptId;
        this.preload = false;
    }

    /**
     * Runs one tick. It first decides inputEnabled and advances either the script path or the
     * gameMode 4 intro, then refreshes visibility and NPCs, rebuilds quest pickups and markers in
     * gameMode 0, steps the player state machine, scrolls, and finally places the focus cursor.
     * Pickups are rebuilt before the state switch, so checkTriggers sees this tick's pickupIds.
     * updateScroll runs after movement, so the camera uses the new player position.
     */
    final void update() {
        // No object table yet, so there is nothing to move or mark.
        if (sprites == null) {
            return;
        }
        inputEnabled = true;
        if (GameScreen.isModalDialogOpen()) {
            inputEnabled = false;
        } else if (activePathIndex != -1) {
            if (stepScript()) {
                stopPath();
                if (queuedPath != -1) {
                    startPath(queuedPath);
                    queuedPath = -1;
                }
            }
            inputEnabled = false;
        } else if (GameScreen.gameMode == 4 && !GameScreen.tutorialDone) {
            inputEnabled = false;
            player.play(GameScreen.isMalePlayer() ? 528 : 495, -1, false);
            boolean queued = false;
            // Only the first queued entry is handled per tick. cooldown starts at 0, so the first
            // entry plays at once. After that cooldown is 8, and the test cooldown-- <= 0 passes
            // on the ninth tick (8, 7, ..., 0).
            for (int i = 0; i < 10; i++) {
                if (slotQueue[i] != -1) {
                    if (cooldown-- <= 0) {
                        Sprite sprite = sprites[findSpriteIndex(slotQueue[i])];
                        // (n / 2 << 1) + 1 is the odd member of the sequence pair that n belongs
                        // to: both 4 and 5 give 5.
                        sprite.play((sprite.sequenceIndex / 2 << 1) + 1, -1, false);
                        slotQueue[i] = -1;
                        cooldown = 8;
                    }
                    queued = true;
                    break;
                }
            }
            if (!queued) {
                if (pendingSlot != -1) {
                    if (cooldown-- <= 0) {
                        Sprite sprite = sprites[findSpriteIndex(pendingSlot)];
                        // The node plays sequence 1 + levelIndex, the lit form loadSprites also
                        // uses. When the pending selection is on this level, its sprite flips to
                        // the odd sequence as well.
                        sprite.play(1 + GameScreen.levelIndex, -1, false);
                        if (GameScreen.pendingCategory == GameScreen.levelIndex) {
                            Sprite cursor = sprites[findSpriteIndex(GameScreen.pendingId)];
                            cursor.play((cursor.sequenceIndex / 2 << 1) + 1, -1, false);
                        }
                        pendingSlot = -1;
                        cooldown = 8;
                    }
                } else if (cooldown-- <= 0) {
                    GameScreen.tutorialDone = true;
                    player.play(player.dataPoints[5], -1, false);
                }
            }
        }
        int[] bounds = new int[4];
        player.fillPivotPoints(bounds, 0);
        for (int i = 0; i < sprites.length && sprites[i] != null; i++) {
            Sprite sprite = sprites[i];
            // Hidden sprites (flag Integer.MIN_VALUE) are skipped, except type 8, which the code
            // below can unhide.
            if (sprite != null && (!sprite.hasFlag(Integer.MIN_VALUE) || sprite.dataPoints[0] == 8)) {
                // Visible means inside a window larger than the 240x320 view. In pixels it runs
                // from 180 left of scrollX to 420 right of it, and from 240 above scrollY to 560
                // below it. That leaves a 180 pixel margin on each side and 240 above and below.
                spriteVisible[i] = sprite.targetX >= scrollX - 46080 && sprite.targetX <= scrollX + 107520
                        && sprite.targetY >= scrollY - 61440 && sprite.targetY <= scrollY + 143360;
                // In gameMode 0 the per-sprite pickup and slot code are cleared every tick, and
                // the focus is dropped. The tables further down then rebuild them from scratch.
                if (GameScreen.gameMode == 0) {
                    clearPickup(i);
                    focusId = -1;
                    focusSlot = -1;
                    GameScreen.finalIndex = -1;
                }
                // Type 3 NPCs move every tick. Type 8 ones move only in gameState 6 and only when
                // dataPoints[12] is 0.
                switch (sprite.dataPoints[0]) {
                    case 3:
                        updateNpc(sprite);
                        break;
                    case 8:
                        if (GameScreen.gameState == 6 && sprite.dataPoints[12] == 0) {
                            // Type 8 visibility: a finished quest at dataPoints[16] hides the
                            // sprite. A spawn chance of 100 (dataPoints[14]) with the quest at
                            // dataPoints[15] in state 1 shows it again. Lower chances keep the
                            // result of the roll made in loadSprites.
                            if (sprite.dataPoints[16] != -1 && GameScreen.questStates[sprite.dataPoints[16]] == 1) {
                                sprite.addFlags(Integer.MIN_VALUE);
                            } else if (sprite.dataPoints[14] == 100 && sprite.dataPoints[15] != -1
                                    && GameScreen.questStates[sprite.dataPoints[15]] == 1) {
                                sprite.removeFlags(Integer.MIN_VALUE);
                            }
                            // dataPoints[13] gives the path the action button starts on this
                            // sprite, and marker code 6 shows that it has one.
                            pickupIds[i] = sprite.dataPoints[13];
                            if (pickupIds[i] != -1) {
                                slotCodes[0][i] = 6;
                            }
                            updateNpc(sprite);
                        }
                        break;
                    default:
                        break;
                }
            } else {
                spriteVisible[i] = false;
            }
        }
        if (GameScreen.gameMode == 0) {
            // With an active quest, the hand-in sprite (activeQuest[7] is its level, [8] its id)
            // and the task sprites get paths. tryFocus aims the cursor at the first of them, even
            // when it is on another level.
            if (GameScreen.activeQuestId != -1 && GameScreen.activeQuest != null) {
                if (GameScreen.allTasksDone) {
                    // All tasks done: the hand-in sprite starts path activeQuest[9] and shows
                    // marker 7.
                    if (GameScreen.activeQuest[7] != -1 && GameScreen.activeQuest[8] != -1) {
                        if (GameScreen.activeQuest[7] == GameScreen.currentLevel) {
                            int index = findSpriteIndex(GameScreen.activeQuest[8]);
                            pickupIds[index] = GameScreen.activeQuest[9];
                            slotCodes[0][index] = 7;
                        }
                        tryFocus(GameScreen.activeQuest[7], GameScreen.activeQuest[8]);
                    }
                } else {
                    // Tasks still open: the hand-in sprite has no path and shows marker 8.
                    if (GameScreen.activeQuest[7] != -1 && GameScreen.activeQuest[8] != -1
                            && GameScreen.activeQuest[7] == GameScreen.currentLevel) {
                        int index = findSpriteIndex(GameScreen.activeQuest[8]);
                        pickupIds[index] = -1;
                        slotCodes[0][index] = 8;
                    }
                    for (int i = 0; i < 6; i++) {
                        // Tasks in states -1, 1 and 3 are skipped. questTasks[i][11] and [12] give
                        // the task sprite's level and id, and [13] its path. Task sprites get a
                        // path but no marker (code -1).
                        if (GameScreen.taskStates[i] != -1 && GameScreen.taskStates[i] != 1 && GameScreen.taskStates[i] != 3
                                && GameScreen.questTasks[i] != null && GameScreen.questTasks[i][11] != -1
                                && GameScreen.questTasks[i][12] != -1) {
                            if (GameScreen.questTasks[i][11] == GameScreen.currentLevel) {
                                int index = findSpriteIndex(GameScreen.questTasks[i][12]);
                                pickupIds[index] = GameScreen.questTasks[i][13];
                                slotCodes[0][index] = -1;
                            }
                            tryFocus(GameScreen.questTasks[i][11], GameScreen.questTasks[i][12]);
                        }
                    }
                }
            } else {
                // Record rows whose flag is still 0 and which belong to this level get pickups.
                // Each row's field 0 is an index into questStates.
                for (int i = 0; i < 100; ++i) {
                    if (GameScreen.questRecords[i] != null && GameScreen.questStates[GameScreen.questRecords[i][0]] == 0
                            && GameScreen.questRecords[i][4] == GameScreen.currentLevel) {
                        // Field 5 names the sprite and field 6 the path it starts, shown with
                        // marker 6.
                        int index = findSpriteIndex(GameScreen.questRecords[i][5]);
                        pickupIds[index] = GameScreen.questRecords[i][6];
                        slotCodes[0][index] = 6;
                    }
                }
            }
            // Saves the quest sprites' current state into GameScreen slots every tick. Mode 1 of
            // the same method restores them.
            syncEventSprites(0);
        }
        if (player != null) {
            // updateQuestTasks runs the quest's per-tick checks (ready parts, quest paths) before
            // the state switch.
            GameScreen.updateQuestTasks();
            switch (state) {
                case 0:
                case 1: {
                    if (inputEnabled) {
                        // Held item countdown. While holdActive is set and the timer still reads
                        // HOLD_TIME, the timer does not move. Otherwise it falls by one per tick.
                        // At zero, one unit is used through giveItem(heldItem, -1, false), and the
                        // timer restarts while stock remains. An item whose count is already 0 is
                        // dropped at once.
                        if (heldItem != -1 && holdTimer > 0) {
                            if (GameScreen.itemCounts[1][heldItem] > 0) {
                                if (!holdActive || holdTimer != HOLD_TIME) {
                                    --holdTimer;
                                    if (holdTimer == 0) {
                                        GameScreen.giveItem(heldItem, -1, false);
                                        if (GameScreen.itemCounts[1][heldItem] > 0) {
                                            holdTimer = HOLD_TIME;
                                        } else {
                                            heldItem = -1;
                                            holdTimer = -1;
                                            holdActive = false;
                                        }
                                    }
                                }
                            } else {
                                heldItem = -1;
                                holdTimer = -1;
                                holdActive = false;
                            }
                        }
                        // State 0 reads four directions. The diagonal keys 7, 9, 13 and 15
                        // override both axes.
                        int dx = 0;
                        int dy = 0;
                        switch (state) {
                            case 0: {
                                dx = 0;
                                dy = 0;
                                if (GameScreen.isButtonHeld(0)) {
                                    dy = -1;
                                } else if (GameScreen.isButtonHeld(1)) {
                                    dy = 1;
                                }
                                if (GameScreen.isButtonHeld(2)) {
                                    dx = -1;
                                } else if (GameScreen.isButtonHeld(3)) {
                                    dx = 1;
                                }
                                if (BaseCanvas.isKeyDown(7)) {
                                    dx = -1;
                                    dy = -1;
                                } else if (BaseCanvas.isKeyDown(9)) {
                                    dx = 1;
                                    dy = -1;
                                } else if (BaseCanvas.isKeyDown(13)) {
                                    dx = -1;
                                    dy = 1;
                                } else if (BaseCanvas.isKeyDown(15)) {
                                    dx = 1;
                                    dy = 1;
                                }
                                player.setDirection(dx, dy);
                                setWalkFrame(player, dx != 0 || dy != 0);
                                break;
                            }
                            // State 1 allows only up and down. Frame 27 is used while moving and
                            // 28 when standing, both offset by setSpriteFrame into the current
                            // block of 33 sequences.
                            case 1: {
                                if (GameScreen.isButtonHeld(0)) {
                                    dx = 0;
                                    dy = -1;
                                } else if (GameScreen.isButtonHeld(1)) {
                                    dx = 0;
                                    dy = 1;
                                } else {
                                    dx = 0;
                                    dy = 0;
                                }
                                player.setDirection(0, dy);
                                int frame = 27;
                                if (player.dirX == 0 && player.dirY == 0) {
                                    frame = 28;
                                }
                                setSpriteFrame(player, frame);
                                break;
                            }
                            default:
                                break;
                        }
                        // moving blocks the action button in checkTriggers for this tick.
                        moving = dx != 0 || dy != 0;
                        // With dirX 0, which includes standing still, the whole speed goes to Y,
                        // and dirY then decides whether the player moves at all.
                        if (player.dirX == 0) {
                            stepX = 0;
                            stepY = player.dataPoints[11];
                        } else if (player.dirY == 0) {
                            stepX = player.dataPoints[11];
                            stepY = 0;
                        } else {
                            // Diagonal steps are scaled by sin(45)
                            stepX = stepY = GameScreen.mulSin(player.dataPoints[11], 45);
                        }
                        // isMoveBlocked returns true when the spot is blocked, so the negation applies
                        // the full step only when the target is free.
                        if (!isMoveBlocked(player.targetX + player.dirX * stepX, player.targetY + player.dirY * stepY)) {
                            player.targetX += player.dirX * stepX;
                            player.targetY += player.dirY * stepY;
                        } else if (state == 0) {
                            // Slide along the obstacle when the direct step is blocked
                            if (player.dirX != 0 && player.dirY != 0) {
                                // Diagonal: try the X part alone, then the Y part alone.
                                if (!isMoveBlocked(player.targetX + player.dirX * stepX, player.targetY)) {
                                    player.targetX += player.dirX * stepX;
                                    player.targetY += 0;
                                } else if (!isMoveBlocked(player.targetX, player.targetY + player.dirY * stepY)) {
                                    player.targetX += 0;
                                    player.targetY += player.dirY * stepY;
                                }
                            } else if (player.dirY == 0) {
                                // Horizontal: try half a step sideways, toward +Y when moving
                                // right and toward -Y when moving left. With stepX 512 the
                                // sidestep is 256, one pixel.
                                int side = player.dirX;
                                if (!isMoveBlocked(player.targetX, player.targetY + side * (stepX >> 1))) {
                                    player.targetX += 0;
                                    player.targetY += side * (stepX >> 1);
                                }
                            } else if (player.dirX == 0) {
                                // Vertical: try half a step along X with sign -dirY, so moving up
                                // slides toward +X and moving down toward -X.
                                int side = -player.dirY;
                                if (!isMoveBlocked(player.targetX + side * (stepY >> 1), player.targetY)) {
                                    player.targetX += side * (stepY >> 1);
                                    player.targetY += 0;
                                }
                            }
                        }
                        // Triggers are tested after the move, so hitId reflects the new position.
                        checkTriggers();
                    }
                    break;
                }
                case 2: {
                    // State 2 follows the purchase prompt opened by checkTriggers. On yes, the
                    // price leaves the currency count and the item becomes the held item. It then
                    // enters state 3 by plain assignment, so previousState still holds the state
                    // from before 2, and state 3 returns there.
                    if (GameScreen.isModalDialogOpen()) break;
                    if (GameScreen.isYesSelected()) {
                        GameScreen.itemCounts[1][0] -= GameScreen.messageAmount;
                        setHeldItem(GameScreen.messageItemId);
                    }
                    state = 3;
                    break;
                }
                case 3: {
                    // Waits for the dialog to close, then restores the state saved by the last
                    // setState.
                    if (GameScreen.isModalDialogOpen()) break;
                    state = previousState;
                    break;
                }
                case 4: {
                    // State 4 waits for the map-entry prompt. Declining resets gameMode to 0
                    // and returns to the previous state. Confirming requests the transition and
                    // stays in state 4.
                    if (GameScreen.isModalDialogOpen()) break;
                    if (!GameScreen.isYesSelected()) {
                        GameScreen.gameMode = 0;
                        state = previousState;
                        break;
                    }
                    GameScreen.restartPressed = true;
                    break;
                }
                case 7: {
                    // Exit prompt from a mode 4 zone: yes asks GameScreen to exit, and no returns
                    // to the previous state.
                    if (GameScreen.isModalDialogOpen()) break;
                    if (GameScreen.isYesSelected()) {
                        GameScreen.exitRequested = true;
                    } else {
                        state = previousState;
                    }
                    break;
                }
                case 8: {
                    // State 8 waits until the type 5 object, started with play(0, 1, false) in
                    // checkTriggers, is back on sequence 0 and finished. From then on it raises
                    // inventoryRequested every tick it stays in this state.
                    if (chaseId == -1) break;
                    Sprite sprite = sprites[findSpriteIndex(chaseId)];
                    if (sprite.sequenceIndex == 0 && sprite.isFinished()) {
                        GameScreen.inventoryRequested = true;
                    }
                    break;
                }
                case 9: {
                    // The shop request is raised on every tick spent in state 9.
                    GameScreen.shopRequested = true;
                    break;
                }
                case 11: {
                    // Prompt from talking to the quest's hand-in sprite. On yes, each task of type
                    // 3 on this level has its sprite moved back to its record position and given
                    // back its start flags (and its message, for type 3), then the active quest is
                    // cleared. Either answer returns to the previous state.
                    if (GameScreen.isModalDialogOpen()) break;
                    if (GameScreen.isYesSelected()) {
                        for (int i = 0; i < 6; ++i) {
                            if (GameScreen.questTasks[i] == null || GameScreen.questTasks[i][2] != 3
                                    || GameScreen.questTasks[i][11] != GameScreen.currentLevel
                                    || GameScreen.questTasks[i][12] == -1) continue;
                            Sprite sprite = sprites[findSpriteIndex(GameScreen.questTasks[i][12])];
                            sprite.setTarget(sprite.dataPoints[2] << 8, sprite.dataPoints[3] << 8);
                            sprite.lastFrame = 0;
                            switch (sprite.dataPoints[0]) {
                                case 3: {
                                    sprite.addFlags(sprite.dataPoints[6]);
                                    sprite.messageId = sprite.dataPoints[9];
                                    break;
                                }
                                case 7: {
                                    sprite.addFlags(sprite.dataPoints[6]);
                                    break;
                                }
                                case 8: {
                                    sprite.addFlags(sprite.dataPoints[6]);
                                    sprite.addFlags(sprite.dataPoints[9]);
                                    break;
                                }
                                default:
                                    break;
                            }
                        }
                        GameScreen.clearActiveQuest();
                    }
                    state = previousState;
                    break;
                }
                case 12: {
                    // Node-map travel. The player moves toward targetSprite by up to speed per
                    // axis and snaps onto it when the next step would reach or pass it. Example: x
                    // 1000, target 1300, speed 512 gives 1000 + 512 >= 1300, so x becomes 1300.
                    if (inputEnabled) {
                        int speed = player.dataPoints[11];
                        int signX = targetSprite.targetX - player.targetX > 0 ? 1
                                : targetSprite.targetX - player.targetX == 0 ? 0 : -1;
                        if (player.targetX + signX * speed >= targetSprite.targetX && signX * speed >= 0
                                || player.targetX + signX * speed < targetSprite.targetX && signX * speed < 0) {
                            player.targetX = targetSprite.targetX;
                        } else {
                            player.targetX += signX * speed;
                        }
                        int signY = targetSprite.targetY - player.targetY > 0 ? 1
                                : targetSprite.targetY - player.targetY == 0 ? 0 : -1;
                        if (player.targetY + signY * speed >= targetSprite.targetY && signY * speed >= 0
                                || player.targetY + signY * speed < targetSprite.targetY && signY * speed < 0) {
                            player.targetY = targetSprite.targetY;
                        } else {
                            player.targetY += signY * speed;
                        }
                        boolean arrived;
                        if (player.targetX == targetSprite.targetX && player.targetY == targetSprite.targetY) {
                            setWalkFrame(player, false);
                            arrived = true;
                        } else {
                            arrived = false;
                        }
                        if (arrived) {
                            int nextNode = -1;
                            int dirX = 0;
                            int dirY = 0;
                            // Arriving on a node that belongs to another level switches level and
                            // selection and requests continue, without reading input this tick.
                            if (targetSprite.dataPoints[8] != GameScreen.levelIndex) {
                                GameScreen.levelIndex = targetSprite.dataPoints[8];
                                GameScreen.selectionState = targetSprite.dataPoints[10];
                                GameScreen.currentLevel = GameScreen.levelIndex;
                                GameScreen.continuePressed = true;
                            } else {
                                // The banner with the spot name and record is shown once per
                                // arrival, while it is hidden.
                                if (GameScreen.isBannerHidden()) {
                                    Sprite spot = sprites[findSpriteIndex(targetSprite.dataPoints[9])];
                                    GameScreen.selectedSpot = spot.dataPoints[9];
                                    GameScreen.showBanner(new StringBuffer(200).append(GameScreen.getString(
                                            GameState.spotNameId(GameScreen.levelIndex, GameScreen.selectedSpot)))
                                            .toString(), GameScreen.buildRecordText(GameScreen.levelIndex,
                                            GameScreen.selectedSpot));
                                }
                                // A node with a hint stores a neighbour slot in dataPoints[14], so
                                // 10 plus that value picks one of the neighbour ids in
                                // dataPoints[10..13], and the hint itself in [15]. The hint shows
                                // only once that neighbour is unlocked.
                                if (targetSprite.dataPoints[14] != -1 && targetSprite.dataPoints[15] != -1) {
                                    Sprite linked = sprites[findSpriteIndex(
                                            targetSprite.dataPoints[10 + targetSprite.dataPoints[14]])];
                                    if (GameScreen.isUnlocked(linked.dataPoints[8], linked.dataPoints[9])) {
                                        GameScreen.showHint(targetSprite.dataPoints[14],
                                                targetSprite.dataPoints[15]);
                                    }
                                } else {
                                    GameScreen.clearHint();
                                }
                                // Actions 0 to 3 choose the neighbour ids in dataPoints[10..13]
                                // for up, down, left and right. Action 4 enters the spot named by
                                // dataPoints[9].
                                if (GameScreen.isActionPressed(0)) {
                                    dirX = 0;
                                    dirY = -1;
                                    nextNode = targetSprite.dataPoints[10];
                                } else if (GameScreen.isActionPressed(1)) {
                                    dirX = 0;
                                    dirY = 1;
                                    nextNode = targetSprite.dataPoints[11];
                                } else if (GameScreen.isActionPressed(2)) {
                                    dirX = -1;
                                    dirY = 0;
                                    nextNode = targetSprite.dataPoints[12];
                                } else if (GameScreen.isActionPressed(3)) {
                                    dirX = 1;
                                    dirY = 0;
                                    nextNode = targetSprite.dataPoints[13];
                                } else if (GameScreen.isActionPressed(4)) {
                                    int spotId = targetSprite.dataPoints[9];
                                    Sprite spot = sprites[findSpriteIndex(spotId)];
                                    int caption;
                                    // Caption -2 takes a random id from spawnTable. A spot whose
                                    // caption is -1 is not entered.
                                    if (spot.dataPoints[9] == -2) {
                                        caption = pickSpawnSlot(GameScreen.levelIndex);
                                    } else {
                                        caption = spot.dataPoints[9];
                                    }
                                    if (caption != -1) {
                                        GameScreen.mapCaption = caption;
                                        GameScreen.timeValue = spot.dataPoints[10];
                                        GameScreen.bonusValue = 0;
                                        GameScreen.effectExtra = spot.dataPoints[12];
                                        GameScreen.trophyIndex = spot.dataPoints[13];
                                        GameScreen.trophySlot = spot.dataPoints[14];
                                        int result;
                                        // spotResult is 1 when the trophy spot is unlocked and
                                        // this spot is selected, -1 when it is unlocked but this
                                        // spot is not selected, and 0 when it is locked. The
                                        // locked case with trophyIndex 2 and trophySlot 13 also
                                        // calls unlockReward.
                                        if (GameScreen.isUnlocked(GameScreen.trophyIndex, GameScreen.trophySlot)) {
                                            if (GameScreen.isSelected(GameScreen.levelIndex, spotId)) {
                                                result = 1;
                                            } else {
                                                result = -1;
                                            }
                                        } else {
                                            result = 0;
                                            if (GameScreen.trophyIndex == 2 && GameScreen.trophySlot == 13) {
                                                GameScreen.unlockReward(GameScreen.levelIndex, spotId);
                                            }
                                        }
                                        GameScreen.spotResult = result;
                                        // The hint id is taken from the trophy spot's record only
                                        // when the trophy lies on this level, since the table
                                        // holds only this level's records.
                                        if (GameScreen.trophyIndex != GameScreen.levelIndex) {
                                            GameScreen.hintId = -1;
                                        } else {
                                            GameScreen.hintId = sprites[findSpriteIndex(GameScreen.trophySlot)].dataPoints[9];
                                        }
                                        GameScreen.nodeField15 = spot.dataPoints[15];
                                        GameScreen.nodeField16 = spot.dataPoints[16];
                                        GameScreen.nodeField17 = spot.dataPoints[17];
                                        // Hard mode raises timeValue by one, clamped to 0..2, and
                                        // takes effectExtra from dataPoints[11] in place of [12].
                                        if (GameScreen.hardModeUnlocked) {
                                            GameScreen.timeValue++;
                                            GameScreen.effectExtra = spot.dataPoints[11];
                                            GameScreen.timeValue = GameScreen.timeValue > 2 ? 2
                                                    : GameScreen.timeValue < 0 ? 0 : GameScreen.timeValue;
                                        }
                                        GameScreen.hideBanner();
                                        GameScreen.restartPressed = true;
                                    }
                                    // This break leaves the state switch, so the neighbour move
                                    // below is skipped for the tick.
                                    break;
                                }
                                if (nextNode != -1) {
                                    Sprite next = sprites[findSpriteIndex(nextNode)];
                                    // Only nodes that are selected, or whose field 8 is at or
                                    // below zero on this level, can be entered, unless debugMenuOpen
                                    // is set.
                                    if (isNodeReachable(next.dataPoints[8], next.dataPoints[9]) || GameScreen.debugMenuOpen) {
                                        // The move starts here. Later ticks walk toward the new
                                        // target, and banner and hint are shown again on arrival.
                                        GameScreen.selectionState = nextNode;
                                        targetSprite = next;
                                        player.setDirection(dirX, dirY);
                                        setWalkFrame(player, true);
                                        GameScreen.clearHint();
                                        GameScreen.hideBanner();
                                    }
                                }
                            }
                        }
                    }
                    break;
                }
                default:
                    break;
            }
            // In gameState 6 the player position is passed to GameScreen every tick, and the
            // counter advances.
            if (GameScreen.gameState == 6) {
                GameScreen.setTarget(player.targetX, player.targetY);
                GameScreen.updateCounter();
            }
        }
        updateScroll();
        if (GameScreen.gameMode == 0) {
            updateSlots();
            if (focusId == -1 || focusSlot == -1) {
                return;
            }
            int x;
            int y;
            // Cursor target: for a type 20 zone, the middle of its bottom edge (x plus half of
            // dataPoints[4], y plus dataPoints[5], in fixed point); for any other object, 10
            // pixels below its position.
            Sprite focus = sprites[findSpriteIndex(focusSlot)];
            if (focus.dataPoints[0] == 20) {
                x = focus.targetX + (focus.dataPoints[4] >> 1 << 8);
                y = focus.targetY + (focus.dataPoints[5] << 8);
            } else {
                x = focus.targetX;
                y = focus.targetY + 2560;
            }
            // Keep the cursor on screen and point its arrow toward the off-screen target
            int arrow = 34;
            // The target is kept 20 pixels (5120) inside the view, where 81920 and 61440 are the
            // view's 320 pixel height and 240 pixel width. Sequence 34 is used for the top edge
            // and by default, 32 for the bottom, 30 for the left and 28 for the right. At a corner
            // the X clamp's choice wins.
            if (y < scrollY + 5120) {
                y = scrollY + 5120;
                arrow = 34;
            } else if (y > scrollY + 81920 - 5120) {
                y = scrollY + 81920 - 5120;
                arrow = 32;
            }
            if (x < scrollX + 5120) {
                x = scrollX + 5120;
                arrow = 30;
            } else if (x > scrollX + 61440 - 5120) {
                x = scrollX + 61440 - 5120;
                arrow = 28;
            }
            cursorSprite.play(arrow, -1, false);
            // Stored in screen pixels, so draw paints the cursor with no camera offset.
            cursorSprite.setPosition(x - scrollX >> 8, y - scrollY >> 8);
        }
    }

    /**
     * Paints one frame: tile map, then the drawable objects sorted back to front with shadows,
     * highlights and markers, then the focus cursor and the counter. Each drawn sprite's animation
     * is advanced here through update, so skipped sprites are not advanced by draw.
     */
    final void draw(Graphics graphics) {
        GameScreen.paintMap(graphics, cameraX, cameraY);
        int offsetX = cameraX;
        int offsetY = cameraY;
        if (!(drawOrder == null)) {
            int count = drawOrder.length;
            // Bubble sort by layer, then y, then x
            for (int pass = 0; pass < count - 1; ++pass) {
                // Bubble sort that stops after a pass with no swaps. drawOrder keeps last frame's
                // order, so when little has moved one pass is enough. A lower drawLayer draws
                // first. Within a layer a smaller y, then a smaller x, draws first, so objects
                // lower on screen cover those above them.
                boolean sorted = true;
                for (int i = 0; i < count - 1 - pass; ++i) {
                    int first = drawOrder[i];
                    int second = drawOrder[i + 1];
                    Sprite a = sprites[first];
                    Sprite b = sprites[second];
                    if (a.drawLayer > b.drawLayer || a.drawLayer == b.drawLayer && a.targetY > b.targetY
                            || a.drawLayer == b.drawLayer && a.targetY == b.targetY && a.targetX > b.targetX) {
                        drawOrder[i] = second;
                        drawOrder[i + 1] = first;
                        sorted = false;
                    }
                }
                if (sorted) break;
            }
            for (int i = 0; i < drawOrder.length; ++i) {
                int index = drawOrder[i];
                Sprite sprite = sprites[index];
                // Skipped: flag 0x800000, the hidden flag Integer.MIN_VALUE, and sprites outside
                // the visibility window.
                if (!sprite.hasFlag(0x800000) && !sprite.hasFlag(Integer.MIN_VALUE) && spriteVisible[index]) {
                    int type = sprite.dataPoints[0];
                    int id = sprite.dataPoints[1];
                    // Shadow under types 1, 3 and 8: frame 0, or frame 1 for a type 3 NPC whose
                    // dataPoints[12] is 1.
                    if (type == 1 || type == 3 || type == 8) {
                        int shadow = 0;
                        if (isChasing(sprite)) {
                            shadow = 1;
                        }
                        GameScreen.altSprites[12].drawFrame(graphics, shadow, (sprite.targetX >> 8) - offsetX,
                                (sprite.targetY >> 8) - offsetY, 0);
                    }
                    // Copies the fixed-point target into the pixel position before painting.
                    sprite.snapToTarget();
                    int highlight;
                    // Highlight palette. In gameState 6, the touched object of type 0, 4, 5 or 6
                    // blinks with palette 1. In gameState 13, a spot whose node plays an even
                    // sequence shows palette 1, and the spot the player stands on blinks.
                    if (GameScreen.gameState == 6) {
                        if (id == hitId && (type == 0 || type == 6 || type == 5 || type == 4)) {
                            highlight = -1;
                        } else {
                            highlight = 0;
                        }
                    } else if (GameScreen.gameState == 13 && type == 11) {
                        Sprite spot = sprites[findSpriteIndex(id)];
                        highlight = spot.sequenceIndex % 2 == 0 ? 1
                                : targetSprite != null && GameScreen.levelIndex == targetSprite.dataPoints[8]
                                && id == targetSprite.dataPoints[9] && player.targetX == targetSprite.targetX
                                && player.targetY == targetSprite.targetY ? -1 : 0;
                    } else {
                        highlight = 0;
                    }
                    // A negative highlight blinks: it is on for frames 8..14 of every 15, and only
                    // if no overlay is open (isOverlayClosed). A positive highlight is always on.
                    if (highlight != 0 && (highlight < 0 && BaseCanvas.frameCount % 15 > 7
                            && GameScreen.isOverlayClosed(-1) || highlight > 0)) {
                        sprite.frames.setPalette(highlight < 0 ? -highlight : highlight);
                    }
                    sprite.paint(graphics, offsetX, offsetY);
                    // The palette is reset right after painting, because the FrameSet comes from
                    // shared GameScreen arrays and other sprites use it too.
                    sprite.frames.setPalette(0);
                    if (GameScreen.gameState == 6) {
                        // Held item icon above the player, clipped from the bottom to show the
                        // time left. With a 20 pixel icon and holdTimer 600 of 1200, the lower 10
                        // pixels show. The clip spans the 240 pixel screen width and is then reset
                        // to the full 240x320 screen.
                        if (type == 1 && heldItem != -1) {
                            int[] rect = GameScreen.rectBuffer;
                            GameScreen.images[8].getFrameRect(rect, 0 + heldItem, sprite.posX - offsetX,
                                    sprite.posY - 60 - offsetY, 0);
                            int height = (rect[3] - rect[1]) * holdTimer / HOLD_TIME;
                            graphics.setClip(0, rect[3] - height, 240, height);
                            GameScreen.images[8].drawFrame(graphics, 0 + heldItem, sprite.posX - offsetX,
                                    sprite.posY - 60 - offsetY, 0);
                            graphics.setClip(0, 0, 240, 320);
                        }
                        // Layer 1 (script) markers draw on every gameState 6 frame. Layer 0 quest
                        // and touch markers, the touch pointer and NPC icons draw only while the
                        // player walks freely with no script path running.
                        drawSlot(graphics, index, 1, offsetX, offsetY);
                        if ((state == 0 || state == 1) && activePathIndex == -1 && inputEnabled) {
                            drawSlot(graphics, index, 0, offsetX, offsetY);
                            // Touched objects of types 0, 4, 5 and 6 get the pointer 60 pixels
                            // above them. Touched NPCs of types 3 and 8 get icon 2 at their top
                            // edge, from spriteHeights.
                            if (type != 0 && type != 6 && type != 5 && type != 4 || id != hitId) {
                                if ((type == 3 || type == 8) && id == hitId) {
                                    GameScreen.iconSprite[2].setPosition(sprite.posX, sprite.posY - spriteHeights[index]);
                                    GameScreen.iconSprite[2].paint(graphics, offsetX, offsetY);
                                    GameScreen.iconSprite[2].update();
                                }
                            } else {
                                pointerSprite.setPosition(sprite.posX - offsetX, -60 + sprite.posY - offsetY);
                                pointerSprite.paint(graphics, 0, 0);
                                pointerSprite.update();
                            }
                        }
                    }
                    // Advances the animation after painting. drawOrder[i] is the same index as
                    // above.
                    sprites[drawOrder[i]].update();
                }
            }
        }
        // The cursor was placed in screen pixels by update.
        if (focusId != -1 && focusSlot != -1 && inputEnabled) {
            cursorSprite.paint(graphics, 0, 0);
            cursorSprite.update();
        }
        GameScreen.drawCounter(graphics);
    }

    /**
     * Takes the layer frame sets and tile-to-attribute maps, reads each layer's cells from pack
     * /44 and builds blockedGrid. Tile size comes from frame 0 of the first set. It has to run
     * before loadSprites, which marks object cells in the grid and clamps the scroll with
     * pixelWidth and pixelHeight.
     */
    final void loadTiles(FrameSet[] layerTileSets, byte[][] layerPalettes) {
        if (tileIndices == null) {
            return;
        }
        int n = tileIndices.length;
        tileSets = new FrameSet[n];
        paletteMaps = new byte[n][];
        layerData = new byte[n][];
        attributeData = new byte[n][];
        layerCount = n;
        tileSets = layerTileSets;
        paletteMaps = layerPalettes;
        tileWidth = tileSets[0].getFrameWidth(0);
        tileHeight = tileSets[0].getFrameHeight(0);
        // Each layer reads entry (header), entry + 1 (tile bytes) and entry + 2 (attribute bytes),
        // opening and closing the pack once per layer. The header holds columns and rows as
        // little-endian 16-bit values: bytes 40 0 30 0 give 40 by 30 cells. Each layer overwrites
        // columns and rows, so the last layer's size is kept.
        for (n = 0; n < tileIndices.length; ++n) {
            BaseCanvas.openPack("/44");
            int entry = tileIndices[n];
            byte[] header = BaseCanvas.readPackEntry(entry);
            columns = (header[0] & 0xFF) + ((header[1] & 0xFF) << 8);
            rows = (header[2] & 0xFF) + ((header[3] & 0xFF) << 8);
            pixelWidth = tileWidth * columns;
            pixelHeight = tileHeight * rows;
            byte[] tiles = BaseCanvas.readPackEntry(entry + 1);
            byte[] attributes = BaseCanvas.readPackEntry(entry + 2);
            layerData[n] = tiles;
            attributeData[n] = attributes;
            BaseCanvas.closePack();
        }
        // Shares the cell size and map size with GameScreen.
        GameScreen.setCellSize(tileWidth, tileHeight);
        GameScreen.setMapSize(columns, rows);
        // A cell is blocked when its topmost tile has attribute 16
        blockedGrid = new byte[columns * rows];
        // A cell where every layer holds 255 keeps attribute 0 and stays free. Otherwise the last
        // non-empty layer decides.
        for (n = 0; n < columns * rows; ++n) {
            byte attribute = 0;
            for (int i = 0; i < layerCount; ++i) {
                int tile = layerData[i][n] & 0xFF;
                if (tile == 255) continue;
                attribute = paletteMaps[i][tile];
            }
            blockedGrid[n] = attribute == 16 ? (byte) 1 : (byte) 0;
        }
    }

    /**
     * Returns a one-element array holding levelTileSets[first]. The loop runs once.
     */
    static FrameSet[] loadTileSet(int first) {
        FrameSet[] sets = new FrameSet[1];
        for (int i = 0; i < 1; ++i) {
            sets[i] = GameScreen.levelTileSets[i + first];
        }
        return sets;
    }

    /**
     * Returns a one-element array holding levelTileData[first], the matching attribute map for
     * loadTiles.
     */
    static byte[][] loadTileData(int first) {
        byte[][] data = new byte[1][];
        for (int i = 0; i < 1; ++i) {
            data[i] = GameScreen.levelTileData[i + first];
        }
        return data;
    }

    /**
     * While input is on, the camera follows the player. Otherwise it follows scrollFocusId if that
     * is set, or stays where script commands or step deltas left it. cameraX and cameraY are
     * refreshed in every case.
     */
    private void updateScroll() {
        if (player != null && inputEnabled) {
            clampScroll(player, scrollBuffer);
            scrollX = scrollBuffer[0];
            scrollY = scrollBuffer[1];
        } else if (scrollFocusId != -1) {
            clampScroll(sprites[findSpriteIndex(scrollFocusId)], scrollBuffer);
            scrollX = scrollBuffer[0];
            scrollY = scrollBuffer[1];
        }
        cameraX = scrollX >> 8;
        cameraY = scrollY >> 8;
    }

    // Centers a 240x320 view on the sprite (8-bit fixed point) and keeps it inside the map
    private void clampScroll(Sprite sprite, int[] out) {
        // Example: target x of 500 pixels (128000) gives left 128000 - 30720 = 97280, which is 380
        // pixels. On a 480 pixel wide map the limit is 240 pixels, so left becomes 61440.
        int left = sprite.targetX - 30720;
        int top = sprite.targetY - 40960;
        left = left > pixelWidth - 240 << 8 ? pixelWidth - 240 << 8 : left < 0 ? 0 : left;
        top = top > pixelHeight - 320 << 8 ? pixelHeight - 320 << 8 : top < 0 ? 0 : top;
        out[0] = left;
        out[1] = top;
    }

    /**
     * Sets the scroll without clamping. stepScript clamps before calling it.
     */
    private void setScroll(int x, int y) {
        scrollX = x;
        scrollY = y;
    }

    /**
     * Marks every cell touched by a pixel rectangle {x, y, width, height}. The far edge counts, so
     * x 30 with width 16 on 16 pixel tiles marks columns 1 and 2. A zero width or height marks
     * nothing, and cells outside the map are skipped.
     */
    private void markBlocked(int[] rect) {
        int x = rect[0];
        int y = rect[1];
        int width = rect[2];
        int height = rect[3];
        if (width == 0 || height == 0) {
            return;
        }
        for (int row = y / tileHeight; row <= (y + height) / tileHeight; ++row) {
            for (int column = x / tileWidth; column <= (x + width) / tileWidth; ++column) {
                if (row >= 0 && row < rows && column >= 0 && column < columns) {
                    blockedGrid[row * columns + column] = 1;
                }
            }
        }
    }

    /**
     * Pixel-to-cell lookup: with 16 pixel tiles, (40, 20) reads row 1, column 2.
     */
    private boolean isBlocked(int x, int y) {
        if (blockedGrid[y / tileHeight * columns + x / tileWidth] == 1) {
            return true;
        }
        return false;
    }

    /**
     * Draws one cell's layers bottom to top, skipping 255, passing the cell's attribute byte to
     * drawTile.
     */
    final void drawTileLayers(Graphics graphics, int cell, int x, int y) {
        for (int i = 0; i < layerCount; ++i) {
            int tile = layerData[i][cell] & 0xFF;
            if (tile == 255) continue;
            tileSets[i].drawTile(graphics, tile, x, y, attributeData[i][cell]);
        }
    }

    /**
     * Reads this map's object records from pack /45 into sprites, then makes a second pass that
     * places random items, sets node and player state and fills drawOrder. It allocates the
     * per-sprite tables (277 slots) and the marker pool that update and draw rely on. Solid
     * objects mark cells through markBlocked, which relies on the grid and tile size from
     * loadTiles.
     */
    final void loadSprites() {
        if (this.dataId == -1) {
            return;
        }
        sprites = new Sprite[277];
        pickupIds = new int[277];
        spriteHeights = new int[277];
        spriteVisible = new boolean[277];
        cursorSprite = new Sprite(GameScreen.images[5], 0, 0, 0);
        // spawnTable gets a row only for the current level, filled by type 11 records below.
        if (GameScreen.subState == 8) {
            spawnTable = new int[5][];
            spawnTable[GameScreen.levelIndex] = new int[10];
            for (int i = 0; i < 10; i++) {
                spawnTable[GameScreen.levelIndex][i] = -1;
            }
        }
        pendingSlot = -1;
        slotQueue = new int[10];
        for (int i = 0; i < 10; i++) {
            slotQueue[i] = -1;
        }
        slotSprites = new Sprite[2][10];
        for (int i = 0; i < 2; ++i) {
            for (int j = 0; j < 10; ++j) {
                slotSprites[i][j] = new Sprite(GameScreen.images[5], 0, 0, 0);
            }
        }
        slotCodes = new byte[2][277];
        slotTimers = new int[2][277];
        slotIndexes = new byte[2][277];
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < 277; ++j) {
                slotCodes[i][j] = -1;
                slotTimers[i][j] = -1;
                slotIndexes[i][j] = -1;
            }
        }
        // Each record: a type byte, then id, x and y as 16-bit values sign-extended through the
        // short cast, one byte that is read and discarded, then the type-specific fields.
        BaseCanvas.openPack("/45");
        byte[] data = BaseCanvas.readPackEntry(this.dataId);
        int count = 0;
        int drawable = 0;
        int[] area = new int[4];
        ByteReader reader = new ByteReader(data, false);
        while (!reader.atEnd()) {
            GameScreen.clearRect(area);
            int type = reader.readUnsignedByte();
            Sprite sprite = new Sprite(null, 0, 0);
            // Number of data fields stored for each object type
            int size;
            switch (normalizeType(type)) {
                case 0:
                    size = 10;
                    break;
                case 1:
                    size = 12;
                    break;
                case 2:
                case 5:
                case 6:
                case 9:
                case 10:
                    size = 8;
                    break;
                case 3:
                    size = 14;
                    break;
                case 4:
                    size = 10;
                    break;
                case 7:
                    size = 12;
                    break;
                case 8:
                    size = 17;
                    break;
                case 11:
                    size = 18;
                    break;
                case 12:
                    size = 16;
                    break;
                case 13:
                    size = 10;
                    break;
                case 20:
                    size = 7;
                    break;
                case 21:
                    size = 18;
                    break;
                case 50:
                case 65535:
                    size = 7;
                    break;
                default:
                    size = -1;
                    break;
            }
            sprite.dataPoints = new int[size];
            sprite.dataPoints[0] = type;
            sprite.dataPoints[1] = (short) reader.readNumber(2);
            sprite.dataPoints[2] = (short) reader.readNumber(2);
            sprite.dataPoints[3] = (short) reader.readNumber(2);
            // The pixel position goes to posX/posY, and the same point shifted left by 8 becomes
            // the fixed-point target.
            sprite.setPosition(sprite.dataPoints[2], sprite.dataPoints[3]);
            sprite.setTarget(sprite.dataPoints[2] << 8, sprite.dataPoints[3] << 8);
            reader.readUnsignedByte();
            int kind = normalizeType(type);
            switch (kind) {
                case 0: {
                    sprite.dataPoints[4] = reader.readByte();
                    sprite.dataPoints[5] = reader.readByte();
                    sprite.dataPoints[6] = reader.readNumber(4);
                    sprite.dataPoints[7] = reader.readByte();
                    sprite.dataPoints[8] = reader.readByte();
                    sprite.dataPoints[9] = reader.readByte();
                    sprite.kind = 0;
                    sprite.frames = pickSpriteImage(sprite.dataPoints[0], sprite.dataPoints[4]);
                    sprite.play(sprite.dataPoints[5], -1, false);
                    sprite.addFlags(sprite.dataPoints[6]);
                    sprite.drawLayer = sprite.dataPoints[7];
                    // Type 0 objects are solid: the area that fillPointsOffset gives at the record
                    // position is marked in blockedGrid.
                    sprite.fillPointsOffset(area, 0, sprite.dataPoints[2], sprite.dataPoints[3]);
                    markBlocked(area);
                    drawable++;
                    break;
                }
                case 1: {
                    sprite.dataPoints[4] = reader.readByte();
                    sprite.dataPoints[5] = (short) reader.readNumber(2);
                    sprite.dataPoints[6] = reader.readByte();
                    sprite.dataPoints[7] = (short) reader.readNumber(2);
                    sprite.dataPoints[8] = reader.readNumber(4);
                    sprite.dataPoints[9] = reader.readByte();
                    sprite.dataPoints[10] = (short) reader.readNumber(2);
                    sprite.dataPoints[11] = (short) reader.readNumber(2);
                    sprite.kind = 0;
                    // Type 1 (the player) keeps two appearances, and isMalePlayer picks one of
                    // them.
                    sprite.frames = GameScreen.isMalePlayer()
                            ? pickSpriteImage(sprite.dataPoints[0], sprite.dataPoints[4])
                            : pickSpriteImage(sprite.dataPoints[0], sprite.dataPoints[6]);
                    sprite.play(GameScreen.isMalePlayer() ? sprite.dataPoints[5] : sprite.dataPoints[7], -1, false);
                    sprite.addFlags(sprite.dataPoints[8]);
                    sprite.drawLayer = sprite.dataPoints[9];
                    drawable++;
                    break;
                }
                case 2:
                case 5:
                case 6:
                case 9:
                case 10: {
                    sprite.dataPoints[4] = reader.readByte();
                    sprite.dataPoints[5] = reader.readByte();
                    sprite.dataPoints[6] = reader.readNumber(4);
                    sprite.dataPoints[7] = reader.readByte();
                    sprite.kind = 0;
                    sprite.frames = pickSpriteImage(sprite.dataPoints[0], sprite.dataPoints[4]);
                    sprite.play(sprite.dataPoints[5], -1, false);
                    sprite.addFlags(sprite.dataPoints[6]);
                    sprite.drawLayer = sprite.dataPoints[7];
                    // Type 9 is the only kind in this group that does not mark cells.
                    if (kind != 9) {
                        sprite.fillPointsOffset(area, 0, sprite.dataPoints[2], sprite.dataPoints[3]);
                        markBlocked(area);
                    }
                    drawable++;
                    break;
                }
                case 3: {
                    sprite.dataPoints[4] = reader.readByte();
                    sprite.dataPoints[5] = (short) reader.readNumber(2);
                    sprite.dataPoints[6] = reader.readNumber(4);
                    sprite.dataPoints[7] = reader.readByte();
                    sprite.dataPoints[8] = (short) reader.readNumber(2);
                    sprite.dataPoints[9] = (short) reader.readNumber(2);
                    sprite.dataPoints[10] = (short) reader.readNumber(2);
                    sprite.dataPoints[11] = (short) reader.readNumber(2);
                    sprite.dataPoints[12] = reader.readByte();
                    sprite.dataPoints[13] = reader.readByte();
                    sprite.kind = 0;
                    sprite.frames = pickSpriteImage(sprite.dataPoints[0], sprite.dataPoints[4]);
                    sprite.play(sprite.dataPoints[5], -1, false);
                    sprite.addFlags(sprite.dataPoints[6]);
                    sprite.drawLayer = sprite.dataPoints[7];
                    sprite.messageId = sprite.dataPoints[9];
                    // Type 3 NPCs with dataPoints[12] of 1 start on a random animation. NPCs
                    // without a route (dataPoints[10] of -1) are solid like static objects. Routed
                    // ones are marked in the second pass, and only when their route is mode 3.
                    if (isChasing(sprite)) {
                        randomizeWalk(sprite);
                    }
                    if (getLinkId(sprite) == -1) {
                        sprite.fillPointsOffset(area, 0, sprite.dataPoints[2], sprite.dataPoints[3]);
                        markBlocked(area);
                    }
                    drawable++;
                    break;
                }
                case 4: {
                    sprite.dataPoints[4] = reader.readByte();
                    sprite.dataPoints[5] = reader.readByte();
                    sprite.dataPoints[6] = reader.readNumber(4);
                    sprite.dataPoints[7] = reader.readByte();
                    sprite.dataPoints[8] = (short) reader.readNumber(2);
                    sprite.dataPoints[9] = (short) reader.readNumber(2);
                    sprite.kind = 0;
                    sprite.frames = pickSpriteImage(sprite.dataPoints[0], sprite.dataPoints[4]);
                    sprite.play(sprite.dataPoints[5], -1, false);
                    sprite.addFlags(sprite.dataPoints[6]);
                    sprite.drawLayer = sprite.dataPoints[7];
                    sprite.fillPointsOffset(area, 0, sprite.dataPoints[2], sprite.dataPoints[3]);
                    markBlocked(area);
                    drawable++;
                    break;
                }
                case 7: {
                    sprite.dataPoints[4] = reader.readByte();
                    sprite.dataPoints[5] = reader.readByte();
                    sprite.dataPoints[6] = reader.readNumber(4);
                    sprite.dataPoints[7] = reader.readByte();
                    sprite.dataPoints[8] = (short) reader.readNumber(2);
                    sprite.dataPoints[9] = reader.readByte();
                    sprite.dataPoints[10] = (short) reader.readNumber(2);
                    sprite.dataPoints[11] = (short) reader.readNumber(2);
                    sprite.kind = 0;
                    sprite.frames = pickSpriteImage(sprite.dataPoints[0], sprite.dataPoints[4]);
                    sprite.play(sprite.dataPoints[5], -1, false);
                    sprite.addFlags(sprite.dataPoints[6]);
                    sprite.drawLayer = sprite.dataPoints[7];
                    drawable++;
                    break;
                }
                case 8: {
                    sprite.dataPoints[4] = reader.readByte();
                    sprite.dataPoints[5] = (short) reader.readNumber(2);
                    sprite.dataPoints[6] = reader.readNumber(4);
                    sprite.dataPoints[7] = reader.readByte();
                    sprite.dataPoints[8] = (short) reader.readNumber(2);
                    sprite.dataPoints[9] = (short) reader.readNumber(2);
                    sprite.dataPoints[10] = (short) reader.readNumber(2);
                    sprite.dataPoints[11] = (short) reader.readNumber(2);
                    sprite.dataPoints[12] = reader.readByte();
                    sprite.dataPoints[13] = (short) reader.readNumber(2);
                    sprite.dataPoints[14] = reader.readByte();
                    sprite.dataPoints[15] = (short) reader.readNumber(2);
                    sprite.dataPoints[16] = (short) reader.readNumber(2);
                    sprite.kind = 0;
                    sprite.frames = pickSpriteImage(sprite.dataPoints[0], sprite.dataPoints[4]);
                    sprite.play(sprite.dataPoints[5], -1, false);
                    sprite.addFlags(sprite.dataPoints[6]);
                    sprite.drawLayer = sprite.dataPoints[7];
                    sprite.messageId = sprite.dataPoints[9];
                    // Spawn roll for type 8. The sprite is hidden when the quest in dataPoints[16]
                    // is done, when randomRange(0, 100) is at or above the chance in
                    // dataPoints[14], or when the quest in dataPoints[15] is not in state 1.
                    // Example: chance 30 and a roll of 45 hides it.
                    if (sprite.dataPoints[12] == 0) {
                        if (sprite.dataPoints[16] != -1 && GameScreen.questStates[sprite.dataPoints[16]] == 1
                                || BaseCanvas.randomRange(0, 100) >= sprite.dataPoints[14]
                                || sprite.dataPoints[15] != -1 && GameScreen.questStates[sprite.dataPoints[15]] != 1) {
                            sprite.addFlags(Integer.MIN_VALUE);
                        } else {
                            sprite.removeFlags(Integer.MIN_VALUE);
                        }
                    }
                    // Type 8 marks cells only when it has no route.
                    if (sprite.dataPoints[10] == -1) {
                        sprite.fillPointsOffset(area, 0, sprite.dataPoints[2], sprite.dataPoints[3]);
                        markBlocked(area);
                    }
                    drawable++;
                    break;
                }
                case 11: {
                    sprite.dataPoints[4] = reader.readByte();
                    sprite.dataPoints[5] = reader.readByte();
                    sprite.dataPoints[6] = reader.readNumber(4);
                    sprite.dataPoints[7] = reader.readByte();
                    sprite.dataPoints[8] = reader.readByte();
                    sprite.dataPoints[9] = reader.readByte();
                    sprite.dataPoints[10] = reader.readByte();
                    sprite.dataPoints[11] = reader.readByte();
                    sprite.dataPoints[12] = reader.readByte();
                    sprite.dataPoints[13] = reader.readByte();
                    sprite.dataPoints[14] = (short) reader.readNumber(2);
                    sprite.dataPoints[15] = (short) reader.readNumber(2);
                    sprite.dataPoints[16] = (short) reader.readNumber(2);
                    sprite.dataPoints[17] = (short) reader.readNumber(2);
                    sprite.kind = 0;
                    sprite.frames = pickSpriteImage(sprite.dataPoints[0], sprite.dataPoints[4]);
                    sprite.play(sprite.dataPoints[5], -1, false);
                    sprite.addFlags(sprite.dataPoints[6]);
                    sprite.drawLayer = sprite.dataPoints[7];
                    // Spot nodes: a node whose dataPoints[8] is at most 0 is unlocked on load. A
                    // node that is already unlocked has dataPoints[8] forced to 0, so
                    // isNodeReachable treats it the same way.
                    if (sprite.dataPoints[8] <= 0) {
                        if (!GameScreen.isUnlocked(GameScreen.levelIndex, sprite.dataPoints[1])) {
                            GameScreen.addUnlock(GameScreen.levelIndex, sprite.dataPoints[1]);
                        }
                    } else if (GameScreen.isUnlocked(GameScreen.levelIndex, sprite.dataPoints[1])) {
                        sprite.dataPoints[8] = 0;
                    }
                    // Adds the node's spawn id (dataPoints[9]) to the level's row of spawnTable.
                    // -1, -2 and duplicates are skipped, and ids beyond the tenth are dropped.
                    if (GameScreen.subState == 8) {
                        int level = GameScreen.levelIndex;
                        int spawnId = sprite.dataPoints[9];
                        if (spawnId != -2 && spawnId != -1) {
                            boolean known = false;
                            for (int j = 0; j < 10; j++) {
                                if (spawnTable[level][j] == spawnId) {
                                    known = true;
                                    break;
                                }
                            }
                            if (!known) {
                                for (int j = 0; j < 10; j++) {
                                    if (spawnTable[level][j] == -1) {
                                        spawnTable[level][j] = spawnId;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    drawable++;
                    break;
                }
                case 12: {
                    sprite.dataPoints[4] = reader.readByte();
                    sprite.dataPoints[5] = reader.readByte();
                    sprite.dataPoints[6] = reader.readNumber(4);
                    sprite.dataPoints[7] = reader.readByte();
                    sprite.dataPoints[8] = reader.readByte();
                    sprite.dataPoints[9] = (short) reader.readNumber(2);
                    sprite.dataPoints[10] = (short) reader.readNumber(2);
                    sprite.dataPoints[11] = (short) reader.readNumber(2);
                    sprite.dataPoints[12] = (short) reader.readNumber(2);
                    sprite.dataPoints[13] = (short) reader.readNumber(2);
                    sprite.dataPoints[14] = reader.readByte();
                    sprite.dataPoints[15] = reader.readByte();
                    sprite.kind = 0;
                    sprite.frames = pickSpriteImage(sprite.dataPoints[0], sprite.dataPoints[4]);
                    sprite.play(sprite.dataPoints[5], -1, false);
                    sprite.addFlags(sprite.dataPoints[6]);
                    sprite.drawLayer = sprite.dataPoints[7];
                    drawable++;
                    break;
                }
                case 13: {
                    sprite.dataPoints[4] = reader.readByte();
                    sprite.dataPoints[5] = reader.readByte();
                    sprite.dataPoints[6] = reader.readNumber(4);
                    sprite.dataPoints[7] = reader.readByte();
                    sprite.dataPoints[8] = reader.readByte();
                    sprite.dataPoints[9] = (short) reader.readNumber(2);
                    sprite.kind = 0;
                    sprite.frames = pickSpriteImage(sprite.dataPoints[0], sprite.dataPoints[4]);
                    sprite.play(sprite.dataPoints[5], -1, false);
                    sprite.addFlags(sprite.dataPoints[6]);
                    sprite.drawLayer = sprite.dataPoints[7];
                    drawable++;
                    break;
                }
                case 20: {
                    sprite.dataPoints[4] = (short) reader.readNumber(2);
                    sprite.dataPoints[5] = (short) reader.readNumber(2);
                    sprite.dataPoints[6] = reader.readByte();
                    sprite.kind = 3;
                    sprite.frames = null;
                    // Zones have no art (kind 3). Mode 2 zones are walls and mark their pixel
                    // rectangle {x, y, width, height}. The first mode 4 zone becomes defaultFocus.
                    if (sprite.dataPoints[6] == 2) {
                        area[0] = sprite.dataPoints[2];
                        area[1] = sprite.dataPoints[3];
                        area[2] = sprite.dataPoints[4];
                        area[3] = sprite.dataPoints[5];
                        markBlocked(area);
                    } else if (sprite.dataPoints[6] == 4 && defaultFocus == -1) {
                        defaultFocus = sprite.dataPoints[1];
                    }
                    break;
                }
                case 21: {
                    // Routes (kind 4) hold twelve waypoint ids in dataPoints[4..15], -1 for
                    // unused, a mode in [16] and a wait in [17]. pathStep -1 makes the first step
                    // of a looping or run-once route go to waypoint 0, and pathDir 1 starts a
                    // back-and-forth route forward.
                    for (int j = 0; j < 12; j++) {
                        sprite.dataPoints[j + 4] = (short) reader.readNumber(2);
                    }
                    sprite.dataPoints[16] = reader.readByte();
                    sprite.dataPoints[17] = (short) reader.readNumber(2);
                    sprite.kind = 4;
                    sprite.frames = null;
                    sprite.pathStep = -1;
                    sprite.pathDir = 1;
                    break;
                }
                default: {
                    break;
                }
            }
            // Every record is stored, including zones and routes, which are not drawn.
            sprites[count] = sprite;
            count++;
        }
        reader.buffer = null;
        // Second pass over all stored records. drawOrder is sized from the drawable count of the
        // first pass.
        if (drawable != 0) {
            drawOrder = new int[drawable];
            int order = 0;
            int[] rect = GameScreen.rectBuffer;
            for (int i = 0; sprites[i] != null; ++i) {
                clearPickup(i);
                int type = sprites[i].dataPoints[0];
                // Type 7 items with dataPoints[9] above 0 are dropped at a random free point. The
                // area is the whole map when dataPoints[10] is -1, and otherwise the rectangle of
                // the record it names, converted from fixed point to pixels.
                if (type == 7 && sprites[i].dataPoints[9] > 0) {
                    int[] region = new int[4];
                    if (sprites[i].dataPoints[10] == -1) {
                        region[0] = 0;
                        region[1] = 0;
                        region[2] = pixelWidth;
                        region[3] = pixelHeight;
                    } else {
                        sprites[findSpriteIndex(sprites[i].dataPoints[10])].loadDataPoints(region);
                        for (int j = 0; j < 4; ++j) {
                            region[j] >>= 8;
                        }
                    }
                    // Place the item at a random free spot inside its region
                    Sprite sprite = sprites[i];
                    int x = 0;
                    int y = 0;
                    // Rolls until isBlocked reports a free cell, so the region needs at least one
                    // free cell.
                    for (boolean blocked = true; blocked; blocked = isBlocked(x, y)) {
                        x = BaseCanvas.randomRange(region[0], region[0] + region[2]);
                        y = BaseCanvas.randomRange(region[1], region[1] + region[3]);
                    }
                    sprite.setTarget(x << 8, y << 8);
                } else if (type != 1 && type != 3 && type != 8) {
                    // Type 12 nodes: the pending node and unreachable ones show sequence 0, the
                    // others sequence 1 + levelIndex. The pending node is remembered in
                    // pendingSlot so the intro can light it later.
                    if (type == 12) {
                        int level = sprites[i].dataPoints[8];
                        int id = sprites[i].dataPoints[9];
                        if (level == GameScreen.pendingCategory && id == GameScreen.pendingId || !isNodeReachable(level, id)) {
                            if (level == GameScreen.pendingCategory && id == GameScreen.pendingId) {
                                pendingSlot = sprites[i].dataPoints[1];
                            }
                            sprites[i].play(0, -1, false);
                        } else {
                            sprites[i].play(1 + GameScreen.levelIndex, -1, false);
                        }
                    } else if (type == 13) {
                        int level = sprites[i].dataPoints[8];
                        int id = sprites[i].dataPoints[9];
                        if (level == GameScreen.pendingCategory && id == GameScreen.pendingId || !isNodeReachable(level, id)) {
                            if (level == GameScreen.pendingCategory && id == GameScreen.pendingId) {
                                for (int j = 0; j < 10; j++) {
                                    if (slotQueue[j] == -1) {
                                        slotQueue[j] = sprites[i].dataPoints[1];
                                        break;
                                    }
                                }
                            }
                            sprites[i].play(sprites[i].sequenceIndex / 2 << 1, -1, false);
                        } else {
                            sprites[i].play((sprites[i].sequenceIndex / 2 << 1) + 1, -1, false);
                        }
                    } else if (type == 11) {
                        int level = GameScreen.levelIndex;
                        int id = sprites[i].dataPoints[1];
                        if (level == GameScreen.pendingCategory && id == GameScreen.pendingId || !isNodeReachable(level, id)) {
                            sprites[i].play(sprites[i].sequenceIndex / 2 << 1, -1, false);
                        } else {
                            sprites[i].play((sprites[i].sequenceIndex / 2 << 1) + 1, -1, false);
                        }
                    }
                } else {
                    if (type == 1) {
                        // The player's facing quadrant comes from its start sequence when that
                        // lies in 0..11: sequence 6 gives quadrant 2.
                        player = sprites[i];
                        int sequence = player.sequenceIndex;
                        if (sequence >= 0 && sequence <= 11) {
                            player.quadrant = sequence % 4;
                        }
                        // subState 1 puts the player at the position GameScreen holds, when it has
                        // one. subState 8 puts the player on the selected node and enters node-map
                        // state 12.
                        switch (GameScreen.subState) {
                            case 1: {
                                if (GameScreen.hasTarget()) {
                                    setPlayerPosition(GameScreen.targetX, GameScreen.targetY);
                                }
                                state = 0;
                                break;
                            }
                            case 8: {
                                if (GameScreen.levelIndex != -1 && GameScreen.selectionState != -1) {
                                    targetSprite = sprites[findSpriteIndex(GameScreen.selectionState)];
                                    setPlayerPosition(targetSprite.targetX, targetSprite.targetY);
                                }
                                state = 12;
                                break;
                            }
                            default:
                                break;
                        }
                        // Scroll is set now, so the first frame already follows the player.
                        updateScroll();
                    }
                    int linkId = getLinkId(sprites[i]);
                    // Routed movers (types 1, 3 and 8 with a route) are marked solid only when
                    // their route is mode 3, at the position they start from.
                    if (linkId != -1 && sprites[findSpriteIndex(linkId)].dataPoints[16] == 3) {
                        // Route mode 3: start at a random waypoint of the route
                        Sprite sprite = sprites[i];
                        Sprite route = sprites[findSpriteIndex(getLinkId(sprite))];
                        if (route.dataPoints[16] == 3) {
                            int step;
                            do {
                                // Picks a random waypoint slot that holds an id and starts the
                                // sprite at the centre of the tile under that waypoint's rectangle
                                // centre.
                                step = BaseCanvas.randomRange(0, 12);
                            } while (route.dataPoints[step + 4] == -1);
                            Sprite waypoint = sprites[findSpriteIndex(route.dataPoints[step + 4])];
                            int x = snapX(waypoint.dataPoints[2] + (waypoint.dataPoints[4] >> 1));
                            int y = snapY(waypoint.dataPoints[3] + (waypoint.dataPoints[5] >> 1));
                            route.pathStep = step;
                            sprite.setTarget(x << 8, y << 8);
                        }
                        sprites[i].fillPointsOffset(area, 0, sprites[i].targetX >> 8, sprites[i].targetY >> 8);
                        markBlocked(area);
                    }
                }
                // Types 0 to 13 are drawable: their bounds height is kept for marker placement,
                // and their index joins drawOrder.
                if (type == 0 || type == 1 || type == 2 || type == 3 || type == 4 || type == 5 || type == 6
                        || type == 7 || type == 8 || type == 9 || type == 10 || type == 11 || type == 12
                        || type == 13) {
                    sprites[i].fillBounds(rect);
                    spriteHeights[i] = rect[3] - rect[1];
                    drawOrder[order] = i;
                    order++;
                }
            }
        }
        BaseCanvas.closePack();
        // Pointer sprite for touched objects, playing sequence 10 of images[5].
        this.pointerSprite = new Sprite(GameScreen.images[5], 0, 0, 0);
        this.pointerSprite.play(10, -1, false);
    }

    /**
     * Types 51 and up are all handled as 65535, whose art comes from the mini game. Lower types
     * pass unchanged.
     */
    private static int normalizeType(int type) {
        if (type >= 51) {
            return 65535;
        }
        return type;
    }

    /**
     * Chooses the frame set for a record type. variant is the art index read from the record; for
     * some types it offsets into GameScreen.altSprites. Types with no case, such as zones and
     * routes, return null.
     */
    private FrameSet pickSpriteImage(int type, int variant) {
        switch (normalizeType(type)) {
            case 0:
            case 6: {
                return GameScreen.altSprites[0 + variant];
            }
            case 1: {
                return GameScreen.altSprites[6 + variant];
            }
            case 2: {
                return GameScreen.altSprites[10];
            }
            case 3:
            case 8: {
                return GameScreen.altSprites[6 + variant];
            }
            case 4: {
                return GameScreen.altSprites[5];
            }
            case 5: {
                return GameScreen.shopFrames[0];
            }
            case 13:
            case 12: {
                return GameScreen.altSprites[14];
            }
            case 11: {
                return GameScreen.altSprites[13];
            }
            case 10: {
                return GameScreen.altSprites[10 + variant];
            }
            case 7: {
                return GameScreen.images[8];
            }
            case 9: {
                return GameScreen.images[5];
            }
            case 50: {
                return GameScreen.images[variant];
            }
            case 65535: {
                return GameScreen.miniGame.getFrameSet(variant);
            }
        }
        return null;
    }

    private static int findSpriteIndex(int id) {
        // Returns -1 for an unknown id. Callers that index the sprite table with the result then
        // fail. The bound is tested first, so a full table ends the scan too.
        for (int i = 0; i < sprites.length && !(sprites[i] == null); ++i) {
            if (sprites[i].dataPoints[1] != id) continue;
            return i;
        }
        return -1;
    }

    /**
     * Removes the sprite's action path and its layer 0 marker.
     */
    private void clearPickup(int index) {
        pickupIds[index] = -1;
        slotCodes[0][index] = -1;
    }

    /**
     * Copies quest sprite state to or from GameScreen slots. Slot 0 is the sprite named by
     * activeQuest[5] on level activeQuest[4], slot 1 the hand-in sprite from activeQuest[7..8],
     * and slots 2 to 7 the six task sprites. Mode 0 saves, mode 1 restores, and other modes do
     * nothing. An id of -1 passes null.
     */
    final void syncEventSprites(int mode) {
        if (!(GameScreen.activeQuestId == -1 || GameScreen.activeQuest == null)) {
            Sprite sprite;
            int row;
            if (GameScreen.activeQuest[4] == GameScreen.currentLevel) {
                sprite = GameScreen.activeQuest[5] != -1 ? sprites[findSpriteIndex(GameScreen.activeQuest[5])] : null;
                if (mode == 0) {
                    GameScreen.saveSlot(0, sprite);
                } else if (mode == 1) {
                    GameScreen.restoreSlot(0, sprite);
                }
            }
            if (GameScreen.activeQuest[7] == GameScreen.currentLevel) {
                sprite = GameScreen.activeQuest[8] != -1 ? sprites[findSpriteIndex(GameScreen.activeQuest[8])] : null;
                if (mode == 0) {
                    GameScreen.saveSlot(1, sprite);
                } else if (mode == 1) {
                    GameScreen.restoreSlot(1, sprite);
                }
            }
            for (row = 0; row < 6; ++row) {
                if (GameScreen.questTasks[row] == null || GameScreen.questTasks[row][11] != GameScreen.currentLevel) continue;
                sprite = GameScreen.questTasks[row][12] != -1 ? sprites[findSpriteIndex(GameScreen.questTasks[row][12])] : null;
                if (mode == 0) {
                    GameScreen.saveSlot(row + 2, sprite);
                    continue;
                }
                if (mode != 1) continue;
                GameScreen.restoreSlot(row + 2, sprite);
            }
        }
    }

    private void tryFocus(int level, int id) {
        // The first focus of a tick is kept. A target on another level points at this level's
        // default focus instead, while finalIndex still records the target's level.
        if (focusId != -1 || focusSlot != -1) {
            return;
        }
        if (GameScreen.currentLevel == level) {
            focusId = level;
            focusSlot = id;
        } else {
            focusId = GameScreen.currentLevel;
            focusSlot = defaultFocus;
        }
        GameScreen.finalIndex = level;
    }

    /**
     * Binds marker codes to pool sprites for both layers. A cleared code frees its pool sprite, a
     * new code takes the first pool sprite whose sequenceIndex is -1, and a changed code replays
     * the bound sprite. When all ten pool sprites of a layer are busy, the code stays unbound and
     * is tried again on the next tick.
     */
    private void updateSlots() {
        for (int i = 0; i < 2; ++i) {
            for (int j = 0; j < 277; ++j) {
                if (slotCodes[i][j] == -1) {
                    if (slotIndexes[i][j] != -1) {
                        setSlotSprite(i, slotIndexes[i][j], -1);
                        slotIndexes[i][j] = -1;
                    }
                    continue;
                }
                // Timers start at -1, which is not 0, so untimed layer 0 codes run down into
                // negative values without hitting 0. A layer 1 code set with time 3 sees 3, 2, 1,
                // 0 and expires on its fourth tick.
                if (this.slotTimers[i][j]-- == 0) {
                    this.slotCodes[i][j] = -1;
                    return;
                }
                if (this.slotIndexes[i][j] == -1) {
                    // Take the first unused slot sprite
                    byte free = -1;
                    for (byte k = 0; k < 10; ++k) {
                        Sprite sprite = this.slotSprites[i][k];
                        if (sprite.sequenceIndex != -1) continue;
                        free = k;
                        break;
                    }
                    this.slotIndexes[i][j] = free;
                    if (this.slotIndexes[i][j] != -1) {
                        this.setSlotSprite(i, this.slotIndexes[i][j], this.slotCodes[i][j]);
                    }
                    continue;
                }
                // The byte cast compares the stored code with the pool sprite's current sequence.
                if (this.slotCodes[i][j] != (byte) this.slotSprites[i][this.slotIndexes[i][j]].sequenceIndex) {
                    this.setSlotSprite(i, this.slotIndexes[i][j], this.slotCodes[i][j]);
                }
            }
        }
    }

    private void setSlotSprite(int layer, int slot, int sequence) {
        this.slotSprites[layer][slot].play(sequence, -1, false);
    }

    /**
     * Draws an object's marker at its top edge, using spriteHeights. If that would fall above y 0,
     * the marker moves 20 pixels left and sits at the object's own y.
     */
    private void drawSlot(Graphics graphics, int index, int layer, int offsetX, int offsetY) {
        if (slotCodes[layer][index] == -1 || slotIndexes[layer][index] == -1) {
            return;
        }
        Sprite sprite = this.slotSprites[layer][this.slotIndexes[layer][index]];
        int x = sprites[index].posX;
        int y = sprites[index].posY - this.spriteHeights[index];
        if (y < 0) {
            x -= 20;
            y = sprites[index].posY;
        }
        sprite.setPosition(x, y);
        sprite.paint(graphics, offsetX, offsetY);
        sprite.update();
    }

    /**
     * A node is reachable when it is unlocked, or when it lies on the current level and its
     * dataPoints[8] is at most 0. A locked node of another level is never reachable.
     */
    private boolean isNodeReachable(int level, int id) {
        if (GameScreen.isUnlocked(level, id)) {
            return true;
        }
        if (GameScreen.levelIndex == level) {
            if (sprites[findSpriteIndex(id)].dataPoints[8] <= 0) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Draws random slots of the level's row of spawnTable until one holds an id.
     */
    private int pickSpawnSlot(int level) {
        int spawnId = -1;
        while (spawnId == -1) {
            spawnId = this.spawnTable[level][BaseCanvas.randomRange(0, 10)];
        }
        return spawnId;
    }

    // Returns true when the player's bounds at (x, y) leave the map or hit a wall or an object
    private boolean isMoveBlocked(int x, int y) {
        // The player's bounds at the candidate point must lie inside the map in fixed point. The
        // tile test uses only the cell under (x, y), not the whole bounds, and a cell past a
        // layer's data length is ignored for that layer.
        int[] bounds = new int[4];
        int[] other = new int[4];
        player.fillPointsFixed(bounds, 0, x, y);
        if (bounds[0] < 0 || bounds[0] + bounds[2] > this.pixelWidth << 8 || bounds[1] < 0 || bounds[1] + bounds[3] > this.pixelHeight << 8) {
            return true;
        }
        int cell = (y >> 8) / this.tileHeight * this.columns + (x >> 8) / this.tileWidth;
        byte attribute = 0;
        for (int i = 0; i < this.layerCount; ++i) {
            int tile;
            if (cell <= this.layerData[i].length - 1 && (tile = this.layerData[i][cell] & 0xFF) != 255) {
                attribute = this.paletteMaps[i][tile];
            }
        }
        if (attribute == 16) {
            return true;
        }
        // Objects block when they are not hidden, not routes, not the player and inside the
        // visibility window. Zones use their rectangle only in mode 2; zones of other modes are
        // tested with the cleared rectangle.
        for (int i = 0; i < sprites.length && sprites[i] != null; ++i) {
            Sprite sprite = sprites[i];
            if (sprite != null && !sprite.hasFlag(Integer.MIN_VALUE) && sprite.kind != 4
                    && sprite.dataPoints[1] != this.player.dataPoints[1] && this.spriteVisible[i]) {
                sprite.snapToTarget();
                GameScreen.clearRect(other);
                if (sprite.kind == 3) {
                    if (sprite.dataPoints[6] == 2) {
                        sprite.loadDataPoints(other);
                    }
                } else {
                    sprite.fillPivotPoints(other, 0);
                }
                if (GameScreen.overlapsWithMode(bounds, other, false)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Finds the first object the player overlaps, switches between walk states 0 and 1 on mode 1
     * zones, and sets the player's touch marker. On an action press while standing still, it runs
     * the touched object's interaction, which mostly opens a dialog and moves to a waiting state
     * through setState.
     */
    private void checkTriggers() {
        int[] bounds = new int[4];
        int[] other = new int[4];
        this.player.fillPivotPoints(bounds, 0);
        this.hitId = -1;
        for (int i = 0; i < sprites.length && sprites[i] != null; ++i) {
            Sprite sprite = sprites[i];
            // Zones count only in modes 1 and 4. Routes, hidden objects, the player and sprites
            // outside the window are skipped.
            if (sprite != null && !sprite.hasFlag(Integer.MIN_VALUE)
                    && (sprite.kind != 3 || sprite.dataPoints[6] == 1 || sprite.dataPoints[6] == 4)
                    && sprite.kind != 4 && sprite != this.player && this.spriteVisible[i]) {
                sprite.snapToTarget();
                GameScreen.clearRect(other);
                if (sprite.kind == 3) {
                    sprite.loadDataPoints(other);
                    switch (sprite.dataPoints[6]) {
                        // A mode 1 zone switches free walk to vertical walk while the player
                        // overlaps it, and back when not. With two such zones, the later one in
                        // the table decides.
                        case 1: {
                            if (GameScreen.overlapsWithMode(bounds, other, false)) {
                                if (this.state == 0) {
                                    this.state = 1;
                                }
                                break;
                            }
                            if (this.state == 1) {
                                this.state = 0;
                            }
                            break;
                        }
                        case 4: {
                            if (this.hitId == -1 && GameScreen.overlapsWithMode(bounds, other, false)) {
                                this.hitId = sprite.dataPoints[1];
                            }
                            break;
                        }
                        default:
                            break;
                    }
                } else {
                    if (sprite.dataPoints[0] == 7) {
                        // Items (type 7) use a fixed 30 by 20 pixel box centred on their position
                        // in place of their art bounds. Other objects use pivot set 1.
                        other[0] = sprite.targetX - 3840;
                        other[1] = sprite.targetY - 2560;
                        other[2] = 7680;
                        other[3] = 5120;
                    } else {
                        sprite.fillPivotPoints(other, 1);
                    }
                    if (this.hitId == -1 && GameScreen.overlapsWithMode(bounds, other, false)) {
                        this.hitId = sprite.dataPoints[1];
                    }
                }
            }
        }
        // Touching an item shows marker 46 over the player, and a mode 4 zone shows marker 47.
        if (this.hitId != -1) {
            int index = findSpriteIndex(this.hitId);
            switch (sprites[index].dataPoints[0]) {
                case 7: {
                    this.slotCodes[0][findSpriteIndex(this.player.dataPoints[1])] = 46;
                    break;
                }
                case 20: {
                    if (sprites[index].dataPoints[6] == 4) {
                        this.slotCodes[0][findSpriteIndex(this.player.dataPoints[1])] = 47;
                    }
                    break;
                }
                default:
                    break;
            }
        }
        // Action only works while standing still. A pickup path set for the object takes the place
        // of its own interaction.
        if (!this.moving && GameScreen.isActionPressed(4) && this.hitId != -1) {
            int index = findSpriteIndex(this.hitId);
            if (this.pickupIds[index] != -1) {
                startPath(this.pickupIds[index]);
                this.hitId = -1;
                return;
            }
            Sprite sprite = sprites[index];
            switch (sprite.dataPoints[0]) {
                case 0: {
                    // Type 0: dataPoints[8] is the caption shown and [9] the amount compared with
                    // the currency. Caption -1 means no interaction.
                    GameScreen.mapCaption = sprite.dataPoints[8];
                    GameScreen.bonusValue = sprite.dataPoints[9];
                    if (GameScreen.mapCaption != -1) {
                        // itemCounts[1][0] is the currency, and entering needs at least the bonus
                        // value.
                        if (GameScreen.itemCounts[1][0] >= GameScreen.bonusValue) {
                            GameScreen.showStringId(GameScreen.currentLevel, GameScreen.mapCaption);
                            // If this object is the sprite of an open quest task on this level,
                            // the entry uses gameMode 2 and the task's time (questTasks[i][5]).
                            // Otherwise it uses gameMode 0 with timeValue 1. Both go to state 4,
                            // the entry prompt.
                            int id = this.hitId;
                            if (GameScreen.activeQuestId != -1 && GameScreen.activeQuest != null) {
                                for (int i = 0; i < 6; i++) {
                                    if (GameScreen.taskStates[i] != -1 && GameScreen.taskStates[i] != 1 && GameScreen.taskStates[i] != 3
                                            && GameScreen.questTasks[i] != null && GameScreen.questTasks[i][11] != -1
                                            && GameScreen.questTasks[i][12] != -1
                                            && GameScreen.questTasks[i][11] == GameScreen.currentLevel
                                            && GameScreen.questTasks[i][12] == sprites[findSpriteIndex(id)].dataPoints[1]) {
                                        GameScreen.gameMode = 2;
                                        GameScreen.timeValue = GameScreen.questTasks[i][5];
                                        this.setState(4);
                                        return;
                                    }
                                }
                            }
                            GameScreen.gameMode = 0;
                            GameScreen.timeValue = 1;
                            this.setState(4);
                            return;
                        }
                        GameScreen.showMessageId(584);
                        GameScreen.setIcon(2, 0);
                        return;
                    }
                    break;
                }
                case 3:
                case 8: {
                    // Talking to the active quest's hand-in sprite opens prompt 588, calls
                    // preselectNo(true) and goes to state 11.
                    if (GameScreen.activeQuestId != -1 && GameScreen.activeQuest != null
                            && GameScreen.activeQuest[7] == GameScreen.currentLevel
                            && GameScreen.activeQuest[8] == this.hitId) {
                        GameScreen.showTextDialog(GameScreen.expandString(588), -1, -1, -1, 1, Graphics.HCENTER | Graphics.VCENTER);
                        GameScreen.preselectNo(true);
                        this.setState(11);
                        return;
                    }
                    // Otherwise the speaker name (string dataPoints[8]) goes into loadedString and
                    // the sprite's message is shown and revealed. State 3 then waits for the
                    // dialog.
                    String name;
                    switch (sprite.dataPoints[0]) {
                        case 1: {
                            name = GameScreen.playerName;
                            break;
                        }
                        case 3: {
                            name = GameScreen.getString(sprite.dataPoints[8]);
                            break;
                        }
                        case 8: {
                            name = GameScreen.getString(sprite.dataPoints[8]);
                            break;
                        }
                        default: {
                            name = null;
                            break;
                        }
                    }
                    GameScreen.loadedString = name;
                    GameScreen.showText(GameScreen.expandString(sprite.messageId));
                    GameScreen.startTextReveal();
                    this.setState(3);
                    return;
                }
                case 4: {
                    // Type 4 sells item dataPoints[8] for dataPoints[9] currency. With enough
                    // money the offer is shown and state 2 handles the answer; otherwise text 498
                    // is shown with {C} replaced by the price.
                    GameScreen.messageItemId = sprite.dataPoints[8];
                    GameScreen.messageAmount = sprite.dataPoints[9];
                    if (GameScreen.messageItemId != -1) {
                        if (GameScreen.itemCounts[1][0] >= GameScreen.messageAmount) {
                            GameScreen.showStatus(GameScreen.messageItemId, GameScreen.messageAmount);
                            this.setState(2);
                            return;
                        }
                        GameScreen.showText(GameScreen.formatString(498, "{C}", String.valueOf(GameScreen.messageAmount)));
                        GameScreen.setIcon(2, 0);
                        return;
                    }
                    break;
                }
                case 5: {
                    // Type 5 plays sequence 0 with count 1, and state 8 then waits for it to
                    // finish.
                    sprite.play(0, 1, false);
                    this.inputEnabled = false;
                    this.chaseId = this.hitId;
                    this.setState(8);
                    return;
                }
                case 6: {
                    this.setState(9);
                    return;
                }
                case 7: {
                    // Items are given (with dataPoints[11] as the amount) only in gameState 6, but
                    // hidden in any state.
                    if (GameScreen.gameState == 6) {
                        GameScreen.giveItem(sprite.dataPoints[8], sprite.dataPoints[11], true);
                    }
                    sprite.addFlags(Integer.MIN_VALUE);
                    return;
                }
                case 20: {
                    // Mode 4 zones open exit prompt 59 and enter state 7.
                    if (sprite.dataPoints[6] == 4) {
                        GameScreen.showTextDialog(GameScreen.expandString(59), -1, -1, -1, 1, Graphics.HCENTER | Graphics.VCENTER);
                        GameScreen.preselectNo(true);
                        this.setState(7);
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Replaces the held item. The old one is cleared through clearItem, and the timer restarts at
     * HOLD_TIME. holdActive is set when a quest task of type 2 wants this item (questTasks[i][9]).
     * The item is then registered with giveItem(item, 1, holdActive).
     */
    private void setHeldItem(int item) {
        if (this.heldItem != -1) {
            GameScreen.clearItem(this.heldItem);
            this.holdActive = false;
        }
        this.heldItem = item;
        this.holdTimer = HOLD_TIME;
        if (!(GameScreen.activeQuestId == -1 || GameScreen.activeQuest == null || GameScreen.questTasks == null)) {
            for (int i = 0; i < 6; ++i) {
                if (GameScreen.questTasks[i] == null || GameScreen.questTasks[i][2] != 2
                        || GameScreen.questTasks[i][9] != this.heldItem) continue;
                this.holdActive = true;
            }
        }
        GameScreen.giveItem(this.heldItem, 1, this.holdActive);
    }

    private void setPlayerPosition(int x, int y) {
        player.setTarget(x, y);
    }

    /**
     * Keeps one level of history. Going 0 to 2 to 3 still returns to 0 only because state 3 is
     * entered by plain assignment.
     */
    private void setState(int next) {
        this.previousState = this.state;
        this.state = next;
    }

    /**
     * Advances one NPC per tick. A type 3 NPC with dataPoints[12] of 1 restarts a random animation
     * when the last one has finished. A routed sprite whose route is not mode 3 walks its path,
     * waits at each waypoint and plans the next. A sprite the player is touching stands still, and
     * one whose run-once route ended (pathDone) keeps its last frame.
     */
    private void updateNpc(Sprite sprite) {
        if (isChasing(sprite)) {
            if (sprite.isFinished()) {
                randomizeWalk(sprite);
            }
        }
        if (getLinkId(sprite) != -1) {
            Sprite route = sprites[findSpriteIndex(getLinkId(sprite))];
            if (route.dataPoints[16] != 3) {
                boolean walking;
                if (sprite.dataPoints[1] == this.hitId) {
                    walking = false;
                } else {
                    if (sprite.pathDone) {
                        return;
                    }
                    boolean done;
                    if (followPath(sprite)) {
                        // Path finished: wait, then head for the next waypoint of the route
                        if (sprite.waitTimer-- < 0) {
                            // waitTimer-- < 0 lets a wait of 5 pass on the seventh tick (5 down to
                            // -1). nextWaypoint resets waitTimer even when it fails, so a failed
                            // plan shows idle frames and is retried only after another full wait.
                            if (nextWaypoint(sprite)) {
                                done = sprite.pathDone;
                            } else {
                                done = true;
                            }
                        } else {
                            done = true;
                        }
                    } else {
                        done = sprite.pathDone;
                    }
                    walking = !done;
                }
                setWalkFrame(sprite, walking);
            }
        }
    }

    // Moves the sprite one step along its path; returns true when it has no path left
    private boolean followPath(Sprite sprite) {
        // No path means finished. hidden is cleared so the next path starts by aiming at its first
        // node.
        if (sprite.pathPoints == null) {
            sprite.hidden = false;
            return true;
        }
        // The first call aims at the current node. The nodes are stored in reverse, and
        // pathIndex counts down to 0, the final target.
        if (!sprite.hidden) {
            sprite.nodeX = sprite.pathPoints[sprite.pathIndex << 1];
            sprite.nodeY = sprite.pathPoints[(sprite.pathIndex << 1) + 1];
            sprite.setDirection(sprite.nodeX - sprite.targetX > 0 ? 1 : (sprite.nodeX - sprite.targetX == 0 ? 0 : -1),
                    sprite.nodeY - sprite.targetY > 0 ? 1 : (sprite.nodeY - sprite.targetY == 0 ? 0 : -1));
            sprite.hidden = true;
            return false;
        }
        // On reaching a node the index moves toward entry 0. Stepping past 0 drops the path and
        // stops the sprite.
        if (sprite.targetX == sprite.nodeX && sprite.targetY == sprite.nodeY) {
            sprite.pathIndex--;
            if (sprite.pathIndex < 0) {
                sprite.pathPoints = null;
                sprite.setDirection(0, 0);
                sprite.hidden = false;
                return true;
            }
            sprite.nodeX = sprite.pathPoints[sprite.pathIndex << 1];
            sprite.nodeY = sprite.pathPoints[(sprite.pathIndex << 1) + 1];
            sprite.setDirection(sprite.nodeX - sprite.targetX > 0 ? 1 : (sprite.nodeX - sprite.targetX == 0 ? 0 : -1),
                    sprite.nodeY - sprite.targetY > 0 ? 1 : (sprite.nodeY - sprite.targetY == 0 ? 0 : -1));
            return false;
        }
        boolean blocked;
        if (sprite.dataPoints[0] == 1) {
            blocked = false;
        } else {
            // Stop while the next step would run into the player
            int[] bounds = new int[4];
            // The result goes into mirrored, which also makes setWalkFrame show idle frames while
            // the sprite waits.
            int[] next = new int[4];
            this.player.fillPivotPoints(bounds, 0);
            sprite.fillPointsFixed(next, 0, sprite.targetX + sprite.dirX * getSpeed(sprite),
                    sprite.targetY + sprite.dirY * getSpeed(sprite));
            if (GameScreen.overlapsWithMode(bounds, next, false)) {
                sprite.mirrored = true;
            } else {
                sprite.mirrored = false;
            }
            blocked = sprite.mirrored;
        }
        if (!blocked) {
            // Moves by speed per axis and snaps onto the node once it is reached or passed.
            // Example: x 2048, node 2300 and speed 512 give 2560, past the node, so x becomes
            // 2300.
            int speed = getSpeed(sprite);
            sprite.targetX += sprite.dirX * speed;
            sprite.targetY += sprite.dirY * speed;
            if ((sprite.dirX < 0 && sprite.targetX < sprite.nodeX) || (sprite.dirX >= 0 && sprite.targetX >= sprite.nodeX)) {
                sprite.targetX = sprite.nodeX;
            }
            if ((sprite.dirY < 0 && sprite.targetY < sprite.nodeY) || (sprite.dirY >= 0 && sprite.targetY >= sprite.nodeY)) {
                sprite.targetY = sprite.nodeY;
            }
        }
        return false;
    }

    // Picks the next waypoint of the sprite's route and plans a path to it; returns true if a path was built
    private boolean nextWaypoint(Sprite sprite) {
        // The wait before the next plan is reset from the route's dataPoints[17] on every call,
        // whether the plan succeeds or not.
        Sprite route = sprites[findSpriteIndex(getLinkId(sprite))];
        sprite.waitTimer = route.dataPoints[17];
        int step = -1;
        // Route modes: 0 loops through the waypoints, 1 goes back and forth, 2 picks a different
        // random waypoint, and 4 runs once and then sets pathDone. Mode 3 and unknown modes leave
        // step at -1 and plan nothing. Example for mode 1 with waypoints in slots 0 to 2: going
        // forward from slot 2, slot 3 is empty, so the direction flips and the next step is slot
        // 1.
        switch (route.dataPoints[16]) {
            case 0: {
                step = route.pathStep + 1;
                if (step >= 12 || route.dataPoints[step + 4] == -1) {
                    step = 0;
                }
                break;
            }
            case 1: {
                step = route.pathStep + route.pathDir;
                if (step < 12 && route.dataPoints[step + 4] != -1) {
                    if (step < 0) {
                        route.pathDir = 1;
                        step = route.pathStep + route.pathDir;
                    }
                } else {
                    route.pathDir = -1;
                    step = route.pathStep + route.pathDir;
                }
                break;
            }
            case 2: {
                do {
                    step = BaseCanvas.randomRange(0, 12);
                } while (step == route.pathStep || route.dataPoints[step + 4] == -1);
                break;
            }
            case 4: {
                step = route.pathStep + 1;
                if (step >= 12 || route.dataPoints[step + 4] == -1) {
                    sprite.pathDone = true;
                    return false;
                }
                break;
            }
            default:
                break;
        }
        if (step < 0) {
            return false;
        }
        route.pathStep = step;
        Sprite waypoint = sprites[findSpriteIndex(route.dataPoints[step + 4])];
        // The goal is the centre of the tile under the waypoint rectangle's centre, in pixels.
        int spX = snapX(waypoint.dataPoints[2] + (waypoint.dataPoints[4] >> 1));
        int spY = snapY(waypoint.dataPoints[3] + (waypoint.dataPoints[5] >> 1));
        sprite.pathIndex = -1;
        sprite.pathPoints = null;
        int x0 = (sprite.targetX >> 8) / tileWidth;
        int y0 = (sprite.targetY >> 8) / tileHeight;
        int x2 = spX / tileWidth;
        int y2 = spY / tileHeight;
        // No plan when the sprite is already in the goal tile or when the goal cell is blocked.
        // pathPoints then stays null, and followPath reports the path as finished.
        if (x0 == x2 && y0 == y2) {
            return false;
        }
        if (isBlocked(spX, spY)) {
            return false;
        }
        // Searches the tile grid from the sprite's current tile. A length of 0 means no route was
        // found.
        pathFinder.search(x0, y0, sprite.quadrant, x2, y2);
        int length = pathFinder.getLength();
        if (length == 0) {
            return false;
        }
        // Drop leading and trailing nodes that do not change direction relative to the ends
        int first;
        // first becomes the first search index whose next node lies on the same side of the goal
        // on both axes. last is found the same way from the end, compared with the sprite's own
        // position.
        for (first = 0; first < length - 1; first++) {
            int ax = pathFinder.getX(first) * tileWidth + (tileWidth >> 1);
            int ay = pathFinder.getY(first) * tileHeight + (tileHeight >> 1);
            int bx = pathFinder.getX(first + 1) * tileWidth + (tileWidth >> 1);
            int by = pathFinder.getY(first + 1) * tileHeight + (tileHeight >> 1);
            if ((ax - spX < 0 ? -1 : 1) == (bx - spX < 0 ? -1 : 1) && (ay - spY < 0 ? -1 : 1) == (by - spY < 0 ? -1 : 1)) {
                break;
            }
        }
        int last;
        for (last = length - 1; last > 0; last--) {
            int ax = pathFinder.getX(last) * tileWidth + (tileWidth >> 1);
            int ay = pathFinder.getY(last) * tileHeight + (tileHeight >> 1);
            int bx = pathFinder.getX(last - 1) * tileWidth + (tileWidth >> 1);
            int by = pathFinder.getY(last - 1) * tileHeight + (tileHeight >> 1);
            if ((ax - (sprite.targetX >> 8) < 0 ? -1 : 1) == (bx - (sprite.targetX >> 8) < 0 ? -1 : 1)
                    && (ay - (sprite.targetY >> 8) < 0 ? -1 : 1) == (by - (sprite.targetY >> 8) < 0 ? -1 : 1)) {
                break;
            }
        }
        // Example: first 1 and last 4 give count 4 and an array of 10 values. Entry 0 is the goal,
        // and entries 1 to 4 are search nodes 1 to 4. pathIndex starts at count, so the sprite
        // first heads for search node last and works down to entry 0.
        int count = last - first + 1;
        if (count < 0) {
            count = 0;
        }
        sprite.pathIndex = count;
        // Entry 0 is the exact waypoint centre. Entries 1..count are the tile centres in reverse
        // search order, all in fixed point.
        sprite.pathPoints = new int[count + 1 << 1];
        sprite.pathPoints[0] = spX << 8;
        sprite.pathPoints[1] = spY << 8;
        for (int i = first; i <= last; i++) {
            sprite.pathPoints[i - first + 1 << 1] = pathFinder.getX(i) * tileWidth + (tileWidth >> 1) << 8;
            sprite.pathPoints[(i - first + 1 << 1) + 1] = pathFinder.getY(i) * tileHeight + (tileHeight >> 1) << 8;
        }
        return true;
    }

    /**
     * Replays the sprite's sequence pair with a coin flip between its even and odd member (from 7,
     * either 6 or 7). The second play argument is drawn by randomRange(5, 16).
     */
    private static void randomizeWalk(Sprite sprite) {
        sprite.play(0 + ((sprite.sequenceIndex / 2) << 1) + (BaseCanvas.randomRange(0, 100) < 50 ? 0 : 1), BaseCanvas.randomRange(5, 16), false);
    }

    /**
     * Parses script entry scriptId of pack /46 into the path and step index without running
     * anything. All 16-bit values are little-endian. Layout: a path-count byte; per path its id
     * and step count; then every step in order, as an op byte, a flag byte, two more bytes for ops
     * 2 and 3 (the sprite id for op 2), a frame count, and per frame a 16-bit tick, a
     * command-count byte and the commands, each an opcode byte plus arguments.
     */
    final void loadScript() {
        if (scriptId == -1) {
            return;
        }
        BaseCanvas.openPack("/46");
        byte[] data = BaseCanvas.readPackEntry(scriptId);
        totalSteps = 0;
        short offset = 1;
        pathCount = data[0];
        pathStarts = new short[pathCount];
        pathLengths = new byte[pathCount];
        for (int path = 0; path < pathCount; ++path) {
            pathStarts[path] = readShort(data, offset);
            offset = (short) (offset + 2);
            pathLengths[path] = data[offset];
            offset = (short) (offset + 1);
            totalSteps += pathLengths[path];
        }
        stepOffsets = new short[totalSteps + 1];
        stepDone = new boolean[totalSteps];
        stepCounts = new int[totalSteps];
        stepOps = new byte[totalSteps];
        stepFlags = new byte[totalSteps];
        stepStart = new int[totalSteps];
        stepCursor = new int[totalSteps];
        stepEnd = new int[totalSteps];
        stepDx = new int[totalSteps];
        stepDy = new int[totalSteps];
        stepSprites = new Sprite[totalSteps];
        scriptBytes = data;
        int step = 0;
        for (int i = 0; i < pathCount; ++i) {
            for (int j = 0; j < pathLengths[i]; ++j) {
                stepOffsets[step] = offset;
                byte op = data[offset];
                stepOps[step] = op;
                stepFlags[step] = data[offset + 1];
                short pos = (short) (offset + 2);
                if (op == 2 || op == 3) {
                    pos += 2;
                }
                short frames = readShort(data, pos);
                offset = (short) (pos + 2);
                // Only step boundaries are needed here, so frames and commands are walked by
                // skipping their bytes.
                for (int k = 0; k < frames; ++k) {
                    short countPos = (short) (offset + 2);
                    offset = (short) (countPos + 1);
                    byte commands = data[countPos];
                    for (int l = 0; l < commands; ++l) {
                        short opPos = offset;
                        offset++;
                        // Skip each command's argument bytes
                        switch (data[opPos] & 0xFF) {
                            // Argument sizes here must match what stepScript reads. Opcode 105,
                            // for example, reads four shorts, three single bytes, a text-id short
                            // and four more bytes, 17 in all. Opcodes without a case, such as 103,
                            // 113, 114, 120 and 123, take no arguments.
                            case 11:
                            case 12:
                            case 21:
                            case 23:
                            case 24:
                            case 31:
                            case 34:
                            case 38:
                            case 41:
                            case 43:
                            case 44:
                            case 100:
                            case 115:
                            case 127:
                            case 202:
                            case 203: {
                                offset += 4;
                                break;
                            }
                            case 101:
                            case 104: {
                                offset += 5;
                                break;
                            }
                            case 13:
                            case 14:
                            case 119:
                            case 121:
                            case 125:
                            case 204: {
                                offset += 3;
                                break;
                            }
                            case 15:
                            case 22:
                            case 32:
                            case 37:
                            case 116:
                            case 117:
                            case 118:
                            case 126:
                            case 201: {
                                offset += 2;
                                break;
                            }
                            case 35:
                            case 36: {
                                offset += 8;
                                break;
                            }
                            case 39: {
                                offset += 6;
                                break;
                            }
                            case 42:
                            case 102:
                            case 107:
                            case 110:
                            case 111:
                            case 112:
                            case 122:
                            case 124:
                            case 128:
                            case 129:
                            case 200: {
                                offset = (short) (offset + 1);
                                break;
                            }
                            case 105: {
                                offset += 17;
                                break;
                            }
                            default:
                                break;
                        }
                    }
                }
                ++step;
            }
        }
        // End of the last step, so stepEnd is known for it too.
        stepOffsets[totalSteps] = offset;
        BaseCanvas.closePack();
    }

    /**
     * Unbinds a step's sprite and clears its done flag.
     */
    private void clearStep(int step) {
        stepDone[step] = false;
        stepSprites[step] = null;
    }

    /**
     * Starts the path whose id matches and resets each of its steps: counter to -1, so the first
     * stepScript tick is tick 0; cursor at the first frame; end at the next step's offset; zero
     * deltas; and flag bit value 2 cleared. Op 2 steps bind the sprite named in the step header.
     * Returns false, changing nothing, when no path has this id.
     */
    final boolean startPath(int id) {
        for (int i = 0; i < pathCount; ++i) {
            if (pathStarts[i] != id) continue;
            activePathIndex = i;
            int start = 0;
            // The global index of the path's first step is the sum of the lengths before it:
            // lengths 3 and 2 put path 2's steps from index 5.
            for (int j = 0; j < i; ++j) {
                start += pathLengths[j];
            }
            activePathStart = start;
            activePathLength = pathLengths[i];
            messageKey = -1;
            messageDuration = -1;
            messageAltKeys = false;
            for (int j = 0; j < activePathLength; ++j) {
                int step = activePathStart + j;
                clearStep(step);
                stepDone[step] = true;
                stepCounts[step] = -1;
                stepStart[step] = -1;
                stepEnd[step] = stepOffsets[step + 1];
                stepDx[step] = 0;
                stepDy[step] = 0;
                // The step starts with op and flags (2 bytes), ops 2 and 3 add 2 more, and the
                // 2-byte frame count is then skipped. For an op 2 step at offset 40, the sprite id
                // is read at 42 and the cursor lands on 46, the first frame's tick.
                int pos = stepOffsets[step] + 2;
                switch (stepOps[step]) {
                    case 2: {
                        short spriteId = readShort(scriptBytes, pos);
                        pos += 2;
                        int index = findSpriteIndex(spriteId);
                        stepSprites[step] = sprites[index];
                        Sprite sprite;
                        if (preload && (sprite = stepSprites[step]) != null) {
                            sprite.setPosition(sprite.dataPoints[2], sprite.dataPoints[3]);
                            sprite.setTarget(sprite.posX << 8, sprite.posY << 8);
                            sprite.play(sprite.dataPoints[5], -1, true);
                            sprite.lastFrame = 0;
                            sprite.addFlags(sprite.dataPoints[6]);
                        }
                        break;
                    }
                    case 3:
                        pos += 2;
                        break;
                    default:
                        break;
                }
                pos += 2;
                stepCursor[step] = pos;
                stepFlags[step] &= ~2;
            }
            activePathId = id;
            return true;
        }
        return false;
    }

    /**
     * Ends the running path. Its steps lose their sprites, so drawMessages stops drawing them.
     * queuedPath is left for update.
     */
    final void stopPath() {
        activePathIndex = -1;
        int i = 0;
        while (i < activePathLength) {
            clearStep(activePathStart + i);
            ++i;
        }
        activePathId = -1;
    }

    /**
     * Advances the running path one tick and returns true once every step has run all its frames.
     * Each step counts ticks; when its count equals the tick stored at its cursor, it runs that
     * frame's commands and moves the cursor on. Between frames it can add per-tick deltas. A
     * message wait set by command 100 freezes all steps until its key or timer ends it.
     */
    final boolean stepScript() {
        // Message wait: a matching key clears it after pollInput, and a positive duration counts
        // down, so a duration of 1 clears after one tick.
        if (!(messageKey < 0 && messageDuration < 0)) {
            if (checkCondition(messageKey, messageAltKeys)) {
                GameScreen.pollInput();
                clearMessage();
            }
            if (messageDuration > 0 && --messageDuration <= 0) {
                clearMessage();
            }
            return false;
        }
        boolean allFinished = true;
        for (int i = 0; i < activePathLength; ++i) {
            int step = activePathStart + i;
            boolean stepFinished;
            if (stepCursor[step] == -1) {
                stepFinished = true;
            } else {
                // stepCounts starts at -1, so a frame with tick 0 runs on the first call and one
                // with tick 30 on the 31st.
                stepCounts[step]++;
                short frame = readShort(scriptBytes, stepCursor[step]);
                if (stepCounts[step] == frame) {
                    int pos = stepCursor[step] + 2;
                    int commandCount = scriptBytes[pos++] & 0xFF;
                    for (int j = 0; j < commandCount; ++j) {
                        int command = scriptBytes[pos++] & 0xFF;
                        switch (command) {
                            case 11:
                            case 12: {
                                int x = readShort(scriptBytes, pos);
                                pos += 2;
                                short y = readShort(scriptBytes, pos);
                                pos += 2;
                                // Command 11 sets the view's top-left to (x, y) pixels, clamped to
                                // the map. Command 12 centres the view on (x, y) by first
                                // subtracting half of the 240x320 view.
                                if (command == 11) {
                                    this.setScroll((x > this.pixelWidth - 240 ? this.pixelWidth - 240 : x < 0 ? 0 : x) << 8,
                                            (y > this.pixelHeight - 320 ? this.pixelHeight - 320 : y < 0 ? 0 : (int) y) << 8);
                                    break;
                                }
                                if (command == 12) {
                                    x -= 120;
                                    int top = y - 160;
                                    this.setScroll((x > this.pixelWidth - 240 ? this.pixelWidth - 240 : x < 0 ? 0 : x) << 8,
                                            (top > this.pixelHeight - 320 ? this.pixelHeight - 320 : top < 0 ? 0 : top) << 8);
                                }
                                break;
                            }
                            case 13:
                            case 14: {
                                pos++;
                                pos += 2;
                                break;
                            }
                            case 15: {
                                short id = readShort(scriptBytes, pos);
                                pos += 2;
                                this.scrollFocusId = id;
                                break;
                            }
                            case 21: {
                                short x = readShort(scriptBytes, pos);
                                pos += 2;
                                short y = readShort(scriptBytes, pos);
                                pos += 2;
                                // Commands 21 to 24, 200, 201 and 204 act on the step's bound
                                // sprite, so they need a sprite bound by an op 2 step.
                                this.stepSprites[step].setTarget(x << 8, y << 8);
                                break;
                            }
                            case 22: {
                                short sequence = readShort(scriptBytes, pos);
                                pos += 2;
                                this.stepSprites[step].play(sequence, -1, true);
                                break;
                            }
                            case 23:
                            case 202: {
                                int flags = readInt(scriptBytes, pos);
                                pos += 4;
                                this.stepSprites[step].addFlags(flags);
                                break;
                            }
                            case 24:
                            case 203: {
                                int flags = readInt(scriptBytes, pos);
                                pos += 4;
                                this.stepSprites[step].removeFlags(flags);
                                break;
                            }
                            case 31:
                            case 34:
                            case 41:
                            case 43:
                            case 44: {
                                // These opcodes have no effect here; only their argument bytes are
                                // skipped.
                                pos += 4;
                                break;
                            }
                            case 35:
                            case 36: {
                                pos += 8;
                                break;
                            }
                            case 32: {
                                pos += 2;
                                break;
                            }
                            case 37: {
                                pos += 2;
                                break;
                            }
                            case 38: {
                                pos += 2;
                                pos += 2;
                                break;
                            }
                            case 39: {
                                pos += 2;
                                pos += 2;
                                pos += 2;
                                break;
                            }
                            case 100: {
                                // Message wait: a key condition byte, a duration (0 or less waits
                                // for the key alone), and a byte saying whether alternate keys
                                // count.
                                this.messageKey = readByte(scriptBytes, pos++);
                                short duration = readShort(scriptBytes, pos);
                                pos += 2;
                                this.messageDuration = duration > 0 ? (int) duration : -1;
                                this.messageAltKeys = readByte(scriptBytes, pos++) == 1;
                                break;
                            }
                            case 101: {
                                byte level = readByte(scriptBytes, pos++);
                                byte caption = readByte(scriptBytes, pos++);
                                byte bonus = readByte(scriptBytes, pos++);
                                byte time = readByte(scriptBytes, pos++);
                                byte mode = readByte(scriptBytes, pos++);
                                // Command 101 sets level, caption, bonus, time and mode, then
                                // requests a restart with them.
                                GameScreen.currentLevel = level;
                                GameScreen.mapCaption = caption;
                                GameScreen.bonusValue = bonus;
                                GameScreen.timeValue = time;
                                GameScreen.gameMode = mode;
                                GameScreen.restartPressed = true;
                                break;
                            }
                            case 102: {
                                byte sound = scriptBytes[pos++];
                                GameScreen.miniGame.playSound(sound);
                                break;
                            }
                            case 103: {
                                GameScreen.miniGame.stopSound();
                                break;
                            }
                            case 104: {
                                pos += 2;
                                pos += 2;
                                pos++;
                                break;
                            }
                            case 105: {
                                short first = readShort(scriptBytes, pos);
                                pos += 2;
                                short second = readShort(scriptBytes, pos);
                                pos += 2;
                                short third = readShort(scriptBytes, pos);
                                pos += 2;
                                short fourth = readShort(scriptBytes, pos);
                                pos += 2;
                                byte firstFlag = readByte(scriptBytes, pos);
                                pos++;
                                byte secondFlag = readByte(scriptBytes, pos);
                                pos++;
                                GameScreen.showMessageWithType(fourth, first, second, third, secondFlag, firstFlag);
                                byte textMode = readByte(scriptBytes, pos++);
                                short textId = readShort(scriptBytes, pos);
                                pos += 2;
                                GameScreen.setButtonMode(textMode, textId, readByte(scriptBytes, pos++) == 1);
                                if (readByte(scriptBytes, pos++) == 1) {
                                    GameScreen.startTextReveal();
                                }
                                byte icon = readByte(scriptBytes, pos++);
                                byte iconFrame = readByte(scriptBytes, pos++);
                                if (icon != -1) {
                                    GameScreen.setIcon(icon, iconFrame);
                                }
                                break;
                            }
                            case 42:
                            case 107: {
                                pos++;
                                break;
                            }
                            case 110: {
                                GameScreen.startQuest(readByte(scriptBytes, pos++));
                                break;
                            }
                            case 111: {
                                GameScreen.clearFlag(readByte(scriptBytes, pos++));
                                break;
                            }
                            case 112: {
                                GameScreen.markFlag(readByte(scriptBytes, pos++));
                                break;
                            }
                            case 113: {
                                GameScreen.completeQuest();
                                break;
                            }
                            case 114: {
                                GameScreen.giveQuestReward();
                                break;
                            }
                            case 115: {
                                short item = readShort(scriptBytes, pos);
                                pos += 2;
                                short amount = readShort(scriptBytes, pos);
                                pos += 2;
                                GameScreen.giveItem(item, amount, true);
                                break;
                            }
                            case 116: {
                                short id = readShort(scriptBytes, pos);
                                pos += 2;
                                this.queuedPath = id;
                                break;
                            }
                            case 117: {
                                short id = readShort(scriptBytes, pos);
                                pos += 2;
                                GameScreen.markTaskDone(id);
                                break;
                            }
                            case 118: {
                                byte row = readByte(scriptBytes, pos++);
                                byte value = readByte(scriptBytes, pos++);
                                // Sets or clears a whole row of unlocked and achieved flags, all
                                // 14 columns. Clearing also shows text 505.
                                GameScreen.unlocked[row] = value > 0;
                                for (int k = 0; k < 14; k++) {
                                    GameScreen.achievedGrid[row][k] = value > 0;
                                }
                                if (value <= 0) {
                                    GameScreen.showText(GameScreen.expandString(505));
                                }
                                break;
                            }
                            case 119: {
                                byte row = readByte(scriptBytes, pos++);
                                byte column = readByte(scriptBytes, pos++);
                                byte value = readByte(scriptBytes, pos++);
                                GameScreen.achievedGrid[row][column] = value > 0;
                                if (value <= 0) {
                                    GameScreen.showText(GameScreen.expandString(506));
                                }
                                break;
                            }
                            case 120: {
                                GameScreen.saveGame();
                                break;
                            }
                            case 121: {
                                byte flag = readByte(scriptBytes, pos++);
                                short value = readShort(scriptBytes, pos);
                                pos += 2;
                                GameScreen.setPendingPath(flag, value);
                                break;
                            }
                            case 122: {
                                byte level = readByte(scriptBytes, pos++);
                                GameScreen.currentLevel = level;
                                // Command 122 changes level, aims the transition at that level's
                                // cell rectangle and queues state 9 with argument 3.
                                GameScreen.setTransitionTarget(GameScreen.getCellRect(level));
                                GameScreen.queueState(9, 3);
                                GameScreen.pointsBase = 0;
                                break;
                            }
                            case 123: {
                                GameScreen.exitRequested = true;
                                break;
                            }
                            case 124: {
                                GameScreen.saveOnLoad = readByte(scriptBytes, pos++) > 0;
                                break;
                            }
                            case 125: {
                                byte type = readByte(scriptBytes, pos++);
                                short value = readShort(scriptBytes, pos);
                                pos += 2;
                                GameState.pendingType = type;
                                GameState.pendingValue = value;
                                break;
                            }
                            case 126: {
                                short id = readShort(scriptBytes, pos);
                                pos += 2;
                                Sprite sprite = sprites[findSpriteIndex(id)];
                                GameScreen.showMessageId(sprite.messageId);
                                int icon;
                                switch (sprite.dataPoints[0]) {
                                    case 1: {
                                        icon = 4;
                                        break;
                                    }
                                    case 3: {
                                        icon = sprite.dataPoints[13];
                                        break;
                                    }
                                    case 8: {
                                        icon = -1;
                                        break;
                                    }
                                    default: {
                                        icon = -1;
                                        break;
                                    }
                                }
                                GameScreen.setIcon(icon, 0);
                                break;
                            }
                            case 127: {
                                short first = readShort(scriptBytes, pos);
                                pos += 2;
                                short second = readShort(scriptBytes, pos);
                                pos += 2;
                                // Chooses the path to chain: the first id when all quest tasks are
                                // done, otherwise the second.
                                this.queuedPath = GameScreen.allTasksDone ? (int) first : (int) second;
                                break;
                            }
                            case 128: {
                                GameScreen.hasBonus = readByte(scriptBytes, pos++) > 0;
                                break;
                            }
                            case 129: {
                                GameScreen.mapTipPending = readByte(scriptBytes, pos++) > 0;
                                break;
                            }
                            case 200: {
                                byte count = scriptBytes[pos++];
                                // A count of n becomes repeatsLeft n - 1.
                                this.stepSprites[step].repeatsLeft = count - 1;
                                break;
                            }
                            case 201: {
                                short id = readShort(scriptBytes, pos);
                                pos += 2;
                                this.stepSprites[step].messageId = id;
                                break;
                            }
                            case 204: {
                                byte code = readByte(scriptBytes, pos++);
                                short time = readShort(scriptBytes, pos);
                                pos += 2;
                                // Timed layer 1 marker on the step's sprite, with code and tick
                                // count for updateSlots.
                                int index = findSpriteIndex(this.stepSprites[step].dataPoints[1]);
                                this.slotCodes[1][index] = code;
                                this.slotTimers[1][index] = time;
                                break;
                            }
                            default:
                                break;
                        }
                    }
                    // After a frame runs, the deltas are zeroed and stepStart records the frame
                    // just run. The cursor moves to the next frame, or becomes -1 at the step's
                    // end. A step that ends this way still reports unfinished for this tick and
                    // finished from the next one.
                    this.stepDx[step] = 0;
                    this.stepDy[step] = 0;
                    this.stepStart[step] = this.stepCursor[step];
                    if (pos >= this.stepEnd[step]) {
                        this.stepCursor[step] = -1;
                    } else {
                        this.stepCursor[step] = pos;
                        int tick = this.stepCounts[step];
                        short nextFrame = readShort(scriptBytes, pos);
                        // Spread a following move command over the frames until it runs
                        switch (this.stepOps[step]) {
                            // The lookahead reads only the next frame's first command, at pos + 3,
                            // after its 2-byte tick and 1-byte count. Example: scrollX 0, a target
                            // x of 120 pixels, the next tick at 30 and the current tick at 10 give
                            // stepDx = (120 << 8) / 20 = 1536. Nineteen in-between ticks bring
                            // scrollX to 29184, and command 11 then sets 30720 exactly.
                            case 1: {
                                if (pos + 3 < this.stepEnd[step] && (scriptBytes[pos + 3] == 11 || scriptBytes[pos + 3] == 12)) {
                                    int x = readShort(scriptBytes, pos + 4);
                                    int y = readShort(scriptBytes, pos + 6);
                                    if (scriptBytes[pos + 3] == 12) {
                                        x -= 120;
                                        y -= 160;
                                    }
                                    int clampedX = x > this.pixelWidth - 240 ? this.pixelWidth - 240 : x < 0 ? 0 : x;
                                    int clampedY = y > this.pixelHeight - 320 ? this.pixelHeight - 320 : y < 0 ? 0 : y;
                                    this.stepDx[step] = ((clampedX << 8) - this.scrollX) / (nextFrame - tick);
                                    this.stepDy[step] = ((clampedY << 8) - this.scrollY) / (nextFrame - tick);
                                }
                                break;
                            }
                            case 2: {
                                if (pos + 3 < this.stepEnd[step] && scriptBytes[pos + 3] == 21) {
                                    short x = readShort(scriptBytes, pos + 4);
                                    short y = readShort(scriptBytes, pos + 6);
                                    this.stepDx[step] = ((x << 8) - this.stepSprites[step].targetX) / (nextFrame - tick);
                                    this.stepDy[step] = ((y << 8) - this.stepSprites[step].targetY) / (nextFrame - tick);
                                }
                                break;
                            }
                            default:
                                break;
                        }
                    }
                } else if ((stepFlags[step] & 1) != 0) {
                    // Between frames, flag bit value 1 makes op 1 steps move the camera and op 2
                    // steps move their sprite by the stored deltas.
                    switch (stepOps[step]) {
                        case 1: {
                            this.scrollX += this.stepDx[step];
                            this.scrollY += this.stepDy[step];
                            break;
                        }
                        case 2: {
                            this.stepSprites[step].targetX += this.stepDx[step];
                            this.stepSprites[step].targetY += this.stepDy[step];
                            break;
                        }
                        default:
                            break;
                    }
                }
                stepFinished = false;
            }
            // allFinished stays true only if every step of the path reported finished.
            allFinished &= stepFinished;
        }
        if (allFinished) {
            return true;
        }
        return false;
    }

    /**
     * Drops the message wait and resets GameScreen's dialog type.
     */
    private void clearMessage() {
        this.messageKey = -1;
        this.messageDuration = -1;
        this.messageAltKeys = false;
        GameScreen.clearDialogType();
    }

    /**
     * Draws the sprites bound by the running path's steps at their targets, without a camera
     * offset, then the blinking prompt for a pending message wait while no dialog is shown.
     */
    final void drawMessages(Graphics graphics) {
        for (int i = 0; i < this.activePathLength; ++i) {
            int step = this.activePathStart + i;
            if (this.stepSprites[step] == null) continue;
            this.stepSprites[step].setPosition(this.stepSprites[step].targetX >> 8, this.stepSprites[step].targetY >> 8);
            this.stepSprites[step].paint(graphics, 0, 0);
            this.stepSprites[step].update();
        }
        // The message blinks, showing on frames 8..14 of every 15. messageKey 100 shows a touch prompt,
        // and other values show a key prompt with the number.
        if (this.messageKey != -1 && GameScreen.dialogType == -1 && BaseCanvas.frameCount % 15 > 7) {
            if (this.messageKey == 100) {
                GameScreen.font.drawString(graphics, GameScreen.getString(30), 120, 295, Graphics.HCENTER | Graphics.TOP);
                return;
            }
            GameScreen.font.drawString(graphics, new StringBuffer().append(GameScreen.getString(28)).append(" ")
                    .append(this.messageKey).toString(), 120, 295, Graphics.HCENTER | Graphics.TOP);
        }
    }

    private static byte readByte(byte[] data, int offset) {
        return data[offset];
    }

    /**
     * Little-endian signed 16-bit read: bytes 0x34 0x12 give 0x1234, and 0xFF 0xFF give -1.
     */
    private static short readShort(byte[] data, int offset) {
        return (short) (data[offset++] & 0xFF | (data[offset] & 0xFF) << 8);
    }

    /**
     * Little-endian 32-bit read, low byte first.
     */
    private static int readInt(byte[] data, int offset) {
        return data[offset++] & 0xFF | (data[offset++] & 0xFF) << 8 | (data[offset++] & 0xFF) << 16 | (data[offset] & 0xFF) << 24;
    }

    /**
     * Maps a script key condition to BaseCanvas key presses. Conditions 0 to 9 test keys 6 to 15.
     * Conditions 2, 4, 5, 6 and 8 also accept keys 1, 3, 5, 4 and 2 when alternate is true, and
     * 100 accepts any touch key. Any other value gives false, so such a wait ends only through its
     * duration.
     */
    static boolean checkCondition(int condition, boolean alternate) {
        switch (condition) {
            case 0: {
                return BaseCanvas.isKeyPressed(6);
            }
            case 1: {
                return BaseCanvas.isKeyPressed(7);
            }
            case 2: {
                if (!BaseCanvas.isKeyPressed(8) && !(alternate && BaseCanvas.isKeyPressed(1))) {
                    return false;
                }
                return true;
            }
            case 3: {
                return BaseCanvas.isKeyPressed(9);
            }
            case 4: {
                if (!BaseCanvas.isKeyPressed(10) && !(alternate && BaseCanvas.isKeyPressed(3))) {
                    return false;
                }
                return true;
            }
            case 5: {
                if (!BaseCanvas.isKeyPressed(11) && !(alternate && BaseCanvas.isKeyPressed(5))) {
                    return false;
                }
                return true;
            }
            case 6: {
                if (!BaseCanvas.isKeyPressed(12) && !(alternate && BaseCanvas.isKeyPressed(4))) {
                    return false;
                }
                return true;
            }
            case 7: {
                return BaseCanvas.isKeyPressed(13);
            }
            case 8: {
                if (!BaseCanvas.isKeyPressed(14) && !(alternate && BaseCanvas.isKeyPressed(2))) {
                    return false;
                }
                return true;
            }
            case 9: {
                return BaseCanvas.isKeyPressed(15);
            }
            case 100: {
                if (BaseCanvas.getTouchKey() != -1) {
                    return true;
                }
                return false;
            }
        }
        return false;
    }

    /**
     * Uses columns, rows and blockedGrid from loadTiles. The four trailing numbers are passed
     * through as they stand.
     */
    public final void initPathFinder() {
        this.pathFinder = new PathFinder();
        this.pathFinder.init(this.columns, this.rows, this.blockedGrid, 10, 14, 10, 4);
    }

    /**
     * Centre of the tile that contains x: with 16 pixel tiles, 37 gives 40.
     */
    private int snapX(int x) {
        return x / this.tileWidth * this.tileWidth + (this.tileWidth >> 1);
    }

    /**
     * Centre of the tile that contains y, the same way as snapX.
     */
    private int snapY(int y) {
        return y / this.tileHeight * this.tileHeight + (this.tileHeight >> 1);
    }

    /**
     * Route id of a mover: dataPoints[10] for types 1, 3 and 8, and -1 for every other type.
     */
    private static int getLinkId(Sprite sprite) {
        switch (sprite.dataPoints[0]) {
            case 1: {
                return sprite.dataPoints[10];
            }
            case 3: {
                return sprite.dataPoints[10];
            }
            case 8: {
                return sprite.dataPoints[10];
            }
        }
        return -1;
    }

    /**
     * Per-tick step in fixed point: dataPoints[11] for types 1, 3 and 8, and 0 otherwise.
     */
    private static int getSpeed(Sprite sprite) {
        switch (sprite.dataPoints[0]) {
            case 1: {
                return sprite.dataPoints[11];
            }
            case 3: {
                return sprite.dataPoints[11];
            }
            case 8: {
                return sprite.dataPoints[11];
            }
        }
        return 0;
    }

    /**
     * True for type 3 NPCs whose dataPoints[12] is 1. These restart random animations in updateNpc
     * and get shadow frame 1 in draw.
     */
    private static boolean isChasing(Sprite sprite) {
        if (sprite.dataPoints[0] == 3 && sprite.dataPoints[12] == 1) {
            return true;
        }
        return false;
    }

    /**
     * Quadrant offsets select the frame: 0 for walking, 4 for idle and 8 for a long idle. A player
     * idle longer than IDLE_DELAY ticks uses the long idle.
     */
    private void setWalkFrame(Sprite sprite, boolean moving) {
        // mirrored counts as standing still, so an NPC waiting for the player shows idle frames.
        // Only the player uses idleTimer, and moving resets it.
        int quadrant = sprite.quadrant;
        if (!moving || sprite.mirrored) {
            if (sprite == this.player && this.idleTimer-- <= 0) {
                this.setSpriteFrame(sprite, quadrant + 8);
                return;
            }
            this.setSpriteFrame(sprite, quadrant + 4);
            return;
        }
        this.setSpriteFrame(sprite, quadrant);
        if (sprite == this.player) {
            this.idleTimer = IDLE_DELAY;
        }
    }

    /**
     * Keeps the sprite inside the block of 33 sequences it is in now: current sequence 40 with
     * frame 5 plays 38. The intro poses 528 and 495 are played as the isMalePlayer choice.
     */
    private void setSpriteFrame(Sprite sprite, int frame) {
        if (sprite == this.player) {
            if (frame == 528 || frame == 495) {
                sprite.play((GameScreen.isMalePlayer() ? 528 : 495), -1, false);
                return;
            }
            sprite.play(frame + (sprite.sequenceIndex / 33) * 33, -1, false);
            return;
        }
        sprite.play(frame + (sprite.sequenceIndex / 33) * 33, -1, false);
    }
}
