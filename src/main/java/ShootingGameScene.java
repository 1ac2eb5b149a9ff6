/*
 * Runs a two-lane shooting minigame: twenty targets stream across two horizontal bands while the
 * player steers a gun whose aim line swings like a pendulum until its tip touches a target.
 * update() steps through GameScreen.subState: setup 0, intro 2, play 3, then the result, save and
 * end screens. Within play, phase moves from aiming (0) to holding a grabbed target (1) to firing
 * (2) and back. All state is static and shared by update(), paint() and the private helpers:
 * per-target arrays indexed [lane][column], 8.8 fixed-point coordinates, and shot slots that fill
 * in order as hits finish their animation. loadResources() must have filled frameSets and
 * difficultyTable before subState 0 builds sprites from them.
 */
import javax.microedition.lcdui.Graphics;

final class ShootingGameScene extends GameState {

    /**
     * Horizontal travel sign for each lane: lane 0 moves toward smaller x, lane 1 toward larger x.
     */
    private static int[] directions = new int[]{-1, 1};
    /**
     * The per-target arrays below are all sized [2][10] in subState 0: two lanes of ten targets,
     * addressed as [lane][column].
     */
    private static Sprite[][] targetSprites = null;
    private static Sprite[][] targetFlashSprites = null;
    private static int[][] targetKinds = null;
    /**
     * 0 means the target travels with its lane; 1 means it is held and updateTargets() pins it to
     * the aim line end.
     */
    private static int[][] targetStates = null;
    // Target coordinates are kept in 8.8 fixed point.
    private static int[][] targetXPositions = null;
    private static int[][] targetYPositions = null;
    /**
     * +1 or -1, the sign of each target's vertical drift; it flips when a step would leave the
     * lane band.
     */
    private static int[][] targetMoveDirections = null;
    /**
     * Ticks left before the target's animation sequence steps once; refilled from difficultyTable
     * columns 10 and 11.
     */
    private static int[][] targetTimers = null;
    /**
     * Palette index applied to frameSets[2] while the target is drawn; kind 0 picks it from
     * randomRange(0, 2), kind 1 from randomRange(2, 4).
     */
    private static int[][] targetFrames = null;
    /**
     * A permutation of columns 0..9 per lane giving paint order; drawRows() re-sorts it in place
     * each frame.
     */
    private static int[][] targetDrawOrder = null;
    /**
     * Number of hold checks a grabbed target survives in phase 1 before it is let go.
     */
    private static int holdDelay = 40;
    private static int holdCounter;
    /**
     * Target Y (8.8) saved when a target is grabbed and restored when it is released without a
     * shot.
     */
    private static int heldTargetY;
    private static Sprite gunSprite = null;
    private static Sprite crosshairSprite = null;
    private static int cursorX;
    private static int cursorY;
    /**
     * 0 aiming, 1 holding a grabbed target, 2 waiting for the gun's fire animation to finish.
     */
    private static int phase;
    private static int lastMoveDirection = -1;
    /**
     * Pixels moved per tick while a direction button is held; ramps up to 5, see
     * advanceMoveStep().
     */
    private static int moveStep = 0;
    /**
     * Counts down from 80 after each shot; reaching 0 clears flashCount, so shots fired less than
     * 80 ticks apart keep adding to it.
     */
    private static int flashTimer;
    private static Sprite hudSprite;
    /**
     * Aim swing in 8.8 fixed point, kept within plus or minus aimLimit; its integer part feeds
     * wrapAngle().
     */
    private static int aimAngle = 0;
    private static int aimLimit = 0;
    private static int aimVelocity = 0;
    private static int aimLineStartX = 0;
    private static int aimLineStartY = 0;
    private static int aimLineEndX = 0;
    private static int aimLineEndY = 0;
    /**
     * Side the pendulum last got its speed kick on (-1, 0 or 1), so the kick fires once per swing.
     */
    private static int aimDirection = 0;
    /**
     * -1 while nothing is grabbed; both selectedRow and selectedColumn must be set for a selection
     * to count.
     */
    private static int selectedRow = -1;
    private static int selectedColumn = -1;
    private static int aimPointX;
    private static int aimPointY;
    private static boolean drawingTarget = false;
    private static Sprite shotSprite = null;
    /**
     * Kind and palette of the hit whose shot animation is playing, or -1 when none; they move into
     * the slots once shotSprite finishes.
     */
    private static int shotKind = -1;
    private static int shotFrame = -1;
    /**
     * Number of parts in group 3 of frameSets[0]; all slot* arrays have this length.
     */
    private static int shotSlotCount = 0;
    private static int[] slotXPositions = null;
    private static int[] slotYPositions = null;
    private static int[] slotKinds = null;
    private static int[] slotFrames = null;
    /**
     * Next slot to fill; once it equals shotSlotCount, further shots play at restShotX/restShotY
     * and are not stored.
     */
    private static int slotIndex = 0;
    private static int restShotX = 0;
    private static int restShotY = 0;
    /**
     * Vertical band of each lane in whole pixels, taken from parts 0 and 1 of group 0 of
     * frameSets[0].
     */
    private static int[] laneMinY = null;
    private static int[] laneMaxY = null;
    /**
     * x, y, width and height of the rectangle the cursor is clamped into.
     */
    private static int[] playfieldBounds = null;
    private static Sprite[] rowSprites = null;
    /**
     * Rows are indexed by difficulty, except the intro length, which is read from row 0. Columns
     * used here: 0 intro length, 2 chance of kind 1, 4 and 5 points, 6 to 9 speeds, 10 and 11
     * animation timer range.
     */
    private static short[][] difficultyTable;
    private static int[] hitCounts = null;
    /**
     * 25 entries read as frameGroup * 5 + slot; only indices 4 and 14 hold frame pairs, the rest
     * are null.
     */
    private static int[][] frameTable = new int[][]{null, null, null, null, {22, 23}, null, null, null, null, null, null, null, null, null, {43, 44}, null, null, null, null, null, null, null, null, null, null};

