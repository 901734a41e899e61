// Start host: the Android device for a run of the app here. Launches MainActivity on Robolectric, drives it from a remote
// script, writes a PNG of the screen after each step, prints the log, the intents to other apps and the pickers, runs jobs.
package standin.host

import android.view.KeyEvent
import family.tv.MainActivity
import family.tv.Store
import java.io.File
import org.junit.Assume.assumeTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog

/**
 * `mvn -B test -Dtest=StartHost -Dscript=path [-Dout=target/start]` runs the script at path, one command a line:
 * `up` `down` `left` `right` `center` `back` [n times], `key NAME` (an Android KEYCODE_ name: CHANNEL_UP, MEDIA_PLAY_PAUSE,
 * BOOKMARK, ...), `text words` (`{jellyfin}` is the Jellyfin stand-in's address, `{bridge}` the video bridge's pairing code), `tap x y` (a touch, in screen pixels), `wait ms`, `shot name`, `pick file...` / `cancel` (answer the open picker),
 * `pref key value` (a setting, as adb would write it; `{now}` is the current instant), `jobs` (run the scheduled jobs now),
 * `install package` (another app, with its launcher and https handler; `com.google.android.katniss` is also the global search),
 * `leave` / `return` (another app opens over this one, then Back returns: pause and stop, then restart and resume),
 * `restart` (the app closed and launched again), `choose N` / `choose text` (an item of the open
 * platform dialog; `back` cancels it), `brave-video` (Brave's video page and events for the app's unmute service). `#` starts a comment.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
class StartHost {
    private lateinit var device: Device
    private lateinit var out: File
    private var step = 0

    @Test
    fun run() {
        val script = System.getProperty("script")?.let(::File)
        assumeTrue("no -Dscript given", script != null)
        out = File(System.getProperty("out") ?: "target/start").apply { mkdirs() }
        ShadowLog.stream = System.out
        Servers.start()
        // A TV device: Robolectric's UiModeManager reports a normal one unless told.
        org.robolectric.Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getSystemService(android.app.UiModeManager::class.java)).setCurrentModeType(android.content.res.Configuration.UI_MODE_TYPE_TELEVISION)
        device = Device(Robolectric.buildActivity(MainActivity::class.java).setup())
        device.settle(); snap("start")
        script!!.readLines().map { it.substringBefore('#').trim() }.filter { it.isNotEmpty() }.forEach { line ->
            println("> $line")
            perform(line)
            device.settle(); snap(line)
        }
    }

    private fun perform(line: String) {
        val word = line.substringBefore(' ').lowercase()
        val rest = line.substringAfter(' ', "").trim()
        when (word) {
            "up", "down", "left", "right", "center", "back", "enter" ->
                repeat(rest.toIntOrNull() ?: 1) { device.press(KeyEvent.keyCodeFromString("KEYCODE_" + (if (word == "center") "DPAD_CENTER" else if (word in listOf("back", "enter")) word else "DPAD_$word").uppercase())) }
            "key" -> device.press(KeyEvent.keyCodeFromString("KEYCODE_" + rest.uppercase().removePrefix("KEYCODE_")))
            "text" -> device.type(rest.replace("{jellyfin}", Servers.jellyfin.orEmpty()).replace("{bridge}", standin.bridge.Bridge.code))
            "wait" -> device.advance(rest.toLong())
            "shot" -> snap(rest.ifEmpty { "shot" })
            "pick" -> device.answer(rest.split(' ').filter { it.isNotBlank() }.map(::File))
            "cancel" -> device.answer(emptyList())
            "choose" -> device.choose(rest)
            "brave-video" -> braveVideo(device)
            "pref" -> Store(device.activity).prefs.edit().putString(rest.substringBefore(' '), rest.substringAfter(' ', "").replace("{now}", java.time.Instant.now().toString())).commit()
            "jobs" -> device.runJobs()
            "install" -> device.install(rest)
            "tap" -> device.tap(rest.substringBefore(' ').toFloat(), rest.substringAfter(' ').toFloat())
            "leave" -> device.leave()
            "return" -> device.comeBack()
            "restart" -> device.restart()
            else -> println("? unknown command: $line")
        }
    }

    private fun snap(name: String) {
        val png = device.render()
        val file = File(out, "%03d-%s.png".format(step++, name.replace(Regex("[^A-Za-z0-9_-]+"), "_").take(40)))
        file.writeBytes(png)
        println("screen: $file")
    }
}
