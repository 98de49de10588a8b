/*
 * Checks that JarManifest parses sections into Properties items and keeps only sections that have
 * a Name. Written items must come out as lines of at most 72 characters and parse back to equal
 * items.
 */
package com.valbeza.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Properties;
import java.util.Vector;

import org.junit.Test;

/**
 * The update manifest's reading and writing.
 */
public class JarManifestTest {

    /**
     * Four sections: the header, an item whose Name continues on a line starting with a space, a
     * section with no Name, and one with bare newline endings whose Name follows its digest.
     */
    static final String TEXT = "Manifest-Version: 1.0\r\n\r\n"
            + "Name: lib/a\r\n very/long.jar\r\nSHA-Digest: abc=\r\n\r\n"
            + "SHA-Digest: no name, no item\r\n\r\n"
            + "SHA-Digest: def=\nName: b.txt\n";

    @Test
    public void sectionsWithANameAreItemsAndContinuationLinesJoin() throws Exception {
        Vector items = new JarManifest(new ByteArrayInputStream(TEXT.getBytes("UTF-8"))).getItems();
        assertEquals(2, items.size());
        assertEquals("lib/avery/long.jar", ((Properties) items.get(0)).getProperty("Name"));
        assertEquals("abc=", ((Properties) items.get(0)).getProperty("SHA-Digest"));
        assertEquals("b.txt", ((Properties) items.get(1)).getProperty("Name"));
    }

    @Test
    public void writtenItemsReadBackTheSameWithShortLines() throws Exception {
        JarManifest manifest = new JarManifest();
        Properties item = new Properties();
        // the first line is cut right after the space
        item.setProperty("Name", "lib/" + new String(new char[61]).replace('\0', 'x') + " x.jar");
        item.setProperty("SHA-Digest", "abc=");
        manifest.addSection(item);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        manifest.write(out);
        for (String line : out.toString("UTF-8").split("\r\n")) {
            assertTrue(line, line.length() <= 72);
        }
        Vector items = new JarManifest(new ByteArrayInputStream(out.toByteArray())).getItems();
        assertEquals(1, items.size());
        assertEquals(item, items.get(0));
    }
}
