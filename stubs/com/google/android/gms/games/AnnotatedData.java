package com.google.android.gms.games;

/**
 * Stand-in for Play Games v2's loaded data (see LocalGames); the local account's data is never
 * stale.
 */
public final class AnnotatedData<T> {
    private final T data;

    AnnotatedData(T data) {
        this.data = data;
    }

    public T get() {
        return data;
    }
}
