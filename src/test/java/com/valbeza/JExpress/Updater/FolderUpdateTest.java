/*
 * Updates one program folder from a local site in the @BeforeClass run, and each test checks part
 * of that result. Methods run in name order, so thenASecondRunFindsNothingNew, which edits the
 * shared folder and runs again, comes after the checks of the first run's files. The two tests
 * whose names start with "a" build their own sites and programs in separate folders.
 */
package com.valbeza.JExpress.Updater;

import static com.valbeza.JExpress.Updater.UpdaterRun.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;

/**
 * Jobs 1, 2, 6 and 9: whole runs of JUpdate.main updating from a folder (local://).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FolderUpdateTest {

    @ClassRule
    public static TemporaryFolder temp = new TemporaryFolder();

    /**
     * Launcher listed in javaMenus; its -cp value is where a new jar is expected to be appended.
     */
    static final String RUN = "#!/bin/sh\njava -Xmx64m -cp lib/a.jar app.Main -x \"a b\"\n";
    /**
     * Launcher without a #! line whose -cp names the updater jar; the test expects it to stay
     * unchanged.
     */
    static final String UPDATER = "java -cp JExpress/JExpressUpdater.jar com.valbeza.JExpress.Updater.JUpdate\n";

    static File site;
    static File program;
    static UpdaterRun first;

    @BeforeClass
    public static void updateOnce() throws Exception {
        // same.txt differs in content but not in digest, so it is not fetched
        site = site(temp.newFolder("site"), "bin/readme.txt", "v2", "lib/new.jar", "jar", "same.txt", "same",
                "run.sh", RUN, "updater.sh", UPDATER);
        // Written after site built the manifest, so the manifest still carries the digest of
        // "same", which equals the program's.
        write(site, "updates/same.txt", "changed without a new digest");
        program = program(temp.newFolder("program"),
                "downloadUrl=local://" + site.getPath() + "\nuserClasspath=lib/a.jar\njavaMenus=run.sh,updater.sh\n",
                "bin/readme.txt", "v1", "same.txt", "same",
                "run.sh", RUN, "updater.sh", UPDATER);
        // Passes no clicks; the -D option goes to the child JVM, and only the program folder
        // becomes an argument.
        first = run(program, "", "-Dm2Headless=true");
    }

    @Test
    public void changedAndNewFilesAreInstalledWithTheSitesManifest() throws Exception {
        assertEquals(first.output, 0, first.exitCode);
        assertTrue("first argument, the program folder, dropped", log(program, "jupdate").contains("Update on-demand"));
        assertEquals("v2", read(new File(program, "bin/readme.txt")));
        assertEquals("jar", read(new File(program, "lib/new.jar")));
        assertEquals("same", read(new File(program, "same.txt")));
        // Comparing name-to-digest maps ignores order and layout, yet the installed manifest must
        // still match the site's item for item.
        assertEquals(items(new File(site, "updates/JExpress/JEX-INF/JEX-MANIFEST.MF")),
                items(new File(program, "JExpress/JEX-INF/JEX-MANIFEST.MF")));
        assertFalse(new File(program, "JExpress/updates").exists());
    }

    @Test
    public void newJarsJoinTheLaunchersAndTheUserClasspath() throws Exception {
        assertEquals("#!/bin/sh\njava -Xmx64m -cp lib/a.jar:lib/new.jar app.Main -x \"a b\"\n",
                read(new File(program, "run.sh")));
        assertTrue(new File(program, "run.sh").canExecute());
        assertEquals(UPDATER, read(new File(program, "updater.sh")));
        String control = read(new File(program, "JExpress/update.control"));
        // Properties.store escapes each ':' as '\:', hence the escaped forms in these checks.
        assertTrue(control, control.contains("downloadUrl=local\\://" + site.getPath()));
        assertTrue(control, control.contains("userClasspath=lib/a.jar\\:lib/new.jar"));
    }

    @Test
    public void thenASecondRunFindsNothingNew() throws Exception {
        // A local edit made after the update; the second run compares manifest digests, finds
        // nothing new and leaves the edit in place.
        write(program, "bin/readme.txt", "edited here");
        UpdaterRun second = run(program, "", "-Dm2Headless=true");
        assertEquals(second.output, 0, second.exitCode);
        assertTrue(log(program, "jupdate").endsWith("FinalPanel active \n"));
        assertTrue(log(program, "jupdate").contains("No new files"));
        assertEquals("edited here", read(new File(program, "bin/readme.txt")));
        assertFalse(new File(program, "JExpress/updates").exists());
    }

    @Test
    public void aFileOutsideTheUpdateFolderOrUnlikeItsDigestIsRefused() throws Exception {
        File root = temp.newFolder("escape");
        // site/updates must exist for site/updates/../../escaped.txt to resolve, so write puts the
        // bad file at root/escaped.txt while the manifest lists it under that name.
        new File(root, "site/updates").mkdirs();
        File badSite = site(new File(root, "site"), "../../escaped.txt", "bad");
        File target = program(new File(root, "program"), "downloadUrl=local://" + badSite.getPath() + "\n", "a.txt", "a");
        run(target, "", "-Dm2Headless=true");
        assertTrue(log(target, "jupdate").contains("File name outside of the update directory: ../../escaped.txt"));
        // Followed from JExpress/updates, ../../escaped.txt would land at the top of the program
        // folder, where no such file may appear.
        assertFalse(new File(target, "escaped.txt").exists());

        File tampered = site(new File(root, "tampered"), "bin/readme.txt", "v2");
        // Replaces the site's copy after its digest went into the manifest, so the fetched bytes
        // no longer match.
        write(tampered, "updates/bin/readme.txt", "changed in transit");
        target = program(new File(root, "target"), "downloadUrl=local://" + tampered.getPath() + "\n", "bin/readme.txt", "v1");
        run(target, "", "-Dm2Headless=true");
        assertTrue(log(target, "jupdate").contains("Unable to update bin/readme.txt: SHA-Digest does not match"));
        assertEquals("v1", read(new File(target, "bin/readme.txt")));
        assertFalse(new File(target, "JExpress/updates/bin/readme.txt").exists());
    }

    @Test
    public void aMissingRemoteManifestFailsTheRun() throws Exception {
        File target = program(temp.newFolder("nomanifest"),
                "downloadUrl=local://" + temp.newFolder("empty").getPath() + "\n", "a.txt", "a");
        run(target, "", "-Dm2Headless=true");
        assertTrue(log(target, "jupdate").contains("Unable to get the new manifest"));
        assertTrue(log(target, "jupdate").contains("Error in GetFileListPanel"));
        // The local manifest is left with its single item, a.txt.
        assertEquals(1, items(new File(target, "JExpress/JEX-INF/JEX-MANIFEST.MF")).size());
    }
}
