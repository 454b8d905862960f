package solmetix.uSolun;

import java.util.Date;
import java.util.TimeZone;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.TextField;

import solmetix.flu.astro.Location;
import solmetix.flu.ui.FluApp;
import solmetix.flu.ui.FluForm;
import solmetix.flu.util.FixedPoint;

/**
 * This form displays and edits the observing location and display date. 
 */
public final class LocationDateForm extends FluForm {

    /** The main application. */
    private USolun iApplication;
    
    /** The chart screen to update, or null. */
    private ChartScreen owner;
    
    /** Our astronomical calculator. */
    private Ephemeris ephemeris;

    /** DateField for entering the display date. */
    private DateField dateField;

    /** TextField for entering the number of minutes to correct the NOW date. */
    private TextField correctionField;
    
    /** TextField for entering the observer's longitude. */
    private TextField longitudeField;
    
    /** TextField for entering the observer's latitude. */
    private TextField latitudeField;

    /**
     * ChoiceGroup to select if the direction
     * is East or West of the Greenwich meridian.
     */
    private ChoiceGroup eastWestGroup;

    /**
     * ChoiceGroup to select if the direction
     * is North or South of the Equator.
     */
    private ChoiceGroup northSouthGroup;
    
    /**
     * Create the form for displaying and editing the sky viewing 
     * location and date.
     * 
     * @param application   the main application
     * @param calculator    the astronomical calculator
     * @param ownerScreen   the owning screen, or null
     * @param isDate        true if this screen is for changing the viewing date
     */
    public LocationDateForm(final FluApp application, final Ephemeris calculator,
            final ChartScreen ownerScreen, boolean isDate) {
        super(application, isDate ? "Date" : "Location");

        owner = ownerScreen;
        ephemeris = calculator;
        iApplication = (USolun) application;

        // Only one half of the fields is created. isValid and save tell the mode apart by which
        // fields are non-null.
        if (isDate) {    
            dateField = new DateField("Display date:", DateField.DATE_TIME);
            dateField.setDate(calculator.getDate());
            append(dateField);
            
            final TimeZone tz = TimeZone.getDefault();
            append("(Time zone " + tz.getID() + ")\n");

            append("\nOn some devices, the 'Now' option may not give the correct time in the time zone, above. ");
            append("If necessary, enter the number of minutes to add to the 'Now' time, below. ");
            // NUMERIC input allows a leading minus sign, and the 5-character limit includes it, so
            // negative corrections are possible.
            correctionField = new TextField("'Now' correction:", Long.toString(calculator.getNowCorrection()), 5, TextField.NUMERIC);
            append(correctionField);

        } else {
            append("Enter your location to the nearest degree.");

            final Location location = calculator.getLocation();
            final int longitudeInDegrees = FixedPoint.toInt(location.getLongitude());
            // The field shows the magnitude only; the sign is carried by the East/West choice. For
            // example, -75 shows as "75" with West selected.
            longitudeField = new TextField("Longitude:",
                    Integer.toString(Math.abs(longitudeInDegrees)), 4,
                    TextField.NUMERIC);
            append(longitudeField);
            eastWestGroup = new ChoiceGroup("East/West:", ChoiceGroup.EXCLUSIVE,
                    new String[] {"East", "West"}, null);
            // Negative longitude selects West (index 1); zero and positive select East.
            eastWestGroup.setSelectedIndex(longitudeInDegrees < 0 ? 1 : 0, true);
            append(eastWestGroup);

            final int latitudeInDegrees = FixedPoint.toInt(location.getLatitude());
            latitudeField = new TextField("Latitude:",
                    Integer.toString(Math.abs(latitudeInDegrees)), 3,
                    TextField.NUMERIC);
            append(latitudeField);
            northSouthGroup = new ChoiceGroup("North/South:",
                    ChoiceGroup.EXCLUSIVE, new String[] {"North", "South"}, null);
            // Negative latitude selects South (index 1).
            northSouthGroup.setSelectedIndex(latitudeInDegrees < 0 ? 1 : 0, true);
            append(northSouthGroup);
        }
        addCommands(true);
        showForm();
    }
    
    /**
     * Checks if the date is a valid value in the acceptable range.
     * 
     * @return true if the date is valid or this form doesn't change the date.
     */
    public boolean isValid() {
        if (dateField != null) {
            Date d = dateField.getDate();
            // getDate returns null when no date has been entered, and that case is rejected like
            // an out-of-range date.
            if (d == null || !Ephemeris.isValidDate(d)) {
                showError("Date is out of range.");
                return false;
            }
        }
        return true;
    }

    /**
     * Save the resulting settings.
     */
    public void save() {
        // if this form is for the date, save the date.
        if (dateField != null) {
            ephemeris.setDate(dateField.getDate());
            // The correction is parsed as fixed point and converted back to a whole number of
            // minutes.
            ephemeris.setNowCorrection(FixedPoint.toInt(FixedPoint.parse(correctionField.getString())));
            iApplication.saveTime(ephemeris);
        }
        
        // if this form is for the location, save the new location.
        if (longitudeField != null) {
            // The sign is restored from the choice groups: "75" with West selected becomes -75
            // degrees.
            final Location location = new Location(
                    FixedPoint.parse(longitudeField.getString()) * (eastWestGroup.isSelected(1) ? -1 : 1),
                    FixedPoint.parse(latitudeField.getString()) * (northSouthGroup.isSelected(1) ? -1 : 1));
            
            ephemeris.setLocation(location);
            iApplication.saveLocation(location);
        }
        
        // If we change the date or location, let the chart screen update.
        if (owner != null) {
            // owner is null when the form was opened without a chart screen, so there is nothing
            // to redraw.
            owner.redraw();
        }
    }
}
