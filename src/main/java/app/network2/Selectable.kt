package app.network2

/**
 * A selectable item
 */
interface Selectable {
    /**
     * Declared var, so implementers must provide a setter.
     */
    var selected : Boolean
}
