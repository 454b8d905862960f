/*
 * Keeps a Vector of screens in step with the Display: showScreen pushes, replaceScreen swaps the
 * top and goBack pops, each then showing the new top, and showAlert draws over that top. The
 * Display is obtained in the first startApp, so no screen method may run before it. getSettings
 * gives null until openSettings has been called.
 */
package solmetix.flu.ui;

import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import solmetix.flu.util.Settings;

/**
 * FluApp is a MIDlet with a stack of screens and a settings store. A screen is
 * shown over the current one, replaces it, or is left to go back to the one
 * before.
 */
public abstract class FluApp
        extends MIDlet {
    private Display display;
    /**
     * Recomputed on every startApp call, so it reflects only the latest one.
     */
    private boolean firstStart;
    private Settings settings;
    /**
     * The screens shown, the current one last.
     */
    private Vector screens = new Vector();

    /**
     * Takes the display on the first call; a later call, after a pause, shows the current screen
     * again.
     */
    protected void startApp()
            throws MIDletStateChangeException {
        // display is null only before the first startApp, and nothing is shown on that call.
        firstStart = display == null;
        if (firstStart) {
            display = Display.getDisplay(this);
        } else if (!screens.isEmpty()) {
            // Shows the top of the stack again, since the display may have changed during the
            // pause.
            display.setCurrent((Displayable) screens.lastElement());
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    /**
     * True only during the first call of startApp.
     */
    public boolean isFirstStart() {
        return firstStart;
    }

    public Display getDisplay() {
        return display;
    }

    public void openSettings(String name) {
        // Each call opens a new Settings, replacing any earlier one.
        settings = new Settings(name);
    }

    public Settings getSettings() {
        return settings;
    }

    /**
     * Shows a screen over the current one.
     */
    public void showScreen(Displayable screen) {
        screens.addElement(screen);
        display.setCurrent(screen);
    }

    /**
     * Shows a screen in place of the current one.
     */
    public void replaceScreen(Displayable screen) {
        if (!screens.isEmpty()) {
            // On an empty stack nothing is removed, so the call acts like showScreen.
            screens.removeElementAt(screens.size() - 1);
        }
        showScreen(screen);
    }

    /**
     * Leaves the current screen for the one before it.
     */
    public void goBack() {
        // Needs at least two screens: with only one, lastElement on the emptied Vector throws
        // NoSuchElementException.
        screens.removeElementAt(screens.size() - 1);
        display.setCurrent((Displayable) screens.lastElement());
    }

    /**
     * Shows the alert over the current screen, which comes back when the alert is dismissed.
     */
    public void showAlert(final Alert alert) {
        // Read now, so the alert returns to the screen that was on top when showAlert was called.
        final Displayable screen = (Displayable) screens.lastElement();
        // Shown once the screen changes asked for before it have taken place, which the display
        // may defer.
        display.callSerially(new Runnable() {
            public void run() {
                display.setCurrent(alert,
                                   screen);
            }
        });
    }

    /**
     * Ends the program; the settings are already stored.
     */
    public void exit() {
        // notifyDestroyed does not call destroyApp itself, so it is called first.
        destroyApp(true);
        notifyDestroyed();
    }
}
