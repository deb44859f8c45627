/*
 * Runs the game screen as a key-driven state machine: keyPressed switches menus, starts the loader
 * thread and handles one-shot actions, keyReleased returns the player to a resting animation,
 * handleHeldKeys applies movement for the held key, and updateGame advances rising, falling,
 * grabbing and dying and tests the player against enemies and slot objects. All of them share the
 * entities table (row 0 is the player), the flags array and the state field, and state decides
 * which branch each method takes. Positions are fixed-point with 8 fractional bits, so a pixel
 * coordinate is the stored value shifted right by 8. The draw helpers read the same score, lives
 * and timer fields to paint the HUD.
 */
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

/**
 * Implements Runnable so it can drive its own loop; every field is public and is read and written
 * directly by the input, update and draw methods, so changing a field's meaning means checking all
 * of them.
 */
class GameCanvas extends Canvas implements Runnable {
    /**
     * Held so the exit menu entry can call notifyDestroyed on the owning application.
     */
    public MIDlet midlet;
    /**
     * Shared generator for the random positions and types given to the 30 title-screen entities.
     */
    public Random random = new Random();
    /**
     * Set when the first key leaves state 0.
     */
    public long startTime;
    // image assets
    public Image[] sprites;        // background/UI images
    public Image[] charImages;
    public Image[] tileImages;
    /**
     * A 176x143 off-screen image made whenever a game starts or resumes, and set to null when play
     * ends so the memory can be reclaimed.
     */
    public Image backBuffer;
    /**
     * Cleared before a new game starts; drawScore draws its digits from element 1, so that element
     * must be loaded before drawScore runs.
     */
    public Image[] effectImages;

    // state machine
    public int state = -1;
    /**
     * Records the playing state when the pause menu (state 3) opens, so that Resume can return to
     * the same state.
     */
    public int prevState = -1;

    /**
     * Set by the first successful fire-key hit on a grabbable entity; the scoring that follows is
     * the same whether or not it was already set.
     */
    public boolean collided = false;
    /**
     * Set to 1 whenever a fire-key hit scores 100 points.
     */
    public int bonusFlag;

    // screen dimensions
    public int screenWidth = 176;
    /**
     * Screen height in pixels; it limits the random title-screen positions, the help-screen scroll
     * range and the fall-off-screen check in updateGame.
     */
    public int height = 204;

    /**
     * Set to false before each LoadTask thread starts, so the code can tell when loading has
     * finished.
     */
    public boolean loaded;
    /**
     * Stages 6, 13 and 18 are special: the HUD draws no timer bar on them, and touching a type-1
     * entity bounces the player upward instead of grabbing.
     */
    public int stage;
    public int score;
    /**
     * Starts at 3; it drops by one on each fatal contact and rises by one for each 30000 points.
     */
    public int lives;
    /**
     * Menu selection index; its range depends on the state (0-5 on the title menu, 0-1 on the
     * pause and options menus).
     */
    public int cursor;
    /**
     * True between a key press and its release.
     */
    public boolean running;
    /**
     * Holds the most recent key code from keyPressed; handleHeldKeys switches on it, so held
     * movement keeps repeating the last pressed key.
     */
    public int delay;

    // entity data; row 0 is the player
    public int[][] entities;
    /**
     * Shared player flags: 0 and 1 pick among the resting and landing animations, 4 is the index
     * of the entity being pushed (-1 for none), 5 is the entity the player grabbed, 6 is an
     * immunity countdown and 7 counts down states 11 and 12.
     */
    public int[] flags = new int[8];
    /**
     * Ten extra objects, each [type, x, y, frame, ...]; a negative type means the slot is empty,
     * and updateGame tests each live slot against the player.
     */
    public int[][] slots = new int[10][6];
    /**
     * Game counters; index 6 sets the position of the HUD timer marker.
     */
    public int[] timers = new int[11];
    public int[][] bossStates;

    // options
    public boolean[] musicEnabled = new boolean[2];
    /**
     * Time of the last fire press in hold mode; updateGame clears flags[0] 500 ms after it.
     */
    public long lastInputTime;
    /**
     * Sets the width of the bottom HUD gauge, which is 18 pixels per unit.
     */
    public int animFrame;
    /**
     * Reset to -1 whenever a game starts or continues.
     */
    public int selected = -1;

    public Player music;
    /**
     * Score at the last extra-life boundary, always a multiple of 30000, so only one life is
     * granted per boundary crossed.
     */
    public int lastBonusScore = 0;

    // animation table [entityType][animState][frame][dataField]
    public byte[][][][] frameData = new byte[15][][][];
    /**
     * Position in the per-type animation table frameData: a frame's bytes 2 and 3 are its width
     * and height, used for clamping and hitboxes.
     */
    public byte[][][] frameTable;

