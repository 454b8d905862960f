/*
 * Supplies the commands and paint helpers that canvases share. The constructor picks Back or Exit
 * and makes the canvas its own listener, and commandAction sends these commands to the app's
 * goBack or exit. A subclass's paint calls beginPaint and draws nothing when it gets null;
 * otherwise it draws on the Graphics it gets, then passes the Graphics it was given to endPaint.
 */
package solmetix.flu.ui;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * FluCanvas is a canvas of a FluApp. A top-level canvas has Exit, which ends
 * the program; one shown over another screen has Back. Painting goes through
 * beginPaint and endPaint, which may draw through an off-screen buffer.
 */
public abstract class FluCanvas
        extends Canvas
        implements CommandListener {
    protected FluApp app;
    /**
     * Colors are 0xRRGGBB: a white background and a black foreground by default.
     */
    protected int backgroundColor = 0x00ffffff;
    protected int foregroundColor = 0;
    private Command exitCommand;
    private Command backCommand;
    private boolean buffered;
    /**
     * Allocated on the first buffered paint, and again whenever the canvas size changes.
     */
    private Image buffer;
    /**
     * False until the first paint, which shows the image instead of the picture.
     */
    private boolean painted;

    /**
     * @param app         the application
     * @param back        true for Back, false for Exit
     * @param fullScreen  true to use the whole screen but the soft keys, with no title
     * @param title       the title
     */
    protected FluCanvas(FluApp app,
                        boolean back,
                        boolean fullScreen,
                        String title) {
        this.app = app;
        // A full-screen canvas leaves out the title, not the soft keys, which carry its commands.
        if (!fullScreen) {
            setTitle(title);
        }
        if (back) {
            backCommand = new Command("Back",
                                      Command.BACK,
                                      1);
            addCommand(backCommand);
        } else {
            exitCommand = new Command("Exit",
                                      Command.EXIT,
                                      1);
            addCommand(exitCommand);
        }
        setCommandListener(this);
    }

    /**
     * Asks for the canvas to be painted again.
     */
    public void redraw() {
        repaint();
    }

    /**
     * Draws through an off-screen buffer, so that a picture is shown only once it is whole.
     */
    protected void setBuffered(boolean buffered) {
        this.buffered = buffered;
    }

    /**
     * A canvas that is drawn again as it turns is buffered unless the device buffers it already.
     */
    protected void setAnimated(boolean animated) {
        // A device that already double-buffers gets no second buffer, which would only add a copy
        // on each paint.
        setBuffered(animated && !isDoubleBuffered());
    }

    /**
     * Starts a paint. The first paint shows the image on the background and gives null, and the
     * picture follows in the next paint; later ones give the Graphics to draw on.
     */
    protected Graphics beginPaint(Graphics g,
                                  String imagePath) {
        if (!painted) {
            // Set before drawing, so the paint requested below takes the normal path.
            painted = true;
            g.setColor(backgroundColor);
            g.fillRect(0,
                       0,
                       getWidth(),
                       getHeight());
            // A missing or unreadable image leaves just the background, and the paint still goes
            // on.
            try {
                g.drawImage(Image.createImage(imagePath),
                            getWidth() / 2,
                            getHeight() / 2,
                            Graphics.HCENTER | Graphics.VCENTER);
            } catch (IOException e) {
            }
            // Without this request the picture would wait for some other repaint.
            redraw();
            return null;
        }
        if (!buffered) {
            return g;
        }
        // When the size changes, the old buffer and its contents are discarded.
        if (buffer == null || buffer.getWidth() != getWidth() ||
            buffer.getHeight() != getHeight()) {
            buffer = Image.createImage(getWidth(),
                                       getHeight());
        }
        return buffer.getGraphics();
    }

    /**
     * Ends a paint, showing the buffer when there is one in use.
     */
    protected void endPaint(Graphics g) {
        // g must be the Graphics given to paint, not the buffer's, or the buffer would be drawn
        // onto itself; the null check covers a paint that ended without a buffered beginPaint.
        if (buffered && buffer != null) {
            g.drawImage(buffer,
                        0,
                        0,
                        Graphics.TOP | Graphics.LEFT);
        }
    }

    public void commandAction(Command c,
                              Displayable d) {
        // Other commands are ignored here, so a subclass handles its own and passes the rest to
        // this method.
        if (c == exitCommand) {
            app.exit();
        } else if (c == backCommand) {
            app.goBack();
        }
    }
}
