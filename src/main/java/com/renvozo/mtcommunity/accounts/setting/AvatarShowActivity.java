/*
 * Shows a tapped avatar full screen and animates it between its on-screen spot and full size.
 * launch records the source ImageView's window position and size as extras. onCreate reads them,
 * centerImage shifts the start point to suit the screen's shape, initView loads the image with
 * Glide into a zoomable PhotoViewAttacher, and playEnterAnimation grows it to full size over a
 * fading-in black background. Taps call the overridden finish, which plays the reverse animation
 * and unwinds any zoom before the activity really closes. The animating flag keeps the two
 * animations and repeated finish calls from overlapping.
 */
package com.renvozo.mtcommunity.accounts.setting;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.Nullable;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.signature.ObjectKey;
import com.renvozo.framework.R;
import com.renvozo.mtcommunity.common.base.CommonCommunityBaseActivity;
import com.renvozo.mtcommunity.detail.DoubleTapZoomListener;

import java.util.UUID;

import com.renvozo.mtcommunity.detail.widget.photoview.PhotoViewAttacher;

import display.DensityUtils;
import frame.GlideRequestsFactory;
import logging.Logger2;

public class AvatarShowActivity extends CommonCommunityBaseActivity {

    private PhotoViewAttacher photoAttacher;
    private String url = "";
    /**
     * Static, so the value is shared by every instance. launch sets it to true; initView uses it
     * to enable zooming and, only when it is false, to close on a click of the avatar.
     */
    private static boolean shouldAnimate = true;

    /**
     * Source view geometry in window pixels, from the launch extras. centerImage may shift viewX
     * and viewY before the animations use them as the image's start and end position.
     */
    private int viewX, viewY, viewWidth, viewHeight;
    /**
     * True while either the enter or the exit animation runs. playEnterAnimation and finish both
     * return early while it is set, so a finish during the enter animation is ignored.
     */
    private boolean animating = false;
    /**
     * When false, Glide skips its memory and disk caches and gets a fresh signature, so the avatar
     * is fetched again.
     */
    private static boolean useCache = true;
    private ImageView avatarView;
    private View backgroundView;

    private float screenRatio = ((float) DensityUtils.getScreenHeight()) / ((float) DensityUtils.getScreenWidth());

    private void initView() {

        avatarView = (ImageView) findViewById(R.id.img_user_avatar);
        backgroundView = findViewById(R.id.rl_color);

        photoAttacher = new PhotoViewAttacher(avatarView);

        // A maximum of 50 lets the user zoom far beyond fit-to-screen; finish reads the current
        // scale so it can unwind it.
        photoAttacher.setMaximumScale(50F);
        photoAttacher.setZoomable(shouldAnimate);
        photoAttacher.setOnDoubleTapListener(new DoubleTapZoomListener(photoAttacher, 6));
        // onResourceReady sets the drawable itself and returns true, which tells Glide not to set
        // it on the target too. onLoadFailed returns false, so Glide still shows the error
        // drawable. In both cases applyZoomable is posted so that it runs after the new drawable
        // is in place.
        RequestListener<Drawable> requestListener = new RequestListener<Drawable>() {
            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                avatarView.setImageDrawable(resource);
                avatarView.post(()-> onSuccessRefresh());
                return true;
            }

            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                avatarView.post(()-> onFailureRefresh());
                return false;
            }

            private void onFailureRefresh() {
                photoAttacher.applyZoomable();

            }

