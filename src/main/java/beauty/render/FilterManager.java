package beauty.render;

import com.renvozo.core.openglView.DoubleBuffer;
import com.renvozo.face.ext.MTFaceData;
import com.renvozo.image_process.types.FaceUtil;
import com.renvozo.parse.FilterData;
import com.renvozo.parse.FilterDataHelper;

/**
 * 滤镜 / 美容管理器
 * <p>
 * 功能：
 * 1. 管理所有美容/滤镜的参数状态（例如滤镜 id、强度、皮肤等级等）；
 * 2. 提供统一的状态查询与变更通知接口；
 * 3. 本类不持有任何 GL 渲染资源，只对美容管线做"参数级别"的调度。
 * <p>
 * 使用方式：
 * <pre>
 *   FilterManager filterManager = new FilterManager(pipeline);
 *   filterManager.applyFilter(filterId, subId, path, name, level);
 *   filterManager.setSkinLevel(80);
 *   // 在渲染前先检查是否需要重新渲染皮肤
 *   if (filterManager.isSkinChanged()) { ... }
 * </pre>
 */
public class FilterManager {
    // 滤镜当前状态
    private int    lastFilterId     = -1;          // 上次应用的滤镜 id
    /**
     * -1 means no filter has been applied yet.
     */
    private int    lastFilterSubId  = -1;          // 上次应用的滤镜子 id
    private int    filterLevel      = 0;           // 滤镜强度
    private String lastFilterPath   = null;        // 上次滤镜素材路径
    private String lastFilterName   = null;        // 上次滤镜名称
    private FilterData     filterData      = null;        // 当前滤镜数据
    private FilterData          brightenFilterData = null;        // 美白滤镜数据
    // 皮肤 / 美白
    private int  skinLevel   = -1;   // 皮肤等级 0-100
    /**
     * Set by setSkinLevel and cleared by BeautyEffect after the skin passes.
     */
    private boolean skinChanged = false; // 美颜 skin 已变更
    // 基础资源引用
    private RenderBundle pipeline;         // 统一渲染资源 Bundle

    public FilterManager( RenderBundle pipeline ) {
        this.pipeline = pipeline;
    }

    // ======================= 滤镜/美容调度 =======================

    /**
     * 应用滤镜参数
     * <p>
     * 参数未变化时直接返回，否则解析滤镜数据并交给 pipeline。
     *
     * @param filterId        滤镜 id（-1 表示无滤镜）
     * @param subId           滤镜子 id
     * @param filterDatePath  素材目录路径
     * @param tableName       滤镜配置 plist 文件名
     * @param filterLevel     滤镜强度 0-100
     */
    public void applyFilter( int filterId, int subId, String filterDatePath, String tableName, int filterLevel ) {
        // Parses again only when something differs. The id counts only when the effect engine
        // exists, and path and name count only once a previous value is stored.
        if ( ( hasFilterEngine() && lastFilterId != filterId )
                || lastFilterSubId != subId
                || ( lastFilterPath != null && !lastFilterPath.equals( filterDatePath ) )
                || ( lastFilterName != null && !lastFilterName.equals( tableName ) ) ) {
            this.lastFilterId = filterId;
            this.lastFilterSubId = subId;
            this.lastFilterPath = filterDatePath;
            this.lastFilterName = tableName;
            // The level is stored even when parsing fails.
            this.filterLevel = filterLevel;
            filterData = null;
            // 委派给 FilterDataHelper 解析滤镜数据
            filterData = FilterDataHelper.parserFilterData( tableName, filterDatePath, filterId );

            // On a parse failure the effect keeps its old filter data, while the fields above
            // already hold the new request.
            if ( filterData != null && hasFilterEngine() ) {
                pipeline.effectRender.setFilterData( filterData );
                setFilterLevel( filterLevel );
            }
        }
    }

