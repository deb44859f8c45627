/*
 * Runs one tick of the per-enemy state machines for five kinds of enemy: walker, shooter, chaser,
 * turret and flyer. Each method reads and writes one row of the shared sprites table, switching on
 * column 5 and resetting the frame in column 6 to 0 whenever it changes state. Sprite 0's position
 * is the target that walkers, shooters and chasers aim at or move toward. None of these methods
 * increments column 6 directly; many states wait until it reaches the last frame that frameData
 * lists for the sprite's type and state. Positions are fixed point with 8 fractional bits, so 3840
 * is 15 pixels and 765 is just under 3 pixels.
 */
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Image;

public class GameScreen extends FullCanvas implements Runnable {

    public SnowBros midlet;
    public boolean paused;
    public boolean running = true;

    // random
    public Random rand = new Random();

    // timers
    public long elapsed;

    public Image[] spriteImages;
    public Image[] enemySprites;
    public Image[] tileImages;
    public Image[] digits;

    public int stage;

    public byte[][] map = new byte[13][16];

    /**
     * Passed on to dropItem whenever an enemy removes itself at the end of its final state.
     */
    public int level;

    /**
     * Right-hand limit in whole pixels; a flyer moving right in state 2 is removed once its pixel
     * x goes past this value.
     */
    public int MapWidth = 176;

    // timers
    public int counter;
    public int counter2;
    public int bonusTimer;

    // Per sprite: 0 type id (-1 = removed), 1 x, 2 y (both fixed point, << 8), 3 direction (0 left, 1 right),
    // 5 state, 6 animation frame, 7 vertical speed, 8..11 state timers and counters
    public int[][] sprites;

    /**
     * Ten rows of six ints; updateWalker indexes it with the value spawnEnemy returned and stored
     * in column 11.
     */
    public int[][] itemTable = new int[10][6];

    public int comboCount;

    // hover
    public int hoverIndex = -1;

    // anims
    public byte[][][][] frameData = new byte[15][][][];

    // horizontal speed per sprite type
    public int[] speeds = {450, 1500, 150, 500, 500, 500, 550, 500, 500, 500, 400, 450, 500, 400, 300};

