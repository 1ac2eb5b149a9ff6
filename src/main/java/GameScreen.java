/*
 * Runs the game's main screen on a MIDP canvas and keeps nearly all game, menu, map, dialog, save
 * and rendering state in static fields, so every instance and every caller shares one copy. Class
 * loading sets defaults and lookup tables, and the constructor then binds the digit keys, requests
 * the first state with setState and calls initGame, in that order. onShow and onHide clear keys
 * and pause or resume audio as the canvas is shown or hidden. Static helpers provide fixed-point
 * trigonometry, rectangle and segment tests, a mapping from logical buttons to key ids, and reads
 * and writes at absolute offsets in a save buffer.
 */
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Every field except firstRun is static, so a second GameScreen would share and overwrite the
 * first one's state rather than get its own.
 */
public final class GameScreen extends BaseCanvas implements Tickable {
    /**
     * Step counter for updateLoading and updateIntro. The value -1 starts loading by reading the
     * save record, updateLoading advances it after each step, and startLevel sets it back to 0.
     * It starts at -1; the constructor sets it to -3 just before its first setState call. In
     * state 0 it counts up to 1 before the startup hand-off, which sets it back to -1. In state 3
     * it is the loading step number, and it must be 0 on the first loading frame for the per-load
     * setup to run. The loading screen shows its blinking prompt only once it has passed
     * lastLoadStep.
     */
    static int loadStep = -1;
    /**
     * Set to true whenever the pause menu or the item panel opens, and to false when either one
     * closes. It is held false while an overlay is being painted and set back to true afterwards;
     * while it is true, Sprite.update leaves every sprite's animation where it is.
     */
    static boolean refreshPending = false;
    static String loadedString;
  private static boolean visible = false;
    static boolean saveOnLoad = true;
    /**
     * Scratch values written only by drawEntries for the projected position of the current entry.
     */
    private static int offsetX;
    private static int offsetY;
    /**
     * Scratch buffer reused by getPartRect and fillBounds calls; updateNameEntry reads index 3
     * after each getPartRect call, and drawCounter reads entries 2 and 3 as the anchor
     * point for the coin text.
     */
    static int[] rectBuffer = new int[4];
    private static boolean moreGamesVisited;
    private static boolean extrasOpened;
    private static byte saveBuffer[];
	static ByteReader saveReader;
    /**
     * Acts as the sound on/off flag: playEffect plays only while it is true, saveGame stores it at
     * offset 2, and layoutMenu shows it as the value of the sound item.
     */
    private static boolean soundOn;
  /**
   * Created with two entries in the static block.
   */
  static int[] cameraPos;
    /**
     * Last key below 20 given to playEffect; replayTrack plays this key again.
     */
    private static int lastTrack;
  /**
   * Both arrays are created with ten slots in the static block; nothing there fills them, so
   * entries stay null until other code assigns them.
   */
    static FrameSet[] images;
  private static Sprite[] sprites;
  private static Sprite okButton;
    private static int scrollSpeed;
    private static int scrollTarget;
    /**
     * Current height of the scrolling panel; drawScroll draws nothing while it is negative, and
     * resetScroll sets it to -1.
     */
    public static int scrollHeight;
    private static int scrollCenterY;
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
    private static int fillTileColor;
    private static Image fillTile;
    /**
     * Counted down once per counter draw call, not per frame; while positive, counters that ask
     * for it blink with palette 1.
     */
    static int flashTimer;
  private static int stride;
    static GlyphTable font;
    static GlyphTable bigFont;
  static GlyphTable titleFont;
    private static int[] itemIds;
    private static int cursorIndex;
    private static int menuSel;
  private static String dialogText;
    private static int menuScroll;
    /**
     * Holds the widest menu label while layoutMenu measures, then is reused for the x at which the
     * menu is centred.
     */
  private static int menuX;
    private static int rowHeight;
    /**
     * Total menu height from layoutMenu: one row plus 5 pixels per item, plus 35.
     */
    private static int menuPanelHeight;
    private static int dialogHeight;
    private static String dialogMessage;
    private static boolean hasChoices;
    static int yesNoChoice;
    private static int savedChoice;
    private static boolean dialogActive;
    /**
     * Compared with 23: the item panel can only be opened while this holds that value.
     */
    private static int leftSoftKey;
    /**
     * The pause menu opens only while this equals 61.
     */
    private static int rightSoftKey;
  private static int soundToggleMenu;
    private static int[] choiceItems;
    private static int[] menuSetB;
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
	static Image backImage;
	static Graphics screenGraphics;
  /**
   * ARGB pixels of the last loaded image in row-major order, imageWidth entries per row.
   */
  static int[] imagePixels;
    private static int[] scaledPixels;
  static int imageWidth;
  static int imageHeight;
  private static int cachedScaleWidth;
  private static int cachedScaleHeight;
	private static int fixedStepY;
	private static int fixedStepX;
	private static int scaledArea;
	private static int scaledWidth;
	private static int scaledHeight;
	private static int[] targetRect;
    private static int[] transitionStep;
    private static int[] transitionRect;
  private static int shakeX;
  private static int shakeY;
	private static int waveRange;
	private static int wavePos;
	private static int waveVel;
	private static Sprite[] bubbleSprites;
    private static int[] bubblePalettes;
	private static int[] bubbleTimers;
    /**
     * Top-level state that the final dispatch switches on; each value has its own case.
     */
    static int gameState;
    /**
     * Sub-step inside the current gameState. States 2, 3, 5 and 13 switch on it to pick what this
     * frame does. Name entry advances it in updateNameEntry; updateSettings sets it back to 0 on
     * back outside menuState 2.
     */
    static int subState;
	/**
	 * Changes waiting for applyQueuedState; -1 in either field leaves that part of the state as it
	 * is.
	 */
	private static int queuedState;
	private static int queuedSubState;
    /**
     * Overlay layer: -1 means none is open, 0 is the pause menu, 1 the item panel and 2 the value
     * editor. Normal state updates run only while it is -1.
     */
    static int overlayState;
    private static long loadStartTime;
    private static boolean hasSavedGame;
    /**
     * Last loading step: loading is treated as complete once loadStep passes this and sprites[6]
     * has finished.
     */
    private static int lastLoadStep;
    private static int nextState;
    private static int nextSubState;
    /**
     * When true, a finished load waits for action 4 before nextState and nextSubState are queued.
     */
    private static boolean waitKeyAfterLoad;
    /**
     * Read in two places. In loading step 9 of sub-step 1, a false value resets scrollX and
     * scrollY to -999. In states 4 and 5 it triggers effect 18 once and is then cleared.
     */
    private static boolean dirty;
    private static String headerText;
    private static String footerText;
    private static short[] headerMetrics;
    private static short[] footerMetrics;
  private static int blinkPhase;
  private static long blinkTime;
    private static int barHeight;
	private static int[][] levelLinks;
    private static Sprite[] spriteGroup;
    private static FrameSet backdrop;
    private static FrameSet fontAlt;
  private static Sprite cursorSprite;
    private static Sprite hintSprite;
    private static Sprite mapCursor;
    private static Sprite menuSprite;
    private static Sprite pendingSprite;
	static int pointsBase;
    private static int[][] gridX;
    private static int[][] gridY;
    static boolean unlocked[];
	private static int[] pendingPaths;
	private static int targetXFixed;
	private static int targetYFixed;
  private static int cursorXFixed;
  private static int cursorYFixed;
	private static int velocityX;
	private static int velocityY;
    private static WorldMap board;
    private static int[] mainMenuItems;
    private static int[] selectionList;
    /**
     * Animated x of each list row for paintItems; 0 means the row has not been placed yet.
     */
    private static int[] rowOffsets;
    /**
     * Swing direction of the selected row, +1 or -1 once set by paintItems.
     */
    private static int swingDirection;
    // The path the main menu's sub-state 6 takes (1 the exit question, 4 to 9 the ways into the game).
    private static int menuPath;
    private static FrameSet[] fontGroup;
    private static Sprite[] cursorSprites;
	private static Image newBadgeImage;
    private static int clipX;
    private static int labelX;
    private static int labelWidth;
  private static int tickCounter;
	private static Sprite upArrowSprite;
	private static Sprite downArrowSprite;
    private static int listOffset;
    private static boolean resetConfirmOpen;
    private static boolean resetAllowed;
    private static int settingsX;
    private static String[] settingsLabels;
    static int[][] helpPages;
    private static String creditsText;
    private static short[] creditsMetrics;
    private static int scrollStep;
    private static int scrollOffset;
    private static int scrollLimit;
    private static Sprite frameSprite;
    private static Sprite barSprite;
  static String playerName;
    /**
     * Button picked during name entry (0 or 1), or -1 after the entry was cancelled; isMalePlayer
     * and isNameEmpty test it.
     */
    private static int playerGender;
    private static int countdown;
    private static boolean genderConfirmed;
    /**
     * Edit buffer for the player name, eight characters long; nameLength counts the used part.
     */
  private static char[] nameChars;
    private static int genderCursor;
    private static int portraitOffset;
  private static int nameOffset;
  private static int nameLength;
    private static int keyColumn;
    private static int keyRow;
    private static int resultState;
    /**
     * Maps the chosen button (genderCursor) to the frame paintNameEntry draws from images[3].
     */
    private static int[] indexMap;
    /**
     * Keyboard layout: '<' and '>' are edit keys and ' ' marks a blank cell that cursor movement
     * skips.
     */
    private static char[][] charGrid;
  private static int keyboardRows;
  private static int keyboardCols;
  private static int[][] chapterStarts;
  private static int[] roomOrder;
    static byte[][] levelTileData;
    static FrameSet[] levelTileSets;
    static FrameSet[] altSprites;
    static FrameSet[] shopFrames;
    static boolean restartPressed;
  static boolean exitRequested;
  static boolean inventoryRequested;
  static boolean shopRequested;
    static boolean continuePressed;
    private static WorldMap currentMap;
    static int levelIndex;
  static int selectionState;
  static int trophyIndex;
  static int hintId;
    static int rank;
  static int playerMaxHealth;
  static int playerEnergy;
  static int playerMaxEnergy;
  static int playerLevel;
  static int playerExp;
  static int playerGold;
  static int playerScore;
  static int playerWeapon;
    // Ids unlocked per category; -1 marks a free slot.
    private static short[][] unlockedIds;
    static int pendingCategory;
    static int pendingId;
    /**
     * When true, picking item 38 from the list shows a two-entry submenu instead of going straight
     * to start; the value editor sets it from debugValues[10].
     */
    static boolean hardModeUnlocked;
    static boolean hardMode;
    private static String headline;
    private static int headlineWidth;
    private static int headlineHeight;
    /**
     * infoHeight moves toward bannerTarget by bannerStep per updateResult call; 40 is the shown
     * position and 0 is hidden.
     */
    private static int infoHeight;
    private static int bannerTarget;
    private static int bannerStep;
    private static int messageTimer;
  private static int popupY;
    private static String infoText;
    private static int textWidth;
    private static int textScrollX;
    static boolean mapTipPending;
  static boolean tutorialDone;
    private static int infoIndex;
    private static Sprite hintArrow;
  private static String labelText;
  private static int hintTextX;
  private static int hintTextY;
  private static int hintAnchor;
    private static Sprite cursorIcon;
    static boolean tipReady;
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
  private static int[][] chapterEvents;
    private static boolean freePlayShown;
    static boolean hasBonus;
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
    static int currentLevel;
  private static String hintMarker;
    static int gameMode;
    static int mapCaption;
  static int timeValue;
  static int bonusValue;
  static int effectExtra;
  static GameState miniGame;
  // Set by WorldMap on an overworld spot: its caption, trophy sprite, cleared result (1, -1, 0) and fields 15-17.
  static int selectedSpot, trophySlot, spotResult, nodeField15, nodeField16, nodeField17;
    static boolean achievedGrid[][];
    private static boolean unloadPending;
    private static Sprite shopCursor;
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
    private static Sprite cursorBall;
    /**
     * Holds short[5] records {unit, variant, x, depth, y}. The list is kept sorted by descending
     * y, and it is capped at 150 records when filled.
     */
    private static Vector entries;
    private static Sprite[] entrySprites;
    private static int[] itemIndexes;
    private static FrameSet[] bitmaps;
    private static Sprite[] buttonSprites;
    static Sprite bottomSprite;
    private static Sprite backgroundSprite;
    private static Sprite middleSprite;
    private static Sprite dialogCornerArrow;
    /**
     * Cached fonts; layoutDialog recomputes lineHeight when either of these differs from the
     * fonts passed in.
     */
    private static GlyphTable bodyFont;
    private static GlyphTable currentFont;
    private static int backColor;
    /**
     * Tested by isModalDialogOpen: bit 0x10000 of this value, together with dialogType != -1, makes
     * isModalDialogOpen true; bit 8 makes paintDialog2 draw the framed panel.
     * Bit 0x10000 also makes every frame with an open dialog call BaseCanvas.clearKeys.
     */
    private static int dialogFlags;
    /**
     * Button index taken as the answer when a pause request arrives during a two-button dialog.
     */
    private static int pauseAnswer;
    private static int selectedButton;
    /**
     * Kind of open dialog, -1 meaning none: 1 and 4 are two-button dialogs, and 3 is a list that
     * moves with up and down.
     */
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
    /**
     * Passed straight to WorldMap.checkCondition together with buttonMode when deciding whether
     * the dialog closes.
     */
    private static boolean autoClose;
    /**
     * Enables the gradual text reveal driven by revealTicks, revealSpeed and revealedChars.
     */
  private static boolean revealEnabled;
    private static int revealTicks;
    private static int revealSpeed;
    /**
     * Number of body-text characters revealed so far; -1 means all of the text is shown and input
     * is handled.
     */
    private static int revealedChars;
    /**
     * Opening slide of a dialog: 0 animates the panel's height toward contentHeight, 1 its width
     * toward areaWidth, and -1 means the slide is over. Only at -1 does paintDialog2 draw the
     * contents; while it is 0 or 1 only the frame is drawn.
     */
    private static int moveMode;
    private static int moveX;
    private static int moveDX;
    private static int moveY;
    private static int moveDY;
    private static int selectedIndex;
  private static int[] listItemIds;
    private static int itemsX;
    private static int hintOffsetX;
    private static int hintOffsetY;
    /**
     * Per-part objective states: -1 unused, 0 pending, 1 ready (set by markTaskDone), 3 after the
     * ready message was shown; updateQuestTasks also acts on 2.
     * updateEvents writes one result per event row, and a 1 or 3 can then only be overwritten by
     * type-2 events. The item panel shows the states of its six slots: opening the panel shows
     * sequence 5 for value 1 and sequence 4 for value 3, and closing it turns every 1 into 3.
     */
    static int[] taskStates;
    /**
     * Holds 1 for records completed by completeQuest and -1 for those set by markFlag; countCompletedQuests
     * counts only the 1 entries.
     */
    static int[] questStates;
    /**
     * One row of 8 saved sprite values per slot; a row filled with -1 means nothing is saved.
     * The 8 by 8 grid is unpacked by loadActiveQuest; clearActiveQuest fills every cell with -1.
     */
    private static int[][] savedSpriteStates;
    private static short[][] taskRecords;
    static short[][] questRecords;
    static int activeQuestId;
    static short[] activeQuest;
    static short[][] questTasks;
    static boolean allTasksDone;
    static Sprite[] iconSprite;
    private static int animFrame;
    private static String[] taskLabels;
    private static Sprite[] taskMarkers;
    private static int[] taskLineCounts;
  static int finalIndex;
    /**
     * Counters indexed as [table][index]; addItemCount never lets an entry drop below 0, and row 1
     * is what type-2 events test.
     */
    static int[][] itemCounts;
  static int saveVersion;
  static int loadProgress;
	private static FrameSet[] itemIconSets;
	private static String message;
    static int messageItemId;
    static int messageAmount;
	private static Image backgroundImg;
	private static Graphics frameGraphics;
    /**
     * One array per stage; mode m starts at m * 10 and holds five pairs of name id and value, best
     * first. An id of 0 marks the player's own entry.
     */
	private static int[][] highScores;
	private static int[][] lastTotals;
  private static String versionText;
    static boolean debugMode;
    static boolean flagP;
    /**
     * Key sequences matched one key at a time on the list screen of state 5. sequenceIndex keeps
     * each sequence's progress separately.
     */
    private static int[][] keySequences;
    private static int[] sequenceIndex;
    private static String[] debugLabels;
    /**
     * Values edited in the value editor, indexed by debugIndex. Slots 0, 1, 2, 3, 4, 5, 9 and 10
     * are written into game fields when the edits are applied.
     */
    static int[] debugValues;
    private static int debugIndex;
  static boolean debugMenuOpen;
    private static int cellWidth;
    private static int cellHeight;
  private static int windowX;
  private static int windowY;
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
    private static boolean canContinue;
	private static boolean introReady;
  private static boolean redrawColumn;

  static {
    String[] mediaTypes = { "audio/x-wav", "audio/midi", "audio/amr" };
    byte[] headerBytes = { 82, 77, 35 };
    // The static block runs once, when the class loads and before any constructor, so these
    // defaults are in place when the constructor calls setState and initGame; constructing
    // another GameScreen does not reset them.
    soundOn = true;
    cameraPos = new int[2];
    lastTrack = -1;
    images = new FrameSet[10];
    sprites = new Sprite[10];
    scrollSpeed = 40;
    scrollDirection = 0;
    digitSpacing = 0;
    fillTileColor = -1;
    stride = 2;
    font = null;
    bigFont = null;
    titleFont = null;
    itemIds = null;
    cursorIndex = -1;
    menuSel = -1;
    dialogText = "";
    menuScroll = 0;
    menuX = 0;
    rowHeight = 0;
    menuPanelHeight = 0;
    dialogHeight = 0;
    dialogMessage = "";
    yesNoChoice = 1;
    savedChoice = 1;
    leftSoftKey = -1;
    rightSoftKey = -1;
    soundToggleMenu = 0;
    // The four menu lists differ only in which ids they include; 62, 46, 65, 67 and 68 appear in
    // all four, in the same relative order.
    choiceItems = new int[] { 62, 63, 46, 65, 66, 67, 68 };
    menuSetB = new int[] { 62, 46, 65, 69, 67, 68 };
    itemTops = new int[] { 62, 46, 65, 67, 68 };
    itemLefts = new int[] { 62, 46, 65, 74, 67, 68 };
    menuState = -1;
    nextStep = -1;
    backImage = null;
    screenGraphics = null;
    targetRect = null;
    transitionStep = null;
    transitionRect = null;
    waveRange = 3;
    waveVel = 1;
    gameState = -1;
    subState = -1;
    queuedState = -1;
    queuedSubState = -1;
    overlayState = -1;
    loadStartTime = -1L;
    lastLoadStep = -1;
    nextState = -1;
    nextSubState = -1;
    waitKeyAfterLoad = false;
    dirty = false;
    // neighbour of each room in the four directions, -1 where there is none
    levelLinks = new int[][] { { -1, 2, -1, 1 }, { -1, 5, 0, 3 }, { 0, -1, -1, 5 }, { -1, 4, 1, -1 }, { 3, -1, 5, -1 }, { 1, -1, 2, 4 } };
    int[][] layoutTable = { { 1, 3, 13, 7, 8 }, { 0, 7, 3, 12, 8 }, { 4, 10, 3, 6, 12 }, { 9, 11, 13, 6, 12 }, { 2, 5, 0, 8, 3 } };
    // One flag per room, matching the six rows of levelLinks. Those links are mutual: room 0
    // reaches room 2 through index 1, and room 2 leads back through index 0, so indices 0 and 1
    // name opposite directions, as do 2 and 3 (room 0 to 1 through index 3, back through index 2).
    unlocked = new boolean[6];
    // Seven slots, one for each logical button 0 to 6 that isButtonHeld and isActionPressed
    // recognise.
    pendingPaths = new int[7];
    mainMenuItems = new int[] { 38, 39, 41, 682, 45, 42, 43, 44 };
    // Sized from mainMenuItems, so adding an id to that list also adds an offset slot.
    rowOffsets = new int[mainMenuItems.length];
    swingDirection = 1;
    menuPath = -1;
    fontGroup = null;
    cursorSprites = null;
    listOffset = 0;
    helpPages = new int[][] { { 0, 204 }, { 16, 205 }, { 1, 187 }, { 2, 188 }, { 680, 200 }, { 681, 201 }, { 4, 190 }, { 5, 191 },
        { 6, 202 }, { 15, 203 }, { 7, 193 }, { 14, 206 }, { 8, 194 }, { 9, 195 }, { 10, 196 }, { 11, 197 }, { 12, 198 } };
    indexMap = new int[] { 0, 1 };
    charGrid = new char[][] { { 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I' },
        { 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R' }, { 'S', 'T', 'U', 'V', 'W', 'X', 'Y', 'Z', '.' },
        { '-', ' ', ' ', ' ', ' ', ' ', ' ', ' ', '<' } };
    // Rows and columns come from the layout itself, so editing charGrid updates them;
    // keyboardCols reads only row 0 and assumes every row has the same length, nine here.
    keyboardRows = charGrid.length;
    keyboardCols = charGrid[0].length;
    chapterStarts = new int[][] { { 0 }, { 3 }, { 6 }, { 9 }, { 12 } };
    roomOrder = new int[] { 7, 5, 6, 3, 1, 9 };
    int[] confirmKeys = { 53, 54 };
    levelTileData = null;
    levelTileSets = null;
    altSprites = null;
    shopFrames = null;
    currentMap = null;
    playerWeapon = -1;
    unlockedIds = new short[GameScreen.LEADERBOARD_CATEGORY_COUNT][GameScreen.LEADERBOARD_ENTRY_COUNT];
    pendingCategory = -1;
    pendingId = -1;
    mapTipPending = true;
    tutorialDone = false;
    tipReady = false;
    markedCells = new int[][] { { 2, 11 }, { 2, 12 } };
    markedIndex = -1;
    chapterEvents = new int[][] { { 15 }, { 18 }, { 21 }, { 24 }, { 27 }, { 30 } };
    int[] iconIds = { 208, 209, 210, 44 };
    freePlayShown = true;
    pendingAction = -1;
    targetX = -999;
    targetY = -999;
    counterState = 0;
    currentLevel = 5;
    hintMarker = "";
    mapCaption = -1;
    bonusValue = 0;
    effectExtra = 0;
    miniGame = null;
    achievedGrid = new boolean[5][14];
    unloadPending = true;
    entries = new Vector();
    bitmaps = new FrameSet[2];
    buttonSprites = new Sprite[2];
    backColor = -1627389952;
    dialogFlags = 65544;
    dialogType = -1;
    bodyLines = new short[250];
    subtitleLines = new short[250];
    revealEnabled = true;
    taskStates = new int[6];
    questStates = new int[100];
    savedSpriteStates = new int[8][8];
    activeQuestId = -1;
    allTasksDone = false;
    taskLabels = new String[6];
    taskMarkers = new Sprite[6];
    taskLineCounts = new int[6];
    finalIndex = -1;
    itemCounts = new int[2][87];
    backgroundImg = null;
    frameGraphics = null;
    debugMode = false;
    keySequences = new int[][] { { 16, 7, 15, 13, 9 } };
    sequenceIndex = new int[keySequences.length];
    debugLabels = new String[] { "Player Gender", "Item", "Item Amount", "Quest", "Quest Status",
        "Current Quest", "Game Over Now", "Game Over Rank", "Draw debug info", "Ignore Locked", "Hard Mode" };
    // One value per debug label, eleven in all, so each index of debugLabels has a matching
    // slot here.
    debugValues = new int[debugLabels.length];
    debugIndex = 0;
    debugMenuOpen = false;
    cellWidth = 16;
    cellHeight = 16;
    windowX = 0;
    windowY = 0;
    viewWidth = 240;
    viewHeight = 320;
    // window size plus one tile on each side, rounded up to whole tiles
    bufferWidth = (viewWidth + cellWidth + cellWidth - 1) / cellWidth * cellWidth;
    // With the values above, the width is (240 + 16 + 15) / 16 * 16 = 271 / 16 * 16 = 16 * 16 =
    // 256, and the height is (320 + 31) / 16 * 16 = 21 * 16 = 336. Each is exactly one tile larger
    // than the window, because the window sizes are already whole tiles.
    bufferHeight = (viewHeight + cellHeight + cellHeight - 1) / cellHeight * cellHeight;
    needsRebuild = true;
    canContinue = false;
    introReady = false;
    redrawColumn = false;
  }

  GameScreen(Object midlet, Object display) {
    super(midlet, display);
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
    // loadStep is changed before setState runs, and initGame is called only after the first state
    // change has been requested.
    loadStep = -3;
    setState(0, -1);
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
      replayTrack();
      replayTrack();
    }
    super.onShow();
  }

  protected final void onHide() {
    // Mirrors onShow: keys are cleared first, and audio is suspended only when the screen was
    // marked visible.
    BaseCanvas.clearKeys();
    if (visible) {
      visible = false;
      stopMusic();
      stopMusic();
    }
    super.onHide();
  }

  static int addSin(int base, int angle, int length) {
    // The angle is wrapped before lookup, so any int angle is accepted. The offset is length times
    // the sine, scaled back down by BaseCanvas.FIXED_SCALE in mulSin.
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
    // BaseCanvas.sin returns values scaled by FIXED_SCALE. Multiplying before dividing keeps the
    // fraction, but value times that scaled sine must still fit in an int.
    return value * BaseCanvas.sin(angle) / BaseCanvas.FIXED_SCALE;
  }

  static int mulCos(int value, int angle) {
    return value * BaseCanvas.cos(angle) / BaseCanvas.FIXED_SCALE;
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
    // table must match the one in isActionPressed.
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

  static boolean isActionPressed(int button) {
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

  static void pollInput() {
    BaseCanvas.clearKeys();
  }

  private static byte readByteAt(int offset) {
    // Each accessor sets an absolute position before acting, so results do not depend on earlier
    // reads or writes, but they leave the shared saveReader's position moved. saveReader must
    // already be assigned, or the call fails with a NullPointerException.
    saveReader.index = offset;
    return (byte) saveReader.readByte();
  }

  private static short readShortAt(int offset) {
    saveReader.index = offset;
    // The two-byte number is cast to short, so any value read outside -32768 to 32767 wraps.
    return (short) saveReader.readNumber(2);
  }

  private static void storeValue(int offset, byte value) {
    saveReader.index = offset;
    saveReader.writeByte(value);
  }

  private static void storeValue(int offset, short value) {
    saveReader.index = offset;
    // Writes the value as a two-byte number at the offset, the same width readShortAt reads back
    // from that offset.
    saveReader.writeNumber(value, 2);
  }

  /*
   * Keeps the main screen's state in static fields and offers helpers that share it. saveGame packs
   * the whole game state into a 5029-byte buffer at fixed offsets through saveArray, and readArray
   * reads typed arrays back from the same offsets. Sound effects depend on an on/off flag, and frame
   * sets are loaded from archive "/5" into the parallel images and sprites tables. Drawing helpers
   * make translucent framed panels, an animated panel and digit counters, while string helpers
   * expand option brackets and {X} placeholders, and layoutMenu sizes and centres menus. saveReader
   * must wrap saveBuffer before saveArray or readArray run; saveGame creates it.
   */
    /**
     * Writes an array at byte offset key: 1 byte per byte element, 2 per short, 4 per int, with 2D
     * arrays written row by row. Null or any other type writes nothing, and no bounds are checked
     * against the next field's offset.
     */
    private static void saveArray(int key, Object value) {
        if (value == null) {
            return;
        }
        saveReader.index = key;
        if (value instanceof byte[]) {
            byte array[] = (byte[])value;
            for (int i = 0; i < array.length; i++) {
                saveReader.writeByte(array[i]);
            }
        } else if (value instanceof short[]) {
            short array[] = (short[])value;
            for (int i = 0; i < array.length; i++) {
                saveReader.writeNumber(array[i], 2);
            }
        } else if (value instanceof int[]) {
            int array[] = (int[])value;
            for (int i = 0; i < array.length; i++) {
                saveReader.writeNumber(array[i], 4);
            }
        } else if (value instanceof byte[][]) {
            byte array[][] = (byte[][])value;
            for (int i = 0; i < array.length; i++) {
                for (int j = 0; j < array[i].length; j++) {
                    saveReader.writeByte(array[i][j]);
                }
            }
        } else if (value instanceof short[][]) {
            short array[][] = (short[][])value;
            for (int i = 0; i < array.length; i++) {
                for (int j = 0; j < array[i].length; j++) {
                    saveReader.writeNumber(array[i][j], 2);
                }
            }
        } else if (value instanceof int[][]) {
            int array[][] = (int[][])value;
            for (int i = 0; i < array.length; i++) {
                for (int j = 0; j < array[i].length; j++) {
                    saveReader.writeNumber(array[i][j], 4);
                }
            }
        }
    }

    /**
     * Reverse of saveArray: type 0-2 reads a 1D byte, short or int array of length elements,
     * and 3-5 reads length rows of rowLength elements. An unknown type returns null. Bytes come
     * back through readUnsignedByte and the cast to byte, so a stored -1 (read as 255) becomes -1
     * again.
     */
    private static Object readArray(int offset, int type, int length, int rowLength) {
        saveReader.index = offset;
        switch (type) {
        case 0: 
            byte bytes[] = new byte[length];
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = (byte)saveReader.readUnsignedByte();
            }
            return bytes;
        case 1: 
            short shorts[] = new short[length];
            for (int i = 0; i < shorts.length; i++) {
                shorts[i] = (short)saveReader.readNumber(2);
            }
            return shorts;
        case 2: 
            int ints[] = new int[length];
            for (int i = 0; i < ints.length; i++) {
                ints[i] = saveReader.readNumber(4);
            }
            return ints;
        case 3: 
            byte byteRows[][] = new byte[length][rowLength];
            for (int i = 0; i < byteRows.length; i++) {
                for (int j = 0; j < byteRows[i].length; j++) {
                    byteRows[i][j] = (byte)saveReader.readUnsignedByte();
                }
            }
            return byteRows;
        case 4: 
            short shortRows[][] = new short[length][rowLength];
            for (int i = 0; i < shortRows.length; i++) {
                for (int j = 0; j < shortRows[i].length; j++) {
                    shortRows[i][j] = (short)saveReader.readNumber(2);
                }
            }
            return shortRows;
        case 5: 
            int intRows[][] = new int[length][rowLength];
            for (int i = 0; i < intRows.length; i++) {
                for (int j = 0; j < intRows[i].length; j++) {
                    intRows[i][j] = saveReader.readNumber(4);
                }
            }
            return intRows;
        }
        return null;
    }

    // Writes the whole game state into the save buffer at fixed offsets and stores it.
    static void saveGame() {
        if (saveBuffer == null) {
            // Created once and reused. Its 5029 bytes end exactly after finalIndex at offset 5028.
            saveBuffer = new byte[5029];
        }
        saveReader = new ByteReader(saveBuffer);
        storeValue(0, (byte) (moreGamesVisited ? 1 : 0));
        storeValue(1, (byte) (extrasOpened ? 1 : 0));
        storeValue(2, (byte) (soundOn ? 1 : 0));
        // The name must be at most 8 characters or getChars throws; shorter names leave zeros, so
        // each save always writes 16 bytes at 137 to 152, just before playerGender at 153.
        nameChars = new char[8];
        playerName.getChars(0, playerName.length(), nameChars, 0);
        short name[] = new short[8];
        for (int i = 0; i < 8; i++) {
            name[i] = (short) nameChars[i];
        }
        saveArray(137, name);
        storeValue(153, (byte) playerGender);
        storeValue(135, (byte) (mapTipPending ? 1 : 0));
        // Single-byte and short slots truncate larger values through the casts, so each field must
        // fit its slot width.
        storeValue(8, (byte) levelIndex);
        storeValue(9, (short) selectionState);
        // The table has offsets 11 to 130 to itself, 120 bytes, before pendingCategory at 131.
        saveArray(11, unlockedIds);
        storeValue(131, (short) pendingCategory);
        storeValue(133, (short) pendingId);
        storeValue(6, (byte) (hardModeUnlocked ? 1 : 0));
        storeValue(7, (byte) (hardMode ? 1 : 0));
        storeValue(3, (byte) infoIndex);
        storeValue(4, (short) hintTextX);
        storeValue(136, (byte) (hasBonus ? 1 : 0));
        saveArray(3940, pendingPaths);
        byte unlockedFlags[] = new byte[6];
        for (int i = 0; i < 6; i++) {
            unlockedFlags[i] = (byte) (unlocked[i] ? 1 : 0);
        }
        saveArray(3850, unlockedFlags);
        // The 5 by 14 grid is flattened row-major, so cell [i][j] lands at 3856 + i*14 + j, and
        // the 70 bytes end at 3925.
        byte achievedFlags[] = new byte[70];
        for (int i = 0; i < 5; i++) {
            for (int j = 0; j < 14; j++) {
                achievedFlags[i * 14 + j] = (byte) (achievedGrid[i][j] ? 1 : 0);
            }
        }
        saveArray(3856, achievedFlags);
        saveArray(3968, itemCounts);
        byte flags[] = new byte[questStates.length];
        for (int i = 0; i < flags.length; i++) {
            flags[i] = (byte) questStates[i];
        }
        // questStates entries are narrowed to one byte each; the 100 entries that resetState fills
        // span 4664 to 4763, before activeQuestId at 4764.
        saveArray(4664, flags);
        storeValue(4764, (short) activeQuestId);
        int offset = 4766;
        for (int i = 0; i < 6; i++) {
            storeValue(offset, (byte) taskStates[i]);
            offset++;
        }
        // The 8 by 8 grid takes 4 bytes per cell, 256 bytes from 4772 up to 5027, so finalIndex
        // follows at 5028.
        int gridOffset = 4772;
        for (int row = 0; row < 8; row++) {
            for (int col = 0; col < 8; col++) {
                int value = savedSpriteStates[row][col];
                saveReader.index = gridOffset;
                saveReader.writeNumber(value, 4);
                gridOffset += 4;
            }
        }
        storeValue(5028, (byte) finalIndex);
        saveArray(154, highScores);
        saveArray(3514, lastTotals);
        // A failed write is ignored: the buffer keeps the new data and nothing tells the caller.
        try {
            BaseCanvas.saveRecord("CARL", saveBuffer);
        } catch (Exception e) {
            // saving is best effort
        }
    }

    private static void resetState() {
        // Sets playerGender to -1.
        playerGender = -1;
        resetNameInput();
        resetProgress();
        hasBonus = true;
        // Every slot becomes -1 except index 4, which is set to 78 afterwards.
        for (int i = 0; i < pendingPaths.length; i++) {
            pendingPaths[i] = -1;
        }
        pendingPaths[4] = 78;
        for (int i = 0; i < unlocked.length; i++) {
            unlocked[i] = false;
        }
        for (int i = 0; i < 5; i++) {
            for (int j = 0; j < 14; j++) {
                achievedGrid[i][j] = false;
            }
        }
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < 87; j++) {
                itemCounts[i][j] = 0;
            }
        }
        itemCounts[1][0] = 100;
        // The first 100 flag entries become -1 and entry 0 is set to 0, matching the 100 bytes
        // saveGame writes.
        for (int i = 0; i < 100; i++) {
            questStates[i] = -1;
        }
        questStates[0] = 0;
        clearActiveQuest();
        entries.removeAllElements();
        loadRecordTable();
    }

