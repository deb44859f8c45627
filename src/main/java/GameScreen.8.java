/*
 * Per-frame behaviour for the non-player actors of a full-screen game canvas. Each actor is a row
 * of the shared sprites table, holding type, fixed-point position, direction, state, animation
 * frame, speed and timer. Each updateEnemy method takes one row index and runs a switch on that
 * row's state, moving it with moveLeft/moveRight at its type's actorSpeeds step and dropping it
 * with getFallLimit while its speed grows by 20 a frame. Writing -1 to the type slot removes an
 * actor, and removal may spawn drops, projectiles or new actors, raise comboBonus and lives, or
 * free a player riding a ball.
 */
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Image;

/**
 * Runnable canvas whose state lives entirely in public fields, so the update routines below share
 * the sprites table, rng and level data with the rest of the game.
 */
public class GameScreen extends FullCanvas implements Runnable {

    // ================================================================
    //  ACTOR ATTRIBUTE INDICES  (second index of sprites)
    // ================================================================

    private static final int SPRITE_TYPE  = 0;
    /**
     * Positions carry 8 fractional bits: >>8 gives pixels, so 8192 is pixel 32 and 163 << 8 =
     * 41728 is the floor row tested by the ball code.
     */
    private static final int SPRITE_X     = 1;
    private static final int SPRITE_Y     = 2;
    private static final int SPRITE_DIR   = 3;
    /**
     * The state every update switch runs on; the same number means different behaviour in each
     * routine.
     */
    private static final int SPRITE_STATE = 5;
    /**
     * Frame index into levelAnimData[type][state]; it is reset to 0 on every state change here,
     * and several states wait until it reaches the last frame.
     */
    private static final int SPRITE_FRAME = 6;
    /**
     * Vertical speed while falling or rising, grown by 20 each airborne frame; horizontal steps
     * come from actorSpeeds instead.
     */
    private static final int SPRITE_SPEED = 7;
    /**
     * Countdown for the waiting states, and for a rolling ball the number of wall bounces so far.
     */
    private static final int SPRITE_TIMER = 8;
    /**
     * Read by the replay states as a countdown of extra animation loops; the other states set it
     * without reading it here.
     */
    private static final int SPRITE_STATE2= 9;

    // ================================================================
    //  ASSETS
    // ================================================================

    public SnowBros midlet;
    public boolean running = true;
    /**
     * Source for the drop, turn, pause and projectile rolls; Math.abs of nextInt() % n turns the
     * signed remainder into 0..n-1.
     */
    public Random rng = new Random();

    public Image[] platformImages;
    public Image[] playerImages;

    // ================================================================
    //  GAME STATE
    // ================================================================

    public int gameState = -1;
    public int screenState;

    /**
     * Tile grid of 13 by 16 byte cells.
     */
    public byte[][] tiles = new byte[13][16];

    public int level;
    /**
     * Screen size in pixels.
     */
    public int screenWidth = 176;
    public int screenHeight = 208;
    public int frameCounter;
    public int stageNumber;
    public int animTimer;
    public int lives;
    public boolean stateFlag;
    public int frameTimer;

    /**
     * Row 0 is the player: the ball and chaser code reads and writes sprites[0] as the player's
     * position and state. Indices 10 and 11 are per-routine extras: target row and descent flag
     * for the walker, row threshold and ledge counter for the jumper, target row and column for
     * the projectile.
     */
    public int[][] sprites;     // [actor][attribute]
    /**
     * Slot 5 holds the row index of the ball the player is riding, or -1; slot 6 is set to 40 when
     * that ride ends.
     */
    public int[] playerInfo = new int[8];

    /**
     * On stage 18, elements [0][0] and [1][0] count the balls that leave the floor at the left and
     * right edges.
     */
    public int[][] bossSpawnPoints;

    /**
     * Counts balls destroyed while gameState is 9; reaching 5 grants a life and restarts the
     * count.
     */
    public int comboBonus;

    /**
     * Animation data per actor type as [type][state][frame][field]; field 3 enters the bottom-edge
     * test, and the frame count per state ends the replay states.
     */
    public byte[][][][] levelAnimData = new byte[15][][][];

    /**
     * Horizontal step per frame for each actor type, passed to moveLeft/moveRight; its 15 entries
     * match the 15 type slots of levelAnimData.
     */
    public int[] actorSpeeds = {
        450, 1500, 150, 500, 500, 500, 550,
        500, 500, 500, 400, 450, 500, 400, 300
    };

    // ================================================================
    //  ENEMY UPDATES
    // ================================================================

