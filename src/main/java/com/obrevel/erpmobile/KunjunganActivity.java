/*
 * Visit menu screen: the back button closes it, the scan item opens ScanKunjunganActivity, and the
 * history item only shows a short toast.
 */
package com.obrevel.erpmobile;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class KunjunganActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kunjungan);

        // finish returns to whatever activity started this screen.
        findViewById(R.id.btnBackKunjungan)
                .setOnClickListener(v -> finish());

        findViewById(R.id.menuScanKunjungan)
                .setOnClickListener(v ->
                        startActivity(new Intent(
                                this,
                                ScanKunjunganActivity.class
                        ))
                );

        // No screen opens for the history item; the toast is its only response.
        findViewById(R.id.menuRiwayatKunjungan)
                .setOnClickListener(v ->
                        Toast.makeText(
                                this,
                                "Riwayat Kunjungan akan dibuat pada tahap berikutnya.",
                                Toast.LENGTH_SHORT
                        ).show()
                );
    }
}
