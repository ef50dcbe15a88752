/*
 * Robolectric tests of the dashboard and AplikasiActivity screens. Each test logs in with a branch
 * code, builds the activity, and checks which menu items are shown and which activity each click
 * starts. The helper tujuan turns a click into the class name of the started activity.
 * cekMenuCabang applies the same visibility and routing checks to both screens, with a flag for
 * the head-office case. Other tests drive the notification badge from server data, open the
 * profile drawer, and make the session invalid by clearing the server's device list.
 */
package com.obrevel.erpmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** Pekerjaan 5 dan 7: dashboard dan layar aplikasi. */
public class DashboardTest extends UjiDasar {

    /**
     * Clicks the view and returns the class of the activity it started. getNextStartedActivity
     * removes that intent from the shadow's queue, so each call consumes one start. A click that
     * starts nothing yields null and fails with a NullPointerException on getComponent.
     */
    private String tujuan(Activity dari, int menu) {
        dari.findViewById(menu).performClick();
        return shadowOf(dari).getNextStartedActivity().getComponent().getClassName();
    }

    /**
     * Four menus (checklist, properti, branding, inventaris) must be VISIBLE when kantorPusat is
     * true and GONE otherwise. The four attendance and opname menus must be VISIBLE in both cases,
     * and each must route to its own activity.
     */
    private void cekMenuCabang(Activity layar, boolean kantorPusat) {
        int tampil = kantorPusat ? View.VISIBLE : View.GONE;
        for (int menu : new int[]{R.id.menuChecklist, R.id.menuProperti, R.id.menuBranding, R.id.menuInventaris}) {
            assertEquals(tampil, layar.findViewById(menu).getVisibility());
        }
        for (int menu : new int[]{R.id.menuAbsensi, R.id.menuAbsenPengajian, R.id.menuOpnameToko, R.id.menuAbsenPelatihan}) {
            assertEquals(View.VISIBLE, layar.findViewById(menu).getVisibility());
        }
        assertEquals(AbsenKaryawanActivity.class.getName(), tujuan(layar, R.id.menuAbsensi));
        assertEquals(AbsenPengajianActivity.class.getName(), tujuan(layar, R.id.menuAbsenPengajian));
        assertEquals(AbsenPelatihanActivity.class.getName(), tujuan(layar, R.id.menuAbsenPelatihan));
        assertEquals(OpnameRouterActivity.class.getName(), tujuan(layar, R.id.menuOpnameToko));
        // Branding is clicked only for head office, because for other branches it was just
        // asserted GONE.
        if (kantorPusat) {
            layar.findViewById(R.id.menuBranding).performClick();
            // getLatestDialog returns the most recent dialog created in the test, so this relies
            // on the branding click being the last thing that opened one.
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            assertTrue(teksLayar(dialog.getWindow().getDecorView()).contains("Fitur ini sedang dalam pengembangan"));
        }
    }

