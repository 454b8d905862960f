package solmetix.uSolun;

import javax.microedition.lcdui.Graphics;

import solmetix.flu.ui.FluApp;
import solmetix.flu.util.FixedPoint;

/**
 * TrackChart is a coordinate grid on which objects are plotted as trails and
 * markers.
 */
abstract class TrackChart
        extends ChartScreen {
    /**
     * Whether each trail's last point lay near the plot area.
     */
    public boolean[] visible = new boolean[16];
    /**
     * Screen position of each trail's previous point. There are 16 trails, indexed 0 to 15.
     */
    public int[] lastX = new int[16];
    public int[] lastY = new int[16];
    public int[] trailColor = new int[16];
    protected int guideColor = 0x00aaaaaa;
    protected int secondaryColor = 0x00555555;
    protected int axisColor = 0x00555555;
    protected int markerColor = foregroundColor;
    /**
     * Bounds on plot height divided by width, in fixed point. updateSize shrinks one side to stay
     * within them.
     */
    protected long minRatio = 0;
    protected long maxRatio = 0xffffffffffL;
    /**
     * updateSize maps panX to the left edge, targetX to the right edge, targetY to the top and
     * panY to the bottom.
     */
    protected long panX = 0;
    protected long panY = 0;
    protected long targetX = FixedPoint.ONE;
    protected long targetY = FixedPoint.ONE;
    // Margin around grid
    protected int margin = 0;
    // Wrap-around flags
    protected boolean wrapX = false;
    protected boolean wrapY = false;
    // Whether the wrap range follows the pan range
    protected boolean followX = true;
    protected boolean followY = true;
    protected long startX = 0;
    protected long startY = 0;
    protected long endX = FixedPoint.ONE;
    protected long endY = FixedPoint.ONE;
    protected int plotLeft;
    protected int plotTop;
    protected int plotWidth;
    protected int plotHeight;
    protected int wrapWidth;
    protected int wrapHeight;
    protected int plotRight;
    protected int plotBottom;
    protected long scaleX;
    protected long scaleY;
    protected int originX;
    protected int originY;
    protected long deltaX;
    protected long deltaY;

    protected TrackChart(FluApp app,
                         Ephemeris astro,
                         String label,
                         boolean fullScreen) {
        super(app,
              astro,
              label,
              fullScreen);
    }

    /**
     * Recalculates the plot area and the scaling from pan to screen space.
     */
    protected void updateSize() {
        super.updateSize();
        // Recalculate plot area
        plotWidth = Math.max(screenWidth - margin * 2 - 1,
                             0);
        plotHeight = Math.max(screenHeight - margin * 2 - 1,
                              0);
        long thisRatio = FixedPoint.ratio(plotHeight,
                                          plotWidth);
        // A plot that is too tall loses height; one that is too wide loses width.
        if (thisRatio > maxRatio) {
            plotHeight = FixedPoint.toInt(maxRatio *
                                          plotWidth);
        } else if (thisRatio < minRatio) {
            plotWidth = FixedPoint.toInt(FixedPoint.div(FixedPoint.toFixed(plotHeight),
                                                        minRatio));
        }
        // Centres the plot. A 176-pixel-wide screen with no margin gives plotWidth 175, centerX 88
        // and plotLeft 0.
        plotLeft = (centerX * 2 -
                    plotWidth - 1) / 2;
        plotTop = (centerY * 2 -
                   plotHeight - 1) / 2;
        plotRight = plotLeft + plotWidth;
        plotBottom = plotTop + plotHeight;
        // Calculate scaling
        deltaX = targetX - panX;
        deltaY = targetY - panY;
        scaleX = FixedPoint.div(FixedPoint.toFixed(plotWidth),
                                deltaX);
        // Screen Y grows downwards, so the Y scale is negative.
        scaleY = -FixedPoint.div(FixedPoint.toFixed(plotHeight),
                                 deltaY);
        // Wrap-around extents in screen space
        if (followX) {
            startX = panX;
            endX = targetX;
        }
        // Wrap extent in pixels. When the range runs downwards and the scale is negative, as in
        // EclipticChart, the product is still positive.
        wrapWidth = FixedPoint.toInt(FixedPoint.mul(endX - startX,
                                                    scaleX));
        if (followY) {
            startY = panY;
            endY = targetY;
        }
        wrapHeight = -FixedPoint.toInt(FixedPoint.mul(endY - startY,
                                                      scaleY));
        // Origin is screen space coordinates with
        // respect to (0, 0 ).
        originX = plotLeft -
                  FixedPoint.toInt(FixedPoint.mul(panX,
                                                  scaleX));
        originY = plotTop -
                  FixedPoint.toInt(FixedPoint.mul(targetY,
                                                  scaleY));

    }

    /**
     * Origin is screen space coordinates with respect to (0, 0 ).
     *
     * @param g
     */
    protected final void drawAxes(Graphics g) {
        g.setColor(axisColor);
        g.drawLine(originX,
                   plotTop,
                   originX,
                   plotTop + plotHeight);
        g.drawLine(plotLeft,
                   originY,
                   plotLeft + plotWidth,
                   originY);
    }

    protected final void drawFrame(Graphics g) {
        g.setColor(this.frameColor);
        g.drawRect(plotLeft,
                   plotTop,
                   plotWidth,
                   plotHeight);
    }

    /**
     * Draws a vertical guide line. Guides the observer, not part of data.
     *
     * @param g
     * @param x
     */
    protected final void drawVerticalLine(Graphics g,
                                          long x) {
        int screenX = toScreenX(x);
        g.setColor(guideColor);
        g.drawLine(screenX,
                   plotTop,
                   screenX,
                   plotTop + plotHeight);
    }

    /**
     * Draws a horizontal guide line. Guides the observer, not part of data.
     *
     * @param g
     * @param y
     */
    protected final void drawHorizontalLine(Graphics g,
                                            long y) {
        int screenY = toScreenY(y);
        g.setColor(guideColor);
        g.drawLine(plotLeft,
                   screenY,
                   plotLeft + plotWidth,
                   screenY);
    }

    /**
     * Draws tracking data as a trail.
     *
     * @param g
     * @param index
     * @param x
     * @param y
     */
    protected final void drawTrail(Graphics g,
                                   int index,
                                   long x,
                                   long y) {
        int screenX = toScreenX(x);
        int screenY = toScreenY(y);
        boolean wraparoundX;
        boolean wraparoundY;
        // Only join to a previous point that lay near the plot area
        if (visible[index]) {
            g.setColor(trailColor[index]);
            // A jump of more than half the wrap extent is a wrap-around.
            wraparoundX = wrapX && Math.abs(lastX[index] - screenX) >
                          wrapWidth / 2;
            wraparoundY = wrapY && Math.abs(lastY[index] - screenY) >
                          wrapHeight / 2;
            // The trail is drawn to a copy of the new point shifted by one extent, then continues
            // from a copy of the old point shifted the other way. This way the trail leaves one
            // edge and re-enters at the other.
            if (wraparoundX || wraparoundY) {
                int firstX = screenX;
                int secondX = lastX[index];
                int firstY = screenY;
                int secondY = lastY[index];
                if (wraparoundX) {
                    if (screenX > lastX[index]) {
                        firstX = screenX - wrapWidth;
                        secondX = lastX[index] + wrapWidth;
                    } else {
                        firstX = screenX + wrapWidth;
                        secondX = lastX[index] - wrapWidth;
                    }
                }
                if (wraparoundY) {
                    if (screenY > lastY[index]) {
                        firstY = screenY - wrapHeight;
                        secondY = lastY[index] + wrapHeight;
                    } else {
                        firstY = screenY + wrapHeight;
                        secondY = lastY[index] - wrapHeight;
                    }
                }
                g.drawLine(lastX[index],
                           lastY[index],
                           firstX,
                           firstY);
                lastX[index] = secondX;
                lastY[index] = secondY;
            }
            g.drawLine(lastX[index],
                       lastY[index],
                       screenX,
                       screenY);
        }
        // A point counts as near if it lies within 50 pixels of the plot rectangle. The next call
        // joins to it only when this is true.
        visible[index] = (
          (screenX - plotLeft) > -50 & (screenY - plotTop) > -50 &
          (screenX - plotRight) < 50 & (screenY - plotBottom) < 50);
        // Stored even when the point is not near, so the next check measures from it.
        lastX[index] = screenX;
        lastY[index] = screenY;
    }

    /**
     * Draws tracking data as a marker.
     *
     * @param g
     * @param x
     * @param y
     */
    protected final void drawMarker(Graphics g,
                                    long x,
                                    long y) {
        int screenX = toScreenX(x);
        int screenY = toScreenY(y);
        g.setColor(markerColor);
        // A 5x5 block with background-coloured rings at 3x3 and 7x7 keeps the marker apart from
        // the trails.
        g.fillRect(screenX - 2,
                   screenY - 2,
                   5,
                   5);
        g.setColor(backgroundColor);
        g.drawRect(screenX - 1,
                   screenY - 1,
                   2,
                   2);
        g.drawRect(screenX - 3,
                   screenY - 3,
                   6,
                   6);
    }

    protected final void setTrailColor(int index,
                                       int color) {
        // Clears the join so the next point starts a new trail instead of linking to one drawn in
        // the old colour.
        visible[index] = false;
        trailColor[index] = color;
    }

    protected int toScreenX(long x) {
        if (wrapX) {
            // Wrap into the range of the track
            x = FixedPoint.wrap(x,
                                startX,
                                endX);
        }
        return originX +
          FixedPoint.roundToInt(FixedPoint.mul(x,
                                               scaleX));
    }

    protected int toScreenY(long y) {
        if (wrapY) {
            // Wrap into the range of the track
            y = FixedPoint.wrap(y,
                                startY,
                                endY);
        }
        return originY +
          FixedPoint.roundToInt(FixedPoint.mul(y,
                                               scaleY));
    }
}
