/*
 * Manages a guest profile and local personal profiles inside one mutable map document. Each public
 * call looks up the active profile through activeId and reads and writes that profile's favorites
 * list. Favorite changes made on personal profiles queue outbox entries, which flushConfigured
 * clears. boot should run first so the legacy snapshot exists before previewImport and
 * importLegacy use it.
 */
package family.tv

import java.util.UUID

class FamilyAccounts(private val document: MutableMap<String, Any?> = emptyDocument()) {
    @Suppress("UNCHECKED_CAST") fun boot(legacyIds: List<String>) {
        // The snapshot is taken only once, with blank and duplicate ids removed. Later boots keep
        // the first snapshot.
        if (document["legacySnapshot"] == null) document["legacySnapshot"] = legacyIds.filter { it.isNotBlank() }.distinct()
        // The snapshot seeds only whichever profile is active at boot, and only if its favorites
        // are empty.
        if (favoriteRows().isEmpty()) snapshot().forEach(favoriteRows()::add)
    }

    /**
     * An unknown activeId falls back to guest and is rewritten to GUEST. The cast throws if
     * activeId is not a String.
     */
    fun active(): MutableMap<String, Any?> = (document["activeId"] as String).let { active ->
        if (active == GUEST) guest() else accounts().firstOrNull { it["id"] == active } ?: guest().also { document["activeId"] = GUEST }
    }
    fun favorites(): List<String> = favoriteRows().toList()
    fun toggle(stationId: String): List<String> {
        require(stationId.isNotBlank())
        val rows = favoriteRows()
        // remove returns false when the id is absent, so one call either removes or adds it.
        if (!rows.remove(stationId)) rows.add(stationId)
        // Every toggle queues an entry, so toggling twice leaves two entries.
        if (active()["kind"] == "personal") { outbox().add(mapOf("accountId" to active()["id"], "stationId" to stationId)); document["sync"] = "pending" }
        return rows.toList()
    }

    fun create(name: String, email: String = "", password: String? = null): MutableMap<String, Any?> {
        if (password != null) error("password_not_accepted")
        val clean = name.trim().replace(Regex("\\s+"), " ")
        require(clean.length in 1..40)
        check(email.isBlank() || email.trim().matches(EMAIL)) { "invalid_email" }
        val account = mutableMapOf<String, Any?>("id" to UUID.randomUUID().toString(), "kind" to "personal", "role" to "member", "name" to clean, "email" to email.trim(), "emailVerified" to false, "favorites" to mutableListOf<String>(), "status" to "local")
        accounts().add(account); document["activeId"] = account["id"]; document["sync"] = "offline"
        return account
    }

    fun switch(accountId: String) { if (accountId != GUEST) check(accounts().any { it["id"] == accountId }) { "unknown_profile" }; document["activeId"] = accountId }
    fun signOut() { document["activeId"] = GUEST }
    /**
     * Returns snapshot ids missing from the active favorites. The guest profile always gets an
     * empty list.
     */
    fun previewImport(): List<String> = if (active()["kind"] != "personal") emptyList() else snapshot().filterNot { it in favoriteRows() }
    fun importLegacy(confirm: Boolean): List<String> { if (!confirm) error("confirmation_required"); if (active()["kind"] != "personal") error("personal_profile_required"); favoriteRows().addAll(previewImport()); return favoriteRows().toList() }
    fun exportActive(): Map<String, Any?> = active().let { mapOf("id" to it["id"], "name" to it["name"], "favorites" to favoriteRows().toList()) }
    /**
     * When unconfigured, queued entries stay and the state is pending, or offline if the queue is
     * empty. When configured, the queue is cleared and the state is synced.
     */
    fun flushConfigured(configured: Boolean): String { val state = if (!configured) { if (outbox().isEmpty()) "offline" else "pending" } else { outbox().clear(); "synced" }; document["sync"] = state; return state }

    @Suppress("UNCHECKED_CAST") private fun guest() = document["guest"] as MutableMap<String, Any?>
    @Suppress("UNCHECKED_CAST") private fun accounts() = document["accounts"] as MutableList<MutableMap<String, Any?>>
    @Suppress("UNCHECKED_CAST") private fun outbox() = document["outbox"] as MutableList<Map<String, Any?>>
    @Suppress("UNCHECKED_CAST") private fun favoriteRows() = active()["favorites"] as MutableList<String>
    @Suppress("UNCHECKED_CAST") private fun snapshot() = (document["legacySnapshot"] as? List<String>).orEmpty()

    companion object {
        const val GUEST = "guest"
        private val EMAIL = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")
        // The guest profile's id equals GUEST, so switch and active() treat it as a normal profile
        // id.
        fun emptyDocument(): MutableMap<String, Any?> = mutableMapOf("activeId" to GUEST, "guest" to mutableMapOf("id" to GUEST, "kind" to GUEST, "role" to GUEST, "name" to "Guest", "favorites" to mutableListOf<String>()), "accounts" to mutableListOf<MutableMap<String, Any?>>(), "legacySnapshot" to null, "outbox" to mutableListOf<Map<String, Any?>>(), "sync" to "offline")
    }
}
