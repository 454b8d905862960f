package solmetix.uSolun;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import solmetix.flu.ui.FluApp;
import solmetix.flu.util.FixedPoint;

/**
 * EclipticChart plots the bodies on a grid that is turned in steps of 45
 * degrees by the direction keys.
 */
public final class EclipticChart
        extends ChartCanvas {
    private long time;
    private int heading;

    public EclipticChart(FluApp app,
                         Ephemeris astro) {
        super(app,
              astro,
              "Ecliptic chart",
              true);
        setBuffered(true);
        // Vertical range of -45 to 45 degrees
        panY = -FixedPoint.toFixed(45);
        targetY = FixedPoint.toFixed(45);
        // X wraps over a full turn. followX is false so paint can set startX and endX itself.
        wrapX = true;
        // Wrap range is set in paint
        this.followX = false;
        // The heading is restored from settings group 4, key 1, with a default of 0.
        setHeading(app.getSettings().getInt(
          (byte) 4,
          (byte) 1,
          0));
    }

    /**
     * Magnified charts show a quarter turn; others show half a turn.
     */
    private int getSpan() {
        return isMagnified() ? 90 : 180;

    }

    public void paint(Graphics g) {
        Graphics backBuffer = beginPaint(g,
                                    "/images/usolun.png");
        // When beginPaint gives no buffer, nothing is drawn but endPaint still runs.
        if (backBuffer != null) {
            // Left edge lies half a span past the heading.
            panX = FixedPoint.toFixed(modulo(heading + getSpan() / 2,
                360));
            targetX = panX -
              FixedPoint.toFixed(getSpan());
            startX = panX;
            endX = startX -
              FixedPoint.FULL_CIRCLE;
            // Must run after pan, target, start and end are set, because it computes the scales
            // and wrapWidth from them.
            updateSize();
            // Clear screen and reset
            clearBackground(backBuffer);
            // Guides sit at each quarter turn. The labels below count six per quarter turn.
            drawVerticalLine(backBuffer,
                             0);
            drawVerticalLine(backBuffer,
                             FixedPoint.DEGREES_90);
            drawVerticalLine(backBuffer,
                             FixedPoint.DEGREES_180);
            drawVerticalLine(backBuffer,
                             FixedPoint.DEGREES_270);
            drawHorizontalLine(backBuffer,
                               FixedPoint.DEGREES_30);
            drawHorizontalLine(backBuffer,
                               -FixedPoint.DEGREES_30);
            drawAxes(backBuffer);
            drawFrame(backBuffer);
            // Draw labels for vertical lines
            foregroundColor = axisColor;
            backBuffer.setColor(foregroundColor);
            backBuffer.setFont(Font.getFont(Font.FACE_PROPORTIONAL,
                                              Font.STYLE_BOLD,
                                              Font.SIZE_MEDIUM));
            backBuffer.drawString("0",
                                  toScreenX(0),
                                  toScreenY(0),
                                  Graphics.BASELINE |
                                  Graphics.HCENTER);
            backBuffer.drawString("6",
                                  toScreenX(FixedPoint.DEGREES_90),
                                  toScreenY(0),
                                  Graphics.BASELINE |
                                  Graphics.HCENTER);
            backBuffer.drawString("12",
                                  toScreenX(FixedPoint.DEGREES_180),
                                  toScreenY(0),
                                  Graphics.BASELINE |
                                  Graphics.HCENTER);
            backBuffer.drawString("18",
                                  toScreenX(FixedPoint.DEGREES_270),
                                  toScreenY(0),
                                  Graphics.BASELINE |
                                  Graphics.HCENTER);
            this.time = ephemeris.getTime();
            // Put bodies on grid.
            drawBodies(backBuffer);
            // Redraw the frame over the bodies
            drawFrame(backBuffer);
        }
        endPaint(g);
    }

    public void setHeading(int heading) {
        // Normalised to one turn, saved, and redrawn on every change.
        this.heading = modulo(heading,
                                 360);
        app.getSettings().setInt((byte) 4,
                                 (byte) 1,
                                 this.heading);
        redraw();
    }

    protected void keyPressed(int code) {
        int action = getGameAction(code);
        // UP and RIGHT turn the grid back 45 degrees; LEFT and DOWN turn it forward.
        if (action == UP ||
            action == RIGHT) {
            setHeading(heading -
                                    45);
        } else if (action == LEFT ||
                   action == DOWN) {
            setHeading(heading +
                                    45);
        } else {
            super.keyPressed(code);
        }
    }
}
