package editor;

import android.app.Activity;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.media.timeline2.MVEditor;
import app.player.dispatch.MVPlayer;

/**
 * One editing session of a video screen: builds the editor from the screen's builder, hands out
 * the editor and its player, saves the result, and pauses playback while the hosting page is
 * paused.
 */
public class EditorController {

    /** Told when a page of the session has been paused. */
    public interface FragmentCallback {
        void onFragmentPaused(Fragment fragment);
    }

    @Nullable
    private MVEditor editor;
    @Nullable
    private MVPlayer player;
    @Nullable
    private FragmentCallback fragmentCallback;
    private String pageName;
    private boolean pausedByPage;

    /**
     * Builds the editor for the builder's host; false when there is no live activity or the host
     * can't carry an editor.
     */
    public boolean init(MVEditor.Builder builder, @Nullable Activity activity) {
        if (builder == null || activity == null || activity.isFinishing()) {
            return false;
        }
        editor = builder.build();
        if (editor == null) {
            return false;
        }
        player = editor.getPlayerControl();
        return player != null;
    }

    @Nullable
    public MVEditor getEditor() {
        return editor;
    }

    @Nullable
    public MVPlayer getPlayer() {
        return player;
    }

    /** Saves the edited video to the path. */
    public void save(String savePath) {
        if (player != null) {
            player.save(savePath);
        }
    }

    /** Pauses what plays while the page is paused; onFragmentResume plays it again. */
    public void onFragmentPause(Fragment fragment, boolean invisible) {
        if (editor != null && editor.isPlaying()) {
            editor.pause();
            pausedByPage = true;
        }
    }

    public void onFragmentResume() {
        if (editor != null && pausedByPage) {
            pausedByPage = false;
            editor.start();
        }
    }

    /** Pauses what plays when its page pauses; keepPaused marks it to play again on resume. */
    public void pause(Activity activity, boolean keepPaused) {
        if (editor != null && editor.isPlaying()) {
            editor.pause();
            pausedByPage = keepPaused;
        }
    }

    public void resume() {
        onFragmentResume();
    }

    public void release() {
        if (editor != null) {
            editor.release();
            editor = null;
            player = null;
        }
    }

    @Nullable
    public FragmentCallback getFragmentCallback() {
        return fragmentCallback;
    }

    public void setFragmentCallback(@Nullable FragmentCallback callback) {
        this.fragmentCallback = callback;
    }

    public void setPageName(String pageName) {
        this.pageName = pageName;
    }
}
