/*
 * Entry point for video editing: callers chain Builder setters to collect the timeline content,
 * playback view, player strategy, save settings, listener lists and editor components, then call
 * build(). build() picks the concrete editor from the host type it was given. A Fragment host
 * yields a FragmentTimeLineEditor, an Activity host yields an AndroidTimeLineFactory, and any
 * other host yields null. The returned editor is then used through the abstract methods below.
 * These cover playback control, timeline changes that are applied asynchronously, and lifecycle
 * hooks that the host forwards from its own onPause, onResume and onDestroy.
 */
package app.media.timeline2;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.renvozo.library.media.model.BgMusicInfo;
import com.renvozo.library.media.model.FilterInfo;
import com.renvozo.library.media.model.MVSaveInfo;
import com.renvozo.library.media.model.PlayViewInfo;
import com.renvozo.library.media.model.WaterMarkInfo;
import com.renvozo.library.media.model.edit.TimeLineEditInfo;
import com.renvozo.library.media.model.mv.BaseMVInfo;
import com.renvozo.library.media.model.startegy.PlayerStrategyInfo;
import com.renvozo.media.mtmvcore.MTITrack;

import editor.component.AbstractEditorComponent;
import editor.component.TimeConverter;
import app.player.dispatch.MVPlayer;
import app.player.dispatch.PlayViewContainer;
import dh.TimelineListener;
import eh.ApplicationListener;
import eh.AudioSourceConfig;
import player.EffectSourceConfig;
import app.player.listener.OnPlayerPlayListener;
import eh.OnPlayerStateListener;
import app.player.util.MTMVLog;

import java.util.LinkedList;
import java.util.List;

/**
 * 对外暴露的视频剪辑入口类，请使用Builder进行构建获取该入口。
 */

public abstract class MVEditor {

    /**
     * Accumulates configuration before an editor exists. Every setter and add method returns this
     * so calls can be chained. The timeline-related setters keep no fields of their own: they
     * write straight into the shared timeLineEditInfo object.
     */
    public static class Builder {

        Context context;
        /**
         * Created eagerly and final, so the background music, MV info, watermark, fade and volume
         * setters all write into this one instance. Those setters can therefore be called in any
         * order before build().
         */
        final TimeLineEditInfo timeLineEditInfo = new TimeLineEditInfo();
        AbsTimeLineFactory editorConfig;
        PlayViewInfo playViewInfo;
        /**
         * Private and read only by build(), where its runtime type decides which editor subclass
         * is constructed.
         */
        private Object host;

        MTITrack.VFXFuncCallback vfxCallback;

        MTITrack.before_fl_image beforeImage;
        MTITrack.after_fl_image afterImage;

        /**
         * 可修改添加的滤镜实体
         */
        List<FilterInfo> filterInfos;

        /**
         * 监听媒体文件保存
         */
        final List<EffectSourceConfig> saveListeners = new LinkedList<>();

        /**
         * 监听播放列表变化
         */
        final List<OnPlayerPlayListener> playListeners = new LinkedList<>();

        /**
         * 监听播放器状态
         */
        final List<OnPlayerStateListener> editListeners = new LinkedList<>();

        /**
         * 监听Native层级相关事件
         */
        final List<ApplicationListener> nativeListeners = new LinkedList<>();

        /**
         * 播放器监听view切换
         */
        final List<AudioSourceConfig> viewListeners = new LinkedList<>();

        /**
         * timeLine状态监听
         */
        final List<TimelineListener> timelineListeners = new LinkedList<>();

        /**
         * 播放器信息
         */
        PlayerStrategyInfo strategyInfo = new PlayerStrategyInfo();

        /**
         * 媒体文件保存信息类
         */
        MVSaveInfo saveInfo;

        /**
         * 默认自动播放
         */
        boolean autoPlay = true;

        long startPosition = 0;

        /**
         * Kept in the order they were added. The add method drops nulls, so this list never holds
         * one.
         */
        final List<AbstractEditorComponent> editorComponents = new LinkedList<>();


        /**
         * Neither argument is checked here. A null host, or a host that is neither a Fragment nor
         * an Activity, only shows up later, when build() returns null.
         */
        public Builder(Context context, Object host) {
            this.context = context;
            this.host = host;
        }

        public Builder setBgMusic(BgMusicInfo info) {
            timeLineEditInfo.setBgMusicInfo(info);
            return this;
        }

        public Builder setMVInfo(@NonNull BaseMVInfo info) {
            timeLineEditInfo.setMVInfo(info);
            return this;
        }

        public Builder setPlayViewInfo(@NonNull PlayViewInfo playViewInfo) {
            this.playViewInfo = playViewInfo;
            return this;
        }


        /**
         * 配置播放器播放策略
         */
        public Builder setPlayerStrategyInfo(PlayerStrategyInfo strategyInfo) {
            // A null strategy is logged as an error and ignored. The default PlayerStrategyInfo
            // from the field initializer stays in place, so strategyInfo is never null when
            // build() runs.
            if (strategyInfo == null) {
                MTMVLog.logError("Builder", "configPlayStrategyInfo is null");
                return this;
            }
            this.strategyInfo = strategyInfo;
            return this;
        }

        /**
         * 视频文件保存信息控制
         */
        public Builder setMVSaveInfo(@NonNull MVSaveInfo saveInfo) {
            this.saveInfo = saveInfo;
            return this;
        }

