/*
 * Stores the logged-in user's profile, token, device string and a last-profile-sync timestamp in
 * private SharedPreferences. saveLogin writes every field and marks the session logged in.
 * updateProfile and updateProfileIfChanged refresh the profile fields, and both stamp the sync
 * time that shouldSyncProfile compares with a 30-minute interval. A blank name, branch or position
 * is stored as the placeholder "User" or "-", and isProfileComplete treats those placeholders as
 * missing. Writes use commit, so their boolean result reports whether the write succeeded.
 */
package com.obrevel.erpmobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.Locale;

public class SessionManager {

    private static final String PREF_NAME = "USER_DATA";

    private static final String KEY_IS_LOGIN = "is_login";
    private static final String KEY_NIK = "nik";
    private static final String KEY_NAMA = "nama";
    private static final String KEY_CABANG = "cabang";
    private static final String KEY_NAMA_CABANG = "nama_cabang";
    private static final String KEY_JABATAN = "jabatan";
    private static final String KEY_NAMA_JABATAN = "nama_jabatan";
    private static final String KEY_LAT = "lat";
    private static final String KEY_LNG = "lng";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_DEVICE = "device";
    private static final String KEY_LAST_SYNC_PROFILE = "last_sync_profile";

    /**
     * 30 × 60 × 1000 = 1,800,000 ms, which fits in an int before widening to long.
     */
    private static final long SYNC_PROFILE_INTERVAL = 30 * 60 * 1000;

    private final SharedPreferences pref;

