import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;

/** The menu screens: title menu, help, settings, ranking, exit and pause. */
public class MenuTest {
    private static final int UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5, SELECT = -20, BACK = -21;

    @Before public void boot() {
        MicroEmuTestSupport.init();
    }

    @Test public void titleMenuMovesAndLeadsToEachScreen() throws Exception {
        GameCanvas game = StageDriver.title();
        press(game, DOWN);  assertEquals(1, game.cursor);
        press(game, UP);    assertEquals(0, game.cursor);
        press(game, UP);    assertEquals(5, game.cursor);   // wraps to Exit
        press(game, DOWN);  assertEquals(0, game.cursor);   // wraps to New game
        press(game, RIGHT); assertEquals(1, game.cursor);
        press(game, LEFT);  assertEquals(0, game.cursor);
        int[] entry = {2, 3, 4};         // Help, Scores, Settings
        int[] screen = {4, 13, 5};
        for (int k = 0; k < entry.length; k++) {
            for (int i = 0; i < entry[k]; i++) press(game, DOWN);
            StageDriver.paint(game);
            press(game, SELECT);
            assertEquals(screen[k], game.state);
            StageDriver.paint(game);
            game.keyPressed(BACK);
            StageDriver.paint(game);   // help leaves through its held-key poll
            game.keyReleased(BACK);
            assertEquals(2, game.state);
            assertEquals(0, game.cursor);
        }
        game.lastStage = 7;                  // checkpoint as read from the record
        game.lastBonusScore = 60000;         // left by an earlier game
        press(game, DOWN);
        press(game, SELECT);                 // Continue
        assertEquals(6, game.state);
        assertEquals(7, game.stage);
        assertEquals(3, game.lives);
        assertEquals(0, game.lastBonusScore); // the next life comes at 30000 again

        GameCanvas fresh = StageDriver.title();
        fresh.score = 1234;
        fresh.lastStage = 14;
        fresh.lastBonusScore = 30000;
        press(fresh, SELECT);                // New game
        assertEquals(6, fresh.state);
        assertEquals(0, fresh.stage);
        assertEquals(0, fresh.score);
        assertEquals(3, fresh.lives);
        assertEquals(0, fresh.lastStage);
        assertEquals(0, fresh.lastBonusScore);
    }

    @Test public void helpScrollsWithinItsLimitsAndGoesBack() throws Exception {
        GameCanvas game = StageDriver.title();
        press(game, DOWN);
        press(game, DOWN);
        press(game, SELECT);
        assertEquals(4, game.state);
        assertNotNull(game.helpStrings);
        int bottom = game.height - game.helpStrings.length * 19 - 19;
        game.keyPressed(UP);                 // already at the top
        StageDriver.paint(game);
        assertEquals(15, game.helpScroll);
        game.keyReleased(UP);
        game.keyPressed(DOWN);
        StageDriver.paint(game);
        assertEquals(10, game.helpScroll);
        for (int i = 0; i < 200; i++) StageDriver.paint(game);
        assertEquals(bottom, game.helpScroll);
        game.keyReleased(DOWN);
        game.keyPressed(50);                 // keypad 2
        StageDriver.paint(game);
        game.keyReleased(50);
        StageDriver.paint(game);       // no key held: no scroll
        assertEquals(bottom + 5, game.helpScroll);
        game.keyPressed(56);                 // keypad 8
        StageDriver.paint(game);
        StageDriver.paint(game);
        game.keyReleased(56);
        assertEquals(bottom, game.helpScroll);
        game.keyPressed(BACK);
        StageDriver.paint(game);
        game.keyReleased(BACK);
        assertEquals(2, game.state);
        assertNull(game.helpStrings);
    }

    @Test public void settingsToggleAndAreReadBackOnTheNextStart() throws Exception {
        StageDriver.deleteStore();
        try {
            GameCanvas game = StageDriver.title();
            assertTrue(game.settings[0] && game.settings[1]);   // empty store: both on
            for (int i = 0; i < 4; i++) press(game, DOWN);
            press(game, SELECT);
            assertEquals(5, game.state);
            assertEquals(0, game.cursor);
            press(game, RIGHT);              // music off
            StageDriver.paint(game);
            press(game, DOWN);
            assertEquals(1, game.cursor);
            press(game, LEFT);               // auto-fire off
            StageDriver.paint(game);
            press(game, UP);
            assertEquals(0, game.cursor);
            assertFalse(game.settings[0]);
            assertFalse(game.settings[1]);
            press(game, BACK);
            assertEquals(2, game.state);
            GameCanvas next = MicroEmuTestSupport.start();
            assertFalse(next.settings[0]);
            assertFalse(next.settings[1]);
        } finally {
            StageDriver.deleteStore();
        }
    }

