/*
 * Checks each chart through its commands and keys in MicroEmulator. It reads the view settings the
 * keys store, restarts to see what persists, and plots known bodies to check where they land on
 * screen. setup opens the Chart setup form and returns the new canvas, and setting reads one
 * stored int. Positions are compared in screen pixels with a tolerance of 1.
 */
package solmetix.uSolun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;

import org.junit.Test;

import solmetix.flu.astro.Body;
import solmetix.flu.astro.HorizontalPosition;
import solmetix.flu.util.FixedPoint;

/**
 * The charts, chart setup and the moon screen, through their own commands and
 * keys in MicroEmulator, and where the charts place a body.
 */
public class ChartTest {
    /**
     * Chooses the view (0 Horizon, 1 Zenith, 2 Ecliptic) and the options on the Chart setup
     * form; options null keeps them.
     */
    private static ChartCanvas setup(Phone phone,
                                     int view,
                                     boolean[] options) throws Exception {
        // Item 0 of the form is the view choice and item 1 the option flags.
        phone.command("Setup chart");
        Form form = (Form) phone.current();
        ((ChoiceGroup) form.get(0)).setSelectedIndex(view, true);
        if (options != null) {
            ((ChoiceGroup) form.get(1)).setSelectedFlags(options);
        }
        phone.command("OK");
        return (ChartCanvas) phone.current();
    }

    private static int setting(Phone phone,
                               int group,
                               int key) {
        // Returns -1 when the group and key hold nothing.
        return phone.app.getSettings().getInt((byte) group, (byte) key, -1);
    }

    @Test
    public void horizonChartTurnsAndKeepsItsDirection() throws Exception {
        Phone phone = Phone.started();
        // After two LEFT presses and one UP, the chart faces 135 degrees, the value the restart
        // must bring back.
        phone.key(Canvas.LEFT);
        phone.key(Canvas.LEFT);
        phone.key(Canvas.UP);
        Phone again = Phone.restart();
        HorizonChart chart = (HorizonChart) again.current();
        again.paint();
        // Facing 135 on a chart 180 degrees wide
        assertEquals(FixedPoint.toFixed(45), chart.panX);
    }

    @Test
    public void horizonDirectModeJumpsToTheCompassPoints() throws Exception {
        Phone phone = Phone.started();
        ((HorizonChart) phone.current()).setDirectionMode(1);
        phone.key(Canvas.LEFT);
        // Group 2, key 1 holds the horizon chart's direction in whole degrees.
        assertEquals(270, setting(phone, 2, 1));
        phone.key(Canvas.UP);
        assertEquals(0, setting(phone, 2, 1));
        ((HorizonChart) phone.current()).setDirectionMode(0);
        phone.key(Canvas.DOWN);
        assertEquals(315, setting(phone, 2, 1));
        // After a restart the mode reads 0, the mode set last.
        assertEquals(0, ((HorizonChart) Phone.restart().current()).getDirectionMode());
    }

    @Test
    public void zenithChartTurnsClampsItsAltitudeAndKeepsThem() throws Exception {
        Phone phone = Phone.started();
        setup(phone, 1, null);
        phone.key(Canvas.UP);
        // Group 5, key 2 holds the zenith altitude, which stops at 90; three DOWN presses then
        // bring it to 60.
        assertEquals(90, setting(phone, 5, 2));
        for (int i = 0; i < 3; i++) {
            phone.key(Canvas.DOWN);
        }
        ZenithChart chart = (ZenithChart) phone.current();
        phone.paint();
        // The view looks south, the way it faces, at altitude 60
        chart.setProjectedPosition(new HorizontalPosition(FixedPoint.DEGREES_180, FixedPoint.DEGREES_60));
        // A body at the direction and altitude the view faces is drawn at the middle of the plot.
        assertEquals((chart.plotLeft + chart.plotRight) / 2, chart.toScreenX(chart.projectedX), 1);
        assertEquals((chart.plotTop + chart.plotBottom) / 2, chart.toScreenY(chart.projectedY), 1);
        phone.key(Canvas.RIGHT);
        Phone again = Phone.restart();
        assertTrue(again.current() instanceof ZenithChart);
        assertEquals(60, setting(again, 5, 2));
        // RIGHT turned the view from 180 to 225, stored in group 5, key 1.
        assertEquals(225, setting(again, 5, 1));
    }

