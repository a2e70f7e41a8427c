package ai.cyrelio

import ai.cyrelio.ad.api.AdEventTracker
import ai.cyrelio.analytics.DTAnalytics
import ai.cyrelio.analytics.config.SdkConfig
import ai.cyrelio.analytics.core.CyreLioManager
import ai.cyrelio.analytics.core.EventDataStore
import ai.cyrelio.analytics.core.EventTimerManager
import ai.cyrelio.analytics.data.DataHub
import ai.cyrelio.analytics.taskqueue.FirstQueue
import ai.cyrelio.analytics.taskqueue.SecondQueue
import ai.cyrelio.analytics.taskqueue.TaskQueue
import ai.cyrelio.analytics.taskqueue.ThirdQueue
import ai.cyrelio.analytics.utils.DataStoreUtil
import ai.cyrelio.analytics.utils.EventHub
import ai.cyrelio.analytics.utils.NetworkUtil
import ai.cyrelio.analytics.utils.ServerTimeSync
import android.app.Application
import android.os.Looper
import android.provider.Settings
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Starts the SDK as an app does, in a test's own Robolectric application, and stands for a new
 * process: the SDK's singletons forget all but what the app's storage holds.
 */
object TestSdk {

    fun start(
        appId: String = "test-app",
        serverUrl: String? = null,
        androidId: String = "android-1",
        adInfo: AdvertisingIdClient.Info? = null,
    ): Application {
        val app = RuntimeEnvironment.getApplication()
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, androidId)
        restart()
        AdvertisingIdClient.setAdvertisingIdInfoForTest(adInfo)
        DTAnalytics.init(app, SdkConfig().apply {
            this.appId = appId
            this.serverUrl = serverUrl
        })
        drain()
        return app
    }

    // Forgets the in-memory state of the SDK, as a new process would have it
    fun restart() {
        drain()
        setStatic(DTAnalytics::class.java, "initSuccess", false)
        setStatic(DataHub::class.java, "instance", null)
        setStatic(EventHub::class.java, "instance", null)
        setStatic(NetworkUtil::class.java, "instance", null)
        setStatic(DataStoreUtil::class.java, "propertyStore", null)
        setStatic(AdEventTracker::class.java, "instance", null)
        renew(CyreLioManager.instance)
        renew(ServerTimeSync.getInstance())
        renew(EventTimerManager.get())
    }

    // Waits until the queues (the SDK's three unless given) have run what was handed to them, and
    // what that hands on, main looper included
    fun drain(vararg queues: TaskQueue = arrayOf(FirstQueue, SecondQueue, ThirdQueue)) {
        repeat(3) {
            for (queue in queues) {
                val latch = CountDownLatch(1)
                queue.execute { latch.countDown() }
                assertTrue("${queue.javaClass.simpleName} is still busy", latch.await(10, TimeUnit.SECONDS))
            }
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    // Waits for the server time sync to end, and then for the flush that it hands to ThirdQueue
    fun awaitServerTime() {
        val sync = ServerTimeSync.getInstance()
        val syncing = ServerTimeSync::class.java.getDeclaredField("syncing").apply { isAccessible = true }.get(sync) as AtomicBoolean
        while (sync.getServerTime() == ServerTimeSync.NO_TIME || syncing.get()) Thread.sleep(20)
        drain()
    }

    // The stored events' bodies, as the uploader would read them
    fun storedEvents(): List<JSONObject> {
        drain()
        return runBlocking { DataHub.instance!!.readEvents().await() }.map { JSONObject(it.second).getJSONObject("body") }
    }

    fun storedEvent(name: String): JSONObject = storedEvents().last { it.getString("#event_name") == name }

    fun flush() {
        EventDataStore.instance!!.flush()
        drain()
    }

    private fun setStatic(type: Class<*>, name: String, value: Any?) {
        type.getDeclaredField(name).apply { isAccessible = true }.set(null, value)
    }

    private fun renew(target: Any) {
        val fresh = target.javaClass.getDeclaredConstructor().apply { isAccessible = true }.newInstance()
        for (field in target.javaClass.declaredFields) {
            if (java.lang.reflect.Modifier.isStatic(field.modifiers)) continue
            field.isAccessible = true
            field.set(target, field.get(fresh))
        }
    }
}

/**
 * An HTTP server on 127.0.0.1 that keeps each request body and answers with [respond], which is
 * given the body too.
 */
class TestServer(private val respond: (HttpExchange, String) -> Unit = { exchange, _ -> exchange.sendResponseHeaders(200, -1) }) : AutoCloseable {
    val bodies = CopyOnWriteArrayList<String>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            val body = exchange.requestBody.readBytes().decodeToString()
            bodies.add(body)
            respond(exchange, body)
            exchange.close()
        }
        start()
    }
    val url = "http://127.0.0.1:${server.address.port}/"

    override fun close() = server.stop(0)
}
