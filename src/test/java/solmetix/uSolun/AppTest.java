/*
 * Drives the whole program through the Phone helper in MicroEmulator, issuing commands, keys and
 * form edits as a user would, then checks the screens, the Ephemeris held by the chart and the
 * stored settings. Phone.started and Phone.fresh begin a session, while Phone.restart starts it
 * again over the same settings to show what persists.
 */
package solmetix.uSolun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.DateField;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.TextField;

import org.junit.Test;
import org.microemu.MIDletBridge;

import solmetix.flu.astro.Location;
import solmetix.flu.util.FixedPoint;

/**
 * What the program does as a whole, each through its own screens in
 * MicroEmulator.
 */
public class AppTest {
    private static Ephemeris ephemeris(Phone phone) throws Exception {
        // The cast holds only while a chart is the current screen, so tests call this after any
        // form has been closed.
        return ((ChartScreen) phone.current()).ephemeris;
    }

    @Test
    public void startShowsTheHorizonChartAndWelcomesOnlyOnce() throws Exception {
        Phone phone = Phone.fresh();
        // A fresh start shows the welcome alert first; restarting afterwards goes straight to the
        // chart.
        assertEquals("Welcome", phone.current().getTitle());
        phone.dismiss();
        assertTrue(phone.current() instanceof HorizonChart);
        // Painted before the location is read, which is the order a real start follows.
        phone.paint();
        Location london = ephemeris(phone).getLocation();
        // The default latitude is 51.51, and toInt gives 51.
        assertEquals(51, FixedPoint.toInt(london.getLatitude()));
        assertTrue(Phone.restart().current() instanceof HorizonChart);
    }

    @Test
    public void nowAndTheTimeKeys() throws Exception {
        Phone phone = Phone.started();
        Ephemeris ephemeris = ephemeris(phone);
        ephemeris.setTime(0);
        phone.key(Canvas.GAME_A);
        // GAME_A adds one TIME_STEP and GAME_B takes one away, so 0 + 1 - 2 leaves one hour before
        // 1970, a negative time that is accepted.
        assertEquals(Ephemeris.TIME_STEP, ephemeris.getTime());
        phone.key(Canvas.GAME_B);
        phone.key(Canvas.GAME_B);
        assertEquals(-Ephemeris.TIME_STEP, ephemeris.getTime());
        ephemeris.setNowCorrection(30);
        phone.command("Now");
        // The Now command adds the correction of 30 minutes to the clock; 5000 ms of tolerance
        // covers the time the test takes to run.
        assertEquals(System.currentTimeMillis() + 30 * 60000L, ephemeris.getTime(), 5000);
        ephemeris.setTime(0);
        // FIRE does the same as the Now command.
        phone.key(Canvas.FIRE);
        assertEquals(System.currentTimeMillis() + 30 * 60000L, ephemeris.getTime(), 5000);
    }

    @Test
    public void setDateRefusesNoDateThenKeepsTheDateAndCorrection() throws Exception {
        Phone phone = Phone.started();
        phone.command("Set date");
        Form form = (Form) phone.current();
        DateField date = (DateField) form.get(0);
        date.setDate(null);
        phone.command("OK");
        // An empty date field is refused with this alert, and dismissing it returns to the same
        // form rather than to a new one.
        assertEquals("Date is out of range.", ((Alert) phone.current()).getString());
        phone.dismiss();
        assertSame(form, phone.current());
        date.setDate(new Date(1700000000000L));
        ((TextField) form.get(form.size() - 1)).setString("-90");
        phone.command("OK");
        assertEquals(1700000000000L, ephemeris(phone).getTime());
        // After a restart the correction is read from settings group 127, key 4, in milliseconds:
        // -5400000 / 60000 gives -90.
        assertEquals(-90, Phone.restart().app.getSettings().getLong((byte) 127, (byte) 4, 0) / 60000);
    }

    @Test
    public void setLocationTakesTheSignFromTheChoices() throws Exception {
        Phone phone = Phone.started();
        phone.command("Set location");
        Form form = (Form) phone.current();
        ((TextField) form.get(1)).setString("75");
        ((ChoiceGroup) form.get(2)).setSelectedIndex(1, true);
        ((TextField) form.get(3)).setString("33");
        ((ChoiceGroup) form.get(4)).setSelectedIndex(1, true);
        phone.command("OK");
        Location location = ephemeris(phone).getLocation();
        assertEquals(FixedPoint.toFixed(-75), location.getLongitude());
        assertEquals(FixedPoint.toFixed(-33), location.getLatitude());
        phone.command("Set location");
        ((ChoiceGroup) ((Form) phone.current()).get(2)).setSelectedIndex(0, true);
        phone.command("Cancel");
        assertEquals(FixedPoint.toFixed(-75), ephemeris(phone).getLocation().getLongitude());
    }

    @Test
    public void helpSymbolsAndAbout() throws Exception {
        Phone phone = Phone.started();
        phone.command("Help");
        Form help = (Form) phone.current();
        // Sizes count the form items, and item 14 of the symbols form is an image.
        assertEquals(6, help.size());
        phone.command("OK");
        phone.command("Show symbols");
        Form symbols = (Form) phone.current();
        assertEquals(16, symbols.size());
        assertTrue(symbols.get(14) instanceof ImageItem);
        phone.command("OK");
        // Closing the symbols form returns to the horizon chart.
        assertTrue(phone.current() instanceof HorizonChart);
        phone.command("About");
        String about = ((Alert) phone.current()).getString();
        assertTrue(about, about.startsWith("Solun'-u 1.0.0\n"));
    }

    @Test
    public void exitEndsTheProgramAndKeepsWhatWasSet() throws Exception {
        Phone phone = Phone.started();
        ephemeris(phone).setLocation(new Location(FixedPoint.toFixed(30), FixedPoint.toFixed(60)));
        // Saved explicitly, since setting the location on the Ephemeris alone does not write it to
        // the settings.
        phone.app.saveLocation(ephemeris(phone).getLocation());
        phone.command("Exit");
        // After Exit the emulator no longer holds this MIDlet as current.
        assertNotSame(phone.app, MIDletBridge.getCurrentMIDlet());
        Phone again = Phone.restart();
        assertTrue(again.current() instanceof HorizonChart);
        // The latitude of 60 saved before Exit comes back after a restart.
        assertEquals(FixedPoint.toFixed(60), ephemeris(again).getLocation().getLatitude());
    }
}
