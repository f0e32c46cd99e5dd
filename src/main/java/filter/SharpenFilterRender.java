/*
 * Renderer that loads its filter from a plist bundled under a material folder and exposes one
 * sharpness control. loadFilterData parses the plist and installs the filter on a worker thread,
 * and setSharpness sets the uniform named sharpen on the sharpness filter type.
 */
package filter;

import androidx.annotation.FloatRange;
import androidx.annotation.WorkerThread;

import com.renvozo.core.MTFilterGLRender;
import com.renvozo.core.MTFilterType;
import com.renvozo.parse.FilterData;
import com.renvozo.parse.FilterDataHelper;

/**
 * 可以调整滤镜锐化参数
 */
public class SharpenFilterRender extends MTFilterGLRender {
    private FilterData filterData;
    /**
     * Last sharpness passed in, starting at the documented default.
     */
    private float sharpness = 0.2f;

    @WorkerThread
    public void loadFilterData() {
        /* 第一个参数是素材文件夹别名 */
        /* 第二个参数是对应的filterPlist相对路径 */
        filterData = FilterDataHelper.parserFilterData("1010", "glfilter/1010/drawArray1.plist");
        // The parsed result is installed even if parsing returned null.
        setFilterData(filterData);
    }

    /**
     * 设置锐化参数
     *
     * @param sharpness [0, 1]默认0.2
     */
    public void setSharpness(@FloatRange(from = 0.0f, to = 1.0f) float sharpness) {
        this.sharpness = sharpness;
        changeUniformValue(MTFilterType.Filter_Sharpness, "sharpen", sharpness, MTFilterType.uvt_FLOAT);
    }
}
