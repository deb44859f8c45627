import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas for one level: a 13x16 tile grid plus sprites, bullets and effects in 8.8 fixed point.
 * Sprite y is the bottom edge, and every tile lookup subtracts 32 before dividing by TILE_SIZE.
 */
public class GameScreen extends FullCanvas implements Runnable {

    // Constants
    private static final int TILE_SIZE = 11;
    /**
     * The play area is exactly the tile grid: 16 * 11 = 176 wide and 13 * 11 = 143 high.
     */
    private static final int PLAY_W = 176;
    private static final int PLAY_H = 143;

    public SnowBros game;
    public boolean exist;
    public boolean running = true;
    public int delay = 0;
    public Random rand = new Random();
    public long time2;
    public Image[] images;
    public Image background;
    public Image scoreFont;
    public Image level4;
    public Image[] numbers;
    public int gameState = -1;
    public int lastGameStatus = -1;
    /**
     * Indexed [row][column]. A cell of 0 is empty and never drawn; any other value is solid.
     * loadLevel fills it with 208 bytes per level.
     */
    public byte[][] level = new byte[13][16];
    public int screenY;
    public int screenWidth = 176;
    public int screenHeight = 208;
    public int currentLevel;

    //characters
    public int score;
    public int lives;
    public int counter;

    // per sprite: [0] type, [1] x, [2] y (8.8 fixed point), [3] direction, [5] animation, [6] frame
    public int[][] sprites;

    //flags
    public int[] flags = new int[8];

    /**
     * Per bullet: [0] x and [1] y in 8.8, [2] frame counter. [0] == -1 marks a free slot.
     */
    public int[][] bullets = new int[10][5];
    /**
     * [0] == -1 marks a free slot. Otherwise [0] is the effect type and [1], [2] are pixel
     * coordinates.
     */
    public int[][] effectsData = new int[15][4];
    public int lastScore = 0;
    /**
     * Indexed [type][animation][frame]. Entry [2] is the width and [3] the height used by every
     * hit and tile test.
     */
    public byte[][][][] npcAnim = new byte[15][][][];
    public byte[] npcAnimFrames = {0, 3, 4, 8, 8, 7, 5, 7, 10, 10, 3, 4, 8, 4, 1};
    /**
     * Step size per sprite type in 8.8. For example, 450 is about 1.76 px.
     */
    public int[] npcSpeeds = {450, 1500, 150, 500, 500, 500, 550, 500, 500, 500, 400, 450, 500, 400, 300};
    public byte[][][] bulletAnim = {
        {{0, 0, 3, 7}, {3, 0, 3, 7}},
        {{6, 0, 9, 9}, {15, 0, 9, 9}}};
    public static int mode = 1;