    /**
     * Called once per tick; each subState case does its work and may queue the next subState.
     */
    @Override
    public void update() {
        switch (GameScreen.subState) {
            case 0: {
                // Case 0 builds the whole stage in a single tick, then hands over to subState 2.
                setupStage(1);
                laneMinY = new int[2];
                laneMaxY = new int[2];
                playfieldBounds = new int[4];
                int[] rowBounds = new int[4];

                // Each lane band spans y from entry 1 to entry 1 plus entry 3 of its part
                // rectangle.
                for (int row = 0; row < 2; ++row) {
                    frameSets[0].getPartRect(0, row, rowBounds, 0);
                    laneMinY[row] = rowBounds[1];
                    laneMaxY[row] = rowBounds[1] + rowBounds[3];
                }

                frameSets[0].getPartRect(0, 2, playfieldBounds, 0);
                rowSprites = new Sprite[2];

                for (int row = 0; row < 2; ++row) {
                    rowSprites[row] = new Sprite(frameSets[4], 0, 0, 2);
                    rowSprites[row].play(row, -1, false);
                }

                targetSprites = new Sprite[2][10];
                targetFlashSprites = new Sprite[2][10];
                targetKinds = new int[2][10];
                targetStates = new int[2][10];
                targetXPositions = new int[2][10];
                targetYPositions = new int[2][10];
                targetMoveDirections = new int[2][10];
                targetTimers = new int[2][10];
                targetFrames = new int[2][10];
                targetDrawOrder = new int[2][10];
                hitCounts = new int[2];
                hudSprite = new Sprite(GameScreen.images[4], 0, 0, 2);

                for (int row = 0; row < 2; ++row) {
                    for (int column = 0; column < 10; ++column) {
                        targetSprites[row][column] = new Sprite(frameSets[2], 0, 0, 2);
                        targetFlashSprites[row][column] = new Sprite(frameSets[2], 0, 0, 2);
                        targetDrawOrder[row][column] = column;
                    }
                }

                gunSprite = new Sprite(frameSets[1], 0, 0, 2);
                crosshairSprite = new Sprite(frameSets[2], 0, 0, 2);
                gameSprites[5] = new Sprite(frameSets[5], 0, 0, 2);
                gameSprites[5].play(0, -1, false);
                resetState();
                int[] restBounds = new int[4];
                // The rest point is the midpoint between entries 0 and 2 and between entries 1 and
                // 3; for example 10, 20, 50, 60 gives (30, 40).
                frameSets[0].getFrameRect(restBounds, 3, 0, 0, 0);
                restShotX = restBounds[0] + (restBounds[2] - restBounds[0] >> 1);
                restShotY = restBounds[3] - (restBounds[3] - restBounds[1] >> 1);
                shotSprite = new Sprite(frameSets[2], 0, 0, 2);
                slotXPositions = new int[shotSlotCount = frameSets[0].getPartCount(3)];
                slotYPositions = new int[shotSlotCount];
                slotKinds = new int[shotSlotCount];
                slotFrames = new int[shotSlotCount];
                int[] slotBounds = new int[4];

                for (int slotNumber = 0; slotNumber < shotSlotCount; ++slotNumber) {
                    // Each slot's anchor is the horizontal centre and bottom edge of its part:
                    // 100, 200, 16, 24 gives (108, 224).
                    GameScreen.clearRect(slotBounds);
                    frameSets[0].getPartRect(3, slotNumber, slotBounds, 0);
                    slotXPositions[slotNumber] = slotBounds[0] + (slotBounds[2] >> 1);
                    slotYPositions[slotNumber] = slotBounds[1] + slotBounds[3];
                }

                setIconFrame(0, 3);
                setIconFrame(1, 1);

                // spawnTarget() lines each lane up behind its rearmost target, 30 pixels (7680 in
                // 8.8) apart, starting from 64000 or -2560.
                for (int row = 0; row < 2; ++row) {
                    for (int column = 0; column < 10; ++column) {
                        spawnTarget(row, column);
                    }
                }

                // Lane 0 (direction -1) column 0 spawns at 71680 and is shifted by -61440 to
                // 10240, which is 40 pixels. Lane 1 column 0 spawns at -10240 and ends at 51200,
                // which is 200 pixels. So both rows start already on screen.
                for (int row = 0; row < 2; ++row) {
                    for (int column = 0; column < 10; ++column) {
                        targetXPositions[row][column] += 240 * 256 * (directions[row] > 0 ? 1 : -1);
                    }
                }

                // Round state is cleared after spawning: cursor, selection, slots, pending shot,
                // score and hit counts.
                resetState();
                selectedRow = -1;
                selectedColumn = -1;

                for (int slotNumber = 0; slotNumber < shotSlotCount; ++slotNumber) {
                    slotKinds[slotNumber] = -1;
                    slotFrames[slotNumber] = -1;
                }

                shotKind = -1;
                shotFrame = -1;
                slotIndex = 0;
                shotSprite.play(-1, -1, false);
                stageScores[0] = 0;

                for (int kind = 0; kind < 2; ++kind) {
                    hitCounts[kind] = 0;
                }

                flashTimer = 0;
                hudSprite.play(-1, -1, false);
                hudSprite.setPosition(180, 60);
                finishStart();
                // The banner shows introTimer / 20, so adding 19 keeps the table value on screen
                // for its first 20 ticks; a value of 10 gives 219, and 219 down to 200 all show
                // 10.
                introTimer = difficultyTable[0][0] * 20 + 19;
                GameScreen.setState(7, 2);
                advance();
                break;
            }
            case 2:
                // Targets keep moving during the intro, although no input is read yet.
                updateTargets();
                // tickCount restarts, so the gun blink in drawGame() counts from zero when play
                // begins.
                if (hudFinished()) {
                    tickCount = 0;
                    GameScreen.queueState(7, 3);
                }
                break;
            // The play tick runs in this order: input for the current phase, pendulum swing, aim
            // line, target pick-up, target motion, then shot storage.
            case 3: {
                // Once the shown value reaches 0, input is locked. The round ends only in phase 0
                // or 1, with no shot animation left and canAdvance() true, so a shot already fired
                // is still scored and stored.
                if (introTimer < 20) {
                    paused = true;
                    showBonus = (phase == 0 || phase == 1) && shotSprite.sequenceIndex == -1 && canAdvance();
                }

                switch (phase) {
                    // Only one direction is handled per tick, tested in this order: button 0
                    // lowers y, 1 raises y, 2 lowers x, 3 raises x. With no key pressed, moveStep
                    // and the direction reset so the next press ramps from the start.
                    case 0:
                        if (GameScreen.isButtonHeld(0) && !paused) {
                            // advanceMoveStep() runs before setMoveDirection(), so the first tick
                            // after a direction change resets moveStep to 0 and moves nothing;
                            // holding on then gives 1, 2, 3, 4, 5, 5 and so on.
                            advanceMoveStep();
                            setMoveDirection(0);
                            cursorY -= moveStep;
                            playSound(0);
                        } else if (GameScreen.isButtonHeld(1) && !paused) {
                            advanceMoveStep();
                            setMoveDirection(1);
                            cursorY += moveStep;
                            playSound(0);
                        } else if (GameScreen.isButtonHeld(2) && !paused) {
                            advanceMoveStep();
                            setMoveDirection(2);
                            cursorX -= moveStep;
                            if (cursorX > playfieldBounds[0]) {
                                // Sideways moves also push the swing: moveStep << 8 >> 4 is
                                // moveStep * 16, so a full step of 5 adds 80 to aimVelocity. The
                                // edge test uses the new x before it is clamped.
                                aimVelocity -= moveStep << 8 >> 4;
                            }

                            playSound(0);
                        } else if (GameScreen.isButtonHeld(3) && !paused) {
                            advanceMoveStep();
                            setMoveDirection(3);
                            cursorX += moveStep;
                            if (cursorX < playfieldBounds[0] + playfieldBounds[2]) {
                                aimVelocity += moveStep << 8 >> 4;
                            }

                            playSound(0);
                        } else if (BaseCanvas.getPressedKey() == -1) {
                            lastMoveDirection = -1;
                            moveStep = 0;
                        }

                        // Clamp to the playfield rectangle, edges included; this runs only in
                        // phase 0.
                        cursorX = cursorX > playfieldBounds[0] + playfieldBounds[2] ? playfieldBounds[0] + playfieldBounds[2]
                                : (cursorX < playfieldBounds[0] ? playfieldBounds[0] : cursorX);
                        cursorY = cursorY > playfieldBounds[1] + playfieldBounds[3] ? playfieldBounds[1] + playfieldBounds[3]
                                : (cursorY < playfieldBounds[1] ? playfieldBounds[1] : cursorY);
                        break;
                    case 1:
                        if (selectedRow != -1 && selectedColumn != -1) {
                            // Firing takes priority over the hold check. holdCounter is compared
                            // before it increments, so checks 0 to 39 keep holding, and the
                            // release comes on the 41st phase-1 tick without a shot.
                            if (GameScreen.isActionPressed(4) && !paused) {
                                playSound(1);
                                // Gun sequence 2 plays once; phase 2 waits for it to finish before
                                // scoring.
                                gunSprite.play(2, 1, false);
                                switch (targetKinds[selectedRow][selectedColumn]) {
                                    case 0:
                                        GameScreen.playEffect(38, 1);
                                        break;
                                    case 1:
                                        GameScreen.playEffect(37, 1);
                                        break;
                                    default:
                                        break;
                                }

                                phase = 2;
                                flashTimer = 80;
                                ++flashCount;
                            } else if (holdCounter++ >= holdDelay) {
                                // Release the held target and return it to its normal animation.
                                int sequence = targetSprites[selectedRow][selectedColumn].sequenceIndex;
                                // This reverses the pick-up mapping below: a kind 1 target on held
                                // sequence 22 returns to 5, and a kind 0 target on 30 returns to
                                // 14.
                                if (targetKinds[selectedRow][selectedColumn] == 1) {
                                    sequence = sequence - 19 + 2;
                                } else if (targetKinds[selectedRow][selectedColumn] == 0) {
                                    sequence = sequence - 27 + 11;
                                }

                                targetSprites[selectedRow][selectedColumn].play(sequence, -1, false);
                                // Only Y is restored; X keeps the aim line end the target was
                                // following, so it resumes its lane from there.
                                targetYPositions[selectedRow][selectedColumn] = heldTargetY;
                                targetStates[selectedRow][selectedColumn] = 0;
                                selectedRow = -1;
                                selectedColumn = -1;
                                phase = 0;
                            }
                        }
                        break;
                    case 2:
                        // Scoring waits for gunSprite to finish the sequence started in phase 1.
                        if (gunSprite.isFinished()) {
                            if (selectedRow != -1 && selectedColumn != -1) {
                                short points;
                                int shotSequence;
                                if (targetKinds[selectedRow][selectedColumn] == 1) {
                                    // Kind 1 scores column 4 and kind 0 column 5 of the difficulty
                                    // row; hitCounts is indexed by kind.
                                    points = difficultyTable[difficulty][4];
                                    shotSequence = 37;
                                    ++hitCounts[1];
                                } else {
                                    points = difficultyTable[difficulty][5];
                                    shotSequence = 41;
                                    ++hitCounts[0];
                                }

                                stageScores[0] += points;
                                // onHit takes pixel coordinates, hence the >> 8.
                                onHit(points, targetXPositions[selectedRow][selectedColumn] >> 8, targetYPositions[selectedRow][selectedColumn] >> 8);
                                // Kind and palette are kept for the slot store, which happens only
                                // once shotSprite finishes, because spawnTarget() reuses this
                                // column straight away.
                                shotKind = targetKinds[selectedRow][selectedColumn];
                                shotFrame = targetFrames[selectedRow][selectedColumn];
                                shotSprite.play(shotSequence, 1, false);
                                spawnTarget(selectedRow, selectedColumn);
                            }

                            // The gun goes back to sequence 4, as in resetState(); setting
                            // moveStep to 0 makes the next move ramp from the start.
                            gunSprite.play(4, -1, false);
                            phase = 0;
                            moveStep = 0;
                            selectedRow = -1;
                            selectedColumn = -1;
                        }
                        break;
                    default:
                        break;
                }

                // The gun and the cursor sprite follow the cursor in every phase.
                gunSprite.setPosition(cursorX, cursorY);
                gameSprites[5].setPosition(cursorX, cursorY);
                // Swing the aim back and forth like a pendulum.
                if (aimAngle < 0) {
                    // While the angle is negative, velocity grows by 64 * |angle| / aimLimit,
                    // reaching 64 at the limit, which pulls the swing back toward 0; positive
                    // angles mirror this.
                    aimVelocity += 64 * BaseCanvas.abs(aimAngle) / aimLimit;
                    // On the first tick the velocity points further negative while aimDirection is
                    // not yet -1, it gets 128 added and is clamped into -768..-200. Setting
                    // aimDirection to -1 stops this repeating until the positive side has had its
                    // kick.
                    if (aimDirection >= 0 && aimVelocity < 0) {
                        aimVelocity += 128;
                        aimVelocity = aimVelocity > -200 ? -200 : (aimVelocity < -768 ? -768 : aimVelocity);
                        aimDirection = -1;
                    }
                } else if (aimAngle > 0) {
                    aimVelocity -= 64 * BaseCanvas.abs(aimAngle) / aimLimit;
                    if (aimDirection <= 0 && aimVelocity > 0) {
                        aimVelocity -= 128;
                        aimVelocity = aimVelocity > 768 ? 768 : (aimVelocity < 200 ? 200 : aimVelocity);
                        aimDirection = 1;
                    }
                }

                // At either limit the angle is pinned and the velocity zeroed, so the next tick's
                // pull alone starts the way back.
                aimAngle += aimVelocity;
                aimAngle = aimAngle > aimLimit ? aimLimit : (aimAngle < -aimLimit ? -aimLimit : aimAngle);
                if (aimAngle == -aimLimit || aimAngle == aimLimit) {
                    aimVelocity = 0;
                }

                // Point 0 of the gun sprite is the pivot of the aim line.
                int[] gunPoints = new int[4];
                gunSprite.fillPoints(gunPoints, 0);
                aimLineStartX = gunPoints[0];
                aimLineStartY = gunPoints[1];
                // The integer angle is |aimAngle| >> 8, at most 16 since aimLimit is 4224. A
                // negative angle tilts the end toward larger x and a positive one toward smaller
                // x; both offsets scale 80 by the sine or cosine.
                aimLineEndX = aimLineStartX + (aimAngle < 0 ? 1 : -1)
                        * GameScreen.mulSin(80, BaseCanvas.wrapAngle(BaseCanvas.abs(aimAngle) >> 8));
                aimLineEndY = aimLineStartY
                        + GameScreen.mulCos(80, BaseCanvas.wrapAngle(BaseCanvas.abs(aimAngle) >> 8));
                // Part 0 of group 5 of frameSets[1], moved to the line end, gives the tip; its
                // centre is the aim point used to pick targets.
                int[] tipBounds = new int[4];
                frameSets[1].getPartRect(5, 0, tipBounds, 0);
                tipBounds[0] += aimLineEndX;
                tipBounds[1] += aimLineEndY;
                int tipX = tipBounds[0] + (tipBounds[2] >> 1);
                int tipY = tipBounds[1] + (tipBounds[3] >> 1);
                aimPointX = tipX;
                aimPointY = tipY;
                // Icon 0 marks the tip while aiming, and icon 1 sits 30 pixels left of it while
                // holding; the unused icon is parked at (-240, -320). In phase 2 neither icon
                // moves.
                if (phase == 1) {
                    setIconPosition(0, -240, -320);
                    setIconPosition(1, tipX - 30, tipY);
                } else if (phase == 0) {
                    setIconPosition(0, tipX, tipY);
                    setIconPosition(1, -240, -320);
                }

                // Picking runs only while nothing is grabbed, and tests each target against the
                // bounds of its sprite, whose position is set only in drawRows().
                if (selectedRow == -1 || selectedColumn == -1) {
                    int[] targetBounds = new int[4];
                    for (int row = 0; row < 2; ++row) {
                        for (int column = 0; column < 10; ++column) {
                            GameScreen.clearRect(targetBounds);
                            targetSprites[row][column].fillPoints(targetBounds, 0);
                            if (GameScreen.containsPoint(targetBounds, aimPointX, aimPointY)) {
                                selectedRow = row;
                                selectedColumn = column;
                                // The break ends only the column scan; lane 1 is still scanned,
                                // and a hit there replaces one found in lane 0.
                                break;
                            }
                        }
                    }

                    if (selectedRow != -1 && selectedColumn != -1) {
                        // Switch the grabbed target to its held animation.
                        int sequence = targetSprites[selectedRow][selectedColumn].sequenceIndex;
                        if (targetKinds[selectedRow][selectedColumn] == 1) {
                            // Kind 1 sequences 2..9 become 19..26, and kind 0 sequences 11..18
                            // become 27..34; a release reverses this.
                            sequence = sequence - 2 + 19;
                        } else if (targetKinds[selectedRow][selectedColumn] == 0) {
                            sequence = sequence - 11 + 27;
                        }

                        targetSprites[selectedRow][selectedColumn].play(sequence, -1, false);
                        crosshairSprite.play(43, 1, true);
                        targetStates[selectedRow][selectedColumn] = 1;
                        // From here on, updateTargets() moves this target to the aim line end each
                        // tick; heldTargetY lets a release put it back in its band.
                        heldTargetY = targetYPositions[selectedRow][selectedColumn];
                        holdCounter = 0;
                        // The cursor rises 10 pixels on pick-up, and it is not clamped again until
                        // the next phase-0 tick.
                        cursorY -= 10;
                        phase = 1;
                    }
                }

                updateTargets();
                // A finished shot is stored in the next free slot while any remain, and is dropped
                // once all are used. Either way the pending shot is cleared and shotSprite
                // stopped.
                if (shotSprite.isFinished()) {
                    if (shotKind != -1 && shotFrame != -1 && slotIndex < shotSlotCount) {
                        slotKinds[slotIndex] = shotKind;
                        slotFrames[slotIndex] = shotFrame;
                        slotIndex++;
                    }

                    shotKind = -1;
                    shotFrame = -1;
                    shotSprite.play(-1, -1, false);
                }

                // introTimer keeps falling below 0 after time is up; paint() clamps the value it
                // shows at 0.
                setCurrentScore(computeScore());
                --introTimer;
                ++tickCount;
                // flashTimer is only counted down while positive, so it never goes below 0.
                if (flashTimer > 0 && --flashTimer == 0) {
                    flashCount = 0;
                }

                // Once showBonus is set, the popup gets the current computeScore() result and the
                // tick returns early.
                if (showBonus) {
                    showPopup(619, computeScore());
                    return;
                }
                break;
            }
            // Cases 4, 5 and 8 each wait for their check before committing the score, finishing
            // the level or resetting everything.
            case 4:
                if (isDone()) {
                    commitScore();
                    GameScreen.queueState(7, 5);
                }
                break;
            case 5:
                if (isSaved()) {
                    finishLevel();
                    GameScreen.queueState(7, 8);
                }
                break;
            case 8:
                if (isEnded()) {
                    resetAll();
                }
                break;
            default:
                break;
        }

    }

