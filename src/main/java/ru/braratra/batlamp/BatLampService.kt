package ru.braratra.batlamp

import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Dispatcher
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.scalars.ScalarsConverterFactory
import app.lamp.tasks.DeviceCheck
import app.lamp.tasks.DeviceProbe
import app.lamp.tasks.PowerStateFetch
import app.lamp.tasks.SubnetScan
import app.lamp.tasks.VersionFetch

// Основной сервис для взаимодействия с API BatLamp с поддержкой корутин
class BatLampService {
    // Настройка диспетчера для ограничения одновременных запросов
    private val dispatcher = Dispatcher(Executors.newFixedThreadPool(5)).apply {
        // No more than 10 requests run at once, and at most 5 of them go to one device.
        maxRequests = 10  // Максимальное количество одновременных запросов
        maxRequestsPerHost = 5  // Максимальное количество запросов к одному хосту
    }

    // Базовый OkHttp клиент с ограничениями
    private val okHttpClient = OkHttpClient.Builder()
        .connectTimeout(2, TimeUnit.SECONDS)
        .readTimeout(2, TimeUnit.SECONDS)
        .dispatcher(dispatcher)
        .build()

    private val retrofit = Retrofit.Builder()
        .baseUrl("http://localhost/")
        .client(okHttpClient)
        .addConverterFactory(ScalarsConverterFactory.create())
        .build()

    @JvmField
    val api: BatLampApi = retrofit.create(BatLampApi::class.java)

    // Отдельный клиент для quick-сканирования с минимальными таймаутами и выделенным диспетчером
    private val scanDispatcher =
        Dispatcher(Executors.newFixedThreadPool(30)).apply {
            // Both limits are 50, so a subnet scan can have one request in flight for each
            // address, with no per-host queueing.
            maxRequests = 50
            maxRequestsPerHost = 50
        }

    /**
     * The 1.5 s timeouts make unreachable addresses fail fast, so a 254-address scan does not
     * stall on dead hosts.
     */
    private val quickClient = OkHttpClient.Builder()
        .connectTimeout(1500, TimeUnit.MILLISECONDS)
        .readTimeout(1500, TimeUnit.MILLISECONDS)
        .dispatcher(scanDispatcher)
        .build()

    private val quickRetrofit = Retrofit.Builder()
        .baseUrl("http://localhost/")
        .client(quickClient)
        .addConverterFactory(ScalarsConverterFactory.create())
        .build()

    /**
     * This API is for scan probes, which use the separate 30-thread pool and do not queue behind
     * normal requests on api.
     */
    @JvmField
    val quickApi: BatLampApi = quickRetrofit.create(BatLampApi::class.java)

    /**
     * Проверяет доступность устройства по IP-адресу
     */
    suspend fun checkDevice(ip: String): Boolean =
        withContext(Dispatchers.IO) {
            // The task gets this service so it can use either api or quickApi.
            DeviceCheck(ip, this@BatLampService).check()
        }

    /**
     * Получает версию прошивки устройства
     */
    suspend fun getFirmwareVersion(ip: String): String =
        withContext(Dispatchers.IO) {
            VersionFetch(ip, this@BatLampService).fetch()
        }

    // проверка и обработка состояния лампочки
    suspend fun getLampPowerState(ip: String): Boolean =
        withContext(Dispatchers.IO) {
            PowerStateFetch(ip, this@BatLampService).fetch()
        }

    // Лёгкий ping-like запрос для сканирования сети
    suspend fun quickCheckDevice(ip: String): Boolean =
        withContext(Dispatchers.IO) {
            DeviceProbe(ip, this@BatLampService)
        }

    /**
     * Сканирует сеть на наличие устройств BatLamp
     * @param subnet - подсеть для сканирования (например "192.168.1")
     * @param maxConcurrent - максимальное количество одновременных проверок
     * @return список найденных IP-адресов с BatLamp устройствами
     */
    suspend fun scanNetwork(
        subnet: String,
        maxConcurrent: Int = 20,
    ): List<String> =
        withContext(Dispatchers.IO) {
            // The maxConcurrent default of 20 is passed straight through and is below the scan
            // dispatcher's limit of 50.
            SubnetScan(subnet, maxConcurrent, this@BatLampService)
        }
}