    // max states per entity type
    public byte[] stateLimits = {0, 3, 4, 8, 8, 7, 5, 7, 10, 10, 3, 4, 8, 4, 1};

    // entity-type speed constants
    public int[] delays = {450, 1500, 150, 500, 500, 500,
            550, 500, 500, 500, 400, 450, 500, 400, 300};

    // sprite-sheet file paths (index by sprite type)
    public String[] imagePaths = {"", "", "", "/img/01.png", "/img/02.png",
            "/img/03.png", "/img/04.png", "/img/03.png", "/img/05.png",
            "/img/02.png", "/img/06.png", "/img/07.png", "/img/08.png",
            "/img/09.png", "/img/10.png", "/img/11.png", "/img/12.png"};

    /**
     * Kept so the Continue menu entry can restart from this stage.
     */
    public int lastStage;

    // help screen
    public String[] helpStrings;
    /**
     * Vertical scroll offset of the help text, held between 15 and height minus 19 pixels per line
     * minus 19.
     */
    public int pauseTicks;

    /**
     * Handles one-shot key presses for the current state; the key code is saved in delay first, so
     * handleHeldKeys keeps seeing it after this returns.
     */
    public void keyPressed(int key) {
        this.delay = key;
        this.running = true;

        switch (state) {
            // The first key pressed after start-up only moves to state 1 and stores the time.
            case 0: {
                state = 1;
                startTime = System.currentTimeMillis();
                break;
            }
            // The next key loads the title images, opens the title menu and fills 30 entities with
            // random pixel positions on screen and random type 0 or 1.
            case 1: {
                loadImages(new String[]{"/ui/title.png", "/ui/titleback.png"});
                state = 2;
                flags[0] = 1;
                flags[1] = 0;
                cursor = 0;

                entities = new int[30][12];

                for (int i = 0; i < entities.length; i++) {
                    // The absolute value of the remainder keeps the position inside
                    // 0..screenWidth-1, even though nextInt can be negative.
                    entities[i][1] = Math.abs(random.nextInt() % screenWidth);
                    entities[i][2] = Math.abs(random.nextInt() % height);
                    entities[i][0] = Math.abs(random.nextInt() % 2);
                }
                break;
            }
            case 2: {
                switch (delay) {
                    case 1:
                    case 2: {
                        // Adding 5 and taking the remainder mod 6 steps the cursor back with
                        // wrap-around: 0 becomes 5, and 3 becomes 2.
                        cursor = (cursor + 5) % 6;
                        break;
                    }
                    case 5:
                    case 6: {
                        cursor = (cursor + 1) % 6;
                        break;
                    }
                    // Codes 20, 22 and 53 (keypad 5) select the highlighted title-menu entry.
                    case 20:
                    case 22:
                    case 53: {
                        switch (cursor) {
                            // New game: frees the effect images, starts LoadTask on its own
                            // thread, and moves to state 6 with score 0, stage 0 and 3 lives
                            // before resetState runs.
                            case 0: {
                                // start a new game: reset scores and progress
                                effectImages = null;
                                System.gc();
                                loaded = false;

                                Runnable gameTask = new LoadTask();
                                Thread gameThread = new Thread(gameTask);

                                gameThread.start();
                                // The back buffer is created on this thread while LoadTask runs in
                                // parallel.
                                backBuffer = Image.createImage(176, 143);
                                state = 6;
                                score = 0;
                                stage = 0;
                                lives = 3;
                                selected = -1;
                                lastStage = 0;
                                animFrame = 0;
                                resetState();
                                break;
                            }
                            // Continue starts from lastStage but still resets score and lives,
                            // just as a new game does.
                            case 1: {
                                stage = lastStage;
                                backBuffer = Image.createImage(176, 143);
                                loaded = false;

                                Runnable gameTask = new LoadTask();
                                Thread gameThread = new Thread(gameTask);

                                gameThread.start();
                                state = 6;
                                score = 0;
                                lives = 3;
                                effectImages = null;
                                selected = -1;
                                animFrame = 0;
                                resetState();
                                break;
                            }
                            // Help screen: loads the text and sets its scroll to the top limit of
                            // 15.
                            case 2: {
                                loadHelpStrings();
                                state = 4;
                                loadImages(new String[]{"/ui/rank.png"});
                                pauseTicks = 15;
                                break;
                            }
                            // State 13 shows the ranking screen; state 5 is the options screen,
                            // with its cursor reset.
                            case 3: {
                                state = 13;
                                loadImages(new String[]{"/ui/title.png", "/ui/rank.png"});
                                break;
                            }
                            case 4: {
                                loadImages(new String[]{"/ui/rank.png"});
                                state = 5;
                                cursor = 0;
                                break;
                            }
                            // The last entry ends the application.
                            case 5: {
                                midlet.notifyDestroyed();
                                break;
                            }
                        }
                        break;
                    }
                }
                break;
            }
            // Pause menu with two entries: 0 goes back to the title, tearing down the game images;
            // 1 resumes.
            case 3: {
                switch (delay) {
                    case 2:
                    case 5: {
                        cursor = (cursor + 1) % 2;
                        break;
                    }
                    case 20:
                    case 22:
                    case 53: {
                        switch (cursor) {
                            // Same setup as the title entry in state 1, but it first drops the
                            // tile images and the back buffer.
                            case 0: {
                                tileImages = null;
                                backBuffer = null;
                                loadImages(new String[]{"/ui/title.png", "/ui/titleback.png"});
                                state = 2;
                                flags[0] = 1;
                                flags[1] = 0;
                                cursor = 0;

                                entities = new int[30][12];

                                for (int i = 0; i < entities.length; i++) {
                                    entities[i][1] = Math.abs(random.nextInt() % screenWidth);
                                    entities[i][2] = Math.abs(random.nextInt() % height);
                                    entities[i][0] = Math.abs(random.nextInt() % 2);
                                }
                                break;
                            }
                            case 1: {
                                state = prevState;

                                // Music is only restarted if option 0 is on, matching the stop
                                // done when the pause opened.
                                if (musicEnabled[0]) {
                                    startPlayer(music);
                                }
                                break;
                            }
                        }
                        break;
                    }
                }
                break;
            }
            // Options screen: codes 1 and 6 both step the cursor, and codes 2 and 5 flip the
            // option under the cursor.
            case 5: {
                switch (delay) {
                    case 1: {
                        cursor = (cursor + 1) % 2;
                        break;
                    }
                    case 2:
                    case 5: {
                        musicEnabled[cursor] = !musicEnabled[cursor];
                        break;
                    }
                    case 6: {
                        cursor = (cursor + 1) % 2;
                        break;
                    }
                    // Code 21 leaves the options, returns to the title and saves to the named
                    // record through saveHighScores.
                    case 21: {
                        loadImages(new String[]{"/ui/title.png", "/ui/titleback.png"});
                        state = 2;
                        flags[0] = 1;
                        flags[1] = 0;
                        cursor = 0;
                        saveHighScores("SnowBros");
                        break;
                    }
                }
                break;
            }
            // Key presses during play; state 7 handles only held keys and releases.
            case 8:
            case 9:
            case 10:
            case 11:
            case 12: {
                switch (delay) {
                    case 1:
                    case 50: {
                        // Code 1 or 50 (keypad 2) starts a jump (state 3) only from the ground or
                        // walking states 0-2 and 5-8, so it cannot chain a second jump in the air.
                        switch (entities[0][5]) {
                            case 0:
                            case 1:
                            case 2:
                            case 5:
                            case 6:
                            case 7:
                            case 8: {
                                entities[0][5] = 3;
                                entities[0][6] = 0;
                                break;
                            }
                        }
                        break;
                    }
                    case 20:
                    case 53: {
                        // i starts at 1 so the player row is never tested against itself.
                        int i = 1;

                        // States 10 and above (grabbed, dying and the like) ignore the fire key.
                        if (entities[0][5] < 10) {
                            for (; i < entities.length; i++) {
                                if (entities[i][0] < 0) {
                                    continue;
                                }
                                // An entity qualifies once its counter [8] is above 120 and a
                                // 19x19 box above its foot point overlaps the player's 15x15 box.
                                if (entities[i][8] > 120 && rectsOverlap(entities[i][1] >> 8, (entities[i][2] >> 8) - 19, 19, 19, entities[0][1] >> 8, (entities[0][2] >> 8) - 15, 15, 15)) {
                                    if (!collided) {
                                        collided = true;
                                        bonusFlag = 1;
                                        score += 100;

                                        // Extra life per 30000 points: going from score 29950 to
                                        // 30050 makes (30050-0)/30000 = 1, so lastBonusScore
                                        // becomes 30050-50 = 30000 and lives rises by one; the
                                        // next life needs 60000.
                                        if ((score - lastBonusScore) / 30000 > 0) {
                                            lastBonusScore = score - score % 30000;
                                            lives++;
                                        }
                                    } else {
                                        bonusFlag = 1;
                                        score += 100;

                                        if ((score - lastBonusScore) / 30000 > 0) {
                                            lastBonusScore = score - score % 30000;
                                            lives++;
                                        }
                                    }
                                    // The entity is launched in direction 0 when the player is to
                                    // its right, otherwise in direction 1, so it always goes away
                                    // from the player.
                                    if (entities[0][1] > entities[i][1]) {

                                        launch(i, 0);
                                    } else {
                                        launch(i, 1);
                                    }
                                    break;
                                }
                            }
                            // i reaches the table length only when no entity was hit; then, in
                            // toggle mode (option 1 on), fire flips flags[0] and calls
                            // toggleFacing.
                            if (i == entities.length && musicEnabled[1]) {
                                if (flags[0] != 1) {
                                    flags[0] = 1;
                                } else {
                                    flags[0] = 0;
                                }
                                toggleFacing();
                            }
                        }
                        break;
                    }
                    // Code 21 pauses: the current state is saved so Resume can restore it.
                    case 21: {
                        prevState = state;
                        state = 3;
                        cursor = 0;

                        if (musicEnabled[0]) {
                            stopPlayer(music);
                        }
                        break;
                    }
                }
                break;
            }
            // On the ranking screen only code 21 leaves, and it rebuilds the title screen with a
            // new set of random entities.
            case 13: {
                if (delay == 21) {
                    loadImages(new String[]{"/ui/title.png", "/ui/titleback.png"});
                    state = 2;

                    flags[0] = 1;
                    flags[1] = 0;
                    cursor = 0;

                    entities = new int[30][12];

                    for (int i = 0; i < entities.length; i++) {
                        entities[i][1] = Math.abs(random.nextInt() % screenWidth);
                        entities[i][2] = Math.abs(random.nextInt() % height);
                        entities[i][0] = Math.abs(random.nextInt() % 2);
                    }
                }
                break;
            }
            // After the game ends, codes 20, 21 or 22 release the game images and show the ranking
            // screen.
            case 14: {
                if ((delay == 20) || (delay == 22) || (delay == 21)) {
                    tileImages = null;

                    backBuffer = null;

                    System.gc();
                    state = 13;
                    loadImages(new String[]{"/ui/title.png", "/ui/rank.png"});
                }
                break;
            }
        }
    }

