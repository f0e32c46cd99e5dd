/*
 * Tracks one on-disk image cache file together with a side face-data file, processing-state bit
 * flags, an EXIF comment and an optional extra Bundle, and can be sent through a Parcel. Cache
 * content is written by cache/cacheWithFaceData, duplicated by copyCache/moveCache, or shared by
 * linkCache, which records another index's path instead of copying. loadNativeBitmap and
 * loadFaceData either hand out a copy of a value preloaded by the background loaders or setters,
 * or read the file on the calling thread. After the copy is made the preloaded bitmap is recycled
 * and the preloaded face data is cleared. Background loads share state with callers through
 * volatile flags and lock/condition pairs, and releaseLoadedCacheOffUse and discard wait for
 * pending loads before dropping what they loaded.
 */
package com.renvozo.image_process.types;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.renvozo.core.face.InterPoint;
import com.renvozo.core.types.NativeBitmap;
import com.renvozo.core.util.CacheUtil;
import com.renvozo.face.ext.MTFaceData;
import com.renvozo.image_process.BitmapUtil;
import com.renvozo.image_process.TempBitmapStore;
import com.renvozo.util.MemoryUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import app.async.BackgroundExecutor;
import app.media.DirUtils;

import logging.Logger2;

import files.FileUtils;

/**
 * Only the paths, comment, flags and extra Bundle cross a Parcel; loaded bitmaps, face data,
 * interpolation points and the locks stay in the process that loaded them.
 */
public class CacheIndex implements Parcelable {
    /**
     * Used both to filter directory entries in findLatestCacheFileByTimeStamp and as the ending of
     * paths from getTimeBasedUniqueCachePath.
     */
    public static final String SUFFIX_IMAGE = ".ppm";
    /**
     * isDelegated matches this with contains, so the suffix counts anywhere in a path, not just at
     * its end.
     */
    public static final String SUFFIX_DELEGATED = ".delegated";
    /**
     * Appended to either this index's own path or the linked index's path, depending on
     * getFaceDataCachePath's argument.
     */
    public static final String SUFFIX_FACE_DATA = ".facedata";

    /**
     * Delegates to the Parcel constructor, which must read fields in exactly the order
     * writeToParcel writes them.
     */
    public static final Creator<CacheIndex> CREATOR = new Creator<CacheIndex>() {
        @Override
        public CacheIndex createFromParcel(Parcel in) {
            return new CacheIndex(in);
        }

        @Override
        public CacheIndex[] newArray(int size) {
            return new CacheIndex[size];
        }
    };

    private static final String TAG = CacheIndex.class.getSimpleName();
    /**
     * Length of each timed wait in the loading loops; the loops recheck their condition after
     * every timeout, so this is not a limit on the total wait.
     */
    private static final long TOLERANCE_MILLIS__LOAD_CACHE = 5000L;
    /**
     * findLatestCacheFileByTimeStamp splits file names on this separator and reads fields by
     * position, so adding it to the prefix or changing the date pattern shifts those positions.
     */
    private static final String CACHE_PATH_SPLIT = "_";
    private static final String PREFIX_TIME_BASED_STORAGE_PATH = "cache";
    private static final SimpleDateFormat DATE_FORMAT =
            new SimpleDateFormat("yyyyMMddHH" + CACHE_PATH_SPLIT + "mm_ss.SSS", Locale.US);
    /**
     * Used only to turn the first timestamp field of a cache name back into a Date for the
     * two-hour freshness check.
     */
    private static final String HOUR_FORMAT_STR = "yyyyMMddHH";
    private static final SimpleDateFormat HOUR_FORMAT = new SimpleDateFormat(HOUR_FORMAT_STR, Locale.US);

