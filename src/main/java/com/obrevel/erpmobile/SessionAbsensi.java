/*
 * Keeps a per-day attendance cache in SharedPreferences: a JSON array of entries holding nik,
 * masuk, keluar and tanggal strings, plus a sync timestamp and an entry-allowed flag for each NIK.
 * Methods that read or update this data first run cekPergantianHari, directly or through
 * getRiwayat, so anything stored under an earlier Asia/Jakarta date is wiped before use. Local
 * check-ins are added by tambahRiwayat and closed by updateKeluar, while replaceRiwayatHariIni
 * swaps one NIK's entries for a supplied list. rapikanSesi normalises one NIK's entries by
 * removing duplicate check-in times and sorting them, and every per-NIK read goes through it.
 */
package com.obrevel.erpmobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Cache lokal absensi berbasis tanggal Asia/Jakarta.
 * Data direset otomatis saat hari berganti.
 */
public class SessionAbsensi {

    private static final String TAG = "SessionAbsensi";
    private static final String PREF_NAME = "session_absensi";

    /**
     * Holds the whole entry array as one JSON string, which is rewritten in full on every save.
     */
    private static final String KEY_RIWAYAT = "riwayat_absensi_v2";
    private static final String KEY_RIWAYAT_LAMA = "riwayat_absensi";
    private static final String KEY_TANGGAL = "tanggal_absensi";
    /**
     * The NIK is appended to these prefixes to form per-employee keys, and those keys are wiped
     * along with everything else when the day changes.
     */
    private static final String KEY_SYNC_PREFIX = "sync_ms_";
    private static final String KEY_BOLEH_MASUK_PREFIX = "boleh_masuk_";

    private final SharedPreferences preferences;

    /**
     * The application context keeps the preferences independent of the caller's lifetime, and the
     * day check runs before the instance is used at all.
     */
    public SessionAbsensi(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        cekPergantianHari();

        // Data under KEY_RIWAYAT_LAMA is removed and never read; entries are only ever loaded from
        // KEY_RIWAYAT.
        if (preferences.contains(KEY_RIWAYAT_LAMA)) {
            preferences.edit().remove(KEY_RIWAYAT_LAMA).apply();
        }
    }

