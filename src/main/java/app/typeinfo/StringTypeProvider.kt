/*
 * Invoking yields the KType String?, which admits null, unlike the other String providers.
 */
package app.typeinfo

import kotlin.jvm.internal.Reflection
import kotlin.reflect.KType

object StringTypeProvider : () -> KType {
    override fun invoke(): KType = Reflection.nullableTypeOf(String::class.java)
}
