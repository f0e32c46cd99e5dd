/*
 * Starts a local AppServer, points the app's request redirect at it, and serves a known body for
 * one URL. It then downloads that URL with ResumableFileHandler over a target file that already
 * holds longer bytes, and compares the file's bytes afterwards. The system property and the server
 * are reset in finally, so later tests in the same JVM do not inherit them.
 */
package app.net.download;

import static org.junit.Assert.assertArrayEquals;

import com.renvozo.grace.http.HttpClient;
import com.renvozo.grace.http.HttpRequest2;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import appserver.AppServer;
import appserver.ServerRedirect;

/** A download writes the response body into its file. */
@RunWith(RobolectricTestRunner.class)
public class ResumableFileHandlerTest {
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void aDownloadOverALongerEarlierFileLeavesOnlyTheNewBytes() throws Exception {
        AppServer server = AppServer.start(0);
        // The property carries the local server's base URL and is set ahead of install. Port 0
        // above asks the system for a free port.
        System.setProperty(ServerRedirect.PROPERTY, server.baseUrl());
        ServerRedirect.install();
        try {
            byte[] content = "the new picture".getBytes(StandardCharsets.UTF_8);
            String url = "https://photocdn.example/watermark/new.png";
            com.renvozo.toolcollection.videoeditor.TipsScreensTest.post(url, content);
            File target = folder.newFile("watermark.png");
            // The earlier content is 29 bytes against 15 new ones. A download that kept the old
            // tail would leave 29 bytes, and one that appended would leave 44; either fails the
            // array comparison below.
            Files.write(target.toPath(), "an earlier and longer picture".getBytes(StandardCharsets.UTF_8));

            HttpRequest2 request = new HttpRequest2();
            request.url(url);
            // The callbacks are left empty because only the file contents are checked. The
            // assertion follows execute directly, so it relies on the download having completed
            // when execute returns.
            HttpClient.getInstance().execute(request, new ResumableFileHandler(target.getPath()) {
                @Override
                public void onProgress(long fileRealLength, long httpFileLength, long writtenLength) {
                }

                @Override
                public void onFailure(HttpRequest2 request, int statusCode, Exception e) {
                }

                @Override
                public void onFinish(long fileRealLength, long httpFileLength, long writtenLength) {
                }

                @Override
                public void onDownloadStart(long fileRealLength, long httpFileLength) {
                }
            });

            assertArrayEquals(content, Files.readAllBytes(target.toPath()));
        } finally {
            System.clearProperty(ServerRedirect.PROPERTY);
            server.stop();
        }
    }
}
