/*
 * Converts a versioned JSON list of per-station logo choices to and from a StationLogoLibrary and
 * folds duplicate or repeated entries into one decision per station id. parse and write both go
 * through sanitize, so stored and loaded libraries always hold unique, normalized ids. merge lets
 * an incoming library override saved stations by id while keeping saved stations it does not
 * mention.
 */
package family.tv

import org.json.JSONArray
import org.json.JSONObject

object StationLogoPolicy {
    const val FILE_NAME = "station-logos.json"

    /**
     * Returns null for malformed JSON, for any thrown error, or for a schemaVersion other than 1.
     * It never returns a partial library.
     */
    fun parse(text: String): StationLogoLibrary? = try {
        val source = JSONObject(text)
        if (source.optInt("schemaVersion", -1) != 1) return null
        val array = source.optJSONArray("stations") ?: JSONArray()
        val stations = mutableListOf<StationLogoDecision>()
        for (index in 0 until array.length()) {
            val item = array.optJSONObject(index) ?: continue
            val id = StationPresentation.stationId(item.optString("id"))
            if (id.isEmpty()) continue
            val blocked = mutableListOf<String>()
            val blockedArray = item.optJSONArray("blocked") ?: JSONArray()
            for (blockedIndex in 0 until blockedArray.length()) {
                val raw = blockedArray.optString(blockedIndex)
                // A blocked entry is kept as a reliable logo if one is recognised, otherwise as a
                // local logo, and is dropped if both are blank.
                StationPresentation.reliableLogo(raw).ifBlank { StationPresentation.localLogo(raw) }.takeIf { it.isNotBlank() }?.let { blocked += it }
            }
            stations += StationLogoDecision(
                id = id,
                name = item.optString("name").trim(),
                manualLogo = item.optString("manualLogo").trim(),
                manualStatus = if (item.optString("manualStatus") == "approved") "approved" else "",
                officialLogo = StationPresentation.reliableLogo(item.optString("officialLogo")),
                blocked = blocked.distinct()
            )
        }
        sanitize(StationLogoLibrary(stations))
    } catch (_: Throwable) {
        null
    }

    fun sanitize(library: StationLogoLibrary): StationLogoLibrary {
        // The linked map keeps the position where each id first appeared while later duplicates
        // update that entry.
        val entries = linkedMapOf<String, StationLogoDecision>()
        library.stations.forEach { station ->
            val id = StationPresentation.stationId(station.id)
            if (id.isEmpty()) return@forEach
            val current = entries[id]
            // Blocked lists are unioned across duplicates. For a later duplicate, a non-blank name
            // or official logo overrides the earlier value, so entries ("x", name "A") then ("x",
            // name "") keep "A".
            val blocked = ((current?.blocked ?: emptyList()) + station.blocked).distinct()
            // An approved manual logo replaces the earlier one; otherwise the earlier entry's manual logo is kept.
            val selected = if (station.manualStatus == "approved") station else current
            entries[id] = StationLogoDecision(
                id = id,
                name = station.name.ifBlank { current?.name.orEmpty() },
                manualLogo = selected?.manualLogo.orEmpty(),
                manualStatus = if (selected?.manualStatus == "approved") "approved" else "",
                officialLogo = station.officialLogo.ifBlank { current?.officialLogo.orEmpty() },
                blocked = blocked
            )
        }
        return StationLogoLibrary(entries.values.toList())
    }

    fun merge(previous: StationLogoLibrary, incoming: StationLogoLibrary): StationLogoLibrary {
        val current = sanitize(incoming)
        // Saved stations whose id is absent from the incoming library are appended after the
        // incoming stations.
        val carried = previous.stations.filter { saved -> current.stations.none { it.id == saved.id } }
        return sanitize(StationLogoLibrary(current.stations + carried))
    }

    fun write(library: StationLogoLibrary): String {
        val root = JSONObject()
        root.put("schemaVersion", 1)
        // Every written file is marked "not-imported", and parse never reads this field back.
        root.put("deviceStatus", "not-imported")
        val array = JSONArray()
        sanitize(library).stations.forEach { station ->
            val item = JSONObject()
            item.put("id", station.id)
            item.put("name", station.name)
            item.put("manualLogo", station.manualLogo)
            item.put("manualStatus", station.manualStatus)
            item.put("officialLogo", station.officialLogo)
            item.put("blocked", JSONArray(station.blocked))
            array.put(item)
        }
        root.put("stations", array)
        return root.toString()
    }
}
