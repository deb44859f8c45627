/*
 * Updates and draws the game's actors, which are rows of the sprites table, and moves play from
 * one stage to the next. drawActors draws every live row through drawActor or drawMirroredActor,
 * picked by facing, and advanceFrame steps their animations. updateLevel decides when a stage is
 * over, counts bonusTimer down, then starts a thread that fades out and back in and finally sets
 * gameState. That thread and the game loop share fadeStep, fadeComplete, dialogVisible, level2 and
 * gameState. overlaps and inRange test hit boxes, and changeAnimation and moveActor act only when
 * the current animation is on its last frame.
 */
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends FullCanvas implements Runnable {
	public SnowBros game;
	public boolean running = true;

	public Random random = new Random();
	public long startTime;

	public Image[] enemySprites;
	public Image[] spriteImages;
	public Image[] tileImages;
	public int gameState = -1;
	public int stage;

	public byte[][] tileMap = new byte[13][16];
	public boolean gameOver = false;

	public int level;

	/**
	 * Screen size in pixels; moveActor uses the literal 176 as its right edge, which equals this
	 * width.
	 */
	public int screenWidth = 176;
	public int screenHeight = 208;

	public boolean dialogVisible;
	/**
	 * Fade progress in pixels, from 0 up to at least screenHeight and back below 0, written by the
	 * fade thread started in updateLevel.
	 */
	public int fadeStep;
	public boolean fadeComplete;
	public int level2;

	/**
	 * Frames left before a cleared stage moves on; it is decremented only while updateLevel sees
	 * its stage as cleared, and the fade thread sets it to 60 when entering level2 6.
	 */
	public int bonusTimer;

	public int counter;
	public int bonus;

	/**
	 * One row per actor, with row 0 as the player: [0] type (negative means unused), [1] and [2] x
	 * and bottom y in fixed point with 8 fraction bits, [3] facing, [4] tileImages index, [5]
	 * animation, [6] frame, and [7] to [11] per-type counters.
	 */
	public int[][] sprites;

	/**
	 * Only flags[6] is read here: while it is positive and even, the player is not drawn.
	 */
	public int[] flags = new int[8];

	/**
	 * Fifteen effect slots; a slot is free when [0] is -1, and updateLevel's stage-clear test
	 * needs all of them free.
	 */
	public int[][] effects = new int[15][4];
	public int[] bossState;

	public int[][] bonusObjects;

	public int[][] bossSlots;

	public int comboCount;

	/**
	 * Indexed as [type][animation][frame], each entry holding srcX, srcY, width and height of the
	 * source rectangle.
	 */
	public byte[][][][] frameData = new byte[15][][][];
	public byte[][][] animationData;

	public int savedLevel;
	public int frameCount;

	public static int difficulty = 1;

	/**
	 * Sets the type to 1 and the facing to direction, and resets the animation, frame and [8].
	 */
	public void initActor(int index, int direction) {
		sprites[index][0] = 1;
		sprites[index][5] = 0;
		sprites[index][3] = direction;
		sprites[index][6] = 0;
		sprites[index][8] = 0;
		// Any nonzero [7] makes moveActor step the actor downward, so a new actor starts by moving
		// down.
		sprites[index][7] = 1024;
	}

	/**
	 * Facing 0 becomes 1, and any other value becomes 0.
	 */
	public void toggleDirection(int actorIndex) {
		if (sprites[actorIndex][3] == 0) {
			sprites[actorIndex][3] = 1;
		} else {
			sprites[actorIndex][3] = 0;
		}
	}

	public void drawActors(Graphics g) {
		// Enemy rows start at 1, so the player in row 0 is drawn last and appears above them.
		for (int i = 1; i < sprites.length; ++i) {
			if (sprites[i][0] < 0) {
				continue;
			}

			if (sprites[i][3] == 0) {
				drawActor(g, i);
			} else {
				drawMirroredActor(g, i);
			}

			// Enemy frames advance only in these game states and stay frozen otherwise; the
			// player's frame advances on every call.
			if ((gameState == 8) || (gameState == 10) || (gameState == 11)
					|| (gameState == 12) || (gameState == 15)) {
				advanceFrame(i);
			}
		}

		if (sprites[0][3] == 0) {
			drawActor(g, 0);
		} else {
			drawMirroredActor(g, 0);
		}

		advanceFrame(0);
	}

	/**
	 * Returns at once while any enemy row still has type 1; otherwise it clears gameOver, which
	 * re-enables moveActor's random animation switch.
	 */
	public void checkWaveClear() {
		int i = 1;
		while (i < sprites.length && sprites[i][0] != 1) {
			i++;
		}

		if (i != sprites.length) {
			return;
		}

		gameOver = false;

		// On the last layout of the stage, eight particles are spawned across the top at x =
		// k*176/9: k=1 gives 19 and k=7 gives 136. The last argument is 70 plus nextInt()%5, so it
		// ranges from 66 to 74.
		if (level == stageLayouts[level2].length) {
			int k = 0;

			while (k < 8) {

				spawnParticle(k * screenWidth / 9, 0, 11, 70 + random.nextInt() % 5);
				++k;
			}
		}
	}

	public void updateLevel() {
		int i;

		// level2 6, 13 and 18 each have their own clear test; every other stage uses the generic
		// scan in the final else.
		if (level2 == 6) {
			// The timer runs only while bossState[0] is 4; after that it counts frames until the
			// stage ends.
			if (bossState[0] == 4)
				bonusTimer--;

			if (bonusTimer <= 0) {
				stopMusic();

				bossState = null;

				// The fade thread reads level2 only after its fade has finished, so it sees this
				// new value. Here it is 7, which falls through to gameState 7.
				level2++;

				// Fades the screen out and back in, then switches to the next state.
				new Thread(new Runnable() {
					private final GameScreen screen;

					{
						// The initializer runs on the calling thread while the object is
						// constructed, so the fade state is reset before start() is called.
						screen = GameScreen.this;
						GameScreen.this.dialogVisible = false;
						GameScreen.this.fadeStep = 0;
						GameScreen.this.fadeComplete = false;
					}

					public void run() {
						while (true) {
							try {
								// Each tick is 45 ms, and fadeStep rises by 5 per tick: from 0 it
								// passes 208 after 42 ticks, at 210, or about 1.9 s.
								Thread.sleep(45L);
							} catch (Exception e) {
							}

							if (fadeComplete != true) {
								fadeStep += 5;
							}

							// After fadeComplete is set, fadeStep stops growing and holds at its
							// peak.
							if (fadeStep >= screenHeight) {
								fadeComplete = true;
							}
							// The fade holds at full until dialogVisible becomes true; only then
							// does it count back down.
							if ((dialogVisible != true) || (fadeComplete != true))
								continue;

							// From 210, falling by 5 per tick, fadeStep reaches -5 after 43 ticks
							// and the loop ends.
							fadeStep -= 5;
							if (fadeStep < 0)
								break;
						}

						// The next state is chosen from the new level2. For example, 5 becoming 6
						// gives gameState 10 with a 60-frame bonusTimer, 12 becoming 13 gives 11,
						// and 17 becoming 18 gives 12.
						if (level2 == 6) {
							gameState = 10;
							bonusTimer = 60;
							startMusic();
							screen.startTime = System.currentTimeMillis();
						} else if (level2 == 13) {
							gameState = 11;
							startMusic();
							screen.startTime = System.currentTimeMillis();
						} else if (level2 == 18) {
							gameState = 12;
							startMusic();
							screen.startTime = System.currentTimeMillis();
						} else {
							gameState = 7;
						}
					}
				}).start();

				// This is cleared again after start(), so the fade cannot skip its hold at full.
				dialogVisible = false;

				// gameState is 6 while the fade runs; the thread replaces it when the fade is
				// done.
				gameState = 6;

				animationData = null;

				// level2 has just been raised from 6, so this holds and progress is saved under
				// the "SnowBros" key.
				if (level2 == 7) {
					savedLevel = level2;

					saveState("SnowBros");
				}
			}
		} else if (level2 == 13) {
			// The stage counts as cleared once both bonusObjects rows have -1 in slot 0.
			if ((bonusObjects[0][0] == -1) && (bonusObjects[1][0] == -1))
				bonusTimer--;

			if (bonusTimer <= 0) {
				stopMusic();

				bonusObjects = null;

				level2++;

				new Thread(new Runnable() {
					private final GameScreen screen;

					{
						screen = GameScreen.this;
						GameScreen.this.dialogVisible = false;
						GameScreen.this.fadeStep = 0;
						GameScreen.this.fadeComplete = false;
					}

					public void run() {
						while (true) {
							try {
								Thread.sleep(45L);
							} catch (Exception e) {
							}

							if (fadeComplete != true) {
								fadeStep += 5;
							}

							if (fadeStep >= screenHeight) {
								fadeComplete = true;
							}
							if ((dialogVisible != true) || (fadeComplete != true))
								continue;

							fadeStep -= 5;
							if (fadeStep < 0)
								break;
						}

						if (level2 == 6) {
							gameState = 10;
							bonusTimer = 60;
							startMusic();
							screen.startTime = System.currentTimeMillis();
						} else if (level2 == 13) {
							gameState = 11;
							startMusic();
							screen.startTime = System.currentTimeMillis();
						} else if (level2 == 18) {
							gameState = 12;
							startMusic();
							screen.startTime = System.currentTimeMillis();
						} else {
							gameState = 7;
						}
					}
				}).start();

				dialogVisible = false;

				gameState = 6;

				animationData = null;

				// Coming from 13, level2 is now 14, so the second test holds and progress is
				// saved.
				if ((level2 == 7) || (level2 == 14)) {
					savedLevel = level2;

					saveState("SnowBros");
				}
			}
		} else if (level2 == 18) {
			// The final stage counts as cleared once both bossSlots rows have -1 in slot 2.
			if ((bossSlots[1][2] == -1) && (bossSlots[0][2] == -1))
				bonusTimer--;

			if (bonusTimer <= 0) {
				stopMusic();

				bossSlots = null;

				// This branch starts no fade thread: it goes straight to gameState 14, with
				// bonusTimer set to the screen height.
				gameState = 14;
				bonusTimer = screenHeight;
				counter = 0;

				insertScore();

				tileImages = null;

				System.gc();

				// The stored level is reset to 0 before saving, so the saved progress starts over.
				savedLevel = 0;

				saveState("SnowBros");

				// From here on, sprites rows have only five slots. Each row starts at the
				// horizontal centre, 10 pixels above the bottom, in fixed point.
				sprites = new int[20][5];

				for (i = 0; i < sprites.length; ++i) {
					sprites[i][0] = (screenWidth / 2 << 8);
					sprites[i][1] = ((screenHeight - 10) << 8);
					sprites[i][2] = (random.nextInt() % 200);
					sprites[i][3] = (-500 - Math.abs(random.nextInt() % 400));
					// [2] is in -199..199 and [3] in -899..-500; [4] is a random value below
					// 16711680.
					sprites[i][4] = (Math.abs(random.nextInt() % 16711680));
				}
			}
		} else {
			// Finds the first enemy row that is neither unused (-1) nor type 10; i equals
			// sprites.length when there is none.
			for (i = 1; (i < sprites.length) && ((sprites[i][0] == -1) || (sprites[i][0] == 10)); ++i)
				;

			int k;
			for (k = 0; (k < effects.length) && ((effects[k][0] == -1)); ++k)
				;

			// The stage is cleared only when no enemy other than type 10 remains and every effect
			// slot is free.
			if ((i == sprites.length) && (k == effects.length)) {
				bonusTimer--;

				if (bonusTimer <= 0) {
					stopMusic();

					level2++;

					new Thread(new Runnable() {
						private final GameScreen screen;

						{
							screen = GameScreen.this;
							GameScreen.this.dialogVisible = false;
							GameScreen.this.fadeStep = 0;
							GameScreen.this.fadeComplete = false;
						}

						public void run() {
							while (true) {
								try {
									Thread.sleep(45L);
								} catch (Exception e) {
								}

								if (fadeComplete != true) {
									fadeStep += 5;
								}

								if (fadeStep >= screenHeight) {
									fadeComplete = true;
								}
								if ((dialogVisible != true) || (fadeComplete != true))
									continue;

								fadeStep -= 5;
								if (fadeStep < 0)
									break;
							}

							if (level2 == 6) {
								gameState = 10;
								bonusTimer = 60;
								startMusic();
								screen.startTime = System.currentTimeMillis();
							} else if (level2 == 13) {
								gameState = 11;
								startMusic();
								screen.startTime = System.currentTimeMillis();
							} else if (level2 == 18) {
								gameState = 12;
								startMusic();
								screen.startTime = System.currentTimeMillis();
							} else {
								gameState = 7;
							}
						}
					}).start();

					dialogVisible = false;

					gameState = 6;
				}
			}
		}

		// After every call savedLevel equals level2; the saves above ran before this line, with
		// the values their branch set.
		savedLevel = level2;
	}

	/**
	 * Draws an actor unflipped, with the sprite's bottom edge at its y and its left edge at its x;
	 * a frame index past the end of the animation is drawn as frame 0.
	 */
	public void drawActor(Graphics graphics, int actorIndex) {
		int frame = sprites[actorIndex][6];

		if (frame >= frameData[sprites[actorIndex][0]][sprites[actorIndex][5]].length) {
			frame = 0;
		}

		int screenX = sprites[actorIndex][1] >> 8;
		// [2] is the bottom edge, so each rectangle is drawn at screenY - height. For example, y =
		// 25600 gives 101, and a 16-pixel frame has its top at 85.
		int screenY = (sprites[actorIndex][2] >> 8) + 1;

		byte srcX = frameData[sprites[actorIndex][0]][sprites[actorIndex][5]][frame][0];
		byte srcY = frameData[sprites[actorIndex][0]][sprites[actorIndex][5]][frame][1];
		byte srcW = frameData[sprites[actorIndex][0]][sprites[actorIndex][5]][frame][2];
		byte srcH = frameData[sprites[actorIndex][0]][sprites[actorIndex][5]][frame][3];

		switch (sprites[actorIndex][0]) {
			case 0:
				// Skipping the player on even positive counts makes it blink while flags[6]
				// counts.
				if (flags[6] > 0 && flags[6] % 2 == 0) {
					return;
				}
				drawSprite(graphics, spriteImages[0], screenX,
						screenY - srcH, srcX, srcY, srcW, srcH, false);
				break;

			case 1:
				drawSprite(graphics, spriteImages[1], screenX,
						screenY - srcH, srcX, srcY, srcW, srcH, false);
				break;

			case 2:
				drawSprite(graphics, spriteImages[1], screenX,
						screenY - srcH, srcX, srcY, srcW, srcH, false);

				if (sprites[actorIndex][8] > 0) {
					// The overlay frame is [8]/40, capped at 3: 100 gives 2 and 170 gives 3.
					int expIndex = sprites[actorIndex][8] / 40;
					if (expIndex > 3) {
						expIndex = 3;
					}
					drawSprite(graphics, spriteImages[1],
							screenX,
							screenY - frameData[1][2][expIndex][3],
							frameData[1][2][expIndex][0],
							frameData[1][2][expIndex][1],
							frameData[1][2][expIndex][2],
							frameData[1][2][expIndex][3],
							false);
				}
				break;

			case 8:
				switch (sprites[actorIndex][5]) {
					case 8:
						drawSprite(graphics,
								tileImages[sprites[actorIndex][4]], screenX,
								screenY - srcH, srcX, srcY, srcW, srcH,
								false);
						// Animation 8 adds a second layer from animation 12's matching frame, 4
						// pixels to the right.
						drawSprite(
								graphics,
								tileImages[sprites[actorIndex][4]],
								screenX + 4,
								screenY
										- frameData[sprites[actorIndex][0]][12][frame][3],
								frameData[sprites[actorIndex][0]][12][frame][0],
								frameData[sprites[actorIndex][0]][12][frame][1],
								frameData[sprites[actorIndex][0]][12][frame][2],
								frameData[sprites[actorIndex][0]][12][frame][3],
								false);
						break;

					case 9:
						drawSprite(graphics,
								tileImages[sprites[actorIndex][4]], screenX,
								screenY - srcH, srcX, srcY, srcW, srcH,
								false);
						break;

					default:
						if (sprites[actorIndex][8] > 0) {
							int step = sprites[actorIndex][8] / 40;
							if (step > 3) {
								step = 3;
							}
							// The body is drawn only while [8] is under 120; from there on, frame
							// 3 of frameData[1][2] is drawn alone.
							if (step < 3) {
								drawSprite(graphics,
										tileImages[sprites[actorIndex][4]],
										screenX, screenY - srcH, srcX, srcY,
										srcW, srcH, false);
							}
							drawSprite(graphics,
									spriteImages[1], screenX,
									screenY
											- frameData[1][2][step][3],
									frameData[1][2][step][0],
									frameData[1][2][step][1],
									frameData[1][2][step][2],
									frameData[1][2][step][3],
									false);
							break;
						}
						drawSprite(graphics,
								tileImages[sprites[actorIndex][4]], screenX,
								screenY - srcH, srcX, srcY, srcW, srcH, false);
						break;
				}

				break;

			case 10:
				// A positive [11] hides type 10 actors entirely.
				if (sprites[actorIndex][11] > 0) {
					break;
				}

				switch (sprites[actorIndex][5]) {
					case 0:
						// Frames from 4 on pass true as the final drawSprite flag, even here on
						// the unflipped path.
						if (sprites[actorIndex][6] >= 4) {
							drawSprite(graphics,
									tileImages[sprites[actorIndex][4]], screenX,
									screenY - srcH, srcX, srcY, srcW, srcH,
									true);
						} else {
							drawSprite(graphics,
									tileImages[sprites[actorIndex][4]], screenX,
									screenY - srcH, srcX, srcY, srcW, srcH,
									false);
						}
						break;

					case 1:
						drawSprite(graphics,
								tileImages[sprites[actorIndex][4]], screenX,
								screenY - srcH, srcX, srcY, srcW, srcH, false);
						// The overlay cycles through four spriteFrames entries, chosen by [10] %
						// 4.
						drawSprite(graphics,
								spriteImages[1], screenX + 9,
								screenY - 7,
								spriteFrames[4][sprites[actorIndex][10] % 4][0],
								spriteFrames[4][sprites[actorIndex][10] % 4][1],
								spriteFrames[4][sprites[actorIndex][10] % 4][2],
								spriteFrames[4][sprites[actorIndex][10] % 4][3],
								false);
						break;

				}
				break;

			case 14:
				if (sprites[actorIndex][5] == 0) {
					// Each draw picks one of two fixed body rectangles at random, so the choice
					// changes from frame to frame.
					if (random.nextInt() < 0) {
						drawSprite(graphics,
								spriteImages[1], screenX,
								screenY - 22, 0, 47, 22, 22, false);
					} else {
						drawSprite(graphics,
								spriteImages[1], screenX,
								screenY - 21, 0, 79, 24, 21, false);
					}
					// [11] picks the overlay: 0 to 2 index frameRects, 3 uses the first tile
					// image, 4 a fixed 8x8 rectangle, and other values draw none.
					if (sprites[actorIndex][11] < 3) {
						drawSprite(
								graphics,
								spriteImages[1],
								screenX + 7,
								screenY - 16,
								frameRects[sprites[actorIndex][11]][0],
								frameRects[sprites[actorIndex][11]][1],
								frameRects[sprites[actorIndex][11]][2],
								frameRects[sprites[actorIndex][11]][3],
								false);
					}
					if (sprites[actorIndex][11] == 3) {
						drawSprite(graphics,
								tileImages[0], screenX + 3, screenY - 18,
								0, 0, 14, 14, false);
					}
					if (sprites[actorIndex][11] == 4) {
						drawSprite(graphics,
								spriteImages[1], screenX + 7,
								screenY - 15, 44, 89, 8, 8, false);
					}
				} else if (sprites[actorIndex][5] == 1) {
					drawSprite(graphics,
							spriteImages[1], screenX, screenY - 12,
							25, 88, 13, 11, false);
				}

				break;

			default:
				if (sprites[actorIndex][8] > 0) {
					int step = sprites[actorIndex][8] / 40;
					if (step > 3) {
						step = 3;
					}

					if (step < 3) {
						drawSprite(graphics,
								tileImages[sprites[actorIndex][4]], screenX,
								screenY - srcH, srcX, srcY, srcW, srcH, false);
					}

					drawSprite(graphics,
							spriteImages[1], screenX,
							screenY
									- frameData[1][2][step][3],
							frameData[1][2][step][0],
							frameData[1][2][step][1],
							frameData[1][2][step][2],
							frameData[1][2][step][3],
							false);
					break;
				}
				drawSprite(graphics, tileImages[sprites[actorIndex][4]],
						screenX, screenY - srcH, srcX, srcY, srcW, srcH, false);
				break;
		}
	}

	/**
	 * Same layout as drawActor, used by drawActors for nonzero facing; it passes true as the final
	 * drawSprite flag for the player and tile-image bodies. Types 1, 2, 10 and 14 and all overlays
	 * keep false.
	 */
	public void drawMirroredActor(Graphics graphics, int actorIndex) {
		int frame = sprites[actorIndex][6];

		if (frame >= frameData[sprites[actorIndex][0]][sprites[actorIndex][5]].length) {
			frame = 0;
		}

		int screenX = sprites[actorIndex][1] >> 8;
		int screenY = (sprites[actorIndex][2] >> 8) + 1;

		byte srcX = frameData[sprites[actorIndex][0]][sprites[actorIndex][5]][frame][0];
		byte srcY = frameData[sprites[actorIndex][0]][sprites[actorIndex][5]][frame][1];
		byte srcW = frameData[sprites[actorIndex][0]][sprites[actorIndex][5]][frame][2];
		byte srcH = frameData[sprites[actorIndex][0]][sprites[actorIndex][5]][frame][3];

		switch (sprites[actorIndex][0]) {
			case 0:
				if (flags[6] > 0 && flags[6] % 2 == 0) {
					return;
				}
				drawSprite(graphics, spriteImages[0], screenX,
						screenY - srcH, srcX, srcY, srcW, srcH, true);
				break;

			case 1:
				drawSprite(graphics, spriteImages[1], screenX,
						screenY - srcH, srcX, srcY, srcW, srcH, false);
				break;

			case 2:
				drawSprite(graphics, spriteImages[1], screenX,
						screenY - srcH, srcX, srcY, srcW, srcH, false);

				if (sprites[actorIndex][8] > 0) {
					int expIndex = sprites[actorIndex][8] / 40;
					if (expIndex > 3) {
						expIndex = 3;
					}
					drawSprite(graphics, spriteImages[1],
							screenX,
							screenY - frameData[1][2][expIndex][3],
							frameData[1][2][expIndex][0],
							frameData[1][2][expIndex][1],
							frameData[1][2][expIndex][2],
							frameData[1][2][expIndex][3],
							false);
				}
				break;

			case 8:
				switch (sprites[actorIndex][5]) {
					case 8:
						drawSprite(graphics,
								tileImages[sprites[actorIndex][4]], screenX,
								screenY - srcH, srcX, srcY, srcW, srcH, true);

						drawSprite(
								graphics,
								tileImages[sprites[actorIndex][4]],
								screenX + 4,
								screenY
										- frameData[sprites[actorIndex][0]][12][frame][3],
								frameData[sprites[actorIndex][0]][12][frame][0],
								frameData[sprites[actorIndex][0]][12][frame][1],
								frameData[sprites[actorIndex][0]][12][frame][2],
								frameData[sprites[actorIndex][0]][12][frame][3],
								true);
						break;

					case 9:
						// Unlike drawActor, animation 9 is shifted 4 pixels right here.
						drawSprite(graphics,
								tileImages[sprites[actorIndex][4]], screenX + 4,
								screenY - srcH, srcX, srcY, srcW, srcH, true);
						break;

					default:
						if (sprites[actorIndex][8] > 0) {
							int step = sprites[actorIndex][8] / 40;
							if (step > 3) {
								step = 3;
							}
							if (step < 3) {
								drawSprite(graphics,
										tileImages[sprites[actorIndex][4]],
										screenX, screenY - srcH, srcX, srcY,
										srcW, srcH, true);
							}
							drawSprite(graphics,
									spriteImages[1], screenX,
									screenY
											- frameData[1][2][step][3],
									frameData[1][2][step][0],
									frameData[1][2][step][1],
									frameData[1][2][step][2],
									frameData[1][2][step][3],
									false);
							break;
						}
						drawSprite(graphics,
								tileImages[sprites[actorIndex][4]], screenX,
								screenY - srcH, srcX, srcY, srcW, srcH, true);
						break;
				}

				break;

			case 10:
				if (sprites[actorIndex][11] > 0) {
					break;
				}

				switch (sprites[actorIndex][5]) {
					case 0:
						if (sprites[actorIndex][6] >= 4) {
							drawSprite(graphics,
									tileImages[sprites[actorIndex][4]], screenX,
									screenY - srcH, srcX, srcY, srcW, srcH,
									true);
						} else {
							drawSprite(graphics,
									tileImages[sprites[actorIndex][4]], screenX,
									screenY - srcH, srcX, srcY, srcW, srcH,
									false);
						}
						break;

					case 1:
						drawSprite(graphics,
								tileImages[sprites[actorIndex][4]], screenX,
								screenY - srcH, srcX, srcY, srcW, srcH, false);
						drawSprite(graphics,
								spriteImages[1], screenX + 9,
								screenY - 7,
								spriteFrames[4][sprites[actorIndex][10] % 4][0],
								spriteFrames[4][sprites[actorIndex][10] % 4][1],
								spriteFrames[4][sprites[actorIndex][10] % 4][2],
								spriteFrames[4][sprites[actorIndex][10] % 4][3],
								false);
						break;

				}
				break;

			case 14:
				if (sprites[actorIndex][5] == 0) {
					if (random.nextInt() < 0) {
						drawSprite(graphics,
								spriteImages[1], screenX,
								screenY - 22, 0, 47, 22, 22, false);
					} else {
						drawSprite(graphics,
								spriteImages[1], screenX,
								screenY - 21, 0, 79, 24, 21, false);
					}
					if (sprites[actorIndex][11] < 3) {
						drawSprite(
								graphics,
								spriteImages[1],
								screenX + 7,
								screenY - 16,
								frameRects[sprites[actorIndex][11]][0],
								frameRects[sprites[actorIndex][11]][1],
								frameRects[sprites[actorIndex][11]][2],
								frameRects[sprites[actorIndex][11]][3],
								false);
					}
					if (sprites[actorIndex][11] == 3) {
						drawSprite(graphics,
								tileImages[0], screenX + 3, screenY - 18,
								0, 0, 14, 14, false);
					}
					if (sprites[actorIndex][11] == 4) {
						drawSprite(graphics,
								spriteImages[1], screenX + 7,
								screenY - 15, 44, 89, 8, 8, false);
					}
				} else {
					drawSprite(graphics,
							spriteImages[1], screenX, screenY - 12,
							25, 88, 13, 11, false);
				}

				break;

			default:
				if (sprites[actorIndex][8] > 0) {
					int step = sprites[actorIndex][8] / 40;
					if (step > 3) {
						step = 3;
					}

					if (step < 3) {
						drawSprite(graphics,
								tileImages[sprites[actorIndex][4]], screenX,
								screenY - srcH, srcX, srcY, srcW, srcH, true);
					}

					drawSprite(graphics,
							spriteImages[1], screenX,
							screenY
									- frameData[1][2][step][3],
							frameData[1][2][step][0],
							frameData[1][2][step][1],
							frameData[1][2][step][2],
							frameData[1][2][step][3],
							false);
					break;
				}
				drawSprite(graphics, tileImages[sprites[actorIndex][4]],
						screenX, screenY - srcH, srcX, srcY, srcW, srcH, true);
				break;
		}
	}

	/**
	 * Type 14 never animates here. Other frames wrap: in a 4-frame animation, frame 3 steps to 4
	 * and is reset to 0.
	 */
	public void advanceFrame(int actorIndex) {
		if (sprites[actorIndex][0] == 14) {
			return;
		}

		sprites[actorIndex][6]++;

		if (sprites[actorIndex][6] >= frameData[sprites[actorIndex][0]][sprites[actorIndex][5]].length) {
			// Type 7, animation 6, stops on its last frame instead of looping.
			if (sprites[actorIndex][0] == 7
					&& sprites[actorIndex][5] == 6) {
				sprites[actorIndex][6] = frameData[sprites[actorIndex][0]][sprites[actorIndex][5]].length - 1;
			} else {
				sprites[actorIndex][6] = 0;
			}
		}
	}

	/**
	 * Compares centre distances with half sizes, using integer division. Touching edges count:
	 * (0,0,10,10) against (10,0,10,10) gives |5-15| = 10 <= 10, which returns true.
	 */
	public boolean overlaps(int x1, int y1, int w1, int h1, int x2, int y2,
							 int w2, int h2) {
		if ((Math.abs(x1 + w1 / 2 - x2 - w2 / 2) <= (w1 + w2) / 2)
				&& (Math.abs(y1 + h1 / 2 - y2 - h2 / 2) <= (h1 + h2) / 2)) {
			return true;
		}

		return false;
	}

	/**
	 * True when the first span's left or right end lies inside [x2, x2+w2], ends included. A first
	 * span that reaches past the second on both sides returns false: x1=0, w1=100 against x2=10,
	 * w2=5.
	 */
	public boolean inRange(int x1, int w1, int x2, int w2) {
		if (((x1 >= x2) && (x1 <= (x2 + w2)))
				|| ((x1 + w1) >= x2) && ((x1 + w1) <= (x2 + w2))) {
			return true;
		}

		return false;
	}

	/**
	 * Acts only on the last frame. Slot 9 works as a hold count: with delay 2 it goes 2, 1, 0, -1
	 * over four such calls, and the fifth switches the animation and resets the frame and [7].
	 */
	public void changeAnimation(int actorIndex, int newAnim, int delay,
								 boolean flipDir) {
		if (sprites[actorIndex][6] >= frameData[sprites[actorIndex][0]][sprites[actorIndex][5]].length - 1) {
			if (sprites[actorIndex][9] >= 0) {
				sprites[actorIndex][9]--;
			} else {
				sprites[actorIndex][5] = newAnim;

				sprites[actorIndex][7] = 500;
				sprites[actorIndex][6] = 0;
				sprites[actorIndex][9] = delay;

				if (flipDir) {
					toggleDirection(actorIndex);
				}
			}
		}
	}

	/**
	 * Only on the last frame, the actor hops 900..1199 fixed units (3.5 to about 4.7 pixels) in
	 * its facing direction and vertically by 700..999, bouncing off the screen edges.
	 */
	public void moveActor(int actorIndex, int downAnim) {
		if (sprites[actorIndex][6] >= frameData[sprites[actorIndex][0]][sprites[actorIndex][5]].length - 1) {
			if (sprites[actorIndex][3] == 1) {
				sprites[actorIndex][1] += (900 + Math.abs(random.nextInt()
						% 300));

				// The right limit uses the current frame's width, so the sprite stays inside the
				// 176-pixel width; reaching it turns the actor to face 0.
				if (((sprites[actorIndex][1] >> 8) + frameData[sprites[actorIndex][0]][sprites[actorIndex][5]][sprites[actorIndex][6]][2]) >= 176) {
					sprites[actorIndex][1] = ((176 - frameData[sprites[actorIndex][0]][sprites[actorIndex][5]][sprites[actorIndex][6]][2]) << 8);
					sprites[actorIndex][3] = 0;
				}
			} else {
				sprites[actorIndex][1] -= (900 + Math.abs(random.nextInt() % 300));

				if (sprites[actorIndex][1] < 0) {
					sprites[actorIndex][1] = 0;
					sprites[actorIndex][3] = 1;
				}
			}

			// [7] is the vertical direction here: 0 moves up and any other value moves down.
			if (sprites[actorIndex][7] == 0) {
				sprites[actorIndex][2] -= (700 + Math
						.abs(random.nextInt() % 300));

				// Rising stops once y falls below 82 pixels; y snaps to 50 pixels (12800 fixed)
				// and [7] is set to 1.
				if (((sprites[actorIndex][2] >> 8) - 32) < 50) {
					sprites[actorIndex][2] = 12800;
					sprites[actorIndex][7] = 1;
				}
			} else {
				sprites[actorIndex][2] += (700 + Math
						.abs(random.nextInt() % 300));

				// Falling stops past 164 pixels; y snaps to exactly 164 (41984 fixed) and [7] is
				// set to 0.
				if ((sprites[actorIndex][2] >> 8) > 164) {
					sprites[actorIndex][2] = 41984;
					sprites[actorIndex][7] = 0;
				}
			}

			if (gameOver) {
				return;
			}

			// The remainder's absolute value is 0..99, so the actor keeps its animation about four
			// times in five and otherwise switches to downAnim from frame 0.
			if (Math.abs(random.nextInt() % 100) < 80) {
				return;
			}

			sprites[actorIndex][5] = downAnim;

			sprites[actorIndex][6] = 0;
		}
	}
}
