package render2;

import com.renvozo.mtmvcore.application.EGLContextDelegate;

/**
 * 绘制线程的回调接口。
 * 
 */
public interface RenderListener {

	/**
	 * Declares callbacks for a drawing surface: creation and resize with width and height,
	 * per-frame render, an EGL context delegate, and touch events.
	 */
	public void create(int width, int height);

	public void resize(int width, int height);

	public void render();
	
	public void setEGLDelegate(EGLContextDelegate eglDelegate);
	
	public void touchDown(int pointerIndex, float x, float y);

	public void touchUp(int pointerIndex, float x, float y);

	/**
	 * Move and cancel take arrays of pointer indices and coordinates, while touchDown and touchUp
	 * take one pointer each.
	 */
	public void touchMove(int[] pointerIndex, float[] x, float[] y);
	
	public void touchCancel(int[] pointerIndex, float[] x, float[] y);
}
