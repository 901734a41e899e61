/*
 * Builds a song's ordered artwork list from its own URLs and stored images, and judges whether
 * artist names mean the same identity. The identity checks rest on compact keys and on ambiguous.
 * decorate runs from, then oneIdentity for each credit, then order, and copies the result into the
 * song.
 */
package family.tv.musicvision

object ArtworkLibrary {
    const val PRIMARY = "PRIMARY"
    const val COLLABORATOR = "COLLABORATOR"

    private val collaboration = Regex("""(?i)\s+(?:feat\.?|ft\.?|featuring|versus|vs\.?|with)\s+|\s+x\s+""")
    private val generic = setOf("various", "various artists", "unknown", "artist", "artists", "dj", "banda", "grupo", "the band", "soundtrack", "ost")

    fun artistKey(name: String): String = SongNormalizer.compact(name)
    /**
     * Appends the trimmed mbid as "key|mbid" only when both parts are non-blank, so a name with no
     * mbid caches under the bare key.
     */
    fun cacheKey(name: String, mbid: String): String = artistKey(name).let { key -> mbid.trim().takeIf { key.isNotBlank() && it.isNotBlank() }?.let { "$key|$it" } ?: key }
    /**
     * Accepts both key shapes made by cacheKey: the bare key and any "key|mbid" under it.
     */
    fun cacheMatches(stored: String, name: String): Boolean = stored == artistKey(name) || stored.startsWith("${artistKey(name)}|")

    // Stored images that point at more than one distinct identity for the same name are discarded.
    fun oneIdentity(stored: List<ArtworkImage>, name: String): List<ArtworkImage> =
        stored.filter { it.verified && cacheMatches(it.artistKey, name) }
            .also { sameName ->
                val identities = sameName.map { it.artistKey.substringAfter("|", "") }.filter(String::isNotBlank).distinct()
                // This returns from oneIdentity itself: two different mbid suffixes under one name
                // drop every image, and suffix-less images count as no identity.
                if (identities.size > 1) return emptyList()
            }
    fun creditLine(values: Iterable<String>): String =
        values.flatMap { it.split(" · ") }.map(String::trim).filter(String::isNotBlank) .distinct().joinToString(" · ")

    fun ambiguous(name: String): Boolean {
        val key = artistKey(name)
        if (key.isBlank() || key in generic) return true
        val words = key.split(" ").filter(String::isNotBlank)
        // A lone word under five characters counts as ambiguous, so a four-letter single-word name
        // never confirms an identity.
        return words.size == 1 && words.first().length < 5
    }

    fun identityConfirmed(expected: String, found: String): Boolean {
        val expectedKey = artistKey(expected)
        return expectedKey.isNotBlank() && expectedKey == artistKey(found) && !ambiguous(expected)
    }

    fun sameIdentity(expected: String, found: String): Boolean {
        if (identityConfirmed(expected, found)) return true
        if (ambiguous(expected) || ambiguous(found)) return false
        val expectedKey = artistKey(expected)
        val foundKey = artistKey(found)
        return expectedKey == "the $foundKey" || foundKey == "the $expectedKey"
    }

    fun sameArtist(expected: String, found: String): Boolean {
        val expectedKey = artistKey(expected)
        val foundKey = artistKey(found)
        if (expectedKey.isBlank() || foundKey.isBlank()) return false
        if (expectedKey == foundKey) return true
        if (ambiguous(expected) || ambiguous(found)) return false
        // Checks each credited name against the whole other name in both directions, so a solo
        // artist matches a collaboration that credits them.
        return credits(found).any { sameIdentity(expected, it.name) } ||
            credits(expected).any { sameIdentity(found, it.name) }
    }

    fun credits(artist: String): List<ArtistCredit> {
        val display = SongNormalizer.display(artist)
        if (display.isBlank()) return emptyList()
        // A name like "A feat. B" splits into A as PRIMARY and B as COLLABORATOR; " x " also
        // splits, case-insensitively.
        return display.split(collaboration)
            .map { it.trim(' ', ',') }
            .filter(String::isNotBlank)
            .mapIndexed { index, name -> ArtistCredit(name, if (index == 0) PRIMARY else COLLABORATOR) }
    }

    fun order(images: List<ArtworkImage>): List<ArtworkImage> =
        images.filter { it.verified && it.url.startsWith("https://") && it.kind != ImageKind.AMBIENT }
            .distinctBy { it.url }
            .sortedBy { rank(it.kind) }

    fun from(visual: SongVisual): List<ArtworkImage> =
        visual.imageUrls.mapIndexedNotNull { index, url ->
            if (!url.startsWith("https://")) return@mapIndexedNotNull null
            val kind = runCatching { ImageKind.valueOf(visual.imageKinds.getOrNull(index).orEmpty()) }
                .getOrElse { if (index == 0) ImageKind.RELEASE else return@mapIndexedNotNull null }
            if (kind == ImageKind.AMBIENT) return@mapIndexedNotNull null
            ArtworkImage(
                url,
                kind,
                if (kind == ImageKind.RELEASE) "" else credits(visual.artist).singleOrNull()?.let { artistKey(it.name) }.orEmpty(),
                if (kind == ImageKind.RELEASE) visual.fingerprint else "",
                visual.artSource,
                visual.attribution,
                verified = visual.status == VisualStatus.MATCHED || visual.status == VisualStatus.MANUAL,
            )
        }

    fun decorate(song: SongVisual, stored: List<ArtworkImage>, credits: List<ArtistCredit> = credits(song.artist)): SongVisual {
        val artistImages = credits
            .flatMap { oneIdentity(stored, it.name) }
            .filter { it.kind != ImageKind.RELEASE }
        // Song images come first, so for a duplicate URL the song's own copy wins; at most 20 are
        // kept.
        val images = order(from(song) + artistImages).take(20)
        // With nothing usable, only the image lists are cleared; status and artUrl keep their old
        // values.
        if (images.isEmpty()) return song.copy(imageUrls = emptyList(), imageKinds = emptyList())
        val status = if (song.status == VisualStatus.MANUAL) song.status else VisualStatus.MATCHED
        return song.copy(
            status = status,
            artUrl = images.first().url,
            artSource = images.first().source.ifBlank { song.artSource },
            attribution = creditLine(images.map { it.attribution }).ifBlank { song.attribution },
            imageUrls = images.map { it.url },
            imageKinds = images.map { it.kind.name },
        )
    }

    /**
     * Lower rank sorts first; AMBIENT never reaches here through order, which filters it out.
     */
    private fun rank(kind: ImageKind): Int = when (kind) {
        ImageKind.ARTIST -> 0
        ImageKind.PERFORMANCE -> 1
        ImageKind.RELEASE -> 2
        ImageKind.AMBIENT -> 3
    }
}
