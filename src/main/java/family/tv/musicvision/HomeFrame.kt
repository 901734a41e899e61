/*
 * The three visuals HomeVisualPolicy.frame chooses between for the home screen.
 */
package family.tv.musicvision

enum class HomeFrame {
    FOX,
    MUSIC,
    TV
}
