package solmetix.uSolun;

import javax.microedition.lcdui.ChoiceGroup;

import solmetix.flu.ui.FluApp;
import solmetix.flu.ui.FluForm;

/**
 * This form displays choices of which celestial objects are displayed 
 * on the current map. 
 */
public final class ChartSetupForm extends FluForm
    implements Runnable {
    
    /** The chart whose options are changed. */
    private ChartCanvas view;

    /** Choice group for the chart type (Horizon, Zenith or Ecliptic). */
    private ChoiceGroup viewTypeGroup;

    /** Choice group for the various chart items that can be changed. */
    private ChoiceGroup setupGroup;
    
    /** Directional control of the Horizon chart (Horizon chart only). */
    private ChoiceGroup directionGroup;

    /**
     * Create the form for displaying and editing the chart options.
     * 
     * @param application  the main application
     * @param view         the current chart
     */
    public ChartSetupForm(final FluApp application, final ChartCanvas view) {
        super(application, "Chart setup");

        this.view = view;

        // Chart type selector for the current map.
        viewTypeGroup = new ChoiceGroup("View type", ChoiceGroup.EXCLUSIVE,
                new String[] {"Horizon", "Zenith", "Ecliptic"}, null);
        // Index order must match the labels array; run passes the selected index straight to
        // setView. Any chart that is neither Horizon nor Zenith is shown as Ecliptic.
        if (view instanceof HorizonChart) {
            viewTypeGroup.setSelectedIndex(0, true);
        } else if (view instanceof ZenithChart) {
            viewTypeGroup.setSelectedIndex(1, true);
        } else {
            viewTypeGroup.setSelectedIndex(2, true);
        }
        append(viewTypeGroup);
        
        setupGroup = new ChoiceGroup("Chart setup", ChoiceGroup.MULTIPLE, new String[] {
                "Planets",
                "Const. labels",
                "Const. lines",                
                "Ecliptic",
                "Celestial equator",
                "Tropics",
                "Dark background",
                "Magnify"
        }, null);
        
        // Initial values should match the chart's current options.
        setupGroup.setSelectedFlags(new boolean[] {
                this.view.isPlanetsVisible(),
                this.view.isConstellationLabelsVisible(),
                this.view.isConstellationLinesVisible(),                
                this.view.isEclipticVisible(),
                this.view.isEquatorVisible(),
                this.view.isTropicsVisible(),
                this.view.isDarkBackground(),
                this.view.isMagnified()
        });
        append(setupGroup);

        if (view instanceof HorizonChart) {            
            directionGroup =
                    new ChoiceGroup("Direction control", ChoiceGroup.EXCLUSIVE,
                            new String[] {"Relative", "Direct"}, null);
            
            // The stored mode is used directly as the index: 0 is Relative, 1 is Direct. Any other
            // value makes setSelectedIndex throw IndexOutOfBoundsException.
            directionGroup.setSelectedIndex(
                    ((HorizonChart) this.view).getDirectionMode(), true);
            append(directionGroup);
        }
        
        addCommands(true);
        showForm();
    }
    
    /**
     * Sets the individual chart options settings when the Save item is chosen.
     */
    public void save() {
        if (setupGroup != null) {
            // Save the chart options.
            view.setPlanetsVisible(setupGroup.isSelected(0));            
            view.setConstellationLabelsVisible(setupGroup.isSelected(1));
            view.setConstellationLinesVisible(setupGroup.isSelected(2));
            view.setEclipticVisible(setupGroup.isSelected(3));
            view.setEquatorVisible(setupGroup.isSelected(4));
            view.setTropicsVisible(setupGroup.isSelected(5));
            view.setDarkBackground(setupGroup.isSelected(6));
            view.setMagnified(setupGroup.isSelected(7));
        }
        // directionGroup is created only when the view is a HorizonChart, which the cast relies
        // on.
        if (directionGroup != null) {
            ((HorizonChart) view).setDirectionMode(directionGroup.getSelectedIndex());
        }
        
        // Let the chart type change asynchronously.
        if (viewTypeGroup != null) {
            // Deferred through callSerially, so run performs the view switch later on the event
            // thread, after save has returned.
            app.getDisplay().callSerially(this);
        }
    }
    
    /**
     * Change to the selected map type.
     */
    public final void run() {
        // The application is expected to be a USolun.
        ((USolun) app).setView(viewTypeGroup.getSelectedIndex());
    }
}