    /**
     * Clears running and, during play, moves the player from a held-key animation to its resting
     * one; other player states are left alone.
     */
    public void keyReleased(int key) {
        this.running = false;

        switch (state) {
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12: {
                switch (entities[0][5]) {
                    // Walking (1) returns to standing (0), with the frame index reset so the new
                    // animation starts at frame 0.
                    case 1: {
                        entities[0][5] = 0;
                        entities[0][6] = 0;
                        break;
                    }
                    // When the player stops pushing, the rest state comes from flags 0 and 1 (both
                    // set gives 8, only 0 gives 6, only 1 gives 2, neither gives 0), and the
                    // pushed-entity index is cleared.
                    case 5: {
                        if (flags[0] == 1) {
                            if (flags[1] == 1) {
                                entities[0][5] = 8;
                            } else {
                                entities[0][5] = 6;
                            }
                        } else if (flags[1] == 1) {
                            entities[0][5] = 2;
                        } else {
                            entities[0][5] = 0;
                        }

                        flags[4] = -1;
                        entities[0][6] = 0;
                        break;
                    }
                    case 7: {
                        entities[0][5] = 6;
                        entities[0][6] = 0;
                        break;
                    }
                    // Releasing in state 11 moves to 12, which keeps the flags[7] countdown
                    // running in updateGame.
                    case 11: {
                        entities[0][5] = 12;
                        entities[0][6] = 0;
                        break;
                    }
                }
                break;
            }
        }
    }

