/*
 * Prompts the user once with a status toast when the camera preview shows no face for a while, and
 * hides the on-screen no-face indicator when the preview starts, stops, changes or is reset.
 * onFaceDataUpdated records whether any face is present and publishes it to PictureData. For
 * preview updates it passes the result to updateFaceState, which times the absence using
 * lastCheckTime and promptShown. indicatorEnabled and setSuppressed turn that timing off.
 */
package app.camera.ui;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.renvozo.app.meitucamera.ActivityCamera;
import com.renvozo.app.meitucamera.R;
import com.renvozo.app.meitucamera.event.CameraEvent;
import com.renvozo.face.ext.MTFaceData;
import com.renvozo.library.uxkit.util.divideUX.AbsUIController;
import com.renvozo.library.uxkit.util.divideUX.UIControllerManager;
import com.renvozo.library.uxkit.util.divideUX.WrappedUi;

import controller.CameraEventListener;
import camera.effect.PictureData;

public class NoFaceIndicatorController extends AbsUIController implements CameraEventListener {
	private TextView noFaceIndicator;

	private long lastFaceTime = -1;
	private long faceLostTime;

	/* 上次检测人脸时间，用于控制展示检测提示文案 */
	private long lastCheckTime = -1;
	/* 是否提示弹过文案 */
	private boolean promptShown;
	/* 是否检测到人脸 */
	private boolean faceDetected = false;

	private boolean paused = false;

	public boolean indicatorEnabled = true;

	public NoFaceIndicatorController(@NonNull Activity activity, WrappedUi wrappedUi) {
		super(activity, (UIControllerManager) activity, wrappedUi);
		initViews();
	}

	/**
	 * 设置无人脸提示图标的显示或隐藏
	 * 
	 * @param visible
	 *            显示或隐藏
	 */
	private void setIndicatorVisible(boolean visible) {
		// Hiding also resets the two face-time fields, the same way hideIndicator does.
		if (!visible) {
			faceLostTime = 0;
			lastFaceTime = -1;
		}
		noFaceIndicator.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
	}

	private void initViews() {
		noFaceIndicator = (TextView) findViewById(R.id.no_face_indicator);
	}

	@Override
	public boolean onCameraEvent(CameraEvent event) {
		// Only the start-preview and stop-preview events are consumed (return true). Every other
		// event is left for other listeners.
		if (!isPreviewEvent(event)) {
			return false;
		}
		switch (event) {
			case BEFORE_STOP_PREVIEW:
				hideIndicator();
				return true;
			case AFTER_START_PREVIEW:
				hideIndicator();
				return true;
		}
		return false;
	}

	public boolean isPreviewEvent(CameraEvent event) {
		return event == CameraEvent.AFTER_START_PREVIEW || event == CameraEvent.BEFORE_STOP_PREVIEW;
	}

	public boolean isFaceDetected() {
		return faceDetected;
	}

	/**
	 * 人脸检测信息回调，用户提示用户无法检测到人脸
	 */
	public void onFaceDataUpdated(@Nullable MTFaceData mtFaceData, boolean isUpdatePreview) {
		// Null face data counts the same as zero faces.
		faceDetected = mtFaceData != null && mtFaceData.getFaceCounts() > 0;
		PictureData.getInstance().hasFaceInPreview.value = faceDetected;
		if (isUpdatePreview) {
			updateFaceState(faceDetected);
		}

	}

	public void onPreviewChanged() {
		hideIndicator();
	}

	public void onPreviewReset() {
		hideIndicator();
	}

	/**
	 * The next updateFaceState call starts a new timing window from its own time. promptShown is
	 * not cleared.
	 */
	public void resetFaceTimer() {
		lastCheckTime = -1;
	}

	public void hideIndicator() {
		faceLostTime = 0;
		lastFaceTime = -1;
		if (noFaceIndicator != null) {
			noFaceIndicator.setVisibility(View.INVISIBLE);
		}
	}

	public void setSuppressed(boolean suppressed) {
		paused = suppressed;
	}

	/**
	 * The first call sets the anchor time. Within 1.2 s of the anchor, a face clears promptShown
	 * and moves the anchor to now. After 1.2 s with no face, the first such call shows the toast
	 * and later ones only move the anchor. After 1.2 s with a face, nothing changes.
	 */
	public void updateFaceState(final boolean faceDetected) {

		if (!indicatorEnabled || paused) {
			return;
		}
		long currentTime = System.currentTimeMillis();
		if (lastCheckTime < 0) {
			lastCheckTime = currentTime;
		}
		// Math.abs keeps the gap positive even if the system clock moves backwards.
		long diff = Math.abs(currentTime - lastCheckTime);
		if (diff > 1_200) {
			if (!faceDetected) {
				if (!promptShown) {
					promptShown = true;
					((ActivityCamera) getActivity())
							.showStatusToast(R.string.meitu_camera__jalrotro_no_face_prompt, Color.parseColor("#F1A6AF"));
					// Moving the anchor 2 s back keeps the next call outside the 1.2 s window.
					// Example: toast at 1.3 s sets the anchor to -0.7 s. A call at 1.4 s with no
					// face re-anchors to 1.4 s, and a face at 1.5 s (gap 0.1 s) re-arms the
					// prompt.
					lastCheckTime = currentTime - 2_000;
				} else {
					lastCheckTime = currentTime;
				}
			}
		} else {
			if (faceDetected) {
				promptShown = false;
				lastCheckTime = currentTime;
			}
		}
	}

	/**
	 * Lets callers on other threads change the indicator. The change runs through
	 * securelyRunOnUiThread.
	 */
	public void postSetIndicatorVisible(boolean visible) {
		securelyRunOnUiThread(() -> setIndicatorVisible(visible));
	}
}
