/*
 * Marker interface that adds no members of its own to NodeServerAware.
 */
package app.callback;

import app.player.base.NodeServerAware;

public interface PlayerCallbacks extends NodeServerAware {
}
