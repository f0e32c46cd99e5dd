/*
 * Base activity for a compound-effect screen that applies its effect to the original image only
 * after both the image and the preview size are ready. onCreate gets the procedure from the
 * subclass. Either setContentView overload then creates the preview, registers for its size
 * callbacks and loads the original image. Those steps post messages to a Handler, and the
 * APPLY_EFFECT, SIZE_CHANGE and SIZE_UPDATED cases call applyEffectBitmap once canApplyEffect
 * holds, with effectApplied preventing repeats. returnResult sends the processed image back to the
 * calling procedure if it can still be reached, or otherwise as a cache entry in the result
 * intent.
 */
package com.renvozo.meitupic.modularbeautify;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.renvozo.common.BitmapCache;
import com.renvozo.cpeffect.widget.CompoundEffectPreview;
import com.renvozo.image_process.ImageProcessProcedure;
import com.renvozo.image_process.types.CacheIndex;
import com.renvozo.meitupic.meltenor.core.redirect.AbsRedirectModuleActivity;

import java.lang.ref.WeakReference;

import screen.ScreenConfig;
import storage.StorageUtil;
import toast.ToastUtil;

/**
 * 功能: 复合效果基类
 */
public abstract class CompoundEffectActivityBase extends AbsRedirectModuleActivity implements CompoundEffectPreview.OnSizeReadyListener {
    /**
     * Built with the activity, on the thread that creates it; it holds the activity only weakly.
     */
    private Handler handler = new MessageHandler(this);
    protected int pageType;
    protected ImageProcessProcedure procedure;
    protected CompoundEffectPreview preview = null;
    /**
     * Set when the preview reports its first size; never cleared here.
     */
    protected boolean previewReady = false;
    protected Bitmap originalImage = null;
    protected boolean imageLoaded = false;
    /**
     * Blocks a second application of the effect; only a SIZE_UPDATED message clears it.
     */
    protected boolean effectApplied = false;

    protected abstract void applyEffectBitmap(Bitmap effectBitmap);

    /**
     * May return null. In that case loadOriginalImage and returnResult do nothing and no effect is
     * applied.
     */
    @Nullable
    public abstract ImageProcessProcedure createProcedure(Bundle savedInstanceState);

    @NonNull
    public abstract CompoundEffectPreview createPreview();

    /**
     * True only when the image is loaded, the preview has a size and the effect has not been
     * applied yet.
     */
    protected boolean canApplyEffect() {
        return !effectApplied && imageLoaded && previewReady;
    }

    /**
     * Looks up the calling procedure by the id in the launch intent. If its weak reference still
     * resolves, the processed image, face data, extra data and state go straight into it, and the
     * result carries no data. Otherwise the cache entry is removed, the result is committed to a
     * cache index, and that index is returned in the intent.
     */
    protected void returnResult() {
        if (procedure == null) {
            return;
        }
        final String procedureId = getIntent().getStringExtra("extra_process_source_procedure_id");
        WeakReference<ImageProcessProcedure> ref = BitmapCache.weakProcedureCache.get(procedureId);
        ImageProcessProcedure originalProcedure = null;
        if(null != ref && null != (originalProcedure = ref.get())) {
            originalProcedure.accept(procedure.commitProcessedImage(), procedure.mProcessPipeline.getFaceData(),
                    procedure.getExtraData(), procedure.getLastProcessedImageExifComment());
            originalProcedure.appendImageProcessedState(procedure.getImageProcessedState());
            setResult(Activity.RESULT_OK);
        }else {
            BitmapCache.weakProcedureCache.remove(procedureId);
            CacheIndex target = procedure.commitProcessedCache();
            target.appendProcessedState(procedure.getImageProcessedState());
            Intent data = new Intent();
            data.putExtra("extra_cache_path_as_process_result", target);
            setResult(Activity.RESULT_OK, data);
        }
    }

    @Override
    public void onSizeInitialized(CompoundEffectPreview view) {
        previewReady = true;
        Message msg = Message.obtain();
        msg.what = MessageHandler.SIZE_CHANGE;
        handler.sendMessage(msg);
    }

    /**
     * Needs procedure, so setContentView has to run after onCreate has built it. Otherwise
     * imageLoaded stays false and the effect is never applied.
     */
    protected void loadOriginalImage() {
        if (procedure != null) {
            originalImage = procedure.getOriginalImage().getImage();
            imageLoaded = true;
            Message msg = Message.obtain();
            msg.what = MessageHandler.APPLY_EFFECT;
            handler.sendMessage(msg);
        }
    }

