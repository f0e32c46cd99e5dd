/*
 * Function type with no arguments; as a fun interface, it accepts lambdas.
 */
package function

fun interface NoArgFunction<R> : Function<R> {

    operator fun invoke(): R
}
