/*
 * Runs the game's main screen on a MIDP canvas and keeps nearly all game, menu, map, dialog, save
 * and rendering state in static fields, so every instance and every caller shares one copy. Class
 * loading sets defaults and lookup tables, and the constructor then binds the digit keys, requests
 * the first state with changeState and calls initGame, in that order. onShow and onHide clear keys
 * and pause or resume audio as the canvas is shown or hidden. Static helpers provide fixed-point
 * trigonometry, rectangle and segment tests, a mapping from logical buttons to key ids, and reads
 * and writes at absolute offsets in a save buffer.
 */
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;

/**
 * Every field except runningFlag is static, so a second GameScreen would share and overwrite the
 * first one's state rather than get its own.
 */
public final class GameScreen extends BaseCanvas implements Tickable {
  /**
   * Starts at -1; the constructor sets it to -3 just before its first changeState call.
   */
  static int state = -1;

  static boolean gameLoaded = false;

  static String statusText;

  private static boolean visible = false;

  static boolean soundOn = true;

  private static int viewWidth;

  private static int viewHeight;

  static int[] clipRect = new int[4];

  private static boolean needsRepaint;

  private static boolean loading;

  private static byte[] saveBytes;

  private static ByteReader saveBuffer;

  private static boolean firstRun;

  /**
   * Created with two entries in the static block.
   */
  static int[] cameraPos;

  private static int selectedIndex;

  /**
   * Both arrays are created with ten slots in the static block; nothing there fills them, so
   * entries stay null until other code assigns them.
   */
  static FrameSet[] frameSets;

  private static Sprite[] sprites;

  private static Sprite playerSprite;

  private static int tickDelay;

  private static int tickCount;

  public static int frameCount;

  private static int elapsed;

  private static int scrollX;

  static boolean gamePaused;

  private static int scrollY;

  private static int menuIndex;

  private static int previousState;

  private static Image backgroundImage;

  static int currentLevel;

  private static int lives;

  static GlyphTable smallFont;

  static GlyphTable largeFont;

  static GlyphTable titleFont;

  private static int[] textWidths;

  private static int dialogId;

  private static int dialogPage;

  private static String dialogText;

  private static int dialogLine;

  private static int dialogLineCount;

  private static int dialogScroll;

  private static int dialogTimer;

  private static int dialogChar;

  private static String speakerName;

  private static boolean dialogActive;

  static int difficulty;

  private static int selectedDifficulty;

  private static boolean confirmOpen;

  private static int highlightedOption;

  private static int pressedOption;

  private static int optionCount;

  private static int[] mainMenuItems;

  private static int[] pauseMenuItems;

  private static int[] shortMenuItems;

  private static int[] endMenuItems;

  private static int menuSelection;

  private static int menuTop;

  private boolean runningFlag = true;

  static Image bufferImage;

  static Graphics bufferGraphics;

  static int[] pixelBuffer;

  private static int[] rowBuffer;

  static int mapWidth;

  static int mapHeight;

  private static int tileCols;

  private static int tileRows;

  private static int viewTileX;

  private static int viewTileY;

  private static int tileOffsetX;

  private static int tileOffsetY;

  private static int layerCount;

  private static int[] groundLayer;

  private static int[] objectLayer;

  private static int[] collisionLayer;

  private static int shakeX;

  private static int shakeY;

  private static int shakeStrength;

  private static int shakeTimer;

  private static int zoom;

  private static Sprite[] effectSprites;

  private static int[] effectX;

  private static int[] effectY;

  static int targetX;

  static int targetY;

  private static int nextState;

  private static int nextSubState;

  static int subState;

  private static long stateStartTime;

  private static boolean stateChanged;

  private static int transitionType;

  private static int transitionTimer;

  private static int transitionTarget;

  private static boolean fadingOut;

  private static boolean fadingIn;

  private static String questTitle;

  private static String questText;

  private static short[] questFlags;

  private static short[] questProgress;

  private static int questCount;

