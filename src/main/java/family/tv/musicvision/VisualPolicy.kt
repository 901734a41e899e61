/*
 * Decides when a song's artwork, video or artist photos must be fetched again, builds iTunes and
 * Deezer search URLs, and turns their JSON replies into SongVisual or ArtworkImage values. A
 * result is accepted only when the normalized names agree and its URL passes the https host check,
 * so stored URLs come from the listed hosts. merge combines replies from several providers into
 * one SongVisual, and evict picks which cache files to drop. The object holds no state, and
 * callers pass the current time in as nowMs.
 */
package family.tv.musicvision

import java.net.URI
import java.net.URLEncoder
import org.json.JSONObject

object VisualPolicy {
    /**
     * 14 days, which is 1,209,600,000 ms. This is the freshness window for artwork and video, and
     * for artist photos once at least 4 have been found.
     */
    const val CACHE_TTL_MS = 14L * 24L * 60L * 60L * 1000L
    /**
     * 2 hours, which is 7,200,000 ms. This is the retry window after a NO_MATCH, or when fewer
     * than 4 artist photos were found.
     */
    const val NEGATIVE_TTL_MS = 2L * 60L * 60L * 1000L
    /**
     * 80 MiB (83,886,080 bytes), the default size cap used by evict.
     */
    const val CACHE_MAX_BYTES = 80L * 1024L * 1024L
    const val MAX_IMAGE_BYTES = 1_500_000
    const val SOURCES = "Deezer, Apple, Wikimedia Commons, and TheAudioDB. fanart.tv only with a key kept outside the repository. MusicBrainz supplies identity and cover art. No scraping."
    const val COST = "free"

    /**
     * The order of checks matters. A missing entry always triggers a lookup, and a stale identity
     * forces any non-MANUAL entry to refresh before the TTLs are consulted.
     */
    fun needsLookup(existing: SongVisual?, nowMs: Long): Boolean {
        if (existing == null) return true
        if (existing.status != VisualStatus.MANUAL &&
            ArtistIdentity.stale(existing.checkedAtMs)
        ) return true
        // A checkedAtMs of 0 means the entry was never checked, so it never counts as fresh.
        val fresh = existing.checkedAtMs > 0L &&
            nowMs - existing.checkedAtMs < CACHE_TTL_MS
        if (existing.artUrl.isNotBlank() && fresh) return false
        val recentlyMissed = existing.checkedAtMs > 0L &&
            nowMs - existing.checkedAtMs < NEGATIVE_TTL_MS
        // A miss is only re-queried once it is 2 hours old, so a song with no art is not searched
        // on every pass.
        if (existing.status == VisualStatus.NO_MATCH && recentlyMissed) {
            return false
        }
        // Only a MANUAL entry with blank art and a fresh check returns false here. For example, a
        // MANUAL entry checked 1 hour ago with no art is skipped. An entry from corrected has
        // checkedAtMs 0, so it is not fresh and is looked up.
        return existing.status != VisualStatus.MANUAL || existing.artUrl.isNotBlank() || !fresh
    }

    /**
     * Video freshness uses its own timestamp, independent of artwork. There is no shorter retry
     * window for misses, so any checked entry waits the full 14 days.
     */
    fun needsVideoLookup(existing: SongVisual?, nowMs: Long): Boolean {
        if (existing == null) return true
        if (existing.videoCheckedAtMs <= 0L) return true
        return nowMs - existing.videoCheckedAtMs >= CACHE_TTL_MS
    }

    /**
     * A stale identity overrides everything, even a full gallery. At 20 or more photos the artist
     * is never refetched. Below 4 photos it is retried after 2 hours, and from 4 to 19 after 14
     * days. For example, 3 photos checked 3 hours ago returns true.
     */
    fun needsArtistLookup(
        photoCount: Int,
        checkedAtMs: Long,
        nowMs: Long,
    ): Boolean {
        if (ArtistIdentity.stale(checkedAtMs)) return true
        if (photoCount >= 20) return false
        if (checkedAtMs <= 0L) return true
        val age = nowMs - checkedAtMs
        return if (photoCount < 4) age >= NEGATIVE_TTL_MS else age >= CACHE_TTL_MS
    }

