package com.obrevel.erpmobile;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.core.location.LocationManagerCompat;

import com.google.android.gms.location.CurrentLocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;

/**
 * CACHE LOKASI UNTUK ABSENSI — lokasi terakhir yang masih segar (< 60 detik).
 *
 * Lokasi diambil di background lewat prefetch(), lalu disimpan di sini agar alur
 * absensi bisa langsung memakainya tanpa menunggu GPS.
 *
 * Thread-safe: akses dan penulisan di-sinkronisasi pada kelas ini.
 */
public final class LokasiAbsensi {

    private static final String TAG = "LokasiAbsensi";

    /** Umur maksimum lokasi yang masih dianggap segar. */
    public static final long UMUR_MAKS_MS = 60_000L;

    /** Jeda minimum antar-prefetch (ms) agar pemanggilan berulang tidak boros. */
    private static final long PREFETCH_JEDA_MS = 90_000L;

    private static Location terakhir = null;
    private static long prefetchTerakhirMs = 0L;

    private LokasiAbsensi() { }

    /** Simpan lokasi baru jika lebih baik dari yang tersimpan (atau yang tersimpan sudah basi). */
    public static synchronized void simpan(Location loc) {
        if (loc == null) return;
        // Tolak lokasi (0,0): bukan titik nyata.
        if (loc.getLatitude() == 0d && loc.getLongitude() == 0d) return;
        // Replace the stored fix when nothing is stored, when the stored one is stale, or when the
        // new one wins under lebihBaik().
        if (terakhir == null || !isSegar(terakhir, UMUR_MAKS_MS) || lebihBaik(loc, terakhir)) {
            // Store a copy so that later changes by the caller to its Location do not alter the
            // cache.
            terakhir = new Location(loc); // salin
        }
    }

    /** Ambil lokasi tersimpan jika masih segar menurut batas umur yang diminta. Null bila basi/belum ada. */
    public static synchronized Location ambilSegar(long umurMaksMs) {
        if (terakhir == null || !isSegar(terakhir, umurMaksMs)) return null;
        return new Location(terakhir); // salinan defensif
    }

    /** Apakah lokasi lahir dalam batas umur maksimal (berdasarkan waktu sejak boot). */
    public static boolean isSegar(Location loc, long umurMaksMs) {
        if (loc == null) return false;
        // Age is measured on the boot clock, so wall-clock changes do not affect it. For example,
        // a fix taken 45 s ago gives 45000 ms, which is still fresh against 60000.
        long umurMs = (SystemClock.elapsedRealtimeNanos() - loc.getElapsedRealtimeNanos()) / 1_000_000L;
        // A negative age means the fix is stamped later than now on the boot clock, and it is
        // treated as not fresh.
        return umurMs >= 0 && umurMs <= umurMaksMs;
    }

    /**
     * Apakah kandidat dianggap lebih baik daripada pembanding: akurasinya setara/lebih baik,
     * atau lebih baru dengan akurasi yang tidak lebih buruk dari toleransi.
     */
    public static boolean lebihBaik(Location kandidat, Location pembanding) {
        if (kandidat == null) return false;
        if (pembanding == null) return true;
        // A missing accuracy counts as the worst value. Two fixes without accuracy compare equal,
        // so the candidate wins at the next check.
        float akurasiKandidat   = kandidat.hasAccuracy()    ? kandidat.getAccuracy()    : Float.MAX_VALUE;
        float akurasiPembanding = pembanding.hasAccuracy()  ? pembanding.getAccuracy()  : Float.MAX_VALUE;
        if (akurasiKandidat <= akurasiPembanding) return true;
        boolean lebihBaru = kandidat.getElapsedRealtimeNanos() > pembanding.getElapsedRealtimeNanos();
        // A newer fix may be up to 10 m less accurate. For example, candidate 25 m vs stored 18 m:
        // 25 <= 28, so it is accepted if newer.
        return lebihBaru && akurasiKandidat <= akurasiPembanding + 10f; // toleransi 10 m
    }

    /** Gate SAKLAR GPS perangkat (bukan izin Android). */
    public static boolean isGpsAktif(Context ctx) {
        try {
            LocationManager lm = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
            return lm != null && LocationManagerCompat.isLocationEnabled(lm);
        } catch (Exception e) {
            // If reading the switch throws, callers proceed as if GPS were on.
            return true; // gagal membaca: biarkan lanjut
        }
    }

    public static boolean punyaIzin(Context ctx) {
        return ContextCompat.checkSelfPermission(ctx, android.Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Hangatkan cache lokasi di background: ambil lokasi terkini lalu simpan.
     * Aman dipanggil banyak kali (ber-jeda). Tidak meminta izin / tidak menyalakan GPS.
     */
    public static void prefetch(Context ctx) {
        final Context app = ctx.getApplicationContext();
        SessionManager sm = new SessionManager(app);
        // There is nothing to prefetch when no one is logged in or when isCabangBebasRadius() is
        // true.
        if (!sm.isLogin() || sm.isCabangBebasRadius()) return;
        if (!punyaIzin(app) || !isGpsAktif(app)) return;

        // Check and claim the throttle slot under one lock so that concurrent callers within 90 s
        // return early. A value of 0 means no prefetch has run yet.
        synchronized (LokasiAbsensi.class) {
            long sekarang = SystemClock.elapsedRealtime();
            if (prefetchTerakhirMs > 0 && (sekarang - prefetchTerakhirMs) < PREFETCH_JEDA_MS) return;
            // The stamp is set before the request, so a failed request still blocks retries for 90
            // s.
            prefetchTerakhirMs = sekarang;
        }

        try {
            // Boleh memakai lokasi cache hingga 30 dtk, batas tunggu 10 dtk.
            CurrentLocationRequest req = new CurrentLocationRequest.Builder()
                    .setPriority(Priority.PRIORITY_HIGH_ACCURACY)
                    .setMaxUpdateAgeMillis(30_000L)
                    .setDurationMillis(10_000L)
                    .build();
            // The result can be null when no fix arrives within 10 s; simpan() ignores null.
            LocationServices.getFusedLocationProviderClient(app)
                    .getCurrentLocation(req, null)
                    .addOnSuccessListener(LokasiAbsensi::simpan)
                    .addOnFailureListener(e -> Log.w(TAG, "Prefetch lokasi gagal", e));
        } catch (SecurityException e) {
            // Permission can be revoked between punyaIzin() and the request.
            Log.w(TAG, "Izin lokasi dicabut", e);
        } catch (Exception e) {
            Log.w(TAG, "Prefetch lokasi gagal", e);
        }
    }
}
