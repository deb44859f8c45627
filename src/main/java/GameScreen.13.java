/*
 * Saves and restores game progress in a record store, keeps a sorted five-entry high-score table,
 * splits text into lines that fit a pixel width using the default font, and starts or stops
 * looping background MIDI. loadState and saveState share one binary layout, field by field in the
 * same order. soundFlags and menuItems must be set before loadState runs. The second sound flag
 * gates both music methods.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public class GameScreen extends FullCanvas implements Runnable {
    public SnowBros game;
    public boolean running = true;
    public int coins = 0;
    public int level;
    public int level2;
    public int score;
    public int lives;
    /**
     * Only entries 2 and 3 are persisted.
     */
    public int[] flags = new int[8];
    public boolean[] soundFlags;
    public Vector menuItems;
    /**
     * Set by insertScore to the table slot of the newest score.
     */
    public int hoverIndex = -1;
    public Player music;
    public int[] highScores = new int[5];
    public int savedLevel;
    public int frameCount;
    public static int difficulty = 1;

    public void loadState(String gameName) {
        RecordStore record = null;
        try {
            record = RecordStore.openRecordStore(gameName, true);
            // An empty store means a first run: scores and level are cleared, and only the first
            // two sound flags start on.
            if (record.getNumRecords() == 0) {
                for (int i = 0; i < 5; i++) {
                    highScores[i] = 0;
                }
                savedLevel = 0;
                for (int i = 0; i < menuItems.size(); i++) {
                    if (i == 0 || i == 1) {
                        soundFlags[i] = true;
                    } else {
                        soundFlags[i] = false;
                    }
                }
            } else {
                // Record 1 is the single record that saveState adds on its first call.
                byte[] data = record.getRecord(1);
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
                for (int i = 0; i < 5; i++) {
                    highScores[i] = dis.readInt();
                }
                // Written with writeByte, so only levels 0 to 127 come back unchanged; larger
                // values return negative.
                savedLevel = dis.readByte();
                lives = dis.readInt();
                score = dis.readInt();
                coins = dis.readInt();
                running = dis.readBoolean();
                flags[2] = dis.readInt();
                flags[3] = dis.readInt();
                // The number of booleans read is taken from the current array, so it must match
                // the length used when saving.
                for (int i = 0; i < soundFlags.length; i++) {
                    soundFlags[i] = dis.readBoolean();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                record.closeRecordStore();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }


    public void saveState(String gameName) {
        RecordStore rs = null;
        try {
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(outputStream);
            for (int i = 0; i < 5; i++) {
                dataOutputStream. writeInt(highScores[i]);
            }
            dataOutputStream. writeByte(savedLevel);
            dataOutputStream. writeInt(lives);
            dataOutputStream. writeInt(score);
            dataOutputStream. writeInt(coins);
            dataOutputStream. writeBoolean(running);
            dataOutputStream. writeInt(flags[2]);
            dataOutputStream. writeInt(flags[3]);
            for (int i = 0; i < soundFlags.length; i++) {
                dataOutputStream. writeBoolean(soundFlags[i]);
            }
            // The whole buffer is built before the store is opened, so a serialization error
            // leaves the stored record untouched.
            rs = RecordStore.openRecordStore(gameName, true);
            // The first save creates record 1; later saves overwrite it in place.
            if (rs.getNumRecords() == 0) {
                rs.addRecord(outputStream.toByteArray(), 0, outputStream.size());
            } else {
                rs.setRecord(1, outputStream.toByteArray(), 0, outputStream.size());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                rs.closeRecordStore();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    public void insertScore() {
        // A score below the lowest entry leaves the table and hoverIndex unchanged; a tie with it
        // still gets in.
        if (score >= highScores[4]) {
            highScores[4] = score;
            hoverIndex = 4;
            int temp;
            // bubble the new score up the sorted table
            for (int i = 4; i > 0 && highScores[i] >= highScores[i - 1]; i--) {
                hoverIndex = i - 1;
                temp = highScores[i];
                highScores[i] = highScores[i - 1];
                highScores[i - 1] = temp;
            }
        }
    }

    public static String[] wrapText(int w, String[] input) {
        Vector vector = new Vector();
        int i = 0, prev = 0;
        for (i = 0; i < input.length; i++) {
            prev = 0;
            for (int n = 1; n <= input[i].length(); n++) {
                // Lines break per character, not per word: a line ends where it fits but one more
                // character would not, or at the string's end. With 6-pixel characters and w 20,
                // "abcdefg" gives "abc", "def", "g". An empty input string adds no line.
                if (n == input[i].length() || (Font.getDefaultFont().stringWidth(input[i].substring(prev, n)) <= w && Font.getDefaultFont().stringWidth(input[i].substring(prev, n + 1)) > w)) {
                    vector.addElement(input[i].substring(prev, n));
                    prev = n;
                }
            }
        }
        vector.trimToSize();
        String[] out = new String[vector.size()];
        for (i = 0; i < out.length; i++) {
            out[i] = (String) vector.elementAt(i);
        }
        return out;
    }

    public void startMusic() {
        if (!soundFlags[1]) {
            return;
        }
        try {
            music = Manager.createPlayer(getClass().getResourceAsStream("/back.mid"), "audio/midi");
            music.realize();
            // A loop count of -1 repeats the tune until the player is stopped.
            music.setLoopCount(-1);
            music.prefetch();
            music.start();
        } catch (Exception e) {
            System.out.println(e);
        }
    }

    public void stopMusic() {
        if (!soundFlags[1]) {
            return;
        }
        // A closed player is left alone; closing it again is skipped.
        if (music != null && music.getState() == Player.CLOSED) {
            return;
        }
        try {
            music.stop();
            // After close the player cannot be restarted, so startMusic builds a new one each
            // time.
            music.deallocate();
            music.close();
        } catch (Exception e) {
            System.out.println(e);
        }
    }
}