    public void updateEnemyWalk(int i) {
        // Walker states: 0 falls (after an optional scripted descent), 1 walks and bounces off
        // walls, 2 turns once, 3 waits on the timer, and 4 rises away and frees the row.
        switch (sprites[i][SPRITE_STATE]) {

            case 0:
                // When [11] is 1, Y grows by the speed until it reaches [10]; this compares the
                // raw fixed-point Y, not pixels, and on arrival it clears the flag and starts
                // walking.
                if (sprites[i][11] == 1) {
                    if (sprites[i][SPRITE_Y] < sprites[i][10]) {
                        sprites[i][SPRITE_Y] += sprites[i][SPRITE_SPEED];
                    } else {
                        sprites[i][SPRITE_STATE]  = 1;
                        sprites[i][SPRITE_FRAME]  = 0;
                        sprites[i][SPRITE_STATE2] = 0;
                        sprites[i][11]            = 0;
                    }
                }

                // Gravity step: getFallLimit gives the new Y from position and speed, then the
                // speed grows by 20, so a fall that starts at 512 speeds up each frame.
                if (isInAir(i)) {
                    sprites[i][SPRITE_Y] = getFallLimit(sprites[i][SPRITE_X], sprites[i][SPRITE_Y],
                            15, sprites[i][SPRITE_SPEED]);
                    sprites[i][SPRITE_SPEED] += 20;
                    // Bottom-edge test: pixel Y minus 32 minus the frame's field 3 above 143. With
                    // a field 3 of 16 it trips once pixel Y passes 191, and the actor is put back
                    // at pixel 32.
                    if ((sprites[i][SPRITE_Y] >> 8) - 32
                            - levelAnimData[sprites[i][SPRITE_TYPE]]
                                          [sprites[i][SPRITE_STATE]]
                                          [sprites[i][SPRITE_FRAME]][3] > 143) {
                        sprites[i][SPRITE_Y] = 8192;
                    }
                } else {
                    // Ground found: walk from frame 0.
                    sprites[i][SPRITE_STATE]  = 1;
                    sprites[i][SPRITE_FRAME]  = 0;
                    sprites[i][SPRITE_STATE2] = 0;
                }
                break;

            case 1:
                // A false result means the step was blocked, and the walker reverses instead of
                // stopping.
                if (sprites[i][SPRITE_DIR] == 0) {
                    if (!moveLeft(i, actorSpeeds[sprites[i][SPRITE_TYPE]]))
                        toggleDirection(i);
                } else {
                    if (!moveRight(i, actorSpeeds[sprites[i][SPRITE_TYPE]]))
                        toggleDirection(i);
                }

                // It walked off a ledge, so it falls with a starting speed of 512.
                if (isInAir(i)) {
                    sprites[i][SPRITE_STATE] = 0;
                    sprites[i][SPRITE_SPEED] = 512;
                    sprites[i][SPRITE_FRAME] = 0;
                }
                break;

            case 2:
                // One-frame state: reverse, then walk.
                toggleDirection(i);
                sprites[i][SPRITE_STATE] = 1;
                sprites[i][SPRITE_FRAME]  = 0;
                break;

            case 3:
                // Counts the timer down to zero, then walks again; gravity still applies while
                // waiting.
                if (sprites[i][SPRITE_TIMER] > 0) {
                    sprites[i][SPRITE_TIMER]--;
                } else {
                    sprites[i][SPRITE_STATE] = 1;
                    sprites[i][SPRITE_FRAME]  = 0;
                }

                if (isInAir(i)) {
                    sprites[i][SPRITE_Y] = getFallLimit(sprites[i][SPRITE_X], sprites[i][SPRITE_Y],
                            15, sprites[i][SPRITE_SPEED]);
                    sprites[i][SPRITE_SPEED] += 20;
                    if ((sprites[i][SPRITE_Y] >> 8) - 32
                            - levelAnimData[sprites[i][SPRITE_TYPE]]
                                          [sprites[i][SPRITE_STATE]]
                                          [sprites[i][SPRITE_FRAME]][3] > 143) {
                        sprites[i][SPRITE_Y] = 8192;
                    }
                }
                break;

            case 4:
                // Rises by twice the speed each frame (1024, or 4 pixels, at speed 512) until it
                // is at or above pixel row 32, then frees the row.
                if (sprites[i][SPRITE_Y] >> 8 > 32) {
                    sprites[i][SPRITE_Y] -= sprites[i][SPRITE_SPEED] << 1;
                } else {
                    sprites[i][SPRITE_TYPE] = -1;
                }
                break;
        }
    }

    // ================================================================
    //  ROLLING SNOWBALL  (bounces between walls, then breaks up)
    // ================================================================

