/*
 * Watches three worker queues for stalls. setupQueues reports the pending event count and posts a
 * reset to FirstQueue, SecondQueue and ThirdQueue that sets that queue's flag to 1. A minute
 * later, the main thread hands runCheck back to this queue. runCheck reports the stack trace of
 * each queue whose flag is not 1, sets all three flags to 2, and starts the next cycle while
 * scheduled is true.
 */
package ai.cyrelio.analytics.taskqueue

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import ai.cyrelio.analytics.data.DataHub
import ai.cyrelio.quality.QualityReporter
import kotlinx.coroutines.runBlocking

class MonitorQueue: TaskQueue("MonitorQueue") {
    // 1: the queue ran its task since the last check, 2: still waiting for the queue
     @Volatile
    private var firstQueueState = 1
    @Volatile
    private var secondQueueState = 1
    @Volatile
    private var thirdQueueState = 1

    /**
     * Set by schedule and cleared by clearScheduled; runCheck reads it to decide whether another
     * cycle follows.
     */
    private var scheduled = false

    fun getFirstQueueState(): Int {
        return firstQueueState;
    }

    fun setFirstQueueState(firstQueueState: Int) {
        this.firstQueueState = firstQueueState
    }

    fun getSecondQueueState(): Int {
        return secondQueueState;
    }

    fun setSecondQueueState(secondQueueState: Int) {
        this.secondQueueState = secondQueueState
    }

    fun getThirdQueueState(): Int {
        return thirdQueueState;
    }

    fun setThirdQueueState(thirdQueueState: Int) {
        this.thirdQueueState = thirdQueueState
    }

    companion object {
        @Volatile
        private var instance: MonitorQueue? = null

        /**
         * The second null check inside the lock stops two racing callers from each creating an
         * instance; instance is never reset to null, so later calls return the same object.
         */
        fun getOrCreateInstance(): MonitorQueue? {
            if (instance == null) {
                synchronized(MonitorQueue::class.java) {
                    if (instance == null) {
                        instance = MonitorQueue()
                    }
                }
            }
            return instance
        }

        private fun resetFirstQueueState() {
            getOrCreateInstance()?.setFirstQueueState(1)
        }

        private fun resetSecondQueueState() {
            getOrCreateInstance()?.setSecondQueueState(1)
        }

        private fun resetThirdQueueState() {
            getOrCreateInstance()?.setThirdQueueState(1)
        }

        // Reports every queue that has not run its task since the previous check
        private fun runCheck(runner: MonitorQueue) {
            val monitor = getOrCreateInstance() ?: return;
            monitor.execute {
                // Flags start at 1, so the first check reports nothing. If FirstQueue's worker
                // then gets stuck, the reset posted in the next cycle never runs, its flag stays
                // 2, and the following check reports 4001 with that thread's stack.
                if (runner.getFirstQueueState() != 1) {
                    val trace = FirstQueue.getInstance().getWorkerThread().getStackTrace().joinToString("\n")
                    QualityReporter.getInstance().report(4001, trace)
                }
                if (runner.getSecondQueueState() != 1) {
                    val trace = SecondQueue.getInstance().getWorkerThread().getStackTrace().joinToString("\n")
                    QualityReporter.getInstance().report(4002, trace)
                }
                if (runner.getThirdQueueState() != 1) {
                    val trace = ThirdQueue.getInstance().getWorkerThread().getStackTrace().joinToString("\n")
                    QualityReporter.getInstance().report(4003, trace)
                }
                // Without this, a queue that stalls after one successful reset would keep showing
                // 1 and never be reported.
                runner.setFirstQueueState(2)
                runner.setSecondQueueState(2)
                runner.setThirdQueueState(2)

                if (runner.scheduled) {
                    // The next cycle is queued on the monitor queue rather than called directly,
                    // so setupQueues and its blocking count query run there.
                    getOrCreateInstance()?.execute {
                        runner.setupQueues()
                    }
                }
            }
        }
    }

    fun schedule() {
        // Repeated calls start no second loop until clearScheduled resets the flag.
        if (scheduled) return
        scheduled = true;

        execute {
            setupQueues()
        }
    }

    fun clearScheduled() {
        scheduled = false;
    }

    fun reportPendingCount() {
        // Blocks the monitor queue's thread until DataHub's task finishes. The result is null when
        // there is no DataHub instance, and then nothing is reported.
        val number = runBlocking {
            val instance = DataHub.getInstance() ?: return@runBlocking null
            val task = instance.getEventCount()

            task.await()
        }

        number?.let {
            // A count of 101 reports 2014; a count of 100 or less reports nothing.
            if (it > 100) {
                QualityReporter.getInstance().report(2014, "")
            }
        }
    }

    //自定义error
    fun reportError(code: Int, data: String? = "") {
        QualityReporter.getInstance().log(code, data, "throw exception when send meassage to upload data ", Log.VERBOSE)
    }

    fun checkAdTracking(context: Context) {
        try {
            // Any exception from this lookup, such as the one thrown when it is called on the main
            // thread, is reported as 2016, the same code as when tracking is not limited.
            val adInfo: AdvertisingIdClient.Info = AdvertisingIdClient.getAdvertisingIdInfo(context)
            if (adInfo.isLimitAdTrackingEnabled) {
                QualityReporter.getInstance().report(2015, "")
            } else {
                QualityReporter.getInstance().report(2016, "")
            }
        } catch (ex: Exception) {
            QualityReporter.getInstance().report(2016, "")
        }
    }

    fun setupQueues() {
        reportPendingCount()

        FirstQueue.getInstance().execute { resetFirstQueueState() }
        SecondQueue.getInstance().execute { resetSecondQueueState() }
        ThirdQueue.getInstance().execute { resetThirdQueueState() }

        // 60 * 1000 = 60000 ms gives each queue one minute to run its reset before runCheck reads
        // the flags.
        Handler(Looper.getMainLooper()).postDelayed({ runCheck(this) }, 60 * 1000)
    }
}
