/*
 * Builds a TV screen that searches for videos through a bridge server on the local network,
 * showing pairing fields first while no token is stored. Query, mode, limit, results, status and
 * the opened video start from TvSearchPlayback.saved, so they come back when the screen is
 * recreated. Button handlers check their input, raise the working flag and launch coroutines
 * (linkTv, searchAndShow, saveHit), passing them the state holders they may update. Two counters
 * steer focus: refocus moves it to the first result after a search, and resume moves it to the
 * action requester when a video is open. tvVideoSearchPost sends a JSON POST to the bridge and
 * returns the status code with the body text.
 */
package family.tv.musicvision

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.focusable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.graphics.ImageBitmap
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import family.tv.keyboardWhenFocused
import family.tv.Store
import family.tv.jellyfin.clock
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.text.Charsets

/**
 * Entry composable for the search screen. The radio callbacks are only passed through to each
 * result row, and their defaults make the screen usable with no radio attached.
 */
@Composable
fun TvVideoSearch(
    modifier: Modifier = Modifier,
    radioPlaying: () -> Boolean = { false },
    stationId: () -> String = { "" },
    onPauseRadio: () -> Unit = { },
    onResumeRadio: () -> Unit = { },
) {
    val context = LocalContext.current
    val prefs = remember { Store(context).prefs }
    val scope = rememberCoroutineScope()
    // orEmpty turns a null preference read into an empty string, so the blank checks below also
    // work when nothing has been saved yet.
    val host = remember { mutableStateOf(prefs.getString("tv.bridge.host", "172.20.10.2").orEmpty()) }
    val code = remember { mutableStateOf("") }
    // A blank token means the TV is not paired. It shows the host and code fields, picks the first
    // status message, and makes Search stop with a prompt.
    val token = remember { mutableStateOf(prefs.getString("tv.bridge.token", "").orEmpty()) }
    // Read once when the screen first composes. remember has no key, so later preference writes do
    // not reseed these fields.
    val restored = remember { TvSearchPlayback.saved(prefs) }
    val query = remember { mutableStateOf(restored.text) }
    val kind = remember { mutableStateOf(restored.mode) }
    val max = remember { mutableIntStateOf(restored.limit) }
    // Priority order: the unpaired prompt wins over any restored status, and the restored status
    // wins over the default hint.
    val status = remember {
        mutableStateOf(
            when {
                token.value.isBlank() -> "Enter the ASUS code to link this TV."
                restored.status.isNotBlank() -> restored.status
                else -> "Type an artist and press Search."
            },
        )
    }
    // Guards against double submission. Link and Search return early while it is true and set it
    // before launching, and the launched helper receives the same state object.
    val working = remember { mutableStateOf(false) }
    val hits = remember { mutableStateOf(restored.results) }
    val opened = remember { mutableStateOf(restored.openedId) }
    // Kept in preferences with a default of true. It only changes how TvOrigin.order sorts the
    // results already received; it is not part of the search request.
    val vevoFirst = remember { mutableStateOf(prefs.getBoolean("tv.search.vevoFirst", true)) }
    // Each increment restarts the effect keyed on it. Starting at 0 lets that effect skip its
    // first run, since the check requires a value above 0.
    val refocus = remember { mutableIntStateOf(0) }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val firstResultFocus = remember { FocusRequester() }
    val actionFocus = remember { FocusRequester() }
    // Same counter pattern as refocus, but it targets actionFocus. It is bumped from lifecycle
    // resumes and from the first launch.
    val resume = remember { mutableIntStateOf(0) }
    // Bumps resume only when the screen resumes with a video marked as opened. The observer is
    // removed on dispose and added again if the lifecycle owner changes.
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME && opened.value.isNotBlank()) {
                resume.intValue += 1
            }
        }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }
    // Runs once per entry. commit writes the open flag synchronously, and the bump covers entering
    // the screen with a restored opened video.
    LaunchedEffect(Unit) {
        prefs.edit().putBoolean("tv.search.open", true).commit()
        if (opened.value.isNotBlank()) resume.intValue += 1
    }
    // Moves focus only after a search, only when there are results, and only while no video is
    // open. runCatching absorbs the exception requestFocus throws when the requester is not yet
    // attached to a composed item.
    LaunchedEffect(refocus.intValue) {
        if (refocus.intValue > 0 && hits.value.isNotEmpty() && opened.value.isBlank()) {
            runCatching { firstResultFocus.requestFocus() }
        }
    }
    LaunchedEffect(resume.intValue) {
        if (resume.intValue > 0) runCatching { actionFocus.requestFocus() }
    }
    BoxWithConstraints(modifier.fillMaxSize().testTag("tv-video-search")) {
        // The width decides the layout. At 720dp or more the panes split 40/60 side by side; below
        // that, both columns get weight 1 in the same Row and share the width equally.
        val split = maxWidth >= 720.dp
        Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Column(
                Modifier.then(if (split) Modifier.weight(0.40f).fillMaxHeight() else Modifier.weight(1f).fillMaxHeight()).padding(4.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
            Text("Search YouTube videos", color = Color.White, fontSize = 18.sp)
            Text(
                status.value,
                modifier = Modifier.testTag("tv-search-status"),
                color = Color(0xFF9BB0C3),
                fontSize = 12.sp,
            )
            if (token.value.isBlank()) {
                OutlinedTextField(
                    host.value,
                    onValueChange = { host.value = it },
                    modifier = Modifier.fillMaxWidth().keyboardWhenFocused(),
                    label = { Text("Bridge host") },
                    singleLine = true,
                )
                // Keeps only digits and at most six of them. For example, typing "12a34567" leaves
                // "123456".
                OutlinedTextField(
                    code.value,
                    onValueChange = { code.value = it.filter(Char::isDigit).take(6) },
                    modifier = Modifier.fillMaxWidth().keyboardWhenFocused().testTag("tv-pair-code"),
                    label = { Text("Pairing code") },
                    singleLine = true,
                )
                SearchAction("Link") {
                    if (working.value) {
                        return@SearchAction
                    }
                    working.value = true
                    scope.launch {
                        linkTv(prefs, code, host, token, status, working)
                    }
                }
            }
            OutlinedTextField(
                query.value,
                onValueChange = { query.value = it },
                modifier = Modifier.fillMaxWidth().keyboardWhenFocused().testTag("tv-search-text"),
                label = { Text("Artist or song") },
                singleLine = true,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // The longer label marks the selected mode. The stored strings "artist", "song"
                // and "live" go into the search body.
                SearchAction(if (kind.value == "artist") "Full artist" else "Artist") { kind.value = "artist" }
                SearchAction(if (kind.value == "song") "Specific song" else "Song") { kind.value = "song" }
                SearchAction(if (kind.value == "live") "Live" else "Concerts") { kind.value = "live" }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // Limit choices. The selected value shows with a "videos" suffix and is sent as
                // the result count.
                listOf(5, 10, 25).forEach { n ->
                    SearchAction(
                        if (max.intValue == n) "$n videos" else "$n",
                    ) {
                        max.intValue = n
                    }
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // apply writes the preference asynchronously, while the state change reorders the
                // list right away.
                SearchAction("VEVO first") {
                    vevoFirst.value = true
                    prefs.edit().putBoolean("tv.search.vevoFirst", true).apply()
                }
                SearchAction("All results") {
                    vevoFirst.value = false
                    prefs.edit().putBoolean("tv.search.vevoFirst", false).apply()
                }
            }
            // Checks run in order: busy, unpaired, then a query of at least two characters after
            // trimming. For example, " a " trims to "a", which has length 1 and is rejected.
            SearchAction("Search") {
                if (working.value) {
                    return@SearchAction
                }
                if (token.value.isBlank()) {
                    status.value = "Link this TV with the ASUS pairing code first."
                    return@SearchAction
                }
                if (query.value.trim().length < 2) {
                    status.value = "Enter the artist or song, then press Search."
                    return@SearchAction
                }
                working.value = true
                // Clearing opened lets the refocus effect move to the first result once results
                // arrive.
                opened.value = ""
                status.value = "Searching YouTube."
                // The body is built from the current values before launching, so edits made during
                // the request do not change what was sent.
                val body = TvBridgeClient.searchJson(query.value, kind.value, max.intValue)
                scope.launch {
                    searchAndShow(prefs, body, host, token, hits, status, query, kind, max, refocus, working)
                }
            }
            }
            Column(
                Modifier.then(if (split) Modifier.weight(0.60f).fillMaxHeight() else Modifier.weight(1f).fillMaxWidth())
                    .testTag("tv-search-results"),
                verticalArrangement = Arrangement.Top,
            ) {
            Text(
                if (hits.value.isEmpty()) "Videos appear here." else "${hits.value.size} candidates",
                color = Color.White,
                fontSize = 14.sp,
            )
            val listState = rememberLazyListState()
            LazyColumn(
                Modifier.weight(1f),
                state = listState,
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Recomputed whenever the list content is rebuilt. The videoId keys must be unique
                // for LazyColumn, so hits must not repeat an id.
                val orderedHits = TvOrigin.order(hits.value, vevoFirst.value)
                // TvVideoSearchItemContent returns a function that is called here with the item
                // scope and the index.
                items(orderedHits.size, key = { orderedHits[it].videoId }) { index ->
                    TvVideoSearchItemContent(
                        orderedHits, actionFocus, firstResultFocus, scope, listState, prefs, context, radioPlaying, stationId,
                        onPauseRadio, onResumeRadio, opened, status, query, kind, max, hits,
                    )(this, index)
                }
            }
            }
        }
    }
}