    public void updateEnemyLifecycle(int i) {

        // Stage 18: a ball leaving the floor at either edge is counted on that side
        if (stageNumber == 18 && sprites[i][SPRITE_Y] >> 8 > 163) {
            // The ball moves sideways every frame at its type's speed, falls under gravity, and
            // counts each blocked move as a bounce in the timer. It breaks up when blocked on
            // pixel row 163 or after 15 bounces. Breaking up frees the row, may raise comboBonus
            // and lives, and releases a riding player. Here, pixel X under 33 counts on the left
            // side.
            if (sprites[i][SPRITE_X] >> 8 < 33) {
                sprites[i][SPRITE_TYPE] = -1;
                bossSpawnPoints[0][0]++;
                return;
            }
            // Pixel X over 99 counts on the right side; a ball between 33 and 99 carries on
            // normally.
            if (sprites[i][SPRITE_X] >> 8 > 99) {
                sprites[i][SPRITE_TYPE] = -1;
                bossSpawnPoints[1][0]++;
                return;
            }
        }

        // The player rides along with this ball
        if (i == playerInfo[5]) {
            // Puts the player 512 (two pixels) up and left of the ball, using the ball's position
            // from before this frame's move.
            sprites[0][SPRITE_Y] = sprites[i][SPRITE_Y] - 512;
            sprites[0][SPRITE_X] = sprites[i][SPRITE_X] - 512;
        }

        // Same gravity and bottom-edge wrap as the walker.
        if (isInAir(i)) {
            sprites[i][SPRITE_Y] = getFallLimit(sprites[i][SPRITE_X], sprites[i][SPRITE_Y],
                    15, sprites[i][SPRITE_SPEED]);
            sprites[i][SPRITE_SPEED] += 20;
            if ((sprites[i][SPRITE_Y] >> 8) - 32
                    - levelAnimData[sprites[i][SPRITE_TYPE]]
                                  [sprites[i][SPRITE_STATE]]
                                  [sprites[i][SPRITE_FRAME]][3] > 143) {
                sprites[i][SPRITE_Y] = 8192;
            }
        }

        if (sprites[i][SPRITE_DIR] == 0) {
            if (!moveLeft(i, actorSpeeds[sprites[i][SPRITE_TYPE]])) {
                // Blocked while exactly on pixel row 163 breaks the ball instead of bouncing it.
                if (sprites[i][SPRITE_Y] >> 8 == 163) {
                    sprites[i][SPRITE_TYPE] = -1;
                    // The bonus counter only grows in gameState 9; every fifth ball gives an extra
                    // life.
                    if (gameState == 9) comboBonus++;
                    if (comboBonus == 5) { lives++; comboBonus = 0; }
                    // A riding player is placed at the ball's spot, switched to state 3 with
                    // playerInfo[6] set to 40, and the ride index is cleared.
                    if (i == playerInfo[5]) {
                        sprites[0][SPRITE_Y]     = sprites[i][SPRITE_Y];
                        sprites[0][SPRITE_X]     = sprites[i][SPRITE_X];
                        sprites[0][SPRITE_STATE] = 3;
                        sprites[0][SPRITE_FRAME] = 0;
                        playerInfo[6]            = 40;
                        playerInfo[5]            = -1;
                    }
                    // On stages 6, 13 and 18 the wave check is skipped and control continues to
                    // the bounce step below.
                    if (stageNumber != 6 && stageNumber != 13 && stageNumber != 18) {
                        checkWaveClear();
                        return;
                    }
                }
                // Bounce: reverse and add one to the bounce count.
                sprites[i][SPRITE_DIR] = 1;
                sprites[i][SPRITE_TIMER]++;
            }
        } else {
            // Mirror of the left-moving branch, with the same break-up and release rules.
            if (!moveRight(i, actorSpeeds[sprites[i][SPRITE_TYPE]])) {
                if (sprites[i][SPRITE_Y] >> 8 == 163) {
                    sprites[i][SPRITE_TYPE] = -1;
                    if (gameState == 9) comboBonus++;
                    if (comboBonus == 5) { lives++; comboBonus = 0; }
                    if (i == playerInfo[5]) {
                        sprites[0][SPRITE_Y]     = sprites[i][SPRITE_Y];
                        sprites[0][SPRITE_X]     = sprites[i][SPRITE_X];
                        sprites[0][SPRITE_STATE] = 3;
                        sprites[0][SPRITE_FRAME] = 0;
                        playerInfo[6]            = 40;
                        playerInfo[5]            = -1;
                    }
                    if (stageNumber != 6 && stageNumber != 13 && stageNumber != 18) {
                        checkWaveClear();
                        return;
                    }
                }
                sprites[i][SPRITE_DIR] = 0;
                sprites[i][SPRITE_TIMER]++;
            }
        }

        // The fifteenth bounce breaks the ball up under the same bonus, release and wave-check
        // rules.
        if (sprites[i][SPRITE_TIMER] >= 15) {
            if (gameState == 9) comboBonus++;
            if (comboBonus == 5) { lives++; comboBonus = 0; }
            sprites[i][SPRITE_TYPE] = -1;
            if (i == playerInfo[5]) {
                sprites[0][SPRITE_Y]     = sprites[i][SPRITE_Y];
                sprites[0][SPRITE_X]     = sprites[i][SPRITE_X];
                sprites[0][SPRITE_STATE] = 3;
                sprites[0][SPRITE_FRAME] = 0;
                playerInfo[6]            = 40;
                playerInfo[5]            = -1;
            }
            if (stageNumber != 6 && stageNumber != 13 && stageNumber != 18) {
                checkWaveClear();
            }
        }
    }

    // ================================================================
    //  ENEMY UPDATES
    // ================================================================

