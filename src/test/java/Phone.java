import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

/** The MIDP host for tests: MicroEmulator with no window, running GloftCAOF from the JAD as the phone does. */
final class Phone {
    private Phone() {
    }

    /** Starts the MIDlet with the JAD's properties and an empty record store; returns once its canvas is current. */
    static GameCanvas start() throws Exception {
        return start("GloftCAOF.jad");
    }

    /** The same with the properties of another JAD file. */
    static GameCanvas start(String jadPath) throws Exception {
        // No window: NoUiDisplayComponent draws off screen, so tests run without a display.
        EmulatorContext context = new EmulatorContext() {
            private final DisplayComponent displayComponent = new NoUiDisplayComponent();
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() {
                return displayComponent;
            }

            public InputMethod getDeviceInputMethod() {
                return inputMethod;
            }

            public DeviceDisplay getDeviceDisplay() {
                return deviceDisplay;
            }

            public FontManager getDeviceFontManager() {
                return fontManager;
            }

            public java.io.InputStream getResourceAsStream(String name) {
                // Resources come from the running MIDlet's class, which here is on the test
                // classpath.
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }

            public boolean platformRequest(String url) {
                // No URL is ever handed to the platform.
                return false;
            }
        };
        Common emulator = new Common(context);
        List args = new ArrayList();
        // Record stores live in memory, so every run starts with none.
        args.add("--rms");
        args.add("memory");
        // The system class loader loads the game, so the tests read and set the same statics the
        // game uses.
        args.add("--appclassloader");
        args.add("system");
        args.add("--propertiesjad");
        args.add(jadPath);
        args.add("GloftCAOF");
        emulator.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        emulator.initMIDlet(true);
        // Gives up after 10 s and returns anyway; a MIDlet that never showed its canvas fails
        // later.
        waitFor(new Condition() {
            public boolean holds() {
                return GloftCAOF.instance != null && current() instanceof GameCanvas;
            }
        }, 10000);
        return GloftCAOF.gameManager;
    }

    static Displayable current() {
        // Null until the MIDlet has been created.
        return GloftCAOF.instance == null ? null : Display.getDisplay(GloftCAOF.instance).getCurrent();
    }

    /** The screen as the phone shows it. */
    static java.awt.image.BufferedImage screen() {
        J2SEMutableImage image = (J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
        return (java.awt.image.BufferedImage) image.getImage();
    }

    /** Presses and releases a key on the phone, as MicroEmulator's window does: MIDP key codes (Up -1 .. right soft key -7, digits 48-57). */
    static void press(int keyCode) throws Exception {
        org.microemu.DisplayAccess display = MIDletBridge.getMIDletAccess(GloftCAOF.instance).getDisplayAccess();
        display.keyPressed(keyCode);
        // The key is held 200 ms, then 100 ms pass after release, so the game loop can see both
        // the press and the release.
        Thread.sleep(200);
        display.keyReleased(keyCode);
        Thread.sleep(100);
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static boolean waitFor(Condition condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // Checked before the deadline, so a condition that already holds returns true at once.
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
        return true;
    }

    /** Waits until the game loop has run the given number of frames more. */
    static void frames(int count) throws Exception {
        // Counted from the frame at the call, allowing 1 s per frame.
        final int end = GameBase.frameCounter + count;
        waitFor(new Condition() {
            public boolean holds() {
                return GameBase.frameCounter >= end;
            }
        }, count * 1000L);
    }

    /** Waits (up to 10 s) until the game is in the given state; true if it got there. */
    static boolean waitState(final int state) throws Exception {
        return waitFor(new Condition() {
            public boolean holds() {
                return GameBase.gameState == state;
            }
        }, 10000);
    }

    /** Boots to the title menu: no to the sound question, 5 on the "press 5" screen. */
    static void startAtTitleMenu() throws Exception {
        start();
        waitState(5);
        press(-5);
        waitState(6);
        // 53 is the key code of digit 5 (48 + 5).
        press(53);
        waitState(7);
        frames(2);
    }

    /** Marks the title menu's row (0 new game .. 4 options, 5 help, 6 about, 7 exit) and opens it. */
    static void openTitleRow(int row) throws Exception {
        // At most 8 presses, one per row, so a row that never gets marked still ends the loop.
        for (int press = 0; press < 8 && GameCanvas.menuIndex[0] != row; press++) {
            press(-2);
        }
        press(-5);
    }
}
