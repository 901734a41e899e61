// Start host: the Android device for a run of the app here. Launches MainActivity on Robolectric, drives it from a remote
// script, writes a PNG of the screen after each step, prints the log, the intents to other apps and the pickers, runs jobs.
package standin.host

import android.app.Activity
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import androidx.activity.compose.ComposeHost
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import family.tv.MainActivity
import family.tv.Store
import java.io.File
import java.io.FileInputStream
import java.time.Duration
import org.junit.Assume.assumeTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowLog
import org.robolectric.util.ReflectionHelpers

/**
 * `mvn -B test -Dtest=StartHost -Dscript=path [-Dout=target/start]` runs the script at path, one command a line:
 * `up` `down` `left` `right` `center` `back` [n times], `key NAME` (an Android KEYCODE_ name: CHANNEL_UP, MEDIA_PLAY_PAUSE,
 * BOOKMARK, ...), `text words`, `wait ms`, `shot name`, `pick file...` / `cancel` (answer the open picker),
 * `pref key value` (a setting, as adb would write it), `jobs` (run the scheduled jobs now). `#` starts a comment.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
class StartHost {
    private lateinit var activity: MainActivity
    private lateinit var out: File
    private var step = 0
    private val pickers = ArrayDeque<ShadowActivity.IntentForResult>()

    @Test
    fun run() {
        val script = System.getProperty("script")?.let(::File)
        assumeTrue("no -Dscript given", script != null)
        out = File(System.getProperty("out") ?: "target/start").apply { mkdirs() }
        ShadowLog.stream = System.out
        Servers.start()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        settle(); snap("start")
        script!!.readLines().map { it.substringBefore('#').trim() }.filter { it.isNotEmpty() }.forEach { line ->
            println("> $line")
            perform(line)
            settle(); snap(line)
        }
    }

    private fun perform(line: String) {
        val word = line.substringBefore(' ').lowercase()
        val rest = line.substringAfter(' ', "").trim()
        when (word) {
            "up", "down", "left", "right", "center", "back", "enter" ->
                repeat(rest.toIntOrNull() ?: 1) { press(KeyEvent.keyCodeFromString("KEYCODE_" + (if (word == "center") "DPAD_CENTER" else if (word in listOf("back", "enter")) word else "DPAD_$word").uppercase())); settle() }
            "key" -> press(KeyEvent.keyCodeFromString("KEYCODE_" + rest.uppercase().removePrefix("KEYCODE_")))
            "text" -> type(rest)
            "wait" -> advance(rest.toLong())
            "shot" -> snap(rest.ifEmpty { "shot" })
            "pick" -> answer(rest.split(' ').filter { it.isNotBlank() }.map(::File))
            "cancel" -> answer(emptyList())
            "pref" -> Store(activity).prefs.edit().putString(rest.substringBefore(' '), rest.substringAfter(' ', "")).commit()
            "jobs" -> runJobs()
            else -> println("? unknown command: $line")
        }
    }

    /** A remote key, down then up, as Android's input would deliver it to the window. */
    private fun press(code: Int) {
        require(code != KeyEvent.KEYCODE_UNKNOWN) { "unknown key" }
        val time = SystemClock.uptimeMillis()
        activity.dispatchKeyEvent(KeyEvent(time, time, KeyEvent.ACTION_DOWN, code, 0))
        settle()
        activity.dispatchKeyEvent(KeyEvent(time, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, code, 0))
    }

    /** Typed text goes to the focused field, one character a key event, as a remote's keyboard sends it. */
    private fun type(text: String) {
        val scene = ComposeHost.of(activity)!!.scene
        text.forEach { char ->
            val native = KeyEvent(SystemClock.uptimeMillis(), char.toString(), 0, 0)
            scene.sendKeyEvent(androidx.compose.ui.input.key.KeyEvent(Key.Unknown, KeyEventType.KeyDown, codePoint = char.code, nativeEvent = native))
            scene.sendKeyEvent(androidx.compose.ui.input.key.KeyEvent(Key.Unknown, KeyEventType.KeyUp, codePoint = char.code, nativeEvent = native))
        }
    }

    /** Answers the oldest open picker with the given files, or cancels it when there are none. */
    private fun answer(files: List<File>) {
        val picker = pickers.removeFirstOrNull() ?: return println("? no picker is open")
        if (files.isEmpty()) return shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null)
        val uris = files.map { file ->
            Uri.parse("content://standin.host.files/" + Uri.encode(file.name)).also { uri ->
                shadowOf(activity.contentResolver).registerInputStreamSupplier(uri) { FileInputStream(file) }
            }
        }
        val data = Intent().setData(uris.first())
        if (picker.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false)) {
            data.clipData = ClipData.newRawUri("files", uris.first()).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
        }
        data.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
        println("picker answered: ${uris.joinToString()}")
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, data)
    }

    /** The system's part for scheduled jobs: each pending job's service is created and started, and run to its end. */
    private fun runJobs() {
        val scheduler = activity.getSystemService(JobScheduler::class.java)
        for (job in scheduler.allPendingJobs) {
            println("job ${job.id}: ${job.service.className}")
            val service = Robolectric.buildService(Class.forName(job.service.className).asSubclass(JobService::class.java)).create().get()
            val params = ReflectionHelpers.callConstructor(JobParameters::class.java)
            ReflectionHelpers.setField(params, "jobId", job.id)
            service.onStartJob(params)
            val deadline = System.currentTimeMillis() + 60_000
            while (!shadowOf(service).isJobFinished && System.currentTimeMillis() < deadline) advance(250)
            println("job ${job.id} finished: ${shadowOf(service).isJobFinished}")
            service.onDestroy()
        }
    }

    /** Lets time pass on the device clock (main looper) and on the wall clock (network and worker threads). */
    private fun advance(ms: Long) {
        var left = ms
        while (left > 0) {
            val slice = minOf(left, 100)
            Thread.sleep(slice)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(slice))
            ComposeHost.of(activity)?.render()
            left -= slice
        }
    }

    /** Runs what is due on the main looper and lets the screen recompose, then reports what the app started. */
    private fun settle() {
        repeat(5) {
            shadowOf(Looper.getMainLooper()).idle()
            ComposeHost.of(activity)?.render()
            Thread.sleep(20)
        }
        while (true) {
            val started = shadowOf(activity).nextStartedActivityForResult ?: break
            val intent = started.intent
            if (started.requestCode >= 0) {
                pickers.addLast(started)
                println("picker open: ${intent.action} ${intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)?.joinToString().orEmpty()} (answer with: pick FILE or cancel)")
            } else {
                println("intent to another app: ${intent.action} ${intent.dataString.orEmpty()} package=${intent.`package` ?: intent.component?.packageName ?: "any"} ${intent.extras?.keySet()?.joinToString { "$it=${intent.extras?.get(it)}" }.orEmpty()}")
            }
        }
    }

    private fun snap(name: String) {
        val png = ComposeHost.of(activity)?.render() ?: return
        val file = File(out, "%03d-%s.png".format(step++, name.replace(Regex("[^A-Za-z0-9_-]+"), "_").take(40)))
        file.writeBytes(png)
        println("screen: $file")
    }
}
