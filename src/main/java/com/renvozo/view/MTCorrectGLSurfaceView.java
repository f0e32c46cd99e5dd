/*
 * Extends a GL surface view so it can pass a native bitmap to an image processing procedure, hand
 * the result to a callback, and show a preview image until the renderer finishes loading. Touch
 * events go to the inherited listener, and move events are forwarded only while two fingers are
 * more than 10 px apart.
 */
package com.renvozo.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.renvozo.core.openglView.MTRenderer;
import com.renvozo.core.openglView.MTSurfaceView;
import com.renvozo.image_process.ImageProcessProcedure;

import java.lang.ref.WeakReference;

public class MTCorrectGLSurfaceView extends MTSurfaceView {

    private static final String TAG = MTCorrectGLSurfaceView.class.getSimpleName();
    /**
     * Held weakly, so this view does not keep the procedure alive; once collected, processBitmap
     * does nothing.
     */
    private WeakReference<ImageProcessProcedure> procedureRef;

    public interface BitmapCallback {
        void onBitmapReady(Bitmap bitmap);
    }


    public MTCorrectGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    private float spacing(MotionEvent event) {
        float x = 0;
        float y = 0;
        if (event.getPointerCount() >= 2) {
            x = event.getX(0) - event.getX(1);
            y = event.getY(0) - event.getY(1);
        }
        // Returns 0 for a single pointer, so one-finger moves never pass the 10 px check in
        // onTouchEvent.
        return (float) Math.sqrt(x * x + y * y);
    }

    public void setImageProcessProcedureRef(WeakReference<ImageProcessProcedure> procedureRef) {
        this.procedureRef = procedureRef;
    }
    public void processBitmap(final BitmapCallback callback) {
        // When no procedure is available the callback is never called.
        final ImageProcessProcedure procedure = procedureRef != null ? procedureRef.get() : null;
        if (procedure != null) {
            getNativeBitmap(nativeBitmap -> {
                // The procedure gets the bitmap before ensureProcess runs, and the callback gets
                // the image only after both steps.
                procedure.accept(nativeBitmap);
                procedure.ensureProcess();
                if (callback != null) {
                    callback.onBitmapReady(nativeBitmap.getImage());
                }
            });
        }
    }

    public void showPreviewBitmap(final Activity activity, final ImageView imageView, Bitmap bitmap) {
        imageView.setVisibility(View.VISIBLE);
        imageView.setImageBitmap(bitmap);
        super.setBitmap(bitmap, new MTRenderer.Complete() {
            @Override
            public void complete() {
                // runOnUiThread makes sure the view is changed on the UI thread, whichever thread
                // calls complete.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // INVISIBLE hides the preview but keeps its layout space.
                        imageView.setVisibility(View.INVISIBLE);
                    }
                });
            }
        });
    }

    public float[] getImageMatrix() {
        return getHandleChangeMatrix();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // getActionMasked holds only bits that are also set in getAction, so the AND equals the
        // masked action with the pointer index removed.
        switch (event.getAction() & event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mListener.handleActionDown(event);
                break;
            case MotionEvent.ACTION_UP:
                mListener.handleActionUp(event);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                mListener.handleActionPointerDown(event);
                break;
            case MotionEvent.ACTION_MOVE:
                if (spacing(event) > 10f) {
                    mListener.handleActionMove(event);
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                mListener.handlePointerUp(event);
                break;
        }
        return true;
    }

}
