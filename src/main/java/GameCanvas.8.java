/*
 * Runs per-type state machines for the game's moving objects and for a boss, and draws the boss.
 * updateFlyer, updateEnemy and updateWalker each advance one slot of the shared entities table. In
 * that table, column 0 is the type (-1 marks a free slot), 1 and 2 are x and y, 3 is facing (0
 * moves left), 5 is the state, 6 is the animation frame, 7 is vertical velocity and 8 is a
 * countdown. Slot 0 is the player: enemy tracking and boss contact read it. loadFrameTable must
 * run before any update, because frame widths and heights for edge tests come from frameData.
 * updateAndPaintBoss drives the boss array, spawns type-6 objects through spawnObject and applies
 * boss contact to the player and to type-1 objects.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class GameCanvas
  extends Canvas
  implements Runnable
{
  public Random random = new Random();
  
  /**
   * Time the boss wait is measured from; the boss stays in state -1 until 4000 ms have passed
   * since this value.
   */
  public long startTime;
  
  public Image[] sprites;
  
  public Image[] tileImages;
  
  /**
   * Passed unchanged to spawnEnemy when an enemy or walker is removed at the end of its last
   * state.
   */
  public int bonusFlag;
  
  public int screenWidth = 176;
  
  public int lives;
  
  public boolean running;
  
  // Coordinates in entities and boss are 8.8 fixed point
  public int[][] entities;
  
  /**
   * Only index 6 is read here: boss contact costs a life only while flags[6] is zero or below.
   */
  public int[] flags = new int[8];
  
  /**
   * Row 0 holds one looping frame counter (0..2) for each of the up to three damage markers drawn
   * on the boss.
   */
  public byte[][] animFrames = new byte[2][3];
  
  /**
   * Each row is a bullet: column 0 is x in 8.8 (negative means inactive), 1 is y, and 2 chooses a
   * size from shadowFrames[0] by parity.
   */
  public int[][] bullets = new int[10][5];
  
  public int[] boss;
  
  /**
   * Indexed as [type][state][frame] to get {a, b, width, height}; a and b go to drawing, while
   * width (2) and height (3) drive the edge and floor tests.
   */
  public byte[][][][] frameData = new byte[15][][][];
  
  public byte[][][] frameTable;
  
  public byte[] frameLimits = { 0, 3, 4, 8, 8, 7, 
    5, 7, 10, 10, 3, 4, 8, 4, 1 };
  
  /**
   * Indexed by entity type, each value is the per-tick horizontal step in 8.8 units, for example
   * 150 for type 2, which is about 0.59 px per tick; entry 13 also serves as a walker's launch
   * velocity.
   */
  public int[] attackDuration = { 450, 1500, 150, 500, 500, 500, 550, 
    500, 500, 500, 400, 450, 500, 400, 300 };
  
  /**
   * Row 0 gives the two bullet hit sizes used against the boss, 3x7 and 3x7, chosen by
   * bullets[i][2] % 2.
   */
  public byte[][][] shadowFrames = { { { 0, 0, 3, 7 }, { 3, 0, 3, 7 } }, { { 6, 0, 9, 9 }, { 15, 0, 9, 9 } } };
  
  public int[] counts = new int[5];
  
  public void updateFlyer(int e) {
    switch (entities[e][5]) {
    case 0: 
      // Falls toward the pixel row stored in column 10: velocity grows by 20 per tick, and y is
      // clamped so it never passes that row.
      if (entities[e][2] >> 8 < entities[e][10]) {
        entities[e][2] += entities[e][7];
        entities[e][7] += 20;
        if (entities[e][2] >> 8 > entities[e][10]) {
          entities[e][2] = (entities[e][10] << 8);
        }
      }
      else if (isSpawnClear(e)) {
        entities[e][2] = wallDistance(entities[e][1], entities[e][2], 15, entities[e][7]);
        entities[e][7] += 20;
      } else {
        entities[e][5] = 1;
        entities[e][6] = 0;
        entities[e][9] = 0;
      }
      break;
    case 1: 
      changeState(e, 2, 0, false);
      break;
    case 2: 
      if (entities[e][3] == 0) {
        entities[e][1] -= attackDuration[entities[e][0]];
        // The flyer is freed only when it is fully off screen: on the left, x must be less than
        // minus the current frame width; on the right, x must pass screenWidth.
        if (entities[e][1] >> 8 < -frameData[entities[e][0]][entities[e][5]][entities[e][6]][2]) {
          entities[e][0] = -1;
        }
      } else {
        entities[e][1] += attackDuration[entities[e][0]];
        if (entities[e][1] >> 8 > screenWidth) {
          entities[e][0] = -1;
        }
      }
      break;
    case 3: 
      // Column 8 counts ticks before the switch to state 2, while the vertical motion keeps
      // running in the same tick.
      if (entities[e][8] > 0) {
        entities[e][8] -= 1;
      } else {
        entities[e][5] = 2;
        entities[e][6] = 0;
      }
      if (isSpawnClear(e)) {
        entities[e][2] = wallDistance(entities[e][1], entities[e][2], 15, entities[e][7]);
        entities[e][7] += 20;
        // When y, less 32 px and the frame height, is more than 143 px below the top, y wraps back
        // to 8192 (32 px).
        if ((entities[e][2] >> 8) - 32 - frameData[entities[e][0]][entities[e][5]][entities[e][6]][3] > 143) {
          entities[e][2] = 8192;
        }
      }
      break;
    case 4: 
      // The slot is freed first; then a roll of 0..99 picks the effect: under 30 gives variant
      // 0..2, 30..59 gives 4..6, and 60 or more gives no effect.
      entities[e][0] = -1;
      int rand = 0;
      int i = Math.abs(random.nextInt() % 100);
      if (i < 30) {
        rand = Math.abs(random.nextInt() % 3);
      }
      else if (i < 60) {
        rand = 4 + Math.abs(random.nextInt() % 3);
      }
      if (i < 60) {
        addEffect2(entities[e][1] >> 8, (entities[e][2] >> 8) - 15, rand, 200);
      }
      break;
    }
  }
  
  public void updateEnemy(int e) {
    switch (entities[e][5]) {
    case 0: 
      // When the enemy is lower than the player and isPathClear2 passes, it is sent to state 1;
      // the checks that follow in this tick can still overwrite that state.
      if ((entities[e][2] >> 8 > entities[0][2] >> 8) && 
        (isPathClear2(e))) {
        entities[e][5] = 1;
        entities[e][6] = 0;
        entities[e][9] = 7;
      }
      
      // Being on the player's exact pixel row starts the charge (state 6, then 7 at double speed).
      if (entities[e][2] >> 8 == entities[0][2] >> 8) {
        entities[e][5] = 6;
        entities[e][6] = 0;
        entities[e][9] = 7;
      }
      
      if (entities[e][3] == 0) {
        // A blocked move leads to a ledge jump (state 5) when hasLedgeAhead holds, and otherwise
        // to a turn (state 4). Column 9 gets 8 or 4.
        if (!moveLeft(e, attackDuration[entities[e][0]])) {
          if (hasLedgeAhead(e)) {
            entities[e][5] = 5;
            entities[e][6] = 0;
            entities[e][9] = 8;
          }
          else {
            entities[e][5] = 4;
            entities[e][6] = 0;
            entities[e][9] = 4;
          }
        }
      }
      else if (!moveRight(e, attackDuration[entities[e][0]])) {
        if (hasLedgeAhead(e)) {
          entities[e][5] = 5;
          entities[e][6] = 0;
          entities[e][9] = 8;
        }
        else {
          entities[e][5] = 4;
          entities[e][6] = 0;
          entities[e][9] = 4;
        }
      }
      
      // Checked last, so a clear result overrides any transition chosen above and starts state 2
      // with velocity 500.
      if (isSpawnClear(e)) {
        entities[e][5] = 2;
        entities[e][7] = 500;
        entities[e][6] = 0;
      }
      break;
    case 1: 
      // Lifts the enemy by 765 units (just under 3 px) before it enters state 2.
      entities[e][2] -= 765;
      changeState(e, 2, 0, false);
      break;
    case 2: 
      if (isSpawnClear(e)) {
        entities[e][2] = wallDistance(entities[e][1], entities[e][2], 15, entities[e][7]);
        entities[e][7] += 20;
        if ((entities[e][2] >> 8) - 32 - frameData[entities[e][0]][entities[e][5]][entities[e][6]][3] > 143) {
          entities[e][2] = 8192;
        }
      } else {
        // When isSpawnClear fails during state 2, the enemy is back on its walking path and
        // returns to state 0.
        entities[e][5] = 0;
        entities[e][6] = 0;
      }
      break;
    case 3: 
      if (entities[e][8] > 0) {
        entities[e][8] -= 1;
      } else {
        entities[e][5] = 0;
        entities[e][6] = 0;
      }
      if (isSpawnClear(e)) {
        entities[e][2] = wallDistance(entities[e][1], entities[e][2], 15, entities[e][7]);
        entities[e][7] += 20;
        if ((entities[e][2] >> 8) - 32 - frameData[entities[e][0]][entities[e][5]][entities[e][6]][3] > 143) {
          entities[e][2] = 8192;
        }
      }
      break;
    case 4: 
      flipDirection(e);
      entities[e][5] = 0;
      entities[e][6] = 0;
      break;
    case 5: 
      entities[e][2] -= 765;
      changeState(e, 2, 0, false);
      if (entities[e][3] == 0) {
        // After the lift, the enemy is also nudged 200 units (about 0.8 px) in its facing
        // direction so it clears the ledge.
        entities[e][1] -= 200;
      } else {
        entities[e][1] += 200;
      }
      break;
    case 6: 
      changeState(e, 7, 0, false);
      break;
    case 7: 
      if (entities[e][3] == 0) {
        if (!moveLeft(e, attackDuration[entities[e][0]] << 1)) {
          entities[e][5] = 4;
          entities[e][6] = 0;
          entities[e][9] = 4;
        }
      }
      else if (!moveRight(e, attackDuration[entities[e][0]] << 1)) {
        entities[e][5] = 4;
        entities[e][6] = 0;
        entities[e][9] = 4;
      }
      
      break;
    case 8: 
      moveFalling(e, 9);
      break;
    case 9: 
      // Only on the last frame of the state's animation: each tick there is a 20% chance (a roll
      // of 80..99) to free the slot and spawn at 15 px above its y.
      if (entities[e][6] >= frameData[entities[e][0]][entities[e][5]].length - 1) {
        if (Math.abs(random.nextInt() % 100) >= 80) {
          entities[e][0] = -1;
          spawnEnemy(entities[e][1] >> 8, (entities[e][2] >> 8) - 15, bonusFlag);
        }
      }
      break;
    }
    
  }
  
  public void updateWalker(int e) {
    switch (entities[e][5]) {
    case 0: 
      // A 5% chance per tick to begin the bounce: it resets the wall-hit count (10), the vertical
      // direction (7) and an 80-tick limit (11).
      if (Math.abs(random.nextInt() % 100) < 5) {
        entities[e][5] = 1;
        entities[e][10] = 0;
        entities[e][7] = 0;
        entities[e][11] = 80;
        entities[e][6] = 0;
      }
      
      break;
    case 1: 
      entities[e][11] -= 1;
      if (entities[e][3] == 1) {
        entities[e][1] += attackDuration[entities[e][0]];
        // The right edge uses 176 less the frame width. On contact, x is clamped, facing flips to
        // left and a wall hit is counted.
        if ((entities[e][1] >> 8) + frameData[entities[e][0]][entities[e][5]][entities[e][6]][2] >= 176) {
          entities[e][1] = (176 - frameData[entities[e][0]][entities[e][5]][entities[e][6]][2] << 8);
          entities[e][3] = 0;
          entities[e][10] += 1;
        }
        
      }
      else {
        entities[e][1] -= attackDuration[entities[e][0]];
        if (entities[e][1] < 0) {
          entities[e][1] = 0;
          entities[e][3] = 1;
          entities[e][10] += 1;
        }
      }
      
      if (entities[e][7] == 0) {
        entities[e][2] -= attackDuration[entities[e][0]];
        // While column 7 is 0 it rises to 32 px plus the frame height; after that it sinks to row
        // 164, clamped as 41984 = 164 << 8. Each turn counts as a wall hit.
        if (entities[e][2] >> 8 <= 32 + frameData[entities[e][0]][entities[e][5]][entities[e][6]][3]) {
          entities[e][2] = (32 + frameData[entities[e][0]][entities[e][5]][entities[e][6]][3] << 8);
          entities[e][7] = 1;
          entities[e][10] += 1;
        }
        
      }
      else {
        entities[e][2] += attackDuration[entities[e][0]];
        if (entities[e][2] >> 8 > 164) {
          entities[e][2] = 41984;
          entities[e][7] = 0;
          entities[e][10] += 1;
        }
      }
      
      // The bounce ends after 80 ticks or 3 wall hits, whichever comes first; the walker then
      // falls with velocity attackDuration[13] = 400.
      if ((entities[e][11] == 0) || (entities[e][10] >= 3)) {
        entities[e][5] = 2;
        entities[e][6] = 0;
        entities[e][7] = attackDuration[13];
      }
      break;
    case 2: 
      if (entities[e][3] == 1) {
        // Drifts at half the type's step while falling. Unlike state 3, this state does not add 20
        // to velocity.
        moveRight(e, attackDuration[entities[e][0]] >> 1);
      }
      else {
        moveLeft(e, attackDuration[entities[e][0]] >> 1);
      }
      if (isSpawnClear(e)) {
        entities[e][2] = wallDistance(entities[e][1], entities[e][2], 15, entities[e][7]);
        if ((entities[e][2] >> 8) - 32 - frameData[entities[e][0]][entities[e][5]][entities[e][6]][3] > 143) {
          entities[e][2] = 8192;
        }
      } else {
        entities[e][5] = 0;
        entities[e][6] = 0;
      }
      break;
    case 3: 
      if (entities[e][8] > 0) {
        entities[e][8] -= 1;
      } else {
        entities[e][5] = 2;
        entities[e][6] = 0;
        entities[e][7] = attackDuration[13];
      }
      if (isSpawnClear(e)) {
        entities[e][2] = wallDistance(entities[e][1], entities[e][2], 15, entities[e][7]);
        entities[e][7] += 20;
        if ((entities[e][2] >> 8) - 32 - frameData[entities[e][0]][entities[e][5]][entities[e][6]][3] > 143) {
          entities[e][2] = 8192;
        }
      }
      break;
    case 4: 
      moveFalling(e, 5);
      break;
    
    case 5: 
      // This is the same end-of-animation roll as enemy state 9.
      if (entities[e][6] >= frameData[entities[e][0]][entities[e][5]].length - 1) {
        if (Math.abs(random.nextInt() % 100) >= 80) {
          entities[e][0] = -1;
          spawnEnemy(entities[e][1] >> 8, (entities[e][2] >> 8) - 15, bonusFlag);
        }
      }
      break;
    }
    
  }
  
  public void loadFrameTable() {
    // Type 0 has 15 states. For example, state 3 has nine frames and ends on the 16x20 rectangle
    // held for three frames.
    frameData[0] = new byte[][][] { { { 32, 18, 15, 18 } }, 
      { new byte[] { 0, 57, 13, 18 }, { 85, 38, 14, 18 }, { 15, 57, 15, 18 }, { 85, 38, 14, 18 } }, 
      { { 17, 18, 14, 18 }, { 17, 18, 14, 18 }, { 0, 18, 15, 18 }, { 0, 18, 15, 18 } }, 
      { new byte[] { 0, 0, 17, 18 }, { 17, 0, 15, 16 }, { 32, 0, 16, 15 }, { 48, 0, 15, 18 }, { 63, 0, 17, 18 }, { 80, 0, 18, 15 }, { 33, 37, 16, 20 }, { 33, 37, 16, 20 }, { 33, 37, 16, 20 } }, 
      { { 33, 37, 16, 20 } }, 
      { { 0, 37, 16, 20 }, { 0, 37, 16, 20 }, { 0, 37, 16, 20 }, { 0, 37, 16, 20 }, { 16, 37, 17, 20 }, { 16, 37, 17, 20 }, 
      { 16, 37, 17, 20 }, { 16, 37, 17, 20 } }, 
      { { 32, 18, 15, 18 }, { 32, 18, 15, 18 }, { 65, 18, 17, 20 }, { 65, 18, 17, 20 }, { 64, 38, 21, 18 }, { 64, 38, 21, 18 } }, 
      { new byte[] { 0, 57, 13, 18 }, { 85, 38, 14, 18 }, { 15, 57, 15, 18 }, { 85, 38, 14, 18 }, { 65, 18, 17, 20 }, { 64, 38, 21, 18 } }, 
      { new byte[] { 17, 18, 14, 18 }, { 17, 18, 14, 18 }, { 0, 18, 15, 18 }, { 0, 18, 15, 18 } }, 
      { new byte[] { 33, 37, 16, 20 }, { 33, 37, 16, 20 }, { 33, 37, 16, 20 }, { 33, 37, 16, 20 }, { 30, 57, 21, 20 }, { 30, 57, 21, 20 } }, 
      { { 47, 18, 18, 15 } }, 
      { { 40, 77, 30, 29 } }, 
      { { 0, 77, 40, 32 } }, 
      { { 82, 18, 21, 17 }, { 71, 86, 19, 12 }, { 71, 99, 19, 10 } }, 
      { { 49, 37, 15, 20 } } };
    
    frameData[1] = new byte[][][] { { { 52, 0, 19, 19 }, { 25, 61, 19, 19 } }, 
      { { 31, 18, 19, 19 }, { 51, 19, 19, 19 }, { 44, 61, 19, 19 } }, 
      { { 43, 49, 18, 12 }, { 23, 48, 19, 13 }, { 69, 44, 19, 18 }, { 52, 0, 19, 19 } } };
    
    frameData[2] = new byte[][][] { { { 0, 19, 11, 17 } }, { { 0, 9, 11, 10 }, { 11, 9, 10, 
      11 } }, { { 11, 9, 10, 11 } }, { { 11, 9, 10, 11 } }, { { 0, 19, 11, 17 } } };
  }
  
  public void spawnObject(int type, int x, int y, int dir, int userdata)
  {
    // The scan starts at 1 so slot 0 is never overwritten. If no slot is free, or the type is
    // neither 6 nor 11, nothing is spawned.
    for (int i = 1; i < entities.length; i++) {
      if (entities[i][0] < 0) {
        switch (type) {
        case 6: 
          entities[i][0] = 6;
          entities[i][1] = boss[1];
          // Appears 40 px (10240 = 40 << 8) above the boss's y and starts in state 3 with velocity
          // 500.
          entities[i][2] = (boss[2] - 10240);
          entities[i][3] = Math.abs(random.nextInt() % 2);
          entities[i][4] = 0;
          entities[i][5] = 3;
          entities[i][6] = 0;
          entities[i][8] = 0;
          entities[i][7] = 500;
          int rand = Math.abs(random.nextInt() % 4);
          // Column 10 gets a target row of 32 + (r + 2) * 2 * 11 - 1. For r = 0..3 this gives 75,
          // 97, 119 or 141.
          entities[i][10] = (32 + (rand + 2 << 1) * 11 - 1);
          entities[i][11] = (Math.abs(random.nextInt() % 88) + 5);
          return;
        }
        if (type == 11) {
          entities[i][0] = 11;
          entities[i][1] = x;
          entities[i][2] = y;
          entities[i][3] = dir;
          entities[i][4] = 0;
          entities[i][5] = 0;
          entities[i][6] = 0;
          entities[i][8] = 0;
          entities[i][7] = 500;
          entities[i][10] = userdata;
          return;
        }
      }
    }
  }
  
  public void updateAndPaintBoss(Graphics g)
  {
    // In the boss array, 0 is the state, 1 and 2 are x and y in 8.8, 3 is the descent row, 4 is
    // the rise row, 5 is the x target, 6 is the step direction, 7 is pending spawns, 8 is the
    // frame, 9 is a repeat counter and 10 is the hit count.
    switch (boss[0]) {
    case -1: 
      // Boss appears four seconds after the start
      if (4000L < System.currentTimeMillis() - startTime) {
        boss[0] = 0;
        // 33280 = 130 << 8, so the boss starts at x 130, which is also its x target.
        boss[1] = 33280;
        boss[5] = 130;
        boss[2] = 0;
        boss[4] = 82;
        boss[7] = 0;
        boss[9] = 0;
        boss[3] = 109;
        boss[6] = 1;
        boss[10] = 0;
      }
      return;
    case 0: 
      if (boss[7] > 0) {
        // A 1-in-3 chance per tick to release one of the pending type-6 spawns.
        if (Math.abs(random.nextInt() % 3) == 0) {
          boss[7] -= 1;
          spawnObject(6, 0, 0, 0, 0);
        }
      }
      
      if (boss[2] >> 8 < boss[3]) {
        // A rise row of 72 marks the fast cycle: the boss moves 1000 units per tick instead of
        // 500.
        if (boss[4] == 72) {
          boss[2] += 1000;
        } else {
          boss[2] += 500;
        }
        
        if (boss[2] >> 8 >= boss[3]) {
          boss[2] = (boss[3] << 8);
          if (boss[4] == 72) {
            // At the end of a fast descent there is a 51% chance (a roll of 0..50) to play state 1
            // seven times. Otherwise the boss rises only 4 px in state 2.
            if (Math.abs(random.nextInt() % 100) <= 50) {
              boss[0] = 1;
              boss[9] = 6;
            } else {
              boss[0] = 2;
              boss[8] = 0;
              boss[9] = 6;
              boss[7] = 0;
              boss[4] = ((boss[2] >> 8) - 4);
            }
          }
          else if (boss[9] >= 0) {
            boss[8] = 0;
            boss[0] = 2;
            boss[9] -= 1;
          } else {
            boss[0] = 2;
            boss[8] = 0;
            boss[4] = 72;
            boss[7] = 3;
            if (boss[3] == 109) {
              boss[3] = 164;
            } else {
              boss[3] = 109;
            }
            // y still holds the old row, so x moves only when leaving row 164. Starting from 130,
            // the x target steps 121, 112, 103 while x > 110, then 112, 121, 130, where the
            // direction flips back.
            if ((boss[6] == 1) && (boss[1] >> 8 > 110)) {
              if (boss[2] >> 8 == 164) {
                boss[5] = ((boss[1] >> 8) - 9);
              }
            }
            else {
              boss[6] = 0;
              if (boss[2] >> 8 == 164) {
                boss[5] = ((boss[1] >> 8) + 9);
              }
              if (boss[5] >= 130) {
                boss[6] = 1;
              }
            }
          }
          
          // Checked after the other transitions so that eight hits always win and start the defeat
          // sequence in state 3.
          if (boss[10] >= 8) {
            boss[0] = 3;
            boss[9] = 10;
            boss[8] = 0;
          }
        }
      }
      if (boss[1] >> 8 > boss[5]) {
        // Moves 683 units (about 2.7 px) per tick toward the x target and clamps so it never
        // overshoots.
        boss[1] -= 683;
        if (boss[1] >> 8 < boss[5]) {
          boss[1] = (boss[5] << 8);
        }
        
      }
      else
      {
        boss[1] += 683;
        if (boss[1] >> 8 > boss[5]) {
          boss[1] = (boss[5] << 8);
        }
      }
      
      break;
    
    case 1: 
      boss[8] += 1;
      // Stops one index short of the table's length; each restart uses up one count of column 9.
      if (boss[8] >= frameTable[1].length - 1) {
        if (boss[9] >= 0) {
          boss[8] = 0;
          boss[9] -= 1;
        } else {
          boss[0] = 2;
          boss[8] = 0;
          boss[4] = 72;
          boss[7] = 3;
          if (boss[3] == 109) {
            boss[3] = 164;
          } else {
            boss[3] = 109;
          }
          if ((boss[6] == 1) && (boss[1] >> 8 > 110)) {
            if (boss[2] >> 8 == 164) {
              boss[5] = ((boss[1] >> 8) - 9);
            }
          }
          else {
            boss[6] = 0;
            if (boss[2] >> 8 == 164) {
              boss[5] = ((boss[1] >> 8) + 9);
            }
            if (boss[5] >= 130) {
              boss[6] = 1;
            }
          }
        }
      }
      break;
    
    case 2: 
      if (boss[2] >> 8 > boss[4]) {
        if (boss[4] == 72) {
          boss[2] -= 1000;
        } else {
          boss[2] -= 500;
        }
      } else {
        boss[0] = 0;
        boss[8] = 0;
      }
      break;
    case 3: 
      // Waits 11 ticks (column 9 counts down from 10 to -1) before the final state 4.
      if (boss[9] >= 0) {
        boss[8] = 0;
        boss[9] -= 1;
      } else {
        boss[0] = 4;
        boss[8] = 0;
      }
      break;
    case 4: 
      int i = 0;
      for (i = 0; i < bullets.length; i++) {
        if ((bullets[i][0] >= 0) && 
          (overlaps(boss[1] >> 8, (boss[2] >> 8) - 21, 54, 21, bullets[i][0] >> 8, bullets[i][1] >> 8, shadowFrames[0][(bullets[i][2] % 2)][2], shadowFrames[0][(bullets[i][2] % 2)][3]))) {
          boss[8] += 1;
          break;
        }
      }
      
      // The loop breaks on the first hit, so i reaches bullets.length only when no bullet overlaps
      // the 54x21 box; in that case the frame goes back to 0.
      if (i == bullets.length) {
        boss[8] = 0;
      }
      if (boss[8] >= frameTable[4].length) {
        boss[8] = 0;
      }
      break;
    }
    
    // In state 0 within 5 px of the descent row, a fixed rectangle is drawn instead of the current
    // state's frame. The sprite is placed at y less its height.
    if ((boss[0] == 0) && (Math.abs((boss[2] >> 8) - boss[3]) < 5)) {
      drawSprite(g, tileImages[1], boss[1] >> 8, (boss[2] >> 8) - frameTable[1][0][3], frameTable[1][0][0], frameTable[0][0][1], frameTable[1][0][2], frameTable[1][0][3], false);
    }
    else
    {
      drawSprite(g, tileImages[1], boss[1] >> 8, (boss[2] >> 8) - frameTable[boss[0]][boss[8]][3], frameTable[boss[0]][boss[8]][0], frameTable[boss[0]][boss[8]][1], frameTable[boss[0]][boss[8]][2], frameTable[boss[0]][boss[8]][3], false);
    }
    
    for (int i = 0; i < entities.length; i++) {
      if ((entities[i][0] >= 0) && (entities[i][0] <= 1)) {
        int x = entities[i][1] >> 8;
        int y = (entities[i][2] >> 8) - 15;
        int x1 = boss[1] >> 8;
        int y1 = (boss[2] >> 8) - 35;
        // Contact test between a 15x15 box above the entity and a 35x35 box above the boss.
        if (overlaps(x, y, 15, 15, x1, y1, 35, 35)) {
          // The player loses a life only while the boss is in states 0..2, the player's state is 9
          // or below and flags[6] is 0 or below. Column 9 gets 8 when lives remain and 16
          // otherwise.
          if ((entities[i][0] == 0) && (entities[0][5] <= 9) && (flags[6] <= 0))
          {
            if (boss[0] < 3) {
              lives -= 1;
              entities[0][5] = 13;
              entities[0][6] = 0;
              if (lives > 0) {
                entities[0][9] = 8;
              } else {
                entities[0][9] = 16;
              }
            }
          }
          
          if ((entities[i][0] == 1) && (boss[0] < 3)) {
            boss[10] += 1;
            // The eighth hit sends the boss down to row 166, and arriving there triggers state 3.
            // The hitting object is always freed.
            if ((boss[10] >= 8) && (boss[0] < 3)) {
              boss[0] = 0;
              boss[9] = 10;
              boss[3] = 166;
              boss[8] = 0;
            }
            entities[i][0] = -1;
          }
        }
      }
    }
    // One damage marker is shown per two hits, up to three; for example, 5 hits show 2 markers,
    // offset from the boss to match the state 1 or the state 0/2 pose.
    for (int i = 0; (i < (boss[10] >> 1)) && (i < 3); i++) {
      animFrames[0][i]++;
      if (animFrames[0][i] >= 3) {
        animFrames[0][i] = 0;
      }
      if (boss[0] == 1)
      {
        byte[][] dp = { { 23, -48 }, { 30, -36 }, { 27, -24 } };
        drawSprite(g, sprites[1], (boss[1] >> 8) + dp[i][0], 
          (boss[2] >> 8) + dp[i][1], frameRects[(animFrames[0][i] + 13)][0], frameRects[(animFrames[0][i] + 13)][1], frameRects[(animFrames[0][i] + 13)][2], frameRects[(animFrames[0][i] + 13)][3], false);
      }
      
      if ((boss[0] == 2) || (boss[0] == 0)) {
        byte[][] dp = { { 25, -63 }, { 31, -51 }, { 26, -35 } };
        drawSprite(g, sprites[1], (boss[1] >> 8) + dp[i][0], 
          (boss[2] >> 8) + dp[i][1], frameRects[(animFrames[0][i] + 13)][0], frameRects[(animFrames[0][i] + 13)][1], frameRects[(animFrames[0][i] + 13)][2], frameRects[(animFrames[0][i] + 13)][3], false);
      }
    }
  }
}
