/*
 * Installs a signed catalog envelope, given as text or read from a user-picked document, and turns
 * the outcome into a one-line result for the user. importText hands validation and saving to
 * ApprovedCatalogStore, then summarizes with status, which reads the current catalog and falls
 * back to the last-good copy. diagnose runs ApprovedCatalogMatcher against the verified cache and
 * maps each match kind to a diagnosis. lastGoodIntact checks that a usable fallback catalog
 * exists.
 */
package family.tv.musicvision

import android.content.Context
import android.net.Uri
import java.io.File
import org.json.JSONObject

/**
 * Import of DEV_SIGNED catalog envelopes from text or a selected document. No network.
 */
object ApprovedCatalogImporter {
    fun importText(filesDir: File, envelopeText: String): String {
        // Status is read before installing so that a rejection can name the catalog that stays in
        // place, and read again afterwards so the success line shows the new numbers.
        val status = status(filesDir)
        val install = ApprovedCatalogStore.installEnvelope(filesDir, envelopeText)
        if (!install.accepted) {
            return rejectMessage(install.reason, status)
        }
        val after = status(filesDir)
        return "Approved catalog saved. v${after.catalogVersion} · ${after.entryCount} entries · " +
            "${after.eligibleCount} auto-play eligible · ${after.pendingNormalizationCount} pending · offline ready."
    }

    fun status(filesDir: File): ApprovedCatalogStatus {
        val current = ApprovedCatalogStore.readCurrent(filesDir)
        val lastGood = ApprovedCatalogStore.readLastGood(filesDir)
        // The current catalog wins, and the last-good copy is used only when no current one can be
        // read; source records which of the two was used.
        val effective = current ?: lastGood
        if (effective == null) {
            return ApprovedCatalogStatus(present = false)
        }
        val source = if (current != null) "current" else "last-good"
        val entries = ApprovedCatalogVerifier.eligibleEntries(effective)
        // The approval counts come from every entry, while eligibleCount comes from
        // ApprovedCatalogVerifier.eligibleEntries; array items that are not objects are skipped.
        val allEntries = effective.optJSONArray("entries")
        var rockImported = 0
        var preferred = 0
        if (allEntries != null) {
            for (i in 0 until allEntries.length()) {
                val e = allEntries.optJSONObject(i) ?: continue
                // An entry counts as preferred only when preferredForAutoPlay is set and its
                // status is explicit_approved, so a flagged rock_imported entry counts only under
                // rockImported.
                if (e.optString("approvalStatus") == "rock_imported") rockImported++
                if (e.optBoolean("preferredForAutoPlay", false) &&
                    e.optString("approvalStatus") == "explicit_approved"
                ) {
                    preferred++
                }
            }
        }
        // pending is the size of the matcher's pending-normalization collection for this catalog.
        val pending = ApprovedCatalogMatcher.pendingNormalizationKeys(effective).size
        val stats = effective.optJSONObject("stats")
        // A missing stats object or a missing field gives zero ambiguous groups.
        val ambiguous = stats?.optInt("ambiguousApprovalGroups", 0) ?: 0
        // entryCount uses the declared field and falls back to the array length, or 0 with no
        // array; for example, no field and 12 entries gives 12. offlineReady is true for every
        // catalog that is present.
        return ApprovedCatalogStatus(
            present = true,
            catalogVersion = effective.optInt("catalogVersion", 0),
            entryCount = effective.optInt("entryCount", allEntries?.length() ?: 0),
            eligibleCount = entries.length(),
            preferredCount = preferred,
            rockImportedCount = rockImported,
            pendingNormalizationCount = pending,
            ambiguousGroups = ambiguous,
            libraryId = effective.optString("libraryId"),
            source = source,
            offlineReady = true,
            message = "v${effective.optInt("catalogVersion", 0)} · ${entries.length()} eligible · source=$source · offline"
        )
    }

    fun diagnose(filesDir: File, artist: String, title: String): ApprovedMatchDiagnosis {
        // Reads the verified cache, not the current/last-good pair that status uses; with no cache
        // the answer is None with auto-play off.
        val catalog = ApprovedCatalogStore.readVerifiedCache(filesDir)
            ?: return ApprovedMatchDiagnosis(
                kind = "None",
                autoPlayAllowed = false,
                detail = "No verified catalog cache. Import a DEV_SIGNED envelope first."
            )
        return diagnose(catalog, artist, title)
    }

