/*
 * Shows a screen for inspecting and importing the approved catalog. It reads the catalog status
 * off the main thread and imports a user-picked file through ApprovedCatalogStore.importCatalog.
 * It also checks one artist and title through ApprovedCatalogDiagnostics.resolve. Remembered state
 * links these steps: the reload counter keys the effect that refreshes the status, and busy
 * disables import, refresh and search while an import runs. The note and diagnosis states hold the
 * last import message and the last lookup result. StatusBlock and MatchBlock draw those results,
 * and TouchButton gives each action the same bordered, minimum-height look.
 */
package family.tv.musicvision

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import family.tv.R
import family.tv.keyboardWhenFocused
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Builds the panel. onBack is the one action that ignores busy, so the user can leave while an
 * import is still running.
 */
@Composable
fun ApprovedCatalogPanel(
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // This value only serves as a key. Incrementing it restarts the LaunchedEffect below, so both
    // the refresh button and a finished import cause a fresh status read.
    val reload = remember { mutableIntStateOf(0) }
    // Starts as not present, so until the first read finishes the status box shows the
    // empty-catalog text and the search button stays disabled.
    val status = remember { mutableStateOf(ApprovedCatalogStatus(false)) }
    val note = remember { mutableStateOf<String?>(null) }
    val artist = remember { mutableStateOf("") }
    val title = remember { mutableStateOf("") }
    val diagnosis = remember { mutableStateOf<ApprovedMatchDiagnosis?>(null) }
    val busy = remember { mutableStateOf(false) }

    // Runs on first composition and again whenever reload changes. The store read runs on
    // Dispatchers.IO and its result is assigned to status when it returns.
    LaunchedEffect(reload.intValue) {
        status.value = withContext(Dispatchers.IO) {
            ApprovedCatalogStore.getCatalogStatus(context)
        }
    }

    // OpenDocument hands back null when the user cancels; in that case nothing changes and busy is
    // never set.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        busy.value = true
        scope.launch(Dispatchers.IO) {
            // A thrown error while opening or reading the file, or a provider that returns no
            // stream, leaves raw as null. Null is still passed to importCatalog, so the store
            // produces the message shown for an unreadable file. A readable file is read whole
            // into memory and decoded as UTF-8.
            val raw = runCatching {
                context.contentResolver.openInputStream(uri)?.use { it.readBytes().toString(Charsets.UTF_8) }
            }.getOrNull()
            val result = ApprovedCatalogStore.importCatalog(context, raw, "manual import")
            note.value = result.message
            // Clears the earlier lookup result, since the catalog it was resolved against may have
            // just been replaced. The increment two lines down then reloads the status.
            diagnosis.value = null
            busy.value = false
            reload.intValue++
        }
    }

    BoxWithConstraints(
        modifier
            .fillMaxSize()
            .testTag("approved-catalog-panel"),
    ) {
        // Narrow screens stack the actions instead of placing them in one row.
        val compactHeader = maxWidth < 700.dp
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 12.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(
                stringResource(R.string.catalog_title),
                color = Color.White,
                fontSize = 20.sp,
                modifier = Modifier.testTag("approved-catalog-title"),
            )
            Text(
                "DEV ONLY · Ed25519 public trust · private key never in APK",
                color = Color(0xFFFFD59E),
                fontSize = 12.sp,
            )
            Text(
                stringResource(R.string.catalog_local_only),
                color = Color(0xFF9BB0C3),
                fontSize = 12.sp,
            )

            StatusBlock(status.value)

            val busyNow = busy.value
            // Both layouts offer the same three actions with the same test tags. The compact one
            // gives import and refresh full width and uses the longer refresh label. The wide one
            // shares a row between import and refresh by weight 1 to 0.6, and back is capped at
            // 120dp.
            if (compactHeader) {
                TouchButton(stringResource(R.string.catalog_import), Modifier.fillMaxWidth().testTag("approved-catalog-import"), !busyNow) {
                    if (runCatching { picker.launch(arrayOf("application/json", "text/plain", "*/*")) }.isFailure) {
                        note.value = "This device did not open the file picker."
                    }
                }
                TouchButton(stringResource(R.string.catalog_refresh), Modifier.fillMaxWidth().testTag("approved-catalog-refresh"), !busyNow) {
                    reload.intValue++
                }
                TouchButton(stringResource(R.string.catalog_back), Modifier.widthIn(max = 160.dp).testTag("approved-catalog-back"), onClick = onBack)
            } else {
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    TouchButton(stringResource(R.string.catalog_import), Modifier.weight(1f).testTag("approved-catalog-import"), !busyNow) {
                        if (runCatching { picker.launch(arrayOf("application/json", "text/plain", "*/*")) }.isFailure) {
                            note.value = "This device did not open the file picker."
                        }
                    }
                    TouchButton(stringResource(R.string.catalog_refresh_short), Modifier.weight(0.6f).testTag("approved-catalog-refresh"), !busyNow) {
                        reload.intValue++
                    }
                    TouchButton(stringResource(R.string.catalog_back), Modifier.widthIn(max = 120.dp).testTag("approved-catalog-back"), onClick = onBack)
                }
            }

            // A null or blank note draws nothing, so an import result with an empty message leaves
            // no line behind.
            note.value?.takeIf { it.isNotBlank() }?.let {
                Text(it, color = Color(0xFFB6F5C6), fontSize = 13.sp, modifier = Modifier.testTag("approved-catalog-note"))
            }

            Text(
                stringResource(R.string.catalog_lookup_title),
                color = Color.White,
                fontSize = 16.sp,
            )
            OutlinedTextField(
                value = artist.value,
                onValueChange = { artist.value = it },
                modifier = Modifier.fillMaxWidth().testTag("approved-catalog-artist").keyboardWhenFocused(),
                label = { Text("Artist") },
                singleLine = true,
            )
            OutlinedTextField(
                value = title.value,
                onValueChange = { title.value = it },
                modifier = Modifier.fillMaxWidth().testTag("approved-catalog-title-field").keyboardWhenFocused(),
                label = { Text("Title") },
                singleLine = true,
            )
            // Enabled only when no import is running and the loaded status reports that a catalog
            // is present.
            TouchButton(
                stringResource(R.string.catalog_search),
                Modifier.fillMaxWidth().testTag("approved-catalog-lookup"),
                !busyNow && status.value.present,
            ) {
                // Resolves the current field values on IO, then assigns the result on Main so
                // MatchBlock below recomposes with it. Each click starts its own coroutine.
                scope.launch(Dispatchers.IO) {
                    val diag = ApprovedCatalogDiagnostics.resolve(context, artist.value, title.value)
                    withContext(Dispatchers.Main) {
                        diagnosis.value = diag
                    }
                }
            }

            diagnosis.value?.let { diag ->
                MatchBlock(diag)
            }

            Spacer(Modifier.height(12.dp))
            Text(
                "Ambiguous / PendingNormalization never auto-play. Rock imported is catalogued but not eligible.",
                color = Color(0xFF7A8A9A),
                fontSize = 11.sp,
            )
        }
    }
}