  private static long playTime;

  private static int saveSlot;

  private static int[][] roomLinks;

  private static Sprite[] roomSprites;

  private static FrameSet hudFrames;

  private static FrameSet iconFrames;

  private static Sprite cursorSprite;

  private static Sprite arrowSprite;

  private static Sprite panelSprite;

  private static Sprite buttonSprite;

  private static Sprite markerSprite;

  static int currentRoom;

  private static int[][] roomPositions;

  private static int[][] roomSizes;

  static boolean[] roomsVisited;

  private static int[] buttonHoldTimes;

  private static int mapCursorX;

  private static int mapCursorY;

  private static int mapScrollX;

  private static int mapScrollY;

  private static int mapSelection;

  private static int mapTimer;

  private static WorldMap worldMap;

  private static int[] statusTextIds;

  private static int[] statusValues;

  private static int[] statusOffsets;

  private static int inventoryPage;

  private static int inventorySelection;

  private static FrameSet[] itemFrames;

  private static Sprite[] itemSprites;

  private static Image inventoryImage;

  private static int inventoryX;

  private static int inventoryY;

  private static int inventoryWidth;

  private static int inventoryHeight;

  private static Sprite selectionSprite;

  private static Sprite highlightSprite;

  private static int itemCount;

  private static boolean itemUsed;

  private static boolean itemDropped;

  private static int itemTimer;

  private static String[] itemNames;

  private static int[][] itemTextIds;

  private static String itemDescription;

  private static short[] itemAmounts;

  private static int shopIndex;

  private static int shopTop;

  private static int shopCount;

  private static Sprite shopCursor;

  private static Sprite shopIcon;

  static String playerName;

  private static int nameCursor;

  private static int nameLength;

  private static boolean nameConfirmed;

  private static char[] nameChars;

  private static int keyboardX;

  private static int keyboardY;

  private static int keyboardLeft;

  private static int keyboardTop;

  private static int keyCellWidth;

  private static int keyCellHeight;

  private static int keyboardBlink;

  private static int[] genderOptions;

  private static char[][] keyboardLayout;

  private static int keyboardRows;

  private static int keyboardCols;

  private static int[][] chapterStarts;

  private static int[] roomOrder;

  static byte[][] levelData;

  static FrameSet[] enemyFrames;

  static FrameSet[] npcFrames;

  static FrameSet[] bulletFrames;

  static boolean bossActive;

  static boolean levelComplete;

  static boolean gameOver;

  static boolean playerDead;

  static boolean cutsceneActive;

  private static WorldMap miniMap;

  private static int bossTimer;

  static int playerX;

  static int playerY;

  static int playerDir;

  static int playerHealth;

  static int playerMaxHealth;

  static int playerEnergy;

  static int playerMaxEnergy;

  static int playerLevel;

  static int playerExp;

  static int playerGold;

  static int playerScore;

  static int playerWeapon;

  private static short[][] roomItems;

  static int bossId;

  static int bossHealth;

  private static boolean hudVisible;

  static boolean hudDirty;

  private static String hintText;

  private static int hintTimer;

  private static int hintX;

  private static int hintY;

  private static int popupTimer;

  private static int popupX;

  private static int popupY;

  private static String popupText;

  private static int popupWidth;

  private static int popupHeight;

  static boolean vibrationOn;

  static boolean tutorialDone;

  private static int tutorialStep;

  private static Sprite tutorialSprite;

  private static String tutorialText;

  private static int comboCount;

  private static int comboTimer;

  private static int comboBest;

  private static Sprite comboSprite;

  static boolean bonusActive;

  private static int[][] bonusItems;

  private static int bonusIndex;

  private static int bonusTimer;

  private static int bonusValue;

  private static int[][] chapterEvents;

  private static boolean showIntro;

  static boolean introDone;

  private static int introStep;

  static int touchX;

  static int touchY;

  private static Sprite pointerSprite;

  private static Sprite pointerShadow;

