/*
 * An open subclass of CompareUtils that declares no members of its own.
 */
package compare

open class CompareHelper: CompareUtils()
