// Stand-in for the device around the app: the remote's keys, the clock, the document pickers, other apps and the job scheduler.
package standin.host

import android.app.Activity
import android.app.ISearchManager
import android.app.Instrumentation
import android.app.SearchManager
import android.app.AlertDialog
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.graphics.Rect
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.Window
import androidx.activity.compose.ComposeHost
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.platform.InterceptPlatformTextInput
import androidx.compose.ui.platform.PlatformTextInputMethodRequest
import androidx.compose.ui.text.input.CommitTextCommand
import java.io.File
import java.lang.reflect.Proxy
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowActivity
import org.robolectric.shadows.ShadowInstrumentation
import org.robolectric.shadows.ShadowServiceManager
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.util.ReflectionHelpers

@OptIn(ExperimentalComposeUiApi::class)
class Device(private var controller: ActivityController<out Activity>) {
    /** The app's activity; [restart] puts a new one here. */
    val activity: Activity get() = controller.get()
    /** Pickers the app opened and nobody has answered yet. */
    val pickers = ArrayDeque<ShadowActivity.IntentForResult>()
    /** Intents the app sent to other apps, oldest first. */
    val intents = mutableListOf<Intent>()
    /** Intents Android refused; Robolectric still lists them as started. */
    private val refused = mutableListOf<Intent>()

    /** A remote key, down then up, as Android's input delivers it to the window. */
    fun press(code: Int) {
        require(code != KeyEvent.KEYCODE_UNKNOWN) { "unknown key" }
        val time = SystemClock.uptimeMillis()
        // An open platform dialog's window is on top and takes the keys (Back cancels it) before the app's content.
        val window: Window.Callback = dialog ?: activity
        window.dispatchKeyEvent(KeyEvent(time, time, KeyEvent.ACTION_DOWN, code, 0))
        settle()
        window.dispatchKeyEvent(KeyEvent(time, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, code, 0))
        settle()
    }