    /**
     * Walker tick. In state 0 it compares its pixel row with sprite 0's row. When its pixel y is
     * at least sprite 0's, it patrols. Otherwise it heads toward an x position of sprite 0 that it
     * records in column 10, where -1 means that no target is stored. States 2, 3 and 9 of this and
     * the sibling methods share the same vertical step: y comes from getWallLimit using the speed
     * in column 7, and that speed grows by 20 on each call.
     */
    public void updateWalker(int index) {
        switch(this.sprites[index][5]) {
            case 0:
                if ((this.sprites[index][2] >> 8) >= (this.sprites[0][2] >> 8)) {
                    // When isClearOfSprites holds, the walker drops its stored target and enters
                    // state 1 with counter 7, without moving this tick.
                    if (this.isClearOfSprites(index)) {
                        this.sprites[index][10] = -1;
                        this.sprites[index][5] = 1;
                        this.sprites[index][6] = 0;
                        this.sprites[index][9] = 7;
                        return;
                    }

                    // Direction 0 moves left and 1 moves right; a false result from the move turns
                    // the walker around for the next tick.
                    if (this.sprites[index][3] == 0) {
                        if (!this.moveLeft(index, this.speeds[this.sprites[index][0]])) {
                            this.toggleDirection(index);
                        }
                    } else if (!this.moveRight(index, this.speeds[this.sprites[index][0]])) {
                        this.toggleDirection(index);
                    }

                    // When canStand reports true, the walker switches to state 2 with starting
                    // vertical speed 500, which the state 2 branch then raises by 20 per call.
                    if (this.canStand(index)) {
                        this.sprites[index][5] = 2;
                        this.sprites[index][7] = 500;
                        this.sprites[index][6] = 0;
                    }
                } else {
                    // With no stored target, the walker spends one tick facing sprite 0 and
                    // records sprite 0's current x. For example, walker x 100px and sprite 0 at
                    // 60px gives direction 0 (left) and target 60px.
                    if (this.sprites[index][10] == -1) {
                        if (this.sprites[index][1] >= this.sprites[0][1]) {
                            this.sprites[index][3] = 0;
                        } else {
                            this.sprites[index][3] = 1;
                        }

                        this.sprites[index][10] = this.sprites[0][1];
                        return;
                    }

                    // After a turn, a walker that now faces toward sprite 0 clears its target, so
                    // the next tick aims again from sprite 0's new x.
                    if (this.isAheadClear(index)) {
                        if (!this.isPathClear(index)) {
                            this.toggleDirection(index);
                            if ((this.sprites[index][3] == 0 && this.sprites[index][1] > this.sprites[0][1]) || (this.sprites[index][3] == 1 && this.sprites[index][1] < this.sprites[0][1])) {
                                this.sprites[index][10] = -1;
                            }
                        }
                    }

                    // Unlike the patrol branch above, a blocked move here can start state 1
                    // instead of turning, but only when isClearOfSprites holds.
                    if (this.sprites[index][3] == 0) {
                        if (!this.moveLeft(index, this.speeds[this.sprites[index][0]])) {
                            if (this.isClearOfSprites(index)) {
                                this.sprites[index][5] = 1;
                                this.sprites[index][9] = 7;
                                this.sprites[index][6] = 0;
                            } else {
                                this.toggleDirection(index);
                            }
                        }
                    } else if (!this.moveRight(index, this.speeds[this.sprites[index][0]])) {
                        if (this.isClearOfSprites(index)) {
                            this.sprites[index][5] = 1;
                            this.sprites[index][9] = 7;
                            this.sprites[index][6] = 0;
                        } else {
                            this.toggleDirection(index);
                        }
                    }

                    // Enters state 6 only when the target lies to the right and less than 15
                    // pixels away. Example: x 100px (25600) and target 110px (28160) gives 25600 <
                    // 28160 and 25600 + 3840 = 29440 > 28160, so state 6 begins.
                    if (this.sprites[index][1] < this.sprites[index][10]) {
                        if (this.sprites[index][1] + 3840 > this.sprites[index][10]) {
                            this.sprites[index][5] = 6;
                            this.sprites[index][6] = 0;
                        }
                    }

                    if (this.canStand(index)) {
                        this.sprites[index][5] = 2;
                        this.sprites[index][7] = 500;
                        this.sprites[index][6] = 0;
                    }
                }
                return;
            case 1:
                // Rises about 3 pixels per call (765/256) while changeAnimation is given state 2
                // as its follow-up state.
                this.sprites[index][2] -= 765;
                this.changeAnimation(index, 2, 0, false);
                return;
            case 2:
                if (this.canStand(index)) {
                    this.sprites[index][2] = this.getWallLimit(this.sprites[index][1], this.sprites[index][2], 15, this.sprites[index][7]);
                    this.sprites[index][7] += 20;
                    // Wraps a sprite that has sunk too far back to pixel row 32 (0x2000 >> 8).
                    // Example: pixel y 200 with field 3 of the current frame equal to 20 gives 200
                    // - 32 - 20 = 148, which is above 143, so the sprite is reset.
                    if ((this.sprites[index][2] >> 8) - 32 - this.frameData[this.sprites[index][0]][this.sprites[index][5]][this.sprites[index][6]][3] > 143) {
                        this.sprites[index][2] = 0x2000;
                    }
                } else {
                    // Once canStand reports false, the walker goes back to state 0.
                    this.sprites[index][5] = 0;
                    this.sprites[index][6] = 0;
                }
                return;
            case 3:
                // Column 8 is a countdown of calls. At zero the walker enters state 4 with counter
                // 10, and it keeps falling under the same rule as state 2 while the countdown
                // runs.
                if (this.sprites[index][8] > 0) {
                    this.sprites[index][8]--;
                } else {
                    this.sprites[index][5] = 4;
                    this.sprites[index][6] = 0;
                    this.sprites[index][9] = 10;
                }

                if (this.canStand(index)) {
                    this.sprites[index][2] = this.getWallLimit(this.sprites[index][1], this.sprites[index][2], 15, this.sprites[index][7]);
                    this.sprites[index][7] += 20;
                    if ((this.sprites[index][2] >> 8) - 32 - this.frameData[this.sprites[index][0]][this.sprites[index][5]][this.sprites[index][6]][3] > 143) {
                        this.sprites[index][2] = 0x2000;
                    }
                }
                return;
            case 4:
                this.changeAnimation(index, 0, 0, false);
                return;
            case 5:
                // Takes one tick: it turns the walker around and returns it to state 0.
                this.sprites[index][5] = 0;
                this.sprites[index][6] = 0;
                this.toggleDirection(index);
                return;
            case 6:
                if (this.sprites[index][11] == -1) {
                    // Spawns a type 2 sprite 15 pixels above the walker only once per visit,
                    // because column 11 stays non-negative until the exit below resets it.
                    this.sprites[index][11] = this.spawnEnemy(2, this.sprites[index][1], this.sprites[index][2] - 3840, 0);
                }

                if (this.sprites[index][6] >= this.frameData[this.sprites[index][0]][this.sprites[index][5]].length - 1) {
                    // The walker stays in state 6 until the entry it spawned is gone: the stored
                    // index is negative, or that itemTable row's first field has dropped below 0.
                    // Leaving resets [11] to -1, which the [11] == -1 test at the top of this state
                    // needs before it will spawn again.
                    if ((this.sprites[index][11] < 0) || (this.itemTable[this.sprites[index][11]][0] < 0)) {
                        this.sprites[index][10] = -1;
                        this.sprites[index][5] = 0;
                        this.sprites[index][6] = 0;
                        this.sprites[index][11] = -1;
                    }
                }
                return;
            case 7:
                // moveActor receives 8 as the state to follow.
                this.moveActor(index, 8);
                return;
            case 8:
                if (this.sprites[index][6] >= this.frameData[this.sprites[index][0]][this.sprites[index][5]].length - 1) {
                    // Math.abs of nextInt() % 100 falls in 0..99, so values from 80 to 99 give
                    // about a one-in-five chance per call. Any call made while the frame is at or
                    // past the last one rolls again, until the sprite is removed (type -1) and an
                    // item is dropped 15 pixels above its pixel position.
                    if (Math.abs(rand.nextInt() % 100) >= 80) {
                        this.sprites[index][0] = -1;
                        this.dropItem(this.sprites[index][1] >> 8, (this.sprites[index][2] >> 8) - 15, level);
                    }
                }
        }
    }

