package app.typeinfo

import functions.NoArgFunction
import reflect.TypeDescriptor
import reflection.TypeResolver

object StringTypeProvider2 : NoArgFunction {
    /**
     * Uses plain typeOf, unlike the nullableTypeOf call in StringTypeProvider.
     */
    override fun invoke(): TypeDescriptor = TypeResolver.typeOf(String::class.java)
}
