/*
 * Holds station logo decisions and looks one up by its id.
 */
package family.tv

data class StationLogoLibrary(
    val stations: List<StationLogoDecision> = emptyList(),
) {
    fun decision(id: String): StationLogoDecision? =
        stations.firstOrNull { it.id == id }
}
