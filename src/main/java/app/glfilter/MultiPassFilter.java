/*
 * Chooses, for each input frame, between a scrawl path and a plain pass-through. setInputTexture
 * first hands the input to the base group. If a bitmap texture is set, it draws the scrawl
 * framebuffer and then the display mode; otherwise it draws the current texture. initFilters runs
 * from the constructor and adds a ChannelMixFilter as a child.
 */
package app.glfilter;

import android.content.Context;

import com.renvozo.library.opengl.tune.BaseMaskScrawlGroup;

import java.nio.FloatBuffer;

/**
 * @desc 多层滤镜的封装
 */
public class MultiPassFilter extends BaseMaskScrawlGroup {


    protected ChannelMixFilter channelMixFilter;

    public MultiPassFilter(Context context, int width, int height, int switchMode) {
        super(context, width, height, switchMode);
        // A subclass override of initFilters runs here, before that subclass's own field
        // initializers have run.
        initFilters();
    }

    protected void passThrough() {
        drawCurrent();
    }

    @Override
    public void setInputTexture(int texture, FloatBuffer positionBuffer, FloatBuffer texCoordinateBuffer) {
        super.setInputTexture(texture, positionBuffer, texCoordinateBuffer);
        if (bitmapTextureId != 0) {
            //处理bitmap图层
            drawScrawlFbo();
            //展示draw图层
            drawByShowMode();
        } else {
            passThrough();
        }
    }

    protected void initFilters() {
        channelMixFilter = new ChannelMixFilter(context);
        addChild(channelMixFilter);
    }


    /**
     * 绘制涂鸦图层
     */
    protected void drawScrawl() {
        // Subclasses must override this method and drawFbo, because calling either base version
        // throws AbstractMethodError.
        throw new AbstractMethodError();
    }


    protected void drawFbo(int fboIndex) {
        throw new AbstractMethodError();
    }

    @Override
    protected void onNoFboAvailable() {
        clearFbos(2);
    }

}
