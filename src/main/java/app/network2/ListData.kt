package app.network2

/**
 * Declares no members; it carries only its type parameter.
 */
class ListData<T>
