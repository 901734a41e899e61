/*
 * Writes song plays to a JSON file and a CSV file under filesDir/musicvision, for either one day
 * or the whole history. Both entry points read plays from SongLibraryDb, compute the counts and
 * pass everything to write. write names both files from a stem and overwrites any earlier export
 * with the same stem.
 */
package family.tv.musicvision

import android.content.Context
import java.io.File
import java.time.LocalDate
import java.time.ZoneId

object SongExport {
    data class Result(
        val jsonFile: File,
        val csvFile: File,
        val playCount: Int,
    )

    fun exportDay(
        context: Context,
        date: LocalDate = LocalDate.now(),
        zone: ZoneId = ZoneId.systemDefault(),
    ): Result {
        val plays = SongLibraryDb.get(context).playsForDay(date, zone)
        /**
         * Unique and top song counts come from SongStats for the same date and zone used to select
         * the plays.
         */
        val stats = SongStats.summarize(plays, date, zone)
        return write(
            context = context,
            date = date.toString(),
            zone = zone.id,
            plays = plays,
            uniqueSongs = stats.uniqueSongs,
            top = stats.topSongs,
            stem = "songs-$date",
        )
    }

    fun exportAll(context: Context, zone: ZoneId = ZoneId.systemDefault()): Result {
        // Reads at most 5000 history entries.
        val plays = SongLibraryDb.get(context).history(5000, false)
        // Unique songs are distinct fingerprints; plays with fingerprints a, a and b give 2.
        val unique = plays.map { it.fingerprint }.toSet().size
        return write(
            context = context,
            date = "all",
            zone = zone.id,
            plays = plays,
            uniqueSongs = unique,
            top = emptyList(),
            stem = "songs-all",
        )
    }

    private fun write(
        context: Context,
        date: String,
        zone: String,
        plays: List<SongPlay>,
        uniqueSongs: Int,
        top: List<Pair<String, Int>>,
        stem: String,
    ): Result {
        // Creates the folder if it is absent. writeText replaces an existing file, so exporting
        // the same day twice overwrites the first export.
        val dir = File(context.filesDir, "musicvision").apply { mkdirs() }
        val json = File(dir, "$stem.json")
        val csv = File(dir, "$stem.csv")
        json.writeText(SongExportFormat.json(date, zone, plays, uniqueSongs, top))
        csv.writeText(SongExportFormat.csv(plays))
        return Result(json, csv, plays.size)
    }
}
