/*
 * Draws an equatorial sky chart with the inherited trail and screen-conversion methods. Every
 * object goes through plotBody, which sets projectedX and projectedY, and the drawing call that
 * follows reads those fields, so each plot must be paired with its draw. drawBodies works in a
 * fixed order (reference circles, constellation figures and names, Sun, Moon, planets), so later
 * objects paint over earlier ones. Constellation data is parsed once into static Vectors shared by
 * every chart. Options are read from the app's settings on each draw, so a change made through any
 * chart shows at the next repaint.
 */
package solmetix.uSolun;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import solmetix.flu.astro.Body;
import solmetix.flu.ui.FluApp;
import solmetix.flu.util.FixedPoint;

/**
 * ChartCanvas is a sky chart: the lines, constellations, Sun, Moon and
 * planets placed by each chart's own plotBody, with the options that the
 * Chart setup form changes. The options are kept in settings group 3, so they
 * hold for every chart and across restarts.
 */
public abstract class ChartCanvas
        extends TrackChart {
    /**
     * Obliquity of the ecliptic, 23.44 degrees, which is also the declination of the tropics.
     */
    private static final long OBLIQUITY = FixedPoint.parse("23.44");
    /**
     * Computed once at class load and used for every point of the ecliptic.
     */
    private static final long SIN_OBLIQUITY = FixedPoint.sin(FixedPoint.toRadians(OBLIQUITY));
    private static final long COS_OBLIQUITY = FixedPoint.cos(FixedPoint.toRadians(OBLIQUITY));
    /**
     * Constellation names, label positions and stick figures (arrays of Body), read once from
     * /constellations.txt.
     */
    private static Vector constellationNames;
    /**
     * Each C line adds one label and one name, so the label and name Vectors stay index-aligned.
     */
    private static Vector constellationLabels;
    private static Vector constellationFigures;
    /**
     * Where plotBody put the last body, in the chart's own coordinates.
     */
    protected long projectedX;
    protected long projectedY;
    /**
     * Copied from the inherited colors by updateColors, so they follow the dark-background option.
     */
    protected int labelColor;
    protected int skyColor;
    /**
     * Re-usable point of the lines drawn.
     */
    private Body linePoint = new Body(0,
                                      0);

    protected ChartCanvas(FluApp app,
                          Ephemeris ephemeris,
                          String title,
                          boolean fullScreen) {
        super(app,
              ephemeris,
              title,
              fullScreen);
        // Colors are taken from the stored option before the first paint.
        updateColors();
        // commandAction tells these commands apart by label, so the strings here and there must
        // match.
        addCommand(new Command("Setup chart",
                               Command.SCREEN,
                               5));
        addCommand(new Command("Show moon",
                               Command.SCREEN,
                               5));
    }

    private void updateColors() {
        // inverted is set from the option before initColors runs, and skyColor and labelColor are
        // copied only after it, so they take the colors it leaves.
        inverted = isDarkBackground();
        initColors();
        skyColor = backgroundColor;
        labelColor = textColor;
    }

    /**
     * Right ascension as x and declination as y, both in degrees.
     */
    protected void plotBody(Body body) {
        // A projection that leaves coordinates unchanged, for subclasses to override: a body at RA
        // 90, dec 23.44 lands at x 90, y 23.44, both fixed-point.
        projectedX = body.getRightAscension();
        projectedY = body.getDeclination();
    }

    /**
     * Draws the lines and constellations switched on, then the Sun, the Moon and the planets,
     * each where the chart's plotBody puts it.
     */
    protected void drawBodies(Graphics g) {
        // Each reference line has its own trail index, 1 to 4, and the constellation figures use
        // 5.
        if (isEclipticVisible()) {
            drawCircle(g,
                       1,
                       lineColor,
                       0,
                       true);
        }
        if (isEquatorVisible()) {
            drawCircle(g,
                       2,
                       cyanColor,
                       0,
                       false);
        }
        if (isTropicsVisible()) {
            // The tropics are circles of declination at plus and minus the obliquity, drawn
            // without the ecliptic conversion.
            drawCircle(g,
                       3,
                       greenColor,
                       OBLIQUITY,
                       false);
            drawCircle(g,
                       4,
                       greenColor,
                       -OBLIQUITY,
                       false);
        }
        // Parsed on the first draw by any chart; later calls return at once.
        loadConstellations();
        if (isConstellationLinesVisible()) {
            for (int i = 0; i < constellationFigures.size(); i++) {
                Body[] stars = (Body[]) constellationFigures.elementAt(i);
                setTrailColor(5,
                              gridColor);
                for (int j = 0; j < stars.length; j++) {
                    // The points of a figure go through plotBody in file order, so each chart
                    // projects them its own way.
                    plotBody(stars[j]);
                    drawTrail(g,
                              5,
                              projectedX,
                              projectedY);
                }
            }
        }
        if (isConstellationLabelsVisible()) {
            g.setColor(labelColor);
            for (int i = 0; i < constellationNames.size(); i++) {
                plotBody((Body) constellationLabels.elementAt(i));
                // BASELINE | HCENTER centres the name with its baseline on the label point, so the
                // text sits just above it.
                g.drawString((String) constellationNames.elementAt(i),
                              toScreenX(projectedX),
                              toScreenY(projectedY),
                              Graphics.BASELINE | Graphics.HCENTER);
            }
        }
        // The Sun and the Moon are drawn whatever the options are; only the planets have a switch.
        plotBody(ephemeris.getSun());
        drawCrosshair(g,
                      toScreenX(projectedX),
                      toScreenY(projectedY));
        plotBody(ephemeris.getMoon());
        drawSmallDisc(g,
                      toScreenX(projectedX),
                      toScreenY(projectedY));
        if (isPlanetsVisible()) {
            // The same planet numbers, 1 to 8, go to both getPlanet and drawPlanetImage.
            for (int planet = 1; planet <= 8; planet++) {
                plotBody(ephemeris.getPlanet(planet));
                drawPlanetImage(g,
                                toScreenX(projectedX),
                                toScreenY(projectedY),
                                planet);
            }
        }
    }

    /**
     * Draws the ecliptic, or a circle of the given declination, as trail index in steps of 10
     * degrees.
     */
    private void drawCircle(Graphics g,
                            int index,
                            int color,
                            long declination,
                            boolean ecliptic) {
        setTrailColor(index,
                      color);
        // 37 points, from 0 to 360 degrees inclusive, so the last point meets the first and closes
        // the circle.
        for (int step = 0; step <= 36; step++) {
            long angle = FixedPoint.toFixed(step * 10);
            if (ecliptic) {
                // Ecliptic longitude to right ascension and declination
                long longitude = FixedPoint.toRadians(angle);
                // RA = atan2(sin λ·cos ε, cos λ) and dec = asin(sin ε·sin λ). At λ = 90 this gives
                // atan2(cos ε, 0) = 90 and dec 23.44; at λ = 180 it gives atan2(0, -1) = 180 and
                // dec 0. normalizeAngle moves the negative atan2 results for λ above 180 into 180
                // to 360.
                linePoint.setPosition(FixedPoint.normalizeAngle(FixedPoint.toDegrees(
                                        FixedPoint.atan2(FixedPoint.mul(FixedPoint.sin(longitude),
                                                                        COS_OBLIQUITY),
                                                         FixedPoint.cos(longitude)))),
                                      FixedPoint.toDegrees(FixedPoint.asin(
                                        FixedPoint.mul(SIN_OBLIQUITY,
                                                       FixedPoint.sin(longitude)))));
            } else {
                // For a circle of declination, the step angle is used directly as right ascension.
                linePoint.setPosition(angle,
                                      declination);
            }
            plotBody(linePoint);
            drawTrail(g,
                      index,
                      projectedX,
                      projectedY);
        }
    }

    /**
     * Reads the constellations. Each line "C ra dec name" starts a constellation with its label
     * position, and each line "L ra dec ra dec ..." is a polyline of its figure, in degrees.
     */
    private static void loadConstellations() {
        // The Vectors are assigned before reading starts, so the file is read at most once, even
        // when reading fails.
        if (constellationNames != null) {
            return;
        }
        constellationNames = new Vector();
        constellationLabels = new Vector();
        constellationFigures = new Vector();
        try {
            InputStream in = ChartCanvas.class.getResourceAsStream("/constellations.txt");
            StringBuffer line = new StringBuffer();
            int c;
            do {
                c = in.read();
                // End of stream also passes on a last line that has no newline; an empty line is
                // passed on too and dropped for having too few words.
                if (c == '\n' || c == -1) {
                    readConstellationLine(line.toString());
                    line.setLength(0);
                } else {
                    // Each byte becomes one char, so the file is read as single-byte text.
                    line.append((char) c);
                }
            } while (c != -1);
            in.close();
        } catch (IOException e) {
        }
    }

    private static void readConstellationLine(String line) {
        Vector words = new Vector();
        int start = 0;
        // The words of the line, split at spaces
        for (int i = 0; i <= line.length(); i++) {
            // Any character up to and including space splits words, so tabs and the carriage
            // return of CR LF line ends never become part of a word.
            if (i == line.length() || line.charAt(i) <= ' ') {
                if (i > start) {
                    words.addElement(line.substring(start,
                                                    i));
                }
                start = i + 1;
            }
        }
        // Shorter lines, blank ones included, are ignored.
        if (words.size() < 4) {
            return;
        }
        // Only the first character decides the kind, so a line that starts with a space matches
        // neither branch.
        if (line.startsWith("C")) {
            constellationLabels.addElement(new Body(FixedPoint.parse((String) words.elementAt(1)),
                                                    FixedPoint.parse((String) words.elementAt(2))));
            StringBuffer name = new StringBuffer((String) words.elementAt(3));
            // A name of several words is rejoined with single spaces: "C 150 55 Ursa Major" gives
            // "Ursa Major".
            for (int i = 4; i < words.size(); i++) {
                name.append(' ').append((String) words.elementAt(i));
            }
            constellationNames.addElement(name.toString());
        } else if (line.startsWith("L")) {
            // Each pair of numbers after the L gives one point, and an odd last number is dropped:
            // "L 10 20 30 40 50" gives 2 points.
            Body[] stars = new Body[(words.size() - 1) / 2];
            for (int i = 0; i < stars.length; i++) {
                stars[i] = new Body(FixedPoint.parse((String) words.elementAt(1 + i * 2)),
                                    FixedPoint.parse((String) words.elementAt(2 + i * 2)));
            }
            constellationFigures.addElement(stars);
        }
    }

    public void commandAction(Command c,
                              Displayable d) {
        // Commands are told apart by label; Exit and Back fall through to FluCanvas.
        if (c.getLabel().equals("Setup chart")) {
            new ChartSetupForm(app,
                               this);
        } else if (c.getLabel().equals("Show moon")) {
            // Pushed over this chart, so goBack from that screen returns here.
            app.showScreen(new MoonChart(app,
                                         ephemeris));
        } else {
            super.commandAction(c,
                                d);
        }
    }

    private boolean getOption(int key,
                              boolean defaultValue) {
        // Option keys 1 to 8 share settings group 3, cast to bytes.
        return app.getSettings().getBoolean((byte) 3,
                                            (byte) key,
                                            defaultValue);
    }

    private void setOption(int key,
                           boolean value) {
        app.getSettings().setBoolean((byte) 3,
                                     (byte) key,
                                     value);
        // Each change asks for a repaint so the chart shows it at once.
        redraw();
    }

    public boolean isPlanetsVisible() {
        return getOption(1,
                         true);
    }

    public void setPlanetsVisible(boolean visible) {
        setOption(1,
                  visible);
    }

    public boolean isConstellationLabelsVisible() {
        return getOption(2,
                         true);
    }

    public void setConstellationLabelsVisible(boolean visible) {
        setOption(2,
                  visible);
    }

    public boolean isConstellationLinesVisible() {
        return getOption(3,
                         true);
    }

    public void setConstellationLinesVisible(boolean visible) {
        setOption(3,
                  visible);
    }

    public boolean isEclipticVisible() {
        return getOption(4,
                         true);
    }

    public void setEclipticVisible(boolean visible) {
        setOption(4,
                  visible);
    }

    public boolean isEquatorVisible() {
        return getOption(5,
                         false);
    }

    public void setEquatorVisible(boolean visible) {
        setOption(5,
                  visible);
    }

    public boolean isTropicsVisible() {
        return getOption(6,
                         false);
    }

    public void setTropicsVisible(boolean visible) {
        setOption(6,
                  visible);
    }

    public boolean isDarkBackground() {
        return getOption(7,
                         false);
    }

    public void setDarkBackground(boolean dark) {
        setOption(7,
                  dark);
        // Colors are recomputed after the option is stored, since updateColors reads it back
        // through isDarkBackground.
        updateColors();
    }

    /**
     * Magnify shows a narrower part of the sky, larger.
     */
    public boolean isMagnified() {
        return getOption(8,
                         false);
    }

    public void setMagnified(boolean magnified) {
        setOption(8,
                  magnified);
    }
}
