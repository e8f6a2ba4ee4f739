/*
 * Plain JUnit checks of small app helpers, with no Robolectric runner. The first test holds
 * PathSelection to one shared Empty.EMPTY instance and to a Located that keeps the very path
 * object it was given. The second calls each type provider and compares the KType it returns with
 * typeOf of the expected type. Nullability counts in that comparison, so StringTypeProvider must
 * give String? and the others a non-null type.
 */
package app

import app.paths.PathSelection
import app.typeinfo.FileSystemUploadOptionsTypeProvider
import app.typeinfo.RelocatingOptionsTypeProvider
import app.typeinfo.RelocatingOptionsTypeProvider2
import app.typeinfo.StringTypeProvider
import app.typeinfo.StringTypeProvider2
import app.typeinfo.StringTypeProvider3
import app.typeinfo.StringTypeProvider4
import app.typeinfo.StringTypeProvider5
import expo.modules.filesystem.FileSystemPath
import expo.modules.filesystem.legacy.FileSystemUploadOptions
import expo.modules.filesystem.legacy.RelocatingOptions
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import kotlin.reflect.typeOf

class AppHelpersTest {
    @Test
    fun aSelectionIsEmptyOrALocatedPath() {
        assertSame(PathSelection.Empty.EMPTY, PathSelection.Empty.EMPTY)
        val path = FileSystemPath()
        assertSame(path, PathSelection.Located(path).path)
    }

    @Test
    fun eachProviderGivesItsTypeAndOnlyStringTypeProviderANullableOne() {
        assertEquals(typeOf<String?>(), StringTypeProvider())
        for (provider in listOf(StringTypeProvider2, StringTypeProvider3, StringTypeProvider4, StringTypeProvider5)) {
            assertEquals(typeOf<String>(), provider())
        }
        assertEquals(typeOf<RelocatingOptions>(), RelocatingOptionsTypeProvider())
        assertEquals(typeOf<RelocatingOptions>(), RelocatingOptionsTypeProvider2())
        assertEquals(typeOf<FileSystemUploadOptions>(), FileSystemUploadOptionsTypeProvider())
    }
}
