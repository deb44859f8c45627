/*
 * Plays whole games through StageDriver key presses and paints. play() carries a new game from the
 * title, through the fade and the enemies' drop, into state 8. The other helpers write entity
 * rows, pick-ups and timers directly, so a test sets up a scene in one or two ticks instead of
 * playing up to it. Entity rows keep x and y in fixed point with 8 fractional bits, so helpers
 * shift by 8 on the way in and out. The store is deleted before and after each test because
 * Continue, the high scores and the settings all read it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;



import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** A game played through keys and paint on an off-screen image. */
public class PlayTest {
    static final int UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5, SELECT = -20;

    @Before @After public void clearStore() throws Exception {
        StageDriver.deleteStore();
    }

    /** New game from the title, through the fade and the enemies' drop, into play (state 8). */
    static GameCanvas play() throws Exception {
        GameCanvas game = StageDriver.title();
        press(game, SELECT);
        StageDriver.awaitFade(game, true);
        StageDriver.awaitPlay(game);
        assertEquals(8, game.state);
        return game;
    }

    static void press(GameCanvas game, int key) { StageDriver.press(game, key); }

    static void paint(GameCanvas game, int frames) {
        for (int i = 0; i < frames; i++) StageDriver.paint(game);
    }

    /** Puts entity row i at (x, y) px, standing in the given state and snow. */
    static int[] place(GameCanvas game, int i, int type, int x, int y, int facing, int state, int snow) {
        int[] row = game.entities[i];
        // x and y are shifted into the 8-bit fixed point, so x = 40 px is stored as 10240; slot 4
        // keeps whatever the row held, and slots 6, 7 and 9 are zeroed.
        row[0] = type; row[1] = x << 8; row[2] = y << 8; row[3] = facing;
        row[5] = state; row[6] = 0; row[7] = 0; row[8] = snow; row[9] = 0;
        return row;
    }

    static void removeEnemiesFrom(GameCanvas game, int first) {
        // Type -1 marks a row as gone; the array keeps its length, so row indices do not shift.
        for (int i = first; i < game.entities.length; i++) game.entities[i][0] = -1;
    }

    /** A pick-up of this kind laid over the player. */
    static void dropItem(GameCanvas game, int slot, int kind) {
        game.pickups[slot][0] = kind;
        // Pick-ups keep plain pixels, unlike entity rows; the y is 10 px above the player's feet
        // so the item overlaps the player.
        game.pickups[slot][1] = game.entities[0][1] >> 8;
        game.pickups[slot][2] = (game.entities[0][2] >> 8) - 10;
        game.pickups[slot][3] = 200;
    }

    /** Feet on the last pixel row of an empty tile with a solid tile under one of the three probes. */
    static boolean standsOnTile(GameCanvas game, int[] row) {
        // Entity y sits 32 px below map space, and tiles are 11 px high. At the respawn y of 163
        // px: 163 - 32 = 131, 131 % 11 = 10, so the feet are on the last row of tile row 11 and
        // tile row 12 is checked.
        int y = (row[2] >> 8) - 32, x = row[1] >> 8;
        // Feet on the bottom map row give false here, not an index error.
        if (y % 11 != 10 || y / 11 + 1 >= game.tileMap.length) return false;
        byte[] under = game.tileMap[y / 11 + 1];
        // Probes at the left edge, right edge (x + 15) and middle (x + 7); the right probe is
        // clamped to column 15, so x = 170 gives 185 / 11 = 16 and column 15 is read.
        return under[x / 11] != 0 || under[Math.min(15, (x + 15) / 11)] != 0 || under[(x + 7) / 11] != 0;
    }

    @Test public void newGameLoadsStage0AndEnemiesDropIn() throws Exception {
        GameCanvas game = StageDriver.title();
        press(game, SELECT);
        assertEquals(6, game.state);
        assertEquals(0, game.stage);
        assertEquals(3, game.lives);
        assertEquals(0, game.score);
        StageDriver.awaitFade(game, false);
        assertEquals(7, game.state);
        short[][] layout = game.spawnData[0];
        // One row for the player (row 0) plus one row for each spawn entry.
        assertEquals(layout.length + 1, game.entities.length);
        for (int i = 1; i < game.entities.length; i++) {
            assertEquals(2, game.entities[i][5]);
            // Smaller y is higher, so during the drop each enemy is still above its landing line.
            assertTrue(game.entities[i][2] < (layout[i - 1][2] + 32) << 8);
        }
        StageDriver.awaitPlay(game);
        assertEquals(8, game.state);
        for (int i = 1; i < game.entities.length; i++) {
            assertEquals("enemy " + i + " landing y", (layout[i - 1][2] + 32) << 8, game.entities[i][2]);
            assertEquals(0, game.entities[i][5]);
            assertTrue("enemy " + i + " stands on a tile", standsOnTile(game, game.entities[i]));
        }
    }

