/*
 * Runs a MakeupRender off screen on a dedicated GLThread and exposes its operations. Most public
 * methods forward to the renderer only when one is set. Methods that queue work with a
 * RenderComplete callback then call requestRender, which wakes the thread so that it calls
 * renderer.update. On its first loop pass the thread creates the EGL context at the surface size
 * and calls onSurfaceCreated and onSurfaceChanged. After that it sleeps until a render or stop
 * request arrives. onDestroy blocks until the thread has terminated EGL and left its loop, and a
 * renderer can be set only once per instance.
 */
package com.renvozo.makeup.core;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.SparseArray;

import com.renvozo.core.types.NativeBitmap;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class MakeupSurface {
	/**
	 * Used by the no-argument constructor; the thread passes the size to createEGLContext and
	 * onSurfaceChanged.
	 */
	private static int DEFAULT_SURFACE_WIDTH = 720;
	private static int DEFAULT_SURFACE_HEIGHT = 1280;
	private int surfaceWidth = DEFAULT_SURFACE_WIDTH;
	private int surfaceHeight = DEFAULT_SURFACE_HEIGHT;

	private MakeupRender mRenderer;
	private GLThread mGLThread;

	/**
	 * Codes forwarded as they stand to MakeupRender.setLanguage.
	 */
	public static final int MK_LANGUAGE_ZH = 0;
	public static final int MK_LANGUAGE_TW = 1;
	public static final int MK_LANGUAGE_EN = 2;

	/**
	 * Part codes run from 1 to 5; FEATURE_TYPE_SUM is one past the last code.
	 */
	public static final int FEATURE_TYPE_EYEBLOW    =   1;
	public static final int FEATURE_TYPE_EYE        =   2;
	public static final int FEATURE_TYPE_CHEEK      =   3;
	public static final int FEATURE_TYPE_MOUTH      =   4;
	public static final int FEATURE_TYPE_EYE_NOPUPI =   5;
	public static final int FEATURE_TYPE_SUM = 6;

	/**
	 * Starts the GL thread at once, so the EGL context gets the default 720x1280 size.
	 */
	public MakeupSurface() {
		mRenderer = new MakeupRender();
		setGLRenderer(mRenderer);
	}

	/**
	 * 不创建渲染器，需另行调用 setGLRenderer。
	 *
	 * @param surfaceWidth
	 *            自定义Surface 宽度
	 * @param surfaceHeight
	 *            自定义Surface 高度
	 */
	public MakeupSurface(int surfaceWidth, int surfaceHeight) {
		// The size must be stored before setGLRenderer starts the thread, because the thread reads
		// it only on its first pass; until then, methods that check mRenderer do nothing.
		this.surfaceWidth = surfaceWidth;
		this.surfaceHeight = surfaceHeight;
	}

	/**
	 * The thread holds only this weak reference, so it does not keep the surface reachable between
	 * render passes.
	 */
	private final WeakReference<MakeupSurface> mThisWeakRef = new WeakReference<MakeupSurface>(
			this);

	/**
	 * Allows one GLThread per instance; a second setGLRenderer call throws here.
	 */
	private void checkRenderThreadState() {
		if (mGLThread != null) {
			throw new IllegalStateException(
					"setRenderer has already been called for this instance.");
		}
	}

	/**
	 * Both checks run before any field changes, so a rejected call leaves the instance untouched;
	 * the thread starts last, and Thread.start makes the assigned mRenderer visible to it.
	 */
	public void setGLRenderer(MakeupRender renderer) {
		checkRenderThreadState();
		if (renderer == null) {
			throw new IllegalArgumentException(
					"setRenderer: renderer can not be null!!!");
		}
		mRenderer = renderer;
		mGLThread = new GLThread(mThisWeakRef);

		mGLThread.start();
	}

	public void setLocalWater(String text, RectF position) {
		if (mRenderer != null) {
			mRenderer.setLocalWater(text, position);
		}
	}

	public void setLanguage(int language) {
		if (mRenderer != null) {
			mRenderer.setLanguage(language);
		}
	}

	/**
	 * The renderer only records the work here; requestRender wakes the GL thread, which performs
	 * it in update.
	 */
	public void loadImage(NativeBitmap bitmap, NativeBitmap origin_bitmap,
			MakeupSetting mesetting, MakeupRender.RenderComplete callback) {
		if (mRenderer != null) {
			mRenderer.loadImage(bitmap, origin_bitmap, mesetting, callback);
			requestRender();
		}
	}

	public void onPartFeatureChanged(int partType, boolean isNone, int pos) {
		if (mRenderer != null) {
			mRenderer.onPartFeatureChanged(partType, isNone, pos);
		}
	}

	/**
	 * Takes a map of per-part hide flags instead of the single part and flag used by the overload
	 * above.
	 */
	public void onPartFeatureChanged(SparseArray<Boolean> hide, int pos) {
		if (mRenderer != null) {
			mRenderer.onPartFeatureChanged(hide, pos);
		}
	}

	public void setHairBodySkinMask(NativeBitmap szPhoto) {
		if (mRenderer != null) {
			mRenderer.setHairBodySkinMask(szPhoto);
		}
	}

	/**
	 * Returns false when no renderer is set.
	 */
	public boolean IsCurrentPartMakeUp(int[] hide, int pos) {
		if (mRenderer != null) {
			return mRenderer.IsCurrentPartMakeUp(hide, pos);
		} else {
			return false;
		}
	}

	public void renderEraserMaskMix(
			final Bitmap bitmap,
			MakeupRender.RenderComplete l) {
		if (mRenderer != null) {
			mRenderer.renderEraserMaskMix(bitmap, l);
			requestRender();
		}
	}

	public void setOnGLRunListener(MakeupRender.OnGLRunListener l) {
		if (mRenderer != null) {
			mRenderer.setOnGLRunListener(l);
		}
	}

	public void setWaterMark(boolean show, MakeupRender.RenderComplete l) {
		if (mRenderer != null) {
			mRenderer.renderWaterMark(show, l);
			requestRender();
		}
	}

	public void setNeedSharpMask(boolean needSharpMask) {
		if (mRenderer != null) {
			mRenderer.setNeedSharpMask(needSharpMask);
		}
	}

	public void setHairMaskFile(String szMaskFile) {
		if (mRenderer != null) {
			mRenderer.setHairMaskFile(szMaskFile);
		}
	}

	public void setHairMask(Bitmap szMaskFile) {
		if (mRenderer != null) {
			mRenderer.setHairMask(szMaskFile);
		}
	}

	/**
	 * Uses 1 for both eye arguments; null points return false without reaching the renderer, and
	 * unlike most methods here there is no mRenderer check.
	 */
	public boolean setFaceEyePlist4(HashMap<String, PointF> points, int faceid) {
		if (points == null) {
			return false;
		}
		return mRenderer.setFaceEyePlist4(points, faceid, 1, 1);
	}

	public HashMap<String, PointF> getFaceEyePlist4(int faceid) {
		HashMap<String, PointF> map = mRenderer.getFaceEyePlist4(faceid, 1, 1);
		if (map == null) {
			return null;
		}
		return map;
	}

	public boolean setFaceEyePlist4(HashMap<String, PointF> points, int faceid,
			int eyeLeft, int eyeRight) {
		if (points == null) {
			return false;
		}
		return mRenderer.setFaceEyePlist4(points, faceid, eyeLeft, eyeRight);
	}

	public HashMap<String, PointF> getFaceEyePlist4(int faceid, int eyeLeft,
			int eyeRight) {
		HashMap<String, PointF> map = mRenderer.getFaceEyePlist4(faceid,
				eyeLeft, eyeRight);
		if (map == null) {
			return null;
		}
		return map;
	}

	/**
	 * With no renderer the caller gets {0, 0}.
	 */
	public float[] getFaceDecoratePoint(int faceID, boolean isHead) {
		float mFaceDecoratePoint[] = { 0, 0 };
		if (mRenderer != null) {
			mFaceDecoratePoint = mRenderer.getFaceDecoratePoint(faceID, isHead);
		}
		return mFaceDecoratePoint;
	}

	public void setFaceDecoratePoint(float[] point, int faceid) {
		if (mRenderer != null) {
			mRenderer.setFaceDecoratePoint(point, faceid);
		}
	}

	// 大头贴方向旋转度
	public void setFaceDecorateDegree(float deltaDegree, int faceid) {
		if (mRenderer != null) {
			mRenderer.setFaceDecorateDegree(deltaDegree, faceid);
		}
	}

	public void onSetFocusValue(float[] focus) {
		if (mRenderer != null) {
			mRenderer.setFocusValue(focus);
		}
	}

	public NativeBitmap autoSkinBeautyProcessor(NativeBitmap mbitmap,
			MakeupSetting mesetting) {
		if (mRenderer != null) {
			return mRenderer.autoSkinBeautyProcessor(mbitmap, mesetting);
		}
		return null;
	}

	public boolean initFaceData(NativeBitmap mbitmap,
			MakeupFaceData originFaceData) {
		if (mRenderer != null) {
			return mRenderer.initFaceData(mbitmap, originFaceData);
		}
		return false;
	}

	public boolean setFaceData(MakeupFaceData fd, int eyesId) {
		if (mRenderer != null) {
			return mRenderer.setFaceData(fd, eyesId);
		}
		return false;
	}

	public void getResultBitmap(MakeupRender.RenderComplete callback) {
		if (mRenderer != null) {
			mRenderer.getResultBitmap(callback);
			requestRender();
		}
	}

    public void getFundationBitmap(MakeupRender.RenderComplete callback) {
        if (mRenderer != null) {
            mRenderer.getFundationBitmap(callback);
            requestRender();
        }
    }

	/**
	 * Returns 0 when no renderer is set, and so does getSuggestBeautyLevel.
	 */
	public int getResultBeautyAlpha(float alpha, MakingUpeffect effect) {
		int res = 0;
		if(mRenderer != null) {
			res = mRenderer.getResultBeautyAlpha(alpha, effect);
		}
		return res;
	}

	public int getSuggestBeautyLevel() {
		int res = 0;
		if (mRenderer != null) {
			res = mRenderer.getSuggestBeautyLevel();
		}
		return res;
	}

	public void updateMuEffect(MakeupRender.RenderComplete callback) {
		if (mRenderer != null) {
			mRenderer.updateMuEffect(callback);
			requestRender();
		}
	}

	public void setMuEffect(MakingUpeffect effect, int faceIndex) {
		if (mRenderer != null) {
			mRenderer.setMuEffect(effect, faceIndex);
		}
	}

	public void setMuEffectAlpha(float alpha, int type) {
		if (mRenderer != null) {
			mRenderer.setMuEffectAlpha(alpha, type);
		}
	}

	public void onChangeFocus(boolean isfocus) {
		if (mRenderer != null) {
			mRenderer.changeFocusOperation(isfocus);
		}
	}

	public void setLutNumber(int pos) {
		if (mRenderer != null) {
			mRenderer.setLutNumber(pos);
		}
	}

	/**
	 * Several calls made before the thread wakes collapse into one update, because they only set
	 * the same flag.
	 */
	public void requestRender() {
		mGLThread.requestRender();
	}

	/**
	 * Blocks the caller until the GL thread has called terminateEGL and acknowledged the stop.
	 */
	public void onDestroy() {
		if (mGLThread != null) {
			mGLThread.stopGL();
		}
	}

	/**
	 * Waits on _lock for render requests and uses _stopGLLock for a stop handshake with stopGL.
	 */
	static class GLThread extends Thread {
		/**
		 * Guarded by _lock; set by requestRender and cleared by the thread after update.
		 */
		private boolean mRequestRender = false;
		private WeakReference<MakeupSurface> mGLSurfaceWeakRef;
		private MakeupSurface m_makeupSurface = null;
		private Object _lock = new Object();

		private Object _stopGLLock = new Object();

		/**
		 * stopGL sets this to true under both locks; the thread resets it to false under
		 * _stopGLLock as its acknowledgment.
		 */
		private boolean exit = false;

		public GLThread(WeakReference<MakeupSurface> mGLSurfaceWeakRef) {
			this.mGLSurfaceWeakRef = mGLSurfaceWeakRef;
		}

		@Override
		public void run() {
			setName("GLThread " + getId());
			try {
				guardedRun();
			} catch (InterruptedException e) {
				// fall thru and exit normally
			} finally {
				// Restores the interrupt status on exit, including after InterruptedException has
				// cleared it.
				currentThread().interrupt();
			}
		}

		private void guardedRun() throws InterruptedException {
			// Setup happens on the first pass only; if the surface was already collected by then,
			// the setup is skipped for good.
			boolean needStart = true;
			while (true) {

				m_makeupSurface = mGLSurfaceWeakRef.get();

				if (needStart) {
					needStart = false;
					if (null != m_makeupSurface) {
						if (m_makeupSurface.mRenderer != null) {
							// The context is created before the two lifecycle calls, which receive
							// null for their object arguments.
							m_makeupSurface.mRenderer.createEGLContext(m_makeupSurface.surfaceWidth, m_makeupSurface.surfaceHeight);
							m_makeupSurface.mRenderer.onSurfaceCreated(null,
									null);
							m_makeupSurface.mRenderer.onSurfaceChanged(null,
									m_makeupSurface.surfaceWidth,
									m_makeupSurface.surfaceHeight);
						}
					}
				}

				// 退出
				if (exit) {
					// EGL is torn down on this thread, the same thread that created the context.
					if (null != m_makeupSurface && m_makeupSurface.mRenderer != null) {
						m_makeupSurface.mRenderer.terminateEGL();
					}
					synchronized (_stopGLLock) {
						// Resetting the flag ends stopGL's wait loop, and notify wakes it.
						exit = false; // 退出
						_stopGLLock.notify();
					}
					return;
				}

				// 绘制
				synchronized (_lock) {
					// requestRender blocks while update runs because this thread holds _lock, so a
					// request made during an update is kept for the next pass.
					if (mRequestRender) {
						if (null != m_makeupSurface) {
							if (m_makeupSurface.mRenderer != null) {
								m_makeupSurface.mRenderer.update();
							}
						}
						mRequestRender = false;
					}
					// Drops the strong reference before sleeping, so the surface can be collected
					// while the thread waits.
					m_makeupSurface = null;
					// stopGL may have set exit and notified since the check above; waiting then
					// would never wake, so the thread loops straight to the exit branch.
					if (!exit) {
						// A spurious wakeup only causes another pass with nothing to render.
						_lock.wait();
					}
				}
			}
		}

		public void requestRender() {
			synchronized (_lock) {
				mRequestRender = true;
				_lock.notify();
			}
		}

		/**
		 * Locks are taken as _stopGLLock then _lock, and the thread takes _stopGLLock only while
		 * it does not hold _lock, so they cannot deadlock; an interrupt is printed and the wait
		 * goes on.
		 */
		public void stopGL() {
			synchronized (_stopGLLock) {
				synchronized (_lock) {
					exit = true; // 触发退出
					_lock.notify();
				}
				while (exit) {
					try {
						_stopGLLock.wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

}