            private void onSuccessRefresh() {
                photoAttacher.applyZoomable();
            }
        };
        if (useCache) {
            // override with one value requests a square of screen-width pixels, so the decoded
            // image is fitted to the screen width.
            GlideRequestsFactory.with(this).load(url).override(
                    DensityUtils.getScreenWidth()).error(
                    R.drawable.icon_default_header).listener(requestListener).into(
                    avatarView);
        } else {
            // A random UUID signature gives each load a unique cache key, so no earlier cached
            // copy can match.
            GlideRequestsFactory.with(this).load(url).skipMemoryCache(true).override(
                    DensityUtils.getScreenWidth()).diskCacheStrategy(DiskCacheStrategy.NONE).signature(new ObjectKey(UUID.randomUUID().toString())).error(
                    R.drawable.icon_default_header).listener(requestListener).into(
                    avatarView);
        }

        // Both tap listeners lead to the overridden finish, so tapping the image or the view plays
        // the exit animation; a tap outside the photo does nothing.
        photoAttacher.setOnViewTapListener((v, x, y) -> onPhotoTap(v, x, y));


        photoAttacher.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
            @Override
            public void onPhotoTap(View view, float x, float y) {
                AvatarShowActivity.this.finish();
            }

            @Override
            public void onOutsidePhotoTap() {

            }
        });

        if (!shouldAnimate) {
            avatarView.setOnClickListener(v -> onBackgroundClick(v));
        }
    }


    private void playEnterAnimation() {
        if (animating) {
            return;
        }

        animating = true;
        // The source width as a fraction of the screen width: a 270 px avatar on a 1080 px screen
        // gives 0.25. A zero width gives 0, so the image grows from nothing.
        float scaleX = viewWidth == 0 ? 0 : (float) viewWidth / (float) DensityUtils.getScreenWidth();
        // A full-width view starts from its height ratio instead
        float startScale = scaleX == 1 ? (float) viewHeight / (float) DensityUtils.getScreenHeight() : scaleX;

        // Animates the scale from the source size up to 1 (full screen) over 250 ms.
        ValueAnimator animator = ValueAnimator.ofFloat(startScale, 1);
        float finalScaleX = scaleX;
        animator.addUpdateListener((valueAnimator) -> onEnterAnimationUpdate(finalScaleX, startScale, valueAnimator));
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Pivot at the top-left corner so that scaling keeps the corner at the position
                // set with setX and setY in each frame.
                avatarView.setPivotX(0);
                avatarView.setPivotY(0);
                backgroundView.setBackgroundColor(Color.argb(0, 0, 0, 0));
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // End and cancel both leave the background fully black and clear the flag, so
                // finish can run again.
                backgroundView.setBackgroundColor(Color.argb(255, 0, 0, 0));
                animating = false;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                backgroundView.setBackgroundColor(Color.argb(255, 0, 0, 0));
                animating = false;
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animator.setDuration(250L);
        animator.start();
    }

    private void onEnterAnimationUpdate(float finalScaleX, float originScaleX, ValueAnimator animation) {
        // For a full-width source only the height animates; the width scale is left as it is.
        if (finalScaleX != 1) {
            avatarView.setScaleX((Float) animation.getAnimatedValue());
        }

        avatarView.setScaleY((Float) animation.getAnimatedValue());

        // radio falls from 1 to 0 as the scale goes from originScaleX to 1. With origin 0.25 and
        // value 0.625 it is 1 - 0.375/0.75 = 0.5, which puts the image at half of viewX and viewY
        // and the background at alpha 127. The equality branch handles the first frame and avoids
        // dividing by zero when origin is 1.
        float radio = ((Float) animation.getAnimatedValue()).floatValue() == originScaleX ? 1 : 1 - ((Float) animation.getAnimatedValue() - originScaleX) / (1 - originScaleX);
        avatarView.setX(viewX * radio);
        avatarView.setY(viewY * radio);
        backgroundView.setBackgroundColor(Color.argb((int) (255 * (1 - radio)), 0, 0, 0));
    }


    private void onExitAnimationUpdate(float finalScaleX, float originScaleX, ValueAnimator animation) {
        avatarView.setScaleX((Float) animation.getAnimatedValue());
        avatarView.setScaleY((Float) animation.getAnimatedValue());


        // Here the scale runs from 1 down to finalScaleX, so radio rises from 0 to 1. With final
        // 0.25 and value 0.625, radio is 0.5. The image moves back toward viewX and viewY, and
        // both it and the background fade out together.
        float radio = ((Float) animation.getAnimatedValue()).floatValue() == finalScaleX ? 1 : 1 - ((Float) animation.getAnimatedValue() - finalScaleX) / (1 - finalScaleX);
        avatarView.setX(viewX * radio);
        avatarView.setY(viewY * radio);
        backgroundView.setBackgroundColor(Color.argb((int) (255 * (1 - radio)), 0, 0, 0));
        avatarView.setAlpha(1 - radio);
        // Shrinks a zoomed photo back to its normal scale while the exit runs
        if (originScaleX != 1 && photoAttacher != null) {
            // At radio 0 this keeps the user's zoom, such as 3. At radio 0.5 it gives 2, and at
            // radio 1 it reaches 1.
            photoAttacher.setScale(1 + ((1 - radio)) * (originScaleX - 1), false);
        }
        // Logs once per animation frame.
        Logger2.log("Animation", "radio = " + radio + " percent = " + animation.getAnimatedValue());
    }

    private void onPhotoTap(View view, float x, float y) {
        finish();
    }

    private void onBackgroundClick(View v) {
        finish();
    }


    // Moves the start position so the avatar lines up with the screen's aspect ratio
    private void centerImage() {

        float ratio = (float) DensityUtils.getScreenHeight() / (float) DensityUtils.getScreenWidth();
        float imageRatio = (float) viewHeight / (float) viewWidth;

        // Ratios within 0.01 of each other need no shift.
        if (ratio - imageRatio < 0.01f && imageRatio - ratio < 0.01f) {
            return;
        }
        // The screen is taller than the view, so viewY moves up by half the extra height of a
        // screen-shaped box at the view's width. For a 200×200 view with ratio 2 that is (400 -
        // 200) / 2 = 100. viewX is only clamped to zero in this branch.
        if (ratio > imageRatio) {
            viewY -= ((float) viewWidth * ratio - (float) viewHeight) / 2;
            if (viewX < 0) {
                viewX = 0;
            }
        } else {
            // The view is taller than the screen's shape, so the term is negative and viewX moves
            // right. For a 200×600 view with ratio 2: (200 - 300) / 2 = -50, so viewX grows by 50.
            viewX -= ((float) viewWidth - (float) viewHeight / ratio) / 2;
        }
    }

    /**
     * Does nothing for a null view or a null, finishing or destroyed launcher. Size and position
     * come from the view's current layout, so it should already be laid out.
     */
    public static void launch(ImageView imageView, Activity launcher, String url) {
        if (imageView == null) {
            return;
        }
        if (launcher != null && !launcher.isFinishing()) {
            if (launcher.isDestroyed()) {
                return;
            }

            Intent i = new Intent(launcher, AvatarShowActivity.class);
            int[] loc = new int[2];
            imageView.getLocationInWindow(loc);
            i.putExtra("url", url);
            i.putExtra("VIEW_X", loc[0]);
            i.putExtra("VIEW_Y", loc[1]);
            i.putExtra("VIEW_WIDTH", imageView.getWidth());
            i.putExtra("VIEW_HEIGHT", imageView.getHeight());

            launcher.startActivity(i);
            // The system transition is turned off, so the scale animation is the only one shown.
            launcher.overridePendingTransition(0, 0);
            shouldAnimate = true;
        }
    }

    @Override
    public void finish() {
        if (animating) {
            return;
        }

        // A null avatarView means initView has not run, so there is nothing to animate and the
        // activity closes at once.
        if (avatarView == null) {
            super.finish();
            return;
        }

        animating = true;
        float scaleX = viewWidth == 0 ? 0 : (float) viewWidth / (float) DensityUtils.getScreenWidth();
        // The current zoom is read before the animation starts, so onExitAnimationUpdate can scale
        // it back down to 1 step by step.
        float actualOriginScale = photoAttacher.getScale();
        ValueAnimator animator = ValueAnimator.ofFloat(1, scaleX);
        float finalScaleX = scaleX;
        animator.addUpdateListener((valueAnimator) -> onExitAnimationUpdate(finalScaleX, actualOriginScale, valueAnimator));
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                avatarView.setPivotX(0);
                avatarView.setPivotY(0);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                backgroundView.setBackgroundColor(Color.argb(0, 0, 0, 0));
                // Calls Activity.finish directly. This class's own finish would return early here
                // because animating is still true.
                AvatarShowActivity.super.finish();
                overridePendingTransition(0, 0);
                animating = false;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                backgroundView.setBackgroundColor(Color.argb(0, 0, 0, 0));
                AvatarShowActivity.super.finish();
                overridePendingTransition(0, 0);
                animating = false;
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animator.setDuration(250L);
        animator.start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout is made fullscreen with a transparent status bar, so window coordinates from
        // launch match positions in this activity.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.community_activity_avatar_show);
        // Without extras the url stays empty and the geometry stays zero, so the image grows from
        // the top-left corner.
        if (getIntent() != null && getIntent().getExtras() != null) {
            url = getIntent().getExtras().getString("url", url);
            viewX = getIntent().getExtras().getInt("VIEW_X");
            viewY = getIntent().getExtras().getInt("VIEW_Y");
            viewWidth = getIntent().getExtras().getInt("VIEW_WIDTH");
            viewHeight = getIntent().getExtras().getInt("VIEW_HEIGHT");
        }

        // The order matters: the extras must be read before centerImage adjusts them, and the
        // views must exist before playEnterAnimation moves them.
        centerImage();
        initView();
        playEnterAnimation();
    }
}
