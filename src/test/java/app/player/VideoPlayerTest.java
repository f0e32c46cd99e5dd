/*
 * Drives VideoPlayer's listener callbacks by hand, with the test acting as the media engine, and
 * watches what reaches the listeners the test installs. The stall check is timed on the main
 * looper, which the test advances with idleFor to hit its deadline exactly.
 */
package app.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The player's buffering report and its stall check. */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTest {

    @Test
    public void bufferingOutsideZeroTo99IsReportedAsDone() {
        VideoPlayer player = new VideoPlayer();
        List<Integer> reported = new ArrayList<>();
        player.setOnBufferingUpdateListener((mp, percent) -> reported.add(percent));

        player.onBufferingUpdate(player, 40);
        assertTrue(player.isBuffering());
        // -1 lies outside 0 to 99, so it ends buffering and is forwarded as 100, as the second
        // reported value shows.
        player.onBufferingUpdate(player, -1);
        assertFalse(player.isBuffering());

        assertEquals(40, (int) reported.get(0));
        assertEquals(100, (int) reported.get(1));
    }

    @Test
    public void bufferingFromZeroThatNeverEndsRaisesError806AfterTheInterval() {
        VideoPlayer player = new VideoPlayer();
        List<Integer> errors = new ArrayList<>();
        player.setOnErrorListener((mp, what, extra) -> {
            errors.add(what);
            return true;
        });
        // With an interval of 500 ms, the check is due 500 ms after buffering starts at 0.
        player.setProgressInterval(500);

        player.onBufferingUpdate(player, 0);
        // 499 ms leaves the check one millisecond short of firing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(499));
        assertTrue(errors.isEmpty());
        // The extra millisecond reaches 500 and delivers exactly one error.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(1, errors.size());
        assertEquals(806, (int) errors.get(0));

        // Buffering that ends in time cancels the check.
        player.onBufferingUpdate(player, 0);
        player.onBufferingUpdate(player, 100);
        // 600 ms passes the 500 ms interval, so a check left pending would have added a second
        // error.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(1, errors.size());
    }

    @Test
    public void startAfterACompletedPlayerIsReleasedDoesNotCrash() {
        VideoPlayer player = new VideoPlayer();
        player.onCompletion(player);
        // Release follows completion. The test passes only if start on the released player neither
        // throws nor leaves it playing.
        player.release();

        // The completion belonged to the released player, so start does not resume it.
        player.start();
        assertFalse(player.isPlaying());
    }
}
