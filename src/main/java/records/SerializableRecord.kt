package records

/** A record that the host makes from a JavaScript object, through its [RecordField] properties. */
interface SerializableRecord
