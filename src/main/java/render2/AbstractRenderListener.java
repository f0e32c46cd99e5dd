/*
 * Gives the lifecycle methods of RenderListener empty bodies so a subclass overrides only what it
 * needs; being abstract, it leaves setEGLDelegate and the touch methods to subclasses.
 */
package render2;

/**
 * 渲染线程的回调接口。
 * 
 */
public abstract class AbstractRenderListener implements RenderListener {

	@Override
	public void create(int width, int height) {
	}

	@Override
	public void render() {
	}

	@Override
	public void resize(int width, int height) {
	}

	public void pause() {
		
	}
	
	public void resume() {
		
	}
	
	public void dispose() {
		
	}
}
