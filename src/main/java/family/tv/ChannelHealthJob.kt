/*
 * Probes channel stream URLs in the background and stores a health record for each. schedule
 * registers or cancels periodic job 101, which runs on unmetered networks while charging.
 * onStartJob runs the checks on a single-thread executor, and the finally block always calls
 * jobFinished. onStopJob and onDestroy set the stopped flag, which the loop reads before each
 * channel. checkStream rejects unsafe targets, reads a playlist prefix through readBody and
 * classifies it.
 */
package family.tv

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.URL
import java.time.Instant
import java.util.concurrent.Executors

class ChannelHealthJob : JobService() {
    /**
     * Volatile because the job callbacks write it on one thread and the executor thread reads it.
     */
    @Volatile private var stopped = false
    private val executor = Executors.newSingleThreadExecutor()

    override fun onStartJob(params: JobParameters): Boolean {
        // Reset so that a stop from an earlier run does not end this one.
        stopped = false
        executor.execute {
            try {
                val store = Store(this)
                // Each pass checks only the 12 least recently checked channels.
                val catalog = Catalog.load(this)
                    .sortedBy { Catalog.health(store.prefs, it.id).checkedAt }
                    .take(12)
                for (channel in catalog) {
                    if (stopped) break
                    val previous = Catalog.health(store.prefs, channel.id)
                    // Any failure, such as a rejected URL, DNS error or timeout, keeps the
                    // previous playlist type and clears the HTTP status.
                    val result = runCatching { checkStream(channel.url, previous) }.getOrElse {
                        previous.copy(httpStatus = null, checkedAt = Instant.now().toString(), error = "Network check inconclusive")
                    }
                    store.health(channel.id, result)
                    // A 750 ms pause between probes, so twelve channels add about 9 seconds of
                    // sleep to a pass.
                    Thread.sleep(750)
                }
            } finally {
                // This runs even if loading the catalog throws; passing false means the finished
                // run is not retried.
                jobFinished(params, false)
            }
        }
        // True tells the scheduler that work continues on another thread until jobFinished.
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean {
        stopped = true
        // True asks the scheduler to run the job again later.
        return true
    }

    override fun onDestroy() {
        stopped = true
        executor.shutdownNow()
        super.onDestroy()
    }

    /**
     * Availability-only probe: fetches at most a 64 KB playlist prefix and never
     * downloads, stores, proxies, decodes, transcodes, or re-streams media bytes.
     */
    private fun checkStream(url: String, previous: Health): Health {
        val target = URL(url)
        // A failed require throws, and the caller's runCatching turns that into an inconclusive
        // result.
        require(target.protocol == "https" && target.userInfo == null && target.query == null && (target.port == -1 || target.port == 443))
        for (address in InetAddress.getAllByName(target.host)) {
            // Every resolved address must be public, so a single private address rejects the whole
            // host.
            require(!address.isLoopbackAddress && !address.isLinkLocalAddress && !address.isSiteLocalAddress && !address.isAnyLocalAddress && !address.isMulticastAddress)
        }
        val connection = target.openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 8_000
            connection.readTimeout = 8_000
            // Redirects are not followed, so a 3xx response is stored as an HTTP error and no
            // other host is contacted.
            connection.instanceFollowRedirects = false
            connection.setRequestProperty("User-Agent", "FamilyTV/0.1 personal availability check")
            val code = connection.responseCode
            val body = if (code in 200..299) readBody(connection) else ""
            val type = when {
                !body.trimStart().startsWith("#EXTM3U") -> "UNKNOWN"
                // Matches a key tag with any method except NONE; for example, METHOD=AES-128
                // matches, but METHOD=NONE does not.
                Regex("#EXT-X-(SESSION-)?KEY:.*METHOD=(?!NONE)").containsMatchIn(body) -> "ENCRYPTED_NOT_TESTED"
                body.contains("#EXT-X-STREAM-INF") -> "HLS_MASTER"
                body.contains("#EXT-X-TARGETDURATION") -> "HLS_MEDIA"
                else -> "M3U"
            }
            return previous.copy(
                httpStatus = code,
                format = type,
                checkedAt = Instant.now().toString(),
                error = if (code in 200..299) "" else "HTTP $code; network only",
            )
        } finally {
            connection.disconnect()
        }
    }

    /**
     * One read call may return fewer characters than the 64K buffer holds, and the limit counts
     * characters, not bytes.
     */
    private fun readBody(connection: HttpURLConnection): String =
        connection.inputStream.bufferedReader(Charsets.UTF_8).use { reader ->
            CharArray(64 * 1024)
                .let { buffer -> val n = reader.read(buffer); if (n > 0) String(buffer, 0, n) else "" }
        }

    companion object {
        fun schedule(context: Context, enabled: Boolean) {
            val scheduler = context.getSystemService(JobScheduler::class.java)!!
            // Because the ID is fixed, a new schedule replaces the earlier job; the period is 6
            // hours with a 30-minute exponential backoff.
            if (!enabled) scheduler.cancel(101) else scheduler.schedule(
                JobInfo.Builder(101, ComponentName(context, ChannelHealthJob::class.java))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED)
                    .setRequiresCharging(true)
                    .setPeriodic(6 * 60 * 60_000L)
                    .setBackoffCriteria(30 * 60_000L, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
                    .build()
            )
        }
    }
}
