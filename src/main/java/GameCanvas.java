/*
 * Runs the game's screen and timing. The constructor loads the shared images, the animation
 * frames, the stored high scores and the background music. run() then loops forever on its own
 * thread, stepping a small state machine and asking for a repaint on every pass. Nearly all game
 * data sits in public fields and fixed tables that the loop and the rest of the class share. State
 * -1 shows the logo, state 6 loads a stage once, and every other state only repaints.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * run() never returns, so it belongs on its own Thread and must not be called on the UI thread.
 */
class GameCanvas extends Canvas implements Runnable {
  public MIDlet midlet;             // 引用游戏MIDlet对象
  public Random random = new Random();
  /**
   * Set from System.currentTimeMillis() at the moment state -1 gives way to the logo state 0.
   */
  public long startTime;        // 游戏开始时间
  public long tickTime;

  // 图像资源
  public Image[] tileImages;
  public Image[] charImages;  // 角色图像数组
  public Image[] spriteImages;
  public Image[] effectImages;
  public Image backBuffer;
  public Image bgImage;
  public Image backgroundImage;
  public Image[] altImages;

  // 游戏数据
  public int state = -1;          // 游戏状态
  public int prevState = -1;
  /**
   * Holds 13 rows of 16 bytes, and the size is fixed for every stage.
   */
  public byte[][] tileMap = new byte[13][16]; // 关卡瓦片地图
  public boolean ready = false;
  public int cursor;
  public int width = 176;
  public int height = 204;
  /**
   * run() only ever sets this to true, so it has to be cleared again before entering state 6 if
   * the next stage is to load.
   */
  public boolean stageLoaded;    // 当前关卡资源是否已加载
  public int counter;
  public boolean fadeActive;
  /**
   * Indexes stageTiles (19 rows, 0 to 18), whose values index imagePaths. For example, stage 6
   * gives {6,14}, which is "/img/04.png" and "/img/10.png". spawnData has only 18 rows, so stage
   * 18 has no layout row.
   */
  public int stage;              // 当前关卡 (0-18)
  public int lives;
  public int score;
  public int timer;
  public int selected;
  public boolean ended;
  public int delay;
  public int[][] entities;
  public int[] flags = new int[8];
  public int[][] savedActors;
  public byte[][] charFlags = new byte[2][3];
  /**
   * Fixed capacities: at most 10 rows here, 15 in effects and 10 in slots, with the row widths set
   * by the second dimension.
   */
  public int[][] snowmen = new int[10][5];
  public int[][] effects = new int[15][4];
  public int[][] slots = new int[10][6];
  public int[] timers = new int[11];
  public int[] scores;
  public int[][] animTable;
  public int[][] bossStates;
  public int[] counters = new int[4];
  public boolean[] musicEnabled = new boolean[2];
  public long lastInputTime;
  public int animFrame;
  public int menuIndex = -1;
  public Player music;           // 背景音乐播放器
  public int pauseTicks = 0;
  /**
   * Has 15 slots, the same length as stateLimits, frameCounts and delays, so one index selects a
   * matching entry in all four.
   */
  public byte[][][][] frameData = new byte[15][][][];
  public byte[][][] frameTable;
  /**
   * Parallel tables indexed 0 to 14. For example, index 3 gives a limit of 8, a count of 6 and a
   * delay of 500.
   */
  public byte[] stateLimits = {0, 3, 4, 8, 8, 7, 5, 7, 10, 10, 3, 4, 8, 4, 1};
  public byte[] frameCounts = {0, 0, 2, 6, 6, 5, 4, 5, 5, 6, 0, 0, 4, 0, 0};
  public int[] delays = {450, 1500, 150, 500, 500, 500, 550, 500, 500, 500, 400, 450, 500, 400, 300};
  // 游戏图片资源路径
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
   * Each innermost entry is a group of four bytes, and the same layout is used in edgeTiles,
   * colorRegions and frameRects.
   */
  public byte[][][] bodyTiles = {{{0, 0, 3, 7}, {3, 0, 3, 7}}, {{6, 0, 9, 9}, {15, 0, 9, 9}}};
  public byte[][][] edgeTiles = {{{0, 19, 15, 21}, {17, 19, 15, 18}}, {{35, 0, 15, 12}}, {{0, 19, 15, 21}, {17, 19, 15, 18}},
      {{18, 0, 16, 18}, {18, 0, 16, 18}, {0, 0, 17, 18}, {0, 0, 17, 18}}};
  public byte[][][] colorRegions = {{{33, 24, 20, 14}},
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
  public int[] highScores = new int[5];
  public int lastBonusScore;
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
    loadFrameTable();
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
            // Stage 18 is the finale. It skips loadStage, which suits the missing spawnData row,
            // and calls prepareEnding between loadStaticImages and initStage instead.
            if (stage == 18) {
              resetPlayers();
              clearObjects();
              loadStaticImages();
              prepareEnding();
              initStage();
            } else {
              // Stages 6 and 13 are the two rows of spawnData left empty (new short[0][]).
              // prepareBoss runs first so that whatever it sets is in place before loadStage.
              if (stage == 6 || stage == 13) {
                prepareBoss();
              }
              // Spawn rows hold five values each. The second and third stay within 0 to 160 and 0
              // to 131, inside the 176 by 204 screen.
              loadStage(stage);
              resetPlayers();
              clearObjects();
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

}
