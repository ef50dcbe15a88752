/*
 * Keeps opname state in two SharedPreferences files: SERVER_OPNAME for IP, path and API name, and
 * LOGIN_OPNAME_CI3 for the logged-in user and branch. Saving a server always clears the login
 * file, so a stored login belongs to the server saved at that time. hasServer needs an IP and an
 * API name, and isSessionValid adds the login flag and positive user and branch ids. The router
 * and login screens use these checks to choose a screen. All writes use apply, which updates
 * memory at once and writes to disk in the background.
 */
package com.obrevel.erpmobile;

import android.content.Context;
import android.content.SharedPreferences;

public class OpnameSession {

    /**
     * Same file name that OpnameApiConfig reads, so both see the server saved here.
     */
    private static final String SERVER_PREF = "SERVER_OPNAME";
    private static final String LOGIN_PREF = "LOGIN_OPNAME_CI3";

    private final SharedPreferences serverPref;
    private final SharedPreferences loginPref;

    public OpnameSession(Context context) {
        loginPref = context.getSharedPreferences(LOGIN_PREF, Context.MODE_PRIVATE);
        serverPref = context.getSharedPreferences(SERVER_PREF, Context.MODE_PRIVATE);
    }

    /**
     * Server opname.
     * Contoh:
     * ip    = 192.168.xx.xx
     * path  = opname-beta
     * name  = ci3
     */
    public void saveServer(String ip, String path, String apiName) {
        // Values are trimmed and null is stored as empty, so getters never return surrounding
        // spaces.
        serverPref.edit()
                .putString("ip", safe(ip))
                .putString("path", safe(path))
                .putString("name", safe(apiName))
                .apply();

        // Kalau user ganti server, login lama dibersihkan,
        // agar tidak masuk ke server baru memakai data user server lama.
        logoutLoginOnly();
    }

    public boolean hasServer() {
        // The path is optional, but an IP without an API name still counts as no server.
        return !getIp().isEmpty() && !getApiName().isEmpty();
    }

    public String getIp() {
        return serverPref.getString("ip", "").trim();
    }

    public String getPath() {
        return serverPref.getString("path", "").trim();
    }

    public String getApiName() {
        return serverPref.getString("name", "").trim();
    }

    /**
     * Base URL CI3.
     * Jika:
     * ip   = 192.168.xx.xx
     * path = opname/opname-beta
     * name = ci3
     *
     * Hasil:
     * http://192.168.xx.xx/opname/opname-beta/ci3/
     */
    public String getBaseUrl() {
        // Follows the same steps as the setup screen's preview, so the URL shown there is the one
        // returned here.
        String ip = getIp();

        if (ip.isEmpty()) {
            return "";
        }

        if (!ip.startsWith("http://") && !ip.startsWith("https://")) {
            ip = "http://" + ip;
        }

        StringBuilder url = new StringBuilder(trimSlashEnd(ip));

        if (!getPath().isEmpty()) {
            url.append("/").append(trimSlash(getPath()));
        }

        if (!getApiName().isEmpty()) {
            url.append("/").append(trimSlash(getApiName()));
        }

        if (url.length() > 0 && url.charAt(url.length() - 1) != '/') {
            url.append("/");
        }

        return url.toString();
    }

    public void saveLogin(
            int userId,
            String username,
            String nama,
            int brId,
            String kodeCabang,
            String namaCabang
    ) {
        loginPref.edit()
                .putBoolean("is_login", true)
                .putInt("user_id", userId)
                .putString("username", safe(username))
                .putString("nama", safe(nama))
                .putInt("br_id", brId)
                .putString("kode_cabang", safe(kodeCabang))
                .putString("nama_cabang", safe(namaCabang))
                .apply();
    }

    public boolean isLogin() {
        return loginPref.getBoolean("is_login", false);
    }

    /**
     * Session valid jika server ada, sudah login,
     * dan user_id serta br_id terisi.
     */
    public boolean isSessionValid() {
        // The defaults of 0 from an empty login file fail the positive-id tests, so a cleared
        // login always reads as invalid.
        return hasServer()
                && isLogin()
                && getUserId() > 0
                && getBrId() > 0;
    }

    public int getUserId() {
        return loginPref.getInt("user_id", 0);
    }

    public int getBrId() {
        return loginPref.getInt("br_id", 0);
    }

    public String getUsername() {
        return loginPref.getString("username", "");
    }

    public String getNama() {
        return loginPref.getString("nama", "");
    }

    public String getKodeCabang() {
        return loginPref.getString("kode_cabang", "");
    }

    public String getNamaCabang() {
        return loginPref.getString("nama_cabang", "");
    }

    /**
     * Logout hanya menghapus session login.
     * Server IP tetap tersimpan.
     */
    public void logoutLoginOnly() {
        // Clears every key in the login file, is_login included, and leaves the server file
        // untouched.
        loginPref.edit().clear().apply();
    }

    /**
     * Hanya menghapus session login, bukan server.
     */
    public void logout() {
        logoutLoginOnly();
    }

    /**
     * Ganti server / reset total.
     */
    public void clearAll() {
        // After both files are cleared hasServer is false, so the router sends the user back to
        // server setup.
        loginPref.edit().clear().apply();
        serverPref.edit().clear().apply();
    }

    private String safe(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * Strips all leading and trailing slashes after trimming while inner slashes stay, e.g.
     * /opname/opname-beta/ becomes opname/opname-beta.
     */
    private String trimSlash(String value) {
        String clean = safe(value);

        while (clean.startsWith("/")) {
            clean = clean.substring(1);
        }

        while (clean.endsWith("/")) {
            clean = clean.substring(0, clean.length() - 1);
        }

        return clean;
    }

    private String trimSlashEnd(String value) {
        String clean = safe(value);

        while (clean.endsWith("/")) {
            clean = clean.substring(0, clean.length() - 1);
        }

        return clean;
    }
}
