package callback;

/**
 * Hears the after-shot processing of a picture: a processing step with the text to show, and the
 * processed picture ready.
 */
public interface PostProcessCallback {

    void onPostProcessStep(int processingState);

    void onPostProcessReady();
}
