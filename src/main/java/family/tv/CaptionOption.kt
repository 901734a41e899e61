/*
 * Holds one caption choice: its language, label, group and track indices, and whether it is
 * selected, which defaults to false.
 */
package family.tv

data class CaptionOption(val language: String, val label: String, val group: Int, val track: Int, val selected: Boolean = false)