    public void updateEnemyChaser(int i) {
        // Chaser states: 0 walks and decides to jump, 1 starts a jump, 2 falls, 3 waits on the
        // timer, 4 and 6 pass to changeAnimation, 5 replays a landing animation, 7 leaps forward,
        // 8 calls moveActor, and 9 rolls for removal with a drop.
        switch (sprites[i][SPRITE_STATE]) {

            case 0:
                // Jumps when it stands lower on screen than the player (larger pixel Y), the
                // player is not in state 3 or 4, and isClearOfSprites allows it.
                if (sprites[i][SPRITE_Y] >> 8 > sprites[0][SPRITE_Y] >> 8
                        && sprites[0][SPRITE_STATE] != 3
                        && sprites[0][SPRITE_STATE] != 4
                        && isClearOfSprites(i)) {
                    sprites[i][SPRITE_STATE]  = 1;
                    sprites[i][SPRITE_FRAME]  = 0;
                    sprites[i][SPRITE_STATE2] = 7;
                }

                if (sprites[i][SPRITE_DIR] == 0) {
                    // Blocked: if isLedgeAhead is true it leaps forward in state 7, otherwise it
                    // turns through state 6.
                    if (!moveLeft(i, actorSpeeds[sprites[i][SPRITE_TYPE]])) {
                        if (isLedgeAhead(i)) {
                            sprites[i][SPRITE_STATE]  = 7;
                            sprites[i][SPRITE_FRAME]  = 0;
                            sprites[i][SPRITE_STATE2] = 8;
                        } else {
                            sprites[i][SPRITE_STATE]  = 6;
                            sprites[i][SPRITE_FRAME]  = 0;
                            sprites[i][SPRITE_STATE2] = 4;
                        }
                    }
                } else {
                    if (!moveRight(i, actorSpeeds[sprites[i][SPRITE_TYPE]])) {
                        if (isLedgeAhead(i)) {
                            sprites[i][SPRITE_STATE]  = 7;
                            sprites[i][SPRITE_FRAME]  = 0;
                            sprites[i][SPRITE_STATE2] = 8;
                        } else {
                            sprites[i][SPRITE_STATE]  = 6;
                            sprites[i][SPRITE_FRAME]  = 0;
                            sprites[i][SPRITE_STATE2] = 4;
                        }
                    }
                }

                // It walked off an edge, so it falls starting at speed 500.
                if (isInAir(i)) {
                    sprites[i][SPRITE_STATE] = 2;
                    sprites[i][SPRITE_SPEED] = 500;
                    sprites[i][SPRITE_FRAME] = 0;
                }
                break;

            case 1:
                // Lifts the actor by 765, just under 3 pixels, before changeAnimation is called
                // with 2.
                sprites[i][SPRITE_Y] -= 765;
                changeAnimation(i, 2, 0, false);
                break;

            case 2:
                if (isInAir(i)) {
                    sprites[i][SPRITE_Y] = getFallLimit(sprites[i][SPRITE_X], sprites[i][SPRITE_Y],
                            15, sprites[i][SPRITE_SPEED]);
                    sprites[i][SPRITE_SPEED] += 20;
                    if ((sprites[i][SPRITE_Y] >> 8) - 32
                            - levelAnimData[sprites[i][SPRITE_TYPE]]
                                          [sprites[i][SPRITE_STATE]]
                                          [sprites[i][SPRITE_FRAME]][3] > 143) {
                        sprites[i][SPRITE_Y] = 8192;
                    }
                } else {
                    // Landing starts state 5 with a replay count of 6.
                    sprites[i][SPRITE_STATE]  = 5;
                    sprites[i][SPRITE_FRAME]  = 0;
                    sprites[i][SPRITE_STATE2] = 6;
                }
                break;

            case 3:
                // Waits out the timer, then passes to state 4 with a count of 5, while still
                // falling if airborne.
                if (sprites[i][SPRITE_TIMER] > 0) {
                    sprites[i][SPRITE_TIMER]--;
                } else {
                    sprites[i][SPRITE_STATE]  = 4;
                    sprites[i][SPRITE_FRAME]  = 0;
                    sprites[i][SPRITE_STATE2] = 5;
                }
                if (isInAir(i)) {
                    sprites[i][SPRITE_Y] = getFallLimit(sprites[i][SPRITE_X], sprites[i][SPRITE_Y],
                            15, sprites[i][SPRITE_SPEED]);
                    sprites[i][SPRITE_SPEED] += 20;
                    if ((sprites[i][SPRITE_Y] >> 8) - 32
                            - levelAnimData[sprites[i][SPRITE_TYPE]]
                                          [sprites[i][SPRITE_STATE]]
                                          [sprites[i][SPRITE_FRAME]][3] > 143) {
                        sprites[i][SPRITE_Y] = 8192;
                    }
                }
                break;

            case 4:
                changeAnimation(i, 0, 0, false);
                break;

            case 5:
                // Each time the last frame is reached the count drops and the frame restarts. From
                // 6, the check passes seven times to reach -1, and the eighth pass returns the
                // actor to walking.
                if (sprites[i][SPRITE_FRAME] >= levelAnimData[sprites[i][SPRITE_TYPE]]
                                                            [sprites[i][SPRITE_STATE]].length - 1) {
                    if (sprites[i][SPRITE_STATE2] >= 0) {
                        sprites[i][SPRITE_STATE2]--;
                    } else {
                        sprites[i][SPRITE_STATE] = 0;
                    }
                    sprites[i][SPRITE_FRAME] = 0;
                }
                break;

            case 6:
                changeAnimation(i, 0, 0, true);
                break;

            case 7:
                // Like state 1, but also moves 200 (about 0.8 pixels) in the facing direction.
                sprites[i][SPRITE_Y] -= 765;
                changeAnimation(i, 2, 0, false);
                if (sprites[i][SPRITE_DIR] == 0)
                    sprites[i][SPRITE_X] -= 200;
                else
                    sprites[i][SPRITE_X] += 200;
                break;

            case 8:
                moveActor(i, 9);
                break;

            case 9:
                // At the last frame there is a 20% roll (0..99 at 80 or above) to free the row and
                // spawn a drop 15 pixels higher. A miss repeats the roll on each later frame that
                // still passes this check.
                if (sprites[i][SPRITE_FRAME] >= levelAnimData[sprites[i][SPRITE_TYPE]]
                                                            [sprites[i][SPRITE_STATE]].length - 1) {
                    int r = Math.abs(rng.nextInt() % 100);
                    if (r >= 80) {
                        sprites[i][SPRITE_TYPE] = -1;
                        spawnDrop(sprites[i][SPRITE_X] >> 8, (sprites[i][SPRITE_Y] >> 8) - 15, level);
                    }
                }
                break;
        }
    }

