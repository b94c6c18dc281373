import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: runs the MIDlet in MicroEmulator's headless mode in this JVM and drives it the way
 * the emulator's keypad does.
 */
final class Emulator {

    static final int LEFT_SOFT = -6;
    static final int RIGHT_SOFT = -7;

    private Emulator() {
    }

    /** Starts the MIDlet with an empty record store and waits for the main menu. */
    static void start(String name) throws Exception {
        // Each test gets its own user.home directory, emptied first, so the file-backed record
        // store starts empty.
        File home = new File("target/home/" + name);
        delete(home);
        home.mkdirs();
        System.setProperty("user.home", home.getAbsolutePath());
        launch();
    }

    /** Starts the MIDlet as the emulator does and waits for the main menu. */
    static void launch() throws Exception {
        // The system class loader makes the MIDlet use the same classes as the test, so the tests
        // can read its static fields such as Scene.current.
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "file", "Joymaster"});
        awaitScene(HomeScreen.class);
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    static void await(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Scene.sleep(20);
        }
    }

    /** Waits until a scene of the given class runs and has loaded its sprites (active or ready). */
    static Scene awaitScene(Class<?> type) {
        await(type.getName(), () -> type.isInstance(Scene.current) && loaded(Scene.current));
        return Scene.current;
    }

    private static boolean loaded(Scene scene) {
        // Returns the first of the two flags the scene declares. A scene with neither flag counts
        // as loaded.
        for (String name : new String[] {"active", "ready"}) {
            try {
                return ((Boolean) get(scene, name)).booleanValue();
            } catch (IllegalArgumentException e) {
                // the scene has no flag of that name
            }
        }
        return true;
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static int code(int gameAction) {
        return Scene.canvas.getKeyCode(gameAction);
    }

    /** Presses a game action key (Canvas.UP, Canvas.FIRE, ...) and waits until it is taken. */
    static void action(int gameAction) {
        key(code(gameAction));
    }

    /** Presses a key once the previous one was taken, and waits until the game takes it. */
    static void key(int keyCode) {
        // A new press would overwrite keyCode before the scene had read the previous one.
        await("previous key taken", () -> Scene.keyCode == 0);
        send(keyCode);
        // Scenes clear keyCode after handling a key, so zero means this key was taken.
        await("key taken", () -> Scene.keyCode == 0);
    }

    /** Presses and releases a key, and waits until the canvas has received both. */
    static void send(int keyCode) {
        // Reset before sending, so the wait below sees this key's release and not an earlier one.
        Scene.canvas.releasedKeys = 0;
        display().keyPressed(keyCode);
        display().keyReleased(keyCode);
        await("key delivered", () -> Scene.canvas.releasedKeys != 0);
    }

    /** From the main menu, starts a hand at the first level and waits for its deal. */
    static MahjongGame startHand() {
        action(Canvas.FIRE);
        awaitScene(LevelSelectScreen.class);
        action(Canvas.FIRE);
        return awaitDeal();
    }

    /** Waits for a new hand to be dealt; the deal is shown for two seconds before play. */
    static MahjongGame awaitDeal() {
        awaitScene(MahjongGame.class);
        await("deal", () -> MahjongGame.state == 2);
        return (MahjongGame) Scene.current;
    }

    /** Waits until the player has drawn and the game has finished its checks on that tile. */
    static void awaitPlayersDraw(MahjongGame game) {
        await("player's draw", () -> MahjongGame.state == 3 && getInt(game, "turn") == 0 && getInt(game, "drawn") == 1);
        // A change of frameCounter shows that at least one more frame ran after the draw.
        int frame = getInt(game, "frameCounter");
        await("checks on the drawn tile", () -> getInt(game, "frameCounter") != frame);
    }

    /**
     * During the deal, gives each side the given 13 tiles and fills the wall with one tile, so
     * that every draw is that tile.
     */
    static void deal(MahjongGame game, int[] player, int[] opponent, int wallTile) {
        System.arraycopy(player, 0, (int[]) get(game, "playerHand"), 0, 13);
        System.arraycopy(opponent, 0, (int[]) get(game, "opponentHand"), 0, 13);
        int[] wall = (int[]) get(game, "wall");
        // wall[0] holds the tile count, and the tiles sit at 1..wall[0]. For example, wall[0] = 5
        // fills indices 1 to 5.
        Arrays.fill(wall, 1, wall[0] + 1, wallTile);
    }

    /** Answers the message dialog with its own command, as its soft key does, and returns its text. */
    static String answerMessage() throws Exception {
        await("message dialog", () -> display().getCurrent() instanceof Form);
        Form form = (Form) display().getCurrent();
        // getCommands is not public, so reflection reads the form's commands.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        Command command = (Command) ((Vector<?>) commands.invoke(form)).elementAt(0);
        String text = ((StringItem) form.get(0)).getText();
        // The dialog starts waiting only after it is shown, so the answer is repeated until it
        // closes.
        while (display().getCurrent() == form) {
            display().commandAction(command, form);
            Scene.sleep(250);
        }
        return text;
    }

    /** The saved progress record (record 2 of the store "jms") as a stream. */
    static DataInputStream savedRecord() throws Exception {
        // With false, opening fails if the store does not exist yet.
        RecordStore store = RecordStore.openRecordStore("jms", false);
        try {
            return new DataInputStream(new ByteArrayInputStream(store.getRecord(2)));
        } finally {
            store.closeRecordStore();
        }
    }

    static Field field(Object target, String name) {
        // Walks up the superclasses, so private fields declared in Scene are found too. The
        // IllegalArgumentException when none matches is what loaded relies on.
        for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException e) {
                // declared further up
            }
        }
        throw new IllegalArgumentException(name);
    }

    static Object get(Object target, String name) {
        try {
            return field(target, name).get(target);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static int getInt(Object target, String name) {
        return ((Integer) get(target, name)).intValue();
    }

    static void set(Object target, String name, Object value) {
        try {
            field(target, name).set(target, value);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    static Object call(Object target, String name, Object... args) throws Exception {
        // Matches on name and argument count only, among methods declared by the object's own
        // class, and takes the first match.
        for (Method method : target.getClass().getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                return method.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * Varargs shorthand for writing a hand inline.
     */
    static int[] tiles(int... tiles) {
        return tiles;
    }
}
