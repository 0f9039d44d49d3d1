/*
 * Fetches config text from a URL the caller supplies, using the service's quickApi, and returns
 * the raw Retrofit response.
 */
package app.lamp.tasks

import ru.braratra.batlamp.BatLampService
import retrofit2.Response

class ConfigFetch(
    private val url: String,
    private val service: BatLampService
) {
    suspend fun fetch(): Response<String> {
        return service.quickApi.getConfig(url)
    }
}
