/*
 * Describes one fixed playlist and picks an installed app package to open it.
 */
package family.tv

object FamilyMix {
    const val name = "Family Mix — Spotify"
    const val playlist = "https://open.spotify.com/playlist/7zC3GKnUMShZ20p243Dqar"
    val packages = listOf("com.spotify.music", "com.spotify.tv.android")
    fun allowed(url: String) = url == playlist && Rules.safeStream(url)
    /**
     * The first matching entry in packages wins; null when none is installed.
     */
    fun target(installed: List<String>) = packages.firstOrNull { it in installed }
}
