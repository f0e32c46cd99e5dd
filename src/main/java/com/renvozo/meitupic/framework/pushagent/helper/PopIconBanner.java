/*
 * Shows a randomly picked pop icon in a given ImageView, animates it in once the image loads, and
 * routes taps to the icon's scheme. loadIcon asks PopIconHelper for an icon of this banner's type,
 * attaches the shared click listener and loads the image with Glide. reportShow and reportClick
 * send analytics events chosen by type. On a tap, an optional interceptor can stop handling;
 * otherwise PopIconHelper.dispatchClick opens special schemes at once. Normal schemes first go
 * through a save question whose yes branch runs finishAction on a background executor before the
 * scheme opens.
 */
package com.renvozo.meitupic.framework.pushagent.helper;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.renvozo.library.analytics.EventType;
import com.renvozo.library.uxkit.widget.WaitingDialog;
import com.renvozo.pushagent.bean.PopIcon;

import com.renvozo.analyticswrapper.EventReporter;
import com.renvozo.framework.R;

import app.async.BackgroundExecutor;
import app.webhandler.CommandDispatcher;
import app.util3.AppTools;
import frame.GlideRequestsFactory;

import java.lang.ref.WeakReference;

public class PopIconBanner {

    private Activity activity;
    private ImageView imageView;
    /**
     * Selects icons by module in PopIconHelper and picks the analytics event names;
     * reportBackWindow only uses types 1 and 2.
     */
    private int type;
    /**
     * Icon picked by the last loadIcon; it is null before that or when no icon matched, which
     * turns clicks and reports into no-ops.
     */
    private PopIcon icon;
    /**
     * Starts true and is not reassigned in this class, so normal clicks always go through the save
     * question.
     */
    private boolean shouldAskSave = true;
    private SaveAndRunTask saveTask;
    private Runnable finishAction;
    private PopIconInterceptor interceptor;

    public PopIconBanner(Activity activity, ImageView imageView, int type) {
        this.activity = activity;
        this.imageView = imageView;
        this.type = type;
    }

