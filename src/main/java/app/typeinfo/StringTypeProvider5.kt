/*
 * Yields the non-nullable String KType when invoked, as StringTypeProvider4 does.
 */
package app.typeinfo

import kotlin.jvm.internal.Reflection
import kotlin.reflect.KType

object StringTypeProvider5 : () -> KType {
    override fun invoke(): KType = Reflection.typeOf(String::class.java)
}
