/*
 * Draws and updates one arena stage on a fixed-size full-screen canvas. All positions in the
 * shared tables are fixed point with 8 fractional bits, so `>> 8` gives pixels and `<< 8` stores
 * them. buildBackground renders the static frame and bottom tile row into an off-screen image
 * once. stage then draws that image each frame, runs the two side spawners that push new sprites
 * into the shared sprites table, and takes a life when the player stands on the floor outside the
 * middle area. enemies steps two enemies through a small state machine, and checkEnemyHits links
 * them to the player and to thrown objects through the same sprites, lives and flag state.
 */
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends FullCanvas implements Runnable {
    public SnowBros game;
    public boolean isRunning = true;
    public Random random = new Random();
    public long starttime;
    public Image[] spriteImages;
    public Image[] tileImages;
    public Image background;
    public Image map;
    public Image big;
    /**
     * Thirteen rows of sixteen 11-pixel tiles. That is 176 by 143 pixels, the exact size of the
     * background image; only row 12, the bottom row, is filled and drawn.
     */
    public byte[][] tileMap = new byte[13][16];

    // Screen dimensions
    public int screenWidth = 176;
    public int screenHeight = 208;

    public int clock;
    public int level;
    public int lives;
    public int[][] sprites;

    /**
     * Only flag[6] is read in this code. While it is above zero, touching an enemy does not cost
     * the player a life.
     */
    public int[] flag = new int[8];
    /**
     * Per-spawner animation counters for the small markers drawn down each side. Each counter
     * cycles 0, 1, 2 and selects frameRects rows 13 to 15.
     */
    public byte[][] byte2 = new byte[2][3];
    public int[][] bonusItem = new int[10][6];
    public int[] clocks = new int[11];
    /**
     * One row per enemy. [0] is the state (-1 means gone), [1] and [2] are the fixed-point x and
     * bottom y, [3] is the facing (0 moves left, otherwise right), [4] is the frame counter, [5]
     * is a countdown and [6] is how many times the enemy has been hit.
     */
    public int[][] enemyStates;

    // Object lists
    public int[][] bosses;
    public int tick = 0;
    public int phase;

    public byte[][][] animationData;
    /**
     * Set to the current level each time a life is lost, by an enemy hit or by the floor check in
     * stage.
     */
    public int lastHit;

    /**
     * Draws and advances both enemies once per call, so the state, position and countdown stored
     * in enemyStates are all the memory it has between frames. The normal cycle is 0, 1, 6, 4, 7,
     * 5, then back to 6. A hit from a thrown object switches to 3, which drops back to 6, and the
     * fourth hit switches to 2, which rises off and ends at -1. No case matches -1, so a finished
     * enemy is neither drawn nor updated.
     */
    public void enemies(Graphics g) {
        for (int i = 0; i < 2; i++) {

            int appearance;

            // The hit count chooses the look, capped at 2. Hits 2 and 3 therefore share the last
            // set of frames.
            appearance = enemyStates[i][6];

            if (appearance > 2) {
                appearance = 2;
            }

            // Most states draw the enemy as two halves from the same frame. The second half sits
            // one frame-width to the right and is mirrored, which makes a symmetric body twice the
            // frame width.
            switch (enemyStates[i][0]) {
            case 0: // descending
                drawSprite(
                        g,
                        tileImages[1],
                        enemyStates[i][1] >> 8,
                        (enemyStates[i][2] >> 8)
                                - animationData[enemyStates[i][0]][enemyStates[i][4]][3],
                        animationData[enemyStates[i][0]][enemyStates[i][4]][0],
                        animationData[enemyStates[i][0]][enemyStates[i][4]][1],
                        animationData[enemyStates[i][0]][enemyStates[i][4]][2],
                        animationData[enemyStates[i][0]][enemyStates[i][4]][3],
                        false);

                drawSprite(
                        g,
                        tileImages[1],
                        (enemyStates[i][1] >> 8)
                                + animationData[enemyStates[i][0]][enemyStates[i][4]][2],
                        (enemyStates[i][2] >> 8)
                                - animationData[enemyStates[i][0]][enemyStates[i][4]][3],
                        animationData[enemyStates[i][0]][enemyStates[i][4]][0],
                        animationData[enemyStates[i][0]][enemyStates[i][4]][1],
                        animationData[enemyStates[i][0]][enemyStates[i][4]][2],
                        animationData[enemyStates[i][0]][enemyStates[i][4]][3],
                        true);

                if (enemyStates[i][5] > 0) {
                    enemyStates[i][5]--;
                } else {

                    // 1000 in fixed point is about 3.9 pixels per frame. The fall ends once the
                    // bottom passes 164 pixels.
                    enemyStates[i][2] += 1000;

                    if (enemyStates[i][2] >> 8 > 164) {
                        // 41984 is 164 << 8, so the enemy snaps exactly to the floor line before
                        // it waits 10 frames.
                        enemyStates[i][2] = 41984;
                        enemyStates[i][0] = 1;
                        enemyStates[i][4] = 0;
                        enemyStates[i][5] = 10;
                    }
                }

                break;

            // Unlike the other states, this one draws only the left half.
            case 1: // waiting

                drawSprite(
                        g,
                        tileImages[1],
                        enemyStates[i][1] >> 8,
                        (enemyStates[i][2] >> 8)
                                - animationData[enemyStates[i][0]][enemyStates[i][4]][3],
                        animationData[enemyStates[i][0]][enemyStates[i][4]][0],
                        animationData[enemyStates[i][0]][enemyStates[i][4]][1],
                        animationData[enemyStates[i][0]][enemyStates[i][4]][2],
                        animationData[enemyStates[i][0]][enemyStates[i][4]][3],
                        false);

                if (enemyStates[i][5] > 0) {
                    enemyStates[i][5]--;
                } else {

                    enemyStates[i][0] = 6;
                    enemyStates[i][4] = 0;
                    // The pause before pulling up is 0 to 9 frames. Math.abs is needed because
                    // Random.nextInt can be negative, which would make the remainder negative too.
                    enemyStates[i][5] = Math.abs(random.nextInt() % 10);
                }

                // The hit box is read after any state change above. On the frame the enemy
                // switches to 6, the size therefore comes from the state-6 frame table.
                checkEnemyHits(i, animationData[enemyStates[i][0]][enemyStates[i][4]][2], animationData[enemyStates[i][0]][enemyStates[i][4]][3]);

                break;

            case 2: // ascending
                // The frame alternates 0, 1, 0, 1 while rising.
                enemyStates[i][4]++;

                if (enemyStates[i][4] >= 2) {
                    enemyStates[i][4] = 0;
                }

                drawSprite(
                        g,
                        tileImages[1],
                        enemyStates[i][1] >> 8,
                        (enemyStates[i][2] >> 8)
                                - animationData[enemyStates[i][0]][enemyStates[i][4]][3],
                        animationData[enemyStates[i][0]][enemyStates[i][4]][0],
                        animationData[enemyStates[i][0]][enemyStates[i][4]][1],
                        animationData[enemyStates[i][0]][enemyStates[i][4]][2],
                        animationData[enemyStates[i][0]][enemyStates[i][4]][3],
                        false);

                drawSprite(
                        g,
                        tileImages[1],
                        (enemyStates[i][1] >> 8)
                                + animationData[enemyStates[i][0]][enemyStates[i][4]][2],
                        (enemyStates[i][2] >> 8)
                                - animationData[enemyStates[i][0]][enemyStates[i][4]][3],
                        animationData[enemyStates[i][0]][enemyStates[i][4]][0],
                        animationData[enemyStates[i][0]][enemyStates[i][4]][1],
                        animationData[enemyStates[i][0]][enemyStates[i][4]][2],
                        animationData[enemyStates[i][0]][enemyStates[i][4]][3],
                        true);

                // The enemy rises about 3.9 pixels per frame until its bottom reaches 32 pixels,
                // and then it is marked -1 and disappears.
                if (enemyStates[i][2] >> 8 > 32) {
                    enemyStates[i][2] -= 1000;
                } else {
                    enemyStates[i][0] = -1;
                }
                break;

            case 3: // hit, dropping back down

                drawSprite(
                        g,
                        tileImages[1],
                        enemyStates[i][1] >> 8,
                        (enemyStates[i][2] >> 8)
                                - animationData[enemyStates[i][0]][enemyStates[i][4]][3],
                        animationData[enemyStates[i][0]][enemyStates[i][4]][0],
                        animationData[enemyStates[i][0]][enemyStates[i][4]][1],
                        animationData[enemyStates[i][0]][enemyStates[i][4]][2],
                        animationData[enemyStates[i][0]][enemyStates[i][4]][3],
                        false);

                drawSprite(
                        g,
                        tileImages[1],
                        (enemyStates[i][1] >> 8)
                                + animationData[enemyStates[i][0]][enemyStates[i][4]][2],
                        (enemyStates[i][2] >> 8)
                                - animationData[enemyStates[i][0]][enemyStates[i][4]][3],
                        animationData[enemyStates[i][0]][enemyStates[i][4]][0],
                        animationData[enemyStates[i][0]][enemyStates[i][4]][1],
                        animationData[enemyStates[i][0]][enemyStates[i][4]][2],
                        animationData[enemyStates[i][0]][enemyStates[i][4]][3],
                        true);

                // A hit enemy falls at the same speed as in state 0 and lands on the same
                // 164-pixel floor. It skips the waiting state and goes straight to state 6 with a
                // 10-frame pause.
                enemyStates[i][2] += 1000;

                if (enemyStates[i][2] >> 8 > 164) {
                    
                    enemyStates[i][2] = 41984;
                    enemyStates[i][0] = 6;
                    enemyStates[i][4] = 0;
                    enemyStates[i][5] = 10;
                }

                break;
            case 4: // pull up

                drawSprite(
                        g,
                        tileImages[1],
                        enemyStates[i][1] >> 8,
                        (enemyStates[i][2] >> 8)
                                - animationData[enemyStates[i][0]][appearance][3],
                        animationData[enemyStates[i][0]][appearance][0],
                        animationData[enemyStates[i][0]][appearance][1],
                        animationData[enemyStates[i][0]][appearance][2],
                        animationData[enemyStates[i][0]][appearance][3],
                        false);
                drawSprite(
                        g,
                        tileImages[1],
                        (enemyStates[i][1] >> 8)
                                + animationData[enemyStates[i][0]][appearance][2],
                        (enemyStates[i][2] >> 8)
                                - animationData[enemyStates[i][0]][appearance][3],
                        animationData[enemyStates[i][0]][appearance][0],
                        animationData[enemyStates[i][0]][appearance][1],
                        animationData[enemyStates[i][0]][appearance][2],
                        animationData[enemyStates[i][0]][appearance][3],
                        true);


                // Vertical logic
                if (enemyStates[i][2] >> 8 > 62) {
                    // The pull-up runs at half the falling speed, about 2 pixels per frame, up to
                    // a bottom of 62 pixels. 15872 is 62 << 8.
                    enemyStates[i][2] -= 500;
                } else {

                    enemyStates[i][2] = 15872; 
                    enemyStates[i][0] = 7;
                    enemyStates[i][4] = 0;
                    enemyStates[i][5] = 12;
                }

                // A fixed 17 by 17 box is used here and in state 5, instead of the sprite's size.
                checkEnemyHits(i, 17, 17);

                break;

            case 5: // rolling

                // Rolling frames come in pairs per appearance: index (appearance << 1) plus frame
                // parity.
                enemyStates[i][4]++;

                // Frame parity picks between the two rolling frames. With appearance 1 they are
                // rows 2 and 3. A non-zero facing mirrors the frame.
                if (enemyStates[i][3] == 0) {

                    drawSprite(
                            g,
                            tileImages[1],
                            enemyStates[i][1] >> 8,
                            (enemyStates[i][2] >> 8)
                                    - animationData[enemyStates[i][0]][(appearance << 1)
                                            + enemyStates[i][4] % 2][3],
                            animationData[enemyStates[i][0]][(appearance << 1)
                                    + enemyStates[i][4] % 2][0],
                            animationData[enemyStates[i][0]][(appearance << 1)
                                    + enemyStates[i][4] % 2][1],
                            animationData[enemyStates[i][0]][(appearance << 1)
                                    + enemyStates[i][4] % 2][2],
                            animationData[enemyStates[i][0]][(appearance << 1)
                                    + enemyStates[i][4] % 2][3],
                            false);
                } else {

                    drawSprite(
                            g,
                            tileImages[1],
                            enemyStates[i][1] >> 8,
                            (enemyStates[i][2] >> 8)
                                    - animationData[enemyStates[i][0]][(appearance << 1)
                                            + enemyStates[i][4] % 2][3],
                            animationData[enemyStates[i][0]][(appearance << 1)
                                    + enemyStates[i][4] % 2][0],
                            animationData[enemyStates[i][0]][(appearance << 1)
                                    + enemyStates[i][4] % 2][1],
                            animationData[enemyStates[i][0]][(appearance << 1)
                                    + enemyStates[i][4] % 2][2],
                            animationData[enemyStates[i][0]][(appearance << 1)
                                    + enemyStates[i][4] % 2][3],
                            true);
                }

                if (enemyStates[i][3] == 0) {

                    // Moving left, x drops by 250, just under a pixel per frame. Below zero, x is
                    // clamped to 0 and the enemy turns right.
                    enemyStates[i][1] -= 250;

                    if (enemyStates[i][1] < 0) {
                        enemyStates[i][3] = 1;
                        enemyStates[i][1] = 0;
                    }
                } else {

                    enemyStates[i][1] += 250;

                    // The right edge uses the width of the first frame in the pair. For a 34-pixel
                    // frame, the enemy turns back when x plus 34 passes 176 and is placed at 142
                    // << 8.
                    if ((enemyStates[i][1] >> 8)
                            + animationData[enemyStates[i][0]][(appearance << 1)][2] > screenWidth) {
                        enemyStates[i][3] = 0;
                        enemyStates[i][1] = (screenWidth - animationData[enemyStates[i][0]][(appearance << 1)][2]) << 8;
                    }
                }

                // The enemy also sinks under a pixel per frame while rolling. It leaves this state
                // only when its bottom passes 164 pixels.
                enemyStates[i][2] += 250;

                if (enemyStates[i][2] >> 8 > 164) {

                    enemyStates[i][0] = 6;
                    enemyStates[i][4] = 0;
                    // After rolling, the enemy waits 100 to 109 frames before the next pull-up.
                    enemyStates[i][5] = 100 + Math.abs(random.nextInt() % 10);
                }

                checkEnemyHits(i, 17, 17);

                break;

            case 6: // waiting before pulling up

                drawSprite(
                        g,
                        tileImages[1],
                        enemyStates[i][1] >> 8,
                        (enemyStates[i][2] >> 8)
                                - animationData[enemyStates[i][0]][appearance][3],
                        animationData[enemyStates[i][0]][appearance][0],
                        animationData[enemyStates[i][0]][appearance][1],
                        animationData[enemyStates[i][0]][appearance][2],
                        animationData[enemyStates[i][0]][appearance][3],
                        false);

                drawSprite(
                        g,
                        tileImages[1],
                        (enemyStates[i][1] >> 8)
                                + animationData[enemyStates[i][0]][appearance][2],
                        (enemyStates[i][2] >> 8)
                                - animationData[enemyStates[i][0]][appearance][3],
                        animationData[enemyStates[i][0]][appearance][0],
                        animationData[enemyStates[i][0]][appearance][1],
                        animationData[enemyStates[i][0]][appearance][2],
                        animationData[enemyStates[i][0]][appearance][3],
                        true);

                // When the countdown runs out the enemy goes to pull up. The countdown is not
                // reloaded, because state 4 ends only on height.
                if (enemyStates[i][5] > 0) {
                    enemyStates[i][5]--;
                } else {
                    enemyStates[i][0] = 4;
                    enemyStates[i][4] = 0;
                }

                // The box width is doubled because this state draws both halves.
                checkEnemyHits(i, animationData[enemyStates[i][0]][appearance][2] << 1, animationData[enemyStates[i][0]][appearance][3]);

                break;

            case 7: // releasing

                // The enemy shows the first rolling frame of its look while it releases.
                if (enemyStates[i][3] == 0) {

                    drawSprite(
                            g,
                            tileImages[1],
                            enemyStates[i][1] >> 8,
                            (enemyStates[i][2] >> 8)
                                    - animationData[5][appearance << 1][3],
                            animationData[5][appearance << 1][0],
                            animationData[5][appearance << 1][1],
                            animationData[5][appearance << 1][2],
                            animationData[5][appearance << 1][3],
                            false);
                } else {

                    drawSprite(g, tileImages[1], enemyStates[i][1] >> 8,
                    (enemyStates[i][2] >> 8)
                            - animationData[5][appearance << 1][3],
                    animationData[5][appearance << 1][0],
                    animationData[5][appearance << 1][1],
                    animationData[5][appearance << 1][2],
                    animationData[5][appearance << 1][3],
                    true);
                }

                // spawn an object on frames 8, 4 and 0 of the countdown
                if (enemyStates[i][5] == 0 || enemyStates[i][5] == 4 || enemyStates[i][5] == 8) {

                    // Starting from 12, the countdown hits 8, 4 and 0, so each release drops three
                    // objects.
                    int spawnX;

                    if (enemyStates[i][3] == 0) {

                        // Facing left, the drop point starts 16 pixels right of the enemy's left
                        // edge (countdown 8 times 2 pixels) and moves back toward it. Facing
                        // right, it is mirrored from the right edge of the frame.
                        spawnX = enemyStates[i][1]
                                + ((enemyStates[i][5] << 9));
                    } else {
                        spawnX = enemyStates[i][1]
                                + (animationData[5][appearance << 1][2] << 8)
                                - ((enemyStates[i][5] << 9));
                    }

                    // The drop point is kept inside the screen for an object 11 pixels wide. The
                    // shift binds after the subtraction, so the limit is (176 - 11) << 8.
                    if (spawnX > (screenWidth - (11) << 8)) {
                        spawnX = ((screenWidth - (11)) << 8);
                    }

                    if (spawnX < 0) {
                        spawnX = 0;
                    }

                    // The value passed is 0 when the enemy's x is greater than the player's and 1
                    // otherwise. Facing does not change any of the arguments.
                    if (enemyStates[i][1] > sprites[0][1]) {
                        if (enemyStates[i][3] == 0) {

                            // Objects appear 20 pixels (5120 >> 8) above the enemy's bottom. The
                            // last argument gives 119 for countdown 8, 141 for 4 and 163 for 0;
                            // for countdown 8, (8 / 2 + 1) * 11 is 55, and 175 - 55 - 1 is 119.
                            spawnObject(11, spawnX, enemyStates[i][2] - 5120, 0, 175 - (enemyStates[i][5] / 2 + 1) * 11 - 1);
                        } else {
                            spawnObject(11, spawnX, enemyStates[i][2] - 5120, 0, 175 - (enemyStates[i][5] / 2 + 1) * 11 - 1);
                        }
                    } else {
                        if (enemyStates[i][3] == 0) {

                            spawnObject(11, spawnX, enemyStates[i][2] - 5120, 1, 175 - (enemyStates[i][5] / 2 + 1) * 11 - 1);
                        } else {
                            spawnObject(11, spawnX, enemyStates[i][2] - 5120, 1, 175 - (enemyStates[i][5] / 2 + 1) * 11 - 1);
                        }
                    }
                }

                if (enemyStates[i][5] > 0) {
                    enemyStates[i][5]--;

                } else {
                    // Rolling starts from the last drop position, and its frame counter is reset.
                    enemyStates[i][0] = 5;
                    enemyStates[i][4] = 0;
                }

                break;
            }
        }

    }

    /**
     * Tests enemy id against every sprite of type 0 (the player, judged by the lives handling) or
     * type 1 (a thrown object). The enemy box has its bottom at the enemy's y and spans width by
     * height from its x. Each tested sprite is a 15 by 15 box whose bottom is at its own y.
     */
    public void checkEnemyHits(int id, int width, int height) {
        // check collision with the player and with thrown objects
        for (int i = 0; i < sprites.length; i++) {
            if (sprites[i][0] >= 0 && sprites[i][0] <= 1) {
                if (overlaps(sprites[i][1] >> 8, (sprites[i][2] >> 8) - 15, 15, 15, enemyStates[id][1] >> 8, (enemyStates[id][2] >> 8)
                        - height, width, height)) {
                    // A life is lost only while sprites[0][5] is at most 9 and flag[6] is not
                    // positive. Setting [5] to 13 closes that check, so the enemy can't take a
                    // second life on the following frames.
                    if (sprites[i][0] == 0 && sprites[0][5] <= 9 && flag[6] <= 0) {

                        // player dead
                        lives--;
                        sprites[0][5] = 13;
                        sprites[0][6] = 0;
                        lastHit = level;

                        // sprites[0][9] becomes 8 while lives remain and 16 on the last life. This
                        // matches the floor check in stage.
                        if (lives > 0) {
                            sprites[0][9] = 8;
                        } else {
                            sprites[0][9] = 16;
                        }
                    }

                    // Each thrown object that touches the enemy adds a hit and knocks it into the
                    // dropping state. The object is removed so it is counted only once.
                    if (sprites[i][0] == 1) {
                        enemyStates[id][6]++;
                        enemyStates[id][0] = 3;

                        // The fourth hit sends the enemy up and away instead of down.
                        if (enemyStates[id][6] >= 4) {
                            enemyStates[id][0] = 2;
                        }

                        enemyStates[id][4] = 0;

                        sprites[i][0] = -1; // destroy the object that hit
                    }
                }
            }
        }
    }

    /**
     * Renders the static parts of the stage into a 176 by 143 off-screen image, which stage then
     * copies each frame. It must run after tileImages is loaded. Calling it again reuses the
     * existing image but clears and redraws it.
     */
    public void buildBackground() {
        if (background == null) {
            background = Image.createImage(176, 143);
        }

        // The collector is run before the image resources are loaded, and again at the end, which
        // keeps peak memory low while map.png is held.
        System.gc();

        Graphics g = background.getGraphics();

        // Flush / clear
        g.setColor(0x00000000);
        g.fillRect(0, 0, 176, 143);

        // frame pieces, mirrored on the right half
        drawSprite(g, tileImages[1], 0, 115, 33, 74, 32, 28, false);
        // A 32 by 28 corner piece is drawn at x 0 and mirrored at x 144, so the two copies meet
        // the 176-pixel edges exactly.
        drawSprite(g, tileImages[1], 144, 115, 33, 74, 32, 28, true);

        // The upper frame is built as a left half, 88 pixels wide, then drawn mirrored at x 88.
        // The second row copies only the 45 pixels from x 43.
        drawSprite(g, tileImages[1], 0, 0, 0, 0, 88, 37, false);
        drawSprite(g, tileImages[1], 43, 37, 43, 37, 45, 37, false);
        drawSprite(g, tileImages[1], 88, 0, 0, 0, 88, 37, true);
        drawSprite(g, tileImages[1], 88, 37, 43, 37, 45, 37, true);

        // Load map tiles
        try {
            // A failed load is ignored, leaving map with whatever value it had before.
            map = Image.createImage("/map.png");
        } catch (Exception exception) {
        }

        // Construct default tilemap
        for (int i = 0; i < tileMap.length; i++) {
            for (int j = 0; j < tileMap[i].length; j++) {
                tileMap[i][j] = 0;
            }
        }

        // The bottom row gets four pairs of tiles 73 and 74 in columns 4 to 11. Columns 0 to 3 and
        // 12 to 15 stay at 0, the empty tile.
        for (int i = 0; i < 4; i++) {
            tileMap[12][(i << 1) + 4] = 73;
            tileMap[12][(i << 1) + 5] = 74;
        }

        // Draw the bottom tile row
        for (int i = 0; i < 16; i++) {

            // Each tile is drawn by clipping to its 11-pixel cell and drawing the whole sheet
            // shifted, so only the needed tile shows. Row 12 starts at y 132.
            g.setClip(i * 11, 132, 11, 11);
            g.clipRect(i * 11, 132, 11, 11);

            // The mask reads the byte as 0 to 255, so tile numbers above 127 do not come out
            // negative.
            int tile = tileMap[12][i] & 0xff;

            if (tile != 0) {

                g.setClip(i * 11, 132, 11, 11);
                g.clipRect(i * 11, 132, 11, 11);

                // tile sheet is 14 tiles wide
                if (tile % 14 != 0) {
                    // Tile numbers count from 1 and run 14 to a sheet row, so tile sits at column tile %
                    // 14 - 1, row tile / 14. The sheet is offset so that cell lands in the clip. For
                    // tile = 73, column 2 and row 5 give y = 7 * 11 = 77, and 77 + 5 * 11 = 132.
                    g.drawImage(map, (i - (tile % 14) + 1) * 11, (12 - (tile / 14)) * 11, 0);
                } else {
                    // A multiple of 14 is the last column of the row before. For tile 14, the
                    // sheet is shifted 13 cells left and row 0 lands at y 132.
                    g.drawImage(map, (i - (14) + 1) * 11, (12 - (tile / 14) + 1) * 11, 0);
                }
            }
        }

        // The sheet is dropped once the tiles are drawn, because the finished pixels live in
        // background. big is cleared here as well.
        map = null;
        big = null;

        System.gc();

    }

    /**
     * Draws one frame of the stage and runs its two spawners. bosses[i] holds [0] a count that
     * ends the spawner at 8, [1] how far it has risen in pixels, [2] its state, [3] a timer and
     * [5] its release rate. bosses[0][4] is the vertical offset of the upper background. The
     * spawner states cycle 3, 0, 2, 1, 3 until the count reaches 8, which forces state 4 and
     * finally -1.
     */
    public void stage(Graphics g) {

        // While the offset is negative it grows by one every 5000 ms, so the upper scenery settles
        // one pixel at a time. It stops changing once the offset reaches 0.
        if (System.currentTimeMillis() - starttime > 5000L
                && bosses[0][4] < 0) {

            starttime = System.currentTimeMillis();
            bosses[0][4]++;
        }

        // upper background
        drawSprite(g, background, 0, 32 + bosses[0][4], 0, 0, screenWidth, 75, false);

        // bottom strip
        drawSprite(g, background, 0, 99 + 48, 0, 99 + 16, screenWidth, 28, false);

        // Each side shows one of three frames chosen at random every frame, bottom-aligned at y
        // 175. This gives a flicker.
        int roll =  Math.abs(random.nextInt() % 3);
        drawSprite(g, spriteImages[2], 19, 99 + 76 - spriteFrames[6][roll][3],
                spriteFrames[6][roll][0], spriteFrames[6][roll][1],
                spriteFrames[6][roll][2], spriteFrames[6][roll][3], false);

        roll =  Math.abs(random.nextInt() % 3);
        drawSprite(g, spriteImages[2], 132, 99 + 76 - spriteFrames[6][roll][3],
                spriteFrames[6][roll][0], spriteFrames[6][roll][1],
                spriteFrames[6][roll][2], spriteFrames[6][roll][3], false);

        // occasional one-pixel jitter
        if ( Math.abs(random.nextInt() % 100) < 10) {
            // In about 10% of frames the piece moves by random.nextInt() % 2, which is -1, 0 or 1
            // pixel.
            drawSprite(g, spriteImages[1], 45 + (random.nextInt() % 2), 32, 71,
                    0, 17, 44, false);
        } else {
            drawSprite(g, spriteImages[1], 45, 32, 71, 0, 17, 44, false);
        }

        if (Math.abs(random.nextInt() % 100) < 10) {
            drawSprite(g, spriteImages[1], 130 + (random.nextInt() % 2), 32,
                    71, 0, 17, 44, true);
        } else {
            drawSprite(g, spriteImages[1], 130, 32, 71, 0, 17, 44, true);
        }

        // left and right spawners
        for (int i = 0; i < 2; i++) {
            // Spawner 0 is drawn at x 0 and spawner 1 at x 143, mirrored. The 33-pixel sprite then
            // touches the right edge of the 176-pixel screen.
            switch (bosses[i][2]) {
            case 0: // coming out

                if (i == 0) {
                    drawSprite(g, tileImages[1], 0, 111 - bosses[i][1], 0, 47,
                            33, 55, false);
                } else {
                    drawSprite(g, tileImages[1], 143, 111 - bosses[i][1], 0, 47,
                            33, 55, true);
                }
                
                // The spawner rises one pixel per frame. After six frames it starts releasing with
                // a timer of 30.
                bosses[i][1]++;

                if (bosses[i][1] > 5) {
                    bosses[i][2] = 2;
                    bosses[i][3] = 30;

                    // pick the release rate
                    roll = Math.abs(random.nextInt() % 100);

                    // The rate is 1 with a 10% chance, 2 with 30% and 3 with 60%.
                    if (roll < 10) {
                        bosses[i][5] = 1;
                    } else if (roll < 40) {
                        bosses[i][5] = 2;
                    } else {
                        bosses[i][5] = 3;
                    }
                }

                break;
            case 1: // backing off

                if (i == 0) {
                    drawSprite(g, tileImages[1], 0, 111 - bosses[i][1], 0, 47,
                            33, 55, false);
                } else {
                    drawSprite(g, tileImages[1], 143, 111 - bosses[i][1], 0, 47,
                            33, 55, true);
                }

                // The spawner sinks one pixel per frame. At 0 it stays hidden for 70 frames.
                bosses[i][1]--;

                if (bosses[i][1] <= 0) {
                    bosses[i][2] = 3;
                    bosses[i][3] = 70;
                }

                break;
            case 2: // releasing


                if (i == 0) {
                    drawSprite(g, tileImages[1], 0, 111 - bosses[i][1], 0, 47, 33, 55, false);
                } else {
                    drawSprite(g, tileImages[1], 143, 111 - bosses[i][1], 0, 47, 33, 55, true);
                }

                // The state changes to 1 before the release check below, so a release on the
                // timer's last value still happens in this frame.
                bosses[i][3]--;

                if (bosses[i][3] <= 0) {
                    bosses[i][2] = 1;
                }

                // Release into the first free slot
                if (bosses[i][3] % (30 / (bosses[i][5])) == 0) {

                    // The timer counts 29 down to 0 and releases when it divides by 30 / rate.
                    // Rate 1 releases once at 0, rate 2 at 15 and 0, and rate 3 at 20, 10 and 0.
                    // Slot 0 is skipped because it is the player. A release is lost when no slot
                    // has a negative type.
                    for (int j = 1; j < sprites.length; j++) {
                        if (sprites[j][0] < 0) {

                            sprites[j][0] = 14;

                            if (i == 0) // left
                            {
                                // The left spawner's sprite starts at 32 pixels with facing 1. The
                                // right one starts at 32256, which is 126 << 8, with facing 0.
                                sprites[j][1] = (32) << 8;
                                sprites[j][3] = 1;
                            } else {
                                sprites[j][1] = 32256;
                                sprites[j][3] = 0;
                            }

                            // Released sprites start at y 145 pixels with counters cleared. [7]
                            // and [10] both get the same speed.
                            sprites[j][2] = 145 << 8;
                            sprites[j][4] = 0;
                            sprites[j][5] = 0;
                            sprites[j][6] = 0;

                            // speeds
                            roll = Math.abs(random.nextInt() % 30);

                            // Speeds 400, 300 and 200 each have a one-in-three chance.
                            if (roll < 10) {
                                sprites[j][7] = 400;
                                sprites[j][10] = 400;
                            } else if (roll < 20) {
                                sprites[j][7] = 300;
                                sprites[j][10] = 300;
                            } else {
                                sprites[j][7] = 200;
                                sprites[j][10] = 200;
                            }

                            sprites[j][8] = 0;
                            sprites[j][9] = 0;

                            roll = Math.abs(random.nextInt() % 100);

                            // The variant in [11] is 0, 1 or 2 at 10% each, 3 at 30%, 4 at 15% and
                            // 5 at 25%.
                            if (roll < 10) {
                                sprites[j][11] = 0;
                            } else if (roll < 20) {
                                sprites[j][11] = 1;
                            } else if (roll < 30) {
                                sprites[j][11] = 2;
                            } else if (roll < 60) {
                                sprites[j][11] = 3;
                            } else if (roll < 75) {
                                sprites[j][11] = 4;
                            } else {
                                sprites[j][11] = 5;
                            }

                            // This break leaves only the slot loop, so each release fills at most
                            // one slot.
                            break;
                        }
                    }
                }

                break;
            // While hidden, the spawner sits at its lowest position and waits out the 70-frame
            // timer before coming out again.
            case 3: // hidden

                if (i == 0) {
                    drawSprite(g, tileImages[1], 0, 111, 0, 47, 33, 55, false);
                } else {
                    drawSprite(g, tileImages[1], 143, 111, 0, 47, 33, 55, true);
                }

                bosses[i][3]--;

                if (bosses[i][3] <= 0) {
                    bosses[i][2] = 0;
                }

                break;
            case 4: // defeated, rising away

                if (i == 0) {
                    drawSprite(g, tileImages[1], 0, 111 - bosses[i][1], 0, 47,
                            33, 55, false);
                } else {
                    drawSprite(g, tileImages[1], 143, 111 - bosses[i][1], 0, 47,
                            33, 55, true);
                }

                // A defeated spawner rises two pixels per frame and is set to -1 at 71 or more. No
                // case matches -1, so it is no longer drawn.
                bosses[i][1] += 2;

                if (bosses[i][1] >= 71) {
                    bosses[i][2] = -1;
                }

                break;
            }

            // Markers are drawn only while the count is below 8. A count of at most 7 gives at
            // most three markers, j being 0 to 2, which is the width of each byte2 row. Each
            // marker is 15 pixels below the one before and moves with the spawner.
            for (int j = 0; j < bosses[i][0] >> 1; j++) {

                if (bosses[i][0] < 8) {

                    byte2[i][j]++;

                    if (byte2[i][j] >= 3) {
                        byte2[i][j] = 0;
                    }

                    if (i == 0) {
                        drawSprite(g, spriteImages[1], 8, 111 - bosses[i][1] + (j * 15), frameRects[byte2[i][j] + 13][0], frameRects[byte2[i][j] + 13][1], frameRects[byte2[i][j] + 13][2], frameRects[byte2[i][j] + 13][3], false);
                    } else {
                        drawSprite(g, spriteImages[1], 158, 111 - bosses[i][1] + (j * 15), frameRects[byte2[i][j] + 13][0], frameRects[byte2[i][j] + 13][1], frameRects[byte2[i][j] + 13][2], frameRects[byte2[i][j] + 13][3], false);
                    }
                }
            }

            // This runs every frame, so a spawner with a count of 8 or more stays in state 4 until
            // it reaches -1.
            if (bosses[i][0] >= 8 && bosses[i][2] != -1) {
                bosses[i][2] = 4;
            }
        }


        // Player on the floor outside the middle area
        if ((sprites[0][2] >> 8) >= 163
                && ((sprites[0][1] >> 8) < 33
                        || ((sprites[0][1] >> 8) + 15) > 132)) {

            // A player already in the dying state (13) does not lose another life while still on
            // the floor.
            if (sprites[0][5] == 13) {
                return;
            }

            // The floor is deadly only left of x 33 or where the player's right edge passes 132.
            // Unlike an enemy hit, flag[6] does not protect the player here.
            lives--;
            lastHit = level;

            sprites[0][5] = 13;
            sprites[0][6] = 0;

            if (lives > 0) {
                sprites[0][9] = 8;
            } else {
                sprites[0][9] = 16;
            }
        }

    }

    /**
     * Sets up timers and bonus slots. clocks[6] is raised to at least 10 and never lowered.
     */
    public void resetState() {

        if (clocks[6] < 10) {
            clocks[6] = 10;
        }

        clocks[3] = -1;

        // Only bonus slots whose type is exactly 0 are freed (set to -1); other slots keep their
        // contents.
        for (int i = 0; i < bonusItem.length; i++) {
            if (bonusItem[i][0] == 0) {
                bonusItem[i][0] = -1;
            }
        }

    }
}
