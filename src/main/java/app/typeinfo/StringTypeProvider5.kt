package app.typeinfo

import functions.NoArgFunction
import reflect.TypeDescriptor
import reflection.TypeResolver

object StringTypeProvider5 : NoArgFunction {
    /**
     * Uses typeOf like StringTypeProvider2, not StringTypeProvider's nullableTypeOf.
     */
    override fun invoke(): TypeDescriptor = TypeResolver.typeOf(String::class.java)
}
