/*
 * Base class of the mini-games that GameScreen runs in game state 7 (LevelScreen, ShootingGameScene).
 * GameScreen.startMiniGame stores the run (source, target, type, cost, amount) here and builds the
 * scene; the scene drives sub-states 0 to 8 itself and uses the shared parts kept here: its frame
 * sets and sprites, per-stage scores and the rank table, the aim icons, hit popups, the score
 * banner, soft keys, and the end-of-run steps (4 result popup, 5 score tally, 8 records), each of
 * which waits for the player to confirm. All state is static, so only one mini-game runs at a time.
 */
import javax.microedition.lcdui.Graphics;

abstract class GameState {
    // The run, as passed to GameScreen.startMiniGame: target is the level, type the mini-game.
    static int source;
    static int target;
    static int type;
    static int cost;
    static int amount;
    // Coins and other items still to be counted up on the HUD counter (GameScreen.updateCounter).
    static int coinDrain;
    static int otherDrain;
    // While set, GameScreen.updateMiniGame skips the scene until the open dialog closes.
    static boolean waitingForMessage;
    // Object counts per player for the mini-game description text (GameScreen.buildEffectText).
    static int[] objectCounts = new int[5];
    // Set from the debug menu; left soft key then ends a running round.
    static boolean cheatsEnabled;
    // Last value pair of WorldMap script opcode 125.
    static int pendingType;
    static int pendingValue;
    // Freezes sprites of kind 2 (every scene sprite) while the scene is not being updated.
    static boolean suspendType2;
    // Loading screen art: frame 1 of hudIcons and frame levelIndex + 42 of levelIcons.
    static FrameSet hudIcons;
    static FrameSet levelIcons;
    static int levelIndex;
    // Record line written by GameScreen.sortStageRecords when the run made the table, else null.
    static String statusText;

    static FrameSet[] frameSets;
    static Sprite[] gameSprites;
    // Pack entry offset of the scene's data tables.
    static int resourceBase;
    // 25 cells of five, picked by frameGroup and slot in selectFrameRow.
    static int frameGroup;
    static int slot;
    static int[] frameRow;

    // Stages of the run: stageScores holds one score per stage, total is the stage count.
    static int[] stageScores;
    static int stageIndex;
    static int total;
    static int[] scoreTable;
    static int difficulty;
    static int introTimer;
    static int tickCount;
    static int flashCount;
    // Input lock once the round is over; not GameScreen's pause.
    static boolean paused;
    // Set when the run is over; the scene then calls showPopup.
    static boolean showBonus;

    private static int currentScore;
    private static int popupTextId;
    private static int popupValue;
    private static Sprite[] icons;
    private static int[] hitPoints;
    private static int[] hitX;
    private static int[] hitY;
    private static int[] hitAge;
    private static int lastSubState;
    private static int stateTicks;
    private static boolean updated;
    private static int soundId;

    // Built by GameScreen.startMiniGame after target is set; load step 0 takes the art again.
    GameState() {
        if (GameScreen.images != null) {
            hudIcons = GameScreen.images[4];
            levelIcons = GameScreen.images[2];
        }
        levelIndex = target;
    }

    public abstract void update();

    public abstract void paint(Graphics g);

    // One load step per call; the step is GameScreen.loadStep.
    public abstract void loadResources();

    public abstract void releaseResources();

    abstract void selectFrameRow();

    // Title art of the mini-game, drawn centred at x 120 on the loading screen.
    abstract void drawOverlay(Graphics g, int x, int y);

    abstract boolean isLoaded();

    final FrameSet getFrameSet(int index) {
        return frameSets[index];
    }

    // Load step 0: room for count frame sets, and the shared art the loading screen and HUD use.
    static void loadStageConfig(int count) {
        frameSets = new FrameSet[count];
        resourceBase = 0;
        hudIcons = GameScreen.images[4];
        levelIcons = GameScreen.images[2];
    }

    static void clearState() {
        frameSets = null;
        gameSprites = null;
        icons = null;
        stopSound();
        suspendType2 = false;
    }

    // Sub-state 0: a run of stageCount stages starts.
    static void setupStage(int stageCount) {
        total = stageCount;
        stageIndex = 0;
        stageScores = new int[stageCount];
        gameSprites = new Sprite[6];
        icons = new Sprite[2];
        hitPoints = new int[8];
        hitX = new int[8];
        hitY = new int[8];
        hitAge = new int[8];
        currentScore = 0;
        popupTextId = -1;
        showBonus = false;
        paused = false;
        statusText = null;
        finishStart();
    }

