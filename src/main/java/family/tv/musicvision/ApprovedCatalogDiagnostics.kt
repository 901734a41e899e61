package family.tv.musicvision

import android.content.Context

/** Diagnoses an artist/title lookup against the verified catalog cache on this device. */
object ApprovedCatalogDiagnostics {
    fun resolve(context: Context, artist: String, title: String): ApprovedMatchDiagnosis =
        ApprovedCatalogImporter.diagnose(context.filesDir, artist, title)
}