    /**
     * Draws the screen for the current subState, then always draws the banner and footer on top.
     */
    @Override
    public void paint(Graphics graphics) {
        switch (GameScreen.subState) {
            case 2:
                drawBackground(graphics, false);
                drawRows(graphics, false);
                drawShots(graphics);
                paintIntro(graphics);
                break;
            case 3:
                drawGame(graphics);
                break;
            case 4:
                drawGame(graphics);
                drawResult(graphics);
                break;
            case 5:
                drawCounters(graphics);
                break;
            case 8:
                paintGameOver(graphics);
                break;
            default:
                break;
        }

        // Java integer division rounds toward 0, so an introTimer of -5 still shows 0; from -20
        // downward the result would be negative, hence the clamp.
        drawBanner(graphics, 30, getTotalScore(), 4, introTimer / 20 > 0 ? introTimer / 20 : 0, 3);
        drawFooter(graphics);
    }

    /**
     * Loads one step per call, chosen by GameScreen.loadStep; step 3 reads scoreTable and
     * difficultyTable from the pack at offsets 7 and 8 past resourceBase. isLoaded() checks only
     * frameSets[2], which is loaded at step 2, before the later steps.
     */
    @Override
    public void loadResources() {
        switch (GameScreen.loadStep) {
            case 0:
                loadStageConfig(6);
                break;
            case 1:
                frameSets[0] = GameScreen.loadImageFlagged("/28", 0, true);
                break;
            case 2:
                frameSets[2] = GameScreen.loadImageFlagged("/28", 2, true);
                break;
            case 3:
                BaseCanvas.openPack("/28");
                scoreTable = (int[]) BaseCanvas.readPackObject(7 + resourceBase);
                difficultyTable = (short[][]) BaseCanvas.readPackObject(8 + resourceBase);
                BaseCanvas.closePack();
                break;
            case 4:
                frameSets[3] = GameScreen.loadImageFlagged("/28", 3, false);
                frameSets[3].setPaletteAlpha(0, 127);
                GameScreen.disposeSprite(frameSets[3]);
                break;
            case 5:
                frameSets[4] = GameScreen.loadImageFlagged("/28", 4, true);
                break;
            case 6:
                frameSets[5] = GameScreen.loadImageFlagged("/28", 5, false);
                frameSets[5].setPaletteAlpha(0, 175);
                GameScreen.disposeSprite(frameSets[5]);
                break;
            case 7:
                frameSets[1] = GameScreen.loadImageFlagged("/28", 1, true);
                break;
            default:
                break;
        }

    }

