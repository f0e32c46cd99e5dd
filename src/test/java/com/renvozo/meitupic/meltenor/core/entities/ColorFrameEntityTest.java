/*
 * Writes a ColorFrameInfo.xml into a temporary folder and points an online ColorFrameEntity at it.
 * It then checks that initExtraFieldsIfNeed parses the file and that the resulting SimpleFrame's
 * image patch does not rotate its multiply image.
 */
package com.renvozo.meitupic.meltenor.core.entities;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.renvozo.meitupic.meltenor.core.frame.simple_frame.SimpleFrame;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/** A downloaded colour frame's ColorFrameInfo.xml. */
@RunWith(RobolectricTestRunner.class)
public class ColorFrameEntityTest {
    /**
     * A fresh folder for each test, removed afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A frame whose config says not to rotate keeps its multiply image unrotated. */
    @Test
    public void aFrameThatDoesNotRotateKeepsItsImageUnrotated() throws Exception {
        File dir = folder.newFolder("frame");
        // A minimal config: a 16 x 16 frame with supportRotate set to 2.
        Files.write(new File(dir, ColorFrameEntity.CONFIG_FILE_NAME).toPath(),
                "<frame><width>16</width><height>16</height><supportRotate>2</supportRotate></frame>".getBytes("UTF-8"));
        ColorFrameEntity frame = new ColorFrameEntity();
        // The online flag and the content dir make the entity read its config from the temporary
        // folder.
        frame.setOnline(true);
        frame.setContentDir(dir.getPath());
        // true means the config was read and the frame fields were built from it.
        assertTrue(frame.initExtraFieldsIfNeed());
        // The patched world is cast to SimpleFrame to reach its image patch.
        assertFalse(((SimpleFrame) frame.getPatchedWorld()).getImagePatch().rotateMultiplyImageIfNeed());
    }
}
