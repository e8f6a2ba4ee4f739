package app.typeinfo

import expo.modules.filesystem.legacy.FileSystemUploadOptions
import functions.NoArgFunction
import reflect.TypeDescriptor
import reflection.TypeResolver

object FileSystemUploadOptionsTypeProvider : NoArgFunction {
    /**
     * Resolves FileSystemUploadOptions through typeOf each time invoke runs; nothing is stored.
     */
    override fun invoke(): TypeDescriptor = TypeResolver.typeOf(FileSystemUploadOptions::class.java)
}