    /**
     * Drops every static reference this scene built so System.gc() can reclaim them; subState 0
     * must run again before play uses them.
     */
    @Override
    public void releaseResources() {
        clearState();
        laneMinY = null;
        laneMaxY = null;
        playfieldBounds = null;
        rowSprites = null;
        targetSprites = null;
        targetFlashSprites = null;
        crosshairSprite = null;
        targetKinds = null;
        targetStates = null;
        targetXPositions = null;
        targetYPositions = null;
        targetMoveDirections = null;
        targetTimers = null;
        targetFrames = null;
        targetDrawOrder = null;
        hitCounts = null;
        gunSprite = null;
        shotSprite = null;
        slotXPositions = null;
        slotYPositions = null;
        slotKinds = null;
        slotFrames = null;
        difficultyTable = null;
        hudSprite = null;
        System.gc();
    }

    /**
     * frameRow becomes null for every index except 4 and 14; for example, frameGroup 2 with slot 4
     * gives {43, 44}.
     */
    @Override
    final void selectFrameRow() {
        frameRow = frameTable[frameGroup * 5 + slot];
    }

    /**
     * The x argument is not used: both frames are drawn at x 120 and the given y.
     */
    @Override
    final void drawOverlay(Graphics graphics, int x, int y) {
        frameSets[2].drawFrame(graphics, 43, 120, y, 0);
        GameScreen.images[2].drawFrame(graphics, 38, 120, y, 0);
    }

