package com.dornetix.footPoint.ui;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.journeyapps.barcodescanner.CaptureManager;
import com.journeyapps.barcodescanner.CompoundBarcodeView;
import com.dornetix.footPoint.R;

public class CustomScannerActivity extends Activity implements
		CompoundBarcodeView.TorchListener {

	private CaptureManager captureManager;
	private CompoundBarcodeView barcodeView;
	private Button flashlightButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_custom_scanner);

		barcodeView = (CompoundBarcodeView) findViewById(R.id.zxing_barcode_scanner);
		barcodeView.setTorchListener(this);

		flashlightButton = (Button) findViewById(R.id.switch_flashlight);

		// if the device does not have flashlight in its camera,
		// then remove the switch flashlight button...
		if (!hasFlashlight()) {
			flashlightButton.setVisibility(View.GONE);
		}

		// Created only after barcodeView is found. It receives savedInstanceState so state written
		// in onSaveInstanceState is handed back when the activity is recreated.
		captureManager = new CaptureManager(this, barcodeView);
		captureManager.initializeFromIntent(getIntent(), savedInstanceState);
		captureManager.decode();
	}

	@Override
	protected void onResume() {
		super.onResume();
		captureManager.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		captureManager.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		captureManager.onDestroy();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		captureManager.onSaveInstanceState(outState);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The barcode view sees each key first. Only keys it doesn't consume reach the default
		// handling.
		return barcodeView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
	}

	/**
	 * Check if the device's camera has a Flashlight.
	 *
	 * @return true if there is Flashlight, otherwise false.
	 */
	private boolean hasFlashlight() {
		return getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
	}

	public void switchFlashlight(View view) {
		// The branch depends only on the button's current label, which onTorchOn and onTorchOff rewrite. Any
		// text other than turn_on_flashlight takes the else branch.
		if (getString(R.string.turn_on_flashlight).equals(flashlightButton.getText())) {
			barcodeView.setTorchOn();
		} else {
			barcodeView.setTorchOff();
		}
	}

	@Override
	public void onTorchOn() {
		flashlightButton.setText(getString(R.string.turn_off_flashlight));
	}

	@Override
	public void onTorchOff() {
		flashlightButton.setText(getString(R.string.turn_on_flashlight));
	}
}
