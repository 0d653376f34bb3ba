// Stand-in for Google Play services' Tasks: makes already finished tasks.
package com.google.android.gms.tasks;

public final class Tasks {
    private Tasks() {
    }

    public static <T> Task<T> forResult(T result) {
        return new Task<T>(result, null);
    }

    public static <T> Task<T> forException(Exception exception) {
        if (exception == null) throw new NullPointerException("exception");
        return new Task<T>(null, exception);
    }
}
