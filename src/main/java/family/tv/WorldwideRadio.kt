/*
 * Sorts pasted radio links into kinds, fetches them through a caller-supplied StationFetcher to
 * find a playable stream, and turns that stream into a PersonalStation. classify makes its
 * decision from the text alone. resolve builds on classify: it fetches direct links to check the
 * status code, and it fetches playlists or pages to pull out candidates, which are run back
 * through classify. canonical feeds identity and draft, so equivalent links get one id.
 * startProbe, observe and canSave pass immutable ProbeSession copies along player events, and
 * saving requires that the target was seen playing.
 */
package family.tv

import java.net.URI
import java.security.MessageDigest
import java.util.Locale

object WorldwideRadio {
    /**
     * syncEnabled below returns false unconditionally, so this text is what the user sees about
     * sync.
     */
    const val SYNC_MESSAGE = "Cross-device sync is off. My Stations stays on this TV until FamilySync has a proven transport."

    /**
     * An audio extension must end the string or come right before a query, so "/live.mp3?x=1"
     * matches but "/mp3/live" does not.
     */
    private val audio = Regex("\\.(mp3|aac|ogg|opus|flac)(?:$|\\?)", RegexOption.IGNORE_CASE)
    private val playlist = Regex("", RegexOption.IGNORE_CASE)
    private val hls = Regex("", RegexOption.IGNORE_CASE)
    private val htmlStream = Regex("", RegexOption.IGNORE_CASE)
    /**
     * A key must follow the start, "?" or "&", so "a=1&token=x" is flagged while "mytoken=x" is
     * not.
     */
    private val secretQuery = Regex("(?:^|[?&])(password|passwd|token|secret|apikey|api_key|auth)=", RegexOption.IGNORE_CASE)

    /**
     * Any two letters pass uppercased without being checked, e.g. "de" gives "DE". Otherwise an
     * English country name is matched case-insensitively, e.g. "germany" gives "DE". When nothing
     * matches, the result is empty.
     */
    fun countryCode(value: String): String {
        val clean = value.trim()
        if (clean.length == 2 && clean.all(Char::isLetter)) return clean.uppercase(Locale.ROOT)
        return Locale.getISOCountries().firstOrNull {
            Locale("", it).getDisplayCountry(Locale.ENGLISH).equals(clean, true)
        }.orEmpty()
    }

    /**
     * Hashes the canonical form when one exists and the raw text otherwise, then keeps the first
     * 16 characters of the digest string.
     */
    fun identity(url: String): String = "mine:" + sha(canonical(url) ?: url).take(16)

    // Only public https links without credentials are given a canonical form.
    fun canonical(value: String): String? {
        // A parse failure returns null instead of throwing.
        val uri = runCatching { URI(value.trim()) }.getOrNull() ?: return null
        // Opaque or hostless URIs have a null host and are rejected here.
        val host = uri.host?.lowercase(Locale.ROOT) ?: return null
        if (uri.scheme != "https" || !uri.userInfo.isNullOrBlank() || secretQuery.containsMatchIn(uri.rawQuery.orEmpty()) || privateHost(host)) return null
        val path = uri.rawPath.orEmpty().trimEnd(*charArrayOf())
        val query = uri.rawQuery?.takeIf { it.isNotBlank() }?.let { "?$it" }.orEmpty()
        val port = uri.port.takeIf { it != -1 && it != 443 }?.let { ":$it" }.orEmpty()
        // The result is rebuilt from its parts, so any fragment is left out.
        return "https://$host$port$path$query"
    }