    /**
     * Identity of the index: equals and hashCode depend only on this path.
     */
    private String mCachePath;
    /**
     * When non-empty, loads read the image and face data from this path instead of mCachePath;
     * cache() clears it once this index writes its own file.
     */
    private String mCachePathOfLinkedCacheIndex;
    private String mExifComment;
    /**
     * Gates both synchronous loaders: nothing is read from disk while this is false.
     */
    private boolean mCached = false;
    private boolean mCacheCorrupted = false;
    private boolean mIsDelegated = false;
    /**
     * Bits are accumulated with OR by appendProcessedState; mLastProcessStateFlag keeps only the
     * most recent value passed in.
     */
    private int mProcessedStateFlag = 0;
    private int mLastProcessStateFlag = 0;
    private Bundle mExtraData = null;
    // runtime only
    private transient volatile boolean isLoadingNativeBitmapBackground = false;
    /**
     * The background bitmap loader signals this condition when it finishes, and loadNativeBitmap
     * and releaseLoadedCacheOffUse wait on it.
     */
    private transient Lock mLoadingNativeBitmapLock = new ReentrantLock();
    private transient Condition mNativeBitmapLoadedCondition = mLoadingNativeBitmapLock.newCondition();
    private transient NativeBitmap mLoadedNativeBitmap;
    /**
     * Set only on devices with at least 3 GB of memory, and registered in TempBitmapStore under
     * the loaded native bitmap's hash code.
     */
    private Bitmap mFrontBitmap;
    private transient MTFaceData mLoadedFaceData = null;
    /**
     * Interpolation points computed from mLoadedFaceData and mLoadedNativeBitmap;
     * releaseLoadedCacheOffUse deliberately keeps them.
     */
    private transient InterPoint mLoadedFaceData_InterPoint = null;
    private transient volatile boolean isLoadingFaceDataBackground = false;
    private transient Lock mLoadingFaceDataLock = new ReentrantLock();
    private transient Condition mFaceDataLoadedCondition = mLoadingFaceDataLock.newCondition();

    private CacheIndex() {
    }

    /**
     * The loaded bitmap, face data and interpolation points are shared by reference, not
     * duplicated, so recycling through one index affects the other.
     */
    public static CacheIndex copy(CacheIndex index) {
        CacheIndex copy = new CacheIndex();

        copy.mCachePath = index.mCachePath;
        copy.mCachePathOfLinkedCacheIndex = index.mCachePathOfLinkedCacheIndex;
        copy.mExifComment = index.mExifComment;
        copy.mCached = index.mCached;
        copy.mCacheCorrupted = index.mCacheCorrupted;
        copy.mIsDelegated = index.mIsDelegated;
        copy.mProcessedStateFlag = index.mProcessedStateFlag;
        copy.mLastProcessStateFlag = index.mLastProcessStateFlag;
        copy.mExtraData = index.mExtraData;

        // The Bundle is replaced by a new one filled with putAll, so top-level keys can change
        // independently; setting the class loader on the source as well lets its parcelled values
        // be read with app classes when putAll unpacks it.
        if (index.mExtraData != null) {
            copy.mExtraData = new Bundle();
            copy.mExtraData.setClassLoader(CacheIndex.class.getClassLoader());
            index.mExtraData.setClassLoader(CacheIndex.class.getClassLoader());
            copy.mExtraData.putAll(index.mExtraData);
        }

        // The copy starts with no background load and gets its own locks from the field
        // initializers.
        copy.isLoadingNativeBitmapBackground = false;
        copy.mLoadedNativeBitmap = index.mLoadedNativeBitmap;

        copy.mLoadedFaceData = index.mLoadedFaceData;
        copy.mLoadedFaceData_InterPoint = index.mLoadedFaceData_InterPoint;

        return copy;
    }

    /**
     * mCached reflects whether the file already exists; if the check throws, it is logged and
     * mCached stays false.
     */
    public static CacheIndex create(String cachePath) {
        CacheIndex cache = new CacheIndex();
        cache.mCachePath = cachePath;
        cache.mIsDelegated = CacheIndex.isDelegated(cachePath);
        try {
            cache.mCached = new File(cachePath).exists();
        } catch (Throwable e) {
            Logger2.logException(TAG, e);
        }
        return cache;
    }

    /**
     * 建立一个转移使用的 {@link CacheIndex}
     */
    public static CacheIndex createDelegated(String cachePath) {
        // No file is checked or renamed here, so the new index is never marked cached.
        CacheIndex cache = new CacheIndex();
        cache.mCachePath = cachePath + SUFFIX_DELEGATED;
        cache.mIsDelegated = true;
        return cache;
    }

