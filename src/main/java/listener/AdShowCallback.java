package listener;

/** Told how a shown (rewarded or interstitial) ad goes; callers override the steps they use. */
public interface AdShowCallback {
    default void onAdStart() {
    }

    default void onShowSuccess() {
    }

    default void onAdComplete() {
    }

    default void onSkippedVideo() {
    }

    default void onAdClosed() {
    }

    default void onAdError(int errorCode, String message) {
    }
}
