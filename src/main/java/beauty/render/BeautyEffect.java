/*
 * Drives a GL-thread image pipeline over one source picture. A Bitmap or NativeBitmap is handed to
 * the surface view, and a grayscale copy is kept for the AR filter. Each requested frame then runs
 * filter and beauty passes, an optional AR pass and a GPU effect pass over the renderer's double
 * buffer, and reads the result back into a Bitmap for the frame listener. Setters either queue
 * work on the renderer with addDrawRun or forward to FilterManager, which holds the filter and
 * skin state tied to the shared RenderBundle. AR calls do nothing until init has initialized the
 * AR filter, because every AR path checks isInitialized.
 */
package beauty.render;

import android.content.Context;
import android.graphics.Bitmap;

import com.renvozo.ar.ARKernelFilter;
import com.renvozo.core.openglView.DoubleBuffer;
import com.renvozo.core.openglView.MTEffectBase;
import com.renvozo.core.openglView.MTRenderer;
import com.renvozo.core.openglView.MTSurfaceView;
import com.renvozo.core.processor.MteBaseEffectUtil;
import com.renvozo.core.types.NativeBitmap;
import com.renvozo.face.bean.MTFaceFeature;
import com.renvozo.face.ext.MTFaceData;
import com.renvozo.image_process.types.FaceUtil;
import com.renvozo.library.uxkit.util.codingUtil.AspectRatioUtil;
import com.renvozo.meitupic.meltenor.core.entities.FaceEntity;
import com.renvozo.render.MTBeautyRender;

import app.bitmap.BitmapUtil;

import java.io.File;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * GLside 渲染效果类
 * <p>
 * 功能：滤镜、美容、AR特效的统一调度入口
 * <p>
 * 特点：
 * 1. 通过 RenderBundle 统一管理所有渲染管线资源
 * 2. 通过 FilterManager 统一管理所有滤镜/美容参数
 * 3. 本类只负责：AR 资源、GLSurface 交互、renderFrame 调度
 */
public class BeautyEffect extends MTEffectBase {

    /** 统一渲染资源 Bundle（所有美容/滤镜 GL 资源） */
    private RenderBundle pipeline = null;

    /** 统一滤镜/美容管理器（所有参数调度） */
    private FilterManager filterManager = null;

    /** AR 效果滤镜（独立于美容管线） */
    private ARKernelFilter arFilter = null;

    /** 灰度缓冲（AR 人脸检测辅助） */
    private ByteBuffer grayBuffer = null;

    /** 原始帧预览回调 */
    private FrameListener frameListener;

    /** 当前人脸数据（外部设置，AR/滤镜共用） */
    private MTFaceData faceData;

    /**
     * 帧回调接口
     */
    public interface FrameListener {
        /**
         * 当前帧处理完成
         *
         * @param bitmap 处理后的帧数据
         */
        void onFrame( Bitmap bitmap );
    }

    /**
     * 构造函数
     *
     * @param surfaceView 渲染视图
     * @param useBeautify 是否启用美颜
     * @param useFilter   是否启用滤镜
     * @param useEffect   是否启用GPU特效
     * @param useAR       是否启用AR效果
     */
    public BeautyEffect( MTSurfaceView surfaceView, boolean useBeautify, boolean useFilter, boolean useEffect, boolean useAR ) {
        super();
        // With a null surfaceView the context stays null and is still passed to ARKernelFilter,
        // and mSurfaceView stays unset, so the source setters, setFaceData and frame requests have
        // no view to act on.
        Context context = null;
        if ( surfaceView != null ) {
            context = surfaceView.getContext();
            mSurfaceView = surfaceView;
            // Registers this effect with the view; setRenderer later back-links the renderer, so
            // the view, the renderer and this effect all refer to each other.
            mSurfaceView.setViewType( this );
        }

        // AR 效果滤镜独立创建（不属于美容管线）
        if ( useAR ) {
            // Created only when asked for, so arFilter is null without AR, and isArReady turns
            // every AR call into a no-op.
            arFilter = new ARKernelFilter( context );
        }

        // 通过 RenderBundle 统一初始化美容管线资源
        pipeline = new RenderBundle( useBeautify, useFilter, useEffect );
        // 通过 FilterManager 统一管理所有参数调度
        filterManager = new FilterManager( pipeline );
    }

