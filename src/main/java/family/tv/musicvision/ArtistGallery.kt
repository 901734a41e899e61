/*
 * Gathers up to LIMIT verified artist photos for a name by querying several public services one
 * after another, and separately finds one release's front cover. collect first resolves the artist
 * through MusicBrainz. The resulting profile, whose MBID gates the Deezer, iTunes and TheAudioDB
 * parsers, is passed to each provider's parse function. Every batch then goes through one local
 * add step that removes duplicates by URL without query string, caps the total and logs an
 * Attempt, and band members read from MusicBrainz relations widen the Wikimedia Commons search.
 * networkGet fits the http parameter and leaves its last error in lastFailure, while
 * paceMusicBrainz spaces MusicBrainz requests using one timestamp shared by all callers.
 */
package family.tv.musicvision

import java.net.HttpURLConnection
import java.net.URI
import java.net.URLEncoder
import org.json.JSONObject

object ArtistGallery {
    /**
     * One diagnostic row per provider step: found is the raw candidate count the provider
     * returned, accepted is how many of its images were new to the gallery, rejected holds short
     * reason tags, and error is blank unless the request itself failed.
     */
    data class Attempt(
        val provider: String,
        val query: String,
        val found: Int,
        val accepted: Int,
        val rejected: List<String>,
        val error: String,
        val elapsedMs: Long
    )

    /**
     * Result of each parse function; found counts provider entries read, and for Fanart it is
     * accepted plus rejected URLs, so it can exceed the number of images.
     */
    data class Parsed(val images: List<ArtworkImage>, val found: Int, val rejected: List<String>)
    /**
     * started is the time the members lookup began; it is passed on so the members Attempt's
     * elapsed time includes the pacing wait and the relations request.
     */
    data class Members(val members: List<String>, val found: Int, val rejected: List<String>, val error: String, val started: Long)
    /**
     * id is non-blank only when MusicBrainz gave a single artist whose MBID has UUID shape; error
     * "ambiguous" makes collect stop early, and that is the one case built without a profile.
     */
    data class Identity(
        val id: String,
        val query: String,
        val error: String,
        val rejected: List<String>,
        val profile: ArtistIdentity.Resolved? = null
    )

    /**
     * Final result given both to ArtistImageDiagnostics and to the caller; images keep the order
     * in which the provider steps added them.
     */
    data class Report(
        val artist: String,
        val images: List<ArtworkImage>,
        val attempts: List<Attempt>,
        val members: List<String>
    )

    /**
     * Upper bound on gallery size; each later provider step checks it before making its requests.
     */
    const val LIMIT = 20
    /**
     * Minimum width and height in pixels for Commons files; an 800x350 thumbnail is rejected as
     * "small" because one edge is below it.
     */
    private const val MIN_EDGE = 400
    /**
     * Time of the last MusicBrainz request, shared by every call of paceMusicBrainz; because it
     * starts at zero, the first request never waits.
     */
    private var lastMusicBrainzMs = 0L
    /**
     * Relation attributes, compared after lowercasing, of which a member must hold at least one to
     * be kept.
     */
    private val coreRole = setOf("lead vocals", "vocals", "guitar", "founder", "original")
    /**
     * Matched case-insensitively as whole words anywhere in a Commons title, so "Band logo
     * 2019.jpg" is rejected but "Logotype.jpg" is not.
     */
    private val junk = Regex("(?i)\\b(logo|icon|ticket|signature|autograph|pictogram|silhouette|coat of arms|flag|map|button)\\b")
    /**
     * Checks the 8-4-4-4-12 hexadecimal shape of MusicBrainz IDs before they are put into request
     * URLs.
     */
    private val uuid = Regex("^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$")
    /**
     * networkGet clears this at the start of each call and sets it on failure; collect reads it
     * right after a null response to fill in the Attempt error.
     */
    @Volatile
    var lastFailure = ""
    /**
     * The Fanart step runs only when this is non-blank; when it is blank, collect logs a "no-key"
     * attempt instead.
     */
    @Volatile
    var fanartKey = ""

