package solmetix.uSolun;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import solmetix.flu.astro.Body;
import solmetix.flu.astro.HorizontalPosition;
import solmetix.flu.astro.Location;
import solmetix.flu.ui.FluApp;
import solmetix.flu.util.FixedPoint;

/**
 * Chart showing the sky around the zenith.
 */
public final class ZenithChart extends ChartCanvas {
    
    /** Sidereal time used for placing the bodies. */
    private long siderealTime;

    /** Our observing position. */
    private Location location;

    /** Re-usable object for computed horizontal coordinates. */
    private HorizontalPosition scratchPoint = new HorizontalPosition(0, 0);

    /** The azimuth we are facing, in degrees. */
    private int azimuth;  

    /** The altitude of the view, in degrees. */
    private int altitude;

    /** Angle added to an azimuth so that the facing direction is drawn up. */
    private long azimuthOffset;

    /** The limit for the projected scale. */
    private static final long maxScale = FixedPoint.toFixed(110);

    /** The point on the horizon to the north. */
    private static final HorizontalPosition northPoint = 
        new HorizontalPosition(0, 0);

    /** The point on the horizon to the east. */
    private static final HorizontalPosition eastPoint = 
        new HorizontalPosition(FixedPoint.DEGREES_90, 0);

    /** The point on the horizon to the south. */
    private static final HorizontalPosition southPoint = 
        new HorizontalPosition(FixedPoint.DEGREES_180, 0);

    /** The point on the horizon to the west. */
    private static final HorizontalPosition westPoint = 
        new HorizontalPosition(FixedPoint.DEGREES_270, 0);

    /**
     * Create the Zenith chart.
     * 
     * @param application the calling application
     * @param calculator  calculation engine for planet positions
     */
    public ZenithChart(final FluApp application, final Ephemeris calculator) {
        super(application, calculator, "Zenith chart", true);
        setAnimated(true);
        
        // Initialize persistent parameters.
        setAzimuth(application.getSettings().getInt(
                (byte) 5, (byte) 1, 180));
        // setAltitude clamps the stored value to the current minimum, so a value saved in another
        // Magnify setting may come back changed.
        setAltitude(application.getSettings().getInt(
                (byte) 5, (byte) 2, 90));        
    }

    /**
     * Get the minimum altitude of the view (in degrees),
     * depending on the option.
     * 
     * @return  the minimum altitude in degrees
     */
    private int getMinAltitude() {
        // Also the half-span of the view along the shorter screen side, set in paint.
        return isMagnified() ? 30 : 60;
    }

    /**
     * Sets the direction we're facing to the given angle.
     * The display is updated.
     * 
     * @param value  the new azimuth direction, between 0 and 359 degrees
     */
    public void setAzimuth(final int value) {
        azimuth = modulo(value, 360);  
        // Rotation applied to every azimuth in setProjectedPosition, so that the facing azimuth
        // gives 90 degrees. Facing 180 gives offset -90 degrees; facing 90 gives 0.
        azimuthOffset = FixedPoint.toFixed(90 - azimuth);
        app.getSettings().setInt((byte) 5, (byte) 1, azimuth);
        redraw();
    }

    /**
     * Sets the altitude of the view we're looking at (in degrees).
     * The display is updated.
     * 
     * @param value  the new altitude, kept between the minimum altitude and 90
     */
    public void setAltitude(final int value) {
        // Clamped to the range from the minimum altitude to 90. Unmagnified (minimum 60), 45
        // becomes 60 and 105 becomes 90.
        altitude = Math.min(Math.max(value, getMinAltitude()), 90);
        app.getSettings().setInt((byte) 5, (byte) 2, altitude);
        redraw();
    }
    
    /** 
     * Draw the Zenith chart.
     * 
     * @param graphics  graphics resource for drawing
     */
    public void paint(final Graphics graphics) {
        final Graphics gr = beginPaint(graphics, "/images/usolun.png");
        if (gr != null) {
            final int w = getWidth();
            final int h = getHeight();
            // The shorter side gets the minimum-altitude half-span and the longer side is scaled
            // by the aspect ratio. For example, 240 by 320 in portrait gives targetX 60 and
            // targetY 80 degrees.
            if (w > h) {
                targetY = FixedPoint.toFixed(getMinAltitude());
                targetX = (targetY * w) / h;
            } else {
                targetX = FixedPoint.toFixed(getMinAltitude());
                targetY = (targetX * h) / w;
            }  
            // Each half-span is limited by maxScale, 110 degrees, a little beyond the 90-degree
            // horizon circle.
            targetX = FixedPoint.limit(targetX, maxScale);
            targetY = FixedPoint.limit(targetY, maxScale);
            panX = -targetX;
            panY = -targetY;
            // Minimum and maximum ratio are set equal, so the view keeps the aspect ratio computed
            // above.
            minRatio = FixedPoint.div(targetY, targetX);
            maxRatio = minRatio;

            // Add in the desired altitude of the view, towards the facing direction drawn up.
            panY += FixedPoint.toFixed(90 - altitude);
            targetY += FixedPoint.toFixed(90 - altitude);

            // Must follow all pan and target changes above.
            updateSize();

            // Fill the background.
            clearBackground(gr);
            gr.setColor(frameColor);
            // The whole screen takes the frame color; the sky disk painted next covers the part
            // inside the horizon.
            gr.fillRect(0, 0, screenWidth, screenHeight);
            
            // Draw sky.
            gr.setColor(skyColor);
            // Bounding box of the horizon circle: radius 90 degrees of zenith distance, centred on
            // the zenith at the origin.
            gr.fillArc(toScreenX(-FixedPoint.DEGREES_90), toScreenY(FixedPoint.DEGREES_90),
                    FixedPoint.toInt(180L * scaleX), -FixedPoint.toInt(180L * scaleY),
                    0, 360);
            gr.setColor(axisColor);
            gr.drawArc(toScreenX(-FixedPoint.DEGREES_90), toScreenY(FixedPoint.DEGREES_90), 
                    FixedPoint.toInt(180L * scaleX), -FixedPoint.toInt(180L * scaleY),
                    0, 360);
            
            // Draw circles 30 and 60 degrees from the zenith.
            gr.drawArc(toScreenX(-FixedPoint.DEGREES_30), toScreenY(FixedPoint.DEGREES_30), 
                    FixedPoint.toInt(60L * scaleX), -FixedPoint.toInt(60L * scaleY),
                    0, 360);
            // Zenith distance 60 degrees, which is altitude 30.
            gr.drawArc(toScreenX(-FixedPoint.DEGREES_60), toScreenY(FixedPoint.DEGREES_60), 
                    FixedPoint.toInt(120L * scaleX), -FixedPoint.toInt(120L * scaleY),
                    0, 360);
       
            // Draw letter headings for E, W, N, and S directions.
            gr.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
                    Font.SIZE_MEDIUM));
            
