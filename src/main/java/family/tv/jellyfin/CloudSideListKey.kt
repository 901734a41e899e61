/*
 * Maps a list index to the key computed from the item at that index.
 */
package family.tv.jellyfin

class CloudSideListKey(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : Function1<Int, Any> {
    override fun invoke(value: Int): Any = key(items[value])
}