    /**
     * Keeps the fingerprint and any other untouched fields from previous, marks the entry MANUAL,
     * and clears every art, video and stream field and both timestamps. This makes needsLookup and
     * needsVideoLookup both return true for the corrected names.
     */
    fun corrected(previous: SongVisual, artist: String, title: String): SongVisual =
        previous.copy(
            artist = SongNormalizer.display(artist),
            title = SongNormalizer.display(title),
            status = VisualStatus.MANUAL,
            artUrl = "",
            artSource = "",
            attribution = "",
            imageUrls = emptyList(),
            imageKinds = emptyList(),
            videoUrl = "",
            videoSource = "",
            videoVerified = false,
            videoKind = "",
            videoId = "",
            checkedAtMs = 0L,
            streamUrl = "",
            streamUrls = emptyList(),
            videoCheckedAtMs = 0L,
        )

    /**
     * The encoded term is artist and title joined by one space. Each search asks for at most 5
     * results.
     */
    fun songSearchUrl(artist: String, title: String): String =
        "https://itunes.apple.com/search?media=music&entity=song&limit=5&term=${encode(artist, title)}"

    fun videoSearchUrl(artist: String, title: String): String =
        "https://itunes.apple.com/search?media=music&entity=musicVideo&limit=5&term=${encode(artist, title)}"

    /**
     * The quoted field query is built first and then encoded as a whole.
     */
    fun deezerUrl(artist: String, title: String): String {
        val query = "artist:\"$artist\" track:\"$title\""
        return "https://api.deezer.com/search?limit=5&q=${encode(query)}"
    }

    fun deezerArtistUrl(artist: String): String =
        "https://api.deezer.com/search/artist?limit=5&q=${encode(artist)}"

    fun itunesArtistUrl(artist: String): String =
        "https://itunes.apple.com/search?media=music&entity=musicArtist&limit=5&term=${encode(artist)}"

    /**
     * Titles are compared only after SongNormalizer.compact. A blank title on either side, or a
     * failed artist check, rejects the match. Otherwise one compacted title containing the other
     * is enough, so a found title with extra words still passes.
     */
    fun namesMatch(
        expectedArtist: String,
        expectedTitle: String,
        foundArtist: String,
        foundTitle: String,
    ): Boolean {
        val wantedTitle = SongNormalizer.compact(expectedTitle)
        val actualTitle = SongNormalizer.compact(foundTitle)
        if (wantedTitle.isBlank() || actualTitle.isBlank() ||
            !ArtworkLibrary.sameArtist(expectedArtist, foundArtist)
        ) return false
        return similar(wantedTitle, actualTitle)
    }

    fun parseItunesSongs(json: String, artist: String, title: String): SongVisual? =
        parseItunes(json, artist, title, videos = false)

    fun parseItunesVideos(json: String, artist: String, title: String): SongVisual? =
        parseItunes(json, artist, title, videos = true)

    /**
     * Ambiguous names are rejected before parsing. Malformed JSON or a missing data array yields
     * null. The first item whose name confirms the identity and whose picture_xl passes https and
     * is not a placeholder becomes a verified ARTIST image.
     */
    fun parseDeezerArtist(json: String, artist: String): ArtworkImage? {
        if (ArtworkLibrary.ambiguous(artist)) return null
        val data = runCatching {
            JSONObject(json).optJSONArray("data")
        }.getOrNull() ?: return null
        // Missing objects become empty strings, so the names list keeps one slot per result for
        // soleProvider.
        val names = (0 until data.length()).map { data.optJSONObject(it)?.optString("name").orEmpty() }
        if (!ArtistIdentity.soleProvider(names, artist)) return null
        for (index in 0 until data.length()) {
            val item = data.optJSONObject(index) ?: continue
            if (!ArtworkLibrary.identityConfirmed(artist, item.optString("name"))) continue
            val url = https(item.optString("picture_xl"))?.takeUnless {
                ArtistGallery.placeholder(it)
            } ?: continue
            return ArtworkImage(
                url = url,
                kind = ImageKind.ARTIST,
                artistKey = ArtworkLibrary.artistKey(item.optString("name")),
                source = "deezer",
                attribution = "Deezer",
                verified = true,
            )
        }
        return null
    }

