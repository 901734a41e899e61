package family.tv

/** A row matched by home search. */
data class HomeSearchHit(
    val kind: HomeSearchKind,
    val id: String,
    val title: String,
    val detail: String,
)
