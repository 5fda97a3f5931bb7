import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;

/**
 * Test helper: runs the real MIDlet in MicroEmulator's headless host, in this JVM. The game's
 * classes live in MicroEmulator's MIDlet class loader, so every check reaches them through the
 * running MIDlet's loader by reflection, never through this class path's own copy.
 */
final class Emulator {
    static final int SOFT1 = -6, SOFT2 = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5;
    private static MIDlet midlet;

    private Emulator() {}

    /** Starts the MIDlet once per JVM (surefire forks one JVM per test class). */
    static synchronized MIDlet start() throws Exception {
        if (midlet == null) {
            System.setProperty("java.awt.headless", "true");
            org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--impl", "BlueCoveGlue", "--appclasspath", "target/classes", "GalaxyOdyssey"});
            for (int i = 0; i < 200 && midlet == null; i++) {
                MIDlet m = MIDletBridge.getCurrentMIDlet();
                if (m != null && m.getClass().getName().equals("GalaxyOdyssey")) midlet = m;
                else Thread.sleep(50);
            }
            if (midlet == null) throw new IllegalStateException("MIDlet did not start");
            if (midlet.getClass().getClassLoader() == Emulator.class.getClassLoader()) throw new IllegalStateException("MIDlet not in its own loader");
            // The splash drops keys pressed before its loop has polled a few frames.
            Thread.sleep(1500);
        }
        return midlet;
    }

    static Class<?> type(String name) throws Exception {
        return Class.forName(name, true, start().getClass().getClassLoader());
    }

    private static Field find(Class<?> c, String name) throws Exception {
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look further up
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** A field of an object, or a static field when target is a class name. */
    static Object get(Object target, String name) throws Exception {
        if (target instanceof String) return find(type((String) target), name).get(null);
        return find(target.getClass(), name).get(target);
    }

    static void set(Object target, String name, Object value) throws Exception {
        if (target instanceof String) find(type((String) target), name).set(null, value);
        else find(target.getClass(), name).set(target, value);
    }

    static int num(Object target, String name) throws Exception { return ((Integer) get(target, name)).intValue(); }

    static boolean flag(Object target, String name) throws Exception { return ((Boolean) get(target, name)).booleanValue(); }

    /** Calls a method by name (the first one of that name and argument count). */
    static Object call(Object target, String name, Object... args) throws Exception {
        Class<?> c = target instanceof String ? type((String) target) : target.getClass();
        for (; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    return m.invoke(target instanceof String ? null : target, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Calls a method chosen by its parameter type, where one name has several forms. */
    static Object invoke(Object target, String name, Class<?> parameter, Object arg) throws Exception {
        Method m = target.getClass().getMethod(name, parameter);
        return m.invoke(target, arg);
    }

    static Object canvas() throws Exception { return Display.getDisplay(start()).getCurrent(); }

    /** The screen object that runs now: MenuScreen, GameScreen or TwoPlayerScreen. */
    static Object screen() throws Exception {
        for (String name : new String[] {"menuScreen", "gameScreen", "twoPlayerScreen"}) {
            Object s = get(start(), name);
            if (s != null) return s;
        }
        return null;
    }

    static boolean screenIs(String type) throws Exception {
        Object s = screen();
        return s != null && s.getClass().getName().equals(type);
    }

    /** Presses and releases a key with the device's key code, then waits out the key repeat. */
    static void press(int code) throws Exception {
        hold(code, 100);
        Thread.sleep(320);
    }

    static void hold(int code, long millis) throws Exception {
        key(code, true);
        Thread.sleep(millis);
        key(code, false);
    }

    static void key(int code, boolean down) throws Exception {
        Object c = canvas();
        c.getClass().getMethod(down ? "keyPressed" : "keyReleased", int.class).invoke(c, code);
    }

    static void press(int... codes) throws Exception {
        for (int code : codes) press(code);
    }

    interface Check { boolean ok() throws Exception; }

    static boolean waitFor(long millis, Check check) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (check.ok()) return true;
            Thread.sleep(50);
        }
        return check.ok();
    }
}