    // ================================================================
    //  ENEMY UPDATE — SHOOTER  (like the chaser, but also turns or pauses at random)
    // ================================================================

    public void updateEnemyShooter(int i) {
        // Same states as the chaser, except that state 0 also makes random turns and pauses, and
        // state 5 is a single pass of a turning animation.
        switch (sprites[i][SPRITE_STATE]) {

            case 0:
                if (sprites[i][SPRITE_Y] >> 8 > sprites[0][SPRITE_Y] >> 8
                        && sprites[0][SPRITE_STATE] != 3
                        && sprites[0][SPRITE_STATE] != 4
                        && isClearOfSprites(i)) {
                    sprites[i][SPRITE_STATE]  = 1;
                    sprites[i][SPRITE_FRAME]  = 0;
                    sprites[i][SPRITE_STATE2] = 7;
                }

                // While isAheadClear is true it reverses on about half of the frames; otherwise a
                // 2% roll pauses it in state 5.
                if (isAheadClear(i)) {
                    if (Math.abs(rng.nextInt() % 2) == 0)
                        toggleDirection(i);
                } else {
                    int r = Math.abs(rng.nextInt() % 100);
                    if (r < 2) {
                        sprites[i][SPRITE_STATE]  = 5;
                        sprites[i][SPRITE_FRAME]  = 0;
                        sprites[i][SPRITE_STATE2] = 6;
                    }
                }

                if (sprites[i][SPRITE_DIR] == 0) {
                    if (!moveLeft(i, actorSpeeds[sprites[i][SPRITE_TYPE]])) {
                        if (isLedgeAhead(i)) {
                            sprites[i][SPRITE_STATE]  = 7;
                            sprites[i][SPRITE_FRAME]  = 0;
                            sprites[i][SPRITE_STATE2] = 8;
                        } else {
                            sprites[i][SPRITE_STATE]  = 6;
                            sprites[i][SPRITE_FRAME]  = 0;
                            sprites[i][SPRITE_STATE2] = 4;
                        }
                    }
                } else {
                    if (!moveRight(i, actorSpeeds[sprites[i][SPRITE_TYPE]])) {
                        if (isLedgeAhead(i)) {
                            sprites[i][SPRITE_STATE]  = 7;
                            sprites[i][SPRITE_FRAME]  = 0;
                            sprites[i][SPRITE_STATE2] = 8;
                        } else {
                            sprites[i][SPRITE_STATE]  = 6;
                            sprites[i][SPRITE_FRAME]  = 0;
                            sprites[i][SPRITE_STATE2] = 4;
                        }
                    }
                }

                if (isInAir(i)) {
                    sprites[i][SPRITE_STATE] = 2;
                    sprites[i][SPRITE_SPEED] = 500;
                    sprites[i][SPRITE_FRAME] = 0;
                }
                break;

            case 1:
                sprites[i][SPRITE_Y] -= 765;
                changeAnimation(i, 2, 0, false);
                break;

            case 2:
                if (isInAir(i)) {
                    sprites[i][SPRITE_Y] = getFallLimit(sprites[i][SPRITE_X], sprites[i][SPRITE_Y],
                            15, sprites[i][SPRITE_SPEED]);
                    sprites[i][SPRITE_SPEED] += 20;
                    if ((sprites[i][SPRITE_Y] >> 8) - 32
                            - levelAnimData[sprites[i][SPRITE_TYPE]]
                                          [sprites[i][SPRITE_STATE]]
                                          [sprites[i][SPRITE_FRAME]][3] > 143) {
                        sprites[i][SPRITE_Y] = 8192;
                    }
                } else {
                    sprites[i][SPRITE_STATE]  = 5;
                    sprites[i][SPRITE_FRAME]  = 0;
                    sprites[i][SPRITE_STATE2] = 6;
                }
                break;

            case 3:
                if (sprites[i][SPRITE_TIMER] > 0) {
                    sprites[i][SPRITE_TIMER]--;
                } else {
                    sprites[i][SPRITE_STATE]  = 4;
                    sprites[i][SPRITE_FRAME]  = 0;
                    sprites[i][SPRITE_STATE2] = 5;
                }
                if (isInAir(i)) {
                    sprites[i][SPRITE_Y] = getFallLimit(sprites[i][SPRITE_X], sprites[i][SPRITE_Y],
                            15, sprites[i][SPRITE_SPEED]);
                    sprites[i][SPRITE_SPEED] += 20;
                    if ((sprites[i][SPRITE_Y] >> 8) - 32
                            - levelAnimData[sprites[i][SPRITE_TYPE]]
                                          [sprites[i][SPRITE_STATE]]
                                          [sprites[i][SPRITE_FRAME]][3] > 143) {
                        sprites[i][SPRITE_Y] = 8192;
                    }
                }
                break;

            case 4:
                changeAnimation(i, 0, 0, false);
                break;

            case 5:
                // Turns at frames 2 and 5, then goes back to walking after the last frame, with no
                // replay count.
                if (sprites[i][SPRITE_FRAME] == 2 || sprites[i][SPRITE_FRAME] == 5)
                    toggleDirection(i);

                if (sprites[i][SPRITE_FRAME] >= levelAnimData[sprites[i][SPRITE_TYPE]]
                                                            [sprites[i][SPRITE_STATE]].length - 1) {
                    sprites[i][SPRITE_STATE] = 0;
                    sprites[i][SPRITE_FRAME] = 0;
                }
                break;

            case 6:
                changeAnimation(i, 0, 0, true);
                break;

            case 7:
                sprites[i][SPRITE_Y] -= 765;
                changeAnimation(i, 2, 0, false);
                if (sprites[i][SPRITE_DIR] == 0)
                    sprites[i][SPRITE_X] -= 200;
                else
                    sprites[i][SPRITE_X] += 200;
                break;

            case 8:
                moveActor(i, 9);
                break;

            case 9:
                if (sprites[i][SPRITE_FRAME] >= levelAnimData[sprites[i][SPRITE_TYPE]]
                                                            [sprites[i][SPRITE_STATE]].length - 1) {
                    // Same 20% removal-and-drop roll as the chaser.
                    int r = Math.abs(rng.nextInt() % 100);
                    if (r >= 80) {
                        sprites[i][SPRITE_TYPE] = -1;
                        spawnDrop(sprites[i][SPRITE_X] >> 8, (sprites[i][SPRITE_Y] >> 8) - 15, level);
                    }
                }
                break;
        }
    }

