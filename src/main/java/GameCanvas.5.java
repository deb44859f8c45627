/*
 * Runs the per-frame gameplay of a fixed-size canvas: moving entities, resolving their collisions,
 * deciding when a stage is finished, and drawing the entities. Every entity lives in the shared
 * `player_states` table; slot 0 is the player and the other slots hold typed entities, with type
 * -1 marking a free slot. process_player_entities first hands each entity to a type-specific
 * update. It then tests that entity against the player and against every later slot, changing
 * score, lives and the `crush` item slots. init counts down to the next level or the ending once
 * the stage's clear condition holds, and drawEntities renders the table and advances animation
 * frames.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

class GameCanvas extends Canvas implements Runnable
{
	/**
	 * nextInt() can be negative, so `% n` results span -(n-1)..n-1; Math.abs is applied wherever a
	 * non-negative value is needed.
	 */
	public Random rand = new Random();
	public Image[] sprites;
	public Image[] enemySprites;
	public Image[] altEnemySprites;
	/**
	 * Starts at -1. Non-player animation advances only in states 8, 10, 11 and 12; init sets 6
	 * when a new level starts loading and 14 for the ending.
	 */
	public int state = -1;
	public boolean collided = false;
	public int bonusFlag;
	/**
	 * The push-apart clamp in process_player_entities uses the literal 176, which equals this
	 * starting width.
	 */
	public int width = 176;
	public int height = 204;
	public boolean fadeActive;
	public int level;
	public int score;
	public int lives;
	/**
	 * Counts down only while the stage's clear condition holds; it is not reset when the condition
	 * stops holding.
	 */
	public int stageEndTimer;
	public int endingTimer;
	public boolean stageFlag;
	public int stageCounter;
	// Entity records: [0] type, [1] x and [2] y in 8.8 fixed point, [3] direction,
	// [4] image index, [5] animation state, [6] animation frame
	public int[][] player_states;
	/**
	 * Index 4 holds an entity slot (-1 when none), indices 0 and 1 choose the player's next state,
	 * and index 6 drives blinking in drawEntity.
	 */
	public int[] playerFlags = new int[8];
	/**
	 * Fifteen item slots of {kind, x, y, timer}, with x and y in whole pixels rather than 8.8;
	 * kind -1 marks a free slot.
	 */
	public int[][] crush = new int[15][4];
	public int[] boss;
	public int[][] post_mortem;
	public int[][] token;
	/**
	 * Element 0 decides whether `music` is stopped when a stage ends.
	 */
	public boolean[] musicEnabled = new boolean[2];
	public long frameTime;
	public int pickupCount;
	public Player music;
	/**
	 * Always a multiple of 30000, the score threshold already rewarded with a life.
	 */
	public int lastBonusScore = 0;
	/**
	 * Indexed [type][animation state][frame]; each frame is {srcX, srcY, width, height} within a
	 * sprite sheet.
	 */
	public byte[][][][] animation_table = new byte[15][][][];
	public byte[][][] levelMap;
	// Per entity type: animation state from which the entity counts as defeated
	public byte[] deadState = {0, 3, 4, 8, 8, 7, 5, 7, 10, 10, 3, 4, 8, 4, 1};
	// Per entity type: animation state entered when knocked by another entity
	public byte[] hitState = {0, 0, 2, 6, 6, 5, 4, 5, 5, 6, 0, 0, 4, 0, 0};
	public String[] imagePaths = {"", "", "", "/img/01.png", "/img/02.png", "/img/03.png", "/img/04.png", "/img/03.png",
			"/img/05.png", "/img/02.png", "/img/06.png", "/img/07.png", "/img/08.png", "/img/09.png", "/img/10.png",
			"/img/11.png", "/img/12.png"};
	public int lastStage;

