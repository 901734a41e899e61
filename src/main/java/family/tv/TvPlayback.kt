/*
 * Lists the ways a TV entry's playback can be reached, including unavailable.
 */
package family.tv

enum class TvPlayback { DIRECT_PLAYBACK, OFFICIAL_EMBED, EXTERNAL_APP, SUBSCRIPTION, UNAVAILABLE }
