/*
 * Renders a screen-based game on a 176×204 canvas, where `state` picks which screen paint draws: a
 * logo, a title with falling flakes, a confirm box, a scrolling help page, a settings page, a
 * stage fade, several play phases, a score table, and a story page with fireworks. Each paint call
 * both draws and advances that screen's timers, counters and entity positions, so animation speed
 * follows how often the canvas is repainted. Time-based waits use System.currentTimeMillis against
 * `startTime` or `frameTime`. The `entities` array is shared, and its columns mean different
 * things in each state that uses it.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Canvas whose paint method holds the per-frame logic as well as the drawing; a screen advances
 * only when paint runs.
 */
class GameCanvas extends Canvas implements Runnable {
    public MIDlet midlet;
    public Random random = new Random();
    /**
     * Reference time for the 2000 ms waits in states 0 and 1 and the once-per-second tick in state
     * 8; it is reset each time one of those intervals ends.
     */
    public long startTime;

    /**
     * State 9 compares the current time with this value and forces its 10000 ms change once that
     * much has passed.
     */
    public long frameTime;               // 帧时间
    public Image[] sprites;
    public Image[] characterImages;
    public Image[] tileImages;
    public Image[] altImages;
    public Image backBuffer;
    public Image[] effectImages;
    /**
     * -1 matches no case, so paint draws nothing until another part of the game sets a state.
     */
    public int state = -1;

    /**
     * Every full-screen clear and wrap test uses this width and `height`, so both must match the
     * real display.
     */
    public int screenWidth = 176;
    public int height = 204;

    /**
     * In state 6 the top-down fade branch is chosen only when both this and `ready` are true;
     * otherwise the band grows from the bottom.
     */
    public boolean fadeActive;
    /**
     * Height in pixels of the black fade band in state 6; the stage caption is drawn at half this
     * value, so it sits in the middle of the band.
     */
    public int counter;

    public boolean ready;

    public int stage;                     // 关卡
    /**
     * Y offset of the first story line in state 14; it decreases each frame until the text block
     * is vertically centered.
     */
    public int scroll;                     // 滚动坐标
    /**
     * Menu index in states 2, 3 and 5; in state 2 it indexes the 6-row coords table, so it must
     * stay in 0..5. State 13 reuses it as a 0..9 blink counter.
     */
    public int cursor;
    public boolean running;

    public int delay;
    /**
     * Rows of 12 ints whose columns depend on the state: flake size, x and y on the title; type
     * and status fields in state 9; fixed-point position, velocity and color for fireworks in
     * state 14.
     */
    public int[][] entities;
    /**
     * On the title screen flags[0] is the x position of the two walking sprites.
     */
    public int[] flags = new int[8];
    /**
     * Actor set that state 9 restores into `entities` when it returns to state 8.
     */
    public int[][] savedActors;

    /**
     * Vertical scroll offset of the help text in state 4; every help row is drawn at this value
     * plus 19 px per row.
     */
    public int pauseTicks;
    /**
     * timers[6] is counted down once per second in state 8, and updatePlayer runs only once it
     * reaches 0.
     */
    public int[] timers = new int[11];

    public int[][] bossStates;

    /**
     * Read only by state 5, which shows 开 for true and 关 for false on rows 0 and 1.
     */
    public boolean[] musicEnabled = new boolean[2];  // 音乐, 自动发射开关

    public int animFrame;

    /**
     * Score row that blinks in state 13; -1 matches no row, so nothing blinks.
     */
    public int selected = -1;

    /**
     * Indexed as [file][animation][frame][x, y, w, h]; paint takes the source rectangle for
     * drawSprite from the last level.
     */
    public byte[][][][] frameData = new byte[15][][][];  // 每文件的帧分解表
    public byte[][][] frameTable;
    /**
     * One entry per frameData file.
     */
    public byte[] frameCounts = new byte[]{0, 0, 2, 6, 6, 5, 4, 5, 5, 6, 0, 0, 4, 0, 0};

