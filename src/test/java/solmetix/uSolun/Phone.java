/*
 * Starts MicroEmulator headless inside the test JVM with an in-memory record store and the system
 * class loader, loads the MIDlet attributes from the manifest beside the compiled classes, and
 * holds the running USolun and its display. A static RecordStoreManager carries stored records
 * from one Phone to the next: fresh clears it and restart reuses it. command, key and paint act on
 * the current screen after sync has let queued display events finish.
 */
package solmetix.uSolun;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;
import java.util.jar.Manifest;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Runs uSolun in MicroEmulator inside the test JVM, as its headless launcher
 * does, and works the screens through their own commands and keys. Each start
 * after the first keeps the record store of the one before, as a phone does.
 */
final class Phone {
    /**
     * Static so it outlives each Phone; null makes the next constructor adopt the emulator's new,
     * empty manager.
     */
    private static RecordStoreManager store;
    final USolun app;
    private final DisplayAccess display;

    private Phone() throws Exception {
        Headless headless = new Headless();
        // Reflection reaches the private emulator field, because its Common must be set up before
        // the MIDlet starts.
        Field emulator = Headless.class.getDeclaredField("emulator");
        emulator.setAccessible(true);
        Common common = (Common) emulator.get(headless);
        // Options choose the memory record store and the system class loader, so the MIDlet
        // classes are those already on the test classpath.
        common.initParams(new ArrayList(Arrays.asList("--rms", "memory", "--appclassloader", "system",
                                                      USolun.class.getName())),
                          new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                          J2SEDevice.class);
        // The MIDlet attributes, which the emulator reads from the jar when it starts one
        Field jad = Common.class.getDeclaredField("jad");
        // The manifest is resolved against the location USolun was loaded from, so the build has
        // to place META-INF/MANIFEST.MF there.
        jad.setAccessible(true);
        ((Manifest) jad.get(common)).read(
            new URL(USolun.class.getProtectionDomain().getCodeSource().getLocation(), "META-INF/MANIFEST.MF").openStream());
        // The saved manager must be installed before initMIDlet, or the restarted MIDlet would
        // read an empty store.
        if (store == null) {
            store = common.getRecordStoreManager();
        } else {
            common.setRecordStoreManager(store);
        }
        common.initMIDlet(true);
        app = (USolun) MIDletBridge.getCurrentMIDlet();
        display = MIDletBridge.getMIDletAccess(app).getDisplayAccess();
    }

    /** The first start on a phone with nothing stored. */
    static Phone fresh() throws Exception {
        // Clearing the static store makes the constructor keep the new empty manager for later
        // restarts.
        store = null;
        return new Phone();
    }

    /** The first start, past the Welcome alert. */
    static Phone started() throws Exception {
        Phone phone = fresh();
        phone.dismiss();
        return phone;
    }

    /** Dismisses the alert shown. */
    void dismiss() throws Exception {
        command(Alert.DISMISS_COMMAND.getLabel());
    }

    /** Starts the program again, with what the last start stored. */
    static Phone restart() throws Exception {
        return new Phone();
    }

    /** Waits until the events sent so far are handled. */
    void sync() throws InterruptedException {
        final Object done = new Object();
        // The lock is held before queuing, so the runnable cannot notify until wait releases it;
        // callSerially runs it after the events already queued. After 5000 ms wait returns without
        // failing.
        synchronized (done) {
            app.getDisplay().callSerially(new Runnable() {
                public void run() {
                    synchronized (done) {
                        done.notify();
                    }
                }
            });
            done.wait(5000);
        }
    }

    Displayable current() throws InterruptedException {
        sync();
        return display.getCurrent();
    }

    /** Chooses the command with this label on the current screen, as from its menu. */
    void command(String label) throws Exception {
        Displayable screen = current();
        // getCommands is not public, so it is called by reflection.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        Vector all = (Vector) commands.invoke(screen);
        // An Alert with no commands of its own offers the default dismiss command, which is not in
        // its list, so it is added here for dismiss to find.
        if (screen instanceof Alert && all.isEmpty()) {
            all.addElement(Alert.DISMISS_COMMAND);
        }
        for (int i = 0; i < all.size(); i++) {
            Command c = (Command) all.elementAt(i);
            if (c.getLabel().equals(label)) {
                // sync after the action lets the listener finish before the next step reads the
                // screen.
                display.commandAction(c, screen);
                sync();
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + screen.getTitle());
    }

    /** Presses the key of a game action on the current canvas. */
    void key(int gameAction) throws Exception {
        Canvas canvas = (Canvas) current();
        // The cast fails when the current screen is not a Canvas; the key code is the device's
        // code for that game action.
        display.keyPressed(canvas.getKeyCode(gameAction));
        sync();
    }

    /** The current canvas as it is drawn, past the first paint that shows the icon. */
    Image paint() throws Exception {
        Canvas canvas = (Canvas) current();
        Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
        Method paint = Canvas.class.getDeclaredMethod("paint", javax.microedition.lcdui.Graphics.class);
        paint.setAccessible(true);
        paint.invoke(canvas, image.getGraphics());
        // The second paint draws the screen itself, since the first shows the icon.
        paint.invoke(canvas, image.getGraphics());
        return image;
    }
}
