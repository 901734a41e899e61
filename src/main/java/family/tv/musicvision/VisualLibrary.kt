/*
 * Works out a song's visual record (artwork, artist images and a verified video) from a local
 * database and swappable lookup sources, then caches the chosen images on disk. schedule queues a
 * resolve on one background thread, and the shared generation counter lets a newer song make older
 * work stop at several checkpoints. resolve asks VisualPolicy which lookups are due and picks one
 * of four paths; each ends in remember, which merges stored and fetched artist images, applies the
 * photo policy, saves the record and any verified video, and caches image files. cacheImage,
 * download and imageBytes fetch and check those files.
 */
package family.tv.musicvision

import android.content.Context
import android.util.Log
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.net.URISyntaxException
import java.security.MessageDigest
import java.time.Instant
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger

object VisualLibrary {
    private const val TAG = "FamilyRadioPower"
    /**
     * One thread means queued lookups run one at a time, in the order they were scheduled.
     */
    private val io = Executors.newSingleThreadExecutor()

    // Bumped for every scheduled song; work for an older ticket is abandoned.
    private val generation = AtomicInteger()

    /**
     * The default stub returns null, so until useNetwork runs, every full lookup ends as NO_MATCH
     * or keeps a MANUAL record.
     */
    @Volatile var source: VisualSource = VisualSource { _, _ -> null }

    // Receives partial artist image results while an artist lookup is running.
    @Volatile var artistBatch: ((List<ArtworkImage>) -> Unit)? = null

    @Volatile var videos: VideoVisualSource = VideoVisualSource { _, _ -> null }

    /**
     * The default returns no images, so artist lookups add nothing until useNetwork replaces it.
     */
    @Volatile var artists: ArtistVisualSource = ArtistVisualSource { emptyList() }

    fun useNetwork() {
        source = HttpsVisualSource
        artists = HttpsVisualSource
        videos = HttpsVisualSource
    }

    /**
     * The ticket is taken before queueing. If another song is scheduled before this task starts,
     * the task returns without doing anything. Any exception is only logged.
     */
    fun schedule(context: Context, artist: String, title: String) {
        // Only the application context is captured, so queued work does not hold on to the
        // caller's context.
        val appContext = context.applicationContext
        val ticket = generation.incrementAndGet()
        io.execute {
            if (ticket != generation.get()) return@execute
            runCatching { resolve(appContext, artist, title, ticket = ticket) }
                .onFailure { Log.i(TAG, "visual lookup skipped") }
        }
    }

