/*
 * Carries the outcome of a background task as either a result or an exception. Each constructor
 * sets one field and leaves the other null, so a caller checks getException() for null to tell
 * success from failure; a null result passed to the first constructor leaves both null.
 */
package com.jalrevik.android.app.common.task;

public final class AsyncTaskResult<Result> {
    private Result result;
    private Exception exception;

    public AsyncTaskResult(Result result) {
        this.result = result;
    }

    public AsyncTaskResult(Exception exception) {
        this.exception = exception;
    }

    public Result getResult() {
        return result;
    }

    public Exception getException() {
        return exception;
    }

    @Override
    public String toString() {
        StringBuffer buffy = new StringBuffer();

        buffy.append("[");
        buffy.append("result=" + result);
        buffy.append(",");
        buffy.append("exception=" + exception);
        buffy.append("]");

        return buffy.toString();
    }
}