    private void fadeSlideIn(View v, float fromAlpha, float toAlpha, int direction) {
        // Slide distance of 64dp converted to pixels, e.g. 128px at density 2.
        float canSlideOffset = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 64,
                this.activity.getResources().getDisplayMetrics());
        // Direction 1 negates the offset and falls through into case 2. Any other direction starts
        // no animator, yet loadIcon still makes the view visible.
        switch (direction) {
            case 1:
                // 方向 1 取反偏移后继续执行动画
                canSlideOffset = -canSlideOffset;
            case 2: {
                ValueAnimator animator = ValueAnimator.ofFloat(fromAlpha, toAlpha);
                animator.setDuration(2000);
                animator.setInterpolator(new DecelerateInterpolator((float) 2.8));
                final float total = canSlideOffset;
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        float value = (float) animation.getAnimatedValue();
                        v.setAlpha(value);

                        // The offset shrinks as alpha rises: with a 128px offset it moves from
                        // 140.8px at alpha 0 to 12.8px at alpha 1.
                        float transformX = total * (1.1f - value);
                        v.setTranslationX(transformX);
                    }
                });
                animator.start();
                break;
            }
        }
    }

    /**
     * Yes reports true and runs saveAction and then onCompleteAction through SaveAndRunTask. No
     * reports false and runs onCompleteAction straight away. Cancelling reports false and runs
     * neither action.
     */
    private void showSaveDialog(@Nullable final Runnable saveAction, @Nullable final Runnable onCompleteAction) {
        AppTools.createAlertDialog(activity, null, activity.getString(R.string.question_need_to_save_photo),
                activity.getString(R.string.option_yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        reportBackWindow(true);
                        saveTask = new SaveAndRunTask(activity);
                        // Both runnables are passed in order: the first runs on the executor, the
                        // second afterwards on the main thread.
                        saveTask.executeOnExecutor(BackgroundExecutor.getExecutor(), saveAction, onCompleteAction);
                    }
                }, activity.getString(R.string.option_no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        reportBackWindow(false);
                        if (onCompleteAction != null) {
                            onCompleteAction.run();
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        reportBackWindow(false);
                    }
                }, false);
    }

    /**
     * Only types 1 and 2 log an event; give_up is true for the yes button and false for no or
     * cancel.
     */
    private void reportBackWindow(boolean give_up) {
        switch (type) {
            case 1: {
                if (give_up) {
                    EventReporter.onEvent("mh_backwindows", "放弃询问框", "放弃");
                } else {
                    EventReporter.onEvent("mh_backwindows", "放弃询问框", "不放弃");
                }
                break;
            }
            case 2: {
                if (give_up) {
                    EventReporter.onEvent("mr_backwindows", "放弃询问框", "放弃");
                } else {
                    EventReporter.onEvent("mr_backwindows", "放弃询问框", "不放弃");
                }
                break;
            }
            default:
                break;
        }
    }

    private void reportClick() {
        if (icon == null) {
            return;
        }
        // Types 1 to 5 each map to one event carrying the icon id; other types send nothing.
        switch (type) {
            case 1: {
                // 美化主页Banner点击率
                EventReporter.onEvent("banner_click", "美化主页面", String.valueOf(icon.id));
                break;
            }
            case 2: {
                // 美容主页Banner点击率
                EventReporter.onEvent("banner_click", "美容主页面", String.valueOf(icon.id));
                break;
            }
            case 4: {
                EventReporter.onEvent("adself_toneclick", "icon ID", String.valueOf(icon.id));
                break;
            }
            case 3: {
                EventReporter.onEvent("adself_retouchclick", "icon ID", String.valueOf(icon.id));
                break;
            }
            case 5: {
                EventReporter.onEvent("adself_puzzleclick", "icon ID", String.valueOf(icon.id));
                break;
            }
            default:
                break;
        }
    }

    private void reportShow() {
        if (icon == null) {
            return;
        }
        // Uses the same type mapping as reportClick; types 1 and 2 also mark the event as
        // EventType.AUTO.
        switch (type) {
            case 1: {
                // 美化主页Banner出现率
                EventReporter.onEvent("banner_show", "美化主页面", String.valueOf(icon.id), EventType.AUTO);
                break;
            }
            case 2: {
                // 美容主页Banner出现率
                EventReporter.onEvent("banner_show", "美容主页面", String.valueOf(icon.id), EventType.AUTO);
                break;
            }
            case 4: {
                EventReporter.onEvent("adself_toneshow", "icon ID", String.valueOf(icon.id));
                break;
            }
            case 3: {
                EventReporter.onEvent("adself_retouchshow", "icon ID", String.valueOf(icon.id));
                break;
            }
            case 5: {
                EventReporter.onEvent("adself_puzzleshow", "icon ID", String.valueOf(icon.id));
                break;
            }
            default:
                break;
        }
    }

    /**
     * Shared by every loadIcon call; it reads the icon field at tap time, so a later loadIcon
     * changes what a tap opens.
     */
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (icon == null) {
                return;
            }
            // The click is reported before the interceptor runs, so intercepted taps are still
            // counted.
            reportClick();

            if (interceptor != null && interceptor.intercept(icon)) {
                return;
            }

            PopIconHelper.dispatchClick(icon, new PopIconHelper.PopIconClickListener() {
                @Override
                public void onSpecialClick(PopIcon icon) {
                    CommandDispatcher.handleCommandUrl(activity, icon.scheme);
                }

                @Override
                public void onNormalClick(PopIcon icon) {
                    if (shouldAskSave) {
                        // The first runnable runs finishAction on the background executor thread,
                        // not the UI thread. The second opens the scheme on the main thread after
                        // the waiting dialog closes.
                        showSaveDialog(new Runnable() {
                            @Override
                            public void run() {
                                if (finishAction != null) {
                                    finishAction.run();
                                }
                            }
                        }, new Runnable() {
                            @Override
                            public void run() {
                                CommandDispatcher.handleCommandUrl(activity, icon.scheme);
                            }
                        });
                    } else {
                        onSpecialClick(icon);
                    }
                }
            });
        }
    };

    public void setInterceptor(PopIconInterceptor interceptor) {
        this.interceptor = interceptor;
    }

    public void setFinishAction(@Nullable Runnable finishAction) {
        this.finishAction = finishAction;
    }

    public void loadIcon(final int direction) {
        // A null icon, from the audit switch, an empty list or no icon with this module, leaves
        // the view and its listener unchanged.
        icon = PopIconHelper.getRandomIcon(type);
        if (icon != null) {
            // The listener is attached before the activity checks, so taps still work when the
            // image load is skipped.
            imageView.setOnClickListener(clickListener);
            if (activity == null || activity.isFinishing()) {
                return;
            }
            if (activity.isDestroyed()) {
                return;
            }
            // Both Glide callbacks return false, so Glide still sets the drawable; this code makes
            // the view visible only in onResourceReady.
            GlideRequestsFactory.with(imageView.getContext())
                    .load(icon.iconUrl).listener(new RequestListener<Drawable>() {
                @Override
                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                    return false;
                }

                @Override
                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                    fadeSlideIn(imageView, 0, 1, direction);
                    imageView.setVisibility(View.VISIBLE);
                    return false;
                }
            }).into(imageView);
            // Reported as soon as the load starts, before it is known whether the image arrives.
            reportShow();
        }
    }

    public interface PopIconInterceptor {

        /**
         * 拦截器
         *
         * @return 若是为true则拦截往下处理
         */
        boolean intercept(PopIcon icon);
    }

    /**
     * Runs its first runnable off the main thread behind a non-cancelable waiting dialog, then
     * runs the second on the main thread. Callers must pass exactly two runnables.
     */
    public static final class SaveAndRunTask extends AsyncTask<Runnable, Void, Runnable> {

        /**
         * Weak, so a queued task does not keep the activity alive; if the activity is gone before
         * onPreExecute, no dialog is shown.
         */
        private WeakReference<Activity> activityRef;
        private WaitingDialog waitingDialog;

        public SaveAndRunTask(Activity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        protected Runnable doInBackground(Runnable... runnableArray) {
            runnableArray[0].run();
            return runnableArray[1];
        }

        @Override
        protected void onPostExecute(Runnable runnable) {
            // Closes the dialog first, when one was shown, and then runs the follow-up returned
            // from doInBackground.
            if (waitingDialog != null && waitingDialog.isShowing()) {
                waitingDialog.dismiss();
            }
            runnable.run();
        }

        @Override
        protected void onPreExecute() {
            if (waitingDialog == null) {
                Activity activity = activityRef.get();
                if (activity != null) {
                    waitingDialog = new WaitingDialog(activity);
                    waitingDialog.setCancelable(false);
                    waitingDialog.setCanceledOnTouchOutside(false);
                }
            }
            if (waitingDialog != null) {
                waitingDialog.show();
            }
        }
    }
}
