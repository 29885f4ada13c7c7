/*
 * Stand-in for Google Play services' Task (com.google.android.gms.tasks), in the form this code
 * calls it: a task here is complete when made, with a result or a failure. Listeners and
 * continuations run on the given executor at once.
 */
package com.google.android.gms.tasks

import java.util.concurrent.Executor

class Task<T> private constructor(private val result: T?, private val exception: Exception?) {
    val isSuccessful: Boolean
        get() = exception == null

    fun addOnCompleteListener(executor: Executor, listener: OnCompleteListener<T>): Task<T> {
        executor.execute { listener.onComplete(this) }
        return this
    }

    /** Continues with [continuation] only after success; a failure is passed on. */
    fun <R> onSuccessTask(executor: Executor, continuation: SuccessContinuation<T, R>): Task<R> {
        if (exception != null) return forException(exception)
        return continueOn(executor) { continuation.then(result) }
    }

    /** Continues with [continuation] whatever the outcome; it receives this task. */
    fun <R> h(executor: Executor, continuation: Continuation<T, Task<R>>): Task<R> =
        continueOn(executor) { continuation.then(this) }

    private fun <R> continueOn(executor: Executor, next: () -> Task<R>): Task<R> {
        var outcome: Task<R>? = null
        executor.execute {
            outcome = try {
                next()
            } catch (e: Exception) {
                forException(e)
            }
        }
        return outcome ?: forException(IllegalStateException("executor did not run the continuation"))
    }

    fun interface OnCompleteListener<T> {
        fun onComplete(task: Task<T>)
    }

    fun interface SuccessContinuation<T, R> {
        fun then(result: T?): Task<R>
    }

    fun interface Continuation<T, R> {
        fun then(task: Task<T>): R
    }

    companion object {
        fun <T> forResult(result: T): Task<T> = Task(result, null)

        fun <T> forException(exception: Exception): Task<T> = Task(null, exception)
    }
}
