import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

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
  
  public int[] flags = new int[8];
  public int[][] shots = new int[10][5];
  public int[][] effects = new int[15][4];
  public int[][] itemTable = new int[10][6];
  
  public int[] comboFlags = new int[4];
  public int comboCount;
  public int hoverIndex = -1;
  public int lastScoreMilestone = 0;
  public int fadeStep;
  public int delay;
  public byte[][][][] frameData = new byte[15][][][];
  
  /**
   * Per type, a state at or above this count marks an actor whose animation has finished.
   */
  public byte[] frameCounts = {
    0, 3, 4, 8, 8, 7, 5, 7, 10, 10, 
    3, 4, 8, 4, 1 };
  
  public byte[] enemySpeeds = {
    0, 0, 2, 6, 6, 5, 4, 5, 5, 6, 
    0, 0, 4, 0, 0 };
  
  public Random random = new Random();
  public long startTime;
  
  public String[] imageFileNames = {
    "", "", "", "/01.png", "/02.png", "/03.png", "/04.png", "/03.png", "/05.png", "/02.png", 
    "/06.png", "/07.png", "/08.png", "/09.png", "/10.png", "/11.png", "/12.png" };
  public SnowBros game;
  
  public void loadStaticImages()
  {
    System.out.println("loadStaticImage");
    // Loads once. Later calls return at once while spriteImages is set.
    if (this.spriteImages != null) {
      return;
    }
    System.gc();
    
    this.spriteImages = new Image[7];
    
    Object unused = null;
    
    try
    {
      String[] paths = { "/snowbros.png", "/item.png", "/pumpkin.png", "/system.png", "/stagen.png", "/pop.png" };
      for (int m = 0; m < paths.length; m++)
      {
        System.out.println(paths[m]);
        this.spriteImages[m] = Image.createImage(paths[m]);
        // Collects garbage after each image to keep the heap low between large loads.
        System.gc();
      }
      // 32 pixel high backdrop: colour bands, random specks, then a row of random ground pieces
      this.spriteImages[6] = Image.createImage(this.screenWidth, 32);
      Graphics graphics = this.spriteImages[6].getGraphics();
      
      int[] colors = { 516, 2576, 4123, 6184, 8503, 10050, 11853, 13657 };
      for (int m = 0; m < colors.length; m++)
      {
        graphics.setColor(colors[m]);
        graphics.fillRect(0, m * 4, this.screenWidth, 4);
      }
      int n = 0;
      while (n < 20)
      {
        // A sign test on nextInt splits the specks roughly evenly between the two sizes.
        if (this.random.nextInt() > 0) {
          // Java's % can be negative, so abs keeps the speck inside 0..width-1 and 0..31.
          drawSprite(graphics, this.spriteImages[3], Math.abs(this.random.nextInt() % this.screenWidth), Math.abs(this.random.nextInt() % 32), 88, 19, 5, 5, false);
        } else {
          drawSprite(graphics, this.spriteImages[3], Math.abs(this.random.nextInt() % this.screenWidth), Math.abs(this.random.nextInt() % 32), 89, 26, 3, 3, false);
        }
        n++;
      }
      int[][] groundPieces = { { 40, 0, 18, 4 }, { 40, 4, 32, 5 }, { 59, 0, 17, 4 } };
      int m;
      // Each step advances by the width of the piece just drawn, so pieces meet edge to edge. The
      // last piece may run past the right edge and is clipped.
      for (int k = 0; k < this.screenWidth; k += groundPieces[m][2])
      {
        m = Math.abs(this.random.nextInt() % 3);
        drawSprite(graphics, this.spriteImages[3], k, 32 - groundPieces[m][3], groundPieces[m][0], groundPieces[m][1], groundPieces[m][2], groundPieces[m][3], false);
      }
    }
    catch (Exception exception)
    {
      System.out.println("load static image" + exception);
      exception.printStackTrace();
    }
  }
  
  public void loadImages(String[] paths)
  {
    this.digits = null;
    System.gc();
    this.digits = new Image[paths.length];
    try
    {
      for (int i = 0; i < paths.length; i++) {
        // A failing path stops the loop, and the remaining entries stay null.
        this.digits[i] = Image.createImage(paths[i]);
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }
  
  public void loadStageImages()
  {
    // Drops the previous digit and tile images before collecting, so their memory can be freed
    // before the stage images load.
    if (this.digits != null) {
      for (int i = 0; i < this.digits.length; i++) {
        this.digits[i] = null;
      }
    }
    if (this.tileImages != null) {
      for (int i = 0; i < this.tileImages.length; i++) {
        this.tileImages[i] = null;
      }
    }
    this.tileImages = new Image[this.spawnGroups[this.level2].length];
    System.gc();
    try
    {
      for (int i = 0; i < this.spawnGroups[this.level2].length; i++) {
        // File chosen by the monster id in the spawn group. A failed load silently leaves the
        // remaining entries null.
        this.tileImages[i] = Image.createImage(this.imageFileNames[this.spawnGroups[this.level2][i]]);
      }
    }
    catch (Exception e) {}
  }
  
  public void loadMonsterFrames()
  {
    // Only types 3 and up are reloaded per stage. Slots 0 to 2 keep their frames.
    for (int i = 3; i < this.frameData.length; i++) {
      if (this.frameData[i] != null) {
        this.frameData[i] = ((byte[][][])null);
      }
    }
    System.gc();
    // byte size of each monster's block in the file, used to skip monsters the stage does not use
    short[] blockSizes = { 75, 111, 70, 43, 110, 154, 161, 44, 42, 91, 51, 15 };
    
    int j = 0;
    
    Object unused = null;
    try
    {
      DataInputStream stream = new DataInputStream(Class.forName("SnowBros").getResourceAsStream("monstermartix.bin"));
      for (int k = 0; k < blockSizes.length; k++)
      {
        int i;
        // Looks for monster type k + 3 in this stage's spawn group. Block k of the file belongs to
        // type k + 3.
        for (i = 0; (i < this.spawnGroups[this.level2].length) && (k != this.spawnGroups[this.level2][i] - 3); i++) {}
        if (i == this.spawnGroups[this.level2].length)
        {
          // blockSizes must equal each block's exact byte length. A wrong size misaligns every
          // later monster read from the same stream.
          stream.skip(blockSizes[k]);
        }
        else
        {
          // Block layout: a state count, then for each state a frame count followed by 4 bytes per
          // frame. In updateSprites, bytes 2 and 3 are used as the frame's width and height.
          byte count = stream.readByte();
          this.frameData[(k + 3)] = new byte[count][][];
          for (i = 0; i < this.frameData[(k + 3)].length; i++)
          {
            count = stream.readByte();
            this.frameData[(k + 3)][i] = new byte[count][];
            for (int m = 0; m < this.frameData[(k + 3)][i].length; m++)
            {
              this.frameData[(k + 3)][i][m] = new byte[4];
              this.frameData[(k + 3)][i][m][0] = stream.readByte();
              this.frameData[(k + 3)][i][m][1] = stream.readByte();
              this.frameData[(k + 3)][i][m][2] = stream.readByte();
              this.frameData[(k + 3)][i][m][3] = stream.readByte();
            }
          }
          j++;
          // Reading stops once as many blocks have been loaded as the group has entries, so the
          // rest of the file is never read.
          if (j >= this.spawnGroups[this.level2].length) {
            break;
          }
        }
      }
      stream.close();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    if (this.level2 == 18) {
      // Stage 18 replaces whatever was loaded for type 14 with these fixed frames.
      this.frameData[14] = new byte[][][] { { { 46, 46, 15, 13 }, { 0, 36, 16, 15 } }, { { 17, 51, 9, 8 } } };
    }
  }
  
  public void initStage()
  {
    if (this.level2 == 6)
    {
      this.sprites = new int[6][12];
      this.bossState = new int[11];
    }
    else if (this.level2 == 13)
    {
      this.sprites = new int[9][12];
      this.bonusObjects = new int[2][7];
    }
    else if (this.level2 == 18)
    {
      this.sprites = new int[14][12];
      this.bossSlots = new int[2][6];
    }
    else
    {
      this.sprites = new int[this.stageLayouts[this.level2].length + 1][12];
    }
    this.sprites[0][0] = 0;
    this.sprites[0][5] = 0;
    
    this.sprites[0][3] = 0;
    // Player starts at x = screenWidth / 2 in 8.8: 176 << 7 = 22528 = 88 px.
    this.sprites[0][1] = (this.screenWidth << 7);
    // 41728 = 163 << 8, so y is 163 px.
    this.sprites[0][2] = 41728;
    
    this.flags[4] = -1;
    this.flags[5] = -1;
    
    this.comboFlags[3] = this.comboFlags[2];
    if (this.level2 == 6)
    {
      for (int i = 1; i < this.sprites.length; i++) {
        this.sprites[i][0] = -1;
      }
      this.bossState[0] = -1;
    }
    else if (this.level2 == 13)
    {
      for (int i = 1; i < this.sprites.length; i++) {
        this.sprites[i][0] = -1;
      }
      this.bonusObjects[0][0] = 0;
      // 1280 = 5 px and 34560 (line 274) = 135 px in 8.8.
      this.bonusObjects[0][1] = 1280;
      this.bonusObjects[0][2] = 0;
      this.bonusObjects[0][3] = 1;
      this.bonusObjects[0][5] = 150;
      
      this.bonusObjects[1][0] = 0;
      this.bonusObjects[1][1] = 34560;
      this.bonusObjects[1][2] = 0;
      this.bonusObjects[1][3] = 0;
      this.bonusObjects[1][5] = 50;
      this.bonusTimer = 30;
    }
    else if (this.level2 == 18)
    {
      for (int i = 1; i < this.sprites.length; i++) {
        this.sprites[i][0] = -1;
      }
      this.bossSlots[0][4] = -24;
      this.bossSlots[0][2] = 3;
      this.bossSlots[0][3] = 0;
      
      this.bossSlots[1][2] = 3;
      this.bossSlots[1][3] = 50;
      this.bonusTimer = 30;
    }
    else
    {
      this.bonusTimer = 30;
      for (int i = 1; i < this.sprites.length; i++)
      {
        this.sprites[i][0] = this.stageLayouts[this.level2][(i - 1)][0];
        this.sprites[i][1] = (this.stageLayouts[this.level2][(i - 1)][1] << 8);
        // Layout actors start at y 0 in state 2 and fall to their landing height. Type 10 is
        // placed directly at it in state 0.
        this.sprites[i][2] = 0;
        this.sprites[i][3] = this.stageLayouts[this.level2][(i - 1)][3];
        this.sprites[i][4] = this.stageLayouts[this.level2][(i - 1)][4];
        this.sprites[i][5] = 2;
        this.sprites[i][6] = 0;
        if (this.sprites[i][0] == 4)
        {
          // For type 4 this stores the landing height in whole pixels, not 8.8.
          this.sprites[i][10] = (this.stageLayouts[this.level2][(i - 1)][2] + 32);
          this.sprites[i][11] = 0;
        }
        else if (this.sprites[i][0] == 7)
        {
          this.sprites[i][10] = -1;
          this.sprites[i][11] = -1;
        }
        else if (this.sprites[i][0] == 10)
        {
          this.sprites[i][10] = 40;
          this.sprites[i][11] = 100;
          this.sprites[i][5] = 0;
          this.sprites[i][6] = 0;
          this.sprites[i][2] = (this.stageLayouts[this.level2][(i - 1)][2] + 32 << 8);
          this.sprites[i][7] = 500;
        }
        else
        {
          this.sprites[i][10] = -1;
          this.sprites[i][11] = -1;
        }
      }
      this.bonusTimers[3] = -1;
      this.bonusTimers[6] = 60;
    }
    // A -1 in column 0 marks a free slot. Effect spawning searches for it.
    for (int i = 0; i < this.effects.length; i++) {
      this.effects[i][0] = -1;
    }
    for (int i = 0; i < this.itemTable.length; i++) {
      this.itemTable[i][0] = -1;
    }
    for (int i = 0; i < this.shots.length; i++)
    {
      this.shots[i][0] = -1;
      this.shots[i][1] = -1;
    }
  }
  
  public void drawSprite(Graphics graphics, Image image, int x, int y, int srcX, int srcY, int width, int height, boolean flip)
  {
    if (flip)
    {
      DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
      // The clip limits drawing to the width by height box at x, y, so only the chosen part of the
      // sheet shows. The clip is left in place afterwards, so callers that draw full images must
      // reset it.
      graphics.setClip(x, y, width, height);
      graphics.clipRect(x, y, width, height);
      // Mirrored draw: the sheet is flipped as a whole, so the sub-rectangle's left edge moves to
      // imageWidth - srcX - width. Shifting by -imageWidth + srcX + width lands it at x. For
      // example, a 100 px sheet with srcX 10 and width 20 is drawn at x - 70, and the mirrored
      // columns 70..89 then fall on x..x+19. 8192 is the DirectGraphics horizontal flip.
      directGraphics.drawImage(image, x - image.getWidth() + srcX + width, y - srcY, 0, 8192);
    }
    else
    {
      graphics.setClip(x, y, width, height);
      graphics.clipRect(x, y, width, height);
      graphics.drawImage(image, x - srcX, y - srcY, 0);
    }
  }
  
  public void checkStageClear()
  {
    for (int m = 1; m < this.sprites.length; m++) {
      if ((this.sprites[m][0] > 2) && (this.sprites[m][0] != 10)) {
        switch (this.sprites[m][5])
        {
        case 2: 
          // Falling actors drop 1000 units, about 3.9 px, per call, and snap to the landing
          // height.
          this.sprites[m][2] += 1000;
          // Precedence makes this (layoutY + 32) << 8, the landing height in 8.8. For example,
          // layout y 100 gives 132 px, or 33792.
          if (this.sprites[m][2] >= this.stageLayouts[this.level2][(m - 1)][2] + 32 << 8)
          {
            this.sprites[m][2] = (this.stageLayouts[this.level2][(m - 1)][2] + 32 << 8);
            this.sprites[m][5] = 0;
          }
          break;
        }
      }
    }
    int m;
    // Indexes stageLayouts by row, so it depends on sprites having one row per layout entry plus
    // the player, as initStage builds for non-special stages. State 8 starts only once every row
    // has reached its landing height.
    for (m = 1; (m < this.sprites.length) && (this.sprites[m][2] >= this.stageLayouts[this.level2][(m - 1)][2] + 32 << 8); m++) {}
    if (m == this.sprites.length)
    {
      this.gameState = 8;
      startMusic();
      this.startTime = System.currentTimeMillis();
    }
  }
  
  public void updateSprites()
  {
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
          switch (this.sprites[m][5])
          {
          case 0: 
            // Arc: [7] is added to y and drops by 20 each tick until it is no longer above -[10].
            // After that the actor rises a steady 250 units per tick.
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
            // bossSlots is only allocated for stage 18, so type 14 actors rely on that stage's
            // setup.
            if (this.sprites[m][2] >> 8 < 32 + this.bossSlots[0][4] + 82)
            {
              this.sprites[m][5] = 1;
              this.sprites[m][9] = 4;
            }
            break;
          case 1: 
            // Waits 4 ticks after the arc, then [11] decides the outcome.
            this.sprites[m][9] -= 1;
            if (this.sprites[m][9] > 0) {
              break;
            }
            if ((this.sprites[m][11] == 0) || (this.sprites[m][11] == 1) || (this.sprites[m][11] == 2))
            {
              // If no effect slot is free, the actor stays alive and tries again on the next tick
              // because [9] stays at or below 0.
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
              // Returning ends the whole update pass for this tick, so later actors are not
              // updated.
              return;
            }
            else if (this.sprites[m][11] == 4)
            {
              // The type 5 enemy appears 7 px right (1792) and 15 px up (3840) from this actor.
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
          if ((this.sprites[m][0] != -1) && (this.sprites[m][5] >= this.frameCounts[this.sprites[m][0]])) {
            continue;
          }
          break;
        default: 
          break;
        }
        // The player's state 5 ends only when canStand holds for the actor recorded in flags[4].
        // The next state comes from flags[0] and flags[1].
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
        // Actor y is its foot line. Its box is 15x15 above it, and the player's box is 22x21
        // starting 22 px above the player's feet.
        if (((this.sprites[0][5] == 11) || (this.sprites[0][5] == 12)) && 
          (overlaps(this.sprites[m][1] >> 8, (this.sprites[m][2] >> 8) - 15, 15, 15, this.sprites[0][1] >> 8, (this.sprites[0][2] >> 8) - 22, 22, 21)))
        {
          if ((this.sprites[m][0] == -1) || (this.sprites[m][5] >= this.frameCounts[this.sprites[m][0]])) {
            continue;
          }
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
          if (this.sprites[m][0] != 1) {
            this.sprites[m][5] = this.frameCounts[this.sprites[m][0]];
          }
          if (this.sprites[m][0] == 2)
          {
            this.sprites[m][7] = 512;
            this.comboCount += 1;
            // Every fifth type 2 hit gives a life and restarts the count.
            if (this.comboCount == 5)
            {
              this.lives += 1;
              this.comboCount = 0;
            }
          }
          else
          {
            this.score += 100;
            // One life per 30000 crossed. For example, score 29950 becomes 30050, 30050 / 30000 =
            // 1, the milestone moves to 30000, and a life is added. With steps of 100, at most one
            // boundary is crossed per hit.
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
        if (this.sprites[m][0] != 10) {
          // Each pair is tested once because n starts after m.
          for (int n = m + 1; n < this.sprites.length; n++) {
            if ((this.sprites[n][0] >= 0) && (this.sprites[m][0] >= 0) && (
              (this.sprites[n][0] == -1) || (this.sprites[n][5] < this.frameCounts[this.sprites[n][0]])) && (this.sprites[n][0] != 10))
            {
              // Centres a 6 px wide, 15 px high box in the current frame. A 16 px wide frame gives
              // an offset of (16 - 6) >> 1 = 5.
              int i1 = this.frameData[this.sprites[m][0]][this.sprites[m][5]][this.sprites[m][6]][2] - 6 >> 1;
              int i2 = this.frameData[this.sprites[m][0]][this.sprites[m][5]][this.sprites[m][6]][3] - 6 >> 1;
              int i3 = this.frameData[this.sprites[n][0]][this.sprites[n][5]][this.sprites[n][6]][2] - 6 >> 1;
              int i4 = this.frameData[this.sprites[n][0]][this.sprites[n][5]][this.sprites[n][6]][3] - 6 >> 1;
              if (overlaps((this.sprites[m][1] >> 8) + i1, (this.sprites[m][2] >> 8) + i2, 6, 15, (this.sprites[n][1] >> 8) + i3, (this.sprites[n][2] >> 8) + i4, 6, 15)) {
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
                  if ((this.sprites[m][0] != 13) && (this.sprites[n][0] != 13))
                  {
                    if ((this.sprites[m][5] == 0) && (this.sprites[n][8] < 120))
                    {
                      // The state is set from enemySpeeds for this type. The actor is then nudged
                      // away by half the overlap plus 1 px. For example, 10 px apart gives ((15 -
                      // 10) >> 1) + 1 = 3 px.
                      this.sprites[m][5] = this.enemySpeeds[this.sprites[m][0]];
                      this.sprites[m][6] = 0;
                      this.sprites[m][9] = 4;
                      if (this.sprites[m][1] >> 8 > this.sprites[n][1] >> 8) {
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
                  if (((this.sprites[m][8] > 120) && (this.sprites[n][8] > 120)) || ((this.sprites[m][8] <= 0) && (this.sprites[n][8] <= 0) && 
                    (this.sprites[m][0] != 10) && (this.sprites[n][0] != 10) && (this.sprites[m][0] != 13) && (this.sprites[n][0] != 13) && 
                    (this.sprites[m][0] != 11) && (this.sprites[n][0] != 11)))
                  {
                    if (((this.sprites[m][0] != 12) || (this.sprites[m][5] != 7)) && ((this.sprites[n][0] != 12) || (this.sprites[n][5] != 7)) && 
                      ((this.sprites[m][0] != 6) || (this.sprites[m][5] != 3)) && ((this.sprites[n][0] != 6) || (this.sprites[n][5] != 3)))
                    {
                      // push the two overlapping sprites apart, keeping them on screen
                      int i5 = Math.abs(15 - (Math.abs(this.sprites[m][1] - this.sprites[n][1]) >> 8)) + 1 >> 1;
                      if (this.sprites[m][1] < this.sprites[n][1])
                      {
                        this.sprites[n][1] += (i5 << 8);
                        if ((this.sprites[n][1] >> 8) + this.frameData[this.sprites[n][0]][this.sprites[n][5]][this.sprites[n][6]][2] >= 176) {
                          this.sprites[n][1] = (176 - this.frameData[this.sprites[n][0]][this.sprites[n][5]][this.sprites[n][6]][2] << 8);
                        }
                        this.sprites[m][1] -= (i5 << 8);
                        if (this.sprites[m][1] < 0) {
                          this.sprites[m][1] = 0;
                        }
                      }
                      else
                      {
                        this.sprites[m][1] += (i5 << 8);
                        if ((this.sprites[m][1] >> 8) + this.frameData[this.sprites[m][0]][this.sprites[m][5]][this.sprites[m][6]][2] >= 176) {
                          this.sprites[m][1] = (176 - this.frameData[this.sprites[m][0]][this.sprites[m][5]][this.sprites[m][6]][2] << 8);
                        }
                        this.sprites[n][1] -= (i5 << 8);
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
