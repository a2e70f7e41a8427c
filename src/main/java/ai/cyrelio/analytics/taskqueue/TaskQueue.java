/*
 * Runs tasks one at a time, in submission order, on a single named worker thread, and times each
 * one, warning when a task takes more than three seconds. It also serves as a Kotlin coroutine
 * dispatcher and as its own CoroutineScope, so coroutines launched in this scope run on that same
 * thread. NamedThreadFactory names the thread, logs uncaught errors and stores the thread in
 * workerThread.
 */
package ai.cyrelio.analytics.taskqueue;

import ai.cyrelio.analytics.utils.LogUtils;

import androidx.annotation.NonNull;

import java.lang.ref.WeakReference;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import kotlin.coroutines.CoroutineContext;

import kotlinx.coroutines.CoroutineDispatcher;
import kotlinx.coroutines.CoroutineScope;

public class TaskQueue extends CoroutineDispatcher implements CoroutineScope {
  public ThreadPoolExecutor executor; //线程池
  public String name;  //线程池名字

  public long startTimeMillis = 0;
  public long endTimeMillis = 0;

  public Thread workerThread;
  public static String logTag = "PerfLog";

  public TaskQueue(String name) {
    this.name = name;
    // Core and maximum size of 1 with an unbounded queue keep execution serial; tasks wait in
    // order and are not turned away for lack of room.
    executor = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
        new LinkedBlockingQueue<Runnable>(), new NamedThreadFactory(this.name, this));
  }

  public void execute(final Runnable task) {
    executor.execute(new Runnable() {
      @Override
      public void run() {
        // The timing fields are written only on the worker thread, one task at a time. If task
        // throws, markEnd is skipped and the error goes to the thread's uncaught handler.
        markStart();
        task.run();
        markEnd();
      }
    });
  }

  public void markStart() {
    startTimeMillis = System.currentTimeMillis();
  }

  public void markEnd() {
    endTimeMillis = System.currentTimeMillis();

    // For example, a start of 1000 and an end of 4200 gives 3200 ms and logs a warning; exactly
    // 3000 ms does not.
    if (endTimeMillis - startTimeMillis > 3000L) {
      LogUtils.warn(logTag, "task time out in queue" + name );
    }
  }

  /**
   * Counts only waiting tasks; the one currently running has already left the queue.
   */
  public int queueSize() {
    synchronized (executor) {
      return executor.getQueue().size();
    }
  }

  public Thread getWorkerThread() { return workerThread; }

  @Override
  public void dispatch(@NonNull CoroutineContext coroutineContext, @NonNull Runnable runnable) {
    execute(runnable);
  }

  @NonNull
  @Override
  public CoroutineContext getCoroutineContext() {
    // Returning this makes the dispatcher the scope's whole context, so coroutines launched in
    // this scope go through dispatch.
    return this;
  }

  public static class NamedThreadFactory implements ThreadFactory {
    public WeakReference<TaskQueue> holderRef;
    public final String threadName;

    public NamedThreadFactory(String threadName, TaskQueue threadHolder) {
      this.threadName = threadName;
      holderRef = new WeakReference<>(threadHolder);
    }

    @Override
    public Thread newThread(@NonNull Runnable runnable) {
      Thread result = new Thread(runnable, threadName);
      result.setUncaughtExceptionHandler((thread, throwable) ->
          LogUtils.error(throwable.getMessage()));
      // ThreadPoolExecutor calls this whenever it needs a worker, including after a task throws
      // and the old worker dies, so workerThread follows the current thread.
      holderRef.get().workerThread = result;
      return result;
    }
  }
}
