package app.network2

/**
 * An object with an identifier
 */
interface Identifiable {
    /**
     * Read-only here; implementers may still back it with a mutable property.
     */
    val id : Long
}
