/*
 * Holds one scheduled recording and checks overlap and estimated size.
 */
package family.tv

import java.time.Duration
import java.time.Instant
import java.time.ZoneId

data class Recording(
    val id: String,
    val channelId: String,
    val title: String,
    val start: Instant,
    val end: Instant,
    val status: String = "BLOCKED_PERMISSION",
    val zone: String = ZoneId.systemDefault().id,
) {
    /**
     * A recording ending exactly when another starts does not conflict; cancelled ones never do.
     */
    fun conflicts(other: Recording): Boolean =
        status != "CANCELLED" && other.status != "CANCELLED" &&
                    start < other.end && other.start < end

    /**
     * One hour at 5 Mbps gives 2,250,000,000 bytes.
     */
    fun estimatedBytes(mbps: Double = 5.0): Long =
        (Duration.between(start, end).seconds * mbps * 1_000_000 / 8).toLong()
}
