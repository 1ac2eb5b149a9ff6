/*
 * Runs one game screen as a set of static phase machines that share state: a turn phase that plays
 * an event and routes the player's request to another screen, an effect phase that builds and
 * ticks an Effect subclass, and a shop grid used for buying or for browsing owned items. Control
 * moves by subState, set through setState and requestState, and each update method switches on it.
 * Requests come in as boolean flags that updateTurn reads and clears. pendingAction and shopMode
 * carry the choice across the screen change. The coin counter, hint arrow and marked-cell
 * selection are small helpers that the other screens' code calls between ticks.
 */
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas
  implements Tickable
{
  static int selectedId = -1;
  static boolean paused = false;
  static boolean redraw = true;
  /**
   * Scratch rectangle filled by getRect calls; drawCounter reads entries 2 and 3 as the anchor
   * point for the coin text.
   */
  static int[] rectBuffer = new int[4];
  private static boolean initialized;
  private static boolean loaded;
  private static Popup popup;
  private static boolean locked;
  static SpriteData[] sprites;
  private static int frameCounter;
  private static int scrollOffset;
  private static int scrollLimit;
  static boolean showCounter;
  private static int messageTimer;
  private static int messageState;
  private static int fadeLevel;
  static int currentItem;
  static BitmapFont font;
  static int turnCount;
  private static int[] playerOrder;
  private static int[] playerScores;
  static Image backBuffer;
  static Graphics backGraphics;
  private static int[] boardX;
  private static int[] boardY;
  private static int[] pathX;
  private static int[] pathY;
  static int sceneId;
  static int subState;
  private static SpriteData itemData;
  private static int[] eventIds;
  private static int[] characterIds;
  private static int[] musicIds;
  static SpriteData[] layouts;
  static boolean actionRequested;
  static boolean exitRequested;
  static boolean inventoryRequested;
  static boolean shopRequested;
  private static EventPlayer eventPlayer;
  static int localPlayer;
  static int selectionState;
  static int selectionStep;
  private static int hintId;
  private static Sprite hintArrow;
  private static String hintText;
  private static int hintTextX;
  private static int hintTextY;
  private static int hintAnchor;
  /**
   * Cells that come as a pair: findMarked maps a hit on entry 0 to entry 1, and a hit on any other
   * entry to entry 0.
   */
  private static int[][] markedCells;
  /**
   * Index of the partner cell waiting to be selected, or -1 when none is waiting.
   */
  private static int markedIndex;
  private static int selectedX;
  private static int selectedY;
  private static int pendingAction;
  /**
   * A value of -999 in either coordinate means no target, as hasTarget checks.
   */
  static int targetX;
  static int targetY;
  private static Sprite counterIcon;
  private static Sprite counterFlash;
  private static int counterDelay;
  /**
   * 0 is idle, 1 is the delay before draining, and 2 drains Effect.coinDrain and Effect.otherDrain
   * by one per tick.
   */
  private static int counterState;
  static int effectTarget;
  private static String padding;
  static int effectSource;
  static int effectType;
  static int effectAmount;
  static int effectCost;
  private static int effectExtra;
  static Effect currentEffect;
  static boolean[][] unlocked;
  private static int layoutAnim;
  private static int shopMode;
  private static int viewX;
  private static int viewY;
  private static int viewSpeedX;
  private static int viewSpeedY;
  private static int targetViewX;
  private static int targetViewY;
  private static int slotCount;
  private static int rowCount;
  private static int columnCount;
  /**
   * Row-major slot index into the shop grid: row is cursor / columnCount and column is cursor %
   * columnCount.
   */
  private static int cursor;
  private static int[][] rowRects;
  private static int[][] slotItems;
  private static Sprite[][] slotSprites;
  /**
   * Indexed by item id. Random buy-mode slots only take ids with a positive price here.
   */
  private static int[] itemPrices;
  private static int shopState;
  private static int layoutWidth;
  private static int layoutHeight;
  private static Vector queue;
  private static Sprite[] trackedSprites;
  private static int[] trackedIds;
  static int[][] inventories;

  /**
   * Only one hint shows at a time, so calls are ignored until clearHint resets hintId to -1. The
   * text id is id + 17. The direction picks the arrow position and animation plus the text anchor
   * and position. Any other direction puts the arrow at 0,0 with animation 0 and keeps the
   * previous anchor and text position.
   */
  static void showHint(int direction, int id)
  {
    if (hintId != -1) {
      return;
    }
    hintId = id;
    hintText = getText(id + 17);
    int anim = 0;
    int arrowX = 0;
    int arrowY = 0;
    switch (direction) {
    case 0:
      anim = 33;
      arrowX = 120;
      arrowY = 40;
      hintAnchor = 17;
      hintTextX = 120;
      hintTextY = 70;
      break;
    case 1:
      anim = 31;
      arrowX = 120;
      arrowY = 280;
      hintAnchor = 33;
      hintTextX = 120;
      hintTextY = 250;
      break;
    case 2:
      anim = 29;
      arrowX = 20;
      arrowY = 160;
      hintAnchor = 6;
      hintTextX = 50;
      hintTextY = 160;
      break;
    case 3:
      anim = 27;
      arrowX = 220;
      arrowY = 160;
      hintAnchor = 10;
      hintTextX = 190;
      hintTextY = 160;
      break;
    default:
      break;
    }
    hintArrow.setPosition(arrowX, arrowY);
    hintArrow.setAnimation(anim, -1, false);
  }

  static void clearHint()
  {
    hintId = -1;
  }

  static void setSelectionState(int state)
  {
    selectionState = state;
  }

  /**
   * The result depends only on selectionState, where -1 means idle.
   */
  static boolean isSelectionIdle(int id)
  {
    if (selectionState == -1) {
      return true;
    }
    return false;
  }

  /**
   * On a match the partner index is stored for updateSelection. For example, hitting entry 0 sets
   * markedIndex to 1. With no match it is reset to -1.
   */
  static void findMarked(int x, int y)
  {
    for (int n = 0; n < markedCells.length; n++) {
      if (x == markedCells[n][0] && y == markedCells[n][1]) {
        // remember the other cell of the pair
        markedIndex = n == 0 ? 1 : 0;
        return;
      }
    }
    markedIndex = -1;
  }

  static boolean isSelected(int x, int y)
  {
    if (x == selectedX && y == selectedY) {
      return true;
    }
    return false;
  }

  /**
   * In state 0, step 0, the waiting partner cell becomes the selection and markedIndex is cleared,
   * so it applies only once. In state 1, step 0, the selection is cleared to -1,-1, which
   * isSelected can never match for real cells.
   */
  static void updateSelection()
  {
    if (selectionState == 0 && selectionStep == 0) {
      if (markedIndex != -1) {
        selectedX = markedCells[markedIndex][0];
        selectedY = markedCells[markedIndex][1];
        markedIndex = -1;
        return;
      }
    } else if (selectionState == 1 && selectionStep == 0) {
      selectedX = -1;
      selectedY = -1;
    }
  }

  /**
   * Sets every element to null so the array no longer holds the objects; a null array is ignored.
   */
  static void clearArray(Object[] objects)
  {
    if (objects != null) {
      for (int n = 0; n < objects.length; n++) {
        objects[n] = null;
      }
    }
  }

  /**
   * Phase 0 prepares the turn, phase 1 runs the event and polls the request flags, and phase 2
   * waits for the transition before changing screens by pendingAction.
   */
  private static void updateTurn()
  {
    switch (subState) {
    case 0:
      // Records source 0, the current target and amount 1; the effect type is left at -1 until
      // something sets it.
      setupEffect(0, effectTarget, -1, 0, 1, 0);
      resetTurn();
      playSound(musicIds[effectTarget], -1);
      // An eventIds entry of -1 means this target has no event to play.
      if (eventIds[effectTarget] != -1) {
        eventPlayer.start(eventIds[effectTarget]);
      }
      // Moves to phase 1 and drops straight into it, so the event player gets its first update on
      // this same tick.
      setState(6, 1);
      // falls through into the update step
    case 1:
      eventPlayer.update();
      // Flags are checked in a fixed order: action, inventory, shop, exit. Only the first set flag
      // is handled and cleared on a tick, and the others are left as they are.
      if (actionRequested) {
        startEffect(effectSource, effectTarget, effectType, effectCost, effectAmount, effectExtra);
        // 0 marks an effect run for phase 2. Inventory is 3, shop is 4 and exit is 1.
        pendingAction = 0;
        setSoftKeys(getSoftKeys());
        requestState(6, 2);
        actionRequested = false;
        return;
      }
      if (inventoryRequested) {
        pendingAction = 3;
        setSoftKeys(getSoftKeys());
        requestState(6, 2);
        inventoryRequested = false;
        return;
      }
      if (shopRequested) {
        pendingAction = 4;
        setSoftKeys(getSoftKeys());
        requestState(6, 2);
        shopRequested = false;
        return;
      }
      if (exitRequested) {
        pendingAction = 1;
        setSoftKeys(getSoftKeys());
        requestState(6, 2);
        exitRequested = false;
        return;
      }
      break;
    case 2:
      // Keeps the event player inactive on every tick while the transition runs.
      eventPlayer.active = false;
      if (isTransitionDone()) {
        switch (pendingAction) {
        case 0:
          changeScreen(10, 7, 0, 2, true, false);
          return;
        case 1:
          changeScreen(10, 9, 0, 3, false, false);
          return;
        case 3:
          // The inventory request opens the shop screen in owned-items mode (1). The shop request
          // below uses buy mode (0).
          shopMode = 1;
          changeScreen(10, 8, 2, 6, false, false);
          return;
        case 4:
          shopMode = 0;
          changeScreen(10, 8, 0, 6, false, false);
          break;
        default:
          break;
        }
      }
      break;
    default:
      break;
    }
  }

  /**
   * The sprites are created lazily on the first idle tick. After any drain becomes positive, the
   * counter waits 20 ticks and then takes one from each positive drain per tick. For example,
   * coinDrain 3 and otherDrain 1 go to (2,0), (1,0) and (0,0), and then the state returns to idle.
   */
  static void updateCounter()
  {
    switch (counterState) {
    case 0:
      if (counterIcon == null) {
        counterIcon = new Sprite(sprites[5], 10, 0, 0);
        counterIcon.setAnimation(11, -1, false);
        counterFlash = new Sprite(sprites[5], 10, 0, 0);
        counterFlash.setAnimation(13, -1, false);
      }
      if (Effect.coinDrain <= 0 && Effect.otherDrain <= 0) {
        break;
      }
      counterDelay = 20;
      counterState = 1;
      return;
    case 1:
      // Starting at 20, the twentieth call brings the delay to 0 and starts draining.
      if (--counterDelay == 0) {
        counterState = 2;
        return;
      }
      break;
    case 2:
      if (Effect.coinDrain > 0) {
        Effect.coinDrain--;
      }
      if (Effect.otherDrain > 0) {
        Effect.otherDrain--;
      }
      if (Effect.coinDrain == 0 && Effect.otherDrain == 0) {
        counterState = 0;
      }
      break;
    default:
      break;
    }
  }

  /**
   * Does nothing when effectSource is 4. Otherwise it needs counterIcon, which only updateCounter
   * creates, so updateCounter must have run at least once before this.
   */
  static void drawCounter(Graphics g)
  {
    if (effectSource == 4) {
      return;
    }
    font.setStyle(0);
    counterIcon.paint(g, 0, 0);
    counterIcon.update();
    counterIcon.getRect(rectBuffer);
    int x = rectBuffer[2];
    int y = rectBuffer[3];
    font.drawString(g, "x", x, y, 36);
    // Shows the real coin count minus the drain still pending, so the number climbs as the drain
    // runs. For example, 50 coins with a drain of 5 shows 45 and then rises by one per tick.
    int coins = inventories[1][0] - Effect.coinDrain;
    // The number starts just past the "x", using the width of the last string drawn.
    font.drawString(g, toText(coins), x + SpriteData.lastDrawnWidth, y, 36);
    switch (counterState) {
    case 1:
    case 2:
      // The flash plays only while coins are still draining, in the delay or drain state.
      if (Effect.coinDrain > 0) {
        counterFlash.paint(g, 0, 0);
        counterFlash.update();
      }
      break;
    default:
      break;
    }
  }

  static void setTarget(int x, int y)
  {
    targetX = x;
    targetY = y;
  }

  static boolean hasTarget()
  {
    if (targetX != -999 && targetY != -999) {
      return true;
    }
    return false;
  }

  /**
   * While an effect waits for a message outside phase 0, it is not updated. The flag clears once
   * the dialog closes, and the effect resumes on the next tick. Otherwise the current effect is
   * updated and Effect.finish runs on every tick.
   */
  private static void updateEffect()
  {
    if (Effect.waitingForMessage && subState != 0) {
      if (!isDialogOpen()) {
        Effect.waitingForMessage = false;
      }
      return;
    }
    if (currentEffect != null) {
      currentEffect.update();
      Effect.finish();
    }
  }

  /**
   * Copies the arguments into Effect's static fields and takes the cost from slot 0 of the
   * source's inventory before the effect object is built.
   */
  private static void startEffect(int source, int target, int type, int cost, int amount, int extra)
  {
    // Cleared first, so a type outside 0 to 12 leaves no effect and updateEffect skips it.
    currentEffect = null;
    Effect.source = source;
    Effect.target = target;
    Effect.type = type;
    Effect.cost = cost;
    Effect.amount = amount;
    inventories[getInventoryIndex(source)][0] -= cost;
    switch (type) {
    case 0:
      currentEffect = new EffectType0();
      return;
    case 1:
      currentEffect = new EffectType1();
      return;
    case 2:
      currentEffect = new EffectType2();
      return;
    case 3:
      currentEffect = new EffectType3();
      return;
    case 4:
      currentEffect = new EffectType4();
      return;
    case 5:
      currentEffect = new EffectType5();
      return;
    case 6:
      currentEffect = new EffectType6();
      return;
    case 7:
      currentEffect = new EffectType7();
      return;
    case 8:
      currentEffect = new EffectType8();
      return;
    case 9:
      currentEffect = new EffectType9();
      return;
    case 10:
      currentEffect = new EffectType10();
      return;
    case 11:
      currentEffect = new EffectType11();
      return;
    case 12:
      currentEffect = new EffectType12();
      break;
    default:
      break;
    }
  }

  /**
   * Reads 70 bytes as 5 rows of 14 flags in row-major order, and a byte above zero means unlocked.
   * For example, row 2, column 3 reads byte 31. The unlocked array must already be allocated at 5
   * by 14.
   */
  private static void loadUnlocks()
  {
    byte[] data = (byte[]) loadResource(3856, 0, 70, -1);
    for (int row = 0; row < 5; row++) {
      for (int col = 0; col < 14; col++) {
        unlocked[row][col] = data[row * 14 + col] > 0;
      }
    }
  }

  /**
   * Stores source, target and amount, and resets the type to -1 and the cost and extra to 0.
   */
  private static void setupEffect(int source, int target, int type, int cost, int amount, int extra)
  {
    effectSource = source;
    effectTarget = target;
    effectType = -1;
    effectCost = 0;
    effectAmount = amount;
    effectExtra = 0;
  }

  /**
   * Scenes 13 and 6 have fixed ids. Otherwise some types are remapped by target and then offset by
   * 186. For example, type 3 with target 2 gives 15 + 186 = 201, type 5 gives 191, and an unset
   * type of -1 gives 185.
   */
  private static int getEffectTextId()
  {
    if (sceneId == 13) {
      return 185;
    }
    if (sceneId == 6) {
      return 184;
    }
    int id = effectType;
    switch (effectType) {
    case 0:
      id = effectTarget == 1 ? 19 : 18;
      break;
    case 3:
      id = (effectTarget == 0 || effectTarget == 2) ? 15 : 14;
      break;
    case 6:
      id = effectTarget == 3 ? 17 : 16;
      break;
    case 7:
      id = effectTarget == 1 ? 20 : 7;
      break;
    default:
      break;
    }
    return id + 186;
  }

  /**
   * The header comes from mode and target. Mode other than 0 uses "{OT}.", so the result is the
   * body followed by a period. The body text is picked by kind and its {OBJ} is filled from the
   * player's object count. {OT} in the header is then replaced by the finished body. Kind 13 gives
   * a null body, and an unknown kind gives an empty one.
   */
  static String buildEffectText(int kind, int mode, int player, int target)
  {
    String header;
    if (mode == 0) {
      // The local-player test comes before the target 5 test, so the local player's header wins if
      // both match.
      if (target == localPlayer) {
        header = getText(597);
      } else if (target == 5) {
        header = getText(599);
      } else {
        header = getText(598);
      }
    } else {
      header = "{OT}.";
    }
    String body = "";
    switch (kind) {
    case 0:
      body = new StringBuffer().append(body).append(getText(630)).toString();
      break;
    case 1:
      body = new StringBuffer().append(body).append(getText(631)).toString();
      break;
    case 2:
      body = new StringBuffer().append(body).append(getText(632)).toString();
      break;
    case 3:
      if (EffectType3.variant == 0) {
        body = new StringBuffer().append(body).append(getText(633)).toString();
        break;
      }
      if (EffectType3.variant == 1) {
        body = new StringBuffer().append(body).append(getText(634)).toString();
      }
      break;
    case 4:
      body = new StringBuffer().append(body).append(getText(635)).toString();
      break;
    case 5:
      body = new StringBuffer().append(body).append(getText(636)).toString();
      break;
    case 6:
      if (!EffectType6.alternate) {
        body = new StringBuffer().append(body).append(getText(637)).toString();
        break;
      }
      body = new StringBuffer().append(body).append(getText(638)).toString();
      break;
    case 7:
      body = new StringBuffer().append(body).append(getText(639)).toString();
      break;
    case 8:
      // Picks the second text when the player has more than one object.
      body = new StringBuffer().append(body).append(getText(Effect.objectCounts[player] > 1 ? 641 : 640)).toString();
      break;
    case 9:
      body = new StringBuffer().append(body).append(getText(642)).toString();
      break;
    case 10:
      body = new StringBuffer().append(body).append(getText(643)).toString();
      break;
    case 11:
      body = new StringBuffer().append(body).append(getText(644)).toString();
      break;
    case 12:
      body = new StringBuffer().append(body).append(getText(645)).toString();
      break;
    case 13:
      body = null;
      break;
    default:
      break;
    }
    String text;
    // && binds tighter than ||, so this is true for kind 3 with variant 1, or for kind 6 without
    // the alternate.
    if (kind == 3 && EffectType3.variant == 1 || kind == 6 && !EffectType6.alternate) {
      // These kinds show the count as a looked-up text, 648 plus the count.
      text = replace(body, "{OBJ}", getText(648 + Effect.objectCounts[player]));
    } else if (kind == 12) {
      // Rebuilt as four spaces on every call, and these fill the {W} placeholder.
      padding = "";
      for (int n = 0; n < 4; n++) {
        padding = new StringBuffer().append(padding).append(" ").toString();
      }
      text = replace(replace(body, "{W}", padding), "{OBJ}", String.valueOf(Effect.objectCounts[player]));
    } else {
      text = replace(body, "{OBJ}", toText(Effect.objectCounts[player]));
    }
    return replace(header, "{OT}", text);
  }

  /**
   * A negative item returns false. Affordability compares the price with slot 0 of inventory 1.
   * With pay false this is only a check. For example, a price of 30 with 25 held returns false and
   * takes nothing.
   */
  private static boolean buyItem(int item, boolean pay)
  {
    if (item < 0) {
      return false;
    }
    int price = itemPrices[item];
    boolean affordable = inventories[1][0] >= price;
    if (affordable && pay) {
      inventories[1][0] -= price;
      addItem(item, 1, false, 1);
    }
    return affordable;
  }

  private static void updateShop()
  {
    switch (subState) {
    case 0:
      {
        // Layout animation 0 is the buy grid and 5 is the owned-items grid.
        layoutAnim = shopMode == 0 ? 0 : 5;
        SpriteData layout = layouts[2];
        rowCount = layout.getPartCount(layoutAnim);
        layoutWidth = layout.getWidth(layoutAnim);
        layoutHeight = layout.getHeight(layoutAnim);
        rowRects = new int[rowCount][4];
        for (int row = 0; row < rowCount; row++) {
          // Each part of the layout animation is the rectangle of one row.
          layout.getPartRect(layoutAnim, row, rowRects[row], 0);
        }
        // Every slot is 50 pixels wide and the first row's width sets the columns for all rows.
        // For example, a width of 240 gives 4 columns by integer division.
        columnCount = rowRects[0][2] / 50;
        slotItems = new int[rowCount][columnCount];
        slotSprites = new Sprite[rowCount][columnCount];
        int slot = 0;
        for (int row = 0; row < rowCount; row++) {
          for (int col = 0; col < columnCount; col++) {
            slotItems[row][col] = -1;
            int item;
            if (shopMode == 1) {
              // next owned item among ids 10..30 and 52..86
              item = -1;
              for (; item == -1 && slot < 56; slot++) {
                if (slot < 21) {
                  item = slot + 10;
                } else {
                  item = slot - 21 + 52;
                }
                // Counts come from the inventory of the effect source.
                if (inventories[getInventoryIndex(effectSource)][item] <= 0) {
                  item = -1;
                }
              }
            } else {
              // For target 5, the first five slots are items 52 to 56. Otherwise slot 0 is item 52
              // plus the target, and the rest are random ids redrawn until their price is
              // positive.
              int index = slot++;
              if (effectTarget == 5 && index < 5) {
                item = index + 52;
              } else if (index == 0) {
                item = 52 + effectTarget;
              } else {
                do {
                  item = BaseCanvas.random(0, 52);
                } while (itemPrices[item] <= 0);
              }
            }
            slotItems[row][col] = item;
            slotSprites[row][col] = new Sprite(getItemData(slotItems[row][col]), 0, 0);
            slotSprites[row][col].setAnimation(getItemAnimation(slotItems[row][col]), -1, false);
          }
        }
        cursor = 0;
        slotCount = rowCount * columnCount;
        shopState = 0;
        // Aims to centre column 0 on the 240-wide view. The target of -120 is clamped to 0 for
        // viewX only.
        viewX = targetViewX = cursor % columnCount * 50 - 120;
        targetViewY = 0;
        viewY = 0;
        viewSpeedY = 0;
        viewSpeedX = 0;
        if (viewX < 0) {
          viewX = 0;
        } else if (viewX + 240 > layoutWidth) {
          viewX = layoutWidth - 240;
        }
        if (viewY < 0) {
          viewY = 0;
        } else if (viewY + 320 > layoutHeight) {
          viewY = layoutHeight - 320;
        }
        if (shopMode == 0) {
          showTextById(496);
        }
        subState = 1;
        return;
      }
    case 1:
      {
        updateCounter();
        // Row and column come from the cursor before this tick's moves, so the bounds checks and
        // the view target use the old cell and a move shows on the next tick.
        int row = cursor / columnCount;
        int col = cursor % columnCount;
        switch (shopState) {
        case 0:
          {
            int oldCursor = cursor;
            if (isKeyPressed(0) && row > 0) {
              cursor -= columnCount;
            }
            if (isKeyPressed(2) && col > 0) {
              cursor--;
            }
            if (isKeyPressed(1) && row < rowCount - 1) {
              cursor += columnCount;
            }
            if (isKeyPressed(3) && col < columnCount - 1) {
              cursor++;
            }
            if (oldCursor != cursor) {
              playSound(51, 1);
            }
            if (cursor < 0) {
              cursor += slotCount;
            } else if (cursor >= slotCount) {
              cursor -= slotCount;
            }
            // ease the view towards the selected slot
            targetViewX = col * 50 - 120;
            // A damped spring: speed becomes (speed + 10% of the distance) times 80%. For example,
            // viewX 0 with a target of 100 gives speed 8, then (8 + 9) * 80 / 100 = 13, so viewX
            // goes 8 and then 21.
            viewSpeedX = (viewSpeedX + (targetViewX - viewX) * 10 / 100) * 80 / 100;
            viewX += viewSpeedX;
            if (viewX < 0) {
              viewX = 0;
            } else if (viewX + 240 > layoutWidth) {
              viewX = layoutWidth - 240;
            }
            // Places the selected row's top 160 pixels down, half the 320-high view.
            targetViewY = rowRects[row][1] - 160;
            viewSpeedY = (viewSpeedY + (targetViewY - viewY) * 10 / 100) * 80 / 100;
            viewY += viewSpeedY;
            if (viewY < 0) {
              viewY = 0;
            } else if (viewY + 320 > layoutHeight) {
              viewY = layoutHeight - 320;
            }
            // Key 6 leaves the shop: owned-items mode goes to screen 13 and buy mode to screen 6.
            if (isKeyPressed(6)) {
              if (shopMode == 1) {
                changeScreen(16, 13, 0, 8, true, false);
                return;
              }
              changeScreen(16, 6, 0, 1, true, true);
              return;
            }
            if (isKeyPressed(4)) {
              int item = slotItems[row][col];
              if (shopMode == 0) {
                // Checks the price without paying and asks for confirmation. The purchase happens
                // in shopState 1.
                if (buyItem(item, false)) {
                  showQuestion(getTextWith(497, "{C}", String.valueOf(itemPrices[item])));
                  setQuestionMode(true);
                  shopState = 1;
                  return;
                }
                // An unaffordable real item shows the price message, and an empty slot does
                // nothing.
                if (item >= 0) {
                  showMessage(getTextWith(498, "{C}", String.valueOf(itemPrices[item])));
                  return;
                }
                break;
              }
              // In owned-items mode, choosing an item only plays a sound picked by its id; ids not
              // listed pass -1 to playSound.
              if (item != -1) {
                int sound = -1;
                switch (item) {
                case 10:
                case 16:
                case 17:
                case 19:
                  sound = 25;
                  break;
                case 11:
                case 12:
                  sound = 45;
                  break;
                case 13:
                case 14:
                case 21:
                case 23:
                  sound = 52;
                  break;
                case 15:
                case 18:
                  sound = 40;
                  break;
                case 20:
                case 24:
                case 25:
                case 26:
                case 27:
                case 28:
                case 29:
                  {
                    int roll = BaseCanvas.random(0, 100);
                    // A roll below 30 gives 29, below 60 gives 38, and anything else gives 49.
                    sound = roll < 30 ? 29 : roll < 60 ? 38 : 49;
                    break;
                  }
                case 22:
                  sound = 37;
                  break;
                case 52:
                case 53:
                case 54:
                case 55:
                case 56:
                case 57:
                case 58:
                case 59:
                case 60:
                case 61:
                case 62:
                  sound = BaseCanvas.random(0, 100) < 50 ? 35 : 34;
                  break;
                default:
                  break;
                }
                playSound(sound, 1);
                return;
              }
            }
            break;
          }
        case 1:
          // Waits until the question closes. Accepting pays through buyItem, which checks the
          // price again, and then empties the slot. Either answer returns to browsing.
          if (!isDialogOpen()) {
            if (isDialogAccepted()) {
              showTextById(499);
              buyItem(slotItems[row][col], true);
              // An emptied slot holds -1, so choosing it again fails in buyItem and shows nothing.
              slotItems[row][col] = -1;
            }
            shopState = 0;
          }
          break;
        default:
          break;
        }
        return;
      }
    case 2:
      // Phase 2 only waits for key 6 to return to screen 6.
      if (isKeyPressed(6)) {
        changeScreen(16, 6, 0, 1, true, true);
      }
      break;
    default:
      break;
    }
  }

  /**
   * Linear search that returns the first matching position, or -1.
   */
  private static int indexOfTracked(int id)
  {
    for (int n = 0; n < trackedIds.length; n++) {
      if (trackedIds[n] == id) {
        return n;
      }
    }
    return -1;
  }

  /**
   * The id must be present in trackedIds, because the index is used without a check.
   */
  private static int getTrackedFrame(int id)
  {
    int index = indexOfTracked(id);
    return trackedSprites[index].getCurrentFrame();
  }

  private static void clearQueue()
  {
    queue.removeAllElements();
  }
}
