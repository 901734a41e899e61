// Stand-in servers for one run of the start host: radio, artwork, bridge, Jellyfin and live TV.
package standin.host

import family.tv.jellyfin.JellyfinCatalog
import standin.artwork.ArtworkServices
import standin.bridge.Bridge
import standin.jellyfin.JellyfinStandin
import standin.radio.RadioDirectory

object Servers {
    /** The Jellyfin stand-in's address, once started; a script points the app at it. */
    var jellyfin: String? = null
        private set

    fun start() {
        LiveStreams.start()
        RadioDirectory.start()
        ArtworkServices.start()
        Bridge.start()
        jellyfin = JellyfinStandin(JellyfinCatalog.LIBRARY).address
        println("servers started: radio directory and streams, artwork, video bridge on 127.0.0.1:8767 (pairing code ${Bridge.code}), Jellyfin at $jellyfin")
    }
}