    @Test public void continueStartsAtSavedCheckpoint() throws Exception {
        // Five zero scores and checkpoint 7; Continue is the second title entry, reached with one
        // DOWN.
        StageDriver.writeRecord(new int[5], 7);

        GameCanvas game = StageDriver.title();
        press(game, DOWN);
        press(game, SELECT);
        assertEquals(6, game.state);
        assertEquals(7, game.stage);
        StageDriver.awaitFade(game, true);
        StageDriver.awaitPlay(game);
        assertEquals(8, game.state);
        assertEquals(7, game.stage);
        assertEquals(game.spawnData[7].length + 1, game.entities.length);
    }

    @Test public void walkAndJumpOntoGround() throws Exception {
        GameCanvas game = play();
        game.flags[6] = 100000; // no enemy contact during the walk
        int[] player = game.entities[0];
        int x0 = player[1];
        game.keyPressed(RIGHT);
        paint(game, 10);
        game.keyReleased(RIGHT);
        assertTrue(player[1] > x0);
        // Facing 1 after walking right, and 0 after walking left.
        assertEquals(1, player[3]);
        int x1 = player[1];
        game.keyPressed(LEFT);
        paint(game, 4);
        game.keyReleased(LEFT);
        assertTrue(player[1] < x1);
        assertEquals(0, player[3]);

        int y0 = player[2], top = y0;
        press(game, UP);
        // UP starts a jump (state 3); the loop below waits up to 60 ticks for the player to return
        // to state 0.
        assertEquals(3, player[5]);
        for (int i = 0; i < 60 && player[5] != 0; i++) {
            paint(game, 1);
            top = Math.min(top, player[2]);
        }
        // y shrinks upward, so this asks for more than 15 px of rise.
        assertTrue("rose", top < y0 - (15 << 8));
        assertEquals("landed", 0, player[5]);
        assertTrue("on a platform or the floor", standsOnTile(game, player));
    }

    @Test public void shotAddsSnowAndScore() throws Exception {
        GameCanvas game = play();
        removeEnemiesFrom(game, 2);
        int[] enemy = place(game, 1, 3, (game.entities[0][1] >> 8) - 40, game.entities[0][2] >> 8, 1, 0, 0);
        press(game, SELECT); // auto-fire on (empty record): fire starts shooting
        for (int i = 0; i < 30 && enemy[8] == 0; i++) paint(game, 1);
        // each hit adds 20 snow and 10 points; two shots may land in the same tick
        int hits = game.score / 10;
        // Worked case: a score of 20 means 2 hits, so the snow must be more than 35 and at most
        // 40.
        assertTrue(hits >= 1 && enemy[8] > 20 * hits - 5 && enemy[8] <= 20 * hits);
        // State 3 is the state the push test below gives a fully snowed enemy.
        assertEquals(3, enemy[5]);
    }

    @Test public void pushAndKickFrozenEnemy() throws Exception {
        GameCanvas game = play();
        removeEnemiesFrom(game, 3);
        int px = game.entities[0][1] >> 8, py = game.entities[0][2] >> 8;
        // A fully snowed enemy 28 px to the player's left, with a second enemy near the left edge
        // in its path.
        int[] ball = place(game, 1, 3, px - 28, py, 1, 3, 250);
        int[] other = place(game, 2, 3, 12, py, 0, 5, 0);
        int ballX = ball[1];
        game.keyPressed(LEFT);
        for (int i = 0; i < 20 && game.entities[0][5] != 5; i++) paint(game, 1);
        assertEquals("player pushes the frozen enemy", 5, game.entities[0][5]);
        paint(game, 4);
        game.keyReleased(LEFT);
        assertTrue("pushed ball moved", ball[1] < ballX);

        press(game, SELECT);
        // The kick turns the frozen enemy into type 1, the rolling snowball, and scores 100 at
        // once.
        assertEquals(1, ball[0]);
        assertEquals(100, game.score);
        for (int i = 0; i < 30 && other[5] != game.deadState[3]; i++) paint(game, 1);
        assertEquals(game.deadState[3], other[5]);
        // The ball knocks the other enemy into its dead state, which takes the chain to 2 and adds
        // another 100.
        assertEquals(2, game.chainCount);
        assertEquals(200, game.score);
    }