    /**
     * 初始化美容资源
     * <p>
     * 设置美颜类型并初始化 AR。
     */
    @Override
    public void init() {
        // The beauty type is fixed here, not in the constructor, so it is set only once the engine
        // calls init.
        if ( pipeline != null )
            pipeline.applyBeautyType( MTBeautyRender.BeautyType.Beauty_Meiyan_Anatta );
        // Until this runs, isArReady is false even when arFilter exists, so AR setters and the AR
        // render stage are skipped.
        if ( arFilter != null )
            arFilter.initialize();
    }

    /**
     * 释放所有美容资源
     */
    @Override
    public void release() {
        // AR is released first, then the pipeline; the gray buffer is only cleared and dropped,
        // since it holds no GL object.
        if ( arFilter != null )
            arFilter.release();
        if ( pipeline != null )
            pipeline.releaseAll();
        if ( grayBuffer != null ) {
            ( (Buffer) grayBuffer ).clear();
            // Dropping the reference makes renderFrame pass a null gray buffer with zero size to
            // AR until a new source is set.
            grayBuffer = null;
        }
    }

    /**
     * 设置渲染器（引擎回调）
     */
    @Override
    public void setRenderer( MTRenderer mtRenderer ) {
        if ( mtRenderer != null ) {
            // Keeping the renderer before calling setEffect means the renderer can already see
            // this effect through mRenderer when it calls back.
            mRenderer = mtRenderer;
            mRenderer.setEffect( this );
        }
    }

    // ======================= 内部辅助判断方法 =======================

    /**
     * 检查所有美容资源是否就绪
     */
    private boolean isPipelineReady() {
        // Both are built in the constructor, so this is false only if that construction was
        // bypassed.
        return pipeline != null && filterManager != null;
    }

    /**
     * 检查 AR 效果是否可用
     */
    private boolean isArReady() {
        return arFilter != null && arFilter.isInitialized();
    }

    private boolean isRendererReady() {
        // A double buffer with zero width or height means no source has been laid out yet, so
        // frames and queued parameter work are refused.
        return mRenderer != null && mRenderer.getDoubleBuffer() != null &&
                mRenderer.getDoubleBuffer().getHeight() > 0 && mRenderer.getDoubleBuffer().getWidth() > 0;
    }

    // ======================= 核心渲染管线 =======================

