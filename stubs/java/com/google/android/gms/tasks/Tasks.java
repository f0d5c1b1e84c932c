/*
 * Stand-in for Google Play services' Tasks: makes a Task that has already completed successfully.
 */
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

/**
 * Gives an already-successful Task; forResult drops its result, unlike Play services, which keeps
 * it for getResult().
 */
public final class Tasks {

    private Tasks() {
    }

    public static <TResult> Task<TResult> forResult(TResult result) {
        return new CompletedTask<TResult>();
    }

    private static final class CompletedTask<TResult> extends Task<TResult> {
        @Override
        public boolean isSuccessful() {
            return true;
        }

        @Override
        public Task<TResult> addOnCompleteListener(final OnCompleteListener<TResult> listener) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onComplete(CompletedTask.this);
                }
            });
            return this;
        }
    }
}
