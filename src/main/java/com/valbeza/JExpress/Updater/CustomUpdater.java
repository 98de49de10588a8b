/*
 * Static facade that forwards each call, unchanged, to the instance returned by
 * JExpressUpdater.getUpdater(), covering files and resources, logging and language lookup. No
 * method adds logic of its own, so results and behavior on null arguments are the updater's. The
 * updater must exist before any of these methods is called, because each one looks it up afresh.
 */
package com.valbeza.JExpress.Updater;

import com.valbeza.io.Log;
import com.valbeza.ui.LocaleTranslator;
import com.valbeza.util.PropertyList;

import java.io.InputStream;
import java.util.Vector;

import javax.swing.JPanel;

/*
 * CustomUpdater provides static access to the running updater.
 */
public class CustomUpdater {

    // Static class fields

    static Log updateLog;
    static Log errorLog;
    static PropertyList properties;
    static LocaleTranslator locale;

    public static Vector getFilesToUpdateList() {
        return JExpressUpdater.getUpdater().getFilesToUpdateList();
    }

    // *** Files and Resources ***

    public static JPanel getLogoPanel() {
        return JExpressUpdater.getUpdater().getLogoPanel();
    }

    public static void startProgram() {
        JExpressUpdater.getUpdater().startProgram();
    }

    public static void setUpdaterStatus(boolean status) {
        JExpressUpdater.getUpdater().setUpdaterStatus(status);
    }

    public static String getTempDirectory() {
        return JExpressUpdater.getUpdater().getTempDirectory();
    }

    /**
     * Returns the updater's boolean result unchanged.
     */
    public static boolean extractFile(String resourceName) {
        return JExpressUpdater.getUpdater().extractFile(resourceName);
    }

    public static boolean getResourceAsFile(String resourceName) {
        return JExpressUpdater.getUpdater().getResourceAsFile(resourceName);
    }

    /**
     * Overload with an explicit output path; the one-argument form leaves the destination to the
     * updater.
     */
    public static boolean getResourceAsFile(String resourceName, String outPath) {
        return JExpressUpdater.getUpdater().getResourceAsFile(resourceName, outPath);
    }

    public static InputStream getResourceAsStream(String name) {
        return JExpressUpdater.getUpdater().getResourceAsStream(name);
    }

    // *** Logging and Error Reporting ***

    public static void log(String msg) {
        // Goes to the updater's general log; the logError overloads below carry failures.
        JExpressUpdater.getUpdater().log(msg);
    }

    public static void log(Throwable error) {
        JExpressUpdater.getUpdater().log(error);
    }

    public static void logError(String msg) {
        JExpressUpdater.getUpdater().logError(msg);
    }

    public static void logError(Throwable error) {
        JExpressUpdater.getUpdater().logError(error);
    }

    /**
     * Passes both the message and the throwable, so the text and the error reach the updater
     * together.
     */
    public static void logError(String msg, Throwable error) {
        JExpressUpdater.getUpdater().logError(msg, error);
    }

    // *** Language translation ***

    public static LocaleTranslator getCurrentLocale() {
        return JExpressUpdater.getUpdater().getCurrentLocale();
    }

    public static String getLanguage() {
        return JExpressUpdater.getUpdater().getLanguage();
    }

    public static String getLocalizedString(String key) {
        return JExpressUpdater.getUpdater().getLocalizedString(key);
    }
}
