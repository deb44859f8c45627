import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The boss stages 6 and 13 and stage 18 with the ending, each entered through its
 * stage start and ended by its own rule. The hits before the last are given; the last one is a
 * frozen enemy kicked with the fire key, rolling through the game code.
 */
public class BossTest {
    @Before @After public void clearStore() throws Exception {
        StageDriver.deleteStore();
    }

    @Test public void stage6BossFallsToRollingSnowballsAndStage7IsSaved() throws Exception {
        GameCanvas game = StageDriver.startAt(6);
        assertEquals(10, game.state);
        assertEquals(-1, game.boss[0]);
        game.startTime -= 4001; // the boss comes 4 s after the stage opens
        StageDriver.paint(game);
        assertEquals(0, game.boss[0]);

        game.boss[10] = 7; // seven hits taken; the eighth comes when the boss is down low
        for (int t = 0; t < 400 && (game.boss[2] >> 8) < 160; t++) StageDriver.paint(game);
        int ball = StageDriver.frozenEnemy(game, 6, 2, 95);
        StageDriver.press(game, -20);
        assertEquals(1, game.entities[ball][0]);
        int hits = 0;
        for (int t = 0; t < 300 && game.state == 10; t++) {
            StageDriver.paint(game);
            if (game.boss != null) hits = game.boss[10];
        }
        assertEquals(8, hits);
        assertNextStageOpened(game, 7);
    }

    @Test public void stage13EndsWhenBothBossesHaveFlownOffAndStage14IsSaved() throws Exception {
        GameCanvas game = StageDriver.startAt(13);
        assertEquals(11, game.state);
        game.bossPair[0][6] = 3; // three hits each; the fourth sends a boss off the top
        game.bossPair[1][6] = 3;
        for (int b = 1; b >= 0; b--) { // the right-hand boss lands first
            for (int t = 0; t < 400 && game.bossPair[b][0] != 1; t++) StageDriver.paint(game);
            assertEquals("boss " + b + " landed", 1, game.bossPair[b][0]);
            int ball = StageDriver.frozenEnemy(game, 11, 3, b == 1 ? 95 : 70);
            StageDriver.press(game, -20);
            assertEquals(1, game.entities[ball][0]);
            for (int t = 0; t < 200 && game.bossPair[b][0] != -1; t++) StageDriver.paint(game);
            assertEquals("boss " + b + " gone", -1, game.bossPair[b][0]);
        }
        for (int t = 0; t < 100 && game.state == 11; t++) StageDriver.paint(game);
        assertNextStageOpened(game, 14);
    }

    @Test public void stage18EndsWhenBothSpawnersAreGoneThenEndingAndScores() throws Exception {
        GameCanvas game = StageDriver.startAt(18);
        assertEquals(12, game.state);
        game.score = 43210;
        game.beams[0][0] = 7; // seven snowballs have left on each side
        game.beams[1][0] = 7;
        int left = StageDriver.frozenEnemy(game, 6, 2, 70);
        StageDriver.press(game, -20);
        assertEquals(1, game.entities[left][0]);
        for (int t = 0; t < 300 && game.beams[0][2] != -1; t++) StageDriver.paint(game);
        assertEquals(-1, game.beams[0][2]);
        for (int t = 0; t < 40; t++) StageDriver.paint(game);
        assertEquals("one side gone does not end the stage", 12, game.state);
        for (int t = 0; t < 200 && (game.entities[0][5] >= 10 || (game.entities[0][2] >> 8) != 163); t++) StageDriver.paint(game);
        int right = StageDriver.frozenEnemy(game, 6, 2, 95);
        StageDriver.press(game, -20);
        assertEquals(1, game.entities[right][0]);
        for (int t = 0; t < 400 && game.state == 12; t++) StageDriver.paint(game);
        assertEquals(14, game.state);
        assertEquals(20, game.entities.length); // the firework particles
        assertEquals(0, game.selected);
        assertEquals(0, savedCheckpoint());
        assertTrue(game.score >= 43210);
        assertEquals(game.score, game.highScores[0]);
        assertEquals(game.score, StageDriver.savedRecord().readInt());

        int y = game.stageEndTimer;
        for (int t = 0; t < 10; t++) StageDriver.paint(game);
        assertTrue("the story text rises", game.stageEndTimer < y);
        game.keyPressed(-20);
        game.keyReleased(-20);
        assertEquals(13, game.state);
        StageDriver.paint(game);
    }

    /** A cleared boss stage fades into the next stage, which is reached, saved and spawned. */
    private static void assertNextStageOpened(GameCanvas game, int next) throws Exception {
        assertEquals(6, game.state);
        assertEquals(next, game.stage);
        assertEquals(next, game.lastStage);
        assertEquals(next, savedCheckpoint());
        StageDriver.awaitFade(game, true);
        assertEquals(7, game.state);
        assertEquals(game.spawnData[next].length + 1, game.entities.length);
    }

    /** The checkpoint byte of the saved record, after the five scores. */
    private static int savedCheckpoint() throws Exception {
        DataInputStream in = StageDriver.savedRecord();
        in.skipBytes(20);
        return in.readByte();
    }
}
