/*
 * Binds a back-camera preview and a frame analyzer once the shared camera provider arrives, and
 * feeds every frame through a MultiImageProcessor that draws on the overlay. The processor is
 * given this activity, which receives text and barcode results through ScanListener, and the first
 * accepted result ends the screen with it. onDestroy stops the processor so that frames still
 * arriving are dropped.
 */
package com.ralderix.firebasemlscanner;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.Size;

import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;

import com.galves.hercules3.R;
import com.google.mlkit.common.MlKitException;
import com.ralderix.firebasemlscanner.vinvalidator.VinValidatorKt;

/**
 * The live scanner screen: a CameraX preview with the detectors' graphics over it. It ends with
 * RESULT_OK and the VIN under "scannedBarCode" once one is found, and with 9002 on back.
 */
public class CameraXLivePreviewActivity extends AppCompatActivity implements ScanListener {
    private static final String TAG = "CameraXLivePreview";
    /**
     * Public so the caller can tell a back press apart from RESULT_OK and RESULT_CANCELED.
     */
    public static final int RESULT_CODE_BACK_PRESS = 9002;

    private PreviewView previewView;
    private GraphicOverlay graphicOverlay;
    private ProcessCameraProvider cameraProvider;
    private VisionImageProcessor imageProcessor;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vision_camerax_live_preview);
        previewView = findViewById(R.id.preview_view);
        graphicOverlay = findViewById(R.id.graphic_overlay);
        // The provider comes through LiveData tied to this activity, so each value posted while
        // the activity is started rebinds all use cases.
        new ViewModelProvider(this, ViewModelProvider.AndroidViewModelFactory.getInstance(getApplication()))
                .get(CameraXViewModel.class)
                .getProcessCameraProvider()
                .observe(this, provider -> {
                    cameraProvider = provider;
                    bindAllCameraUseCases();
                });
    }

    private void bindAllCameraUseCases() {
        // Unbinding first lets a later provider value rebind without the old preview and analysis
        // still attached.
        cameraProvider.unbindAll();
        Size targetResolution =
                PreferenceUtils.getCameraXTargetResolution(this, CameraSelector.LENS_FACING_BACK);
        Preview.Builder previewBuilder = new Preview.Builder();
        ImageAnalysis.Builder analysisBuilder = new ImageAnalysis.Builder();
        // With no saved resolution CameraX picks its own; when one is saved, preview and analysis
        // ask for the same size.
        if (targetResolution != null) {
            previewBuilder.setTargetResolution(targetResolution);
            analysisBuilder.setTargetResolution(targetResolution);
        }
        Preview preview = previewBuilder.build();
        preview.setSurfaceProvider(previewView.getSurfaceProvider());

        imageProcessor = new MultiImageProcessor(this, this);
        ImageAnalysis analysis = analysisBuilder.build();
        // The main executor runs the analyzer, so detection callbacks and finishWithVIN all happen
        // on the UI thread.
        analysis.setAnalyzer(ContextCompat.getMainExecutor(this), imageProxy -> {
            try {
                imageProcessor.processImageProxy(imageProxy, graphicOverlay);
            } catch (MlKitException e) {
                Log.e(TAG, "Failed to process image", e);
            }
        });
        cameraProvider.bindToLifecycle(this, CameraSelector.DEFAULT_BACK_CAMERA, preview, analysis);
    }

    /**
     * Text results are passed on without the VIN check that barcodes get.
     */
    @Override
    public void onTextFound(String text) {
        finishWithVIN(text);
    }

    /** parseVIN hands back its input when it finds no valid VIN, so the value is checked here. */
    @Override
    public void onBarcodeFound(String barcode) {
        if (VinValidatorKt.isValidVIN(barcode)) {
            finishWithVIN(barcode);
        }
    }

    private void finishWithVIN(String vin) {
        Intent data = new Intent();
        data.putExtra("scannedBarCode", vin);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void onBackPressed() {
        // The intent is empty, so the caller gets data without a scannedBarCode extra.
        setResult(RESULT_CODE_BACK_PRESS, new Intent());
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null when the provider never arrived, since only bindAllCameraUseCases creates the
        // processor.
        if (imageProcessor != null) {
            imageProcessor.stop();
        }
    }
}
