/*
 * A custom status panel that, once active, logs what each CustomUpdater call returns, records one
 * error and calls showNextPanel, so the wizard moves on without a click. CustomPanelTest matches
 * these log lines word for word, so their text must stay as written.
 */
package com.valbeza.JExpress.Updater;

import com.valbeza.io.Log;
import com.valbeza.util.PropertyList;

import java.io.InputStream;

/**
 * Test helper: a custom panel that logs what the custom-class API gives it, then moves on.
 */
public class RecordingPanel extends StatusPanel {

    public void setActive(boolean isActive) {
        if (isActive) {
            CustomUpdater.log("RecordingPanel active");
            for (String name : new String[] {"folder.txt", "en.resources", "missing.txt"}) {
                InputStream stream = CustomUpdater.getResourceAsStream(name);
                CustomUpdater.log("resource " + name + " " + (stream != null));
            }
            // The returned file is not used; the test later checks that folder.txt keeps its
            // content.
            CustomUpdater.getResourceAsFile("folder.txt");
            CustomUpdater.log("extracted " + CustomUpdater.extractFile("en.resources"));
            CustomUpdater.log("files to update " + CustomUpdater.getFilesToUpdateList().size());
            CustomUpdater.log("language " + CustomUpdater.getLanguage() + " " + CustomUpdater.getLocalizedString("Yes"));
            CustomUpdater.log("look and feel " + javax.swing.UIManager.getLookAndFeel().getClass().getName());
            CustomUpdater.logError("custom error");
            showNextPanel();
        }
    }

    public RecordingPanel(PropertyList properties, Log errorLog) {
        super(properties, errorLog);
    }
}
