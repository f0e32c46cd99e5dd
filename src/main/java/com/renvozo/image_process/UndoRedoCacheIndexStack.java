/*
 * Keeps bounded undo and redo histories of CacheIndex entries for image edits, each entry pointing
 * at cached image data under a cache directory. The undo list grows at its end, so its last
 * element is the most recent state, while the redo list grows at its front; both are capped at
 * mMaxStackDepth, and entries pushed out are discarded. Undo and redo move the caller's current
 * entry onto the opposite list and hand back the neighbouring entry. They also preload the entry
 * that would come next and release loaded data for entries two steps away. When picture quality is
 * not FHD, entries entering either list start loading their bitmap and face data in the
 * background.
 */
package com.renvozo.image_process;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Nullable;

import com.renvozo.album2.picker.PickerHelper;
import com.renvozo.image_process.types.CacheIndex;
import com.renvozo.mtxx.global.config.AppConfig;
import com.renvozo.mtxx.setting.PicQualityEnum;
import com.renvozo.util.ListUtils;

import app.async.BackgroundExecutor;
import app.media.DirUtils;

import java.util.ArrayList;
import java.util.Collection;

public class UndoRedoCacheIndexStack implements Parcelable {
    public static final Parcelable.Creator<UndoRedoCacheIndexStack> CREATOR = new Parcelable.Creator<UndoRedoCacheIndexStack>() {
        @Override // android.os.Parcelable.Creator
        public UndoRedoCacheIndexStack createFromParcel(Parcel parcel) {
            return new UndoRedoCacheIndexStack(parcel);
        }

        @Override // android.os.Parcelable.Creator
        public UndoRedoCacheIndexStack[] newArray(int size) {
            return new UndoRedoCacheIndexStack[size];
        }
    };
    private static final int DEFAULT_STACK_DEPTH = 10;
    private static final String TAG = UndoRedoCacheIndexStack.class.getSimpleName();
    private String mCacheDir;
    @Nullable
    private ArrayList<CacheIndex> mCacheIndexListRedo;
    private ArrayList<CacheIndex> mCacheIndexListUndo;
    private int mMaxStackDepth = 10;
    /**
     * Set the first time the oldest undo entry is evicted for exceeding the depth cap, and never
     * cleared afterwards.
     */
    private boolean mHasFirstCachedImageDiscarded = false;
    /**
     * Not written to the parcel, so a restored stack always has this set to true.
     */
    private boolean mCanRedo = true;

    /**
     * Creates the cache directory if needed and sizes both lists to the depth cap; the redo list
     * exists only when canRedo is true.
     */
    public UndoRedoCacheIndexStack(int maxStackDepth, String cacheDir, boolean canRedo) {
        this.mMaxStackDepth = maxStackDepth;
        this.mCacheDir = cacheDir;
        DirUtils.ensureDir(this.mCacheDir);
        this.mCacheIndexListUndo = new ArrayList<>(this.mMaxStackDepth);
        this.mCanRedo = canRedo;
        if (this.mCanRedo) {
            this.mCacheIndexListRedo = new ArrayList<>(this.mMaxStackDepth);
        }
    }

    private void moveCacheIndexToUndo(CacheIndex cacheIndex) {
        if (cacheIndex == null) {
            return;
        }
        // Evicts from index 0, the oldest entry, until there is room: with a cap of 10 and 10
        // entries, one entry is discarded and the new one brings the count back to 10.
        while (this.mCacheIndexListUndo.size() >= this.mMaxStackDepth) {
            CacheIndex oldest = this.mCacheIndexListUndo.get(0);
            if (oldest != null) {
                oldest.discard();
            }
            this.mCacheIndexListUndo.remove(oldest);
            if (!this.mHasFirstCachedImageDiscarded) {
                this.mHasFirstCachedImageDiscarded = true;
            }
        }
        this.mCacheIndexListUndo.add(cacheIndex);
        if (isPicQualityNotFHD()) {
            cacheIndex.loadNativeBitmapInBackground();
            cacheIndex.loadFaceDataInBackground();
        }
    }

    private void discardCachedImagesImpl(Collection<CacheIndex> collection) {
        if (collection == null) {
            return;
        }
        for (CacheIndex cacheIndex : collection) {
            if (cacheIndex != null) {
                cacheIndex.discard();
            }
        }
    }

    private boolean isPicQualityNotFHD() {
        return AppConfig.getInstance().getPicQuality() != PicQualityEnum.FHD;
    }

    private void moveCacheIndexToRedo(CacheIndex cacheIndex) {
        if (cacheIndex != null && this.mCanRedo && this.mCacheIndexListRedo != null) {
            // Trims from the tail, which holds the oldest redo entry because new ones are inserted
            // at index 0.
            while (this.mCacheIndexListRedo.size() >= this.mMaxStackDepth) {
                ArrayList<CacheIndex> arrayList = this.mCacheIndexListRedo;
                CacheIndex remove = arrayList.remove(arrayList.size() - 1);
                if (remove != null) {
                    remove.discard();
                }
                this.mCacheIndexListRedo.remove(remove);
            }
            this.mCacheIndexListRedo.add(0, cacheIndex);
            if (isPicQualityNotFHD()) {
                cacheIndex.loadNativeBitmapInBackground();
                cacheIndex.loadFaceDataInBackground();
            }
        }
    }

