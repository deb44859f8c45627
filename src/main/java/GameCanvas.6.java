/*
 * Draws, animates and steps the per-entity state machines of a game whose entities are rows of the
 * shared entities table. Column 0 picks the kind, 1 and 2 hold x and y in 8.8 fixed point, 5 is
 * the animation state and 6 is the frame index into frameData[kind][state]. drawEntity reads a row
 * and blits its frameData rectangle so the bottom sits on y. advanceFrame steps column 6, and
 * updateEntity, updateChaser and updateWanderer move rows and switch states, with changeState and
 * moveFalling as helpers that only act on an animation's last frame. Timers, random, lives,
 * animFrame and bossStates are shared with the rest of the game, and setting column 0 to -1
 * removes an entity.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All fields are public and changed in place by the update methods, so every caller sees one
 * shared game state.
 */
class GameCanvas extends Canvas implements Runnable {
    /**
     * Used both by the update logic and by drawEntity for kind 14, so drawing also consumes values
     * and shifts the sequence the updates get.
     */
    public Random random = new Random();
    /**
     * sprites[1] is the sheet for every overlay drawn here (damage stages, colour cycles and the
     * kind 14 parts).
     */
    public Image[] sprites;
    public Image[] charImages;
    /**
     * tileImages and altImages are both indexed by column 4 of an entity row.
     */
    public Image[] tileImages;
    public Image[] altImages;
    /**
     * Starts at -1; the update methods only compare it with 9 to decide whether removals count
     * toward animFrame.
     */
    public int state = -1;
    /**
     * While true, moveFalling keeps bouncing an entity but never lets it leave its current state.
     */
    public boolean collided = false;
    /**
     * Passed unchanged to spawnEnemy when a state 9 entity turns into a new enemy.
     */
    public int bonusFlag;
    /**
     * Stages 6, 13 and 18 skip checkLevelClear on removal, and stage 18 also diverts entities at
     * the bottom edge into bossStates.
     */
    public int stage;
    public int lives;
    public boolean running;
    public int mode;
    // positions in entities[][1] and entities[][2] are 8.8 fixed point
    public int[][] entities;
    /**
     * timers[5] holds the index of the entity that entity 0 moves with, or -1 for none, and
     * timers[6] is entity 0's blink countdown.
     */
    public int[] timers = new int[8];
    /**
     * On stage 18, bossStates[0][0] and bossStates[1][0] count entities leaving below y 163 at the
     * left or right side respectively.
     */
    public int[][] bossStates;
    public long lastInputTime;
    /**
     * Counts removals made while state is 9; reaching 5 grants one life and resets it to 0.
     */
    public int animFrame;
    /**
     * Indexed [kind][animation state][frame] and yielding four bytes: source x, y, width and
     * height on the sheet. There are 15 kinds.
     */
    public byte[][][][] frameData = new byte[15][][][];
    public byte[][][] frameTable;
    /**
     * One entry per kind, passed as the step argument to moveLeft and moveRight.
     */
    public int[] delays = {450, 1500, 150, 500, 500, 500, 550, 500, 500, 500, 400, 450, 500, 400, 300};
    public String[] imagePaths = {"", "", "", "/img/01.png", "/img/02.png", "/img/03.png", "/img/04.png", "/img/03.png",
            "/img/05.png", "/img/02.png", "/img/06.png", "/img/07.png", "/img/08.png", "/img/09.png", "/img/10.png",
            "/img/11.png", "/img/12.png"};
    public int[] counts = new int[5];

