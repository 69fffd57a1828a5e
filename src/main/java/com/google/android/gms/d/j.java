/*
 * Holds one result or one exception for a task, and completes at most once: whichever of
 * a(Exception) or a(TResult) runs first sets flag c and its value under lock a, and later calls
 * return false. Listeners given to a(Executor, ...) are wrapped in e and appended to a deque
 * inside h under h's own lock a. Every completion, and any listener added after completion, then
 * passes this task to h's a method outside this task's lock.
 */
package com.google.android.gms.d;

import com.google.android.gms.common.internal.v;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;

import javax.annotation.concurrent.GuardedBy;

public final class j<TResult> extends b<TResult> {

    /**
     * Lock for e, c and d_3; the GuardedBy annotations call it mLock.
     */
    public final Object a = new Object();
    @GuardedBy("mLock")
    public Exception e;
    @GuardedBy("mLock")
    public boolean c;
    public final h<TResult> b = new h<TResult>();
    @GuardedBy("mLock")
    TResult d_3;

    j() {
    }

    @Override
    public final b<TResult> a(a<TResult> successListener) {
        return a(d.a, successListener);
    }

    @Override
    public final b<TResult> a(Executor executor, a<TResult> successListener) {
        h<TResult> queue = this.b;
        e listenerCall = new e<>(executor, successListener);
        // The deque is created lazily under the queue's lock, and the listener is queued before c
        // is read, so a completion racing with this call still sees the listener in the deque.
        synchronized (queue.a) {
            if (queue.b == null) {
                queue.b = new ArrayDeque<>();
            }
            queue.b.add(listenerCall);
        }
        synchronized (this.a) {
            if (!c) {
                return this;
            }
        }
        // Reached only when the task is already complete, so the new listener is handed on now.
        this.b.a(this);
        return this;
    }

    //检查Task是否已经完成
    @GuardedBy("mLock")
    public final void a() {
        v.a(!this.c, "Task is already complete");
    }

    public final boolean a(Exception exception) {
        v.a(exception, "Exception must not be null");
        synchronized (this.a) {
            if (this.c) {
                return false;
            }
            // The first completion wins; a later call returns false and leaves e and d_3
            // unchanged.
            this.c = true;
            this.e = exception;
        }
        this.b.a(this);
        return true;
    }

    public final boolean a(TResult result) {
        synchronized (this.a) {
            if (this.c) {
                return false;
            }
            this.c = true;
            this.d_3 = result;
        }
        this.b.a(this);
        return true;
    }
}
