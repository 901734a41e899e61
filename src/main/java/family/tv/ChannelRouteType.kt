/*
 * Kinds of channel route; only EXTERNAL_CHANNEL passes ChannelRouteRules.usable.
 */
package family.tv

enum class ChannelRouteType { NATIVE_PLAYBACK, EXTERNAL_CHANNEL, EXTERNAL_APP }
