/*
 * Checks the single-player bosses, stage clear, the move to the next stage and the ending. It
 * starts each stage through StageTest.play. To reach the boss, it skips the event script straight
 * to its last entry rather than playing through the stage. Shared static state links the helpers:
 * bossOf and some jobs store the running game in the game field, and then boss() and defeat() act
 * on it. The jobs end the boss with one large damage call and then step through results, credits
 * and scores by key presses.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Bosses, stage clear, the next stage and the ending, in the single-player game.
 */
public class BossTest {
    /**
     * Set by bossOf or by a job before boss() or defeat() is used.
     */
    static Object game;

    static Object boss() throws Exception { return Emulator.get(StageTest.world(), "boss"); }

    /** Plays the level and jumps the script to its boss event, as the script clock would. */
    static void bossOf(int level) throws Exception {
        game = StageTest.play(level);
        int[][] events = (int[][]) Emulator.get(game, "events");
        int last = events.length - 1;
        // The jump is made only if the last script entry carries 3 in its second column; column 0
        // holds its tick.
        assertEquals(3, events[last][1]);
        // The tick and the index are set as a pair, so the script runs the last entry on its next
        // step.
        Emulator.set(game, "scriptTick", Integer.valueOf(events[last][0]));
        Emulator.set(game, "scriptIndex", Integer.valueOf(last));
        // bossActive turns on first, and the boss's own active flag follows within a few seconds.
        assertTrue(Emulator.waitFor(1000, () -> Emulator.flag(game, "bossActive")));
        assertTrue(Emulator.waitFor(4000, () -> Emulator.flag(boss(), "active")));
    }

    /** Ends the boss as enough hits would, and waits for the results. */
    static void defeat() throws Exception {
        Emulator.call(boss(), "damage", Integer.valueOf(100000));
        // A damage of 100000 is more than any boss's health, and results (phase 2) can take up to
        // 20 s to appear.
        assertTrue(Emulator.waitFor(20000, () -> Emulator.num(game, "phase") == 2));
    }

    @Test
    public void job1WarningThenTheBossEntersFiresAndHurts() throws Exception {
        game = StageTest.play(1);
        int[][] events = (int[][]) Emulator.get(game, "events");
        Emulator.set(game, "scriptTick", Integer.valueOf(events[events.length - 1][0]));
        Emulator.set(game, "scriptIndex", Integer.valueOf(events.length - 1));
        assertTrue(Emulator.waitFor(1000, () -> Emulator.flag(game, "bossActive")));
        // Right after the event the boss is not yet active, so a lead-in runs before it enters.
        assertFalse(Emulator.flag(boss(), "active"));
        assertTrue(Emulator.waitFor(4000, () -> Emulator.flag(boss(), "active")));
        assertTrue(Emulator.waitFor(5000, () -> anyEnemyBullet()));
        // The ship's starting invincibility must end first, or the contact below could not cost a
        // life.
        assertTrue(Emulator.waitFor(5000, () -> !Emulator.flag(StageTest.ship(), "invincible")));
        int lives = Emulator.num(StageTest.ship(), "lives");
        // Moving the ship onto the boss's position forces a contact.
        Emulator.set(StageTest.ship(), "posX", Emulator.get(boss(), "posX"));
        Emulator.set(StageTest.ship(), "posY", Emulator.get(boss(), "posY"));
        assertTrue(Emulator.waitFor(1000, () -> Emulator.num(StageTest.ship(), "lives") < lives));
    }

    static boolean anyEnemyBullet() throws Exception {
        // Returns false when no bullet in the boss's array is visible, including when the array is
        // empty.
        for (Object b : (Object[]) Emulator.get(boss(), "enemyBullets")) if (Emulator.flag(b, "visible")) return true;
        return false;
    }

    @Test
    public void job2ShotsAndBombsLowerHealthAndLevelThreePartsScore() throws Exception {
        bossOf(3);
        int health = Emulator.num(boss(), "health");
        int score = Emulator.num(StageTest.ship(), "score");
        // The first bomb breaks the six parts; the body takes damage only after them.
        Emulator.hold('7', 100);
        Object[] parts = (Object[]) Emulator.get(boss(), "parts");
        // Part 5 is waited on as the last of the six parts to break.
        assertTrue(Emulator.waitFor(1000, () -> Emulator.num(parts[5], "state") == 3));
        for (int i = 0; i < 6; i++) assertEquals(3, Emulator.num(parts[i], "state"));
        // Each part broken by the bomb adds 300, so six parts add 1800 to the score.
        assertEquals(score + 6 * 300, Emulator.num(StageTest.ship(), "score"));
        assertEquals(health, Emulator.num(boss(), "health"));
        // The second bomb waits 500 ms after the first, then must take at least 100 from the body.
        Thread.sleep(500);
        Emulator.hold('7', 100);
        assertTrue(Emulator.waitFor(1000, () -> Emulator.num(boss(), "health") <= health - 100));
        int bombed = Emulator.num(boss(), "health");
        // Shots: the ship flies level with the body and auto-fire wears it down.
        assertTrue(Emulator.waitFor(15000, () -> {
            // The lambda moves the ship level with the body on each 50 ms poll, so auto-fire keeps
            // hitting until health drops.
            Emulator.set(StageTest.ship(), "posY", Emulator.get(boss(), "posY"));
            return Emulator.num(boss(), "health") < bombed;
        }));
    }

