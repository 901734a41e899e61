package family.tv

import android.content.Intent
import android.content.SharedPreferences
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.media3.session.MediaController
import com.google.common.util.concurrent.ListenableFuture
import java.time.Instant

class MainActivity : ComponentActivity() {
    private var controllerFuture: ListenableFuture<MediaController>? = null
    private var guideReturnsToVideo = false
    private var radioPausedForPreview = false
    private var resumeVideo = false
    /**
     * Held as state so the UI recomposes once the controller connects.
     */
    private var player by mutableStateOf<MediaController?>(null)
    private var channels by mutableStateOf<List<Channel>>(emptyList()); private var tvEntries: List<TvEntry> = emptyList()
    private var channelRoutes: List<ChannelRoute> = emptyList(); private var guideHiddenIds: Set<String> = emptySet()
    private var routesByChannel: Map<String, List<ChannelRoute>> = emptyMap()
    private var tvEntriesById: Map<String, TvEntry> = emptyMap()
    private var externalGuideId by mutableStateOf<String?>(null)
    private var lastRouteId by mutableStateOf<String?>(null); private var triedRoutes by mutableStateOf<Set<String>>(emptySet())
    private var routeSourcesOpen by mutableStateOf(false); private var routeFailure by mutableStateOf<String?>(null)
    private var tvCategory by mutableStateOf("TODOS")
    private var officialGuide by mutableStateOf(false)
    private var programs by mutableStateOf<List<Program>>(emptyList())
    private var epgBindings by mutableStateOf<Map<String, String>>(emptyMap())
    private var epgError by mutableStateOf("")
    private var epgAssign by mutableStateOf<Channel?>(null)
    private var library by mutableStateOf<List<Pair<String, String>>>(emptyList())
    private var recordings by mutableStateOf<List<Recording>>(emptyList())
    private var favorites by mutableStateOf<Set<String>>(emptySet())
    private var recent by mutableStateOf<List<String>>(emptyList())
    private var selected by mutableStateOf<Channel?>(null)
    private var page by mutableStateOf("home")
    private var videoSearchToken by mutableStateOf(0)
    private var guide by mutableStateOf(true)
    private var language by mutableStateOf("all"); private var country by mutableStateOf("All")
    private var category by mutableStateOf("All"); private var query by mutableStateOf("")
    private var onlyFavorites by mutableStateOf(false); private var onlyRecent by mutableStateOf(false)
    private var region by mutableStateOf("All"); private var filterDialog by mutableStateOf(false)
    private var guideClock by mutableStateOf(Instant.now())
    private var status by mutableStateOf("Choose a channel \u00b7 Elige un canal")

    private var notice by mutableStateOf<String?>(null)
    private var importKind = "playlist"
    private var importUri by mutableStateOf<Uri?>(null)
    private var autoLaunch by mutableStateOf(false); private var browser by mutableStateOf("default")
    private var personalCountry by mutableStateOf("USA")
    private var scheduleFor by mutableStateOf<Program?>(null); private var numberFor by mutableStateOf<Channel?>(null)
    private var numberVersion by mutableIntStateOf(0)
    private var availability by mutableStateOf("VERIFIED_PLAYABLE")
    private var healthVersion by mutableIntStateOf(0)
    private var viewer by mutableStateOf(ViewerState())
    private var captionPreference by mutableStateOf(CaptionPreference())
    private var captionOptions by mutableStateOf<List<CaptionOption>>(emptyList())
    private var captionDialog by mutableStateOf(false); private var audioDialog by mutableStateOf(false)
    private var isPlaying by mutableStateOf(false); private var playbackError by mutableStateOf<String?>(null)
    private var feedback by mutableStateOf<String?>(null); private var lastZap: Long? = null
    private var leftDuringBrave = false

    private var previous: Channel? = null; private var feedbackUntil = 0L
    private lateinit var store: Store
    private var vpnRefresh by mutableIntStateOf(0)
    private var originalOrientation = -1
    private var guideOrientation = -1

/**
 * A cancelled picker returns null, which clears any pending import URI.
 */
private val importDocument = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri -> importUri = uri }
    private val mediaDocument = registerForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        val imported = uris.mapNotNull { uri -> runCatching { contentResolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION); var name = uri.lastPathSegment ?: "Local media"; contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor -> if (cursor.moveToFirst()) { name = cursor.getString(0) } }; uri.toString() to name }.getOrNull() }
        // A URI already in the library keeps its earlier entry instead of being added twice.
        library = (library + imported).distinctBy { it.first }; store.saveLibrary(library); notice = "Imported ${imported.size} files. USB files are available through the system picker where supported."
    }

    // Bumps the health version on "health:" keys and reloads captions when their settings change.
    private val healthListener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
        if (key != null && key.startsWith("health:")) {
            // Compose state is written on the UI thread. Bumping the counter makes readers of
            // health data recompute.
            runOnUiThread { healthVersion += 1 }
        }
        if (key == "ccEnabled" || key == "ccLanguage") {
            // The caption preference is re-read from the shared preferences rather than built from
            // the changed key alone.
            runOnUiThread { captionPreference = Captions.read(store.prefs) }
        }
    }

    /**
     * This is true when any network has a VPN transport. Any exception while querying, such as a
     * missing network-state permission, reads as no VPN.
     */
    private fun vpnActive(): Boolean = runCatching {
        val manager = getSystemService(ConnectivityManager::class.java)
        manager.allNetworks.any { network ->
            manager.getNetworkCapabilities(network)?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
        }
    }.getOrDefault(false)

    private fun openPiaVpn() {
        // The TV (leanback) launcher entry is preferred, with the phone launcher entry as a
        // fallback. Both are null when the package is absent or has no launchable activity.
        val intent = packageManager.getLeanbackLaunchIntentForPackage(PIA_PACKAGE)
            ?: packageManager.getLaunchIntentForPackage(PIA_PACKAGE)
        if (intent != null) {
            // The launch can still throw, for example when the activity was disabled after the
            // intent was resolved.
            runCatching { startActivity(intent) }.onFailure { notice = "Could not open PIA VPN." }
        } else {
            notice = "PIA VPN is not available on this device. Install it from Google Play."
        }
    }
}

private val PIA_PACKAGE = "com.privateinternetaccess.android"
