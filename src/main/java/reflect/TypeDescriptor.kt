package reflect

/** Describes an argument type: its class and whether it takes null. */
data class TypeDescriptor(val type: Class<*>, val isNullable: Boolean)
