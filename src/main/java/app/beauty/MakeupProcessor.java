/*
 * Applies makeup effects and automatic skin beauty to native bitmaps through a native makeup
 * surface created in the constructor. applyMakeup loads the image and mask, reads effects via
 * parsePlist, assigns them to faces and asks the surface to render, which hands the result to the
 * caller's listener. GL errors from glListener go to the listener stored by the latest
 * applyMakeup, and release destroys the surface.
 */
package app.beauty;

import android.content.Context;

import app.filter.FaceDataConverter;
import logging.Logger2;

import com.renvozo.core.types.NativeBitmap;
import com.renvozo.core.util.MixingUtil;
import com.renvozo.face.ext.MTFaceData;
import com.renvozo.makeup.core.MakeupJNIConfig;
import com.renvozo.makeup.core.MakeupRender;
import com.renvozo.makeup.core.MakeupSetting;
import com.renvozo.makeup.core.MakeupSurface;
import com.renvozo.makeup.core.MakingUpeffect;
import com.renvozo.makeup.plist.PListParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;

/**
 * 美妆处理器
 */
public class MakeupProcessor {
    private Context context;
    private MakeupSurface surface;
    private MakeupSetting setting;
    /**
     * Listener from the last applyMakeup that reached rendering; glListener sends GL error codes
     * to it, and it stays null before that.
     */
    private ResultListener callback = null;

    public MakeupProcessor(Context context, String makeupPath) {
        this.context = context;
        MakeupJNIConfig.instance().ndkInit(context, makeupPath);
        surface = new MakeupSurface();
        setting = new MakeupSetting();
        setting.setAutoContrast(true);
    }

    /**
     * Render callback adapter: passes a non-null result to the listener and ignores the time
     * value.
     */
    private static void deliverBitmap(ResultListener listener, NativeBitmap bitmap, long time) {
        if (listener != null && bitmap != null) {
            listener.onResult(bitmap);
        }
    }

    public void applyAutoSkin(NativeBitmap bitmap, MTFaceData data) {
        if (surface != null && bitmap != null && data != null) {
            surface.setOnGLRunListener(glListener);
            surface.initFaceData(bitmap, FaceDataConverter.toMakeupFaceData(data));
            // The surface returns a separate processed bitmap; alphaMix blends it with the input,
            // a failed blend is only printed, and the temporary is then recycled.
            NativeBitmap nativeBitmap = surface.autoSkinBeautyProcessor(bitmap, setting);
            try {
                MixingUtil.alphaMix(bitmap, nativeBitmap, 0.68f);//对比照片应用强度差异
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (nativeBitmap != null && !nativeBitmap.isRecycled()) {
                nativeBitmap.recycle();
            }
        }
    }

    /**
     * 解析plist文件，若失败则返回null
     */
    protected ArrayList<MakingUpeffect> parsePlist(String path, Context c) {
        InputStream is = null;
        // A file on disk is tried first; otherwise the same path is opened as an asset, and an
        // open failure only leaves the stream null.
        if (new File(path).exists()) {
            try {
                is = new FileInputStream(path);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        } else {
            try {
                is = c.getAssets().open(path);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (is == null) {
            Logger2.e("jdoe", "failed to parse plist, could not find file: " + path);
            return null;
        }

        ArrayList<MakingUpeffect> effects = null;

        try {
            effects = PListParser.Parser(is, path, "");

            // A null or empty result returns null, and the finally block still closes the stream
            // on that path.
            if (effects == null || effects.size() <= 0) {
                return null;
            }

        } catch (NullPointerException e) {
            // A parser NullPointerException or configuration error is printed and the method
            // returns whatever list was assigned, which may be null.
            e.printStackTrace();
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return effects;
    }

    /**
     * 释放处理器
     */
    public void release() {
        if (surface != null) {
            surface.onDestroy();
        }
    }

    /**
     * 设置背景的hairbody
     */
    public void setHairBodyMask(NativeBitmap hairBodyMask) {
        // A null mask is ignored; otherwise the surface gets it and renders again.
        if (surface != null && hairBodyMask != null) {
            surface.setHairBodySkinMask(hairBodyMask);
            surface.requestRender();
        }
    }

    /**
     * 设置美妆配置文件
     */
    public void setMaterialDir2(String path) {
        MakeupJNIConfig.instance().setMaterialDir(path);
    }

    /**
     * 应用美妆，会影响原图
     */
    public boolean applyMakeup(NativeBitmap originalBitmap,
                               NativeBitmap maskBitmap,
                               MTFaceData faceData,
                               String effectPlistPath,
                               ResultListener callback) {
        // Any null input skips all work and returns false.
        if (surface != null && originalBitmap != null && maskBitmap != null
                && setting != null && faceData != null && effectPlistPath != null) {
            //设置美妆图片
            surface.loadImage(originalBitmap, maskBitmap, setting, null);
            //设置渲染效果
            ArrayList<MakingUpeffect> makingUpeffectArrayList = parsePlist(effectPlistPath, context);
            if (makingUpeffectArrayList != null) {
                int totalEffectSize = makingUpeffectArrayList.size();
                int adjustIndex = 0;
                // Effects are reused round-robin: with 2 effects and 3 faces, faces 0, 1 and 2 get
                // effects 0, 1 and 0.
                for (int i = 0; i < faceData.getFaceCounts(); i++, adjustIndex++) {
                    if (adjustIndex >= totalEffectSize) {
                        adjustIndex = 0;//循环使用效果列表
                    }
                    MakingUpeffect makingUpeffect = makingUpeffectArrayList.get(adjustIndex);
                    //为各张需要美妆的脸设置效果
                    if (makingUpeffect != null) {
                        surface.setMuEffect(makingUpeffect, i);
                        // An effect alpha of -1 is replaced by 80.
                        surface.setMuEffectAlpha(makingUpeffect.getCurrentMuAlpha() == -1 ? 80 : makingUpeffect.getCurrentMuAlpha(), i);
                    } else {
                        // A null entry reports error 4 and aborts only when a listener was given;
                        // without one, that face gets no effect and the loop goes on.
                        if (callback != null) {
                            callback.onError2(4);
                            return false;
                        }
                    }
                }
            } else {
                // A plist that could not be found or parsed, or held no effects, returns false
                // before rendering.
                return false;
            }
            //美妆渲染
            surface.updateMuEffect((bitmap, time) -> MakeupProcessor.deliverBitmap(callback, bitmap, time));
            this.callback = callback;
            return true;
        }
        return false;
    }

    private MakeupRender.OnGLRunListener glListener = new MakeupRender.OnGLRunListener() {

        @Override
        public void onSurfaceCreated() {

        }

        @Override
        public void onError(int code) {
            // GL errors are dropped while no listener has been stored.
            if (callback != null) {
                callback.onError2(code);
            }
        }
    };

    public interface ResultListener {
        void onResult(NativeBitmap result);

        void onError2(int code);
    }

}
