/*
 * Runs a tile-based MIDP game screen: a 13-row by 16-column tile map, a player held in
 * entities[0], other entities, up to ten player shots and ten animated effect slots, all
 * positioned in fixed point with 8 fractional bits. Each call to updateAndPaint fires a shot when
 * the player may, moves every live shot, tests it against each entity (changing the hit entity's
 * state and raising score and lives), then draws the shots. paintEffects advances and draws every
 * effect slot in the same kind of pass, so movement happens while painting and speed is tied to
 * how often these are called. A shot or slot counts as live while its first field is zero or more
 * and is freed by writing a negative value there. pushState and popState keep one level of saved
 * state around a switch to state 3.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class GameCanvas extends Canvas implements Runnable {
    /**
     * Supplies the jitter in paintEffects; nextInt() can be negative, so nextInt() % 3 ranges from
     * -2 to 2 pixels.
     */
    public Random random = new Random();

    public Image[] sprites;
    public Image[] charImages;
    public Image[] tileImages;
    public Image[] altImages;

    public int state = -1;
    public int prevState = -1;

    /**
     * Zero means an empty tile, anything else solid; pixel y maps to row (y - 32) / 11 and pixel x
     * to column x / 11.
     */
    public byte[][] tileMap = new byte[13][16];

    /**
     * resetState places the player at screenWidth << 7, which is half the width in fixed point:
     * 176 << 7 = 22528 = 88 << 8, i.e. x 88.
     */
    public int screenWidth = 176;

    public int score;
    public int lives;
    public boolean running;

    /**
     * Per entity: [0] type (negative when unused), [1] and [2] fixed-point x and y, [3] facing,
     * [5] state and [6] frame (together indexing frameData), [7] and [8] extra counters changed on
     * hits.
     */
    public int[][] entities;
    /**
     * Read here as: [0] must be 1 before a shot is fired, [2] == 1 doubles shot speed, [3] == 1
     * selects the larger shot tile and the larger hit increment to entities[j][8].
     */
    public int[] flags = new int[8];
    /**
     * Per shot: [0] x and [1] y in fixed point, [2] frame counter, [3] vertical speed, [4]
     * direction (1 right, 0 left).
     */
    public int[][] bullets = new int[10][5];
    /**
     * Per entry: [0] type with -1 meaning free, [1] and [2] pixel coordinates, [3] a value set to
     * 100 when added.
     */
    public int[][] effects = new int[15][4];
    /**
     * Per slot: [0] type, [1] and [2] fixed-point x and y, [3] animation frame index, [4]
     * direction, horizontal speed or countdown depending on type, [5] vertical speed.
     */
    public int[][] slots = new int[10][6];

    /**
     * Holds the last multiple of 30000 for which a life was awarded, so each threshold pays out
     * once.
     */
    public int lastBonusScore = 0;
    /**
     * Indexed by entity type, then state, then frame; entries 2 and 3 of the innermost row are
     * used as the width and height of that frame in hit tests and spawn offsets.
     */
    public byte[][][][] frameData = new byte[15][][][];
    public byte[][][] frameTable;
    /**
     * Indexed by entity type: a shot hitting an entity whose state is already at or above this
     * value passes through without effect.
     */
    public byte[] stateLimits = { 0, 3, 4, 8, 8, 7, 5, 7, 10, 10, 3, 4, 8, 4, 1 };
    public int[] delays = { 450, 1500, 150, 500, 500, 500, 550, 500, 500, 500, 400, 450, 500, 400, 300 };
    /**
     * Indexed by shot size (flags[3]) then frame parity; each row holds the four values passed to
     * drawSprite after the position, and entries 2 and 3 double as the shot's hit box width and
     * height (3x7 small, 9x9 large).
     */
    public byte[][][] bodyTiles = { { { 0, 0, 3, 7 }, { 3, 0, 3, 7 } }, { { 6, 0, 9, 9 }, { 15, 0, 9, 9 } } };

    public String[] helpStrings;

    /**
     * Returns the player to the start: x 88 pixels, y 41728 >> 8 = 163 pixels (tile row (163 - 32)
     * / 11 = 11), with state, frame and facing all zero.
     */
    public void resetState() {
        this.flags[0] = 0;
        this.flags[1] = 0;
        this.flags[2] = 0;
        this.flags[3] = 0;
        this.flags[4] = -1;
        this.flags[5] = -1;
        this.flags[6] = 40;
        this.flags[7] = 0;
        this.entities[0][5] = 0;
        this.entities[0][6] = 0;
        this.entities[0][3] = 0;
        this.entities[0][1] = (this.screenWidth << 7);
        this.entities[0][2] = 41728;
    }

    // Takes the first free slot; returns its index, or -1 when all slots are in use.
    public int addEffect(int type, int x, int y, int direction) {
        // Only the first free slot is taken, so a new effect lands in the lowest freed index.
        for (int i = 0; i < this.slots.length; ++i) {
            if (this.slots[i][0] < 0) {
                this.slots[i][0] = type;
                this.slots[i][1] = x;
                this.slots[i][2] = y;
                this.slots[i][4] = direction;
                // Type 5 starts with a small downward speed of 100 so its gravity arc begins
                // slowly; every other type gets 500, which type 4 uses as its initial vertical
                // speed.
                if (type == 5) {
                    this.slots[i][5] = 100;
                }
                else {
                    this.slots[i][5] = 500;
                }
                // Frame index restarts at zero so the animation begins from its first entry in
                // colorRegions.
                this.slots[i][3] = 0;
                return i;
            }
        }
        return -1;
    }

    // Positions are fixed point with 8 fractional bits; map tiles are 11 pixels, starting 32 pixels down.
    public void paintEffects(final Graphics graphics) {
        // Each live slot is advanced one step and drawn once per call; a slot whose type becomes
        // negative stops being updated on the next call.
        for (int i = 0; i < this.slots.length; ++i) {
            if (this.slots[i][0] >= 0) {
                switch (this.slots[i][0]) {
                    // Homes on the player: moves 300 units (about 1.2 pixels) per call toward the
                    // player on each axis, draws only on even frames to flicker, and adds up to 2
                    // pixels of random jitter.
                    case 0: {
                        ++this.slots[i][3];
                        if (this.slots[i][3] - this.colorRegions[0].length >= 0) {
                            this.slots[i][3] = 0;
                        }
                        // Facing follows which side of the player the effect is on; right-facing
                        // draws use charImages with the flag true, left-facing use sprites with
                        // false.
                        if (this.slots[i][1] < this.entities[0][1]) {
                            this.slots[i][4] = 1;
                            this.slots[i][1] += 300;
                            if (this.slots[i][3] % 2 == 0) {
                                this.drawSprite(graphics, this.charImages[2], (this.slots[i][1] >> 8) + this.random.nextInt() % 3, (this.slots[i][2] >> 8) - this.colorRegions[0][this.slots[i][3]][3] + this.random.nextInt() % 3, this.colorRegions[0][this.slots[i][3]][0], this.colorRegions[0][this.slots[i][3]][1], this.colorRegions[0][this.slots[i][3]][2], this.colorRegions[0][this.slots[i][3]][3], true);
                            }
                        }
                        else {
                            this.slots[i][4] = 0;
                            this.slots[i][1] -= 300;
                            if (this.slots[i][3] % 2 == 0) {
                                this.drawSprite(graphics, this.sprites[2], (this.slots[i][1] >> 8) + this.random.nextInt() % 3, (this.slots[i][2] >> 8) - this.colorRegions[0][this.slots[i][3]][3] + this.random.nextInt() % 3, this.colorRegions[0][this.slots[i][3]][0], this.colorRegions[0][this.slots[i][3]][1], this.colorRegions[0][this.slots[i][3]][2], this.colorRegions[0][this.slots[i][3]][3], false);
                            }
                        }
                        if (this.slots[i][2] < this.entities[0][2]) {
                            this.slots[i][2] += 300;
                        }
                        else {
                            this.slots[i][2] -= 300;
                            break;
                        }
                        break;
                    }
                    // Flies level at 800 units (3.125 pixels) per call in the direction stored in
                    // [4].
                    case 1: {
                        if (this.slots[i][4] == 0) {
                            this.slots[i][1] -= 800;
                            this.drawSprite(graphics, this.sprites[2], this.slots[i][1] >> 8, (this.slots[i][2] >> 8) - this.colorRegions[1][this.slots[i][3]][3], this.colorRegions[1][this.slots[i][3]][0], this.colorRegions[1][this.slots[i][3]][1], this.colorRegions[1][this.slots[i][3]][2], this.colorRegions[1][this.slots[i][3]][3], false);
                        }
                        else {
                            this.slots[i][1] += 800;
                            this.drawSprite(graphics, this.charImages[2], this.slots[i][1] >> 8, (this.slots[i][2] >> 8) - this.colorRegions[1][this.slots[i][3]][3], this.colorRegions[1][this.slots[i][3]][0], this.colorRegions[1][this.slots[i][3]][1], this.colorRegions[1][this.slots[i][3]][2], this.colorRegions[1][this.slots[i][3]][3], true);
                        }
                        ++this.slots[i][3];
                        final int col = (this.slots[i][1] >> 8) / 11;
                        final int row = ((this.slots[i][2] >> 8) - 32) / 11;
                        // The slot lives on only while its tile is empty (or its column lies
                        // outside the map) and animation frames remain; entering a solid tile or
                        // running out of frames frees it.
                        if ((col < 0 || col >= this.tileMap[row].length || this.tileMap[row][col] == 0) && this.slots[i][3] - this.colorRegions[this.slots[i][0]].length < 0) {
                            break;
                        }
                        this.slots[i][0] = -1;
                        break;
                    }
                    // Falls straight down at 600 units per call.
                    case 2: {
                        this.slots[i][2] += 600;
                        this.drawSprite(graphics, this.sprites[2], this.slots[i][1] >> 8, (this.slots[i][2] >> 8) - this.colorRegions[2][this.slots[i][3]][3], this.colorRegions[2][this.slots[i][3]][0], this.colorRegions[2][this.slots[i][3]][1], this.colorRegions[2][this.slots[i][3]][2], this.colorRegions[2][this.slots[i][3]][3], false);
                        ++this.slots[i][3];
                        // The frame is held at 9 while the effect is above pixel y 154, so the
                        // remaining frames play only near the bottom.
                        if (this.slots[i][2] >> 8 < 154 && this.slots[i][3] > 9) {
                            this.slots[i][3] = 9;
                        }
                        // Past the last frame, the index stays on the last one rather than
                        // wrapping.
                        if (this.slots[i][3] - this.colorRegions[this.slots[i][0]].length >= 0) {
                            this.slots[i][3] = this.colorRegions[this.slots[i][0]].length - 1;
                        }
                        final int col = (this.slots[i][1] >> 8) / 11;
                        final int row = ((this.slots[i][2] >> 8) - 32) / 11;
                        // Freed once pixel y exceeds 164; e.g. y 165 gives 165 - 174 + 10 = 1 > 0.
                        if ((this.slots[i][2] >> 8) - 174 + 10 > 0) {
                            this.slots[i][0] = -1;
                            break;
                        }
                        break;
                    }
                    // Flies level at 800 units per call and is freed as soon as x leaves 0 to
                    // screenWidth - 1 pixels.
                    case 3: {
                        if (this.slots[i][4] == 0) {
                            this.slots[i][1] -= 800;
                            this.drawSprite(graphics, this.sprites[1], this.slots[i][1] >> 8, (this.slots[i][2] >> 8) - this.colorRegions[3][this.slots[i][3]][3], this.colorRegions[3][this.slots[i][3]][0], this.colorRegions[3][this.slots[i][3]][1], this.colorRegions[3][this.slots[i][3]][2], this.colorRegions[3][this.slots[i][3]][3], false);
                        }
                        else {
                            this.slots[i][1] += 800;
                            this.drawSprite(graphics, this.charImages[1], this.slots[i][1] >> 8, (this.slots[i][2] >> 8) - this.colorRegions[3][this.slots[i][3]][3], this.colorRegions[3][this.slots[i][3]][0], this.colorRegions[3][this.slots[i][3]][1], this.colorRegions[3][this.slots[i][3]][2], this.colorRegions[3][this.slots[i][3]][3], true);
                        }
                        if (this.slots[i][1] >> 8 < this.screenWidth && this.slots[i][1] >= 0) {
                            break;
                        }
                        this.slots[i][0] = -1;
                        break;
                    }
                    // Ballistic arc: [4] is added to x each call as horizontal speed and [5] to y,
                    // with gravity raising [5] by 20 per call.
                    case 4: {
                        ++this.slots[i][3];
                        if (this.slots[i][3] - this.colorRegions[4].length >= 0) {
                            this.slots[i][3] = 0;
                        }
                        this.drawSprite(graphics, this.sprites[1], this.slots[i][1] >> 8, (this.slots[i][2] >> 8) - this.colorRegions[4][this.slots[i][3]][3], this.colorRegions[4][this.slots[i][3]][0], this.colorRegions[4][this.slots[i][3]][1], this.colorRegions[4][this.slots[i][3]][2], this.colorRegions[4][this.slots[i][3]][3], false);
                        this.slots[i][1] += this.slots[i][4];
                        this.slots[i][2] += this.slots[i][5];
                        this.slots[i][5] += 20;
                        // Freed when it reaches pixel y 175 or below.
                        if (this.slots[i][2] >> 8 >= 175) {
                            this.slots[i][0] = -1;
                            break;
                        }
                        break;
                    }
                    // Falling body: gravity adds 160 per call, capped at 2560 (10 pixels per
                    // call); from the starting 100 the speed is 260 after the first call.
                    case 5: {
                        this.slots[i][5] += 160;
                        if (this.slots[i][5] > 2560) {
                            this.slots[i][5] = 2560;
                        }
                        // A negative (upward) speed moves y directly; a falling one takes its new
                        // y from wallDistance.
                        if (this.slots[i][5] < 0) {
                            this.slots[i][2] += this.slots[i][5];
                        }
                        else {
                            this.slots[i][2] = this.wallDistance(this.slots[i][1], this.slots[i][2], 0, this.slots[i][5]);
                        }
                        this.drawSprite(graphics, this.sprites[1], this.slots[i][1] >> 8, (this.slots[i][2] >> 8) - this.colorRegions[5][this.slots[i][3]][3], this.colorRegions[5][this.slots[i][3]][0], this.colorRegions[5][this.slots[i][3]][1], this.colorRegions[5][this.slots[i][3]][2], this.colorRegions[5][this.slots[i][3]][3], false);
                        final int col = (this.slots[i][1] >> 8) / 11;
                        final int row = ((this.slots[i][2] >> 8) - 32) / 11;
                        // Leaving the map in any direction frees the slot before the tile test can
                        // index outside tileMap.
                        if (col < 0 || row < 0 || row >= this.tileMap.length || col >= this.tileMap[row].length) {
                            this.slots[i][0] = -1;
                            break;
                        }
                        if (this.isBlockedAt(this.slots[i][1], this.slots[i][2], this.slots[i][5])) {
                            break;
                        }
                        // Landed: turn into the short-lived type 6 effect.
                        this.slots[i][0] = 6;
                        // Shifts left by 2048 >> 8 = 8 pixels, and [4] becomes a 20-call lifetime.
                        this.slots[i][1] -= 2048;
                        this.slots[i][3] = 0;
                        this.slots[i][4] = 20;
                        break;
                    }
                    // Counts its lifetime down from 20 and cycles its frames, drawn 2 pixels lower
                    // than its stored y.
                    case 6: {
                        --this.slots[i][4];
                        if (this.slots[i][4] < 0) {
                            this.slots[i][0] = -1;
                            break;
                        }
                        ++this.slots[i][3];
                        if (this.slots[i][3] - this.colorRegions[6].length >= 0) {
                            this.slots[i][3] = 0;
                        }
                        this.drawSprite(graphics, this.sprites[2], this.slots[i][1] >> 8, (this.slots[i][2] >> 8) - this.colorRegions[6][this.slots[i][3]][3] + 2, this.colorRegions[6][this.slots[i][3]][0], this.colorRegions[6][this.slots[i][3]][1], this.colorRegions[6][this.slots[i][3]][2], this.colorRegions[6][this.slots[i][3]][3], false);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Fires at most one shot per call, and only when the player is not in states 10 to 13,
     * flags[0] is 1 and the frame is 0 or 3; when all ten shots are live nothing is fired.
     */
    public void fireBullet() {
        if (this.entities[0][5] == 10 || this.entities[0][5] == 11 || this.entities[0][5] == 12 || this.entities[0][5] == 13) {
            return;
        }
        if (this.flags[0] != 1) {
            return;
        }
        if (this.entities[0][6] != 3 && this.entities[0][6] != 0) {
            return;
        }
        // A nonzero facing sends the shot right ([4] = 1), zero sends it left.
        if (this.entities[0][3] != 0) {
            for (int i = 0; i < this.bullets.length; ++i) {
                if (this.bullets[i][0] < 0) {
                    // Starts horizontally at the player's centre: width << 7 equals (width / 2) <<
                    // 8; e.g. width 16 adds 8 pixels.
                    this.bullets[i][0] = this.entities[0][1] + (this.frameData[0][this.entities[0][5]][this.entities[0][6]][2] << 7);
                    // Starts height - 8 pixels above the player's y, with upward speed -200 so it
                    // arcs.
                    this.bullets[i][1] = this.entities[0][2] - (this.frameData[0][this.entities[0][5]][this.entities[0][6]][3] - 8 << 8);
                    this.bullets[i][2] = 0;
                    this.bullets[i][3] = -200;
                    this.bullets[i][4] = 1;
                    break;
                }
            }
        }
        else {
            for (int j = 0; j < this.bullets.length; ++j) {
                if (this.bullets[j][0] < 0) {
                    this.bullets[j][0] = this.entities[0][1] + (this.frameData[0][this.entities[0][5]][this.entities[0][6]][2] << 7);
                    this.bullets[j][1] = this.entities[0][2] - (this.frameData[0][this.entities[0][5]][this.entities[0][6]][3] - 8 << 8);
                    this.bullets[j][2] = 0;
                    this.bullets[j][3] = -200;
                    this.bullets[j][4] = 0;
                    break;
                }
            }
        }
    }

    /**
     * Advances one shot a step: horizontally 980 units (about 3.8 pixels) per call, or 1960 when
     * flags[2] is 1.
     */
    public void moveBullet(final int index) {
        if (this.flags[2] == 1) {
            if (this.bullets[index][4] == 0) {
                this.bullets[index][0] -= 1960;
            }
            else {
                this.bullets[index][0] += 1960;
            }
        }
        else if (this.bullets[index][4] == 0) {
            this.bullets[index][0] -= 980;
        }
        else {
            this.bullets[index][0] += 980;
        }
        // Vertical speed is applied before gravity adds 80, so the first step moves up by the full
        // 200.
        this.bullets[index][1] += this.bullets[index][3];
        this.bullets[index][3] += 80;
        ++this.bullets[index][2];
        // Limits range: after k steps the speed is -200 + 80k, which first exceeds 1024 at k = 16
        // (1080), so a shot lives at most 16 steps.
        if (this.bullets[index][3] - 1024 > 0) {
            this.bullets[index][0] = -1;
            this.bullets[index][1] = -1;
        }
        else {
            final int col = (this.bullets[index][0] >> 8) / 11;
            // Tests the tile 5 pixels below the shot's y; rows past the bottom are clamped to row
            // 12 so the shot is tested against the last row.
            int row = ((this.bullets[index][1] >> 8) + 5 - 32) / 11;
            if (row >= 13) {
                row = 12;
            }
            // The shot is freed on reaching a solid tile or moving left of x 0.
            if (row < 0 || col >= this.tileMap[row].length || row >= this.tileMap.length || this.bullets[index][0] >> 8 < 0 || this.tileMap[row][col] != 0) {
                this.bullets[index][0] = -1;
                this.bullets[index][1] = -1;
            }
        }
    }

    /**
     * Frame parity from [2] alternates between the two entries of the chosen bodyTiles row,
     * animating the shot in flight.
     */
    public void paintBullets(final Graphics graphics) {
        for (int i = 0; i < this.bullets.length; ++i) {
            if (this.bullets[i][0] >= 0) {
                if (this.flags[3] == 1) {
                    if (this.bullets[i][4] == 1) {
                        this.drawSprite(graphics, this.charImages[1], this.bullets[i][0] >> 8, this.bullets[i][1] >> 8, this.bodyTiles[1][this.bullets[i][2] % 2][0], this.bodyTiles[1][this.bullets[i][2] % 2][1], this.bodyTiles[1][this.bullets[i][2] % 2][2], this.bodyTiles[1][this.bullets[i][2] % 2][3], true);
                    }
                    else {
                        this.drawSprite(graphics, this.sprites[1], this.bullets[i][0] >> 8, this.bullets[i][1] >> 8, this.bodyTiles[1][this.bullets[i][2] % 2][0], this.bodyTiles[1][this.bullets[i][2] % 2][1], this.bodyTiles[1][this.bullets[i][2] % 2][2], this.bodyTiles[1][this.bullets[i][2] % 2][3], false);
                    }
                }
                else if (this.bullets[i][4] == 1) {
                    this.drawSprite(graphics, this.charImages[1], this.bullets[i][0] >> 8, this.bullets[i][1] >> 8, this.bodyTiles[0][this.bullets[i][2] % 2][0], this.bodyTiles[0][this.bullets[i][2] % 2][1], this.bodyTiles[0][this.bullets[i][2] % 2][2], this.bodyTiles[0][this.bullets[i][2] % 2][3], true);
                }
                else {
                    this.drawSprite(graphics, this.sprites[1], this.bullets[i][0] >> 8, this.bullets[i][1] >> 8, this.bodyTiles[0][this.bullets[i][2] % 2][0], this.bodyTiles[0][this.bullets[i][2] % 2][1], this.bodyTiles[0][this.bullets[i][2] % 2][2], this.bodyTiles[0][this.bullets[i][2] % 2][3], false);
                }
            }
        }
    }

    /**
     * Order matters: firing first lets a new shot move and collide in the same call, and painting
     * last draws only shots still alive.
     */
    public void updateAndPaint(final Graphics graphics) {
        this.fireBullet();
        for (int i = 0; i < this.bullets.length; ++i) {
            if (this.bullets[i][0] >= 0) {
                this.moveBullet(i);
                // Entity 0 is skipped because it is the player.
                for (int j = 1; j < this.entities.length; ++j) {
                    // The entity's box takes its width and height from frameData with its top at y
                    // minus height; the shot box always uses the small bodyTiles size even when
                    // the large shot is drawn.
                    if (this.entities[j][0] >= 0 && this.overlaps(this.entities[j][1] >> 8, (this.entities[j][2] >> 8) - this.frameData[this.entities[j][0]][this.entities[j][5]][this.entities[j][6]][3], this.frameData[this.entities[j][0]][this.entities[j][5]][this.entities[j][6]][2], this.frameData[this.entities[j][0]][this.entities[j][5]][this.entities[j][6]][3], this.bullets[i][0] >> 8, this.bullets[i][1] >> 8, this.bodyTiles[0][this.bullets[i][2] % 2][2], this.bodyTiles[0][this.bullets[i][2] % 2][3])) {
                        // A skipped entity leaves the bullet flying.
                        boolean scored = true;
                        // A continue here moves on to the next entity without consuming the shot
                        // or scoring.
                        switch (this.entities[j][0]) {
                            case 1: {
                                // Type 1 is never affected by shots.
                                continue;
                            }
                            case 2: {
                                // Type 2 is knocked into state 3 but scores nothing.
                                if (this.entities[j][0] != -1 && this.entities[j][5] >= this.stateLimits[this.entities[j][0]]) {
                                    continue;
                                }
                                this.entities[j][5] = 3;
                                this.entities[j][6] = 0;
                                scored = false;
                                break;
                            }
                            case 6: {
                                if (this.entities[j][0] != -1 && this.entities[j][5] >= this.stateLimits[this.entities[j][0]]) {
                                    continue;
                                }
                                this.entities[j][5] = 2;
                                this.entities[j][6] = 0;
                                break;
                            }
                            case 8: {
                                // Type 8 uses a fixed limit of 9 instead of stateLimits.
                                if (this.entities[j][0] != -1 && this.entities[j][5] >= 9) {
                                    continue;
                                }
                                this.entities[j][5] = 3;
                                this.entities[j][6] = 0;
                                break;
                            }
                            case 10: {
                                // Type 10 is removed and a type 12 entry is placed in effects 13
                                // pixels above it; if every effects entry is in use no entry is
                                // added.
                                if (this.entities[j][0] == -1) {
                                    continue;
                                }
                                this.entities[j][0] = -1;
                                for (int k = 0; k < this.effects.length; ++k) {
                                    if (this.effects[k][0] == -1) {
                                        this.effects[k][0] = 12;
                                        this.effects[k][1] = this.entities[j][1] >> 8;
                                        this.effects[k][2] = (this.entities[j][2] >> 8) - 13;
                                        this.effects[k][3] = 100;
                                        break;
                                    }
                                }
                                break;
                            }
                            // Types 11 and 13 react to every hit regardless of their current
                            // state; type 13 also gets 500 in [7].
                            case 11: {
                                this.entities[j][5] = 3;
                                this.entities[j][6] = 0;
                                break;
                            }
                            case 13: {
                                this.entities[j][5] = 3;
                                this.entities[j][6] = 0;
                                this.entities[j][7] = 500;
                                break;
                            }
                            case 3:
                            case 4:
                            case 5:
                            case 7:
                            case 9:
                            case 12: {
                                if (this.entities[j][0] != -1 && this.entities[j][5] >= this.stateLimits[this.entities[j][0]]) {
                                    continue;
                                }
                                this.entities[j][5] = 3;
                                this.entities[j][6] = 0;
                                break;
                            }
                            // Other types (including 0 and 14) absorb the shot without scoring or
                            // changing state.
                            default: {
                                scored = false;
                                break;
                            }
                        }
                        if (scored) {
                            this.score += 10;
                            // One extra life per 30000 points.
                            if ((this.score - this.lastBonusScore) / 30000 > 0) {
                                this.lastBonusScore = this.score - this.score % 30000;
                                ++this.lives;
                            }
                        }
                        // Each hit raises entities[j][8] by 50 with the large shot or 20
                        // otherwise, capped at 250; type 14 is never raised.
                        if (this.flags[3] == 1) {
                            if (this.entities[j][0] != 14) {
                                this.entities[j][8] += 50;
                            }
                            if (this.entities[j][8] - 250 >= 0) {
                                this.entities[j][8] = 250;
                            }
                        }
                        else {
                            if (this.entities[j][0] != 14) {
                                this.entities[j][8] += 20;
                            }
                            if (this.entities[j][8] - 250 >= 0) {
                                this.entities[j][8] = 250;
                            }
                        }
                        // The shot is consumed after a counted hit.
                        this.bullets[i][0] = -1;
                        this.bullets[i][1] = -1;
                    }
                }
            }
        }
        this.paintBullets(graphics);
    }

    /**
     * Tests the tile row one above the row holding y, at the left edge and 15 pixels right; e.g. y
     * 163 gives (163 - 43) / 11 = 10, while y itself lies in row 11.
     */
    public boolean isOnGround(int index) {
        final int row = ((this.entities[index][2] >> 8) - 32 - 11) / 11;
        final int leftCol = (this.entities[index][1] >> 8) / 11;
        final int rightCol = ((this.entities[index][1] >> 8) + 15) / 11;
        // Rows 2 and above never count as ground.
        if (row <= 2) {
            return false;
        }
        if (this.tileMap[row][leftCol] != 0 && this.tileMap[row][rightCol] != 0) {
            return true;
        }
        // Falls back to the row above that, again needing both columns solid.
        return row - 1 > 0 && this.tileMap[row - 1][leftCol] != 0 && this.tileMap[row - 1][rightCol] != 0;
    }

    /**
     * Uses the same row and columns as isOnGround but needs both tiles empty.
     */
    public boolean isOverEmpty(int index) {
        final int row = ((this.entities[index][2] >> 8) - 32 - 11) / 11;
        final int leftCol = (this.entities[index][1] >> 8) / 11;
        final int rightCol = ((this.entities[index][1] >> 8) + 15) / 11;
        return this.tileMap[row][leftCol] == 0 && this.tileMap[row][rightCol] == 0;
    }

    /**
     * True when both the left and the left + 15 pixel columns are solid in the row that holds y
     * itself.
     */
    public boolean isBlocked(int index) {
        final int row = ((this.entities[index][2] >> 8) - 32) / 11;
        final int leftCol = (this.entities[index][1] >> 8) / 11;
        final int rightCol = ((this.entities[index][1] >> 8) + 15) / 11;
        return this.tileMap[row][leftCol] != 0 && this.tileMap[row][rightCol] != 0;
    }

    // True when no other entity is in the way above and there is a free tile resting on a solid one.
    public boolean isPathClear(int index) {
        // Half of (frame size - 6) centres a 6 by 15 box on each entity; this entity's box is
        // raised 22 pixels (two tiles) before testing against every other live entity.
        final int offsetX = this.frameData[this.entities[index][0]][this.entities[index][5]][this.entities[index][6]][2] - 6;
        final int offsetY = this.frameData[this.entities[index][0]][this.entities[index][5]][this.entities[index][6]][3] - 6;
        for (int i = 1; i < this.entities.length; ++i) {
            if (i != index && this.entities[i][0] >= 0) {
                final int otherOffsetX = this.frameData[this.entities[i][0]][this.entities[i][5]][this.entities[i][6]][2] - 6;
                final int otherOffsetY = this.frameData[this.entities[i][0]][this.entities[i][5]][this.entities[i][6]][3] - 6;
                if (this.overlaps((this.entities[i][1] >> 8) + (otherOffsetX >> 1), (this.entities[i][2] >> 8) + (otherOffsetY >> 1), 6, 15, (this.entities[index][1] >> 8) + (offsetX >> 1), (this.entities[index][2] >> 8) + (offsetY >> 1) - 22, 6, 15)) {
                    return false;
                }
            }
        }
        // The tile test centres a 15-pixel span on the frame width and looks two tiles up: for y
        // 163, (163 - 54) / 11 = 9, and row 10 below it must be solid.
        final int bodyOffset = this.frameData[this.entities[index][0]][this.entities[index][5]][this.entities[index][6]][2] - 15;
        final int row = ((this.entities[index][2] >> 8) - 32 - 22) / 11;
        final int leftCol = ((this.entities[index][1] >> 8) + (bodyOffset >> 1)) / 11;
        final int rightCol = ((this.entities[index][1] >> 8) + (bodyOffset >> 1) + 15) / 11;
        // When the span fits in one column only that column is tested.
        if (leftCol == rightCol) {
            return this.tileMap[row][leftCol] == 0 && this.tileMap[row + 1][leftCol] != 0;
        }
        return this.tileMap[row][leftCol] == 0 && this.tileMap[row + 1][leftCol] != 0 && this.tileMap[row][rightCol] == 0 && this.tileMap[row + 1][rightCol] != 0;
    }

    // False only when a fall of speed from y lands exactly on top of a solid tile inside the map.
    public boolean isBlockedAt(int x, int y, int speed) {
        // Uses the same 2560 speed cap as the falling effect in paintEffects.
        if (speed > 2560) {
            speed = 2560;
        }
        final int row = ((y >> 8) - 32) / 11;
        final int col = (x >> 8) / 11;
        final int nextRow = ((y + speed >> 8) - 32) / 11;
        // Row 0 and anything outside the 13 by 16 map count as blocked.
        if (row < 13 && row > 0 && nextRow < 13 && nextRow > 0 && col >= 0 && col < 16) {
            // Landing needs an empty current tile, a solid tile where the fall would reach, and y
            // on the last pixel row of its tile: e.g. y 163 gives (163 - 32) % 11 = 10.
            if (this.tileMap[row][col] == 0 && this.tileMap[nextRow][col] != 0 && ((y >> 8) - 32) % 11 == 10) {
                return false;
            }
            return true;
        }
        return true;
    }

    /**
     * Keeps only one saved state: calling this twice before popState overwrites the first saved
     * value.
     */
    public void pushState() {
        this.prevState = this.state;
        this.state = 3;
    }

    public void popState() {
        this.state = this.prevState;
    }
}
