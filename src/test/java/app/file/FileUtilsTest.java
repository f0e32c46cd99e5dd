/*
 * Exercises FileUtils inside a JUnit TemporaryFolder. copyFile returns false when the source file
 * does not exist. deleteRecursive consults a DeleteFilter for each file: a true answer from
 * shouldDelete keeps that file, and a false answer lets it be removed. The test checks this with
 * one .jpg and one .tmp file.
 */
package app.file;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class FileUtilsTest {
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void copyOfAMissingFileFails() throws Exception {
        File dest = new File(folder.getRoot(), "copy.mp3");
        // The destination path is valid; only the missing source makes the copy fail.
        assertFalse(FileUtils.copyFile(new File(folder.getRoot(), "gone.mp3").getPath(), dest.getPath()));
    }

    @Test
    public void filterKeepsTheFilesItAnswersTrueFor() throws Exception {
        // as the template sweep of AppPaths.cleanTempFiles asks: its .jpg and .backup files stay
        File dir = folder.newFolder("templates");
        File photo = new File(dir, "a.jpg");
        File temp = new File(dir, "a.tmp");
        // Both files are created empty, so only their names can decide the filter's answer.
        new FileOutputStream(photo).close();
        new FileOutputStream(temp).close();
        FileUtils.deleteRecursive(dir, false, new FileUtils.DeleteFilter() {
            @Override
            public boolean isCancelled() {
                return false;
            }

            @Override
            public boolean shouldDelete(String name, long size) {
                // Answering true for a.jpg keeps it, while a.tmp, answered false, is deleted; the
                // two asserts below check exactly that.
                return name.endsWith(".jpg");
            }
        });
        assertTrue(photo.exists());
        assertFalse(temp.exists());
    }
}