    /**
     * 核心渲染方法
     * <p>
     * 在 GL 线程中执行以下流水线：
     * 1. 美容/美妆渲染
     * 2. AR 特效渲染
     * 3. GPU 特效渲染
     * 4. 最终画面回调 frameListener
     */
    private void renderFrame() {
        // Runs on the GL thread through addDrawRun; a renderer that is not ready makes the whole
        // frame, callback included, a no-op.
        if ( !isRendererReady() )
            return;

        // Stays 0 when TextureA is not valid, and that value then reaches the readback below.
        int tex = 0;

        final DoubleBuffer db = mRenderer.getDoubleBuffer();
        // Stage 1 reruns only when the skin flag is set, which only setSkinAlpha does with a new
        // level; otherwise TextureCache keeps the previous beauty result and is reused by the
        // stages below.
        if ( db != null && db.isTextureAValid() ) {

            // ======================= 1. 美容 / 美妆 =======================
            // 通过 FilterManager 检查是否需要重新渲染美颜层
            if ( isPipelineReady() && filterManager.isSkinChanged() ) {
                // Restarts the beauty chain from the untouched source, so repeated skin changes
                // never stack on an earlier result.
                mRenderer.getMTOpenGL().copyTexture( db.getTextureSrc(), db.getWidth(), db.getHeight(), db.getTextureCache(), db.getFBOCache() );

                // 1.1 滤镜处理
                if ( pipeline.filterRender != null ) {
                    tex = pipeline.filterRender.renderToTexture( db.getFBOCache(), db.getTextureCache(), db.getFBOB(), db.getTextureB(), db.getWidth(), db.getHeight() );
                    // Each stage renders from the cache pair into the B pair, and the swap lets
                    // the next stage, which again reads the cache pair, take this output as its
                    // input.
                    db.swapB_Cache( tex, false );
                }

                // 1.2 美容美妆处理
                if ( pipeline.beautyRender != null ) {
                    tex = pipeline.beautyRender.renderToTexture( db.getFBOCache(), db.getTextureCache(), db.getFBOB(), db.getTextureB(), db.getWidth(), db.getHeight() );
                    // After this swap the cache pair holds the beauty result that the optional
                    // brighten pass and the copy into TextureA read.
                    db.swapB_Cache( tex, false );
                }

                // 1.3 女性美白（对女性用户额外处理）
                if ( faceData != null && faceData.getFaceCounts() > 0 ) {
                    // Only the first detected face decides the gender branch; later faces are
                    // ignored.
                    MTFaceFeature faceFeature = (MTFaceFeature) faceData.getFaceFeautures().get( 0 );
                    // The brighten pass borrows the effect renderer. FilterManager restores the
                    // user filter afterwards, so stage 3 still applies the user filter.
                    if ( FaceUtil.MTGender.FEMALE == FaceUtil.getGender( faceFeature ) ) {
                        // 委派给 FilterManager.applyBrighten 处理
                        filterManager.applyBrighten( db );
                    }
                }

                // 1.4 重置美颜变更标志（委派给 FilterManager）
                filterManager.setSkinChanged( false );
            }

            // ======================= 2. AR 效果 =======================
            // 将美容结果复制到 TextureA
            mRenderer.getMTOpenGL().copyTexture( db.getTextureCache(), db.getWidth(), db.getHeight(), db.getTextureA(), db.getFBOA() );
            // TextureA now holds the stage 1 result. Starting tex from it means that with AR and
            // the GPU effect both off, this texture is the one read back.
            tex = db.getTextureA();

            // 2.1 设置 AR 渲染参数
            if ( isArReady() ) {
                // Marks the whole frame as the valid area, with the frame size used for both the
                // rectangle and the full image.
                arFilter.setValidRect( 0, 0, db.getWidth(), db.getHeight(), db.getWidth(), db.getHeight() );

                // 2.2 设置灰度数据（AR 人脸检测辅助）
                if ( grayBuffer != null ) {
                    // The gray data was computed from the source picture's size, but the row
                    // stride given here is the buffer's width.
                    arFilter.setPreviewGrayBuffer( grayBuffer, db.getWidth(), db.getHeight(), db.getWidth(), 1 );
                } else {
                    // With no gray data, zero sizes are passed alongside the null buffer.
                    arFilter.setPreviewGrayBuffer( grayBuffer, 0, 0, 0, 1 );
                }


                // 2.3 将人脸跟踪数据传递给 AR 渲染引擎
                arFilter.applyFaceData( faceData );

                // 2.4 执行 AR 渲染
                tex = arFilter.renderFrame( db.getFBOA(),
                        db.getFBOB(),
                        db.getTextureA(),
                        db.getTextureB(),
                        db.getWidth(), db.getHeight() );
                // The AR output becomes the new TextureA, which is what stage 3 and the readback
                // consume.
                db.swapA_B( tex, true );
            }

            // ======================= 3. GPU 特效 =======================
            if ( isPipelineReady() && pipeline.effectRender != null ) {
                // Runs after AR, so the user filter is applied on top of any AR effect.
                tex = pipeline.effectRender.renderToTexture( db.getFBOA(), db.getTextureA(), db.getFBOB(), db.getTextureB(), db.getWidth(), db.getHeight() );
                db.swapA_B( tex, true );
            }
        }

        // ======================= 4. 最终画面回调 =======================
        Bitmap ret = mRenderer.getMTOpenGL().getBitmapFromTexture( tex, 0, 0, db.getWidth(), db.getHeight(), db.getFBOA() );

        // The listener gets a fresh Bitmap from every frame that passes the readiness check. A
        // null listener just drops the readback.
        if ( frameListener != null ) {
            frameListener.onFrame( ret );
        }
    }

