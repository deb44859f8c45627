import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Drives a GameCanvas as the handset does: paints it on an off-screen 176x204 image, and starts a
 * stage the way tickStage() does when the previous stage ends (stage set, a new FadeTask, stageLoaded
 * cleared, state 6), leaving run() to load the stage and FadeTask to choose the play state.
 */
final class StageDriver {
    /** The off-screen image every paint draws on. */
    static Image off;

    private StageDriver() {}

    /** A fresh canvas (logo shown, run() thread going) taken into the start of the given stage. */
    static GameCanvas startAt(int stage) throws Exception {
        GameCanvas game = MicroEmuTestSupport.start();
        awaitLogo(game);
        game.lives = 3;
        enter(game, stage);
        return game;
    }

    /** Waits until run() has left state -1 and the logo image is loaded (state 0 is set first). */
    static void awaitLogo(GameCanvas game) throws Exception {
        long end = System.currentTimeMillis() + 3000;
        while ((game.state != 0 || game.menuImages == null || game.menuImages[0] == null)
                && System.currentTimeMillis() < end) Thread.sleep(10);
        assertEquals(0, game.state);
    }

    /** A fresh canvas taken from the logo to the title menu by two key presses. */
    static GameCanvas title() throws Exception {
        GameCanvas game = MicroEmuTestSupport.start();
        awaitLogo(game);
        press(game, -20);
        press(game, -20);
        assertEquals(2, game.state);
        paint(game);
        return game;
    }

    /** Starts the stage as tickStage() does and paints state 6 until FadeTask leaves it. */
    static void enter(GameCanvas game, int stage) throws Exception {
        game.stage = stage;
        new Thread(game.new FadeTask()).start();
        game.stageLoaded = false;
        game.state = 6;
        awaitFade(game, true);
    }

    /**
     * Paints state 6 until FadeTask picks the play state. fast: the band is put at full height while
     * it grows and near zero once the stage is loaded, which only shortens the two 2-second sweeps.
     */
    static void awaitFade(GameCanvas game, boolean fast) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (game.state == 6 && System.currentTimeMillis() < end) {
            if (fast && !game.fadeFilled) game.fadeHeight = game.height;
            paint(game);
            if (fast && game.stageLoaded && game.fadeFilled && game.fadeHeight > 5) game.fadeHeight = 5;
            Thread.sleep(10);
        }
    }

    /** Paints state 7 (enemies dropping in) until the play state 8 begins, at most 200 ticks. */
    static void awaitPlay(GameCanvas game) {
        paintWhile(game, 7, 200);
    }

    /** Paints while the game stays in the given state, at most max ticks. */
    static void paintWhile(GameCanvas game, int state, int max) {
        for (int t = 0; t < max && game.state == state; t++) paint(game);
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

    /** A key as the handset sends it, pressed and released. */
    static void press(GameCanvas game, int key) {
        game.keyPressed(key);
        game.keyReleased(key);
    }

    /** Deletes the shared store, made first if it is not there. */
    static void deleteStore() throws Exception {
        MicroEmuTestSupport.init();
        RecordStore.openRecordStore("SnowBros", true).closeRecordStore();
        RecordStore.deleteRecordStore("SnowBros");
    }

    /** Writes record 1 as saveHighScores lays it out: five scores, the checkpoint, both options on. */
    static void writeRecord(int[] scores, int checkpoint) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for (int i = 0; i < 5; i++) out.writeInt(scores[i]);
        out.writeByte(checkpoint);
        out.writeBoolean(true);
        out.writeBoolean(true);
        RecordStore rs = RecordStore.openRecordStore("SnowBros", true);
        rs.addRecord(bytes.toByteArray(), 0, bytes.size());
        rs.closeRecordStore();
    }

    /** Record 1 of the saved store, to be read in its layout. */
    static DataInputStream savedRecord() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("SnowBros", false);
        byte[] record = rs.getRecord(1);
        rs.closeRecordStore();
        return new DataInputStream(new ByteArrayInputStream(record));
    }
}
