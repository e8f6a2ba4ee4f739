/*
 * Represents a path choice: either the single shared Empty instance or a Located FileSystemPath.
 */
package app.paths

import expo.modules.filesystem.FileSystemPath

sealed class PathSelection {
    class Empty private constructor() : PathSelection() {
        companion object {
            val EMPTY = Empty()
        }
    }

    class Located(val path: FileSystemPath) : PathSelection()
}