    /**
     * Callers pass a clone of the list when running in the background, so the task walks a
     * snapshot while the live list is cleared straight away.
     */
    private void discardCachedImages(final Collection<CacheIndex> collection, boolean inBackground) {
        if (collection == null) {
            return;
        }
        if (inBackground) {
            BackgroundExecutor.execute(() -> discardCachedImagesImpl(collection));
        } else {
            discardCachedImagesImpl(collection);
        }
    }

    /**
     * Records a new edit state; after the push, the newest redo entry and the second-newest undo
     * entry release their loaded data. Unless keepRedo is set, the redo history is discarded in
     * the background, each entry's cache path is removed from the picker info, and the list is
     * emptied.
     */
    public void appendNewCacheIndexToUndo(CacheIndex cacheIndex, boolean keepRedo) {
        if (cacheIndex == null) {
            return;
        }
        moveCacheIndexToUndo(cacheIndex);
        CacheIndex peekRedo = peekRedo(0);
        if (peekRedo != null) {
            peekRedo.releaseLoadedCacheOffUse();
        }
        CacheIndex peekUndo = peekUndo(1);
        if (peekUndo != null) {
            peekUndo.releaseLoadedCacheOffUse();
        }
        if (this.mCacheIndexListRedo != null && !keepRedo) {
            discardCachedImages((ArrayList) this.mCacheIndexListRedo.clone(), true);
            for (CacheIndex redoEntry : this.mCacheIndexListRedo) {
                PickerHelper.removePickerInfo(redoEntry.getCachePath());
            }
            try {
                this.mCacheIndexListRedo.clear();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public boolean canRedo() {
        ArrayList<CacheIndex> arrayList = this.mCacheIndexListRedo;
        return arrayList != null && arrayList.size() > 0;
    }

    public boolean canUndo() {
        ArrayList<CacheIndex> arrayList = this.mCacheIndexListUndo;
        return arrayList != null && arrayList.size() > 0;
    }

    /**
     * ORs the processed-state bits of all undo entries; entries with states 1 and 4 give 5.
     */
    public int getProcessedStateInUndoList() {
        int i = 0;
        for (CacheIndex cacheIndex : this.mCacheIndexListUndo) {
            if (cacheIndex != null) {
                i |= cacheIndex.getProcessedState();
            }
        }
        return i;
    }

    @Nullable
    public ArrayList<CacheIndex> getUndoCacheIndexList() {
        return this.mCacheIndexListUndo;
    }

    public boolean hasFirstCacheImageDiscarded() {
        return this.mHasFirstCachedImageDiscarded;
    }

    public boolean hasProcessedStateInUndoList(int state) {
        for (CacheIndex cacheIndex : this.mCacheIndexListUndo) {
            if (cacheIndex != null && cacheIndex.hasProcessedState(state)) {
                return true;
            }
        }
        return false;
    }

    public boolean isUndoListEmpty() {
        ArrayList<CacheIndex> arrayList = this.mCacheIndexListUndo;
        return arrayList == null || arrayList.size() == 0;
    }

    /**
     * Index 0 is the next entry redo would return; an index at or beyond the size gives null, and
     * i must not be negative.
     */
    public CacheIndex peekRedo(int i) {
        ArrayList<CacheIndex> arrayList = this.mCacheIndexListRedo;
        if (arrayList == null) {
            return null;
        }
        if (arrayList.size() > i) {
            return this.mCacheIndexListRedo.get(i);
        }
        return null;
    }

    /**
     * Counts back from the end: 0 is the most recent undo entry and 1 the one before it; with 3
     * entries, peekUndo(1) reads position 1 and peekUndo(3) gives null.
     */
    public CacheIndex peekUndo(int i) {
        ArrayList<CacheIndex> arrayList = this.mCacheIndexListUndo;
        if (arrayList == null) {
            return null;
        }
        CacheIndex cacheIndex = null;
        if (arrayList.size() > i) {
            ArrayList<CacheIndex> arrayList2 = this.mCacheIndexListUndo;
            cacheIndex = arrayList2.get((arrayList2.size() - 1) - i);
        }
        return cacheIndex;
    }

    /**
     * Scans backwards from the newest entry for the first one whose data is still cached, then
     * removes and returns it; newer uncached entries after it remain in the list. If none is
     * cached, the list is unchanged and null is returned.
     */
    public CacheIndex popLatestCachedUndo() {
        ArrayList<CacheIndex> arrayList = this.mCacheIndexListUndo;
        if (arrayList != null && !arrayList.isEmpty()) {
            CacheIndex latestCached = null;
            int i = this.mCacheIndexListUndo.size() - 1;
            while (true) {
                if (i < 0) {
                    i = -1;
                    break;
                }
                CacheIndex cacheIndex = this.mCacheIndexListUndo.get(i);
                if (cacheIndex != null && cacheIndex.isCached()) {
                    latestCached = cacheIndex;
                    break;
                }
                i--;
            }
            if (i >= 0) {
                this.mCacheIndexListUndo.remove(i);
            }
            return latestCached;
        }
        return null;
    }

    /**
     * Takes the front of the redo list as the state to restore and pushes current onto the undo
     * list. With an empty redo list or a null current, it returns null and moves nothing, but the
     * preload and release steps below still run.
     */
    public CacheIndex redo(CacheIndex current) {
        ArrayList<CacheIndex> arrayList = this.mCacheIndexListRedo;
        if (arrayList == null) {
            return null;
        }
        CacheIndex next = null;
        if (arrayList.size() > 0 && current != null) {
            next = this.mCacheIndexListRedo.remove(0);
            if (next != null) {
                moveCacheIndexToUndo(current);
            }
        }
        if (isPicQualityNotFHD()) {
            CacheIndex peekRedo = peekRedo(0);
            if (peekRedo != null) {
                peekRedo.loadNativeBitmapInBackground();
            }
        }
        // After a successful redo, current is the newest undo entry, so the entry before it
        // releases its loaded data.
        CacheIndex peekUndo = peekUndo(1);
        if (peekUndo != null) {
            peekUndo.releaseLoadedCacheOffUse();
        }
        return next;
    }

    public int redoListSize() {
        ArrayList<CacheIndex> arrayList = this.mCacheIndexListRedo;
        if (arrayList == null) {
            return 0;
        }
        return arrayList.size();
    }

    /**
     * Mirror of redo: removes the newest undo entry and, when redo is enabled, inserts current at
     * the front of the redo list. Afterwards the new newest undo entry is preloaded when quality
     * is not FHD. The second redo entry, counting current as the first, releases its loaded data.
     */
    public CacheIndex undo(CacheIndex current) {
        ArrayList<CacheIndex> arrayList = this.mCacheIndexListUndo;
        if (arrayList == null) {
            return null;
        }
        CacheIndex previous = null;
        if (arrayList.size() > 0 && current != null) {
            int lastIndex = this.mCacheIndexListUndo.size() - 1;
            if (ListUtils.isValidIndex(this.mCacheIndexListUndo, lastIndex)) {
                previous = this.mCacheIndexListUndo.remove(lastIndex);
                if (previous != null && this.mCanRedo) {
                    moveCacheIndexToRedo(current);
                }
            }
        }
        if (isPicQualityNotFHD()) {
            CacheIndex peekUndo = peekUndo(0);
            if (peekUndo != null) {
                peekUndo.loadNativeBitmapInBackground();
            }
        }
        CacheIndex peekRedo = peekRedo(1);
        if (peekRedo != null) {
            peekRedo.releaseLoadedCacheOffUse();
        }
        return previous;
    }

    public int undoListSize() {
        ArrayList<CacheIndex> arrayList = this.mCacheIndexListUndo;
        if (arrayList == null) {
            return 0;
        }
        return arrayList.size();
    }

    @Override // android.os.Parcelable
    public int describeContents() {
        return 0;
    }

    @Override // android.os.Parcelable
    public void writeToParcel(Parcel parcel, int flags) {
        // Read back in exactly this order by the Parcel constructor.
        parcel.writeInt(this.mMaxStackDepth);
        parcel.writeByte(this.mHasFirstCachedImageDiscarded ? (byte) 1 : (byte) 0);
        parcel.writeString(this.mCacheDir);
        parcel.writeTypedList(this.mCacheIndexListUndo);
        parcel.writeTypedList(this.mCacheIndexListRedo);
    }

    protected UndoRedoCacheIndexStack(Parcel parcel) {
        this.mMaxStackDepth = 10;
        this.mHasFirstCachedImageDiscarded = false;
        this.mCanRedo = true;
        this.mMaxStackDepth = parcel.readInt();
        this.mHasFirstCachedImageDiscarded = parcel.readByte() != 0;
        this.mCacheDir = parcel.readString();
        this.mCacheIndexListUndo = parcel.createTypedArrayList(CacheIndex.CREATOR);
        this.mCacheIndexListRedo = parcel.createTypedArrayList(CacheIndex.CREATOR);
    }

    /**
     * Empties both histories, discarding each entry in the background from a snapshot taken before
     * the clear.
     */
    public void discardCachedImages() {
        if (this.mCacheIndexListRedo != null) {
            discardCachedImages((ArrayList) this.mCacheIndexListRedo.clone(), true);
            try {
                this.mCacheIndexListRedo.clear();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (this.mCacheIndexListUndo != null) {
            discardCachedImages((ArrayList) this.mCacheIndexListUndo.clone(), true);
            try {
                this.mCacheIndexListUndo.clear();
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
    }
}
