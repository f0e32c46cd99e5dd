/*
 * Function type taking one typed argument and returning R through invoke.
 */
package function

interface OneArgFunction<P1, R> : Function<R> {

    operator fun invoke(arg1: P1): R
}