    @Override
    final boolean isLoaded() {
        return frameSets != null && frameSets[2] != null;
    }

    /**
     * Play-screen frame: background, lanes with cursor, a clipped and shifted copy of the cursor
     * sprite, the gun, the aim line and tip marker, the grabbed target while firing, then shots
     * and effects.
     */
    private static void drawGame(Graphics graphics) {
        drawBackground(graphics, false);
        drawRows(graphics, true);
        // The clip runs from the top of frame 2 of frameSets[0] for twice that frame's height. The
        // cursor sprite is drawn 10 pixels to the right inside it, and its X is restored
        // afterwards so later code sees the real cursor position.
        graphics.setClip(0, frameSets[0].getFrameTop(2, 0), 240, frameSets[0].getFrameHeight(2) << 1);
        int savedX = gameSprites[5].posX;
        gameSprites[5].setPosition(gameSprites[5].posX + 10, gameSprites[5].posY);
        gameSprites[5].paint(graphics, 0, 0);
        gameSprites[5].update();
        gameSprites[5].setPosition(savedX, gameSprites[5].posY);
        graphics.setClip(0, 0, 240, 320);
        // Palette 1 applies on ticks where tickCount % 8 is 5, 6 or 7, making the gun blink during
        // live play; it returns to 0 right after painting.
        if (!isPaused() && GameScreen.subState == 3 && tickCount % 8 > 4) {
            gunSprite.setPalette(1);
        }

        gunSprite.paint(graphics, 0, 0);
        gunSprite.setPalette(0);
        // 16777215 is 0xFFFFFF, white.
        graphics.setColor(16777215);
        graphics.drawLine(aimLineStartX, aimLineStartY, aimLineEndX, aimLineEndY);
        // The tip marker and aim marker are drawn in phase 0, or in any phase while nothing is
        // grabbed.
        if (phase != 2 && phase != 1 || selectedRow == -1 || selectedColumn == -1) {
            frameSets[1].drawFrame(graphics, 5, aimLineEndX, aimLineEndY, 0);
            frameSets[2].drawFrame(graphics, 42, aimPointX, aimPointY, 0);
        }

        drawingTarget = false;
        // While firing, the grabbed target is painted again, clipped to the rectangle from gun
        // point set 1 and using its own palette.
        if (phase == 2 && selectedRow != -1 && selectedColumn != -1) {
            int[] clipBounds = new int[4];
            gunSprite.fillPoints(clipBounds, 1);
            frameSets[2].setPalette(targetFrames[selectedRow][selectedColumn]);
            graphics.setClip(clipBounds[0], clipBounds[1], clipBounds[2], clipBounds[3]);
            targetSprites[selectedRow][selectedColumn].paint(graphics, 0, 0);
            graphics.setClip(0, 0, 240, 320);
            frameSets[2].setPalette(0);
        }

        // This is the only call in this class to gunSprite.update(), which phase 2's isFinished()
        // check waits on.
        gunSprite.update();
        drawShots(graphics);
        drawEffects(graphics);
    }

