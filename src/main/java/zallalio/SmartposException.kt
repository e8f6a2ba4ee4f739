package zallalio

import expo.modules.kotlin.exception.CodedException

/** An error of the SmartPos device that rejects a call's promise with its message. */
class SmartposException(message: String, cause: Throwable? = null) : CodedException(message, cause)