    /**
     * A direct call takes the current generation as its ticket. It is treated as stale only if
     * schedule runs while it is working.
     */
    fun resolve(
        context: Context,
        artist: String,
        title: String,
        nowMs: Long = System.currentTimeMillis(),
        ticket: Int = generation.get(),
    ): SongVisual {
        val policy = PhotoPolicyStore.read(context)
        val db = SongLibraryDb.get(context)
        val fingerprint = SongNormalizer.fingerprint(artist, title)
        val credits = ArtworkLibrary.credits(artist)
        val existing = db.visualFor(fingerprint)
        val lookup = VisualPolicy.needsLookup(existing, nowMs)
        val videoLookup = VisualPolicy.needsVideoLookup(existing, nowMs)
        // Only ARTIST and PERFORMANCE images, across all credited artists, count towards deciding
        // whether an artist lookup is due.
        val artistImageCount = db.artistImages(credits.map { ArtworkLibrary.artistKey(it.name) })
            .count { it.kind == ImageKind.ARTIST || it.kind == ImageKind.PERFORMANCE }
        val artistLookup = VisualPolicy.needsArtistLookup(artistImageCount, existing?.checkedAtMs ?: 0L, nowMs)
        if (!lookup && !videoLookup && !artistLookup)
            // existing!! throws if the policy reports nothing due for a missing record. Under
            // schedule, that failure is only logged.
            return remember(db, existing!!, credits, policy = policy, ticket = ticket)
        // Only the video is due, so remember gets no network access for artist images.
        if (!lookup && existing != null && !artistLookup) {
            val videoOnly = runCatching { videos.lookupVideo(artist, title) }.getOrNull()
            // fingerprint and checkedAtMs are kept so a video refresh does not reset when the song
            // metadata was last checked. If the lookup fails or returns null, only updatedAtMs
            // moves.
            val updated = videoOnly?.let { VisualPolicy.merge(existing, it) }?.copy(
                fingerprint = existing.fingerprint,
                checkedAtMs = existing.checkedAtMs,
                updatedAtMs = nowMs,
            ) ?: existing.copy(updatedAtMs = nowMs)
            return remember(db, updated, credits, policy = policy, ticket = ticket)
        }
        if (!lookup && existing != null && artistLookup) {
            // The video is fetched only if it is due as well. Otherwise the existing record goes
            // on with its timestamps unchanged.
            val withVideo = if (!videoLookup) existing else runCatching { videos.lookupVideo(artist, title) }.getOrNull()
                ?.let { VisualPolicy.merge(existing, it) }
                ?.copy(fingerprint = existing.fingerprint, checkedAtMs = existing.checkedAtMs, updatedAtMs = nowMs)
                ?: existing.copy(updatedAtMs = nowMs)
            return remember(db, withVideo, credits, allowNetwork = true, context = context, nowMs = nowMs, policy = policy, ticket = ticket)
        }
        // A thrown lookup is treated like no match.
        val found = runCatching { source.lookup(artist, title) }.getOrNull()
        val base = when {
            // A MANUAL record survives a miss, and only its check time is refreshed.
            found == null && existing?.status == VisualStatus.MANUAL -> existing.copy(checkedAtMs = nowMs)
            found == null -> SongVisual(
                fingerprint = fingerprint,
                status = VisualStatus.NO_MATCH,
                artist = SongNormalizer.display(artist),
                title = SongNormalizer.display(title),
                checkedAtMs = nowMs,
            )
            // A hit on a MANUAL record takes the found artwork but keeps the user's artist, title
            // and MANUAL status.
            existing?.status == VisualStatus.MANUAL -> found.copy(
                fingerprint = fingerprint,
                status = VisualStatus.MANUAL,
                artist = existing.artist,
                title = existing.title,
                checkedAtMs = nowMs,
            )
            else -> found.copy(fingerprint = fingerprint, checkedAtMs = nowMs)
        }
        return remember(db, base.copy(updatedAtMs = nowMs), credits, allowNetwork = true, context = context, nowMs = nowMs, policy = policy, ticket = ticket)
    }

    private fun remember(
        db: SongLibraryDb,
        song: SongVisual,
        credits: List<ArtistCredit>,
        allowNetwork: Boolean = false,
        context: Context? = null,
        nowMs: Long = 0L,
        policy: PhotoLibrary = PhotoLibrary(),
        ticket: Int = generation.get(),
    ): SongVisual {
        val artistKeys = credits.map { ArtworkLibrary.artistKey(it.name) }
        // Stale images are purged before stored images are read back for decoration.
        db.purgeStaleArtistImages(artistKeys)
        var current = PhotoPolicy.apply(
            ArtworkLibrary.decorate(song, db.artistImages(artistKeys), credits),
            policy,
        )
        // A stale ticket gets the decorated record back without anything being saved or cached.
        if (ticket != generation.get()) return current
        if (allowNetwork) for (credit in credits) {
            // Blank keys and ambiguous names are never looked up online.
            if (ArtworkLibrary.artistKey(credit.name).isBlank() || ArtworkLibrary.ambiguous(credit.name)) continue
            if (ticket != generation.get()) return current
            // Partial batches arrive here while lookupArtist runs. Each non-stale batch is saved,
            // cached and written into the record at once, so results show before the lookup
            // finishes.
            val accepted = { artists: List<ArtworkImage> ->
                if (ticket == generation.get()) {
                    val filtered = ArtworkLibrary.oneIdentity(artists, credit.name).filterNot {
                        ArtistGallery.placeholder(it.url) || PhotoPolicy.blocks(policy, credit.name, it.url)
                    }
                    filtered.forEach { artist ->
                        db.upsertArtistImage(artist)
                        if (context != null) runCatching { cacheImage(context, artist.url, nowMs) }
                    }
                    current = PhotoPolicy.apply(ArtworkLibrary.decorate(current, filtered, credits), policy)
                    db.upsertVisual(current)
                }
            }
            // artistBatch is shared global state. It is set only while this one lookupArtist call
            // runs.
            artistBatch = accepted
            val artists = runCatching { VisualLibrary.artists.lookupArtist(credit.name) }.getOrElse { emptyList() }
            artistBatch = null
            if (ticket != generation.get()) return current
            // The final list goes through the same identity and block filtering as the partial
            // batches.
            val filtered = ArtworkLibrary.oneIdentity(artists, credit.name).filterNot {
                ArtistGallery.placeholder(it.url) || PhotoPolicy.blocks(policy, credit.name, it.url)
            }
            filtered.forEach { db.upsertArtistImage(it) }
            if (filtered.isNotEmpty()) current = PhotoPolicy.apply(
                ArtworkLibrary.decorate(current, filtered, credits),
                policy,
            )
        }
        // Images from the decorated record are written back. Here the block check uses
        // song.artist, whereas the earlier checks use each credit's name.
        ArtworkLibrary.from(current).forEach { artist ->
            if (artist.artistKey.isNotBlank() && (artist.kind == ImageKind.ARTIST || artist.kind == ImageKind.PERFORMANCE) && !PhotoPolicy.blocks(policy, song.artist, artist.url)) db.upsertArtistImage(artist)
        }
        db.upsertVisual(current)
        rememberVideo(db, current, nowMs)
        // Each URL is cached separately, and a failure for one URL does not stop the others.
        if (context != null) current.imageUrls.forEach { url ->
            runCatching { cacheImage(context, url, nowMs) }
        }
        return current
    }