/**
 * Shows a single button until it is pressed, then shows artist and song fields filled from the
 * hit. The state is keyed on videoId, so it resets when the row shows a different hit.
 */
@Composable
private fun SaveHit(hit: TvHit, message: (String) -> Unit) {
    val context = LocalContext.current
    val prefs = remember { Store(context).prefs }
    val scope = rememberCoroutineScope()
    val artist = remember(hit.videoId) { mutableStateOf(hit.artist) }
    val song = remember(hit.videoId) { mutableStateOf(hit.song) }
    val open = remember(hit.videoId) { mutableStateOf(false) }
    if (!open.value) {
        SearchAction("Add to My Library") { open.value = true }
        return
    }
    Column(verticalArrangement = Arrangement.Top) {
        OutlinedTextField(
            artist.value,
            onValueChange = { artist.value = it },
            modifier = Modifier.fillMaxWidth().keyboardWhenFocused(),
            label = { Text("Artist") },
            singleLine = true,
        )
        OutlinedTextField(
            song.value,
            onValueChange = { song.value = it },
            modifier = Modifier.fillMaxWidth().keyboardWhenFocused(),
            label = { Text("Song") },
            singleLine = true,
        )
        SearchAction("Save link") {
            // Both fields must be non-blank. Otherwise only a message is reported and no request
            // is made.
            if (artist.value.isBlank() || song.value.isBlank()) {
                message("Enter the artist and song before saving.")
                return@SearchAction
            }
            // Host and token are read from preferences when the button is pressed, not from the
            // search screen's state.
            val host = prefs.getString("tv.bridge.host", "172.20.10.2").orEmpty()
            val token = prefs.getString("tv.bridge.token", "").orEmpty()
            val body = TvBridgeClient.saveJson(hit, artist.value, song.value)
            scope.launch {
                saveHit(message, host, token, body)
            }
        }
    }
}