    // ================================================================
    //  ENEMY UPDATE — JUMPER
    // ================================================================

    public void updateEnemyJumper(int i) {
        // Jumper states: 0 walks, 1 jumps, 2 falls, 3 waits on the timer, 4 passes to
        // changeAnimation, 5 and 6 turn and then spawn another actor, 7 calls moveActor, and 8
        // rolls for removal with a drop.
        switch (sprites[i][SPRITE_STATE]) {

            case 0:
                // Jumps when its pixel Y is greater than the row in [10] and isClearOfSprites
                // allows it.
                if (sprites[i][SPRITE_Y] >> 8 > sprites[i][10] && isClearOfSprites(i)) {
                    sprites[i][SPRITE_STATE]  = 1;
                    sprites[i][SPRITE_FRAME]  = 0;
                    sprites[i][SPRITE_STATE2] = 7;
                }
                if (sprites[i][SPRITE_DIR] == 0) {
                    if (!moveLeft(i, actorSpeeds[sprites[i][SPRITE_TYPE]])) {
                        // Blocked: go to state 5, which sets its own replay count of 8.
                        sprites[i][SPRITE_STATE]  = 5;
                        sprites[i][SPRITE_FRAME]  = 0;
                        sprites[i][SPRITE_STATE2] = 4;
                    }
                } else {
                    if (!moveRight(i, actorSpeeds[sprites[i][SPRITE_TYPE]])) {
                        sprites[i][SPRITE_STATE]  = 5;
                        sprites[i][SPRITE_FRAME]  = 0;
                        sprites[i][SPRITE_STATE2] = 4;
                    }
                }
                if (isInAir(i)) {
                    // [11] counts how many times the walker found no ground, and its parity below
                    // picks between turning and falling.
                    sprites[i][11]++;
                    // Every other fall just turns around instead of dropping
                    if (sprites[i][11] % 2 == 1) {
                        toggleDirection(i);
                    } else {
                        sprites[i][SPRITE_STATE] = 2;
                        sprites[i][SPRITE_SPEED] = 500;
                        sprites[i][SPRITE_FRAME] = 0;
                    }
                }
                break;

            case 1:
                sprites[i][SPRITE_Y] -= 765;
                changeAnimation(i, 2, 0, false);
                break;

            case 2:
                if (isInAir(i)) {
                    sprites[i][SPRITE_Y] = getFallLimit(sprites[i][SPRITE_X], sprites[i][SPRITE_Y],
                            15, sprites[i][SPRITE_SPEED]);
                    sprites[i][SPRITE_SPEED] += 20;
                    if ((sprites[i][SPRITE_Y] >> 8) - 32
                            - levelAnimData[sprites[i][SPRITE_TYPE]]
                                          [sprites[i][SPRITE_STATE]]
                                          [sprites[i][SPRITE_FRAME]][3] > 143) {
                        sprites[i][SPRITE_Y] = 8192;
                    }
                } else {
                    // Landing returns straight to walking, with no replay state.
                    sprites[i][SPRITE_STATE] = 0;
                    sprites[i][SPRITE_FRAME] = 0;
                }
                break;

            case 3:
                if (sprites[i][SPRITE_TIMER] > 0) {
                    sprites[i][SPRITE_TIMER]--;
                } else {
                    sprites[i][SPRITE_STATE]  = 4;
                    sprites[i][SPRITE_FRAME]  = 0;
                    // When the timer runs out it hands off to state 4 with a count of 10.
                    sprites[i][SPRITE_STATE2] = 10;
                }
                if (isInAir(i)) {
                    sprites[i][SPRITE_Y] = getFallLimit(sprites[i][SPRITE_X], sprites[i][SPRITE_Y],
                            15, sprites[i][SPRITE_SPEED]);
                    sprites[i][SPRITE_SPEED] += 20;
                    if ((sprites[i][SPRITE_Y] >> 8) - 32
                            - levelAnimData[sprites[i][SPRITE_TYPE]]
                                          [sprites[i][SPRITE_STATE]]
                                          [sprites[i][SPRITE_FRAME]][3] > 143) {
                        sprites[i][SPRITE_Y] = 8192;
                    }
                }
                break;

            case 4:
                changeAnimation(i, 0, 0, false);
                break;

            case 5:
                // One-frame step: reverse, then replay state 6 with a count of 8.
                sprites[i][SPRITE_STATE]  = 6;
                sprites[i][SPRITE_STATE2] = 8;
                sprites[i][SPRITE_FRAME]  = 0;
                toggleDirection(i);
                break;

            case 6:
                // From 8, the last-frame check passes nine times to reach -1, and the tenth pass
                // spawns. spawnEnemy gets 1, a point 1920 (7.5 pixels) higher, shifted 3840 (15
                // pixels) right when facing right, and the jumper's own direction.
                if (sprites[i][SPRITE_FRAME] >= levelAnimData[sprites[i][SPRITE_TYPE]]
                                                            [sprites[i][SPRITE_STATE]].length - 1) {
                    if (sprites[i][SPRITE_STATE2] >= 0) {
                        sprites[i][SPRITE_STATE2]--;
                    } else {
                        if (sprites[i][SPRITE_DIR] == 0)
                            spawnEnemy(1, sprites[i][SPRITE_X], sprites[i][SPRITE_Y] - 1920, 0);
                        else
                            spawnEnemy(1, sprites[i][SPRITE_X] + 3840, sprites[i][SPRITE_Y] - 1920, 1);
                        sprites[i][SPRITE_STATE] = 0;
                        sprites[i][SPRITE_FRAME] = 0;
                    }
                }
                break;

            case 7:
                moveActor(i, 8);
                break;

            case 8:
                if (sprites[i][SPRITE_FRAME] >= levelAnimData[sprites[i][SPRITE_TYPE]]
                                                            [sprites[i][SPRITE_STATE]].length - 1) {
                    // Same 20% removal-and-drop roll as the chaser.
                    int r = Math.abs(rng.nextInt() % 100);
                    if (r >= 80) {
                        sprites[i][SPRITE_TYPE] = -1;
                        spawnDrop(sprites[i][SPRITE_X] >> 8, (sprites[i][SPRITE_Y] >> 8) - 15, level);
                    }
                }
                break;
        }
    }

