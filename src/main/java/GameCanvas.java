/*
 * Runs a rhythm game with two modes on one canvas. runLoop advances the state of the screen whose
 * number is in screenState, once per frameDelay milliseconds; paint draws that screen; keyPressed
 * and keyReleased send mapped key codes to the same screen's handler. In one mode, long and short
 * notes fall down three lanes and are hit with left, fire and right. In the other, a cursor sweeps
 * a bar while the player enters a direction pattern and confirms it inside a timing window. Images
 * load lazily into spImages or sprite sequences, and switchScreen can drop them all to free
 * memory. Best scores and lock flags for ten songs per mode are read from a record store on the
 * logo screen and written on exit.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * All game state lives in fields of this canvas, and most of them only mean something on
 * particular screens. Several fields are static, so that static helpers such as isSpriteDone and
 * drawExitConfirm can reach them.
 */
public final class GameCanvas extends Canvas
{
	// 精灵对象
	static final int SPRITE_DOOR		= 0;
	/**
	 * Each constant is an index into spriteSequences, spriteSequenceUrls and spriteImageIds alike,
	 * so those three arrays must keep the same order. For example, SPRITE_DOOR (0) pairs the first
	 * sprite file with image id 22.
	 */
	static final int SPRITE_ACTION1		= 1;
	static final int SPRITE_ZHUANPAN1	= 2;
	static final int SPRITE_GUANGQUAN1	= 3;
	static final int SPRITE_PGUANG		= 4;
	static final int SPRITE_PBACK		= 5;
	static final int SPRITE_RG			= 6;
	static final int SPRITE_ACTION2		= 7;
	static final int SPRITE_ACTION3		= 8;
	static final int SPRITE_ACTION4		= 9;
	static final int SPRITE_MAINMENUXING= 10;
	/**
	 * Built with seven instances, one per entered step of a pattern; each instance is restarted
	 * with a random sequence when a confirm is judged.
	 */
	static final int SPRITE_BUTTONDIS	= 11;
	/**
	 * Built with six instances; instances 0 to 2 are the per-lane press effects, addressed by lane
	 * number.
	 */
	static final int SPRITE_BUTTONPRESS	= 12;
	static final int SPRITE_DIQIU		= 13;
	static final int SPRITE_YUESHEN		= 14;
	static final int SPRITE_WULIN		= 15;
	static final int SPRITE_SECZHUANPAN	= 16;
	static final int SPRITE_MOBILE		= 17;

	/**
	 * Owning MIDlet; showNotify calls its startApp to restart after the canvas was hidden.
	 */
	_AMidlet midlet;
	MusicPlayer musicPlayer 			= new MusicPlayer(); // 声音播放器
	private boolean paused				= false; // 游戏中暂停菜单
	/**
	 * Every draw helper shifts by x + scrollX and y - scrollY. Layout coordinates 0..240 across
	 * and 80..320 down therefore land inside the 320x240 clip, between the black side bars that
	 * paint draws last.
	 */
	private int scrollY					= 80;
	private int scrollX 				= 40;
	private int sel 					= 0; // 暂停菜单选项
	/**
	 * Background picked at random (0 to 3) while a dance round loads; values 1 and 3 also turn on
	 * falling petals.
	 */
	private int backgroundType;
	/**
	 * Frame of the lamp animation on background 2, stepped when cursorX is a multiple of 4 and
	 * wrapped at 4; paint draws a lamp only for frames 0 to 2.
	 */
	private int lightFrame;
	/**
	 * Frames left to highlight the most recently entered correct direction; each correct press
	 * sets it to 2.
	 */
	private int pressFlash;
	/**
	 * Cursor position captured at a judged confirm, so the struck ball stays where it was hit
	 * while cursorX keeps moving.
	 */
	private int hitBallX;
	/**
	 * Frames the struck ball stays visible after a confirm; while it is nonzero the arrow row is
	 * not drawn.
	 */
	private int hitBallTimer;
	/**
	 * Loads the chart of the chosen lane-mode song; gameplay then reads rows from the static
	 * DataLoader.chart.
	 */
	private DataLoader songStore		= new DataLoader();
	private boolean noRecords			= true; // 没有任何成绩记录
	/**
	 * Set once the door sprite reaches frame 21 on a result screen; it gates both the grade stamp
	 * and its slide.
	 */
	private boolean isNew;
	/**
	 * Row of the grade stamp image: 0 for the top grade (S), 1 A, 2 B, 3 at or below the lowest
	 * threshold.
	 */
	private int grade;
	/**
	 * Start position of the grade stamp. Each result frame moves it by +16 and -24 until it clamps
	 * at (168, 0); leaving the result screen puts back 85 and 125.
	 */
	private int gradeX					= 85;
	private int gradeY					= 125;
	/**
	 * Loading-step counter for screens 9 and 10, raised by one per frame up to 30; it also sets
	 * the progress bar width (enterTime * 6 px).
	 */
	private int enterTime				= 0;
	/**
	 * Music volume in steps of 20 from 0 to 100; the settings screen fills mvol / 20 of its five
	 * volume cells.
	 */
	private int mvol 					= 60;
	/**
	 * Image resource paths, addressed everywhere by their position in this list. Inserting or
	 * reordering an entry shifts every numeric id used by drawImg, drawImgRegion, getImage and
	 * spriteImageIds.
	 */
	private String[] imgSourceUrl 		= {
		"/yueshen.png",
		"/action1.png",
		"/action2.png",
		"/action3.png",
		"/action4.png",
		"/allnum.png",
		"/back31.png",
		"/back.png",
		"/ball.png",
		"/ballback2.png",
		"/ballpressback.png",
		"/bodysonglist.png",
		"/bodyxing.png",
		"/bui1.png",
		"/bui2.png",
		"/button.png",
		"/buttonback.png",
		"/buttondis.png",
		"/buttonpress.png",
		"/cool.png",
		"/dengta.png",
		"/diqiu.png",
		"/door.png",
		"/gameback.png",
		"/geback.png",
		"/gezi.png",
		"/helparrow.png",
		"/huanchong.png",
		"/icon.png",
		"/item1.png",
		"/item2.png",
		"/item3.png",
		"/jamtiaoman.png",
		"/lock.png",
		"/logo.png",
		"/logob.png",
		"/logos.png",
		"/mainmenuxing.png",
		"/mresult.png",
		"/onoff.png",
		"/pback.png",
		"/perfect.png",
		"/pguang.png",
		"/press2.png",
		"/pressed.png",
		"/result.png",
		"/rg.png",
		"/sabc.png",
		"/scool.png",
		"/seback.png",
		"/seczhuanpan.png",
		"/selectback.png",
		"/selectzi.png",
		"/set.png",
		"/setarrow.png",
		"/setback.png",
		"/setlevel.png",
		"/setlevelback.png",
		"/sfanhui.png",
		"/shi.png",
		"/shifou.png",
		"/sperfect.png",
		"/sui1.png",
		"/sui2.png",
		"/unpress.png",
		"/wuback2.png",
		"/wuback.png",
		"/wubacks.png",
		"/wulin.png",
		"/x.png",
		"/xiaoguo.png",
		"/xing.png",
		"/yinfu.png",
		"/flower.png",
		"/wulinh.png",
		"/yueshenh.png",
		"/arrow.png",
		"/jinlin.png",
		"/backword.png",
		"/payarrow.png",
		"/logop.png",
		"/leadback.png",
		"/leadback2.png",
		"/mlead1.png",
		"/mlead2.png",
		"/mlead3.png",
		"/mlead4.png",
		"/mlead5.png",
		"/wlead1.png",
		"/wlead2.png",
		"/wlead3.png",
		"/wlead5.png",
		"/button51.png",
		"/button52.png",
		"/wlead4.png",
		"/sounda.png",
		"/mobile.png",
		"/mobile2.png",
		"/last.png",
		"/music.png",
		"/about.png"
	};
	/**
	 * Lazy image cache with one slot per path (101). An empty slot is loaded on first draw, and
	 * switchScreen with flag true clears every slot.
	 */
	private Image[] spImages 			= new Image[101];
	/**
	 * Static, so the static helpers loadSprite and isSpriteDone can reach it. Each slot is built
	 * in the constructor and replaced whenever loadSprite runs again for that index.
	 */
	private static SpriteSequence[] spriteSequences
										= new SpriteSequence[18];
	// 每个精灵对应的图片编号
	private int[] spriteImageIds		= {22, 1, 49, 9, 42, 40, 46, 2, 3, 4, 37, 17, 18, 21, 0, 68, 50, 96};
	/**
	 * Animation definition resource per sprite index, passed to the SpriteSequence constructor in
	 * loadSprite.
	 */
	private static String[] spriteSequenceUrls = {
		"/door.sprite",
		"/action1.sprite",
		"/zhuanpan.sprite",
		"/guangquan.sprite",
		"/pguang.sprite",
		"/pback.sprite",
		"/rg.sprite",
		"/action2.sprite",
		"/action3.sprite",
		"/action4.sprite",
		"/mainmenuxing.sprite",
		"/buttondis.sprite",
		"/buttonpress.sprite",
		"/diqiu.sprite",
		"/yueshen.sprite",
		"/wulin.sprite",
		"/seczhuanpan.sprite",
		"/mobile.sprite"
	};
	/**
	 * Perfect confirms in a row in the dance mode. Any other judgment resets it; the streak raises
	 * the perfect bonus and sets the glow level.
	 */
	private int perfectCombo			= 0;
	/**
	 * Total perfect confirms in the current dance round, shown on its result screen.
	 */
	private int perfectRounds			= 0;
	/**
	 * Highest perfectCombo reached this round; checked every dance frame.
	 */
	private int bestCombo				= 0;
	/**
	 * Highest lane-mode combo and energy level reached this song, both checked every frame for the
	 * result screen.
	 */
	private int maxCombo				= 0;
	private int maxEnergyLevel			= 0;
	/**
	 * Judgment counters for the lane-mode result screen, one for each judgeType 0 to 3.
	 */
	private int perfectHits				= 0;
	private int coolHits				= 0;
	private int goodHits				= 0;
	private int missHits				= 0;
	/**
	 * Animation index shared by the two glow sprites: 0 from a streak of 2, 1 from 3, 2 from 5.
	 */
	private int glowLevel				= 0;
	/**
	 * Wheel sequence for the next menu turn: 1 for left/up, 0 for right/down.
	 */
	private int menuDirection			= 0;
	private Random random				= new Random(System.currentTimeMillis());
	/**
	 * Pixels the selected song row has slid left. It grows by 8 per frame until the row reaches x
	 * 52, and is reset to 0 whenever the selection changes.
	 */
	private int slideOffset				= 0;
	/**
	 * Cursor sweeps completed in the dance mode. During the first two sweeps nothing is judged,
	 * and the pattern does not advance until the third wrap.
	 */
	private int beatCount				= 0;
	/**
	 * Current pattern in StepData.steps[stageIdx]; it wraps to 0 after the last one.
	 */
	private int patternIdx				= 0;
	/**
	 * 0 selects the lane game with phaseStates and 1 the dance game with bonusStates; static, so
	 * every instance shares it.
	 */
	private static int gameMode			= 0;
	/**
	 * Last direction pressed: 0 up, 1 down, 2 left, 3 right; 5 means none. Step patterns use the
	 * same values, with 5 marking a rest.
	 */
	private int inputDir				= 5;
	/**
	 * Correct directions entered so far for the current pattern; a wrong direction resets it to 0.
	 */
	private int inputCount				= 0;
	/**
	 * Scratch direction used while drawing arrows; it also selects the highlight cell for
	 * pressFlash.
	 */
	private int drawDir					= 0;
	private int cursorSpeed				= 2;
	/**
	 * Timing cursor position, swept from 76 up to 205 and then wrapped back to 76.
	 */
	private int cursorX					= 76;
	/**
	 * Confirm outcome for the current sweep: 0 not yet judged, 1 perfect, 2 cool, 3 good, -1 miss.
	 * Any nonzero value blocks a second confirm until the sweep ends.
	 */
	private int judgeResult				= 0;
	/**
	 * Width uncovered on the logo screen: +10 per frame over 24 frames, reaching 240.
	 */
	private int revealWidth				= 0;
	private int logoTimer				= 0;
	/**
	 * Selected main-menu entry 0..5, updated only when a wheel turn finishes.
	 */
	private int menuIndex				= 0;
	/**
	 * Rotation of the six menu labels around the wheel; it always moves opposite to menuIndex.
	 */
	private int wheelOffset				= 0;
	/**
	 * Selected song 0..9. It indexes the grade tables, both state arrays and StepData.
	 */
	private int stageIdx				= 0;
	/**
	 * A new chart row is read every rowDelay + 1 frames, with rowTick counting the frames, and
	 * every queued note falls noteSpeed pixels per frame.
	 */
	private int chartRow				= 0;
	private int rowDelay				= 0;
	private int noteSpeed				= 0;
	private int rowTick					= 0;
	/**
	 * Frames the last judgment stays on screen. It is set to 10; at 10 and 9 one image set is
	 * drawn, and from 8 to 1 another.
	 */
	private int judgeTimer				= 0;
	/**
	 * Frames the lane-mode combo number stays visible after a scoring press; set to 8.
	 */
	private int comboTimer				= 0;
	/**
	 * Row of the judgment images: 0 perfect, 1 cool, 2 good, 3 miss. These match the hit counter
	 * each path increments.
	 */
	private int judgeType				= 0;
	/**
	 * Scratch digits for drawTable, stored least significant first; 16 slots are more than any int
	 * needs.
	 */
	private int digitBuffer[] 			= new int[16];
	private int combo					= 0;
	private int score					= 0;
	private int energyLevel				= 0;
	private int energy					= 0;
	/**
	 * One note queue per lane (left, middle, right), each created with 16 slots. The live notes
	 * run from m_head to m_tail, and a queue counts as full when nextIndex(m_tail) equals m_head.
	 */
	private EventQueue queues[] 		= new EventQueue[3];
	/**
	 * Per lane: 1 while its key is held after a press, -1 otherwise. A held lane lights its column
	 * and turns a passing long note into a miss.
	 */
	private int laneState[]				= {-1, -1, -1};
	/**
	 * Per-song best score, lock flag and difficulty for the dance mode; phaseStates holds the same
	 * for the lane mode.
	 */
	private BonusState bonusStates[] 	= new BonusState[10];
	private PhaseState phaseStates[] 	= new PhaseState[10];
	private static int screenState 		= 0; // 当前在哪一个界面
	/**
	 * On the sound prompt it counts paints before keys are accepted; on the splash it counts
	 * frames before the logo.
	 */
	private int splashTimer				= 0;
	/**
	 * Countdown after a song selection. The preview starts when it reaches 2, and the song list
	 * ignores keys while it is 1 or 2.
	 */
	private int previewDelay			= 0;
	private boolean songOver			= false;
	/**
	 * Per-song thresholds for the dance mode: [0] is the top of the lowest grade, [1] the top of
	 * B, [2] the S line. Song 0 scored at 13000 is above 12000 and at most 20000, so it earns
	 * grade 1 (A).
	 */
	private int wulinGradeScores[][]	= {{8000,12000,20000},{4000,6500,10000},{15000,30000,40000},
										{4000,6500,10000},{20000,40000,60000},{12000,17000,30000},
										{15000,22000,40000},{6000,10000,15000},{20000,32000,40000},{18000,24000,35000}};
	private int yueshenGradeScores[][]	= {{20000,25000,29000},{17000,19000,21500},{35000,40000,45000},{18000,21000,23500},
										{70000,75000,80000},{38000,42000,45000},{35000,38000,42000},{27000,31000,34000},
										{37000,40000,43000},{78000,83000,87000}};
	/**
	 * Dancer sprite now playing (1, 7 or 8). nextAction chains the three, and showMissAction
	 * forces it back to 1.
	 */
	private int actionSprite			= 1;
	/**
	 * Tutorial page 0..4; the confirm that makes it 5 starts the song.
	 */
	private int leadStep				= 0;
	/**
	 * Game screen (7 or 8) last loaded. The pause and quit screens use it to pick which loader to
	 * rerun and whether to empty the lane queues.
	 */
	private static int lastGameScreen	= 0;
	/**
	 * Frames the unlock-condition box stays on the song list: set to 30 when a locked song is
	 * chosen, counted down in paint.
	 */
	private int lockTipTimer;
	/**
	 * Makes the end-of-turn handling of the menu wheel and mode disc run once per turn; set false
	 * when a turn starts.
	 */
	private boolean animStopped			= false;
	/**
	 * Toggles between 0 and 1 each frame on help and tutorial screens, so arrows bob by one pixel.
	 */
	private int arrowBlink				= 0;
	/**
	 * Shared counter: help page (0..2) on screen 12, blink phase on tutorial screens, and a
	 * modulo-10 blink on the logo screen.
	 */
	private int blinkCounter			= 0;
	/**
	 * Settings row: 0 is volume, 1 is the sound switch.
	 */
	private int vset					= 0;
	private boolean soundOn;
	/**
	 * Widths of the top and bottom loading bars, 4 px ahead of and behind the middle bar, clamped
	 * to 0..179.
	 */
	private int barFront;
	private int barBack;
	/**
	 * Score shown on result screens, counted up toward score.
	 */
	private int scoreDisplay			= 0;
	/**
	 * Per-song horizontal nudge for the song title strip on result screens.
	 */
	private int titleOffset;
	/**
	 * Index of the last entered arrow drawn; the pressFlash highlight is placed there.
	 */
	private int lastInputIdx;
	private int flashCounter;
	/**
	 * True while the main menu's quit question is shown; wheel keys are ignored meanwhile.
	 */
	private boolean exitConfirm			= false;
	/**
	 * Raised only around the screenState write in switchScreen. While it is true, paint, the frame
	 * update and the key handlers skip their work.
	 */
	private boolean repaintlock			= false;
	/**
	 * Width of one full-width character and height of a line in the small system font, measured in
	 * the constructor and used to centre strings.
	 */
	private static int 	fontWidth 		= 0;
	private static int 	fontHeight 		= 0;
	/**
	 * Graphics of the paint in progress. The draw helpers use it, so they are only meaningful
	 * while paint runs.
	 */
	private static Graphics g;
	private static Font font 			= Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	private int frameDelay				= 60; // 每帧间隔
	private static int frameCounter 	= 0;	// 帧数计数器
	public static boolean isRunning 	= true; // 游戏要不要继续运行
	private static boolean isTerminate 	= false; // 游戏要不要结束
	/**
	 * Set by hideNotify, so showNotify restarts the loop only after a real hide.
	 */
	private boolean hidden				= false;
	/**
	 * Screen to return to when leaving the hide pause screen (21).
	 */
	private int b_screenState 			= 0;
	/**
	 * Logical key codes are ORed in on press and masked out on release.
	 */
	private static int keyBuffer 		= 0;
	/**
	 * Held flag per logical key code 0..8 from mapKey.
	 */
	private static boolean[] keyState 	= new boolean[9];
	/**
	 * Frames since the last petal spawn; a spawn batch runs on every 11th frame.
	 */
	private int particleTimer			= 0;
	/**
	 * Fixed pool of 50 petals. A spawn takes the first slot that is not alive, and the petal is
	 * dropped when every slot is busy.
	 */
	private Particle[] particles		= new Particle[50];

