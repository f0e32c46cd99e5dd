package app.detection;

/** The detection settings a camera render helper is handed with its engine. */
public class DetectionConfig {
}
