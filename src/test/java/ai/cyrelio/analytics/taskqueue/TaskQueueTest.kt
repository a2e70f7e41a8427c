/*
 * Robolectric tests covering the task queues: ordering and thread use, the result helpers, delayed
 * posting on the main looper's clock, and MonitorQueue's watchdog reports. Time is advanced by
 * idling the shadowed main looper, and `drain` from TestSdk is called after queuing work and
 * before asserting on it. Reports are checked through ShadowLog, by the leading code of each
 * message under QualityReporter's tag.
 */
package ai.cyrelio.analytics.taskqueue

import ai.cyrelio.TestSdk
import ai.cyrelio.TestSdk.drain
import ai.cyrelio.analytics.data.DataHub
import ai.cyrelio.analytics.taskqueue.thread.postDelayed
import ai.cyrelio.analytics.taskqueue.thread.postToMainDelayed
import ai.cyrelio.quality.QualityReporter
import android.os.Looper
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.time.Duration
import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class TaskQueueTest {

    /**
     * Keeps the text before the first space of each message, so "4001 stalled" gives "4001"; a
     * message without a space is kept whole.
     */
    private fun reportedCodes() = ShadowLog.getLogsForTag(QualityReporter.TAG).map { it.msg.substringBefore(' ') }

    @Test
    fun tasksAndCoroutinesRunInOrderOnTheQueuesThread() {
        val queue = TaskQueue("ordered")
        val seen = Collections.synchronizedList(mutableListOf<String>())
        // Each entry records the running thread's name, which is expected to equal the queue's
        // name.
        repeat(20) { i -> queue.execute { seen.add("$i ${Thread.currentThread().name}") } }
        queue.launch { seen.add("coroutine ${Thread.currentThread().name}") }
        drain(queue)
        assertEquals((0 until 20).map { "$it ordered" } + "coroutine ordered", seen)
    }

    @Test
    fun taskHelpersGiveResultsInOrder() = runBlocking {
        val queue = TaskQueue("helpers")
        assertEquals(1, queue.asyncTask { 1 }.await())
        assertTrue(queue.asyncResult<Int> { error("failed") }.await().isFailure)
        assertEquals("a b", queue.withResult { "a" }.chain { "$it b" }.await())
        var launched = false
        queue.launchTask { launched = true }.join()
        assertTrue(launched)
        assertEquals(Result.success(5), queue.awaitTask { 5 })
        // A 50 ms timeout against a 1000 ms sleep is expected to yield a failed Result holding an
        // InterruptedException rather than to throw.
        assertTrue(queue.awaitTask(50L) { Thread.sleep(1000) }.exceptionOrNull() is InterruptedException)
    }

    @Test
    fun androidExecutorRunsDelayedTasksOnTheClock() {
        val ran = CountDownLatch(2)
        postDelayed(1000) { ran.countDown() }
        postToMainDelayed(1000) { ran.countDown() }
        // At 999 ms of looper time neither task is due; the 200 ms real wait confirms that neither
        // ran early.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999))
        assertFalse(ran.await(200, TimeUnit.MILLISECONDS))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
        assertTrue(ran.await(5, TimeUnit.SECONDS))
    }

    @Test
    fun theWatchdogReportsAStalledQueue() {
        val monitor = MonitorQueue.getOrCreateInstance()!!
        val stall = CountDownLatch(1)
        // Blocks FirstQueue until the latch is released, after the checks, so its thread can
        // finish.
        FirstQueue.getInstance().execute { stall.await() }
        // Clearing first leaves only the fresh cycle started by schedule.
        monitor.clearScheduled()
        monitor.schedule()
        repeat(2) {
            // The cycle's reset tasks have run on the queues that are not stalled before its check
            // comes due
            drain(monitor, SecondQueue, ThirdQueue)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1))
            drain(monitor)
        }
        stall.countDown()
        assertTrue(reportedCodes().contains("4001"))
        assertFalse(reportedCodes().contains("4002") || reportedCodes().contains("4003"))
    }

    @Test
    fun theWatchdogReportsABacklogAndAdTracking() {
        TestSdk.restart()
        val dataHub = DataHub.getInstance(RuntimeEnvironment.getApplication())
        // Each insert is awaited, so all 101 events are stored before the watchdog runs.
        runBlocking { repeat(101) { dataHub.insertEvent("{}").await() } }
        val monitor = MonitorQueue.getOrCreateInstance()!!
        monitor.clearScheduled()
        monitor.schedule()
        drain(monitor)
        assertEquals(listOf("2014"), reportedCodes())

        val context = RuntimeEnvironment.getApplication()
        // With no info set, the client throws IOException, which is expected to report 2016; the
        // limited-tracking info then gives 2015.
        monitor.checkAdTracking(context)
        AdvertisingIdClient.setAdvertisingIdInfoForTest(AdvertisingIdClient.Info("gaid-1", true))
        monitor.checkAdTracking(context)
        // Clears the info so later tests again see the client throw.
        AdvertisingIdClient.setAdvertisingIdInfoForTest(null)
        assertEquals(listOf("2014", "2016", "2015"), reportedCodes())
    }
}
