/*
 * Process-wide face detector. detectFacesAsync hands a NativeBitmap to a background executor,
 * where detection stores the bitmap and face data in shared fields. When faces are found it runs
 * an InterPoint pass over the bitmap and converted face data, then reports the count or no face to
 * an optional callback. getFaceData and hasFace read the latest stored result, which stays the
 * previous one until the background work finishes.
 */
package app.bitmap;

import com.renvozo.core.face.InterPoint;
import com.renvozo.core.types.NativeBitmap;
import com.renvozo.face.detect.MTFaceDetector;
import com.renvozo.face.ext.MTFaceData;
import com.renvozo.image_process.FaceManagerReflector;
import com.renvozo.image_process.types.FaceUtil;

import app.async.BackgroundExecutor;

/**
 * 人脸检测工具类
 */

public class FaceDetector {

	private volatile NativeBitmap nativeBitmap;
	/**
	 * 脸数据
	 */
	private volatile MTFaceData faceData;
	private InterPoint interPoint;
	private volatile static FaceDetector faceDetector;

	/**
	 * Double-checked locking: the volatile field makes the fully built instance visible to threads
	 * that skip the lock.
	 */
	public static FaceDetector getInstance() {
		if (faceDetector == null) {
			synchronized (FaceDetector.class) {
				if (faceDetector == null) {
					faceDetector = new FaceDetector();
				}
			}
		}

		return faceDetector;
	}

	/**
	 * 检测人脸
	 *
	 * @param nativeBitmap 传入待检测图像
	 *
	 */
	private void detectFaces(NativeBitmap nativeBitmap, FaceDetectCallback cb) {
		this.nativeBitmap = nativeBitmap;
		faceData = FaceManagerReflector.detectFace(this.nativeBitmap,
				MTFaceDetector.MTFaceDetectMode.MTFACE_MODE_IMAGE_FD_FA);
		if (faceData != null && faceData.getFaceCounts() > 0) {
			interPoint = new InterPoint();
			interPoint.run(this.nativeBitmap, FaceUtil.toEffectFaceData(faceData));
			if (cb != null) {
				cb.onFaceDetected(faceData.getFaceCounts());
			}
		} else {
			if (cb != null) {
				cb.onNoFace();
			}
		}
	}


	public synchronized void detectFacesAsync(NativeBitmap bm, FaceDetectCallback cb) {
		BackgroundExecutor.execute(() -> detectFaces(bm, cb));
	}

	public synchronized MTFaceData getFaceData() {
		return faceData;
	}

	public synchronized boolean hasFace() {
		// Reads the field once, so the null check and the count use the same object.
		MTFaceData data = faceData;
		return data != null && data.getFaceCounts() > 0;
	}


	public interface FaceDetectCallback {
		void onFaceDetected(int faceCount);

		void onNoFace();
	}
}