    /**
     * Runs every provider one after another on the calling thread, blocking on network calls and
     * pacing sleeps. onBatch receives only the images that each step newly added, so a listener
     * can show photos before collect returns. Every return path records its Report with
     * ArtistImageDiagnostics.
     */
    fun collect(name: String, http: (String) -> String?, onBatch: (List<ArtworkImage>) -> Unit = {}): Report {
        // Names that could mean several artists are not looked up at all.
        if (ArtworkLibrary.ambiguous(name)) {
            val report = Report(name, emptyList(), listOf(Attempt("identity", name, 0, 0, listOf("ambiguous"), "", 0L)), emptyList())
            ArtistImageDiagnostics.record(report)
            return report
        }
        // startedIdentity is reused for the musicbrainz Attempt logged later, so that entry's
        // elapsed time runs from here until it is added, after the three provider steps.
        val startedIdentity = System.currentTimeMillis()
        val identity = musicBrainz(name, http)
        // MusicBrainz found several candidates for the name, so no provider is queried and the
        // report holds a single identity attempt.
        if (identity.error == "ambiguous") {
            val elapsed = System.currentTimeMillis() - startedIdentity
            val report =
                Report(
                    name,
                    emptyList(),
                    listOf(Attempt("identity", name, 0, 0, identity.rejected, identity.error, elapsed)),
                    emptyList()
                )
            ArtistImageDiagnostics.record(report)
            return report
        }
        // The fallback profile has a blank MBID, so the Deezer, iTunes and TheAudioDB parsers all
        // answer "unverified" and only Commons can add images.
        val profile = identity.profile ?: nameOnly(name)
        val images = LinkedHashMap<String, ArtworkImage>()
        val attempts = mutableListOf<Attempt>()
        // Shared bookkeeping for every provider step: filters the kept images, stores the new
        // ones, forwards them to onBatch and appends an Attempt.
        fun add(
            provider: String,
            query: String,
            found: Int,
            kept: List<ArtworkImage>,
            rejected: List<String>,
            started: Long,
            error: String = ""
        ) {
            // The predicate inserts into images as it runs, so a duplicate inside the same batch
            // is also caught by the key check, and once images reaches LIMIT the rest of the batch
            // is dropped; unverified and placeholder URLs are dropped as well.
            val fresh =
                kept.filter {
                    val key = it.url.stable()
                    (it.verified && key !in images && images.size < LIMIT && !placeholder(it.url))
                        .also { ok -> if (ok) images[key] = it }
                }
            // Empty batches are not forwarded, so listeners see only actual additions.
            if (fresh.isNotEmpty()) onBatch(fresh)
            attempts +=
                Attempt(
                    provider,
                    query,
                    found,
                    fresh.size,
                    rejected,
                    error,
                    System.currentTimeMillis() - started
                )
        }

        // Provider steps log only the host of their request URL as the Attempt query.
        val deezerQuery = VisualPolicy.deezerArtistUrl(name)
        var started = System.currentTimeMillis()
        // An exception thrown by http is treated the same as a null response.
        var response = runCatching { http(deezerQuery) }.getOrNull()
        val deezer = response?.let { parseDeezer(it, name, profile) }
        // After a null response the error is lastFailure, or "no-response" when that is blank; a
        // response that arrived but did not parse shows up instead through rejected tags such as
        // "unreadable".
        add(
            "deezer",
            deezerQuery.hostOf(),
            deezer?.found ?: 0,
            deezer?.images.orEmpty(),
            deezer?.rejected.orEmpty(),
            started,
            if (response == null) lastFailure.ifBlank { "no-response" } else ""
        )

        // Mirrors the Deezer step; the iTunes parser also passes each candidate's primary genre to
        // the identity check.
        val appleQuery = VisualPolicy.itunesArtistUrl(name)
        started = System.currentTimeMillis()
        response = runCatching { http(appleQuery) }.getOrNull()
        val apple = response?.let { parseItunes(it, name, profile) }
        add(
            "apple",
            appleQuery.hostOf(),
            apple?.found ?: 0,
            apple?.images.orEmpty(),
            apple?.rejected.orEmpty(),
            started,
            if (response == null) lastFailure.ifBlank { "no-response" } else ""
        )

        // TheAudioDB results are verified against the resolved MusicBrainz identity.
        val audioDbQuery = "https://theaudiodb.com/api/v1/json/2/search.php?s=" + encode(name)
        started = System.currentTimeMillis()
        response = runCatching { http(audioDbQuery) }.getOrNull()
        val audioDb = response?.let { parseAudioDb(it, name, profile) }
        add(
            "theaudiodb",
            audioDbQuery.hostOf(),
            audioDb?.found ?: 0,
            audioDb?.images.orEmpty(),
            audioDb?.rejected.orEmpty(),
            started,
            if (response == null) lastFailure.ifBlank { "no-response" } else ""
        )

        // The MusicBrainz lookup is logged after the providers; found is 1 when a usable MBID was
        // obtained and 0 otherwise, and this step adds no images.
        add(
            "musicbrainz",
            identity.query,
            if (identity.id.isBlank()) 0 else 1,
            emptyList(),
            identity.rejected,
            startedIdentity,
            identity.error
        )

        // Members are looked up only with a valid id; otherwise an empty Members keeps the later
        // steps uniform.
        val members =
            if (identity.id.isBlank()) {
                Members(emptyList(), 0, emptyList(), "", System.currentTimeMillis())
            } else {
                musicBrainzMembers(identity.id, name, http)
            }
        // The members attempt is logged only when a lookup actually ran.
        if (identity.id.isNotBlank()) {
            add(
                "musicbrainz-members",
                identity.id,
                members.found,
                emptyList(),
                members.rejected,
                members.started,
                members.error
            )
        }

        // Holds the failure of the latest search that got no response; choosing a category clears
        // it, while a search that yields no category leaves it unchanged.
        var lastWikimediaError = ""
        // The first "Members of" category and its query are remembered as a fallback;
        // exactCategory and exactMode hold the first category for the artist itself, which also
        // ends the search.
        var memberCategory: String? = null
        var memberMode = name
        var exactCategory: String? = null
        var exactMode = name
        // One start time covers the whole search loop and the later files request.
        started = System.currentTimeMillis()
        // Example: if the first query yields "Category:Members of X" and the second yields
        // "Category:X", the second is used and the loop ends there.
        for (mode in ArtistIdentity.queries(profile, members.members)) {
            if (images.size >= LIMIT) break
            val searchQuery =
                "https://commons.wikimedia.org/w/api.php?action=query&format=json&list=search&srnamespace=14" +
                    "&srlimit=10&srsearch=" + encode(mode)
            val search = runCatching { http(searchQuery) }.getOrNull()
            if (search == null) {
                lastWikimediaError = lastFailure.ifBlank { "no-response" }
                continue
            }
            // When chooseCategory returns null, the loop moves to the next query and
            // lastWikimediaError is not reset.
            val category = ArtistIdentity.chooseCategory(categoryTitles(search), profile) ?: continue
            lastWikimediaError = ""
            // The test ignores case and the "Category:" prefix.
            if (category.removePrefix("Category:").startsWith("Members of ", true)) {
                if (memberCategory == null) {
                    memberCategory = category
                    memberMode = mode
                }
                continue
            }
            exactCategory = category
            exactMode = mode
            break
        }
        // A "Members of" category is only used when no category for the artist itself was found.
        val category = exactCategory ?: memberCategory
        // One files request lists up to 20 images from the chosen category.
        if (category != null && images.size < LIMIT) {
            val query = filesUrl(category)
            response = runCatching { http(query) }.getOrNull()
            // group is null here, so no band-mention check applies and artistKey is built from the
            // artist name.
            val parsed = response?.let { parseCommons(it, name, null, profile) }
            add(
                "wikimedia",
                category,
                parsed?.found ?: 0,
                parsed?.images.orEmpty(),
                parsed?.rejected.orEmpty(),
                started,
                if (response == null) lastFailure.ifBlank { "no-response" } else ""
            )
        } else {
            // This branch also runs when a category was found but the gallery is already full;
            // "no-exact-category" is logged only when no fetch error is pending.
            add(
                "wikimedia",
                if (exactCategory != null) exactMode else memberMode,
                0,
                emptyList(),
                if (lastWikimediaError.isBlank()) listOf("no-exact-category") else emptyList(),
                started,
                lastWikimediaError
            )
        }

        // Each member gets a category search on the member and band names together; a missing
        // response, category or parse skips that member without logging an Attempt.
        members.members.forEach { member ->
            if (images.size >= LIMIT) return@forEach
            val query =
                "https://commons.wikimedia.org/w/api.php?action=query&format=json&list=search&srnamespace=14" +
                    "&srlimit=8&srsearch=" + encode("$member $name")
            val search = runCatching { http(query) }.getOrNull() ?: return@forEach
            // categoryTitle judges the titles against a solo profile built from the member's name
            // alone.
            val memberCategoryTitle = categoryTitle(search, member) ?: return@forEach
            response = runCatching { http(filesUrl(memberCategoryTitle)) }.getOrNull()
            val parsed =
                response?.let { parseCommons(it, name, member, profile) }
                    ?: return@forEach
            // parseCommons keyed these images to the member; re-keying files them under the band's
            // cache key, and the attribution gains the member name in front, as in "member · band
            // · Wikimedia Commons · licence".
            val attributed =
                parsed.images.map {
                    it.copy(
                        artistKey = ArtworkLibrary.cacheKey(name, profile.mbid),
                        attribution = "$member · ${it.attribution}"
                    )
                }
            // The start time is taken at this call, so the logged elapsed time is close to zero.
            add("wikimedia-member", memberCategoryTitle, parsed.found, attributed, parsed.rejected, System.currentTimeMillis())
        }
        // Needs a key, a valid MBID and room left; with a key but no MBID or a full gallery, no
        // fanart attempt is logged.
        if (fanartKey.isNotBlank() && identity.id.isNotBlank() && images.size < LIMIT) {
            val endpoint = "https://webservice.fanart.tv/v3/music/${identity.id}?api_key=${encode(fanartKey)}"
            started = System.currentTimeMillis()
            response = runCatching { http(endpoint) }.getOrNull()
            val parsed = response?.let { parseFanart(it, name, identity.id) }
            add(
                "fanart",
                "webservice.fanart.tv",
                parsed?.found ?: 0,
                parsed?.images.orEmpty(),
                parsed?.rejected.orEmpty(),
                started,
                if (response == null) "no-response" else ""
            )
        } else if (fanartKey.isBlank()) {
            add("fanart", "webservice.fanart.tv", 0, emptyList(), listOf("no-key"), System.currentTimeMillis())
        }
        // images.values keeps insertion order, so photos from earlier providers come first.
        val report = Report(name, images.values.toList(), attempts, members.members)
        ArtistImageDiagnostics.record(report)
        return report
    }

