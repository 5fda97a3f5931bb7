/*
 * Steps through the title and each menu screen of the running MIDlet by key presses and checks the
 * screen's fields and SaveData after each step. Jobs run in name order because the order matters.
 * job1 must see the splash (state -1) before anything leaves it, and job9 ends the MIDlet. Every
 * other job opens an entry from the title and backs out to it again. Values that persist are
 * checked by resetting the in-memory field and reading the record store back.
 */
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The start and the menu screens, driven by key presses on the running MIDlet.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    private static int state() throws Exception { return Emulator.num(Emulator.screen(), "state"); }

    private static void awaitState(int state) throws Exception {
        // Unlike the two-player helper, this checks only the number and not the screen type.
        assertTrue("state " + state, Emulator.waitFor(3000, () -> state() == state));
    }

    /** From the title, moves the cursor down to the entry and confirms it. */
    private static void openEntry(int entry) throws Exception {
        awaitState(0);
        while (Emulator.num(Emulator.screen(), "mainMenuIndex") != entry) Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.SELECT);
    }

    @Test
    public void job1StartShowsSplashAndAsksForMusicThenTitle() throws Exception {
        Emulator.start();
        // State -1 is the splash, and only this first job can still see it.
        assertEquals(-1, state());
        // The MusicPlayer singleton is read through a static call in the MIDlet's loader.
        assertEquals(0, Emulator.num(Emulator.call("MusicPlayer", "getInstance"), "currentTrack"));
        // The key '3' answers the splash's question and leads on to the title.
        Emulator.press('3');
        awaitState(0);
    }

    @Test
    public void job2TitleMenuWrapsAndOpensEveryEntry() throws Exception {
        awaitState(0);
        Emulator.press(Emulator.UP);
        // UP from index 0 wraps to 7, so the title has eight entries.
        assertEquals(7, Emulator.num(Emulator.screen(), "mainMenuIndex"));
        Emulator.press(Emulator.DOWN);
        assertEquals(0, Emulator.num(Emulator.screen(), "mainMenuIndex"));
        // Entries 0 to 6 open states 1, 2, 8, 3, 4, 5 and 6, and SOFT1 returns from each one to
        // the title.
        int[] states = {1, 2, 8, 3, 4, 5, 6};
        for (int entry = 0; entry < states.length; entry++) {
            openEntry(entry);
            awaitState(states[entry]);
            Emulator.press(Emulator.SOFT1);
        }
        openEntry(7);
        assertTrue(Emulator.flag(Emulator.screen(), "dialogOpen"));
        // SOFT2 closes the quit dialog without quitting; job9 uses SOFT1 to quit.
        Emulator.press(Emulator.SOFT2);
        assertFalse(Emulator.flag(Emulator.screen(), "dialogOpen"));
    }

    @Test
    public void job3SettingsToggleAndSaveEachValue() throws Exception {
        openEntry(5);
        awaitState(5);
        String[] values = {"musicEnabled", "hintsEnabled", "autoFireEnabled"};
        for (String value : values) {
            boolean before = Emulator.flag("SaveData", value);
            Emulator.press(Emulator.SELECT);
            assertEquals(!before, Emulator.flag("SaveData", value));
            // What the store holds comes back when the options are read again.
            Emulator.set("SaveData", value, Boolean.valueOf(before));
            // The field was put back to its old value in memory, so only a saved toggle could make
            // loadOptions bring back the new one.
            Emulator.call("SaveData", "loadOptions");
            assertEquals(!before, Emulator.flag("SaveData", value));
            // DOWN moves to the next row, so the three names must match the rows' order.
            Emulator.press(Emulator.DOWN);
        }
        Emulator.press(Emulator.SOFT1);
        awaitState(0);
    }

    @Test
    public void job4HighScoresShowTheStoredTable() throws Exception {
        openEntry(4);
        awaitState(4);
        String[] names = (String[]) Emulator.get("SaveData", "highScoreNames");
        int[] scores = (int[]) Emulator.get("SaveData", "highScores");
        // The store is the in-memory one set up when the MIDlet was started, so the table holds
        // its seven default rows.
        assertEquals(7, names.length);
        for (int i = 0; i < 7; i++) {
            assertEquals("AAA", names[i]);
            assertEquals(0, scores[i]);
        }
        Emulator.press(Emulator.SOFT1);
    }

    @Test
    public void job5HelpPagesTurnBothWaysAndWrap() throws Exception {
        openEntry(3);
        awaitState(3);
        Emulator.press(Emulator.RIGHT);
        assertEquals(1, Emulator.num(Emulator.screen(), "pageIndex"));
        Emulator.press(Emulator.LEFT, Emulator.LEFT);
        // From page 1, two LEFT presses go to 0 and then wrap to 6, so there are seven pages.
        assertEquals(6, Emulator.num(Emulator.screen(), "pageIndex"));
        Emulator.press(Emulator.SOFT1);
        awaitState(0);
    }

    @Test
    public void job6CreditsShowTheirLines() throws Exception {
        openEntry(6);
        awaitState(6);
        String[] lines = (String[]) Emulator.get("StringTable", "creditLabels");
        assertEquals(9, lines.length);
        // All nine credit lines exist, and the last one is not empty.
        assertTrue(lines[8].length() > 0);
        Emulator.press(Emulator.SOFT1);
        awaitState(0);
    }

    @Test
    public void job7TwoPlayerMenuStoryAndSlots() throws Exception {
        openEntry(2);
        awaitState(8);
        Emulator.press(Emulator.DOWN, Emulator.DOWN, Emulator.DOWN);
        // After three DOWN presses the cursor is on index 2, and SELECT there opens state 13.
        assertEquals(2, Emulator.num(Emulator.screen(), "menuIndex"));
        Emulator.press(Emulator.SELECT);
        awaitState(13);
        Emulator.press(Emulator.RIGHT);
        assertEquals(1, Emulator.num(Emulator.screen(), "pageIndex"));
        Emulator.press(Emulator.SOFT1);
        awaitState(8);
        // Two UP presses bring the cursor to the entry that leads to the slot screen, state 1.
        Emulator.press(Emulator.UP, Emulator.UP);
        Emulator.press(Emulator.SELECT);
        awaitState(1);
        Emulator.press(Emulator.SOFT1);
        awaitState(8);
        Emulator.press(Emulator.SOFT1);
        awaitState(0);
    }

    @Test
    public void job8StageSelectListsReachedStagesAndSlotStartsTheGame() throws Exception {
        // With highestLevel 2, the stage list covers stages 0 to 2, so UP lands on index 2.
        Emulator.set("SaveData", "highestLevel", Integer.valueOf(2));
        openEntry(1);
        awaitState(2);
        Emulator.press(Emulator.UP);
        assertEquals(2, Emulator.num(Emulator.screen(), "stageIndex"));
        Emulator.press(Emulator.SELECT);
        awaitState(1);
        Emulator.press(Emulator.DOWN);
        // DOWN on the slot screen picks ship 1, which the game then reports as its shipType.
        assertEquals(1, Emulator.num(Emulator.screen(), "shipType"));
        Emulator.press(Emulator.SELECT);
        assertTrue(Emulator.waitFor(3000, () -> Emulator.screenIs("GameScreen")));
        Object game = Emulator.screen();
        assertEquals(2, Emulator.num(game, "level"));
        assertEquals(1, Emulator.num(game, "shipType"));
        // Back to the menu through the in-game menu's main menu entry.
        assertTrue(Emulator.waitFor(5000, () -> Emulator.num(game, "phase") == 1));
        // SOFT2 opens the in-game menu, and five DOWN presses reach its main-menu entry.
        Emulator.press(Emulator.SOFT2);
        Emulator.press(Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.SELECT);
        assertTrue(Emulator.waitFor(3000, () -> Emulator.screenIs("MenuScreen")));
        awaitState(0);
    }

    @Test
    public void job9QuitSavesEverythingAndEndsTheMidlet() throws Exception {
        Object midlet = Emulator.start();
        // The host would end the JVM with the MIDlet; this test's JVM must live on.
        Emulator.set(org.microemu.MIDletBridge.getMicroEmulator(), "exitOnMIDletDestroy", Boolean.FALSE);
        openEntry(7);
        assertTrue(Emulator.flag(Emulator.screen(), "dialogOpen"));
        // The value is set just before quitting, so the save made on quit must include it.
        Emulator.set("SaveData", "highestLevel", Integer.valueOf(5));
        Emulator.press(Emulator.SOFT1);
        // The MIDlet has ended once the bridge no longer reports this instance.
        assertTrue(Emulator.waitFor(3000, () -> org.microemu.MIDletBridge.getCurrentMIDlet() != midlet));
        Emulator.set("SaveData", "highestLevel", Integer.valueOf(0));
        // Clearing the field and then reloading it shows that 5 came from the record store.
        Emulator.call("SaveData", "loadHighestLevel");
        assertEquals(5, Emulator.num("SaveData", "highestLevel"));
    }
}
