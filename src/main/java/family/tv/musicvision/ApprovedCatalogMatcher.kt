/*
 * Matches an artist and title against an approved catalog held as JSON and sorts the outcome into
 * a hit, an ambiguity, a pending normalization or no match. find rejects blank titles and refused
 * artists, then builds a fingerprint index over the catalog's eligible entries on every call. An
 * exact fingerprint lookup comes first, and only when it finds nothing are weaker keys, such as an
 * artist without a leading article, tried. Hits from either path go to classifyHits, which checks
 * pending normalization before the preference flags.
 */
package family.tv.musicvision

import org.json.JSONObject

object ApprovedCatalogMatcher {
    /**
     * Files each entry under its fingerprint (or normalizedKey when that is blank) and under every
     * nonblank fingerprintKeys item; the set keeps an entry from being listed twice under one key,
     * and insertion order is kept.
     */
    fun index(catalog: JSONObject): Map<String, List<JSONObject>> {
        val results = linkedMapOf<String, MutableList<JSONObject>>()
        val entries = ApprovedCatalogVerifier.eligibleEntries(catalog)
        for (index in 0 until entries.length()) {
            val entry = entries.optJSONObject(index) ?: continue
            val keys = mutableSetOf<String>()
            val fingerprint = entry.optString("fingerprint").ifBlank { entry.optString("normalizedKey") }
            if (fingerprint.isNotBlank()) keys += fingerprint
            val fingerprintKeys = entry.optJSONArray("fingerprintKeys") ?: org.json.JSONArray()
            for (keyIndex in 0 until fingerprintKeys.length()) {
                val key = fingerprintKeys.optString(keyIndex)
                if (key.isNotBlank()) keys += key
            }
            keys.forEach { results.getOrPut(it) { mutableListOf() }.add(entry) }
        }
        return results
    }

    fun find(catalog: JSONObject, artist: String, title: String): ApprovedMatch {
        if (!SongNormalizer.autoPlayArtistAllowed(artist) || title.isBlank()) return ApprovedMatch.None
        val fingerprint = SongNormalizer.fingerprint(artist, title)
        // A fingerprint starting or ending with a pipe has an empty half, so it is not looked up.
        if (fingerprint.isBlank() || fingerprint.endsWith("|") || fingerprint.startsWith("|")) return ApprovedMatch.None

        val pendingKeys = pendingNormalizationKeys(catalog)
        val indexed = index(catalog)
        val hits = (indexed[fingerprint] ?: emptyList())
            .distinctBy { it.optString("mediaId") }
        if (hits.isEmpty()) {
            // The fallback skips the exact fingerprint, which has already failed, and deduplicates
            // by mediaId across all fallback keys.
            val weakHits = SongNormalizer.lookupKeys(artist, title)
                .asSequence()
                .filter { it != fingerprint }
                .flatMap { (indexed[it] ?: emptyList()).asSequence() }
                .distinctBy { it.optString("mediaId") }
                .toList()
            if (weakHits.isEmpty()) return ApprovedMatch.None
            return classifyHits(fingerprint, weakHits, pendingKeys)
        }

        return classifyHits(fingerprint, hits, pendingKeys)
    }

    private fun classifyHits(
        fingerprint: String,
        hits: List<JSONObject>,
        pendingKeys: Set<String>
    ): ApprovedMatch {
        // Pending normalization outranks every preference flag, so a flagged entry or a divergent
        // fingerprint never yields a Hit.
        if (fingerprint in pendingKeys || hits.any { it.optBoolean("normalizationPending") }) {
            return ApprovedMatch.PendingNormalization(fingerprint, hits)
        }

        val preferred = hits.filter { it.optBoolean("preferredForAutoPlay") }
        val ambiguous = hits.filter { it.optBoolean("ambiguousAlternatives") }
        // Example: hits A (preferred) and B give Hit(A, [B]), with every non-primary hit as an
        // alternative.
        if (preferred.size == 1 && ambiguous.isEmpty()) {
            val primary = preferred[0]
            val alternatives = hits.filter { it.optString("mediaId") != primary.optString("mediaId") }
            return ApprovedMatch.Hit(primary, alternatives)
        }
        // After the branch above, this holds only for a single hit that is neither preferred nor
        // ambiguous; it plays only if marked autoPlayEligible.
        if (
            preferred.size <= 1 &&
            ambiguous.isEmpty() &&
            (hits.size <= 1 || preferred.isNotEmpty())
        ) {
            return if (hits.size == 1 && hits[0].optBoolean("autoPlayEligible")) {
                ApprovedMatch.Hit(hits[0])
            } else {
                ApprovedMatch.Ambiguous(hits)
            }
        }
        // Left here are several preferred, any ambiguous flag, or several unflagged hits; a lone
        // autoPlayEligible hit, e.g. one flagged ambiguousAlternatives, still wins.
        if (hits.size == 1 && hits[0].optBoolean("autoPlayEligible")) {
            return ApprovedMatch.Hit(hits[0])
        }
        return ApprovedMatch.Ambiguous(hits)
    }

    /**
     * Gathers androidFingerprint values from matching.divergentSamples plus fingerprints of
     * flagged entries, reading the raw entries array rather than eligibleEntries.
     */
    fun pendingNormalizationKeys(catalog: JSONObject): Set<String> {
        val result = linkedSetOf<String>()
        val matching = catalog.optJSONObject("matching")
        val divergent = matching?.optJSONArray("divergentSamples") ?: org.json.JSONArray()
        for (index in 0 until divergent.length()) {
            val sample = divergent.optJSONObject(index) ?: continue
            val fingerprint = sample.optString("androidFingerprint")
            if (fingerprint.isNotBlank()) result += fingerprint
        }
        val entries = catalog.optJSONArray("entries") ?: org.json.JSONArray()
        for (index in 0 until entries.length()) {
            val entry = entries.optJSONObject(index) ?: continue
            if (!entry.optBoolean("normalizationPending")) continue
            val fingerprint = entry.optString("fingerprint")
            if (fingerprint.isNotBlank()) result += fingerprint
        }
        return result
    }
}

private fun SongNormalizer.autoPlayArtistAllowed(artist: String): Boolean {
    val normalized = this.compact(artist)
    // Artists compacting to blank or "unknown" make find return None.
    return normalized.isNotBlank() && normalized != "unknown"
}

// The full fingerprint, plus a variant whose artist has a leading article stripped.
private fun SongNormalizer.lookupKeys(artist: String, title: String): List<String> {
    val fingerprint = this.fingerprint(artist, title)
    val compactTitle = this.compact(title)
    val compactArtist = this.compact(artist)
    val keys = linkedSetOf(fingerprint)
    // Prefixes are removed in this fixed order, so "the la x" loses both while "la the x" keeps
    // "the x".
    val strippedArtist = compactArtist.removePrefix("the ").removePrefix("el ").removePrefix("la ").removePrefix("los ").removePrefix("las ").trim()
    // The variant is added only when stripping changed the artist and the title is nonblank; the
    // fingerprint stays first.
    if (strippedArtist.isNotBlank() && strippedArtist != compactArtist && compactTitle.isNotBlank()) {
        keys += "$strippedArtist|$compactTitle"
    }
    return keys.toList()
}
