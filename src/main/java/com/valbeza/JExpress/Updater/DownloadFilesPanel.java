/*
 * Updater panel that downloads the changed files on a background thread, which starts the first
 * time setActive is called, whatever flag that call carries. setActive writes the isActive field
 * and run reads it when the download ends, so on success the panel advances only if it is still
 * active. If it is not, a later activation advances directly. On failure the panel records
 * errorInPanel and jumps to FinalPanel.
 */
package com.valbeza.JExpress.Updater;

import com.valbeza.io.Log;
import com.valbeza.util.PropertyList;

public class DownloadFilesPanel extends StatusPanel implements UpdatePropertyNames,
        Runnable {

    /**
     * Latest value passed to setActive, shared between the caller and the download thread.
     */
    private boolean isActive;

    // Methods

    public String getName() {
        return "DownloadFilesPanel";
    }

    /*
     * Starts the download thread the first time; afterwards an active panel
     * moves straight on to the next panel.
     */
    public void setActive(boolean isActive) {
        this.isActive = isActive;
        if (!panelActivated) {
            CustomUpdater.log("Starting thread");
            new Thread(this).start();
            // Set right after the start, so later calls never start a second download.
            panelActivated = true;
        } else if (isActive) {
            CustomUpdater.log("moving to next panel");
            showNextPanel();
        }
    }

    /*
     * Downloads the changed files on a background thread.
     */
    public void run() {
        CustomUpdater.log("DownloadFilesPanel active ");
        JExpressUpdater.getUpdater().setStatusPanel(status, summaryProgressBar);
        JExpressUpdater.getUpdater().setFilePanel(fileStatus, fileProgressBar);
        JExpressUpdater.getUpdater().setActionPanel(action);
        JExpressUpdater.getUpdater().setHostLabel(hostLabel);
        boolean ok = JExpressUpdater.getUpdater().downloadFiles();
        if (ok) {
            // If the panel was deactivated in the meantime, moving on is left to the next
            // setActive(true).
            if (isActive) {
                showNextPanel();
            }
        } else {
            CustomUpdater.logError("Error in DownloadFilesPanel");
            getPropertyList().setProperty("errorInPanel", "DownloadFilesPanel");
            showPanel("FinalPanel");
        }
    }

    private final void resetActive() {
        isActive = false;
    }

    /*
     * Constructor.
     */
    public DownloadFilesPanel(PropertyList properties, Log errorLog) {
        super(properties, errorLog);
        resetActive();
        CustomUpdater.log("  for DownloadFilesPanel");
    }
}
