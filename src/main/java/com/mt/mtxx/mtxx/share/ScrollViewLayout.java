/*
 * Extends ScrollView to report rightward or upward drags to a SwipeListener and to optionally
 * block its own scrolling. dispatchTouchEvent records the down point and calls onSwipe on each
 * move more than 25 pixels right or up, then passes the event on. onTouchEvent swallows touches
 * while pageState is 1.
 */
package com.mt.mtxx.mtxx.share;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class ScrollViewLayout extends ScrollView {
	private SwipeListener swipeListener;
	
	private int pageState = 0;
	private float downX, downY, currentX, currentY;
	public ScrollViewLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	//用于用户滑动ScollView 可响应swipeListener方法
	public ScrollViewLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		switch (event.getAction() & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			downY = event.getY();
			currentX = downX;
			currentY = downY;
			break;
		case MotionEvent.ACTION_MOVE:
			currentX = event.getX();
			currentY = event.getY();
			// A down at x=100 followed by a move to x=130 gives 30 > 25, which fires onSwipe. It
			// fires again on every later move past the threshold, and the listener must already be
			// set.
			if (currentX - downX > 25) {
				swipeListener.onSwipe();
			}else if (downY-currentY > 25) {
				swipeListener.onSwipe();
			}
			break;
		case MotionEvent.ACTION_UP:
			// Ending such a drag resets pageState to 0, which turns scrolling back on after
			// setCurrentPage(1).
			if (currentX - downX > 25) {
				pageState = 0;
			}else if (downY-currentY > 25) {
				pageState = 0;
			}
			break;
		
		}
		return super.dispatchTouchEvent(event);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if(pageState == 1){
			return true;
		}
		return super.onTouchEvent(ev);
	}
	
	public void setCurrentPage(int pageState) {
		this.pageState = pageState;
	}
	
	public void setListener(SwipeListener listener){	
		this.swipeListener = listener;
	}
	
	interface SwipeListener{
		public void onSwipe();
	}
}
