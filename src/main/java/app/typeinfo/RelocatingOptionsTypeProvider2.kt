/*
 * Yields the same non-nullable RelocatingOptions KType as RelocatingOptionsTypeProvider, through a
 * separate object.
 */
package app.typeinfo

import expo.modules.filesystem.legacy.RelocatingOptions
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KType

object RelocatingOptionsTypeProvider2 : () -> KType {
    override fun invoke(): KType = Reflection.typeOf(RelocatingOptions::class.java)
}
