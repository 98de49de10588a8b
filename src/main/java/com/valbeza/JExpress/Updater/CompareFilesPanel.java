/*
 * Updater panel that compares local files against the manifest on a background thread, then moves
 * on, or on failure records its name under errorInPanel and jumps to FinalPanel. Before comparing,
 * run hands this panel's status, file and action widgets and host label to the shared updater, so
 * the updater's progress output appears on this panel.
 */
package com.valbeza.JExpress.Updater;

import com.valbeza.io.Log;
import com.valbeza.util.PropertyList;

public class CompareFilesPanel extends StatusPanel implements UpdatePropertyNames,
        Runnable {

    // Methods

    public String getName() {
        return "CompareFilesPanel";
    }

    public void setActive(boolean isActive) {
        System.out.println(getName() + " active " + isActive + " " + panelActivated);
        if (isActive) {
            // When panelActivated is already set, the comparison is skipped and the panel passes
            // straight through.
            if (panelActivated) {
                showNextPanel();
            } else {
                // The comparison runs off the calling thread, so setActive returns at once.
                new Thread(this).start();
            }
        }
    }

    /*
     * Compares the local files with the manifest on a background thread.
     */
    public void run() {
        CustomUpdater.log("CompareFilesPanel active ");
        System.out.println(getName() + " running");
        JExpressUpdater.getUpdater().setStatusPanel(status, summaryProgressBar);
        JExpressUpdater.getUpdater().setFilePanel(fileStatus, fileProgressBar);
        JExpressUpdater.getUpdater().setActionPanel(action);
        JExpressUpdater.getUpdater().setHostLabel(hostLabel);
        System.out.println(getName() + " comparing files");
        boolean ok = JExpressUpdater.getUpdater().compareFiles();
        if (ok) {
            // totalNewFiles is read only to log the count.
            int filesToDownload = getPropertyList().getIntProperty("totalNewFiles");
            CustomUpdater.log(String.valueOf(filesToDownload) + " new files");
            showNextPanel();
        } else {
            CustomUpdater.logError("Error in CompareFilesPanel");
            // Records which panel failed before jumping past the remaining panels to FinalPanel.
            getPropertyList().setProperty("errorInPanel", "CompareFilesPanel");
            showPanel("FinalPanel");
        }
    }

    /*
     * Constructor.
     */
    public CompareFilesPanel(PropertyList properties, Log errorLog) {
        super(properties, errorLog);
        CustomUpdater.log("  for CompareFilesPanel");
    }
}