    private fun rememberVideo(db: SongLibraryDb, song: SongVisual, nowMs: Long) {
        // Only a verified video with both a URL and a kind is stored.
        if (!song.videoVerified || song.videoUrl.isBlank() || song.videoKind.isBlank()) return
        // A kind name that does not parse becomes UNKNOWN and is skipped.
        val kind = runCatching { VideoKind.valueOf(song.videoKind).canonical() }.getOrDefault(VideoKind.UNKNOWN)
        if (kind == VideoKind.UNKNOWN) return
        db.upsertVideoMatch(VideoMatch(
            fingerprint = song.fingerprint,
            artist = song.artist,
            title = song.title,
            videoId = song.videoId.ifBlank { song.videoUrl },
            videoUrl = song.videoUrl,
            channelName = "Apple Music",
            durationSeconds = null,
            kind = kind,
            verified = true,
            lastCheckedAt = Instant.ofEpochMilli(song.checkedAtMs.takeIf { it > 0 } ?: nowMs),
        ))
    }

    /**
     * When no record exists, a MANUAL one is created first. The fingerprint is forced back
     * afterwards, whatever corrected returns.
     */
    fun correct(context: Context, fingerprint: String, artist: String, title: String): SongVisual {
        val db = SongLibraryDb.get(context)
        val current = db.visualFor(fingerprint) ?: SongVisual(
            fingerprint = fingerprint,
            status = VisualStatus.MANUAL,
            artist = artist,
            title = title,
        )
        val manual = VisualPolicy.corrected(current, artist, title).copy(fingerprint = fingerprint)
        db.upsertVisual(manual)
        return manual
    }

    @Throws(IOException::class, URISyntaxException::class)
    fun cacheImage(context: Context, url: String, nowMs: Long): File? {
        // A URL that does not parse, or has no host, yields null rather than an exception.
        val host = runCatching { URI(url).host }.getOrNull() ?: return null
        if (!url.startsWith("https://") || !VisualPolicy.allowedImageHost(host)) return null
        val directory = File(context.cacheDir, "musicvision-art").apply { mkdirs() }
        // The file name comes from a hash of the URL, so the same URL always maps to the same
        // file.
        val file = File(directory, digest(url))
        // A zero-length file is fetched again. Downloads over 1,500,000 bytes are not written.
        if (!file.exists() || file.length() == 0L) {
            val bytes = download(url) ?: return null
            if (bytes.size > 1_500_000) return null
            file.writeBytes(bytes)
        }
        // Trimming runs on every call, including cache hits.
        trim(directory, nowMs)
        return file
    }