/**
 * Draws one rounded, bordered box: either the empty-catalog text alone, or the store's message
 * followed by the counts and identifiers.
 */
@Composable
private fun StatusBlock(status: ApprovedCatalogStatus) {
    Column(
        Modifier
            .fillMaxWidth()
            .background(Color(0xFF0B121C), RoundedCornerShape(10.dp))
            .border(1.dp, Color(0xFF1C2430), RoundedCornerShape(10.dp))
            .padding(12.dp)
            .testTag("approved-catalog-status"),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // Column is inline, so this return leaves StatusBlock itself after only the empty-catalog
        // text has been drawn inside the box.
        if (!status.present) {
            Text(stringResource(R.string.catalog_empty), color = Color(0xFFE8F2F0), fontSize = 14.sp)
            return
        }
        Text(status.message, color = Color(0xFFE8F2F0), fontSize = 14.sp)
        // Eligible, preferred, rock-imported, pending and ambiguous counts are shown exactly as
        // the status holds them; none are computed here.
        Text(
            "Eligible (auto-play): ${status.eligibleCount}",
            color = Color(0xFF3EE0E0),
            fontSize = 14.sp,
        )
        Text(
            "Preferred: ${status.preferredCount} · Rock imported: ${status.rockImportedCount}",
            color = Color(0xFF9BB0C3),
            fontSize = 12.sp,
        )
        Text(
            "Pending normalization: ${status.pendingNormalizationCount} · Ambiguous groups: ${status.ambiguousGroups}",
            color = Color(0xFFFFD59E),
            fontSize = 12.sp,
        )
        // A blank libraryId is shown as a dash rather than an empty label.
        Text(
            "Library: ${status.libraryId.ifBlank { "—" }}",
            color = Color(0xFF7A8A9A),
            fontSize = 11.sp,
        )
        // Fixed text, not read from status, so it does not change with the imported catalog.
        Text(
            "keyId: mv-dev-ed25519-20261029",
            color = Color(0xFF7A8A9A),
            fontSize = 11.sp,
        )
    }
}

