/*
 * Holds the game's shared screen state in static fields and steps it one call at a time.
 * updateLoading and updateIntro each run one step per call, picked by focusIndex: reading the save
 * record, then fonts, images, sounds and other resources. gameState and subState pick the active
 * screen, and queueState lets a change wait until applyQueuedState runs. The drawing helpers
 * resample imagePixels into a cached buffer, animate a closing rectangle mask, make text ripple,
 * and cycle five palette-tinted bubbles. updateGameplay moves a world-map cursor in 8-bit fixed
 * point between linked levels and starts a level after the transition closes.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements Tickable {
	/**
	 * Step counter for updateLoading and updateIntro. The value -1 starts loading by reading the
	 * save record, updateLoading advances it after each step, and startLevel sets it back to 0.
	 */
	static int focusIndex = -1;
	static boolean stateFlag = false;
	static boolean musicOn = true;
	static int[] counters = new int[4];
	private static boolean confirmPending;
	private static boolean dirty2;
	private static byte[] byteBuffer;
	private static ByteReader bitReader;
	private static boolean audioReady;
	static FrameSet[] images;
	private static Sprite[] sprites;
	private static Sprite okButton;
	private static int digitSpacing;
	static int stride;
	private static int cursorIndex;
	static GlyphTable font;
	static GlyphTable bigFont;
	static GlyphTable titleFont;
	private static int menuSel;
	private static int menuTop;
	private static boolean hasChoices;
	private static int[] choiceItems;
	private static int[] menuSetB;
	private static int[] itemTops;
	static Image backImage;
	static Graphics screenGraphics;
	static int[] imagePixels;
	private static int[] itemStates;
	static int imageWidth;
	static int imageHeight;
	private static int scrollX2;
	private static int scrollY3;
	private static int fixedStepY;
	private static int fixedStepX;
	private static int scaledArea;
	private static int scaledWidth;
	private static int scaledHeight;
	private static int[] targetRect;
	private static int[] cursorX;
	private static int[] cursorY2;
	private static int shakeX;
	private static int shakeY;
	private static int shakeRange;
	private static int shakePos;
	private static int shakeVel;
	private static Sprite[] bubbleSprites;
	private static int[] colorIndexes;
	private static int[] bubbleTimers;
	static int gameState;
	static int subState;
	/**
	 * Changes waiting for applyQueuedState; -1 in either field leaves that part of the state as it
	 * is.
	 */
	private static int queuedState;
	private static int queuedSubState;
	static int overlayState;
	private static long animStartTime;
	private static boolean hasSavedGame;
	private static int levelLimit;
	private static int retryState;
	private static int retryCount;
	private static boolean keepState;
	private static boolean dirty;
	private static int blinkPhase;
	private static long blinkTime;
	private static int[][] levelLinks;
	private static Sprite[] spriteGroup;
	private static FrameSet backdrop;
	private static Sprite cursorSprite;
	private static Sprite hintSprite;
	private static Sprite cursorSprite2;
	private static Sprite menuSprite;
	private static Sprite pendingSprite;
	static int pointsBase;
	private static int[][] gridX;
	private static int[][] gridY;
	static boolean[] unlocked;
	private static int[] stageProgress;
	private static int targetXFixed;
	private static int targetYFixed;
	private static int cursorXFixed;
	private static int cursorYFixed;
	private static int velocityX;
	private static int velocityY;
	private static WorldMap board;
	private static int[] frameTable;
	private static FrameSet[] fontGroup;
	private static Sprite[] cursorSprites;
	private static Image cursorImage;
	private static Sprite arrowSprite;
	private static Sprite iconSprite2;
	private static boolean canStart;
	private static Sprite frameSprite;
	private static Sprite barSprite;
	static String playerName;
	private static int lastKey;
	private static boolean introDone;
	private static char[] nameChars;
	static byte[][] frameData;
	static FrameSet[] frameSetA;
	static FrameSet[] altSprites;
	static FrameSet[] frameSetC;
	private static WorldMap dialog;
	static int levelIndex;
	static int maxLevel;
	private static short[][] highScoreTable;
	static int cursorX2;
	static int cursorY;
	private static boolean fastMode;
	static boolean canSave;
	static boolean firstRun2;
	private static int musicVolume;
	private static int selectedCol;
	private static boolean modeFlag;
	static boolean hasBonus;
	static int currentLevel;
	static GameState gameBoard;
	private static boolean boardFlag;
	private static Sprite cursorSpriteA;
	private static int[][] cellOffsets;
	private static int[][] cellValues;
	private static Sprite[][] cellSprites;
	private static Sprite cursorBall;
	private static Sprite[] entrySprites;
	private static int[] itemIndexes;
	private static boolean autoClose;
	private static short[][] mapRecords;
	static short[][] recordTable;
	static int[][] cellCounts;
	private static FrameSet[] iconSprites;
	private static String message;
	private static Image backgroundImg;
	private static Graphics frameGraphics;
	private static int[][] recordTable2;
	private static int[][] mapCells;
	private static Image backBuffer;
	private static Graphics bufferGraphics;
	private static boolean canContinue;
	private static boolean introReady;

	/**
	 * Number of fractional bits for the fixed-point positions and scale steps, so 1.0 is stored as
	 * 256.
	 */
	private static final int FIX_SHIFT = 8;

	/**
	 * Nearest-neighbour scales the imageWidth by imageHeight pixels in imagePixels to w by h and
	 * draws them. Output is capped at 240 by 320, and anchor bits 8/1 and 0x20/2 select
	 * right/centre and bottom/centre as in MIDP Graphics. The scaled pixels are cached in
	 * itemStates, so resampling happens only when w or h differs from the previous call.
	 */
	public static void drawScaled(Graphics graphics, int x, int y, int w, int h, int anchor) {
		int[] pixels;
		// A zero width or height draws nothing.
		if( w == 0 || h == 0 )
			pixels = null;
		else {
			if( w != scrollX2 || h != scrollY3 ) {
				final int newH = h;
				final int newW = w;
				if( itemStates == null || newW != scrollX2 || newH != scrollY3 ) {
					scrollX2 = newW;
					scrollY3 = newH;
					scaledWidth = BaseCanvas.min( scrollX2, 240 );
					scaledHeight = BaseCanvas.min( scrollY3, 320 );
					scaledArea = scaledWidth * scaledHeight;
					// The buffer only grows. A smaller size reuses the existing array and fills
					// just its first scaledArea entries.
					if( itemStates == null || scaledArea > itemStates.length ) {
						itemStates = null;
						itemStates = new int[ scaledArea ];
					}
				}
				// Source pixels advanced per output pixel, in fixed point. For example, imageWidth
				// 120 drawn at width 240 gives (120 << 8) / 240 = 128, which is half a source
				// pixel per column.
				fixedStepX = ( imageWidth << FIX_SHIFT ) / scrollX2;
				fixedStepY = ( imageHeight << FIX_SHIFT ) / scrollY3;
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
				final int srcX0 = ( offX * imageWidth) / scrollX2;
				final int srcY0 = ( offY * imageHeight ) / scrollY3;
				int dst = 0;
				int fy = 0;
				// Walks the output row by row; the whole part of fy (fy >> 8) selects the source
				// row and fx selects the source column.
				while( dst < scaledArea ) {
					final int rowBase = ( srcY0 + ( fy >> FIX_SHIFT ) ) * imageWidth;
					int col = 0;
					int fx = 0;
					while( col < scaledWidth ) {
						itemStates[ dst + col ] = imagePixels[ rowBase + srcX0 + ( fx >> FIX_SHIFT ) ];
						++col;
						fx += fixedStepX;
					}
					dst += scaledWidth;
					fy += fixedStepY;
				}
			}
			pixels = itemStates;
		}
		final int[] buffer = pixels;
		if( buffer == null )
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
		graphics.drawImage( Image.createRGBImage(buffer, scaledWidth, scaledHeight, true), x, y, 0 );
	}

	public static void clearBuffers() {
		imagePixels = null;
		itemStates = null;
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
	 * Starts a closing-rectangle transition. cursorY2 holds the current left, top, right and
	 * bottom edges, starting at the full 240 by 320 screen. cursorX holds each edge's step: a
	 * tenth of the distance, but at least 1 in magnitude. For example, a target left edge of 5
	 * gives 5 / 10 = 0, which is raised to 1.
	 */
	public static void setTransitionTarget(int[] target) {
		targetRect = target;
		cursorX = new int[4];
		( cursorY2 = new int[4] )[ 0 ] = 0;
		cursorY2[1] = 0;
		cursorY2[2] = 240;
		cursorY2[3] = 320;
		for( int i = 0; i < 4; ++i ) {
			cursorX[i] = ( targetRect[i] - cursorY2[i] ) / 10;
			if( cursorX[i] == 0 )
				cursorX[i] = targetRect[i] - cursorY2[i] > 0 ? 1 : ( ( targetRect[i] - cursorY2[i] == 0 ) ? 0 : -1 );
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
			if( ( cursorY2[i] + cursorX[i] >= targetRect[i] && cursorX[i] >= 0 ) || ( cursorY2[i] + cursorX[i] < targetRect[i] && cursorX[i] < 0 ) )
				cursorY2[i] = targetRect[i];
			else
				cursorY2[i] += cursorX[i];
			if( cursorY2[i] != targetRect[i] )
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
		graphics.fillRect( 0, 0, cursorY2[0], 320 );
		graphics.fillRect( 0, 0, 240, cursorY2[1] );
		graphics.fillRect( 0, cursorY2[3], 240, 320 - cursorY2[3] );
		graphics.fillRect( cursorY2[2], 0, 240 - cursorY2[2], 320 );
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
	 * Draws text whose characters ride a wave. shakePos bounces between plus and minus shakeRange
	 * by reversing shakeVel, and it advances once per call. Each character continues from a local
	 * copy of that phase, so neighbouring characters sit at different heights and the whole wave
	 * drifts between calls.
	 */
	static void drawWaveText(Graphics graphics, GlyphTable table, String text, int x, int y, int extra, int anchor) {
		int savedPos = shakePos;
		int savedVel = shakeVel;
		if( Math.abs( shakePos += shakeVel ) >= shakeRange )
			shakeVel = -shakeVel;
		table.measure( text );
		final int textW = FrameSet.getTextWidth();
		final int textH = FrameSet.getTextHeight();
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
				FrameSet.setCharRange( i, i + 1 );
				table.drawString( graphics, text, x, y + savedPos, 0 );
				x += FrameSet.getTextWidth();
				if( Math.abs( savedPos += savedVel ) >= shakeRange )
					savedVel = -savedVel;
				++i;
				// The loop stops one short of the end, so the last character is drawn here. For
				// "ABC": A is drawn with i = 0, B with i = 1, and C inside this branch with i = 2.
				if( i + 1 >= text.length() ) {
					FrameSet.setCharRange( i, i + 1 );
					table.drawString( graphics, text, x, y + savedPos, 0 );
				}
			}
		}
		// Clears the character range set in the loop before returning.
		FrameSet.setCharRange( -1, -1 );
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
		colorIndexes = new int[5];
		bubbleTimers = new int[5];
		for( int i = 0; i < 5; ++i ) {
			bubbleSprites[i] = new Sprite( images[9], 0, 0, 0 );
			colorIndexes[i] = 0;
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
				final int index = i;
				colorIndexes[index] = BaseCanvas.randomRange( 0, 4 );
				final Sprite sprite = bubbleSprites[index];
				final int dir = BaseCanvas.randomRange( 0, 100 ) < 50 ? 0 : 1;
				final int speed = 1;
				sprite.play( dir, speed, false );
				bubbleSprites[index].setPosition( BaseCanvas.randomRange( 40, 200 ), BaseCanvas.randomRange( 200, 240 ) );
				bubbleTimers[index] = BaseCanvas.randomRange( 10, 30 );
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
			images[9].setPalette( colorIndexes[i] );
			final Sprite sprite = bubbleSprites[i];
			sprite.paint( graphics, 0, 0 );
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
	
	private static void releaseResources() {
		// The game is saved before sound stops and the game exits.
		saveGame();
		SoundPlayer.stop();
		BaseCanvas.exitGame();
	}

	static boolean isStopped(int i) {
		if( overlayState == -1 )
			return true;
		return false;
	}

	/**
	 * Runs one loading step per call; focusIndex picks the step and is incremented afterwards. The
	 * default branch waits until 5000 ms have passed since step -1 started. It then queues state 2
	 * and returns without advancing, so it runs only once.
	 */
	private static void updateLoading() {
		switch ( focusIndex ) {
			case -1 : {
				animStartTime = System.currentTimeMillis();
				int found = 0;
				try {
					// The record is used only if it exists and is exactly 5029 bytes long; any
					// exception counts as a missing record. If it is missing, a new zero-filled
					// buffer is reset and saved instead, and all the field reads below are
					// skipped.
					if( ( byteBuffer = BaseCanvas.loadRecord("CARL") ) != null && byteBuffer.length == 5029 )
						found = 1;
				} catch ( Exception ex ) {
				}
				if( found == 0 ) {
					byteBuffer = null;
					byteBuffer = new byte[5029];
					resetState();
					saveGame();
					break;
				}
				bitReader = new ByteReader( byteBuffer );
				// Fields sit at fixed byte offsets in the record, and a byte above zero is read as
				// true.
				confirmPending =  readByteAt(0) > 0;
				dirty2 =  readByteAt(1) > 0;
				audioReady =  readByteAt(2) > 0;
				final short[] ss = (short[])  readArray( 137, 1, 8, -1 );
				nameChars = new char[8];
				// The name is always eight characters, made from eight stored shorts; unused
				// places are kept as they are, not trimmed.
				for( int i = 0; i < 8; ++i )
					nameChars[i] = (char)ss[i];
				playerName = new String( nameChars );
				lastKey =  readByteAt(153);
				firstRun2 =  readByteAt(135) > 0;
				levelIndex =  readByteAt(8);
				maxLevel =  readShortAt(9);
				highScoreTable = (short[][])  readArray( 11, 4, 6, 10 );
				currentLevel = levelIndex;
				cursorX2 =  readShortAt(131);
				cursorY =  readShortAt(133);
				fastMode =  readByteAt(6) > 0;
				canSave =  readByteAt(7) > 0;
				musicVolume =  readByteAt(3);
				selectedCol =  readShortAt(4);
				hasBonus =  readByteAt(136) > 0;
				final int[] progress;
				// Copies into the existing stageProgress array, so it must already hold at least 7
				// entries.
				System.arraycopy( progress = (int[]) readArray( 3940, 2, 7, -1 ), 0, stageProgress, 0, 7 );
				loadFlags();
				loadSaveData();
				cellCounts = (int[][])  readArray( 3968, 5, 2, 87 );
				loadStageTimes();
				loadStageData();
				recordTable2 = (int[][])  readArray( 154, 5, 6, 140 );
				mapCells = (int[][])  readArray( 3514, 5, 6, 14 );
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
				final byte[] bs1 = (byte[]) BaseCanvas.readPackObject(4);
				font.setData( bs1 );
				bigFont.setData( bs1 );
				titleFont.setData( bs1 );
				BaseCanvas.closePack();
				disposeSpriteIf( font, true );
				disposeSpriteIf( bigFont, true );
				disposeSpriteIf( titleFont, true );
				try {
					BaseCanvas.loadPackRange("/1", 0, 1);
				} catch ( Exception ex2 ) {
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
				final int first = 3;
				final int count = -1;
				sprite.play( first, count, false );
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
				frameGraphics = BaseCanvas.canvasGraphics;
				break;
			}
			case 8 : {
				// If the intro cannot be set up, canContinue stays false instead of stopping the
				// loading sequence.
				try {
					IntroScreen.init( GloftCARN.instance, GloftCARN.display, 240, 320 );
					canContinue = IntroScreen.isAvailable();
					introReady = false;
				} catch ( Exception ex3 ) {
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
				if( System.currentTimeMillis() - animStartTime > 5000L ) {
					queueState(2, 0);
					BaseCanvas.finishLoading();
					return;
				}
				break;
			}
		}
		++focusIndex;
	}

	/**
	 * Saves the level parameters and queues state 3 with mode as its sub-state. focusIndex goes
	 * back to 0 so the staged steps start again. The game is saved only while musicOn is true, and
	 * mode 2 also restarts the blink timer.
	 */
	static void startLevel(int limit, int retry, int count, int mode, boolean keep, boolean again) {
		sprites[6].play( 2, 1, true );
		levelLimit = limit;
		retryState = retry;
		retryCount = count;
		keepState = keep;
		dirty = again;
		focusIndex = 0;
		queueState(3, mode);
		SoundPlayer.stop();
		if(musicOn) 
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
		FrameSet[] sets = groups;
		if( ( groups != null & groupSprites != null ) != false ) {
			for( int i = 0; i < sets.length; ++i ) {
				groupSprites[i] = null;
				sets[i] = null;
			}
		}
		fontGroup = null;
		cursorSprites = null;
		cursorImage = null;
		clearArray( spriteGroup );
		spriteGroup = null;
		backdrop = null;
		cursorSprite = null;
		hintSprite = null;
		cursorSprite2 = null;
		pendingSprite = null;
		gridY = null;
		gridX = null;
		board = null;
		clearArray( WorldMap.sprites );
		WorldMap.sprites = null;
		clearArray( altSprites );
		altSprites = null;
		clearArray( frameSetC );
		frameSetC = null;
		clearArray( frameSetA );
		frameSetA = null;
		frameData = null;
		dialog = null;
		backImage = null;
		screenGraphics = null;
		mapRecords = null;
		recordTable = null;
		// The board is disposed before its sprites are released.
		if( gameBoard != null ) {
			gameBoard.dispose();
			releaseSprites();
		}
		bufferGraphics = null;
		backBuffer = null;
		cellSprites = null;
		cellValues = null;
		cellOffsets = null;
		if( frameSetC != null )
			for( int i = 0; i < frameSetC.length; ++i )
				frameSetC[i] = null;
		frameSetC = null;
		cursorSpriteA = null;
		cursorBall = null;
		entrySprites = null;
		itemIndexes = null;
		releaseSprites();
		barSprite = null;
		frameSprite = null;
		iconSprites = null;
		clearBuffers();
		targetRect = null;
		cursorX = null;
		cursorY2 = null;
		bubbleSprites = null;
		colorIndexes = null;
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
				resetTurn( 0, currentLevel, -1, 0, 1, 0 );
				hintSprite.setPosition( 0, 0 );
				hintSprite.play( 1, -1, true );
				cursorSprite2.play( 10, -1, true );
				cursorSprite.play( 3 + currentLevel, -1, true );
				menuSprite.play( 40, -1, true );
				pendingSprite.play( 34, -1, true );
				// The cursor position comes from gridY, scaled into fixed point; the transition
				// rectangle uses gridX, through getCellRect.
				targetXFixed = cursorXFixed = GameScreen.gridY[ currentLevel ][ 0 ] << FIX_SHIFT;
				targetYFixed = cursorYFixed = GameScreen.gridY[ currentLevel ][ 1 ] << FIX_SHIFT;
				// A value in stageProgress[6] (set by setSingleFlag with slot -1) plays that path
				// first, in sub-state 11.
				if( stageProgress[6] != -1 ) {
					GameScreen.board.startPath( GameScreen.stageProgress[6] );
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
						final int next = currentLevel;
						targetXFixed = ( GameScreen.gridY[ next ][ 0 ] << FIX_SHIFT );
						targetYFixed = ( GameScreen.gridY[ next ][ 1 ] << FIX_SHIFT );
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
				// The path stops only when it is done and hasFlagSet is false; the map then
				// returns to sub-state 1.
				if( !hasFlagSet() && board.isPathDone() ) {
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
	static void setSingleFlag(int slot, int value) {
		for( int i = 0; i < stageProgress.length; ++i )
			stageProgress[i] = -1;
		if( slot == -1 )
			slot = 6;
		stageProgress[slot] = value;
	}

	static String getStringById(int id) {
		// Ids given here are shifted up by 17 before the lookup.
		return getString( id + 17 );
	}

	private static void loadFlags() {
		// A byte above zero unlocks the matching entry, so unlocked must be at least as long as
		// the array that is read.
		final byte[] bs1 = ( byte[] ) readArray( 3850, 0, 6, -1 );
		for (int i = 0; i < bs1.length; i++)
			unlocked[i] = bs1[i] > 0;
	}

	/**
	 * Runs the intro step picked by focusIndex; it does not advance the counter itself. Step 3
	 * loads fontGroup[0] only when retryState is 4, and a missing image in step 5 is ignored.
	 */
	private static void updateIntro() {
		switch ( GameScreen.focusIndex ) {
			case 0 : {
				GameScreen.images[0] = null;
				GameScreen.sprites[0] = null;
				return;
			}
			case 1 : {
				final Sprite sprite = new Sprite( GameScreen.images[ 5 ], 120, 55 );
				GameScreen.arrowSprite = sprite;
				final int first = 35;
				sprite.play( first, -1, false );
				final Sprite sprite2 = new Sprite( GameScreen.images[ 5 ], 120, 142 );
				GameScreen.iconSprite2 = sprite2;
				final int second = 36;
				sprite2.play( second, -1, false );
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
				if( GameScreen.retryState == 4 ) {
					GameScreen.fontGroup[ 0 ] = loadImageFlagged( "/6", 0, true );
					return;
				}
				break;
			}
			case 4 : {
				// This set is loaded with the flag off. Its palettes and cached frames are built
				// before freeSourceData is called.
				GameScreen.fontGroup[ 2 ] = loadImageFlagged( "/6", 2, false );
				GameScreen.fontGroup[ 2 ].buildPalettes( 0, 1 );
				GameScreen.fontGroup[ 2 ].cacheFrames( 0, 0, -1, -1 );
				GameScreen.fontGroup[ 2 ].freeSourceData();
				return;
			}
			case 5 : {
				try {
					GameScreen.cursorImage = Image.createImage("/new.png");
					return;
				} catch ( Exception ex ) {
					break;
				}
			}
		}
	}
}
