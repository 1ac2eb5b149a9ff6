/*
 * Draws every screen of a 240x320 game canvas from shared static state, and turns an image into a
 * pixel array with one colour keyed out as transparent. paintScene first picks a scene by
 * gameState and a variant by subState. It then draws an overlay chosen by overlayState, or by
 * menuState when overlayState is 0. Soft-key labels chosen by anchorX and anchorY are drawn last,
 * on top of everything. Many of its branches also advance sprite animations, so each repaint moves
 * them on by one frame. loadImagePixels fills imagePixels, imageWidth and imageHeight and resets
 * the two scroll offsets, so callers must load before reading those fields.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements Tickable
{
  /**
   * Starts at -1; the title screen compares it against levelLimit to decide which prompt to show.
   */
  static int focusIndex = -1;

  /**
   * Held false while a menuState overlay is being painted and set back to true afterwards, so code
   * called during that paint can tell it is drawing as an overlay.
   */
  static boolean menuDrawing = false;

  static boolean musicOn = true;

  private static boolean confirmPending;

  static FrameSet[] images;

  private static Sprite[] sprites;

  private static Sprite okButton;

  static int flashTimer;

  static GlyphTable font;

  static GlyphTable bigFont;

  static GlyphTable titleFont;

  private static int[] colorTable;

  private static boolean dialogActive;

  private static int anchorX;

  private static int anchorY;

  private static int[] choiceItems;

  private static int[] menuSetB;

  private static int menuState;
  /**
   * ARGB pixels of the last loaded image in row-major order, imageWidth entries per row.
   */
  static int[] imagePixels;

  private static int[] itemStates;

  static int imageWidth;

  static int imageHeight;

  private static int scrollX2;

  private static int scrollY3;

  private static int[] cursorX;

  private static int[] cursorY2;

  private static int[] colorIndexes;
  static int gameState;
  static int subState;
  static int overlayState;
  private static int levelLimit;
  private static boolean flagC;
  private static String headerText;
  private static String footerText;
  private static short headerMetrics[];
  private static short footerMetrics[];
  private static int blinkPhase;
  private static long blinkTime;
  private static int barHeight;
  private static Sprite spriteGroup[];
  private static FrameSet backdrop;
  private static FrameSet fontAlt;
  private static Sprite cursorSprite;
  private static Sprite hintSprite;
  private static Sprite cursorSprite2;
  private static Sprite menuSprite;
  private static Sprite pendingSprite;
  private static int gridX[][];
  private static int gridY[][];
  static boolean unlocked[];
  private static int cursorXFixed;
  private static int cursorYFixed;
  private static WorldMap board;
  private static int frameTable[];
  private static int choiceIndex;
  private static FrameSet fontGroup[];
  private static int tickCounter;
  private static String creditsText;
  private static short creditsMetrics[];
  private static int scrollStep;
  private static int scrollOffset;
  private static int scrollLimit;
  private static Sprite frameSprite;
  private static boolean introDone;
  private static char nameChars[];
  private static int nameOffset;
  private static int nameLength;

  static FrameSet altSprites[];

  static FrameSet frameSetC[];

  private static WorldMap dialog;

  static int levelIndex;
  private static String headline;
  private static int headlineWidth;
  private static int headlineHeight;
  private static int infoHeight;
  private static String infoText;
  private static int infoX;
  private static int infoIndex;
  private static Sprite cursorPanel;
  private static String labelText;
  private static int labelX2;
  private static int labelY;
  private static int labelAnchor;
  private static Sprite cursorIcon;

  static int difficulty;

  static GameState gameBoard;
  private static Sprite cursorSpriteA;
  private static int gridFrame;

  private static int exitCode;

  private static int gridOffsetX;

  private static int gridOffsetY;

  private static int gridRows;

  private static int gridCols;

  private static int selectedCell;

  private static int cellOffsets[][];
  private static int cellValues[][];
  private static Sprite cellSprites[][];
  private static int cellScores[];
  private static Sprite cursorBall;
  static short actionMetrics[];
  static Sprite iconSprite[];
  static int finalIndex;
  static int cellCounts[][];

  private static String messageTitle;

  static boolean musicOn2;

  /**
   * Draws in a fixed back-to-front order: the scene for gameState, then paintDialog2, then the
   * overlay, then the music marker, then the soft keys. Anchors are given per branch through
   * setAnchor, and a later call in the same frame overrides an earlier one. Text anchors are MIDP
   * Graphics flags, for example 17 is TOP|HCENTER, 0x21 is BOTTOM|HCENTER, 0x3 is HCENTER|VCENTER,
   * 36 is BOTTOM|LEFT and 40 is BOTTOM|RIGHT.
   */
  private static void paintScene(Graphics g)
  {
    switch (gameState) {
      case 0:
        setColor(0);

        fillRect(0, 0, 240, 320);
        break;

      case 1:
        setColor(0xffffff);

        fillRect(0, 0, 240, 320);

        images[0].drawFrame(g, 0, 120, 160, 0);
        break;

      case 2:
        drawHud(g);
        switch (subState) {
          case 1:
          case 2:
            paintDialog(g);
            break;
        }
        break;

      case 3:
        drawHud(g);
        switch (subState) {
          case 2:
            titleFont.setStyle(2);
            titleFont.drawLines(g, headerText, headerMetrics, 120, 27,
                0, -1, 3, -1);

            drawPanel(g, 10, 182 - barHeight, 220, barHeight);

            images[5].drawFrame(g, 152, 60, 182, 0);

            GameState.hudIcons.drawFrame(g, 1, 45, 270, 0);

            GameState.levelIcons.drawFrame(g, GameState.levelIndex + 42, 45, 270, 0);

            // alternate between the footer text and the board status every two seconds
            final long now;
            // Phase 0 moves to 1 only after two seconds and only if the board reports a status;
            // phase 1 always returns to 0 after two seconds. Example: with hasStatus() false, the
            // footer stays up no matter how much time passes.
            if (((now = System.currentTimeMillis()) - blinkTime) >= 2000L &&
                (blinkPhase == 1 || (blinkPhase == 0 && gameBoard.hasStatus()))) {
              blinkPhase = (blinkPhase + 1) % 2;
              blinkTime = now;
            }

            switch (blinkPhase) {
              case 0:
                bigFont.setStyle(0);

                bigFont.drawLines(g, footerText, footerMetrics, 120,
                    182 - (barHeight >> 1), 0, -1, 3, -1);
                break;
              case 1:
                gameBoard.drawStatus(g, 120, 182 - (barHeight >> 1));
                break;
            }
            break;
          case 8:
            titleFont.setStyle(2);
            titleFont.drawLines(g, headerText, headerMetrics, 120, 27,
                0, -1, 3, -1);

            drawPanel(g, 10, 182 - barHeight, 220, barHeight);

            images[5].drawFrame(g, 152, 60, 182, 0);

            altSprites[12].drawFrame(g, 1, 45, 270, 0);

            altSprites[9].drawFrame(g, 42 + levelIndex, 45, 270, 0);

            bigFont.setStyle(0);

            bigFont.drawLines(g, footerText, footerMetrics, 120,
                182 - (barHeight >> 1), 0, -1, 3, -1);
            break;
        }

        // sprites[6] is repositioned and stepped on every repaint, so its isFinished() test below
        // turns true only after enough frames have been drawn.
        images[6].drawFrame(g, 2, 0, 280, 0);

        sprites[6].setPosition(0, 280);

        sprites[6].paint(g, 0, 0);

        sprites[6].nextFrame();

        bigFont.setStyle(1);

        // The blinking prompt replaces the wave text only when flagC is set, focusIndex has passed
        // levelLimit and the sprite animation has ended.
        if (flagC && focusIndex > levelLimit && sprites[6].isFinished()) {
          // frameCount % 15 > 7 holds for remainders 8 to 14, so the text shows for 7 of every 15
          // frames.
          if (frameCount % 15 > 7)
            bigFont.drawString(g, getString(29), 120, 280 - font.lineHeight(), 3);
        } else {
          drawWaveText(g, bigFont, getString(36), 120,
              280 - font.lineHeight(), 1, 3);
        }
        bigFont.setStyle(0);

        setAnchor(-1, -1);
        break;

      case 4:
        fontGroup[0].drawFrame(g, 0, 0, 0, 0);

        if (frameCount % 15 > 7) {
          bigFont.setStyle(1);
          bigFont.drawString(g, getString(29), 120, 295, 0x21);
          bigFont.setStyle(0);
        }
        break;

      case 5:
        // Counts repaints while gameState is 5, whatever the subState.
        tickCounter++;
        switch (subState) {
          case 2:
            drawHud(g);
            paintMenu(g);
            break;

          case 3:
            drawHud(g);
            paintLevelSelect(g);

            setAnchor(-1, 24);
            break;

          case 4:
            drawHud(g);
            // scrolling credits: skip the lines that have already left the top of the panel
            int lineH = 53;
            int skipLines, yy;
            yy = lineH;
            // skipLines is how many whole lines lie above the panel top at y 53. Example:
            // scrollOffset 13 and scrollStep 20 give (53 - 13) / 20 = 2 lines skipped.
            skipLines = ((lineH = BaseCanvas.max(yy, scrollOffset)) - scrollOffset) / scrollStep;
            // In the same example, lastLine = (260 - 13) / 20 = 12.
            int lastLine = (260 - scrollOffset) / scrollStep;
            // drawY is the y of the first line drawn. With scrollOffset 13 it is 53 + (20 - 40 %
            // 20) = 73. With scrollOffset 60 it is 60 + 20 = 80.
            int drawY = lineH > yy ? scrollOffset + scrollStep
                : lineH + (scrollStep - (yy - scrollOffset) % scrollStep);

            titleFont.drawString(g, getString(43), 120, 10, 0x11);

            drawFramedPanel(g, 0, yy, 240, 232,
                0, 0x9f000000);

            g.setClip(0, 63, 240, 202);

            // The offset moves by scrollLimit each frame. Once more lines are skipped than
            // creditsMetrics[0], it jumps back to 260 and the text restarts from the bottom.
            scrollOffset += scrollLimit;
            if (skipLines > creditsMetrics[0])
              scrollOffset = 260;

            bigFont.setStyle(0);
            // skipLines and lastLine - skipLines are passed as the range of lines to draw, so only
            // lines inside the clipped panel are rendered.
            bigFont.drawLines(g, creditsText, creditsMetrics, 120,
                drawY, skipLines, lastLine - skipLines, 17, -1);

            g.setClip(0, 0, 240, 320);

            setAnchor(-1, 24);
            break;

          case 7:
            drawHud(g);
            titleFont.setStyle(0);

            titleFont.drawWrapped(
                g,
                titleFont.wrap(getString(51),
                    230), 120,
                10, 0x11);

            paintOptions(g);

            setAnchor(25, 24);
            break;

          case 8:
            drawHud(g);
            paintDialog(g);
            break;

          case 6:
            if (choiceIndex != 8) {
              fontGroup[1].drawFrame(g, 36, 0, 0, 0);

              fontGroup[1].drawFrame(g, 37, 0, 0, 0);

              paintItems(g);

              if (choiceIndex == 1)
                paintDialog(g);
            } else {
              drawHud(g);
            }
            break;

          case 1:
            fontGroup[1].drawFrame(g, 36, 0, 0, 0);

            fontGroup[1].drawFrame(g, 37, 0, 0, 0);

            paintItems(g);
            if (subState == 6 && choiceIndex == 1)
              paintDialog(g);

            setAnchor(25, -1);
            break;
        }
        // subStates 6 and 8 always end with no soft keys, overriding any anchor set inside the
        // switch above.
        switch (subState) {
          case 6:
          case 8:
            setAnchor(-1, -1);
            break;
        }
        break;

      case 7:
        if (gameBoard != null) {
          gameBoard.paint(g);

          GameState.paintHud(g);

          GameState.paintEffects(g);
        }
        break;

      case 6:
        dialog.paint(g);
        switch (subState) {
          case 2:
            drawTransitionMask(g);
            break;
        }
        // The soft keys appear only while the dialog is idle. The left key is shown only if
        // actionMetrics exists.
        if (subState == 1 && dialog.idle)
          setAnchor((actionMetrics == null) ? -1 : 23,
              61);
        else
          setAnchor(-1, -1);
        break;

      case 8:
        switch (subState) {
          case 0:
          case 1:
            // Cells are drawn in grid coordinates, and the translation is undone after the loop so
            // the status and soft keys keep screen coordinates.
            g.translate(-gridOffsetX, -gridOffsetY);

            frameSetC[2].drawFrame(g, gridFrame, 0, 0, 0);

            int idx = 0;
            boolean score = (exitCode == 0);

            for (int i = 0; i < gridRows; i++) {
              // dx and dy are swapped relative to their names: dy (from cellOffsets[i][0]) is the
              // x coordinate, stepping 50 px per column, and dx is the y.
              int dx = cellOffsets[i][1], dy = cellOffsets[i][0];

              for (int j = 0; j < gridCols; j++) {
                int l = cellValues[i][j];

                Sprite ss = cellSprites[i][j];

                // An empty cell has a negative value. It draws no sprite or label, but if it is
                // selected the cursor still appears, with a height offset of 0.
                int hh = (l >= 0) ? ss.getHeight() : 0;
                int xx = 0, yy = 0;
                // the selected cell is drawn slightly raised
                if (idx == selectedCell) {
                  xx += 3;
                  yy -= 3;
                }
                if (l >= 0) {
                  ss.setPosition((dy + xx), (dx + yy));

                  ss.paint(g, 0, 0);

                  ss.nextFrame();
                  if (score)
                    frameSetC[2].drawFrame(g, 1, dy, dx, 0);
                }
                if (idx == selectedCell) {
                  // The cursor sits above the cell, lifted by the sprite height. It is not shifted
                  // by the raise offset.
                  cursorSpriteA.setPosition(dy, (dx - hh));
                  cursorSpriteA.paint(g, 0, 0);

                  cursorSpriteA.nextFrame();
                }
                if (l >= 0) {
                  if (score)
                    frameSetC[2].drawFrame(g, (idx == selectedCell) ? 3 : 1,
                        dy, dx, 0);
                  else
                    frameSetC[2].drawFrame(g, (idx == selectedCell) ? 4 : 2,
                        dy, dx, 0);
                  bigFont.setStyle((idx == selectedCell) ? 2 : 0);

                  // In score mode (exitCode 0) the label is cellScores[l], shifted 8 px left.
                  // Otherwise it is " x " followed by cellCounts[0][l]. In both cases it is drawn
                  // 8 px below the cell origin.
                  bigFont.drawString(g, score ? String.valueOf(cellScores[l]) :
                      (" x " + cellCounts[0][l]), dy +
                      (score ? -8 : 0), dx + 8, 17);
                }
                dy += 50;
                idx++;
              }
            }
            g.translate(gridOffsetX, gridOffsetY);

            paintStatus(g);
            break;

          case 2:
            frameSetC[1].drawFrame(g, 0, 0, 0, 0);

            cursorBall.setPosition(120, 103);
            cursorBall.paint(g, 0, 0);
            cursorBall.nextFrame();

            drawEntries(g);
            break;
        }

        setAnchor(-1, 24);
        break;

      case 9:
        backdrop.drawFrame(g, 0, 0, 0, 0);

        hintSprite.paint(g, 0, 0);

        hintSprite.nextFrame();

        cursorSprite.paint(g, 0, 0);

        cursorSprite.nextFrame();
        // There are six map slots. Unlocked slots show the animated menuSprite at gridX; locked
        // slots show frame 1 of fontAlt plus that slot's own sprite.
        for (int i = 0; i < 6; i++) {
          if (unlocked[i]) {
            menuSprite.setPosition(gridX[i][0], gridX[i][1]);
            menuSprite.paint(g, 0, 0);

            menuSprite.nextFrame();
          } else {
            fontAlt.drawFrame(g, 1, gridX[i][0], gridX[i][1], 0);

            spriteGroup[i].setPosition(gridX[i][0], gridX[i][1]);
            spriteGroup[i].paint(g, 0, 0);

            spriteGroup[i].nextFrame();
          }
        }
        // The pending marker is shown only on difficulty 0 with a chosen finalIndex. It sits 40 px
        // below the slot's gridY point.
        if (difficulty == 0 && finalIndex != -1) {
          pendingSprite.setPosition(gridY[finalIndex][0],
              gridY[finalIndex][1] + 40);

          pendingSprite.paint(g, 0, 0);

          pendingSprite.nextFrame();
        }
        switch (subState) {
          case 0:
            setAnchor(-1, -1);
            break;
          case 1:
            // cursor coordinates are kept in 8-bit fixed point
            cursorSprite2.setPosition(cursorXFixed >> 8, cursorYFixed >> 8);
            cursorSprite2.paint(g, 0, 0);

            cursorSprite2.nextFrame();

            setAnchor(25, 24);
            break;

          case 3:
            drawTransitionMask(g);
            setAnchor(-1, -1);
            break;

          case 11:
            board.paintOverlay(g);
            setAnchor(-1, -1);
            break;
        }
        break;

      case 11:
        IntroScreen.paint(g);
        break;

      case 12:
        paintSceneLayers(g);
        switch (subState) {
          case 1:
            if (!introDone) {
              frameSprite.paint(g, 0, 0);

              frameSprite.nextFrame();
            }

            font.setStyle(0);

            font.drawString(g, getString(617), 120, 5, 17);

            // The left key is shown only until introDone becomes true.
            setAnchor(introDone ? -1 : 25, 24);
            break;

          case 2:
            paintKeyboard(g, 10, 200);

            int nameY = 175 - nameOffset;
            int nameX = 120;

            // Uses the same 7-of-15-frame blink as the prompts.
            boolean cursor = (frameCount % 15 > 7);

            String name = new String(nameChars, 0, nameLength);

            bigFont.measure(name);
            int nameW = FrameSet.measuredWidth();

            bigFont.setStyle(2);

            bigFont.drawString(g, name, nameX, nameY, 17);

            // The dash is drawn only while fewer than 8 characters are entered. For a non-empty
            // name it is TOP|LEFT at the right edge of the centred name; for an empty name it is
            // TOP|HCENTER at x 120.
            if (cursor && nameLength < 8)
              bigFont.drawString(g, "-", nameX + (nameW >> 1), nameY, 16 |
                  ((nameW != 0) ? 4 : 1));

            font.setStyle(0);

            font.drawString(g, getString(618), 120, 5, 17);

            // The right key stays fixed, while the left key appears only once hasNameChars() is
            // true.
            setAnchor(hasNameChars() ? 666 : -1, 24);
            break;
        }
        break;

      case 13:
        if (subState != 4) {
          dialog.paint(g);

          // Shift binds looser than subtraction, so x is (240 - headlineWidth) >> 1. Example:
          // width 100 gives x 70, which centres the panel.
          drawPanel(g, 240 - headlineWidth >> 1, 13 - (headlineHeight >> 1),
              headlineWidth, headlineHeight);

          bigFont.setStyle(2);

          bigFont.drawString(g, headline, 120, 13, 0x3);
        }
        switch (subState) {
          case 1:
            if (infoIndex != -1) {
              cursorPanel.paint(g, 0, 0);

              cursorPanel.nextFrame();

              font.setStyle(1);

              font.drawString(g, labelText, labelX2, labelY, labelAnchor);

              font.setStyle(0);
            }
            // The info panel is centred on y 275. Its text is drawn only when infoText is non-null
            // and the panel height is exactly 40.
            if (!hasFlagSet() && infoHeight != 0) {
              drawPanel(g, 0, 275 - (infoHeight >> 1),
                  240, infoHeight);

              if (infoText != null &&
                  infoHeight == 40) {
                bigFont.setStyle(2);

                bigFont.drawString(g, infoText, 120, 260, 17);

                bigFont.setStyle(0);

                bigFont.drawString(g, messageTitle, infoX, 278, 20);
              }
            }
            break;
          case 2:
            drawTransitionMask(g);
            break;

          case 4:
            drawHud(g);

            bigFont.setStyle(0);

            bigFont.drawWrapped(
                g,
                bigFont.wrap(getString(616),
                    220), 120,
                160, 0x3);

            if (frameCount % 15 > 7) {
              bigFont.setStyle(1);
              bigFont.drawString(g, getString(29), 120, 295, 0x21);
            }
            bigFont.setStyle(0);
            break;
        }
        if (subState == 1 &&
            dialog.idle) {
          boolean cup = false;
          // Scans the first 87 counts in cellCounts[0]; any positive count enables the left icon
          // key (40).
          for (int i = 0; i < 87; i++) {
            if (cellCounts[0][i] > 0) {
              cup = true;
              break;
            }
          }
          setAnchor(cup ? 40 : -1, 61);
        } else {
          setAnchor(-1, -1);
        }
        break;
    }
    paintDialog2(g);
    switch (overlayState) {
      case 0:
        // menuState is consulted only when overlayState is 0.
        if (menuState != 0) {
          menuDrawing = false;
          switch (menuState) {
            case 1:
              paintOptions(g);
              setAnchor(25, 24);
              break;
            case 2:
              paintMenu(g);
              setAnchor(25, 24);
              break;
            case 3:
              paintLevelSelect(g);
              break;
            case 4:
              // Case 4 falls through into case 5, so after the dialog is painted the soft keys are
              // cleared as well.
              paintDialog(g);
            case 5:
              setAnchor(-1, -1);
              break;
          }
          menuDrawing = true;
        }
        break;
      case 1:
        drawMenu(g);
        break;
      case 2:
        drawProfile(g);
        break;
    }

    // The marker is drawn only when musicOn2 is set and font is non-null.
    if (musicOn2 &&
        font != null) {
      font.drawString(g, "\\1*\\0", 230, 10, 0x3);
    }

    // soft key labels
    if (hasFlagSet() || dialogActive ||
        font == null)
      return;
    bigFont.setStyle(1);
    // -1 draws nothing, 23 draws iconSprite[0] and 40 draws cursorIcon. Any other value is treated
    // as a string id and drawn bottom-left.
    switch (anchorX) {
      case -1:
        break;

      case 23:
        iconSprite[0].setPosition(3, 318);

        iconSprite[0].paint(g, 0, 0);

        iconSprite[0].nextFrame();
        break;

      case 40:
        cursorIcon.setPosition(12, 316);

        cursorIcon.paint(g, 0, 0);

        cursorIcon.nextFrame();
        break;

      default:
        bigFont.drawString(g, getString(anchorX), 3, 318,
            36);
        break;
    }
    // 26 and 61 draw the animated okButton bottom-right. Any other value except -1 is drawn as a
    // string bottom-right.
    switch (anchorY) {
      case -1:
        break;

      case 26:
      case 61:
        okButton.setPosition(237, 318);

        okButton.paint(g, 0, 0);

        okButton.nextFrame();
        break;

      default:
        bigFont.drawString(g, getString(anchorY), 237,
            318, 40);
        break;
    }
  }

  static void loadImagePixels(Image image) {
    // The reference to the previous pixel array is dropped before the new one is allocated, and
    // both scroll offsets go back to 0.
    imagePixels = null;
    scrollY3 = scrollX2 = 0;

    imageWidth = image.getWidth();
    imageHeight = image.getHeight();
    // Holds width * height ints. getRGB with a scan length of imageWidth fills it row by row.
    imagePixels = new int[imageWidth * imageHeight];
    image.getRGB(imagePixels, 0, imageWidth, 0, 0, imageWidth,
        imageHeight);

    // magenta marks transparent pixels
    for (int i = 0; i < imagePixels.length; i++) {
      // Masking with 0xFFFFFF ignores alpha, so a keyed pixel matches whatever its alpha is.
      // Writing 0 makes it fully transparent black in ARGB.
      if ((imagePixels[i] & 0xFFFFFF) == 16711935)
        imagePixels[i] = 0;
    }
  }
}
