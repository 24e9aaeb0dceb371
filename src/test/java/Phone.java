import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Starts the game's MIDlet once in MicroEmulator without a window (a 320x240 device, memory record
 * store) on its own loop, and lets a test press the phone's keys and wait for frames.
 */
public final class Phone {
    public static final List<String> requests = new ArrayList<String>();
    private static boolean started;

    public static synchronized void start() {
        if (started) {
            return;
        }
        EmulatorContext context = new EmulatorContext() {
            private final DisplayComponent display = new NoUiDisplayComponent();
            private final InputMethod input = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fonts = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() { return display; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fonts; }
            public InputStream getResourceAsStream(String name) { return Phone.class.getResourceAsStream(name); }
            public boolean platformRequest(String url) { requests.add(url); return false; }
        };
        Common emulator = new Common(context);
        List<String> params = new ArrayList<String>();
        String[] args = {"--rms", "memory", "--appclassloader", "system", "--resizableDevice", "320", "240", "GameMidlet"};
        for (String a : args) {
            params.add(a);
        }
        emulator.initParams(params, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        emulator.initMIDlet(true);
        started = true;
    }

    /** Waits while the game's own loop runs n frames, or 2 s more once the loop has stopped. */
    public static void frames(int n) {
        int end = Game.tick + n;
        long deadline = System.currentTimeMillis() + 2000 + 100 * n;
        while (Game.tick < end && System.currentTimeMillis() < deadline) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Presses a key of the phone, by its key code, and waits for the frames that read it. */
    public static void press(int keyCode) {
        Game.canvas.keyPressed(keyCode);
        frames(3);
    }

    /** Holds a key of the phone down for n frames of the game's loop. */
    public static void hold(int keyCode, int n) {
        Game.canvas.keyPressed(keyCode);
        frames(n);
        Game.canvas.keyReleased(keyCode);
        frames(1);
    }
}
