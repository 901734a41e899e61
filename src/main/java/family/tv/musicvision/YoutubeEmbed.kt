/*
 * Shows a YouTube video in a Compose layout by hosting an Android WebView. The id is checked and
 * turned into an embed URL through YoutubeDataApi. The factory builds and loads the view once, and
 * later recompositions reload it only when that URL changes.
 */
package family.tv.musicvision

import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView

/**
 * WebView-based YouTube embed. Renders nothing when [videoId] is not a valid
 * embed id.
 *
 * The webViewClient keeps navigation on YouTube hosts.
 */
@Composable
fun YoutubeEmbed(
    videoId: String,
    modifier: Modifier = Modifier,
) {
    if (!YoutubeDataApi.isEmbedId(videoId)) return
    val url = YoutubeDataApi.embedUrl(videoId)

    AndroidView(
        modifier = modifier,
        factory = { ctx ->
            WebView(ctx).apply {
                settings.javaScriptEnabled = true
                settings.mediaPlaybackRequiresUserGesture = true
                webViewClient = object : WebViewClient() {
                    override fun shouldOverrideUrlLoading(
                        view: WebView,
                        request: WebResourceRequest,
                    ): Boolean {
                        val host = request.url.host.orEmpty()
                        // Allow www.youtube.com, www.youtube-nocookie.com and youtube.com subdomains; block the rest.
                        val ok = host == "www.youtube.com" ||
                            host == "www.youtube-nocookie.com" ||
                            host.endsWith(".youtube.com")
                        // Returning true cancels the load, so other hosts, a missing host and bare
                        // youtube.com are refused, while m.youtube.com passes the suffix check.
                        return !ok
                    }
                }
                // The tag records the loaded URL so the update block skips reloading when the id
                // is unchanged.
                tag = url
                loadUrl(url)
            }
        },
        update = { view ->
            if (view.tag != url) {
                view.tag = url
                view.loadUrl(url)
            }
        },
    )
}