    /**
     * 返回一个当前最新的缓存的图片文件
     * @param dir 要查找的的缓存目录
     */
    @Nullable
    public static File findLatestCacheFileByTimeStamp(String dir) {
        // Picks the newest .ppm by the timestamp fields in its name, then drops it if it is more
        // than two hours old.
        File iamgeCache = null;
        try {
            File cacheDirFile = new File(dir);
            if (cacheDirFile.exists() && cacheDirFile.isDirectory()) {
                File[] listFiles = cacheDirFile.listFiles();
                String name;
                String[] cacheTimeStampStr;

                int hour, hourThen = 0;
                int minute, minuteThen = 0;
                float secondAndMills, secondAndMillsThen = 0;
                boolean needReplace;

                for (File file : listFiles) {
                    if (file != null) {
                        needReplace = false;
                        name = file.getName();
                        Logger2.debug(TAG, "## find cache file name: " + name);

                        // For a name such as cache_<yyyyMMddHH>_<mm>_<ss.SSS>_.ppm the split
                        // yields cache, the hour stamp, the minute, seconds with millis, and .ppm,
                        // so indexes 1 to 3 are read.
                        if (name.endsWith(CacheIndex.SUFFIX_IMAGE)) {
                            cacheTimeStampStr = name.split(CACHE_PATH_SPLIT);
                            hour = Integer.valueOf(cacheTimeStampStr[1]);
                            minute = Integer.valueOf(cacheTimeStampStr[2]);
                            secondAndMills = Float.valueOf(cacheTimeStampStr[3]);

                            // The first match is taken; a later file replaces it only if strictly
                            // newer by hour stamp, then minute, then seconds, so on a tie the
                            // earlier entry in listing order wins.
                            if (iamgeCache == null) {
                                needReplace = true;
                            } else if (hour > hourThen) {
                                needReplace = true;
                            } else if (hour == hourThen) {
                                if (minute > minuteThen) {
                                    needReplace = true;
                                } else if (minute == minuteThen) {
                                    if (secondAndMills > secondAndMillsThen) {
                                        needReplace = true;
                                    }
                                }
                            }

                            if (needReplace) {
                                iamgeCache = file;
                                hourThen = hour;
                                minuteThen = minute;
                                secondAndMillsThen = secondAndMills;
                            }
                        }
                    }
                }

                // The newest file is kept only if its yyyyMMddHH stamp is within 2 hours of the
                // current one.
                int hourCurrent = Integer.valueOf(HOUR_FORMAT.format(new Date()));
                // For example, a newest hour stamp three hours before the current one gives 3 h >
                // 2 h, so the result becomes null; one exactly two hours older is kept.
                if (iamgeCache != null && Math.abs(HOUR_FORMAT.parse(String.valueOf(hourCurrent)).getTime()
                        - HOUR_FORMAT.parse(String.valueOf(hourThen)).getTime()) > TimeUnit.HOURS.toMillis(2)) {
                    iamgeCache = null;
                }

                if (iamgeCache != null) {
                    Logger2.debug(TAG, "## find latest cache: " + iamgeCache.getPath());
                } else {
                    Logger2.error(TAG, "## Not find cache: ");
                }
            }
        } catch (Throwable e) {
            // A .ppm name with too few fields or a non-numeric field throws during the scan and
            // lands here, so the method returns null even if a valid file was seen earlier.
            Logger2.logException(TAG, e);
            iamgeCache = null;
        }
        return iamgeCache;
    }

    /**
     * 获取 某图片缓存文件对应的 {@link MTFaceData} 缓存的路径
     *
     * @param resolveLinkedCache 解析链接到缓存
     */
    private String getFaceDataCachePath(boolean resolveLinkedCache) {
        // With resolveLinkedCache true a linked path wins, which the readers use; writers and
        // discard pass false so they touch only this index's own file. For example x.ppm maps to
        // x.ppm.facedata.
        if (TextUtils.isEmpty(mCachePath) && TextUtils.isEmpty(mCachePathOfLinkedCacheIndex)) {
            return null;
        }

        if (!TextUtils.isEmpty(mCachePathOfLinkedCacheIndex) && resolveLinkedCache) {
            return mCachePathOfLinkedCacheIndex + SUFFIX_FACE_DATA;
        } else {
            return mCachePath + SUFFIX_FACE_DATA;
        }
    }

