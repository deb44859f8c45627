/*
 * Paints the game's logical 176x208 screen centred on the device canvas, choosing what to draw
 * from gameState. Painting also moves the game forward: most states change counters, flags and the
 * records in sprites as they draw, and some set gameState themselves (splash to menu after two
 * seconds, state 9 to state 8). The play states 8 to 12 and 15 call the same update and draw
 * helpers, in different orders and with different extra layers. After the switch, the margins
 * around the centred area are filled black and any pendingText is drawn on top.
 */
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends FullCanvas
  implements Runnable
{

  public SnowBros game;
  public boolean running = true;
  public Random random = new Random();
  public Image[] spriteImages;
  public Image background;
  public Image[] tileImages;
  public Image[] enemySprites;
  public Image[] digits;
  /**
   * Logical screen size; paint centres this area on the device and clips to it.
   */
  public int screenWidth = 176;
  public int screenHeight = 208;
  /**
   * Its use depends on the state: an index into menuRects (0 to 5) in state 2, a two-way choice in
   * state 3, the highlighted row in state 5, and a blink counter from 0 to 9 in state 13.
   */
  public int counter;
  public int score;
  /**
   * Shown as level + 1 in the level banner.
   */
  public int level; // 当前关卡索引（从0开始）
  public int stage;
  /**
   * Integer records whose layout depends on the state. In state 2, [0] is the flake kind and [1],
   * [2] are x and y. In state 14, a row is a particle of x, y, dx, dy and colour, with positions
   * in 1/256 px. In the play states, row 0 is the player actor.
   */
  public int[][] sprites;
  /**
   * Becomes sprites when state 9 ends, after its row 0 is replaced by the current actor row.
   */
  public int[][] spawnTable;
  /**
   * Starts at -1, which matches no case, so only the black margins are painted.
   */
  public int gameState = -1;
  /**
   * Height of the black band in the level banner (state 6).
   */
  public int fadeStep;
  public boolean dialogVisible;
  public boolean fadeComplete;
  public long startTime;
  public long elapsedTime;
  /**
   * flags[0] is the x position of the walking pair on the menu screen. It counts down from
   * screenWidth and wraps.
   */
  public int[] flags = new int[8];
  public int lastGameStatus = -1;
  public int delay;
  public boolean[] soundFlags;
  public Vector menuItems;
  public int fallTimer;
  public boolean gameOver2;
  public int bonusTimer;
  /**
   * Only index 6 is used here: a once-per-second countdown in state 8.
   */
  public int[] bonusTimers = new int[11];
  /**
   * Indexed as [set][animation][frame] and then four values that are passed to drawSprite after
   * the position.
   */
  public byte[][][][] frameData = new byte[15][][][];
  /**
   * When not null, drawn over a black band across the top of the device screen, outside the
   * centred area.
   */
  public static String pendingText = null;
  public int comboCount;
  /**
   * Row of the high-score table that blinks; -1 matches no row.
   */
  public int hoverIndex = -1;
  public int[] highScores = new int[5];
  /**
   * Vertical scroll offset for the help text in state 4.
   */
  public int frameCount;

  public void paint(Graphics graphics)
  {
    // Subtraction binds tighter than >>, so this is (getWidth() - 176) / 2. For example, a 240x320
    // canvas gives offsetX 32 and offsetY 56.
    int offsetX = getWidth() - screenWidth >> 1;
    int offsetY = getHeight() - screenHeight >> 1;
    graphics.translate(offsetX, offsetY);
    switch (gameState)
    {
    case 1: // 启动画面
      graphics.setColor(0xFFFFFF);
      graphics.fillRect(0, 0, screenWidth, screenHeight);
      // 绘制启动图案
      drawSprite(graphics, digits[0], 32, 115, 48, 116, 70, 11, false);
      drawSprite(graphics, digits[0], 107, 97, 48, 79, 45, 37, false);
      drawSprite(graphics, digits[0], 51, 130, 48, 127, 74, 13, false);
      drawSprite(graphics, digits[0], 25, 44, 0, 80, 48, 51, false);
      // 两秒后加载标题图和背景
      if (2000L < System.currentTimeMillis() - startTime)
      {
        loadImages(new String[] { "/title.png", "/titleback.png" });
        gameState = 2;
        flags[0] = 1;
        flags[1] = 0;
        counter = 0;
        // Reused as 30 snowflake rows of 12 ints; the menu reads only the first three.
        sprites = new int[30][12];
        for (int i = 0; i < sprites.length; i += 1)
        {
          // nextInt() % n can be negative, so abs keeps x in 0..175 and y in 0..207. Kind is 0 or
          // 1.
          sprites[i][1] = Math.abs(random.nextInt() % screenWidth);
          sprites[i][2] = Math.abs(random.nextInt() % screenHeight);
          sprites[i][0] = Math.abs(random.nextInt() % 2);

        }
      }
      break;
    case 2: // 游戏菜单
    {
      delay = 2;
      graphics.setColor(0);
      graphics.fillRect(0, 0, screenWidth, screenHeight);
      graphics.setColor(0xFFFFFF);
      graphics.drawImage(digits[1], 0, 120, 0);
      for (int i = 0; i < sprites.length; i += 1)
      {
        // Kind 0 draws the 6x6 flake and kind 1 the 3x3 flake.
        if (sprites[i][0] == 0)
          drawSprite(graphics, digits[0], sprites[i][1], sprites[i][2], 147, 68, 6, 6, false);
        else
          drawSprite(graphics, digits[0], sprites[i][1], sprites[i][2], 148, 76, 3, 3, false);

        // Each paint, x drifts by -1, 0 or +1 and y moves down by 0 or 1.
        sprites[i][1] = sprites[i][1] + (random.nextInt() % 2);
        sprites[i][2] = sprites[i][2] + Math.abs(random.nextInt() % 2);
        // Once y passes 176, the flake restarts at y 0 with a new random x.
        if (sprites[i][2] > screenWidth)
        {
          sprites[i][1] = Math.abs(random.nextInt() % screenWidth);
          sprites[i][2] = 0;

        }
      }
      drawSprite(graphics, digits[0], 45, 147, 116, 0, 9, 10, false);
      drawSprite(graphics, digits[0], 122, 147, 116, 0, 9, 10, true);
      drawSprite(graphics, digits[0], 45, 23, 0, 67, 75, 65, false);
      drawSprite(graphics, digits[0], 35, 65, 74, 107, 85, 21, false);
      drawSprite(graphics, digits[0], 29, 27, 0, 0, 27, 28, false);
      drawSprite(graphics, digits[0], 59, 13, 28, 0, 26, 25, false);
      drawSprite(graphics, digits[0], 92, 44, 129, 0, 26, 26, false);
      drawSprite(graphics, digits[0], 120, 36, 127, 27, 27, 27, false);
      drawSprite(graphics, digits[0], 121, 68, 0, 48, 26, 8, false);
      drawSprite(graphics, digits[0], 8, 200, 26, 48, 35, 7, false);
      drawSprite(graphics, digits[0], 53, 199, 0, 60, 114, 7, false);
      // Each row gives two source values and then width and height. The chosen entry is centred on
      // (87, 152): a 62x20 entry lands at (56, 142). counter must stay within 0..5.
      int[][] menuRects = { { 54, 0, 62, 20 }, { 75, 86, 62, 20 }, { 0, 28, 62, 20 }, { 74, 67, 62, 20 }, { 62, 19, 62, 20 }, { 61, 40, 62, 20 } };
      drawSprite(graphics, digits[0], 87 - (menuRects[counter][2] >> 1), 152 - (menuRects[counter][3] >> 1),
                 menuRects[counter][0], menuRects[counter][1], menuRects[counter][2], menuRects[counter][3], false);
      // flags[0] % 8 steps through eight frames of frameData[0][5]. The second figure is drawn one
      // frame width to the left, so it follows the first.
      drawSprite(graphics, spriteImages[0], flags[0], 97, frameData[0][5][flags[0] % 8][0], frameData[0][5][flags[0] % 8][1],
                 frameData[0][5][flags[0] % 8][2], frameData[0][5][flags[0] % 8][3], false);
      drawSprite(graphics, spriteImages[1], flags[0] - frameData[0][5][flags[0] % 2][2], 99,
                 frameData[1][0][flags[0] % 2][0], frameData[1][0][flags[0] % 2][1], frameData[1][0][flags[0] % 2][2], frameData[1][0][flags[0] % 2][3], false);
      // Moves the pair left one pixel per paint; below 0 they reappear at x 176.
      flags[0] -= 1;
      if (flags[0] < 0)
        flags[0] = screenWidth;
      break;
    }
    case 3:
      graphics.setColor(0x000000);
      graphics.fillRect(0, 0, screenWidth, screenHeight);
      graphics.drawImage(background, 0, 32, Graphics.TOP | Graphics.LEFT);
      drawHud(graphics);
      graphics.setClip(0, 0, screenWidth, screenHeight);
      graphics.clipRect(0, 0, screenWidth, screenHeight);
      // counter 0 makes the left box black and the right box white, and any other value does the
      // opposite. The cursor below sits at x 55 or 92.
      if (counter == 0)
      {
        graphics.setColor(0);
        graphics.fillRect(62, 111, 20, 15);
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(99, 111, 20, 15);
      }
      else
      {
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(62, 111, 20, 15);
        graphics.setColor(0);
        graphics.fillRect(99, 111, 20, 15);

      }
      graphics.setClip(0, 0, screenWidth, screenHeight);
      graphics.clipRect(0, 0, screenWidth, screenHeight);
      graphics.drawImage(spriteImages[5], 47, 71, Graphics.TOP | Graphics.LEFT);
      drawSprite(graphics, spriteImages[1], 55 + 37 * counter, 116, 44, 89, 8, 8, false);
      break;
    case 4:
      if (gameOver2)
        update();

      // Without help text nothing is drawn in this state, not even the border.
      if (helpText == null)
        break;
      graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
      graphics.setColor(0x000000);
      graphics.fillRect(0, 0, screenWidth, screenHeight);
      graphics.setColor(0xFFFFFF);
      // Indents the text block 15 px; this is undone before the border is drawn.
      graphics.translate(15, 0);
      // Each line is 14 px tall at y = frameCount + i * 14. A "line" entry draws a rule through
      // the middle of its slot.
      for (int i = 0; i < helpText.length; i += 1)
      {
        if (helpText[i].equals("line"))
        {
          graphics.drawLine(0, frameCount + i * 14 + 7, screenWidth, frameCount + i * 14 + 7);
          continue;
        }
        System.out.println(helpText[i]);
        // "<itemN>text" takes N from between index 5 and '>', so "<item3>Bomb" uses frameRects[3]
        // with an icon from spriteImages[1]. The text starts 5 px to the right of the icon's
        // width. A non-numeric N makes parseInt throw NumberFormatException.
        if (helpText[i].startsWith("<item"))
        {
          int rectIndex = Integer.parseInt(helpText[i].substring(5, helpText[i].indexOf(">")));
          System.out.println(rectIndex);
          drawSprite(graphics, spriteImages[1], 2, frameCount + i * 14 + 2, frameRects[rectIndex][0], frameRects[rectIndex][1], frameRects[rectIndex][2], frameRects[rectIndex][3], false);
          // Sets the clip back to the whole logical screen before the label is drawn.
          graphics.setClip(0, 0, screenWidth, screenHeight);
          graphics.clipRect(0, 0, screenWidth, screenHeight);
          graphics.drawString(helpText[i].substring(helpText[i].indexOf(">") + 1), 2 + frameRects[rectIndex][2] + 5,
                              frameCount + i * 14, 0);
          continue;
        }
        // Same as the item form, but N starts at index 4 and the icon comes from spriteImages[3].
        if (helpText[i].startsWith("<sys"))
        {
          int rectIndex = Integer.parseInt(helpText[i].substring(4, helpText[i].indexOf(">")));
          System.out.println(rectIndex);
          drawSprite(graphics, spriteImages[3], 2, frameCount + i * 14 + 2, frameRects[rectIndex][0], frameRects[rectIndex][1], frameRects[rectIndex][2], frameRects[rectIndex][3], false);
          graphics.setClip(0, 0, screenWidth, screenHeight);
          graphics.clipRect(0, 0, screenWidth, screenHeight);
          graphics.drawString(helpText[i].substring(helpText[i].indexOf(">") + 1), 2 + frameRects[rectIndex][2] + 5,
                              frameCount + i * 14, 0);
          continue;
        }
        // Plain lines wholly above or below the view are skipped; icon lines are always drawn.
        if (frameCount + i * 14 <= -14 || frameCount + i * 14 >= screenHeight)
          continue;
        graphics.drawString(helpText[i], 2, frameCount + i * 14, 0);

      }
      graphics.translate(-15, 0);
      // Border: five 39 px pieces from x 10 along the top (y 0) and bottom (y 198), then down the
      // left (x 0) and right (x 166) edges, followed by corner and emblem pieces.
      for (int i = 0; i < 5; i += 1)
      {
        drawSprite(graphics, digits[0], 10 + i * 39, 0, 11, 0, 39, 10, false);
        drawSprite(graphics, digits[0], 10 + i * 39, 198, 11, 0, 39, 10, false);

      }
      for (int i = 0; i < 5; i += 1)
      {
        drawSprite(graphics, digits[0], 0, 10 + i * 39, 0, 11, 10, 39, false);
        drawSprite(graphics, digits[0], 166, 10 + i * 39, 0, 11, 10, 39, false);

      }
      drawSprite(graphics, digits[0], 0, 0, 0, 0, 10, 10, false);
      drawSprite(graphics, digits[0], 166, 0, 0, 0, 10, 10, true);
      drawSprite(graphics, digits[0], 0, 198, 10, 10, 10, 10, false);
      drawSprite(graphics, digits[0], 141, 163, 50, 0, 35, 45, false);
      drawSprite(graphics, digits[0], 0, 0, 20, 10, 17, 17, false);
      drawSprite(graphics, digits[0], 23, 0, 37, 10, 9, 10, false);
      drawSprite(graphics, digits[0], 0, 20, 37, 10, 9, 10, false);
      break;
    case 5:
      graphics.setColor(0);
      graphics.fillRect(0, 0, screenWidth, screenHeight);
      graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
      graphics.setColor(0xFFFFFF);
      // soundFlags is read with the same index as menuItems, so it must be at least as long. Rows
      // are 40 px apart from y 60.
      for (int i = 0; i < menuItems.size(); i += 1)
      {
        if (i == counter)
          graphics.setColor(74, 175, 255);
        else
          graphics.setColor(0xFFFFFF);

        graphics.drawString((String)menuItems.elementAt(i), 40, 60 + i * 40, 0);
        if (soundFlags[i])
          graphics.drawString("开", 115, 60 + i * 40, 0);
        else
          graphics.drawString("关", 115, 60 + i * 40, 0);

      }
      for (int i = 0; i < 5; i += 1)
      {
        drawSprite(graphics, digits[0], 10 + i * 39, 0, 11, 0, 39, 10, false);
        drawSprite(graphics, digits[0], 10 + i * 39, 198, 11, 0, 39, 10, false);

      }
      for (int i = 0; i < 5; i += 1)
      {
        drawSprite(graphics, digits[0], 0, 10 + i * 39, 0, 11, 10, 39, false);
        drawSprite(graphics, digits[0], 166, 10 + i * 39, 0, 11, 10, 39, false);

      }
      drawSprite(graphics, digits[0], 0, 0, 0, 0, 10, 10, false);
      drawSprite(graphics, digits[0], 166, 0, 0, 0, 10, 10, true);
      drawSprite(graphics, digits[0], 0, 198, 10, 10, 10, 10, false);
      drawSprite(graphics, digits[0], 141, 163, 50, 0, 35, 45, false);
      drawSprite(graphics, digits[0], 0, 0, 20, 10, 17, 17, false);
      drawSprite(graphics, digits[0], 23, 0, 37, 10, 9, 10, false);
      drawSprite(graphics, digits[0], 0, 20, 37, 10, 9, 10, false);
      break;
    case 6: // 关卡切换动画
      // When dialogVisible and fadeComplete are both true, the black band grows from the top with
      // the label at fadeStep / 2 - 14. Otherwise the band grows up from the bottom edge.
      if (dialogVisible && fadeComplete)
      {
        graphics.drawImage(background, 0, 32, Graphics.TOP | Graphics.LEFT);
        // Level index 18 adds a mirrored pair of tile pieces at both sides.
        if (level == 18 && dialogVisible)
        {
          drawSprite(graphics, tileImages[1], 0, 111, 0, 47, 33, 55, false);
          drawSprite(graphics, tileImages[1], 143, 111, 0, 47, 33, 55, true);
          graphics.setClip(0, 0, screenWidth, screenHeight);
          graphics.clipRect(0, 0, screenWidth, screenHeight);
        }
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, fadeStep);
        drawSprite(graphics, spriteImages[0], screenWidth >> 1, fadeStep >> 1, frameData[0][14][0][0], frameData[0][14][0][1],
                   frameData[0][14][0][2], frameData[0][14][0][3], false);
        graphics.setColor(0xFF0000);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.clipRect(0, 0, screenWidth, screenHeight);
        drawSprite(graphics, spriteImages[4], 77, (fadeStep >> 1) - 14, 0, 0, 14, 14, false);
        drawNumberAligned(graphics, 92, (fadeStep >> 1) - 14, level + 1, 0);
        // Levels 0 to 8 show one digit, so the suffix goes at x 102; from level 9 ("10") it moves
        // to 112. This break leaves the switch and skips the wide placement.
        if (level < 9)
        {
          drawSprite(graphics, spriteImages[4], 102, (fadeStep >> 1) - 14, 14, 0, 14, 14, false);
          break;
        }
        drawSprite(graphics, spriteImages[4], 112, (fadeStep >> 1) - 14, 14, 0, 14, 14, false);
      }
      else
      {
        graphics.setColor(0);
        graphics.fillRect(0, screenHeight - fadeStep, screenWidth, fadeStep);
        drawSprite(graphics, spriteImages[0], screenWidth >> 1, screenHeight - (fadeStep >> 1), frameData[0][14][0][0], frameData[0][14][0][1],
                   frameData[0][14][0][2], frameData[0][14][0][3], false);
        graphics.setColor(0xFF0000);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.clipRect(0, 0, screenWidth, screenHeight);
        drawSprite(graphics, spriteImages[4], 77, screenHeight - (fadeStep >> 1) - 14, 0, 0, 14, 14, false);
        drawNumberAligned(graphics, 92, screenHeight - (fadeStep >> 1) - 14, level + 1, 0);
        // Same digit-width rule as the top-anchored branch.
        if (level < 9)
        {
          drawSprite(graphics, spriteImages[4], 102, screenHeight - (fadeStep >> 1) - 14, 14, 0, 14, 14, false);
          break;
        }
        drawSprite(graphics, spriteImages[4], 112, screenHeight - (fadeStep >> 1) - 14, 14, 0, 14, 14, false);

      }
      break;
    case 7:
      graphics.setColor(0x000000);
      graphics.fillRect(0, 0, screenWidth, screenHeight);
      graphics.drawImage(background, 0, 32, Graphics.TOP | Graphics.LEFT);
      // The intro state runs update2 and updateIntro before drawing the actors and HUD.
      update2();
      updateIntro();
      drawActors(graphics);
      drawHud(graphics);
      break;
    case 8:
      if (gameOver2)
        update();

      graphics.setColor(0x000000);
      graphics.fillRect(0, 0, screenWidth, screenHeight);
      graphics.drawImage(background, 0, 32, Graphics.TOP | Graphics.LEFT);
      updateAndRender(graphics);
      paintEnemies(graphics);
      drawActors(graphics);
      drawScoreboard(graphics);
      updateLevel();
      update2();
      updateSprites();
      drawHud(graphics);
      // Once more than a second has passed on the clock, startTime is reset and bonusTimers[6]
      // counts down, stopping at 0. The overlay is drawn whenever it is 0.
      if (1000L < System.currentTimeMillis() - startTime)
      {
        startTime = System.currentTimeMillis();
        if (bonusTimers[6] > 0)
          bonusTimers[6] -= 1;

      }
      if (bonusTimers[6] <= 0)
        drawBonusOverlay(graphics);

      break;
    case 9:
      // After 10 s measured from elapsedTime, each actor from row 1 whose [0] is above 1 gets [8]
      // = 0 and [5] = 4. This check runs on every paint from then on.
      if (10000L < System.currentTimeMillis() - elapsedTime)
      {
        for (int i = 1; i < sprites.length; i += 1)
        {
          if (sprites[i][0] <= 0 || sprites[i][0] == 1)
            continue;
          sprites[i][8] = 0;
          sprites[i][5] = 4;

        }
        int index;
        // Finds the first row from 1 with [0] >= 0; the loop has no body.
        for (index = 1; index < sprites.length && sprites[index][0] < 0; index += 1)
          ;
        // If no such row exists, the game returns to state 8 with spawnTable as the active
        // records.
        if (index == sprites.length)
        {
          gameState = 8;
          // Row 0 is shared by reference, so the player record moves over unchanged.
          spawnTable[0] = sprites[0];
          sprites = spawnTable;

        }

      }
      if (gameOver2)
        update();

      graphics.setColor(0x000000);
      graphics.fillRect(0, 0, screenWidth, screenHeight);
      graphics.drawImage(background, 0, 32, Graphics.TOP | Graphics.LEFT);
      updateAndRender(graphics);
      update2();
      updateSprites();
      drawActors(graphics);
      drawHud(graphics);
      break;
    // States 10, 11 and 12 add renderStage, drawEnemies and drawStage respectively. State 12 draws
    // no background image.
    case 10:
      if (gameOver2)
        update();

      graphics.setColor(0x000000);
      graphics.fillRect(0, 0, screenWidth, screenHeight);
      graphics.drawImage(background, 0, 32, Graphics.TOP | Graphics.LEFT);
      updateAndRender(graphics);
      updateSprites();
      renderStage(graphics);
      drawActors(graphics);
      drawHud(graphics);
      update2();
      updateLevel();
      drawScoreboard(graphics);
      break;
    case 11:
      if (gameOver2)
        update();

      graphics.setColor(0x000000);
      graphics.fillRect(0, 0, screenWidth, screenHeight);
      graphics.drawImage(background, 0, 32, Graphics.TOP | Graphics.LEFT);
      updateAndRender(graphics);
      drawActors(graphics);
      drawEnemies(graphics);
      updateSprites();
      drawHud(graphics);
      update2();
      updateLevel();
      drawScoreboard(graphics);
      break;
    case 12:
      if (gameOver2)
        update();

      graphics.setColor(0x000000);
      graphics.fillRect(0, 0, screenWidth, screenHeight);
      drawStage(graphics);
      updateAndRender(graphics);
      paintEnemies(graphics);
      drawScoreboard(graphics);
      drawActors(graphics);
      update2();
      drawHud(graphics);
      updateSprites();
      updateLevel();
      break;
    case 13:
      graphics.setColor(0);
      graphics.fillRect(0, 0, screenWidth, screenHeight);
      for (int i = 0; i < 5; i += 1)
      {
        drawSprite(graphics, digits[1], 10 + i * 39, 0, 11, 0, 39, 10, false);
        drawSprite(graphics, digits[1], 10 + i * 39, 198, 11, 0, 39, 10, false);

      }
      for (int i = 0; i < 5; i += 1)
      {
        drawSprite(graphics, digits[1], 0, 10 + i * 39, 0, 11, 10, 39, false);
        drawSprite(graphics, digits[1], 166, 10 + i * 39, 0, 11, 10, 39, false);

      }
      drawSprite(graphics, digits[1], 0, 0, 0, 0, 10, 10, false);
      drawSprite(graphics, digits[1], 166, 0, 0, 0, 10, 10, true);
      drawSprite(graphics, digits[1], 0, 198, 10, 10, 10, 10, false);
      drawSprite(graphics, digits[1], 141, 163, 50, 0, 35, 45, false);
      drawSprite(graphics, digits[1], 0, 0, 20, 10, 17, 17, false);
      drawSprite(graphics, digits[1], 23, 0, 37, 10, 9, 10, false);
      drawSprite(graphics, digits[1], 0, 20, 37, 10, 9, 10, false);
      for (int i = 0; i < 3; i += 1)
        drawSprite(graphics, digits[0], 50 + i * 30, 20, 76 + i * 21, 67, 19, 19, false);

      // counter cycles 0..9, so the hoverIndex score is hidden for 5 paints and shown for 5.
      counter += 1;
      if (counter >= 10)
        counter = 0;

      // 新纪录所在行闪烁显示
      for (int i = 0; i < 5; i += 1)
      {
        // The rank (1 to 5) goes at x 26 and the score at x 105, with rows 30 px apart.
        drawScore(graphics, 26, 54 + i * 30, i + 1);
        if (i == hoverIndex && counter < 5)
          continue;
        drawScore(graphics, 105, 54 + i * 30, highScores[i]);

      }
      break;
    case 14:
    {
      graphics.setColor(0);
      graphics.fillRect(0, 0, screenWidth, screenHeight);
      graphics.setColor(232, 233, 144);
      graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
      graphics.translate(15, 0);
      // Ending lines are 14 px apart from y = bonusTimer. bonusTimer rises until the block is
      // centred: with 10 lines it stops at (208 - 140) / 2 = 34.
      for (int i = 0; i < endingText.length; i += 1)
        graphics.drawString(endingText[i], 0, bonusTimer + i * 14, 0);

      if (bonusTimer > (screenHeight - endingText.length * 14) / 2)
        bonusTimer -= 1;

      graphics.translate(-15, 0);
      // 烟花粒子：坐标为8位定点数，下落时逐渐变暗
      int spentCount = 0;
      for (int i = 0; i < sprites.length; i += 1)
      {
        graphics.setColor(sprites[i][4]);
        // Each particle is drawn at its old and new integer positions (coordinates >> 8).
        graphics.drawLine(sprites[i][0] >> 8, sprites[i][1] >> 8, sprites[i][0] >> 8, sprites[i][1] >> 8);
        sprites[i][0] += sprites[i][2];
        sprites[i][1] += sprites[i][3];
        graphics.drawLine(sprites[i][0] >> 8, sprites[i][1] >> 8, sprites[i][0] >> 8, sprites[i][1] >> 8);
        // Gravity adds 80/256 px per paint to dy. Once a particle is falling, each colour channel
        // loses 8 and stops at 0, so 0x808080 becomes 0x787878.
        sprites[i][3] += 80;
        if (sprites[i][3] > 0)
        {
          int red = (sprites[i][4] & 0x00FF0000) >> 16;
          int green = (sprites[i][4] & 0x0000FF00) >> 8;
          int blue = sprites[i][4] & 0x000000FF;
          red -= 8;
          if (red < 0)
            red = 0;

          green -= 8;
          if (green < 0)
            green = 0;

          blue -= 8;
          if (blue < 0)
            blue = 0;

          sprites[i][4] = (red << 16) + (green << 8) + blue;

        }
        if (sprites[i][4] == 0 || sprites[i][1] >> 8 > screenHeight)
          spentCount += 1;

      }
      // When every particle is spent, a new burst starts at one origin in 20..109 on each axis. dx
      // is in -399..399 and dy in -999..-500 (upward). The colour is a random value below
      // 0xFF0000.
      if (spentCount == sprites.length)
      {
        int originX = Math.abs(random.nextInt() % 90) + 20;
        int originY = Math.abs(random.nextInt() % 90) + 20;
        for (int i = 0; i < sprites.length; i += 1)
        {
          sprites[i][0] = originX << 8;
          sprites[i][1] = originY << 8;
          sprites[i][2] = random.nextInt() % 400;
          sprites[i][3] = -500 - Math.abs(random.nextInt() % 500);
          sprites[i][4] = Math.abs(random.nextInt() % 16711680);

        }

      }
      break;
    }
    case 15:
    {
      graphics.setColor(0x000000);
      graphics.fillRect(0, 0, screenWidth, screenHeight);
      graphics.drawImage(background, 0, 32, Graphics.TOP | Graphics.LEFT);
      updateAndRender(graphics);
      paintEnemies(graphics);
      drawActors(graphics);
      drawScoreboard(graphics);
      updateLevel();
      updateSprites();
      drawHud(graphics);
      if (lastGameStatus == 10)
        renderStage(graphics);

      if (lastGameStatus == 11)
        drawEnemies(graphics);

      if (lastGameStatus == 12)
        drawStage(graphics);

      // Centres enemySprites[0] on the logical screen, using the same shift rule as the offsets.
      int x = screenWidth - enemySprites[0].getWidth() >> 1;
      int y = screenHeight - enemySprites[0].getHeight() >> 1;
      graphics.setClip(0, 0, screenWidth, screenHeight);
      graphics.drawImage(enemySprites[0], x, y, Graphics.TOP | Graphics.LEFT);
      drawSprite(graphics, enemySprites[2], 0, screenHeight - 18, 0, 0, 38, 18, false);
      drawSprite(graphics, enemySprites[2], screenWidth - 38, screenHeight - 18, 0, 0, 38, 18, true);
      // stage counts paints; stage / 10 % 2 swaps between two frames every 10 paints.
      stage += 1;
      if (stage / 10 % 2 == 0)
        drawSprite(graphics, enemySprites[2], 8, screenHeight - 20, 38, 0, 18, 18, false);
      else
        drawSprite(graphics, enemySprites[2], 8, screenHeight - 21, 74, 0, 18, 18, false);

      drawSprite(graphics, enemySprites[2], screenWidth - 26, screenHeight - 21, 56, 0, 18, 18, false);
      // A zero in [3] draws the actor as is, and any other value draws it mirrored.
      if (sprites[0][3] == 0)
        drawActor(graphics, 0);
      else
        drawMirroredActor(graphics, 0);

      // Row 0 bounces. Mode 3 raises y ([2], in 1/256 px) by 765, about 3 px per paint, until [6]
      // reaches the last frame of frameData[0][3]. It then switches to mode 4 with a speed of 500.
      switch (sprites[0][5])
      {
      case 3:
        sprites[0][2] -= 765;
        if (sprites[0][6] >= frameData[0][3].length - 1)
        {
          sprites[0][5] = 4;
          sprites[0][7] = 500;
          sprites[0][6] = 0;
        }
        break;
      // In modes 4 and 9 the speed grows by 20 each paint. Once y >> 8 passes 164 the actor goes
      // back to mode 3 at frame 0.
      case 4:
      case 9:
        sprites[0][2] += sprites[0][7];
        sprites[0][7] += 20;
        if (sprites[0][2] >> 8 > 164)
        {
          sprites[0][5] = 3;
          sprites[0][6] = 0;
        }
        break;
      default:
        break;
      }
      break;
    }
    // State 17 reuses the art of state 15 with enemySprites[3] and handles only the rising mode.
    // No actor is drawn here.
    case 17:
    {
      delay = 1;
      int x = screenWidth - enemySprites[3].getWidth() >> 1;
      int y = screenHeight - enemySprites[3].getHeight() >> 1;
      graphics.setClip(0, 0, screenWidth, screenHeight);
      graphics.drawImage(enemySprites[3], x, y, Graphics.TOP | Graphics.LEFT);
      drawSprite(graphics, enemySprites[2], 0, screenHeight - 18, 0, 0, 38, 18, false);
      drawSprite(graphics, enemySprites[2], screenWidth - 38, screenHeight - 18, 0, 0, 38, 18, true);
      stage += 1;
      if (stage / 10 % 2 == 0)
        drawSprite(graphics, enemySprites[2], 8, screenHeight - 20, 38, 0, 18, 18, false);
      else
        drawSprite(graphics, enemySprites[2], 8, screenHeight - 21, 74, 0, 18, 18, false);

      drawSprite(graphics, enemySprites[2], screenWidth - 26, screenHeight - 21, 56, 0, 18, 18, false);
      switch (sprites[0][5])
      {
      case 3:
        sprites[0][2] -= 765;
        if (sprites[0][6] >= frameData[0][3].length - 1)
        {
          sprites[0][5] = 4;
          sprites[0][7] = 500;
          sprites[0][6] = 0;
        }
        break;
      default:
        break;
      }
      break;
    }
    default:
      break;
    }
    // Undoes the centring translation so the margins are filled in device coordinates: left and
    // right strips offsetX wide, top and bottom strips offsetY tall.
    graphics.translate(-offsetX, -offsetY);
    // 填充居中画面四周的黑边
    graphics.setColor(0);
    graphics.setClip(0, 0, getWidth(), getHeight());
    graphics.fillRect(0, 0, offsetX, getHeight());
    graphics.fillRect(0, 0, getWidth(), offsetY);
    graphics.fillRect(getWidth() - offsetX, 0, offsetX, getHeight());
    graphics.fillRect(0, getHeight() - offsetY, getWidth(), offsetY);
    // Drawn last, in device coordinates, over a 176x50 black band.
    if (GameScreen.pendingText != null)
    {
      graphics.setColor(0);
      graphics.fillRect(0, 0, 176, 50);
      graphics.setColor(0xFFFFFF);
      graphics.drawString(GameScreen.pendingText, 0, 10, 0);

    }
  }

}
