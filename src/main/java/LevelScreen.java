/*
 * Runs one level of an aiming game in which the player steers a cursor inside an aim area and
 * fires a shot from a launch point. The shot flies in six fixed-point steps and hits any hanging
 * pieces it sweeps through on four swinging rows. update advances the sub-state machine read from
 * GameScreen.subState. During play it also runs a private phase machine and moves every row each
 * frame, while paint draws whatever the current sub-state needs from the same static fields.
 * loadResources must fill the frame sets and level tables before update sub-state 0 builds the
 * sprites and calls startLevel, which resets positions, points and slot states for the stage. Each
 * settled shot adds to GameState.stageScores, and sub-state 6 uses those totals to decide whether
 * the next stage opens.
 */
import javax.microedition.lcdui.Graphics;

final class LevelScreen extends GameState {
    /**
     * Play phase inside sub-state 3: 0 clears shotScore, 1 aims, 2 waits for the launch animation,
     * 3 moves the shot, 5 waits before settling hits, and -1 means no shots remain.
     */
    private static int phase;
   
    /**
     * Shot position in 8.8 fixed point, so shotX >> 8 is the pixel column; prevShotX and prevShotY
     * keep the previous frame's value for the swept hit box.
     */
    private static int shotX;
    private static int shotY;
    private static int prevShotX;
    private static int prevShotY;
  
    private static int[] layout;
  
   
    /**
     * Per-frame shot movement in 8.8 fixed point, set when a shot is fired to one sixth of the
     * distance from the launch point to the cursor.
     */
    private static int stepX;
    private static int stepY;
    
    /**
     * shotsLeft still counts the shot in flight and drops only after it settles in phase 5, while
     * shotsShown feeds the HUD and drops as soon as a shot is fired.
     */
    private static int shotsLeft;
    private static int shotsShown;
    /**
     * Steps left in the current flight; moveShot ends the flight when this reaches 0.
     */
    private static int flightFrames;

    /**
     * Sprites on frameSets[1]: index 0 plays the launch animation, 1 is the cursor and 3 is the
     * flying shot.
     */
    private static Sprite[] sprites;
    /**
     * One mark per shot, at most five; a mark is stored at index 5 - shotsLeft when its flight
     * ends.
     */
    private static boolean[] marked;
    private static int[] markX;
    private static int[] markY;
    private static int cursorX;
    private static int cursorY;
    private static int cursorSpeed;
    
    /**
     * x, y, width and height of the area the cursor may move in, read from part 1 of frame 0 in
     * frameSets[0].
     */
    private static int[] aimBounds;
    /**
     * Per row, the x, y, width and height of the track the pieces move along; anchors are spread
     * over its width and rows turn around near its ends.
     */
    private static int[][] rowRects;
    /**
     * Rectangle of anchor frame 9 in frameSets[2]; its height places the top of each rope above
     * the anchor.
     */
    private static int[] anchorRect;

    /**
     * Per row, the rectangle of the piece frame with the same index, whose width and height size
     * each slot's hit box.
     */
    private static int[][] pieceRects;
    private static int[][] piecePalettes;
    /**
     * Per slot, 0 is unhit, 1 is hit during the current shot and -1 is hit on an earlier shot;
     * phase 3 scores the 1 entries and phase 5 turns them into -1.
     */
    private static int[][] slotStates;
    /**
     * Flags unhit slots whose box crosses the line from the launch point to the cursor; only
     * drawPieces reads it, for the highlight.
     */
    private static boolean[][] aimedAt;
    /**
     * Per row, interleaved x, y pairs, so slot col sits at [col << 1] and [(col << 1) + 1];
     * anchorPos is where the rope hangs and drawPos is where the swung piece is drawn.
     */
    private static int[][] anchorPos;
    private static int[][] drawPos;
    /**
     * Swing angle per row with 8 fraction bits, raised while the row moves right and lowered while
     * it moves left; forward motion stops changing it once it passes plus or minus 5120.
     */
    private static int[] rowAngles;
    private static int swingCount;
    /**
     * Per row, 2 moves right and 3 moves left. startLevel does not reset this, so rows keep their
     * last direction into the next level.
     */
    private static int[] rowDirections;
    private static Sprite[][] hitSprites;
    /**
     * Points collected by the current shot, counted once per row in phase 3.
     */
    private static int shotScore;
    /**
     * Position of the latest hit in each row, passed to GameState.onHit.
     */
    private static int[] hitX;
    private static int[] hitY;
    private static int sinceHitTimer;
    /**
     * Points per slot, copied from rowPoints by startLevel.
     */
    private static int[][] slotPoints;
    
    private static Sprite[] banner;
  
  
    /**
     * Launch point of each shot; launchX drifts sideways with the cursor and startLevel puts it
     * back at 120.
     */
    private static int launchX;
    private static int launchY;
  
    /**
     * Frames spent in sub-state 1; paint shows the level title while this is 20 or less.
     */
    private static int introFrames;
   