    /**
     * Runs purely on the text, with no network access. The first check that hits wins, so a link
     * that carries a credential is reported as AUTHENTICATION even if it is also http.
     */
    fun classify(raw: String): ResolvedLink {
        val input = raw.trim()
        // Input is already trimmed, so only whitespace inside the link rejects it here.
        if (input.isBlank() || input.any(Char::isISOControl) || input.any(Char::isWhitespace)) {
            return ResolvedLink(LinkKind.INVALID, if (input.isBlank()) "The link is empty." else "The link format is not valid.")
        }
        val lower = input.lowercase(Locale.ROOT)
        if (lower.startsWith("intent:") || lower.startsWith("market:") || lower.startsWith("tunein:") || lower.startsWith("mytuner:") ||
            lower.contains("youtube.com") || lower.contains("")) {
            return ResolvedLink(LinkKind.APPLICATION, "This link opens another app. Paste the direct stream URL.")
        }
        val uri = runCatching { URI(input) }.getOrNull() ?: return ResolvedLink(LinkKind.INVALID, "The link format is not valid.")
        if (!uri.userInfo.isNullOrBlank() || secretQuery.containsMatchIn(uri.rawQuery.orEmpty())) {
            return ResolvedLink(LinkKind.AUTHENTICATION, "The link asks for authentication or includes a credential. It is not saved or opened.")
        }
        if (!input.startsWith("https://") || uri.host.isNullOrBlank()) {
            return ResolvedLink(LinkKind.INCOMPATIBLE, "Need a public https link. An http or incomplete link will not play.")
        }
        if (privateHost(uri.host)) {
            return ResolvedLink(LinkKind.PRIVATE, "The link points to a private network and is not opened.")
        }
        if (lower.contains("") || lower.contains("widevine")) {
            return ResolvedLink(LinkKind.INCOMPATIBLE, "The link is protected. Family Radio does not bypass that protection.")
        }
        // Joins the decoded path and the raw query so the patterns can see a query after an
        // extension.
        val combined = "${uri.path.orEmpty()}${uri.rawQuery?.takeIf { it.isNotBlank() }?.let { "?${uri.rawQuery}" }.orEmpty()}"
        return when {
            hls.containsMatchIn(combined) -> ResolvedLink(LinkKind.DIRECT, "Stream link ready to try.", listOf(canonical(input) ?: input), "")
            audio.containsMatchIn(combined) -> ResolvedLink(LinkKind.DIRECT, "Stream link ready to try.", listOf(canonical(input) ?: input), "")
            playlist.containsMatchIn(combined) -> ResolvedLink(LinkKind.PLAYLIST, "Playlist. The audio link still has to be resolved.", emptyList(), "")
            else -> ResolvedLink(LinkKind.WEBPAGE, "This is a page, not a direct stream. Paste the audio URL if the page does not publish it.", emptyList(), "")
        }
    }

    /**
     * Only DIRECT links are fetched as streams, and only PLAYLIST and WEBPAGE links are fetched as
     * sources. Every other kind comes back unchanged. In both fetches, an exception or a non-2xx
     * code becomes INVALID, except 401 and 403, which become AUTHENTICATION.
     */
    fun resolve(raw: String, fetch: StationFetcher): ResolvedLink {
        val first = classify(raw)
        if (first.kind == LinkKind.DIRECT) {
            val response = try { fetch.get(first.streams.first()) } catch (e: Exception) { return ResolvedLink(LinkKind.INVALID, "Could not connect to the link.") }
            if (response.code == 401 || response.code == 403) return ResolvedLink(LinkKind.AUTHENTICATION, "The site requires authorization. Family Radio does not bypass that restriction.")
            if (response.code !in 200..299) return ResolvedLink(LinkKind.INVALID, "The link is not available.")
            // Keeps the streams and codec from classify and replaces only the message.
            return first.copy(message = "The link responded. Still need to confirm it plays.")
        }
        if (first.kind !in setOf(LinkKind.PLAYLIST, LinkKind.WEBPAGE)) return first
        val source = canonical(raw.trim()) ?: raw.trim()
        val response = try { fetch.get(source) } catch (e: Exception) { return ResolvedLink(LinkKind.INVALID, "Could not connect to the link.") }
        if (response.code == 401 || response.code == 403) return ResolvedLink(LinkKind.AUTHENTICATION, "The site requires authorization. Family Radio does not bypass that restriction.")
        if (response.code !in 200..299) return ResolvedLink(LinkKind.INVALID, "The link is not available.")
        // Page candidates are deduplicated and limited to those classify calls DIRECT, with at
        // most five kept. The first of them is chosen below.
        val streams = when (first.kind) {
            LinkKind.PLAYLIST -> playlistStreams(response.text)
            else -> htmlStream.findAll(response.text).map { it.value }.distinct().filter { classify(it).kind == LinkKind.DIRECT }.take(5).toList()
        }
        if (streams.isEmpty()) return ResolvedLink(first.kind, if (first.kind == LinkKind.WEBPAGE) "The page does not publish an audio link. Paste the direct stream URL." else "The list does not contain a public https stream.")
        val chosen = streams.first()
        val codec = if (chosen.substringBefore('?').endsWith("", true)) "" else ""
        return ResolvedLink(LinkKind.DIRECT, "A stream was found. Still need to confirm it plays.", listOf(chosen), codec)
    }

