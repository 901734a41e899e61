/*
 * Key function that ignores its argument and always returns null.
 */
package family.tv.musicvision

internal object ContinueWatchingBandDefaultKey : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? =
        null
}
