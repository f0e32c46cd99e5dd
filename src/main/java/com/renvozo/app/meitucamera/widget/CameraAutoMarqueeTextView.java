/*
 * Shows the music track chosen in PublishStore as scrolling text and plays it. The player is
 * created on the first setPlaying(true); later calls seek, resume or pause that same player. If no
 * track was selected, nothing is shown or played.
 */
package com.renvozo.app.meitucamera.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.FragmentActivity;

import com.renvozo.mtcommunity.common.bean.MusicBean;
import com.renvozo.mtcommunity.publish.PublishStore;
import com.renvozo.music.MusicItemEntity;
import com.renvozo.music.MusicPlayController;
import com.renvozo.util.ActivityUtils;

public class CameraAutoMarqueeTextView extends AppCompatTextView {
    /**
     * Read once when the view is built, so a later change to the selection is not seen by this
     * view.
     */
    private MusicBean musicBean = PublishStore.INSTANCE.getSelectedMusic();
    private MusicPlayController musicPlayer;
    private long startPosition;

    public CameraAutoMarqueeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Music source 2 shows the track name; any other source shows its description. A player is
     * made only when the context resolves to a FragmentActivity, tied to its lifecycle. Otherwise
     * musicPlayer stays null, and the next setPlaying(true) tries again.
     */
    private void bindMusic() {
        // -1 makes the marquee repeat without end.
        setMarqueeRepeatLimit(-1);
        if (null != musicBean) {
            if (musicBean.getMusicSource() == 2) {
                setText(musicBean.getMusicName());
            } else {
                setText(musicBean.getMusicDescription());
            }
            setVisibility(VISIBLE);
            Activity activity = ActivityUtils.getActivity(getContext());
            if (activity instanceof FragmentActivity) {
                musicPlayer = new MusicPlayController(((FragmentActivity) activity).getLifecycle());
                musicPlayer.startPlayback(MusicItemEntity.generateMuiscItemEntity(musicBean), startPosition);
            }
        }
    }

    /**
     * 播放或暂停
     *
     * @param isPlaying true 播放
     */
    public void setPlaying(boolean isPlaying, long positionMs) {
        if (musicBean == null) {
            return;
        }
        if (isPlaying) {
            if (musicPlayer == null) {
                // A negative position, such as the -1 from playOrPause, keeps the start or seek
                // position that is already set.
                if (positionMs >= 0) {
                    startPosition = positionMs;
                }
                bindMusic();
            } else {
                if (positionMs >= 0) {
                    musicPlayer.seekTo(positionMs);
                }
                musicPlayer.resumePlay();
            }
        } else {
            if (musicPlayer != null) {
                musicPlayer.pause();
            }
        }
    }

    /**
     * 播放或者暂停
     */
    public void playOrPause(boolean playing) {
        setPlaying(playing, -1);
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // TextView scrolls a marquee only while the view is selected, so selection follows
        // visibility.
        if (visibility == VISIBLE) {
            setSelected(true);
        } else {
            setSelected(false);
        }
    }
}
