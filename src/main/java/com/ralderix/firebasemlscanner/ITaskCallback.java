/*
 * A one-method callback, so listeners can be written as lambdas.
 */
package com.ralderix.firebasemlscanner;

/** Receives the value of an ITask once it is ready. */
public interface ITaskCallback<T> {
    void onReady(T value);
}