    /**
     * Makes two requests: a paced MusicBrainz release-group search on artist and title, then a
     * Cover Art Archive listing for the first matching group. A null at any step yields null, and
     * the second request goes through http without pacing.
     */
    fun cover(artist: String, title: String, http: (String) -> String?): ArtworkImage? {
        val query = "artist:\"$artist\" AND release:\"$title\""
        val group = "https://musicbrainz.org/ws/2/release-group/?fmt=json&limit=5&query=${encode(query)}"
        val groupBody = paceMusicBrainz { http(group) } ?: return null
        val groupId = releaseGroupId(groupBody, artist, title) ?: return null
        val cover = http("https://coverartarchive.org/release-group/$groupId") ?: return null
        return parseCover(cover, artist, title)
    }

    /**
     * Reads the "data" array before the identity gate, so found still reports how many entries
     * arrived. An entry is accepted only with a known MBID, soleProvider agreeing for the whole
     * name list, acceptsProvider passing for that entry and a usable non-placeholder picture URL.
     */
    fun parseDeezer(
        json: String,
        artist: String,
        profile: ArtistIdentity.Resolved? = null
    ): Parsed {
        val data = runCatching { JSONObject(json).optJSONArray("data") }.getOrNull()
            ?: return Parsed(emptyList(), 0, listOf("unreadable"))
        // Photos are only accepted once the artist's MusicBrainz ID is known.
        if (profile == null || profile.mbid.isBlank()) return Parsed(emptyList(), data.length(), listOf("unverified"))
        // The whole result list is judged first; when soleProvider rejects it, no entry is kept
        // and the single tag "ambiguous" is returned.
        if (!ArtistIdentity.soleProvider(List(data.length()) { data.optJSONObject(it)?.optString("name").orEmpty() }, artist)) {
            return Parsed(emptyList(), data.length(), listOf("ambiguous"))
        }
        val accepted = mutableListOf<ArtworkImage>()
        val rejected = mutableListOf<String>()
        for (index in 0 until data.length()) {
            val item = data.optJSONObject(index) ?: continue
            val candidate = item.optString("name")
            if (!ArtistIdentity.acceptsProvider(profile, artist, candidate)) {
                rejected += "identity"
                continue
            }
            // picture_xl must be an https URL on an allowed image host; missing URLs and
            // placeholder paths are both tagged "placeholder".
            val url = item.optString("picture_xl").httpsImage()
            if (url == null || placeholder(url)) rejected += "placeholder"
            else accepted += image(url, artist, "deezer", "Deezer", mbid = profile.mbid)
        }
        return Parsed(accepted, data.length(), rejected)
    }

