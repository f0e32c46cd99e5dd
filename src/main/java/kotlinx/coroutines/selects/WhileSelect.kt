/*
 * Repeats select with the same builder until the chosen clause returns false.
 */
package kotlinx.coroutines.selects

suspend inline fun whileSelect(crossinline builder: SelectBuilder<Boolean>.() -> Unit): Unit {
    do { val loopContinue = select(builder) } while (loopContinue)
}