    // End of a stage's setup: no popups, counters from 0.
    static void finishStart() {
        for (int i = 0; i < hitAge.length; i++) {
            hitAge[i] = -1;
        }
        tickCount = 0;
        flashCount = 0;
    }

    static void advance() {
        stateTicks = 0;
        for (int i = 0; i < icons.length; i++) {
            setIconPosition(i, -240, -320);
        }
    }

    /**
     * Runs after every scene update: counts ticks in the sub-state, ages the hit popups, and with
     * cheats on lets the left soft key end the round.
     */
    static void finish() {
        updated = true;
        if (GameScreen.subState != lastSubState) {
            lastSubState = GameScreen.subState;
            stateTicks = 0;
        } else {
            stateTicks++;
        }
        if (hitAge != null) {
            for (int i = 0; i < hitAge.length; i++) {
                if (hitAge[i] >= 0 && ++hitAge[i] > 20) {
                    hitAge[i] = -1;
                }
            }
        }
        if (cheatsEnabled && GameScreen.subState == 3 && GameScreen.isActionPressed(5)) {
            showBonus = true;
        }
    }

    // Icon i (an aim marker on hudIcons) plays sequence seq; it starts off screen.
    static void setIconFrame(int i, int seq) {
        if (icons[i] == null) {
            icons[i] = new Sprite(hudIcons, -240, -320, 0);
        }
        icons[i].play(seq, -1, false);
    }

    static void setIconPosition(int i, int x, int y) {
        if (icons[i] != null) {
            icons[i].setPosition(x, y);
        }
    }

    // True when the icon after icon i is set up too, so both markers are shown.
    static boolean isDualAim(int i) {
        return icons[i + 1] != null;
    }

    // Plays sound id once; asking again for the sound already started does not restart it.
    static void playSound(int id) {
        if (id == soundId) {
            return;
        }
        soundId = id;
        GameScreen.playEffect(id, 1);
    }

    static void stopSound() {
        soundId = -1;
        GameScreen.releaseMusic();
    }

    static void onShoot() {
        ++flashCount;
    }

    // A popup with the points rises from pixel x, y for 20 ticks.
    static void onHit(int points, int x, int y) {
        int index = 0;
        for (int i = 0; i < hitAge.length; i++) {
            if (hitAge[i] < 0) {
                index = i;
                break;
            }
            if (hitAge[i] > hitAge[index]) {
                index = i;
            }
        }
        hitPoints[index] = points;
        hitX[index] = x;
        hitY[index] = y;
        hitAge[index] = 0;
    }

    // True once no hit popup is showing.
    static boolean canAdvance() {
        for (int i = 0; i < hitAge.length; i++) {
            if (hitAge[i] >= 0) {
                return false;
            }
        }
        return true;
    }

    static boolean isPaused() {
        return paused;
    }

    // Total of all stage scores.
    static int getTotalScore() {
        int sum = 0;
        for (int i = 0; i < stageScores.length; i++) {
            sum += stageScores[i];
        }
        return sum;
    }

    // Rank of score: how many entries of the ascending table it reaches.
    static int rankFor(int score, int[] table) {
        int rank = 0;
        while (table != null && rank < table.length && score >= table[rank]) {
            rank++;
        }
        return rank;
    }

    static void setCurrentScore(int value) {
        currentScore = value;
    }

    // Ends the run: text textId with value, in sub-state 4. Queued once per run.
    static void showPopup(int textId, int value) {
        if (popupTextId != -1) {
            return;
        }
        popupTextId = textId;
        popupValue = value;
        GameScreen.queueState(7, 4);
    }

    // The sub-state has shown for half a second and fire or the right soft key is pressed.
    private static boolean confirmed() {
        return stateTicks > 10 && (GameScreen.isActionPressed(4) || GameScreen.isActionPressed(6));
    }

    static boolean hudFinished() {
        return confirmed();
    }

    static boolean isDone() {
        return confirmed();
    }

    static boolean isSaved() {
        return confirmed();
    }

    static boolean isEnded() {
        return confirmed();
    }

    // Sub-state 4 end: the run's total goes into the record table of its level and mini-game.
    static void commitScore() {
        GameScreen.sortStageRecords();
    }

    // Sub-state 5 end.
    static void finishLevel() {
        GameScreen.saveGame();
    }

    // Sub-state 8 end: leave the mini-game as the pause menu's leave item does, back to the booth,
    // or in story mode to the result screen.
    static void resetAll() {
        if (GameScreen.gameMode == 4) {
            GameScreen.startLevel(16, 13, 0, 8, true, true);
        } else {
            GameScreen.startLevel(16, 6, 0, 1, true, true);
        }
    }

