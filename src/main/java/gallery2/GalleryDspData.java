/*
 * Abstract gallery ad data over a DspRender. Subclasses must supply the title and content, and may
 * override the layout style and image URLs that GalleryPresenter branches on.
 */
package gallery2;

import java.util.List;

import com.renvozo.business.ads.core.dsp.DspRender;

import base.BaseDspData;

public abstract class GalleryDspData extends BaseDspData {
    public GalleryDspData(DspRender dspRender) {
        // Stored in the inherited field; GalleryPresenter.bindView rejects a model whose render is
        // null.
        this.dspRender = dspRender;

    }

    /**
     * @return true: 广告数据合法; false: 广告数据不合法
     */
    @Override
    public boolean isValid() {
        return true;
    }

    /**
     * Returns 0, which the presenter maps to the default view; a subclass overrides this to pick
     * style 1, 2 or 3.
     */
    public int getLayoutStyle() {
        // 这个目前只给个默认的
        return 0;
    }

    /**
     * @return 点评文案
     */
    public abstract String getContent();

    /**
     * @return 标题
     */
    public abstract String getTitle();

    /**
     * @return 图片链接地址
     */
    public List<String> getImageUrls() {
        // Null by default, which makes GalleryPresenter reject style 3; group layouts need a
        // subclass that returns at least three URLs.
        return null;
    }
}
