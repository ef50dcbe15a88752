/*
 * Robolectric tests for the work attendance screen. They simulate a GPS fix through the shadow
 * LocationManager and cover check-in and check-out inside a branch radius, a server refusal
 * outside it, and a radius-free branch opened without GPS. Other cases are a dashboard prefetch
 * that updates an already open screen, two full sessions closing the day, a connection dropped
 * mid-save, and offline use of the cache. Server state is prepared directly with kirimKeServer,
 * and the base URL is switched through the NetworkClient.PROPERTI_SERVER system property.
 */
package com.obrevel.erpmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/** Pekerjaan 8: absensi kerja. */
public class AbsensiKaryawanTest extends UjiDasar {

    /**
     * Delivers a GPS fix with 8 m accuracy and both wall-clock and elapsed-realtime set to now.
     */
    private void gpsMenemukan(double lat, double lng) {
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location lokasi = new Location(LocationManager.GPS_PROVIDER);
        lokasi.setLatitude(lat);
        lokasi.setLongitude(lng);
        lokasi.setAccuracy(8f);
        lokasi.setTime(System.currentTimeMillis());
        lokasi.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(lm).simulateLocation(lokasi);
    }

    private AbsenKaryawanActivity bukaDenganGps(double lat, double lng) {
        // Permissions are granted before the activity is built, so the screen starts asking for a
        // location right away.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        // Tanpa visible(): Robolectric memajukan jam saat animasi berjalan, melewati batas GPS 25 detik.
        AbsenKaryawanActivity layar = Robolectric.buildActivity(AbsenKaryawanActivity.class)
                .create().start().postCreate(null).resume().get();
        TextView status = layar.findViewById(R.id.txtStatusLokasi);
        // Until a fix arrives, the status line shows the waiting text.
        assertEquals("Mengambil lokasi terbaru...", status.getText().toString());
        gpsMenemukan(lat, lng);
        tunggu(() -> status.getText().toString().startsWith("GPS siap"));
        // The 8f accuracy set in gpsMenemukan appears as "8 meter".
        assertTrue(status.getText().toString().contains("Akurasi GPS: 8 meter"));
        return layar;
    }

    private static String tombol(AbsenKaryawanActivity layar) {
        AppCompatButton btn = layar.findViewById(R.id.btnHadir);
        // A disabled button is prefixed "(mati)", so one string comparison checks both the label
        // and the enabled state.
        return btn.isEnabled() ? btn.getText().toString() : "(mati) " + btn.getText();
    }

    @Test
    public void masukLaluKeluarDalamRadiusCabang() {
        masukSebagai("100234", "BUDI SANTOSO", "C0101");
        // The test expects these coordinates to be inside the C0101 radius;
        // diLuarRadiusDitolakServer uses a distant point instead.
        AbsenKaryawanActivity layar = bukaDenganGps(-6.914800, 107.609900);
        tunggu(() -> "Absen Masuk".equals(tombol(layar)));
        assertEquals("Belum absen", ((TextView) layar.findViewById(R.id.txtRingkasanAbsen)).getText().toString());

        layar.findViewById(R.id.btnHadir).performClick();
        // Checked with no waiting: right after the click the button is disabled and shows the
        // processing text.
        assertEquals("(mati) Memproses...", tombol(layar));
        tunggu(() -> "Absen Keluar".equals(tombol(layar)));
        ViewGroup kartu = layar.findViewById(R.id.containerRiwayatAbsen);
        assertEquals(1, kartu.getChildCount());
        assertEquals("Sedang bekerja", ((TextView) layar.findViewById(R.id.txtRingkasanAbsen)).getText().toString());

        layar.findViewById(R.id.btnHadir).performClick();
        tunggu(() -> "Selesai".contentEquals(((TextView) layar.findViewById(R.id.txtRingkasanAbsen)).getText()));
        String sesi = teksLayar(kartu.getChildAt(0));
        // The card lists the title, the duration, and the in and out times in order; the duration
        // is "0j 0m" because both happen within the same minute.
        assertTrue(sesi, sesi.matches("(?s)Sesi hari ini\n0j 0m\nMasuk\n\\d\\d:\\d\\d:\\d\\d\nKeluar\n\\d\\d:\\d\\d:\\d\\d\n"));
        // Dua sesi sehari: sesudah keluar pertama masih boleh masuk lagi.
        assertEquals("Absen Masuk", tombol(layar));
    }

