// Stand-in for Google Play services' Task, the result type of calls into Play services, the Play
// Store and Firebase, which run on a phone as other programs and cannot be had here. Every
// stand-in's work is done before it hands back its Task, so a Task is complete when created and a
// listener added to it runs at once, on the caller's thread.
package com.google.android.gms.tasks;

public final class Task<TResult> {

    private final TResult result;
    private final Exception exception;

    Task(TResult result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public boolean isSuccessful() {
        return exception == null;
    }

    /**
     * The result of a successful task. A failed task throws an IllegalStateException whose cause is
     * the task's exception.
     */
    public TResult getResult() {
        if (exception != null) {
            throw new IllegalStateException("Task failed: " + exception, exception);
        }
        return result;
    }

    /** The exception of a failed task, null for a successful one. */
    public Exception getException() {
        return exception;
    }

    public Task<TResult> addOnSuccessListener(OnSuccessListener<? super TResult> listener) {
        if (exception == null) {
            listener.onSuccess(result);
        }
        return this;
    }

    public Task<TResult> addOnFailureListener(OnFailureListener listener) {
        if (exception != null) {
            listener.onFailure(exception);
        }
        return this;
    }

    public Task<TResult> addOnCompleteListener(OnCompleteListener<TResult> listener) {
        listener.onComplete(this);
        return this;
    }
}
