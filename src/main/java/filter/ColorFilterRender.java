/*
 * Renderer whose color and size uniforms work only after setFilterData has accepted data with a
 * native instance, because that data supplies the filter id the uniform calls target. Before that,
 * or while the id is 0, both setters do nothing.
 */
package filter;

import androidx.annotation.FloatRange;
import androidx.annotation.WorkerThread;

import com.renvozo.core.MTFilterGLRender;
import com.renvozo.core.MTFilterType;
import com.renvozo.parse.FilterData;

public class ColorFilterRender extends MTFilterGLRender {
    private FilterData filterData;
    private int filterId;

    /**
     * 设置color值
     *
     * @param color RGBA，取值范围都是 [0, 255]
     */
    public void setColor(@FloatRange(from = 0.0f, to = 255.0f) float[] color) {
        // Only RGB of the four values are sent, each scaled from [0, 255] to [0, 1]: {255, 128, 0,
        // 200} becomes {1.0, 0.502, 0.0}, and the alpha 200 is dropped. Any array whose length is
        // not 4 is ignored.
        if (filterData != null && color != null && color.length == 4 && filterId != 0) {
            changeUniformValueArray(filterId, "color",
                    new float[]{
                            color[0] / 255f, color[1] / 255f, color[2] / 255f
                    },
                    MTFilterType.uvt_VECT3);
        }
    }

    /**
     * 设置size参数
     *
     * @param size 取值范围 [0, 20]
     */
    public void setSize(@FloatRange(from = 0.0f, to = 20.0f) float size) {
        if (filterData != null && filterId != 0) {
            // The size value is passed through unscaled and unchecked against the annotated range.
            changeUniformValue(filterId, "size",
                    size,
                    MTFilterType.uvt_FLOAT);
        }
    }

    public int getFilterID() {
        return filterId;
    }

    @WorkerThread
    @Override
    public boolean setFilterData(FilterData filterData) {
        boolean setResult = super.setFilterData(filterData);

        // Invalid data leaves the earlier data and id in place, so the setters keep targeting the
        // previous filter.
        if (filterData != null && filterData.nativeInstance != 0L) {
            this.filterData = filterData;
            filterId = filterData.getFilterID();
        }
        return setResult;
    }
}