    @Test
    public void eclipticChartTurnsAndKeepsItsHeading() throws Exception {
        Phone phone = Phone.started();
        setup(phone, 2, null);
        phone.key(Canvas.RIGHT);
        phone.key(Canvas.RIGHT);
        phone.key(Canvas.LEFT);
        Phone again = Phone.restart();
        assertTrue(again.current() instanceof EclipticChart);
        // Group 4, key 1 holds the ecliptic chart's heading after two RIGHT presses and one LEFT.
        assertEquals(315, setting(again, 4, 1));
    }

    @Test
    public void chartSetupChangesTheViewAndOptionsForGood() throws Exception {
        Phone phone = Phone.started();
        // The first flag hides the planets; the flags set here include the dark background, which
        // makes the sky colour 0.
        ChartCanvas chart = setup(phone, 1, new boolean[] {false, true, true, true, true, true, true, true});
        assertTrue(chart instanceof ZenithChart);
        assertEquals(0, chart.skyColor);
        phone.paint();
        // A restart keeps the view, the options and the sky colour.
        Phone again = Phone.restart();
        chart = (ChartCanvas) again.current();
        assertTrue(chart instanceof ZenithChart);
        assertFalse(chart.isPlanetsVisible());
        assertTrue(chart.isDarkBackground() && chart.isTropicsVisible());
        assertEquals(0, chart.skyColor);
        // The form opens with Magnify as it is, so OK keeps it
        assertTrue(setup(again, 1, null).isMagnified());
    }

    @Test
    public void showMoonKeepsInvertMoonAndGoesBack() throws Exception {
        Phone phone = Phone.started();
        Canvas chart = (Canvas) phone.current();
        phone.command("Show moon");
        phone.command("Invert moon");
        // Invert moon turns on the southern view, and a restart keeps it.
        assertTrue(((MoonChart) phone.current()).isSouthern());
        phone.paint();
        phone.command("Back");
        // Back returns the same canvas object, not a new chart.
        assertSame(chart, phone.current());
        Phone again = Phone.restart();
        again.command("Show moon");
        assertTrue(((MoonChart) again.current()).isSouthern());
        // GAME_D also leaves the moon screen for the horizon chart.
        again.key(Canvas.GAME_D);
        assertTrue(again.current() instanceof HorizonChart);
    }

    @Test
    public void eachChartPlacesABodyWhereTheSkyHasIt() throws Exception {
        Phone phone = Phone.started();
        Ephemeris ephemeris = ((ChartCanvas) phone.current()).ephemeris;
        ephemeris.setTime(1700000000000L);
        long latitude = ephemeris.getLocation().getLatitude();
        // Local sidereal time, the right ascension on the meridian. The sum is passed on as it is
        // and may exceed 360.
        long meridian = ephemeris.getSiderealTime() + ephemeris.getLocation().getLongitude();
        // Due south at altitude 30
        Body south = new Body(meridian, latitude - FixedPoint.toFixed(60));
        ChartCanvas chart = (ChartCanvas) phone.current();
        phone.paint();
        chart.plotBody(south);
        assertEquals((chart.plotLeft + chart.plotRight) / 2, chart.toScreenX(chart.projectedX), 1);
        assertEquals(chart.toScreenY(FixedPoint.DEGREES_30), chart.toScreenY(chart.projectedY), 1);
        chart = setup(phone, 1, null);
        phone.paint();
        // Facing south, 60 degrees from the zenith, drawn up
        chart.plotBody(south);
        // On the zenith chart, facing south, the body lies on the vertical through the origin, and
        // its y equals that of altitude 60, which is its distance from the zenith.
        assertEquals(chart.originX, chart.toScreenX(chart.projectedX), 1);
        assertEquals(chart.toScreenY(FixedPoint.DEGREES_60), chart.toScreenY(chart.projectedY), 1);
        chart = setup(phone, 2, null);
        ((EclipticChart) chart).setHeading(90);
        phone.paint();
        // Right ascension 6 hours, declination 0 at the centre
        chart.plotBody(new Body(FixedPoint.DEGREES_90, 0));
        assertEquals((chart.plotLeft + chart.plotRight) / 2, chart.toScreenX(chart.projectedX), 1);
        assertEquals((chart.plotTop + chart.plotBottom) / 2, chart.toScreenY(chart.projectedY), 1);
    }
}
