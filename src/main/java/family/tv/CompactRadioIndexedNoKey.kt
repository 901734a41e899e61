/*
 * Returns a null key, but still indexes items, so an out-of-range index throws.
 */
package family.tv

private class CompactRadioIndexedNoKey(private val items: List<RadioStation>) : (Int) -> Nothing? {
  override fun invoke(index: Int): Nothing? {
    items[index]
    return null
  }
}