    /**
     * 返回一个与时间先关的专一无二的缓存路径
     */
    public static String getTimeBasedUniqueCachePath(String cacheDir) {
        // For directory d this gives d/cache_<yyyyMMddHH>_<mm>_<ss.SSS>_.ppm, the layout
        // findLatestCacheFileByTimeStamp parses back.
        String dateStamp = DATE_FORMAT.format(new Date());
        String uniqueCachePath = cacheDir + File.separator
                + PREFIX_TIME_BASED_STORAGE_PATH + CACHE_PATH_SPLIT + dateStamp + CACHE_PATH_SPLIT + CacheIndex.SUFFIX_IMAGE;
        return uniqueCachePath;
    }

    /**
     * For example, flags 0b01 after appending 0b10 become 0b11, and the last-state flag becomes
     * 0b10.
     */
    public void appendProcessedState(int state) {
        mProcessedStateFlag |= state;
        mLastProcessStateFlag = state;
    }

    /**
     * <p><u>功能性方法</u>，触发缓存</p>
     * <p>如果此之前已经缓存过的，这个方法对于同一张图片只会缓存一次</p>
     * @return 是否已经缓存过了
     */
    public boolean cache(NativeBitmap nativeBitmap) {
        // Returns false for an empty path; an index already cached returns true without writing
        // again; an invalid bitmap on an uncached index returns false.
        if (TextUtils.isEmpty(mCachePath)) {
            return false;
        }

        if (!mCached && BitmapUtil.isBitmapValid(nativeBitmap)) {
            // 使用 自身的缓存文件，解除链接
            mCachePathOfLinkedCacheIndex = null;

            // The parent directory is created first so image2cache can create the file.
            String parentDir = FileUtils.getParentPath(mCachePath);
            DirUtils.makeDirs(parentDir);

            try {
                boolean result = CacheUtil.image2cache(nativeBitmap, mCachePath);
                if (result) {
                    mCached = true;
                }
                return result;

            } catch (Exception e) {
                e.printStackTrace();
                Logger2.logException(TAG, e);
            }
        }
        return mCached;
    }

    /**
     * Face data is written whenever cache returns true, including when the image was already
     * cached, so each call overwrites the face-data file at this index's own path; a face-data
     * write failure does not change the result.
     */
    public boolean cacheWithFaceData(NativeBitmap nativeBitmap, MTFaceData faceData) {
        boolean cacheResult = cache(nativeBitmap);
        if (cacheResult) {
            String parentDir = FileUtils.getParentPath(mCachePath);
            DirUtils.makeDirs(parentDir);

            try {
                FaceDataSerializer.writeFaceData(faceData, getFaceDataCachePath(false));
            } catch (Exception e) {
                e.printStackTrace();
                Logger2.logException(TAG, e);
            }
        }
        return mCached;
    }

    /**
     * Copies only the image file from the other index's own path, not its linked path or face
     * data; if the copy throws, this index's flags are left unchanged.
     */
    public void copyCache(CacheIndex other) {
        if (other.isCached()) {
            File srcFile = new File(other.getCachePath());
            File dstFile = new File(mCachePath);

            try {
                FileUtils.copyFile(srcFile, dstFile);
            } catch (Exception e) {
                Logger2.logException(TAG, e);
                return;
            }

            this.mCached = true;
            this.mProcessedStateFlag = other.mProcessedStateFlag;
            this.mLastProcessStateFlag = other.mLastProcessStateFlag;
        }
    }

    /**
     * 复制额外配置数据，之前的将被抛弃
     */
    public void copyExtraData(Bundle data) {
        // A null argument is ignored and the previous Bundle kept; the new Bundle is a shallow
        // copy of the argument.
        if (data != null) {
            mExtraData = new Bundle(data);
        }
    }

