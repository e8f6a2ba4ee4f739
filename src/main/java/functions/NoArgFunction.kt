package functions

/** A function that takes no arguments. */
interface NoArgFunction {
    operator fun invoke(): Any?
}
