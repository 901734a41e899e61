package family.tv.musicvision

// Whether the text contains one of the status or source keywords, ignoring case.
private fun technicalLine(value: String): Boolean = listOf("playing", "saved", "preview", "deezer", "apple").any { value.contains(it, ignoreCase = true) }
