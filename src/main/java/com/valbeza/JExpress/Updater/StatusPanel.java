package com.valbeza.JExpress.Updater;

import com.valbeza.io.Log;
import com.valbeza.ui.WizardPanel;
import com.valbeza.util.PropertyList;

import java.awt.GridLayout;

import javax.swing.JLabel;
import javax.swing.JProgressBar;

/**
 * Base of the updater's panels: the status labels and progress bars that the
 * updater reports through, laid out on the panel.
 */
public class StatusPanel extends WizardPanel {

    // Instance fields

    protected JLabel action = new JLabel(" ");
    protected JLabel hostLabel = new JLabel(" ");
    protected JLabel status = new JLabel(" ");
    protected JProgressBar summaryProgressBar = new JProgressBar();
    protected JLabel fileStatus = new JLabel(" ");
    protected JProgressBar fileProgressBar = new JProgressBar();
    /**
     * UpdateFilesPanel sets this on its first activation, so that coming back to the panel does
     * not start the work a second time.
     */
    protected boolean panelActivated = false;
    PropertyList properties;

    // Methods

    protected PropertyList getPropertyList() {
        return properties;
    }

    /*
     * Constructor.
     */
    public StatusPanel(PropertyList properties, Log errorLog) {
        this.properties = properties;
        // Six rows, one for each label or bar added below. The order of the adds is their order on
        // screen, from top to bottom.
        setLayout(new GridLayout(6, 1));
        add(action);
        add(hostLabel);
        add(status);
        add(summaryProgressBar);
        add(fileStatus);
        add(fileProgressBar);
    }
}
