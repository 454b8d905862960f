package solmetix.uSolun;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import solmetix.flu.astro.Body;
import solmetix.flu.astro.HorizontalPosition;
import solmetix.flu.astro.Location;
import solmetix.flu.ui.FluApp;
import solmetix.flu.util.FixedPoint;

/**
 * This chart gives an Earth's-eye view of the sky along the horizon.
 * The Sun and planets are displayed around the chosen azimuth direction.
 */
public final class HorizonChart extends ChartCanvas {
    
    /**
     * The azimuth in degrees at the centre of the chart;
     * the default is 180 degrees. 
     */
    private int azimuth;    

    /**
     * Indicates whether the direction control in the menu will
     * rotate the viewing direction relative to the direction it's
     * already pointing, or set an absolute direction.
     */
    private int directionMode;
    
    /** Sidereal time used for placing the bodies. */
    private long siderealTime;    
    
    /** Our observing position. */
    private Location location;
    
    /** Re-usable object for computed horizontal coordinates. */
    private HorizontalPosition scratchPoint = new HorizontalPosition(0, 0);

    /**
     * Create the Horizon chart.
     * 
     * @param app   the calling application
     * @param calc  calculation engine for planet positions
     */
    public HorizonChart(final FluApp app, final Ephemeris calc) {
        // The azimuth and its direction mode are restored from preferences below, under key group
        // 2 (item 1 and item 2); setDirectionMode and setAzimuth write to the same keys.
        super(app, calc, "Horizon chart", true);
        setAnimated(true);
        
        // Default values for the pan and zoom parameters.
        panY = -FixedPoint.toFixed(5);
        // Visible altitudes run from panY, 5 degrees below the horizon, up to targetY at 80
        // degrees.
        targetY = FixedPoint.toFixed(80);
        wrapX = true;  
        followX = false;
        
        // Initialize persistent parameters.
        setAzimuth(app.getSettings().getInt(
                (byte) 2, (byte) 1, 180));        
        directionMode = app.getSettings().getInt((byte) 2, (byte) 2, 0);
    }

    /**
     * Get the number of azimuth degrees visible within the
     * Horizon chart. Depending on the option, we zoom in or out.
     * 
     * @return  the number of degrees across the window
     */
    public int chartSize() {
        return isMagnified() ? 90 : 180;
    }

    /** 
     * Draw the Horizon chart.
     * 
     * @param g  graphics resource for drawing
     */
    public void paint(final Graphics g) {
        final Graphics gr = beginPaint(g, "/images/usolun.png");
        if (gr != null) {
            // Left edge is half the chart width before the facing azimuth. For example, facing 180
            // unmagnified (180 degrees wide) gives panX 90 and targetX 270.
            panX = FixedPoint.toFixed(modulo(azimuth - chartSize() / 2, 360));
            targetX = panX + FixedPoint.toFixed(chartSize());
            startX = panX;
            // startX and endX span one full circle, starting at the left edge of the window.
            endX = startX + FixedPoint.FULL_CIRCLE;
            // Called after the edges above are set, because they change with azimuth and
            // the Magnify option on every paint.
            updateSize();

            // Fill background and draw the ground below the horizon.
            clearBackground(gr);
            gr.setColor(frameColor);
            // Ground is everything below altitude 0; the rectangle is taller than the space left
            // below the horizon.
            gr.fillRect(0, toScreenY(0), screenWidth, screenHeight);
            
            // Draw vertical lines at the compass points.
            drawVerticalLine(gr, 0);
            // Compass lines at 0, 90, 180 and 270 degrees of azimuth.
            drawVerticalLine(gr, FixedPoint.DEGREES_90);
            drawVerticalLine(gr, FixedPoint.DEGREES_180);
            drawVerticalLine(gr, FixedPoint.DEGREES_270);
            
            // Draw altitude line for 30 and 60 degrees.
            drawHorizontalLine(gr, FixedPoint.DEGREES_30);
            drawHorizontalLine(gr, FixedPoint.DEGREES_60);
            
            // Draw axes.
            drawAxes(gr);
            
            // Draw frame.
            drawFrame(gr);
            
            // Draw direction letter headings.
            labelColor = axisColor;
            gr.setColor(labelColor);
            Font f = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
                    Font.SIZE_MEDIUM);
            gr.setFont(f);
            // Anchored at the bottom so each letter sits on the horizon line, above the ground.
            gr.drawString("N", toScreenX(0), toScreenY(0), Graphics.BOTTOM | Graphics.HCENTER);
            gr.drawString("E", toScreenX(FixedPoint.DEGREES_90), toScreenY(0), Graphics.BOTTOM | Graphics.HCENTER);
            gr.drawString("S", toScreenX(FixedPoint.DEGREES_180), toScreenY(0), Graphics.BOTTOM | Graphics.HCENTER);
            gr.drawString("W", toScreenX(FixedPoint.DEGREES_270), toScreenY(0), Graphics.BOTTOM | Graphics.HCENTER);
            
            // Draw the bodies for the current time and location.
            siderealTime = ephemeris.getSiderealTime();
            // plotBody reads siderealTime and location, so both are refreshed before drawBodies.
            location = ephemeris.getLocation();
            drawBodies(gr);
            
            // Draw the frame over the bodies.
            drawFrame(gr);
        }
        
