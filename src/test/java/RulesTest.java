/*
 * Checks enemy units, shots, the boss and the stage scripts by reflection through the Emulator
 * helper. make finds a constructor by argument count, and the tests call methods such as spawn,
 * damage, update and hitBy, then read flags and fields. Every test shares one game: the stage
 * started in running and kept in StageTest.game, which also loads the pictures that Hazard.spawn
 * and the scripts use. The missile test borrows that game's own units, pausing it while it moves
 * them and resuming it before asserting.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the stages rest on: enemy units, the boss and the stage scripts, with
 * the game's pictures loaded by a running stage.
 */
public class RulesTest {
    @BeforeClass
    public static void running() throws Exception {
        // Starts stage 0 once for the whole class; StageTest.ship and units read from it.
        // Auto-fire is then switched off in SaveData, so the running ship fires only on key
        // presses.
        StageTest.play(0);
        Emulator.set("SaveData", "autoFireEnabled", Boolean.FALSE);
    }

    /**
     * Every argument is taken as a boolean, so make("Hazard") finds the no-argument constructor
     * and make("Boss", TRUE) finds Boss(boolean); any other signature throws
     * NoSuchMethodException.
     */
    static Object make(String type, Object... args) throws Exception {
        Class<?>[] types = new Class<?>[args.length];
        for (int i = 0; i < args.length; i++) types[i] = boolean.class;
        return Emulator.type(type).getConstructor(types).newInstance(args);
    }

    /**
     * Only col, speed and hitPoints vary; the last three arguments stay zero here, while the unit
     * that shoots in unitLeavesOffTheFieldButItsShotsFlyOn sets them to 14, 3, 1.
     */
    static Object unit(int col, int speed, int hitPoints) throws Exception {
        Object h = make("Hazard");
        Emulator.call(h, "spawn", 1, 0, col, 5, speed, hitPoints, 30, 0, 0, 0);
        return h;
    }

    @Test
    public void unitScoresOnceExplodesAndGoesInactive() throws Exception {
        // With 10 hit points, 4 damage leaves it alive and not scoring, and the next 6 reaches
        // zero. Only that killing hit sets scoring, exploding and state 3; a further hit clears
        // scoring again. Three updates end the explosion, and after that even 100 damage scores
        // nothing.
        Object h = unit(8, 0, 10);
        Emulator.call(h, "damage", 4);
        assertFalse(Emulator.flag(h, "scoring"));
        Emulator.call(h, "damage", 6);
        assertTrue(Emulator.flag(h, "scoring"));
        assertTrue(Emulator.flag(h, "exploding"));
        assertEquals(3, Emulator.num(h, "state"));
        Emulator.call(h, "damage", 6);
        assertFalse(Emulator.flag(h, "scoring"));
        for (int i = 0; i < 3; i++) Emulator.call(h, "update");
        assertFalse(Emulator.flag(h, "active"));
        Emulator.call(h, "damage", 100);
        assertFalse(Emulator.flag(h, "scoring"));
    }

    @Test
    public void unitIsHitOnlyByVisibleUnflashedShotsOverItsBox() throws Exception {
        // The shot starts right on the unit's position and hits. A flashing shot misses, as does
        // one 40 to the left of the unit's box, and so does a shot that is on target but not
        // visible.
        Object h = unit(8, 0, 10);
        Object shot = make("Sprite");
        Emulator.call(shot, "initShot", 5, Emulator.num(h, "posX"), Emulator.num(h, "posY"));
        assertEquals(Boolean.TRUE, Emulator.call(h, "hitBy", shot));
        Emulator.call(shot, "startFlash");
        assertEquals(Boolean.FALSE, Emulator.call(h, "hitBy", shot));
        Emulator.call(shot, "initShot", 5, Emulator.num(h, "posX") - 40, Emulator.num(h, "posY"));
        assertEquals(Boolean.FALSE, Emulator.call(h, "hitBy", shot));
        Emulator.call(shot, "initShot", 5, Emulator.num(h, "posX"), Emulator.num(h, "posY"));
        Emulator.set(shot, "visible", Boolean.FALSE);
        assertEquals(Boolean.FALSE, Emulator.call(h, "hitBy", shot));
    }

    @Test
    public void unitLeavesOffTheFieldButItsShotsFlyOn() throws Exception {
        // Column 1 at speed 20 with 14, 3, 1 as the last arguments: the first update fires
        // bullets[0], and two more take the unit off the field, leaving it inactive. The fourth
        // update still moves that bullet left, so the unit's update keeps driving its shots after
        // it has gone.
        Object h = make("Hazard");
        Emulator.call(h, "spawn", 1, 0, 1, 5, 20, 10, 30, 14, 3, 1);
        Emulator.call(h, "update");
        Object shot = ((Object[]) Emulator.get(h, "bullets"))[0];
        assertTrue(Emulator.flag(shot, "visible"));
        Emulator.call(h, "update");
        Emulator.call(h, "update");
        assertFalse(Emulator.flag(h, "active"));
        int x = Emulator.num(shot, "posX");
        Emulator.call(h, "update");
        assertTrue(Emulator.num(shot, "posX") < x);
    }

