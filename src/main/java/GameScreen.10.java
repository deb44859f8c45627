/*
 * Steps enemy behaviour and a boss encounter on a full-screen canvas, one tick at a time. Every
 * moving object lives in a row of sprites, with positions in 8.8 fixed point so that value >> 8 is
 * the pixel. updateWalker and updateFlyer each advance one row as a state machine keyed on its
 * state field, using frameData rectangles for sizes and speeds for per-type velocity. renderBoss
 * both advances the boss's phase machine in bossState and draws it, then resolves contacts between
 * the boss and sprite rows of type 0 and 1 and draws damage sparkles. spawnObject fills free rows,
 * and loadFrames fills the frameData entries for types 0 to 2.
 */
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends FullCanvas implements Runnable {
    public SnowBros game;
    public boolean running = true;
    public Random random = new Random();
    /**
     * Millisecond timestamp compared with System.currentTimeMillis in renderBoss; the boss stays
     * hidden until 4000 ms after it.
     */
    public long startTime;
    public Image[] spriteImages;
    public Image[] enemyImages;
    public Image[] tileImages;
    public int stage;
    /**
     * Passed to spawnBonus whenever a finished walker or flyer is removed.
     */
    public int bonusKind;
    /**
     * The flyer wall bounce tests against the literal 176, the same value as this width.
     */
    public int screenWidth = 176;
    public int screenHeight = 208;
    public int tick;
    /**
     * Decremented in renderBoss on each damaging boss contact; reaching 0 selects 16 instead of 8
     * for the player's [9].
     */
    public int lives;
    // Per slot: [0] type, [1] x and [2] y in 8.8 fixed point, [3] direction, [5] state, [6] frame
    public int[][] sprites;
    /**
     * Only index 6 is read here, as a guard: boss contact hurts the player only while flags[6] <=
     * 0.
     */
    public int[] flags = new int[8];
    /**
     * Row 0 holds one animation frame, 0 to 2, per boss damage sparkle, wrapped in renderBoss.
     */
    public byte[][] sparkleFrames = new byte[2][3];
    /**
     * Each shot: [0] x and [1] y in 8.8 fixed point, [2] a frame counter taken mod 2; a negative x
     * marks the shot inactive.
     */
    public int[][] shots = new int[10][5];
    /**
     * [0] phase (-1 waiting, 0 descend, 1 looping animation, 2 rise, 3 and 4 after eight hits),
     * [1] x and [2] y in 8.8 with y at the bottom edge, [3] landing row, [4] rise target row where
     * 82 marks a full climb, [5] target x, [6] drift flag, [7] minions still to release, [8]
     * frame, [9] repeat counter, [10] hits taken.
     */
    public int[] bossState;
    public int hoverIndex = -1;
    public int lastScoreMilestone = 0;
    public int level;
    // Source rectangles per sprite type, state and frame: {x, y, width, height}
    public byte[][][][] frameData = new byte[15][][][];
    /**
     * Boss rectangles per phase and frame in the same {x, y, width, height} layout; renderBoss
     * indexes it by bossState[0] and bossState[8].
     */
    public byte[][][] bossFrames;
    /**
     * Per-type step in 1/256 pixel per tick, indexed by sprite type: 450 moves a type 0 walker
     * about 1.76 px; entry 13 doubles as the constant fall speed a flyer starts with.
     */
    public int[] speeds = {450, 1500, 150, 500, 500, 500, 550, 500, 500, 500, 400, 450, 500, 400, 300};
    /**
     * Rectangles by bullet kind and frame; renderBoss uses only kind 0, choosing frame shots[i][2]
     * % 2 for the hit box size.
     */
    public byte[][][] bulletFrames = {{{0, 0, 3, 7}, {3, 0, 3, 7}}, {{6, 0, 9, 9}, {15, 0, 9, 9}}};
    /**
     * Tick at which the player was last hurt by the boss.
     */
    public int hitTick;

    /**
     * Advances one ground enemy a single tick by its state [5]; transitions reset frame [6] to 0
     * and usually set [9], and several checks in state 0 may fire in the same tick, with the last
     * assignment winning.
     */
    public void updateWalker(int n) {
        switch (sprites[n][5]) {
            case 0:
                // Compares pixel rows with the player in row 0: a larger y means the walker is
                // lower on screen, so it jumps up toward the player when canJump allows.
                if (sprites[n][2] >> 8 > sprites[0][2] >> 8 && canJump(n)) {
                    sprites[n][5] = 1;
                    sprites[n][6] = 0;
                    sprites[n][9] = 7;
                }
                // On the same pixel row as the player, state 6 replaces any jump chosen above.
                if (sprites[n][2] >> 8 == sprites[0][2] >> 8) {
                    sprites[n][5] = 6;
                    sprites[n][6] = 0;
                    sprites[n][9] = 7;
                }
                // Direction 0 walks left; a blocked move becomes a leap (state 5) if canLeap
                // allows, otherwise a turn (state 4).
                if (sprites[n][3] == 0) {
                    if (!moveLeft(n, speeds[sprites[n][0]])) {
                        if (canLeap(n)) {
                            sprites[n][5] = 5;
                            sprites[n][6] = 0;
                            sprites[n][9] = 8;
                        } else {
                            sprites[n][5] = 4;
                            sprites[n][6] = 0;
                            sprites[n][9] = 4;
                        }
                    }
                } else if (!moveRight(n, speeds[sprites[n][0]])) {
                    if (canLeap(n)) {
                        sprites[n][5] = 5;
                        sprites[n][6] = 0;
                        sprites[n][9] = 8;
                    } else {
                        sprites[n][5] = 4;
                        sprites[n][6] = 0;
                        sprites[n][9] = 4;
                    }
                }
                // Checked last so that losing ground overrides every choice made above; [7] = 500
                // is the starting fall speed passed to fallY.
                if (isFalling(n)) {
                    sprites[n][5] = 2;
                    sprites[n][7] = 500;
                    sprites[n][6] = 0;
                }
                break;
            case 1:
                // Rises 765/256, just under 3 px, per tick while setAnimation runs toward state 2.
                sprites[n][2] -= 765;
                setAnimation(n, 2, 0, false);
                break;
            case 2:
                if (isFalling(n)) {
                    // fallY receives the fixed-point x and y, the constant 15 and the current
                    // speed; adding 20 each tick accelerates the fall, e.g. 500, 520, 540.
                    sprites[n][2] = fallY(sprites[n][1], sprites[n][2], 15, sprites[n][7]);
                    sprites[n][7] += 20;
                    // Fell below the bottom of the screen: wrap to the top
                    if ((sprites[n][2] >> 8) - 32 - frameData[sprites[n][0]][sprites[n][5]][sprites[n][6]][3] > 143) {
                        // 8192 is 32 << 8, so the walker reappears at pixel row 32; the test
                        // subtracts the 32-pixel top margin and the frame height before comparing
                        // with 143.
                        sprites[n][2] = 8192;
                    }
                    break;
                }
                // Ground reached: back to walking.
                sprites[n][5] = 0;
                sprites[n][6] = 0;
                break;
            case 3:
                // Waits out the countdown in [8], still falling with gravity meanwhile, then
                // returns to walking.
                if (sprites[n][8] > 0) {
                    sprites[n][8]--;
                } else {
                    sprites[n][5] = 0;
                    sprites[n][6] = 0;
                }
                if (isFalling(n)) {
                    sprites[n][2] = fallY(sprites[n][1], sprites[n][2], 15, sprites[n][7]);
                    sprites[n][7] += 20;
                    if ((sprites[n][2] >> 8) - 32 - frameData[sprites[n][0]][sprites[n][5]][sprites[n][6]][3] > 143) {
                        sprites[n][2] = 8192;
                    }
                }
                break;
            case 4:
                // After turnAround, walking resumes next tick in the new direction.
                turnAround(n);
                sprites[n][5] = 0;
                sprites[n][6] = 0;
                break;
            case 5:
                // Leap arc: the same 765 lift as a jump plus 200/256 px sideways in the facing
                // direction each tick.
                sprites[n][2] -= 765;
                setAnimation(n, 2, 0, false);
                if (sprites[n][3] == 0) {
                    sprites[n][1] -= 200;
                    break;
                }
                sprites[n][1] += 200;
                break;
            case 6:
                setAnimation(n, 7, 0, false);
                break;
            case 7:
                if (sprites[n][3] == 0) {
                    // Double speed via << 1, e.g. 900 for type 0; hitting a wall turns around
                    // instead of leaping.
                    if (!moveLeft(n, speeds[sprites[n][0]] << 1)) {
                        sprites[n][5] = 4;
                        sprites[n][6] = 0;
                        sprites[n][9] = 4;
                    }
                    break;
                }
                if (!moveRight(n, speeds[sprites[n][0]] << 1)) {
                    sprites[n][5] = 4;
                    sprites[n][6] = 0;
                    sprites[n][9] = 4;
                }
                break;
            case 8:
                animateTo(n, 9);
                break;
            case 9:
                // Once the last frame of this state's animation is shown, each tick has roughly a
                // one-in-five chance (|nextInt % 100| in 80..99) to free the row and drop a bonus
                // 15 px above the walker's y.
                if (sprites[n][6] >= frameData[sprites[n][0]][sprites[n][5]].length - 1 && Math.abs(random.nextInt() % 100) >= 80) {
                    sprites[n][0] = -1;
                    spawnBonus(sprites[n][1] >> 8, (sprites[n][2] >> 8) - 15, bonusKind);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Advances one flying enemy a tick: it idles, bounces around the play field until its budget
     * or bounce count runs out, then drops to the ground and idles again.
     */
    public void updateFlyer(int n) {
        switch (sprites[n][5]) {
            case 0:
                // About a 5% chance per tick to take off; [10] counts bounces, [7] = 0 starts
                // moving up, and [11] allows 80 ticks of flight.
                if (Math.abs(random.nextInt() % 100) < 5) {
                    sprites[n][5] = 1;
                    sprites[n][10] = 0;
                    sprites[n][7] = 0;
                    sprites[n][11] = 80;
                    sprites[n][6] = 0;
                }
                break;
            case 1:
                // The budget counts down from 80 and reaches exactly 0, which the check below
                // tests with != 0.
                sprites[n][11]--;
                // Bounce off the side walls
                if (sprites[n][3] == 1) {
                    sprites[n][1] += speeds[sprites[n][0]];
                    if ((sprites[n][1] >> 8) + frameData[sprites[n][0]][sprites[n][5]][sprites[n][6]][2] >= 176) {
                        // Shift binds looser than minus, so this is (176 - width) << 8, putting
                        // the right edge on pixel 176.
                        sprites[n][1] = 176 - frameData[sprites[n][0]][sprites[n][5]][sprites[n][6]][2] << 8;
                        sprites[n][3] = 0;
                        sprites[n][10]++;
                    }
                } else {
                    sprites[n][1] -= speeds[sprites[n][0]];
                    if (sprites[n][1] < 0) {
                        sprites[n][1] = 0;
                        sprites[n][3] = 1;
                        sprites[n][10]++;
                    }
                }
                // Bounce off the top and bottom of the play field
                if (sprites[n][7] == 0) {
                    sprites[n][2] -= speeds[sprites[n][0]];
                    if (sprites[n][2] >> 8 <= 32 + frameData[sprites[n][0]][sprites[n][5]][sprites[n][6]][3]) {
                        // Likewise (32 + height) << 8: the top edge rests on pixel row 32.
                        sprites[n][2] = 32 + frameData[sprites[n][0]][sprites[n][5]][sprites[n][6]][3] << 8;
                        sprites[n][7] = 1;
                        sprites[n][10]++;
                    }
                } else {
                    sprites[n][2] += speeds[sprites[n][0]];
                    if (sprites[n][2] >> 8 > 164) {
                        // 41984 is 164 << 8, the lowest row a flyer may occupy.
                        sprites[n][2] = 41984;
                        sprites[n][7] = 0;
                        sprites[n][10]++;
                    }
                }
                // Flight ends after 80 ticks or at the third bounce, where a corner hit counts
                // twice; the drop then starts at speeds[13].
                if (sprites[n][11] != 0 && sprites[n][10] < 3) {
                    break;
                }
                sprites[n][5] = 2;
                sprites[n][6] = 0;
                sprites[n][7] = speeds[13];
                break;
            case 2:
                if (sprites[n][3] == 1) {
                    // Drifts at half speed while dropping; unlike a walker, the fall speed in [7]
                    // is not increased here.
                    moveRight(n, speeds[sprites[n][0]] >> 1);
                } else {
                    moveLeft(n, speeds[sprites[n][0]] >> 1);
                }
                if (isFalling(n)) {
                    sprites[n][2] = fallY(sprites[n][1], sprites[n][2], 15, sprites[n][7]);
                    if ((sprites[n][2] >> 8) - 32 - frameData[sprites[n][0]][sprites[n][5]][sprites[n][6]][3] > 143) {
                        sprites[n][2] = 8192;
                    }
                    break;
                }
                sprites[n][5] = 0;
                sprites[n][6] = 0;
                break;
            case 3:
                // Counts down [8] and then drops; if already in the air it falls with gravity
                // meanwhile.
                if (sprites[n][8] > 0) {
                    sprites[n][8]--;
                } else {
                    sprites[n][5] = 2;
                    sprites[n][6] = 0;
                    sprites[n][7] = speeds[13];
                }
                if (isFalling(n)) {
                    sprites[n][2] = fallY(sprites[n][1], sprites[n][2], 15, sprites[n][7]);
                    sprites[n][7] += 20;
                    if ((sprites[n][2] >> 8) - 32 - frameData[sprites[n][0]][sprites[n][5]][sprites[n][6]][3] > 143) {
                        sprites[n][2] = 8192;
                    }
                }
                break;
            case 4:
                animateTo(n, 5);
                break;
            case 5:
                // Same removal rule as the walker's final state.
                if (sprites[n][6] >= frameData[sprites[n][0]][sprites[n][5]].length - 1 && Math.abs(random.nextInt() % 100) >= 80) {
                    sprites[n][0] = -1;
                    spawnBonus(sprites[n][1] >> 8, (sprites[n][2] >> 8) - 15, bonusKind);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Fills frameData for sprite types 0 to 2; each innermost {x, y, width, height} is a source
     * rectangle indexed as frameData[type][state][frame], and the frame count per state sets how
     * long that animation runs. Byte entries keep every value within 0..127.
     */
    public void loadFrames() {
        frameData[0] = new byte[][][]{{{32, 18, 15, 18}},
                {{0, 57, 13, 18}, {85, 38, 14, 18}, {15, 57, 15, 18}, {85, 38, 14, 18}},
                {{17, 18, 14, 18}, {17, 18, 14, 18}, {0, 18, 15, 18}, {0, 18, 15, 18}},
                {{0, 0, 17, 18}, {17, 0, 15, 16}, {32, 0, 16, 15}, {48, 0, 15, 18}, {63, 0, 17, 18}, {80, 0, 18, 15},
                {33, 37, 16, 20}, {33, 37, 16, 20}, {33, 37, 16, 20}}, {{33, 37, 16, 20}},
                {{0, 37, 16, 20}, {0, 37, 16, 20}, {0, 37, 16, 20}, {0, 37, 16, 20}, {16, 37, 17, 20}, {16, 37, 17, 20},
                {16, 37, 17, 20}, {16, 37, 17, 20}},
                {{32, 18, 15, 18}, {32, 18, 15, 18}, {65, 18, 17, 20}, {65, 18, 17, 20}, {64, 38, 21, 18},
                {64, 38, 21, 18}},
                {{0, 57, 13, 18}, {85, 38, 14, 18}, {15, 57, 15, 18}, {85, 38, 14, 18}, {65, 18, 17, 20},
                {64, 38, 21, 18}}, {{17, 18, 14, 18}, {17, 18, 14, 18}, {0, 18, 15, 18}, {0, 18, 15, 18}},
                {{33, 37, 16, 20}, {33, 37, 16, 20}, {33, 37, 16, 20}, {33, 37, 16, 20}, {30, 57, 21, 20},
                {30, 57, 21, 20}}, {{47, 18, 18, 15}}, {{40, 77, 30, 29}}, {{0, 77, 40, 32}},
                {{82, 18, 21, 17}, {71, 86, 19, 12}, {71, 99, 19, 10}}, {{49, 37, 15, 20}}};
        frameData[1] = new byte[][][]{{{52, 0, 19, 19}, {25, 61, 19, 19}},
                {{31, 18, 19, 19}, {51, 19, 19, 19}, {44, 61, 19, 19}},
                {{43, 49, 18, 12}, {23, 48, 19, 13}, {69, 44, 19, 18}, {52, 0, 19, 19}}};
        frameData[2] = new byte[][][]{{{0, 19, 11, 17}}, {{0, 9, 11, 10}, {11, 9, 10, 11}}, {{11, 9, 10, 11}},
                {{11, 9, 10, 11}}, {{0, 19, 11, 17}}};
    }

    /**
     * Claims the first free row from 1 upward (type < 0) and initialises it for type 11 or 6; any
     * other type, or no free row, leaves sprites unchanged. Row 0 is never used.
     */
    public void spawnObject(int type, int x, int y, int direction, int targetY) {
        for(int n = 1; n < this.sprites.length; n++) {
            if(this.sprites[n][0] < 0) {
                // Type 11 takes the caller's fixed-point x, y and direction, starts in state 0
                // with fall speed 500, and stores targetY in [10].
                if(type == 11) {
                    this.sprites[n][0] = 11;
                    this.sprites[n][1] = x;
                    this.sprites[n][2] = y;
                    this.sprites[n][3] = direction;
                    this.sprites[n][4] = 0;
                    this.sprites[n][5] = 0;
                    this.sprites[n][6] = 0;
                    this.sprites[n][8] = 0;
                    this.sprites[n][7] = 500;
                    this.sprites[n][10] = targetY;
                    break;
                }
                else {
                    // Spawned just above the boss
                    if(type == 6) {
                        this.sprites[n][0] = 6;
                        this.sprites[n][1] = this.bossState[1];
                        // 10240 is 40 << 8, placing the new row 40 px above the boss's bottom
                        // edge.
                        this.sprites[n][2] = this.bossState[2] - 10240;
                        // Random direction 0 or 1.
                        this.sprites[n][3] = Math.abs(this.random.nextInt() % 2);
                        this.sprites[n][4] = 0;
                        this.sprites[n][5] = 3;
                        this.sprites[n][6] = 0;
                        this.sprites[n][8] = 0;
                        this.sprites[n][7] = 500;
                        // [10] becomes 32 + 22 times (2..5) minus 1: one of 75, 97, 119 or 141,
                        // e.g. a random 0 gives 32 + 44 - 1 = 75.
                        this.sprites[n][10] = 32 + ((Math.abs(this.random.nextInt() % 4) + 2) << 1) * 11 - 1;
                        // [11] is a random 5..92; the row starts in state 3 with [8] = 0.
                        this.sprites[n][11] = Math.abs(this.random.nextInt() % 88) + 5;
                        break;
                    }
                }
            }
        }
    }

    /**
     * Steps the boss's phase machine once, draws it anchored at its bottom edge, applies contacts
     * with the player and type 1 rows, then draws up to three sparkles. Phase 0 descends and
     * drifts, 2 rises, 1 loops an animation, and after eight hits phases 3 and 4 take over.
     */
    public void renderBoss(Graphics graphics) {
        switch (bossState[0]) {
            case -1:
                // Boss enters four seconds after the start
                if (4000L < System.currentTimeMillis() - startTime) {
                    bossState[0] = 0;
                    // 33280 is 130 << 8, so the boss starts at pixel x 130 with target x 130, at y
                    // 0, descending to row 109 at the fast rate because [4] is 82.
                    bossState[1] = 33280;
                    bossState[5] = 130;
                    bossState[2] = 0;
                    bossState[4] = 82;
                    bossState[7] = 0;
                    bossState[9] = 0;
                    bossState[3] = 109;
                    bossState[6] = 1;
                    bossState[10] = 0;
                }
                // Nothing is drawn while waiting.
                return;
            case 0:
                // While minions remain in [7], roughly one tick in three releases a type 6 row
                // above the boss.
                if (bossState[7] > 0 && Math.abs(random.nextInt() % 3) == 0) {
                    bossState[7]--;
                    spawnObject(6, 0, 0, 0, 0);
                }
                if (bossState[2] >> 8 < bossState[3]) {
                    if (bossState[4] == 82) {
                        // Drops 1000/256, about 3.9 px a tick, after a full climb to 82, otherwise
                        // half that after a short hop.
                        bossState[2] += 1000;
                    } else {
                        bossState[2] += 500;
                    }
                    if (bossState[2] >> 8 >= bossState[3]) {
                        // Snap to the landing row so the equality tests on 164 below can match.
                        bossState[2] = bossState[3] << 8;
                        if (bossState[4] == 82) {
                            // After a full climb the boss picks, about evenly, the looping
                            // animation (phase 1) or a series of hops (phase 2 with [4] 4 px above
                            // the landing row); both start [9] at 6.
                            if (Math.abs(random.nextInt() % 100) <= 50) {
                                bossState[0] = 1;
                                bossState[9] = 6;
                            } else {
                                bossState[0] = 2;
                                bossState[8] = 0;
                                bossState[9] = 6;
                                bossState[7] = 0;
                                bossState[4] = (bossState[2] >> 8) - 4;
                            }
                        } else if (bossState[9] >= 0) {
                            bossState[8] = 0;
                            bossState[0] = 2;
                            bossState[9]--;
                        } else {
                            // Series over: climb back to row 82, queue three minions, and switch
                            // the landing row between 109 and 164.
                            bossState[0] = 2;
                            bossState[8] = 0;
                            bossState[4] = 82;
                            bossState[7] = 3;
                            if (bossState[3] == 109) {
                                bossState[3] = 164;
                            } else {
                                bossState[3] = 109;
                            }
                            // Horizontal drift changes only when landing on row 164: left by 9 px
                            // while [6] is 1 and x is past 110, otherwise right by 9 px until the
                            // target reaches 130, which turns it back. From 130 the targets run
                            // 121, 112, 103, 112, 121, 130.
                            if (bossState[6] == 1 && bossState[1] >> 8 > 110) {
                                if (bossState[2] >> 8 == 164) {
                                    bossState[5] = (bossState[1] >> 8) - 9;
                                }
                            } else {
                                bossState[6] = 0;
                                if (bossState[2] >> 8 == 164) {
                                    bossState[5] = (bossState[1] >> 8) + 9;
                                }
                                if (bossState[5] >= 130) {
                                    bossState[6] = 1;
                                }
                            }
                        }
                        // Eight or more hits override whatever was chosen above and start the end
                        // sequence in phase 3 with [9] = 10.
                        if (bossState[10] >= 8) {
                            bossState[0] = 3;
                            bossState[9] = 10;
                            bossState[8] = 0;
                        }
                    }
                }
                // Move horizontally towards the target x
                if (bossState[1] >> 8 > bossState[5]) {
                    // 683/256 is about 2.7 px per tick; overshoot is clamped to the target, and
                    // when already there the step right is clamped straight back.
                    bossState[1] -= 683;
                    if (bossState[1] >> 8 < bossState[5]) {
                        bossState[1] = bossState[5] << 8;
                    }
                    break;
                }
                bossState[1] += 683;
                if (bossState[1] >> 8 > bossState[5]) {
                    bossState[1] = bossState[5] << 8;
                }
                break;
            case 1:
                // Loops frames 0 to length-2 of bossFrames[1], repeating while [9] counts down
                // from 6 (seven loops), then leaves exactly as a finished hop series does.
                bossState[8]++;
                if (bossState[8] >= bossFrames[1].length - 1) {
                    if (bossState[9] >= 0) {
                        bossState[8] = 0;
                        bossState[9]--;
                        break;
                    }
                    bossState[0] = 2;
                    bossState[8] = 0;
                    bossState[4] = 82;
                    bossState[7] = 3;
                    if (bossState[3] == 109) {
                        bossState[3] = 164;
                    } else {
                        bossState[3] = 109;
                    }
                    if (bossState[6] == 1 && bossState[1] >> 8 > 110) {
                        if (bossState[2] >> 8 == 164) {
                            bossState[5] = (bossState[1] >> 8) - 9;
                        }
                        break;
                    }
                    bossState[6] = 0;
                    if (bossState[2] >> 8 == 164) {
                        bossState[5] = (bossState[1] >> 8) + 9;
                    }
                    if (bossState[5] >= 130) {
                        bossState[6] = 1;
                    }
                }
                break;
            case 2:
                // Rises at the same two rates as the descent until reaching [4], then phase 0
                // carries it down to [3].
                if (bossState[2] >> 8 > bossState[4]) {
                    if (bossState[4] == 82) {
                        bossState[2] -= 1000;
                        break;
                    }
                    bossState[2] -= 500;
                    break;
                }
                bossState[0] = 0;
                bossState[8] = 0;
                break;
            case 3:
                // [9] counts 10 down to -1, holding frame 0 for eleven ticks before phase 4.
                if (bossState[9] >= 0) {
                    bossState[8] = 0;
                    bossState[9]--;
                    break;
                }
                bossState[0] = 4;
                bossState[8] = 0;
                break;
            case 4:
                {
                    // Animate only while a shot is hitting the boss
                    int i;
                    // i stays below shots.length only if the loop broke on a hit; the hit box is
                    // 54 by 21 px above the boss's bottom edge.
                    for (i = 0; i < shots.length; i++) {
                        if (shots[i][0] >= 0 && overlaps(bossState[1] >> 8, (bossState[2] >> 8) - 21, 54, 21, shots[i][0] >> 8, shots[i][1] >> 8,
                                bulletFrames[0][shots[i][2] % 2][2], bulletFrames[0][shots[i][2] % 2][3])) {
                            bossState[8]++;
                            break;
                        }
                    }
                    // No overlapping shot: back to the first frame.
                    if (i == shots.length) {
                        bossState[8] = 0;
                    }
                    if (bossState[8] >= bossFrames[4].length) {
                        bossState[8] = 0;
                    }
                    break;
                }
            default:
                break;
        }
        // Within 5 px of the landing row in phase 0, the first frame of phase 1 is drawn instead
        // of a phase 0 frame.
        if (bossState[0] == 0 && Math.abs((bossState[2] >> 8) - bossState[3]) < 5) {
            drawSprite(graphics, enemyImages[1], bossState[1] >> 8, (bossState[2] >> 8) - bossFrames[1][0][3], bossFrames[1][0][0], bossFrames[1][0][1], bossFrames[1][0][2],
                    bossFrames[1][0][3], false);
        } else {
            drawSprite(graphics, enemyImages[1], bossState[1] >> 8, (bossState[2] >> 8) - bossFrames[bossState[0]][bossState[8]][3], bossFrames[bossState[0]][bossState[8]][0],
                    bossFrames[bossState[0]][bossState[8]][1], bossFrames[bossState[0]][bossState[8]][2], bossFrames[bossState[0]][bossState[8]][3], false);
        }
        // Contact boxes: 15 by 15 px above each sprite's y and 35 by 35 px above the boss's; only
        // types 0 and 1 are tested.
        for (int i = 0; i < sprites.length; i++) {
            if (sprites[i][0] >= 0 && sprites[i][0] <= 1
                    && overlaps(sprites[i][1] >> 8, (sprites[i][2] >> 8) - 15, 15, 15, bossState[1] >> 8, (bossState[2] >> 8) - 35, 35, 35)) {
                // Player touched the boss
                if (sprites[i][0] == 0 && sprites[0][5] <= 9 && flags[6] <= 0 && bossState[0] < 3) {
                    // Damage needs player state <= 9, flags[6] <= 0 and a phase before 3; the
                    // player enters state 13, and [9] becomes 16 instead of 8 when no lives are
                    // left.
                    lives--;
                    sprites[0][5] = 13;
                    sprites[0][6] = 0;
                    hitTick = this.tick;
                    if (lives > 0) {
                        sprites[0][9] = 8;
                    } else {
                        sprites[0][9] = 16;
                    }
                }
                // Each type 1 contact before phase 3 counts a hit and frees that row; the eighth
                // sends the boss down to row 166 in phase 0, where the hit check after landing
                // switches it to phase 3.
                if (sprites[i][0] == 1 && bossState[0] < 3) {
                    bossState[10]++;
                    if (bossState[10] >= 8 && bossState[0] < 3) {
                        bossState[0] = 0;
                        bossState[9] = 10;
                        bossState[3] = 166;
                        bossState[8] = 0;
                    }
                    sprites[i][0] = -1;
                }
            }
        }
        // One sparkle per two hits, capped at three, e.g. 5 hits give 2. Frames cycle 0, 1, 2 and
        // pick entries 13 to 15 of frameRects; they advance every call but are drawn only in
        // phases 0 to 2, with offsets that differ for phase 1.
        for (int i = 0; i < bossState[10] >> 1 && i < 3; i++) {
            sparkleFrames[0][i]++;
            if (sparkleFrames[0][i] >= 3) {
                sparkleFrames[0][i] = 0;
            }
            if (bossState[0] == 1) {
                byte[][] offsets = {{23, -48}, {30, -36}, {27, -24}};
                drawSprite(graphics, spriteImages[1], (bossState[1] >> 8) + offsets[i][0], (bossState[2] >> 8) + offsets[i][1], frameRects[sparkleFrames[0][i] + 13][0],
                        frameRects[sparkleFrames[0][i] + 13][1], frameRects[sparkleFrames[0][i] + 13][2], frameRects[sparkleFrames[0][i] + 13][3], false);
            }
            if (bossState[0] == 2 || bossState[0] == 0) {
                byte[][] offsets = {{25, -63}, {31, -51}, {26, -35}};
                drawSprite(graphics, spriteImages[1], (bossState[1] >> 8) + offsets[i][0], (bossState[2] >> 8) + offsets[i][1], frameRects[sparkleFrames[0][i] + 13][0],
                        frameRects[sparkleFrames[0][i] + 13][1], frameRects[sparkleFrames[0][i] + 13][2], frameRects[sparkleFrames[0][i] + 13][3], false);
            }
        }
    }
}
