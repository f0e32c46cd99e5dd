/*
 * Mutable per-frame bundle read by filters; RotatedDrawFilter binds state, draws vertices with
 * indices and count, and passes mirrored to listeners.
 */
package render;

import java.nio.FloatBuffer;

import app.lifecycle.GlBuffer;

/**
 * 渲染时涉及到的数据的集合。
 */
public class RenderData {

	public final GlBuffer state = new GlBuffer();

	public int orientation;

	/**
	 * 纹理矩阵。
	 */
	public float[] matrix;

	/**
	 * 顶点数据。
	 */
	public FloatBuffer vertices;

	/**
	 * 纹理坐标
	 */
	public float[] coords;

	/**
	 * 顶点索引。
	 */
	public int[] indices;
	/**
	 * indices's count
	 */
	public int count;

	public boolean mirrored;

}
