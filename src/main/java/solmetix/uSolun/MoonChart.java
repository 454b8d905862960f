/*
 * Full-view moon phase screen: it reuses ChartScreen.drawDisc for the shading and overrides
 * drawOutline to trace surface features from a table of polylines laid out on a 144 unit disc. A
 * southern flag, kept in settings and toggled by the Invert moon command, turns the features by
 * half a turn and swaps the shadow side. GAME_D leaves the screen.
 */
package solmetix.uSolun;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import solmetix.flu.ui.FluApp;

/**
 * MoonChart displays the current moon phase.
 */
public final class MoonChart
        extends ChartScreen {
    /**
     * Stored under settings keys 1/1 and passed as drawDisc's mirror argument, so it also reaches
     * drawOutline.
     */
    private boolean southern;
    /**
     * Feature line colour; in this code only drawOutline uses it.
     */
    protected int moonColor;
    // Outlines drawn on the moon, on a 144 unit wide disc
    private static final int[][][] moonOutline = {
      { { 56, 58, 59, 59, 58, 56, 55, 55, }, { 19, 19, 20, 22, 23, 23, 22, 20, }, },
      { { 116, 119, 124, 126, 128, 124, 120, }, { 105, 108, 109, 104, 96, 90, 94, }, },
      { { 2,9,16,25,27,23,27,33,40,45,39,37,33,36,39,47,50,55,62,58,61,56,56,54,
          60,64,66,56,56,53,50,45,36,34,33,32,25,20,27,30,35,38,42,45,51,52,50,
          43,50,53,57,63,75,76,72,70,72,63,59,59,52,48,56,53,58,66,72,80,84,90,88,
          84, 86,90,99,92,100,103,114,111,111,108,104,106,112,117,114,114,121,123,125,
          123, 131,133,133,129,135,132,128,120,117,117,106,108,104,97,98,91,92,96,101,
          96,88,89,91,81,72,63,63,59,54,45,35,32,24,22,24,28,40,46,54,63,72,73,80,83,
          79,72,68,63,63,63,54,45,36,27, },
          {63,54,49,49,45,43,34,29,29,33,42,38,45,46,42,36,38,37,38,43,47,54,63,67,
              71,70,72,78,81,84,88,90,88,87,85,75,79,73,63,57,56,60,61,54,52,63,
              68,72,75,84,85,84,85,90,94,102,108,108,112,104,106,100,96,94,92,98,
              94,95,92,94,90,88,81,74,72,66,62,50,50,56,63,69,72,80,78,82,74,70,
              63,63,61,54,54,63,70,70,73,84,83,88,92,101,99,106,106,99,108,111,116,114,
              117,123,121,130,132,136,136,136,132,128,127,126,124,121,117,111,108,
              117,120,124,126,124,117,121,120,123,130,131,130,132,136,135,132,131,128,
              126, } },
      { { 27, 17, 12, 7, 3, 1, 0, 1, 2, },
        { 126, 118, 110, 101, 90, 81, 72, 65, 63, }, }, };

    /**
     * Runs after ChartScreen's constructor has applied initColors, so these assignments replace
     * that palette and the moon is always drawn light on black whatever the display's colour
     * count. shadowColor equals the background, so the dark part blends into the screen.
     */
    public MoonChart(FluApp app,
                     Ephemeris astro) {
        super(app,
              astro,
              "Moon",
              false);
        symbolColor = 0x00ffff00;
        sunColor = 0x00ffffff;
        moonColor = 0x00aaaaaa;
        backgroundColor = 0;
        foregroundColor = 0x00ffffff;
        shadowColor = backgroundColor;
        mirrored = false;
        this.southern = app.getSettings().getBoolean((byte) 1,
                                                     (byte) 1,
                                                     false);
        addCommand(new Command("Invert moon",
                               Command.SCREEN,
                               4));
    }

    /**
     * Scales each table point by permille = diameter * 1000 / 144 and shifts it so table point
     * (72, 72) lands at the centre, with table y growing upward. For diameter 100, permille is 694
     * and offset 49, so point (56, 19) maps to (cx - 11, cy + 36). A sign of -1 turns every point
     * half a turn about the centre.
     */
    protected void drawOutline(Graphics g,
                               int cx,
                               int cy,
                               int diameter,
                               boolean southern) {
        int prevx = -1;
        int prevy = -1;
        int outlineCount = moonOutline.length;
        int shapeLength;
        int vertex;
        int x;
        int y;
        int permille = diameter * 1000 / 144;
        int sign = southern ? -1 : 1;
        int offset = 72 * permille / 1000;
        g.setColor(moonColor);
        for (int i = 0; i < outlineCount; i++) {
            shapeLength = moonOutline[i][0].length;
            vertex = 0;
            // Reset for each shape, so its first vertex only sets the start point and separate
            // shapes are never joined.
            prevx = -1;
            prevy = -1;
            while (vertex < shapeLength) {
                x = cx + sign * (moonOutline[i][0][vertex] * permille / 1000 -
                                 offset);
                y = cy + sign * (offset -
                                 moonOutline[i][1][vertex] * permille / 1000);
                if (prevx >= 0) {
                    g.drawLine(prevx,
                               prevy,
                               x,
                               y);
                }
                prevx = x;
                prevy = y;
                vertex++;
            }
        }
    }

    public boolean isSouthern() {
        return southern;
    }

    public void paint(Graphics g) {
        updateSize();
        clearBackground(g);
        // Eighty percent of the shorter side minus a 5 pixel margin, never below zero: a 176 by
        // 208 screen gives 140 - 5 = 135.
        int diameter = Math.min(screenWidth,
                                screenHeight) * 8 / 10;
        diameter -= 5;
        diameter = Math.max(0,
                            diameter);
        drawDisc(g,
                 centerX,
                 centerY,
                 diameter,
                 southern);
        g.setColor(foregroundColor);
        g.drawString(southern ? "South" : "North",
                     2,
                     screenHeight - 2,
                     Graphics.BOTTOM |
                     Graphics.LEFT);
    }

    /**
     * Persists the choice before redrawing, so the next MoonChart starts in the same orientation.
     */
    public void setSouthern(boolean southern) {
        this.southern = southern;
        app.getSettings().setBoolean((byte) 1,
                                     (byte) 1,
                                     southern);
        redraw();
    }

    public void commandAction(Command c,
                              Displayable d) {
        if (c.getLabel().equals("Invert moon")) {
            setSouthern(!this.isSouthern());
        } else {
            super.commandAction(c,
                                d);
        }
    }

    protected void keyPressed(int code) {
        // GAME_D returns to the previous screen; other keys keep the ChartScreen time controls.
        if (getGameAction(code) == GAME_D) {
            app.goBack();
        } else {
            super.keyPressed(code);
        }
    }
}