    // Title text id of mini-game type on level, or -1: the help table pairs each title with the
    // game's help text.
    static int captionFor(int level, int type) {
        int help = GameScreen.getHelpTextId(level, type);
        for (int i = 0; type >= 0 && i < GameScreen.helpPages.length; i++) {
            if (GameScreen.helpPages[i][1] == help) {
                return GameScreen.helpPages[i][0];
            }
        }
        return -1;
    }

    static int spotNameId(int level, int spot) {
        return captionFor(level, spot);
    }

    // Score with scoreDigits digits at the top left; icon and counter at the top right.
    static void drawBanner(Graphics g, int icon, int score, int scoreDigits, int counter, int counterDigits) {
        int width = GameScreen.images[1].getFrameWidth(0);
        GameScreen.drawCounter(g, score, scoreDigits, 6, 6, true, false);
        int x = 234 - counterDigits * width;
        hudIcons.drawFrame(g, icon, x - 2, 6, 0);
        GameScreen.drawCounter(g, counter, counterDigits, x, 6, true, false);
    }

    // Soft keys: pause while playing, OK where a confirmation is awaited.
    static void drawFooter(Graphics g) {
        int sub = GameScreen.subState;
        GameScreen.setSoftKeys(-1, (sub == 2 || sub == 4 || sub == 5 || sub == 8) ? 26 : 61);
    }

    // Sub-state 2: the mini-game's title over the scene until the player confirms.
    static void paintIntro(Graphics g) {
        GameScreen.drawPanel(g, 0, 120, 240, 80);
        int id = captionFor(target, type);
        if (id != -1) {
            GameScreen.font.setPalette(0);
            GameScreen.font.drawString(g, GameScreen.getLocalized(GameScreen.font, GameScreen.getString(id), 220), 120, 160, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    // Sub-state 4: the end-of-run text and value.
    static void drawResult(Graphics g) {
        GameScreen.drawPanel(g, 10, 110, 220, 100);
        GameScreen.font.setPalette(0);
        GameScreen.font.drawString(g, GameScreen.getLocalized(GameScreen.font, GameScreen.getString(popupTextId), 200), 120, 145, Graphics.HCENTER | Graphics.VCENTER);
        GameScreen.font.drawString(g, String.valueOf(popupValue), 120, 185, Graphics.HCENTER | Graphics.VCENTER);
    }

    // Sub-state 5: each stage's score, the total and the record line.
    static void drawCounters(Graphics g) {
        GameScreen.drawPanel(g, 10, 60, 220, 200);
        GameScreen.font.setPalette(0);
        int y = 80;
        for (int i = 0; i < total; i++) {
            GameScreen.font.drawString(g, GameScreen.getString(128) + " " + (i + 1) + ": " + stageScores[i], 120, y, Graphics.HCENTER | Graphics.VCENTER);
            y += 20;
        }
        GameScreen.font.drawString(g, String.valueOf(getTotalScore()), 120, y + 10, Graphics.HCENTER | Graphics.VCENTER);
        if (statusText != null) {
            GameScreen.font.drawString(g, statusText, 120, 230, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    // Sub-state 8: the title and the run's total, on a cleared screen.
    static void paintGameOver(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        paintIntro(g);
        GameScreen.font.drawString(g, String.valueOf(getTotalScore()), 120, 185, Graphics.HCENTER | Graphics.VCENTER);
    }

    // Hit popups, drawn inside the scene.
    static void drawEffects(Graphics g) {
        GameScreen.font.setPalette(0);
        for (int i = 0; i < hitAge.length; i++) {
            if (hitAge[i] >= 0) {
                GameScreen.font.drawString(g, "+" + hitPoints[i], hitX[i], hitY[i] - hitAge[i], Graphics.HCENTER | Graphics.VCENTER);
            }
        }
    }

    // After the scene: the aim icons while playing.
    static void paintHud(Graphics g) {
        if (GameScreen.subState != 3 || icons == null) {
            return;
        }
        for (int i = 0; i < icons.length; i++) {
            if (icons[i] != null) {
                icons[i].paint(g, 0, 0);
                icons[i].update();
            }
        }
    }

    /**
     * Last of the frame: the rank while playing. Also freezes kind-2 sprites from the next paint
     * on when no update ran since the previous paint (an overlay or dialog holds the scene).
     */
    static void paintEffects(Graphics g) {
        suspendType2 = !updated;
        updated = false;
        if (GameScreen.subState == 3) {
            GameScreen.drawCounter(g, currentScore, 1, 6, 26, true, false);
        }
    }

    static {
        popupTextId = -1;
        soundId = -1;
        lastSubState = -1;
    }
}