// Gameplay
	public void process_player_entities()
	{
		// Slot 0 is the player, so only slots 1 and up are updated here; the player is the fixed
		// partner in the overlap test below.
		for (int i = 1; i < player_states.length; i++)
		{
			if (player_states[i][0] >= 0)
			{
				// After most updates, an entity that has reached its defeated state skips the
				// player and pairwise checks. The type is re-checked for -1 first because the
				// update may free the slot, and deadState[-1] would throw.
				switch (player_states[i][0])
				{
					case -1:
						continue;
					case 1:
						updateEntity(i);
						break;
					case 2:
						stepState(i);
						if (player_states[i][0] != -1 && player_states[i][5] >= deadState[player_states[i][0]])
						{
							continue;
						}
						break;
					case 3:
						updateChaser(i);
						if (player_states[i][0] != -1 && player_states[i][5] >= deadState[player_states[i][0]])
						{
							continue;
						}
						break;
					case 4:
						updateWanderer(i);
						if (player_states[i][0] != -1 && player_states[i][5] >= deadState[player_states[i][0]])
						{
							continue;
						}
						break;
					case 5:
						updateBasic(i);
						if (player_states[i][0] != -1 && player_states[i][5] >= deadState[player_states[i][0]])
						{
							continue;
						}
						break;
					case 6:
						updateEscaping(i);
						// Type 6 uses state 3 as its skip condition instead of deadState.
						if (player_states[i][5] == 3)
						{
							continue;
						}
						break;
					case 7:
						updateHunter(i);
						if (player_states[i][0] != -1 && player_states[i][5] >= deadState[player_states[i][0]])
						{
							continue;
						}
						break;
					case 8:
						updateBoss(i);
						if (player_states[i][0] != -1 && player_states[i][5] >= deadState[player_states[i][0]])
						{
							continue;
						}
						break;
					case 9:
						updateSoldier(i);
						if (player_states[i][0] != -1 && player_states[i][5] >= deadState[player_states[i][0]])
						{
							continue;
						}
						break;
					case 10:
						updateSpreader(i);
						break;
					case 11:
						updateFlyer(i);
						break;
					case 12:
						updateEnemy(i);
						if (player_states[i][0] != -1 && player_states[i][5] >= deadState[player_states[i][0]])
						{
							continue;
						}
						break;
					case 13:
						updateWalker(i);
						break;
					case 14:
						// Type 14 is updated inline. In state 0, while [7] > -[10], it moves 250
						// units (just under 1 px) sideways by [3], adds [7] to y and lowers [7] by
						// 20. Example: [7]=300, [10]=200 gives y steps of 300, 280, … until [7]
						// reaches -200, after which y falls by a steady 250 per frame.
						switch (player_states[i][5])
						{
							case 0:
								if (player_states[i][7] > -player_states[i][10])
								{
									if (player_states[i][3] == 0)
									{
										player_states[i][1] -= 250;
									}
									else
									{
										player_states[i][1] += 250;
									}
									player_states[i][2] += player_states[i][7];
									player_states[i][7] -= 20;
								}
								else
								{
									player_states[i][2] -= 250;
								}
								// Decreasing y moves up, so this fires once the entity rises above
								// pixel row 114 + token[0][4]. It then waits 4 frames in state 1.
								if (player_states[i][2] >> 8 < 32 + token[0][4] + 82)
								{
									player_states[i][5] = 1;
									player_states[i][9] = 4;
								}
								break;
							case 1:
								player_states[i][9]--;
								if (player_states[i][9] <= 0)
								{
									// [11] picks the outcome. Kinds 0–2 drop into an item slot, 3
									// turns the entity into type 6, 4 spawns effect 5 and frees
									// the slot, and any other value just frees the slot.
									if (player_states[i][11] != 0 && player_states[i][11] != 1 && player_states[i][11] != 2)
									{
										if (player_states[i][11] == 3)
										{
											player_states[i][0] = 6;
											player_states[i][5] = 1;
											player_states[i][8] = 0;
											player_states[i][7] = 500;
											// Returning here ends the whole pass, so later slots
											// and this entity's collision checks are skipped for
											// this frame.
											return;
										}
										if (player_states[i][11] == 4)
										{
											// 1792 and 3840 are 7 and 15 pixels in 8.8 fixed
											// point.
											addEffect(5, player_states[i][1] + 1792, player_states[i][2] - 3840, 0);
											player_states[i][0] = -1;
											break;
										}
										player_states[i][0] = -1;
										break;
									}
									// Drop the carried item into the first free slot
									for (int slot = 0; slot < crush.length; slot++)
									{
										// If all 15 slots are taken, the entity stays in state 1
										// with [9] ≤ 0 and retries the drop next frame.
										if (crush[slot][0] == -1)
										{
											crush[slot][0] = player_states[i][11];
											crush[slot][1] = (player_states[i][1] >> 8) + 5;
											crush[slot][2] = (player_states[i][2] >> 8) - 12;
											crush[slot][3] = 400;
											player_states[i][0] = -1;
											break;
										}
									}
								}
								break;
							default:
								break;
						}
						if (player_states[i][0] != -1 && player_states[i][5] >= deadState[player_states[i][0]])
						{
							continue;
						}
						break;
					default:
						break;
				}
				// The player leaves state 5 only when this slot is the one named in playerFlags[4]
				// and isSpawnClear allows it. Flags 0 and 1 pick the new state: both set gives 8,
				// only 0 gives 6, only 1 gives 2, neither gives 0.
				if (i == playerFlags[4] && player_states[0][5] == 5 && isSpawnClear(i))
				{
					if (playerFlags[0] == 1)
					{
						if (playerFlags[1] == 1)
						{
							player_states[0][5] = 8;
						}
						else
						{
							player_states[0][5] = 6;
						}
					}
					else if (playerFlags[1] == 1)
					{
						player_states[0][5] = 2;
					}
					else
					{
						player_states[0][5] = 0;
					}
					playerFlags[4] = -1;
					player_states[0][6] = 0;
				}
				// Both y values mark the bottom edge, so each box starts its height above it: a
				// 15×15 box for the entity against a 22×21 box for the player in states 11 or 12.
				if ((player_states[0][5] == 11 || player_states[0][5] == 12)
						&& overlaps(player_states[i][1] >> 8, (player_states[i][2] >> 8) - 15, 15, 15, player_states[0][1] >> 8, (player_states[0][2] >> 8) - 22, 22, 21))
				{
					if (player_states[i][0] == -1 || player_states[i][5] >= deadState[player_states[i][0]])
					{
						continue;
					}
					// Type 10 becomes item kind 12 with timer 100 and is always removed, even when
					// no item slot is free.
					if (player_states[i][0] == 10)
					{
						int slot = 0;
						while (slot < crush.length)
						{
							if (crush[slot][0] != -1)
							{
								slot++;
								continue;
							}
							crush[slot][0] = 12;
							crush[slot][1] = player_states[i][1] >> 8;
							crush[slot][2] = (player_states[i][2] >> 8) - 13;
							crush[slot][3] = 100;
							break;
						}
						player_states[i][0] = -1;
						continue;
					}
					// Type 1 keeps its state on contact; every other type is set straight to its
					// defeated state.
					if (player_states[i][0] != 1)
					{
						player_states[i][5] = deadState[player_states[i][0]];
					}
					// Type 2 contacts are counted, and every fifth one grants a life instead of
					// points.
					if (player_states[i][0] == 2)
					{
						player_states[i][7] = 512;
						pickupCount++;
						if (pickupCount == 5)
						{
							lives++;
							pickupCount = 0;
						}
					}
					else
					{
						score += 100;
						// Extra life every 30000 points
						if ((score - lastBonusScore) / 30000 > 0)
						{
							// Example: lastBonusScore 0 and score 29950+100=30050 gives
							// 30050/30000=1, so lastBonusScore becomes 30000 and one life is
							// added. The next life comes at 60000.
							lastBonusScore = score - score % 30000;
							lives++;
						}
						// rand % 2 is -1, 0 or 1, so Math.abs yields direction 0 or 1.
						player_states[i][3] = Math.abs(rand.nextInt() % 2);
						player_states[i][6] = 0;
						player_states[i][7] = 0;
						player_states[i][8] = 0;
					}
				}
				if (player_states[i][0] != 10)
				{
					// Starting at i+1 tests each unordered pair once per frame.
					for (int other = i + 1; other < player_states.length; other++)
					{
						if (player_states[other][0] >= 0 && player_states[i][0] >= 0 && (player_states[other][0] == -1 || player_states[other][5] < deadState[player_states[other][0]])
								&& player_states[other][0] != 10)
						{
							// Collision boxes are 6×15, offset by half the spare frame size; `- 6
							// >> 1` parses as (w-6)>>1. Example: a 16-pixel-wide frame gives
							// offset 5.
							int offsetX = animation_table[player_states[i][0]][player_states[i][5]][player_states[i][6]][2] - 6 >> 1;
							int offsetY = animation_table[player_states[i][0]][player_states[i][5]][player_states[i][6]][3] - 6 >> 1;
							int otherOffsetX = animation_table[player_states[other][0]][player_states[other][5]][player_states[other][6]][2] - 6 >> 1;
							int otherOffsetY = animation_table[player_states[other][0]][player_states[other][5]][player_states[other][6]][3] - 6 >> 1;
							if (overlaps((player_states[i][1] >> 8) + offsetX, (player_states[i][2] >> 8) + offsetY, 6, 15, (player_states[other][1] >> 8) + otherOffsetX,
									(player_states[other][2] >> 8) + otherOffsetY, 6, 15))
							{
								// When a type 1 entity meets another type, `bonusFlag` grows. If
								// the partner's [8] exceeds 120, the type 1 entity bounces (state
								// 1, reversed direction) and the partner is launched away from it
								// as type 1. Otherwise the partner is defeated for 100 points.
								if (player_states[i][0] == 1)
								{
									if (player_states[other][0] != 1)
									{
										bonusFlag++;
										if (player_states[other][8] > 120)
										{
											player_states[i][5] = 1;
											flipDirection(i);
											if (player_states[other][1] > player_states[i][1])
											{
												launch(other, 1);
											}
											else
											{
												launch(other, 0);
											}
										}
										else
										{
											player_states[other][5] = deadState[player_states[other][0]];
											score += 100;
											if ((score - lastBonusScore) / 30000 > 0)
											{
												lastBonusScore = score - score % 30000;
												lives++;
											}
											player_states[other][3] = Math.abs(rand.nextInt() % 2);
											player_states[other][6] = 0;
											player_states[other][8] = 0;
										}
									}
								}
								else if (player_states[other][0] == 1)
								{
									bonusFlag++;
									if (player_states[i][8] > 120)
									{
										player_states[other][5] = 1;
										flipDirection(other);
										if (player_states[other][1] > player_states[i][1])
										{
											launch(i, 0);
										}
										else
										{
											launch(i, 1);
										}
									}
									else
									{
										player_states[i][5] = deadState[player_states[i][0]];
										score += 100;
										if ((score - lastBonusScore) / 30000 > 0)
										{
											lastBonusScore = score - score % 30000;
											lives++;
										}
										player_states[i][3] = Math.abs(rand.nextInt() % 2);
										player_states[i][6] = 0;
										player_states[i][8] = 0;
									}
								}
								else
								{
									// An idle (state 0) entity struck by a partner whose [8] is
									// below 120 enters its hit state with a 4-frame timer. It is
									// shoved away by ((15-dx)>>1)+1 pixels; for dx=9 that is 4 px,
									// or 1024 in 8.8.
									if (player_states[i][0] != 13 && player_states[other][0] != 13 && player_states[i][5] == 0 && player_states[other][8] < 120)
									{
										player_states[i][5] = hitState[player_states[i][0]];
										player_states[i][6] = 0;
										player_states[i][9] = 4;
										if (player_states[i][1] >> 8 > player_states[other][1] >> 8)
										{
											moveRight(i, (15 - (player_states[i][1] - player_states[other][1] >> 8) >> 1) + 1 << 8);
										}
										else
										{
											moveLeft(i, (15 - (player_states[other][1] - player_states[i][1] >> 8) >> 1) + 1 << 8);
										}
									}
									if (player_states[i][0] != 13 && player_states[other][0] != 13 && player_states[other][5] == 0 && player_states[i][8] < 120)
									{
										player_states[other][5] = hitState[player_states[other][0]];
										player_states[other][6] = 0;
										player_states[other][9] = 4;
										if (player_states[i][1] >> 8 > player_states[other][1] >> 8)
										{
											moveLeft(other, (15 - (player_states[i][1] - player_states[other][1] >> 8) >> 1) + 1 << 8);
										}
										else
										{
											moveRight(other, (15 - (player_states[other][1] - player_states[i][1] >> 8) >> 1) + 1 << 8);
										}
									}
									// `&&` binds tighter than `||`, so the pair separates when
									// both [8] values exceed 120, or when both are ≤0 and neither
									// is type 10, 11 or 13. Type 12 in state 7 and type 6 in state
									// 3 never separate.
									if ((player_states[i][8] > 120 && player_states[other][8] > 120 || player_states[i][8] <= 0 && player_states[other][8] <= 0
											&& player_states[i][0] != 10 && player_states[other][0] != 10 && player_states[i][0] != 13 && player_states[other][0] != 13
											&& player_states[i][0] != 11 && player_states[other][0] != 11) && (player_states[i][0] != 12 || player_states[i][5] != 7)
											&& (player_states[other][0] != 12 || player_states[other][5] != 7) && (player_states[i][0] != 6 || player_states[i][5] != 3)
											&& (player_states[other][0] != 6 || player_states[other][5] != 3))
									{
										// Push the two entities apart, keeping them on screen
										int push = Math.abs(15 - (Math.abs(player_states[i][1] - player_states[other][1]) >> 8)) + 1 >> 1;
										if (player_states[i][1] < player_states[other][1])
										{
											player_states[other][1] += push << 8;
											// The right-hand entity is clamped so its frame ends
											// before x=176, and the left-hand one is clamped at 0.
											if ((player_states[other][1] >> 8) + animation_table[player_states[other][0]][player_states[other][5]][player_states[other][6]][2] >= 176)
											{
												player_states[other][1] = 176 - animation_table[player_states[other][0]][player_states[other][5]][player_states[other][6]][2] << 8;
											}
											player_states[i][1] -= push << 8;
											if (player_states[i][1] < 0)
											{
												player_states[i][1] = 0;
											}
										}
										else
										{
											player_states[i][1] += push << 8;
											if ((player_states[i][1] >> 8) + animation_table[player_states[i][0]][player_states[i][5]][player_states[i][6]][2] >= 176)
											{
												player_states[i][1] = 176 - animation_table[player_states[i][0]][player_states[i][5]][player_states[i][6]][2] << 8;
											}
											player_states[other][1] -= push << 8;
											if (player_states[other][1] < 0)
											{
												player_states[other][1] = 0;
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
	}

	public void launch(int index, int direction)
	{
		// Turns the entity into type 1, state 0, facing `direction`, with [7]=1024 and frame and
		// [8] reset.
		player_states[index][0] = 1;
		player_states[index][5] = 0;
		player_states[index][3] = direction;
		player_states[index][6] = 0;
		player_states[index][8] = 0;
		player_states[index][7] = 1024;
	}

	public void flipDirection(int entity_index)
	{
		// Toggles between 0 and 1; any non-zero direction becomes 0.
		if (player_states[entity_index][3] == 0)
		{
			player_states[entity_index][3] = 1;
		}
		else
		{
			player_states[entity_index][3] = 0;
		}
	}

	public void drawEntities(Graphics graphics)
	{
		// Other entities are drawn first and the player last, so the player appears on top.
		// Direction 0 uses drawEntity and any other value uses drawEntity2.
		for (int i = 1; i < player_states.length; i++)
		{
			if (player_states[i][0] >= 0)
			{
				if (player_states[i][3] == 0)
				{
					drawEntity(graphics, i);
				}
				else
				{
					drawEntity2(graphics, i);
				}
				if (state == 8 || state == 10 || state == 11 || state == 12)
				{
					advanceFrame(i);
				}
			}
		}
		if (player_states[0][3] == 0)
		{
			drawEntity(graphics, 0);
		}
		else
		{
			drawEntity2(graphics, 0);
		}
		advanceFrame(0);
	}

	public void checkLevelClear()
	{
		int i;
		// Stops at the first type 1 entity; reaching the table's length means none remain.
		for (i = 1; i < player_states.length && player_states[i][0] != 1; i++) {}
		if (i == player_states.length)
		{
			collided = false;
			// Compares the defeat count against levelEnemies[level].length. On a match, 8 effects
			// are spread across the top at x = j*width/9 (0, 19, 39 … 136 for width 176), with the
			// last argument in 66..74.
			if (bonusFlag == levelEnemies[level].length)
			{
				for (int j = 0; j < 8; j++)
				{
					addEffect2(j * width / 9, 0, 11, 70 + rand.nextInt() % 5);
				}
				return;
			}
		}
	}

	public void init()
	{
		// Each branch waits for its own clear condition, ticks stageEndTimer, and at zero stops
		// music, increments level and starts LoadTask on a new thread. Level 6 waits for
		// boss[0]==4, level 13 for both post_mortem entries freed, and level 18 for both token
		// entries freed.
		if (level == 6)
		{
			if (boss[0] == 4)
			{
				stageEndTimer--;
			}
			if (stageEndTimer <= 0)
			{
				if (musicEnabled[0])
				{
					stopPlayer(music);
				}
				boss = null;
				level++;
				new Thread(new LoadTask()).start();
				fadeActive = false;
				state = 6;
				levelMap = null;
				if (level == 7)
				{
					lastStage = level;
					// Reached only when leaving level 6, so lastStage records 7 before scores are
					// saved.
					saveHighScores("SnowBros");
				}
			}
		}
		else if (level == 13)
		{
			if (post_mortem[0][0] == -1 && post_mortem[1][0] == -1)
			{
				stageEndTimer--;
			}
			if (stageEndTimer <= 0)
			{
				if (musicEnabled[0])
				{
					stopPlayer(music);
				}
				post_mortem = null;
				level++;
				new Thread(new LoadTask()).start();
				fadeActive = false;
				state = 6;
				levelMap = null;
				// Reached only when leaving level 13.
				if (level == 7 || level == 14)
				{
					lastStage = level;
					saveHighScores("SnowBros");
				}
			}
		}
		else
		{
			if (level != 18)
			{
				int i;
				// Free slots and type 10 entities do not block the clear; every other entity does.
				for (i = 1; i < player_states.length && (player_states[i][0] == -1 || player_states[i][0] == 10); i++) {}
				int slot;
				// Every item slot must also be free before the countdown runs.
				for (slot = 0; slot < crush.length && crush[slot][0] == -1; slot++) {}
				if (i == player_states.length && slot == crush.length)
				{
					stageEndTimer--;
					if (stageEndTimer <= 0)
					{
						if (musicEnabled[0])
						{
							stopPlayer(music);
						}
						level++;
						new Thread(new LoadTask()).start();
						fadeActive = false;
						state = 6;
						return;
					}
				}
				return;
			}
			if (token[1][2] == -1 && token[0][2] == -1)
			{
				stageEndTimer--;
			}
			if (stageEndTimer <= 0)
			{
				if (musicEnabled[0])
				{
					stopPlayer(music);
				}
				token = null;
				// The ending starts with stageEndTimer = height, the score inserted, enemy sprites
				// released before the garbage-collection request, and lastStage reset to 0 before
				// saving.
				state = 14;
				stageEndTimer = height;
				endingTimer = 0;
				insertHighScore();
				enemySprites = null;
				System.gc();
				lastStage = 0;
				saveHighScores("SnowBros");
				// Entity table is reused for the ending particles
				player_states = new int[20][5];
				for (int i = 0; i < player_states.length; i++)
				{
					// Each record starts at bottom centre, (88, 194) pixels in 8.8. Field [2] is
					// random in -199..199, [3] in -899..-500, and [4] in 0..16711679.
					player_states[i][0] = width / 2 << 8;
					player_states[i][1] = height - 10 << 8;
					player_states[i][2] = rand.nextInt() % 200;
					player_states[i][3] = -500 - Math.abs(rand.nextInt() % 400);
					player_states[i][4] = Math.abs(rand.nextInt() % 16711680);
				}
				return;
			}
		}
	}

	public void drawEntity(Graphics graphics, int i)
	{
		// A state change can leave a frame index beyond the new state's frame count, so it falls
		// back to frame 0.
		int frame = player_states[i][6];
		if (frame >= animation_table[player_states[i][0]][player_states[i][5]].length)
		{
			frame = 0;
		}
		int drawX = player_states[i][1] >> 8;
		// y is the bottom edge plus 1, and each sprite is drawn with its top at drawY minus its
		// height.
		int drawY = (player_states[i][2] >> 8) + 1;
		byte srcX = animation_table[player_states[i][0]][player_states[i][5]][frame][0];
		byte srcY = animation_table[player_states[i][0]][player_states[i][5]][frame][1];
		byte srcWidth = animation_table[player_states[i][0]][player_states[i][5]][frame][2];
		byte srcHeight = animation_table[player_states[i][0]][player_states[i][5]][frame][3];
		switch (player_states[i][0])
		{
			case 0:
				// Blink while invulnerable
				if (playerFlags[6] > 0 && playerFlags[6] % 2 == 0)
				{
					return;
				}
				drawRegion(graphics, sprites[0], drawX, drawY - srcHeight, srcX, srcY, srcWidth, srcHeight, false);
				break;
			case 1:
				drawRegion(graphics, sprites[1], drawX, drawY - srcHeight, srcX, srcY, srcWidth, srcHeight, false);
				break;
			case 2:
				drawRegion(graphics, sprites[1], drawX, drawY - srcHeight, srcX, srcY, srcWidth, srcHeight, false);
				if (player_states[i][8] > 0)
				{
					// [8]/40 capped at 3 picks an overlay frame from animation_table[1][2];
					// example: [8]=95 gives stage 2.
					int snowStage = player_states[i][8] / 40;
					if (snowStage > 3)
					{
						snowStage = 3;
					}
					drawRegion(graphics, sprites[1], drawX, drawY - animation_table[1][2][snowStage][3], animation_table[1][2][snowStage][0], animation_table[1][2][snowStage][1], animation_table[1][2][snowStage][2],
							animation_table[1][2][snowStage][3], false);
				}
				break;
			case 8:
				switch (player_states[i][5])
				{
					case 8:
						drawRegion(graphics, enemySprites[player_states[i][4]], drawX, drawY - srcHeight, srcX, srcY, srcWidth, srcHeight, false);
						// State 8 adds a second layer from state 12's frame, shifted 4 px right.
						drawRegion(graphics, enemySprites[player_states[i][4]], drawX + 4, drawY - animation_table[player_states[i][0]][12][frame][3], animation_table[player_states[i][0]][12][frame][0],
								animation_table[player_states[i][0]][12][frame][1], animation_table[player_states[i][0]][12][frame][2], animation_table[player_states[i][0]][12][frame][3], false);
						break;
					case 9:
						drawRegion(graphics, enemySprites[player_states[i][4]], drawX, drawY - srcHeight, srcX, srcY, srcWidth, srcHeight, false);
						break;
					default:
						if (player_states[i][8] > 0)
						{
							int snowStage = player_states[i][8] / 40;
							if (snowStage > 3)
							{
								snowStage = 3;
							}
							// At stage 3 only the overlay is drawn, replacing the entity's own
							// sprite.
							if (snowStage < 3)
							{
								drawRegion(graphics, enemySprites[player_states[i][4]], drawX, drawY - srcHeight, srcX, srcY, srcWidth, srcHeight, false);
							}
							drawRegion(graphics, sprites[1], drawX, drawY - animation_table[1][2][snowStage][3], animation_table[1][2][snowStage][0], animation_table[1][2][snowStage][1], animation_table[1][2][snowStage][2],
									animation_table[1][2][snowStage][3], false);
							break;
						}
						drawRegion(graphics, enemySprites[player_states[i][4]], drawX, drawY - srcHeight, srcX, srcY, srcWidth, srcHeight, false);
						break;
				}
				break;
			case 10:
				// Hidden entirely while [11] is positive.
				if (player_states[i][11] > 0)
				{
					break;
				}
				switch (player_states[i][5])
				{
					case 0:
						// Frames 4 and up of state 0 come from altEnemySprites and pass true as
						// the last argument.
						if (player_states[i][6] >= 4)
						{
							drawRegion(graphics, altEnemySprites[player_states[i][4]], drawX, drawY - srcHeight, srcX, srcY, srcWidth, srcHeight, true);
							break;
						}
						drawRegion(graphics, enemySprites[player_states[i][4]], drawX, drawY - srcHeight, srcX, srcY, srcWidth, srcHeight, false);
						break;
					case 1:
						drawRegion(graphics, enemySprites[player_states[i][4]], drawX, drawY - srcHeight, srcX, srcY, srcWidth, srcHeight, false);
						// State 1 overlays effectFrames[4] cycling through 4 frames by [10].
						drawRegion(graphics, sprites[1], drawX + 9, drawY - 7, effectFrames[4][player_states[i][10] % 4][0], effectFrames[4][player_states[i][10] % 4][1],
								effectFrames[4][player_states[i][10] % 4][2], effectFrames[4][player_states[i][10] % 4][3], false);
						break;
					default:
						break;
				}
				break;
			case 14:
				if (player_states[i][5] == 0)
				{
					// The sign of a fresh random number picks one of two body frames on every
					// draw.
					if (rand.nextInt() < 0)
					{
						drawRegion(graphics, sprites[1], drawX, drawY - 22, 0, 47, 22, 22, false);
					}
					else
					{
						drawRegion(graphics, sprites[1], drawX, drawY - 21, 0, 79, 24, 21, false);
					}
					// The carried item comes from [11]: kinds 0–2 use itemFrames, 3 uses the first
					// enemy sheet and 4 a fixed region.
					if (player_states[i][11] < 3)
					{
						drawRegion(graphics, sprites[1], drawX + 7, drawY - 16, itemFrames[player_states[i][11]][0], itemFrames[player_states[i][11]][1], itemFrames[player_states[i][11]][2],
								itemFrames[player_states[i][11]][3], false);
					}
					if (player_states[i][11] == 3)
					{
						drawRegion(graphics, enemySprites[0], drawX + 3, drawY - 18, 0, 0, 14, 14, false);
					}
					if (player_states[i][11] == 4)
					{
						drawRegion(graphics, sprites[1], drawX + 7, drawY - 15, 44, 89, 8, 8, false);
					}
					break;
				}
				if (player_states[i][5] == 1)
				{
					drawRegion(graphics, sprites[1], drawX, drawY - 12, 25, 88, 13, 11, false);
				}
				break;
			default:
				// Same overlay rule as the type 8 default case.
				if (player_states[i][8] > 0)
				{
					int snowStage = player_states[i][8] / 40;
					if (snowStage > 3)
					{
						snowStage = 3;
					}
					if (snowStage < 3)
					{
						drawRegion(graphics, enemySprites[player_states[i][4]], drawX, drawY - srcHeight, srcX, srcY, srcWidth, srcHeight, false);
					}
					drawRegion(graphics, sprites[1], drawX, drawY - animation_table[1][2][snowStage][3], animation_table[1][2][snowStage][0], animation_table[1][2][snowStage][1], animation_table[1][2][snowStage][2],
							animation_table[1][2][snowStage][3], false);
					break;
				}
				drawRegion(graphics, enemySprites[player_states[i][4]], drawX, drawY - srcHeight, srcX, srcY, srcWidth, srcHeight, false);
				break;
		}
	}
}
