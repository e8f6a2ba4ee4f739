// Stand-in for the Expo host's coded exception: the error that a rejected promise carries to
// JavaScript.
package expo.modules.kotlin.exception

/**
 * No code property here, unlike Expo's CodedException.
 */
open class CodedException(message: String?, cause: Throwable? = null) : Exception(message, cause)
