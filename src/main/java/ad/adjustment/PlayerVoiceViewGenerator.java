/*
 * Creates the mute toggle shown on a splash video ad and ties it to the player. Both generators
 * build a PlayerVoiceView positioned by its own createLayoutParams against the target container.
 * They register a player life listener on the video layout, which feeds the player to the view,
 * sets visibility from player info events and releases the view on destroy. They also attach a
 * click listener that flips the voice-closed state. generatePlayerVoiceView adds the view directly
 * and binds a player already present among the container's children.
 * generateVoiceViewWithSkipButton wraps the view in a horizontal row, which for source type 1 also
 * moves the skip button out of its parent to sit beside it.
 */
package ad.adjustment;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.renvozo.business.ads.core.GlobalAdConfig;
import com.renvozo.business.ads.core.StartupAdClient;
import com.renvozo.business.ads.core.agent.syncload.SyncLoadParams;
import com.renvozo.business.ads.core.view.VideoBaseLayout;
import com.renvozo.business.ads.meitu.ui.widget.MeituCountDownView;
import com.renvozo.business.ads.meitu.ui.widget.player.PlayerVoiceView;
import com.renvozo.mtplayer.widget.MTVideoView;
import video.player.AdVideoPlayerView;

import com.renvozo.util.ActivityUtils;
import com.renvozo.debug.Logger;

/**
 * 开屏声音view生成器
 */
public final class PlayerVoiceViewGenerator {
    private static final String TAG = "AdPlayerVoiceViewSingleGenerator";
    private static final boolean DEBUG = Logger.DEBUG;

    /**
     * The generator holds no fields, so one instance can serve any number of containers.
     */
    public PlayerVoiceViewGenerator(SyncLoadParams loadParams) {
    }

    /**
     * 绑定广告容器和PlayerVoiceView之间的状态相关的监听事件
     *
     * @param playVoiceLayout VoiceView所在的广告容器
     * @param retView         音量view
     */
    private void bindMediaPlayerListener(final VideoBaseLayout playVoiceLayout, final PlayerVoiceView retView) {
        //创建/信息/销毁
        playVoiceLayout.setMediaPlayerLifeListener(new VideoBaseLayout.MediaPlayerLifeListener() {
            // A fresh flag for each listener: once an event with what 5 has decided visibility,
            // later info events no longer change it.
            boolean voiceVisibilitySet = false;

            @Override
            public void onPlayerCreated(MTVideoView mMediaPlayer) {
                // A null player is ignored, so the view keeps any player bound to it earlier.
                if (mMediaPlayer == null) {
                    return;
                }
                if (DEBUG) {
                    Logger.info(TAG, "[PlayerTest] mediaPlayer is created");
                }
                retView.setMediaPlayer(mMediaPlayer);
            }

            @Override
            public void onPlayerDestroyed(MTVideoView mMediaPlayer) {
                // On destruction the view is released whichever player instance is passed,
                // including null.
                if (DEBUG) {
                    Logger.info(TAG, "[PlayerTest] mediaPlayer is destroyed");
                }
                // 销毁代理
                retView.release();
            }

            @Override
            public void onPlayerInfo(MTVideoView mediaPlayer, int what, int extra) {
                if (DEBUG) {
                    Logger.info(TAG, "[PlayerTest] mediaPlayer is info");
                }

                if (DEBUG) {
                    Logger.debug(TAG, "[PlayerTest] what = " + what + ", extra = " + extra);
                }

                //只有当what为5时，才根据extra值做判断；为其他值则默认显示
                if (5 == what) {

                    //可见性只设置一次
                    if (!this.voiceVisibilitySet) {

                        //extra为1时显示；反之，则不显示
                        if (DEBUG) {
                            Logger.info(TAG, "[PlayerTest] extra == 1 : " + (extra == 1));
                        }
                        // For what 5, extra 1 shows the view and any other extra hides it, so
                        // extra 0 gives GONE; only the first such event decides.
                        retView.setVisibility((extra == 1) ? View.VISIBLE : View.GONE);
                        this.voiceVisibilitySet = true;
                    }

                } else {
                    // Other events show the view only until a what-5 event has fixed visibility,
                    // so a view hidden that way is never shown again.
                    if (!this.voiceVisibilitySet) {
                        retView.setVisibility(View.VISIBLE);
                    }
                }
                if (DEBUG) {
                    Logger.debug(TAG, "[PlayerTest] playervoiceview.getVisible = "
                            + (retView.getVisibility() == View.VISIBLE));
                }
            }
        });
    }

