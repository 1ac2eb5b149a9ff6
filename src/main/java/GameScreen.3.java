/*
 * Runs a vertical option list and a two-choice confirmation dialog drawn around the centre point
 * 120,160 of a 240 by 320 area, with all state kept in static fields. handleSelectionKeys moves a
 * wrapping cursor over the ids in colorTable, and paintOptions draws those ids as labels with an
 * animated marker on the current row. setupDialog wraps and measures the message, sizes the panel
 * and starts its scroll. updateDialog takes no input until the scroll reaches its target.
 * paintDialog draws the text and the two choices only once dialogVisible is set.
 */
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends BaseCanvas implements Tickable {
    static boolean enabled = false;
    static boolean active = true;
    private static boolean audioReady;
    private static Sprite[] sprites;
    static boolean dialogVisible;
    static int selectionMode;
    static GlyphTable font;
    static GlyphTable titleFont;
    private static int[] colorTable;
    private static int cursorIndex;
    private static int menuSel;
    private static String title;
    private static int menuScroll;
    private static int columnCount;
    private static int rowHeight;
    private static int colSpacing;
    private static int dialogWidth;
    private static String dialogMessage;
    private static boolean hasChoices;
    static int choiceIndex2;
    private static int savedChoice;
    private static boolean dialogActive;
    private static int anchorX;
    private static int anchorY;
    private static int displayMode;
    private static int[] menuSetB;
    private static int menuState;
    private static int nextStep;
    private static int[] itemStates;
    private static int[] frameTable;

    /**
     * Returns false without reading or clearing keys while hasFlagSet is true; otherwise applies
     * up/down, wraps the cursor, clears the keys so a press is handled once, and returns whether
     * action 4 or 5 was pressed.
     */
    private static boolean handleSelectionKeys() {
        int[] items = colorTable;
        if (hasFlagSet()) {
            return false;
        } else {
            if (isActionPressed(1)) {
                playEffect(51, 1);
                ++cursorIndex;
            } else if (isActionPressed(0)) {
                playEffect(51, 1);
                --cursorIndex;
            }

            // wrap the cursor around the item list
            if (cursorIndex < 0) {
                // With four items, stepping below 0 lands on 3 and stepping past 3 lands on 0.
                cursorIndex = items.length - 1;
            } else if (cursorIndex > items.length - 1) {
                cursorIndex = 0;
            }

            boolean selected = isActionPressed(4) || isActionPressed(5);
            BaseCanvas.clearKeys();
            return selected;
        }
    }

    private static void paintOptions(Graphics graphics) {
        int[] items = colorTable;
        Graphics target = graphics;
        // The panel is centred vertically on 160 and is colSpacing tall.
        drawPanel(graphics, 0, 160 - (colSpacing >> 1), 240, colSpacing);
        // Subtraction binds before the shift, so with colSpacing 200 the list starts at (120 >> 1)
        // + 20 = 80.
        int top = (320 - colSpacing >> 1) + 20;
        // A title is drawn only when menuSel is not -1, and it pushes the rows down by menuScroll
        // + 20.
        if (menuSel != -1) {
            int titleY = (320 - colSpacing >> 1) + 20;
            titleFont.setPalette(0);
            titleFont.drawMultiline(target, title, 120, titleY, 17);
            top += menuScroll + 20;
        }

        for(int index = 0; index < items.length; ++index) {
            int x = columnCount;
            // Rows are rowHeight + 5 apart, so with rowHeight 20 the third row sits 50 below top.
            int y = top + index * (rowHeight + 5);
            font.setPalette(index == cursorIndex ? 1 : 0);
            FrameSet itemFont = font;
            // item 46 shows its on/off state after the label
            String label = displayMode == 1 && items[index] == 46 ? getString(items[index]) + ": " + (audioReady ? getString(47) : getString(48)) : getString(items[index]);
            int drawnIndex = index;
            itemFont.drawString(target, label, x, y + 0, 20);
            if (index == cursorIndex) {
                // The marker sits at the label's x, half a font height below the row top.
                y += font.getHeight() >> 1;
                int cursorX = x;
                Sprite cursor = sprites[5];
                int repeat = -1;
                int animation = 48;
                Sprite cursorAlias = cursor;
                // Animation 48 loops with repeat -1; update after paint advances it one frame per
                // repaint.
                cursor.play(animation, repeat, false);
                sprites[5].setPosition(cursorX, y);
                Sprite marker = sprites[5];
                Graphics markerTarget = target;
                Sprite markerAlias = marker;
                marker.paint(markerTarget, 0, 0);
                sprites[5].update();
            }
        }

    }

    private static void openDialog(int textId) {
        setupDialog(textId, true, true);
    }

    /**
     * hasChoices is always set true here, so the height uses the choice branch; secondChoice
     * preselects choice 1 and also becomes savedChoice.
     */
    static void setupDialog(int textId, boolean flag, boolean secondChoice) {
        int id = textId;
        String text = expandString(textId);
        String wrapped = font.wrap(text, 200);
        boolean preselect = secondChoice;
        boolean withChoices = true;
        int idCopy = textId;
        String message = wrapped;
        dialogActive = true;
        hasChoices = withChoices;
        choiceIndex2 = preselect ? 1 : 0;
        savedChoice = preselect ? 1 : 0;
        dialogMessage = message;
        font.measure(dialogMessage);
        if (hasChoices) {
            // With measuredHeight 48 and line height 16 this gives 124, which the next line clamps
            // into 100..320.
            dialogWidth = 60 + FrameSet.measuredHeight + font.getLineHeight();
        } else {
            dialogWidth = 40 + FrameSet.measuredHeight;
        }

        dialogWidth = dialogWidth > 320 ? 320 : (dialogWidth < 100 ? 100 : dialogWidth);
        // The value acts as the panel's vertical extent, because paintDialog places the text and
        // choices at 160 minus and plus half of it.
        startScroll(160, 0, dialogWidth);
    }

    /**
     * Returns true only on the frame action 4 is pressed after the scroll has finished; keys are
     * cleared in both branches, so presses made during the scroll are dropped.
     */
    static boolean updateDialog() {
        if (atScrollTarget()) {
            if (hasChoices) {
                // While choiceLocked is set, left/right input is ignored and the choice stays at
                // savedChoice.
                if (BaseCanvas.choiceLocked) {
                    choiceIndex2 = savedChoice;
                } else {
                    if (isActionPressed(2)) {
                        playEffect(51, 1);
                        --choiceIndex2;
                    } else if (isActionPressed(3)) {
                        playEffect(51, 1);
                        ++choiceIndex2;
                    }

                    // Adding 2 before the modulo wraps -1 to 1 and 2 to 0.
                    choiceIndex2 = (choiceIndex2 + 2) % 2;
                }
            }

            boolean confirmed;
            if (confirmed = isActionPressed(4)) {
                dialogActive = false;
                if (choiceIndex2 == 0) {
                    playEffect(45, 1);
                } else {
                    playEffect(26, 1);
                }
            }

            BaseCanvas.clearKeys();
            return confirmed;
        } else {
            BaseCanvas.clearKeys();
            return false;
        }
    }

    static void paintDialog(Graphics graphics) {
        drawScroll(graphics);
        if (dialogVisible) {
            // The message starts 20 below the panel top, and the choices sit 20 above its bottom.
            int messageY = 160 - (dialogWidth >> 1) + 20;
            font.setPalette(0);
            font.drawMultiline(graphics, dialogMessage, 120, messageY, 17);
            if (hasChoices) {
                int offset = 0;
                int choiceY = 160 + (dialogWidth >> 1) - 20;

                for(int choice = 0; choice < 2; ++choice) {
                    font.setPalette(choiceIndex2 == choice ? 1 : 0);
                    // Choice 0 is centred at 80 - 15 = 65 and choice 1 at 160 + 15 = 175.
                    int choiceX = 240 * (choice + 1) / 3 + (choice % 2 == 0 ? -15 : 15);
                    if (choiceIndex2 == choice) {
                        // Strings 57 and 58 label the choices. Anchor 33 is HCENTER|BOTTOM, so the
                        // marker is placed at the text's left edge, half a font height above the
                        // bottom.
                        drawWaveText(graphics, font, getString(choice + 57), choiceX, choiceY, 1, 33);
                        font.measure(getString(choice + 57));
                        int cursorY = choiceY - (font.getHeight() >> 1);
                        int cursorX = choiceX - (FrameSet.measuredWidth >> 1);
                        Sprite cursor = sprites[5];
                        int repeat = -1;
                        int animation = 48;
                        Sprite marker = cursor;
                        cursor.play(animation, repeat, false);
                        sprites[5].setPosition(cursorX, cursorY);
                        marker = sprites[5];
                        Graphics markerTarget = graphics;
                        Sprite markerAlias = marker;
                        marker.paint(markerTarget, 0, 0);
                        sprites[5].update();
                    } else {
                        font.drawString(graphics, getString(choice + 57), choiceX, choiceY, 33);
                    }

                    // Resets the palette so the next choice and later text start unhighlighted.
                    font.setPalette(0);
                }
            }

        }
    }

    static void setAnchor(int x, int y) {
        anchorX = x;
        anchorY = y;
    }

    /**
     * Remembers the step, opens dialog text 55 with the second choice preselected, and moves
     * menuState to 4.
     */
    private static void queueAction(int step, boolean flag) {
        nextStep = step;
        int dialogId = 55;
        setupDialog(55, true, true);
        menuState = 4;
    }

}
