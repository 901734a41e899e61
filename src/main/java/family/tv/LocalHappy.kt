package family.tv

/** Local table mapping Spanish phrases to commands. */
class LocalHappy : HappyAdapter {
    override fun command(text: String): String? = mapOf(
        "abrir guía" to "guide", "noticias" to "news", "deportes" to "sports",
        "radio" to "radio", "biblioteca" to "library", "canal anterior" to "previous",
    )[text.lowercase().trim()]
}
