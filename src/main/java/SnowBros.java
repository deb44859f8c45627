import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class SnowBros extends MIDlet {
    private static GameCanvas game;
    private static boolean firstStart = true;
    private static Thread gameThread;

    public SnowBros() {
        game = new GameCanvas(this);
    }

    public void startApp() {
        // startApp is called again after each pauseApp, so the game thread is created and started
        // only once; later calls only resume the game.
        if(firstStart) {
            //first time running
            gameThread = new Thread(game);
            Display.getDisplay(this).setCurrent(game);
            gameThread.start();
            firstStart = false;
        }
        else {
            //resumed from pause state
            game.resume();
        }
    }

    public void pauseApp() {
        //pauses the game when the app loses focus on the phone
        game.pause();
    }

    public void destroyApp(boolean unconditional) {
    }
}
