/*
 * Selects whether the queue cycles versions or advances through songs.
 */
package family.tv.musicvision

enum class QueueMode { RADIO, LIBRARY }