    /**
     * Follows the same flow as parseDeezer, using artistName for the name checks and
     * primaryGenreName as extra context.
     */
    fun parseItunes(
        json: String,
        artist: String,
        profile: ArtistIdentity.Resolved? = null
    ): Parsed {
        val results = runCatching { JSONObject(json).optJSONArray("results") }.getOrNull()
            ?: return Parsed(emptyList(), 0, listOf("unreadable"))
        if (profile == null || profile.mbid.isBlank()) return Parsed(emptyList(), results.length(), listOf("unverified"))
        if (!ArtistIdentity.soleProvider(List(results.length()) { results.optJSONObject(it)?.optString("artistName").orEmpty() }, artist)) {
            return Parsed(emptyList(), results.length(), listOf("ambiguous"))
        }
        val accepted = mutableListOf<ArtworkImage>()
        val rejected = mutableListOf<String>()
        for (index in 0 until results.length()) {
            val item = results.optJSONObject(index) ?: continue
            val candidate = item.optString("artistName")
            val genre = item.optString("primaryGenreName")
            if (!ArtistIdentity.acceptsProvider(profile, artist, candidate, genre)) {
                rejected += "identity"
                continue
            }
            // Example: ".../100x100bb.jpg" becomes ".../600x600bb.jpg"; when that pattern is
            // absent, the URL is used unchanged.
            val url =
                item.optString("artworkUrl100").replace("100x100bb", "600x600bb")
                    .httpsImage()
            if (url == null) rejected += "no-artwork"
            else accepted += image(url, artist, "itunes", "Apple Music", mbid = profile.mbid)
        }
        return Parsed(accepted, results.length(), rejected)
    }

