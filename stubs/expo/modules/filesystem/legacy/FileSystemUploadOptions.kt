// Stand-in for the Expo file-system module's (legacy API) upload options, named as an argument type.
package expo.modules.filesystem.legacy

class FileSystemUploadOptions
