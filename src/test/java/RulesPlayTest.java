/*
 * Checks the two ways play grants an extra life by driving a GameCanvas through PlayTest helpers:
 * crossing a multiple of 30000 points, and finishing a fifth bonus snowball. lastBonusScore
 * records the last mark that paid out.
 */
import static org.junit.Assert.assertEquals;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The extra-life rules that play rests on: every 30000 points, and the bonus gauge at 5. */
public class RulesPlayTest {
    /**
     * Runs both before and after each test, so no saved record carries between tests.
     */
    @Before @After public void clearStore() throws Exception {
        StageDriver.deleteStore();
    }

    @Test public void oneExtraLifePer30000Points() throws Exception {
        GameCanvas game = PlayTest.play();
        game.score = 29600;
        PlayTest.dropItem(game, 0, 0); // +500 crosses 30000
        PlayTest.paint(game, 1);
        assertEquals(30100, game.score);
        assertEquals(4, game.lives);
        assertEquals(30000, game.lastBonusScore);

        PlayTest.dropItem(game, 0, 4); // +200 stays below 60000
        PlayTest.paint(game, 1);
        assertEquals(30300, game.score);
        assertEquals(4, game.lives);

        // Worked case: 59900 plus 10000 gives 69900, which crosses only the 60000 mark, so lives
        // go from 4 to 5 and lastBonusScore moves to 60000.
        game.score = 59900;
        PlayTest.dropItem(game, 0, 11); // +10000 passes 60000: one life, not two
        PlayTest.paint(game, 1);
        assertEquals(69900, game.score);
        assertEquals(5, game.lives);
        assertEquals(60000, game.lastBonusScore);
    }

    @Test public void fifthBonusSnowballFillsGaugeAndGivesLife() throws Exception {
        GameCanvas game = PlayTest.play();
        PlayTest.dropItem(game, 0, 10);
        PlayTest.paint(game, 1);
        assertEquals(9, game.state);
        PlayTest.removeEnemiesFrom(game, 2);
        int px = game.entities[0][1] >> 8, py = game.entities[0][2] >> 8;
        int[] ball = PlayTest.place(game, 1, 2, px - 18, py, 1, 3, 250);
        game.lifeGauge = 4; // four bonus snowballs already finished
        PlayTest.press(game, PlayTest.SELECT); // kick: it rolls left into the wall
        assertEquals(1, ball[0]);
        for (int i = 0; i < 60 && ball[0] != -1; i++) PlayTest.paint(game, 1);
        assertEquals(-1, ball[0]);
        // A gauge of 4 plus this ball reaches 5, which adds one life and resets the gauge to 0.
        assertEquals(4, game.lives);
        assertEquals(0, game.lifeGauge);
    }
}
