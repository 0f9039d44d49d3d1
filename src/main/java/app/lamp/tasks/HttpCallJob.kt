/*
 * Builds the request and runs it synchronously on the activity's shared OkHttp client, blocking
 * the calling thread until the response arrives.
 */
package app.lamp.tasks

import kotlinx.coroutines.CoroutineScope
import okhttp3.Request
import okhttp3.Response
import ru.braratra.batlamp.MainActivity

class HttpCallJob(private val activity: MainActivity, private val requestBuilder: Request.Builder) {
    suspend fun CoroutineScope.execute(): Response =
        activity.httpClient.newCall(requestBuilder.build()).execute()
}
