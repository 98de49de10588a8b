/*
 * Runs real Unix commands through Exec and JRE.execJRE, with temporary files and logs sent to a
 * class-wide temporary folder. Folder names with spaces make paths that have to survive quoting.
 */
package com.valbeza.runtime;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mym2.m2crm.M2CRMMain;
import com.valbeza.io.Log;
import com.valbeza.io.TempFiles;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Job 15 and JRE.execJRE: running commands on this Unix machine.
 */
public class ExecTest {

    @ClassRule
    public static TemporaryFolder temp = new TemporaryFolder();

    @BeforeClass
    public static void tempFolder() throws Exception {
        // Set once before all tests, so Exec's scripts and logs land in this folder, which later
        // assertions check.
        TempFiles.setDefaultDirectory(temp.newFolder("temp files"));
        Log.setUseTempDirectory(true);
    }

    @Test
    public void quotedTokensStayWholeAndBareProgramsAreFound() throws Exception {
        // Quote marks stay inside their tokens, and the double space yields no empty token.
        assertEquals("[cp, \"a b\", 'c d', e]", Exec.getCommandVector("cp \"a b\"  'c d' e").toString());
        String[] array = Exec.getCommandArray("ls -l");
        // A bare program name is resolved to its full path, which differs between systems; an
        // unknown name stays as given.
        assertTrue(array[0], array[0].equals("/bin/ls") || array[0].equals("/usr/bin/ls"));
        assertArrayEquals(new String[] {"no-such-program", "x"}, Exec.getCommandArray("no-such-program x"));
    }

    @Test
    public void aCommandRunsInTheGivenFolderThroughATemporaryScript() throws Exception {
        File folder = temp.newFolder("my work");
        Exec.runCommand("touch made.txt", folder.getPath());
        assertTrue(new File(folder, "made.txt").exists());
        // The temporary script is gone after the run, while exec.log remains.
        assertFalse(new File(TempFiles.getDefaultDirectory(), Exec.UnixCommandFilename).exists());
        assertTrue(new File(TempFiles.getDefaultDirectory(), "exec.log").exists());
    }

    @Test
    public void commandOutputIsReturned() throws Exception {
        assertEquals("hello world\n", Exec.getCommandOutput("echo hello world"));
        assertEquals("a b\n", Exec.getCommandOutput("echo \"a b\""));
        assertEquals(1, Exec.execCommand("false"));
    }

    @Test(timeout = 30000)
    public void aChildWithMoreOutputThanAPipeHoldsEnds() throws Exception {
        // 200000 bytes is more than a pipe buffer holds, so the child ends only if its output is
        // read while it runs; the timeout turns a hang into a failure.
        assertEquals(200000, Exec.getCommandOutput("head -c 200000 /dev/zero").length());
        PrintStream out = System.out;
        // Any output runCommand sends to System.out goes to a discarded buffer; finally puts the
        // console back.
        System.setOut(new PrintStream(new ByteArrayOutputStream()));
        try {
            Exec.runCommand("head -c 200000 /dev/zero");
        } finally {
            System.setOut(out);
        }
    }

    @Test
    public void execJreStartsTheClassInTheFolderWithItsArguments() throws Exception {
        File folder = temp.newFolder("program");
        String classes = new File(M2CRMMain.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
        Process process = JRE.execJRE("com.mym2.m2crm.M2CRMMain \"a b\" c", classes, "-Xmx64m", folder, false, true);
        assertEquals(0, process.waitFor());
        // The quoted "a b" arrives as one argument, two in all, and the log is written in the
        // given folder, which is the child's working directory.
        assertEquals("M2CRMMain started with 2 arguments: \"a b\" \"c\"\n",
                new String(Files.readAllBytes(new File(folder, "m2crm.log").toPath()), "UTF-8"));
    }
}
