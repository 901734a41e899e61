// Stand-in for androidx.activity.result.contract: the document pickers the app opens, as Intents and their answers.
package androidx.activity.result.contract

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract

abstract class ActivityResultContract<I, O> {
    abstract fun createIntent(context: Context, input: I): Intent
    abstract fun parseResult(resultCode: Int, intent: Intent?): O
}

class ActivityResultContracts private constructor() {
    open class OpenDocument : ActivityResultContract<Array<String>, Uri?>() {
        override fun createIntent(context: Context, input: Array<String>) =
            Intent(Intent.ACTION_OPEN_DOCUMENT).putExtra(Intent.EXTRA_MIME_TYPES, input).setType("*/*")
        override fun parseResult(resultCode: Int, intent: Intent?) = intent.takeIf { resultCode == Activity.RESULT_OK }?.data
    }

    open class OpenMultipleDocuments : ActivityResultContract<Array<String>, List<Uri>>() {
        override fun createIntent(context: Context, input: Array<String>) =
            Intent(Intent.ACTION_OPEN_DOCUMENT).putExtra(Intent.EXTRA_MIME_TYPES, input).putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true).setType("*/*")
        override fun parseResult(resultCode: Int, intent: Intent?): List<Uri> {
            if (intent == null || resultCode != Activity.RESULT_OK) return emptyList()
            // When clip data is present, only its URIs are returned; AndroidX also adds
            // intent.data and removes duplicates.
            val clip = intent.clipData ?: return listOfNotNull(intent.data)
            return (0 until clip.itemCount).mapNotNull { clip.getItemAt(it).uri }
        }
    }

    open class OpenDocumentTree : ActivityResultContract<Uri?, Uri?>() {
        override fun createIntent(context: Context, input: Uri?) =
            Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).apply { if (input != null) putExtra(DocumentsContract.EXTRA_INITIAL_URI, input) }
        override fun parseResult(resultCode: Int, intent: Intent?) = intent.takeIf { resultCode == Activity.RESULT_OK }?.data
    }
}
