/*
 * Abstract base for music fragments that pairs a player assigned by subclasses with a
 * PlaybackReporter. It saves the player's current position whenever playback pauses, switches item
 * or is released, and passes that position to the reporter when a play report is finished. Pause
 * and resume are also relayed to the EditorController that the subclass returns. UI work is posted
 * only while the activity is alive, and the keep-alive flag decides whether destruction finishes
 * the report.
 */
package music.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;

import app.player.dispatch.MVPlayer;
import app.player.util.FragmentVisibility;
import com.renvozo.music.MusicItemEntity;
import com.renvozo.music.PlaybackReporter;
import videoeditor.VideoEditorListenerAdapter;
import editor.EditorController;

public abstract class MusicFragment extends LifecycleFragment {

    /**
     * 配置
     */
    @NonNull
    protected VideoEditorListenerAdapter musicConfig = null;

    /**
     * 播放位置
     */
    private long position;
    /**
     * 播放帮助类
     */
    private PlaybackReporter playHelper = new PlaybackReporter(2);
    /**
     * 播放器
     */
    protected MVPlayer player;
    /**
     * 编辑控制器
     */
    protected EditorController host;
    /**
     * Activity
     */
    protected Activity activity;
    /**
     * 主容器
     */
    protected FrameLayout container;
    /**
     * 页面名称
     */
    private String pageName;
    /**
     * 是否保持存活
     */
    private boolean keepAlive;

    @Override
    @TargetApi(23)
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = getActivity();
    }

    protected boolean shouldAutoResume() {
        return true;
    }

    /**
     * Visibility is checked and the position saved before super.onPause, so the host and its
     * fragment callback hear of the pause before the lifecycle listener does; with no host the
     * position is not saved at all.
     */
    @Override
    public void onPause() {
        if (getMusicHost() != null) {
            boolean invisible = !FragmentVisibility.isFragmentVisible(this);
            if (player != null) {
                position = player.getCurrentPosition();
            }
            getMusicHost().onFragmentPause(this, invisible);
        }
        if (getMusicHost() != null && getMusicHost().getFragmentCallback() != null) {
            getMusicHost().getFragmentCallback().onFragmentPaused(this);
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Here super runs first, so the lifecycle listener resumes before the host does; a
        // subclass that returns false from shouldAutoResume keeps the host from resuming.
        if (shouldAutoResume() && getMusicHost() != null) {
            getMusicHost().onFragmentResume();
        }
    }

    @Override
    public void onDestroy() {
        // With keepAlive set, the open report is not finished on destroy and is left to
        // savePositionAndRelease.
        if (!keepAlive) {
            releasePlayer();
        }
        super.onDestroy();
    }

    public void savePositionAndRelease() {
        // Without a player nothing is reported, unlike playItem, which finishes the report either
        // way.
        if (player != null) {
            position = player.getCurrentPosition();
            releasePlayer();
        }
    }

    /**
     * Releasing only closes the report with the saved position; the player object itself is
     * neither paused nor cleared here.
     */
    private void releasePlayer() {
        playHelper.finish(position);
    }

    /** A play that reached its end counts as one repeat of the item for the play report. */
    protected void handlePlayEnd() {
        playHelper.increaseCount();
    }

    public void startPlayer() {
        if (player != null) {
            player.start();
        }
    }

    /**
     * Only the reporter's repeat count is reset; the player's state is not touched.
     */
    public void clearPlayer() {
        playHelper.resetCount();
    }

    public void pausePlayer() {
        if (player != null) {
            position = player.getCurrentPosition();
            player.pause();
        }
    }

    public void playItem(MusicItemEntity musicItemEntity) {
        if (player != null) {
            position = player.getCurrentPosition();
        }
        // The current item's report is closed before the new item is set up, and a missing player
        // gives a duration of zero.
        releasePlayer();
        playHelper.setPlayInfo(musicItemEntity, player != null ? player.getDuration() : 0);
    }

    public boolean isPlaying() {
        return this.player != null && this.player.isPlaying();
    }

    public void postToUi(Runnable runnable) {
        // A null runnable, or a missing, finishing or destroyed activity, makes the work drop
        // silently instead of being queued.
        if (runnable == null) {
            return;
        }
        Activity activity = getAliveActivity();

        if (activity != null) {
            activity.runOnUiThread(runnable);
        }
    }

    public abstract EditorController getMusicHost();

    public MVPlayer getPlayer() {
        return player;
    }

    /**
     * 返回未结束且未销毁的 Activity，否则返回 null
     */
    public Activity getAliveActivity() {
        Activity result = getActivity();
        if (result == null || result.isFinishing()) {
            return null;
        }
        if (result.isDestroyed()) {
            return null;
        }
        return result;
    }

    public String getPageName() {
        return pageName;
    }

    public <T extends View> T findView(View parent, @IdRes int id) {
        return parent.findViewById(id);
    }

    public void setPageName(String pageName) {
        // Without a host the name is neither forwarded nor stored, so getPageName keeps its old
        // value.
        if (host != null) {
            host.setPageName(pageName);
            this.pageName = pageName;
        }
    }

    public void setKeepAlive(boolean keepAlive) {
        this.keepAlive = keepAlive;
    }

    public void setMusicConfig(@NonNull VideoEditorListenerAdapter musicConfig) {
        this.musicConfig = musicConfig;
    }
}
