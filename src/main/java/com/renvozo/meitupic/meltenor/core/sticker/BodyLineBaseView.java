/*
 * Base for body-line drag image views that carries each view's editing state. bindProcedure stores
 * a weakly held ImageProcessProcedure together with the material type. The view keeps an ordered
 * list of TextEntity objects whose last element counts as the current one, plus a weak bitmap
 * cache. It exposes a lock whose conditions subclasses can use to coordinate threads, and hands
 * out the host Activity only while that activity is still alive.
 */
package com.renvozo.meitupic.meltenor.core.sticker;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.AttributeSet;

import androidx.annotation.NonNull;

import com.renvozo.core.types.NativeBitmap;
import com.renvozo.image_process.ImageProcessProcedure;
import com.renvozo.library.uxkit.util.codingUtil.EssenceDigest;
import com.renvozo.library.uxkit.util.codingUtil.MethodDimension;
import com.renvozo.library.uxkit.widget.BodyDragImageView;
import com.renvozo.library.uxkit.widget.DragImageView;
import com.renvozo.meitupic.meltenor.core.entities.TextEntity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public abstract class BodyLineBaseView extends BodyDragImageView {

    /**
     * Any Condition used with this view must come from this lock, because Condition.await and
     * signal require holding the lock that created them.
     */
    protected final Lock conditionLock = new ReentrantLock();

    protected final HashMap<String, Condition> conditions = new HashMap<>();

    protected int materialType = 1001;

    protected final Hashtable<Integer, WeakReference<Bitmap>> bitmapCache = new Hashtable<>();

    /**
     * Weak reference, so this view never keeps the procedure alive; get() can return null once it
     * has been collected.
     */
    protected WeakReference<ImageProcessProcedure> procedureRef;
    protected Matrix matrix = null;
    protected NativeBitmap nativeBitmap;

    protected ArrayList<TextEntity> textEntities = new ArrayList<>();

    public BodyLineBaseView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public BodyLineBaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void bindProcedure(@NonNull ImageProcessProcedure procedure, final int materialType) {
        procedureRef = new WeakReference<>(procedure);
        this.materialType = materialType;
    }

    public Lock getConditionCoordinateLock() {
        return conditionLock;
    }

    @MethodDimension(dimension = "content")
    public int getContentEssenceDigest() {
        // The digest result is turned into its string form and reduced with String.hashCode, so
        // equal digest strings always give equal ints.
        return (EssenceDigest.getInstance(DragImageView.class, "content").computeDigest(this, false) + "").hashCode();
    }

    /**
     * The last list element is the current entity; returns null when the list is empty.
     */
    public TextEntity getCurrentTextEntity() {
        if (textEntities != null && textEntities.size() > 0) {
            return textEntities.get(textEntities.size() - 1);
        }

        return null;
    }

    protected Activity getSecureContextForUI() {
        // The cast assumes the view was created with an Activity as its context.
        Activity activity = (Activity) getContext();

        if (activity == null || activity.isFinishing()) {
            return null;
        }

        if (activity.isDestroyed()) {
            return null;
        }

        return activity;
    }

    public ArrayList<TextEntity> getTextEntities() {
        return this.textEntities;
    }

    public void setMaterialType(final int materialType) {
        this.materialType = materialType;
    }

    public void setNativeBitmap(NativeBitmap nativeBitmap) {
        this.nativeBitmap = nativeBitmap;
    }

}
