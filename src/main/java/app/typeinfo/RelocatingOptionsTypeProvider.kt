/*
 * Invoking this function object yields the non-nullable KType of RelocatingOptions.
 */
package app.typeinfo

import expo.modules.filesystem.legacy.RelocatingOptions
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KType

object RelocatingOptionsTypeProvider : () -> KType {
    override fun invoke(): KType = Reflection.typeOf(RelocatingOptions::class.java)
}
