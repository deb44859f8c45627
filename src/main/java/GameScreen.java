/*
 * A full-screen canvas that also runs as the game's loop thread. The constructor does the setup.
 * It builds the settings menu labels and sizes soundFlags from them. It creates a Sound from
 * soundData, loads images, frames and saved state, and pre-wraps the help and ending text. run()
 * repeats while paused is true, dispatching on gameState: it loads the logo for state -1 and loads
 * a stage's resources once when state 6 is entered. Each pass is padded to at least 65 ms and ends
 * with a repaint. Once the loop stops, the midlet's quit() is called.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public class GameScreen extends FullCanvas implements Runnable {
	public SnowBros game;
	public boolean enabled = true;
	public Random random = new Random();
	public long lastTime;
	public Image[] stageImages;
	public Image[] monsterImages;
	public int selection;
	public boolean busy = false;
	/**
	 * Fixed pools: 15 effect slots of four ints each. The other pools below are sized the same
	 * way, with no growth.
	 */
	public int[][] effects = new int[15][4];
	public int[] counters = new int[11];
	public int countdown = 30;
	public byte[][][] monsterFrames;
	public int score;
	public int lives;
	public int bonusTimer = 0;
	public int[] flags = new int[8];
	public byte[][] animFrames = new byte[2][3];
	public int[][] shots = new int[10][5];
	public int counter = 0;
	public int[][] sprites;
	public int[][] itemTable = new int[10][6];
	/**
	 * 19 rows, the same count as stageLayouts. The values run from 3 to 16, the same index span as
	 * the non-empty names in imageFileNames.
	 */
	public byte[][] spawnGroups = new byte[][] {
	        {3},
	        {4, 5},
	        {3, 5},
	        {3, 4, 5},
	        {3},
	        {3, 4, 5},
	        {6, 14},
	        {3, 7, 8},
	        {3, 7, 8},
	        {9, 5, 10},
	        {9, 8, 10},
	        {3, 7},
	        {9, 8, 10},
	        {11, 15},
	        {12},
	        {8, 12},
	        {12, 13},
	        {12},
	        {6, 16}
	};
	// 每关的初始对象，空数组表示该关没有
	public short[][][] stageLayouts = {
	        {{3, 44, 87, 1, 0}, {3, 28, 65, 0, 0}, {3, 132, 65, 1, 0}, {3, 55, 32, 0, 0}, {3, 105, 32, 1, 0}},
	        {{4, 55, 109, 0, 0}, {4, 88, 87, 1, 0}, {5, 121, 43, 0, 1}, {4, 44, 21, 0, 0}, {4, 88, 21, 0, 0}},
	        {{3, 11, 109, 1, 0}, {3, 150, 109, 0, 0}, {3, 40, 65, 1, 0}, {3, 121, 65, 0, 0}, {5, 8, 43, 0, 1},
	         {5, 154, 43, 1, 1}},
	        {{3, 55, 109, 0, 0}, {3, 100, 109, 1, 0}, {3, 6, 87, 1, 0}, {3, 160, 87, 0, 0}, {5, 50, 65, 0, 2},
	         {5, 116, 65, 1, 2}, {4, 80, 21, 1, 1}},
	        {{3, 33, 109, 0, 0}, {3, 105, 109, 0, 0}, {3, 160, 98, 1, 0}, {3, 33, 65, 1, 0}, {3, 40, 21, 1, 0},
	         {3, 126, 21, 1, 0}},
	        {{3, 16, 109, 1, 0}, {4, 80, 109, 0, 1}, {3, 150, 109, 0, 0}, {5, 16, 65, 0, 2}, {5, 146, 65, 1, 2},
	         {3, 33, 43, 0, 0}, {3, 132, 43, 1, 0}, {4, 77, 32, 1, 1}},
	        new short[0][],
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
	         {8, 28, 32, 1, 1}, {8, 110, 32, 0, 1}, {8, 132, 32, 0, 1}},
	        new short[0][],
	        {{12, 16, 109, 1, 0}, {12, 143, 109, 0, 0}, {12, 44, 87, 1, 0}, {12, 110, 87, 0, 0}, {12, 16, 65, 1, 0},
	         {12, 70, 43, 0, 0}, {12, 143, 65, 0, 0}},
	        {{12, 6, 109, 1, 1}, {12, 150, 109, 0, 1}, {12, 6, 87, 1, 1}, {12, 150, 87, 0, 1}, {12, 6, 43, 1, 1},
	         {12, 150, 43, 0, 1}, {8, 26, 65, 1, 0}, {8, 136, 65, 0, 0}},
	        {{12, 6, 109, 0, 0}, {12, 70, 109, 1, 0}, {12, 130, 109, 0, 0}, {12, 40, 87, 0, 0}, {12, 112, 87, 1, 0},
	         {13, 80, 65, 0, 1}, {13, 6, 43, 0, 1}, {13, 150, 43, 0, 1}},
	        {{12, 33, 109, 1, 0}, {12, 110, 109, 1, 0}, {12, 8, 54, 1, 0}, {12, 66, 54, 1, 0}, {12, 90, 54, 1, 0},
	         {12, 150, 54, 1, 0}}
	};
	/**
	 * enemySpeeds, speeds and frameCounts each hold 15 entries, matching the 15 outer slots of
	 * frameData.
	 */
	public byte[] enemySpeeds = new byte[]{0,0,2,6,6,5,4,5,5,6,0,0,4,0,0};
	public int[] speeds = new int[]{450,1500,150,500,500,500,550,500,500,500,400,450,500,400,300};
	/**
	 * 17 names. Indices 0 to 2 are empty strings. Some files repeat: /03.png at 5 and 7, and
	 * /02.png at 4 and 9.
	 */
	public String[] imageFileNames = new String[] {"","","","/01.png","/02.png","/03.png","/04.png","/03.png","/05.png","/02.png","/06.png","/07.png","/08.png","/09.png","/10.png","/11.png","/12.png" };
	public byte[] frameCounts = new byte[]{0,3,4,8,8,7,5,7,10,10,3,4,8,4,1};
	    /**
	     * Only the outer 15 slots are allocated here. Every inner array stays null until something
	     * fills it.
	     */
	    public byte[][][][] frameData = new byte[15][][][];
	    public static String pendingText = null;
	    public Image background;
	    public Image background2;
	    public Image fontImage;
	    public Image[] digits;
	    /**
	     * Each entry is four bytes. Rows 0 and 2 are identical, and row 3 repeats each of its
	     * entries twice.
	     */
	    public byte[][][] hitFrames = {
	        {{0, 19, 15, 21}, {17, 19, 15, 18}}, 
	        {{35, 0, 15, 12}},
	        {{0, 19, 15, 21}, {17, 19, 15, 18}}, 
	        {{18, 0, 16, 18}, {18, 0, 16, 18}, {0, 0, 17, 18}, {0, 0, 17, 18}}
	    };
	    /**
	     * Both rows hold two four-byte entries.
	     */
	    public byte[][][] bulletFrames = {
	        {{0, 0, 3, 7}, {3, 0, 3, 7}}, 
	        {{6, 0, 9, 9}, {15, 0, 9, 9}}
	    };
	    /**
	     * Seven groups of four-byte entries. Repeated entries hold the same frame across several
	     * consecutive indices.
	     */
	    public byte[][][] spriteFrames = {
	        {{33, 24, 20, 14}},
	        {
	            {1, 56, 11, 7}, 
	            {1, 56, 11, 7}, 
	            {1, 56, 11, 7},
	            {0, 64, 13, 8}, 
	            {0, 64, 13, 8}, 
	            {0, 64, 13, 8},
	            {14, 61, 19, 10}, 
	            {14, 61, 19, 10}, 
	            {14, 61, 19, 10},
	            {39, 57, 17, 12}, 
	            {39, 57, 17, 12}, 
	            {25, 37, 12, 15},
	            {25, 37, 12, 15}, 
	            {16, 37, 8, 15}, 
	            {16, 37, 8, 15},
	            {1, 40, 7, 16}
	        }, 
	        {
	            {30, 51, 7, 11}, 
	            {30, 51, 7, 11}, 
	            {30, 51, 7, 11},
	            {8, 40, 8, 13}, 
	            {8, 40, 8, 13}, 
	            {8, 40, 8, 13},
	            {68, 53, 10, 19}, 
	            {68, 53, 10, 19}, 
	            {56, 55, 12, 17},
	            {56, 55, 12, 17}, 
	            {38, 47, 15, 12}, 
	            {38, 47, 15, 12},
	            {15, 53, 15, 8}, 
	            {15, 53, 15, 8}, 
	            {37, 40, 16, 7}
	        }, 
	        { {75, 78, 10, 3}    },
	        { {24, 81, 7, 7}, {32, 81, 7, 7}, {40, 81, 7, 7},  {48, 81, 7, 7}   },
	        { {44, 89, 8, 8}  },
	        {
	            {53, 0, 23, 18}, 
	            {53, 38, 25, 15}, 
	            {53, 19, 25, 18}
	        }
	    };
	    /**
	     * 17 four-byte entries, of which entries 11 and 12 are identical. Java bytes are signed,
	     * so any value added to these tables must stay within -128..127.
	     */
	    public byte[][] frameRects = {
	        {21, 12, 9, 11}, 
	        {11, 20, 9, 11}, 
	        {21, 24, 9, 11},
	        {0, 36, 9, 11}, 
	        {11, 31, 9, 9}, 
	        {10, 40, 11, 7},
	        {22, 36, 11, 10}, 
	        {33, 38, 12, 8}, 
	        {45, 38, 13, 8},
	        {58, 39, 11, 10}, 
	        {24, 0, 12, 12},
	        {36,0,16,17},
	        {36,0,16,17},
	        {63,  62, 10, 13},
	        {63,  76, 11, 10},
	        {74,  63, 12, 14},
	        {0,  35, 72, 12}
	    };
	    // 音效数据
	    public byte[] soundData = {
	            2, (byte) 74, 58,(byte) 64, 4, 0, 13, 36,(byte) 131,  (byte)84, 81, 90, 23, (byte)160, 0
	        };
	    public int level2;
	    public boolean gameOver;
	    public Player music;
	    public Vector menuItems; 
	    public Sound sound; 
	    public boolean[] soundFlags;
	    public long lastInputTime;
	    /**
	     * Five slots only.
	     */
	    public int[] highScores = new int[5];
	    // 菜单项数量，用于设定 soundFlags 的长度
	    public static int difficulty = 1;
	    public int level;
	    public boolean paused;
	    public String[] helpText = {
	            "        雪人兄弟",
	            "",
	            "游戏玩法：",
	            "line",
	            "游戏里不能直接用子弹杀死敌人，子弹只能把敌人包在一个雪球里面，雪球里面的敌人不会伤害到主角“雪人”。推动雪球才能杀死敌人，被雪球撞到的敌人也会被杀死。",
	            "line",
	            "按键说明：",
	            "方向左或4键: 左移",
	            "方向右或6键: 右移",
	            "方向上或2键: 跳跃",
	            "5键:子弹开关(不靠近雪球)",
	            "5键:推出雪球(靠近雪球)",
	            "line",
	            "游戏帮助：",
	            "<item0>加速",
	            "<item1>加射程",
	            "<item2>加威力",
	            "<item3>无敌",
	            "<item9>加分",
	            "<item10>出现软体怪",
	            "<sys16>集满加命",
	            "line",
	            "星河工作室:",
	            "www.studio.example",
	            "客服热线：",
	            "0000-00000000",
	            "电子邮件：",
	            "service@studio.example"
	        };
	    public int enemyCount;
	    public int[][] enemies; 
	    public int bossTimer;
	    public byte[][] tileMap = new byte[13][16];
	    /**
	     * Fixed size. The constructor wraps text to screenWidth - 30, which is 176 - 30 = 146.
	     */
	    public int screenHeight = 208;
	    public int screenWidth = 176;
	    public int stage;
	    public int itemCount;
	    public int shotCount;
	    public int[] bonusTimers;
	    public int[][] bonusObjects;
	    public int[][] bossSlots;
	    public int[] bossState = new int[4];
	    public String[] endingText = {
	        "经过不懈的努力，雪人历经困难，终于在魔王手中救出了公主。和平美满的大结局由你一手创造，恭喜你！！ "
	    };
	    /**
	     * -1 sends run() into its first-frame branch on the first pass.
	     */
	    public int gameState = -1;
	    public int lastGameStatus = -1;
	    public long startTime;
	    public int counter2;
	    public int soundIndex = -1;
	    public boolean fadeComplete;
	    public int comboCount;
	    public int fadeStep;
	    // 当前状态的资源是否已加载
	    public boolean dialogVisible;
	    public long frameEndTime;
	    public long frameStartTime;
	    /**
	     * Sets paused to true first, because run() loops only while it stays true.
	     */
	    public GameScreen(SnowBros midlet) {
	        paused = true;
	        game = midlet;
	        menuItems = new Vector();
	        menuItems.addElement("自动发射");
	        // difficulty starts at 1. The two increments here take it to 3 on a first
	        // construction, one per label added.
	        difficulty++;
	        menuItems.addElement("效果音"); 
	        // Built between the menu labels from the soundData bytes; the 1 is the type argument
	        // passed to the Nokia Sound constructor.
	        sound = new Sound(soundData, 1);
	        difficulty++;
	        menuItems.addElement("背景音");
	        // One flag per menu item, sized by the incremented static count.
	        soundFlags = new boolean[difficulty];
	        loadStaticImages(); 
	        loadFrames();
	        loadState("SnowBros");
	        // Filled after loadState. The field is declared below the constructor, which Java
	        // permits.
	        enemySprites = new Image[4];
	        String[] paths = {"/smspanel.png", "/count.png", "/yesno.png","/smspanel-1.png"};
	        // One try block covers the whole loop. If any image fails to load, the loop stops
	        // there, and that slot and every later one stay null.
	        try {
	        	  for (int i = 0; i < 4; i++) {
	        		  enemySprites[i] = Image.createImage(paths[i]);
	        	  }
	        	  } catch (Exception e) {
	        	    e.printStackTrace();
	        	  }
	        // Both arrays are replaced by their wrapped versions, so later code only sees lines
	        // that fit 146 pixels.
	        helpText = wrapText(screenWidth - 30, helpText);
	        endingText = wrapText(screenWidth - 30, endingText);
	       }
	    
	    public Image[] enemySprites ;
	    /**
	     * One pass per frame: dispatch on gameState, pad the frame time, request a repaint.
	     */
	    public void run() {
	    	  long frameDelay = 65L; // 每帧最少间隔（毫秒）
	    	  // Exits only when paused becomes false; after that, game.quit() runs.
	    	  while (paused) {
	    	   frameStartTime = System.currentTimeMillis();
	    	   switch (gameState) {
		      case -1:
		        // State is moved to 1 before the logo loads. Later passes fall to default, so this
		        // branch runs once.
		        gameState = 1;
		        startTime = System.currentTimeMillis();  //记录开始时间
		        loadImages(new String[]{"/logo.png"});
		        break;
		      case 6:
		        	// dialogVisible becomes true after loading, so later passes in state 6 skip
		        	// all of it until the flag is cleared again.
		        	if (!dialogVisible) {
		        		// Index 18 is the last entry of stageLayouts. It builds a background and
		        		// does not call loadLevel.
		        		if(level2==18) {
		        			loadStageImages(); 
			        	    loadMonsterFrames();
			        	    loadStaticImages();
			        	    buildBackground();
			        	    initStage();       
		        		}else {
		        			// 6 and 13 are the same indices that hold empty arrays in
		        			// stageLayouts. Only these levels call clearElements before loadLevel.
		        			if(level2==6||level2==13) {
		        				clearElements();
		        			}
		        	        // In both branches the images and frames load first and initStage runs
		        	        // last.
		        	        loadLevel(level2);
		        	        loadStageImages(); 
		        	        loadMonsterFrames();
		        	        loadStaticImages();
		        	        initStage();  
		        		}		      
		          dialogVisible = true;
		        	}
		        break;
		      default:
		        break;
		      }
		      // Example: if a pass took 20 ms, the thread sleeps 65 - 20 = 45 ms. If it took 80
		      // ms, there is no sleep and repaint is requested at once.
		      frameEndTime = System.currentTimeMillis();  // 记录帧结束时间
		        long frameTime = frameEndTime - frameStartTime;
		        if (frameTime < frameDelay) {
		            try {
		                Thread.sleep(frameDelay - frameTime);
		            } catch (InterruptedException e) {
		                e.printStackTrace();
		            }
		        }
		        // Only requests a repaint, so drawing happens outside this loop on the canvas's
		        // paint path.
		        repaint();
	       }
	     // Reached only after paused turns false.
	     game.quit();
	    }
}
