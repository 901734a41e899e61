// Stand-in for Media3's MediaSession, MediaSessionService, SessionToken and MediaController: a controller
// binds in process to the app's own service named by the token and controls that session's player.
package androidx.media3.session

import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.media3.common.Player
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.SettableFuture
import java.util.WeakHashMap
import java.util.concurrent.Future

class SessionToken(context: Context, val componentName: ComponentName)

class MediaSession private constructor(val player: Player) {
    class Builder(context: Context, private val player: Player) {
        fun build() = MediaSession(player)
    }

    class ControllerInfo internal constructor(val packageName: String, val isTrusted: Boolean)

    fun release() {}
}

abstract class MediaSessionService : Service() {
    abstract fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession?

    override fun onBind(intent: Intent?): IBinder? = null

    /** What the system does when a controller binds: the service gets its context, then onCreate. */
    internal fun startInProcess(base: Context) {
        attachBaseContext(base)
        onCreate()
    }

    internal companion object {
        /** Services already running, per application, by class name. */
        val running = WeakHashMap<Context, MutableMap<String, MediaSessionService>>()
    }
}

class MediaController private constructor(private val player: Player) : Player by player {
    class Builder(private val context: Context, private val token: SessionToken) {
        fun buildAsync(): ListenableFuture<MediaController> {
            val future = SettableFuture.create<MediaController>()
            // Connects on the next turn of this looper, as a binder connection would.
            Handler(Looper.myLooper() ?: Looper.getMainLooper()).post {
                try {
                    future.set(connect())
                } catch (e: Exception) {
                    future.setException(e)
                }
            }
            return future
        }

        private fun connect(): MediaController {
            val app = context.applicationContext
            val name = token.componentName.className
            val service = MediaSessionService.running.getOrPut(app) { mutableMapOf() }.getOrPut(name) {
                (Class.forName(name).getDeclaredConstructor().newInstance() as MediaSessionService).also { it.startInProcess(app) }
            }
            // A controller is trusted when its package holds MEDIA_CONTENT_CONTROL, as the system's media controls do.
            val trusted = app.packageManager.checkPermission("android.permission.MEDIA_CONTENT_CONTROL", context.packageName) == PackageManager.PERMISSION_GRANTED
            val session = service.onGetSession(MediaSession.ControllerInfo(context.packageName, trusted))
                ?: throw SecurityException("Session rejected the controller")
            return MediaController(session.player)
        }
    }

    private val added = mutableListOf<Player.Listener>()

    override fun addListener(listener: Player.Listener) {
        added += listener
        player.addListener(listener)
    }

    override fun removeListener(listener: Player.Listener) {
        added -= listener
        player.removeListener(listener)
    }

    /** Disconnects: the session's player keeps playing, without this controller's listeners. */
    override fun release() {
        added.forEach(player::removeListener)
        added.clear()
    }

    companion object {
        @JvmStatic
        fun releaseFuture(controllerFuture: Future<out MediaController>) {
            if (!controllerFuture.cancel(false) && controllerFuture.isDone) {
                runCatching { controllerFuture.get().release() }
            }
        }
    }
}
