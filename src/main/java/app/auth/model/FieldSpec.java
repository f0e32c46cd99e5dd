/*
 * Immutable holder for a name and two integer values, type and size, all fixed at construction.
 */
package app.auth.model;

class FieldSpec {

    public final String name;
    public final int type;
    public final int size;

    public FieldSpec(String name, int type, int size) {
        this.name = name;
        this.type = type;
        this.size = size;
    }
}
