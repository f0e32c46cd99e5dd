/*
 * Tracks one undo history that mixes two kinds of steps: native steps saved as cached images in an
 * ImageStack, and OpenGL steps recorded in an FboStack set through setOpenGLStack. mStepQueue
 * holds one flag per step, true for OpenGL, which isLastStepOpenGL reads to choose the undo. The
 * constructor pushes the first image, so position 1 is the original and can never be undone.
 */
package com.renvozo.meitupic.modularbeautify.buffing.stack;

import com.renvozo.core.types.NativeBitmap;
import com.renvozo.library.opengl.stack.FboStack;
import com.renvozo.library.opengl.tune.AbsBaseScrawlGroup;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * MixImageStack:用于保存图像操作步骤的栈。
 * 会记录每一步操作使用的是哪个模块的Stack。
 */

public class MixImageStack implements Serializable {
	public static final int MAX_STEPS = 5;
	/**
	 * Static, so setMaxSteps on any instance changes every instance and later constructors.
	 * An instance never allows more steps than its image stack was built with.
	 */
	public static int mMaxSteps = MAX_STEPS;
	private int mImageStackMaxSteps;
	private FboStack mFboStack;
	private List<Boolean> mStepQueue = new ArrayList<>();

	private ImageStack mImageStack;

	private int mStatePosition = 0;
	private int mBeginPosition = 0;

	public MixImageStack(NativeBitmap nativeBitmap) {
		mImageStack = new ImageStack();
		mImageStackMaxSteps = mMaxSteps;
		mImageStack.initStackData(".OpenGL", mImageStackMaxSteps);
		addNativeStep(nativeBitmap);
	}

	/**
	 * 添加一步NativeStack操作。
	 * 如果是添加的第一步操作，一定要加入原图。后续操作普通调用即可。
	 */
	public void addNativeStep(NativeBitmap nativeBitmap) {
		++mStatePosition;

		// Only the smaller of the two limits can be undone. With 5 steps, after the 7th step the
		// begin is max(7-5,1)=2 and undoSize returns 5.
		final int beginIndex = Math.max(mStatePosition - Math.min(mMaxSteps, mImageStackMaxSteps), 1);
		if (beginIndex > mBeginPosition) {
			mBeginPosition = beginIndex;
		}

		mImageStack.pushCacheImage(nativeBitmap, null); // 会把原图存起来（第一次）

		mStepQueue.add(false);
	}

	/**
	 * 添加一步OpenGL操作。
	 */
	public void addOpenGLStep(AbsBaseScrawlGroup.ScrawlMode scrawlMode) {
		++mStatePosition;

		final int beginIndex = Math.max(mStatePosition - Math.min(mMaxSteps, mImageStackMaxSteps), 1);
		if (beginIndex > mBeginPosition) {
			mBeginPosition = beginIndex;
		}

		// setOpenGLStack must be called before the first OpenGL step or OpenGL undo.
		mFboStack.addSteps(scrawlMode);

		mStepQueue.add(true);
	}

	public boolean canUndo() {
		return mStatePosition > mBeginPosition;
	}

	public NativeBitmap getLastNativeBitmap() {
		return mImageStack.getCurrentRealCacheImage();
	}

	/**
	 * 当前栈顶为最原始一步操作
	 */
	public boolean isCurrentStepOri() {
		return mStatePosition == 1;
	}

	/**
	 * 当前栈顶为OpenGL操作
	 */
	public boolean isLastStepOpenGL() {
		// Index mStatePosition-1 holds the flag of the current top step, because each add appends
		// one entry and each undo removes the top one.
		if (!mStepQueue.isEmpty() && mStatePosition <= mStepQueue.size()) {
			return mStepQueue.get(mStatePosition - 1);
		}
		return false;
	}

	/**
	 * 当 native 栈为原位置
	 */
	public boolean isNativeStackOri() {
		return mImageStack.getCurrentStatePosition() == 1;
	}

	/**
	 * 使用NativeStack进行Undo操作
	 * 只用到了Real Cache。
	 *
	 * @param destBitmap 需要恢复的NativeBitmap
	 * @return 是否undo成功
	 */
	public boolean nativeUndo(NativeBitmap destBitmap) {
		if (mImageStack.canUndo() && mImageStack.undo(destBitmap, null)) {
			// The queue entry is removed only after the image stack has restored the bitmap, which
			// keeps the queue length equal to mStatePosition.
			mStepQueue.remove(mStatePosition - 1);
			--mStatePosition;
			return true;
		}
		return false;
	}

	/**
	 * 使用FboStack进行undo操作
	 */
	public void openGLUndo() {
		if (mFboStack.canUndo() && mFboStack.undo()) {
			mStepQueue.remove(mStatePosition - 1);
			--mStatePosition;
		}
	}

	public void setMaxSteps(int maxSteps) {
		mMaxSteps = maxSteps;
	}

	public void setOpenGLStack(FboStack fboStack) {
		mFboStack = fboStack;
	}

	public int undoSize() {
		return mStatePosition - mBeginPosition;
	}
}