    /**
     * Works like parseDeezerArtist, but the 100px artwork is upscaled first, there is no
     * placeholder check, and the image kind is PERFORMANCE.
     */
    fun parseItunesArtist(json: String, artist: String): ArtworkImage? {
        if (ArtworkLibrary.ambiguous(artist)) return null
        val results = runCatching {
            JSONObject(json).optJSONArray("results")
        }.getOrNull() ?: return null
        val names = (0 until results.length()).map { results.optJSONObject(it)?.optString("artistName").orEmpty() }
        if (!ArtistIdentity.soleProvider(names, artist)) return null
        for (index in 0 until results.length()) {
            val item = results.optJSONObject(index) ?: continue
            if (!ArtworkLibrary.identityConfirmed(artist, item.optString("artistName"))) continue
            val raw = item.optString("artworkUrl100")
            val url = https(larger(raw)) ?: continue
            return ArtworkImage(
                url = url,
                kind = ImageKind.PERFORMANCE,
                artistKey = ArtworkLibrary.artistKey(item.optString("artistName")),
                source = "itunes",
                attribution = "Apple Music",
                verified = true,
            )
        }
        return null
    }

    /**
     * Items are tried in reply order. The first item whose names match and that yields at least
     * one usable image wins. A matching item with no usable image falls through to the next one.
     */
    fun parseDeezer(json: String, artist: String, title: String): SongVisual? {
        val data = runCatching { JSONObject(json).optJSONArray("data") }.getOrNull()
            ?: return null
        for (index in 0 until data.length()) {
            val item = data.optJSONObject(index) ?: continue
            val foundArtist = item.optJSONObject("artist")?.optString("name").orEmpty()
            val foundTitle = item.optString("title")
            if (!namesMatch(artist, title, foundArtist, foundTitle)) continue
            val album = item.optJSONObject("album")?.optString("cover_xl").orEmpty()
            val artistPicture = item.optJSONObject("artist")?.optString("picture_xl").orEmpty()
            val cover = https(album)
            val portrait = https(artistPicture)
                ?.takeUnless { ArtistGallery.placeholder(it) }
                ?.takeIf { ArtworkLibrary.identityConfirmed(artist, foundArtist) }
            val images = ArtworkLibrary.order(
                listOfNotNull(
                    cover?.let {
                        ArtworkImage(
                            url = it,
                            kind = ImageKind.RELEASE,
                            releaseKey = SongNormalizer.fingerprint(artist, title),
                            source = "deezer",
                            attribution = "Deezer",
                            verified = true,
                        )
                    },
                    portrait?.let {
                        ArtworkImage(
                            url = it,
                            kind = ImageKind.ARTIST,
                            artistKey = ArtworkLibrary.artistKey(foundArtist),
                            source = "deezer",
                            attribution = "Deezer",
                            verified = true,
                        )
                    },
                ),
            )
            // artUrl is the first image after ArtworkLibrary.order, which may be the portrait
            // rather than the cover.
            if (images.isNotEmpty()) return blank(artist, title).copy(
                status = VisualStatus.MATCHED,
                artUrl = images.first().url,
                artSource = "deezer",
                attribution = "Deezer",
                imageUrls = images.map(ArtworkImage::url),
                imageKinds = images.map { it.kind.name },
            )
        }
        return null
    }

