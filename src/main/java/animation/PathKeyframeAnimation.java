/*
 * Builds a point keyframe from an existing keyframe by copying its values and frames, and keeps
 * the source keyframe for its two path control points. When the end point is set and differs from
 * the start point, the constructor's call to setPath builds a Path with PathUtils2.createPath from
 * the start, the end and those control points. Otherwise the path stays null, and getPath returns
 * it as is.
 */
package animation;

import android.graphics.Path;
import android.graphics.PointF;

import androidx.annotation.Nullable;

import json.PathUtils2;
import value.Keyframe2;

import com.airbnb.lottie.e_2;

public class PathKeyframeAnimation extends Keyframe2<PointF> {
	@Nullable
	private Path path;
	private final Keyframe2<PointF> keyframe;

	public PathKeyframeAnimation(e_2 lottieComposition, Keyframe2<PointF> keyframe2) {
		super(lottieComposition, keyframe2.startValue, keyframe2.endValue, keyframe2.interpolator, keyframe2.startFrame, keyframe2.endFrame);
		this.keyframe = keyframe2;
		this.setPath();
	}

	public void setPath() {
		int samePoints;
		if ((PointF) this.endValue != null && (PointF) this.startValue != null
				&& ((PointF) this.startValue).equals(((PointF) this.endValue).x, ((PointF) this.endValue).y)) {
			samePoints = 1;
		} else {
			samePoints = 0;
		}

		// A path is only built when the end point differs from the start point
		if ((PointF) this.endValue != null && samePoints == 0) {
			PointF start = (PointF) this.startValue;
			PointF end = (PointF) this.endValue;
			this.path = PathUtils2.createPath(start, end, this.keyframe.pathControlPoint1, this.keyframe.pathControlPoint2);
		}

	}

	@Nullable
	Path getPath() {
		return this.path;
	}
}
