/*
 * Base for entry forms pushed on the app's screen stack. The form handles its own OK and Cancel
 * commands, and both pop it again through goBack; OK does so only after isValid has passed and
 * save has run.
 */
package solmetix.flu.ui;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * FluForm is a form shown over the current screen. OK checks the entries with
 * isValid, keeps them with save and goes back; Cancel goes back unchanged.
 */
public abstract class FluForm
        extends Form
        implements CommandListener {
    protected FluApp app;
    private boolean cancelable = true;
    /**
     * Non-null once addCommands has run, which showForm uses to tell whether commands exist.
     */
    private Command okCommand;
    private Command cancelCommand;

    protected FluForm(FluApp app,
                      String title) {
        super(title);
        this.app = app;
        setCommandListener(this);
    }

    /**
     * Adds OK, and Cancel when cancel is true and the form is cancelable.
     */
    protected void addCommands(boolean cancel) {
        okCommand = new Command("OK",
                                Command.OK,
                                1);
        addCommand(okCommand);
        // setCancelable has an effect only when it is called before the commands are added.
        if (cancel && cancelable) {
            cancelCommand = new Command("Cancel",
                                        Command.CANCEL,
                                        2);
            addCommand(cancelCommand);
        }
    }

    public void setCancelable(boolean cancelable) {
        this.cancelable = cancelable;
    }

    /**
     * Shows the form over the current screen, with OK and, if it is cancelable, Cancel when no
     * commands were added.
     */
    public void showForm() {
        if (okCommand == null) {
            // A subclass that called addCommands(false) beforehand keeps its OK-only set.
            addCommands(true);
        }
        app.showScreen(this);
    }

    /**
     * Shows the message over the form, which stays open.
     */
    public void showError(String message) {
        Alert alert = new Alert(getTitle(),
                                message,
                                null,
                                AlertType.ERROR);
        // FOREVER makes the user dismiss the error, after which the form is shown again.
        alert.setTimeout(Alert.FOREVER);
        app.showAlert(alert);
    }

    /**
     * Checks the entries before save; true by default.
     */
    public boolean isValid() {
        return true;
    }

    /**
     * Keeps the entries; nothing by default.
     */
    public void save() {
    }

    public void commandAction(Command c,
                              Displayable d) {
        if (c == okCommand) {
            // When isValid returns false, the form stays on screen; an override can call showError
            // to say why.
            if (isValid()) {
                save();
                app.goBack();
            }
        } else if (c == cancelCommand) {
            // Cancel returns without calling save.
            app.goBack();
        }
    }
}
