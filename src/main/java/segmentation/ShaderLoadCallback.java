/*
 * Main-thread follow-up to a shader load that asks for a reset so a CPU fallback on that mode can
 * become GPU.
 */
package segmentation;

class ShaderLoadCallback implements Runnable {

	final ShaderLoadTask task;

	ShaderLoadCallback(ShaderLoadTask task) {
		this.task = task;
	}

	@Override
	public void run() {
		if (task.index == task.detector.cameraMode && task.detector.detectorReady && task.detector.activeMode == 1 &&
				task.detector.requestedMode != 1) {
			task.detector.resetDetector();
		}
	}
}