    @Test public void rankingShowsTheSavedTableAndGoesBack() throws Exception {
        StageDriver.deleteStore();
        try {
            int[] saved = {9000, 7000, 5000, 3000, 1000};
            StageDriver.writeRecord(saved, 7);

            GameCanvas game = StageDriver.title();
            for (int i = 0; i < 3; i++) press(game, DOWN);
            press(game, SELECT);
            assertEquals(13, game.state);
            for (int i = 0; i < 12; i++) StageDriver.paint(game);
            assertArrayEquals(saved, game.highScores);
            assertEquals(-1, game.selected);             // no row blinks
            press(game, SELECT);                         // only Back leaves
            assertEquals(13, game.state);
            press(game, BACK);
            assertEquals(2, game.state);
        } finally {
            StageDriver.deleteStore();
        }
    }

    @Test public void exitFromTheTitleMenuDestroysTheMidlet() throws Exception {
        final GameCanvas game = StageDriver.title();
        SnowBros midlet = MicroEmuTestSupport.init();
        MIDletContext context = MIDletBridge.getMIDletContext(midlet);
        assertNotNull(context);
        press(game, UP);
        assertEquals(5, game.cursor);
        // Pressed on a thread of its own, as the emulator's event thread would: MicroEmulator
        // starts its launcher MIDlet on the thread that calls notifyDestroyed, and on the thread
        // that created SnowBros the launcher would take over SnowBros's context.
        Thread keys = new Thread(new Runnable() {
            public void run() { game.keyPressed(SELECT); game.keyReleased(SELECT); }
        });
        try {
            keys.start();
            keys.join(5000);
            // notifyDestroyed: the emulator has dropped the MIDlet (without --quit it does not exit the JVM)
            assertNull(MIDletBridge.getMIDletContext(midlet));
            assertEquals(2, game.state);
        } finally {
            // every test in this JVM shares the one SnowBros: register it again
            MIDletBridge.registerMIDletContext(context);
            MIDletBridge.setCurrentMIDlet(midlet);
        }
    }

    @Test public void pauseKeyAndMidletPauseStopPlayAndTheMenuResumesOrQuits() throws Exception {
        SnowBros midlet = MicroEmuTestSupport.init();
        GameCanvas game = MicroEmuTestSupport.midletGame();
        midlet.startApp();                   // shows the canvas: from here the emulator paints it
        StageDriver.awaitLogo(game);
        // keys go through the emulator's display, on the thread that paints, as from the handset
        DisplayAccess keys = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        send(keys, SELECT);
        if (game.state == 1) send(keys, SELECT);
        assertEquals(2, game.state);
        assertEquals(0, game.cursor);
        send(keys, SELECT);                  // New game
        waitForState(game, 8, 15000);

        send(keys, BACK);                    // pause key in play
        assertEquals(3, game.state);
        assertEquals(8, game.prevState);
        assertEquals(0, game.cursor);
        send(keys, RIGHT);
        send(keys, SELECT);                  // resume
        assertEquals(8, game.state);

        midlet.pauseApp();
        assertEquals(3, game.state);
        assertEquals(8, game.prevState);
        midlet.startApp();                   // the pause menu stays up until the player resumes
        assertEquals(3, game.state);
        send(keys, LEFT);
        assertEquals(1, game.cursor);
        send(keys, SELECT);
        assertEquals(8, game.state);

        send(keys, BACK);
        assertEquals(3, game.state);
        send(keys, SELECT);                  // quit
        assertEquals(2, game.state);
        assertNull(game.backBuffer);
        assertNull(game.tileImages);
    }

    private static void waitForState(GameCanvas game, int state, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (game.state != state && System.currentTimeMillis() < end) Thread.sleep(20);
        assertEquals(state, game.state);
    }

    private static void press(GameCanvas game, int key) {
        StageDriver.press(game, key);
    }

    /** Sends a key through the emulator and waits until its event thread has handled it. */
    private static void send(DisplayAccess keys, int key) throws Exception {
        keys.keyPressed(key);
        keys.keyReleased(key);
        final CountDownLatch handled = new CountDownLatch(1);
        keys.getDisplay().callSerially(new Runnable() {
            public void run() { handled.countDown(); }
        });
        assertTrue(handled.await(5, TimeUnit.SECONDS));
    }
}
