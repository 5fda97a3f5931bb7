/*
 * Drives the two-player Bluetooth game end to end, with the MIDlet on one emulated stack and a
 * Peer object on another. Setup starts the in-process emulator server, gives the MIDlet's threads
 * this thread's stack, launches the MIDlet and leaves its splash. Each job begins from the title
 * through the @Before hook. The helpers walk the menus by key presses and poll screen fields until
 * a state is reached. Jobs run in name order, and each one closes its Peer and returns to the menu
 * so that the next job starts clean.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;

/**
 * Two players: the MIDlet on one emulated Bluetooth stack, a peer device on another, in one JVM.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BluetoothTest {
    @BeforeClass
    public static void air() throws Exception {
        // The server and the thread-local emulator must both exist before any stack ID is read, or
        // the MIDlet and the peers would share one device.
        EmulatorTestsHelper.startInProcessServer();
        EmulatorTestsHelper.useThreadLocalEmulator();
        // The MIDlet's own threads use this thread's device; each peer runs its own.
        BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getThreadBluetoothStackID());
        // The MIDlet is launched only after its default stack ID is set, so that every thread it
        // creates binds to this device.
        Emulator.start();
        // One key press moves the splash on, so that awaitState(0) in the first job can reach the
        // title.
        Emulator.press(Emulator.SELECT);
    }

    /**
     * Reads the integer "state" of whichever screen object is current.
     */
    static int state() throws Exception { return Emulator.num(Emulator.screen(), "state"); }

    static void awaitState(int state) throws Exception {
        // Both conditions are needed, because another screen type can hold a state field with the
        // same number.
        assertTrue("state " + state, Emulator.waitFor(5000, () -> Emulator.screenIs("MenuScreen") && state() == state));
    }

    /** Title, 2 PLAYERS, then HOST (0) or JOIN (1), then the slot. */
    static void twoPlayers(int entry, int slot) throws Exception {
        // The loop relies on the title menu wrapping, so it always meets index 2.
        awaitState(0);
        while (Emulator.num(Emulator.screen(), "mainMenuIndex") != 2) Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.SELECT);
        // State 8 is the menu reached from the third title entry; a single UP or DOWN from its
        // starting cursor picks HOST or JOIN.
        awaitState(8);
        Emulator.press(entry == 0 ? Emulator.UP : Emulator.DOWN);
        Emulator.press(Emulator.SELECT);
        // State 1 is the slot screen, where one DOWN picks slot 1 and no press keeps slot 0.
        awaitState(1);
        if (slot == 1) Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.SELECT);
    }

    static Object game() throws Exception {
        // The game screen can lag behind the connection, so this waits up to 8 s.
        assertTrue(Emulator.waitFor(8000, () -> Emulator.screenIs("TwoPlayerScreen")));
        return Emulator.screen();
    }

    static void toMenu() throws Exception {
        // Emulator.start() returns the running MIDlet here, because it starts it only once.
        Emulator.call(Emulator.start(), "showMenu", Boolean.FALSE);
        awaitState(0);
    }

    /** Each job starts on the title, with no link left from another. */
    @Before
    public void title() throws Exception {
        // Only a job that left the title causes the shared bluetooth object to be closed before
        // the menu is shown again.
        if (!Emulator.screenIs("MenuScreen") || state() != 0) {
            Emulator.call(Emulator.get("GalaxyOdyssey", "bluetooth"), "close");
            toMenu();
        }
    }

    @Test
    public void job1HostWaitsShowingThisDeviceAndConfirmCancels() throws Exception {
        twoPlayers(0, 0);
        // State 10 is the host's waiting screen, and the "started" flag shows the link is open.
        awaitState(10);
        Object bluetooth = Emulator.get("GalaxyOdyssey", "bluetooth");
        assertTrue(Emulator.flag(bluetooth, "started"));
        // Confirming cancels the wait and drops back to the slot screen with the link stopped.
        Emulator.press(Emulator.SELECT);
        awaitState(1);
        assertFalse(Emulator.flag(bluetooth, "started"));
        // Two backs go from the slot screen to the two-player menu, then to the title.
        Emulator.press(Emulator.SOFT1);
        Emulator.press(Emulator.SOFT1);
    }

    @Test
    public void job2HostAndJoinerExchangeSlotsAndStartTheGame() throws Exception {
        Peer peer = hosted(1, 0);
        Object game = Emulator.screen();
        // The host's slot sets shipTypeA and the peer's slot sets shipTypeB.
        assertEquals(1, Emulator.num(game, "shipTypeA"));
        assertEquals(0, Emulator.num(game, "shipTypeB"));
        // More than 30 frames reaching the peer shows that the game is exchanging data.
        assertTrue(Emulator.waitFor(5000, () -> peer.lastFrame > 30));
        peer.close(false);
        toMenu();
    }

    @Test
    public void job2And3JoinSearchesListsConnectsAndReconnects() throws Exception {
        Peer peer = new Peer();
        peer.host();
        twoPlayers(1, 0);
        // State 11 offers the join choices. The first one searches, and state 12 lists the devices
        // that were found.
        awaitState(11);
        Emulator.press(Emulator.SELECT);
        awaitState(12);
        Object menu = Emulator.screen();
        // The device search can take long, so this allows 30 s.
        assertTrue(Emulator.waitFor(30000, () -> Emulator.flag(menu, "listReady")));
        assertTrue(Emulator.flag(menu, "listHasItems"));
        Emulator.press(Emulator.SELECT);
        assertTrue(peer.await(5000));
        peer.play(1);
        Object game = game();
        assertEquals(1, Emulator.num(game, "shipTypeB"));
        assertTrue(Emulator.waitFor(5000, () -> peer.lastFrame > 10));
        // Joining saves the host's URL; the later RECONNECT depends on it.
        String url = (String) Emulator.get("SaveData", "lastHostUrl");
        assertTrue(url.startsWith("btl2cap://"));
        peer.close(true);
        toMenu();
        // RECONNECT opens the saved URL again.
        peer.link = null;
        // The second round joins in slot 1, while the peer now plays slot 0.
        twoPlayers(1, 1);
        awaitState(11);
        Emulator.press(Emulator.DOWN, Emulator.SELECT);
        assertTrue(peer.await(5000));
        peer.play(0);
        // shipTypeB follows the peer's choice, just as it does in the first round.
        assertEquals(0, Emulator.num(game(), "shipTypeB"));
        peer.close(false);
        toMenu();
    }

    /** A game hosted by the MIDlet against a joining peer, in play. */
    static Peer hosted(int slot, int peerSlot) throws Exception {
        twoPlayers(0, slot);
        awaitState(10);
        Peer peer = new Peer();
        peer.join();
        // Up to 20 s is allowed for the peer to find and reach the MIDlet's service.
        assertTrue(peer.await(20000));
        peer.play(peerSlot);
        Object game = game();
        // The helper returns only once phase 1 is running, so callers can read ships and scenes at
        // once.
        assertTrue(Emulator.waitFor(8000, () -> Emulator.num(game, "phase") == 1));
        return peer;
    }

    @Test
    public void job4EachShipFollowsItsOwnSidesKeysThroughTheStage() throws Exception {
        Peer peer = hosted(0, 1);
        Object game = Emulator.screen();
        Object scenes = Emulator.get(game, "sceneState");
        Object mine = Emulator.get(scenes, "shipA");
        Object theirs = Emulator.get(scenes, "shipB");
        assertTrue(Emulator.waitFor(5000, () -> Emulator.flag(theirs, "enteredScreen")));
        int myY = Emulator.num(mine, "posY");
        int theirY = Emulator.num(theirs, "posY");
        // Key bits 4 held for 500 ms must raise the peer ship's posY, which the assert after it
        // checks.
        peer.keys = 4;
        Thread.sleep(500);
        peer.keys = 0;
        assertTrue(Emulator.num(theirs, "posY") > theirY);
        Emulator.hold(Emulator.UP, 500);
        assertTrue(Emulator.num(mine, "posY") < myY);
        // The boss, its end, the results and, on the host's confirm, the next stage on both.
        int[][] events = (int[][]) Emulator.get(game, "eventScript");
        // The tick and the index are set together to the last script entry, so the script fires
        // that entry next.
        Emulator.set(game, "eventTick", Integer.valueOf(events[events.length - 1][0]));
        Emulator.set(game, "eventIndex", Integer.valueOf(events.length - 1));
        Object boss = Emulator.get(scenes, "boss");
        assertTrue(Emulator.waitFor(5000, () -> Emulator.flag(boss, "active")));
        Emulator.call(boss, "damage", Integer.valueOf(100000));
        assertTrue(Emulator.waitFor(20000, () -> Emulator.num(game, "phase") == 2));
        // The results screen is left to run for 4 s before the host confirms it.
        Thread.sleep(4000);
        Emulator.press(Emulator.SELECT);
        assertTrue(Emulator.waitFor(8000, () -> Emulator.num(game, "stage") == 1 && Emulator.num(game, "phase") == 1));
        // Stage 5's floor meets each ship's own hit box: the peer's low ship clears it, though
        // the host's tall box would not.
        peer.silent = true;
        // With the peer silent, the game must count more than 3 idle frames before any field is
        // changed by hand.
        assertTrue(Emulator.waitFor(3000, () -> Emulator.num(game, "idleFrames") > 3));
        Emulator.set(game, "stage", Integer.valueOf(5));
        Emulator.call(RulesTest.ImageAssets(), "loadStageImages", 5);
        Object header = Emulator.get(RulesTest.ImageAssets(), "stageHeader");
        // For example, a bottomEdge of 300 and a header 40 high give a floor of 280, so the peer's
        // ship sits at 260.
        int floor = Emulator.num("GameCanvas", "bottomEdge") - (((Integer) Emulator.call(header, "getHeight")).intValue() >> 1);
        // The host's ship gets the tall box (15, 2, 12, 25), which the comment above says would
        // hit this floor.
        Emulator.call(mine, "setHitbox", 15, 2, 12, 25);
        Emulator.set(theirs, "posY", Integer.valueOf(floor - 20));
        Emulator.set(theirs, "invincible", Boolean.FALSE);
        int lives = Emulator.num(theirs, "lives");
        Emulator.call(game, "handleCollisions");
        // Unchanged lives show that the peer ship's own low box cleared the floor.
        assertEquals(lives, Emulator.num(theirs, "lives"));
        peer.close(false);
        toMenu();
    }

    @Test
    public void job5PeerPauseSilenceAndLostLink() throws Exception {
        Peer peer = hosted(0, 1);
        Object game = Emulator.screen();
        peer.paused = true;
        // Each flip of the peer's pause must show up in peerPaused within 2 s.
        assertTrue(Emulator.waitFor(2000, () -> Emulator.flag(game, "peerPaused")));
        peer.paused = false;
        assertTrue(Emulator.waitFor(2000, () -> !Emulator.flag(game, "peerPaused")));
        peer.silent = true;
        // While the peer sends nothing, waitSeconds must climb past 3, then fall back to 0 once
        // data returns.
        assertTrue(Emulator.waitFor(6000, () -> ((Long) Emulator.get(game, "waitSeconds")).longValue() > 3));
        peer.silent = false;
        assertTrue(Emulator.waitFor(3000, () -> ((Long) Emulator.get(game, "waitSeconds")).longValue() == 0));
        peer.close(false);
        // After the peer closes, the sync can take up to 20 s to stop; SOFT2 then leads to the
        // title.
        assertTrue(Emulator.waitFor(20000, () -> !Emulator.flag(game, "syncActive")));
        Thread.sleep(500);
        Emulator.press(Emulator.SOFT2);
        awaitState(0);
    }

    @Test
    public void job6HostRestartsTheStageAfterBothShipsAreLost() throws Exception {
        Peer peer = hosted(0, 1);
        Object game = Emulator.screen();
        Object scenes = Emulator.get(game, "sceneState");
        // Sending both ships off screen loses both, which offers the host the restart or leave
        // choice.
        for (String ship : new String[] {"shipA", "shipB"}) Emulator.call(Emulator.get(scenes, ship), "exitScreen");
        Thread.sleep(500);
        Emulator.press(Emulator.SOFT1);
        // SOFT1 restarts the stage, which the return of phase 1 and a visible shipA show.
        assertTrue(Emulator.waitFor(5000, () -> Emulator.num(game, "phase") == 1 && !Emulator.flag(Emulator.get(scenes, "shipA"), "hidden")));
        for (String ship : new String[] {"shipA", "shipB"}) Emulator.call(Emulator.get(scenes, ship), "exitScreen");
        Thread.sleep(500);
        // After the second loss, SOFT2 leaves to the title instead of restarting.
        Emulator.press(Emulator.SOFT2);
        awaitState(0);
        peer.close(false);
    }

    @Test
    public void job7ARefusedReconnectEndsOnTheErrorScreen() throws Exception {
        // No Peer is started in this job, so RECONNECT to this stored URL has nothing to answer
        // it.
        Emulator.set("SaveData", "lastHostUrl", "btl2cap://0B1000000099:1001;authenticate=false;encrypt=false;master=false");
        twoPlayers(1, 0);
        awaitState(11);
        Emulator.press(Emulator.DOWN, Emulator.SELECT);
        // State 9 is where the failed connection ends, and SOFT1 leaves it for the title.
        awaitState(9);
        Emulator.press(Emulator.SOFT1);
        awaitState(0);
    }
}