    @Test
    public void dashboardCabangBiasaBadgeDrawerDanNavigasi() throws Exception {
        SessionManager sesi = masukSebagai("100234", "BUDI SANTOSO", "C0101");
        // One notification is stored for this token before the dashboard is built, so its first
        // load should give the badge "1".
        kirimKeServer("api/notif/store", new JSONObject().put("app", "HRD").put("token", sesi.getToken())
                .put("title", "Rapat").put("message", "Rapat jam 9").toString());
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        TextView badge = dashboard.findViewById(R.id.txtBadgeNotif);
        // The badge becomes visible only when the unread count arrives, so reading the text before
        // this condition holds would race.
        tunggu(() -> badge.getVisibility() == View.VISIBLE);
        assertEquals("1", badge.getText().toString());
        assertEquals(View.GONE, dashboard.findViewById(R.id.menuKunjungan).getVisibility());

        cekMenuCabang(dashboard, false);
        // The notification card opens MainActivity, which NotifikasiTest uses as the notification
        // list.
        assertEquals(MainActivity.class.getName(), tujuan(dashboard, R.id.cardNotification));
        assertEquals(AplikasiActivity.class.getName(), tujuan(dashboard, R.id.menuAplikasi));

        dashboard.findViewById(R.id.menuProfil).performClick();
        DrawerLayout drawer = dashboard.findViewById(R.id.drawerLayout);
        // Robolectric tidak menggambar layar: geseran laci dijalankan seperti saat frame digambar.
        tunggu(() -> {
            // computeScroll advances the drawer's settle animation one step per call, so each
            // check of the condition also moves the drawer toward open.
            drawer.computeScroll();
            return drawer.isDrawerOpen(GravityCompat.END);
        });
        assertEquals("100234", ((TextView) dashboard.findViewById(R.id.txtSidebarNik)).getText().toString());
        // The expected label is a literal, so it must change whenever the app's version text
        // changes.
        assertEquals("BConnect v1.0.0.1", ((TextView) dashboard.findViewById(R.id.txtSidebarVersi)).getText().toString());

        // Badge ikut server pada jajak 30 detik berikutnya.
        kirimKeServer("api/notif/store", new JSONObject().put("app", "HRD").put("token", sesi.getToken())
                .put("title", "Cuti").put("message", "Cuti disetujui").toString());
        // Advancing the main looper by 30 seconds runs the next scheduled poll, which should pick
        // up the second stored notification and raise the badge to "2".
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        tunggu(() -> "2".contentEquals(badge.getText()));
    }

    @Test
    public void kantorPusatMelihatEmpatMenuTambahan() {
        // With branch N1000, cekMenuCabang is run with kantorPusat true, so this user must see the
        // extra menus.
        masukSebagai("100500", "SARI DEWI", "N1000");
        cekMenuCabang(Robolectric.buildActivity(DashboardActivity.class).setup().get(), true);
        // AplikasiActivity must show the same head-office menus as the dashboard.
        cekMenuCabang(Robolectric.buildActivity(AplikasiActivity.class).setup().get(), true);
    }

    @Test
    public void layarAplikasiCabangBiasa() {
        masukSebagai("100234", "BUDI SANTOSO", "C0101");
        cekMenuCabang(Robolectric.buildActivity(AplikasiActivity.class).setup().get(), false);
    }

    @Test
    public void sinkronProfilBerkalaDanSesiKedaluwarsaKembaliKeLogin() {
        // The name is stored short as "BUDI", so the name text reaching "BUDI SANTOSO" shows the
        // profile sync ran and overwrote it.
        SessionManager sesi = masukSebagai("100234", "BUDI", "C0101");
        // Jabatan kosong dari server tidak menimpa yang tersimpan.
        server.data.karyawan.get(0).put("jabatan", "");
        // Called with 31 before the dashboard starts so a profile sync is due at startup; after
        // it, shouldSyncProfile must be false again.
        mundurkanSinkronProfil(31);
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        tunggu(() -> "BUDI SANTOSO".contentEquals(((TextView) dashboard.findViewById(R.id.txtNamaUser)).getText()));
        assertEquals("Toko Cabang Satu", sesi.getNamaCabang());
        // "SPV" is still present because the empty jabatan sent by the server was ignored.
        assertEquals("SPV", sesi.getJabatan());
        assertTrue(sesi.isProfileComplete());
        assertFalse(sesi.shouldSyncProfile());

        // With the server's device list empty, the next sync must end the session: the dashboard
        // finishes, LoginActivity is started and isLogin turns false.
        server.data.perangkat.clear();
        mundurkanSinkronProfil(31);
        DashboardActivity lagi = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        // Waits for finishing before reading the started intent, since the redirect happens after
        // the asynchronous sync.
        tunggu(lagi::isFinishing);
        assertEquals(LoginActivity.class.getName(), shadowOf(lagi).getNextStartedActivity().getComponent().getClassName());
        assertFalse(sesi.isLogin());
    }
}
