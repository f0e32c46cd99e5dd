/*
 * Plays a one-time guide animation after a photo is auto-saved: the saved image is loaded into the
 * given ImageView, which then shrinks to nothing while flying onto the album button of the camera
 * activity's top menu. onAutoSave is the entry point. It checks the activity, a stored guide flag,
 * the Android version, the path and AppTools.isOverseas, and after starting the animation it
 * stores the flag so the guide is not shown again. loadAndAnimate measures on-screen positions and
 * hands the offsets to startFlyAnimation, whose end listener clears the image.
 */
package app.camera.post;

import android.app.Activity;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import com.renvozo.app.meitucamera.ActivityCamera;
import com.renvozo.pug.core.PugLog;

import app.util3.AppTools;

import frame.GlideRequestsFactory;

import prefs.PrefsHelper;

public class AlbumTipsAnimator {
    private ActivityCamera activity;
    private ImageView imageView;
    private String tag = "OverSeaUtils";

    //动画持续时间
    private static final long animationDration = 280;

    public AlbumTipsAnimator(ActivityCamera activity, ImageView imageView) {
        this.activity = activity;
        this.imageView = imageView;
    }

    private void loadAndAnimate(String path) {
        //要先获得照片缩放后的最终目标位置
        View view = activity.getTopMenuFragment().getAlbumButton();
        int[] cameraLocationPosition = new int[2];
        view.getLocationOnScreen(cameraLocationPosition);
        int[] imageLocationPosition = new int[2];
        imageView.getLocationOnScreen(imageLocationPosition);

        // Offsets run from the album button's centre to the image's centre. For example, an image
        // centred at (540, 960) and a button centred at (100, 80) give deltaX 440 and deltaY 880,
        // and the negated values passed on move the image centre onto the button.
        float deltaX = (float) ((imageLocationPosition[0] + imageView.getWidth() / 2d) - (cameraLocationPosition[0] + view.getWidth() / 2d));

        float deltaY = (float) ((imageLocationPosition[1] + imageView.getHeight() / 2d) - (cameraLocationPosition[1] + view.getHeight() / 2d));

        GlideRequestsFactory.with(imageView).load(path).into(imageView);

        startFlyAnimation(0, -deltaX, 0, -deltaY, animationDration, imageView);
    }

    private void startFlyAnimation(float fromX, float toX, float fromY, float toY,
                                   long time, final ImageView view) {
        PugLog.recordLevel1(tag, "setAnimation() called with: fromX = [" + fromX + "], " +
                "toX = [" + toX + "], fromY = [" + fromY + "], " +
                "toY = [" + toY + "], time = [" + time + "], view = [" + view + "]");
        Animation translateAnimation = new TranslateAnimation(fromX, toX, fromY, toY);
        translateAnimation.setDuration(time);

        // Shrinks from full size to zero about the view's own centre, so the image vanishes as it
        // reaches the button.
        ScaleAnimation scaleAnimation = new ScaleAnimation(1, 0, 1, 0,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation.setDuration(time);

        AnimationSet animationSet = new AnimationSet(false);
        animationSet.setInterpolator(new AccelerateDecelerateInterpolator());
        animationSet.addAnimation(scaleAnimation);
        animationSet.addAnimation(translateAnimation);
        animationSet.setDuration(time);

        animationSet.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Drops the picture once the flight ends, so the photo does not reappear at its
                // starting position when the animation is removed.
                view.setImageBitmap(null);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        view.startAnimation(animationSet);
    }


    public void onAutoSave(String path) {
        PugLog.recordLevel2(tag, "autoSaveCallback: " + path);

        Activity currentActivity = activity;
        // With a missing or closing activity nothing is animated, and the guide flag is left unset
        // so a later save can still show it.
        if (currentActivity == null || currentActivity.isFinishing()) {
            return;
        }

        boolean needGuideAnimation = !PrefsHelper.getBoolean("guide_config",
                "album_tips_move_once_scale_move_guide",
                false);

        // Every condition must hold; when any fails the flag stays false and the check repeats on
        // the next save.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && needGuideAnimation && !TextUtils.isEmpty(path) && AppTools.isOverseas()) {
            loadAndAnimate(path);
            // The flag is set only after the animation has started, so the guide runs at most once
            // for the stored preferences.
            PrefsHelper.putBoolean("guide_config",
                    "album_tips_move_once_scale_move_guide",
                    true);
        }
    }
}
