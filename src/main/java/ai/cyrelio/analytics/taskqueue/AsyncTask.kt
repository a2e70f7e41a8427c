/*
 * Pairs a Deferred with its TaskQueue so that chain can start each next step on that same queue,
 * fed by the previous result.
 */
package ai.cyrelio.analytics.taskqueue

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async

class AsyncTask<T>(
    val deferred: Deferred<T>,
    val queue: TaskQueue
) {
    fun <O> chain(block: suspend CoroutineScope.(T) -> O): AsyncTask<O> {
        val newDeferred: Deferred<O> =
            queue.async {
                // If the earlier step failed, await rethrows its exception and block never runs.
                val prev = deferred.await()

                block(prev)
            }

        return AsyncTask(newDeferred, queue)
    }

    suspend fun await(): T {
        return deferred.await()
    }
}