    /**
     * If either side is null, the other is returned unchanged. Images from both sides are
     * combined, ordered and capped at 20. Fields not set below, such as checkedAtMs, come from
     * base.
     */
    fun merge(base: SongVisual?, extra: SongVisual?): SongVisual? {
        if (base == null) return extra
        if (extra == null) return base
        val images = ArtworkLibrary.order(
            ArtworkLibrary.from(base) + ArtworkLibrary.from(extra),
        ).take(20)
        val baseVideo = base.videoUrl
        val extraVideo = extra.videoUrl
        // Base's video wins when present. Source, kind, id and verified flag are all taken from
        // the same side, so they describe one video.
        val video = baseVideo.ifBlank { extraVideo }
        // The result is MATCHED once any image or video exists; otherwise base's status is kept.
        val status = if (images.isNotEmpty() || video.isNotBlank()) {
            VisualStatus.MATCHED
        } else {
            base.status
        }
        // Uses the first image's source, falling back to base.artSource when that source is blank
        // or there are no images.
        val artSource = images.firstOrNull()
            ?.source
            ?.ifBlank { base.artSource }
            ?: base.artSource
        // Both stream lists and both single URLs are pooled and then passed through
        // VideoPlayback.playable. streamUrl becomes its first entry.
        val streams = VideoPlayback.playable(
            base.streamUrls + extra.streamUrls + listOf(base.streamUrl, extra.streamUrl),
        )
        return base.copy(
            status = status,
            artUrl = images.firstOrNull()?.url ?: base.artUrl,
            artSource = artSource,
            attribution = ArtworkLibrary.creditLine(images.map { it.attribution })
                .ifBlank { base.attribution },
            imageUrls = images.map { it.url },
            imageKinds = images.map { it.kind.name },
            videoUrl = video,
            videoSource = if (baseVideo.isNotBlank()) base.videoSource else extra.videoSource,
            videoVerified = (baseVideo.isNotBlank() && base.videoVerified) ||
                (baseVideo.isBlank() && extra.videoVerified),
            videoKind = if (baseVideo.isNotBlank()) base.videoKind else extra.videoKind,
            videoId = if (baseVideo.isNotBlank()) base.videoId else extra.videoId,
            streamUrl = streams.firstOrNull().orEmpty(),
            streamUrls = streams,
            videoCheckedAtMs = maxOf(base.videoCheckedAtMs, extra.videoCheckedAtMs),
        )
    }

    /**
     * Entries with expiresAtMs at or before nowMs are always deleted. The rest are dropped
     * soonest-expiring first until the total fits. For example, with a cap of 100 and live entries
     * of 60 and 50 bytes, the 60-byte entry expiring first goes, leaving 50. Only names are
     * returned; the caller deletes the files.
     */
    fun evict(
        entries: List<CacheEntry>,
        nowMs: Long,
        maxBytes: Long = CACHE_MAX_BYTES,
    ): List<String> {
        val delete = entries.filter { it.expiresAtMs <= nowMs }.map { it.name }.toMutableList()
        val live = entries.filter { it.expiresAtMs > nowMs }.sortedBy { it.expiresAtMs }.toMutableList()
        var total = live.sumOf { it.bytes }
        while (total > maxBytes && live.isNotEmpty()) {
            val oldest = live.removeAt(0)
            delete += oldest.name
            total -= oldest.bytes
        }
        return delete
    }

    /**
     * Hosts must match exactly, so subdomains of these API hosts are rejected.
     */
    fun allowedApiHost(host: String): Boolean =
        host == "itunes.apple.com" ||
            host == "api.deezer.com" ||
            host == "commons.wikimedia.org" ||
            host == "musicbrainz.org" ||
            host == "coverartarchive.org" ||
            host == "theaudiodb.com" ||
            host == "www.theaudiodb.com" ||
            host == "webservice.fanart.tv"

    /**
     * The leading dot in each suffix means a bare domain such as mzstatic.com fails while its
     * subdomains pass.
     */
    fun allowedImageHost(host: String): Boolean =
        host.endsWith(".mzstatic.com") ||
            host.endsWith(".dzcdn.net") ||
            host == "upload.wikimedia.org" ||
            host.endsWith(".theaudiodb.com") ||
            host == "coverartarchive.org" ||
            host == "archive.org" ||
            host.endsWith(".archive.org") ||
            host == "assets.fanart.tv"

