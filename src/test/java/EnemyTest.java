import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;

/** Every enemy type (2..14) is moved by its own updater during play. */
public class EnemyTest {
    private final boolean[] seen = new boolean[15];
    private final boolean[] stepped = new boolean[15];

    @Test public void everyEnemyTypeWalksByItsOwnStepAndStaysOnScreen() throws Exception {
        // 3: types 3 4 5, 7: 3 7 8, 10: 8 9 10, 16: 12 13, 6: boss minions 6, 13: boss shots 11,
        // 18: carriers 14; the bonus round of stage 3 brings the type 2 creatures.
        int[] stages = {3, 7, 10, 16, 6, 13, 18};
        for (int s = 0; s < stages.length; s++) {
            GameCanvas game = StageDriver.startAt(stages[s]);
            game.random = new Random(5);
            StageDriver.awaitPlay(game);
            game.lives = 99; // the player's deaths must not end the game while we watch
            game.startTime -= 4001; // the stage 6 boss comes 4 s after the stage opens
            watch(game, 250);
            if (stages[s] == 3) {
                int[] p = game.entities[0];
                game.pickups[0] = new int[] {10, p[1] >> 8, (p[2] >> 8) - 12, 100};
                StageDriver.paint(game);
                assertEquals(9, game.state);
                watch(game, 60);
            }
        }
        for (int t = 2; t <= 14; t++) {
            assertTrue("type " + t + " never appeared", seen[t]);
            assertTrue("type " + t + " never walked by its step", stepped[t]);
        }
    }

    /** Paints play ticks; every live enemy must stay on screen, and each must act while watched. */
    private void watch(GameCanvas game, int ticks) {
        int n = game.entities.length;
        int[][] first = new int[n][];
        boolean[] changed = new boolean[n];
        for (int i = 1; i < n; i++) first[i] = game.entities[i].clone();
        for (int t = 0; t < ticks; t++) {
            int[][] before = new int[n][];
            for (int i = 1; i < n; i++) before[i] = game.entities[i].clone();
            StageDriver.paint(game);
            assertTrue("left play at tick " + t + ": state " + game.state, game.state >= 8 && game.state <= 12);
            for (int i = 1; i < n; i++) {
                int[] e = game.entities[i];
                int type = e[0];
                if (type < 2 || type != before[i][0]) continue;
                seen[type] = true;
                int dx = e[1] - before[i][1];
                if (dx != 0 || e[2] != before[i][2] || e[5] != before[i][5]) changed[i] = true;
                if (Math.abs(dx) == (type == 14 ? 250 : game.speeds[type])) stepped[type] = true;
                byte[] f = game.frameData[type][e[5]][e[6] < game.frameData[type][e[5]].length ? e[6] : 0];
                int x = e[1] >> 8, y = e[2] >> 8;
                String where = "stage " + game.stage + " row " + i + " type " + type + " state " + e[5] + " at " + x + "," + y;
                assertTrue("off screen: " + where, x + f[2] >= 0 && x <= 176);
                assertTrue("off the play area: " + where, y >= 0 && y - 32 - f[3] <= 143);
            }
        }
        for (int i = 1; i < n; i++) {
            if (first[i][0] >= 2 && game.entities[i][0] == first[i][0]) {
                assertTrue("stage " + game.stage + " row " + i + " type " + first[i][0] + " never moved", changed[i]);
            }
        }
    }
}
