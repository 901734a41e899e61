/*
 * Kinds of matched video; canonical folds the aliases OFFICIAL, LIVE and ALTERNATIVE into their
 * main kinds, leaving the rest unchanged.
 */
package family.tv.musicvision

enum class VideoKind {
    OFFICIAL_VIDEO,
    LIVE_PERFORMANCE,
    ARTIST_RELATED,
    OFFICIAL,
    LIVE,
    ALTERNATIVE,
    UNKNOWN,
    ;

    fun canonical(): VideoKind = when (this) {
        OFFICIAL -> OFFICIAL_VIDEO
        LIVE -> LIVE_PERFORMANCE
        ALTERNATIVE -> ARTIST_RELATED
        else -> this
    }
}