    @Test
    public void job2LevelSevenPartsStopShotsAndNeverBreak() throws Exception {
        bossOf(7);
        // With auto-fire off, only the shot fired by hand below hits the part.
        Emulator.set("SaveData", "autoFireEnabled", Boolean.FALSE);
        // The ship stays untouchable, so no death of its own clears the shot.
        Emulator.set(StageTest.ship(), "blinkTimer", Integer.valueOf(-100000));
        Emulator.set(StageTest.ship(), "invincible", Boolean.TRUE);
        Thread.sleep(800);
        Object part = ((Object[]) Emulator.get(boss(), "parts"))[0];
        Object shot = ((Object[]) Emulator.get(StageTest.ship(), "bullets"))[0];
        int health = Emulator.num(boss(), "health");
        // Each of five shots is placed just beside part 0 and must still be animating when it
        // reaches it.
        for (int i = 0; i < 5; i++) {
            Emulator.call(shot, "initShot", 5, Emulator.num(part, "posX") - 4, Emulator.num(part, "posY") + 4);
            assertTrue(Emulator.waitFor(500, () -> Emulator.flag(shot, "animating")));
        }
        // After five hits the part is still active and the boss's health is unchanged.
        assertTrue(Emulator.flag(part, "active"));
        assertEquals(health, Emulator.num(boss(), "health"));
        // SaveData is static and shared by later jobs, so auto-fire is turned back on.
        Emulator.set("SaveData", "autoFireEnabled", Boolean.TRUE);
    }

    @Test
    public void job3And4ClearBonusResultsAndTheNextStage() throws Exception {
        // With highestLevel starting at 0, a saved value of 1 proves that clearing level 0
        // unlocked the next one.
        Emulator.set("SaveData", "highestLevel", Integer.valueOf(0));
        bossOf(0);
        int score = Emulator.num(StageTest.ship(), "score");
        defeat();
        // The clear bonus is at least 1000 on top of the score before the boss fell.
        assertTrue(Emulator.num(StageTest.ship(), "score") >= score + 1000);
        assertFalse(Emulator.flag(boss(), "active"));
        // The results run for 4 s before SELECT is pressed.
        Thread.sleep(4000);
        Emulator.press(Emulator.SELECT);
        assertTrue(Emulator.flag(game, "finishing"));
        assertTrue(Emulator.waitFor(5000, () -> Emulator.num(game, "level") == 1));
        assertTrue(Emulator.waitFor(5000, () -> Emulator.num(game, "phase") == 1));
        assertEquals(1, Emulator.num("SaveData", "highestLevel"));
    }

    @Test
    public void job5AfterLevelSevenCreditsHighScoreAndMenu() throws Exception {
        bossOf(7);
        defeat();
        Thread.sleep(4000);
        Emulator.press(Emulator.SELECT);
        // After the last level, confirming the results leads to phase 3 instead of a next level.
        assertTrue(Emulator.waitFor(5000, () -> Emulator.num(game, "phase") == 3));
        Thread.sleep(1000);
        Emulator.press(Emulator.SOFT2);
        // SOFT2 moves from phase 3 to phase 4, and three SELECT presses then end on the menu.
        assertTrue(Emulator.waitFor(2000, () -> Emulator.num(game, "phase") == 4));
        Emulator.press(Emulator.SELECT, Emulator.SELECT, Emulator.SELECT);
        assertTrue(Emulator.waitFor(3000, () -> Emulator.screenIs("MenuScreen")));
        // The finished run's score of at least 1700 must be at the top of the table, under the
        // name "AAA".
        assertEquals("AAA", ((String[]) Emulator.get("SaveData", "highScoreNames"))[0]);
        assertTrue(((int[]) Emulator.get("SaveData", "highScores"))[0] >= 1700);
    }
}
