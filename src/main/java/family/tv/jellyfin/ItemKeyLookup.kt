/*
 * Turns a per-item key function into a lookup by list index.
 */
package family.tv.jellyfin

private class ItemKeyLookup(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? by { idx -> key(items[idx]) }
