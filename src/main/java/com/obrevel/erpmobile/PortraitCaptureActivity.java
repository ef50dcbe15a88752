package com.obrevel.erpmobile;

import com.journeyapps.barcodescanner.CaptureActivity;

/**
 * Activity scan barcode tanpa logika tambahan; seluruh logika kamera dan decode
 * tetap memakai milik CaptureActivity ZXing.
 */
public class PortraitCaptureActivity extends CaptureActivity {
}
