package app.config;

/** The render settings a camera render helper is handed with its engine. */
public class RenderConfig {
}
