/*
 * Stand-in for the video engine's graphics type of the deprecated core setters (the engine is not
 * part of this build), which ignore it.
 */
package render2;

public interface RenderGraphics {
}