    /**
     * A missing or unreadable "artists" array is tagged "empty" rather than "unreadable".
     * soleProvider here also receives every entry's MBID together with the profile's MBID.
     */
    fun parseAudioDb(
        json: String,
        artist: String,
        profile: ArtistIdentity.Resolved? = null
    ): Parsed {
        val artists = runCatching { JSONObject(json).optJSONArray("artists") }.getOrNull()
            ?: return Parsed(emptyList(), 0, listOf("empty"))
        if (profile == null || profile.mbid.isBlank()) return Parsed(emptyList(), artists.length(), listOf("unverified"))
        if (!ArtistIdentity.soleProvider(
                List(artists.length()) { artists.optJSONObject(it)?.optString("strArtist").orEmpty() },
                artist,
                List(artists.length()) { artists.optJSONObject(it)?.optString("strMusicBrainzID").orEmpty() },
                profile.mbid
            )
        ) {
            return Parsed(emptyList(), artists.length(), listOf("ambiguous"))
        }
        val accepted = mutableListOf<ArtworkImage>()
        val rejected = mutableListOf<String>()
        for (index in 0 until artists.length()) {
            val item = artists.optJSONObject(index) ?: continue
            val candidate = item.optString("strArtist")
            val candidateMbid = item.optString("strMusicBrainzID")
            // Genre, style, country and English biography are joined into one text that
            // acceptsProvider receives as context.
            val metadata =
                listOf("strGenre", "strStyle", "strCountry", "strBiographyEN")
                    .joinToString(" ") { field -> item.optString(field) }
            // An entry with a blank MBID goes on to the name and metadata check; one with a
            // different MBID, compared ignoring case, is rejected.
            if (candidateMbid.isNotBlank() && !candidateMbid.equals(profile.mbid, true)) {
                rejected += "identity"
                continue
            }
            if (!ArtistIdentity.acceptsProvider(profile, artist, candidate, metadata)) {
                rejected += "identity"
                continue
            }
            // Each accepted artist can yield up to four images; an entry with only a thumbnail
            // gives one image and three "empty-" tags.
            listOf("strArtistThumb", "strArtistFanart", "strArtistFanart2", "strArtistFanart3").forEach { field ->
                val url = item.optString(field).httpsImage()
                if (url == null) rejected += "empty-$field"
                else accepted += image(url, artist, "theaudiodb", "TheAudioDB", mbid = profile.mbid)
            }
        }
        return Parsed(accepted, artists.length(), rejected)
    }

    /**
     * Used for band members: the titles are matched against a SOLO profile with no MBID, built
     * from the member name.
     */
    fun categoryTitle(json: String, artist: String): String? {
        return ArtistIdentity.chooseCategory(categoryTitles(json), nameOnly(artist, ArtistIdentity.Kind.SOLO))
    }

    /**
     * Returns an empty list when query.search is missing or the JSON cannot be read; blank titles
     * are dropped.
     */
    fun categoryTitles(json: String): List<String> {
        val results =
            runCatching { JSONObject(json).optJSONObject("query")?.optJSONArray("search") }.getOrNull()
                ?: return emptyList()
        return List(results.length()) { results.optJSONObject(it)?.optString("title").orEmpty() }
            .filter { it.isNotBlank() }
    }

    /**
     * Checks each page in this order: image info present, JPEG, PNG or WebP type, minimum size,
     * title words, licence, identity, and for member photos a band mention. Pages are visited in
     * the JSON object's key order, and found is the page count.
     */
    fun parseCommons(json: String, artist: String, group: String?, profile: ArtistIdentity.Resolved? = null): Parsed {
        val pages = runCatching { JSONObject(json).optJSONObject("query")?.optJSONObject("pages") }.getOrNull()
            ?: return Parsed(emptyList(), 0, listOf("unreadable"))
        val accepted = mutableListOf<ArtworkImage>()
        val rejected = mutableListOf<String>()
        val keys = pages.keys()
        while (keys.hasNext()) {
            val page = pages.optJSONObject(keys.next()) ?: continue
            val title = page.optString("title")
            // Only the first imageinfo entry of each page is inspected.
            val info = page.optJSONArray("imageinfo")?.optJSONObject(0) ?: run {
                rejected += "no-image"; continue
            }
            val mime = info.optString("mime")
            if (mime !in setOf("image/jpeg", "image/png", "image/webp")) {
                rejected += "mime"
                continue
            }
            // Thumbnail dimensions are used when present, since filesUrl asks for 800-pixel-wide
            // thumbnails; a thumbwidth of 0 falls back to the original width.
            val width = info.optInt("thumbwidth").takeIf { it > 0 } ?: info.optInt("width")
            val height = info.optInt("thumbheight").takeIf { it > 0 } ?: info.optInt("height")
            if (width < MIN_EDGE || height < MIN_EDGE) {
                rejected += "small"
                continue
            }
            if (junk.containsMatchIn(title)) {
                rejected += "title"
                continue
            }
            val metadata = info.optJSONObject("extmetadata")
            val license = metadata?.optJSONObject("LicenseShortName")?.optString("value").orEmpty()
            // Files without a short licence name are rejected; the licence also appears in the
            // attribution text.
            if (license.isBlank()) {
                rejected += "license"
                continue
            }
            val description = metadata?.optJSONObject("ImageDescription")?.optString("value").orEmpty()
            val categories = metadata?.optJSONObject("Categories")?.optString("value").orEmpty()
            // Without a profile, a name-only one is built, and its blank MBID goes into the cache
            // key.
            val identity = profile ?: nameOnly(artist)
            if (!ArtistIdentity.acceptsFile(identity, title, description, categories, group)) {
                rejected += "identity"
                continue
            }
            // A member's photo must also mention the band in its title or metadata.
            if (group != null && !ArtistIdentity.mentions("$title $description $categories", artist)) {
                rejected += "group"
                continue
            }
            // Prefer the bounded thumbnail over the original file.
            val url =
                info.optString("thumburl").ifBlank { info.optString("url") }.stable().httpsImage()
                    ?: info.optString("url").stable().httpsImage()
            // url is null only when neither the thumbnail URL nor the original URL, each without
            // its query string, is https on an allowed image host.
            if (url == null) rejected += "host"
            else accepted += ArtworkImage(
                url = url,
                kind = if (liveShot(title, description)) ImageKind.PERFORMANCE else ImageKind.ARTIST,
                artistKey = ArtworkLibrary.cacheKey(group ?: artist, identity.mbid),
                source = "wikimedia",
                attribution = "$artist · Wikimedia Commons · $license",
                verified = true
            )
        }
        return Parsed(accepted, pages.length(), rejected)
    }