    public SessionManager(Context context) {
        pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    /**
     * nik, lat, lng, token and device are trimmed, with null stored as empty. A blank nama becomes
     * "User", and blank cabang or jabatan becomes "-". A blank namaCabang or namaJabatan copies
     * the cleaned code, so cabang " X " with namaCabang null stores "X" twice. Stamping the sync
     * time makes shouldSyncProfile false for the next 30 minutes.
     */
    public boolean saveLogin(
            String nik,
            String nama,
            String cabang,
            String namaCabang,
            String jabatan,
            String namaJabatan,
            String lat,
            String lng,
            String token,
            String device
    ) {

        String safeNik = safe(nik);
        String safeNama = safeDefault(nama, "User");
        String safeCabang = safeDefault(cabang, "-");
        String safeNamaCabang = safeDefault(namaCabang, safeCabang);
        String safeJabatan = safeDefault(jabatan, "-");
        String safeNamaJabatan = safeDefault(namaJabatan, safeJabatan);
        String safeLat = safe(lat);
        String safeLng = safe(lng);
        String safeToken = safe(token);
        String safeDevice = safe(device);

        return pref.edit()
                .putBoolean(KEY_IS_LOGIN, true)
                .putString(KEY_NIK, safeNik)
                .putString(KEY_NAMA, safeNama)
                .putString(KEY_CABANG, safeCabang)
                .putString(KEY_NAMA_CABANG, safeNamaCabang)
                .putString(KEY_JABATAN, safeJabatan)
                .putString(KEY_NAMA_JABATAN, safeNamaJabatan)
                .putString(KEY_LAT, safeLat)
                .putString(KEY_LNG, safeLng)
                .putString(KEY_TOKEN, safeToken)
                .putString(KEY_DEVICE, safeDevice)
                .putLong(KEY_LAST_SYNC_PROFILE, System.currentTimeMillis())
                .commit();
    }

    public boolean isLogin() {
        return pref.getBoolean(KEY_IS_LOGIN, false);
    }

    /**
     * The placeholders count as incomplete. The nama test ignores letter case, and the "-" tests
     * are exact after trimming.
     */
    public boolean isProfileComplete() {
        return isLogin()
                && !TextUtils.isEmpty(getNik())
                && !TextUtils.isEmpty(getNama()) && !"User".equalsIgnoreCase(getNama().trim())
                && !TextUtils.isEmpty(getCabang()) && !"-".equals(getCabang().trim())
                && !TextUtils.isEmpty(getJabatan()) && !"-".equals(getJabatan().trim());
    }

    /**
     * Matches substrings of either field after upper-casing, so a longer value that contains one
     * of these codes also qualifies.
     */
    public boolean isKantorPusat() {
        String cabang = getCabang().trim().toUpperCase();
        String namaCabang = getNamaCabang().trim().toUpperCase();
        return cabang.contains("N1000") || cabang.contains("N1111") || cabang.contains("KANTOR PUSAT") || namaCabang.contains("KANTOR PUSAT");
    }


    /**
     * Only the two code substrings are tested here; the "KANTOR PUSAT" name checks of
     * isKantorPusat are not.
     */
    public boolean isCabangBebasRadius() {
        String cabang = getCabang().trim().toUpperCase(Locale.ROOT);
        return cabang.contains("N1000") || cabang.contains("N1111");
    }

    public String getNik() {
        return pref.getString(KEY_NIK, "");
    }

    public String getNama() {
        return pref.getString(KEY_NAMA, "User");
    }

    public String getCabang() {
        return pref.getString(KEY_CABANG, "-");
    }

    public String getNamaCabang() {
        // Falls back to the branch code only when the key was never written.
        return pref.getString(KEY_NAMA_CABANG, getCabang());
    }

    public String getJabatan() {
        return pref.getString(KEY_JABATAN, "-");
    }

    public String getNamaJabatan() {
        return pref.getString(KEY_NAMA_JABATAN, getJabatan());
    }

    public String getLat() {
        return pref.getString(KEY_LAT, "");
    }

    public String getLng() {
        return pref.getString(KEY_LNG, "");
    }

    public String getToken() {
        return pref.getString(KEY_TOKEN, "");
    }

    public String getDevice() {
        return pref.getString(KEY_DEVICE, "");
    }

    public long getLastSyncProfile() {
        return pref.getLong(KEY_LAST_SYNC_PROFILE, 0L);
    }

    /**
     * A value of 0 means no sync has been recorded. A sync 31 minutes ago gives 1,860,000 ≥
     * 1,800,000, so the result is true.
     */
    public boolean shouldSyncProfile() {
        long last = getLastSyncProfile();
        return last == 0L || System.currentTimeMillis() - last >= SYNC_PROFILE_INTERVAL;
    }

    public boolean saveToken(String token) {
        return pref.edit()
                .putString(KEY_TOKEN, safe(token))
                .commit();
    }

    /**
     * Unlike saveLogin, a blank nama keeps the stored name. A blank cabang or jabatan still
     * overwrites the stored value with "-", and a blank lat or lng is stored as empty.
     */
    public boolean updateProfile(
            String nama,
            String cabang,
            String namaCabang,
            String jabatan,
            String namaJabatan,
            String lat,
            String lng
    ) {

        String safeNama = safeDefault(nama, getNama());
        String safeCabang = safeDefault(cabang, "-");
        String safeNamaCabang = safeDefault(namaCabang, safeCabang);
        String safeJabatan = safeDefault(jabatan, "-");
        String safeNamaJabatan = safeDefault(namaJabatan, safeJabatan);
        String safeLat = safe(lat);
        String safeLng = safe(lng);

        return pref.edit()
                .putString(KEY_NAMA, safeNama)
                .putString(KEY_CABANG, safeCabang)
                .putString(KEY_NAMA_CABANG, safeNamaCabang)
                .putString(KEY_JABATAN, safeJabatan)
                .putString(KEY_NAMA_JABATAN, safeNamaJabatan)
                .putString(KEY_LAT, safeLat)
                .putString(KEY_LNG, safeLng)
                .putLong(KEY_LAST_SYNC_PROFILE, System.currentTimeMillis())
                .commit();
    }

    /**
     * Each incoming text field is compared with the stored value after the same fallbacks, so
     * blank text counts as unchanged. lat and lng are only trimmed, so a blank lat against a
     * stored value counts as a change and stores empty. The sync time is stamped on either path.
     */
    public boolean updateProfileIfChanged(
            String nama,
            String cabang,
            String namaCabang,
            String jabatan,
            String namaJabatan,
            String lat,
            String lng
    ) {

        boolean changed = !getNama().equals(safeDefault(nama, getNama()))
                || !getCabang().equals(safeDefault(cabang, getCabang()))
                || !getNamaCabang().equals(safeDefault(namaCabang, getNamaCabang()))
                || !getJabatan().equals(safeDefault(jabatan, getJabatan()))
                || !getNamaJabatan().equals(safeDefault(namaJabatan, getNamaJabatan()))
                || !getLat().equals(safe(lat))
                || !getLng().equals(safe(lng));

        if (changed) {
            // Blank text fields keep their stored values here too, as in the comparison above.
            return updateProfile(nama, safeDefault(cabang, getCabang()),
                    safeDefault(namaCabang, getNamaCabang()), safeDefault(jabatan, getJabatan()),
                    safeDefault(namaJabatan, getNamaJabatan()), lat, lng);
        }

        return pref.edit()
                .putLong(KEY_LAST_SYNC_PROFILE, System.currentTimeMillis())
                .commit();
    }

    /**
     * Writes to the same file as the named keys, so it can overwrite any of them.
     */
    public boolean putString(String key, String value) {
        return pref.edit()
                .putString(key, safe(value))
                .commit();
    }

    public String getString(String key) {
        return pref.getString(key, "");
    }

    /**
     * Removes every key, including is_login and the sync time, so isLogin becomes false and
     * shouldSyncProfile becomes true.
     */
    public void clearSession() {
        pref.edit()
                .clear()
                .commit();
    }

    private String safe(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * The fallback is trimmed too, and the result is empty only when both values are blank.
     */
    private String safeDefault(String value, String fallback) {
        String safe = safe(value);
        return TextUtils.isEmpty(safe) ? safe(fallback) : safe;
    }
}
