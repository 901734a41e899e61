/*
 * Holds a station's logo inputs: manual logo and status, official logo, and blocked entries.
 */
package family.tv

data class StationLogoDecision(
    val id: String,
    val name: String = "",
    val manualLogo: String = "",
    val manualStatus: String = "",
    val officialLogo: String = "",
    val blocked: List<String> = emptyList(),
)
