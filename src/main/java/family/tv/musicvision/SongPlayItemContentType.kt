package family.tv.musicvision

private class SongPlayItemContentType(
    private val items: List<SongPlay>,
) : (Int) -> Any? {
    /**
     * An index outside items still throws here, as in the key lookup.
     */
    override fun invoke(index: Int): Any? {
        // The item is only looked up; all rows share the same content type.
        items[index]
        return null
    }
}
