/*
 * Opens a QR scanner when the screen first resumes. A non-empty result is trimmed and passed as
 * "qr_cabang" to ChecklistKunjunganActivity, and this screen then finishes. The flag scannerOpened
 * is set before each launch, so onResume opens the scanner automatically only once; after that,
 * the start button reopens it.
 */
package com.obrevel.erpmobile;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;

import com.journeyapps.barcodescanner.ScanContract;
import com.journeyapps.barcodescanner.ScanOptions;

public class ScanKunjunganActivity extends AppCompatActivity {

    private boolean scannerOpened = false;

    /**
     * The launcher is registered as a field initializer because registerForActivityResult must be
     * called before the activity is started.
     */
    private final ActivityResultLauncher<ScanOptions> barcodeLauncher =
            registerForActivityResult(new ScanContract(), result -> {
                // A null or whitespace-only result counts as a cancelled scan.
                if (result.getContents() != null && !result.getContents().trim().isEmpty()) {
                    String qrCabang = result.getContents().trim();

                    Intent intent = new Intent(ScanKunjunganActivity.this, ChecklistKunjunganActivity.class);
                    intent.putExtra("qr_cabang", qrCabang);
                    startActivity(intent);
                    finish();
                } else {
                    // scannerOpened stays true, so onResume does not reopen the scanner that the
                    // user just left; the start button opens it again.
                    Toast.makeText(this, "Scan QR dibatalkan.", Toast.LENGTH_SHORT).show();
                }
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_kunjungan);

        findViewById(R.id.btnBackScanKunjungan).setOnClickListener(v -> finish());

        findViewById(R.id.btnMulaiScanKunjungan).setOnClickListener(v -> openScanner());
    }

    @Override
    protected void onResume() {
        super.onResume();

        // When the scanner closes, this activity resumes again, and the flag stops the scanner
        // from reopening in a loop.
        if (!scannerOpened) {
            openScanner();
        }
    }

    private void openScanner() {
        scannerOpened = true;

        ScanOptions options = new ScanOptions();
        options.setPrompt("Arahkan kamera ke QR Code cabang");
        options.setBeepEnabled(true);
        options.setOrientationLocked(true);
        // Only QR codes are accepted. The portrait capture screen stays in a fixed orientation.
        options.setDesiredBarcodeFormats("QR_CODE");
        options.setCaptureActivity(PortraitCaptureActivity.class);

        barcodeLauncher.launch(options);
    }
}
