/*
 * Named node that reports whether output exists and generates it from a RenderContext.
 */
package app.player.base;

import renderframe.RenderContext;

public interface OutputNode extends NamedNode {
    boolean hasOutput();
    Object generate(RenderContext renderEffect);
}
