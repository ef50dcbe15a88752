package com.obrevel.erpmobile;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Router masuk aplikasi opname.
 *
 * Aturan:
 * - Belum ada alamat server opname -> OpnameActivity
 * - Alamat server ada tetapi session login tidak valid -> OpnameLoginActivity
 * - Alamat server dan user login ada -> RakActivity
 *
 * Dengan cara ini:
 * - First install/App Data Cleared langsung tampil halaman IP server
 * - Logout cukup menghapus session login
 */
public class OpnameRouterActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        OpnameSession session = new OpnameSession(this);

        Intent intent;

        if (!session.hasServer()) {
            intent = new Intent(OpnameRouterActivity.this, OpnameActivity.class);
        } else if (!session.isSessionValid()) {
            intent = new Intent(OpnameRouterActivity.this, OpnameLoginActivity.class);
        } else {
            intent = new Intent(OpnameRouterActivity.this, RakActivity.class);
        }

        startActivity(intent);
        finish();
    }
}
