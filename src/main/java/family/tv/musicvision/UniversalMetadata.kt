/*
 * Turns a raw stream title and artist into a SongCandidate. It first decodes any metadata
 * envelope, then rejects technical or non-music text, then runs SongNormalizer intake, and finally
 * scores confidence by identification method. Every rejection returns the same blank candidate,
 * with an empty title and artist, zero confidence and REJECTED status.
 */
package family.tv.musicvision

/** Turns a raw stream title and artist into a validated song candidate. */
object UniversalMetadata {
    fun evaluate(
        title: String?,
        artist: String?,
        station: String,
        method: IdentificationMethod,
        nowMs: Long,
    ): SongCandidate {
        val envelope = StreamMetadata.envelope(title)
        // Since && binds tighter than ||, this rejects when the envelope is flagged as non-music,
        // or when there is no envelope and the raw title looks technical.
        if (envelope?.nonMusic == true || envelope == null && SongNormalizer.looksTechnical(title.orEmpty())) {
            return blank(station, method, nowMs, ValidationStatus.REJECTED)
        }
        // Envelope fields take precedence, and the caller's values are used only where the
        // envelope is absent or has null there.
        val rawTitle = envelope?.title ?: title
        val rawArtist = envelope?.artist ?: artist
        if (SongNormalizer.looksTechnical(rawTitle.orEmpty()) || SongNormalizer.looksTechnical(rawArtist.orEmpty())) {
            return blank(station, method, nowMs, ValidationStatus.REJECTED)
        }
        // A playlist-derived title is always treated as HLS, whatever method the caller passed.
        val playlistMethod = if (envelope?.playlistTitle == true) IdentificationMethod.HLS else method
        val intake = SongNormalizer.intake(rawTitle, rawArtist, station)
        val parsed = intake.parsed ?: return blank(
            station,
            playlistMethod,
            nowMs,
            ValidationStatus.REJECTED,
        )
        if (!intake.accept) return blank(station, playlistMethod, nowMs, ValidationStatus.REJECTED)
        val ambiguous = parsed.artist.equals("Unknown", ignoreCase = true)
        // An "Unknown" artist, matched in any case, caps confidence at 0.40 whatever the method.
        // For example, ICY with artist "unknown" gives 0.40 and CANDIDATE instead of 0.90 and
        // CONFIRMED.
        val confidence = when {
            ambiguous -> 0.40f
            playlistMethod == IdentificationMethod.ID3 -> 0.93f
            playlistMethod == IdentificationMethod.ICY -> 0.90f
            playlistMethod == IdentificationMethod.HLS -> 0.88f
            playlistMethod == IdentificationMethod.MEDIA3 -> 0.80f
            else -> 0.70f
        }
        val status = if (ambiguous) ValidationStatus.CANDIDATE else ValidationStatus.CONFIRMED
        return SongCandidate(
            title = parsed.title,
            artist = parsed.artist,
            station = station,
            sourceType = origin(playlistMethod),
            confidence = confidence,
            timestampMs = nowMs,
            identificationMethod = playlistMethod,
            validationStatus = status,
            fingerprint = SongNormalizer.fingerprint(parsed.artist, parsed.title),
        )
    }

    /**
     * Only MEDIA3 and ACOUSTIC have their own origins, and every other method counts as STREAM.
     */
    private fun origin(method: IdentificationMethod): MetadataOrigin = when (method) {
        IdentificationMethod.MEDIA3 -> MetadataOrigin.PLAYER
        IdentificationMethod.ACOUSTIC -> MetadataOrigin.ACOUSTIC
        else ->
            MetadataOrigin.STREAM
    }

    private fun blank(
        station: String,
        method: IdentificationMethod,
        nowMs: Long,
        status: ValidationStatus,
    ) = SongCandidate(
        "", "", station, origin(method), 0f, nowMs, method, status,
    )
}
