import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;

import org.junit.Assert;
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
    /** What the game printed to standard error since the last look (its loop prints what goes wrong in a frame). */
    private static final ByteArrayOutputStream err = new ByteArrayOutputStream();
    private static PrintStream realErr;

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

    /** One frame of the loop, and time for it to finish. */
    public static void frame() {
        frames(1);
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** A key pressed and let go, and the frame that reads it. */
    public static void tap(int keyCode) {
        Game.canvas.keyPressed(keyCode);
        Game.canvas.keyReleased(keyCode);
        frame();
    }

    /** Frames until the condition holds; fails after max frames. */
    public static int until(BooleanSupplier condition, int max) {
        for (int n = 0; n < max; n++) {
            if (condition.getAsBoolean()) {
                return n;
            }
            frame();
        }
        Assert.assertTrue("still waiting after " + max + " frames", condition.getAsBoolean());
        return max;
    }

    /** Presses fire until the running event's current command is another one (a dialog: complete the page, then turn it). */
    public static void fireThrough() {
        TextBank bank = Game.world.getTextBank();
        int event = bank.currentEvent();
        int pc = bank.commandIndex();
        for (int i = 0; i < 12 && bank.currentEvent() == event && bank.commandIndex() == pc; i++) {
            tap(Canvas.KEY_NUM5);
        }
        Assert.assertFalse("fire did not end the command", bank.currentEvent() == event && bank.commandIndex() == pc);
    }

    /** Puts the player below map sprite id, facing it, and talks to it until its event runs; the sprite turns to the player. */
    public static void talkTo(int spriteId, int event) {
        final TextBank bank = Game.world.getTextBank();
        Constants sprite = Game.findActor(0, spriteId);
        Game.player.setPosition(sprite.x, sprite.y + 24);
        Game.player.setDirection((byte) 0);
        until(() -> {
            if (bank.currentEvent() != event) {
                tap(Canvas.KEY_NUM5);
            }
            return bank.currentEvent() == event;
        }, 10);
        Assert.assertEquals(2, sprite.direction);
    }

    /** Starts a new game (the title's state 6) and reads its opening event through: the party stands on map 21. */
    public static void newGame() {
        start();
        Game.setState((byte) 6);
        frames(3);
        TextBank bank = Game.world.getTextBank();
        for (int i = 0; i < 40 && (bank.running() || bank.pendingEvent >= 0); i++) {
            tap(Canvas.KEY_NUM5);
            frames(4);
        }
        Assert.assertEquals(2, Game.getState());
        Assert.assertFalse(bank.running());
    }

    /** From now on what the game prints to standard error is kept for printed(). */
    public static void catchErrors() {
        realErr = System.err;
        System.setErr(new PrintStream(err, true));
    }

    /** What the game printed to standard error since the last call; it is passed on to the real one. */
    public static String printed() {
        String printed = err.toString();
        err.reset();
        realErr.print(printed);
        return printed;
    }
}