@Composable
private fun MatchBlock(diagnosis: ApprovedMatchDiagnosis) {
    // kind is compared as a plain string. "Hit" is green, "PendingNormalization" and "Ambiguous"
    // are amber, and any other value, including unrecognised kinds, falls to grey.
    val accent = when (diagnosis.kind) {
        "Hit" -> Color(0xFFB6F5C6)
        "PendingNormalization", "Ambiguous" -> Color(0xFFFFD59E)
        else -> Color(0xFF9BB0C3)
    }
    Column(
        Modifier
            .fillMaxWidth()
            .background(Color(0xFF0B121C), RoundedCornerShape(10.dp))
            .border(1.dp, Color(0xFF1C2430), RoundedCornerShape(10.dp))
            .padding(12.dp)
            .testTag("approved-catalog-match"),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Text("Result: ${diagnosis.kind}", color = accent, fontSize = 15.sp)
        // The allowed or blocked line uses the diagnosis's own autoPlayAllowed flag; the panel
        // does not derive it from kind.
        Text(
            if (diagnosis.autoPlayAllowed) "Auto-play: allowed (eligible Hit)" else "Auto-play: blocked",
            color = if (diagnosis.autoPlayAllowed) Color(0xFFB6F5C6) else Color(0xFFFF9B9B),
            fontSize = 13.sp,
        )
        Text(diagnosis.detail, color = Color(0xFFE8F2F0), fontSize = 13.sp)
        // Optional lines appear only when there is data. Fingerprint shows when not blank. The
        // mediaId line shows when mediaId is not blank, carrying videoId even if that one is
        // blank. The candidate count shows only when it is above zero.
        if (diagnosis.fingerprint.isNotBlank()) {
            Text("fingerprint: ${diagnosis.fingerprint}", color = Color(0xFF7A8A9A), fontSize = 11.sp)
        }
        if (diagnosis.mediaId.isNotBlank()) {
            Text("mediaId: ${diagnosis.mediaId} · videoId: ${diagnosis.videoId}", color = Color(0xFF9BB0C3), fontSize = 12.sp)
        }
        if (diagnosis.candidateCount > 0) {
            Text("candidatos: ${diagnosis.candidateCount}", color = Color(0xFF9BB0C3), fontSize = 12.sp)
        }
    }
}

/**
 * Wraps TextButton with a dark rounded background and border. The label stays on one line with an
 * ellipsis and turns grey when disabled.
 */
@Composable
fun TouchButton(
    label: String,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    TextButton(
        onClick = onClick,
        modifier = modifier
            .heightIn(min = 48.dp)
            .background(Color(0xFF080D16), RoundedCornerShape(10.dp))
            .border(1.dp, Color(0xFF1C2430), RoundedCornerShape(10.dp)),
        enabled = enabled,
    ) {
        Text(label, color = if (enabled) Color.White else Color(0xFF5A6A7A), fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}
