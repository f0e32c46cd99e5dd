package picture;

/** The steps of taking a still picture, as PictureController reports them. */
public interface PictureCapture {

    interface Callback {
        void onCaptureStarted();

        void onBeforeCapture();

        void onAfterCapture(boolean success);
    }
}
