/*
 * Updater panel that, when activated, copies platform.properties to platform.properties.bak inside
 * each entry of the platforms directory under the working directory, then moves on to the next
 * panel. setActive finds that directory, and backupAllPlatforms walks its entries, copying or
 * removing each backup. If any copy threw, eraseBackups runs after the loop and deletes every .bak
 * again. Both navigation buttons report disabled, and a centered localized label shows while the
 * panel runs.
 */
package com.valbeza.JExpress.Updater;

import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.io.FileSystem;
import com.valbeza.io.Log;
import com.valbeza.ui.LocaleTranslator;
import com.valbeza.ui.UiPopups;
import com.valbeza.util.PropertyList;

import java.awt.BorderLayout;
import java.awt.Font;
import java.io.File;

import javax.swing.JLabel;
import javax.swing.SwingConstants;

public class BackupProperties extends StatusPanel implements JExpressConstants, UpdatePropertyNames {

    // Methods

    public void setActive(boolean isActive) {
        if (isActive) {
            /*
             * Back up the platform.properties file of every platform found in
             * the platforms directory under the current working directory.
             */
            String platformsPath = System.getProperty("user.dir", ".");
            if (platformsPath != null && platformsPath.length() > 0) {
                File platformsDir = new File(platformsPath, "platforms");
                if (platformsDir.exists() && platformsDir.isDirectory()) {
                    backupAllPlatforms(platformsDir);
                }
            }
            // The panel advances even when no platforms directory exists.
            showNextPanel();
        }
    }

    void backupAllPlatforms(File dir) {
        boolean ok = true;
        // list() returns null on an I/O error and an empty array for an empty directory; in both
        // cases nothing is copied and ok stays true, so nothing is erased.
        String platformList[] = dir.list();
        if (platformList != null && platformList.length > 0) {
            for (int j = 0; j < platformList.length; j++) {
                String platformName = platformList[j];
                // An entry that is a plain file gives a path that does not exist, so it falls into
                // the delete branch and nothing is copied.
                File platformDir = new File(dir, platformName);
                File file = new File(platformDir, "platform.properties");
                File backupFile = new File(platformDir, "platform.properties.bak");
                try {
                    // An empty or absent properties file is not backed up, and any old backup is
                    // deleted so no stale copy is left; e.g. a zero-byte win/platform.properties
                    // removes win/platform.properties.bak.
                    if (file.exists() && file.length() > 0L) {
                        FileSystem.copyFile(file, backupFile);
                    } else {
                        if (backupFile.exists()) {
                            backupFile.delete();
                        }
                    }
                } catch (Exception ex) {
                    // The failure is only recorded here; the loop goes on with the remaining
                    // entries and cleanup happens after it.
                    ok = false;
                    if (UiPopups.ask("Unable to backup all of the platform files. Stop update?")) {
                        JExpressUpdater.getUpdater().exit();
                    }
                }
            }
        }
        if (!ok) {
            // This also removes backups made successfully earlier in the same run, so one failure
            // discards all of them.
            eraseBackups(dir);
        }
    }

    /**
     * Lists the directory again and deletes platform.properties.bak in each entry; a null listing
     * means nothing is removed.
     */
    void eraseBackups(File dir) {
        String platformList[] = dir.list();
        if (platformList == null) {
            return;
        }
        if (platformList.length > 0) {
            for (int j = 0; j < platformList.length; j++) {
                String platformName = platformList[j];
                File platformDir = new File(dir, platformName);
                File backupFile = new File(platformDir, "platform.properties.bak");
                if (backupFile.exists()) {
                    backupFile.delete();
                }
            }
        }
    }

    /**
     * Both buttons stay disabled because setActive advances on its own.
     */
    public boolean isNextButtonEnabled() {
        return false;
    }

    public boolean isPreviousButtonEnabled() {
        return false;
    }

    //***********************************************************
    // Localized methods.
    //***********************************************************
    private final String getLocalizedString(String key) {
        return JExpressUpdater.getUpdater().getLocalizedString(key);
    }

    public String getName() {
        return "BackupProperties";
    }

    /*
     * Constructor.
     */
    public BackupProperties(PropertyList properties, Log errorLog) {
        super(properties, errorLog);

        setLayout(new BorderLayout());
        // The label text is looked up through JExpressUpdater during construction, so the updater
        // instance must already exist.
        JLabel notice = new JLabel(getLocalizedString("CopyingFiles"), SwingConstants.CENTER);
        LocaleTranslator.setFont(
                notice, new Font("BoldFont", Font.BOLD, 14));
        add(notice, BorderLayout.CENTER);
    }
}
