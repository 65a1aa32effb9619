/*
 * Exposes a startCamera action to JavaScript through Cordova that opens the photo capture activity
 * and returns the chosen photos as base64 JPEG data URIs. On a background thread, execute launches
 * the activity with a capture mode and a maximum selection count taken from the JavaScript
 * arguments. onActivityResult reads each returned file path, encodes its bytes and sends the whole
 * list in one success result. Cancellation or empty data become error results. The callback field
 * holds the latest execute call's context, which receives the result.
 */
package com.ralderix.photocapture;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;
import android.util.Log;

import com.ralderix.photocapture.camera.CameraCaptureActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class PhotoCapturePlugin extends CordovaPlugin {

    /**
     * Request code for the capture launch; results with any other code go to the base class.
     */
    private static final int RC_PHOTO_CAPTURE = 9001;

    protected CallbackContext mCallbackContext;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        final Context context = cordova.getActivity().getApplicationContext();
        // Stored before the action check, so any later execute call replaces the callback a
        // pending capture will answer.
        mCallbackContext = callbackContext;

        class OneShotTask implements Runnable {
            private Context context;
            private JSONArray args;

            OneShotTask(Context context, JSONArray args) {
                this.context = context;
                this.args = args;
            }

            public void run() {
                openNewActivity(this.context, args);
            }
        }

        // Returning true keeps the JavaScript call open until onActivityResult answers through the
        // stored callback; other actions return false.
        if (action.equals("startCamera")) {
            Thread mythread = new Thread(new OneShotTask(context, args));
            mythread.start();
            return true;
        }

        return false;
    }



    private void openNewActivity(Context context, JSONArray args) {
        Intent intent= new Intent(context, CameraCaptureActivity.class);
        // Argument 0 is the capture mode, defaulting to single capture when missing or not
        // convertible to an int. Argument 1 caps how many photos may be selected, defaulting to
        // 50. For example, args [] yields single mode with a cap of 50.
        intent.putExtra(CameraCaptureActivity.EXTRA_CAPTURE_MODE, args.optInt(0, CameraCaptureActivity.CAPTURE_MODE_SINGLE));
        intent.putExtra(CameraCaptureActivity.EXTRA_MAX_PHOTO_SELECTION_COUNT, args.optInt(1, 50));
        // Registering this plugin routes the capture activity's result back to onActivityResult.
        cordova.setActivityResultCallback(this);
        cordova.startActivityForResult(this, intent, RC_PHOTO_CAPTURE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == RC_PHOTO_CAPTURE) {
            switch (resultCode) {
                case Activity.RESULT_OK:
                    if (data != null) {
                        ArrayList<String> photos = data.getStringArrayListExtra(CameraCaptureActivity.SELECTED_IMAGE_LIST);
                        JSONArray base64Array = new JSONArray();
                        // Photos are encoded in the order the activity returned them, so the
                        // JavaScript array has one entry per path in that order.
                        for (String photo : photos) {
                            // try-with-resources closes each stream even when reading fails.
                            try (FileInputStream inputStream = new FileInputStream(new File(photo))) {
                                byte[] bytes = read(inputStream);
                                // Base64.DEFAULT inserts line breaks every 76 characters, so the
                                // data URI may contain newlines.
                                String URIEncodedImage = "data:image/jpeg;base64,"
                                        + Base64.encodeToString(bytes, Base64.DEFAULT);
                                base64Array.put(URIEncodedImage);
                            } catch (IOException e) {
                                // Fall back to the file path when the image can't be read
                                base64Array.put("file://" + photo);
                            }
                        }
                        mCallbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, base64Array));
                        Log.d("PhotoCapturePlugin", "Images captured: " + photos.toString());
                    } else {
                        sendError("Images Data is empty");
                    }
                    break;
                // Result code the capture activity returns when the user cancels
                case CameraCaptureActivity.RESULT_CODE_BACK_PRESS:
                    sendError("User Cancelled Operation");
                    break;
                // Result code the capture activity returns when no image data is available
                case CameraCaptureActivity.RESULT_CODE_EMPTY_DATA:
                    sendError("Images Data is empty");
                    break;
                default:
                    super.onActivityResult(requestCode,resultCode,data);
                    break;
            }
        } else {
            super.onActivityResult(requestCode,resultCode,data);
        }

    }

    /**
     * Reads the stream to its end in chunks of up to 16384 bytes and returns all bytes read. For
     * example, a 40000-byte file could arrive as 16384, 16384 and 7232 bytes before read returns
     * -1.
     */
    private byte[] read(FileInputStream stream) throws IOException {
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
        int bufferSize = 16384;
        byte[] buffer = new byte[bufferSize];
        int len = 0;
        while ((len = stream.read(buffer, 0, bufferSize)) != -1) {
            byteBuffer.write(buffer, 0, len);
        }
        return byteBuffer.toByteArray();
    }

    private void sendError(String msg) {
        // Errors are sent as a one-element JSON array holding the message, for example ["Images
        // Data is empty"].
        JSONArray errorJSON = new JSONArray();
        errorJSON.put(msg);
        mCallbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, errorJSON));
    }
}