    /**
     * Reuses a column slot for a fresh target: rolls kind, animation, palette, drift sign and
     * timer, and places it behind the lane's rearmost target.
     */
    private static void spawnTarget(int lane, int slot) {
        // A roll from randomRange(0, 100) below column 2 makes kind 1, so column 2 acts as a
        // percentage chance.
        targetKinds[lane][slot] = BaseCanvas.randomRange(0, 100) < difficultyTable[difficulty][2] ? 1 : 0;
        int sequence = -1;
        if (targetKinds[lane][slot] == 0) {
            sequence = BaseCanvas.randomRange(11, 19);
        } else if (targetKinds[lane][slot] == 1) {
            sequence = BaseCanvas.randomRange(2, 10);
        }

        targetSprites[lane][slot].play(sequence, -1, false);
        // The flash sprite gets flag 8388608 on every spawn; updateTargets() removes it while the
        // target is held.
        targetFlashSprites[lane][slot].play(0, -1, false);
        targetFlashSprites[lane][slot].addFlags(8388608);
        targetTimers[lane][slot] = BaseCanvas.randomRange(difficultyTable[difficulty][10], difficultyTable[difficulty][11]);
        int[] laneXPositions = targetXPositions[lane];
        // Place the new target behind the rearmost target of its lane.
        int rearmostX = directions[lane] > 0 ? -2560 : 64000;

        // The start values lie beyond the lane's far end, so any placed target further back
        // replaces them; before the first spawn, unplaced columns hold 0 and never qualify.
        for (int other = 0; other < 10; ++other) {
            if (directions[lane] > 0 && targetXPositions[lane][other] < rearmostX
                    || directions[lane] < 0 && targetXPositions[lane][other] > rearmostX) {
                rearmostX = targetXPositions[lane][other];
            }
        }

        // For example, if lane 1's rearmost target is at -10240, the new x is -17920, 30 pixels
        // further back.
        laneXPositions[slot] = rearmostX + 7680 * (directions[lane] > 0 ? -1 : 1);
        // Y is a random pixel row within the band, shifted into 8.8.
        targetYPositions[lane][slot] = BaseCanvas.randomRange(laneMinY[lane], laneMaxY[lane]) << 8;
        if (targetKinds[lane][slot] == 0) {
            targetFrames[lane][slot] = BaseCanvas.randomRange(0, 2);
        } else if (targetKinds[lane][slot] == 1) {
            targetFrames[lane][slot] = BaseCanvas.randomRange(2, 4);
        }

        // The drift sign is picked from an even split of the same 0..100 roll.
        targetMoveDirections[lane][slot] = BaseCanvas.randomRange(0, 100) < 50 ? 1 : -1;
        targetStates[lane][slot] = 0;
    }

