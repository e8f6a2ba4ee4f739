// Stand-in for the Expo host's record type.
package expo.modules.kotlin.records

/** A record that the host makes from a JavaScript object, through its [Field] properties. */
interface Record