    /**
     * 废弃缓存的 <p><u>功能性方法</u>，从文件系统中 {@link File#delete()}</p>
     */
    public void discard() {
        // Releasing first waits for any background load, so a load in progress cannot repopulate
        // fields after the files are gone. Only this index's own image and face-data files are
        // deleted, never a linked index's.
        try {
            releaseLoadedCacheOffUse();
            File dstFile = new File(mCachePath);
            if (dstFile.exists() && dstFile.isFile()) {
                dstFile.delete();
            }

            String faceDataCachePath = getFaceDataCachePath(false);
            if (!TextUtils.isEmpty(faceDataCachePath)) {
                dstFile = new File(faceDataCachePath);
                if (dstFile.exists() && dstFile.isFile()) {
                    dstFile.delete();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Logger2.logException(TAG, e);
        }

        // Runs even when deletion throws, so the index reports uncached regardless of what remains
        // on disk.
        mCached = false;
    }

    /**
     * 判定对象是否相同。<br/>
     * 比较逻辑：判定 {@link #mCachePath} 是否相同
     */
    @Override
    public boolean equals(Object o) {
        // An index with an empty or null path equals nothing, not even itself.
        return o instanceof CacheIndex
                && !TextUtils.isEmpty(mCachePath)
                && mCachePath.equals(((CacheIndex) o).mCachePath);
    }

    @Override
    public int hashCode() {
        return mCachePath != null ? mCachePath.hashCode() : 0;
    }

    public String getCachePath() {
        return mCachePath;
    }

    public String getExifComment() {
        return mExifComment;
    }

    public Bundle getExtraData() {
        return mExtraData;
    }

    public int getLastProcessStateFlag() {
        return mLastProcessStateFlag;
    }

    /**
     * Computed lazily and kept; it returns null while face data or a valid bitmap is missing. Call
     * this before loadFaceData and loadNativeBitmap, because those clear or recycle the preloaded
     * values it needs.
     */
    public InterPoint getLoadedFaceDataInterPoint() {
        if (mLoadedFaceData_InterPoint != null) {
            return mLoadedFaceData_InterPoint;
        }

        if (mLoadedFaceData == null || !BitmapUtil.isBitmapValid(mLoadedNativeBitmap)) {
            return mLoadedFaceData_InterPoint;
        }

        mLoadedFaceData_InterPoint = new InterPoint();
        mLoadedFaceData_InterPoint.run(mLoadedNativeBitmap, FaceUtil.toEffectFaceData(mLoadedFaceData));
        return mLoadedFaceData_InterPoint;
    }

    public int getProcessedState() {
        return mProcessedStateFlag;
    }

    public boolean hasLoadedNativeBitmap() {
        return BitmapUtil.isBitmapValid(mLoadedNativeBitmap);
    }

    /**
     * Every bit of state must be set: with flags 0b01, asking for 0b11 gives false; asking for 0
     * always gives true.
     */
    public boolean hasProcessedState(int state) {
        return (mProcessedStateFlag & state) == state;
    }

    public boolean isCacheCorrupted() {
        return mCacheCorrupted;
    }

    public boolean isCached() {
        return mCached;
    }

    public boolean isDelegated() {
        return mIsDelegated;
    }

    public boolean isLinked() {
        return !TextUtils.isEmpty(mCachePathOfLinkedCacheIndex);
    }

    /**
     * 链接一个缓存，内部保存的只是缓存的地址，本身不会复制文件<br/>
     * 本类会将 该 {@link #mCachePath} 使用链接路径替代<br/>
     *
     * @param linkedIndex 被链接用的 可生成缓存的Index(链接到的对象)
     */
    public void linkCache(CacheIndex linkedIndex) {
        // Nothing changes if the target is uncached; otherwise only its path and flags are
        // recorded, and later loads read the image and face data through that path.
        if (linkedIndex.isCached()) {
            mCachePathOfLinkedCacheIndex = linkedIndex.mCachePath;
            this.mCached = true;
            this.mProcessedStateFlag = linkedIndex.mProcessedStateFlag;
            this.mLastProcessStateFlag = linkedIndex.mLastProcessStateFlag;
        }
    }

    /**
     * 返回已经加载的 {@link MTFaceData} 原始引用的克隆对象
     * 如果自身没有缓存 {@link MTFaceData}，则尝试读取 {@link #getFaceDataCachePath(boolean)} 文件，返回加载的对象
     */
    public MTFaceData loadFaceData() {
        // While a background load runs, this blocks until face data is set or the load ends,
        // rechecking at least every TOLERANCE_MILLIS__LOAD_CACHE.
        if (isLoadingFaceDataBackground) {
            try {
                mLoadingFaceDataLock.lock();
                // If the background load ends with null data, a waiter woken by its signal may
                // still see the flag set and sleep again until the next timed wake.
                while (mLoadedFaceData == null && isLoadingFaceDataBackground) {
                    mFaceDataLoadedCondition.await(TOLERANCE_MILLIS__LOAD_CACHE, TimeUnit.MILLISECONDS);
                }
            } catch (InterruptedException e) {
                Logger2.logException(TAG, e);
            } finally {
                mLoadingFaceDataLock.unlock();
            }
        }

        if (mLoadedFaceData != null) {
            SystemClock.currentThreadTimeMillis();

            // 返回新的FaceData对象，避免load方法与内部变量生命周期相同
            MTFaceData copy = null;
            try {
                // If cloning throws, null is returned and the preloaded data is still cleared.
                copy = (MTFaceData) mLoadedFaceData.clone();
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
            // Clearing hands out the preloaded data once; the next call reads the face-data file
            // again.
            mLoadedFaceData = null;
            return copy;

        } else {

            return loadFaceDataImpl();
        }
    }

    public void loadFaceDataInBackground() {
        // Does nothing while a load is running or data is already set; the flag is raised before
        // submitting so callers start waiting from this point.
        if (isLoadingFaceDataBackground) {
            return;
        }

        if (mLoadedFaceData != null) {
            return;
        }

        isLoadingFaceDataBackground = true;

        BackgroundExecutor.execute(() -> {

            try {
                // 使用 getFaceDataCachePath(true) 而不是 FaceDataCachePath，
                // 以得到链接对象所在的FaceData对象
                mLoadedFaceData = loadFaceDataImpl();
            } catch (Exception e) {
                Logger2.logException(TAG, e);
            } finally {
                // Waiters are signalled under the lock, then the flag is cleared, so a waiter that
                // wakes on its timeout sees the load as finished.
                if (mLoadingFaceDataLock != null && mFaceDataLoadedCondition != null) {
                    mLoadingFaceDataLock.lock();
                    try {
                        mFaceDataLoadedCondition.signalAll();
                    } finally {
                        mLoadingFaceDataLock.unlock();
                    }
                }

                isLoadingFaceDataBackground = false;
            }

        });
    }

    /**
     * Reads from the linked path when one exists, and only if the index is cached and the file
     * exists; otherwise, or if reading fails, returns null. A successful read also fills the
     * interpolation points when a valid bitmap is loaded and none exist yet.
     */
    private MTFaceData loadFaceDataImpl() {
        String faceDataCachePath = getFaceDataCachePath(true);

        MTFaceData fd = null;
        try {
            if (TextUtils.isEmpty(faceDataCachePath)) {
                return fd;
            }
        } catch (Exception e) {
            Logger2.logException(TAG, e);
            return null;
        }

        try {
            File faceDataFileCache = new File(faceDataCachePath);

            if (faceDataFileCache.exists() && this.mCached) {
                try {
                    fd = FaceDataSerializer.readFaceData(faceDataCachePath);

                    // 初始化插值点
                    if (fd != null && mLoadedFaceData_InterPoint == null && BitmapUtil.isBitmapValid(mLoadedNativeBitmap)) {
                        mLoadedFaceData_InterPoint = new InterPoint();
                        mLoadedFaceData_InterPoint.run(mLoadedNativeBitmap, FaceUtil.toEffectFaceData(fd));
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    Logger2.logException(TAG, e);
                }
            }
        } catch (Exception e) {
            Logger2.logException(TAG, e);
        }

        return fd;
    }

    /**
     * 返回已经加载的图像原始引用的克隆对象
     * 如果自身没有缓存 {@link NativeBitmap}，则尝试读取文件，返回加载的对象
     */
    public NativeBitmap loadNativeBitmap() {
        // Waits like loadFaceData, but for a valid bitmap rather than non-null data.
        NativeBitmap dst = mLoadedNativeBitmap;
        if (isLoadingNativeBitmapBackground) {
            try {
                mLoadingNativeBitmapLock.lock();
                while (!BitmapUtil.isBitmapValid(mLoadedNativeBitmap) && isLoadingNativeBitmapBackground) {
                    mNativeBitmapLoadedCondition.await(TOLERANCE_MILLIS__LOAD_CACHE, TimeUnit.MILLISECONDS);
                }
                dst = mLoadedNativeBitmap;
            } catch (InterruptedException e) {
                Logger2.logException(TAG, e);
            } finally {
                mLoadingNativeBitmapLock.unlock();
            }
        }

        if (BitmapUtil.isBitmapValid(dst)) {
            // 返回新的图像引用，避免load方法与内部变量生命周期相同
            NativeBitmap copy = dst.copy();
            // On devices with at least 3072 MB of memory, the front Bitmap registered under the
            // preloaded bitmap's hash code is re-registered under the copy's hash code; this must
            // happen before the original is recycled.
            if (MemoryUtils.getTotalMemoryMb() >= 3 * 1024) {
                Bitmap topBitmap = TempBitmapStore.getInstance().takeBitmap(dst.hashCode());
                TempBitmapStore.getInstance().putBitmap(topBitmap, copy.hashCode());
            }
            // The preloaded bitmap is recycled so the returned copy is the only live image.
            dst.recycle();
            return copy;

        } else {
            return loadNativeBitmapImpl();
        }
    }

    /**
     * Prefers the linked path; returns null when not cached or when reading throws.
     */
    private NativeBitmap loadNativeBitmapImpl() {
        NativeBitmap dst = null;
        if (mCached) {
            try {
                String cachePath = TextUtils.isEmpty(mCachePathOfLinkedCacheIndex) ? mCachePath : mCachePathOfLinkedCacheIndex;

                dst = CacheUtil.cache2image(cachePath);
            } catch (Exception e) {
                e.printStackTrace();
                Logger2.logException(TAG, e);
            }
        }

        return dst;
    }

    public void loadNativeBitmapInBackground() {
        if (isLoadingNativeBitmapBackground) {
            return;
        }

        if (BitmapUtil.isBitmapValid(mLoadedNativeBitmap)) {
            return;
        }

        isLoadingNativeBitmapBackground = true;

        BackgroundExecutor.execute(() -> {
            try {
                // If the read returns null, the following getImage call throws, which the catch
                // logs; waiters are still released in finally.
                mLoadedNativeBitmap = loadNativeBitmapImpl();
                if (MemoryUtils.getTotalMemoryMb() >= 3 * 1024) {
                    mFrontBitmap = mLoadedNativeBitmap.getImage();
                    TempBitmapStore.getInstance().putBitmap(mFrontBitmap, mLoadedNativeBitmap.hashCode());
                }
            } catch (Exception e) {
                Logger2.logException(TAG, e);
            } finally {
                if (mLoadingNativeBitmapLock != null && mNativeBitmapLoadedCondition != null) {
                    mLoadingNativeBitmapLock.lock();
                    try {
                        mNativeBitmapLoadedCondition.signalAll();
                    } finally {
                        mLoadingNativeBitmapLock.unlock();
                    }
                }

                isLoadingNativeBitmapBackground = false;
            }

        });
    }

    public void markCacheCorrupted() {
        mCacheCorrupted = true;
    }

    public void moveCache(CacheIndex other) {
        if (other.isCached()) {
            File srcFile = new File(other.getCachePath());
            File dstFile = new File(mCachePath);

            // 父目录
            String parentDir = dstFile.getParent();
            DirUtils.makeDirs(parentDir);

            try {
                this.mCached = srcFile.renameTo(dstFile);
                if (this.mCached) {
                    this.mProcessedStateFlag = other.mProcessedStateFlag;
                    this.mLastProcessStateFlag = other.mLastProcessStateFlag;
                }
            } catch (Exception e) {
                Logger2.logException(TAG, e);
            }
        }
    }

    /**
     * 释放已经加载的缓存资源
     */
    public void releaseLoadedCacheOffUse() {
        // Waits for a pending bitmap load so the bitmap it produces is recycled here rather than
        // left set after release.
        if (isLoadingNativeBitmapBackground) {
            try {
                mLoadingNativeBitmapLock.lock();
                while (!BitmapUtil.isBitmapValid(mLoadedNativeBitmap) && isLoadingNativeBitmapBackground) {
                    mNativeBitmapLoadedCondition.await(TOLERANCE_MILLIS__LOAD_CACHE, TimeUnit.MILLISECONDS);
                }
            } catch (InterruptedException e) {
                Logger2.logException(TAG, e);
            } finally {
                mLoadingNativeBitmapLock.unlock();
            }
        }

        if (mLoadedNativeBitmap != null) {
            // The TempBitmapStore entry is removed by the hash code before recycling.
            TempBitmapStore.getInstance().removeBitmap(mLoadedNativeBitmap.hashCode());
        }

        BitmapUtil.recycleBitmap(mLoadedNativeBitmap);
        mLoadedNativeBitmap = null;
        mFrontBitmap = null;

        // Waits for pending face data in the same way, so it is cleared rather than set
        // afterwards.
        if (isLoadingFaceDataBackground) {
            try {
                mLoadingFaceDataLock.lock();
                while (mLoadedFaceData == null && isLoadingFaceDataBackground) {
                    mFaceDataLoadedCondition.await(TOLERANCE_MILLIS__LOAD_CACHE, TimeUnit.MILLISECONDS);
                }
            } catch (InterruptedException e) {
                Logger2.logException(TAG, e);
            } finally {
                mLoadingFaceDataLock.unlock();
            }
        }

        if (mLoadedFaceData != null) {
            mLoadedFaceData = null;
        }

        // 已加载的 人脸插值点 不需要释放
    }

    public CacheIndex setExifComment(String exifComment) {
        mExifComment = exifComment;
        return this;
    }

    /**
     * 设置自定义配置数据，将替换之前的数据
     */
    public void setExtraData(Bundle data) {
        mExtraData = data;
    }

    public void setLastProcessStateFlag(int state) {
        mLastProcessStateFlag = state;
    }

    /**
     * Ignored while a background face-data load runs or when faceData is null; a null interPoint
     * is stored as-is and can later be computed by getLoadedFaceDataInterPoint.
     */
    public CacheIndex setLoadedFaceData(MTFaceData faceData, InterPoint interPoint) {
        if (isLoadingFaceDataBackground) {
            return this;
        }

        if (faceData == null) {
            return this;
        }

        mLoadedFaceData = faceData;
        mLoadedFaceData_InterPoint = interPoint;

        return this;
    }

    /**
     * Ignored while a background bitmap load runs or when the bitmap is invalid, so a loader
     * result cannot be overwritten mid-load.
     */
    public CacheIndex setLoadedNativeBitmap(NativeBitmap nativeBitmap) {
        if (isLoadingNativeBitmapBackground) {
            return this;
        }

        if (!BitmapUtil.isBitmapValid(nativeBitmap)) {
            return this;
        }

        mLoadedNativeBitmap = nativeBitmap;
        return this;
    }

    public void setProcessedStateFlag(int state) {
        mProcessedStateFlag = state;
    }

    /**
     * 将本类实例转换为“转移”用的{@link CacheIndex}
     * <p>功能性方法 {@link File#renameTo(File)}</p>
     */
    public void turnToDelegated() {
        // Renames x.ppm on disk to x.ppm.delegated; if the rename fails nothing changes, and if
        // the file is absent only the path is changed. mCached is left as it was.
        if (mIsDelegated) {
            return;
        }

        if (!TextUtils.isEmpty(mCachePath)) {
            String newPath = mCachePath + SUFFIX_DELEGATED;

            File srcFile = new File(mCachePath);
            if (srcFile.exists()) {
                File dstFile = new File(newPath);
                if (srcFile.renameTo(dstFile)) {
                    mCachePath = newPath;
                    mIsDelegated = true;
                }
            } else {
                mCachePath = newPath;
                mIsDelegated = true;
            }
        }
    }

    /**
     * 判定字符串是否是 "转移" 文件的路径
     */
    public static boolean isDelegated(String path) {
        return !TextUtils.isEmpty(path) && path.contains(SUFFIX_DELEGATED);
    }

    /**
     * Transient fields take their initializers here, so a parceled index gets fresh locks and no
     * loaded data.
     */
    protected CacheIndex(Parcel in) {
        mCachePath = in.readString();
        mCachePathOfLinkedCacheIndex = in.readString();
        mExifComment = in.readString();
        mCached = in.readByte() != 0;
        mCacheCorrupted = in.readByte() != 0;
        mIsDelegated = in.readByte() != 0;
        mProcessedStateFlag = in.readInt();
        mLastProcessStateFlag = in.readInt();
        mExtraData = in.readBundle(CacheIndex.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mCachePath);
        dest.writeString(mCachePathOfLinkedCacheIndex);
        dest.writeString(mExifComment);
        dest.writeByte((byte) (mCached ? 1 : 0));
        dest.writeByte((byte) (mCacheCorrupted ? 1 : 0));
        dest.writeByte((byte) (mIsDelegated ? 1 : 0));
        dest.writeInt(mProcessedStateFlag);
        dest.writeInt(mLastProcessStateFlag);
        // Written last to match the read order in the Parcel constructor.
        dest.writeBundle(mExtraData);
    }
}
