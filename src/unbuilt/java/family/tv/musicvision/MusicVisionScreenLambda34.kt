/*
 * Holds fifteen callbacks and four integers as a Function2 taking a Composer and an Int, so they
 * can be passed on as a single value.
 */
package family.tv.musicvision

import androidx.compose.runtime.Composer

internal class MusicVisionScreenLambda34(
    private val f0: () -> Unit,
    private val f1: (Any?) -> Unit,
    private val f2: () -> Unit,
    private val f3: () -> Unit,
    private val f4: (Any?) -> Unit,
    private val f5: () -> Unit,
    private val f6: () -> Unit,
    private val f7: () -> Unit,
    private val f8: () -> Unit,
    private val f9: () -> Unit,
    private val f10: () -> Unit,
    private val f11: (Any?) -> Unit,
    private val f12: () -> Unit,
    private val f13: () -> Unit,
    private val f14: () -> Unit,
    private val i0: Int,
    private val i1: Int,
    private val i2: Int,
    private val i3: Int
) : Function2<Composer, Int, Unit> {
  /**
   * Each call forwards every stored value in declaration order, then the Composer and the Int, to
   * musicVisionScreenLambda34; the class keeps no other state.
   */
  override fun invoke(p1: Composer, p2: Int) {
    musicVisionScreenLambda34(f0, f1, f2, f3, f4, f5, f6, f7, f8, f9, f10, f11, f12, f13, f14,
        i0, i1, i2, i3, p1, p2)
  }
}
