/*
 * Builds a one-group timeline whose single picture track runs a per-frame GPU callback, and routes
 * that callback into the MTCutoutEffect manager for layered rendering. The constructor creates the
 * callback, init then supplies the editor, player and manager, and createCutoutTimeline attaches
 * the callback to a new picture track. Each time the track invokes the callback, it draws every
 * layer under the manager's lifecycle lock, advances the frame index for dynamic results and
 * reports progress to the delegate.
 */
package com.renvozo.core.cutoutengine;

import android.graphics.Rect;

import app.player.dispatch.MVPlayer;

import com.renvozo.media.mtmvcore.MTITrack;
import com.renvozo.media.mtmvcore.MTMVConfig;
import com.renvozo.media.mtmvcore.MTMVGroup;
import com.renvozo.media.mtmvcore.MTMVTimeLine;
import com.renvozo.media.mtmvcore.MTSpriteTrack;

import java.util.Map;

import app.media.timeline2.MVEditor;

/**
 * 功能：剪影编辑类.
 */
public class MTCutoutEdit {

    //interface
    public interface Complete {
        void complete ();
    };
    public interface CompleteWidthStatus {
        void complete (boolean status);
    }

    //vars
    private int  mSupportGL30 = 0;
    /**
     * Starts empty; createCutoutTimeline sets right and bottom to the truncated output size while
     * left and top stay 0.
     */
    private Rect mVideoSaveRect = new Rect (0,0,0,0);
    private DebugLog mLog = new DebugLog();

    //block
    private MTITrack.VFXFuncCallback mVFXFuncA;

    //deps
    private int mWidth;
    private int mHeight;
    private MVEditor mMVEditor;
    private MVPlayer mMVPlayer;
    private MTCutoutEffect mManager;   //中转控制器

    //construct
    public MTCutoutEdit(){
        setupVFXFuncBlock();
    }

    /**
     * Must run before runInGL can return true and before the frame callback can render, since both
     * bail out while mMVPlayer or mManager is null. The GL 3.0 flag is kept as 1 or 0.
     */
    public void init (MVEditor mvEditor, boolean supportGL30, MTCutoutEffect mtCutoutEffect) {

        if (supportGL30) {
            mSupportGL30 = 1;
        }else{
            mSupportGL30 = 0;
        }

        mMVEditor = mvEditor;
        mMVPlayer = mMVEditor.getPlayerControl();
        mManager = mtCutoutEffect;
    }

    //运行到线程
    public boolean runInGL (Runnable r) {

        if (r == null) {
            mLog.logFuncLeave();
            mLog.e("runInGL error.");
            return false;
        }

        MVPlayer mvPlayer = mMVPlayer;
        if (mvPlayer == null) {
            mLog.logFuncLeave();
            mLog.e("runInGL error.");
            return false;
        }

        // True only means the runnable was queued for the render thread, not that it has already
        // run.
        mvPlayer.postToRenderThread(r);

        return true;
    }

    //销毁回调
    @Override
    public void finalize() {
        try {
            try {
                //release
                this.mLog = null;
                this.mVFXFuncA = null;
                this.mVideoSaveRect = null;
                this.mMVEditor = null;
                this.mMVPlayer = null;
                this.mManager = null;
            } finally {
                super.finalize();
            }
        } catch (Throwable throwable) {
            // sneakyThrow rethrows the original Throwable unwrapped; the throw keyword only
            // satisfies the compiler, since sneakyThrow never returns.
            throw sneakyThrow(throwable);
        }
    }

    //生成cutout timeline info
    public MTMVTimeLine createCutoutTimeline (MTCutoutEffectInterDefine.CutoutTimelineInfo info) {

        //param判断
        if (info == null || info.mColor == null || info.mDurationMs <= 0 || info.mWidth <= 0 || info.mHeight <= 0) {
            mLog.e("createCutoutTimeline: error return.");
            return null;
        }

        //参数填充
        float width = MTMVConfig.getMVSizeWidth();
        float height = MTMVConfig.getMVSizeHeight();
        // The size comes from the global MV config, not from info.mWidth and info.mHeight; for
        // example 720.0 by 1280.0 gives mWidth 720, mHeight 1280 and a save rect of (0, 0, 720,
        // 1280).
        mWidth = (int) width;
        mHeight = (int) height;
        mVideoSaveRect.right = mWidth;
        mVideoSaveRect.bottom = mHeight;

        //时间线
        MTMVTimeLine timeLine = new MTMVTimeLine();

        //组
        MTMVGroup mvGroup = MTMVGroup.a (info.mDurationMs);

        //pic轨道
        MTITrack mtiTrack = MTSpriteTrack.CreatePictureTrack (info.mPhotoPath, 0, info.mDurationMs);
        mtiTrack.setWidthAndHeight (width, height);
        // The picture fills the output and is centred, for example at (360, 640) for 720 by 1280;
        // the track spans 0 to info.mDurationMs.
        mtiTrack.setCenter (width / 2.0f, height / 2.0f);
        mtiTrack.setScaleType (2);
        mtiTrack.setRepeat (true);
        mtiTrack.setVFXFuncA (mVFXFuncA);
        mvGroup.c (mtiTrack);

        //壳
        timeLine.pushBackGroup (mvGroup);

        //release
        mtiTrack.release();
        mvGroup.e();

        //return
        return timeLine;
    }

    //VFXFuncBlock
    public void setupVFXFuncBlock () {

        // Inside this method mWidth and mHeight are the callback parameters, which shadow the
        // fields of the same name.
        mVFXFuncA = new MTITrack.VFXFuncCallback () {
            @Override
            public boolean func(int texID, int texOES,
                                int mWidth, int mHeight,
                                 Object viewWrapper,
                                 Map<String,String> params) {

                MTCutoutEffect mc = mManager;
                if (mc == null) {
                    mLog.d("VFXFuncCallback: MTCutoutEffect is null.");
                    return false;
                }
                // Frames that arrive before the manager has set up its GL resources are skipped by
                // returning false, so nothing is drawn.
                if (!mManager.mGlResourcesInitialized.get()) {
                    //glres not initialized
                    return false;
                }

                long resFrame;
                long total;

                //lock
                synchronized (mManager.mLifeCycleLock) {
                    mManager.refreshTime();
                    mManager.setFlashAtFirstRender();
                    mManager.setRenderInfo (texOES, texID, mWidth, mHeight);
                    mManager.renderBG();   //bg
                    mManager.renderBG2(); //bg2
                    mManager.renderBodys();  //body
                    mManager.renderFG();  //fg
                    mManager.render2Out(); //输出
                    //next frame
                    long index = mManager.getCurFrameIndex();
                    total = mManager.getTotalFrame();
                    resFrame = -1;
                    if (mManager.getResultMovementType() == MTCutoutEffectInterDefine.CutoutMovementType.CutoutMovementType_Dynamic) {
                        // Only dynamic results advance, wrapping at total: with index 9 and total
                        // 10, the next index is 0 and progress reports frame 9. Static or unknown
                        // types leave the index alone and keep resFrame at -1, so no progress is
                        // sent.
                        long newIndex = (index + 1) % total;
                        mManager.setCurFrameIndex (newIndex);
                        resFrame = index;
                    }
                }

                //delegate notify
                MTCutoutDelegate delegate = mManager.getDelegate();
                if (delegate != null && resFrame >= 0) {
                    delegate.completeWithVideoProgress (resFrame, total);
                }

                //return
                return true;
            }
        };
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

}