            labelColor = axisColor;
            setTrailColor(0, axisColor);
            setProjectedPosition(eastPoint);
            drawTrail(gr, 0, projectedX, projectedY);
            gr.setColor(labelColor);
            // Labels are anchored at their bottom edge on the projected horizon point.
            gr.drawString("E", toScreenX(projectedX), toScreenY(projectedY),
                    Graphics.BOTTOM | Graphics.HCENTER);
            
            setProjectedPosition(westPoint);
            drawTrail(gr, 0, projectedX, projectedY);
            gr.setColor(labelColor);
            gr.drawString("W", toScreenX(projectedX), toScreenY(projectedY),
                    Graphics.BOTTOM | Graphics.HCENTER);
            
            setProjectedPosition(eastPoint);
            drawTrail(gr, 0, projectedX, projectedY);
            setTrailColor(0, axisColor);
            setProjectedPosition(southPoint);
            drawTrail(gr, 0, projectedX, projectedY);
            gr.setColor(labelColor);
            gr.drawString("S", toScreenX(projectedX), toScreenY(projectedY),
                    Graphics.BOTTOM | Graphics.HCENTER);
            
            setProjectedPosition(northPoint);
            drawTrail(gr, 0, projectedX, projectedY);        
            gr.setColor(labelColor);
            gr.drawString("N", toScreenX(projectedX), toScreenY(projectedY),
                    Graphics.BOTTOM | Graphics.HCENTER);        
            setProjectedPosition(southPoint);
            drawTrail(gr, 0, projectedX, projectedY);

            // Draw the bodies for the current time and location.
            siderealTime = ephemeris.getSiderealTime();
            // plotBody reads siderealTime and location, so both are refreshed before drawBodies.
            location = ephemeris.getLocation();
            drawBodies(gr);
            
            // Draw the frame again over the positioned elements.
            drawFrame(gr);
        }
  
        // Runs whether or not beginPaint returned a graphics context.
        endPaint(graphics);
    }

    /**
     * Sets the position where a dot should be drawn for an
     * object at the given horizontal coordinates.
     * 
     * @param celestialCoord  the azimuth and altitude of an object
     */
    protected void setProjectedPosition(HorizontalPosition celestialCoord) {
        // Radius is the zenith distance: altitude 90 maps to the origin, and altitude 0 maps to
        // radius 90 on the horizon circle.
        final long zenithDistance = FixedPoint.DEGREES_90 - celestialCoord.getAltitude();
        final long angle = FixedPoint.toRadians(FixedPoint.normalizeAngle(celestialCoord.getAzimuth() + azimuthOffset));
        // For example, with offset 0, a body at azimuth 90 gives an angle of 90 degrees, so x = 0
        // and y is the zenith distance.
        projectedX = FixedPoint.mul(zenithDistance, -FixedPoint.cos(angle));
        projectedY = FixedPoint.mul(zenithDistance, FixedPoint.sin(angle));
    }
    
    /**
     * Sets the projected position for the given solar system object.
     * 
     * @param body  the Sun, a planet or the Moon
     */
    protected void plotBody(final Body body) {
        scratchPoint.calculate(body, location, siderealTime);
        setProjectedPosition(scratchPoint);
    }

    /**
     * Handles a key press to change our viewing direction.
     * 
     * @param keyCode  the key pressed
     */
    protected void keyPressed(int keyCode) {
        final int gameAction = getGameAction(keyCode);
        switch (gameAction) {
        // Vertical keys change altitude in 15-degree steps, clamped by setAltitude; horizontal
        // keys turn 45 degrees.
        case UP: setAltitude(altitude + 15); break;
        case RIGHT:  setAzimuth(azimuth + 45); break;
        case DOWN:  setAltitude(altitude - 15); break;
        case LEFT:  setAzimuth(azimuth - 45); break;
        default: super.keyPressed(keyCode);
        }
    }
}
