// Stand-in for Media3's Tracks, TrackGroup, Format, TrackSelectionOverride and TrackSelectionParameters.
package androidx.media3.common

class Format private constructor(
    val id: String?,
    val label: String?,
    val language: String?,
    val sampleMimeType: String?,
) {
    class Builder {
        private var id: String? = null
        private var label: String? = null
        private var language: String? = null
        private var sampleMimeType: String? = null
        fun setId(id: String?) = apply { this.id = id }
        fun setLabel(label: String?) = apply { this.label = label }
        fun setLanguage(language: String?) = apply { this.language = language }
        fun setSampleMimeType(sampleMimeType: String?) = apply { this.sampleMimeType = sampleMimeType }
        fun build() = Format(id, label, language, sampleMimeType)
    }

    override fun equals(other: Any?) = other is Format && other.id == id && other.label == label &&
        other.language == language && other.sampleMimeType == sampleMimeType
    override fun hashCode() = listOf(id, label, language, sampleMimeType).hashCode()
}

/** Tracks of one type that the player offers together; its type follows the first format's MIME type. */
class TrackGroup(val id: String, vararg formats: Format) {
    private val formats = formats.toList()
    val length: Int get() = formats.size
    /**
     * Only audio and text MIME types get a type here, so video and everything else map to unknown;
     * Media3 derives every type through MimeTypes, so video gets its own type there.
     */
    val type: Int = formats.first().sampleMimeType.orEmpty().let { mime ->
        when {
            mime.startsWith("audio/") -> C.TRACK_TYPE_AUDIO
            mime.startsWith("text/") || mime.startsWith("application/x-subrip") || mime.startsWith("application/ttml") -> C.TRACK_TYPE_TEXT
            else -> C.TRACK_TYPE_UNKNOWN
        }
    }

    fun getFormat(index: Int): Format = formats[index]
    override fun equals(other: Any?) = other is TrackGroup && other.id == id && other.formats == formats
    override fun hashCode() = id.hashCode() * 31 + formats.hashCode()
}

class Tracks(val groups: List<Group>) {
    class Group(
        val mediaTrackGroup: TrackGroup,
        private val trackSupport: IntArray,
        private val trackSelected: BooleanArray,
    ) {
        val type: Int get() = mediaTrackGroup.type
        val length: Int get() = mediaTrackGroup.length
        fun getTrackFormat(trackIndex: Int): Format = mediaTrackGroup.getFormat(trackIndex)
        fun isTrackSupported(trackIndex: Int): Boolean = trackSupport[trackIndex] == C.FORMAT_HANDLED
        fun isTrackSelected(trackIndex: Int): Boolean = trackSelected[trackIndex]
        override fun equals(other: Any?) = other is Group && other.mediaTrackGroup == mediaTrackGroup &&
            other.trackSupport.contentEquals(trackSupport) && other.trackSelected.contentEquals(trackSelected)
        override fun hashCode() = mediaTrackGroup.hashCode() * 31 + trackSelected.contentHashCode()
    }

    override fun equals(other: Any?) = other is Tracks && other.groups == groups
    override fun hashCode() = groups.hashCode()

    companion object {
        @JvmField val EMPTY = Tracks(emptyList())
    }
}

/**
 * The indices are not checked against the group's length, while Media3 throws
 * IndexOutOfBoundsException for one out of range.
 */
data class TrackSelectionOverride(val mediaTrackGroup: TrackGroup, val trackIndices: List<Int>) {
    constructor(mediaTrackGroup: TrackGroup, trackIndex: Int) : this(mediaTrackGroup, listOf(trackIndex))
    val type: Int get() = mediaTrackGroup.type
}

data class TrackSelectionParameters(
    val disabledTrackTypes: Set<Int>,
    val preferredTextLanguages: List<String>,
    val selectUndeterminedTextLanguage: Boolean,
    val overrides: Map<TrackGroup, TrackSelectionOverride>,
) {
    fun buildUpon() = Builder(this)

    class Builder internal constructor(private var parameters: TrackSelectionParameters) {
        fun clearOverridesOfType(trackType: Int) =
            apply { parameters = parameters.copy(overrides = parameters.overrides.filterValues { it.type != trackType }) }
        fun setOverrideForType(override: TrackSelectionOverride) = apply {
            clearOverridesOfType(override.type)
            parameters = parameters.copy(overrides = parameters.overrides + (override.mediaTrackGroup to override))
        }
        fun setTrackTypeDisabled(trackType: Int, disabled: Boolean) = apply {
            val types = parameters.disabledTrackTypes
            parameters = parameters.copy(disabledTrackTypes = if (disabled) types + trackType else types - trackType)
        }
        // The tag is stored exactly as given, while Media3 normalizes the language code first.
        fun setPreferredTextLanguage(preferredTextLanguage: String?) =
            apply { parameters = parameters.copy(preferredTextLanguages = listOfNotNull(preferredTextLanguage)) }
        fun setSelectUndeterminedTextLanguage(selectUndeterminedTextLanguage: Boolean) =
            apply { parameters = parameters.copy(selectUndeterminedTextLanguage = selectUndeterminedTextLanguage) }
        fun build() = parameters
    }

    companion object {
        @JvmField val DEFAULT = TrackSelectionParameters(emptySet(), emptyList(), false, emptyMap())
    }
}