    @Test public void pickUpsGiveEffectAndPoints() throws Exception {
        GameCanvas game = play();
        dropItem(game, 0, 0);
        dropItem(game, 1, 1);
        dropItem(game, 2, 2);
        // All three items overlap the player, so a single tick collects them; a collected slot
        // goes back to -1.
        paint(game, 1);
        assertEquals(1, game.flags[1]);
        assertEquals(1, game.flags[2]);
        assertEquals(1, game.flags[3]);
        assertEquals(1500, game.score);
        for (int k = 0; k < 3; k++) assertEquals(-1, game.pickups[k][0]);
    }

    @Test public void bonusRoundStartsFromItsPickUpAndReturnsToPlay() throws Exception {
        GameCanvas game = play();
        int[][] stageTable = game.entities;
        dropItem(game, 0, 10);
        paint(game, 1);
        assertEquals(9, game.state);
        // Entering the bonus round keeps the stage rows by reference in tempEntities, so the stage
        // resumes exactly as it was left.
        assertSame(stageTable, game.tempEntities);
        for (int i = 1; i < game.entities.length; i++) assertEquals(2, game.entities[i][0]);
        // Moving the start back by more than 10 s lets the next ticks end the round.
        game.bonusStartTime -= 10001;
        StageDriver.paintWhile(game, 9, 200);
        assertEquals(8, game.state);
        assertSame(stageTable, game.entities);
    }

    @Test public void timeRunsOutAndDevilAppears() throws Exception {
        GameCanvas game = play();
        assertEquals(60, game.timers[6]);
        assertEquals(-1, game.timers[3]);
        for (int i = 0; i < 200 && game.timers[6] > 0; i++) {
            // Each tick pretends just over a second has passed, so the 60 s counter falls by one
            // each paint.
            game.startTime -= 1001;
            paint(game, 1);
        }
        assertEquals(0, game.timers[6]);
        assertEquals(1, game.timers[3]);
        byte[] frame = game.timerFrames[1][game.timers[4]];
        int[] seen = new int[1], sheet = new int[1];
        StageDriver.off.getRGB(seen, 0, 1, game.timers[0] >> 8, (game.timers[1] >> 8) - 1, 1, 1);
        // Frame bytes 0, 1 and 3 are used as sheet x, sheet y and height, so this reads the
        // bottom-left sheet pixel of the devil's frame; the matching screen pixel shows that the
        // devil is drawn there.
        game.sprites[2].getRGB(sheet, 0, 1, frame[0], frame[1] + frame[3] - 1, 1, 1);
        assertEquals("devil drawn", sheet[0], seen[0]);
    }

    @Test public void livesLostOnContactThenGameOverSavesScore() throws Exception {
        GameCanvas game = play();
        removeEnemiesFrom(game, 2);
        game.score = 4321;
        int[] player = game.entities[0];
        for (int lives = 3; lives > 0; lives--) {
            // Waits out the contact guard in flags[6] left by the last death, so the next contact
            // counts.
            for (int i = 0; i < 100 && game.flags[6] > 0; i++) paint(game, 1);
            // An enemy placed right on the player costs one life on the next tick and puts the
            // player in state 13.
            place(game, 1, 3, player[1] >> 8, player[2] >> 8, 0, 0, 0);
            paint(game, 1);
            assertEquals(lives - 1, game.lives);
            assertEquals(13, player[5]);
            if (lives > 1) {
                for (int i = 0; i < 100 && player[5] == 13; i++) paint(game, 1);
                assertEquals(0, player[5]);
                // After a death the player comes back standing at y 163 px.
                assertEquals(163 << 8, player[2]);
            }
        }
        // With no lives left, play ends in the ranking screen (state 13), with the new score
        // first, its row selected and saved.
        StageDriver.paintWhile(game, 8, 200);
        assertEquals(13, game.state);
        assertEquals(4321, game.highScores[0]);
        assertEquals(0, game.selected);
        assertEquals(4321, StageDriver.savedRecord().readInt());
    }

    @Test public void clearedStageLoadsNextStage() throws Exception {
        GameCanvas game = play();
        removeEnemiesFrom(game, 1);
        StageDriver.paintWhile(game, 8, 100);
        assertEquals(6, game.state);
        assertEquals(1, game.stage);
        StageDriver.awaitFade(game, true);
        assertEquals(7, game.state);
        StageDriver.awaitPlay(game);
        assertEquals(8, game.state);
        assertEquals(game.spawnData[1].length + 1, game.entities.length);
        // Spawn column 0 is the enemy type that each new row takes.
        for (int i = 1; i < game.entities.length; i++) assertEquals(game.spawnData[1][i - 1][0], game.entities[i][0]);
    }
}