    /**
     * Applies the effect of the last pressed key code; it must be called again for each step of
     * movement.
     */
    public void handleHeldKeys() {
        // The label lets each inner case leave the outer switch at once instead of breaking out
        // one level at a time.
        label28:
        switch (state) {
            // Help screen: codes 1/50 scroll toward the top and 6/56 toward the bottom, each by 5
            // pixels, clamped to the pauseTicks range.
            case 4: {
                switch (delay) {
                    case 1:
                    case 50: {
                        pauseTicks += 5;

                        if (pauseTicks > 15) {
                            pauseTicks = 15;
                        }

                        break;
                    }
                    case 6:
                    case 56: {
                        pauseTicks -= 5;

                        // Lower limit: with 10 help lines, 204 - 190 - 19 = -5, so the text can
                        // scroll until its last line is above the bottom.
                        if (pauseTicks < height - helpStrings.length * 19 - 19) {
                            pauseTicks = height - helpStrings.length * 19 - 19;
                        }

                        break;
                    }
                    case 21: {
                        state = 2;
                        loadImages(new String[]{"/ui/title.png", "/ui/titleback.png"});
                        flags[0] = 1;
                        flags[1] = 0;
                        cursor = 0;
                        helpStrings = null;
                        break;
                    }
                }
                break;
            }
            // During play nothing here moves the player while it is grabbed (10) or dying (13).
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12: {
                if (entities[0][5] == 10 || entities[0][5] == 13) {
                    break;
                }
                switch (delay) {
                    case 1:
                    case 50: {
                        // In state 12 up moves 2 pixels (512 in fixed point), and the top of the
                        // frame is kept 32 pixels below the screen top.
                        if (entities[0][5] == 12) {
                            entities[0][2] -= 512;
                            if ((entities[0][2] >> 8)
                                    - frameData[entities[0][0]][entities[0][5]][entities[0][6]][3]
                                    - 32 < 0) {
                                // Puts the foot point at frame height + 32 pixels, shifted back
                                // into fixed point.
                                entities[0][2] =
                                        frameData[entities[0][0]][entities[0][5]][entities[0][6]][3] + 32 << 8;
                            }
                        }
                        break;
                    }
                    case 6:
                    case 56: {
                        if (entities[0][5] == 12) {
                            entities[0][2] += 512;

                            // Down is clamped at pixel 164; 41984 is 164 << 8.
                            if (entities[0][2] >> 8 > 164) {
                                entities[0][2] = 41984;
                            }
                        }
                        break;
                    }
                    case 2:
                    case 52: {
                        // Column 3 is the facing: 0 after a left key, 1 after a right key.
                        entities[0][3] = 0;

                        switch (entities[0][5]) {
                            // Standing falls through to the walking case after resetting the
                            // frame, so the first step begins a fresh walk animation.
                            case 0: {
                                entities[0][6] = 0;
                            }
                            case 1: {
                                // If checkCollision reports contact, the player switches to
                                // pushing (5) instead of moving; otherwise it walks at its type's
                                // speed from delays.
                                if (checkCollision()) {
                                    entities[0][5] = 5;
                                    entities[0][6] = 0;
                                } else {
                                    flags[4] = -1;
                                    entities[0][5] = 1;
                                    moveLeft(0, delays[entities[0][0]]);
                                }
                                break label28;
                            }
                            case 2: {
                                if (checkCollision()) {
                                    entities[0][5] = 5;
                                    entities[0][6] = 0;
                                    break label28;
                                }
                                flags[4] = -1;
                                moveLeft(0, 800);
                                break label28;
                            }
                            // Jumping (3) and falling (4) steer with fixed speeds 600 and 250,
                            // without checking for contact.
                            case 3: {
                                moveLeft(0, 600);
                                break label28;
                            }
                            case 4: {
                                moveLeft(0, 250);
                                break label28;
                            }
                            case 5: {
                                // Pushing moves the pushed entity first, and the player follows
                                // only if moveLeft reports that the entity moved; the entity's
                                // counter [8] grows on every step either way.
                                if (moveLeft(flags[4], 350)) {
                                    moveLeft(0, 350);
                                }

                                entities[flags[4]][8]++;
                                break label28;
                            }
                            // Same fall-through as case 0, for the rest state 6 that leads to the
                            // moving state 7.
                            case 6: {
                                entities[0][6] = 0;
                            }
                            case 7: {
                                if (checkCollision()) {
                                    entities[0][5] = 5;
                                    entities[0][6] = 0;
                                    break label28;
                                }
                                flags[4] = -1;
                                entities[0][5] = 7;
                                moveLeft(0, delays[entities[0][0]]);
                                break label28;
                            }
                            case 8: {
                                if (checkCollision()) {
                                    entities[0][5] = 5;
                                    entities[0][6] = 0;
                                    break label28;
                                }
                                flags[4] = -1;
                                moveLeft(0, 800);
                                break label28;
                            }
                            case 11: {
                                // State 11 moves 2 pixels per call and is clamped at the left
                                // edge.
                                entities[0][1] -= 512;

                                if (entities[0][1] < 0) {
                                    entities[0][1] = 0;
                                }
                                break label28;
                            }
                            // A horizontal key in state 12 goes back to state 11.
                            case 12: {
                                entities[0][5] = 11;
                                entities[0][6] = 0;
                                break label28;
                            }
                        }
                        break;
                    }
                    case 5:
                    case 54: {
                        // Mirror of the left branch, with facing set to 1 and moveRight used.
                        entities[0][3] = 1;

                        switch (entities[0][5]) {
                            case 0: {
                                entities[0][6] = 0;
                            }
                            case 1: {
                                if (checkCollision()) {
                                    entities[0][5] = 5;
                                    entities[0][6] = 0;
                                } else {
                                    flags[4] = -1;
                                    entities[0][5] = 1;
                                    moveRight(0, delays[entities[0][0]]);
                                }
                                break label28;
                            }
                            case 2: {
                                if (checkCollision()) {
                                    entities[0][5] = 5;
                                    entities[0][6] = 0;
                                    break label28;
                                }
                                flags[4] = -1;
                                moveRight(0, 800);
                                break label28;
                            }
                            case 3: {
                                moveRight(0, 600);
                                break label28;
                            }
                            case 4: {
                                moveRight(0, 250);
                                break label28;
                            }
                            case 5: {
                                if (moveRight(flags[4], 350)) {
                                    moveRight(0, 350);
                                }

                                entities[flags[4]][8]++;
                                break label28;
                            }
                            case 6: {
                                entities[0][6] = 0;
                            }
                            case 7: {
                                if (checkCollision()) {
                                    entities[0][5] = 5;
                                    entities[0][6] = 0;
                                    break label28;
                                }
                                flags[4] = -1;
                                entities[0][5] = 7;
                                moveRight(0, delays[entities[0][0]]);
                                break label28;
                            }
                            case 8: {
                                if (checkCollision()) {
                                    entities[0][5] = 5;
                                    entities[0][6] = 0;
                                    break label28;
                                }
                                flags[4] = -1;
                                moveRight(0, 800);
                                break label28;
                            }
                            // Clamps so the frame's right edge, x plus frame width, stays within
                            // screenWidth.
                            case 11: {
                                entities[0][1] += 512;

                                if ((entities[0][1] >> 8) + frameData[entities[0][0]][entities[0][5]][entities[0][6]][2] > screenWidth) {
                                    entities[0][1]
                                            = screenWidth - frameData[entities[0][0]][entities[0][5]][entities[0][6]][2] << 8;
                                }
                                break label28;
                            }
                            case 12: {
                                entities[0][5] = 11;
                                entities[0][6] = 0;
                                break label28;
                            }
                        }
                        break;
                    }
                    // Hold mode (option 1 off): each fire press refreshes lastInputTime and sets
                    // flags[0] if it was clear, and updateGame clears it again after 500 ms
                    // without a press.
                    case 20:
                    case 53: {
                        if (!musicEnabled[1]) {
                            lastInputTime = System.currentTimeMillis();

                            if (flags[0] != 1) {
                                flags[0] = 1;
                                toggleFacing();
                            }
                        }
                    }
                }
                break;
            }
        }
    }

