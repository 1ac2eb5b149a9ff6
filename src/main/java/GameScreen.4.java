/*
 * Runs one frame of the game's canvas and then paints it. The frame first refuses landscape
 * orientation. It then cuts short music tracks that have played too long and calls
 * applyQueuedState. If a dialog is open, it advances that dialog: a slide-in, then text reveal,
 * then button or list choice. Next it drives the overlay layer: the pause menu, the six-slot item
 * panel or the value editor. Only when no overlay is open does it dispatch on gameState and its
 * sub-step getValueAt, and paintScene always runs last. All screens share state through static
 * fields, and multi-frame work such as loading is split into one numbered step per frame.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * All screen state is held in static fields, so every helper called from updateScreen reads and
 * writes the same values. The only per-instance field is firstRun.
 */
public final class GameScreen extends BaseCanvas implements Tickable {
    /**
     * Counts frames or steps. In state 0 it runs -1, 0, 1 before the startup hand-off. In state 3
     * it is the loading step number, and it must be 0 on the first loading frame for the per-load
     * setup to run.
     */
    static int focusIndex = -1;
    /**
     * Set to true whenever the pause menu or the item panel opens, and to false when either one
     * closes.
     */
    static boolean refreshPending = false;
    static String loadedString;
    static boolean musicOn = true;
    private static int offsetX;
    private static int offsetY;
    static int[] counters = new int[4];
    private static boolean confirmPending;
    private static boolean dirty2;
    private static boolean audioReady;
    private static int selectedItem;
    static FrameSet[] images;
    private static Sprite[] sprites;
    private static int fadeTimer;
    private static int fadeTarget;
    private static int fadeStep;
    private static int digitWidth;
    static boolean pendingRedraw;
    private static int marginX;
    private static int marginY;
    static GlyphTable font;
    static GlyphTable bigFont;
    static GlyphTable titleFont;
    private static int[] colorTable;
    private static int cursorIndex;
    private static int menuScroll;
    private static int columnCount;
    private static int rowHeight;
    private static int colSpacing;
    private static int dialogWidth;
    private static boolean hasChoices;
    static int choiceIndex2;
    /**
     * Compared with 23: the item panel can only be opened while this holds that value.
     */
    private static int activeScreen;
    /**
     * The pause menu opens only while this equals 61.
     */
    private static int activeMenu;
    private static int[] choiceItems;
    private static int[] itemStates;
    private static int[] itemTops;
    private static int[] itemLefts;
    /**
     * Sub-state of the pause overlay. 0 builds the list, 1 handles picks, 2 and 3 are the option
     * and text screens, 4 waits on a dialog, and 5 closes the overlay and runs nextStep.
     */
    private static int menuState;
    /**
     * Follow-up action run when the pause overlay closes in menuState 5. 0 replays the track, 1 to
     * 5 start a state or level, and -1 means nothing.
     */
    private static int nextStep;
    /**
     * Set back to true on every landscape frame, so returning to portrait repeats the resume work
     * in the first-run block.
     */
    private boolean firstRun = true;
    private static int[] rowStates;
    private static int[] cursorX;
    private static int[] cursorY2;
    private static int[] colorIndexes;
    /**
     * Top-level state that the final dispatch switches on; each value has its own case.
     */
    static int gameState;
    /**
     * Sub-step inside the current gameState. States 2, 3, 5 and 13 switch on it to pick what this
     * frame does.
     */
    static int getValueAt;
    /**
     * Overlay layer: -1 means none is open, 0 is the pause menu, 1 the item panel and 2 the value
     * editor. Normal state updates run only while it is -1.
     */
    static int overlayState;
    private static long animStartTime;
    private static boolean hasSavedGame;
    /**
     * Last loading step: loading is treated as complete once focusIndex passes this and sprites[6]
     * has finished.
     */
    private static int levelLimit;
    private static int retryState;
    private static int retryCount;
    /**
     * When true, a finished load waits for action 4 before retryState and retryCount are queued.
     */
    private static boolean flagC;
    /**
     * Read in two places. In loading step 9 of sub-step 1, a false value resets scrollX and
     * scrollY to -999. In states 4 and 5 it triggers effect 18 once and is then cleared.
     */
    private static boolean dirty;
    private static String headerText;
    private static String footerText;
    private static short[] headerMetrics;
    private static short[] footerMetrics;
    private static int barHeight;
    private static Sprite[] spriteGroup;
    private static FrameSet backdrop;
    private static FrameSet fontAlt;
    private static Sprite cursorSprite;
    private static Sprite hintSprite;
    private static Sprite cursorSprite2;
    private static Sprite menuSprite;
    private static Sprite pendingSprite;
    private static int[][] gridX;
    private static int[][] gridY;
    private static WorldMap board;
    private static int[] mainMenuItems;
    private static int[] selectionList;
    private static int[] rowOffsets;
    private static int choiceIndex;
    private static FrameSet[] fontGroup;
    private static Sprite[] cursorSprites;
    private static int clipX;
    private static int labelX;
    private static int labelWidth;
    private static int listOffset;
    private static boolean flagE;
    private static boolean canStart;
    private static int helpX;
    private static String[] menuLabels;
    private static int[][] levelTable;
    private static String creditsText;
    private static short[] creditsMetrics;
    private static int scrollStep;
    private static int scrollOffset;
    private static int scrollLimit;
    private static Sprite frameSprite;
    private static Sprite barSprite;
    private static int lastKey;
    private static boolean introDone;
    private static int[][] cellStates;
    private static int[] cellIndexes;
    static byte[][] frameData;
    static FrameSet[] frameSetA;
    static FrameSet[] altSprites;
    static FrameSet[] frameSetC;
    private static WorldMap dialog;
    static int levelIndex;
    static int remainingX;
    static int remainingY;
    /**
     * When true, picking item 38 from the list shows a two-entry submenu instead of going straight
     * to start; the value editor sets it from menuValues[10].
     */
    private static boolean fastMode;
    static boolean canSave;
    private static String headline;
    private static int headlineWidth;
    private static int headlineHeight;
    private static int infoHeight;
    private static int infoY;
    private static String infoText;
    static boolean firstRun2;
    static boolean flagK;
    private static int infoIndex;
    private static Sprite cursorPanel;
    private static Sprite cursorIcon;
    private static int[][] levelMaps;
    private static boolean flagI;
    static boolean hasBonus;
    static int scrollX;
    static int scrollY;
    static int currentLevel;
    static int difficulty;
    static int mapCaption;
    static GameState gameData;
    private static boolean flagJ2;
    private static Sprite cursorSpriteA;
    private static int[] cellScores;
    private static Sprite cursorBall;
    /**
     * Holds short[5] records {unit, variant, x, depth, y}. The list is kept sorted by descending
     * y, and it is capped at 150 records when filled.
     */
    private static Vector entries;
    private static Sprite[] entrySprites;
    private static int[] itemIndexes;
    /**
     * Bit 0x10000 makes every frame with an open dialog call BaseCanvas.flushInput.
     */
    private static int dialogFlags;
    /**
     * Button index taken as the answer when a pause request arrives during a two-button dialog.
     */
    private static int pendingFlag;
    private static int selectedButton;
    /**
     * Kind of open dialog, -1 meaning none: 1 and 4 are two-button dialogs, and 3 is a list that
     * moves with up and down.
     */
    static int dialogType;
    private static String bodyText;
    private static int slideTargetY;
    private static int slideTargetX;
    private static int buttonMode;
    private static int buttonSelect;
    /**
     * Passed straight to WorldMap.checkCondition together with buttonMode when deciding whether
     * the dialog closes.
     */
    private static boolean autoClose;
    /**
     * Enables the gradual text reveal driven by blinkCounter, blinkRate and cursorState.
     */
    private static boolean flagL;
    private static int blinkCounter;
    private static int blinkRate;
    /**
     * Number of body-text characters revealed so far; -1 means all of the text is shown and input
     * is handled.
     */
    private static int cursorState;
    /**
     * Slide direction of an opening dialog: 0 is horizontal toward slideTargetX, 1 is vertical
     * toward slideTargetY, and -1 means the slide is over.
     */
    private static int moveMode;
    private static int moveX;
    private static int moveDX;
    private static int moveY;
    private static int moveDY;
    private static int selectedIndex;
    /**
     * Per-slot marks for the six item-panel slots. Opening the panel shows sequence 5 for value 1
     * and sequence 4 for value 3, and closing the panel turns every 1 into 3.
     */
    static int[] keyMap;
    static int[] flagTable;
    private static int[][] gridValues;
    private static short[][] mapRecords;
    static short[][] recordTable;
    static int bestScore;
    static short[] actionMetrics;
    static short[][] eventTable;
    static Sprite[] iconSprite;
    private static int animFrame;
    private static String[] itemLabels;
    private static Sprite[] itemSprites2;
    private static int[] itemHeights;
    static int[][] cellCounts;
    static boolean musicOn2;
    static boolean flagP;
    /**
     * Key sequences matched one key at a time on the list screen of state 5. sequenceIndex keeps
     * each sequence's progress separately.
     */
    private static int[][] keySequences;
    private static int[] sequenceIndex;
    private static String[] menuLabels2;
    /**
     * Values edited in the value editor, indexed by menuIndex. Slots 0, 1, 2, 3, 4, 5, 9 and 10
     * are written into game fields when the edits are applied.
     */
    static int[] menuValues;
    private static int menuIndex;
    static boolean flagQ;
    private static boolean flagN;
    private static boolean canContinue;
    private static boolean flagQ2;

