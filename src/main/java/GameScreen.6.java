/*
 * Advances every table entry after entry 0 of sprites for one frame and then settles its contacts.
 * Each live entry goes first to the update method for its type, except type 14, whose rise and
 * payload release are handled inline. Entries that have reached their final state skip the contact
 * checks. Live entries are tested against entry 0, which can free entry 0 from state 5 or knock
 * entries out while entry 0 is in state 11 or 12. Later pairs are then tested against each other,
 * for knockback, scoring or separation. Score, lives, effects and counters are shared fields, and
 * a type 14 payload of kind 3 returns early, so entries after it wait until the next frame.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Nokia full-screen canvas that also implements Runnable; the sprite update below works directly
 * on its public fields rather than on per-actor objects.
 */
public class GameScreen
  extends FullCanvas
  implements Runnable
{
  public Image[] spriteImages;
  public Image[] tileImages;
  public Image[] digits;
  public int gameState = -1;
  
  public int score;
  public int lives;
  public int bonusTimer;
  public int counter;
  public boolean gameOver2;
  public int bonus;
  // actor table: [type, x (8.8 fixed), y (8.8 fixed), direction, ..., state, frame, ...]
  public int[][] sprites;
  
  public int level;
  public int level2;
  public int screenWidth = 176;
  public int[] bonusTimers = new int[11];
  public int[][] bonusObjects;
  public int[][] bossSlots;
  public int stage;
  public int timer;
  public int[] bossState;
  public boolean running = true;
  
  /**
   * Only slots 0, 1 and 4 are read here: slot 4 holds the index of the entry that entry 0 is bound
   * to while in state 5 (-1 when none), and slots 0 and 1 choose the state entry 0 returns to.
   */
  public int[] flags = new int[8];
  public int[][] shots = new int[10][5];
  /**
   * Each row is [kind, x pixel, y pixel, timer]; a kind of -1 marks a free row, and the first free
   * row is claimed when an effect is spawned.
   */
  public int[][] effects = new int[15][4];
  public int[][] itemTable = new int[10][6];
  
  public int[] comboFlags = new int[4];
  /**
   * Counts type 2 entries knocked out by entry 0; reaching 5 grants one life and resets the count
   * to 0.
   */
  public int comboCount;
  public int hoverIndex = -1;
  /**
   * Score at which the last extra life was granted, always a multiple of 30000 once set, so a life
   * is added each time the score gains another 30000.
   */
  public int lastScoreMilestone = 0;
  public int fadeStep;
  public int delay;
  /**
   * Indexed as [type][state][frame][field]; field 2 is used as the frame width for the right-edge
   * clamp at 176 and for centring hit boxes, and field 3 is used for the vertical offset.
   */
  public byte[][][][] frameData = new byte[15][][][];
  
  /**
   * Per type, the first state index that counts as finished: an entry whose state is at or beyond
   * this value skips contact checks, and a knockout sets the state to exactly this value.
   */
  public byte[] frameCounts = {
    0, 3, 4, 8, 8, 7, 5, 7, 10, 10, 
    3, 4, 8, 4, 1 };
  
  /**
   * Per type, the state given to an entry when another entry bumps it while it is in state 0.
   */
  public byte[] enemySpeeds = {
    0, 0, 2, 6, 6, 5, 4, 5, 5, 6, 
    0, 0, 4, 0, 0 };
  
  /**
   * Shared generator; Math.abs(nextInt() % 2) gives a random direction of 0 or 1.
   */
  public Random random = new Random();
  public long startTime;
  
  public String[] imageFileNames = {
    "", "", "", "/01.png", "/02.png", "/03.png", "/04.png", "/03.png", "/05.png", "/02.png", 
    "/06.png", "/07.png", "/08.png", "/09.png", "/10.png", "/11.png", "/12.png" };
  public SnowBros game;
  
  
  
  
  
  
  
  
  /**
   * Must run after the per-type update methods are in place, because it relies on them to change
   * state [5] and direction [3] before the contact checks read those fields.
   */
  public void updateSprites()
  {
    // Starts at index 1 because entry 0 is the actor that every other entry is measured against.
    for (int m = 1; m < this.sprites.length; m++) {
      if (this.sprites[m][0] >= 0)
      {
        // a sprite that has finished its last animation state skips the collision checks below
        switch (this.sprites[m][0])
        {
        case -1: 
          continue;
        case 1: 
          updateEnemyLifecycle(m);
          break;
        case 2: 
          updateWalkingEnemy(m);
          if ((this.sprites[m][0] != -1) && (this.sprites[m][5] >= this.frameCounts[this.sprites[m][0]])) {
            continue;
          }
          break;
        case 3: 
          updateChaserEnemy(m);
          if ((this.sprites[m][0] != -1) && (this.sprites[m][5] >= this.frameCounts[this.sprites[m][0]])) {
            continue;
          }
          break;
        case 4: 
          updateShooterEnemy(m);
          if ((this.sprites[m][0] != -1) && (this.sprites[m][5] >= this.frameCounts[this.sprites[m][0]])) {
            continue;
          }
          break;
        case 5: 
          updateJumperEnemy(m);
          if ((this.sprites[m][0] != -1) && (this.sprites[m][5] >= this.frameCounts[this.sprites[m][0]])) {
            continue;
          }
          break;
        case 6: 
          updateSpitterEnemy(m);
          // Type 6 uses state 3 itself as its skip condition, not the frameCounts limit.
          if (this.sprites[m][5] == 3) {
            continue;
          }
          break;
        case 7: 
          updateWalker(m);
          if ((this.sprites[m][0] != -1) && (this.sprites[m][5] >= this.frameCounts[this.sprites[m][0]])) {
            continue;
          }
          break;
        case 8: 
          updateShooter(m);
          if ((this.sprites[m][0] != -1) && (this.sprites[m][5] >= this.frameCounts[this.sprites[m][0]])) {
            continue;
          }
          break;
        case 9: 
          updateChaser(m);
          if ((this.sprites[m][0] != -1) && (this.sprites[m][5] >= this.frameCounts[this.sprites[m][0]])) {
            continue;
          }
          break;
        case 10: 
          updateTurret(m);
          break;
        case 11: 
          updateFlyer(m);
          break;
        case 12: 
          updateChaser2(m);
          if ((this.sprites[m][0] != -1) && (this.sprites[m][5] >= this.frameCounts[this.sprites[m][0]])) {
            continue;
          }
          break;
        case 13: 
          updatePatroller(m);
          break;
        case 14: 
          // Type 14 arcs up and away, rises to a line near the top, waits four frames, then
          // releases what field [11] selects.
          switch (this.sprites[m][5])
          {
          case 0: 
            // While the vertical velocity in [7] stays above -[10], the entry moves about one
            // pixel per frame (250/256) along direction [3], where 0 means left, and gravity of 20
            // is taken off [7] each frame; after that it rises straight up at the same rate.
            if (this.sprites[m][7] > -this.sprites[m][10])
            {
              if (this.sprites[m][3] == 0) {
                this.sprites[m][1] -= 250;
              } else {
                this.sprites[m][1] += 250;
              }
              this.sprites[m][2] += this.sprites[m][7];
              this.sprites[m][7] -= 20;
            }
            else
            {
              this.sprites[m][2] -= 250;
            }
            // The stop line is 114 pixels plus bossSlots[0][4]; crossing it starts state 1 with a
            // 4-frame countdown in [9].
            if (this.sprites[m][2] >> 8 < 32 + this.bossSlots[0][4] + 82)
            {
              this.sprites[m][5] = 1;
              this.sprites[m][9] = 4;
            }
            break;
          case 1: 
            this.sprites[m][9] -= 1;
            if (this.sprites[m][9] > 0) {
              break;
            }
            // Kinds 0 to 2 become an effect of the same kind, drawn 5 pixels right of and 12
            // pixels above the entry, with a timer of 400. If no effect row is free, the entry
            // stays and retries on each later frame, since [9] remains at or below 0.
            if ((this.sprites[m][11] == 0) || (this.sprites[m][11] == 1) || (this.sprites[m][11] == 2))
            {
              for (int k = 0; k < this.effects.length; k++) {
                if (this.effects[k][0] == -1)
                {
                  this.effects[k][0] = this.sprites[m][11];
                  this.effects[k][1] = ((this.sprites[m][1] >> 8) + 5);
                  this.effects[k][2] = ((this.sprites[m][2] >> 8) - 12);
                  this.effects[k][3] = 400;
                  this.sprites[m][0] = -1;
                  break;
                }
              }
            }
            else if (this.sprites[m][11] == 3)
            {
              this.sprites[m][0] = 6;
              this.sprites[m][5] = 1;
              this.sprites[m][8] = 0;
              this.sprites[m][7] = 500;
              // The return ends the whole update for this frame, so entries with higher indices
              // are not updated or collided until the next call.
              return;
            }
            else if (this.sprites[m][11] == 4)
            {
              // The offsets 1792 and 3840 are 7 and 15 whole pixels in 8.8 form, so the type 5
              // spawn appears 7 pixels right of and 15 pixels above this entry.
              spawnEnemy(5, this.sprites[m][1] + 1792, this.sprites[m][2] - 3840, 0);
              this.sprites[m][0] = -1;
            }
            else
            {
              this.sprites[m][0] = -1;
            }
            break;
          default: 
            break;
          }
          // frameCounts[14] is 1, so a type 14 entry in state 1 skips all contact checks and only
          // state 0 takes part in them.
          if ((this.sprites[m][0] != -1) && (this.sprites[m][5] >= this.frameCounts[this.sprites[m][0]])) {
            continue;
          }
          break;
        default: 
          break;
        }
        // While entry 0 is in state 5 and bound to this entry, canStand releases it. The new state
        // is 8 when flags 0 and 1 are both 1, 6 when only flag 0 is, 2 when only flag 1 is, and 0
        // otherwise; its frame is reset to 0.
        if ((m == this.flags[4]) && (this.sprites[0][5] == 5)) {
          if (canStand(m))
          {
            if (this.flags[0] == 1) {
              if (this.flags[1] == 1) {
                this.sprites[0][5] = 8;
              } else {
                this.sprites[0][5] = 6;
              }
            } else if (this.flags[1] == 1) {
              this.sprites[0][5] = 2;
            } else {
              this.sprites[0][5] = 0;
            }
            this.flags[4] = -1;
            this.sprites[0][6] = 0;
          }
        }
        // The entry's box is 15x15 with its bottom at y, and entry 0's box is 22 wide and 21 high,
        // starting 22 pixels above its y.
        if (((this.sprites[0][5] == 11) || (this.sprites[0][5] == 12)) && 
          (overlaps(this.sprites[m][1] >> 8, (this.sprites[m][2] >> 8) - 15, 15, 15, this.sprites[0][1] >> 8, (this.sprites[0][2] >> 8) - 22, 22, 21)))
        {
          // An entry removed or finished earlier in this same iteration must not be hit twice.
          if ((this.sprites[m][0] == -1) || (this.sprites[m][5] >= this.frameCounts[this.sprites[m][0]])) {
            continue;
          }
          // A type 10 entry is not scored; it turns into effect kind 12 at its position, 13 pixels
          // up, with a timer of 100.
          if (this.sprites[m][0] == 10)
          {
            for (int k = 0; k < this.effects.length; k++) {
              if (this.effects[k][0] == -1)
              {
                this.effects[k][0] = 12;
                this.effects[k][1] = (this.sprites[m][1] >> 8);
                this.effects[k][2] = ((this.sprites[m][2] >> 8) - 13);
                this.effects[k][3] = 100;
                break;
              }
            }
            this.sprites[m][0] = -1;
            continue;
          }
          // Type 1 keeps its state, so it takes the scoring branch below without being marked
          // finished.
          if (this.sprites[m][0] != 1) {
            this.sprites[m][5] = this.frameCounts[this.sprites[m][0]];
          }
          // A knocked type 2 entry gets 512 in [7] and counts toward the five-knock bonus life
          // instead of adding score.
          if (this.sprites[m][0] == 2)
          {
            this.sprites[m][7] = 512;
            this.comboCount += 1;
            if (this.comboCount == 5)
            {
              this.lives += 1;
              this.comboCount = 0;
            }
          }
          else
          {
            this.score += 100;
            // Example: with the milestone at 30000 and the score rising from 59950 to 60050,
            // (60050 - 30000) / 30000 is 1, so a life is added and the milestone becomes 60000.
            if ((this.score - this.lastScoreMilestone) / 30000 > 0)
            {
              this.lastScoreMilestone = (this.score - this.score % 30000);
              this.lives += 1;
            }
            this.sprites[m][3] = Math.abs(this.random.nextInt() % 2);
            this.sprites[m][6] = 0;
            this.sprites[m][7] = 0;
            this.sprites[m][8] = 0;
          }
        }
        // Pairs are tested only with n greater than m, so each pair is checked once per frame;
        // type 10 entries take no part on either side.
        if (this.sprites[m][0] != 10) {
          for (int n = m + 1; n < this.sprites.length; n++) {
            if ((this.sprites[n][0] >= 0) && (this.sprites[m][0] >= 0) && (
              (this.sprites[n][0] == -1) || (this.sprites[n][5] < this.frameCounts[this.sprites[n][0]])) && (this.sprites[n][0] != 10))
            {
              // Each hit box is 6 wide and 15 high, offset by half of the frame size minus 6; for
              // a 16-pixel-wide frame, for example, the offset is (16 - 6) >> 1 = 5.
              int mOffsetX = this.frameData[this.sprites[m][0]][this.sprites[m][5]][this.sprites[m][6]][2] - 6 >> 1;
              int mOffsetY = this.frameData[this.sprites[m][0]][this.sprites[m][5]][this.sprites[m][6]][3] - 6 >> 1;
              int nOffsetX = this.frameData[this.sprites[n][0]][this.sprites[n][5]][this.sprites[n][6]][2] - 6 >> 1;
              int nOffsetY = this.frameData[this.sprites[n][0]][this.sprites[n][5]][this.sprites[n][6]][3] - 6 >> 1;
              if (overlaps((this.sprites[m][1] >> 8) + mOffsetX, (this.sprites[m][2] >> 8) + mOffsetY, 6, 15, (this.sprites[n][1] >> 8) + nOffsetX, (this.sprites[n][2] >> 8) + nOffsetY, 6, 15)) {
                // When exactly one entry of the pair is type 1, the level counter rises. If the
                // other entry's [8] is above 120, the type 1 entry is set to state 1 and turned
                // around, and initActor gets 1 when the other entry lies to its right, 0
                // otherwise; if not, the other entry is knocked out and scored.
                if (this.sprites[m][0] == 1)
                {
                  if (this.sprites[n][0] != 1)
                  {
                    this.level += 1;
                    if (this.sprites[n][8] > 120)
                    {
                      this.sprites[m][5] = 1;
                      toggleDirection(m);
                      if (this.sprites[n][1] > this.sprites[m][1]) {
                        initActor(n, 1);
                      } else {
                        initActor(n, 0);
                      }
                    }
                    else
                    {
                      this.sprites[n][5] = this.frameCounts[this.sprites[n][0]];
                      this.score += 100;
                      if ((this.score - this.lastScoreMilestone) / 30000 > 0)
                      {
                        this.lastScoreMilestone = (this.score - this.score % 30000);
                        this.lives += 1;
                      }
                      this.sprites[n][3] = Math.abs(this.random.nextInt() % 2);
                      this.sprites[n][6] = 0;
                      this.sprites[n][8] = 0;
                    }
                  }
                }
                else if (this.sprites[n][0] == 1)
                {
                  // Mirror of the branch above with the roles of m and n swapped, so initActor(m,
                  // 0) here matches initActor(n, 1) there when m lies left of n.
                  this.level += 1;
                  if (this.sprites[m][8] > 120)
                  {
                    this.sprites[n][5] = 1;
                    toggleDirection(n);
                    if (this.sprites[n][1] > this.sprites[m][1]) {
                      initActor(m, 0);
                    } else {
                      initActor(m, 1);
                    }
                  }
                  else
                  {
                    this.sprites[m][5] = this.frameCounts[this.sprites[m][0]];
                    this.score += 100;
                    if ((this.score - this.lastScoreMilestone) / 30000 > 0)
                    {
                      this.lastScoreMilestone = (this.score - this.score % 30000);
                      this.lives += 1;
                    }
                    this.sprites[m][3] = Math.abs(this.random.nextInt() % 2);
                    this.sprites[m][6] = 0;
                    this.sprites[m][8] = 0;
                  }
                }
                else
                {
                  // Type 13 is never bumped. Otherwise an entry in state 0 is bumped when its
                  // partner's [8] is below 120.
                  if ((this.sprites[m][0] != 13) && (this.sprites[n][0] != 13))
                  {
                    if ((this.sprites[m][5] == 0) && (this.sprites[n][8] < 120))
                    {
                      this.sprites[m][5] = this.enemySpeeds[this.sprites[m][0]];
                      this.sprites[m][6] = 0;
                      this.sprites[m][9] = 4;
                      if (this.sprites[m][1] >> 8 > this.sprites[n][1] >> 8) {
                        // Knockback is ((15 - gap) >> 1) + 1 whole pixels away from the partner;
                        // for a 5-pixel gap that is (10 >> 1) + 1 = 6 pixels, stored as 1536.
                        moveRight(m, (15 - (this.sprites[m][1] - this.sprites[n][1] >> 8) >> 1) + 1 << 8);
                      } else {
                        moveLeft(m, (15 - (this.sprites[n][1] - this.sprites[m][1] >> 8) >> 1) + 1 << 8);
                      }
                    }
                    if ((this.sprites[n][5] == 0) && (this.sprites[m][8] < 120))
                    {
                      this.sprites[n][5] = this.enemySpeeds[this.sprites[n][0]];
                      this.sprites[n][6] = 0;
                      this.sprites[n][9] = 4;
                      if (this.sprites[m][1] >> 8 > this.sprites[n][1] >> 8) {
                        moveLeft(n, (15 - (this.sprites[m][1] - this.sprites[n][1] >> 8) >> 1) + 1 << 8);
                      } else {
                        moveRight(n, (15 - (this.sprites[n][1] - this.sprites[m][1] >> 8) >> 1) + 1 << 8);
                      }
                    }
                  }
                  // Separation applies when both [8] values exceed 120, or when both are at most 0
                  // and neither entry is of type 10, 11 or 13.
                  if (((this.sprites[m][8] > 120) && (this.sprites[n][8] > 120)) || ((this.sprites[m][8] <= 0) && (this.sprites[n][8] <= 0) && 
                    (this.sprites[m][0] != 10) && (this.sprites[n][0] != 10) && (this.sprites[m][0] != 13) && (this.sprites[n][0] != 13) && 
                    (this.sprites[m][0] != 11) && (this.sprites[n][0] != 11)))
                  {
                    // A type 12 entry in state 7 or a type 6 entry in state 3 exempts the whole
                    // pair from being pushed apart.
                    if (((this.sprites[m][0] != 12) || (this.sprites[m][5] != 7)) && ((this.sprites[n][0] != 12) || (this.sprites[n][5] != 7)) && 
                      ((this.sprites[m][0] != 6) || (this.sprites[m][5] != 3)) && ((this.sprites[n][0] != 6) || (this.sprites[n][5] != 3)))
                    {
                      // push the two overlapping sprites apart, keeping them on screen
                      int pushDistance = Math.abs(15 - (Math.abs(this.sprites[m][1] - this.sprites[n][1]) >> 8)) + 1 >> 1;
                      // Each entry moves half the shortfall from a 15-pixel spacing, rounded up;
                      // for a 9-pixel gap, (6 + 1) >> 1 = 3 pixels each, giving 15 pixels.
                      if (this.sprites[m][1] < this.sprites[n][1])
                      {
                        this.sprites[n][1] += (pushDistance << 8);
                        // The right-hand entry is clamped so that x plus its frame width stays
                        // within 176 pixels, and the left-hand entry is clamped at 0.
                        if ((this.sprites[n][1] >> 8) + this.frameData[this.sprites[n][0]][this.sprites[n][5]][this.sprites[n][6]][2] >= 176) {
                          this.sprites[n][1] = (176 - this.frameData[this.sprites[n][0]][this.sprites[n][5]][this.sprites[n][6]][2] << 8);
                        }
                        this.sprites[m][1] -= (pushDistance << 8);
                        if (this.sprites[m][1] < 0) {
                          this.sprites[m][1] = 0;
                        }
                      }
                      else
                      {
                        this.sprites[m][1] += (pushDistance << 8);
                        if ((this.sprites[m][1] >> 8) + this.frameData[this.sprites[m][0]][this.sprites[m][5]][this.sprites[m][6]][2] >= 176) {
                          this.sprites[m][1] = (176 - this.frameData[this.sprites[m][0]][this.sprites[m][5]][this.sprites[m][6]][2] << 8);
                        }
                        this.sprites[n][1] -= (pushDistance << 8);
                        if (this.sprites[n][1] < 0) {
                          this.sprites[n][1] = 0;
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
  }
}
