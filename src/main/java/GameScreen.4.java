/*
 * Runs the play screen of a small platform game on a fixed 176x208 canvas, where the player,
 * enemies, thrown items and player shots move in 8.8 fixed-point coordinates (pixel = value >> 8).
 * Each object kind lives in a plain int table: row 0 of sprites is the player, itemTable holds
 * enemy projectiles and effects, and shots holds player bullets; a slot is free when its first
 * value is negative. updatePlayer moves the player through its numbered states and checks contact
 * with enemies and projectiles, fireShot fills a shot slot that updateShot then moves, and
 * paintEnemies both moves and draws every itemTable entry. Walls come from tileMap, a grid of
 * 11-pixel tiles that starts 32 pixels below the top of the screen.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends FullCanvas implements Runnable {
    public SnowBros game;
    public boolean running = true;
    public Random random = new Random();
    public Image[] spriteImages;
    public Image[] tileImages;
    public Image[] digits;
    public int gameState = -1;
    public int lastGameStatus = -1;
    /**
     * Thirteen rows by sixteen columns of 11-pixel tiles; 16 * 11 = 176 fills screenWidth, and the
     * bottom edge sits at 32 + 13 * 11 = 175 pixels.
     */
    public byte[][] tileMap = new byte[13][16];
    public int screenWidth = 176;
    public int screenHeight = 208;
    public int level;
    public int lives;
    /**
     * Row 0 is the player. Per row: [0] frame-set index into frameData, [1] x and [2] y in 8.8
     * fixed point, [3] facing (0 or other), [5] state, [6] animation frame, [7] vertical speed,
     * [9] repeat count for the hit animation.
     */
    public int[][] sprites;
    /**
     * Shared player flags: [0] a mode that changes falling and ground states and enables firing,
     * [1] a ground-state choice, [2] doubles shot speed, [3] selects the large bullet, [5] the
     * enemy slot touched in state 10, [6] a countdown that blocks collisions, [7] the timer for
     * states 11 and 12.
     */
    public int[] flags = new int[8];
    /**
     * Each shot: [0] x and [1] y in 8.8 fixed point, [2] ticks alive, [3] vertical speed, [4]
     * direction (0 moves left, 1 moves right).
     */
    public int[][] shots = new int[10][5];
    /**
     * Each entry: [0] kind (negative means free), [1] x and [2] y in fixed point, [3] animation
     * frame, [4] direction or a velocity or countdown depending on kind, [5] vertical speed.
     */
    public int[][] itemTable = new int[10][6];
    public boolean[] soundFlags;
    public Sound sound;
    public long lastInputTime;
    public int delay;
    /**
     * Indexed by frame set, then state, then frame; entry [2] is used as frame width and [3] as
     * frame height.
     */
    public byte[][][][] frameData = new byte[15][][][];
    /**
     * Per frame set, the number of states it has; the enemy contact check skips an enemy whose
     * state is not below this count.
     */
    public byte[] frameCounts = {0, 3, 4, 8, 8, 7, 5, 7, 10, 10, 3, 4, 8, 4, 1};
    /**
     * Two bullet sizes, two alternating frames each, as source x, source y, width, height.
     */
    public byte[][][] bulletFrames = {{{0, 0, 3, 7}, {3, 0, 3, 7}}, {{6, 0, 9, 9}, {15, 0, 9, 9}}};
    public int savedLevel;

    // Draws the number right-aligned so that its last digit ends at x.
    public void drawScore(Graphics graphics, int x, int y, int value) {
        String num = Integer.toString(value);
        for (int i = 0; i < num.length(); i++) {
            // Each digit is cut from a strip at 9 pixels per digit; for 305 the digits land at
            // x-27, x-18 and x-9.
            drawSprite(graphics, digits[1], x - (num.length() - i) * 9, y, Integer.parseInt(num.substring(i, i + 1)) * 9, 50, 9, 13, false);
        }
    }

    public void drawDigit(Graphics graphics, int x, int y, int digit) {
        drawSprite(graphics, spriteImages[3], x, y, digit * 9, 47, 9, 12, false);
    }

    // align 0 draws from x to the right, anything else centres the number on x.
    public void drawNumberAligned(Graphics graphics, int x, int y, int number, int align) {
        String num = Integer.toString(number);
        if (align == 0) {
            for (int i = 0; i < num.length(); i++) {
                drawDigit(graphics, x + i * 9, y, Integer.parseInt(num.substring(i, i + 1)));
            }
        } else {
            for (int i = 0; i < num.length(); i++) {
                // The shift rounds half the length down, so for 305 the digits sit at x-9, x and
                // x+9, and for 42 at x-9 and x.
                drawDigit(graphics, x - ((num.length() >> 1) - i) * 9, y, Integer.parseInt(num.substring(i, i + 1)));
            }
        }
    }

    /**
     * Advances the player one tick: a timed mode reset, the state-specific step, a switch into
     * falling, then contact checks that can move the player into hit state 13 and stop the tick.
     */
    public void updatePlayer() {
        // After 500 ms with no newer lastInputTime, and unless soundFlags[0] is set, the flags[0]
        // mode drops back to 0.
        if (!soundFlags[0] && System.currentTimeMillis() - lastInputTime > 500L && flags[0] != 0) {
            flags[0] = 0;
            swapPlayerFrame();
        }
        if (flags[6] > 0) {
            flags[6]--;
        }
        switch (sprites[0][5]) {
            case 3:
                // State 3 rises 765/256, about 3 pixels, per tick until its animation reaches its
                // last frame.
                sprites[0][2] -= 765;
                if (sprites[0][6] >= frameData[0][3].length - 1) {
                    if (flags[0] == 1) {
                        sprites[0][5] = 9;
                        // 500 is the starting downward speed, about 2 pixels per tick, which the
                        // falling branch then grows by 20 each tick.
                        sprites[0][7] = 500;
                    } else {
                        sprites[0][5] = 4;
                        sprites[0][7] = 500;
                    }
                    sprites[0][6] = 0;
                }
                break;
            case 4:
            case 9:
                // While canStand(0) returns true the player keeps falling; getWallLimit receives
                // the current speed and returns the new y.
                if (canStand(0)) {
                    sprites[0][2] = getWallLimit(sprites[0][1], sprites[0][2], 15, sprites[0][7]);
                    sprites[0][7] += 20;
                    if ((sprites[0][2] >> 8) - frameData[0][sprites[0][5]][sprites[0][6]][3] > screenHeight) {
                        // Falling past the bottom of the screen puts the player back at y = 8192,
                        // that is 32 pixels, the top of the tile area.
                        sprites[0][2] = 8192;
                    }
                } else {
                    // Landing picks a ground state from the two flags: 8 or 6 when flags[0] is 1,
                    // otherwise 2 or 0.
                    if (flags[0] == 1) {
                        if (flags[1] == 1) {
                            sprites[0][5] = 8;
                        } else {
                            sprites[0][5] = 6;
                        }
                    } else if (flags[1] == 1) {
                        sprites[0][5] = 2;
                    } else {
                        sprites[0][5] = 0;
                    }
                    sprites[0][6] = 0;
                }
                break;
            case 11:
            case 12:
                // States 11 and 12 last for flags[7] ticks and then hand over to falling state 4
                // with fresh speed.
                flags[7]--;
                if (flags[7] <= 0) {
                    sprites[0][5] = 4;
                    sprites[0][7] = 500;
                    sprites[0][6] = 0;
                }
                break;
            case 13:
                if (sprites[0][6] >= frameData[0][13].length - 1) {
                    // The count in sprites[0][9] replays the hit animation until it goes below
                    // zero: starting from 8 the animation plays nine more times.
                    if (sprites[0][9] >= 0) {
                        sprites[0][9]--;
                        sprites[0][6] = 0;
                        break;
                    }
                    if (lives > 0) {
                        restartLevel();
                    } else {
                        // With no lives left the previous state is kept in lastGameStatus and the
                        // game switches to state 15, with the player reset to state 3 at
                        // mid-screen.
                        lastGameStatus = gameState;
                        System.out.println(new StringBuffer().append("gameStatus:").append(gameState).toString());
                        gameState = 15;
                        flags[0] = 0;
                        sprites[0][5] = 3;
                        sprites[0][6] = 0;
                        sprites[0][3] = 0;
                        // screenWidth << 7 is half the width in 8.8 fixed point (88 pixels); 41728
                        // is 163 << 8, i.e. 163 pixels.
                        sprites[0][1] = screenWidth << 7;
                        sprites[0][2] = 41728;
                    }
                    return;
                }
                break;
            default:
                break;
        }
        // On any tick where canStand(0) holds and the player is not already rising, falling,
        // timed, in state 10 or hit, the player starts falling; gameState 7 turns this off.
        if (gameState != 7 && canStand(0) && sprites[0][5] != 3 && sprites[0][5] != 4 && sprites[0][5] != 11 && sprites[0][5] != 12 && sprites[0][5] != 4 && sprites[0][5] != 9 && sprites[0][5] != 10 && sprites[0][5] != 13) {
            if (flags[0] == 1) {
                sprites[0][5] = 9;
            } else {
                sprites[0][5] = 4;
            }
            sprites[0][6] = 0;
            sprites[0][7] = 500;
        }
        // Player against enemies.
        for (int i = 1; i < sprites.length && sprites[0][5] <= 9 && flags[6] <= 0; i++) {
            if (sprites[i][0] >= 0 && sprites[i][0] != 14 && (sprites[i][0] == -1 || sprites[i][5] < frameCounts[sprites[i][0]]) && sprites[i][8] <= 0) {
                // The hitbox is a 6-pixel-wide column centred in the frame: for a 16-pixel frame
                // (16 - 6) >> 1 = 5, so the box starts 5 pixels in.
                int offsetX = frameData[sprites[i][0]][sprites[i][5]][sprites[i][6]][2] - 6 >> 1;
                int offsetY = frameData[sprites[i][0]][sprites[i][5]][sprites[i][6]][3] - 6 >> 1;
                int playerOffsetX = frameData[sprites[0][0]][sprites[0][5]][sprites[0][6]][2] - 6 >> 1;
                int playerOffsetY = frameData[sprites[0][0]][sprites[0][5]][sprites[0][6]][3] - 6 >> 1;
                if (overlaps((sprites[i][1] >> 8) + offsetX, (sprites[i][2] >> 8) + offsetY, 6, 15, (sprites[0][1] >> 8) + playerOffsetX, (sprites[0][2] >> 8) + playerOffsetY, 6, 15)) {
                    // Touching frame set 1 costs no life: outside levels 6, 13 and 18 the player
                    // enters state 10 and flags[5] keeps that enemy's slot; on those levels the
                    // player bounces into rising state 3 with 40 ticks without contact.
                    if (sprites[i][0] != 1) {
                        lives--;
                        sprites[0][5] = 13;
                        sprites[0][6] = 0;
                        savedLevel = level;
                        if (lives > 0) {
                            // Eight or sixteen extra plays of the hit animation, depending on
                            // whether a life remains.
                            sprites[0][9] = 8;
                        } else {
                            sprites[0][9] = 16;
                        }
                        resetState();
                        break;
                    } else if (level != 6 && level != 13 && level != 18) {
                        sprites[0][5] = 10;
                        sprites[0][6] = 0;
                        flags[5] = i;
                    } else {
                        sprites[0][5] = 3;
                        sprites[0][6] = 0;
                        flags[6] = 40;
                    }
                }
            }
        }
        // Player against enemy projectiles.
        for (int i = 0; i < itemTable.length && sprites[0][5] <= 9 && flags[6] <= 0; i++) {
            if (itemTable[i][0] >= 0) {
                int playerOffsetX = frameData[sprites[0][0]][sprites[0][5]][sprites[0][6]][2] - 6 >> 1;
                int playerOffsetY = frameData[sprites[0][0]][sprites[0][5]][sprites[0][6]][3] - 6 >> 1;
                // The projectile box is drawn upward from its y by its frame height; the player
                // box ends at the player y and is 15 - 2 * offsetY pixels tall.
                if (overlaps(itemTable[i][1] >> 8, (itemTable[i][2] >> 8) - spriteFrames[itemTable[i][0]][itemTable[i][3]][3], spriteFrames[itemTable[i][0]][itemTable[i][3]][2], spriteFrames[itemTable[i][0]][itemTable[i][3]][3], (sprites[0][1] >> 8) + playerOffsetX, (sprites[0][2] >> 8) + playerOffsetY - 15, 6, 15 - (playerOffsetY << 1))) {
                    lives--;
                    sprites[0][5] = 13;
                    sprites[0][6] = 0;
                    savedLevel = level;
                    if (lives > 0) {
                        sprites[0][9] = 8;
                    } else {
                        sprites[0][9] = 16;
                    }
                    resetState();
                    return;
                }
            }
        }
    }

    /**
     * Puts the player back at mid-screen in state 7 with every flag cleared and a 40-tick
     * collision pause.
     */
    public void restartLevel() {
        flags[0] = 1;
        flags[1] = 0;
        flags[2] = 0;
        flags[3] = 0;
        flags[4] = -1;
        flags[5] = -1;
        flags[6] = 40;
        flags[7] = 0;
        sprites[0][5] = 7;
        sprites[0][6] = 0;
        sprites[0][3] = 0;
        sprites[0][1] = screenWidth << 7;
        sprites[0][2] = 41728;
    }

    /**
     * Same as restartLevel except that flags[2] and flags[3], the faster and larger shots, are
     * kept; index is not read.
     */
    public void resetPlayer(int index) {
        flags[0] = 1;
        flags[1] = 0;
        flags[4] = -1;
        flags[5] = -1;
        flags[6] = 40;
        flags[7] = 0;
        sprites[0][5] = 7;
        sprites[0][6] = 0;
        sprites[0][3] = 0;
        sprites[0][1] = screenWidth << 7;
        sprites[0][2] = 41728;
    }

    // Returns the slot used, or -1 when all slots are taken.
    public int spawnEnemy(int type, int x, int y, int direction) {
        for (int i = 0; i < itemTable.length; i++) {
            if (itemTable[i][0] < 0) {
                itemTable[i][0] = type;
                itemTable[i][1] = x;
                itemTable[i][2] = y;
                itemTable[i][4] = direction;
                if (type == 5) {
                    // Index [5] is the starting vertical speed: kind 5 starts at 100, every other
                    // kind at 500.
                    itemTable[i][5] = 100;
                } else {
                    itemTable[i][5] = 500;
                }
                itemTable[i][3] = 0;
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves and draws each live itemTable entry in one pass, so it must run once per tick for
     * objects to advance; entries mark themselves free by setting kind to -1.
     */
    public void paintEnemies(Graphics graphics) {
        for (int i = 0; i < itemTable.length; i++) {
            if (itemTable[i][0] >= 0) {
                switch (itemTable[i][0]) {
                    case 0:
                        itemTable[i][3]++;
                        if (itemTable[i][3] >= spriteFrames[0].length) {
                            itemTable[i][3] = 0;
                        }
                        // Kind 0 homes in on the player at 300/256 pixels per tick on both axes,
                        // flipped when moving right.
                        if (itemTable[i][1] < sprites[0][1]) {
                            itemTable[i][4] = 1;
                            itemTable[i][1] += 300;
                            // Drawn only on even frames, so it flickers, and random.nextInt() % 3
                            // shakes it by -2 to 2 pixels each way.
                            if (itemTable[i][3] % 2 == 0) {
                                drawSprite(graphics, spriteImages[2], (itemTable[i][1] >> 8) + random.nextInt() % 3, (itemTable[i][2] >> 8) - spriteFrames[0][itemTable[i][3]][3] + random.nextInt() % 3, spriteFrames[0][itemTable[i][3]][0], spriteFrames[0][itemTable[i][3]][1], spriteFrames[0][itemTable[i][3]][2], spriteFrames[0][itemTable[i][3]][3], true);
                            }
                        } else {
                            itemTable[i][4] = 0;
                            itemTable[i][1] -= 300;
                            if (itemTable[i][3] % 2 == 0) {
                                drawSprite(graphics, spriteImages[2], (itemTable[i][1] >> 8) + random.nextInt() % 3, (itemTable[i][2] >> 8) - spriteFrames[0][itemTable[i][3]][3] + random.nextInt() % 3, spriteFrames[0][itemTable[i][3]][0], spriteFrames[0][itemTable[i][3]][1], spriteFrames[0][itemTable[i][3]][2], spriteFrames[0][itemTable[i][3]][3], false);
                            }
                        }
                        if (itemTable[i][2] < sprites[0][2]) {
                            itemTable[i][2] += 300;
                        } else {
                            itemTable[i][2] -= 300;
                        }
                        break;
                    case 1:
                        if (itemTable[i][4] == 0) {
                            itemTable[i][1] -= 800;
                            drawSprite(graphics, spriteImages[2], itemTable[i][1] >> 8, (itemTable[i][2] >> 8) - spriteFrames[1][itemTable[i][3]][3], spriteFrames[1][itemTable[i][3]][0], spriteFrames[1][itemTable[i][3]][1], spriteFrames[1][itemTable[i][3]][2], spriteFrames[1][itemTable[i][3]][3], false);
                        } else {
                            itemTable[i][1] += 800;
                            drawSprite(graphics, spriteImages[2], itemTable[i][1] >> 8, (itemTable[i][2] >> 8) - spriteFrames[1][itemTable[i][3]][3], spriteFrames[1][itemTable[i][3]][0], spriteFrames[1][itemTable[i][3]][1], spriteFrames[1][itemTable[i][3]][2], spriteFrames[1][itemTable[i][3]][3], true);
                        }
                        itemTable[i][3]++;
                        int col = (itemTable[i][1] >> 8) / 11;
                        int row = ((itemTable[i][2] >> 8) - 32) / 11;
                        // Kind 1 flies 800/256 pixels per tick and is freed when it enters a
                        // non-empty tile or runs out of animation frames.
                        if (col >= 0 && col < tileMap[row].length && tileMap[row][col] != 0 || itemTable[i][3] >= spriteFrames[itemTable[i][0]].length) {
                            itemTable[i][0] = -1;
                        }
                        break;
                    case 2:
                        itemTable[i][2] += 600;
                        drawSprite(graphics, spriteImages[2], itemTable[i][1] >> 8, (itemTable[i][2] >> 8) - spriteFrames[2][itemTable[i][3]][3], spriteFrames[2][itemTable[i][3]][0], spriteFrames[2][itemTable[i][3]][1], spriteFrames[2][itemTable[i][3]][2], spriteFrames[2][itemTable[i][3]][3], false);
                        itemTable[i][3]++;
                        // Kind 2 falls 600/256 pixels per tick; its frame is held at 9 until it is
                        // below 154 pixels, then stops at the last frame, and it is freed below
                        // 164 pixels.
                        if (itemTable[i][2] >> 8 < 154 && itemTable[i][3] > 9) {
                            itemTable[i][3] = 9;
                        }
                        if (itemTable[i][3] >= spriteFrames[itemTable[i][0]].length) {
                            itemTable[i][3] = spriteFrames[itemTable[i][0]].length - 1;
                        }
                        if (itemTable[i][2] >> 8 > 164) {
                            itemTable[i][0] = -1;
                        }
                        break;
                    case 3:
                        if (itemTable[i][4] == 0) {
                            itemTable[i][1] -= 800;
                            drawSprite(graphics, spriteImages[1], itemTable[i][1] >> 8, (itemTable[i][2] >> 8) - spriteFrames[3][itemTable[i][3]][3], spriteFrames[3][itemTable[i][3]][0], spriteFrames[3][itemTable[i][3]][1], spriteFrames[3][itemTable[i][3]][2], spriteFrames[3][itemTable[i][3]][3], false);
                        } else {
                            itemTable[i][1] += 800;
                            drawSprite(graphics, spriteImages[1], itemTable[i][1] >> 8, (itemTable[i][2] >> 8) - spriteFrames[3][itemTable[i][3]][3], spriteFrames[3][itemTable[i][3]][0], spriteFrames[3][itemTable[i][3]][1], spriteFrames[3][itemTable[i][3]][2], spriteFrames[3][itemTable[i][3]][3], true);
                        }
                        // Kind 3 moves like kind 1 but is only freed on leaving the screen
                        // sideways.
                        if (itemTable[i][1] >> 8 < screenWidth && itemTable[i][1] >= 0) {
                            break;
                        }
                        itemTable[i][0] = -1;
                        break;
                    case 4:
                        itemTable[i][3]++;
                        if (itemTable[i][3] >= spriteFrames[4].length) {
                            itemTable[i][3] = 0;
                        }
                        drawSprite(graphics, spriteImages[1], itemTable[i][1] >> 8, (itemTable[i][2] >> 8) - spriteFrames[4][itemTable[i][3]][3], spriteFrames[4][itemTable[i][3]][0], spriteFrames[4][itemTable[i][3]][1], spriteFrames[4][itemTable[i][3]][2], spriteFrames[4][itemTable[i][3]][3], false);
                        // Kind 4 is thrown: [4] is its horizontal velocity and [5] gains 20 per
                        // tick as gravity, and it is freed at 175 pixels, the bottom of the tile
                        // area.
                        itemTable[i][1] += itemTable[i][4];
                        itemTable[i][2] += itemTable[i][5];
                        itemTable[i][5] += 20;
                        if (itemTable[i][2] >> 8 >= 175) {
                            itemTable[i][0] = -1;
                        }
                        break;
                    case 5:
                        // Kind 5 speeds up 160 per tick up to 2560, which is 10 pixels per tick;
                        // while the speed is negative it rises freely, once positive getWallLimit
                        // decides the new y.
                        itemTable[i][5] += 160;
                        if (itemTable[i][5] > 2560) {
                            itemTable[i][5] = 2560;
                        }
                        if (itemTable[i][5] < 0) {
                            itemTable[i][2] += itemTable[i][5];
                        } else {
                            itemTable[i][2] = getWallLimit(itemTable[i][1], itemTable[i][2], 1, itemTable[i][5]);
                        }
                        drawSprite(graphics, spriteImages[1], itemTable[i][1] >> 8, (itemTable[i][2] >> 8) - spriteFrames[5][itemTable[i][3]][3], spriteFrames[5][itemTable[i][3]][0], spriteFrames[5][itemTable[i][3]][1], spriteFrames[5][itemTable[i][3]][2], spriteFrames[5][itemTable[i][3]][3], false);
                        col = (itemTable[i][1] >> 8) / 11;
                        row = ((itemTable[i][2] >> 8) - 32) / 11;
                        if (col >= 0 && row >= 0 && row < tileMap.length && col < tileMap[row].length) {
                            // On landing the item turns into type 6 for 20 frames.
                            if (!isTileClear(itemTable[i][1], itemTable[i][2], itemTable[i][5])) {
                                itemTable[i][0] = 6;
                                // 2048 is 8 pixels, shifting the landing effect left; index [4]
                                // then serves as its countdown.
                                itemTable[i][1] -= 2048;
                                itemTable[i][3] = 0;
                                itemTable[i][4] = 20;
                                break;
                            }
                        } else {
                            itemTable[i][0] = -1;
                            break;
                        }
                        break;
                    case 6:
                        // The countdown is lowered before the test, so from 20 the effect draws
                        // for 20 ticks (19 down to 0) and is freed when it reaches -1.
                        itemTable[i][4]--;
                        if (itemTable[i][4] < 0) {
                            itemTable[i][0] = -1;
                        } else {
                            itemTable[i][3]++;
                            if (itemTable[i][3] >= spriteFrames[6].length) {
                                itemTable[i][3] = 0;
                            }
                            // Drawn 2 pixels lower than its frame height alone would put it.
                            drawSprite(graphics, spriteImages[2], itemTable[i][1] >> 8, (itemTable[i][2] >> 8) - spriteFrames[6][itemTable[i][3]][3] + 2, spriteFrames[6][itemTable[i][3]][0], spriteFrames[6][itemTable[i][3]][1], spriteFrames[6][itemTable[i][3]][2], spriteFrames[6][itemTable[i][3]][3], false);
                        }
                }
            }
        }
    }

    public void fireShot() {
        // No shot while the player is in states 10 to 13, nor unless flags[0] is 1 and the
        // animation is on frame 0 or 3.
        if (sprites[0][5] == 10 || sprites[0][5] == 11 || sprites[0][5] == 12 || sprites[0][5] == 13) {
            return;
        }
        if (flags[0] == 1 && (sprites[0][6] == 3 || sprites[0][6] == 0)) {
            if (soundFlags[2]) {
                sound.stop();
                sound.play(1);
            }
            // A shot starts at the middle of the player frame horizontally (width << 7 is half the
            // width in fixed point) and height - 8 pixels above the player's y, moving up at 200;
            // facing 0 gives a left shot, any other facing a right one. With all ten slots busy no
            // shot is fired.
            if (sprites[0][3] == 0) {
                for (int i = 0; i < shots.length; i++) {
                    if (shots[i][0] < 0) {
                        shots[i][0] = sprites[0][1] + (frameData[0][sprites[0][5]][sprites[0][6]][2] << 7);
                        shots[i][1] = sprites[0][2] - (frameData[0][sprites[0][5]][sprites[0][6]][3] - 8 << 8);
                        shots[i][2] = 0;
                        shots[i][3] = -200;
                        shots[i][4] = 0;
                        return;
                    }
                }
            } else {
                for (int i = 0; i < shots.length; i++) {
                    if (shots[i][0] < 0) {
                        shots[i][0] = sprites[0][1] + (frameData[0][sprites[0][5]][sprites[0][6]][2] << 7);
                        shots[i][1] = sprites[0][2] - (frameData[0][sprites[0][5]][sprites[0][6]][3] - 8 << 8);
                        shots[i][2] = 0;
                        shots[i][3] = -200;
                        shots[i][4] = 1;
                        return;
                    }
                }
            }
        }
    }

    /**
     * Moves one shot a tick; a shot whose slot is free must not be passed in, and callers skip
     * slots with a negative x.
     */
    public void updateShot(int index) {
        // Horizontal speed is 980/256, about 3.8 pixels per tick, or twice that when flags[2] is
        // 1.
        if (flags[2] != 1) {
            if (shots[index][4] == 0) {
                shots[index][0] -= 980;
            } else {
                shots[index][0] += 980;
            }
        } else if (shots[index][4] == 0) {
            shots[index][0] -= 1960;
        } else {
            shots[index][0] += 1960;
        }
        shots[index][1] += shots[index][3];
        // Gravity of 80 per tick: from -200 the speed reaches 1080 on the 16th call, so a shot
        // lives 15 ticks before it is freed by age.
        shots[index][3] += 80;
        shots[index][2]++;
        if (shots[index][3] > 1024) {
            shots[index][0] = -1;
            shots[index][1] = -1;
            return;
        }
        int col = (shots[index][0] >> 8) / 11;
        // The tile test looks 5 pixels below the shot's y; rows past the last are clamped to row
        // 12.
        int row = ((shots[index][1] >> 8) + 5 - 32) / 11;
        if (row >= 13) {
            row = 12;
        }
        if (row < 0 || col >= tileMap[row].length || row >= tileMap.length || shots[index][0] >> 8 < 0 || tileMap[row][col] != 0) {
            // Setting x to -1 frees the slot for the next fireShot.
            shots[index][0] = -1;
            shots[index][1] = -1;
        }
    }

    public void paintShots(Graphics graphics) {
        for (int i = 0; i < shots.length; i++) {
            if (shots[i][0] >= 0) {
                // flags[3] chooses the 9x9 bullet over the 3x7 one, [2] % 2 alternates its two
                // frames, and direction 1 draws it flipped.
                if (flags[3] == 1) {
                    if (shots[i][4] == 1) {
                        drawSprite(graphics, spriteImages[1], shots[i][0] >> 8, shots[i][1] >> 8, bulletFrames[1][shots[i][2] % 2][0], bulletFrames[1][shots[i][2] % 2][1], bulletFrames[1][shots[i][2] % 2][2], bulletFrames[1][shots[i][2] % 2][3], true);
                    } else {
                        drawSprite(graphics, spriteImages[1], shots[i][0] >> 8, shots[i][1] >> 8, bulletFrames[1][shots[i][2] % 2][0], bulletFrames[1][shots[i][2] % 2][1], bulletFrames[1][shots[i][2] % 2][2], bulletFrames[1][shots[i][2] % 2][3], false);
                    }
                } else if (shots[i][4] == 1) {
                    drawSprite(graphics, spriteImages[1], shots[i][0] >> 8, shots[i][1] >> 8, bulletFrames[0][shots[i][2] % 2][0], bulletFrames[0][shots[i][2] % 2][1], bulletFrames[0][shots[i][2] % 2][2], bulletFrames[0][shots[i][2] % 2][3], true);
                } else {
                    drawSprite(graphics, spriteImages[1], shots[i][0] >> 8, shots[i][1] >> 8, bulletFrames[0][shots[i][2] % 2][0], bulletFrames[0][shots[i][2] % 2][1], bulletFrames[0][shots[i][2] % 2][2], bulletFrames[0][shots[i][2] % 2][3], false);
                }
            }
        }
    }
}
