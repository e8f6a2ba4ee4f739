/*
 * Invoking yields the non-nullable KType String, so null falls outside it.
 */
package app.typeinfo

import kotlin.jvm.internal.Reflection
import kotlin.reflect.KType

object StringTypeProvider2 : () -> KType {
    override fun invoke(): KType = Reflection.typeOf(String::class.java)
}
