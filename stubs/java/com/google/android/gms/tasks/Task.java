/*
 * Stand-in for Google Play services tasks (a sign-in service that cannot be had here): a task
 * that is already complete, with its result or its failure.
 */
package com.google.android.gms.tasks;

public class Task<TResult> {
    private final TResult result;
    private final Exception exception;

    public Task(TResult result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public <X extends Throwable> TResult getResult(Class<X> exceptionType) throws X {
        if (exception != null) {
            if (exceptionType.isInstance(exception)) {
                throw exceptionType.cast(exception);
            }
            // Other failures come wrapped in IllegalStateException here, in
            // RuntimeExecutionException in the library.
            throw new IllegalStateException(exception);
        }
        return result;
    }
}
