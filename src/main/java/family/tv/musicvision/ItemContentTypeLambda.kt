package family.tv.musicvision

// Items have no content type; the item is still read so a bad index fails here.
class ItemContentTypeLambda(
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The value is discarded; only the bounds check of the read matters.
        items[index]
        return null
    }
}
