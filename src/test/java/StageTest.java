/*
 * Plays single-player stages through the Emulator helper, pressing or holding keys and polling
 * game fields with waitFor and its timeouts. play starts a stage the way slot select does and
 * keeps the screen in game. world, ship and units read the current objects through that field, and
 * RulesTest uses it too. Every test starts its own stage with play, but SaveData settings such as
 * auto-fire, hints and high scores carry over between tests; job2 sets auto-fire back on when it
 * ends.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Single-player stages: the game screen started as slot select starts it, then driven by keys.
 */
public class StageTest {
    /**
     * Holds the screen of the stage most recently started by play; each new play replaces it.
     */
    static Object game;

    /** Starts a stage as slot select does, and waits for play. */
    static Object play(int level) throws Exception {
        // Calls startGame with 0 and the level on the object Emulator.start returns. It then waits
        // up to 5 s for the GameScreen and up to 5 s more for phase 1, so callers get a stage
        // already in play.
        Emulator.call(Emulator.start(), "startGame", Integer.valueOf(0), Integer.valueOf(level));
        assertTrue(Emulator.waitFor(5000, () -> Emulator.screenIs("GameScreen")));
        game = Emulator.screen();
        assertTrue(Emulator.waitFor(5000, () -> Emulator.num(game, "phase") == 1));
        return game;
    }

    /**
     * Read through game on every call, so these always reach the world of the stage now running.
     */
    static Object world() throws Exception { return Emulator.get(game, "world"); }

    static Object ship() throws Exception { return Emulator.get(world(), "shipA"); }

    static Object[] units() throws Exception { return (Object[]) Emulator.get(world(), "units"); }

    /**
     * True if any of owner's bullets is visible; an empty bullets array gives false.
     */
    static boolean anyBullet(Object owner) throws Exception {
        for (Object b : (Object[]) Emulator.get(owner, "bullets")) if (Emulator.flag(b, "visible")) return true;
        return false;
    }

    @Test
    public void job1StageLoadsWithBannerAndTheShipMovesInsideTheField() throws Exception {
        play(0);
        assertTrue(Emulator.flag(game, "showBanner"));
        assertTrue(Emulator.waitFor(5000, () -> Emulator.flag(ship(), "enteredScreen")));
        int top = Emulator.num("GameCanvas", "originY");
        for (int i = 0; i < 12; i++) Emulator.hold('2', 60);
        assertTrue(Emulator.waitFor(2000, () -> Emulator.num(ship(), "posY") == top));
        int y = Emulator.num(ship(), "posY");
        Emulator.hold(Emulator.DOWN, 300);
        assertTrue(Emulator.num(ship(), "posY") > y);
    }

    @Test
    public void job2AutoFireShootsAloneAndFiveShootsWithoutIt() throws Exception {
        play(0);
        Emulator.set("SaveData", "autoFireEnabled", Boolean.TRUE);
        assertTrue(Emulator.waitFor(3000, () -> anyBullet(ship())));
        Emulator.set("SaveData", "autoFireEnabled", Boolean.FALSE);
        assertTrue(Emulator.waitFor(3000, () -> !anyBullet(ship())));
        Emulator.hold('5', 200);
        assertTrue(anyBullet(ship()));
        // A weapon level up changes the main shot.
        Emulator.call(ship(), "upgradeWeapon");
        Emulator.hold('5', 200);
        boolean levelOneShot = false;
        for (Object b : (Object[]) Emulator.get(ship(), "bullets")) levelOneShot |= Emulator.flag(b, "visible") && Emulator.num(b, "type") == 6;
        assertTrue(levelOneShot);
        Emulator.set("SaveData", "autoFireEnabled", Boolean.TRUE);
    }

