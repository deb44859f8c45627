/*
 * Boots one headless MicroEmulator per JVM and gives every caller the same SnowBros MIDlet. init
 * is synchronized and returns at once after its first run, so whichever test calls first builds
 * the emulator context, the memory record store and the device, and later calls only return the
 * stored MIDlet. start puts a new GameCanvas on that MIDlet and runs it on a thread of its own.
 * midletGame reaches the canvas that SnowBros keeps for itself, through reflection.
 */
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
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
 * Starts MicroEmulator in this JVM without a window, with the handset descriptor from stubs/
 * and memory RMS, and makes a real SnowBros the current MIDlet so that the game's resources load.
 */
public final class MicroEmuTestSupport {
    /**
     * Serves as the "already started" flag: init checks this field, not midlet, before building
     * anything.
     */
    private static Common emulator;
    private static SnowBros midlet;

    private MicroEmuTestSupport() {}

    public static synchronized SnowBros init() {
        if (emulator != null) return midlet;
        // Set before any display or font object below is created, so the emulator runs without a
        // window system.
        System.setProperty("java.awt.headless", "true");
        EmulatorContext ctx = new EmulatorContext() {
            private final DisplayComponent displayComponent = new NoUiDisplayComponent();
            private final InputMethod inputMethod = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fontManager = new J2SEFontManager();
            public DisplayComponent getDisplayComponent() { return displayComponent; }
            public InputMethod getDeviceInputMethod() { return inputMethod; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fontManager; }
            // The test class sits in the default package, so a name without a leading slash
            // resolves from the classpath root either way.
            public InputStream getResourceAsStream(String name) { return MicroEmuTestSupport.class.getResourceAsStream(name); }
            // Returning false means no platform request is ever carried out during tests.
            public boolean platformRequest(String url) { return false; }
        };
        emulator = new Common(ctx);
        List<String> args = new ArrayList<String>();
        args.add("--rms"); args.add("memory");
        args.add("--device"); args.add("motorola/device.xml");
        // Fallback device entry; the --device argument above names the handset descriptor that is
        // actually loaded.
        DeviceEntry entry = new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false);
        emulator.initParams(args, entry, J2SEDevice.class);
        midlet = new SnowBros();
        MIDletBridge.setCurrentMIDlet(midlet);
        return midlet;
    }

    /** A fresh GameCanvas made and started as SnowBros.startApp makes and starts its own. */
    public static GameCanvas start() {
        // Each call gives a new canvas but the same shared MIDlet, so two calls give two game
        // loops running at once.
        GameCanvas game = new GameCanvas(init());
        new Thread(game).start();
        return game;
    }

    /** The canvas that SnowBros itself holds. */
    public static GameCanvas midletGame() throws Exception {
        // f.get(null) works only because the field is static; a missing field ends in
        // NoSuchFieldException.
        java.lang.reflect.Field f = SnowBros.class.getDeclaredField("game");
        f.setAccessible(true);
        return (GameCanvas) f.get(null);
    }
}
