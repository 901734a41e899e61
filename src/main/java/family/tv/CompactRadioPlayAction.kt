/*
 * A zero-argument action that passes its captured station to onPlay.
 */
package family.tv

private class CompactRadioPlayAction(private val onPlay: (RadioStation) -> Unit, private val station: RadioStation) : () -> Unit {
  override fun invoke() = onPlay(station)
}
