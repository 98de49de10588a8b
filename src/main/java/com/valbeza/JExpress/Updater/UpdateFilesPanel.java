/*
 * Installs a staged update as one wizard step. The first activation starts a thread that routes
 * the updater's progress to this panel's labels and bars and asks whether to upgrade. It then
 * either deletes the staged update directory or copies the files into the program directory, and
 * moves on, or jumps to FinalPanel after a failed copy.
 */
package com.valbeza.JExpress.Updater;

import com.valbeza.io.FileSystem;
import com.valbeza.io.Log;
import com.valbeza.util.PropertyList;

import java.io.File;

public class UpdateFilesPanel extends StatusPanel implements UpdatePropertyNames,
        Runnable {

    // Methods

    public String getName() {
        // Wizard.showPanel(String) finds panels by this value, so renaming it breaks jumps to this
        // panel.
        return "UpdateFilesPanel";
    }

    public void setActive(boolean isActive) {
        if (isActive) {
            // A second activation, as when the wizard comes back here, moves straight on so the
            // files are not installed twice; deactivation does nothing.
            if (panelActivated) {
                showNextPanel();
            } else {
                panelActivated = true;
                // The work runs on its own thread because Wizard.showPanel calls setActive while
                // holding its lock, possibly on the event thread.
                new Thread(this).start();
            }
        }
    }

    /*
     * Asks whether to upgrade, then installs the downloaded files on a background thread.
     */
    public void run() {
        CustomUpdater.log("UpdateFilesPanel active ");
        // The updater reports through these components, so they must be set before the copy
        // starts.
        JExpressUpdater.getUpdater().setStatusPanel(status, summaryProgressBar);
        JExpressUpdater.getUpdater().setFilePanel(fileStatus, fileProgressBar);
        JExpressUpdater.getUpdater().setActionPanel(action);
        JExpressUpdater.getUpdater().setHostLabel(hostLabel);
        // Defaults to installing, so with no new files the copy goes ahead without a question.
        boolean upgrade = true;
        // Nobody is asked in a headless run
        if (getPropertyList().getIntProperty("totalNewFiles") > 0
                && !"true".equals(System.getProperty("m2Headless"))) {
            upgrade = JExpressUpdater.getUpdater().displayUpgradeOption("Install the new version?");
        }
        if (!upgrade) {
            CustomUpdater.log("Keeping the existing version");
            // Drop the staged update, so the next run offers it again
            FileSystem.removeDirectory(new File(getPropertyList().getProperty("updateDir")));
            showNextPanel();
        } else if (JExpressUpdater.getUpdater().copyUpdatedFilesToProgramDir()) {
            showNextPanel();
        } else {
            CustomUpdater.logError("Error in UpdateFilesPanel");
            getPropertyList().setProperty("errorInPanel", "UpdateFilesPanel");
            showPanel("FinalPanel");
        }
    }

    /*
     * Constructor.
     */
    public UpdateFilesPanel(PropertyList properties, Log errorLog) {
        super(properties, errorLog);
        CustomUpdater.log("  for UpdateFilesPanel");
    }
}
