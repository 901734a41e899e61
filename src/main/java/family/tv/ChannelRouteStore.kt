/*
 * Reads the bundled channel-routes.json asset into ChannelRoute objects and keeps those
 * ContentPolicy allows for their channel and id. Any failure, such as a missing asset, bad JSON, a
 * missing required field or an unknown type name, makes the whole load return an empty list rather
 * than a partial one.
 */
package family.tv

import android.content.Context
import org.json.JSONArray

object ChannelRouteStore {
    fun load(context: Context): List<ChannelRoute> = runCatching {
        JSONArray(context.assets.open("channel-routes.json").bufferedReader().use { it.readText() }).let { array ->
            (0 until array.length()).map {
                val item = array.getJSONObject(it)
                ChannelRoute(
                    id = item.getString(""), channelId = item.getString("channelId"), provider = item.getString("provider"),
                    packageName = item.getString("package"), url = item.getString("url"),
                    type = ChannelRouteType.valueOf(item.getString("type")), status = item.getString("status"),
                    verifiedAt = item.optString("verifiedAt"), evidence = item.optString("evidence"), autoplay = item.optBoolean("autoplay"),
                    nativeChannelId = item.optString("nativeChannelId"),
                    lastChecked = item.optString("lastChecked"),
                )
            }
        }.filter { ContentPolicy.allowed(it.channelId, emptyList(), it.id) }
    }.getOrDefault(emptyList())
}