    /** The platform dialog the app has open, if any, and the one last printed. */
    val dialog: AlertDialog? get() = ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }
    private var shown: AlertDialog? = null

    /** Picks an item of the open dialog by its number (from 1) or its text, as a click on it would. */
    fun choose(item: String) {
        val open = dialog ?: return println("? no dialog is open")
        val items = shadowOf(open).items.orEmpty().map { it.toString() }
        val index = item.toIntOrNull()?.minus(1) ?: items.indexOf(item)
        if (index !in items.indices) return println("? no item $item in ${items.joinToString()}")
        println("dialog choice: ${items[index]}")
        shadowOf(open).clickOnItem(index)
        settle()
    }

    /** The text field that holds the input method, as Android's keyboard would see it. */
    private var input: PlatformTextInputMethodRequest? = null

    init {
        intercept()
        // Android refuses an intent that no installed activity takes, as Robolectric's checkActivities does (which refuses
        // before anything could print it). There is no browser: a link needs an installed app.
        ShadowInstrumentation.getInstrumentation().addMonitor(object : Instrumentation.ActivityMonitor() {
            override fun onStartActivity(intent: Intent): Instrumentation.ActivityResult? {
                if (activity.packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) return null
                refused += intent
                println("intent refused (no installed app takes it): ${describe(intent)}")
                throw ActivityNotFoundException("No Activity found to handle $intent")
            }
        })
        // The system's own apps: the documents UI takes the pickers, Settings its accessibility screen, the installer uninstalls.
        mapOf(
            "com.android.documentsui/.picker.PickActivity" to IntentFilter(Intent.ACTION_OPEN_DOCUMENT).apply { addDataType("*/*") },
            "com.android.documentsui/.picker.TreeActivity" to IntentFilter(Intent.ACTION_OPEN_DOCUMENT_TREE),
            "com.android.tv.settings/.MainSettings" to IntentFilter(Settings.ACTION_ACCESSIBILITY_SETTINGS),
            "com.android.packageinstaller/.UninstallerActivity" to IntentFilter(Intent.ACTION_DELETE).apply { addDataScheme("package") },
        ).forEach { (name, filter) ->
            val component = ComponentName.unflattenFromString(name)!!
            shadowOf(activity.packageManager).addActivityIfNotPresent(component)
            shadowOf(activity.packageManager).addIntentFilterForActivity(component, filter.apply { addCategory(Intent.CATEGORY_DEFAULT) })
        }
        // The search service names the installed activity that takes GLOBAL_SEARCH, as Android's Searchables does.
        ShadowServiceManager.addBinderService(Context.SEARCH_SERVICE, ISearchManager::class.java, Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ISearchManager::class.java)) { _, method, _ ->
            if (method.name != "getGlobalSearchActivity") null
            else activity.packageManager.queryIntentActivities(Intent(SearchManager.INTENT_ACTION_GLOBAL_SEARCH), PackageManager.MATCH_DEFAULT_ONLY).firstOrNull()?.activityInfo?.let { ComponentName(it.packageName, it.name) }
        } as ISearchManager)
    }

    /** The screen's content runs under an input-method interceptor, so typed text reaches the focused field as a keyboard's would. */
    private fun intercept() {
        ComposeHost.of(activity)?.let { host ->
            val app = host.content.value
            host.content.value = {
                InterceptPlatformTextInput({ request, session ->
                    input = request
                    try { session.startInputMethod(request) } finally { if (input === request) input = null }
                }) { app() }
            }
        }
    }

    /** Typed text, committed to the focused text field by the input method. */
    @OptIn(ExperimentalComposeUiApi::class)
    fun type(text: String) {
        val field = input ?: return println("? no text field has focus")
        field.onEditCommand(listOf(CommitTextCommand(text, 1)))
        settle()
    }

    /** A touch at x, y (pixels of the screen), pressed and released. */
    fun tap(x: Float, y: Float) {
        // An open platform dialog's window is on top and takes the touch, in its own coordinates where its gravity puts it
        // on the screen; a touch outside it cancels it.
        dialog?.let { open ->
            val decor = open.window!!.decorView
            val frame = Rect().also { Gravity.apply(open.window!!.attributes.gravity, decor.width, decor.height, activity.resources.displayMetrics.run { Rect(0, 0, widthPixels, heightPixels) }, it) }
            val time = SystemClock.uptimeMillis()
            listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach { open.dispatchTouchEvent(MotionEvent.obtain(time, SystemClock.uptimeMillis(), it, x - frame.left, y - frame.top, 0)) }
            return settle()
        }
        val scene = ComposeHost.of(activity)!!.scene
        scene.sendPointerEvent(PointerEventType.Press, Offset(x, y))
        scene.sendPointerEvent(PointerEventType.Release, Offset(x, y))
        settle()
    }

    /** Answers the oldest open picker with the files, or cancels it when there are none. */
    fun answer(files: List<File>) {
        val picker = pickers.removeFirstOrNull() ?: return println("? no picker is open")
        if (files.isEmpty()) return shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_CANCELED, null).also { settle() }
        val uris = files.map { Documents.uri(it, tree = picker.intent.action == Intent.ACTION_OPEN_DOCUMENT_TREE) }
        val data = Intent().setData(uris.first()).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION)
        if (picker.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false)) {
            data.clipData = ClipData.newRawUri("files", uris.first()).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
        }
        println("picker answered: ${uris.joinToString()}")
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, data)
        settle()
    }

    /** Installs another app: its launcher entries and its handler for https links, as a store would; Google TV's search app also takes GLOBAL_SEARCH. */
    fun install(pkg: String) {
        val packages = shadowOf(activity.packageManager)
        // Brave, like the Chromium it is built on, takes links and launches through its intent dispatcher.
        val component = ComponentName(pkg, if (pkg == "com.brave.browser") "com.google.android.apps.chrome.IntentDispatcher" else "$pkg.Main")
        // A package removed earlier is installed again, as on a device; Robolectric would keep it marked deleted.
        packages.deletedPackages.remove(pkg)
        packages.installPackage(PackageInfo().apply { packageName = pkg; applicationInfo = ApplicationInfo().apply { packageName = pkg } })
        packages.addActivityIfNotPresent(component)
        packages.addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addCategory(Intent.CATEGORY_BROWSABLE); addDataScheme("https") })
        packages.addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER); addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER) })
        if (pkg == "com.google.android.katniss") packages.addIntentFilterForActivity(component, IntentFilter(SearchManager.INTENT_ACTION_GLOBAL_SEARCH).apply { addCategory(Intent.CATEGORY_DEFAULT) })
    }

    /** Another app opens over this one: the activity is paused and stopped. */
    fun leave() { controller.pause().stop(); settle() }

    /** Back or Home in the other app brings this one back: restarted, started and resumed. */
    fun comeBack() { controller.restart().resume(); settle() }

    /** The app is closed (its activity destroyed) and launched again from the launcher. */
    fun restart() {
        controller.pause().stop().destroy()
        controller = Robolectric.buildActivity(activity.javaClass).setup()
        intercept(); settle()
    }

    /** The system's part for scheduled jobs: each pending job's service is created, started and run to its end. */
    fun runJobs() {
        for (job in activity.getSystemService(JobScheduler::class.java)!!.allPendingJobs) {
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
    fun advance(ms: Long) {
        var left = ms
        while (left > 0) {
            val slice = minOf(left, 100)
            Thread.sleep(slice)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(slice))
            ComposeHost.of(activity)?.render()
            left -= slice
        }
        settle()
    }

    /** Runs what is due on the main looper and lets the screen recompose, then notes what the app started. */
    fun settle() {
        repeat(5) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40))
            ComposeHost.of(activity)?.render()
            Thread.sleep(10)
        }
        shown?.takeUnless { it.isShowing }?.let { println("dialog closed: ${shadowOf(it).title}"); shown = null }
        dialog?.takeIf { it !== shown }?.let { open ->
            shown = open
            val items = shadowOf(open).items.orEmpty().mapIndexed { index, item -> "${index + 1}. $item" }
            println("dialog open: ${shadowOf(open).title} | ${items.joinToString(" | ")} (answer with: choose N, choose TEXT or back)")
        }
        // Robolectric hands the newest start first: they are taken in the order the app made them.
        generateSequence { shadowOf(activity).nextStartedActivityForResult }.toList().asReversed().forEach { started ->
            val intent = started.intent
            if (refused.removeIf { it === intent }) return@forEach
            if (started.requestCode >= 0) {
                pickers.addLast(started)
                println("picker open: ${intent.action} ${intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)?.joinToString().orEmpty()} (answer with: pick FILE or cancel)")
            } else {
                intents += intent
                println("intent to another app: ${describe(intent)}")
                // The package installer takes DELETE, and the uninstall is confirmed.
                if (intent.action == Intent.ACTION_DELETE) shadowOf(activity.packageManager).deletePackage(intent.data!!.schemeSpecificPart)
            }
        }
    }

    private fun describe(intent: Intent) = "${intent.action} ${intent.dataString.orEmpty()} package=${intent.`package` ?: intent.component?.packageName ?: "any"}" +
        intent.getStringExtra(SearchManager.QUERY)?.let { " query=$it" }.orEmpty()

    /** The screen as PNG. */
    fun render(): ByteArray = ComposeHost.of(activity)!!.render()
}
