/*
 * Holds one TV listing's metadata, with defaults that mark it unverified, not cleared for
 * integration and a channel entity, and channel() turns it into a Channel.
 */
package family.tv

data class TvEntry(
	val id: String, val name: String, val source: String, val officialUrl: String, val country: String, val language: String, val categories: List<String>, val provider: String,
	val playback: TvPlayback, val integrationAllowed: Boolean = false, val availability: String = "UNVERIFIED", val logo: String = "",
	val epgId: String = "", val epgSource: String = "", val lastVerification: String = "", val requirements: String = "", val regions: String = "", val permissionSource: String = "",
	val entity: String = "CHANNEL", val channelUrl: String = "", val providerUrl: String = "", val accessVerifiedAt: String = "", val accessEvidence: String = "",
) {
	/**
	 * Categories are flattened into one comma-separated string, so [News, Sport] becomes "News,
	 * Sport", and the provider and permission source are put in front of a fixed private-viewing
	 * notice.
	 */
	fun channel() = Channel(id, name, source, language, country, categories.joinToString(", "), false, "$provider · $permissionSource · Private viewing only; no recording or redistribution.", epgId, false, logo)
}
