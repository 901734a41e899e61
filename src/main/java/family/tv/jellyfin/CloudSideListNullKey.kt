/*
 * Key function that returns null for every input.
 */
package family.tv.jellyfin

object CloudSideListNullKey : Function1<Any?, Nothing?> {
    override fun invoke(value: Any?): Nothing? = null
}