    fun cachedFile(context: Context, url: String): File? {
        val directory = File(context.cacheDir, "musicvision-art")
        return File(directory, digest(url)).takeIf { it.isFile && it.length() > 0L }
    }

    fun imageFile(context: Context, url: String): File? =
        if (url.startsWith("photopolicy://")) PhotoPolicyStore.localFile(context, url)
        else cachedFile(context, url)

    private fun trim(directory: File, nowMs: Long) {
        val files = directory.listFiles()?.filter { it.isFile }.orEmpty()
        // Each entry's expiry is lastModified plus 14 days (1,209,600,000 ms). VisualPolicy.evict
        // decides which names to delete.
        val entries = files.map { CacheEntry(it.name, it.length(), it.lastModified() + 14L * 24 * 60 * 60 * 1000) }
        val remove = VisualPolicy.evict(entries, nowMs).toSet()
        files.filter { it.name in remove }.forEach { it.delete() }
    }

    private fun digest(url: String): String {
        val bytes = MessageDigest.getInstance("SHA-256").digest(url.toByteArray())
        // SHA-256 gives 32 bytes, or 64 hex characters, and only the first 40 are kept.
        return bytes.joinToString("") { "%02x".format(it) }.take(40)
    }
}

/**
 * Artist-image download over HTTPS from an allowed host only. Follows at most
 * two redirects (each re-checked against the host policy), caps the size and
 * confirms the bytes are an image.
 */
fun download(url: String, redirects: Int = 0): ByteArray? {
    val host = runCatching { URI(url).host }.getOrNull() ?: return null
    if (!url.startsWith("https://") || !VisualPolicy.allowedImageHost(host)) return null
    val conn = (URI(url).toURL().openConnection() as HttpURLConnection).apply {
        connectTimeout = 8_000
        readTimeout = 8_000
        // Redirects are followed by hand, so each hop passes the scheme and host check again at
        // the top of the recursive call.
        instanceFollowRedirects = false
        setRequestProperty("User-Agent", "FamilyTV/1.0 (artist-image-lookup)")
    }
    try {
        val code = conn.responseCode
        // With redirects at 2, a further 3xx falls through to the status check below and returns
        // null.
        if (code in 300..399 && redirects < 2) {
            val loc = conn.getHeaderField("Location") ?: return null
            val next = if (loc.startsWith("https://")) loc else {
                try { URI(url).resolve(loc).toString() } catch (_: Throwable) { return null }
            }
            // The connection is disconnected before recursing. The finally block disconnects it
            // again.
            conn.disconnect()
            return download(next, redirects + 1)
        }
        if (code !in 200..299) return null
        val bytes = conn.inputStream.use { input ->
            val out = ByteArrayOutputStream()
            val buf = ByteArray(8192)
            var total = 0
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                total += n
                // Because use takes an inline lambda, this return leaves download directly. The
                // stream still closes and the finally block still runs.
                if (total > 1_500_000) return null
                out.write(buf, 0, n)
            }
            out.toByteArray()
        }
        // Bytes that fail the image check are dropped, and null is returned.
        return bytes.takeIf { imageBytes(it) }
    } finally {
        conn.disconnect()
    }
}

/** True when the bytes start with JPEG, PNG or WebP magic and are at least 1 KB. */
private fun imageBytes(bytes: ByteArray): Boolean {
    // Tiny responses are rejected as not a real image.
    if (bytes.size < 1024) return false
    // JPEG and PNG are recognised from their first two bytes only, and WebP from four bytes. The
    // size guards are already met because of the 1024-byte minimum.
    val isJpeg = bytes.size > 2 && (bytes[0].toInt() and 0xFF) == 0xFF && (bytes[1].toInt() and 0xFF) == 0xD8
    val isPng = bytes.size > 4 && (bytes[0].toInt() and 0xFF) == 0x89 && bytes[1].toInt() == 0x50
    val isWebp = bytes.size > 12 && bytes[0].toInt() == 0x52 && bytes[1].toInt() == 0x49 &&
        bytes[8].toInt() == 0x57 && bytes[9].toInt() == 0x45
    return isJpeg || isPng || isWebp
}
