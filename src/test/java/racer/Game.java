package racer;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet suite in MicroEmulator's Headless host, in this process, and drives it as a
 * player does: keys go through MicroEmulator's display, and the game's state is read back from the
 * classes that MicroEmulator's MIDlet class loader loaded (each start loads them anew).
 */
public final class Game {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static final long TIMEOUT = 30000;

    final ClassLoader loader;

    private Game(ClassLoader loader) {
        this.loader = loader;
    }

    public static Game start() throws Exception {
        Headless.main(new String[] {"--rms", "memory", "--appclasspath",
                "target/racer-stubs.jar" + File.pathSeparator + "target/racer.jar", "--propertiesjad", "target/racer.jad", "GMidlet"});
        return attach(null);
    }

    /** Starts the MIDlet again in the same emulator, so it finds the record stores left before. */
    public Game restart() throws Exception {
        await("the game to stop", () -> get("GMidlet", "instance") == null);
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        return attach(loader);
    }

    private static Game attach(ClassLoader previous) throws Exception {
        await("GMidlet to start", () -> {
            Object midlet = MIDletBridge.getCurrentMIDlet();
            return midlet != null && midlet.getClass().getName().equals("GMidlet") && midlet.getClass().getClassLoader() != previous;
        });
        Game game = new Game(MIDletBridge.getCurrentMIDlet().getClass().getClassLoader());
        await("MainCanvas on screen", () -> {
            Object current = MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
            return current != null && current.getClass().getName().equals("MainCanvas");
        });
        return game;
    }

    /** Ends the run loop as the quit question does: settings are saved and the MIDlet destroyed. */
    public void stop() throws Exception {
        set("MainCanvas", "screenState", -1);
        await("the game to stop", () -> get("GMidlet", "instance") == null);
    }

    public static void await(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + TIMEOUT;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(5);
        }
    }

    public int screen() throws Exception {
        return (Integer) get("MainCanvas", "screenState");
    }

    public void awaitScreen(int state) throws Exception {
        await("screen " + state, () -> screen() == state && (Integer) get("MainCanvas", "screenStep") > 0);
    }

    /** Answers the sound question with the key, waits out the splash and opens the game menu. */
    public void toMenu(int soundKey) throws Exception {
        awaitScreen(0);
        tap(soundKey);
        awaitScreen(1);
        await("the splash to take keys", () -> (Integer) get("MainCanvas", "countdown") <= 0);
        tap(FIRE);
        awaitScreen(2);
    }

    /** Moves the menu's selection down to the entry and selects it. */
    public void choose(int entry) throws Exception {
        while ((Integer) get("MainCanvas", "selectedIndex") != entry) {
            tap(DOWN);
        }
        tap(FIRE);
    }

    /** The texts of an array of BitmapFont lines, e.g. MainCanvas.menuItems. */
    public static String[] texts(Object lines) {
        Object[] fonts = (Object[]) lines;
        String[] texts = new String[fonts.length];
        for (int i = 0; i < fonts.length; i++) {
            texts[i] = String.valueOf(fonts[i]);
        }
        return texts;
    }

    public String string(int index) throws Exception {
        return ((String[]) get("StringTable", "strings"))[index];
    }

    /** Record 1 of the game's record store "gai106", as saveParams wrote it. */
    public static DataInputStream savedRecord() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("gai106", false);
        try {
            return new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
        } finally {
            rs.closeRecordStore();
        }
    }

    /** From the start, with sound off and the given random seed, into the play of a first round. */
    public Object startRound(long seed) throws Exception {
        toMenu(SOFT_RIGHT);
        set("GameScreen", "random", new java.util.Random(seed));
        choose(0);
        awaitScreen(3);
        await("the round's task", () -> board() != null && (Integer) get(board(), "phase") == 1);
        tap(FIRE);
        await("the play", () -> (Integer) get(board(), "phase") == 2 && (Integer) get(board(), "phaseStep") == 1);
        return board();
    }

    /** Stops every kart of the round's track off screen, where it stays. */
    public void clearTrack() throws Exception {
        for (Object[] row : (Object[][]) get(get("GameScreen", "scene"), "karts")) {
            for (Object kart : row) {
                set(kart, "speed", 0);
                set(kart, "braking", 0);
                set(kart, "posX", ((Boolean) get(kart, "leftward") ? 1000 : -1000) << 16);
            }
        }
    }

    public int number(Object target, String field) throws Exception {
        return (Integer) get(target, field);
    }

    public Object canvas() throws Exception {
        return get("GMidlet", "canvas");
    }

    public Object board() throws Exception {
        return get(canvas(), "gameBoard");
    }

    public void press(int keyCode) throws Exception {
        int mask = (Integer) call("MainCanvas", "keyCodeToMask", keyCode);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
        await("key " + keyCode + " seen", () -> ((Integer) get("MainCanvas", "previousKeys") & mask) != 0);
    }

    public void release(int keyCode) throws Exception {
        int mask = (Integer) call("MainCanvas", "keyCodeToMask", keyCode);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
        await("key " + keyCode + " released", () -> ((Integer) get("MainCanvas", "previousKeys") & mask) == 0);
    }

    /** A key that dismisses the pause overlay: the game clears the held keys as it wakes. */
    public void wake() throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(FIRE);
        await("the overlay to go", () -> !(Boolean) get("MainCanvas", "hidden"));
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(FIRE);
    }

    /** A press held until the game has seen it, then released; the screen has acted on it on return. */
    public void tap(int... keyCodes) throws Exception {
        for (int keyCode : keyCodes) {
            press(keyCode);
            release(keyCode);
        }
    }

    public Class<?> type(String className) throws Exception {
        return Class.forName(className, true, loader);
    }

    public Object get(String className, String field) throws Exception {
        return field(type(className), field).get(null);
    }

    public Object get(Object target, String field) throws Exception {
        return field(target.getClass(), field).get(target);
    }

    public void set(String className, String field, Object value) throws Exception {
        field(type(className), field).set(null, value);
    }

    public void set(Object target, String field, Object value) throws Exception {
        field(target.getClass(), field).set(target, value);
    }

    /** Calls a static method (target is a class name) or an instance method by name and arity. */
    public Object call(Object target, String method, Object... args) throws Exception {
        Class<?> type = target instanceof String ? type((String) target) : target.getClass();
        for (Method m : type.getDeclaredMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(target instanceof String ? null : target, args);
            }
        }
        throw new NoSuchMethodException(method);
    }

    private static Field field(Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
