/*
 * Wraps one worker thread that drains a shared task queue. The caller must start the thread. When
 * the queue is empty, the worker marks itself waiting and sleeps until every thread in threadPool
 * is waiting. At that point it sets stop on all of them. TaskTerminate ends only this worker. Any
 * other Throwable, including TaskExit, is logged and the loop continues.
 */
package com.misaria.mukip.components.mapper.task

import com.misaria.mukip.components.model.logger
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicInteger

class PooledThread<R>(action: (R) -> Unit, threadPool: List<PooledThread<*>>, taskPool: ConcurrentLinkedQueue<R>) {
    companion object {
        private val threadIndex = AtomicInteger(0)
        fun getThreadIndex() : Int {
            return threadIndex.getAndIncrement()
        }
    }
    @Volatile
    var waiting = false
    @Volatile
    var stop = false
    val thread: Thread = Thread {
        // Names come from one counter shared by all instances, numbered 0, 1, 2 and so on in start
        // order.
        Thread.currentThread().name = getThreadIndex().toString()
        while(!stop) {
            // Cleared before the poll, so a peer never sees this worker idle while it holds a task.
            waiting = false
            val task = taskPool.poll()
            if (task != null) {
                try {
                    action(task)
                    continue
                } catch (_: TaskTerminate) {
                    logger?.warning("[#${Thread.currentThread().name}] Thread is terminated!")
                    // Could leave incomplete data!
                    waiting = true
                } catch (e: Throwable) {
                    logger?.warning("[#${Thread.currentThread().name}] Thread interrupted by ${e}!\n${e.stackTraceToString()}")
                    continue
                }
            } else {
                waiting = true
                // While any peer is still busy, it may add tasks, so this worker re-polls after 50
                // ms.
                if (!threadPool.map { it.waiting }.all { it }) {
                    Thread.sleep(50L)
                    continue
                }
                threadPool.forEach { it.stop = true }
            }
            // Reached only after a TaskTerminate or after stopping the whole pool.
            break
        }
    }
}
