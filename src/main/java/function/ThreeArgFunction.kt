/*
 * Function type taking three typed arguments and returning R through invoke.
 */
package function

interface ThreeArgFunction<P1, P2, P3, R> : Function<R> {

    operator fun invoke(arg1: P1, arg2: P2, arg3: P3): R
}
