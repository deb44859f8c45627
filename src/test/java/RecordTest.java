/*
 * Checks the saved record through the emulator's real RecordStore API. A start on an empty store
 * reads defaults and writes nothing. saveHighScores keeps a single record of 23 bytes (five ints,
 * a checkpoint byte and two booleans), which it adds on the first save and overwrites after that.
 * loadHighScores reads that record back into the table, the checkpoint and the settings.
 * insertHighScore places a score in the descending table and marks its row, or marks none.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** The rules under the saved table: the record layout and where a new score goes. */
public class RecordTest {
    @Test public void recordHoldsFiveScoresTheCheckpointAndTheTwoOptions() throws Exception {
        StageDriver.deleteStore();
        try {
            GameCanvas game = MicroEmuTestSupport.start();       // reads the empty store
            assertArrayEquals(new int[5], game.highScores);
            assertEquals(0, game.lastStage);
            assertTrue(game.settings[0] && game.settings[1]);
            // Opening with create set to true cannot fail on the deleted store, so a count of 0
            // shows the start wrote nothing.
            RecordStore rs = RecordStore.openRecordStore("SnowBros", true);
            assertEquals(0, rs.getNumRecords());                  // defaults are not written
            rs.closeRecordStore();

            int[] table = {9000, 7000, 5000, 3000, 1000};
            game.highScores = (int[]) table.clone();
            game.lastStage = 7;
            game.saveHighScores("SnowBros");                      // adds record 1
            game.lastStage = 14;
            game.settings[0] = false;
            game.saveHighScores("SnowBros");                      // overwrites record 1
            rs = RecordStore.openRecordStore("SnowBros", false);
            assertEquals(1, rs.getNumRecords());
            byte[] record = rs.getRecord(1);
            rs.closeRecordStore();
            // 23 = 5 scores × 4 bytes + 1 checkpoint byte + 2 booleans.
            assertEquals(23, record.length);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
            for (int i = 0; i < 5; i++) assertEquals(table[i], in.readInt());
            assertEquals(14, in.readByte());
            // The music flag (settings[0]) is written first, then the auto-fire flag.
            assertFalse(in.readBoolean());
            assertTrue(in.readBoolean());

            // The fields are changed first so that the asserts below can only pass if the load
            // overwrote them.
            game.highScores = new int[5];
            game.lastStage = 0;
            game.settings[0] = true;
            game.settings[1] = false;
            game.loadHighScores("SnowBros");
            assertArrayEquals(table, game.highScores);
            assertEquals(14, game.lastStage);
            assertFalse(game.settings[0]);
            assertTrue(game.settings[1]);
            game.saveHighScores("SnowBros");
            RecordStore.deleteRecordStore("SnowBros");            // the save closed the store
        } finally {
            StageDriver.deleteStore();
        }
    }

    @Test public void newScoreTakesItsPlaceAndIsSelected() throws Exception {
        // The store is not cleared here; the table is set in memory and never saved.
        GameCanvas game = MicroEmuTestSupport.start();
        game.highScores = new int[] {5000, 4000, 3000, 2000, 1000};
        game.score = 500;                                         // does not make the table
        game.insertHighScore();
        // 500 is below the last entry of 1000, so the table stays as it is and no row is selected.
        assertArrayEquals(new int[] {5000, 4000, 3000, 2000, 1000}, game.highScores);
        assertEquals(-1, game.selected);
        game.score = 3500;
        game.insertHighScore();
        // 3500 goes in at index 2, 3000 and 2000 move down, and 1000 falls off the end.
        assertArrayEquals(new int[] {5000, 4000, 3500, 3000, 2000}, game.highScores);
        assertEquals(2, game.selected);
        game.score = 9000;
        game.insertHighScore();
        // 9000 goes to the top and everything moves down one place, so 2000 drops out.
        assertArrayEquals(new int[] {9000, 5000, 4000, 3500, 3000}, game.highScores);
        assertEquals(0, game.selected);
    }
}
