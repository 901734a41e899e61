package family.tv

/** Kind of home row a search hit refers to. */
enum class HomeSearchKind { CHANNEL, STATION, APP }
