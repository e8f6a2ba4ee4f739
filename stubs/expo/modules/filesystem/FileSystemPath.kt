// Stand-in for the Expo file-system module's path type: a file or folder at a location.
package expo.modules.filesystem

class FileSystemPath
