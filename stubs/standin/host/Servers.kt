// Stand-in servers for one run of the start host: starts the ones present on the class path (radio, artwork, bridge, Jellyfin, live TV).
package standin.host

object Servers {
    /** The Jellyfin stand-in's address, once started; a script points the app at it. */
    var jellyfin: String? = null
        private set

    fun start() {
        LiveStreams.start()
        for (name in listOf("standin.radio.RadioDirectory", "standin.artwork.ArtworkServices", "standin.bridge.Bridge")) {
            val server = runCatching { Class.forName(name) }.getOrNull() ?: continue
            server.getMethod("start").invoke(server.getField("INSTANCE").get(null))
            println("server started: $name")
        }
        runCatching { Class.forName("standin.jellyfin.JellyfinStandin") }.getOrNull()?.let { server ->
            val instance = server.getConstructor(String::class.java).newInstance("Music Videos")
            jellyfin = server.getMethod("getAddress").invoke(instance) as String
            println("server started: standin.jellyfin.JellyfinStandin at $jellyfin")
        }
    }
}
