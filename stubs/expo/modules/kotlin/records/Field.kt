// Stand-in for the Expo host's record field marker.
package expo.modules.kotlin.records

/** Marks a property of a [Record] that the host fills from the JavaScript object's key of that name. */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class Field
