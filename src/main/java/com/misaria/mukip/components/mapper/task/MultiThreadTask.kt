/*
 * Runs a fixed list of Runnables on a thread pool and waits for all of them. Meanwhile a daemon
 * monitor thread polls hasPendingChange every monitorInterval milliseconds. Each time the flag is
 * found set, the monitor clears it and calls monitorAction. finalAction runs only after every task
 * completes without error. start holds terminateLock, so concurrent calls run one after another.
 * The pool is shut down when start ends, so a later start fails on submit with
 * RejectedExecutionException.
 */
package com.misaria.mukip.components.mapper.task

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

class MultiThreadTask(
    val threads: List<Runnable>,
    numThreads: Int = maxOf(threads.size, 1),
    val finalAction: () -> Unit,
    val monitorAction: () -> Unit,
    val hasPendingChange: AtomicBoolean,
    val monitorInterval: Long = 20L,
) {
    val executor: ExecutorService = Executors.newFixedThreadPool(numThreads)
    val terminateLock = Any()
    fun start() {
        synchronized(terminateLock) {
            val keepMonitor = AtomicBoolean(true)
            val monitorThread = Thread {
                while (keepMonitor.get()) {
                    // When keepMonitor drops during the sleep loop, the inner loop exits, so
                    // monitorAction usually runs one more time before the outer check stops the
                    // thread.
                    while (keepMonitor.get() && !hasPendingChange.get())
                        Thread.sleep(monitorInterval)
                    hasPendingChange.set(false)
                    monitorAction()
                }
            }.apply { isDaemon = true }
            monitorThread.start()
            // Blocks until every task ends; a task failure makes get throw and skips finalAction,
            // but the pool is still shut down and the monitor thread still stopped.
            try {
                threads.map { executor.submit(it) }.forEach { it.get() }
                finalAction()
            } finally {
                executor.shutdown()
                keepMonitor.set(false)
                monitorThread.join()
            }
        }
    }
}
