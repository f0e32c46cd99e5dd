/*
 * Slides a top menu bar and a bottom menu panel in and out over the view, driven by numeric state
 * codes passed to setState. Each code becomes a show or hide request per menu. The schedule
 * methods turn each request into a 200 ms delayed post of a reusable Runnable on a main-thread
 * Handler, and drop quick reversals. When a toggle task runs, it cancels the opposite animator and
 * lazily builds its own. It then updates the shared visibility flag and posts a RegionFlags event
 * through EventDispatcher before animating translationY. onSizeChanged keeps two RectF regions
 * matching the strips the menus cover.
 */
package com.renvozo.app.meitucamera.widget.NorneFen;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.renvozo.app.meitucamera.R;

import events.EventDispatcher;
import nornefen.RegionFlags;
import display.DensityUtils;

public class NorneFenIndicator extends RelativeLayout {
    /**
     * Last code given to setState; starts at 1, the code that hides both menus.
     */
    private int state;
    /**
     * Bound to the main looper, so toggle tasks and their animators always run on the UI thread,
     * whichever thread calls setState.
     */
    private final Handler handler;
    private final Paint paint;
    /**
     * Top strip (full width, topMenuHeight tall) and bottom strip (full width, bottomMenuHeight
     * tall) of this view, rewritten in place by onSizeChanged; the getters hand out these same
     * objects, so callers see later updates.
     */
    private final RectF topDangerousRegion;
    private final RectF bottomDangerousRegion;
    private View topMenuView;
    private View bottomMenuView;
    private ImageView avatarView;
    private TextView nameText;
    /**
     * Pixel sizes of the two menus: 64 dp and 176 dp converted with the display density, e.g. 192
     * and 528 px at density 3.
     */
    private final int topMenuHeight;
    private final int bottomMenuHeight;
    /**
     * True from the moment a show animation starts until the matching hide animation ends or is
     * cancelled; the toggle tasks use these flags to skip requests that would change nothing.
     */
    private boolean topVisible;
    private boolean bottomVisible;
    /**
     * Times the last debounced toggle was scheduled; the schedule methods compare against them to
     * drop a reversed request that comes within 200 ms.
     */
    public long lastTopToggleTime;
    private long lastBottomToggleTime;
    /**
     * One reusable Runnable per menu; its visible field is read only when it runs, so every queued
     * post of it acts on the most recently written value.
     */
    private final NorneFenIndicator.TopToggleTask topToggleTask;
    private final NorneFenIndicator.BottomToggleTask bottomToggleTask;
    /**
     * Created on first use by the toggle tasks and reused afterwards; each one is cancelled before
     * its counterpart starts.
     */
    private ValueAnimator topShowAnimator;
    private ValueAnimator topHideAnimator;
    private ValueAnimator bottomShowAnimator;
    private ValueAnimator bottomHideAnimator;

    public NorneFenIndicator(Context context) {
        this(context, (AttributeSet)null, 0);
    }

