import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Starts the game: shows the one GameScreen, whose resources are found through this class.
 */
public final class GameMidlet extends MIDlet {
    public static GameMidlet instance;

    @Override
    protected void startApp() {
        if (instance == null) {
            instance = this;
            Display.getDisplay(this).setCurrent(new GameScreen());
        }
    }

    @Override
    protected void pauseApp() {}

    @Override
    protected void destroyApp(boolean unconditional) {}

    public static void quit() {
        instance.notifyDestroyed();
    }
}
