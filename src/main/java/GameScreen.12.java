/*
 * Holds the state of a full-screen game canvas and runs part of its per-frame logic: a boss moved
 * by a small state machine kept in bonusTimers, pickups kept in the effects table, weighted random
 * item drops, loading of boss animation data and the resume or exit paths of handleError.
 * Positions of the boss, shots and sprites are fixed-point values shifted left by 8, so the code
 * shifts them right by 8 before drawing or testing overlaps. updateBoss and checkEffects take the
 * Graphics of the current frame and both move and draw in the same pass, so each call is one step
 * of play. spawnRandomEnemy feeds addEffect, and checkEffects then drifts, draws, expires or
 * collects those entries, adding score and possibly a life. handleError changes gameState, lives
 * and the fade fields, and on its restart path it starts a timer thread that shares those fields
 * with the frame loop.
 */
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends FullCanvas implements Runnable{
    /**
     * Owning application object; handleError passes it to Display.getDisplay to show its alerts.
     */
    public SnowBros game;

    public boolean running = true;
    public Random random = new Random();// 随机数生成器
    /**
     * Set to the current time when the fade thread enters boss state 10, 11 or 12.
     */
    public long startTime;// 开始运行系统时间
    /**
     * checkEffects stores the current time here when a type 10 pickup switches gameState to 9.
     */
    public long elapsedTime;// 记录的系统时间

    /**
     * Index 1 is the sheet for pickups drawn by checkEffects and index 2 the boss sheet drawn by
     * updateBoss.
     */
    public Image[] spriteImages;// 人物图片数组变量
    public Image[] tileImages;// 地图瓦片图片数组变量
    /**
     * handleError replaces it with a blank 176 by 143 image on restart and sets it to null before
     * loading the title images.
     */
    public Image background; // 游戏背景图片变量
    public Image[] digits;// 数字图片数组变量

    /**
     * Values set in this code include 6, 7, 9, 10, 11, 12 and 13, and handleError checks for 17.
     */
    public int gameState = -1;//游戏状态变量
    public int lastGameStatus = -1;//上个游戏状态变量

    public byte[][] tileMap = new byte[13][16];// 地图背景变量

    public int level;
    public int screenWidth = 176;// 屏幕宽度变量
    public int screenHeight = 208; // 屏幕高度变量

    /**
     * Read by the fade thread in handleError: after the fade-out it holds the screen covered while
     * this is false, and once it is true fadeStep counts back down.
     */
    public boolean dialogVisible;

    /**
     * Grows by 5 every 45 ms tick up to screenHeight, then shrinks by 5 per tick once
     * dialogVisible is set.
     */
    public int fadeStep;//淡出效果步长
    /**
     * Set once fadeStep reaches screenHeight; from then on fadeStep no longer grows.
     */
    public boolean fadeComplete;

    /**
     * Values 6 and 13 select the boss files in loadAnimationData and, with 18, the boss game
     * states chosen by the fade thread; spawnRandomEnemy also uses it to index stageLayouts.
     */
    public int level2;//关卡变量
    public int score;//分数变量
    public int lives; // 玩家生命变量
    /**
     * Set to 60 when the fade thread enters state 10 for level2 6.
     */
    public int bonusTimer;

    /**
     * Row 0 is the player: columns 1 and 2 are x and y shifted left by 8, column 5 is the action
     * state, column 6 the frame index, and column 0 picks the frameData set. Rows from 1 whose
     * column 0 equals 1 are tested against the boss in updateBoss.
     */
    public int[][] sprites;//人物数组变量
    /**
     * Slots 1 to 3 are set to 1 by pickups 0, 1 and 2; slot 5 holds the sprites row linked to the
     * player in action state 10, or -1; slots 6 and 7 receive timer values such as 40 and 200.
     */
    public int[] flags = new int[8];
    /**
     * Keeps the full sprites table while checkEffects swaps in a five-row table for gameState 9.
     */
    public int[][] spawnTable; // 保存的人物数组
    /**
     * Column 0 is x shifted left by 8 and marks a free slot when negative, column 1 is y shifted
     * the same way, and column 2 modulo 2 picks the bulletFrames size used for hit tests.
     */
    public int[][] shots = new int[10][5]; // 投掷物变量
    /**
     * Each row is type, x, y in pixels and remaining frames; type -1 marks a free slot that
     * addEffect may reuse.
     */
    public int[][] effects = new int[15][4]; // 掉落物品变量
    /**
     * Setting column 0 to -1 clears a row; checkEffects clears every row when it enters gameState
     * 9.
     */
    public int[][] itemTable = new int[10][6];
    /**
     * Slots used: 0 and 1 are x and y shifted left by 8 (y is the bottom edge), 2 the target row y
     * in pixels, 3 the state, 4 the frame index, 5 the walk direction, 7 the attack cooldown, 8 a
     * counter lowered after each attack, 9 a step countdown and 10 the blink timer.
     */
    public int[] bonusTimers = new int[11]; // boss状态数组
    /**
     * The text starts at the pickup and is drawn for 15 frames, rising one pixel each frame until
     * it reaches the stop y.
     */
    public int[] comboFlags = new int[4];// 得分提示：分值、x、y、终止y
    public int comboCount;

    public int hoverIndex = -1;
    /**
     * Every value assigned here is a multiple of 30000, so a life is granted each time score
     * passes the next multiple.
     */
    public int lastScoreMilestone = 0;//上次奖励生命时的分数

    public int frameRate = 30; // 桢频率变量

    /**
     * Indexed by sprites[n][0], then action, then frame; entries 2 and 3 of a frame give the width
     * and height used for the player's hit box.
     */
    public byte[][][][] frameData = new byte[15][][][];//人物桢数组变量
    /**
     * Filled by loadAnimationData as animation, then frame, then four bytes per frame.
     */
    public byte[][][] animationData;//加载桢数组变量
    /**
     * Shot frames as source x, y, width and height; updateBoss uses row 0 and picks the frame by
     * shots[k][2] modulo 2.
     */
    public byte[][][] bulletFrames = {
            {{0, 0, 3, 7}, {3, 0, 3, 7}},
            {{6, 0, 9, 9}, {15, 0, 9, 9}}
    };
    /**
     * Boss frames for boss states 0 to 3, each as source x, y, width and height; row 1 has a
     * single frame because state 1 never advances bonusTimers[4].
     */
    public byte[][][] hitFrames = {
            {{0, 19, 15, 21}, {17, 19, 15, 18}},
            {{35, 0, 15, 12}},
            {{0, 19, 15, 21}, {17, 19, 15, 18}},
            {{18, 0, 16, 18}, {18, 0, 16, 18}, {0, 0, 17, 18}, {0, 0, 17, 18}}
    };

    /**
     * Copied back into level2 by handleError when it restarts from gameState 17.
     */
    public int savedLevel;//保存关卡变量
    public int frameCount;
    public static int difficulty = 1;

    /**
     * Reads one boss's animation table from a resource: a count byte for the animations, then for
     * each a count byte for its frames followed by four bytes per frame. Counts are read with
     * readByte, which is signed, so each count must be 127 or less. Any exception is printed and
     * leaves animationData as far as it was built.
     */
    public void loadAnimationData(){
        DataInputStream dataIn = null;
        try {
            // Only level2 6 and 13 choose a file; for any other level dataIn stays null, the first
            // read throws and the catch prints it.
            if (level2 == 6){
                dataIn = new DataInputStream(Class.forName("SnowBros").getResourceAsStream("boss1.bin"));
            } else if (level2 == 13){
                dataIn = new DataInputStream(Class.forName("SnowBros").getResourceAsStream("boss2.bin"));
            }
            animationData = new byte[dataIn.readByte()][][];
            for (int i = 0; i < animationData.length; i++) {
                byte frames = dataIn.readByte();
                animationData[i] = new byte[frames][];
                for (int j = 0; j < animationData[i].length; j++) {
                    animationData[i][j] = new byte[4];
                    animationData[i][j][0] = dataIn.readByte();
                    animationData[i][j][1] = dataIn.readByte();
                    animationData[i][j][2] = dataIn.readByte();
                    animationData[i][j][3] = dataIn.readByte();
                }
            }
            dataIn.close();
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Picks one of three paths from the argument: null resumes play, while a SecurityException or
     * any other exception shows a five-second error alert, saves the score and moves to the title
     * and ranking screen.
     */
    public void handleError(Exception exception){//处理错误方法
        if (exception == null) {
            // From gameState 17 it restarts at savedLevel behind a fade; from any other state it
            // returns to lastGameStatus with three lives.
            if (gameState == 17) {
                level2 = savedLevel;
                background = Image.createImage(176, 143);
                dialogVisible = false;
                Runnable task1 = new Runnable() {
                    {
                        dialogVisible = false;
                        fadeStep = 0;
                        fadeComplete = false;
                    }

                    public void run() {
                        while (true) {//异步淡入淡出计时器
                            try {
                                Thread.sleep(45L);
                            } catch (Exception e) {
                            }

                            if (!fadeComplete) {
                                fadeStep += 5;
                            }

                            if (fadeStep >= screenHeight) {
                                fadeComplete = true;
                            }

                            if (dialogVisible && fadeComplete) {
                                fadeStep -= 5;
                                if (fadeStep < 0) {
                                    if (level2 == 6) {
                                        gameState = 10;
                                        bonusTimer = 60;
                                        startMusic();
                                        startTime = System.currentTimeMillis();
                                    } else if (level2 == 13) {
                                        gameState = 11;
                                        startMusic();
                                        startTime = System.currentTimeMillis();
                                    } else if (level2 == 18) {
                                        gameState = 12;
                                        startMusic();
                                        startTime = System.currentTimeMillis();
                                    } else {
                                        gameState = 7;
                                    }
                                    break;
                                }
                            }
                        }
                    }
                };
                new Thread(task1);
                // The anonymous class's initializer resets dialogVisible, fadeStep and
                // fadeComplete when the object is built, so the fade starts from zero before start
                // runs the thread.
                new Thread(new Runnable() {
                    {
                        dialogVisible = false;
                        fadeStep = 0;
                        fadeComplete = false;
                    }

                    public void run() {
                        // Each 45 ms tick fadeStep climbs by 5 until it reaches screenHeight (208
                        // / 5 rounds up to 42 ticks, about 1.9 s). It then holds until
                        // dialogVisible is true and falls back by 5 per tick.
                        while (true) {
                            try {
                                Thread.sleep(45L);
                            } catch (Exception e) {
                            }

                            if (!fadeComplete) {
                                fadeStep += 5;
                            }

                            if (fadeStep >= screenHeight) {
                                fadeComplete = true;
                            }

                            if (dialogVisible && fadeComplete) {
                                fadeStep -= 5;
                                // Once fadeStep drops below zero, level2 picks the next state: 6,
                                // 13 and 18 enter boss states 10, 11 and 12 with music and a fresh
                                // startTime (level 6 also sets bonusTimer to 60), and other levels
                                // go to state 7. The break ends the thread.
                                if (fadeStep < 0) {
                                    if (level2 == 6) {
                                        gameState = 10;
                                        bonusTimer = 60;
                                        startMusic();
                                        startTime = System.currentTimeMillis();
                                    } else if (level2 == 13) {
                                        gameState = 11;
                                        startMusic();
                                        startTime = System.currentTimeMillis();
                                    } else if (level2 == 18) {
                                        gameState = 12;
                                        startMusic();
                                        startTime = System.currentTimeMillis();
                                    } else {
                                        gameState = 7;
                                    }
                                    break;
                                }
                            }
                        }
                    }
                }).start();
                // These run on the calling thread right after start, so gameState is 6 while the
                // fade runs, and the timer thread later overwrites it.
                gameState = 6;
                digits = null;
                lives = 3;
                hoverIndex = -1;
                comboCount = 0;
                restartLevel();
            } else {
                gameState = lastGameStatus;
                lives = 3;
                restartLevel();
                // Set after restartLevel returns, so this value is the one left in place.
                flags[6] = 200;
            }
        } else if (exception instanceof SecurityException) {
            Alert errorAlert = new Alert("\u63d0\u793a\u4fe1\u606f", null, null, AlertType.ERROR);
            errorAlert.setTimeout(5000);
            errorAlert.setString("\u60a8\u53d6\u6d88\u4e86\u77ed\u4fe1\u53d1\u9001\uff0c\u6e38\u620f\u7ed3\u675f\uff01");
            Display.getDisplay(game).setCurrent(errorAlert);
            stopMusic();
            gameState = 13;
            // Dropping the tile images and background and calling System.gc before loadImages
            // gives the collector a chance to reclaim them before the title and rank images are
            // loaded.
            tileImages = null;
            background = null;
            System.gc();
            loadImages(new String[]{"/title.png", "/rank.png"});
            insertScore();
            saveState("SnowBros");
        } else {
            Alert errorAlert = new Alert("\u63d0\u793a\u4fe1\u606f", null, null, AlertType.ERROR);
            errorAlert.setTimeout(5000);
            errorAlert.setString("\u77ed\u4fe1\u53d1\u9001\u51fa\u9519\uff01\u8bf7\u68c0\u67e5\u624b\u673a\u662f\u5426\u6b20\u8d39\uff01");
            Display.getDisplay(game).setCurrent(errorAlert);
            stopMusic();
            gameState = 13;
            tileImages = null;
            background = null;
            System.gc();
            loadImages(new String[]{"/title.png", "/rank.png"});
            insertScore();
            saveState("SnowBros");
        }
    }

    /**
     * Advances the boss by one step and draws it: counts down its timers, runs the state machine
     * in bonusTimers[3], draws the current frame, then tests it against active shots and type 1
     * sprite rows, moving it to a new place on the first hit.
     */
    public void updateBoss(Graphics graphics){//玩家与boss交互
        // The locals below are reused with roles that differ from their names; follow their
        // assignments in each loop.
        int enemyX;
        int enemyY;
        int frameWidth;
        int frameHeight;
        int shotX;
        int shotY;
        int shotRadius;
        int playerX;
        int i;

        // bonusTimers[10] drives the blinking and bonusTimers[7] is the cooldown until the next
        // attack; both stop at zero.
        if (bonusTimers[10] > 0) {
            bonusTimers[10] -= 1;
        }

        if (bonusTimers[7] > 0) {
            bonusTimers[7] -= 1;
        }

        // When the cooldown reaches zero in state 1 or 2, the boss switches to state 3 for ten
        // more passes of its animation; the > 0 test leaves out states -1 and 0.
        if (bonusTimers[3] > 0 && bonusTimers[7] == 0 && bonusTimers[3] != 3) {
            bonusTimers[3] = 3;
            bonusTimers[4] = 0;
            bonusTimers[9] = 10;
        }

        switch (bonusTimers[3]) {
            // Initial placement: x 116 and y 32 pixels, both shifted left by 8, a target row, a
            // cooldown of 180, a counter of 3 and 40 blink steps; it then goes to state 1.
            case -1:
                bonusTimers[0] = 116 << 8;
                bonusTimers[1] = 32 << 8;
                // Math.abs of nextInt % 6 is 0 to 5, so the row is 32 + (3 + r) * 11, from 65 to
                // 120; for r = 2 that is 32 + 55 = 87.
                bonusTimers[2] = 32 + (3 + Math.abs(random.nextInt() % 6)) * 11;
                bonusTimers[3] = 1;
                bonusTimers[4] = 0;
                bonusTimers[7] = 180;
                bonusTimers[8] = 3;
                bonusTimers[5] = 0;
                bonusTimers[10] = 40;
                break;

            // State 0 animates and moves y by 500 units (about 1.95 pixels) toward the target row;
            // reaching or passing it enters state 2 with a 30-step countdown.
            case 0:
                bonusTimers[4] += 1;
                if (bonusTimers[4] >= hitFrames[bonusTimers[3]].length) {
                    bonusTimers[4] = 0;
                }

                if (bonusTimers[1] >> 8 < bonusTimers[2]) {
                    bonusTimers[1] += 500;
                    if (bonusTimers[1] >> 8 >= bonusTimers[2]) {
                        bonusTimers[3] = 2;
                        bonusTimers[9] = 30;
                        bonusTimers[4] = 0;
                    }
                } else {
                    bonusTimers[1] -= 500;
                    if (bonusTimers[1] >> 8 <= bonusTimers[2]) {
                        bonusTimers[3] = 2;
                        bonusTimers[9] = 30;
                        bonusTimers[4] = 0;
                    }
                }
                break;

            // State 1 makes the same vertical approach as state 0 but keeps its single frame.
            case 1:
                if (bonusTimers[1] >> 8 < bonusTimers[2]) {
                    bonusTimers[1] += 500;
                    if (bonusTimers[1] >> 8 >= bonusTimers[2]) {
                        bonusTimers[3] = 2;
                        bonusTimers[9] = 30;
                        bonusTimers[4] = 0;
                    }
                } else {
                    bonusTimers[1] -= 500;
                    if (bonusTimers[1] >> 8 <= bonusTimers[2]) {
                        bonusTimers[3] = 2;
                        bonusTimers[9] = 30;
                        bonusTimers[4] = 0;
                    }
                }
                break;

            // State 2 walks sideways while either point, at x or at x + 2816 (11 pixels to the
            // right), is not clear at the boss's y, and falls by 500 units when both are.
            // Direction 0 moves left until x reaches 0 and direction 1 moves right until x reaches
            // screenWidth - 13 = 163 pixels.
            case 2:
                bonusTimers[4] += 1;
                if (bonusTimers[4] >= hitFrames[bonusTimers[3]].length) {
                    bonusTimers[4] = 0;
                }

                if (!isTileClear(bonusTimers[0], bonusTimers[1], 500) ||
                        !isTileClear(bonusTimers[0] + 2816, bonusTimers[1], 500)) {
                    if (bonusTimers[5] == 0) {
                        bonusTimers[0] -= 300;
                        if (bonusTimers[0] <= 0) {
                            bonusTimers[5] = 1;
                        }
                    } else {
                        bonusTimers[0] += 300;
                        if (bonusTimers[0] >> 8 >= screenWidth - 13) {
                            bonusTimers[5] = 0;
                        }
                    }
                } else {
                    bonusTimers[1] += 500;
                }

                if (bonusTimers[9] > 0) {
                    bonusTimers[9] -= 1;
                }

                // After 30 steps in state 2 it picks a new target row and returns to state 0, so
                // the boss alternates between walking and moving vertically to a row.
                if (bonusTimers[9] == 0) {
                    bonusTimers[2] = 32 + (3 + Math.abs(random.nextInt() % 6)) * 11;
                    bonusTimers[3] = 0;
                    bonusTimers[4] = 0;
                }
                break;

            // State 3 replays its frames; each full pass spends one of bonusTimers[9], and after
            // the last it returns to state 2, sets an 80-step cooldown, lowers bonusTimers[8] by
            // one and calls spawnEnemy 2000 units (about 7.8 pixels) above the boss.
            case 3:
                bonusTimers[4] += 1;
                if (bonusTimers[4] >= hitFrames[bonusTimers[3]].length) {
                    if (bonusTimers[9] > 0) {
                        bonusTimers[9] -= 1;
                        bonusTimers[4] = 0;
                    } else {
                        bonusTimers[3] = 2;
                        bonusTimers[9] = 30;
                        bonusTimers[7] = 80;
                        bonusTimers[4] = 0;
                        bonusTimers[8] -= 1;
                        spawnEnemy(0, bonusTimers[0], bonusTimers[1] - 2000, 1);
                    }
                }
                break;

            default:
                break;
        }

        // The boss is drawn only when bonusTimers[10] is even, so while that timer counts down it
        // is drawn every other frame and blinks; at zero it is drawn each frame. Because y is the
        // bottom edge, the frame height is subtracted to get the top.
        if (bonusTimers[10] % 2 == 0) {
            drawSprite(graphics, spriteImages[2],
                    bonusTimers[0] >> 8, (bonusTimers[1] >> 8) - hitFrames[bonusTimers[3]][bonusTimers[4]][3],
                    hitFrames[bonusTimers[3]][bonusTimers[4]][0], hitFrames[bonusTimers[3]][bonusTimers[4]][1],
                    hitFrames[bonusTimers[3]][bonusTimers[4]][2], hitFrames[bonusTimers[3]][bonusTimers[4]][3], false);
        }

        // Shot slots with a nonnegative x are active; the boss box uses the same bottom-anchored
        // frame as drawing, and the shot box uses the bulletFrames size.
        for (enemyX = 0; enemyX < shots.length; enemyX++) {
            enemyY = shots[enemyX][0];
            if (enemyY >= 0) {
                playerX = bonusTimers[0] >> 8;
                int playerY = (bonusTimers[1] >> 8) - hitFrames[bonusTimers[3]][bonusTimers[4]][3];
                frameWidth = hitFrames[bonusTimers[3]][bonusTimers[4]][2];
                frameHeight = hitFrames[bonusTimers[3]][bonusTimers[4]][3];
                shotX = shots[enemyX][0] >> 8;
                shotY = shots[enemyX][1] >> 8;
                shotRadius = bulletFrames[0][shots[enemyX][2] % 2][2];
                int shotHeight = bulletFrames[0][shots[enemyX][2] % 2][3];

                // On a hit the boss jumps to a random x of 0 to 155 pixels (screenWidth - 20 =
                // 156) and a random row, gets a 100-step cooldown and 40 blink steps, and restarts
                // in state 2; the break stops at the first hit.
                if (overlaps(playerX, playerY, frameWidth, frameHeight, shotX, shotY, shotRadius, shotHeight)) {
                    bonusTimers[0] = Math.abs(random.nextInt() % (screenWidth - 20)) << 8;
                    bonusTimers[1] = 32 + (3 + Math.abs(random.nextInt() % 6)) * 11 << 8;
                    bonusTimers[4] = 0;
                    bonusTimers[7] = 100;
                    bonusTimers[5] = 0;
                    bonusTimers[10] = 40;
                    bonusTimers[3] = 2;
                    bonusTimers[9] = 30;
                    break;
                }
            }
        }

        // Row 0 is skipped; each row from 1 whose column 0 is 1 is tested with a fixed 6 by 15 box
        // at its position, and a hit moves the boss exactly as a shot hit does.
        for (i = 1; i <sprites.length; ++i){
            if (sprites[i][0] == 1) {
                enemyX = sprites[i][1] >> 8;
                enemyY = sprites[i][2] >> 8;
                frameWidth = 6;
                frameHeight = 15;
                shotX = bonusTimers[0] >> 8;
                shotY = (bonusTimers[1] >> 8) - hitFrames[bonusTimers[3]][bonusTimers[4]][3];
                shotRadius = hitFrames[bonusTimers[3]][bonusTimers[4]][2];
                playerX = hitFrames[bonusTimers[3]][bonusTimers[4]][3];

                if (overlaps(enemyX, enemyY, frameWidth, frameHeight, shotX, shotY, shotRadius, playerX)) {
                    bonusTimers[0] = Math.abs(random.nextInt() % (screenWidth - 20)) << 8;
                    bonusTimers[1] = 32 + (3 + Math.abs(random.nextInt() % 6)) * 11 << 8;
                    bonusTimers[4] = 0;
                    bonusTimers[7] = 100;
                    bonusTimers[5] = 0;
                    bonusTimers[10] = 40;
                    bonusTimers[3] = 2;
                    bonusTimers[9] = 30;
                    break;
                }
            }
        }
    }

    /**
     * Moves, draws and collects pickups for one frame, then draws the rising score text.
     */
    public void checkEffects(Graphics graphics){//检查效果对象属性值
        int j;

        for (int i = 0; i < effects.length; i++){
            if (effects[i][0] != -1){

                // Type 11 falls 3 pixels per frame while its y is below 151; from 149 it steps to
                // 152, so it can stop just past 151.
                if (effects[i][0] == 11) {
                    if (effects[i][2] < 151) {
                        effects[i][2] += 3;
                    }
                }

                // The player's box is bottom-anchored: its top is y minus the current frame height
                // from frameData, and its width and height come from the same frame; the pickup's
                // size comes from frameRects for its type.
                if (overlaps(effects[i][1], effects[i][2], frameRects[effects[i][0]][2], frameRects[effects[i][0]][3],
                        sprites[0][1] >> 8, (sprites[0][2] >> 8) - frameData[sprites[0][0]][sprites[0][5]][sprites[0][6]][3],
                        frameData[sprites[0][0]][sprites[0][5]][sprites[0][6]][2], frameData[sprites[0][0]][sprites[0][5]][sprites[0][6]][3])) {
                    switch (effects[i][0]) {
                        case 0:
                            // Pickup 0 sets flags[1] and moves player action 0 or 1 to 2 and
                            // action 6 or 7 to 8, restarting the frame.
                            flags[1] = 1;
                            if (sprites[0][5] == 0 || sprites[0][5] == 1) {
                                sprites[0][5] = 2;
                            } else if (sprites[0][5] == 6 || sprites[0][5] == 7) {
                                sprites[0][5] = 8;
                            }
                            sprites[0][6] = 0;
                            score += 500;
                            // This life check repeats in every scoring case: with
                            // lastScoreMilestone 0, going from 29800 to 30300 gives 30300 / 30000
                            // = 1, so a life is added and the milestone becomes 30300 - 300 =
                            // 30000; a later 30800 gives 800 / 30000 = 0 and no life.
                            if ((score - lastScoreMilestone) / 30000 > 0) {
                                lastScoreMilestone = score - score % 30000;
                                lives++;
                            }
                            comboFlags[0] = 500;
                            comboFlags[1] = effects[i][1];
                            comboFlags[2] = effects[i][2];
                            comboFlags[3] = effects[i][2] - 15;
                            break;

                        case 1:
                            flags[2] = 1;

                            score += 500;
                            if ((score - lastScoreMilestone) / 30000 > 0) {
                                lastScoreMilestone = score - score % 30000;
                                lives++;
                            }
                            comboFlags[0] = 500;
                            comboFlags[1] = effects[i][1];
                            comboFlags[2] = effects[i][2];
                            comboFlags[3] = effects[i][2] - 15;
                            break;

                        case 2:
                            flags[3] = 1;
                            score += 500;
                            if ((score - lastScoreMilestone) / 30000 > 0) {
                                lastScoreMilestone = score - score % 30000;
                                lives++;
                            }
                            comboFlags[0] = 500;
                            comboFlags[1] = effects[i][1];
                            comboFlags[2] = effects[i][2];
                            comboFlags[3] = effects[i][2] - 15;
                            break;

                        case 3:
                            // If the player was in action 10, the sprite row stored in flags[5] is
                            // returned to action 0 and the link cleared before the player takes
                            // action 12.
                            if (sprites[0][5] == 10) {
                                sprites[0][6] = 0;
                                sprites[flags[5]][5] = 0;
                                flags[5] = -1;
                            }
                            flags[7] = 200;
                            sprites[0][5] = 12;
                            sprites[0][6] = 0;
                            flags[5] = -1;
                            score += 2000;
                            if ((score - lastScoreMilestone) / 30000 > 0) {
                                lastScoreMilestone = score - score % 30000;
                                lives++;
                            }
                            comboFlags[0] = 2000;
                            comboFlags[1] = effects[i][1];
                            comboFlags[2] = effects[i][2];
                            comboFlags[3] = effects[i][2] - 15;
                            break;

                        case 4:
                        case 5:
                        case 6:
                            score += 200;
                            if ((score - lastScoreMilestone) / 30000 > 0) {
                                lastScoreMilestone = score - score % 30000;
                                lives++;
                            }
                            comboFlags[0] = 200;
                            comboFlags[1] = effects[i][1];
                            comboFlags[2] = effects[i][2];
                            comboFlags[3] = effects[i][2] - 15;
                            break;

                        case 7:
                        case 8:
                        case 9:
                            score += 1000;
                            if ((score - lastScoreMilestone) / 30000 > 0) {
                                lastScoreMilestone = score - score % 30000;
                                lives++;
                            }
                            comboFlags[0] = 1000;
                            comboFlags[1] = effects[i][1];
                            comboFlags[2] = effects[i][2];
                            comboFlags[3] = effects[i][2] - 15;
                            break;

                        case 10:
                            // Type 10 switches to gameState 9: the current table is kept in
                            // spawnTable and replaced by five rows, where row 0 copies the
                            // player's columns 0 to 8 and rows 1 to 4 are new type 2 sprites.
                            gameState = 9;
                            elapsedTime = System.currentTimeMillis();
                            spawnTable = sprites;
                            sprites = new int[5][12];
                            sprites[0][0] = spawnTable[0][0];
                            sprites[0][1] = spawnTable[0][1];
                            sprites[0][2] = spawnTable[0][2];
                            sprites[0][3] = spawnTable[0][3];
                            sprites[0][4] = spawnTable[0][4];
                            sprites[0][5] = spawnTable[0][5];
                            sprites[0][6] = spawnTable[0][6];
                            sprites[0][7] = spawnTable[0][7];
                            sprites[0][8] = spawnTable[0][8];

                            // A player in action 10 moves to action 3 and the link in flags[5] is
                            // dropped, because that index pointed into the table just replaced.
                            if (sprites[0][5] == 10) {
                                sprites[0][5] = 3;
                                sprites[0][6] = 0;
                                flags[6] = 40;
                                flags[5] = -1;
                            }

                            // The new sprites start at x 35, 60, 85 and 110 pixels (10 + j * 25)
                            // and y 0, with column 3 a random 0 or 1 and column 10 a random 52 to
                            // 111 pixels shifted left by 8.
                            for (j = 1; j < sprites.length; j++) {
                                sprites[j][0] = 2;
                                sprites[j][1] = (10 + j * 25) << 8;
                                sprites[j][2] = 0;
                                sprites[j][3] = Math.abs(random.nextInt() % 2);
                                sprites[j][4] = -1;
                                sprites[j][5] = 0;
                                sprites[j][6] = 0;
                                sprites[j][7] = 512;
                                sprites[j][8] = 0;
                                sprites[j][10] = (52 + Math.abs(random.nextInt() % 60)) << 8;
                                sprites[j][11] = 1;
                            }

                            for (j = 0; j < itemTable.length; j++) {
                                itemTable[j][0] = -1;
                            }

                            // Returning here frees this slot but leaves later effects unprocessed
                            // and the score text undrawn for this frame.
                            effects[i][0] = -1;
                            return;

                        case 11:
                        case 12:
                            score += 5000;
                            if ((score - lastScoreMilestone) / 30000 > 0) {
                                lastScoreMilestone = score - score % 30000;
                                lives++;
                            }
                            comboFlags[0] = 5000;
                            comboFlags[1] = effects[i][1];
                            comboFlags[2] = effects[i][2];
                            comboFlags[3] = effects[i][2] - 15;
                            break;

                        default:
                            break;
                    }

                    // A collected pickup frees its slot whatever its type.
                    effects[i][0] = -1;
                }else{

                    // Pickups not collected are drawn from spriteImages[1] with the frameRects
                    // entry for their type as the source rectangle, and expire when their
                    // remaining frames reach zero; a collected one is not drawn in that frame.
                    drawSprite(graphics, spriteImages[1], effects[i][1], effects[i][2],
                            frameRects[effects[i][0]][0], frameRects[effects[i][0]][1],
                            frameRects[effects[i][0]][2], frameRects[effects[i][0]][3],
                            false);

                    effects[i][3]--;

                    if (effects[i][3] <= 0) {
                        effects[i][0] = -1;
                    }
                }
            }
        }

        // The text is drawn while its y is above the stop y and moves up one pixel each call, so a
        // value shows for 15 frames.
        if (comboFlags[3] < comboFlags[2]) {
            drawNumberAligned(graphics,
                    comboFlags[1], comboFlags[2],
                    comboFlags[0], 0);
            comboFlags[2]--;
        }
    }

    /**
     * Rolls a pickup type for a drop at the given point and passes it to addEffect with 200 frames
     * to live; the roll is 0 to 99, and chain decides which table applies.
     */
    public void spawnRandomEnemy(int effectX, int effectY, int chain){//随机生成掉落物品方法
        int itemType = -1;
        int randomVal = Math.abs(random.nextInt() % 100);

        // When chain equals stageLayouts[level2].length the sparse table applies: 5% each for
        // types 4-6, 7-9 and 0-2, 1% for type 10, otherwise nothing.
        if (stageLayouts[level2].length == chain){
            if (randomVal >= 0 && randomVal <= 4) {
                itemType = 4 + Math.abs(random.nextInt() % 3);
            } else if (randomVal >= 5 && randomVal <= 9) {
                itemType = 7 + Math.abs(random.nextInt() % 3);
            } else if (randomVal >= 10 && randomVal <= 14) {
                itemType = Math.abs(random.nextInt() % 3);
            } else if (randomVal >= 15 && randomVal <= 15) {
                itemType = 10;
            }
        } else{
            // For other chain values, 2 or 3 give type 10 on 0, type 3 on 5 to 9, types 4 to 6 on
            // 10 to 39, 7 to 9 on 40 to 59, 0 to 2 on 60 to 79, and nothing on 1 to 4 or 80 to 99.
            switch (chain){
                case 2:
                case 3:{
                    if (randomVal >= 0 && randomVal <= 0) {
                        itemType = 10;
                    } else if (randomVal >= 5 && randomVal <= 9) {
                        itemType = 3;
                    } else if (randomVal >= 10 && randomVal <= 39) {
                        itemType = 4 + Math.abs(random.nextInt() % 3);
                    } else if (randomVal >= 40 && randomVal <= 59) {
                        itemType = 7 + Math.abs(random.nextInt() % 3);
                    } else if (randomVal >= 60 && randomVal <= 79) {
                        itemType = Math.abs(random.nextInt() % 3);
                    }
                    break;
                }
                // Chain 4 or 5 shifts weight to types 7 to 9 and 0 to 2: a roll of 47, for
                // example, falls in 40 to 79, so a second roll of 0 to 2 picks the type, while 81
                // and above give nothing.
                case 4:
                case 5:{
                    if (randomVal >= 0 && randomVal <= 4) {
                        itemType = 4 + Math.abs(random.nextInt() % 3);
                    } else if (randomVal >= 5 && randomVal <= 9) {
                        itemType = 3;
                    } else if (randomVal >= 10 && randomVal <= 39) {
                        itemType = 7 + Math.abs(random.nextInt() % 3);
                    } else if (randomVal >= 40 && randomVal <= 79) {
                        itemType = Math.abs(random.nextInt() % 3);
                    } else if (randomVal >= 80 && randomVal <= 80) {
                        itemType = 10;
                    }
                    break;
                }
                // Any other chain gives types 7 to 9 on 0 to 29, 0 to 2 on 30 to 59, type 3 on 60
                // to 79, type 10 on 80 and nothing on 81 to 99.
                default:{
                    if (randomVal >= 0 && randomVal <= 29) {
                        itemType = 7 + Math.abs(random.nextInt() % 3);
                    } else if (randomVal >= 30 && randomVal <= 59) {
                        itemType = Math.abs(random.nextInt() % 3);
                    } else if (randomVal >= 60 && randomVal <= 79) {
                        itemType = 3;
                    } else if (randomVal == 80) {
                        itemType = 10;
                    }
                }
            }
        }

        // A roll that matched no range leaves itemType at -1; addEffect then writes -1 into a free
        // slot, which keeps it free, so no pickup appears.
        addEffect(effectX, effectY, itemType, 200);
    }

    /**
     * Scans from slot 0 for the first entry of type -1 and fills it; when all 15 slots are taken,
     * the effect is dropped without notice. For example, with slots 0 and 1 in use, the new effect
     * goes to slot 2.
     */
    public void addEffect(int effectX, int effectY, int effectType, int effectDuration){//添加效果方法
        int i = 0;
        while (true) {

            if (i < effects.length) {
                if (effects[i][0] != -1) {
                    ++i;
                } else {
                    effects[i][0] = effectType;
                    effects[i][1] = effectX;
                    effects[i][2] = effectY;
                    effects[i][3] = effectDuration;
                    break;
                }
            }else{
                break;
            }
        }
    }
}