    private static int returnTimer;
    private static boolean forceReturn;
    /**
     * Level tables from load step 5: slotsPerRow, rowSpeeds and earlyReturnRows are indexed by
     * stage and then row, while returnThresholds and requiredScore are indexed by stage.
     */
    private static int[][] slotsPerRow;
    private static int[][] rowSpeeds;
    /**
     * rowPoints is indexed by row only, and piecePalettes by row and slot.
     */
    private static int[] rowPoints;
    private static int[] returnThresholds;
    private static int[][] earlyReturnRows;
    private static int[] requiredScore;
    private static int[][] frameTable;

   
    /**
     * Called once per frame. Sub-states run 0, 2, 1, 3, 6, and from 6 either go back to 1 with the
     * next stage or show the bonus popup; 4 leads to 5 and 5 leads to 8.
     */
    public final void update() {
        int expired;
        
        // GameScreen.subState selects the sub-state. 0 builds the level once and 3 runs play; the
        // other values wait on GameState checks and then queue the next state.
        switch (GameScreen.subState) {
            case 0:
                GameState.setupStage(3);
                int[] buffer = new int[4];
                GameState.frameSets[0].getPartRect(0, 0, buffer, 0);
                // slotStates, aimedAt, slotPoints and hitSprites are four slots wide, so every
                // slotsPerRow entry must be 4 or less.
                slotStates = new int[4][4];
                aimedAt = new boolean[4][4];
                aimBounds = new int[4];
                pieceRects = new int[4][4];
                slotPoints = new int[4][4];
                hitX = new int[4];
                hitY = new int[4];
                marked = new boolean[5];
                markX = new int[5];
                markY = new int[5];
                layout = new int[4];
                sprites = new Sprite[6];
                banner = new Sprite[1];
                int i = 0;
                GameState.gameSprites[3] = new Sprite(GameState.frameSets[3], 0, 0, 2);
                slotStates = new int[4][4];
                hitSprites = new Sprite[4][4];
                // Hit sprites are made here only for the current stage's slots; startLevel
                // replaces them again.
                for (i = 0; i < 4; i++) {
                    for (int col = 0; col < slotsPerRow[GameState.stageIndex][i]; col++) {
                        hitSprites[i][col] = new Sprite(GameState.frameSets[2], 0, 0, 2);
                    }
                }

                GameState.gameSprites[0] = new Sprite(GameState.frameSets[0], 0, 0, 2);

                for (i = 0; i < sprites.length; i++) {
                    sprites[i] = new Sprite(GameState.frameSets[1], 0, 0, 2);
                }

                for (i = 0; i < banner.length; i++) {
                    banner[i] = new Sprite(GameState.frameSets[3], 0, 0, 2);
                }

                // The shot, cursor and index 4 sprites get their sequences once here; drawPlay and
                // drawScene only position and update them.
                sprites[3].play(3, -1, false);
                sprites[1].play(1, -1, false);
                sprites[4].play(4, 1, false);

                GameState.frameSets[0].getPartRect(0, 1, aimBounds, 0);

                for (i = 0; i < 4; i++) {
                    // Row i's piece rectangle comes from frame i, the same frame drawPieces draws
                    // for that row.
                    GameState.frameSets[2].getPartRect(0 + i, 0, pieceRects[i], 0);
                }

                GameState.frameSets[1].getPartRect(6, 0, layout, 0);
                GameState.setIconFrame(0, 3);
                GameState.setIconFrame(1, 1);
                // startLevel reads aimBounds, pieceRects and the arrays allocated above, so it
                // must stay after them.
                startLevel(GameState.stageIndex);
                GameScreen.setState(7, 2);
                GameState.advance();
                return;

            case 1:
                // paint starts sequence 2 on gameSprites[0] once this count passes 20, and play
                // begins only when that sequence has finished.
                introFrames++;
                if (GameState.gameSprites[0].sequenceIndex == 2 && GameState.gameSprites[0].isFinished()) {
                    GameScreen.queueState(7, 3);
                }
                break;

            case 2:
                // Moves on to the title sub-state once the HUD intro reports it is done.
                if (GameState.hudFinished()) {
                    GameScreen.queueState(7, 1);
                }
                break;

            case 3:
                switch (phase) {
                    case 0:
                        if (phase == 0) {
                            shotScore = 0;
                            phase = 1;
                        }
                        break;

                    case 1:
                        // Up and down exclude each other, as do left and right, but one vertical
                        // and one horizontal step can happen in the same frame. The sound plays on
                        // every held frame, even at a limit.
                        boolean shootRequested = false;

                        if (GameScreen.isButtonHeld(0)) {
                            // aimBounds holds x, y, width and height of the aim area. Bounds are
                            // checked before stepping, so the cursor can pass a limit by less than
                            // speed.
                            if (cursorY > aimBounds[1]) {
                                cursorY -= cursorSpeed;
                               
                            }

                            GameState.playSound(0);
                        } else if (GameScreen.isButtonHeld(1)) {
                            if (cursorY < aimBounds[1] + aimBounds[3]) {
                                cursorY += cursorSpeed;
                               
                            }

                            GameState.playSound(0);
                        }

                        if (GameScreen.isButtonHeld(2)) {
                            if (cursorX > aimBounds[0]) {
                                cursorX -= cursorSpeed;
                                // The launch point moves half the cursor step, rounded down by >>
                                // 1: at speed 5 it moves 2 pixels for every 5 the cursor moves.
                                launchX -= cursorSpeed >> 1;
                            }

                            GameState.playSound(0);
                        } else if (GameScreen.isButtonHeld(3)) {
                            if (cursorX < aimBounds[0] + aimBounds[2]) {
                                cursorX += cursorSpeed;
                                launchX += cursorSpeed >> 1;
                            }

                            GameState.playSound(0);
                        }

                        GameState.setIconPosition(0, cursorX, cursorY);

                        // The second icon sits 40 pixels left of the cursor, or 40 right when that
                        // would put it left of x 15; for example, cursorX 50 gives 10, so the icon
                        // goes to 90.
                        if (GameState.isDualAim(0)) {
                            GameState.setIconPosition(1, (cursorX - 40 < 15) ? cursorX + 40 : cursorX - 40, cursorY);
                        }

                        int[] launchPoint = new int[]{launchX, launchY};
                        int[] cursorPoint = new int[]{cursorX, cursorY};
                        int[] slotRect = new int[4];

                        // aimedAt is rebuilt every frame for unhit slots, using
                        // GameScreen.segmentIntersectsRect against the launch point and the cursor,
                        // and drawPieces highlights the flagged ones. Each slot box is centred on
                        // drawPos x and ends at drawPos y.
                        for (int row = 0; row < 4; row++) {
                            for (int col = 0; col < slotsPerRow[GameState.stageIndex][row]; col++) {
                                aimedAt[row][col] = false;
                                if (slotStates[row][col] == 0) {
                                    slotRect[0] = drawPos[row][col << 1] - (pieceRects[row][2] >> 1);
                                    slotRect[1] = drawPos[row][(col << 1) + 1] - pieceRects[row][3];
                                    slotRect[2] = pieceRects[row][2];
                                    slotRect[3] = pieceRects[row][3];
                                    if (GameScreen.segmentIntersectsRect(launchPoint, cursorPoint, slotRect)) {
                                        aimedAt[row][col] = true;
                                    }
                                }
                            }
                        }

                        // Firing only sets a flag here; the shot itself starts below in the same
                        // frame.
                        if (GameScreen.isActionPressed(4)) {
                            shootRequested = true;
                            GameState.playSound(1);
                            GameState.onShoot();
                        }

                        if (shootRequested) {
                            // shotsShown drops at once for the HUD while shotsLeft waits for phase
                            // 5. shotX and shotY start at the launch point in 8.8 fixed point.
                            shotsShown = shotsLeft - 1;
                            GameScreen.playEffect(22, 1);
                            shotX = launchX << 8;
                            shotY = launchY << 8;
                            // The shot flies from the launch point (targetX, targetY) to the
                            // cursor in six 8.8 fixed-point steps, which matches flightFrames = 6.
                            // Example: with targetX 120 and cursorX 60, moveX is 30720 and stepX
                            // is (15360 - 30720) / 6 = -2560, so the shot moves 10 pixels left per
                            // frame.
                            stepX = ((cursorX << 8) - shotX) / 6;
                            stepY = ((cursorY << 8) - shotY) / 6;
                            // Division truncates toward zero, so after six steps the shot can end
                            // up to 5/256 of a pixel short of the cursor; moveShot places the mark
                            // at the exact cursor.
                            flightFrames = 6;
                            // Phase 2 waits for this launch animation to finish before the shot
                            // moves.
                            sprites[0].play(0, 1, true);
                            phase = 2;
                        }
                        break;

                    case 2:
                        if (sprites[0].isFinished()) {
                            phase = 3;
                        }
                        break;

                    case 3:
                        // moveShot returns true once the flight has ended. Each row then adds the
                        // points of its first slot in state 1, so two pieces hit in one row by one
                        // shot count once here, even though moveShot reported each through
                        // GameState.onHit. Example: hits in two rows worth 50 and 30 give
                        // shotScore 80.
                        if (moveShot()) {
                            for (int row = 0; row < 4; row++) {
                                for (int col = 0; col < slotsPerRow[GameState.stageIndex][row]; col++) {
                                    if (slotStates[row][col] == 1) {
                                        shotScore += slotPoints[row][col];
                                        break;
                                    }
                                }
                            }

                            GameState.stageScores[GameState.stageIndex] += shotScore;
                            sinceHitTimer = 0;
                            phase = 5;
                        }
                        break;

                    case 5:
                        // sinceHitTimer goes back to 0 on each hit and on scoring, and grows once per
                        // frame at the end of state 3. Phase 5 therefore holds for about 14 frames
                        // after the last hit. startLevel sets it to 14, so no hold is pending when
                        // a level starts.
                        if (sinceHitTimer > 13) {
                            GameState.gameSprites[3].play(-1, -1, false);
                            expired = 1;
                        } else {
                            expired = 0;
                        }
                        if (expired != 0) {
                            // Hits of this shot become -1 so that the next shot's scoring loop
                            // skips them; drawPieces still treats them as hit.
                            for (int row = 0; row < 4; row++) {
                                for (int col = 0; col < slotsPerRow[GameState.stageIndex][row]; col++) {
                                    if (slotStates[row][col] == 1) {
                                        slotStates[row][col] = -1;
                                    }
                                }
                            }

                            // After the last shot, phase -1 leaves the cursor and arc undrawn and
                            // hands over to the finish check below.
                            if (--shotsLeft == 0) {
                                phase = -1;
                            } else {
                                phase = 0;
                            }
                        }
                        break;
                }

                // Rows move below on every frame of sub-state 3, whatever the phase, so the pieces
                // keep swinging while the player aims and while the shot flies.
                int angleStep = 0;
                int offset;

                for (int row = 0; row < 4; row++) {
                    if (GameState.stageIndex == 1) {
                        // Only stage 1 uses forceReturn. Once returnTimer passes that stage's
                        // threshold, rows whose flag is 1 swing back early.
                        forceReturn = returnTimer > returnThresholds[GameState.stageIndex] && earlyReturnRows[GameState.stageIndex][row] == 1;
                    } else {
                        forceReturn = false;
                    }

                    // Hit sprites follow their slot's draw position, so a hit animation moves
                    // along with its row.
                    for (int col = 0; col < slotsPerRow[GameState.stageIndex][row]; col++) {
                        if (slotStates[row][col] != 0) {
                            hitSprites[row][col].setPosition(drawPos[row][col << 1], drawPos[row][(col << 1) + 1]);
                        }
                    }

                    // rowDirections 2 moves the row right and 3 moves it left. When the row reaches the far
                    // edge (less the anchor frame's span) or warning is set, the pieces first
                    // swing back until angle reaches 0. Meanwhile continue skips this row's
                    // movement.
                    if (rowDirections[row] == 2 && (anchorPos[row][2 * (slotsPerRow[GameState.stageIndex][row] - 1)] >= rowRects[row][0] + rowRects[row][2] - GameState.frameSets[2].getFrameWidth(9) || forceReturn)) {
                        // While a right-moving row swings back, its angle falls each frame by half
                        // of speed << 8 plus 32. Example: speed 2 gives 256 + 32 = 288, so an
                        // angle of 5120 takes 18 frames to reach 0 or below. angleStep is reused
                        // to hold the y offset.
                        if (rowAngles[row] > 0) {
                            angleStep = rowSpeeds[GameState.stageIndex][row] << 8;
                            rowAngles[row] -= (angleStep >> 1) + 32;
                            offset = offsetX(45, rowAngles[row]);
                            angleStep = offsetY(45, rowAngles[row]);

                            for (int col = 0; col < slotsPerRow[GameState.stageIndex][row]; col++) {
                                drawPos[row][col << 1] = anchorPos[row][col << 1] - BaseCanvas.abs(offset);
                                drawPos[row][(col << 1) + 1] = anchorPos[row][(col << 1) + 1] - BaseCanvas.abs(angleStep);
                            }
                            // continue skips the leftward check and the forward move, so in one
                            // frame a row either swings back or moves on, not both.
                            continue;
                        }

                        returnTimer = 0;
                        // The direction flips only when the edge was really reached; a return
                        // forced by forceReturn alone keeps the direction. returnTimer is shared by all
                        // rows, so any row that finishes a return restarts the warning count for
                        // every row.
                        if (anchorPos[row][2 * (slotsPerRow[GameState.stageIndex][row] - 1)] >= rowRects[row][0] + rowRects[row][2] - GameState.frameSets[2].getFrameWidth(9)) {
                            rowDirections[row] = 3;
                            swingCount = 0;
                        }
                    }

                    // Mirror of the rightward check: the first anchor's x is compared with the
                    // track's left edge plus the anchor frame width, and the angle climbs back
                    // toward 0.
                    if (rowDirections[row] == 3 && (anchorPos[row][0] <= rowRects[row][0] + GameState.frameSets[2].getFrameWidth(9) || forceReturn)) {
                        if (rowAngles[row] < 0) {
                            angleStep = rowSpeeds[GameState.stageIndex][row] << 8;
                            rowAngles[row] += (angleStep >> 1) + 32;
                            offset = offsetX(45, rowAngles[row]);
                            angleStep = offsetY(45, rowAngles[row]);

                            for (int col = 0; col < slotsPerRow[GameState.stageIndex][row]; col++) {
                                drawPos[row][col << 1] = anchorPos[row][col << 1] + BaseCanvas.abs(offset);
                                drawPos[row][(col << 1) + 1] = anchorPos[row][(col << 1) + 1] - BaseCanvas.abs(angleStep);
                            }
                            continue;
                        }

                        returnTimer = 0;
                        if (anchorPos[row][0] <= rowRects[row][0] + GameState.frameSets[2].getFrameWidth(9)) {
                            rowDirections[row] = 2;
                            swingCount = 0;
                        }
                    }

                    // direction is read after the checks above, so a row that has just flipped
                    // already moves the new way in this frame.
                    int direction = rowDirections[row];
                    int swing = rowSpeeds[GameState.stageIndex][row];

                    if (direction == 2) {
                        for (int col = 0; col < slotsPerRow[GameState.stageIndex][row]; col++) {
                            
                            // The angle changes inside the column loop, so it grows once per slot
                            // per frame, and earlier columns are placed with a smaller angle than
                            // later ones. Example: speed 2 adds (512 >> 3) + 32 = 96 per slot, or
                            // 288 per frame for three slots; the limit is checked before adding,
                            // so the angle can pass 5120 by less than one step.
                            anchorPos[row][col << 1] += swing;

                            if (rowAngles[row] < 5120) {
                                rowAngles[row] += (swing << 8 >> 3) + 32;
                            }

                            offset = offsetX(45, rowAngles[row]);
                            angleStep = offsetY(45, rowAngles[row]);
                            // Moving right, each piece trails left of its anchor by the sine part
                            // and sits above it by the cosine part; both are taken as absolute
                            // values.
                            drawPos[row][col << 1] = anchorPos[row][col << 1] - BaseCanvas.abs(offset);
                            drawPos[row][(col << 1) + 1] = anchorPos[row][(col << 1) + 1] - BaseCanvas.abs(angleStep);
                        }

                        swingCount++;
                    }

                    if (direction == 3) {
                        for (int col = 0; col < slotsPerRow[GameState.stageIndex][row]; col++) {
                           
                            anchorPos[row][col << 1] -= swing;

                            if (rowAngles[row] > -5120) {
                                rowAngles[row] -= (swing << 8 >> 3) + 32;
                            }

                            offset = offsetX(45, rowAngles[row]);
                            angleStep = offsetY(45, rowAngles[row]);
                            // Moving left, the pieces trail to the right of their anchors instead.
                            drawPos[row][col << 1] = anchorPos[row][col << 1] + BaseCanvas.abs(offset);
                            drawPos[row][(col << 1) + 1] = anchorPos[row][(col << 1) + 1] - BaseCanvas.abs(angleStep);
                        }

                        swingCount++;
                    }
                }

                // One count for all rows, compared with the stage 1 threshold above and reset when
                // any row finishes a swing back.
                returnTimer++;
                // The score rank is pushed to GameState on every play frame.
                GameState.setCurrentScore(currentScore());
                sinceHitTimer++;

                if (GameState.showBonus) {
                    GameState.showPopup(620, currentScore());
                }

                boolean levelFinished = false;

                // Once out of shots, this waits for GameState.canAdvance, then plays sequence 1
                // and queues state 6. Until then tickCount counts frames, and those frames drive the
                // blink in drawScene.
                if (phase == -1 && moveShot() && GameState.canAdvance()) {
                    // phase is tested first, so moveShot, which would step the shot while shots
                    // remain, is not called during play; at phase -1 it returns true without
                    // moving anything.
                    GameState.gameSprites[0].play(1, 1, false);
                    levelFinished = true;
                } else {
                    GameState.tickCount++;
                }

                if (levelFinished) {
                    GameScreen.queueState(7, 6);
                }
                break;

            case 4:
                // Commits the score once GameState reports it is done, then sub-state 5 waits for
                // the save before the final sub-state 8.
                if (GameState.isDone()) {
                    GameState.commitScore();
                    GameScreen.queueState(7, 5);
                }
                break;

            case 5:
                if (GameState.isSaved()) {
                    GameState.finishLevel();
                    GameScreen.queueState(7, 8);
                }
                break;

            case 6:
                int advanceReady = 0;
                // Waits for sequence 1 on gameSprites[0], which update started after the last shot
                // settled, and for GameState.canAdvance.
                if (GameState.gameSprites[0].sequenceIndex == 1 && GameState.gameSprites[0].isFinished() && GameState.canAdvance()) {
                    boolean allowed;

                    // Stage 0 always opens the next stage. Stage 1 needs the summed scores of all
                    // earlier stages to reach their summed required scores, and stage 2 or later
                    // never opens another. Example: at stageIndex 1, stageScores[0] 300 against
                    // requiredScore[0] 250 gives allowed true.
                    if (GameState.stageIndex < 2) {
                        int total = 0;
                        int required = 0;

                        if (GameState.stageIndex == 0) {
                            allowed = true;
                        } else {
                            for (expired = 0; expired < GameState.stageIndex; expired++) {
                                total += GameState.stageScores[expired];
                                required += requiredScore[expired];
                            }

                            allowed = total >= required;
                        }
                    } else {
                        allowed = false;
                    }

                    // showBonus is set when the next stage is refused; the popup then shows on
                    // every frame, here and in sub-state 3.
                    GameState.showBonus = !allowed;
                    advanceReady = 1;
                }

                if (advanceReady != 0) {
                    if (GameState.showBonus) {
                        GameState.showPopup(620, currentScore());
                    } else {
                        // The pre-increment keeps the level passed to startLevel equal to
                        // GameState.stageIndex, which startLevel relies on because it reads the
                        // tables through stageIndex.
                        startLevel(++GameState.stageIndex);
                        GameScreen.queueState(7, 1);
                        GameState.advance();
                    }
                }
                break;

            case 8:
                if (GameState.isEnded()) {
                    // Resets the game once GameState reports it has ended.
                    GameState.resetAll();
                }
                break;
        }
    }

   
    /**
     * Draws the current sub-state, then the score banner and footer on top of every sub-state.
     */
    public final void paint(Graphics g) {
        switch (GameScreen.subState) {
            case 1:
                drawScene(g);
                // For the first 20 intro frames, stages 0 and 1 show a titled panel and stage 2
                // shows the banner animation. After that, sequence 2 is started once on
                // gameSprites[0], and update sub-state 1 waits for it to finish.
                if (introFrames <= 20) {
                    if (GameState.stageIndex < 2) {
                        GameScreen.drawPanel(g, 0, 120, 240, 80);
                        String levelText = new StringBuffer().append(GameScreen.getString(128)).append(" ").append(GameState.stageIndex + 1).toString();
                        levelText = GameScreen.getLocalized(GameScreen.font, levelText, 220);
                        GameScreen.font.setPalette(0);
                        // Centred at 120, 160, the middle of the panel that starts at y 120 and is
                        // 80 high.
                        GameScreen.font.drawString(g, levelText, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
                    } else {
                        banner[0].paint(g, 0, 0);
                        banner[0].update();
                    }
                } else if (GameState.gameSprites[0].sequenceIndex != 2) {
                    GameState.gameSprites[0].play(2, 1, false);
                 }
                break;

            case 2:
                drawScene(g);
                GameState.paintIntro(g);
                break;

            case 3:
                drawPlay(g);
                break;

            case 4:
                drawPlay(g);
                GameState.drawResult(g);
                break;

            case 5:
                GameState.drawCounters(g);
                break;

            case 6:
                // The finish screen shows the pieces and gameSprites[0], without marks, cursor or
                // launch sprite.
                drawBackground(g);
                drawPieces(g);

                GameState.gameSprites[0].paint(g, 0, 0);
                GameState.gameSprites[0].update();
                break;

            case 8:
                GameState.paintGameOver(g);
                break;

            default:
                break;
        }

        // shotsShown is clamped at 0 before it goes to the HUD.
        GameState.drawBanner(g, 31, GameState.getTotalScore(), 4, shotsShown > 0 ? shotsShown : 0, 2);
        GameState.drawFooter(g);
    }

  
    public final void loadResources() {
        // Each call loads one resource, chosen by GameScreen.loadStep. Step 5 reads all level tables
        // from the "/24" sheet, offset by GameState.resourceBase, between openPack and
        // closePack.
        switch (GameScreen.loadStep) {
            case 0:
                GameState.loadStageConfig(4);
                return;
            case 1:
                // Steps 1 to 4 fill frameSets 0 to 3 from images 0 to 3 of the same sheet.
                GameState.frameSets[0] = GameScreen.loadImage("/24", 0);
                return;
            case 2:
                GameState.frameSets[1] = GameScreen.loadImage("/24", 1);
                return;
            case 3:
                GameState.frameSets[2] = GameScreen.loadImage("/24", 2);
                return;
            case 4:
                GameState.frameSets[3] = GameScreen.loadImage("/24", 3);
                return;
            case 5:
                BaseCanvas.openPack("/24");
                // Each cast must match the object stored at that index; the index order differs
                // from the field order, with rowSpeeds at 5 and slotsPerRow at 7 past
                // resourceBase.
                slotsPerRow = (int[][]) BaseCanvas.readPackObject(7 + GameState.resourceBase);
                returnThresholds = (int[]) BaseCanvas.readPackObject(10 + GameState.resourceBase);
                rowSpeeds = (int[][]) BaseCanvas.readPackObject(5 + GameState.resourceBase);
                rowPoints = (int[]) BaseCanvas.readPackObject(8 + GameState.resourceBase);
                piecePalettes = (int[][]) BaseCanvas.readPackObject(9 + GameState.resourceBase);
                earlyReturnRows = (int[][]) BaseCanvas.readPackObject(6 + GameState.resourceBase);
                requiredScore = (int[]) BaseCanvas.readPackObject(11 + GameState.resourceBase);
                GameState.scoreTable = (int[]) BaseCanvas.readPackObject(12 + GameState.resourceBase);
                BaseCanvas.closePack();
                return;
            default:
                return;
        }
    }

 
    /**
     * Drops references so they can be collected. banner becomes null, while sprites and hitSprites
     * keep their outer arrays with null entries. GameState.stageScores is cleared too, so it must
     * be allocated again before startLevel writes to it.
     */
    public final void releaseResources() {
        int i, j;

        if (banner != null) {
            for (i = 0; i < banner.length; i++) {
                banner[i] = null;
            }
            banner = null;
        }

        if (sprites != null) {
            for (i = 0; i < sprites.length; i++) {
                sprites[i] = null;
            }
        }

        if (hitSprites != null) {
            for (i = 0; i < hitSprites.length; i++) {
                for (j = 0; j < hitSprites[i].length; j++) {
                    hitSprites[i][j] = null;
                }
            }
        }

        layout = null;
        marked = null;
        markX = null;
        markY = null;
        aimBounds = null;
        rowRects = null;
        anchorRect = null;
        pieceRects = null;
        piecePalettes = null;
        slotStates = null;
        aimedAt = null;
        anchorPos = null;
        drawPos = null;
        rowAngles = null;
        GameState.stageScores = null;
        hitX = null;
        hitY = null;
        slotPoints = null;
        slotsPerRow = null;
        rowSpeeds = null;
        rowPoints = null;
        earlyReturnRows = null;
        returnThresholds = null;
        GameState.clearState();
    }
	
    

	/**
	 * Picks the code pair for GameState.frameGroup and GameState.slot. Example: group 0 with slot
	 * 4 gives index 4 and {21, 20}, and group 2 with slot 4 gives index 14 and {42, 41}; an index
	 * past 24 throws ArrayIndexOutOfBoundsException.
	 */
	final void selectFrameRow() {
        // This is a row-major index with five columns into the 25-entry frameTable. Only cells 4 and
        // 14 hold codes; every other cell gives null.
        GameState.frameRow = frameTable[GameState.frameGroup * 5 + GameState.slot];
    }

	/**
	 * Draws frame 11 of frameSets[1] and then frame 39 of GameScreen.images[2] at x 120 and the
	 * given selY.
	 */
	final void drawOverlay(Graphics g, int selX, int selY) {
        GameState.frameSets[1].drawFrame(g, 11, 120, selY, 0);
      
        GameScreen.images[2].drawFrame(g, 39, 120, selY, 0);
	}

	/**
	 * True as soon as frameSets[1] is set, whatever the state of the other frame sets and the
	 * tables.
	 */
	final boolean isLoaded() 
    {
        return GameState.frameSets != null && GameState.frameSets[1] != null;
    }

    /**
     * This resets per-level state. It must run after update state 0 has allocated marked, points,
     * hitSprites and slotStates and loaded aimBounds and slotsPerRow.
     */
    private static void startLevel(int level) {
        int i = 0;
        int row = 0;
        
        flightFrames = 0;
        phase = 0;
        
        // GameState.stageScores must already hold an entry for level.
        GameState.stageScores[level] = 0;
        shotsLeft = 5;
        GameState.frameSets[1].setPalette(0);

        // Special stage (3rd level) gives only one shot
        if (level == 2) {
            shotsLeft = 1;
            GameState.frameSets[1].setPalette(1);
        }

        shotsShown = shotsLeft;

        // The launch point and cursor speed return to their start values; stepY is set here but
        // replaced when the next shot is fired.
        launchX = 120;
        launchY = 240;
        cursorSpeed = 5;
        stepY = 80;

        // Calculate cursor start position (centered horizontally, bottom vertically)
        cursorX = aimBounds[0] + (aimBounds[2] >> 1);
        // Example: aimBounds 20, 40, 200, 120 start the cursor at 120, 160.
        cursorY = aimBounds[1] + aimBounds[3];

        sinceHitTimer = 14;

        // Reset all 5 marks
        for (i = 0; i < 5; i++) {
            marked[i] = false;
        }

        // These per-row arrays are rebuilt each level because the slot count per row can change
        // with the stage.
        rowRects = new int[4][4];
        anchorRect = new int[4];
		anchorPos = new int[4][];
		 drawPos = new int[4][];
        rowAngles = new int[4];
        GameState.frameSets[2].getPartRect(9, 0, anchorRect, 0);

        // Initialize anchor positions for each row
        for (row = 0; row < 4; row++) {
            // Sizes come from slotsPerRow[GameState.stageIndex], not from level, so the two must
            // be equal.
            anchorPos[row] = new int[2 * slotsPerRow[GameState.stageIndex][row]];
            drawPos[row] = new int[2 * slotsPerRow[GameState.stageIndex][row]];
            rowAngles[row] = 0;

            GameState.frameSets[0].getPartRect(row + 2, 0, rowRects[row], 0);

            // Position each piece in the row horizontally
            for (i = 0; i < slotsPerRow[GameState.stageIndex][row]; i++) {
                // Anchors split the row width into slots + 1 equal gaps, multiplying before
                // dividing. Example: x 20, width 200 and 3 slots give 70, 120 and 170.
                anchorPos[row][i << 1] = rowRects[row][0] + (i + 1) * rowRects[row][2] / (slotsPerRow[GameState.stageIndex][row] + 1);
                // Every anchor in a row sits on the top edge of that row's rectangle.
                anchorPos[row][(i << 1) + 1] = rowRects[row][1];
                drawPos[row][i << 1] = anchorPos[row][i << 1];
                // The piece sits anchorRect[3] + 45 pixels above the anchor y. The rope starts
                // anchorRect[3] above the anchor.
                drawPos[row][(i << 1) + 1] = anchorPos[row][(i << 1) + 1] - anchorRect[3] - 45;
            }
        }

        // Set point values for each slot
        for (row = 3; row >= 0; row--) {
            for (i = 0; i < slotsPerRow[GameState.stageIndex][row]; i++) {
                // rowPoints is indexed by row only, so every stage shares the same row values.
                slotPoints[row][i] = rowPoints[row];
            }
        }

        // Initialize hit sprites for each slot
        for (row = 0; row < 4; row++) {
            for (i = 0; i < slotsPerRow[GameState.stageIndex][row]; i++) {
                // Each new hit sprite starts sequence 0 once; drawPieces shows it after a hit
                // until it finishes.
                hitSprites[row][i] = new Sprite(GameState.frameSets[2], 0, 0, 2);
                hitSprites[row][i].play(0, 1, false);
            }
        }

        for (row = 0; row < 4; row++) {
            for (i = 0; i < slotsPerRow[GameState.stageIndex][row]; i++) {
                slotStates[row][i] = 0;
            }
        }

        introFrames = 0;
    
        // gameSprites[0] is reused later: sub-state 1 waits for its sequence 2 and sub-state 6 for
        // its sequence 1.
        GameState.gameSprites[0].play(3, -1, false);

        if (GameState.stageIndex == 2) {
            // Only the stage with a single shot plays this effect and the banner that paint shows
            // during its intro.
            GameScreen.playEffect(50, 1);
            banner[0].play(0, 1, true);
        }

        GameState.finishStart();
    }

    /**
     * Draws the scene, then the flying shot at its pixel position in phase 3, and the launch
     * animation at the launch point in phases 2, 3 and 5.
     */
    private static void drawPlay(Graphics g) {
        drawScene(g);

        switch (phase) {
            case 3:
                // Shooting phase - draw moving projectile
                sprites[3].setPosition(shotX >> 8, shotY >> 8);
                sprites[3].paint(g, 0, 0);
                sprites[3].update();
                break;
        }

        // Draw the shot animation at the launch point while a shot is in progress
        if (phase == 2 || phase == 3 || phase == 5) {
            sprites[0].setPosition(launchX, launchY);
            sprites[0].paint(g, 0, 0);
            sprites[0].update();
        }
    }

    private static int currentScore() {
        // Ranks the total score against scoreTable, which load step 5 sets.
        return GameState.rankFor(GameState.getTotalScore(), GameState.scoreTable);
    }

    private static void drawBackground(Graphics g) {
        // Frame 0 of frameSets[0] is drawn at the origin as the backdrop.
        GameState.frameSets[0].drawFrame(g, 0, 0, 0, 0);
    }

    /**
     * Draws in this order: background, marks, pieces, the cursor and arc while aiming, the launch
     * sprite, effects, and finally gameSprites[0] on top.
     */
    private static void drawScene(Graphics g) {
        int i;

        drawBackground(g);

        // Draw the marks left by earlier shots (two layers)
        for (i = 0; i < 5; i++) {
            if (marked[i]) {
                GameState.frameSets[1].drawFrame(g, 7, markX[i], markY[i], 0);
            }
        }

        for (i = 0; i < 5; i++) {
            if (marked[i]) {
                GameState.frameSets[1].drawFrame(g, 8, markX[i], markY[i], 0);
            }
        }

        drawPieces(g);

        // In any other phase the cursor is not drawn
        drawCursor:
        if (GameScreen.subState != 2) {
            switch (phase) {
                case 0:
                case 1:
                    // Draw aiming arc indicator
                    g.setColor(65532); // Cyan

                    // The arc is a quarter of an ellipse centred at cursorX, launchY that joins
                    // the cursor to the launch point. The shift binds after the subtraction, so
                    // arcH is twice launchY - cursorY. Example: launch 120, 240 and cursor 60, 100
                    // give a 120 by 280 box at 0, 100, and the 0 to 90 degree quarter runs from
                    // 120, 240 up to 60, 100.
                    int arcW = BaseCanvas.abs(launchX - cursorX) << 1;
                    int arcH = launchY - cursorY << 1;

                    // When the launch point is at or left of the cursor, the 90 to 180 degree
                    // quarter runs from the cursor down to launchX instead.
                    if (launchX - cursorX <= 0) {
                        g.drawArc(cursorX - (arcW >> 1), cursorY, arcW, arcH, 90, 90);
                    }

                    if (launchX - cursorX > 0) {
                        g.drawArc(cursorX - (arcW >> 1), cursorY, arcW, arcH, 0, 90);
                    }
                    break;

                case 2:
                case 3:
                    // Phase 2-3: No arc drawing
                    break;

                default:
                    break drawCursor;
            }

            // Draw player cursor/crosshair at cursor position
            sprites[1].setPosition(cursorX, cursorY);
            sprites[1].paint(g, 0, 0);
            sprites[1].update();
        }

        // Draw the sprite at the target position
        switch (phase) {
            case 0:
            case 1:
                int savedPalette = GameState.frameSets[1].getPalette();
                // tickCount % 8 > 4 holds on 3 of every 8 frames (5, 6 and 7), which gives the launch
                // sprite a short blink. The frame set's current palette is saved and restored around
                // this block.
                if (!GameState.isPaused() && GameScreen.subState == 3 && GameState.tickCount % 8 > 4) {
                    GameState.frameSets[1].setPalette(2);
                }
                GameState.frameSets[1].drawFrame(g, 0, launchX, launchY, 0);
                GameState.frameSets[1].setPalette(savedPalette);
                break;

            case 3:
                // During flight the launch point shows frame 3 instead of frame 0.
                GameState.frameSets[1].drawFrame(g, 3, launchX, launchY, 0);
                break;
        }

        GameState.drawEffects(g);

        GameState.gameSprites[0].paint(g, 0, 0);
        GameState.gameSprites[0].update();
    }

    /**
     * Moves the shot one step, hits every unhit slot its swept box touches and returns true once
     * no flight is running. With shotsLeft and flightFrames both 0, it moves nothing and returns
     * true.
     */
    private static boolean moveShot() {
        boolean active = true;

        if (shotsLeft > 0 || flightFrames > 0) {
            active = true;
        } else {
            active = false;
        }

        if (active) {
            prevShotX = shotX;
            prevShotY = shotY;

            // Advance the shot (8.8 fixed point)
            shotX += stepX;
            shotY += stepY;

            // Shared buffer for the slot rectangle
            int[] slotRect = GameScreen.rectBuffer;
            int newX = shotX >> 8;
            int newY = shotY >> 8;
            int oldX = prevShotX >> 8;
            int oldY = prevShotY >> 8;

            // If the shot has not moved, sweptRect stays all zero. Otherwise it covers every pixel
            // crossed since the previous frame and is at least 1 wide and 1 high, so a fast shot
            // cannot step over a thin slot between frames.
            int[] sweptRect = new int[4];

            // Create bounding box for swept motion (prev to current position)
            if (shotX != prevShotX || shotY != prevShotY) {
                // x, y start
                sweptRect[0] = newX < oldX ? newX : oldX;
                sweptRect[1] = newY < oldY ? newY : oldY;

                // width (absolute difference, minimum 1)
                int deltaX = newX - oldX < 0 ? -(newX - oldX) : newX - oldX;
                sweptRect[2] = deltaX > 1 ? newX - oldX < 0 ? -(newX - oldX) : newX - oldX : 1;

                int deltaY = newY - oldY < 0 ? -(newY - oldY) : newY - oldY;
                sweptRect[3] = deltaY > 1 ? newY - oldY < 0 ? -(newY - oldY) : newY - oldY : 1;
            }

            // aimedAt is cleared for every slot during flight, so no highlight shows while the
            // shot moves.
            for (int row = 0; row < 4; row++) {
                for (int col = 0; col < slotsPerRow[GameState.stageIndex][row]; col++) {
                    aimedAt[row][col] = false;
                    if (slotStates[row][col] == 0) {
                        // Build collision box for this slot
                       
                        slotRect[0] = drawPos[row][col << 1] - (pieceRects[row][2] >> 1);
                        slotRect[1] = drawPos[row][(col << 1) + 1] - pieceRects[row][3];
                        slotRect[2] = pieceRects[row][2];
                        slotRect[3] = pieceRects[row][3];

                        // Every unhit slot touched in this step is hit, so one flight can take
                        // several slots. Each hit restarts sinceHitTimer and reports its points
                        // through GameState.onHit.
                        if (GameScreen.overlaps(slotRect, sweptRect)) {
                          
                            GameScreen.releaseMusic();
                            GameScreen.playEffect(23, 1);

                            // Mark slot as hit
                            slotStates[row][col] = 1;
                            sinceHitTimer = 0;

                            // Record hit position
                            hitX[row] = drawPos[row][col << 1];
                            hitY[row] = drawPos[row][(col << 1) + 1];

                            GameState.onHit(slotPoints[row][col], hitX[row], hitY[row]);
                        }
                    }
                }
            }

            // phase 3 calls this once per frame, so a flight started with flightFrames 6 ends on
            // the sixth call.
            flightFrames--;

            // Flight over - leave a mark at the cursor position
            if (flightFrames == 0) {
                active = false;
                GameScreen.playEffect(36, 1);
                // shotsLeft has not yet been decremented, so with five shots the first leaves
                // index 0 and the fifth index 4, and a one-shot stage uses index 4.
                marked[5 - shotsLeft] = true;
                markX[5 - shotsLeft] = cursorX;
                markY[5 - shotsLeft] = cursorY;
            }
        }

        if (!active) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Each slot gets anchor frame 9. An unhit piece gets a rope, its row's frame in its own
     * palette and, if aimed at, highlight frame row + 11. A hit piece shows its hit sprite in
     * palette row until the sprite finishes.
     */
    private static void drawPieces(Graphics g) {
        int col, row;

        // Draw pieces from row 3 (bottom) to row 0 (top) for proper layering
        for (row = 3; row >= 0; row--) {
            for (col = 0; col < slotsPerRow[GameState.stageIndex][row]; col++) {
                // Draw anchor frame
                GameState.frameSets[2].drawFrame(g, 9, anchorPos[row][col << 1], anchorPos[row][(col << 1) + 1], 0);

                if (slotStates[row][col] == 0) {
                    // Slot not yet hit - draw hanging piece
                    g.setColor(5188890); // Rope color
                    // The rope runs from anchorRect[3] above the anchor down to the piece's draw
                    // position.
                    g.drawLine(anchorPos[row][col << 1], anchorPos[row][(col << 1) + 1] - anchorRect[3],
                               drawPos[row][col << 1], drawPos[row][(col << 1) + 1]);

                    // Draw the actual piece with palette set to piecePalettes
                    GameState.frameSets[2].setPalette(piecePalettes[row][col]);
                    GameState.frameSets[2].drawFrame(g, row, drawPos[row][col << 1], drawPos[row][(col << 1) + 1], 0);
                    // The palette was switched to this piece's piecePalettes entry just above, and is put
                    // back to 0 before the next draw.
                    GameState.frameSets[2].setPalette(0);

                    // Draw highlight if piece is flagged (being aimed at)
                    if (aimedAt[row][col]) {
                        GameState.frameSets[2].drawFrame(g, row + 11, drawPos[row][col << 1], drawPos[row][(col << 1) + 1], 0);
                    }
                } else {
                    // Slot hit - play hit animation
                    if (!hitSprites[row][col].isFinished()) {
                        GameState.frameSets[2].setPalette(row);
                        hitSprites[row][col].paint(g, 0, 0);
                        hitSprites[row][col].update();
                        GameState.frameSets[2].setPalette(0);
                    }
                }
            }
        }

    }

    private static int offsetX(int radius, int angle) {
        // Drops the 8 fraction bits of the absolute angle, wraps the result and returns
        // GameScreen.mulSin of 45 with it. Example: angle 5120 gives 20 before wrapping, and the
        // sign is lost, so callers choose the side.
        return GameScreen.mulSin(45, BaseCanvas.wrapAngle(BaseCanvas.abs(angle) >> 8));
    }

    private static int offsetY(int radius, int angle) {
        // Same angle handling as offsetX, but with GameScreen.mulCos, giving the vertical part of
        // the swing.
        return GameScreen.mulCos(45, BaseCanvas.wrapAngle(BaseCanvas.abs(angle) >> 8));
    }

   

    static {
        // Start values before any level runs; startLevel resets most play state, while fields such
        // as rowDirections and returnTimer are changed only during play.
        phase = 0;
        shotX = 0;
        shotY = 0;
        prevShotX = 0;
        prevShotY = 0;
        layout = null;
        stepX = 0;
        stepY = 0;
        shotsLeft = 5;
        shotsShown = 0;
        sprites = null; 
        marked = null;
        markX = null;
        markY = null;
        cursorX = 0; 
        cursorY = 0; 
        cursorSpeed = 0;
        aimBounds = null;
        rowRects = null;
        anchorRect = null;
        pieceRects = null;
        piecePalettes = null;
        slotStates = null;
        aimedAt = null;
        anchorPos = null;
        drawPos = null;
        rowAngles = null;
        swingCount = 0;
        // Rows alternate: rows 0 and 2 start moving right, and rows 1 and 3 start moving left.
        rowDirections = new int[] {2, 3, 2, 3};
        hitSprites = null;
        shotScore = 0;
        hitX = null;
        hitY = null;
        sinceHitTimer = 14;
        slotPoints = null;
        banner = null;
        launchX = 120;
        launchY = 240;
        introFrames = 0;
        returnTimer = 0;
        forceReturn = false;
        slotsPerRow = null;
        rowSpeeds = null;
        rowPoints = null;
        returnThresholds = null;
        earlyReturnRows = null;
        requiredScore = null;

        // 25 cells addressed as frameGroup * 5 + slot by selectFrameRow.
        frameTable = new int[][]{
            null, 
            null, null, 
            null, 
            new int[] {21, 20},
            null, null, null, null, null, null, null, null, null,
            new int[] {42, 41}, 
            null, null, null, null, null, null, null, null, null, null
        };
    }
}