    /** Diagnoses the match for an artist/title against a given catalog JSON. */
    fun diagnose(catalog: JSONObject, artist: String, title: String): ApprovedMatchDiagnosis {
        // The fingerprint is computed first so that every branch, None included, can report it.
        val fp = SongNormalizer.fingerprint(artist, title)
        // For a Hit, auto-play needs both autoPlayEligible and explicit_approved on the chosen
        // entry; candidateCount adds that entry to its alternatives, so 2 alternatives report 3.
        return when (val match = ApprovedCatalogMatcher.find(catalog, artist, title)) {
            is ApprovedMatch.Hit -> ApprovedMatchDiagnosis(
                kind = "Hit",
                autoPlayAllowed = match.entry.optBoolean("autoPlayEligible", false) &&
                    match.entry.optString("approvalStatus") == "explicit_approved",
                mediaId = match.entry.optString("mediaId"),
                videoId = match.entry.optString("videoId"),
                fingerprint = fp,
                detail = "Preferred/eligible match. Alternatives kept: ${match.alternatives.size}.",
                candidateCount = match.alternatives.size + 1
            )
            is ApprovedMatch.Ambiguous -> ApprovedMatchDiagnosis(
                kind = "Ambiguous",
                autoPlayAllowed = false,
                fingerprint = fp,
                detail = "Multiple approved alternatives. Auto-play blocked until explicit choice.",
                candidateCount = match.entries.size
            )
            is ApprovedMatch.PendingNormalization -> ApprovedMatchDiagnosis(
                kind = "PendingNormalization",
                autoPlayAllowed = false,
                fingerprint = match.fingerprint.ifBlank { fp },
                detail = "Normalization divergence pending owner resolution. Auto-play blocked.",
                candidateCount = match.entries.size
            )
            // Ambiguous, PendingNormalization and None never allow auto-play; only a Hit can, and
            // PendingNormalization keeps the matcher's fingerprint unless it is blank.
            ApprovedMatch.None -> ApprovedMatchDiagnosis(
                kind = "None",
                autoPlayAllowed = false,
                fingerprint = fp,
                detail = "No explicit_approved video for this artist/title (rock/unapproved excluded)."
            )
        }
    }

    fun lastGoodIntact(filesDir: File): Boolean {
        val lastGood = ApprovedCatalogStore.readLastGood(filesDir) ?: return false
        val current = ApprovedCatalogStore.readCurrent(filesDir)
        // The last-good copy counts only with a positive catalogVersion; a missing version reads
        // as 0 and fails.
        if (lastGood.optInt("catalogVersion", 0) <= 0) return false
        // With no readable current catalog the last-good copy decides alone; otherwise current
        // also needs a positive version, so last-good v3 with current v0 gives false.
        if (current == null) return true
        return current.optInt("catalogVersion", 0) > 0
    }

    /**
     * previous is the status taken before the failed install, so the message names the catalog
     * still in use.
     */
    private fun rejectMessage(reason: String, previous: ApprovedCatalogStatus): String {
        val prev = if (previous.present) {
            "Previous v${previous.catalogVersion} kept (${previous.source})."
        } else {
            "No previous catalog on device."
        }
        // Reason codes are grouped into a few user-facing messages; any unrecognized code is shown
        // as it is.
        return when (reason) {
            "catalog-version-too-old" -> "Older catalog version rejected. $prev"
            "bad-signature" -> "Invalid Ed25519 signature rejected. $prev"
            "unknown-keyId" -> "Unknown signing key rejected. $prev"
            "content-hash-mismatch" -> "Altered catalog hash rejected. $prev"
            "unsigned-rejected" -> "Unsigned envelope rejected. $prev"
            "missing-signature", "missing-signed-payload", "signed-payload-not-json", "invalid-json" ->
                "Malformed envelope rejected. $prev"
            "bad-envelope-schema", "bad-catalog-schema", "bad-role", "bad-algorithm" ->
                "Incompatible envelope rejected. $prev"
            else -> "Import rejected ($reason). $prev"
        }
    }

    const val DEV_BANNER: String = "DEV ONLY · Ed25519 public trust · private key never in APK"

    const val MIME_JSON: String = "application/json"
    const val MIME_ANY: String = "*/*"

    fun importDocument(context: Context, uri: Uri): String {
        // Any failure to open or read the URI, or a null stream from the resolver, leaves text
        // null.
        val text = runCatching {
            context.contentResolver.openInputStream(uri)?.use { input ->
                input.bufferedReader(Charsets.UTF_8).readText()
            }
        }.getOrNull()
        // Unreadable or blank input returns before installEnvelope runs, so nothing on disk
        // changes; an empty file gets the same read-failure message.
        if (text.isNullOrBlank()) {
            return "Import failed. Could not read the selected file. Previous catalog unchanged."
        }
        return importText(context.filesDir, text)
    }
}
