/*
 * Drives a video-editing session. It reads a builder's configuration, starts the native rendering
 * application and its play view, and rebuilds the timeline whenever an apply is requested. An
 * apply hops to the main thread, cancels any pending build and locks components against editing.
 * It then builds a new timeline either inline or on TimelineExecutor, and hands it to a
 * main-thread runnable that swaps it in, rebuilds the time converter, re-attaches components and
 * prepares the player at applyPosition. MVEditorState carries the flags these steps share, and an
 * apply that arrives before the native application reports creation is deferred to that callback.
 */
package app.media.timeline2;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.MainThread;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.renvozo.library.media.model.BgMusicInfo;
import com.renvozo.library.media.model.FilterInfo;
import com.renvozo.library.media.model.FilterInputSourceInfo;
import com.renvozo.library.media.model.MVSaveInfo;
import com.renvozo.library.media.model.PlayViewInfo;
import com.renvozo.library.media.model.WaterMarkInfo;
import com.renvozo.library.media.model.edit.TimeLineEditInfo;
import com.renvozo.library.media.model.mv.BaseMVInfo;
import com.renvozo.library.media.model.mv.VideoMetadata;
import com.renvozo.library.media.model.startegy.PlayerStrategyInfo;
import com.renvozo.media.mtmvcore.MTITrack;
import com.renvozo.media.mtmvcore.MTMVConfig;
import com.renvozo.mtmvcore.application.MTMVCoreApplication;
import com.renvozo.mtmvcore.backend.android.AndroidApplication;
import com.renvozo.mtmvcore.backend.android.AndroidApplicationConfiguration;
import com.renvozo.mtmvcore.backend.android.AndroidFragmentApplication;
import com.renvozo.mtmvcore.backend.android.ApplicationLifecycleAdapter;
import com.renvozo.mtmvcore.backend.android.offscreenthread.IAssignSharedOpenglEnv;
import com.renvozo.opengl.GLShaderParam;
import com.renvozo.opengl.Graphics;

import editor.component.AbstractEditorComponent;
import editor.component.EditorComponentEventDispatcher;
import editor.component.TimeConverter;
import dh.TimelineListener;
import logging.LogConfig;
import app.player.dispatch.MVPlayer;
import app.player.dispatch.PlayViewContainer;
import app.player.dispatch.PlayerEventDispatcher;
import screen.size.ScreenSize;
import app.media.timeline.DefaultTimelineFactory;
import app.player.util.MTMVLog;
import app.player.util.MainThreadUtil;
import app.player.util.TimelineExecutor;
import app.player.util.VideoMetadataFilter;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.Semaphore;

/**
 * Both constructors only copy builder configuration; initEditor must then run with the host before
 * applies or teardown, since it assigns mtmvApplication, player and the creation listener that
 * marks the native framework ready.
 */
public class MVEditorImpl extends MVEditor {

    /**
     * Handed to the player in initEditor, so the save, play, view-change, seek and application
     * listeners registered in initConfig receive the player's events.
     */
    private final PlayerEventDispatcher timeLineEventManager = new PlayerEventDispatcher();
    /**
     * Each of these is told onEditorInit once, near the end of initEditor.
     */
    private final List<TimelineListener> extendComponents = new ArrayList<>();
    /**
     * Iterated on the main thread to attach, lock, unlock and notify components; onDestroy also
     * walks it from the offscreen thread during release.
     */
    private final List<AbstractEditorComponent> editorComponents = new LinkedList<>();
    private final EditorComponentEventDispatcher componentManager = new EditorComponentEventDispatcher();
    /**
     * Flags shared between the main thread and the native creation callback; an apply reads them
     * to decide whether it can run yet.
     */
    private final MVEditorState editorState = new MVEditorState();
    private final long defaultFrameInterval = 64;
    protected MVPlayer player;
    protected Context context;
    //time line
    private BaseTimeLineEditor timeLineEditor;
    private PlayerStrategyInfo strategyInfo;
    private TimeLineEditInfo timeLineEditInfo;
    private List<FilterInfo> filterInfos;
    private MVSaveInfo saveInfo;
    //time line end
    private MTMVCoreApplication mtmvApplication;
    private MTITrack.VFXFuncCallback vfxFuncCallback;
    private MTITrack.before_fl_image beforeFlImage;
    private MTITrack.after_fl_image afterFlImage;
    private IAssignSharedOpenglEnv sharedGlEnvAssigner;
    private AbsTimeLineFactory timeLineFactory;
    private TimeConverter timeConverter;
    /**
     * Kept beside prepareFuture because cancel(false) does not interrupt a build already running,
     * so the runnable's own flag lets it stop and release what it built.
     */
    private CreateTimeLineRunnable createTimeLineTask;
    private FutureTask<Boolean> prepareFuture;
    /**
     * Volatile because it is assigned from the executor thread when an async build finishes, and
     * read on the main thread by doApply, onPause and onDestroy.
     */
    private volatile PrepareOnMainRunnable prepareRunnable;
    /**
     * One-shot flag: the next onPause consumes it and, for that pause only, leaves pending
     * timeline work running.
     */
    private boolean lifecycleKeep;
    private long pendingPosition = -1;
    private PlayViewContainer playViewContainer;
    private PlayViewInfo playViewInfo;
    /**
     * Makes onDestroy run once, since both release() and a finishing onPause call it.
     */
    private boolean destroyed = false;

