/*
 * Entry point of a MIDlet game that keeps static handles (the MIDlet, the canvas, the Bluetooth
 * client) and switches among a menu, a single-player game and a two-player game. Each switch
 * clears canvas keys, stops whatever screen is active through releaseScreens, then builds and
 * starts a fresh screen. destroyApp saves data and frees resources before exiting.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.midlet.MIDlet;

public class GalaxyOdyssey extends MIDlet {
    /**
     * Set in the constructor so the running MIDlet can be reached statically.
     */
    public static GalaxyOdyssey instance;
    public static GameCanvas canvas;
    /**
     * destroyApp closes this only when it is non-null.
     */
    public static BluetoothClient bluetooth;

    public static boolean inGame = false;

    private MenuScreen menuScreen;
    private TwoPlayerScreen twoPlayerScreen;
    private GameScreen gameScreen;
    public static boolean transitioning = false;

    public GalaxyOdyssey() {
        instance = this;
        // Creating a tone player up front; failures are ignored
        try {
            Manager.createPlayer("device://tone");
        } catch (Exception e) {}

        canvas = new GameCanvas();
        menuScreen = new MenuScreen();
        // Builds the first menu with its logo; showMenu stops the menu created just above and
        // replaces it.
        showMenu(true);
    }

    public final void destroyApp(boolean unconditional) {
        // All steps share one try, so an exception skips the remaining ones, but notifyDestroyed
        // still runs.
        try {
            if (bluetooth != null) bluetooth.close();
            SaveData.saveAll();
            MusicPlayer.getInstance().releasePlayer();
            releaseScreens();
            System.gc();
            Thread.sleep(100);
        } catch (Exception e) {}
        notifyDestroyed();
    }

    public final void showMenu(boolean showLogo) {
        // Key state from the previous screen is dropped before the switch.
        canvas.clearKeys();
        releaseScreens();
        // The menu clears this flag while startGame and startTwoPlayerGame set it, so it stays
        // true after a game screen was last started.
        transitioning = false;
        menuScreen = new MenuScreen();
        menuScreen.start(showLogo);
    }

    public final void startGame(int shipType, int level) {
        canvas.clearKeys();
        releaseScreens();
        inGame = true;
        transitioning = true;
        gameScreen = new GameScreen();
        gameScreen.start(shipType, level);
    }

    public final void startTwoPlayerGame(int shipTypeA, int shipTypeB) {
        canvas.clearKeys();
        releaseScreens();
        transitioning = true;
        twoPlayerScreen = new TwoPlayerScreen();
        twoPlayerScreen.startGame(shipTypeA, shipTypeB);
    }

    /**
     * Stops and nulls each active screen, pausing 50 ms only if at least one was stopped; with
     * nothing active it returns at once, and exceptions are swallowed.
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
            if (twoPlayerScreen != null) {
                twoPlayerScreen.stop();
                twoPlayerScreen = null;
                cleared = true;
            }
            if (cleared) {
                Thread.sleep(50);
            }
        } catch (Exception e) {}
    }

    public final void vibrate() {
        // The duration is in milliseconds, so this vibrates for one second.
        Display.getDisplay(this).vibrate(1000);
    }

    /**
     * All setup happens in the constructor, so this does nothing.
     */
    public final void startApp() {}

    public final void pauseApp() {}
}
