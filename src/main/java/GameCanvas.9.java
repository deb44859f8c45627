/*
 * Runs a two-boss fight and a battle scene with two side spawners on a 176-pixel-wide canvas, one
 * call per frame. Positions are fixed-point values shifted left by 8, so 256 units make one pixel,
 * and the y value marks a sprite's bottom edge. loadBossFrames must fill frameCounts before
 * updateBossSprites runs, and buildBackdrop must fill backBuffer before drawBattleScene copies
 * strips from it. Both per-frame methods read and write the shared entities table, where slot 0 is
 * the player. Both take a life the same way: lives drops, entities[0][5] becomes 13 and
 * entities[0][9] becomes 8 or 16.
 */
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class GameCanvas extends Canvas implements Runnable {
	/**
	 * Shared source for frame picks, jitter, spawn choices and timers; each value is folded into
	 * 0..n-1 with Math.abs(nextInt() % n).
	 */
	public Random rand = new Random();
	/**
	 * Time of the last one-pixel slide of the upper backdrop in drawBattleScene.
	 */
	public long startTime;
	public Image sprites[];
	public Image charImages[];
	public Image tileImages[];
	public Image altImages[];
	/**
	 * 176 by 143 arena image; drawBattleScene copies rows 0..74 as the upper band and rows
	 * 115..142 as the bottom strip.
	 */
	public Image backBuffer;
	public Image bgImage;
	public Image backgroundImage;
	/**
	 * 13 rows by 16 columns of 11-pixel tiles, and 16 × 11 = 176 pixels; buildBackdrop only fills
	 * and draws row 12.
	 */
	public byte[][] tileMap = new byte[13][16];
	/**
	 * Right wall for boss walking and shot clamping; buildBackdrop uses the literal 176 for its
	 * buffer, so the two must agree.
	 */
	public int screenWidth = 176;
	public int stage;
	public int lives;
	public boolean running;
	/**
	 * Slot 0 of each row is a type: below 0 is free, 0 is the player, 1 damages bosses and 14 is a
	 * spawned enemy. Slots 1 and 2 are x and y shifted left by 8.
	 */
	public int entities[][];
	/**
	 * Only slot 6 is read here: while it is above 0, touching a boss costs no life.
	 */
	public int otherTimers[] = new int[8];
	/**
	 * Per side, a 0..2 frame counter for each of up to three stacked sprites drawn in
	 * drawBattleScene.
	 */
	public byte bossAnims[][] = new byte[2][3];
	public int devilShot[][] = new int[10][6];
	public int devilTimer[] = new int[11];
	// per boss: 0 state, 1 x << 8, 2 y << 8, 3 facing, 4 frame, 5 timer, 6 hits
	public int bossDoAnim[][];
	// per side: 0 counter, 1 raise offset, 2 state, 3 timer, 4 backdrop offset,
	// 5 spawn rate
	public int beams[][];
	/**
	 * Indexed [state][frame][x, y, width, height]; the values are read as signed bytes, so each
	 * lies in -128..127.
	 */
	public byte frameCounts[][][];
	public int bossDoFlashTimer[] = new int[5];

	/**
	 * Moves and draws both bosses one frame, switching on state slot 0. Wide poses draw
	 * tileImages[1] with altImages[1] placed one frame-width to the right, and slot 5 timers count
	 * down before each state hands over. The normal cycle is 0 drop, 1 land, 6 rest, 4 rise, 7
	 * fire, 5 walk and fall, then 6 again. A hit sends a boss to 3, and the fourth hit sends it to
	 * 2, which rises and ends in state -1, never drawn again.
	 */
	public void updateBossSprites(Graphics g) {
		// Hit count clamped to 2 selects one of three damage looks in states 4 to 7, e.g. 3 hits
		// still use look 2.
		int scr0;
		for (int i = 0; i < 2; i++) {
			scr0 = bossDoAnim[i][6];
			if (scr0 > 2) {
				scr0 = 2;
			}
			switch (bossDoAnim[i][0]) {
			case 0:
				drawSprite(g, tileImages[1], (bossDoAnim[i][1] >> 8),
						(bossDoAnim[i][2] >> 8)
								- frameCounts[bossDoAnim[i][0]][bossDoAnim[i][4]][3],
						frameCounts[bossDoAnim[i][0]][bossDoAnim[i][4]][0],
						frameCounts[bossDoAnim[i][0]][bossDoAnim[i][4]][1],
						frameCounts[bossDoAnim[i][0]][bossDoAnim[i][4]][2],
						frameCounts[bossDoAnim[i][0]][bossDoAnim[i][4]][3],
						false);
				drawSprite(
						g,
						altImages[1],
						(bossDoAnim[i][1] >> 8)
								+ frameCounts[bossDoAnim[i][0]][bossDoAnim[i][4]][2],
						(bossDoAnim[i][2] >> 8)
								- frameCounts[bossDoAnim[i][0]][bossDoAnim[i][4]][3],
						frameCounts[bossDoAnim[i][0]][bossDoAnim[i][4]][0],
						frameCounts[bossDoAnim[i][0]][bossDoAnim[i][4]][1],
						frameCounts[bossDoAnim[i][0]][bossDoAnim[i][4]][2],
						frameCounts[bossDoAnim[i][0]][bossDoAnim[i][4]][3],
						true);
				// The drop first waits out the timer, then adds 1000 units, about 3.9 pixels, per
				// frame until y passes 164 pixels, where it is pinned.
				if (bossDoAnim[i][5] > 0) {
					bossDoAnim[i][5]--;
				} else {
					bossDoAnim[i][2] += 1000;
					if ((bossDoAnim[i][2] >> 8) > 164) {
						bossDoAnim[i][2] = 164 << 8;
						bossDoAnim[i][0] = 1;
						bossDoAnim[i][4] = 0;
						bossDoAnim[i][5] = 10;
					}
				}
				break;
			case 1:
				drawSprite(g, tileImages[1], (bossDoAnim[i][1] >> 8),
						(bossDoAnim[i][2] >> 8)
								- frameCounts[bossDoAnim[i][0]][bossDoAnim[i][4]][3],
						frameCounts[bossDoAnim[i][0]][bossDoAnim[i][4]][0],
						frameCounts[bossDoAnim[i][0]][bossDoAnim[i][4]][1],
						frameCounts[bossDoAnim[i][0]][bossDoAnim[i][4]][2],
						frameCounts[bossDoAnim[i][0]][bossDoAnim[i][4]][3],
						false);
				if (bossDoAnim[i][5] > 0) {
					bossDoAnim[i][5]--;
				} else {
					bossDoAnim[i][0] = 6;
					bossDoAnim[i][4] = 0;
					// Rest time in state 6 is only 0..9 frames here, so a landed boss soon starts
					// rising.
					bossDoAnim[i][5] = Math.abs(rand.nextInt() % 10);
				}
				// The state and frame may have just changed above, so the hit box takes the size
				// of the new state's frame.
				checkBulletHits(i,
						frameCounts[bossDoAnim[i][0]][bossDoAnim[i][4]][2],
						frameCounts[bossDoAnim[i][0]][bossDoAnim[i][4]][3]);
				break;
			case 2:
				// The frame alternates between 0 and 1, so frameCounts[2] needs at least two
				// entries.
				bossDoAnim[i][4]++;
				if (bossDoAnim[i][4] >= 2) {
					bossDoAnim[i][4] = 0;
				}
				drawSprite(g, tileImages[1], (bossDoAnim[i][1] >> 8),
						(bossDoAnim[i][2] >> 8)
								- frameCounts[bossDoAnim[i][0]][bossDoAnim[i][4]][3],
						frameCounts[bossDoAnim[i][0]][bossDoAnim[i][4]][0],
						frameCounts[bossDoAnim[i][0]][bossDoAnim[i][4]][1],
						frameCounts[bossDoAnim[i][0]][bossDoAnim[i][4]][2],
						frameCounts[bossDoAnim[i][0]][bossDoAnim[i][4]][3],
						false);
				drawSprite(
						g,
						altImages[1],
						(bossDoAnim[i][1] >> 8)
								+ frameCounts[bossDoAnim[i][0]][bossDoAnim[i][4]][2],
						(bossDoAnim[i][2] >> 8)
								- frameCounts[bossDoAnim[i][0]][bossDoAnim[i][4]][3],
						frameCounts[bossDoAnim[i][0]][bossDoAnim[i][4]][0],
						frameCounts[bossDoAnim[i][0]][bossDoAnim[i][4]][1],
						frameCounts[bossDoAnim[i][0]][bossDoAnim[i][4]][2],
						frameCounts[bossDoAnim[i][0]][bossDoAnim[i][4]][3],
						true);

				// The boss rises 1000 units per frame until y is 32 pixels or less; state -1 then
				// falls to default every frame, so the boss stops being drawn or hit.
				if (bossDoAnim[i][2] >> 8 > 32) {
					bossDoAnim[i][2] -= 1000;
				} else {
					bossDoAnim[i][0] = -1;
				}
				break;
			case 3:
				// State 3 is entered from checkBulletHits: the boss falls at the drop speed with
				// no delay, then rests in state 6 for 10 frames.
				drawSprite(g, tileImages[1], (bossDoAnim[i][1] >> 8),
						(bossDoAnim[i][2] >> 8)
								- frameCounts[bossDoAnim[i][0]][bossDoAnim[i][4]][3],
						frameCounts[bossDoAnim[i][0]][bossDoAnim[i][4]][0],
						frameCounts[bossDoAnim[i][0]][bossDoAnim[i][4]][1],
						frameCounts[bossDoAnim[i][0]][bossDoAnim[i][4]][2],
						frameCounts[bossDoAnim[i][0]][bossDoAnim[i][4]][3],
						false);
				drawSprite(
						g,
						altImages[1],
						(bossDoAnim[i][1] >> 8)
								+ frameCounts[bossDoAnim[i][0]][bossDoAnim[i][4]][2],
						(bossDoAnim[i][2] >> 8)
								- frameCounts[bossDoAnim[i][0]][bossDoAnim[i][4]][3],
						frameCounts[bossDoAnim[i][0]][bossDoAnim[i][4]][0],
						frameCounts[bossDoAnim[i][0]][bossDoAnim[i][4]][1],
						frameCounts[bossDoAnim[i][0]][bossDoAnim[i][4]][2],
						frameCounts[bossDoAnim[i][0]][bossDoAnim[i][4]][3],
						true);
				bossDoAnim[i][2] += 1000;
				if ((bossDoAnim[i][2] >> 8) > 164) {
					bossDoAnim[i][2] = 164 << 8;
					bossDoAnim[i][0] = 6;
					bossDoAnim[i][4] = 0;
					bossDoAnim[i][5] = 10;
				}
				break;
			case 4:
				drawSprite(g, tileImages[1], (bossDoAnim[i][1] >> 8),
						(bossDoAnim[i][2] >> 8)
								- frameCounts[bossDoAnim[i][0]][scr0][3],
						frameCounts[bossDoAnim[i][0]][scr0][0],
						frameCounts[bossDoAnim[i][0]][scr0][1],
						frameCounts[bossDoAnim[i][0]][scr0][2],
						frameCounts[bossDoAnim[i][0]][scr0][3], false);
				drawSprite(g, altImages[1],
						(bossDoAnim[i][1] >> 8)
								+ frameCounts[bossDoAnim[i][0]][scr0][2],
						(bossDoAnim[i][2] >> 8)
								- frameCounts[bossDoAnim[i][0]][scr0][3],
						frameCounts[bossDoAnim[i][0]][scr0][0],
						frameCounts[bossDoAnim[i][0]][scr0][1],
						frameCounts[bossDoAnim[i][0]][scr0][2],
						frameCounts[bossDoAnim[i][0]][scr0][3], true);
				// The boss rises at half the drop speed, 500 units per frame, until y reaches 62
				// pixels, then is pinned there and enters state 7 with a 12-frame timer.
				if (bossDoAnim[i][2] >> 8 > 31 + 31) {
					bossDoAnim[i][2] -= 500;
				} else {
					bossDoAnim[i][2] = 62 << 8;
					bossDoAnim[i][0] = 7;
					bossDoAnim[i][4] = 0;
					bossDoAnim[i][5] = 12;
				}

				// Rising uses a fixed 17 by 17 hit box rather than the frame size.
				checkBulletHits(i, 17, 17);
				break;
			case 5:
				// Slot 4 keeps counting up and only its parity is used, picking frame (scr0 << 1)
				// or the one after it. frameCounts[5] therefore needs six frames; for example, 1
				// hit with an odd slot 4 gives frame 3.
				bossDoAnim[i][4]++;
				if (bossDoAnim[i][3] == 0) {
					drawSprite(
							g,
							tileImages[1],
							(bossDoAnim[i][1] >> 8),
							(bossDoAnim[i][2] >> 8)
									- frameCounts[bossDoAnim[i][0]][(scr0 << 1)
											+ bossDoAnim[i][4] % 2][3],
							frameCounts[bossDoAnim[i][0]]
									[(scr0 << 1) + bossDoAnim[i][4] % 2][0],
							frameCounts[bossDoAnim[i][0]]
									[(scr0 << 1) + bossDoAnim[i][4] % 2][1],
							frameCounts[bossDoAnim[i][0]]
									[(scr0 << 1) + bossDoAnim[i][4] % 2][2],
							frameCounts[bossDoAnim[i][0]]
									[(scr0 << 1) + bossDoAnim[i][4] % 2][3],
							false);
				} else {
					drawSprite(
							g,
							altImages[1],
							(bossDoAnim[i][1] >> 8),
							(bossDoAnim[i][2] >> 8)
									- frameCounts[bossDoAnim[i][0]][(scr0 << 1)
											+ bossDoAnim[i][4] % 2][3],
							frameCounts[bossDoAnim[i][0]]
									[(scr0 << 1) + bossDoAnim[i][4] % 2][0],
							frameCounts[bossDoAnim[i][0]]
									[(scr0 << 1) + bossDoAnim[i][4] % 2][1],
							frameCounts[bossDoAnim[i][0]]
									[(scr0 << 1) + bossDoAnim[i][4] % 2][2],
							frameCounts[bossDoAnim[i][0]]
									[(scr0 << 1) + bossDoAnim[i][4] % 2][3],
							true);
				}
				// The walk moves 250 units, just under a pixel, per frame. At the left edge x
				// clamps to 0 and facing becomes 1. At the right edge x is pulled back so the
				// frame ends at screenWidth, and facing becomes 0.
				if (bossDoAnim[i][3] == 0) {
					bossDoAnim[i][1] -= 250;
					if (bossDoAnim[i][1] < 0) {
						bossDoAnim[i][3] = 1;
						bossDoAnim[i][1] = 0;
					}
				} else {
					bossDoAnim[i][1] += 250;
					if ((bossDoAnim[i][1] >> 8)
							+ frameCounts[bossDoAnim[i][0]][scr0 << 1][2] > screenWidth) {
						bossDoAnim[i][3] = 0;
						bossDoAnim[i][1] = ((screenWidth)
								- frameCounts[bossDoAnim[i][0]][scr0 << 1][2]) << 8;
					}
				}
				// The boss sinks at the same rate while walking: from 62 to past 164 pixels takes
				// about 106 frames. It then rests in state 6 for 100 to 109 frames.
				bossDoAnim[i][2] += 250;
				if ((bossDoAnim[i][2] >> 8) > 164) {
					bossDoAnim[i][0] = 6;
					bossDoAnim[i][4] = 0;
					bossDoAnim[i][5] = 100 + Math.abs(rand.nextInt() % 10);
				}
				checkBulletHits(i, 17, 17);
				break;
			case 6:
				drawSprite(g, tileImages[1], (bossDoAnim[i][1] >> 8),
						(bossDoAnim[i][2] >> 8)
								- frameCounts[bossDoAnim[i][0]][scr0][3],
						frameCounts[bossDoAnim[i][0]][scr0][0],
						frameCounts[bossDoAnim[i][0]][scr0][1],
						frameCounts[bossDoAnim[i][0]][scr0][2],
						frameCounts[bossDoAnim[i][0]][scr0][3], false);
				drawSprite(g, altImages[1],
						(bossDoAnim[i][1] >> 8)
								+ frameCounts[bossDoAnim[i][0]][scr0][2],
						(bossDoAnim[i][2] >> 8)
								- frameCounts[bossDoAnim[i][0]][scr0][3],
						frameCounts[bossDoAnim[i][0]][scr0][0],
						frameCounts[bossDoAnim[i][0]][scr0][1],
						frameCounts[bossDoAnim[i][0]][scr0][2],
						frameCounts[bossDoAnim[i][0]][scr0][3], true);
				if (bossDoAnim[i][5] > 0) {
					bossDoAnim[i][5]--;
				} else {
					bossDoAnim[i][0] = 4;
					bossDoAnim[i][4] = 0;
				}
				// The resting pose is two halves wide, so the hit box width is doubled.
				checkBulletHits(i, frameCounts[bossDoAnim[i][0]][scr0][2] << 1,
						frameCounts[bossDoAnim[i][0]][scr0][3]);
				break;
			case 7:
				// The firing pose reuses state 5's first frame for the damage look, drawn from the
				// image that matches the facing.
				if (bossDoAnim[i][3] == 0) {
					drawSprite(g, tileImages[1], (bossDoAnim[i][1] >> 8),
							(bossDoAnim[i][2] >> 8)
									- frameCounts[5][(scr0 << 1)][3],
							frameCounts[5][(scr0 << 1)][0],
							frameCounts[5][(scr0 << 1)][1],
							frameCounts[5][(scr0 << 1)][2],
							frameCounts[5][(scr0 << 1)][3], false);
				} else {
					drawSprite(g, altImages[1],
							(bossDoAnim[i][1] >> 8),
							(bossDoAnim[i][2] >> 8)
									- frameCounts[5][(scr0 << 1)][3],
							frameCounts[5][(scr0 << 1)][0],
							frameCounts[5][(scr0 << 1)][1],
							frameCounts[5][(scr0 << 1)][2],
							frameCounts[5][(scr0 << 1)][3], true);
				}
				// fire a bullet when the timer is at 8, 4 and 0
				if (bossDoAnim[i][5] == 0 || bossDoAnim[i][5] == 4
						|| bossDoAnim[i][5] == 8) {
					// The shot x sits 2 pixels per timer step in from the edge. With facing 0,
					// timer 8 gives boss x + 16, timer 4 gives + 8, and timer 0 gives x itself.
					// With facing 1 the steps count back from x plus the frame width.
					int bx;
					if (bossDoAnim[i][3] == 0) {
						bx = bossDoAnim[i][1] + ((bossDoAnim[i][5] << 9));
					} else {
						bx = bossDoAnim[i][1] + (frameCounts[5][(scr0 << 1)][2] << 8)
								- ((bossDoAnim[i][5] << 9));
					}
					// Clamps an 11-pixel-wide shot to the range 0 through screenWidth - 11 = 165
					// pixels.
					if (bx > (screenWidth - 11) << 8) {
						bx = (screenWidth - 11) << 8;
					}
					if (bx < 0) {
						bx = 0;
					}
					// The fourth argument is 0 when the boss is right of the player and 1
					// otherwise; both facing branches pass identical values. The last argument
					// falls by 22 per shot: timer 8 gives 119, 4 gives 141 and 0 gives 163. Shots
					// start 20 pixels above the boss's y.
					if (bossDoAnim[i][1] > entities[0][1]) {
						if (bossDoAnim[i][3] == 0) {
							spawnObject(11, bx, bossDoAnim[i][2]
									- (20 << 8), 0,
									175
											- (((bossDoAnim[i][5] / 2) + 1) * 11)
											- 1);
						} else {
							spawnObject(11, bx, bossDoAnim[i][2]
									- (20 << 8), 0,
									175
											- (((bossDoAnim[i][5] / 2) + 1) * 11)
											- 1);
						}
					} else {
						if (bossDoAnim[i][3] == 0) {
							spawnObject(11, bx, bossDoAnim[i][2]
									- (20 << 8), 1,
									175
											- (((bossDoAnim[i][5] / 2) + 1) * 11)
											- 1);
						} else {
							spawnObject(11, bx, bossDoAnim[i][2]
									- (20 << 8), 1,
									175
											- (((bossDoAnim[i][5] / 2) + 1) * 11)
											- 1);
						}
					}
				}
				// After the shot at timer 0 the boss switches to walking in state 5 with the frame
				// counter reset.
				if (bossDoAnim[i][5] > 0) {
					bossDoAnim[i][5]--;
				} else {
					bossDoAnim[i][0] = 5;
					bossDoAnim[i][4] = 0;
				}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Tests the player and every type-1 entity against boss pos. The entity box is 15 by 15 with
	 * its bottom at the entity's y, and the boss box is width by height with its bottom at the
	 * boss's y, both in whole pixels.
	 */
	public void checkBulletHits(int pos, int width, int height) {
		for (int i = 0; i < entities.length; i++) {
			if (entities[i][0] >= 0 && entities[i][0] <= 1) {
				if (overlaps((entities[i][1] >> 8), ((entities[i][2] >> 8) - 15),
						15, 15,
						(bossDoAnim[pos][1] >> 8),
						((bossDoAnim[pos][2] >> 8) - height), width, height)) {
					if (entities[i][0] == 0) {// hit player
						// A touch counts only while entities[0][5] is 9 or less and otherTimers[6]
						// is not above 0. Setting slot 5 to 13 makes later touches fail this test
						// until it is 9 or less again.
						if (entities[0][5] <= 9 && otherTimers[6] <= 0) {
							lives--;
							entities[0][5] = (3 * 4) + 1;
							entities[0][6] = 0;
							if (lives > 0) {
								entities[0][9] = 8;// respawn
							} else {
								entities[0][9] = 16;// kill
							}
						}
					}
					// The type-1 entity is freed to -1 and the boss is knocked into state 3. From
					// the fourth hit on, it goes to state 2 instead; the growing hit count also
					// changes scr0 in updateBossSprites.
					if (entities[i][0] == 1) {
						bossDoAnim[pos][6]++;
						bossDoAnim[pos][0] = 3;
						if (bossDoAnim[pos][6] >= 4) {
							bossDoAnim[pos][0] = 2;
						}
						bossDoAnim[pos][4] = 0;
						entities[i][0] = -1;
					}
				}
			}
		}
	}

	/**
	 * Renders the static arena into backBuffer once: two bottom corner pieces, a top band and a
	 * middle piece, each with its left half from tileImages[1] and its right half from
	 * altImages[1]. The bottom tile row is drawn last, and the map images are released and
	 * collected at the end.
	 */
	public void buildBackdrop() {
		// The buffer is created only on the first call; later calls clear it to black and redraw.
		if (backBuffer == null) {
			backBuffer = Image.createImage(176, 143);
		}
		System.gc();
		Graphics gg = backBuffer.getGraphics();
		gg.setColor(0x000000);
		gg.fillRect(0, 0, 176, 143);
		drawSprite(gg, tileImages[1], 0, 115, 33, 74, 32, 28,
				false);
		drawSprite(gg, altImages[1], screenWidth - 32, 115,
				33, 74, 32, 28, true);
		drawSprite(gg, tileImages[1], 0, 0, 0, 0, (screenWidth / 2), 37, false);
		drawSprite(gg, tileImages[1], 43, 37, 43, 37, 45, 37, false);
		drawSprite(gg, altImages[1], (screenWidth / 2), 0, 0, 0,
				(screenWidth / 2), 37, true);
		drawSprite(gg, altImages[1], (screenWidth / 2), 37, 43, 37, 45, 37,
				true);
		// A load failure is ignored, and bgImage is then null because every call clears it at the
		// end.
		try {
			bgImage = Image.createImage("/map.png");
		} catch (Exception e) {
		}
		for (int i = 0; i < tileMap.length; i++) {
			for (int j = 0; j < tileMap[i].length; j++) {
				tileMap[i][j] = 0;
			}
		}
		// Columns 4 to 11 of row 12 hold alternating tiles 73 and 74; every other cell stays 0 and
		// is skipped.
		for (int i = 0; i < 4; i++) {
			tileMap[12][4 + (i << 1)] = 73;
			tileMap[12][5 + (i << 1)] = 74;
		}
		// draw the bottom tile row
		for (int y = 0; y < tileMap[12].length; y++) {
			// Each of the 16 cells is 11 pixels wide at y 132, the last tile row of the buffer.
			// The clip keeps the whole tile sheet drawn below from showing outside that cell.
			gg.setClip(y * 11, 132, 11, 11);
			int ind = tileMap[12][y] & 0xff;
			if (ind != 0) {
				gg.setClip(y * 11, 132, 11, 11);
				// The sheet is 14 tiles wide; tile ind sits at column ind % 14 - 1 and row ind /
				// 14, and the sheet is offset to bring it into the cell. Example: ind 73 gives
				// column 2, row 5, so the sheet goes to x (y - 2) * 11, y 77, and its pixel (22,
				// 55) lands at the cell top 132.
				if (ind % 14 != 0) {
					gg.drawImage(bgImage, ((y - (ind % 14) + 1) * 11),
							((12 - (ind / 14)) * 11), 0);
				} else {
					// A multiple of 14 maps to column 13 of the previous row; for example, ind 28
					// gives column 13, row 1.
					gg.drawImage(bgImage, ((y - 14 + 1) * 11),
							((12 - (ind / 14) + 1) * 11), 0);
				}
			}
		}
		bgImage = null;
		backgroundImage = null;
		System.gc();
	}

	/**
	 * Draws the arena and runs both side spawners for one frame. The frame covers the backdrop
	 * slide, the flickering decorations, each side's raise, spawn and lower cycle with its stacked
	 * sprites, and a floor check that can cost a life.
	 */
	public void drawBattleScene(Graphics g) {

		// While beams[0][4] is negative, the upper band is drawn that many pixels higher and moves
		// down one pixel every 5 seconds until it reaches 0.
		if (System.currentTimeMillis() - startTime > 5000
				&& beams[0][4] < 0) {
			startTime = System.currentTimeMillis();
			beams[0][4]++;
		}
		drawSprite(g, backBuffer, 0, 32 + beams[0][4],
				0, 0, screenWidth, 75, false);
		// Buffer rows 115 to 142 are drawn at y 147, so they end at 175, the baseline the side
		// decorations share.
		drawSprite(g, backBuffer, 0, 147, 0, 115, screenWidth, 28, false);
		int r;
		// Two frames are picked from three on every call, so both sides flicker.
		r = Math.abs(rand.nextInt() % 3);
		drawSprite(
				g,
				sprites[2],
				19,
				175 - spriteFrames[6][r][3],
				spriteFrames[6][r][0],
				spriteFrames[6][r][1],
				spriteFrames[6][r][2], spriteFrames[6][r][3], false);
		r = Math.abs(rand.nextInt() % 3);
		drawSprite(
				g,
				sprites[2],
				132,
				175 - spriteFrames[6][r][3],
				spriteFrames[6][r][0],
				spriteFrames[6][r][1],
				spriteFrames[6][r][2], spriteFrames[6][r][3], false);
		// On about 10% of frames this figure shifts by rand.nextInt() % 2, which is -1, 0 or 1.
		if (Math.abs(rand.nextInt() % 100) < 10) {
			drawSprite(g, sprites[1], 45
					+ rand.nextInt() % 2, 32, 71, 0, 17,
					44, false);
		} else {
			drawSprite(g, sprites[1], 45, 32,
					71, 0, 17, 44, false);
		}
		if (Math.abs(rand.nextInt() % 100) < 10) {
			drawSprite(g, charImages[1], 130
					+ rand.nextInt() % 2, 32, 71, 0, 17,
					44, true);
		} else {
			drawSprite(g, charImages[1], 130, 32,
					71, 0, 17, 44, true);
		}

		for (int i = 0; i < 2; i++) {
			// State 0 raises a 33 by 55 piece one pixel per frame to 6. State 2 holds it for 30
			// frames while spawning, and state 1 lowers it. State 3 rests 70 frames, then state 0
			// runs again. State 4 lifts the piece 2 pixels per frame to 71, and state -1 stops
			// drawing it.
			switch (beams[i][2]) {
			case 0:
				if (i == 0) {
					drawSprite(g, tileImages[1], 0, 111
							- beams[i][1], 0, 47, 33, 55, false);
				} else {
					drawSprite(g, altImages[1], 143,
							111 - beams[i][1], 0,
							47, 33, 55, true);
				}
				beams[i][1]++;
				if (beams[i][1] > 6 - 1) {
					beams[i][2] = 2;
					beams[i][3] = 30;
					// The rate is 1, 2 or 3 with chances of 10%, 30% and 60%. It equals the number
					// of enemies released during this hold.
					int rm = Math.abs(rand.nextInt() % 100);
					if (rm < 10) {
						beams[i][5] = 1;
					} else if (rm < 40) {
						beams[i][5] = 2;
					} else {
						beams[i][5] = 3;
					}
				}
				break;
			case 1:
				if (i == 0) {
					drawSprite(g, tileImages[1], 0, 111
							- beams[i][1], 0, 47, 33, 55, false);
				} else {
					drawSprite(g, altImages[1], 143,
							111 - beams[i][1], 0,
							47, 33, 55, true);
				}
				beams[i][1]--;
				if (beams[i][1] <= 0) {
					beams[i][2] = 3;
					beams[i][3] = (32 + 32) + 6;// 70
				}
				break;
			case 2:// spawn
				if (i == 0) {
					drawSprite(g, tileImages[1], 0, 111
							- beams[i][1], 0, 47, 33, 55, false);
				} else {
					drawSprite(g, altImages[1], 143,
							111 - beams[i][1], 0,
							47, 33, 55, true);
				}
				beams[i][3]--;
				if (beams[i][3] <= 0) {
					beams[i][2] = 1;
				}
				// After the decrement the timer runs from 29 down to 0. Rate 1 divides by 30 and
				// matches only 0, rate 2 spawns at 15 and 0, and rate 3 spawns at 20, 10 and 0.
				if ((beams[i][3] % (30 / beams[i][5])) == 0) {
					// The search starts at 1, leaving the player's slot alone. Only the first free
					// slot is used, and with no free slot nothing spawns.
					for (int j = 1; j < entities.length; j++) {
						// take the first free entity slot
						if (entities[j][0] < 0) {
							// The enemy appears at its side: the left side gives x 32 and facing
							// 1, the right side gives 126 and facing 0, and both use bottom y 145.
							entities[j][0] = 14;
							if (i == 0) {
								entities[j][1] = 32 << 8;
								entities[j][3] = 1;
							} else {
								entities[j][1] = 126 << 8;
								entities[j][3] = 0;
							}
							entities[j][2] = 145 << 8;
							entities[j][4] = 0;
							entities[j][5] = 0;
							entities[j][6] = 0;
							// Slots 7 and 10 get the same value, 400, 300 or 200 with equal
							// chance. Slot 11 gets 0..5 with weights 10, 10, 10, 30, 15 and 25
							// percent.
							int mt = Math.abs(rand.nextInt() % 30);
							if (mt < 10) {
								entities[j][7] = 400;
								entities[j][10] = 400;
							} else if (mt < 20) {
								entities[j][7] = 300;
								entities[j][10] = 300;
							} else {
								entities[j][7] = 200;
								entities[j][10] = 200;
							}
							entities[j][8] = 0;
							entities[j][9] = 0;
							mt = Math.abs(rand.nextInt() % 100);
							if (mt < 10) {
								entities[j][11] = 0;
							} else if (mt < 20) {
								entities[j][11] = 1;
							} else if (mt < 30) {
								entities[j][11] = 2;
							} else if (mt < 60) {
								entities[j][11] = 3;
							} else if (mt < 75) {
								entities[j][11] = 4;
							} else {
								entities[j][11] = 5;
							}
							break;
						}
					}
				}
				break;
			case 3:
				if (i == 0) {
					drawSprite(g, tileImages[1], 0, 111, 0, 47, 33, 55, false);
				} else {
					drawSprite(g, altImages[1], 143,
							111, 0, 47, 33, 55, true);
				}
				beams[i][3]--;
				if (beams[i][3] <= 0) {
					beams[i][2] = 0;
				}
				break;
			case 4:
				if (i == 0) {
					drawSprite(g, tileImages[1], 0, 111
							- beams[i][1], 0, 47, 33, 55, false);
				} else {
					drawSprite(g, altImages[1], 143,
							111 - beams[i][1], 0,
							47, 33, 55, true);
				}
				beams[i][1] += 2;
				if (beams[i][1] >= (32
						+ 32 + 7)) {
					beams[i][2] = -1;
				}
				break;
			default:
				break;
			}

			// Draws beams[i][0] / 2 sprites spaced 15 pixels apart on the raised piece. The
			// counter-below-8 test keeps k at most 2, inside bossAnims[i]'s three entries.
			for (int k = 0; k < (beams[i][0] >> 1); k++) {
				if (beams[i][0] < 8) {
					bossAnims[i][k]++;
					if (bossAnims[i][k] >= 3) {
						bossAnims[i][k] = 0;
					}
					if (i == 0) {
						drawSprite(g, sprites[1], 8, 111
								- beams[i][1] + (k * 15),
								allFrameCoords[bossAnims[i][k] + 13][0], allFrameCoords[bossAnims[i][k] + 13][1],
								allFrameCoords[bossAnims[i][k] + 13][2], allFrameCoords[bossAnims[i][k] + 13][3], false);
					} else {
						drawSprite(
								g,
								sprites[1],
								158,
								111
										- beams[i][1]
										+ (k * 15),
								allFrameCoords[bossAnims[i][k] + 13][0],
								allFrameCoords[bossAnims[i][k] + 13][1],
								allFrameCoords[bossAnims[i][k] + 13][2],
								allFrameCoords[bossAnims[i][k] + 13][3], false);
					}
				}
			}
			// Once the counter reaches 8, state 4 is forced every frame until the piece ends in
			// -1, which this test leaves alone.
			if (beams[i][0] >= 8) {
				if (beams[i][2] != -1) {
					beams[i][2] = 4;
				}
			}
		}

		// player touched the floor at either side
		if ((entities[0][2] >> 8) >= 163) {
			// The 15-pixel player box must lie wholly within x 33..132; for example, x 120 ends at
			// 135 and costs a life.
			if ((entities[0][1] >> 8) < 33
					|| ((entities[0][1] >> 8) + 15) > 132) {
				// Slot 5 already at 13 means this life is already taken, so the return stops
				// repeated losses while the player stays there.
				if (entities[0][5] == (3 * 4) + 1) {
					return;
				}
				lives--;
				entities[0][5] = (3 * 4) + 1;
				entities[0][6] = 0;
				if (lives > 0) {
					entities[0][9] = 8;// respawn
				} else {
					entities[0][9] = 16;// kill
				}
			}
		}
	}

	/**
	 * Raises devilTimer[6] to at least 10 and sets devilTimer[3] to -1. It also frees each
	 * devilShot entry whose slot 0 is exactly 0; entries with other values are left as they are.
	 */
	public void resetCounters() {
		if (devilTimer[6] < 10) {
			devilTimer[6] = 10;
		}
		devilTimer[3] = -1;
		for (int i = 0; i < devilShot.length; i++) {
			if (devilShot[i][0] == 0) {
				devilShot[i][0] = -1;
			}
		}
	}

	/**
	 * Loads boss frame rectangles for stage 6 or stage 13 from a resource next to the named class.
	 * For any other stage the stream stays null and the first read throws; that exception is
	 * swallowed, as are read errors, and frameCounts keeps its previous array.
	 */
	public void loadBossFrames() {
		DataInputStream in=null;
		try {
			if (stage == 6) {
				in = new DataInputStream(Class.forName("SnowBros")
						.getResourceAsStream("boss1.bin"));
			} else if (stage == 13) {
				in = new DataInputStream(Class.forName("SnowBros")
						.getResourceAsStream("boss2.bin"));
			}
			// The layout is a state count byte, then for each state a frame count byte and four
			// bytes per frame. updateBossSprites needs at least seven states and six frames in
			// state 5.
			frameCounts = new byte[in.readByte()][][];
			for (int i = 0; i < frameCounts.length; i++) {
				// A signed count allows at most 127 frames per state; a negative count makes the
				// array allocation throw, which the catch swallows.
				byte count = in.readByte();
				frameCounts[i] = new byte[count][];
				for (int j0 = 0; j0 < frameCounts[i].length; j0++) {
					frameCounts[i][j0] = new byte[4];
					frameCounts[i][j0][0] = in.readByte();//x
					frameCounts[i][j0][1] = in.readByte();//y
					frameCounts[i][j0][2] = in.readByte();//width
					frameCounts[i][j0][3] = in.readByte();//height
				}
			}
			in.close();
			return;
		} catch (Exception e) {
		}
	}

}