    fun playlistStreams(text: String): List<String> = text.lineSequence().map { it.trim() }.filter { line ->
        line.isNotBlank() && !line.startsWith("#")
    }.map { line ->
        if (line.startsWith("File", true) && "=" in line) line.substringAfter("=") else line
    }.map(String::trim).filter { classify(it).kind == LinkKind.DIRECT }.map { canonical(it) ?: it }.distinct().toList()

    /**
     * Returns null when the stream has no canonical form, or when both the name and the host are
     * blank. A blank name falls back to the host.
     */
    fun draft(name: String, stream: String, codec: String, country: String = "", state: String = "", city: String = "", genre: String = "", language: String = "", logo: String = "", homepage: String = "", source: String = "Link"): PersonalStation? {
        val canonical = canonical(stream) ?: return null
        val label = name.trim().ifBlank { URI(canonical).host.orEmpty() }.ifBlank { return null }
        // The id comes from the canonical stream, so drafting the same stream twice yields the
        // same identity.
        return PersonalStation(identity(canonical), label, canonical, country.trim(), state.trim(), city.trim(), genre.trim(), language.trim(), StationPresentation.reliableLogo(logo), homepage.trim(), source, codec.ifBlank { "" }, true)
    }

    fun startProbe(previousId: String, targetId: String) = ProbeSession(targetId, previousId, false, "Connecting.")

    /**
     * A blank target ignores every event. Failure takes precedence when both flags are set, and a
     * matching playing event proves the session even after a failure or timeout. Otherwise those
     * final statuses, in English or Spanish, stay put, and events for other media change nothing.
     */
    fun observe(session: ProbeSession, mediaId: String?, playing: Boolean, failed: Boolean): ProbeSession {
        if (session.targetId.isBlank()) return session
        val matches = mediaId == "" + session.targetId
        return when {
            failed && matches -> session.copy(proven = false, status = "Stream unavailable.")
            playing && matches -> session.copy(proven = true, status = "Playing correctly.")
            session.status in setOf("Stream unavailable.", "Timed out.", "Transmision no disponible.", "Tiempo de espera agotado.") -> session
            matches -> session.copy(proven = false, status = "Connecting. Audio not confirmed yet.")
            else -> session
        }
    }

    /**
     * Both conditions must hold: the session was proven, and the current media is still the
     * target.
     */
    fun canSave(session: ProbeSession, mediaId: String?): Boolean = session.proven && mediaId == "" + session.targetId

    // Loopback, link-local, metadata, IPv6 and private IPv4 ranges count as private.
    private fun privateHost(host: String): Boolean {
        // Any host containing ":" counts as private, so every IPv6 literal is refused, along with
        // every name ending in ".local".
        val value = host.trim().trim(*charArrayOf()).lowercase(Locale.ROOT)
        return value == "localhost" || value.endsWith(".local") || value == "metadata.google.internal" || value == "0.0.0.0" ||
            value == "::1" || value == "" || ':' in value || value.startsWith("10.") || value.startsWith("") ||
            value.startsWith("") || value.startsWith("172.") && value.split(*charArrayOf()).getOrNull(1)?.toIntOrNull()?.let { it in 16..31 } == true
    }

    /**
     * Hashes the UTF-8 bytes with SHA-256.
     */
    private fun sha(value: String): String = MessageDigest.getInstance("SHA-256").digest(value.toByteArray()).joinToString("") { "".format(it) }

    fun syncEnabled(): Boolean = false
}