    /**
     * Shooter tick. State 0 walks while column 10 holds a positive distance budget, which each
     * successful move reduces by the type's speed. When the budget runs out, it picks between
     * shooting, state 1, a longer attack cycle or simply another stretch of walking. The attack
     * cycle runs 0 → 7 → 8 → 9 → 8 → 7 → 0, and column 11 records whether the chase in state 9 has
     * been done.
     */
    public void updateShooter(int index) {
        switch(this.sprites[index][5]) {
            case 0:
                if (this.sprites[index][10] <= 0) {
                    // The roll is 0..59. 0–19 gives a shot (one third), 20–29 gives state 1, 30–49
                    // starts the attack cycle, and 50–59 only refills the budget.
                    int roll = Math.abs(rand.nextInt() % 60);
                    if (roll <= 19) {
                        this.sprites[index][5] = 6;
                        this.sprites[index][6] = 0;
                        // 0x1000 is 16 pixels of walking before the next roll.
                        this.sprites[index][10] = 0x1000;
                        return;
                    }

                    if (roll <= 29) {
                        if (this.isClearOfSprites(index)) {
                            this.sprites[index][5] = 1;
                            this.sprites[index][6] = 0;
                            this.sprites[index][9] = 7;
                        }
                        return;
                    }

                    if (roll <= 49) {
                        this.sprites[index][5] = 7;
                        this.sprites[index][6] = 0;
                        this.sprites[index][9] = 10;
                        this.sprites[index][11] = 0;
                        // Column 11 = 0 marks that the chase has not yet happened in this cycle;
                        // the budget of 0x500 (5 pixels) applies once the cycle returns to state
                        // 0.
                        this.sprites[index][10] = 0x500;
                    } else {
                        // Refills the budget with 24 pixels of walking. At a speed of 500 that
                        // takes 13 successful moves, since 6144 - 12 × 500 = 144 is still
                        // positive.
                        this.sprites[index][10] = 0x1800;
                    }
                } else {
                    if (this.sprites[index][3] == 0) {
                        if (this.moveLeft(index, this.speeds[this.sprites[index][0]])) {
                            // Only moves that succeed use up budget, so a blocked shooter turns
                            // without shortening its walk.
                            this.sprites[index][10] -= this.speeds[this.sprites[index][0]];
                        } else {
                            this.toggleDirection(index);
                        }
                    } else if (this.moveRight(index, this.speeds[this.sprites[index][0]])) {
                        this.sprites[index][10] -= this.speeds[this.sprites[index][0]];
                    } else {
                        this.toggleDirection(index);
                    }

                    if (this.canStand(index)) {
                        this.sprites[index][5] = 2;
                        this.sprites[index][7] = 500;
                        this.sprites[index][6] = 0;
                    }
                }
                return;
            case 1:
                this.sprites[index][2] -= 765;
                this.changeAnimation(index, 2, 0, false);
                return;
            case 2:
                if (this.canStand(index)) {
                    this.sprites[index][2] = this.getWallLimit(this.sprites[index][1], this.sprites[index][2], 15, this.sprites[index][7]);
                    this.sprites[index][7] += 20;
                    if ((this.sprites[index][2] >> 8) - 32 - this.frameData[this.sprites[index][0]][this.sprites[index][5]][this.sprites[index][6]][3] > 143) {
                        this.sprites[index][2] = 0x2000;
                    }
                } else {
                    this.sprites[index][5] = 0;
                    this.sprites[index][6] = 0;
                }
                return;
            case 3:
                if (this.sprites[index][8] > 0) {
                    this.sprites[index][8]--;
                } else {
                    this.sprites[index][5] = 4;
                    this.sprites[index][6] = 0;
                    this.sprites[index][9] = 10;
                }

                if (this.canStand(index)) {
                    this.sprites[index][2] = this.getWallLimit(this.sprites[index][1], this.sprites[index][2], 15, this.sprites[index][7]);
                    this.sprites[index][7] += 20;
                    if ((this.sprites[index][2] >> 8) - 32 - this.frameData[this.sprites[index][0]][this.sprites[index][5]][this.sprites[index][6]][3] > 143) {
                        this.sprites[index][2] = 0x2000;
                    }
                }
                return;
            case 4:
                this.changeAnimation(index, 0, 0, false);
                return;
            case 5:
                // Unlike the walker's state 5, this passes true as changeAnimation's last
                // argument.
                this.changeAnimation(index, 0, 0, true);
                return;
            case 6:
                // On the last frame it returns to state 0 and spawns a type 3 sprite 7.5 pixels
                // up, at the shooter's x when facing left or 15 pixels further right when facing
                // right, passing the direction as the last argument.
                if (this.sprites[index][6] >= this.frameData[this.sprites[index][0]][this.sprites[index][5]].length - 1) {
                    this.sprites[index][5] = 0;
                    this.sprites[index][6] = 0;
                    if (this.sprites[index][3] == 0) {
                        this.spawnEnemy(3, this.sprites[index][1], this.sprites[index][2] - 1920, 0);
                    } else {
                        this.spawnEnemy(3, this.sprites[index][1] + 3840, this.sprites[index][2] - 1920, 1);
                    }
                }
                return;
            case 7:
                if (this.sprites[index][6] >= this.frameData[this.sprites[index][0]][this.sprites[index][5]].length - 1) {
                    // Column 9 counts calls made on the last frame. Starting from 10, it is
                    // decremented 11 times down to -1, and the 12th call changes state.
                    if (this.sprites[index][9] >= 0) {
                        this.sprites[index][9]--;
                    } else if (this.sprites[index][11] == 0) {
                        this.sprites[index][5] = 8;
                        this.sprites[index][9] = 10;
                        this.sprites[index][6] = 0;
                    } else {
                        this.sprites[index][5] = 0;
                        this.sprites[index][6] = 0;
                    }
                }
                return;
            case 8:
                if (this.sprites[index][6] >= this.frameData[this.sprites[index][0]][this.sprites[index][5]].length - 1) {
                    if (this.sprites[index][9] >= 0) {
                        this.sprites[index][9]--;
                    } else if (this.sprites[index][11] == 0) {
                        this.sprites[index][5] = 9;
                        this.sprites[index][1] += 400;
                        this.sprites[index][9] = 50;
                        this.sprites[index][6] = 0;
                    } else {
                        this.sprites[index][5] = 7;
                        this.sprites[index][6] = 0;
                        this.sprites[index][9] = 10;
                    }
                }
                return;
            case 9:
                if (this.sprites[index][6] >= this.frameData[this.sprites[index][0]][this.sprites[index][5]].length - 1) {
                    // Turns on each call made on the last frame, and after the count sets column
                    // 11 to 1 so that states 8 and 7 unwind the cycle.
                    this.toggleDirection(index);
                    if (this.sprites[index][9] >= 0) {
                        this.sprites[index][9]--;
                    } else {
                        this.sprites[index][11] = 1;
                        this.sprites[index][5] = 8;
                        this.sprites[index][6] = 0;
                        this.sprites[index][9] = 10;
                    }
                }

                // Closes in on sprite 0 by 250 (just under 1 pixel) on each axis every call, so
                // its path is diagonal until one axis lines up, after which it moves back and
                // forth on that axis.
                if (this.sprites[index][1] < this.sprites[0][1]) {
                    this.sprites[index][1] += 250;
                } else {
                    this.sprites[index][1] -= 250;
                }

                if (this.sprites[index][2] < this.sprites[0][2]) {
                    this.sprites[index][2] += 250;
                } else {
                    this.sprites[index][2] -= 250;
                }

                return;
            case 10:
                // moveActor receives 11 as the state to follow.
                this.moveActor(index, 11);
                return;
            case 11:
                if (this.sprites[index][6] >= this.frameData[this.sprites[index][0]][this.sprites[index][5]].length - 1) {
                    // Same removal roll as the walker's: about 20% per call on the last frame,
                    // then dropItem at 15 pixels above.
                    if (Math.abs(rand.nextInt() % 100) >= 80) {
                        this.sprites[index][0] = -1;
                        this.dropItem(this.sprites[index][1] >> 8, (this.sprites[index][2] >> 8) - 15, level);
                    }
                }
        }
    }

