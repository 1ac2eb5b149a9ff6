/*
 * Keeps the static state behind one game screen and the code that reads and draws it. Stage data
 * is read from fixed offsets into the objective, score and grid tables, and updateEvents turns
 * score and position changes into per-event results in keyMap. Record tables hold five ranked
 * entries per stage and mode; sortStageRecords merges a finished run into them and buildRecordText
 * formats them. The map is drawn through a wrapping back buffer, so call setCellSize, then
 * setMapSize, before paintMap, and call loadRecordTable before any record method.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements Tickable
{
    static int focusLevel = -1;
    static boolean paintEnabled = false;
    static boolean started = true;
    private static boolean confirmPending;
    private static boolean pendingConfirm;
    private static ByteReader bitReader;
    static FrameSet[] images;
    private static Sprite[] sprites;
    static boolean dialogVisible;
    static GlyphTable font;
    static GlyphTable bigFont;
    private static int cursorIndex;
    private static int menuSel;
    private static int menuScroll;
    private static int columnCount;
    private static int rowHeight;
    private static int colSpacing;
    private static int viewTop;
    private static String dialogMessage;
    private static boolean hasChoices;
    private static int[] menuSetB;
    static Graphics screenGraphics;
    private static int[] itemStates;
    private static int[] cursorX;
    private static int[] cursorY2;
    private static int[] colorIndexes;
    private static FrameSet backdrop;
    static boolean[] unlocked;
    private static WorldMap board;
    private static int[] frameTable;
    private static Sprite iconSprite2;
    private static String[] menuLabels;
    private static String creditsText;
    static String playerName;
    private static int lastKey;
    static FrameSet[] altSprites;
    private static WorldMap dialog;
    private static boolean fastMode;
    static int difficulty;
    /**
     * One result per event row, written by updateEvents; -1 means no result yet, and 1 and 3 can
     * then only be overwritten by type-2 events.
     */
    static int[] keyMap;
    static int[] flagTable;
    /**
     * An 8 by 8 grid of small values unpacked by loadStageData; resetStageData fills every cell
     * with -1.
     */
    private static int[][] gridValues;
    static int bestScore;
    static short[] actionMetrics;
    static short[][] eventTable;
    static boolean allSlotsReady;
    private static int animFrame;
    private static String[] itemLabels;
    private static Sprite[] itemSprites2;
    private static int[] itemHeights;
    static int finalIndex;
    /**
     * Counters indexed as [table][index]; addToTable never lets an entry drop below 0, and row 1
     * is what type-2 events test.
     */
    static int[][] cellCounts;
    private static FrameSet[] iconSprites;
    private static String message;
    private static int itemCount;
    private static int messageY;
    private static Image backgroundImg;
    /**
     * One array per stage; mode m starts at m * 10 and holds five pairs of name id and value, best
     * first. An id of 0 marks the player's own entry.
     */
    private static int[][] recordTable2;
    private static int[][] mapCells;
    static boolean musicOn2;
    private static String[] menuLabels2;
    static int[] menuValues;
    private static int menuIndex;
    static boolean optionFlag;
    private static int cellWidth;
    private static int cellHeight;
    private static int viewWidth;
    private static int viewHeight;
    /**
     * Size of the back buffer; it is always a whole number of cells and at least one cell larger
     * than the view.
     */
    private static int bufferWidth;
    private static int bufferHeight;
    private static boolean needsRebuild;
    private static boolean fullRedraw;
    private static Image backBuffer;
    private static Graphics bufferGraphics;
    /**
     * The tile range drawn by the last paintMap, used to find which rows and columns are new this
     * frame.
     */
    private static int lastTop;
    private static int lastRight;
    private static int lastBottom;
    private static int lastLeft;
    private static int mapWidth;
    private static int mapHeight;
    private static boolean unloaded;

    /**
     * Checks each event row whose type matches eventType and writes a result to keyMap. For most
     * types the row must also match col and row, and it gives 1 when its threshold is met and 2
     * when it is not. Type 2 rows test values[event[9]] against event[10] instead. With a value of
     * 7 and a limit of 5, the value is cut down to 5 and the result is 1, or 0 when a dialog's
     * target slot matches and that dialog is not in HOLD_TIME.
     */
    static void updateEvents(int eventType, int col, int row, int[] counts, int amount, int subKey, int key, int[] values, int time) {
        // With no stage data loaded, as after resetStageData, no event is checked.
        if (bestScore == -1 || actionMetrics == null) return;
        int eventResult;
        for (int i = 0; i < eventTable.length; i++) {
            if (eventTable[i] == null) continue;
            short[] event = eventTable[i];
            if (event[2] != eventType) continue;
            switch (eventType) {
                case 0: {
                    if (event[2] != eventType || event[3] != col || event[4] != row) {
                        eventResult = -1;
                        break;
                    }
                    eventResult = (counts[event[6]] >= event[7]) ? 1 : 2;
                    break;
                }
                case 1: {
                    if (event[2] != eventType || event[3] != col || event[4] != row) {
                        eventResult = -1;
                        break;
                    }
                    eventResult = amount >= event[8] ? 1 : 2;
                    break;
                }
                case 2: {
                    if (values[event[9]] >= event[10]) {
                        // This writes into the caller's array, so a type-2 check also caps
                        // cellCounts[1] at the event's limit.
                        values[event[9]] = event[10];
                        if (dialog != null && event[9] == dialog.targetSlot) {
                            eventResult = dialog.state == WorldMap.HOLD_TIME ? 1 : 0;
                        } else {
                            eventResult = 1;
                        }
                    } else {
                        eventResult = 0;
                    }
                    break;
                }
                case 3: {
                    // keys are always compared with -1 here
                    eventResult = (event[11] == -1 && event[12] == -1) ? 1 : 0;
                    break;
                }
                case 4: {
                    if (event[2] != eventType || event[3] != col || event[4] != row) {
                        eventResult = -1;
                        break;
                    }
                    eventResult = (amount == event[8]) ? 1 : 2;
                    break;
                }
                case 5: {
                    if (event[2] != eventType || event[3] != col || event[4] != row) {
                        eventResult = -1;
                        break;
                    }
                    eventResult = (time >= event[14]) ? 1 : 2;
                    break;
                }
                default:
                    eventResult = -1;
                    break;
            }
            // A result of -1 means the event did not apply to this update, so its earlier result
            // stays.
            if (eventResult == -1) continue;
            // Results of 1 or 3 stay fixed except under type-2 updates, which can still lower
            // them.
            if (keyMap[i] == 1 || keyMap[i] == 3) {
                if (eventType == 2) keyMap[i] = eventResult;
            } else {
                keyMap[i] = eventResult;
            }
        }
    }

    private static void drawMenu(Graphics g) {
        // The panel grows with animFrame and stays centred: at 213 it starts at y (320 - 213) >> 1
        // = 53.
        drawPanelBase(g, 10, (320 - animFrame) >> 1, 220, animFrame);
        // Text and items are drawn only once the panel reaches its full height. paintEnabled stays
        // false while they are drawn.
        if (animFrame == 213) {
            paintEnabled = false;
            bigFont.setAlignment(0);
            bigFont.drawString(g,
                String.valueOf(stageFlagCount()) + "/" + 27 + " " + getString(675),
                120, 63, 17);
            font.setAlignment(0);
            font.drawString(g, getString(674), 120, 83, 17);
            int speedYRel = 123;
            for (int i = 0; i < 6; i++) {
                // Empty slots take no space, so the rows below them move up.
                if (itemLabels[i] != null) {
                    bigFont.drawLabel(g, itemLabels[i], 50, speedYRel, 20);
                    itemSprites2[i].setPosition(30, speedYRel + bigFont.getAscent());
                    itemSprites2[i].paint(g, 0, 0);
                    // Advancing each item sprite here steps its animation once per frame while the
                    // panel is open.
                    itemSprites2[i].update();
                    speedYRel = speedYRel + itemHeights[i];
                }
            }
            setAnchor(-1, 24);
            paintEnabled = true;
        } else {
            setAnchor(-1, -1);
        }
    }

    private static void loadStageTimes() {
        // Bytes widen to int with their sign, so stored values above 127 come out negative.
        byte[] data = (byte[])readArray(4664, 0, 100, -1);
        for (int i = 0; i < data.length; i++) {
            flagTable[i] = data[i];
        }
    }

    /**
     * Reads a short score, six event states and 64 grid values in order. The grid cursor moves by
     * 4 per cell, so the 64 cells run from 4772 to 5027 and end where finalIndex is read.
     */
    private static void loadStageData() {
        bestScore = readShortAt(4764);
        int pos = 4766;
        for (int i = 0; i < 6; i++) {
            keyMap[i] = readByteAt(pos);
            pos++;
        }
        pos = 4772;
        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < 8; j++) {
                bitReader.position = pos;
                gridValues[i][j] = bitReader.readNumber(4);
                pos += 4;
            }
        }
        finalIndex = readByteAt(5028);
    }

    static void resetStageData() {
        // A bestScore of -1 together with a null actionMetrics marks that no stage data is loaded;
        // updateEvents and fillProfileValues both test this.
        bestScore = -1;
        actionMetrics = null;
        eventTable = null;
        allSlotsReady = false;
        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < 8; j++) {
                gridValues[i][j] = -1;
            }
        }
        for (int i = 0; i < 6; i++) {
            keyMap[i] = -1;
        }
        finalIndex = -1;
    }

    static void recordResult(int stage, int score, boolean newRecord) {
        addToTable(stage, score, newRecord, 1);
    }

    /**
     * Adds amount to one counter and never lets it go below 0. A count of 3 with amount -5 becomes
     * 0. An index of -1 changes nothing, but type-2 events are checked against cellCounts[1] in
     * every case, whichever table was changed.
     */
    static void addToTable(int index, int amount, boolean announce, int table) {
        if (table == 1 && index == 0) {
            // For table 1, slot 0, the amount passed in, not the new total, becomes the selected
            // stage.
            GameState.selectedStage = amount;
        }
        if (index != -1) {
            cellCounts[table][index] = 0 > cellCounts[table][index] + amount ? 0 : cellCounts[table][index] + amount;
        }
        updateEvents(2, -1, -1, null, -1, -1, -1, cellCounts[1], -1);
        // Only gains play sound effect 39 and show message type 0; losses and zero changes make no
        // sound or message.
        if (announce && amount > 0) {
            playEffect(39, 1);
            setMessage(0, index, amount, false);
        }
    }

    static void clearScoreRow(int index) {
        cellCounts[1][index] = 0;
        updateEvents(2, -1, -1, null, -1, -1, -1, cellCounts[1], -1);
    }

    static void showStatus(int index, int amount) {
        setMessage(6, index, amount, true);
    }

    /**
     * Level 4 maps to counter row 0 and every other level maps to row 1.
     */
    static int difficultyToIndex(int level) {
        return level != 4 ? 1 : 0;
    }

    /**
     * Reuses frame sets that are already loaded and loads only the ones that are missing.
     * iconSprites starts null, so getIcon works only after this has run.
     */
    private static void loadIconSprites() {
        if (iconSprites == null) {
            iconSprites = new FrameSet[2];
        }
        if (images != null && images[8] != null) {
            iconSprites[0] = images[8];
        } else {
            iconSprites[0] = loadImageFlagged("/5", 8, false);
        }
        if (altSprites != null && altSprites[13] != null) {
            iconSprites[1] = altSprites[13];
        } else {
            iconSprites[1] = loadImageFlagged("/17", 13, false);
        }
    }

    static FrameSet getIcon(int index) {
        int set;
        if (index < 63) {
            set = 0;
        }else {
            set = 1;
        }
        return iconSprites[set];
    }

    /**
     * Indices from 63 up move down by 15, so 63 becomes 48 and 70 becomes 55. Lower indices pass
     * through unchanged.
     */
    static int toDisplayCode(int index) {
        int code;
        if (index < 63) {
            code = index;
        } else {
            code = index - 63 + 48;
        }
        return code;
    }

    /**
     * Index and amount are stored before the text is expanded. Types other than 0, 4, 5 and 6
     * leave the message null. The level flag chooses between showSimpleText and showText.
     */
    private static void setMessage(int type, int index, int amount, boolean level) {
        itemCount = index;
        messageY = amount;
        String text = null;
        switch (type) {
            case 0:
                text = expandString(253);
                break;
            case 4:
                text = expandString(257);
                break;
            case 5:
                text = expandString(258);
                break;
            case 6:
                text = expandString(572);
        }
        message = text;
        if (level) {
            showSimpleText(message);
        }else {
            showText(message);
        }
    }

    static void drawBackground(Graphics g, boolean level) {
        backgroundImg.getWidth();
        backgroundImg.getHeight();
        images[6].paint(g, 30, 0, 0, 0);
    }

    /**
     * After loading, each timed cell's five values are multiplied by 20, so 90 becomes 1800.
     * formatRecordTime divides by 20 again when it formats them.
     */
    private static void loadRecordTable() {
        BaseCanvas.loadResource("/6");
        recordTable2 = (int[][])BaseCanvas.loadData(4);
        BaseCanvas.endLoad();
        for (int i = 0; i < 5; i++) {
            for (int j = 0; j < 13; j++) {
                int mode = isTimedCell(i, j);
                if (mode == 1) {
                    int[] grids = recordTable2[i];
                    int baseIndex = j * 10;
                    for (int rank = 0; rank < 5; rank++) {
                        grids[baseIndex + (rank << 1) + 1] *= 20;
                    }
                }
            }
        }
        // Totals for each stage and mode, filled by sortStageRecords.
        mapCells = new int[6][14];
    }

    /**
     * Lists the top three of the five stored entries, with ten spaces between them. The player's
     * own entry (id 0) shows playerName between backslash 2 and backslash 0 markers. Any other id
     * n shows string n + 667, so id 1 shows string 668.
     */
    static String buildRecordText(int stage, int mode) {
        int[] source = recordTable2[stage];
        int base = mode * 10;
        int count = Math.min(3, 5);
        StringBuffer buffer = new StringBuffer(50);
        buffer.append(getString(503));
        for (int i = 0; i < count; i++) {
            int idx = source[base + (i << 1)];
            int value = source[base + (i << 1) + 1];
            boolean isEmpty = idx == 0;
            if (isEmpty) {
                buffer.append("\\").append(2);
            }
            buffer.append(i + 1).append(". ");
            buffer.append(isEmpty ? playerName : getString(idx + 668 - 1)).append("   ");
            buffer.append(formatRecordTime(stage, mode, value));
            if (isEmpty) {
                buffer.append("\\").append(0);
            }
            if (i < count - 1) {
                buffer.append("          ");
            }
        }
        return buffer.toString();
    }

    /**
     * Returns 1 when a stage and mode pair is scored by time: mode 3 on stages 0 and 2, and mode 6
     * on every stage except 3.
     */
    private static int isTimedCell(int stage, int mode) {
        switch (mode) {
            case 3:
                return stage == 0 || stage == 2 ? 1 : 0;
            case 6:
                return stage == 3 ? 0 : 1;
        }
        return 0;
    }

    /**
     * A timed value of 1850 is 92 seconds and prints as "01:32". Untimed values go through
     * formatNumber.
     */
    private static String formatRecordTime(int stage, int mode, int time) {
        StringBuffer buffer = new StringBuffer(100);
        String timeText;
        if (isTimedCell(stage, mode) != 1) {
            timeText = formatNumber(time);
        }else {
            int seconds = time / 20;
            int minutes = seconds / 60;
            int remains = seconds - minutes * 60;
            timeText = (minutes > 9 ? "" : "0") + minutes + ":" + (remains > 9 ? "" : "0") + remains;
        }
        buffer.append(timeText);
        return buffer.toString();
    }

    /**
     * Adds up GameState.counts into a total, then ranks it as a sixth candidate with id 0 against
     * the five stored entries of the current stage and mode. Only the top five are written back,
     * so the lowest-ranked entry drops out. For example, 35 added to 50, 40, 30, 20, 10 lands
     * third and 10 is lost.
     */
    static void sortStageRecords() {
        GameState.statusText = null;
        int total = 0;
        for (int i = 0; i < GameState.counts.length; i++) {
            total += GameState.counts[i];
        }
        mapCells[GameState.stageIndex][GameState.modeIndex] = total;
        boolean changed = false;
        if (total >= 0) {
            int stage = GameState.stageIndex;
            int mode = GameState.modeIndex;
            int newScore = total;
            boolean reordered = false;
            int[] grid = recordTable2[stage];
            int count = 5 + 1;
            int[] ids = new int[count];
            int[] scores = new int[count];
            int[] order = new int[count];
            int base = mode * 10;
            for (int i = 0; i < 5; i++) {
                ids[i] = grid[base + (i << 1)];
                scores[i] = grid[base + (i << 1) + 1];
                order[i] = i;
            }
            // The new entry is sorted by reference through order, which keeps ids and scores
            // paired while they are reordered.
            ids[count - 1] = 0;
            scores[count - 1] = newScore;
            order[count - 1] = 5;
            // bubble sort, descending except for the modes ranked by lowest value
            for (int pass = 0; pass < order.length - 1; pass++) {
                // Stays true only when a pass makes no swap; the sort then stops early.
                boolean swapped = true;
                for (int pos = 0; pos < order.length - 1 - pass; pos++) {
                    int leftIdx = order[pos];
                    int rightIdx = order[pos + 1];
                    // Ascending order is used for mode 6 on stage 2 and for mode 3 on stages 0 and
                    // 2; every other mode sorts highest first.
                    boolean invert = !(mode == 6 && stage == 2) && !(mode == 3 && (stage == 0 || stage == 2));
                    // The comparison is strict, so a new score equal to a stored one ranks below
                    // it.
                    boolean doSwap = invert ? scores[rightIdx] > scores[leftIdx] : scores[rightIdx] < scores[leftIdx];
                    if (doSwap) {
                        order[pos] = rightIdx;
                        order[pos + 1] = leftIdx;
                        reordered = true;
                        swapped = false;
                    }
                }
                if (swapped) {
                    break;
                }
            }
            for (int i = 0; i < order.length - 1; i++) {
                int oldIdx = order[i];
                grid[base + (i << 1)] = ids[oldIdx];
                grid[base + (i << 1) + 1] = scores[oldIdx];
            }
            changed = reordered;
        }
        // A swap happens only when the new score beats the last stored one, and only then is a
        // status line with the result built.
        if (changed) {
            GameState.statusText = new StringBuffer(50).append("\\0").append(getString(502)).append(
                "\\1 ").append(formatRecordTime(GameState.stageIndex, GameState.modeIndex, total)).toString();
        }
    }

    /**
     * menuValues[1] and menuValues[3] are read as indexes into the counter and flag tables; the
     * other entries are derived from the current state.
     */
    private static void fillProfileValues() {
        menuValues[0] = lastKey;
        menuValues[2] = cellCounts[difficultyToIndex(difficulty)][menuValues[1]];
        menuValues[4] = flagTable[menuValues[3]];
        menuValues[5] = bestScore == -1 ? 0 : 1;
        menuValues[7] = -1;
        menuValues[9] = optionFlag ? 1 : 0;
        menuValues[10] = fastMode ? 1 : 0;
        if (!musicOn2) {
            menuValues[8] = 0;
        }
    }

    /**
     * Draws nothing while musicOn2 is false. Otherwise rows are 20 pixels apart starting at y 30,
     * labels at x 30 and values at x 170, and the cursor sprite is drawn beside the selected row.
     */
    private static void drawProfile(Graphics g) {
        if (!musicOn2) return;
        drawHud(g);
        bigFont.setAlignment(0);
        int relY = 30;
        for (int i = 0; i < menuLabels2.length; i++) {
            bigFont.drawString(g, menuLabels2[i], 30, relY, 20);
            String value;
            switch (i) {
                case 0:
                    value = menuValues[i] == 0 ? "Male" : "Female";
                    break;
                case 1:
                    value = getString(515 + menuValues[i]);
                    break;
                case 4:
                    switch (menuValues[i]) {
                        case -1:
                            value = "Invalid";
                            break;
                        case 0:
                            value = "Actived";
                            break;
                        case 1:
                            value = "Accomplished";
                            break;
                        default:
                            value = "invalid type";
                            break;
                    }
                    break;
                case 5:
                    value = "" + (menuValues[i] == 0 ? -1 : bestScore);
                    break;
                case 6:
                    value = "";
                    break;
                case 7:
                    value = menuValues[i] == -1 ? "NONE" : getString(131 + menuValues[i]);
                    break;
                case 8:
                    value = menuValues[i] == 0 ? "NO" : "YES";
                    break;
                case 9:
                    value = menuValues[i] == 0 ? "NO" : "YES";
                    break;
                case 10:
                    value = menuValues[i] == 0 ? "NO" : "YES";
                    break;
                default:
                    value = "" + menuValues[i];
                    break;
            }
            bigFont.drawString(g, value, 170, relY, 20);
            if (i == menuIndex) {
                sprites[5].play(48, -1, false);
                sprites[5].setPosition(30, relY + (bigFont.getHeight() >> 1));
                sprites[5].paint(g, 0, 0);
                sprites[5].update();
            }
            relY += 20;
        }
        setAnchor(127, 24);
    }

    // the buffer wraps around, so tile positions are taken modulo its size
    private static void fillBufferTiles(int minCol, int minRow, int maxCol, int maxRow) {
        for (int r = minRow; r <= maxRow; r++) {
            for (int c = minCol; c <= maxCol; c++) {
                int bufferRow = r;
                int bufferCol = c;
                // With 16-pixel cells and a 256-pixel buffer, column 17 lands at x 272 % 256 = 16
                // in the buffer.
                int destX = (c * cellWidth) % bufferWidth;
                int destY = (r * cellHeight) % bufferHeight;
                int tileNum = bufferCol % mapWidth + bufferRow * mapWidth;
                if (bufferCol >= 0 && bufferCol < mapWidth && bufferRow >= 0 && bufferRow < mapHeight) {
                    dialog.drawTileLayers(bufferGraphics, tileNum, destX, destY);
                } else {
                    // Cells outside the map are filled with the buffer's current color instead of
                    // tiles.
                    bufferGraphics.fillRect(destX, destY, cellWidth, cellHeight);
                }
            }
        }
    }

    /**
     * Only marks the buffer for a rebuild; setMapSize does the rebuild, so call it afterwards.
     */
    public static void setCellSize(int newWidth, int newHeight) {
        if (cellWidth != newWidth || cellHeight != newHeight) {
            needsRebuild = true;
        }
        cellWidth = newWidth;
        cellHeight = newHeight;
    }

    /**
     * Always forces the next paintMap to redraw everything. The buffer is rebuilt when the cell
     * size has changed or no buffer exists yet.
     */
    public static void setMapSize(int width, int height) {
        mapHeight = height;
        mapWidth = width;
        fullRedraw = true;
        if (backBuffer == null) {
            needsRebuild = true;
        }
        if (needsRebuild) {
            needsRebuild = false;
            // With a 240-pixel view and 16-pixel cells this gives (240 + 31) / 16 * 16 = 256, a
            // spare cell beyond the cells the view needs.
            bufferWidth = (viewWidth + cellWidth + cellWidth - 1) / cellWidth * cellWidth;
            bufferHeight = (viewHeight + cellHeight + cellHeight - 1) / cellHeight * cellHeight;
            bufferGraphics = null;
            backBuffer = null;
            backBuffer = Image.createImage(bufferWidth, bufferHeight);
            bufferGraphics = backBuffer.getGraphics();
        }
    }

    // only the tiles that scrolled into view are redrawn into the buffer
    public static void paintMap(Graphics g, int mapX, int mapY) {
        // Turns the view rectangle into an inclusive range of tiles. Only left and top are clamped
        // to the map; tiles past the right or bottom edge are filled with plain color by
        // fillBufferTiles.
        int left = mapX / cellWidth;
        int right = (mapX + viewWidth - 1) / cellWidth;
        int top = mapY / cellHeight;
        int bottom = (mapY + viewHeight - 1) / cellHeight;
        int modLeft = left;
        int modRight = right;
        int modTop = top;
        int modBottom = bottom;
        if (modLeft < 0) {
            modLeft = 0;
            left = 0;
        } else if (modLeft > mapWidth - 1) {
            modLeft = mapWidth - 1;
        }
        if (modTop < 0) {
            modTop = 0;
        } else if (modTop > mapHeight - 1) {
            modTop = mapHeight - 1;
        }
        // When the new range does not overlap the last one, every visible tile must be redrawn.
        if (fullRedraw || modRight < lastLeft || modLeft > lastRight || modBottom < lastTop || modTop > lastBottom) {
            fullRedraw = true;
        } else if (!fullRedraw) {
            if (modLeft < lastLeft) {
                left = lastLeft;
                // New columns are drawn over the full new height. left or right is then narrowed
                // to the old columns so the row strip below does not draw the corner tiles again.
                fillBufferTiles(modLeft, modTop, lastLeft - 1, modBottom);
            } else if (modRight > lastRight) {
                right = lastRight;
                fillBufferTiles(lastRight + 1, modTop, modRight, modBottom);
            }
            if (modBottom < lastTop || modTop > lastBottom) {
                fullRedraw = true;
            } else if (modTop < lastTop) {
                fillBufferTiles(left, modTop, right, lastTop - 1);
            } else if (modBottom > lastBottom) {
                fillBufferTiles(left, lastBottom + 1, right, modBottom);
            }
        }
        if (fullRedraw) {
            fullRedraw = false;
            fillBufferTiles(modLeft, modTop, modRight, modBottom);
        }
        lastLeft = modLeft;
        lastTop = modTop;
        lastRight = modRight;
        lastBottom = modBottom;
        int extraModX;
        // The offset is taken as -mapX modulo the buffer size, kept positive. With mapX 40 and a
        // 256-pixel buffer it is 216, so the buffer is drawn at x -40 and x 216.
        if ((extraModX = -mapX % bufferWidth) < 0) {
            extraModX += bufferWidth;
        }
        int extraModY;
        if ((extraModY = -mapY % bufferHeight) < 0) {
            extraModY += bufferHeight;
        }
        int startX = extraModX;
        int startY = extraModY;
        g.setClip(0, 0, viewWidth, viewHeight);
        // The buffer is drawn up to four times with the view as the clip, so its wrapped seam
        // lines up with the map.
        for (int x = startX - bufferWidth; x <= startX; x += bufferWidth) {
            for (int y = startY - bufferHeight; y <= startY; y += bufferHeight) {
                g.drawImage(backBuffer, x, y, 0);
            }
        }
    }

    private static void checkUnlocks() {
        // unloadAll runs only once until resetGame2 clears the flag.
        if (!unloaded) {
            unloadAll();
            unloaded = true;
        }
        // The first pressed action in this order picks the code, and actions 4 and 5 share one.
        // With nothing pressed the code stays 0.
        int code = 0;
        if (isActionPressed(0)) {
            code = 21;
        } else if (isActionPressed(1)) {
            code = 32;
        } else if (isActionPressed(2)) {
            code = 23;
        } else if (isActionPressed(3)) {
            code = 24;
        } else if (isActionPressed(6)) {
            code = 26;
        } else if (isActionPressed(5) || isActionPressed(4)) {
            code = 25;
        }
        if (IntroScreen.isCodeValid(code)) {
            startLevel(5, 5, 0, 0, false, true);
        }
    }

    /**
     * Stops sound, marks a confirmation as pending, saves, shows a label and queues state 11. It
     * also clears unloaded so the next checkUnlocks unloads again.
     */
    private static void resetGame2() {
        SoundPlayer.stop();
        confirmPending = true;
        saveGame();
        IntroScreen.showLabel(getString(36), 0);
        queueState(11, -1);
        unloaded = false;
    }
}
