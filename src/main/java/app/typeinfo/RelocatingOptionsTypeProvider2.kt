package app.typeinfo

import expo.modules.filesystem.legacy.RelocatingOptions
import functions.NoArgFunction
import reflect.TypeDescriptor
import reflection.TypeResolver

object RelocatingOptionsTypeProvider2 : NoArgFunction {
    /**
     * Same type and resolver call as RelocatingOptionsTypeProvider.
     */
    override fun invoke(): TypeDescriptor = TypeResolver.typeOf(RelocatingOptions::class.java)
}
