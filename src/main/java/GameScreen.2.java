/*
 * Keeps the main screen's state in static fields and offers helpers that share it. saveGame packs
 * the whole game state into a 5029-byte buffer at fixed offsets through saveValue, and readArray
 * reads typed arrays back from the same offsets. Sound effects depend on an on/off flag, and frame
 * sets are loaded from archive "/5" into the parallel images and sprites tables. Drawing helpers
 * make translucent framed panels, an animated panel and digit counters, while string helpers
 * expand option brackets and {X} placeholders, and layoutMenu sizes and centres menus. bitReader
 * must wrap byteBuffer before saveValue or readArray run; saveGame creates it.
 */
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements Tickable {
    static int pendingIndex = -1;
    static boolean started = false;
    static String loadedString;
    static boolean firstRun = true;
    private static boolean firstSetting;
    private static boolean secondSetting;
    private static byte byteBuffer[];
    private static DataBuffer bitReader;
    /**
     * Acts as the sound on/off flag: playEffect plays only while it is true, saveGame stores it at
     * offset 2, and layoutMenu shows it as the value of the sound item.
     */
    private static boolean pauseState;
    /**
     * Last key below 20 given to playEffect; replayTrack plays this key again.
     */
    private static int lastEvent;
    static FrameSet images[];
    private static Sprite sprites[];
    private static int scrollSpeed;
    private static int scrollTarget;
    /**
     * Current height of the scrolling panel; drawScroll draws nothing while it is negative, and
     * resetScroll sets it to -1.
     */
    public static int pendingEvent;
    private static int scrollRegionY;
    private static int scrollDirection;
    static boolean scrollDone;
    private static int digitSpacing;
    /**
     * Width of digit frame 0 in images[1], set when that frame set is loaded; drawCounterDetailed
     * adds it plus digitSpacing per digit.
     */
    private static int digitWidth;
    /**
     * Colour that the cached fillTile was built with; drawFramedPanel rebuilds the tile only when
     * a different colour is asked for.
     */
    private static int clearMessages;
    private static Image fillTile;
    /**
     * Counted down once per counter draw call, not per frame; while positive, counters that ask
     * for it blink with palette 1.
     */
    static int flashTimer;
    static GlyphTable buildMessage;
    private static int menuItems[];
    private static int menuScroll;
    private static int displayMode;
    private static int menuSel;
    /**
     * Holds the widest menu label while layoutMenu measures, then is reused for the x at which the
     * menu is centred.
     */
    private static int columnCount;
    private static int rowHeight;
    /**
     * Total menu height from layoutMenu: one row plus 5 pixels per item, plus 35.
     */
    private static int colSpacing;
    private static boolean menuActive;
    private static int soundToggleMenu;
    private static int optionsMenu[];
    private static int pauseOptionsMenu[];
    private static int mainOptionsMenu[];
    private static int gameOptionsMenu[];
    private static int menuState;
    private static int menuStack[];
    static int gameState;
    static int getValueAt;
    private static boolean busy;
    private static boolean locked;
    private static boolean waiting;
    static boolean unlocked[];
    private static int savedSlots[];
    private static int stats[];
    private static boolean refreshPending;
    static String playerName;
    private static int displayState;
    private static char nameChars[];
    static int levelIndex;
    static int progressValue;
    static int trophyIndex;
    static int mapIndex;
    private static short highScoreTable[][];
    static int scoreTotal;
    static int scoreExtra;
    private static boolean helpSeen;
    static boolean introSeen;
    static boolean resumeAvailable;
    private static int stageNumber;
    private static int stageTime;
    static boolean firstLaunch;
    static int mapCaption;
    static int displayCount;
    static boolean achievedGrid[][];
    private static Vector finalScoreTable;
    static int noItem[];
    static int flagTable[];
    private static int gridValues[][];
    static int bonusTotal;
    static int bonusLevel;
    static int currentMode;
    private static int itemCount;
    private static int messageY;
    private static int tileTable[][];
    private static int tileState[][];

    /**
     * Writes an array at byte offset key: 1 byte per byte element, 2 per short, 4 per int, with 2D
     * arrays written row by row. Null or any other type writes nothing, and no bounds are checked
     * against the next field's offset.
     */
    private static void saveValue(int key, Object value) {
        if (value == null) {
            return;
        }
        bitReader.position = key;
        if (value instanceof byte[]) {
            byte x[] = (byte[])value;
            for (int m = 0; m < x.length; m++) {
                bitReader.writeByte(x[m]);
            }
        } else if (value instanceof short[]) {
            short x[] = (short[])value;
            for (int m = 0; m < x.length; m++) {
                bitReader.writeNumber(x[m], 2);
            }
        } else if (value instanceof int[]) {
            int x[] = (int[])value;
            for (int m = 0; m < x.length; m++) {
                bitReader.writeNumber(x[m], 4);
            }
        } else if (value instanceof byte[][]) {
            byte x[][] = (byte[][])value;
            for (int m = 0; m < x.length; m++) {
                for (int n = 0; n < x[m].length; n++) {
                    bitReader.writeByte(x[m][n]);
                }
            }
        } else if (value instanceof short[][]) {
            short x[][] = (short[][])value;
            for (int m = 0; m < x.length; m++) {
                for (int n = 0; n < x[m].length; n++) {
                    bitReader.writeNumber(x[m][n], 2);
                }
            }
        } else if (value instanceof int[][]) {
            int x[][] = (int[][])value;
            for (int m = 0; m < x.length; m++) {
                for (int n = 0; n < x[m].length; n++) {
                    bitReader.writeNumber(x[m][n], 4);
                }
            }
        }
    }

    /**
     * Reverse of saveValue: type 0-2 reads a 1D byte, short or int array of increment elements,
     * and 3-5 reads increment rows of limit elements. An unknown type returns null. Bytes come
     * back through readUnsignedByte and the cast to byte, so a stored -1 (read as 255) becomes -1
     * again.
     */
    private static Object readArray(int index, int type, int increment, int limit) {
        bitReader.position = index;
        switch (type) {
        case 0: 
            byte x[] = new byte[increment];
            for (int m = 0; m < x.length; m++) {
                x[m] = (byte)bitReader.readUnsignedByte();
            }
            return x;
        case 1: 
            short x2[] = new short[increment];
            for (int m = 0; m < x2.length; m++) {
                x2[m] = (short)bitReader.readNumber(2);
            }
            return x2;
        case 2: 
            int x3[] = new int[increment];
            for (int m = 0; m < x3.length; m++) {
                x3[m] = bitReader.readNumber(4);
            }
            return x3;
        case 3: 
            byte x4[][] = new byte[increment][limit];
            for (int m = 0; m < x4.length; m++) {
                for (int n = 0; n < x4[m].length; n++) {
                    x4[m][n] = (byte)bitReader.readUnsignedByte();
                }
            }
            return x4;
        case 4: 
            short x5[][] = new short[increment][limit];
            for (int m = 0; m < x5.length; m++) {
                for (int n = 0; n < x5[m].length; n++) {
                    x5[m][n] = (short)bitReader.readNumber(2);
                }
            }
            return x5;
        case 5: 
            int x6[][] = new int[increment][limit];
            for (int m = 0; m < x6.length; m++) {
                for (int n = 0; n < x6[m].length; n++) {
                    x6[m][n] = bitReader.readNumber(4);
                }
            }
            return x6;
        }
        return null;
    }

    // Writes the whole game state into the save buffer at fixed offsets and stores it.
    static void saveGame() {
        if (byteBuffer == null) {
            // Created once and reused. Its 5029 bytes end exactly after bonusLevel at offset 5028.
            byteBuffer = new byte[5029];
        }
        bitReader = new DataBuffer(byteBuffer);
        storeValue(0, (byte) (firstSetting ? 1 : 0));
        storeValue(1, (byte) (secondSetting ? 1 : 0));
        storeValue(2, (byte) (pauseState ? 1 : 0));
        // The name must be at most 8 characters or getChars throws; shorter names leave zeros, so
        // each save always writes 16 bytes at 137 to 152, just before displayState at 153.
        nameChars = new char[8];
        playerName.getChars(0, playerName.length(), nameChars, 0);
        short name[] = new short[8];
        for (int i = 0; i < 8; i++) {
            name[i] = (short) nameChars[i];
        }
        saveValue(137, name);
        storeValue(153, (byte) displayState);
        storeValue(135, (byte) (resumeAvailable ? 1 : 0));
        // Single-byte and short slots truncate larger values through the casts, so each field must
        // fit its slot width.
        storeValue(8, (byte) levelIndex);
        storeValue(9, (short) progressValue);
        // The table has offsets 11 to 130 to itself, 120 bytes, before scoreTotal at 131.
        saveValue(11, highScoreTable);
        storeValue(131, (short) scoreTotal);
        storeValue(133, (short) scoreExtra);
        storeValue(6, (byte) (helpSeen ? 1 : 0));
        storeValue(7, (byte) (introSeen ? 1 : 0));
        storeValue(3, (byte) stageNumber);
        storeValue(4, (short) stageTime);
        storeValue(136, (byte) (firstLaunch ? 1 : 0));
        saveValue(3940, savedSlots);
        byte unlockedFlags[] = new byte[6];
        for (int i = 0; i < 6; i++) {
            unlockedFlags[i] = (byte) (unlocked[i] ? 1 : 0);
        }
        saveValue(3850, unlockedFlags);
        // The 5 by 14 grid is flattened row-major, so cell [i][j] lands at 3856 + i*14 + j, and
        // the 70 bytes end at 3925.
        byte achievedFlags[] = new byte[70];
        for (int i = 0; i < 5; i++) {
            for (int j = 0; j < 14; j++) {
                achievedFlags[i * 14 + j] = (byte) (achievedGrid[i][j] ? 1 : 0);
            }
        }
        saveValue(3856, achievedFlags);
        saveValue(3968, cellCounts);
        byte flags[] = new byte[flagTable.length];
        for (int i = 0; i < flags.length; i++) {
            flags[i] = (byte) flagTable[i];
        }
        // flagTable entries are narrowed to one byte each; the 100 entries that resetState fills
        // span 4664 to 4763, before bonusTotal at 4764.
        saveValue(4664, flags);
        storeValue(4764, (short) bonusTotal);
        int offset = 4766;
        for (int i = 0; i < 6; i++) {
            storeValue(offset, (byte) noItem[i]);
            offset++;
        }
        // The 8 by 8 grid takes 4 bytes per cell, 256 bytes from 4772 up to 5027, so bonusLevel
        // follows at 5028.
        int gridOffset = 4772;
        for (int row = 0; row < 8; row++) {
            for (int col = 0; col < 8; col++) {
                int value = gridValues[row][col];
                bitReader.position = gridOffset;
                bitReader.writeNumber(value, 4);
                gridOffset += 4;
            }
        }
        storeValue(5028, (byte) bonusLevel);
        saveValue(154, tileTable);
        saveValue(3514, tileState);
        // A failed write is ignored: the buffer keeps the new data and nothing tells the caller.
        try {
            BaseCanvas.saveRecord("CARL", byteBuffer);
        } catch (Exception e) {
            // saving is best effort
        }
    }

    private static void resetState() {
        // Sets displayState to -1.
        displayState = 0xffffffff;
        resetNameInput();
        resetGame();
        firstLaunch = true;
        // Every slot becomes -1 except index 4, which is set to 78 afterwards.
        for (int m = 0; m < savedSlots.length; m++) {
            savedSlots[m] = -1;
        }
        savedSlots[4] = 78;
        for (int m = 0; m < unlocked.length; m++) {
            unlocked[m] = false;
        }
        for (int m = 0; m < 5; m++) {
            for (int n = 0; n < 14; n++) {
                achievedGrid[m][n] = false;
            }
        }
        for (int m = 0; m < 2; m++) {
            for (int n = 0; n < 87; n++) {
                cellCounts[m][n] = 0;
            }
        }
        cellCounts[1][0] = 100;
        // The first 100 flag entries become -1 and entry 0 is set to 0, matching the 100 bytes
        // saveGame writes.
        for (int m = 0; m < 100; m++) {
            flagTable[m] = -1;
        }
        flagTable[0] = 0;
        resetStageData();
        finalScoreTable.removeAllElements();
        checkUnlocks();
    }

    // ## MUSIC ##########################################################

    private static void setActive(boolean value) {
        // Turning sound off stops the player at once; turning it on plays key 45 once, which
        // records nothing because it is 20 or more.
        pauseState = value;
        if (!value) {
            SoundPlayer.stop();
        } else {
            playEffect(45, 1);
        }
    }

    /**
     * True only if sound is on and the current player reports state 400; any exception while
     * asking counts as not playing.
     */
    private static boolean isPlaying() {
        try {
            return pauseState &&
                   SoundPlayer.player != null &&
                   (SoundPlayer.player.getState() == 400);
        } catch (Exception e) {
            return false;
        }
    }

    private static void stopMusic() {
        SoundPlayer.stop();
    }

    /**
     * Keys 0-19 are remembered for replayTrack. Keys 20 and above are dropped while something is
     * already playing, so they never cut into a running track. Only keys 0-62 are played, and only
     * with sound on.
     */
    static void playEffect(int key, int count) {
        if (key >= 0 && key < 20) {
            lastEvent = key;
        }
        if (key >= 20 && isPlaying()) {
            return;
        }
        if (key >= 0 && key < 63) {
            if (pauseState) {
                SoundPlayer.play(key, count);
            }
        }
    }

    private static void replayTrack() {
        // Restarts the remembered key with SoundPlayer.loopCount only outside game states 11, 3
        // and 12, when menuState is at least 5, and in states 5 and 7 only when getValueAt is 1 or
        // 5 respectively.
        if (gameState != 11 && gameState != 3 && menuState >= 5 &&
            gameState != 12 &&
            (gameState != 5 || getValueAt == 1) &&
            (gameState != 7 || getValueAt == 5)) {
            playEffect(lastEvent, SoundPlayer.loopCount);
        }
    }

    static void releaseMusic() {
        SoundPlayer.stop();
    }

    private static void resetMusic() {
        SoundPlayer.stop();
    }

    private static void loadSpriteRange(int i1, int i2) {
        // Marks indices that were already loaded, so only new ones are disposed and wrapped in a
        // Sprite after the archive closes; i1 and i2 must stay below 10, the size of this array.
        boolean p[] = new boolean[10];
        BaseCanvas.openArchive("/5");
        for (int i = i1; i <= i2; i++) {
            if (images[i] != null) {
                p[i] = true;
            } else {
                images[i] = new FrameSet();
                images[i].load(BaseCanvas.archiveEntry(i), 0);
                // Loading frame set 1 also fixes the digit width that counter drawing relies on.
                if (1 == i) {
                    digitWidth = images[1].frameWidth(0);
                }
            }
        }
        BaseCanvas.closeArchive();
        for (int i = i1; i <= i2; i++) {
            if (!p[i]) {
                disposeSpriteIf(images[i], true);
                sprites[i] = new Sprite(images[i], 0, 0, 0);
            }
        }
    }

    /**
     * Like loadSpriteRange but over an explicit id list; already-loaded entries are skipped and
     * new ones get a Sprite at once, without disposeSprite.
     */
    private static void loadSpriteList(int ids[], boolean emptyList) {
        BaseCanvas.openArchive("/5");
        for (int i = 0; i < ids.length; i++) {
            int n = ids[i];
            if (null == images[n]) {
                images[n] = new FrameSet();
                images[n].load(BaseCanvas.archiveEntry(n), 0);
                if (1 == n) {
                    digitWidth = images[1].frameWidth(0);
                }
                sprites[n] = new Sprite(images[n], 0, 0, 0);
            }
        }
        BaseCanvas.closeArchive();
    }

    static void disposeSprite(FrameSet frames) {
        // Passes every image index of the frame set to setImage with 0, -1 and -1, then calls
        // commit.
        for (int i = 0; i < frames.imageCount; i++) {
            frames.setImage(i, 0, -1, -1);
        }
        frames.commit();
    }

    private static void disposeSpriteIf(FrameSet frames, boolean b) {
        if (!b) {
            return;
        }
        // GlyphTable frame sets are never disposed here.
        if (frames instanceof GlyphTable) {
            return;
        }
        disposeSprite(frames);
    }

    // ## UI DRAWING ##########################################################

    static void startScroll(int action, int start, int end) {
        // Ignores action and uses a centre of 160, the middle of the 320-pixel clip height, with a
        // step of 40.
        setScroll(160, start, end, 40);
    }

    static void setScroll(int centerY, int startY, int endY, int delta) {
        scrollRegionY = centerY;
        pendingEvent = startY;
        scrollTarget = endY;
        // Equal start and end count as moving down (-1), and scrollDone is already true.
        scrollDirection = startY < endY ? 1 : -1;
        scrollSpeed = delta;
        scrollDone = pendingEvent == scrollTarget;
    }

    static boolean atScrollTarget() {
        return scrollDone =
            pendingEvent == scrollTarget;
    }

    static void resetScroll() {
        pendingEvent = scrollTarget = -1;
    }

    static void drawScroll(Graphics g) {
        int x  = 0;
        if (pendingEvent >= 0) {
            // The panel is centred on scrollRegionY: with centre 160 and height 80 it is drawn
            // from y 120.
            drawPanelBase(g, x,
                scrollRegionY - (pendingEvent >> 1),
                240, pendingEvent);
            pendingEvent = pendingEvent +
                scrollSpeed * scrollDirection;
            // Clamps the new height at the target in the direction of travel. For example, from 0
            // toward 100 with step 40 the heights drawn are 0, 40, 80 and then 100, since 120 is
            // clamped.
            pendingEvent =
                pendingEvent > (scrollDirection > 0 ?
                scrollTarget :
                pendingEvent) ?
                (scrollDirection > 0 ?
                scrollTarget : pendingEvent) :
                pendingEvent < (scrollDirection > 0 ? pendingEvent :
                scrollTarget) &&
                scrollDirection <= 0 ?
                scrollTarget : pendingEvent;
        }
    }

    static void drawPanel(Graphics g, int x, int y, int width, int height) {
        drawPanelBase(g, x, y, width, height);
    }

    private static void drawPanelBase(Graphics g, int x, int y, int width, int height) {
        drawFramedPanel(g, x, y, width, height, 0, -1627389952);
    }

    private static void drawFramedPanel(Graphics g, int x, int y, int width, int height, int frame, int color) {
        // Negative sizes draw nothing.
        if (width < 0 || height < 0) {
            return;
        }
        // the translucent fill tile is rebuilt only when the colour changes
        if (color != clearMessages) {
            int pixels[] = new int[1024];
            for (int i = 0; i < pixels.length; i++) {
                pixels[i] = color;
            }
            fillTile = Image.createRGBImage(pixels, 32, 32, true);
            clearMessages = color;
        }
        g.setClip(x, y, width, height);
        // One extra 32-pixel tile per axis covers the remainder, and the clip trims the overlap: a
        // width of 70 uses 3 tiles (96 pixels) clipped to 70.
        int numTilesX = width / 32 + 1;
        int numTilesY = height / 32 + 1;
        int n = y;
        for (int i = 0; i < numTilesY; i++, n+= 32) {
            int m = x;
            for (int j = 0; j < numTilesX; j++, m += 32) {
                // Anchor 20 is Graphics.TOP | Graphics.LEFT.
                g.drawImage(fillTile, m, n, 20);
            }
        }
        g.setClip(0, 0, 240, 320);
        switch (frame) {
        case 0: 
            FrameSet border = images[5];
            int tileWidth = border.frameWidth(4);
            int tileHeight = border.frameHeight(6);
            // Frames 4 and 5 repeat along the top and bottom edges, and 6 and 7 along the left and
            // right edges. Each run is clipped to the panel span so the last tile does not
            // overhang.
            g.setClip(x, 0, width, 320);
            for (int i = x; i < x + width; i += tileWidth) {
                border.drawFrame(g, 4, i, y, 0);
                border.drawFrame(g, 5, i, y + height, 0);
            }
            g.setClip(0, y, 240, height);
            for (int i = y; i < y + height; i += tileHeight) {
                border.drawFrame(g, 6, x, i, 0);
                border.drawFrame(g, 7, x + width, i, 0);
            }
            g.setClip(0, 0, 240, 320);
            // Corner frames 0 to 3 are drawn last with the full clip, so they cover the ends of
            // the edge runs.
            border.drawFrame(g, 0, x, y, 0);
            border.drawFrame(g, 1, x + width, y, 0);
            border.drawFrame(g, 2, x, y + height, 0);
            border.drawFrame(g, 3, x + width, y + height, 0);
            break;
        }
    }

    static void setSpacing(int spacing) {
        digitSpacing = spacing;
    }

    static void drawCounter(Graphics g, int value, int digits, int x, int y, boolean alwaysShow, boolean useFlashFrame) {
        // Passes true for alwaysShow whatever the caller gives, so leading zeros are always drawn.
        drawCounterDetailed(g, value, digits, x, y, null, -1, true, useFlashFrame);
    }

    static void drawCounterDetailed(Graphics g, int value, int digits, int x, int y, int offsets[], int unitFrame, boolean alwaysShow, boolean useFlashFrame) {
        if (useFlashFrame && flashTimer > 0) {
            // Blinks by switching to palette 1 on frames where frameCounter modulo 5 is 3 or 4;
            // palette 0 is restored at the end.
            if (BaseCanvas.frameCounter % 5 > 2) {
                images[1].setPalette(1);
            }
        }
        if (flashTimer > 0) {
            flashTimer--;
        }
        // divisor starts at 10 to the power digits-1, so value must be below 10 to the power
        // digits or the first frame index passes 9.
        int divisor = 1;
        for (int i = 0; i < digits -
            1; i++) {
            divisor *= 10;
        }
        int digitSum = 0;
        for (int i = 0; i < digits; i++) {
            // Example with value 407 and 5 digits: the digits are 0,0,4,0,7 and digitSum runs
            // 0,0,4,4,11. Without alwaysShow the first two zeros are skipped but x still advances,
            // so numbers stay right-aligned. The last digit always shows, so 0 draws one zero.
            int n = divisor > 0 ? value / divisor : value;
            value -= n * divisor;
            divisor /= 10;
            digitSum += n;
            // leading zeros are skipped unless alwaysShow is set
            if (alwaysShow || digitSum > 0 || i == digits - 1) {
                if (null == offsets) {
                    images[1].drawFrame(g, 0 + n, x, y, 0);
                } else {
                    images[1].drawFrame(g, 0 + n, x + offsets[i],
                        y, 0);
                }
            }
            x += digitWidth + digitSpacing;
        }
        // The unit frame goes right after the last digit position; the offsets array is not
        // applied to it.
        if (unitFrame > -1) {
            if (null == offsets) {
                images[1].drawFrame(g, unitFrame, x, y, 0);
            } else {
                images[1].drawFrame(g, unitFrame,
                    x, y, 0);
            }
        }
        images[1].setPalette(0);
    }

    // ## STRINGS ##########################################################

    static String getString(int index) {
        return BaseCanvas.loadText(index);
    }

    static String formatString(int index, String s0, String s1) {
        return replaceAll(BaseCanvas.loadText(index), s0, s1);
    }

    /**
     * Copies the text between matches and appends the replacement each time, for example "a-b-c"
     * with "-" and "+" gives "a+b+c". A null source gives null, and a null pattern or replacement
     * gives the source unchanged.
     */
    private static String replaceAll(String s, String a, String b) {
        if (s == null) {
            return null;
        }
        if (a == null || b == null) {
            return s;
        }
        StringBuffer sb = new StringBuffer(256);
        int oldIdx = 0;
        int newIdx = 0;
        for (; (newIdx = s.indexOf(a, newIdx)) > -1;
                 oldIdx = newIdx += a.length()) {
            sb.append(s.substring(oldIdx, newIdx));
            sb.append(b);
        }
        sb.append(s.substring(oldIdx));
        return sb.toString();
    }

    static String getLocalized(GlyphTable t, String s, int a) {
        return t.format(s, a);
    }

    // Drops the bracketed sections meant for the other option and replaces {X} placeholders.
    static String expandString(int idx) {
        if (idx < 0) return null;
        String str = getString(idx);
        StringBuffer sb = new StringBuffer(256);
        int openChar, closeChar, skipChar;
        // Character codes 124, 93 and 91 are '|', ']' and '['. With the first option, "[yes|no]"
        // keeps "yes": '[' is dropped, '|' opens a skipped section and ']' closes it. With the
        // other option '[' opens the skip, '|' closes it, ']' is dropped and "no" remains.
        if (isFirstOption()) {
            openChar = 124;
            closeChar = 93;
            skipChar = 91;
        } else {
            openChar = 91;
            closeChar = 124;
            skipChar = 93;
        }
        int level = 0;
        for (int i = 0; i < str.length(); i++) {
            char c = str.charAt(i);
            // Nested opens raise level, but any close character lowers it by one.
            if (c == openChar) {
                level++;
            } else if (level > 0) {
                if (str.charAt(i) == closeChar) {
                    level--;
                }
            } else if (c != skipChar) {
                // A placeholder is exactly three characters, "{" letter "}", and the bound check
                // keeps charAt(i + 2) in range. An unknown letter is dropped along with its
                // braces.
                if (c == '{' && i < str.length() - 2 &&
                    str.charAt(i + 2) == '}') {
                    switch (str.charAt(i + 1)) {
                    case 'N':
                        sb.append(playerName);
                        break;
                    case 'm':
                        sb.append(getString(0 + mapIndex));
                        break;
                    case 'M':
                        sb.append(getString(0 + mapCaption));
                        break;
                    case 't':
                        sb.append(getString(507 + trophyIndex));
                        break;
                    case 'A':
                        sb.append(String.valueOf(messageY));
                        break;
                    case 'P':
                        sb.append(String.valueOf(messageY));
                        break;
                    case 'Q':
                        sb.append(getString(messageY));
                        break;
                    case 'C':
                        sb.append(String.valueOf(displayCount));
                        break;
                    case 'G':
                        sb.append(String.valueOf(Settings.counter));
                        break;
                    case 'U':
                        sb.append(String.valueOf(GameState.index + 1));
                        break;
                    case 'T':
                        sb.append(String.valueOf(GameState.total));
                        break;
                    case 'X':
                        sb.append(loadedString);
                        break;
                    case 'I':
                        sb.append(getString(515 + itemCount));
                        break;
                    case 'L':
                        sb.append(getString(17 + levelIndex));
                        break;
                    }
                    i += 2;
                } else {
                    sb.append(c);
                }
            }
        }
        return sb.toString();
    }

    // Groups digits by three with spaces for numbers longer than four digits.
    static String formatNumber(int i) {
        String str = String.valueOf(i);
        int len = str.length();
        if (len <= 4) {
            return str;
        }
        // One space per full group of three after the first digit: 1234567 has length 7, giving 2
        // spaces and "1 234 567". The array is filled from the right, and m shifts later
        // characters left by the spaces already placed.
        int lenOut = (len - 1) / 3;
        char chars[] = new char[len + lenOut];
        int m = 0;
        for (int n = len - 1; n > -1; n--) {
            int idx = len - 1 - n;
            if (idx > 0 && idx % 3 == 0) {
                chars[n + lenOut - m] = ' ';
                m++;
            }
            chars[n + lenOut - m] = str.charAt(n);
        }
        return new String(chars);
    }

    // ## BUTTONS SET ##########################################################

    private static void setMenuItems(int items[]) {
        // Lays out with no x offset.
        layoutMenu(items, -1, 0);
    }

    private static void layoutMenu(int items[], int menuHeight, int menuYOffset) {
        // Every layout resets the selection and scroll to the first item.
        displayMode = -1;
        menuSel = 0;
        menuScroll = 0;
        menuItems = items;
        rowHeight = buildMessage.lineHeight();
        columnCount = 0;
        // the options menus show the sound setting next to item 46
        if (items != optionsMenu && items != pauseOptionsMenu &&
            items != mainOptionsMenu && items != gameOptionsMenu) {
            soundToggleMenu = 0;
        } else {
            soundToggleMenu = 1;
        }
        for (int i = 0; i < items.length; i++) {
            // measure must run before lastWidth is read, since it leaves the width in that shared
            // static field. The sound item's width includes its ": on/off" text.
            buildMessage.measure(soundToggleMenu == 1 && items[i] == 46 ?
                new StringBuffer().append(getString(items[i])).append(": ").append(pauseState ?
                getString(47) : getString(48)).toString() :
                getString(items[i]));
            int width = FrameSet.lastWidth;
            if (width > columnCount) {
                columnCount = width;
            }
        }
        // Shift binds looser than minus, so this is (240 - widest) / 2 + offset: a widest label of
        // 100 centres at x 70.
        columnCount = (240 - columnCount >> 1) + menuYOffset;
        // For example, a row height of 15 and 4 items give 20 * 4 + 35 = 115.
        colSpacing = (rowHeight + 5) * items.length + 40 - 5;
    }
}