    // ======================= 公共调度方法 =======================

    /**
     * 请求渲染一帧（带锁检查）
     * 如果当前正忙则跳过本次请求
     */
    public void requestFrame() {
        // Locked form: a frame is queued only while the renderer reports it is not already
        // running.
        requestFrameIfIdle( true );
    }

    public void requestFrameIfIdle( boolean lock ) {
        // With lock false, a frame is queued even if one is in progress, so a redraw can queue on
        // top of the current one.
        if ( !lock || !mRenderer.getIsRunning() ) {
            mRenderer.addDrawRun( this::renderFrame );
            mSurfaceView.requestRender();
        }
    }

    /**
     * 设置滤镜数据（完整参数）
     */
    public void applyFilterData( int filterId, int subId, String datePath, String configPath, int filterLevel ) {
        // Queued on the GL thread, so the filter is parsed and bound to the effect renderer
        // between frames. Requests made before the renderer has a sized buffer are dropped rather
        // than kept for later.
        if ( isRendererReady() && isPipelineReady() ) {
            mRenderer.addDrawRun( () -> {
                // 委派给 FilterManager 处理参数存储和滤镜配置
                filterManager.applyFilter( filterId, subId, datePath, configPath, filterLevel );
            } );
        }
    }

    /**
     * 设置滤镜强度
     *
     * @param level 强度 0-100
     */
    public void setFilterIntensity( int level ) {
        // Unlike applyFilterData, this is not queued. FilterManager turns the level into the
        // effect alpha on the calling thread, so 60 becomes 0.6.
        if ( isPipelineReady() ) {
            // 委派给 FilterManager
            filterManager.setFilterLevel( level );
        }
    }

    /**
     * 应用 AR 配置文件
     */
    private void applyArConfig( String arConfigPath ) {
        // No null check here; both callers run it only after isArReady.
        arFilter.applyFaceliftConfig( arConfigPath );
    }

    /**
     * 设置 AR 脸型（数值）
     */
    public void applyFaceShapeValues( float enlargeEye, float slimNose, float smallFace,
                                      float chin, float mouthType, float narrowFace,
                                      float shortFace, float forehead, float humerus ) {
        // Each value is written under its own flag key and the plists are reloaded once, after all
        // nine are set. This also runs inside scheduleFaceShape's queued task, which checks
        // readiness again.
        if ( isRendererReady() && isArReady() ) {
            arFilter.putParamFlagValue( 4097, enlargeEye );
            arFilter.putParamFlagValue( 4100, slimNose );
            arFilter.putParamFlagValue( 4098, smallFace );
            arFilter.putParamFlagValue( 4099, chin );
            arFilter.putParamFlagValue( 4101, mouthType );
            arFilter.putParamFlagValue( 4111, narrowFace );
            arFilter.putParamFlagValue( 4113, shortFace );
            arFilter.putParamFlagValue( 4114, forehead );
            arFilter.putParamFlagValue( 4112, humerus );
            arFilter.reloadPlists();
        }
    }

    public void setArIntensity( float intensity ) {
        if ( isArReady() ) {
            // The override alone does not take effect until reloadPlists runs.
            arFilter.setSliderOverride( intensity );
            arFilter.reloadPlists();
        }
    }