    @Test
    public void job3ScriptUnitsMoveFireAndScoreWhenShot() throws Exception {
        play(0);
        int[][] events = (int[][]) Emulator.get(game, "events");
        assertTrue(Emulator.waitFor(8000, () -> Emulator.flag(units()[0], "active")));
        Object unit = units()[0];
        assertEquals(events[0][2], Emulator.num(unit, "type"));
        int x = Emulator.num(unit, "posX");
        Thread.sleep(300);
        assertTrue(Emulator.num(unit, "posX") < x);
        // Auto-fire clears the waves; kills count their points. Units fire back.
        boolean[] fired = {false};
        // fired gathers shots across polls, because unit bullets can vanish between them. Lives
        // are reset to 3 on every poll so the ship lasts the full 30 s wait for both a unit shot
        // and a score.
        assertTrue(Emulator.waitFor(30000, () -> {
            for (Object u : units()) fired[0] |= anyBullet(u);
            Emulator.set(ship(), "lives", Integer.valueOf(3));
            return fired[0] && Emulator.num(ship(), "score") > 0;
        }));
    }

    @Test
    public void job4BombUsesOneFlashesAndDestroysUnits() throws Exception {
        play(0);
        assertTrue(Emulator.waitFor(8000, () -> Emulator.flag(units()[0], "active")));
        int bombs = Emulator.num(ship(), "bombs");
        int score = Emulator.num(ship(), "score");
        Emulator.hold('7', 100);
        assertTrue(Emulator.waitFor(1000, () -> Emulator.num(ship(), "bombs") == bombs - 1));
        assertTrue(Emulator.waitFor(500, () -> Emulator.num(ship(), "score") > score));
        assertTrue(Emulator.flag(units()[0], "exploding") || !Emulator.flag(units()[0], "active"));
    }

    @Test
    public void job5PickupsApplyTheirKind() throws Exception {
        play(0);
        assertTrue(Emulator.waitFor(5000, () -> Emulator.flag(ship(), "enteredScreen")));
        Object[] groups = (Object[]) Emulator.get(world(), "groups");
        int bombs = Emulator.num(ship(), "bombs");
        int score = Emulator.num(ship(), "score");
        // An item of kind 4 (bomb) launched on the ship, as a script group or drop would be.
        Emulator.call(groups[9], "launch", 0, 1, 0, 0, Emulator.num(ship(), "posX") + 10, Emulator.num(ship(), "posY") + 5);
        assertTrue(Emulator.waitFor(1000, () -> Emulator.num(ship(), "bombs") == bombs + 1));
        assertEquals(score + 10, Emulator.num(ship(), "score"));
        Emulator.call(groups[9], "launch", 0, 3, 0, 0, Emulator.num(ship(), "posX") + 10, Emulator.num(ship(), "posY") + 5);
        assertTrue(Emulator.waitFor(1000, () -> Emulator.flag(ship(), "shield")));
    }

    @Test
    public void job6TerrainFloorsAndWallsHurt() throws Exception {
        // Tile maps of levels 2 and 3, the floor of 4, the ceiling and floor of 5, the walls of 7.
        int[][] runs = {{2, Emulator.DOWN}, {3, Emulator.DOWN}, {4, Emulator.DOWN}, {5, Emulator.UP}, {7, Emulator.LEFT}};
        for (int[] run : runs) {
            play(run[0]);
            assertTrue(Emulator.waitFor(5000, () -> Emulator.flag(ship(), "enteredScreen") && !Emulator.flag(ship(), "invincible")));
            int lives = Emulator.num(ship(), "lives");
            Emulator.key(run[1], true);
            assertTrue("level " + run[0], Emulator.waitFor(4000, () -> Emulator.num(ship(), "lives") < lives));
            Emulator.key(run[1], false);
        }
    }

    @Test
    public void job7AHitCostsALifeAndTheShipRespawnsBlinking() throws Exception {
        play(4);
        assertTrue(Emulator.waitFor(5000, () -> Emulator.flag(ship(), "enteredScreen") && !Emulator.flag(ship(), "invincible")));
        Emulator.set(ship(), "shield", Boolean.TRUE);
        Emulator.key(Emulator.DOWN, true);
        // The shield takes the first hit, the next costs a life.
        assertTrue(Emulator.waitFor(3000, () -> Emulator.num(ship(), "lives") == 2));
        Emulator.key(Emulator.DOWN, false);
        assertFalse(Emulator.flag(ship(), "shield"));
        assertTrue(Emulator.flag(ship(), "dead"));
        assertTrue(Emulator.waitFor(2000, () -> Emulator.flag(ship(), "invincible")));
    }

