/*
 * Orders channels by the supplied comparator first, and only when it reports a tie compares each
 * channel's filtered channel number from the activity, using the same index map and preferences
 * for both channels.
 */
package family.tv

import kotlin.comparisons.compareValues

private class ChannelNumberComparator(
    private val thenBy: Comparator<Channel>,
    private val activity: MainActivity,
    private val firstIndexByChannel: HashMap<Channel, Int>,
    private val allPrefs: Map<String, *>,
) : Comparator<Channel> {
    override fun compare(o1: Channel, o2: Channel): Int {
        // Because of this order, the number lookup runs only for pairs that tie.
        var result = thenBy.compare(o1, o2)
        if (result == 0) result = compareValues(
            activity.filteredChannelNumber(firstIndexByChannel, allPrefs, o1),
            activity.filteredChannelNumber(firstIndexByChannel, allPrefs, o2),
        )
        return result
    }
}
