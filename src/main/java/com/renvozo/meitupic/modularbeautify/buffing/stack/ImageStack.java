/*
 * Keeps a bounded history of image states as cache files named by position number, so that an
 * editor can step back. pushCacheImage moves the position forward and deletes the oldest kept
 * files once the mMaxStateCount window is passed. It then writes the real and scaled bitmaps for
 * the new position. undo moves the position back and reads that position's files into the given
 * bitmaps. Without initStackData, getCacheDir falls back to the app cache root.
 */
package com.renvozo.meitupic.modularbeautify.buffing.stack;

import android.text.TextUtils;

import com.renvozo.core.types.NativeBitmap;
import com.renvozo.core.util.CacheUtil;
import com.renvozo.library.application.BaseApplication;

import java.io.File;
import java.io.Serializable;

import files.FileUtils;
import storage.StorageUtil;

public class ImageStack implements Serializable {
	private static final String TAG = ImageStack.class.getName();
	private static final String REAL_SUFFIX = "_real.jpg";
	private static final String SHOW_SUFFIX = "_show.jpg";

	//Max state count of stack.//
	private int mMaxStateCount = 10;
	//state count of stack.//
	private int mStateCount = 0;
	/*
	 * Absolute position of current state.
	 * This field is not cleared when open a new pic.
	 */
	private int mStatePosition = 0;

	//Max begin position of undo list.//
	private int mMaxBeginPosition = 0;

	/**
	 * Directory for this stack's files, held without a trailing separator; getCacheDir appends
	 * one.
	 */
	private String mCacheDir = null;

	/**
	 * Undo is allowed only while the position is above the oldest state still on disk.
	 */
	public boolean canUndo() {
		return (mStatePosition > mMaxBeginPosition && mStatePosition > 0);
	}

	private String getCacheDir() {
		if (mCacheDir == null) {
			mCacheDir = StorageUtil.getAppCacheDir(BaseApplication.getApplication());
			FileUtils.createDir(mCacheDir);
		}
		return mCacheDir + File.separatorChar;
	}

	/*
	 * Get the current position of stack.
	 */
	public int getCurrentStatePosition() {
		return this.mStatePosition;
	}

	public NativeBitmap getCurrentRealCacheImage() {
		final String path = getRealCachePath();
		return CacheUtil.cache2image(path);
	}

	/**
	 * 返回缩放图的缓存路径。
	 */
	private String getShowCachePath() {
		return getCacheDir() + mStatePosition + SHOW_SUFFIX;
	}

	/**
	 * 返回真实图的缓存路径。
	 */
	public String getRealCachePath() {
		return getCacheDir() + mStatePosition + REAL_SUFFIX;
	}

	/**
	 * An empty path is replaced by the temp subfolder. maxStatePosition sets how many states are
	 * kept before old files are deleted.
	 */
	public void initStackData(String path, int maxStatePosition) {
		this.mMaxStateCount = maxStatePosition;
		final String defaultPath = "temp";
		if (TextUtils.isEmpty(path)) {
			path = defaultPath;
		}

		mCacheDir = StorageUtil.getAppCacheDir(BaseApplication.getApplication()) + File.separator + path;
		FileUtils.createDir(mCacheDir);
	}

	public boolean pushCacheImage(NativeBitmap bitmap, NativeBitmap scaleBitmap) {
		if (bitmap == null && scaleBitmap == null) {
			return false;
		}

		// mStateCount is never decremented by undo. The kept window therefore follows the current
		// position, not the total number of pushes.
		++this.mStateCount;
		this.mStatePosition++;
		// Lowest position still kept. With a limit of 10, the first push gives max(1-10,1)=1,
		// which deletes position 0's files and sets the begin to 1. The 11th push gives 1 again,
		// and the 12th gives 2 and deletes position 1's files.
		final int position = Math.max(this.mStatePosition - this.mMaxStateCount, 1);
		if (position > this.mMaxBeginPosition) {
			FileUtils.deleteFile(getRealCachePath(this.mMaxBeginPosition));
			FileUtils.deleteFile(getShowCachePath(this.mMaxBeginPosition));
			this.mMaxBeginPosition = position;
		}

		boolean realResult = true;
		boolean scaleResult = true;

		if (bitmap != null) {
			realResult = CacheUtil.image2cache(bitmap, this.getRealCachePath());
		}

		if (scaleBitmap != null) {
			scaleResult = CacheUtil.image2cache(scaleBitmap, this.getShowCachePath());
		}

		// Either bitmap may be null, and a missing one counts as success, so only a failed write
		// returns false.
		return (realResult && scaleResult);
	}

	public boolean undo() {
		if (canUndo()) {
			this.mStatePosition--;
			return true;
		}
		return false;
	}

	private String getShowCachePath(int position) {
		return getCacheDir() + position + SHOW_SUFFIX;
	}

	public String getRealCachePath(int position) {
		return getCacheDir() + position + REAL_SUFFIX;
	}

	/**
	 * Steps back one position and restores from that position's files. If either read fails, the
	 * position is put back and false is returned. This overload does not check canUndo, so callers
	 * check it first.
	 */
	public boolean undo(NativeBitmap bitmap, NativeBitmap scaleBitmap) {
		if (bitmap == null && scaleBitmap == null) {
			return false;
		}
		this.mStatePosition--;
		boolean realResult = true;
		boolean scaleResult = true;

		if (bitmap != null) {
			realResult = CacheUtil.cache2image(getRealCachePath(), bitmap);
		}

		if (scaleBitmap != null) {
			scaleResult = CacheUtil.cache2image(getShowCachePath(), scaleBitmap);
		}

		if (!realResult || !scaleResult) {
			this.mStatePosition++;
			return false;
		}

		return true;
	}
}