    /**
     * Moves each free target, steps its animation on a timer and respawns it once off screen; held
     * targets are pinned to the aim line end instead.
     */
    private static void updateTargets() {
        for (int lane = 0; lane < 2; ++lane) {
            for (int column = 0; column < 10; ++column) {
                switch (targetStates[lane][column]) {
                    case 0: {
                        // Speed per tick in 8.8 is column 6 for kind 1 and column 8 for kind 0,
                        // signed by the lane direction; 256 moves one pixel.
                        targetXPositions[lane][column] += directions[lane]
                                * (targetKinds[lane][column] == 1 ? difficultyTable[difficulty][6] : difficultyTable[difficulty][8]);
                        int nextY = targetYPositions[lane][column]
                                + (targetKinds[lane][column] == 1 ? difficultyTable[difficulty][7] : difficultyTable[difficulty][9])
                                * targetMoveDirections[lane][column];
                        // laneMinY and laneMaxY hold pixel Y limits, so the 8.8 value is shifted
                        // down before comparing. A step that would leave the band is dropped, and
                        // the drift direction flips instead.
                        if (nextY >> 8 >= laneMinY[lane] && nextY >> 8 <= laneMaxY[lane]) {
                            targetYPositions[lane][column] = nextY;
                        } else {
                            targetMoveDirections[lane][column] = -targetMoveDirections[lane][column];
                        }

                        // The timer is compared before it decrements, so a timer set to 3 steps
                        // the animation on the fifth tick, when it reads -1; a fresh random timer
                        // then follows.
                        if (targetTimers[lane][column]-- < 0) {
                            targetTimers[lane][column] = BaseCanvas.randomRange(difficultyTable[difficulty][10], difficultyTable[difficulty][11]);
                            // The sequence moves one step in the lane direction and wraps within
                            // 2..9 for kind 1 and 11..18 for kind 0; for example, kind 1 at 9
                            // moving +1 goes to 2.
                            int sequence = targetSprites[lane][column].sequenceIndex + (directions[lane] > 0 ? 1 : -1);
                            if (targetKinds[lane][column] == 1) {
                                if (sequence < 2) {
                                    sequence = 9;
                                } else if (sequence > 9) {
                                    sequence = 2;
                                }
                            } else if (targetKinds[lane][column] == 0) {
                                if (sequence < 11) {
                                    sequence = 18;
                                } else if (sequence > 18) {
                                    sequence = 11;
                                }
                            }

                            targetSprites[lane][column].play(sequence, -1, false);
                        }

                        // Respawn once the sprite has fully left the 240-pixel width: entry 0 past
                        // 240 when moving right, entry 2 below 0 when moving left.
                        int[] bounds = new int[4];
                        targetSprites[lane][column].fillBounds(bounds);
                        if (directions[lane] > 0 && bounds[0] > 240 || directions[lane] < 0 && bounds[2] < 0) {
                            spawnTarget(lane, column);
                        }
                        break;
                    }
                    case 1:
                        // Held targets follow the aim line end in 8.8 and skip motion and
                        // respawning.
                        targetXPositions[lane][column] = aimLineEndX << 8;
                        targetYPositions[lane][column] = aimLineEndY << 8;
                        targetFlashSprites[lane][column].removeFlags(8388608);
                        break;
                    default:
                        break;
                }
            }
        }

    }

    /**
     * For each lane: sorts the draw order, paints the lane layer clipped to its band (with the
     * cursor when asked), then the lane's targets, then its overlay frame.
     */
    private static void drawRows(Graphics graphics, boolean drawCursor) {
        for (int lane = 0; lane < 2; ++lane) {
            // Sort targets by depth; the selected target is always drawn last.
            for (int pass = 0; pass < 9; ++pass) {
                // Bubble sort over the ten columns: smaller Y first, ties broken by smaller X. The
                // selected column is always swapped rightward and never leftward, so it ends last.
                // At most nine passes run, stopping early when a pass makes no swap.
                boolean sorted = true;

                for (int position = 0; position < 9 - pass; ++position) {
                    int current = targetDrawOrder[lane][position];
                    int next = targetDrawOrder[lane][position + 1];
                    if ((lane == selectedRow && current == selectedColumn
                            || targetYPositions[lane][current] > targetYPositions[lane][next]
                            || targetYPositions[lane][current] == targetYPositions[lane][next]
                            && targetXPositions[lane][current] > targetXPositions[lane][next])
                            && (lane != selectedRow || next != selectedColumn)) {
                        targetDrawOrder[lane][position] = next;
                        targetDrawOrder[lane][position + 1] = current;
                        sorted = false;
                    }
                }

                if (sorted) {
                    break;
                }
            }

            int frameId = rowSprites[lane].getCurrentFrameId();
            int rowTop = rowSprites[lane].getFrameTop(0);
            // The value from getFrameTop(0) serves as the lane's top. Lane 0 is clipped down to
            // lane 1's top, lane 1 to its layer height.
            graphics.setClip(0, rowTop, 240,
                    lane == 0 ? rowSprites[lane + 1].getFrameTop(0) - rowTop : rowSprites[lane].frames.getFrameHeight(frameId));
            rowSprites[lane].paint(graphics, 0, 0);
            rowSprites[lane].update();
            // With drawCursor set, the cursor sprite and, unless firing, frame 2 of frameSets[5]
            // at (aimLineEndX, cursorY) are drawn inside each lane's clip.
            if (drawCursor) {
                gameSprites[5].paint(graphics, 0, 0);
                gameSprites[5].update();
                if (phase != 2) {
                    frameSets[5].drawFrame(graphics, 2, aimLineEndX, cursorY, 0);
                }
            }

            graphics.setClip(0, 0, 240, 320);

            for (int position = 0; position < 10; ++position) {
                int column = targetDrawOrder[lane][position];
                // setPalette changes the shared frameSets[2] for the next draw; setting it back
                // to 0 afterwards keeps other drawings on palette 0.
                frameSets[2].setPalette(targetFrames[lane][column]);
                // Sprite positions are set only here, from the 8.8 fields; picking and respawning
                // read the bounds these positions give.
                targetSprites[lane][column].setPosition(targetXPositions[lane][column] >> 8, targetYPositions[lane][column] >> 8);
                targetFlashSprites[lane][column].setPosition(targetXPositions[lane][column] >> 8, targetYPositions[lane][column] >> 8);
                targetFlashSprites[lane][column].paint(graphics, 0, 0);
                // The crosshair is drawn between the grabbed target's flash sprite and its body.
                if (selectedRow == lane && selectedColumn == column) {
                    crosshairSprite.setPosition(targetXPositions[lane][column] >> 8, targetYPositions[lane][column] >> 8);
                    crosshairSprite.paint(graphics, 0, 0);
                    crosshairSprite.update();
                }

                targetSprites[lane][column].paint(graphics, 0, 0);
                targetSprites[lane][column].update();
                targetFlashSprites[lane][column].update();
                frameSets[2].setPalette(0);
            }

            // Frame lane + 1 of frameSets[0] is drawn over that lane's targets.
            frameSets[0].drawFrame(graphics, lane + 1, 0, 0, 0);
        }

    }

