package rpg.test;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.MutableImage;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Test harness: the phone. Runs MicroEmulator 2.0.4 headless inside the test JVM (a 240x320
 * device, record stores in memory, the MIDlet loaded by the system class loader), so test code
 * and the game share the same classes and static state.
 * <pre>
 * Phone.device();          // unit tests: Image, Graphics, Font, RecordStore and
 *                          // Image.createImage("/res/...") work; no MIDlet runs
 * Phone.start();           // starts rpg.extend.game.RPGGameMidlet if it is not running (again
 *                          // after it was destroyed) and waits for its first frame
 * Phone.title();           // start(), then bring the game to the title menu (GameScreen
 *                          // screen 3): sound prompt "no", intro skipped; from anywhere else
 *                          // GameController.handleKey(3)
 * Phone.press(Phone.FIRE); // press and release the phone key that gives this key state
 *                          // through MicroEmulator's event queue into
 *                          // GameContainer.keyPressed/keyReleased and InputManager; then 2 frames
 * Phone.frames(5);         // wait until 5 more frames are painted
 * Phone.until(c, 300);     // wait frame by frame (at most 300) until c.ok(); returns c.ok()
 * Phone.run(r);            // run r on the event thread between two frames (no race with paint);
 *                          // what r throws is thrown again on the test thread
 * Phone.pause(); Phone.resume(); // what MicroEmulator's window does on minimise / restore:
 *                          // pauseApp() / startApp()
 * Phone.running();         // the game MIDlet is the current MIDlet (false once destroyed)
 * Phone.screen(); Phone.state(); // GameScreen.screenState, GameController.state
 * Phone.get(obj, "name");  // a field, private or not (pass a Class for a static field)
 * </pre>
 * The game's classes are reached by reflection, so the harness compiles on its own. One game
 * runs per JVM: its start screens (logos to intro) run only once, and a test class that runs
 * after another finds the game where that one left it, so a test that needs the title menu
 * calls title() first.
 */
public final class Phone {

    public static final String MIDLET = "rpg.extend.game.RPGGameMidlet";

    /** Key states (InputManager). */
    public static final int LEFT = 1, RIGHT = 2, UP = 4, DOWN = 8, FIRE = 16, STAR = 256,
            NUM0 = 512, NUM1 = 1024, NUM3 = 4096, NUM7 = 32768, NUM9 = 131072,
            LEFT_SOFT = 262144, RIGHT_SOFT = 524288;

    private static final int[] STATES = { LEFT, RIGHT, UP, DOWN, FIRE, STAR, NUM0, NUM1, NUM3,
            NUM7, NUM9, LEFT_SOFT, RIGHT_SOFT };
    /** MicroEmulator's key codes for STATES: game keys, '*', '0', '1', '3', '7', '9', soft keys. */
    private static final int[] CODES = { -3, -4, -1, -2, -5, 42, 48, 49, 51, 55, 57, -6, -7 };

    /** A condition for until(). */
    public interface Check {
        boolean ok();
    }

    private static Common emulator;
    private static final NoUiDisplayComponent screen = new NoUiDisplayComponent();
    private static int frameCount;
    /** The last URL the game handed to MIDlet.platformRequest (the phone opens none). */
    public static String requestedUrl;

    private Phone() {
    }