    public void setBeautyIntensity( float intensity ) {
        // Although named for beauty, this acts only on the AR filter. It writes one intensity
        // under the same five keys that applyFaceShapeValues uses for enlargeEye, slimNose,
        // smallFace, chin and mouthType.
        if ( isArReady() ) {
            arFilter.putParamFlagValue( 4097, intensity );
            arFilter.putParamFlagValue( 4100, intensity );
            arFilter.putParamFlagValue( 4098, intensity );
            arFilter.putParamFlagValue( 4099, intensity );
            arFilter.putParamFlagValue( 4101, intensity );
            arFilter.reloadPlists();
        }
    }

    /**
     * 调度 AR 脸型（从文件路径读取 plist 配置）
     */
    public void scheduleFaceShape( String configPath,
                                   float enlargeEye, float slimNose, float smallFace,
                                   float chin, float mouthType, float narrowFace,
                                   float shortFace, float forehead, float humerus ) {
        if ( isRendererReady() && isArReady() ) {
            // Order matters inside the task: the numeric values are written and reloaded first,
            // then the plist config is applied on top of them.
            mRenderer.addDrawRun( () -> {
                // 先应用数值
                applyFaceShapeValues( enlargeEye, slimNose, smallFace, chin, mouthType, narrowFace, shortFace, forehead, humerus );
                // 再叠加 plist 配置
                arFilter.applyFaceliftConfig( configPath );
            } );
        }
    }

    /**
     * 调度 AR 配置文件（仅叠加 plist）
     */
    public void scheduleArConfig( String arConfigPath ) {
        if ( isRendererReady() && isArReady() ) {
            // Queued so the config is applied between frames on the GL thread.
            mRenderer.addDrawRun( () -> applyArConfig( arConfigPath ) );
        }
    }

    /**
     * 调度 AR 素材加载
     */
    public void setArMaterial( String arMaterialPath ) {
        if ( isRendererReady() && isArReady() ) {
            mRenderer.addDrawRun( () -> loadArMaterial( arMaterialPath ) );
        }
    }

    private void loadArMaterial( String arMaterialPath ) {
        // Runs only from the task queued by setArMaterial, after readiness was checked.
        arFilter.applyFilterArConfig( arMaterialPath, false );
    }

    /**
     * 设置 NativeBitmap 帧源
     *
     * @param drawable NativeBitmap 帧数据
     */
    public void setNativeBitmapSource( NativeBitmap drawable ) {
        // A null or zero-sized source is ignored, and the previous source, gray buffer and AR
        // settings are kept.
        if ( mSurfaceView != null && drawable != null ) {
            if ( drawable.getWidth() > 0 && drawable.getHeight() > 0 ) {
                // 初始化灰度缓冲
                if ( grayBuffer != null ) {
                    ( (Buffer) grayBuffer ).clear();
                    // The old buffer is dropped before allocating, so a failed allocation leaves
                    // no gray buffer instead of a stale one of the wrong size.
                    grayBuffer = null;
                }
                ByteBuffer srcBuffer = null;
                try {
                    // One byte of gray per pixel, plus four RGBA bytes per pixel for the copy. For
                    // 720×1280 that is 921,600 and 3,686,400 bytes.
                    grayBuffer = ByteBuffer.allocateDirect( drawable.getWidth() * drawable.getHeight() );
                    srcBuffer = ByteBuffer.allocateDirect( drawable.getWidth() * drawable.getHeight() * 4 );
                } catch ( Throwable ex ) {
                    // Catching Throwable also covers an out-of-memory error; grayBuffer is reset
                    // even if only the source copy failed, so gray data is never half-built.
                    grayBuffer = null;
                }
                if ( srcBuffer != null && grayBuffer != null ) {
                    drawable.copyPixelsToBuffer( srcBuffer );
                    // The source row stride is width × 4 bytes for RGBA8888, while the gray output
                    // is packed at one byte per pixel.
                    MteBaseEffectUtil.rgba8888ToGray( srcBuffer, drawable.getWidth() * 4, grayBuffer, drawable.getWidth(), drawable.getHeight() );
                    ( (Buffer) srcBuffer ).clear();
                }

                // NativeBitmap 帧数据设置方式
                mSurfaceView.setNativeBitmapWithNoShow( drawable, null );
                if ( arFilter != null ) {
                    // The AR filter is always told front camera and orientation 1 for a still
                    // picture, whatever the real source.
                    arFilter.setDeviceFrontCamera( true );
                    arFilter.setDeviceOrientation( 1 );
                    // If no standard ratio is returned, the AR filter keeps its previous preview
                    // resolution.
                    int[] resolution = AspectRatioUtil.getStandardRatio( drawable.getWidth(), drawable.getHeight() );
                    if ( resolution != null ) {
                        arFilter.setPreviewResolution( resolution[0], resolution[1] );
                    }
                }

            }
        }
    }