    /**
     * Chaser tick. It patrols like the walker in state 0, but can jump (state 7) or rise (state 1)
     * when sprite 0 is above or near it. After rising it either settles in state 2 or, when
     * isInsideWall holds, climbs on in state 8. Losing canStand in state 2 or 9 leads to state 5,
     * a turning animation, rather than straight back to state 0.
     */
    public void updateChaser(int index) {
        switch(this.sprites[index][5]) {
            case 0:
                if (this.sprites[index][3] == 0) {
                    if (!this.moveLeft(index, this.speeds[this.sprites[index][0]])) {
                        this.toggleDirection(index);
                    }
                } else if (!this.moveRight(index, this.speeds[this.sprites[index][0]])) {
                    this.toggleDirection(index);
                }

                // Taken when the chaser's y is below sprite 0's in fixed point. When inRange holds
                // for the two pixel x values with width 15, a 0..99 roll under 50 starts state 7
                // with counter 4; otherwise state 1 is entered only if isSolidAbove holds.
                if (this.sprites[index][2] < this.sprites[0][2]) {
                    if (this.inRange(this.sprites[index][1] >> 8, 15, this.sprites[0][1] >> 8, 15)) {
                        if (Math.abs(rand.nextInt() % 100) < 50) {
                            this.sprites[index][5] = 7;
                            this.sprites[index][6] = 0;
                            this.sprites[index][9] = 4;
                        } else if (this.isSolidAbove(index)) {
                            this.sprites[index][5] = 1;
                            this.sprites[index][6] = 0;
                            this.sprites[index][9] = 7;
                        }
                    } else if (this.isSolidAbove(index)) {
                        this.sprites[index][5] = 1;
                        this.sprites[index][6] = 0;
                        this.sprites[index][9] = 7;
                    }
                } else if (this.isSolidAbove(index)) {
                    this.sprites[index][5] = 1;
                    this.sprites[index][6] = 0;
                    this.sprites[index][9] = 7;
                }

                // Checked after the choice above, so a chaser for which canStand holds overrides
                // any state picked earlier in this tick with state 2.
                if (this.canStand(index)) {
                    this.sprites[index][5] = 2;
                    this.sprites[index][7] = 500;
                    this.sprites[index][6] = 0;
                }
                return;
            case 1:
                this.sprites[index][2] -= 765;
                // Keeps rising at 765 per call. On the last frame it counts column 9 down past
                // zero, then picks state 8 when isInsideWall holds or state 2 with speed 500
                // otherwise.
                if (this.sprites[index][6] >= this.frameData[this.sprites[index][0]][this.sprites[index][5]].length - 1) {
                    if (this.sprites[index][9] >= 0) {
                        this.sprites[index][9]--;
                    } else if (this.isInsideWall(index)) {
                        this.sprites[index][5] = 8;
                        this.sprites[index][6] = 0;
                    } else {
                        this.sprites[index][5] = 2;
                        this.sprites[index][6] = 0;
                        this.sprites[index][7] = 500;
                    }
                }
                return;
            case 2:
                if (this.canStand(index)) {
                    this.sprites[index][2] = this.getWallLimit(this.sprites[index][1], this.sprites[index][2], 15, this.sprites[index][7]);
                    this.sprites[index][7] += 20;
                    if ((this.sprites[index][2] >> 8) - 32 - this.frameData[this.sprites[index][0]][this.sprites[index][5]][this.sprites[index][6]][3] > 143) {
                        this.sprites[index][2] = 0x2000;
                    }
                } else {
                    this.sprites[index][5] = 5;
                    this.sprites[index][6] = 0;
                }
                return;
            case 3:
                if (this.sprites[index][8] > 0) {
                    this.sprites[index][8]--;
                } else {
                    this.sprites[index][5] = 4;
                    this.sprites[index][6] = 0;
                    // The chaser's state 4 counter starts at 5, where the walker and shooter use
                    // 10.
                    this.sprites[index][9] = 5;
                }

                if (this.canStand(index)) {
                    this.sprites[index][2] = this.getWallLimit(this.sprites[index][1], this.sprites[index][2], 15, this.sprites[index][7]);
                    this.sprites[index][7] += 20;
                    if ((this.sprites[index][2] >> 8) - 32 - this.frameData[this.sprites[index][0]][this.sprites[index][5]][this.sprites[index][6]][3] > 143) {
                        this.sprites[index][2] = 0x2000;
                    }
                }
                return;
            case 4:
                this.changeAnimation(index, 0, 0, false);
                return;
            case 5:
                // Frames 2 and 5 each turn the chaser, so a full pass through this animation faces
                // it each way in turn before it returns to state 0.
                if (this.sprites[index][6] == 2 || this.sprites[index][6] == 5) {
                    this.toggleDirection(index);
                }

                if (this.sprites[index][6] >= this.frameData[this.sprites[index][0]][this.sprites[index][5]].length - 1) {
                    this.sprites[index][5] = 0;
                    this.sprites[index][6] = 0;
                }
                return;
            case 6:
                this.toggleDirection(index);
                this.sprites[index][5] = 0;
                this.sprites[index][6] = 0;
                return;
            case 7:
                if (this.sprites[index][6] >= this.frameData[this.sprites[index][0]][this.sprites[index][5]].length - 1) {
                    // With the counter starting at 4, the chaser turns on each of 5 calls made on
                    // the last frame. The sixth call enters state 9 with the lower starting speed
                    // of 250 and moves y by 500.
                    if (this.sprites[index][9] >= 0) {
                        this.sprites[index][9]--;
                        this.toggleDirection(index);
                    } else {
                        this.sprites[index][5] = 9;
                        this.sprites[index][6] = 0;
                        this.sprites[index][7] = 250;
                        this.sprites[index][2] += 500;
                    }
                    return;
                }
                return;
            case 8:
                // While isInsideWall holds, y drops by 500 only on frame 0; once it no longer
                // holds, the chaser enters state 4 with counter 5.
                if (this.isInsideWall(index)) {
                    if (this.sprites[index][6] == 0) {
                        this.sprites[index][2] -= 500;
                    }
                } else {
                    this.sprites[index][5] = 4;
                    this.sprites[index][6] = 0;
                    this.sprites[index][9] = 5;
                }

                // Checked last, so once the pixel row minus 32 is below 11 the chaser is sent to
                // state 2 with speed 500, even if the check above chose state 4.
                if ((this.sprites[index][2] >> 8) - 32 < 11) {
                    this.sprites[index][5] = 2;
                    this.sprites[index][7] = 500;
                    this.sprites[index][6] = 0;
                }
                return;
            case 9:
                if (this.canStand(index)) {
                    this.sprites[index][2] = this.getWallLimit(this.sprites[index][1], this.sprites[index][2], 15, this.sprites[index][7]);
                    this.sprites[index][7] += 20;
                    if ((this.sprites[index][2] >> 8) - 32 - this.frameData[this.sprites[index][0]][this.sprites[index][5]][this.sprites[index][6]][3] > 143) {
                        this.sprites[index][2] = 0x2000;
                    }
                } else {
                    this.sprites[index][5] = 5;
                    this.sprites[index][6] = 0;
                }
                return;
            case 10:
                // moveActor receives 11 as the state to follow.
                this.moveActor(index, 11);
                return;
            case 11:
                if (this.sprites[index][6] >= this.frameData[this.sprites[index][0]][this.sprites[index][5]].length - 1) {
                    if (Math.abs(rand.nextInt() % 100) >= 80) {
                        this.sprites[index][0] = -1;
                        this.dropItem(this.sprites[index][1] >> 8, (this.sprites[index][2] >> 8) - 15, level);
                    }
                }
        }
    }

