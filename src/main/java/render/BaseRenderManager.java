package render;

/**
 * The base of the render managers: the listener told when the EGL context shared with the camera
 * fails, and the task type that the managers run on a host.
 */
public abstract class BaseRenderManager {

    public interface OnShareContextErrorListener {
        void onShareContextError();
    }

    public interface Task {
        void run();
    }

    private OnShareContextErrorListener shareContextErrorListener;

    public void setShareContextErrorListener(OnShareContextErrorListener listener) {
        shareContextErrorListener = listener;
    }
}
