// Stand-in for Media3's ID3 TextInformationFrame.
package androidx.media3.extractor.metadata.id3

import androidx.media3.common.Metadata

class TextInformationFrame(val id: String, val values: List<String>) : Metadata.Entry
