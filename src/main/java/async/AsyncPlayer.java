package async;

import android.media.MediaPlayer;

/**
 * A MediaPlayer that is prepared asynchronously and remembers the playback state its owner last
 * set (3 once prepared), so the owner can tell a prepared player from one still preparing.
 */
public class AsyncPlayer extends MediaPlayer {

    private volatile int status;

    public static AsyncPlayer create() {
        return new AsyncPlayer();
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
