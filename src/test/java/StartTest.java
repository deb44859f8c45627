import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StartTest {
    @Test public void logoThenTitleMenu() throws Exception {
        GameCanvas game = MicroEmuTestSupport.start();
        Image off = Image.createImage(176, 204);
        long end = System.currentTimeMillis() + 3000;
        while ((game.effectImages == null || game.effectImages[0] == null) && System.currentTimeMillis() < end) Thread.sleep(20);
        assertEquals(0, game.state);
        game.paint(off.getGraphics());
        game.startTime -= 2100;
        game.paint(off.getGraphics());
        assertEquals(1, game.state);
        game.startTime -= 2100;
        game.paint(off.getGraphics());
        assertEquals(2, game.state);
        game.paint(off.getGraphics());
        game.keyPressed(-6);
        game.keyReleased(-6);
        assertEquals(1, game.cursor);
    }
}