    /**
     * 设置位图帧源
     *
     * @param drawable Bitmap 帧数据
     */
    public void setBitmapSource( Bitmap drawable ) {
        // Same steps as setNativeBitmapSource, with BitmapUtil.isValid as an extra check before
        // any buffer is touched.
        if ( mSurfaceView != null && drawable != null && drawable.getWidth() > 0 && drawable.getHeight() > 0 && BitmapUtil.isValid( drawable ) ) {
            // 初始化灰度缓冲
            if ( grayBuffer != null ) {
                ( (Buffer) grayBuffer ).clear();
                grayBuffer = null;
            }
            ByteBuffer srcBuffer = null;
            try {
                grayBuffer = ByteBuffer.allocateDirect( drawable.getWidth() * drawable.getHeight() );
                srcBuffer = ByteBuffer.allocateDirect( drawable.getWidth() * drawable.getHeight() * 4 );
            } catch ( Throwable ex ) {
                // Resets grayBuffer even when only the larger RGBA allocation failed, so
                // renderFrame then sends AR a null buffer with zero size.
                grayBuffer = null;
            }
            if ( srcBuffer != null && grayBuffer != null ) {
                drawable.copyPixelsToBuffer( srcBuffer );
                MteBaseEffectUtil.rgba8888ToGray( srcBuffer, drawable.getWidth() * 4, grayBuffer, drawable.getWidth(), drawable.getHeight() );
                ( (Buffer) srcBuffer ).clear();
            }

            // Bitmap 帧数据设置方式
            mSurfaceView.setBitmapWithNoShow( drawable, null );
            if ( arFilter != null ) {
                arFilter.setDeviceFrontCamera( true );
                arFilter.setDeviceOrientation( 1 );
                int[] resolution = AspectRatioUtil.getStandardRatio( drawable.getWidth(), drawable.getHeight() );
                if ( resolution != null ) {
                    arFilter.setPreviewResolution( resolution[0], resolution[1] );
                }
            }
        }

    }

    public void clearExtraTexture() {
        // Needs a ready renderer; otherwise the extra texture stays as it is.
        if ( isRendererReady() ) {
            mRenderer.showExtraTexture( false );
            // A redraw is requested directly, not through addDrawRun, so no pipeline frame is
            // queued.
            mSurfaceView.requestRender();
        }
    }

    /**
     * 设置帧监听器
     *
     * @param listener 帧监听器
     */
    public void setFrameListener( FrameListener listener ) {
        // A null listener is ignored, so a listener, once set, cannot be removed through this
        // method.
        if ( listener != null ) {
            this.frameListener = listener;
        }
    }

