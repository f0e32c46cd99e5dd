/*
 * Holds the current LUT filter choice and the skin and style levels for a BeautyFilter owner, and
 * pushes them into the owner's lutFilter and makeupFilter. setFilter parses filter data, then
 * applies intensity and skin level. applyDimFilter swaps in a dim filter for one pass over a
 * DoubleBuffer, then restores the stored filter data and intensity. The dirty flag records whether
 * the last setSkinLevel or setStyleLevel call changed a value. Several methods do nothing when the
 * owner has no lutFilter.
 */
package app.effect;

import com.renvozo.core.openglView.DoubleBuffer;
import com.renvozo.face.ext.MTFaceData;
import com.renvozo.image_process.types.FaceUtil;
import com.renvozo.parse.FilterData;
import com.renvozo.parse.FilterDataHelper;
import filter.AlphaFilterRender;

public class FilterController {

    private BeautyFilter owner;
    /**
     * -1 means no filter is selected; reset puts it back to -1.
     */
    private int filterId = -1;

    private int intensity = 0;
    private String filterPath = null;
    private String filterGroup = null;
    private FilterData filterData = null;
    private int skinLevel = 0;
    private int styleLevel = 0;
    private boolean dirty = false;

    public FilterController(BeautyFilter beautyFilter) {
        this.owner = beautyFilter;
    }


    /**
     * 叠加加暗滤镜后恢复当前滤镜
     */
    public void applyDimFilter(DoubleBuffer buffer, boolean render) {
        if (owner.lutFilter == null) {
            return;
        }
        FilterData dimFilterData = FilterDataHelper.parserFilterData("dim_filter", "dim_filter/filterConfig.plist", -1);
        if (dimFilterData == null)
            return;

        owner.lutFilter.setFilterData(dimFilterData);

        // With render true the dim pass reads texture A, writes into B and swaps A with B;
        // otherwise it reads the cache texture and swaps B with the cache.
        if (render) {
            int fboID = owner.lutFilter.renderToTexture(buffer.getFBOA(), buffer.getTextureA(), buffer.getFBOB(), buffer.getTextureB(), buffer.getWidth(), buffer.getHeight());
            buffer.swapA_B(fboID, true);
        } else {
            int fboID = owner.lutFilter.renderToTexture(buffer.getFBOCache(), buffer.getTextureCache(), buffer.getFBOB(), buffer.getTextureB(), buffer.getWidth(), buffer.getHeight());
            buffer.swapB_Cache(fboID, false);
        }

        // 恢复
        owner.lutFilter.setFilterData(filterData);
        // After the stored filter data is put back, the stored intensity is reapplied as the
        // lutFilter alpha.
        setIntensity(intensity);

    }


    public void reset() {
        // State is cleared only while a lutFilter exists; the lutFilter itself is not changed.
        if (hasRenderer()) {
            filterId = -1;
            intensity = 0;
            filterPath = null;
            filterGroup = null;
            filterData = null;
            skinLevel = 0;
            styleLevel = 0;
            dirty = false;
        }
    }


    public boolean isDirty() {
        return dirty;
    }


    /**
     * Skin counts only when positive, but any non-zero style counts, negative values included.
     */
    public boolean hasAdjustment() {
        return skinLevel > 0 || styleLevel != 0;
    }

    /**
     * 设置美肤级别
     *
     * @param level 美肤级别
     */
    public void setSkinLevel(int level) {

        // Passing the current level clears dirty and returns early; e.g. 50 then 50 leaves dirty
        // false and makes no skin alpha call.
        if (skinLevel != level) {
            dirty = true;
        } else {
            dirty = false;
            return;
        }
        skinLevel = level;

        // The level is scaled to an alpha, e.g. 60 gives 0.6.
        owner.setSkinAlpha(skinLevel * 0.01f);
    }


    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public void updateFace(MTFaceData faceData, int orientation) {
        if (hasRenderer()) {
            // Null face data is passed on as null rather than converted.
            owner.lutFilter.setFaceData(faceData != null ? FaceUtil.toFilterGLFaceData(faceData) : null);
            owner.setFaceData(faceData);
            owner.lutFilter.setOrientation(orientation);
        }
    }


    private boolean hasRenderer() {
        return owner != null && owner.lutFilter != null;
    }

    /**
     * 设置滤镜
     *
     * @param filterId      滤镜ID
     * @param filterPath    滤镜的plist文件路径
     * @param filterGroup   滤镜分组
     * @param intensity     滤镜强度，范围是0～100
     * @param skinIntensity 美肤强度，范围是0～100
     */
    public void setFilter(int filterId, String filterPath, String filterGroup, int intensity, int skinIntensity) {
        // The call is skipped only when there is no renderer or the id is unchanged, and the
        // stored path and group are each null or equal to the new ones; e.g. the same id 3 with a
        // new path still reloads.
        if (!hasRenderer() || this.filterId == filterId) {
            if (this.filterPath == null || this.filterPath.equals(filterPath)) {
                //新旧滤镜路径不一样时仍然需要重新切换
                if (this.filterGroup == null || this.filterGroup.equals(filterGroup)) {
                    return;
                }
            }
        }

        this.filterId = filterId;
        this.filterPath = filterPath;
        this.filterGroup = filterGroup;
        this.intensity = intensity;
        // When parsing returns null, the new id, path, group and intensity are still stored, but
        // nothing is pushed to the lutFilter and the skin level is not changed.
        this.filterData = null;

        FilterData data = FilterDataHelper.parserFilterData(filterGroup, filterPath, filterId);
        this.filterData = data;

        if (filterData != null) {
            owner.lutFilter.setFilterData(filterData);
            setIntensity(intensity);
            setSkinLevel(skinIntensity);
        }
    }


    /**
     * 设置滤镜强度，范围是0～100
     *
     * @param intensity example: 0 ~ 100
     */
    public void setIntensity(int intensity) {
        // Intensity 0–100 becomes alpha, e.g. 80 gives 0.8; it is not stored when there is no
        // lutFilter.
        if (owner.lutFilter != null) {
            this.intensity = intensity;
            owner.lutFilter.setAlpha(intensity * 0.01f);
        }
    }


    public void setListener(AlphaFilterRender.AlphaListener alphaListener) {
        if (owner.lutFilter != null && alphaListener != null)
            owner.lutFilter.setListener(alphaListener);
    }

    /**
     * Divides by 100 and passes the result to makeupFilter sharpness, e.g. 50 gives 0.5.
     */
    public void setAlphaScale(float skinIntensity) {
        if (owner.makeupFilter != null)
            owner.makeupFilter.setSharpness(skinIntensity / 100f);
    }

    public void setStyleLevel(int level) {
        if (styleLevel != level) {
            dirty = true;
        } else {
            dirty = false;
            return;
        }
        // The style level is only recorded here; nothing is pushed to a renderer.
        styleLevel = level;
    }
}
