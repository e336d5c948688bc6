/*
 * MIDlet entry point: it builds the GameLoop when constructed, makes it the current Display screen
 * and starts it in startApp, and calls GameLoop.shutdown when destroyed.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Startup extends MIDlet {

    private Display display;
    private GameLoop gameLoop;

    public Startup() {
        this.gameLoop = new GameLoop(this);
    }

    public void startApp() {
        this.display = Display.getDisplay(this);
        this.display.setCurrent(this.gameLoop);
        this.gameLoop.start();
    }

    public void destroyApp(boolean unconditional) {
        GameLoop.shutdown();
    }

    protected void pauseApp() {
    }
}
