package app.engine;

/**
 * How a camera render manager's engine is set up; the defaults serve the camera preview.
 */
public class EngineConfig {
}
