/*
 * Maps an index to key(index, item) for the station at that position.
 */
package family.tv

private class CompactRadioIndexedKey(private val key: (Int, RadioStation) -> Any, private val items: List<RadioStation>) : (Int) -> Any {
  override fun invoke(index: Int): Any = key(index, items[index])
}