    /**
     * the position the player is prepared at after each apply.
     */
    private long applyPosition = 0;

    protected <T extends Activity & ApplicationLifecycleAdapter> MVEditorImpl(final Builder builder, final T t) {
        init(builder);
    }

    protected <T extends Fragment & ApplicationLifecycleAdapter> MVEditorImpl(final Builder builder, final T t) {
        init(builder);
    }

    /**
     * Rounds odd output dimensions up to the next even value in place, e.g. 721x1280 becomes
     * 722x1280; zero stays zero because it is even, and a null info only logs.
     */
    private void checkSaveInfo(MVSaveInfo saveInfo) {
        MTMVLog.logDebug("MVEditorImpl", "checkSaveInfo");
        if (saveInfo == null) {
            MTMVLog.logInfo("MVEditorImpl", "mvSaveInfo is null");
            return;
        }
        int outputWidth = saveInfo.getOutputWidth();
        if ((outputWidth & 1) != 0) {
            MTMVLog.logDebug("MVEditorImpl", "mvSaveInfo outputWidth must be not odd number:" + outputWidth);
            outputWidth += 1;
            saveInfo.setOutputWidth(outputWidth);
        }
        int outputHeight = saveInfo.getOutputHeight();
        if ((outputHeight & 1) != 0) {
            MTMVLog.logDebug("MVEditorImpl", "mvSaveInfo outputHeight must be not odd number:" + outputHeight);
            outputHeight += 1;
            saveInfo.setOutputHeight(outputHeight);
        }

        MTMVLog.logDebug("MVEditorImpl", "mvSaveInfo outputWidth:" + saveInfo.getOutputWidth() + " outputHeight:" + saveInfo.getOutputHeight());
    }

    /**
     * init base data.
     */
    private void init(final Builder builder) {
        // initConfig below reads getMVInfo, so timeLineEditInfo must be assigned there before the
        // save-size fallback uses it.
        context = builder.context;
        timeConverter = new TimeConverter();
        initConfig(builder);
    }

    private BaseTimeLineEditor createTimeLine() {
        // Runs on whatever thread calls it: the main thread for a sync apply and a
        // TimelineExecutor thread for an async one; the factory receives this editor so it can
        // read configuration.
        MTMVLog.logDebug("MVEditorImpl", "createTimeLine:" + Thread.currentThread());
        long tm = System.currentTimeMillis();
        BaseTimeLineEditor timeLineEditor = timeLineFactory.buildTimeLine(context, this);
        tm = System.currentTimeMillis() - tm;
        MTMVLog.logDebug("MVEditorImpl", "createTimeLine cost time:" + tm);
        return timeLineEditor;
    }