	/**
	 * Loads the image for id without caching it. On IOException it prints the trace and returns
	 * null, and the caller decides where to store the result.
	 */
	private Image getImage(int id)
	{
		try {
			return Image.createImage(imgSourceUrl[id]);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	// 用数字图绘制数值，row为数字图中的行
	private void drawTable(int img, int x, int y, int num, int row, int anchor, boolean fill) {
		// The digit strip (image 5) holds ten glyph columns in five rows. It is reloaded here
		// because switchScreen may have dropped it.
		if (spImages[5] == null) {
			spImages[5] = getImage(5);
		}
		// Glyph width depends on the row: row 0 is the strip width / 10, rows 1 and 2 use 16 and
		// 14 px, rows 3 and 4 use 8; any other row gives width 0.
		int digitWidth = 0;
		switch (row) {
		case 0:
			digitWidth = spImages[5].getWidth() / 10;
			break;
		case 1:
			digitWidth = 16;
			break;
		case 2:
			digitWidth = 14;
			break;
		case 3:
		case 4:
			digitWidth = 8;
			break;
		default:
			break;
		}
		// Each row is one fifth of the strip height, so row picks the vertical band.
		int digitHeight = spImages[5].getHeight() / 5;
		int num2 = num;
		int count = 0;
		for (int i = 0; i < digitBuffer.length; i++) {
			digitBuffer[i] = 0;
		}
		// Only the magnitude is drawn; there is no sign glyph.
		if (num2 < 0) {
			num2 = -num2;
		}
		// Digits are split least significant first, so 305 becomes 5, 0, 3 with count 3. The
		// do-while still draws 0 as one digit.
		do {
			digitBuffer[count++] = num2 % 10;
			num2 /= 10;
		} while ((num2 > 0) && (count < digitBuffer.length));
		// Without fill, x is the rightmost digit and the number grows leftward. With fill, x moves
		// right by (count - 1) widths, so the number starts at x. For 305 in row 1, unfilled gives
		// 5 at x, 0 at x-16, 3 at x-32; filled gives 3 at x, 0 at x+16, 5 at x+32.
		if (fill) {
			x = x + ((count - 1) * digitWidth);
		}
		for (int j = 0; j < count; j++) {
			// Source cell is column digit * width in band row; the destination gets the same
			// scroll shift as other draws.
			g.drawRegion(spImages[5], digitBuffer[j] * digitWidth,
					digitHeight * row, digitWidth, digitHeight, 0, x
							- (j * digitWidth) + scrollX, y - scrollY, 0);
		}
	}

	/**
	 * Draws a whole image at a layout position, loading it into the cache first if its slot is
	 * empty. Anchor 0 is passed to Graphics, which treats it as top-left.
	 */
	private void drawImg(int img, int x, int y, int anchor) {
		if (spImages[img] == null) {
			try {
				spImages[img] = Image.createImage(imgSourceUrl[img]);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		g.drawImage(spImages[img], (x) + scrollX, (y) - scrollY, 0);
	}

	/**
	 * Same lazy load as drawImg, then copies a width x height cell from (srcX, srcY) with a MIDP
	 * transform. Transform 1 (mirror + 180°) flips vertically, so dialog boxes reuse their top
	 * edge as the bottom; transform 2 mirrors horizontally.
	 */
	private void drawImgRegion(int img, int srcX, int srcY, int width, int height, int transform, int x, int y, int anchor) {
		if (spImages[img] == null) {
			try {
				spImages[img] = Image.createImage(imgSourceUrl[img]);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		g.drawRegion(spImages[img], srcX, srcY, width, height, transform, x + scrollX, y - scrollY, 0);
	}

	/**
	 * Builds a fresh SpriteSequence with numSequences instances and no image, putting every
	 * instance on sequence 0 with the given enabled flag. Calling it again for an existing index
	 * throws away the old object and its frame state; the image is attached later by
	 * loadSpriteImage or on first draw.
	 */
	private static void loadSprite(int sprID, int firstSequence, boolean enabled,
			int numSequences) {

		spriteSequences[sprID] = new SpriteSequence(spriteSequenceUrls[sprID],
				null, numSequences);

		for (int seqID = 0; seqID < numSequences; seqID++) {
			spriteSequences[sprID].setSequence(0, enabled, seqID);
		}
	}

	/**
	 * Loads the sprite's strip through spriteImageIds only when the sprite has no image, hands it
	 * over, then clears the cache slot. The sprite then holds the only reference, which unload can
	 * release.
	 */
	private void loadSpriteImage(int imgID) {
		if (spriteSequences[imgID].getImage() == null) {
			spImages[spriteImageIds[imgID]] = getImage(spriteImageIds[imgID]);
			spriteSequences[imgID].setImage(spImages[spriteImageIds[imgID]]);
			// 图像交给精灵后释放自身引用
			spImages[spriteImageIds[imgID]] = null;
		}
	}

	/**
	 * Attaches the strip on first use, then draws the requested instance at the shifted position.
	 */
	private void drawSprite(int sprID, int x, int y, int instance) {
		if (spriteSequences[sprID].getImage() == null) {
			loadSpriteImage(sprID);
		}
		spriteSequences[sprID].draw(g, x + scrollX, y - scrollY, instance);
	}

	/**
	 * Frame-update helper: attaches the strip if needed and, while the sprite is playing, advances
	 * instance 0 by one frame.
	 */
	private void ensureSpriteLoaded(int i, int seqno) {
		if (spriteSequences[i].getImage() == null)
			loadSpriteImage(i);

		if (spriteSequences[i].playing) {
			spriteSequences[i].advance(0);
		}
	}

	/**
	 * Prepares a fresh game on screen 1 (the sound prompt). It measures the font, builds all 18
	 * sprite sequences without images, makes three lane queues, and sets ten locked songs per mode
	 * with song 0 open; loadData later overwrites scores and locks with saved values.
	 */
	public GameCanvas(_AMidlet midlet)
	{
		this.midlet = midlet;
		setFullScreenMode(true);
		System.out.print("______FreeMemory(kb)______:");
		System.out.println(Runtime.getRuntime().freeMemory() / 1024L);
		// The particle pool must exist before any dance frame walks it.
		initParticles();
		frameDelay = 60;
		screenState = 1;
		fontWidth = font.stringWidth("宽");
		fontHeight = font.getHeight();

		// Only SPRITE_BUTTONDIS (7) and SPRITE_BUTTONPRESS (6) get more than one instance. The
		// enabled flag starts true for SPRITE_GUANGQUAN1, SPRITE_ACTION4, SPRITE_MAINMENUXING and
		// SPRITE_DIQIU.
		loadSprite(SPRITE_DOOR, 0, false, 1);
		loadSprite(SPRITE_ACTION1, 0, false, 1);
		loadSprite(SPRITE_ZHUANPAN1, 0, false, 1);
		loadSprite(SPRITE_GUANGQUAN1, 0, true, 1);
		loadSprite(SPRITE_PGUANG, 0, false, 1);
		loadSprite(SPRITE_PBACK, 0, false, 1);
		loadSprite(SPRITE_RG, 0, false, 1);
		loadSprite(SPRITE_ACTION2, 0, false, 1);
		loadSprite(SPRITE_ACTION3, 0, false, 1);
		loadSprite(SPRITE_ACTION4, 0, true, 1);
		loadSprite(SPRITE_MAINMENUXING, 0, true, 1);
		loadSprite(SPRITE_BUTTONDIS, 0, false, 7);
		loadSprite(SPRITE_BUTTONPRESS, 0, false, 6);
		loadSprite(SPRITE_DIQIU, 0, true, 1);
		loadSprite(SPRITE_YUESHEN, 0, false, 1);
		loadSprite(SPRITE_WULIN, 0, false, 1);
		loadSprite(SPRITE_SECZHUANPAN, 0, false, 1);
		loadSprite(SPRITE_MOBILE, 0, false, 1);

		for (int i = 0; i < 3; i++) {
			queues[i] = new EventQueue(this, 16);
		}

		for (int i = 0; i < 10; i++) {
			bonusStates[i] = new BonusState(this);
			bonusStates[i].bestScore = 0;
			bonusStates[i].locked = true;
			phaseStates[i] = new PhaseState(this);
			phaseStates[i].bestScore = 0;
			phaseStates[i].locked = true;
		}
		// Song 0 of each mode starts open; every other song opens through a grade on the song
		// before it.
		bonusStates[0].locked = false;
		phaseStates[0].locked = false;
		// Difficulty ratings shown on song lists and result screens; both modes use the same
		// values 1, 1, 2, 3, 3, 5, 5, 6, 7, 9.
		bonusStates[0].difficulty = 1;
		bonusStates[1].difficulty = 1;
		bonusStates[2].difficulty = 2;
		bonusStates[3].difficulty = 3;
		bonusStates[4].difficulty = 3;
		bonusStates[5].difficulty = 5;
		bonusStates[6].difficulty = 5;
		bonusStates[7].difficulty = 6;
		bonusStates[8].difficulty = 7;
		bonusStates[9].difficulty = 9;

		phaseStates[0].difficulty = 1;
		phaseStates[1].difficulty = 1;
		phaseStates[2].difficulty = 2;
		phaseStates[3].difficulty = 3;
		phaseStates[4].difficulty = 3;
		phaseStates[5].difficulty = 5;
		phaseStates[6].difficulty = 5;
		phaseStates[7].difficulty = 6;
		phaseStates[8].difficulty = 7;
		phaseStates[9].difficulty = 9;
	}

	/**
	 * repaintlock is true while screenState is written, and paint and the handlers return early
	 * while it is set. With flag true, it also clears every cached image, unloads every sprite
	 * image and requests garbage collection. Later draws then reload what the new screen needs,
	 * which is why callers follow it with loadSprite or loadSpriteImage.
	 */
	private void switchScreen(int newScreen, boolean flag) {
		repaintlock = true;
		screenState = newScreen;
		repaintlock = false;
		if (flag) {
			for (int i = 0; i < spImages.length; i++) {
				spImages[i] = null;
			}

			for (int i = 0; i < spriteSequences.length; i++) {
				SpriteSequence img = spriteSequences[i];
				if (img != null && img.getImage() != null) {
					img.unload();
				}
			}
			System.gc();
			return;
		}
	}

	private void toggleArrow() {
		// Alternates between 0 and 1 on each call.
		arrowBlink = (arrowBlink + 1) % 2;
	}

	// 失误时切换到失误动作
	private void showMissAction() {
		// The three chained dance sprites stop and sprite 9 takes over. It plays miss sequence 2
		// if the interrupted dance was on sequence 0, and 3 if it was on sequence 1.
		spriteSequences[1].setEnabled(false, 0);
		spriteSequences[7].setEnabled(false, 0);
		spriteSequences[8].setEnabled(false, 0);
		switch (spriteSequences[actionSprite].getSequence(0)) {
		case 0:
			spriteSequences[9].setSequence(2, false, 0);
			break;
		case 1:
			spriteSequences[9].setSequence(3, false, 0);
			break;
		default:
			break;
		}
		// If sprite 9 is still on sequence 0 at this point, sequence 2 is forced so that a miss
		// animation always plays.
		if (spriteSequences[9].getSequence(0) == 0) {
			spriteSequences[9].setSequence(2, false, 0);
		}
		spriteSequences[9].setEnabled(true, 0);
		// The dance later restarts from sprite 1, frame 0.
		actionSprite = 1;
		spriteSequences[actionSprite].setFrame(0, 0);
	}

	/**
	 * True while the instance sits on its last frame. Callers therefore see "done" on every frame
	 * for as long as the sprite is held there.
	 */
	private static boolean isSpriteDone(int sprID, int instance) {
		if (spriteSequences[sprID].getFrame(instance) == spriteSequences[sprID].getFrameCount(instance) - 1) {
			return true;
		}
		return false;
	}

	// 动作播放完后衔接下一个动作
	private void nextAction(int sprID) {
		// Acts only on the last frame. The chain runs 1 → 7 → 8 → 1 and carries the sequence
		// along: 1/0 → 7/0 → 8/0 → 1/1, then 1/1 → 7/1 → 8/1 → 1/0. Each full round of three
		// therefore swaps the sequence.
		if (isSpriteDone(sprID, 0)) {
			int sequence = spriteSequences[sprID].getSequence(0);
			switch (sprID) {
			case 1:
				switch (sequence) {
				case 0:
					actionSprite = 7;
					spriteSequences[actionSprite].setAnimation(0, 0);
					return;
				case 1:
					actionSprite = 7;
					spriteSequences[actionSprite].setAnimation(1, 0);
					break;
				default:
					break;
				}
				return;
			case 7:
				switch (sequence) {
				case 0:
					actionSprite = 8;
					spriteSequences[actionSprite].setAnimation(0, 0);
					return;
				case 1:
					actionSprite = 8;
					spriteSequences[actionSprite].setAnimation(1, 0);
					break;
				default:
					break;
				}
				return;
			case 8:
				switch (sequence) {
				case 0:
					actionSprite = 1;
					spriteSequences[actionSprite].setAnimation(1, 0);
					return;
				case 1:
					actionSprite = 1;
					spriteSequences[actionSprite].setAnimation(0, 0);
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

	/**
	 * Maps logical keys to lanes: 2 (left) → lane 0, 6 (fire) → lane 1 in the middle, 3 (right) →
	 * lane 2. Any other key gives -1, which callers ignore.
	 */
	private static int keyToIndex(int key)
	{
		switch (key)
		{
			case 2:
				return 0;
			case 3:
				return 2;
			case 6:
				return 1;
			default:
				return -1;
		}
	}

	// 舞林争霸按键
	private void wulinKeyPressed(int key) {
		// Once the song has ended, input is ignored while the exit animation runs.
		if (songOver) {
			return;
		}
		// While playing, key 1 opens the pause menu, keys 2 to 5 set a direction and key 6
		// confirms. When paused flag is set, the same handler runs a four-entry menu.
		if (!paused) {
			switch (key) {
			// Music stops and pause screen 22 takes over; flag false keeps the round's images
			// cached.
			case 1:
				musicPlayer.stopPlayer();
				switchScreen(22, false);
				paused = true;
				sel = 0;
				return;
			// Logical keys 2, 3, 4 and 5 come from left, right, up and down, and store directions
			// 2, 3, 0 and 1.
			case 2:
				inputDir = 2;
				break;
			case 3:
				inputDir = 3;
				break;
			case 4:
				inputDir = 0;
				break;
			case 5:
				inputDir = 1;
				break;
			case 6:
				// A confirm is judged at most once per sweep (judgeResult still 0), and only after
				// the cursor has passed x 120.
				if (judgeResult != 1 && judgeResult != 2 && judgeResult != 3 && judgeResult != -1 && cursorX >= 120) {
					// Nothing is judged during the two lead-in sweeps or on a rest pattern, whose
					// first step is 5.
					if (beatCount >= 2 && StepData.steps[stageIdx][patternIdx][0] != 5) {
						// Confirming before every direction is entered counts as a miss.
						if (inputCount != StepData.steps[stageIdx][patternIdx].length) {
							judgeType = 3;
							judgeTimer = 10;
							judgeResult = -1;
							perfectCombo = 0;
							showMissAction();
							return;
						}
						// Windows are measured at cursorX + 7: 188..196 is perfect, 184..187 and
						// 197..198 cool, 180..183 and 199..201 good, anything else a miss. cursorX
						// 183 gives 190, a perfect; cursorX 175 gives 182, a good.
						int pos = cursorX;
						if (180 <= pos + 7 && pos + 7 < 184) {
							judgeResult = 3;
						} else if (184 <= pos + 7 && pos + 7 < 188) {
							judgeResult = 2;
						} else if (188 <= pos + 7 && pos + 7 <= 196) {
							judgeResult = 1;
						} else if (196 < pos + 7 && pos + 7 <= 198) {
							judgeResult = 2;
						} else if (198 <= pos + 7 && pos + 7 < 202) {
							judgeResult = 3;
						} else {
							judgeResult = -1;
							showMissAction();
						}
						switch (judgeResult) {
						case -1:
							judgeType = 3;
							judgeTimer = 10;
							perfectCombo = 0;
							showMissAction();
							break;
						// Every scoring result is multiplied by the pattern length. A perfect
						// earns 80 plus 20 for each earlier perfect in the streak, so the third
						// perfect in a row on a four-step pattern adds (80 + 40) * 4 = 480.
						case 1:
							judgeType = 0;
							judgeTimer = 10;
							perfectCombo++;
							perfectRounds++;
							score += (80 + 20 * (perfectCombo - 1)) * StepData.steps[stageIdx][patternIdx].length;
							spriteSequences[9].setEnabled(false, 0);
							spriteSequences[1].setEnabled(true, 0);
							spriteSequences[7].setEnabled(true, 0);
							spriteSequences[8].setEnabled(true, 0);
							break;
						// Cool and good pay a flat 50 or 30 per step and break the perfect streak,
						// but the dance sprites resume just as on a perfect.
						case 2:
							judgeType = 1;
							judgeTimer = 10;
							perfectCombo = 0;
							score += 50 * StepData.steps[stageIdx][patternIdx].length;
							spriteSequences[9].setEnabled(false, 0);
							spriteSequences[1].setEnabled(true, 0);
							spriteSequences[7].setEnabled(true, 0);
							spriteSequences[8].setEnabled(true, 0);
							break;
						case 3:
							judgeType = 2;
							judgeTimer = 10;
							perfectCombo = 0;
							score += 30 * StepData.steps[stageIdx][patternIdx].length;
							spriteSequences[9].setEnabled(false, 0);
							spriteSequences[1].setEnabled(true, 0);
							spriteSequences[7].setEnabled(true, 0);
							spriteSequences[8].setEnabled(true, 0);
							break;
						default:
							break;
						}
						// Each entered step's effect instance gets a random sequence 0 or 1 (abs
						// of nextInt % 2) and restarts from frame 0.
						hitBallX = cursorX;
						for (int i = 0; i < inputCount; i++) {
							int sequence = abs(random.nextInt() % 2);
							spriteSequences[11].setSequence(sequence, false, i);
							spriteSequences[11].setFrame(0, i);
							spriteSequences[11].setEnabled(true, i);
						}
						// The arrow row is hidden and the struck ball shown for 15 frames.
						hitBallTimer = 15;
						break;
					}
					return;
				}
				return;
			default:
				break;
			}
			// Direction input counts only while the pattern is unfinished, no miss has been
			// recorded this sweep and the lead-in is over. A correct next direction advances; a
			// wrong one restarts the pattern from its first step.
			if (inputCount != StepData.steps[stageIdx][patternIdx].length && judgeResult != -1 && beatCount >= 2) {
				if (StepData.steps[stageIdx][patternIdx][inputCount] == inputDir) {
					inputCount++;
					pressFlash = 2;
					return;
				}
				inputCount = 0;
				return;
			}
			// A direction pressed outside that window is discarded.
			inputDir = 5;
			return;
		}
		// Pause menu: keys 4 and 5 move sel through 0..3 with wrap (up from 0 goes to 3), and key
		// 6 activates the entry.
		switch (key) {
		case 4:
			sel = (sel - 1 + 4) % 4;
			return;
		case 5:
			sel = (sel + 1) % 4;
			return;
		case 6:
			switch (sel) {
			case 0:
				// Restart: rerun the dance loader from step 0, keeping cached images.
				enterTime = 0;
				switchScreen(10, false);
				return;
			case 1:
				switchScreen(13, false);
				vset = 0;
				return;
			case 2:
				switchScreen(12, false);
				blinkCounter = 0;
				return;
			case 3:
				// Back to the main menu: every image is dropped, the wheel sprite rebuilt and the
				// menu track started again.
				switchScreen(2, true);
				loadSprite(2, 0, false, 1);
				loadSpriteImage(10);
				spriteSequences[2].setPlaying(false);
				animStopped = true;
				paused = false;
				musicPlayer.playTrack(20, 0, true);
				return;
			default:
				return;
			}
		default:
			break;
		}
	}

	// 乐神传说按键
	private void yueshenKeyPressed(int key) {
		// Lane-game press handler; like the dance handler, it ignores input after the song ends
		// and pauses on key 1.
		if (songOver) {
			return;
		}
		if (!paused) {
			switch (key) {
			case 1:
				musicPlayer.stopPlayer();
				switchScreen(22, false);
				paused = true;
				sel = 0;
				return;
			case 2:
			case 3:
			case 6:
				{
					// The head note of the pressed lane is judged by its y. 250..274 is perfect;
					// 234..249 is cool (the overlap up to 254 is taken by the first test);
					// 193..233 and 275..284 are good; anything else gets no judgment. A note at y
					// 240 is therefore cool.
					int lane = keyToIndex(key);
					if (lane != -1) {
						// Marks the lane as held until keyReleased clears it.
						laneState[lane] = 1;
						NoteEvent note = queues[lane].events[queues[lane].m_head];
						if (note.pos.y >= 250 && note.pos.y <= 274) {
							note.eventType = 2;
						} else if (note.pos.y >= 234 && note.pos.y <= 254) {
							note.eventType = 1;
						} else if (note.pos.y >= 193 && note.pos.y <= 233) {
							note.eventType = 0;
						} else if (note.pos.y >= 275 && note.pos.y <= 284) {
							note.eventType = 0;
						} else {
							// With -1 the note stays queued and the press does nothing more.
							note.eventType = -1;
						}
						switch (queues[lane].events[queues[lane].m_head].eventType) {
						// A good removes the note at once, with no combo, energy or press effect.
						case 0:
							judgeType = 2;
							judgeTimer = 10;
							goodHits++;
							queues[lane].processHead();
							return;
						// Cool and perfect add combo and energy only on long notes (count > 1): +2
						// or +4 energy, and at 70 energy wraps to 0 and energyLevel rises by 1.
						// From empty, 18 perfect long-note presses reach 72 and give level 1.
						case 1:
							judgeType = 1;
							judgeTimer = 10;
							coolHits++;
							if (queues[lane].events[queues[lane].m_head].count > 1) {
								combo++;
								energy += 2;
								if (energy >= 70) {
									energy = 0;
									energyLevel++;
								}
							}
							break;
						case 2:
							judgeType = 0;
							judgeTimer = 10;
							perfectHits++;
							if (queues[lane].events[queues[lane].m_head].count > 1) {
								combo++;
								energy += 4;
								if (energy >= 70) {
									energy = 0;
									energyLevel++;
								}
							}
							break;
						default:
							return;
						}
						// Starts the press effect on the lane's instance (key 2 → 0, 6 → 1, 3 →
						// 2). A tap plays sequence 0 once; a long note loops sequence 1 while
						// held.
						switch (key) {
						case 2:
							if (queues[lane].events[queues[lane].m_head].count == 1) {
								spriteSequences[12].setSequence(0, true, 0);
								spriteSequences[12].setLooping(false, 0);
							} else {
								spriteSequences[12].setSequence(1, false, 0);
								spriteSequences[12].setLooping(true, 0);
							}
							spriteSequences[12].setFrame(0, 0);
							spriteSequences[12].setEnabled(true, 0);
							break;
						case 3:
							if (queues[lane].events[queues[lane].m_head].count == 1) {
								spriteSequences[12].setSequence(0, true, 2);
								spriteSequences[12].setLooping(false, 2);
							} else {
								spriteSequences[12].setSequence(1, false, 2);
								spriteSequences[12].setLooping(true, 2);
							}
							spriteSequences[12].setFrame(0, 2);
							spriteSequences[12].setEnabled(true, 2);
							break;
						case 6:
							if (queues[lane].events[queues[lane].m_head].count == 1) {
								spriteSequences[12].setSequence(0, true, 1);
								spriteSequences[12].setLooping(false, 1);
							} else {
								spriteSequences[12].setSequence(1, false, 1);
								spriteSequences[12].setLooping(true, 1);
							}
							spriteSequences[12].setFrame(0, 1);
							spriteSequences[12].setEnabled(true, 1);
							break;
						default:
							break;
						}
						// The combo number shows for 8 frames. Taps leave the queue now; long
						// notes stay at the head until released or passed.
						comboTimer = 8;
						if (queues[lane].events[queues[lane].m_head].count == 1) {
							queues[lane].processHead();
						}
					}
					break;
				}
			default:
				break;
			}
		}
	}

	/**
	 * Returns a positive value unchanged and negates anything else. It turns nextInt() % n, which
	 * ranges over -(n-1)..n-1, into 0..n-1.
	 */
	private static int abs(int value) {
		if (value > 0) {
			return value;
		}
		return -value;
	}

	private void drawPause() {
		// Black screen with two strings. (320 - 4 * fontWidth) >> 1 centres a four-character
		// string, so fontWidth 12 gives x 136; the two-character label ends 2 px left of x 280,
		// where the right bar begins.
		g.setColor(0);
		g.setClip(0, 0, getWidth(), getHeight());
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setColor(16777215);
		g.drawString("\u6e38\u620f\u6682\u505c", 320 - (fontWidth << 2) >> 1, 240 - fontHeight >> 1, 0);
		g.drawString("\u8fd4\u56de", 280 - (fontWidth << 1) - 2, 240 - fontHeight - 2, 0);
	}

	/**
	 * Paints a black band 2 * fontHeight tall, centred vertically, with a five-character string
	 * centred in it, over whatever the previous screen left.
	 */
	private static void drawExitConfirm() {
		g.setColor(0);
		g.fillRect(0, 240 - (fontHeight << 1) >> 1, 320, fontHeight << 1);
		g.setColor(16777215);
		g.drawString("\u9000\u51fa\u6e38\u620f\uff1f", 320 - fontWidth * 5 >> 1, 240 - fontHeight >> 1, 0);
	}

	/**
	 * The arrow (image 76) marks sel, 34 px per entry from layout y 142. The two soft-key labels
	 * are 30-px rows of image 59.
	 */
	private void drawPauseMenu() {
		drawImg(7, 0, scrollY, 0);
		drawImg(78, 31, 117, 0);
		drawImg(76, 165, 102 + sel * 34 + 40, 0);
		drawImgRegion(59, 0, 60, 28, 30, 0, 0, 293, 0);
		drawImgRegion(59, 0, 90, 28, 30, 0, 212, 293, 0);
	}

	// 乐神传说新手引导
	private void drawYueshenLead() {
		// Static mock-up of the lane game for the tutorial: fixed notes, a sample combo of 99,
		// score 888 and a fixed-width energy bar, with the page for leadStep laid over them.
		g.setClip(0, 0, getWidth(), getHeight());
		drawImg(23, 0, 0, 0);
		drawImgRegion(29, 30, 0, 30, 4, 0, 35, 140, 0);
		for (int i = 0; i < 20; i++) {
			drawImgRegion(31, 30, 0, 30, 8, 0, 35, 144 + i * 8, 0);
		}
		drawImgRegion(29, 0, 0, 30, 4, 0, 3, 230, 0);
		drawImgRegion(30, 0, 0, 30, 4, 0, 3, 234, 0);
		drawImgRegion(29, 60, 0, 30, 4, 0, 68, 50, 0);
		drawImgRegion(30, 60, 0, 30, 4, 0, 68, 54, 0);
		drawImg(16, 0, 270, 0);
		drawImgRegion(19, 0, 0, 88, 31, 0, 8, 180, 0);
		drawImgRegion(18, 0, 117, 90, 80, 0, -27, 235, 0);
		drawImgRegion(18, 93, 114, 66, 34, 0, 20, 240, 0);
		drawTable(5, 50, 134, 99, 0, 5, false);
		drawImgRegion(32, 0, 0, 46, 14, 0, 0, 306, 0);
		drawTable(5, 215, 35 + scrollY, 888, 1, 5, false);
		drawImgRegion(11, 0, 22 * stageIdx, 88, 22, 0, 147, 5 + scrollY, 0);
		drawSprite(9, 165, 266, 0);
		switch (actionSprite) {
		case 1:
			drawSprite(actionSprite, 165, 233, 0);
			break;
		case 7:
			drawSprite(actionSprite, 165, 316, 0);
			break;
		case 8:
			drawSprite(actionSprite, 165, 233, 0);
			break;
		default:
			break;
		}
		// blinkCounter alternates on each paint, so the confirm button swaps between images 92 and
		// 93.
		blinkCounter = (blinkCounter + 1) % 2;
		// Each page draws the board (81) and its own page image; pages 1 to 3 add a pointer (82)
		// below the page.
		switch (leadStep) {
		case 0:
			drawImg(81, 45, 115, 0);
			drawImg(83, 45, 115, 0);
			if (blinkCounter == 0) {
				drawImg(92, 172, 183, 0);
				return;
			}
			drawImg(93, 172, 183, 0);
			return;
		case 1:
			drawImg(81, 20, 162, 0);
			drawImg(82, 20, 249, 0);
			drawImg(84, 20, 162, 0);
			if (blinkCounter == 0) {
				drawImg(92, 147, 230, 0);
				return;
			}
			drawImg(93, 147, 230, 0);
			return;
		case 2:
			drawImg(81, 50, 85, 0);
			drawImg(82, 50, 172, 0);
			drawImg(85, 50, 85, 0);
			if (blinkCounter == 0) {
				drawImg(92, 177, 153, 0);
				return;
			}
			drawImg(93, 177, 153, 0);
			return;
		case 3:
			drawImg(81, 49, 200, 0);
			drawImg(82, 49, 287, 0);
			drawImg(86, 49, 200, 0);
			if (blinkCounter == 0) {
				drawImg(92, 176, 268, 0);
				return;
			}
			drawImg(93, 176, 268, 0);
			return;
		case 4:
			drawImg(81, 45, 115, 0);
			drawImg(87, 45, 115, 0);
			if (blinkCounter == 0) {
				drawImg(92, 172, 183, 0);
				return;
			}
			drawImg(93, 172, 183, 0);
			break;
		default:
			break;
		}
	}

	// 舞林争霸新手引导
	private void drawWulinLead() {
		// Dance-mode tutorial mock-up on the background chosen while loading, with five sample
		// arrows and a sample streak of 9.
		g.setClip(0, 0, getWidth(), getHeight());
		switch (backgroundType) {
		case 0:
			drawImg(66, 0, scrollY, 0);
			if (cursorX > 100 && beatCount % 2 == 0) {
				flashCounter = (flashCounter + 1) % 3;
				if (flashCounter == 0) {
					drawImg(67, 0, 9 + scrollY, 0);
				}
			}
			break;
		case 1:
		case 3:
			drawImg(65, 0, scrollY, 0);
			break;
		case 2:
			drawImg(6, 0, 0 + scrollY, 0);
			break;
		default:
			break;
		}
		drawSprite(9, 120, 218 + scrollY / 2 + 5, 0);
		switch (actionSprite) {
		case 1:
			drawSprite(actionSprite, 120, 185 + scrollY / 2 + 5, 0);
			break;
		case 7:
			drawSprite(actionSprite, 120, 268 + scrollY / 2 + 5, 0);
			break;
		case 8:
			drawSprite(actionSprite, 120, 185 + scrollY / 2 + 5, 0);
			break;
		default:
			break;
		}
		drawImgRegion(10, 2, 29, 132, 15, 0, 85, 255, 0);
		drawSprite(3, 190, 263, 0);
		drawImgRegion(8, 0, 0, 12, 11, 0, 160, 257, 0);
		drawImgRegion(10, 1, 0, 200, 25, 0, 18, 274, 0);
		// Directions 0..3, then 2 again for the fifth arrow, spaced 25 px apart from x 60.
		for (int i = 0; i < 5; i++) {
			drawDir = i;
			if (drawDir > 3) {
				drawDir = 2;
			}
			if (drawDir != 5) {
				drawImgRegion(64, 0 + 20 * drawDir, 0, 20, 20, 0, 60 + i * 25, 276, 0);
			}
		}
		drawImgRegion(41, 0, 0, 79, 21, 0, 110, 223, 0);
		drawTable(5, 203, 223, 9, 1, 5, true);
		drawImgRegion(12, 43, 0, 21, 21, 0, 187, 225, 0);
		drawTable(5, 215, 30 + scrollY, 888, 1, 5, false);
		drawImgRegion(11, 0, 22 * stageIdx, 88, 22, 0, 147, 1 + scrollY, 0);
		blinkCounter = (blinkCounter + 1) % 2;
		switch (leadStep) {
		case 0:
			drawImg(81, 45, 115, 0);
			drawImg(88, 45, 115, 0);
			if (blinkCounter == 0) {
				drawImg(92, 172, 183, 0);
				return;
			}
			drawImg(93, 172, 183, 0);
			return;
		case 1:
			drawImg(81, 68, 173, 0);
			drawImg(82, 68, 260, 0);
			drawImg(89, 68, 173, 0);
			if (blinkCounter == 0) {
				drawImg(92, 195, 241, 0);
				return;
			}
			drawImg(93, 195, 241, 0);
			return;
		case 2:
			drawImg(81, 50, 142, 0);
			// Transform 2 mirrors the pointer horizontally so that it points the other way.
			drawImgRegion(82, 0, 0, 42, 26, 2, 150, 229, 0);
			drawImg(90, 50, 142, 0);
			if (blinkCounter == 0) {
				drawImg(92, 177, 210, 0);
				return;
			}
			drawImg(93, 177, 210, 0);
			return;
		case 3:
			drawImg(81, 45, 115, 0);
			drawImg(94, 45, 115, 0);
			drawImgRegion(82, 0, 0, 42, 26, 2, 145, 202, 0);
			if (blinkCounter == 0) {
				drawImg(92, 172, 183, 0);
				return;
			}
			drawImg(93, 172, 183, 0);
			return;
		case 4:
			drawImg(81, 45, 115, 0);
			drawImg(91, 45, 115, 0);
			if (blinkCounter == 0) {
				drawImg(92, 172, 183, 0);
				return;
			}
			drawImg(93, 172, 183, 0);
			break;
		default:
			break;
		}
	}

	/**
	 * Makes runLoop stop at its next check. isTerminate is not set, so runLoop returns false
	 * unless saveData already ran.
	 */
	public static void stopRunning() {
		isRunning = false;
	}

	/**
	 * Writes 100 bytes. For each of the ten songs it writes the dance score, the lane score, then
	 * the dance lock and the lane lock, in exactly the order loadData reads them. isTerminate is
	 * set even if the write fails, so the loop ends either way.
	 */
	public final void saveData() {
		try {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			for (int i = 0; i < 10; i++) {
				dos.writeInt(this.bonusStates[i].bestScore);
				dos.writeInt(this.phaseStates[i].bestScore);
				dos.writeBoolean(this.bonusStates[i].locked);
				dos.writeBoolean(this.phaseStates[i].locked);
			}
			// The bytes are copied out before the streams close; closing a ByteArrayOutputStream
			// does not affect them.
			byte wbuf[] = bos.toByteArray(); // get the buffer just written
			saveRecord(wbuf, "jwyddata");

			dos.close();
			bos.close();
		} catch (Throwable t) // catch any exception
		{
			System.out.println(t.getMessage());
		}
		isTerminate = true;
	}

	/**
	 * Runs when the canvas is hidden, and also on logical key 7. It stops the loop; in either game
	 * it opens the pause menu through the key-1 path. On other screens, except the pause menu,
	 * quit question and exit screen, it shows screen 21 and remembers the previous screen.
	 */
	public final void hideNotify() {
		isRunning = false;
		hidden = true;
		if (screenState == 7) {
			yueshenKeyPressed(1);
			return;
		}
		if (screenState == 8) {
			wulinKeyPressed(1);
			return;
		}
		// Screen 21 is never saved as its own return target, so a second hide keeps the original
		// screen.
		if (screenState != 22 && screenState != 20 && screenState != 14) {
			if (screenState != 21) {
				b_screenState = screenState;
			}
			screenState = 21;
			if (soundOn && screenState != 9) {
				musicPlayer.stopPlayer();
			}
			return;
		}
	}

	public final void showNotify() {
		// Restarts through the MIDlet's startApp only after a recorded hide, with isRunning set
		// both before and after the call.
		if (hidden) {
			isRunning = true;
			midlet.startApp();
			isRunning = true;
		}
		hidden = false;
	}

	protected final void paint(Graphics graphics) {
		// Skipped entirely while switchScreen holds repaintlock. Otherwise it draws the current
		// screen and finishes with the margin bars.
		if (repaintlock) {
			return;
		}
		// Stored in the static g so that the draw helpers can use it during this call.
		g = graphics;
		graphics.setClip(0, 0, 320, 240);
		graphics.setFont(font);
		if (!repaintlock) {
			switch (screenState) {
			case 0:
				{
					g.setColor(0);
					g.setClip(0, 0, getWidth(), getHeight());
					g.fillRect(0, 0, getWidth(), getHeight());
					drawImg(97, 0, 20, 0);
					drawSprite(17, 0, 20, 0);
					break;
				}
			case 1:
				{
					g.setColor(0);
					g.fillRect(0, 0, 320, 240);
					drawImg(99, 59, 90, 0);
					drawImgRegion(96, 67, 62, 64, 59, 0, 88, 180, 0);
					if (++splashTimer > 10) {
						drawImg(95, 0, 240, 0);
					}
					break;
				}
			case 2:
				{
					g.setClip(0, 0, 320, 240);
					drawImg(7, 0, scrollY, 0);
					drawSprite(2, 120, 195, 0);
					if (spriteSequences[2].getFrame(0) == 0) {
						drawSprite(10, 115, 115, 0);
					}
					for (int i = 0; i < 6; i++) {
						int item = (wheelOffset + i) % 6;
						drawImgRegion(52, 0, i * 36, 38, 36, 0, spriteSequences[2].getOffsetX(item, 0) + 120 + 6,
								spriteSequences[2].getOffsetY(item, 0) + 160 + 3 + 35, 0);
					}
					drawImg(35, 39, 138, 0);
					// Quit question box: a top edge, fourteen 10-px middle strips, the top edge
					// flipped as the bottom, and the two answers.
					if (exitConfirm) {
						drawImg(62, 28, 125, 0);
						for (int i = 0; i < 14; i++) {
							drawImg(63, 28, 101 + i * 10 + 40, 0);
						}
						drawImgRegion(62, 0, 0, 184, 16, 1, 28, 281, 0);
						g.setColor(16777215);
						g.drawString("\u662f\u5426\u9000\u51fa\u6e38\u620f\uff1f", 320 - fontWidth * 7 >> 1, 90, 0);
						g.drawString("\u662f", 80, 182, 0);
						g.drawString("\u5426", 220, 182, 0);
					}
					break;
				}
			case 3:
				{
					g.setClip(0, 0, 320, 240);
					drawImg(7, 0, scrollY, 0);
					drawImg(36, 5, 0, 0);
					drawImgRegion(59, 0, 60, 28, 30, 0, 0, 293, 0);
					drawImgRegion(59, 0, 90, 28, 30, 0, 212, 293, 0);
					drawSprite(14, 120, 238, 0);
					drawSprite(15, 120, 231, 0);
					drawSprite(16, 135, 185, 0);
					if (!spriteSequences[15].isActive() && !spriteSequences[14].isActive()) {
						switch (gameMode) {
						case 0:
							drawImg(0, 57, 238, 0);
							break;
						case 1:
							drawImg(68, 71, 238, 0);
							break;
						default:
							break;
						}
					}
					break;
				}
			case 4:
				{
					g.setClip(0, 0, 320, 240);
					// Per-song pixel nudge for the title strip drawn below.
					switch (stageIdx) {
					case 0:
						titleOffset = -7;
						break;
					case 1:
						titleOffset = 10;
						break;
					case 2:
						titleOffset = 40;
						break;
					case 3:
						titleOffset = 41;
						break;
					case 4:
						titleOffset = 15;
						break;
					case 5:
						titleOffset = 39;
						break;
					case 6:
					case 7:
						titleOffset = 39;
						break;
					case 8:
						titleOffset = 38;
						break;
					case 9:
						titleOffset = 47;
						break;
					default:
						break;
					}
					drawImg(45, 0, 10, 0);
					drawTable(5, 180, 233, scoreDisplay, 4, 5, false);
					drawTable(5, 180, 200, bestCombo, 4, 5, false);
					drawTable(5, 180, 167, perfectRounds, 4, 5, false);
					drawImgRegion(25, 0, 150 + stageIdx * 15, 76, 15, 0, 120 + titleOffset, 99, 0);
					drawTable(5, 180, 134, bonusStates[stageIdx].difficulty, 4, 5, false);
					drawImgRegion(59, 0, 90, 28, 30, 0, 212, 293, 0);
					drawSprite(0, 119, 201, 0);
					if (scoreDisplay == score && isNew) {
						drawImgRegion(47, 0, grade * 69, 69, 69, 0, gradeX + 20, gradeY + scrollY, 0);
					}
					break;
				}
			case 5:
				{
					g.setClip(0, 0, 320, 240);
					drawImg(51, 0, scrollY, 0);
					drawSprite(13, 116, 160 + scrollY, 0);
					drawImg(0, -12, 250, 0);
					int[] order = new int[10];
					order[0] = 4;
					order[1] = 5;
					order[2] = 6;
					order[4] = 1;
					order[5] = 9;
					order[6] = 3;
					order[7] = 2;
					order[8] = 7;
					order[9] = 8;
					for (int i = 0; i < 10; i++) {
						if (i != stageIdx) {
							drawImgRegion(24, 0, 35, 188, 35, 0, 84 + (i << 3), 60 + i * 18 - 10 + scrollY / 2, 0);
							drawImgRegion(25, 0, 150 + i * 15, 76, 15, 0, 91 + (i << 3), 70 + i * 18 - 10 + scrollY / 2, 0);
							drawTable(5, 205 + (i << 3), 72 + i * 18 - 10 + scrollY / 2, phaseStates[i].bestScore, 4, 5, false);
							drawImgRegion(71, 0, 0, 22, 21, 0, 215 + (i << 3), 66 + i * 18 - 10 + scrollY / 2, 0);
						}
					}
					// At stageIdx 3 the row starts at 84 + 24 = 108. slideOffset grows by 8 per
					// frame, so the row reaches 52 after 7 frames, and the clamp holds it there.
					int left = 84 + (stageIdx << 3) - slideOffset;
					if (left < 52) {
						left = 52;
					}
					drawImgRegion(24, 0, 0, 188, 35, 0, left, 60 + stageIdx * 18 - 10 + scrollY / 2, 0);
					drawImgRegion(25, 0, 0 + stageIdx * 15, 76, 15, 0, left + 6, 70 + stageIdx * 18 - 10 + scrollY / 2, 0);
					drawTable(5, left + 118, 72 + stageIdx * 18 - 10 + scrollY / 2, phaseStates[stageIdx].bestScore, 3, 5, false);
					drawImgRegion(71, 22, 0, 22, 21, 0, left + 125, 66 + stageIdx * 18 - 10 + scrollY / 2, 0);
					drawImgRegion(69, 0, 0, 7, 8, 0, left + 147, 74 + stageIdx * 18 - 10 + scrollY / 2, 0);
					drawTable(5, left + 154, 72 + stageIdx * 18 - 10 + scrollY / 2, phaseStates[stageIdx].difficulty, 3, 5, false);
					// Lock image column 0 shows open and column 14 locked.
					int locked = phaseStates[stageIdx].locked ? 1 : 0;
					drawImgRegion(33, locked * 14, 0, 14, 19, 0, left + 164, 68 + stageIdx * 18 - 10 + scrollY / 2, 0);
					drawImgRegion(59, 0, 60, 28, 30, 0, 0, 293, 0);
					drawImgRegion(59, 0, 90, 28, 30, 0, 212, 293, 0);
					// The unlock box shows for lockTipTimer frames. Its three texts follow the
					// unlock rules in the frame update: songs 1, 2, 3, 5 and 6 first open at grade
					// B, songs 4, 7 and 8 at A, and song 9 only at S.
					if (lockTipTimer > 0) {
						drawImg(62, 28, 125, 0);
						drawImgRegion(62, 0, 0, 184, 16, 1, 28, 211, 0);
						for (int i = 0; i < 7; i++) {
							drawImg(63, 28, 141 + i * 10, 0);
						}
						g.setColor(16777215);
						drawWrappedText(g, "\u89e3\u9501\u6761\u4ef6\uff1a", 43, 150, 180, 1);
						switch (stageIdx) {
						case 1:
						case 2:
						case 3:
						case 5:
						case 6:
							{
								drawWrappedText(g, "\u524d\u4e00\u9996\u6b4c\u66f2\u8fbe\u5230B\u7ea7", 43, 180, 180, 1);
								break;
							}
						case 4:
						case 7:
						case 8:
							{
								drawWrappedText(g, "\u524d\u4e00\u9996\u6b4c\u66f2\u8fbe\u5230A\u7ea7", 43, 180, 180, 1);
								break;
							}
						default:
							{
								drawWrappedText(g, "\u524d\u4e00\u9996\u6b4c\u66f2\u8fbe\u5230S\u7ea7", 43, 180, 180, 1);
								break;
							}
						}
						lockTipTimer--;
					}
					break;
				}
			case 6:
				{
					g.setClip(0, 0, 320, 240);
					drawImg(51, 0, scrollY, 0);
					drawImg(68, 0, 250, 0);
					drawSprite(13, 116, 160 + scrollY, 0);
					for (int i = 0; i < 10; i++) {
						if (i != stageIdx) {
							drawImgRegion(24, 0, 35, 188, 35, 0, 84 + (i << 3), 60 + i * 18 + scrollY / 2 - 10, 0);
							drawImgRegion(25, 0, 150 + i * 15, 76, 15, 0, 91 + (i << 3), 70 + i * 18 + scrollY / 2 - 10, 0);
							drawTable(5, 205 + (i << 3), 72 + i * 18 + scrollY / 2 - 10, bonusStates[i].bestScore, 4, 5, false);
							drawImgRegion(71, 0, 0, 22, 21, 0, 215 + (i << 3), 66 + i * 18 + scrollY / 2 - 10, 0);
						}
					}
					int left = 84 + (stageIdx << 3) - slideOffset;
					if (left < 52) {
						left = 52;
					}
					drawImgRegion(24, 0, 0, 188, 35, 0, left, 60 + stageIdx * 18 + scrollY / 2 - 10, 0);
					drawImgRegion(25, 0, 0 + stageIdx * 15, 76, 15, 0, left + 6, 70 + stageIdx * 18 + scrollY / 2 - 10, 0);
					drawTable(5, left + 118, 72 + stageIdx * 18 + scrollY / 2 - 10, bonusStates[stageIdx].bestScore, 3, 5, false);
					drawImgRegion(71, 22, 0, 22, 21, 0, left + 125, 66 + stageIdx * 18 + scrollY / 2 - 10, 0);
					drawImgRegion(69, 0, 0, 7, 8, 0, left + 147, 74 + stageIdx * 18 + scrollY / 2 - 10, 0);
					drawTable(5, left + 154, 72 + stageIdx * 18 + scrollY / 2 - 10, bonusStates[stageIdx].difficulty, 3, 5, false);
					int locked = bonusStates[stageIdx].locked ? 1 : 0;
					drawImgRegion(33, locked * 14, 0, 14, 19, 0, left + 164, 68 + stageIdx * 18 + scrollY / 2 - 10, 0);
					drawImgRegion(59, 0, 60, 28, 30, 0, 0, 293, 0);
					drawImgRegion(59, 0, 90, 28, 30, 0, 212, 293, 0);
					if (lockTipTimer > 0) {
						drawImg(62, 28, 125, 0);
						drawImgRegion(62, 0, 0, 184, 16, 1, 28, 211, 0);
						for (int i = 0; i < 7; i++) {
							drawImg(63, 28, 141 + i * 10, 0);
						}
						g.setColor(16777215);
						drawWrappedText(g, "\u89e3\u9501\u6761\u4ef6\uff1a", 43, 150, 180, 1);
						switch (stageIdx) {
						case 1:
						case 2:
						case 3:
						case 5:
						case 6:
							{
								drawWrappedText(g, "\u524d\u4e00\u9996\u6b4c\u66f2\u8fbe\u5230B\u7ea7", 43, 180, 180, 1);
								break;
							}
						case 4:
						case 7:
						case 8:
							{
								drawWrappedText(g, "\u524d\u4e00\u9996\u6b4c\u66f2\u8fbe\u5230A\u7ea7", 43, 180, 180, 1);
								break;
							}
						default:
							{
								drawWrappedText(g, "\u524d\u4e00\u9996\u6b4c\u66f2\u8fbe\u5230S\u7ea7", 43, 180, 180, 1);
								break;
							}
						}
						lockTipTimer--;
					}
					break;
				}
			case 7:
				{
					drawImg(23, 0, 0, 0);
					for (int i = 0; i < 3; i++) {
						if (laneState[i] != -1) {
							drawImgRegion(70, i * 32, 0, 32, 267, 0, 3 + i * 32, 2, 0);
						}
					}
					for (int i = 0; i < 3; i++) {
						// Walks the ring from m_head to m_tail with nextIndex, so only live notes
						// are drawn.
						for (int idx = queues[i].m_head; idx != queues[i].m_tail; idx = queues[i].nextIndex(idx)) {
							if (queues[i].events[idx].count > 0) {
								// A note of count n is drawn as a top cap (n - 1) * 8 px above
								// pos.y, then n - 1 body pieces 8 px apart, then a bottom cap at
								// pos.y + 4. Count 3 puts the cap at y - 16, the bodies at y - 12
								// and y - 4, and the bottom at y + 4.
								drawImgRegion(29, i * 30, 0, 30, 4, 0, queues[i].events[idx].pos.x,
										queues[i].events[idx].pos.y - (queues[i].events[idx].count - 1 << 3), 0);
								drawImgRegion(30, i * 30, 0, 30, 4, 0, queues[i].events[idx].pos.x, queues[i].events[idx].pos.y + 4, 0);
								if (queues[i].events[idx].count > 1) {
									for (int j = 0; j < queues[i].events[idx].count - 1; j++) {
										drawImgRegion(31, i * 30, 0, 30, 8, 0, queues[i].events[idx].pos.x,
												queues[i].events[idx].pos.y - (queues[i].events[idx].count - 1 << 3) + 4 + j * 8,
												0);
									}
								}
							}
						}
					}
					drawImg(16, 0, 270, 0);
					for (int i = 0; i < 3; i++) {
						if (laneState[i] != -1) {
							drawImgRegion(15, i * 32, 0, 32, 30, 0, 3 + i * 32, 275, 0);
						}
					}
					// At judgeTimer 10 and 9 the smaller judgment strip (image 48, 68x23 cells)
					// shows; from 8 to 1 the larger one (image 19, 88x31).
					if (judgeTimer == 10 || judgeTimer == 9) {
						drawImgRegion(48, 0, judgeType * 24, 68, 23, 0, 15, 180, 0);
					}
					if (judgeTimer > 0 && judgeTimer < 9) {
						drawImgRegion(19, 0, judgeType * 31, 88, 31, 0, 8, 177, 0);
					}
					drawSprite(12, 18, 277, 0);
					drawSprite(12, 50, 277, 1);
					drawSprite(12, 83, 277, 2);
					// The combo shows from 2. Its x moves right as digits are added (40, 50, 62),
					// because drawTable grows numbers leftward from x. The y term is (6 -
					// comboTimer) << 1: comboTimer 8 draws at 144, 6 at 140, 3 at 134, and from 2
					// down it is back at 140.
					if (combo >= 2 && comboTimer > 0) {
						if (combo < 10) {
							drawTable(5, 40, 140 - (comboTimer > 2 ? 6 - comboTimer << 1 : 0), combo, 0, 5, false);
						}
						if (combo > 99) {
							drawTable(5, 62, 140 - (comboTimer > 2 ? 6 - comboTimer << 1 : 0), combo, 0, 5, false);
						}
						if (combo > 9 && combo < 100) {
							drawTable(5, 50, 140 - (comboTimer > 2 ? 6 - comboTimer << 1 : 0), combo, 0, 5, false);
						}
					}
					// The energy bar is 16 px plus one pixel per energy point, so it spans 16 to
					// 85 px.
					drawImgRegion(32, 0, 0, energy + 16, 14, 0, 0, 306, 0);
					drawTable(5, 215, 35 + scrollY, score, 1, 5, false);
					drawImgRegion(11, 0, 22 * stageIdx, 88, 22, 0, 147, 5 + scrollY, 0);
					drawSprite(9, 165, 266, 0);
					switch (actionSprite) {
					case 1:
						drawSprite(actionSprite, 165, 233, 0);
						break;
					case 7:
						drawSprite(actionSprite, 165, 316, 0);
						break;
					case 8:
						drawSprite(actionSprite, 165, 233, 0);
						break;
					default:
						break;
					}
					if (!paused) {
						drawImg(58, 224, 299, 0);
					}
					drawSprite(0, 119, 201, 0);
					break;
				}
			case 8:
				{
					g.setClip(0, 0, 320, 240);
					switch (backgroundType) {
					case 0:
						drawImg(66, 0, scrollY, 0);
						if (cursorX > 100 && beatCount % 2 == 0) {
							flashCounter = (flashCounter + 1) % 3;
							if (flashCounter == 0) {
								drawImg(67, 0, 9 + scrollY, 0);
							}
						}
						break;
					case 1:
					case 3:
						drawImg(65, 0, 0 + scrollY, 0);
						break;
					case 2:
						drawImg(6, 0, 0 + scrollY, 0);
						// Lamp cells are 25 px tall and picked by lightFrame; frame 3 draws none,
						// so the lamp blinks.
						switch (lightFrame) {
						case 0:
							drawImgRegion(20, 0, 0 + lightFrame * 25, 56, 25, 0, 173, 76 + scrollY, 0);
							break;
						case 1:
							drawImgRegion(20, 0, lightFrame * 25, 56, 25, 0, 173, 76 + scrollY, 0);
							break;
						case 2:
							drawImgRegion(20, 0, lightFrame * 25, 56, 25, 0, 173, 76 + scrollY, 0);
							break;
						default:
							break;
						}
						break;
					default:
						break;
					}
					drawSprite(9, 120, 218 + scrollY / 2 + 5, 0);
					switch (actionSprite) {
					case 1:
						drawSprite(actionSprite, 120, 185 + scrollY / 2 + 5, 0);
						break;
					case 7:
						drawSprite(actionSprite, 120, 268 + scrollY / 2 + 5, 0);
						break;
					case 8:
						drawSprite(actionSprite, 120, 185 + scrollY / 2 + 5, 0);
						break;
					default:
						break;
					}
					if (perfectCombo >= 2) {
						drawSprite(4, 120, 100 + scrollY, 0);
						drawSprite(5, 120, 100 + scrollY, 0);
					}
					drawImgRegion(10, 2, 29, 132, 15, 0, 85, 255, 0);
					drawSprite(3, 190, 263, 0);
					// The moving ball is drawn only once the cursor has passed x 87.
					if (cursorX >= 87) {
						drawImgRegion(8, 0, 0, 12, 11, 0, cursorX, 257, 0);
					}
					drawImgRegion(10, 1, 0, 200, 25, 0, 18, 274, 0);
					if (judgeResult != -1 && hitBallTimer == 0 && beatCount > 1) {
						// Centres n arrows of 20 px with 5-px gaps in the 240-px layout: left =
						// (240 - 20n - 5(n - 1)) / 2. Four arrows start at 72 and end at 72 + 3 *
						// 25 + 20 = 167.
						int left = 240 - 20 * StepData.steps[stageIdx][patternIdx].length - 5 * (StepData.steps[stageIdx][patternIdx].length - 1) >> 1;
						for (int i = 0; i < StepData.steps[stageIdx][patternIdx].length; i++) {
							drawDir = StepData.steps[stageIdx][patternIdx][i];
							if (drawDir != 5) {
								drawImgRegion(64, 0 + 20 * drawDir, 0, 20, 20, 0, left + i * 25, 276, 0);
							}
						}
					}
					// Entered steps are redrawn with the pressed image, and the latest one gets a
					// 25-px highlight while pressFlash lasts.
					if (judgeResult != -1 && hitBallTimer == 0 && beatCount > 1) {
						int left = 240 - 20 * StepData.steps[stageIdx][patternIdx].length - 5 * (StepData.steps[stageIdx][patternIdx].length - 1) >> 1;
						for (int i = 0; i < inputCount; i++) {
							lastInputIdx = i;
							drawDir = StepData.steps[stageIdx][patternIdx][i];
							if (drawDir != 5) {
								drawImgRegion(44, 0 + 20 * drawDir, 0, 20, 20, 0, left + i * 25, 276, 0);
							}
						}
						if (pressFlash > 0) {
							drawImgRegion(43, 0 + 25 * drawDir, 0, 25, 25, 0, left - 2 + 25 * lastInputIdx, 274, 0);
						}
					}
					// The streak count appears only from 2 perfects in a row, left-aligned (fill)
					// after the judgment image.
					if (judgeTimer > 0 && judgeTimer < 9) {
						drawImgRegion(41, 0, judgeType * 21, 79, 21, 0, 110, 223, 0);
						if (perfectCombo >= 2) {
							drawTable(5, 203, 223, perfectCombo, 1, 5, true);
							drawImgRegion(12, 43, 0, 21, 21, 0, 187, 225, 0);
						}
					}
					if (judgeTimer == 10 || judgeTimer == 9) {
						drawImgRegion(61, 0, judgeType * 15, 56, 15, 0, 115, 225, 0);
						if (perfectCombo >= 2) {
							drawTable(5, 202, 223, perfectCombo, 2, 5, true);
							drawImgRegion(12, 63, 0, 21, 21, 0, 187, 225, 0);
						}
					}
					if (beatCount > 0) {
						drawSprite(6, 120, 220, 0);
					}
					drawTable(5, 215, 30 + scrollY, score, 1, 5, false);
					drawImgRegion(11, 0, 22 * stageIdx, 88, 22, 0, 147, 1 + scrollY, 0);
					if (hitBallTimer > 0) {
						drawImgRegion(8, 12, 0, 12, 11, 0, hitBallX, 257, 0);
					}
					int left = 240 - 20 * StepData.steps[stageIdx][patternIdx].length - 5 * (StepData.steps[stageIdx][patternIdx].length - 1) >> 1;
					if (judgeResult != -1) {
						for (int i = 0; i < inputCount; i++) {
							drawSprite(11, left + 10 + i * 25, 286, i);
						}
					}
					// Petals are drawn only on the backgrounds that spawn them, one 17-px cell per
					// petal type.
					if (backgroundType == 1 || backgroundType == 3) {
						for (int i = 0; i < particles.length; i++) {
							if (particles[i].isAlive()) {
								drawImgRegion(73, 17 * particles[i].getType(), 0, 17, 17, 0, particles[i].getX(), particles[i].getY(), 0);
							}
						}
					}
					if (!paused) {
						drawImg(58, 224, 299, 0);
					}
					drawSprite(0, 119, 201, 0);
					break;
				}
			case 9:
			case 10:
				{
					// 载入进度条
					g.setClip(0, 0, 320, 240);
					drawImg(7, 0, scrollY, 0);
					drawImg(35, 39, 138, 0);
					// Bar widths: the middle is enterTime * 6 capped at 179, the top 4 px longer
					// and the bottom 4 px shorter. enterTime 10 gives 64, 60 and 56. From 168
					// (enterTime 28) all three are drawn whole.
					int width = enterTime * 6;
					if (width >= 179) {
						width = 179;
					}
					barFront = width + 4;
					barBack = width - 4;
					if (barFront >= 179) {
						barFront = 179;
					}
					if (barBack <= 0) {
						barBack = 0;
					}
					// The bar image is fetched here directly because a loader may start right
					// after switchScreen cleared the cache.
					if (spImages[27] == null) {
						spImages[27] = getImage(27);
					}
					if (width >= 168) {
						drawImg(27, 30, 260, 0);
						drawImg(27, 30, 269, 0);
						drawImg(27, 30, 278, 0);
						break;
					}
					drawImgRegion(27, 0, 0, barFront, 7, 0, 30, 260, 0);
					drawImgRegion(27, 0, 0, width, 7, 0, 30, 269, 0);
					drawImgRegion(27, 0, 0, barBack, 7, 0, 30, 278, 0);
					break;
				}
			case 11:
				{
					drawImg(7, 0, scrollY, 0);
					drawImg(36, 5, 0, 0);
					drawImg(100, 41, 100, 0);
					drawImgRegion(59, 0, 90, 28, 30, 0, 212, 293, 0);
					break;
				}
			case 12:
				{
					drawImg(7, 0, scrollY, 0);
					drawImg(36, 5, 0, 0);
					drawImg(13, 15, 85, 0);
					for (int i = 0; i < 17; i++) {
						drawImg(14, 15, 101 + i * 10, 0);
					}
					drawImgRegion(13, 0, 0, 210, 16, 1, 15, 271, 0);
					drawImgRegion(59, 0, 90, 28, 30, 0, 212, 293, 0);
					g.setColor(255, 255, 255);
					switch (blinkCounter) {
					case 0:
						{
							drawWrappedText(g,
									"\u4f18\u7f8e\u97f3\u4e50\u3001\u6fc0\u60c5\u4e50\u961f\u3002\u4f34\u968f\u7740\u7f8e\u5999\u7684\u65cb\u5f8b\uff0c\u8df3\u7740\u52a8\u611f\u7684\u821e\u6b65\uff0c\u5f39\u51fa\u5fc3\u4e2d\u7684\u8282\u62cd, \u821e\u4e50\u5929\u5c06\u7ed9\u60a8\u9001\u53bb\u4e00\u4efd\u5168\u65b0\u7684\u89c6\u542c\u76db\u5bb4\u3002",
									30, 110, 180, 1);
							drawImg(26, 112, 270 + arrowBlink, 0);
							break;
						}
					case 1:
						{
							drawImg(26, 112, 270 + arrowBlink, 0);
							drawWrappedText(g, "\u821e\u6797\u4e89\u9738\uff1a", 30, 110, 180, 1);
							drawWrappedText(g,
									"\u6b63\u786e\u6309\u4e0b\u6bcf\u4e2a\u97f3\u7b26\uff0c\u5e76\u51c6\u786e\u6309\u4e0b\u786e\u8ba4\u952e\u30022/4/6/8\u952e\uff1a\u97f3\u7b26\u30025\u952e\uff1a\u786e\u8ba4\u3002\u8fde\u7eed\u8df3\u51faPerfect\u72b6\u6001\u8d8a\u591a\uff0c\u5f97\u5206\u8d8a\u591a\u3002",
									30, 133, 180, 1);
							drawImgRegion(26, 0, 0, 15, 8, 1, 112, 93 + arrowBlink, 0);
							break;
						}
					case 2:
						{
							drawWrappedText(g, "\u4e50\u795e\u4f20\u8bf4\uff1a", 30, 108, 180, 1);
							drawWrappedText(g,
									"\u968f\u7740\u7f8e\u5999\u7684\u97f3\u7b26\uff0c\u6309\u4e0b\u5bf9\u5e94\u8282\u62cd\u30024/5/6\u952e\uff1a\u8282\u62cd\u3002\u5f53\u6e38\u620f\u754c\u9762\u7684\u80fd\u91cf\u6761\u6bcf\u79ef\u6ee1\u4e00\u6b21\uff0c\u5f39\u51fa\u7684\u6bcf\u4e2a\u97f3\u7b26\u5206\u6570\u90fd\u4f1a\u5927\u5e45\u5ea6\u589e\u52a0\u3002",
									30, 133, 180, 1);
							drawImgRegion(26, 0, 0, 15, 8, 1, 112, 93 + arrowBlink, 0);
							break;
						}
					default:
						break;
					}
					break;
				}
			case 13:
				{
					drawImg(7, 0, scrollY, 0);
					g.setColor(255, 255, 255);
					drawImg(36, 5, 0, 0);
					switch (vset) {
					case 0:
						drawImg(55, 0, 117, 0);
						break;
					case 1:
						drawImg(55, 0, 197, 0);
						break;
					default:
						break;
					}
					drawImgRegion(53, 0, 0, 70, 20, 0, 85, 120, 0);
					drawImgRegion(53, 0, 20, 70, 20, 0, 85, 200, 0);
					if (soundOn) {
						drawImgRegion(39, 0, 0, 20, 20, 0, 110, 240, 0);
					} else {
						drawImgRegion(39, 20, 0, 20, 20, 0, 110, 240, 0);
					}
					drawImgRegion(54, 0, 0, 5, 9, 0, 98, 245, 0);
					drawImgRegion(54, 5, 0, 5, 9, 0, 137, 245, 0);
					for (int i = 0; i < 5; i++) {
						drawImgRegion(57, 0 + (i << 3), 0, 8, 14, 0, 95 + i * 10, 160, 0);
					}
					// mvol 100 fills all five cells; any value between steps rounds down.
					for (int i = 0; i < mvol / 20; i++) {
						drawImgRegion(56, 0 + (i << 3), 0, 8, 14, 0, 95 + i * 10, 160, 0);
					}
					drawImgRegion(59, 0, 60, 28, 30, 0, 0, 293, 0);
					drawImgRegion(59, 0, 90, 28, 30, 0, 212, 293, 0);
					break;
				}
			case 14:
				{
					g.setColor(0);
					g.setClip(0, 0, getWidth(), getHeight());
					g.fillRect(0, 0, getWidth(), getHeight());
					drawImg(98, 71, 115, 0);
					g.setColor(16777215);
					g.drawString("\u8fdb\u5165", 40, 240 - fontHeight, 0);
					g.drawString("\u9000\u51fa", 280 - (fontWidth << 1), 240 - fontHeight, 0);
					break;
				}
			case 15:
				{
					g.setClip(0, 0, 320, 240);
					switch (stageIdx) {
					case 0:
						titleOffset = -7;
						break;
					case 1:
						titleOffset = 10;
						break;
					case 2:
						titleOffset = 40;
						break;
					case 3:
						titleOffset = 41;
						break;
					case 4:
						titleOffset = 15;
						break;
					case 5:
						titleOffset = 39;
						break;
					case 6:
					case 7:
						titleOffset = 39;
						break;
					case 8:
						titleOffset = 38;
						break;
					case 9:
						titleOffset = 47;
						break;
					default:
						break;
					}
					drawImg(38, 0, 20, 0);
					drawImgRegion(25, 0, 150 + stageIdx * 15, 76, 15, 0, 120 + titleOffset, 93, 0);
					drawTable(5, 180, 119, phaseStates[stageIdx].difficulty, 4, 5, false);
					drawTable(5, 180, 140, scoreDisplay, 4, 5, false);
					drawTable(5, 180, 162, maxCombo, 4, 5, false);
					drawTable(5, 180, 183, maxEnergyLevel, 4, 5, false);
					drawTable(5, 180, 205, perfectHits, 4, 5, false);
					drawTable(5, 180, 227, coolHits, 4, 5, false);
					drawTable(5, 180, 248, goodHits, 4, 5, false);
					drawTable(5, 180, 271, missHits, 4, 5, false);
					drawImgRegion(59, 0, 90, 28, 30, 0, 212, 293, 0);
					drawSprite(0, 119, 201, 0);
					if (scoreDisplay == score && isNew) {
						drawImgRegion(47, 0, grade * 69, 69, 69, 0, gradeX + 20, gradeY + scrollY, 0);
					}
					break;
				}
			case 16:
				drawWulinLead();
				break;
			case 17:
				drawYueshenLead();
				break;
			case 19:
				{
					g.setColor(0);
					g.fillRect(0, 0, 320, 240);
					drawImg(34, 0, scrollY, 0);
					drawImg(36, 5, scrollY, 0);
					drawImgRegion(72, 0, 0, 0 + revealWidth, 138, 0, 0, 182, 0);
					if (logoTimer == 24) {
						blinkCounter = (blinkCounter + 1) % 10;
						if (blinkCounter >= 0 && blinkCounter <= 4) {
							drawImg(60, 140, 270, 0);
						}
						drawImgRegion(72, 0, 0, 240, 138, 0, 0, 182, 0);
					}
					break;
				}
			case 20:
				drawExitConfirm();
				break;
			case 21:
				drawPause();
				break;
			case 22:
				drawPauseMenu();
				break;
			default:
				break;
			}
			// Bars cover the 40-px margins on either side of the 240-px layout, and white fills
			// the band from y 240 to 320.
			g.setColor(0);
			g.fillRect(0, 0, 40, 240);
			g.fillRect(280, 0, 40, 240);
			g.setColor(16777215);
			g.fillRect(0, 240, 320, 80);
		}
	}

	/** 游戏主循环，按帧更新并重绘。 */
	public final boolean runLoop() {
		// Busy-waits on the clock. A frame runs once at least frameDelay ms have passed since the
		// previous frame started, and repaint plus serviceRepaints make paint finish before the
		// next update. The loop ends when isRunning drops or isTerminate is set, and returns
		// isTerminate, which only saveData sets.
		long lastTime = 0L;
		long timeDelta = 0L;

		while (isRunning && !isTerminate) {

			if (isTerminate) {
				return true;
			}
			long currentTime = System.currentTimeMillis();

			if (currentTime >= frameDelay + lastTime) {
				lastTime = currentTime;

				// 计算帧数
				frameCounter = frameCounter < 9999 ? frameCounter + 1 : 0;
				if (!repaintlock) {
					switch (screenState) {
					case 0:
						{
							ensureSpriteLoaded(17, 0);
							if (++splashTimer > 50 && isSpriteDone(17, 0)) {
								switchScreen(19, false);
								musicPlayer.playTrack(20, 0, true);
								frameDelay = 60;
								splashTimer = 0;
							}
							break;
						}
					case 2:
						{
							ensureSpriteLoaded(10, 0);
							ensureSpriteLoaded(2, 0);
							if (spriteSequences[2].getFrame(0) == spriteSequences[2].getFrameCount(0) - 1 && !animStopped) {
								animStopped = true;
								spriteSequences[2].setPlaying(false);
								spriteSequences[2].setFrame(0, 0);
								if (spriteSequences[2].getSequence(0) == 0) {
									wheelOffset = (wheelOffset + 1) % 6;
									menuIndex = (menuIndex - 1 + 6) % 6;
									break;
								}
								wheelOffset = (wheelOffset - 1 + 6) % 6;
								menuIndex = (menuIndex + 1) % 6;
							}
							break;
						}
					case 3:
						{
							spriteSequences[14].advance(0);
							spriteSequences[15].advance(0);
							spriteSequences[16].advance(0);
							if (isSpriteDone(16, 0) && !animStopped) {
								animStopped = true;
								gameMode = (gameMode + 1) % 2;
								spriteSequences[16].setAnimation(gameMode, 0);
								spriteSequences[16].setFrame(0, 0);
								spriteSequences[16].setPlaying(false);
								spriteSequences[15].setEnabled(false, 0);
								spriteSequences[15].setPlaying(false);
								spriteSequences[15].setFrame(0, 0);
								spriteSequences[14].setEnabled(false, 0);
								spriteSequences[14].setPlaying(false);
								spriteSequences[14].setFrame(0, 0);
							}
							break;
						}
					case 4:
						{
							if (scoreDisplay < score) {
								scoreDisplay += score / 180;
							}
							if (scoreDisplay > score || score < 180) {
								scoreDisplay = score;
							}
							if (spriteSequences[0].getFrame(0) == 21) {
								isNew = true;
							}
							if (scoreDisplay == score && isNew) {
								if (gradeX < 168) {
									gradeX += 16;
								}
								if (gradeY > 0) {
									gradeY -= 24;
								}
								if (gradeX > 168) {
									gradeX = 168;
								}
								if (gradeY < 0) {
									gradeY = 0;
								}
							}
							ensureSpriteLoaded(0, 0);
							break;
						}
					case 5:
					case 6:
						{
							if (84 + (stageIdx << 3) - slideOffset > 52) {
								slideOffset += 8;
							}
							if (previewDelay > 0) {
								previewDelay--;
								if (previewDelay == 2) {
									musicPlayer.playTrack(stageIdx + 10, 0, false);
								}
							}
							ensureSpriteLoaded(13, 0);
							break;
						}
					case 7:
						{
							if (!paused) {
								if (songOver) {
									ensureSpriteLoaded(9, 0);
									if (isSpriteDone(9, 0) && spriteSequences[9].getSequence(0) == 0) {
										ensureSpriteLoaded(0, 0);
										if (spriteSequences[0].getFrame(0) == 15) {
											musicPlayer.stopPlayer();
											switchScreen(15, true);
											loadSpriteImage(0);
											spriteSequences[0].setFrame(15, 0);
											// Grades against yueshenGradeScores[stageIdx]: at or
											// below [0] grade 3; above [0] up to [1] grade 2 (B);
											// above [1] up to [2] grade 1 (A); from [2] grade 0
											// (S). A score exactly at [2] passes the last two
											// tests and ends as S. For song 0 (20000, 25000,
											// 29000), 26000 is A and opens song 1.
											if (score <= yueshenGradeScores[stageIdx][0]) {
												grade = 3;
											}
											// B级
											if (score > yueshenGradeScores[stageIdx][0] && score <= yueshenGradeScores[stageIdx][1]) {
												grade = 2;
												switch (stageIdx) {
												case 0:
												case 1:
												case 2:
												case 4:
												case 5:
													phaseStates[stageIdx + 1].locked = false;
													break;
												default:
													break;
												}
											}
											// A级
											if (score > yueshenGradeScores[stageIdx][1] && score <= yueshenGradeScores[stageIdx][2]) {
												grade = 1;
												switch (stageIdx) {
												case 0:
												case 1:
												case 2:
												case 3:
												case 4:
												case 5:
												case 6:
												case 7:
													phaseStates[stageIdx + 1].locked = false;
													break;
												default:
													break;
												}
											}
											// S级
											if (score >= yueshenGradeScores[stageIdx][2]) {
												grade = 0;
												switch (stageIdx) {
												case 0:
												case 1:
												case 2:
												case 3:
												case 4:
												case 5:
												case 6:
												case 7:
												case 8:
													phaseStates[stageIdx + 1].locked = false;
													break;
												default:
													break;
												}
											}
											// The best score is kept in memory only; it reaches
											// the record store when saveData runs.
											if (score > phaseStates[stageIdx].bestScore) {
												phaseStates[stageIdx].bestScore = score;
											}
											frameDelay = 60;
										}
									}
									break;
								}
								// The dance plays while combo is above 3; otherwise idle sprite 9
								// shows and the dance resets to sprite 1, sequence 0.
								if (combo > 3) {
									spriteSequences[actionSprite].setEnabled(true, 0);
									spriteSequences[9].setEnabled(false, 0);
								} else {
									spriteSequences[1].setEnabled(false, 0);
									spriteSequences[7].setEnabled(false, 0);
									spriteSequences[8].setEnabled(false, 0);
									spriteSequences[9].setEnabled(true, 0);
									actionSprite = 1;
									spriteSequences[1].setAnimation(0, 0);
								}
								if (score == 0) {
									spriteSequences[9].setEnabled(true, 0);
								}
								if (spriteSequences[actionSprite].isEnabled(0)) {
									spriteSequences[actionSprite].advance(0);
									nextAction(actionSprite);
								}
								ensureSpriteLoaded(9, 0);
								// Song end: the dancers stop and sprite 9 plays sequence 0 from
								// frame 0, the animation the ending branch waits for.
								if (musicPlayer.isFinished()) {
									musicPlayer.stopPlayer();
									spriteSequences[1].setEnabled(false, 0);
									spriteSequences[7].setEnabled(false, 0);
									spriteSequences[8].setEnabled(false, 0);
									spriteSequences[9].setSequence(0, false, 0);
									spriteSequences[9].setFrame(0, 0);
									spriteSequences[9].setEnabled(true, 0);
									songOver = true;
									break;
								}
								// Every live note moves down noteSpeed px.
								for (int i = 0; i < 3; i++) {
									for (int j = queues[i].m_head; j != queues[i].m_tail; j = queues[i].nextIndex(j)) {
										queues[i].events[j].pos.y += noteSpeed;
									}
									// At y 275 a tap leaves the queue. Otherwise, when combo is 0,
									// the head counts as a miss costing 10 points and all energy.
									// A second check charges the same miss for an unjudged head
									// while combo is 0.
									if (queues[i].events[queues[i].m_head].pos.y >= 275) {
										if (queues[i].events[queues[i].m_head].count == 1) {
											queues[i].processHead();
										} else if (combo == 0) {
											judgeType = 3;
											judgeTimer = 10;
											missHits++;
											score -= 10;
											energyLevel = 0;
											energy = 0;
										}
										if (queues[i].events[queues[i].m_head].eventType == -1 && combo == 0) {
											judgeType = 3;
											judgeTimer = 10;
											missHits++;
											score -= 10;
											energyLevel = 0;
											energy = 0;
										}
									}
									// A long note is dropped once its top has passed y 270 + count
									// * 8 (294 for count 3). Its press effect stops, and the drop
									// is a miss when combo is 0 or the lane is still held.
									if (queues[i].events[queues[i].m_head].count > 1 && queues[i].events[queues[i].m_head].pos.y
											>= 270 + (queues[i].events[queues[i].m_head].count << 3)) {
										queues[i].processHead();
										spriteSequences[12].setEnabled(false, i);
										if (combo == 0 || laneState[i] != -1) {
											judgeType = 3;
											judgeTimer = 10;
											missHits++;
											score -= 10;
											energyLevel = 0;
											energy = 0;
										}
									}
								}
								// A miss this frame (judgeTimer just set to 10) clears the combo;
								// the score is floored at 0 right after.
								if (judgeTimer == 10 && judgeType == 3) {
									combo = 0;
								}
								if (score < 0) {
									score = 0;
								}
								// 谱面数据读入
								if (++rowTick > rowDelay) {
									// Every rowDelay + 1 frames (2 with rowDelay 1) the next chart
									// row is read. A nonzero cell queues a note in that lane at x
									// 3 + lane * 33, y 0, with count equal to the cell value and
									// eventType -1 (unjudged).
									rowTick = 0;
									if (++chartRow < DataLoader.chart.length) {
										for (int i = 0; i < 3; i++) {
											if (DataLoader.chart[chartRow][i] != 0) {
												EventQueue queue = queues[i];
												byte length = DataLoader.chart[chartRow][i];
												int x = 3 + i * 33;
												// When the ring is full, the note from this row is
												// dropped rather than overwriting the head.
												if (queue.nextIndex(queue.m_tail) != queue.m_head) {
													queue.events[queue.m_tail].eventType = -1;
													queue.events[queue.m_tail].count = length;
													queue.events[queue.m_tail].pos.x = x;
													queue.events[queue.m_tail].pos.y = 0;
													queue.m_tail = queue.nextIndex(queue.m_tail);
												}
											}
										}
									}
								}
								if (judgeTimer > 0) {
									judgeTimer--;
								}
								if (comboTimer > 0) {
									comboTimer--;
								}
								// Steps the six press-effect instances; a finished one that does
								// not loop is hidden and put back on sequence 0.
								for (int i = 0; i < 6; i++) {
									if (spriteSequences[12].isEnabled(i)) {
										spriteSequences[12].advance(i);
									}
									if (isSpriteDone(12, i) && !spriteSequences[12].isLooping(i)) {
										spriteSequences[12].setEnabled(false, i);
										spriteSequences[12].setSequence(0, false, i);
									}
								}
								if (combo > maxCombo) {
									maxCombo = combo;
								}
								if (energyLevel > maxEnergyLevel) {
									maxEnergyLevel = energyLevel;
								}
							}
							break;
						}
					case 8:
						{
							if (!paused) {
								if (songOver) {
									ensureSpriteLoaded(9, 0);
									if (isSpriteDone(9, 0) && spriteSequences[9].getSequence(0) == 0) {
										ensureSpriteLoaded(0, 0);
										if (spriteSequences[0].getFrame(0) == 15) {
											musicPlayer.stopPlayer();
											switchScreen(4, true);
											loadSpriteImage(0);
											spriteSequences[0].setFrame(15, 0);
											if (score <= wulinGradeScores[stageIdx][0]) {
												grade = 3;
											}
											// B级
											if (score > wulinGradeScores[stageIdx][0] && score <= wulinGradeScores[stageIdx][1]) {
												grade = 2;
												switch (stageIdx) {
												case 0:
												case 1:
												case 2:
												case 4:
												case 5:
													bonusStates[stageIdx + 1].locked = false;
													break;
												default:
													break;
												}
											}
											// A级
											if (score > wulinGradeScores[stageIdx][1] && score <= wulinGradeScores[stageIdx][2]) {
												grade = 1;
												switch (stageIdx) {
												case 0:
												case 1:
												case 2:
												case 3:
												case 4:
												case 5:
												case 6:
												case 7:
													bonusStates[stageIdx + 1].locked = false;
													break;
												default:
													break;
												}
											}
											// S级
											if (score >= wulinGradeScores[stageIdx][2]) {
												grade = 0;
												switch (stageIdx) {
												case 0:
												case 1:
												case 2:
												case 3:
												case 4:
												case 5:
												case 6:
												case 7:
												case 8:
													bonusStates[stageIdx + 1].locked = false;
													break;
												default:
													break;
												}
											}
											if (score > bonusStates[stageIdx].bestScore) {
												bonusStates[stageIdx].bestScore = score;
											}
										}
									}
									break;
								}
								if (musicPlayer.isFinished()) {
									musicPlayer.stopPlayer();
									spriteSequences[1].setEnabled(false, 0);
									spriteSequences[7].setEnabled(false, 0);
									spriteSequences[8].setEnabled(false, 0);
									spriteSequences[9].setSequence(0, false, 0);
									spriteSequences[9].setFrame(0, 0);
									spriteSequences[9].setEnabled(true, 0);
									songOver = true;
									break;
								}
								// The cursor sweeps from 76 to 205: 65 frames at speed 2, 43 at
								// speed 3. Each wrap counts a beat. From the third wrap on, an
								// unconfirmed step pattern becomes a miss, and the next pattern
								// loads with input cleared.
								cursorX += cursorSpeed;
								if (cursorX >= 205) {
									cursorX = 76;
									hitBallTimer = 0;
									beatCount++;
									if (beatCount > 2) {
										if (judgeResult == 0 && StepData.steps[stageIdx][patternIdx][0] != 5) {
											judgeTimer = 10;
											judgeType = 3;
											perfectCombo = 0;
											showMissAction();
										}
										judgeResult = 0;
										patternIdx++;
										inputCount = 0;
										inputDir = 5;
										if (patternIdx == StepData.steps[stageIdx].length) {
											patternIdx = 0;
										}
									}
								}
								if (judgeTimer > 0) {
									judgeTimer--;
								}
								// Best streak is updated every frame, so the result screen sees
								// the peak even if it was broken later.
								if (perfectCombo > bestCombo) {
									bestCombo = perfectCombo;
								}
								ensureSpriteLoaded(3, 0);
								if (beatCount > 0) {
									ensureSpriteLoaded(6, 0);
								}
								// Whenever sprite 9 reaches its last frame it is switched to
								// sequence 1, its loop during play.
								if (isSpriteDone(9, 0)) {
									spriteSequences[9].setSequence(1, true, 0);
								}
								if (score == 0) {
									spriteSequences[9].setEnabled(true, 0);
								}
								if (spriteSequences[actionSprite].isEnabled(0)) {
									spriteSequences[actionSprite].advance(0);
									nextAction(actionSprite);
								}
								ensureSpriteLoaded(4, 0);
								ensureSpriteLoaded(5, 0);
								ensureSpriteLoaded(9, 0);
								// glowLevel keeps its last value when the streak drops below 2;
								// the glow sprites are not drawn then.
								if (perfectCombo >= 2) {
									glowLevel = 0;
								}
								if (perfectCombo >= 3) {
									glowLevel = 1;
								}
								if (perfectCombo >= 5) {
									glowLevel = 2;
								}
								spriteSequences[4].setAnimation(glowLevel, 0);
								spriteSequences[5].setAnimation(glowLevel, 0);
								// Lamp frames advance when cursorX is a multiple of 4: every
								// second frame at speed 2 (76, 80, 84...), every fourth at speed
								// 3.
								if (cursorX % 4 == 0) {
									lightFrame = (lightFrame + 1) % 4;
								}
								if (pressFlash > 0) {
									pressFlash--;
								}
								if (hitBallTimer > 0) {
									hitBallTimer--;
								}
								// Seven step-effect instances advance and hide themselves on their
								// last frame.
								for (int i = 0; i < 7; i++) {
									if (spriteSequences[11].isEnabled(i)) {
										spriteSequences[11].advance(i);
									}
									if (isSpriteDone(11, i)) {
										spriteSequences[11].setEnabled(false, i);
									}
								}
								// 飘落的花瓣
								if (backgroundType == 1 || backgroundType == 3) {
									// Every 11th frame spawns 0..3 petals at x 100..319, y -10.
									// Petals right of 240 drift 2 px sideways per frame and others
									// 1 or 2; type 0 falls 1..3 px per frame and type 1 falls
									// 1..2. Each frame resets finished petals and updates the
									// rest.
									if (++particleTimer > 10) {
										particleTimer = 0;
										int count = abs(random.nextInt() % 4);
										for (int i = 0; i < count; i++) {
											int type = abs(random.nextInt() % 2);
											int x = 100 + abs(random.nextInt() % 220);
											int speedX;
											if (x > 240) {
												speedX = 2;
											} else {
												speedX = 1 + abs(random.nextInt() % 2);
											}
											int speedY;
											if (type == 0) {
												speedY = 1 + abs(random.nextInt() % 3);
											} else {
												speedY = 1 + abs(random.nextInt() % 2);
											}
											for (int j = 0; j < particles.length; j++) {
												if (!particles[j].isAlive()) {
													particles[j].spawn(type, x, -10, speedX, speedY);
													break;
												}
											}
										}
									}
									for (int i = 0; i < particles.length; i++) {
										if (particles[i].isFinished()) {
											particles[i].reset();
										} else {
											particles[i].update();
										}
									}
								}
							}
							break;
						}
					case 9:
						{
							// 分步载入乐神传说资源
							if (enterTime < 30) {
								enterTime++;
								switch (enterTime) {
								case 1:
									musicPlayer.stopPlayer();
									songOver = false;
									break;
								case 2:
									loadSpriteImage(1);
									actionSprite = 1;
									spriteSequences[actionSprite].setEnabled(false, 0);
									break;
								case 3:
									loadSpriteImage(7);
									break;
								case 4:
									loadSpriteImage(8);
									break;
								case 5:
									loadSpriteImage(9);
									spriteSequences[9].setAnimation(1, 0);
									break;
								case 6:
									try {
										spImages[23] = Image.createImage(imgSourceUrl[23]);
									} catch (IOException e) {
										e.printStackTrace();
									}
									break;
								case 7:
									try {
										spImages[70] = Image.createImage(imgSourceUrl[70]);
									} catch (IOException e) {
										e.printStackTrace();
									}
									break;
								case 8:
									loadSpriteImage(12);
									for (int i = 0; i < 6; i++) {
										spriteSequences[12].setEnabled(false, i);
									}
									break;
								case 9:
									spImages[5] = getImage(5);
									try {
										spImages[76] = Image.createImage(imgSourceUrl[76]);
									} catch (IOException e) {
										e.printStackTrace();
									}
									break;
								case 10:
									loadSpriteImage(0);
									spriteSequences[0].setFrame(0, 0);
									break;
								case 11:
									try {
										spImages[11] = Image.createImage(imgSourceUrl[11]);
									} catch (IOException e) {
										e.printStackTrace();
									}
									break;
								case 12:
									try {
										spImages[19] = Image.createImage(imgSourceUrl[19]);
										spImages[48] = Image.createImage(imgSourceUrl[48]);
									} catch (IOException e) {
										e.printStackTrace();
									}
									break;
								case 13:
									try {
										spImages[29] = Image.createImage(imgSourceUrl[29]);
										spImages[30] = Image.createImage(imgSourceUrl[30]);
										spImages[31] = Image.createImage(imgSourceUrl[31]);
									} catch (IOException e) {
										e.printStackTrace();
									}
									break;
								case 14:
									try {
										spImages[16] = Image.createImage(imgSourceUrl[16]);
										spImages[15] = Image.createImage(imgSourceUrl[15]);
										spImages[12] = Image.createImage(imgSourceUrl[12]);
									} catch (IOException e) {
										e.printStackTrace();
									}
									break;
								case 15:
									try {
										spImages[58] = Image.createImage(imgSourceUrl[58]);
										spImages[32] = Image.createImage(imgSourceUrl[32]);
									} catch (IOException e) {
										e.printStackTrace();
									}
									spImages[78] = getImage(78);
									break;
								case 16:
									// Chart timing per song: rowDelay 1 for all; note speed 10,
									// except song 7 (9) and song 8 (14, with 75-ms frames).
									switch (stageIdx) {
									case 0:
										rowDelay = 1;
										noteSpeed = 10;
										frameDelay = 62;
										songStore.load("Lianshang");
										break;
									case 1:
										rowDelay = 1;
										noteSpeed = 10;
										frameDelay = 62;
										songStore.load("Meili");
										break;
									case 2:
										rowDelay = 1;
										noteSpeed = 10;
										frameDelay = 62;
										songStore.load("Gensui");
										break;
									case 3:
										rowDelay = 1;
										noteSpeed = 10;
										frameDelay = 62;
										songStore.load("Jiayuan");
										break;
									case 4:
										rowDelay = 1;
										noteSpeed = 10;
										frameDelay = 62;
										songStore.load("Network");
										break;
									case 5:
										rowDelay = 1;
										noteSpeed = 10;
										frameDelay = 62;
										songStore.load("Chengfa");
										break;
									case 6:
										rowDelay = 1;
										noteSpeed = 10;
										frameDelay = 62;
										songStore.load("Piaobo");
										break;
									case 7:
										rowDelay = 1;
										noteSpeed = 9;
										frameDelay = 62;
										songStore.load("Pianzi");
										break;
									case 8:
										rowDelay = 1;
										noteSpeed = 14;
										frameDelay = 75;
										songStore.load("Zhuizhu");
										break;
									case 9:
										rowDelay = 1;
										noteSpeed = 10;
										frameDelay = 62;
										songStore.load("Aha");
										break;
									default:
										break;
									}
									break;
								default:
									break;
								}
							}
							// Step 30 resets the round's statistics and drops the menu background,
							// logo and bar images. It then opens the tutorial if no lane-mode song
							// has a score yet, and otherwise starts play.
							if (enterTime >= 30) {
								chartRow = 0;
								combo = 0;
								score = 0;
								scoreDisplay = 0;
								judgeTimer = 0;
								energyLevel = 0;
								energy = 0;
								isNew = false;
								maxCombo = 0;
								maxEnergyLevel = 0;
								perfectHits = 0;
								coolHits = 0;
								goodHits = 0;
								missHits = 0;
								paused = false;
								lastGameScreen = 7;
								spImages[7] = null;
								spImages[35] = null;
								spImages[27] = null;
								// Ends true only when every best score is 0; the first nonzero
								// score sets false and stops the loop.
								for (int i = 0; i < 10; i++) {
									if (phaseStates[i].bestScore != 0) {
										noRecords = false;
										break;
									}
									noRecords = true;
								}
								if (noRecords) {
									switchScreen(17, false);
									leadStep = 0;
								} else {
									switchScreen(7, false);
									musicPlayer.playTrack(stageIdx, 0, false);
								}
							}
							break;
						}
					case 10:
						{
							// 分步载入舞林争霸资源
							if (enterTime < 30) {
								// Same stepping as screen 9. Step 2 sets frame length and cursor
								// speed per song group and resets the round's counters.
								enterTime++;
								switch (enterTime) {
								case 1:
									musicPlayer.stopPlayer();
									break;
								case 2:
									songOver = false;
									// Songs 0 to 3 run 63-ms frames at cursor speed 2, songs 4 to
									// 6 60 ms at speed 2, songs 7 to 9 60 ms at speed 3.
									switch (stageIdx) {
									case 0:
									case 1:
									case 2:
									case 3:
										frameDelay = 63;
										cursorSpeed = 2;
										break;
									case 4:
									case 5:
									case 6:
										frameDelay = 60;
										cursorSpeed = 2;
										break;
									case 7:
									case 8:
									case 9:
										frameDelay = 60;
										cursorSpeed = 3;
										break;
									default:
										break;
									}
									bestCombo = 0;
									perfectRounds = 0;
									perfectCombo = 0;
									glowLevel = 0;
									cursorX = 76;
									inputCount = 0;
									inputDir = 5;
									judgeResult = 0;
									beatCount = 0;
									patternIdx = 0;
									score = 0;
									scoreDisplay = 0;
									isNew = false;
									lightFrame = 0;
									judgeTimer = 0;
									break;
								case 3:
									// Rewrites this song's patterns in place: 0..3 become 0 (a
									// step) and everything else -1 (a rest).
									for (int i = 0; i < StepData.steps[stageIdx].length; i++) {
										for (int j = 0; j < StepData.steps[stageIdx][i].length; j++) {
											if (StepData.steps[stageIdx][i][j] != 0 && StepData.steps[stageIdx][i][j] != 1
													&& StepData.steps[stageIdx][i][j] != 2 && StepData.steps[stageIdx][i][j] != 3) {
												StepData.steps[stageIdx][i][j] = -1;
											} else {
												StepData.steps[stageIdx][i][j] = 0;
											}
										}
									}
									break;
								case 4:
									// 随机生成方向
									for (int i = 0; i < StepData.steps[stageIdx].length; i++) {
										for (int j = 0; j < StepData.steps[stageIdx][i].length; j++) {
											if (StepData.steps[stageIdx][i][j] == 0) {
												StepData.steps[stageIdx][i][j] = (byte) abs(random.nextInt() % 4);
											} else {
												StepData.steps[stageIdx][i][j] = 5;
											}
										}
									}
									break;
								case 5:
									loadSpriteImage(1);
									actionSprite = 1;
									spriteSequences[actionSprite].setAnimation(0, 0);
									spriteSequences[actionSprite].setEnabled(false, 0);
									break;
								case 6:
									loadSpriteImage(7);
									break;
								case 7:
									loadSpriteImage(8);
									break;
								case 8:
									loadSpriteImage(9);
									spriteSequences[9].setAnimation(1, 0);
									break;
								case 9:
									loadSpriteImage(5);
									break;
								case 10:
									try {
										// Picks background 0..3 and preloads that background's
										// images; anything else is loaded on first draw.
										backgroundType = abs(random.nextInt() % 4);
										switch (backgroundType) {
										case 0:
										case 3:
											spImages[66] = Image.createImage(imgSourceUrl[66]);
											spImages[67] = Image.createImage(imgSourceUrl[67]);
											break;
										case 1:
											spImages[65] = Image.createImage(imgSourceUrl[65]);
											spImages[73] = Image.createImage(imgSourceUrl[73]);
											break;
										case 2:
											spImages[6] = Image.createImage(imgSourceUrl[6]);
											spImages[20] = Image.createImage(imgSourceUrl[20]);
											break;
										default:
											break;
										}
									} catch (IOException e) {
										e.printStackTrace();
									}
									break;
								case 11:
									loadSpriteImage(0);
									spriteSequences[0].setFrame(0, 0);
									break;
								case 12:
									spImages[5] = getImage(5);
									break;
								case 13:
									try {
										spImages[11] = Image.createImage(imgSourceUrl[11]);
									} catch (IOException e) {
										e.printStackTrace();
									}
									break;
								case 14:
									try {
										spImages[10] = Image.createImage(imgSourceUrl[10]);
									} catch (IOException e) {
										e.printStackTrace();
									}
									break;
								case 15:
									loadSpriteImage(6);
									spriteSequences[6].setFrame(0, 0);
									break;
								case 16:
									loadSpriteImage(4);
									break;
								case 17:
									loadSpriteImage(3);
									break;
								case 18:
									loadSpriteImage(11);
									for (int i = 0; i < 7; i++) {
										spriteSequences[11].setEnabled(false, i);
									}
									break;
								case 19:
									try {
										spImages[44] = Image.createImage(imgSourceUrl[44]);
										spImages[41] = Image.createImage(imgSourceUrl[41]);
										spImages[61] = Image.createImage(imgSourceUrl[61]);
									} catch (IOException e) {
										e.printStackTrace();
									}
									break;
								case 20:
									try {
										spImages[12] = Image.createImage(imgSourceUrl[12]);
										spImages[43] = Image.createImage(imgSourceUrl[43]);
									} catch (IOException e) {
										e.printStackTrace();
									}
									break;
								case 21:
									try {
										spImages[17] = Image.createImage(imgSourceUrl[17]);
										spImages[58] = getImage(58);
									} catch (IOException e) {
										e.printStackTrace();
									}
									break;
								case 22:
									try {
										spImages[8] = Image.createImage(imgSourceUrl[8]);
										spImages[64] = Image.createImage(imgSourceUrl[64]);
									} catch (IOException e) {
										e.printStackTrace();
									}
									break;
								case 23:
									try {
										spImages[76] = Image.createImage(imgSourceUrl[76]);
									} catch (IOException e) {
										e.printStackTrace();
									}
									break;
								case 26:
									spImages[78] = getImage(78);
									break;
								default:
									break;
								}
							}
							// Same finish as screen 9, checking bonusStates and using tutorial
							// screen 16.
							if (enterTime >= 30) {
								spImages[7] = null;
								spImages[35] = null;
								spImages[27] = null;
								paused = false;
								lastGameScreen = 8;
								for (int i = 0; i < 10; i++) {
									if (bonusStates[i].bestScore != 0) {
										noRecords = false;
										break;
									}
									noRecords = true;
								}
								if (noRecords) {
									switchScreen(16, false);
									leadStep = 0;
								} else {
									switchScreen(8, false);
									musicPlayer.playTrack(stageIdx, 0, false);
								}
							}
							break;
						}
					case 12:
						toggleArrow();
						break;
					case 15:
						{
							if (scoreDisplay < score) {
								scoreDisplay += score / 180;
							}
							if (scoreDisplay > score || score < 180) {
								scoreDisplay = score;
							}
							if (spriteSequences[0].getFrame(0) == 21) {
								isNew = true;
							}
							if (scoreDisplay == score && isNew) {
								if (gradeX < 168) {
									gradeX += 16;
								}
								if (gradeY > 0) {
									gradeY -= 24;
								}
								if (gradeX > 168) {
									gradeX = 168;
								}
								if (gradeY < 0) {
									gradeY = 0;
								}
							}
							ensureSpriteLoaded(0, 0);
							break;
						}
					case 16:
					case 17:
						toggleArrow();
						break;
					case 19:
						{
							// revealWidth grows 10 per frame while logoTimer climbs to 24 (240
							// px), then logoTimer holds at 24. Saved data is read on the frame
							// where logoTimer has just become 1.
							if (logoTimer++ < 24) {
								revealWidth += 10;
							}
							if (logoTimer > 24) {
								logoTimer = 24;
							}
							if (logoTimer < 2) {
								loadData();
							}
							break;
						}
					default:
						break;
					}
					// serviceRepaints blocks until paint has drawn this frame's state.
					repaint();
					serviceRepaints();
				}
			}
		}
		return isTerminate;
	}

	/**
	 * Returns a logical code. Raw codes -6 and -7 give 0 and 1. Digits 1, 2, 3, 4, 5, 6 and 8 give
	 * 7, 4, 8, 2, 6, 3 and 5. Game actions are first turned into digits, so up gives 4, left 2,
	 * right 3, down 5 and fire 6. Any other key gives -1.
	 */
	private int mapKey(int key) {
		int action;
		// getGameAction throws IllegalArgumentException for an invalid code; the raw code is then
		// used as is.
		try {
			action = getGameAction(key);
		} catch (Exception e) {
			action = -1;
		}
		switch (action) {
			case Canvas.UP:
				key = Canvas.KEY_NUM2;
				break;
			case Canvas.LEFT:
				key = Canvas.KEY_NUM4;
				break;
			case Canvas.RIGHT:
				key = Canvas.KEY_NUM6;
				break;
			case Canvas.DOWN:
				key = Canvas.KEY_NUM8;
				break;
			case Canvas.FIRE:
				key = Canvas.KEY_NUM5;
				break;
			default:
				break;
		}

		switch (key) {
		case -7:
			return 1;
		case -6:
			return 0;
		case Canvas.KEY_NUM1:
			return 7;
		case Canvas.KEY_NUM2:
			return 4;
		case Canvas.KEY_NUM3:
			return 8;
		case Canvas.KEY_NUM4:
			return 2;
		case Canvas.KEY_NUM5:
			return 6;
		case Canvas.KEY_NUM6:
			return 3;
		case Canvas.KEY_NUM8:
			return 5;
		default:
			return -1;
		}
	}

	/**
	 * Ignores -1. Otherwise it stores the held flag in keyState[code] and ORs or masks the code
	 * value in keyBuffer.
	 */
	private static void setKeyState(int keyAction, boolean pressed) {
		if (keyAction < 0) {
			return;
		}
		if (pressed) {
			keyBuffer |= keyAction;
		} else {
			keyBuffer &= ~keyAction;
		}
		keyState[keyAction] = pressed;
	}

	protected final void keyPressed(int key) {
		// The raw code is mapped once for the key table and again for dispatch. After the current
		// screen's handler runs, 7 and 8 (keys 1 and 3) act as hide and show on any screen.
		setKeyState(mapKey(key), true);
		key = mapKey(key);

		if (!repaintlock) {
			switch (screenState) {
			case 1:
				{
					// 是否开启声音
					if (splashTimer >= 10) {
						switch (key) {
						case 0:
							{
								soundOn = true;
								mvol = 60;
								loadSpriteImage(2);
								switchScreen(0, false);
								musicPlayer.setVol(mvol);
								musicPlayer.playTrack(30, 0, false);
								animStopped = true;
								for (int i = 0; i < 10; i++) {
									if (bonusStates[i].bestScore != 0 || phaseStates[i].bestScore != 0) {
										noRecords = false;
									}
								}
								menuIndex = 0;
								wheelOffset = 0;
								spriteSequences[2].setFrame(0, 0);
								spriteSequences[2].setPlaying(false);
								splashTimer = 0;
								frameDelay = 100;
								break;
							}
						case 1:
							{
								mvol = 0;
								soundOn = false;
								loadSpriteImage(2);
								switchScreen(0, false);
								musicPlayer.setVol(mvol);
								musicPlayer.playTrack(30, 0, false);
								animStopped = true;
								for (int i = 0; i < 10; i++) {
									if (bonusStates[i].bestScore != 0 || phaseStates[i].bestScore != 0) {
										noRecords = false;
									}
								}
								menuIndex = 0;
								wheelOffset = 0;
								spriteSequences[2].setFrame(0, 0);
								spriteSequences[2].setPlaying(false);
								splashTimer = 0;
								frameDelay = 100;
								break;
							}
						default:
							break;
						}
					}
					break;
				}
			case 2:
				{
					// 主菜单
					if (spriteSequences[2].getFrame(0) == 0) {
						switch (key) {
						case 0:
							if (exitConfirm) {
								switchScreen(14, false);
								musicPlayer.stopPlayer();
							}
							break;
						case 1:
							exitConfirm = false;
							break;
						case 2:
						case 4:
							if (!exitConfirm) {
								animStopped = false;
								menuDirection = 1;
								spriteSequences[2].setSequence(menuDirection, false, 0);
								spriteSequences[2].setPlaying(true);
							}
							break;
						case 3:
						case 5:
							if (!exitConfirm) {
								animStopped = false;
								menuDirection = 0;
								spriteSequences[2].setSequence(menuDirection, false, 0);
								spriteSequences[2].setPlaying(true);
							}
							break;
						case 6:
							// menuIndex entries: 0 mode select, 1 settings, 2 help, 3 screen 11, 4
							// MenuThread, 5 quit question.
							switch (menuIndex) {
							case 0:
								gameMode = 0;
								spriteSequences[16].setAnimation(0, 0);
								spriteSequences[16].setPlaying(false);
								spriteSequences[14].setPlaying(false);
								spriteSequences[15].setPlaying(false);
								spriteSequences[14].setEnabled(false, 0);
								spriteSequences[15].setEnabled(false, 0);
								switchScreen(3, false);
								break;
							case 1:
								switchScreen(13, false);
								vset = 0;
								break;
							case 2:
								switchScreen(12, false);
								blinkCounter = 0;
								break;
							case 3:
								switchScreen(11, false);
								break;
							case 4:
								new MenuThread(this).start();
								break;
							case 5:
								exitConfirm = true;
								break;
							default:
								break;
							}
							break;
						default:
							break;
						}
					}
					break;
				}
			case 3:
				{
					// 选择游戏模式
					if (spriteSequences[16].getFrame(0) == 0) {
						switch (key) {
						case 0:
						case 6:
							musicPlayer.stopPlayer();
							switch (gameMode) {
							case 0:
								for (int i = 0; i < 10; i++) {
									if (phaseStates[i].bestScore != 0) {
										noRecords = false;
										break;
									}
									noRecords = true;
								}
								stageIdx = 0;
								switchScreen(5, false);
								break;
							case 1:
								for (int i = 0; i < 10; i++) {
									if (bonusStates[i].bestScore != 0) {
										noRecords = false;
										break;
									}
									noRecords = true;
								}
								stageIdx = 0;
								switchScreen(6, false);
								break;
							default:
								break;
							}
							previewDelay = 16;
							loadSpriteImage(13);
							break;
						case 1:
							if (spriteSequences[2].getImage() != null) {
								loadSpriteImage(2);
							}
							loadSpriteImage(10);
							spriteSequences[2].setPlaying(false);
							switchScreen(2, false);
							animStopped = true;
							noRecords = true;
							for (int i = 0; i < 10; i++) {
								if (bonusStates[i].bestScore != 0 || phaseStates[i].bestScore != 0) {
									noRecords = false;
								}
							}
							break;
						case 2:
						case 4:
							animStopped = false;
							spriteSequences[16].setPlaying(true);
							spriteSequences[14].setPlaying(true);
							spriteSequences[15].setPlaying(true);
							switch (gameMode) {
							case 0:
								spriteSequences[15].setEnabled(true, 0);
								break;
							case 1:
								spriteSequences[14].setEnabled(true, 0);
								break;
							default:
								break;
							}
							break;
						case 3:
						case 5:
							animStopped = false;
							spriteSequences[16].setPlaying(true);
							spriteSequences[14].setPlaying(true);
							spriteSequences[15].setPlaying(true);
							switch (gameMode) {
							case 0:
								spriteSequences[15].setEnabled(true, 0);
								break;
							case 1:
								spriteSequences[14].setEnabled(true, 0);
								break;
							default:
								break;
							}
							break;
						default:
							break;
						}
					}
					break;
				}
			case 4:
			case 15:
				{
					// 结算界面
					switch (key) {
					case 1:
						if (scoreDisplay == score) {
							stageIdx = 0;
							switch (gameMode) {
							case 0:
								switchScreen(5, true);
								for (int i = 0; i < 3; i++) {
									while (!queues[i].isEmpty()) {
										queues[i].processHead();
									}
								}
								break;
							case 1:
								switchScreen(6, true);
								break;
							default:
								break;
							}
							judgeTimer = 0;
							gradeX = 85;
							gradeY = 125;
							slideOffset = 0;
							break;
						}
						scoreDisplay = score;
						break;
					case 6:
						scoreDisplay = score;
						break;
					default:
						break;
					}
					break;
				}
			case 5:
			case 6:
				{
					// 选歌界面
					if (lockTipTimer <= 0 && previewDelay != 1 && previewDelay != 2) {
						switch (key) {
						case 0:
						case 6:
							switch (gameMode) {
							case 0:
								// A locked song only shows the unlock box for 30 frames; an open
								// one starts its loader with every image dropped.
								if (phaseStates[stageIdx].locked) {
									lockTipTimer = 30;
									break;
								}
								enterTime = 0;
								musicPlayer.stopPlayer();
								switchScreen(9, true);
								break;
							case 1:
								if (bonusStates[stageIdx].locked) {
									lockTipTimer = 30;
									break;
								}
								enterTime = 0;
								musicPlayer.stopPlayer();
								switchScreen(10, true);
								break;
							default:
								break;
							}
							break;
						case 1:
							for (int i = 0; i < 10; i++) {
								if (bonusStates[i].bestScore != 0 || phaseStates[i].bestScore != 0) {
									noRecords = false;
								}
							}
							musicPlayer.playTrack(20, 0, true);
							switchScreen(3, false);
							slideOffset = 0;
							break;
						case 2:
						case 4:
							musicPlayer.stopPlayer();
							previewDelay = 16;
							// The selection wraps over ten songs. Moving stops the preview,
							// restarts its countdown and resets the slide.
							stageIdx = (stageIdx - 1 + 10) % 10;
							slideOffset = 0;
							break;
						case 3:
						case 5:
							musicPlayer.stopPlayer();
							previewDelay = 16;
							stageIdx = (stageIdx + 1) % 10;
							slideOffset = 0;
							break;
						default:
							break;
						}
					}
					break;
				}
			case 7:
				yueshenKeyPressed(key);
				break;
			case 8:
				wulinKeyPressed(key);
				break;
			case 11:
				{
					switch (key) {
					case 1:
						loadSpriteImage(2);
						loadSpriteImage(10);
						spriteSequences[2].setPlaying(false);
						switchScreen(2, false);
						break;
					default:
						break;
					}
					break;
				}
			case 12:
				{
					// 帮助
					switch (key) {
					// Back returns to the main menu, or to the pause menu when paused is set; up
					// and down page through 0..2.
					case 1:
						if (!paused) {
							loadSpriteImage(2);
							loadSpriteImage(10);
							spriteSequences[2].setPlaying(false);
							switchScreen(2, false);
							animStopped = true;
							break;
						}
						switchScreen(22, false);
						break;
					case 4:
						blinkCounter--;
						if (blinkCounter < 0) {
							blinkCounter = 0;
						}
						break;
					case 5:
						blinkCounter++;
						if (blinkCounter > 2) {
							blinkCounter = 2;
						}
						break;
					default:
						break;
					}
					break;
				}
			case 13:
				{
					// 设置
					switch (key) {
					case 0:
					case 1:
						if (!paused) {
							loadSprite(2, 0, false, 1);
							loadSpriteImage(10);
							spriteSequences[2].setPlaying(false);
							switchScreen(2, false);
							animStopped = true;
							break;
						}
						switchScreen(22, false);
						break;
					case 2:
						switch (vset) {
						case 0:
							mvol -= 20;
							if (mvol <= 0) {
								mvol = 0;
								soundOn = false;
							}
							break;
						case 1:
							soundOn = !soundOn;
							if (soundOn) {
								mvol = 60;
								break;
							}
							mvol = 0;
							break;
						default:
							break;
						}
						musicPlayer.setVol(mvol);
						break;
					case 3:
						switch (vset) {
						case 0:
							soundOn = true;
							mvol += 20;
							if (mvol > 100) {
								mvol = 100;
							}
							break;
						case 1:
							soundOn = !soundOn;
							if (soundOn) {
								mvol = 60;
								break;
							}
							mvol = 0;
							break;
						default:
							break;
						}
						musicPlayer.setVol(mvol);
						break;
					case 4:
						// Two rows, with wrap in both directions.
						vset = (vset - 1 + 2) % 2;
						break;
					case 5:
						vset = (vset + 1) % 2;
						break;
					case 6:
						switch (vset) {
						case 1:
							soundOn = !soundOn;
							if (soundOn) {
								mvol = 60;
								break;
							}
							mvol = 0;
							break;
						default:
							break;
						}
						musicPlayer.setVol(mvol);
						break;
					default:
						break;
					}
					break;
				}
			case 14:
				{
					switch (key) {
					case 0:
						new EnterThread(this).start();
						break;
					case 1:
						saveData();
						break;
					default:
						break;
					}
					break;
				}
			case 16:
			case 17:
				{
					// 新手引导翻页
					switch (key) {
					case 6:
						switch (screenState) {
						case 16:
							leadStep++;
							if (leadStep == 5) {
								switchScreen(8, false);
								musicPlayer.playTrack(stageIdx, 0, false);
							}
							break;
						case 17:
							leadStep++;
							if (leadStep == 5) {
								switchScreen(7, false);
								musicPlayer.playTrack(stageIdx, 0, false);
							}
							break;
						default:
							break;
						}
						break;
					default:
						break;
					}
					break;
				}
			case 19:
				{
					switch (key) {
					// The first confirm skips the reveal; the next one enters the main menu.
					case 6:
						if (logoTimer != 24) {
							logoTimer = 24;
							break;
						}
						switchScreen(2, false);
						break;
					default:
						break;
					}
					break;
				}
			case 20:
				{
					// 退出到主菜单
					switch (key) {
					case 0:
						if (lastGameScreen == 7) {
							switchScreen(2, true);
							loadSprite(2, 0, false, 1);
							loadSpriteImage(10);
							spriteSequences[2].setPlaying(false);
							animStopped = true;
							paused = false;
							musicPlayer.playTrack(20, 0, true);
							for (int i = 0; i < 3; i++) {
								while (!queues[i].isEmpty()) {
									queues[i].processHead();
								}
							}
							break;
						}
						switchScreen(2, true);
						loadSprite(2, 0, false, 1);
						loadSpriteImage(10);
						spriteSequences[2].setPlaying(false);
						animStopped = true;
						paused = false;
						musicPlayer.playTrack(20, 0, true);
						break;
					case 1:
						switchScreen(22, false);
						break;
					default:
						break;
					}
					break;
				}
			case 21:
				{
					switch (key) {
					// Back resumes the remembered screen, and restarts the menu track on menu
					// screens when sound is on.
					case 1:
						switchScreen(b_screenState, false);
						if (soundOn && (screenState == 2 || screenState == 13 || screenState == 12 || screenState == 11)) {
							musicPlayer.playTrack(20, 0, true);
						}
						break;
					default:
						break;
					}
					break;
				}
			case 22:
				{
					// 游戏暂停菜单
					switch (key) {
					case 0:
					case 6:
						switch (sel) {
						case 0:
							enterTime = 0;
							if (lastGameScreen == 7) {
								switchScreen(9, false);
								for (int i = 0; i < 3; i++) {
									while (!queues[i].isEmpty()) {
										queues[i].processHead();
									}
								}
								break;
							}
							switchScreen(10, false);
							break;
						case 1:
							switchScreen(13, false);
							vset = 0;
							break;
						case 2:
							switchScreen(12, false);
							blinkCounter = 0;
							break;
						case 3:
							switchScreen(20, true);
							break;
						default:
							break;
						}
						break;
					case 4:
						sel = (sel - 1 + 4) % 4;
						break;
					case 5:
						sel = (sel + 1) % 4;
						break;
					default:
						break;
					}
					break;
				}
			default:
				break;
			}
			// After the screen handler, 7 and 8 simulate hide and show.
			switch (key) {
			case 7:
				hideNotify();
				break;
			case 8:
				showNotify();
				return;
			default:
				break;
			}
		}
	}

	protected final void keyRepeated(int key)
	{
		// Repeats only refresh the held state; no screen handler runs.
		setKeyState(mapKey(key), true);
	}

	protected final void keyReleased(int key) {
		// Only the lane game reacts to releases: letting go of a held lane judges the tail of its
		// head note.
		setKeyState(mapKey(key), false);
		key = mapKey(key);
		if (!repaintlock) {
			switch (screenState) {
			case 7:
				{
					// 长音符松开时判定
					int lane = keyToIndex(key);
					// Only a lane that was pressed, with a head judged on press (eventType not
					// -1), is judged again. A head already past 272 + count * 8 is just removed.
					if (lane != -1 && laneState[lane] != -1) {
						if (queues[lane].events[queues[lane].m_head].eventType != -1) {
							if (queues[lane].events[queues[lane].m_head].pos.y < 272 + (queues[lane].events[queues[lane].m_head].count << 3)) {
								NoteEvent note = queues[lane].events[queues[lane].m_head];
								if (note.count > 1) {
									// For a long note the tail is at pos.y - (count * 8 + 3),
									// judged with the press windows; count 3 at pos.y 270 gives
									// 243, a cool.
									int tail = (note.count << 3) + 3;
									if (note.pos.y - tail >= 250 && note.pos.y - tail <= 274) {
										note.eventType = 2;
									} else if (note.pos.y - tail >= 234 && note.pos.y - tail <= 254) {
										note.eventType = 1;
									} else if (note.pos.y - tail >= 193 && note.pos.y - tail <= 233) {
										note.eventType = 0;
									} else if (note.pos.y - tail >= 275 && note.pos.y - tail <= 284) {
										note.eventType = 0;
									} else {
										note.eventType = -1;
									}
									spriteSequences[12].setEnabled(false, lane);
								}
								switch (queues[lane].events[queues[lane].m_head].eventType) {
								// A missed release costs 10 points, the combo and all energy. A
								// good ends the combo without penalty. Both remove the note and
								// return.
								case -1:
									judgeType = 3;
									judgeTimer = 10;
									missHits++;
									score -= 10;
									combo = 0;
									energy = 0;
									energyLevel = 0;
									laneState[lane] = -1;
									queues[lane].processHead();
									combo = 0;
									return;
								case 0:
									judgeType = 2;
									judgeTimer = 10;
									goodHits++;
									laneState[lane] = -1;
									queues[lane].processHead();
									combo = 0;
									return;
								// Cool and perfect keep the combo; the note is removed below.
								case 1:
									judgeType = 1;
									judgeTimer = 10;
									coolHits++;
									break;
								case 2:
									judgeType = 0;
									judgeTimer = 10;
									perfectHits++;
									break;
								default:
									break;
								}
							}
							queues[lane].processHead();
						}
						laneState[lane] = -1;
					}
					break;
				}
			default:
				break;
			}
		}
	}

	/**
	 * Keeps a single record: the first save adds it, and later saves overwrite record id 1, the id
	 * RMS gives the first record added to a store. Record-store errors are printed and the save is
	 * skipped.
	 */
	private static void saveRecord(byte[] data, String store) {
		try {
			RecordStore rs = RecordStore.openRecordStore(store, true);
			if (rs.getNumRecords() == 0)
				rs.addRecord(data, 0, data.length);
			else
				rs.setRecord(1, data, 0, data.length);
			rs.closeRecordStore();
		} catch (RecordStoreNotOpenException ex) {
			System.out.println(ex);
			ex.printStackTrace();
			return;
		} catch (InvalidRecordIDException ex) {
			System.out.println(ex);
			ex.printStackTrace();
			return;
		} catch (RecordStoreFullException ex) {
			System.out.println(ex);
			ex.printStackTrace();
			return;
		} catch (RecordStoreNotFoundException ex) {
			System.out.println(ex);
			ex.printStackTrace();
			return;
		} catch (RecordStoreException ex) {
			System.out.println(ex);
			ex.printStackTrace();
			return;
		}

	}

	/**
	 * Opens the named store without creating it and returns record 1. It returns null when the
	 * suite has no stores or on any record-store error.
	 */
	private static byte[] loadRecord(String store) {
		byte[] rc = null;
		try {
			if (RecordStore.listRecordStores() == null) // no saved game
			{
				System.out.println("the stores is null");
				return null;
			}
			RecordStore rs = RecordStore.openRecordStore(store, false);
			rc = rs.getRecord(1);
			rs.closeRecordStore();
		} catch (RecordStoreException ex) {
			System.out.println(ex);
			ex.printStackTrace();
		}
		return rc;
	}

	/**
	 * Reads back the 100-byte layout written by saveData. A missing record keeps the constructor
	 * defaults. A short record stops at the field that fails, keeping the values already read.
	 */
	private void loadData() {

		try {
			byte[] buff = loadRecord("jwyddata");
			if (buff == null) {
				return;
			}
			ByteArrayInputStream bis = new ByteArrayInputStream(buff); // read from the saved buffer
			DataInputStream dis = new DataInputStream(bis);

			for (int i = 0; i < 10; i++) {
				bonusStates[i].bestScore = dis.readInt();
				phaseStates[i].bestScore = dis.readInt();
				bonusStates[i].locked = dis.readBoolean();
				phaseStates[i].locked = dis.readBoolean();
			}
			bis.close();
			dis.close();
		} catch (Throwable t) // catch any exception
		{
			System.out.println(t.getMessage());
		}
	}

	// 自动换行绘制文字，返回下一行的y坐标
	private int drawWrappedText(Graphics graphics, String text, int x, int y, int width, int anchor) {
		// Grows a substring one character at a time. When it exceeds 180 px, the text up to the
		// previous character is drawn and the next line starts at that character. Lines are font
		// height + 1 apart, anchor 20 is TOP | LEFT, and the result is the y just below the last
		// line.
		graphics.setFont(font);
		int lineHeight = font.getHeight() + 1;
		int line = 0;
		int start = 0;
		for (int end = 1; end < text.length(); end++) {
			if (font.substringWidth(text, start, end - start) > 180) {
				graphics.drawString(text.substring(start, end - 1), x + scrollX, y + line * lineHeight - scrollY, 20);
				start = end - 1;
				line++;
			}
		}
		graphics.drawString(text.substring(start, text.length()), x + scrollX, y + line * lineHeight - scrollY, 20);
		return y + (line + 1) * lineHeight;
	}

	private void initParticles() {
		// Fills the pool with 50 new particles before any frame uses it.
		for (int i = 0; i < particles.length; i++) {
			particles[i] = new Particle();
		}
	}

	/**
	 * These static accessors give other classes holding a canvas reference read and write access
	 * to its combo, energy, energy level, score and combo timer.
	 */
	static int getCombo(GameCanvas canvas) {
		return canvas.combo;
	}

	static void setCombo(GameCanvas canvas, int combo) {
		canvas.combo = combo;
	}

	static int getEnergy(GameCanvas canvas) {
		return canvas.energy;
	}

	static void setEnergy(GameCanvas canvas, int energy) {
		canvas.energy = energy;
	}

	static int getEnergyLevel(GameCanvas canvas) {
		return canvas.energyLevel;
	}

	static void setEnergyLevel(GameCanvas canvas, int energyLevel) {
		canvas.energyLevel = energyLevel;
	}

	static int getScore(GameCanvas canvas) {
		return canvas.score;
	}

	static void setScore(GameCanvas canvas, int score) {
		canvas.score = score;
	}

	static void resetComboTimer(GameCanvas canvas, int value) {
		canvas.comboTimer = value;
	}
}
