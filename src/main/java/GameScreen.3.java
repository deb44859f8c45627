/*
 * Runs the game's screen: it turns key presses into moves between numbered game states, moves the
 * player sprite while keys are held, and draws the heads-up display. keyPressed stores the key as
 * a positive code in bonus and sets gameOver2, and keyReleased clears gameOver2, so update can act
 * on a key that is still held. Starting or continuing a game swaps in fresh images, then runs a
 * thread that closes a curtain, waits for loadingDone and opens it into a play state chosen by
 * stage. Actors live in sprites as rows of ints, with positions stored as pixels shifted left by
 * 8.
 */
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen extends FullCanvas implements Runnable {
    /**
     * Used here only as the source of the application properties that make up the SMS number and
     * message in states 15 and 17.
     */
    public SnowBros game;
    public boolean paused;
    /**
     * Set to true and not changed by any code here.
     */
    public boolean running = true;
    /**
     * Starts at 0 and becomes 1 once a game is started, so "continue" acts like a new game until
     * one has been played.
     */
    public int coins = 0;
    public Random random = new Random();
    public long startTime;
    public Image[] spriteImages;
    public Image[] tileImages;
    public Image background;
    public Image[] menuImages;
    /**
     * Numbered state that every key handler and update switch on: 1 leaves on any key, 2 is the
     * title menu, 3 the pause menu, 4 a scrolling text page, 5 options, 6 loading behind the
     * curtain, 7 to 12 play, and 13, 14, 15 and 17 further screens that lead back to the menus.
     */
    public int gameState = -1;
    /**
     * Play state saved when key 6 pauses, and restored by the pause menu's resume choice.
     */
    public int lastGameStatus = -1;
    public boolean gameOver = false;
    public int level;
    public int screenWidth = 176;
    public int screenHeight = 208;
    public boolean loadingDone;
    /**
     * Curtain height in pixels, moved in steps of 5 by the loading thread between 0 and a little
     * past screenHeight.
     */
    public int curtainHeight;
    public boolean curtainClosed;
    /**
     * Stage number; stages 6, 13 and 18 send the curtain thread to play states 10, 11 and 12 and
     * hide the stage gauge in drawHud.
     */
    public int stage;
    public int score;
    public int lives;
    public int bossTimer;
    /**
     * Cursor of the current menu, wrapped with modulo by the size of that menu.
     */
    public int counter;
    /**
     * True from a key press until its release; state 15 clears it straight away on a press.
     */
    public boolean gameOver2;
    /**
     * Last pressed key as a positive code, kept after release and read again by update.
     */
    public int bonus;
    /**
     * One row of 12 ints per actor, row 0 being the player: column 0 is the kind, 1 and 2 are x
     * and y times 256, 3 faces left (0) or right (1), 5 is the action, 6 the frame and 8 a
     * counter. The title screen refills it with 30 rows that hold only a kind and a position.
     */
    public int[][] sprites;
    /**
     * Player values: index 0 is flipped or forced by the select key, 0 and 1 choose the action
     * after a release, and 4 holds the row of a pushed sprite or -1.
     */
    public int[] playerVar = new int[8];
    public int[] bonusTimers = new int[11];
    /**
     * Option switches flipped in the options menu; index 0 chooses whether select flips
     * playerVar[0] on each press or sets it while held.
     */
    public boolean[] soundFlags;
    public Vector menuItems;
    public long lastInputTime;
    /**
     * Drawn by drawHud as a bar 18 units wider for each count, so 0 draws nothing.
     */
    public int comboCount;
    public int hoveredTile = -1;
    /**
     * Score at which the last extra life was given, always a multiple of 30000.
     */
    public int lastScoreMilestone = 0;
    public int promptType;
    /**
     * Grows by 30 each time continue is chosen with no lives left.
     */
    public int continueCost = 30;
    /**
     * Frame bytes by kind, action and frame; index 2 feeds the right-edge clamp and index 3 the
     * top clamp in update.
     */
    public byte[][][][] frameDefine = new byte[15][][][];
    /**
     * Walking speed by sprite kind in 1/256 pixel per call, so kind 0 moves 450/256, about 1.76
     * pixels.
     */
    public int[] COMBO_SPEED = {450, 1500, 150, 500, 500, 500, 550, 500, 500, 500, 400, 450, 500, 400, 300};
    public int savedStage;
    public int bitmapTimer;
    public static int displayMode = 1;

    // Key codes are handled as positive values: 1-4 directions, 5 select, 6/7 soft keys.
    public void keyPressed(int keyCode) {
        // Negative key codes are folded into positive ones so each case below has a single value
        // to match.
        bonus = (keyCode < 0) ? -keyCode : keyCode;
        gameOver2 = true;
        switch (gameState) {
            case 1:
                // Any key leaves state 1 for the title menu and fills sprites with 30 random title
                // entries.
                loadImages(new String[]{"/title.png", "/titleback.png"});
                gameState = 2;
                playerVar[0] = 1;
                playerVar[1] = 0;
                counter = 0;
                sprites = new int[30][12];
                for (int i = 0; i < sprites.length; i++) {
                    // Math.abs of nextInt() % 176 gives 0 to 175, so x always falls inside the
                    // screen, and y likewise falls between 0 and 207.
                    sprites[i][1] = Math.abs(random.nextInt() % screenWidth);
                    sprites[i][2] = Math.abs(random.nextInt() % screenHeight);
                    sprites[i][0] = Math.abs(random.nextInt() % 2);
                }
                break;
            case 2:
                switch (bonus) {
                    case 1:
                    case 3:
                        // Adding 5 modulo 6 steps back once with wraparound over the six title
                        // entries, so 0 becomes 5.
                        counter = (counter + 5) % 6;
                        break;
                    case 2:
                    case 4:
                        counter = (counter + 1) % 6;
                        break;
                    case 5:
                    case 6:
                    case 53:
                        // The counter values 0 to 5 stand for the entries marked play, continue,
                        // two screens, options and end.
                        switch (counter) {
                            case 0://play
                                coins = 1;
                                // Drops the title images and asks for a collection before the play
                                // images are created.
                                menuImages = null;
                                System.gc();
                                loadingDone = false;
                                // Closes the curtain, waits until loading is done, then opens it into the next state
                                new Thread(new Runnable() {
                                    private final GameScreen screen;

                                    {
                                        screen = GameScreen.this;
                                        GameScreen.this.loadingDone = false;
                                        GameScreen.this.curtainHeight = 0;
                                        GameScreen.this.curtainClosed = false;
                                    }

                                    public void run() {
                                        while (true) {
                                            try {
                                                // At 5 pixels per 45 ms tick the curtain covers 208
                                                // pixels in 42 ticks, about 1.9 seconds, and takes
                                                // about as long to open.
                                                Thread.sleep(45L);
                                            } catch (Exception e) {}
                                            if (!screen.curtainClosed) {
                                                screen.curtainHeight += 5;
                                            }
                                            if (screen.curtainHeight >= screen.screenHeight) {
                                                screen.curtainClosed = true;
                                            }
                                            // Opening waits for both a fully closed curtain and
                                            // loadingDone, so the loop keeps spinning while
                                            // loading is in progress.
                                            if (screen.loadingDone && screen.curtainClosed) {
                                                screen.curtainHeight -= 5;
                                                if (screen.curtainHeight < 0) {
                                                    // stage is read only here, at the end, so it is
                                                    // whatever the key thread and the loading code have
                                                    // set by then.
                                                    if (screen.stage == 6) {
                                                        screen.gameState = 10;
                                                        screen.bossTimer = 60;
                                                        screen.startMusic();
                                                        screen.startTime = System.currentTimeMillis();
                                                    } else if (screen.stage == 13) {
                                                        screen.gameState = 11;
                                                        screen.startMusic();
                                                        screen.startTime = System.currentTimeMillis();
                                                    } else if (screen.stage == 18) {
                                                        screen.gameState = 12;
                                                        screen.startMusic();
                                                        screen.startTime = System.currentTimeMillis();
                                                    } else {
                                                        screen.gameState = 7;
                                                    }
                                                    return;
                                                }
                                            }
                                        }
                                    }
                                }).start();
                                // Creates a mutable 176 by 143 image for the play area, which the
                                // loading code can draw into.
                                background = Image.createImage(176, 143);
                                stage = 0;
                                // State 6 holds the game behind the curtain until the thread above
                                // picks the play state.
                                gameState = 6;
                                score = 0;
                                lastScoreMilestone = 0;
                                lives = 3;
                                hoveredTile = -1;
                                savedStage = 0;
                                comboCount = 0;
                                // Called after score, lives and stage are reset so that it starts
                                // from these values.
                                startNew();
                                break;
                            case 1://continue
                                // With no game started yet (coins 0) continue runs the same
                                // new-game sequence as play, then marks a game as started.
                                if (coins == 0) {
                                    menuImages = null;
                                    System.gc();
                                    loadingDone = false;
                                    // Same curtain sequence as for play: close, wait for
                                    // loadingDone, then choose the state from stage.
                                    new Thread(new Runnable() {
                                        private final GameScreen screen;

                                        {
                                            screen = GameScreen.this;
                                            GameScreen.this.loadingDone = false;
                                            GameScreen.this.curtainHeight = 0;
                                            GameScreen.this.curtainClosed = false;
                                        }

                                        public void run() {
                                            while (true) {
                                                try {
                                                    Thread.sleep(45L);
                                                } catch (Exception e) {}
                                                if (!screen.curtainClosed) {
                                                    screen.curtainHeight += 5;
                                                }
                                                if (screen.curtainHeight >= screen.screenHeight) {
                                                    screen.curtainClosed = true;
                                                }
                                                if (screen.loadingDone && screen.curtainClosed) {
                                                    screen.curtainHeight -= 5;
                                                    if (screen.curtainHeight < 0) {
                                                        if (screen.stage == 6) {
                                                            screen.gameState = 10;
                                                            screen.bossTimer = 60;
                                                            screen.startMusic();
                                                            screen.startTime = System.currentTimeMillis();
                                                        } else if (screen.stage == 13) {
                                                            screen.gameState = 11;
                                                            screen.startMusic();
                                                            screen.startTime = System.currentTimeMillis();
                                                        } else if (screen.stage == 18) {
                                                            screen.gameState = 12;
                                                            screen.startMusic();
                                                            screen.startTime = System.currentTimeMillis();
                                                        } else {
                                                            screen.gameState = 7;
                                                        }
                                                        return;
                                                    }
                                                }
                                            }
                                        }
                                    }).start();
                                    background = Image.createImage(176, 143);
                                    stage = 0;
                                    gameState = 6;
                                    score = 0;
                                    lastScoreMilestone = 0;
                                    lives = 3;
                                    hoveredTile = -1;
                                    savedStage = 0;
                                    comboCount = 0;
                                    startNew();
                                    coins = 1;
                                    break;
                                }
                                // With lives left, the saved data is read and play resumes at
                                // savedStage behind the curtain.
                                if (lives > 0) {
                                    restoreState("SnowBros");
                                    promptType = 5;
                                    menuImages = null;
                                    System.gc();
                                    // Has to be set before the curtain thread finishes, because
                                    // that thread picks the play state from stage.
                                    stage = savedStage;
                                    background = Image.createImage(176, 143);
                                    loadingDone = false;
                                    new Thread(new Runnable() {
                                        private final GameScreen screen;

                                        {
                                            screen = GameScreen.this;
                                            GameScreen.this.loadingDone = false;
                                            GameScreen.this.curtainHeight = 0;
                                            GameScreen.this.curtainClosed = false;
                                        }

                                        public void run() {
                                            while (true) {
                                                try {
                                                    Thread.sleep(45L);
                                                } catch (Exception e) {}
                                                if (!screen.curtainClosed) {
                                                    screen.curtainHeight += 5;
                                                }
                                                if (screen.curtainHeight >= screen.screenHeight) {
                                                    screen.curtainClosed = true;
                                                }
                                                if (screen.loadingDone && screen.curtainClosed) {
                                                    screen.curtainHeight -= 5;
                                                    if (screen.curtainHeight < 0) {
                                                        if (screen.stage == 6) {
                                                            screen.gameState = 10;
                                                            screen.bossTimer = 60;
                                                            screen.startMusic();
                                                            screen.startTime = System.currentTimeMillis();
                                                        } else if (screen.stage == 13) {
                                                            screen.gameState = 11;
                                                            screen.startMusic();
                                                            screen.startTime = System.currentTimeMillis();
                                                        } else if (screen.stage == 18) {
                                                            screen.gameState = 12;
                                                            screen.startMusic();
                                                            screen.startTime = System.currentTimeMillis();
                                                        } else {
                                                            screen.gameState = 7;
                                                        }
                                                        return;
                                                    }
                                                }
                                            }
                                        }
                                    }).start();
                                    gameState = 6;
                                    menuImages = null;
                                    hoveredTile = -1;
                                    comboCount = 0;
                                    // Calls prepareStage with 2 where a new game calls startNew.
                                    prepareStage(2);
                                    break;
                                }
                                // With no lives left, the cost rises by 30 (30, then 60 and so on)
                                // and state 17 offers the paid continue.
                                continueCost += 30;
                                gameState = 17;
                                restoreState("SnowBros");
                                promptType = 3;
                                break;
                            case 2:
                                gameState = 4;
                                loadImages(new String[]{"/rank.png"});
                                bitmapTimer = 15;
                                break;
                            case 3:
                                gameState = 13;
                                loadImages(new String[]{"/title.png", "/rank.png"});
                                break;
                            case 4://options
                                gameState = 5;
                                loadImages(new String[]{"/rank.png"});
                                counter = 0;
                                break;
                            case 5://end
                                paused = false;
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
                break;
            // Pause menu: keys 3 and 4 switch between return-to-title (0) and resume (1).
            case 3:
                switch (bonus) {
                    case 3:
                    case 4:
                        counter = (counter + 1) % 2;
                        break;
                    case 5:
                    case 6:
                    case 53:
                        switch (counter) {
                            case 0:
                                // Drops the play images before the title images are loaded.
                                tileImages = null;
                                background = null;
                                loadImages(new String[]{"/title.png", "/titleback.png"});
                                gameState = 2;
                                playerVar[0] = 1;
                                playerVar[1] = 0;
                                counter = 0;
                                sprites = new int[30][12];
                                for (int i = 0; i < sprites.length; i++) {
                                    sprites[i][1] = Math.abs(random.nextInt() % screenWidth);
                                    sprites[i][2] = Math.abs(random.nextInt() % screenHeight);
                                    sprites[i][0] = Math.abs(random.nextInt() % 2);
                                }
                                break;
                            case 1:
                                // Goes back to the play state saved when key 6 paused, and
                                // restarts the music stopped then.
                                gameState = lastGameStatus;
                                startMusic();
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
                // Runs after every key in this state, whatever the key did.
                loadState("SnowBros");
                break;
            case 5:
                switch (bonus) {
                    case 1:
                        // Adding size minus 1 moves up with wraparound, so with 3 items counter 0
                        // becomes 2.
                        counter = (counter + menuItems.size() - 1) % menuItems.size();
                        break;
                    case 2:
                        counter = (counter + 1) % menuItems.size();
                        break;
                    case 3:
                    case 4:
                        // Left and right flip the selected switch instead of moving the cursor.
                        soundFlags[counter] = !soundFlags[counter];
                        // options 1 and 2 exclude each other when there are three options
                        if (counter == 2 && menuItems.size() == 3 && soundFlags[2] && soundFlags[1]) {
                            soundFlags[1] = false;
                        }
                        if (counter == 1 && menuItems.size() == 3 && soundFlags[2] && soundFlags[1]) {
                            soundFlags[2] = false;
                        }
                        break;
                    // Key 7 leaves the options for the title menu and reloads the saved data.
                    case 7:
                        loadImages(new String[]{"/title.png", "/titleback.png"});
                        gameState = 2;
                        playerVar[0] = 1;
                        playerVar[1] = 0;
                        counter = 0;
                        loadState("SnowBros");
                        break;
                    default:
                        break;
                }
                break;
            // Play states 8 to 12 handle jump, attack and pause presses; state 7 is not among
            // these cases.
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
                switch (bonus) {
                    case 1:
                    case 50:
                        // A jump (action 3, frame 0) starts only from the actions listed; any
                        // other action ignores the key.
                        switch (sprites[0][5]) {
                            case 0:
                            case 1:
                            case 2:
                            case 5:
                            case 6:
                            case 7:
                            case 8:
                                sprites[0][5] = 3;
                                sprites[0][6] = 0;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 5:
                    case 53:
                        {
                            // Actions 10 and above block the select key here.
                            if (sprites[0][5] >= 10) {
                                break;
                            }
                            // hit a trapped enemy touching the player
                            int i = 1;
                            while (i < sprites.length) {
                                // Skips rows with a negative kind or a counter of 120 or less, and
                                // rows whose 19 by 19 box does not overlap the player's 15 by 15
                                // box; both boxes rise from the y value, which marks their bottom
                                // edge.
                                if (sprites[i][0] < 0 || sprites[i][8] <= 120 || !overlaps(sprites[i][1] >> 8, (sprites[i][2] >> 8) - 19, 19,
                                        19, sprites[0][1] >> 8, (sprites[0][2] >> 8) - 15, 15, 15)) {
                                    i++;
                                    continue;
                                }
                                // The first such hit also sets gameOver; apart from that both
                                // branches are the same.
                                if (!gameOver) {
                                    gameOver = true;
                                    level = 1;
                                    score += 100;
                                    // An extra life comes each time the score passes a new
                                    // multiple of 30000: from 29950 a hit of 100 gives 30050,
                                    // 30050 / 30000 is 1, so the milestone becomes 30000 and lives
                                    // rise by one.
                                    if ((score - lastScoreMilestone) / 30000 > 0) {
                                        lastScoreMilestone = score - score % 30000;
                                        lives++;
                                    }
                                } else {
                                    level = 1;
                                    score += 100;
                                    if ((score - lastScoreMilestone) / 30000 > 0) {
                                        lastScoreMilestone = score - score % 30000;
                                        lives++;
                                    }
                                }
                                // The second argument of initActor depends on which side the
                                // player is on: 0 when the player's x is greater, 1 otherwise.
                                if (sprites[0][1] > sprites[i][1]) {
                                    initActor(i, 0);
                                } else {
                                    initActor(i, 1);
                                }
                                // Only the first matching row is hit, and leaving early keeps i
                                // below sprites.length, so the toggle below is skipped.
                                break;
                            }
                            // When no trapped row was hit and soundFlags[0] is on, select flips
                            // playerVar[0] between 1 and 0 and swaps the player frame.
                            if (i == sprites.length && soundFlags[0]) {
                                if (playerVar[0] != 1) {
                                    playerVar[0] = 1;
                                } else {
                                    playerVar[0] = 0;
                                }
                                swapPlayerFrame();
                            }
                            break;
                        }
                    // Soft key 6 pauses: it saves the play state, points the pause cursor at
                    // resume and stops the music.
                    case 6:
                        lastGameStatus = gameState;
                        gameState = 3;
                        counter = 1;
                        stopMusic();
                        break;
                    default:
                        break;
                }
                break;
            case 13:
                if (bonus == 7) {
                    loadImages(new String[]{"/title.png", "/titleback.png"});
                    gameState = 2;
                    playerVar[0] = 1;
                    playerVar[1] = 0;
                    counter = 0;
                    sprites = new int[30][12];
                    for (int i = 0; i < sprites.length; i++) {
                        sprites[i][1] = Math.abs(random.nextInt() % screenWidth);
                        sprites[i][2] = Math.abs(random.nextInt() % screenHeight);
                        sprites[i][0] = Math.abs(random.nextInt() % 2);
                    }
                }
                break;
            // Only keys 5, 6 and 7 leave this state; each frees the play images and goes to state
            // 13.
            case 14:
                if (bonus != 7 && bonus != 6 && bonus != 5) {
                    break;
                }
                tileImages = null;
                background = null;
                System.gc();
                gameState = 13;
                loadImages(new String[]{"/title.png", "/rank.png"});
                break;
            case 15:
                // Clears the held flag at once, so update sees no held key while this screen is
                // up.
                gameOver2 = false;
                switch (bonus) {
                    case 5:
                    case 6:
                    case 53:
                        // Select builds an SMS from the number and id properties and passes it,
                        // with this screen, to SmsSender.
                        new SmsSender(this,
                                game.getAppProperty("SMS_NUM"),
                                "game" + game.getAppProperty("SMS_GAMEID") + game.getAppProperty("SMS_CHANNELID") + "01");
                        break;
                    case 7:
                        gameState = 13;
                        tileImages = null;
                        background = null;
                        stopMusic();
                        System.gc();
                        loadImages(new String[]{"/title.png", "/rank.png"});
                        // Before going to state 13, key 7 records the score with insertScore and
                        // then reloads the saved data.
                        insertScore();
                        loadState("SnowBros");
                        break;
                    default:
                        break;
                }
                break;
            case 17:
                switch (bonus) {
                    case 5:
                    case 6:
                    case 53:
                        // Same SMS request as in state 15, made from the paid-continue screen.
                        new SmsSender(this,
                                game.getAppProperty("SMS_NUM"),
                                "game" + game.getAppProperty("SMS_GAMEID") + game.getAppProperty("SMS_CHANNELID") + "01");
                        break;
                    case 7:
                        loadImages(new String[]{"/title.png", "/titleback.png"});
                        gameState = 2;
                        playerVar[0] = 1;
                        playerVar[1] = 0;
                        counter = 0;
                        sprites = new int[30][12];
                        for (int i = 0; i < sprites.length; i++) {
                            sprites[i][1] = Math.abs(random.nextInt() % screenWidth);
                            sprites[i][2] = Math.abs(random.nextInt() % screenHeight);
                            sprites[i][0] = Math.abs(random.nextInt() % 2);
                        }
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    public void keyReleased(int keyCode) {
        // Clearing the flag ends the held-key state that was set on the press.
        gameOver2 = false;
        switch (gameState) {
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
                // A release returns held actions to a resting action: 1 goes to 0, 5 to one of
                // four actions, 7 to 6 and 11 to 12.
                switch (sprites[0][5]) {
                    case 1:
                        sprites[0][5] = 0;
                        sprites[0][6] = 0;
                        break;
                    case 5:
                        // The resting action after a push comes from playerVar[0] and
                        // playerVar[1]: 1 and 1 give 8, 1 and 0 give 6, 0 and 1 give 2, and 0 and
                        // 0 give 0.
                        if (playerVar[0] == 1) {
                            if (playerVar[1] == 1) {
                                sprites[0][5] = 8;
                            } else {
                                sprites[0][5] = 6;
                            }
                        } else if (playerVar[1] == 1) {
                            sprites[0][5] = 2;
                        } else {
                            sprites[0][5] = 0;
                        }
                        // Clears the row of the pushed sprite, so a later push has to set it
                        // again.
                        playerVar[4] = -1;
                        sprites[0][6] = 0;
                        break;
                    case 7:
                        sprites[0][5] = 6;
                        sprites[0][6] = 0;
                        break;
                    case 11:
                        sprites[0][5] = 12;
                        sprites[0][6] = 0;
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
    }

    // Handles keys that stay held down
    public void update() {
        // The label lets the inner action cases leave the whole state switch, skipping the walk
        // step that follows them.
        keys: switch (gameState) {
            case 4:
                switch (bonus) {
                    case 1:
                    case 50:
                        // Up scrolls by 5 pixels, capped at an offset of 15, the value state 4
                        // starts with.
                        bitmapTimer += 5;
                        if (bitmapTimer > 15) {
                            bitmapTimer = 15;
                        }
                        break;
                    case 2:
                    case 56:
                        bitmapTimer -= 5;
                        // The lowest offset leaves room for helpText.length lines of 14 pixels
                        // plus one more line, so 20 lines give 208 - 280 - 14 = -86.
                        if (bitmapTimer < screenHeight - helpText.length * 14 - 14) {
                            bitmapTimer = screenHeight - helpText.length * 14 - 14;
                        }
                        break;
                    case 7:
                        gameState = 2;
                        loadImages(new String[]{"/title.png", "/titleback.png"});
                        playerVar[0] = 1;
                        playerVar[1] = 0;
                        counter = 0;
                        break;
                    default:
                        break;
                }
                break;
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
                // Actions 10 and 13 ignore all held keys.
                if (sprites[0][5] != 10 && sprites[0][5] != 13) {
                    switch (bonus) {
                        case 1:
                        case 50:
                            if (sprites[0][5] == 12) {
                                // In action 12, up moves the player 512/256 = 2 pixels per call.
                                sprites[0][2] -= 512;
                                // Stops the climb once the frame height (index 3) plus 32 would
                                // reach above the top of the screen, setting y to that bound.
                                if ((sprites[0][2] >> 8) - frameDefine[sprites[0][0]][sprites[0][5]][sprites[0][6]][3] - 32 < 0) {
                                    sprites[0][2] = (frameDefine[sprites[0][0]][sprites[0][5]][sprites[0][6]][3] + 32) << 8;
                                }
                            }
                            break;
                        case 2:
                        case 56:
                            if (sprites[0][5] == 12) {
                                sprites[0][2] += 512;
                                // Going down stops at pixel row 164, which is 208 - 44, the value
                                // written back.
                                if ((sprites[0][2] >> 8) > 164) {
                                    sprites[0][2] = ((208 - 44) << 8);
                                }
                            }
                            break;
                        case 3:
                        case 52:
                            {
                                // Facing is set before the action check, so the player turns left
                                // even when the action then blocks the move.
                                sprites[0][3] = 0;
                                switch (sprites[0][5]) {
                                    // Actions 0 and 1 leave the inner switch and reach the walk
                                    // code after it; every other case leaves through break keys.
                                    case 0:
                                        sprites[0][6] = 0;
                                        break;
                                    case 1:
                                        break;
                                    case 2:
                                        {
                                            // If checkPlayerHit is true the key starts a push
                                            // (action 5, frame 0) instead of a move.
                                            if (checkPlayerHit()) {
                                                sprites[0][5] = 5;
                                                sprites[0][6] = 0;
                                                break keys;
                                            }
                                            playerVar[4] = -1;
                                            moveLeft(0, 800);
                                            break keys;
                                        }
                                    case 3:
                                        {
                                            // Actions 3 and 4 only drift sideways, at 600 and 250
                                            // (about 2.3 and 1 pixels), without a push check.
                                            moveLeft(0, 600);
                                            break keys;
                                        }
                                    case 4:
                                        {
                                            moveLeft(0, 250);
                                            break keys;
                                        }
                                    case 5:
                                        // While pushing, the sprite at playerVar[4] moves 350
                                        // units, and the player follows by the same amount only if
                                        // moveLeft returned true for that sprite.
                                        if (moveLeft(playerVar[4], 350)) {
                                            moveLeft(0, 350);
                                        }
                                        // The pushed sprite's counter rises by one on each call
                                        // the key is held, even when it did not move.
                                        sprites[playerVar[4]][8]++;
                                        break keys;
                                    // Action 6 resets the frame and then runs on into the action-7
                                    // code.
                                    case 6:
                                        sprites[0][6] = 0;
                                    case 7:
                                        {
                                            if (checkPlayerHit()) {
                                                sprites[0][5] = 5;
                                                sprites[0][6] = 0;
                                                break keys;
                                            }
                                            playerVar[4] = -1;
                                            sprites[0][5] = 7;
                                            // The speed comes from COMBO_SPEED for the player's
                                            // kind, so kind 2 moves 150 units and kind 1 moves
                                            // 1500.
                                            moveLeft(0, COMBO_SPEED[sprites[0][0]]);
                                            break keys;
                                        }
                                    case 8:
                                        {
                                            if (checkPlayerHit()) {
                                                sprites[0][5] = 5;
                                                sprites[0][6] = 0;
                                                break keys;
                                            }
                                            playerVar[4] = -1;
                                            moveLeft(0, 800);
                                            break keys;
                                        }
                                    case 11:
                                        // Action 11 moves 2 pixels per call and stops at the left
                                        // edge, x 0.
                                        sprites[0][1] -= 512;
                                        if (sprites[0][1] < 0) {
                                            sprites[0][1] = 0;
                                        }
                                        break keys;
                                    case 12:
                                        // Moving sideways during action 12 switches to action 11
                                        // at frame 0; the move itself comes on later calls.
                                        sprites[0][5] = 11;
                                        sprites[0][6] = 0;
                                        break keys;
                                    default:
                                        break keys;
                                }
                                // Walk step, reached from actions 0 and 1: a hit starts a push,
                                // otherwise the action becomes walking (1) at the speed of the
                                // player's kind.
                                if (checkPlayerHit()) {
                                    sprites[0][5] = 5;
                                    sprites[0][6] = 0;
                                    break;
                                }
                                playerVar[4] = -1;
                                sprites[0][5] = 1;
                                moveLeft(0, COMBO_SPEED[sprites[0][0]]);
                                break;
                            }
                        case 4:
                        case 54:
                            {
                                // Mirror of the left case with facing 1 and moveRight; the speeds
                                // and the push rule are the same.
                                sprites[0][3] = 1;
                                switch (sprites[0][5]) {
                                    case 0:
                                        sprites[0][6] = 0;
                                        break;
                                    case 1:
                                        break;
                                    case 2:
                                        {
                                            if (checkPlayerHit()) {
                                                sprites[0][5] = 5;
                                                sprites[0][6] = 0;
                                                break keys;
                                            }
                                            playerVar[4] = -1;
                                            moveRight(0, 800);
                                            break keys;
                                        }
                                    case 3:
                                        {
                                            moveRight(0, 600);
                                            break keys;
                                        }
                                    case 4:
                                        {
                                            moveRight(0, 250);
                                            break keys;
                                        }
                                    case 5:
                                        // As on the left, the player follows the pushed sprite
                                        // only when moveRight returned true for it.
                                        if (moveRight(playerVar[4], 350)) {
                                            moveRight(0, 350);
                                        }
                                        sprites[playerVar[4]][8]++;
                                        break keys;
                                    case 6:
                                        sprites[0][6] = 0;
                                    case 7:
                                        {
                                            if (checkPlayerHit()) {
                                                sprites[0][5] = 5;
                                                sprites[0][6] = 0;
                                                break keys;
                                            }
                                            playerVar[4] = -1;
                                            sprites[0][5] = 7;
                                            moveRight(0, COMBO_SPEED[sprites[0][0]]);
                                            break keys;
                                        }
                                    case 8:
                                        {
                                            if (checkPlayerHit()) {
                                                sprites[0][5] = 5;
                                                sprites[0][6] = 0;
                                                break keys;
                                            }
                                            playerVar[4] = -1;
                                            moveRight(0, 800);
                                            break keys;
                                        }
                                    case 11:
                                        sprites[0][1] += 512;
                                        // The right bound uses the frame width (index 2), so the
                                        // sprite's right edge stops at screenWidth.
                                        if ((sprites[0][1] >> 8) + frameDefine[sprites[0][0]][sprites[0][5]][sprites[0][6]][2] > screenWidth) {
                                            sprites[0][1] = (screenWidth - frameDefine[sprites[0][0]][sprites[0][5]][sprites[0][6]][2]) << 8;
                                        }
                                        break keys;
                                    case 12:
                                        sprites[0][5] = 11;
                                        sprites[0][6] = 0;
                                        break keys;
                                    default:
                                        break keys;
                                }
                                if (checkPlayerHit()) {
                                    sprites[0][5] = 5;
                                    sprites[0][6] = 0;
                                    break;
                                }
                                playerVar[4] = -1;
                                sprites[0][5] = 1;
                                moveRight(0, COMBO_SPEED[sprites[0][0]]);
                                break;
                            }
                        case 5:
                        case 53:
                            // With soundFlags[0] off, holding select records the time and forces
                            // playerVar[0] to 1; the frame is swapped only when the value changes.
                            if (!soundFlags[0]) {
                                lastInputTime = System.currentTimeMillis();
                                if (playerVar[0] != 1) {
                                    playerVar[0] = 1;
                                    swapPlayerFrame();
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Draws the top and bottom bars, the life icons, the score, the stage gauge outside stages 6,
     * 13 and 18, and the combo bar.
     */
    public void drawHud(Graphics g) {
        g.setColor(0);
        // The clip is set and then intersected with the whole screen, leaving the top 32-pixel
        // strip as the area drawn next.
        g.setClip(0, 0, screenWidth, 32);
        g.clipRect(0, 0, screenWidth, screenHeight);
        g.fillRect(0, 0, screenWidth, 32);
        g.drawImage(spriteImages[6], 0, 0, 0);
        // The same image is drawn again at y 175, clipped to the bottom strip.
        g.setClip(0, 175, screenWidth, 32);
        g.clipRect(0, 175, screenWidth, screenHeight);
        g.drawImage(spriteImages[6], 0, 175, 0);
        drawSprite(g, spriteImages[3], 7, 4, 82, 0, 15, 18, false);

        // Life icons sit 6 pixels apart from x 25, so 3 lives draw at x 25, 31 and 37.
        for (int i = 0; i < lives; i++) {
            drawSprite(g, spriteImages[3], 25 + (6 * i), 7, 72, 34, 11, 13, false);
        }

        // The score is drawn at half the screen width, x 88, with mode 1 of drawNumberAligned.
        drawNumberAligned(g, screenWidth >> 1, 7, score, 1);
        if (stage != 6 && stage != 13 && stage != 18) {
            drawSprite(g, spriteImages[3], 128, 8, 40, 9, 42, 10, false);
            if (bonusTimers[6] > 0) {
                // The marker's x shrinks as bonusTimers[6] grows: 60 gives 154 - 27 = 127 and 30
                // gives 154 - 13 = 141, with integer division.
                drawSprite(g, spriteImages[3], 154 - 27 * bonusTimers[6] / 60, 6, 72, 19, 15, 15, false);
            }
        }
        drawSprite(g, spriteImages[3], 0, 185, 0, 2, 40, 17, false);
        drawSprite(g, spriteImages[3], 40, 185, 0, 2, 40, 17, false);
        // These two parts of the bottom bar are drawn with the last argument true, unlike the two
        // on the left.
        drawSprite(g, spriteImages[3], 92, 185, 0, 2, 40, 17, true);
        drawSprite(g, spriteImages[3], 132, 185, 0, 2, 40, 17, true);
        drawSprite(g, spriteImages[3], 52, 180, 0, 19, 72, 16, false);
        // The seventh argument grows by 18 for each combo, so a comboCount of 4 passes 72.
        drawSprite(g, spriteImages[3], 52, 184, 0, 35, comboCount * 18, 12, false);
    }
}
