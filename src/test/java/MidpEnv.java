/*
 * Builds a MicroEmulator setup with no visible display once per JVM: a device made from an
 * emulator context, and a bridge whose record store lives in memory and whose app properties come
 * from APP_PROPS. start then creates a MIDlet under a fresh MIDlet context and calls startApp,
 * returning the access object that GameDriver uses for keys and the display.
 */
import java.io.InputStream;

import javax.microedition.midlet.MIDlet;

import org.microemu.EmulatorContext;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.DisplayComponent;
import org.microemu.util.JadProperties;
import org.microemu.util.MemoryRecordStoreManager;

// Lets MIDP classes run in plain JUnit without a display: the device and the emulator bridge.
final class MidpEnv {
    static final JadProperties APP_PROPS = new JadProperties();
    /**
     * Static, so records saved by one test are still there for the next one in the same JVM and
     * for a load later in the same test.
     */
    static final MemoryRecordStoreManager RMS = new MemoryRecordStoreManager();
    private static boolean done;

    static synchronized void init() throws Exception {
        // The flag is set only at the end, so an init that throws is tried again on the next call.
        if (done)
            return;
        EmulatorContext ctx = new EmulatorContext() {
            final DisplayComponent dc = new NoUiDisplayComponent();
            final InputMethod im = new J2SEInputMethod();
            final DeviceDisplay dd = new J2SEDeviceDisplay(this);
            final FontManager fm = new J2SEFontManager();
            public DisplayComponent getDisplayComponent() { return dc; }
            public InputMethod getDeviceInputMethod() { return im; }
            public DeviceDisplay getDeviceDisplay() { return dd; }
            public FontManager getDeviceFontManager() { return fm; }
            // A leading slash is added so a bare name is looked up from the classpath root, not
            // relative to MidpEnv's package.
            public InputStream getResourceAsStream(String n) { return MidpEnv.class.getResourceAsStream(n.startsWith("/") ? n : "/" + n); }
            public boolean platformRequest(String url) { return false; }
        };
        DeviceFactory.setDevice(DeviceImpl.create(ctx, MidpEnv.class.getClassLoader(), DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
        MIDletBridge.setMicroEmulator(new MicroEmulator() {
            public RecordStoreManager getRecordStoreManager() { return RMS; }
            public Launcher getLauncher() { return null; }
            public String getAppProperty(String k) { return APP_PROPS.getProperty(k); }
            public InputStream getResourceAsStream(String n) { return MidpEnv.class.getResourceAsStream(n); }
            // Both are no-ops, so a MIDlet that ends itself leaves this shared setup in place.
            public void notifyDestroyed(MIDletContext c) { }
            public void destroyMIDletContext(MIDletContext c) { }
            public int checkPermission(String p) { return 1; }
            public boolean platformRequest(String url) { return false; }
        });
        APP_PROPS.getMainAttributes().putValue("MIDlet-Version", "1.0.0");
        done = true;
    }

    static MIDletAccess start(Class<? extends MIDlet> type) throws Exception {
        // The context must be set on this thread while the constructor runs, and is cleared in
        // finally so a failing constructor does not leave it behind for later starts.
        MIDletBridge.setThreadMIDletContext(new MIDletContext());
        MIDlet m;
        try {
            m = type.newInstance();
        } finally {
            MIDletBridge.setThreadMIDletContext(null);
        }
        MIDletAccess ma = MIDletBridge.getMIDletAccess(m);
        ma.startApp();
        return ma;
    }
}
