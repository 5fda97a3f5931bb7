import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;

public class GalaxyOdyssey extends MIDlet {
    public static GalaxyOdyssey instance;
    public static GameCanvas resources;
    public static BluetoothClient engine;

    public static boolean inGame = false;

    private GameLoop menuScreen;
    private GameLoop3 levelScreen;
    private GameLoop2 gameScreen;
    public static boolean transitioning = false;

    public GalaxyOdyssey() {
        instance = this;
        // Creating a tone player up front; failures are ignored
        try {
            Manager.createPlayer("device://tone");
        } catch (Exception e) {}

        resources = new GameCanvas();
        menuScreen = new GameLoop();
        showMenu(true);
    }

    /**
     * Any exception ends the cleanup early, but notifyDestroyed still runs, so the MIDlet always
     * exits.
     */
    public final void destroyApp(boolean cond) {
        try {
            if (engine != null) engine.close2();
            SaveData.saveAll();
            MusicPlayer.getInstance().releasePlayer();
            releaseScreens();
            System.gc();
            Thread.sleep(100);
        } catch (Exception e) {}
        notifyDestroyed();
    }

    public final void showMenu(boolean flag) {
        resources.clearKeys();
        releaseScreens();
        // The menu clears this flag while startGame and startLevel set it, so it stays true after
        // a game or level screen was last started.
        transitioning = false;
        menuScreen = new GameLoop();
        menuScreen.start2(flag);
    }

    public final void startGame(int lvl, int scnIdx) {
        resources.clearKeys();
        releaseScreens();
        inGame = true;
        transitioning = true;
        gameScreen = new GameLoop2();
        gameScreen.start3(lvl, scnIdx);
    }

    public final void startLevel(int lvl, int scnIdx) {
        resources.clearKeys();
        releaseScreens();
        transitioning = true;
        levelScreen = new GameLoop3();
        levelScreen.startGame(lvl, scnIdx);
    }

    /**
     * Stops every screen still held and drops its reference, so at most one screen is live after
     * each switch. The 50 ms pause runs only when something was stopped, and any exception is
     * swallowed.
     */
    public final void releaseScreens() {
        try {
            boolean cleared = false;
            if (menuScreen != null) {
                menuScreen.stop();
                menuScreen = null;
                cleared = true;
            }
            if (gameScreen != null) {
                gameScreen.stop();
                gameScreen = null;
                cleared = true;
            }
            if (levelScreen != null) {
                levelScreen.stop();
                levelScreen = null;
                cleared = true;
            }
            if (cleared) {
                Thread.sleep(50);
            }
        } catch (Exception e) {}
    }

    public final void vibrate2() {
        // Duration is in milliseconds, so this vibrates for one second.
        Display.getDisplay(this).vibrate(1000);
    }

    public final void startApp() {}

    public final void pauseApp() {}
}