    public NorneFenIndicator(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NorneFenIndicator(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.handler = new Handler(Looper.getMainLooper());
        this.state = 1;
        this.paint = new Paint();
        this.topDangerousRegion = new RectF();
        this.bottomDangerousRegion = new RectF();
        this.topMenuHeight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 64.0F, this.getResources().getDisplayMetrics());
        this.bottomMenuHeight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 176.0F, this.getResources().getDisplayMetrics());
        this.topToggleTask = new NorneFenIndicator.TopToggleTask();
        this.bottomToggleTask = new NorneFenIndicator.BottomToggleTask();
        // ViewGroups skip their own drawing by default; clearing this flag lets this view's onDraw
        // run.
        this.setWillNotDraw(false);
        // Must come after the two heights are set, because the menus are sized and offset by them.
        this.setupViews();
    }

    /**
     * Inflates each menu with attachToRoot false so it gets RelativeLayout params from this view,
     * adds it, then pins it at full screen width to the top or bottom edge.
     */
    private void setupViews() {
        this.paint.setAntiAlias(true);
        this.paint.setColor(-65536);
        this.paint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4.0F, this.getResources().getDisplayMetrics()));
        this.paint.setStyle(Paint.Style.STROKE);
        this.topMenuView = LayoutInflater.from(this.getContext()).inflate(R.layout.meitu_camera__safe_region_top_menu, this, false);
        // Starts fully above the top edge; a reveal animation moves it down to 0.
        this.topMenuView.setTranslationY((float) (-this.topMenuHeight));
        this.addView(this.topMenuView);
        LayoutParams topParams = (LayoutParams) this.topMenuView.getLayoutParams();
        // Width comes from the screen, not from this view's measured width.
        topParams.width = DensityUtils.getScreenWidth();
        topParams.height = this.topMenuHeight;
        topParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        this.topMenuView.setLayoutParams(topParams);
        this.bottomMenuView = LayoutInflater.from(this.getContext()).inflate(R.layout.meitu_camera__safe_region_bottom_menu, this, false);
        // Starts fully below the bottom edge, hidden until a show toggle slides it up.
        this.bottomMenuView.setTranslationY((float) this.bottomMenuHeight);
        this.nameText = (TextView) this.bottomMenuView.findViewById(R.id.tvName);
        this.avatarView = (ImageView) this.bottomMenuView.findViewById(R.id.ivAvatar);
        this.addView(this.bottomMenuView);
        LayoutParams bottomParams = (LayoutParams) this.bottomMenuView.getLayoutParams();
        bottomParams.width = DensityUtils.getScreenWidth();
        bottomParams.height = this.bottomMenuHeight;
        bottomParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        this.bottomMenuView.setLayoutParams(bottomParams);
    }

    public RectF getBottomDangerousRegionRectF() {
        return this.bottomDangerousRegion;
    }

    public int getState() {
        return this.state;
    }

    public RectF getTopDangerousRegionRectF() {
        return this.topDangerousRegion;
    }

    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Drops toggles still waiting in the 200 ms delay, so none of them start after detach.
        this.handler.removeCallbacks(this.topToggleTask);
        this.handler.removeCallbacks(this.bottomToggleTask);
    }

    /**
     * Recomputes both regions from the new size. Example: 1080 x 2000 px at density 3 gives top
     * (0, 0, 1080, 192) and bottom (0, 1472, 1080, 2000).
     */
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        this.topDangerousRegion.left = 0.0F;
        this.topDangerousRegion.top = 0.0F;
        this.topDangerousRegion.right = (float)width;
        this.topDangerousRegion.bottom = (float)this.topMenuHeight;
        this.bottomDangerousRegion.left = 0.0F;
        this.bottomDangerousRegion.top = (float)(height - this.bottomMenuHeight);
        this.bottomDangerousRegion.right = (float)width;
        this.bottomDangerousRegion.bottom = (float)height;
    }

    /**
     * Mode 2 always posts the toggle and leaves lastTopToggleTime untouched. Other modes debounce.
     * If the request reverses the pending one within 200 ms of the last scheduled toggle, the
     * pending post is removed and nothing new is posted. So a hide at t=0 followed by a show at
     * t=150 ms leaves the menu as it was. Otherwise the toggle is posted and the time is recorded.
     */
    private void scheduleTopToggle(int mode, boolean visible) {
        if (mode == 2) {
            this.topToggleTask.visible = visible;
            // Earlier posts are not removed here, so several runs can queue; each one reads the
            // same visible value.
            this.handler.postDelayed(this.topToggleTask, 200L);
        } else if (visible != this.topToggleTask.visible && System.currentTimeMillis() - this.lastTopToggleTime < 200L) {
            this.handler.removeCallbacks(this.topToggleTask);
        } else {
            this.topToggleTask.visible = visible;
            this.handler.postDelayed(this.topToggleTask, 200L);
            this.lastTopToggleTime = System.currentTimeMillis();
        }
    }

    /**
     * Same rules as scheduleTopToggle, applied to the bottom menu and lastBottomToggleTime.
     */
    private void scheduleBottomToggle(int mode, boolean visible) {
        if (mode == 2) {
            this.bottomToggleTask.visible = visible;
            this.handler.postDelayed(this.bottomToggleTask, 200L);
        } else if (visible != this.bottomToggleTask.visible && System.currentTimeMillis() - this.lastBottomToggleTime < 200L) {
            this.handler.removeCallbacks(this.bottomToggleTask);
        } else {
            this.bottomToggleTask.visible = visible;
            this.handler.postDelayed(this.bottomToggleTask, 200L);
            this.lastBottomToggleTime = System.currentTimeMillis();
        }
    }

    /**
     * Stores the code and maps it to per-menu requests: 1 hides both, 2 shows the top and hides
     * the bottom, 4 hides the top and shows the bottom, 6 shows both. Codes 3, 5 and any others
     * leave the menus as they are. mode is passed through to the schedule methods, where 2 skips
     * the debounce.
     */
    public void setState(int mode, int state) {
        this.state = state;
        switch(state) {
            case 1:
                this.scheduleTopToggle(mode, false);
                this.scheduleBottomToggle(mode, false);
                break;
            case 2:
                this.scheduleTopToggle(mode, true);
                this.scheduleBottomToggle(mode, false);
                break;
            case 3:
            default:
                break;
            case 4:
                this.scheduleTopToggle(mode, false);
                this.scheduleBottomToggle(mode, true);
                break;
            case 5:
                break;
            case 6:
                this.scheduleTopToggle(mode, true);
                this.scheduleBottomToggle(mode, true);
        }

    }

    /**
     * Runs on the main thread after the scheduling delay and shows or hides the bottom menu
     * according to visible.
     */
    private class BottomToggleTask implements Runnable {
        boolean visible;

        private BottomToggleTask() {
        }

        public void run() {
            if (this.visible) {
                // If the hide animator is running, cancel also fires its onAnimationEnd, which
                // clears bottomVisible, so the check below lets the show start.
                if (NorneFenIndicator.this.bottomHideAnimator != null) {
                    NorneFenIndicator.this.bottomHideAnimator.cancel();
                }

                if (NorneFenIndicator.this.bottomShowAnimator == null) {
                    // The value goes from 1 to 0, so translationY goes from bottomMenuHeight to 0
                    // and the panel slides up into view, always starting from the fully hidden
                    // offset.
                    NorneFenIndicator.this.bottomShowAnimator = ValueAnimator.ofFloat(new float[]{1.0F, 0.0F});
                    NorneFenIndicator.this.bottomShowAnimator.setDuration(200L);
                    NorneFenIndicator.this.bottomShowAnimator.setInterpolator(new DecelerateInterpolator());
                    NorneFenIndicator.this.bottomShowAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        public void onAnimationUpdate(ValueAnimator animator) {
                            float value = (Float)animator.getAnimatedValue();
                            NorneFenIndicator.this.bottomMenuView.setTranslationY((float)NorneFenIndicator.this.bottomMenuHeight * value);
                        }
                    });
                }

                // Skip when the panel is already shown or mid-show, so repeated queued runs do
                // nothing.
                if (NorneFenIndicator.this.bottomShowAnimator.isRunning() || NorneFenIndicator.this.bottomVisible) {
                    return;
                }

                // Set before the event is posted and the animation starts, so a hide request made
                // during the slide is not skipped.
                NorneFenIndicator.this.bottomVisible = true;
                // Showing the bottom menu is announced with touchedLeft set.
                RegionFlags flags = new RegionFlags();
                flags.touchedLeft = true;
                EventDispatcher.getDefault().post(flags);
                NorneFenIndicator.this.bottomShowAnimator.start();
            } else {
                // The show animator has no end listener, so cancelling it keeps bottomVisible true
                // and the hide below proceeds.
                if (NorneFenIndicator.this.bottomShowAnimator != null) {
                    NorneFenIndicator.this.bottomShowAnimator.cancel();
                }

                if (NorneFenIndicator.this.bottomHideAnimator == null) {
                    // The value goes from 0 to 1, moving the panel from 0 back down to
                    // bottomMenuHeight.
                    NorneFenIndicator.this.bottomHideAnimator = ValueAnimator.ofFloat(new float[]{0.0F, 1.0F});
                    NorneFenIndicator.this.bottomHideAnimator.setDuration(200L);
                    NorneFenIndicator.this.bottomHideAnimator.setInterpolator(new DecelerateInterpolator());
                    NorneFenIndicator.this.bottomHideAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        public void onAnimationUpdate(ValueAnimator animator) {
                            float value = (Float)animator.getAnimatedValue();
                            NorneFenIndicator.this.bottomMenuView.setTranslationY((float)NorneFenIndicator.this.bottomMenuHeight * value);
                        }
                    });
                    NorneFenIndicator.this.bottomHideAnimator.addListener(new AnimatorListenerAdapter() {
                        public void onAnimationEnd(Animator animation) {
                            // Also runs when a show request cancels this hide.
                            NorneFenIndicator.this.bottomVisible = false;
                        }
                    });
                }

                // Skip when the panel is already hidden or mid-hide.
                if (NorneFenIndicator.this.bottomHideAnimator.isRunning() || !NorneFenIndicator.this.bottomVisible) {
                    return;
                }

                // Hiding the bottom menu is announced with touchedRight set; bottomVisible stays
                // true until the animation ends.
                RegionFlags flags = new RegionFlags();
                flags.touchedRight = true;
                EventDispatcher.getDefault().post(flags);
                NorneFenIndicator.this.bottomHideAnimator.start();
            }

        }
    }

    /**
     * Runs on the main thread after the scheduling delay and slides the top menu by the same
     * guards as the bottom task, with the animator roles traced below.
     */
    private class TopToggleTask implements Runnable {
        boolean visible;

        private TopToggleTask() {
        }

        public void run() {
            if (this.visible) {
                // Going by the code, topShowAnimator is the one that hides the menu; if it is
                // running, cancelling it fires its onAnimationEnd and clears topVisible so the
                // reveal can start.
                if (NorneFenIndicator.this.topShowAnimator != null) {
                    NorneFenIndicator.this.topShowAnimator.cancel();
                }

                if (NorneFenIndicator.this.topHideAnimator == null) {
                    // topHideAnimator moves the value from 1 to 0, so translationY goes from
                    // -topMenuHeight to 0 and the menu slides down into view.
                    NorneFenIndicator.this.topHideAnimator = ValueAnimator.ofFloat(new float[]{1.0F, 0.0F});
                    NorneFenIndicator.this.topHideAnimator.setDuration(200L);
                    NorneFenIndicator.this.topHideAnimator.setInterpolator(new DecelerateInterpolator());
                    NorneFenIndicator.this.topHideAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        public void onAnimationUpdate(ValueAnimator animator) {
                            float value = (Float)animator.getAnimatedValue();
                            NorneFenIndicator.this.topMenuView.setTranslationY((float)(-NorneFenIndicator.this.topMenuHeight) * value);
                        }
                    });
                    // Both listener methods are empty, so topVisible is not reset when this
                    // animator ends or is cancelled.
                    NorneFenIndicator.this.topHideAnimator.addListener(new AnimatorListenerAdapter() {
                        public void onAnimationEnd(Animator animation) {
                        }

                        public void onAnimationStart(Animator animation) {
                        }
                    });
                }

                // Skip when the menu is already shown or mid-reveal.
                if (NorneFenIndicator.this.topHideAnimator.isRunning() || NorneFenIndicator.this.topVisible) {
                    return;
                }

                NorneFenIndicator.this.topVisible = true;
                RegionFlags flags = new RegionFlags();
                // Showing the top menu is announced with touchedTop set.
                flags.touchedTop = true;
                EventDispatcher.getDefault().post(flags);
                NorneFenIndicator.this.topHideAnimator.start();
            } else {
                // Cancelling the reveal leaves topVisible true, so the hide below still runs.
                if (NorneFenIndicator.this.topHideAnimator != null) {
                    NorneFenIndicator.this.topHideAnimator.cancel();
                }

                if (NorneFenIndicator.this.topShowAnimator == null) {
                    // The value goes from 0 to 1, moving the menu from 0 up to -topMenuHeight, off
                    // the top edge; its end listener clears topVisible.
                    NorneFenIndicator.this.topShowAnimator = ValueAnimator.ofFloat(new float[]{0.0F, 1.0F});
                    NorneFenIndicator.this.topShowAnimator.setDuration(200L);
                    NorneFenIndicator.this.topShowAnimator.setInterpolator(new DecelerateInterpolator());
                    NorneFenIndicator.this.topShowAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        public void onAnimationUpdate(ValueAnimator animator) {
                            float value = (Float)animator.getAnimatedValue();
                            NorneFenIndicator.this.topMenuView.setTranslationY((float)(-NorneFenIndicator.this.topMenuHeight) * value);
                        }
                    });
                    NorneFenIndicator.this.topShowAnimator.addListener(new AnimatorListenerAdapter() {
                        public void onAnimationEnd(Animator animation) {
                            NorneFenIndicator.this.topVisible = false;
                        }
                    });
                }

                if (NorneFenIndicator.this.topShowAnimator.isRunning() || !NorneFenIndicator.this.topVisible) {
                    return;
                }

                RegionFlags flags = new RegionFlags();
                // Hiding the top menu is announced with touchedBottom set.
                flags.touchedBottom = true;
                EventDispatcher.getDefault().post(flags);
                NorneFenIndicator.this.topShowAnimator.start();
            }

        }
    }
}
