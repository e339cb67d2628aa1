import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import org.junit.BeforeClass;

/**
 * Starts MainApp headless in MicroEmulator, in this JVM, and skips the title with a key as a
 * player does. Keys go through MainApp.instance.canvas, as the phone sends them.
 */
public abstract class PhoneTest {

    interface Condition {
        boolean holds() throws Exception;
    }

    static MainApp app;
    static GameScreen game;
    /** How long the menu took to show after a key on the title. */
    static long titleSkipMillis;

    @BeforeClass
    public static void startPhone() throws Exception {
        // MicroEmulator runs in this JVM on the system class loader, so tests share MainApp's
        // statics. Record stores live in memory.
        org.microemu.app.Headless.main(new String[] { "--usesystemclassloader", "--rms", "memory", "MainApp" });
        waitFor(new Condition() {
            public boolean holds() {
                return MainApp.instance != null && MainApp.instance.gameScreen != null
                        && MainApp.instance.gameScreen.state == 11;
            }
        }, 10000);
        app = MainApp.instance;
        game = (GameScreen) app.gameScreen;
        // Timed from the key press, so StartTest can check the title was cut short.
        long pressed = System.currentTimeMillis();
        key('1');
        waitFor(new Condition() {
            public boolean holds() {
                return app.currentScreen == app.menuScreen;
            }
        }, 5000);
        titleSkipMillis = System.currentTimeMillis() - pressed;
    }

    static void waitFor(Condition c, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // Checked before any sleep, so a condition that already holds returns at once. Timing out
        // throws AssertionError, which JUnit reports as a failure.
        while (!c.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(10);
        }
    }

    /** Presses and releases a key, leaving the game loop time to see it. */
    static void key(int code) throws Exception {
        app.canvas.keyPressed(code);
        // Held 120 ms so the timer-driven loop sees the press, then 30 ms after release before the
        // next key.
        Thread.sleep(120);
        app.canvas.keyReleased(code);
        Thread.sleep(30);
    }

    /** Moves the menu's selection down to the item with this id and presses 5 on it. */
    static void choose(int id) throws Exception {
        ItemList menu = app.menuScreen.rootMenu;
        // At most one press per item, so a disabled or absent id reaches the error below instead
        // of looping.
        for (int i = 0; i < menu.items.size() && ((MenuItem) menu.items.elementAt(menu.selected)).actionId != id; i++) {
            key('8');
        }
        if (((MenuItem) menu.items.elementAt(menu.selected)).actionId != id) {
            throw new AssertionError("menu item " + id + " can't be selected");
        }
        key('5');
    }

    static Object get(Object o, String name) throws Exception {
        // getDeclaredField looks only at the object's own class, not at inherited fields.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static void set(Object o, String name, Object value) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, value);
    }

    static Object call(Object o, String name) throws Exception {
        Method m = o.getClass().getDeclaredMethod(name);
        m.setAccessible(true);
        return m.invoke(o);
    }

    static int[] enabledIds() {
        Vector items = app.menuScreen.rootMenu.items;
        Vector ids = new Vector();
        for (int i = 0; i < items.size(); i++) {
            if (((MenuItem) items.elementAt(i)).enabled) {
                ids.addElement(new Integer(((MenuItem) items.elementAt(i)).actionId));
            }
        }
        int[] res = new int[ids.size()];
        for (int i = 0; i < res.length; i++) {
            res[i] = ((Integer) ids.elementAt(i)).intValue();
        }
        return res;
    }

    static void saveLevel(int level) {
        Vector v = new Vector();
        // Stored as one short, field type 5, which is what storedLevel decodes.
        v.addElement(new Short((short) level));
        app.writeRecord("LevelData", 0, v, new byte[] { 5 });
    }

    static int timeLeft() throws Exception {
        return ((Integer) get(game, "timeLeft")).intValue();
    }

    /** Runs the time out and waits for the game to reach this end mode. */
    static void timeOut(final int mode) throws Exception {
        set(game, "timeLeft", new Integer(-1));
        // Waits on mode, because score entry (15) and game over (18) differ only by mode.
        waitFor(new Condition() {
            public boolean holds() {
                return game.mode == mode;
            }
        }, 3000);
    }

    /** The saved level, read back from the LevelData store. */
    static int storedLevel() {
        byte[][] records = app.readRecords("LevelData", 0, 1);
        return ((Short) app.decodeRecord(records[0], new byte[] { 5 }).elementAt(0)).shortValue();
    }

    /** The ScoreData store as "avatar name score" rows. */
    static String[] storedScores() {
        byte[][] records = app.readRecords("ScoreData", 0, 5);
        String[] rows = new String[records.length];
        for (int i = 0; i < rows.length; i++) {
            Vector v = app.decodeRecord(records[i], new byte[] { 3, 6, 3 });
            rows[i] = v.elementAt(0) + " " + v.elementAt(1) + " " + v.elementAt(2);
        }
        return rows;
    }
}
