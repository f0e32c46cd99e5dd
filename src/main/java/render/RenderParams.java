package render;

import gltexture.Fbo;

/**
 * 渲染时使用的参数。
 */
public class RenderParams {
	/**
	 * 绘制的目标 Fbo。
	 */
	public Fbo target;
}
