import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Drives a GameCanvas as the handset does: paints it on an off-screen 176x204 image, and starts a
 * stage the way init() does when the previous stage ends (stage set, a new FadeTask, fadeActive
 * cleared, state 6), leaving run() to load the stage and FadeTask to choose the play state.
 */
final class StageDriver {
    private static Image off;

    private StageDriver() {}

    /** A fresh canvas (logo shown, run() thread going) taken into the start of the given stage. */
    static GameCanvas startAt(int stage) throws Exception {
        GameCanvas game = MicroEmuTestSupport.start();
        long end = System.currentTimeMillis() + 3000;
        while ((game.state != 0 || game.effectImages == null || game.effectImages[0] == null)
                && System.currentTimeMillis() < end) Thread.sleep(10);
        game.lives = 3;
        enter(game, stage);
        return game;
    }

    /** Starts the stage as init() does and paints state 6 until FadeTask leaves it. */
    static void enter(GameCanvas game, int stage) throws Exception {
        game.stage = stage;
        new Thread(game.new FadeTask()).start();
        game.fadeActive = false;
        game.state = 6;
        awaitFade(game);
    }

    /**
     * Paints state 6 until FadeTask picks the play state. The band is put at full height at the
     * start and near zero once the stage is loaded, which only shortens the two 2-second sweeps.
     */
    static void awaitFade(GameCanvas game) throws Exception {
        if (game.counter < game.height && !game.fadeFilled) game.counter = game.height;
        long end = System.currentTimeMillis() + 6000;
        while (game.state == 6 && System.currentTimeMillis() < end) {
            paint(game);
            if (game.fadeActive && game.fadeFilled && game.counter > 5) game.counter = 5;
            Thread.sleep(10);
        }
    }

    /** Paints state 7 (enemies dropping in) until the play state 8 begins, at most 200 ticks. */
    static void awaitPlay(GameCanvas game) {
        for (int t = 0; t < 200 && game.state == 7; t++) paint(game);
    }

    static void paint(GameCanvas game) {
        if (off == null) off = Image.createImage(176, 204);
        game.paint(off.getGraphics());
    }

    /**
     * Puts a frozen enemy (snow 250) of the stage's own kind on the floor at x px, in the state a
     * shot leaves it in; the fire key then kicks it away from the player as a rolling snowball.
     */
    static int frozenEnemy(GameCanvas game, int type, int hitState, int x) {
        int i = 1;
        while (game.entities[i][0] >= 0) i++;
        int[] e = game.entities[i];
        e[0] = type; e[1] = x << 8; e[2] = 163 << 8; e[3] = 0; e[4] = 0;
        e[5] = hitState; e[6] = 0; e[7] = 500; e[8] = 250; e[9] = 0; e[10] = 0; e[11] = 0;
        return i;
    }

    /** Fire as the handset sends it (-20), pressed and released. */
    static void fire(GameCanvas game) {
        game.keyPressed(-20);
        game.keyReleased(-20);
    }

    /** Deletes the shared store; saveHighScores leaves it open, so it is closed first. */
    static void deleteStore() throws Exception {
        MicroEmuTestSupport.init();
        RecordStore.openRecordStore("SnowBros", true).closeRecordStore();
        RecordStore.deleteRecordStore("SnowBros");
    }
}
