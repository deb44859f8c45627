import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The tile rules that movement rests on, against the stage 0 map read from map.bin. Places are
 * found in game.tileMap, not hard-coded: the floor (lowest solid row), the platform row two above
 * it with a solid pair at column c and a gap of empty tiles g0..g1, and a wall with open space
 * above it higher up. The test entity is row 1, a type 3 enemy (16 px wide); the other enemy rows
 * are emptied.
 */
public class TileRulesTest {
    private GameCanvas game;
    private byte[][] map;
    private int floor, plat, c, g0, g1;

    private void load() throws Exception {
        game = StageDriver.startAt(0);
        StageDriver.awaitPlay(game);
        assertEquals(8, game.state);
        for (int i = 2; i < game.entities.length; i++) game.entities[i][0] = -1;
        map = game.tileMap;
        floor = 12;
        while (!run(floor, 0, 16, true)) floor--;
        plat = floor - 2;
        c = 0;
        while (!(run(plat, c, 2, true) && run(plat - 3, c, 2, false) && run(plat - 2, c, 2, false) && run(plat - 1, c, 2, false))) c++;
        g0 = 1;
        while (!run(plat, g0, 3, false)) g0++;
        g1 = g0 + 2;
        while (map[plat][g1 + 1] == 0) g1++;
        assertTrue(run(floor - 1, 0, 16, false) && run(plat - 1, g0, 3, false) && run(plat, g0 - 1, 1, true)
                && run(plat - 1, g1 + 1, 1, false) && run(plat, g1 + 1, 1, true));
    }

    /** Whether tiles c..c+n-1 of row r are all solid (or all empty). */
    private boolean run(int r, int col, int n, boolean solid) {
        for (int k = col; k < col + n; k++) if ((map[r][k] != 0) != solid) return false;
        return true;
    }

    /** The bottom pixel y of something standing on tile row r. */
    private static int stand(int r) {
        return 32 + 11 * r - 1;
    }

    private int[] put(int x, int y, int facing) {
        int[] e = game.entities[1];
        e[0] = 3; e[1] = x << 8; e[2] = y << 8; e[3] = facing; e[5] = 0; e[6] = 0; e[7] = 500; e[8] = 0;
        return e;
    }

    @Test public void collisionAndFallingAgainstMapTiles() throws Exception {
        load();
        int x = 11 * c, gap = 11 * g0, y = stand(plat);

        assertFalse("lands on the tile", game.isPassable(x << 8, y << 8, 1000));
        assertTrue("a pixel higher it falls on", game.isPassable(x << 8, (y - 1) << 8, 1000));
        assertTrue("nothing under a gap", game.isPassable(gap << 8, y << 8, 1000));

        put(x, y, 0);
        assertFalse("stands on the platform", game.isUnsupported(1));
        put(gap, y, 0);
        assertTrue("over the gap it must fall", game.isUnsupported(1));
        put(gap - 8, y, 0);
        assertFalse("one foot on the edge holds it", game.isUnsupported(1));

        assertEquals("stops on the tile", y << 8, game.nextFallY(x << 8, (y - 2) << 8, 15, 2560));
        assertEquals("free fall by the speed", ((y - 6) << 8) + 1000, game.nextFallY(gap << 8, (y - 6) << 8, 15, 1000));
        assertEquals("speeds over 11 px are cut to 10 px", ((y - 10) << 8) + 2560, game.nextFallY(gap << 8, (y - 10) << 8, 15, 4000));

        put(x, stand(floor), 0);
        assertTrue("a platform overhead", game.hasPlatformAbove(1));
        put(gap, stand(floor), 0);
        assertFalse("nothing overhead", game.hasPlatformAbove(1));

        int[] e = put(x, y - 25, 0); // three tiles up, falling
        e[5] = 2;
        int last = e[2];
        for (int t = 0; t < 100 && e[5] == 2; t++) {
            StageDriver.paint(game);
            assertTrue("falls without passing the tile", e[2] >= last && e[2] >> 8 <= y);
            last = e[2];
        }
        assertTrue("landed", e[5] != 2);
        assertEquals("on the platform row", y, e[2] >> 8);
    }

    @Test public void wallsAndLedges() throws Exception {
        load();
        int r = 2, w = 1; // a wall tile in row r with an open tile left of it and open space above
        while (!(run(r, w, 1, true) && run(r, w - 1, 1, false) && run(r - 1, w, 1, false))) {
            if (++w == 15) { w = 1; r++; }
        }
        int[] e = put(11 * w - 16, stand(r + 1), 1); // right edge in the column before the wall
        assertFalse("a solid tile stops moveRight", game.moveRight(1, 256));
        assertEquals(11 * w - 16, e[1] >> 8);
        put(11 * w - 27, stand(r + 1), 1);
        assertTrue(game.moveRight(1, 256));
        assertEquals(11 * w - 26, e[1] >> 8);
        int v = w;
        while (map[r][v + 1] != 0) v++; // the wall's right end
        put(11 * (v + 1), stand(r + 1), 0);
        assertFalse("a solid tile stops moveLeft", game.moveLeft(1, 256));
        assertEquals(11 * (v + 1), e[1] >> 8);

        put(1, stand(floor), 0);
        assertFalse("clamped at the left edge", game.moveLeft(1, 512));
        assertEquals(0, e[1]);
        put(159, stand(floor), 1);
        assertFalse("clamped at the right edge", game.moveRight(1, 512));
        assertEquals(176 - 16, e[1] >> 8);

        put(11 * w - 22, stand(r + 1), 1);
        assertTrue("a one-tile step ahead", game.hasLedgeAhead(1));
        put(11 * g1 - 10, stand(floor), 1);
        assertTrue("the platform ahead is a two-tile step", game.hasLedgeAhead(1));
        put(11 * g0, stand(floor), 1);
        assertFalse("open floor ahead", game.hasLedgeAhead(1));

        put(11 * c, stand(plat), 1);
        assertFalse("ground ahead", game.isGapAhead(1));
        put(11 * g0, stand(plat), 1);
        assertTrue("no ground ahead", game.isGapAhead(1));

        put(11 * c, stand(floor), 0);
        assertTrue("room to jump onto the platform", game.canJumpUp(1));
        int[] other = game.entities[2];
        other[0] = 3; other[1] = (11 * c) << 8; other[2] = (stand(floor) - 22) << 8; other[5] = 0; other[6] = 0;
        assertFalse("someone is in the way", game.canJumpUp(1));
        other[0] = -1;
        put(11 * g0, stand(floor), 0);
        assertFalse("no platform above the gap", game.canJumpUp(1));
    }
}
