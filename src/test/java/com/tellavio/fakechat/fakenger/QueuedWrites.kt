package com.tellavio.fakechat.fakenger

import android.os.AsyncTask
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit

/**
 * Runs [task] on AsyncTask's serial executor, where the app queues its database writes, and waits
 * for it: so it runs after every write queued so far.
 */
fun <T> afterQueuedWrites(task: () -> T): T {
    val done = FutureTask(task)
    AsyncTask.SERIAL_EXECUTOR.execute(done)
    return done.get(10, TimeUnit.SECONDS)
}
