// Stand-in for Google Play services' Task: the result of an asynchronous Play services call.
package com.google.android.gms.tasks;

public abstract class Task<TResult> {
    /** The listener is called on the main thread once the task completes. */
    public abstract Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener);
}
