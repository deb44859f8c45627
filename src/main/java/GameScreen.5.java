/*
 * Handles shot-against-enemy hits and tile queries for a tile-based platform game drawn on a Nokia
 * full-screen canvas. Sprite and bullet positions are 8.8 fixed point, so every test shifts right
 * by 8 to get pixels before comparing them with the 13-by-16 level grid of 11-pixel tiles, whose
 * first row starts 32 pixels down the screen. updateAndRender fires, advances each live shot,
 * tests it against every live sprite from index 1 up, applies the per-type hit reaction, score and
 * extra-life rule, then paints the shots. Only isTileClear and the row test in isSolidAbove guard
 * the grid bounds, so the other helpers expect sprites to lie inside the playfield.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends FullCanvas implements Runnable {

    // Constants
    private static final int TILE_SIZE = 11;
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
     * Tile grid indexed [row][column], where 0 means empty and any other value is treated as solid
     * by the helpers below.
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
     * Per shot: [0] x and [1] y in 8.8 fixed point, with x below zero marking a free slot; the
     * parity of [2] picks the animation frame used for the hit box.
     */
    public int[][] bullets = new int[10][5];
    /**
     * Per effect: [0] type with -1 meaning free, [1] and [2] pixel position, [3] set to 100 when
     * spawned.
     */
    public int[][] effectsData = new int[15][4];
    /**
     * Score already rounded down to the last multiple of 30000 that granted a life.
     */
    public int lastScore = 0;
    /**
     * Frame boxes indexed [sprite type][animation][frame], where entries 2 and 3 are read as width
     * and height.
     */
    public byte[][][][] npcAnim = new byte[15][][][];
    public byte[] npcAnimFrames = {0, 3, 4, 8, 8, 7, 5, 7, 10, 10, 3, 4, 8, 4, 1};
    public int[] npcSpeeds = {450, 1500, 150, 500, 500, 500, 550, 500, 500, 500, 400, 450, 500, 400, 300};
    /**
     * Frame boxes for shots; the hit test reads only row 0, whose two frames are both 3 wide and 7
     * high.
     */
    public byte[][][] bulletAnim = {
        {{0, 0, 3, 7}, {3, 0, 3, 7}},
        {{6, 0, 9, 9}, {15, 0, 9, 9}}};
    public static int mode = 1;

    /**
     * Order matters: shots are fired and moved before testing, so a hit is judged on this frame's
     * positions, and painting comes last so it shows the bullets as they are after removal.
     */
    public void updateAndRender(Graphics g) {

        // --- Tir ---
        fireShot();

        // --- Balles ---
        for (int i = 0; i < bullets.length; i++) {
            // A negative x marks a free slot, which is also what a hit writes below.
            if (bullets[i][0] >= 0) {
                updateShot(i);
                // Starts at 1, so sprite slot 0 is never hit by a shot.
                for (int b = 1; b < sprites.length; b++) {
                    // Sprite y is its bottom edge, so the box top is y minus the current frame
                    // height; the bullet box sits at the bullet's pixel position with the size of
                    // its current frame.
                    if (sprites[b][0] >= 0 && overlaps(
                            sprites[b][1] >> 8,
                            (sprites[b][2] >> 8) - npcAnim[sprites[b][0]][sprites[b][5]][sprites[b][6]][3],
                            npcAnim[sprites[b][0]][sprites[b][5]][sprites[b][6]][2],
                            npcAnim[sprites[b][0]][sprites[b][5]][sprites[b][6]][3],
                            bullets[i][0] >> 8,
                            bullets[i][1] >> 8,
                            bulletAnim[0][bullets[i][2] % 2][2],
                            bulletAnim[0][bullets[i][2] % 2][3])) {

                        // A continue leaves the bullet alive and adds no build-up, while a break
                        // falls through to the build-up and bullet removal; types with no case,
                        // such as 14, go straight there.
                        switch (sprites[b][0]) {
                            case 1:
                                // Type 1 is never affected, so shots pass through it.
                                continue;
                            case 2:
                                // The hit counts only while the animation index is below this
                                // type's npcAnimFrames entry; it then switches to animation 3 from
                                // frame 0, and otherwise the bullet flies on.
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
                                    // Type 6 uses animation 2 as its hit reaction instead of 3.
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
                                // Type 8 compares its animation against 9 rather than its
                                // npcAnimFrames entry of 10.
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
                                // Type 10 is removed from play outright rather than switched to a
                                // hit animation.
                                sprites[b][0] = -1;
                                score += 10;
                                if ((score - lastScore) / 30000 > 0) {
                                    lastScore = (score - score % 30000);
                                    lives++;
                                }
                                // Takes the first free effect slot, 13 pixels above the sprite's
                                // bottom; if all 15 are busy, no effect is spawned.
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
                            case 11:
                                // Types 11 and 13 react to every hit, whatever their current
                                // animation.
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
                        // Entry 8 builds up by 50 per hit when flags[3] is 1, or by 20 otherwise,
                        // capped at 250; at 20 a sprite reaches the cap on its 13th hit (260
                        // clamped to 250). Type 14 is clamped but never raised.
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
     * Looks at the tile row just above the one holding the sprite's bottom edge, across a
     * 16-pixel-wide footprint; example: bottom at pixel 120 gives row (120 - 43) / 11 = 7, while
     * the bottom itself is in row 8.
     */
    public boolean isSolidAbove(int index)
    {
        int row = ((sprites[index][2] >> 8) - 32 - TILE_SIZE) / TILE_SIZE;

        int leftCol = (sprites[index][1] >> 8) / TILE_SIZE;
        int rightCol = ((sprites[index][1] >> 8) + 16 - 1) / TILE_SIZE;
        // Rows 3 and above never count as solid.
        if (row <= 3) {
            return false;
        }
        // Solid only if both columns are filled in that row, or in the row above it when that row
        // is above 0.
        if (level[row][leftCol] != 0 && level[row][rightCol] != 0 || row - 1 > 0 && level[row - 1][leftCol] != 0 && level[row - 1][rightCol] != 0) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * Same row and columns as isSolidAbove, true only when both tiles are empty; there is no
     * bounds check, so the sprite must sit below row 0.
     */
    public boolean isPathClear(int index)
    {
        int row = ((sprites[index][2] >> 8) - 32 - TILE_SIZE) / TILE_SIZE;

        int leftCol = (sprites[index][1] >> 8) / TILE_SIZE;
        int rightCol = ((sprites[index][1] >> 8) + 16 - 1) / TILE_SIZE;
        if (level[row][leftCol] == 0 && level[row][rightCol] == 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Uses the row holding the sprite's bottom edge and is true only if both covered columns are
     * solid.
     */
    public boolean isInsideWall(int index)
    {
        int row = ((sprites[index][2] >> 8) - 32) / TILE_SIZE;

        int leftCol = (sprites[index][1] >> 8) / TILE_SIZE;
        int rightCol = ((sprites[index][1] >> 8) + 16 - 1) / TILE_SIZE;
        if (level[row][leftCol] != 0 && level[row][rightCol] != 0) {
            return true;
        } else {
            return false;
        }
    }



    public void onPause() {
    }

    public void onResume() {
    }

    /**
     * True only when a slot two tiles up is free of other sprites and offers an empty tile with
     * solid ground under it.
     */
    public boolean isClearOfSprites(int index) {
        // Centres a 6-by-15 box in the current frame; a 20-pixel-wide frame gives an offset of 7.
        int spriteOffsetX = (npcAnim[sprites[index][0]][sprites[index][5]][sprites[index][6]][2] - 6) >> 1;
        int spriteOffsetY = (npcAnim[sprites[index][0]][sprites[index][5]][sprites[index][6]][3] - 6) >> 1;

        for (int i = 1; i < sprites.length; i++) {
            if (i == index) {
                continue;
            }
            if (sprites[i][0] >= 0) {
                int otherOffsetX = (npcAnim[sprites[i][0]][sprites[i][5]][sprites[i][6]][2] - 6) >> 1;
                int otherOffsetY = (npcAnim[sprites[i][0]][sprites[i][5]][sprites[i][6]][3] - 6) >> 1;
                // The tested sprite's box is shifted up 22 pixels, two tiles, so this checks the
                // destination rather than where the sprite stands now.
                if (overlaps((sprites[i][1] >> 8) + otherOffsetX, (sprites[i][2] >> 8) + otherOffsetY, 6, 15,
                        (sprites[index][1] >> 8) + spriteOffsetX, (sprites[index][2] >> 8) + spriteOffsetY - TILE_SIZE * 2, 6, 15)) {
                    return false;
                }
            }
        }

        // Re-centres for a 15-pixel span and takes the row two tiles above the bottom edge;
        // example: bottom at 120 gives row (120 - 54) / 11 = 6, with its floor in row 7.
        spriteOffsetX = (npcAnim[sprites[index][0]][sprites[index][5]][sprites[index][6]][2] - 15) >> 1;
        int row = (((sprites[index][2] >> 8) - 32) - TILE_SIZE * 2) / TILE_SIZE;
        int leftCol = ((sprites[index][1] >> 8) + spriteOffsetX) / TILE_SIZE;
        int rightCol = ((sprites[index][1] >> 8) + spriteOffsetX + 16 - 1) / TILE_SIZE;
        // When both edges fall in one column, only that column is checked.
        if (leftCol == rightCol) {
            if (level[row][leftCol] == 0 && level[row + 1][leftCol] != 0) {
                return true;
            } else {
                return false;
            }
        } else {
            if (level[row][leftCol] == 0 && level[row + 1][leftCol] != 0 && level[row][rightCol] == 0
                    && level[row + 1][rightCol] != 0) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * False only when the point sits on the last pixel row of an empty tile that has a solid tile
     * below; anything else, including off-grid points, counts as clear.
     */
    public boolean isTileClear(int xPos, int yPos, int boundingBoxHeight) {
        // Caps the height at 2560, which is 10 pixels in 8.8 fixed point.
        if (boundingBoxHeight > 5 * 0x200) {
            boundingBoxHeight = 5 * 0x200;
        }

        int upperTileY = (((yPos >> 8) - 32) / TILE_SIZE);
        int tileX = ((xPos >> 8)) / TILE_SIZE;
        // The addition happens before the shift, so this is (yPos + height) >> 8.
        int lowerTileY = (((yPos + boundingBoxHeight >> 8) - 32) / TILE_SIZE);

        // Row 0 counts as outside, so points on the top tile row, or above it, are always clear.
        if (upperTileY >= 13 || upperTileY <= 0 || lowerTileY >= 13 || lowerTileY <= 0
                || tileX < 0 || tileX >= 16) {
            return true;
        }

        if (level[upperTileY][tileX] == 0 && level[lowerTileY][tileX] != 0) {
            // Example: a pixel y of 53 gives 21 % 11 = 10, the bottom pixel of tile row 1, so
            // landing is blocked if row 1 is empty and the row below it is solid.
            if (((yPos >> 8) - 32) % TILE_SIZE == 10) {
                return false;
            }
        }

        return true;
    }










}
