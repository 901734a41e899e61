/*
 * Turns the discover screen's playback text and latest notice into one DiscoverNotice: a headline
 * plus, in some cases, a second line. present checks states in a fixed order: saving, saved,
 * connection errors, rejections, playback failures, ready, playing, checking, any other notice,
 * then a hint. Input matching accepts English and Spanish wording. The saving, saved, connection,
 * ready and playing messages it produces are always the English constants.
 */
package family.tv

object DiscoverStatus {
    const val CHECKING = "Checking."
    const val PLAYING = "Playing correctly."
    const val READY = "Ready to save."
    const val SAVING = "Saving."
    const val SAVED = "Saved to My Stations."
    const val CONNECTION = "Connection error."

    fun present(
        playback: String,
        notice: String,
        saving: Boolean,
        ready: Boolean,
    ): DiscoverNotice {
        // Being ready counts as playing even when the playback text differs, so a save that starts
        // once ready still shows PLAYING as its second line.
        val playing = playback == PLAYING || playback == "Reproduciendo correctamente." || ready
        if (saving) return DiscoverNotice(SAVING, if (playing) PLAYING else "")
        if (notice == SAVED || notice == "Guardada en Mis Emisoras.") {
            return DiscoverNotice(SAVED, if (playing) PLAYING else "")
        }
        // This runs before rejection because "Could not connect to the link." also starts with
        // "Could not". In this order it becomes CONNECTION rather than being shown word for word.
        if (connection(notice)) return DiscoverNotice(CONNECTION)
        if (rejection(notice)) return DiscoverNotice(notice)
        return when {
            // Failure texts win over ready. With playback "Timed out." and ready true, the result
            // is "Timed out.", not READY.
            playback in setOf("Stream unavailable.", "Transmision no disponible.", "Timed out.", "Tiempo de espera agotado.") ->
                DiscoverNotice(playback)
            ready -> DiscoverNotice(READY, PLAYING)
            playback == PLAYING || playback == "Reproduciendo correctamente." ->
                DiscoverNotice(PLAYING)
            checking(notice) || checking(playback) -> DiscoverNotice(CHECKING)
            notice.isNotBlank() -> DiscoverNotice(notice)
            // Only reached when the notice is blank, so both inputs are empty and the search hint
            // is shown.
            playback.isBlank() -> DiscoverNotice("Search for a station or paste its link. Try does not save it.")
            else -> DiscoverNotice(playback)
        }
    }

    private fun connection(value: String) =
        value == CONNECTION || value == "Error de conexion." ||
            value == "No se pudo conectar con el enlace." ||
            value == "Could not connect to the link." ||
            value.contains("Check your connection", ignoreCase = true)

    private fun checking(value: String) =
        value.startsWith("Checking") || value.startsWith("Connecting") ||
            value.startsWith("Comprobando") || value.startsWith("Conectando")

    /**
     * Matches by prefix only. A notice that matches is passed through unchanged as the headline.
     */
    private fun rejection(value: String) = listOf(
        "Need ", "The link", "The site", "Could not", "Unsupported", "That station",
        "First ", "Try canceled", "The page", "The list", "This link",
        "Station removed", "Data updated",
        "Hace falta", "El enlace", "El sitio", "No se ", "No se.",
        "Formato no", "Esa emisora", "Primero tiene", "Prueba cancelada",
        "La pagina", "La lista", "Este enlace", "Emisora eliminada",
        "Datos actualizados",
    ).any(value::startsWith)
}
