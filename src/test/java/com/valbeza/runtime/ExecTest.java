package com.valbeza.runtime;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mym2.m2crm.M2CRMMain;
import com.valbeza.io.Log;
import com.valbeza.io.TempFiles;

import java.io.File;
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
        TempFiles.setDefaultDirectory(temp.newFolder("temp"));
        Log.setUseTempDirectory(true);
    }

    @Test
    public void quotedTokensStayWholeAndBareProgramsAreFound() throws Exception {
        assertEquals("[cp, \"a b\", 'c d', e]", Exec.getCommandVector("cp \"a b\"  'c d' e").toString());
        String[] array = Exec.getCommandArray("ls -l");
        assertTrue(array[0], array[0].equals("/bin/ls") || array[0].equals("/usr/bin/ls"));
        assertArrayEquals(new String[] {"no-such-program", "x"}, Exec.getCommandArray("no-such-program x"));
    }

    @Test
    public void aCommandRunsInTheGivenFolderThroughATemporaryScript() throws Exception {
        File folder = temp.newFolder("work");
        Exec.runCommand("touch made.txt", folder.getPath());
        assertTrue(new File(folder, "made.txt").exists());
        assertFalse(new File(TempFiles.getDefaultDirectory(), Exec.UnixCommandFilename).exists());
        assertTrue(new File(TempFiles.getDefaultDirectory(), "exec.log").exists());
    }

    @Test
    public void commandOutputIsReturned() throws Exception {
        assertEquals("hello world\n", Exec.getCommandOutput("echo hello world"));
        assertEquals(1, Exec.execCommand("false"));
    }

    @Test
    public void execJreStartsTheClassInTheFolderWithItsArguments() throws Exception {
        File folder = temp.newFolder("program");
        String classes = new File(M2CRMMain.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
        Process process = JRE.execJRE("com.mym2.m2crm.M2CRMMain \"a b\" c", classes, "-Xmx64m", folder, false, true);
        assertEquals(0, process.waitFor());
        assertEquals("M2CRMMain started with 2 arguments: \"a b\" \"c\"\n",
                new String(Files.readAllBytes(new File(folder, "m2crm.log").toPath()), "UTF-8"));
    }
}
