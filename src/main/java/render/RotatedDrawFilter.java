/*
 * Draws a frame's texture into the target Fbo with the default program, unless an effect from the
 * pipeline takes the frame over. setPipeline and setDrawer must both be called before apply, since
 * apply reads the pipeline first and the default draw uses the drawer. getRotatedCoords stands
 * apart and maps degrees to preset coordinate arrays.
 */
package render;

import app.player.base.NodesServer;

import app.camera.listener.CameraKeyListener;

import java.nio.FloatBuffer;
import java.util.ArrayList;

import app.callback.Effect;
import app.lifecycle.GlBuffer;
import app.lifecycle.GlConstants;
import app.lifecycle.GlDrawer;
import gltexture.Fbo;

/**
 * 将纹理绘制至目标帧缓冲区中去。
 */
public class RotatedDrawFilter implements Filter {

	private GlDrawer drawer;
	private NodesServer pipeline;

	/**
	 * The parameter named orientation receives texture coordinates, since apply passes data.coords
	 * there; glBuffer is bound before the draw call.
	 */
	private void drawTexture(GlBuffer glBuffer,
							 int[] element, int count,
							 Fbo target,
							 FloatBuffer vBuffer,
							 float[] orientation,
							 float[] matrix) {
		glBuffer.bind();
		drawer.draw(GlConstants.DEFAULT_PROGRAM,
				vBuffer,
				element,
				count,
				target.getId(),
				orientation, matrix);
	}

	@Override
	public boolean apply(RenderData data, RenderParams params) {
		ArrayList<Effect> effects = pipeline.getSourceNodes();
		// Without a node list nothing is drawn and false is reported.
		if (effects == null)
			return false;

		// The first CameraKeyListener whose onTakePicture(mirrored) returns true takes over; its
		// apply result is returned and the default draw is skipped.
		for (int i = 0; i < effects.size(); i++) {
			if (effects.get(i) instanceof CameraKeyListener &&
					((CameraKeyListener) effects.get(i)).onTakePicture(data.mirrored)) {
				return (((CameraKeyListener) effects.get(i)).apply(data, params));
			}
		}

		drawTexture(data.state,
				data.indices, data.count,
				params.target,
				data.vertices, data.coords, data.matrix);
		// Returns false even after drawing; true can only come from a listener's own apply.
		return false;
	}

	public void setPipeline(NodesServer pipeline) {
		this.pipeline = pipeline;
	}

	public void setDrawer(GlDrawer drawer) {
		this.drawer = drawer;
	}

	/**
	 * 根据纹理旋转的角度，从预制数据中获取到对应的纹理坐标。
	 */
	public final float[] getRotatedCoords(int rotation) {
		// Only the exact values 0, 90, 180 and 270 match; -90 or 360 get DEFAULT_COORDS.
		switch (rotation) {
			case 0:
				return GlConstants.ROTATION_0_COORDS;
			case 90:
				return GlConstants.ROTATION_90_COORDS;
			case 180:
				return GlConstants.ROTATION_180_COORDS;
			case 270:
				return GlConstants.ROTATION_270_COORDS;
			default:
				return GlConstants.DEFAULT_COORDS;
		}
	}
}
