/*
 * Shows a Jellyfin library shelf: a sign-in form while no session token is stored, otherwise the
 * library's videos through ShelfRenderer. JellyfinShelf owns the state (server, user id, token,
 * loaded list, focus, reload counter) and hands the same MutableState holders to the sign-in form,
 * the loader and the selection handler, so whatever they write is what the shelf shows next. A
 * load runs on the IO dispatcher when the shelf becomes active, when the refresh or reload counter
 * changes, or when the token changes. renderShelf then shows a loading line, a retry button or a
 * lazy list of cards, and a shared message line sits under both views.
 */
package family.tv.jellyfin

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import family.tv.Store
import family.tv.keyboardWhenFocused
import family.tv.musicvision.ContinueItem
import family.tv.musicvision.ContinueWatching
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The Jellyfin videos beside the stage: the sign-in form until a session exists, then the library's
 * videos. [onPlay] gets the item, its stream address, the Authorization value and the title.
 */
@Composable
fun JellyfinShelf(
    active: Boolean,
    refresh: Int,
    selectedId: String,
    onPlay: (JellyfinMedia, String, String, String) -> Unit,
) {
    val context = LocalContext.current
    // The same preferences back the server, the user id and the Continue Watching positions read
    // below.
    val prefs = remember { Store(context).prefs }
    val server = remember { mutableStateOf(JellyfinSettings.read(prefs)) }
    // The user id comes from the "jellyfin.user" preference, or is empty when none is stored; the
    // token is read separately through JellyfinSession.
    val userId = remember { mutableStateOf(prefs.getString("jellyfin.user", "").orEmpty()) }
    val token = remember { mutableStateOf(JellyfinSession.read(context)) }
    // The form shows only when no stored token was found; this composable never clears signing
    // itself, so leaving the form depends on what the sign-in submission writes.
    val signing = remember { mutableStateOf(token.value.isBlank()) }
    val message = remember { mutableStateOf("") }
    val videos = remember { mutableStateOf(emptyList<JellyfinMedia>()) }
    // Null means no load has finished for the current keys, and renderShelf treats that as
    // loading; during a reload the old videos stay in state but are hidden behind "Loading…".
    val loaded = remember { mutableStateOf<List<JellyfinMedia>?>(null) }
    val focusedId = remember { mutableStateOf<String?>(null) }
    // The retry button bumps this counter; as a LaunchedEffect key, each bump reruns the load even
    // when nothing else changed.
    var reload by remember { mutableIntStateOf(0) }
    val scope = rememberCoroutineScope()
    // A change in any of these four keys cancels a running load and starts a new one.
    LaunchedEffect(active, refresh, reload, token.value) {
        // An inactive shelf or a blank token loads nothing, and loaded keeps whatever it held
        // before.
        if (!active || token.value.isBlank()) return@LaunchedEffect
        loaded.value = null
        // The loader receives the state holders rather than their values and runs on the IO
        // dispatcher, which keeps the network work off the main thread.
        videos.value = withContext(Dispatchers.IO) { loadJellyfinVideos(server, userId, token) }
        loaded.value = videos.value
    }
    Column(
        Modifier.fillMaxSize().padding(6.dp).testTag("jellyfin-shelf"),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        if (signing.value) {
            JellyfinSignIn(prefs, context, scope, server, userId, token, message, signing)
        } else {
            // Keyed on refresh, so saved resume positions are reread only when the refresh counter
            // changes; associateBy keeps the last entry when two share an id.
            val saved = remember(refresh) { ContinueWatching.load(prefs).associateBy { it.id } }
            // Gives the list the loading flag derived from loaded, the resume map and the
            // callbacks: focus writes focusedId and retry bumps reload.
            ShelfRenderer(
                videos.value, server.value, token.value, JellyfinCatalog.LIBRARY, loaded.value == null, saved,
                selectedId, MediaSelectedHandler(scope, prefs, server, userId, token, onPlay, message),
                videos, loaded, focusedId, active, { focusedId.value = it }, { reload += 1 }, 0, 0,
            ).invoke(currentComposer, 0)
        }
        // The message line sits below either view, so sign-in and playback outcomes appear in the
        // same place.
        if (message.value.isNotBlank()) {
            Text(message.value, color = Color(0xFFFFD59E), fontSize = 12.sp, modifier = Modifier.testTag("jellyfin-message"))
        }
    }
}