    /**
     * Turret tick. A positive column 11 freezes the turret: each call only counts it down, and
     * reaching zero puts it in state 0. Otherwise column 10 alternates between a walking countdown
     * in state 0 and a 20-call firing delay in state 1, after which the turret spawns four sprites
     * and walks for 45 calls.
     */
    public void updateTurret(int index) {
        if (this.sprites[index][11] > 0) {
            this.sprites[index][11]--;
            if (this.sprites[index][11] == 0) {
                this.sprites[index][5] = 0;
            }
            return;
        }

        switch(this.sprites[index][5]) {
            case 0:
                // Probes at x + 8 pixels with 500; the turret turns whenever isTileClear reports
                // true, and the move result below is ignored.
                if (this.isTileClear(this.sprites[index][1] + 2048, this.sprites[index][2], 500)) {
                    this.toggleDirection(index);
                }

                if (this.sprites[index][3] == 0) {
                    this.moveLeft(index, this.speeds[this.sprites[index][0]]);
                } else {
                    this.moveRight(index, this.speeds[this.sprites[index][0]]);
                }

                // The countdown only runs while positive, so a turret whose column 10 is 0 in
                // state 0 walks without ever firing.
                if (this.sprites[index][10] > 0) {
                    this.sprites[index][10]--;
                    if (this.sprites[index][10] == 0) {
                        this.sprites[index][5] = 1;
                        this.sprites[index][6] = 0;
                        this.sprites[index][10] = 20;
                    }
                }
                return;
            case 1:
                if (this.sprites[index][10] > 0) {
                    this.sprites[index][10]--;
                    if (this.sprites[index][10] == 0) {
                        this.sprites[index][5] = 0;
                        this.sprites[index][6] = 0;
                        this.sprites[index][10] = 45;
                        // All four type 4 sprites start at 9 pixels right and 7 pixels up; only
                        // the last argument differs, taking the values ±600 and ±200.
                        this.spawnEnemy(4, this.sprites[index][1] + 2304, this.sprites[index][2] - 1792, 600);
                        this.spawnEnemy(4, this.sprites[index][1] + 2304, this.sprites[index][2] - 1792, -600);
                        this.spawnEnemy(4, this.sprites[index][1] + 2304, this.sprites[index][2] - 1792, 200);
                        this.spawnEnemy(4, this.sprites[index][1] + 2304, this.sprites[index][2] - 1792, -200);
                    }
                }
        }
    }

