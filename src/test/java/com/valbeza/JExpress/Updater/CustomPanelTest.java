/*
 * Runs the updater once for the whole class with a jex.control that names a backup class, an
 * unloadable panel, a recording panel and look-and-feel settings, and most tests only read the
 * files and logs that run left. The two evaluation tests instead build their own folders and set
 * the firstCheck preference that OtR reads before they run.
 */
package com.valbeza.JExpress.Updater;

import static com.valbeza.JExpress.Updater.UpdaterRun.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.valbeza.util.OtR;

import java.io.File;
import java.util.prefs.Preferences;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Jobs 10, 11, 13 and 14: custom panels from jex.control, BackupProperties, the custom-class API, the
 * evaluation check and the look and feel.
 */
public class CustomPanelTest {

    @ClassRule
    public static TemporaryFolder temp = new TemporaryFolder();

    static File program;
    static String log;
    static UpdaterRun run;

    /**
     * Builds a site holding v2 of bin/readme.txt and a program folder at v1 that points to it,
     * then adds jex.control at the top of that folder.
     */
    static File program(String jexControl) throws Exception {
        File site = site(temp.newFolder(), "bin/readme.txt", "v2");
        File dir = UpdaterRun.program(temp.newFolder(), "downloadUrl=local://" + site.getPath() + "\n", "bin/readme.txt", "v1");
        write(dir, "jex.control", jexControl);
        return dir;
    }

    @BeforeClass
    public static void updateWithCustomPanels() throws Exception {
        program = program("customBeforeUpdate=com.valbeza.JExpress.Updater.BackupProperties\n"
                + "customAfterGetFileList=no.such.Panel\n"
                + "customAfterFilesCompared=com.valbeza.JExpress.Updater.RecordingPanel.class\n"
                + "customLookAndFeel=true\nthemePackFilename=missing.zip\nmetalLookAndFeel=true\n");
        // Platform a has properties to back up; platform b has an empty properties file and an old
        // .bak.
        write(program, "folder.txt", "here", "platforms/a/platform.properties", "x=1",
                "platforms/b/platform.properties", "", "platforms/b/platform.properties.bak", "old");
        // a blank and -browser after the program class leave empty argument slots
        run = run(program, "", "-Dm2Headless=true", "-Dswing.systemlaf=javax.swing.plaf.nimbus.NimbusLookAndFeel",
                "com.example.Main", "a", "", "-browser");
        log = log(program, "jupdate");
    }

    @Test
    public void panelsRunInTheirPlacesAndABadOneIsSkipped() throws Exception {
        assertEquals(run.output, 0, run.exitCode);
        assertTrue(log(program, "errors").contains("Could not load custom class \"no.such.Panel\""));
        // Comparing indexOf values checks the order: the panel from customAfterFilesCompared
        // activates after the compare panel and before the download panel.
        assertTrue(log.indexOf("CompareFilesPanel active") < log.indexOf("RecordingPanel active"));
        assertTrue(log.indexOf("RecordingPanel active") < log.indexOf("DownloadFilesPanel active"));
        assertEquals("v2", read(new File(program, "bin/readme.txt")));
    }

    @Test
    public void backupCopiesEachPlatformsPropertiesAndDropsStaleBackups() throws Exception {
        assertEquals("x=1", read(new File(program, "platforms/a/platform.properties.bak")));
        assertFalse(new File(program, "platforms/b/platform.properties.bak").exists());
    }

    @Test
    public void theCustomClassApiReachesTheRunningUpdater() throws Exception {
        for (String line : new String[] {"resource folder.txt true", "resource en.resources true",
            "resource missing.txt false", "extracted true", "files to update 1", "language en Yes"}) {
            // Each expected line must end with a newline, so a longer line with the same start
            // does not match.
            assertTrue(line, log.contains(line + "\n"));
        }
        assertTrue(log(program, "errors").contains("custom error"));
        assertEquals("here", read(new File(program, "folder.txt")));
    }

    @Test
    public void aMissingThemePackIsLoggedAndTheNextLookAndFeelTaken() throws Exception {
        assertTrue(log.contains("unable to extract themePack: missing.zip"));
        assertTrue(log.contains("look and feel javax.swing.plaf.metal.MetalLookAndFeel\n"));
    }

    /**
     * Names the evaluation custom class as the before-update class; both evaluation tests use it.
     */
    static final String EVALUATION = "customBeforeUpdate=com.valbeza.JExpress.Installer.JExpressCustomClass\n";

    @Test
    public void anEvaluationPackageWarnsAndNoEndsTheRun() throws Exception {
        Preferences node = Preferences.userNodeForPackage(OtR.class);
        node.sync();
        // With firstCheck removed and flushed, OtR.isExpired takes this run as the first check and
        // stores the current time, so the evaluation is not expired.
        node.remove("firstCheck");
        node.flush();
        File dir = program(EVALUATION);
        // Answers No to the first warning and OK to the notice that follows; the wizard must then
        // never start.
        UpdaterRun run = run(dir, "No,OK");
        assertTrue(run.output, run.output.contains("LABEL This updater is for in-house evaluation only.\n"));
        assertTrue(run.output.contains("LABEL This updater may only be used for in-house evaluation.\n"));
        assertFalse(log(dir, "jupdate").contains("Starting wizard"));
    }

    @Test
    public void anExpiredEvaluationEndsTheRun() throws Exception {
        Preferences node = Preferences.userNodeForPackage(OtR.class);
        node.sync();
        // 31 days is 31 × 24 × 60 × 60 × 1000 = 2,678,400,000 ms, beyond the int range, so the
        // long literal keeps the product from overflowing; the test expects that age to count as
        // expired.
        node.putLong("firstCheck", System.currentTimeMillis() - 31L * 24 * 60 * 60 * 1000);
        node.flush();
        File dir = program(EVALUATION);
        UpdaterRun run = run(dir, "OK");
        assertTrue(run.output, run.output.contains("LABEL This updater may only be used for in-house evaluation.\n"));
        // An expired run skips the fresh-evaluation warning, shows only the notice and installs
        // nothing.
        assertFalse(run.output.contains("evaluation only."));
        assertEquals("v1", read(new File(dir, "bin/readme.txt")));
    }
}
