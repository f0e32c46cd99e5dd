package wheel;

import com.renvozo.library.uxkit.widget.date.wheel.WheelView;

/**
 * Wheel scrolled listener interface.<br>
 * <p>
 * The onScrollingStarted() method is called when wheel view starts to scroll.
 * </p>
 * <p>
 * The onScrollingFinished() method is called when wheel view stops scrolling.
 * </p>
 */
public interface OnWheelScrollListener {

	/**
	 * Callback method to be invoked when scrolling started.
	 * @param wheel the wheel view whose state has changed.
	 */
	void onScrollingStarted(WheelView wheel);
	
	/**
	 * Callback method to be invoked when scrolling ended.
	 * @param wheel the wheel view whose state has changed.
	 */
	void onScrollingFinished(WheelView wheel);
}
