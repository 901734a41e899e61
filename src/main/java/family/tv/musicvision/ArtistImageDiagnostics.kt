/*
 * Keeps the twelve most recent artist image reports in memory and logs a one-line summary of each.
 */
package family.tv.musicvision

import android.util.Log
import kotlin.collections.ArrayDeque
import kotlin.text.isBlank
import kotlin.text.take

object ArtistImageDiagnostics {
    private val reports = ArrayDeque<ArtistGallery.Report>()

    fun record(report: ArtistGallery.Report) {
        synchronized(reports) {
            reports.addLast(report)
            // Oldest reports are dropped first, so lookups see at most twelve.
            while (reports.size > 12) reports.removeFirst()
        }
        val providers = report.attempts.joinToString(" ") {
            "${it.provider}:${it.accepted}/${it.found}" + if (it.error.isBlank()) "" else ":${it.error}"
        }
        Log.i("FamilyRadioPower", "artist-images ${report.images.size} ${providers.take(300)}")
    }

    fun latest(artist: String) = synchronized(reports) {
        // The newest matching report wins because the search runs from the end.
        reports.lastOrNull { ArtworkLibrary.sameIdentity(artist, it.artist) }
    }
}
