package function

/**
 * Function type whose invoke takes no arguments and returns R.
 */
interface NoArgFunction<R> : Function<R> {

    operator fun invoke(): R
}
