/*
 * Holds one scheduled broadcast on a channel, with its start and end instants.
 */
package family.tv

import java.time.Instant

data class Program(val channelId: String, val title: String, val start: Instant, val end: Instant)