    // ## MUSIC ##########################################################

    private static void setSoundOn(boolean value) {
        // Turning sound off stops the player at once; turning it on plays key 45 once, which
        // records nothing because it is 20 or more.
        soundOn = value;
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
            return soundOn &&
                   SoundPlayer.player != null &&
                   (SoundPlayer.player.getState() == Player.STARTED);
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
            lastTrack = key;
        }
        if (key >= 20 && isPlaying()) {
            return;
        }
        if (key >= 0 && key < 63) {
            if (soundOn) {
                SoundPlayer.play(key, count);
            }
        }
    }

    private static void replayTrack() {
        // Restarts the remembered key with SoundPlayer.loopCount only outside game states 11, 3
        // and 12, when menuState is at least 5, and in states 5 and 7 only when subState is 1 or
        // 5 respectively.
        if (gameState != 11 && gameState != 3 && menuState >= 5 &&
            gameState != 12 &&
            (gameState != 5 || subState == 1) &&
            (gameState != 7 || subState == 5)) {
            playEffect(lastTrack, SoundPlayer.loopCount);
        }
    }

    static void releaseMusic() {
        SoundPlayer.stop();
    }

    private static void resetMusic() {
        SoundPlayer.stop();
    }

    private static void loadSpriteRange(int first, int last) {
        // Marks indices that were already loaded, so only new ones are disposed and wrapped in a
        // Sprite after the archive closes; first and last must stay below 10, the size of this array.
        boolean alreadyLoaded[] = new boolean[10];
        BaseCanvas.openPack("/5");
        for (int i = first; i <= last; i++) {
            if (images[i] != null) {
                alreadyLoaded[i] = true;
            } else {
                images[i] = new FrameSet();
                images[i].load(BaseCanvas.readPackEntry(i), 0);
                // Loading frame set 1 also fixes the digit width that counter drawing relies on.
                if (1 == i) {
                    digitWidth = images[1].getFrameWidth(0);
                }
            }
        }
        BaseCanvas.closePack();
        for (int i = first; i <= last; i++) {
            if (!alreadyLoaded[i]) {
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
        BaseCanvas.openPack("/5");
        for (int i = 0; i < ids.length; i++) {
            int id = ids[i];
            if (null == images[id]) {
                images[id] = new FrameSet();
                images[id].load(BaseCanvas.readPackEntry(id), 0);
                if (1 == id) {
                    digitWidth = images[1].getFrameWidth(0);
                }
                sprites[id] = new Sprite(images[id], 0, 0, 0);
            }
        }
        BaseCanvas.closePack();
    }

    static void disposeSprite(FrameSet frames) {
        // Passes every image index of the frame set to cacheFrames with 0, -1 and -1, then calls
        // freeSourceData.
        for (int i = 0; i < frames.imageCount; i++) {
            frames.cacheFrames(i, 0, -1, -1);
        }
        frames.freeSourceData();
    }

    private static void disposeSpriteIf(FrameSet frames, boolean dispose) {
        if (!dispose) {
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
        scrollCenterY = centerY;
        scrollHeight = startY;
        scrollTarget = endY;
        // Equal start and end count as moving down (-1), and scrollDone is already true.
        scrollDirection = startY < endY ? 1 : -1;
        scrollSpeed = delta;
        scrollDone = scrollHeight == scrollTarget;
    }

    static boolean atScrollTarget() {
        return scrollDone =
            scrollHeight == scrollTarget;
    }

    static void resetScroll() {
        scrollHeight = scrollTarget = -1;
    }

    static void drawScroll(Graphics g) {
        if (scrollHeight >= 0) {
            // The panel is centred on scrollCenterY: with centre 160 and height 80 it is drawn
            // from y 120.
            drawPanelBase(g, 0,
                scrollCenterY - (scrollHeight >> 1),
                240, scrollHeight);
            scrollHeight = scrollHeight +
                scrollSpeed * scrollDirection;
            // Clamps the new height at the target in the direction of travel. For example, from 0
            // toward 100 with step 40 the heights drawn are 0, 40, 80 and then 100, since 120 is
            // clamped.
            scrollHeight =
                scrollHeight > (scrollDirection > 0 ?
                scrollTarget :
                scrollHeight) ?
                (scrollDirection > 0 ?
                scrollTarget : scrollHeight) :
                scrollHeight < (scrollDirection > 0 ? scrollHeight :
                scrollTarget) &&
                scrollDirection <= 0 ?
                scrollTarget : scrollHeight;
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
        if (color != fillTileColor) {
            int pixels[] = new int[1024];
            for (int i = 0; i < pixels.length; i++) {
                pixels[i] = color;
            }
            fillTile = Image.createRGBImage(pixels, 32, 32, true);
            fillTileColor = color;
        }
        g.setClip(x, y, width, height);
        // One extra 32-pixel tile per axis covers the remainder, and the clip trims the overlap: a
        // width of 70 uses 3 tiles (96 pixels) clipped to 70.
        int numTilesX = width / 32 + 1;
        int numTilesY = height / 32 + 1;
        int tileY = y;
        for (int i = 0; i < numTilesY; i++, tileY+= 32) {
            int tileX = x;
            for (int j = 0; j < numTilesX; j++, tileX += 32) {
                // Anchor 20 is Graphics.TOP | Graphics.LEFT.
                g.drawImage(fillTile, tileX, tileY, Graphics.LEFT | Graphics.TOP);
            }
        }
        g.setClip(0, 0, 240, 320);
        switch (frame) {
        case 0: 
            FrameSet border = images[5];
            int tileWidth = border.getFrameWidth(4);
            int tileHeight = border.getFrameHeight(6);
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
            // Blinks by switching to palette 1 on frames where frameCount modulo 5 is 3 or 4;
            // palette 0 is restored at the end.
            if (BaseCanvas.frameCount % 5 > 2) {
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
            int digit = divisor > 0 ? value / divisor : value;
            value -= digit * divisor;
            divisor /= 10;
            digitSum += digit;
            // leading zeros are skipped unless alwaysShow is set
            if (alwaysShow || digitSum > 0 || i == digits - 1) {
                if (null == offsets) {
                    images[1].drawFrame(g, 0 + digit, x, y, 0);
                } else {
                    images[1].drawFrame(g, 0 + digit, x + offsets[i],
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

    static String formatString(int index, String pattern, String replacement) {
        return replaceAll(BaseCanvas.loadText(index), pattern, replacement);
    }

    /**
     * Copies the text between matches and appends the replacement each time, for example "a-b-c"
     * with "-" and "+" gives "a+b+c". A null source gives null, and a null pattern or replacement
     * gives the source unchanged.
     */
    private static String replaceAll(String source, String pattern, String replacement) {
        if (source == null) {
            return null;
        }
        if (pattern == null || replacement == null) {
            return source;
        }
        StringBuffer sb = new StringBuffer(256);
        int oldIdx = 0;
        int newIdx = 0;
        for (; (newIdx = source.indexOf(pattern, newIdx)) > -1;
                 oldIdx = newIdx += pattern.length()) {
            sb.append(source.substring(oldIdx, newIdx));
            sb.append(replacement);
        }
        sb.append(source.substring(oldIdx));
        return sb.toString();
    }

    static String getLocalized(GlyphTable glyphs, String text, int width) {
        return glyphs.wrap(text, width);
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
        if (isMalePlayer()) {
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
                        sb.append(getString(0 + hintId));
                        break;
                    case 'M':
                        sb.append(getString(0 + mapCaption));
                        break;
                    case 't':
                        sb.append(getString(507 + trophyIndex));
                        break;
                    case 'A':
                        sb.append(String.valueOf(messageAmount));
                        break;
                    case 'P':
                        sb.append(String.valueOf(messageAmount));
                        break;
                    case 'Q':
                        sb.append(getString(messageAmount));
                        break;
                    case 'C':
                        sb.append(String.valueOf(timeValue));
                        break;
                    case 'G':
                        sb.append(String.valueOf(Settings.counter));
                        break;
                    case 'U':
                        sb.append(String.valueOf(GameState.stageIndex + 1));
                        break;
                    case 'T':
                        sb.append(String.valueOf(GameState.total));
                        break;
                    case 'X':
                        sb.append(loadedString);
                        break;
                    case 'I':
                        sb.append(getString(515 + messageItemId));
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
    static String formatNumber(int number) {
        String str = String.valueOf(number);
        int len = str.length();
        if (len <= 4) {
            return str;
        }
        // One space per full group of three after the first digit: 1234567 has length 7, giving 2
        // spaces and "1 234 567". The array is filled from the right, and spacesPlaced shifts later
        // characters left by the spaces already placed.
        int lenOut = (len - 1) / 3;
        char chars[] = new char[len + lenOut];
        int spacesPlaced = 0;
        for (int charIndex = len - 1; charIndex > -1; charIndex--) {
            int fromRight = len - 1 - charIndex;
            if (fromRight > 0 && fromRight % 3 == 0) {
                chars[charIndex + lenOut - spacesPlaced] = ' ';
                spacesPlaced++;
            }
            chars[charIndex + lenOut - spacesPlaced] = str.charAt(charIndex);
        }
        return new String(chars);
    }

    // ## BUTTONS SET ##########################################################

    private static void setMenuItems(int items[]) {
        // Lays out with no x offset.
        layoutMenu(items, -1, 0);
    }

    private static void layoutMenu(int items[], int menuHeight, int xOffset) {
        // Every layout resets the selection and scroll to the first item.
        menuSel = -1;
        menuScroll = 0;
        cursorIndex = 0;
        itemIds = items;
        rowHeight = font.fontHeight();
        menuX = 0;
        // the options menus show the sound setting next to item 46
        if (items != choiceItems && items != menuSetB &&
            items != itemTops && items != itemLefts) {
            soundToggleMenu = 0;
        } else {
            soundToggleMenu = 1;
        }
        for (int i = 0; i < items.length; i++) {
            // measure must run before lastWidth is read, since it leaves the width in that shared
            // static field. The sound item's width includes its ": on/off" text.
            font.measure(soundToggleMenu == 1 && items[i] == 46 ?
                new StringBuffer().append(getString(items[i])).append(": ").append(soundOn ?
                getString(47) : getString(48)).toString() :
                getString(items[i]));
            int width = FrameSet.lastWidth;
            if (width > menuX) {
                menuX = width;
            }
        }
        // Shift binds looser than minus, so this is (240 - widest) / 2 + offset: a widest label of
        // 100 centres at x 70.
        menuX = (240 - menuX >> 1) + xOffset;
        // For example, a row height of 15 and 4 items give 20 * 4 + 35 = 115.
        menuPanelHeight = (rowHeight + 5) * items.length + 40 - 5;
    }

  /*
   * Runs a vertical option list and a two-choice confirmation dialog drawn around the centre point
   * 120,160 of a 240 by 320 area, with all state kept in static fields. handleSelectionKeys moves a
   * wrapping cursor over the ids in itemIds, and paintOptions draws those ids as labels with an
   * animated marker on the current row. setupDialog wraps and measures the message, sizes the panel
   * and starts its scroll. updateDialog takes no input until the scroll reaches its target.
   * paintDialog draws the text and the two choices only once scrollDone is set.
   */
    /**
     * Returns false without reading or clearing keys while isModalDialogOpen is true; otherwise applies
     * up/down, wraps the cursor, clears the keys so a press is handled once, and returns whether
     * action 4 or 5 was pressed.
     */
    private static boolean handleSelectionKeys() {
        int[] items = itemIds;
        if (isModalDialogOpen()) {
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
        int[] items = itemIds;
        // The panel is centred vertically on 160 and is menuPanelHeight tall.
        drawPanel(graphics, 0, 160 - (menuPanelHeight >> 1), 240, menuPanelHeight);
        // Subtraction binds before the shift, so with menuPanelHeight 200 the list starts at (120 >> 1)
        // + 20 = 80.
        int top = (320 - menuPanelHeight >> 1) + 20;
        // A title is drawn only when menuSel is not -1, and it pushes the rows down by menuScroll
        // + 20.
        if (menuSel != -1) {
            int titleY = (320 - menuPanelHeight >> 1) + 20;
            titleFont.setPalette(0);
            titleFont.drawString(graphics, dialogText, 120, titleY, Graphics.HCENTER | Graphics.TOP);
            top += menuScroll + 20;
        }

        for(int index = 0; index < items.length; ++index) {
            int x = menuX;
            // Rows are rowHeight + 5 apart, so with rowHeight 20 the third row sits 50 below top.
            int y = top + index * (rowHeight + 5);
            font.setPalette(index == cursorIndex ? 1 : 0);
            // item 46 shows its on/off state after the label
            String label = soundToggleMenu == 1 && items[index] == 46 ? getString(items[index]) + ": " + (soundOn ? getString(47) : getString(48)) : getString(items[index]);
            font.drawString(graphics, label, x, y, Graphics.LEFT | Graphics.TOP);
            if (index == cursorIndex) {
                // The marker sits at the label's x, half a font height below the row top.
                y += font.fontHeight() >> 1;
                // Animation 48 loops with repeat -1; update after paint advances it one frame per
                // repaint.
                sprites[5].play(48, -1, false);
                sprites[5].setPosition(x, y);
                sprites[5].paint(graphics, 0, 0);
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
        String text = expandString(textId);
        String wrapped = font.wrap(text, 200);
        dialogActive = true;
        hasChoices = true;
        yesNoChoice = secondChoice ? 1 : 0;
        savedChoice = secondChoice ? 1 : 0;
        dialogMessage = wrapped;
        font.measure(dialogMessage);
        if (hasChoices) {
            // With measuredHeight 48 and line height 16 this gives 124, which the next line clamps
            // into 100..320.
            dialogHeight = 60 + FrameSet.measuredHeight + font.fontHeight();
        } else {
            dialogHeight = 40 + FrameSet.measuredHeight;
        }

        dialogHeight = dialogHeight > 320 ? 320 : (dialogHeight < 100 ? 100 : dialogHeight);
        // The value acts as the panel's vertical extent, because paintDialog places the text and
        // choices at 160 minus and plus half of it.
        startScroll(160, 0, dialogHeight);
    }

    /**
     * Returns true only on the frame action 4 is pressed after the scroll has finished; keys are
     * cleared in both branches, so presses made during the scroll are dropped.
     */
    static boolean updateDialog() {
        if (atScrollTarget()) {
            if (hasChoices) {
                // While pauseRequested is set, left/right input is ignored and the choice stays at
                // savedChoice.
                if (BaseCanvas.pauseRequested) {
                    yesNoChoice = savedChoice;
                } else {
                    if (isActionPressed(2)) {
                        playEffect(51, 1);
                        --yesNoChoice;
                    } else if (isActionPressed(3)) {
                        playEffect(51, 1);
                        ++yesNoChoice;
                    }

                    // Adding 2 before the modulo wraps -1 to 1 and 2 to 0.
                    yesNoChoice = (yesNoChoice + 2) % 2;
                }
            }

            boolean confirmed;
            if (confirmed = isActionPressed(4)) {
                dialogActive = false;
                if (yesNoChoice == 0) {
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
        if (scrollDone) {
            // The message starts 20 below the panel top, and the choices sit 20 above its bottom.
            int messageY = 160 - (dialogHeight >> 1) + 20;
            font.setPalette(0);
            font.drawString(graphics, dialogMessage, 120, messageY, Graphics.HCENTER | Graphics.TOP);
            if (hasChoices) {
                int choiceY = 160 + (dialogHeight >> 1) - 20;

                for(int choice = 0; choice < 2; ++choice) {
                    font.setPalette(yesNoChoice == choice ? 1 : 0);
                    // Choice 0 is centred at 80 - 15 = 65 and choice 1 at 160 + 15 = 175.
                    int choiceX = 240 * (choice + 1) / 3 + (choice % 2 == 0 ? -15 : 15);
                    if (yesNoChoice == choice) {
                        // Strings 57 and 58 label the choices. Anchor 33 is HCENTER|BOTTOM, so the
                        // marker is placed at the text's left edge, half a font height above the
                        // bottom.
                        drawWaveText(graphics, font, getString(choice + 57), choiceX, choiceY, 1, Graphics.HCENTER | Graphics.BOTTOM);
                        font.measure(getString(choice + 57));
                        int markerY = choiceY - (font.fontHeight() >> 1);
                        int markerX = choiceX - (FrameSet.lastWidth >> 1);
                        sprites[5].play(48, -1, false);
                        sprites[5].setPosition(markerX, markerY);
                        sprites[5].paint(graphics, 0, 0);
                        sprites[5].update();
                    } else {
                        font.drawString(graphics, getString(choice + 57), choiceX, choiceY, Graphics.HCENTER | Graphics.BOTTOM);
                    }

                    // Resets the palette so the next choice and later text start unhighlighted.
                    font.setPalette(0);
                }
            }

        }
    }

    static void setSoftKeys(int x, int y) {
        leftSoftKey = x;
        rightSoftKey = y;
    }

    /**
     * Remembers the step, opens dialog text 55 with the second choice preselected, and moves
     * menuState to 4.
     */
    private static void queueAction(int step, boolean flag) {
        nextStep = step;
        setupDialog(55, true, true);
        menuState = 4;
    }

  /*
   * Runs one frame of the game's canvas and then paints it. The frame first refuses landscape
   * orientation. It then cuts short music tracks that have played too long and calls
   * applyQueuedState. If a dialog is open, it advances that dialog: a slide-in, then text reveal,
   * then button or list choice. Next it drives the overlay layer: the pause menu, the six-slot item
   * panel or the value editor. Only when no overlay is open does it dispatch on gameState and its
   * sub-step subState, and paintScene always runs last. All screens share state through static
   * fields, and multi-frame work such as loading is split into one numbered step per frame.
   */

  /**
   * All screen state is held in static fields, so every helper called from updateScreen reads and
   * writes the same values. The only per-instance field is firstRun.
   */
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
            graphics.drawString("Эта игра не", centerX, centerY - 50, Graphics.HCENTER | Graphics.TOP);
            graphics.drawString("поддерживается в", centerX, centerY - 30, Graphics.HCENTER | Graphics.TOP);
            graphics.drawString("ландшафтном режиме.", centerX, centerY - 10, Graphics.HCENTER | Graphics.TOP);
            graphics.drawString("Пожалуйста, переключите", centerX, centerY + 10, Graphics.HCENTER | Graphics.TOP);
            graphics.drawString("устройство в", centerX, centerY + 30, Graphics.HCENTER | Graphics.TOP);
            graphics.drawString("портретный режим.", centerX, centerY + 50, Graphics.HCENTER | Graphics.TOP);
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
                        // moveY 100, moveDY 30 and target 120, the sum 130 is at or past the
                        // target, so moveY becomes 120 and the slide ends. A negative moveDY is
                        // handled the same way from the other side.
                        if (moveY + moveDY >= contentHeight && moveDY >= 0 || moveY + moveDY < contentHeight && moveDY < 0) {
                            moveY = contentHeight;
                        } else {
                            moveY += moveDY;
                        }
                        if (moveY == contentHeight) {
                            moveMode = -1;
                        }
                        break;
                    case 1:
                        // Same clamp on the horizontal axis: once moveX reaches areaWidth
                        // exactly, moveMode goes back to -1.
                        if (moveX + moveDX >= areaWidth && moveDX >= 0 || moveX + moveDX < areaWidth && moveDX < 0) {
                            moveX = areaWidth;
                        } else {
                            moveX += moveDX;
                        }
                        if (moveX == areaWidth) {
                            moveMode = -1;
                        }
                        break;
                    default:
                        break;
                }
            } else if (revealEnabled && revealedChars != -1) {
                // Text is revealed gradually; any key shows it all at once.
                revealTicks++;
                // The reveal count grows by revealSpeed / 20 characters per frame. For example,
                // revealSpeed 10 gives 0, 0, 1, 1, 2 over the first five frames, so one character
                // appears every two frames.
                revealedChars = revealTicks * revealSpeed / 20;
                // Once the count passes the text length, -1 marks the text as fully shown, and
                // later frames go on to button handling.
                if (revealedChars > bodyText.length()) {
                    revealedChars = -1;
                }
                if (BaseCanvas.getPressedKey() != -1) {
                    revealedChars = -1;
                }
            } else {
                // Choice input is read only after both the slide and the reveal have ended.
                switch (dialogType) {
                    case 1:
                    case 4:
                        // A pause request answers the dialog with pauseAnswer instead of the
                        // button currently chosen.
                        if (BaseCanvas.pauseRequested) {
                            selectedButton = pauseAnswer;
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
                        selectedIndex = (selectedIndex + listItemIds.length) % listItemIds.length;
                        break;
                    default:
                        break;
                }
                // Either close rule can end the dialog. buttonMode is tested through
                // WorldMap.checkCondition. buttonSelect counts frames: starting at 3, it drops to
                // 2, then 1, then 0, closing on the third frame.
                if (buttonMode >= 0 || buttonSelect >= 0) {
                    if (WorldMap.checkCondition(buttonMode, autoClose)) {
                        if (dialogType == 1 || dialogType == 4) {
                            if (selectedButton == 0) {
                                playEffect(45, 1);
                            } else {
                                playEffect(26, 1);
                            }
                        }
                        dialogType = -1;
                    }
                    if (buttonSelect > 0 && --buttonSelect <= 0) {
                        dialogType = -1;
                    }
                }
            }
            // Flushing happens after the dialog has used this frame's keys, so the states below
            // see no input while such a dialog is open.
            if ((dialogFlags & 0x10000) != 0) {
                BaseCanvas.clearKeys();
            }
        }
        switch (overlayState) {
            case 0:
                // The pause overlay goes through its sub-states one frame at a time; pollInput
                // runs after every one of them.
                switch (menuState) {
                    case 0:
                        // The list is built once, on entry. State 7 uses menuSetB for difficulty
                        // 1 and choiceItems otherwise; any other state uses itemTops for
                        // difficulty 4 and layoutMenu on itemLefts otherwise.
                        if (gameState == 7) {
                            if (gameMode == 1) {
                                setMenuItems(menuSetB);
                            } else {
                                setMenuItems(choiceItems);
                            }
                        } else if (gameMode == 4) {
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
                        // entry's id is then read from itemIds at cursorIndex.
                        if (handleSelectionKeys()) {
                            switch (itemIds[cursorIndex]) {
                                case 46:
                                    // Item 46 flips the setting through setSoundOn and calls
                                    // saveGame when hasSavedGame is false.
                                    setSoundOn(!soundOn);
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
                                // getEffectTextId. The following calls set its scroll mode, height
                                // limit of 200, flags and buttons, and the menu moves to sub-state
                                // 3, which runs handleHelpNav(false).
                                case 65: {
                                    menuState = 3;
                                    int textId = getEffectTextId();
                                    showDialogFull(getString(42), getString(textId), -1, -1, -1, 0, Graphics.HCENTER | Graphics.VCENTER);
                                    setScrollMode(-1);
                                    clampHeight(200);
                                    setDialogFlags(8);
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
                        updateSettings();
                        break;
                    case 3:
                        handleHelpNav(false);
                        break;
                    case 4:
                        // Waits until updateDialog reports an answer. Answer 0 closes the overlay
                        // through sub-state 5; any other answer rebuilds the list with nextStep
                        // set to -1.
                        if (updateDialog()) {
                            if (yesNoChoice == 0) {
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
                                switch (gameMode) {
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
                                saveAndExit();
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
                        if (taskStates[slot] == 1) {
                            taskStates[slot] = 3;
                        }
                    }
                    pollInput();
                }
                break;
            case 2:
                // Debug menu: values are edited with left/right and applied on confirm.
                if (debugMode) {
                    boolean changed = false;
                    // Key 17 toggles flagP without leaving the editor.
                    if (BaseCanvas.isKeyPressed(17)) {
                        flagP = !flagP;
                    } else if (isActionPressed(6)) {
                        overlayState = -1;
                        pollInput();
                    } else if (!isActionPressed(5) && !isActionPressed(4)) {
                        if (isActionPressed(0)) {
                            debugIndex = (debugIndex - 1 + debugLabels.length) % debugLabels.length;
                        } else if (isActionPressed(1)) {
                            debugIndex = (debugIndex + 1 + debugLabels.length) % debugLabels.length;
                        } else if (isButtonHeld(2)) {
                            debugValues[debugIndex]--;
                            changed = true;
                        } else if (isButtonHeld(3)) {
                            debugValues[debugIndex]++;
                            changed = true;
                        }
                    } else {
                        // Index 6 only enables cheats. Applying from any other index writes every
                        // editable value at once, and clearActiveQuest runs when slot 5 is 0.
                        switch (debugIndex) {
                            case 6:
                                GameState.cheatsEnabled = true;
                                break;
                            default:
                                playerGender = debugValues[0];
                                // Slot 1 selects a unit and slot 2 is its count. The count is
                                // written into the table row for the current difficulty, chosen
                                // through difficultyToIndex.
                                itemCounts[difficultyToIndex(gameMode)][debugValues[1]] = debugValues[2];
                                questStates[debugValues[3]] = debugValues[4];
                                debugMenuOpen = debugValues[9] > 0;
                                hardModeUnlocked = debugValues[10] > 0;
                                if (debugValues[5] == 0) {
                                    clearActiveQuest();
                                }
                                break;
                        }
                        pollInput();
                    }
                    // Values are clamped after each change. Slots 0, 5, 9 and 10 wrap between 0
                    // and 1: -1 gives (-1 + 2) % 2, which is 1, and 2 gives 0.
                    if (changed) {
                        switch (debugIndex) {
                            case 0:
                            case 5:
                            case 9:
                            case 10:
                                debugValues[debugIndex] = (debugValues[debugIndex] + 2) % 2;
                                break;
                            case 1:
                                // Unit indexes are clamped to 0..86. Slot 2 is then reloaded from
                                // the table, so the editor shows the stored count for the newly
                                // selected unit.
                                debugValues[debugIndex] = debugValues[debugIndex] > 86 ? 86
                                        : debugValues[debugIndex] < 0 ? 0 : debugValues[debugIndex];
                                debugValues[2] = itemCounts[difficultyToIndex(gameMode)][debugValues[debugIndex]];
                                break;
                            case 2:
                                debugValues[debugIndex] = debugValues[debugIndex] < 0 ? 0 : debugValues[debugIndex];
                                break;
                            case 3:
                                // Flag indexes are clamped to 0..99, and slot 4 is reloaded from
                                // questStates so the displayed value matches the selected flag.
                                debugValues[debugIndex] = debugValues[debugIndex] > 99 ? 99
                                        : debugValues[debugIndex] < 0 ? 0 : debugValues[debugIndex];
                                debugValues[4] = questStates[debugValues[debugIndex]];
                                break;
                            case 4:
                                debugValues[debugIndex] = debugValues[debugIndex] > 1 ? 1
                                        : debugValues[debugIndex] < -1 ? -1 : debugValues[debugIndex];
                                break;
                            case 7:
                                debugValues[debugIndex] = debugValues[debugIndex] > 3 ? 3
                                        : debugValues[debugIndex] < -1 ? -1 : debugValues[debugIndex];
                                break;
                            case 8:
                                debugValues[debugIndex] = debugValues[debugIndex] > 1 ? 1
                                        : debugValues[debugIndex] < 0 ? 0 : debugValues[debugIndex];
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
            // open, only while rightSoftKey is 61, and never in state 3. Otherwise handled stays
            // false, and the item panel and editor checks run next.
            if (!isActionPressed(6) && !BaseCanvas.pauseRequested || overlayState != -1 || rightSoftKey != 61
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
                // The item panel needs activeQuestId to be set, activeQuest to be loaded by loading
                // step 14, action 5, and leftSoftKey 23.
                if (activeQuestId != -1 && activeQuest != null && isActionPressed(5) && overlayState == -1
                        && leftSoftKey == 23) {
                    // All six slots are cleared first, so a slot whose questTasks entry is null
                    // stays blank instead of keeping an older label.
                    for (int slot = 0; slot < 6; slot++) {
                        taskLabels[slot] = null;
                        taskLineCounts[slot] = 0;
                        if (taskMarkers[slot] != null) {
                            taskMarkers[slot].playSequence(-1, -1);
                        }
                    }
                    refreshPending = true;
                    animFrame = 0;
                    for (int slot = 0; slot < 6; slot++) {
                        if (questTasks[slot] != null) {
                            // Labels are fitted to width 160. FrameSet.lastLineCount is a static
                            // read straight after wrap, so nothing may measure text between
                            // these two lines.
                            taskLabels[slot] = bigFont.wrap(getString(questTasks[slot][1]), 160);
                            taskLineCounts[slot] = FrameSet.lastLineCount;
                            if (taskMarkers[slot] == null) {
                                taskMarkers[slot] = new Sprite(images[5], 0, 0, 0);
                            }
                            if (taskStates[slot] == 1) {
                                taskMarkers[slot].playSequence(5, 1);
                            } else if (taskStates[slot] == 3) {
                                taskMarkers[slot].playSequence(4, -1);
                            } else {
                                taskMarkers[slot].playSequence(-1, -1);
                            }
                        }
                    }
                    overlayState = 1;
                    pollInput();
                    opened = true;
                }
                // Key 16 opens the value editor only while debugMode is true; debugMode is toggled
                // by the first key sequence on the list screen of state 5. fillProfileValues runs
                // before the editor is shown.
                if (!opened && BaseCanvas.isKeyPressed(16) && overlayState == -1 && debugMode) {
                    fillProfileValues();
                    overlayState = 2;
                    opened = true;
                }
                handled = opened;
            }
            if (!handled) {
                switch (gameState) {
                    case 0:
                        // Startup waits for loadStep to go from -1 through 0 to 1, then hands
                        // over on the third frame. loadStep is reset to -1 for the next user of
                        // the counter.
                        if (loadStep > 0) {
                            loadSpriteRange(0, 0);
                            queueState(1, -1);
                            loadStep = -1;
                            break;
                        }
                        loadStep++;
                        break;
                    case 1:
                        updateLoading();
                        break;
                    case 2:
                        switch (subState) {
                            case 0:
                                // A saved game first asks through dialog 27 and sets soundOn to
                                // false. Answer 0 passes true to setSoundOn, and both paths end at
                                // sub-step 2.
                                if (hasSavedGame) {
                                    soundOn = false;
                                    openDialog(27);
                                    setState(2, 1);
                                    break;
                                }
                                setState(2, 2);
                                break;
                            case 1:
                                if (updateDialog()) {
                                    setSoundOn(yesNoChoice == 0);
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
                        // Loading runs one step per frame; loadStep is the current step.
                        if (loadStep == 0) {
                            // Palettes are reset to 0 on the first loading frame of every
                            // sub-step, before any text is wrapped for it.
                            titleFont.setPalette(0);
                            font.setPalette(0);
                            bigFont.setPalette(0);
                            switch (subState) {
                                case 2: {
                                    // Both metric buffers hold 250 entries, and arraycopy always
                                    // copies exactly 250. The arrays returned by wrapText must
                                    // therefore hold at least that many, or the copy throws.
                                    footerMetrics = new short[250];
                                    headerMetrics = new short[250];
                                    // A caption id of -1 means no header. In that case headerText
                                    // is null and headerMetrics stays all zero.
                                    int captionId = GameState.captionFor(currentLevel, mapCaption);
                                    headerText = captionId == -1 ? null : getString(captionId);
                                    if (headerText != null) {
                                        System.arraycopy(titleFont.wrapText(headerText, 220), 0, headerMetrics, 0,
                                                headerMetrics.length);
                                    }
                                    footerText = getString(getEffectTextId());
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
                                    headerText = getString(660);
                                    if (headerText != null) {
                                        System.arraycopy(titleFont.wrapText(headerText, 220), 0, headerMetrics, 0,
                                                headerMetrics.length);
                                    }
                                    // The footer id is offset by levelIndex. For example,
                                    // levelIndex 2 reads text 663.
                                    footerText = getString(661 + levelIndex);
                                    if (footerText != null) {
                                        System.arraycopy(bigFont.wrapText(footerText, 200), 0, footerMetrics, 0,
                                                footerMetrics.length);
                                    }
                                    barHeight = 120;
                                    break;
                                default:
                                    break;
                            }
                            // unloadAll runs at step 0 for every loading sub-step, after the
                            // caption text is prepared.
                            unloadAll();
                        }
                        switch (subState) {
                            case 0:
                                updateIntro();
                                break;
                            case 1:
                            case 8:
                                // Each case is one loading step, so heavy image loads are spread
                                // over frames. Steps 3 and 8 have no work but are still counted.
                                switch (loadStep) {
                                    case 0:
                                        altSprites = new FrameSet[15];
                                        shopFrames = new FrameSet[3];
                                        levelTileSets = new FrameSet[6];
                                        levelTileData = new byte[6][];
                                        altSprites[9] = loadImageFlagged("/16", 9, true);
                                        altSprites[12] = loadImageFlagged("/11", 12, false);
                                        altSprites[12].setPaletteAlpha(0, 102);
                                        disposeSprite(altSprites[12]);
                                        break;
                                    case 1: {
                                        int slot = currentLevel;
                                        // Level 5 reuses the assets for index 4, but they are
                                        // stored in slot 5. For example, levelTileSets[5] holds image
                                        // 4 from "/9", and levelTileData[5] holds entry 4 from "/10".
                                        int imageId = currentLevel == 5 ? 4 : currentLevel;
                                        for (int i = 0; i < 1; i++) {
                                            levelTileSets[slot] = loadImageFlagged("/9", imageId, true);
                                        }
                                        int entryId = currentLevel == 5 ? 4 : currentLevel;
                                        // Each openPack is matched by closePack after the entries
                                        // are read, and nothing else opens a pack in between.
                                        BaseCanvas.openPack("/10");
                                        for (int i = 0; i < 1; i++) {
                                            levelTileData[slot + i] = BaseCanvas.readPackEntry(entryId + i);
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
                                        if (subState == 1) {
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
                                        switch (subState) {
                                            case 1:
                                                if (currentLevel == 5) {
                                                    shopFrames[0] = loadImageFlagged("/18", 0, true);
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
                                    // Sub-step 1 uses chapterEvents[currentLevel] with both sizes set
                                    // to 5 + currentLevel; sub-step 8 uses chapterStarts[levelIndex].
                                    case 9:
                                        switch (subState) {
                                            case 1:
                                                if (!dirty) {
                                                    // With dirty false, targetX and targetY are set to
                                                    // -999 before the map is built.
                                                    targetX = -999;
                                                    targetY = -999;
                                                }
                                                currentMap = new WorldMap(chapterEvents[currentLevel], 5 + currentLevel,
                                                        5 + currentLevel);
                                                break;
                                            case 8:
                                                currentMap = new WorldMap(chapterStarts[levelIndex], levelIndex, levelIndex);
                                                break;
                                            default:
                                                break;
                                        }
                                        break;
                                    case 10:
                                        // Steps 10 to 13 must run in this order on the map created
                                        // at step 9: theme, then layers, then objects, then
                                        // initPathFinder.
                                        currentMap.loadTiles(WorldMap.loadTileSet(currentLevel),
                                                WorldMap.loadTileData(currentLevel));
                                        break;
                                    case 11:
                                        currentMap.loadSprites();
                                        if (altSprites != null) {
                                            // altSprites[6] is released once the layers are
                                            // loaded. A later step 2 of another load reloads it.
                                            altSprites[6] = null;
                                        }
                                        break;
                                    case 12:
                                        currentMap.loadScript();
                                        break;
                                    case 13:
                                        currentMap.initPathFinder();
                                        break;
                                    case 14:
                                        if (subState == 1) {
                                            taskRecords = new short[100][];
                                            questRecords = new short[100][];
                                            BaseCanvas.openPack("/47");
                                            byte[] data = BaseCanvas.readPackEntry(0);
                                            int mapCount = 0;
                                            int recordCount = 0;
                                            ByteReader reader = new ByteReader(data, false);
                                            // The data is a stream of tagged records. Tag 70 is
                                            // followed by 15 shorts and goes to taskRecords; tag 71
                                            // is followed by 18 shorts and goes to questRecords.
                                            // Any other tag reads no payload and is skipped as a
                                            // single byte. Each table has room for 100 records.
                                            while (!reader.atEnd()) {
                                                switch (reader.readUnsignedByte()) {
                                                    case 70: {
                                                        taskRecords[mapCount] = new short[15];
                                                        short[] record = taskRecords[mapCount];
                                                        for (int i = 0; i < 15; i++) {
                                                            record[i] = reader.readShort();
                                                        }
                                                        mapCount++;
                                                        break;
                                                    }
                                                    case 71: {
                                                        questRecords[recordCount] = new short[18];
                                                        short[] record = questRecords[recordCount];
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
                                            // Loaded once per activeQuestId. activeQuest entries 12
                                            // to 17 are record ids for the six slots, and -1
                                            // leaves a slot's questTasks entry null.
                                            if (activeQuest == null && activeQuestId != -1) {
                                                activeQuest = findQuest(activeQuestId);
                                                questTasks = new short[6][];
                                                for (int i = 0; i < 6; i++) {
                                                    if (activeQuest[i + 12] != -1) {
                                                        questTasks[i] = findTask(activeQuest[i + 12]);
                                                    }
                                                }
                                                // When activeQuest[2] is 1, field 12 of each slot
                                                // record is replaced by savedSpriteStates[i + 2][1], but
                                                // only if both savedSpriteStates entries for that slot are
                                                // set, that is, not -1.
                                                if (activeQuest[2] == 1) {
                                                    for (int i = 0; i < 6; i++) {
                                                        if (questTasks[i] != null && savedSpriteStates[i + 2][0] != -1
                                                                && savedSpriteStates[i + 2][1] != -1) {
                                                            questTasks[i][12] = (short) savedSpriteStates[i + 2][1];
                                                        }
                                                    }
                                                }
                                            }
                                            currentMap.syncEventSprites(1);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 2:
                                // unloadPending forces one extra unloadAll at the start of this load and
                                // is then cleared, so the reset happens once.
                                if (unloadPending) {
                                    unloadAll();
                                    unloadPending = false;
                                }
                                loadSpriteList(new int[] { 4, 1 }, false);
                                // miniGame.loadResources() runs on every step of this sub-step; step 2
                                // also loads the icon sprites before initScreen.
                                if (miniGame != null) {
                                    miniGame.loadResources();
                                    if (loadStep == 2) {
                                        loadItemIconSets();
                                    }
                                    initScreen(loadStep);
                                }
                                break;
                            case 3: {
                                // One rect buffer is reused by every frame-rect query in this
                                // sub-step.
                                int[] rect = new int[4];
                                switch (loadStep) {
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
                                                spriteGroup[i].playSequence(87);
                                            } else {
                                                spriteGroup[i] = new Sprite(altSprites[9], 0, 0, 0);
                                                spriteGroup[i].playSequence(i + 10);
                                            }
                                        }
                                        break;
                                    case 2:
                                        fontAlt = loadImageFlagged("/11", 12, false);
                                        fontAlt.setPaletteAlpha(0, 102);
                                        disposeSprite(fontAlt);
                                        break;
                                    case 3:
                                        // Each entry stores the centre of a module rectangle from
                                        // frame 14. For example, rect {10, 20, 30, 40} gives (25,
                                        // 40).
                                        gridY = new int[6][2];
                                        for (int i = 0; i < 6; i++) {
                                            backdrop.getPartRect(14, i, rect, 0);
                                            gridY[i][0] = rect[0] + (rect[2] >> 1);
                                            gridY[i][1] = rect[1] + (rect[3] >> 1);
                                        }
                                        break;
                                    case 4:
                                        // Frame 15 entries store the centre x but the top y of
                                        // each module, so these points sit on the top edge.
                                        gridX = new int[6][2];
                                        for (int i = 0; i < 6; i++) {
                                            backdrop.getPartRect(15, i, rect, 0);
                                            gridX[i][0] = rect[0] + (rect[2] >> 1);
                                            gridX[i][1] = rect[1];
                                        }
                                        break;
                                    case 5:
                                        // These sprites share the backdrop and images[5] frame
                                        // sets, so backdrop must already exist from step 0.
                                        cursorSprite = new Sprite(backdrop, 0, 0);
                                        hintSprite = new Sprite(backdrop, 0, 0, 0);
                                        mapCursor = new Sprite(images[5], 0, 0, 0);
                                        menuSprite = new Sprite(images[5], 0, 0, 0);
                                        pendingSprite = new Sprite(images[5], 0, 0, 0);
                                        break;
                                    case 6:
                                        board = new WorldMap(null, 11, 11);
                                        break;
                                    case 7:
                                        board.loadSprites();
                                        break;
                                    case 8:
                                        board.loadScript();
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            }
                            case 6:
                                switch (loadStep) {
                                    case 0:
                                        unloadAll();
                                        shopFrames = new FrameSet[3];
                                        break;
                                    case 1:
                                        shopFrames[2] = loadImageFlagged("/18", 2, true);
                                        break;
                                    case 3:
                                        shopFrames[1] = loadImageFlagged("/18", 1, true);
                                        break;
                                    case 4: {
                                        // isMalePlayer picks "/12" with frame set 6 or "/13" with
                                        // frame set 8; the cursor ball then loops sequence 5.
                                        FrameSet frameSet = loadImageFlagged(isMalePlayer() ? "/12" : "/13",
                                                isMalePlayer() ? 6 : 8, false);
                                        cursorBall = new Sprite(frameSet, 0, 0, 0);
                                        isMalePlayer();
                                        cursorBall.playSequence(5, -1);
                                        break;
                                    }
                                    case 6:
                                        BaseCanvas.openPack("/18");
                                        // itemPrices is read as an int array from pack entry 4 and
                                        // is required by step 9.
                                        itemPrices = (int[]) BaseCanvas.readPackObject(4);
                                        BaseCanvas.closePack();
                                        break;
                                    case 7:
                                        shopCursor = new Sprite(images[5], 0, 0, 0);
                                        shopCursor.play(10, -1, true);
                                        break;
                                    case 8:
                                        loadItemIconSets();
                                        break;
                                    case 9:
                                        // For each of the 87 units with a score of 0 or more and a
                                        // count above 0 at the current difficulty, a sprite is
                                        // made. A record is also added at a random position while
                                        // the list holds fewer than 150.
                                        clearQueue();
                                        entrySprites = new Sprite[87];
                                        itemIndexes = new int[87];
                                        for (int unit = 0; unit < 87; unit++) {
                                            if (itemPrices[unit] >= 0 && itemCounts[difficultyToIndex(gameMode)][unit] > 0) {
                                                itemIndexes[unit] = unit;
                                                entrySprites[unit] = new Sprite(getIcon(unit), 0, 0);
                                                entrySprites[unit].playSequence(toDisplayCode(unit));
                                                if (entries.size() < 150) {
                                                    int x = BaseCanvas.randomRange(0, 200);
                                                    int y = BaseCanvas.randomRange(0, 150);
                                                    int variant = BaseCanvas.randomRange(0, 2);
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
                                                        int otherIndex = indexOfTracked(other[0]);
                                                        bounds[0] = other[2];
                                                        bounds[1] = other[4];
                                                        Sprite otherSprite = entrySprites[otherIndex];
                                                        bounds[2] = otherSprite.frames.getFrameWidth(otherSprite.getCurrentFrameId());
                                                        bounds[3] = getTrackedFrameHeight(other[0]);
                                                        // The overlap test uses the other record's x and y,
                                                        // the width of its current frame, and getTrackedFrameHeight
                                                        // as the height. Each hit pushes depth below that
                                                        // record. For example, an overlap at depth 0 with
                                                        // health 12 gives -12, and a later overlap at -12
                                                        // with health 8 gives -20. Records are visited in
                                                        // list order.
                                                        if (containsPoint(bounds, x, y) && other[3] <= depth) {
                                                            depth = other[3] - getTrackedFrameHeight(other[0]);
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
                                initScreen(loadStep);
                                switch (loadStep) {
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
                        // The load finishes once the step count has passed lastLoadStep and
                        // sprites[6] has finished. With waitKeyAfterLoad set, the queued state waits for
                        // action 4; meanwhile later steps match no case and do nothing.
                        if (loadStep > lastLoadStep && sprites[6].isFinished()) {
                            if (!waitKeyAfterLoad || isActionPressed(4)) {
                                queueState(nextState, nextSubState);
                            }
                            lastTrack = -1;
                        }
                        loadStep++;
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
                        switch (subState) {
                            case 0: {
                                // The list length leaves out 39 unless freePlayShown is set, 41 unless
                                // canContinue is set, and 682 always. For example, 7 entries with
                                // freePlayShown true and canContinue false give 5. Each of these ids must
                                // appear exactly once, or the count will not match the array.
                                int length = mainMenuItems.length;
                                if (!freePlayShown) {
                                    length--;
                                }
                                if (!canContinue) {
                                    length--;
                                }
                                length--;
                                int[] items = new int[length];
                                int count = 0;
                                for (int i = 0; i < mainMenuItems.length; i++) {
                                    if ((freePlayShown || mainMenuItems[i] != 39) && (canContinue || mainMenuItems[i] != 41)
                                            && mainMenuItems[i] != 682) {
                                        items[count] = mainMenuItems[i];
                                        // For entry 41, the scrolling label is laid out. clipX is
                                        // 18 pixels right of the entry's module rectangle, the
                                        // label starts 100 pixels right of clipX, and labelWidth
                                        // is its measured width.
                                        if (items[count] == 41) {
                                            int[] rect = new int[4];
                                            fontGroup[2].getFrameRect(rect, 8 + count * 3, 0, 0, 0);
                                            clipX = rect[0] + 18;
                                            labelX = clipX + 100;
                                            font.measure(getString(items[count]));
                                            labelWidth = FrameSet.lastWidth;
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
                                setState(5, 1);
                                break;
                            }
                            case 1: {
                                // Secret key sequences; the first one toggles the debug menu.
                                int matchedSequence = -1;
                                // A correct key advances a sequence, and any other key resets it.
                                // A completed sequence reports its index and restarts, so a later
                                // sequence completing in the same frame overrides an earlier one.
                                for (int seq = 0; seq < keySequences.length; seq++) {
                                    if (BaseCanvas.isKeyPressed(keySequences[seq][sequenceIndex[seq]])) {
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
                                        debugMode = !debugMode;
                                        if (debugMode) {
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
                                int visibleRows = 10 < itemIds.length ? 10 : itemIds.length;
                                boolean selected = false;
                                navigation: {
                                    if (isActionPressed(1)) {
                                        if (cursorIndex >= itemIds.length - 1) {
                                            break navigation;
                                        }
                                        cursorIndex++;
                                        // Moving down picks sequence 1 plus the visible row,
                                        // capped at the last row. For example, with 10 visible
                                        // rows and listOffset 0, cursorIndex 3 gives 4, and
                                        // cursorIndex 10 gives 10 rather than 11.
                                        int frame = 1 + (cursorIndex - listOffset >= visibleRows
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
                                                ? (cursorIndex - listOffset) % visibleRows : 0);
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
                                            gameMode = 4;
                                            if (hardModeUnlocked) {
                                                int[] saveItems = new int[2];
                                                // The two submenu ids depend on hardMode: true gives
                                                // [677, 673], and false gives [673, 678]. Entry 673
                                                // starts the game; the other entry leads to the
                                                // reset prompt.
                                                saveItems[0] = !hardMode ? 673 : 677;
                                                saveItems[1] = hardMode ? 673 : 678;
                                                setMenuItems(saveItems);
                                                setState(5, 7);
                                                break;
                                            }
                                            // The start path is chosen by menuPath: 4 when
                                            // isNameEmpty returns true, otherwise 6. State 5,
                                            // sub-step 6 then carries it out.
                                            if (isNameEmpty()) {
                                                menuPath = 4;
                                                queueState(5, 6);
                                                break;
                                            }
                                            menuPath = 6;
                                            queueState(5, 6);
                                            break;
                                        case 39:
                                            gameMode = 0;
                                            // With hasBonus set, level 4 is chosen, and
                                            // menuPath 5 starts that entry unless the name is
                                            // empty.
                                            if (hasBonus) {
                                                currentLevel = 4;
                                            }
                                            if (isNameEmpty()) {
                                                menuPath = 4;
                                            } else if (hasBonus) {
                                                menuPath = 5;
                                            } else {
                                                menuPath = 0;
                                            }
                                            queueState(5, 6);
                                            break;
                                        case 41:
                                            menuPath = 2;
                                            queueState(5, 6);
                                            break;
                                        case 42:
                                            cursorIndex = 0;
                                            showHelpPage(helpPages[cursorIndex]);
                                            queueState(5, 3);
                                            break;
                                        case 43: {
                                            String version = BaseCanvas.midlet.getAppProperty("MIDlet-Version");
                                            String template = getString(75);
                                            // The app version replaces the first "{V}" in text 75.
                                            // Texts 76 to 124 follow, one per line. The template
                                            // must contain "{V}", or indexOf returns -1 and
                                            // substring throws.
                                            int markerIndex = template.indexOf("{V}");
                                            StringBuffer buffer = new StringBuffer(5000)
                                                    .append(template.substring(0, markerIndex)).append(version)
                                                    .append(template.substring(markerIndex + 3, template.length()))
                                                    .append('\n');
                                            for (int line = 76; line < 125; line++) {
                                                buffer.append('\n').append(getString(line));
                                            }
                                            creditsText = buffer.toString();
                                            creditsMetrics = bigFont.wrapText(creditsText, 240);
                                            // The credits start 260 pixels down. scrollLimit is
                                            // the per-frame speed, starting at -3, and scrollStep
                                            // is the height of one text line plus its gap.
                                            scrollOffset = 260;
                                            scrollLimit = -3;
                                            scrollStep = bigFont.lineGap() + bigFont.fontHeight();
                                            setSoftKeys(-1, 24);
                                            queueState(5, 4);
                                            break;
                                        }
                                        case 44:
                                            menuPath = 1;
                                            setupDialog(55, true, true);
                                            queueState(5, 6);
                                            break;
                                        case 45: {
                                            cursorIndex = 0;
                                            resetConfirmOpen = false;
                                            settingsLabels = new String[2];
                                            int widest = 0;
                                            for (int i = 0; i < 2; i++) {
                                                settingsLabels[i] = getSettingLabel(i);
                                                font.measure(settingsLabels[i]);
                                                int width = FrameSet.lastWidth;
                                                widest = width > widest ? width : widest;
                                            }
                                            // The widest label is centred in 240 pixels;
                                            // subtraction binds tighter than the shift, so a
                                            // widest label of 100 gives (240 - 100) >> 1, which is
                                            // 70.
                                            settingsX = 240 - widest >> 1;
                                            queueState(5, 2);
                                            break;
                                        }
                                        case 682:
                                            menuPath = 9;
                                            queueState(5, 6);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                break;
                            }
                            case 2:
                                updateSettings();
                                break;
                            case 3:
                                handleHelpNav(true);
                                break;
                            case 4:
                                if (isActionPressed(6)) {
                                    creditsText = null;
                                    creditsMetrics = null;
                                    setState(5, 0);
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
                                // a level, opens a dialog or continues the game; menuPath 3 and
                                // 7 do nothing.
                                switch (menuPath) {
                                    case 0:
                                        startLevel(10, 9, 0, 3, false, false);
                                        break;
                                    case 1:
                                        if (updateDialog()) {
                                            if (yesNoChoice == 0) {
                                                saveAndExit();
                                            } else {
                                                queueState(5, 0);
                                            }
                                        }
                                        break;
                                    case 2:
                                        openMoreGames();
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
                                        // Path 9 prepares extras, marks extrasOpened, saves and calls
                                        // Session.start before going to state 11, in that order.
                                        prepareExtras();
                                        extrasOpened = true;
                                        saveGame();
                                        Session.start();
                                        queueState(11, -1);
                                        introReady = false;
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
                                    // Entry 673 starts with menuPath 8. Any other entry asks
                                    // for confirmation with dialog 587 and goes to sub-step 8.
                                    if (itemIds[cursorIndex] == 673) {
                                        menuPath = 8;
                                        queueState(5, 6);
                                    } else {
                                        openDialog(587);
                                        queueState(5, 8);
                                    }
                                }
                                break;
                            case 8:
                                if (updateDialog()) {
                                    if (yesNoChoice == 0) {
                                        // On yes, hardMode flips, and progress is cleared and reset
                                        // to defaults. hardModeUnlocked, the new hardMode and mapTipPending are
                                        // restored after the reset, and then saved. Answer 1
                                        // returns to the submenu; other answers do nothing.
                                        hardMode = !hardMode;
                                        // These settings survive the progress reset.
                                        boolean savedHardModeUnlocked = hardModeUnlocked;
                                        boolean savedHardMode = hardMode;
                                        boolean savedMapTipPending = mapTipPending;
                                        resetProgress();
                                        loadRecordTable();
                                        hardModeUnlocked = savedHardModeUnlocked;
                                        hardMode = savedHardMode;
                                        mapTipPending = savedMapTipPending;
                                        saveGame();
                                        menuPath = 8;
                                        queueState(5, 6);
                                    } else if (yesNoChoice == 1) {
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
                        updateTurn();
                        break;
                    case 7:
                        updateMiniGame();
                        break;
                    case 8:
                        updateShop();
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
                        switch (subState) {
                            case 0:
                                // Sets up the result screen once. Headline size gets 10 pixels of
                                // padding each way, tutorialDone is set only when pendingCategory and
                                // pendingId are both -1, and the info panel is cleared before
                                // sub-step 1.
                                setupEffect(4, levelIndex, -1, 0, 0, 0);
                                clearResultInput();
                                headline = getStringById(levelIndex);
                                bigFont.measure(headline);
                                headlineWidth = FrameSet.lastWidth + 10;
                                headlineHeight = bigFont.fontHeight() + 10;
                                setState(13, 1);
                                playEffect(roomOrder[levelIndex], -1);
                                tutorialDone = pendingCategory == -1 && pendingId == -1;
                                infoText = null;
                                infoHeight = 0;
                                bannerTarget = 0;
                                infoIndex = -1;
                                hintArrow = new Sprite(images[5], 0, 0, 0);
                                cursorIcon = new Sprite(images[8], 0, 0, 0);
                                cursorIcon.playSequence(81, -1);
                                // fall through: the result screen is updated in the same frame
                            case 1:
                                updateResult();
                                break;
                            case 2:
                                updateResultExit();
                                break;
                            case 3:
                                updateResultIdle();
                                break;
                            case 4:
                                // Action 4 continues the game from this step.
                                if (isActionPressed(4)) {
                                    openMoreGames();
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

  /*
   * Draws every screen of a 240x320 game canvas from shared static state, and turns an image into a
   * pixel array with one colour keyed out as transparent. paintScene first picks a scene by
   * gameState and a variant by subState. It then draws an overlay chosen by overlayState, or by
   * menuState when overlayState is 0. Soft-key labels chosen by leftSoftKey and rightSoftKey are drawn last,
   * on top of everything. Many of its branches also advance sprite animations, so each repaint moves
   * them on by one frame. loadImagePixels fills imagePixels, imageWidth and imageHeight and resets
   * cachedScaleWidth and cachedScaleHeight, so callers must load before reading those fields.
   */
  /**
   * Draws in a fixed back-to-front order: the scene for gameState, then paintDialog2, then the
   * overlay, then the music marker, then the soft keys. Anchors are given per branch through
   * setSoftKeys, and a later call in the same frame overrides an earlier one. Text anchors are MIDP
   * Graphics flags, for example 17 is TOP|HCENTER, 0x21 is BOTTOM|HCENTER, 0x3 is HCENTER|VCENTER,
   * 36 is BOTTOM|LEFT and 40 is BOTTOM|RIGHT.
   */
  private static void paintScene(Graphics g)
  {
    switch (gameState) {
      case 0:
        g.setColor(0);

        g.fillRect(0, 0, 240, 320);
        break;

      case 1:
        g.setColor(0xffffff);

        g.fillRect(0, 0, 240, 320);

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
            titleFont.setPalette(2);
            titleFont.drawLines(g, headerText, headerMetrics, 120, 27,
                0, -1, Graphics.HCENTER | Graphics.VCENTER, -1);

            drawPanel(g, 10, 182 - barHeight, 220, barHeight);

            images[5].drawFrame(g, 152, 60, 182, 0);

            GameState.hudIcons.drawFrame(g, 1, 45, 270, 0);

            GameState.levelIcons.drawFrame(g, GameState.levelIndex + 42, 45, 270, 0);

            // alternate between the footer text and the board status every two seconds
            final long now;
            // Phase 0 moves to 1 only after two seconds and only if the board reports a status;
            // phase 1 always returns to 0 after two seconds. Example: with miniGame.isLoaded()
            // false, the footer stays up no matter how much time passes.
            if (((now = System.currentTimeMillis()) - blinkTime) >= 2000L &&
                (blinkPhase == 1 || (blinkPhase == 0 && miniGame.isLoaded()))) {
              blinkPhase = (blinkPhase + 1) % 2;
              blinkTime = now;
            }

            switch (blinkPhase) {
              case 0:
                bigFont.setPalette(0);

                bigFont.drawLines(g, footerText, footerMetrics, 120,
                    182 - (barHeight >> 1), 0, -1, Graphics.HCENTER | Graphics.VCENTER, -1);
                break;
              case 1:
                miniGame.drawOverlay(g, 120, 182 - (barHeight >> 1));
                break;
            }
            break;
          case 8:
            titleFont.setPalette(2);
            titleFont.drawLines(g, headerText, headerMetrics, 120, 27,
                0, -1, Graphics.HCENTER | Graphics.VCENTER, -1);

            drawPanel(g, 10, 182 - barHeight, 220, barHeight);

            images[5].drawFrame(g, 152, 60, 182, 0);

            altSprites[12].drawFrame(g, 1, 45, 270, 0);

            altSprites[9].drawFrame(g, 42 + levelIndex, 45, 270, 0);

            bigFont.setPalette(0);

            bigFont.drawLines(g, footerText, footerMetrics, 120,
                182 - (barHeight >> 1), 0, -1, Graphics.HCENTER | Graphics.VCENTER, -1);
            break;
        }

        // sprites[6] is repositioned and stepped on every repaint, so its isFinished() test below
        // turns true only after enough frames have been drawn.
        images[6].drawFrame(g, 2, 0, 280, 0);

        sprites[6].setPosition(0, 280);

        sprites[6].paint(g, 0, 0);

        sprites[6].update();

        bigFont.setPalette(1);

        // The blinking prompt replaces the wave text only when waitKeyAfterLoad is set, loadStep has passed
        // lastLoadStep and the sprite animation has ended.
        if (waitKeyAfterLoad && loadStep > lastLoadStep && sprites[6].isFinished()) {
          // frameCount % 15 > 7 holds for remainders 8 to 14, so the text shows for 7 of every 15
          // frames.
          if (frameCount % 15 > 7)
            bigFont.drawString(g, getString(29), 120, 280 - font.fontHeight(), Graphics.HCENTER | Graphics.VCENTER);
        } else {
          drawWaveText(g, bigFont, getString(36), 120,
              280 - font.fontHeight(), 1, Graphics.HCENTER | Graphics.VCENTER);
        }
        bigFont.setPalette(0);

        setSoftKeys(-1, -1);
        break;

      case 4:
        fontGroup[0].drawFrame(g, 0, 0, 0, 0);

        if (frameCount % 15 > 7) {
          bigFont.setPalette(1);
          bigFont.drawString(g, getString(29), 120, 295, Graphics.HCENTER | Graphics.BOTTOM);
          bigFont.setPalette(0);
        }
        break;

      case 5:
        // Counts repaints while gameState is 5, whatever the subState.
        tickCounter++;
        switch (subState) {
          case 2:
            drawHud(g);
            paintSettings(g);
            break;

          case 3:
            drawHud(g);
            paintHelp(g);

            setSoftKeys(-1, 24);
            break;

          case 4:
            drawHud(g);
            // scrolling credits: skip the lines that have already left the top of the panel
            int panelTop = 53;
            int skipLines, visibleTop;
            // skipLines is how many whole lines lie above the panel top at y 53. Example:
            // scrollOffset 13 and scrollStep 20 give (53 - 13) / 20 = 2 lines skipped.
            skipLines = ((visibleTop = BaseCanvas.max(panelTop, scrollOffset)) - scrollOffset) / scrollStep;
            // In the same example, lastLine = (260 - 13) / 20 = 12.
            int lastLine = (260 - scrollOffset) / scrollStep;
            // drawY is the y of the first line drawn. With scrollOffset 13 it is 53 + (20 - 40 %
            // 20) = 73. With scrollOffset 60 it is 60 + 20 = 80.
            int drawY = visibleTop > panelTop ? scrollOffset + scrollStep
                : visibleTop + (scrollStep - (panelTop - scrollOffset) % scrollStep);

            titleFont.drawString(g, getString(43), 120, 10, Graphics.HCENTER | Graphics.TOP);

            drawFramedPanel(g, 0, panelTop, 240, 232,
                0, 0x9f000000);

            g.setClip(0, 63, 240, 202);

            // The offset moves by scrollLimit each frame. Once more lines are skipped than
            // creditsMetrics[0], it jumps back to 260 and the text restarts from the bottom.
            scrollOffset += scrollLimit;
            if (skipLines > creditsMetrics[0])
              scrollOffset = 260;

            bigFont.setPalette(0);
            // skipLines and lastLine - skipLines are passed as the range of lines to draw, so only
            // lines inside the clipped panel are rendered.
            bigFont.drawLines(g, creditsText, creditsMetrics, 120,
                drawY, skipLines, lastLine - skipLines, Graphics.HCENTER | Graphics.TOP, -1);

            g.setClip(0, 0, 240, 320);

            setSoftKeys(-1, 24);
            break;

          case 7:
            drawHud(g);
            titleFont.setPalette(0);

            titleFont.drawString(
                g,
                titleFont.wrap(getString(51),
                    230), 120,
                10, Graphics.HCENTER | Graphics.TOP);

            paintOptions(g);

            setSoftKeys(25, 24);
            break;

          case 8:
            drawHud(g);
            paintDialog(g);
            break;

          case 6:
            if (menuPath != 8) {
              fontGroup[1].drawFrame(g, 36, 0, 0, 0);

              fontGroup[1].drawFrame(g, 37, 0, 0, 0);

              paintItems(g);

              if (menuPath == 1)
                paintDialog(g);
            } else {
              drawHud(g);
            }
            break;

          case 1:
            fontGroup[1].drawFrame(g, 36, 0, 0, 0);

            fontGroup[1].drawFrame(g, 37, 0, 0, 0);

            paintItems(g);
            if (subState == 6 && menuPath == 1)
              paintDialog(g);

            setSoftKeys(25, -1);
            break;
        }
        // subState 6 and 8 always end with no soft keys, overriding any anchor set inside the
        // switch above.
        switch (subState) {
          case 6:
          case 8:
            setSoftKeys(-1, -1);
            break;
        }
        break;

      case 7:
        if (miniGame != null) {
          miniGame.paint(g);

          GameState.paintHud(g);

          GameState.paintEffects(g);
        }
        break;

      case 6:
        currentMap.draw(g);
        switch (subState) {
          case 2:
            drawTransitionMask(g);
            break;
        }
        // The soft keys appear only while the dialog is idle. The left key is shown only if
        // activeQuest exists.
        if (subState == 1 && currentMap.inputEnabled)
          setSoftKeys((activeQuest == null) ? -1 : 23,
              61);
        else
          setSoftKeys(-1, -1);
        break;

      case 8:
        switch (subState) {
          case 0:
          case 1:
            // Cells are drawn in grid coordinates, and the translation is undone after the loop so
            // the status and soft keys keep screen coordinates.
            // The backdrop first: the layout's rows do not cover the screen above and left of them.
            drawHud(g);
            g.translate(-viewX, -viewY);

            shopFrames[2].drawFrame(g, layoutAnim, 0, 0, 0);

            int cellIndex = 0;
            boolean showPrices = (shopMode == 0);

            for (int i = 0; i < rowCount; i++) {
              // cellX (from rowRects[i][0]) is the x coordinate, stepping 50 px per column, and
              // cellY is the y.
              int cellY = rowRects[i][1], cellX = rowRects[i][0];

              for (int j = 0; j < columnCount; j++) {
                int unit = slotItems[i][j];

                Sprite cellSprite = slotSprites[i][j];

                // An empty cell has a negative value. It draws no sprite or label, but if it is
                // selected the cursor still appears, with a height offset of 0.
                int spriteHeight = (unit >= 0) ? cellSprite.getFrameHeight() : 0;
                int raiseX = 0, raiseY = 0;
                // the selected cell is drawn slightly raised
                if (cellIndex == cursor) {
                  raiseX += 3;
                  raiseY -= 3;
                }
                if (unit >= 0) {
                  cellSprite.setPosition((cellX + raiseX), (cellY + raiseY));

                  cellSprite.paint(g, 0, 0);

                  cellSprite.update();
                  if (showPrices)
                    shopFrames[2].drawFrame(g, 1, cellX, cellY, 0);
                }
                if (cellIndex == cursor) {
                  // The cursor sits above the cell, lifted by the sprite height. It is not shifted
                  // by the raise offset.
                  shopCursor.setPosition(cellX, (cellY - spriteHeight));
                  shopCursor.paint(g, 0, 0);

                  shopCursor.update();
                }
                if (unit >= 0) {
                  if (showPrices)
                    shopFrames[2].drawFrame(g, (cellIndex == cursor) ? 3 : 1,
                        cellX, cellY, 0);
                  else
                    shopFrames[2].drawFrame(g, (cellIndex == cursor) ? 4 : 2,
                        cellX, cellY, 0);
                  bigFont.setPalette((cellIndex == cursor) ? 2 : 0);

                  // With showPrices (shopMode 0) the label is itemPrices[unit], shifted 8 px left.
                  // Otherwise it is " x " followed by itemCounts[0][unit]. In both cases it is drawn
                  // 8 px below the cell origin.
                  bigFont.drawString(g, showPrices ? String.valueOf(itemPrices[unit]) :
                      (" x " + itemCounts[0][unit]), cellX +
                      (showPrices ? -8 : 0), cellY + 8, Graphics.HCENTER | Graphics.TOP);
                }
                cellX += 50;
                cellIndex++;
              }
            }
            g.translate(viewX, viewY);

            drawCounter(g);
            break;

          case 2:
            shopFrames[1].drawFrame(g, 0, 0, 0, 0);

            cursorBall.setPosition(120, 103);
            cursorBall.paint(g, 0, 0);
            cursorBall.update();

            drawEntries(g);
            break;
        }

        setSoftKeys(-1, 24);
        break;

      case 9:
        backdrop.drawFrame(g, 0, 0, 0, 0);

        hintSprite.paint(g, 0, 0);

        hintSprite.update();

        cursorSprite.paint(g, 0, 0);

        cursorSprite.update();
        // There are six map slots. Unlocked slots show the animated menuSprite at gridX; locked
        // slots show frame 1 of fontAlt plus that slot's own sprite.
        for (int i = 0; i < 6; i++) {
          if (unlocked[i]) {
            menuSprite.setPosition(gridX[i][0], gridX[i][1]);
            menuSprite.paint(g, 0, 0);

            menuSprite.update();
          } else {
            fontAlt.drawFrame(g, 1, gridX[i][0], gridX[i][1], 0);

            spriteGroup[i].setPosition(gridX[i][0], gridX[i][1]);
            spriteGroup[i].paint(g, 0, 0);

            spriteGroup[i].update();
          }
        }
        // The pending marker is shown only on difficulty 0 with a chosen finalIndex. It sits 40 px
        // below the slot's gridY point.
        if (gameMode == 0 && finalIndex != -1) {
          pendingSprite.setPosition(gridY[finalIndex][0],
              gridY[finalIndex][1] + 40);

          pendingSprite.paint(g, 0, 0);

          pendingSprite.update();
        }
        switch (subState) {
          case 0:
            setSoftKeys(-1, -1);
            break;
          case 1:
            // cursor coordinates are kept in 8-bit fixed point
            mapCursor.setPosition(cursorXFixed >> FIX_SHIFT, cursorYFixed >> FIX_SHIFT);
            mapCursor.paint(g, 0, 0);

            mapCursor.update();

            setSoftKeys(25, 24);
            break;

          case 3:
            drawTransitionMask(g);
            setSoftKeys(-1, -1);
            break;

          case 11:
            board.drawMessages(g);
            setSoftKeys(-1, -1);
            break;
        }
        break;

      case 11:
        IntroScreen.paint(g);
        break;

      case 12:
        paintNameEntry(g);
        switch (subState) {
          case 1:
            if (!genderConfirmed) {
              frameSprite.paint(g, 0, 0);

              frameSprite.update();
            }

            font.setPalette(0);

            font.drawString(g, getString(617), 120, 5, Graphics.HCENTER | Graphics.TOP);

            // The left key is shown only until genderConfirmed becomes true.
            setSoftKeys(genderConfirmed ? -1 : 25, 24);
            break;

          case 2:
            paintKeyboard(g, 10, 200);

            int nameY = 175 - nameOffset;
            int nameX = 120;

            // Uses the same 7-of-15-frame blink as the prompts.
            boolean dashVisible = (frameCount % 15 > 7);

            String name = new String(nameChars, 0, nameLength);

            bigFont.measure(name);
            int nameWidth = FrameSet.lastWidth;

            bigFont.setPalette(2);

            bigFont.drawString(g, name, nameX, nameY, Graphics.HCENTER | Graphics.TOP);

            // The dash is drawn only while fewer than 8 characters are entered. For a non-empty
            // name it is TOP|LEFT at the right edge of the centred name; for an empty name it is
            // TOP|HCENTER at x 120.
            if (dashVisible && nameLength < 8)
              bigFont.drawString(g, "-", nameX + (nameWidth >> 1), nameY, Graphics.TOP |
                  ((nameWidth != 0) ? Graphics.LEFT : Graphics.HCENTER));

            font.setPalette(0);

            font.drawString(g, getString(618), 120, 5, Graphics.HCENTER | Graphics.TOP);

            // The right key stays fixed, while the left key appears only once hasNameChars() is
            // true.
            setSoftKeys(hasNameChars() ? 666 : -1, 24);
            break;
        }
        break;

      case 13:
        if (subState != 4) {
          currentMap.draw(g);

          // Shift binds looser than subtraction, so x is (240 - headlineWidth) >> 1. Example:
          // width 100 gives x 70, which centres the panel.
          drawPanel(g, 240 - headlineWidth >> 1, 13 - (headlineHeight >> 1),
              headlineWidth, headlineHeight);

          bigFont.setPalette(2);

          bigFont.drawString(g, headline, 120, 13, Graphics.HCENTER | Graphics.VCENTER);
        }
        switch (subState) {
          case 1:
            if (infoIndex != -1) {
              hintArrow.paint(g, 0, 0);

              hintArrow.update();

              font.setPalette(1);

              font.drawString(g, labelText, hintTextX, hintTextY, hintAnchor);

              font.setPalette(0);
            }
            // The info panel is centred on y 275. Its text is drawn only when infoText is non-null
            // and the panel height is exactly 40.
            if (!isModalDialogOpen() && infoHeight != 0) {
              drawPanel(g, 0, 275 - (infoHeight >> 1),
                  240, infoHeight);

              if (infoText != null &&
                  infoHeight == 40) {
                bigFont.setPalette(2);

                bigFont.drawString(g, infoText, 120, 260, Graphics.HCENTER | Graphics.TOP);

                bigFont.setPalette(0);

                bigFont.drawString(g, message, textScrollX, 278, Graphics.LEFT | Graphics.TOP);
              }
            }
            break;
          case 2:
            drawTransitionMask(g);
            break;

          case 4:
            drawHud(g);

            bigFont.setPalette(0);

            bigFont.drawString(
                g,
                bigFont.wrap(getString(616),
                    220), 120,
                160, Graphics.HCENTER | Graphics.VCENTER);

            if (frameCount % 15 > 7) {
              bigFont.setPalette(1);
              bigFont.drawString(g, getString(29), 120, 295, Graphics.HCENTER | Graphics.BOTTOM);
            }
            bigFont.setPalette(0);
            break;
        }
        if (subState == 1 &&
            currentMap.inputEnabled) {
          boolean hasUnits = false;
          // Scans the first 87 counts in itemCounts[0]; any positive count enables the left icon
          // key (40).
          for (int i = 0; i < 87; i++) {
            if (itemCounts[0][i] > 0) {
              hasUnits = true;
              break;
            }
          }
          setSoftKeys(hasUnits ? 40 : -1, 61);
        } else {
          setSoftKeys(-1, -1);
        }
        break;
    }
    paintDialog2(g);
    switch (overlayState) {
      case 0:
        // menuState is consulted only when overlayState is 0.
        if (menuState != 0) {
          refreshPending = false;
          switch (menuState) {
            case 1:
              paintOptions(g);
              setSoftKeys(25, 24);
              break;
            case 2:
              paintSettings(g);
              setSoftKeys(25, 24);
              break;
            case 3:
              paintHelp(g);
              break;
            case 4:
              // Case 4 falls through into case 5, so after the dialog is painted the soft keys are
              // cleared as well.
              paintDialog(g);
            case 5:
              setSoftKeys(-1, -1);
              break;
          }
          refreshPending = true;
        }
        break;
      case 1:
        drawQuestPanel(g);
        break;
      case 2:
        drawProfile(g);
        break;
    }

    // The marker is drawn only when debugMode is set and font is non-null.
    if (debugMode &&
        font != null) {
      font.drawString(g, "\\1*\\0", 230, 10, Graphics.HCENTER | Graphics.VCENTER);
    }

    // soft key labels
    if (isModalDialogOpen() || dialogActive ||
        font == null)
      return;
    bigFont.setPalette(1);
    // -1 draws nothing, 23 draws iconSprite[0] and 40 draws cursorIcon. Any other value is treated
    // as a string id and drawn bottom-left.
    switch (leftSoftKey) {
      case -1:
        break;

      case 23:
        iconSprite[0].setPosition(3, 318);

        iconSprite[0].paint(g, 0, 0);

        iconSprite[0].update();
        break;

      case 40:
        cursorIcon.setPosition(12, 316);

        cursorIcon.paint(g, 0, 0);

        cursorIcon.update();
        break;

      default:
        bigFont.drawString(g, getString(leftSoftKey), 3, 318,
            Graphics.LEFT | Graphics.BOTTOM);
        break;
    }
    // 26 and 61 draw the animated okButton bottom-right. Any other value except -1 is drawn as a
    // string bottom-right.
    switch (rightSoftKey) {
      case -1:
        break;

      case 26:
      case 61:
        okButton.setPosition(237, 318);

        okButton.paint(g, 0, 0);

        okButton.update();
        break;

      default:
        bigFont.drawString(g, getString(rightSoftKey), 237,
            318, Graphics.RIGHT | Graphics.BOTTOM);
        break;
    }
  }

  static void loadImagePixels(Image image) {
    // The reference to the previous pixel array is dropped before the new one is allocated, and
    // cachedScaleWidth and cachedScaleHeight go back to 0.
    imagePixels = null;
    cachedScaleHeight = cachedScaleWidth = 0;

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

  /*
   * Holds the game's shared screen state in static fields and steps it one call at a time.
   * updateLoading and updateIntro each run one step per call, picked by loadStep: reading the save
   * record, then fonts, images, sounds and other resources. gameState and subState pick the active
   * screen, and queueState lets a change wait until applyQueuedState runs. The drawing helpers
   * resample imagePixels into a cached buffer, animate a closing rectangle mask, make text ripple,
   * and cycle five palette-tinted bubbles. updateGameplay moves a world-map cursor in 8-bit fixed
   * point between linked levels and starts a level after the transition closes.
   */
	/**
	 * Number of fractional bits for the fixed-point positions and scale steps, so 1.0 is stored as
	 * 256.
	 */
	private static final int FIX_SHIFT = 8;

	/**
	 * Nearest-neighbour scales the imageWidth by imageHeight pixels in imagePixels to w by h and
	 * draws them. Output is capped at 240 by 320, and anchor bits 8/1 and 0x20/2 select
	 * right/centre and bottom/centre as in MIDP Graphics. The scaled pixels are cached in
	 * scaledPixels, so resampling happens only when w or h differs from the previous call.
	 */
	public static void drawScaled(Graphics graphics, int x, int y, int w, int h, int anchor) {
		int[] pixels;
		// A zero width or height draws nothing.
		if( w == 0 || h == 0 )
			pixels = null;
		else {
			if( w != cachedScaleWidth || h != cachedScaleHeight ) {
				if( scaledPixels == null || w != cachedScaleWidth || h != cachedScaleHeight ) {
					cachedScaleWidth = w;
					cachedScaleHeight = h;
					scaledWidth = BaseCanvas.min( cachedScaleWidth, 240 );
					scaledHeight = BaseCanvas.min( cachedScaleHeight, 320 );
					scaledArea = scaledWidth * scaledHeight;
					// The buffer only grows. A smaller size reuses the existing array and fills
					// just its first scaledArea entries.
					if( scaledPixels == null || scaledArea > scaledPixels.length ) {
						scaledPixels = null;
						scaledPixels = new int[ scaledArea ];
					}
				}
				// Source pixels advanced per output pixel, in fixed point. For example, imageWidth
				// 120 drawn at width 240 gives (120 << 8) / 240 = 128, which is half a source
				// pixel per column.
				fixedStepX = ( imageWidth << FIX_SHIFT ) / cachedScaleWidth;
				fixedStepY = ( imageHeight << FIX_SHIFT ) / cachedScaleHeight;
				int offX = 0;
				int offY = 0;
				// When the requested size exceeds the cap, this offset picks which part of the
				// full-size result is kept. For example, w = 300 keeps columns 60 to 299 when
				// right-anchored, or 30 to 269 when centred.
				if( (anchor & 8) != 0 )
					offX = w - scaledWidth;
				else if( ( anchor & 1 ) != 0 )
					offX = w - scaledWidth >> 1;
				if( (anchor & 0x20) != 0 )
					offY = h - scaledHeight;
				else if( ( anchor & 2 ) != 0 )
					offY = h - scaledHeight >> 1;
				// Turns the kept region's destination offset into a starting source column and
				// row.
				final int srcX0 = ( offX * imageWidth) / cachedScaleWidth;
				final int srcY0 = ( offY * imageHeight ) / cachedScaleHeight;
				int dst = 0;
				int fy = 0;
				// Walks the output row by row; the whole part of fy (fy >> 8) selects the source
				// row and fx selects the source column.
				while( dst < scaledArea ) {
					final int rowBase = ( srcY0 + ( fy >> FIX_SHIFT ) ) * imageWidth;
					int col = 0;
					int fx = 0;
					while( col < scaledWidth ) {
						scaledPixels[ dst + col ] = imagePixels[ rowBase + srcX0 + ( fx >> FIX_SHIFT ) ];
						++col;
						fx += fixedStepX;
					}
					dst += scaledWidth;
					fy += fixedStepY;
				}
			}
			pixels = scaledPixels;
		}
		if( pixels == null )
			return;
		// The anchor is applied here by hand, so drawImage below always gets anchor 0 and the
		// top-left position.
		if( (anchor & 8) != 0 )
			x -= scaledWidth;
		else if( ( anchor & 1 ) != 0 )
			x -= scaledWidth >> 1;
		if( (anchor & 0x20) != 0 )
			y -= scaledHeight;
		else if( ( anchor & 2 ) != 0 )
			y -= scaledHeight >> 1;
		// The buffer is wrapped with alpha processing on, so per-pixel alpha in imagePixels is
		// kept.
		graphics.drawImage( Image.createRGBImage(pixels, scaledWidth, scaledHeight, true), x, y, 0 );
	}

	public static void clearBuffers() {
		imagePixels = null;
		scaledPixels = null;
	}

	/**
	 * Replaces the off-screen image with a new one of the given size and fills it completely with
	 * the colour set just before.
	 */
	public static void createBuffer(int width, int height) {
		backImage = null;
		( screenGraphics = ( backImage = Image.createImage( width, height ) ).getGraphics() ).setColor(16711935);
		screenGraphics.fillRect(0, 0, width, height);
	}

	/**
	 * Starts a closing-rectangle transition. transitionRect holds the current left, top, right and
	 * bottom edges, starting at the full 240 by 320 screen. transitionStep holds each edge's step: a
	 * tenth of the distance, but at least 1 in magnitude. For example, a target left edge of 5
	 * gives 5 / 10 = 0, which is raised to 1.
	 */
	public static void setTransitionTarget(int[] target) {
		targetRect = target;
		transitionStep = new int[4];
		( transitionRect = new int[4] )[ 0 ] = 0;
		transitionRect[1] = 0;
		transitionRect[2] = 240;
		transitionRect[3] = 320;
		for( int i = 0; i < 4; ++i ) {
			transitionStep[i] = ( targetRect[i] - transitionRect[i] ) / 10;
			if( transitionStep[i] == 0 )
				transitionStep[i] = targetRect[i] - transitionRect[i] > 0 ? 1 : ( ( targetRect[i] - transitionRect[i] == 0 ) ? 0 : -1 );
		}
	}

	/**
	 * Moves each edge one step and clamps it to the target when the next step would reach or pass
	 * it. Returns true only once all four edges sit on their targets. For example, a right edge
	 * going from 240 to 105 steps by -13: 227, 214 and so on down to 110, then 97 would pass the
	 * target, so it snaps to 105.
	 */
	private static boolean stepTransition() {
		boolean allReached = true;
		for( int i = 0; i < 4; ++i ) {
			if( ( transitionRect[i] + transitionStep[i] >= targetRect[i] && transitionStep[i] >= 0 ) || ( transitionRect[i] + transitionStep[i] < targetRect[i] && transitionStep[i] < 0 ) )
				transitionRect[i] = targetRect[i];
			else
				transitionRect[i] += transitionStep[i];
			if( transitionRect[i] != targetRect[i] )
				allReached = false;
		}
		return allReached;
	}

	/**
	 * Paints black over everything outside the current transition rectangle; the four strips may
	 * overlap at the corners.
	 */
	private static void drawTransitionMask(Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect( 0, 0, transitionRect[0], 320 );
		graphics.fillRect( 0, 0, 240, transitionRect[1] );
		graphics.fillRect( 0, transitionRect[3], 240, 320 - transitionRect[3] );
		graphics.fillRect( transitionRect[2], 0, 240 - transitionRect[2], 320 );
	}

	/**
	 * Moves the origin by a random offset, which resetShake undoes. Each applyShake needs its
	 * resetShake before the next applyShake, because shakeX and shakeY are overwritten.
	 */
	static void applyShake(Graphics graphics) {
		shakeX = BaseCanvas.randomRange( -2, 3 );
		shakeY = BaseCanvas.randomRange( -2, 3 );
		graphics.translate( shakeX, shakeY );
	}

	static void resetShake(Graphics graphics) {
		graphics.translate( -shakeX, -shakeY );
	}

	/**
	 * Draws text whose characters ride a wave. wavePos bounces between plus and minus waveRange
	 * by reversing waveVel, and it advances once per call. Each character continues from a local
	 * copy of that phase, so neighbouring characters sit at different heights and the whole wave
	 * drifts between calls.
	 */
	static void drawWaveText(Graphics graphics, GlyphTable table, String text, int x, int y, int extra, int anchor) {
		int savedPos = wavePos;
		int savedVel = waveVel;
		if( Math.abs( wavePos += waveVel ) >= waveRange )
			waveVel = -waveVel;
		table.measure( text );
		final int textW = FrameSet.lastWidth;
		final int textH = FrameSet.measuredHeight;
		if( (anchor & 8) != 0 )
			x -= textW;
		else if( ( anchor & 1 ) != 0 )
			x -= textW >> 1;
		if( (anchor & 0x20) != 0 )
			y -= textH;
		else if( ( anchor & 2 ) != 0 )
			y -= textH >> 1;
		int i = 0;
		// Text of zero or one character is drawn whole at the current wave offset.
		if( text.length() <= 1 )
			table.drawString( graphics, text, x, y + savedPos, 0 );
		else {
			// draw one character at a time, each on its own wave offset
			while( i + 1 < text.length() ) {
				FrameSet.setRange( i, i + 1 );
				table.drawString( graphics, text, x, y + savedPos, 0 );
				x += FrameSet.lastWidth;
				if( Math.abs( savedPos += savedVel ) >= waveRange )
					savedVel = -savedVel;
				++i;
				// The loop stops one short of the end, so the last character is drawn here. For
				// "ABC": A is drawn with i = 0, B with i = 1, and C inside this branch with i = 2.
				if( i + 1 >= text.length() ) {
					FrameSet.setRange( i, i + 1 );
					table.drawString( graphics, text, x, y + savedPos, 0 );
				}
			}
		}
		// Clears the character range set in the loop before returning.
		FrameSet.setRange( -1, -1 );
	}

	private static void drawHud(Graphics graphics) {
		images[6].drawFrame(graphics, 30, 0, 0, 0);
	}

	/**
	 * Creates five bubble sprites that share images[9]. Each starts with palette 0 and a random
	 * delay.
	 */
	static void initBubbles() {
		bubbleSprites = new Sprite[5];
		bubblePalettes = new int[5];
		bubbleTimers = new int[5];
		for( int i = 0; i < 5; ++i ) {
			bubbleSprites[i] = new Sprite( images[9], 0, 0, 0 );
			bubblePalettes[i] = 0;
			bubbleTimers[i] = BaseCanvas.randomRange( 10, 30 );
		}
	}

	/**
	 * A bubble restarts only once its animation has finished and its timer has run out. The timer
	 * is checked before it is decremented, so a timer of 2 restarts on the third finished tick. A
	 * restart picks a random palette, one of two animations with about even odds, a random
	 * position and a new delay.
	 */
	static void updateBubbles() {
		for( int i = 0; i < 5; ++i ) {
			if( bubbleSprites[i].isFinished() && bubbleTimers[i]-- <= 0 ) {
				bubblePalettes[i] = BaseCanvas.randomRange( 0, 4 );
				bubbleSprites[i].play( BaseCanvas.randomRange( 0, 100 ) < 50 ? 0 : 1, 1, false );
				bubbleSprites[i].setPosition( BaseCanvas.randomRange( 40, 200 ), BaseCanvas.randomRange( 200, 240 ) );
				bubbleTimers[i] = BaseCanvas.randomRange( 10, 30 );
			}
		}
	}

	/**
	 * Bubbles are clipped to the top 240 rows. The palette of the shared images[9] is switched per
	 * bubble and set back to 0 afterwards, so other users of that image still see palette 0.
	 * Drawing also advances each animation by calling update.
	 */
	private static void drawBubbles(Graphics graphics) {
		graphics.setClip( 0, 0, 240, 240 );
		for( int i = 0; i < 5; ++i ) {
			images[9].setPalette( bubblePalettes[i] );
			bubbleSprites[i].paint( graphics, 0, 0 );
			bubbleSprites[i].update();
			images[9].setPalette( 0 );
		}
		graphics.setClip( 0, 0, 240, 320 );
	}

	/**
	 * Changes the screen at once, unlike queueState, which waits for applyQueuedState.
	 */
	static void setState(int state, int newSubState) {
		gameState = state;
		subState = newSubState;
	}
	
	static void queueState(int state, int newSubState) {
		queuedState = state;
		queuedSubState = newSubState;
	}

	private static void applyQueuedState() {
		if( queuedState != -1 )
			gameState = queuedState;
		if( queuedSubState != -1 )
			subState = queuedSubState;
		// Both fields are reset so a queued change is applied only once.
		queuedState = -1;
		queuedSubState = -1;
	}
	
	private static void saveAndExit() {
		// The game is saved before sound stops and the game exits.
		saveGame();
		SoundPlayer.stop();
		BaseCanvas.exitGame();
	}

	static boolean isOverlayClosed(int i) {
		if( overlayState == -1 )
			return true;
		return false;
	}

	/**
	 * Runs one loading step per call; loadStep picks the step and is incremented afterwards. The
	 * default branch waits until 5000 ms have passed since step -1 started. It then queues state 2
	 * and returns without advancing, so it runs only once.
	 */
	private static void updateLoading() {
		switch ( loadStep ) {
			case -1 : {
				loadStartTime = System.currentTimeMillis();
				int found = 0;
				try {
					// The record is used only if it exists and is exactly 5029 bytes long; any
					// exception counts as a missing record. If it is missing, a new zero-filled
					// buffer is reset and saved instead, and all the field reads below are
					// skipped.
					if( ( saveBuffer = BaseCanvas.loadRecord("CARL") ) != null && saveBuffer.length == 5029 )
						found = 1;
				} catch ( Exception ex ) {
				}
				if( found == 0 ) {
					saveBuffer = null;
					saveBuffer = new byte[5029];
					resetState();
					saveGame();
					break;
				}
				saveReader = new ByteReader( saveBuffer );
				// Fields sit at fixed byte offsets in the record, and a byte above zero is read as
				// true.
				moreGamesVisited =  readByteAt(0) > 0;
				extrasOpened =  readByteAt(1) > 0;
				soundOn =  readByteAt(2) > 0;
				final short[] storedName = (short[])  readArray( 137, 1, 8, -1 );
				nameChars = new char[8];
				// The name is stored as eight shorts; the zeros after a shorter name are dropped.
				for( int i = 0; i < 8; ++i )
					nameChars[i] = (char)storedName[i];
				playerName = new String( nameChars ).trim();
				playerGender =  readByteAt(153);
				mapTipPending =  readByteAt(135) > 0;
				levelIndex =  readByteAt(8);
				selectionState =  readShortAt(9);
				unlockedIds = (short[][])  readArray( 11, 4, 6, 10 );
				currentLevel = levelIndex;
				pendingCategory =  readShortAt(131);
				pendingId =  readShortAt(133);
				hardModeUnlocked =  readByteAt(6) > 0;
				hardMode =  readByteAt(7) > 0;
				infoIndex =  readByteAt(3);
				hintTextX =  readShortAt(4);
				hasBonus =  readByteAt(136) > 0;
				// Copies into the existing pendingPaths array, so it must already hold at least 7
				// entries.
				System.arraycopy( (int[]) readArray( 3940, 2, 7, -1 ), 0, pendingPaths, 0, 7 );
				loadFlags();
				loadUnlocks();
				itemCounts = (int[][])  readArray( 3968, 5, 2, 87 );
				loadQuestStates();
				loadActiveQuest();
				highScores = (int[][])  readArray( 154, 5, 6, 140 );
				lastTotals = (int[][])  readArray( 3514, 5, 6, 14 );
				break;
			}
			case 0 : {
				BaseCanvas.openPack("/2");
				bigFont = new GlyphTable();
				font = new GlyphTable();
				titleFont = new GlyphTable();
				// All three glyph tables get the same data array from pack entry 4. The pack is
				// closed before disposeSpriteIf runs, and a failure while loading "/1" is ignored.
				bigFont.load( BaseCanvas.readPackEntry(1), 0 );
				font.load( BaseCanvas.readPackEntry(0), 0 );
				titleFont.load( BaseCanvas.readPackEntry(2), 0 );
				final byte[] glyphData = (byte[]) BaseCanvas.readPackObject(4);
				font.setData( glyphData );
				bigFont.setData( glyphData );
				titleFont.setData( glyphData );
				BaseCanvas.closePack();
				disposeSpriteIf( font, true );
				disposeSpriteIf( bigFont, true );
				disposeSpriteIf( titleFont, true );
				try {
					BaseCanvas.loadPackRange("/1", 0, 1);
				} catch ( Exception ex ) {
				}
				break;
			}
			case 1 : {
				BaseCanvas.loadPackFrom("/3", 0);
				BaseCanvas.closePack();
				break;
			}
			case 2 : {
				int[] ids;
				( ids = new int[4] )[ 0 ] = 5;
				ids[ 1 ] = 9;
				ids[ 2 ] = 7;
				ids[ 3 ] = 8;
				loadSpriteList( ids, false );
				final Sprite sprite = new Sprite( images[5], 0, 0 );
				okButton = sprite;
				sprite.play( 3, -1, false );
				sprites[5] = new Sprite( images[5], 0, 0 );
				loadSpriteRange( 6, 6 );
				break;
			}
			case 3 : {
				SoundPlayer.initialize( 63 );
				SoundPlayer.loadTracks( "/4", 63 );
				break;
			}
			case 4:
			case 5:
			case 6:
				break;
			case 7 : {
				// Skips the step if a 1 by 1 image and its graphics already exist from an earlier
				// run.
				if( backgroundImg != null && frameGraphics != null && backgroundImg.getWidth() == 1 && backgroundImg.getHeight() == 1 )
					break;
				backgroundImg = Image.createImage( 1, 1 );
				frameGraphics = BaseCanvas.screenGraphics;
				break;
			}
			case 8 : {
				// If the intro cannot be set up, canContinue stays false instead of stopping the
				// loading sequence.
				try {
					IntroScreen.init( GloftCARN.instance, GloftCARN.display, 240, 320 );
					canContinue = IntroScreen.isAvailable();
					introReady = false;
				} catch ( Exception ex ) {
					canContinue = false;
					introReady = false;
				}
				break;
			}
			case 9 : {
				hasSavedGame = true;
				break;
			}
			default: {
				if( System.currentTimeMillis() - loadStartTime > 5000L ) {
					queueState(2, 0);
					BaseCanvas.finishLoading();
					return;
				}
				break;
			}
		}
		++loadStep;
	}

	/**
	 * Saves the level parameters and queues state 3 with mode as its sub-state. loadStep goes
	 * back to 0 so the staged steps start again. The game is saved only while saveOnLoad is true, and
	 * mode 2 also restarts the blink timer.
	 */
	static void startLevel(int limit, int retry, int count, int mode, boolean keep, boolean again) {
		sprites[6].play( 2, 1, true );
		lastLoadStep = limit;
		nextState = retry;
		nextSubState = count;
		waitKeyAfterLoad = keep;
		dirty = again;
		loadStep = 0;
		queueState(3, mode);
		SoundPlayer.stop();
		if(saveOnLoad) 
			saveGame();
		if( mode == 2 ) {
			blinkPhase = 0;
			blinkTime = System.currentTimeMillis();
		}
	}

	static FrameSet loadImage(String name, int id) {
		return loadImageFlagged( name, id, true );
	}

	/**
	 * The pack is closed before disposeSpriteIf is called with the given flag; loadImage always
	 * passes true.
	 */
	static FrameSet loadImageFlagged(String name, int id, boolean flag) {
		BaseCanvas.openPack( name );
		final FrameSet set;
		( set = new FrameSet() ).load( BaseCanvas.readPackEntry(id), 0 );
		BaseCanvas.closePack();
		disposeSpriteIf( set, flag );
		return set;
	}

	/**
	 * Drops every reference held for the map, board and screens, then calls System.gc. The first
	 * loop runs over fontGroup's length, so cursorSprites must be at least as long; updateIntro
	 * creates both with length 3.
	 */
	static void unloadAll() {
		final FrameSet[] groups = fontGroup;
		final Sprite[] groupSprites = cursorSprites;
		if( groups != null & groupSprites != null ) {
			for( int i = 0; i < groups.length; ++i ) {
				groupSprites[i] = null;
				groups[i] = null;
			}
		}
		fontGroup = null;
		cursorSprites = null;
		newBadgeImage = null;
		clearArray( spriteGroup );
		spriteGroup = null;
		backdrop = null;
		cursorSprite = null;
		hintSprite = null;
		mapCursor = null;
		pendingSprite = null;
		gridY = null;
		gridX = null;
		board = null;
		clearArray( WorldMap.sprites );
		WorldMap.sprites = null;
		clearArray( altSprites );
		altSprites = null;
		clearArray( shopFrames );
		shopFrames = null;
		clearArray( levelTileSets );
		levelTileSets = null;
		levelTileData = null;
		currentMap = null;
		backImage = null;
		screenGraphics = null;
		taskRecords = null;
		questRecords = null;
		// The board is disposed before its sprites are released.
		if( miniGame != null ) {
			miniGame.releaseResources();
			releaseSprites();
		}
		bufferGraphics = null;
		backBuffer = null;
		slotSprites = null;
		slotItems = null;
		rowRects = null;
		if( shopFrames != null )
			for( int i = 0; i < shopFrames.length; ++i )
				shopFrames[i] = null;
		shopFrames = null;
		shopCursor = null;
		cursorBall = null;
		entrySprites = null;
		itemIndexes = null;
		releaseSprites();
		barSprite = null;
		frameSprite = null;
		itemIconSets = null;
		clearBuffers();
		targetRect = null;
		transitionStep = null;
		transitionRect = null;
		bubbleSprites = null;
		bubblePalettes = null;
		bubbleTimers = null;
		backImage = null;
		screenGraphics = null;
		message = null;
		System.gc();
	}

	/**
	 * Runs the world-map screen; state 9 is set or queued from here. Sub-state 0 sets things up, 1
	 * takes input and moves the cursor, 3 waits for the transition, and 11 waits for a path
	 * animation.
	 */
	private static void updateGameplay() {
		switch ( subState ) {
			case 0 : {
				setupEffect( 0, currentLevel, -1, 0, 1, 0 );
				hintSprite.setPosition( 0, 0 );
				hintSprite.play( 1, -1, true );
				mapCursor.play( 10, -1, true );
				cursorSprite.play( 3 + currentLevel, -1, true );
				menuSprite.play( 40, -1, true );
				pendingSprite.play( 34, -1, true );
				// The cursor position comes from gridY, scaled into fixed point; the transition
				// rectangle uses gridX, through getCellRect.
				targetXFixed = cursorXFixed = GameScreen.gridY[ currentLevel ][ 0 ] << FIX_SHIFT;
				targetYFixed = cursorYFixed = GameScreen.gridY[ currentLevel ][ 1 ] << FIX_SHIFT;
				// A value in pendingPaths[6] (set by setPendingPath with slot -1) plays that path
				// first, in sub-state 11.
				if( pendingPaths[6] != -1 ) {
					GameScreen.board.startPath( GameScreen.pendingPaths[6] );
					setState( 9, 11 );
				}
				else
					setState( 9, 1 );
				playEffect( 9, -1 );
				return;
			}
			case 1: {
				// Action 6 starts the transition with pointsBase 1, which later leads to the
				// second startLevel call.
				if( isActionPressed( 6 ) ) {
					setTransitionTarget( getCellRect( currentLevel ) );
					pointsBase = 1;
					queueState( 9, 3 );
					break;
				}
				// move the cursor towards its target in fixed point
				if( ( cursorXFixed + velocityX >= targetXFixed && velocityX >= 0 ) || ( cursorXFixed + velocityX < targetXFixed && velocityX < 0 ) )
					cursorXFixed = targetXFixed;
				else
					cursorXFixed += velocityX;
				if( ( cursorYFixed + velocityY >= targetYFixed && velocityY >= 0 ) || ( cursorYFixed + velocityY < targetYFixed && velocityY < 0 ) )
					cursorYFixed = targetYFixed;
				else
					cursorYFixed += velocityY;
				final int reached = ( cursorXFixed == targetXFixed && cursorYFixed == targetYFixed ) ? 1 : 0;
				// A level can be chosen only once the cursor has reached its target. When
				// unlocked[currentLevel] is true, message 0x201 is shown instead.
				if( ( isActionPressed( 4 ) || isActionPressed( 5 ) ) && reached != 0 ) {
					if( unlocked[ currentLevel ] ) {
						showMessageId( 0x201 );
						break;
					}
					setTransitionTarget( getCellRect( currentLevel ) );
					queueState( 9, 3 );
					pointsBase = 0;
					break;
				}
				else {
					int dir = -1;
					if( isActionPressed( 0 ) )
						dir = 0;
					else if( isActionPressed( 1 ) )
						dir = 1;
					else if( isActionPressed( 2 ) )
						dir = 2;
					else if( isActionPressed( 3 ) )
						dir = 3;
					// levelLinks rows hold the neighbour level for directions 0 to 3, with -1
					// meaning none. The speed is an eighth of the distance, so a 100-pixel move
					// (25600 in fixed point) takes eight steps of 3200.
					if( dir != -1 && levelLinks[ currentLevel ][ dir ] != -1 ) {
						currentLevel = levelLinks[ currentLevel ][ dir ];
						cursorSprite.play( 3 + currentLevel, -1, true );
						targetXFixed = GameScreen.gridY[ currentLevel ][ 0 ] << FIX_SHIFT;
						targetYFixed = GameScreen.gridY[ currentLevel ][ 1 ] << FIX_SHIFT;
						velocityX = ( targetXFixed - cursorXFixed ) / 8;
						velocityY = ( targetYFixed - cursorYFixed ) / 8;
					}
					return;
				}
			}
			case 3 : {
				// When the rectangle has closed, pointsBase picks which startLevel parameters are
				// used.
				if( stepTransition() ) {
					switch ( pointsBase ) {
						case 0: {
							startLevel( 16, 6, 0, 1, true, false );
							break;
						}
						case 1: {
							startLevel( 10, 5, 0, 0, false, true );
							break;
						}
					}
				}
				break;
			}
			case 11 : {
				// The path stops only when it is done and isModalDialogOpen is false; the map then
				// returns to sub-state 1.
				if( !isModalDialogOpen() && board.stepScript() ) {
					board.stopPath();
					queueState(9, 1);
				}
				break;
			}
		}
	}

	/**
	 * Returns a zero-size rectangle at the gridX point, in the order left, top, right, bottom, so
	 * the transition closes down to that point.
	 */
	static int[] getCellRect(int index) {
		final int[] rect;
		( rect = new int[4] )[ 0 ] = ( rect[ 2 ] = gridX[ index ][ 0 ] );
		rect[ 1 ] = ( rect[ 3 ] = gridX[ index ][ 1 ] );
		return rect;
	}

	/**
	 * Sets every entry to -1 and then stores one value. Slot -1 means slot 6, the entry that
	 * updateGameplay reads to start a path.
	 */
	static void setPendingPath(int slot, int value) {
		for( int i = 0; i < pendingPaths.length; ++i )
			pendingPaths[i] = -1;
		if( slot == -1 )
			slot = 6;
		pendingPaths[slot] = value;
	}

	static String getStringById(int id) {
		// Ids given here are shifted up by 17 before the lookup.
		return getString( id + 17 );
	}

	private static void loadFlags() {
		// A byte above zero unlocks the matching entry, so unlocked must be at least as long as
		// the array that is read.
		final byte[] flagBytes = ( byte[] ) readArray( 3850, 0, 6, -1 );
		for (int i = 0; i < flagBytes.length; i++)
			unlocked[i] = flagBytes[i] > 0;
	}

	/**
	 * Runs the intro step picked by loadStep; it does not advance the counter itself. Step 3
	 * loads fontGroup[0] only when nextState is 4, and a missing image in step 5 is ignored.
	 */
	private static void updateIntro() {
		switch ( GameScreen.loadStep ) {
			case 0 : {
				GameScreen.images[0] = null;
				GameScreen.sprites[0] = null;
				return;
			}
			case 1 : {
				final Sprite sprite = new Sprite( GameScreen.images[ 5 ], 120, 55 );
				GameScreen.upArrowSprite = sprite;
				sprite.play( 35, -1, false );
				final Sprite sprite2 = new Sprite( GameScreen.images[ 5 ], 120, 142 );
				GameScreen.downArrowSprite = sprite2;
				sprite2.play( 36, -1, false );
				final int[] ids;
				( ids = new int[ 2 ] )[ 0 ] = 2;
				ids[ 1 ] = 3;
				loadSpriteList( ids, false );
				return;
			}
			case 2 : {
				GameScreen.fontGroup = new FrameSet[ 3 ];
				GameScreen.cursorSprites = new Sprite[ 3 ];
				GameScreen.fontGroup[ 1 ] = loadImageFlagged( "/6", 1, true );
				return;
			}
			case 3 : {
				if( GameScreen.nextState == 4 ) {
					GameScreen.fontGroup[ 0 ] = loadImageFlagged( "/6", 0, true );
					return;
				}
				break;
			}
			case 4 : {
				// This set is loaded with the flag off. Its palettes and cached frames are built
				// before freeSourceData is called.
				GameScreen.fontGroup[ 2 ] = loadImageFlagged( "/6", 2, false );
				GameScreen.fontGroup[ 2 ].setPaletteAlpha( 0, 1 );
				GameScreen.fontGroup[ 2 ].cacheFrames( 0, 0, -1, -1 );
				GameScreen.fontGroup[ 2 ].freeSourceData();
				return;
			}
			case 5 : {
				try {
					GameScreen.newBadgeImage = Image.createImage("/new.png");
					return;
				} catch ( Exception ex ) {
					break;
				}
			}
		}
	}

  /*
   * Runs several menu screens on a game canvas: a scrolling item list, a two-option settings menu
   * with a confirmation dialog, a level-info browser, a name-entry flow with an on-screen keyboard,
   * the result screen, unlock records and a sliding message banner. All state lives in static fields
   * shared by paired update and paint methods. Each update method reads actions through
   * isActionPressed and changes cursors, sub-steps and flags, and the matching paint method draws
   * from those same fields. Name entry advances subState through 0 (setup), 1 (pick one of two
   * buttons), 2 (keyboard) and 3 (start the next level chosen by resultState).
   */
    /**
     * Row count of records; LEADERBOARD_ENTRY_COUNT is its slot count and also the visible-row
     * limit in paintItems, where scroll arrows appear only for more than ten items.
     */
    private static final int LEADERBOARD_CATEGORY_COUNT = 6;
    private static final int LEADERBOARD_ENTRY_COUNT = 10;

    private static int resultAction;

    /**
     * Draws up to ten rows of itemIds from listOffset, plus scroll arrows when there are more than
     * ten. The selected row swings sideways, and item 41 is clipped, drawn at labelX and given a
     * blinking cursor image. Sprites are advanced after painting.
     */
    private static void paintItems(Graphics graphics) {
        cursorSprites[2].paint(graphics, 0, 0);
        cursorSprites[1].paint(graphics, 0, 0);

        if (itemIds.length > LEADERBOARD_ENTRY_COUNT) {
            upArrowSprite.paint(graphics, 0, 0);
            downArrowSprite.paint(graphics, 0, 0);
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
            fontGroup[2].getFrameRect(region, 8 + (row - listOffset) * 3, 0, 0, 0);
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
                    swingDirection = -1;
                }
                if (rowOffsets[row] == textX - 5) {
                    swingDirection = 1;
                }

                // With textX 30 and direction +1, the offset climbs to 35, flips to -1, falls to
                // 25, flips again, and so on, one pixel per frame.
                rowOffsets[row] += swingDirection;
                // The swinging x is used only after cursorSprites[2] has finished; before that,
                // the row is drawn at its resting x.
                boolean flag = cursorSprites[2].isFinished();
                font.setPalette((itemIds[row] == 41 || itemIds[row] == 682) ? 3 : (flag ? 1 : 0));
                font.drawString(graphics, getString(itemIds[row]), itemIds[row] == 41 ? labelX : (flag ? rowOffsets[row] : textX), textY, Graphics.LEFT | Graphics.VCENTER);
            } else {
                font.setPalette(itemIds[row] != 41 && itemIds[row] != 682 ? 0 : 3);
                font.drawString(graphics, getString(itemIds[row]), itemIds[row] == 41 ? labelX : textX - 2, textY, Graphics.LEFT | Graphics.VCENTER);
            }

            // Restores the full 240x320 clip after the narrower clip used for item 41, so later
            // rows are not cut.
            graphics.setClip(0, 0, 240, 320);

            // frameCount % 15 > 7 holds for 7 of every 15 frames (remainders 8 to 14), which
            // makes the cursor image blink. Anchor 10 is RIGHT|VCENTER, so the image ends at the
            // right screen edge.
            if (newBadgeImage != null && itemIds[row] == 41 && !moreGamesVisited && (BaseCanvas.frameCount % 15) > 7) {
                graphics.drawImage(newBadgeImage, 240, textY, Graphics.RIGHT | Graphics.VCENTER);
            }
        }
        cursorSprites[1].update();
        cursorSprites[2].update();

        if (itemIds.length > LEADERBOARD_ENTRY_COUNT) {
            upArrowSprite.update();
            downArrowSprite.update();
        }
    }

    /**
     * Drives the settings menu. Option 0 toggles audio and rebuilds its label; option 1 opens a
     * confirmation dialog. While resetConfirmOpen is set, input goes to updateDialog. When the dialog ends
     * with yesNoChoice 0 on option 1, the state is reset and saved.
     */
    private static void updateSettings() {
        // Option 1 is available only in gameState 5 with a name entry that was not cancelled;
        // paintSettings greys it out otherwise.
        resetAllowed = gameState == 5 && playerGender != -1;
        if (resetConfirmOpen) {
            if (updateDialog()) {
                switch (cursorIndex) {
                    case 1:
                        if (yesNoChoice == 0) {
                            resetState();
                            saveGame();
                        }
                        break;
                    default:
                        break;
                }
                resetConfirmOpen = false;
            }

        } else {
            // Back either leaves menuState 2 or restarts name entry at step 0. settingsLabels is
            // dropped, so it must be rebuilt before paintSettings runs again.
            if (isActionPressed(6)) {
                if (menuState == 2) {
                    menuState = 0;
                } else {
                    subState = 0;
                }
                settingsLabels = null;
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
                        setSoundOn(!soundOn);
                        settingsLabels[cursorIndex] = getSettingLabel(cursorIndex);

                        // The toggled audio setting is saved at once whenever hasSavedGame is
                        // false.
                        if (!hasSavedGame) {
                            saveGame();
                        }
                        break;
                    case 1:
                        if (resetAllowed) {
                            setupDialog(587, true, true);
                            resetConfirmOpen = true;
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
     * depending on soundOn; option 1 gives text 50; any other id gives an empty string.
     */
    private static String getSettingLabel(int optionId) {
        StringBuffer buffer = new StringBuffer(50);
        switch (optionId) {
            case 0:
                buffer.append(getString(46)).append(": ").append(soundOn ? getString(47) : getString(48));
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
    private static void paintSettings(Graphics graphics) {
        if (resetConfirmOpen) {
            paintDialog(graphics);
            setSoftKeys(-1, -1);
        } else {
            int menuY = 80;
            drawFramedPanel(graphics, 0, 80, 240, 160, 0, -1627389952);

            // Normally the title uses titleFont at the screen top and rows start at y 130. In
            // menuState 2 the title moves inside the panel in the small font and rows start 20
            // pixels lower, at 150.
            if (menuState != 2) {
                titleFont.drawString(graphics, getString(45), 120, 10, Graphics.HCENTER | Graphics.TOP);
            } else {
                menuY += 20;
                font.drawString(graphics, getString(45), 120, 100, Graphics.HCENTER | Graphics.TOP);
            }
            menuY += 50;

            for (int option = 0; option < 2; option++) {
                if (menuState != 2 || option != 1) {
                    // Style 2 marks option 1 as unavailable, matching updateSettings, which
                    // ignores it while resetAllowed is false.
                    if (option == 1 && !resetAllowed) {
                        font.setPalette(2);
                    } else {
                        font.setPalette(option == cursorIndex ? 1 : 0);
                    }

                    font.drawString(graphics, settingsLabels[option], settingsX, menuY, Graphics.LEFT | Graphics.TOP);
                    font.setPalette(0);

                    if (option == cursorIndex) {
                        // Places the arrow sprite at the row's left edge, halfway down the line
                        // height.
                        int arrowY = menuY + (font.fontHeight() >> 1);
                        sprites[5].play(48, -1, false);
                        sprites[5].setPosition(settingsX, arrowY);
                        sprites[5].paint(graphics, 0, 0);
                        sprites[5].update();
                    }
                    menuY += rowHeight + 5;
                }
            }

            // The first anchor value becomes -1 while the unavailable option is highlighted, and
            // 25 otherwise.
            if (cursorIndex == 1 && !resetAllowed) {
                setSoftKeys(-1, 24);
            } else {
                setSoftKeys(25, 24);
            }
        }
    }

    /**
     * Back leaves the level browser, or just menuState 3. Left and right (actions 2 and 3) cycle
     * cursorIndex through helpPages with wraparound and reopen the info dialog for the new entry.
     * When allowNav is false, only back is handled.
     */
    private static void handleHelpNav(boolean allowNav) {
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
                        cursorIndex = helpPages.length - 1;
                    }
                    showHelpPage(helpPages[cursorIndex]);
                }

                if (isActionPressed(3)) {
                    if (++cursorIndex > helpPages.length - 1) {
                        cursorIndex = 0;
                    }
                    showHelpPage(helpPages[cursorIndex]);
                }
            }
        }

    }

    /**
     * Outside menuState 3, draws the title, two frames under the page counter and a 1-based
     * counter; for example, cursorIndex 0 of 4 levels shows "1/4".
     */
    private static void paintHelp(Graphics graphics) {
        if (menuState != 3) {
            titleFont.drawString(graphics, getString(42), 240 >> 1, 10, Graphics.HCENTER | Graphics.TOP);
            images[5].drawFrame(graphics, 150, 240 >> 1, 285, 0);
            images[5].drawFrame(graphics, 151, 240 >> 1, 285, 0);

            String pageText = (cursorIndex + 1) + "/" + helpPages.length;
            bigFont.drawString(graphics, pageText, 240 >> 1, 285, Graphics.HCENTER | Graphics.VCENTER);
        }

        setSoftKeys(-1, 24);
    }

    /**
     * levelData[0] and levelData[1] are string ids for the dialog title and body. The dialog is
     * then limited to 200 pixels high and given its backdrop settings.
     */
    private static void showHelpPage(int[] levelData) {
        String commandText = getString(levelData[0]);
        String detailText = getString(levelData[1]);

        showDialogFull(commandText, detailText, -1, -1, -1, 0, Graphics.HCENTER | Graphics.VCENTER);
        setScrollMode(-1);
        clampHeight(200);
        dialogFlags = 8;
        backColor = -1627389952;
        setButtonMode(-1, 0, false);
    }

    /**
     * True when entry was cancelled or no name has been stored yet.
     */
    private static boolean isNameEmpty() {
        return playerGender == -1 || playerName == null || playerName.length() == 0;
    }

    /**
     * Clears the name after a cancel, then copies the current name into a new eight-character
     * buffer, so editing resumes from the stored name.
     */
    private static void resetNameInput() {
        switch (playerGender) {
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
     * Name-entry state machine, called once per frame, and switching on subState.
     */
    private static void updateNameEntry() {
        switch (subState) {
            case 0:
                initBubbles();
                // getPartRect overwrites rectBuffer, so rectBuffer[3] must be read after each call:
                // frame 0 gives portraitOffset and frame 1 gives nameOffset.
                barSprite.frames.getPartRect(0, 0, rectBuffer, 0);
                barSprite.play(0, -1, false);
                frameSprite.play(10, -1, false);
                portraitOffset = rectBuffer[3];
                barSprite.frames.getPartRect(0, 1, rectBuffer, 0);
                nameOffset = rectBuffer[3];

                genderCursor = 0;
                playerGender = 0;
                keyRow = 0;
                keyColumn = 0;
                bigFont.measure("M");
                genderConfirmed = false;
                for (int k = 0; k < 2; k++) {
                    // Places the two buttons at one third and two thirds of the width (x 80 and
                    // 160) at y 290.
                    buttonSprites[k].setPosition(240 * (k + 1) / 3, 290);
                }
                subState = 1;
                break;
            case 1:
                updateBubbles();
                // Back cancels the whole entry: playerGender -1 clears the name, and step 3 with
                // resultState 0 starts the level chosen for a cancel.
                if (isActionPressed(6)) {
                    playerGender = -1;
                    resetNameInput();
                    subState = 3;
                    resultState = 0;
                    break;
                }
                if (!genderConfirmed) {
                    if (isActionPressed(2)) {
                        genderCursor--;
                    } else if (isActionPressed(3)) {
                        genderCursor++;
                    } else if (isActionPressed(4) || isActionPressed(5)) {
                        genderConfirmed = true;
                        // Confirming starts CONFIRM_DELAY. While it counts down, further input is
                        // ignored, and at zero the keyboard step begins with an empty name.
                        countdown = Tickable.CONFIRM_DELAY;
                        playEffect(19, 1);
                    }
                    // Wraps the choice to 0 or 1; for example, left from 0 gives (-1 + 2) % 2 = 1.
                    genderCursor = (genderCursor + 2) % 2;
                    playerGender = genderCursor;
                    // Only the confirmed button switches to its own animation; all other states
                    // play animation 5.
                    buttonSprites[0].play(genderCursor == 0 && genderConfirmed ? 528 : 5, -1, false);
                    buttonSprites[1].play(genderCursor == 1 && genderConfirmed ? 495 : 5, -1, false);
                    frameSprite.setPosition(240 * (genderCursor + 1) / 3, 220);
                } else {
                    countdown--;
                }

                boolean delayOver = (genderConfirmed && countdown <= 0);
                if (delayOver) {
                    nameLength = 0;
                    subState = 2;
                }
                break;
            case 2:
                updateBubbles();
                // Back from the keyboard stops sound, restores the previously stored name and
                // returns to the button choice.
                if (isActionPressed(6)) {
                    SoundPlayer.stop();
                    resetNameInput();
                    genderConfirmed = false;
                    subState = 1;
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
                        subState = 3;
                        // Difficulty 4 goes to resultState 1; every other difficulty goes to
                        // resultState 2.
                        if (gameMode == 4) {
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

        font.setPalette(1);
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
     * confirmed, then the sprites, the image for the chosen button raised by portraitOffset, and the
     * buttons on top.
     */
    private static void paintNameEntry(Graphics graphics) {
        backgroundSprite.frames.drawFrame(graphics, 41, 0, 0, 0);
        if (genderConfirmed) {
            drawBubbles(graphics);
        }
        backgroundSprite.paint(graphics, 0, 0);
        backgroundSprite.update();
        middleSprite.paint(graphics, 0, 0);
        middleSprite.update();
        barSprite.paint(graphics, 0, 0);
        barSprite.update();
        images[3].drawFrame(graphics, indexMap[genderCursor], 120, 175 - portraitOffset, 0);
        for (int i = 0; i < 2; i++) {
            buttonSprites[i].paint(graphics, 0, 0);
            buttonSprites[i].update();
        }
    }

    static boolean isMalePlayer() {
        return playerGender == 0;
    }

    /**
     * Per-frame result update. When not busy, it slides the banner and scrolls its info text. When
     * the animation finishes, it shows a pending notice. It also handles accept, restart and
     * continue; restart and continue both go through the exit transition.
     */
    private static void updateResult() {
        currentMap.update();
        if (!isModalDialogOpen()) {
            messageTimer++;
            // move the banner towards its target without overshooting
            if (infoHeight + bannerStep >= bannerTarget && bannerStep >= 0 || infoHeight + bannerStep < bannerTarget && bannerStep < 0) {
                infoHeight = bannerTarget;
            } else {
                infoHeight += bannerStep;
            }
            // Once the banner rests at 40, the text moves 3 pixels left per frame and restarts at
            // 240 when fully off screen; 100-pixel text takes 114 frames per pass.
            if (infoHeight == 40 && (textScrollX -= 3) < -textWidth) {
                textScrollX = 240;
            }
        }
        // A category 5 unlock shows notice 615 or 614 depending on hardMode; otherwise a ready
        // tip shows notice 657. Pending ids are cleared in both cases, so the notice is not shown
        // again.
        if (currentMap.inputEnabled) {
            if (pendingCategory == 5) {
                showMessageId(hardMode ? 615 : 614);
                setState(13, 3);
                currentMap.player.play(isMalePlayer() ? 528 : 495, -1, false);
                pendingCategory = -1;
                pendingId = -1;
                hardModeUnlocked = true;
            } else if (mapTipPending && tipReady) {
                showMessageId(657);
                mapTipPending = false;
                tipReady = false;
                hintArrow.play(82, -1, false);
            }
            pendingCategory = -1;
            pendingId = -1;
        }
        // Accept counts only while leftSoftKey equals 40.
        if (isActionPressed(5) && leftSoftKey == 40) {
            shopMode = 1;
            startLevel(10, 8, 0, 6, false, false);
            return;
        }
        // Restart recomputes the ranked flag, restarts with the same settings and starts the exit
        // transition highlighting the result sprite.
        if (restartPressed) {
            Session.ranked = !isFreePlay(-1);
            startMiniGame(gameMode, currentLevel, mapCaption, bonusValue, timeValue, effectExtra);
            resultAction = 0;
            setTransitionTarget(getResultCenter());
            setState(13, 2);
            return;
        }
        if (continuePressed) {
            resultAction = 1;
            setTransitionTarget(getResultCenter());
            setState(13, 2);
        }
    }

    /**
     * After the transition, dispatches on resultAction: 0 restart, 1 continue, 2 the idle exit.
     */
    private static void updateResultExit() {
        if (stepTransition()) {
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
        currentMap.update();
        if (!isModalDialogOpen()) {
            if (hardMode && flagP) {
                setState(13, 4);
                return;
            }
            resultAction = 2;
            setTransitionTarget(getResultCenter());
            setState(13, 2);
        }
    }

    // Returns a zero-size rectangle at the centre of the result sprite, shifted by its pivot.
    private static int[] getResultCenter() {
        int[] bounds = new int[4];
        currentMap.player.fillBounds(bounds);
        // Example: bounds (10,20,50,60) with pivot (4,6) give x 10+20-4 = 26 and y 20+20-6 = 34,
        // so the result is (26,34,26,34).
        bounds[0] += (bounds[2] - bounds[0] >> 1) - currentMap.cameraX;
        bounds[1] += (bounds[3] - bounds[1] >> 1) - currentMap.cameraY;
        bounds[2] = bounds[0];
        bounds[3] = bounds[1];
        return bounds;
    }

    private static void clearResultInput() {
        restartPressed = false;
        exitRequested = false;
        shopRequested = false;
        inventoryRequested = false;
        continuePressed = false;
        // -1 means no option is selected or hovered.
        trophyIndex = -1;
        markedIndex = -1;
    }

    /**
     * Empties every record slot and restores starting progress: level 2 current, level 3 unlocked,
     * a tip pending and no reward pending.
     */
    private static void resetProgress() {
        for (int category = 0; category < LEADERBOARD_CATEGORY_COUNT; category++) {
            for (int slot = 0; slot < LEADERBOARD_ENTRY_COUNT; slot++) {
                unlockedIds[category][slot] = -1;
            }
        }
        mapTipPending = true;
        levelIndex = 2;
        selectionState = 3;
        currentLevel = levelIndex;
        pendingCategory = -1;
        pendingId = -1;
        hardModeUnlocked = false;
        hardMode = false;
        tipReady = false;
        selectedX = -1;
        selectedY = -1;
    }

    // Free mode (0) plays rounds without a target; -1 asks about the current mode.
    static boolean isFreePlay(int mode) {
        return (mode == -1 ? gameMode : mode) == 0;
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
        if (score >= hintId) {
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
        addUnlock(category, id);
        pendingCategory = category;
        pendingId = id;
    }

    /**
     * Fills the first free slot. A full category ignores the id, and the same id can be stored
     * twice. Ids are cast to short, so values outside the short range are stored wrapped.
     */
    static void addUnlock(int category, int id) {
        for (int slot = 0; slot < LEADERBOARD_ENTRY_COUNT; slot++) {
            if (unlockedIds[category][slot] == -1) {
                unlockedIds[category][slot] = (short) id;
                return;
            }
        }
    }

    static boolean isUnlocked(int category, int id) {
        for (int slot = 0; slot < LEADERBOARD_ENTRY_COUNT; slot++) {
            // Compares with the same short cast as addUnlock. Asking for id -1 returns true
            // whenever the category still has a free slot.
            if (unlockedIds[category][slot] == (short) id) {
                return true;
            }
        }
        return false;
    }

    /**
     * Starts the banner sliding toward y 40, with the info text starting at the right edge. The
     * step is +5 from above the target, 0 at it and -5 from below; for example, infoHeight 60 gives
     * -5.
     */
    static void showBanner(String title, String info) {
        bigFont.measure(title);
        message = info;
        infoText = title;
        messageTimer = 0;
        if (message != null) {
            bigFont.measure(message);
            // The width of the info text sets when updateResult wraps the scroll.
            textWidth = FrameSet.lastWidth;
        }
        textScrollX = 240;
        bannerTarget = 40;
        bannerStep = (40 - infoHeight > 0 ? 1 : bannerTarget - infoHeight == 0 ? 0 : -1) * 5;
    }

    /**
     * Starts the banner sliding back to 0, for example from 40 with step -5. Clearing infoText
     * makes isBannerHidden true at once, even while the banner is still moving.
     */
    static void hideBanner() {
        message = null;
        infoText = null;
        bannerTarget = 0;
        bannerStep = (0 - infoHeight > 0 ? 1 : bannerTarget - infoHeight == 0 ? 0 : -1) * 5;
    }

    static boolean isBannerHidden() {
        return infoText == null;
    }

  /*
   * Runs one game screen as a set of static phase machines that share state: a turn phase that plays
   * an event and routes the player's request to another screen, an effect phase that builds and
   * ticks a GameState subclass, and a shop grid used for buying or for browsing owned items. Control
   * moves by subState, set through setState and queueState, and each update method switches on it.
   * Requests come in as boolean flags that updateTurn reads and clears. pendingAction and shopMode
   * carry the choice across the screen change. The coin counter, hint arrow and marked-cell
   * selection are small helpers that the other screens' code calls between ticks.
   */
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
    labelText = getString(id + 17);
    int anim = 0;
    int arrowX = 0;
    int arrowY = 0;
    switch (direction) {
    case 0:
      anim = 33;
      arrowX = 120;
      arrowY = 40;
      hintAnchor = Graphics.HCENTER | Graphics.TOP;
      hintTextX = 120;
      hintTextY = 70;
      break;
    case 1:
      anim = 31;
      arrowX = 120;
      arrowY = 280;
      hintAnchor = Graphics.HCENTER | Graphics.BOTTOM;
      hintTextX = 120;
      hintTextY = 250;
      break;
    case 2:
      anim = 29;
      arrowX = 20;
      arrowY = 160;
      hintAnchor = Graphics.LEFT | Graphics.VCENTER;
      hintTextX = 50;
      hintTextY = 160;
      break;
    case 3:
      anim = 27;
      arrowX = 220;
      arrowY = 160;
      hintAnchor = Graphics.RIGHT | Graphics.VCENTER;
      hintTextX = 190;
      hintTextY = 160;
      break;
    default:
      break;
    }
    hintArrow.setPosition(arrowX, arrowY);
    hintArrow.play(anim, -1, false);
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
   * On a match the partner index is stored for updateMarkedSelection. For example,
   * hitting entry 0 sets markedIndex to 1. With no match it is reset to -1.
   */
  static void findMarked(int x, int y)
  {
    for (int i = 0; i < markedCells.length; i++) {
      if (x == markedCells[i][0] && y == markedCells[i][1]) {
        // remember the other cell of the pair
        markedIndex = i == 0 ? 1 : 0;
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
  static void updateMarkedSelection()
  {
    if (selectionState == 0 && trophyIndex == 0) {
      if (markedIndex != -1) {
        selectedX = markedCells[markedIndex][0];
        selectedY = markedCells[markedIndex][1];
        markedIndex = -1;
        return;
      }
    } else if (selectionState == 1 && trophyIndex == 0) {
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
      for (int i = 0; i < objects.length; i++) {
        objects[i] = null;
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
      setupEffect(0, currentLevel, -1, 0, 1, 0);
      clearResultInput();
      playEffect(roomOrder[currentLevel], -1);
      // An pendingPaths entry of -1 means this target has no event to play.
      if (pendingPaths[currentLevel] != -1) {
        currentMap.startPath(pendingPaths[currentLevel]);
      }
      // Moves to phase 1 and drops straight into it, so the event player gets its first update on
      // this same tick.
      setState(6, 1);
      // falls through into the update step
    case 1:
      currentMap.update();
      // Flags are checked in a fixed order: action, inventory, shop, exit. Only the first set flag
      // is handled and cleared on a tick, and the others are left as they are.
      if (restartPressed) {
        startMiniGame(gameMode, currentLevel, mapCaption, bonusValue, timeValue, effectExtra);
        // 0 marks an effect run for phase 2. Inventory is 3, shop is 4 and exit is 1.
        pendingAction = 0;
        setTransitionTarget(getResultCenter());
        queueState(6, 2);
        restartPressed = false;
        return;
      }
      if (inventoryRequested) {
        pendingAction = 3;
        setTransitionTarget(getResultCenter());
        queueState(6, 2);
        inventoryRequested = false;
        return;
      }
      if (shopRequested) {
        pendingAction = 4;
        setTransitionTarget(getResultCenter());
        queueState(6, 2);
        shopRequested = false;
        return;
      }
      if (exitRequested) {
        pendingAction = 1;
        setTransitionTarget(getResultCenter());
        queueState(6, 2);
        exitRequested = false;
        return;
      }
      break;
    case 2:
      // Keeps the event player inactive on every tick while the transition runs.
      currentMap.inputEnabled = false;
      if (stepTransition()) {
        switch (pendingAction) {
        case 0:
          startLevel(10, 7, 0, 2, true, false);
          return;
        case 1:
          startLevel(10, 9, 0, 3, false, false);
          return;
        case 3:
          // The inventory request opens the shop screen in owned-items mode (1). The shop request
          // below uses buy mode (0).
          shopMode = 1;
          startLevel(10, 8, 2, 6, false, false);
          return;
        case 4:
          shopMode = 0;
          startLevel(10, 8, 0, 6, false, false);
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
        counterIcon = new Sprite(images[5], 10, 0, 0);
        counterIcon.play(11, -1, false);
        counterFlash = new Sprite(images[5], 10, 0, 0);
        counterFlash.play(13, -1, false);
      }
      if (GameState.coinDrain <= 0 && GameState.otherDrain <= 0) {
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
      if (GameState.coinDrain > 0) {
        GameState.coinDrain--;
      }
      if (GameState.otherDrain > 0) {
        GameState.otherDrain--;
      }
      if (GameState.coinDrain == 0 && GameState.otherDrain == 0) {
        counterState = 0;
      }
      break;
    default:
      break;
    }
  }

  /**
   * Does nothing when gameMode is 4. Otherwise it needs counterIcon, which only updateCounter
   * creates, so updateCounter must have run at least once before this.
   */
  static void drawCounter(Graphics g)
  {
    if (gameMode == 4) {
      return;
    }
    font.setPalette(0);
    counterIcon.paint(g, 0, 0);
    counterIcon.update();
    counterIcon.fillBounds(rectBuffer);
    int x = rectBuffer[2];
    int y = rectBuffer[3];
    font.drawString(g, "x", x, y, Graphics.LEFT | Graphics.BOTTOM);
    // Shows the real coin count minus the drain still pending, so the number climbs as the drain
    // runs. For example, 50 coins with a drain of 5 shows 45 and then rises by one per tick.
    int coins = itemCounts[1][0] - GameState.coinDrain;
    // The number starts just past the "x", using the width of the last string drawn.
    font.drawString(g, formatNumber(coins), x + FrameSet.lastWidth, y, Graphics.LEFT | Graphics.BOTTOM);
    switch (counterState) {
    case 1:
    case 2:
      // The flash plays only while coins are still draining, in the delay or drain state.
      if (GameState.coinDrain > 0) {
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
   * updated and GameState.finish runs on every tick.
   */
  private static void updateMiniGame()
  {
    if (GameState.waitingForMessage && subState != 0) {
      if (!isModalDialogOpen()) {
        GameState.waitingForMessage = false;
      }
      return;
    }
    if (miniGame != null) {
      miniGame.update();
      GameState.finish();
    }
  }

  /**
   * Copies the arguments into GameState's static fields and takes the cost from slot 0 of the
   * source's inventory before the effect object is built.
   */
  private static void startMiniGame(int source, int target, int type, int cost, int amount, int extra)
  {
    // Cleared first: types other than 1 and 2 build nothing, and updateMiniGame skips a null effect.
    miniGame = null;
    GameState.source = source;
    GameState.target = target;
    GameState.type = type;
    GameState.cost = cost;
    GameState.amount = amount;
    itemCounts[difficultyToIndex(source)][0] -= cost;
    switch (type) {
    case 0:
      return;
    case 1:
      miniGame = new LevelScreen();
      return;
    case 2:
      miniGame = new ShootingGameScene();
      return;
    case 3:
      return;
    case 4:
      return;
    case 5:
      return;
    case 6:
      return;
    case 7:
      return;
    case 8:
      return;
    case 9:
      return;
    case 10:
      return;
    case 11:
      return;
    case 12:
      break;
    default:
      break;
    }
  }

  /**
   * Reads 70 bytes as 5 rows of 14 flags in row-major order, and a byte above zero means unlocked.
   * For example, row 2, column 3 reads byte 31. The achievedGrid array must already be allocated at 5
   * by 14.
   */
  private static void loadUnlocks()
  {
    byte[] data = (byte[]) readArray(3856, 0, 70, -1);
    for (int row = 0; row < 5; row++) {
      for (int col = 0; col < 14; col++) {
        achievedGrid[row][col] = data[row * 14 + col] > 0;
      }
    }
  }

  /**
   * Stores source, target and amount, and resets the type to -1 and the cost and extra to 0.
   */
  private static void setupEffect(int source, int target, int type, int cost, int amount, int extra)
  {
    gameMode = source;
    currentLevel = target;
    mapCaption = -1;
    bonusValue = 0;
    timeValue = amount;
    effectExtra = 0;
  }

  /**
   * Scenes 13 and 6 have fixed ids. Otherwise some types are remapped by target and then offset by
   * 186. For example, type 3 with target 2 gives 15 + 186 = 201, type 5 gives 191, and an unset
   * type of -1 gives 185.
   */
  private static int getEffectTextId()
  {
    if (gameState == 13) {
      return 185;
    }
    if (gameState == 6) {
      return 184;
    }
    return getHelpTextId(currentLevel, mapCaption);
  }

  // The help text of mini-game type on level.
  static int getHelpTextId(int level, int type)
  {
    int id = type;
    switch (type) {
    case 0:
      id = level == 1 ? 19 : 18;
      break;
    case 3:
      id = (level == 0 || level == 2) ? 15 : 14;
      break;
    case 6:
      id = level == 3 ? 17 : 16;
      break;
    case 7:
      id = level == 1 ? 20 : 7;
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
      if (target == levelIndex) {
        header = getString(597);
      } else if (target == 5) {
        header = getString(599);
      } else {
        header = getString(598);
      }
    } else {
      header = "{OT}.";
    }
    String body = "";
    switch (kind) {
    case 0:
      body = new StringBuffer().append(body).append(getString(630)).toString();
      break;
    case 1:
      body = new StringBuffer().append(body).append(getString(631)).toString();
      break;
    case 2:
      body = new StringBuffer().append(body).append(getString(632)).toString();
      break;
    case 3:
      // Text 634 is for variant 1 of mini-game 3, which is not in this build.
      body = new StringBuffer().append(body).append(getString(633)).toString();
      break;
    case 4:
      body = new StringBuffer().append(body).append(getString(635)).toString();
      break;
    case 5:
      body = new StringBuffer().append(body).append(getString(636)).toString();
      break;
    case 6:
      // Text 638 is for the alternate of mini-game 6, which is not in this build.
      body = new StringBuffer().append(body).append(getString(637)).toString();
      break;
    case 7:
      body = new StringBuffer().append(body).append(getString(639)).toString();
      break;
    case 8:
      // Picks the second text when the player has more than one object.
      body = new StringBuffer().append(body).append(getString(GameState.objectCounts[player] > 1 ? 641 : 640)).toString();
      break;
    case 9:
      body = new StringBuffer().append(body).append(getString(642)).toString();
      break;
    case 10:
      body = new StringBuffer().append(body).append(getString(643)).toString();
      break;
    case 11:
      body = new StringBuffer().append(body).append(getString(644)).toString();
      break;
    case 12:
      body = new StringBuffer().append(body).append(getString(645)).toString();
      break;
    case 13:
      body = null;
      break;
    default:
      break;
    }
    String text;
    // Kind 6 (and kind 3's variant 1, not in this build) shows the count as a looked-up text.
    if (kind == 6) {
      // These kinds show the count as a looked-up text, 648 plus the count.
      text = replaceAll(body, "{OBJ}", getString(648 + GameState.objectCounts[player]));
    } else if (kind == 12) {
      // Rebuilt as four spaces on every call, and these fill the {W} placeholder.
      hintMarker = "";
      for (int i = 0; i < 4; i++) {
        hintMarker = new StringBuffer().append(hintMarker).append(" ").toString();
      }
      text = replaceAll(replaceAll(body, "{W}", hintMarker), "{OBJ}", String.valueOf(GameState.objectCounts[player]));
    } else {
      text = replaceAll(body, "{OBJ}", formatNumber(GameState.objectCounts[player]));
    }
    return replaceAll(header, "{OT}", text);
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
    boolean affordable = itemCounts[1][0] >= price;
    if (affordable && pay) {
      itemCounts[1][0] -= price;
      addItemCount(item, 1, false, 1);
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
        FrameSet layout = shopFrames[2];
        rowCount = layout.getPartCount(layoutAnim);
        layoutWidth = layout.getFrameWidth(layoutAnim);
        layoutHeight = layout.getFrameHeight(layoutAnim);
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
                if (itemCounts[difficultyToIndex(gameMode)][item] <= 0) {
                  item = -1;
                }
              }
            } else {
              // For target 5, the first five slots are items 52 to 56. Otherwise slot 0 is item 52
              // plus the target, and the rest are random ids redrawn until their price is
              // positive.
              int index = slot++;
              if (currentLevel == 5 && index < 5) {
                item = index + 52;
              } else if (index == 0) {
                item = 52 + currentLevel;
              } else {
                do {
                  item = BaseCanvas.randomRange(0, 52);
                } while (itemPrices[item] <= 0);
              }
            }
            slotItems[row][col] = item;
            slotSprites[row][col] = new Sprite(getIcon(slotItems[row][col]), 0, 0);
            slotSprites[row][col].play(toDisplayCode(slotItems[row][col]), -1, false);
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
          showMessageId(496);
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
            if (isActionPressed(0) && row > 0) {
              cursor -= columnCount;
            }
            if (isActionPressed(2) && col > 0) {
              cursor--;
            }
            if (isActionPressed(1) && row < rowCount - 1) {
              cursor += columnCount;
            }
            if (isActionPressed(3) && col < columnCount - 1) {
              cursor++;
            }
            if (oldCursor != cursor) {
              playEffect(51, 1);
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
            if (isActionPressed(6)) {
              if (shopMode == 1) {
                startLevel(16, 13, 0, 8, true, false);
                return;
              }
              startLevel(16, 6, 0, 1, true, true);
              return;
            }
            if (isActionPressed(4)) {
              int item = slotItems[row][col];
              if (shopMode == 0) {
                // Checks the price without paying and asks for confirmation. The purchase happens
                // in shopState 1.
                if (buyItem(item, false)) {
                  showSimpleText(formatString(497, "{C}", String.valueOf(itemPrices[item])));
                  preselectNo(true);
                  shopState = 1;
                  return;
                }
                // An unaffordable real item shows the price message, and an empty slot does
                // nothing.
                if (item >= 0) {
                  showText(formatString(498, "{C}", String.valueOf(itemPrices[item])));
                  return;
                }
                break;
              }
              // In owned-items mode, choosing an item only plays a sound picked by its id; ids not
              // listed pass -1 to playEffect.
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
                    int roll = BaseCanvas.randomRange(0, 100);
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
                  sound = BaseCanvas.randomRange(0, 100) < 50 ? 35 : 34;
                  break;
                default:
                  break;
                }
                playEffect(sound, 1);
                return;
              }
            }
            break;
          }
        case 1:
          // Waits until the question closes. Accepting pays through buyItem, which checks the
          // price again, and then empties the slot. Either answer returns to browsing.
          if (!isModalDialogOpen()) {
            if (isYesSelected()) {
              showMessageId(499);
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
      if (isActionPressed(6)) {
        startLevel(16, 6, 0, 1, true, true);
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
    for (int i = 0; i < itemIndexes.length; i++) {
      if (itemIndexes[i] == id) {
        return i;
      }
    }
    return -1;
  }

  /**
   * The id must be present in itemIndexes, because the index is used without a check.
   */
  // The height of the tracked unit's current frame.
  private static int getTrackedFrameHeight(int id)
  {
    return entrySprites[indexOfTracked(id)].getFrameHeight();
  }

  private static int getTrackedFrame(int id)
  {
    int index = indexOfTracked(id);
    return entrySprites[index].getCurrentFrameId();
  }

  private static void clearQueue()
  {
    entries.removeAllElements();
  }

  /*
   * Runs a static, canvas-based game screen that draws layered background and button sprites,
   * depth-scaled entries and a modal text dialog, and tracks a multi-part objective linked to
   * records. Dialogs are built in three steps: setArea fixes the anchor point and width,
   * setDialogContent stores the text and resets the state, and layoutDialog wraps the text and
   * computes the panel height; paintDialog2 then draws from those cached fields. The objective logic
   * picks a record with startQuest, keeps per-part states in taskStates, and reacts to them in
   * updateQuestTasks, markTaskDone, completeQuest and giveQuestReward. All state is held in static fields
   * shared by every method.
   */
    /**
     * Draws every entry in its perspective-scaled position: entry[0] picks the sprite, entry[2]
     * and entry[3] are the raw offsets and entry[4] the depth.
     */
    private static void drawEntries(Graphics graphics) {
        for (int i = 0; i < entries.size(); i++) {
            short[] entry = (short[]) entries.elementAt(i);
            int unitIndex = indexOfTracked(entry[0]);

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
                sprite = new Sprite(loadImageFlagged("/11", 4, true), 0, 0);
                middleSprite = sprite;
                sequence = 3;
                break;
            case 4:
                sprite = new Sprite(loadImageFlagged("/6", 1, true), 0, 0);
                backgroundSprite = sprite;
                sequence = 0;
                break;
            case 5:
                // When subState is 7 both button sets get loaded, so either index of
                // buttonSprites can later be used.
                loadButtons(isMalePlayer());

                if (subState == 7) {
                    loadButtons(!isMalePlayer());
                }

                final boolean firstSet = isMalePlayer();
                bottomSprite = buttonSprites[firstSet ? 0 : 1];
                bottomSprite.setPosition(120, 260);
                sprite = bottomSprite;
                // Each button set plays its own sequence, so this choice must match the index
                // picked just above.
                sequence = firstSet ? 528 : 495;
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
    private static void layoutDialog(GlyphTable subtitleFont, GlyphTable body) {
        if (currentFont != subtitleFont || bodyFont != body) {
            currentFont = subtitleFont;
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
                    areaWidth = BaseCanvas.min(FrameSet.lastWidth + 20, 220);
                } else {
                    currentFont.measure(subtitleText);
                    areaWidth = BaseCanvas.min(FrameSet.lastWidth + 20, 220);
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
                System.arraycopy(bodyFont.wrapText(bodyText, textWidth), 0, bodyLines, 0, subtitleLines.length);
                textHeight = bodyLines[0] * lineHeight;
            }

            // 20 adds the top and bottom margins; the subtitle adds its own wrapped height plus 20
            // more below it.
            contentHeight = textHeight + 20;

            if (subtitleText != null) {
                System.arraycopy(currentFont.wrapText(subtitleText, textWidth), 0, subtitleLines, 0, subtitleLines.length);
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

                    contentHeight += 20 + (listItemIds.length * lineHeight - bodyFont.fontHeight());
                    int maxWidth = 0;

                    for (i = 0; i < listItemIds.length; i++) {
                        bodyFont.measure(getString(listItemIds[i]));

                        if (FrameSet.lastWidth > maxWidth) {
                            maxWidth = FrameSet.lastWidth;
                        }
                    }

                    itemsX = 240 - maxWidth >> 1;
                    break;
                }
                // The bonus row takes the build font's line gap plus spacing, and then a button
                // row as for type 1.
                case 4:
                    contentHeight += 20 + GameScreen.font.lineGap();
                    contentHeight += 20 + (lineHeight - bodyFont.fontHeight());
                    break;
                case 5:
                    // For caption 12 the hint arrow is placed next to the first wrapped line that
                    // contains hintMarker; its offsets stay 0 when no line has it.
                    if (mapCaption == 12) {
                        contentHeight += 10;
                        hintOffsetX = hintOffsetY = 0;

                        // find the wrapped line holding the search text to place the hint arrow
                        for (int i = 0; i < bodyLines[0]; i++) {
                            // Line i runs from the previous break (0 for the first line) to its
                            // own break.
                            FrameSet.setRange(i > 0 ? bodyLines[1 + stride * (i - 1)] : 0, bodyLines[1 + stride * i]);

                            String text = bodyText.substring(FrameSet.rangeStart, FrameSet.rangeEnd);
                            int index = text.indexOf(hintMarker);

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
                            hintOffsetX = FrameSet.lastWidth;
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
        if (dialogCornerArrow == null) {
            dialogCornerArrow = new Sprite(images[5], 0, 0, 0);
            dialogCornerArrow.play(9, -1, false);
        }
    }

    private static void setDialogFlags(int value) {
        dialogFlags = value;
    }

    /**
     * True only while a dialog is active and bit 0x10000 is set, which setDialogContent sets with
     * its default flags.
     */
    public static boolean isModalDialogOpen() {
        return dialogType != -1 && (dialogFlags & 0x10000) != 0;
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
        showMessageWithType(id, -1, -1, -1, 0, Graphics.HCENTER | Graphics.VCENTER);
    }

    public static void showMessageWithType(int messageId, int x, int y, int w,
        int type, int anchorVal) {
        showMessageById(-1, messageId, x, y, w, type, anchorVal);
    }

    public static void showText(String text) {
        showTextDialog(text, -1, -1, -1, 0, Graphics.HCENTER | Graphics.VCENTER);
    }

    public static void showTextDialog(String text, int x, int y, int w,
        int type, int anchorVal) {
        showDialogFull(null, text, -1, -1, -1, type, Graphics.HCENTER | Graphics.VCENTER);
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
            listItemIds = null;
        }

        // Lays the dialog out with the build font for the subtitle and the big font for the body;
        // callers such as showStringId re-lay it with other fonts afterwards.
        layoutDialog(font, bigFont);

        // 65544 is 0x10008: bit 8 makes paintDialog2 draw the panel, and bit 0x10000 makes
        // isModalDialogOpen true.
        dialogFlags = 65544;
        buttonMode = 5;
        buttonSelect = -1;
        autoClose = true;
        revealedChars = -1;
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
        setArea(-1, -1, -1, Graphics.HCENTER | Graphics.VCENTER);
        setDialogContent(null, text, 1);
    }

    /**
     * Type 4 adds the bonus row; the re-layout with the title font as subtitle font and the build
     * font for the body replaces the one done in setDialogContent.
     */
    public static void showStringId(int id, int arg) {
        showMessageById(GameState.captionFor(id, arg), 60, -1,
                -1, -1, 4, Graphics.HCENTER | Graphics.VCENTER);
        layoutDialog(titleFont, font);
    }

    public static void showWithTitle(String text) {
        showTextDialog(text, -1, -1, -1, 5, Graphics.HCENTER | Graphics.VCENTER);
        layoutDialog(titleFont, font);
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
     * True while the first button (index 0) is selected; preselectNo moves the selection to
     * 1 and so makes this false.
     */
    public static boolean isYesSelected() {
        return selectedButton == 0;
    }

    public static void preselectNo(boolean enable) {
        pauseAnswer = 1;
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
     * Only dialogs that are not type 1 and have body text get this counter; revealedChars becomes 0
     * here and is passed to drawLines as its last argument.
     */
    public static void startTextReveal() {
        if (dialogType != 1 && bodyText != null) {
            revealSpeed = 30;
            revealTicks = 0;
            revealedChars = 0;
        }
    }

    /**
     * For align 1 the icon centre sits on the right edge, otherwise half its width from the left:
     * width 24 with areaWidth 200 gives iconX 188 or 12.
     */
    static void setIcon(int id, int align) {
        iconId = id;
        iconAnchor = align;
        final int iconWidth = iconId == -1 ? 0 : images[3].getFrameWidth(iconId);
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

        final int baseX = x;
        final int baseY = y;

        if ((dialogFlags & 8) != 0) {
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
            GameState.frameSets[7].drawFrame(graphics,
                              20, x + 10 + hintOffsetX + 17, y + hintOffsetY + 8, 0);
        }

        if (iconId != -1) {
            // Icon 0 is replaced by the indexMap entry for playerGender when playerGender is 1; this
            // changes iconId itself, not just this frame.
            if (iconId == 0 && playerGender == 1) {
                iconId = indexMap[playerGender];
            }

            images[3].drawFrame(graphics, iconId, x + iconX, y - 10 - 3, 0);
        }

        if (subtitleText != null) {
            currentFont.setPalette(currentFont == titleFont ? 2 : 0);
            currentFont.drawLines(graphics, subtitleText, subtitleLines, x + (w >> 1), y, 0, -1, Graphics.HCENTER | Graphics.TOP, -1);
            y += subtitleHeight + 20;
        }

        if (dialogType == 4) {
            font.setPalette(0);
            font.drawString(graphics, getString(590), 50, y, Graphics.LEFT | Graphics.TOP);
            images[5].drawFrame(graphics, 109, 130, y, 0);
            font.drawString(graphics, new StringBuffer().append("x").append(bonusValue).toString(), 160, y, Graphics.LEFT | Graphics.TOP);
            y += font.lineGap() + 20;
        }

        if (bodyText != null) {
            bodyFont.setPalette(0);
            // Bonus and list dialogs centre the body on x 120 (anchor bit 1); the others align it
            // left at the 10-pixel inset (bit 4).
            bodyFont.drawLines(graphics, bodyText, bodyLines, dialogType == 4 || dialogType == 3 ? 120 : x + 10, y,
                0, lineCount, Graphics.TOP | (dialogType == 4 || dialogType == 3 ? Graphics.HCENTER : Graphics.LEFT),
                revealedChars);

            bodyFont.setPalette(0);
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
                    bodyFont.setPalette(bodyFont == font ? j == selectedButton ? 1 : 0
                            : j == selectedButton ? 2 : 0);
                    bodyFont.drawString(graphics, getString(j == 0 ? 57 : 58), x, rowY, Graphics.HCENTER | Graphics.TOP, -1);
                    bodyFont.setPalette(0);

                    if (j == selectedButton) {
                        // The pointer is placed from FrameSet.lastWidth right after the label is
                        // drawn, half the label width to the left, so these calls must stay next
                        // to each other.
                        sprites[5].setPosition(x - FrameSet.lastWidth / 2 - 2, rowY
                            + (lineHeight - bodyFont.fontHeight() >> 1));
                        sprites[5].paint(graphics, 0, 0);
                        sprites[5].update();
                    }
                }

                break;
            case 3:
                rowY = y + (textHeight + 20);

                for (i = 0; i < listItemIds.length; i++) {
                    bodyFont.setPalette(bodyFont == font ? i == selectedIndex ? 1 : 0
                            : i == selectedButton ? 2 : 0);
                    bodyFont.drawString(graphics, getString(listItemIds[i]), itemsX, rowY, Graphics.LEFT | Graphics.TOP, -1);
                    bodyFont.setPalette(0);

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
            dialogCornerArrow.setPosition(baseX + w, baseY + h);
            dialogCornerArrow.paint(graphics, 0, 0);
            dialogCornerArrow.update();
        }
    }

    /**
     * Linear scan of the first 100 rows, matching column 0; returns null when the table is unset
     * or no row matches. The table must have at least 100 rows.
     */
    private static short[] findQuest(int id) {
        if (questRecords == null) {
            return null;
        }

        for (int i = 0; i < 100; i++) {
            if (questRecords[i] != null && questRecords[i][0] == id) {
                return questRecords[i];
            }
        }

        return null;
    }

    private static short[] findTask(int id) {
        if (taskRecords == null) {
            return null;
        }

        for (int i = 0; i < 100; i++) {
            if (taskRecords[i] != null && taskRecords[i][0] == id) {
                return taskRecords[i];
            }
        }

        return null;
    }

    static void clearFlag(int index) {
        questStates[index] = 0;
    }

    static void markFlag(int index) {
        questStates[index] = -1;
    }

    /**
     * Counts only entries equal to 1, so entries set to -1 by markFlag are left out.
     */
    private static int countCompletedQuests() {
        int count = 0;

        for (int i = 0; i < 100; i++) {
            if (questStates[i] == 1) {
                count++;
            }
        }

        return count;
    }

    /**
     * Selects record slot as the active objective: columns 12 to 17 name up to six linked records,
     * -1 marks an unused part and any other value starts that part at state 0.
     */
    static void startQuest(int slot) {
        clearActiveQuest();
        activeQuestId = slot;
        activeQuest = findQuest(slot);
        questTasks = new short[6][];

        for (int i = 0; i < 6; i++) {
            if (activeQuest[i + 12] == -1) {
                taskStates[i] = -1;
            } else {
                taskStates[i] = 0;
                questTasks[i] = findTask(activeQuest[i + 12]);

                // A linked type-2 record whose column 9 names the current hold sprite ends the
                // hold: its score row is cleared and both hold fields return to -1.
                if (currentMap.heldItem != -1 && questTasks[i][2] == 2
                        && questTasks[i][9] == currentMap.heldItem) {
                    clearItem(currentMap.heldItem);
                    currentMap.heldItem = -1;
                    currentMap.holdTimer = -1;
                }
            }
        }
    }

    /**
     * Parts count as done when unused, ready or already announced (states -1, 1, 3); allTasksDone
     * is false whenever no record is selected.
     */
    static void updateQuestTasks() {
        if (activeQuestId == -1 || activeQuest == null) {
            allTasksDone = false;
        } else {
            boolean allDone = true;

            for (int k = 0; k < taskStates.length; k++) {
                if (taskStates[k] != -1 && taskStates[k] != 1 && taskStates[k] != 3) {
                    allDone = false;
                    break;
                }
            }

            allTasksDone = allDone;

            // Plays sequence 1 if any part is ready and sequence 0 otherwise; the break stops the
            // loop at the first ready part.
            for (int i = 0; i < 6; i++) {
                if (taskStates[i] != 1) {
                    iconSprite[0].play(0, -1, false);
                } else {
                    iconSprite[0].play(1, -1, false);
                    break;
                }
            }

            // Only records with column 2 equal to 1 act here: when every part is done on the level
            // in column 7 and no path is running, the path from column 9 starts.
            if (activeQuest[2] == 1) {
                if (allTasksDone && currentLevel == activeQuest[7] && currentMap.activePathId == -1) {
                    currentMap.startPath(activeQuest[9]);
                } else {
                    // At most one part acts per call because of the breaks: a ready part shows
                    // message 145 once and moves to state 3, while state 2 or 0 starts a path on
                    // its matching level.
                    for (int j = 0; j < 6; j++) {
                        if (taskStates[j] != -1 && taskStates[j] != 3) {
                            if (taskStates[j] == 1) {
                                showMessageId(145);
                                taskStates[j] = 3;

                                break;
                            }

                            if (taskStates[j] == 2 && currentLevel == activeQuest[7]
                                    && currentMap.activePathId == -1) {
                                currentMap.startPath(activeQuest[9]);
                                break;
                            }

                            if (taskStates[j] == 0 && currentLevel == questTasks[j][11]
                                    && currentMap.activePathId == -1) {
                                currentMap.startPath(questTasks[j][13]);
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
                savedSpriteStates[slot][i] = -1;
            }
        } else {
            savedSpriteStates[slot][0] = currentLevel;
            savedSpriteStates[slot][1] = sprite.dataPoints[1];
            savedSpriteStates[slot][2] = sprite.targetX;
            savedSpriteStates[slot][3] = sprite.targetY;
            savedSpriteStates[slot][4] = sprite.sequenceIndex;
            savedSpriteStates[slot][5] = sprite.repeatsLeft;
            savedSpriteStates[slot][6] = sprite.flags;
            savedSpriteStates[slot][7] = sprite.lastSequence;
        }
    }

    /**
     * Columns 0 and 1 serve as a validity check and are not restored; a row cleared by saveSlot is
     * skipped.
     */
    static void restoreSlot(int slot, Sprite sprite) {
        if (sprite != null && savedSpriteStates[slot][0] != -1
                && savedSpriteStates[slot][1] != -1) {
            sprite.targetX = savedSpriteStates[slot][2];
            sprite.targetY = savedSpriteStates[slot][3];
            sprite.sequenceIndex = savedSpriteStates[slot][4];
            sprite.repeatsLeft = savedSpriteStates[slot][5];
            sprite.flags = savedSpriteStates[slot][6];
            sprite.lastSequence = savedSpriteStates[slot][7];
        }
    }

    /**
     * Completes the selected record: a positive column 3 stores 1 under its id, and once exactly
     * 27 records are counted, message 613 is shown.
     */
    static void completeQuest() {
        if (activeQuestId == -1 || activeQuest == null) {
        } else {
            if (activeQuest[3] > 0) {
                questStates[activeQuest[0]] = 1;
            }

            if (countCompletedQuests() == 27) {
                showMessageId(613);
            }

            clearActiveQuest();
            playEffect(54, 1);
        }
    }

    /**
     * Passes columns 10 and 11 to addItemCount with true and 1; records with -1 in column 10 do
     * nothing.
     */
    static void giveQuestReward() {
        if (activeQuestId == -1 || activeQuest == null) {
        } else if (activeQuest[10] == -1) {
        } else {
            addItemCount(activeQuest[10], activeQuest[11], true, 1);
        }
    }

    /**
     * Every part whose linked record id equals slot becomes ready, so several parts can change in
     * one call.
     */
    static void markTaskDone(int slot) {
        if (activeQuestId == -1 || activeQuest == null) {
        } else {
            for (int i = 0; i < 6; i++) {
                if (questTasks[i] != null && questTasks[i][0] == slot) {
                    taskStates[i] = 1;
                }
            }
        }
    }

  /*
   * Keeps the static state behind one game screen and the code that reads and draws it. Stage data
   * is read from fixed offsets into the objective, score and grid tables, and updateEvents turns
   * score and position changes into per-event results in taskStates. Record tables hold five ranked
   * entries per stage and mode; sortStageRecords merges a finished run into them and buildRecordText
   * formats them. The map is drawn through a wrapping back buffer, so call setCellSize, then
   * setMapSize, before paintMap, and call loadRecordTable before any record method.
   */
    /**
     * Checks each event row whose type matches eventType and writes a result to taskStates. For most
     * types the row must also match col and row, and it gives 1 when its threshold is met and 2
     * when it is not. Type 2 rows test values[event[9]] against event[10] instead. With a value of
     * 7 and a limit of 5, the value is cut down to 5 and the result is 1, or 0 when a dialog's
     * target slot matches and that dialog is not in HOLD_TIME.
     */
    static void updateEvents(int eventType, int col, int row, int[] counts, int amount, int subKey, int key, int[] values, int time) {
        // With no stage data loaded, as after clearActiveQuest, no event is checked.
        if (activeQuestId == -1 || activeQuest == null) return;
        int eventResult;
        for (int i = 0; i < questTasks.length; i++) {
            if (questTasks[i] == null) continue;
            short[] event = questTasks[i];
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
                        // itemCounts[1] at the event's limit.
                        values[event[9]] = event[10];
                        if (currentMap != null && event[9] == currentMap.heldItem) {
                            eventResult = currentMap.holdTimer == WorldMap.HOLD_TIME ? 1 : 0;
                        } else {
                            eventResult = 1;
                        }
                    } else {
                        eventResult = 0;
                    }
                    break;
                }
                case 3: {
                    eventResult = (event[11] == subKey && event[12] == key) ? 1 : 0;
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
            if (taskStates[i] == 1 || taskStates[i] == 3) {
                if (eventType == 2) taskStates[i] = eventResult;
            } else {
                taskStates[i] = eventResult;
            }
        }
    }

    private static void drawQuestPanel(Graphics g) {
        // The panel grows with animFrame and stays centred: at 213 it starts at y (320 - 213) >> 1
        // = 53.
        drawPanelBase(g, 10, (320 - animFrame) >> 1, 220, animFrame);
        // Text and items are drawn only once the panel reaches its full height. refreshPending stays
        // false while they are drawn.
        if (animFrame == 213) {
            refreshPending = false;
            bigFont.setPalette(0);
            bigFont.drawString(g,
                String.valueOf(countCompletedQuests()) + "/" + 27 + " " + getString(675),
                120, 63, Graphics.HCENTER | Graphics.TOP);
            font.setPalette(0);
            font.drawString(g, getString(674), 120, 83, Graphics.HCENTER | Graphics.TOP);
            int rowY = 123;
            for (int i = 0; i < 6; i++) {
                // Empty slots take no space, so the rows below them move up.
                if (taskLabels[i] != null) {
                    bigFont.drawString(g, taskLabels[i], 50, rowY, Graphics.LEFT | Graphics.TOP);
                    taskMarkers[i].setPosition(30, rowY + bigFont.getBaseline());
                    taskMarkers[i].paint(g, 0, 0);
                    // Advancing each item sprite here steps its animation once per frame while the
                    // panel is open.
                    taskMarkers[i].update();
                    rowY = rowY + taskLineCounts[i];
                }
            }
            setSoftKeys(-1, 24);
            refreshPending = true;
        } else {
            setSoftKeys(-1, -1);
        }
    }

    private static void loadQuestStates() {
        // Bytes widen to int with their sign, so stored values above 127 come out negative.
        byte[] data = (byte[])readArray(4664, 0, 100, -1);
        for (int i = 0; i < data.length; i++) {
            questStates[i] = data[i];
        }
    }

    /**
     * Reads a short score, six event states and 64 grid values in order. The grid cursor moves by
     * 4 per cell, so the 64 cells run from 4772 to 5027 and end where finalIndex is read.
     */
    private static void loadActiveQuest() {
        activeQuestId = readShortAt(4764);
        int pos = 4766;
        for (int i = 0; i < 6; i++) {
            taskStates[i] = readByteAt(pos);
            pos++;
        }
        pos = 4772;
        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < 8; j++) {
                saveReader.index = pos;
                savedSpriteStates[i][j] = saveReader.readNumber(4);
                pos += 4;
            }
        }
        finalIndex = readByteAt(5028);
    }

    static void clearActiveQuest() {
        // A activeQuestId of -1 together with a null activeQuest marks that no stage data is loaded;
        // updateEvents and fillProfileValues both test this.
        activeQuestId = -1;
        activeQuest = null;
        questTasks = null;
        allTasksDone = false;
        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < 8; j++) {
                savedSpriteStates[i][j] = -1;
            }
        }
        for (int i = 0; i < 6; i++) {
            taskStates[i] = -1;
        }
        finalIndex = -1;
    }

    static void giveItem(int index, int amount, boolean announce) {
        addItemCount(index, amount, announce, 1);
    }

    /**
     * Adds amount to one counter and never lets it go below 0. A count of 3 with amount -5 becomes
     * 0. An index of -1 changes nothing, but type-2 events are checked against itemCounts[1] in
     * every case, whichever table was changed.
     */
    static void addItemCount(int index, int amount, boolean announce, int table) {
        if (table == 1 && index == 0) {
            // For table 1, slot 0, the amount passed in, not the new total, becomes the coin
            // drain that the HUD counter counts up.
            GameState.coinDrain = amount;
        }
        if (index != -1) {
            itemCounts[table][index] = 0 > itemCounts[table][index] + amount ? 0 : itemCounts[table][index] + amount;
        }
        updateEvents(2, -1, -1, null, -1, -1, -1, itemCounts[1], -1);
        // Only gains play sound effect 39 and show message type 0; losses and zero changes make no
        // sound or message.
        if (announce && amount > 0) {
            playEffect(39, 1);
            setMessage(0, index, amount, false);
        }
    }

    static void clearItem(int index) {
        itemCounts[1][index] = 0;
        updateEvents(2, -1, -1, null, -1, -1, -1, itemCounts[1], -1);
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
     * itemIconSets starts null, so getIcon works only after this has run.
     */
    private static void loadItemIconSets() {
        if (itemIconSets == null) {
            itemIconSets = new FrameSet[2];
        }
        if (images != null && images[8] != null) {
            itemIconSets[0] = images[8];
        } else {
            itemIconSets[0] = loadImageFlagged("/5", 8, false);
        }
        if (altSprites != null && altSprites[13] != null) {
            itemIconSets[1] = altSprites[13];
        } else {
            itemIconSets[1] = loadImageFlagged("/17", 13, false);
        }
    }

    static FrameSet getIcon(int index) {
        int set;
        if (index < 63) {
            set = 0;
        }else {
            set = 1;
        }
        return itemIconSets[set];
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
     * leave the message null. The asQuestion flag chooses between showSimpleText and showText.
     */
    private static void setMessage(int type, int index, int amount, boolean asQuestion) {
        messageItemId = index;
        messageAmount = amount;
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
        if (asQuestion) {
            showSimpleText(message);
        }else {
            showText(message);
        }
    }

    static void drawBackground(Graphics g, boolean level) {
        backgroundImg.getWidth();
        backgroundImg.getHeight();
        images[6].drawFrame(g, 30, 0, 0, 0);
    }

    /**
     * After loading, each timed cell's five values are multiplied by 20, so 90 becomes 1800.
     * formatRecordTime divides by 20 again when it formats them.
     */
    private static void loadRecordTable() {
        BaseCanvas.openPack("/6");
        highScores = (int[][])BaseCanvas.readPackObject(4);
        BaseCanvas.closePack();
        for (int stage = 0; stage < 5; stage++) {
            for (int mode = 0; mode < 13; mode++) {
                int timed = isTimedCell(stage, mode);
                if (timed == 1) {
                    int[] grid = highScores[stage];
                    int baseIndex = mode * 10;
                    for (int rank = 0; rank < 5; rank++) {
                        grid[baseIndex + (rank << 1) + 1] *= 20;
                    }
                }
            }
        }
        // Totals for each stage and mode, filled by sortStageRecords.
        lastTotals = new int[6][14];
    }

    /**
     * Lists the top three of the five stored entries, with ten spaces between them. The player's
     * own entry (id 0) shows playerName between backslash 2 and backslash 0 markers. Any other id
     * n shows string n + 667, so id 1 shows string 668.
     */
    static String buildRecordText(int stage, int mode) {
        int[] source = highScores[stage];
        int base = mode * 10;
        int count = Math.min(3, 5);
        StringBuffer buffer = new StringBuffer(50);
        buffer.append(getString(503));
        for (int i = 0; i < count; i++) {
            int id = source[base + (i << 1)];
            int value = source[base + (i << 1) + 1];
            boolean isPlayer = id == 0;
            if (isPlayer) {
                buffer.append("\\").append(2);
            }
            buffer.append(i + 1).append(". ");
            buffer.append(isPlayer ? playerName : getString(id + 668 - 1)).append("   ");
            buffer.append(formatRecordTime(stage, mode, value));
            if (isPlayer) {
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
     * Adds up GameState.stageScores into a total, then ranks it as a sixth candidate with id 0 against
     * the five stored entries of the current stage and mode. Only the top five are written back,
     * so the lowest-ranked entry drops out. For example, 35 added to 50, 40, 30, 20, 10 lands
     * third and 10 is lost.
     */
    static void sortStageRecords() {
        GameState.statusText = null;
        int total = 0;
        for (int i = 0; i < GameState.stageScores.length; i++) {
            total += GameState.stageScores[i];
        }
        lastTotals[GameState.target][GameState.type] = total;
        // Story mode: a run whose rank reaches the spot's threshold opens what the spot names, once.
        if (gameMode == 4 && trophyIndex >= 0 && GameState.rankFor(total, GameState.scoreTable) >= effectExtra
                && !isUnlocked(trophyIndex, trophySlot)) {
            unlockReward(trophyIndex, trophySlot);
        }
        boolean changed = false;
        if (total >= 0) {
            int stage = GameState.target;
            int mode = GameState.type;
            int newScore = total;
            boolean reordered = false;
            int[] grid = highScores[stage];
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
                boolean sorted = true;
                for (int pos = 0; pos < order.length - 1 - pass; pos++) {
                    int leftIdx = order[pos];
                    int rightIdx = order[pos + 1];
                    // Ascending order is used for mode 6 on stage 2 and for mode 3 on stages 0 and
                    // 2; every other mode sorts highest first.
                    boolean descending = !(mode == 6 && stage == 2) && !(mode == 3 && (stage == 0 || stage == 2));
                    // The comparison is strict, so a new score equal to a stored one ranks below
                    // it.
                    boolean doSwap = descending ? scores[rightIdx] > scores[leftIdx] : scores[rightIdx] < scores[leftIdx];
                    if (doSwap) {
                        order[pos] = rightIdx;
                        order[pos + 1] = leftIdx;
                        reordered = true;
                        sorted = false;
                    }
                }
                if (sorted) {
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
                "\\1 ").append(formatRecordTime(GameState.target, GameState.type, total)).toString();
        }
    }

    /**
     * debugValues[1] and debugValues[3] are read as indexes into the counter and flag tables; the
     * other entries are derived from the current state.
     */
    private static void fillProfileValues() {
        debugValues[0] = playerGender;
        debugValues[2] = itemCounts[difficultyToIndex(gameMode)][debugValues[1]];
        debugValues[4] = questStates[debugValues[3]];
        debugValues[5] = activeQuestId == -1 ? 0 : 1;
        debugValues[7] = -1;
        debugValues[9] = debugMenuOpen ? 1 : 0;
        debugValues[10] = hardModeUnlocked ? 1 : 0;
        if (!debugMode) {
            debugValues[8] = 0;
        }
    }

    /**
     * Draws nothing while debugMode is false. Otherwise rows are 20 pixels apart starting at y 30,
     * labels at x 30 and values at x 170, and the cursor sprite is drawn beside the selected row.
     */
    private static void drawProfile(Graphics g) {
        if (!debugMode) return;
        drawHud(g);
        bigFont.setPalette(0);
        int relY = 30;
        for (int i = 0; i < debugLabels.length; i++) {
            bigFont.drawString(g, debugLabels[i], 30, relY, Graphics.LEFT | Graphics.TOP);
            String value;
            switch (i) {
                case 0:
                    value = debugValues[i] == 0 ? "Male" : "Female";
                    break;
                case 1:
                    value = getString(515 + debugValues[i]);
                    break;
                case 4:
                    switch (debugValues[i]) {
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
                    value = "" + (debugValues[i] == 0 ? -1 : activeQuestId);
                    break;
                case 6:
                    value = "";
                    break;
                case 7:
                    value = debugValues[i] == -1 ? "NONE" : getString(131 + debugValues[i]);
                    break;
                case 8:
                    value = debugValues[i] == 0 ? "NO" : "YES";
                    break;
                case 9:
                    value = debugValues[i] == 0 ? "NO" : "YES";
                    break;
                case 10:
                    value = debugValues[i] == 0 ? "NO" : "YES";
                    break;
                default:
                    value = "" + debugValues[i];
                    break;
            }
            bigFont.drawString(g, value, 170, relY, Graphics.LEFT | Graphics.TOP);
            if (i == debugIndex) {
                sprites[5].play(48, -1, false);
                sprites[5].setPosition(30, relY + (bigFont.fontHeight() >> 1));
                sprites[5].paint(g, 0, 0);
                sprites[5].update();
            }
            relY += 20;
        }
        setSoftKeys(127, 24);
    }

    // the buffer wraps around, so tile positions are taken modulo its size
    private static void fillBufferTiles(int minCol, int minRow, int maxCol, int maxRow) {
        for (int row = minRow; row <= maxRow; row++) {
            for (int col = minCol; col <= maxCol; col++) {
                // With 16-pixel cells and a 256-pixel buffer, column 17 lands at x 272 % 256 = 16
                // in the buffer.
                int destX = (col * cellWidth) % bufferWidth;
                int destY = (row * cellHeight) % bufferHeight;
                int tileNum = col % mapWidth + row * mapWidth;
                if (col >= 0 && col < mapWidth && row >= 0 && row < mapHeight) {
                    currentMap.drawTileLayers(bufferGraphics, tileNum, destX, destY);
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
        int startX;
        // The offset is taken as -mapX modulo the buffer size, kept positive. With mapX 40 and a
        // 256-pixel buffer it is 216, so the buffer is drawn at x -40 and x 216.
        if ((startX = -mapX % bufferWidth) < 0) {
            startX += bufferWidth;
        }
        int startY;
        if ((startY = -mapY % bufferHeight) < 0) {
            startY += bufferHeight;
        }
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
        // unloadAll runs only once until openMoreGames clears the flag.
        if (!canContinue) {
            unloadAll();
            canContinue = true;
        }
        // The first pressed action in this order picks the code, and actions 4 and 5 share one.
        // With nothing pressed the code stays 0.
        int code = 0;
        if (isActionPressed(0)) {
            code = 21;
        } else if (isActionPressed(1)) {
            code = 22;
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

    // Stops the sound before the promotion module takes the screen, as openMoreGames does.
    private static void prepareExtras() {
        SoundPlayer.stop();
    }

    /**
     * Stops sound, marks More games as visited, saves, shows a label and queues state 11. It
     * also clears canContinue so the next checkUnlocks unloads again.
     */
    private static void openMoreGames() {
        SoundPlayer.stop();
        moreGamesVisited = true;
        saveGame();
        IntroScreen.showLabel(getString(36), 0);
        queueState(11, -1);
        canContinue = false;
    }
}