/**
 * Focusable result row whose border turns cyan while it has focus. The requester is attached only
 * when non-null, and onFocus fires each time the row gains focus.
 */
@Composable
internal fun TvHitCard(
    hit: TvHit,
    requester: FocusRequester?,
    onFocus: () -> Unit = { },
    onMessage: (String) -> Unit = { },
    onOpenBrave: () -> Unit,
) {
    val focus = remember(hit.videoId) { mutableStateOf(false) }
    val image = remember(hit.videoId) { mutableStateOf<ImageBitmap?>(null) }
    // The thumbnail loads off the main thread and only for https URLs. Any other value leaves the
    // image area empty.
    LaunchedEffect(hit.thumbnail) {
        if (hit.thumbnail.startsWith("https://")) {
            image.value = withContext(Dispatchers.IO) { loadThumbnail(hit) }
        }
    }
    val shape = RoundedCornerShape(8.dp)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 92.dp)
            .clip(shape)
            .background(Color(0xFF080D16))
            .border(
                width = 1.dp,
                color = if (focus.value) Color(0xFF3EE0E0) else Color(0xFF1C2430),
                shape = shape,
            )
            .then(if (requester != null) Modifier.focusRequester(requester) else Modifier)
            .onFocusChanged { focus.value = it.hasFocus; if (it.hasFocus) onFocus() }
            .focusable()
            .testTag("tv-hit-${hit.videoId}"),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        Box(Modifier.width(148.dp).height(84.dp).padding(4.dp), contentAlignment = Alignment.TopStart) {
            val bitmap = image.value
            if (bitmap != null) {
                Image(
                    bitmap,
                    contentDescription = hit.title,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            }
            // The duration overlay appears only for positive lengths and is formatted by clock.
            if (hit.durationMs > 0L) {
                Text(
                    clock(hit.durationMs),
                    modifier = Modifier.align(Alignment.BottomEnd).background(Color(0xCC05080E)).padding(2.dp),
                    color = Color.White,
                    fontSize = 10.sp,
                )
            }
        }
        Column(Modifier.weight(1f).padding(4.dp)) {
            Text(
                hit.title,
                color = Color.White,
                fontSize = 13.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
            )
            // Blank fields fall back to fixed placeholder text, so every line keeps a stable
            // height.
            Text(
                hit.artist.ifBlank { "Suggested artist" },
                color = Color(0xFF3EE0E0),
                fontSize = 11.sp,
                maxLines = 1,
            )
            Text(
                hit.channel.ifBlank { "Canal no indicado" },
                color = Color(0xFF9BB0C3),
                fontSize = 11.sp,
                maxLines = 1,
            )
            // A dimmer color marks hits whose origin is exactly "unverified".
            Text(
                TvOrigin.badge(hit.origin),
                color = Color(if (hit.origin == "unverified") 0xFF66788A else 0xFF8FD3FF),
                fontSize = 11.sp,
                maxLines = 1,
            )
            Text(
                if (hit.song.isBlank()) "Song not identified" else hit.song,
                color = Color(0xFF9BB0C3),
                fontSize = 11.sp,
                maxLines = 1,
            )
            Text(
                hit.url,
                color = Color(0xFF66788A),
                fontSize = 10.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            Row {
                // Opening is left to the caller through onOpenBrave.
                SearchAction("Abrir en Brave") { onOpenBrave() }
            }
            SaveHit(hit, onMessage)
        }
    }
}