    @Test
    public void diLuarRadiusDitolakServer() {
        masukSebagai("100234", "BUDI SANTOSO", "C0101");
        AbsenKaryawanActivity layar = bukaDenganGps(-6.200000, 106.816666);
        tunggu(() -> "Absen Masuk".equals(tombol(layar)));
        layar.findViewById(R.id.btnHadir).performClick();
        tunggu(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(teksLayar(dialog.getWindow().getDecorView()).contains("di luar radius cabang"));
        assertEquals("Absen Masuk", tombol(layar));
        // A refused check-in adds no session card and leaves the button unchanged.
        assertEquals(0, ((ViewGroup) layar.findViewById(R.id.containerRiwayatAbsen)).getChildCount());
    }

    @Test
    public void cabangBebasRadiusTanpaGpsDanPrefetchMemperbaruiLayar() throws Exception {
        masukSebagai("100500", "SARI DEWI", "N1000");
        // Built with setup() and with no location permission or fix; the test expects the button
        // to appear anyway for this branch.
        AbsenKaryawanActivity layar = Robolectric.buildActivity(AbsenKaryawanActivity.class).setup().get();
        tunggu(() -> "Absen Masuk".equals(tombol(layar)));
        // Only the first 7 characters of the greeting are compared, since the rest varies.
        assertEquals("Selamat", ((TextView) layar.findViewById(R.id.txtSapaanAbsen)).getText().toString().substring(0, 7));

        // Absen masuk tercatat dari perangkat lain; status lokal dianggap basi.
        kirimKeServer("api/store_absensi_karyawan",
                new JSONObject().put("nik", "100500").put("jenis_absen", "masuk").toString());
        // Writing a sync time of 1 under sync_ms_100500 makes the cached status look far older
        // than 60 s.
        app.getSharedPreferences("session_absensi", 0).edit().putLong("sync_ms_100500", 1L).commit();
        // The test relies on opening the dashboard to start a prefetch whose broadcast updates the
        // already open screen.
        Robolectric.buildActivity(DashboardActivity.class).setup();
        tunggu(() -> "Absen Keluar".equals(tombol(layar)));
        assertEquals(1, ((ViewGroup) layar.findViewById(R.id.containerRiwayatAbsen)).getChildCount());
    }

    @Test
    public void duaSesiPenuhMenutupAbsensiHariIni() throws Exception {
        masukSebagai("100500", "SARI DEWI", "N1000");
        for (String jenis : new String[]{"masuk", "keluar", "masuk", "keluar"}) {
            // Sesi dibedakan oleh jam masuknya (per detik).
            if (jenis.equals("masuk")) Thread.sleep(1100);
            kirimKeServer("api/store_absensi_karyawan",
                    new JSONObject().put("nik", "100500").put("jenis_absen", jenis).toString());
        }
        AbsenKaryawanActivity layar = Robolectric.buildActivity(AbsenKaryawanActivity.class).setup().get();
        // After two closed sessions the button is disabled with the finished label, and the newest
        // session ("Sesi 2") is the first card.
        tunggu(() -> "(mati) Absensi Hari Ini Selesai".equals(tombol(layar)));
        ViewGroup kartu = layar.findViewById(R.id.containerRiwayatAbsen);
        assertEquals(2, kartu.getChildCount());
        assertTrue(teksLayar(kartu.getChildAt(0)).startsWith("Sesi 2"));
    }

    @Test
    public void masukKeduaYangPutusSebelumTersimpanBelumTercatat() throws Exception {
        masukSebagai("100500", "SARI DEWI", "N1000");
        for (String jenis : new String[]{"masuk", "keluar"}) {
            kirimKeServer("api/store_absensi_karyawan",
                    new JSONObject().put("nik", "100500").put("jenis_absen", jenis).toString());
        }
        AbsenKaryawanActivity layar = Robolectric.buildActivity(AbsenKaryawanActivity.class).setup().get();
        tunggu(() -> "Absen Masuk".equals(tombol(layar)));

        // Koneksi absen masuk putus tanpa jawaban; pemeriksaan ulang sesudahnya sampai ke server.
        try (ServerSocket putus = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            System.setProperty(NetworkClient.PROPERTI_SERVER, "http://127.0.0.1:" + putus.getLocalPort() + "/");
            layar.findViewById(R.id.btnHadir).performClick();
            Socket koneksi = putus.accept();
            System.setProperty(NetworkClient.PROPERTI_SERVER, server.baseUrl());
            koneksi.close();
        }
        tunggu(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        String pesan = teksLayar(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        // After the recheck the screen reports the check-in as not recorded and still offers
        // check-in.
        assertTrue(pesan, pesan.contains("Absensi Anda BELUM tercatat"));
        assertEquals("Absen Masuk", tombol(layar));
    }

    @Test
    public void tanpaServerMemakaiCacheDanKoneksiPutusDiperiksaUlang() throws Exception {
        masukSebagai("100500", "SARI DEWI", "N1000");
        AbsenKaryawanActivity layar = Robolectric.buildActivity(AbsenKaryawanActivity.class).setup().get();
        tunggu(() -> "Absen Masuk".equals(tombol(layar)));
        layar.findViewById(R.id.btnHadir).performClick();
        tunggu(() -> "Absen Keluar".equals(tombol(layar)));
        layar.finish();

        // With the server stopped, a new screen must rebuild its state from the local cache alone.
        server.berhenti();
        AbsenKaryawanActivity offline = Robolectric.buildActivity(AbsenKaryawanActivity.class).setup().get();
        tunggu(() -> "Absen Keluar".equals(tombol(offline)));
        assertEquals(1, ((ViewGroup) offline.findViewById(R.id.containerRiwayatAbsen)).getChildCount());

        offline.findViewById(R.id.btnHadir).performClick();
        tunggu(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        String pesan = teksLayar(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(pesan, pesan.contains("Tidak dapat terhubung ke server absensi"));
        assertEquals("Absen Keluar", tombol(offline));
        // The failed check-out leaves the cached session's keluar empty.
        assertFalse(new SessionAbsensi(app).getRiwayatByNik("100500").optJSONObject(0).optString("keluar").length() > 0);
    }
}
