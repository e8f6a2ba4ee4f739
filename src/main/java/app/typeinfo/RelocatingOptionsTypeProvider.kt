package app.typeinfo

import expo.modules.filesystem.legacy.RelocatingOptions
import functions.NoArgFunction
import reflect.TypeDescriptor
import reflection.TypeResolver

object RelocatingOptionsTypeProvider : NoArgFunction {
    /**
     * Resolves RelocatingOptions through typeOf, not nullableTypeOf, each time invoke runs.
     */
    override fun invoke(): TypeDescriptor = TypeResolver.typeOf(RelocatingOptions::class.java)
}