    /**
     * Five values shown in the state 13 table, one per ranked row.
     */
    public int[] counts = new int[5];

    /**
     * An entry equal to "line" is drawn as a horizontal rule instead of text.
     */
    public String[] helpStrings;           // 帮助信息

    public void paint(Graphics g) {
        // Each case repaints the whole screen, so every branch starts with a fill or an image that
        // covers it; the update calls inside a case run in a fixed order each frame.
        switch (this.state) {
            case 0:                                        //  公司Logo
                g.setColor(16777215);
                g.fillRect(0, 0, this.screenWidth, this.height);
                drawSprite(g, this.effectImages[0], 30, 64, 0, 0, 116, 79, false);

                // After 2000 ms the logo gives way to state 1, and startTime restarts so state 1
                // gets its own 2000 ms.
                if (2000L < System.currentTimeMillis() - this.startTime) {
                    this.state = 1;
                    this.startTime = System.currentTimeMillis();
                }
                break;
            case 1:
                g.setColor(16777215);
                g.fillRect(0, 0, this.screenWidth, this.height);
                drawSprite(g, this.effectImages[0], 32, 115, 48, 116, 70, 11, false);
                drawSprite(g, this.effectImages[0], 107, 97, 48, 79, 45, 37, false);
                drawSprite(g, this.effectImages[0], 51, 130, 48, 127, 74, 13, false);
                drawSprite(g, this.effectImages[0], 25, 44, 0, 80, 48, 51, false);

                if (2000L < System.currentTimeMillis() - this.startTime) {
                    // This runs only on the frame when the wait expires, so the title images are
                    // loaded once rather than every frame.
                    loadImages(new String[]{"/ui/title.png", "/ui/titleback.png"});

                    this.state = 2;
                    this.flags[0] = 1;
                    this.flags[1] = 0;
                    this.cursor = 0;
                    // Creates 30 flakes, where column 0 is size (0 or 1), column 1 is x in 0..175
                    // and column 2 is y in 0..203. Math.abs of nextInt() % n always gives 0..n-1.
                    this.entities = new int[30][12];
                    for (int p = 0; p < this.entities.length; p++) {
                        this.entities[p][1] = Math.abs(this.random.nextInt() % this.screenWidth);  // rnd x
                        this.entities[p][2] = Math.abs(this.random.nextInt() % this.height);  // rnd y
                        this.entities[p][0] = Math.abs(this.random.nextInt() % 2);  // rnd size
                    }
                }
                break;
            case 2:                                    // MAIN TITLE
                g.setColor(0);
                g.fillRect(0, 0, this.screenWidth, this.height);

                g.setColor(16777215);
                g.drawImage(this.effectImages[1], 0, 116, 0);

                for (int p = 0; p < this.entities.length; p++) {
                    if (this.entities[p][0] == 0) {                          //  rnd size
                        drawSprite(g, this.effectImages[0], this.entities[p][1], this.entities[p][2], 147, 68, 6, 6, false);
                    } else {
                        drawSprite(g, this.effectImages[0], this.entities[p][1], this.entities[p][2], 148, 76, 3, 3, false);
                    }

                    // nextInt() % 2 can be -1, 0 or 1, so x jitters sideways, while the abs on y
                    // means flakes only drift down by 0 or 1 px.
                    this.entities[p][1] += this.random.nextInt() % 2;  // RND x
                    this.entities[p][2] += Math.abs(this.random.nextInt() % 2);  // RND y

                    // A flake whose y passes 176 restarts at y 0 with a new random x.
                    if (this.entities[p][2] > this.screenWidth) {
                        this.entities[p][1] = Math.abs(this.random.nextInt() % this.screenWidth);
                        this.entities[p][2] = 0;
                    }
                }

                drawSprite(g, this.effectImages[0], 45, 147, 116, 0, 9, 11, false);
                drawSprite(g, this.effectImages[0], 122, 147, 138, 68, 9, 11, false);
                drawSprite(g, this.effectImages[0], 45, 23, 0, 67, 75, 65, false);

                drawSprite(g, this.effectImages[0], 35, 65, 74, 107, 85, 21, false);

                drawSprite(g, this.effectImages[0], 29, 27, 0, 0, 27, 28, false);
                drawSprite(g, this.effectImages[0], 59, 13, 28, 0, 26, 25, false);
                drawSprite(g, this.effectImages[0], 92, 44, 129, 0, 26, 26, false);
                drawSprite(g, this.effectImages[0], 120, 36, 127, 27, 27, 27, false);
                drawSprite(g, this.effectImages[0], 121, 68, 0, 48, 26, 8, false);

                // Each row is {srcX, srcY, width, height} of the label for one cursor value.
                int[][] coords = new int[][]{{54, 0, 62, 20}, {75, 86, 62, 20}, {0, 28, 62, 20}, {74, 67, 62, 20}, {62, 19, 62, 20}, {61, 40, 62, 20}};

                // Centers the label on (87, 152) by subtracting half its size; for a 62×20 label
                // it is drawn at x 87-31=56, y 152-10=142.
                drawSprite(g, this.effectImages[0], 87 - (coords[this.cursor][2] >> 1), 152 - (coords[this.cursor][3] >> 1),
                        coords[this.cursor][0], coords[this.cursor][1], coords[this.cursor][2], coords[this.cursor][3], false);
                // flags[0] % 8 cycles through 8 frames of animation 5 as the sprite moves, so the
                // walk cycle follows the x position.
                drawSprite(g, this.sprites[0], this.flags[0], 97,
                        this.frameData[0][5][this.flags[0] % 8][0], this.frameData[0][5][this.flags[0] % 8][1], this.frameData[0][5][this.flags[0] % 8][2], this.frameData[0][5][this.flags[0] % 8][3], false);
                drawSprite(g, this.sprites[1], this.flags[0] - this.frameData[0][5][this.flags[0] % 2][2], 99,
                        this.frameData[1][0][this.flags[0] % 2][0], this.frameData[1][0][this.flags[0] % 2][1], this.frameData[1][0][this.flags[0] % 2][2], this.frameData[1][0][this.flags[0] % 2][3], false);

                // The sprites move left 1 px per frame and jump back to the right edge (176) once
                // x goes below 0.
                this.flags[0]--;
                if (this.flags[0] < 0) {
                    this.flags[0] = this.screenWidth;
                }

                drawSprite(g, this.effectImages[0], 8, 196, 26, 48, 35, 7, false);
                drawSprite(g, this.effectImages[0], 53, 195, 0, 60, 114, 7, false);
                break;
            case 3:
                g.setColor(0);
                g.fillRect(0, 0, this.screenWidth, this.height);
                // Play-area images are drawn starting at y 32 in every state that uses backBuffer.
                g.drawImage(this.backBuffer, 0, 32, 0);

                drawHud(g);

                g.setClip(0, 0, this.screenWidth, this.height);
                // Cursor 0 paints the left box (x 62) white and the right box (x 99) black, and
                // any other value swaps them, so only one choice is lit.
                if (this.cursor == 0) {
                    g.setColor(16777215);
                    g.fillRect(62, 111, 20, 15);
                    g.setColor(0);
                    g.fillRect(99, 111, 20, 15);
                } else {
                    g.setColor(0);
                    g.fillRect(62, 111, 20, 15);
                    g.setColor(16777215);
                    g.fillRect(99, 111, 20, 15);
                }

                g.setClip(0, 0, this.screenWidth, this.height);
                g.clipRect(0, 0, this.screenWidth, this.height);
                g.drawImage(this.sprites[5], 47, 71, 0);
                break;
            case 4:                                     // 说明
                // Held keys are applied before drawing so the scroll offset already includes this
                // frame's input.
                if (this.running) {
                    handleHeldKeys();
                }
                // With no help text loaded the frame returns before clearing, so nothing is drawn
                // this frame.
                if (this.helpStrings == null) return;

                g.setColor(0);
                g.fillRect(0, 0, this.screenWidth, this.height);
                g.setColor(16777215);

                // Shifts all help content 15 px right; the matching translate(-15, 0) after the
                // loop must stay, or the border would be drawn offset.
                g.translate(15, 0);
                for (int i = 0; i < this.helpStrings.length; i++) {
                    if (this.helpStrings[i].equals("line")) {
                        // The rule sits 9 px into its 19 px row, about the middle.
                        g.drawLine(0, this.pauseTicks + i * 19 + 9, this.screenWidth, this.pauseTicks + i * 19 + 9);
                    } else if (i >= 26 && i <= 29) {
                        // Rows 26..29 put an icon from frameRects before the text, and the clip is
                        // reset afterwards so the string is not cut by the sprite's clip.
                        drawSprite(g, this.sprites[1], 2, this.pauseTicks + i * 19 + 2, this.frameRects[i - 26][0], this.frameRects[i - 26][1], this.frameRects[i - 26][2], this.frameRects[i - 26][3], false);
                        g.setClip(0, 0, this.screenWidth, this.height);
                        g.drawString(this.helpStrings[i], 2 + this.frameRects[i - 20][2] + 5, this.pauseTicks + i * 19, 0);
                    } else if (i >= 30 && i <= 31) {
                        drawSprite(g, this.sprites[1], 2, this.pauseTicks + i * 19 + 2, this.frameRects[i - 21][0], this.frameRects[i - 21][1], this.frameRects[i - 21][2], this.frameRects[i - 21][3], false);
                        g.setClip(0, 0, this.screenWidth, this.height);
                        g.drawString(this.helpStrings[i], 2 + this.frameRects[i - 21][2] + 5, this.pauseTicks + i * 19, 0);
                    } else if (i == 32) {
                        drawSprite(g, this.sprites[3], 2, this.pauseTicks + i * 19 + 3, 0, 35, 72, 12, false);
                        g.setClip(0, 0, this.screenWidth, this.height);
                        g.drawString(this.helpStrings[i], 79, this.pauseTicks + i * 19, 0);
                    } else {
                        // Plain rows are drawn only if part of them is on screen. For example,
                        // with pauseTicks -100, row 4 starts at -24 and is skipped, while row 5
                        // starts at -5 and is drawn.
                        if (this.pauseTicks + i * 19 > -19 && this.pauseTicks + i * 19 < this.height) {
                            g.drawString(this.helpStrings[i], 2, this.pauseTicks + i * 19, 0);
                        }
                    }
                }
                g.translate(-15, 0);

                // The border uses five 39 px pieces starting at x 10 along the top (y 0) and
                // bottom (y 198), then the same along the left (x 0) and right (x 166) edges.
                for (int p = 0; p < 5; p++) {
                    drawSprite(g, this.effectImages[0], 10 + p * 39, 0, 11, 0, 39, 10, false);
                    drawSprite(g, this.effectImages[0], 10 + p * 39, 198, 11, 0, 39, 10, false);
                }

                for (int p = 0; p < 5; p++) {
                    drawSprite(g, this.effectImages[0], 0, 10 + p * 39, 0, 11, 10, 39, false);
                    drawSprite(g, this.effectImages[0], 166, 10 + p * 39, 0, 11, 10, 39, false);
                }

                drawSprite(g, this.effectImages[0], 0, 0, 0, 0, 10, 10, false);
                drawSprite(g, this.effectImages[0], 166, 0, 0, 0, 10, 10, true);
                drawSprite(g, this.effectImages[0], 0, 198, 10, 10, 10, 10, false);

                drawSprite(g, this.effectImages[0], 141, 163, 50, 0, 35, 45, false);

                drawSprite(g, this.effectImages[0], 0, 0, 20, 10, 17, 17, false);
                drawSprite(g, this.effectImages[0], 23, 0, 37, 10, 9, 10, false);
                drawSprite(g, this.effectImages[0], 0, 20, 37, 10, 9, 10, false);
                break;
            case 5:
                g.setColor(0);
                g.fillRect(0, 0, this.screenWidth, this.height);

                g.setColor(16777215);
                // The two settings rows are 40 px apart at y 60 and 100; the row at the cursor
                // uses the color (74, 175, 255) and the others white.
                String[] options = new String[]{"背景音乐：", "自动发射："};
                for (int p = 0; p < options.length; p++) {
                    if (p == this.cursor) g.setColor(74, 175, 255);
                    else g.setColor(16777215);
                    g.drawString(options[p], 40, 60 + p * 40, 0);
                    // The on/off value comes from musicEnabled at the same index as the row, so
                    // options and flags must stay in the same order.
                    if (this.musicEnabled[p]) g.drawString("开", 120, 60 + p * 40, 0);
                    else g.drawString("关", 120, 60 + p * 40, 0);
                }

                for (int p = 0; p < 5; p++) {
                    drawSprite(g, this.effectImages[0], 10 + p * 39, 0, 11, 0, 39, 10, false);
                    drawSprite(g, this.effectImages[0], 10 + p * 39, 198, 11, 0, 39, 10, false);
                }

                for (int p = 0; p < 5; p++) {
                    drawSprite(g, this.effectImages[0], 0, 10 + p * 39, 0, 11, 10, 39, false);
                    drawSprite(g, this.effectImages[0], 166, 10 + p * 39, 0, 11, 10, 39, false);
                }

                drawSprite(g, this.effectImages[0], 0, 0, 0, 0, 10, 10, false);
                drawSprite(g, this.effectImages[0], 166, 0, 0, 0, 10, 10, true);
                drawSprite(g, this.effectImages[0], 0, 198, 10, 10, 10, 10, false);

                drawSprite(g, this.effectImages[0], 141, 163, 50, 0, 35, 45, false);

                drawSprite(g, this.effectImages[0], 0, 0, 20, 10, 17, 17, false);
                drawSprite(g, this.effectImages[0], 23, 0, 37, 10, 9, 10, false);
                drawSprite(g, this.effectImages[0], 0, 20, 37, 10, 9, 10, false);
                break;
            case 6:                                 // 淡入/淡出
                // Top-down branch: the band covers y 0..counter, and the caption is placed at
                // counter/2, so it moves down as counter grows.
                if (this.fadeActive && this.ready) {
                    g.drawImage(this.backBuffer, 0, 32, 0);

                    // Stage 18 adds two side pieces over the play area before the band is drawn.
                    if (this.stage == 18 && this.fadeActive) {
                        drawSprite(g, this.tileImages[1], 0, 111, 0, 47, 33, 55, false);
                        drawSprite(g, this.altImages[1], 143, 111, 0, 47, 33, 55, true);
                        g.setClip(0, 0, this.screenWidth, this.height);
                    }

                    g.setColor(0);
                    g.fillRect(0, 0, this.screenWidth, this.counter);
                    drawSprite(g, this.sprites[0], this.screenWidth >> 1, this.counter >> 1, this.frameData[0][14][0][0], this.frameData[0][14][0][1], this.frameData[0][14][0][2], this.frameData[0][14][0][3], false);
                    g.setColor(16711680);
                    g.setClip(0, 0, this.screenWidth, this.height);
                    g.clipRect(0, 0, this.screenWidth, this.height);
                    drawSprite(g, this.sprites[4], 77, (this.counter >> 1) - 14, 0, 0, 14, 14, false);
                    drawNumber(g, 92, (this.counter >> 1) - 14, this.stage + 1, 0);

                    // The caption shows stage+1, so stage below 9 means a single digit (1..9) and
                    // the closing sprite sits at x 102; from stage 9 on ("10") it moves to x 112
                    // to leave room for the second digit.
                    if (this.stage < 9) {
                        drawSprite(g, this.sprites[4], 102, (this.counter >> 1) - 14, 14, 0, 14, 14, false);
                    } else {
                        drawSprite(g, this.sprites[4], 112, (this.counter >> 1) - 14, 14, 0, 14, 14, false);
                    }


                } else {
                    // Bottom-up branch: the band covers height-counter..height, and the caption is
                    // centered in it at height - counter/2.
                    g.setColor(0);
                    g.fillRect(0, this.height - this.counter, this.screenWidth, this.counter);

                    drawSprite(g, this.sprites[0], this.screenWidth >> 1, this.height - (this.counter >> 1), this.frameData[0][14][0][0], this.frameData[0][14][0][1], this.frameData[0][14][0][2], this.frameData[0][14][0][3], false);
                    g.setColor(16711680);
                    g.setClip(0, 0, this.screenWidth, this.height);
                    drawSprite(g, this.sprites[4], 77, this.height - (this.counter >> 1) - 14, 0, 0, 14, 14, false);
                    drawNumber(g, 92, this.height - (this.counter >> 1) - 14, this.stage + 1, 0);

                    if (this.stage < 9) {
                        drawSprite(g, this.sprites[4], 102, this.height - (this.counter >> 1) - 14, 14, 0, 14, 14, false);
                    } else {
                        drawSprite(g, this.sprites[4], 112, this.height - (this.counter >> 1) - 14, 14, 0, 14, 14, false);
                    }
                }
                break;
            case 7:
                g.setColor(0);
                g.fillRect(0, 0, this.screenWidth, this.height);
                g.drawImage(this.backBuffer, 0, 32, 0);

                // State 7 updates and draws without polling held keys.
                updateGame();
                updateLevelProgress();
                drawEntities(g);
                drawHud(g);
                break;
            case 8:                                   // 关卡过程
                if (this.running) {
                    handleHeldKeys();
                }

                g.setColor(0);
                g.fillRect(0, 0, this.screenWidth, this.height);
                g.drawImage(this.backBuffer, 0, 32, 0);

                // Effects and entities are drawn before the stage, game and entity updates, so the
                // frame shows positions from before this tick's movement.
                updateAndPaint(g);
                paintEffects(g);
                drawEntities(g);
                updateEffects(g);

                tickStage();
                updateGame();
                updateEntities();

                drawHud(g);

                // Uses wall-clock time, so timers[6] drops by 1 per second whatever the frame
                // rate, and stops at 0.
                if (System.currentTimeMillis() - this.startTime > 1000L) {
                    this.startTime = System.currentTimeMillis();
                    if (this.timers[6] > 0) {
                        this.timers[6]--;
                    }
                }

                // Player handling starts only once the countdown has run out.
                if (this.timers[6] <= 0) {
                    updatePlayer(g);
                }
                break;
            case 9:
                // When 10 s have passed since frameTime, every row from 1 with a type above 0
                // other than 1 gets column 8 set to 0 and column 5 set to 4.
                if (10000L < System.currentTimeMillis() - this.frameTime) {

                    for (int i = 1; i < this.entities.length; i++) {
                        if (this.entities[i][0] > 0 && this.entities[i][0] != 1) {
                            this.entities[i][8] = 0;
                            this.entities[i][5] = 4;
                        }
                    }

                    // Finds the first row from 1 whose type is not negative; if every row from 1
                    // is negative, p ends equal to the length.
                    int p = 1;
                    while (p < this.entities.length && this.entities[p][0] < 0) {
                        p++;
                    }

                    // With no live rows left, play returns to state 8 with the saved actors.
                    if (p == this.entities.length) {
                        this.state = 8;
                        // Row 0 of the current set is copied in first, so that actor keeps its
                        // state across the switch.
                        this.savedActors[0] = this.entities[0];
                        this.entities = this.savedActors;
                    }
                }

                if (this.running) {
                    handleHeldKeys();
                }

                g.setColor(0);
                g.fillRect(0, 0, this.screenWidth, this.height);
                g.drawImage(this.backBuffer, 0, 32, 0);

                updateAndPaint(g);
                updateGame();
                updateEntities();
                drawEntities(g);
                drawHud(g);
                break;
            case 10:
                if (this.running) {
                    handleHeldKeys();
                }

                g.setColor(0);
                g.fillRect(0, 0, this.screenWidth, this.height);
                g.drawImage(this.backBuffer, 0, 32, 0);

                updateAndPaint(g);

                updateEntities();
                updateAndPaintBoss(g);
                drawEntities(g);
                drawHud(g);
                updateGame();
                tickStage();
                updateEffects(g);
                break;
            case 11:
                if (this.running) {
                    handleHeldKeys();
                }

                g.setColor(0);
                g.fillRect(0, 0, this.screenWidth, this.height);
                g.drawImage(this.backBuffer, 0, 32, 0);

                updateAndPaint(g);
                drawEntities(g);
                updateBossSprites(g);
                updateEntities();

                drawHud(g);
                updateGame();
                tickStage();
                updateEffects(g);
                break;
            case 12:
                if (this.running) {
                    handleHeldKeys();
                }

                g.setColor(0);
                g.fillRect(0, 0, this.screenWidth, this.height);

                // State 12 draws its background with drawBattleScene instead of backBuffer.
                drawBattleScene(g);

                updateAndPaint(g);
                paintEffects(g);
                updateEffects(g);
                drawEntities(g);
                updateGame();

                drawHud(g);
                updateEntities();
                tickStage();
                break;
            case 13:                                   // score
                g.setColor(0);
                g.fillRect(0, 0, this.screenWidth, this.height);

                int p;
                // The score border uses effectImages[1] and a different top-right source tile than
                // the help and settings borders.
                for (p = 0; p < 5; p++) {
                    drawSprite(g, this.effectImages[1], 10 + p * 39, 0, 11, 0, 39, 10, false);
                    drawSprite(g, this.effectImages[1], 10 + p * 39, 198, 11, 0, 39, 10, false);
                }

                for (p = 0; p < 5; p++) {
                    drawSprite(g, this.effectImages[1], 0, 10 + p * 39, 0, 11, 10, 39, false);
                    drawSprite(g, this.effectImages[1], 166, 10 + p * 39, 0, 11, 10, 39, false);
                }

                drawSprite(g, this.effectImages[1], 0, 0, 0, 0, 10, 10, false);
                drawSprite(g, this.effectImages[1], 166, 0, 10, 22, 10, 10, false);
                drawSprite(g, this.effectImages[1], 0, 198, 10, 10, 10, 10, false);

                drawSprite(g, this.effectImages[1], 141, 163, 50, 0, 35, 45, false);

                drawSprite(g, this.effectImages[1], 0, 0, 20, 10, 17, 17, false);
                drawSprite(g, this.effectImages[1], 23, 0, 37, 10, 9, 10, false);
                drawSprite(g, this.effectImages[1], 0, 20, 37, 10, 9, 10, false);

                // Three 19×19 pieces at x 50, 80 and 110 along the top.
                for (p = 0; p < 3; p++) {
                    drawSprite(g, this.effectImages[0], 50 + p * 30, 20,
                            76 + p * 21, 67, 19, 19, false);
                }

                // cursor runs 0..9, and the selected row is hidden while it is below 5, so that
                // row blinks with a 10-frame period, half on and half off.
                this.cursor++;
                if (this.cursor >= 10) this.cursor = 0;

                for (p = 0; p < 5; p++) {
                    drawScore(g, 26, 54 + p * 30, p + 1);
                    // Rows are 30 px apart from y 54, with the rank (p+1) at x 26 and the value at
                    // x 105.
                    if (p != this.selected || this.cursor >= 5)
                        drawScore(g, 105, 54 + p * 30, this.counts[p]);
                }
                break;
            case 14:
                g.setColor(0);
                g.fillRect(0, 0, this.screenWidth, this.height);

                g.setColor(232, 233, 144);
                g.translate(15, 0);
                // Story lines are 19 px apart starting at `scroll`, drawn 15 px in from the left
                // by the translate.
                for (p = 0; p < this.storyLines.length; p++) {
                    g.drawString(this.storyLines[p], 0, this.scroll + p * 19, 0);
                }
                // Scrolling stops when the block is centered; for 6 lines that is (204 - 114)/2 =
                // 45.
                if (this.scroll > (this.height - this.storyLines.length * 19) / 2)
                    this.scroll--;
                g.translate(-15, 0);

                // Each particle stores x and y in 1/256 px units (column 0 and 1), velocity in
                // columns 2 and 3, and color in column 4. Positions are shifted right by 8 to get
                // pixels.
                int finished = 0;
                for (p = 0; p < this.entities.length; p++) {
                    // drawLine with equal endpoints plots one pixel, once at the old position and
                    // once at the new one, leaving a short trail each frame.
                    g.setColor(this.entities[p][4]);
                    g.drawLine(this.entities[p][0] >> 8, this.entities[p][1] >> 8,
                            this.entities[p][0] >> 8, this.entities[p][1] >> 8);
                    this.entities[p][0] += this.entities[p][2];
                    this.entities[p][1] += this.entities[p][3];
                    g.drawLine(this.entities[p][0] >> 8, this.entities[p][1] >> 8,
                            this.entities[p][0] >> 8, this.entities[p][1] >> 8);

                    // Adds 80 to the y velocity each frame as gravity; a launch speed of -500
                    // becomes positive after 7 frames (-500 + 560 = 60), and from then on the
                    // particle fades.
                    this.entities[p][3] += 80;
                    // While falling, each color channel loses 8 per frame and is clamped at 0, so
                    // a channel at 255 reaches 0 after 32 frames.
                    if (this.entities[p][3] > 0) {
                        int r = (this.entities[p][4] & 16711680) >> 16;
                        int gVal = (this.entities[p][4] & 65280) >> 8;
                        int b = this.entities[p][4] & 255;

                        r -= 8;
                        if (r < 0) r = 0;

                        gVal -= 8;
                        if (gVal < 0) gVal = 0;

                        b -= 8;
                        if (b < 0) b = 0;

                        // Channels are packed back into 0xRRGGBB form, the same layout the masks
                        // above unpack.
                        this.entities[p][4] = (r << 16) + (gVal << 8) + b;
                    }

                    // A particle counts as done once it is fully black or its pixel y is below the
                    // screen.
                    if (this.entities[p][4] == 0 || this.entities[p][1] >> 8 > this.height) {
                        finished++;
                    }
                }

                // A new burst starts only when every particle is done, from one random center with
                // x and y each in 20..109.
                if (finished == this.entities.length) {
                    int startX = Math.abs(this.random.nextInt() % 90) + 20;
                    int startY = Math.abs(this.random.nextInt() % 90) + 20;
                    for (p = 0; p < this.entities.length; p++) {
                        this.entities[p][0] = startX << 8;
                        this.entities[p][1] = startY << 8;
                        // Horizontal speed is in -399..399, up to about 1.5 px per frame either
                        // way.
                        this.entities[p][2] = this.random.nextInt() % 400;
                        // Vertical speed is -500..-999, so every particle starts moving upward.
                        this.entities[p][3] = -500 - Math.abs(this.random.nextInt() % 500);
                        // The starting color is random in 0..0xFEFFFF, below 0xFF0000.
                        this.entities[p][4] = Math.abs(this.random.nextInt() % 16711680);
                    }
                }
        }
    }
}