  private static int dragX;

  private static int dragY;

  static int dragThreshold;

  private static String inputText;

  static int eventId;

  static int eventTarget;

  static int eventParam;

  static int eventTimer;

  private static int eventStep;

  static GameEvent currentEvent;

  static boolean[][] chapterFlags;

  private static boolean allowSkip;

  private static Sprite skipSprite;

  private static int slideX;

  private static int slideY;

  private static int slideSpeed;

  private static int slideTarget;

  private static int panelX;

  private static int panelY;

  private static int panelWidth;

  private static int panelHeight;

  private static int listTop;

  private static int listCount;

  private static int listSelection;

  private static int listScroll;

  private static int[][] listEntries;

  private static int[][] listValues;

  private static Sprite[][] listIcons;

  private static int[] listOrder;

  private static int achievementCount;

  private static int achievementIndex;

  private static int achievementTimer;

  private static Sprite achievementSprite;

  private static Vector particles;

  private static Sprite[] particleSprites;

  private static int[] particleLife;

  private static FrameSet[] portraitFrames;

  private static Sprite[] portraitSprites;

  static Sprite dialogBox;

  private static Sprite nextArrow;

  private static Sprite leftPortrait;

  private static Sprite rightPortrait;

  private static GlyphTable dialogFont;

  private static GlyphTable nameFont;

  private static int overlayColor;

  private static int overlayFlags;

  private static int overlayAlpha;

  private static int overlayTimer;

  static int cutsceneId;

  private static String cutsceneTitle;

  private static String cutsceneText;

  private static int cutsceneFrame;

  private static int cutsceneTimer;

  private static int cutsceneX;

  private static int cutsceneY;

  private static int cutsceneStep;

  private static int cutsceneCount;

  private static int cutsceneDelay;

  private static short[] eventXs;

  private static short[] eventYs;

  private static int eventCount;

  private static int eventCursor;

  private static int creditsY;

  private static int creditsSpeed;

  private static int creditsLine;

  private static int creditsCount;

  private static boolean creditsDone;

  private static boolean musicOn;

  private static int rankIndex;

  private static int rankScore;

  private static int rankTimer;

  private static int resultStep;

  private static int resultTimer;

  private static int resultX;

  private static int resultY;

  private static int resultValue;

  private static int resultTarget;

  private static int[] resultDigits;

  private static int bonusPoints;

  private static int timePoints;

  private static int totalPoints;

  static int[] roomScores;

  static int[] randomTable;

  private static int[][] puzzleGrid;

  private static short[][] puzzlePieces;

  static short[][] enemyData;

  static int activeEnemy;

  static short[] spawnData;

  static short[][] waveData;

  static boolean spawning;

  static Sprite[] enemySprites;

  private static int waveIndex;

  private static String[] saveNames;

  private static Sprite[] saveIcons;

  private static int[] saveTimes;

  static int saveSelection;

  static int[][] saveVars;

  static int saveVersion;

  static int loadProgress;

  private static FrameSet[] loadingFrames;

  private static String loadingText;

  private static int loadingStep;

  private static int loadingTotal;

  private static Image fadeImage;

  private static Graphics fadeGraphics;

  private static int[][] fadeRows;

  private static int[][] fadeCols;

  private static String versionText;

  static boolean debugMode;

  static boolean debugDraw;

  private static int[][] debugItemRanges;

  private static int[] debugRangeIndex;

  private static String[] debugMenuLabels;

  static int[] debugMenuValues;

  private static int debugMenuIndex;

  static boolean debugMenuOpen;

  private static int tileWidth;

  private static int tileHeight;

  private static int windowX;

  private static int windowY;

  private static int windowWidth;

  private static int windowHeight;

  private static int bufferWidth;

  private static int bufferHeight;

  private static boolean bufferDirty;

  private static boolean bufferScrolled;

  private static Image tileBuffer;

  private static Graphics tileGraphics;

  private static int bufferOriginX;

  private static int bufferOriginY;