    @Test
    public void job8PauseResumeAndInGameMenu() throws Exception {
        play(0);
        Emulator.press(Emulator.SOFT1);
        assertTrue(Emulator.flag(game, "paused"));
        // The script clock moves every frame of play, and not at all while paused.
        int tick = Emulator.num(game, "scriptTick");
        Thread.sleep(300);
        assertEquals(tick, Emulator.num(game, "scriptTick"));
        Emulator.press(Emulator.SOFT2);
        assertFalse(Emulator.flag(game, "paused"));
        // A second SOFT2 opens the in-game menu. DOWN, SELECT enters a submenu and SOFT1 leaves
        // it. DOWN, DOWN, SELECT flips hintsEnabled. Three DOWNs and SELECT open a confirmation,
        // which SOFT2 dismisses. Six UPs and SELECT then close the menu.
        Emulator.press(Emulator.SOFT2);
        assertTrue(Emulator.flag(game, "inMenu"));
        Emulator.press(Emulator.DOWN, Emulator.SELECT);
        assertTrue(Emulator.flag(game, "inSubmenu"));
        Emulator.press(Emulator.SOFT1);
        boolean hints = Emulator.flag("SaveData", "hintsEnabled");
        Emulator.press(Emulator.DOWN, Emulator.DOWN, Emulator.SELECT);
        assertEquals(!hints, Emulator.flag("SaveData", "hintsEnabled"));
        Emulator.press(Emulator.DOWN, Emulator.DOWN, Emulator.DOWN, Emulator.SELECT);
        assertTrue(Emulator.flag(game, "inConfirm"));
        Emulator.press(Emulator.SOFT2);
        Emulator.press(Emulator.UP, Emulator.UP, Emulator.UP, Emulator.UP, Emulator.UP, Emulator.UP, Emulator.SELECT);
        assertFalse(Emulator.flag(game, "inMenu"));
    }

    @Test
    public void job9GameOverRestartsOrEntersAHighScore() throws Exception {
        play(4);
        Emulator.set(ship(), "lives", Integer.valueOf(0));
        Emulator.set(ship(), "score", Integer.valueOf(120));
        assertTrue(Emulator.waitFor(8000, () -> Emulator.flag(ship(), "hidden")));
        Emulator.press(Emulator.SOFT1);
        assertTrue(Emulator.waitFor(5000, () -> Emulator.num(game, "phase") == 1 && !Emulator.flag(ship(), "hidden")));
        assertEquals(3, Emulator.num(ship(), "lives"));
        Emulator.set(ship(), "lives", Integer.valueOf(0));
        Emulator.set(ship(), "score", Integer.valueOf(120));
        assertTrue(Emulator.waitFor(8000, () -> Emulator.flag(ship(), "hidden")));
        // The second game over takes SOFT2, which leads to phase 4. There the key sequence enters
        // the name BBA, which must head the high-score table with a score of at least 120 once the
        // menu screen is back.
        Emulator.press(Emulator.SOFT2);
        assertTrue(Emulator.waitFor(1000, () -> Emulator.num(game, "phase") == 4));
        Emulator.press(Emulator.DOWN, Emulator.SELECT, Emulator.SELECT, Emulator.UP, Emulator.SOFT2);
        assertTrue(Emulator.waitFor(3000, () -> Emulator.screenIs("MenuScreen")));
        assertEquals("BBA", ((String[]) Emulator.get("SaveData", "highScoreNames"))[0]);
        assertTrue(((int[]) Emulator.get("SaveData", "highScores"))[0] >= 120);
    }
}
