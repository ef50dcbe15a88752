/*
 * Robolectric unit tests for the rules the screens depend on. They cover SessionManager profile
 * completeness and radius-free branches; SessionAbsensi history merging, sync age and the daily
 * reset; AbsensiRepository time parsing; NotifRepository push caching per token and read flags;
 * and OpnameSession with OpnameApiConfig URL building. Each test works on the application's stored
 * preferences, so later assertions in a test depend on the writes before them.
 */
package com.obrevel.erpmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Aturan yang menjadi dasar pekerjaan: sesi, cache absensi, cache notifikasi dan URL opname. */
@RunWith(RobolectricTestRunner.class)
public class AturanTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void profilLengkapMenolakPengisiKosong() {
        SessionManager sesi = new SessionManager(app);
        assertFalse(sesi.isProfileComplete());
        // A blank name falls back to "User" and keeps the profile incomplete; a blank branch code
        // does the same below.
        sesi.saveLogin("100234", " ", "C0101", "", "SPV", "", "", "", "tok", "hp");
        assertEquals("User", sesi.getNama());
        assertFalse(sesi.isProfileComplete());
        sesi.saveLogin("100234", "Budi", "  ", "", "SPV", "", "", "", "tok", "hp");
        assertFalse(sesi.isProfileComplete());
        // A lowercase branch code is accepted and stored as given, and it is not radius-free.
        sesi.saveLogin("100234", "Budi", "c0101", "", "SPV", "", "", "", "tok", "hp");
        assertTrue(sesi.isProfileComplete());
        assertEquals("c0101", sesi.getNamaCabang());
        assertFalse(sesi.isCabangBebasRadius());
        // An empty name leaves the stored name unchanged; branch code n1111 makes the branch
        // radius-free and the head office, and profile sync is then no longer needed.
        sesi.updateProfile("", "n1111", "Kantor Pusat", "HRD", "", "1", "2");
        assertEquals("Budi", sesi.getNama());
        assertTrue(sesi.isCabangBebasRadius());
        assertTrue(sesi.isKantorPusat());
        assertFalse(sesi.shouldSyncProfile());
    }

    @Test
    public void riwayatAbsensiDirapikanDanDireset() throws Exception {
        SessionAbsensi absen = new SessionAbsensi(app);
        assertTrue(absen.tambahRiwayat("1", "2026-12-17 08:00:00", ""));
        // Tidak ada sesi baru selama sesi terakhir masih terbuka.
        assertFalse(absen.tambahRiwayat("1", "2026-12-17 09:00:00", ""));
        assertTrue(absen.masihMasuk("1"));
        assertTrue(absen.updateKeluar("1", "2026-12-17 12:00:00"));
        assertFalse(absen.updateKeluar("1", "2026-12-17 12:30:00"));
        // Adding the same in time again after the session has closed is refused as a duplicate.
        assertFalse(absen.tambahRiwayat("1", "2026-12-17 08:00:00", ""));

        // The server list has an open session with JSON null keluar, a closed 07:30 session and a
        // duplicate 07:30 session with empty keluar.
        JSONArray server = new JSONArray()
                .put(new JSONObject().put("masuk", "2026-12-17 13:00:00").put("keluar", JSONObject.NULL))
                .put(new JSONObject().put("masuk", "2026-12-17 07:30:00").put("keluar", "2026-12-17 11:00:00"))
                .put(new JSONObject().put("masuk", "2026-12-17 07:30:00").put("keluar", ""));
        absen.replaceRiwayatHariIni("1", server);
        absen.tambahRiwayat("2", "2026-12-17 08:00:00", "");
        JSONArray satu = absen.getRiwayatByNik("1");
        // After the replace, the two 07:30 rows merge into one that keeps 11:00 and comes first,
        // and the open session reads keluar as "".
        assertEquals(2, satu.length());
        assertEquals("2026-12-17 11:00:00", satu.getJSONObject(0).getString("keluar"));
        assertEquals("", satu.getJSONObject(1).getString("keluar"));
        assertTrue(absen.masihMasuk("1"));
        // Replacing NIK 1's history leaves NIK 2's row untouched.
        assertEquals(1, absen.jumlahRiwayat("2"));

        absen.simpanStatusSinkron("1", false);
        assertFalse(absen.isBolehMasuk("1"));
        assertTrue(absen.getUmurSinkronMs("1") < 60_000L);
        // A NIK that was never synced has age Long.MAX_VALUE, so it always counts as stale.
        assertEquals(Long.MAX_VALUE, absen.getUmurSinkronMs("2"));

        // Tanggal tersimpan kemarin: semua isi dibuang saat dibaca lagi.
        SharedPreferences pref = app.getSharedPreferences("session_absensi", 0);
        // A stored date in the past makes the next read drop all rows, and entry becomes allowed
        // again.
        pref.edit().putString("tanggal_absensi", "2000-01-01").commit();
        assertEquals(0, new SessionAbsensi(app).getRiwayat().length());
        assertTrue(absen.isBolehMasuk("1"));
    }

    @Test
    public void jamDariWaktuServer() {
        assertEquals("08:05:30", AbsensiRepository.ambilJam("2026-12-17 08:05:30"));
        // The T separator is handled the same way, and the fractional seconds are kept.
        assertEquals("08:05:30.5", AbsensiRepository.ambilJam("2026-12-17T08:05:30.5"));
        assertEquals("08:05", AbsensiRepository.ambilJam("08:05"));
        assertEquals("", AbsensiRepository.ambilJam("null"));
        assertTrue(AbsensiRepository.isEmptyOrNull(" NULL "));
        assertFalse(AbsensiRepository.isEmptyOrNull("0"));
    }

    @Test
    public void notifikasiDariPushPerTokenDanStatusBaca() throws Exception {
        new SessionManager(app).saveToken("tokA");
        NotifRepository.addFromPush(app, "N9", "", "Judul", "Isi");
        // A second push with the same id N9 is ignored, keeping the first title, and a push with
        // an empty id is dropped, so one item remains.
        NotifRepository.addFromPush(app, "N9", "HRD", "Lain", "Lain");
        NotifRepository.addFromPush(app, "", "HRD", "Tanpa id", "x");
        List<JSONObject> a = muat("tokA");
        assertEquals(1, a.size());
        assertEquals("Judul", a.get(0).getString("title"));
        assertFalse(NotifRepository.isRead(a.get(0)));
        assertTrue(NotifRepository.timestamp(a.get(0)) > 0);

        NotifRepository.markRead(app, "tokA", List.of("N9"));
        assertTrue(NotifRepository.isRead(muat("tokA").get(0)));
        // Cache hanya dipercaya untuk token yang sama.
        assertTrue(muat("tokB").isEmpty());

        // The key is the trimmed notif_id when present, otherwise "id:" followed by id.
        assertEquals("N1", NotifRepository.key(new JSONObject().put("notif_id", " N1 ").put("id", 5)));
        assertEquals("id:5", NotifRepository.key(new JSONObject().put("id", 5)));
        // A null item counts as read; the string "1" is read, while "ya" is not.
        assertTrue(NotifRepository.isRead(null));
        assertTrue(NotifRepository.isRead(new JSONObject().put("is_read", "1")));
        assertFalse(NotifRepository.isRead(new JSONObject().put("is_read", "ya")));
    }

    private List<JSONObject> muat(String token) throws InterruptedException {
        List<JSONObject> hasil = new ArrayList<>();
        boolean[] selesai = {false};
        NotifRepository.loadCached(app, token, items -> {
            hasil.addAll(items);
            selesai[0] = true;
        });
        // Waits up to 200 rounds of 10 ms plus a main-looper idle, about 2 s, for the loadCached
        // callback, then fails if it never came.
        for (int i = 0; i < 200 && !selesai[0]; i++) {
            Thread.sleep(10);
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        assertTrue(selesai[0]);
        return hasil;
    }

    @Test
    public void urlOpnameDariIpPathDanNamaApi() {
        OpnameSession sesi = new OpnameSession(app);
        sesi.saveLogin(7, "opname1", "Andi", 1, "C0101", "Cabang");
        sesi.saveServer(" 192.168.1.50/ ", "/opname/opname-beta/", " ci3 ");
        // Ganti server membuang login lama.
        assertFalse(sesi.isLogin());
        assertEquals("http://192.168.1.50/opname/opname-beta/ci3/", sesi.getBaseUrl());
        assertEquals(sesi.getBaseUrl(), OpnameApiConfig.getBaseUrl(app));
        // Path values are URL-encoded: the slash becomes %2F and the space becomes +.
        assertEquals("http://192.168.1.50/opname/opname-beta/ci3/getdata/product/1/TOKO/A%2FB+1",
                OpnameApiConfig.PRODUCT(app, 1, "TOKO", "A/B 1"));
        assertEquals("http://192.168.1.50/opname/opname-beta/ci3/getdata/getRacks/3/GUDANG",
                OpnameApiConfig.RACKS(app, 3, "GUDANG"));

        // An explicit https scheme is kept, and an empty path adds no segment.
        sesi.saveServer("https://opname.lokal", "", "api");
        assertEquals("https://opname.lokal/api/opname/do_finish", OpnameApiConfig.FINISH(app));
        sesi.saveLogin(7, "opname1", "Andi", 0, "C0101", "Cabang");
        // The same login saved with 0 instead of 1 in the fourth argument is not a valid session.
        assertFalse(sesi.isSessionValid());
        sesi.clearAll();
        assertFalse(sesi.hasServer());
        // After clearAll, LOGIN yields nothing before its endpoint path.
        assertEquals("", OpnameApiConfig.LOGIN(app).replace("opname/do_login", ""));
    }
}
