/*
 * One library item: id, title, kind, duration in milliseconds, image path.
 */
package family.tv.jellyfin

data class JellyfinMedia(
    val id: String,
    val title: String,
    val kind: JellyfinKind,
    val durationMs: Long,
    val imagePath: String,
)
