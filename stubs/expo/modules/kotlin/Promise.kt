// Stand-in for the Expo host's promise (the host needs native code that can't run here): it
// settles the JavaScript call with a value or a coded error.
package expo.modules.kotlin

import expo.modules.kotlin.exception.CodedException

interface Promise {
  fun resolve(value: Any?)

  /**
   * Expo's reject(code, message, cause) is missing here.
   */
  fun reject(exception: CodedException)
}
