// Stand-in for Media3's CueGroup: the stand-in player renders no cues.
package androidx.media3.common.text

class CueGroup(val cues: List<Any>) {
    companion object {
        @JvmField val EMPTY_TIME_ZERO = CueGroup(emptyList())
    }
}
