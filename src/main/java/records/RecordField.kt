package records

/** Marks a property of a [SerializableRecord] that the host fills from the JavaScript object's key of that name. */
@Target(AnnotationTarget.FIELD)
@Retention(AnnotationRetention.RUNTIME)
annotation class RecordField
