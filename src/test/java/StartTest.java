/*
 * Walks a fresh canvas from the logo to the title menu, moving startTime back 2100 ms before each
 * paint instead of waiting; one press of key -6 then moves the cursor to 1.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    @Test public void logoThenTitleMenu() throws Exception {
        GameCanvas game = MicroEmuTestSupport.start();
        StageDriver.awaitLogo(game);
        StageDriver.paint(game);
        game.startTime -= 2100;
        StageDriver.paint(game);
        assertEquals(1, game.state);
        game.startTime -= 2100;
        StageDriver.paint(game);
        assertEquals(2, game.state);
        StageDriver.paint(game);
        game.keyPressed(-6);
        game.keyReleased(-6);
        assertEquals(1, game.cursor);
    }
}
