/*
 * Resolves a raw link by calling WorldwideRadio.resolve with PublicStationFetch.
 */
package family.tv

internal suspend fun resolveLink(raw: String): ResolvedLink = WorldwideRadio.resolve(raw, PublicStationFetch)