    /**
     * The videos flag picks between two independent passes over the same results array. The video
     * pass collects candidates for VideoLibrary; the song pass returns the first matching release
     * cover.
     */
    private fun parseItunes(
        json: String,
        artist: String,
        title: String,
        videos: Boolean,
    ): SongVisual? {
        val results = runCatching {
            JSONObject(json).optJSONArray("results")
        }.getOrNull() ?: return null
        if (videos) {
            val candidates = mutableListOf<ListedVideo>()
            for (index in 0 until results.length()) {
                val item = results.optJSONObject(index) ?: continue
                if (item.optString("kind") != "music-video") continue
                val official = https(item.optString("trackViewUrl"))
                // Skips entries whose page link looks like a preview or an audio file.
                if (official?.contains("preview", ignoreCase = true) == true ||
                    official?.endsWith(".m4a") == true
                ) continue
                val playable = https(item.optString("previewUrl"))?.takeIf(VideoPlayback::playablePreview)
                    .orEmpty()
                // The page link is preferred. An item with neither a page link nor a playable
                // preview is skipped.
                val web = official ?: playable.takeIf { it.isNotBlank() } ?: continue
                val trackId = item.optLong("trackId")
                candidates += ListedVideo(
                    artist = item.optString("artistName"),
                    title = item.optString("trackName"),
                    videoId = trackId.takeIf { it > 0 }?.toString() ?: web,
                    url = web,
                    streamUrl = playable,
                )
            }
            // Both the choice of video and the stream list are decided by VideoLibrary over all
            // candidates. No selection means null.
            val match = VideoLibrary.select(artist, title, candidates) ?: return null
            val streams = VideoLibrary.streams(artist, title, candidates)
            return blank(artist, title).copy(
                status = VisualStatus.MATCHED,
                attribution = "Apple Music",
                videoUrl = match.url,
                videoSource = "itunes",
                videoVerified = true,
                videoKind = match.kind.name,
                videoId = match.videoId,
                streamUrl = streams.firstOrNull().orEmpty(),
                streamUrls = streams,
            )
        }

        for (index in 0 until results.length()) {
            val item = results.optJSONObject(index) ?: continue
            val kind = item.optString("kind")
            // Items with a blank kind are still accepted; any other non-song kind is skipped.
            if (kind.isNotBlank() && kind != "song") continue
            val foundArtist = item.optString("artistName")
            val foundTitle = item.optString("trackName")
            if (!namesMatch(artist, title, foundArtist, foundTitle)) continue
            val artUrl = item.optString("artworkUrl100")
            // Art that fails the https check after upscaling moves on to the next item rather than
            // failing the parse.
            val safeArt = https(larger(artUrl)) ?: continue
            return blank(artist, title).copy(
                status = VisualStatus.MATCHED,
                artUrl = safeArt,
                artSource = "itunes",
                attribution = "Apple Music",
                imageUrls = listOf(safeArt),
                imageKinds = listOf(ImageKind.RELEASE.name),
            )
        }
        return null
    }

    /**
     * The fingerprint comes from the raw input names, and the display forms come from
     * SongNormalizer. Every caller overrides PENDING with MATCHED.
     */
    private fun blank(artist: String, title: String): SongVisual =
        SongVisual(
            fingerprint = SongNormalizer.fingerprint(artist, title),
            artist = SongNormalizer.display(artist),
            title = SongNormalizer.display(title),
            status = VisualStatus.PENDING,
        )

    /**
     * Substring containment in either direction also covers equality.
     */
    private fun similar(expected: String, found: String): Boolean =
        expected == found || found.contains(expected) || expected.contains(found)

    /**
     * Swaps the 100x100bb size token for 600x600bb. URLs without the token are returned as they
     * are.
     */
    private fun larger(url: String): String = url.replace("100x100bb", "600x600bb")

    private fun https(value: String?): String? {
        val url = value?.trim().orEmpty()
        if (!url.startsWith("https://")) return null
        val host = runCatching { URI(url).host }.getOrNull() ?: return null
        if (!allowedApiHost(host) && !allowedImageHost(host) &&
            !host.endsWith(".apple.com")
        ) return null
        return url
    }

    private fun encode(artist: String, title: String): String =
        encode("$artist $title")

    /**
     * Form encoding in UTF-8, so spaces become plus signs.
     */
    private fun encode(value: String): String =
        URLEncoder.encode(value, Charsets.UTF_8.name())
}