/**
 * Shared compact button: 36dp high with a single-line white label, so rows of options fit the
 * screen width.
 */
@Composable
private fun SearchAction(label: String, onClick: () -> Unit) {
    TextButton(onClick, modifier = Modifier.height(36.dp), contentPadding = PaddingValues(8.dp, 0.dp)) {
        Text(label, color = Color.White, fontSize = 12.sp, maxLines = 1)
    }
}

/**
 * Performs a blocking JSON POST to port 8767 on the stored host, so it must run off the main
 * thread. It returns 0 with an empty body, without touching the network, when endpoint gives a
 * blank URL. Exceptions from connecting or writing reach the caller.
 */
internal fun tvVideoSearchPost(host: MutableState<String>, token: MutableState<String>, path: String, body: String, auth: Boolean): Pair<Int, String> {
    val url = TvBridgeClient.endpoint(host.value, 8767, path)
    if (url.isBlank()) {
        return 0 to ""
    }
    val connection = URL(url).openConnection() as HttpURLConnection
    connection.requestMethod = "POST"
    // Allows 8 seconds to connect and 20 seconds to read the response.
    connection.connectTimeout = 8000
    connection.readTimeout = 20000
    connection.doOutput = true
    connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
    // The bearer token is added only for calls that need authorization, such as those made after
    // pairing.
    if (auth) {
        connection.setRequestProperty("Authorization", "Bearer ${token.value}")
    }
    try {
        connection.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
        // A 2xx status reads the normal stream and anything else reads the error stream. For
        // example, a 401 returns (401, error body), and a null error stream yields an empty
        // string.
        val stream = if (connection.responseCode in 200..299) {
            connection.inputStream
        } else {
            connection.errorStream
        }
        return connection.responseCode to stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
    } finally {
        connection.disconnect()
    }
}
