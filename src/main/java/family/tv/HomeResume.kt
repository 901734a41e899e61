/*
 * Records a titled item and the position, in milliseconds, to resume from.
 */
package family.tv

data class HomeResume(
    val id: String,
    val title: String,
    val positionMs: Long,
)
