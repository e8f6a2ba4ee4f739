package app.typeinfo

import functions.NoArgFunction
import reflect.TypeDescriptor
import reflection.TypeResolver

object StringTypeProvider4 : NoArgFunction {
    /**
     * Same typeOf call as StringTypeProvider2, not StringTypeProvider's nullableTypeOf.
     */
    override fun invoke(): TypeDescriptor = TypeResolver.typeOf(String::class.java)
}
