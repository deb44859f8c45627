/*
 * A single canvas class that holds all game state in shared int arrays and steps it once per drawn
 * frame. updateTimers drives one roaming actor whose state, position and counters live in timers,
 * and checks it against bullets and entities. updateEffects draws pickups in objects, awards score
 * and extra lives when entity 0 touches them, and can swap in a bonus-round entity set; spawnEnemy
 * and addEffect2 fill those pickup slots. High scores and sound flags are kept in one record store
 * record, and FadeTask runs on its own thread to sweep a fade counter and pick the next gameState
 * when it finishes.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

class GameCanvas extends Canvas
  implements Runnable
{
	// -------------------------------------------- VARIABLES

  public Random random = new Random();
  public long introStartTime;
  public long bonusStartTime;
  public Image[] sprites;
  /**
   * Starts at -1; assigned numbers such as 7, 9, 10, 11 and 12 are set below by pickups and by
   * FadeTask.
   */
  public int gameState = -1;
  public int screenWidth = 176;
  /**
   * FadeTask counts up to this value, so the fade sweeps the full canvas height.
   */
  public int height = 204;
  /**
   * Set elsewhere; FadeTask only counts back down once this is true, holding the screen fully
   * covered until then.
   */
  public boolean fadeActive;
  public int counter;
  public boolean fadeFilled;
  public int currentStage;
  public int score;
  public int lives;
  public int stateCounter;
  public boolean stateFlag;
  public int[][] entities;
  public int[] specialFlags = new int[8];
  public int[][] tempEntities;
  /**
   * Each row is a shot; a row counts as active while its index 0 is not negative, and its x and y
   * at 1 and 2 are in 8-bit fixed point.
   */
  public int[][] bullets = new int[10][5];
  /**
   * Pickup slots: index 0 is the type, -1 meaning free, then pixel x, pixel y and a lifetime in
   * frames.
   */
  public int[][] objects = new int[15][4];
  public int[][] keys = new int[10][6];
  /**
   * State of one roaming actor: 0 and 1 are x and y in fixed point, 2 the target row in pixels, 3
   * the state, 4 the animation frame, 5 horizontal direction, 7 a cooldown, 8 a remaining count, 9
   * a state timer and 10 a blink timer.
   */
  public int[] timers = new int[11];
  /**
   * Floating score popup: amount, x, current y and the y at which it stops rising.
   */
  public int[] scoreDisplay = new int[4];
  public boolean[] soundEnabled = new boolean[2];
  /**
   * Row in highScores that insertHighScore last moved the new score to.
   */
  public int newHighScoreIndex = -1;
  public Player music;
  /**
   * Score rounded down to a multiple of 30000 when the last extra life was granted.
   */
  public int lastBonusScore = 0;
  /**
   * Indexed by entity type, then animation and frame; each entry's values 2 and 3 give the width
   * and height used for collision and drawing offsets.
   */
  public byte[][][][] frameData = new byte[15][][][];
  public byte[][][] frameTable;
  public byte[] typeParams = { 0, 0, 2, 6, 6, 5, 4, 5, 5, 6, 0, 0, 4, 0, 0 };
  public String[] imagePaths = { "", "", "", "/img/01.png", "/img/02.png", "/img/03.png", "/img/04.png", "/img/03.png",
      "/img/05.png", "/img/02.png", "/img/06.png", "/img/07.png", "/img/08.png", "/img/09.png", "/img/10.png",
      "/img/11.png", "/img/12.png" };
  public byte[][][] bombTiles = { { { 0, 0, 3, 7 }, { 3, 0, 3, 7 } }, { { 6, 0, 9, 9 }, { 15, 0, 9, 9 } } };
  /**
   * Rows are indexed by timers[3] and timers[4]; each holds source x, source y, width and height
   * passed to drawSprite.
   */
  public byte[][][] timerFrames = { { { 0, 19, 15, 21 }, { 17, 19, 15, 18 } }, { { 35, 0, 15, 12 } }, { { 0, 19, 15, 21 }, { 17, 19, 15, 18 } },
      { { 18, 0, 16, 18 }, { 18, 0, 16, 18 }, { 0, 0, 17, 18 }, { 0, 0, 17, 18 } } };
  /**
   * Kept in descending order so index 4 is always the lowest entry.
   */
  public int[] highScores = new int[5];
  public int savedSetting;
  public String[] helpStrings;

  // -------------------------------------------- METHODS

  public void updateTimers(Graphics g)
  {
    // Both countdowns stop at zero rather than going negative.
    if (this.timers[10] > 0) {
      this.timers[10]--;
    }
    if (this.timers[7] > 0) {
      this.timers[7]--;
    }
    // Once the cooldown runs out in any state above 0 other than 3, the actor enters state 3 with
    // ten extra animation cycles queued.
    if ((this.timers[3] > 0) && (this.timers[7] == 0) && (this.timers[3] != 3)) {
      this.timers[3] = 3;
      this.timers[4] = 0;
      this.timers[9] = 10;
    }
    // positions are fixed point, shifted left by 8
    switch (this.timers[3]) {
    case -1:
      // Initial setup runs once, then switches to state 1 so the draw below never indexes
      // timerFrames with -1.
      this.timers[0] = 29696;
      this.timers[1] = 8192;
      // Math.abs of nextInt() % 6 gives 0..5, so the row is 32 + 33..88, that is 65 to 120 pixels.
      this.timers[2] = 32 + (3 + Math.abs(this.random.nextInt() % 6)) * 11;
      this.timers[3] = 1;
      this.timers[4] = 0;
      this.timers[7] = 180;
      this.timers[8] = 3;
      this.timers[5] = 0;
      this.timers[10] = 40;
      break;
    case 0:
      this.timers[4]++;
      if (this.timers[4] >= this.timerFrames[this.timers[3]].length) {
        this.timers[4] = 0;
      }
      // Moves 500 units a frame toward the target row from either side and switches to state 2 for
      // 30 frames once it reaches or passes it.
      if ((this.timers[1] >> 8) < this.timers[2]) {
        this.timers[1] += 500;
        if ((this.timers[1] >> 8) >= this.timers[2]) {
          this.timers[3] = 2;
          this.timers[9] = 30;
          this.timers[4] = 0;
        }
      } else {
        this.timers[1] -= 500;
        if ((this.timers[1] >> 8) <= this.timers[2]) {
          this.timers[3] = 2;
          this.timers[9] = 30;
          this.timers[4] = 0;
        }
      }
      break;
    case 1:
      // Same approach as state 0 but without advancing the animation frame.
      if ((this.timers[1] >> 8) < this.timers[2]) {
        this.timers[1] += 500;
        if ((this.timers[1] >> 8) >= this.timers[2]) {
          this.timers[3] = 2;
          this.timers[9] = 30;
          this.timers[4] = 0;
        }
      } else {
        this.timers[1] -= 500;
        if ((this.timers[1] >> 8) <= this.timers[2]) {
          this.timers[3] = 2;
          this.timers[9] = 30;
          this.timers[4] = 0;
        }
      }
      break;
    case 2:
      this.timers[4]++;
      if (this.timers[4] >= this.timerFrames[this.timers[3]].length) {
        this.timers[4] = 0;
      }
      // Two passability probes, at x and 2816 units (11 pixels) to the right, must both succeed
      // for the actor to drop; otherwise it walks 300 units a frame.
      if (isPassable(this.timers[0], this.timers[1], 500) && isPassable(this.timers[0] + 2816, this.timers[1], 500)) {
        this.timers[1] += 500;
      } else if (this.timers[5] == 0) {
        this.timers[0] -= 300;
        // Direction flips at the left edge and at screenWidth minus 13 pixels, so the actor
        // bounces between them.
        if (this.timers[0] <= 0) {
          this.timers[5] = 1;
        }
      } else {
        this.timers[0] += 300;
        if ((this.timers[0] >> 8) >= this.screenWidth - 13) {
          this.timers[5] = 0;
        }
      }
      if (this.timers[9] > 0) {
        this.timers[9]--;
      }
      // After 30 frames on the ground a new target row is drawn and the actor returns to state 0.
      if (this.timers[9] == 0) {
        this.timers[2] = 32 + (3 + Math.abs(this.random.nextInt() % 6)) * 11;
        this.timers[3] = 0;
        this.timers[4] = 0;
      }
      break;
    case 3:
      this.timers[4]++;
      // The four-frame sequence repeats until timers[9] reaches zero, so ten queued repeats give
      // eleven full cycles.
      if (this.timers[4] >= this.timerFrames[this.timers[3]].length) {
        if (this.timers[9] > 0) {
          this.timers[9]--;
          this.timers[4] = 0;
        } else {
          this.timers[3] = 2;
          this.timers[9] = 30;
          this.timers[7] = 80;
          this.timers[4] = 0;
          this.timers[8]--;
          // Spawns at 2000 units above the actor's y, then sets an 80-frame cooldown before the
          // next state 3.
          spawnEntity(0, this.timers[0], this.timers[1] - 2000, 1);
        }
      }
      break;
    default:
      break;
    }
    // blink while timers[10] counts down
    if (this.timers[10] % 2 == 0) {
      // y is stored at the bottom edge, so the frame height is subtracted to get the top for
      // drawing.
      drawSprite(g, this.sprites[2], this.timers[0] >> 8, (this.timers[1] >> 8) - this.timerFrames[this.timers[3]][this.timers[4]][3], this.timerFrames[this.timers[3]][this.timers[4]][0], this.timerFrames[this.timers[3]][this.timers[4]][1], this.timerFrames[this.timers[3]][this.timers[4]][2], this.timerFrames[this.timers[3]][this.timers[4]][3], false);
    }
    for (int l0 = 0; l0 < this.bullets.length; l0++) {
      // Bullet size comes from bombTiles[0] chosen by the parity of the bullet's index 2.
      if ((this.bullets[l0][0] >= 0) && overlaps(this.timers[0] >> 8, (this.timers[1] >> 8) - this.timerFrames[this.timers[3]][this.timers[4]][3], this.timerFrames[this.timers[3]][this.timers[4]][2], this.timerFrames[this.timers[3]][this.timers[4]][3], this.bullets[l0][0] >> 8, this.bullets[l0][1] >> 8, this.bombTiles[0][this.bullets[l0][2] % 2][2], this.bombTiles[0][this.bullets[l0][2] % 2][3])) {
        // On a hit the actor is moved to a random x in 0..screenWidth-21 and a random row, given a
        // 100-frame cooldown and 40 frames of blinking; the loop stops at the first hit.
        this.timers[0] = Math.abs(this.random.nextInt() % (this.screenWidth - 20)) << 8;
        this.timers[1] = (32 + (3 + Math.abs(this.random.nextInt() % 6)) * 11) << 8;
        this.timers[4] = 0;
        this.timers[7] = 100;
        this.timers[5] = 0;
        this.timers[10] = 40;
        this.timers[3] = 2;
        this.timers[9] = 30;
        break;
      }
    }
    for (int l0 = 1; l0 < this.entities.length; l0++) {
      // Only entities of type 1 can hit the actor, using a fixed 6 by 15 box; entity 0 is skipped.
      if ((this.entities[l0][0] == 1) && overlaps(this.entities[l0][1] >> 8, this.entities[l0][2] >> 8, 6, 15, this.timers[0] >> 8, (this.timers[1] >> 8) - this.timerFrames[this.timers[3]][this.timers[4]][3], this.timerFrames[this.timers[3]][this.timers[4]][2], this.timerFrames[this.timers[3]][this.timers[4]][3])) {
        this.timers[0] = Math.abs(this.random.nextInt() % (this.screenWidth - 20)) << 8;
        this.timers[1] = (32 + (3 + Math.abs(this.random.nextInt() % 6)) * 11) << 8;
        this.timers[4] = 0;
        this.timers[7] = 100;
        this.timers[5] = 0;
        this.timers[10] = 40;
        this.timers[3] = 2;
        this.timers[9] = 30;
        break;
      }
    }
  }

  public void updateEffects(Graphics g)
  {
    // Each live slot either is collected by entity 0 this frame or is drawn and aged.
    for (int l0 = 0; l0 < this.objects.length; l0++) {
      if (this.objects[l0][0] == -1) {
    		continue;
      }
      // Type 11 falls 3 pixels a frame until its y reaches 151.
      if ((this.objects[l0][0] == 11) && (this.objects[l0][2] < 151)) {
        this.objects[l0][2] += 3;
      }

      // Entity 0's box top is its fixed-point y minus its current frame height, matching how
      // sprites are drawn.
      if (overlaps(this.objects[l0][1], this.objects[l0][2], this.frameRects[this.objects[l0][0]][2], this.frameRects[this.objects[l0][0]][3], this.entities[0][1] >> 8, (this.entities[0][2] >> 8) - this.frameData[this.entities[0][0]][this.entities[0][5]][this.entities[0][6]][3], this.frameData[this.entities[0][0]][this.entities[0][5]][this.entities[0][6]][2], this.frameData[this.entities[0][0]][this.entities[0][5]][this.entities[0][6]][3]))
      {
        switch (this.objects[l0][0])
          {
          case 0:
            this.specialFlags[1] = 1;
            if ((this.entities[0][5] == 0) || (this.entities[0][5] == 1)) {
              this.entities[0][5] = 2;
            } else if ((this.entities[0][5] == 6) || (this.entities[0][5] == 7))
              this.entities[0][5] = 8;
            this.entities[0][6] = 0;
            this.score += 500;
            // Extra life on crossing each multiple of 30000; e.g. lastBonusScore 0 and score 29800
            // plus 500 gives 30300, 30300/30000 is 1, so lastBonusScore becomes 30000 and lives
            // rises by one.
            if ((this.score - this.lastBonusScore) / 30000 > 0) {
              this.lastBonusScore = (this.score - this.score % 30000);
              ++this.lives;
            }
            this.scoreDisplay[0] = 500;
            this.scoreDisplay[1] = this.objects[l0][1];
            this.scoreDisplay[2] = this.objects[l0][2];
            // The popup starts at the pickup's y and will rise 15 pixels before it stops drawing.
            this.scoreDisplay[3] = (this.objects[l0][2] - 15);
            break;
          case 1:
            this.specialFlags[2] = 1;
            this.score += 500;
            if ((this.score - this.lastBonusScore) / 30000 > 0) {
              this.lastBonusScore = (this.score - this.score % 30000);
              this.lives++;
            }
            this.scoreDisplay[0] = 500;
            this.scoreDisplay[1] = this.objects[l0][1];
            this.scoreDisplay[2] = this.objects[l0][2];
            this.scoreDisplay[3] = (this.objects[l0][2] - 15);
            break;
          case 2:
            this.specialFlags[3] = 1;
            this.score += 500;
            if ((this.score - this.lastBonusScore) / 30000 > 0) {
              this.lastBonusScore = (this.score - this.score % 30000);
              ++this.lives;
            }
            this.scoreDisplay[0] = 500;
            this.scoreDisplay[1] = this.objects[l0][1];
            this.scoreDisplay[2] = this.objects[l0][2];
            this.scoreDisplay[3] = (this.objects[l0][2] - 15);
            break;
          case 3:
            // If entity 0 is in animation 10, the entity referenced by specialFlags[5] is reset to
            // animation 0 before the link is cleared.
            if (this.entities[0][5] == 10) {
              this.entities[0][6] = 0;
              this.entities[this.specialFlags[5]][5] = 0;
              this.specialFlags[5] = -1;
            }
            this.specialFlags[7] = 200;
            this.entities[0][5] = 12;
            this.entities[0][6] = 0;
            this.specialFlags[5] = -1;
            this.score += 2000;
            if ((this.score - this.lastBonusScore) / 30000 > 0) {
              this.lastBonusScore = (this.score - this.score % 30000);
              ++this.lives;
            }
            this.scoreDisplay[0] = 2000;
            this.scoreDisplay[1] = this.objects[l0][1];
            this.scoreDisplay[2] = this.objects[l0][2];
            this.scoreDisplay[3] = (this.objects[l0][2] - 15);
            break;
          case 4:
          case 5:
          case 6:
            this.score += 200;
            if ((this.score - this.lastBonusScore) / 30000 > 0) {
              this.lastBonusScore = (this.score - this.score % 30000);
              ++this.lives;
            }
            this.scoreDisplay[0] = 200;
            this.scoreDisplay[1] = this.objects[l0][1];
            this.scoreDisplay[2] = this.objects[l0][2];
            this.scoreDisplay[3] = (this.objects[l0][2] - 15);
            break;
          case 7:
          case 8:
          case 9:
            this.score += 1000;
            if ((this.score - this.lastBonusScore) / 30000 > 0) {
              this.lastBonusScore = (this.score - this.score % 30000);
              ++this.lives;
            }
            this.scoreDisplay[0] = 1000;
            this.scoreDisplay[1] = this.objects[l0][1];
            this.scoreDisplay[2] = this.objects[l0][2];
            this.scoreDisplay[3] = (this.objects[l0][2] - 15);
            break;
          case 10:
            // switch to the bonus round with a fresh set of entities
            this.gameState = 9;
            this.bonusStartTime = System.currentTimeMillis();
            // The current entity array is kept in tempEntities so it can be restored after the
            // bonus round; only fields 0 to 8 of entity 0 are carried over.
            this.tempEntities = this.entities;
            this.entities = new int[5][12];
            this.entities[0][0] = this.tempEntities[0][0];
            this.entities[0][1] = this.tempEntities[0][1];
            this.entities[0][2] = this.tempEntities[0][2];
            this.entities[0][3] = this.tempEntities[0][3];
            this.entities[0][4] = this.tempEntities[0][4];
            this.entities[0][5] = this.tempEntities[0][5];
            this.entities[0][6] = this.tempEntities[0][6];
            this.entities[0][7] = this.tempEntities[0][7];
            this.entities[0][8] = this.tempEntities[0][8];
            if (this.entities[0][5] == 10) {
              this.entities[0][5] = 3;
              this.entities[0][6] = 0;
              this.specialFlags[6] = 40;
              this.specialFlags[5] = -1;
            }
            for (int l1 = 1; l1 < this.entities.length; l1++) {
              this.entities[l1][0] = 2;
              // Bonus entities start at pixel x 35, 60, 85 and 110 with a random value of 52 to
              // 111 pixels stored at index 10.
              this.entities[l1][1] = (10 + l1 * 25) << 8;
              this.entities[l1][2] = 0;
              this.entities[l1][3] = Math.abs(this.random.nextInt() % 2);
              this.entities[l1][4] = -1;
              this.entities[l1][5] = 0;
              this.entities[l1][6] = 0;
              this.entities[l1][7] = 512;
              this.entities[l1][8] = 0;
              this.entities[l1][10] = (52 + Math.abs(this.random.nextInt() % 60)) << 8;
              this.entities[l1][11] = 1;
            }
            // All key rows are freed for the bonus round.
            for (int l1 = 0; l1 < this.keys.length; l1++) {
              this.keys[l1][0] = -1;
            }
            this.objects[l0][0] = -1;
            // Returns at once, so the remaining slots and the score popup are not handled this
            // frame.
            return;
          case 11:
          case 12:
            this.score += 10000;
            if ((this.score - this.lastBonusScore) / 30000 > 0) {
              this.lastBonusScore = (this.score - this.score % 30000);
              ++this.lives;
            }
            this.scoreDisplay[0] = 10000;
            this.scoreDisplay[1] = this.objects[l0][1];
            this.scoreDisplay[2] = this.objects[l0][2];
            this.scoreDisplay[3] = (this.objects[l0][2] - 15);
            break;
          default:
            break;
        }
        // A collected pickup frees its slot in every case except type 10, which returned above.
        this.objects[l0][0] = -1;
      }
      else {
        drawSprite(g, this.sprites[1], this.objects[l0][1], this.objects[l0][2], this.frameRects[this.objects[l0][0]][0], this.frameRects[this.objects[l0][0]][1], this.frameRects[this.objects[l0][0]][2], this.frameRects[this.objects[l0][0]][3], false);
        // Lifetime falls by one a frame and frees the slot at zero, so uncollected pickups vanish.
        this.objects[l0][3] -= 1;
        if (this.objects[l0][3] <= 0) {
          this.objects[l0][0] = -1;
        }
      }
    }
    // The popup moves up one pixel per call until its y meets the stop value set 15 pixels above
    // the start.
    if (this.scoreDisplay[3] < this.scoreDisplay[2]) {
      drawNumber(g, this.scoreDisplay[1], this.scoreDisplay[2], this.scoreDisplay[0], 0);

      this.scoreDisplay[2] -= 1;
    }
  }

  /**
   * Chooses a pickup type from a roll of 0 to 99, using one table when stage equals the layout
   * count for currentStage and per-stage tables otherwise; rolls outside every band leave the type
   * at -1.
   */
  public void spawnEnemy(int x, int y, int stage) {
    int enemyType = -1;
    int rand = Math.abs(this.random.nextInt() % 100);

    // In this table rolls 0-4 give types 4-6, 5-9 types 7-9, 10-14 types 0-2, 15 type 10, and
    // anything higher gives nothing.
    if (this.stageLayouts[this.currentStage].length == stage) {
      if ((rand >= 0) && (rand <= 4))
        enemyType = 4 + Math.abs(this.random.nextInt() % 3);
      else if ((rand >= 5) && (rand <= 9))
        enemyType = 7 + Math.abs(this.random.nextInt() % 3);
      else if ((rand >= 10) && (rand <= 14))
        enemyType = Math.abs(this.random.nextInt() % 3);
      else if ((rand >= 15) && (rand <= 15))
        enemyType = 10;
    }
    else
      switch (stage)
        {
        case 2:
        case 3:
          if ((rand >= 0) && (rand <= 0))
            enemyType = 10;
          else if ((rand >= 5) && (rand <= 9))
            enemyType = 3;
          else if ((rand >= 10) && (rand <= 39))
            enemyType = 4 + Math.abs(this.random.nextInt() % 3);
          else if ((rand >= 40) && (rand <= 59))
            enemyType = 7 + Math.abs(this.random.nextInt() % 3);
          else if ((rand >= 60) && (rand <= 79)) {
            enemyType = Math.abs(this.random.nextInt() % 3);
          }

          break;
        case 4:
        case 5:
          if ((rand >= 0) && (rand <= 4))
            enemyType = 4 + Math.abs(this.random.nextInt() % 3);
          else if ((rand >= 5) && (rand <= 9))
            enemyType = 3;
          else if ((rand >= 10) && (rand <= 39))
            enemyType = 7 + Math.abs(this.random.nextInt() % 3);
          else if ((rand >= 40) && (rand <= 79))
            enemyType = Math.abs(this.random.nextInt() % 3);
          else if ((rand >= 80) && (rand <= 80))
            enemyType = 10;

          break;
        default:
          if ((rand >= 0) && (rand <= 29))
            enemyType = 7 + Math.abs(this.random.nextInt() % 3);
          else if ((rand >= 30) && (rand <= 59))
            enemyType = Math.abs(this.random.nextInt() % 3);
          else if ((rand >= 60) && (rand <= 79))
            enemyType = 3;
          else if (rand == 80) {
            enemyType = 10;
          }

          break;
        }
    // A type of -1 is written into a free slot as -1, so the slot stays free and no pickup
    // appears.
    addEffect2(x, y, enemyType, 200);
  }

  /**
   * Takes the first free slot; when all 15 are in use the request is dropped.
   */
  public void addEffect2(int x, int y, int type, int animation) {
    for (int l0 = 0; l0 < this.objects.length; l0++) {
      if (this.objects[l0][0] == -1) {
        this.objects[l0][0] = type;
        this.objects[l0][1] = x;
        this.objects[l0][2] = y;
        this.objects[l0][3] = animation;

        break;
      }
    }
  }

  /**
   * The record holds five ints, one byte and two booleans in that order, and must match
   * saveHighScores byte for byte.
   */
  public void loadHighScores(String recordStoreName)
  {
    RecordStore store = null;
    DataInputStream dis = null;
    byte[] data = null;

    try {
      store = RecordStore.openRecordStore(recordStoreName, true);
      // A new, empty store gets zero scores, setting 0 and both sound flags on without writing
      // anything.
      if (store.getNumRecords() == 0)
              {
            for (int int0 = 0; int0 < 5; int0++) {
              this.highScores[int0] = 0;
              }

            this.savedSetting = 0;

            this.soundEnabled[0] = true;
            this.soundEnabled[1] = true;

            return;
              }
      int int0;
      data = store.getRecord(1);
      dis = new DataInputStream(new ByteArrayInputStream(data));
      for (int0 = 0; int0 < 5; int0++) {
        this.highScores[int0] = dis.readInt();
        }
      this.savedSetting = dis.readByte();
      for (int0 = 0; int0 < this.soundEnabled.length; int0++)
        this.soundEnabled[int0] = dis.readBoolean();
    } catch (Exception e0) {
    } finally {
      try {
        // Runs even after the early return for an empty store; a failure to close is ignored.
        store.closeRecordStore();
      }
      catch (Exception ignored)
      {
      }
    }
  }

  public void saveHighScores(String recordStoreName)
  {
    RecordStore store = null;
    try {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(baos);
      for (int int0 = 0; int0 < 5; int0++) {
        dos.writeInt(this.highScores[int0]);
        }
      dos.writeByte(this.savedSetting);
      for (int int0 = 0; int0 < this.soundEnabled.length; int0++) {
        dos.writeBoolean(this.soundEnabled[int0]);
        }
      store = RecordStore.openRecordStore(recordStoreName, true);
      // The first save adds the record, which the store numbers 1; later saves overwrite record 1,
      // the one loadHighScores reads.
      if (store.getNumRecords() == 0) {
        store.addRecord(baos.toByteArray(), 0, baos.size());
      } else
        store.setRecord(1, baos.toByteArray(), 0, baos.size());
    }
    catch (Exception ignored)
    {
    }
  }

  public void insertHighScore() {
    // A score below the lowest entry changes nothing and leaves newHighScoreIndex as it was.
    if (this.score >= this.highScores[4]) {
      this.highScores[4] = this.score;
      this.newHighScoreIndex = 4;
      // bubble the new score up the table
      for (int int0 = 4; this.highScores[int0] >= this.highScores[(int0 - 1)]; int0--) {
        this.newHighScoreIndex = (int0 - 1);
        int int1 = this.highScores[int0];
        this.highScores[int0] = this.highScores[(int0 - 1)];
        this.highScores[(int0 - 1)] = int1;
        if (int0 <= 1) break;
      }
    }
  }

  public void loadHelpStrings()
  {
    DataInputStream dis = null;
    try
    {
      // The resource holds a signed count byte followed by that many UTF strings; a count above
      // 127 reads as negative and the array creation throws, caught below.
      dis = new DataInputStream(Class.forName("SnowBros").getResourceAsStream("helpString.bin"));
      byte count = dis.readByte();
      this.helpStrings = new String[count];
      for (int i = 0; i < count; i++)
        this.helpStrings[i] = dis.readUTF();
    } catch (Exception localException) {
    }
  }

  public Player createPlayer(String midiFileName, int loopCount) {
    Player player = null;
    try {
      // On any failure the error is printed and null is returned, so callers may receive null.
      player = Manager.createPlayer(getClass().getResourceAsStream(midiFileName), "audio/midi");
      // Realizing here means startPlayer only has to prefetch and start.
      player.realize();
      player.setLoopCount(loopCount);
    } catch (Exception e) {
      System.out.println(e);
    }
    return player;
  }

  public void startPlayer(Player player) {
    try {
      player.prefetch();
      player.start();
    } catch (Exception e) {
      System.out.println(e);
    }
  }

  public void stopPlayer(Player player) {
    try {
      player.stop();
      // Deallocating releases the prefetched resources; startPlayer prefetches again on the next
      // start.
      player.deallocate();
    } catch (Exception e) {
      System.out.println(e);
    }
  }

  // -------------------------------------------- INNER CLASSES

  public class FadeTask
    implements Runnable
  {
    /**
     * Resets the shared fade fields so each new task starts from an empty, rising fade.
     */
    public FadeTask()
      {
      GameCanvas.this.fadeActive = false;
      GameCanvas.this.counter = 0;
      GameCanvas.this.fadeFilled = false;
    }

    public void run()
    {
      while (true)
      {
          try
          {
          // One step every 50 ms; at 5 per step the counter reaches the height of 204 after 41
          // steps, about two seconds.
          Thread.sleep(50L);
        }
          catch (Exception e)
          {
        }
        if (!GameCanvas.this.fadeFilled) {
          GameCanvas.this.counter += 5;
        }
        if (GameCanvas.this.counter >= GameCanvas.this.height) {
          GameCanvas.this.fadeFilled = true;
        }
        // The counter then falls 5 per step only while fadeActive is set, so the screen stays
        // covered until another thread sets it.
        if ((GameCanvas.this.fadeActive) && (GameCanvas.this.fadeFilled)) {
          GameCanvas.this.counter -= 5;
          // fade finished: pick the next state from the stage just played
          if (GameCanvas.this.counter < 0) {
            // Stages 6, 13 and 18 lead to states 10, 11 and 12 with music restarted when enabled;
            // every other stage leads to state 7.
            if (GameCanvas.this.currentStage == 6) {
              GameCanvas.this.gameState = 10;
              GameCanvas.this.stateCounter = 60;
              if (GameCanvas.this.soundEnabled[0]) {
                GameCanvas.this.startPlayer(GameCanvas.this.music);
              }
              GameCanvas.this.introStartTime = System.currentTimeMillis();
            } else if (GameCanvas.this.currentStage == 13) {
              GameCanvas.this.gameState = 11;
              if (GameCanvas.this.soundEnabled[0])
                GameCanvas.this.startPlayer(GameCanvas.this.music);
              GameCanvas.this.introStartTime = System.currentTimeMillis();
            } else if (GameCanvas.this.currentStage == 18) {
              GameCanvas.this.gameState = 12;
              if (GameCanvas.this.soundEnabled[0])
                GameCanvas.this.startPlayer(GameCanvas.this.music);
              GameCanvas.this.introStartTime = System.currentTimeMillis();
            } else {
              GameCanvas.this.gameState = 7;
            }
            // The thread ends here; a new FadeTask must be created and run for the next fade.
            return;
          }
        }
      }
    }
  }

}
