/*
 * MIDlet entry point that on first start opens the settings store, builds one Ephemeris from the
 * saved longitude, latitude and time offset, and shows the saved chart view. Settings record 127
 * holds longitude (1), latitude (2), the first-run flag (3), the time offset (4) and the view
 * number (5); saveLocation, saveTime and setView write the same keys that startApp reads.
 */
package solmetix.uSolun;

import javax.microedition.midlet.MIDletStateChangeException;

import solmetix.flu.astro.Location;
import solmetix.flu.ui.FluApp;

/**
 * USolun is the Solun'-u MIDlet, which displays the sky. On start it restores
 * the saved location, time and view.
 */
public class USolun extends FluApp {
    /**
     * Single model shared by every chart this class creates.
     */
    private Ephemeris astro;

    // Inherited methods

    protected void startApp()
            throws MIDletStateChangeException {
        super.startApp();
        // startApp can run again after a pause, so this setup happens only on the first call.
        if (isFirstStart()) {
            // Must be opened before any getSettings call below.
            openSettings("uSolunINI");
            // Configure ephemeris
            astro = new Ephemeris();
            Location location = astro.getLocation();
            // The Ephemeris's initial location supplies the defaults when nothing has been saved.
            astro.setLocation(new Location(getSettings().getLong((byte) 127,
                                                                 (byte) 1,
                                                                 location.getLongitude()),
                                           getSettings().getLong((byte) 127,
                                                                 (byte) 2,
                                                                 location.getLatitude())));
            astro.setTimeOffset(getSettings().getLong((byte) 127,
                                                      (byte) 4,
                                                      0L));
            astro.setNow();
            showScreen(createView(getView()));
            if (getSettings().getBoolean((byte) 127,
                                         (byte) 3,
                                         true)) {
                // The flag is cleared before the welcome alert is shown, so the alert appears on
                // the first run only.
                getSettings().setBoolean((byte) 127,
                                         (byte) 3,
                                         false);
                HelpDialog.showWelcome(this);
            }
        }
    }

    // New methods

    public void saveLocation(Location location) {
        getSettings().setLong((byte) 127,
                              (byte) 1,
                              location.getLongitude());
        getSettings().setLong((byte) 127,
                              (byte) 2,
                              location.getLatitude());
    }

    public void saveTime(Ephemeris ephemeris) {
        getSettings().setLong((byte) 127,
                              (byte) 4,
                              ephemeris.getTimeOffset());
    }

    public void refresh() {
        showScreen(createView(getView()));
    }

    /**
     * 1 selects the zenith chart, 2 the ecliptic chart, and any other value, including the stored
     * default 0, the horizon chart.
     */
    private ChartScreen createView(int view) {
        switch (view) {
            case 1:
                return new ZenithChart(this,
                                       astro);
            case 2:
                return new EclipticChart(this,
                                         astro);
            default:
                return new HorizonChart(this,
                                        astro);
        }
    }

    public void setView(int view) {
        // Numbers past 2 wrap to 0, so stepping view + 1 cycles through the three charts.
        if (view > 2) {
            view = 0;
        }
        replaceScreen(createView(view));
        getSettings().setInt((byte) 127,
                             (byte) 5,
                             view);
    }

    public int getView() {
        return getSettings().getInt((byte) 127,
                                    (byte) 5,
                                    0);
    }
}