        public Builder setEditorConfig(AbsTimeLineFactory editorConfig) {
            this.editorConfig = editorConfig;
            return this;
        }

        public Builder addOnPlayerPlayListener(OnPlayerPlayListener listener) {
            // As in the other add methods, a null listener is logged and skipped rather than
            // thrown. No duplicate check is made, so adding the same listener twice stores it
            // twice.
            if (listener == null) {
                MTMVLog.logInfo("Builder", "addOnPlayerPlayListener is null");
                return this;
            }
            playListeners.add(listener);
            return this;
        }

        public Builder addOnPlayerViewChangedListener(AudioSourceConfig listener) {
            if (listener == null) {
                MTMVLog.logInfo("Builder", "addOnPlayerViewChangedListener is null");
                return this;
            }
            viewListeners.add(listener);
            return this;
        }

        public Builder addOnSaveListener(EffectSourceConfig listener) {
            if (listener == null) {
                MTMVLog.logInfo("Builder", "addOnSaveListener is null");
                return this;
            }
            saveListeners.add(listener);
            return this;
        }

        public Builder addNativeApplicationListener(ApplicationListener listener) {
            // Unlike the other add methods, this one also logs each listener it accepts, at debug
            // level.
            if (listener == null) {
                MTMVLog.logInfo("Builder", "addNativeApplicationListener is null");
            } else {
                nativeListeners.add(listener);
                MTMVLog.logDebug("Builder", "addNativeApplicationListener sucess:" + listener);
            }
            return this;
        }

        public Builder setWaterMark(WaterMarkInfo info) {
            timeLineEditInfo.setWaterMark(info);
            return this;
        }

        /**
         * The value is handed unchanged to TimeLineEditInfo; no range or unit check is made in the
         * builder. setAudioFadeOut, setBgMusicVolume and setVolume follow the same pattern.
         */
        public Builder setAudioFadeIn(int time) {
            timeLineEditInfo.setAudioFadeIn(time);
            return this;
        }

        public Builder setAudioFadeOut(int time) {
            timeLineEditInfo.setAudioFadeOut(time);
            return this;
        }

        public Builder setBgMusicVolume(float volume) {
            timeLineEditInfo.setBgMusicVolume(volume);
            return this;
        }

        public Builder setVolume(float volume) {
            timeLineEditInfo.setVolume(volume);
            return this;
        }


        public Builder addEditorComponent(AbstractEditorComponent editorComponent) {

            // A null component is logged and skipped, so callers can pass optional components
            // without checking them first.
            if (editorComponent == null) {
                MTMVLog.logInfo("Builder", "addEditorComponent is null");
                return this;
            }
            editorComponents.add(editorComponent);
            return this;
        }

        //build get editor 判断宿主

        public MVEditor build() {
            // Fragment and Activity are unrelated classes, so at most one branch can match. For
            // any other host type the method returns null instead of throwing, which means callers
            // must null-check the result.
            Object host = this.host;
            if (host instanceof Fragment) {
                return new FragmentTimeLineEditor(this, (Fragment) host);
            }
            if (host instanceof Activity) {
                return new AndroidTimeLineFactory(this, (Activity) host);
            }
            return null;
        }
    }


    /**
     * The parameter is typed as Object, so each subclass decides which view types it accepts.
     */
    public abstract void bindView(Object view);

    /** The editor of the timeline that plays. */
    public abstract BaseTimeLineEditor getTimeLineEditor();

    /**
     * 获取播放view
     */
    public abstract PlayViewContainer getPlayerInfo();


    public abstract MVPlayer getPlayerControl();
    /** The editor of the timeline that plays (the same as getTimeLineEditor). */
    public BaseTimeLineEditor getPlayerView() {
        return getTimeLineEditor();
    }

    public abstract MTITrack.before_fl_image getBeforeFlImage();

    public abstract MTITrack.after_fl_image getAfterFlImage();

    public abstract MTITrack.VFXFuncCallback getVFXFuncCallback();
    /**
     * 视频播放
     */
    public abstract void start();

    public abstract void stop();

    public abstract void pause();

    /**
     * 播放指定位置
     *
     * @param timeMs 播放位置
     */
    public abstract void seekTo(long timeMs);


    public abstract void release();

    public abstract MVSaveInfo getMVSaveInfo();

    /**
     * 获取播放进度
     */
    public abstract float getProgress() ;

    public abstract BaseMVInfo getMVInfo();

    public abstract void setBgMusic(BgMusicInfo bgMusicInfo);

    public abstract void setWaterMark(WaterMarkInfo info);

    @Nullable
    public abstract WaterMarkInfo getWaterMark();


    /**
     * @return true for is playing
     */
    public abstract boolean isPlaying();

    public abstract TimeConverter getEditorComponentGroup();

    public abstract void applyAsync();

    /** Builds the timeline again and prepares the player at the position. */
    public abstract void applyAsync(long position);

    /** The next page pause keeps the player (for a page that comes back). */
    public abstract void setCurrLifecycleKeep();

    public abstract boolean isEnableSeparateVideoSpeed();

    /**
     * Receives the pausing component as an Object; the subclass interprets its type. onResume and
     * onDestroy take no argument.
     */
    public abstract void onPause(Object component);

    public abstract void onResume();

    public abstract void onDestroy();

}
