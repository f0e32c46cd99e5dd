/*
 * Node contract adding a name and the key its result is stored under.
 */
package app.player.base;

public interface NamedNode extends NodeServerAware {

    String getName();

    String getResultKey();
}
