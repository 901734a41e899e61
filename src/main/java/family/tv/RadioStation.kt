/*
 * Holds one station's directory data and converts it to a radio Channel whose id carries the "rb:"
 * prefix that RadioSession parses. It also gives a short access label for display.
 */
package family.tv

data class RadioStation(
    val id: String, val name: String, val url: String, val country: String,
    val state: String, val tags: String, val logo: String = "",
    val codec: String = "", val checkedAt: String = "",
    val verificationState: String = "STREAM_CANDIDATE",
    val source: String = "Radio Browser community directory",
    val access: String = "internal"
) {
    val external: Boolean get() = access == "external"
    fun accessLabel(): String = when {
        external -> "BROWSER · MusicVision does not apply"
        // External access is checked first, so an external station from a curated source still
        // gets the browser label.
        source.startsWith("Family Radio curated") -> "IN FAMILY RADIO"
        else -> ""
    }
    fun channel() = Channel(
        "rb:$id", name, url, country = country, group = tags, radio = true,
        provenance = "$source; $verificationState; availability may change",
        logoUrl = logo
    )
}
