/*
 * Tests the notification list (MainActivity) against the test server. Notifications are stored
 * through api/notif/store and delivered with antarPush. The server's unread count is read over
 * HTTP to confirm read marks reach it. Cases cover opening the list from the dashboard and from a
 * tapped push, including a later tap arriving through onNewIntent. They also cover the
 * NotifRepository merge of server and pushed copies, startup with SDK_INT forced to 30, and the
 * empty list.
 */
package com.obrevel.erpmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** Pekerjaan 6: daftar notifikasi. */
public class NotifikasiTest extends UjiDasar {

    /**
     * Stores a notification under app "Opname" and returns the notif_id the server assigned,
     * parsed from the store response.
     */
    private String simpan(String token, String judul) throws Exception {
        return new JSONObject(kirimKeServer("api/notif/store", new JSONObject().put("app", "Opname")
                .put("token", token).put("title", judul).put("message", "Isi " + judul).toString()))
                .getString("notif_id");
    }

    /** Jumlah belum dibaca menurut server; -1 bila permintaan gagal (ditunggu ulang). */
    private int belumDibacaDiServer(String token) {
        try {
            java.net.URL url = new java.net.URL(server.baseUrl() + "api/notifikasi/unread-count?token=" + token);
            return new JSONObject(new String(url.openStream().readAllBytes())).getInt("total");
        } catch (Exception e) {
            return -1;
        }
    }

    @Test
    public void daftarDariDashboardDibacaDanPushBaruMasuk() throws Exception {
        SessionManager sesi = masukSebagai("100777", "RINA KTB", "C0101");
        // One unread notification exists before the dashboard loads, so the badge becomes visible.
        simpan(sesi.getToken(), "Selisih RAK-A1");
        ActivityController<DashboardActivity> dashboard = Robolectric.buildActivity(DashboardActivity.class).setup();
        TextView badge = dashboard.get().findViewById(R.id.txtBadgeNotif);
        tunggu(() -> badge.getVisibility() == View.VISIBLE);

        dashboard.get().findViewById(R.id.cardNotification).performClick();
        // The dashboard is paused before the list opens, so the later resume exercises the badge
        // refresh on return.
        dashboard.pause();
        MainActivity daftar = ikuti(dashboard.get());
        ViewGroup list = daftar.findViewById(R.id.listContainer);
        tunggu(() -> list.getChildCount() == 1);
        String baris = teksLayar(list.getChildAt(0));
        // The row text is passed as the failure message, so a failing check shows what the row
        // contained.
        assertTrue(baris, baris.contains("Selisih RAK-A1") && baris.contains("Belum dibaca"));

        list.getChildAt(0).performClick();
        // After the tap the row must show the "Dibaca" status.
        tunggu(() -> teksLayar(list.getChildAt(0)).contains("Dibaca\n") || teksLayar(list.getChildAt(0)).endsWith("Dibaca\n"));
        // The read mark must also reach the server, bringing its unread count to 0.
        tunggu(() -> belumDibacaDiServer(sesi.getToken()) == 0);

        // Push yang masuk saat daftar terbuka ikut tampil.
        simpan(sesi.getToken(), "Selisih RAK-B1");
        // A push arriving while the list is open must add a second row without reopening the list.
        antarPush(sesi.getToken());
        tunggu(() -> list.getChildCount() == 2);

        daftar.finish();
        dashboard.resume();
        // Back on the dashboard, the badge must count only the new unread notification.
        tunggu(() -> "1".contentEquals(badge.getText()));
    }

    @Test
    public void dibukaDariPushMenandaiNotifikasiItu() throws Exception {
        SessionManager sesi = masukSebagai("100777", "RINA KTB", "C0101");
        String id = simpan(sesi.getToken(), "Selisih GDG-01");
        antarPush(sesi.getToken());
        ActivityController<MainActivity> layar = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("from_notification", true).putExtra("notif_id", id)).setup();
        ViewGroup list = layar.get().findViewById(R.id.listContainer);
        // Excluding "Belum" ensures the row is not still marked unread.
        tunggu(() -> list.getChildCount() == 1 && teksLayar(list.getChildAt(0)).contains("Dibaca\n")
                && !teksLayar(list.getChildAt(0)).contains("Belum"));
        tunggu(() -> belumDibacaDiServer(sesi.getToken()) == 0);