    @Override
    public void onSizeUpdated(CompoundEffectPreview view) {
        Message msg = Message.obtain();
        msg.what = MessageHandler.SIZE_UPDATED;
        handler.sendMessage(msg);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent intent = getIntent();
        // Defaults to -1; it is also the result code when the activity closes for lack of storage.
        pageType = intent.getIntExtra("type", -1);

        procedure = createProcedure(savedInstanceState);
    }

    @Override
    public boolean isAutoCloseActivity() {
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (procedure != null) {
            procedure.destroy(isFinishing());
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (procedure != null) {
            procedure.saveInstanceState(outState);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        //检测剩余内存量是否在阈值之上
        long availableSize = StorageUtil.getAvailableSize();
        String tootipContent = null;
        // A negative size means the free space could not be read, and a value below 20480 in
        // StorageUtil's units counts as too little. Either case shows a toast and finishes two
        // seconds later.
        if (availableSize < 0) {
            tootipContent = getString(R.string.img_storage_unavailable);
        } else if (availableSize < 20480) {
            tootipContent = getString(R.string.img_storage_notenough);
        }
        if (tootipContent != null) {
            ToastUtil.showShortToast(tootipContent);
            Message msg = Message.obtain();
            msg.what = MessageHandler.FINISH_WITH_NO_STORGE_MESSAGE;
            handler.sendMessageDelayed(msg, 2000);
        }

        // With no image in ScreenConfig, the activity closes at once and resets StorageUtil.
        if (ScreenConfig.image == null) {
            ToastUtil.showShortToast(getString(R.string.cant_load_pic));
            finish();
            StorageUtil.reset();
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Both overloads run the same setup after the layout is set: preview, size listener, then
        // the image load, which posts APPLY_EFFECT.
        preview = createPreview();
        preview.addSizeListener(this);
        loadOriginalImage();
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        preview = createPreview();
        preview.addSizeListener(this);
        loadOriginalImage();
    }

    /**
     * Static, with a weak reference, so queued messages such as the delayed finish do not keep a
     * destroyed activity alive.
     */
    private static final class MessageHandler extends Handler {
        public static final int LOAD_PROCEDURE_FAILED = 0x0001;
        public static final int LOAD_IMAGE = 0x0002;
        public static final int APPLY_EFFECT = 0x0003;
        public static final int SIZE_CHANGE = 0x0004;
        public static final int SIZE_UPDATED = 0x0005;
        public static final int FINISH_WITH_NO_STORGE_MESSAGE = 0x0006;
        public static final int SAVE_CANCEL = 0x0007;
        private WeakReference<CompoundEffectActivityBase> activityRef;

        public MessageHandler(CompoundEffectActivityBase activity) {
            activityRef = new WeakReference<CompoundEffectActivityBase>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            CompoundEffectActivityBase activity = activityRef.get();
            // Messages for an activity that has been collected are dropped.
            if (activity == null) {
                return;
            }
            switch (msg.what) {
                case LOAD_PROCEDURE_FAILED: {
                    ScreenConfig.image = null;
                    activity.toastOnUIThread(activity.getString(R.string.load_pic_failed_restart_app));
                    activity.finish();
                    break;
                }
                case LOAD_IMAGE: {
                    activity.loadOriginalImage();
                    break;
                }
                // Whichever of the two messages arrives once all flags are ready does the work;
                // the other finds effectApplied set.
                case APPLY_EFFECT:
                case SIZE_CHANGE: {
                    if (activity.canApplyEffect()) {
                        activity.applyEffectBitmap(activity.originalImage);
                        activity.effectApplied = true;
                        activity.preview.invalidate();
                    }
                    break;
                }
                case SIZE_UPDATED: {
                    activity.effectApplied = false;
                    if (activity.canApplyEffect()) {
                        activity.applyEffectBitmap(activity.originalImage);
                        activity.effectApplied = true;
                        activity.preview.invalidate();
                    }
                    break;
                }
                case FINISH_WITH_NO_STORGE_MESSAGE: {
                    Intent cancelIntent = new Intent();
                    // Finishes with pageType as the result code and an empty intent.
                    activity.setResult(activity.pageType, cancelIntent);
                    activity.finish();
                    break;
                }
            }
            super.handleMessage(msg);
        }
    }
}
