/*
 * Hosts a GL context for the picker, where each GL step is queued with addDrawRun and then started
 * with requestRender. The constructor queues creation of the DoubleBuffer and MTOpenGL, so both
 * fields stay null until that run has executed. loadTexture queues a run that uploads a bitmap,
 * copies it into each buffer texture and then fires the completion callback.
 */
package com.renvozo.album2.picker;

import android.graphics.Bitmap;

import com.renvozo.core.openglView.DoubleBuffer;
import com.renvozo.core.openglView.MTOpenGL;
import com.renvozo.core.openglView.MTRenderer;

import logging.Logger2;
import sc.GLRenderHost;

/**
 * GL环境管理类
 */
public class PickerRender extends GLRenderHost {
    private final static String TAG = "PickerRender";

    private DoubleBuffer mDoubleBuffer;
    private MTOpenGL mMTOpenGL;
    private int mWidth;
    private int mHeight;
    private int mOutputWidth;
    private int mOutputHeight;

    public PickerRender() {
        // The setup run is queued first, ahead of any loadTexture run that uses the objects it
        // creates.
        initGL();
    }

    private void initGL() {
        addDrawRun(() -> {
            Logger2.log(TAG, "initGL");
            mDoubleBuffer = new DoubleBuffer();
            mDoubleBuffer.setIsCreateTexture(true, true);

            mMTOpenGL = new MTOpenGL();
            mMTOpenGL.init();
        });
        requestRender();
    }

    public DoubleBuffer getDoubleBuffer() {
        return mDoubleBuffer;
    }

    public MTOpenGL getMTOpenGL() {
        return mMTOpenGL;
    }

    public void loadTexture(Bitmap bitmap, int width, int height, boolean isRelease, MTRenderer.Complete complete) {
        // The output size is taken as the input size.
        mWidth = width;
        mHeight = height;
        mOutputWidth = width;
        mOutputHeight = height;

        addDrawRun(new Runnable() {
            @Override
            public void run() {
                Logger2.log(TAG, "loadTexture");
                mMTOpenGL.setOutputSize(mOutputWidth, mOutputHeight, width, height);
                mDoubleBuffer.loadTexture(bitmap, width, height, isRelease);
                mMTOpenGL.copyTexture(mDoubleBuffer.getTextureSrc(), mDoubleBuffer.getWidth(), mDoubleBuffer.getHeight(), mDoubleBuffer.getTextureA(), mDoubleBuffer.getFBOA());
                // A texture id of 0 means that target was not created, so the copy into it is
                // skipped; the cache texture below follows the same rule.
                if (mDoubleBuffer.getTextureB() != 0) {
                    mMTOpenGL.copyTexture(mDoubleBuffer.getTextureSrc(), mDoubleBuffer.getWidth(), mDoubleBuffer.getHeight(), mDoubleBuffer.getTextureB(), mDoubleBuffer.getFBOB());
                }
                if (mDoubleBuffer.getTextureCache() != 0) {
                    mMTOpenGL.copyTexture(mDoubleBuffer.getTextureSrc(), mDoubleBuffer.getWidth(), mDoubleBuffer.getHeight(), mDoubleBuffer.getTextureCache(), mDoubleBuffer.getFBOCache());
                }
                // The callback fires only after all copies in this run, and only when one was
                // given.
                if (complete != null) {
                    complete.complete();
                }
            }
        });
        requestRender();
    }

}
