/*
 * Writes one serialized BigDataEntityWrapper into a temporary folder and backdates the file by six
 * minutes. It then checks that DiskCache over that folder lists the file by name, reads the
 * event's page_id back, and deletes the file on remove.
 */
package app.analytics2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.renvozo.business.ads.analytics.common.BigDataEntityWrapper;
import com.renvozo.business.ads.analytics.common.entities.bigdata.BigDataEntity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.Collections;

/** The ad events kept on disk for a batch upload: listed once due, read back, and removed. */
@RunWith(RobolectricTestRunner.class)
public class DiskCacheTest {

    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void aDueEventIsListedReadAndRemoved() throws Exception {
        BigDataEntity event = new BigDataEntity();
        event.page_id = "home";
        // The file name is the key that listCachedNames returns and that get and remove take.
        File saved = new File(folder.getRoot(), "event-1");
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(saved))) {
            out.writeObject(new BigDataEntityWrapper(event));
        }
        // 6 * 60 * 1000 = 360000 ms in the past, so the file is old enough to count as due and be
        // listed.
        saved.setLastModified(System.currentTimeMillis() - 6 * 60 * 1000);

        DiskCache cache = new DiskCache(folder.getRoot());
        assertEquals(Collections.singletonList("event-1"), cache.listCachedNames());
        // get reads the wrapper back from the file, and getEntity gives the event inside it.
        assertEquals("home", cache.get("event-1").getEntity().page_id);
        cache.remove("event-1");
        assertFalse(saved.exists());
    }
}
