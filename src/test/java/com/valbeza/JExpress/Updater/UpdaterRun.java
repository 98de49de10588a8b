package com.valbeza.JExpress.Updater;

import static org.junit.Assert.fail;

import com.valbeza.io.JarManifest;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

/**
 * Test helper: program folders, update sites and whole runs of the updater in a child JVM.
 */
class UpdaterRun {

    /**
     * The JVM running the tests, so the child uses the same Java.
     */
    static final String JAVA = new File(System.getProperty("java.home"), "bin/java").getPath();

    /** Writes name, content pairs under dir. */
    static void write(File dir, String... pairs) throws IOException {
        // pairs alternate name and content; an odd count throws on the last name.
        for (int i = 0; i < pairs.length; i += 2) {
            File file = new File(dir, pairs[i]);
            file.getParentFile().mkdirs();
            Files.write(file.toPath(), pairs[i + 1].getBytes("UTF-8"));
        }
    }

    static String read(File file) throws IOException {
        // A missing file reads as "", so an absent log compares as empty.
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), "UTF-8") : "";
    }

    static String digest(String content) throws Exception {
        // SHA-1 gives 20 bytes, 28 characters in Base64.
        byte[] sha = MessageDigest.getInstance("SHA-1").digest(content.getBytes("UTF-8"));
        return Base64.getEncoder().encodeToString(sha);
    }

    /** A manifest listing the name, content pairs by their digests. */
    static String manifest(String... pairs) throws Exception {
        // CRLF line ends and a blank line after each section, as jar manifests use.
        StringBuilder text = new StringBuilder("Manifest-Version: 1.0\r\n\r\n");
        for (int i = 0; i < pairs.length; i += 2) {
            text.append("Name: ").append(pairs[i]).append("\r\nSHA-Digest: ").append(digest(pairs[i + 1])).append("\r\n\r\n");
        }
        return text.toString();
    }

    /** An update site at dir: the files under updates/ and their manifest. */
    static File site(File dir, String... pairs) throws Exception {
        write(new File(dir, "updates"), pairs);
        write(dir, "updates/JExpress/JEX-INF/JEX-MANIFEST.MF", manifest(pairs));
        return dir;
    }

    /** A program folder at dir: the files, their manifest, and update.control with the given lines. */
    static File program(File dir, String control, String... pairs) throws Exception {
        write(dir, pairs);
        write(dir, "JExpress/JEX-INF/JEX-MANIFEST.MF", manifest(pairs), "JExpress/update.control", control);
        // Canonical, so the paths written into control files and commands have no links or dots.
        return dir.getCanonicalFile();
    }

    /** Name to SHA-Digest of a manifest's items. */
    static TreeMap<String, String> items(File manifest) throws IOException {
        TreeMap<String, String> items = new TreeMap<String, String>();
        for (Object item : new JarManifest(manifest).getItems()) {
            items.put(((Properties) item).getProperty("Name"), ((Properties) item).getProperty("SHA-Digest"));
        }
        return items;
    }

    static String log(File program, String name) throws IOException {
        return read(new File(program, "JExpress/" + name + ".log"));
    }

    /** Waits up to 10 s for a file that a started program writes. */
    static String await(File file) throws Exception {
        // Up to 100 polls of 100 ms; a file still empty then is read as it is.
        for (int i = 0; i < 100 && file.length() == 0; i++) {
            Thread.sleep(100);
        }
        return read(file);
    }

    int exitCode;
    String output;

    /** Runs JUpdate.main from the program folder with that folder, then the options other than -D ones, as arguments. */
    static UpdaterRun run(File program, String clicks, String... options) throws Exception {
        List<String> command = new ArrayList<String>();
        command.add(JAVA);
        command.add("-cp");
        command.add(System.getProperty("java.class.path"));
        command.add("-Duser.language=en");
        // The same preferences root as the tests, so the child sees the firstCheck they set.
        command.add("-Djava.util.prefs.userRoot=" + System.getProperty("java.util.prefs.userRoot"));
        // Always passed, even empty, which ChildRun reads as no targets.
        command.add("-Dclicks=" + clicks);
        List<String> arguments = new ArrayList<String>();
        for (String option : options) {
            (option.startsWith("-D") ? command : arguments).add(option);
        }
        command.add(ChildRun.class.getName());
        command.add(program.getPath());
        command.addAll(arguments);
        // The program folder is the working folder; stderr is merged into output.
        Process process = new ProcessBuilder(command).directory(program).redirectErrorStream(true).start();
        final InputStream in = process.getInputStream();
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Drained on its own thread so a full pipe cannot stall the child before waitFor returns.
        Thread reader = new Thread() {
            public void run() {
                try {
                    byte[] buffer = new byte[4096];
                    for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
                        out.write(buffer, 0, n);
                    }
                } catch (IOException e) {
                    // the child ended
                }
            }
        };
        reader.start();
        UpdaterRun run = new UpdaterRun();
        // After 60 s the child is killed and the test fails with its output and the updater log.
        if (!process.waitFor(60, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            reader.join(2000);
            fail("updater did not end:\n" + out + log(program, "jupdate"));
        }
        // Lets the reader take the rest of the output after the child exits.
        reader.join(5000);
        run.exitCode = process.exitValue();
        run.output = out.toString("UTF-8");
        return run;
    }
}
