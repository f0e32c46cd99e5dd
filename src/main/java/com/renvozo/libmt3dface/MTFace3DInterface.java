/*
 * Wraps a native 3D face reconstruction object held as a long handle. Loading the class tries to
 * load the JNI library, the constructor creates the native object, and loadModelFromFile hands it
 * model file paths. fillFADataByFrame passes per-frame face info with texture ids, and
 * get3DReconstructData copies results into a freshly built container. The other getters return
 * long values from the native object. Every method checks the handle first, and with a zero handle
 * it returns false, 0 or an unfilled container without touching native code.
 */
package com.renvozo.libmt3dface;

import android.content.Context;
import android.util.Log;

import com.renvozo.core.MteApplication;
import com.renvozo.libmt3dface.data.MTFace3DFitParam;
import com.renvozo.libmt3dface.data.MTFace3DLandmarkInfo;
import com.renvozo.libmt3dface.data.MTFace3DMesh;
import com.renvozo.libmt3dface.data.MTFace3DPosture;
import com.renvozo.libmt3dface.data.MTFace3DReconstructData;
import com.renvozo.libmt3dface.data.MTFaceInfo;

import loader.NativeLibraryLoader;

public class MTFace3DInterface {
	private static final String TAG = "MTFace3DInterface";

	/**
	 * Zero means no native object, either because nativeCreate failed to link or because release
	 * already ran.
	 */
	private long nativeHandle = 0;

	static {
		// A load failure is only logged, so the class still initializes and the failure shows up
		// later as an UnsatisfiedLinkError in the constructor.
		loadLibrary();
	}

	static void loadLibrary() {
		try {
			NativeLibraryLoader.getInstance().loadLibrary(MteApplication.getInstance().getContext(), "MT3DFaceJNI");
		} catch (Throwable e) {
			Log.w(TAG, "Load error : " + e);
		}
	}

	public MTFace3DInterface(Context context) {
		try {
			nativeHandle = nativeCreate(context);
		} catch (UnsatisfiedLinkError e) {
			// The handle stays 0, so this instance stays inert even if the retried load succeeds.
			loadLibrary();
			e.printStackTrace();
		}
	}

	public boolean loadModelFromFile(String faceTrackerPath, String parameterPath, String extraEyeBrowPath, String meshCoeffsPath, String meanFacePath) {
		// A false result covers both a missing handle and a failed native load, so callers cannot
		// tell them apart.
		return nativeHandle != 0 ? nativeLoadModelFromFile(nativeHandle, faceTrackerPath, parameterPath, extraEyeBrowPath, meshCoeffsPath, meanFacePath) : false;
	}

	public boolean fillFADataByFrame(MTFaceInfo[] faces, int textureId, int maskId, boolean clearFlag) {
		// The texture and mask ids are passed through unchanged, and clearFlag is forwarded as
		// given.
		return nativeHandle != 0 ? nativeFillFADataByFrame(nativeHandle, faces, textureId, maskId, clearFlag) : false;
	}

	public MTFace3DReconstructData get3DReconstructData(int nExpOrder, int nShpOrder, int flags, long meanFace, boolean upDate, boolean checkNum) {
		MTFace3DReconstructData data = new MTFace3DReconstructData();
		// All four parts are allocated before the native call so native code can fill them in
		// place, and a caller with no handle still gets non-null parts holding default values.
		data.Mesh3D = new MTFace3DMesh();
		data.Posture = new MTFace3DPosture();
		data.FitParam = new MTFace3DFitParam();
		data.LandMarkInfo = new MTFace3DLandmarkInfo();
		if (nativeHandle != 0) {
			nativeGet3DRecontrctData(nativeHandle, nExpOrder, nShpOrder, flags, meanFace, upDate, checkNum, data);
		}
		return data;
	}

	public long getMeanFace() {
		// Returns 0 when there is no native object, so a 0 result can also mean the handle is
		// gone.
		return nativeHandle != 0 ? nativeGetMeanFace(nativeHandle) : 0;
	}

	public long getNeuFace(int index) {
		return nativeHandle != 0 ? nativeGetNeuFace(nativeHandle, index) : 0;
	}

	public long getPerspectMVP(int faceFlag, float nearPlane, int textureId) {
		// Returns 0 when the handle is zero, whatever the face flag, near plane and texture id
		// are.
		return nativeHandle != 0 ? nativeGetPerspectMVP(nativeHandle, faceFlag, nearPlane, textureId) : 0;
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		try {
			// Acts as a fallback release; since release zeroes the handle, an earlier explicit
			// release makes this a no-op.
			release();
		} catch (Throwable e) {
			Log.e(TAG, e.getMessage());
		}
	}

	public void release() {
		if (nativeHandle != 0) {
			nativeRelease(nativeHandle);
			// Zeroing after the free stops a later call from freeing the same object twice.
			nativeHandle = 0;
		}
	}

	private native long nativeCreate(Context context);

	private native boolean nativeLoadModelFromFile(long pMT3DFaceInterface, String faceTrackerPath, String parameterPath, String extraEyeBrowPath, String meshCoeffsPath, String meanFacePath);

	private native boolean nativeLoadModelFromBytes(long pMT3DFaceInterface, byte[] faceTracker, byte[] parameter, byte[] extraEyeBrow, byte[] meshCoeffs, byte[] meanFace);

	private native boolean nativeFillFADataByFrame(long pMT3DFaceInterface, MTFaceInfo[] faces, int textureId, int maskId, boolean clearFlag);

	private native void nativeGet3DRecontrctData(long pMT3DFaceInterface, int nExpOrder, int nShpOrder, int flags, long meanFace, boolean upDate, boolean checkNum, MTFace3DReconstructData data);

	private native long nativeGetMeanFace(long pMT3DFaceInterface);

	private native long nativeGetNeuFace(long pMT3DFaceInterface, int idx);

	private native long nativeGetPerspectMVP(long pMT3DFaceInterface, int faceFlag, float nearPlane, int textureId);

	private native void nativeRelease(long pMT3DFaceInterface);
}
