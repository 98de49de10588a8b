/*
 * Runs the final steps of the updater in a child JVM: the upgrade prompt, cancelling, swapping in
 * a new updater jar and starting the program. Starts are seen through files: record.sh writes its
 * arguments to record.txt, and the program class from this test's classpath writes m2crm.log.
 * await polls for these files because they may be written after the updater has exited. Each test
 * gets fresh folders.
 */
package com.valbeza.JExpress.Updater;

import static com.valbeza.JExpress.Updater.UpdaterRun.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mym2.m2crm.M2CRMMain;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Jobs 5, 7, 8 and 12: the upgrade prompt, starting the program, self-update and cancel.
 */
public class FinishTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * Writes each argument followed by '|' to record.txt in its working folder, so an empty
     * argument adds a lone '|'.
     */
    static final String RECORD = "#!/bin/sh\nfor a in \"$@\"; do printf '%s|' \"$a\"; done > record.txt\n";

    static String classes() throws Exception {
        // Path of the folder or jar holding the compiled M2CRMMain class, used as userClasspath so
        // the started program can load it.
        return new File(M2CRMMain.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
    }

    File program(String control, String... pairs) throws Exception {
        File site = site(temp.newFolder(), "bin/readme.txt", "v2");
        File program = UpdaterRun.program(temp.newFolder(), "downloadUrl=local://" + site.getPath() + "\n" + control, pairs);
        write(program, "record.sh", RECORD);
        new File(program, "record.sh").setExecutable(true);
        return program;
    }

    @Test
    public void upgradeInstallsSwapsInTheNewUpdaterAndStartsTheProgram() throws Exception {
        File site = site(temp.newFolder("site"), "bin/readme.txt", "v2", "JExpress/JExpressUpdater.jar", "new updater");
        // downloadUrl leads nowhere; the site comes from -Dm2UrlOverride, and the saved
        // update.control is expected to hold that site afterward.
        File program = UpdaterRun.program(temp.newFolder("program"), "downloadUrl=local:///nowhere\nuserClasspath=" + classes(),
                "bin/readme.txt", "v1", "JExpress/JExpressUpdater.jar", "old updater");
        UpdaterRun run = run(program, "UPGRADE", "-Dm2JavaPath=" + JAVA, "-Dm2UrlOverride=local://" + site.getPath());
        assertEquals(run.output, 0, run.exitCode);
        assertTrue(run.output.contains("LABEL Install the new version?\n"));
        assertEquals("v2", read(new File(program, "bin/readme.txt")));
        assertEquals("new updater", read(new File(program, "JExpress/JExpressUpdater.jar")));
        assertEquals("old updater", read(new File(program, "JExpress/OldJExpressUpdater.jar")));
        assertFalse(new File(program, "JExpress/NewJExpressUpdater.jar").exists());
        assertTrue(read(new File(program, "JExpress/update.control")).contains("downloadUrl=local\\://" + site.getPath()));
        assertEquals("M2CRMMain started with 1 arguments: \"\"\n", await(new File(program, "m2crm.log")));
    }

    @Test
    public void noKeepsTheVersionAndRunsTheGivenJava() throws Exception {
        File program = program("userClasspath=classes\n", "bin/readme.txt", "v1");
        UpdaterRun run = run(program, "NO", "-Dm2JavaPath=" + new File(program, "record.sh"));
        assertEquals(run.output, 0, run.exitCode);
        // The recorded command is -Xmx250m, then -cp with userClasspath, then the main class, then
        // one empty argument, shown by the final "||".
        assertEquals("-Xmx250m|-cp|classes|com.mym2.m2crm.M2CRMMain||", await(new File(program, "record.txt")));
        assertEquals("v1", read(new File(program, "bin/readme.txt")));
        assertFalse(new File(program, "JExpress/updates").exists());
    }

    @Test
    public void withoutAJavaPathTheOperatorFileNamesTheProgram() throws Exception {
        File program = program("userClasspath=classes\n", "bin/readme.txt", "v2");
        write(program, "JExpress/m2Operator.properties", "execFilename=" + new File(program, "record.sh"));
        // No clicks are given: the version already matches, and execFilename from
        // m2Operator.properties is run with the operator class and m2operator.ini.
        assertEquals(0, run(program, "").exitCode);
        assertEquals("-Xmx250m|-cp|classes|com.mym2.m2operator.M2Operator|m2operator.ini|",
                await(new File(program, "record.txt")));

        File noOperator = program("userClasspath=classes\n", "bin/readme.txt", "v2");
        UpdaterRun run = run(noOperator, "OK");
        assertEquals(1, run.exitCode);
        // Without that properties file an error dialog appears, "OK" closes it, and the run exits
        // with 1.
        assertTrue(run.output, run.output.contains("LABEL Error - could not load AcmeOperator configuration file."));
    }

    @Test
    public void cancelAsksThenStartsTheProgramWithoutInstalling() throws Exception {
        File program = program("userClasspath=" + classes() + "\n", "bin/readme.txt", "v1");
        // Waits for the UPGRADE button without pressing it, then presses Cancel and answers Yes to
        // the stop question.
        UpdaterRun run = run(program, "?UPGRADE,Cancel,Yes");
        assertEquals(run.output, 0, run.exitCode);
        assertTrue(run.output, run.output.contains("LABEL Do you want to stop the update?\n"));
        assertEquals("M2CRMMain started with 0 arguments:\n", await(new File(program, "m2crm.log")));
        assertEquals("v1", read(new File(program, "bin/readme.txt")));
    }
}
