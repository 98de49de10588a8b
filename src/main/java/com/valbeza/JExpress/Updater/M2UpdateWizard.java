/*
 * Builds the update wizard as a fixed series of steps: getting the file list, comparing files,
 * downloading, updating and a final panel. After each step it inserts any custom panels listed in
 * update properties. Before adding panels the constructor may show an evaluation warning and call
 * updater.exit(). cancel and finish hand control back to the JExpressUpdater that owns the
 * wizard's panel and properties.
 */
package com.valbeza.JExpress.Updater;

import com.valbeza.JExpress.JExpressConstants;
import com.valbeza.io.Log;
import com.valbeza.ui.UiPopups;
import com.valbeza.ui.Wizard;
import com.valbeza.ui.WizardPanel;
import com.valbeza.util.OtR;
import com.valbeza.util.PropertyList;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.StringTokenizer;

import javax.swing.JOptionPane;

public class M2UpdateWizard
        extends Wizard
        implements UpdatePropertyNames, JExpressConstants {

    static final String TrialCopy1 = "This updater is for in-house evaluation";
    static final String TrialCopy2 = " only.";
    static final String TrialCopy3 = "Distribution ";
    static final String TrialCopy4 = "violates the JExpress license.   ";
    static final String TrialCopy5 = " ";
    static final String TrialCopy6 = "Did you create this updater package?      ";

    JExpressUpdater updater;
    Log errorLog;

    /** Override the default for this wizard */
    @Override
    public String getButtonsPosition() {
        // The "installButtonsPosition" update property wins, and Wizard's own default applies when
        // it is absent.
        return getPropertyList().getProperty("installButtonsPosition",
                super.getButtonsPosition());
    }

    private final boolean trialCopy() {
        // A customBeforeUpdate entry starting with this class name marks the package as an
        // evaluation build; addCustomWizardPanel skips that same class, so it never becomes a
        // panel.
        String command = getPropertyList().getProperty(
                "customBeforeUpdate", "");
        return (command.startsWith("com.valbeza.JExpress.Installer.JExpressCustomClass"));
    }

    private final boolean isExpired() {
        // The result depends only on OtR with this period; nothing else here affects it.
        OtR expiry = new OtR();
        expiry.setExpirationPeriod(2592000000L);
        return (expiry.isExpired());
    }

    public void cancel() {
        // If the updater does not confirm the cancel, nothing happens. If it does, an auto-updater
        // starts the program instead of closing the wizard and the updater.
        boolean cancel = updater.cancelUpdate();
        if (cancel) {
            CustomUpdater.log("user canceled update");
            if (updater.autoUpdater()) {
            	updater.startProgram();
            } else {
	            super.cancel();
	            updater.exit();
            }
        }
    }

    public void finish() {
        updater.exit();
    }

    void addCustomWizardPanel(Log errorLog, String propertyName) {
        // The property is a whitespace-separated list of class names, and a ".class" suffix is
        // removed. Example: "a.B.class c.D" adds panels for a.B and then c.D, in that order.
        String classString = JExpressUpdater.getUpdateProperty(propertyName, "");

        StringTokenizer st = new StringTokenizer(classString);
        while (st.hasMoreTokens()) {
            String className = st.nextToken();
            if (className.length() > 0) {
                String ClassExtension = ".class";

                if (className.endsWith(ClassExtension)) {
                    int length = className.length() - ClassExtension.length();
                    className = className.substring(0, length);
                }
                if (!className.equalsIgnoreCase("com.valbeza.JExpress.Installer.JExpressCustomClass")) {
                    addCustomClassPanel(errorLog, className);
                }
            }
        }
    }

    /**
     * Uses the first entry from getConstructors(), whose order the JVM does not define, and calls
     * it with (PropertyList, Log). Every failure is logged and the wizard continues. A constructor
     * that throws logs its cause, and a class that is not a WizardPanel fails the cast and is
     * reported as "Could not instantiate".
     */
    void addCustomClassPanel(Log errorLog, String className) {
        try {
            CustomUpdater.log("Adding custom class " + className);
            Class customClass = Class.forName(className);
            try {
                Constructor[] constructors = customClass.getConstructors();
                if (constructors.length > 0) {
                    Constructor constructor = constructors[0];
                    Object[] constructorsArgs = {getPropertyList(), errorLog};
                    try {
                        addPanel((WizardPanel) constructor.newInstance(constructorsArgs));
                    } catch (InvocationTargetException ite) {
                        CustomUpdater.logError("Exception in custom class " + '"' + className + '"');
                        CustomUpdater.logError(ite.getTargetException());
                    }
                } else {
                    CustomUpdater.logError("No constructor found for custom class " + '"' + className + '"');
                }
            } catch (Throwable e) {
                CustomUpdater.logError("Could not instantiate custom class " + '"' + className + '"', e);
            }
        } catch (Throwable e) {
            CustomUpdater.logError("Could not load custom class " + '"' + className + '"', e);
        }
    }

    PropertyList getPropertyList() {
        return updater.getUpdatePropertyList();
    }

    M2UpdateWizard(JExpressUpdater updater, Log errorLog) {
        super(updater.getUpdaterPanel());
        this.updater = updater;
        this.errorLog = errorLog;

        // createPanel and the button labels come first, so the wizard is set up before any warning
        // dialog or panel is added.
        createPanel();
        setDefaultPreviousButtonLabel(CustomUpdater.getLocalizedString("BackButton"));
        setDefaultNextButtonLabel(CustomUpdater.getLocalizedString("NextButton"));
        setDefaultCancelButtonLabel(CustomUpdater.getLocalizedString("CancelButton"));
        setDefaultFinishedButtonLabel(CustomUpdater.getLocalizedString("FinishedButton"));
        if (trialCopy()) {
            if (isExpired()) {
                Object[] warnings = {
                    "Your evaluation period has expired.",
                    "Please purchase JExpress at www.vendor.example/JExpress/Orders/orders.html.",
                    "If you need more time for your evaluaiton, then",
                    "send e-mail to support@vendor.example with details."
                };
                UiPopups.note("This updater may only be used for in-house evaluation.");
                updater.exit();
            } else {
                Object[] warnings = {
                    TrialCopy1 + TrialCopy2,
                    TrialCopy3 + TrialCopy4,
                    TrialCopy5,
                    TrialCopy6
                };
                // Only an explicit No stops the update; closing the dialog returns CLOSED_OPTION
                // and the update goes on.
                int response = JOptionPane.showConfirmDialog(updater.getUpdaterPanel(), warnings, "Warning", JOptionPane.YES_NO_OPTION);
                if (response == JOptionPane.NO_OPTION) {
                    // if running as an evaluation version, then don't let them
                    // continue without a warning.
                    UiPopups.note("This updater may only be used for in-house evaluation.");
                    updater.exit();
                }
            }
        }
        // Each call inserts that property's custom panels right after the built-in step it
        // follows, so this order decides the page order.
        addCustomWizardPanel(errorLog, "customBeforeUpdate");
        addPanel(new GetFileListPanel(getPropertyList(), errorLog));
        addCustomWizardPanel(errorLog, "customAfterGetFileList");
        addPanel(new CompareFilesPanel(getPropertyList(), errorLog));
        addCustomWizardPanel(errorLog, "customAfterFilesCompared");
        addPanel(new DownloadFilesPanel(getPropertyList(), errorLog));
        addCustomWizardPanel(errorLog, "customAfterFilesDownloaded");
        addPanel(new UpdateFilesPanel(getPropertyList(), errorLog));
        addCustomWizardPanel(errorLog, "customAfterUpdate");
        addPanel(new FinalPanel(getPropertyList(), errorLog));
    }
}