    /**
     * Paints the top and bottom HUD bands: background strips, a life icon 6 pixels apart for each
     * life, the centred score, the stage timer marker and the bottom gauge.
     */
    public void drawHud(Graphics g) {
        g.setColor(0);
        // The clip limits each fill and strip to its 32-pixel band so the play area between them
        // is left untouched.
        g.setClip(0, 0, screenWidth, 32);
        g.fillRect(0, 0, screenWidth, 32);
        g.drawImage(sprites[6], 0, 0, 0);
        g.setClip(0, 175, screenWidth, 32);
        g.clipRect(0, 175, screenWidth, height);
        g.drawImage(sprites[6], 0, 175, 0);
        drawSprite(g, sprites[3], 7, 4, 82, 0, 15, 18, false);

        // Life icons step 6 pixels apart from x = 25, so 3 lives appear at 25, 31 and 37.
        for (int i = 0; i < lives; i++) {
            drawSprite(g, sprites[3], 25 + 6 * i, 7, 72, 34, 11, 13, false);
        }

        // Align 1 centres the score on the screen's middle column.
        drawNumber(g, screenWidth >> 1, 7, score, 1);

        // On stages 6, 13 and 18 the timer bar and its marker are left out.
        if (stage != 6 && stage != 13 && stage != 18) {
            drawSprite(g, sprites[3], 128, 8, 40, 9, 42, 10, false);

            if (timers[6] > 0) {
                // The marker moves left as timers[6] grows: 60 puts it at 154 - 27 = 127 and 30 at
                // 141; at 0 it is not drawn.
                drawSprite(g, sprites[3], 154 - 27 * timers[6] / 60, 6, 72, 19, 15, 15, false);
            }
        }

        drawSprite(g, sprites[3], 0, 185, 0, 2, 40, 17, false);
        drawSprite(g, sprites[3], 40, 185, 0, 2, 40, 17, false);
        drawSprite(g, charImages[3], 92, 185, 0, 2, 40, 17, true);
        drawSprite(g, charImages[3], 132, 185, 0, 2, 40, 17, true);
        drawSprite(g, sprites[3], 52, 180, 0, 19, 72, 16, false);
        // The gauge source width is animFrame * 18, so each unit adds 18 pixels of the bar.
        drawSprite(g, sprites[3], 52, 184, 0, 35, animFrame * 18, 12, false);
    }

