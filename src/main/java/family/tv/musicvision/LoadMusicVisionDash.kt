/*
 * Gathers the dashboard's figures from the song library database, preferences, device identity and
 * external storage into one MusicVisionDash. Most lookups sit in runCatching, so a failing source
 * falls back to a default instead of aborting the whole load.
 */
package family.tv.musicvision

import android.content.Context
import family.tv.Store
import java.time.LocalDate
import java.time.ZoneId

internal suspend fun loadMusicVisionDash(context: Context, syncVideos: Boolean): MusicVisionDash {
  val db = SongLibraryDb.get(context)
  // When syncing, a sync failure is swallowed but the count that follows is not, so a database
  // error there still propagates.
  val videos = if (syncVideos) {
    runCatching { LocalVideoLibrary.syncFromFamilyLibrary(context) }
    db.localVideos().size
  } else {
    runCatching { db.localVideos().size }.getOrDefault(0)
  }
  val zone = ZoneId.systemDefault()
  val date = LocalDate.now()
  val prefs = Store(context).prefs
  // An empty id leaves nothing after the separator in the device label, and take(8) shows at most
  // eight characters.
  val localDevice = runCatching { DeviceIdentity.getOrCreate(context) }.getOrDefault("")
  // Fallback status used when the external store can't be queried.
  val storage = runCatching { ExternalMusicStore.status(context) }.getOrDefault(
    ExternalStorageRules.assess(
      false,
      false,
      0,
      false,
    ),
  )
  val today = db.dailySummary(date, zone)
  val recent = db.recentPlays(80)
  return MusicVisionDash(
    today,
    recent,
    db.songCount(),
    db.historyCount(),
    CollectorMessages.line(SongCollector.active?.snapshot()),
    FamilySync.status(db.historyCount(), prefs.getLong("musicvision.syncCursor", 0L)).message,
    storage,
    AcousticRecognitionPolicy.statusMessage(
      prefs.getBoolean("musicvision.externalRecognition", false),
    ),
    "Dispositivo ${DeviceIdentity.modelLabel()} · ${localDevice.take(8)}",
    videos,
  )
}