  private static int bufferTileX;

  private static int bufferTileY;

  private static int lastScrollX;

  private static int lastScrollY;

  private static boolean redrawAll;

  private static boolean redrawRow;

  private static boolean redrawColumn;

  static {
    String[] mediaTypes = { "audio/x-wav", "audio/midi", "audio/amr" };
    byte[] headerBytes = { 82, 77, 35 };
    // The static block runs once, when the class loads and before any constructor, so these
    // defaults are in place when the constructor calls changeState and initGame; constructing
    // another GameScreen does not reset them.
    firstRun = true;
    cameraPos = new int[2];
    selectedIndex = -1;
    frameSets = new FrameSet[10];
    sprites = new Sprite[10];
    tickDelay = 40;
    scrollX = 0;
    scrollY = 0;
    previousState = -1;
    lives = 2;
    smallFont = null;
    largeFont = null;
    titleFont = null;
    textWidths = null;
    dialogId = -1;
    dialogPage = -1;
    dialogText = "";
    dialogLine = 0;
    dialogLineCount = 0;
    dialogScroll = 0;
    dialogTimer = 0;
    dialogChar = 0;
    speakerName = "";
    difficulty = 1;
    selectedDifficulty = 1;
    highlightedOption = -1;
    pressedOption = -1;
    optionCount = 0;
    // The four menu lists differ only in which ids they include; 62, 46, 65, 67 and 68 appear in
    // all four, in the same relative order.
    mainMenuItems = new int[] { 62, 63, 46, 65, 66, 67, 68 };
    pauseMenuItems = new int[] { 62, 46, 65, 69, 67, 68 };
    shortMenuItems = new int[] { 62, 46, 65, 67, 68 };
    endMenuItems = new int[] { 62, 46, 65, 74, 67, 68 };
    menuSelection = -1;
    menuTop = -1;
    bufferImage = null;
    bufferGraphics = null;
    groundLayer = null;
    objectLayer = null;
    collisionLayer = null;
    shakeStrength = 3;
    zoom = 1;
    targetX = -1;
    targetY = -1;
    nextState = -1;
    nextSubState = -1;
    subState = -1;
    stateStartTime = -1L;
    transitionType = -1;
    transitionTimer = -1;
    transitionTarget = -1;
    fadingOut = false;
    fadingIn = false;
    // neighbour of each room in the four directions, -1 where there is none
    roomLinks = new int[][] { { -1, 2, -1, 1 }, { -1, 5, 0, 3 }, { 0, -1, -1, 5 }, { -1, 4, 1, -1 }, { 3, -1, 5, -1 }, { 1, -1, 2, 4 } };
    int[][] layoutTable = { { 1, 3, 13, 7, 8 }, { 0, 7, 3, 12, 8 }, { 4, 10, 3, 6, 12 }, { 9, 11, 13, 6, 12 }, { 2, 5, 0, 8, 3 } };
    // One flag per room, matching the six rows of roomLinks. Those links are mutual: room 0
    // reaches room 2 through index 1, and room 2 leads back through index 0, so indices 0 and 1
    // name opposite directions, as do 2 and 3 (room 0 to 1 through index 3, back through index 2).
    roomsVisited = new boolean[6];
    // Seven slots, one for each logical button 0 to 6 that isButtonHeld and isButtonPressed
    // recognise.
    buttonHoldTimes = new int[7];
    statusTextIds = new int[] { 38, 39, 41, 682, 45, 42, 43, 44 };
    // Sized from statusTextIds, so adding an id to that list also adds an offset slot.
    statusOffsets = new int[statusTextIds.length];
    inventoryPage = 1;
    inventorySelection = -1;
    itemFrames = null;
    itemSprites = null;
    itemCount = 0;
    itemTextIds = new int[][] { { 0, 204 }, { 16, 205 }, { 1, 187 }, { 2, 188 }, { 680, 200 }, { 681, 201 }, { 4, 190 }, { 5, 191 },
        { 6, 202 }, { 15, 203 }, { 7, 193 }, { 14, 206 }, { 8, 194 }, { 9, 195 }, { 10, 196 }, { 11, 197 }, { 12, 198 } };
    genderOptions = new int[] { 0, 1 };
    keyboardLayout = new char[][] { { 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I' },
        { 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R' }, { 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z', '.' },
        { '-', ' ', ' ', ' ', ' ', ' ', ' ', ' ', '<' } };
    // Rows and columns come from the layout itself, so editing keyboardLayout updates them;
    // keyboardCols reads only row 0 and assumes every row has the same length, nine here.
    keyboardRows = keyboardLayout.length;
    keyboardCols = keyboardLayout[0].length;
    chapterStarts = new int[][] { { 0 }, { 3 }, { 6 }, { 9 }, { 12 } };
    roomOrder = new int[] { 7, 5, 6, 3, 1, 9 };
    int[] confirmKeys = { 53, 54 };
    levelData = null;
    enemyFrames = null;
    npcFrames = null;
    bulletFrames = null;
    miniMap = null;
    playerWeapon = -1;
    roomItems = new short[6][10];
    bossId = -1;
    bossHealth = -1;
    vibrationOn = true;
    tutorialDone = false;
    bonusActive = false;
    bonusItems = new int[][] { { 2, 11 }, { 2, 12 } };
    bonusIndex = -1;
    chapterEvents = new int[][] { { 15 }, { 18 }, { 21 }, { 24 }, { 27 }, { 30 } };
    int[] iconIds = { 208, 209, 210, 44 };
    showIntro = true;
    introStep = -1;
    touchX = -999;
    touchY = -999;
    dragY = 0;
    dragThreshold = 5;
    inputText = "";
    eventTarget = -1;
    eventTimer = 0;
    eventStep = 0;
    currentEvent = null;
    chapterFlags = new boolean[5][14];
    allowSkip = true;
    particles = new Vector();
    portraitFrames = new FrameSet[2];
    portraitSprites = new Sprite[2];
    overlayColor = -1627389952;
    overlayFlags = 65544;
    cutsceneId = -1;
    eventXs = new short[250];
    eventYs = new short[250];
    musicOn = true;
    roomScores = new int[6];
    randomTable = new int[100];
    puzzleGrid = new int[8][8];
    activeEnemy = -1;
    spawning = false;
    saveNames = new String[6];
    saveIcons = new Sprite[6];
    saveTimes = new int[6];
    saveSelection = -1;
    saveVars = new int[2][87];
    fadeImage = null;
    fadeGraphics = null;
    debugMode = false;
    debugItemRanges = new int[][] { { 16, 7, 15, 13, 9 } };
    debugRangeIndex = new int[debugItemRanges.length];
    debugMenuLabels = new String[] { "Player Gender", "Item", "Item Amount", "Quest", "Quest Status",
        "Current Quest", "Game Over Now", "Game Over Rank", "Draw debug info", "Ignore Locked", "Hard Mode" };
    // One value per debug label, eleven in all, so each index of debugMenuLabels has a matching
    // slot here.
    debugMenuValues = new int[debugMenuLabels.length];
    debugMenuIndex = 0;
    debugMenuOpen = false;
    tileWidth = 16;
    tileHeight = 16;
    windowX = 0;
    windowY = 0;
    windowWidth = 240;
    windowHeight = 320;
    // window size plus one tile on each side, rounded up to whole tiles
    bufferWidth = (windowWidth + tileWidth + tileWidth - 1) / tileWidth * tileWidth;
    // With the values above, the width is (240 + 16 + 15) / 16 * 16 = 271 / 16 * 16 = 16 * 16 =
    // 256, and the height is (320 + 31) / 16 * 16 = 21 * 16 = 336. Each is exactly one tile larger
    // than the window, because the window sizes are already whole tiles.
    bufferHeight = (windowHeight + tileHeight + tileHeight - 1) / tileHeight * tileHeight;
    bufferDirty = true;
    redrawAll = false;
    redrawRow = false;
    redrawColumn = false;
  }

  GameScreen(Object param, Object page) {
    super(param, page);
    try {
      InputStream iconStream = "".getClass().getResourceAsStream("/icon.png");
      Manager.createPlayer(iconStream, "audio/midi");
    } catch (Exception e) {
    }
    // 52, 54, 56, 50 and 53 are the MIDP key codes for digits 4, 6, 8, 2 and 5. The second numbers
    // (10, 12, 14, 8, 11) are the extra ids that isButtonHeld accepts for buttons 2, 3, 1, 0 and
    // 4, so the keypad works alongside the first id of each button.
    BaseCanvas.bindKey(false, 52, 10);
    BaseCanvas.bindKey(false, 54, 12);
    BaseCanvas.bindKey(false, 56, 14);
    BaseCanvas.bindKey(false, 50, 8);
    BaseCanvas.bindKey(false, 53, 11);
    // state is changed before changeState runs, and initGame is called only after the first state
    // change has been requested.
    state = -3;
    changeState(0, -1);
    initGame();
  }

  protected final void onShow() {
    // Clearing keys on every show means a key still held from before the screen was hidden does
    // not count as a press once it returns.
    BaseCanvas.clearKeys();
    // The visible flag makes audio resume only on a hidden-to-shown change, so repeated onShow
    // calls do not resume it again.
    if (!visible) {
      visible = true;
      Sound.resume();
      Sound.resume();
    }
    super.onShow();
  }

  protected final void onHide() {
    // Mirrors onShow: keys are cleared first, and audio is suspended only when the screen was
    // marked visible.
    BaseCanvas.clearKeys();
    if (visible) {
      visible = false;
      suspendAudio();
      suspendAudio();
    }
    super.onHide();
  }

  static int addSin(int base, int angle, int length) {
    // The angle is wrapped before lookup, so any int angle is accepted. The offset is length times
    // the sine, scaled back down by BaseCanvas.fixedScale in mulSin.
    return base + mulSin(length, BaseCanvas.wrapAngle(angle));
  }

  static int addCos(int base, int angle, int length) {
    // Same as addSin, using cosine, so a point at distance length is (addCos(x, a, length),
    // addSin(y, a, length)).
    return base + mulCos(length, BaseCanvas.wrapAngle(angle));
  }

  static int distance(long x1, long y1, long x2, long y2) {
    // The differences are squared as longs, so large coordinate gaps do not overflow int before
    // the root. For example, (0, 0) to (3, 4) gives 9 + 16 = 25 and then the root of 25.
    return BaseCanvas.sqrt((x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1));
  }

  static int mulSin(int value, int angle) {
    // BaseCanvas.sin returns values scaled by fixedScale. Multiplying before dividing keeps the
    // fraction, but value times that scaled sine must still fit in an int.
    return value * BaseCanvas.sin(angle) / BaseCanvas.fixedScale;
  }

  static int mulCos(int value, int angle) {
    return value * BaseCanvas.cos(angle) / BaseCanvas.fixedScale;
  }

  /**
   * A linear scan that returns the first matching index, so duplicates after the first are never
   * reported. It returns -1 when the value is absent or the array is empty.
   */
  static int indexOf(int[] values, int value) {
    for (int index = 0; index < values.length; index++) {
      if (values[index] == value) {
        return index;
      }
    }
    return -1;
  }

  static int sign(int value) {
    if (value == 0) {
      return 0;
    }
    if (value < 0) {
      return -1;
    }
    return 1;
  }

  static boolean overlaps(int[] rectA, int[] rectB) {
    // Uses the {x, y, width, height} layout.
    return overlapsWithMode(rectA, rectB, false);
  }

  // rectangles are {x, y, width, height}
  static boolean overlapsWithMode(int[] rectA, int[] rectB, boolean cornerMode) {
    // A rectangle with zero or negative width or height never overlaps anything, even one that
    // contains it.
    if (!isEmptyRect(rectA, false) && !isEmptyRect(rectB, false)) {
      // Edges are inclusive, so rectangles that only touch count as overlapping. For example,
      // {0,0,10,10} and {10,5,4,4} give 10 >= 10, 0 <= 14, 10 >= 5 and 0 <= 9, so the result is
      // true.
      if (rectA[0] + rectA[2] >= rectB[0] && rectA[0] <= rectB[0] + rectB[2] && rectA[1] + rectA[3] >= rectB[1]
          && rectA[1] <= rectB[1] + rectB[3]) {
        return true;
      }
      return false;
    }
    return false;
  }

  // cornerMode: rect holds two corners instead of a size
  private static boolean isEmptyRect(int[] rect, boolean cornerMode) {
    if (cornerMode) {
      // In corner form, {0,0,5,0} is empty because 0 - 0 is not above 0. In size form the same
      // array is also empty, since its height is 0.
      if (rect[2] - rect[0] > 0 && rect[3] - rect[1] > 0) {
        return false;
      }
      return true;
    }
    if (rect[2] > 0 && rect[3] > 0) {
      return false;
    }
    return true;
  }

  static void clearRect(int[] rect) {
    // Writes only indices 0 to 3, so the array needs at least four entries, and any extra entries
    // keep their values.
    for (int index = 0; index < 4; index++) {
      rect[index] = 0;
    }
  }

  static boolean containsPoint(int[] rect, int x, int y) {
    // Both edges are inclusive: {0,0,10,10} contains (10,10) and (0,0) but not (11,5).
    if (x >= rect[0] && x <= rect[0] + rect[2] && y >= rect[1] && y <= rect[1] + rect[3]) {
      return true;
    }
    return false;
  }

  // side of the line through 'origin' on which the two points turn: sign of the cross product
  private static int orientation(int[] pointA, int[] pointB, int[] origin) {
    // Returns -1, 0 or 1, with 0 when the three points are collinear. The products are computed in
    // int, so very large coordinates can overflow before the sign is taken.
    int ax = pointA[0] - origin[0];
    int ay = pointA[1] - origin[1];
    int bx = pointB[0] - origin[0];
    return sign(ax * (pointB[1] - origin[1]) - ay * bx);
  }

  private static boolean segmentsIntersect(int[] start1, int[] end1, int[] start2, int[] end2) {
    // Each segment's endpoints must not both lie strictly on the same side of the other segment's
    // line. A product of 0, where an endpoint touches the line, counts as crossing. When all four
    // points are collinear, every product is 0 and the result is true without checking overlap
    // along the line.
    if (orientation(start2, end2, start1) * orientation(start2, end2, end1) > 0) {
      return false;
    }
    if (orientation(start1, end1, start2) * orientation(start1, end1, end2) > 0) {
      return false;
    }
    return true;
  }

  static boolean segmentIntersectsRect(int[] start, int[] end, int[] rect) {
    // The endpoint checks cover a segment lying wholly inside the rectangle, which touches none of
    // the four edges. Inclusive containment also counts an endpoint lying on an edge.
    if (containsPoint(rect, start[0], start[1])) {
      return true;
    }
    if (containsPoint(rect, end[0], end[1])) {
      return true;
    }
    int left = rect[0];
    int top = rect[1];
    int right = left + rect[2];
    int bottom = top + rect[3];
    // Tests the segment against the top, left, bottom and right edges built from the rectangle's
    // corners. It returns false only when none of them is crossed.
    if (!segmentsIntersect(start, end, new int[] { left, top }, new int[] { right, top })
        && !segmentsIntersect(start, end, new int[] { left, top }, new int[] { left, bottom })
        && !segmentsIntersect(start, end, new int[] { right, bottom }, new int[] { left, bottom })
        && !segmentsIntersect(start, end, new int[] { right, bottom }, new int[] { right, top })) {
      return false;
    }
    return true;
  }

  static int[] rotate(int x, int y, int angle, boolean reverse) {
    // Returns a new two-element array each call, applying the rotation matrix with the fixed-point
    // mulCos and mulSin. Setting reverse flips the sign of both sine terms, which rotates by the
    // same angle in the opposite direction, so a point rotated forward and then in reverse returns
    // to about where it started, within fixed-point rounding.
    int[] result = new int[2];
    int direction = reverse ? -1 : 1;
    result[0] = mulCos(x, angle) - mulSin(y, angle) * direction;
    result[1] = mulCos(y, angle) + mulSin(x, angle) * direction;
    return result;
  }

  static int normalizeAngle(int angle, int unusedA, int unusedB) {
    // In Java, % keeps the sign of the left operand, so -30 stays -30 and is then shifted to 330,
    // while 725 becomes 5. The result always lies in 0 to 359.
    int normalized = angle % 360;
    if (normalized < 0) {
      normalized += 360;
    }
    return normalized;
  }

  static boolean isButtonHeld(int button) {
    // Buttons 0 to 4 accept either of two key ids, the second being the id bound to a digit key in
    // the constructor, while 5 and 6 have one id each. Any other number returns false, and this
    // table must match the one in isButtonPressed.
    switch (button) {
      case 0:
        return BaseCanvas.isKeyDown(1) || BaseCanvas.isKeyDown(8);
      case 1:
        return BaseCanvas.isKeyDown(2) || BaseCanvas.isKeyDown(14);
      case 2:
        return BaseCanvas.isKeyDown(3) || BaseCanvas.isKeyDown(10);
      case 3:
        return BaseCanvas.isKeyDown(4) || BaseCanvas.isKeyDown(12);
      case 4:
        return BaseCanvas.isKeyDown(5) || BaseCanvas.isKeyDown(11);
      case 5:
        return BaseCanvas.isKeyDown(18);
      case 6:
        return BaseCanvas.isKeyDown(19);
      default:
        return false;
    }
  }

  static boolean isButtonPressed(int button) {
    // Uses the same button-to-key table as isButtonHeld but asks isKeyPressed, so a change to one
    // mapping must be copied to the other.
    switch (button) {
      case 0:
        return BaseCanvas.isKeyPressed(1) || BaseCanvas.isKeyPressed(8);
      case 1:
        return BaseCanvas.isKeyPressed(2) || BaseCanvas.isKeyPressed(14);
      case 2:
        return BaseCanvas.isKeyPressed(3) || BaseCanvas.isKeyPressed(10);
      case 3:
        return BaseCanvas.isKeyPressed(4) || BaseCanvas.isKeyPressed(12);
      case 4:
        return BaseCanvas.isKeyPressed(5) || BaseCanvas.isKeyPressed(11);
      case 5:
        return BaseCanvas.isKeyPressed(18);
      case 6:
        return BaseCanvas.isKeyPressed(19);
      default:
        return false;
    }
  }

  static void clearInput() {
    BaseCanvas.clearKeys();
  }

  private static byte readByte(int offset) {
    // Each accessor sets an absolute position before acting, so results do not depend on earlier
    // reads or writes, but they leave the shared saveBuffer's position moved. saveBuffer must
    // already be assigned, or the call fails with a NullPointerException.
    saveBuffer.position = offset;
    return (byte) saveBuffer.readByte();
  }

  private static short readShort(int offset) {
    saveBuffer.position = offset;
    // The two-byte number is cast to short, so any value read outside -32768 to 32767 wraps.
    return (short) saveBuffer.readNumber(2);
  }

  private static void writeByte(int offset, byte value) {
    saveBuffer.position = offset;
    saveBuffer.writeByte(value);
  }

  private static void writeShort(int offset, short value) {
    saveBuffer.position = offset;
    // Writes the value as a two-byte number at the offset, the same width readShort reads back
    // from that offset.
    saveBuffer.writeNumber(value, 2);
  }
}
