/*
 * Lets callers chain success, failure and completion listeners on one detection; only the
 * completion listener takes no executor.
 */
package com.ralderix.firebasemlscanner;

import java.util.concurrent.Executor;

/** A detection in progress whose listeners receive the joined results of its detectors. */
public interface ITask {
    ITask addOnSuccessListener(Executor executor, ITaskCallback<ITaskResult> onSuccess);

    ITask addOnCompleteListener(ITaskCallback<ITaskResult> onComplete);

    ITask addOnFailureListener(Executor executor, ITaskCallback<Exception> onFailure);
}
