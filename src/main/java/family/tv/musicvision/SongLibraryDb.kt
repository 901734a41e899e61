/*
 * Records what the app hears and shows in one SQLite database: a log of single plays, a running
 * tally per song, cached video matches, song visuals, artist images and imported local videos.
 * insertPlay writes a play row and updates that song's tally in the same transaction. Reads of
 * plays go through queryPlays and readPlay, and small Cursor helpers turn missing or NULL columns
 * into empty strings, zero or a null flag. onCreate builds the latest schema at once, while
 * onUpgrade applies version steps in order so an older file reaches the same tables and columns.
 * The companion keeps one shared instance, created lazily under a lock.
 */
package family.tv.musicvision

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/**
 * Passes the application context to the helper, so a long-lived shared instance does not hold on
 * to the caller's Activity.
 */
class SongLibraryDb(context: Context) : SQLiteOpenHelper(
    context.applicationContext,
    DB_NAME,
    null,
    DB_VERSION,
) {
    /**
     * Runs only for a new database file and builds the full version-6 schema directly, so it must
     * stay equal to what the upgrade steps produce from older versions.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            """
            CREATE TABLE song_plays (
              id INTEGER PRIMARY KEY AUTOINCREMENT,
              fingerprint TEXT NOT NULL,
              artist TEXT NOT NULL,
              title TEXT NOT NULL,
              raw_metadata TEXT NOT NULL,
              station_id TEXT NOT NULL,
              station_name TEXT NOT NULL,
              played_at TEXT NOT NULL,
              source TEXT NOT NULL,
              device_id TEXT NOT NULL DEFAULT '',
              play_key TEXT NOT NULL DEFAULT '',
              played_at_ms INTEGER NOT NULL DEFAULT 0
            )
            """.trimIndent(),
        )
        db.execSQL("CREATE INDEX idx_song_plays_played_at ON song_plays(played_at)")
        // The millisecond column is what the range queries in playsForDay and history ordering
        // use; the text column index is kept alongside it.
        db.execSQL("CREATE INDEX idx_song_plays_played_at_ms ON song_plays(played_at_ms)")
        db.execSQL("CREATE INDEX idx_song_plays_fingerprint ON song_plays(fingerprint)")
        // Composite index matching hasRecent's lookup by fingerprint plus a played_at_ms range.
        db.execSQL(
            "CREATE INDEX idx_song_plays_fp_ms " +
                "ON song_plays(fingerprint, played_at_ms)",
        )
        // The unique play_key is what lets insertPlay drop a repeated play with CONFLICT_IGNORE
        // instead of storing it twice.
        db.execSQL("CREATE UNIQUE INDEX idx_song_plays_play_key ON song_plays(play_key)")
        db.execSQL(SONGS_SQL)
        db.execSQL(VIDEO_SQL)
        db.execSQL(LOCAL_SQL)
        db.execSQL(VISUAL_SQL)
        db.execSQL(ARTIST_IMAGE_SQL)
    }

    /**
     * Steps are cumulative and chosen by oldVersion. From 3, the <4 step creates song_visuals with
     * every current column, the <5 step skips the image_kinds ALTER and adds artist_images, and
     * the 4..5 step is skipped. From 4, image_kinds, artist_images and the three stream columns
     * are added.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        if (oldVersion < 2) {
            // SONGS_SQL uses IF NOT EXISTS, so running it here and again in the <3 step is
            // harmless for a version-1 file.
            db.execSQL(SONGS_SQL)
        }
        if (oldVersion < 3) {
            db.execSQL(SONGS_SQL)
            // The new NOT NULL columns need a DEFAULT because existing rows have no value for
            // them.
            db.execSQL("ALTER TABLE song_plays ADD COLUMN device_id TEXT NOT NULL DEFAULT ''")
            db.execSQL("ALTER TABLE song_plays ADD COLUMN play_key TEXT NOT NULL DEFAULT ''")
            db.execSQL(
                "ALTER TABLE song_plays ADD COLUMN played_at_ms INTEGER NOT NULL DEFAULT 0",
            )
            // Gives each old row a distinct key before the unique index is built. Without it every
            // row would share '' and the index creation would fail. For example, id 7 with
            // fingerprint abc becomes legacy|7|abc.
            db.execSQL(
                "UPDATE song_plays SET play_key = 'legacy|' || id || '|' || fingerprint " +
                    "WHERE play_key = ''",
            )
            db.execSQL(
                "CREATE UNIQUE INDEX IF NOT EXISTS idx_song_plays_play_key " +
                    "ON song_plays(play_key)",
            )
            db.execSQL(
                "CREATE INDEX IF NOT EXISTS idx_song_plays_played_at_ms " +
                    "ON song_plays(played_at_ms)",
            )
            db.execSQL(
                "CREATE INDEX IF NOT EXISTS idx_song_plays_fp_ms " +
                    "ON song_plays(fingerprint, played_at_ms)",
            )
            // Fills played_at_ms from the text timestamps of the old rows, which the ALTER left at
            // 0.
            backfillMillis(db)
        }
        if (oldVersion < 4) {
            db.execSQL(VISUAL_SQL)
        }
        // Only tables first built at version 4 need image_kinds added, because VISUAL_SQL already
        // declares it for tables created by later steps or by onCreate.
        if (oldVersion < 5) {
            // song_visuals tables created at version 4 lack image_kinds.
            if (oldVersion >= 4) {
                db.execSQL(
                    "ALTER TABLE song_visuals ADD COLUMN image_kinds TEXT NOT NULL DEFAULT ''",
                )
            }
            db.execSQL(ARTIST_IMAGE_SQL)
        }
        // Limited to 4 and 5 because older files got song_visuals from VISUAL_SQL with these
        // columns already present, and adding them again would fail as duplicate columns.
        if (oldVersion in 4..5) {
            db.execSQL("ALTER TABLE song_visuals ADD COLUMN stream_url TEXT NOT NULL DEFAULT ''")
            db.execSQL("ALTER TABLE song_visuals ADD COLUMN stream_urls TEXT NOT NULL DEFAULT ''")
            db.execSQL(
                "ALTER TABLE song_visuals ADD COLUMN video_checked_at_ms INTEGER NOT NULL DEFAULT 0",
            )
        }
    }

    /**
     * Returns the new row id, or -1 when a row with the same play_key already exists. The play row
     * and the song tally change commit together or not at all.
     */
    fun insertPlay(play: SongPlay): Long {
        val db = writableDatabase
        db.beginTransaction()
        try {
            // A blank playKey is replaced by one derived from device, time and fingerprint, so the
            // same play reported twice maps to the same key.
            val key = play.playKey.ifBlank {
                FamilySync.playKey(play.deviceId, play.playedAt, play.fingerprint)
            }
            val values = ContentValues().apply {
                put("fingerprint", play.fingerprint)
                put("artist", play.artist)
                put("title", play.title)
                put("raw_metadata", play.rawMetadata)
                put("station_id", play.stationId)
                put("station_name", play.stationName)
                put("played_at", play.playedAt.toString())
                put("source", play.source)
                put("device_id", play.deviceId)
                put("play_key", key)
                // Both the ISO text and epoch milliseconds are stored; range queries and ordering
                // use the millisecond column.
                put("played_at_ms", play.playedAt.toEpochMilli())
            }
            val id = db.insertWithOnConflict(
                "song_plays",
                null,
                values,
                SQLiteDatabase.CONFLICT_IGNORE,
            )
            // For a duplicate, nothing was written, so the transaction is still ended as
            // successful and rememberSong is skipped, keeping play_count from counting the same
            // play twice.
            if (id == -1L) {
                db.setTransactionSuccessful()
                return -1
            }
            rememberSong(db, play)
            db.setTransactionSuccessful()
            return id
        } finally {
            db.endTransaction()
        }
    }

    /**
     * True if the fingerprint has a play within the inclusive window from now minus windowMs to
     * now. With now at 10000 ms and windowMs 3000, plays at 7000 through 10000 match, and a play
     * stamped after now does not. LIMIT 1 keeps it an existence check.
     */
    fun hasRecent(fingerprint: String, now: Instant, windowMs: Long): Boolean {
        val from = now.toEpochMilli() - windowMs
        val to = now.toEpochMilli()
        readableDatabase.query(
            "song_plays",
            arrayOf(""),
            "fingerprint = ? AND played_at_ms >= ? AND played_at_ms <= ?",
            arrayOf(fingerprint, from.toString(), to.toString()),
            null,
            null,
            null,
            "1",
        ).use { cursor -> return cursor.moveToFirst() }
    }

    /**
     * Runs inside insertPlay's transaction, so the read of play_count and the following write see
     * a consistent row. A first play inserts a tally with count 1 and equal first and last times.
     * Later plays add 1, overwrite artist and title with the latest spelling, and leave
     * first_played_at alone.
     */
    private fun rememberSong(db: SQLiteDatabase, play: SongPlay) {
        val count = db.query(
            "songs",
            arrayOf("play_count"),
            "fingerprint = ?",
            arrayOf(play.fingerprint),
            null,
            null,
            null,
            "1",
        ).use { cursor -> if (cursor.moveToFirst()) cursor.getInt(0) else null }
        if (count == null) {
            val values = ContentValues().apply {
                put("fingerprint", play.fingerprint)
                put("artist", play.artist)
                put("title", play.title)
                put("play_count", 1)
                put("first_played_at", play.playedAt.toString())
                put("last_played_at", play.playedAt.toString())
            }
            db.insert("songs", null, values)
        } else {
            val values = ContentValues().apply {
                put("artist", play.artist)
                put("title", play.title)
                put("play_count", count + 1)
                // Set to this play's time as given, without comparing it to the stored value.
                put("last_played_at", play.playedAt.toString())
            }
            db.update("songs", values, "fingerprint = ?", arrayOf(play.fingerprint))
        }
    }

    fun songCount(): Int {
        // Returns 0 if the query yields no row.
        readableDatabase.rawQuery("SELECT COUNT(*) FROM songs", null).use { cursor ->
            return if (cursor.moveToFirst()) cursor.getInt(0) else 0
        }
    }

    fun historyCount(): Int {
        readableDatabase.rawQuery("SELECT COUNT(*) FROM song_plays", null).use { cursor ->
            return if (cursor.moveToFirst()) cursor.getInt(0) else 0
        }
    }

    /**
     * Newest songs by last_played_at text, with limit clamped to 1..5000, so 0 gives 1 and 10000
     * gives 5000. Instant.parse throws if a stored timestamp text does not parse.
     */
    fun songs(limit: Int = 200): List<SongRecord> {
        val rows = mutableListOf<SongRecord>()
        readableDatabase.query(
            "songs",
            null,
            null,
            null,
            null,
            null,
            "last_played_at DESC",
            limit.coerceIn(1, 5000).toString(),
        ).use { cursor ->
            while (cursor.moveToNext()) {
                rows += SongRecord(
                    fingerprint = cursor.str("fingerprint"),
                    artist = cursor.str("artist"),
                    title = cursor.str("title"),
                    playCount = cursor.lng("play_count").toInt(),
                    firstPlayedAt = Instant.parse(cursor.str("first_played_at")),
                    lastPlayedAt = Instant.parse(cursor.str("last_played_at")),
                )
            }
        }
        return rows
    }

    fun recentPlays(limit: Int = 200): List<SongPlay> = history(limit, newestFirst = true)

    /**
     * When newest-first, ties on the same millisecond fall back to id descending, so the
     * later-inserted row comes first.
     */
    fun history(limit: Int = 5000, newestFirst: Boolean = true): List<SongPlay> {
        val order = if (newestFirst) {
            "played_at_ms DESC, id DESC"
        } else {
            ""
        }
        return queryPlays(
            selection = null,
            args = null,
            order = order,
            limit = limit,
        )
    }

    fun playsAfterId(exclusiveId: Long, limit: Int = 2000): List<SongPlay> =
        queryPlays(
            selection = "",
            args = arrayOf(exclusiveId.toString()),
            order = "",
            limit = limit,
        )

    /**
     * Uses the range from PlayTime.dayRange as inclusive bounds, so its last value plus one
     * becomes the exclusive upper bound. For a range of 1000..1999 the query is 1000 <=
     * played_at_ms < 2000. At most 5000 plays are returned.
     */
    fun playsForDay(
        date: LocalDate,
        zone: ZoneId = ZoneId.systemDefault(),
    ): List<SongPlay> {
        val range = PlayTime.dayRange(date, zone)
        return queryPlays(
            "played_at_ms >= ? AND played_at_ms < ?",
            arrayOf(range.first.toString(), (range.last + 1L).toString()),
            "",
            5000,
        )
    }

    /**
     * Summarizes only what playsForDay returns, so a day with more than 5000 plays is summarized
     * from a capped list.
     */
    fun dailySummary(
        date: LocalDate,
        zone: ZoneId = ZoneId.systemDefault(),
    ): DailySongSummary = SongStats.summarize(playsForDay(date, zone), date, zone)

    /**
     * Shared reader for play lists. The limit is clamped to 1..5000, and rows that readPlay
     * rejects are dropped, so the list can be shorter than the limit even when more rows exist.
     */
    private fun queryPlays(
        selection: String?,
        args: Array<String>?,
        order: String,
        limit: Int,
    ): List<SongPlay> {
        val rows = mutableListOf<SongPlay>()
        readableDatabase.query(
            "song_plays",
            null,
            selection,
            args,
            null,
            null,
            order,
            limit.coerceIn(1, 5000).toString(),
        ).use { cursor ->
            while (cursor.moveToNext()) {
                readPlay(cursor)?.let { rows += it }
            }
        }
        return rows
    }

    /**
     * Prefers the ISO text time and falls back to played_at_ms only when it is positive. A row
     * with unreadable text and 0 ms returns null and is skipped by the caller.
     */
    private fun readPlay(c: android.database.Cursor): SongPlay? {
        val stringTime = c.str("played_at")
        val millis = c.lng("played_at_ms")
        val at = runCatching { Instant.parse(stringTime) }.getOrNull()
            ?: if (millis > 0) Instant.ofEpochMilli(millis) else return null
        return SongPlay(
            id = c.lng(""),
            fingerprint = c.str("fingerprint"),
            artist = c.str("artist"),
            title = c.str("title"),
            rawMetadata = c.str("raw_metadata"),
            stationId = c.str("station_id"),
            stationName = c.str("station_name"),
            playedAt = at,
            source = c.str("source").ifBlank { "icy_media3" },
            deviceId = c.str("device_id"),
            playKey = c.str("play_key"),
        )
    }

    /**
     * One match per fingerprint: CONFLICT_REPLACE on the primary key swaps out the whole previous
     * row. kind is stored by enum name.
     */
    fun upsertVideoMatch(match: VideoMatch) {
        val values = ContentValues().apply {
            put("fingerprint", match.fingerprint)
            put("artist", match.artist)
            put("title", match.title)
            put("video_id", match.videoId)
            put("video_url", match.videoUrl)
            put("channel_name", match.channelName)
            // An unknown duration is stored as SQL NULL, so videoMatch can return null rather than
            // 0.
            if (match.durationSeconds == null) putNull("duration_seconds") else put(
                "duration_seconds",
                match.durationSeconds,
            )
            put("kind", match.kind.name)
            put("verified", if (match.verified) 1 else 0)
            put("last_checked_at", match.lastCheckedAt?.toString())
        }
        writableDatabase.insertWithOnConflict(
            "video_matches",
            null,
            values,
            SQLiteDatabase.CONFLICT_REPLACE,
        )
    }

    /**
     * Returns null when no match is stored for the fingerprint.
     */
    fun videoMatch(fingerprint: String): VideoMatch? {
        readableDatabase.query(
            "video_matches",
            null,
            "fingerprint = ?",
            arrayOf(fingerprint),
            null,
            null,
            null,
            "1",
        ).use { c ->
            if (!c.moveToFirst()) return null
            return VideoMatch(
                fingerprint = c.str("fingerprint"),
                artist = c.str("artist"),
                title = c.str("title"),
                videoId = c.str("video_id"),
                videoUrl = c.str("video_url"),
                channelName = c.str("channel_name"),
                durationSeconds = if (c.columnNull("duration_seconds")) {
                    null
                } else {
                    c.lng("duration_seconds").toInt()
                },
                kind = runCatching {
                    VideoKind.valueOf(c.str("kind")).canonical()
                }.getOrDefault(VideoKind.UNKNOWN),
                verified = c.lng("verified") == 1L,
                lastCheckedAt = c.str("last_checked_at").takeIf { it.isNotBlank() }
                    ?.let(Instant::parse),
            )
        }
    }

    /**
     * Keyed by uri, so importing the same uri again replaces the earlier entry.
     */
    fun upsertLocalVideo(entry: LocalVideoEntry) {
        val values = ContentValues().apply {
            put("uri", entry.uri)
            put("display_name", entry.displayName)
            put("mime_type", entry.mimeType)
            put("size_bytes", entry.sizeBytes)
            if (entry.durationMs == null) putNull("duration_ms") else put(
                "duration_ms",
                entry.durationMs,
            )
            put("imported_at", entry.importedAt.toString())
        }
        writableDatabase.insertWithOnConflict(
            "local_videos",
            null,
            values,
            SQLiteDatabase.CONFLICT_REPLACE,
        )
    }

    /**
     * One row per fingerprint, fully replaced on each call. The list fields are stored as
     * newline-joined text, so an empty list stores an empty string.
     */
    fun upsertVisual(visual: SongVisual) {
        val values = ContentValues().apply {
            put("fingerprint", visual.fingerprint)
            put("artist", visual.artist)
            put("title", visual.title)
            put("status", visual.status.name)
            put("", visual.artUrl)
            put("art_source", visual.artSource)
            put("attribution", visual.attribution)
            put("image_urls", visual.imageUrls.joinToString("\n"))
            put("video_url", visual.videoUrl)
            put("video_source", visual.videoSource)
            put("video_verified", if (visual.videoVerified) 1 else 0)
            put("checked_at_ms", visual.checkedAtMs)
            put("image_kinds", visual.imageKinds.joinToString("\n"))
            put("stream_url", visual.streamUrl)
            put("stream_urls", visual.streamUrls.joinToString("\n"))
            put("video_checked_at_ms", visual.videoCheckedAtMs)
        }
        writableDatabase.insertWithOnConflict(
            "song_visuals",
            null,
            values,
            SQLiteDatabase.CONFLICT_REPLACE,
        )
    }

    /**
     * Returns null when no row exists. The newline-joined lists are split back and blank pieces
     * removed, so an empty column yields an empty list, and an item that itself contained a
     * newline comes back as two items.
     */
    fun visualFor(fingerprint: String): SongVisual? {
        readableDatabase.query(
            "song_visuals",
            null,
            "fingerprint = ?",
            arrayOf(fingerprint),
            null,
            null,
            null,
            "1",
        ).use { c ->
            if (!c.moveToFirst()) return null
            return SongVisual(
                fingerprint = c.str("fingerprint"),
                artist = c.str("artist"),
                title = c.str("title"),
                status = runCatching { VisualStatus.valueOf(c.str("status")) }.getOrDefault(
                    VisualStatus.PENDING,
                ),
                artUrl = c.str(""),
                artSource = c.str("art_source"),
                attribution = c.str("attribution"),
                imageUrls = c.str("image_urls").split('\n').filter(String::isNotBlank),
                imageKinds = c.str("image_kinds").split('\n').filter(String::isNotBlank),
                videoUrl = c.str("video_url"),
                videoSource = c.str("video_source"),
                videoVerified = c.lng("video_verified") == 1L,
                checkedAtMs = c.lng("checked_at_ms"),
                streamUrl = c.str("stream_url"),
                streamUrls = c.str("stream_urls").split('\n').filter(String::isNotBlank),
                videoCheckedAtMs = c.lng("video_checked_at_ms"),
            )
        }
    }

    fun upsertArtistImage(image: ArtworkImage) {
        // Only verified images with an artist key are cached; release and
        // ambient images are skipped.
        if (!image.verified ||
            image.artistKey.isBlank() ||
            image.kind == ImageKind.RELEASE ||
            image.kind == ImageKind.AMBIENT
        ) return
        // checked_at_ms is set to the current time on every write, so re-saving an image resets
        // its age as seen by artistImages and purgeStaleArtistImages.
        val values = ContentValues().apply {
            put("artist_key", image.artistKey)
            put("url", image.url)
            put("kind", image.kind.name)
            put("source", image.source)
            put("attribution", image.attribution)
            put("verified", 1)
            put("checked_at_ms", System.currentTimeMillis())
        }
        // The table key is (artist_key, url), so the same url may be stored under several artist
        // keys.
        writableDatabase.insertWithOnConflict(
            "artist_images",
            null,
            values,
            SQLiteDatabase.CONFLICT_REPLACE,
        )
    }

    /**
     * Runs one query per distinct key and keeps rows whose checked_at_ms ArtistIdentity.stale does
     * not flag. The key abba matches abba and abba|live but not abbax. Because the match uses
     * LIKE, a % or _ inside a key acts as a wildcard.
     */
    fun artistImages(keys: List<String>): List<ArtworkImage> {
        if (keys.isEmpty()) return emptyList()
        val out = mutableListOf<ArtworkImage>()
        for (key in keys.distinct()) {
            // Matches the key itself and keys scoped as "key|...".
            readableDatabase.query(
                "artist_images",
                null,
                "artist_key = ? OR artist_key LIKE ?",
                arrayOf(key, "$key|%"),
                null,
                null,
                null,
            ).use { cursor ->
                while (cursor.moveToNext()) {
                    if (!ArtistIdentity.stale(cursor.lng("checked_at_ms"))) {
                        out += ArtworkImage(
                            url = cursor.str("url"),
                            kind = runCatching {
                                ImageKind.valueOf(cursor.str("kind"))
                            }.getOrDefault(ImageKind.ARTIST),
                            artistKey = cursor.str("artist_key"),
                            source = cursor.str("source"),
                            attribution = cursor.str("attribution"),
                            verified = cursor.lng("verified") == 1L,
                        )
                    }
                }
            }
        }
        // Removes repeated urls, keeping the first one found, so the order of keys decides which
        // artist_key and kind survive.
        return out.distinctBy { it.url }
    }

    /** Deletes old cached images stored under the given artist keys. */
    fun purgeStaleArtistImages(keys: List<String>) {
        // An empty key list deletes nothing.
        if (keys.isEmpty()) return
        val db = writableDatabase
        for (key in keys.distinct()) {
            db.delete(
                "artist_images",
                "(artist_key = ? OR artist_key LIKE ?) AND checked_at_ms > 1000000000000 AND checked_at_ms < ?",
                arrayOf(key, "$key|%", ""),
            )
        }
    }

    /**
     * Entries come back with the latest imported_at first, and Instant.parse throws on unreadable
     * stored times.
     */
    fun localVideos(): List<LocalVideoEntry> {
        val rows = mutableListOf<LocalVideoEntry>()
        readableDatabase.query(
            "local_videos",
            null,
            null,
            null,
            null,
            null,
            "imported_at DESC",
        ).use { c ->
            while (c.moveToNext()) {
                rows += LocalVideoEntry(
                    uri = c.str("uri"),
                    displayName = c.str("display_name"),
                    mimeType = c.str("mime_type"),
                    sizeBytes = c.lng("size_bytes"),
                    durationMs = if (c.columnNull("duration_ms")) null else c.lng("duration_ms"),
                    importedAt = Instant.parse(c.str("imported_at")),
                )
            }
        }
        return rows
    }

    /**
     * Runs only from the version-3 upgrade step. Rows are gathered first and updated after the
     * cursor is closed, so the updates never run while the result set is still being read. Texts
     * that do not parse leave played_at_ms at 0, and readPlay then relies on the text.
     */
    private fun backfillMillis(db: SQLiteDatabase) {
        val toFix = mutableListOf<Pair<Long, Long>>()
        try {
            db.rawQuery(
                "SELECT id, played_at FROM song_plays WHERE played_at_ms = 0",
                null,
            ).use { cursor ->
                while (cursor.moveToNext()) {
                    val millis = runCatching {
                        Instant.parse(cursor.getString(1)).toEpochMilli()
                    }.getOrDefault(0L)
                    if (millis > 0) toFix += cursor.getLong(0) to millis
                }
            }
            for ((id, millis) in toFix) {
                val values = ContentValues().apply { put("played_at_ms", millis) }
                db.update("song_plays", values, "", arrayOf(id.toString()))
            }
        } catch (e: Exception) {
            Log.w(TAG, "MusicVision kept existing plays; timestamp backfill was incomplete", e)
        }
    }

    /**
     * A missing column or NULL value reads as an empty string, never null.
     */
    private fun Cursor.str(name: String): String {
        val i = getColumnIndex(name)
        if (i < 0 || isNull(i)) return ""
        return getString(i) ?: ""
    }

    /**
     * A missing column or NULL value reads as 0.
     */
    private fun Cursor.lng(name: String): Long {
        val i = getColumnIndex(name)
        return if (i < 0 || isNull(i)) 0L else getLong(i)
    }

    /**
     * A missing column counts as NULL, so callers fall back to null for it.
     */
    private fun Cursor.columnNull(name: String): Boolean {
        val i = getColumnIndex(name)
        return i < 0 || isNull(i)
    }

    companion object {
        const val DB_NAME = "musicvision.db"
        /**
         * Raising this number must come with a new onUpgrade step and a matching change in
         * onCreate.
         */
        const val DB_VERSION = 6
        private const val TAG = "MusicVision"

        /**
         * Volatile so a thread reading instance outside the lock sees an instance that another
         * thread has fully published.
         */
        @Volatile
        private var instance: SongLibraryDb? = null

        /**
         * Double-checked locking: the context is used only by the call that creates the instance,
         * and later calls return the same object.
         */
        fun get(context: Context): SongLibraryDb = instance ?: synchronized(this) {
            instance ?: SongLibraryDb(context).also { instance = it }
        }

        /**
         * Closes and clears the shared instance, so the next get opens a new helper.
         */
        fun forget() {
            instance?.close()
            instance = null
        }

        /**
         * IF NOT EXISTS lets this statement run from onCreate and from more than one upgrade step.
         */
        private val SONGS_SQL =
            """
            CREATE TABLE IF NOT EXISTS songs (
              fingerprint TEXT PRIMARY KEY,
              artist TEXT NOT NULL,
              title TEXT NOT NULL,
              play_count INTEGER NOT NULL,
              first_played_at TEXT NOT NULL,
              last_played_at TEXT NOT NULL
            )
            """.trimIndent()

        private val VIDEO_SQL =
            """
            CREATE TABLE IF NOT EXISTS video_matches (
              fingerprint TEXT PRIMARY KEY,
              artist TEXT NOT NULL,
              title TEXT NOT NULL,
              video_id TEXT NOT NULL,
              video_url TEXT NOT NULL,
              channel_name TEXT NOT NULL,
              duration_seconds INTEGER,
              kind TEXT NOT NULL,
              verified INTEGER NOT NULL,
              last_checked_at TEXT
            )
            """.trimIndent()

        /**
         * Already declares the columns that onUpgrade adds by ALTER for version-4 and version-5
         * files, so both paths end with the same columns.
         */
        private val VISUAL_SQL =
            """
            CREATE TABLE IF NOT EXISTS song_visuals (
              fingerprint TEXT PRIMARY KEY,
              artist TEXT NOT NULL,
              title TEXT NOT NULL,
              status TEXT NOT NULL,
              art_url TEXT NOT NULL DEFAULT '',
              art_source TEXT NOT NULL DEFAULT '',
              attribution TEXT NOT NULL DEFAULT '',
              image_urls TEXT NOT NULL DEFAULT '',
              video_url TEXT NOT NULL DEFAULT '',
              video_source TEXT NOT NULL DEFAULT '',
              video_verified INTEGER NOT NULL DEFAULT 0,
              checked_at_ms INTEGER NOT NULL DEFAULT 0,
              image_kinds TEXT NOT NULL DEFAULT '',
              stream_url TEXT NOT NULL DEFAULT '',
              stream_urls TEXT NOT NULL DEFAULT '',
              video_checked_at_ms INTEGER NOT NULL DEFAULT 0
            )
            """.trimIndent()

        /**
         * The composite key allows one row per artist key and url pair.
         */
        private val ARTIST_IMAGE_SQL =
            """
            CREATE TABLE IF NOT EXISTS artist_images (
              artist_key TEXT NOT NULL,
              url TEXT NOT NULL,
              kind TEXT NOT NULL,
              source TEXT NOT NULL,
              attribution TEXT NOT NULL,
              verified INTEGER NOT NULL,
              checked_at_ms INTEGER NOT NULL,
              PRIMARY KEY (artist_key, url)
            )
            """.trimIndent()

        private val LOCAL_SQL =
            """
            CREATE TABLE IF NOT EXISTS local_videos (
              uri TEXT PRIMARY KEY,
              display_name TEXT NOT NULL,
              mime_type TEXT NOT NULL,
              size_bytes INTEGER NOT NULL,
              duration_ms INTEGER,
              imported_at TEXT NOT NULL
            )
            """.trimIndent()
    }
}