    /**
     * Makes one paced search for up to 10 artists by quoted name and lets ArtistIdentity.parse
     * pick among Ambiguous, Ready and Unavailable. Only Ready with a UUID-shaped MBID yields a
     * non-blank id; every other outcome except Ambiguous carries a name-only profile.
     */
    fun musicBrainz(name: String, http: (String) -> String?): Identity {
        val query = "https://musicbrainz.org/ws/2/artist/?fmt=json&limit=10&query=${encode("artist:\"$name\"")}"
        // A null body gives error "no-response" with a name-only profile, so collect carries on
        // without an MBID.
        val body = paceMusicBrainz { http(query) }
            ?: return Identity("", "musicbrainz.org", "no-response", emptyList(), nameOnly(name))
        return when (val lookup = ArtistIdentity.parse(body, name)) {
            is ArtistIdentity.Lookup.Ambiguous ->
                Identity("", "musicbrainz.org", "ambiguous", listOf("ambiguous"))
            is ArtistIdentity.Lookup.Ready ->
                if (uuid.matches(lookup.artist.mbid)) {
                    Identity(lookup.artist.mbid, "musicbrainz.org", "", emptyList(), lookup.artist)
                } else {
                    // A malformed identifier is useful evidence but can never query Fanart.
                    Identity("", "musicbrainz.org", "", listOf("id"), nameOnly(name))
                }
            is ArtistIdentity.Lookup.Unavailable ->
                Identity("", "musicbrainz.org", "", listOf("identity"), nameOnly(name))
        }
    }

    // Reads up to two current core members of a band from its MusicBrainz artist relations.
    fun musicBrainzMembers(id: String, group: String, http: (String) -> String?): Members {
        // started is taken before the pacing wait.
        val started = System.currentTimeMillis()
        // An id that fails the UUID check is refused before any request, with error "bad-id".
        if (!uuid.matches(id)) return Members(emptyList(), 0, listOf("id"), "bad-id", started)
        val relations = "https://musicbrainz.org/ws/2/artist/$id?inc=artist-rels&fmt=json"
        val body = paceMusicBrainz { http(relations) } ?: return Members(emptyList(), 0, emptyList(), "no-response", started)
        val items = runCatching { JSONObject(body).optJSONArray("relations") }.getOrNull()
            ?: return Members(emptyList(), 0, listOf("unreadable"), "", started)
        val accepted = mutableListOf<String>()
        val rejected = mutableListOf<String>()
        for (index in 0 until items.length()) {
            // Stops after two accepted members; found still counts every relation, including those
            // never examined.
            if (accepted.size >= 2) break
            val item = items.optJSONObject(index) ?: continue
            if (item.optBoolean("ended")) {
                rejected += "ended"
                continue
            }
            // Only relations of type "member of band" with direction "backward" pass.
            if (item.optString("type") != "member of band" || item.optString("direction") != "backward") {
                rejected += "relation"
                continue
            }
            val person = item.optJSONObject("artist") ?: continue
            if (person.optString("type") != "Person") {
                rejected += "type"
                continue
            }
            // Roles are the relation's attribute strings, lowercased; an entry with no attributes
            // has no core role and is rejected.
            val roles = item.optJSONArray("attributes")?.let { values -> List(values.length()) { values.optString(it).lowercase() } }.orEmpty()
            // A guest or additional membership disqualifies the member even when a core role is
            // also listed.
            if (roles.any { it == "additional" || it == "guest" }) {
                rejected += "role"
                continue
            }
            if (roles.none { it in coreRole }) {
                rejected += "role"
                continue
            }
            val memberName = person.optString("name")
            // Members whose names are ambiguous, or match the band's own identity, are skipped so
            // the member searches do not repeat the band search.
            if (ArtworkLibrary.ambiguous(memberName) || ArtworkLibrary.sameIdentity(group, memberName)) {
                rejected += "identity"
                continue
            }
            accepted += memberName
        }
        return Members(accepted, items.length(), rejected, "", started)
    }

    /**
     * Takes every URL under artistthumb and then artistbackground, with no identity check;
     * identity rests on the MBID used in the request path. found is accepted plus rejected, so
     * entries without a url are counted too.
     */
    fun parseFanart(
        json: String,
        artist: String,
        mbid: String = ""
    ): Parsed {
        val root = runCatching { JSONObject(json) }.getOrNull()
            ?: return Parsed(emptyList(), 0, listOf("unreadable"))
        val accepted = mutableListOf<ArtworkImage>()
        val rejected = mutableListOf<String>()
        for (field in listOf("artistthumb", "artistbackground")) {
            val items = root.optJSONArray(field) ?: continue
            for (index in 0 until items.length()) {
                val url = items.optJSONObject(index)?.optString("url")?.httpsImage()
                if (url == null) rejected += "host"
                else accepted += image(url, artist, "fanart", "fanart.tv", mbid = mbid)
            }
        }
        return Parsed(accepted, accepted.size + rejected.size, rejected)
    }

    /**
     * Returns the first image flagged front, preferring its large thumbnail over the full image
     * and skipping entries without a usable https URL; releaseKey ties it to the song fingerprint.
     */
    fun parseCover(json: String, artist: String, title: String): ArtworkImage? {
        val images = runCatching { JSONObject(json).optJSONArray("images") }.getOrNull() ?: return null
        for (index in 0 until images.length()) {
            val item = images.optJSONObject(index) ?: continue
            if (!item.optBoolean("front")) continue
            val thumbs = item.optJSONObject("thumbnails")
            val url =
                thumbs?.optString("large").orEmpty().ifBlank {
                    item.optString("image")
                }.httpsImage() ?: continue
            return ArtworkImage(
                url = url,
                kind = ImageKind.RELEASE,
                releaseKey = SongNormalizer.fingerprint(artist, title),
                source = "coverartarchive",
                attribution = "Cover Art Archive",
                verified = true
            )
        }
        return null
    }

    /**
     * Returns the first group whose credited name and title pass namesMatch and whose id has UUID
     * shape. The credited name comes from the first artist-credit entry, falling back to that
     * field read as a string.
     */
    fun releaseGroupId(json: String, artist: String, title: String): String? {
        val groups = runCatching { JSONObject(json).optJSONArray("release-groups") }.getOrNull() ?: return null
        for (index in 0 until groups.length()) {
            val group = groups.optJSONObject(index) ?: continue
            val matched =
                VisualPolicy.namesMatch(
                    artist,
                    title,
                    group.optJSONArray("artist-credit")
                        ?.optJSONObject(0)
                        ?.optString("name")
                        .orEmpty()
                        .ifBlank { group.optString("artist-credit") },
                    group.optString("title")
                )
            if (matched && uuid.matches(group.optString("id"))) {
                return group.optString("id")
            }
        }
        return null
    }

    /**
     * Blocking GET with 15-second timeouts that follows redirects by hand, so every hop passes the
     * allowed-host check. redirects counts both retries and redirects: a Wikimedia 429 is retried
     * once after 1.5 seconds, and redirects are followed while the counter is below 2, so after a
     * retry only one more redirect is followed. Returns at most the first 800,000 characters of
     * the body.
     */
    fun networkGet(url: String, redirects: Int = 0): String? {
        // Cleared first, so a successful call leaves it blank.
        lastFailure = ""
        val host = runCatching { URI(url).host }.getOrNull() ?: run {
            lastFailure = "uri"
            return null
        }
        if (!VisualPolicy.allowedApiHost(host)) {
            lastFailure = "host:$host"
            return null
        }
        val connection = URI(url).toURL().openConnection() as HttpURLConnection
        connection.connectTimeout = 15_000
        connection.readTimeout = 15_000
        connection.instanceFollowRedirects = false
        connection.setRequestProperty("User-Agent", "FamilyTV/1.0 (artist-image-lookup)")
        connection.setRequestProperty("Accept", "application/json")
        return try {
            // The 429 retry applies only when nothing has been retried or redirected yet and the
            // host name contains "wikimedia".
            if (connection.responseCode == 429 && redirects < 1 && host.contains("wikimedia")) {
                connection.disconnect()
                Thread.sleep(1_500)
                return networkGet(url, redirects + 1)
            }
            // Example: a 301 to "/w/api.php?..." is resolved against the current URL; a third
            // consecutive redirect falls through and is reported by its status code.
            if (connection.responseCode in 300..399 && redirects < 2) {
                val location = connection.getHeaderField("Location")
                if (location == null) {
                    lastFailure = connection.responseCode.toString()
                    return null
                }
                // Relative Location values resolve against the request URL; the result goes
                // through the host check again in the recursive call.
                val target = if (location.startsWith("https://")) location else runCatching { URI(url).resolve(location).toString() }.getOrNull()
                if (target == null) {
                    lastFailure = connection.responseCode.toString()
                    return null
                }
                connection.disconnect()
                return networkGet(target, redirects + 1)
            }
            if (connection.responseCode !in 200..299) {
                lastFailure = connection.responseCode.toString()
                return null
            }
            // The body is read in full and then truncated; any exception, timeouts included,
            // records its class name.
            connection.inputStream.bufferedReader().use { it.readText() }.take(800_000)
        } catch (error: Exception) {
            lastFailure = error.javaClass.simpleName
            null
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Builds every provider image the same way: marked verified and keyed by artist name plus
     * MBID.
     */
    private fun image(
        url: String,
        artist: String,
        provider: String,
        attribution: String,
        kind: ImageKind = ImageKind.ARTIST,
        mbid: String = ""
    ): ArtworkImage =
        ArtworkImage(
            url = url,
            kind = kind,
            artistKey = ArtworkLibrary.cacheKey(artist, mbid),
            source = provider,
            attribution = attribution,
            verified = true
        )

    /**
     * The profile carries only the display form of the name and the given kind; every other field
     * is blank or empty, so any check that needs an MBID fails for it.
     */
    private fun nameOnly(name: String, kind: ArtistIdentity.Kind = ArtistIdentity.Kind.OTHER) =
        ArtistIdentity.Resolved(
            SongNormalizer.display(name),
            "",
            kind,
            "",
            emptyList(),
            "",
            emptyList(),
            ""
        )

    /**
     * True for paths with an empty segment right after /images/artist/ or /images/cover/, such as
     * ".../images/artist//500x500.jpg"; URLs that cannot be parsed yield false.
     */
    fun placeholder(url: String): Boolean {
        val path = runCatching { URI(url).rawPath ?: URI(url).path }.getOrNull().orEmpty()
        return path.contains("/images/artist//") || path.contains("/images/cover//")
    }

    /**
     * Marks a Commons file as a performance when its compacted title and description contain
     * "live" as a separate word or "concert" anywhere.
     */
    private fun liveShot(title: String, description: String): Boolean {
        val value = SongNormalizer.compact("$title $description")
        return " live " in value ||
            value.endsWith(" live") ||
            " concert " in value ||
            value.endsWith(" concert") ||
            "concert" in value
    }

    /**
     * Asks for up to 20 files in the category with URL, size, type and extended metadata, plus the
     * 800-pixel-wide thumbnails that parseCommons reads.
     */
    private fun filesUrl(category: String): String =
        "https://commons.wikimedia.org/w/api.php?action=query&format=json&generator=categorymembers" +
            "&gcmtype=file&gcmlimit=20&prop=imageinfo&iiprop=url%7Csize%7Cmime%7Cextmetadata" +
            "&iiurlwidth=800&gcmtitle=${encode(category)}"

    private fun String.httpsImage(): String? {
        val value = trim()
        if (!value.startsWith("https://")) return null
        val host = runCatching { URI(value).host }.getOrNull() ?: return null
        return value.takeIf { VisualPolicy.allowedImageHost(host) }
    }

    /**
     * Drops the query string, so "a.jpg?width=800" becomes "a.jpg"; used for gallery keys and
     * Commons URLs.
     */
    private fun String.stable() = substringBefore('?')

    /**
     * Falls back to the URL without its query string when URI parsing yields no host.
     */
    private fun String.hostOf(): String = runCatching { URI(this).host }.getOrNull() ?: substringBefore('?')

    /**
     * Form encoding: spaces become "+" and quotes are percent-escaped.
     */
    private fun encode(value: String): String = URLEncoder.encode(value, "UTF-8")

    // Keeps MusicBrainz requests at least 1.1 seconds apart.
    private fun <T> paceMusicBrainz(block: () -> T): T {
        // Example: if the last request was 400 ms ago, wait is 700 ms; after 2 seconds it is
        // negative and there is no sleep.
        val wait = 1_100L - (System.currentTimeMillis() - lastMusicBrainzMs)
        if (wait > 0) Thread.sleep(wait)
        // The timestamp is taken before block runs, so the spacing is measured between request
        // starts.
        lastMusicBrainzMs = System.currentTimeMillis()
        return block()
    }
}
