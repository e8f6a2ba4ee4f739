/*
 * Yields the non-nullable String KType when invoked, matching StringTypeProvider2.
 */
package app.typeinfo

import kotlin.jvm.internal.Reflection
import kotlin.reflect.KType

object StringTypeProvider3 : () -> KType {
    override fun invoke(): KType = Reflection.typeOf(String::class.java)
}
