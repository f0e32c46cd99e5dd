/*
 * Draws a stack of PreviewEffect objects over a RelativeLayout and forwards touch input to them.
 * Each frame walks the effect list in order and can draw each effect's image before its effect
 * layer, so later effects paint over earlier ones. Touch events go first to an optional scale
 * detector and an extra listener. Then, when enabled, they pass through the gesture helper, whose
 * tracked state goes to each effect's matching callback before a redraw is requested. Size
 * listeners hear once about the first non-empty size and after that about each later change.
 * Padding is kept in both pixels and dip, and each setter recomputes the other unit from the
 * screen density.
 */
package com.renvozo.cpeffect.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.renvozo.library.uxkit.util.codingUtil.TouchGestureDetector;

import java.util.ArrayList;

import effect.PreviewEffect;

public class CompoundEffectPreview extends RelativeLayout {
	/**
	 * Drawn and notified in list order; null entries are allowed and skipped by every loop.
	 */
	private ArrayList<PreviewEffect> effects = new ArrayList<PreviewEffect>();
	private ScaleGestureDetector scaleGestureDetector;
    private TouchGestureDetector touchEditHelper;
    private boolean needTouchEditHelper = true;
	private View.OnTouchListener extraOnTouchListener;
	private float density;
	private int minimalHorizontalPaddingInDip = 0;
	private int minimalVerticalPaddingInDip = 0;
	private int minimalHorizontalPadding;
    private int minimalVerticalPadding;
    /**
     * When false, onDraw calls only drawEffect and skips each effect's drawImage.
     */
    private boolean needDrawImage;
    
    private ArrayList<OnSizeReadyListener> sizeListeners = new ArrayList<OnSizeReadyListener>();
    /**
     * Stays true until a non-null listener has been told about a non-empty size. With no listener
     * registered, a size change leaves it true, so a listener added later still gets
     * onSizeInitialized.
     */
    private boolean pendingInitialSize = true;
    public interface OnSizeReadyListener {
    	public void onSizeInitialized(CompoundEffectPreview sender);
    	public void onSizeUpdated(CompoundEffectPreview sender);
    }
    
