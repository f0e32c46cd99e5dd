/*
 * Base for sticker drag image views that keep a list of TextEntity objects, with the last one
 * treated as current. Rendered bitmaps are cached under a hash of each entity's material id, text
 * pieces and display flags. Threads coordinate through one ReentrantLock: createCondition
 * registers a named Condition, and awaitCondition blocks on it until a supplied check passes.
 * bindProcedure stores the image process procedure weakly alongside the material type, and
 * getSecureContextForUI returns the host Activity only while it is neither finishing nor
 * destroyed.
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
import com.renvozo.library.uxkit.util.divideUX.AbsUIController.ConditionCheck;
import com.renvozo.library.uxkit.widget.DragImageView;
import com.renvozo.meitupic.meltenor.core.entities.TextEntity;
import app.bitmap.BitmapUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public abstract class StickerBaseView extends DragImageView {

    protected final Lock conditionLock = new ReentrantLock();
    protected final HashMap<String, Condition> conditions = new HashMap<>();
    /**
     * Default used until bindProcedure or setMaterialType replaces it.
     */
    protected int materialType = 1001;
    /**
     * Values are weak so the garbage collector can reclaim cached bitmaps, and Hashtable
     * synchronizes each put and remove. Entries are dropped per entity by removeCachedBitmap or
     * all at once by clearTextEntities.
     */
    protected final Hashtable<Integer, WeakReference<Bitmap>> bitmapCache = new Hashtable<>();
    protected WeakReference<ImageProcessProcedure> procedureRef;
    protected Matrix matrix = null;
    protected NativeBitmap nativeBitmap;
    protected ArrayList<TextEntity> textEntities = new ArrayList<>();

    public StickerBaseView(Context context) {
        super(context);
    }

    public StickerBaseView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public StickerBaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    protected static int buildCacheKey(final TextEntity entity) {
        // A null entity maps to -1, so removeCachedBitmap(null) removes whatever is stored under
        // -1.
        if (entity == null) return -1;
        String key = "_" + entity.getMaterialId();
        // Both flags stay false when there are no pieces; otherwise the loop overwrites them, so
        // only the last piece's vertical and background flags reach the key.
        boolean vertical = false;
        boolean stroke = false;
        if (entity.userOptEditableTextPieces != null && entity.userOptEditableTextPieces.size() != 0) {
            for (final TextEntity.AreaTextEntity areaTextEntity : entity.userOptEditableTextPieces) {
                key += "_" + areaTextEntity.hashCode();
                vertical = areaTextEntity.isVerticalText;
                stroke = areaTextEntity.mDrawBg;
            }
        }
        key += "_" + entity.isUserOptShowPinyin;
        key += "_" + entity.isUserOptHorizontalFlip;
        key += "_" + vertical;
        key += "_" + stroke;
        // Example: material id 7 with no pieces and all flags false builds
        // "_7_false_false_false_false", whose String.hashCode is the key; different strings can
        // still share a hash.
        return key.hashCode();
    }

    /**
     * Registering the same tag twice replaces the earlier condition in the map.
     */
    public Condition createCondition(String tag) {
        Condition condition = conditionLock.newCondition();
        conditions.put(tag, condition);
        return condition;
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
        return (EssenceDigest.getInstance(DragImageView.class, "content").computeDigest(this, false) + "").hashCode();
    }

    public TextEntity getCurrentTextEntity() {
        if (textEntities != null && textEntities.size() > 0) {
            return textEntities.get(textEntities.size() - 1);
        }

        return null;
    }

    protected Activity getSecureContextForUI() {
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

    /**
     * When cleanDynamicMaterial is false, each entity's temporary user options are recycled before
     * removal; when true they are left untouched. The bitmap cache is cleared in both cases, even
     * if the list is null.
     */
    public void clearTextEntities(final boolean cleanDynamicMaterial) {
        if (textEntities != null) {
            if (!cleanDynamicMaterial) {
                for (final TextEntity textEntity : textEntities) {
                    textEntity.recycleUserOptTempParams();
                }
            }
            textEntities.clear();
        }
        bitmapCache.clear();
    }

    public void removeCachedBitmap(final TextEntity entity) {
        final int cacheKey = buildCacheKey(entity);
        bitmapCache.remove(cacheKey);
    }

    public void awaitCondition(ConditionCheck cc, String tag, long time, TimeUnit tu) {
        // A tag never passed to createCondition makes the call return at once, without ever
        // running cc.
        Condition condition = this.conditions.get(tag);
        if (condition == null) {
            return;
        }
        try {
            conditionLock.lock();
            // The timed await wakes at least once per time period to re-run cc.check(), so a lost
            // signal only delays progress; the loop keeps waiting for as long as check returns
            // false.
            while (!cc.check()) {
                condition.await(time, tu);
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
        } finally {
            conditionLock.unlock();
        }
    }

    public void setMaterialType(final int materialType) {
        this.materialType = materialType;
    }

    public void setNativeBitmap(NativeBitmap nativeBitmap) {
        this.nativeBitmap = nativeBitmap;
    }


    public boolean applyBitmap(Bitmap bitmap) {
        // An invalid bitmap leaves the current image unchanged and returns false.
        if (!BitmapUtil.isValid(bitmap)) {
            return false;
        }
        setImageBitmap(bitmap);
        return true;
    }

    /**
     * 将列表中 index 位置的元素移动到列表末尾（该元素已在末尾时不处理）
     *
     * @param index 要移动的元素下标
     */
    public void moveEntityToEnd(final int index) {
        // Example: with [a, b, c] and index 1, b is removed and appended, giving [a, c, b], so b
        // becomes getCurrentTextEntity. Negative indices, lists of one element or fewer, and
        // indices at or past the last position are ignored, which also keeps remove from going out
        // of bounds.
        if (index < 0) return;
        if (textEntities == null || textEntities.size() <= 1) return;
        if (textEntities.size() <= index + 1) return;
        TextEntity tempEntity = textEntities.remove(index);
        textEntities.add(tempEntity);
    }

}