    /**
     * Draws value right-aligned so that its last digit ends at x, cutting 9x13 digit cells from
     * effectImages[1].
     */
    public void drawScore(Graphics g, int x, int y, int value) {
        String scoreStr = Integer.toString(value);

        for (int j = 0; j < scoreStr.length(); j++) {
            String digit = scoreStr.substring(j, j + 1);
            int digitVal = Integer.parseInt(digit);
            // For 250 at x = 100 the digits start at 73, 82 and 91, as x - (3 - j) * 9.
            drawSprite(g, effectImages[1], x - (scoreStr.length() - j) * 9, y, digitVal * 9, 50, 9, 13, false);
        }
    }

    /**
     * Digit glyphs sit in a row at y 47 of the HUD sheet, 9 pixels apart, so digit d starts at d *
     * 9.
     */
    public void drawDigit(Graphics g, int x, int y, int digit) {
        drawSprite(g, sprites[3], x, y, digit * 9, 47, 9, 12, false);
    }

    /**
     * Align 0 draws left-to-right from x; any other value centres the digits around x.
     */
    public void drawNumber(Graphics g, int x, int y, int value, int align) {
        String numStr = Integer.toString(value);

        if (align == 0) {
            for (int j = 0; j < numStr.length(); j++) {
                drawDigit(g, x + j * 9, y, Integer.parseInt(numStr.substring(j, j + 1)));
            }
        } else {
            for (int j = 0; j < numStr.length(); j++) {
                String digit = numStr.substring(j, j + 1);
                int digitVal = Integer.parseInt(digit);
                // Centring uses half the digit count rounded down: for 12345 at x = 88 the digits
                // start at 70, 79, 88, 97 and 106.
                drawDigit(g, x - ((numStr.length() >> 1) - j) * 9, y, digitVal);
            }
        }
    }

