/*
 * Shared base for the sky chart canvases: it picks a colour set from the display's colour count,
 * adds the common menu commands and key handling, and offers drawing helpers for a phase-shaded
 * disc, a crosshair symbol and planet images. A subclass calls updateSize and clearBackground at
 * the start of each paint, then uses the helpers, which read the size, centre and colour fields
 * those calls and initColors fill in. Menu commands and the FIRE, GAME_A and GAME_B keys change
 * the shared Ephemeris and then call redraw, while other commands and keys go on to FluCanvas.
 */
package solmetix.uSolun;

import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import solmetix.flu.ui.FluApp;
import solmetix.flu.ui.FluCanvas;
import solmetix.flu.util.FixedPoint;

/**
 * ChartScreen is the base screen for the sky displays, with the shared
 * commands, colours and drawing helpers.
 */
public abstract class ChartScreen
        extends FluCanvas {
    /**
     * Shared model of time and place; every command and time key handled here changes it before
     * redrawing.
     */
    protected Ephemeris ephemeris;
    /**
     * True when the display reports four or fewer colours or grey levels; it is set in the
     * constructor before initColors runs.
     */
    protected boolean monochrome;
    /**
     * Selects the light-on-dark palette in initColors, which clears it on monochrome displays.
     */
    protected boolean inverted;
    // Working colours
    protected int sunColor;
    /**
     * Colour of the scanlines that cover the dark part of the disc in drawDisc.
     */
    protected int shadowColor;
    // Sun symbol and lines
    protected int symbolColor;
    protected int gridColor;
    protected int greenColor;
    protected int cyanColor;
    protected int lineColor;
    protected int redColor;
    protected int textColor;
    protected int frameColor;
    /**
     * When true, drawDisc swaps the shadow side and negates the terminator once more, on top of
     * any swap asked for by its mirror argument.
     */
    protected boolean mirrored = false;
    /**
     * Screen centre and size in pixels, refreshed by updateSize; they stay zero until it first
     * runs.
     */
    protected int centerX;
    protected int centerY;
    protected int screenWidth;
    protected int screenHeight;

    /**
     * Sets every working colour from inverted, so it must run after monochrome is known;
     * symbolColor and lineColor copy sunColor, so they always match it.
     */
    protected void initColors() {
        if (monochrome) {
            inverted = false;
        }
        backgroundColor = inverted ? 0 : 0x00ffffff;
        sunColor = inverted ? 0x00ffff00 : 0x00808000;
        shadowColor = 0;
        symbolColor = sunColor;
        gridColor = inverted ? 0x00aaaaaa : 0x00555555;
        greenColor = inverted ? 0x0000ff00 : 0x00008000;
        cyanColor = inverted ? 0x0000ffff : 0x00008080;
        lineColor = symbolColor;
        redColor = inverted ? 0x00800000 : 0x00ff0000;
        textColor = inverted ? 0x00aaaaaa : 0x00555555;
        frameColor = inverted ? 0x00555555 : 0x00aaaaaa;
    }

    /**
     * Sets monochrome before initColors because the palette depends on it, then adds the six menu
     * commands that commandAction matches by label, so the label text here and there must stay
     * identical.
     */
    protected ChartScreen(FluApp app,
                          Ephemeris astro,
                          String title,
                          boolean fullScreen) {
        super(app,
              ! fullScreen,
              fullScreen,
              title);
        this.ephemeris = astro;
        monochrome = app.getDisplay().numColors() <= 4;
        initColors();
        // Priority 1 puts Now ahead of the others, which use 7 and 9; in MIDP a lower number marks
        // a more important command.
        addCommand(new Command("Now",
                               Command.SCREEN,
                               1));
        addCommand(new Command("Set date",
                               Command.SCREEN,
                               7));
        addCommand(new Command("Set location",
                               Command.SCREEN,
                               7));
        addCommand(new Command("Show symbols",
                               Command.SCREEN,
                               9));
        addCommand(new Command("Help",
                               Command.SCREEN,
                               9));
        addCommand(new Command("About",
                               Command.SCREEN,
                               9));
    }

// Static methods
    protected static final int modulo(int x,
                                      int y) {
        // Converts both ints to fixed point, takes the fixed-point remainder and converts back;
        // headings use it to stay within a turn, for instance 405 with 360 gives 45.
        return FixedPoint.toInt(FixedPoint.mod(FixedPoint.toFixed(x),
                                               FixedPoint.toFixed(y)));
    }

// Inherited methods
    protected void updateSize() {
        // Integer halves: a width of 177 gives centerX 88. TrackChart overrides this method and
        // calls it first, so its plot layout sees fresh centre values.
        screenWidth = getWidth();
        screenHeight = getHeight();
        centerX = screenWidth / 2;
        centerY = screenHeight / 2;
    }

    /**
     * Fills the whole canvas with backgroundColor and resets the font, so text drawn afterwards
     * never inherits a font set by an earlier paint.
     */
    protected void clearBackground(Graphics g) {
        g.setColor(backgroundColor);
        g.fillRect(0,
                   0,
                   screenWidth,
                   screenHeight);
        g.setFont(Font.getDefaultFont());
    }

    /**
     * Fills the disc in sunColor, lets drawOutline add detail, covers the dark part with shadow
     * scanlines and redraws the rim. The shadow side comes from the sign of sin(phase) and the
     * terminator from cos(phase): at phase 0 cos is 1 and the shadow spans the whole chord, while
     * at 180 cos is -1 and each shadow line shrinks to a pixel or two at the limb.
     */
    protected final void drawDisc(Graphics g,
                                  int cx,
                                  int cy,
                                  int diameter,
                                  boolean mirror) {
        // Lit disc
        g.setColor(sunColor);
        g.fillArc(cx - diameter / 2,
                  cy - diameter / 2,
                  diameter,
                  diameter,
                  0,
                  360);
        // Called before the shadow, so the shadow scanlines hide outline detail on the dark side.
        drawOutline(g,
                    cx,
                    cy,
                    diameter,
                    mirror);
        g.setColor(this.shadowColor);
        // The phase is read in degrees and converted to fixed-point radians for sin and cos.
        long phase = FixedPoint.toRadians(ephemeris.getMoonPhase());
        boolean shadowOnEast = FixedPoint.sin(phase) > 0;
        if (mirror) {
            shadowOnEast = !shadowOnEast;
        }
        // Position of the terminator as a fraction of the half chord
        long terminatorScale = FixedPoint.cos(phase);
        if (mirrored) {
            shadowOnEast = !shadowOnEast;
            terminatorScale = -terminatorScale;
        }
        // Draw scanlines for shadow
        long halfChord;
        long fraction;
        int startX;
        int endX;
        // Each row index draws two scanlines, one below and one above the centre, since the disc
        // is symmetric. For diameter 10, row 3 gives fraction 0.6, sqrt(1 - 0.36) = 0.8 and a half
        // chord of 4 pixels; at phase 90 cos is 0, so endX is 0 and the shadow runs from cx - 4 to
        // cx - 1.
        for (int row = 0; row < diameter / 2; row++) {
            fraction = FixedPoint.ratio(row,
                                        diameter / 2);
            // Half chord of the disc at this row: sqrt(1 - y^2) * r
            halfChord = FixedPoint.roundFixed(FixedPoint.sqrt(
              FixedPoint.ONE -
              FixedPoint.mul(fraction,
                             fraction)) * (diameter / 2));
            // startX is the offset of the limb; endX is the offset of the terminator and turns
            // negative when cos(phase) is negative, stopping the shadow short of the centre.
            startX = FixedPoint.roundToInt(halfChord);
            endX = FixedPoint.roundToInt(FixedPoint.mul(terminatorScale,
                halfChord));
            if (shadowOnEast) {
                // Shadow on left side
                g.drawLine(cx - startX,
                           cy + row,
                           cx + endX - 1,
                           cy + row);
                g.drawLine(cx - startX,
                           cy - row,
                           cx + endX - 1,
                           cy - row);
            } else {
                // Shadow on right side
                g.drawLine(cx + startX,
                           cy + row,
                           cx - endX + 1,
                           cy + row);
                g.drawLine(cx + startX,
                           cy - row,
                           cx - endX + 1,
                           cy - row);
            }
        }
        // Draw circle for lit area
        g.setColor(sunColor);
        // The rim is drawn last because shadow lines overwrite pixels along the edge.
        g.drawArc(cx - diameter / 2,
                  cy - diameter / 2,
                  diameter,
                  diameter,
                  0,
                  360);
    }

    /**
     * Fixed 10 pixel disc drawn with mirror false; the mirrored field still applies.
     */
    protected final void drawSmallDisc(Graphics g,
                                       int cx,
                                       int cy) {
        drawDisc(g,
                 cx,
                 cy,
                 10,
                 false);
    }

    /**
     * Draws detail over the disc; nothing by default.
     */
    protected void drawOutline(Graphics g,
                               int cx,
                               int cy,
                               int diam,
                               boolean mirror) {
    }

    /**
     * Default size 11 gives a 5 pixel gap, straight arms reaching 8 pixels out and diagonal
     * offsets of 8 * 707 / 1000 = 5 pixels.
     */
    protected final void drawCrosshair(Graphics g,
                                       int cx,
                                       int cy) {
        drawCrosshairSized(g,
                           cx,
                           cy,
                           11);
    }

    /**
     * Filled circle of size pixels plus eight rays; 707/1000 approximates 1/sqrt(2), so the
     * diagonal rays end about as far from the centre as the straight ones. With integer division
     * an odd size stays centred: size 11 starts the circle at cx - 5.
     */
    protected final void drawCrosshairSized(Graphics g,
                                       int cx,
                                       int cy,
                                       int size) {
        int gap = size / 2;
        int halfWidth = gap + 3;
        g.setColor(symbolColor);
        g.fillArc(cx - gap,
                  cy - gap,
                  size,
                  size,
                  0,
                  360);
        // Horizontal
        g.drawLine(cx - halfWidth,
                   cy,
                   cx + halfWidth - 1,
                   cy);
        // Vertical
        g.drawLine(cx,
                   cy - halfWidth,
                   cx,
                   cy + halfWidth - 1);
        // Diagonals
        halfWidth = halfWidth * 707 / 1000;
        g.drawLine(cx - halfWidth,
                   cy - halfWidth,
                   cx + halfWidth - 1,
                   cy + halfWidth - 1);
        g.drawLine(cx - halfWidth,
                   cy + halfWidth - 1,
                   cx + halfWidth - 1,
                   cy - halfWidth);
    }

    /**
     * Loads the image for the numbered body on every call: body 3 gives /images/planet3.png, or
     * planet3m.png on monochrome displays, drawn centred on (cx, cy). A missing or unreadable
     * image leaves the screen unchanged.
     */
    protected final void drawPlanetImage(Graphics g,
                                         int cx,
                                         int cy,
                                         int image) {
        try {
            String planetSymbol = monochrome ? "m.png" : ".png";
            Image planet = Image.createImage("/images/planet" +
                                             Integer.toString(image) + planetSymbol);
            if (planet != null) {
                g.drawImage(planet,
                            cx,
                            cy,
                            Graphics.HCENTER | Graphics.VCENTER);
            }
        } catch (IOException e) {
        }
    }

    /**
     * Dispatches on the command label, so these strings must match those passed to addCommand;
     * unlisted labels go to FluCanvas. The date and location forms share one constructor, whose
     * last argument is true for the date form and false for the location form.
     */
    public void commandAction(Command c,
                              Displayable d) {
        if (c.getLabel().equals("Now")) {
            ephemeris.setNow();
            redraw();
        } else if (c.getLabel().equals("Set location")) {
            new LocationDateForm(app,
                                        ephemeris,
                                        this,
                                        false);
        } else if (c.getLabel().equals("Set date")) {
            new LocationDateForm(app,
                                        ephemeris,
                                        this,
                                        true);
        } else if (c.getLabel().equals("Help")) {
            HelpDialog.showHelp(app,
                                       false);
        } else if (c.getLabel().equals("Show symbols")) {
            HelpDialog.showHelp(app,
                                       true);
        } else if (c.getLabel().equals("About")) {
            HelpDialog.showAbout(app);
        } else {
            super.commandAction(c,
                                d);
        }
    }

    /**
     * FIRE acts like the Now command, while GAME_A and GAME_B move the shared time forward or back
     * by one Ephemeris.TIME_STEP. Subclasses test their own keys first and pass the rest here.
     */
    protected void keyPressed(int code) {
        int action = getGameAction(code);
        if (action == FIRE) {
            ephemeris.setNow();
            redraw();
        } else if (action == GAME_A) {
            ephemeris.setTime(ephemeris.getTime() +
                                      Ephemeris.TIME_STEP);
            redraw();
        } else if (action == GAME_B) {
            ephemeris.setTime(ephemeris.getTime() -
                                      Ephemeris.TIME_STEP);
            redraw();
        } else {
            super.keyPressed(code);
        }
    }
}
