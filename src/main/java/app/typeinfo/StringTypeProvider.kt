package app.typeinfo

import functions.NoArgFunction
import reflect.TypeDescriptor
import reflection.TypeResolver

object StringTypeProvider : NoArgFunction {
    /**
     * Uses nullableTypeOf, unlike the other String providers here, which call typeOf.
     */
    override fun invoke(): TypeDescriptor = TypeResolver.nullableTypeOf(String::class.java)
}
