// Stand-in for HMS Core's com.huawei.hmf.tasks.Tasks; not served here: tasks that are already
// complete, whose listeners are called on the main thread.
package com.huawei.hmf.tasks;

import android.os.Handler;
import android.os.Looper;

public final class Tasks {
    private Tasks() {
    }

    public static <TResult> Task<TResult> fromResult(TResult result) {
        return new CompletedTask<>(result, null);
    }

    public static <TResult> Task<TResult> fromException(Exception e) {
        return new CompletedTask<>(null, e);
    }

    private static final class CompletedTask<TResult> extends Task<TResult> {
        private final Handler main = new Handler(Looper.getMainLooper());
        private final TResult result;
        private final Exception exception;

        CompletedTask(TResult result, Exception exception) {
            this.result = result;
            this.exception = exception;
        }

        @Override
        public Task<TResult> addOnSuccessListener(OnSuccessListener<TResult> listener) {
            if (exception == null) main.post(() -> listener.onSuccess(result));
            return this;
        }

        @Override
        public Task<TResult> addOnFailureListener(OnFailureListener listener) {
            if (exception != null) main.post(() -> listener.onFailure(exception));
            return this;
        }
    }
}
