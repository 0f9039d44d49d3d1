/*
 * Hosts the lamp's web UI inside a WebView and routes the page's requests to either the lamp or
 * the app's assets. When a page finishes loading, a script is injected that sets the lamp's API
 * base from activity.currentIp. During loading, GET requests whose URL contains /api/ are replayed
 * against that IP through HttpCallJob, and the lamp's response is rebuilt for the WebView. URLs
 * containing /static/ are served from the app's www asset folder instead. activity.currentIp is
 * read again on every callback, so while it is null no API forwarding happens.
 */
package app.lamp.tasks

import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import kotlinx.coroutines.runBlocking
import okhttp3.Request
import org.json.JSONObject
import ru.braratra.batlamp.MainActivity
import java.io.ByteArrayInputStream
import java.io.IOException

class BatLampWebClient(private val activity: MainActivity) : WebViewClient() {
    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        Log.d("MainActivity", "Страница загружена: $url")
        // The IP is read once here so that the injected script and the log line both use the same
        // value.
        val currentIp = activity.currentIp
        if (currentIp != null) {
            // The script flags the page as running in the app and points window.androidApiBase at
            // the lamp. It calls androidSetDevice only if the page has defined it, so a page
            // without that hook still loads without error.
            val baseJs = """
                        (function() {
                            window.isAndroidApp = true;
                            window.androidApiBase = 'http://$currentIp/api';
                            console.log('Android API Base обновлен:', window.androidApiBase);
                            if (typeof window.androidSetDevice === 'function') {
                                window.androidSetDevice('$currentIp', 1);
                            }
                        })();
                    """.trimIndent()
            activity.webView.evaluateJavascript(baseJs, ScriptResultCallback(activity))
            Log.d("MainActivity", "Установлен IP адрес: $currentIp")
            // A UiActionRunnable is queued on the main looper to run 500 ms after the script has
            // been sent.
            Handler(Looper.getMainLooper()).postDelayed(UiActionRunnable(activity, 5), 500)
        } else {
            // With no known IP, only the app flag is set, and no API base is given to the page.
            activity.webView.evaluateJavascript("window.isAndroidApp = true;", null)
        }
    }

    override fun onReceivedError(
        view: WebView?,
        request: WebResourceRequest?,
        error: WebResourceError?
    ) {
        super.onReceivedError(view, request, error)
        Log.e(
            "MainActivity",
            "Ошибка загрузки: ${request?.url} - ${error?.description}"
        )
    }

    /**
     * Runs for every resource the WebView loads. Returning a response replaces the network load,
     * while returning null lets the WebView load the URL itself.
     */
    override fun shouldInterceptRequest(
        view: WebView?,
        request: WebResourceRequest?
    ): WebResourceResponse? {
        request?.url?.toString()?.let { url ->
            Log.d("MainActivity", "Запрос ресурса: $url")
            val method = request.method ?: "GET"
            // Only GET requests are forwarded, and only while an IP is known; other requests fall
            // through to the static-asset check below.
            if ((url.contains("/api/") || url.startsWith("file:///api/")) && activity.currentIp != null && method == "GET") {
                try {
                    val apiPath: String? = when {
                        url.contains("/api/") -> url.substring(url.indexOf("/api/"))
                        url.startsWith("file:///api/") -> url.removePrefix("file://")
                        else -> null
                    }
                    if (apiPath != null) {
                        val realApiUrl = "http://${activity.currentIp}$apiPath"
                        Log.d("MainActivity", "[WebView] Перенаправление GET API запроса: $url -> $realApiUrl")
                        val reqBuilder = Request.Builder()
                            .url(realApiUrl)
                        // Every page header except Host is copied; dropping Host lets OkHttp set
                        // it from realApiUrl, so the lamp sees its own address rather than the
                        // page's origin.
                        request.requestHeaders?.forEach { (k, v) ->
                            if (k.lowercase() != "host") reqBuilder.addHeader(k, v)
                        }
                        reqBuilder.method(method, null)
                        // runBlocking holds this WebView loader thread until the lamp replies,
                        // because the callback must return its response synchronously.
                        val okHttpResponse = runBlocking {
                            with(HttpCallJob(activity, reqBuilder)) { execute() }
                        }
                        // The whole body is read into memory, and a missing body becomes an empty
                        // array.
                        val responseBody = okHttpResponse.body?.bytes() ?: ByteArray(0)
                        var mimeType = okHttpResponse.header("Content-Type")
                        if (mimeType == null) {
                            // Если конечный endpoint подразумевает raw/текст, ставим text, иначе JSON
                            mimeType = when {
                                apiPath.contains("/config") -> "text/plain"
                                apiPath.contains("/presets") -> "text/plain"
                                apiPath.contains("/dawn") -> "text/plain"
                                else -> "application/json"
                            }
                        }
                        // The charset comes from Content-Type; without one, utf-8 is assumed.
                        val encoding = okHttpResponse.body?.contentType()?.charset()?.name() ?: "utf-8"
                        Log.d("MainActivity", "[WebView] API ответ: $realApiUrl -> код: ${okHttpResponse.code}, тип: $mimeType, размер: ${responseBody.size}")
                        // Headers are copied into a map, so a header name that appears more than
                        // once keeps only its last value.
                        val headers = mutableMapOf<String, String>()
                        for (i in 0 until okHttpResponse.headers.size) {
                            headers[okHttpResponse.headers.name(i)] = okHttpResponse.headers.value(i)
                        }
                        val inputStream = ByteArrayInputStream(responseBody)
                        // The lamp's status code and reason phrase are passed to the page
                        // unchanged.
                        return WebResourceResponse(
                            mimeType,
                            encoding,
                            okHttpResponse.code,
                            okHttpResponse.message,
                            headers,
                            inputStream
                        )
                    }
                } catch (e: Exception) {
                    Log.e("MainActivity", "[WebView] Ошибка перехвата API запроса $url: ${e.message}", e)
                    // Any failure becomes a 500 JSON body whose error text is the exception
                    // message, quoted as a JSON string.
                    return WebResourceResponse(
                        "application/json",
                        "utf-8",
                        500,
                        "Internal Server Error",
                        emptyMap(),
                        "{\"error\":${JSONObject.quote(e.message.toString())}}".byteInputStream()
                    )
                }
            }
            // Like the API path, the asset path is cut from the first /static/ onward.
            val resourcePath = when {
                url.contains("/static/") -> {
                    val startIndex = url.indexOf("/static/")
                    url.substring(startIndex)
                }

                url.startsWith("file:///static/") -> url.removePrefix("file://")
                else -> null
            }
            if (resourcePath != null) {
                try {
                    val cleanPath = "www$resourcePath"
                    Log.d(
                        "MainActivity",
                        "Загрузка из assets: $cleanPath (из запроса: $url)"
                    )
                    val inputStream = activity.assets.open(cleanPath)
                    // The MIME type is chosen only from the file extension, and unknown extensions
                    // fall back to text/plain.
                    val mimeType = when {
                        resourcePath.endsWith(".js") -> "application/javascript"
                        resourcePath.endsWith(".css") -> "text/css"
                        resourcePath.endsWith(".html") -> "text/html"
                        resourcePath.endsWith(".json") -> "application/json"
                        resourcePath.endsWith(".png") -> "image/png"
                        resourcePath.endsWith(".jpg") || resourcePath.endsWith(
                            ".jpeg"
                        ) -> "image/jpeg"

                        resourcePath.endsWith(".svg") -> "image/svg+xml"
                        resourcePath.endsWith(".ico") -> "image/x-icon"
                        else -> "text/plain"
                    }
                    Log.d(
                        "MainActivity",
                        "Успешно загружен: $cleanPath (MIME: $mimeType)"
                    )
                    return WebResourceResponse(mimeType, "utf-8", inputStream)
                } catch (e: IOException) {
                    Log.e(
                        "MainActivity",
                        "Ошибка загрузки ресурса $url (путь: $resourcePath): ${e.message}",
                        e
                    )
                    // If the asset is missing, null hands the original URL back to the WebView to
                    // load on its own.
                    return null
                }
            }
            return super.shouldInterceptRequest(view, request)
        }
        // A request that has no URL is not intercepted.
        return null
    }
}