    /**
     * Gives every frame the same order. Orientation is checked first, then resume work, the music
     * time limit, applyQueuedState, the dialog, the overlays and the state dispatch, with painting
     * last, so a state change made anywhere in the frame is drawn in that same frame.
     */
    final void updateScreen() {
        // The game runs in portrait only; in landscape a notice is drawn instead.
        if (getWidth() > getHeight()) {
            // Marking firstRun here makes the next portrait frame replay music and cycle
            // hideNotify and showNotify again.
            firstRun = true;
            SoundPlayer.stop();
            Graphics graphics = BaseCanvas.screenGraphics;
            graphics.setColor(0);
            int width = getWidth();
            int height = getHeight();
            // The clip is reset to the whole screen first, because earlier drawing may have left a
            // smaller clip that would hide part of the notice.
            graphics.setClip(0, 0, width, height);
            graphics.fillRect(0, 0, width, height);
            graphics.setColor(0xFFFFFF);
            // The six lines are spaced 20 pixels apart, from centerY - 50 to centerY + 50. Anchor
            // 17 is TOP | HCENTER, so each line is centred on centerX.
            int centerX = width >> 1;
            int centerY = height >> 1;
            graphics.drawString("Эта игра не", centerX, centerY - 50, 17);
            graphics.drawString("поддерживается в", centerX, centerY - 30, 17);
            graphics.drawString("ландшафтном режиме.", centerX, centerY - 10, 17);
            graphics.drawString("Пожалуйста, переключите", centerX, centerY + 10, 17);
            graphics.drawString("устройство в", centerX, centerY + 30, 17);
            graphics.drawString("портретный режим.", centerX, centerY + 50, 17);
            // The return skips all updating and painting, so the game stays frozen while the
            // screen is landscape.
            return;
        }
        // Runs once on the first portrait frame, both at start and after a landscape interruption.
        // It replays the track unless gameState is 5, then calls hideNotify followed by
        // showNotify.
        if (firstRun) {
            firstRun = false;
            if (gameState != 5) {
                replayTrack();
            }
            hideNotify();
            showNotify();
        }
        // Tracks 0 to 17 are stopped once they have played more than 15000 ms, which is 15 seconds
        // of currentTimeMillis. States 13 and 6 are exempt and let them run on.
        if (SoundPlayer.currentTrack >= 0 && SoundPlayer.currentTrack <= 17 && gameState != 13 && gameState != 6
                && System.currentTimeMillis() - SoundPlayer.startTime > 15000L) {
            SoundPlayer.stop();
        }
        // Called before any check below, so the dialog, overlay and state code all see the state
        // it leaves behind.
        applyQueuedState();
        if (dialogType != -1) {
            // While a slide is running, the dialog ignores keys; text reveal and button handling
            // start only after moveMode returns to -1.
            if (moveMode != -1) {
                switch (moveMode) {
                    case 0:
                        // The step is clamped so the dialog never overshoots. For example, with
                        // moveX 100, moveDX 30 and target 120, the sum 130 is at or past the
                        // target, so moveX becomes 120 and the slide ends. A negative moveDX is
                        // handled the same way from the other side.
                        if (moveX + moveDX >= slideTargetX && moveDX >= 0 || moveX + moveDX < slideTargetX && moveDX < 0) {
                            moveX = slideTargetX;
                        } else {
                            moveX += moveDX;
                        }
                        if (moveX == slideTargetX) {
                            moveMode = -1;
                        }
                        break;
                    case 1:
                        // Same clamp on the vertical axis: once moveY reaches slideTargetY
                        // exactly, moveMode goes back to -1.
                        if (moveY + moveDY >= slideTargetY && moveDY >= 0 || moveY + moveDY < slideTargetY && moveDY < 0) {
                            moveY = slideTargetY;
                        } else {
                            moveY += moveDY;
                        }
                        if (moveY == slideTargetY) {
                            moveMode = -1;
                        }
                        break;
                    default:
                        break;
                }
            } else if (flagL && cursorState != -1) {
                // Text is revealed gradually; any key shows it all at once.
                blinkCounter++;
                // The reveal count grows by blinkRate / 20 characters per frame. For example,
                // blinkRate 10 gives 0, 0, 1, 1, 2 over the first five frames, so one character
                // appears every two frames.
                cursorState = blinkCounter * blinkRate / 20;
                // Once the count passes the text length, -1 marks the text as fully shown, and
                // later frames go on to button handling.
                if (cursorState > bodyText.length()) {
                    cursorState = -1;
                }
                if (BaseCanvas.getPressedKey() != -1) {
                    cursorState = -1;
                }
            } else {
                // Choice input is read only after both the slide and the reveal have ended.
                switch (dialogType) {
                    case 1:
                    case 4:
                        // A pause request answers the dialog with pendingFlag instead of the
                        // button currently chosen.
                        if (BaseCanvas.pauseRequested) {
                            selectedButton = pendingFlag;
                            break;
                        }
                        if (!isActionPressed(2) && !isActionPressed(3)) {
                            break;
                        }
                        // With only two buttons, (selectedButton + 1) % 2 flips 0 to 1 and 1 to 0,
                        // so left and right both toggle.
                        selectedButton = (selectedButton + 1) % 2;
                        playEffect(51, 1);
                        break;
                    case 3:
                        // List dialogs move selectedIndex down on action 0 and up on action 1,
                        // with a sound effect for each move.
                        if (isActionPressed(0)) {
                            selectedIndex--;
                            playEffect(51, 1);
                        } else if (isActionPressed(1)) {
                            selectedIndex++;
                            playEffect(51, 1);
                        }
                        selectedIndex = (selectedIndex + ((Object[]) null).length) % ((Object[]) null).length;
                        break;
                    default:
                        break;
                }
                // Either close rule can end the dialog. buttonMode is tested through
                // WorldMap.checkCondition. buttonSelect counts frames: starting at 3, it drops to
                // 2, then 1, then 0, closing on the third frame.
                if (buttonMode >= 0 || buttonSelect >= 0) {
                    if (WorldMap.checkCondition(buttonMode, autoClose)) {
                        dialogType = -1;
                        if (-1 == 1 || dialogType == 4) {
                            if (selectedButton == 0) {
                                playEffect(45, 1);
                            } else {
                                playEffect(26, 1);
                            }
                        }
                    }
                    if (buttonSelect > 0 && --buttonSelect <= 0) {
                        dialogType = -1;
                    }
                }
            }
            // Flushing happens after the dialog has used this frame's keys, so the states below
            // see no input while such a dialog is open.
            if ((dialogFlags & 0x10000) != 0) {
                BaseCanvas.flushInput();
            }
        }
        switch (overlayState) {
            case 0:
                // The pause overlay goes through its sub-states one frame at a time; pollInput
                // runs after every one of them.
                switch (menuState) {
                    case 0:
                        // The list is built once, on entry. State 7 uses itemStates for difficulty
                        // 1 and choiceItems otherwise; any other state uses itemTops for
                        // difficulty 4 and layoutMenu on itemLefts otherwise.
                        if (gameState == 7) {
                            if (difficulty == 1) {
                                setMenuItems(itemStates);
                            } else {
                                setMenuItems(choiceItems);
                            }
                        } else if (difficulty == 4) {
                            setMenuItems(itemTops);
                        } else {
                            layoutMenu(itemLefts, -1, 5);
                        }
                        menuState = 1;
                        break;
                    case 1:
                        // Action 6 backs out: nextStep 0 makes the closing step replay the music.
                        if (isActionPressed(6)) {
                            playEffect(26, 1);
                            nextStep = 0;
                            menuState = 5;
                            break;
                        }
                        // handleSelectionKeys returns true when an entry is confirmed, and the
                        // entry's id is then read from colorTable at cursorIndex.
                        if (handleSelectionKeys()) {
                            switch (colorTable[cursorIndex]) {
                                case 46:
                                    // Item 46 flips the setting through setActive and calls
                                    // saveGame when hasSavedGame is false.
                                    setActive(!audioReady);
                                    if (!hasSavedGame) {
                                        saveGame();
                                    }
                                    break;
                                case 62:
                                    nextStep = 0;
                                    menuState = 5;
                                    break;
                                case 63:
                                    queueAction(1, true);
                                    break;
                                // Item 65 shows a text dialog whose body id comes from
                                // getFrameIndex. The following calls set its scroll mode, height
                                // limit of 200, flags and buttons, and the menu moves to sub-state
                                // 3, which runs handleLevelNav(false).
                                case 65: {
                                    menuState = 3;
                                    int textId = getFrameIndex();
                                    showDialogFull(getText(42), getText(textId), -1, -1, -1, 0, 3);
                                    setScrollMode(-1);
                                    clampHeight(200);
                                    setFlags(8);
                                    resetBackColor();
                                    setButtonMode(-1, 0, false);
                                    break;
                                }
                                case 66:
                                    queueAction(2, true);
                                    break;
                                case 67:
                                    queueAction(3, true);
                                    break;
                                case 68:
                                    queueAction(4, true);
                                    break;
                                case 69:
                                    queueAction(6, true);
                                    break;
                                case 74:
                                    queueAction(5, true);
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    case 2:
                        updateSelection();
                        break;
                    case 3:
                        handleLevelNav(false);
                        break;
                    case 4:
                        // Waits until updateDialog reports an answer. Answer 0 closes the overlay
                        // through sub-state 5; any other answer rebuilds the list with nextStep
                        // set to -1.
                        if (updateDialog()) {
                            if (choiceIndex2 == 0) {
                                menuState = 5;
                                break;
                            }
                            nextStep = -1;
                            menuState = 0;
                        }
                        break;
                    case 5:
                        // Closing clears the overlay before the follow-up runs, so a state started
                        // by nextStep begins with no overlay open.
                        refreshPending = false;
                        overlayState = -1;
                        switch (nextStep) {
                            case 0:
                                replayTrack();
                                break;
                            case 1:
                                queueState(7, 0);
                                break;
                            case 2:
                                // Restarts at the entry point for the current difficulty.
                                // Difficulties 0, 2 and 3 share the first call, difficulty 4 uses
                                // the second, and difficulty 1 starts nothing.
                                switch (difficulty) {
                                    case 0:
                                    case 2:
                                    case 3:
                                        startLevel(16, 6, 0, 1, true, true);
                                        break;
                                    case 4:
                                        startLevel(16, 13, 0, 8, true, true);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 3:
                                startLevel(5, 5, 0, 0, false, true);
                                break;
                            case 4:
                                releaseResources();
                                break;
                            case 5:
                                startLevel(10, 9, 0, 3, false, false);
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
                pollInput();
                break;
            case 1:
                // Opening animation: animFrame rises by 50 per frame, 0, 50, 100, 150, 200, and is
                // then clamped to 213. Input is ignored until it arrives.
                if (animFrame != 213) {
                    if (animFrame + 50 < 213) {
                        animFrame += 50;
                    } else {
                        animFrame = 213;
                    }
                    break;
                }
                if (isActionPressed(6)) {
                    refreshPending = false;
                    overlayState = -1;
                    // Closing the panel turns every slot marked 1 into 3, so the next time the
                    // panel opens those slots use sequence 4 instead of sequence 5.
                    for (int slot = 0; slot < 6; slot++) {
                        if (keyMap[slot] == 1) {
                            keyMap[slot] = 3;
                        }
                    }
                    pollInput();
                }
                break;
            case 2:
                // Debug menu: values are edited with left/right and applied on confirm.
                if (musicOn2) {
                    boolean changed = false;
                    // Key 17 toggles flagP without leaving the editor.
                    if (BaseCanvas.wasKeyPressed(17)) {
                        flagP = !flagP;
                    } else if (isActionPressed(6)) {
                        overlayState = -1;
                        pollInput();
                    } else if (!isActionPressed(5) && !isActionPressed(4)) {
                        if (isActionPressed(0)) {
                            menuIndex = (menuIndex - 1 + menuLabels2.length) % menuLabels2.length;
                        } else if (isActionPressed(1)) {
                            menuIndex = (menuIndex + 1 + menuLabels2.length) % menuLabels2.length;
                        } else if (isActionHeld(2)) {
                            menuValues[menuIndex]--;
                            changed = true;
                        } else if (isActionHeld(3)) {
                            menuValues[menuIndex]++;
                            changed = true;
                        }
                    } else {
                        // Index 6 only enables cheats. Applying from any other index writes every
                        // editable value at once, and clearMessages runs when slot 5 is 0.
                        switch (menuIndex) {
                            case 6:
                                GameState.cheatsEnabled = true;
                                break;
                            default:
                                lastKey = menuValues[0];
                                // Slot 1 selects a unit and slot 2 is its count. The count is
                                // written into the table row for the current difficulty, chosen
                                // through difficultyToIndex.
                                cellCounts[difficultyToIndex(difficulty)][menuValues[1]] = menuValues[2];
                                flagTable[menuValues[3]] = menuValues[4];
                                flagQ = menuValues[9] > 0;
                                fastMode = menuValues[10] > 0;
                                if (menuValues[5] == 0) {
                                    clearMessages();
                                }
                                break;
                        }
                        pollInput();
                    }
                    // Values are clamped after each change. Slots 0, 5, 9 and 10 wrap between 0
                    // and 1: -1 gives (-1 + 2) % 2, which is 1, and 2 gives 0.
                    if (changed) {
                        switch (menuIndex) {
                            case 0:
                            case 5:
                            case 9:
                            case 10:
                                menuValues[menuIndex] = (menuValues[menuIndex] + 2) % 2;
                                break;
                            case 1:
                                // Unit indexes are clamped to 0..86. Slot 2 is then reloaded from
                                // the table, so the editor shows the stored count for the newly
                                // selected unit.
                                menuValues[menuIndex] = menuValues[menuIndex] > 86 ? 86
                                        : menuValues[menuIndex] < 0 ? 0 : menuValues[menuIndex];
                                menuValues[2] = cellCounts[difficultyToIndex(difficulty)][menuValues[menuIndex]];
                                break;
                            case 2:
                                menuValues[menuIndex] = menuValues[menuIndex] < 0 ? 0 : menuValues[menuIndex];
                                break;
                            case 3:
                                // Flag indexes are clamped to 0..99, and slot 4 is reloaded from
                                // flagTable so the displayed value matches the selected flag.
                                menuValues[menuIndex] = menuValues[menuIndex] > 99 ? 99
                                        : menuValues[menuIndex] < 0 ? 0 : menuValues[menuIndex];
                                menuValues[4] = flagTable[menuValues[menuIndex]];
                                break;
                            case 4:
                                menuValues[menuIndex] = menuValues[menuIndex] > 1 ? 1
                                        : menuValues[menuIndex] < -1 ? -1 : menuValues[menuIndex];
                                break;
                            case 7:
                                menuValues[menuIndex] = menuValues[menuIndex] > 3 ? 3
                                        : menuValues[menuIndex] < -1 ? -1 : menuValues[menuIndex];
                                break;
                            case 8:
                                menuValues[menuIndex] = menuValues[menuIndex] > 1 ? 1
                                        : menuValues[menuIndex] < 0 ? 0 : menuValues[menuIndex];
                                break;
                            default:
                                break;
                        }
                    }
                }
                break;
            default:
                break;
        }
        if (overlayState == -1) {
            boolean handled;
            // The pause menu opens only on action 6 or a pause request, only when no overlay is
            // open, only while activeMenu is 61, and never in state 3. Otherwise handled stays
            // false, and the item panel and editor checks run next.
            if (!isActionPressed(6) && !BaseCanvas.pauseRequested || overlayState != -1 || activeMenu != 61
                    || gameState == 3) {
                handled = false;
            } else {
                // menuState 0 makes the next frame build the pause list; pollInput runs before the
                // frame ends.
                stopMusic();
                refreshPending = true;
                overlayState = 0;
                menuState = 0;
                pollInput();
                handled = true;
            }
            if (!handled) {
                boolean opened = false;
                // The item panel needs bestScore to be set, actionMetrics to be loaded by loading
                // step 14, action 5, and activeScreen 23.
                if (bestScore != -1 && actionMetrics != null && isActionPressed(5) && overlayState == -1
                        && activeScreen == 23) {
                    // All six slots are cleared first, so a slot whose eventTable entry is null
                    // stays blank instead of keeping an older label.
                    for (int slot = 0; slot < 6; slot++) {
                        itemLabels[slot] = null;
                        itemHeights[slot] = 0;
                        if (itemSprites2[slot] != null) {
                            itemSprites2[slot].playSequence(-1, -1);
                        }
                    }
                    refreshPending = true;
                    animFrame = 0;
                    for (int slot = 0; slot < 6; slot++) {
                        if (eventTable[slot] != null) {
                            // Labels are fitted to width 160. FrameSet.lastLineCount is a static
                            // read straight after fitText, so nothing may measure text between
                            // these two lines.
                            itemLabels[slot] = bigFont.fitText(getResString(eventTable[slot][1]), 160);
                            itemHeights[slot] = FrameSet.lastLineCount;
                            if (itemSprites2[slot] == null) {
                                itemSprites2[slot] = new Sprite(images[5], 0, 0, 0);
                            }
                            if (keyMap[slot] == 1) {
                                itemSprites2[slot].playSequence(5, 1);
                            } else if (keyMap[slot] == 3) {
                                itemSprites2[slot].playSequence(4, -1);
                            } else {
                                itemSprites2[slot].playSequence(-1, -1);
                            }
                        }
                    }
                    overlayState = 1;
                    pollInput();
                    opened = true;
                }
                // Key 16 opens the value editor only while musicOn2 is true; musicOn2 is toggled
                // by the first key sequence on the list screen of state 5. fillProfileValues runs
                // before the editor is shown.
                if (!opened && BaseCanvas.wasKeyPressed(16) && overlayState == -1 && musicOn2) {
                    fillProfileValues();
                    overlayState = 2;
                    opened = true;
                }
                handled = opened;
            }
            if (!handled) {
                switch (gameState) {
                    case 0:
                        // Startup waits for focusIndex to go from -1 through 0 to 1, then hands
                        // over on the third frame. focusIndex is reset to -1 for the next user of
                        // the counter.
                        if (focusIndex > 0) {
                            initState(0, 0);
                            queueState(1, -1);
                            focusIndex = -1;
                            break;
                        }
                        focusIndex++;
                        break;
                    case 1:
                        updateLoading();
                        break;
                    case 2:
                        switch (getValueAt) {
                            case 0:
                                // A saved game first asks through dialog 27 and sets audioReady to
                                // false. Answer 0 passes true to setActive, and both paths end at
                                // sub-step 2.
                                if (hasSavedGame) {
                                    audioReady = false;
                                    openDialog(27);
                                    switchState(2, 1);
                                    break;
                                }
                                switchState(2, 2);
                                break;
                            case 1:
                                if (updateDialog()) {
                                    setActive(choiceIndex2 == 0);
                                    queueState(2, 2);
                                }
                                break;
                            case 2:
                                startLevel(10, 4, -1, 0, false, true);
                                break;
                            default:
                                break;
                        }
                        break;
                    case 3:
                        // Loading runs one step per frame; focusIndex is the current step.
                        if (focusIndex == 0) {
                            // Palettes are reset to 0 on the first loading frame of every
                            // sub-step, before any text is wrapped for it.
                            titleFont.setPalette(0);
                            font.setPalette(0);
                            bigFont.setPalette(0);
                            switch (getValueAt) {
                                case 2: {
                                    // Both metric buffers hold 250 entries, and arraycopy always
                                    // copies exactly 250. The arrays returned by wrapText must
                                    // therefore hold at least that many, or the copy throws.
                                    footerMetrics = new short[250];
                                    headerMetrics = new short[250];
                                    // A caption id of -1 means no header. In that case headerText
                                    // is null and headerMetrics stays all zero.
                                    int captionId = GameState.captionFor(currentLevel, mapCaption);
                                    headerText = captionId == -1 ? null : getText(captionId);
                                    if (headerText != null) {
                                        System.arraycopy(titleFont.wrapText(headerText, 220), 0, headerMetrics, 0,
                                                headerMetrics.length);
                                    }
                                    footerText = getText(getFrameIndex());
                                    if (footerText != null) {
                                        System.arraycopy(bigFont.wrapText(footerText, 220), 0, footerMetrics, 0,
                                                footerMetrics.length);
                                    }
                                    barHeight = 120;
                                    break;
                                }
                                case 8:
                                    footerMetrics = new short[250];
                                    headerMetrics = new short[250];
                                    headerText = getResString(660);
                                    if (headerText != null) {
                                        System.arraycopy(titleFont.wrapText(headerText, 220), 0, headerMetrics, 0,
                                                headerMetrics.length);
                                    }
                                    // The footer id is offset by levelIndex. For example,
                                    // levelIndex 2 reads text 663.
                                    footerText = getText(661 + levelIndex);
                                    if (footerText != null) {
                                        System.arraycopy(bigFont.wrapText(footerText, 200), 0, footerMetrics, 0,
                                                footerMetrics.length);
                                    }
                                    barHeight = 120;
                                    break;
                                default:
                                    break;
                            }
                            // resetGame runs at step 0 for every loading sub-step, after the
                            // caption text is prepared.
                            resetGame();
                        }
                        switch (getValueAt) {
                            case 0:
                                loadStartupAssets();
                                break;
                            case 1:
                            case 8:
                                // Each case is one loading step, so heavy image loads are spread
                                // over frames. Steps 3 and 8 have no work but are still counted.
                                switch (focusIndex) {
                                    case 0:
                                        altSprites = new FrameSet[15];
                                        frameSetC = new FrameSet[3];
                                        frameSetA = new FrameSet[6];
                                        frameData = new byte[6][];
                                        altSprites[9] = loadImageFlagged("/16", 9, true);
                                        altSprites[12] = loadImageFlagged("/11", 12, false);
                                        altSprites[12].remapColors(0, 102);
                                        disposeSprite(altSprites[12]);
                                        break;
                                    case 1: {
                                        int slot = currentLevel;
                                        // Level 5 reuses the assets for index 4, but they are
                                        // stored in slot 5. For example, frameSetA[5] holds image
                                        // 4 from "/9", and frameData[5] holds entry 4 from "/10".
                                        int imageId = currentLevel == 5 ? 4 : currentLevel;
                                        for (int i = 0; i < 1; i++) {
                                            frameSetA[slot] = loadImageFlagged("/9", imageId, true);
                                        }
                                        int entryId = currentLevel == 5 ? 4 : currentLevel;
                                        // Each openPack is matched by closePack after the entries
                                        // are read, and nothing else opens a pack in between.
                                        BaseCanvas.openPack("/10");
                                        for (int i = 0; i < 1; i++) {
                                            frameData[slot + i] = BaseCanvas.readPackEntry(entryId + i);
                                        }
                                        BaseCanvas.closePack();
                                        break;
                                    }
                                    case 2:
                                        altSprites[6] = loadImageFlagged("/12", 6, false);
                                        altSprites[8] = loadImageFlagged("/13", 8, false);
                                        altSprites[7] = loadImageFlagged("/16", 7, true);
                                        break;
                                    case 4:
                                        loadSpriteList(new int[] { 8 }, false);
                                        if (getValueAt == 1) {
                                            altSprites[currentLevel == 5 ? 4 : currentLevel] = loadImageFlagged("/11",
                                                    currentLevel == 5 ? 4 : currentLevel, true);
                                            altSprites[5] = loadImageFlagged("/14", 5, true);
                                        }
                                        break;
                                    case 5:
                                        altSprites[10] = loadImageFlagged("/15", 10, true);
                                        break;
                                    case 6:
                                        altSprites[11] = loadImageFlagged("/15", 11, true);
                                        break;
                                    case 7:
                                        switch (getValueAt) {
                                            case 1:
                                                if (currentLevel == 5) {
                                                    frameSetC[0] = loadImageFlagged("/18", 0, true);
                                                }
                                                break;
                                            case 8:
                                                altSprites[13] = loadImageFlagged("/17", 13, true);
                                                altSprites[14] = loadImageFlagged("/17", 14, true);
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    // Step 9 builds the map that steps 10 to 14 go on to fill.
                                    // Sub-step 1 uses levelMaps[currentLevel] with both sizes set
                                    // to 5 + currentLevel; sub-step 8 uses cellStates[levelIndex].
                                    case 9:
                                        switch (getValueAt) {
                                            case 1:
                                                if (!dirty) {
                                                    // With dirty false, scrollX and scrollY are set to
                                                    // -999 before the map is built.
                                                    scrollX = -999;
                                                    scrollY = -999;
                                                }
                                                dialog = new WorldMap(levelMaps[currentLevel], 5 + currentLevel,
                                                        5 + currentLevel);
                                                break;
                                            case 8:
                                                dialog = new WorldMap(cellStates[levelIndex], levelIndex, levelIndex);
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    case 10:
                                        // Steps 10 to 13 must run in this order on the map created
                                        // at step 9: theme, then layers, then objects, then
                                        // finishLoading.
                                        dialog.applyTheme(WorldMap.tilesFor(currentLevel),
                                                WorldMap.paletteFor(currentLevel));
                                        break;
                                    case 11:
                                        dialog.loadLayers();
                                        if (altSprites != null) {
                                            // altSprites[6] is released once the layers are
                                            // loaded. A later step 2 of another load reloads it.
                                            altSprites[6] = null;
                                        }
                                        break;
                                    case 12:
                                        dialog.loadObjects();
                                        break;
                                    case 13:
                                        dialog.finishLoading();
                                        break;
                                    case 14:
                                        if (getValueAt == 1) {
                                            mapRecords = new short[100][];
                                            recordTable = new short[100][];
                                            BaseCanvas.openPack("/47");
                                            byte[] data = BaseCanvas.readPackEntry(0);
                                            int mapCount = 0;
                                            int recordCount = 0;
                                            ByteReader reader = new ByteReader(data, false);
                                            // The data is a stream of tagged records. Tag 70 is
                                            // followed by 15 shorts and goes to mapRecords; tag 71
                                            // is followed by 18 shorts and goes to recordTable.
                                            // Any other tag reads no payload and is skipped as a
                                            // single byte. Each table has room for 100 records.
                                            while (!reader.atEnd()) {
                                                switch (reader.readUnsignedByte()) {
                                                    case 70: {
                                                        mapRecords[mapCount] = new short[15];
                                                        short[] record = mapRecords[mapCount];
                                                        for (int i = 0; i < 15; i++) {
                                                            record[i] = reader.readShort();
                                                        }
                                                        mapCount++;
                                                        break;
                                                    }
                                                    case 71: {
                                                        recordTable[recordCount] = new short[18];
                                                        short[] record = recordTable[recordCount];
                                                        for (int i = 0; i < 18; i++) {
                                                            record[i] = reader.readShort();
                                                        }
                                                        recordCount++;
                                                        break;
                                                    }
                                                    default:
                                                        break;
                                                }
                                            }
                                            BaseCanvas.closePack();
                                            // The three icon sprites are created only once and are
                                            // reused by later loads.
                                            if (iconSprite == null) {
                                                iconSprite = new Sprite[3];
                                                for (int i = 0; i < 3; i++) {
                                                    iconSprite[i] = new Sprite(images[5], 0, 0, 0);
                                                    switch (i) {
                                                        case 0:
                                                            iconSprite[0].playSequence(0, -1);
                                                            break;
                                                        case 1:
                                                            iconSprite[1].playSequence(4, -1);
                                                            break;
                                                        default:
                                                            iconSprite[2].playSequence(39, -1);
                                                            break;
                                                    }
                                                }
                                            }
                                            // Loaded once per bestScore. actionMetrics entries 12
                                            // to 17 are record ids for the six slots, and -1
                                            // leaves a slot's eventTable entry null.
                                            if (actionMetrics == null && bestScore != -1) {
                                                actionMetrics = findRecord(bestScore);
                                                eventTable = new short[6][];
                                                for (int i = 0; i < 6; i++) {
                                                    if (actionMetrics[i + 12] != -1) {
                                                        eventTable[i] = findSlotRecord(actionMetrics[i + 12]);
                                                    }
                                                }
                                                // When actionMetrics[2] is 1, field 12 of each slot
                                                // record is replaced by gridValues[i + 2][1], but
                                                // only if both gridValues entries for that slot are
                                                // set, that is, not -1.
                                                if (actionMetrics[2] == 1) {
                                                    for (int i = 0; i < 6; i++) {
                                                        if (eventTable[i] != null && gridValues[i + 2][0] != -1
                                                                && gridValues[i + 2][1] != -1) {
                                                            eventTable[i][12] = (short) gridValues[i + 2][1];
                                                        }
                                                    }
                                                }
                                            }
                                            dialog.setPhase(1);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 2:
                                // flagJ2 forces one extra resetGame at the start of this load and
                                // is then cleared, so the reset happens once.
                                if (flagJ2) {
                                    resetGame();
                                    flagJ2 = false;
                                }
                                loadSpriteList(new int[] { 4, 1 }, false);
                                // gameData is reloaded on every step of this sub-step; step 2 also
                                // loads the icon sprites before initScreen.
                                if (gameData != null) {
                                    gameData.reload();
                                    if (focusIndex == 2) {
                                        loadIconSprites();
                                    }
                                    initScreen(focusIndex);
                                }
                                break;
                            case 3: {
                                // One rect buffer is reused by every frame-rect query in this
                                // sub-step.
                                int[] rect = new int[4];
                                switch (focusIndex) {
                                    case 0:
                                        backdrop = loadImage("/7", 0);
                                        break;
                                    case 1:
                                        altSprites = new FrameSet[15];
                                        altSprites[7] = loadImageFlagged("/16", 7, false);
                                        altSprites[9] = loadImageFlagged("/16", 9, false);
                                        spriteGroup = new Sprite[6];
                                        for (int i = 0; i < 6; i++) {
                                            if (i == 5) {
                                                spriteGroup[i] = new Sprite(altSprites[7], 0, 0, 0);
                                                spriteGroup[i].setAnimation(87);
                                            } else {
                                                spriteGroup[i] = new Sprite(altSprites[9], 0, 0, 0);
                                                spriteGroup[i].setAnimation(i + 10);
                                            }
                                        }
                                        break;
                                    case 2:
                                        fontAlt = loadImageFlagged("/11", 12, false);
                                        fontAlt.remapColors(0, 102);
                                        disposeSprite(fontAlt);
                                        break;
                                    case 3:
                                        // Each entry stores the centre of a module rectangle from
                                        // frame 14. For example, rect {10, 20, 30, 40} gives (25,
                                        // 40).
                                        gridY = new int[6][2];
                                        for (int i = 0; i < 6; i++) {
                                            backdrop.getFrameRect(14, i, rect, 0);
                                            gridY[i][0] = rect[0] + (rect[2] >> 1);
                                            gridY[i][1] = rect[1] + (rect[3] >> 1);
                                        }
                                        break;
                                    case 4:
                                        // Frame 15 entries store the centre x but the top y of
                                        // each module, so these points sit on the top edge.
                                        gridX = new int[6][2];
                                        for (int i = 0; i < 6; i++) {
                                            backdrop.getFrameRect(15, i, rect, 0);
                                            gridX[i][0] = rect[0] + (rect[2] >> 1);
                                            gridX[i][1] = rect[1];
                                        }
                                        break;
                                    case 5:
                                        // These sprites share the backdrop and images[5] frame
                                        // sets, so backdrop must already exist from step 0.
                                        cursorSprite = new Sprite(backdrop, 0, 0);
                                        hintSprite = new Sprite(backdrop, 0, 0, 0);
                                        cursorSprite2 = new Sprite(images[5], 0, 0, 0);
                                        menuSprite = new Sprite(images[5], 0, 0, 0);
                                        pendingSprite = new Sprite(images[5], 0, 0, 0);
                                        break;
                                    case 6:
                                        board = new WorldMap(null, 11, 11);
                                        break;
                                    case 7:
                                        board.loadLayers();
                                        break;
                                    case 8:
                                        board.loadObjects();
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            }
                            case 6:
                                switch (focusIndex) {
                                    case 0:
                                        resetGame();
                                        frameSetC = new FrameSet[3];
                                        break;
                                    case 1:
                                        frameSetC[2] = loadImageFlagged("/18", 2, true);
                                        break;
                                    case 3:
                                        frameSetC[1] = loadImageFlagged("/18", 1, true);
                                        break;
                                    case 4: {
                                        // isFirstOption picks "/12" with frame set 6 or "/13" with
                                        // frame set 8; the cursor ball then loops sequence 5.
                                        FrameSet frameSet = loadImageFlagged(isFirstOption() ? "/12" : "/13",
                                                isFirstOption() ? 6 : 8, false);
                                        cursorBall = new Sprite(frameSet, 0, 0, 0);
                                        isFirstOption();
                                        cursorBall.playSequence(5, -1);
                                        break;
                                    }
                                    case 6:
                                        BaseCanvas.openPack("/18");
                                        // cellScores is read as an int array from pack entry 4 and
                                        // is required by step 9.
                                        cellScores = (int[]) BaseCanvas.readPackObject(4);
                                        BaseCanvas.closePack();
                                        break;
                                    case 7:
                                        cursorSpriteA = new Sprite(images[5], 0, 0, 0);
                                        cursorSpriteA.play(10, -1, true);
                                        break;
                                    case 8:
                                        loadIconSprites();
                                        break;
                                    case 9:
                                        // For each of the 87 units with a score of 0 or more and a
                                        // count above 0 at the current difficulty, a sprite is
                                        // made. A record is also added at a random position while
                                        // the list holds fewer than 150.
                                        resetEntries();
                                        entrySprites = new Sprite[87];
                                        itemIndexes = new int[87];
                                        for (int unit = 0; unit < 87; unit++) {
                                            if (cellScores[unit] >= 0 && cellCounts[difficultyToIndex(difficulty)][unit] > 0) {
                                                itemIndexes[unit] = unit;
                                                entrySprites[unit] = new Sprite(getIcon(unit), 0, 0);
                                                entrySprites[unit].setAnimation(toDisplayCode(unit));
                                                if (entries.size() < 150) {
                                                    int x = BaseCanvas.randomBetween(0, 200);
                                                    int y = BaseCanvas.randomBetween(0, 150);
                                                    int variant = BaseCanvas.randomBetween(0, 2);
                                                    short[] entry = new short[5];
                                                    entry[0] = (short) unit;
                                                    entry[1] = (short) variant;
                                                    entry[2] = (short) x;
                                                    entry[3] = 0;
                                                    entry[4] = (short) y;
                                                    // Stack the new entry above any overlapping ones.
                                                    int depth = 0;
                                                    int[] bounds = new int[4];
                                                    for (int i = 0; i < entries.size(); i++) {
                                                        short[] other = (short[]) entries.elementAt(i);
                                                        int otherIndex = findUnitIndex(other[0]);
                                                        bounds[0] = other[2];
                                                        bounds[1] = other[4];
                                                        Sprite otherSprite = entrySprites[otherIndex];
                                                        bounds[2] = otherSprite.frames.getFrameWidth(otherSprite.getCurrentFrameId());
                                                        bounds[3] = getUnitHealth(other[0]);
                                                        // The overlap test uses the other record's x and y,
                                                        // the width of its current frame, and getUnitHealth
                                                        // as the height. Each hit pushes depth below that
                                                        // record. For example, an overlap at depth 0 with
                                                        // health 12 gives -12, and a later overlap at -12
                                                        // with health 8 gives -20. Records are visited in
                                                        // list order.
                                                        if (containsPoint(bounds, x, y) && other[3] <= depth) {
                                                            depth = other[3] - getUnitHealth(other[0]);
                                                        }
                                                    }
                                                    entry[3] = (short) depth;
                                                    // Keep entries ordered by descending y.
                                                    int position;
                                                    // The scan passes every record whose y is greater
                                                    // than or equal to the new y, so ties go after the
                                                    // existing records. For example, with ys [150, 90,
                                                    // 40], a new y of 90 is inserted at position 2.
                                                    for (position = 0; position < entries.size()
                                                            && y <= ((short[]) entries.elementAt(position))[4]; position++) {
                                                    }
                                                    entries.insertElementAt(entry, position);
                                                }
                                            }
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 7:
                                // initScreen runs on every step of this sub-step. Step 1 also
                                // creates the bar sprite at (120, 175), and step 3 creates
                                // frameSprite.
                                initScreen(focusIndex);
                                switch (focusIndex) {
                                    case 1:
                                        barSprite = new Sprite(loadImageFlagged("/8", 0, true), 120, 175);
                                        break;
                                    case 3:
                                        frameSprite = new Sprite(images[5], 0, 0, 0);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            default:
                                break;
                        }
                        // The load finishes once the step count has passed levelLimit and
                        // sprites[6] has finished. With flagC set, the queued state waits for
                        // action 4; meanwhile later steps match no case and do nothing.
                        if (focusIndex > levelLimit && sprites[6].isFinished()) {
                            if (!flagC || isActionPressed(4)) {
                                queueState(retryState, retryCount);
                            }
                            selectedItem = -1;
                        }
                        focusIndex++;
                        break;
                    case 4:
                        // The effect plays once on entering this state; action 4 moves on to state
                        // 5, sub-step 0.
                        if (dirty) {
                            playEffect(18, 1);
                            dirty = false;
                        }
                        if (isActionPressed(4)) {
                            queueState(5, 0);
                        }
                        break;
                    case 5:
                        switch (getValueAt) {
                            case 0: {
                                // The list length leaves out 39 unless flagI is set, 41 unless
                                // canContinue is set, and 682 always. For example, 7 entries with
                                // flagI true and canContinue false give 5. Each of these ids must
                                // appear exactly once, or the count will not match the array.
                                int length = mainMenuItems.length;
                                if (!flagI) {
                                    length--;
                                }
                                if (!canContinue) {
                                    length--;
                                }
                                length--;
                                int[] items = new int[length];
                                int count = 0;
                                for (int i = 0; i < mainMenuItems.length; i++) {
                                    if ((flagI || mainMenuItems[i] != 39) && (canContinue || mainMenuItems[i] != 41)
                                            && mainMenuItems[i] != 682) {
                                        items[count] = mainMenuItems[i];
                                        // For entry 41, the scrolling label is laid out. clipX is
                                        // 18 pixels right of the entry's module rectangle, the
                                        // label starts 100 pixels right of clipX, and labelWidth
                                        // is its measured width.
                                        if (items[count] == 41) {
                                            int[] rect = new int[4];
                                            fontGroup[2].getModuleRect(rect, 8 + count * 3, 0, 0, 0);
                                            clipX = rect[0] + 18;
                                            labelX = clipX + 100;
                                            font.measure(getText(items[count]));
                                            labelWidth = FrameSet.getLastWidth();
                                        }
                                        count++;
                                    }
                                }
                                selectionList = items;
                                setMenuItems(items);
                                cursorSprites[1] = new Sprite(fontGroup[1], 0, 0);
                                cursorSprites[1].playSequence(1, 1);
                                cursorSprites[2] = new Sprite(fontGroup[2], 0, 0);
                                cursorSprites[2].playSequence(1, 1);
                                if (dirty) {
                                    playEffect(18, 1);
                                    dirty = false;
                                }
                                switchState(5, 1);
                                break;
                            }
                            case 1: {
                                int[] items = colorTable;
                                // Secret key sequences; the first one toggles the debug menu.
                                int matchedSequence = -1;
                                // A correct key advances a sequence, and any other key resets it.
                                // A completed sequence reports its index and restarts, so a later
                                // sequence completing in the same frame overrides an earlier one.
                                for (int seq = 0; seq < keySequences.length; seq++) {
                                    if (BaseCanvas.wasKeyPressed(keySequences[seq][sequenceIndex[seq]])) {
                                        sequenceIndex[seq]++;
                                        if (sequenceIndex[seq] >= keySequences[seq].length) {
                                            matchedSequence = seq;
                                            sequenceIndex[seq] = 0;
                                        }
                                    } else if (BaseCanvas.getPressedKey() != -1) {
                                        sequenceIndex[seq] = 0;
                                    }
                                }
                                switch (matchedSequence) {
                                    case 0:
                                        musicOn2 = !musicOn2;
                                        if (musicOn2) {
                                            fillProfileValues();
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                // While canContinue is set, the label moves 3 pixels left per
                                // frame. It restarts once it has passed fully left of clipX: with
                                // clipX 30 and labelWidth 60, it resets to 130 when labelX drops
                                // below -30.
                                if (canContinue && (labelX -= 3) < clipX - labelWidth) {
                                    labelX = clipX + 100;
                                }
                                // At most 10 rows are visible; cursor animation frames are
                                // computed relative to listOffset within that window.
                                int visible = 10 < colorTable.length ? 10 : colorTable.length;
                                boolean selected = false;
                                navigation: {
                                    if (isActionPressed(1)) {
                                        if (cursorIndex >= items.length - 1) {
                                            break navigation;
                                        }
                                        cursorIndex++;
                                        // Moving down picks sequence 1 plus the visible row,
                                        // capped at the last row. For example, with 10 visible
                                        // rows and listOffset 0, cursorIndex 3 gives 4, and
                                        // cursorIndex 10 gives 10 rather than 11.
                                        int frame = 1 + (cursorIndex - listOffset >= visible
                                                ? cursorIndex - listOffset - 1 : cursorIndex - listOffset);
                                        cursorSprites[1].playSequence(frame, 1);
                                        cursorSprites[2].playSequence(frame, 1);
                                        rowOffsets[cursorIndex] = 0;
                                        playEffect(51, 1);
                                    } else if (isActionPressed(0)) {
                                        if (cursorIndex <= 0) {
                                            break navigation;
                                        }
                                        cursorIndex--;
                                        // Moving up uses sequences starting at 9. With listOffset
                                        // 0, cursorIndex 3 gives 12, and cursorIndex 0 gives 9.
                                        int frame = 9 + (cursorIndex > listOffset
                                                ? (cursorIndex - listOffset) % visible : 0);
                                        cursorSprites[1].playSequence(frame, 1);
                                        cursorSprites[2].playSequence(frame, 1);
                                        rowOffsets[cursorIndex] = 0;
                                        playEffect(51, 1);
                                    }
                                    // A pick is accepted only after both cursor animations have
                                    // finished, so a press during a move is ignored.
                                    if (cursorSprites[1].isFinished() && cursorSprites[2].isFinished()) {
                                        selected = isActionPressed(4) || isActionPressed(5);
                                        pollInput();
                                        if (selected) {
                                            playEffect(45, 1);
                                        }
                                    } else {
                                        pollInput();
                                    }
                                }
                                if (selected) {
                                    switch (selectionList[cursorIndex]) {
                                        case 38:
                                            difficulty = 4;
                                            if (fastMode) {
                                                int[] saveItems = new int[2];
                                                // The two submenu ids depend on canSave: true gives
                                                // [677, 673], and false gives [673, 678]. Entry 673
                                                // starts the game; the other entry leads to the
                                                // reset prompt.
                                                saveItems[0] = !canSave ? 673 : 677;
                                                saveItems[1] = canSave ? 673 : 678;
                                                setMenuItems(saveItems);
                                                switchState(5, 7);
                                                break;
                                            }
                                            // The start path is chosen by choiceIndex: 4 when
                                            // isNameEmpty returns true, otherwise 6. State 5,
                                            // sub-step 6 then carries it out.
                                            if (isNameEmpty()) {
                                                choiceIndex = 4;
                                                queueState(5, 6);
                                                break;
                                            }
                                            choiceIndex = 6;
                                            queueState(5, 6);
                                            break;
                                        case 39:
                                            difficulty = 0;
                                            // With hasBonus set, level 4 is chosen, and
                                            // choiceIndex 5 starts that entry unless the name is
                                            // empty.
                                            if (hasBonus) {
                                                currentLevel = 4;
                                            }
                                            if (isNameEmpty()) {
                                                choiceIndex = 4;
                                            } else if (hasBonus) {
                                                choiceIndex = 5;
                                            } else {
                                                choiceIndex = 0;
                                            }
                                            queueState(5, 6);
                                            break;
                                        case 41:
                                            choiceIndex = 2;
                                            queueState(5, 6);
                                            break;
                                        case 42:
                                            cursorIndex = 0;
                                            showLevelInfo(levelTable[cursorIndex]);
                                            queueState(5, 3);
                                            break;
                                        case 43: {
                                            String version = BaseCanvas.midlet.getAppProperty("MIDlet-Version");
                                            String template = getText(75);
                                            // The app version replaces the first "{V}" in text 75.
                                            // Texts 76 to 124 follow, one per line. The template
                                            // must contain "{V}", or indexOf returns -1 and
                                            // substring throws.
                                            int indexOf = template.indexOf("{V}");
                                            StringBuffer buffer = new StringBuffer(5000)
                                                    .append(template.substring(0, indexOf)).append(version)
                                                    .append(template.substring(indexOf + 3, template.length()))
                                                    .append('\n');
                                            for (int line = 76; line < 125; line++) {
                                                buffer.append('\n').append(getText(line));
                                            }
                                            creditsText = buffer.toString();
                                            creditsMetrics = bigFont.wrapText(creditsText, 240);
                                            // The credits start 260 pixels down. scrollLimit is
                                            // the per-frame speed, starting at -3, and scrollStep
                                            // is the height of one text line plus its gap.
                                            scrollOffset = 260;
                                            scrollLimit = -3;
                                            scrollStep = bigFont.getLineGap() + bigFont.getLineHeight();
                                            setAnchor(-1, 24);
                                            queueState(5, 4);
                                            break;
                                        }
                                        case 44:
                                            choiceIndex = 1;
                                            setupDialog(55, true, true);
                                            queueState(5, 6);
                                            break;
                                        case 45: {
                                            cursorIndex = 0;
                                            flagE = false;
                                            menuLabels = new String[2];
                                            int widest = 0;
                                            for (int i = 0; i < 2; i++) {
                                                menuLabels[i] = getOptionLabel(i);
                                                font.measure(menuLabels[i]);
                                                int width = FrameSet.getLastWidth();
                                                widest = width > widest ? width : widest;
                                            }
                                            // The widest label is centred in 240 pixels;
                                            // subtraction binds tighter than the shift, so a
                                            // widest label of 100 gives (240 - 100) >> 1, which is
                                            // 70.
                                            helpX = 240 - widest >> 1;
                                            queueState(5, 2);
                                            break;
                                        }
                                        case 682:
                                            choiceIndex = 9;
                                            queueState(5, 6);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                break;
                            }
                            case 2:
                                updateSelection();
                                break;
                            case 3:
                                handleLevelNav(true);
                                break;
                            case 4:
                                if (isActionPressed(6)) {
                                    creditsText = null;
                                    creditsMetrics = null;
                                    switchState(5, 0);
                                    break;
                                }
                                if (isActionPressed(1)) {
                                    // Speed changes in steps of 3 and stays within -12 to -3.
                                    // Moving down from -12 is refused because |-15| is not below
                                    // 15, and moving up from -3 is refused because 0 is not below
                                    // 0.
                                    if (BaseCanvas.abs(scrollLimit - 3) < 15) {
                                        scrollLimit -= 3;
                                    }
                                    break;
                                }
                                if (isActionPressed(0) && scrollLimit + 3 < 0) {
                                    scrollLimit += 3;
                                }
                                break;
                            case 6:
                                // Runs the start path picked on the list screen. Each case starts
                                // a level, opens a dialog or continues the game; choiceIndex 3 and
                                // 7 do nothing.
                                switch (choiceIndex) {
                                    case 0:
                                        startLevel(10, 9, 0, 3, false, false);
                                        break;
                                    case 1:
                                        if (updateDialog()) {
                                            if (choiceIndex2 == 0) {
                                                releaseResources();
                                            } else {
                                                queueState(5, 0);
                                            }
                                        }
                                        break;
                                    case 2:
                                        continueGame();
                                        break;
                                    case 4:
                                        startLevel(10, 12, 0, 7, false, false);
                                        break;
                                    case 5:
                                        startLevel(16, 6, 0, 1, true, false);
                                        break;
                                    case 6:
                                    case 8:
                                        currentLevel = levelIndex;
                                        startLevel(16, 13, 0, 8, true, false);
                                        break;
                                    case 9:
                                        // Path 9 prepares extras, marks dirty2, saves and calls
                                        // Session.start before going to state 11, in that order.
                                        prepareExtras();
                                        dirty2 = true;
                                        saveGame();
                                        Session.start();
                                        queueState(11, -1);
                                        flagQ2 = false;
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 7:
                                if (isActionPressed(6)) {
                                    queueState(5, 0);
                                    break;
                                }
                                if (handleSelectionKeys()) {
                                    // Entry 673 starts with choiceIndex 8. Any other entry asks
                                    // for confirmation with dialog 587 and goes to sub-step 8.
                                    if (colorTable[cursorIndex] == 673) {
                                        choiceIndex = 8;
                                        queueState(5, 6);
                                    } else {
                                        openDialog(587);
                                        queueState(5, 8);
                                    }
                                }
                                break;
                            case 8:
                                if (updateDialog()) {
                                    if (choiceIndex2 == 0) {
                                        // On yes, canSave flips, and progress is cleared and reset
                                        // to defaults. fastMode, the new canSave and firstRun2 are
                                        // restored after the reset, and then saved. Answer 1
                                        // returns to the submenu; other answers do nothing.
                                        canSave = !canSave;
                                        // These settings survive the progress reset.
                                        boolean savedFastMode = fastMode;
                                        boolean savedCanSave = canSave;
                                        boolean savedFirstRun = firstRun2;
                                        clearProgress();
                                        applyDefaults();
                                        fastMode = savedFastMode;
                                        canSave = savedCanSave;
                                        firstRun2 = savedFirstRun;
                                        saveGame();
                                        choiceIndex = 8;
                                        queueState(5, 6);
                                    } else if (choiceIndex2 == 1) {
                                        queueState(5, 7);
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    // States 6 to 12 hand the frame to their own update method. State 10 has no
                    // case, so nothing is updated in that state.
                    case 6:
                        updateState();
                        break;
                    case 7:
                        updateAction();
                        break;
                    case 8:
                        updateMap();
                        break;
                    case 9:
                        updateGameplay();
                        break;
                    case 11:
                        checkUnlocks();
                        break;
                    case 12:
                        updateNameEntry();
                        break;
                    case 13:
                        switch (getValueAt) {
                            case 0:
                                // Sets up the result screen once. Headline size gets 10 pixels of
                                // padding each way, flagK is set only when remainingX and
                                // remainingY are both -1, and the info panel is cleared before
                                // sub-step 1.
                                showTransition(4, levelIndex, -1, 0, 0, 0);
                                resetView();
                                headline = getStringById(levelIndex);
                                bigFont.measure(headline);
                                headlineWidth = FrameSet.getLastWidth() + 10;
                                headlineHeight = bigFont.getLineHeight() + 10;
                                switchState(13, 1);
                                playEffect(cellIndexes[levelIndex], -1);
                                flagK = remainingX == -1 && remainingY == -1;
                                infoText = null;
                                infoHeight = 0;
                                infoY = 0;
                                infoIndex = -1;
                                cursorPanel = new Sprite(images[5], 0, 0, 0);
                                cursorIcon = new Sprite(images[8], 0, 0, 0);
                                cursorIcon.playSequence(81, -1);
                                // fall through: the result screen is updated in the same frame
                            case 1:
                                updateResult();
                                break;
                            case 2:
                                updatePaused();
                                break;
                            case 3:
                                updateOver();
                                break;
                            case 4:
                                // Action 4 continues the game from this step.
                                if (isActionPressed(4)) {
                                    continueGame();
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        // Painting runs on every portrait frame, whatever state or overlay is active; only the
        // landscape early return skips it.
        paintScene(BaseCanvas.screenGraphics);
    }
}