    /**
     * 设置人脸数据（美容 + AR 共用）
     *
     * @param mtFaceData 人脸特征点数据
     */
    public void setFaceData( MTFaceData mtFaceData ) {
        // A null face is ignored, so the last face stays in use by both the gender check and the
        // AR pass in renderFrame.
        if ( mSurfaceView != null && mtFaceData != null ) {
            // 缓存人脸数据
            this.faceData = mtFaceData;

            // 委派给 FilterManager 设置人脸数据和方向（美颜 + 滤镜共享）
            if ( isPipelineReady() ) {
                // Orientation is always 0 here. FilterManager forwards it only when an effect
                // renderer exists, converting the face data for it.
                filterManager.setFaceDataAndOrientation( faceData, 0 );
            }
        }
    }

    /**
     * 设置磨皮程度
     *
     * @param level 磨皮等级 0-100
     */
    public void setSmoothLevel( int level ) {
        // 委派给 FilterManager
        if ( isPipelineReady() ) {
            // FilterManager maps this to the filter renderer's sharpness, level/100, and does not
            // set the skin-changed flag, so stage 1 reruns only after the next setSkinAlpha with a
            // new value.
            filterManager.setSmoothLevel( level );
        }
    }

    /**
     * 设置美白程度
     *
     * @param level 美白等级 0-100
     */
    public void setWhitenLevel( int level ) {
        // 委派给 FilterManager
        if ( isPipelineReady() )
            filterManager.setWhitenLevel( level );
    }

    /**
     * 设置美肌后混合透明度
     *
     * @param alpha 混合透明度 0-100
     */
    public void setSkinAlpha( int alpha ) {
        // 委派给 FilterManager
        if ( isPipelineReady() ) {
            // A level equal to the last one changes nothing. A new one sets the blend alpha (80
            // becomes 0.8), sets the skin-changed flag and sets the strength of the brighten pass.
            filterManager.setSkinLevel( alpha );
        }
    }


    /**
     * 获取 AR 特效滤镜的配置路径
     *
     * @param faceEntity FaceEntity 对象
     * @return configuration.plist 的路径
     */
    private String getConfigPath( FaceEntity faceEntity ) {
        String configPath = null;
        if ( faceEntity != null ) {
            String dirName = faceEntity.getContentDir();
            // Appends a slash only when missing, so the result never has a doubled separator
            // before "ar".
            if ( !dirName.endsWith( "/" ) ) {
                dirName += "/";
            }
            try {
                // For a content dir "faces/01", this builds "faces/01/ar/configuration.plist".
                configPath = dirName + "ar" + File.separator + "configuration.plist";
            } catch ( Exception e ) {
                e.printStackTrace();
            }
        }
        // Null when no entity is given; the null path is then passed on to applyFaceliftConfig.
        return configPath;
    }

    /**
     * 设置 FaceEntity 对应的 AR 脸型参数
     *
     * @param faceEntity FaceEntity 对象
     */
    public void setFaceEntity( FaceEntity faceEntity ) {
        // AR 人脸参数
        if ( isArReady() ) {
            // A null entity still schedules work: a null config path and all nine shape values as
            // 0.
            String configFile = getConfigPath( faceEntity );
            scheduleFaceShape(
                    configFile,
                    faceEntity == null ? 0 : faceEntity.getEnlargeEyeValue(),
                    faceEntity == null ? 0 : faceEntity.getSlimNoseValue(),
                    faceEntity == null ? 0 : faceEntity.getSmallFaceValue(),
                    faceEntity == null ? 0 : faceEntity.getChinValue(),
                    faceEntity == null ? 0 : faceEntity.getMouthTypeValue(),
                    faceEntity == null ? 0 : faceEntity.getNarrowFaceValue(),
                    faceEntity == null ? 0 : faceEntity.getShortFaceValue(),
                    faceEntity == null ? 0 : faceEntity.getForeheadValue(),
                    faceEntity == null ? 0 : faceEntity.getHumerusValue()
            );
        }
    }
}
