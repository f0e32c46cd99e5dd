/*
 * Loads only when the mode has a path, the GPU check succeeds and the model file is valid; then it
 * writes the binary, adds the lock file on success and posts ShaderLoadCallback.
 */
package segmentation;

import android.text.TextUtils;

import task.NamedTask;

/**
 * Loads one camera mode's shader binary on a TaskExecutor thread, then notifies the main thread.
 */
class ShaderLoadTask extends NamedTask {

    final SegmentDetector detector;
    final int index;

    ShaderLoadTask(SegmentDetector detector, String name, int modelIndex) {
        super(name);
        this.detector = detector;
        this.index = modelIndex;
    }

    @Override
    public void execute() {
        String path = detector.getModelInfo(index).getPath();
        // isGpuSupported may run the support check here, on the executor thread.
        if (!TextUtils.isEmpty(path) && detector.isGpuSupported() && ModelFileChecker.isValid(detector.appContext, path)) {
            // lock文件存在则说明shader加载成功
            boolean loaded = SegmentDetector.loadShader(detector.appContext.getAssets(), path, detector.getModelFile(index).getAbsolutePath(), detector.appContext);
            if (loaded) {
                detector.createLockFile(index);
            }

            // Posted whether or not the load succeeded.
            detector.mainHandler.post(new ShaderLoadCallback(this));
        }
    }
}
