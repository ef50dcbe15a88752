/*
 * Fetches today's attendance status for one employee number by sending it in a POST body to the
 * status endpoint. On a reply flagged as success, it copies the session list and the entry
 * permission into SessionAbsensi before calling back. fetch is the only network path. prefetch
 * wraps it with login, freshness and in-flight checks, and after a successful fetch it broadcasts
 * ACTION_ABSENSI_CHANGED inside this app's package. ambilJam and isEmptyOrNull read the server's
 * date-time text.
 */
package com.obrevel.erpmobile;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Status absensi hari ini dari server absensi, disalin ke SessionAbsensi agar layar absensi bisa
 * langsung tampil dari cache.
 *
 * Jawaban server: success, ditemukan, masuk dan keluar (sesi terakhir), boleh_masuk dan sesi
 * (semua sesi hari ini, masing-masing masuk/keluar).
 */
public final class AbsensiRepository {

    private static final String TAG = "AbsensiRepository";

    /**
     * Sent only after a successful prefetch; the intent is limited to this app's package, so only
     * this app's receivers get it.
     */
    public static final String ACTION_ABSENSI_CHANGED = "com.obrevel.erpmobile.ABSENSI_CHANGED";

    private static final String URL_STATUS = "https://absensi.example/api/status_absensi_karyawan";

    private static final String TAG_PREFETCH = "ABSENSI_PREFETCH";
    private static final int PREFETCH_TIMEOUT_MS = 8000;

    /** Status cache yang lebih tua dari ini diambil ulang saat prefetch. */
    private static final long UMUR_SEGAR_MS = 60_000L;

    /**
     * Set just before a prefetch request is queued and cleared in both of its callbacks, so a
     * second prefetch call returns early while one is in flight.
     */
    private static volatile boolean prefetchBerjalan = false;

    public interface Callback {
        void onSuccess(Status status);

        void onError(VolleyError error);
    }

    public static final class Status {
        public final boolean ditemukan;
        public final String keluar;
        public final boolean bolehMasuk;
        public final JSONArray sesi;

        Status(JSONObject response) {
            // A missing "sesi" array becomes an empty one, so length() and the cache copy never
            // see null.
            sesi = response.optJSONArray("sesi") == null ? new JSONArray() : response.optJSONArray("sesi");
            // When the server omits "ditemukan", the status counts as found if at least one
            // session came back.
            ditemukan = response.optBoolean("ditemukan", sesi.length() > 0);
            keluar = response.optString("keluar", "");
            // Entry is allowed by default when "boleh_masuk" is absent.
            bolehMasuk = response.optBoolean("boleh_masuk", true);
        }
    }

    private AbsensiRepository() {
    }

    public static void fetch(Context context, String nik, String tag, int timeoutMs, int retries,
                             Callback callback) {
        Context app = context.getApplicationContext();
        // A null NIK becomes an empty string. The same trimmed value goes into the body and is the
        // cache key, so the cache is written for the id that was actually sent.
        String cleanNik = nik == null ? "" : nik.trim();

        JSONObject body = new JSONObject();
        // JSONObject.put declares a checked exception; a failure is only logged and the request is
        // still sent.
        try {
            body.put("nik", cleanNik);
        } catch (Exception e) {
            Log.e(TAG, "Gagal membuat body status absensi", e);
        }

        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.POST,
                URL_STATUS,
                body,
                response -> {
                    // A reply without success=true, even over HTTP 200, is passed to onError with
                    // the server message or a default text, and the cache is left untouched.
                    if (!response.optBoolean("success", false)) {
                        callback.onError(new VolleyError(response.optString("message",
                                "Status absensi tidak tersedia")));
                        return;
                    }
                    Status status = new Status(response);
                    // The cache is written before onSuccess, so a callback that reads
                    // SessionAbsensi already sees the new sessions.
                    SessionAbsensi sessionAbsensi = new SessionAbsensi(app);
                    sessionAbsensi.replaceRiwayatHariIni(cleanNik, status.sesi);
                    sessionAbsensi.simpanStatusSinkron(cleanNik, status.bolehMasuk);
                    callback.onSuccess(status);
                },
                callback::onError
        );
        // The tag groups requests in the queue so they can be cancelled by tag; prefetch uses its
        // own tag.
        request.setTag(tag);
        request.setShouldCache(false);
        // Timeout and retries come from the caller. Prefetch passes 8000 ms and 1 retry, which
        // gives two attempts, and with the default backoff multiplier of 1 the second attempt
        // waits 16000 ms.
        request.setRetryPolicy(new DefaultRetryPolicy(timeoutMs, retries,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        NetworkClient.queue(app).add(request);
    }

    /** Sinkron di latar untuk NIK yang login bila cache sudah basi; layar terbuka diberi tahu. */
    public static void prefetch(Context context) {
        Context app = context.getApplicationContext();
        SessionManager sessionManager = new SessionManager(app);
        String nik = sessionManager.getNik().trim();
        // Prefetch needs a logged-in user, a non-empty NIK and no prefetch already running.
        if (!sessionManager.isLogin() || nik.isEmpty() || prefetchBerjalan) {
            return;
        }
        // For example, a cache synced 45 000 ms ago returns here, while an age of 60 000 ms or
        // more goes on to fetch.
        if (new SessionAbsensi(app).getUmurSinkronMs(nik) < UMUR_SEGAR_MS) {
            return;
        }

        prefetchBerjalan = true;
        fetch(app, nik, TAG_PREFETCH, PREFETCH_TIMEOUT_MS, 1, new Callback() {
            @Override
            public void onSuccess(Status status) {
                prefetchBerjalan = false;
                // The fetch has already updated the cache, so listeners only need to reload from
                // it.
                app.sendBroadcast(new Intent(ACTION_ABSENSI_CHANGED).setPackage(app.getPackageName()));
            }

            @Override
            public void onError(VolleyError error) {
                // On failure the flag is cleared so a later prefetch can try again; there is no
                // broadcast, and screens keep their cached state.
                prefetchBerjalan = false;
                Log.w(TAG, "Prefetch absensi gagal: " + error);
            }
        });
    }

    /** Jam dari teks tanggal-waktu server, misalnya "2026-12-17 08:05:30" menjadi "08:05:30". */
    public static String ambilJam(String waktu) {
        if (isEmptyOrNull(waktu)) {
            return "";
        }
        String clean = waktu.trim();
        // The later of the two separators wins. For "date 08:05:30" the text after the space is
        // returned; "08:05" has no separator and is returned whole.
        int pemisah = Math.max(clean.indexOf(' '), clean.indexOf('T'));
        return pemisah >= 0 ? clean.substring(pemisah + 1).trim() : clean;
    }

    public static boolean isEmptyOrNull(String value) {
        // The literal word null in any case counts as empty, as do blank strings; "0" does not.
        return value == null || value.trim().isEmpty() || "null".equalsIgnoreCase(value.trim());
    }
}
