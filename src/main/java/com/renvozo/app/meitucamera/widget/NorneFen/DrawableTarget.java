/*
 * Glide target for a loaded Drawable whose ready callback has an empty body, so a load into it
 * changes nothing on screen.
 */
package com.renvozo.app.meitucamera.widget.NorneFen;

import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;

import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;

class DrawableTarget extends SimpleTarget<Drawable> {
    DrawableTarget() {
    }

    @Override
    public void onResourceReady(@NonNull Drawable resource, Transition<? super Drawable> transition) {
    }
}
