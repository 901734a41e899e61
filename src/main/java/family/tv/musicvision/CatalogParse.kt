package family.tv.musicvision

/** A parsed catalog library, or the reason it was rejected. */
sealed class CatalogParse {
    data class Ready(val library: CatalogLibrary) : CatalogParse()
    /**
     * Holds only a message; no partial library is kept with it.
     */
    data class Rejected(val reason: String) : CatalogParse()
}
