/*
 * Runs one tick of behaviour for each kind of enemy. Each update method reads the entity's row in
 * entities, switches on its state in column 5, and writes back position, direction, state and
 * counters. Walking goes through moveLeft/moveRight with the per-type step from delays. A true
 * isSpawnClear switches the entity into a falling state, where wallDistance produces the new y
 * from a speed in column 7 that starts at 500 and grows by 20 each tick. Many states advance only
 * once column 6 reaches the last frame index in frameData; these methods reset column 6 to 0 but
 * never increment it. Entity 0 is the target that hunters, bosses and soldiers steer by, attacks
 * are spawned through addEffect into slots, and an entity is finished by setting its type in
 * column 0 to -1.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

class GameCanvas extends Canvas implements Runnable {
	/**
	 * Every random roll below uses Math.abs(random.nextInt() % N). The remainder lies in
	 * -(N-1)..N-1, so the result is 0..N-1; for example, -1234567 % 100 is -67, which gives 67.
	 */
	public Random random = new Random();
	
	// Stage & progression
	public int stage;
	
	// Entity table: [entity][0=type, 1=x, 2=y (8.8 fixed point), 3=direction, 5=state, 6=frame, ...]
	public int[][] entities;
	/**
	 * Effect slots addressed by the index that addEffect returns. updateHunter treats a slot whose
	 * column 0 is negative as finished, and that is how it knows its attack effect has ended.
	 */
	public int[][] slots = new int[10][6]; // 特效槽位
	
	/**
	 * Passed unchanged as the last argument of spawnEnemy whenever a basic, hunter, boss or
	 * soldier entity is removed after its final animation.
	 */
	public int bonusFlag;
	
	// 各类型怪物的动画帧数据 [type][state][frame][...]
	public byte[][][][] frameData = new byte[15][][][];
	public byte[][][] frameTable;
	
	public byte[] frameCounts = {0, 0, 2, 6, 6, 5, 4, 5, 5, 6, 0, 0, 4, 0, 0};
	// 各类型的移动步长
	public int[] delays = {450, 1500, 150, 500, 500, 500, 550, 500, 500, 500, 400, 450, 500, 400, 300};

	// Sprite images
	public Image[] altImages;

	/**
	 * Walks an entity back and forth and jumps when its pixel y exceeds column 10 and isPathClear2
	 * allows. When a move is refused it turns around and shoots, and it falls when isSpawnClear
	 * reports true. Column 11 counts those isSpawnClear hits: odd hits only turn the entity
	 * around, and even hits start a fall. The type in column 0 indexes delays and frameData, so it
	 * must be 0..14.
	 */
	public void updateBasic(int index) {
        switch (entities[index][5]) {
            case 0: // Moving
                // No break follows this switch to the jump state, so the move and the isSpawnClear
                // check below still run in the same tick and can overwrite it; a refused move
                // right after this sets state 5 instead.
                if (entities[index][2] >> 8 > entities[index][10] && isPathClear2(index)) {
                    entities[index][5] = 1;
                    entities[index][6] = 0;
                    entities[index][9] = 7;
                }

                // Direction 0 walks with moveLeft and direction 1 with moveRight, each given the
                // type's step from delays. A false result starts the turn-and-shoot sequence
                // through state 5.
                if (entities[index][3] == 0) {
                    if (!moveLeft(index, delays[entities[index][0]])) {
                        entities[index][5] = 5;
                        entities[index][6] = 0;
                        entities[index][9] = 4;
                    }
                } else if (!moveRight(index, delays[entities[index][0]])) {
                    entities[index][5] = 5;
                    entities[index][6] = 0;
                    entities[index][9] = 4;
                }

                // Column 11 increments on every true isSpawnClear. A count of 1 flips direction
                // and keeps walking, 2 starts a fall with speed 500, 3 flips again, and so on.
                if (isSpawnClear(index)) {
                    entities[index][11]++;
                    if (entities[index][11] % 2 == 1) {
                        flipDirection(index);
                    } else {
                        entities[index][5] = 2;
                        entities[index][7] = 500;
                        entities[index][6] = 0;
                    }
                }
                break;
            case 1:
                // Lifts the entity by 765 fixed-point units, just under 3 pixels (765 / 256 ≈
                // 2.99), then hands over to changeState with 2, the falling state, as the target.
                entities[index][2] -= 765;
                changeState(index, 2, 0, false);
                break;
            case 2: // Land check
                if (isSpawnClear(index)) {
                    // wallDistance turns the current x, the current y, the constant 15 and the
                    // speed in column 7 into the new fixed-point y. The speed then grows by 20 per
                    // tick, so the fall accelerates from 500 to 520, then 540 and onward.
                    int offset = wallDistance(entities[index][1], entities[index][2], 15, entities[index][7]);
                    entities[index][2] = offset;
                    entities[index][7] += 20;
                    // Bottom limit: the pixel y minus 32 minus byte 3 of the current frame must
                    // not exceed 143. For example, a y of 200 px with byte 3 = 10 gives 158, so
                    // the entity is put back at y = 32 px (32 << 8 = 8192).
                    if ((offset >> 8) - 32 - frameData[entities[index][0]][entities[index][5]][entities[index][6]][3] > 143) {
                        entities[index][2] = 32 << 8;
                    }
                } else {
                    // Once isSpawnClear is false the fall ends and walking resumes from frame 0.
                    // Column 7 keeps its value and is reset to 500 only when the next fall starts.
                    entities[index][5] = 0;
                    entities[index][6] = 0;
                }
                break;
            case 3: // Hit/Recovery
                // Column 8 is a countdown in ticks; at 0 the entity moves to state 4 with column 9
                // = 10. The fall code below runs while it counts, so a hit entity still drops.
                if (entities[index][8] > 0) {
                    entities[index][8]--;
                } else {
                    entities[index][5] = 4;
                    entities[index][6] = 0;
                    entities[index][9] = 10;
                }

                if (isSpawnClear(index)) {
                    int offset = wallDistance(entities[index][1], entities[index][2], 15, entities[index][7]);
                    entities[index][2] = offset;
                    entities[index][7] += 20;
                    if ((offset >> 8) - 32 - frameData[entities[index][0]][entities[index][5]][entities[index][6]][3] > 143) {
                        entities[index][2] = 32 << 8;
                    }
                }
                break;
            case 4:
                changeState(index, 0, 0, false);
                break;
            case 5:
                // Lasts a single tick. It turns the entity around and arms the shot state with
                // column 9 = 8, so the shot goes out facing opposite to the move that was refused.
                entities[index][5] = 6;
                entities[index][9] = 8;
                entities[index][6] = 0;
                flipDirection(index);
                break;
            case 6: // Wait, then attack
                // Waits until column 6 reaches the last frame index for this type and state, then
                // counts column 9 down once per tick. Starting at 8, it spends nine ticks on the
                // last frame (8 down to -1), and the tenth tick fires.
                if (entities[index][6] >= frameData[entities[index][0]][entities[index][5]].length - 1) {
                    if (entities[index][9] < 0) {
                        if (entities[index][3] == 0) {
                            // The effect starts 7.5 px up (1920 / 256). When facing right it also
                            // starts 15 px further right (3840 = 15 << 8). The last argument is
                            // the facing direction.
                            addEffect(1, entities[index][1], entities[index][2] - 1920, 0);
                        } else {
                            addEffect(1, entities[index][1] + 3840, entities[index][2] - 1920, 1);
                        }
                        entities[index][5] = 0;
                        entities[index][6] = 0;
                    } else {
                        entities[index][9]--;
                    }
                }
                break;
            case 7:
                // moveFalling is given 8, the number of the removal state handled just below.
                moveFalling(index, 8);
                break;
            case 8: // Final
                // After the last frame, each tick rolls 0..99 and only 80..99 succeed, a 20%
                // chance, so removal comes after a random number of ticks. spawnEnemy gets the
                // pixel position raised by 15 px, plus bonusFlag.
                if (entities[index][6] >= frameData[entities[index][0]][entities[index][5]].length - 1 && Math.abs(random.nextInt() % 100) >= 80) {
                    entities[index][0] = -1;
                    spawnEnemy(entities[index][1] >> 8, (entities[index][2] >> 8) - 15, bonusFlag);
                }
                break;
        }
    }

    /**
     * Moves an entity in one direction until a move is refused, then either frees its slot at or
     * below pixel y 162 or turns it around. It also removes the entity outright when a fall passes
     * the bottom limit. Here frameData is read only in those bottom-limit checks, never for
     * timing.
     */
    public void updateEscaping(int index) {
        switch (entities[index][5]) {
            case 0: // Fleeing
                if (entities[index][3] == 0) {
                    if (!moveLeft(index, delays[entities[index][0]])) {
                        // Checks pixel y, not x. A refused move at or below 162 px frees the slot,
                        // and the break skips the isSpawnClear check so nothing more touches the
                        // row this tick.
                        if (entities[index][2] >> 8 >= 162) { // Off screen check
                            entities[index][0] = -1; // Despawn
                            break;
                        } else {
                            // Otherwise state 4 flips the direction on the next tick and resumes
                            // fleeing.
                            entities[index][5] = 4;
                            entities[index][6] = 0;
                        }
                    }
                } else if (!moveRight(index, delays[entities[index][0]])) {
                    if (entities[index][2] >> 8 >= 162) {
                        entities[index][0] = -1;
                        break;
                    } else {
                        entities[index][5] = 4;
                        entities[index][6] = 0;
                    }
                }

                if (isSpawnClear(index)) {
                    entities[index][5] = 1;
                    entities[index][7] = 500;
                    entities[index][6] = 0;
                }
                break;
            case 1: // Falling
                if (isSpawnClear(index)) {
                    int offset = wallDistance(entities[index][1], entities[index][2], 15, entities[index][7]);
                    entities[index][2] = offset;
                    entities[index][7] += 20;
                    // Here passing the bottom limit frees the slot instead of wrapping back to y =
                    // 32 px as the walkers do.
                    if ((offset >> 8) - 32 - frameData[entities[index][0]][entities[index][5]][entities[index][6]][3] > 143) {
                        entities[index][0] = -1;
                    }
                } else {
                    entities[index][5] = 0;
                    entities[index][6] = 0;
                }
                break;
            case 2: // Hit
                // The hit countdown in column 8 returns straight to fleeing, with no recovery
                // state in between.
                if (entities[index][8] > 0) {
                    entities[index][8]--;
                } else {
                    entities[index][5] = 0;
                    entities[index][6] = 0;
                }

                if (isSpawnClear(index)) {
                    int offset = wallDistance(entities[index][1], entities[index][2], 15, entities[index][7]);
                    entities[index][2] = offset;
                    entities[index][7] += 20;
                    if ((offset >> 8) - 32 - frameData[entities[index][0]][entities[index][5]][entities[index][6]][3] > 143) {
                        entities[index][2] = 32 << 8;
                    }
                }
                break;
            case 3:
                // Scripted entry. While the pixel x is at least column 11 it moves left 800 units
                // (3.125 px) per tick, then moves down 800 per tick until the pixel y reaches
                // column 10, then hands over to fleeing.
                if (entities[index][1] >> 8 >= entities[index][11]) {
                    entities[index][1] -= 800; // Move left
                } else if (entities[index][2] >> 8 < entities[index][10]) {
                    entities[index][2] += 800; // Move down
                    // Clamps the overshoot. With column 10 = 100 and y at 99.5 px (25472), adding
                    // 800 gives about 102.6 px, so y is set to exactly 100 << 8 = 25600.
                    if (entities[index][2] >> 8 > entities[index][10]) {
                        entities[index][2] = entities[index][10] << 8;
                    }
                    if ((entities[index][2] >> 8) - 32 - frameData[entities[index][0]][entities[index][5]][entities[index][6]][3] > 143) {
                        entities[index][0] = -1;
                        break;
                    }
                } else {
                    entities[index][5] = 0;
                    entities[index][6] = 0;
                }
                break;
            case 4:
                flipDirection(index);
                entities[index][5] = 0;
                entities[index][6] = 0;
                break;
            case 5: // Final Death
                // The slot is freed first, but columns 1 and 2 are still read below to place the
                // drop.
                entities[index][0] = -1;
                if (stage == 6) {
                    int itemSlot = 0;
                    // A chance of 0..29 picks itemSlot 0..2, 30..59 picks 4..6, and 60..99 drops
                    // nothing. For example, chance 45 with a second roll of 2 gives itemSlot 6.
                    // The value 3 is never chosen.
                    int chance = Math.abs(random.nextInt() % 100);
                    if (chance < 30) {
                        itemSlot = Math.abs(random.nextInt() % 3);
                    } else if (chance < 60) {
                        itemSlot = 4 + Math.abs(random.nextInt() % 3);
                    }

                    if (chance < 60) {
                        // addEffect2 is given pixel coordinates, 15 px above the entity, with 200
                        // as its last argument; the addEffect calls in this class are given
                        // fixed-point ones.
                        addEffect2(entities[index][1] >> 8, (entities[index][2] >> 8) - 15, itemSlot, 200);
                    }
                }
                break;
        }
    }

    
    /**
     * Chases entity 0. While its pixel y is at least entity 0's, it patrols and jumps when
     * isPathClear2 allows. While entity 0's pixel y is larger, it remembers entity 0's x in column
     * 10 and walks toward it. Reaching that x starts an attack, and the effect's slot index stays
     * in column 11 until the effect is gone.
     */
    public void updateHunter(int index) {
        switch (entities[index][5]) {
            case 0:
                if (entities[index][2] >> 8 >= entities[0][2] >> 8) {
                    if (isPathClear2(index)) {
                        // Column 10 = -1 means no remembered target, so when the chase branch runs
                        // again the hunter re-aims from scratch.
                        entities[index][10] = -1;
                        entities[index][5] = 1;
                        entities[index][6] = 0;
                        entities[index][9] = 7;
                        
                    } else {
                        if (entities[index][3] == 0) {
                            if (!moveLeft(index, delays[entities[index][0]])) {
                                flipDirection(index);
                            }
                        } else if (!moveRight(index, delays[entities[index][0]])) {
                            flipDirection(index);
                        }

                        if (isSpawnClear(index)) {
                            entities[index][5] = 2;
                            entities[index][7] = 500;
                            entities[index][6] = 0;
                        }
                    }
                } else {
                    if (entities[index][10] == -1) {
                        // Faces left (0) when the hunter's x is at or right of entity 0's x, and
                        // right otherwise. It stores entity 0's full fixed-point x as the target.
                        if (entities[index][1] >= entities[0][1]) {
                            entities[index][3] = 0;
                        } else {
                            entities[index][3] = 1;
                        }
                        entities[index][10] = entities[0][1];
                    } else {
                        // When isPathClear is true and isOverEmpty is false, the hunter turns. If
                        // it then faces toward entity 0 (left with entity 0 to its left, or right
                        // with entity 0 to its right), the target is dropped so it is re-read next
                        // tick.
                        if (isPathClear(index) && !isOverEmpty(index)) {
                            flipDirection(index);
                            if (entities[index][3] == 0 && entities[index][1] > entities[0][1] || entities[index][3] == 1 && entities[index][1] < entities[0][1]) {
                                entities[index][10] = -1;
                            }
                        }

                        if (entities[index][3] == 0) {
                            // A refused move becomes a jump when isPathClear2 allows, and a turn
                            // otherwise.
                            if (!moveLeft(index, delays[entities[index][0]])) {
                                if (isPathClear2(index)) {
                                    entities[index][5] = 1;
                                    entities[index][9] = 7;
                                    entities[index][6] = 0;
                                } else {
                                    flipDirection(index);
                                }
                            }
                        } else if (!moveRight(index, delays[entities[index][0]])) {
                            if (isPathClear2(index)) {
                                entities[index][5] = 1;
                                entities[index][9] = 7;
                                entities[index][6] = 0;
                            } else {
                                flipDirection(index);
                            }
                        }

                        // Attacks once the remembered x lies strictly inside the 15 px to the
                        // right of the hunter's x (3840 = 15 << 8). With the hunter at 100 px, a
                        // target at 110 px qualifies and one at 115 px does not.
                        if (entities[index][1] < entities[index][10] && entities[index][1] + 3840 > entities[index][10]) {
                            entities[index][5] = 6;
                            entities[index][6] = 0;
                        }

                        // Checked last, so a fall overrides a jump or attack chosen above in the
                        // same tick.
                        if (isSpawnClear(index)) {
                            entities[index][5] = 2;
                            entities[index][7] = 500;
                            entities[index][6] = 0;
                        }
                    }
                }
                break;
            case 1:
                entities[index][2] -= 765;
                changeState(index, 2, 0, false);
                break;
            case 2:
                if (isSpawnClear(index)) {
                    int offset = wallDistance(entities[index][1], entities[index][2], 15, entities[index][7]);
                    entities[index][2] = offset;
                    entities[index][7] += 20;
                    if ((offset >> 8) - 32 - frameData[entities[index][0]][entities[index][5]][entities[index][6]][3] > 143) {
                        entities[index][2] = 32 << 8;
                    }
                } else {
                    entities[index][5] = 0;
                    entities[index][6] = 0;
                }
                break;
            case 3: // Stunned
                if (entities[index][8] > 0) {
                    entities[index][8]--;
                } else {
                    entities[index][5] = 4;
                    entities[index][6] = 0;
                    entities[index][9] = 10;
                }

                if (isSpawnClear(index)) {
                    int offset = wallDistance(entities[index][1], entities[index][2], 15, entities[index][7]);
                    entities[index][2] = offset;
                    entities[index][7] += 20;
                    if ((offset >> 8) - 32 - frameData[entities[index][0]][entities[index][5]][entities[index][6]][3] > 143) {
                        entities[index][2] = 32 << 8;
                    }
                }
                break;
            case 4:
                changeState(index, 0, 0, false);
                break;
            case 5:
                // A refused move does not lead to a shot here; state 5 only flips and resumes
                // walking.
                entities[index][5] = 0;
                entities[index][6] = 0;
                flipDirection(index);
                break;
            case 6: // Attack, waits until the spawned effect is gone
                // Column 11 must be -1 on entry for the effect to spawn, and it spawns only once.
                // Column 11 then holds the index that addEffect returns; the effect is placed at y
                // minus 15 px.
                if (entities[index][11] == -1) {
                    entities[index][11] = addEffect(2, entities[index][1], entities[index][2] - 3840, 0);
                }

                // Finishes only after the last frame and once the effect is over, meaning a
                // negative index from addEffect or a negative column 0 in its slot. Columns 10 and
                // 11 both go back to -1 so the next attack can spawn again.
                if (entities[index][6] >= frameData[entities[index][0]][entities[index][5]].length - 1 && (entities[index][11] < 0 || slots[entities[index][11]][0] < 0)) {
                    entities[index][10] = -1;
                    entities[index][5] = 0;
                    entities[index][6] = 0;
                    entities[index][11] = -1;
                }
                break;
            case 7:
                moveFalling(index, 8);
                break;
            case 8:
                if (entities[index][6] >= frameData[entities[index][0]][entities[index][5]].length - 1 && Math.abs(random.nextInt() % 100) >= 80) {
                    entities[index][0] = -1;
                    spawnEnemy(entities[index][1] >> 8, (entities[index][2] >> 8) - 15, bonusFlag);
                }
                break;
        }
    }

    /**
     * Walks on a budget kept in column 10, in the same units as delays. When the budget runs out
     * it rolls one of four actions: a forward shot, a jump, a multi-state sequence that ends with
     * a homing dash toward entity 0, or another walk. States 10 and 11 handle removal as the other
     * walkers do.
     */
    public void updateBoss(int index) {
        switch (entities[index][5]) {
            case 0: // Walk, then pick the next action at random
                if (entities[index][10] <= 0) {
                    // The roll is 0..59. 0..19 (a third) shoots and grants a 4096 budget, 20..29
                    // jumps if isPathClear2 allows, 30..49 starts the 7-8-9 sequence with budget
                    // 1280, and 50..59 simply walks again with 6144.
                    int action = Math.abs(random.nextInt() % 60);
                    if (action <= 19) {
                        entities[index][5] = 6;
                        entities[index][6] = 0;
                        entities[index][10] = 4096;
                        
                    } else if (action <= 29) {
                        // If isPathClear2 is false nothing changes and the budget stays at or
                        // below 0, so the roll repeats next tick.
                        if (isPathClear2(index)) {
                            entities[index][5] = 1;
                            entities[index][6] = 0;
                            entities[index][9] = 7;
                        }
                    } else if (action <= 49) {
                        entities[index][5] = 7;
                        entities[index][6] = 0;
                        entities[index][9] = 10;
                        entities[index][11] = 0;
                        entities[index][10] = 1280;
                    } else {
                        entities[index][10] = 6144;
                    }
                } else {
                    if (entities[index][3] == 0) {
                        if (moveLeft(index, delays[entities[index][0]])) {
                            // Only successful moves spend the budget. With a step of 500 and a
                            // budget of 6144, twelve moves leave 144 and the thirteenth goes to
                            // -356, so the roll comes on the following tick. Refused moves flip
                            // without spending.
                            entities[index][10] -= delays[entities[index][0]];
                        } else {
                            flipDirection(index);
                        }
                    } else if (moveRight(index, delays[entities[index][0]])) {
                        entities[index][10] -= delays[entities[index][0]];
                    } else {
                        flipDirection(index);
                    }

                    if (isSpawnClear(index)) {
                        entities[index][5] = 2;
                        entities[index][7] = 500;
                        entities[index][6] = 0;
                    }
                }
                break;
            case 1:
                entities[index][2] -= 765;
                changeState(index, 2, 0, false);
                break;
            case 2:
                if (isSpawnClear(index)) {
                    int offset = wallDistance(entities[index][1], entities[index][2], 15, entities[index][7]);
                    entities[index][2] = offset;
                    entities[index][7] += 20;
                    if ((offset >> 8) - 32 - frameData[entities[index][0]][entities[index][5]][entities[index][6]][3] > 143) {
                        entities[index][2] = 32 << 8;
                    }
                } else {
                    entities[index][5] = 0;
                    entities[index][6] = 0;
                }
                break;
            case 3: //Stunned
                if (entities[index][8] > 0) {
                    entities[index][8]--;
                } else {
                    entities[index][5] = 4;
                    entities[index][6] = 0;
                    entities[index][9] = 10;
                }

                if (isSpawnClear(index)) {
                    int offset = wallDistance(entities[index][1], entities[index][2], 15, entities[index][7]);
                    entities[index][2] = offset;
                    entities[index][7] += 20;
                    if ((offset >> 8) - 32 - frameData[entities[index][0]][entities[index][5]][entities[index][6]][3] > 143) {
                        entities[index][2] = 32 << 8;
                    }
                }
                break;
            case 4:
                changeState(index, 0, 0, false);
                break;
            case 5:
                // Returns to walking as state 4 does, but with true as changeState's last
                // argument.
                changeState(index, 0, 0, true);
                break;
            case 6:
                if (entities[index][6] >= frameData[entities[index][0]][entities[index][5]].length - 1) {
                    entities[index][5] = 0;
                    entities[index][6] = 0;
                    if (entities[index][3] == 0) {
                        // Fires effect type 3 from 7.5 px up, at the boss's x when facing left or
                        // 15 px further right when facing right.
                        addEffect(3, entities[index][1], entities[index][2] - 1920, 0);
                    } else {
                        addEffect(3, entities[index][1] + 3840, entities[index][2] - 1920, 1);
                    }
                }
                break;
            case 7:
                // On the last frame, column 9 counts down from 10. Column 11 then picks the way
                // through the sequence: 0 goes on to state 8, and any other value ends in state 0.
                if (entities[index][6] >= frameData[entities[index][0]][entities[index][5]].length - 1) {
                    if (entities[index][9] < 0) {
                        if (entities[index][11] == 0) {
                            entities[index][5] = 8;
                            entities[index][9] = 10;
                            entities[index][6] = 0;
                        } else {
                            entities[index][5] = 0;
                            entities[index][6] = 0;
                        }
                    } else {
                        entities[index][9]--;
                    }
                }
                break;
            case 8:
                if (entities[index][6] >= frameData[entities[index][0]][entities[index][5]].length - 1) {
                    // With column 11 = 0 this starts the dash: x shifts by 400 units (about 1.6
                    // px) and column 9 becomes 50. With column 11 = 1 it returns to state 7, so
                    // the full run is 7, 8, 9, 8, 7, 0.
                    if (entities[index][9] < 0) {
                        if (entities[index][11] == 0) {
                            entities[index][5] = 9;
                            entities[index][1] += 400;
                            entities[index][9] = 50;
                            entities[index][6] = 0;
                        } else {
                            entities[index][5] = 7;
                            entities[index][6] = 0;
                            entities[index][9] = 10;
                        }
                    } else {
                        entities[index][9]--;
                    }
                }
                break;
            case 9: // Move towards entity 0
                // On the last frame the boss flips every tick while column 9 counts down from 50.
                // It then sets column 11 = 1 so that states 8 and 7 lead back to walking.
                if (entities[index][6] >= frameData[entities[index][0]][entities[index][5]].length - 1) {
                    flipDirection(index);
                    if (entities[index][9] < 0) {
                        entities[index][11] = 1;
                        entities[index][5] = 8;
                        entities[index][6] = 0;
                        entities[index][9] = 10;
                    } else {
                        entities[index][9]--;
                    }
                }
                // Each axis steps 250 units (under 1 px) toward entity 0 on its own, so the path
                // runs diagonal until one axis matches. Once equal, that coordinate still drops by
                // 250 and then rises again, alternating around the target.
                if (entities[index][1] < entities[0][1]) {
                    entities[index][1] += 250;
                } else {
                    entities[index][1] -= 250;
                }
                if (entities[index][2] < entities[0][2]) {
                    entities[index][2] += 250;
                } else {
                    entities[index][2] -= 250;
                }
                break;
            case 10:
                moveFalling(index, 11);
                break;
            case 11:
                // Uses the same 20% per-tick removal roll as the other walkers, once the last
                // frame is shown.
                if (entities[index][6] >= frameData[entities[index][0]][entities[index][5]].length - 1 && Math.abs(random.nextInt() % 100) >= 80) {
                    entities[index][0] = -1;
                    spawnEnemy(entities[index][1] >> 8, (entities[index][2] >> 8) - 15, bonusFlag);
                }
                break;
        }
    }

    /**
     * Walks, and on every tick spent walking either attacks or jumps, depending on where entity 0
     * is and whether isOnGround holds. A jump rises 765 per tick until the animation and the
     * column 9 count finish, then goes to state 8 while isBlocked holds, or falls otherwise.
     * Landings pass through state 5, which returns to walking on its last frame.
     */
    public void updateSoldier(int index) {
        switch (entities[index][5]) {
            case 0: //根据玩家位置调整行为
                if (entities[index][3] == 0) {
                    if (!moveLeft(index, delays[entities[index][0]])) {
                        flipDirection(index);
                    }
                } else if (!moveRight(index, delays[entities[index][0]])) {
                    flipDirection(index);
                }

                // Every branch other than a successful 50% attack roll ends in a jump when
                // isOnGround is true, so a grounded soldier leaves the walking state on every tick
                // that reaches here. The isSpawnClear check below then overrides whichever state
                // was chosen.
                if (entities[index][2] < entities[0][2]) { //玩家在下方
                    //如果玩家在攻击范围内
                    if (isInRange(entities[index][1] >> 8, 15, entities[0][1] >> 8, 15)) {
                        //以一定的概率决定攻击还是跳跃
                        if (Math.abs(random.nextInt() % 100) < 50) {
                            entities[index][5] = 7;
                            entities[index][6] = 0;
                            entities[index][9] = 4;
                        } else if (isOnGround(index)) {  //如果在地面上,执行跳跃
                            entities[index][5] = 1;
                            entities[index][6] = 0;
                            entities[index][9] = 7;
                        }
                    } else if (isOnGround(index)) { //如果在地面上,执行跳跃
                        entities[index][5] = 1;
                        entities[index][6] = 0;
                        entities[index][9] = 7;
                    }
                } else if (isOnGround(index)) { //如果在地面上,执行跳跃
                    entities[index][5] = 1;
                    entities[index][6] = 0;
                    entities[index][9] = 7;
                }

                if (isSpawnClear(index)) { //如果角色脚下无地面,进入跌落状态
                    entities[index][5] = 2;
                    entities[index][7] = 500;
                    entities[index][6] = 0;
                }
                break;
            case 1: //执行跳跃
                // The rise is applied every tick from the first frame. The decision waits for the
                // last frame, then for column 9 to count down from 7, which takes eight ticks.
                entities[index][2] -= 765;
                if (entities[index][6] >= frameData[entities[index][0]][entities[index][5]].length - 1) {
                    if (entities[index][9] < 0) {
                        // When isBlocked is true the soldier switches to state 8; otherwise it
                        // falls with speed 500.
                        if (isBlocked(index)) {
                            entities[index][5] = 8;
                            entities[index][6] = 0;
                        } else {
                            entities[index][5] = 2;
                            entities[index][6] = 0;
                            entities[index][7] = 500;
                        }
                    } else {
                        entities[index][9]--;
                    }
                }
                break;
            case 2: //跌落状态
                if (isSpawnClear(index)) {
                    int offset = wallDistance(entities[index][1], entities[index][2], 15, entities[index][7]);
                    entities[index][2] = offset;
                    entities[index][7] += 20;
                    if ((offset >> 8) - 32 - frameData[entities[index][0]][entities[index][5]][entities[index][6]][3] > 143) {
                        entities[index][2] = 32 << 8;
                    }
                } else {
                    // Landing leads to the landing animation in state 5 rather than straight to
                    // walking.
                    entities[index][5] = 5;
                    entities[index][6] = 0;
                }
                break;
            case 3: //僵直状态
                if (entities[index][8] > 0) {
                    entities[index][8]--;
                } else {
                    entities[index][5] = 4;
                    entities[index][6] = 0;
                    entities[index][9] = 5;
                }

                if (isSpawnClear(index)) {
                    int offset = wallDistance(entities[index][1], entities[index][2], 15, entities[index][7]);
                    entities[index][2] = offset;
                    entities[index][7] += 20;
                    if ((offset >> 8) - 32 - frameData[entities[index][0]][entities[index][5]][entities[index][6]][3] > 143) {
                        entities[index][2] = 32 << 8;
                    }
                }
                break;
            case 4:
                changeState(index, 0, 0, false);
                break;
            case 5: //落地动画
                // Turns whenever the current frame is 2 or 5, once per tick spent on those frames,
                // and returns to walking at the last frame.
                if (entities[index][6] == 2 || entities[index][6] == 5) {
                    flipDirection(index);
                }
                if (entities[index][6] >= frameData[entities[index][0]][entities[index][5]].length - 1) {
                    entities[index][5] = 0;
                    entities[index][6] = 0;
                }
                break;
            case 6: //转向
                flipDirection(index);
                entities[index][5] = 0;
                entities[index][6] = 0;
                break;
            case 7: //攻击对象
                if (entities[index][6] >= frameData[entities[index][0]][entities[index][5]].length - 1) {
                    // On the last frame, column 9 counts down from 4 with a flip at each step,
                    // five flips in all (4 down to -1), so the soldier ends facing the other way.
                    // It then drops by 500 units and falls with the low starting speed of 250.
                    if (entities[index][9] < 0) {
                        entities[index][5] = 9;
                        entities[index][6] = 0;
                        entities[index][7] = 250;
                        entities[index][2] += 500;
                    } else {
                        entities[index][9]--;
                        flipDirection(index);
                    }
                }
                break;
            case 8:
                // While isBlocked holds, the soldier is raised by 500 on frame 0 only. Once
                // isBlocked is false it goes to state 4 with column 9 = 5.
                if (isBlocked(index)) {
                    if (entities[index][6] == 0) {
                        entities[index][2] -= 500;
                    }
                } else {
                    entities[index][5] = 4;
                    entities[index][6] = 0;
                    entities[index][9] = 5;
                }
                break;
            case 9: //重力跌落
                if (isSpawnClear(index)) {
                    int offset = wallDistance(entities[index][1], entities[index][2], 15, entities[index][7]);
                    entities[index][2] = offset;
                    entities[index][7] += 20;
                    if ((offset >> 8) - 32 - frameData[entities[index][0]][entities[index][5]][entities[index][6]][3] > 143) {
                        entities[index][2] = 32 << 8;
                    }
                } else {
                    entities[index][5] = 5;
                    entities[index][6] = 0;
                }
                break;
            case 10:
                moveFalling(index, 11);
                break;
            case 11:
                if (entities[index][6] >= frameData[entities[index][0]][entities[index][5]].length - 1 && Math.abs(random.nextInt() % 100) >= 80) {
                    entities[index][0] = -1;
                    spawnEnemy(entities[index][1] >> 8, (entities[index][2] >> 8) - 15, bonusFlag);
                }
                break;
        }
    }

    public void updateSpreader(int index) {
        // Column 11 is a freeze countdown that runs before anything else. While it is above 0
        // nothing moves; when it reaches 0 the state is forced back to 0, and column 6 is left as
        // it is.
        if (entities[index][11] > 0) {
            entities[index][11]--;
            if (entities[index][11] == 0) {
                entities[index][5] = 0;
            }
            return;
        }

        switch (entities[index][5]) {
            case 0: //移动
                // The probe sits 8 px to the right of x (2048 = 8 << 8), whichever way the entity
                // faces. A true result flips the entity before this tick's move.
                if (isBlockedAt(entities[index][1] + 2048, entities[index][2], 500)) {
                    flipDirection(index);
                }

                if (entities[index][3] == 0) {
                    // The result of moveLeft/moveRight is ignored; turning relies only on the
                    // isBlockedAt probe above.
                    moveLeft(index, delays[entities[index][0]]);
                } else {
                    moveRight(index, delays[entities[index][0]]);
                }

                // Column 10 counts walking ticks, and at 0 it switches to the firing state with a
                // 20-tick wait. If column 10 is 0 or less on entry it never counts, and no volley
                // ever starts.
                if (entities[index][10] > 0) {
                    entities[index][10]--;
                    if (entities[index][10] == 0) {
                        entities[index][5] = 1;
                        entities[index][6] = 0;
                        entities[index][10] = 20;
                    }
                }
                break;
            case 1: //发射四个方向的弹
                if (entities[index][10] > 0) {
                    entities[index][10]--;
                    if (entities[index][10] == 0) {
                        entities[index][5] = 0;
                        entities[index][6] = 0;
                        entities[index][10] = 45;
                        // The volley fires after 20 ticks in state 1, and the next one waits for
                        // 45 walking ticks. All four effects start 9 px right with y reduced by 7
                        // px ('\t' is 9 and '\007' is 7, each shifted by 8). They differ only in
                        // the last argument, which is ±600 or ±200.
                        addEffect(4, entities[index][1] + ('\t' << 8), entities[index][2] - ('\007' << 8), 600);
                        addEffect(4, entities[index][1] + ('\t' << 8), entities[index][2] - ('\007' << 8), -600);
                        addEffect(4, entities[index][1] + ('\t' << 8), entities[index][2] - ('\007' << 8), 200);
                        addEffect(4, entities[index][1] + ('\t' << 8), entities[index][2] - ('\007' << 8), -200);
                    }
                }
                break;
        }
    }
}
