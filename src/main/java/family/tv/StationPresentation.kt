package family.tv

import java.security.MessageDigest

object StationPresentation {
    const val MAX_CACHE_FILES = 40
    const val MAX_CACHE_BYTES = 4_000_000L
    const val LOCAL_PREFIX = "stationlogo://"

    private val uuid = Regex("^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$")

    /**
     * Returns the trimmed value only when all of it is an 8-4-4-4-12 hex UUID; otherwise it
     * returns empty.
     */
    fun stationId(value: String): String = value.trim().takeIf(uuid::matches).orEmpty()
    fun reliableLogo(value: String): String {
        val url = value.trim()
        return when {
            RadioRules.safeUrl(url) -> url
            url.startsWith("http://") -> ("https://" + url.removePrefix("http://")).takeIf(RadioRules::safeUrl).orEmpty()
            else -> ""
        }
    }

    fun localLogo(value: String): String {
        val url = value.trim()
        if (!url.startsWith("${LOCAL_PREFIX}files/")) return ""
        val path = url.removePrefix(LOCAL_PREFIX)
        val parts = path.split('/')
        return url.takeIf {
            !path.contains("..") && !path.contains('\\') && !path.contains(':') &&
                parts.size >= 3 && parts.all { it.isNotBlank() && it.matches(Regex("[A-Za-z0-9._-]+")) }
        }.orEmpty()
    }

    // Resolution priority: approved manual logo, then the official logo,
    // then the directory logo. Any source the user blocked is rejected at every
    // level.
    fun chooseLogo(directoryLogo: String, decision: StationLogoDecision? = null): String {
        // With no decision or a malformed id, the directory logo is only normalized and no block
        // list applies.
        if (decision == null || stationId(decision.id).isEmpty()) return reliableLogo(directoryLogo)
        // Blocked entries are normalized like the candidates, remote first and then local, so that
        // an http entry still matches its https upgrade. Entries that fail both checks are
        // dropped.
        val blocked = decision.blocked.mapTo(mutableSetOf()) { value ->
            reliableLogo(value).ifBlank { localLogo(value) }
        }.filter { it.isNotBlank() }.toSet()
        // In an approved manual logo, a local file wins over a remote URL.
        if (decision.manualStatus == "approved") {
            val local = localLogo(decision.manualLogo)
            if (local.isNotBlank() && local !in blocked) return local
            val manual = reliableLogo(decision.manualLogo)
            if (manual.isNotBlank() && manual !in blocked) return manual
        }
        fun remote(value: String) = reliableLogo(value).takeUnless { it in blocked }.orEmpty()
        remote(decision.officialLogo).takeIf { it.isNotBlank() }?.let { return it }
        return remote(directoryLogo)
    }

    fun correctedLogo(provided: String, replacement: String = "", blocked: Boolean = false): String {
        // The blocked flag overrides everything; otherwise a usable replacement beats the provided
        // logo.
        if (blocked) return ""
        val fallback = reliableLogo(replacement)
        return fallback.ifBlank { reliableLogo(provided) }
    }

    fun songLine(artist: String, title: String, showSong: Boolean, sameStation: Boolean): String =
        if (sameStation && showSong && artist.isNotBlank() && title.isNotBlank()) "$artist — $title" else ""

    fun separateCover(logo: String, cover: String, showArt: Boolean, sameStation: Boolean): String {
        if (!showArt || !sameStation) return ""
        val safe = reliableLogo(cover)
        // Logo and cover are compared after normalization, so http and https forms of one image
        // count as the same.
        return safe.takeIf { it.isNotBlank() && it != reliableLogo(logo) }.orEmpty()
    }

    fun cardMeta(country: String, state: String, tags: String, access: String, playing: Boolean, failed: Boolean, song: String): String {
        val place = listOf(country.trim(), state.trim()).filter(String::isNotBlank).joinToString(" ")
        // Only the first non-blank tag is kept; for example " ;rock, pop" gives rock.
        val tag = tags.split(',', ';', '|').map(String::trim).firstOrNull(String::isNotBlank).orEmpty()
        val status = when { playing -> "PLAYING"; failed -> "Unavailable"; else -> "" }
        // Blank pieces are dropped, and the song appears only while playing. For example: PLAYING
        // · Song · US · rock.
        return listOf(status, if (playing) song.trim() else "", place, tag, access.trim())
            .filter(String::isNotBlank).joinToString(" · ")
    }

    /**
     * Hashes the normalized URL, so http and https forms share one file, and keeps 32 hex digits
     * of the SHA-256.
     */
    fun cacheName(url: String): String =
        MessageDigest.getInstance("SHA-256").digest(reliableLogo(url).toByteArray())
            .joinToString("") { "%02x".format(it) }.take(32) + ".img"

    /**
     * Expects (name, size) pairs ordered oldest first and drops from the front until both limits
     * hold. For example, sizes 3, 2 and 2 MB with a 4 MB cap evict only the first.
     */
    fun evict(oldestFirst: List<Pair<String, Long>>, maxFiles: Int = MAX_CACHE_FILES, maxBytes: Long = MAX_CACHE_BYTES): List<String> {
        val result = ArrayList<String>()
        var files = oldestFirst
        while (files.size > maxFiles || files.sumOf { it.second } > maxBytes) {
            // Ends the loop when a negative limit can never be met.
            if (files.isEmpty()) break
            result += files.first().first; files = files.drop(1)
        }
        return result
    }
}