        // Push berikutnya diketuk saat daftar masih terbuka: intentnya sampai lewat onNewIntent.
        String idBaru = simpan(sesi.getToken(), "Lembur Sabtu");
        antarPush(sesi.getToken());
        tunggu(() -> list.getChildCount() == 2 && teksLayar(list).contains("Belum dibaca"));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent ketuk = null;
        // Finds the notification whose saved content intent carries idBaru; if several match, the
        // last one is kept.
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            Intent i = shadowOf(n.contentIntent).getSavedIntent();
            if (idBaru.equals(i.getStringExtra("notif_id"))) ketuk = i;
        }
        // newIntent delivers the tap to the already-running activity through onNewIntent, not by
        // building a new one.
        layar.newIntent(ketuk);
        tunggu(() -> !teksLayar(list).contains("Belum"));
        tunggu(() -> belumDibacaDiServer(sesi.getToken()) == 0);
    }

    @Test
    public void gabungDariServerMenjagaStatusBacaLokal() throws Exception {
        SessionManager sesi = masukSebagai("100777", "RINA KTB", "C0101");
        String lama = simpan(sesi.getToken(), "Lama");
        antarPush(sesi.getToken());
        simpan(sesi.getToken(), "Baru");
        // Marks "Lama" read and waits until the server counts only "Baru" as unread.
        NotifRepository.markRead(app, sesi.getToken(), java.util.List.of(lama));
        tunggu(() -> belumDibacaDiServer(sesi.getToken()) == 1);
        // Server kembali menyebut notifikasi itu belum dibaca; bacaan di HP ini tetap berlaku.
        kirimKeServer("api/notif/update", new JSONObject().put("notif_id", lama).put("is_read", 0).toString());

        // Results are collected in a list because the anonymous callback can only reach
        // effectively final variables.
        java.util.List<java.util.List<JSONObject>> hasil = new java.util.ArrayList<>();
        NotifRepository.refresh(app, sesi.getToken(), new NotifRepository.RefreshCallback() {
            @Override
            public void onResult(java.util.List<JSONObject> items, boolean changed) {
                hasil.add(items);
            }

            @Override
            public void onError() {
            }
        });
        tunggu(() -> !hasil.isEmpty());
        java.util.List<JSONObject> items = hasil.get(0);
        // Two items, because the pushed and server copies of "Lama" merge into one, alongside
        // "Baru".
        assertEquals(2, items.size());
        JSONObject pertama = items.get(0);
        JSONObject kedua = items.get(1);
        // Items must be ordered newest first by NotifRepository.timestamp.
        assertTrue(NotifRepository.timestamp(pertama) >= NotifRepository.timestamp(kedua));
        // The "Lama" item is picked by id because its position depends on the timestamps.
        JSONObject itemLama = lama.equals(pertama.getString("notif_id")) ? pertama : kedua;
        assertTrue(NotifRepository.isRead(itemLama));
        // Salinan server menggantikan salinan dari push.
        assertEquals("Isi Lama", itemLama.getString("message"));
        // No _local flag means the stored item is the server's copy, not the one built from the
        // push.
        assertTrue(!itemLama.optBoolean("_local", false));
    }

    @Test
    public void androidLamaMembukaDaftarDanAbsensi() throws Exception {
        masukSebagai("100500", "SARI DEWI", "N1000");
        // Seperti pemasang Android: izin signature milik aplikasi yang diminta manifest diberikan.
        PackageInfo paket = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        // permissions can be null when the package declares none, so an empty array is used
        // instead.
        for (PermissionInfo izin : paket.permissions == null ? new PermissionInfo[0] : paket.permissions) {
            if (izin.getProtection() == PermissionInfo.PROTECTION_SIGNATURE
                    && java.util.Arrays.asList(paket.requestedPermissions).contains(izin.name)) {
                shadowOf(app).grantPermissions(izin.name);
            }
        }
        // The real SDK_INT is saved so the finally block can restore it; the static field would
        // otherwise stay changed for later tests.
        int sdk = Build.VERSION.SDK_INT;
        // Di bawah Android 13 ContextCompat memeriksa izin RECEIVER_NOT_EXPORTED dari manifest.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 30);
        try {
            // The test passes if both activities complete setup without throwing under SDK_INT 30.
            Robolectric.buildActivity(MainActivity.class).setup();
            Robolectric.buildActivity(AbsenKaryawanActivity.class).setup();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void daftarKosong() {
        masukSebagai("100234", "BUDI SANTOSO", "C0101");
        MainActivity daftar = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView kosong = daftar.findViewById(R.id.txtDataKosong);
        // The empty label appears only after loading finishes with no items.
        tunggu(() -> kosong.getVisibility() == View.VISIBLE);
        assertEquals("Belum ada notifikasi", kosong.getText().toString());
        assertEquals(0, ((ViewGroup) daftar.findViewById(R.id.listContainer)).getChildCount());
    }
}
