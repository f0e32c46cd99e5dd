/*
 * Builds small zip archives in a TemporaryFolder and extracts them with PathResolver.unzip, then
 * reads the files back with readText. With true as the second argument, existing files are left as
 * they are; with false, they are overwritten. A null or empty checksum argument is accepted. The
 * second test checks two refusals: a checksum argument the archive does not match, and an entry
 * whose path leaves the destination folder. Each refusal returns false and writes nothing.
 */
package app.material;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Unzipping a material package into the material folder, as the material data control does. */
@RunWith(RobolectricTestRunner.class)
public class PathResolverTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Arguments come in name and text pairs, so an odd count throws
     * ArrayIndexOutOfBoundsException. The file is always named material.zip, and
     * TemporaryFolder.newFile throws if that file already exists.
     */
    private File zip(String... namesAndTexts) throws IOException {
        File file = tmp.newFile("material.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                out.putNextEntry(new ZipEntry(namesAndTexts[i]));
                out.write(namesAndTexts[i + 1].getBytes(StandardCharsets.UTF_8));
                out.closeEntry();
            }
        }
        return file;
    }

    @Test
    public void unzipsIntoTheFolderAndKeepsExistingFilesWhenAsked() throws IOException {
        // The nested entry "a/config.json" requires unzip to create folder a itself.
        File zip = zip("a/config.json", "{\"id\":1}", "b.txt", "new");
        File dest = tmp.newFolder("dest");
        File kept = new File(dest, "b.txt");
        try (FileOutputStream out = new FileOutputStream(kept)) {
            out.write("old".getBytes(StandardCharsets.UTF_8));
        }

        // With true, the new a/config.json is written but the existing b.txt keeps "old".
        assertTrue(PathResolver.unzip(context, true, zip.getPath(), dest.getPath(), null));

        assertEquals("{\"id\":1}", PathResolver.readText(context, new File(dest, "a/config.json").getPath()));
        assertEquals("old", PathResolver.readText(context, kept.getPath()));
        // With false and an empty checksum, the same archive overwrites b.txt with "new".
        assertTrue(PathResolver.unzip(context, false, zip.getPath(), dest.getPath(), ""));
        assertEquals("new", PathResolver.readText(context, kept.getPath()));
    }

    @Test
    public void refusesAWrongChecksumAndEntriesOutsideTheFolder() throws IOException {
        File dest = tmp.newFolder("dest");
        File good = zip("x.txt", "x");
        assertFalse(PathResolver.unzip(context, false, good.getPath(), dest.getPath(), "00000000000000000000000000000000"));
        // A refused checksum leaves no entries behind, not even ones that precede any check.
        assertFalse(new File(dest, "x.txt").exists());

        // The first archive is deleted because the helper reuses the name material.zip.
        good.delete();
        // "../escaped.txt" would resolve to a file beside dest, outside the destination folder.
        File evil = zip("../escaped.txt", "x");
        assertFalse(PathResolver.unzip(context, false, evil.getPath(), dest.getPath(), null));
        // The test checks dest's parent, where such an entry would have landed.
        assertFalse(new File(dest.getParentFile(), "escaped.txt").exists());
    }
}
