// Stand-in for Media3's ParsingLoadable (only its Parser is named by the app).
package androidx.media3.exoplayer.upstream

import android.net.Uri
import java.io.IOException
import java.io.InputStream

class ParsingLoadable<T> private constructor() {
    fun interface Parser<T> {
        @Throws(IOException::class)
        fun parse(uri: Uri, inputStream: InputStream): T
    }
}