    /**
     * Draws one row, picking the image and any overlay from the kind in column 0 and aligning each
     * rectangle's bottom edge to the entity's y.
     */
    public void drawEntity(Graphics g, int idx) {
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
                // While timers[6] counts down, even values skip drawing entity 0, so it flashes on
                // alternate ticks. With 40, for example, it is hidden at 40, 38, 36 and so on.
                if (timers[6] > 0 && timers[6] % 2 == 0) {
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
                    int si = entities[idx][8] / 40;
                    if (si > 3) {
                        si = 3;
                    }
                    drawSprite(g, sprites[1], x, y - frameData[1][2][si][3],
                            frameData[1][2][si][0], frameData[1][2][si][1],
                            frameData[1][2][si][2], frameData[1][2][si][3], false);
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
                                int si = entities[idx][8] / 40;
                                if (si > 3) {
                                    si = 3;
                                }
                                if (si < 3) {
                                    drawSprite(g, altImages[entities[idx][4]], x, y - sh, sx, sy, sw, sh, true);
                                }
                                drawSprite(g, sprites[1], x, y - frameData[1][2][si][3], frameData[1][2][si][0], frameData[1][2][si][1], frameData[1][2][si][2], frameData[1][2][si][3], false);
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
                        // Column 10 modulo 4 cycles through four rectangles of colorRegions[4],
                        // drawn 9 px right and 7 px above the base line.
                        drawSprite(g, sprites[1], x + 9, y - 7,
                                colorRegions[4][entities[idx][10] % 4][0],
                                colorRegions[4][entities[idx][10] % 4][1],
                                colorRegions[4][entities[idx][10] % 4][2],
                                colorRegions[4][entities[idx][10] % 4][3], false);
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
                    int si = entities[idx][8] / 40;
                    if (si > 3) {
                        si = 3;
                    }
                    if (si < 3) {
                        drawSprite(g, altImages[entities[idx][4]], x, y - sh, sx, sy, sw, sh, true);
                    }
                    drawSprite(g, sprites[1], x, y - frameData[1][2][si][3], frameData[1][2][si][0], frameData[1][2][si][1], frameData[1][2][si][2], frameData[1][2][si][3], false);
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
    public void moveFalling(int idx, int newState) {
        if (entities[idx][6] >= frameData[entities[idx][0]][entities[idx][5]].length - 1) {
            if (entities[idx][3] == 1) {
                entities[idx][1] += 900 + Math.abs(random.nextInt() % 300);
                if ((entities[idx][1] >> 8) + frameData[entities[idx][0]][entities[idx][5]][entities[idx][6]][2] >= 176) {
                    // Shift binds looser than subtraction, so this is (176 - width) << 8: a 16 px
                    // wide frame gives 160 << 8 = 40960, which keeps its right edge at 176.
                    entities[idx][1] = 176 - frameData[entities[idx][0]][entities[idx][5]][entities[idx][6]][2] << 8;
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
            if (collided) {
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
    public void stepState(int idx) {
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
                // While isSpawnClear holds, y comes from wallDistance with column 7 as speed, and
                // the speed grows by 20 each call. If y minus 32 minus the frame height passes 143
                // (for example 192 - 32 - 16 = 144), y resets to 8192, which is 32 px.
                if (isSpawnClear(idx)) {
                    entities[idx][2] = wallDistance(entities[idx][1], entities[idx][2], 15, entities[idx][7]);
                    entities[idx][7] += 20;
                    if ((entities[idx][2] >> 8) - 32 - frameData[entities[idx][0]][entities[idx][5]][entities[idx][6]][3] > 143) {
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
                    if (!moveLeft(idx, delays[entities[idx][0]])) {
                        flipDirection(idx);
                    }
                } else if (!moveRight(idx, delays[entities[idx][0]])) {
                    flipDirection(idx);
                }
                // When isSpawnClear becomes true during walking, it returns to state 0 with speed
                // 512 and frame 0.
                if (isSpawnClear(idx)) {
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
                if (isSpawnClear(idx)) {
                    entities[idx][2] = wallDistance(entities[idx][1], entities[idx][2], 15, entities[idx][7]);
                    entities[idx][7] += 20;
                    if ((entities[idx][2] >> 8) - 32 - frameData[entities[idx][0]][entities[idx][5]][entities[idx][6]][3] > 143) {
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
    public void updateEntity(int idx) {
        // On stage 18, an entity below y 163 at x < 33 or x > 99 leaves at once and raises the
        // matching bossStates counter. Positions in between carry on normally.
        if (stage == 18 && entities[idx][2] >> 8 > 163) {
            if (entities[idx][1] >> 8 < 33) {
                entities[idx][0] = -1;
                bossStates[0][0]++;
                return;
            } else if (entities[idx][1] >> 8 > 99) {
                entities[idx][0] = -1;
                bossStates[1][0]++;
                return;
            }
        }
        // The carried entity 0 is kept 512 units (2 px) left of and above this entity, before this
        // entity moves this call.
        if (idx == timers[5]) {
            entities[0][2] = entities[idx][2] - 512;
            entities[0][1] = entities[idx][1] - 512;
        }
        if (isSpawnClear(idx)) {
            entities[idx][2] = wallDistance(entities[idx][1], entities[idx][2], 15, entities[idx][7]);
            entities[idx][7] += 20;
            if ((entities[idx][2] >> 8) - 32 - frameData[entities[idx][0]][entities[idx][5]][entities[idx][6]][3] > 143) {
                entities[idx][2] = 8192;
            }
        }
        if (entities[idx][3] == 0) {
            if (!moveLeft(idx, delays[entities[idx][0]])) {
                // A blocked move at pixel y exactly 163 removes the entity. Any other blocked move
                // just reverses it and adds one to its reversal count in column 8.
                if (entities[idx][2] >> 8 == 163) {
                    entities[idx][0] = -1;
                    if (state == 9) {
                        animFrame++;
                    }
                    if (animFrame == 5) {
                        lives++;
                        animFrame = 0;
                    }
                    // If this entity carried entity 0, entity 0 is dropped at its spot in state 3
                    // with a 40-tick blink, and timers[5] is cleared.
                    if (idx == timers[5]) {
                        entities[0][2] = entities[idx][2];
                        entities[0][1] = entities[idx][1];
                        entities[0][5] = 3;
                        entities[0][6] = 0;
                        timers[6] = 40;
                        timers[5] = -1;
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
        } else if (!moveRight(idx, delays[entities[idx][0]])) {
            if (entities[idx][2] >> 8 == 163) {
                entities[idx][0] = -1;
                if (state == 9) {
                    animFrame++;
                }
                if (animFrame == 5) {
                    lives++;
                    animFrame = 0;
                }
                if (idx == timers[5]) {
                    entities[0][2] = entities[idx][2];
                    entities[0][1] = entities[idx][1];
                    entities[0][5] = 3;
                    entities[0][6] = 0;
                    timers[6] = 40;
                    timers[5] = -1;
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
                animFrame++;
            }
            if (animFrame == 5) {
                lives++;
                animFrame = 0;
            }
            entities[idx][0] = -1;
            if (idx == timers[5]) {
                entities[0][2] = entities[idx][2];
                entities[0][1] = entities[idx][1];
                entities[0][5] = 3;
                entities[0][6] = 0;
                timers[6] = 40;
                timers[5] = -1;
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
                // and isPathClear2 agrees. The rest of state 0 still runs this call, so a later
                // state assignment overrides the jump.
                if (entities[idx][2] >> 8 > entities[0][2] >> 8 && entities[0][5] != 3 && entities[0][5] != 4 && isPathClear2(idx)) {
                    entities[idx][5] = 1;
                    entities[idx][6] = 0;
                    entities[idx][9] = 7;
                }
                if (entities[idx][3] == 0) {
                    if (!moveLeft(idx, delays[entities[idx][0]])) {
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
                } else if (!moveRight(idx, delays[entities[idx][0]])) {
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
                if (isSpawnClear(idx)) {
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
                if (isSpawnClear(idx)) {
                    entities[idx][2] = wallDistance(entities[idx][1], entities[idx][2], 15, entities[idx][7]);
                    entities[idx][7] += 20;
                    if ((entities[idx][2] >> 8) - 32 - frameData[entities[idx][0]][entities[idx][5]][entities[idx][6]][3] > 143) {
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
                if (isSpawnClear(idx)) {
                    entities[idx][2] = wallDistance(entities[idx][1], entities[idx][2], 15, entities[idx][7]);
                    entities[idx][7] += 20;
                    if ((entities[idx][2] >> 8) - 32 - frameData[entities[idx][0]][entities[idx][5]][entities[idx][6]][3] > 143) {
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
                moveFalling(idx, 9);
                break;
            case 9:
                // On the last frame, each call has about a 20% chance to remove the entity and
                // spawn a new enemy 15 px above it, in pixel coordinates.
                if (entities[idx][6] >= frameData[entities[idx][0]][entities[idx][5]].length - 1 && Math.abs(random.nextInt() % 100) >= 80) {
                    entities[idx][0] = -1;
                    spawnEnemy(entities[idx][1] >> 8, (entities[idx][2] >> 8) - 15, bonusFlag);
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
                if (entities[idx][2] >> 8 > entities[0][2] >> 8 && entities[0][5] != 3 && entities[0][5] != 4 && isPathClear2(idx)) {
                    entities[idx][5] = 1;
                    entities[idx][6] = 0;
                    entities[idx][9] = 7;
                }
                // Each call where isPathClear is true flips the direction about half the time.
                // Otherwise there is roughly a 2% chance to enter pause state 5.
                if (isPathClear(idx)) {
                    if (Math.abs(random.nextInt() % 2) == 0) {
                        flipDirection(idx);
                    }
                } else if (Math.abs(random.nextInt() % 100) < 2) {
                    entities[idx][5] = 5;
                    entities[idx][6] = 0;
                    entities[idx][9] = 6;
                }
                if (entities[idx][3] == 0) {
                    if (!moveLeft(idx, delays[entities[idx][0]])) {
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
                } else if (!moveRight(idx, delays[entities[idx][0]])) {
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
                if (isSpawnClear(idx)) {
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
                if (isSpawnClear(idx)) {
                    entities[idx][2] = wallDistance(entities[idx][1], entities[idx][2], 15, entities[idx][7]);
                    entities[idx][7] += 20;
                    if ((entities[idx][2] >> 8) - 32 - frameData[entities[idx][0]][entities[idx][5]][entities[idx][6]][3] > 143) {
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
                if (isSpawnClear(idx)) {
                    entities[idx][2] = wallDistance(entities[idx][1], entities[idx][2], 15, entities[idx][7]);
                    entities[idx][7] += 20;
                    if ((entities[idx][2] >> 8) - 32 - frameData[entities[idx][0]][entities[idx][5]][entities[idx][6]][3] > 143) {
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
                moveFalling(idx, 9);
                break;
            case 9:
                if (entities[idx][6] >= frameData[entities[idx][0]][entities[idx][5]].length - 1 && Math.abs(random.nextInt() % 100) >= 80) {
                    entities[idx][0] = -1;
                    spawnEnemy(entities[idx][1] >> 8, (entities[idx][2] >> 8) - 15, bonusFlag);
                }
                break;
        }
    }

}
