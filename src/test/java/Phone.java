import static org.junit.Assert.fail;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * The phone for tests: MainMIDlet started in MicroEmulator inside the test JVM, with no window,
 * on the 240x320 screen of the README's command. By default the game's classes are the test's own
 * (--appclassloader system), so a test reads the game's state directly. The game runs on the
 * emulator's threads (Clock's timer draws the frames) and keys reach it through the emulator's
 * event queue, in order.
 */
final class Phone {
    /**
     * The key codes passed to the emulator's keyPressed and keyReleased.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    private static boolean started;
    private static Common emulator;

    static void start() {
        start("--appclassloader", "system", "MainMIDlet");
    }

    /**
     * Starts the phone once; later calls find it running. The arguments are the emulator's last
     * ones: the class loader if not its own, the MIDlet and what follows it.
     */
    static void start(String... args) {
        // One emulator per JVM: every test in the run shares this MIDlet and its in-memory record
        // stores.
        if (started) return;
        started = true;
        EmulatorContext context = new EmulatorContext() {
            private final DisplayComponent displayComponent = new NoUiDisplayComponent();
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() { return displayComponent; }
            public InputMethod getDeviceInputMethod() { return inputMethod; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fontManager; }
            // With the system class loader, the MIDlet's resources come from the test classpath.
            public InputStream getResourceAsStream(String name) {
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }
            // No URL is ever opened; the request only reports false.
            public boolean platformRequest(String url) { return false; }
        };
        emulator = new Common(context);
        // With "--rms memory" the record stores live only as long as this JVM. The device is
        // resizable and set to 240 x 320.
        List<String> params = new ArrayList<String>(Arrays.asList("--rms", "memory", "--logCallLocation", "false",
                "--impl", "org.microemu.cldc.file.FileSystem", "--resizableDevice", "240", "320"));
        params.addAll(Arrays.asList(args));
        emulator.initParams(params,
                new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
        emulator.initMIDlet(false);
    }

    /**
     * Ends the MIDlet as the phone does and starts a new one on the same emulator, whose record
     * stores (kept in memory) it finds.
     */
    static void restart() throws Exception {
        // The argument true makes the end unconditional, so the MIDlet cannot refuse it.
        MIDletBridge.getMIDletAccess().destroyApp(true);
        emulator.initMIDlet(false);
    }

    private static DisplayAccess keys() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static void press(int... keyCodes) {
        for (int keyCode : keyCodes) {
            keys().keyPressed(keyCode);
            keys().keyReleased(keyCode);
        }
    }

    static void hold(int keyCode) {
        keys().keyPressed(keyCode);
    }

    static void release(int keyCode) {
        keys().keyReleased(keyCode);
    }

    /** Waits for the main menu on the phone's screen. */
    static void waitForMenu() throws InterruptedException {
        // The canvas must also be current, so a menu state seen during a screen change does not
        // count.
        waitFor("main menu", 20000, () -> Clock.game != null && Format.mode == 2 && Clock.game.menu.menuId == 0
                && keys().getCurrent() == Clock.game.canvas);
    }

    /** Taps the menu items in turn, one on each page, by their places on the screen. */
    static void tap(int... items) {
        for (int item : items) {
            // x = 120 is mid-screen. Items lie 21 px apart from y = 70: item 3 is tapped at y =
            // 133.
            keys().pointerPressed(120, 70 + item * 21);
            keys().pointerReleased(120, 70 + item * 21);
        }
    }

    /**
     * From the main menu: the main-page item, group 1, race 1, the first character and kart; then
     * the grid and the countdown.
     */
    static GameScreen race(int item) throws InterruptedException {
        start();
        waitForMenu();
        tap(item, 0, 0, 0, 0);
        waitFor("race on the grid", 60000, () -> Format.mode == 3 && GameScreen.state == 2);
        press(FIRE);
        waitFor("end of the countdown", 10000, () -> GameScreen.state == 6);
        return Clock.game.screen;
    }

    /**
     * Any key, every half second, until the race is back in the main menu. The key is LEFT, which
     * the main menu ignores: a press that comes after the race has left (a slow frame) would
     * otherwise choose a menu item.
     */
    static void leave() throws InterruptedException {
        for (int i = 0; i < 20 && Format.mode != 2; i++) {
            press(LEFT);
            Thread.sleep(500);
        }
        waitForMenu();
    }

    /**
     * Holds UP and steers toward the track point two ahead of the player's kart until done, then
     * lets the keys go.
     */
    static void drive(String what, long millis, BooleanSupplier done) throws InterruptedException {
        // The kart and the points are read once, so the race must already be on the screen when
        // this is called.
        Kart kart = Clock.game.screen.world.karts[0];
        Vector3D[] points = Clock.game.screen.world.track.trackPoints;
        int[] steer = { 0 };
        hold(UP);
        waitFor(what, millis, () -> {
            Vector3D ahead = new Vector3D(points[(kart.bodyIndices[0] + 2) % points.length]);
            ahead.subtract(kart.getTransform());
            Vector3D heading = kart.getBodyDirection();
            // The sign of the XZ cross product of heading and target says on which side the target
            // lies; that side's key is held.
            int key = heading.getZ() * ahead.getX() > heading.getX() * ahead.getZ() ? LEFT : RIGHT;
            // Keys are changed only when the side changes, so one steering key is ever held at a
            // time.
            if (key != steer[0]) {
                if (steer[0] != 0) release(steer[0]);
                hold(steer[0] = key);
            }
            return done.getAsBoolean();
        });
        // The condition runs at least once, so steer[0] holds a real key here. Both keys are
        // released so later presses start from no key held.
        release(steer[0]);
        release(UP);
    }

    static void waitFor(String what, long millis, BooleanSupplier done) throws InterruptedException {
        // Polls every 10 ms. The condition is checked before the deadline, so it can still pass on
        // the last poll. A timeout fails with the given name.
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("no " + what + " after " + millis + " ms");
            Thread.sleep(10);
        }
    }
}
