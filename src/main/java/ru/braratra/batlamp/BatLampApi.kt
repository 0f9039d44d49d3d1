/*
 * Declares suspend GET calls that return string bodies inside Retrofit responses.
 */
package ru.braratra.batlamp

import retrofit2.Response
import retrofit2.http.GET
import retrofit2.http.Url

// API интерфейс устройства BatLamp
interface BatLampApi {
    @GET
    suspend fun getVersion(@Url url: String): Response<String>

    @GET
    suspend fun getConfig(@Url url: String): Response<String>
}
