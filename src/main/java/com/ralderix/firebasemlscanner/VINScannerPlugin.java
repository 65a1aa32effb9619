/*
 * Exposes a scanVIN action to JavaScript through Cordova that launches the CameraX live preview
 * activity and returns its scanned text to the caller. execute stores the callback and starts a
 * background thread that registers this plugin for activity results and launches the scanner.
 * onActivityResult then maps the outcome to success with the barcode string, or to an error
 * message. The callback field is shared state, so the most recent execute call is the one
 * answered.
 */
package com.ralderix.firebasemlscanner;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class VINScannerPlugin extends CordovaPlugin {



    /**
     * Request code tagging the scanner launch; onActivityResult only handles results carrying this
     * code and forwards others to the base class.
     */
    public static final int RC_BARCODE_CAPTURE = 9001;

    protected CallbackContext mCallbackContext;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        final Context context = cordova.getActivity().getApplicationContext();
        // Stored before the action check, so even an unrecognised action replaces the callback
        // that a pending scan will answer.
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

        // Returning true tells Cordova the action is handled and the reply comes later through the
        // stored callback; returning false for other actions lets Cordova report an invalid
        // action.
        if (action.equals("scanVIN")) {
            Thread mythread = new Thread(new OneShotTask(context, args));
            mythread.start();
            return true;
        }

        return false;
    }



    private void openNewActivity(Context context, JSONArray args) {
        Intent intent= new Intent(context, CameraXLivePreviewActivity.class);
        // Registering this plugin as the result callback routes the activity's result back to
        // onActivityResult.
        cordova.setActivityResultCallback(this);
        cordova.startActivityForResult(this, intent, RC_BARCODE_CAPTURE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == RC_BARCODE_CAPTURE) {
            switch(resultCode) {
                case Activity.RESULT_OK:
                    // A RESULT_OK without a scannedBarCode extra is reported as an error rather
                    // than success.
                    if(data != null && data.getStringExtra("scannedBarCode") != null) {
                        String scannedBarCode = data.getStringExtra("scannedBarCode");
                        mCallbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, scannedBarCode));
                        if (Constants.DEBUG) {
                            Log.d("CDVAndroidScanner", "Barcode read:  " + scannedBarCode);
                        }
                    } else {
                        sendError("Cannot Find BarCode");
                    }
                    break;
                // Result code the scanner activity returns when the user cancels
                case CameraXLivePreviewActivity.RESULT_CODE_BACK_PRESS:
                   sendError("User Cancelled Operation");
                   break;
                default:
                    // Other result codes get no reply from this plugin here; they are passed to
                    // the base handler.
                    super.onActivityResult(requestCode,resultCode,data);
                    break;
            }
        } else {
            super.onActivityResult(requestCode,resultCode,data);
        }

    }

    private void sendError(String msg) {
        // Errors are sent as a one-element JSON array holding the message, for example ["User
        // Cancelled Operation"].
        JSONArray errorJSON = new JSONArray();
        errorJSON.put(msg);
        mCallbackContext.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, errorJSON));
    }
}
