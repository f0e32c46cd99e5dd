/*
 * Pins getFileExtension: it returns the text after the last dot, which may be empty. It returns
 * null for null input, for a name with no dot, and for a name whose only dot is the first
 * character.
 */
package app.file2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileNameUtilsTest {

    @Test
    public void extensionIsTheTextAfterTheLastDot() {
        // Only the part after the last dot counts, so "a.tar.gz" gives "gz", not "tar.gz".
        assertEquals("gz", FileNameUtils.getFileExtension("a.tar.gz"));
        assertEquals("", FileNameUtils.getFileExtension("photo."));
    }

    @Test
    public void namesWithoutAnInnerDotHaveNoExtension() {
        // A name with only a leading dot gives null, not "hidden".
        assertNull(FileNameUtils.getFileExtension(".hidden"));
        assertNull(FileNameUtils.getFileExtension("README"));
        assertNull(FileNameUtils.getFileExtension(null));
    }
}
