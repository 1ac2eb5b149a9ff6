/*
 * Runs a static, canvas-based game screen that draws layered background and button sprites,
 * depth-scaled entries and a modal text dialog, and tracks a multi-part objective linked to
 * records. Dialogs are built in three steps: setArea fixes the anchor point and width,
 * setDialogContent stores the text and resets the state, and layoutDialog wraps the text and
 * computes the panel height; paintDialog2 then draws from those cached fields. The objective logic
 * picks a record with loadSlot, keeps per-part states in keyMap, and reacts to them in
 * updateSlotState, markSlotReady, advanceSlot and triggerSlot. All state is held in static fields
 * shared by every method.
 */
import java.util.Vector;
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends BaseCanvas implements Tickable {
    static int focusIndex = -1;
    static boolean active = false;
    private static boolean hasOverlay = false;
    static boolean musicOn = true;

    /**
     * Scratch values written only by drawEntries for the projected position of the current entry.
     */
    private static int offsetX;
    private static int offsetY;

    /**
     * Tested by hasFlagSet: bit 0x10000 of this value, together with dialogType != -1, makes
     * hasFlagSet true; bit 8 makes paintDialog2 draw the framed panel.
     */
    private static boolean confirmPending;
    static FrameSet[] images;

    private static Sprite[] sprites;

    public static int pendingEvent;

    static int flashTimer;
    private static int stride;
    static GlyphTable buildMessage;
    static GlyphTable bigFont;
    static GlyphTable titleFont;
    private static String dialogMessage;
    static int choiceIndex2;
    static Graphics screenGraphics;

    private static int[] itemStates;
    private static int[] cursorX;
    private static int[] cursorY2;
    private static int[] colorIndexes;

    static int gameState;

    static int getValueAt;
    private static long animStartTime;
    private static String footerText;
    private static Sprite pendingSprite;

    /**
     * Cached fonts; layoutDialog recomputes lineHeight only when either of these differs from the
     * fonts passed in.
     */
    private static int[] frameTable;
    private static Sprite arrowSprite;
    private static Sprite iconSprite2;

    private static int lastKey;
    private static int[] indexMap;
    private static WorldMap dialog;
    static int currentLevel;
    private static String searchText;
    static int mapCaption;
    static int bonusValue;

    private static Vector entries;
    private static Sprite[] entrySprites;
    private static FrameSet[] bitmaps;
    private static Sprite[] buttonSprites;
    static Sprite bottomSprite;
    private static Sprite backgroundSprite;
    private static Sprite middleSprite;
    private static Sprite arrowSprite2;

    private static GlyphTable bodyFont;
    private static GlyphTable currentFont;
    private static int backColor;
    private static int backgroundAlpha;
    private static int pendingFlag;
    private static int selectedButton;
    static int dialogType;
    private static String bodyText;
    private static String subtitleText;
    private static int areaX;
    private static int areaY;
    private static int areaWidth;
    private static int textHeight;
    private static int subtitleHeight;
    private static int contentHeight;
    private static int anchor;
    /**
     * Wrap results: element 0 is the line count and the break index of line i sits at 1 + stride *
     * i, as the hint search in layoutDialog reads them.
     */
    private static short[] bodyLines;
    private static short[] subtitleLines;
    private static int lineHeight;
    private static int iconId;
    private static int iconAnchor;
    private static int iconX;
    private static int buttonMode;
    private static int buttonSelect;
    private static boolean autoClose;
    private static int blinkCounter;
    private static int blinkRate;
    private static int cursorState;
    /**
     * 0 means the panel's height is animated, 1 its width; any other value lets paintDialog2 draw
     * the contents, and while it is 0 or 1 only the frame is drawn.
     */
    private static int moveMode;
    private static int moveX;
    private static int moveDX;
    private static int moveY;
    private static int moveDY;
    private static int selectedIndex;
    private static int[] itemIds;
    private static int itemsX;
    private static int hintOffsetX;
    private static int hintOffsetY;

    /**
     * Per-part objective states: -1 unused, 0 pending, 1 ready (set by markSlotReady), 3 after the
     * ready message was shown; updateSlotState also acts on 2.
     */
    static int[] keyMap;

    /**
     * Holds 1 for records completed by advanceSlot and -1 for those set by markFlag; countFlags
     * counts only the 1 entries.
     */
    static int[] flagTable;

    /**
     * One row of 8 saved sprite values per slot; a row filled with -1 means nothing is saved.
     */
    private static int[][] gridValues;

    private static short[][] mapRecords;
    static short[][] recordTable;
    static int bestScore;
    static short[] actionMetrics;
    static short[][] eventTable;
    static boolean allSlotsReady;

    static Sprite[] iconSprite;

    /**
     * Draws every entry in its perspective-scaled position: entry[0] picks the sprite, entry[2]
     * and entry[3] are the raw offsets and entry[4] the depth.
     */
    private static void drawEntries(Graphics graphics) {
        for (int i = 0; i < entries.size(); i++) {
            short[] entry = (short[]) (entries.elementAt(i));
            int unitIndex = findUnitIndex(entry[0]);

            final int rawX = entry[2];
            final int rawY = entry[3];
            final int scale = entry[4];

            // perspective projection of the entry position
            offsetX = rawX * 250 / (250 + scale);
            offsetY = rawY * 250 / (250 + scale);
            entrySprites[unitIndex].setPosition(35 + offsetX, 320 + offsetY);
            entrySprites[unitIndex].paint(graphics, 0, 0);
            // update follows paint, so each entry's animation advances once per drawn frame.
            entrySprites[unitIndex].update();
        }
    }

    /**
     * Builds the sprite for one layer and starts its sequence: 2 is the middle layer, 4 the
     * background and 5 the button layer; 1 and unknown ids return before play is reached.
     */
    private static void initScreen(int screenId) {
        Sprite sprite;
        int sequence;
        switch (screenId) {
            case 1:
                return;
            case 2:
                final FrameSet frames3 = loadImageFlagged("/11", 4, true);
                sprite = new Sprite(frames3, 0, 0);
                middleSprite = sprite;
                sequence = 3;
                break;
            case 4:
                final FrameSet frames2 = loadImageFlagged("/6", 1, true);
                sprite = new Sprite(frames2, 0, 0);
                backgroundSprite = sprite;
                sequence = 0;
                break;
            case 5:
                // When getValueAt is 7 both button sets get loaded, so either index of
                // buttonSprites can later be used.
                loadButtons(isFirstOption());

                if (getValueAt == 7) {
                    loadButtons(!isFirstOption());
                }

                final boolean flag = isFirstOption();
                bottomSprite = buttonSprites[flag ? 0 : 1];
                bottomSprite.setPosition(120, 260);
                sprite = bottomSprite;
                // Each button set plays its own sequence, so this choice must match the index
                // picked just above.
                sequence = flag ? 528 : 495;
                break;
            default:
                return;
        }
        sprite.play(sequence, -1, false);
    }

    /**
     * Index 0 holds the first button set and index 1 the second; the bitmap and its sprite always
     * share the same index.
     */
    private static void loadButtons(boolean first) {
        bitmaps[first ? 0 : 1] = loadImageFlagged(first ? "/12" : "/13", first ? 6 : 8, false);
        buttonSprites[first ? 0 : 1] = new Sprite(bitmaps[first ? 0 : 1], 0, 0, 0);
    }

    /**
     * Drops every layer and button reference so they can be garbage collected; drawFrames must not
     * run again until initScreen has rebuilt screens 2, 4 and 5.
     */
    private static void releaseSprites() {
        middleSprite = null;
        backgroundSprite = null;
        bottomSprite = null;

        for (int i = 0; i < 2; i++) {
            bitmaps[i] = null;
            buttonSprites[i] = null;
        }
    }

    /**
     * Draws back to front: frame 41 of the background frames as a base, optional bubbles, then the
     * background, middle and bottom sprites. All three sprites must be non-null.
     */
    static void drawFrames(Graphics graphics, boolean drawBg) {
        backgroundSprite.frames.drawFrame(graphics, 41, 0, 0, 0);

        if (drawBg) {
            drawBubbles(graphics);
        }

        backgroundSprite.paint(graphics, 0, 0);
        backgroundSprite.update();

        middleSprite.paint(graphics, 0, 0);
        middleSprite.update();

        bottomSprite.paint(graphics, 0, 0);
        bottomSprite.update();
    }


    public static void resetBackColor() {
        backColor = -0x61000000;
    }

    /**
     * Measures and wraps the dialog text, then stores the panel width, the wrap tables and the
     * total height that paintDialog2 needs; it returns early with dialogType set to -1 when there
     * is no text at all.
     */
    private static void layoutDialog(GlyphTable font, GlyphTable body) {
        if (currentFont != font || bodyFont != body) {
            currentFont = font;
            bodyFont = body;
            lineHeight = bodyFont.fontHeight() + bodyFont.lineGap();
        }

        if (bodyText == null && subtitleText == null) {
            dialogType = -1;
            return;
        } else {
            if (lineHeight < 10) {
                lineHeight = bodyFont.fontHeight() + bodyFont.lineGap();
            }

            // Width -1 from setArea becomes the full 220; width 0 fits the text plus 20 of padding
            // but never exceeds 220, so a 150-pixel text gets 170.
            if (areaWidth < 0) {
                areaWidth = 220;
            }
            else if (areaWidth == 0) {
                if (bodyText != null) {
                    bodyFont.measure(bodyText);
                    areaWidth = BaseCanvas.min(FrameSet.textWidth + 20, 220);
                } else {
                    currentFont.measure(bodyText);
                    areaWidth = BaseCanvas.min(FrameSet.textWidth + 20, 220);
                }
            } else if (dialogType == 1) {
                areaWidth = BaseCanvas.max(areaWidth, 150);
            }

            // The 20 of padding matches the 10-pixel inset on each side used when the body is
            // drawn at x + 10.
            int textWidth = areaWidth - 20;
            if (bodyText == null) {
                textHeight = 0;
            } else {
                System.arraycopy(bodyFont.wrap(bodyText, textWidth), 0, bodyLines, 0, subtitleLines.length);
                textHeight = bodyLines[0] * lineHeight;
            }

            // 20 adds the top and bottom margins; the subtitle adds its own wrapped height plus 20
            // more below it.
            contentHeight = textHeight + 20;

            if (subtitleText != null) {
                System.arraycopy(currentFont.wrap(subtitleText, textWidth), 0, subtitleLines, 0, subtitleLines.length);
                subtitleHeight = subtitleLines[0] * (currentFont.fontHeight() + currentFont.lineGap());
                contentHeight += subtitleHeight + 20;
            }

            switch (dialogType) {
                case 1:
                    // Two-button dialogs reserve one button row: 20 of spacing plus the gap
                    // between line height and font height.
                    contentHeight += 20 + (lineHeight - bodyFont.fontHeight());
                    break;
                case 3: {
                    int i;

                    contentHeight += 20 + (((Object[]) null).length * lineHeight - bodyFont.fontHeight());
                    int maxWidth = 0;

                    for (i = 0; i < ((Object[]) null).length; i++) {
                        bodyFont.measure(getString(((int[]) null)[i]));

                        if (FrameSet.textWidth > maxWidth) {
                            maxWidth = FrameSet.textWidth;
                        }
                    }

                    itemsX = 240 - maxWidth >> 1;
                    break;
                }
                // The bonus row takes the build font's line gap plus spacing, and then a button
                // row as for type 1.
                case 4:
                    contentHeight += 20 + (buildMessage.lineGap());
                    contentHeight += 20 + (lineHeight - bodyFont.fontHeight());
                    break;
                case 5:
                    // For caption 12 the hint arrow is placed next to the first wrapped line that
                    // contains searchText; its offsets stay 0 when no line has it.
                    if (mapCaption == 12) {
                        contentHeight += 10;
                        hintOffsetX = hintOffsetY = 0;

                        // find the wrapped line holding the search text to place the hint arrow
                        for (int i = 0; i < bodyLines[0]; i++) {
                            // Line i runs from the previous break (0 for the first line) to its
                            // own break.
                            FrameSet.setRange(i > 0 ? bodyLines[1 + stride * (i - 1)] : 0, bodyLines[1 + stride * i]);

                            String text = bodyText.substring(FrameSet.rangeStart, FrameSet.rangeEnd);
                            int index = text.indexOf(searchText);

                            if (index == -1) {
                                continue;
                            }

                            // The range is reset before measuring so that measure works on the
                            // whole prefix string, and again after the loop for the case where
                            // nothing matched.
                            FrameSet.setRange(-1, -1);

                            // A space (char 32) right before the match is counted as part of it,
                            // so the arrow sits just before the word's space.
                            if (index > 0 && text.charAt(index - 1) == 32) {
                                index--;
                            }

                            // The width of the text before the match gives the x offset, and the
                            // line number times lineHeight gives the y offset; e.g. the third line
                            // at lineHeight 18 gives y 36.
                            bodyFont.measure(text.substring(0, index));
                            hintOffsetX = FrameSet.lastWidth();
                            hintOffsetY = i * lineHeight;

                            if (i > 0) {
                                hintOffsetY += 0;
                            }

                            break;
                        }

                        FrameSet.setRange(-1, -1);
                    }
            }
        }

        // Created once and kept for later dialogs; paintDialog2 draws it whenever buttonMode is 5.
        if (arrowSprite2 == null) {
            arrowSprite2 = new Sprite(images[5], 0, 0, 0);
            arrowSprite2.play(9, -1, false);
        }
    }

    private static void setFlags(int value) {
        backgroundAlpha = value;
    }

    /**
     * True only while a dialog is active and bit 0x10000 is set, which setDialogContent sets with
     * its default flags.
     */
    public static boolean hasFlagSet() {
        return dialogType != -1 && (backgroundAlpha & 0x10000) != 0;
    }

    public static void clearDialogType() {
        dialogType = -1;
    }

    private static void showMessageById(int titleId, int messageId, int x, int y,
        int w, int type, int anchorVal) {
        showDialogFull(expandString(titleId), expandString(messageId), x, y, w, type, anchorVal);
    }

    /**
     * Shows a message by id with the defaults: centred on 120,160, full width, type 0 and anchor 3
     * (centred on both axes).
     */
    public static void showMessageId(int id) {
        showMessageWithType(id, -1, -1, -1, 0, 3);
    }

    public static void showMessageWithType(int messageId, int x, int y, int w,
        int type, int anchorVal) {
        showMessageById(-1, messageId, x, y, w, type, anchorVal);
    }

    public static void showText(String text) {
        showTextDialog(text, -1, -1, -1, 0, 3);
    }

    public static void showTextDialog(String text, int x, int y, int w,
        int type, int anchorVal) {
        showDialogFull(null, text, -1, -1, -1, type, 3);
    }

    /**
     * The order matters: setArea must store the width before setDialogContent runs layoutDialog,
     * which reads it.
     */
    private static void showDialogFull(String title, String text, int x, int y,
        int w, int type, int anchorVal) {
        setArea(x, y, w, anchorVal);
        setDialogContent(title, text, type);
    }

    /**
     * Resets the selection, colour, flags and button state for a new dialog; type 3 keeps its list
     * selection and item ids so a list can be reshown.
     */
    private static void setDialogContent(String subtitle, String body, int type) {
        bodyText = body;
        dialogType = type;
        subtitleText = subtitle;
        selectedButton = 0;
        backColor = -0x61000000;

        if (type != 3) {
            selectedIndex = 0;
            itemIds = null;
        }

        // Lays the dialog out with the build font for the subtitle and the big font for the body;
        // callers such as showStringId re-lay it with other fonts afterwards.
        layoutDialog(buildMessage, bigFont);

        // 65544 is 0x10008: bit 8 makes paintDialog2 draw the panel, and bit 0x10000 makes
        // hasFlagSet true.
        int bgFlags = 65544;
        backgroundAlpha = bgFlags;
        buttonMode = 5;
        buttonSelect = -1;
        autoClose = true;
        cursorState = -1;
        iconId = -1;

        // Button, list and bonus dialogs open vertically (mode 0); all others open horizontally
        // (mode 1).
        if (dialogType != 1 && dialogType != 3
                && dialogType != 4) {
            setScrollMode(1);
        } else {
            setScrollMode(0);
        }
    }

    /**
     * Type 1 means two selectable buttons under the text; paintDialog2 labels them with strings 57
     * and 58.
     */
    public static void showSimpleText(String text) {
        setArea(-1, -1, -1, 3);
        setDialogContent(null, text, 1);
    }

    /**
     * Type 4 adds the bonus row; the re-layout with the title font as subtitle font and the build
     * font for the body replaces the one done in setDialogContent.
     */
    public static void showStringId(int id, int arg) {
        showMessageById(EventScreen.messageIdFor(id, arg), 60, -1,
                -1, -1, 4, 3);
        layoutDialog(titleFont, buildMessage);
    }

    public static void showWithTitle(String text) {
        showTextDialog(text, -1, -1, -1, 5, 3);
        layoutDialog(titleFont, buildMessage);
    }

    /**
     * -1 selects the centre (120 or 160) and -2 the far edge (240 or 320); other values are used
     * as given, so x 50 stays 50.
     */
    private static void setArea(int x, int y, int width, int anchorVal) {
        areaX = x == -1 ? 120 : x == -2 ? 240 : x;
        areaY = y == -1 ? 160 : y == -2 ? 320 : y;
        areaWidth = width;
        anchor = anchorVal;
    }

    private static void clampHeight(int height) {
        if (contentHeight < 200) {
            contentHeight = 200;
        }
    }

    /**
     * True while the first button (index 0) is selected; activateSelection moves the selection to
     * 1 and so makes this false.
     */
    public static boolean isIdle() {
        return selectedButton == 0;
    }

    public static void activateSelection(boolean enable) {
        pendingFlag = 1;
        selectedButton = 1;
    }

    /**
     * Starts the opening animation from size 0 with step 50 on the animated axis; the other axis
     * keeps its value.
     */
    private static void setScrollMode(int mode) {
        moveMode = mode;

        switch (moveMode) {
            case 0:
                moveY = 0;
                moveDY = 50;
                break;
            case 1:
                moveX = 0;
                moveDX = 50;
        }
    }

    /**
     * Only dialogs that are not type 1 and have body text get this counter; cursorState becomes 0
     * here and is passed to drawWrapped as its last argument.
     */
    public static void resetScroll2() {
        int delay = 30;
        if (dialogType != 1 && bodyText != null) {
            blinkRate = delay;
            blinkCounter = 0;
            cursorState = 0;
        }
    }

    /**
     * For align 1 the icon centre sits on the right edge, otherwise half its width from the left:
     * width 24 with areaWidth 200 gives iconX 188 or 12.
     */
    static void setIcon(int id, int align) {
        iconId = id;
        iconAnchor = align;
        final int iconWidth = iconId == -1 ? 0 : images[3].frameWidth(iconId);
        iconX = iconAnchor == 1 ? areaWidth - (iconWidth >> 1) : iconWidth >> 1;
    }

    public static void setButtonMode(int mode, int select, boolean autoCloseFlag) {
        buttonMode = mode;
        buttonSelect = select;
        autoClose = autoCloseFlag;
    }

    /**
     * Draws the active dialog from the fields set by layoutDialog: frame, optional hint arrow,
     * icon, subtitle, bonus row, body, then buttons or list and the corner arrow.
     */
    private static void paintDialog2(Graphics graphics) {
        if (dialogType == -1) {
            return;
        }

        int lineCount = bodyLines[0];
        int x = areaX;
        int y = areaY;
        int h = contentHeight;
        int w = areaWidth;
        final boolean hasMove = moveMode != -1;

        // while the panel is opening only its frame is drawn, at the animated size
        switch (moveMode) {
            case 0:
                h = moveY;
                break;
            case 1:
                w = moveX;
                break;
        }

        // The anchor bits move the panel's origin: 8 aligns to the right, 1 centres horizontally,
        // 32 aligns to the bottom and 2 centres vertically. With anchor 3, x 120 and width 200, x
        // becomes 20.
        if ((anchor & 8) != 0) {
            x -= w;
        } else if ((anchor & 1) != 0) {
            x -= w >> 1;
        }

        if ((anchor & 32) != 0) {
            y -= h;
        } else if ((anchor & 2) != 0) {
            y -= h >> 1;
        }

        final int baseY = y;

        if ((backgroundAlpha & 8) != 0) {
            drawFramedPanel(graphics, x, y, w, h, 0, backColor);
        }

        // During the opening animation the contents are not drawn, only the growing frame.
        if (hasMove) {
            return;
        }

        // The 10-pixel top margin matches the 20 reserved for margins in contentHeight.
        y += 10;

        if (dialogType == 5 && mapCaption == 12) {
            y += 10;
            EventScreen.icons[7].drawFrame(graphics,
                              20, x + 10 + hintOffsetX + 17, y + hintOffsetY + 8, 0);
        }

        if (iconId != -1) {
            // Icon 0 is replaced by the indexMap entry for the last key when that key is 1; this
            // changes iconId itself, not just this frame.
            if (iconId == 0 && lastKey == 1) {
                iconId = indexMap[lastKey];
            }

            images[3].drawFrame(graphics, iconId, x + iconX, y - 10 - 3, 0);
        }

        if (subtitleText != null) {
            currentFont.setStyle(currentFont == titleFont ? 2 : 0);
            currentFont.drawWrapped(graphics, subtitleText, subtitleLines, x + (w >> 1), y, 0, -1, 17, -1);
            y += subtitleHeight + 20;
        }

        if (dialogType == 4) {
            buildMessage.setStyle(0);
            buildMessage.drawString(graphics, getString(590), 50, y, 20);
            images[5].drawFrame(graphics, 109, 130, y, 0);
            buildMessage.drawString(graphics, new StringBuffer().append("x").append(bonusValue).toString(), 160, y, 20);
            y += buildMessage.lineGap() + 20;
        }

        if (bodyText != null) {
            bodyFont.setStyle(0);
            // Bonus and list dialogs centre the body on x 120 (anchor bit 1); the others align it
            // left at the 10-pixel inset (bit 4).
            bodyFont.drawWrapped(graphics, bodyText, bodyLines, dialogType == 4 || dialogType == 3 ? 120 : x + 10, y,
                0, lineCount, 0x10 | (dialogType == 4 || dialogType == 3 ? 1 : 4),
                cursorState);

            bodyFont.setStyle(0);
        }

        int midX;
        int rowY;
        int i;

        switch (dialogType) {
            case 1:
            case 4:
                // The two buttons sit one fifth of the panel width either side of its centre:
                // width 200 gives offsets of 40.
                midX = x + (areaWidth >> 1);
                rowY = y + (textHeight + 20);

                for (int j = 0; j < 2; j++) {
                    x = j == 0 ? midX - areaWidth / 5 : midX + areaWidth / 5;
                    // The build font marks the selected label with style 1, other fonts with style
                    // 2.
                    bodyFont.setStyle(bodyFont == buildMessage ? j == selectedButton ? 1 : 0
                            : j == selectedButton ? 2 : 0);
                    bodyFont.drawString(graphics, getString(j == 0 ? 57 : 58), x, rowY, 17, -1);
                    bodyFont.setStyle(0);

                    if (j == selectedButton) {
                        // The pointer is placed from FrameSet.lastWidth() right after the label is
                        // drawn, half the label width to the left, so these calls must stay next
                        // to each other.
                        sprites[5].setPosition(x - FrameSet.lastWidth() / 2 - 2, rowY
                            + (lineHeight - bodyFont.fontHeight() >> 1));
                        sprites[5].paint(graphics, 0, 0);
                        sprites[5].update();
                    }
                }

                break;
            case 3:
                rowY = y + (textHeight + 20);

                for (i = 0; i < ((Object[]) null).length; i++) {
                    bodyFont.setStyle(bodyFont == buildMessage ? i == selectedIndex ? 1 : 0
                            : i == selectedButton ? 2 : 0);
                    bodyFont.drawString(graphics, getString(((int[]) null)[i]), itemsX, rowY, 20, -1);
                    bodyFont.setStyle(0);

                    if (i == selectedIndex) {
                        sprites[5].setPosition(itemsX - 15, rowY
                            + (lineHeight - bodyFont.fontHeight() >> 1));
                        sprites[5].paint(graphics, 0, 0);
                        sprites[5].update();
                    }

                    rowY += lineHeight;

                }

                break;
        }

        // Mode 5 is the default set by setDialogContent; setButtonMode can turn the arrow off.
        if (buttonMode == 5) {
            arrowSprite2.setPosition(x + w, baseY + h);
            arrowSprite2.paint(graphics, 0, 0);
            arrowSprite2.update();
        }
    }

    /**
     * Linear scan of the first 100 rows, matching column 0; returns null when the table is unset
     * or no row matches. The table must have at least 100 rows.
     */
    private static short[] findRecord(int id) {
        if (recordTable == null) {
            return null;
        }

        for (int i = 0; i < 100; i++) {
            if (recordTable[i] != null && recordTable[i][0] == id) {
                return recordTable[i];
            }
        }

        return null;
    }

    private static short[] findSlotRecord(int id) {
        if (mapRecords == null) {
            return null;
        }

        for (int i = 0; i < 100; i++) {
            if (mapRecords[i] != null && mapRecords[i][0] == id) {
                return mapRecords[i];
            }
        }

        return null;
    }

    static void clearFlag(int index) {
        flagTable[index] = 0;
    }

    static void markFlag(int index) {
        flagTable[index] = -1;
    }

    /**
     * Counts only entries equal to 1, so entries set to -1 by markFlag are left out.
     */
    private static int countFlags() {
        int count = 0;

        for (int i = 0; i < 100; i++) {
            if (flagTable[i] == 1) {
                count++;
            }
        }

        return count;
    }

    /**
     * Selects record slot as the active objective: columns 12 to 17 name up to six linked records,
     * -1 marks an unused part and any other value starts that part at state 0.
     */
    static void loadSlot(int slot) {
        resetStageData();
        bestScore = slot;
        actionMetrics = findRecord(slot);
        eventTable = new short[6][];

        for (int i = 0; i < 6; i++) {
            if (actionMetrics[i + 12] == -1) {
                keyMap[i] = -1;
            } else {
                keyMap[i] = 0;
                eventTable[i] = findSlotRecord(actionMetrics[i + 12]);

                // A linked type-2 record whose column 9 names the current hold sprite ends the
                // hold: its score row is cleared and both hold fields return to -1.
                if (dialog.holdSprite != -1 && eventTable[i][2] == 2
                        && eventTable[i][9] == dialog.holdSprite) {
                    clearScoreRow(dialog.holdSprite);
                    dialog.holdSprite = -1;
                    dialog.holdTimer = -1;
                }
            }
        }
    }

    /**
     * Parts count as done when unused, ready or already announced (states -1, 1, 3); allSlotsReady
     * is false whenever no record is selected.
     */
    static void updateSlotState() {
        if (bestScore == -1 || actionMetrics == null) {
            allSlotsReady = false;
        } else {
            boolean allDone = true;

            for (int k = 0; k < keyMap.length; k++) {
                if (keyMap[k] != -1 && keyMap[k] != 1 && keyMap[k] != 3) {
                    allDone = false;
                    break;
                }
            }

            allSlotsReady = allDone;

            // Plays sequence 1 if any part is ready and sequence 0 otherwise; the break stops the
            // loop at the first ready part.
            for (int i = 0; i < 6; i++) {
                if (keyMap[i] != 1) {
                    iconSprite[0].play(0, -1, false);
                } else {
                    iconSprite[0].play(1, -1, false);
                    break;
                }
            }

            // Only records with column 2 equal to 1 act here: when every part is done on the level
            // in column 7 and no path is running, the path from column 9 starts.
            if (actionMetrics[2] == 1) {
                if (allSlotsReady && currentLevel == actionMetrics[7] && dialog.activePath == -1) {
                    dialog.startPath(actionMetrics[9]);
                } else {
                    // At most one part acts per call because of the breaks: a ready part shows
                    // message 145 once and moves to state 3, while state 2 or 0 starts a path on
                    // its matching level.
                    for (int j = 0; j < 6; j++) {
                        if (keyMap[j] != -1 && keyMap[j] != 3) {
                            if (keyMap[j] == 1) {
                                showMessageId(145);
                                keyMap[j] = 3;

                                break;
                            }

                            if (keyMap[j] == 2 && currentLevel == actionMetrics[7]
                                    && dialog.activePath == -1) {
                                dialog.startPath(actionMetrics[9]);
                                break;
                            }

                            if (keyMap[j] == 0 && currentLevel == eventTable[j][11]
                                    && dialog.activePath == -1) {
                                dialog.startPath(eventTable[j][13]);
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * A null sprite clears the row to -1; otherwise the level, sprite data point 1 and six
     * movement and animation values are saved in columns 0 to 7.
     */
    static void saveSlot(int slot, Sprite sprite) {
        if (sprite == null) {
            for (int i = 0; i < 8; i++) {
                gridValues[slot][i] = -1;
            }
        } else {
            gridValues[slot][0] = currentLevel;
            gridValues[slot][1] = sprite.dataPoints[1];
            gridValues[slot][2] = sprite.targetX;
            gridValues[slot][3] = sprite.targetY;
            gridValues[slot][4] = sprite.sequenceIndex;
            gridValues[slot][5] = sprite.repeatsLeft;
            gridValues[slot][6] = sprite.flags;
            gridValues[slot][7] = sprite.lastSequence;
        }
    }

    /**
     * Columns 0 and 1 serve as a validity check and are not restored; a row cleared by saveSlot is
     * skipped.
     */
    static void restoreSlot(int slot, Sprite sprite) {
        if (sprite != null && gridValues[slot][0] != -1
                && gridValues[slot][1] != -1) {
            sprite.targetX = gridValues[slot][2];
            sprite.targetY = gridValues[slot][3];
            sprite.sequenceIndex = gridValues[slot][4];
            sprite.repeatsLeft = gridValues[slot][5];
            sprite.flags = gridValues[slot][6];
            sprite.lastSequence = gridValues[slot][7];
        }
    }

    /**
     * Completes the selected record: a positive column 3 stores 1 under its id, and once exactly
     * 27 records are counted, message 613 is shown.
     */
    static void advanceSlot() {
        if (bestScore == -1 || actionMetrics == null) {
        } else {
            if (actionMetrics[3] > 0) {
                flagTable[actionMetrics[0]] = 1;
            }

            if (countFlags() == 27) {
                showMessageId(613);
            }

            resetStageData();
            playEffect(54, 1);
        }
    }

    /**
     * Passes columns 10 and 11 to addToTable with true and 1; records with -1 in column 10 do
     * nothing.
     */
    static void triggerSlot() {
        if (bestScore == -1 || actionMetrics == null) {
        } else if (actionMetrics[10] == -1) {
        } else {
            short first = actionMetrics[10];
            short second = actionMetrics[11];
            boolean flag = true;
            short s3 = second;
            short s4 = first;
            addToTable(first, s3, flag, 1);
        }
    }

    /**
     * Every part whose linked record id equals slot becomes ready, so several parts can change in
     * one call.
     */
    static void markSlotReady(int slot) {
        if (bestScore == -1 || actionMetrics == null) {
        } else {
            for (int i = 0; i < 6; i++) {
                if (eventTable[i] != null && eventTable[i][0] == slot) {
                    keyMap[i] = 1;
                }
            }
        }
    }
}
