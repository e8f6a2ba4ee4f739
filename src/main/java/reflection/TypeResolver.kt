package reflection

import reflect.TypeDescriptor

object TypeResolver {
    fun typeOf(type: Class<*>): TypeDescriptor = TypeDescriptor(type, false)

    fun nullableTypeOf(type: Class<*>): TypeDescriptor = TypeDescriptor(type, true)
}
