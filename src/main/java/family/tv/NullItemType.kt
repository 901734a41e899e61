package family.tv

// Default content type for lazy list items: always null.
internal object NullItemType : (Any?) -> Nothing? {
    /**
     * Null puts every item in one content type, so any can reuse another.
     */
    override fun invoke(p1: Any?): Nothing? = null
}
