/*
 * Runs the game's screen and timing. The constructor loads the shared images, the animation
 * frames, the stored high scores and the background music. run() then loops forever on its own
 * thread, stepping a small state machine and asking for a repaint on every pass. Nearly all game
 * data sits in public fields and fixed tables that the loop and the rest of the class share. State
 * -1 shows the logo, state 6 loads a stage once, and every other state only repaints.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * run() never returns, so it belongs on its own Thread and must not be called on the UI thread.
 */
class GameCanvas extends Canvas implements Runnable {
    /**
     * Held so the exit menu entry can call notifyDestroyed on the owning application.
     */
  public MIDlet midlet;             // 引用游戏MIDlet对象
    /**
     * Shared generator for the random positions and types given to the 30 title-screen entities.
     */
    /**
     * Supplies the jitter in updateAndPaintHazards; nextInt() can be negative, so nextInt() % 3 ranges from
     * -2 to 2 pixels.
     */
	/**
	 * nextInt() can be negative, so `% n` results span -(n-1)..n-1; Math.abs is applied wherever a
	 * non-negative value is needed.
	 */
    /**
     * Used both by the update logic and by drawEntity for kind 14, so drawing also consumes values
     * and shifts the sequence the updates get.
     */
	/**
	 * Every random roll below uses Math.abs(random.nextInt() % N). The remainder lies in
	 * -(N-1)..N-1, so the result is 0..N-1; for example, -1234567 % 100 is -67, which gives 67.
	 */
	/**
	 * Shared source for frame picks, jitter, spawn choices and timers; each value is folded into
	 * 0..n-1 with Math.abs(nextInt() % n).
	 */
	// -------------------------------------------- VARIABLES
  public Random random = new Random();
  /**
   * Set from System.currentTimeMillis() at the moment state -1 gives way to the logo state 0.
   */
    /**
     * Reference time for the 2000 ms waits in states 0 and 1 and the once-per-second tick in state
     * 8; it is reset each time one of those intervals ends.
     */
    /**
     * Set when the first key leaves state 0.
     */
  /**
   * Time the boss wait is measured from; the boss stays in state -1 until 4000 ms have passed
   * since this value.
   */
	/**
	 * Time of the last one-pixel slide of the upper backdrop in drawBattleScene.
	 */
  public long startTime;        // 游戏开始时间
  public long tickTime;

  // 图像资源
    /**
     * tileImages and altImages are both indexed by column 4 of an entity row.
     */
  public Image[] tileImages;
  public Image[] charImages;  // 角色图像数组
    // image assets
    /**
     * sprites[1] is the sheet for every overlay drawn here (damage stages, colour cycles and the
     * kind 14 parts).
     */
  public Image[] sprites;
    /**
     * Cleared before a new game starts; drawScore draws its digits from element 1, so that element
     * must be loaded before drawScore runs.
     */
  public Image[] menuImages;
    /**
     * A 176x143 off-screen image made whenever a game starts or resumes, and set to null when play
     * ends so the memory can be reclaimed.
     */
	/**
	 * 176 by 143 arena image; drawBattleScene copies rows 0..74 as the upper band and rows
	 * 115..142 as the bottom strip.
	 */
  public Image backBuffer;
  public Image mapImage;
  public Image backgroundImage;
	// Sprite images
  public Image[] altImages;

  // 游戏数据
    /**
     * -1 matches no case, so paint draws nothing until another part of the game sets a state.
     */
    // state machine
	/**
	 * Starts at -1. Non-player animation advances only in states 8, 10, 11 and 12; tickStage sets 6
	 * when a new level starts loading and 14 for the ending.
	 */
    /**
     * Starts at -1; the update methods only compare it with 9 to decide whether removals count
     * toward lifeGauge.
     */
  /**
   * Starts at -1; assigned numbers such as 7, 9, 10, 11 and 12 are set below by pickups and by
   * FadeTask.
   */
  public int state = -1;          // 游戏状态
    /**
     * Records the playing state when the pause menu (state 3) opens, so that Resume can return to
     * the same state.
     */
  public int prevState = -1;
  /**
   * Holds 13 rows of 16 bytes, and the size is fixed for every stage.
   */
    /**
     * Zero means an empty tile, anything else solid; pixel y maps to row (y - 32) / 11 and pixel x
     * to column x / 11.
     */
	/**
	 * 13 rows by 16 columns of 11-pixel tiles, and 16 × 11 = 176 pixels; buildBackdrop only fills
	 * and draws row 12.
	 */
  public byte[][] tileMap = new byte[13][16]; // 关卡瓦片地图
  public boolean fadeFilled = false;
    /**
     * Menu index in states 2, 3 and 5; in state 2 it indexes the 6-row coords table, so it must
     * stay in 0..5. State 13 reuses it as a 0..9 blink counter.
     */
    /**
     * Menu selection index; its range depends on the state (0-5 on the title menu, 0-1 on the
     * pause and options menus).
     */
  public int cursor;
    /**
     * Every full-screen clear and wrap test uses this width and `height`, so both must match the
     * real display.
     */
    // screen dimensions
    /**
     * resetPlayer places the player at screenWidth << 7, which is half the width in fixed point:
     * 176 << 7 = 22528 = 88 << 8, i.e. x 88.
     */
	/**
	 * The push-apart clamp in updateEntities keeps frames inside this width.
	 */
	/**
	 * Right wall for boss walking and shot clamping; buildBackdrop sizes its buffer by it.
	 */
  public int screenWidth = 176;
    /**
     * Screen height in pixels; it limits the random title-screen positions, the help-screen scroll
     * range and the fall-off-screen check in updateGame.
     */
  /**
   * FadeTask counts up to this value, so the fade sweeps the full canvas height.
   */
  public int height = 204;
  /**
   * run() only ever sets this to true, so it has to be cleared again before entering state 6 if
   * the next stage is to load.
   */
    /**
     * In state 6 the top-down fade branch is chosen only when both this and `fadeFilled` are true;
     * otherwise the band grows from the bottom.
     */
    /**
     * Set to false before each FadeTask thread starts, so the code can tell when loading has
     * finished.
     */
  /**
   * Set elsewhere; FadeTask only counts back down once this is true, holding the screen fully
   * covered until then.
   */
  public boolean stageLoaded;    // 当前关卡资源是否已加载
    /**
     * Height in pixels of the black fade band in state 6; the stage caption is drawn at half this
     * value, so it sits in the middle of the band.
     */
  public int fadeHeight;
  /**
   * Indexes stageTiles (19 rows, 0 to 18), whose values index imagePaths. For example, stage 6
   * gives {6,14}, which is "/img/04.png" and "/img/10.png". spawnData has only 18 rows, so stage
   * 18 has no layout row.
   */
    /**
     * Stages 6, 13 and 18 are special: the HUD draws no timer bar on them, and touching a type-1
     * entity bounces the player upward instead of grabbing.
     */
    /**
     * Stages 6, 13 and 18 skip checkLevelClear on removal, and stage 18 also diverts entities at
     * the bottom edge into beams.
     */
	// Stage & progression
  public int stage;              // 当前关卡 (0-18)
    /**
     * Starts at 3; it drops by one on each fatal contact and rises by one for each 30000 points.
     */
  public int lives;
  public int score;
  public int timer;
  public boolean ended;
    /**
     * Holds the most recent key code from keyPressed; handleHeldKeys switches on it, so held
     * movement keeps repeating the last pressed key.
     */
  public int lastKey;
    /**
     * Rows of 12 ints whose columns depend on the state: flake size, x and y on the title; type
     * and status fields in state 9; fixed-point position, velocity and color for fireworks in
     * state 14.
     */
    // entity data; row 0 is the player
    /**
     * Per entity: [0] type (negative when unused), [1] and [2] fixed-point x and y, [3] facing,
     * [5] state and [6] frame (together indexing frameData), [7] and [8] extra counters changed on
     * hits.
     */
	// Entity records: [0] type, [1] x and [2] y in 8.8 fixed point, [3] direction,
	// [4] image index, [5] animation state, [6] animation frame
    // positions in entities[][1] and entities[][2] are 8.8 fixed point
	// Entity table: [entity][0=type, 1=x, 2=y (8.8 fixed point), 3=direction, 5=state, 6=frame, ...]
  // Coordinates in entities and boss are 8.8 fixed point
	/**
	 * Slot 0 of each row is a type: below 0 is free, 0 is the player, 1 damages bosses and 14 is a
	 * spawned enemy. Slots 1 and 2 are x and y shifted left by 8.
	 */
  public int[][] entities;
    /**
     * On the title screen flags[0] is the x position of the two walking sprites.
     */
    /**
     * Shared player flags: 0 and 1 pick among the resting and landing animations, 4 is the index
     * of the entity being pushed (-1 for none), 5 is the entity the player grabbed, 6 is an
     * immunity countdown and 7 counts down states 11 and 12.
     */
    /**
     * Read here as: [0] must be 1 before a shot is fired, [2] == 1 doubles shot speed, [3] == 1
     * selects the larger shot tile and the larger hit increment to entities[j][8].
     */
	/**
	 * Index 4 holds an entity slot (-1 when none), indices 0 and 1 choose the player's next state,
	 * and index 6 drives blinking in drawEntity.
	 */
    /**
     * flags[5] holds the index of the entity that entity 0 moves with, or -1 for none, and
     * flags[6] is entity 0's blink countdown.
     */
  /**
   * Only index 6 is read here: boss contact costs a life only while flags[6] is zero or below.
   */
	/**
	 * Only slot 6 is read here: while it is above 0, touching a boss costs no life.
	 */
  public int[] flags = new int[8];
    /**
     * Actor set that state 9 restores into `entities` when it returns to state 8.
     */
  public int[][] tempEntities;
  /**
   * Row 0 holds one looping frame counter (0..2) for each of the up to three damage markers drawn
   * on the boss.
   */
	/**
	 * Per side, a 0..2 frame counter for each of up to three stacked sprites drawn in
	 * drawBattleScene.
	 */
  public byte[][] bossAnims = new byte[2][3];
  /**
   * Fixed capacities: at most 10 rows here, 15 in pickups and 10 in hazards, with the row widths set
   * by the second dimension.
   */
    /**
     * Per shot: [0] x and [1] y in fixed point, [2] frame counter, [3] vertical speed, [4]
     * direction (1 right, 0 left).
     */
  /**
   * Each row is a bullet: column 0 is x in 8.8 (negative means inactive), 1 is y, and 2 chooses a
   * size from bulletFrames[0] by parity.
   */
  /**
   * Each row is a shot; a row counts as active while its index 0 is not negative, and its x and y
   * at 1 and 2 are in 8-bit fixed point.
   */
  public int[][] bullets = new int[10][5];
    /**
     * Per entry: [0] type with -1 meaning free, [1] and [2] pixel coordinates, [3] a value set to
     * 100 when added.
     */
	/**
	 * Fifteen item slots of {kind, x, y, timer}, with x and y in whole pixels rather than 8.8;
	 * kind -1 marks a free slot.
	 */
  /**
   * Pickup slots: index 0 is the type, -1 meaning free, then pixel x, pixel y and a lifetime in
   * frames.
   */
  public int[][] pickups = new int[15][4];
    /**
     * Ten extra objects, each [type, x, y, frame, ...]; a negative type means the slot is empty,
     * and updateGame tests each live slot against the player.
     */
    /**
     * Per slot: [0] type, [1] and [2] fixed-point x and y, [3] animation frame index, [4]
     * direction, horizontal speed or countdown depending on type, [5] vertical speed.
     */
	/**
	 * Effect slots addressed by the index that addHazard returns. updateHunter treats a slot whose
	 * column 0 is negative as finished, and that is how it knows its attack effect has ended.
	 */
  public int[][] hazards = new int[10][6];
    /**
     * timers[6] is counted down once per second in state 8, and updateTimeOutActor runs only once it
     * reaches 0.
     */
    /**
     * Game counters; index 6 sets the position of the HUD timer marker.
     */
  /**
   * State of one roaming actor: 0 and 1 are x and y in fixed point, 2 the target row in pixels, 3
   * the state, 4 the animation frame, 5 horizontal direction, 7 a cooldown, 8 a remaining count, 9
   * a state timer and 10 a blink timer.
   */
  public int[] timers = new int[11];
  public int[] scores;
  public int[][] animTable;
    /**
     * On stage 18, beams[0][0] and beams[1][0] count entities leaving below y 163 at the
     * left or right side respectively.
     */
	// per side: 0 counter, 1 raise offset, 2 state, 3 timer, 4 backdrop offset,
	// 5 spawn rate
  public int[][] beams;
  /**
   * Floating score popup: amount, x, current y and the y at which it stops rising.
   */
  public int[] scoreDisplay = new int[4];
    /**
     * Read only by state 5, which shows 开 for true and 关 for false on rows 0 and 1.
     */
    // options
	/**
	 * Element 0 decides whether `music` is stopped when a stage ends.
	 */
  public boolean[] settings = new boolean[2];
    /**
     * Time of the last fire press in hold mode; updateGame clears flags[0] 500 ms after it.
     */
  public long lastFireTime;
    /**
     * Sets the width of the bottom HUD gauge, which is 18 pixels per unit.
     */
    /**
     * Counts removals made while state is 9; reaching 5 grants one life and resets it to 0.
     */
  public int lifeGauge;
  public int menuIndex = -1;
  public Player music;           // 背景音乐播放器
    /**
     * Vertical scroll offset of the help text in state 4; every help row is drawn at this value
     * plus 19 px per row.
     */
    /**
     * Vertical scroll offset of the help text, held between 15 and height minus 19 pixels per line
     * minus 19.
     */
  public int helpScroll = 0;
  /**
   * Has 15 slots, the same length as deadState, hitState and speeds, so one index selects a
   * matching entry in all four.
   */
    /**
     * Indexed as [file][animation][frame][x, y, w, h]; paint takes the source rectangle for
     * drawSprite from the last level.
     */
    // animation table [entityType][animState][frame][dataField]
    /**
     * Indexed by entity type, then state, then frame; entries 2 and 3 of the innermost row are
     * used as the width and height of that frame in hit tests and spawn offsets.
     */
	/**
	 * Indexed [type][animation state][frame]; each frame is {srcX, srcY, width, height} within a
	 * sprite sheet.
	 */
    /**
     * Indexed [kind][animation state][frame] and yielding four bytes: source x, y, width and
     * height on the sheet. There are 15 kinds.
     */
	// 各类型怪物的动画帧数据 [type][state][frame][...]
  /**
   * Indexed as [type][state][frame] to get {a, b, width, height}; a and b go to drawing, while
   * width (2) and height (3) drive the edge and floor tests.
   */
  /**
   * Indexed by entity type, then animation and frame; each entry's values 2 and 3 give the width
   * and height used for collision and drawing offsets.
   */
  public byte[][][][] frameData = new byte[15][][][];
    /**
     * Position in the per-type animation table frameData: a frame's bytes 2 and 3 are its width
     * and height, used for clamping and hitboxes.
     */
	/**
	 * Indexed [state][frame][x, y, width, height]; the values are read as signed bytes, so each
	 * lies in -128..127.
	 */
  public byte[][][] bossFrames;
  /**
   * Parallel tables indexed 0 to 14. For example, index 3 gives a limit of 8, a count of 6 and a
   * delay of 500.
   */
    // max states per entity type
    /**
     * Indexed by entity type: a shot hitting an entity whose state is already at or above this
     * value passes through without effect.
     */
	// Per entity type: animation state from which the entity counts as defeated
  public byte[] deadState = {0, 3, 4, 8, 8, 7, 5, 7, 10, 10, 3, 4, 8, 4, 1};
    /**
     * One entry per frameData file.
     */
	// Per entity type: animation state entered when knocked by another entity
  public byte[] hitState = {0, 0, 2, 6, 6, 5, 4, 5, 5, 6, 0, 0, 4, 0, 0};
    // entity-type speed constants
    /**
     * One entry per kind, passed as the step argument to moveLeft and moveRight.
     */
	// 各类型的移动步长
  /**
   * Indexed by entity type, each value is the per-tick horizontal step in 8.8 units, for example
   * 150 for type 2, which is about 0.59 px per tick; entry 13 also serves as a walker's launch
   * velocity.
   */
  public int[] speeds = {450, 1500, 150, 500, 500, 500, 550, 500, 500, 500, 400, 450, 500, 400, 300};
  // 游戏图片资源路径
    // sprite-sheet file paths (index by sprite type)
  public String[] imagePaths = {"", "", "", "/img/01.png", "/img/02.png", "/img/03.png", "/img/04.png", "/img/03.png",
      "/img/05.png", "/img/02.png", "/img/06.png", "/img/07.png", "/img/08.png", "/img/09.png", "/img/10.png",
      "/img/11.png", "/img/12.png"};
  // 每个关卡使用的图片序号
  public byte[][] stageTiles = {{3}, {4, 5}, {3, 5}, {3, 4, 5}, {3}, {3, 4, 5}, {6, 14}, {3, 7, 8}, {3, 7, 8}, {9, 5, 10},
      {9, 8, 10}, {3, 7}, {9, 8, 10}, {11, 15}, {12}, {8, 12}, {12, 13}, {12}, {6, 16}};
  // 关卡初始布局
  public short[][][] spawnData = {{{3, 44, 87, 1, 0}, {3, 28, 65, 0, 0}, {3, 132, 65, 1, 0}, {3, 55, 32, 0, 0},
      {3, 105, 32, 1, 0}},
      {{4, 55, 109, 0, 0}, {4, 88, 87, 1, 0}, {5, 121, 43, 0, 1}, {4, 44, 21, 0, 0}, {4, 88, 21, 0, 0}},
      {{3, 11, 109, 1, 0}, {3, 150, 109, 0, 0}, {3, 40, 65, 1, 0}, {3, 121, 65, 0, 0}, {5, 8, 43, 0, 1},
      {5, 154, 43, 1, 1}},
      {{3, 55, 109, 0, 0}, {3, 100, 109, 1, 0}, {3, 6, 87, 1, 0}, {3, 160, 87, 0, 0}, {5, 50, 65, 0, 2},
      {5, 116, 65, 1, 2}, {4, 80, 21, 1, 1}},
      {{3, 33, 109, 0, 0}, {3, 105, 109, 0, 0}, {3, 160, 98, 1, 0}, {3, 33, 65, 1, 0}, {3, 40, 21, 1, 0},
      {3, 126, 21, 1, 0}},
      {{3, 16, 109, 1, 0}, {4, 80, 109, 0, 1}, {3, 150, 109, 0, 0}, {5, 16, 65, 0, 2}, {5, 146, 65, 1, 2},
      {3, 33, 43, 0, 0}, {3, 132, 43, 1, 0}, {4, 77, 32, 1, 1}}, new short[0][],
      {{7, 50, 109, 1, 1}, {7, 116, 109, 0, 1}, {3, 60, 87, 1, 0}, {3, 110, 87, 0, 0}, {7, 40, 65, 1, 1},
      {7, 116, 65, 0, 1}, {8, 33, 43, 0, 2}, {8, 126, 43, 1, 2}},
      {{7, 33, 109, 1, 1}, {7, 121, 109, 0, 1}, {8, 50, 65, 0, 2}, {8, 110, 65, 1, 2}, {7, 33, 31, 1, 1},
      {7, 121, 31, 0, 1}, {3, 60, 21, 0, 0}, {3, 106, 21, 1, 0}},
      {{10, 88, 32, 1, 2}, {9, 22, 109, 0, 0}, {9, 143, 109, 1, 0}, {9, 50, 65, 0, 0}, {9, 110, 65, 1, 0},
      {9, 70, 32, 1, 0}, {5, 33, 32, 0, 1}, {5, 121, 32, 1, 1}},
      {{10, 88, 43, 0, 2}, {9, 16, 131, 1, 0}, {9, 146, 131, 0, 0}, {9, 40, 76, 1, 0}, {9, 110, 76, 0, 0},
      {9, 60, 43, 1, 0}, {9, 100, 43, 0, 0}, {8, 143, 43, 0, 1}},
      {{3, 28, 109, 1, 0}, {3, 132, 109, 0, 0}, {3, 80, 87, 1, 0}, {3, 33, 43, 1, 0}, {3, 126, 43, 0, 0},
      {3, 77, 21, 0, 0}, {7, 33, 65, 1, 1}, {7, 126, 65, 0, 1}},
      {{10, 55, 32, 0, 2}, {9, 33, 98, 1, 0}, {9, 121, 98, 0, 0}, {9, 50, 65, 1, 0}, {9, 112, 65, 0, 0},
      {8, 28, 32, 1, 1}, {8, 110, 32, 0, 1}, {8, 132, 32, 0, 1}}, new short[0][],
      {{12, 16, 109, 1, 0}, {12, 143, 109, 0, 0}, {12, 44, 87, 1, 0}, {12, 110, 87, 0, 0}, {12, 16, 65, 1, 0},
      {12, 70, 43, 0, 0}, {12, 143, 65, 0, 0}},
      {{12, 6, 109, 1, 1}, {12, 150, 109, 0, 1}, {12, 6, 87, 1, 1}, {12, 150, 87, 0, 1}, {12, 6, 43, 1, 1},
      {12, 150, 43, 0, 1}, {8, 26, 65, 1, 0}, {8, 136, 65, 0, 0}},
      {{12, 6, 109, 0, 0}, {12, 70, 109, 1, 0}, {12, 130, 109, 0, 0}, {12, 40, 87, 0, 0}, {12, 112, 87, 1, 0},
      {13, 80, 65, 0, 1}, {13, 6, 43, 0, 1}, {13, 150, 43, 0, 1}},
      {{12, 33, 109, 1, 0}, {12, 110, 109, 1, 0}, {12, 8, 54, 1, 0}, {12, 66, 54, 1, 0}, {12, 90, 54, 1, 0},
      {12, 150, 54, 1, 0}}};
  /**
   * Each innermost entry is a group of four bytes, and the same layout is used in timerFrames,
   * effectFrames and frameRects.
   */
    /**
     * Indexed by shot size (flags[3]) then frame parity; each row holds the four values passed to
     * drawSprite after the position, and entries 2 and 3 double as the shot's hit box width and
     * height (3x7 small, 9x9 large).
     */
  /**
   * Row 0 gives the two bullet hit sizes used against the boss, 3x7 and 3x7, chosen by
   * bullets[i][2] % 2.
   */
  public byte[][][] bulletFrames = {{{0, 0, 3, 7}, {3, 0, 3, 7}}, {{6, 0, 9, 9}, {15, 0, 9, 9}}};
  /**
   * Rows are indexed by timers[3] and timers[4]; each holds source x, source y, width and height
   * passed to drawSprite.
   */
  public byte[][][] timerFrames = {{{0, 19, 15, 21}, {17, 19, 15, 18}}, {{35, 0, 15, 12}}, {{0, 19, 15, 21}, {17, 19, 15, 18}},
      {{18, 0, 16, 18}, {18, 0, 16, 18}, {0, 0, 17, 18}, {0, 0, 17, 18}}};
  public byte[][][] effectFrames = {{{33, 24, 20, 14}},
      {{1, 56, 11, 7}, {1, 56, 11, 7}, {1, 56, 11, 7}, {0, 64, 13, 8}, {0, 64, 13, 8}, {0, 64, 13, 8},
      {14, 61, 19, 10}, {14, 61, 19, 10}, {14, 61, 19, 10}, {39, 57, 17, 12}, {39, 57, 17, 12}, {25, 37, 12, 15},
      {25, 37, 12, 15}, {16, 37, 8, 15}, {16, 37, 8, 15}, {1, 40, 7, 16}},
      {{30, 51, 7, 11}, {30, 51, 7, 11}, {30, 51, 7, 11}, {8, 40, 8, 13}, {8, 40, 8, 13}, {8, 40, 8, 13},
      {68, 53, 10, 19}, {68, 53, 10, 19}, {56, 55, 12, 17}, {56, 55, 12, 17}, {38, 47, 15, 12}, {38, 47, 15, 12},
      {15, 53, 15, 8}, {15, 53, 15, 8}, {37, 40, 16, 7}}, {{75, 78, 10, 3}},
      {{24, 81, 7, 7}, {32, 81, 7, 7}, {40, 81, 7, 7}, {48, 81, 7, 7}}, {{44, 89, 8, 8}},
      {{53, 0, 23, 18}, {53, 38, 25, 15}, {53, 19, 25, 18}}};
  public byte[][] frameRects = {{21, 12, 9, 11}, {11, 20, 9, 11}, {21, 24, 9, 11}, {0, 36, 9, 11}, {11, 31, 9, 9},
      {10, 40, 11, 7}, {22, 36, 11, 10}, {33, 38, 12, 8}, {45, 38, 13, 8}, {58, 39, 11, 5}, {24, 0, 12, 12},
      {36, 0, 16, 17}, {36, 0, 16, 17}, {63, 62, 10, 13}, {63, 76, 11, 10}, {74, 63, 12, 14}};
  public byte[] seedBytes = {2, 74, 58, 64, 4, 0, 13, 36, -125, 84, 81, 90, 23, -96, 0};
  /**
   * Holds five entries, so the high score list is fixed at five.
   */
    /**
     * Five values shown in the state 13 table, one per ranked row.
     */
  /**
   * Kept in descending order so index 4 is always the lowest entry.
   */
  public int[] highScores = new int[5];
  public String[] texts;
  // 通关结局文字
  public String[] endingLines = {"\u7ecf\u8fc7\u4e0d\u61c8\u7684\u52aa\u529b\uff0c",
      "\u96ea\u4eba\u5386\u7ecf\u56f0\u96be\uff0c\u7ec8", "\u4e8e\u5728\u9b54\u738b\u624b\u4e2d\u6551\u51fa",
      "\u4e86\u516c\u4e3b\u3002\u548c\u5e73\u7f8e\u6ee1", "\u7684\u5927\u7ed3\u5c40\u7531\u4f60\u4e00\u624b",
      "\u521b\u9020\uff0c\u606d\u559c\u4f60\uff01\uff01 "};
  public int textIndex;

  // ==================== 构造函数和启动 ====================

  GameCanvas(MIDlet midlet) {
    this.midlet = midlet;
    setFullScreenMode(true);

    // These loads run in the constructor, before the thread starts, so the frame and image tables
    // are filled before run() first repaints.
    loadStaticImages();
    loadFrameData();
    loadHighScores("SnowBros");
    // 加载背景音乐
    music = createPlayer("/back.mid", -1);
  }

  public void run() {
    while (true) {
      try {
        // Each pass sleeps 50 before doing any work, giving at most about 20 passes a second. An
        // interruption is swallowed and the loop carries on.
        Thread.sleep(50L);
      } catch (Exception e) {}
      switch (state) {
        case -1:
          // 显示开场标志
          state = 0;
          // The timestamp is taken just before the logo loads.
          startTime = System.currentTimeMillis();
          loadImages(new String[]{"/logo.png"});
          break;
        case 6:
          // 进入关卡前加载资源（只执行一次）
          if (!stageLoaded) {
            // Stage 18 is the finale. It skips loadLevel, which suits the missing spawnData row,
            // and calls buildBackdrop between loadStaticImages and initStage instead.
            if (stage == 18) {
              loadStageImages();
              loadMonsterFrames();
              loadStaticImages();
              buildBackdrop();
              initStage();
            } else {
              // Stages 6 and 13 are the two rows of spawnData left empty (new short[0][]).
              // loadBossFrames runs first so that whatever it sets is in place before loadLevel.
              if (stage == 6 || stage == 13) {
                loadBossFrames();
              }
              // Spawn rows hold five values each. The second and third stay within 0 to 160 and 0
              // to 131, inside the 176 by 204 screen.
              loadLevel(stage);
              loadStageImages();
              loadMonsterFrames();
              loadStaticImages();
              initStage();
            }
            // The flag is set only after initStage, so the following 50 passes skip the whole
            // block while state stays 6.
            stageLoaded = true;
          }
          break;
        default:
          break;
      }
      // A repaint is requested on every pass, whatever the state. Canvas queues the paint rather
      // than drawing here.
      repaint();
    }
  }


/*
 * Renders a screen-based game on a 176×204 canvas, where `state` picks which screen paint draws: a
 * logo, a title with falling flakes, a confirm box, a scrolling help page, a settings page, a
 * stage fade, several play phases, a score table, and a story page with fireworks. Each paint call
 * both draws and advances that screen's timers, counters and entity positions, so animation speed
 * follows how often the canvas is repainted. Time-based waits use System.currentTimeMillis against
 * `startTime` or `bonusStartTime`. The `entities` array is shared, and its columns mean different
 * things in each state that uses it.
 */


/**
 * Canvas whose paint method holds the per-frame logic as well as the drawing; a screen advances
 * only when paint runs.
 */

    /**
     * State 9 compares the current time with this value and forces its 10000 ms change once that
     * much has passed.
     */
    public long bonusStartTime;               // 帧时间
    /**
     * Y offset of the first story line in state 14; it decreases each frame until the text block
     * is vertically centered.
     */
	/**
	 * Counts down only while the stage's clear condition holds; it is not reset when the condition
	 * stops holding.
	 */
    public int stageEndTimer;                     // 滚动坐标
    /**
     * True between a key press and its release.
     */
    public boolean keyHeld;

    /**
     * Score row that blinks in state 13; -1 matches no row, so nothing blinks.
     */
    /**
     * Reset to -1 whenever a game starts or continues.
     */
  /**
   * Row in highScores that insertHighScore last moved the new score to.
   */
    public int selected = -1;

    /**
     * An entry equal to "line" is drawn as a horizontal rule instead of text.
     */
    // help screen
    public String[] helpStrings;           // 帮助信息

    public void paint(Graphics g) {
        // Each case repaints the whole screen, so every branch starts with a fill or an image that
        // covers it; the update calls inside a case run in a fixed order each frame.
        switch (this.state) {
            case 0:                                        //  公司Logo
                g.setColor(16777215);
                g.fillRect(0, 0, this.screenWidth, this.height);
                drawSprite(g, this.menuImages[0], 30, 64, 0, 0, 116, 79, false);

                // After 2000 ms the logo gives way to state 1, and startTime restarts so state 1
                // gets its own 2000 ms.
                if (2000L < System.currentTimeMillis() - this.startTime) {
                    this.state = 1;
                    this.startTime = System.currentTimeMillis();
                }
                break;
            case 1:
                g.setColor(16777215);
                g.fillRect(0, 0, this.screenWidth, this.height);
                drawSprite(g, this.menuImages[0], 32, 115, 48, 116, 70, 11, false);
                drawSprite(g, this.menuImages[0], 107, 97, 48, 79, 45, 37, false);
                drawSprite(g, this.menuImages[0], 51, 130, 48, 127, 74, 13, false);
                drawSprite(g, this.menuImages[0], 25, 44, 0, 80, 48, 51, false);

                if (2000L < System.currentTimeMillis() - this.startTime) {
                    // This runs only on the frame when the wait expires, so the title images are
                    // loaded once rather than every frame.
                    loadImages(new String[]{"/ui/title.png", "/ui/titleback.png"});

                    this.state = 2;
                    this.flags[0] = 1;
                    this.flags[1] = 0;
                    this.cursor = 0;
                    // Creates 30 flakes, where column 0 is size (0 or 1), column 1 is x in 0..175
                    // and column 2 is y in 0..203. Math.abs of nextInt() % n always gives 0..n-1.
                    this.entities = new int[30][12];
                    for (int p = 0; p < this.entities.length; p++) {
                        this.entities[p][1] = Math.abs(this.random.nextInt() % this.screenWidth);  // rnd x
                        this.entities[p][2] = Math.abs(this.random.nextInt() % this.height);  // rnd y
                        this.entities[p][0] = Math.abs(this.random.nextInt() % 2);  // rnd size
                    }
                }
                break;
            case 2:                                    // MAIN TITLE
                g.setColor(0);
                g.fillRect(0, 0, this.screenWidth, this.height);

                g.setColor(16777215);
                g.drawImage(this.menuImages[1], 0, 116, 0);

                for (int p = 0; p < this.entities.length; p++) {
                    if (this.entities[p][0] == 0) {                          //  rnd size
                        drawSprite(g, this.menuImages[0], this.entities[p][1], this.entities[p][2], 147, 68, 6, 6, false);
                    } else {
                        drawSprite(g, this.menuImages[0], this.entities[p][1], this.entities[p][2], 148, 76, 3, 3, false);
                    }

                    // nextInt() % 2 can be -1, 0 or 1, so x jitters sideways, while the abs on y
                    // means flakes only drift down by 0 or 1 px.
                    this.entities[p][1] += this.random.nextInt() % 2;  // RND x
                    this.entities[p][2] += Math.abs(this.random.nextInt() % 2);  // RND y

                    // A flake whose y passes 176 restarts at y 0 with a new random x.
                    if (this.entities[p][2] > this.screenWidth) {
                        this.entities[p][1] = Math.abs(this.random.nextInt() % this.screenWidth);
                        this.entities[p][2] = 0;
                    }
                }

                drawSprite(g, this.menuImages[0], 45, 147, 116, 0, 9, 11, false);
                drawSprite(g, this.menuImages[0], 122, 147, 138, 68, 9, 11, false);
                drawSprite(g, this.menuImages[0], 45, 23, 0, 67, 75, 65, false);

                drawSprite(g, this.menuImages[0], 35, 65, 74, 107, 85, 21, false);

                drawSprite(g, this.menuImages[0], 29, 27, 0, 0, 27, 28, false);
                drawSprite(g, this.menuImages[0], 59, 13, 28, 0, 26, 25, false);
                drawSprite(g, this.menuImages[0], 92, 44, 129, 0, 26, 26, false);
                drawSprite(g, this.menuImages[0], 120, 36, 127, 27, 27, 27, false);
                drawSprite(g, this.menuImages[0], 121, 68, 0, 48, 26, 8, false);

                // Each row is {srcX, srcY, width, height} of the label for one cursor value.
                int[][] coords = new int[][]{{54, 0, 62, 20}, {75, 86, 62, 20}, {0, 28, 62, 20}, {74, 67, 62, 20}, {62, 19, 62, 20}, {61, 40, 62, 20}};

                // Centers the label on (87, 152) by subtracting half its size; for a 62×20 label
                // it is drawn at x 87-31=56, y 152-10=142.
                drawSprite(g, this.menuImages[0], 87 - (coords[this.cursor][2] >> 1), 152 - (coords[this.cursor][3] >> 1),
                        coords[this.cursor][0], coords[this.cursor][1], coords[this.cursor][2], coords[this.cursor][3], false);
                // flags[0] % 8 cycles through 8 frames of animation 5 as the sprite moves, so the
                // walk cycle follows the x position.
                drawSprite(g, this.sprites[0], this.flags[0], 97,
                        this.frameData[0][5][this.flags[0] % 8][0], this.frameData[0][5][this.flags[0] % 8][1], this.frameData[0][5][this.flags[0] % 8][2], this.frameData[0][5][this.flags[0] % 8][3], false);
                drawSprite(g, this.sprites[1], this.flags[0] - this.frameData[0][5][this.flags[0] % 2][2], 99,
                        this.frameData[1][0][this.flags[0] % 2][0], this.frameData[1][0][this.flags[0] % 2][1], this.frameData[1][0][this.flags[0] % 2][2], this.frameData[1][0][this.flags[0] % 2][3], false);

                // The sprites move left 1 px per frame and jump back to the right edge (176) once
                // x goes below 0.
                this.flags[0]--;
                if (this.flags[0] < 0) {
                    this.flags[0] = this.screenWidth;
                }

                drawSprite(g, this.menuImages[0], 8, 196, 26, 48, 35, 7, false);
                drawSprite(g, this.menuImages[0], 53, 195, 0, 60, 114, 7, false);
                break;
            case 3:
                g.setColor(0);
                g.fillRect(0, 0, this.screenWidth, this.height);
                // Play-area images are drawn starting at y 32 in every state that uses backBuffer.
                g.drawImage(this.backBuffer, 0, 32, 0);

                drawHud(g);

                g.setClip(0, 0, this.screenWidth, this.height);
                // Cursor 0 paints the left box (x 62) white and the right box (x 99) black, and
                // any other value swaps them, so only one choice is lit.
                if (this.cursor == 0) {
                    g.setColor(16777215);
                    g.fillRect(62, 111, 20, 15);
                    g.setColor(0);
                    g.fillRect(99, 111, 20, 15);
                } else {
                    g.setColor(0);
                    g.fillRect(62, 111, 20, 15);
                    g.setColor(16777215);
                    g.fillRect(99, 111, 20, 15);
                }

                g.setClip(0, 0, this.screenWidth, this.height);
                g.clipRect(0, 0, this.screenWidth, this.height);
                g.drawImage(this.sprites[5], 47, 71, 0);
                break;
            case 4:                                     // 说明
                // Held keys are applied before drawing so the scroll offset already includes this
                // frame's input.
                if (this.keyHeld) {
                    handleHeldKeys();
                }
                // With no help text loaded the frame returns before clearing, so nothing is drawn
                // this frame.
                if (this.helpStrings == null) return;

                g.setColor(0);
                g.fillRect(0, 0, this.screenWidth, this.height);
                g.setColor(16777215);

                // Shifts all help content 15 px right; the matching translate(-15, 0) after the
                // loop must stay, or the border would be drawn offset.
                g.translate(15, 0);
                for (int i = 0; i < this.helpStrings.length; i++) {
                    if (this.helpStrings[i].equals("line")) {
                        // The rule sits 9 px into its 19 px row, about the middle.
                        g.drawLine(0, this.helpScroll + i * 19 + 9, this.screenWidth, this.helpScroll + i * 19 + 9);
                    } else if (i >= 26 && i <= 29) {
                        // Rows 26..29 put an icon from frameRects before the text, and the clip is
                        // reset afterwards so the string is not cut by the sprite's clip.
                        drawSprite(g, this.sprites[1], 2, this.helpScroll + i * 19 + 2, this.frameRects[i - 26][0], this.frameRects[i - 26][1], this.frameRects[i - 26][2], this.frameRects[i - 26][3], false);
                        g.setClip(0, 0, this.screenWidth, this.height);
                        g.drawString(this.helpStrings[i], 2 + this.frameRects[i - 26][2] + 5, this.helpScroll + i * 19, 0);
                    } else if (i >= 30 && i <= 31) {
                        drawSprite(g, this.sprites[1], 2, this.helpScroll + i * 19 + 2, this.frameRects[i - 21][0], this.frameRects[i - 21][1], this.frameRects[i - 21][2], this.frameRects[i - 21][3], false);
                        g.setClip(0, 0, this.screenWidth, this.height);
                        g.drawString(this.helpStrings[i], 2 + this.frameRects[i - 21][2] + 5, this.helpScroll + i * 19, 0);
                    } else if (i == 32) {
                        drawSprite(g, this.sprites[3], 2, this.helpScroll + i * 19 + 3, 0, 35, 72, 12, false);
                        g.setClip(0, 0, this.screenWidth, this.height);
                        g.drawString(this.helpStrings[i], 79, this.helpScroll + i * 19, 0);
                    } else {
                        // Plain rows are drawn only if part of them is on screen. For example,
                        // with helpScroll -100, row 4 starts at -24 and is skipped, while row 5
                        // starts at -5 and is drawn.
                        if (this.helpScroll + i * 19 > -19 && this.helpScroll + i * 19 < this.height) {
                            g.drawString(this.helpStrings[i], 2, this.helpScroll + i * 19, 0);
                        }
                    }
                }
                g.translate(-15, 0);

                // The border uses five 39 px pieces starting at x 10 along the top (y 0) and
                // bottom (y 198), then the same along the left (x 0) and right (x 166) edges.
                for (int p = 0; p < 5; p++) {
                    drawSprite(g, this.menuImages[0], 10 + p * 39, 0, 11, 0, 39, 10, false);
                    drawSprite(g, this.menuImages[0], 10 + p * 39, 198, 11, 0, 39, 10, false);
                }

                for (int p = 0; p < 5; p++) {
                    drawSprite(g, this.menuImages[0], 0, 10 + p * 39, 0, 11, 10, 39, false);
                    drawSprite(g, this.menuImages[0], 166, 10 + p * 39, 0, 11, 10, 39, false);
                }

                drawSprite(g, this.menuImages[0], 0, 0, 0, 0, 10, 10, false);
                drawSprite(g, this.menuImages[0], 166, 0, 0, 0, 10, 10, true);
                drawSprite(g, this.menuImages[0], 0, 198, 10, 10, 10, 10, false);

                drawSprite(g, this.menuImages[0], 141, 163, 50, 0, 35, 45, false);

                drawSprite(g, this.menuImages[0], 0, 0, 20, 10, 17, 17, false);
                drawSprite(g, this.menuImages[0], 23, 0, 37, 10, 9, 10, false);
                drawSprite(g, this.menuImages[0], 0, 20, 37, 10, 9, 10, false);
                break;
            case 5:
                g.setColor(0);
                g.fillRect(0, 0, this.screenWidth, this.height);

                g.setColor(16777215);
                // The two settings rows are 40 px apart at y 60 and 100; the row at the cursor
                // uses the color (74, 175, 255) and the others white.
                String[] options = new String[]{"背景音乐：", "自动发射："};
                for (int p = 0; p < options.length; p++) {
                    if (p == this.cursor) g.setColor(74, 175, 255);
                    else g.setColor(16777215);
                    g.drawString(options[p], 40, 60 + p * 40, 0);
                    // The on/off value comes from settings at the same index as the row, so
                    // options and flags must stay in the same order.
                    if (this.settings[p]) g.drawString("开", 120, 60 + p * 40, 0);
                    else g.drawString("关", 120, 60 + p * 40, 0);
                }

                for (int p = 0; p < 5; p++) {
                    drawSprite(g, this.menuImages[0], 10 + p * 39, 0, 11, 0, 39, 10, false);
                    drawSprite(g, this.menuImages[0], 10 + p * 39, 198, 11, 0, 39, 10, false);
                }

                for (int p = 0; p < 5; p++) {
                    drawSprite(g, this.menuImages[0], 0, 10 + p * 39, 0, 11, 10, 39, false);
                    drawSprite(g, this.menuImages[0], 166, 10 + p * 39, 0, 11, 10, 39, false);
                }

                drawSprite(g, this.menuImages[0], 0, 0, 0, 0, 10, 10, false);
                drawSprite(g, this.menuImages[0], 166, 0, 0, 0, 10, 10, true);
                drawSprite(g, this.menuImages[0], 0, 198, 10, 10, 10, 10, false);

                drawSprite(g, this.menuImages[0], 141, 163, 50, 0, 35, 45, false);

                drawSprite(g, this.menuImages[0], 0, 0, 20, 10, 17, 17, false);
                drawSprite(g, this.menuImages[0], 23, 0, 37, 10, 9, 10, false);
                drawSprite(g, this.menuImages[0], 0, 20, 37, 10, 9, 10, false);
                break;
            case 6:                                 // 淡入/淡出
                // Top-down branch: the band covers y 0..fadeHeight, and the caption is placed at
                // fadeHeight/2, so it moves down as fadeHeight grows.
                if (this.stageLoaded && this.fadeFilled) {
                    g.drawImage(this.backBuffer, 0, 32, 0);

                    // Stage 18 adds two side pieces over the play area before the band is drawn.
                    if (this.stage == 18 && this.stageLoaded) {
                        drawSprite(g, this.tileImages[1], 0, 111, 0, 47, 33, 55, false);
                        drawSprite(g, this.altImages[1], 143, 111, 0, 47, 33, 55, true);
                        g.setClip(0, 0, this.screenWidth, this.height);
                    }

                    g.setColor(0);
                    g.fillRect(0, 0, this.screenWidth, this.fadeHeight);
                    drawSprite(g, this.sprites[0], this.screenWidth >> 1, this.fadeHeight >> 1, this.frameData[0][14][0][0], this.frameData[0][14][0][1], this.frameData[0][14][0][2], this.frameData[0][14][0][3], false);
                    g.setColor(16711680);
                    g.setClip(0, 0, this.screenWidth, this.height);
                    g.clipRect(0, 0, this.screenWidth, this.height);
                    drawSprite(g, this.sprites[4], 77, (this.fadeHeight >> 1) - 14, 0, 0, 14, 14, false);
                    drawNumber(g, 92, (this.fadeHeight >> 1) - 14, this.stage + 1, 0);

                    // The caption shows stage+1, so stage below 9 means a single digit (1..9) and
                    // the closing sprite sits at x 102; from stage 9 on ("10") it moves to x 112
                    // to leave room for the second digit.
                    if (this.stage < 9) {
                        drawSprite(g, this.sprites[4], 102, (this.fadeHeight >> 1) - 14, 14, 0, 14, 14, false);
                    } else {
                        drawSprite(g, this.sprites[4], 112, (this.fadeHeight >> 1) - 14, 14, 0, 14, 14, false);
                    }


                } else {
                    // Bottom-up branch: the band covers height-fadeHeight..height, and the caption is
                    // centered in it at height - fadeHeight/2.
                    g.setColor(0);
                    g.fillRect(0, this.height - this.fadeHeight, this.screenWidth, this.fadeHeight);

                    drawSprite(g, this.sprites[0], this.screenWidth >> 1, this.height - (this.fadeHeight >> 1), this.frameData[0][14][0][0], this.frameData[0][14][0][1], this.frameData[0][14][0][2], this.frameData[0][14][0][3], false);
                    g.setColor(16711680);
                    g.setClip(0, 0, this.screenWidth, this.height);
                    drawSprite(g, this.sprites[4], 77, this.height - (this.fadeHeight >> 1) - 14, 0, 0, 14, 14, false);
                    drawNumber(g, 92, this.height - (this.fadeHeight >> 1) - 14, this.stage + 1, 0);

                    if (this.stage < 9) {
                        drawSprite(g, this.sprites[4], 102, this.height - (this.fadeHeight >> 1) - 14, 14, 0, 14, 14, false);
                    } else {
                        drawSprite(g, this.sprites[4], 112, this.height - (this.fadeHeight >> 1) - 14, 14, 0, 14, 14, false);
                    }
                }
                break;
            case 7:
                g.setColor(0);
                g.fillRect(0, 0, this.screenWidth, this.height);
                g.drawImage(this.backBuffer, 0, 32, 0);

                // State 7 updates and draws without polling held keys.
                updateGame();
                updateLevelProgress();
                drawEntities(g);
                drawHud(g);
                break;
            case 8:                                   // 关卡过程
                if (this.keyHeld) {
                    handleHeldKeys();
                }

                g.setColor(0);
                g.fillRect(0, 0, this.screenWidth, this.height);
                g.drawImage(this.backBuffer, 0, 32, 0);

                // Effects and entities are drawn before the stage, game and entity updates, so the
                // frame shows positions from before this tick's movement.
                updateAndPaintBullets(g);
                updateAndPaintHazards(g);
                drawEntities(g);
                updatePickups(g);

                tickStage();
                updateGame();
                updateEntities();

                drawHud(g);

                // Uses wall-clock time, so timers[6] drops by 1 per second whatever the frame
                // rate, and stops at 0.
                if (System.currentTimeMillis() - this.startTime > 1000L) {
                    this.startTime = System.currentTimeMillis();
                    if (this.timers[6] > 0) {
                        this.timers[6]--;
                    }
                }

                // Player handling starts only once the countdown has run out.
                if (this.timers[6] <= 0) {
                    updateTimeOutActor(g);
                }
                break;
            case 9:
                // When 10 s have passed since bonusStartTime, every row from 1 with a type above 0
                // other than 1 gets column 8 set to 0 and column 5 set to 4.
                if (10000L < System.currentTimeMillis() - this.bonusStartTime) {

                    for (int i = 1; i < this.entities.length; i++) {
                        if (this.entities[i][0] > 0 && this.entities[i][0] != 1) {
                            this.entities[i][8] = 0;
                            this.entities[i][5] = 4;
                        }
                    }

                    // Finds the first row from 1 whose type is not negative; if every row from 1
                    // is negative, p ends equal to the length.
                    int p = 1;
                    while (p < this.entities.length && this.entities[p][0] < 0) {
                        p++;
                    }

                    // With no live rows left, play returns to state 8 with the saved actors.
                    if (p == this.entities.length) {
                        this.state = 8;
                        // Row 0 of the current set is copied in first, so that actor keeps its
                        // state across the switch.
                        this.tempEntities[0] = this.entities[0];
                        this.entities = this.tempEntities;
                    }
                }

                if (this.keyHeld) {
                    handleHeldKeys();
                }

                g.setColor(0);
                g.fillRect(0, 0, this.screenWidth, this.height);
                g.drawImage(this.backBuffer, 0, 32, 0);

                updateAndPaintBullets(g);
                updateGame();
                updateEntities();
                drawEntities(g);
                drawHud(g);
                break;
            case 10:
                if (this.keyHeld) {
                    handleHeldKeys();
                }

                g.setColor(0);
                g.fillRect(0, 0, this.screenWidth, this.height);
                g.drawImage(this.backBuffer, 0, 32, 0);

                updateAndPaintBullets(g);

                updateEntities();
                updateAndPaintBoss(g);
                drawEntities(g);
                drawHud(g);
                updateGame();
                tickStage();
                updatePickups(g);
                break;
            case 11:
                if (this.keyHeld) {
                    handleHeldKeys();
                }

                g.setColor(0);
                g.fillRect(0, 0, this.screenWidth, this.height);
                g.drawImage(this.backBuffer, 0, 32, 0);

                updateAndPaintBullets(g);
                drawEntities(g);
                updateAndPaintBossPair(g);
                updateEntities();

                drawHud(g);
                updateGame();
                tickStage();
                updatePickups(g);
                break;
            case 12:
                if (this.keyHeld) {
                    handleHeldKeys();
                }

                g.setColor(0);
                g.fillRect(0, 0, this.screenWidth, this.height);

                // State 12 draws its background with drawBattleScene instead of backBuffer.
                drawBattleScene(g);

                updateAndPaintBullets(g);
                updateAndPaintHazards(g);
                updatePickups(g);
                drawEntities(g);
                updateGame();

                drawHud(g);
                updateEntities();
                tickStage();
                break;
            case 13:                                   // score
                g.setColor(0);
                g.fillRect(0, 0, this.screenWidth, this.height);

                int p;
                // The score border uses menuImages[1] and a different top-right source tile than
                // the help and settings borders.
                for (p = 0; p < 5; p++) {
                    drawSprite(g, this.menuImages[1], 10 + p * 39, 0, 11, 0, 39, 10, false);
                    drawSprite(g, this.menuImages[1], 10 + p * 39, 198, 11, 0, 39, 10, false);
                }

                for (p = 0; p < 5; p++) {
                    drawSprite(g, this.menuImages[1], 0, 10 + p * 39, 0, 11, 10, 39, false);
                    drawSprite(g, this.menuImages[1], 166, 10 + p * 39, 0, 11, 10, 39, false);
                }

                drawSprite(g, this.menuImages[1], 0, 0, 0, 0, 10, 10, false);
                drawSprite(g, this.menuImages[1], 166, 0, 10, 22, 10, 10, false);
                drawSprite(g, this.menuImages[1], 0, 198, 10, 10, 10, 10, false);

                drawSprite(g, this.menuImages[1], 141, 163, 50, 0, 35, 45, false);

                drawSprite(g, this.menuImages[1], 0, 0, 20, 10, 17, 17, false);
                drawSprite(g, this.menuImages[1], 23, 0, 37, 10, 9, 10, false);
                drawSprite(g, this.menuImages[1], 0, 20, 37, 10, 9, 10, false);

                // Three 19×19 pieces at x 50, 80 and 110 along the top.
                for (p = 0; p < 3; p++) {
                    drawSprite(g, this.menuImages[0], 50 + p * 30, 20,
                            76 + p * 21, 67, 19, 19, false);
                }

                // cursor runs 0..9, and the selected row is hidden while it is below 5, so that
                // row blinks with a 10-frame period, half on and half off.
                this.cursor++;
                if (this.cursor >= 10) this.cursor = 0;

                for (p = 0; p < 5; p++) {
                    drawScore(g, 26, 54 + p * 30, p + 1);
                    // Rows are 30 px apart from y 54, with the rank (p+1) at x 26 and the value at
                    // x 105.
                    if (p != this.selected || this.cursor >= 5)
                        drawScore(g, 105, 54 + p * 30, this.highScores[p]);
                }
                break;
            case 14:
                g.setColor(0);
                g.fillRect(0, 0, this.screenWidth, this.height);

                g.setColor(232, 233, 144);
                g.translate(15, 0);
                // Story lines are 19 px apart starting at `stageEndTimer`, drawn 15 px in from the left
                // by the translate.
                for (p = 0; p < this.endingLines.length; p++) {
                    g.drawString(this.endingLines[p], 0, this.stageEndTimer + p * 19, 0);
                }
                // Scrolling stops when the block is centered; for 6 lines that is (204 - 114)/2 =
                // 45.
                if (this.stageEndTimer > (this.height - this.endingLines.length * 19) / 2)
                    this.stageEndTimer--;
                g.translate(-15, 0);

                // Each particle stores x and y in 1/256 px units (column 0 and 1), velocity in
                // columns 2 and 3, and color in column 4. Positions are shifted right by 8 to get
                // pixels.
                int finished = 0;
                for (p = 0; p < this.entities.length; p++) {
                    // drawLine with equal endpoints plots one pixel, once at the old position and
                    // once at the new one, leaving a short trail each frame.
                    g.setColor(this.entities[p][4]);
                    g.drawLine(this.entities[p][0] >> 8, this.entities[p][1] >> 8,
                            this.entities[p][0] >> 8, this.entities[p][1] >> 8);
                    this.entities[p][0] += this.entities[p][2];
                    this.entities[p][1] += this.entities[p][3];
                    g.drawLine(this.entities[p][0] >> 8, this.entities[p][1] >> 8,
                            this.entities[p][0] >> 8, this.entities[p][1] >> 8);

                    // Adds 80 to the y velocity each frame as gravity; a launch speed of -500
                    // becomes positive after 7 frames (-500 + 560 = 60), and from then on the
                    // particle fades.
                    this.entities[p][3] += 80;
                    // While falling, each color channel loses 8 per frame and is clamped at 0, so
                    // a channel at 255 reaches 0 after 32 frames.
                    if (this.entities[p][3] > 0) {
                        int r = (this.entities[p][4] & 16711680) >> 16;
                        int gVal = (this.entities[p][4] & 65280) >> 8;
                        int b = this.entities[p][4] & 255;

                        r -= 8;
                        if (r < 0) r = 0;

                        gVal -= 8;
                        if (gVal < 0) gVal = 0;

                        b -= 8;
                        if (b < 0) b = 0;

                        // Channels are packed back into 0xRRGGBB form, the same layout the masks
                        // above unpack.
                        this.entities[p][4] = (r << 16) + (gVal << 8) + b;
                    }

                    // A particle counts as done once it is fully black or its pixel y is below the
                    // screen.
                    if (this.entities[p][4] == 0 || this.entities[p][1] >> 8 > this.height) {
                        finished++;
                    }
                }

                // A new burst starts only when every particle is done, from one random center with
                // x and y each in 20..109.
                if (finished == this.entities.length) {
                    int startX = Math.abs(this.random.nextInt() % 90) + 20;
                    int startY = Math.abs(this.random.nextInt() % 90) + 20;
                    for (p = 0; p < this.entities.length; p++) {
                        this.entities[p][0] = startX << 8;
                        this.entities[p][1] = startY << 8;
                        // Horizontal speed is in -399..399, up to about 1.5 px per frame either
                        // way.
                        this.entities[p][2] = this.random.nextInt() % 400;
                        // Vertical speed is -500..-999, so every particle starts moving upward.
                        this.entities[p][3] = -500 - Math.abs(this.random.nextInt() % 500);
                        // The starting color is random in 0..0xFEFFFF, below 0xFF0000.
                        this.entities[p][4] = Math.abs(this.random.nextInt() % 16711680);
                    }
                }
        }
    }

/*
 * Runs the game screen as a key-driven state machine: keyPressed switches menus, starts the loader
 * thread and handles one-shot actions, keyReleased returns the player to a resting animation,
 * handleHeldKeys applies movement for the held key, and updateGame advances rising, falling,
 * grabbing and dying and tests the player against enemies and slot objects. All of them share the
 * entities table (row 0 is the player), the flags array and the state field, and state decides
 * which branch each method takes. Positions are fixed-point with 8 fractional bits, so a pixel
 * coordinate is the stored value shifted right by 8. The draw helpers read the same score, lives
 * and timer fields to paint the HUD.
 */


/**
 * Implements Runnable so it can drive its own loop; every field is public and is read and written
 * directly by the input, update and draw methods, so changing a field's meaning means checking all
 * of them.
 */

    /**
     * Set by the first successful fire-key hit on a grabbable entity; the scoring that follows is
     * the same whether or not it was already set.
     */
    /**
     * While true, bounceDefeated keeps bouncing an entity but never lets it leave its current state.
     */
    public boolean ballRolling = false;
    /**
     * Set to 1 whenever a fire-key hit scores 100 points.
     */
    /**
     * Passed unchanged to dropRandomPickup when a state 9 entity turns into a new enemy.
     */
	/**
	 * Passed unchanged as the last argument of dropRandomPickup whenever a basic, hunter, dasher or
	 * soldier entity is removed after its final animation.
	 */
  /**
   * Passed unchanged to dropRandomPickup when a charger or bouncer is removed at the end of its last
   * state.
   */
    public int chainCount;
    /**
     * Score at the last extra-life boundary, always a multiple of 30000, so only one life is
     * granted per boundary crossed.
     */
    /**
     * Holds the last multiple of 30000 for which a life was awarded, so each threshold pays out
     * once.
     */
	/**
	 * Always a multiple of 30000, the score threshold already rewarded with a life.
	 */
  /**
   * Score rounded down to a multiple of 30000 when the last extra life was granted.
   */
    public int lastBonusScore = 0;

    /**
     * Kept so the Continue menu entry can restart from this stage.
     */
    public int lastStage;

    /**
     * Handles one-shot key presses for the current state; the key code's magnitude (the handset
     * sends -1, -6, -2, -5, -20, -21, -22) is saved in lastKey first, so
     * handleHeldKeys keeps seeing it after this returns.
     */
    public void keyPressed(int key) {
        this.lastKey = (key < 0) ? -key : key;
        this.keyHeld = true;

        switch (state) {
            // The first key pressed after start-up only moves to state 1 and stores the time.
            case 0: {
                state = 1;
                startTime = System.currentTimeMillis();
                break;
            }
            // The next key loads the title images, opens the title menu and fills 30 entities with
            // random pixel positions on screen and random type 0 or 1.
            case 1: {
                loadImages(new String[]{"/ui/title.png", "/ui/titleback.png"});
                state = 2;
                flags[0] = 1;
                flags[1] = 0;
                cursor = 0;

                entities = new int[30][12];

                for (int i = 0; i < entities.length; i++) {
                    // The absolute value of the remainder keeps the position inside
                    // 0..screenWidth-1, even though nextInt can be negative.
                    entities[i][1] = Math.abs(random.nextInt() % screenWidth);
                    entities[i][2] = Math.abs(random.nextInt() % height);
                    entities[i][0] = Math.abs(random.nextInt() % 2);
                }
                break;
            }
            case 2: {
                switch (lastKey) {
                    case 1:
                    case 2: {
                        // Adding 5 and taking the remainder mod 6 steps the cursor back with
                        // wrap-around: 0 becomes 5, and 3 becomes 2.
                        cursor = (cursor + 5) % 6;
                        break;
                    }
                    case 5:
                    case 6: {
                        cursor = (cursor + 1) % 6;
                        break;
                    }
                    // Codes 20, 22 and 53 (keypad 5) select the highlighted title-menu entry.
                    case 20:
                    case 22:
                    case KEY_NUM5: {
                        switch (cursor) {
                            // New game: frees the effect images, starts FadeTask on its own
                            // thread, and moves to state 6 with score 0, stage 0 and 3 lives
                            // before resetPlayer runs.
                            case 0: {
                                // start a new game: reset scores and progress
                                menuImages = null;
                                System.gc();
                                stageLoaded = false;

                                new Thread(new FadeTask()).start();
                                // The back buffer is created on this thread while FadeTask runs in
                                // parallel.
                                backBuffer = Image.createImage(screenWidth, PLAY_H);
                                stage = 0;
                                state = 6;
                                score = 0;
                                lastBonusScore = 0;
                                lives = 3;
                                selected = -1;
                                lastStage = 0;
                                lifeGauge = 0;
                                resetPlayer();
                                break;
                            }
                            // Continue starts from lastStage but still resets score and lives,
                            // just as a new game does.
                            case 1: {
                                stage = lastStage;
                                backBuffer = Image.createImage(screenWidth, PLAY_H);
                                stageLoaded = false;

                                new Thread(new FadeTask()).start();
                                state = 6;
                                score = 0;
                                lastBonusScore = 0;
                                lives = 3;
                                menuImages = null;
                                selected = -1;
                                lifeGauge = 0;
                                resetPlayer();
                                break;
                            }
                            // Help screen: loads the text and sets its scroll to the top limit of
                            // 15.
                            case 2: {
                                loadHelpStrings();
                                state = 4;
                                loadImages(new String[]{"/ui/rank.png"});
                                helpScroll = 15;
                                break;
                            }
                            // State 13 shows the ranking screen; state 5 is the options screen,
                            // with its cursor reset.
                            case 3: {
                                state = 13;
                                loadImages(new String[]{"/ui/title.png", "/ui/rank.png"});
                                break;
                            }
                            case 4: {
                                loadImages(new String[]{"/ui/rank.png"});
                                state = 5;
                                cursor = 0;
                                break;
                            }
                            // The last entry ends the application.
                            case 5: {
                                midlet.notifyDestroyed();
                                break;
                            }
                        }
                        break;
                    }
                }
                break;
            }
            // Pause menu with two entries: 0 goes back to the title, tearing down the game images;
            // 1 resumes.
            case 3: {
                switch (lastKey) {
                    case 2:
                    case 5: {
                        cursor = (cursor + 1) % 2;
                        break;
                    }
                    case 20:
                    case 22:
                    case KEY_NUM5: {
                        switch (cursor) {
                            // Same setup as the title entry in state 1, but it first drops the
                            // tile images and the back buffer.
                            case 0: {
                                tileImages = null;
                                backBuffer = null;
                                loadImages(new String[]{"/ui/title.png", "/ui/titleback.png"});
                                state = 2;
                                flags[0] = 1;
                                flags[1] = 0;
                                cursor = 0;

                                entities = new int[30][12];

                                for (int i = 0; i < entities.length; i++) {
                                    entities[i][1] = Math.abs(random.nextInt() % screenWidth);
                                    entities[i][2] = Math.abs(random.nextInt() % height);
                                    entities[i][0] = Math.abs(random.nextInt() % 2);
                                }
                                break;
                            }
                            case 1: {
                                state = prevState;

                                // Music is only restarted if option 0 is on, matching the stop
                                // done when the pause opened.
                                if (settings[0]) {
                                    startPlayer(music);
                                }
                                break;
                            }
                        }
                        break;
                    }
                }
                break;
            }
            // Options screen: codes 1 and 6 both step the cursor, and codes 2 and 5 flip the
            // option under the cursor.
            case 5: {
                switch (lastKey) {
                    case 1: {
                        cursor = (cursor + 1) % 2;
                        break;
                    }
                    case 2:
                    case 5: {
                        settings[cursor] = !settings[cursor];
                        break;
                    }
                    case 6: {
                        cursor = (cursor + 1) % 2;
                        break;
                    }
                    // Code 21 leaves the options, returns to the title and saves to the named
                    // record through saveHighScores.
                    case 21: {
                        loadImages(new String[]{"/ui/title.png", "/ui/titleback.png"});
                        state = 2;
                        flags[0] = 1;
                        flags[1] = 0;
                        cursor = 0;
                        saveHighScores("SnowBros");
                        break;
                    }
                }
                break;
            }
            // Key presses during play; state 7 handles only held keys and releases.
            case 8:
            case 9:
            case 10:
            case 11:
            case 12: {
                switch (lastKey) {
                    case 1:
                    case KEY_NUM2: {
                        // Code 1 or 50 (keypad 2) starts a jump (state 3) only from the ground or
                        // walking states 0-2 and 5-8, so it cannot chain a second jump in the air.
                        switch (entities[0][5]) {
                            case 0:
                            case 1:
                            case 2:
                            case 5:
                            case 6:
                            case 7:
                            case 8: {
                                entities[0][5] = 3;
                                entities[0][6] = 0;
                                break;
                            }
                        }
                        break;
                    }
                    case 20:
                    case KEY_NUM5: {
                        // i starts at 1 so the player row is never tested against itself.
                        int i = 1;

                        // States 10 and above (grabbed, dying and the like) ignore the fire key.
                        if (entities[0][5] < 10) {
                            for (; i < entities.length; i++) {
                                if (entities[i][0] < 0) {
                                    continue;
                                }
                                // An entity qualifies once its counter [8] is above 120 and a
                                // 19x19 box above its foot point overlaps the player's 15x15 box.
                                if (entities[i][8] > 120 && overlaps(entities[i][1] >> 8, (entities[i][2] >> 8) - 19, 19, 19, entities[0][1] >> 8, (entities[0][2] >> 8) - 15, 15, 15)) {
                                    if (!ballRolling) {
                                        ballRolling = true;
                                        chainCount = 1;
                                        score += 100;

                                        // Extra life per 30000 points: going from score 29950 to
                                        // 30050 makes (30050-0)/30000 = 1, so lastBonusScore
                                        // becomes 30050-50 = 30000 and lives rises by one; the
                                        // next life needs 60000.
                                        if ((score - lastBonusScore) / 30000 > 0) {
                                            lastBonusScore = score - score % 30000;
                                            lives++;
                                        }
                                    } else {
                                        chainCount = 1;
                                        score += 100;

                                        if ((score - lastBonusScore) / 30000 > 0) {
                                            lastBonusScore = score - score % 30000;
                                            lives++;
                                        }
                                    }
                                    // The entity is launched in direction 0 when the player is to
                                    // its right, otherwise in direction 1, so it always goes away
                                    // from the player.
                                    if (entities[0][1] > entities[i][1]) {

                                        launch(i, 0);
                                    } else {
                                        launch(i, 1);
                                    }
                                    break;
                                }
                            }
                            // i reaches the table length only when no entity was hit; then, in
                            // toggle mode (option 1 on), fire flips flags[0] and calls
                            // updateFiringPose.
                            if (i == entities.length && settings[1]) {
                                if (flags[0] != 1) {
                                    flags[0] = 1;
                                } else {
                                    flags[0] = 0;
                                }
                                updateFiringPose();
                            }
                        }
                        break;
                    }
                    // Code 21 pauses: the current state is saved so Resume can restore it.
                    case 21: {
                        prevState = state;
                        state = 3;
                        cursor = 0;

                        if (settings[0]) {
                            stopPlayer(music);
                        }
                        break;
                    }
                }
                break;
            }
            // On the ranking screen only code 21 leaves, and it rebuilds the title screen with a
            // new set of random entities.
            case 13: {
                if (lastKey == 21) {
                    loadImages(new String[]{"/ui/title.png", "/ui/titleback.png"});
                    state = 2;

                    flags[0] = 1;
                    flags[1] = 0;
                    cursor = 0;

                    entities = new int[30][12];

                    for (int i = 0; i < entities.length; i++) {
                        entities[i][1] = Math.abs(random.nextInt() % screenWidth);
                        entities[i][2] = Math.abs(random.nextInt() % height);
                        entities[i][0] = Math.abs(random.nextInt() % 2);
                    }
                }
                break;
            }
            // After the game ends, codes 20, 21 or 22 release the game images and show the ranking
            // screen.
            case 14: {
                if ((lastKey == 20) || (lastKey == 22) || (lastKey == 21)) {
                    tileImages = null;

                    backBuffer = null;

                    System.gc();
                    state = 13;
                    loadImages(new String[]{"/ui/title.png", "/ui/rank.png"});
                }
                break;
            }
        }
    }

    /**
     * Clears keyHeld and, during play, moves the player from a held-key animation to its resting
     * one; other player states are left alone.
     */
    public void keyReleased(int key) {
        this.keyHeld = false;

        switch (state) {
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12: {
                switch (entities[0][5]) {
                    // Walking (1) returns to standing (0), with the frame index reset so the new
                    // animation starts at frame 0.
                    case 1: {
                        entities[0][5] = 0;
                        entities[0][6] = 0;
                        break;
                    }
                    // When the player stops pushing, the rest state comes from flags 0 and 1 (both
                    // set gives 8, only 0 gives 6, only 1 gives 2, neither gives 0), and the
                    // pushed-entity index is cleared.
                    case 5: {
                        if (flags[0] == 1) {
                            if (flags[1] == 1) {
                                entities[0][5] = 8;
                            } else {
                                entities[0][5] = 6;
                            }
                        } else if (flags[1] == 1) {
                            entities[0][5] = 2;
                        } else {
                            entities[0][5] = 0;
                        }

                        flags[4] = -1;
                        entities[0][6] = 0;
                        break;
                    }
                    case 7: {
                        entities[0][5] = 6;
                        entities[0][6] = 0;
                        break;
                    }
                    // Releasing in state 11 moves to 12, which keeps the flags[7] countdown
                    // running in updateGame.
                    case 11: {
                        entities[0][5] = 12;
                        entities[0][6] = 0;
                        break;
                    }
                }
                break;
            }
        }
    }

    /**
     * Applies the effect of the last pressed key code; it must be called again for each step of
     * movement.
     */
    public void handleHeldKeys() {
        // The label lets each inner case leave the outer switch at once instead of breaking out
        // one level at a time.
        stateSwitch:
        switch (state) {
            // Help screen: codes 1/50 scroll toward the top and 6/56 toward the bottom, each by 5
            // pixels, clamped to the helpScroll range.
            case 4: {
                switch (lastKey) {
                    case 1:
                    case KEY_NUM2: {
                        helpScroll += 5;

                        if (helpScroll > 15) {
                            helpScroll = 15;
                        }

                        break;
                    }
                    case 6:
                    case KEY_NUM8: {
                        helpScroll -= 5;

                        // Lower limit: with 10 help lines, 204 - 190 - 19 = -5, so the text can
                        // scroll until its last line is above the bottom.
                        if (helpScroll < height - helpStrings.length * 19 - 19) {
                            helpScroll = height - helpStrings.length * 19 - 19;
                        }

                        break;
                    }
                    case 21: {
                        state = 2;
                        loadImages(new String[]{"/ui/title.png", "/ui/titleback.png"});
                        flags[0] = 1;
                        flags[1] = 0;
                        cursor = 0;
                        helpStrings = null;
                        break;
                    }
                }
                break;
            }
            // During play nothing here moves the player while it is grabbed (10) or dying (13).
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12: {
                if (entities[0][5] == 10 || entities[0][5] == 13) {
                    break;
                }
                switch (lastKey) {
                    case 1:
                    case KEY_NUM2: {
                        // In state 12 up moves 2 pixels (512 in fixed point), and the top of the
                        // frame is kept 32 pixels below the screen top.
                        if (entities[0][5] == 12) {
                            entities[0][2] -= 512;
                            if ((entities[0][2] >> 8)
                                    - frameData[entities[0][0]][entities[0][5]][entities[0][6]][3]
                                    - 32 < 0) {
                                // Puts the foot point at frame height + 32 pixels, shifted back
                                // into fixed point.
                                entities[0][2] =
                                        frameData[entities[0][0]][entities[0][5]][entities[0][6]][3] + 32 << 8;
                            }
                        }
                        break;
                    }
                    case 6:
                    case KEY_NUM8: {
                        if (entities[0][5] == 12) {
                            entities[0][2] += 512;

                            // Down is clamped at pixel 164; 41984 is 164 << 8.
                            if (entities[0][2] >> 8 > 164) {
                                entities[0][2] = 41984;
                            }
                        }
                        break;
                    }
                    case 2:
                    case KEY_NUM4: {
                        // Column 3 is the facing: 0 after a left key, 1 after a right key.
                        entities[0][3] = 0;

                        switch (entities[0][5]) {
                            // Standing falls through to the walking case after resetting the
                            // frame, so the first step begins a fresh walk animation.
                            case 0: {
                                entities[0][6] = 0;
                            }
                            case 1: {
                                // If checkCollision reports contact, the player switches to
                                // pushing (5) instead of moving; otherwise it walks at its type's
                                // step from speeds.
                                if (checkCollision()) {
                                    entities[0][5] = 5;
                                    entities[0][6] = 0;
                                } else {
                                    flags[4] = -1;
                                    entities[0][5] = 1;
                                    moveLeft(0, speeds[entities[0][0]]);
                                }
                                break stateSwitch;
                            }
                            case 2: {
                                if (checkCollision()) {
                                    entities[0][5] = 5;
                                    entities[0][6] = 0;
                                    break stateSwitch;
                                }
                                flags[4] = -1;
                                moveLeft(0, 800);
                                break stateSwitch;
                            }
                            // Jumping (3) and falling (4) steer with fixed speeds 600 and 250,
                            // without checking for contact.
                            case 3: {
                                moveLeft(0, 600);
                                break stateSwitch;
                            }
                            case 4: {
                                moveLeft(0, 250);
                                break stateSwitch;
                            }
                            case 5: {
                                // Pushing moves the pushed entity first, and the player follows
                                // only if moveLeft reports that the entity moved; the entity's
                                // counter [8] grows on every step either way.
                                if (moveLeft(flags[4], 350)) {
                                    moveLeft(0, 350);
                                }

                                entities[flags[4]][8]++;
                                break stateSwitch;
                            }
                            // Same fall-through as case 0, for the rest state 6 that leads to the
                            // moving state 7.
                            case 6: {
                                entities[0][6] = 0;
                            }
                            case 7: {
                                if (checkCollision()) {
                                    entities[0][5] = 5;
                                    entities[0][6] = 0;
                                    break stateSwitch;
                                }
                                flags[4] = -1;
                                entities[0][5] = 7;
                                moveLeft(0, speeds[entities[0][0]]);
                                break stateSwitch;
                            }
                            case 8: {
                                if (checkCollision()) {
                                    entities[0][5] = 5;
                                    entities[0][6] = 0;
                                    break stateSwitch;
                                }
                                flags[4] = -1;
                                moveLeft(0, 800);
                                break stateSwitch;
                            }
                            case 11: {
                                // State 11 moves 2 pixels per call and is clamped at the left
                                // edge.
                                entities[0][1] -= 512;

                                if (entities[0][1] < 0) {
                                    entities[0][1] = 0;
                                }
                                break stateSwitch;
                            }
                            // A horizontal key in state 12 goes back to state 11.
                            case 12: {
                                entities[0][5] = 11;
                                entities[0][6] = 0;
                                break stateSwitch;
                            }
                        }
                        break;
                    }
                    case 5:
                    case KEY_NUM6: {
                        // Mirror of the left branch, with facing set to 1 and moveRight used.
                        entities[0][3] = 1;

                        switch (entities[0][5]) {
                            case 0: {
                                entities[0][6] = 0;
                            }
                            case 1: {
                                if (checkCollision()) {
                                    entities[0][5] = 5;
                                    entities[0][6] = 0;
                                } else {
                                    flags[4] = -1;
                                    entities[0][5] = 1;
                                    moveRight(0, speeds[entities[0][0]]);
                                }
                                break stateSwitch;
                            }
                            case 2: {
                                if (checkCollision()) {
                                    entities[0][5] = 5;
                                    entities[0][6] = 0;
                                    break stateSwitch;
                                }
                                flags[4] = -1;
                                moveRight(0, 800);
                                break stateSwitch;
                            }
                            case 3: {
                                moveRight(0, 600);
                                break stateSwitch;
                            }
                            case 4: {
                                moveRight(0, 250);
                                break stateSwitch;
                            }
                            case 5: {
                                if (moveRight(flags[4], 350)) {
                                    moveRight(0, 350);
                                }

                                entities[flags[4]][8]++;
                                break stateSwitch;
                            }
                            case 6: {
                                entities[0][6] = 0;
                            }
                            case 7: {
                                if (checkCollision()) {
                                    entities[0][5] = 5;
                                    entities[0][6] = 0;
                                    break stateSwitch;
                                }
                                flags[4] = -1;
                                entities[0][5] = 7;
                                moveRight(0, speeds[entities[0][0]]);
                                break stateSwitch;
                            }
                            case 8: {
                                if (checkCollision()) {
                                    entities[0][5] = 5;
                                    entities[0][6] = 0;
                                    break stateSwitch;
                                }
                                flags[4] = -1;
                                moveRight(0, 800);
                                break stateSwitch;
                            }
                            // Clamps so the frame's right edge, x plus frame width, stays within
                            // screenWidth.
                            case 11: {
                                entities[0][1] += 512;

                                if ((entities[0][1] >> 8) + frameData[entities[0][0]][entities[0][5]][entities[0][6]][2] > screenWidth) {
                                    entities[0][1]
                                            = screenWidth - frameData[entities[0][0]][entities[0][5]][entities[0][6]][2] << 8;
                                }
                                break stateSwitch;
                            }
                            case 12: {
                                entities[0][5] = 11;
                                entities[0][6] = 0;
                                break stateSwitch;
                            }
                        }
                        break;
                    }
                    // Hold mode (option 1 off): each fire press refreshes lastFireTime and sets
                    // flags[0] if it was clear, and updateGame clears it again after 500 ms
                    // without a press.
                    case 20:
                    case KEY_NUM5: {
                        if (!settings[1]) {
                            lastFireTime = System.currentTimeMillis();

                            if (flags[0] != 1) {
                                flags[0] = 1;
                                updateFiringPose();
                            }
                        }
                    }
                }
                break;
            }
        }
    }

    /**
     * Paints the top and bottom HUD bands: background strips, a life icon 6 pixels apart for each
     * life, the centred score, the stage timer marker and the bottom gauge.
     */
    public void drawHud(Graphics g) {
        g.setColor(0);
        // The clip limits each fill and strip to its 32-pixel band so the play area between them
        // is left untouched.
        g.setClip(0, 0, screenWidth, 32);
        g.fillRect(0, 0, screenWidth, 32);
        g.drawImage(sprites[6], 0, 0, 0);
        g.setClip(0, 175, screenWidth, 32);
        g.clipRect(0, 175, screenWidth, height);
        g.drawImage(sprites[6], 0, 175, 0);
        drawSprite(g, sprites[3], 7, 4, 82, 0, 15, 18, false);

        // Life icons step 6 pixels apart from x = 25, so 3 lives appear at 25, 31 and 37.
        for (int i = 0; i < lives; i++) {
            drawSprite(g, sprites[3], 25 + 6 * i, 7, 72, 34, 11, 13, false);
        }

        // Align 1 centres the score on the screen's middle column.
        drawNumber(g, screenWidth >> 1, 7, score, 1);

        // On stages 6, 13 and 18 the timer bar and its marker are left out.
        if (stage != 6 && stage != 13 && stage != 18) {
            drawSprite(g, sprites[3], 128, 8, 40, 9, 42, 10, false);

            if (timers[6] > 0) {
                // The marker moves left as timers[6] grows: 60 puts it at 154 - 27 = 127 and 30 at
                // 141; at 0 it is not drawn.
                drawSprite(g, sprites[3], 154 - 27 * timers[6] / 60, 6, 72, 19, 15, 15, false);
            }
        }

        drawSprite(g, sprites[3], 0, 185, 0, 2, 40, 17, false);
        drawSprite(g, sprites[3], 40, 185, 0, 2, 40, 17, false);
        drawSprite(g, charImages[3], 92, 185, 0, 2, 40, 17, true);
        drawSprite(g, charImages[3], 132, 185, 0, 2, 40, 17, true);
        drawSprite(g, sprites[3], 52, 180, 0, 19, 72, 16, false);
        // The gauge source width is lifeGauge * 18, so each unit adds 18 pixels of the bar.
        drawSprite(g, sprites[3], 52, 184, 0, 35, lifeGauge * 18, 12, false);
    }

    /**
     * Draws value right-aligned so that its last digit ends at x, cutting 9x13 digit cells from
     * menuImages[1].
     */
    public void drawScore(Graphics g, int x, int y, int value) {
        String scoreStr = Integer.toString(value);

        for (int j = 0; j < scoreStr.length(); j++) {
            int digitVal = Integer.parseInt(scoreStr.substring(j, j + 1));
            // For 250 at x = 100 the digits start at 73, 82 and 91, as x - (3 - j) * 9.
            drawSprite(g, menuImages[1], x - (scoreStr.length() - j) * 9, y, digitVal * 9, 50, 9, 13, false);
        }
    }

    /**
     * Digit glyphs sit in a row at y 47 of the HUD sheet, 9 pixels apart, so digit d starts at d *
     * 9.
     */
    public void drawDigit(Graphics g, int x, int y, int digit) {
        drawSprite(g, sprites[3], x, y, digit * 9, 47, 9, 12, false);
    }

    /**
     * Align 0 draws left-to-right from x; any other value centres the digits around x.
     */
    public void drawNumber(Graphics g, int x, int y, int value, int align) {
        String numStr = Integer.toString(value);

        if (align == 0) {
            for (int j = 0; j < numStr.length(); j++) {
                drawDigit(g, x + j * 9, y, Integer.parseInt(numStr.substring(j, j + 1)));
            }
        } else {
            for (int j = 0; j < numStr.length(); j++) {
                // Centring uses half the digit count rounded down: for 12345 at x = 88 the digits
                // start at 70, 79, 88, 97 and 106.
                drawDigit(g, x - ((numStr.length() >> 1) - j) * 9, y, Integer.parseInt(numStr.substring(j, j + 1)));
            }
        }
    }

    /**
     * One game tick for the player: ends hold mode after a timeout, advances jump, fall, timed and
     * death states, starts a fall when unsupported, then checks contact with entities and hazards.
     */
    public void updateGame() {
        // In hold mode flags[0] drops back to 0 once 500 ms pass without a fire press.
        if (!settings[1] && System.currentTimeMillis() - lastFireTime > 500L && flags[0] != 0) {
            flags[0] = 0;
            updateFiringPose();
        }

        // flags[6] is an immunity countdown; while it is above 0 the contact loops below are
        // skipped.
        if (flags[6] > 0) {
            flags[6]--;
        }

        switch (entities[0][5]) {
            // Jump: rises 765/256, about 3 pixels per tick, until the last frame of the type-0
            // jump animation, then falls with starting speed 500.
            case 3: {
                entities[0][2] -= 765;

                if (entities[0][6] >= frameData[0][3].length - 1) {
                    if (flags[0] == 1) {
                        entities[0][5] = 9;
                        entities[0][7] = 500;
                    } else {
                        entities[0][5] = 4;
                        entities[0][7] = 500;
                    }

                    entities[0][6] = 0;
                }

                break;
            }
            case 4:
            case 9: {
                // While isUnsupported(0) holds, nextFallY gives the next y from speed [7], which
                // grows by 20 per tick, so the fall speeds up.
                if (isUnsupported(0)) {
                    entities[0][2] = nextFallY(entities[0][1], entities[0][2], 15, entities[0][7]);
                    entities[0][7] += 20;

                    // A player whose frame top has passed below the screen re-enters at y 32
                    // pixels (8192 = 32 << 8).
                    if ((entities[0][2] >> 8) - frameData[0][entities[0][5]][entities[0][6]][3] > height) {
                        entities[0][2] = 8192;
                    }
                } else {
                    // On landing the rest state is picked from flags 0 and 1, the same mapping
                    // keyReleased uses after pushing.
                    if (flags[0] == 1) {
                        if (flags[1] == 1) {
                            entities[0][5] = 8;
                        } else {
                            entities[0][5] = 6;
                        }
                    } else if (flags[1] == 1) {
                        entities[0][5] = 2;
                    } else {
                        entities[0][5] = 0;
                    }

                    entities[0][6] = 0;
                }

                break;
            }
            // States 11 and 12 last until flags[7] runs out, then the player drops into a fall.
            case 11:
            case 12: {
                flags[7]--;

                if (flags[7] <= 0) {
                    entities[0][5] = 4;
                    entities[0][7] = 500;
                    entities[0][6] = 0;
                }

                break;
            }
            case 13: {
                // The death animation replays [9] more times after it first ends, since it counts
                // down while [9] >= 0; with 8 that is 10 plays in all.
                if (entities[0][6] >= frameData[0][13].length - 1) {
                    if (entities[0][9] >= 0) {
                        --entities[0][9];
                        entities[0][6] = 0;
                    } else {
                        // With lives left the round restarts; otherwise the game ends, the images
                        // are freed, the ranking is loaded and the score is inserted and saved.
                        if (lives > 0) {
                            resetPlayer();
                        } else {
                            stopPlayer(music);
                            state = 13;
                            tileImages = null;
                            backBuffer = null;
                            System.gc();
                            loadImages(new String[]{"/ui/title.png", "/ui/rank.png"});
                            insertHighScore();
                            saveHighScores("SnowBros");
                        }

                        // Returns so no contact checks run on the tick the round restarts or the
                        // game ends.
                        return;
                    }
                }
                break;
            }
        }

        // Outside state 7, a player with no support starts to fall unless it is already jumping,
        // falling, timed, grabbed or dying; flags[0] chooses fall state 9 or 4.
        if (state != 7 && isUnsupported(0) && entities[0][5] != 3 && entities[0][5] != 4 && entities[0][5] != 11
                && entities[0][5] != 12 && entities[0][5] != 4 && entities[0][5] != 9 && entities[0][5] != 10
                && entities[0][5] != 13) {
            if (flags[0] == 1) {
                entities[0][5] = 9;
            } else {
                entities[0][5] = 4;
            }

            entities[0][6] = 0;
            entities[0][7] = 500;
        }

        // The loop test re-reads the player state and immunity each pass, so it stops as soon as a
        // contact sets a state above 9.
        for (int k = 1; k < entities.length && (entities[0][5] <= 9 && flags[6] <= 0); k++) {
            // An entity can hurt only if it is active, not type 14, in a state below its type's
            // limit in deadState, and its counter [8] is not positive.
            if (entities[k][0] >= 0
                    && entities[k][0] != 14
                    && (entities[k][0] == -1 || entities[k][5] < deadState[entities[k][0]])
                    && entities[k][8] <= 0) {
                // Hitboxes are 6x15 strips centred in each frame: a 20-pixel-wide frame gives an
                // offset of (20 - 6) >> 1 = 7.
                int enemyOffsetX = frameData[entities[k][0]][entities[k][5]][entities[k][6]][2] - 6 >> 1;
                int enemyOffsetY = frameData[entities[k][0]][entities[k][5]][entities[k][6]][3] - 6 >> 1;
                int playerOffsetX = frameData[entities[0][0]][entities[0][5]][entities[0][6]][2] - 6 >> 1;
                int playerOffsetY = frameData[entities[0][0]][entities[0][5]][entities[0][6]][3] - 6 >> 1;

                if (overlaps((entities[k][1] >> 8) + enemyOffsetX, (entities[k][2] >> 8) + enemyOffsetY, 6, 15, (entities[0][1] >> 8) + playerOffsetX, (entities[0][2] >> 8) + playerOffsetY, 6, 15)) {
                    // Any type other than 1 is fatal: one life is lost and the death animation
                    // starts, with 8 replays if lives remain or 16 at game over.
                    if (entities[k][0] != 1) {
                        lives--;
                        entities[0][5] = 13;
                        entities[0][6] = 0;

                        if (lives > 0) {
                            entities[0][9] = 8;
                        } else {
                            entities[0][9] = 16;
                        }

                        // The counters are reset at once so nothing more runs against the dying
                        // player.
                        resetCounters();
                        break;
                    }

                    // A type-1 contact grabs the player (state 10) and remembers the entity in
                    // flags[5]; on stages 6, 13 and 18 it instead bounces the player upward with
                    // 40 ticks of immunity.
                    if (stage != 6 && stage != 13 && stage != 18) {
                        entities[0][5] = 10;
                        entities[0][6] = 0;
                        flags[5] = k;
                    } else {
                        entities[0][5] = 3;
                        entities[0][6] = 0;
                        flags[6] = 40;
                    }
                }
            }
        }

        // Same stop rule as the entity loop: once the player is above state 9 or immune, no more
        // hazards are tested.
        for (int m = 0; m < hazards.length && (entities[0][5] <= 9 && flags[6] <= 0); m++) {
            if (hazards[m][0] >= 0) {
                int playerOffsetX = frameData[entities[0][0]][entities[0][5]][entities[0][6]][2] - 6 >> 1;
                int playerOffsetY = frameData[entities[0][0]][entities[0][5]][entities[0][6]][3] - 6 >> 1;

                // The slot box hangs above its foot point with the width and height from
                // effectFrames for its type and frame; the player box is 6 pixels wide and 15 - 2
                // * playerOffsetY tall.
                if (overlaps(hazards[m][1] >> 8, (hazards[m][2] >> 8) - effectFrames[hazards[m][0]][hazards[m][3]][3],
                        effectFrames[hazards[m][0]][hazards[m][3]][2], effectFrames[hazards[m][0]][hazards[m][3]][3], (entities[0][1] >> 8) + playerOffsetX, (entities[0][2] >> 8) + playerOffsetY - 15, 6, 15 - (
                                playerOffsetY
                                        << 1))) {
                    // Touching any live slot is always fatal, and the method returns at once, with
                    // the same death setup as an entity hit.
                    lives--;
                    entities[0][5] = 13;
                    entities[0][6] = 0;

                    if (lives > 0) {
                        entities[0][9] = 8;
                    } else {
                        entities[0][9] = 16;
                    }

                    resetCounters();
                    return;
                }
            }
        }
    }

/*
 * Runs a tile-based MIDP game screen: a 13-row by 16-column tile map, a player held in
 * entities[0], other entities, up to ten player shots and ten animated effect slots, all
 * positioned in fixed point with 8 fractional bits. Each call to updateAndPaintBullets fires a shot when
 * the player may, moves every live shot, tests it against each entity (changing the hit entity's
 * state and raising score and lives), then draws the shots. updateAndPaintHazards advances and draws every
 * effect slot in the same kind of pass, so movement happens while painting and speed is tied to
 * how often these are called. A shot or slot counts as live while its first field is zero or more
 * and is freed by writing a negative value there. pushState and popState keep one level of saved
 * state around a switch to state 3.
 */

    /**
     * Returns the player to the start: x 88 pixels, y 41728 >> 8 = 163 pixels (tile row (163 - 32)
     * / 11 = 11), with state, frame and facing all zero.
     */
    public void resetPlayer() {
        this.flags[0] = 0;
        this.flags[1] = 0;
        this.flags[2] = 0;
        this.flags[3] = 0;
        this.flags[4] = -1;
        this.flags[5] = -1;
        this.flags[6] = 40;
        this.flags[7] = 0;
        this.entities[0][5] = 0;
        this.entities[0][6] = 0;
        this.entities[0][3] = 0;
        this.entities[0][1] = (this.screenWidth << 7);
        this.entities[0][2] = 41728;
    }

    // Takes the first free slot; returns its index, or -1 when all slots are in use.
    public int addHazard(int type, int x, int y, int direction) {
        // Only the first free slot is taken, so a new effect lands in the lowest freed index.
        for (int i = 0; i < this.hazards.length; ++i) {
            if (this.hazards[i][0] < 0) {
                this.hazards[i][0] = type;
                this.hazards[i][1] = x;
                this.hazards[i][2] = y;
                this.hazards[i][4] = direction;
                // Type 5 starts with a small downward speed of 100 so its gravity arc begins
                // slowly; every other type gets 500, which type 4 uses as its initial vertical
                // speed.
                if (type == 5) {
                    this.hazards[i][5] = 100;
                }
                else {
                    this.hazards[i][5] = 500;
                }
                // Frame index restarts at zero so the animation begins from its first entry in
                // effectFrames.
                this.hazards[i][3] = 0;
                return i;
            }
        }
        return -1;
    }

    // Positions are fixed point with 8 fractional bits; map tiles are 11 pixels, starting 32 pixels down.
    public void updateAndPaintHazards(final Graphics graphics) {
        // Each live slot is advanced one step and drawn once per call; a slot whose type becomes
        // negative stops being updated on the next call.
        for (int i = 0; i < this.hazards.length; ++i) {
            if (this.hazards[i][0] >= 0) {
                switch (this.hazards[i][0]) {
                    // Homes on the player: moves 300 units (about 1.2 pixels) per call toward the
                    // player on each axis, draws only on even frames to flicker, and adds up to 2
                    // pixels of random jitter.
                    case 0: {
                        ++this.hazards[i][3];
                        if (this.hazards[i][3] - this.effectFrames[0].length >= 0) {
                            this.hazards[i][3] = 0;
                        }
                        // Facing follows which side of the player the effect is on; right-facing
                        // draws use charImages with the flag true, left-facing use sprites with
                        // false.
                        if (this.hazards[i][1] < this.entities[0][1]) {
                            this.hazards[i][4] = 1;
                            this.hazards[i][1] += 300;
                            if (this.hazards[i][3] % 2 == 0) {
                                this.drawSprite(graphics, this.charImages[2], (this.hazards[i][1] >> 8) + this.random.nextInt() % 3, (this.hazards[i][2] >> 8) - this.effectFrames[0][this.hazards[i][3]][3] + this.random.nextInt() % 3, this.effectFrames[0][this.hazards[i][3]][0], this.effectFrames[0][this.hazards[i][3]][1], this.effectFrames[0][this.hazards[i][3]][2], this.effectFrames[0][this.hazards[i][3]][3], true);
                            }
                        }
                        else {
                            this.hazards[i][4] = 0;
                            this.hazards[i][1] -= 300;
                            if (this.hazards[i][3] % 2 == 0) {
                                this.drawSprite(graphics, this.sprites[2], (this.hazards[i][1] >> 8) + this.random.nextInt() % 3, (this.hazards[i][2] >> 8) - this.effectFrames[0][this.hazards[i][3]][3] + this.random.nextInt() % 3, this.effectFrames[0][this.hazards[i][3]][0], this.effectFrames[0][this.hazards[i][3]][1], this.effectFrames[0][this.hazards[i][3]][2], this.effectFrames[0][this.hazards[i][3]][3], false);
                            }
                        }
                        if (this.hazards[i][2] < this.entities[0][2]) {
                            this.hazards[i][2] += 300;
                        }
                        else {
                            this.hazards[i][2] -= 300;
                            break;
                        }
                        break;
                    }
                    // Flies level at 800 units (3.125 pixels) per call in the direction stored in
                    // [4].
                    case 1: {
                        if (this.hazards[i][4] == 0) {
                            this.hazards[i][1] -= 800;
                            this.drawSprite(graphics, this.sprites[2], this.hazards[i][1] >> 8, (this.hazards[i][2] >> 8) - this.effectFrames[1][this.hazards[i][3]][3], this.effectFrames[1][this.hazards[i][3]][0], this.effectFrames[1][this.hazards[i][3]][1], this.effectFrames[1][this.hazards[i][3]][2], this.effectFrames[1][this.hazards[i][3]][3], false);
                        }
                        else {
                            this.hazards[i][1] += 800;
                            this.drawSprite(graphics, this.charImages[2], this.hazards[i][1] >> 8, (this.hazards[i][2] >> 8) - this.effectFrames[1][this.hazards[i][3]][3], this.effectFrames[1][this.hazards[i][3]][0], this.effectFrames[1][this.hazards[i][3]][1], this.effectFrames[1][this.hazards[i][3]][2], this.effectFrames[1][this.hazards[i][3]][3], true);
                        }
                        ++this.hazards[i][3];
                        final int col = (this.hazards[i][1] >> 8) / TILE_SIZE;
                        final int row = ((this.hazards[i][2] >> 8) - 32) / TILE_SIZE;
                        // The slot lives on only while its tile is empty (or its column lies
                        // outside the map) and animation frames remain; entering a solid tile or
                        // running out of frames frees it.
                        if ((col < 0 || col >= this.tileMap[row].length || this.tileMap[row][col] == 0) && this.hazards[i][3] - this.effectFrames[this.hazards[i][0]].length < 0) {
                            break;
                        }
                        this.hazards[i][0] = -1;
                        break;
                    }
                    // Falls straight down at 600 units per call.
                    case 2: {
                        this.hazards[i][2] += 600;
                        this.drawSprite(graphics, this.sprites[2], this.hazards[i][1] >> 8, (this.hazards[i][2] >> 8) - this.effectFrames[2][this.hazards[i][3]][3], this.effectFrames[2][this.hazards[i][3]][0], this.effectFrames[2][this.hazards[i][3]][1], this.effectFrames[2][this.hazards[i][3]][2], this.effectFrames[2][this.hazards[i][3]][3], false);
                        ++this.hazards[i][3];
                        // The frame is held at 9 while the effect is above pixel y 154, so the
                        // remaining frames play only near the bottom.
                        if (this.hazards[i][2] >> 8 < 154 && this.hazards[i][3] > 9) {
                            this.hazards[i][3] = 9;
                        }
                        // Past the last frame, the index stays on the last one rather than
                        // wrapping.
                        if (this.hazards[i][3] - this.effectFrames[this.hazards[i][0]].length >= 0) {
                            this.hazards[i][3] = this.effectFrames[this.hazards[i][0]].length - 1;
                        }
                        // Freed once pixel y exceeds 164; e.g. y 165 gives 165 - 174 + 10 = 1 > 0.
                        if ((this.hazards[i][2] >> 8) - 174 + 10 > 0) {
                            this.hazards[i][0] = -1;
                            break;
                        }
                        break;
                    }
                    // Flies level at 800 units per call and is freed as soon as x leaves 0 to
                    // screenWidth - 1 pixels.
                    case 3: {
                        if (this.hazards[i][4] == 0) {
                            this.hazards[i][1] -= 800;
                            this.drawSprite(graphics, this.sprites[1], this.hazards[i][1] >> 8, (this.hazards[i][2] >> 8) - this.effectFrames[3][this.hazards[i][3]][3], this.effectFrames[3][this.hazards[i][3]][0], this.effectFrames[3][this.hazards[i][3]][1], this.effectFrames[3][this.hazards[i][3]][2], this.effectFrames[3][this.hazards[i][3]][3], false);
                        }
                        else {
                            this.hazards[i][1] += 800;
                            this.drawSprite(graphics, this.charImages[1], this.hazards[i][1] >> 8, (this.hazards[i][2] >> 8) - this.effectFrames[3][this.hazards[i][3]][3], this.effectFrames[3][this.hazards[i][3]][0], this.effectFrames[3][this.hazards[i][3]][1], this.effectFrames[3][this.hazards[i][3]][2], this.effectFrames[3][this.hazards[i][3]][3], true);
                        }
                        if (this.hazards[i][1] >> 8 < this.screenWidth && this.hazards[i][1] >= 0) {
                            break;
                        }
                        this.hazards[i][0] = -1;
                        break;
                    }
                    // Ballistic arc: [4] is added to x each call as horizontal speed and [5] to y,
                    // with gravity raising [5] by 20 per call.
                    case 4: {
                        ++this.hazards[i][3];
                        if (this.hazards[i][3] - this.effectFrames[4].length >= 0) {
                            this.hazards[i][3] = 0;
                        }
                        this.drawSprite(graphics, this.sprites[1], this.hazards[i][1] >> 8, (this.hazards[i][2] >> 8) - this.effectFrames[4][this.hazards[i][3]][3], this.effectFrames[4][this.hazards[i][3]][0], this.effectFrames[4][this.hazards[i][3]][1], this.effectFrames[4][this.hazards[i][3]][2], this.effectFrames[4][this.hazards[i][3]][3], false);
                        this.hazards[i][1] += this.hazards[i][4];
                        this.hazards[i][2] += this.hazards[i][5];
                        this.hazards[i][5] += 20;
                        // Freed when it reaches pixel y 175 or below.
                        if (this.hazards[i][2] >> 8 >= 175) {
                            this.hazards[i][0] = -1;
                            break;
                        }
                        break;
                    }
                    // Falling body: gravity adds 160 per call, capped at 2560 (10 pixels per
                    // call); from the starting 100 the speed is 260 after the first call.
                    case 5: {
                        this.hazards[i][5] += 160;
                        if (this.hazards[i][5] > 2560) {
                            this.hazards[i][5] = 2560;
                        }
                        // A negative (upward) speed moves y directly; a falling one takes its new
                        // y from nextFallY.
                        if (this.hazards[i][5] < 0) {
                            this.hazards[i][2] += this.hazards[i][5];
                        }
                        else {
                            this.hazards[i][2] = this.nextFallY(this.hazards[i][1], this.hazards[i][2], 0, this.hazards[i][5]);
                        }
                        this.drawSprite(graphics, this.sprites[1], this.hazards[i][1] >> 8, (this.hazards[i][2] >> 8) - this.effectFrames[5][this.hazards[i][3]][3], this.effectFrames[5][this.hazards[i][3]][0], this.effectFrames[5][this.hazards[i][3]][1], this.effectFrames[5][this.hazards[i][3]][2], this.effectFrames[5][this.hazards[i][3]][3], false);
                        final int col = (this.hazards[i][1] >> 8) / TILE_SIZE;
                        final int row = ((this.hazards[i][2] >> 8) - 32) / TILE_SIZE;
                        // Leaving the map in any direction frees the slot before the tile test can
                        // index outside tileMap.
                        if (col < 0 || row < 0 || row >= this.tileMap.length || col >= this.tileMap[row].length) {
                            this.hazards[i][0] = -1;
                            break;
                        }
                        if (this.isPassable(this.hazards[i][1], this.hazards[i][2], this.hazards[i][5])) {
                            break;
                        }
                        // Landed: turn into the short-lived type 6 effect.
                        this.hazards[i][0] = 6;
                        // Shifts left by 2048 >> 8 = 8 pixels, and [4] becomes a 20-call lifetime.
                        this.hazards[i][1] -= 2048;
                        this.hazards[i][3] = 0;
                        this.hazards[i][4] = 20;
                        break;
                    }
                    // Counts its lifetime down from 20 and cycles its frames, drawn 2 pixels lower
                    // than its stored y.
                    case 6: {
                        --this.hazards[i][4];
                        if (this.hazards[i][4] < 0) {
                            this.hazards[i][0] = -1;
                            break;
                        }
                        ++this.hazards[i][3];
                        if (this.hazards[i][3] - this.effectFrames[6].length >= 0) {
                            this.hazards[i][3] = 0;
                        }
                        this.drawSprite(graphics, this.sprites[2], this.hazards[i][1] >> 8, (this.hazards[i][2] >> 8) - this.effectFrames[6][this.hazards[i][3]][3] + 2, this.effectFrames[6][this.hazards[i][3]][0], this.effectFrames[6][this.hazards[i][3]][1], this.effectFrames[6][this.hazards[i][3]][2], this.effectFrames[6][this.hazards[i][3]][3], false);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Fires at most one shot per call, and only when the player is not in states 10 to 13,
     * flags[0] is 1 and the frame is 0 or 3; when all ten shots are live nothing is fired.
     */
    public void fireBullet() {
        if (this.entities[0][5] == 10 || this.entities[0][5] == 11 || this.entities[0][5] == 12 || this.entities[0][5] == 13) {
            return;
        }
        if (this.flags[0] != 1) {
            return;
        }
        if (this.entities[0][6] != 3 && this.entities[0][6] != 0) {
            return;
        }
        // A nonzero facing sends the shot right ([4] = 1), zero sends it left.
        if (this.entities[0][3] != 0) {
            for (int i = 0; i < this.bullets.length; ++i) {
                if (this.bullets[i][0] < 0) {
                    // Starts horizontally at the player's centre: width << 7 equals (width / 2) <<
                    // 8; e.g. width 16 adds 8 pixels.
                    this.bullets[i][0] = this.entities[0][1] + (this.frameData[0][this.entities[0][5]][this.entities[0][6]][2] << 7);
                    // Starts height - 8 pixels above the player's y, with upward speed -200 so it
                    // arcs.
                    this.bullets[i][1] = this.entities[0][2] - (this.frameData[0][this.entities[0][5]][this.entities[0][6]][3] - 8 << 8);
                    this.bullets[i][2] = 0;
                    this.bullets[i][3] = -200;
                    this.bullets[i][4] = 1;
                    break;
                }
            }
        }
        else {
            for (int j = 0; j < this.bullets.length; ++j) {
                if (this.bullets[j][0] < 0) {
                    this.bullets[j][0] = this.entities[0][1] + (this.frameData[0][this.entities[0][5]][this.entities[0][6]][2] << 7);
                    this.bullets[j][1] = this.entities[0][2] - (this.frameData[0][this.entities[0][5]][this.entities[0][6]][3] - 8 << 8);
                    this.bullets[j][2] = 0;
                    this.bullets[j][3] = -200;
                    this.bullets[j][4] = 0;
                    break;
                }
            }
        }
    }

    /**
     * Advances one shot a step: horizontally 980 units (about 3.8 pixels) per call, or 1960 when
     * flags[2] is 1.
     */
    public void moveBullet(final int index) {
        if (this.flags[2] == 1) {
            if (this.bullets[index][4] == 0) {
                this.bullets[index][0] -= 1960;
            }
            else {
                this.bullets[index][0] += 1960;
            }
        }
        else if (this.bullets[index][4] == 0) {
            this.bullets[index][0] -= 980;
        }
        else {
            this.bullets[index][0] += 980;
        }
        // Vertical speed is applied before gravity adds 80, so the first step moves up by the full
        // 200.
        this.bullets[index][1] += this.bullets[index][3];
        this.bullets[index][3] += 80;
        ++this.bullets[index][2];
        // Limits range: after k steps the speed is -200 + 80k, which first exceeds 1024 at k = 16
        // (1080), so a shot lives at most 16 steps.
        if (this.bullets[index][3] - 1024 > 0) {
            this.bullets[index][0] = -1;
            this.bullets[index][1] = -1;
        }
        else {
            final int col = (this.bullets[index][0] >> 8) / TILE_SIZE;
            // Tests the tile 5 pixels below the shot's y; rows past the bottom are clamped to row
            // 12 so the shot is tested against the last row.
            int row = ((this.bullets[index][1] >> 8) + 5 - 32) / TILE_SIZE;
            if (row >= 13) {
                row = 12;
            }
            // The shot is freed on reaching a solid tile or moving left of x 0.
            if (row < 0 || col >= this.tileMap[row].length || row >= this.tileMap.length || this.bullets[index][0] >> 8 < 0 || this.tileMap[row][col] != 0) {
                this.bullets[index][0] = -1;
                this.bullets[index][1] = -1;
            }
        }
    }

    /**
     * Frame parity from [2] alternates between the two entries of the chosen bulletFrames row,
     * animating the shot in flight.
     */
    public void paintBullets(final Graphics graphics) {
        for (int i = 0; i < this.bullets.length; ++i) {
            if (this.bullets[i][0] >= 0) {
                if (this.flags[3] == 1) {
                    if (this.bullets[i][4] == 1) {
                        this.drawSprite(graphics, this.charImages[1], this.bullets[i][0] >> 8, this.bullets[i][1] >> 8, this.bulletFrames[1][this.bullets[i][2] % 2][0], this.bulletFrames[1][this.bullets[i][2] % 2][1], this.bulletFrames[1][this.bullets[i][2] % 2][2], this.bulletFrames[1][this.bullets[i][2] % 2][3], true);
                    }
                    else {
                        this.drawSprite(graphics, this.sprites[1], this.bullets[i][0] >> 8, this.bullets[i][1] >> 8, this.bulletFrames[1][this.bullets[i][2] % 2][0], this.bulletFrames[1][this.bullets[i][2] % 2][1], this.bulletFrames[1][this.bullets[i][2] % 2][2], this.bulletFrames[1][this.bullets[i][2] % 2][3], false);
                    }
                }
                else if (this.bullets[i][4] == 1) {
                    this.drawSprite(graphics, this.charImages[1], this.bullets[i][0] >> 8, this.bullets[i][1] >> 8, this.bulletFrames[0][this.bullets[i][2] % 2][0], this.bulletFrames[0][this.bullets[i][2] % 2][1], this.bulletFrames[0][this.bullets[i][2] % 2][2], this.bulletFrames[0][this.bullets[i][2] % 2][3], true);
                }
                else {
                    this.drawSprite(graphics, this.sprites[1], this.bullets[i][0] >> 8, this.bullets[i][1] >> 8, this.bulletFrames[0][this.bullets[i][2] % 2][0], this.bulletFrames[0][this.bullets[i][2] % 2][1], this.bulletFrames[0][this.bullets[i][2] % 2][2], this.bulletFrames[0][this.bullets[i][2] % 2][3], false);
                }
            }
        }
    }

    /**
     * Order matters: firing first lets a new shot move and collide in the same call, and painting
     * last draws only shots still alive.
     */
    public void updateAndPaintBullets(final Graphics graphics) {
        this.fireBullet();
        for (int i = 0; i < this.bullets.length; ++i) {
            if (this.bullets[i][0] >= 0) {
                this.moveBullet(i);
                // Entity 0 is skipped because it is the player.
                for (int j = 1; j < this.entities.length; ++j) {
                    // The entity's box takes its width and height from frameData with its top at y
                    // minus height; the shot box always uses the small bulletFrames size even when
                    // the large shot is drawn.
                    if (this.entities[j][0] >= 0 && this.overlaps(this.entities[j][1] >> 8, (this.entities[j][2] >> 8) - this.frameData[this.entities[j][0]][this.entities[j][5]][this.entities[j][6]][3], this.frameData[this.entities[j][0]][this.entities[j][5]][this.entities[j][6]][2], this.frameData[this.entities[j][0]][this.entities[j][5]][this.entities[j][6]][3], this.bullets[i][0] >> 8, this.bullets[i][1] >> 8, this.bulletFrames[0][this.bullets[i][2] % 2][2], this.bulletFrames[0][this.bullets[i][2] % 2][3])) {
                        // A skipped entity leaves the bullet flying.
                        boolean scored = true;
                        // A continue here moves on to the next entity without consuming the shot
                        // or scoring.
                        switch (this.entities[j][0]) {
                            case 1: {
                                // Type 1 is never affected by shots.
                                continue;
                            }
                            case 2: {
                                // Type 2 is knocked into state 3 but scores nothing.
                                if (this.entities[j][0] != -1 && this.entities[j][5] >= this.deadState[this.entities[j][0]]) {
                                    continue;
                                }
                                this.entities[j][5] = 3;
                                this.entities[j][6] = 0;
                                scored = false;
                                break;
                            }
                            case 6: {
                                if (this.entities[j][0] != -1 && this.entities[j][5] >= this.deadState[this.entities[j][0]]) {
                                    continue;
                                }
                                this.entities[j][5] = 2;
                                this.entities[j][6] = 0;
                                break;
                            }
                            case 8: {
                                // Type 8 uses a fixed limit of 9 instead of deadState.
                                if (this.entities[j][0] != -1 && this.entities[j][5] >= 9) {
                                    continue;
                                }
                                this.entities[j][5] = 3;
                                this.entities[j][6] = 0;
                                break;
                            }
                            case 10: {
                                // Type 10 is removed and a type 12 entry is placed in pickups 13
                                // pixels above it; if every pickups entry is in use no entry is
                                // added.
                                if (this.entities[j][0] == -1) {
                                    continue;
                                }
                                this.entities[j][0] = -1;
                                for (int k = 0; k < this.pickups.length; ++k) {
                                    if (this.pickups[k][0] == -1) {
                                        this.pickups[k][0] = 12;
                                        this.pickups[k][1] = this.entities[j][1] >> 8;
                                        this.pickups[k][2] = (this.entities[j][2] >> 8) - 13;
                                        this.pickups[k][3] = 100;
                                        break;
                                    }
                                }
                                break;
                            }
                            // Types 11 and 13 react to every hit regardless of their current
                            // state; type 13 also gets 500 in [7].
                            case 11: {
                                this.entities[j][5] = 3;
                                this.entities[j][6] = 0;
                                break;
                            }
                            case 13: {
                                this.entities[j][5] = 3;
                                this.entities[j][6] = 0;
                                this.entities[j][7] = 500;
                                break;
                            }
                            case 3:
                            case 4:
                            case 5:
                            case 7:
                            case 9:
                            case 12: {
                                if (this.entities[j][0] != -1 && this.entities[j][5] >= this.deadState[this.entities[j][0]]) {
                                    continue;
                                }
                                this.entities[j][5] = 3;
                                this.entities[j][6] = 0;
                                break;
                            }
                            // Other types (including 0 and 14) absorb the shot without scoring or
                            // changing state.
                            default: {
                                scored = false;
                                break;
                            }
                        }
                        if (scored) {
                            this.score += 10;
                            // One extra life per 30000 points.
                            if ((this.score - this.lastBonusScore) / 30000 > 0) {
                                this.lastBonusScore = this.score - this.score % 30000;
                                ++this.lives;
                            }
                        }
                        // Each hit raises entities[j][8] by 50 with the large shot or 20
                        // otherwise, capped at 250; type 14 is never raised.
                        if (this.flags[3] == 1) {
                            if (this.entities[j][0] != 14) {
                                this.entities[j][8] += 50;
                            }
                            if (this.entities[j][8] - 250 >= 0) {
                                this.entities[j][8] = 250;
                            }
                        }
                        else {
                            if (this.entities[j][0] != 14) {
                                this.entities[j][8] += 20;
                            }
                            if (this.entities[j][8] - 250 >= 0) {
                                this.entities[j][8] = 250;
                            }
                        }
                        // The shot is consumed after a counted hit.
                        this.bullets[i][0] = -1;
                        this.bullets[i][1] = -1;
                    }
                }
            }
        }
        this.paintBullets(graphics);
    }

    /**
     * Tests the tile row one above the row holding y, at the left edge and 15 pixels right; e.g. y
     * 163 gives (163 - 43) / 11 = 10, while y itself lies in row 11.
     */
    public boolean hasPlatformAbove(int index) {
        final int row = ((this.entities[index][2] >> 8) - 32 - TILE_SIZE) / TILE_SIZE;
        final int leftCol = (this.entities[index][1] >> 8) / TILE_SIZE;
        final int rightCol = ((this.entities[index][1] >> 8) + 15) / TILE_SIZE;
        // Rows 2 and above never count as ground.
        if (row <= 2) {
            return false;
        }
        if (this.tileMap[row][leftCol] != 0 && this.tileMap[row][rightCol] != 0) {
            return true;
        }
        // Falls back to the row above that, again needing both columns solid.
        return row - 1 > 0 && this.tileMap[row - 1][leftCol] != 0 && this.tileMap[row - 1][rightCol] != 0;
    }

    /**
     * Uses the same row and columns as hasPlatformAbove but needs both tiles empty.
     */
    public boolean isEmptyAbove(int index) {
        final int row = ((this.entities[index][2] >> 8) - 32 - TILE_SIZE) / TILE_SIZE;
        final int leftCol = (this.entities[index][1] >> 8) / TILE_SIZE;
        final int rightCol = ((this.entities[index][1] >> 8) + 15) / TILE_SIZE;
        return this.tileMap[row][leftCol] == 0 && this.tileMap[row][rightCol] == 0;
    }

    /**
     * True when both the left and the left + 15 pixel columns are solid in the row that holds y
     * itself.
     */
    public boolean isBlocked(int index) {
        final int row = ((this.entities[index][2] >> 8) - 32) / TILE_SIZE;
        final int leftCol = (this.entities[index][1] >> 8) / TILE_SIZE;
        final int rightCol = ((this.entities[index][1] >> 8) + 15) / TILE_SIZE;
        return this.tileMap[row][leftCol] != 0 && this.tileMap[row][rightCol] != 0;
    }

    // True when no other entity is in the way above and there is a free tile resting on a solid one.
    public boolean canJumpUp(int index) {
        // Half of (frame size - 6) centres a 6 by 15 box on each entity; this entity's box is
        // raised 22 pixels (two tiles) before testing against every other live entity.
        final int offsetX = this.frameData[this.entities[index][0]][this.entities[index][5]][this.entities[index][6]][2] - 6;
        final int offsetY = this.frameData[this.entities[index][0]][this.entities[index][5]][this.entities[index][6]][3] - 6;
        for (int i = 1; i < this.entities.length; ++i) {
            if (i != index && this.entities[i][0] >= 0) {
                final int otherOffsetX = this.frameData[this.entities[i][0]][this.entities[i][5]][this.entities[i][6]][2] - 6;
                final int otherOffsetY = this.frameData[this.entities[i][0]][this.entities[i][5]][this.entities[i][6]][3] - 6;
                if (this.overlaps((this.entities[i][1] >> 8) + (otherOffsetX >> 1), (this.entities[i][2] >> 8) + (otherOffsetY >> 1), 6, 15, (this.entities[index][1] >> 8) + (offsetX >> 1), (this.entities[index][2] >> 8) + (offsetY >> 1) - 22, 6, 15)) {
                    return false;
                }
            }
        }
        // The tile test centres a 15-pixel span on the frame width and looks two tiles up: for y
        // 163, (163 - 54) / 11 = 9, and row 10 below it must be solid.
        final int bodyOffset = this.frameData[this.entities[index][0]][this.entities[index][5]][this.entities[index][6]][2] - 15;
        final int row = ((this.entities[index][2] >> 8) - 32 - 22) / TILE_SIZE;
        final int leftCol = ((this.entities[index][1] >> 8) + (bodyOffset >> 1)) / TILE_SIZE;
        final int rightCol = ((this.entities[index][1] >> 8) + (bodyOffset >> 1) + 15) / TILE_SIZE;
        // When the span fits in one column only that column is tested.
        if (leftCol == rightCol) {
            return this.tileMap[row][leftCol] == 0 && this.tileMap[row + 1][leftCol] != 0;
        }
        return this.tileMap[row][leftCol] == 0 && this.tileMap[row + 1][leftCol] != 0 && this.tileMap[row][rightCol] == 0 && this.tileMap[row + 1][rightCol] != 0;
    }

    // False only when a fall of speed from y lands exactly on top of a solid tile inside the map.
    public boolean isPassable(int x, int y, int speed) {
        // Uses the same 2560 speed cap as the falling effect in updateAndPaintHazards.
        if (speed > 2560) {
            speed = 2560;
        }
        final int row = ((y >> 8) - 32) / TILE_SIZE;
        final int col = (x >> 8) / TILE_SIZE;
        final int nextRow = ((y + speed >> 8) - 32) / TILE_SIZE;
        // Row 0 and anything outside the 13 by 16 map count as blocked.
        if (row < 13 && row > 0 && nextRow < 13 && nextRow > 0 && col >= 0 && col < 16) {
            // Landing needs an empty current tile, a solid tile where the fall would reach, and y
            // on the last pixel row of its tile: e.g. y 163 gives (163 - 32) % 11 = 10.
            if (this.tileMap[row][col] == 0 && this.tileMap[nextRow][col] != 0 && ((y >> 8) - 32) % TILE_SIZE == 10) {
                return false;
            }
            return true;
        }
        return true;
    }

    /**
     * Keeps only one saved state: calling this twice before popState overwrites the first saved
     * value.
     */
    public void pushState() {
        this.prevState = this.state;
        this.state = 3;
    }

    public void popState() {
        this.state = this.prevState;
    }

/*
 * Runs the per-frame gameplay of a fixed-size canvas: moving entities, resolving their collisions,
 * deciding when a stage is finished, and drawing the entities. Every entity lives in the shared
 * `entities` table; slot 0 is the player and the other slots hold typed entities, with type
 * -1 marking a free slot. updateEntities first hands each entity to a type-specific
 * update. It then tests that entity against the player and against every later slot, changing
 * score, lives and the `pickups` item slots. tickStage counts down to the next level or the ending once
 * the stage's clear condition holds, and drawEntities renders the table and advances animation
 * frames.
 */
	public boolean stageFlag;
	public int stageCounter;
	public int[] boss;
	// per boss: 0 state, 1 x << 8, 2 y << 8, 3 facing, 4 frame, 5 timer, 6 hits
	public int[][] bossPair;

// Gameplay
	public void updateEntities()
	{
		// Slot 0 is the player, so only slots 1 and up are updated here; the player is the fixed
		// partner in the overlap test below.
		for (int i = 1; i < entities.length; i++)
		{
			if (entities[i][0] >= 0)
			{
				// After most updates, an entity that has reached its defeated state skips the
				// player and pairwise checks. The type is re-checked for -1 first because the
				// update may free the slot, and deadState[-1] would throw.
				switch (entities[i][0])
				{
					case -1:
						continue;
					case 1:
						updateRollingSnowball(i);
						break;
					case 2:
						updateBonusCreature(i);
						if (entities[i][0] != -1 && entities[i][5] >= deadState[entities[i][0]])
						{
							continue;
						}
						break;
					case 3:
						updateChaser(i);
						if (entities[i][0] != -1 && entities[i][5] >= deadState[entities[i][0]])
						{
							continue;
						}
						break;
					case 4:
						updateWanderer(i);
						if (entities[i][0] != -1 && entities[i][5] >= deadState[entities[i][0]])
						{
							continue;
						}
						break;
					case 5:
						updateBasic(i);
						if (entities[i][0] != -1 && entities[i][5] >= deadState[entities[i][0]])
						{
							continue;
						}
						break;
					case 6:
						updateEscaping(i);
						// Type 6 uses state 3 as its skip condition instead of deadState.
						if (entities[i][5] == 3)
						{
							continue;
						}
						break;
					case 7:
						updateHunter(i);
						if (entities[i][0] != -1 && entities[i][5] >= deadState[entities[i][0]])
						{
							continue;
						}
						break;
					case 8:
						updateDasher(i);
						if (entities[i][0] != -1 && entities[i][5] >= deadState[entities[i][0]])
						{
							continue;
						}
						break;
					case 9:
						updateSoldier(i);
						if (entities[i][0] != -1 && entities[i][5] >= deadState[entities[i][0]])
						{
							continue;
						}
						break;
					case 10:
						updateSpreader(i);
						break;
					case 11:
						updateFlyer(i);
						break;
					case 12:
						updateCharger(i);
						if (entities[i][0] != -1 && entities[i][5] >= deadState[entities[i][0]])
						{
							continue;
						}
						break;
					case 13:
						updateBouncer(i);
						break;
					case 14:
						// Type 14 is updated inline. In state 0, while [7] > -[10], it moves 250
						// units (just under 1 px) sideways by [3], adds [7] to y and lowers [7] by
						// 20. Example: [7]=300, [10]=200 gives y steps of 300, 280, … until [7]
						// reaches -200, after which y falls by a steady 250 per frame.
						switch (entities[i][5])
						{
							case 0:
								if (entities[i][7] > -entities[i][10])
								{
									if (entities[i][3] == 0)
									{
										entities[i][1] -= 250;
									}
									else
									{
										entities[i][1] += 250;
									}
									entities[i][2] += entities[i][7];
									entities[i][7] -= 20;
								}
								else
								{
									entities[i][2] -= 250;
								}
								// Decreasing y moves up, so this fires once the entity rises above
								// pixel row 114 + beams[0][4]. It then waits 4 frames in state 1.
								if (entities[i][2] >> 8 < 32 + beams[0][4] + 82)
								{
									entities[i][5] = 1;
									entities[i][9] = 4;
								}
								break;
							case 1:
								entities[i][9]--;
								if (entities[i][9] <= 0)
								{
									// [11] picks the outcome. Kinds 0–2 drop into an item slot, 3
									// turns the entity into type 6, 4 spawns effect 5 and frees
									// the slot, and any other value just frees the slot.
									if (entities[i][11] != 0 && entities[i][11] != 1 && entities[i][11] != 2)
									{
										if (entities[i][11] == 3)
										{
											entities[i][0] = 6;
											entities[i][5] = 1;
											entities[i][8] = 0;
											entities[i][7] = 500;
											// Returning here ends the whole pass, so later hazards
											// and this entity's collision checks are skipped for
											// this frame.
											return;
										}
										if (entities[i][11] == 4)
										{
											// 1792 and 3840 are 7 and 15 pixels in 8.8 fixed
											// point.
											addHazard(5, entities[i][1] + 1792, entities[i][2] - 3840, 0);
											entities[i][0] = -1;
											break;
										}
										entities[i][0] = -1;
										break;
									}
									// Drop the carried item into the first free slot
									for (int slot = 0; slot < pickups.length; slot++)
									{
										// If all 15 slots are taken, the entity stays in state 1
										// with [9] ≤ 0 and retries the drop next frame.
										if (pickups[slot][0] == -1)
										{
											pickups[slot][0] = entities[i][11];
											pickups[slot][1] = (entities[i][1] >> 8) + 5;
											pickups[slot][2] = (entities[i][2] >> 8) - 12;
											pickups[slot][3] = 400;
											entities[i][0] = -1;
											break;
										}
									}
								}
								break;
							default:
								break;
						}
						if (entities[i][0] != -1 && entities[i][5] >= deadState[entities[i][0]])
						{
							continue;
						}
						break;
					default:
						break;
				}
				// The player leaves state 5 only when this slot is the one named in flags[4]
				// and isUnsupported allows it. Flags 0 and 1 pick the new state: both set gives 8,
				// only 0 gives 6, only 1 gives 2, neither gives 0.
				if (i == flags[4] && entities[0][5] == 5 && isUnsupported(i))
				{
					if (flags[0] == 1)
					{
						if (flags[1] == 1)
						{
							entities[0][5] = 8;
						}
						else
						{
							entities[0][5] = 6;
						}
					}
					else if (flags[1] == 1)
					{
						entities[0][5] = 2;
					}
					else
					{
						entities[0][5] = 0;
					}
					flags[4] = -1;
					entities[0][6] = 0;
				}
				// Both y values mark the bottom edge, so each box starts its height above it: a
				// 15×15 box for the entity against a 22×21 box for the player in states 11 or 12.
				if ((entities[0][5] == 11 || entities[0][5] == 12)
						&& overlaps(entities[i][1] >> 8, (entities[i][2] >> 8) - 15, 15, 15, entities[0][1] >> 8, (entities[0][2] >> 8) - 22, 22, 21))
				{
					if (entities[i][0] == -1 || entities[i][5] >= deadState[entities[i][0]])
					{
						continue;
					}
					// Type 10 becomes item kind 12 with timer 100 and is always removed, even when
					// no item slot is free.
					if (entities[i][0] == 10)
					{
						int slot = 0;
						while (slot < pickups.length)
						{
							if (pickups[slot][0] != -1)
							{
								slot++;
								continue;
							}
							pickups[slot][0] = 12;
							pickups[slot][1] = entities[i][1] >> 8;
							pickups[slot][2] = (entities[i][2] >> 8) - 13;
							pickups[slot][3] = 100;
							break;
						}
						entities[i][0] = -1;
						continue;
					}
					// Type 1 keeps its state on contact; every other type is set straight to its
					// defeated state.
					if (entities[i][0] != 1)
					{
						entities[i][5] = deadState[entities[i][0]];
					}
					// Type 2 contacts are counted, and every fifth one grants a life instead of
					// points.
					if (entities[i][0] == 2)
					{
						entities[i][7] = 512;
						lifeGauge++;
						if (lifeGauge == 5)
						{
							lives++;
							lifeGauge = 0;
						}
					}
					else
					{
						score += 100;
						// Extra life every 30000 points
						if ((score - lastBonusScore) / 30000 > 0)
						{
							// Example: lastBonusScore 0 and score 29950+100=30050 gives
							// 30050/30000=1, so lastBonusScore becomes 30000 and one life is
							// added. The next life comes at 60000.
							lastBonusScore = score - score % 30000;
							lives++;
						}
						// rand % 2 is -1, 0 or 1, so Math.abs yields direction 0 or 1.
						entities[i][3] = Math.abs(random.nextInt() % 2);
						entities[i][6] = 0;
						entities[i][7] = 0;
						entities[i][8] = 0;
					}
				}
				if (entities[i][0] != 10)
				{
					// Starting at i+1 tests each unordered pair once per frame.
					for (int other = i + 1; other < entities.length; other++)
					{
						if (entities[other][0] >= 0 && entities[i][0] >= 0 && (entities[other][0] == -1 || entities[other][5] < deadState[entities[other][0]])
								&& entities[other][0] != 10)
						{
							// Collision boxes are 6×15, offset by half the spare frame size; `- 6
							// >> 1` parses as (w-6)>>1. Example: a 16-pixel-wide frame gives
							// offset 5.
							int offsetX = frameData[entities[i][0]][entities[i][5]][entities[i][6]][2] - 6 >> 1;
							int offsetY = frameData[entities[i][0]][entities[i][5]][entities[i][6]][3] - 6 >> 1;
							int otherOffsetX = frameData[entities[other][0]][entities[other][5]][entities[other][6]][2] - 6 >> 1;
							int otherOffsetY = frameData[entities[other][0]][entities[other][5]][entities[other][6]][3] - 6 >> 1;
							if (overlaps((entities[i][1] >> 8) + offsetX, (entities[i][2] >> 8) + offsetY, 6, 15, (entities[other][1] >> 8) + otherOffsetX,
									(entities[other][2] >> 8) + otherOffsetY, 6, 15))
							{
								// When a type 1 entity meets another type, `chainCount` grows. If
								// the partner's [8] exceeds 120, the type 1 entity bounces (state
								// 1, reversed direction) and the partner is launched away from it
								// as type 1. Otherwise the partner is defeated for 100 points.
								if (entities[i][0] == 1)
								{
									if (entities[other][0] != 1)
									{
										chainCount++;
										if (entities[other][8] > 120)
										{
											entities[i][5] = 1;
											flipDirection(i);
											if (entities[other][1] > entities[i][1])
											{
												launch(other, 1);
											}
											else
											{
												launch(other, 0);
											}
										}
										else
										{
											entities[other][5] = deadState[entities[other][0]];
											score += 100;
											if ((score - lastBonusScore) / 30000 > 0)
											{
												lastBonusScore = score - score % 30000;
												lives++;
											}
											entities[other][3] = Math.abs(random.nextInt() % 2);
											entities[other][6] = 0;
											entities[other][8] = 0;
										}
									}
								}
								else if (entities[other][0] == 1)
								{
									chainCount++;
									if (entities[i][8] > 120)
									{
										entities[other][5] = 1;
										flipDirection(other);
										if (entities[other][1] > entities[i][1])
										{
											launch(i, 0);
										}
										else
										{
											launch(i, 1);
										}
									}
									else
									{
										entities[i][5] = deadState[entities[i][0]];
										score += 100;
										if ((score - lastBonusScore) / 30000 > 0)
										{
											lastBonusScore = score - score % 30000;
											lives++;
										}
										entities[i][3] = Math.abs(random.nextInt() % 2);
										entities[i][6] = 0;
										entities[i][8] = 0;
									}
								}
								else
								{
									// An idle (state 0) entity struck by a partner whose [8] is
									// below 120 enters its hit state with a 4-frame timer. It is
									// shoved away by ((15-dx)>>1)+1 pixels; for dx=9 that is 4 px,
									// or 1024 in 8.8.
									if (entities[i][0] != 13 && entities[other][0] != 13 && entities[i][5] == 0 && entities[other][8] < 120)
									{
										entities[i][5] = hitState[entities[i][0]];
										entities[i][6] = 0;
										entities[i][9] = 4;
										if (entities[i][1] >> 8 > entities[other][1] >> 8)
										{
											moveRight(i, (15 - (entities[i][1] - entities[other][1] >> 8) >> 1) + 1 << 8);
										}
										else
										{
											moveLeft(i, (15 - (entities[other][1] - entities[i][1] >> 8) >> 1) + 1 << 8);
										}
									}
									if (entities[i][0] != 13 && entities[other][0] != 13 && entities[other][5] == 0 && entities[i][8] < 120)
									{
										entities[other][5] = hitState[entities[other][0]];
										entities[other][6] = 0;
										entities[other][9] = 4;
										if (entities[i][1] >> 8 > entities[other][1] >> 8)
										{
											moveLeft(other, (15 - (entities[i][1] - entities[other][1] >> 8) >> 1) + 1 << 8);
										}
										else
										{
											moveRight(other, (15 - (entities[other][1] - entities[i][1] >> 8) >> 1) + 1 << 8);
										}
									}
									// `&&` binds tighter than `||`, so the pair separates when
									// both [8] values exceed 120, or when both are ≤0 and neither
									// is type 10, 11 or 13. Type 12 in state 7 and type 6 in state
									// 3 never separate.
									if ((entities[i][8] > 120 && entities[other][8] > 120 || entities[i][8] <= 0 && entities[other][8] <= 0
											&& entities[i][0] != 10 && entities[other][0] != 10 && entities[i][0] != 13 && entities[other][0] != 13
											&& entities[i][0] != 11 && entities[other][0] != 11) && (entities[i][0] != 12 || entities[i][5] != 7)
											&& (entities[other][0] != 12 || entities[other][5] != 7) && (entities[i][0] != 6 || entities[i][5] != 3)
											&& (entities[other][0] != 6 || entities[other][5] != 3))
									{
										// Push the two entities apart, keeping them on screen
										int push = Math.abs(15 - (Math.abs(entities[i][1] - entities[other][1]) >> 8)) + 1 >> 1;
										if (entities[i][1] < entities[other][1])
										{
											entities[other][1] += push << 8;
											// The right-hand entity is clamped so its frame ends
											// before x=176, and the left-hand one is clamped at 0.
											if ((entities[other][1] >> 8) + frameData[entities[other][0]][entities[other][5]][entities[other][6]][2] >= screenWidth)
											{
												entities[other][1] = screenWidth - frameData[entities[other][0]][entities[other][5]][entities[other][6]][2] << 8;
											}
											entities[i][1] -= push << 8;
											if (entities[i][1] < 0)
											{
												entities[i][1] = 0;
											}
										}
										else
										{
											entities[i][1] += push << 8;
											if ((entities[i][1] >> 8) + frameData[entities[i][0]][entities[i][5]][entities[i][6]][2] >= screenWidth)
											{
												entities[i][1] = screenWidth - frameData[entities[i][0]][entities[i][5]][entities[i][6]][2] << 8;
											}
											entities[other][1] -= push << 8;
											if (entities[other][1] < 0)
											{
												entities[other][1] = 0;
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}

	public void launch(int index, int direction)
	{
		// Turns the entity into type 1, state 0, facing `direction`, with [7]=1024 and frame and
		// [8] reset.
		entities[index][0] = 1;
		entities[index][5] = 0;
		entities[index][3] = direction;
		entities[index][6] = 0;
		entities[index][8] = 0;
		entities[index][7] = 1024;
	}

	public void flipDirection(int index)
	{
		// Toggles between 0 and 1; any non-zero direction becomes 0.
		if (entities[index][3] == 0)
		{
			entities[index][3] = 1;
		}
		else
		{
			entities[index][3] = 0;
		}
	}

	public void drawEntities(Graphics graphics)
	{
		// Other entities are drawn first and the player last, so the player appears on top.
		// Direction 0 uses drawEntity and any other value uses drawEntityMirrored.
		for (int i = 1; i < entities.length; i++)
		{
			if (entities[i][0] >= 0)
			{
				if (entities[i][3] == 0)
				{
					drawEntity(graphics, i);
				}
				else
				{
					drawEntityMirrored(graphics, i);
				}
				if (state == 8 || state == 10 || state == 11 || state == 12)
				{
					advanceFrame(i);
				}
			}
		}
		if (entities[0][3] == 0)
		{
			drawEntity(graphics, 0);
		}
		else
		{
			drawEntityMirrored(graphics, 0);
		}
		advanceFrame(0);
	}

	public void checkLevelClear()
	{
		int i;
		// Stops at the first type 1 entity; reaching the table's length means none remain.
		for (i = 1; i < entities.length && entities[i][0] != 1; i++) {}
		if (i == entities.length)
		{
			ballRolling = false;
			// Compares the defeat count against spawnData[stage].length. On a match, 8 effects
			// are spread across the top at x = j*width/9 (0, 19, 39 … 136 for width 176), with the
			// last argument in 66..74.
			if (chainCount == spawnData[stage].length)
			{
				for (int j = 0; j < 8; j++)
				{
					addPickup(j * screenWidth / 9, 0, 11, 70 + random.nextInt() % 5);
				}
				return;
			}
		}
	}

	public void tickStage()
	{
		// Each branch waits for its own clear condition, ticks stageEndTimer, and at zero stops
		// music, increments level and starts FadeTask on a new thread. Level 6 waits for
		// boss[0]==4, level 13 for both bossPair entries freed, and level 18 for both beams
		// entries freed.
		if (stage == 6)
		{
			if (boss[0] == 4)
			{
				stageEndTimer--;
			}
			if (stageEndTimer <= 0)
			{
				if (settings[0])
				{
					stopPlayer(music);
				}
				boss = null;
				stage++;
				new Thread(new FadeTask()).start();
				stageLoaded = false;
				state = 6;
				bossFrames = null;
				if (stage == 7)
				{
					lastStage = stage;
					// Reached only when leaving level 6, so lastStage records 7 before scores are
					// saved.
					saveHighScores("SnowBros");
				}
			}
		}
		else if (stage == 13)
		{
			if (bossPair[0][0] == -1 && bossPair[1][0] == -1)
			{
				stageEndTimer--;
			}
			if (stageEndTimer <= 0)
			{
				if (settings[0])
				{
					stopPlayer(music);
				}
				bossPair = null;
				stage++;
				new Thread(new FadeTask()).start();
				stageLoaded = false;
				state = 6;
				bossFrames = null;
				// Reached only when leaving level 13.
				if (stage == 7 || stage == 14)
				{
					lastStage = stage;
					saveHighScores("SnowBros");
				}
			}
		}
		else
		{
			if (stage != 18)
			{
				int i;
				// Free slots and type 10 entities do not block the clear; every other entity does.
				for (i = 1; i < entities.length && (entities[i][0] == -1 || entities[i][0] == 10); i++) {}
				int slot;
				// Every item slot must also be free before the countdown runs.
				for (slot = 0; slot < pickups.length && pickups[slot][0] == -1; slot++) {}
				if (i == entities.length && slot == pickups.length)
				{
					stageEndTimer--;
					if (stageEndTimer <= 0)
					{
						if (settings[0])
						{
							stopPlayer(music);
						}
						stage++;
						new Thread(new FadeTask()).start();
						stageLoaded = false;
						state = 6;
						return;
					}
				}
				return;
			}
			if (beams[1][2] == -1 && beams[0][2] == -1)
			{
				stageEndTimer--;
			}
			if (stageEndTimer <= 0)
			{
				if (settings[0])
				{
					stopPlayer(music);
				}
				beams = null;
				// The ending starts with stageEndTimer = height, the score inserted, enemy sprites
				// released before the garbage-collection request, and lastStage reset to 0 before
				// saving.
				state = 14;
				stageEndTimer = height;
				cursor = 0;
				insertHighScore();
				tileImages = null;
				System.gc();
				lastStage = 0;
				saveHighScores("SnowBros");
				// Entity table is reused for the ending particles
				entities = new int[20][5];
				for (int i = 0; i < entities.length; i++)
				{
					// Each record starts at bottom centre, (88, 194) pixels in 8.8. Field [2] is
					// random in -199..199, [3] in -899..-500, and [4] in 0..16711679.
					entities[i][0] = screenWidth / 2 << 8;
					entities[i][1] = height - 10 << 8;
					entities[i][2] = random.nextInt() % 200;
					entities[i][3] = -500 - Math.abs(random.nextInt() % 400);
					entities[i][4] = Math.abs(random.nextInt() % 16711680);
				}
				return;
			}
		}
	}

	public void drawEntity(Graphics graphics, int i)
	{
		// A state change can leave a frame index beyond the new state's frame count, so it falls
		// back to frame 0.
		int frame = entities[i][6];
		if (frame >= frameData[entities[i][0]][entities[i][5]].length)
		{
			frame = 0;
		}
		int drawX = entities[i][1] >> 8;
		// y is the bottom edge plus 1, and each sprite is drawn with its top at drawY minus its
		// height.
		int drawY = (entities[i][2] >> 8) + 1;
		byte srcX = frameData[entities[i][0]][entities[i][5]][frame][0];
		byte srcY = frameData[entities[i][0]][entities[i][5]][frame][1];
		byte srcWidth = frameData[entities[i][0]][entities[i][5]][frame][2];
		byte srcHeight = frameData[entities[i][0]][entities[i][5]][frame][3];
		switch (entities[i][0])
		{
			case 0:
				// Blink while invulnerable
				if (flags[6] > 0 && flags[6] % 2 == 0)
				{
					return;
				}
				drawSprite(graphics, sprites[0], drawX, drawY - srcHeight, srcX, srcY, srcWidth, srcHeight, false);
				break;
			case 1:
				drawSprite(graphics, sprites[1], drawX, drawY - srcHeight, srcX, srcY, srcWidth, srcHeight, false);
				break;
			case 2:
				drawSprite(graphics, sprites[1], drawX, drawY - srcHeight, srcX, srcY, srcWidth, srcHeight, false);
				if (entities[i][8] > 0)
				{
					// [8]/40 capped at 3 picks an overlay frame from frameData[1][2];
					// example: [8]=95 gives stage 2.
					int snowStage = entities[i][8] / 40;
					if (snowStage > 3)
					{
						snowStage = 3;
					}
					drawSprite(graphics, sprites[1], drawX, drawY - frameData[1][2][snowStage][3], frameData[1][2][snowStage][0], frameData[1][2][snowStage][1], frameData[1][2][snowStage][2],
							frameData[1][2][snowStage][3], false);
				}
				break;
			case 8:
				switch (entities[i][5])
				{
					case 8:
						drawSprite(graphics, tileImages[entities[i][4]], drawX, drawY - srcHeight, srcX, srcY, srcWidth, srcHeight, false);
						// State 8 adds a second layer from state 12's frame, shifted 4 px right.
						drawSprite(graphics, tileImages[entities[i][4]], drawX + 4, drawY - frameData[entities[i][0]][12][frame][3], frameData[entities[i][0]][12][frame][0],
								frameData[entities[i][0]][12][frame][1], frameData[entities[i][0]][12][frame][2], frameData[entities[i][0]][12][frame][3], false);
						break;
					case 9:
						drawSprite(graphics, tileImages[entities[i][4]], drawX, drawY - srcHeight, srcX, srcY, srcWidth, srcHeight, false);
						break;
					default:
						if (entities[i][8] > 0)
						{
							int snowStage = entities[i][8] / 40;
							if (snowStage > 3)
							{
								snowStage = 3;
							}
							// At stage 3 only the overlay is drawn, replacing the entity's own
							// sprite.
							if (snowStage < 3)
							{
								drawSprite(graphics, tileImages[entities[i][4]], drawX, drawY - srcHeight, srcX, srcY, srcWidth, srcHeight, false);
							}
							drawSprite(graphics, sprites[1], drawX, drawY - frameData[1][2][snowStage][3], frameData[1][2][snowStage][0], frameData[1][2][snowStage][1], frameData[1][2][snowStage][2],
									frameData[1][2][snowStage][3], false);
							break;
						}
						drawSprite(graphics, tileImages[entities[i][4]], drawX, drawY - srcHeight, srcX, srcY, srcWidth, srcHeight, false);
						break;
				}
				break;
			case 10:
				// Hidden entirely while [11] is positive.
				if (entities[i][11] > 0)
				{
					break;
				}
				switch (entities[i][5])
				{
					case 0:
						// Frames 4 and up of state 0 come from altImages and pass true as
						// the last argument.
						if (entities[i][6] >= 4)
						{
							drawSprite(graphics, altImages[entities[i][4]], drawX, drawY - srcHeight, srcX, srcY, srcWidth, srcHeight, true);
							break;
						}
						drawSprite(graphics, tileImages[entities[i][4]], drawX, drawY - srcHeight, srcX, srcY, srcWidth, srcHeight, false);
						break;
					case 1:
						drawSprite(graphics, tileImages[entities[i][4]], drawX, drawY - srcHeight, srcX, srcY, srcWidth, srcHeight, false);
						// State 1 overlays effectFrames[4] cycling through 4 frames by [10].
						drawSprite(graphics, sprites[1], drawX + 9, drawY - 7, effectFrames[4][entities[i][10] % 4][0], effectFrames[4][entities[i][10] % 4][1],
								effectFrames[4][entities[i][10] % 4][2], effectFrames[4][entities[i][10] % 4][3], false);
						break;
					default:
						break;
				}
				break;
			case 14:
				if (entities[i][5] == 0)
				{
					// The sign of a fresh random number picks one of two body frames on every
					// draw.
					if (random.nextInt() < 0)
					{
						drawSprite(graphics, sprites[1], drawX, drawY - 22, 0, 47, 22, 22, false);
					}
					else
					{
						drawSprite(graphics, sprites[1], drawX, drawY - 21, 0, 79, 24, 21, false);
					}
					// The carried item comes from [11]: kinds 0–2 use frameRects, 3 uses the first
					// enemy sheet and 4 a fixed region.
					if (entities[i][11] < 3)
					{
						drawSprite(graphics, sprites[1], drawX + 7, drawY - 16, frameRects[entities[i][11]][0], frameRects[entities[i][11]][1], frameRects[entities[i][11]][2],
								frameRects[entities[i][11]][3], false);
					}
					if (entities[i][11] == 3)
					{
						drawSprite(graphics, tileImages[0], drawX + 3, drawY - 18, 0, 0, 14, 14, false);
					}
					if (entities[i][11] == 4)
					{
						drawSprite(graphics, sprites[1], drawX + 7, drawY - 15, 44, 89, 8, 8, false);
					}
					break;
				}
				if (entities[i][5] == 1)
				{
					drawSprite(graphics, sprites[1], drawX, drawY - 12, 25, 88, 13, 11, false);
				}
				break;
			default:
				// Same overlay rule as the type 8 default case.
				if (entities[i][8] > 0)
				{
					int snowStage = entities[i][8] / 40;
					if (snowStage > 3)
					{
						snowStage = 3;
					}
					if (snowStage < 3)
					{
						drawSprite(graphics, tileImages[entities[i][4]], drawX, drawY - srcHeight, srcX, srcY, srcWidth, srcHeight, false);
					}
					drawSprite(graphics, sprites[1], drawX, drawY - frameData[1][2][snowStage][3], frameData[1][2][snowStage][0], frameData[1][2][snowStage][1], frameData[1][2][snowStage][2],
							frameData[1][2][snowStage][3], false);
					break;
				}
				drawSprite(graphics, tileImages[entities[i][4]], drawX, drawY - srcHeight, srcX, srcY, srcWidth, srcHeight, false);
				break;
		}
	}

/*
 * Draws, animates and steps the per-entity state machines of a game whose entities are rows of the
 * shared entities table. Column 0 picks the kind, 1 and 2 hold x and y in 8.8 fixed point, 5 is
 * the animation state and 6 is the frame index into frameData[kind][state]. drawEntity reads a row
 * and blits its frameData rectangle so the bottom sits on y. advanceFrame steps column 6, and
 * updateRollingSnowball, updateChaser and updateWanderer move rows and switch states, with changeState and
 * bounceDefeated as helpers that only act on an animation's last frame. flags, random, lives,
 * lifeGauge and beams are shared with the rest of the game, and setting column 0 to -1
 * removes an entity.
 */


/**
 * All fields are public and changed in place by the update methods, so every caller sees one
 * shared game state.
 */
    public int mode;

    /**
     * Draws one row, picking the image and any overlay from the kind in column 0 and aligning each
     * rectangle's bottom edge to the entity's y.
     */
    public void drawEntityMirrored(Graphics g, int idx) {
        // Column 5 can change without column 6 being reset, so a frame index past the current
        // state's list falls back to frame 0 instead of overrunning.
        int frame = entities[idx][6];
        if (frame >= frameData[entities[idx][0]][entities[idx][5]].length) {
            frame = 0;
        }
        // Drops the 8 fraction bits, e.g. 41984 >> 8 = 164, then the +1 on y gives 165. Sprites
        // are drawn at y - height, so their bottom row lands on that line.
        int x = entities[idx][1] >> 8;
        int y = (entities[idx][2] >> 8) + 1;
        byte sx = frameData[entities[idx][0]][entities[idx][5]][frame][0];
        byte sy = frameData[entities[idx][0]][entities[idx][5]][frame][1];
        byte sw = frameData[entities[idx][0]][entities[idx][5]][frame][2];
        byte sh = frameData[entities[idx][0]][entities[idx][5]][frame][3];
        switch (entities[idx][0]) {
            case 0:
                // While flags[6] counts down, even values skip drawing entity 0, so it flashes on
                // alternate ticks. With 40, for example, it is hidden at 40, 38, 36 and so on.
                if (flags[6] > 0 && flags[6] % 2 == 0) {
                    return;
                }
                drawSprite(g, charImages[0], x, y - sh, sx, sy, sw, sh, true);
                break;
            case 1:
                drawSprite(g, sprites[1], x, y - sh, sx, sy, sw, sh, false);
                break;
            case 2:
                drawSprite(g, sprites[1], x, y - sh, sx, sy, sw, sh, false);
                // Column 8 picks one of four overlay stages from frameData[1][2]: 95 / 40 = 2
                // selects stage 2, and anything from 120 up is capped at stage 3.
                if (entities[idx][8] > 0) {
                    int snowStage = entities[idx][8] / 40;
                    if (snowStage > 3) {
                        snowStage = 3;
                    }
                    drawSprite(g, sprites[1], x, y - frameData[1][2][snowStage][3],
                            frameData[1][2][snowStage][0], frameData[1][2][snowStage][1],
                            frameData[1][2][snowStage][2], frameData[1][2][snowStage][3], false);
                }
                break;
            case 8:
                switch (entities[idx][5]) {
                    // State 8 draws two pieces. The second piece uses state 12's rectangle at the
                    // same frame index and is offset 4 px right, so state 12 needs at least as
                    // many frames as state 8.
                    case 8:
                        drawSprite(g, altImages[entities[idx][4]], x, y - sh,
                                sx, sy, sw, sh, true);
                        drawSprite(g, altImages[entities[idx][4]], x + 4,
                                y - frameData[entities[idx][0]][12][frame][3],
                                frameData[entities[idx][0]][12][frame][0],
                                frameData[entities[idx][0]][12][frame][1],
                                frameData[entities[idx][0]][12][frame][2],
                                frameData[entities[idx][0]][12][frame][3], true);
                        break;
                    case 9:
                        drawSprite(g, altImages[entities[idx][4]], x + 4, y - sh,
                                sx, sy, sw, sh, true);
                        break;
                        // From stage 3 (column 8 >= 120) only the overlay is drawn and the base
                        // sprite is hidden.
                        default:
                            if (entities[idx][8] > 0) {
                                int snowStage = entities[idx][8] / 40;
                                if (snowStage > 3) {
                                    snowStage = 3;
                                }
                                if (snowStage < 3) {
                                    drawSprite(g, altImages[entities[idx][4]], x, y - sh, sx, sy, sw, sh, true);
                                }
                                drawSprite(g, sprites[1], x, y - frameData[1][2][snowStage][3], frameData[1][2][snowStage][0], frameData[1][2][snowStage][1], frameData[1][2][snowStage][2], frameData[1][2][snowStage][3], false);
                                break;
                            } else {
                                drawSprite(g, altImages[entities[idx][4]], x, y - sh, sx, sy, sw, sh, true);
                                break;
                            }
                }
                break;

            case 10:
                // A positive column 11 hides kind 10 completely.
                if (entities[idx][11] > 0) {
                    break;
                }
                switch (entities[idx][5]) {
                    case 0:
                        // In state 0, frames 4 and later switch from tileImages to the altImages
                        // sheet for the same index.
                        if (entities[idx][6] >= 4) {
                            drawSprite(g, altImages[entities[idx][4]], x, y - sh,
                                    sx, sy, sw, sh, true);
                        } else {
                            drawSprite(g, tileImages[entities[idx][4]], x, y - sh,
                                    sx, sy, sw, sh, false);
                        }
                        break;
                    case 1:
                        drawSprite(g, tileImages[entities[idx][4]], x, y - sh,
                                sx, sy, sw, sh, false);
                        // Column 10 modulo 4 cycles through four rectangles of effectFrames[4],
                        // drawn 9 px right and 7 px above the base line.
                        drawSprite(g, sprites[1], x + 9, y - 7,
                                effectFrames[4][entities[idx][10] % 4][0],
                                effectFrames[4][entities[idx][10] % 4][1],
                                effectFrames[4][entities[idx][10] % 4][2],
                                effectFrames[4][entities[idx][10] % 4][3], false);
                        break;
                }
                break;

            case 14:
                if (entities[idx][5] == 0) {
                    // The sign of a fresh random int chooses between two body rectangles on every
                    // draw, about half the time each, so the body flickers.
                    if (random.nextInt() < 0) {
                        drawSprite(g, sprites[1], x, y - 22, 0, 47, 22, 22, false);
                    } else {
                        drawSprite(g, sprites[1], x, y - 21, 0, 79, 24, 21, false);
                    }
                    // Column 11 selects the inner piece: 0 to 2 index frameRects, 3 draws a 14x14
                    // tile, 4 draws an 8x8 piece, and larger values draw none.
                    if (entities[idx][11] < 3) {
                        drawSprite(g, sprites[1], x + 7, y - 16,
                                frameRects[entities[idx][11]][0],
                                frameRects[entities[idx][11]][1],
                                frameRects[entities[idx][11]][2],
                                frameRects[entities[idx][11]][3], false);
                    }
                    if (entities[idx][11] == 3) {
                        drawSprite(g, tileImages[0], x + 3, y - 18, 0, 0, 14, 14, false);
                    }
                    if (entities[idx][11] == 4) {
                        drawSprite(g, sprites[1], x + 7, y - 15, 44, 89, 8, 8, false);
                    }
                } else {
                    drawSprite(g, sprites[1], x, y - 12, 25, 88, 13, 11, false);
                }
                break;

            // All other kinds use the same damage-stage rule as the default case of kind 8.
            default:
                if (entities[idx][8] > 0) {
                    int snowStage = entities[idx][8] / 40;
                    if (snowStage > 3) {
                        snowStage = 3;
                    }
                    if (snowStage < 3) {
                        drawSprite(g, altImages[entities[idx][4]], x, y - sh, sx, sy, sw, sh, true);
                    }
                    drawSprite(g, sprites[1], x, y - frameData[1][2][snowStage][3], frameData[1][2][snowStage][0], frameData[1][2][snowStage][1], frameData[1][2][snowStage][2], frameData[1][2][snowStage][3], false);
                    break;
                } else {
                    drawSprite(g, altImages[entities[idx][4]], x, y - sh, sx, sy, sw, sh, true);
                    break;
                }
        }
    }

    /**
     * Kind 14 never animates. Other kinds wrap to frame 0 after the last frame, except kind 7 in
     * state 6, which holds its last frame: with 4 frames the index goes 0, 1, 2, 3, 3.
     */
    public void advanceFrame(int idx) {
        if (entities[idx][0] == 14) {
            return;
        }
        entities[idx][6]++;
        if (entities[idx][6] >= frameData[entities[idx][0]][entities[idx][5]].length) {
            if (entities[idx][0] == 7 && entities[idx][5] == 6) {
                entities[idx][6] = frameData[entities[idx][0]][entities[idx][5]].length - 1;
            } else {
                entities[idx][6] = 0;
            }
        }
    }

    /**
     * Compares centre distances with half the summed sizes, inclusive, so touching edges count.
     * For x1=0, w1=10 and x2=10, w2=10 the centres are 5 and 15 and 10 <= 10 gives true. Odd sizes
     * truncate their halves.
     */
    public boolean overlaps(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        if (Math.abs(x1 + w1 / 2 - x2 - w2 / 2) <= (w1 + w2) / 2 && Math.abs(y1 + h1 / 2 - y2 - h2 / 2) <= (h1 + h2) / 2) {
            return true;
        }
        return false;
    }

    /**
     * True when the left edge x or the right edge x + w lies in [start, start + range], both ends
     * inclusive. For x=0, w=20, start=5, range=10 neither edge is inside, so the result is false
     * even though the span covers the range.
     */
    public boolean isInRange(int x, int w, int start, int range) {
        if (x >= start && x <= start + range ||
                x + w >= start && x + w <= start + range) {
            return true;
        }
        return false;
    }

    /**
     * Acts only while the current animation sits on its last frame. It first counts column 9 down,
     * and switches once the count is already negative: a delay of 0 becomes -1 on the first call
     * and switches on the second.
     */
    public void changeState(int idx, int newState, int newDelay, boolean flip) {
        if (entities[idx][6] < frameData[entities[idx][0]][entities[idx][5]].length - 1) {
            return;
        }
        if (entities[idx][9] >= 0) {
            entities[idx][9]--;
        } else {
            // On switching it restarts at frame 0, stores newDelay as the countdown for the next
            // change, and sets column 7 to 500, the starting value the falling code adds to.
            entities[idx][5] = newState;
            entities[idx][7] = 500;
            entities[idx][6] = 0;
            entities[idx][9] = newDelay;
            if (flip) {
                flipDirection(idx);
            }
        }
    }

    /**
     * Runs only on the last frame of the current animation. Each call moves the entity 900 to 1199
     * units (about 3.5 to 4.7 px) sideways and 700 to 999 units vertically, reversing at the
     * limits.
     */
    public void bounceDefeated(int idx, int newState) {
        if (entities[idx][6] >= frameData[entities[idx][0]][entities[idx][5]].length - 1) {
            if (entities[idx][3] == 1) {
                entities[idx][1] += 900 + Math.abs(random.nextInt() % 300);
                if ((entities[idx][1] >> 8) + frameData[entities[idx][0]][entities[idx][5]][entities[idx][6]][2] >= screenWidth) {
                    // Shift binds looser than subtraction, so this is (176 - width) << 8: a 16 px
                    // wide frame gives 160 << 8 = 40960, which keeps its right edge at 176.
                    entities[idx][1] = screenWidth - frameData[entities[idx][0]][entities[idx][5]][entities[idx][6]][2] << 8;
                    entities[idx][3] = 0;
                }
            } else {
                entities[idx][1] -= 900 + Math.abs(random.nextInt() % 300);
                if (entities[idx][1] < 0) {
                    entities[idx][1] = 0;
                    entities[idx][3] = 1;
                }
            }
            if (entities[idx][7] == 0) {
                entities[idx][2] -= 700 + Math.abs(random.nextInt() % 300);
                // Once the pixel y minus 32 drops below 50, y is set to 12800 (50 px) and column 7
                // flips so the next calls move down.
                if ((entities[idx][2] >> 8) - 32 < 50) {
                    entities[idx][2] = 12800;
                    entities[idx][7] = 1;
                }
            } else {
                entities[idx][2] += 700 + Math.abs(random.nextInt() % 300);
                // Past pixel 164, y is clamped to 41984 (exactly 164 << 8) and column 7 flips back
                // to moving up.
                if (entities[idx][2] >> 8 > 164) {
                    entities[idx][2] = 41984;
                    entities[idx][7] = 0;
                }
            }
            if (ballRolling) {
                return;
            }
            // Math.abs of a remainder by 100 gives 0 to 99, so each call keeps the state about 80%
            // of the time and switches to newState about 20% of the time.
            if (Math.abs(random.nextInt() % 100) < 80) {
                return;
            }
            entities[idx][5] = newState;
            entities[idx][6] = 0;
        }
    }

    /**
     * Steps the simpler state machine, using column 7 as vertical speed, column 8 as a countdown
     * and column 10 as a target y.
     */
    public void updateBonusCreature(int idx) {
        switch (entities[idx][5]) {
            case 0:
                // With column 11 set to 1, the entity descends by column 7 each call until it
                // reaches column 10, then walks in state 1 with the flag cleared.
                if (entities[idx][11] == 1) {
                    if (entities[idx][2] < entities[idx][10]) {
                        entities[idx][2] += entities[idx][7];
                    } else {
                        entities[idx][5] = 1;
                        entities[idx][6] = 0;
                        entities[idx][9] = 0;
                        entities[idx][11] = 0;
                    }
                }
                // While isUnsupported holds, y comes from nextFallY with column 7 as speed, and
                // the speed grows by 20 each call. If y minus 32 minus the frame height passes 143
                // (for example 192 - 32 - 16 = 144), y resets to 8192, which is 32 px.
                if (isUnsupported(idx)) {
                    entities[idx][2] = nextFallY(entities[idx][1], entities[idx][2], 15, entities[idx][7]);
                    entities[idx][7] += 20;
                    if ((entities[idx][2] >> 8) - 32 - frameData[entities[idx][0]][entities[idx][5]][entities[idx][6]][3] > PLAY_H) {
                        entities[idx][2] = 8192;
                    }
                } else {
                    entities[idx][5] = 1;
                    entities[idx][6] = 0;
                    entities[idx][9] = 0;
                }
                break;
            case 1:
                // Column 3 is the direction: 0 calls moveLeft and 1 calls moveRight, and a false
                // result flips the direction.
                if (entities[idx][3] == 0) {
                    if (!moveLeft(idx, speeds[entities[idx][0]])) {
                        flipDirection(idx);
                    }
                } else if (!moveRight(idx, speeds[entities[idx][0]])) {
                    flipDirection(idx);
                }
                // When isUnsupported becomes true during walking, it returns to state 0 with speed
                // 512 and frame 0.
                if (isUnsupported(idx)) {
                    entities[idx][5] = 0;
                    entities[idx][7] = 512;
                    entities[idx][6] = 0;
                }
                break;
            case 2:
                // State 2 lasts a single call: it turns the entity round and starts walking again.
                flipDirection(idx);
                entities[idx][5] = 1;
                entities[idx][6] = 0;
                break;
            case 3:
                // Keeps falling under the same rule as state 0 while column 8 counts down, then
                // walks in state 1.
                if (entities[idx][8] > 0) {
                    entities[idx][8]--;
                } else {
                    entities[idx][5] = 1;
                    entities[idx][6] = 0;
                }
                if (isUnsupported(idx)) {
                    entities[idx][2] = nextFallY(entities[idx][1], entities[idx][2], 15, entities[idx][7]);
                    entities[idx][7] += 20;
                    if ((entities[idx][2] >> 8) - 32 - frameData[entities[idx][0]][entities[idx][5]][entities[idx][6]][3] > PLAY_H) {
                        entities[idx][2] = 8192;
                    }
                }
                break;
            case 4:
                // Rises by twice column 7 each call until the pixel y is 32 or less, then removes
                // itself.
                if (entities[idx][2] >> 8 > 32) {
                    entities[idx][2] -= entities[idx][7] << 1;
                } else {
                    entities[idx][0] = -1;
                }
                break;
        }
    }

    /**
     * Updates a walking entity: it keeps entity 0 attached if carried, lets it fall, walks it, and
     * removes it after 15 reversals or a blocked move at y 163.
     */
    public void updateRollingSnowball(int idx) {
        // On stage 18, an entity below y 163 at x < 33 or x > 99 leaves at once and raises the
        // matching beams counter. Positions in between carry on normally.
        if (stage == 18 && entities[idx][2] >> 8 > 163) {
            if (entities[idx][1] >> 8 < 33) {
                entities[idx][0] = -1;
                beams[0][0]++;
                return;
            } else if (entities[idx][1] >> 8 > 99) {
                entities[idx][0] = -1;
                beams[1][0]++;
                return;
            }
        }
        // The carried entity 0 is kept 512 units (2 px) left of and above this entity, before this
        // entity moves this call.
        if (idx == flags[5]) {
            entities[0][2] = entities[idx][2] - 512;
            entities[0][1] = entities[idx][1] - 512;
        }
        if (isUnsupported(idx)) {
            entities[idx][2] = nextFallY(entities[idx][1], entities[idx][2], 15, entities[idx][7]);
            entities[idx][7] += 20;
            if ((entities[idx][2] >> 8) - 32 - frameData[entities[idx][0]][entities[idx][5]][entities[idx][6]][3] > PLAY_H) {
                entities[idx][2] = 8192;
            }
        }
        if (entities[idx][3] == 0) {
            if (!moveLeft(idx, speeds[entities[idx][0]])) {
                // A blocked move at pixel y exactly 163 removes the entity. Any other blocked move
                // just reverses it and adds one to its reversal count in column 8.
                if (entities[idx][2] >> 8 == 163) {
                    entities[idx][0] = -1;
                    if (state == 9) {
                        lifeGauge++;
                    }
                    if (lifeGauge == 5) {
                        lives++;
                        lifeGauge = 0;
                    }
                    // If this entity carried entity 0, entity 0 is dropped at its spot in state 3
                    // with a 40-tick blink, and flags[5] is cleared.
                    if (idx == flags[5]) {
                        entities[0][2] = entities[idx][2];
                        entities[0][1] = entities[idx][1];
                        entities[0][5] = 3;
                        entities[0][6] = 0;
                        flags[6] = 40;
                        flags[5] = -1;
                    }
                    // Outside stages 6, 13 and 18 the level-clear check runs and the method
                    // returns. On those stages execution continues, so the removed row is still
                    // reversed and counted.
                    if (stage != 6 && stage != 13 && stage != 18) {
                        checkLevelClear();
                        return;
                    }
                }
                entities[idx][3] = 1;
                entities[idx][8]++;
            }
        } else if (!moveRight(idx, speeds[entities[idx][0]])) {
            if (entities[idx][2] >> 8 == 163) {
                entities[idx][0] = -1;
                if (state == 9) {
                    lifeGauge++;
                }
                if (lifeGauge == 5) {
                    lives++;
                    lifeGauge = 0;
                }
                if (idx == flags[5]) {
                    entities[0][2] = entities[idx][2];
                    entities[0][1] = entities[idx][1];
                    entities[0][5] = 3;
                    entities[0][6] = 0;
                    flags[6] = 40;
                    flags[5] = -1;
                }
                if (stage != 6 && stage != 13 && stage != 18) {
                    checkLevelClear();
                    return;
                }
            }
            entities[idx][3] = 0;
            entities[idx][8]++;
        }
        // Fifteen reversals remove the entity with the same life, carry-release and level-clear
        // bookkeeping as a removal at y 163.
        if (entities[idx][8] >= 15) {
            if (state == 9) {
                lifeGauge++;
            }
            if (lifeGauge == 5) {
                lives++;
                lifeGauge = 0;
            }
            entities[idx][0] = -1;
            if (idx == flags[5]) {
                entities[0][2] = entities[idx][2];
                entities[0][1] = entities[idx][1];
                entities[0][5] = 3;
                entities[0][6] = 0;
                flags[6] = 40;
                flags[5] = -1;
            }
            if (stage != 6 && stage != 13 && stage != 18) {
                checkLevelClear();
            }
        }
    }

    /**
     * Runs the chaser's ten states: 0 walk, 1 and 7 jump, 2 fall, 3 countdown, 4 and 6 recover, 5
     * pause, 8 bounce, and 9 respawn.
     */
    public void updateChaser(int idx) {
        switch (entities[idx][5]) {
            case 0:
                // Jumps when it is lower on screen than entity 0, entity 0 is not in state 3 or 4,
                // and canJumpUp agrees. The rest of state 0 still runs this call, so a later
                // state assignment overrides the jump.
                if (entities[idx][2] >> 8 > entities[0][2] >> 8 && entities[0][5] != 3 && entities[0][5] != 4 && canJumpUp(idx)) {
                    entities[idx][5] = 1;
                    entities[idx][6] = 0;
                    entities[idx][9] = 7;
                }
                if (entities[idx][3] == 0) {
                    if (!moveLeft(idx, speeds[entities[idx][0]])) {
                        // A blocked move leads to state 7 (hop forward, delay 8) when
                        // hasLedgeAhead is true, and otherwise to state 6 (turn, delay 4).
                        if (hasLedgeAhead(idx)) {
                            entities[idx][5] = 7;
                            entities[idx][6] = 0;
                            entities[idx][9] = 8;
                        } else {
                            entities[idx][5] = 6;
                            entities[idx][6] = 0;
                            entities[idx][9] = 4;
                        }
                    }
                } else if (!moveRight(idx, speeds[entities[idx][0]])) {
                    if (hasLedgeAhead(idx)) {
                        entities[idx][5] = 7;
                        entities[idx][6] = 0;
                        entities[idx][9] = 8;
                    } else {
                        entities[idx][5] = 6;
                        entities[idx][6] = 0;
                        entities[idx][9] = 4;
                    }
                }
                if (isUnsupported(idx)) {
                    entities[idx][5] = 2;
                    entities[idx][7] = 500;
                    entities[idx][6] = 0;
                }
                break;
            case 1:
                // Rises 765 units, just under 3 px, every call until changeState moves it to
                // falling state 2 at the end of the animation.
                entities[idx][2] -= 765;
                changeState(idx, 2, 0, false);
                break;
            case 2:
                if (isUnsupported(idx)) {
                    entities[idx][2] = nextFallY(entities[idx][1], entities[idx][2], 15, entities[idx][7]);
                    entities[idx][7] += 20;
                    if ((entities[idx][2] >> 8) - 32 - frameData[entities[idx][0]][entities[idx][5]][entities[idx][6]][3] > PLAY_H) {
                        entities[idx][2] = 8192;
                    }
                } else {
                    // Landing switches to pause state 5 with a countdown of 6.
                    entities[idx][5] = 5;
                    entities[idx][6] = 0;
                    entities[idx][9] = 6;
                }
                break;
            case 3:
                if (entities[idx][8] > 0) {
                    entities[idx][8]--;
                } else {
                    entities[idx][5] = 4;
                    entities[idx][6] = 0;
                    entities[idx][9] = 5;
                }
                if (isUnsupported(idx)) {
                    entities[idx][2] = nextFallY(entities[idx][1], entities[idx][2], 15, entities[idx][7]);
                    entities[idx][7] += 20;
                    if ((entities[idx][2] >> 8) - 32 - frameData[entities[idx][0]][entities[idx][5]][entities[idx][6]][3] > PLAY_H) {
                        entities[idx][2] = 8192;
                    }
                }
                break;
            case 4:
                changeState(idx, 0, 0, false);
                break;
            case 5:
                // Replays its animation while counting column 9 down, resetting the frame itself.
                // With 6 it plays eight times (6 to -1, then one more pass) before walking again.
                if (entities[idx][6] >= frameData[entities[idx][0]][entities[idx][5]].length - 1) {
                    if (entities[idx][9] >= 0) {
                        entities[idx][9]--;
                    } else {
                        entities[idx][5] = 0;
                    }
                    entities[idx][6] = 0;
                }
                break;
            case 6:
                changeState(idx, 0, 0, true);
                break;
            case 7:
                // Same rise as state 1 plus 200 units sideways in the facing direction, so blocked
                // chasers hop over the obstacle.
                entities[idx][2] -= 765;
                changeState(idx, 2, 0, false);
                if (entities[idx][3] == 0) {
                    entities[idx][1] -= 200;
                } else {
                    entities[idx][1] += 200;
                }
                break;
            case 8:
                bounceDefeated(idx, 9);
                break;
            case 9:
                // On the last frame, each call has about a 20% chance to remove the entity and
                // spawn a new enemy 15 px above it, in pixel coordinates.
                if (entities[idx][6] >= frameData[entities[idx][0]][entities[idx][5]].length - 1 && Math.abs(random.nextInt() % 100) >= 80) {
                    entities[idx][0] = -1;
                    dropRandomPickup(entities[idx][1] >> 8, (entities[idx][2] >> 8) - 15, chainCount);
                }
                break;
        }
    }

    /**
     * Follows the same state table as updateChaser, but walking adds random turns and pauses, and
     * the pause flips direction instead of counting down.
     */
    public void updateWanderer(int idx) {
        switch (entities[idx][5]) {
            case 0:
                if (entities[idx][2] >> 8 > entities[0][2] >> 8 && entities[0][5] != 3 && entities[0][5] != 4 && canJumpUp(idx)) {
                    entities[idx][5] = 1;
                    entities[idx][6] = 0;
                    entities[idx][9] = 7;
                }
                // Each call where isGapAhead is true flips the direction about half the time.
                // Otherwise there is roughly a 2% chance to enter pause state 5.
                if (isGapAhead(idx)) {
                    if (Math.abs(random.nextInt() % 2) == 0) {
                        flipDirection(idx);
                    }
                } else if (Math.abs(random.nextInt() % 100) < 2) {
                    entities[idx][5] = 5;
                    entities[idx][6] = 0;
                    entities[idx][9] = 6;
                }
                if (entities[idx][3] == 0) {
                    if (!moveLeft(idx, speeds[entities[idx][0]])) {
                        if (hasLedgeAhead(idx)) {
                            entities[idx][5] = 7;
                            entities[idx][6] = 0;
                            entities[idx][9] = 8;
                        } else {
                            entities[idx][5] = 6;
                            entities[idx][6] = 0;
                            entities[idx][9] = 4;
                        }
                    }
                } else if (!moveRight(idx, speeds[entities[idx][0]])) {
                    if (hasLedgeAhead(idx)) {
                        entities[idx][5] = 7;
                        entities[idx][6] = 0;
                        entities[idx][9] = 8;
                    } else {
                        entities[idx][5] = 6;
                        entities[idx][6] = 0;
                        entities[idx][9] = 4;
                    }
                }
                if (isUnsupported(idx)) {
                    entities[idx][5] = 2;
                    entities[idx][7] = 500;
                    entities[idx][6] = 0;
                }
                break;
            case 1:
                entities[idx][2] -= 765;
                changeState(idx, 2, 0, false);
                break;
            case 2:
                if (isUnsupported(idx)) {
                    entities[idx][2] = nextFallY(entities[idx][1], entities[idx][2], 15, entities[idx][7]);
                    entities[idx][7] += 20;
                    if ((entities[idx][2] >> 8) - 32 - frameData[entities[idx][0]][entities[idx][5]][entities[idx][6]][3] > PLAY_H) {
                        entities[idx][2] = 8192;
                    }
                } else {
                    entities[idx][5] = 5;
                    entities[idx][6] = 0;
                    entities[idx][9] = 6;
                }
                break;
            case 3:
                if (entities[idx][8] > 0) {
                    entities[idx][8]--;
                } else {
                    entities[idx][5] = 4;
                    entities[idx][6] = 0;
                    entities[idx][9] = 5;
                }
                if (isUnsupported(idx)) {
                    entities[idx][2] = nextFallY(entities[idx][1], entities[idx][2], 15, entities[idx][7]);
                    entities[idx][7] += 20;
                    if ((entities[idx][2] >> 8) - 32 - frameData[entities[idx][0]][entities[idx][5]][entities[idx][6]][3] > PLAY_H) {
                        entities[idx][2] = 8192;
                    }
                }
                break;
            case 4:
                changeState(idx, 0, 0, false);
                break;
            case 5:
                // Flips on every call made while the frame is 2 or 5, so one pass normally turns
                // the entity twice and leaves it facing as before.
                if (entities[idx][6] == 2 || entities[idx][6] == 5) {
                    flipDirection(idx);
                }
                // A single pass of the animation ends the pause. Column 9 is set on entry but
                // never read here.
                if (entities[idx][6] >= frameData[entities[idx][0]][entities[idx][5]].length - 1) {
                    entities[idx][5] = 0;
                    entities[idx][6] = 0;
                }
                break;
            case 6:
                changeState(idx, 0, 0, true);
                break;
            case 7:
                entities[idx][2] -= 765;
                changeState(idx, 2, 0, false);
                if (entities[idx][3] == 0) {
                    entities[idx][1] -= 200;
                } else {
                    entities[idx][1] += 200;
                }
                break;
            case 8:
                bounceDefeated(idx, 9);
                break;
            case 9:
                if (entities[idx][6] >= frameData[entities[idx][0]][entities[idx][5]].length - 1 && Math.abs(random.nextInt() % 100) >= 80) {
                    entities[idx][0] = -1;
                    dropRandomPickup(entities[idx][1] >> 8, (entities[idx][2] >> 8) - 15, chainCount);
                }
                break;
        }
    }


/*
 * Runs one tick of behaviour for each kind of enemy. Each update method reads the entity's row in
 * entities, switches on its state in column 5, and writes back position, direction, state and
 * counters. Walking goes through moveLeft/moveRight with the per-type step from speeds. A true
 * isUnsupported switches the entity into a falling state, where nextFallY produces the new y
 * from a speed in column 7 that starts at 500 and grows by 20 each tick. Many states advance only
 * once column 6 reaches the last frame index in frameData; these methods reset column 6 to 0 but
 * never increment it. Entity 0 is the target that hunters, bosses and soldiers steer by, attacks
 * are spawned through addHazard into hazards, and an entity is finished by setting its type in
 * column 0 to -1.
 */

	/**
	 * Walks an entity back and forth and jumps when its pixel y exceeds column 10 and canJumpUp
	 * allows. When a move is refused it turns around and shoots, and it falls when isUnsupported
	 * reports true. Column 11 counts those isUnsupported hits: odd hits only turn the entity
	 * around, and even hits start a fall. The type in column 0 indexes speeds and frameData, so it
	 * must be 0..14.
	 */
	public void updateBasic(int index) {
        switch (entities[index][5]) {
            case 0: // Moving
                // No break follows this switch to the jump state, so the move and the isUnsupported
                // check below still run in the same tick and can overwrite it; a refused move
                // right after this sets state 5 instead.
                if (entities[index][2] >> 8 > entities[index][10] && canJumpUp(index)) {
                    entities[index][5] = 1;
                    entities[index][6] = 0;
                    entities[index][9] = 7;
                }

                // Direction 0 walks with moveLeft and direction 1 with moveRight, each given the
                // type's step from speeds. A false result starts the turn-and-shoot sequence
                // through state 5.
                if (entities[index][3] == 0) {
                    if (!moveLeft(index, speeds[entities[index][0]])) {
                        entities[index][5] = 5;
                        entities[index][6] = 0;
                        entities[index][9] = 4;
                    }
                } else if (!moveRight(index, speeds[entities[index][0]])) {
                    entities[index][5] = 5;
                    entities[index][6] = 0;
                    entities[index][9] = 4;
                }

                // Column 11 increments on every true isUnsupported. A count of 1 flips direction
                // and keeps walking, 2 starts a fall with speed 500, 3 flips again, and so on.
                if (isUnsupported(index)) {
                    entities[index][11]++;
                    if (entities[index][11] % 2 == 1) {
                        flipDirection(index);
                    } else {
                        entities[index][5] = 2;
                        entities[index][7] = 500;
                        entities[index][6] = 0;
                    }
                }
                break;
            case 1:
                // Lifts the entity by 765 fixed-point units, just under 3 pixels (765 / 256 ≈
                // 2.99), then hands over to changeState with 2, the falling state, as the target.
                entities[index][2] -= 765;
                changeState(index, 2, 0, false);
                break;
            case 2: // Land check
                if (isUnsupported(index)) {
                    // nextFallY turns the current x, the current y, the constant 15 and the
                    // speed in column 7 into the new fixed-point y. The speed then grows by 20 per
                    // tick, so the fall accelerates from 500 to 520, then 540 and onward.
                    int newY = nextFallY(entities[index][1], entities[index][2], 15, entities[index][7]);
                    entities[index][2] = newY;
                    entities[index][7] += 20;
                    // Bottom limit: the pixel y minus 32 minus byte 3 of the current frame must
                    // not exceed 143. For example, a y of 200 px with byte 3 = 10 gives 158, so
                    // the entity is put back at y = 32 px (32 << 8 = 8192).
                    if ((newY >> 8) - 32 - frameData[entities[index][0]][entities[index][5]][entities[index][6]][3] > PLAY_H) {
                        entities[index][2] = 32 << 8;
                    }
                } else {
                    // Once isUnsupported is false the fall ends and walking resumes from frame 0.
                    // Column 7 keeps its value and is reset to 500 only when the next fall starts.
                    entities[index][5] = 0;
                    entities[index][6] = 0;
                }
                break;
            case 3: // Hit/Recovery
                // Column 8 is a countdown in ticks; at 0 the entity moves to state 4 with column 9
                // = 10. The fall code below runs while it counts, so a hit entity still drops.
                if (entities[index][8] > 0) {
                    entities[index][8]--;
                } else {
                    entities[index][5] = 4;
                    entities[index][6] = 0;
                    entities[index][9] = 10;
                }

                if (isUnsupported(index)) {
                    int newY = nextFallY(entities[index][1], entities[index][2], 15, entities[index][7]);
                    entities[index][2] = newY;
                    entities[index][7] += 20;
                    if ((newY >> 8) - 32 - frameData[entities[index][0]][entities[index][5]][entities[index][6]][3] > PLAY_H) {
                        entities[index][2] = 32 << 8;
                    }
                }
                break;
            case 4:
                changeState(index, 0, 0, false);
                break;
            case 5:
                // Lasts a single tick. It turns the entity around and arms the shot state with
                // column 9 = 8, so the shot goes out facing opposite to the move that was refused.
                entities[index][5] = 6;
                entities[index][9] = 8;
                entities[index][6] = 0;
                flipDirection(index);
                break;
            case 6: // Wait, then attack
                // Waits until column 6 reaches the last frame index for this type and state, then
                // counts column 9 down once per tick. Starting at 8, it spends nine ticks on the
                // last frame (8 down to -1), and the tenth tick fires.
                if (entities[index][6] >= frameData[entities[index][0]][entities[index][5]].length - 1) {
                    if (entities[index][9] < 0) {
                        if (entities[index][3] == 0) {
                            // The effect starts 7.5 px up (1920 / 256). When facing right it also
                            // starts 15 px further right (3840 = 15 << 8). The last argument is
                            // the facing direction.
                            addHazard(1, entities[index][1], entities[index][2] - 1920, 0);
                        } else {
                            addHazard(1, entities[index][1] + 3840, entities[index][2] - 1920, 1);
                        }
                        entities[index][5] = 0;
                        entities[index][6] = 0;
                    } else {
                        entities[index][9]--;
                    }
                }
                break;
            case 7:
                // bounceDefeated is given 8, the number of the removal state handled just below.
                bounceDefeated(index, 8);
                break;
            case 8: // Final
                // After the last frame, each tick rolls 0..99 and only 80..99 succeed, a 20%
                // chance, so removal comes after a random number of ticks. dropRandomPickup gets the
                // pixel position raised by 15 px, plus chainCount.
                if (entities[index][6] >= frameData[entities[index][0]][entities[index][5]].length - 1 && Math.abs(random.nextInt() % 100) >= 80) {
                    entities[index][0] = -1;
                    dropRandomPickup(entities[index][1] >> 8, (entities[index][2] >> 8) - 15, chainCount);
                }
                break;
        }
    }

    /**
     * Moves an entity in one direction until a move is refused, then either frees its slot at or
     * below pixel y 162 or turns it around. It also removes the entity outright when a fall passes
     * the bottom limit. Here frameData is read only in those bottom-limit checks, never for
     * timing.
     */
    public void updateEscaping(int index) {
        switch (entities[index][5]) {
            case 0: // Fleeing
                if (entities[index][3] == 0) {
                    if (!moveLeft(index, speeds[entities[index][0]])) {
                        // Checks pixel y, not x. A refused move at or below 162 px frees the slot,
                        // and the break skips the isUnsupported check so nothing more touches the
                        // row this tick.
                        if (entities[index][2] >> 8 >= 162) { // Off screen check
                            entities[index][0] = -1; // Despawn
                            break;
                        } else {
                            // Otherwise state 4 flips the direction on the next tick and resumes
                            // fleeing.
                            entities[index][5] = 4;
                            entities[index][6] = 0;
                        }
                    }
                } else if (!moveRight(index, speeds[entities[index][0]])) {
                    if (entities[index][2] >> 8 >= 162) {
                        entities[index][0] = -1;
                        break;
                    } else {
                        entities[index][5] = 4;
                        entities[index][6] = 0;
                    }
                }

                if (isUnsupported(index)) {
                    entities[index][5] = 1;
                    entities[index][7] = 500;
                    entities[index][6] = 0;
                }
                break;
            case 1: // Falling
                if (isUnsupported(index)) {
                    int newY = nextFallY(entities[index][1], entities[index][2], 15, entities[index][7]);
                    entities[index][2] = newY;
                    entities[index][7] += 20;
                    // Here passing the bottom limit frees the slot instead of wrapping back to y =
                    // 32 px as the walkers do.
                    if ((newY >> 8) - 32 - frameData[entities[index][0]][entities[index][5]][entities[index][6]][3] > PLAY_H) {
                        entities[index][0] = -1;
                    }
                } else {
                    entities[index][5] = 0;
                    entities[index][6] = 0;
                }
                break;
            case 2: // Hit
                // The hit countdown in column 8 returns straight to fleeing, with no recovery
                // state in between.
                if (entities[index][8] > 0) {
                    entities[index][8]--;
                } else {
                    entities[index][5] = 0;
                    entities[index][6] = 0;
                }

                if (isUnsupported(index)) {
                    int newY = nextFallY(entities[index][1], entities[index][2], 15, entities[index][7]);
                    entities[index][2] = newY;
                    entities[index][7] += 20;
                    if ((newY >> 8) - 32 - frameData[entities[index][0]][entities[index][5]][entities[index][6]][3] > PLAY_H) {
                        entities[index][2] = 32 << 8;
                    }
                }
                break;
            case 3:
                // Scripted entry. While the pixel x is at least column 11 it moves left 800 units
                // (3.125 px) per tick, then moves down 800 per tick until the pixel y reaches
                // column 10, then hands over to fleeing.
                if (entities[index][1] >> 8 >= entities[index][11]) {
                    entities[index][1] -= 800; // Move left
                } else if (entities[index][2] >> 8 < entities[index][10]) {
                    entities[index][2] += 800; // Move down
                    // Clamps the overshoot. With column 10 = 100 and y at 99.5 px (25472), adding
                    // 800 gives about 102.6 px, so y is set to exactly 100 << 8 = 25600.
                    if (entities[index][2] >> 8 > entities[index][10]) {
                        entities[index][2] = entities[index][10] << 8;
                    }
                    if ((entities[index][2] >> 8) - 32 - frameData[entities[index][0]][entities[index][5]][entities[index][6]][3] > PLAY_H) {
                        entities[index][0] = -1;
                        break;
                    }
                } else {
                    entities[index][5] = 0;
                    entities[index][6] = 0;
                }
                break;
            case 4:
                flipDirection(index);
                entities[index][5] = 0;
                entities[index][6] = 0;
                break;
            case 5: // Final Death
                // The slot is freed first, but columns 1 and 2 are still read below to place the
                // drop.
                entities[index][0] = -1;
                if (stage == 6) {
                    int itemKind = 0;
                    // A chance of 0..29 picks itemKind 0..2, 30..59 picks 4..6, and 60..99 drops
                    // nothing. For example, chance 45 with a second roll of 2 gives itemKind 6.
                    // The value 3 is never chosen.
                    int chance = Math.abs(random.nextInt() % 100);
                    if (chance < 30) {
                        itemKind = Math.abs(random.nextInt() % 3);
                    } else if (chance < 60) {
                        itemKind = 4 + Math.abs(random.nextInt() % 3);
                    }

                    if (chance < 60) {
                        // addPickup is given pixel coordinates, 15 px above the entity, with 200
                        // as its last argument; the addHazard calls in this class are given
                        // fixed-point ones.
                        addPickup(entities[index][1] >> 8, (entities[index][2] >> 8) - 15, itemKind, 200);
                    }
                }
                break;
        }
    }

    
    /**
     * Chases entity 0. While its pixel y is at least entity 0's, it patrols and jumps when
     * canJumpUp allows. While entity 0's pixel y is larger, it remembers entity 0's x in column
     * 10 and walks toward it. Reaching that x starts an attack, and the effect's slot index stays
     * in column 11 until the effect is gone.
     */
    public void updateHunter(int index) {
        switch (entities[index][5]) {
            case 0:
                if (entities[index][2] >> 8 >= entities[0][2] >> 8) {
                    if (canJumpUp(index)) {
                        // Column 10 = -1 means no remembered target, so when the chase branch runs
                        // again the hunter re-aims from scratch.
                        entities[index][10] = -1;
                        entities[index][5] = 1;
                        entities[index][6] = 0;
                        entities[index][9] = 7;
                        
                    } else {
                        if (entities[index][3] == 0) {
                            if (!moveLeft(index, speeds[entities[index][0]])) {
                                flipDirection(index);
                            }
                        } else if (!moveRight(index, speeds[entities[index][0]])) {
                            flipDirection(index);
                        }

                        if (isUnsupported(index)) {
                            entities[index][5] = 2;
                            entities[index][7] = 500;
                            entities[index][6] = 0;
                        }
                    }
                } else {
                    if (entities[index][10] == -1) {
                        // Faces left (0) when the hunter's x is at or right of entity 0's x, and
                        // right otherwise. It stores entity 0's full fixed-point x as the target.
                        if (entities[index][1] >= entities[0][1]) {
                            entities[index][3] = 0;
                        } else {
                            entities[index][3] = 1;
                        }
                        entities[index][10] = entities[0][1];
                    } else {
                        // When isGapAhead is true and isEmptyAbove is false, the hunter turns. If
                        // it then faces toward entity 0 (left with entity 0 to its left, or right
                        // with entity 0 to its right), the target is dropped so it is re-read next
                        // tick.
                        if (isGapAhead(index) && !isEmptyAbove(index)) {
                            flipDirection(index);
                            if (entities[index][3] == 0 && entities[index][1] > entities[0][1] || entities[index][3] == 1 && entities[index][1] < entities[0][1]) {
                                entities[index][10] = -1;
                            }
                        }

                        if (entities[index][3] == 0) {
                            // A refused move becomes a jump when canJumpUp allows, and a turn
                            // otherwise.
                            if (!moveLeft(index, speeds[entities[index][0]])) {
                                if (canJumpUp(index)) {
                                    entities[index][5] = 1;
                                    entities[index][9] = 7;
                                    entities[index][6] = 0;
                                } else {
                                    flipDirection(index);
                                }
                            }
                        } else if (!moveRight(index, speeds[entities[index][0]])) {
                            if (canJumpUp(index)) {
                                entities[index][5] = 1;
                                entities[index][9] = 7;
                                entities[index][6] = 0;
                            } else {
                                flipDirection(index);
                            }
                        }

                        // Attacks once the remembered x lies strictly inside the 15 px to the
                        // right of the hunter's x (3840 = 15 << 8). With the hunter at 100 px, a
                        // target at 110 px qualifies and one at 115 px does not.
                        if (entities[index][1] < entities[index][10] && entities[index][1] + 3840 > entities[index][10]) {
                            entities[index][5] = 6;
                            entities[index][6] = 0;
                        }

                        // Checked last, so a fall overrides a jump or attack chosen above in the
                        // same tick.
                        if (isUnsupported(index)) {
                            entities[index][5] = 2;
                            entities[index][7] = 500;
                            entities[index][6] = 0;
                        }
                    }
                }
                break;
            case 1:
                entities[index][2] -= 765;
                changeState(index, 2, 0, false);
                break;
            case 2:
                if (isUnsupported(index)) {
                    int newY = nextFallY(entities[index][1], entities[index][2], 15, entities[index][7]);
                    entities[index][2] = newY;
                    entities[index][7] += 20;
                    if ((newY >> 8) - 32 - frameData[entities[index][0]][entities[index][5]][entities[index][6]][3] > PLAY_H) {
                        entities[index][2] = 32 << 8;
                    }
                } else {
                    entities[index][5] = 0;
                    entities[index][6] = 0;
                }
                break;
            case 3: // Stunned
                if (entities[index][8] > 0) {
                    entities[index][8]--;
                } else {
                    entities[index][5] = 4;
                    entities[index][6] = 0;
                    entities[index][9] = 10;
                }

                if (isUnsupported(index)) {
                    int newY = nextFallY(entities[index][1], entities[index][2], 15, entities[index][7]);
                    entities[index][2] = newY;
                    entities[index][7] += 20;
                    if ((newY >> 8) - 32 - frameData[entities[index][0]][entities[index][5]][entities[index][6]][3] > PLAY_H) {
                        entities[index][2] = 32 << 8;
                    }
                }
                break;
            case 4:
                changeState(index, 0, 0, false);
                break;
            case 5:
                // A refused move does not lead to a shot here; state 5 only flips and resumes
                // walking.
                entities[index][5] = 0;
                entities[index][6] = 0;
                flipDirection(index);
                break;
            case 6: // Attack, waits until the spawned effect is gone
                // Column 11 must be -1 on entry for the effect to spawn, and it spawns only once.
                // Column 11 then holds the index that addHazard returns; the effect is placed at y
                // minus 15 px.
                if (entities[index][11] == -1) {
                    entities[index][11] = addHazard(2, entities[index][1], entities[index][2] - 3840, 0);
                }

                // Finishes only after the last frame and once the effect is over, meaning a
                // negative index from addHazard or a negative column 0 in its slot. Columns 10 and
                // 11 both go back to -1 so the next attack can spawn again.
                if (entities[index][6] >= frameData[entities[index][0]][entities[index][5]].length - 1 && (entities[index][11] < 0 || hazards[entities[index][11]][0] < 0)) {
                    entities[index][10] = -1;
                    entities[index][5] = 0;
                    entities[index][6] = 0;
                    entities[index][11] = -1;
                }
                break;
            case 7:
                bounceDefeated(index, 8);
                break;
            case 8:
                if (entities[index][6] >= frameData[entities[index][0]][entities[index][5]].length - 1 && Math.abs(random.nextInt() % 100) >= 80) {
                    entities[index][0] = -1;
                    dropRandomPickup(entities[index][1] >> 8, (entities[index][2] >> 8) - 15, chainCount);
                }
                break;
        }
    }

    /**
     * Walks on a budget kept in column 10, in the same units as speeds. When the budget runs out
     * it rolls one of four actions: a forward shot, a jump, a multi-state sequence that ends with
     * a homing dash toward entity 0, or another walk. States 10 and 11 handle removal as the other
     * walkers do.
     */
    public void updateDasher(int index) {
        switch (entities[index][5]) {
            case 0: // Walk, then pick the next action at random
                if (entities[index][10] <= 0) {
                    // The roll is 0..59. 0..19 (a third) shoots and grants a 4096 budget, 20..29
                    // jumps if canJumpUp allows, 30..49 starts the 7-8-9 sequence with budget
                    // 1280, and 50..59 simply walks again with 6144.
                    int action = Math.abs(random.nextInt() % 60);
                    if (action <= 19) {
                        entities[index][5] = 6;
                        entities[index][6] = 0;
                        entities[index][10] = 4096;
                        
                    } else if (action <= 29) {
                        // If canJumpUp is false nothing changes and the budget stays at or
                        // below 0, so the roll repeats next tick.
                        if (canJumpUp(index)) {
                            entities[index][5] = 1;
                            entities[index][6] = 0;
                            entities[index][9] = 7;
                        }
                    } else if (action <= 49) {
                        entities[index][5] = 7;
                        entities[index][6] = 0;
                        entities[index][9] = 10;
                        entities[index][11] = 0;
                        entities[index][10] = 1280;
                    } else {
                        entities[index][10] = 6144;
                    }
                } else {
                    if (entities[index][3] == 0) {
                        if (moveLeft(index, speeds[entities[index][0]])) {
                            // Only successful moves spend the budget. With a step of 500 and a
                            // budget of 6144, twelve moves leave 144 and the thirteenth goes to
                            // -356, so the roll comes on the following tick. Refused moves flip
                            // without spending.
                            entities[index][10] -= speeds[entities[index][0]];
                        } else {
                            flipDirection(index);
                        }
                    } else if (moveRight(index, speeds[entities[index][0]])) {
                        entities[index][10] -= speeds[entities[index][0]];
                    } else {
                        flipDirection(index);
                    }

                    if (isUnsupported(index)) {
                        entities[index][5] = 2;
                        entities[index][7] = 500;
                        entities[index][6] = 0;
                    }
                }
                break;
            case 1:
                entities[index][2] -= 765;
                changeState(index, 2, 0, false);
                break;
            case 2:
                if (isUnsupported(index)) {
                    int newY = nextFallY(entities[index][1], entities[index][2], 15, entities[index][7]);
                    entities[index][2] = newY;
                    entities[index][7] += 20;
                    if ((newY >> 8) - 32 - frameData[entities[index][0]][entities[index][5]][entities[index][6]][3] > PLAY_H) {
                        entities[index][2] = 32 << 8;
                    }
                } else {
                    entities[index][5] = 0;
                    entities[index][6] = 0;
                }
                break;
            case 3: //Stunned
                if (entities[index][8] > 0) {
                    entities[index][8]--;
                } else {
                    entities[index][5] = 4;
                    entities[index][6] = 0;
                    entities[index][9] = 10;
                }

                if (isUnsupported(index)) {
                    int newY = nextFallY(entities[index][1], entities[index][2], 15, entities[index][7]);
                    entities[index][2] = newY;
                    entities[index][7] += 20;
                    if ((newY >> 8) - 32 - frameData[entities[index][0]][entities[index][5]][entities[index][6]][3] > PLAY_H) {
                        entities[index][2] = 32 << 8;
                    }
                }
                break;
            case 4:
                changeState(index, 0, 0, false);
                break;
            case 5:
                // Returns to walking as state 4 does, but with true as changeState's last
                // argument.
                changeState(index, 0, 0, true);
                break;
            case 6:
                if (entities[index][6] >= frameData[entities[index][0]][entities[index][5]].length - 1) {
                    entities[index][5] = 0;
                    entities[index][6] = 0;
                    if (entities[index][3] == 0) {
                        // Fires effect type 3 from 7.5 px up, at the boss's x when facing left or
                        // 15 px further right when facing right.
                        addHazard(3, entities[index][1], entities[index][2] - 1920, 0);
                    } else {
                        addHazard(3, entities[index][1] + 3840, entities[index][2] - 1920, 1);
                    }
                }
                break;
            case 7:
                // On the last frame, column 9 counts down from 10. Column 11 then picks the way
                // through the sequence: 0 goes on to state 8, and any other value ends in state 0.
                if (entities[index][6] >= frameData[entities[index][0]][entities[index][5]].length - 1) {
                    if (entities[index][9] < 0) {
                        if (entities[index][11] == 0) {
                            entities[index][5] = 8;
                            entities[index][9] = 10;
                            entities[index][6] = 0;
                        } else {
                            entities[index][5] = 0;
                            entities[index][6] = 0;
                        }
                    } else {
                        entities[index][9]--;
                    }
                }
                break;
            case 8:
                if (entities[index][6] >= frameData[entities[index][0]][entities[index][5]].length - 1) {
                    // With column 11 = 0 this starts the dash: x shifts by 400 units (about 1.6
                    // px) and column 9 becomes 50. With column 11 = 1 it returns to state 7, so
                    // the full run is 7, 8, 9, 8, 7, 0.
                    if (entities[index][9] < 0) {
                        if (entities[index][11] == 0) {
                            entities[index][5] = 9;
                            entities[index][1] += 400;
                            entities[index][9] = 50;
                            entities[index][6] = 0;
                        } else {
                            entities[index][5] = 7;
                            entities[index][6] = 0;
                            entities[index][9] = 10;
                        }
                    } else {
                        entities[index][9]--;
                    }
                }
                break;
            case 9: // Move towards entity 0
                // On the last frame the boss flips every tick while column 9 counts down from 50.
                // It then sets column 11 = 1 so that states 8 and 7 lead back to walking.
                if (entities[index][6] >= frameData[entities[index][0]][entities[index][5]].length - 1) {
                    flipDirection(index);
                    if (entities[index][9] < 0) {
                        entities[index][11] = 1;
                        entities[index][5] = 8;
                        entities[index][6] = 0;
                        entities[index][9] = 10;
                    } else {
                        entities[index][9]--;
                    }
                }
                // Each axis steps 250 units (under 1 px) toward entity 0 on its own, so the path
                // runs diagonal until one axis matches. Once equal, that coordinate still drops by
                // 250 and then rises again, alternating around the target.
                if (entities[index][1] < entities[0][1]) {
                    entities[index][1] += 250;
                } else {
                    entities[index][1] -= 250;
                }
                if (entities[index][2] < entities[0][2]) {
                    entities[index][2] += 250;
                } else {
                    entities[index][2] -= 250;
                }
                break;
            case 10:
                bounceDefeated(index, 11);
                break;
            case 11:
                // Uses the same 20% per-tick removal roll as the other walkers, once the last
                // frame is shown.
                if (entities[index][6] >= frameData[entities[index][0]][entities[index][5]].length - 1 && Math.abs(random.nextInt() % 100) >= 80) {
                    entities[index][0] = -1;
                    dropRandomPickup(entities[index][1] >> 8, (entities[index][2] >> 8) - 15, chainCount);
                }
                break;
        }
    }

    /**
     * Walks, and on every tick spent walking either attacks or jumps, depending on where entity 0
     * is and whether hasPlatformAbove holds. A jump rises 765 per tick until the animation and the
     * column 9 count finish, then goes to state 8 while isBlocked holds, or falls otherwise.
     * Landings pass through state 5, which returns to walking on its last frame.
     */
    public void updateSoldier(int index) {
        switch (entities[index][5]) {
            case 0: //根据玩家位置调整行为
                if (entities[index][3] == 0) {
                    if (!moveLeft(index, speeds[entities[index][0]])) {
                        flipDirection(index);
                    }
                } else if (!moveRight(index, speeds[entities[index][0]])) {
                    flipDirection(index);
                }

                // Every branch other than a successful 50% attack roll ends in a jump when
                // hasPlatformAbove is true, so a grounded soldier leaves the walking state on every tick
                // that reaches here. The isUnsupported check below then overrides whichever state
                // was chosen.
                if (entities[index][2] < entities[0][2]) { //玩家在下方
                    //如果玩家在攻击范围内
                    if (isInRange(entities[index][1] >> 8, 15, entities[0][1] >> 8, 15)) {
                        //以一定的概率决定攻击还是跳跃
                        if (Math.abs(random.nextInt() % 100) < 50) {
                            entities[index][5] = 7;
                            entities[index][6] = 0;
                            entities[index][9] = 4;
                        } else if (hasPlatformAbove(index)) {  //如果在地面上,执行跳跃
                            entities[index][5] = 1;
                            entities[index][6] = 0;
                            entities[index][9] = 7;
                        }
                    } else if (hasPlatformAbove(index)) { //如果在地面上,执行跳跃
                        entities[index][5] = 1;
                        entities[index][6] = 0;
                        entities[index][9] = 7;
                    }
                } else if (hasPlatformAbove(index)) { //如果在地面上,执行跳跃
                    entities[index][5] = 1;
                    entities[index][6] = 0;
                    entities[index][9] = 7;
                }

                if (isUnsupported(index)) { //如果角色脚下无地面,进入跌落状态
                    entities[index][5] = 2;
                    entities[index][7] = 500;
                    entities[index][6] = 0;
                }
                break;
            case 1: //执行跳跃
                // The rise is applied every tick from the first frame. The decision waits for the
                // last frame, then for column 9 to count down from 7, which takes eight ticks.
                entities[index][2] -= 765;
                if (entities[index][6] >= frameData[entities[index][0]][entities[index][5]].length - 1) {
                    if (entities[index][9] < 0) {
                        // When isBlocked is true the soldier switches to state 8; otherwise it
                        // falls with speed 500.
                        if (isBlocked(index)) {
                            entities[index][5] = 8;
                            entities[index][6] = 0;
                        } else {
                            entities[index][5] = 2;
                            entities[index][6] = 0;
                            entities[index][7] = 500;
                        }
                    } else {
                        entities[index][9]--;
                    }
                }
                break;
            case 2: //跌落状态
                if (isUnsupported(index)) {
                    int newY = nextFallY(entities[index][1], entities[index][2], 15, entities[index][7]);
                    entities[index][2] = newY;
                    entities[index][7] += 20;
                    if ((newY >> 8) - 32 - frameData[entities[index][0]][entities[index][5]][entities[index][6]][3] > PLAY_H) {
                        entities[index][2] = 32 << 8;
                    }
                } else {
                    // Landing leads to the landing animation in state 5 rather than straight to
                    // walking.
                    entities[index][5] = 5;
                    entities[index][6] = 0;
                }
                break;
            case 3: //僵直状态
                if (entities[index][8] > 0) {
                    entities[index][8]--;
                } else {
                    entities[index][5] = 4;
                    entities[index][6] = 0;
                    entities[index][9] = 5;
                }

                if (isUnsupported(index)) {
                    int newY = nextFallY(entities[index][1], entities[index][2], 15, entities[index][7]);
                    entities[index][2] = newY;
                    entities[index][7] += 20;
                    if ((newY >> 8) - 32 - frameData[entities[index][0]][entities[index][5]][entities[index][6]][3] > PLAY_H) {
                        entities[index][2] = 32 << 8;
                    }
                }
                break;
            case 4:
                changeState(index, 0, 0, false);
                break;
            case 5: //落地动画
                // Turns whenever the current frame is 2 or 5, once per tick spent on those frames,
                // and returns to walking at the last frame.
                if (entities[index][6] == 2 || entities[index][6] == 5) {
                    flipDirection(index);
                }
                if (entities[index][6] >= frameData[entities[index][0]][entities[index][5]].length - 1) {
                    entities[index][5] = 0;
                    entities[index][6] = 0;
                }
                break;
            case 6: //转向
                flipDirection(index);
                entities[index][5] = 0;
                entities[index][6] = 0;
                break;
            case 7: //攻击对象
                if (entities[index][6] >= frameData[entities[index][0]][entities[index][5]].length - 1) {
                    // On the last frame, column 9 counts down from 4 with a flip at each step,
                    // five flips in all (4 down to -1), so the soldier ends facing the other way.
                    // It then drops by 500 units and falls with the low starting speed of 250.
                    if (entities[index][9] < 0) {
                        entities[index][5] = 9;
                        entities[index][6] = 0;
                        entities[index][7] = 250;
                        entities[index][2] += 500;
                    } else {
                        entities[index][9]--;
                        flipDirection(index);
                    }
                }
                break;
            case 8:
                // While isBlocked holds, the soldier is raised by 500 on frame 0 only. Once
                // isBlocked is false it goes to state 4 with column 9 = 5.
                if (isBlocked(index)) {
                    if (entities[index][6] == 0) {
                        entities[index][2] -= 500;
                    }
                } else {
                    entities[index][5] = 4;
                    entities[index][6] = 0;
                    entities[index][9] = 5;
                }
                break;
            case 9: //重力跌落
                if (isUnsupported(index)) {
                    int newY = nextFallY(entities[index][1], entities[index][2], 15, entities[index][7]);
                    entities[index][2] = newY;
                    entities[index][7] += 20;
                    if ((newY >> 8) - 32 - frameData[entities[index][0]][entities[index][5]][entities[index][6]][3] > PLAY_H) {
                        entities[index][2] = 32 << 8;
                    }
                } else {
                    entities[index][5] = 5;
                    entities[index][6] = 0;
                }
                break;
            case 10:
                bounceDefeated(index, 11);
                break;
            case 11:
                if (entities[index][6] >= frameData[entities[index][0]][entities[index][5]].length - 1 && Math.abs(random.nextInt() % 100) >= 80) {
                    entities[index][0] = -1;
                    dropRandomPickup(entities[index][1] >> 8, (entities[index][2] >> 8) - 15, chainCount);
                }
                break;
        }
    }

    public void updateSpreader(int index) {
        // Column 11 is a freeze countdown that runs before anything else. While it is above 0
        // nothing moves; when it reaches 0 the state is forced back to 0, and column 6 is left as
        // it is.
        if (entities[index][11] > 0) {
            entities[index][11]--;
            if (entities[index][11] == 0) {
                entities[index][5] = 0;
            }
            return;
        }

        switch (entities[index][5]) {
            case 0: //移动
                // The probe sits 8 px to the right of x (2048 = 8 << 8), whichever way the entity
                // faces. A true result flips the entity before this tick's move.
                if (isPassable(entities[index][1] + 2048, entities[index][2], 500)) {
                    flipDirection(index);
                }

                if (entities[index][3] == 0) {
                    // The result of moveLeft/moveRight is ignored; turning relies only on the
                    // isPassable probe above.
                    moveLeft(index, speeds[entities[index][0]]);
                } else {
                    moveRight(index, speeds[entities[index][0]]);
                }

                // Column 10 counts walking ticks, and at 0 it switches to the firing state with a
                // 20-tick wait. If column 10 is 0 or less on entry it never counts, and no volley
                // ever starts.
                if (entities[index][10] > 0) {
                    entities[index][10]--;
                    if (entities[index][10] == 0) {
                        entities[index][5] = 1;
                        entities[index][6] = 0;
                        entities[index][10] = 20;
                    }
                }
                break;
            case 1: //发射四个方向的弹
                if (entities[index][10] > 0) {
                    entities[index][10]--;
                    if (entities[index][10] == 0) {
                        entities[index][5] = 0;
                        entities[index][6] = 0;
                        entities[index][10] = 45;
                        // The volley fires after 20 ticks in state 1, and the next one waits for
                        // 45 walking ticks. All four effects start 9 px right with y reduced by 7
                        // px. They differ only in the last argument, which is ±600 or ±200.
                        addHazard(4, entities[index][1] + (9 << 8), entities[index][2] - (7 << 8), 600);
                        addHazard(4, entities[index][1] + (9 << 8), entities[index][2] - (7 << 8), -600);
                        addHazard(4, entities[index][1] + (9 << 8), entities[index][2] - (7 << 8), 200);
                        addHazard(4, entities[index][1] + (9 << 8), entities[index][2] - (7 << 8), -200);
                    }
                }
                break;
        }
    }

/*
 * Runs per-type state machines for the game's moving objects and for a boss, and draws the boss.
 * updateFlyer, updateCharger and updateBouncer each advance one slot of the shared entities table. In
 * that table, column 0 is the type (-1 marks a free slot), 1 and 2 are x and y, 3 is facing (0
 * moves left), 5 is the state, 6 is the animation frame, 7 is vertical velocity and 8 is a
 * countdown. Slot 0 is the player: enemy tracking and boss contact read it. loadFrameData must
 * run before any update, because frame widths and heights for edge tests come from frameData.
 * updateAndPaintBoss drives the boss array, spawns type-6 objects through spawnObject and applies
 * boss contact to the player and to type-1 objects.
 */
  
  public void updateFlyer(int e) {
    switch (entities[e][5]) {
    case 0: 
      // Falls toward the pixel row stored in column 10: velocity grows by 20 per tick, and y is
      // clamped so it never passes that row.
      if (entities[e][2] >> 8 < entities[e][10]) {
        entities[e][2] += entities[e][7];
        entities[e][7] += 20;
        if (entities[e][2] >> 8 > entities[e][10]) {
          entities[e][2] = (entities[e][10] << 8);
        }
      }
      else if (isUnsupported(e)) {
        entities[e][2] = nextFallY(entities[e][1], entities[e][2], 15, entities[e][7]);
        entities[e][7] += 20;
      } else {
        entities[e][5] = 1;
        entities[e][6] = 0;
        entities[e][9] = 0;
      }
      break;
    case 1: 
      changeState(e, 2, 0, false);
      break;
    case 2: 
      if (entities[e][3] == 0) {
        entities[e][1] -= speeds[entities[e][0]];
        // The flyer is freed only when it is fully off screen: on the left, x must be less than
        // minus the current frame width; on the right, x must pass screenWidth.
        if (entities[e][1] >> 8 < -frameData[entities[e][0]][entities[e][5]][entities[e][6]][2]) {
          entities[e][0] = -1;
        }
      } else {
        entities[e][1] += speeds[entities[e][0]];
        if (entities[e][1] >> 8 > screenWidth) {
          entities[e][0] = -1;
        }
      }
      break;
    case 3: 
      // Column 8 counts ticks before the switch to state 2, while the vertical motion keeps
      // running in the same tick.
      if (entities[e][8] > 0) {
        entities[e][8] -= 1;
      } else {
        entities[e][5] = 2;
        entities[e][6] = 0;
      }
      if (isUnsupported(e)) {
        entities[e][2] = nextFallY(entities[e][1], entities[e][2], 15, entities[e][7]);
        entities[e][7] += 20;
        // When y, less 32 px and the frame height, is more than 143 px below the top, y wraps back
        // to 8192 (32 px).
        if ((entities[e][2] >> 8) - 32 - frameData[entities[e][0]][entities[e][5]][entities[e][6]][3] > PLAY_H) {
          entities[e][2] = 8192;
        }
      }
      break;
    case 4: 
      // The slot is freed first; then a roll of 0..99 picks the effect: under 30 gives variant
      // 0..2, 30..59 gives 4..6, and 60 or more gives no effect.
      entities[e][0] = -1;
      int itemKind = 0;
      int chance = Math.abs(random.nextInt() % 100);
      if (chance < 30) {
        itemKind = Math.abs(random.nextInt() % 3);
      }
      else if (chance < 60) {
        itemKind = 4 + Math.abs(random.nextInt() % 3);
      }
      if (chance < 60) {
        addPickup(entities[e][1] >> 8, (entities[e][2] >> 8) - 15, itemKind, 200);
      }
      break;
    }
  }
  
  public void updateCharger(int e) {
    switch (entities[e][5]) {
    case 0: 
      // When the enemy is lower than the player and canJumpUp passes, it is sent to state 1;
      // the checks that follow in this tick can still overwrite that state.
      if ((entities[e][2] >> 8 > entities[0][2] >> 8) && 
        (canJumpUp(e))) {
        entities[e][5] = 1;
        entities[e][6] = 0;
        entities[e][9] = 7;
      }
      
      // Being on the player's exact pixel row starts the charge (state 6, then 7 at double speed).
      if (entities[e][2] >> 8 == entities[0][2] >> 8) {
        entities[e][5] = 6;
        entities[e][6] = 0;
        entities[e][9] = 7;
      }
      
      if (entities[e][3] == 0) {
        // A blocked move leads to a ledge jump (state 5) when hasLedgeAhead holds, and otherwise
        // to a turn (state 4). Column 9 gets 8 or 4.
        if (!moveLeft(e, speeds[entities[e][0]])) {
          if (hasLedgeAhead(e)) {
            entities[e][5] = 5;
            entities[e][6] = 0;
            entities[e][9] = 8;
          }
          else {
            entities[e][5] = 4;
            entities[e][6] = 0;
            entities[e][9] = 4;
          }
        }
      }
      else if (!moveRight(e, speeds[entities[e][0]])) {
        if (hasLedgeAhead(e)) {
          entities[e][5] = 5;
          entities[e][6] = 0;
          entities[e][9] = 8;
        }
        else {
          entities[e][5] = 4;
          entities[e][6] = 0;
          entities[e][9] = 4;
        }
      }
      
      // Checked last, so a clear result overrides any transition chosen above and starts state 2
      // with velocity 500.
      if (isUnsupported(e)) {
        entities[e][5] = 2;
        entities[e][7] = 500;
        entities[e][6] = 0;
      }
      break;
    case 1: 
      // Lifts the enemy by 765 units (just under 3 px) before it enters state 2.
      entities[e][2] -= 765;
      changeState(e, 2, 0, false);
      break;
    case 2: 
      if (isUnsupported(e)) {
        entities[e][2] = nextFallY(entities[e][1], entities[e][2], 15, entities[e][7]);
        entities[e][7] += 20;
        if ((entities[e][2] >> 8) - 32 - frameData[entities[e][0]][entities[e][5]][entities[e][6]][3] > PLAY_H) {
          entities[e][2] = 8192;
        }
      } else {
        // When isUnsupported fails during state 2, the enemy is back on its walking path and
        // returns to state 0.
        entities[e][5] = 0;
        entities[e][6] = 0;
      }
      break;
    case 3: 
      if (entities[e][8] > 0) {
        entities[e][8] -= 1;
      } else {
        entities[e][5] = 0;
        entities[e][6] = 0;
      }
      if (isUnsupported(e)) {
        entities[e][2] = nextFallY(entities[e][1], entities[e][2], 15, entities[e][7]);
        entities[e][7] += 20;
        if ((entities[e][2] >> 8) - 32 - frameData[entities[e][0]][entities[e][5]][entities[e][6]][3] > PLAY_H) {
          entities[e][2] = 8192;
        }
      }
      break;
    case 4: 
      flipDirection(e);
      entities[e][5] = 0;
      entities[e][6] = 0;
      break;
    case 5: 
      entities[e][2] -= 765;
      changeState(e, 2, 0, false);
      if (entities[e][3] == 0) {
        // After the lift, the enemy is also nudged 200 units (about 0.8 px) in its facing
        // direction so it clears the ledge.
        entities[e][1] -= 200;
      } else {
        entities[e][1] += 200;
      }
      break;
    case 6: 
      changeState(e, 7, 0, false);
      break;
    case 7: 
      if (entities[e][3] == 0) {
        if (!moveLeft(e, speeds[entities[e][0]] << 1)) {
          entities[e][5] = 4;
          entities[e][6] = 0;
          entities[e][9] = 4;
        }
      }
      else if (!moveRight(e, speeds[entities[e][0]] << 1)) {
        entities[e][5] = 4;
        entities[e][6] = 0;
        entities[e][9] = 4;
      }
      
      break;
    case 8: 
      bounceDefeated(e, 9);
      break;
    case 9: 
      // Only on the last frame of the state's animation: each tick there is a 20% chance (a roll
      // of 80..99) to free the slot and spawn at 15 px above its y.
      if (entities[e][6] >= frameData[entities[e][0]][entities[e][5]].length - 1) {
        if (Math.abs(random.nextInt() % 100) >= 80) {
          entities[e][0] = -1;
          dropRandomPickup(entities[e][1] >> 8, (entities[e][2] >> 8) - 15, chainCount);
        }
      }
      break;
    }
    
  }
  
  public void updateBouncer(int e) {
    switch (entities[e][5]) {
    case 0: 
      // A 5% chance per tick to begin the bounce: it resets the wall-hit count (10), the vertical
      // direction (7) and an 80-tick limit (11).
      if (Math.abs(random.nextInt() % 100) < 5) {
        entities[e][5] = 1;
        entities[e][10] = 0;
        entities[e][7] = 0;
        entities[e][11] = 80;
        entities[e][6] = 0;
      }
      
      break;
    case 1: 
      entities[e][11] -= 1;
      if (entities[e][3] == 1) {
        entities[e][1] += speeds[entities[e][0]];
        // The right edge uses 176 less the frame width. On contact, x is clamped, facing flips to
        // left and a wall hit is counted.
        if ((entities[e][1] >> 8) + frameData[entities[e][0]][entities[e][5]][entities[e][6]][2] >= screenWidth) {
          entities[e][1] = (screenWidth - frameData[entities[e][0]][entities[e][5]][entities[e][6]][2] << 8);
          entities[e][3] = 0;
          entities[e][10] += 1;
        }
        
      }
      else {
        entities[e][1] -= speeds[entities[e][0]];
        if (entities[e][1] < 0) {
          entities[e][1] = 0;
          entities[e][3] = 1;
          entities[e][10] += 1;
        }
      }
      
      if (entities[e][7] == 0) {
        entities[e][2] -= speeds[entities[e][0]];
        // While column 7 is 0 it rises to 32 px plus the frame height; after that it sinks to row
        // 164, clamped as 41984 = 164 << 8. Each turn counts as a wall hit.
        if (entities[e][2] >> 8 <= 32 + frameData[entities[e][0]][entities[e][5]][entities[e][6]][3]) {
          entities[e][2] = (32 + frameData[entities[e][0]][entities[e][5]][entities[e][6]][3] << 8);
          entities[e][7] = 1;
          entities[e][10] += 1;
        }
        
      }
      else {
        entities[e][2] += speeds[entities[e][0]];
        if (entities[e][2] >> 8 > 164) {
          entities[e][2] = 41984;
          entities[e][7] = 0;
          entities[e][10] += 1;
        }
      }
      
      // The bounce ends after 80 ticks or 3 wall hits, whichever comes first; the walker then
      // falls with velocity speeds[13] = 400.
      if ((entities[e][11] == 0) || (entities[e][10] >= 3)) {
        entities[e][5] = 2;
        entities[e][6] = 0;
        entities[e][7] = speeds[13];
      }
      break;
    case 2: 
      if (entities[e][3] == 1) {
        // Drifts at half the type's step while falling. Unlike state 3, this state does not add 20
        // to velocity.
        moveRight(e, speeds[entities[e][0]] >> 1);
      }
      else {
        moveLeft(e, speeds[entities[e][0]] >> 1);
      }
      if (isUnsupported(e)) {
        entities[e][2] = nextFallY(entities[e][1], entities[e][2], 15, entities[e][7]);
        if ((entities[e][2] >> 8) - 32 - frameData[entities[e][0]][entities[e][5]][entities[e][6]][3] > PLAY_H) {
          entities[e][2] = 8192;
        }
      } else {
        entities[e][5] = 0;
        entities[e][6] = 0;
      }
      break;
    case 3: 
      if (entities[e][8] > 0) {
        entities[e][8] -= 1;
      } else {
        entities[e][5] = 2;
        entities[e][6] = 0;
        entities[e][7] = speeds[13];
      }
      if (isUnsupported(e)) {
        entities[e][2] = nextFallY(entities[e][1], entities[e][2], 15, entities[e][7]);
        entities[e][7] += 20;
        if ((entities[e][2] >> 8) - 32 - frameData[entities[e][0]][entities[e][5]][entities[e][6]][3] > PLAY_H) {
          entities[e][2] = 8192;
        }
      }
      break;
    case 4: 
      bounceDefeated(e, 5);
      break;
    
    case 5: 
      // This is the same end-of-animation roll as enemy state 9.
      if (entities[e][6] >= frameData[entities[e][0]][entities[e][5]].length - 1) {
        if (Math.abs(random.nextInt() % 100) >= 80) {
          entities[e][0] = -1;
          dropRandomPickup(entities[e][1] >> 8, (entities[e][2] >> 8) - 15, chainCount);
        }
      }
      break;
    }
    
  }
  
  public void loadFrameData() {
    // Type 0 has 15 states. For example, state 3 has nine frames and ends on the 16x20 rectangle
    // held for three frames.
    frameData[0] = new byte[][][] { { { 32, 18, 15, 18 } }, 
      { new byte[] { 0, 57, 13, 18 }, { 85, 38, 14, 18 }, { 15, 57, 15, 18 }, { 85, 38, 14, 18 } }, 
      { { 17, 18, 14, 18 }, { 17, 18, 14, 18 }, { 0, 18, 15, 18 }, { 0, 18, 15, 18 } }, 
      { new byte[] { 0, 0, 17, 18 }, { 17, 0, 15, 16 }, { 32, 0, 16, 15 }, { 48, 0, 15, 18 }, { 63, 0, 17, 18 }, { 80, 0, 18, 15 }, { 33, 37, 16, 20 }, { 33, 37, 16, 20 }, { 33, 37, 16, 20 } }, 
      { { 33, 37, 16, 20 } }, 
      { { 0, 37, 16, 20 }, { 0, 37, 16, 20 }, { 0, 37, 16, 20 }, { 0, 37, 16, 20 }, { 16, 37, 17, 20 }, { 16, 37, 17, 20 }, 
      { 16, 37, 17, 20 }, { 16, 37, 17, 20 } }, 
      { { 32, 18, 15, 18 }, { 32, 18, 15, 18 }, { 65, 18, 17, 20 }, { 65, 18, 17, 20 }, { 64, 38, 21, 18 }, { 64, 38, 21, 18 } }, 
      { new byte[] { 0, 57, 13, 18 }, { 85, 38, 14, 18 }, { 15, 57, 15, 18 }, { 85, 38, 14, 18 }, { 65, 18, 17, 20 }, { 64, 38, 21, 18 } }, 
      { new byte[] { 17, 18, 14, 18 }, { 17, 18, 14, 18 }, { 0, 18, 15, 18 }, { 0, 18, 15, 18 } }, 
      { new byte[] { 33, 37, 16, 20 }, { 33, 37, 16, 20 }, { 33, 37, 16, 20 }, { 33, 37, 16, 20 }, { 30, 57, 21, 20 }, { 30, 57, 21, 20 } }, 
      { { 47, 18, 18, 15 } }, 
      { { 40, 77, 30, 29 } }, 
      { { 0, 77, 40, 32 } }, 
      { { 82, 18, 21, 17 }, { 71, 86, 19, 12 }, { 71, 99, 19, 10 } }, 
      { { 49, 37, 15, 20 } } };
    
    frameData[1] = new byte[][][] { { { 52, 0, 19, 19 }, { 25, 61, 19, 19 } }, 
      { { 31, 18, 19, 19 }, { 51, 19, 19, 19 }, { 44, 61, 19, 19 } }, 
      { { 43, 49, 18, 12 }, { 23, 48, 19, 13 }, { 69, 44, 19, 18 }, { 52, 0, 19, 19 } } };
    
    frameData[2] = new byte[][][] { { { 0, 19, 11, 17 } }, { { 0, 9, 11, 10 }, { 11, 9, 10, 
      11 } }, { { 11, 9, 10, 11 } }, { { 11, 9, 10, 11 } }, { { 0, 19, 11, 17 } } };
  }
  
  public void spawnObject(int type, int x, int y, int dir, int targetRow)
  {
    // The scan starts at 1 so slot 0 is never overwritten. If no slot is free, or the type is
    // neither 6 nor 11, nothing is spawned.
    for (int i = 1; i < entities.length; i++) {
      if (entities[i][0] < 0) {
        switch (type) {
        case 6: 
          entities[i][0] = 6;
          entities[i][1] = boss[1];
          // Appears 40 px (10240 = 40 << 8) above the boss's y and starts in state 3 with velocity
          // 500.
          entities[i][2] = (boss[2] - 10240);
          entities[i][3] = Math.abs(random.nextInt() % 2);
          entities[i][4] = 0;
          entities[i][5] = 3;
          entities[i][6] = 0;
          entities[i][8] = 0;
          entities[i][7] = 500;
          int rand = Math.abs(random.nextInt() % 4);
          // Column 10 gets a target row of 32 + (r + 2) * 2 * 11 - 1. For r = 0..3 this gives 75,
          // 97, 119 or 141.
          entities[i][10] = (32 + (rand + 2 << 1) * TILE_SIZE - 1);
          entities[i][11] = (Math.abs(random.nextInt() % 88) + 5);
          return;
        }
        if (type == 11) {
          entities[i][0] = 11;
          entities[i][1] = x;
          entities[i][2] = y;
          entities[i][3] = dir;
          entities[i][4] = 0;
          entities[i][5] = 0;
          entities[i][6] = 0;
          entities[i][8] = 0;
          entities[i][7] = 500;
          entities[i][10] = targetRow;
          return;
        }
      }
    }
  }
  
  public void updateAndPaintBoss(Graphics g)
  {
    // In the boss array, 0 is the state, 1 and 2 are x and y in 8.8, 3 is the descent row, 4 is
    // the rise row, 5 is the x target, 6 is the step direction, 7 is pending spawns, 8 is the
    // frame, 9 is a repeat counter and 10 is the hit count.
    switch (boss[0]) {
    case -1: 
      // Boss appears four seconds after the start
      if (4000L < System.currentTimeMillis() - startTime) {
        boss[0] = 0;
        // 33280 = 130 << 8, so the boss starts at x 130, which is also its x target.
        boss[1] = 33280;
        boss[5] = 130;
        boss[2] = 0;
        boss[4] = 82;
        boss[7] = 0;
        boss[9] = 0;
        boss[3] = 109;
        boss[6] = 1;
        boss[10] = 0;
      }
      return;
    case 0: 
      if (boss[7] > 0) {
        // A 1-in-3 chance per tick to release one of the pending type-6 spawns.
        if (Math.abs(random.nextInt() % 3) == 0) {
          boss[7] -= 1;
          spawnObject(6, 0, 0, 0, 0);
        }
      }
      
      if (boss[2] >> 8 < boss[3]) {
        // A rise row of 72 marks the fast cycle: the boss moves 1000 units per tick instead of
        // 500.
        if (boss[4] == 72) {
          boss[2] += 1000;
        } else {
          boss[2] += 500;
        }
        
        if (boss[2] >> 8 >= boss[3]) {
          boss[2] = (boss[3] << 8);
          if (boss[4] == 72) {
            // At the end of a fast descent there is a 51% chance (a roll of 0..50) to play state 1
            // seven times. Otherwise the boss rises only 4 px in state 2.
            if (Math.abs(random.nextInt() % 100) <= 50) {
              boss[0] = 1;
              boss[9] = 6;
            } else {
              boss[0] = 2;
              boss[8] = 0;
              boss[9] = 6;
              boss[7] = 0;
              boss[4] = ((boss[2] >> 8) - 4);
            }
          }
          else if (boss[9] >= 0) {
            boss[8] = 0;
            boss[0] = 2;
            boss[9] -= 1;
          } else {
            boss[0] = 2;
            boss[8] = 0;
            boss[4] = 72;
            boss[7] = 3;
            if (boss[3] == 109) {
              boss[3] = 164;
            } else {
              boss[3] = 109;
            }
            // y still holds the old row, so x moves only when leaving row 164. Starting from 130,
            // the x target steps 121, 112, 103 while x > 110, then 112, 121, 130, where the
            // direction flips back.
            if ((boss[6] == 1) && (boss[1] >> 8 > 110)) {
              if (boss[2] >> 8 == 164) {
                boss[5] = ((boss[1] >> 8) - 9);
              }
            }
            else {
              boss[6] = 0;
              if (boss[2] >> 8 == 164) {
                boss[5] = ((boss[1] >> 8) + 9);
              }
              if (boss[5] >= 130) {
                boss[6] = 1;
              }
            }
          }
          
          // Checked after the other transitions so that eight hits always win and start the defeat
          // sequence in state 3.
          if (boss[10] >= 8) {
            boss[0] = 3;
            boss[9] = 10;
            boss[8] = 0;
          }
        }
      }
      if (boss[1] >> 8 > boss[5]) {
        // Moves 683 units (about 2.7 px) per tick toward the x target and clamps so it never
        // overshoots.
        boss[1] -= 683;
        if (boss[1] >> 8 < boss[5]) {
          boss[1] = (boss[5] << 8);
        }
        
      }
      else
      {
        boss[1] += 683;
        if (boss[1] >> 8 > boss[5]) {
          boss[1] = (boss[5] << 8);
        }
      }
      
      break;
    
    case 1: 
      boss[8] += 1;
      // Stops one index short of the table's length; each restart uses up one count of column 9.
      if (boss[8] >= bossFrames[1].length - 1) {
        if (boss[9] >= 0) {
          boss[8] = 0;
          boss[9] -= 1;
        } else {
          boss[0] = 2;
          boss[8] = 0;
          boss[4] = 72;
          boss[7] = 3;
          if (boss[3] == 109) {
            boss[3] = 164;
          } else {
            boss[3] = 109;
          }
          if ((boss[6] == 1) && (boss[1] >> 8 > 110)) {
            if (boss[2] >> 8 == 164) {
              boss[5] = ((boss[1] >> 8) - 9);
            }
          }
          else {
            boss[6] = 0;
            if (boss[2] >> 8 == 164) {
              boss[5] = ((boss[1] >> 8) + 9);
            }
            if (boss[5] >= 130) {
              boss[6] = 1;
            }
          }
        }
      }
      break;
    
    case 2: 
      if (boss[2] >> 8 > boss[4]) {
        if (boss[4] == 72) {
          boss[2] -= 1000;
        } else {
          boss[2] -= 500;
        }
      } else {
        boss[0] = 0;
        boss[8] = 0;
      }
      break;
    case 3: 
      // Waits 11 ticks (column 9 counts down from 10 to -1) before the final state 4.
      if (boss[9] >= 0) {
        boss[8] = 0;
        boss[9] -= 1;
      } else {
        boss[0] = 4;
        boss[8] = 0;
      }
      break;
    case 4: 
      int i = 0;
      for (i = 0; i < bullets.length; i++) {
        if ((bullets[i][0] >= 0) && 
          (overlaps(boss[1] >> 8, (boss[2] >> 8) - 21, 54, 21, bullets[i][0] >> 8, bullets[i][1] >> 8, bulletFrames[0][(bullets[i][2] % 2)][2], bulletFrames[0][(bullets[i][2] % 2)][3]))) {
          boss[8] += 1;
          break;
        }
      }
      
      // The loop breaks on the first hit, so i reaches bullets.length only when no bullet overlaps
      // the 54x21 box; in that case the frame goes back to 0.
      if (i == bullets.length) {
        boss[8] = 0;
      }
      if (boss[8] >= bossFrames[4].length) {
        boss[8] = 0;
      }
      break;
    }
    
    // In state 0 within 5 px of the descent row, a fixed rectangle is drawn instead of the current
    // state's frame. The sprite is placed at y less its height.
    if ((boss[0] == 0) && (Math.abs((boss[2] >> 8) - boss[3]) < 5)) {
      drawSprite(g, tileImages[1], boss[1] >> 8, (boss[2] >> 8) - bossFrames[1][0][3], bossFrames[1][0][0], bossFrames[1][0][1], bossFrames[1][0][2], bossFrames[1][0][3], false);
    }
    else
    {
      drawSprite(g, tileImages[1], boss[1] >> 8, (boss[2] >> 8) - bossFrames[boss[0]][boss[8]][3], bossFrames[boss[0]][boss[8]][0], bossFrames[boss[0]][boss[8]][1], bossFrames[boss[0]][boss[8]][2], bossFrames[boss[0]][boss[8]][3], false);
    }
    
    for (int i = 0; i < entities.length; i++) {
      if ((entities[i][0] >= 0) && (entities[i][0] <= 1)) {
        int x = entities[i][1] >> 8;
        int y = (entities[i][2] >> 8) - 15;
        int bossX = boss[1] >> 8;
        int bossY = (boss[2] >> 8) - 35;
        // Contact test between a 15x15 box above the entity and a 35x35 box above the boss.
        if (overlaps(x, y, 15, 15, bossX, bossY, 35, 35)) {
          // The player loses a life only while the boss is in states 0..2, the player's state is 9
          // or below and flags[6] is 0 or below. Column 9 gets 8 when lives remain and 16
          // otherwise.
          if ((entities[i][0] == 0) && (entities[0][5] <= 9) && (flags[6] <= 0))
          {
            if (boss[0] < 3) {
              lives -= 1;
              entities[0][5] = 13;
              entities[0][6] = 0;
              if (lives > 0) {
                entities[0][9] = 8;
              } else {
                entities[0][9] = 16;
              }
            }
          }
          
          if ((entities[i][0] == 1) && (boss[0] < 3)) {
            boss[10] += 1;
            // The eighth hit sends the boss down to row 166, and arriving there triggers state 3.
            // The hitting object is always freed.
            if ((boss[10] >= 8) && (boss[0] < 3)) {
              boss[0] = 0;
              boss[9] = 10;
              boss[3] = 166;
              boss[8] = 0;
            }
            entities[i][0] = -1;
          }
        }
      }
    }
    // One damage marker is shown per two hits, up to three; for example, 5 hits show 2 markers,
    // offset from the boss to match the state 1 or the state 0/2 pose.
    for (int i = 0; (i < (boss[10] >> 1)) && (i < 3); i++) {
      bossAnims[0][i]++;
      if (bossAnims[0][i] >= 3) {
        bossAnims[0][i] = 0;
      }
      if (boss[0] == 1)
      {
        byte[][] markerOffsets = { { 23, -48 }, { 30, -36 }, { 27, -24 } };
        drawSprite(g, sprites[1], (boss[1] >> 8) + markerOffsets[i][0], 
          (boss[2] >> 8) + markerOffsets[i][1], frameRects[(bossAnims[0][i] + 13)][0], frameRects[(bossAnims[0][i] + 13)][1], frameRects[(bossAnims[0][i] + 13)][2], frameRects[(bossAnims[0][i] + 13)][3], false);
      }
      
      if ((boss[0] == 2) || (boss[0] == 0)) {
        byte[][] markerOffsets = { { 25, -63 }, { 31, -51 }, { 26, -35 } };
        drawSprite(g, sprites[1], (boss[1] >> 8) + markerOffsets[i][0], 
          (boss[2] >> 8) + markerOffsets[i][1], frameRects[(bossAnims[0][i] + 13)][0], frameRects[(bossAnims[0][i] + 13)][1], frameRects[(bossAnims[0][i] + 13)][2], frameRects[(bossAnims[0][i] + 13)][3], false);
      }
    }
  }

/*
 * Runs a two-boss fight and a battle scene with two side spawners on a 176-pixel-wide canvas, one
 * call per frame. Positions are fixed-point values shifted left by 8, so 256 units make one pixel,
 * and the y value marks a sprite's bottom edge. loadBossFrames must fill bossFrames before
 * updateAndPaintBossPair runs, and buildBackdrop must fill backBuffer before drawBattleScene copies
 * strips from it. Both per-frame methods read and write the shared entities table, where slot 0 is
 * the player. Both take a life the same way: lives drops, entities[0][5] becomes 13 and
 * entities[0][9] becomes 8 or 16.
 */
	public int bossDoFlashTimer[] = new int[5];

	/**
	 * Moves and draws both bosses one frame, switching on state slot 0. Wide poses draw
	 * tileImages[1] with altImages[1] placed one frame-width to the right, and slot 5 timers count
	 * down before each state hands over. The normal cycle is 0 drop, 1 land, 6 rest, 4 rise, 7
	 * fire, 5 walk and fall, then 6 again. A hit sends a boss to 3, and the fourth hit sends it to
	 * 2, which rises and ends in state -1, never drawn again.
	 */
	public void updateAndPaintBossPair(Graphics g) {
		// Hit count clamped to 2 selects one of three damage looks in states 4 to 7, e.g. 3 hits
		// still use look 2.
		int damageLook;
		for (int i = 0; i < 2; i++) {
			damageLook = bossPair[i][6];
			if (damageLook > 2) {
				damageLook = 2;
			}
			switch (bossPair[i][0]) {
			case 0:
				drawSprite(g, tileImages[1], (bossPair[i][1] >> 8),
						(bossPair[i][2] >> 8)
								- bossFrames[bossPair[i][0]][bossPair[i][4]][3],
						bossFrames[bossPair[i][0]][bossPair[i][4]][0],
						bossFrames[bossPair[i][0]][bossPair[i][4]][1],
						bossFrames[bossPair[i][0]][bossPair[i][4]][2],
						bossFrames[bossPair[i][0]][bossPair[i][4]][3],
						false);
				drawSprite(
						g,
						altImages[1],
						(bossPair[i][1] >> 8)
								+ bossFrames[bossPair[i][0]][bossPair[i][4]][2],
						(bossPair[i][2] >> 8)
								- bossFrames[bossPair[i][0]][bossPair[i][4]][3],
						bossFrames[bossPair[i][0]][bossPair[i][4]][0],
						bossFrames[bossPair[i][0]][bossPair[i][4]][1],
						bossFrames[bossPair[i][0]][bossPair[i][4]][2],
						bossFrames[bossPair[i][0]][bossPair[i][4]][3],
						true);
				// The drop first waits out the timer, then adds 1000 units, about 3.9 pixels, per
				// frame until y passes 164 pixels, where it is pinned.
				if (bossPair[i][5] > 0) {
					bossPair[i][5]--;
				} else {
					bossPair[i][2] += 1000;
					if ((bossPair[i][2] >> 8) > 164) {
						bossPair[i][2] = 164 << 8;
						bossPair[i][0] = 1;
						bossPair[i][4] = 0;
						bossPair[i][5] = 10;
					}
				}
				break;
			case 1:
				drawSprite(g, tileImages[1], (bossPair[i][1] >> 8),
						(bossPair[i][2] >> 8)
								- bossFrames[bossPair[i][0]][bossPair[i][4]][3],
						bossFrames[bossPair[i][0]][bossPair[i][4]][0],
						bossFrames[bossPair[i][0]][bossPair[i][4]][1],
						bossFrames[bossPair[i][0]][bossPair[i][4]][2],
						bossFrames[bossPair[i][0]][bossPair[i][4]][3],
						false);
				if (bossPair[i][5] > 0) {
					bossPair[i][5]--;
				} else {
					bossPair[i][0] = 6;
					bossPair[i][4] = 0;
					// Rest time in state 6 is only 0..9 frames here, so a landed boss soon starts
					// rising.
					bossPair[i][5] = Math.abs(random.nextInt() % 10);
				}
				// The state and frame may have just changed above, so the hit box takes the size
				// of the new state's frame.
				checkBossContact(i,
						bossFrames[bossPair[i][0]][bossPair[i][4]][2],
						bossFrames[bossPair[i][0]][bossPair[i][4]][3]);
				break;
			case 2:
				// The frame alternates between 0 and 1, so bossFrames[2] needs at least two
				// entries.
				bossPair[i][4]++;
				if (bossPair[i][4] >= 2) {
					bossPair[i][4] = 0;
				}
				drawSprite(g, tileImages[1], (bossPair[i][1] >> 8),
						(bossPair[i][2] >> 8)
								- bossFrames[bossPair[i][0]][bossPair[i][4]][3],
						bossFrames[bossPair[i][0]][bossPair[i][4]][0],
						bossFrames[bossPair[i][0]][bossPair[i][4]][1],
						bossFrames[bossPair[i][0]][bossPair[i][4]][2],
						bossFrames[bossPair[i][0]][bossPair[i][4]][3],
						false);
				drawSprite(
						g,
						altImages[1],
						(bossPair[i][1] >> 8)
								+ bossFrames[bossPair[i][0]][bossPair[i][4]][2],
						(bossPair[i][2] >> 8)
								- bossFrames[bossPair[i][0]][bossPair[i][4]][3],
						bossFrames[bossPair[i][0]][bossPair[i][4]][0],
						bossFrames[bossPair[i][0]][bossPair[i][4]][1],
						bossFrames[bossPair[i][0]][bossPair[i][4]][2],
						bossFrames[bossPair[i][0]][bossPair[i][4]][3],
						true);

				// The boss rises 1000 units per frame until y is 32 pixels or less; state -1 then
				// falls to default every frame, so the boss stops being drawn or hit.
				if (bossPair[i][2] >> 8 > 32) {
					bossPair[i][2] -= 1000;
				} else {
					bossPair[i][0] = -1;
				}
				break;
			case 3:
				// State 3 is entered from checkBossContact: the boss falls at the drop speed with
				// no delay, then rests in state 6 for 10 frames.
				drawSprite(g, tileImages[1], (bossPair[i][1] >> 8),
						(bossPair[i][2] >> 8)
								- bossFrames[bossPair[i][0]][bossPair[i][4]][3],
						bossFrames[bossPair[i][0]][bossPair[i][4]][0],
						bossFrames[bossPair[i][0]][bossPair[i][4]][1],
						bossFrames[bossPair[i][0]][bossPair[i][4]][2],
						bossFrames[bossPair[i][0]][bossPair[i][4]][3],
						false);
				drawSprite(
						g,
						altImages[1],
						(bossPair[i][1] >> 8)
								+ bossFrames[bossPair[i][0]][bossPair[i][4]][2],
						(bossPair[i][2] >> 8)
								- bossFrames[bossPair[i][0]][bossPair[i][4]][3],
						bossFrames[bossPair[i][0]][bossPair[i][4]][0],
						bossFrames[bossPair[i][0]][bossPair[i][4]][1],
						bossFrames[bossPair[i][0]][bossPair[i][4]][2],
						bossFrames[bossPair[i][0]][bossPair[i][4]][3],
						true);
				bossPair[i][2] += 1000;
				if ((bossPair[i][2] >> 8) > 164) {
					bossPair[i][2] = 164 << 8;
					bossPair[i][0] = 6;
					bossPair[i][4] = 0;
					bossPair[i][5] = 10;
				}
				break;
			case 4:
				drawSprite(g, tileImages[1], (bossPair[i][1] >> 8),
						(bossPair[i][2] >> 8)
								- bossFrames[bossPair[i][0]][damageLook][3],
						bossFrames[bossPair[i][0]][damageLook][0],
						bossFrames[bossPair[i][0]][damageLook][1],
						bossFrames[bossPair[i][0]][damageLook][2],
						bossFrames[bossPair[i][0]][damageLook][3], false);
				drawSprite(g, altImages[1],
						(bossPair[i][1] >> 8)
								+ bossFrames[bossPair[i][0]][damageLook][2],
						(bossPair[i][2] >> 8)
								- bossFrames[bossPair[i][0]][damageLook][3],
						bossFrames[bossPair[i][0]][damageLook][0],
						bossFrames[bossPair[i][0]][damageLook][1],
						bossFrames[bossPair[i][0]][damageLook][2],
						bossFrames[bossPair[i][0]][damageLook][3], true);
				// The boss rises at half the drop speed, 500 units per frame, until y reaches 62
				// pixels, then is pinned there and enters state 7 with a 12-frame timer.
				if (bossPair[i][2] >> 8 > 62) {
					bossPair[i][2] -= 500;
				} else {
					bossPair[i][2] = 62 << 8;
					bossPair[i][0] = 7;
					bossPair[i][4] = 0;
					bossPair[i][5] = 12;
				}

				// Rising uses a fixed 17 by 17 hit box rather than the frame size.
				checkBossContact(i, 17, 17);
				break;
			case 5:
				// Slot 4 keeps counting up and only its parity is used, picking frame (damageLook << 1)
				// or the one after it. bossFrames[5] therefore needs six frames; for example, 1
				// hit with an odd slot 4 gives frame 3.
				bossPair[i][4]++;
				if (bossPair[i][3] == 0) {
					drawSprite(
							g,
							tileImages[1],
							(bossPair[i][1] >> 8),
							(bossPair[i][2] >> 8)
									- bossFrames[bossPair[i][0]][(damageLook << 1)
											+ bossPair[i][4] % 2][3],
							bossFrames[bossPair[i][0]]
									[(damageLook << 1) + bossPair[i][4] % 2][0],
							bossFrames[bossPair[i][0]]
									[(damageLook << 1) + bossPair[i][4] % 2][1],
							bossFrames[bossPair[i][0]]
									[(damageLook << 1) + bossPair[i][4] % 2][2],
							bossFrames[bossPair[i][0]]
									[(damageLook << 1) + bossPair[i][4] % 2][3],
							false);
				} else {
					drawSprite(
							g,
							altImages[1],
							(bossPair[i][1] >> 8),
							(bossPair[i][2] >> 8)
									- bossFrames[bossPair[i][0]][(damageLook << 1)
											+ bossPair[i][4] % 2][3],
							bossFrames[bossPair[i][0]]
									[(damageLook << 1) + bossPair[i][4] % 2][0],
							bossFrames[bossPair[i][0]]
									[(damageLook << 1) + bossPair[i][4] % 2][1],
							bossFrames[bossPair[i][0]]
									[(damageLook << 1) + bossPair[i][4] % 2][2],
							bossFrames[bossPair[i][0]]
									[(damageLook << 1) + bossPair[i][4] % 2][3],
							true);
				}
				// The walk moves 250 units, just under a pixel, per frame. At the left edge x
				// clamps to 0 and facing becomes 1. At the right edge x is pulled back so the
				// frame ends at screenWidth, and facing becomes 0.
				if (bossPair[i][3] == 0) {
					bossPair[i][1] -= 250;
					if (bossPair[i][1] < 0) {
						bossPair[i][3] = 1;
						bossPair[i][1] = 0;
					}
				} else {
					bossPair[i][1] += 250;
					if ((bossPair[i][1] >> 8)
							+ bossFrames[bossPair[i][0]][damageLook << 1][2] > screenWidth) {
						bossPair[i][3] = 0;
						bossPair[i][1] = ((screenWidth)
								- bossFrames[bossPair[i][0]][damageLook << 1][2]) << 8;
					}
				}
				// The boss sinks at the same rate while walking: from 62 to past 164 pixels takes
				// about 106 frames. It then rests in state 6 for 100 to 109 frames.
				bossPair[i][2] += 250;
				if ((bossPair[i][2] >> 8) > 164) {
					bossPair[i][0] = 6;
					bossPair[i][4] = 0;
					bossPair[i][5] = 100 + Math.abs(random.nextInt() % 10);
				}
				checkBossContact(i, 17, 17);
				break;
			case 6:
				drawSprite(g, tileImages[1], (bossPair[i][1] >> 8),
						(bossPair[i][2] >> 8)
								- bossFrames[bossPair[i][0]][damageLook][3],
						bossFrames[bossPair[i][0]][damageLook][0],
						bossFrames[bossPair[i][0]][damageLook][1],
						bossFrames[bossPair[i][0]][damageLook][2],
						bossFrames[bossPair[i][0]][damageLook][3], false);
				drawSprite(g, altImages[1],
						(bossPair[i][1] >> 8)
								+ bossFrames[bossPair[i][0]][damageLook][2],
						(bossPair[i][2] >> 8)
								- bossFrames[bossPair[i][0]][damageLook][3],
						bossFrames[bossPair[i][0]][damageLook][0],
						bossFrames[bossPair[i][0]][damageLook][1],
						bossFrames[bossPair[i][0]][damageLook][2],
						bossFrames[bossPair[i][0]][damageLook][3], true);
				if (bossPair[i][5] > 0) {
					bossPair[i][5]--;
				} else {
					bossPair[i][0] = 4;
					bossPair[i][4] = 0;
				}
				// The resting pose is two halves wide, so the hit box width is doubled.
				checkBossContact(i, bossFrames[bossPair[i][0]][damageLook][2] << 1,
						bossFrames[bossPair[i][0]][damageLook][3]);
				break;
			case 7:
				// The firing pose reuses state 5's first frame for the damage look, drawn from the
				// image that matches the facing.
				if (bossPair[i][3] == 0) {
					drawSprite(g, tileImages[1], (bossPair[i][1] >> 8),
							(bossPair[i][2] >> 8)
									- bossFrames[5][(damageLook << 1)][3],
							bossFrames[5][(damageLook << 1)][0],
							bossFrames[5][(damageLook << 1)][1],
							bossFrames[5][(damageLook << 1)][2],
							bossFrames[5][(damageLook << 1)][3], false);
				} else {
					drawSprite(g, altImages[1],
							(bossPair[i][1] >> 8),
							(bossPair[i][2] >> 8)
									- bossFrames[5][(damageLook << 1)][3],
							bossFrames[5][(damageLook << 1)][0],
							bossFrames[5][(damageLook << 1)][1],
							bossFrames[5][(damageLook << 1)][2],
							bossFrames[5][(damageLook << 1)][3], true);
				}
				// fire a bullet when the timer is at 8, 4 and 0
				if (bossPair[i][5] == 0 || bossPair[i][5] == 4
						|| bossPair[i][5] == 8) {
					// The shot x sits 2 pixels per timer step in from the edge. With facing 0,
					// timer 8 gives boss x + 16, timer 4 gives + 8, and timer 0 gives x itself.
					// With facing 1 the steps count back from x plus the frame width.
					int shotX;
					if (bossPair[i][3] == 0) {
						shotX = bossPair[i][1] + ((bossPair[i][5] << 9));
					} else {
						shotX = bossPair[i][1] + (bossFrames[5][(damageLook << 1)][2] << 8)
								- ((bossPair[i][5] << 9));
					}
					// Clamps an 11-pixel-wide shot to the range 0 through screenWidth - 11 = 165
					// pixels.
					if (shotX > (screenWidth - 11) << 8) {
						shotX = (screenWidth - 11) << 8;
					}
					if (shotX < 0) {
						shotX = 0;
					}
					// The fourth argument is 0 when the boss is right of the player and 1
					// otherwise; both facing branches pass identical values. The last argument
					// falls by 22 per shot: timer 8 gives 119, 4 gives 141 and 0 gives 163. Shots
					// start 20 pixels above the boss's y.
					if (bossPair[i][1] > entities[0][1]) {
						if (bossPair[i][3] == 0) {
							spawnObject(11, shotX, bossPair[i][2]
									- (20 << 8), 0,
									175
											- (((bossPair[i][5] / 2) + 1) * TILE_SIZE)
											- 1);
						} else {
							spawnObject(11, shotX, bossPair[i][2]
									- (20 << 8), 0,
									175
											- (((bossPair[i][5] / 2) + 1) * TILE_SIZE)
											- 1);
						}
					} else {
						if (bossPair[i][3] == 0) {
							spawnObject(11, shotX, bossPair[i][2]
									- (20 << 8), 1,
									175
											- (((bossPair[i][5] / 2) + 1) * TILE_SIZE)
											- 1);
						} else {
							spawnObject(11, shotX, bossPair[i][2]
									- (20 << 8), 1,
									175
											- (((bossPair[i][5] / 2) + 1) * TILE_SIZE)
											- 1);
						}
					}
				}
				// After the shot at timer 0 the boss switches to walking in state 5 with the frame
				// counter reset.
				if (bossPair[i][5] > 0) {
					bossPair[i][5]--;
				} else {
					bossPair[i][0] = 5;
					bossPair[i][4] = 0;
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Tests the player and every type-1 entity against the boss at bossIndex. The entity box is 15 by 15
	 * with its bottom at the entity's y, and the boss box is boxWidth by boxHeight with its bottom at the
	 * boss's y, both in whole pixels.
	 */
	public void checkBossContact(int bossIndex, int boxWidth, int boxHeight) {
		for (int i = 0; i < entities.length; i++) {
			if (entities[i][0] >= 0 && entities[i][0] <= 1) {
				if (overlaps((entities[i][1] >> 8), ((entities[i][2] >> 8) - 15),
						15, 15,
						(bossPair[bossIndex][1] >> 8),
						((bossPair[bossIndex][2] >> 8) - boxHeight), boxWidth, boxHeight)) {
					if (entities[i][0] == 0) {// hit player
						// A touch counts only while entities[0][5] is 9 or less and flags[6]
						// is not above 0. Setting slot 5 to 13 makes later touches fail this test
						// until it is 9 or less again.
						if (entities[0][5] <= 9 && flags[6] <= 0) {
							lives--;
							entities[0][5] = 13;
							entities[0][6] = 0;
							if (lives > 0) {
								entities[0][9] = 8;// respawn
							} else {
								entities[0][9] = 16;// kill
							}
						}
					}
					// The type-1 entity is freed to -1 and the boss is knocked into state 3. From
					// the fourth hit on, it goes to state 2 instead; the growing hit count also
					// changes damageLook in updateAndPaintBossPair.
					if (entities[i][0] == 1) {
						bossPair[bossIndex][6]++;
						bossPair[bossIndex][0] = 3;
						if (bossPair[bossIndex][6] >= 4) {
							bossPair[bossIndex][0] = 2;
						}
						bossPair[bossIndex][4] = 0;
						entities[i][0] = -1;
					}
				}
			}
		}
	}

	/**
	 * Renders the static arena into backBuffer once: two bottom corner pieces, a top band and a
	 * middle piece, each with its left half from tileImages[1] and its right half from
	 * altImages[1]. The bottom tile row is drawn last, and the map images are released and
	 * collected at the end.
	 */
	public void buildBackdrop() {
		// The buffer is created only on the first call; later calls clear it to black and redraw.
		if (backBuffer == null) {
			backBuffer = Image.createImage(screenWidth, PLAY_H);
		}
		System.gc();
		Graphics g = backBuffer.getGraphics();
		g.setColor(0x000000);
		g.fillRect(0, 0, screenWidth, PLAY_H);
		drawSprite(g, tileImages[1], 0, 115, 33, 74, 32, 28,
				false);
		drawSprite(g, altImages[1], screenWidth - 32, 115,
				33, 74, 32, 28, true);
		drawSprite(g, tileImages[1], 0, 0, 0, 0, (screenWidth / 2), 37, false);
		drawSprite(g, tileImages[1], 43, 37, 43, 37, 45, 37, false);
		drawSprite(g, altImages[1], (screenWidth / 2), 0, 0, 0,
				(screenWidth / 2), 37, true);
		drawSprite(g, altImages[1], (screenWidth / 2), 37, 43, 37, 45, 37,
				true);
		// A load failure is ignored, and mapImage is then null because every call clears it at the
		// end.
		try {
			mapImage = Image.createImage("/map.png");
		} catch (Exception e) {
		}
		for (int i = 0; i < tileMap.length; i++) {
			for (int j = 0; j < tileMap[i].length; j++) {
				tileMap[i][j] = 0;
			}
		}
		// Columns 4 to 11 of row 12 hold alternating tiles 73 and 74; every other cell stays 0 and
		// is skipped.
		for (int i = 0; i < 4; i++) {
			tileMap[12][4 + (i << 1)] = 73;
			tileMap[12][5 + (i << 1)] = 74;
		}
		// draw the bottom tile row
		for (int col = 0; col < tileMap[12].length; col++) {
			// Each of the 16 cells is 11 pixels wide at y 132, the last tile row of the buffer.
			// The clip keeps the whole tile sheet drawn below from showing outside that cell.
			g.setClip(col * TILE_SIZE, 132, TILE_SIZE, TILE_SIZE);
			int tile = tileMap[12][col] & 0xff;
			if (tile != 0) {
				g.setClip(col * TILE_SIZE, 132, TILE_SIZE, TILE_SIZE);
				// The sheet is 14 tiles wide; tile sits at column tile % 14 - 1 and row tile /
				// 14, and the sheet is offset to bring it into the cell. Example: tile 73 gives
				// column 2, row 5, so the sheet goes to x (col - 2) * 11, y 77, and its pixel (22,
				// 55) lands at the cell top 132.
				if (tile % 14 != 0) {
					g.drawImage(mapImage, ((col - (tile % 14) + 1) * TILE_SIZE),
							((12 - (tile / 14)) * TILE_SIZE), 0);
				} else {
					// A multiple of 14 maps to column 13 of the previous row; for example, tile 28
					// gives column 13, row 1.
					g.drawImage(mapImage, ((col - 14 + 1) * TILE_SIZE),
							((12 - (tile / 14) + 1) * TILE_SIZE), 0);
				}
			}
		}
		mapImage = null;
		backgroundImage = null;
		System.gc();
	}

	/**
	 * Draws the arena and runs both side spawners for one frame. The frame covers the backdrop
	 * slide, the flickering decorations, each side's raise, spawn and lower cycle with its stacked
	 * sprites, and a floor check that can cost a life.
	 */
	public void drawBattleScene(Graphics g) {

		// While beams[0][4] is negative, the upper band is drawn that many pixels higher and moves
		// down one pixel every 5 seconds until it reaches 0.
		if (System.currentTimeMillis() - startTime > 5000
				&& beams[0][4] < 0) {
			startTime = System.currentTimeMillis();
			beams[0][4]++;
		}
		drawSprite(g, backBuffer, 0, 32 + beams[0][4],
				0, 0, screenWidth, 75, false);
		// Buffer rows 115 to 142 are drawn at y 147, so they end at 175, the baseline the side
		// decorations share.
		drawSprite(g, backBuffer, 0, 147, 0, 115, screenWidth, 28, false);
		int r;
		// Two frames are picked from three on every call, so both sides flicker.
		r = Math.abs(random.nextInt() % 3);
		drawSprite(
				g,
				sprites[2],
				19,
				175 - effectFrames[6][r][3],
				effectFrames[6][r][0],
				effectFrames[6][r][1],
				effectFrames[6][r][2], effectFrames[6][r][3], false);
		r = Math.abs(random.nextInt() % 3);
		drawSprite(
				g,
				sprites[2],
				132,
				175 - effectFrames[6][r][3],
				effectFrames[6][r][0],
				effectFrames[6][r][1],
				effectFrames[6][r][2], effectFrames[6][r][3], false);
		// On about 10% of frames this figure shifts by rand.nextInt() % 2, which is -1, 0 or 1.
		if (Math.abs(random.nextInt() % 100) < 10) {
			drawSprite(g, sprites[1], 45
					+ random.nextInt() % 2, 32, 71, 0, 17,
					44, false);
		} else {
			drawSprite(g, sprites[1], 45, 32,
					71, 0, 17, 44, false);
		}
		if (Math.abs(random.nextInt() % 100) < 10) {
			drawSprite(g, charImages[1], 130
					+ random.nextInt() % 2, 32, 71, 0, 17,
					44, true);
		} else {
			drawSprite(g, charImages[1], 130, 32,
					71, 0, 17, 44, true);
		}

		for (int i = 0; i < 2; i++) {
			// State 0 raises a 33 by 55 piece one pixel per frame to 6. State 2 holds it for 30
			// frames while spawning, and state 1 lowers it. State 3 rests 70 frames, then state 0
			// runs again. State 4 lifts the piece 2 pixels per frame to 71, and state -1 stops
			// drawing it.
			switch (beams[i][2]) {
			case 0:
				if (i == 0) {
					drawSprite(g, tileImages[1], 0, 111
							- beams[i][1], 0, 47, 33, 55, false);
				} else {
					drawSprite(g, altImages[1], 143,
							111 - beams[i][1], 0,
							47, 33, 55, true);
				}
				beams[i][1]++;
				if (beams[i][1] > 6 - 1) {
					beams[i][2] = 2;
					beams[i][3] = 30;
					// The rate is 1, 2 or 3 with chances of 10%, 30% and 60%. It equals the number
					// of enemies released during this hold.
					int roll = Math.abs(random.nextInt() % 100);
					if (roll < 10) {
						beams[i][5] = 1;
					} else if (roll < 40) {
						beams[i][5] = 2;
					} else {
						beams[i][5] = 3;
					}
				}
				break;
			case 1:
				if (i == 0) {
					drawSprite(g, tileImages[1], 0, 111
							- beams[i][1], 0, 47, 33, 55, false);
				} else {
					drawSprite(g, altImages[1], 143,
							111 - beams[i][1], 0,
							47, 33, 55, true);
				}
				beams[i][1]--;
				if (beams[i][1] <= 0) {
					beams[i][2] = 3;
					beams[i][3] = (32 + 32) + 6;// 70
				}
				break;
			case 2:// spawn
				if (i == 0) {
					drawSprite(g, tileImages[1], 0, 111
							- beams[i][1], 0, 47, 33, 55, false);
				} else {
					drawSprite(g, altImages[1], 143,
							111 - beams[i][1], 0,
							47, 33, 55, true);
				}
				beams[i][3]--;
				if (beams[i][3] <= 0) {
					beams[i][2] = 1;
				}
				// After the decrement the timer runs from 29 down to 0. Rate 1 divides by 30 and
				// matches only 0, rate 2 spawns at 15 and 0, and rate 3 spawns at 20, 10 and 0.
				if ((beams[i][3] % (30 / beams[i][5])) == 0) {
					// The search starts at 1, leaving the player's slot alone. Only the first free
					// slot is used, and with no free slot nothing spawns.
					for (int j = 1; j < entities.length; j++) {
						// take the first free entity slot
						if (entities[j][0] < 0) {
							// The enemy appears at its side: the left side gives x 32 and facing
							// 1, the right side gives 126 and facing 0, and both use bottom y 145.
							entities[j][0] = 14;
							if (i == 0) {
								entities[j][1] = 32 << 8;
								entities[j][3] = 1;
							} else {
								entities[j][1] = 126 << 8;
								entities[j][3] = 0;
							}
							entities[j][2] = 145 << 8;
							entities[j][4] = 0;
							entities[j][5] = 0;
							entities[j][6] = 0;
							// Slots 7 and 10 get the same value, 400, 300 or 200 with equal
							// chance. Slot 11 gets 0..5 with weights 10, 10, 10, 30, 15 and 25
							// percent.
							int roll = Math.abs(random.nextInt() % 30);
							if (roll < 10) {
								entities[j][7] = 400;
								entities[j][10] = 400;
							} else if (roll < 20) {
								entities[j][7] = 300;
								entities[j][10] = 300;
							} else {
								entities[j][7] = 200;
								entities[j][10] = 200;
							}
							entities[j][8] = 0;
							entities[j][9] = 0;
							roll = Math.abs(random.nextInt() % 100);
							if (roll < 10) {
								entities[j][11] = 0;
							} else if (roll < 20) {
								entities[j][11] = 1;
							} else if (roll < 30) {
								entities[j][11] = 2;
							} else if (roll < 60) {
								entities[j][11] = 3;
							} else if (roll < 75) {
								entities[j][11] = 4;
							} else {
								entities[j][11] = 5;
							}
							break;
						}
					}
				}
				break;
			case 3:
				if (i == 0) {
					drawSprite(g, tileImages[1], 0, 111, 0, 47, 33, 55, false);
				} else {
					drawSprite(g, altImages[1], 143,
							111, 0, 47, 33, 55, true);
				}
				beams[i][3]--;
				if (beams[i][3] <= 0) {
					beams[i][2] = 0;
				}
				break;
			case 4:
				if (i == 0) {
					drawSprite(g, tileImages[1], 0, 111
							- beams[i][1], 0, 47, 33, 55, false);
				} else {
					drawSprite(g, altImages[1], 143,
							111 - beams[i][1], 0,
							47, 33, 55, true);
				}
				beams[i][1] += 2;
				if (beams[i][1] >= (32
						+ 32 + 7)) {
					beams[i][2] = -1;
				}
				break;
			default:
				break;
			}

			// Draws beams[i][0] / 2 sprites spaced 15 pixels apart on the raised piece. The
			// counter-below-8 test keeps k at most 2, inside bossAnims[i]'s three entries.
			for (int k = 0; k < (beams[i][0] >> 1); k++) {
				if (beams[i][0] < 8) {
					bossAnims[i][k]++;
					if (bossAnims[i][k] >= 3) {
						bossAnims[i][k] = 0;
					}
					if (i == 0) {
						drawSprite(g, sprites[1], 8, 111
								- beams[i][1] + (k * 15),
								frameRects[bossAnims[i][k] + 13][0], frameRects[bossAnims[i][k] + 13][1],
								frameRects[bossAnims[i][k] + 13][2], frameRects[bossAnims[i][k] + 13][3], false);
					} else {
						drawSprite(
								g,
								sprites[1],
								158,
								111
										- beams[i][1]
										+ (k * 15),
								frameRects[bossAnims[i][k] + 13][0],
								frameRects[bossAnims[i][k] + 13][1],
								frameRects[bossAnims[i][k] + 13][2],
								frameRects[bossAnims[i][k] + 13][3], false);
					}
				}
			}
			// Once the counter reaches 8, state 4 is forced every frame until the piece ends in
			// -1, which this test leaves alone.
			if (beams[i][0] >= 8) {
				if (beams[i][2] != -1) {
					beams[i][2] = 4;
				}
			}
		}

		// player touched the floor at either side
		if ((entities[0][2] >> 8) >= 163) {
			// The 15-pixel player box must lie wholly within x 33..132; for example, x 120 ends at
			// 135 and costs a life.
			if ((entities[0][1] >> 8) < 33
					|| ((entities[0][1] >> 8) + 15) > 132) {
				// Slot 5 already at 13 means this life is already taken, so the return stops
				// repeated losses while the player stays there.
				if (entities[0][5] == 13) {
					return;
				}
				lives--;
				entities[0][5] = 13;
				entities[0][6] = 0;
				if (lives > 0) {
					entities[0][9] = 8;// respawn
				} else {
					entities[0][9] = 16;// kill
				}
			}
		}
	}

	/**
	 * Raises timers[6] to at least 10 and sets timers[3] to -1. It also frees each
	 * hazards entry whose slot 0 is exactly 0; entries with other values are left as they are.
	 */
	public void resetCounters() {
		if (timers[6] < 10) {
			timers[6] = 10;
		}
		timers[3] = -1;
		for (int i = 0; i < hazards.length; i++) {
			if (hazards[i][0] == 0) {
				hazards[i][0] = -1;
			}
		}
	}

	/**
	 * Loads boss frame rectangles for stage 6 or stage 13 from a resource next to the named class.
	 * For any other stage the stream stays null and the first read throws; that exception is
	 * swallowed, as are read errors, and bossFrames keeps its previous array.
	 */
	public void loadBossFrames() {
		DataInputStream in=null;
		try {
			if (stage == 6) {
				in = new DataInputStream(Class.forName("SnowBros")
						.getResourceAsStream("boss1.bin"));
			} else if (stage == 13) {
				in = new DataInputStream(Class.forName("SnowBros")
						.getResourceAsStream("boss2.bin"));
			}
			// The layout is a state count byte, then for each state a frame count byte and four
			// bytes per frame. updateAndPaintBossPair needs at least seven states and six frames in
			// state 5.
			bossFrames = new byte[in.readByte()][][];
			for (int i = 0; i < bossFrames.length; i++) {
				// A signed count allows at most 127 frames per state; a negative count makes the
				// array allocation throw, which the catch swallows.
				byte count = in.readByte();
				bossFrames[i] = new byte[count][];
				for (int j = 0; j < bossFrames[i].length; j++) {
					bossFrames[i][j] = new byte[4];
					bossFrames[i][j][0] = in.readByte();//x
					bossFrames[i][j][1] = in.readByte();//y
					bossFrames[i][j][2] = in.readByte();//width
					bossFrames[i][j][3] = in.readByte();//height
				}
			}
			in.close();
			return;
		} catch (Exception e) {
		}
	}


/*
 * A single canvas class that holds all game state in shared int arrays and steps it once per drawn
 * frame. updateTimeOutActor drives one roaming actor whose state, position and counters live in timers,
 * and checks it against bullets and entities. updatePickups draws the pickups table, awards score
 * and extra lives when entity 0 touches them, and can swap in a bonus-round entity set; dropRandomPickup
 * and addPickup fill those pickup slots. High scores and sound flags are kept in one record store
 * record, and FadeTask runs on its own thread to sweep a fade counter and pick the next state
 * when it finishes.
 */
  public boolean stateFlag;

  // -------------------------------------------- METHODS

  public void updateTimeOutActor(Graphics g)
  {
    // Both countdowns stop at zero rather than going negative.
    if (this.timers[10] > 0) {
      this.timers[10]--;
    }
    if (this.timers[7] > 0) {
      this.timers[7]--;
    }
    // Once the cooldown runs out in any state above 0 other than 3, the actor enters state 3 with
    // ten extra animation cycles queued.
    if ((this.timers[3] > 0) && (this.timers[7] == 0) && (this.timers[3] != 3)) {
      this.timers[3] = 3;
      this.timers[4] = 0;
      this.timers[9] = 10;
    }
    // positions are fixed point, shifted left by 8
    switch (this.timers[3]) {
    case -1:
      // Initial setup runs once, then switches to state 1 so the draw below never indexes
      // timerFrames with -1.
      this.timers[0] = 29696;
      this.timers[1] = 8192;
      // Math.abs of nextInt() % 6 gives 0..5, so the row is 32 + 33..88, that is 65 to 120 pixels.
      this.timers[2] = 32 + (3 + Math.abs(this.random.nextInt() % 6)) * TILE_SIZE;
      this.timers[3] = 1;
      this.timers[4] = 0;
      this.timers[7] = 180;
      this.timers[8] = 3;
      this.timers[5] = 0;
      this.timers[10] = 40;
      break;
    case 0:
      this.timers[4]++;
      if (this.timers[4] >= this.timerFrames[this.timers[3]].length) {
        this.timers[4] = 0;
      }
      // Moves 500 units a frame toward the target row from either side and switches to state 2 for
      // 30 frames once it reaches or passes it.
      if ((this.timers[1] >> 8) < this.timers[2]) {
        this.timers[1] += 500;
        if ((this.timers[1] >> 8) >= this.timers[2]) {
          this.timers[3] = 2;
          this.timers[9] = 30;
          this.timers[4] = 0;
        }
      } else {
        this.timers[1] -= 500;
        if ((this.timers[1] >> 8) <= this.timers[2]) {
          this.timers[3] = 2;
          this.timers[9] = 30;
          this.timers[4] = 0;
        }
      }
      break;
    case 1:
      // Same approach as state 0 but without advancing the animation frame.
      if ((this.timers[1] >> 8) < this.timers[2]) {
        this.timers[1] += 500;
        if ((this.timers[1] >> 8) >= this.timers[2]) {
          this.timers[3] = 2;
          this.timers[9] = 30;
          this.timers[4] = 0;
        }
      } else {
        this.timers[1] -= 500;
        if ((this.timers[1] >> 8) <= this.timers[2]) {
          this.timers[3] = 2;
          this.timers[9] = 30;
          this.timers[4] = 0;
        }
      }
      break;
    case 2:
      this.timers[4]++;
      if (this.timers[4] >= this.timerFrames[this.timers[3]].length) {
        this.timers[4] = 0;
      }
      // Two passability probes, at x and 2816 units (11 pixels) to the right, must both succeed
      // for the actor to drop; otherwise it walks 300 units a frame.
      if (isPassable(this.timers[0], this.timers[1], 500) && isPassable(this.timers[0] + 2816, this.timers[1], 500)) {
        this.timers[1] += 500;
      } else if (this.timers[5] == 0) {
        this.timers[0] -= 300;
        // Direction flips at the left edge and at screenWidth minus 13 pixels, so the actor
        // bounces between them.
        if (this.timers[0] <= 0) {
          this.timers[5] = 1;
        }
      } else {
        this.timers[0] += 300;
        if ((this.timers[0] >> 8) >= this.screenWidth - 13) {
          this.timers[5] = 0;
        }
      }
      if (this.timers[9] > 0) {
        this.timers[9]--;
      }
      // After 30 frames on the ground a new target row is drawn and the actor returns to state 0.
      if (this.timers[9] == 0) {
        this.timers[2] = 32 + (3 + Math.abs(this.random.nextInt() % 6)) * TILE_SIZE;
        this.timers[3] = 0;
        this.timers[4] = 0;
      }
      break;
    case 3:
      this.timers[4]++;
      // The four-frame sequence repeats until timers[9] reaches zero, so ten queued repeats give
      // eleven full cycles.
      if (this.timers[4] >= this.timerFrames[this.timers[3]].length) {
        if (this.timers[9] > 0) {
          this.timers[9]--;
          this.timers[4] = 0;
        } else {
          this.timers[3] = 2;
          this.timers[9] = 30;
          this.timers[7] = 80;
          this.timers[4] = 0;
          this.timers[8]--;
          // Spawns at 2000 units above the actor's y, then sets an 80-frame cooldown before the
          // next state 3.
          addHazard(0, this.timers[0], this.timers[1] - 2000, 1);
        }
      }
      break;
    default:
      break;
    }
    // blink while timers[10] counts down
    if (this.timers[10] % 2 == 0) {
      // y is stored at the bottom edge, so the frame height is subtracted to get the top for
      // drawing.
      drawSprite(g, this.sprites[2], this.timers[0] >> 8, (this.timers[1] >> 8) - this.timerFrames[this.timers[3]][this.timers[4]][3], this.timerFrames[this.timers[3]][this.timers[4]][0], this.timerFrames[this.timers[3]][this.timers[4]][1], this.timerFrames[this.timers[3]][this.timers[4]][2], this.timerFrames[this.timers[3]][this.timers[4]][3], false);
    }
    for (int i = 0; i < this.bullets.length; i++) {
      // Bullet size comes from bulletFrames[0] chosen by the parity of the bullet's index 2.
      if ((this.bullets[i][0] >= 0) && overlaps(this.timers[0] >> 8, (this.timers[1] >> 8) - this.timerFrames[this.timers[3]][this.timers[4]][3], this.timerFrames[this.timers[3]][this.timers[4]][2], this.timerFrames[this.timers[3]][this.timers[4]][3], this.bullets[i][0] >> 8, this.bullets[i][1] >> 8, this.bulletFrames[0][this.bullets[i][2] % 2][2], this.bulletFrames[0][this.bullets[i][2] % 2][3])) {
        // On a hit the actor is moved to a random x in 0..screenWidth-21 and a random row, given a
        // 100-frame cooldown and 40 frames of blinking; the loop stops at the first hit.
        this.timers[0] = Math.abs(this.random.nextInt() % (this.screenWidth - 20)) << 8;
        this.timers[1] = (32 + (3 + Math.abs(this.random.nextInt() % 6)) * TILE_SIZE) << 8;
        this.timers[4] = 0;
        this.timers[7] = 100;
        this.timers[5] = 0;
        this.timers[10] = 40;
        this.timers[3] = 2;
        this.timers[9] = 30;
        break;
      }
    }
    for (int i = 1; i < this.entities.length; i++) {
      // Only entities of type 1 can hit the actor, using a fixed 6 by 15 box; entity 0 is skipped.
      if ((this.entities[i][0] == 1) && overlaps(this.entities[i][1] >> 8, this.entities[i][2] >> 8, 6, 15, this.timers[0] >> 8, (this.timers[1] >> 8) - this.timerFrames[this.timers[3]][this.timers[4]][3], this.timerFrames[this.timers[3]][this.timers[4]][2], this.timerFrames[this.timers[3]][this.timers[4]][3])) {
        this.timers[0] = Math.abs(this.random.nextInt() % (this.screenWidth - 20)) << 8;
        this.timers[1] = (32 + (3 + Math.abs(this.random.nextInt() % 6)) * TILE_SIZE) << 8;
        this.timers[4] = 0;
        this.timers[7] = 100;
        this.timers[5] = 0;
        this.timers[10] = 40;
        this.timers[3] = 2;
        this.timers[9] = 30;
        break;
      }
    }
  }

  public void updatePickups(Graphics g)
  {
    // Each live slot either is collected by entity 0 this frame or is drawn and aged.
    for (int i = 0; i < this.pickups.length; i++) {
      if (this.pickups[i][0] == -1) {
    		continue;
      }
      // Type 11 falls 3 pixels a frame until its y reaches 151.
      if ((this.pickups[i][0] == 11) && (this.pickups[i][2] < 151)) {
        this.pickups[i][2] += 3;
      }

      // Entity 0's box top is its fixed-point y minus its current frame height, matching how
      // sprites are drawn.
      if (overlaps(this.pickups[i][1], this.pickups[i][2], this.frameRects[this.pickups[i][0]][2], this.frameRects[this.pickups[i][0]][3], this.entities[0][1] >> 8, (this.entities[0][2] >> 8) - this.frameData[this.entities[0][0]][this.entities[0][5]][this.entities[0][6]][3], this.frameData[this.entities[0][0]][this.entities[0][5]][this.entities[0][6]][2], this.frameData[this.entities[0][0]][this.entities[0][5]][this.entities[0][6]][3]))
      {
        switch (this.pickups[i][0])
          {
          case 0:
            this.flags[1] = 1;
            if ((this.entities[0][5] == 0) || (this.entities[0][5] == 1)) {
              this.entities[0][5] = 2;
            } else if ((this.entities[0][5] == 6) || (this.entities[0][5] == 7))
              this.entities[0][5] = 8;
            this.entities[0][6] = 0;
            this.score += 500;
            // Extra life on crossing each multiple of 30000; e.g. lastBonusScore 0 and score 29800
            // plus 500 gives 30300, 30300/30000 is 1, so lastBonusScore becomes 30000 and lives
            // rises by one.
            if ((this.score - this.lastBonusScore) / 30000 > 0) {
              this.lastBonusScore = (this.score - this.score % 30000);
              ++this.lives;
            }
            this.scoreDisplay[0] = 500;
            this.scoreDisplay[1] = this.pickups[i][1];
            this.scoreDisplay[2] = this.pickups[i][2];
            // The popup starts at the pickup's y and will rise 15 pixels before it stops drawing.
            this.scoreDisplay[3] = (this.pickups[i][2] - 15);
            break;
          case 1:
            this.flags[2] = 1;
            this.score += 500;
            if ((this.score - this.lastBonusScore) / 30000 > 0) {
              this.lastBonusScore = (this.score - this.score % 30000);
              this.lives++;
            }
            this.scoreDisplay[0] = 500;
            this.scoreDisplay[1] = this.pickups[i][1];
            this.scoreDisplay[2] = this.pickups[i][2];
            this.scoreDisplay[3] = (this.pickups[i][2] - 15);
            break;
          case 2:
            this.flags[3] = 1;
            this.score += 500;
            if ((this.score - this.lastBonusScore) / 30000 > 0) {
              this.lastBonusScore = (this.score - this.score % 30000);
              ++this.lives;
            }
            this.scoreDisplay[0] = 500;
            this.scoreDisplay[1] = this.pickups[i][1];
            this.scoreDisplay[2] = this.pickups[i][2];
            this.scoreDisplay[3] = (this.pickups[i][2] - 15);
            break;
          case 3:
            // If entity 0 is in animation 10, the entity referenced by flags[5] is reset to
            // animation 0 before the link is cleared.
            if (this.entities[0][5] == 10) {
              this.entities[0][6] = 0;
              this.entities[this.flags[5]][5] = 0;
              this.flags[5] = -1;
            }
            this.flags[7] = 200;
            this.entities[0][5] = 12;
            this.entities[0][6] = 0;
            this.flags[5] = -1;
            this.score += 2000;
            if ((this.score - this.lastBonusScore) / 30000 > 0) {
              this.lastBonusScore = (this.score - this.score % 30000);
              ++this.lives;
            }
            this.scoreDisplay[0] = 2000;
            this.scoreDisplay[1] = this.pickups[i][1];
            this.scoreDisplay[2] = this.pickups[i][2];
            this.scoreDisplay[3] = (this.pickups[i][2] - 15);
            break;
          case 4:
          case 5:
          case 6:
            this.score += 200;
            if ((this.score - this.lastBonusScore) / 30000 > 0) {
              this.lastBonusScore = (this.score - this.score % 30000);
              ++this.lives;
            }
            this.scoreDisplay[0] = 200;
            this.scoreDisplay[1] = this.pickups[i][1];
            this.scoreDisplay[2] = this.pickups[i][2];
            this.scoreDisplay[3] = (this.pickups[i][2] - 15);
            break;
          case 7:
          case 8:
          case 9:
            this.score += 1000;
            if ((this.score - this.lastBonusScore) / 30000 > 0) {
              this.lastBonusScore = (this.score - this.score % 30000);
              ++this.lives;
            }
            this.scoreDisplay[0] = 1000;
            this.scoreDisplay[1] = this.pickups[i][1];
            this.scoreDisplay[2] = this.pickups[i][2];
            this.scoreDisplay[3] = (this.pickups[i][2] - 15);
            break;
          case 10:
            // switch to the bonus round with a fresh set of entities
            this.state = 9;
            this.bonusStartTime = System.currentTimeMillis();
            // The current entity array is kept in tempEntities so it can be restored after the
            // bonus round; only fields 0 to 8 of entity 0 are carried over.
            this.tempEntities = this.entities;
            this.entities = new int[5][12];
            this.entities[0][0] = this.tempEntities[0][0];
            this.entities[0][1] = this.tempEntities[0][1];
            this.entities[0][2] = this.tempEntities[0][2];
            this.entities[0][3] = this.tempEntities[0][3];
            this.entities[0][4] = this.tempEntities[0][4];
            this.entities[0][5] = this.tempEntities[0][5];
            this.entities[0][6] = this.tempEntities[0][6];
            this.entities[0][7] = this.tempEntities[0][7];
            this.entities[0][8] = this.tempEntities[0][8];
            if (this.entities[0][5] == 10) {
              this.entities[0][5] = 3;
              this.entities[0][6] = 0;
              this.flags[6] = 40;
              this.flags[5] = -1;
            }
            for (int j = 1; j < this.entities.length; j++) {
              this.entities[j][0] = 2;
              // Bonus entities start at pixel x 35, 60, 85 and 110 with a random value of 52 to
              // 111 pixels stored at index 10.
              this.entities[j][1] = (10 + j * 25) << 8;
              this.entities[j][2] = 0;
              this.entities[j][3] = Math.abs(this.random.nextInt() % 2);
              this.entities[j][4] = -1;
              this.entities[j][5] = 0;
              this.entities[j][6] = 0;
              this.entities[j][7] = 512;
              this.entities[j][8] = 0;
              this.entities[j][10] = (52 + Math.abs(this.random.nextInt() % 60)) << 8;
              this.entities[j][11] = 1;
            }
            // All key rows are freed for the bonus round.
            for (int j = 0; j < this.hazards.length; j++) {
              this.hazards[j][0] = -1;
            }
            this.pickups[i][0] = -1;
            // Returns at once, so the remaining slots and the score popup are not handled this
            // frame.
            return;
          case 11:
          case 12:
            this.score += 10000;
            if ((this.score - this.lastBonusScore) / 30000 > 0) {
              this.lastBonusScore = (this.score - this.score % 30000);
              ++this.lives;
            }
            this.scoreDisplay[0] = 10000;
            this.scoreDisplay[1] = this.pickups[i][1];
            this.scoreDisplay[2] = this.pickups[i][2];
            this.scoreDisplay[3] = (this.pickups[i][2] - 15);
            break;
          default:
            break;
        }
        // A collected pickup frees its slot in every case except type 10, which returned above.
        this.pickups[i][0] = -1;
      }
      else {
        drawSprite(g, this.sprites[1], this.pickups[i][1], this.pickups[i][2], this.frameRects[this.pickups[i][0]][0], this.frameRects[this.pickups[i][0]][1], this.frameRects[this.pickups[i][0]][2], this.frameRects[this.pickups[i][0]][3], false);
        // Lifetime falls by one a frame and frees the slot at zero, so uncollected pickups vanish.
        this.pickups[i][3] -= 1;
        if (this.pickups[i][3] <= 0) {
          this.pickups[i][0] = -1;
        }
      }
    }
    // The popup moves up one pixel per call until its y meets the stop value set 15 pixels above
    // the start.
    if (this.scoreDisplay[3] < this.scoreDisplay[2]) {
      drawNumber(g, this.scoreDisplay[1], this.scoreDisplay[2], this.scoreDisplay[0], 0);

      this.scoreDisplay[2] -= 1;
    }
  }

  /**
   * Chooses a pickup type from a roll of 0 to 99, using one table when killCount equals the layout
   * count for the stage and per-count tables otherwise; rolls outside every band leave the type
   * at -1.
   */
  public void dropRandomPickup(int x, int y, int killCount) {
    int pickupType = -1;
    int rand = Math.abs(this.random.nextInt() % 100);

    // In this table rolls 0-4 give types 4-6, 5-9 types 7-9, 10-14 types 0-2, 15 type 10, and
    // anything higher gives nothing.
    if (this.spawnData[this.stage].length == killCount) {
      if ((rand >= 0) && (rand <= 4))
        pickupType = 4 + Math.abs(this.random.nextInt() % 3);
      else if ((rand >= 5) && (rand <= 9))
        pickupType = 7 + Math.abs(this.random.nextInt() % 3);
      else if ((rand >= 10) && (rand <= 14))
        pickupType = Math.abs(this.random.nextInt() % 3);
      else if ((rand >= 15) && (rand <= 15))
        pickupType = 10;
    }
    else
      switch (killCount)
        {
        case 2:
        case 3:
          if ((rand >= 0) && (rand <= 0))
            pickupType = 10;
          else if ((rand >= 5) && (rand <= 9))
            pickupType = 3;
          else if ((rand >= 10) && (rand <= 39))
            pickupType = 4 + Math.abs(this.random.nextInt() % 3);
          else if ((rand >= 40) && (rand <= 59))
            pickupType = 7 + Math.abs(this.random.nextInt() % 3);
          else if ((rand >= 60) && (rand <= 79)) {
            pickupType = Math.abs(this.random.nextInt() % 3);
          }

          break;
        case 4:
        case 5:
          if ((rand >= 0) && (rand <= 4))
            pickupType = 4 + Math.abs(this.random.nextInt() % 3);
          else if ((rand >= 5) && (rand <= 9))
            pickupType = 3;
          else if ((rand >= 10) && (rand <= 39))
            pickupType = 7 + Math.abs(this.random.nextInt() % 3);
          else if ((rand >= 40) && (rand <= 79))
            pickupType = Math.abs(this.random.nextInt() % 3);
          else if ((rand >= 80) && (rand <= 80))
            pickupType = 10;

          break;
        default:
          if ((rand >= 0) && (rand <= 29))
            pickupType = 7 + Math.abs(this.random.nextInt() % 3);
          else if ((rand >= 30) && (rand <= 59))
            pickupType = Math.abs(this.random.nextInt() % 3);
          else if ((rand >= 60) && (rand <= 79))
            pickupType = 3;
          else if (rand == 80) {
            pickupType = 10;
          }

          break;
        }
    // A type of -1 is written into a free slot as -1, so the slot stays free and no pickup
    // appears.
    addPickup(x, y, pickupType, 200);
  }

  /**
   * Takes the first free slot; when all 15 are in use the request is dropped.
   */
  public void addPickup(int x, int y, int type, int lifetime) {
    for (int i = 0; i < this.pickups.length; i++) {
      if (this.pickups[i][0] == -1) {
        this.pickups[i][0] = type;
        this.pickups[i][1] = x;
        this.pickups[i][2] = y;
        this.pickups[i][3] = lifetime;

        break;
      }
    }
  }

  /**
   * The record holds five ints, one byte and two booleans in that order, and must match
   * saveHighScores byte for byte.
   */
  public void loadHighScores(String recordStoreName)
  {
    RecordStore store = null;
    DataInputStream dis = null;
    byte[] data = null;

    try {
      store = RecordStore.openRecordStore(recordStoreName, true);
      // A new, empty store gets zero scores, setting 0 and both sound flags on without writing
      // anything.
      if (store.getNumRecords() == 0)
              {
            for (int i = 0; i < 5; i++) {
              this.highScores[i] = 0;
              }

            this.lastStage = 0;

            this.settings[0] = true;
            this.settings[1] = true;

            return;
              }
      int i;
      data = store.getRecord(1);
      dis = new DataInputStream(new ByteArrayInputStream(data));
      for (i = 0; i < 5; i++) {
        this.highScores[i] = dis.readInt();
        }
      this.lastStage = dis.readByte();
      for (i = 0; i < this.settings.length; i++)
        this.settings[i] = dis.readBoolean();
    } catch (Exception e) {
    } finally {
      try {
        // Runs even after the early return for an empty store; a failure to close is ignored.
        store.closeRecordStore();
      }
      catch (Exception ignored)
      {
      }
    }
  }

  public void saveHighScores(String recordStoreName)
  {
    RecordStore store = null;
    try {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(baos);
      for (int i = 0; i < 5; i++) {
        dos.writeInt(this.highScores[i]);
        }
      dos.writeByte(this.lastStage);
      for (int i = 0; i < this.settings.length; i++) {
        dos.writeBoolean(this.settings[i]);
        }
      store = RecordStore.openRecordStore(recordStoreName, true);
      // The first save adds the record, which the store numbers 1; later saves overwrite record 1,
      // the one loadHighScores reads.
      if (store.getNumRecords() == 0) {
        store.addRecord(baos.toByteArray(), 0, baos.size());
      } else
        store.setRecord(1, baos.toByteArray(), 0, baos.size());
    }
    catch (Exception ignored)
    {
    } finally {
      try {
        store.closeRecordStore();
      }
      catch (Exception ignored)
      {
      }
    }
  }

  public void insertHighScore() {
    // A score below the lowest entry changes nothing and leaves selected as it was.
    if (this.score >= this.highScores[4]) {
      this.highScores[4] = this.score;
      this.selected = 4;
      // bubble the new score up the table
      for (int i = 4; this.highScores[i] >= this.highScores[(i - 1)]; i--) {
        this.selected = (i - 1);
        int tmp = this.highScores[i];
        this.highScores[i] = this.highScores[(i - 1)];
        this.highScores[(i - 1)] = tmp;
        if (i <= 1) break;
      }
    }
  }

  public void loadHelpStrings()
  {
    DataInputStream dis = null;
    try
    {
      // The resource holds a signed count byte followed by that many UTF strings; a count above
      // 127 reads as negative and the array creation throws, caught below.
      dis = new DataInputStream(Class.forName("SnowBros").getResourceAsStream("helpString.bin"));
      byte count = dis.readByte();
      this.helpStrings = new String[count];
      for (int i = 0; i < count; i++)
        this.helpStrings[i] = dis.readUTF();
    } catch (Exception e) {
    }
  }

  public Player createPlayer(String midiFileName, int loopCount) {
    Player player = null;
    try {
      // On any failure the error is printed and null is returned, so callers may receive null.
      player = Manager.createPlayer(getClass().getResourceAsStream(midiFileName), "audio/midi");
      // Realizing here means startPlayer only has to prefetch and start.
      player.realize();
      player.setLoopCount(loopCount);
    } catch (Exception e) {
      System.out.println(e);
    }
    return player;
  }

  public void startPlayer(Player player) {
    try {
      player.prefetch();
      player.start();
    } catch (Exception e) {
      System.out.println(e);
    }
  }

  public void stopPlayer(Player player) {
    try {
      player.stop();
      // Deallocating releases the prefetched resources; startPlayer prefetches again on the next
      // start.
      player.deallocate();
    } catch (Exception e) {
      System.out.println(e);
    }
  }

  // -------------------------------------------- INNER CLASSES

  public class FadeTask
    implements Runnable
  {
    /**
     * Resets the shared fade fields so each new task starts from an empty, rising fade.
     */
    public FadeTask()
      {
      GameCanvas.this.stageLoaded = false;
      GameCanvas.this.fadeHeight = 0;
      GameCanvas.this.fadeFilled = false;
    }

    public void run()
    {
      while (true)
      {
          try
          {
          // One step every 50 ms; at 5 per step the counter reaches the height of 204 after 41
          // steps, about two seconds.
          Thread.sleep(50L);
        }
          catch (Exception e)
          {
        }
        if (!GameCanvas.this.fadeFilled) {
          GameCanvas.this.fadeHeight += 5;
        }
        if (GameCanvas.this.fadeHeight >= GameCanvas.this.height) {
          GameCanvas.this.fadeFilled = true;
        }
        // The counter then falls 5 per step only while stageLoaded is set, so the screen stays
        // covered until another thread sets it.
        if ((GameCanvas.this.stageLoaded) && (GameCanvas.this.fadeFilled)) {
          GameCanvas.this.fadeHeight -= 5;
          // fade finished: pick the next state from the stage just played
          if (GameCanvas.this.fadeHeight < 0) {
            // Stages 6, 13 and 18 lead to states 10, 11 and 12 with music restarted when enabled;
            // every other stage leads to state 7.
            if (GameCanvas.this.stage == 6) {
              GameCanvas.this.state = 10;
              GameCanvas.this.stageEndTimer = 60;
              if (GameCanvas.this.settings[0]) {
                GameCanvas.this.startPlayer(GameCanvas.this.music);
              }
              GameCanvas.this.startTime = System.currentTimeMillis();
            } else if (GameCanvas.this.stage == 13) {
              GameCanvas.this.state = 11;
              if (GameCanvas.this.settings[0])
                GameCanvas.this.startPlayer(GameCanvas.this.music);
              GameCanvas.this.startTime = System.currentTimeMillis();
            } else if (GameCanvas.this.stage == 18) {
              GameCanvas.this.state = 12;
              if (GameCanvas.this.settings[0])
                GameCanvas.this.startPlayer(GameCanvas.this.music);
              GameCanvas.this.startTime = System.currentTimeMillis();
            } else {
              GameCanvas.this.state = 7;
            }
            // The thread ends here; a new FadeTask must be created and run for the next fade.
            return;
          }
        }
      }
    }
  }

  public static final int TILE_SIZE = 11;
  public static final int PLAY_H = 143;

  public void loadStaticImages()
  {
    System.out.println("loadStaticImage");
    // Loads once. Later calls return at once while sprites is set.
    if (this.sprites != null) {
      return;
    }
    System.gc();
    
    this.sprites = new Image[7];
    // charImages[0..3] are the sheets of the mirrored draws; drawSprite mirrors the sheet itself, so
    // they are the same images.
    this.charImages = this.sprites;
    
    try
    {
      String[] paths = { "/snowbros.png", "/item.png", "/pumpkin.png", "/system.png", "/stagen.png", "/pop.png" };
      for (int m = 0; m < paths.length; m++)
      {
        System.out.println(paths[m]);
        this.sprites[m] = Image.createImage(paths[m]);
        // Collects garbage after each image to keep the heap low between large loads.
        System.gc();
      }
      // 32 pixel high backdrop: colour bands, random specks, then a row of random ground pieces
      this.sprites[6] = Image.createImage(this.screenWidth, 32);
      Graphics graphics = this.sprites[6].getGraphics();
      
      int[] colors = { 516, 2576, 4123, 6184, 8503, 10050, 11853, 13657 };
      for (int m = 0; m < colors.length; m++)
      {
        graphics.setColor(colors[m]);
        graphics.fillRect(0, m * 4, this.screenWidth, 4);
      }
      int n = 0;
      while (n < 20)
      {
        // A sign test on nextInt splits the specks roughly evenly between the two sizes.
        if (this.random.nextInt() > 0) {
          // Java's % can be negative, so abs keeps the speck inside 0..width-1 and 0..31.
          drawSprite(graphics, this.sprites[3], Math.abs(this.random.nextInt() % this.screenWidth), Math.abs(this.random.nextInt() % 32), 88, 19, 5, 5, false);
        } else {
          drawSprite(graphics, this.sprites[3], Math.abs(this.random.nextInt() % this.screenWidth), Math.abs(this.random.nextInt() % 32), 89, 26, 3, 3, false);
        }
        n++;
      }
      int[][] groundPieces = { { 40, 0, 18, 4 }, { 40, 4, 32, 5 }, { 59, 0, 17, 4 } };
      int m;
      // Each step advances by the width of the piece just drawn, so pieces meet edge to edge. The
      // last piece may run past the right edge and is clipped.
      for (int k = 0; k < this.screenWidth; k += groundPieces[m][2])
      {
        m = Math.abs(this.random.nextInt() % 3);
        drawSprite(graphics, this.sprites[3], k, 32 - groundPieces[m][3], groundPieces[m][0], groundPieces[m][1], groundPieces[m][2], groundPieces[m][3], false);
      }
    }
    catch (Exception exception)
    {
      System.out.println("load static image" + exception);
      exception.printStackTrace();
    }
  }
  
  public void loadImages(String[] paths)
  {
    this.menuImages = null;
    System.gc();
    this.menuImages = new Image[paths.length];
    try
    {
      for (int i = 0; i < paths.length; i++) {
        // A failing path stops the loop, and the remaining entries stay null.
        this.menuImages[i] = Image.createImage(paths[i]);
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  
  public void loadStageImages()
  {
    // Drops the previous menu and tile images before collecting, so their memory can be freed
    // before the stage images load.
    if (this.menuImages != null) {
      for (int i = 0; i < this.menuImages.length; i++) {
        this.menuImages[i] = null;
      }
    }
    if (this.tileImages != null) {
      for (int i = 0; i < this.tileImages.length; i++) {
        this.tileImages[i] = null;
      }
    }
    this.tileImages = new Image[this.stageTiles[this.stage].length];
    // altImages are the sheets of the mirrored draws; drawSprite mirrors the sheet itself, so they
    // are the same images.
    this.altImages = this.tileImages;
    System.gc();
    try
    {
      for (int i = 0; i < this.stageTiles[this.stage].length; i++) {
        // File chosen by the monster id in the spawn group. A failed load silently leaves the
        // remaining entries null.
        this.tileImages[i] = Image.createImage(this.imagePaths[this.stageTiles[this.stage][i]]);
      }
    }
    catch (Exception e) {}
  }
  
  public void loadMonsterFrames()
  {
    // Only types 3 and up are reloaded per stage. Slots 0 to 2 keep their frames.
    for (int i = 3; i < this.frameData.length; i++) {
      if (this.frameData[i] != null) {
        this.frameData[i] = null;
      }
    }
    System.gc();
    // byte size of each monster's block in the file, used to skip monsters the stage does not use
    short[] blockSizes = { 75, 111, 70, 43, 110, 154, 161, 44, 42, 91, 51, 15 };
    
    int loadedCount = 0;
    
    try
    {
      DataInputStream stream = new DataInputStream(Class.forName("SnowBros").getResourceAsStream("monstermartix.bin"));
      for (int k = 0; k < blockSizes.length; k++)
      {
        int i;
        // Looks for monster type k + 3 in this stage's spawn group. Block k of the file belongs to
        // type k + 3.
        for (i = 0; (i < this.stageTiles[this.stage].length) && (k != this.stageTiles[this.stage][i] - 3); i++) {}
        if (i == this.stageTiles[this.stage].length)
        {
          // blockSizes must equal each block's exact byte length. A wrong size misaligns every
          // later monster read from the same stream.
          stream.skip(blockSizes[k]);
        }
        else
        {
          // Block layout: a state count, then for each state a frame count followed by 4 bytes per
          // frame. In updateEntities, bytes 2 and 3 are used as the frame's width and height.
          byte count = stream.readByte();
          this.frameData[(k + 3)] = new byte[count][][];
          for (i = 0; i < this.frameData[(k + 3)].length; i++)
          {
            count = stream.readByte();
            this.frameData[(k + 3)][i] = new byte[count][];
            for (int m = 0; m < this.frameData[(k + 3)][i].length; m++)
            {
              this.frameData[(k + 3)][i][m] = new byte[4];
              this.frameData[(k + 3)][i][m][0] = stream.readByte();
              this.frameData[(k + 3)][i][m][1] = stream.readByte();
              this.frameData[(k + 3)][i][m][2] = stream.readByte();
              this.frameData[(k + 3)][i][m][3] = stream.readByte();
            }
          }
          loadedCount++;
          // Reading stops once as many blocks have been loaded as the group has entries, so the
          // rest of the file is never read.
          if (loadedCount >= this.stageTiles[this.stage].length) {
            break;
          }
        }
      }
      stream.close();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    if (this.stage == 18) {
      // Stage 18 replaces whatever was loaded for type 14 with these fixed frames.
      this.frameData[14] = new byte[][][] { { { 46, 46, 15, 13 }, { 0, 36, 16, 15 } }, { { 17, 51, 9, 8 } } };
    }
  }
  
  public void initStage()
  {
    if (this.stage == 6)
    {
      this.entities = new int[6][12];
      this.boss = new int[11];
    }
    else if (this.stage == 13)
    {
      this.entities = new int[9][12];
      this.bossPair = new int[2][7];
    }
    else if (this.stage == 18)
    {
      this.entities = new int[14][12];
      this.beams = new int[2][6];
    }
    else
    {
      this.entities = new int[this.spawnData[this.stage].length + 1][12];
    }
    this.entities[0][0] = 0;
    this.entities[0][5] = 0;
    
    this.entities[0][3] = 0;
    // Player starts at x = screenWidth / 2 in 8.8: 176 << 7 = 22528 = 88 px.
    this.entities[0][1] = (this.screenWidth << 7);
    // 41728 = 163 << 8, so y is 163 px.
    this.entities[0][2] = 41728;
    
    this.flags[4] = -1;
    this.flags[5] = -1;
    
    this.scoreDisplay[3] = this.scoreDisplay[2];
    if (this.stage == 6)
    {
      for (int i = 1; i < this.entities.length; i++) {
        this.entities[i][0] = -1;
      }
      this.boss[0] = -1;
    }
    else if (this.stage == 13)
    {
      for (int i = 1; i < this.entities.length; i++) {
        this.entities[i][0] = -1;
      }
      this.bossPair[0][0] = 0;
      // 1280 = 5 px and 34560 (row 1 below) = 135 px in 8.8.
      this.bossPair[0][1] = 1280;
      this.bossPair[0][2] = 0;
      this.bossPair[0][3] = 1;
      this.bossPair[0][5] = 150;
      
      this.bossPair[1][0] = 0;
      this.bossPair[1][1] = 34560;
      this.bossPair[1][2] = 0;
      this.bossPair[1][3] = 0;
      this.bossPair[1][5] = 50;
      this.stageEndTimer = 30;
    }
    else if (this.stage == 18)
    {
      for (int i = 1; i < this.entities.length; i++) {
        this.entities[i][0] = -1;
      }
      this.beams[0][4] = -24;
      this.beams[0][2] = 3;
      this.beams[0][3] = 0;
      
      this.beams[1][2] = 3;
      this.beams[1][3] = 50;
      this.stageEndTimer = 30;
    }
    else
    {
      this.stageEndTimer = 30;
      for (int i = 1; i < this.entities.length; i++)
      {
        this.entities[i][0] = this.spawnData[this.stage][(i - 1)][0];
        this.entities[i][1] = (this.spawnData[this.stage][(i - 1)][1] << 8);
        // Layout actors start at y 0 in state 2 and fall to their landing height. Type 10 is
        // placed directly at it in state 0.
        this.entities[i][2] = 0;
        this.entities[i][3] = this.spawnData[this.stage][(i - 1)][3];
        this.entities[i][4] = this.spawnData[this.stage][(i - 1)][4];
        this.entities[i][5] = 2;
        this.entities[i][6] = 0;
        if (this.entities[i][0] == 4)
        {
          // For type 4 this stores the landing height in whole pixels, not 8.8.
          this.entities[i][10] = (this.spawnData[this.stage][(i - 1)][2] + 32);
          this.entities[i][11] = 0;
        }
        else if (this.entities[i][0] == 7)
        {
          this.entities[i][10] = -1;
          this.entities[i][11] = -1;
        }
        else if (this.entities[i][0] == 10)
        {
          this.entities[i][10] = 40;
          this.entities[i][11] = 100;
          this.entities[i][5] = 0;
          this.entities[i][6] = 0;
          this.entities[i][2] = (this.spawnData[this.stage][(i - 1)][2] + 32 << 8);
          this.entities[i][7] = 500;
        }
        else
        {
          this.entities[i][10] = -1;
          this.entities[i][11] = -1;
        }
      }
      this.timers[3] = -1;
      this.timers[6] = 60;
    }
    // A -1 in column 0 marks a free slot. Effect spawning searches for it.
    for (int i = 0; i < this.pickups.length; i++) {
      this.pickups[i][0] = -1;
    }
    for (int i = 0; i < this.hazards.length; i++) {
      this.hazards[i][0] = -1;
    }
    for (int i = 0; i < this.bullets.length; i++)
    {
      this.bullets[i][0] = -1;
      this.bullets[i][1] = -1;
    }
  }
  
  public void drawSprite(Graphics graphics, Image image, int x, int y, int srcX, int srcY, int width, int height, boolean flip)
  {
    if (flip)
    {
      // The clip limits drawing to the width by height box at x, y, so only the chosen part of the
      // sheet shows. The clip is left in place afterwards, so callers that draw full images must
      // reset it.
      graphics.setClip(x, y, width, height);
      graphics.clipRect(x, y, width, height);
      // Mirrored draw: drawRegion mirrors only the srcX, srcY, width by height rectangle of the
      // sheet and puts its top-left corner at x, y, so both facings take the same source
      // rectangle. An empty rectangle is skipped, as drawRegion throws on a negative size.
      if (width > 0 && height > 0) {
        graphics.drawRegion(image, srcX, srcY, width, height, Sprite.TRANS_MIRROR, x, y, Graphics.TOP | Graphics.LEFT);
      }
    }
    else
    {
      graphics.setClip(x, y, width, height);
      graphics.clipRect(x, y, width, height);
      graphics.drawImage(image, x - srcX, y - srcY, 0);
    }
  }
  
  public void updateLevelProgress()
  {
    for (int m = 1; m < this.entities.length; m++) {
      if ((this.entities[m][0] > 2) && (this.entities[m][0] != 10)) {
        switch (this.entities[m][5])
        {
        case 2: 
          // Falling actors drop 1000 units, about 3.9 px, per call, and snap to the landing
          // height.
          this.entities[m][2] += 1000;
          // Precedence makes this (layoutY + 32) << 8, the landing height in 8.8. For example,
          // layout y 100 gives 132 px, or 33792.
          if (this.entities[m][2] >= this.spawnData[this.stage][(m - 1)][2] + 32 << 8)
          {
            this.entities[m][2] = (this.spawnData[this.stage][(m - 1)][2] + 32 << 8);
            this.entities[m][5] = 0;
          }
          break;
        }
      }
    }
    int m;
    // Indexes spawnData by row, so it depends on entities having one row per layout entry plus
    // the player, as initStage builds for non-special stages. State 8 starts only once every row
    // has reached its landing height.
    for (m = 1; (m < this.entities.length) && (this.entities[m][2] >= this.spawnData[this.stage][(m - 1)][2] + 32 << 8); m++) {}
    if (m == this.entities.length)
    {
      this.state = 8;
      if (this.settings[0]) {
        startPlayer(this.music);
      }
      this.startTime = System.currentTimeMillis();
    }
  }

    public void loadLevel(int stage) {

        if (this.tileImages != null) {
            this.tileImages = null;
        }
        if (backBuffer == null) {
            backBuffer = Image.createImage(screenWidth, PLAY_H);
        }
        DataInputStream in = null;

        try {
            in = new DataInputStream(Class.forName("SnowBros").getResourceAsStream("map.bin"));

            // Skip vers le niveau demandé (1 byte par tile)
            in.skip(stage * (13 * 16));

            // Lire directement dans le tableau 13x16
            for (int i = 0; i < tileMap.length; i++) {
                in.read(tileMap[i]);
            }

            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        System.gc();

        try {
            // The background is picked by the field this.stage, not by the parameter stage.
            if (this.stage <= 6) {
                backgroundImage = Image.createImage("/bg1.png");
            } else if (this.stage <= 13) {
                backgroundImage = Image.createImage("/bg2.png");
            } else {
                backgroundImage = Image.createImage("/bg3.png");
            }
        } catch (Exception e) {
        }

        Graphics g = backBuffer.getGraphics();

        g.setColor(0x000000);
        g.fillRect(0, 0, screenWidth, PLAY_H);
        g.setColor(0xff0000);

        g.drawImage(backgroundImage, 0, 0, 0);
        g.drawRegion(backgroundImage, 0, 0, backgroundImage.getWidth(), backgroundImage.getHeight(),
                Sprite.TRANS_MIRROR, backgroundImage.getWidth(), 0, Graphics.TOP | Graphics.LEFT);
        // Column w + x shows source column w - x - 1, so this redraws the right half as a mirror,
        // one pixel column at a time. For a width of 88, column 88 gets source 87 and column 175
        // gets source 0.
        for (int x = 0; x < backgroundImage.getWidth(); x++) {
            g.setClip(backgroundImage.getWidth() + x, 0, 1, backgroundImage.getHeight());
            g.drawImage(backgroundImage, backgroundImage.getWidth() - backgroundImage.getWidth() + x *2 +1, 0, 0);
        }

        backgroundImage = null;
        System.gc();

        try {
            mapImage = Image.createImage("/map.png");
        } catch (Exception e) {
        }
        for (int i = 0; i < tileMap.length; i++) {
            for (int j = 0; j < tileMap[i].length; j++) {
                g.setClip(j * TILE_SIZE, i * TILE_SIZE, TILE_SIZE, TILE_SIZE);
                g.clipRect(j * TILE_SIZE, i * TILE_SIZE, TILE_SIZE, TILE_SIZE);
                // Masks to 0..255 so byte values above 127 stay positive.
                int tile = tileMap[i][j] & 0xff;
                if (tile != 0) {
                    g.setClip(j * TILE_SIZE, i * TILE_SIZE, TILE_SIZE, TILE_SIZE);
                    g.clipRect(j * TILE_SIZE, i * TILE_SIZE, TILE_SIZE, TILE_SIZE);

                    // the tile sheet is 14 tiles wide
                    if (tile % 14 != 0) {
                        g.drawImage(mapImage,
                                (j - (tile % 14) + 1) * TILE_SIZE,
                                (i - (tile / 14)) * TILE_SIZE, 0);
                    } else {
                        g.drawImage(mapImage,
                                (j - 14 + 1) * TILE_SIZE,
                                (i - (tile / 14) + 1) * TILE_SIZE, 0);
                    }
                }
            }
        }

        mapImage = null;
        backgroundImage = null;

        System.gc();
    }

    /**
     * Play states 7 to 12 are saved, their music stopped, and replaced by state 3. Any other state
     * is left running: state 3 draws backBuffer and the HUD, which only the play states have.
     */
    public void pause() {
        // remember the current state and pause the game
        if (state >= 7 && state <= 12) {
            prevState = state;
            if (settings[0]) {
                stopPlayer(music);
            }
            state = 3;
            cursor = 0;
        }
    }

    /**
     * prevState is written only on the way into state 3, so it is read only while state 3 is up.
     * Saved states 8 to 12 are not restored, so the game stays in state 3 and its Resume entry
     * restarts the music; only state 7 (no music yet) is put back.
     */
    public void resume()
    {
        System.out.println("showNotify");
        if (state == 3 && prevState != 8 && prevState != 9 && prevState != 10 && prevState != 11 && prevState != 12) {
            state = prevState;
        }
    }

    /**
     * Probes the left and right edges one speeds step ahead in the facing direction ([3] == 1
     * is right). True only when neither edge finds ground.
     */
    public boolean isGapAhead(int index) {
        if (entities[index][3] == 1)
        {
            if (isPassable(entities[index][1] + speeds[entities[index][0]], entities[index][2], entities[index][7]) && isPassable(entities[index][1] + 15 * 0x100 + speeds[entities[index][0]],
                    entities[index][2], entities[index][7])) {
                return true;
            } else {
                return false;
            }
        } else {
            if (isPassable(entities[index][1] - speeds[entities[index][0]], entities[index][2], entities[index][7]) && isPassable(entities[index][1] + 15 * 0x100 - speeds[entities[index][0]],
                    entities[index][2], entities[index][7])) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Returns true only when none of the three probes finds support: left edge, right edge and
     * middle (15 * 0x100 / 2 = 7.5 px). For the player it also returns false when standing on a
     * sprite with [8] >= 120 (other than type 14) and the player's bottom is more than 11 px above
     * that sprite's bottom.
     */
    public boolean isUnsupported(int index) {
        if (index == 0) {
            for (int j = 1; j < entities.length; j++) {
                if (entities[j][0] >= 0 && entities[j][0] != 14 && entities[j][8] >= 120)
                {
                    if (overlaps((entities[j][1] >> 8) + 6, (entities[j][2] >> 8) - 19 + 3, 2, 16,
                            (entities[index][1] >> 8) + 2, (entities[index][2] >> 8) - (16 - 1), 4, 15)) {
                        if ((((entities[index][2] >> 8) - (entities[j][2] >> 8)) + 19) < ((4 << 1))) {
                            return false;
                        }
                    }
                }
            }
        }
        if (isPassable(entities[index][1], entities[index][2], entities[index][7])
                && isPassable(entities[index][1] + 15 * 0x100, entities[index][2], entities[index][7]) && isPassable(entities[index][1] + 15 * 0x100 / 2,
                entities[index][2], entities[index][7])) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * When the probe is in an empty cell with a solid cell below, returns the 8.8 distance from
     * yPos to one pixel above that solid cell. For example, with y = 95 px and speed 10 px, row 5
     * is empty and row 6 is solid: (32 + 66 - 1 - 95) = 2 px, which is 512. Speeds above 11 px
     * become 10 px.
     */
    public int fallStep(int xPos, int yPos, int speed) {
        if (speed > 11 * 0x100) {
            speed = 5 * 0x200;
        }

        int upperTileY = (((yPos >> 8) - 32) / TILE_SIZE);
        int tileX = ((xPos >> 8)) / TILE_SIZE;
        int lowerTileY = (((yPos + speed >> 8) - 32) / TILE_SIZE);

        if (upperTileY + 1 >= 13 || upperTileY + 1 <= 0 || tileX >= 16) {
            return speed;
        }

        if (tileMap[upperTileY][tileX] == 0 && tileMap[lowerTileY][tileX] != 0) {
            return (32 + TILE_SIZE * lowerTileY - 1) * 0x100 - yPos;
        }

        return speed;
    }

    /**
     * The smaller of the two edge limits wins, so the sprite stops on whichever edge meets ground
     * first. Returns an absolute 8.8 y value, not a distance.
     */
    public int nextFallY(int xPos, int yPos, int width, int speed) {

        return yPos + Math.min(fallStep(xPos, yPos, speed), fallStep(xPos + width * 0x100, yPos, speed));
    }

    public boolean moveRight(int index, int moveAmount) {
        int row = ((entities[index][2] >> 8) - 32) / TILE_SIZE;

        int col = ((entities[index][1] + moveAmount >> 8) + 16 - 1) / TILE_SIZE;

        if (row >= tileMap.length) {
            return false;
        }

        boolean canMove;
        // Tiles block only while the bottom is within the grid's pixel rows (32 to 175). Outside
        // them only the screen edge clamps.
        if ((entities[index][2] >> 8) <= 175 && (entities[index][2] >> 8) >= 32) {
            if (col < tileMap[row].length && tileMap[row][col] != 0) {
                canMove = false;
            } else {
                entities[index][1] += moveAmount;

                canMove = true;

                // 11 * 16 = 176
                if ((entities[index][1] >> 8) + frameData[entities[index][0]][entities[index][5]][entities[index][6]][2] >= screenWidth)
                {
                    // The subtraction binds before the shift, so this is (screenWidth - width) << 8.
                    // For a width of 16, x becomes 160 px.
                    entities[index][1] = screenWidth - frameData[entities[index][0]][entities[index][5]][entities[index][6]][2] << 8;
                    canMove = false;
                }

                // When this sprite is the one recorded in flags[4] by checkCollision and the
                // player does not face right, the player is carried by the same amount.
                if (canMove && index == flags[4] && entities[0][3] != 1) {
                    moveRight(0, moveAmount);
                }

            }
        } else {
            entities[index][1] += moveAmount;

            canMove = true;

            if ((entities[index][1] >> 8) + frameData[entities[index][0]][entities[index][5]][entities[index][6]][2] >= screenWidth)
            {
                entities[index][1] = screenWidth - frameData[entities[index][0]][entities[index][5]][entities[index][6]][2] << 8;
                canMove = false;
            }
        }
        return canMove;
    }

    public boolean moveLeft(int index, int moveAmount) {
        int row = ((entities[index][2] >> 8) - 32) / TILE_SIZE;

        int col = (entities[index][1] - moveAmount >> 8) / TILE_SIZE;
        if (row >= tileMap.length) {
            return false;
        }
        boolean canMove;
        if ((entities[index][2] >> 8) <= 175 && (entities[index][2] >> 8) >= 32) {
            // Tiles in column 0 never block a left move. The x >= 0 clamp below covers that edge.
            if (col > 0 && tileMap[row][col] != 0) {
                canMove = false;
            } else {
                entities[index][1] -= moveAmount;

                canMove = true;

                if (entities[index][1] < 0)
                {
                    entities[index][1] = 0;
                    canMove = false;
                }

                // When this sprite is the one recorded in flags[4] and the player does not face
                // left, the player is carried along.
                if (canMove && index == flags[4] && entities[0][3] != 0) {
                    moveLeft(0, moveAmount);
                }

            }
        } else {
            entities[index][1] -= moveAmount;

            canMove = true;

            if (entities[index][1] < 0)
            {
                entities[index][1] = 0;
                canMove = false;
            }

        }
        return canMove;
    }

    /**
     * True when the next column holds a one-tile step (solid at feet, empty above) or a two-tile
     * step (solid one row up, empty above that). Column 0 is never tested.
     */
    public boolean hasLedgeAhead(int index) {

        if (entities[index][3] == 1) //if we are going to look right
        {
            int edgeX = (entities[index][1] >> 8) + frameData[entities[index][0]][entities[index][5]][entities[index][6]][2];
            int row = ((entities[index][2] >> 8) - 32) / TILE_SIZE;
            int col = edgeX / TILE_SIZE;

            if (col + 1 < tileMap[row].length && row - 1 > 0 && tileMap[row][col + 1] != 0 && tileMap[row - 1][col + 1] == 0 || col + 1 < tileMap[row].length && row - 1 > 0 && row - 2 > 0 && tileMap[row - 1][col + 1] != 0 && tileMap[row - 2][col + 1] == 0) {
                return true;
            } else {
                return false;
            }
        } else //if we are going to look left
        {
            int edgeX = entities[index][1] >> 8;
            int row = ((entities[index][2] >> 8) - 32) / TILE_SIZE;
            int col = edgeX / TILE_SIZE;

            if (col - 1 > 0 && row - 1 > 0 && tileMap[row][col - 1] != 0 && tileMap[row - 1][col - 1] == 0 || col - 1 > 0 && row - 2 > 0 && tileMap[row - 1][col - 1] != 0 && tileMap[row - 2][col - 1] == 0) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Takes the first live sprite with [8] > 120 whose 15x15 box overlaps the player's while the
     * player's front edge lies inside it. Its index goes to flags[4] for carrying.
     */
    public boolean checkCollision() {
        for (int j = 1; j < entities.length; j++) {
            if (entities[j][0] >= 0) {
                int sprite2HalfWidth = (frameData[entities[j][0]][entities[j][5]][entities[j][6]][2] - 15) >> 1;
                int sprite2HalfHeight = (frameData[entities[j][0]][entities[j][5]][entities[j][6]][3] - 15) >> 1;
                int playerHalfWidth = (frameData[entities[0][0]][entities[0][5]][entities[0][6]][2] - 15) >> 1;
                int playerHalfHeightY = (frameData[entities[0][0]][entities[0][5]][entities[0][6]][3] - 15) >> 1;
                if (overlaps((entities[j][1] >> 8) + sprite2HalfWidth, (entities[j][2] >> 8) + sprite2HalfHeight - 15, 15, 15,
                        (entities[0][1] >> 8) + playerHalfWidth, (entities[0][2] >> 8) + playerHalfHeightY - 15, 15, 15)
                        && (entities[0][3] == 1 && (entities[0][1] >> 8) + (playerHalfWidth << 1) + 15 > entities[j][1] >> 8 && (entities[0][1] >> 8) + (playerHalfWidth << 1) + 15 < (entities[j][1] >> 8) + (sprite2HalfWidth << 1)
                        || (entities[0][3]) == 0 && entities[0][1] >> 8 > (entities[j][1] >> 8) + 15 && entities[0][1] >> 8 < (entities[j][1] >> 8) + 15 + (sprite2HalfWidth << 1)) && entities[j][8] > 120) {
                    flags[4] = j;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Animations 0, 1, 2 and 4 switch to 6, 7, 8 and 9 while flags[0] == 1, and back otherwise.
     */
    public void updateFiringPose() {

        if (flags[0] == 1) {
            switch (entities[0][5]) {
                case 0:
                    entities[0][5] = 6;
                    break;
                case 1:
                    entities[0][5] = 7;
                    break;
                case 2:
                    entities[0][5] = 8;
                    break;
                case 4:
                    entities[0][5] = 9;
                    break;
            }
        } else {
            switch (entities[0][5]) {
                case 6:
                    entities[0][5] = 0;
                    break;
                case 7:
                    entities[0][5] = 1;
                    break;
                case 8:
                    entities[0][5] = 2;
                    break;
                case 9:
                    entities[0][5] = 4;
                    break;
            }
        }
        // The frame resets on every call, even when the animation is unchanged, except for
        // animation 3.
        if (entities[0][5] != 3) {
            entities[0][6] = 0;
        }
    }
}