    // ================================================================
    //  ENEMY UPDATE — PROJECTILE
    // ================================================================

    public void updateEnemyProjectile(int i) {
        // Projectile states: 0 travels, 1 falls, 2 waits on the timer, 3 slides and then drops to
        // a set point, 4 turns, and 5 removes itself and on stage 6 may fire a new projectile.
        switch (sprites[i][SPRITE_STATE]) {

            case 0:
                if (sprites[i][SPRITE_DIR] == 0) {
                    if (!moveLeft(i, actorSpeeds[sprites[i][SPRITE_TYPE]])) {
                        // Blocked at pixel row 162 or lower frees the row, and the break leaves
                        // the switch, so the airborne check is skipped. Blocked higher up, it
                        // turns through state 4.
                        if (sprites[i][SPRITE_Y] >> 8 >= 162) {
                            sprites[i][SPRITE_TYPE] = -1;
                            break;
                        }
                        sprites[i][SPRITE_STATE] = 4;
                        sprites[i][SPRITE_FRAME] = 0;
                    }
                } else {
                    if (!moveRight(i, actorSpeeds[sprites[i][SPRITE_TYPE]])) {
                        if (sprites[i][SPRITE_Y] >> 8 >= 162) {
                            sprites[i][SPRITE_TYPE] = -1;
                            break;
                        }
                        sprites[i][SPRITE_STATE] = 4;
                        sprites[i][SPRITE_FRAME] = 0;
                    }
                }

                // It left the ground, so it falls starting at speed 500.
                if (isInAir(i)) {
                    sprites[i][SPRITE_STATE] = 1;
                    sprites[i][SPRITE_SPEED] = 500;
                    sprites[i][SPRITE_FRAME] = 0;
                }
                break;

            case 1:
                if (isInAir(i)) {
                    sprites[i][SPRITE_Y] = getFallLimit(sprites[i][SPRITE_X], sprites[i][SPRITE_Y],
                            15, sprites[i][SPRITE_SPEED]);
                    sprites[i][SPRITE_SPEED] += 20;
                    // Unlike the other actors, passing the bottom edge frees the row instead of
                    // putting it back at pixel 32.
                    if ((sprites[i][SPRITE_Y] >> 8) - 32
                            - levelAnimData[sprites[i][SPRITE_TYPE]]
                                          [sprites[i][SPRITE_STATE]]
                                          [sprites[i][SPRITE_FRAME]][3] > 143) {
                        sprites[i][SPRITE_TYPE] = -1;
                    }
                } else {
                    sprites[i][SPRITE_STATE] = 0;
                    sprites[i][SPRITE_FRAME] = 0;
                }
                break;

            case 2:
                if (sprites[i][SPRITE_TIMER] > 0) {
                    sprites[i][SPRITE_TIMER]--;
                } else {
                    sprites[i][SPRITE_STATE] = 0;
                    sprites[i][SPRITE_FRAME] = 0;
                }
                if (isInAir(i)) {
                    sprites[i][SPRITE_Y] = getFallLimit(sprites[i][SPRITE_X], sprites[i][SPRITE_Y],
                            15, sprites[i][SPRITE_SPEED]);
                    sprites[i][SPRITE_SPEED] += 20;
                    if ((sprites[i][SPRITE_Y] >> 8) - 32
                            - levelAnimData[sprites[i][SPRITE_TYPE]]
                                          [sprites[i][SPRITE_STATE]]
                                          [sprites[i][SPRITE_FRAME]][3] > 143) {
                        sprites[i][SPRITE_Y] = 8192;
                    }
                }
                break;

            case 3:
                // Slide left to the column in [11], then drop to the row in [10]
                if (sprites[i][SPRITE_X] >> 8 >= sprites[i][11]) {
                    // Each step is 800, or 3.125 pixels.
                    sprites[i][SPRITE_X] -= 800;
                } else if (sprites[i][SPRITE_Y] >> 8 < sprites[i][10]) {
                    sprites[i][SPRITE_Y] += 800;
                    // Clamps the last step so Y lands exactly on the row in [10]; a [10] of 100
                    // gives 25600.
                    if (sprites[i][SPRITE_Y] >> 8 > sprites[i][10])
                        sprites[i][SPRITE_Y] = sprites[i][10] << 8;

                    if ((sprites[i][SPRITE_Y] >> 8) - 32
                            - levelAnimData[sprites[i][SPRITE_TYPE]]
                                          [sprites[i][SPRITE_STATE]]
                                          [sprites[i][SPRITE_FRAME]][3] > 143) {
                        sprites[i][SPRITE_TYPE] = -1;
                        return;
                    }
                } else {
                    // At the target row it starts travelling in state 0.
                    sprites[i][SPRITE_STATE] = 0;
                    sprites[i][SPRITE_FRAME] = 0;
                }
                break;

            case 4:
                toggleDirection(i);
                sprites[i][SPRITE_STATE] = 0;
                sprites[i][SPRITE_FRAME] = 0;
                break;

            case 5:
                // The row is freed before any spawn.
                sprites[i][SPRITE_TYPE] = -1;
                if (stageNumber == 6) {
                    int projType = 0;
                    // r under 30 gives projType 0 to 2, r from 30 to 59 gives 4 to 6, and 60 or
                    // more spawns nothing, so 40% of these removals fire nothing and type 3 is
                    // never chosen.
                    int r = Math.abs(rng.nextInt() % 100);
                    if (r < 30)      projType = Math.abs(rng.nextInt() % 3);
                    else if (r < 60) projType = 4 + Math.abs(rng.nextInt() % 3);
                    // Spawns 15 pixels above the removed projectile, with 200 as the last
                    // argument.
                    if (r < 60)
                        spawnProjectile(sprites[i][SPRITE_X] >> 8,
                                        (sprites[i][SPRITE_Y] >> 8) - 15,
                                        projType, 200);
                }
                break;
        }
    }
}
