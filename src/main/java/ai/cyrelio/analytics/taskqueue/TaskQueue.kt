/*
 * Helpers that run suspend blocks as TaskQueue tasks. Each wraps the block in runBlocking, so the
 * block finishes on whichever thread runs the task.
 */
package ai.cyrelio.analytics.taskqueue

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

fun <T : Any> TaskQueue.asyncTask(block: suspend CoroutineScope.() -> T) =
    async { runBlocking { block() } }

/**
 * Exceptions are held in the Result, so the Deferred itself completes normally.
 */
fun <T : Any> TaskQueue.asyncResult(block: suspend CoroutineScope.() -> T): Deferred<Result<T>> =
    asyncTask { runCatching { block() } }

@JvmSynthetic
internal fun <T : Any> TaskQueue.withResult(block: suspend CoroutineScope.() -> T) =
    AsyncTask(asyncTask(block), this)

fun <T : Any> TaskQueue.launchTask(block: suspend CoroutineScope.() -> T): Job =
    launch { runBlocking { block() } }

suspend fun <T : Any> TaskQueue.awaitTask(
    timeout: Long? = 10000L,
    block: suspend CoroutineScope.() -> T
): Result<T> = suspendCoroutine { continuation ->
    val latch = CountDownLatch(1)
    // The result stays a failure if the wait ends first. With the default 10000 ms and a block
    // taking 15 s, the caller gets InterruptedException.
    var result: Result<T> = Result.failure<T>(InterruptedException())
    execute {
        result = runCatching { runBlocking { block() } }
        latch.countDown()
    }
    try {
        if (timeout != null) {
            // The calling thread blocks here, and a null timeout waits without limit.
            latch.await(timeout, TimeUnit.MILLISECONDS)
        } else {
            latch.await()
        }
    } catch (ignored: InterruptedException) {
    }
    continuation.resume(result)
}