/** The sign-in form: server address, user and password, then [submitSignIn]. */
@Composable
private fun JellyfinSignIn(
    prefs: SharedPreferences,
    context: Context,
    scope: CoroutineScope,
    server: MutableState<String>,
    userId: MutableState<String>,
    token: MutableState<String>,
    message: MutableState<String>,
    signing: MutableState<Boolean>,
) {
    // Seeded from the stored server only once; later changes to server do not overwrite what has
    // been typed.
    var address by remember { mutableStateOf(server.value) }
    var user by remember { mutableStateOf("") }
    // The password is kept in a holder so that submitSignIn can receive the holder itself as well
    // as the current text.
    val password = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    Text("Jellyfin", color = Color.White, fontSize = 15.sp)
    OutlinedTextField(address, { address = it }, Modifier.fillMaxWidth().keyboardWhenFocused().testTag("jellyfin-address"),
        label = { Text("Server address") }, singleLine = true)
    OutlinedTextField(user, { user = it }, Modifier.fillMaxWidth().keyboardWhenFocused().testTag("jellyfin-user"),
        label = { Text("User") }, singleLine = true)
    OutlinedTextField(password.value, { password.value = it }, Modifier.fillMaxWidth().keyboardWhenFocused().testTag("jellyfin-password"),
        label = { Text("Password") }, singleLine = true, visualTransformation = HiddenTyping)
    // busy is set before the coroutine starts, and the button stays disabled while it is true, so
    // a second press cannot launch another submission until busy clears.
    Button(
        onClick = {
            busy.value = true
            scope.launch {
                submitSignIn(address, prefs, context, password, user, password.value, busy, message, server, userId, token, signing)
            }
        },
        enabled = !busy.value,
        modifier = Modifier.testTag("jellyfin-sign-in"),
    ) { JellyfinSignInLabel(busy)(this) }
}

/**
 * The video list on the composer that [ShelfRenderer] hands over: the library title, then one side
 * card per video, or a retry when the list came back empty.
 */
internal fun renderShelf(
    items: List<JellyfinMedia>,
    server: String,
    token: String,
    title: String,
    loading: Boolean,
    saved: Map<String, ContinueItem>,
    playingId: String,
    onItem: (JellyfinMedia) -> Unit,
    videos: MutableState<List<JellyfinMedia>>,
    loaded: MutableState<List<JellyfinMedia>?>,
    focusedId: MutableState<String?>,
    active: Boolean,
    onFocus: (String) -> Unit,
    onRetry: () -> Unit,
    changed1: Int,
    changed2: Int,
    composer: Composer?,
    changed: Int,
) {
    // Loading takes precedence over an empty list, so the retry button appears only after a load
    // has finished empty.
    val body: @Composable () -> Unit = {
        Text(title, color = Color.White, fontSize = 13.sp)
        when {
            loading -> Text("Loading…", color = Color(0xFF9BB0C3), fontSize = 12.sp)
            // In JellyfinShelf, onRetry bumps reload, which reruns the load.
            items.isEmpty() -> TextButton(onRetry, Modifier.testTag("jellyfin-retry")) {
                Text("No videos. Try again", color = Color(0xFF8FD3FF), fontSize = 12.sp)
            }
            else -> LazyColumn(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Keys are item ids, which must be unique within the list because lazy list keys
                // may not repeat.
                items(items.size, key = { items[it].id }) { index ->
                    CloudSideListItem(items, server, token, saved, playingId, onItem)(this, index)
                }
            }
        }
    }
    @Suppress("UNCHECKED_CAST")
    (body as (Composer?, Int) -> Unit)(composer, changed)
}