    /**
     * 给PlayerVoiceView绑定监听事件
     *
     * @param retView PlayerVoiceView
     */
    private void bindClickListener(final PlayerVoiceView retView) {
        retView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (DEBUG) {
                    Logger.trace(TAG,
                            "[PlayerTest] playerVoiceView onclick listener isClose : " + retView.isVoiceClose);
                }
                // Each click inverts isVoiceClose through the setter rather than by writing the
                // field directly.
                if (retView.isVoiceClose) {
                    //打开
                    retView.setIsVoiceClose(false);

                } else {
                    //关闭
                    retView.setIsVoiceClose(true);
                }
            }
        });
    }

    /**
     * 生成开屏语音icon
     *
     * @param adContainer 广告容器
     * @return 广告icon
     */
    public PlayerVoiceView generatePlayerVoiceView(VideoBaseLayout adContainer, ViewGroup realContainer) {
        // Returns null only when realContainer or its context is null. Otherwise a new view is
        // returned, even though it is left unattached and unbound when adContainer is null or has
        // no children.
        if (DEBUG) {
            Logger.info(TAG, "[generatorPlayerVoiceView] START.");
        }
        //如果传过来的为空，则返回null
        if (realContainer == null) {
            if (DEBUG) {
                Logger.error(TAG, "adContainer is null");
            }
            return null;
        }

        //获取上下文，如果为空则返回null
        Context context = realContainer.getContext();
        if (context == null) {
            if (DEBUG) {
                Logger.error(TAG, "context is null");
            }
            return null;
        }

        //生成VoiceView
        PlayerVoiceView retView = new PlayerVoiceView(context);
        //设置layoutParams
        FrameLayout.LayoutParams adIconLP = (FrameLayout.LayoutParams) PlayerVoiceView.createLayoutParams(realContainer);

        //为VoiceView设置监听，并绑定相关
        if (adContainer != null && adContainer.getChildCount() > 0) {
            MTVideoView mMediaPlayer = null;
            int childCount = adContainer.getChildCount();
            // Every child is scanned, and each AdVideoPlayerView overwrites mMediaPlayer, so the
            // last one's player is kept even if it is null.
            for (int i = 0; i < childCount; i++) {
                View videoPalyerView = adContainer.getChildAt(i);
                if (videoPalyerView instanceof AdVideoPlayerView) {
                    AdVideoPlayerView ad = (AdVideoPlayerView) videoPalyerView;
                    mMediaPlayer = ad.getMediaPlayer();
                }
            }
            //bind相关
            bindMediaPlayerListener(adContainer, retView);

            // The listener covers players created later; a player already found among the children
            // is bound directly here.
            if (mMediaPlayer != null) {
                //绑定当前的播放器
                retView.setMediaPlayer(mMediaPlayer);
            }

            //绑定点击
            bindClickListener(retView);
            //添加VoiceView

            realContainer.addView(retView, adIconLP);
        }
        if (DEBUG) {
            Logger.info(TAG, "[generatorPlayerVoiceView] END.");
        }
        return retView;
    }

    public void generateVoiceViewWithSkipButton(ViewGroup realContainer, MeituCountDownView skip) {
        // Returns without adding anything when the container or its context is null. realContainer
        // must otherwise be a VideoBaseLayout, because it is cast to one to register the player
        // listener.
        if (realContainer == null) {
            if (DEBUG) {
                Logger.error(TAG, "adContainer is null");
            }
            return;
        }
        //获取上下文，如果为空则返回
        Context context = realContainer.getContext();
        if (context == null) {
            if (DEBUG) {
                Logger.error(TAG, "context is null");
            }
            return;
        }
        LinearLayout encapsulationView = new LinearLayout(context);
        //设置横向
        encapsulationView.setOrientation(LinearLayout.HORIZONTAL);
        encapsulationView.setGravity(Gravity.CENTER_VERTICAL);

        //生成VoiceView
        PlayerVoiceView retView = new PlayerVoiceView(context);
        //设置layoutParams
        FrameLayout.LayoutParams adIconLP = (FrameLayout.LayoutParams) PlayerVoiceView.createLayoutParams(realContainer);
        // The row is added with the voice view's params, so those placement rules apply to the
        // whole row, including the skip button when it joins.
        if (skip != null) {
            // 来源类型为1时，声音view与跳过按钮并排放置
            if (StartupAdClient.getInstance().getSourceType() == 1) {
                //1.从skip的父布局中移除skip
                ViewGroup parent = (ViewGroup) skip.getParent();
                // The skip view is detached first because a view can have only one parent; adding
                // it to the row while it still has a parent would throw IllegalStateException.
                if (parent != null) {
                    parent.removeView(skip);
                }

                //2.设置声音layout，宽度wrap，高度31dp
                LinearLayout.LayoutParams voiceLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ActivityUtils.dpToPx(GlobalAdConfig.getApplication(), 31.0f));
                // The voice view is fixed at 31dp tall, converted with the global Application's
                // density, and wraps its width.
                retView.setLayoutParams(voiceLayoutParams);

                //3.添加声音
                encapsulationView.addView(retView);

                //4.添加skip
                LinearLayout.LayoutParams skipLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // LinearLayout params replace whatever params the skip view had in its old parent.
                skip.setLayoutParams(skipLayoutParams);
                encapsulationView.addView(skip);
            } else {
                // For any other source type, and when there is no skip view, the row holds only
                // the voice view and the skip view stays where it was.
                encapsulationView.addView(retView);
            }
        } else {
            encapsulationView.addView(retView);
        }

        //bind相关
        bindMediaPlayerListener((VideoBaseLayout) realContainer, retView);
        //绑定点击
        bindClickListener(retView);
        //添加VoiceView
        realContainer.addView(encapsulationView, adIconLP);
    }
}
