/*
 * Turns a progress value into a value of type A by way of a list of keyframes and the subclass's
 * interpolateValue. setProgress clamps progress to the range the keyframes cover, stores it and
 * notifies listeners. getValue then finds the keyframe holding that progress, maps progress into
 * it through its interpolator, and hands the result to interpolateValue. The current keyframe, the
 * start and end bounds and the last computed value are cached in fields between calls.
 */
package animation;

import androidx.annotation.FloatRange;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import com.airbnb.lottie.d_2;

import value.Keyframe2;
import value.ValueCallback2;

public abstract class KeyframeAnimation<K, A> {
	final List<AnimationListener> listeners = new ArrayList<>(1);
	private final List<? extends Keyframe2<K>> keyframes;
	@Nullable
	protected ValueCallback2<A> valueCallback;
	@Nullable
	private Keyframe2<K> cachedKeyframe;
	private float progress = 0.0F;
	@Nullable
	private Keyframe2<K> lastKeyframe;
	private float lastProgress = -1.0F;
	@Nullable
	private A cachedValue = null;
	/**
	 * A value of -1 marks the bound as not yet computed; getStartProgress and getEndProgress fill
	 * it once from the first or last keyframe and reuse it after that.
	 */
	private float startProgress = -1.0F;
	private float endProgress = -1.0F;
	private boolean progressDisabled = false;

	KeyframeAnimation(List<? extends Keyframe2<K>> keyframes) {
		this.keyframes = keyframes;
	}

	public void addUpdateListener(AnimationListener listener) {
		listeners.add(listener);
	}

	protected Keyframe2<K> getCurrentKeyframe() {
		d_2.a("BaseKeyframeAnimation#getCurrentKeyframe");
		// Fast path: while progress stays inside the keyframe found last time, no search is
		// needed.
		if (cachedKeyframe != null && cachedKeyframe.containsProgress(progress)) {
			d_2.b("BaseKeyframeAnimation#getCurrentKeyframe");
			return cachedKeyframe;
		}
		// The list must not be empty here, or get(-1) throws; setProgress returns early on an
		// empty list. The search starts from the last keyframe, so any progress at or past its
		// start returns it directly. Otherwise the scan walks backwards, and if no keyframe
		// contains progress it stops at index 0.
		Keyframe2<K> keyframe = keyframes.get(keyframes.size() - 1);
		if (progress < keyframe.getStartProgress()) {
			for (int i = keyframes.size() - 1; i >= 0; i--) {
				keyframe = keyframes.get(i);
				if (keyframe.containsProgress(progress)) {
					break;
				}
			}
		}
		cachedKeyframe = keyframe;
		d_2.b("BaseKeyframeAnimation#getCurrentKeyframe");
		return keyframe;
	}

	float getLinearCurrentProgress() {
		if (progressDisabled) {
			return 0.0F;
		}
		Keyframe2<K> keyframe = getCurrentKeyframe();
		// A static keyframe yields 0. For example, a keyframe spanning 0.2 to 0.6 at progress 0.3
		// gives (0.3 - 0.2) / 0.4 = 0.25.
		return keyframe.isStatic() ? 0.0F : (progress - keyframe.getStartProgress()) / (keyframe.getEndProgress() - keyframe.getStartProgress());
	}

	@FloatRange(from = 0.0D, to = 1.0D)
	private float getStartProgress() {
		if (startProgress == -1.0F) {
			startProgress = keyframes.isEmpty() ? 0.0F : ((Keyframe2) this.keyframes.get(0)).getStartProgress();
		}
		return startProgress;
	}

	/**
	 * @return Always from 0 to 1
	 */
	@FloatRange(from = 0.0D, to = 1.0D)
	float getEndProgress() {
		if (endProgress == -1.0F) {
			endProgress = keyframes.isEmpty() ? 1.0F : keyframes.get(keyframes.size() - 1).getEndProgress();
		}
		return endProgress;
	}

	protected float getInterpolatedProgress() {
		Keyframe2<K> keyframe = getCurrentKeyframe();
		// The linear fraction within the keyframe is passed through that keyframe's interpolator
		// to get the eased fraction that interpolateValue receives.
		return keyframe.isStatic() ? 0.0F : keyframe.interpolator.getInterpolation(getLinearCurrentProgress());
	}

	public float getProgress() {
		return progress;
	}

	public A getValue() {
		Keyframe2<K> keyframe = getCurrentKeyframe();
		float delta = getInterpolatedProgress();
		// The cache is skipped whenever a value callback is set, so interpolateValue runs on every
		// call in that case.
		if (valueCallback == null && keyframe == lastKeyframe && lastProgress == delta) {
			return cachedValue;
		} else {
			lastKeyframe = keyframe;
			lastProgress = delta;
			cachedValue = interpolateValue(keyframe, delta);
			return cachedValue;
		}
	}

	abstract A interpolateValue(Keyframe2<K> keyframe, float keyframeProgress);

	/**
	 * Notifies every listener that the value changed.
	 */
	public void notifyListeners() {
		for (int i = 0; i < listeners.size(); i++) {
			listeners.get(i).onValueChanged();
		}
	}

	public void disableProgress() {
		progressDisabled = true;
	}

	/**
	 * Set the progress, clamped to the start and end progress of the keyframes.
	 *
	 * @param progress The progress between 0 and 1 inclusive
	 */
	public void setProgress(@FloatRange(from = 0.0D, to = 1.0D) float progress) {
		if (keyframes.isEmpty()) {
			return;
		}
		// The keyframe is read before progress changes, so that a move into another keyframe can
		// be detected below.
		Keyframe2 previousKeyframe = this.getCurrentKeyframe();
		// Clamping, for example: with keyframes covering 0.1 to 0.9, a request of 0.95 becomes
		// 0.9.
		if (progress < this.getStartProgress()) {
			progress = this.getStartProgress();
		} else if (progress > this.getEndProgress()) {
			progress = this.getEndProgress();
		}
		// An unchanged progress returns here without notifying listeners.
		if (progress == this.progress) {
			return;
		}
		this.progress = progress;
		Keyframe2 currentKeyframe = this.getCurrentKeyframe();
		// Listeners hear of the change when the keyframe changed or the current one animates;
		// moving within a single static keyframe stays silent.
		if (previousKeyframe != currentKeyframe || !currentKeyframe.isStatic()) {
			this.notifyListeners();
		}
	}

	public void setValueCallback(@Nullable ValueCallback2<A> valueCallback) {
		// The old callback is detached before the new one is linked to this animation.
		if (this.valueCallback != null) {
			this.valueCallback.setAnimation((KeyframeAnimation<?, ?>) null);
		}

		this.valueCallback = valueCallback;
		if (valueCallback != null) {
			valueCallback.setAnimation(this);
		}
	}

	public interface AnimationListener {
		void onValueChanged();
	}
}