    /**
     * The date is always taken in Asia/Jakarta, whatever the device time zone, so at 18:00 UTC the
     * cache already counts as the next day and is reset.
     */
    private String getTanggalHariIni() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        format.setTimeZone(TimeZone.getTimeZone("Asia/Jakarta"));
        return format.format(new Date());
    }

    /**
     * Every NIK and time comparison passes through here, so null becomes empty and " 123 " matches
     * "123".
     */
    private String safeString(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * A mismatch, including the first run when no date is stored yet, clears the entire preference
     * file: entries, sync times and flags for every NIK. Today's date is then written so the reset
     * happens once per day.
     */
    private void cekPergantianHari() {
        String tanggalTersimpan = preferences.getString(KEY_TANGGAL, "");
        String hariIni = getTanggalHariIni();

        if (tanggalTersimpan == null || !hariIni.equals(tanggalTersimpan)) {
            Log.d(TAG, "Pergantian hari. Session absensi direset.");
            preferences.edit().clear().putString(KEY_TANGGAL, hariIni).apply();
        }
    }

    /**
     * Returns true only when a new entry is stored. It refuses blank input, a NIK whose latest
     * entry is still open, and a check-in time already recorded for that NIK. A non-empty keluar
     * is stored as given, so the entry can be created already closed.
     */
    public boolean tambahRiwayat(String nik, String masuk, String keluar) {
        String cleanNik = safeString(nik);
        String cleanMasuk = safeString(masuk);
        String cleanKeluar = safeString(keluar);

        if (cleanNik.isEmpty() || cleanMasuk.isEmpty()) {
            Log.w(TAG, "Gagal tambah riwayat karena NIK atau waktu masuk kosong");
            return false;
        }

        // The date check runs before the open-entry test, so an entry left open yesterday cannot
        // block today's check-in.
        cekPergantianHari();

        if (masihMasuk(cleanNik)) {
            Log.w(TAG, "NIK " + cleanNik + " masih memiliki absensi aktif");
            return false;
        }

        // A repeated check-in with the same time is refused without a log message. The comparison
        // uses normalised entries, so surrounding spaces do not make it count as new.
        if (adaSesi(cleanNik, cleanMasuk)) {
            return false;
        }

        try {
            JSONArray array = getRiwayat();
            JSONObject object = new JSONObject();
            object.put("nik", cleanNik);
            object.put("masuk", cleanMasuk);
            object.put("keluar", cleanKeluar);
            object.put("tanggal", getTanggalHariIni());
            array.put(object);

            simpanRiwayat(array);
            Log.d(TAG, "Riwayat masuk berhasil disimpan untuk NIK " + cleanNik);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Gagal menambah riwayat absensi", e);
            return false;
        }
    }

    /**
     * Closes only the newest open entry for the NIK. Older open entries stay open, and nothing is
     * saved when no open entry exists.
     */
    public boolean updateKeluar(String nik, String keluar) {
        String cleanNik = safeString(nik);
        String cleanKeluar = safeString(keluar);

        if (cleanNik.isEmpty() || cleanKeluar.isEmpty()) {
            Log.w(TAG, "Gagal update keluar karena NIK atau waktu keluar kosong");
            return false;
        }

        cekPergantianHari();

        try {
            JSONArray array = getRiwayat();
            boolean berhasil = false;

            for (int i = array.length() - 1; i >= 0; i--) {
                JSONObject object = array.optJSONObject(i);
                if (object == null) {
                    continue;
                }

                String nikData = safeString(object.optString("nik", ""));
                String masukData = safeString(object.optString("masuk", ""));
                String keluarData = safeString(object.optString("keluar", ""));

                if (cleanNik.equals(nikData) && !masukData.isEmpty() && keluarData.isEmpty()) {
                    // The object is changed inside the parsed array, and that whole array is then
                    // written back.
                    object.put("keluar", cleanKeluar);
                    berhasil = true;
                    break;
                }
            }

            if (!berhasil) {
                Log.w(TAG, "Tidak ditemukan absensi aktif untuk NIK " + cleanNik);
                return false;
            }

            simpanRiwayat(array);
            Log.d(TAG, "Waktu keluar berhasil diperbarui untuk NIK " + cleanNik);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Gagal memperbarui waktu keluar", e);
            return false;
        }
    }

    /**
     * Each save also rewrites today's date, and a null array is stored as an empty one.
     */
    private void simpanRiwayat(JSONArray array) {
        if (array == null) {
            array = new JSONArray();
        }

        preferences.edit()
                .putString(KEY_TANGGAL, getTanggalHariIni())
                .putString(KEY_RIWAYAT, array.toString())
                .apply();
    }

    /**
     * Each call parses the stored string again. Edits to the returned array persist only if it is
     * passed to simpanRiwayat. Blank or unparsable data is returned as an empty array and is
     * overwritten by the next save.
     */
    public JSONArray getRiwayat() {
        cekPergantianHari();

        try {
            String raw = preferences.getString(KEY_RIWAYAT, "[]");
            if (raw == null || raw.trim().isEmpty()) {
                return new JSONArray();
            }
            return new JSONArray(raw);
        } catch (Exception e) {
            Log.e(TAG, "Gagal membaca session riwayat", e);
            return new JSONArray();
        }
    }

    /**
     * The result is passed through rapikanSesi. It therefore holds rebuilt objects without
     * duplicates, sorted by masuk, stamped with today's date, with entries lacking masuk removed.
     */
    public JSONArray getRiwayatByNik(String nik) {
        String cleanNik = safeString(nik);
        JSONArray hasil = new JSONArray();
        if (cleanNik.isEmpty()) {
            return hasil;
        }

        JSONArray semuaRiwayat = getRiwayat();

        for (int i = 0; i < semuaRiwayat.length(); i++) {
            JSONObject object = semuaRiwayat.optJSONObject(i);
            if (object == null) {
                continue;
            }

            String nikData = safeString(object.optString("nik", ""));
            if (cleanNik.equals(nikData)) {
                hasil.put(object);
            }
        }

        return rapikanSesi(cleanNik, hasil);
    }

    /**
     * Only the last entry for the NIK decides the result. For entries [open, closed], it returns
     * false even though the earlier one is open.
     */
    public boolean masihMasuk(String nik) {
        String cleanNik = safeString(nik);
        if (cleanNik.isEmpty()) {
            return false;
        }

        JSONArray array = getRiwayat();

        for (int i = array.length() - 1; i >= 0; i--) {
            JSONObject object = array.optJSONObject(i);
            if (object == null) {
                continue;
            }

            String nikData = safeString(object.optString("nik", ""));
            if (!cleanNik.equals(nikData)) {
                continue;
            }

            String masuk = safeString(object.optString("masuk", ""));
            String keluar = safeString(object.optString("keluar", ""));

            return !masuk.isEmpty() && keluar.isEmpty();
        }

        return false;
    }

    /**
     * Unlike masihMasuk, this skips closed entries, so for [open, closed] it returns the earlier
     * open one. The object comes from a fresh parse, so editing it does not change storage.
     */
    public JSONObject getAbsensiAktif(String nik) {
        String cleanNik = safeString(nik);
        if (cleanNik.isEmpty()) {
            return null;
        }

        JSONArray array = getRiwayat();

        for (int i = array.length() - 1; i >= 0; i--) {
            JSONObject object = array.optJSONObject(i);
            if (object == null) {
                continue;
            }

            String nikData = safeString(object.optString("nik", ""));
            String masuk = safeString(object.optString("masuk", ""));
            String keluar = safeString(object.optString("keluar", ""));

            if (cleanNik.equals(nikData) && !masuk.isEmpty() && keluar.isEmpty()) {
                return object;
            }
        }

        return null;
    }

    /**
     * Counts are taken after duplicates are removed, so two raw entries with the same masuk count
     * as one.
     */
    public boolean adaRiwayat(String nik) {
        return getRiwayatByNik(nik).length() > 0;
    }

    public int jumlahRiwayat(String nik) {
        return getRiwayatByNik(nik).length();
    }

    /**
     * Builds at most one session. A blank masuk yields an empty list, which removes every entry
     * for the NIK.
     */
    public boolean replaceRiwayatHariIni(String nik, String masuk, String keluar) {
        JSONArray sesiServer = new JSONArray();
        try {
            String cleanMasuk = safeString(masuk);
            if (!cleanMasuk.isEmpty()) {
                JSONObject item = new JSONObject();
                item.put("masuk", cleanMasuk);
                item.put("keluar", safeString(keluar));
                sesiServer.put(item);
            }
        } catch (Exception e) {
            Log.e(TAG, "Gagal menyiapkan sesi absensi", e);
            return false;
        }

        return replaceRiwayatHariIni(nik, sesiServer);
    }

    /**
     * Entries of other NIKs keep their order. This NIK's entries are dropped and the normalised
     * new sessions are appended at the end. A null list behaves like an empty one and deletes the
     * NIK's entries.
     */
    public synchronized boolean replaceRiwayatHariIni(String nik, JSONArray sesiServer) {
        String cleanNik = safeString(nik);
        if (cleanNik.isEmpty()) {
            return false;
        }

        cekPergantianHari();

        try {
            JSONArray lama = getRiwayat();
            JSONArray hasil = new JSONArray();

            for (int i = 0; i < lama.length(); i++) {
                JSONObject object = lama.optJSONObject(i);
                if (object == null) {
                    continue;
                }

                String nikData = safeString(object.optString("nik", ""));
                if (!cleanNik.equals(nikData)) {
                    hasil.put(object);
                }
            }

            JSONArray rapi = rapikanSesi(cleanNik, sesiServer == null ? new JSONArray() : sesiServer);
            for (int i = 0; i < rapi.length(); i++) {
                hasil.put(rapi.getJSONObject(i));
            }

            simpanRiwayat(hasil);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "Gagal mengganti cache absensi dari server", e);
            return false;
        }
    }

    /**
     * Entries are keyed by cleaned masuk, and those without one are dropped. With two entries for
     * the same masuk, the later one replaces the earlier one unless the earlier is closed and the
     * later is still open. Either order of ("08:00","") and ("08:00","17:00") therefore keeps
     * 17:00. Rebuilt objects take the given NIK and today's date, and all other fields are
     * dropped.
     */
    private JSONArray rapikanSesi(String nik, JSONArray input) {
        Map<String, JSONObject> unik = new LinkedHashMap<>();

        for (int i = 0; i < input.length(); i++) {
            JSONObject item = input.optJSONObject(i);
            if (item == null) {
                continue;
            }

            String masuk = bersihkanWaktu(item.optString("masuk", ""));
            String keluar = bersihkanWaktu(item.optString("keluar", ""));
            if (masuk.isEmpty()) {
                continue;
            }

            JSONObject existing = unik.get(masuk);
            if (existing == null || safeString(existing.optString("keluar", "")).isEmpty() || !keluar.isEmpty()) {
                try {
                    JSONObject bersih = new JSONObject();
                    bersih.put("nik", nik);
                    bersih.put("masuk", masuk);
                    bersih.put("keluar", keluar);
                    bersih.put("tanggal", getTanggalHariIni());
                    unik.put(masuk, bersih);
                } catch (Exception e) {
                    Log.e(TAG, "Gagal merapikan sesi absensi", e);
                }
            }
        }

        List<String> urutan = new ArrayList<>(unik.keySet());
        // Keys are sorted as plain strings. "08:00" comes before "13:05", but "8:00" sorts after
        // "13:05".
        Collections.sort(urutan);

        JSONArray hasil = new JSONArray();
        for (String waktu : urutan) {
            hasil.put(unik.get(waktu));
        }

        return hasil;
    }

    private boolean adaSesi(String nik, String masuk) {
        String targetMasuk = bersihkanWaktu(masuk);
        JSONArray riwayat = getRiwayatByNik(nik);

        for (int i = 0; i < riwayat.length(); i++) {
            JSONObject item = riwayat.optJSONObject(i);
            if (item == null) {
                continue;
            }

            if (targetMasuk.equals(bersihkanWaktu(item.optString("masuk", "")))) {
                return true;
            }
        }

        return false;
    }

    /**
     * The literal text null, in any letter case, is treated like an empty time.
     */
    private String bersihkanWaktu(String value) {
        String clean = safeString(value);
        if (clean.equalsIgnoreCase("null")) {
            return "";
        }
        return clean;
    }

    /**
     * Removes only this NIK's entries; its sync time and flag remain stored.
     */
    public boolean hapusRiwayatNik(String nik) {
        return replaceRiwayatHariIni(nik, "", "");
    }

    /**
     * Both values last until the next day change wipes them.
     */
    public void simpanStatusSinkron(String nik, boolean bolehMasuk) {
        String cleanNik = safeString(nik);
        if (cleanNik.isEmpty()) {
            return;
        }

        cekPergantianHari();
        preferences.edit()
                .putLong(KEY_SYNC_PREFIX + cleanNik, System.currentTimeMillis())
                .putBoolean(KEY_BOLEH_MASUK_PREFIX + cleanNik, bolehMasuk)
                .apply();
    }

    /**
     * Returns Long.MAX_VALUE when no sync has been stored today, so any age limit treats the NIK
     * as stale. A clock moved backwards gives 0 instead of a negative age. A sync five minutes ago
     * gives 300000.
     */
    public long getUmurSinkronMs(String nik) {
        String cleanNik = safeString(nik);
        cekPergantianHari();
        long lastSync = preferences.getLong(KEY_SYNC_PREFIX + cleanNik, 0L);
        if (lastSync <= 0L) {
            return Long.MAX_VALUE;
        }
        return Math.max(0L, System.currentTimeMillis() - lastSync);
    }

    /**
     * Defaults to true when no status has been stored today.
     */
    public boolean isBolehMasuk(String nik) {
        cekPergantianHari();
        return preferences.getBoolean(KEY_BOLEH_MASUK_PREFIX + safeString(nik), true);
    }

    /**
     * Clears all NIKs and sync state, then writes today's date so the next day check does not
     * clear again.
     */
    public void clear() {
        preferences.edit()
                .clear()
                .putString(KEY_TANGGAL, getTanggalHariIni())
                .apply();
        Log.d(TAG, "Session absensi berhasil dibersihkan");
    }
}
