/*
 * Stand-in for Google Play services' Task: the result of an asynchronous call (here the
 * Firebase topic stand-ins, which complete at once). Listeners are told on the main thread.
 */
package com.google.android.gms.tasks;

public abstract class Task<TResult> {

    public abstract boolean isSuccessful();

    public abstract Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener);
}