    /**
     * 设置滤镜强度
     *
     * @param level 强度 0-100
     */
    public void setFilterLevel( int level ) {
        if ( pipeline.effectRender != null ) {
            filterLevel = level;
            // Maps 0-100 to a 0-1 alpha, so 75 becomes 0.75. Without the effect engine the level
            // is not stored.
            pipeline.effectRender.setAlpha( filterLevel / 100f );
        }
    }

    public boolean isSkinChanged() { return skinChanged; }
    public void setSkinChanged( boolean changed ) { skinChanged = changed; }

    // ======================= 美容参数调度 =======================

    /**
     * 设置美肌后混合透明度
     *
     * @param level 透明度 0-100
     */
    public void setSkinLevel( int level ) {
        if ( pipeline.beautyRender != null ) {
            // Repeating the same value does not mark the skin changed. The initial -1 makes the
            // first value always count.
            if ( this.skinLevel != level ) {
                skinChanged = true;
                this.skinLevel = level;
                // A level of 80 becomes an alpha of 0.8.
                pipeline.beautyRender.setSkinAlpha( level / 100f );
            }
        }
    }

    /**
     * 设置磨皮程度
     *
     * @param smoothLevel 磨皮等级 0-100
     */
    public void setSmoothLevel( float smoothLevel ) {
        if ( pipeline.filterRender != null ) {
            // The smooth level drives the filter render's sharpness, scaled to 0-1.
            pipeline.filterRender.setSharpness( smoothLevel / 100f );
        }
    }

    /**
     * 设置美白程度
     *
     * @param level 美白等级 0-100
     */
    public void setWhitenLevel( int level ) {
        if ( pipeline.beautyRender != null ) {
            pipeline.beautyRender.setWhiteAlpha( level / 100f );
        }
    }

    /**
     * 设置人脸数据和方向（美容 + 滤镜共享）
     *
     * @param faceData    人脸特征点数据
     * @param orientation 屏幕方向
     */
    public void setFaceDataAndOrientation( MTFaceData faceData, int orientation ) {
        if ( hasFilterEngine() ) {
            // Face data is converted before it is passed on, and null is passed through as null.
            pipeline.effectRender.setFaceData( faceData != null ? FaceUtil.toFilterGLFaceData( faceData ) : null );
            pipeline.effectRender.setOrientation( orientation );
        }

    }

    // ======================= 内部调用判断 =======================

    /**
     * 检查滤镜引擎是否可用
     * @return true 表示滤镜引擎可用
     */
    private boolean hasFilterEngine() {
        return pipeline != null && pipeline.effectRender != null;
    }

    /**
     * 应用美白滤镜（女性用户专用）
     *
     * @param renderdb 渲染所用的 DoubleBuffer
     */
    public void applyBrighten( DoubleBuffer renderdb ) {
        if ( pipeline.effectRender == null ) return;

        // 加载女性美白滤镜（只加载一次）
        if ( brightenFilterData == null ) {
            // Parsed once and kept. A failed parse is retried on every call.
            brightenFilterData = FilterDataHelper.parserFilterData(
                    "female_brighten", "female_brighten/filterConfig.plist", -1 );
        }

        if ( brightenFilterData != null ) {
            pipeline.effectRender.setFilterData( brightenFilterData );
            // Brighten strength follows skinLevel, so 60 becomes 0.6; an unset level gives 0.
            pipeline.effectRender.setAlpha( Math.max( 0, skinLevel ) / 100f );
            int texture = pipeline.effectRender.renderToTexture(
                    renderdb.getFBOCache(),
                    renderdb.getTextureCache(),
                    renderdb.getFBOB(),
                    renderdb.getTextureB(),
                    renderdb.getWidth(),
                    renderdb.getHeight() );
            // The brightened output becomes the cache texture for the later copy into A.
            renderdb.swapB_Cache( texture, false );

            // 恢复用户滤镜数据
            if ( filterData != null ) {
                pipeline.effectRender.setFilterData( filterData );
                setFilterLevel( filterLevel );
            }
        }
    }
}