    /**
     * Flyer tick. In state 0 it falls to the pixel row held in column 10, then uses canStand and
     * getWallLimit until canStand fails. State 1 hands over to state 2, which flies straight off
     * the map without collision checks and removes the sprite at either edge. State 4 removes it
     * and may fire one item.
     */
    public void updateFlyer(int index) {
        switch(this.sprites[index][5]) {
            case 0:
                // Column 10 is a pixel row and column 7 a fixed-point speed. The fall is clamped
                // to that row. Example: target 100, y 25472 (99.5px) and speed 600 give 26072
                // (101px), which is clamped to 25600.
                if ((this.sprites[index][2] >> 8) < this.sprites[index][10]) {
                    this.sprites[index][2] += this.sprites[index][7];
                    this.sprites[index][7] += 20;
                    if ((this.sprites[index][2] >> 8) > (this.sprites[index][10])) {
                        this.sprites[index][2] = this.sprites[index][10] << 8;
                    }
                } else {
                    if (this.canStand(index)) {
                        this.sprites[index][2] = this.getWallLimit(this.sprites[index][1], this.sprites[index][2], 15, this.sprites[index][7]);
                        this.sprites[index][7] += 20;
                    } else {
                        // Column 9 is zeroed before changeAnimation runs in state 1.
                        this.sprites[index][5] = 1;
                        this.sprites[index][6] = 0;
                        this.sprites[index][9] = 0;
                    }
                }
                return;
            case 1:
                this.changeAnimation(index, 2, 0, false);
                return;
            case 2:
                if (this.sprites[index][3] == 0) {
                    this.sprites[index][1] -= this.speeds[this.sprites[index][0]];
                    // Leaving left is judged against field 2 of the current frame, so the sprite
                    // is removed only once its pixel x is further left than minus that value.
                    if ((this.sprites[index][1] >> 8) < -this.frameData[this.sprites[index][0]][this.sprites[index][5]][this.sprites[index][6]][2]) {
                        this.sprites[index][0] = -1;
                    }
                } else {
                    this.sprites[index][1] += this.speeds[this.sprites[index][0]];
                    if ((this.sprites[index][1] >> 8) > MapWidth) {
                        this.sprites[index][0] = -1;
                    }
                }
                return;
            case 3:
                // Column 8 counts down the calls before flight in state 2 resumes, and the flyer
                // falls like the other types while it counts.
                if (this.sprites[index][8] > 0) {
                    this.sprites[index][8]--;
                } else {
                    this.sprites[index][5] = 2;
                    this.sprites[index][6] = 0;
                }

                if (this.canStand(index)) {
                    this.sprites[index][2] = this.getWallLimit(this.sprites[index][1], this.sprites[index][2], 15, this.sprites[index][7]);
                    this.sprites[index][7] += 20;
                    if ((this.sprites[index][2] >> 8) - 32 - this.frameData[this.sprites[index][0]][this.sprites[index][5]][this.sprites[index][6]][3] > 143) {
                        this.sprites[index][2] = 0x2000;
                    }
                }
                return;
            case 4:
                // The sprite is removed on the first call in this state, whatever the roll.
                this.sprites[index][0] = -1;
                int itemType = 0;
                // A roll of 0..29 gives item type 0..2, 30..59 gives type 4..6, and 60..99 fires
                // nothing, so type 3 never comes from here.
                int roll = Math.abs(rand.nextInt() % 100);
                if (roll < 30) {
                    itemType = Math.abs(rand.nextInt() % 3);
                } else if (roll < 60) {
                    itemType = 4 + Math.abs(rand.nextInt() % 3);
                }

                if (roll < 60) {
                    // Fires from 15 pixels above the flyer's pixel position, with 200 as the last
                    // argument.
                    this.fireShotAt(this.sprites[index][1] >> 8, (this.sprites[index][2] >> 8) - 15, itemType, 200);
                }
        }
    }

}
