/*
 * Filter renderer that caches the alpha last pushed to the old-filter uniform. When filter data
 * with a native instance is loaded, the cached alpha is taken from that data instead.
 */
package filter;

import androidx.annotation.FloatRange;
import androidx.annotation.WorkerThread;

import com.renvozo.core.MTFilterGLRender;
import com.renvozo.core.MTFilterType;
import com.renvozo.parse.FilterData;

public class AlphaFilterRender extends MTFilterGLRender {
    private AlphaListener listener;
    private float alpha = 1;

    /**
     * 设置滤镜alpha值
     *
     * @param alpha alpha值范围[0, 1]
     */
    public void setAlpha(@FloatRange(from = 0.0f, to = 1.0f) float alpha) {
        // Writes the uniform named alpha of the Filter_Old filter before caching the value. The
        // range is only annotated, not checked, so values outside [0, 1] are passed on.
        changeUniformValue(MTFilterType.Filter_Old, "alpha",
                alpha,
                MTFilterType.uvt_FLOAT);
        this.alpha = alpha;
    }

    public void setListener(AlphaListener listener) {
        this.listener = listener;
    }

    @WorkerThread
    @Override
    public boolean setFilterData(FilterData filterData) {
        boolean setResult = super.setFilterData(filterData);

        // The cached alpha is replaced only for non-null data with a native instance. Otherwise
        // the previous value stays, whatever super returned.
        if (filterData != null && filterData.nativeInstance != 0L) {
            alpha = filterData.getFilterAlpha();
        }
        return setResult;
    }

    public interface AlphaListener {

    }
}
