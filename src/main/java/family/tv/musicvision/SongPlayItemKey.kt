/*
 * Maps a list index to a key computed from the index and its play.
 */
package family.tv.musicvision

private class SongPlayItemKey(
    private val key: (Int, SongPlay) -> Any,
    private val items: List<SongPlay>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
