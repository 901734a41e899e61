package family.tv

import androidx.activity.ComponentActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.Player
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import family.tv.musicvision.HomeFrame
import family.tv.musicvision.MusicSessionPanel

class MainActivity : ComponentActivity() {


    /**
     * Static channel catalogue. The pane looks entries up by id with firstOrNull, so ids must stay
     * unique or later duplicates can never be shown. External-playback entries carry an open
     * target and a fallback URL; HLS, MPD and DASH entries carry a sourceUrl instead.
     */
    private val tvEntries = listOf(
        TvEntry("snt-belgium-webcam", "Belgium", "Webcams", "", "", "en", VideoMode.EXTERNAL_PLAYBACK, "webcam", preferredProvider = "snt", allowedRouteIds = listOf("snt:5a9f3da6cb75f910"), externalPlayTarget = "https://www.skylinewebcams.com/en/webcam/belgium/liege/wallonia-bridge.html", fallbackOpenUrl = "https://www.skylinewebcams.com/en/webcam/belgium/liege/wallonia-bridge.html", providerName = "SkylineWebcams (External playback)"),
        TvEntry("swiss-bellinzona-piazza-vetta-7095", "Bellinzona", "Webcams", "", "", "en", VideoMode.EXTERNAL_PLAYBACK, "webcam", preferredProvider = "vejk", allowedRouteIds = listOf("vejk:a54deed6b15759c5"), externalPlayTarget = "https://www.vejk.info/en/watchcamzz/bellinzona-piazza-vetta-7095.html", fallbackOpenUrl = "https://www.vejk.info/en/watchcamzz/bellinzona-piazza-vetta-7095.html", providerName = "Vejk (External playback)"),
        TvEntry("iptv-org-01", "Utterbak", "News", "", "", "en", VideoMode.EXTERNAL_PLAYBACK, "news", preferredProvider = "iptv", allowedRouteIds = listOf("iptv:ba326873de477bde"), externalPlayTarget = "https://utterbak.com/category/video/", fallbackOpenUrl = "https://www.iptv-org.github.io/?q=Utterbak", providerName = "iptv-org (External playback)"),
        TvEntry("ww-shrimptank-12", "Slip G Travel le \u2013 Travellers Live Cams", "Webcams", "", "", "en", VideoMode.EXTERNAL_PLAYBACK, "webcam", preferredProvider = "windy", allowedRouteIds = listOf("windy:4a8c511aa2ba91a6"), externalPlayTarget = "https://www.twitch.tv/slipgelephant/", fallbackOpenUrl = "https://www.twitch.tv/slipgelephant/", providerName = "Windy (External playback)"),
        TvEntry("bramptonpolice-ttc-bridge-17", "Bramptonpolice", "News", "", "", "en", VideoMode.EXTERNAL_PLAYBACK, "news", preferredProvider = "ttc-bridge", allowedRouteIds = listOf("ttc-bridge:97bb69f4fd8d5a18"), externalPlayTarget = "https://www.youtube.com/@bramptonpolice-ttc", fallbackOpenUrl = "https://www.youtube.com/@bramptonpolice-ttc", providerName = "TrafficCCTV (External playback)"),
        TvEntry("belgium-rtltv-rtl-tvi-tv-1", "RTL TV\u00c9", "News", "Streaming Media (FTA/paywall/unknown)", "https://static.webtv.solutions/rtlplayer/rtl-tv4-logo4-v2.svg", "fr", VideoMode.EXTERNAL_PLAYBACK, "news", preferredProvider = "rtltv", allowedRouteIds = listOf("rtltv:0033bfef7ebc43e8"), externalPlayTarget = "https://www.rtl.be/direct/rtltvi", fallbackOpenUrl = "https://www.rtl.be/direct/rtltvi", providerName = "RTL TV (External playback)"),
        TvEntry("list-of-broadcast-channels-list-521", "Stingray Now", "Entertainment", "Stingray", "https://fthetribe.com/app/web/images/channels/stingraymuzik/d55707661393.png", "", VideoMode.HLS, "", providerName = "TheTribe Live", sourceUrl = "https://stream.airtribe.com/stream-stingraymuzik-googleyoutube2-en/playlist.m3u8", sourceLabel = "HLS playlist (M3U8)", categoriesLabel = "News,Entertainment"),
        TvEntry("list-of-broadcast-channels-list-505", "Eye Spy TV", "Entertainment", "Stingray", "https://fthetribe.com/app/web/images/channels/eyespy/2267cb029235.png", "", VideoMode.HLS, "", providerName = "TheTribe Live", sourceUrl = "https://stream.airtribe.com/stream-roomshare-googleyoutube2-en/playlist.m3u8", sourceLabel = "HLS playlist (M3U8)", categoriesLabel = "News,Entertainment"),
        TvEntry("list-of-broadcast-channels-list-504", "Love Nature TV", "Entertainment", "Stingray", "https://fthetribe.com/app/web/images/channels/lovenature/268c2a332f18.png", "", VideoMode.HLS, "", providerName = "TheTribe Live", sourceUrl = "https://stream.airtribe.com/stream-lovenature-rtmp-en/playlist.m3u8", sourceLabel = "HLS playlist (M3U8)", categoriesLabel = "News,Entertainment"),
        TvEntry("jio-227-327c731b", "Colors Tamil", "Indian", "JioTV+", "https://jpweb000kercdn.cdn.jio.com/metlogos/227.png", "ta", VideoMode.MPD, "Movies", providerName = "JioTV+", sourceUrl = "https://jiotvpllivecdnhd-ll.cdn.jio.com/bpk-tv/Colours_Tamil_with_Ads_BTS/Fallback/bandwidth-4680063.dash", sourceLabel = "DASH manifest (MPD)", categoriesLabel = "Native playback available; ClearKey/private credentials unavailable"),
        TvEntry("the-tribe-322-a2959660", "Fun Channel", "Kids", "TheTribe", "https://i.imgur.com/MtH9BDK.png?new4", "en", VideoMode.HLS, "", providerName = "TheTribe", sourceUrl = "https://stream.airtribe.com/stream-funchannel-googleyoutube2-en/playlist.m3u8", sourceLabel = "HLS playlist (M3U8)", categoriesLabel = "Children;family;cartoons;entertainment"),
        TvEntry("raw:MPEG Test TV 1024x576", "(Test) MPEG 1 Test Stream #2", "Test", "Raw", "", "", VideoMode.MPD, "Test", providerName = "Raw TV", sourceUrl = "http://download.tsi.telecom-paristech.fr/cgi-3am-devel/drmstream/id/life_of_pi/cenc-cbcs/index.mpd?ani\$Stream=2", sourceLabel = "DASH manifest (MPD)", categoriesLabel = "Tests"),
        TvEntry("raw:[HLS] Marbel", "[HLS] Marbel", "Kids", "Raw", "", "", VideoMode.HLS, "kids", providerName = "Raw TV", sourceUrl = "https://jiotvpllivecdnhd-ll.cdn.jio.com/bpk-tv/Fallback/bandwidth-1216064.m3u8", sourceLabel = "HLS playlist (M3U8)", categoriesLabel = "Kids"),
        TvEntry("list-of-broadcast-channels-list-31005", "L.A. Live TV", "Webcams", "Stingray", "https://fthetribe.com/app/web/images/channels/la-live/916940f43350.png", "", VideoMode.EXTERNAL_PLAYBACK, "webcama", providerName = "TheTribe Live (External playback)", externalPlayTarget = "https://www.youtube.com/watch?v=ZsNO1I_3Dgw&list=PLlVlf9SFCvicHIuS5JvpuapPTvfCv9gMR", fallbackOpenUrl = "https://www.youtube.com/watch?v=ZsNO1I_3Dgw&list=PLlVlf9SFCvicHIuS5JvpuapPTvfCv9gMR", sourceUrl = "", sourceLabel = "YouTube / webpage", categoriesLabel = ""),
        TvEntry("list-of-broadcast-channels-list-31003", "Panama City Beach TV", "Webcams", "Stingray", "https://fthetribe.com/app/web/images/channels/panama-city-beach-live-cams/38c4c49dee5a.png", "", VideoMode.EXTERNAL_PLAYBACK, "webcamb", providerName = "Stingray Now (External playback)", externalPlayTarget = "https://www.youtube.com/watch?v=yoUcRdfsPMU", fallbackOpenUrl = "https://www.youtube.com/watch?v=yoUcRdfsPMU", sourceUrl = "", sourceLabel = "YouTube / webpage", categoriesLabel = ""),
        TvEntry("vavoo-btv-7488e89e", "BTV Internazionale", "News", "Vavoo IPTV", "https://tm-cdn.vavoo.tv/media/channels/btv-internazionale/logo.svg", "it", VideoMode.DASH, "News, Sports, Entertainment, Documentary", providerName = "Vavoo IPTV", sourceUrl = "https://btv-desideria.raysolute.com/index_540p.mpd", sourceLabel = "DASH manifest (MPD)", categoriesLabel = "News, Sports, Entertainment, Documentary"),
        TvEntry("vavoo-m2o-tv-i-alt-link-25-8dc3dc52", "Alt Link 25", "Entertainment", "Vavoo IPTV", "https://tm-cdn.vavoo.tv/media/channels/m2o-tv-i/logo.svg", "en", VideoMode.HLS, "\uD83E\uDDED ITALY", providerName = "Vavoo IPTV", sourceUrl = "https://mediaserver-it-bra-05.cast-services.com/services/playlist/station/vevofmtvi6/playlist.m3u8?s=STREAM_TOKEN&aw_0_azn_bitreq=15000000&aw_0_azn_adid=AD_ID&loc_country=GB&loc_access=dmab&device=Phone&uuid=DEVICE_ID&m2o_kid=2", sourceLabel = "HLS playlist (M3U8)", categoriesLabel = "\uD83E\uDDED ITALY"),
    )