    /** Sets up the emulator and its device once; no MIDlet is started. */
    public static synchronized void device() {
        if (emulator != null) {
            return;
        }
        System.setProperty("java.awt.headless", "true");
        emulator = new Common(new EmulatorContext() {
            private InputMethod input = new J2SEInputMethod();
            private DeviceDisplay display = new J2SEDeviceDisplay(this);
            private FontManager fonts = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return screen;
            }

            public InputMethod getDeviceInputMethod() {
                return input;
            }

            public DeviceDisplay getDeviceDisplay() {
                return display;
            }

            public FontManager getDeviceFontManager() {
                return fonts;
            }

            public InputStream getResourceAsStream(String name) {
                return Phone.class.getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                requestedUrl = url;
                return false;
            }
        });
        String[] args = { "--rms", "memory", "--appclassloader", "system", "--resizableDevice",
                "240", "320", MIDLET };
        Vector list = new Vector();
        for (int i = 0; i < args.length; i++) {
            list.addElement(args[i]);
        }
        emulator.initParams(list, new DeviceEntry("Default device", null,
                "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        // Image.createImage(String) looks resources up through the current MIDlet's class.
        MIDletBridge.setCurrentMIDlet(emulator.getLauncher());
        screen.addDisplayRepaintListener(new DisplayRepaintListener() {
            public void repaintInvoked(MutableImage image) {
                synchronized (Phone.class) {
                    frameCount++;
                    Phone.class.notifyAll();
                }
            }
        });
    }

    /** Starts the game MIDlet unless it is running; returns it. */
    public static MIDlet start() {
        device();
        if (!running()) {
            emulator.initMIDlet(true);
            frames(1);
        }
        return MIDletBridge.getCurrentMIDlet();
    }

    public static boolean running() {
        MIDlet m = MIDletBridge.getCurrentMIDlet();
        return m != null && m.getClass().getName().equals(MIDLET);
    }

    /** Waits until n more frames are painted (fails after 20 s without a frame). */
    public static synchronized void frames(int n) {
        int end = frameCount + n;
        while (frameCount < end) {
            int seen = frameCount;
            try {
                Phone.class.wait(20000);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            if (frameCount == seen) {
                throw new AssertionError("no frame painted in 20 s");
            }
        }
    }

    public static boolean until(Check c, int maxFrames) {
        for (int i = 0; i < maxFrames && !c.ok(); i++) {
            frames(1);
        }
        return c.ok();
    }

    /** Presses and releases the key that gives keyState, then waits 2 frames. */
    public static void press(int keyState) {
        int code = 0;
        for (int i = 0; i < STATES.length; i++) {
            if (STATES[i] == keyState) {
                code = CODES[i];
            }
        }
        if (code == 0) {
            throw new IllegalArgumentException("no key gives state " + keyState);
        }
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
        frames(2);
    }

    /** Runs r on MicroEmulator's event thread, between two paints, and waits for it. */
    public static void run(final Runnable r) {
        final boolean[] done = new boolean[1];
        final Throwable[] thrown = new Throwable[1];
        Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(new Runnable() {
            public void run() {
                try {
                    r.run();
                } catch (Throwable t) {
                    thrown[0] = t;
                } finally {
                    synchronized (done) {
                        done[0] = true;
                        done.notifyAll();
                    }
                }
            }
        });
        synchronized (done) {
            long end = System.currentTimeMillis() + 20000;
            while (!done[0] && System.currentTimeMillis() < end) {
                try {
                    done.wait(1000);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
            if (!done[0]) {
                throw new AssertionError("the event thread did not run the body in 20 s");
            }
        }
        if (thrown[0] instanceof Error) {
            throw (Error) thrown[0];
        }
        if (thrown[0] != null) {
            throw new AssertionError(thrown[0]);
        }
    }

    /** MicroEmulator's minimise: the MIDlet's pauseApp. */
    public static void pause() {
        MIDletBridge.getMIDletAccess().pauseApp();
    }

    /** MicroEmulator's restore: the MIDlet's startApp. */
    public static void resume() throws Exception {
        MIDletBridge.getMIDletAccess().startApp();
    }

    /** The value of a field of target (a Class for a static field), private or not. */
    public static Object get(Object target, String name) {
        Class c = target instanceof Class ? (Class) target : target.getClass();
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(target instanceof Class ? null : target);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no field " + name);
    }

    /** GameController.getInstance(). */
    public static Object controller() {
        try {
            return Class.forName("rpg.extend.game.GameController").getMethod("getInstance")
                    .invoke(null);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** GameController's state: 0 start screens, 1 world, 2 battle, 5 pause. */
    public static int state() {
        return ((Integer) get(controller(), "state")).intValue();
    }

    /** GameScreen's screenState. */
    public static int screen() {
        return ((Integer) get(get(controller(), "sceneLoader"), "screenState")).intValue();
    }

    /** Starts the game if needed and brings it to the title menu. */
    public static void title() {
        start();
        for (int i = 0; i < 3000; i++) {
            int s = screen();
            if (state() == 0 && s == 3) {
                return;
            }
            if (state() == 0 && (s == 27 || s == 0 || s == 1)) {
                frames(1);
            } else if (state() == 0 && (s == 11 || s == 2)) {
                press(RIGHT_SOFT);
            } else {
                run(new Runnable() {
                    public void run() {
                        try {
                            controller().getClass().getMethod("handleKey", new Class[] {
                                    int.class }).invoke(controller(),
                                    new Object[] { new Integer(3) });
                        } catch (Exception e) {
                            throw new AssertionError(e);
                        }
                    }
                });
                frames(1);
            }
        }
        throw new AssertionError("title menu not reached");
    }
}
