/*
 * Starts an ImageProcessPipeline in a fresh temp folder with a 100 x 50 image. It then replaces
 * that image with a 40 x 20 one and checks that current() returns the replacement. pipeline_start
 * runs first, so the replace acts on a pipeline that already holds an image.
 */
package com.renvozo.image_process;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.renvozo.core.types.NativeBitmap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageProcessPipelineTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void replaceMakesTheNewImageCurrent() throws Exception {
        // Each run gets a new empty folder as the pipeline's directory.
        ImageProcessPipeline pipeline = new ImageProcessPipeline(folder.newFolder().getPath(), "test", false);
        pipeline.pipeline_start(NativeBitmap.createBitmap(100, 50), null, null);

        pipeline.pipeline_replace(NativeBitmap.createBitmap(40, 20), null);

        assertTrue(pipeline.currentImageAvailable());
        assertEquals(40, pipeline.current().getWidth());
    }
}