    /**
     * Renders one of three layouts: the home frame (music panel or bare video), an info card for
     * an external channel opened from the guide, or the full channel pane with header, video and
     * controls. Each earlier branch returns, so only one layout is composed per pass.
     */
    @Composable
    private fun PlayerPane(modifier: Modifier = Modifier, onGuide: (() -> Unit)? = null) {
        // The home layout applies only while no external channel is open from the guide. Otherwise
        // the info card takes precedence even on the home page.
        if (page == "home" && externalGuideId == null) {
            // The music frame replaces the video entirely. The return keeps a PlayerView from also
            // being composed behind it.
            if (homeFrame() == HomeFrame.MUSIC) {
                MusicSessionPanel(
                    { player?.isPlaying == true },
                    { preview -> onMusicPreview(preview) },
                    modifier.fillMaxSize(),
                    embedded = true,
                )
                return
            }
            // Bare video without controls. onRelease detaches the player so the view does not keep
            // it once it leaves composition. update rebinds on every recomposition, so a replaced
            // player instance is picked up.
            AndroidView(
                factory = { context ->
                    PlayerView(context).apply {
                        useController = false
                        resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
                        // The shutter is what shows before the first frame is rendered.
                        setShutterBackgroundColor(android.graphics.Color.BLACK)
                    }
                },
                modifier = modifier.fillMaxSize(),
                onRelease = { view -> view.player = null },
                update = { view -> view.player = player },
            )
            return
        }

        // An external-playback channel opened from the guide: show its info and actions instead of video.
        val entry = tvEntries.firstOrNull { it.id == externalGuideId }
        // If externalGuideId is null or matches no entry, this card is skipped and the standard
        // pane below is drawn instead of an empty card.
        if (entry != null) {
            Column(
                modifier
                    .fillMaxWidth()
                    .background(Color.Black)
                    .padding(8.dp)
            ) {
                Text(entry.name, color = Color.White, fontSize = 13.sp)
                Text("External \u00b7 Playback in the official app", color = Mint, fontSize = 11.sp)
                // The provider name appears only when lastRouteId is one of this entry's eligible
                // routes. Otherwise the line is left blank.
                val route = eligibleRoutes(entry.id).firstOrNull { it.id == lastRouteId }
                Text(route?.provider ?: "", color = Color.White, fontSize = 11.sp)
                Row {
                    TextButton(onClick = { openExternalChannel(entry) }) { Text("Open") }
                    TextButton(onClick = { routeSourcesOpen = true }) { Text("Sources") }
                    TextButton(onClick = { guide = true }) { Text("Guide") }
                }
            }
            return
        }

        Column(
            modifier
                .fillMaxWidth()
                .background(Color.Black)
        ) {
            // The radio page shows only a title, with no video surface or playback controls.
            if (page == "radio") {
                Text(
                    selected?.name ?: "Radio Online",
                    Modifier.padding(8.dp),
                    color = Color.White,
                    fontSize = 13.sp,
                )
            } else {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    selected?.let { TvChannelLogo(it.logoUrl, it.name) }
                    Text(
                        selected?.name ?: "Elige un canal",
                        Modifier.weight(1f),
                        color = Color.White,
                        fontSize = 12.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                    // Badge precedence is error first, then playing, then connecting. A leftover
                    // playbackError therefore shows ERROR even while video plays, until Retry or
                    // Stop TV clears it. The connecting state depends on status keeping the
                    // "Connecting" prefix.
                    Text(
                        when {
                            playbackError != null -> "ERROR"
                            isPlaying -> "EN VIVO"
                            status.startsWith("Connecting") -> "CARGANDO"
                            else -> "DETENIDO"
                        },
                        color = Mint,
                        fontSize = 10.sp,
                    )
                }
                // weight(1f) gives the video whatever height is left after the header, the error
                // row and the control row.
                Box(
                    Modifier
                        .fillMaxWidth()
                        .weight(1f)
                ) {
                    AndroidView(
                        factory = { context ->
                            PlayerView(context).apply {
                                useController = false
                                resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FIT
                                contentDescription = "Video. Tap to pause or resume"
                                // Tapping the video toggles between pause and play.
                                setOnClickListener {
                                    // This reads the player currently bound to the view by update,
                                    // not one captured when the factory ran. A tap therefore
                                    // follows player swaps and does nothing while none is bound.
                                    val viewPlayer = this.player
                                    if (viewPlayer != null) {
                                        if (viewPlayer.isPlaying) {
                                            // The resume point is saved before pausing, so it
                                            // reflects the position at the moment of the tap.
                                            saveResume()
                                            viewPlayer.pause()
                                        } else {
                                            // After stop() or a playback error the player sits in
                                            // STATE_IDLE, where play() alone does not load media.
                                            // It has to be prepared first.
                                            if (viewPlayer.playbackState == Player.STATE_IDLE) {
                                                viewPlayer.prepare()
                                            }
                                            viewPlayer.play()
                                        }
                                    }
                                }
                            }
                        },
                        modifier = Modifier.fillMaxSize(),
                        onRelease = { view -> view.player = null },
                        update = { view -> view.player = player },
                    )
                    // The fullscreen button appears only on the live page and only when a channel
                    // is selected.
                    if (page == "live" && selected != null) {
                        // The semantics label makes the glyph-only button readable to
                        // accessibility services. heightIn keeps the tap target at least 44dp
                        // tall.
                        Box(
                            Modifier
                                .align(Alignment.TopEnd)
                                .semantics { contentDescription = "Full screen" }
                                .padding(6.dp)
                                .heightIn(min = 44.dp)
                                .background(Color(0xBB101D2B))
                                .clickable { enterFullscreen() }
                                .padding(horizontal = 12.dp, vertical = 7.dp),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text("\u26f6", color = Color.White, fontSize = 22.sp)
                        }
                    }
                }
                if (playbackError != null) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            playbackError ?: "",
                            Modifier.weight(1f),
                            color = Color(0xFFFFD59E),
                            fontSize = 10.sp,
                            maxLines = 2,
                        )
                        // Clearing the error first drops the ERROR badge and this row on the next
                        // recomposition. prepare() runs unconditionally to reload the source after
                        // the failure.
                        MiniAction("Retry") {
                            playbackError = null
                            player?.prepare()
                            player?.play()
                        }
                    }
                }
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceEvenly,
                ) {
                    MiniAction("CH\u2212") { step(-1) }
                    // Uses the same idle check as the video tap, so Play works after Stop TV.
                    MiniAction("Play") {
                        player?.let {
                            if (it.playbackState == Player.STATE_IDLE) {
                                it.prepare()
                            }
                            it.play()
                        }
                    }
                    // stop() leaves the player idle, which is why Play and the video tap
                    // re-prepare. Clearing the error here also resets the badge to stopped.
                    MiniAction("Stop TV") {
                        player?.pause()
                        player?.stop()
                        playbackError = null
                    }
                    MiniAction("CH+") { step(1) }
                    // A caller-supplied onGuide overrides the built-in guide. When none is given,
                    // the local guide flag is set instead.
                    MiniAction("Guide") {
                        if (onGuide != null) {
                            onGuide()
                        } else {
                            guide = true
                        }
                    }
                }
            }
        }
    }

}