    @Test
    public void bossIsInertUntilSpawnedAndTakesDamageOnlyAlive() throws Exception {
        // Before spawn the boss hits nothing, and damage leaves its health at 0. After spawn, 100
        // damage takes exactly 100 off. Once health is at or below zero, further damage changes
        // nothing, and a live, visible ship placed on the boss is no longer hit.
        Object boss = make("Boss", Boolean.TRUE);
        Object ship = StageTest.ship();
        assertFalse(((Boolean) Emulator.invoke(boss, "hits", Emulator.type("PlayerShip"), ship)).booleanValue());
        Emulator.call(boss, "damage", 50);
        assertEquals(0, Emulator.num(boss, "health"));
        Emulator.call(boss, "spawn", 0);
        int health = Emulator.num(boss, "health");
        assertTrue(health > 0);
        Emulator.set(ship, "posX", Emulator.get(boss, "posX"));
        Emulator.set(ship, "posY", Emulator.get(boss, "posY"));
        Emulator.set(ship, "visible", Boolean.TRUE);
        Emulator.set(ship, "dead", Boolean.FALSE);
        Emulator.call(boss, "damage", 100);
        assertEquals(health - 100, Emulator.num(boss, "health"));
        Emulator.call(boss, "damage", 100000);
        int dead = Emulator.num(boss, "health");
        assertTrue(dead <= 0);
        Emulator.call(boss, "damage", 100);
        assertEquals(dead, Emulator.num(boss, "health"));
        assertFalse(((Boolean) Emulator.invoke(boss, "hits", Emulator.type("PlayerShip"), ship)).booleanValue());
    }

    @Test
    public void reusedMissileTakesTheNearestUnitAndHeadsTowardIt() throws Exception {
        // Pausing keeps the running world from moving these units and the missile while the test
        // sets them up. Every unit is made inactive except the far one at 20, 60.
        Object game = StageTest.game;
        Emulator.set(game, "paused", Boolean.TRUE);
        Object[] units = StageTest.units();
        for (Object u : units) Emulator.set(u, "active", Boolean.FALSE);
        Object far = units[0], near = units[1];
        Emulator.set(far, "posX", Integer.valueOf(20));
        Emulator.set(far, "posY", Integer.valueOf(60));
        Emulator.set(far, "active", Boolean.TRUE);
        Object missile = make("Sprite");
        Emulator.call(missile, "initEffect", 10, 100, 100, 1);
        Emulator.set(missile, "timer", Integer.valueOf(34));
        Emulator.call(missile, "update");
        // The same slot fired again, with a unit now up and to the left within one step.
        Emulator.set(near, "posX", Integer.valueOf(88));
        Emulator.set(near, "posY", Integer.valueOf(84));
        Emulator.set(near, "active", Boolean.TRUE);
        // The second firing of the same object must aim at the near unit, 12 left of and 16 above
        // the 100, 100 given to initEffect, rather than at the unit it handled before; velX -7 and
        // velY -11 both point that way.
        Emulator.call(missile, "initEffect", 10, 100, 100, 1);
        Emulator.set(missile, "timer", Integer.valueOf(34));
        Emulator.call(missile, "update");
        // The game is resumed before asserting, so a failed assertion does not leave the shared
        // game paused.
        Emulator.set(game, "paused", Boolean.FALSE);
        assertEquals(-7, Emulator.num(missile, "velX"));
        assertEquals(-11, Emulator.num(missile, "velY"));
    }

    static Object ImageAssets() throws Exception { return Emulator.call("ImageAssets", "getInstance"); }

    @Test
    public void everyStageScriptParsesToSortedRowsOfLoadedUnitsEndingInTheBoss() throws Exception {
        Object game = StageTest.game;
        for (int level = 0; level < 8; level++) {
            Emulator.set(game, "level", Integer.valueOf(level));
            Emulator.call(game, "loadScript");
            int[][] events = (int[][]) Emulator.get(game, "events");
            Emulator.call(ImageAssets(), "loadStageImages", level);
            for (int i = 0; i < events.length; i++) {
                assertEquals(12, events[i].length);
                if (i > 0) assertTrue(events[i - 1][0] <= events[i][0]);
                assertEquals(i == events.length - 1, events[i][1] == 3);
                if (events[i][1] == 0) {
                    Object h = make("Hazard");
                    Emulator.call(h, "spawn", events[i][2], events[i][3], events[i][4], events[i][5], events[i][6], events[i][7], events[i][8], events[i][9], events[i][10], events[i][11]);
                }
            }
        }
        // Puts back stage 0's images, which the running game and later tests draw with.
        Emulator.call(ImageAssets(), "loadStageImages", 0);
    }
}
