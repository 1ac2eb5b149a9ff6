/*
 * Runs several menu screens on a game canvas: a scrolling item list, a two-option settings menu
 * with a confirmation dialog, a level-info browser, a name-entry flow with an on-screen keyboard,
 * the result screen, unlock records and a sliding message banner. All state lives in static fields
 * shared by paired update and paint methods. Each update method reads actions through
 * isActionPressed and changes cursors, sub-steps and flags, and the matching paint method draws
 * from those same fields. Name entry advances getValueAt through 0 (setup), 1 (pick one of two
 * buttons), 2 (keyboard) and 3 (start the next level chosen by resultState).
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements Tickable {
    /**
     * Row count of records; LEADERBOARD_ENTRY_COUNT is its slot count and also the visible-row
     * limit in paintItems, where scroll arrows appear only for more than ten items.
     */
    private static final int LEADERBOARD_CATEGORY_COUNT = 6;
    private static final int LEADERBOARD_ENTRY_COUNT = 10;

    static int pendingScreen = -1;
    static boolean started = false;
    static boolean musicOn = true;
    private static int offsetX;
    private static int offsetY;
    /**
     * Scratch buffer reused by getFrameBounds calls; updateNameEntry reads index 3 after each
     * call.
     */
    static int[] counters = new int[4];
    private static boolean confirmPending;
    private static Profile profile;
    private static boolean audioReady;
    private static int frameIndex;
    static FrameSet[] images;
    private static Sprite[] sprites;
    private static int panelX;
    private static int panelY;
    static int currentStage;
    static GlyphTable font;
    static GlyphTable bigFont;
    static GlyphTable titleFont;
    private static int[] itemIds;
    private static int cursorIndex;
    private static int rowHeight;
    static int choiceIndex;
    private static int panelOffset;
    private static int[] itemStates;
    private static int[] itemTops;
    private static int[] itemLefts;
    private static int menuState;
    private static int[] choiceItems;
    static int selectionIndex;
    private static int[] slotValues;
    private static int[] slotStates;
    private static int[] slotTimers;
    static int gameState;
    /**
     * Name-entry sub-step advanced by updateNameEntry; updateSelection sets it back to 0 on back
     * outside menuState 2.
     */
    static int getValueAt;
    static int subState;
    private static boolean hasSavedGame;
    private static int[] columnOffsets;
    /**
     * Animated x of each list row for paintItems; 0 means the row has not been placed yet.
     */
    private static int[] rowOffsets;
    /**
     * Swing direction of the selected row, +1 or -1 once set by paintItems.
     */
    private static int scrollDirection;
    private static FrameSet[] fontGroup;
    private static Sprite[] cursorSprites;
    private static Image cursorImage;
    private static int clipX;
    private static int labelX;
    private static Sprite arrowSprite;
    private static Sprite iconSprite2;
    private static int listOffset;
    private static boolean flagE;
    private static boolean flagL;
    private static int helpX;
    private static String[] menuLabels;
    private static int[][] levelTable;
    private static Sprite frameSprite;
    private static Sprite barSprite;
    static String playerName;
    /**
     * Button picked during name entry (0 or 1), or -1 after the entry was cancelled; isFirstChoice
     * and isNameEmpty test it.
     */
    private static int lastKey;
    private static int countdown;
    private static boolean introDone;
    /**
     * Edit buffer for the player name, eight characters long; nameLength counts the used part.
     */
    private static char[] nameChars;
    private static int keyboardRow;
    private static int scrollY2;
    private static int nameOffset;
    private static int nameLength;
    private static int keyColumn;
    private static int keyRow;
    private static int resultState;
    /**
     * Maps the chosen button (keyboardRow) to the frame paintNameEntry draws from images[3].
     */
    private static int[] indexMap;
    /**
     * Keyboard layout: '<' and '>' are edit keys and ' ' marks a blank cell that cursor movement
     * skips.
     */
    private static char[][] charGrid;
    private static int keyboardRows;
    private static int keyboardCols;
    static boolean restartPressed;
    static boolean backPressed;
    static boolean skipPressed;
    static boolean infoPressed;
    static boolean continuePressed;
    private static Effect resultAnimation;
    private static int resultAction;
    static int levelIndex;
    static int unlockedLevel;
    static int selectedOption;
    static int targetScore;
    static int rank;
    // Ids unlocked per category; -1 marks a free slot.
    private static short[][] records;
    static int pendingCategory;
    static int pendingId;
    private static boolean rewardShown;
    static boolean bonusEarned;
    private static int bannerStep;
    /**
     * bannerY moves toward bannerTarget by bannerStep per updateResult call; 40 is the shown
     * position and 0 is hidden.
     */
    private static int bannerY;
    private static int bannerTarget;
    private static int messageTimer;
    private static String messageTitle;
    private static int textWidth;
    private static int textScrollX;
    static boolean tipPending;
    private static Sprite tipSprite;
    static boolean tipReady;
    private static int hoverOption;
    private static int lastCategory;
    private static int lastItem;
    static int currentLevel;
    static int difficulty;
    static int stageIndex;
    static int characterIndex;
    static int modeFlags;
    private static int startOption;
    private static int exitAction;
    private static Sprite[] buttonSprites;
    private static Sprite backgroundSprite;
    private static Sprite backgroundSprite2;
    private static int backColor;
    private static int backgroundAlpha;
    static int dialogType;
    private static boolean exitRequested;
    static int musicVolume;
    private static String infoText;
    private static boolean fastMode;
    private static boolean extraStage;

    /**
     * Draws up to ten rows of itemIds from listOffset, plus scroll arrows when there are more than
     * ten. The selected row swings sideways, and item 41 is clipped, drawn at labelX and given a
     * blinking cursor image. Sprites are advanced after painting.
     */
    private static void paintItems(Graphics graphics) {
        cursorSprites[2].paint(graphics, 0, 0);
        cursorSprites[1].paint(graphics, 0, 0);

        if (itemIds.length > LEADERBOARD_ENTRY_COUNT) {
            arrowSprite.paint(graphics, 0, 0);
            iconSprite2.paint(graphics, 0, 0);
        }

        // Example: 15 items with cursor 12 give count 10 and startIndex 3, so listOffset becomes 3
        // and rows 3 to 12 are shown with the cursor on the last one.
        int count = 10 < itemIds.length ? 10 : itemIds.length;
        int[] region = new int[4];
        int startIndex = 0;
        if (cursorIndex >= count) {
            startIndex = cursorIndex - count + 1;
        }

        // keep the cursor inside the visible window of rows
        if (startIndex > listOffset) {
            listOffset = startIndex;
        } else if (cursorIndex < listOffset) {
            listOffset = cursorIndex;
        }

        for (int row = listOffset; row < listOffset + count; row++) {
            // Each visible row takes every third part, starting at part 8. The region corners
            // centre the text vertically, 2 pixels up, and indent it 18 pixels.
            fontGroup[2].getPartBounds(region, 8 + (row - listOffset) * 3, 0, 0, 0);
            int textX = region[0] + 18;
            int textY = region[1] + ((region[3] - region[1]) >> 1) - 2;

            // A row's swing position is first set to its resting x the first time the row is
            // painted.
            if (rowOffsets[row] == 0) {
                rowOffsets[row] = textX;
            }

            if (itemIds[row] == 41) {
                graphics.setClip(clipX, 0, 100, 320);
            }

            if (row == cursorIndex) {
                // the selected row swings 5 pixels left and right
                if (rowOffsets[row] == textX + 5) {
                    scrollDirection = -1;
                }
                if (rowOffsets[row] == textX - 5) {
                    scrollDirection = 1;
                }

                // With textX 30 and direction +1, the offset climbs to 35, flips to -1, falls to
                // 25, flips again, and so on, one pixel per frame.
                rowOffsets[row] += scrollDirection;
                // The swinging x is used only after cursorSprites[2] has finished; before that,
                // the row is drawn at its resting x.
                boolean flag = cursorSprites[2].isFinished();
                font.setStyle((itemIds[row] == 41 || itemIds[row] == 682) ? 3 : (flag ? 1 : 0));
                font.drawString(graphics, getString(itemIds[row]), itemIds[row] == 41 ? labelX : (flag ? rowOffsets[row] : textX), textY, 6);
            } else {
                font.setStyle(itemIds[row] != 41 && itemIds[row] != 682 ? 0 : 3);
                font.drawString(graphics, getString(itemIds[row]), itemIds[row] == 41 ? labelX : textX - 2, textY, 6);
            }

            // Restores the full 240x320 clip after the narrower clip used for item 41, so later
            // rows are not cut.
            graphics.setClip(0, 0, 240, 320);

            // frameCounter % 15 > 7 holds for 7 of every 15 frames (remainders 8 to 14), which
            // makes the cursor image blink. Anchor 10 is RIGHT|VCENTER, so the image ends at the
            // right screen edge.
            if (cursorImage != null && itemIds[row] == 41 && !confirmPending && (BaseCanvas.frameCounter % 15) > 7) {
                graphics.drawImage(cursorImage, 240, textY + 0, 10);
            }
        }
        cursorSprites[1].update();
        cursorSprites[2].update();

        if (itemIds.length > LEADERBOARD_ENTRY_COUNT) {
            arrowSprite.update();
            iconSprite2.update();
        }
    }

    /**
     * Drives the settings menu. Option 0 toggles audio and rebuilds its label; option 1 opens a
     * confirmation dialog. While flagE is set, input goes to updateDialog. When the dialog ends
     * with choiceIndex 0 on option 1, the state is reset and saved.
     */
    private static void updateSelection() {
        // Option 1 is available only in gameState 5 with a name entry that was not cancelled;
        // paintMenu greys it out otherwise.
        flagL = gameState == 5 && lastKey != -1;
        if (flagE) {
            if (updateDialog()) {
                switch (cursorIndex) {
                    case 1:
                        if (choiceIndex == 0) {
                            resetState();
                            saveGame();
                        }
                        break;
                    default:
                        break;
                }
                flagE = false;
            }

        } else {
            // Back either leaves menuState 2 or restarts name entry at step 0. menuLabels is
            // dropped, so it must be rebuilt before paintMenu runs again.
            if (isActionPressed(6)) {
                if (menuState == 2) {
                    menuState = 0;
                } else {
                    getValueAt = 0;
                }
                menuLabels = null;
            } else if (isActionPressed(0)) {
                // Menu state 2 shows only option 0, so the cursor wraps over one entry there and
                // stays at 0; otherwise up from 0 wraps to 1.
                int optionCount = 2;
                if (menuState == 2) {
                    optionCount--;
                }
                if (--cursorIndex < 0) {
                    cursorIndex = optionCount - 1;
                }
            } else if (isActionPressed(1)) {
                int optionCount = 2;
                if (menuState == 2) {
                    optionCount--;
                }
                if (++cursorIndex > optionCount - 1) {
                    cursorIndex = 0;
                }
            } else if (isActionPressed(4) || isActionPressed(5)) {
                switch (cursorIndex) {
                    case 0:
                        setActive(!audioReady);
                        menuLabels[cursorIndex] = getOptionLabel(cursorIndex);

                        // The toggled audio setting is saved at once whenever hasSavedGame is
                        // false.
                        if (!hasSavedGame) {
                            saveGame();
                        }
                        break;
                    case 1:
                        if (flagL) {
                            int code = 587;
                            setupDialog(code, true, true);
                            flagE = true;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Builds a label from the string table: option 0 gives text 46, ": ", then text 47 or 48
     * depending on audioReady; option 1 gives text 50; any other id gives an empty string.
     */
    private static String getOptionLabel(int optionId) {
        StringBuffer buffer = new StringBuffer(50);
        switch (optionId) {
            case 0:
                buffer.append(getString(46)).append(": ").append(audioReady ? getString(47) : getString(48));
                break;
            case 1:
                buffer.append(getString(50));
                break;
            default:
                break;
        }

        return buffer.toString();
    }

    /**
     * Paints either the confirmation dialog or the settings panel with its two rows, then sets the
     * soft-key anchors.
     */
    private static void paintMenu(Graphics graphics) {
        if (flagE) {
            paintDialog(graphics);
            setAnchor(-1, -1);
        } else {
            int menuY = 80;
            drawFramedPanel(graphics, 0, 80, 240, 160, 0, -1627389952);

            // Normally the title uses titleFont at the screen top and rows start at y 130. In
            // menuState 2 the title moves inside the panel in the small font and rows start 20
            // pixels lower, at 150.
            if (menuState != 2) {
                titleFont.drawString(graphics, getString(45), 120, 10, 17);
            } else {
                menuY += 20;
                font.drawString(graphics, getString(45), 120, 100, 17);
            }
            menuY += 50;

            for (int option = 0; option < 2; option++) {
                if (menuState != 2 || option != 1) {
                    // Style 2 marks option 1 as unavailable, matching updateSelection, which
                    // ignores it while flagL is false.
                    if (option == 1 && !flagL) {
                        font.setStyle(2);
                    } else {
                        font.setStyle(option == cursorIndex ? 1 : 0);
                    }

                    font.drawString(graphics, menuLabels[option], helpX, menuY, 20);
                    font.setStyle(0);

                    if (option == cursorIndex) {
                        // Places the arrow sprite at the row's left edge, halfway down the line
                        // height.
                        int arrowY = menuY + (font.getLineHeight() >> 1);
                        sprites[5].play(48, -1, false);
                        sprites[5].setPosition(helpX, arrowY);
                        sprites[5].paint(graphics, 0, 0);
                        sprites[5].update();
                    }
                    menuY += rowHeight + 5;
                }
            }

            // The first anchor value becomes -1 while the unavailable option is highlighted, and
            // 25 otherwise.
            if (cursorIndex == 1 && !flagL) {
                setAnchor(-1, 24);
            } else {
                setAnchor(25, 24);
            }
        }
    }

    /**
     * Back leaves the level browser, or just menuState 3. Left and right (actions 2 and 3) cycle
     * cursorIndex through levelTable with wraparound and reopen the info dialog for the new entry.
     * When allowNav is false, only back is handled.
     */
    private static void handleLevelNav(boolean allowNav) {
        if (isActionPressed(6)) {
            if (menuState == 3) {
                menuState = 0;
            } else {
                setState(5, 0);
            }
            dialogType = -1;

        } else {
            if (allowNav) {
                if (isActionPressed(2)) {
                    if (--cursorIndex < 0) {
                        cursorIndex = levelTable.length - 1;
                    }
                    showLevelInfo(levelTable[cursorIndex]);
                }

                if (isActionPressed(3)) {
                    if (++cursorIndex > levelTable.length - 1) {
                        cursorIndex = 0;
                    }
                    showLevelInfo(levelTable[cursorIndex]);
                }
            }
        }

    }

    /**
     * Outside menuState 3, draws the title, two frames under the page counter and a 1-based
     * counter; for example, cursorIndex 0 of 4 levels shows "1/4".
     */
    private static void paintLevelSelect(Graphics graphics) {
        if (menuState != 3) {
            titleFont.drawString(graphics, getString(42), 240 >> 1, 10, 17);
            images[5].drawFrame(graphics, 150, 240 >> 1, 285, 0);
            images[5].drawFrame(graphics, 151, 240 >> 1, 285, 0);

            String pageText = (cursorIndex + 1) + "/" + levelTable.length;
            bigFont.drawString(graphics, pageText, 240 >> 1, 285, 3);
        }

        setAnchor(-1, 24);
    }

    /**
     * levelData[0] and levelData[1] are string ids for the dialog title and body. The dialog is
     * then limited to 200 pixels high and given its backdrop settings.
     */
    private static void showLevelInfo(int[] levelData) {
        String commandText = getString(levelData[0]);
        String detailText = getString(levelData[1]);

        showDialogFull(commandText, detailText, -1, -1, -1, 0, 3);
        setScrollMode(-1);
        clampHeight(200);
        backgroundAlpha = 8;
        backColor = -1627389952;
        setButtonMode(-1, 0, false);
    }

    /**
     * True when entry was cancelled or no name has been stored yet.
     */
    private static boolean isNameEmpty() {
        return lastKey == -1 || playerName == null || playerName.length() == 0;
    }

    /**
     * Clears the name after a cancel, then copies the current name into a new eight-character
     * buffer, so editing resumes from the stored name.
     */
    private static void resetNameInput() {
        switch (lastKey) {
            case -1:
                playerName = "";
                break;
            default:
                break;
        }

        nameChars = new char[8];
        playerName.getChars(0, playerName.length(), nameChars, 0);
        nameLength = playerName.length();
    }

    private static boolean hasNameChars() {
        return nameLength > 0;
    }

    /**
     * Name-entry state machine, called once per frame, and switching on getValueAt.
     */
    private static void updateNameEntry() {
        switch (getValueAt) {
            case 0:
                initBubbles();
                // getFrameBounds overwrites counters, so counters[3] must be read after each call:
                // frame 0 gives scrollY2 and frame 1 gives nameOffset.
                barSprite.frames.getFrameBounds(0, 0, counters, 0);
                barSprite.play(0, -1, false);
                frameSprite.play(10, -1, false);
                scrollY2 = counters[3];
                barSprite.frames.getFrameBounds(0, 1, counters, 0);
                nameOffset = counters[3];

                keyboardRow = 0;
                lastKey = 0;
                keyRow = 0;
                keyColumn = 0;
                bigFont.measure("M");
                introDone = false;
                for (int k = 0; k < 2; k++) {
                    // Places the two buttons at one third and two thirds of the width (x 80 and
                    // 160) at y 290.
                    buttonSprites[k].setPosition(240 * (k + 1) / 3, 290);
                }
                getValueAt = 1;
                break;
            case 1:
                updateBubbles();
                // Back cancels the whole entry: lastKey -1 clears the name, and step 3 with
                // resultState 0 starts the level chosen for a cancel.
                if (isActionPressed(6)) {
                    lastKey = -1;
                    resetNameInput();
                    getValueAt = 3;
                    resultState = 0;
                    break;
                }
                if (!introDone) {
                    if (isActionPressed(2)) {
                        keyboardRow--;
                    } else if (isActionPressed(3)) {
                        keyboardRow++;
                    } else if (isActionPressed(4) || isActionPressed(5)) {
                        introDone = true;
                        // Confirming starts CONFIRM_DELAY. While it counts down, further input is
                        // ignored, and at zero the keyboard step begins with an empty name.
                        countdown = Tickable.CONFIRM_DELAY;
                        playEffect(19, 1);
                    }
                    // Wraps the choice to 0 or 1; for example, left from 0 gives (-1 + 2) % 2 = 1.
                    keyboardRow = (keyboardRow + 2) % 2;
                    lastKey = keyboardRow;
                    // Only the confirmed button switches to its own animation; all other states
                    // play animation 5.
                    buttonSprites[0].play(keyboardRow == 0 && introDone ? 528 : 5, -1, false);
                    buttonSprites[1].play(keyboardRow == 1 && introDone ? 495 : 5, -1, false);
                    frameSprite.setPosition(240 * (keyboardRow + 1) / 3, 220);
                } else {
                    countdown--;
                }

                boolean canCancel = (introDone && countdown <= 0);
                if (canCancel) {
                    nameLength = 0;
                    getValueAt = 2;
                }
                break;
            case 2:
                updateBubbles();
                // Back from the keyboard stops sound, restores the previously stored name and
                // returns to the button choice.
                if (isActionPressed(6)) {
                    SoundPlayer.stop();
                    resetNameInput();
                    introDone = false;
                    getValueAt = 1;
                    break;
                } else {
                    boolean done = false;
                    // cursor movement wraps around and skips blank cells
                    if (isActionPressed(2)) {
                        keyColumn--;
                        // The modulo is applied before each cell is read. With 10 columns, left
                        // from column 0 goes to 9, then keeps stepping left while the cell is
                        // blank. Every row and column needs at least one non-blank cell for these
                        // loops to end.
                        while (charGrid[keyRow][keyColumn = (keyColumn + keyboardCols) % keyboardCols] == ' ') {
                            keyColumn--;
                        }
                    } else if (isActionPressed(3)) {
                        keyColumn++;
                        while (charGrid[keyRow][keyColumn = (keyColumn + keyboardCols) % keyboardCols] == ' ') {
                            keyColumn++;
                        }
                    } else if (isActionPressed(0)) {
                        keyRow--;
                        while (charGrid[keyRow = (keyRow + keyboardRows) % keyboardRows][keyColumn] == ' ') {
                            keyRow--;
                        }
                    } else if (isActionPressed(1)) {
                        keyRow++;
                        while (charGrid[keyRow = (keyRow + keyboardRows) % keyboardRows][keyColumn] == ' ') {
                            keyRow++;
                        }
                    } else if (isActionPressed(5)) {
                        // Accept works only with at least one character, and it copies the buffer
                        // into playerName.
                        if (hasNameChars()) {
                            done = true;
                            playerName = new String(nameChars, 0, nameLength);
                        }
                    } else if (isActionPressed(4)) {
                        // '<' removes the last character and '>' extends the length by one over
                        // whatever the buffer already holds. Any other key appends its character
                        // while fewer than eight are used.
                        switch (charGrid[keyRow][keyColumn]) {
                            case '<':
                                nameLength--;
                                break;
                            case '>':
                                nameLength++;
                                break;
                            default:
                                if (nameLength < nameChars.length) {
                                    nameChars[nameLength++] = charGrid[keyRow][keyColumn];
                                }
                                break;
                        }
                    }
                    // Keeps nameLength in 0..8 after the edits above.
                    if (nameLength < 0) {
                        nameLength = 0;
                    } else if (nameLength >= nameChars.length) {
                        nameLength = nameChars.length;
                    }
                    if (done) {
                        getValueAt = 3;
                        // Difficulty 4 goes to resultState 1; every other difficulty goes to
                        // resultState 2.
                        if (difficulty == 4) {
                            resultState = 1;
                        } else {
                            resultState = 2;
                        }
                    }
                }
                break;
            case 3:
                // Starts the next level for each outcome. Case 1 first copies levelIndex into
                // currentLevel.
                switch (resultState) {
                    case 0:
                        startLevel(10, 5, 0, 0, false, true);
                        break;
                    case 1:
                        currentLevel = levelIndex;
                        startLevel(16, 13, 0, 8, true, false);
                        break;
                    case 2:
                        startLevel(16, 6, 0, 1, true, false);
                        break;
                    default:
                        break;
                }

                break;
            default:
                break;
        }
    }

    /**
     * Draws the keyboard panel as a grid of 25-pixel cells starting at (10, 200), so row 1, column
     * 2 sits at (60, 225). The cursor cell is outlined, and '<' and '>' are drawn as image frames
     * on the font baseline.
     */
    private static void paintKeyboard(Graphics graphics, int framed, int anchor) {
        int pixelY = 190 + 10;
        drawPanel(graphics, 0, 190, 240, 110);

        font.setStyle(1);
        for (int row = 0; row < charGrid.length; row++) {
            int pixelX = 0 + 10;
            for (int col = 0; col < charGrid[row].length; col++) {
                if (row == keyRow && col == keyColumn) {
                    graphics.setColor(9215600);
                    graphics.drawRect(pixelX - 6, pixelY - 2, 25, 25);
                }
                switch (charGrid[row][col]) {
                    case '<':
                        images[5].drawFrame(graphics, 158, pixelX, pixelY + font.getBaseline(), 0);
                        pixelX += 25;
                        break;
                    case '>':
                        images[5].drawFrame(graphics, 157, pixelX, pixelY + font.getBaseline(), 0);
                        pixelX += 25;
                        break;
                    default:
                        font.drawString(graphics, String.valueOf(charGrid[row][col]), pixelX, pixelY, 0);
                        pixelX += 25;
                        break;
                }
            }
            pixelY += 25;
        }
    }

    /**
     * Paint order sets layering: background frame, then the keyboard panel once a button is
     * confirmed, then the sprites, the image for the chosen button raised by scrollY2, and the
     * buttons on top.
     */
    private static void paintNameEntry(Graphics graphics) {
        backgroundSprite.frames.drawFrame(graphics, 41, 0, 0, 0);
        if (introDone) {
            paintKeyboardPanel(graphics);
        }
        backgroundSprite.paint(graphics, 0, 0);
        backgroundSprite.update();
        backgroundSprite2.paint(graphics, 0, 0);
        backgroundSprite2.update();
        barSprite.paint(graphics, 0, 0);
        barSprite.update();
        images[3].drawFrame(graphics, indexMap[keyboardRow], 120, 175 - scrollY2, 0);
        for (int i = 0; i < 2; i++) {
            buttonSprites[i].paint(graphics, 0, 0);
            buttonSprites[i].update();
        }
    }

    static boolean isFirstChoice() {
        return lastKey == 0;
    }

    /**
     * Per-frame result update. When not busy, it slides the banner and scrolls its info text. When
     * the animation finishes, it shows a pending notice. It also handles accept, restart and
     * continue; restart and continue both go through the exit transition.
     */
    private static void updateResult() {
        resultAnimation.update();
        if (!isBusy()) {
            messageTimer++;
            // move the banner towards its target without overshooting
            if (bannerY + bannerStep >= bannerTarget && bannerStep >= 0 || bannerY + bannerStep < bannerTarget && bannerStep < 0) {
                bannerY = bannerTarget;
            } else {
                bannerY += bannerStep;
            }
            // Once the banner rests at 40, the text moves 3 pixels left per frame and restarts at
            // 240 when fully off screen; 100-pixel text takes 114 frames per pass.
            if (bannerY == 40 && (textScrollX -= 3) < -textWidth) {
                textScrollX = 240;
            }
        }
        // A category 5 unlock shows notice 615 or 614 depending on bonusEarned; otherwise a ready
        // tip shows notice 657. Pending ids are cleared in both cases, so the notice is not shown
        // again.
        if (resultAnimation.finished) {
            if (pendingCategory == 5) {
                showNotice(bonusEarned ? 615 : 614);
                switchState(13, 3);
                resultAnimation.sprite.play(isFirstChoice() ? 528 : 495, -1, false);
                pendingCategory = -1;
                pendingId = -1;
                rewardShown = true;
            } else if (tipPending && tipReady) {
                showNotice(657);
                tipPending = false;
                tipReady = false;
                tipSprite.play(82, -1, false);
            }
            pendingCategory = -1;
            pendingId = -1;
        }
        // Accept counts only while panelOffset equals 40.
        if (isActionPressed(5) && panelOffset == 40) {
            exitAction = 1;
            startLevel(10, 8, 0, 6, false, false);
            return;
        }
        // Restart recomputes the ranked flag, restarts with the same settings and starts the exit
        // transition highlighting the result sprite.
        if (restartPressed) {
            Session.ranked = !isFreePlay(-1);
            startGame(difficulty, currentLevel, stageIndex, modeFlags, characterIndex, startOption);
            resultAction = 0;
            setHighlight(getResultCenter());
            switchState(13, 2);
            return;
        }
        if (continuePressed) {
            resultAction = 1;
            setHighlight(getResultCenter());
            switchState(13, 2);
        }
    }

    /**
     * After the transition, dispatches on resultAction: 0 restart, 1 continue, 2 the idle exit.
     */
    private static void updateResultExit() {
        if (isTransitionDone()) {
            switch (resultAction) {
                case 0:
                    startLevel(10, 7, 0, 2, true, false);
                    return;
                case 1:
                    startLevel(16, 13, 0, 8, true, false);
                    return;
                case 2:
                    startLevel(5, 5, 0, 0, false, true);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Waits until not busy, then enters sub-state 4 when a bonus was earned on an extra stage, or
     * otherwise exits with resultAction 2.
     */
    private static void updateResultIdle() {
        resultAnimation.update();
        if (!isBusy()) {
            if (bonusEarned && extraStage) {
                switchState(13, 4);
                return;
            }
            resultAction = 2;
            setHighlight(getResultCenter());
            switchState(13, 2);
        }
    }

    // Returns a zero-size rectangle at the centre of the result sprite, shifted by its pivot.
    private static int[] getResultCenter() {
        int[] bounds = new int[4];
        resultAnimation.sprite.getBounds(bounds);
        // Example: bounds (10,20,50,60) with pivot (4,6) give x 10+20-4 = 26 and y 20+20-6 = 34,
        // so the result is (26,34,26,34).
        bounds[0] += (bounds[2] - bounds[0] >> 1) - resultAnimation.pivotX;
        bounds[1] += (bounds[3] - bounds[1] >> 1) - resultAnimation.pivotY;
        bounds[2] = bounds[0];
        bounds[3] = bounds[1];
        return bounds;
    }

    private static void clearResultInput() {
        restartPressed = false;
        backPressed = false;
        infoPressed = false;
        skipPressed = false;
        continuePressed = false;
        // -1 means no option is selected or hovered.
        selectedOption = -1;
        hoverOption = -1;
    }

    /**
     * Empties every record slot and restores starting progress: level 2 current, level 3 unlocked,
     * a tip pending and no reward pending.
     */
    private static void resetProgress() {
        for (int category = 0; category < LEADERBOARD_CATEGORY_COUNT; category++) {
            for (int slot = 0; slot < LEADERBOARD_ENTRY_COUNT; slot++) {
                records[category][slot] = -1;
            }
        }
        tipPending = true;
        levelIndex = 2;
        unlockedLevel = 3;
        currentLevel = levelIndex;
        pendingCategory = -1;
        pendingId = -1;
        rewardShown = false;
        bonusEarned = false;
        tipReady = false;
        lastCategory = -1;
        lastItem = -1;
    }

    /**
     * Rank 2 in free play, 0 when the score reaches the target (score 500 with target 500 gives
     * 0), and 1 otherwise.
     */
    static void updateRank(int score) {
        if (isFreePlay(-1)) {
            rank = 2;
            return;
        }
        if (score >= targetScore) {
            rank = 0;
            return;
        }
        rank = 1;
    }

    /**
     * Stores the unlock and marks it pending, so updateResult shows its notice when the category
     * is 5.
     */
    static void unlockReward(int category, int id) {
        addRecord(category, id);
        pendingCategory = category;
        pendingId = id;
    }

    /**
     * Fills the first free slot. A full category ignores the id, and the same id can be stored
     * twice. Ids are cast to short, so values outside the short range are stored wrapped.
     */
    static void addRecord(int category, int id) {
        for (int slot = 0; slot < LEADERBOARD_ENTRY_COUNT; slot++) {
            if (records[category][slot] == -1) {
                records[category][slot] = (short) id;
                return;
            }
        }
    }

    static boolean hasRecord(int category, int id) {
        for (int slot = 0; slot < LEADERBOARD_ENTRY_COUNT; slot++) {
            // Compares with the same short cast as addRecord. Asking for id -1 returns true
            // whenever the category still has a free slot.
            if (records[category][slot] == (short) id) {
                return true;
            }
        }
        return false;
    }

    /**
     * Starts the banner sliding toward y 40, with the info text starting at the right edge. The
     * step is +5 from above the target, 0 at it and -5 from below; for example, bannerY 60 gives
     * -5.
     */
    static void showBanner(String title, String info) {
        bigFont.measure(title);
        infoText = info;
        messageTitle = title;
        messageTimer = 0;
        if (infoText != null) {
            bigFont.measure(infoText);
            // The width of the info text sets when updateResult wraps the scroll.
            textWidth = FrameSet.getLastWidth();
        }
        textScrollX = 240;
        bannerTarget = 40;
        bannerStep = (40 - bannerY > 0 ? 1 : bannerTarget - bannerY == 0 ? 0 : -1) * 5;
    }

    /**
     * Starts the banner sliding back to 0, for example from 40 with step -5. Clearing messageTitle
     * makes isBannerHidden true at once, even while the banner is still moving.
     */
    static void hideBanner() {
        infoText = null;
        messageTitle = null;
        bannerTarget = 0;
        bannerStep = (0 - bannerY > 0 ? 1 : bannerTarget - bannerY == 0 ? 0 : -1) * 5;
    }

    static boolean isBannerHidden() {
        return messageTitle == null;
    }
}
