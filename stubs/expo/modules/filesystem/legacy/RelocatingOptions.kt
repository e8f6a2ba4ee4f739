// Stand-in for the Expo file-system module's (legacy API) copy and move options, named as an
// argument type.
package expo.modules.filesystem.legacy

class RelocatingOptions
