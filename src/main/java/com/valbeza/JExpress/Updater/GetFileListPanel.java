/*
 * Updater panel that fetches the manifest files on a background thread on its first activation,
 * after pointing the updater's progress output at this panel. It then advances, or records
 * errorInPanel and jumps to FinalPanel. Later activations skip the fetch and advance at once.
 */
package com.valbeza.JExpress.Updater;

import com.valbeza.io.Log;
import com.valbeza.util.PropertyList;

public class GetFileListPanel extends StatusPanel implements UpdatePropertyNames,
        Runnable {

    // Methods

    public String getName() {
        return "GetFileListPanel";
    }

    public void setActive(boolean isActive) {
        if (isActive) {
            if (panelActivated) {
                showNextPanel();
            } else {
                new Thread(this).start();
            }
        }
    }

    /*
     * Fetches the manifest files on a background thread.
     */
    public void run() {
        CustomUpdater.log("GetFileListPanel active ");
        JExpressUpdater.getUpdater().setStatusPanel(status, summaryProgressBar);
        JExpressUpdater.getUpdater().setFilePanel(fileStatus, fileProgressBar);
        JExpressUpdater.getUpdater().setActionPanel(action);
        JExpressUpdater.getUpdater().setHostLabel(hostLabel);
        boolean ok = JExpressUpdater.getUpdater().getManifestFiles();
        // Set whatever the result, so a later activation never fetches again, even after a
        // failure.
        panelActivated = true;
        if (ok) {
            showNextPanel();
        } else {
            CustomUpdater.log("Error in GetFileListPanel");
            getPropertyList().setProperty("errorInPanel", "GetFileListPanel");
            showPanel("FinalPanel");
        }
    }

    /*
     * Constructor.
     */
    public GetFileListPanel(PropertyList properties, Log errorLog) {
        super(properties, errorLog);
        CustomUpdater.log("   for GetFileListPanel");
    }
}
