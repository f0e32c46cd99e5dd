package render;

/**
 * 渲染过滤器。
 */
public interface Filter {

    /**
     * 处理当前帧的渲染数据。
     * @param data Render 阶段处理时传入的数据集合
     */
    boolean apply(RenderData data, RenderParams param);
}
