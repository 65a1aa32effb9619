/*
 * A one-method callback, so a click handler can be a lambda.
 */
package com.ralderix.photocapture.camera;

/** Receives a tap on an item's control: the control's id and the item's file path. */
public interface ItemOnClick {
    void onItemClicked(int id, String filePath);
}
