/*
 * Fixed compile-time flags that state the app's platform support and data-collection settings.
 */
package family.tv.musicvision

object MusicVisionPlatform {
    const val televisionCompatible = true
    const val touchCompatible = true
    const val screenOffDependsOnPlaybackService = true
    const val collectsOnlyFamilyRadioMetadata = true
    const val microphonePermissionRequired = false
}