    public void updateAndRender(Graphics g) {

        // --- Tir ---
        fireShot();

        // --- Balles ---
        for (int i = 0; i < bullets.length; i++) {
            if (bullets[i][0] >= 0) {
                updateShot(i);
                // Starts at 1 because index 0 is the player.
                for (int b = 1; b < sprites.length; b++) {
                    if (sprites[b][0] >= 0 && overlaps(
                            sprites[b][1] >> 8,
                            (sprites[b][2] >> 8) - npcAnim[sprites[b][0]][sprites[b][5]][sprites[b][6]][3],
                            npcAnim[sprites[b][0]][sprites[b][5]][sprites[b][6]][2],
                            npcAnim[sprites[b][0]][sprites[b][5]][sprites[b][6]][3],
                            bullets[i][0] >> 8,
                            bullets[i][1] >> 8,
                            bulletAnim[0][bullets[i][2] % 2][2],
                            bulletAnim[0][bullets[i][2] % 2][3])) {

                        switch (sprites[b][0]) {
                            case 1:
                                // This continue skips the rest of the sprite loop body, so the
                                // bullet flies on unspent and [8] does not rise. Every other
                                // "continue" branch below does the same.
                                continue;
                            case 2:
                                // The type reacts only while its animation index [5] is below its
                                // npcAnimFrames entry. Otherwise the bullet passes through.
                                if (sprites[b][0] == -1 || sprites[b][5] < npcAnimFrames[sprites[b][0]]) {
                                    sprites[b][5] = 3;
                                    sprites[b][6] = 0;
                                } else {
                                    continue;
                                }
                                break;
                            case 3:
                                if (sprites[b][0] == -1 || sprites[b][5] < npcAnimFrames[sprites[b][0]]) {
                                    sprites[b][5] = 3;
                                    sprites[b][6] = 0;
                                    score += 10;
                                    // extra life for every 30000 points
                                    if ((score - lastScore) / 30000 > 0) {
                                        lastScore = (score - score % 30000);
                                        lives++;
                                    }
                                } else {
                                    continue;
                                }
                                break;
                            case 4:
                                if (sprites[b][0] == -1 || sprites[b][5] < npcAnimFrames[sprites[b][0]]) {
                                    sprites[b][5] = 3;
                                    sprites[b][6] = 0;
                                    score += 10;
                                    if ((score - lastScore) / 30000 > 0) {
                                        lastScore = (score - score % 30000);
                                        lives++;
                                    }
                                } else {
                                    continue;
                                }
                                break;
                            case 5:
                                if (sprites[b][0] == -1 || sprites[b][5] < npcAnimFrames[sprites[b][0]]) {
                                    sprites[b][5] = 3;
                                    sprites[b][6] = 0;
                                    score += 10;
                                    if ((score - lastScore) / 30000 > 0) {
                                        lastScore = (score - score % 30000);
                                        lives++;
                                    }
                                } else {
                                    continue;
                                }
                                break;
                            case 6:
                                if (sprites[b][0] == -1 || sprites[b][5] < npcAnimFrames[sprites[b][0]]) {
                                    sprites[b][5] = 2;
                                    sprites[b][6] = 0;
                                    score += 10;
                                    if ((score - lastScore) / 30000 > 0) {
                                        lastScore = (score - score % 30000);
                                        lives++;
                                    }
                                } else {
                                    continue;
                                }
                                break;
                            case 7:
                                if (sprites[b][0] == -1 || sprites[b][5] < npcAnimFrames[sprites[b][0]]) {
                                    sprites[b][5] = 3;
                                    sprites[b][6] = 0;
                                    score += 10;
                                    if ((score - lastScore) / 30000 > 0) {
                                        lastScore = (score - score % 30000);
                                        lives++;
                                    }
                                } else {
                                    continue;
                                }
                                break;
                            case 8:
                                // Type 8 uses a fixed threshold of 9 rather than its table entry.
                                if (sprites[b][0] == -1 || sprites[b][5] < 9) {
                                    sprites[b][5] = 3;
                                    sprites[b][6] = 0;
                                    score += 10;
                                    if ((score - lastScore) / 30000 > 0) {
                                        lastScore = (score - score % 30000);
                                        lives++;
                                    }
                                } else {
                                    continue;
                                }
                                break;
                            case 9:
                                if (sprites[b][0] == -1 || sprites[b][5] < npcAnimFrames[sprites[b][0]]) {
                                    sprites[b][5] = 3;
                                    sprites[b][6] = 0;
                                    score += 10;
                                    if ((score - lastScore) / 30000 > 0) {
                                        lastScore = (score - score % 30000);
                                        lives++;
                                    }
                                } else {
                                    continue;
                                }
                                break;
                            case 10:
                                if (sprites[b][0] == -1) {
                                    continue;
                                }
                                // Type 10 is removed at once and leaves effect 12, placed 13 px
                                // above its bottom. If every effect slot is busy, no effect
                                // appears.
                                sprites[b][0] = -1;
                                score += 10;
                                if ((score - lastScore) / 30000 > 0) {
                                    lastScore = (score - score % 30000);
                                    lives++;
                                }
                                for (int z = 0; z < effectsData.length; z++) {
                                    if (effectsData[z][0] == -1) {
                                        effectsData[z][0] = 12;
                                        effectsData[z][1] = sprites[b][1] >> 8;
                                        effectsData[z][2] = (sprites[b][2] >> 8) - 13;
                                        effectsData[z][3] = 100;
                                        break;
                                    }
                                }
                                break;
                            // Types 11 and 13 react to every hit, whatever their animation.
                            case 11:
                                sprites[b][5] = 3;
                                sprites[b][6] = 0;
                                score += 10;
                                if ((score - lastScore) / 30000 > 0) {
                                    lastScore = (score - score % 30000);
                                    lives++;
                                }
                                break;
                            case 12:
                                if (sprites[b][0] == -1 || sprites[b][5] < npcAnimFrames[sprites[b][0]]) {
                                    sprites[b][5] = 3;
                                    sprites[b][6] = 0;
                                    score += 10;
                                    if ((score - lastScore) / 30000 > 0) {
                                        lastScore = (score - score % 30000);
                                        lives++;
                                    }
                                } else {
                                    continue;
                                }
                                break;
                            case 13:
                                sprites[b][5] = 3;
                                sprites[b][6] = 0;
                                sprites[b][7] = 500;
                                score += 10;
                                if ((score - lastScore) / 30000 > 0) {
                                    lastScore = (score - score % 30000);
                                    lives++;
                                }
                                break;
                        }
                        // Types without a case (0 and 14) still reach this point, so the bullet is
                        // spent. Type 14 never gains [8]. The gain is 50 per hit when flags[3] ==
                        // 1 and 20 otherwise, capped at 250. For example, 13 hits of 20 give 260,
                        // which is clamped to 250.
                        if (flags[3] == 1) {
                            if (sprites[b][0] != 14) {
                                sprites[b][8] += 50;
                            }
                            if (sprites[b][8] >= 250) {
                                sprites[b][8] = 250;
                            }
                        } else {
                            if (sprites[b][0] != 14) {
                                sprites[b][8] += 20;
                            }
                            if (sprites[b][8] >= 250) {
                                sprites[b][8] = 250;
                            }
                        }
                        // --- Détruire balle ---
                        bullets[i][0] = -1;
                        bullets[i][1] = -1;
                    }
                }
            }
        }
        paintShots(g);
    }

