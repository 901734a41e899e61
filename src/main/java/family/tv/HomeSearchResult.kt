package family.tv

/** Capped deterministic search outcome. [total] counts peers tied at top score. */
data class HomeSearchResult(val hits: List<HomeSearchHit>, val total: Int)
