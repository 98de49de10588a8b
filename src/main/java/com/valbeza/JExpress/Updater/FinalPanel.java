/*
 * Last updater panel. Each activation starts a thread that points the updater's progress output at
 * this panel, decides from the property list and the updater whether to enable the Next button,
 * and calls finishUpdate. isOk applies a pending self-update of the updater when newUpdater is
 * true.
 */
package com.valbeza.JExpress.Updater;

import com.valbeza.io.Log;
import com.valbeza.util.PropertyList;

public class FinalPanel extends StatusPanel implements UpdatePropertyNames,
        Runnable {

    // Instance fields

    boolean filesUpdatedOk;
    /**
     * Value of programClass, with an empty string normalized to null.
     */
    String programClass;

    // Methods

    public String getName() {
        return "FinalPanel";
    }

    public void setActive(boolean isActive) {
        if (isActive) {
            new Thread(this).start();
        }
    }

    public boolean isOk() {
        boolean updatedSelf = getPropertyList().getBooleanProperty("newUpdater", false);
        if (updatedSelf) {
            JExpressUpdater.getUpdater().updateUpdater();
        }

        // Always accepts, whether or not a self-update ran.
        return true;
    }

    /*
     * Finishes the update on a background thread.
     */
    public void run() {
        CustomUpdater.log("FinalPanel active ");
        JExpressUpdater.getUpdater().setStatusPanel(status, summaryProgressBar);
        JExpressUpdater.getUpdater().setFilePanel(fileStatus, fileProgressBar);
        JExpressUpdater.getUpdater().setActionPanel(action);
        JExpressUpdater.getUpdater().setHostLabel(hostLabel);
        filesUpdatedOk = getPropertyList().getBooleanProperty("fullUpdateOk", false);

        programClass = getPropertyList().getProperty("programClass");
        // An empty string counts as no program: programClass="" leaves the field null, which
        // enables Next below.
        if (programClass != null && programClass.length() <= 0) {
            programClass = null;
        }

        boolean updatedSelf = JExpressUpdater.getUpdater().needToUpdateUpdater();

        // Next is enabled when there is no program to start, when fullUpdateOk is not true, or
        // when the updater itself must be replaced; otherwise the button keeps its earlier state.
        if (programClass == null || !filesUpdatedOk || updatedSelf) {
            // Give the user whatever option we can

            getNextButton().setEnabled(true);
        }

        JExpressUpdater.getUpdater().finishUpdate();
    }

    private final void resetResults() {
        filesUpdatedOk = false;
        programClass = null;
    }

    /*
     * Constructor.
     */
    public FinalPanel(PropertyList properties, Log errorLog) {
        super(properties, errorLog);
        resetResults();
        CustomUpdater.log("  for FinalPanel");
    }
}