        // Runs whether or not beginPaint returned a graphics context.
        endPaint(g);
    }

    /**
     * Sets the indicated Horizon chart direction mode.
     *
     * @param mode  the Horizon chart direction mode
     */    
    public void setDirectionMode(final int mode) {
        directionMode = mode;
        // Persisted under the key the constructor reads; 0 is relative, any other value is direct.
        app.getSettings().setInt((byte) 2, (byte) 2, mode);
    }

    /**
     * Gets the indicated Horizon chart direction mode.
     *
     * @return  the Horizon chart direction mode
     */    
    public int getDirectionMode() {
        return directionMode;
    }
    
    /**
     * Sets the direction we're facing to the given angle.
     * The display is updated.
     * 
     * @param value  the new azimuth direction, between 0 and 359 degrees
     */
    public void setAzimuth(final int value) {
        // The value passes through modulo before it is stored and persisted, so steps of plus
        // or minus 45 from keyPressed go through it too.
        azimuth = modulo(value, 360);     
        app.getSettings().setInt((byte) 2, (byte) 1, azimuth);
        redraw();
    }

    /**
     * Sets the position where a dot should be drawn for an
     * object at the given horizontal coordinates.
     * 
     * @param celestialCoord  azimuth and altitude to be located
     */
    protected void setProjectedPosition(final HorizontalPosition celestialCoord) {
        // The axes are azimuth and altitude themselves, with no projection.
        projectedX = celestialCoord.getAzimuth();
        projectedY = celestialCoord.getAltitude();
    }

    /**
     * Sets the projected position for the given body.
     * 
     * @param body  the celestial object
     */
    protected void plotBody(final Body body) {
        scratchPoint.calculate(body, location, siderealTime);
        setProjectedPosition(scratchPoint);
    }

    /**
     * Handles a key press (can be keypad) to change the viewing direction.
     * 
     * @param keyCode  the key code for the key that was pressed
     */
    protected void keyPressed(final int keyCode) {
        final int gameAction = getGameAction(keyCode);
        // Relative mode: UP and RIGHT turn 45 degrees toward higher azimuth, DOWN and LEFT toward
        // lower.
        if (directionMode == 0) {
            switch (gameAction) {
            case UP:
            case RIGHT: setAzimuth(azimuth + 45); break;
            case DOWN:
            case LEFT: setAzimuth(azimuth - 45); break;
            // Other keys go to the superclass handler.
            default: super.keyPressed(keyCode);
            }
        } else {
            // Direct mode: each key jumps to a compass point, UP north, RIGHT east, DOWN south,
            // LEFT west.
            switch (gameAction) {
            case UP: setAzimuth(0); break;
            case RIGHT: setAzimuth(90); break;
            case DOWN: setAzimuth(180); break;            
            case LEFT: setAzimuth(270); break;            
            default: super.keyPressed(keyCode);
            }
        }
    }
}
