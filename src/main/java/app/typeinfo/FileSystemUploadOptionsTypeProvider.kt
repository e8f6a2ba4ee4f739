/*
 * Invoking this function object yields the non-nullable KType of FileSystemUploadOptions, without
 * type arguments.
 */
package app.typeinfo

import expo.modules.filesystem.legacy.FileSystemUploadOptions
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KType

object FileSystemUploadOptionsTypeProvider : () -> KType {
    override fun invoke(): KType = Reflection.typeOf(FileSystemUploadOptions::class.java)
}
