/*
 * Combines ML Kit's text and barcode Tasks, either of which may be absent, into one ITask. Its
 * listeners fire once every started sub-task has reported. Each registration keeps its own
 * completion flags and writes into the shared TaskResult. The success, complete and failure fields
 * let listeners added afterwards get the outcome at once.
 */
package com.ralderix.firebasemlscanner

import com.google.mlkit.vision.barcode.Barcode
import com.google.mlkit.vision.text.Text

import java.util.concurrent.Executor

class Task: ITask {
  /**
   * Null when this detector was not run for the frame, and a null sub-task counts as already
   * finished.
   */
  var text: com.google.android.gms.tasks.Task<Text>? = null
  var barcode: com.google.android.gms.tasks.Task<MutableList<Barcode>>? = null

  private var success: Boolean = false
  private var complete: Boolean = false
  internal var failure: Exception? = null
  /**
   * Shared by all registrations, so the success and complete callbacks fill the same object.
   */
  private var result: ITaskResult = TaskResult()

  override fun addOnSuccessListener(
    executor: Executor,
    onSuccess: ITaskCallback<ITaskResult>
  ): ITask {
    if(success) {
      onSuccess.onReady(result)
    } else {
      // Local to this registration, so each listener counts completions on its own.
      var textCompleted = false
      var barcodeCompleted = false

      // Reports the result once every task that was started has finished
      val sendResult = {
        if((text == null || textCompleted) &&
          (barcode == null || barcodeCompleted)) {
          success = true
          onSuccess.onReady(result)
        }
      }

      text?.addOnSuccessListener(executor) {
        textCompleted = true
        result.text = it
        sendResult()
      }

      // With text null, the first barcode success alone passes sendResult's check and reports.
      barcode?.addOnSuccessListener(executor) {
        barcodeCompleted = true
        result.barcode = it
        sendResult()
      }
    }

    return this
  }

  /**
   * Registered without an executor, so the Google Tasks callbacks run on the main thread.
   */
  override fun addOnCompleteListener(
    onComplete: ITaskCallback<ITaskResult>
  ): ITask {
    if(complete) {
      onComplete.onReady(result)
    } else {
      var textCompleted = false
      var barcodeCompleted = false
      val sendResult = {
        if((text == null || textCompleted) &&
          (barcode == null || barcodeCompleted)) {
          complete = true
          onComplete.onReady(result)
        }
      }

      // A failed task completes too, and leaves its half of the result unset.
      text?.addOnCompleteListener {
        textCompleted = true
        if (it.isSuccessful) result.text = it.result
        sendResult()
      }

      barcode?.addOnCompleteListener {
        barcodeCompleted = true
        if (it.isSuccessful) result.barcode = it.result
        sendResult()
      }
    }

    return this
  }

  override fun addOnFailureListener(
    executor: Executor, onFailure: ITaskCallback<Exception>
  ): ITask {
    if(failure != null) {
      onFailure.onReady(failure!!)
    } else {
      val sendResult = {
        onFailure.onReady(failure!!)
      }

      // Each failing sub-task calls onFailure with its own exception and overwrites failure.
      text?.addOnFailureListener {
        failure = it
        sendResult()
      }

      barcode?.addOnFailureListener {
        failure = it
        sendResult()
      }
    }

    return this
  }
}
