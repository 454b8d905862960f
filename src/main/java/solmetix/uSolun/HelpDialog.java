/*
 * Builds the help panels and alerts: a private form constructor fills in either the planet symbol
 * key or the numbered usage steps and then displays itself, while static methods raise alerts for
 * the welcome and about texts through FluApp. The static entry points discard the dialog object
 * they create.
 */
package solmetix.uSolun;

import java.io.IOException;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Image;

import solmetix.flu.ui.FluApp;
import solmetix.flu.ui.FluForm;

/**
 * HelpDialog shows the help and symbol panels and the welcome and about alerts.
 */
public final class HelpDialog
        extends FluForm {

    /**
     * Shows itself at the end through showForm, which is why showHelp can discard the new object.
     */
    private HelpDialog(FluApp app,
                       boolean symbols) {
        super(app,
              "Help");
        if (symbols) {
            // If any image fails to load, the remaining entries are skipped and the panel shows
            // only what was appended before the failure.
            try {
                // Uses the same four-colour threshold and file naming as
                // ChartScreen.drawPlanetImage, so each symbol here is the image the charts draw
                // for that body number.
                String planetSymbol = app.getDisplay().numColors() <= 4 ? "m.png" : ".png";
                this.append(Image.createImage("/images/planet" + "1" + planetSymbol));
                this.append(" Mercury.\n");
                this.append(Image.createImage("/images/planet" + "2" + planetSymbol));
                this.append(" Venus.\n");
                this.append(Image.createImage("/images/planet" + "3" + planetSymbol));
                this.append(" Mars.\n");
                this.append(Image.createImage("/images/planet" + "4" + planetSymbol));
                this.append(" Jupiter.\n");
                this.append(Image.createImage("/images/planet" + "5" + planetSymbol));
                this.append(" Saturn.\n");
                this.append(Image.createImage("/images/planet" + "6" + planetSymbol));
                this.append(" Uranus.\n");
                this.append(Image.createImage("/images/planet" + "7" + planetSymbol));
                this.append(" Neptune.\n");
                this.append(Image.createImage("/images/planet" + "8" + planetSymbol));
                this.append(" Pluto.\n");
            } catch (IOException e) {
            }
        } else {
            this.append("1) Enter your longitude and latitude on the 'Set location' panel.\n");
            this.append("2) Chart display shows sky at location. Use direction keys to turn. Use 'Setup chart' to configure.\n");
            this.append("3) Use 'Show map' to display. Use direction keys to move your location.\n");
            this.append("4) Use 'Show moon' for current moon phase.\n");
            this.append("5) Use 'Now' to refresh display for current time. Use 'Set date' to display another time or date.\n");
            this.append("6) Use 'Show symbols' to display symbols used for planets.\n");
        }
        setCancelable(false);
        showForm();
    }

    public static final void showHelp(FluApp app,
                                      boolean symbols) {
        new HelpDialog(app,
                       symbols);
    }

    public static final void showWelcome(FluApp app) {
        showAlert("Welcome",
                  "Welcome to Solun'-u!\nBefore you start using the application, use the 'Set location' option and enter your location longitude and latitude.\nThe default values are correct for London, UK.",
                  app);

    }

    public static final void showAbout(FluApp app) {
        // The version comes from the MIDlet-Version attribute; if that attribute is absent, string
        // concatenation inserts the text null.
        showAlert("Solun'-u",
                  "Solun'-u " + app.getAppProperty("MIDlet-Version") +
                  "\n" + "Freeware\n(C) 2001, 2004\nChris Sample\nwww.skyapps.example" +
                  "\nYou assume total responsibility and risk associated with " +
                  "this software. Do not use for navigation. Accuracy is not guaranteed." +
                  " For entertainment use only.",
                  app);
    }

    private static final void showAlert(String title,
                                        String message,
                                        FluApp app) {
        // Stays null when the icon resource cannot be read, and the alert is then shown without an
        // image.
        Image icon = null;
        try {
            icon = Image.createImage("/images/usolun.png");
        } catch (IOException e) {
        }
        Alert helpAlert = new Alert(title,
                                    message,
                                    icon,
                                    null);
        // With Alert.FOREVER the alert stays until the user dismisses it instead of timing out.
        helpAlert.setTimeout(Alert.FOREVER);
        app.showAlert(helpAlert);
    }
}
