/*
 * Builds the main menu screen, showing or hiding each menu entry by the branch code stored in the
 * session, and wiring each entry either to open another activity or to show an in-development
 * dialog. onCreate binds the views first, then applies visibility and click handlers. Both of
 * those steps skip null views, so the order matters. onResume reapplies visibility so it follows
 * the current session branch whenever the screen comes back.
 */
package com.obrevel.erpmobile;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

public class AplikasiActivity extends AppCompatActivity {

    private static final String TAG_MENU_AUTH = "MENU_AUTH";

    private SessionManager sessionManager;

    /**
     * These stay null until initView runs, and the helpers below quietly skip a null entry, so a
     * layout without one of these ids leaves that menu untouched instead of crashing.
     */
    private LinearLayout menuAbsensi;
    private LinearLayout menuChecklist;
    private LinearLayout menuProperti;
    private LinearLayout menuBranding;
    private LinearLayout menuInventaris;
    private LinearLayout menuAbsenPengajian;
    private LinearLayout menuOpnameToko;
    private LinearLayout menuAbsenPelatihan;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_aplikasi);
        HeaderHelper.apply(this, findViewById(R.id.rootLayout), findViewById(R.id.headerAplikasi), Color.parseColor("#F4FAF2"), true);

        sessionManager = new SessionManager(this);

        // Must come before the two setup calls; otherwise every field is still null and both calls
        // change nothing.
        initView();
        setupMenuAuthority();
        setupClickMenu();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs after onCreate too, so on first launch visibility is applied twice with the same
        // result.
        setupMenuAuthority();
    }

    private void initView() {
        menuAbsensi = findViewById(R.id.menuAbsensi);
        menuChecklist = findViewById(R.id.menuChecklist);
        menuProperti = findViewById(R.id.menuProperti);
        menuBranding = findViewById(R.id.menuBranding);
        menuInventaris = findViewById(R.id.menuInventaris);
        menuAbsenPengajian = findViewById(R.id.menuAbsenPengajian);
        menuOpnameToko = findViewById(R.id.menuOpnameToko);
        menuAbsenPelatihan = findViewById(R.id.menuAbsenPelatihan);
    }

    private void setupMenuAuthority() {
        if (sessionManager == null) {
            return;
        }

        // Null becomes empty and the value is trimmed and uppercased, so " n1000 " matches
        // "N1000"; an empty or unknown branch gives false and hides the restricted menus.
        String cabang = safeString(sessionManager.getCabang()).toUpperCase();

        boolean aksesSemuaMenu = "N1000".equals(cabang) || "N1111".equals(cabang);

        Log.d(TAG_MENU_AUTH, "Cabang=" + cabang + " | aksesSemuaMenu=" + aksesSemuaMenu);

        // Semua cabang bisa melihat menu ini.
        setMenuVisibility(menuAbsensi, true);
        setMenuVisibility(menuAbsenPengajian, true);
        setMenuVisibility(menuOpnameToko, true);
        setMenuVisibility(menuAbsenPelatihan, true);

        // Menu berikut hanya untuk N1000 dan N1111.
        // Menu yang belum dibuat menampilkan dialog "sedang dalam pengembangan".
        setMenuVisibility(menuChecklist, aksesSemuaMenu);
        setMenuVisibility(menuProperti, aksesSemuaMenu);
        setMenuVisibility(menuBranding, aksesSemuaMenu);
        setMenuVisibility(menuInventaris, aksesSemuaMenu);
    }

    private void setMenuVisibility(View menu, boolean isVisible) {
        if (menu == null) {
            return;
        }

        // GONE rather than INVISIBLE, so hidden menus take no space in the layout.
        menu.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    private void setupClickMenu() {
        setMenuClick(menuAbsensi, AbsenKaryawanActivity.class);
        setMenuClick(menuAbsenPengajian, AbsenPengajianActivity.class);
        setMenuClick(menuAbsenPelatihan, AbsenPelatihanActivity.class);
        setMenuClick(menuOpnameToko, OpnameRouterActivity.class);

        // These listeners are attached even when the menus are hidden; they only take effect once
        // setupMenuAuthority makes the menu visible.
        setComingSoon(menuChecklist);
        setComingSoon(menuProperti);
        setComingSoon(menuBranding);
        setComingSoon(menuInventaris);
    }

    private void setMenuClick(View menu, Class<?> destinationActivity) {
        if (menu == null) {
            return;
        }

        menu.setOnClickListener(view -> {
            // Each tap starts the destination with no extras, so it must not depend on any.
            Intent intent = new Intent(AplikasiActivity.this, destinationActivity);
            startActivity(intent);
        });
    }

    private void setComingSoon(View view) {
        if (view == null) {
            return;
        }

        view.setOnClickListener(clickedView -> showComingSoon());
    }

    private void showComingSoon() {
        // Skips building a dialog on a window that is already closing.
        if (isFinishing()) {
            return;
        }

        new AlertDialog.Builder(this)
                .setTitle("Informasi")
                .setMessage("Fitur ini sedang dalam pengembangan")
                .setPositiveButton("OK", (dialog, which) -> dialog.dismiss())
                .show();
    }

    private String safeString(String value) {
        // Also trims, so whitespace-only input becomes empty as well.
        return value == null ? "" : value.trim();
    }
}
