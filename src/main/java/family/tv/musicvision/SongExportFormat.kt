/*
 * Serializes a list of song plays into CSV text or into a JSON document, building both by hand
 * with string concatenation. Each play emits the same fields in both formats, including a play key
 * taken from FamilySync.keyOf. CSV cells pass through csvEscape and JSON strings through
 * jsonString. Numbers such as id, counts and epoch milliseconds are written unquoted.
 */
package family.tv.musicvision

internal object SongExportFormat {
    fun csv(plays: List<SongPlay>): String = buildString {
        // The header order must match the order of the list built for each row, because the
        // columns are tied only by position.
        appendLine("played_at,played_at_ms,device_id,station_id,station_name,artist,title,fingerprint,play_key,source,raw_metadata")
        plays.forEach { play ->
            appendLine(
                listOf(
                    play.playedAt.toString(),
                    play.playedAt.toEpochMilli().toString(),
                    play.deviceId,
                    play.stationId,
                    play.stationName,
                    play.artist,
                    play.title,
                    play.fingerprint,
                    FamilySync.keyOf(play),
                    play.source,
                    play.rawMetadata
                ).joinToString(",") { csvEscape(it) }
            )
        }
    }

    /**
     * uniqueSongs and top are written as passed in and are not recomputed from plays. Only the
     * "plays" count is derived here, as plays.size.
     */
    fun json(date: String, zone: String, plays: List<SongPlay>, uniqueSongs: Int, top: List<Pair<String, Int>>): String {
        val topJson = top.joinToString(",") { (song, count) ->
            """{"song":${jsonString(song)},"count":$count}"""
        }
        val playsJson = plays.joinToString(",") { play ->
            """{"id":${play.id},"fingerprint":${jsonString(play.fingerprint)},"artist":${jsonString(play.artist)},"title":${jsonString(play.title)},"rawMetadata":${jsonString(play.rawMetadata)},"stationId":${jsonString(play.stationId)},"stationName":${jsonString(play.stationName)},"playedAt":${jsonString(play.playedAt.toString())},"playedAtMs":${play.playedAt.toEpochMilli()},"source":${jsonString(play.source)},"deviceId":${jsonString(play.deviceId)},"playKey":${jsonString(FamilySync.keyOf(play))}}"""
        }
        return """{"date":${jsonString(date)},"zone":${jsonString(zone)},"plays":${plays.size},"uniqueSongs":$uniqueSongs,"topSongs":[$topJson],"history":[$playsJson]}"""
    }

    /**
     * Inner quotes are always doubled, but the value is wrapped in quotes only when it holds a
     * comma, quote, CR or LF. For example, Hello, "World" becomes "Hello, ""World""", while Adele
     * is returned unchanged.
     */
    fun csvEscape(value: String): String {
        val needsQuotes = value.contains(',') || value.contains('"') || value.contains('\n') || value.contains('\r')
        val escaped = value.replace("\"", "\"\"")
        return if (needsQuotes) "\"$escaped\"" else escaped
    }

    /**
     * Backslash, quote, newline, carriage return and tab are escaped, and every other character is
     * appended as it is.
     */
    private fun jsonString(value: String): String {
        val output = buildString {
            append('"')
            value.forEach { char ->
                when (char) {
                    '\\' -> append("\\\\")
                    '"' -> append("\\\"")
                    '\n' -> append("\\n")
                    '\r' -> append("\\r")
                    '\t' -> append("\\t")
                    else -> append(char)
                }
            }
            append('"')
        }
        return output
    }
}
