/*
 * Stand-in for the video engine's application type (the engine is not part of this build); the
 * core's deprecated setters take it and ignore it.
 */
package render2;

public interface RenderApplication {
}
