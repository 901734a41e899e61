// Stand-in for androidx.activity.result.ActivityResultLauncher/ActivityResultCallback: starts a contract's request, takes its answer.
package androidx.activity.result

fun interface ActivityResultCallback<O> {
    fun onActivityResult(result: O)
}

abstract class ActivityResultLauncher<I> {
    abstract fun launch(input: I)
    abstract fun unregister()
}