    /**
     * One game tick for the player: ends hold mode after a timeout, advances jump, fall, timed and
     * death states, starts a fall when unsupported, then checks contact with entities and slots.
     */
    public void updateGame() {
        // In hold mode flags[0] drops back to 0 once 500 ms pass without a fire press.
        if (!musicEnabled[1] && System.currentTimeMillis() - lastInputTime > 500L && flags[0] != 0) {
            flags[0] = 0;
            toggleFacing();
        }

        // flags[6] is an immunity countdown; while it is above 0 the contact loops below are
        // skipped.
        if (flags[6] > 0) {
            flags[6]--;
        }

        switch (entities[0][5]) {
            // Jump: rises 765/256, about 3 pixels per tick, until the last frame of the type-0
            // jump animation, then falls with starting speed 500.
            case 3: {
                entities[0][2] -= 765;

                if (entities[0][6] >= frameData[0][3].length - 1) {
                    if (flags[0] == 1) {
                        entities[0][5] = 9;
                        entities[0][7] = 500;
                    } else {
                        entities[0][5] = 4;
                        entities[0][7] = 500;
                    }

                    entities[0][6] = 0;
                }

                break;
            }
            case 4:
            case 9: {
                // While isSpawnClear(0) holds, wallDistance gives the next y from speed [7], which
                // grows by 20 per tick, so the fall speeds up.
                if (isSpawnClear(0)) {
                    entities[0][2] = wallDistance(entities[0][1], entities[0][2], 15, entities[0][7]);
                    entities[0][7] += 20;

                    // A player whose frame top has passed below the screen re-enters at y 32
                    // pixels (8192 = 32 << 8).
                    if ((entities[0][2] >> 8) - frameData[0][entities[0][5]][entities[0][6]][3] > height) {
                        entities[0][2] = 8192;
                    }
                } else {
                    // On landing the rest state is picked from flags 0 and 1, the same mapping
                    // keyReleased uses after pushing.
                    if (flags[0] == 1) {
                        if (flags[1] == 1) {
                            entities[0][5] = 8;
                        } else {
                            entities[0][5] = 6;
                        }
                    } else if (flags[1] == 1) {
                        entities[0][5] = 2;
                    } else {
                        entities[0][5] = 0;
                    }

                    entities[0][6] = 0;
                }

                break;
            }
            // States 11 and 12 last until flags[7] runs out, then the player drops into a fall.
            case 11:
            case 12: {
                flags[7]--;

                if (flags[7] <= 0) {
                    entities[0][5] = 4;
                    entities[0][7] = 500;
                    entities[0][6] = 0;
                }

                break;
            }
            case 13: {
                // The death animation replays [9] more times after it first ends, since it counts
                // down while [9] >= 0; with 8 that is 10 plays in all.
                if (entities[0][6] >= frameData[0][13].length - 1) {
                    if (entities[0][9] >= 0) {
                        --entities[0][9];
                        entities[0][6] = 0;
                    } else {
                        // With lives left the round restarts; otherwise the game ends, the images
                        // are freed, the ranking is loaded and the score is inserted and saved.
                        if (lives > 0) {
                            resetState();
                        } else {
                            stopPlayer(music);
                            state = 13;
                            tileImages = null;
                            backBuffer = null;
                            System.gc();
                            loadImages(new String[]{"/ui/title.png", "/ui/rank.png"});
                            insertHighScore();
                            saveHighScores("SnowBros");
                        }

                        // Returns so no contact checks run on the tick the round restarts or the
                        // game ends.
                        return;
                    }
                }
                break;
            }
        }

        // Outside state 7, a player with no support starts to fall unless it is already jumping,
        // falling, timed, grabbed or dying; flags[0] chooses fall state 9 or 4.
        if (state != 7 && isSpawnClear(0) && entities[0][5] != 3 && entities[0][5] != 4 && entities[0][5] != 11
                && entities[0][5] != 12 && entities[0][5] != 4 && entities[0][5] != 9 && entities[0][5] != 10
                && entities[0][5] != 13) {
            if (flags[0] == 1) {
                entities[0][5] = 9;
            } else {
                entities[0][5] = 4;
            }

            entities[0][6] = 0;
            entities[0][7] = 500;
        }

        // The loop test re-reads the player state and immunity each pass, so it stops as soon as a
        // contact sets a state above 9.
        for (int k = 1; k < entities.length && (entities[0][5] <= 9 && flags[6] <= 0); k++) {
            // An entity can hurt only if it is active, not type 14, in a state below its type's
            // limit in stateLimits, and its counter [8] is not positive.
            if (entities[k][0] >= 0
                    && entities[k][0] != 14
                    && (entities[k][0] == -1 || entities[k][5] < stateLimits[entities[k][0]])
                    && entities[k][8] <= 0) {
                // Hitboxes are 6x15 strips centred in each frame: a 20-pixel-wide frame gives an
                // offset of (20 - 6) >> 1 = 7.
                int enemyW = frameData[entities[k][0]][entities[k][5]][entities[k][6]][2] - 6 >> 1;
                int enemyH = frameData[entities[k][0]][entities[k][5]][entities[k][6]][3] - 6 >> 1;
                int playerW = frameData[entities[0][0]][entities[0][5]][entities[0][6]][2] - 6 >> 1;
                int playerH = frameData[entities[0][0]][entities[0][5]][entities[0][6]][3] - 6 >> 1;

                if (rectsOverlap((entities[k][1] >> 8) + enemyW, (entities[k][2] >> 8) + enemyH, 6, 15, (entities[0][1] >> 8) + playerW, (entities[0][2] >> 8) + playerH, 6, 15)) {
                    // Any type other than 1 is fatal: one life is lost and the death animation
                    // starts, with 8 replays if lives remain or 16 at game over.
                    if (entities[k][0] != 1) {
                        lives--;
                        entities[0][5] = 13;
                        entities[0][6] = 0;

                        if (lives > 0) {
                            entities[0][9] = 8;
                        } else {
                            entities[0][9] = 16;
                        }

                        // The counters are reset at once so nothing more runs against the dying
                        // player.
                        resetCounters();
                        break;
                    }

                    // A type-1 contact grabs the player (state 10) and remembers the entity in
                    // flags[5]; on stages 6, 13 and 18 it instead bounces the player upward with
                    // 40 ticks of immunity.
                    if (stage != 6 && stage != 13 && stage != 18) {
                        entities[0][5] = 10;
                        entities[0][6] = 0;
                        flags[5] = k;
                    } else {
                        entities[0][5] = 3;
                        entities[0][6] = 0;
                        flags[6] = 40;
                    }
                }
            }
        }

        // Same stop rule as the entity loop: once the player is above state 9 or immune, no more
        // slots are tested.
        for (int m = 0; m < slots.length && (entities[0][5] <= 9 && flags[6] <= 0); m++) {
            if (slots[m][0] >= 0) {
                int playerW = frameData[entities[0][0]][entities[0][5]][entities[0][6]][2] - 6 >> 1;
                int playerH = frameData[entities[0][0]][entities[0][5]][entities[0][6]][3] - 6 >> 1;

                // The slot box hangs above its foot point with the width and height from
                // colorRegions for its type and frame; the player box is 6 pixels wide and 15 - 2
                // * playerH tall.
                if (rectsOverlap(slots[m][1] >> 8, (slots[m][2] >> 8) - colorRegions[slots[m][0]][slots[m][3]][3],
                        colorRegions[slots[m][0]][slots[m][3]][2], colorRegions[slots[m][0]][slots[m][3]][3], (entities[0][1] >> 8) + playerW, (entities[0][2] >> 8) + playerH - 15, 6, 15 - (
                                playerH
                                        << 1))) {
                    // Touching any live slot is always fatal, and the method returns at once, with
                    // the same death setup as an entity hit.
                    lives--;
                    entities[0][5] = 13;
                    entities[0][6] = 0;

                    if (lives > 0) {
                        entities[0][9] = 8;
                    } else {
                        entities[0][9] = 16;
                    }

                    resetCounters();
                    return;
                }
            }
        }
    }
}
