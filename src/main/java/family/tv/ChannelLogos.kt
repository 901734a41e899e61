package family.tv

/**
 * Broadcaster logo lookup. Channels without usable artwork get an empty
 * result rather than an invented icon.
 */
object ChannelLogos {

    /**
     * Playlist logos are preferred; otherwise only these bundled public icon
     * URLs, keyed by channel ID, are used.
     */
    private val official = mapOf(
        "universal-fox-weather-us" to "https://static.foxnews.com/static/orion/styles/img/fox-weather/favicons/apple-touch-icon-76x76.png",
        "universal-us-2b72e66f91c352df" to "https://www.cbsnews.com/fly/bundles/cbsnewscore/icons/icon-192x192.png",
        "universal-us-7705a7fb8549969f" to "https://s.abcnews.com/assets/dtci/images/favicon.ico",
    )

    /** Returns the catalog logo URL, else a bundled official icon URL, else an empty string. */
    fun resolve(id: String, catalogLogo: String): String = when {
        // A catalog logo that passes Rules.safeStream always wins; the bundled icon is a fallback,
        // and an empty string means no logo.
        Rules.safeStream(catalogLogo) -> catalogLogo
        // Bundled entries are checked by the same predicate as catalog logos.
        official[id]?.let { Rules.safeStream(it) } == true -> official.getValue(id)
        else -> ""
    }
}