	public CompoundEffectPreview(Context context, AttributeSet attrs) {
		super(context, attrs);

		// A ViewGroup skips onDraw by default; clearing this flag lets the effects be painted.
		this.setWillNotDraw(false);
        touchEditHelper = new TouchGestureDetector(true, 4);
        
        density = this.getResources().getDisplayMetrics().density;
		// Both dip values start at 0, so the pixel paddings also start at 0 whatever the density.
		minimalHorizontalPadding = (int)(minimalHorizontalPaddingInDip * density);
		minimalVerticalPadding = (int)(minimalVerticalPaddingInDip * density);

		needDrawImage = true;
    }

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		for (PreviewEffect effect : effects) {
			if (effect != null) {
				// Each effect is guarded on its own, so one that throws does not stop the ones
				// after it from drawing.
				try {
					if (needDrawImage) {
						effect.drawImage(canvas);
					}
					effect.drawEffect(canvas);
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// A zero width or height notifies no one and leaves the initial flag as it was.
		if (w > 0 && h > 0) {
			if (pendingInitialSize) {
				for (OnSizeReadyListener listener : sizeListeners) {
					if (listener != null) {
						listener.onSizeInitialized(this);
						pendingInitialSize = false;
					}
				}
			}
			else {
				for (OnSizeReadyListener listener : sizeListeners) {
					if (listener != null) {
						listener.onSizeUpdated(this);
						pendingInitialSize = false;
					}
				}
			}
		}
	}

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The scale detector and the extra listener see every event first and their results are
        // ignored; the effects still get the event afterwards.
        if (scaleGestureDetector != null) {
            scaleGestureDetector.onTouchEvent(event);
        }

        if (extraOnTouchListener != null) {
            extraOnTouchListener.onTouch(this, event);
        }

        if (needTouchEditHelper) {
            // Tracked for every action, including ones that reach no effect callback below.
            TouchGestureDetector.TouchState touchState = touchEditHelper.trackEvent(event);

            // Masking drops the pointer index bits, so a second finger going down reads as
            // ACTION_POINTER_DOWN whichever pointer it is.
            int multiTouchAction = (event.getAction() & MotionEvent.ACTION_MASK);
            switch (multiTouchAction) {
                case MotionEvent.ACTION_DOWN:
                    for (PreviewEffect effect : effects) {
                        if (effect != null) {
                            effect.onTouchDown(event, touchState);
                        }
                    }
                    invalidate();
                    break;

                case MotionEvent.ACTION_MOVE:
                    for (PreviewEffect effect : effects) {
                        if (effect != null) {
                            effect.onTouchMove(event, touchState);
                        }
                    }
                    invalidate();
                    break;

                case MotionEvent.ACTION_POINTER_DOWN:
                    for (PreviewEffect effect : effects) {
                        if (effect != null) {
                            effect.onPointerDown(event, touchState);
                        }
                    }
                    invalidate();
                    break;

                case MotionEvent.ACTION_UP:
                	for (PreviewEffect effect : effects) {
                		if (effect != null) {
                			effect.onTouchUp(event, touchState);
                		}
                	}
                	invalidate();
                	break;
                	
                // A cancelled gesture is reported to the effects as a touch up, so they end it the
                // same way as a lift.
                case MotionEvent.ACTION_CANCEL:
                	for (PreviewEffect effect : effects) {
                		if (effect != null) {
                			effect.onTouchUp(event, touchState);
                		}
                	}
                	invalidate();
                	break;
                    
                case MotionEvent.ACTION_POINTER_UP:
                	for (PreviewEffect effect : effects) {
                		if (effect != null) {
                			effect.onPointerUp(event, touchState);
                		}
                	}
                	invalidate();
                	break;
            }
        }

        // Returning true on ACTION_DOWN is what makes the view receive the rest of the gesture,
        // even with the helper turned off.
        return true;
    }

	public void addEffect(PreviewEffect effect) {
		// After setEffects this adds to the list the caller passed in, since that list is kept by
		// reference.
		effects.add(effect);
	}

	public void addSizeListener(OnSizeReadyListener listener) {
		sizeListeners.add(listener);
	}
	/**
	 * 获取效果组合 预览控件 内部组件 水平 距离
	 */
	public int getMinimalHorizontalPadding() {
		return minimalHorizontalPadding;
	}

	public int getMinimalHorizontalPaddingInDip() {
		return minimalHorizontalPaddingInDip;
	}

	public int getMinimalVerticalPadding() {
		return minimalVerticalPadding;
	}

	public int getMinimalVerticalPaddingInDip() {
		return minimalVerticalPaddingInDip;
	}

	public void setEffects(ArrayList<PreviewEffect> effects) {
		// A previous list other than the new one is emptied before it is replaced, so a different
		// list handed to an earlier call is cleared as well.
		if (this.effects != effects) {
			this.effects.clear();
		}
		this.effects = effects;
	}

	public void setExtraOnTouchListener(@Nullable OnTouchListener extraOnTouchListener) {
		this.extraOnTouchListener = extraOnTouchListener;
	}

	/**
	 * 设置效果组合 预览控件 内部组件 水平 距离
	 */
	public void setMinimalHorizontalPadding(int minimalHorizontalPadding) {
		this.minimalHorizontalPadding = minimalHorizontalPadding;
		// Truncates. With density 2.0, 15 px gives 7 dip, and setting 7 dip back gives 14 px.
		this.minimalHorizontalPaddingInDip = (int)(minimalHorizontalPadding / density);
	}

	public void setMinimalHorizontalPaddingInDip(int minimalHorizontalPaddingInDip) {
		this.minimalHorizontalPaddingInDip = minimalHorizontalPaddingInDip;
		this.minimalHorizontalPadding = (int)(minimalHorizontalPaddingInDip * density);
	}

	public void setMinimalVerticalPadding(int minimalVerticalPadding) {
		this.minimalVerticalPadding = minimalVerticalPadding;
		this.minimalVerticalPaddingInDip = (int)(minimalVerticalPadding / density);
	}

	public void setMinimalVerticalPaddingInDip(int minimalVerticalPaddingInDip) {
		this.minimalVerticalPaddingInDip = minimalVerticalPaddingInDip;
		this.minimalVerticalPadding = (int)(minimalVerticalPaddingInDip * density);
	}

	public void setNeedDrawImage(boolean needDrawImage) {
		this.needDrawImage = needDrawImage;
	}

    public void setNeedTouchEditHelper(boolean needTouchEditHelper) {
        this.needTouchEditHelper = needTouchEditHelper;
    }

	public void setScaleGestureListener(@NonNull ScaleGestureDetector.OnScaleGestureListener listener) {
		// Each call builds a new detector, replacing any earlier listener.
		this.scaleGestureDetector = new ScaleGestureDetector(getContext(), listener);
	}

    /**
     * Replaces the helper whose state is passed to the effects; it is used only while
     * needTouchEditHelper is true.
     */
    public void setTouchEditHelperF(TouchGestureDetector helper) {
        touchEditHelper = helper;
    }
}