    /**
     * apply time line config.
     */
    private void doApply(final boolean isSync, final boolean isRebuild) {
        MTMVLog.logDebug("MVEditorImpl", "doApply isSync:" + isSync + " isRebuild:" + isRebuild + " threadName:" + Thread.currentThread().getName());
        // All apply bookkeeping is done inside a main-thread runnable, so the pending-task fields
        // and editable flags are replaced there regardless of the caller's thread.
        MainThreadUtil.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                MTMVLog.logDebug("MVEditorImpl", "doApply in ui thread");
                // Before the native creation callback, the request is only recorded; the callback
                // then calls applyAsync(applyPosition), so even a sync request made this early
                // ends up replayed as an async one.
                if (!editorState.isNativeFrameworkInitialized()) {
                    MTMVLog.logDebug("MVEditorImpl", "native framework initialization was not completed!");
                    editorState.setInitNeedApplyAsync(true);
                    return;
                }
                // Cancelling the future stops a build that has not started; setting the runnable's
                // flag covers one already running, which then releases its editor after
                // createTimeLine returns.
                if (prepareFuture != null) {
                    MTMVLog.logDebug("MVEditorImpl", " mPrepareFutureTask cancel");
                    prepareFuture.cancel(false);
                    createTimeLineTask.setCanceled(true);
                }
                // A prepare already posted to the main thread will release its editor instead of
                // swapping it in.
                if (prepareRunnable != null) {
                    prepareRunnable.setCanceled(true);
                }
                // Current editor and components stay locked until initTimeLineInfo unlocks them on
                // the new timeline.
                notifyEditorComponentEditable(timeLineEditor, false);
                // The sync path stops the player and builds here on the main thread, yet the swap
                // itself still happens in a later posted runnable.
                if (isSync) {
                    MVPlayer player = getPlayerControl();
                    if (player != null) {
                        player.stopPlayerSync();
                    }
                    BaseTimeLineEditor editor = createTimeLine();
                    initAndPrepareOnUIThread(editor, isRebuild);
                } else {
                    // A fresh runnable and future per apply, so cancelling the previous pair never
                    // affects this one.
                    createTimeLineTask = new CreateTimeLineRunnable(isRebuild);
                    prepareFuture = new FutureTask<Boolean>(createTimeLineTask, null);
                    TimelineExecutor.getExecutor().submit(prepareFuture);
                }
            }
        });
    }

    /**
     * Converts each FilterInfo with its texture inputs into a GLShaderParam and registers them as
     * one batch; the params are released whatever the result, and a null or empty list returns
     * true without registering anything.
     */
    private boolean doRegisterFilterInfo(List<FilterInfo> filterInfos) {
        MTMVLog.logDebug("MVEditorImpl", "doRegisterFilterInfo");
        boolean result = true;
        if (filterInfos != null && filterInfos.size() > 0) {
            MTMVLog.logDebug("MVEditorImpl", "filter info size: " + filterInfos.size());
            final List<GLShaderParam> paramList = new LinkedList<>();
            for (FilterInfo info : filterInfos) {
                final GLShaderParam param = new GLShaderParam(info.getFilterId(), info.getShaderType());
                final List<FilterInputSourceInfo> sourceInfos = info.getFilterInputSource();
                if (sourceInfos != null) {
                    for (FilterInputSourceInfo sourceInfo : sourceInfos) {
                        // Binds each input source at its own index, in list order.
                        param.setTexture(sourceInfo.getSource(), sourceInfo.getIndex(), sourceInfo.isEncrypt());
                    }
                }
                paramList.add(param);
            }
            result = Graphics.registerShaderParam(paramList);
            for (GLShaderParam param : paramList) {
                param.release();
            }
            paramList.clear();
        } else {
            MTMVLog.logDebug("MVEditorImpl", "filter info is empty");
        }
        return result;
    }

    private void initApplication() {
        // The one singleton serves as both the render application and the shared GL environment
        // assigner passed to initializeForView.
        mtmvApplication = MTMVCoreApplication.getInstance();
        sharedGlEnvAssigner = mtmvApplication;
    }

    private void initAndPrepareOnUIThread(final BaseTimeLineEditor timeLineEditor, boolean isRebuild) {
        MTMVLog.logDebug("MVEditorImpl", "initAndPrepareOnUIThread");
        // May run on an executor thread; each call replaces prepareRunnable, so only the latest
        // prepare can be cancelled, and applyPosition is read now, not when the runnable executes.
        prepareRunnable = new PrepareOnMainRunnable(timeLineEditor, isRebuild, applyPosition);
        MainThreadUtil.runOnMainThread(prepareRunnable);
    }

    private void initConfig(final Builder builder) {
        MTMVLog.logDebug("MVEditorImpl", "initConfig");
        // Copies builder settings; when no save info is given, one is created from the MV output
        // size.
        applyPosition = builder.startPosition;
        playViewInfo = builder.playViewInfo;
        strategyInfo = builder.strategyInfo;
        timeLineEditInfo = builder.timeLineEditInfo;
        filterInfos = builder.filterInfos;
        saveInfo = builder.saveInfo;
        if (saveInfo == null) {
            MTMVLog.logInfo("MVEditorImpl", "please use save info");
            saveInfo = new MVSaveInfo();
            saveInfo.setOutputWidth(getMVInfo().getMVOutputWidth());
            saveInfo.setOutputHeight(getMVInfo().getMVOutputHeight());
        }
        // Non-positive sizes are only logged here, not corrected.
        if (saveInfo.getOutputWidth() <= 0 || saveInfo.getOutputHeight() <= 0) {
            MTMVLog.logInfo("MVEditorImpl", "the save info output size must be greater than 0, width:" + saveInfo.getOutputWidth() + " height:" + saveInfo.getOutputHeight());
        }
        // With autoPlay, the creation callback will start the first apply on its own.
        editorState.setInitNeedApplyAsync(builder.autoPlay);
        // Clearing first keeps a repeated configuration from registering listeners twice.
        timeLineEventManager.clearListeners();
        timeLineEventManager.addSaveListeners(builder.saveListeners);
        timeLineEventManager.addPlayListeners(builder.playListeners);
        timeLineEventManager.addPlayerViewChangedListeners(builder.viewListeners);
        timeLineEventManager.addSeekCompleteListeners(builder.editListeners);
        timeLineEventManager.addApplicationListeners(builder.nativeListeners);
        extendComponents.clear();
        extendComponents.addAll(builder.timelineListeners);
        editorComponents.addAll(builder.editorComponents);
        componentManager.clearComponents();
        componentManager.addEditorComponents(editorComponents);
        // The builder's editorConfig is the timeline factory; DefaultTimelineFactory is used when
        // none is given.
        timeLineFactory = builder.editorConfig;
        if (this.timeLineFactory == null) {
            this.timeLineFactory = new DefaultTimelineFactory();
        }
        beforeFlImage = builder.beforeImage;
        afterFlImage = builder.afterImage;
        vfxFuncCallback = builder.vfxCallback;
    }

    private void initExtendPlayerComponent() {
        MTMVLog.logDebug("MVEditorImpl", "initExtendPlayerComponent");
        for (TimelineListener extendPlayerComponent : extendComponents) {
            extendPlayerComponent.onEditorInit(this);
        }
    }

    /**
     * set segments to be converted.
     */
    private void initTimeConverter() {
        // Each video becomes one converter segment: its own speed when separate speeds are
        // enabled, else the global speed, plus its duration. E.g. clips of 3000 and 5000 ms at
        // global speed 2.0 give speeds [2.0, 2.0] and durations [3000, 5000]. With no videos, the
        // converter keeps its previous segments.
        List<VideoMetadata> videoMetadates = VideoMetadataFilter.getVideoMetadataList(getMVInfo());
        if (videoMetadates.isEmpty()) {
            MTMVLog.logDebug("MVEditorImpl", "initTimeConverter:no video found");
            return;
        }
        float speed = timeLineEditInfo.getSpeed();
        List<Float> speeds = new LinkedList<>();
        List<Long> durations = new LinkedList<>();
        for (VideoMetadata videoMetadate : videoMetadates) {
            if (timeLineEditInfo.isEnableSeparateVideoSpeed()) {
                speeds.add(videoMetadate.getSpeed());
            } else {
                speeds.add(speed);
            }
            durations.add(videoMetadate.getDuration());
        }
        timeConverter.setSegments(speeds, durations, 0);
    }

    private void initTimeLineInfo(BaseTimeLineEditor newEditor) {
        MTMVLog.logDebug("MVEditorImpl", "initTimeLineInfo");
        // A null editor still unlocks components, but none of them are attached to a timeline.
        if (newEditor != null) {
            newEditor.setEditInfo(timeLineEditInfo);
        }
        notifyEditorAttachTimeLine(newEditor);
        notifyEditorComponentEditable(newEditor, true);
    }

    /**
     * notify components that the time line has been attached.
     */
    @MainThread
    private void notifyEditorAttachTimeLine(BaseTimeLineEditor timeLineEditor) {
        MTMVLog.logDebug("MVEditorImpl", "notifyEditorAttachTimeLine:");
        if (timeLineEditor != null) {
            // Each component receives the underlying timeline, not the editor wrapper.
            for (AbstractEditorComponent component : editorComponents) {
                component.attachTimeLine(timeLineEditor.getTimeLine());
            }
        }
    }

    @MainThread
    private void notifyEditorComponentDetach() {
        // Pushes edit info into the timeline editor first, then into every component.
        if (timeLineEditor != null) {
            timeLineEditor.applyEditInfo();
        }
        for (AbstractEditorComponent component : editorComponents) {
            component.applyEditInfo();
        }
    }

    /**
     * notify each component that it is bound to this editor.
     */
    @MainThread
    private void notifyEditorComponentAttach() {
        // Called once from initEditor, after the player exists, so components can reach it through
        // this editor.
        for (AbstractEditorComponent component : editorComponents) {
            component.attachEditor(this);
        }
    }

    @MainThread
    private void notifyEditorComponentEditable(BaseTimeLineEditor timeLineEditor, boolean isEditable) {
        MTMVLog.logDebug("MVEditorImpl", "notifyEditorComponentEditable:" + isEditable);
        if (timeLineEditor != null) {
            // Editor and components are always switched together, so none can edit while the
            // others are locked.
            timeLineEditor.setEditable(isEditable);
        }
        for (AbstractEditorComponent component : editorComponents) {
            component.setEditable(isEditable);
        }
    }

    /**
     * notify the old time line will be separate from all component, it will be release soon.
     */
    @MainThread
    private void notifyEditorComponentInvalidTimeLine() {
        MTMVLog.logDebug("MVEditorImpl", "notifyEditorComponentInvalidTimeLine:");
        // Runs before the old editor's release2 in switchTimeLine, so components let go of the
        // timeline while it is still valid.
        for (AbstractEditorComponent component : editorComponents) {
            component.detachTimeLineForReCreate();
        }
    }

    /**
     * notify the component if destroy has been invoked, all component will be release.
     * this will be invoked in GL thread.
     */
    @MainThread
    private void notifyEditorComponentRelease() {
        MTMVLog.logDebug("MVEditorImpl", "notifyEditorComponentRelease");
        // Components are released before the timeline editor they reference; nulling the field
        // makes a later swap skip releasing it again.
        for (AbstractEditorComponent component : editorComponents) {
            component.release();
        }
        if (timeLineEditor != null) {
            timeLineEditor.release2();
            timeLineEditor = null;
        }
    }

    private void releasePlayer() {
        MTMVLog.logDebug("MVEditorImpl", "releasePlayer");
        // Nulling the field makes start, stop, pause and seekTo no-ops afterwards.
        if (player != null) {
            player.release();
            player = null;
            MTMVLog.logWarning("MVEditorImpl", "MVPlayer object is not null, releasePlayer");
        } else {
            MTMVLog.logWarning("MVEditorImpl", "cannot release player, player object is null");
        }

    }

    protected <T> void initEditor(T t) {
        // Order matters: the output size is rounded and sent to MTMVConfig before
        // initializeForView creates the GL view.
        ScreenSize.initScreenSize(context.getApplicationContext());
        MTMVCoreApplication.getInstance().attemptInitAllResource();
        MTMVLog.logDebug("MVEditorImpl", "initEditor");
        // This receives the size after checkSaveInfo rounds odd values.
        checkSaveInfo(saveInfo);
        MTMVConfig.setMVSize(saveInfo.getOutputWidth(), saveInfo.getOutputHeight());
        initApplication();
        AndroidApplicationConfiguration config = new AndroidApplicationConfiguration();
        // Requests eight bits per channel, alpha included.
        config.r = 8;
        config.g = 8;
        config.b = 8;
        config.a = 8;

        // Type 1 selects TextureView and 0 selects GLSurfaceView; any other value leaves the
        // configuration's default view type.
        if (playViewInfo.getPlayViewType() == 1) {
            MTMVLog.logDebug("MVEditorImpl", "playViewType is TextureView ");
            config.glViewType = AndroidApplicationConfiguration.GLViewType.TextureView;
        } else if (playViewInfo.getPlayViewType() == 0) {
            MTMVLog.logDebug("MVEditorImpl", "playViewType is GLSurFaceView ");
            config.glViewType = AndroidApplicationConfiguration.GLViewType.GLSurfaceView;
        }

        View view = null;
        // The host must be an AndroidApplication or AndroidFragmentApplication; otherwise the view
        // stays null and this is only logged.
        if (t instanceof AndroidApplication) {
            AndroidApplication application = (AndroidApplication) t;
            view = application.initializeForView(mtmvApplication, config, sharedGlEnvAssigner);
        } else if (t instanceof AndroidFragmentApplication) {
            AndroidFragmentApplication fragmentApplication = (AndroidFragmentApplication) t;
            view = fragmentApplication.initializeForView(mtmvApplication, config, sharedGlEnvAssigner);
        } else {
            MTMVLog.logInfo("MVEditorImpl", "application type unknown!");
        }

        checkSaveInfo(saveInfo);

        boolean isEnableNativeTouch = playViewInfo.isEnableNativeTouch();
        MTMVLog.logDebug("MVEditorImpl",
                "isEnableNativeTouch: " + isEnableNativeTouch
                        + " OutputWidth: " + saveInfo.getOutputWidth()
                        + " OutputHeight: " + saveInfo.getOutputHeight());
        mtmvApplication.setIsEnableNativeTouch(isEnableNativeTouch);
        int playViewBgColor = playViewInfo.getBackgroundColor();
        MTMVLog.logDebug("MVEditorImpl", "set playViewBgColor:" + playViewBgColor);
        // Only the red, green and blue parts of the colour are passed; its alpha is dropped.
        mtmvApplication.setBackgroundColor(Color.red(playViewBgColor), Color.green(playViewBgColor), Color.blue(playViewBgColor));

        // Shadows the field so the container holds the application context rather than the host.
        Context context = this.context.getApplicationContext();
        MTMVConfig.setLogLevel(LogConfig.getInstance().getLogLevel());

        playViewContainer = new PlayViewContainer(context, playViewInfo, mtmvApplication, view);
        // Wraps the native player together with the shared event dispatcher, strategy and save
        // size.
        player = new MVPlayer(mtmvApplication.getPlayer(), timeLineEventManager, strategyInfo, saveInfo);
        player.setHost(t);
        player.setRenderCallback(playViewContainer);
        // The time converter gets player events, so segment timing follows playback.
        player.setEventListener(timeConverter);
        // The creation callback arrives on a native thread and is moved to the main thread before
        // touching editor state.
        mtmvApplication.setListener(new MTMVCoreApplication.MTMVCoreApplicationListener() {
            @Override
            public void onApplicationCreated(MTMVCoreApplication application) {
                MTMVLog.logDebug("MVEditorImpl", "onApplicationCreated threadName:" + Thread.currentThread().getName());
                MainThreadUtil.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        // Set first so the applyAsync below passes the readiness check in doApply.
                        editorState.setNativeFrameworkInitialized(true);
                        long tm = System.currentTimeMillis();
                        // Filters are registered before the deferred apply is posted, so the
                        // timeline built afterwards can use them.
                        boolean isRegisterSuccess = doRegisterFilterInfo(filterInfos);
                        tm = System.currentTimeMillis() - tm;
                        MTMVLog.logDebug("MVEditorImpl", "isRegisterSuccess:" + isRegisterSuccess + " cost time:" + tm);
                        boolean isInitNeedApply = editorState.isInitNeedApplyAsync();
                        MTMVLog.logDebug("MVEditorImpl", "isInitNeedApply:" + isInitNeedApply);
                        if (isInitNeedApply) {
                            applyAsync(applyPosition);
                        }
                        // Application listeners are told after the apply is posted, not after it
                        // has finished.
                        timeLineEventManager.notifyApplicationEvent();
                    }
                });
            }

            @Override
            public void onApplicationDestroyed(MTMVCoreApplication application) {

            }
        });
        initExtendPlayerComponent();
        notifyEditorComponentAttach();

    }

    @Override
    public void applyAsync() {
        // Applies and prepares at position 0.
        applyAsync(0);
    }

    @Override
    public void applyAsync(long position) {
        // Negative positions clamp to zero, e.g. -500 becomes 0; the value is stored so deferred
        // applies and the prepare runnable use it.
        if (position < 0) {
            position = 0;
        }
        applyPosition = position;
        MTMVLog.logDebug("MVEditorImpl", "applyAsync");
        doApply(false, false);
    }

    @Override
    public void setCurrLifecycleKeep() {
        MTMVLog.logDebug("MVEditorImpl", "setCurrLifecycleKeep");
        lifecycleKeep = true;
    }

    @Override
    public MTITrack.after_fl_image getAfterFlImage() {
        return afterFlImage;
    }

    @Override
    public MTITrack.before_fl_image getBeforeFlImage() {
        return beforeFlImage;
    }

    @Override
    public BaseMVInfo getMVInfo() {
        // Requires edit info from the builder; the getters below that read it also need it to be
        // non-null.
        return timeLineEditInfo.getMVInfo();
    }

    @Override
    public MVPlayer getPlayerControl() {
        return player;
    }

    @Override
    public PlayViewContainer getPlayerInfo() {
        return playViewContainer;
    }

    @Override
    public MVSaveInfo getMVSaveInfo() {
        return saveInfo;
    }

    @Override
    public float getProgress() {
        MTMVLog.logDebug("MVEditorImpl", "getSpeed");
        return timeLineEditInfo.getSpeed();
    }

    @Override
    public TimeConverter getEditorComponentGroup() {
        return timeConverter;
    }

    @Override
    public BaseTimeLineEditor getTimeLineEditor() {
        return timeLineEditor;
    }

    @Override
    public MTITrack.VFXFuncCallback getVFXFuncCallback() {
        return vfxFuncCallback;
    }

    @Override
    @Nullable
    public WaterMarkInfo getWaterMark() {
        return timeLineEditInfo.getWaterMark();
    }

    @Override
    public boolean isEnableSeparateVideoSpeed() {
        return timeLineEditInfo.isEnableSeparateVideoSpeed();
    }

    @Override
    public void onDestroy() {
        if (destroyed) {
            return;
        }
        destroyed = true;
        MTMVLog.logDebug("MVEditorImpl", "onDestroy");
        if (prepareFuture != null) {
            prepareFuture.cancel(false);
            createTimeLineTask.setCanceled(true);
        }
        // A prepare still waiting in the queue is both flagged and removed; the flag covers one
        // already taken off the queue.
        if (prepareRunnable != null && !prepareRunnable.isFinished()) {
            prepareRunnable.setCanceled(true);
            MTMVLog.logDebug("MVEditorImpl", "remove PrepareOnMainRunnable from MessageQueue");
            MainThreadUtil.removeCallbacks(prepareRunnable);
        }
        if (playViewContainer != null) {
            playViewContainer.release();
        }
        notifyEditorComponentEditable(timeLineEditor, false);
        // Blocks the calling thread until the offscreen thread has released components and the
        // player; if interrupted, teardown continues without waiting.
        final Semaphore semaphore = new Semaphore(0);
        mtmvApplication.runRunnableInOffscreenThread(new Runnable() {
            @Override
            public void run() {
                notifyEditorComponentRelease();
                releasePlayer();
                MTMVLog.logWarning("MVEditorImpl", "call releasePlayer() in onDestroy method finish");
                semaphore.release();
            }
        });

        try {
            semaphore.acquire();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // References are dropped only after the offscreen release has signalled; the subtitle list
        // is cleared in place inside the edit info.
        context = null;
        timeLineFactory = null;
        extendComponents.clear();
        editorComponents.clear();
        componentManager.clearComponents();
        timeLineEditInfo.getSubtitleList().clear();
        timeLineEventManager.clearListeners();
        timeLineEventManager.destroyApplicationListeners();
        playViewInfo.setPlayViewContainer(null);
        mtmvApplication.setListener(null);
        MTMVLog.logWarning("MVEditorImpl", "call onDestroy() on page close finish");
    }

    @Override
    public void onPause(Object component) {
        // Any component other than an Activity or Fragment throws IllegalArgumentException before
        // any state changes.
        MTMVLog.logDebug("MVEditorImpl", "onPause");
        boolean isActivity;
        if (component instanceof Activity) {
            isActivity = true;
        } else {
            if (!(component instanceof Fragment)) {
                throw new IllegalArgumentException("Component is not one of Activity and android.support.v4.app.Fragment.");
            }
            isActivity = false;
        }
        MTMVLog.logDebug("MVEditorImpl", "onPause");
        boolean keep = lifecycleKeep;
        // A kept lifecycle consumes the flag and leaves pending builds and prepares alone for this
        // pause.
        if (keep) {
            lifecycleKeep = false;
            componentManager.notifyOnPauseBeforeSuper(keep);
        } else {
            // Otherwise in-flight timeline work is cancelled, as in onDestroy.
            if (prepareFuture != null) {
                prepareFuture.cancel(false);
                createTimeLineTask.setCanceled(true);
            }
            if (prepareRunnable != null && !prepareRunnable.isFinished()) {
                prepareRunnable.setCanceled(true);
                MTMVLog.logDebug("MVEditorImpl", "remove PrepareOnMainRunnable from MessageQueue");
                MainThreadUtil.removeCallbacks(prepareRunnable);
            }
            componentManager.notifyOnPauseBeforeSuper(keep);
        }
        // only a finishing host page releases the editor
        if (!isActivity || !((Activity) component).isFinishing()) {
            if (isActivity) {
                return;
            }
            // For a fragment, being removed or its activity finishing is enough to release the
            // editor.
            Fragment fragment = (Fragment) component;
            if (!fragment.isRemoving() && !fragment.getActivity().isFinishing()) {
                return;
            }
        }
        if (player != null) {
            // Playback is stopped synchronously before teardown starts.
            player.stopPlayerSync();
        }
        onDestroy();
    }

    @Override
    public void onResume() {
        MTMVLog.logDebug("MVEditorImpl", "onResume");
    }

    @Override
    public void bindView(Object view) {
        // Anything that is not a ViewGroup is ignored.
        if (view instanceof ViewGroup) {
            playViewInfo.setPlayViewContainer((ViewGroup) view);
        }
    }

    @Override
    public void start() {
        if (player != null) {
            player.start();
        }
    }

    @Override
    public void stop() {
        if (player != null) {
            player.stopPlayerSync();
        }
    }

    @Override
    public void pause() {
        if (player != null) {
            player.pause();
        }
    }

    @Override
    public void seekTo(long timeMs) {
        if (player != null) {
            // Uses the exact seek variant rather than a nearest-frame one.
            player.seekToExact(timeMs);
        }
    }

    @Override
    public boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    @Override
    public void release() {
        // Safe to call more than once because onDestroy guards itself with destroyed.
        onDestroy();
    }

    @Override
    public void setBgMusic(BgMusicInfo bgMusicInfo) {
        // Only stored in the edit info; unlike setWaterMark, no live editor is updated here.
        timeLineEditInfo.setBgMusicInfo(bgMusicInfo);
    }

    @Override
    public void setWaterMark(WaterMarkInfo waterMarkInfo) {
        // Stored for later rebuilds and pushed at once to the live editor if one exists.
        timeLineEditInfo.setWaterMark(waterMarkInfo);
        if (timeLineEditor != null) {
            timeLineEditor.updateWaterMark(waterMarkInfo);
        }
    }

    /**
     * Posted to the main thread with a newly built editor it owns until the swap, plus the
     * position captured when it was created.
     */
    private class PrepareOnMainRunnable implements Runnable {
        private BaseTimeLineEditor timeLineEditor;
        private boolean isRebuild;
        private long position;
        /**
         * Volatile because a cancel can be set while the runnable is queued and is then read when
         * it runs.
         */
        private volatile boolean mIsCanceled;
        /**
         * Only written in run on the main thread; onPause and onDestroy read it to decide whether
         * to remove the runnable from the queue.
         */
        private boolean isFinished;

        PrepareOnMainRunnable(BaseTimeLineEditor timeLineEditor, boolean isRebuild, long position) {
            this.timeLineEditor = timeLineEditor;
            this.isRebuild = isRebuild;
            this.position = position;
        }

        @MainThread
        private void switchTimeLine(BaseTimeLineEditor newEditor) {
            MTMVLog.logDebug("MVEditorImpl", "switchTimeLine");
            // The old editor is detached from components and released before the new one is
            // attached.
            if (MVEditorImpl.this.timeLineEditor != null) {
                MTMVLog.logDebug("MVEditorImpl", "release old timeline editor");
                notifyEditorComponentInvalidTimeLine();
                MVEditorImpl.this.timeLineEditor.release2();
                MVEditorImpl.this.timeLineEditor = null;
            }
            // The converter is rebuilt before components receive the new timeline.
            initTimeConverter();
            initTimeLineInfo(newEditor);
            MVEditorImpl.this.timeLineEditor = newEditor;
        }

        public boolean isCanceled() {
            return mIsCanceled;
        }

        public boolean isFinished() {
            return isFinished;
        }

        public void setCanceled(boolean canceled) {
            MTMVLog.logDebug("MVEditorImpl", "setCanceled:" + canceled);
            mIsCanceled = canceled;
        }

        @Override
        public void run() {
            MTMVLog.logDebug("MVEditorImpl", "PrepareOnMainRunnable run");
            // A cancelled prepare releases the editor it owns, since nothing else references it.
            if (isCanceled()) {
                MTMVLog.logDebug("MVEditorImpl", "PrepareOnMainRunnable is mIsCanceled");
                timeLineEditor.release2();
                return;
            }
            MTMVLog.logDebug("MVEditorImpl", "initAndPrepareOnUIThread run");
            switchTimeLine(timeLineEditor);
            notifyEditorComponentDetach();
            if (player != null) {
                // The player switches to the new timeline and is prepared at the captured
                // position.
                if (MVEditorImpl.this.timeLineEditor != null) {
                    player.setTimeLine(MVEditorImpl.this.timeLineEditor.getTimeLine());
                }
                player.prepareSeekTo(position, false);
            }
            // Marked finished only after the swap, so cancels arriving later no longer remove it
            // from the queue.
            isFinished = true;
            MTMVLog.logDebug("MVEditorImpl", "PrepareOnMainRunnable run is finish");
            editorState.setApplying(false);
        }
    }

    /**
     * Runs on a TimelineExecutor thread and forwards its result to the main thread through
     * initAndPrepareOnUIThread.
     */
    private class CreateTimeLineRunnable implements Runnable {
        private boolean isRebuild;
        private volatile boolean mIsCanceled;

        public CreateTimeLineRunnable(boolean isRebuild) {
            this.isRebuild = isRebuild;
        }

        public void setCanceled(boolean canceled) {
            mIsCanceled = canceled;
        }

        @Override
        public void run() {
            MTMVLog.logDebug("MVEditorImpl", "CreateTimeLineRunnable run");
            // The first check avoids stopping the player for a build that was already superseded.
            if (mIsCanceled) {
                MTMVLog.logDebug("MVEditorImpl", "CreateTimeLineRunnable is canceled");
                return;
            }
            MVPlayer player = getPlayerControl();
            if (player != null) {
                player.stopPlayerSync();
            }
            BaseTimeLineEditor editor = createTimeLine();
            // Checked again after the slow build; an editor built for a cancelled apply is
            // released here because it was never published.
            if (mIsCanceled) {
                MTMVLog.logDebug("MVEditorImpl", "CreateTimeLineRunnable is canceled");
                editor.release2();
                MTMVLog.logDebug("MVEditorImpl", "timelineEditor release");
                return;
            }
            initAndPrepareOnUIThread(editor, isRebuild);
        }
    }
}
