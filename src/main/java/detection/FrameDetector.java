package detection;

/**
 * The render architecture's frame detector; its detection data (face and other detections of one
 * frame) travels with a captured frame.
 */
public class FrameDetector {

    public static class DetectionData {
    }
}