    /**
     * True when both the left and right edge columns of a 16 px box are solid in the row one tile
     * above the bottom, or in the row above that. Rows 3 and higher never count.
     */
    public boolean isSolidAbove(int s)
    {
        int y = ((sprites[s][2] >> 8) - 32 - TILE_SIZE) / TILE_SIZE;

        int x = (sprites[s][1] >> 8) / TILE_SIZE;
        int x1 = ((sprites[s][1] >> 8) + 16 - 1) / TILE_SIZE;
        if (y <= 3) {
            return false;
        }
        if (level[y][x] != 0 && level[y][x1] != 0 || y - 1 > 0 && level[y - 1][x] != 0 && level[y - 1][x1] != 0) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * Expects the checked row to lie inside the grid; nothing here bounds it.
     */
    public boolean isPathClear(int s)
    {
        int y = ((sprites[s][2] >> 8) - 32 - TILE_SIZE) / TILE_SIZE;

        int x = (sprites[s][1] >> 8) / TILE_SIZE;
        int x1 = ((sprites[s][1] >> 8) + 16 - 1) / TILE_SIZE;
        if (level[y][x] == 0 && level[y][x1] == 0) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isInsideWall(int s)
    {
        int y = ((sprites[s][2] >> 8) - 32) / TILE_SIZE;

        int x = (sprites[s][1] >> 8) / TILE_SIZE;
        int x1 = ((sprites[s][1] >> 8) + 16 - 1) / TILE_SIZE;
        if (level[y][x] != 0 && level[y][x1] != 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * States 15, 17, 13 and 6 are left running. Any other state is saved, its music stopped, and
     * replaced by state 3.
     */
    public void hideNotify() {
        // remember the current state and pause the game
        if (gameState != 15 && gameState != 17 && gameState != 13 && gameState != 6) {
            lastGameStatus = gameState;
            stopMusic();
            gameState = 3;
            counter = 1;
        }
    }

    /**
     * lastGameStatus is written only by hideNotify. Saved states 8, 10, 11 and 12 are not
     * restored, so the game stays in state 3.
     */
    public void showNotify()
    {
        System.out.println("showNotify");
        if (lastGameStatus != 8 && lastGameStatus != 10 && lastGameStatus != 11 && lastGameStatus != 12) {
            gameState = lastGameStatus;
        }
    }

    public void onPause() {
    }

    public void onResume() {
    }

    /**
     * First, a 6x15 box centred on this sprite and raised two tiles (22 px) must miss the same box
     * of every other live sprite. Then the cell two tiles up must be empty with a solid cell under
     * it in every covered column.
     */
    public boolean isClearOfSprites(int index) {
        int spriteHalfWidth = (npcAnim[sprites[index][0]][sprites[index][5]][sprites[index][6]][2] - 6) >> 1;
        int spriteHalfHeight = (npcAnim[sprites[index][0]][sprites[index][5]][sprites[index][6]][3] - 6) >> 1;

        for (int i = 1; i < sprites.length; i++) {
            if (i == index) {
                continue;
            }
            if (sprites[i][0] >= 0) {
                int otherHalfWidth = (npcAnim[sprites[i][0]][sprites[i][5]][sprites[i][6]][2] - 6) >> 1;
                int otherHalfHeight = (npcAnim[sprites[i][0]][sprites[i][5]][sprites[i][6]][3] - 6) >> 1;
                if (overlaps((sprites[i][1] >> 8) + otherHalfWidth, (sprites[i][2] >> 8) + otherHalfHeight, 6, 15,
                        (sprites[index][1] >> 8) + spriteHalfWidth, (sprites[index][2] >> 8) + spriteHalfHeight - TILE_SIZE * 2, 6, 15)) {
                    return false;
                }
            }
        }

        spriteHalfWidth = (npcAnim[sprites[index][0]][sprites[index][5]][sprites[index][6]][2] - 15) >> 1;
        int y = (((sprites[index][2] >> 8) - 32) - TILE_SIZE * 2) / TILE_SIZE;
        int x1 = ((sprites[index][1] >> 8) + spriteHalfWidth) / TILE_SIZE;
        int x2 = ((sprites[index][1] >> 8) + spriteHalfWidth + 16 - 1) / TILE_SIZE;
        if (x1 == x2) {
            if (level[y][x1] == 0 && level[y + 1][x1] != 0) {
                return true;
            } else {
                return false;
            }
        } else {
            if (level[y][x1] == 0 && level[y + 1][x1] != 0 && level[y][x2] == 0
                    && level[y + 1][x2] != 0) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Returns false only when the probe sits on the bottom pixel row of an empty cell whose cell
     * below is solid, which means the sprite rests on ground. Off-grid probes, row 0 and empty
     * space all return true. The height is capped at 5 * 0x200 = 2560, which is 10 px, so the
     * lower probe stays within the next cell.
     */
    public boolean isTileClear(int xPos, int yPos, int boundingBoxHeight) {
        if (boundingBoxHeight > 5 * 0x200) {
            boundingBoxHeight = 5 * 0x200;
        }

        int upperTileY = (((yPos >> 8) - 32) / TILE_SIZE);
        int tileX = ((xPos >> 8)) / TILE_SIZE;
        int lowerTileY = (((yPos + boundingBoxHeight >> 8) - 32) / TILE_SIZE);

        if (upperTileY >= 13 || upperTileY <= 0 || lowerTileY >= 13 || lowerTileY <= 0
                || tileX < 0 || tileX >= 16) {
            return true;
        }

        if (level[upperTileY][tileX] == 0 && level[lowerTileY][tileX] != 0) {
            if (((yPos >> 8) - 32) % TILE_SIZE == 10) {
                return false;
            }
        }

        return true;
    }

    /**
     * Probes the left and right edges one npcSpeeds step ahead in the facing direction ([3] == 1
     * is right). True only when neither edge finds ground.
     */
    public boolean isAheadClear(int s) {
        if (sprites[s][3] == 1)
        {
            if (isTileClear(sprites[s][1] + npcSpeeds[sprites[s][0]], sprites[s][2], sprites[s][7]) && isTileClear(sprites[s][1] + 15 * 0x100 + npcSpeeds[sprites[s][0]],
                    sprites[s][2], sprites[s][7])) {
                return true;
            } else {
                return false;
            }
        } else {
            if (isTileClear(sprites[s][1] - npcSpeeds[sprites[s][0]], sprites[s][2], sprites[s][7]) && isTileClear(sprites[s][1] + 15 * 0x100 - npcSpeeds[sprites[s][0]],
                    sprites[s][2], sprites[s][7])) {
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
    public boolean canStand(int s) {
        int spriteHeight1 = 0;
        int spriteHeight2 = 0;
        int spriteHeight3 = 0;
        int spriteHeight4 = 0;
        if (s == 0) {
            for (int j = 1; j < sprites.length; j++) {
                if (sprites[j][0] >= 0 && sprites[j][0] != 14 && sprites[j][8] >= 120)
                {
                    int sprite2HalfWidth = (npcAnim[sprites[j][0]][sprites[j][5]][sprites[j][6]][2] - 15) >> 1;
                    int sprite2HalfHeight = (npcAnim[sprites[j][0]][sprites[j][5]][sprites[j][6]][3] - 15) >> 1;
                    int playerHalfWidth = (npcAnim[sprites[0][0]][sprites[0][5]][sprites[0][6]][2] - 15) >> 1;
                    int playerHalfHeightY = (npcAnim[sprites[0][0]][sprites[0][5]][sprites[0][6]][3] - 15) >> 1;
                    if (overlaps((sprites[j][1] >> 8) + 6, (sprites[j][2] >> 8) - 19 + 3, 2, 16,
                            (sprites[s][1] >> 8) + 2, (sprites[s][2] >> 8) - (16 - 1), 4, 15)) {
                        if ((((sprites[s][2] >> 8) - (sprites[j][2] >> 8)) + 19) < ((4 << 1))) {
                            return false;
                        }
                    }
                }
            }
        }
        if (isTileClear(sprites[s][1], sprites[s][2], sprites[s][7])
                && isTileClear(sprites[s][1] + 15 * 0x100, sprites[s][2], sprites[s][7]) && isTileClear(sprites[s][1] + 15 * 0x100 / 2,
                sprites[s][2], sprites[s][7])) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * When the probe is in an empty cell with a solid cell below, returns the 8.8 distance from
     * yPos to one pixel above that solid cell. For example, with y = 95 px and height 10 px, row 5
     * is empty and row 6 is solid: (32 + 66 - 1 - 95) = 2 px, which is 512. Heights above 11 px
     * become 10 px.
     */
    public int clampToWall(int xPos, int yPos, int boundingBoxHeight) {
        if (boundingBoxHeight > 11 * 0x100) {
            boundingBoxHeight = 5 * 0x200;
        }

        int upperTileY = (((yPos >> 8) - 32) / TILE_SIZE);
        int tileX = ((xPos >> 8)) / TILE_SIZE;
        int lowerTileY = (((yPos + boundingBoxHeight >> 8) - 32) / TILE_SIZE);

        if (upperTileY + 1 >= 13 || upperTileY + 1 <= 0 || tileX >= 16) {
            return boundingBoxHeight;
        }

        if (level[upperTileY][tileX] == 0 && level[lowerTileY][tileX] != 0) {
            return (32 + TILE_SIZE * lowerTileY - 1) * 0x100 - yPos;
        }

        return boundingBoxHeight;
    }

    /**
     * The smaller of the two edge limits wins, so the sprite stops on whichever edge meets ground
     * first. Returns an absolute 8.8 y value, not a distance.
     */
    public int getWallLimit(int xPos, int yPos, int width, int boundingBoxHeight) {

        int clamp1 = clampToWall(xPos, yPos, boundingBoxHeight);
        int clamp = clamp1;
        int clamp2 = Math.min(clamp, clampToWall(xPos + width * 0x100, yPos, boundingBoxHeight));
        return yPos + clamp2;
    }

    public boolean moveRight(int s, int moveAmount) {
        int y = ((sprites[s][2] >> 8) - 32) / TILE_SIZE;

        int x1 = ((sprites[s][1] + moveAmount >> 8) + 16 - 1) / TILE_SIZE;

        if (y >= level.length) {
            return false;
        }

        boolean canMove;
        // Tiles block only while the bottom is within the grid's pixel rows (32 to 175). Outside
        // them only the screen edge clamps.
        if ((sprites[s][2] >> 8) <= 175 && (sprites[s][2] >> 8) >= 32) {
            if (x1 < level[y].length && level[y][x1] != 0) {
                canMove = false;
            } else {
                sprites[s][1] += moveAmount;

                canMove = true;

                // 11 * 16 = 176
                if ((sprites[s][1] >> 8) + npcAnim[sprites[s][0]][sprites[s][5]][sprites[s][6]][2] >= PLAY_W)
                {
                    // The subtraction binds before the shift, so this is (PLAY_W - width) << 8.
                    // For a width of 16, x becomes 160 px.
                    sprites[s][1] = PLAY_W - npcAnim[sprites[s][0]][sprites[s][5]][sprites[s][6]][2] << 8;
                    canMove = false;
                }

                // When this sprite is the one recorded in flags[4] by checkPlayerHit and the
                // player does not face right, the player is carried by the same amount.
                if (canMove && s == flags[4] && sprites[0][3] != 1) {
                    moveRight(0, moveAmount);
                }

            }
        } else {
            sprites[s][1] += moveAmount;

            canMove = true;

            if ((sprites[s][1] >> 8) + npcAnim[sprites[s][0]][sprites[s][5]][sprites[s][6]][2] >= PLAY_W)
            {
                sprites[s][1] = PLAY_W - npcAnim[sprites[s][0]][sprites[s][5]][sprites[s][6]][2] << 8;
                canMove = false;
            }
        }
        return canMove;
    }

    public boolean moveLeft(int s, int moveAmount) {
        int y = ((sprites[s][2] >> 8) - 32) / TILE_SIZE;

        int x1 = (sprites[s][1] - moveAmount >> 8) / TILE_SIZE;
        if (y >= level.length) {
            return false;
        }
        boolean canMove;
        if ((sprites[s][2] >> 8) <= 175 && (sprites[s][2] >> 8) >= 32) {
            // Tiles in column 0 never block a left move. The x >= 0 clamp below covers that edge.
            if (x1 > 0 && level[y][x1] != 0) {
                canMove = false;
            } else {
                sprites[s][1] -= moveAmount;

                canMove = true;

                if (sprites[s][1] < 0)
                {
                    sprites[s][1] = 0;
                    canMove = false;
                }

                // When this sprite is the one recorded in flags[4] and the player does not face
                // left, the player is carried along.
                if (canMove && s == flags[4] && sprites[0][3] != 0) {
                    moveLeft(0, moveAmount);
                }

            }
        } else {
            sprites[s][1] -= moveAmount;

            canMove = true;

            if (sprites[s][1] < 0)
            {
                sprites[s][1] = 0;
                canMove = false;
            }

        }
        return canMove;
    }

    /**
     * True when the next column holds a one-tile step (solid at feet, empty above) or a two-tile
     * step (solid one row up, empty above that). Column 0 is never tested.
     */
    public boolean isLedgeAhead(int s) {

        if (sprites[s][3] == 1) //if we are going to look right
        {
            int x1 = (sprites[s][1] >> 8) + npcAnim[sprites[s][0]][sprites[s][5]][sprites[s][6]][2];
            int y1 = ((sprites[s][2] >> 8) - 32) / TILE_SIZE;
            int x = x1 / TILE_SIZE;

            if (x + 1 < level[y1].length && y1 - 1 > 0 && level[y1][x + 1] != 0 && level[y1 - 1][x + 1] == 0 || x + 1 < level[y1].length && y1 - 1 > 0 && y1 - 2 > 0 && level[y1 - 1][x + 1] != 0 && level[y1 - 2][x + 1] == 0) {
                return true;
            } else {
                return false;
            }
        } else //if we are going to look left
        {
            int x1 = sprites[s][1] >> 8;
            int y1 = ((sprites[s][2] >> 8) - 32) / TILE_SIZE;
            int x = x1 / TILE_SIZE;

            if (x - 1 > 0 && y1 - 1 > 0 && level[y1][x - 1] != 0 && level[y1 - 1][x - 1] == 0 || x - 1 > 0 && y1 - 2 > 0 && level[y1 - 1][x - 1] != 0 && level[y1 - 2][x - 1] == 0) {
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
    public boolean checkPlayerHit() {
        for (int j = 1; j < sprites.length; j++) {
            if (sprites[j][0] >= 0) {
                int sprite2HalfWidth = (npcAnim[sprites[j][0]][sprites[j][5]][sprites[j][6]][2] - 15) >> 1;
                int sprite2HalfHeight = (npcAnim[sprites[j][0]][sprites[j][5]][sprites[j][6]][3] - 15) >> 1;
                int playerHalfWidth = (npcAnim[sprites[0][0]][sprites[0][5]][sprites[0][6]][2] - 15) >> 1;
                int playerHalfHeightY = (npcAnim[sprites[0][0]][sprites[0][5]][sprites[0][6]][3] - 15) >> 1;
                if (overlaps((sprites[j][1] >> 8) + sprite2HalfWidth, (sprites[j][2] >> 8) + sprite2HalfHeight - 15, 15, 15,
                        (sprites[0][1] >> 8) + playerHalfWidth, (sprites[0][2] >> 8) + playerHalfHeightY - 15, 15, 15)
                        && (sprites[0][3] == 1 && (sprites[0][1] >> 8) + (playerHalfWidth << 1) + 15 > sprites[j][1] >> 8 && (sprites[0][1] >> 8) + (playerHalfWidth << 1) + 15 < (sprites[j][1] >> 8) + (sprite2HalfWidth << 1)
                        || (sprites[0][3]) == 0 && sprites[0][1] >> 8 > (sprites[j][1] >> 8) + 15 && sprites[0][1] >> 8 < (sprites[j][1] >> 8) + 15 + (sprite2HalfWidth << 1)) && sprites[j][8] > 120) {
                    flags[4] = j;
                    return true;
                }
            }
        }
        return false;
    }

    public void loadLevel(int level2) {

        if (this.images != null) {
            this.images = null;
        }
        if (background == null) {
            background = Image.createImage(PLAY_W, PLAY_H);
        }
        DataInputStream in = null;

        try {
            in = new DataInputStream(Class.forName("SnowBros").getResourceAsStream("map.bin"));

            // Skip vers le niveau demandé (1 byte par tile)
            in.skip(level2 * (13 * 16));

            // Lire directement dans le tableau 13x16
            for (int i = 0; i < level.length; i++) {
                in.read(level[i]);
            }

            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        System.gc();

        try {
            // The background is picked by currentLevel, not by level2.
            if (currentLevel <= 6) {
                level4 = Image.createImage("/bg1.png");
            } else if (currentLevel <= 13) {
                level4 = Image.createImage("/bg2.png");
            } else {
                level4 = Image.createImage("/bg3.png");
            }
        } catch (Exception e) {
        }

        Graphics g = background.getGraphics();

        g.setColor(0x000000);
        g.fillRect(0, 0, PLAY_W, PLAY_H);
        g.setColor(0xff0000);

        g.drawImage(level4, 0, 0, 0);
        DirectUtils.getDirectGraphics(g).drawImage(level4,
                level4.getWidth(), 0, 0, DirectGraphics.FLIP_HORIZONTAL);
        // Column w + x shows source column w - x - 1, so this redraws the right half as a mirror,
        // one pixel column at a time. For a width of 88, column 88 gets source 87 and column 175
        // gets source 0.
        for (int x = 0; x < level4.getWidth(); x++) {
            g.setClip(level4.getWidth() + x, 0, 1, level4.getHeight());
            g.drawImage(level4, level4.getWidth() - level4.getWidth() + x *2 +1, 0, 0);
        }

        level4 = null;
        System.gc();

        try {
            scoreFont = Image.createImage("/map.png");
        } catch (Exception e) {
        }
        for (int i = 0; i < level.length; i++) {
            for (int j = 0; j < level[i].length; j++) {
                g.setClip(j * TILE_SIZE, i * TILE_SIZE, TILE_SIZE, TILE_SIZE);
                g.clipRect(j * TILE_SIZE, i * TILE_SIZE, TILE_SIZE, TILE_SIZE);
                // Masks to 0..255 so byte values above 127 stay positive.
                int tile = level[i][j] & 0xff;
                if (tile != 0) {
                    g.setClip(j * TILE_SIZE, i * TILE_SIZE, TILE_SIZE, TILE_SIZE);
                    g.clipRect(j * TILE_SIZE, i * TILE_SIZE, TILE_SIZE, TILE_SIZE);

                    // the tile sheet is 14 tiles wide
                    if (tile % 14 != 0) {
                        g.drawImage(scoreFont,
                                (j - (tile % 14) + 1) * TILE_SIZE,
                                (i - (tile / 14)) * TILE_SIZE, 0);
                    } else {
                        g.drawImage(scoreFont,
                                (j - 14 + 1) * TILE_SIZE,
                                (i - (tile / 14) + 1) * TILE_SIZE, 0);
                    }
                }
            }
        }

        scoreFont = null;
        level4 = null;

        System.gc();
    }

    /**
     * Animations 0, 1, 2 and 4 switch to 6, 7, 8 and 9 while flags[0] == 1, and back otherwise.
     */
    public void swapPlayerFrame() {

        if (flags[0] == 1) {
            switch (sprites[0][5]) {
                case 0:
                    sprites[0][5] = 6;
                    break;
                case 1:
                    sprites[0][5] = 7;
                    break;
                case 2:
                    sprites[0][5] = 8;
                    break;
                case 4:
                    sprites[0][5] = 9;
                    break;
            }
        } else {
            switch (sprites[0][5]) {
                case 6:
                    sprites[0][5] = 0;
                    break;
                case 7:
                    sprites[0][5] = 1;
                    break;
                case 8:
                    sprites[0][5] = 2;
                    break;
                case 9:
                    sprites[0][5] = 4;
                    break;
            }
        }
        // The frame resets on every call, even when the animation is unchanged, except for
        // animation 3.
        if (sprites[0][5] != 3) {
            sprites[0][6] = 0;
        }
    }
}
