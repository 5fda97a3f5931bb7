/*
 * Holds the live scene for the game: the player ships, one boss, and fixed pools of 10
 * BouncingSprite and 35 Hazard objects that are reused by switching their active flags rather than
 * being reallocated. initScene builds a single-ship scene and initScenes builds a two-ship scene.
 * resetFlags hides everything between rounds, release drops the references, and nextGroup and
 * nextUnit hand out pool slots round-robin. loadGrid separately reads a whitespace- or
 * punctuation-separated table of numbers from a resource.
 */
import java.io.DataInputStream;

public final class SceneManager {
    private static SceneManager instance = null;
    /**
     * Set only by initScene, which points it at shipA; initScenes leaves it unchanged.
     */
    public PlayerShip current;
    public PlayerShip shipA;
    public PlayerShip shipB;
    public BouncingSprite[] groups;
    public Hazard[] units;
    public Boss boss;
    /**
     * Round-robin cursors into groups and units, advanced by nextGroup and nextUnit.
     */
    public int groupIndex;
    public int unitIndex;

    private SceneManager() {}

    public static final SceneManager getInstance() { if (instance == null) instance = new SceneManager(); return instance; }

    /**
     * Allocates only while shipA is null, so repeated calls keep the existing ship and pools and
     * ignore the new ship type.
     */
    public final void initScene(int shipType) {
        if (shipA == null) {
            shipA = new PlayerShip(shipType);
            current = shipA;
            boss = new Boss(true);
            groups = new BouncingSprite[10];
            for (int i = 0; i < groups.length; i++) groups[i] = new BouncingSprite();
            units = new Hazard[35];
            for (int i = 0; i < units.length; i++) units[i] = new Hazard();
        }
    }

    /**
     * Ships are created only the first time, but the boss, groups and units are rebuilt on every
     * call, replacing the earlier entries.
     */
    public final void initScenes(int shipTypeA, int shipTypeB) {
        if (shipA == null) {
            shipA = new PlayerShip(shipTypeA);
            shipB = new PlayerShip(shipTypeB);
        }
        boss = new Boss(true);
        groups = new BouncingSprite[10];
        for (int i = 0; i < groups.length; i++) groups[i] = new BouncingSprite();
        units = new Hazard[35];
        for (int i = 0; i < units.length; i++) units[i] = new Hazard();
    }

    public final void resetShips() {
        // Null-checked because the single-ship scene never creates shipB.
        if (shipA != null) shipA.reset();
        if (shipB != null) shipB.reset();
    }

    /**
     * Assumes a scene has been built, since shipA is not checked for null.
     */
    public final void resetScene() { shipA.reset(); resetFlags(); }

    /**
     * Hides and deactivates everything without freeing it. Does nothing until a boss exists, and
     * relies on groups and units having been allocated with it.
     */
    public final void resetFlags() {
        if (boss != null) {
            boss.active = false;
            for (int i = 0; i < boss.enemyBullets.length; i++) boss.enemyBullets[i].visible = false;
            for (int i = 0; i < boss.parts.length; i++) boss.parts[i].active = false;
            for (int i = 0; i < groups.length; i++) groups[i].active = false;
            for (int i = 0; i < units.length; i++) {
                units[i].active = false;
                for (int j = 0; j < units[i].bullets.length; j++) units[i].bullets[j].visible = false;
            }
        }
    }

    public final void release() {
        // Once shipA is null, the next initScene or initScenes allocates new ships again.
        shipA = null; shipB = null; boss = null;
        if (groups != null) { for (int i = 0; i < groups.length; i++) groups[i] = null; groups = null; }
        if (units != null) { for (int i = 0; i < units.length; i++) units[i] = null; units = null; }
    }

    /**
     * Reads decimal numbers into a rows by cols grid in row-major order. Runs of digits build one
     * value, and any non-digit after a digit moves to the next cell, wrapping to column 0 of the
     * next row after the last column. For example, with cols 2 the text "12,3\n7" fills [0][0]=12,
     * [0][1]=3 and [1][0]=7.
     */
    public final int[][] loadGrid(String path, int rows, int cols) {
        try { byte[] data = null; int[][] result = null;
            int row = 0, col = 0, offset = 0, bytesRead = 0, totalRead = 0;
            int len = 0; boolean reading = false;
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream(path));
            // The buffer is sized from available() on the freshly opened resource stream, and the
            // loop below keeps reading until it is filled or the stream ends.
            totalRead = 0; len = in.available(); data = new byte[len]; result = new int[rows][cols];
            do { bytesRead = in.read(data, totalRead, data.length - totalRead); totalRead += bytesRead;
            } while (bytesRead != -1 && totalRead < data.length); in.close();
            for (offset = 0; offset < data.length; offset++) {
                // Minus signs are treated as separators, so only non-negative values can be read.
                if (data[offset] >= '0' && data[offset] <= '9') {
                    if (reading) result[row][col] = (result[row][col] * 10) + Character.digit((char) data[offset], 10);
                    else result[row][col] = Character.digit((char) data[offset], 10);
                    reading = true;
                } else if (reading) {
                    if (col >= cols - 1) { col = 0; row++; } else col++;
                    reading = false;
                }
            }
            return result;
        } catch (Exception e) { return null; }
    }

    /**
     * Wraps after the last slot: from 34 the index goes to 35, which exceeds 34, so it resets to
     * 0. units must already be allocated.
     */
    public final void nextUnit() { unitIndex++; if (unitIndex > units.length - 1) unitIndex = 0; }
    public final void nextGroup() { groupIndex++; if (groupIndex > groups.length - 1) groupIndex = 0; }
}
