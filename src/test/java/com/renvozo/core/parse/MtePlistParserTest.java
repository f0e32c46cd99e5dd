/*
 * Writes plist XML text to temp files, parses it with MtePlistParser and reads typed values out of
 * the resulting MteDict. The first test covers string, real, integer, true and a nested dict. The
 * second checks that truncated XML and a missing file both give null rather than an exception.
 * Every call here passes null as the second argument to parse.
 */
package com.renvozo.core.parse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class MtePlistParserTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Each call creates a new uniquely named file under the rule's folder, so one test can write
     * several documents. The writer is closed before the path is returned, so the parser reads the
     * complete content.
     */
    private String write(String text) throws IOException {
        File file = folder.newFile();
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(text);
        }
        return file.getPath();
    }

    @Test
    public void readsAnArrayOfDictionariesWithTypedValues() throws IOException {
        String path = write("<?xml version=\"1.0\" encoding=\"UTF-8\"?><plist version=\"1.0\"><array><dict>"
                + "<key>Name</key><string>soft</string><key>Alpha</key><real>0.75</real>"
                + "<key>Count</key><integer>3</integer><key>On</key><true/>"
                + "<key>Params</key><dict><key>Level</key><string>2</string></dict>"
                + "</dict></array></plist>");

        // The root is an array whose only element, at index 0, is the dict; the cast is needed
        // because the element comes back as a broader type.
        MteDict dict = (MteDict) new MtePlistParser().parse(path, null).objectForIndex(0);

        assertEquals("soft", dict.stringValueForKey("Name"));
        assertEquals(0.75f, dict.floatValueForKey("Alpha"), 0f);
        assertEquals(3, dict.intValueForKey("Count"));
        assertTrue(dict.booleanValueForKey("On"));
        // Level is stored as the string "2", yet intValueForKey returns 2, so the int accessor
        // converts string values.
        assertEquals(2, dict.dictForKey("Params").intValueForKey("Level"));
        // A key that is absent reads as 0 instead of failing.
        assertEquals(0, dict.intValueForKey("Missing"));
    }

    @Test
    public void aBrokenListGivesNull() throws IOException {
        assertNull(new MtePlistParser().parse(write("<plist><array><dict><key>a</key>"), null));
        assertNull(new MtePlistParser().parse(new File(folder.getRoot(), "none.plist").getPath(), null));
    }
}