    /**
     * Puts the cursor at (120, 160) and the gun on sequence 4, and leaves the pendulum upright
     * with velocity 200.
     */
    private static void resetState() {
        phase = 0;
        cursorX = 120;
        cursorY = 160;
        gunSprite.setPosition(cursorX, cursorY);
        gunSprite.play(4, -1, false);
        gameSprites[5].setPosition(cursorX, cursorY);
        moveStep = 0;
        // aimLimit sums 704, 640 and so on down to 0 in steps of 64: 64 * (11 + 10 + ... + 0) =
        // 4224.
        int step = 768;
        aimLimit = 0;

        while (step > 0) {
            step -= 64;
            aimLimit += step;
        }

        aimAngle = 0;
        aimVelocity = 200;
        aimDirection = 0;
    }

    /**
     * Adds one until 5; the clamp keeps the result within 0..5 even if moveStep was set outside
     * that range.
     */
    private static void advanceMoveStep() {
        if (moveStep < 5) {
            ++moveStep;
        }

        moveStep = moveStep > 5 ? 5 : (moveStep < 0 ? 0 : moveStep);
    }

    /**
     * A change of direction restarts the ramp at 0; repeating the same direction leaves moveStep
     * alone.
     */
    private static void setMoveDirection(int direction) {
        if (lastMoveDirection == direction) {
            return;
        }

        lastMoveDirection = direction;
        moveStep = 0;
    }

    /**
     * The boolean is not read; frame 0 of frameSets[0] is the backdrop.
     */
    private static void drawBackground(Graphics graphics, boolean unused) {
        frameSets[0].drawFrame(graphics, 0, 0, 0, 0);
    }

    /**
     * The slot number is column * 12 + row * 6 + index, covering 0 to 35; for column 1, row 1,
     * index 2 it is 20. Row 1 is drawn before row 0 in each column, so row 0 overlaps it.
     */
    private static void drawShots(Graphics graphics) {
        for (int column = 0; column < 3; ++column) {
            for (int row = 1; row >= 0; --row) {
                for (int index = 0; index < 6; ++index) {
                    int slotNumber = (column << 1) * 6 + row * 6 + index;
                    // Stored slots draw frame 6 for kind 1 or frame 14 for kind 0 in the slot's
                    // palette; the slot at slotIndex shows the playing shot animation instead.
                    if (slotFrames[slotNumber] != -1 && slotKinds[slotNumber] != -1) {
                        frameSets[2].setPalette(slotFrames[slotNumber]);
                        frameSets[2].drawFrame(graphics, slotKinds[slotNumber] == 1 ? 6 : 14, slotXPositions[slotNumber], slotYPositions[slotNumber], 0);
                        frameSets[2].setPalette(0);
                    } else if (slotNumber == slotIndex && shotKind != -1 && shotFrame != -1) {
                        frameSets[2].setPalette(shotFrame);
                        shotSprite.setPosition(slotXPositions[slotNumber], slotYPositions[slotNumber]);
                        shotSprite.paint(graphics, 0, 0);
                        shotSprite.update();
                        frameSets[2].setPalette(0);
                    }
                }
            }
        }

        // With every slot used, the playing shot animates at the rest point.
        if (slotIndex >= shotSlotCount && shotKind != -1 && shotFrame != -1) {
            frameSets[2].setPalette(shotFrame);
            shotSprite.setPosition(restShotX, restShotY);
            shotSprite.paint(graphics, 0, 0);
            shotSprite.update();
            frameSets[2].setPalette(0);
        }

        // Frame 3 of frameSets[0] is drawn last, over all slots.
        frameSets[0].drawFrame(graphics, 3, 0, 0, 0);
    }

    /**
     * Passes the total score through rankFor() with scoreTable; update() sends the result to
     * setCurrentScore() each play tick and to the end popup.
     */
    private static int computeScore() {
        return rankFor(getTotalScore(), scoreTable);
    }
}
