/*
 * Runs the employee attendance screen: it shows a live clock and today's sessions, finds a GPS
 * fix, and posts a check-in or check-out to the server. Shared boolean flags tie it together.
 * lokasiValid, statusSudahSinkron, absensiHariIniSelesai, dataTerbaruMasihMasuk and sedangProses
 * are set by the location, sync and submit paths, and updateButtonState reads them to enable and
 * label the single button. History is drawn from the SessionAbsensi cache, and each server fetch
 * or change broadcast redraws it from that cache. GPS search runs between onStart and onStop and
 * stops early once a fix is accurate enough or 25 s have passed.
 */
package com.obrevel.erpmobile;

import android.Manifest;
import android.animation.Animator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class AbsenKaryawanActivity extends AppCompatActivity {

    /**
     * Request code matched in onRequestPermissionsResult so that only this screen's location
     * prompt is handled there.
     */
    private static final int REQUEST_LOCATION_PERMISSION = 200;
    /**
     * Tag put on every request this screen sends or fetches, so onDestroy can cancel them all with
     * one cancelAll call.
     */
    private static final String REQUEST_TAG = "ABSEN_KARYAWAN";

    /**
     * Timeout for the attendance POST; paired with zero retries, a slow server gets 20 s before
     * the error path runs.
     */
    private static final int TIMEOUT_MS = 20000;
    /**
     * Shorter timeout for status fetches, which are read-only and can simply be repeated.
     */
    private static final int SYNC_TIMEOUT_MS = 8000;
    /**
     * A cached status synced at most 90 s ago counts as current, so the button can be enabled
     * before the server answers.
     */
    private static final long STATUS_SEGAR_MS = 90 * 1000L;

    private static final long GPS_INTERVAL_MS = 1000L;
    /**
     * After 25 s without a usable fix, gpsMelewatiBatasWaktu stops the search and offers a manual
     * retry.
     */
    private static final long GPS_BATAS_WAKTU_MS = 25000L;

    /**
     * A fix with reported accuracy at or below 20 m ends the search; for example, 35 m keeps
     * listening and 12 m stops it.
     */
    private static final float GPS_AKURASI_CUKUP_M = 20f;

    private TextView txtNama;
    private TextView txtNikLogin;
    private TextView txtStatusLokasi;
    private TextView txtRiwayatAbsensi;

    private AppCompatButton btnHadir;

    private LinearLayout cardStatusLokasi;
    private TextView txtIconLokasi;

    private TextView txtPetunjuk;
    private TextView txtRingkasan;
    private TextView txtJam;
    private TextView txtDetik;
    private TextView txtTanggal;
    private TextView txtSapaan;
    private LinearLayout containerRiwayat;

    private RequestQueue queue;
    private SessionManager sessionManager;
    private SessionAbsensi sessionAbsensi;

    private FusedLocationProviderClient fusedLocationClient;
    private LocationCallback locationCallback;
    /**
     * Best fix accepted so far, stored as a copy; onStart and gpsMelewatiBatasWaktu use it to skip
     * a new search or skip the error.
     */
    private Location lokasiTerbaik;

    private final List<Animator> animasiLoop = new ArrayList<>();

    /**
     * Clock tick that reschedules itself on the main-thread handler; onStart posts it and onStop
     * removes it.
     */
    private final Runnable detakJam = new Runnable() {
        @Override
        public void run() {
            perbaruiJam();
            // Delays to the next whole second instead of a flat 1000 ms, so drift does not build
            // up: at ...250 ms past a second it waits 750 ms.
            handler.postDelayed(this, 1000L - (System.currentTimeMillis() % 1000L));
        }
    };

    private final Handler handler = new Handler(Looper.getMainLooper());

    private String nikLogin = "";

    /**
     * Coordinates sent with the attendance POST; they stay 0.0 until prosesLokasi stores a fix.
     */
    private double lastLat = 0.0;
    private double lastLng = 0.0;
    /**
     * 0 means no accuracy was reported, and the status card then leaves out the accuracy line.
     */
    private float lastAccuracy = 0f;

    /**
     * True once a fix was processed, or straight away for branches exempt from the radius;
     * storeAbsensi refuses to submit while it is false.
     */
    private boolean lokasiValid = false;
    /**
     * True when the latest cached session is still open, which turns the button into a check-out.
     */
    private boolean dataTerbaruMasihMasuk = false;
    /**
     * Set for the whole life of a submission, including the recheck after a network fault; it
     * blocks double taps, button updates and broadcast redraws.
     */
    private boolean sedangProses = false;
    /**
     * Together with perluSinkronUlang, folds overlapping sync requests into at most one follow-up
     * fetch after the current one ends.
     */
    private boolean sedangSinkronRiwayat = false;
    private boolean perluSinkronUlang = false;
    /**
     * Until a fresh cache, a server answer or a broadcast sets this, the button shows "Memuat
     * status..." even with a valid location.
     */
    private boolean statusSudahSinkron = false;
    private long sinkronMulaiMs = 0L;
    /**
     * Read from the session in loadUserLogin; when set, the GPS-off card, the GPS timeout message
     * and the location card are skipped.
     */
    private boolean bebasRadius = false;
    /**
     * Day is finished: the latest session is closed and the server does not allow another
     * check-in; this disables a new check-in.
     */
    private boolean absensiHariIniSelesai = false;
    private boolean gpsBerjalan = false;
    private boolean receiverTerdaftar = false;

    /**
     * Timeout task kept as one field, so removeCallbacks can cancel exactly the instance that
     * postDelayed scheduled.
     */
    private final Runnable gpsBatasWaktu = this::gpsMelewatiBatasWaktu;

    /**
     * Redraws from the cache when the repository announces a change; it is registered in onStart
     * and unregistered in onStop.
     */
    private final BroadcastReceiver absensiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // While a submission is running, its own sync and recheck update the screen, so
            // broadcasts are ignored to avoid redrawing mid-flow.
            if (sedangProses || isFinishing()) return;
            statusSudahSinkron = true;
            hitungAbsensiSelesaiDariCache();
            loadRiwayatDariSession();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_absensi);
        HeaderHelper.apply(this,
                findViewById(R.id.rootLayout),
                findViewById(R.id.headerInsetTarget),
                Color.parseColor("#043D22"),
                false);

        // The queue, sessions and views must exist before loadUserLogin and the history load
        // below, which read and write all of them.
        queue = NetworkClient.queue(this);
        sessionManager = new SessionManager(this);
        sessionAbsensi = new SessionAbsensi(this);

        // Views are bound first, because loadUserLogin writes to them and sets bebasRadius, which
        // the button label on the next lines depends on.
        initView();
        loadUserLogin();

        // Stays disabled until location and status are known; updateButtonState enables it later.
        btnHadir.setEnabled(false);
        btnHadir.setText(bebasRadius ? "Memuat status..." : "Cek Lokasi...");

        // Shows cached history at once and starts a server sync; that sync sets sinkronMulaiMs,
        // which lets onResume skip a second fetch right after creation.
        loadRiwayatHariIni();
        cekRadiusSaatMasuk();

        btnHadir.setOnClickListener(v -> storeAbsensi());
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Removing before posting keeps a single tick chain running when onStart repeats.
        handler.removeCallbacks(detakJam);
        handler.post(detakJam);

        // Dengarkan perubahan data absensi
        if (!receiverTerdaftar) {
            // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from inside this app.
            ContextCompat.registerReceiver(
                    this,
                    absensiReceiver,
                    new IntentFilter(AbsensiRepository.ACTION_ABSENSI_CHANGED),
                    ContextCompat.RECEIVER_NOT_EXPORTED
            );
            receiverTerdaftar = true;
        }

        // Gunakan terus lokasi terakhir SELAMA masih segar (< 60 dtk).
        if (!nikLogin.isEmpty()
                && LokasiAbsensi.punyaIzin(this)
                && !LokasiAbsensi.isSegar(lokasiTerbaik, LokasiAbsensi.UMUR_MAKS_MS)) {
            // Starts GPS only with a login and location permission, and only when the best fix
            // held is no longer fresh; otherwise the held fix is reused.
            mulaiCariLokasi();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (nikLogin.isEmpty()) return;

        // Skips a sync when one started less than 3 s ago, which covers the onCreate to onResume
        // sequence on first launch.
        if (System.currentTimeMillis() - sinkronMulaiMs > 3000L) {
            sinkronRiwayatDariServer();
        }
    }

    @Override
    protected void onStop() {
        // GPS updates, the clock and the receiver stop while the screen is hidden; onStart starts
        // them again.
        hentikanCariLokasi();
        handler.removeCallbacks(detakJam);

        if (receiverTerdaftar) {
            try {
                // Unregistering can throw if the receiver is not registered; the flag is reset
                // either way.
                unregisterReceiver(absensiReceiver);
            } catch (Exception ignored) {
            }
            receiverTerdaftar = false;
        }

        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (queue != null) {
            // Cancels any outstanding POST or status fetch, so none of their callbacks touch the
            // destroyed activity.
            queue.cancelAll(REQUEST_TAG);
        }

        hentikanCariLokasi();
        // Passing null removes every pending runnable on this handler, including the clock tick
        // and the GPS timeout.
        handler.removeCallbacksAndMessages(null);

        for (Animator animator : animasiLoop) animator.cancel();
        animasiLoop.clear();
        super.onDestroy();
    }

    private void initView() {
        txtNama = findViewById(R.id.txtNama);
        txtNikLogin = findViewById(R.id.txtNikLogin);
        txtStatusLokasi = findViewById(R.id.txtStatusLokasi);
        txtRiwayatAbsensi = findViewById(R.id.txtRiwayatAbsensi);

        btnHadir = findViewById(R.id.btnHadir);

        cardStatusLokasi = findViewById(R.id.cardStatusLokasi);
        txtIconLokasi = findViewById(R.id.txtIconLokasi);

        txtPetunjuk = findViewById(R.id.txtPetunjukAbsen);
        txtRingkasan = findViewById(R.id.txtRingkasanAbsen);
        txtJam = findViewById(R.id.txtJamAbsen);
        txtDetik = findViewById(R.id.txtDetikAbsen);
        txtTanggal = findViewById(R.id.txtTanggalAbsen);
        txtSapaan = findViewById(R.id.txtSapaanAbsen);
        containerRiwayat = findViewById(R.id.containerRiwayatAbsen);

        findViewById(R.id.btnKembaliAbsen).setOnClickListener(v -> getOnBackPressedDispatcher().onBackPressed());

        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        perbaruiJam();
        mainkanAnimasiMasuk();
    }

    private void perbaruiJam() {
        // Time, date and greeting always use the Asia/Jakarta zone with Indonesian names, whatever
        // zone the device is set to.
        TimeZone jakarta = TimeZone.getTimeZone("Asia/Jakarta");
        Locale id = new Locale("id", "ID");
        Date sekarang = new Date();

        SimpleDateFormat jam = new SimpleDateFormat("HH:mm", id);
        SimpleDateFormat detik = new SimpleDateFormat("ss", id);
        SimpleDateFormat tanggal = new SimpleDateFormat("EEEE, d MMMM yyyy", id);
        jam.setTimeZone(jakarta);
        detik.setTimeZone(jakarta);
        tanggal.setTimeZone(jakarta);

        txtJam.setText(jam.format(sekarang));
        txtDetik.setText(":" + detik.format(sekarang));
        txtTanggal.setText(tanggal.format(sekarang));

        // Greeting thresholds: before 11 morning, before 15 midday, before 18 afternoon, otherwise
        // evening; 14:59 gives "Selamat siang".
        int hour = Calendar.getInstance(jakarta).get(Calendar.HOUR_OF_DAY);
        String salam;
        if (hour < 11) salam = "Selamat pagi";
        else if (hour < 15) salam = "Selamat siang";
        else if (hour < 18) salam = "Selamat sore";
        else salam = "Selamat malam";
        String nama = safeString(sessionManager == null ? "" : sessionManager.getNama());
        // Uses the first word of the name; an empty name or the placeholder "User" gets the
        // greeting alone, without a name.
        String namaDepan = nama.contains(" ") ? nama.substring(0, nama.indexOf(' ')) : nama;
        txtSapaan.setText(namaDepan.isEmpty() || "User".equalsIgnoreCase(namaDepan) ? salam : salam + ", " + kapital(namaDepan));
    }

    /**
     * Lowercases everything, then uppercases the first character, so "BUDI" becomes "Budi"; an
     * empty string would throw, and the caller passes only non-empty text.
     */
    private String kapital(String teks) {
        String kecil = teks.toLowerCase(Locale.ROOT);
        return Character.toUpperCase(kecil.charAt(0)) + kecil.substring(1);
    }

    private void mainkanAnimasiMasuk() {
        AnimasiPremium.masuk(txtSapaan, 60, 14f);
        AnimasiPremium.masuk((View) txtJam.getParent(), 120, 14f);
        AnimasiPremium.masuk(findViewById(R.id.cardAbsenUtama), 200, 40f);
        AnimasiPremium.masuk(findViewById(R.id.cardRiwayatAbsen), 320, 40f);

        View glow = findViewById(R.id.glowAbsen);
        View pattern = findViewById(R.id.imgPatternAbsen);
        // animasiLoop keeps these so onDestroy can cancel them. Index 0 is the glow and index 1
        // is the pattern.
        animasiLoop.add(AnimasiPremium.mengambang(glow, -12f, 10f, 5600));
        animasiLoop.add(AnimasiPremium.putarPelan(pattern, 60000));
        animasiLoop.get(0).start();
        animasiLoop.get(1).start();
    }

    /**
     * Only the background (check-in or check-out style) and the hint text change here; enabled
     * state and label are set by the callers.
     */
    private void aturTampilanTombol(boolean aktif, boolean keluar, String petunjuk) {
        btnHadir.setBackgroundResource(keluar ? R.drawable.bg_absen_btn_keluar : R.drawable.bg_absen_btn);
        txtPetunjuk.setText(petunjuk);
    }

    /**
     * Rebuilds the session cards from scratch and sets the summary line; loadRiwayatDariSession
     * calls it on every redraw.
     */
    private void tampilkanRiwayat(JSONArray data) {
        containerRiwayat.removeAllViews();
        int jumlahKeluar = 0;
        // Walks the array from its last element to its first, so the last entry in the cache is
        // drawn at the top.
        for (int i = data.length() - 1; i >= 0; i--) {
            JSONObject item = data.optJSONObject(i);
            if (item == null) continue;
            String masuk = AbsensiRepository.ambilJam(item.optString("masuk", ""));
            String keluar = AbsensiRepository.ambilJam(item.optString("keluar", ""));
            if (!keluar.isEmpty()) jumlahKeluar++;
            // Numbers sessions only when there is more than one: for a two-entry array the top
            // card reads "Sesi 2".
            String label = data.length() > 1 ? "Sesi " + (i + 1) : "Sesi hari ini";
            containerRiwayat.addView(buatKartuSesi(label, masuk, keluar));
        }
        boolean kosong = data.length() == 0;
        txtRiwayatAbsensi.setVisibility(kosong ? View.VISIBLE : View.GONE);
        // "Selesai" requires every entry to have an exit time; null entries are skipped above but
        // still count in the length, so they keep the summary at "Sedang bekerja".
        txtRingkasan.setText(kosong ? "Belum absen"
                : jumlahKeluar == data.length() ? "Selesai" : "Sedang bekerja");
    }

    /**
     * Builds one card in code: a header with the label and an optional duration, then an entry and
     * an exit column with a divider between them.
     */
    private View buatKartuSesi(String label, String masuk, String keluar) {
        LinearLayout kartu = new LinearLayout(this);
        kartu.setOrientation(LinearLayout.VERTICAL);
        kartu.setBackgroundResource(R.drawable.bg_absen_tile);
        kartu.setPadding(dp(16), dp(14), dp(16), dp(14));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(14);
        kartu.setLayoutParams(params);

        LinearLayout header = new LinearLayout(this);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        TextView txtLabel = new TextView(this);
        txtLabel.setText(label);
        txtLabel.setTextSize(12f);
        txtLabel.setTextColor(Color.parseColor("#64748B"));
        txtLabel.setTypeface(null, Typeface.BOLD);
        header.addView(txtLabel, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        // Duration is shown only when both times parse and the exit time is not before the entry
        // time.
        String durasi = hitungDurasi(masuk, keluar);
        if (!durasi.isEmpty()) {
            TextView txtDurasi = new TextView(this);
            txtDurasi.setText(durasi);
            txtDurasi.setTextSize(12f);
            txtDurasi.setTextColor(Color.parseColor("#166534"));
            txtDurasi.setTypeface(null, Typeface.BOLD);
            header.addView(txtDurasi);
        }
        kartu.addView(header);

        LinearLayout baris = new LinearLayout(this);
        baris.setOrientation(LinearLayout.HORIZONTAL);
        baris.setPadding(0, dp(10), 0, 0);
        baris.addView(buatKolomWaktu("Masuk", masuk, "#16A34A", R.drawable.ic_absen_masuk), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        View pemisah = new View(this);
        pemisah.setBackgroundColor(Color.parseColor("#E2E8F0"));
        LinearLayout.LayoutParams paramPemisah = new LinearLayout.LayoutParams(dp(1), LinearLayout.LayoutParams.MATCH_PARENT);
        paramPemisah.setMargins(dp(12), dp(2), dp(12), dp(2));
        baris.addView(pemisah, paramPemisah);
        baris.addView(buatKolomWaktu("Keluar", keluar, "#EA580C", R.drawable.ic_absen_keluar), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        kartu.addView(baris);
        return kartu;
    }

    private View buatKolomWaktu(String label, String waktu, String warna, int ikon) {
        LinearLayout kolom = new LinearLayout(this);
        kolom.setOrientation(LinearLayout.HORIZONTAL);
        kolom.setGravity(Gravity.CENTER_VERTICAL);
        ImageView img = new ImageView(this);
        img.setImageResource(ikon);
        img.setImageTintList(ColorStateList.valueOf(Color.parseColor(warna)));
        img.setPadding(dp(7), dp(7), dp(7), dp(7));
        GradientDrawable bgIkon = new GradientDrawable();
        bgIkon.setShape(GradientDrawable.OVAL);
        // Masks the color's alpha to at most 0x22, so the opaque 0xFF16A34A becomes the faint
        // 0x2216A34A tint behind the icon.
        bgIkon.setColor(Color.parseColor(warna) & 0x22FFFFFF);
        img.setBackground(bgIkon);
        kolom.addView(img, new LinearLayout.LayoutParams(dp(34), dp(34)));

        LinearLayout teks = new LinearLayout(this);
        teks.setOrientation(LinearLayout.VERTICAL);
        teks.setPadding(dp(10), 0, 0, 0);
        TextView txtLabel = new TextView(this);
        txtLabel.setText(label);
        txtLabel.setTextSize(11f);
        txtLabel.setTextColor(Color.parseColor("#94A3B8"));
        teks.addView(txtLabel);
        TextView txtWaktu = new TextView(this);
        boolean ada = !waktu.isEmpty();
        // A missing time shows "Belum" in smaller, lighter text.
        txtWaktu.setText(ada ? waktu : "Belum");
        txtWaktu.setTextSize(ada ? 17f : 14f);
        txtWaktu.setTextColor(Color.parseColor(ada ? "#0F172A" : "#CBD5E1"));
        txtWaktu.setTypeface(null, Typeface.BOLD);
        teks.addView(txtWaktu);
        kolom.addView(teks);
        return kolom;
    }

    /**
     * Turns two clock strings into "Hj Mm": "08:05" to "17:30" gives 29100 and 63000 s, 33900 s in
     * all, 565 minutes, so "9j 25m".
     */
    private String hitungDurasi(String masuk, String keluar) {
        int detikMasuk = keDetik(masuk);
        int detikKeluar = keDetik(keluar);
        // An empty result suppresses the duration view; this covers an open session and a shift
        // that crosses midnight.
        if (detikMasuk < 0 || detikKeluar < 0 || detikKeluar < detikMasuk) return "";
        int menit = (detikKeluar - detikMasuk) / 60;
        return (menit / 60) + "j " + (menit % 60) + "m";
    }

    /**
     * Parses "HH:mm" or "HH:mm:ss" into seconds of the day, returning -1 for fewer than two parts
     * or any parse failure, such as an empty string.
     */
    private int keDetik(String jam) {
        try {
            String[] bagian = jam.trim().split(":");
            if (bagian.length < 2) return -1;
            int detik = Integer.parseInt(bagian[0]) * 3600 + Integer.parseInt(bagian[1]) * 60;
            // Seconds can carry a fraction and are truncated: "07:30:45.5" gives 27000 + 45 =
            // 27045.
            if (bagian.length > 2) detik += (int) Double.parseDouble(bagian[2]);
            return detik;
        } catch (Exception e) {
            return -1;
        }
    }

    private void loadUserLogin() {
        String nama = safeString(sessionManager.getNama());
        nikLogin = safeString(sessionManager.getNik());
        if (nama.isEmpty()) nama = "-";

        // Must be read before onCreate sets the first button label and before cekRadiusSaatMasuk
        // runs.
        bebasRadius = sessionManager.isCabangBebasRadius();

        txtNama.setText(nama);
        txtNikLogin.setText(nikLogin.isEmpty() ? "NIK -" : "NIK " + nikLogin);

        TextView txtAvatar = findViewById(R.id.txtAvatarAbsen);
        // Avatar shows the uppercased first letter of the name, or "?" when the name fell back to
        // "-".
        txtAvatar.setText("-".equals(nama) ? "?" : nama.substring(0, 1).toUpperCase(Locale.ROOT));

        String cabang = safeString(sessionManager.getNamaCabang());
        ((TextView) findViewById(R.id.txtCabangAbsen)).setText(cabang.isEmpty() || "-".equals(cabang) ? "-" : cabang);
    }

    /**
     * Draws cached history, trusting the cached finished/not-finished status if it was synced
     * within STATUS_SEGAR_MS, and then always asks the server.
     */
    private void loadRiwayatHariIni() {
        if (nikLogin.isEmpty()) {
            txtRiwayatAbsensi.setText("NIK login tidak ditemukan");
            dataTerbaruMasihMasuk = false;
            updateButtonState(false);
            return;
        }

        // Marks the status as known only when the cache is fresh enough; otherwise the button
        // waits for the server.
        if (sessionAbsensi.getUmurSinkronMs(nikLogin) <= STATUS_SEGAR_MS) {
            statusSudahSinkron = true;
            hitungAbsensiSelesaiDariCache();
        }
        loadRiwayatDariSession();
        sinkronRiwayatDariServer();
    }

    /**
     * Single entry point for status fetches; the result goes through terapkanStatus, which redraws
     * from the updated cache.
     */
    private void sinkronRiwayatDariServer() {
        if (nikLogin.isEmpty()) return;

        // A request made during a running sync is remembered, not sent in parallel;
        // lanjutkanSinkronJikaPerlu sends it once the current fetch ends.
        if (sedangSinkronRiwayat) {
            perluSinkronUlang = true;
            return;
        }

        sedangSinkronRiwayat = true;
        perluSinkronUlang = false;
        sinkronMulaiMs = System.currentTimeMillis();

        try {
            // Passes the screen's request tag so onDestroy cancels this fetch too.
            AbsensiRepository.fetch(this, nikLogin, REQUEST_TAG, SYNC_TIMEOUT_MS, 1,
                    new AbsensiRepository.Callback() {
                        @Override
                        public void onSuccess(AbsensiRepository.Status status) {
                            // The status counts as known even after an error, so the button is not
                            // stuck on "Memuat status..." when the server is down.
                            selesaiSinkronRiwayat();
                            terapkanStatus(status);
                            lanjutkanSinkronJikaPerlu();
                        }

                        @Override
                        public void onError(VolleyError error) {
                            selesaiSinkronRiwayat();
                            Log.e("SESSION_SYNC", getVolleyMessage(error, "Gagal mengambil status absensi dari server"), error);
                            loadRiwayatDariSession();
                            lanjutkanSinkronJikaPerlu();
                        }
                    });
        } catch (Exception e) {
            selesaiSinkronRiwayat();
            Log.e("SESSION_SYNC", "Gagal membuat request sinkronisasi", e);
            loadRiwayatDariSession();
        }
    }

    private void selesaiSinkronRiwayat() {
        sedangSinkronRiwayat = false;
        statusSudahSinkron = true;
    }

    /**
     * Runs at most one queued follow-up, and not while the activity is finishing.
     */
    private void lanjutkanSinkronJikaPerlu() {
        if (perluSinkronUlang && !isFinishing()) {
            perluSinkronUlang = false;
            sinkronRiwayatDariServer();
        }
    }

    /**
     * A null status keeps the previous absensiHariIniSelesai; the redraw runs either way.
     */
    private void terapkanStatus(AbsensiRepository.Status status) {
        if (status != null) {
            // Finished means a session was found, it has an exit time, and the server says no new
            // check-in is allowed.
            absensiHariIniSelesai = status.ditemukan
                    && !AbsensiRepository.isEmptyOrNull(status.keluar)
                    && !status.bolehMasuk;
        }
        loadRiwayatDariSession();
    }

    /**
     * Derives absensiHariIniSelesai from the cache alone, for use before or without a server
     * answer.
     */
    private void hitungAbsensiSelesaiDariCache() {
        JSONArray data = sessionAbsensi.getRiwayatByNik(nikLogin);

        if (data.length() == 0) {
            absensiHariIniSelesai = false;
            return;
        }

        // Looks only at the last cached entry; an empty cache clears the flag above.
        JSONObject terakhir = data.optJSONObject(data.length() - 1);
        String keluar = terakhir == null ? "" : terakhir.optString("keluar", "");
        absensiHariIniSelesai = !AbsensiRepository.isEmptyOrNull(keluar)
                && !sessionAbsensi.isBolehMasuk(nikLogin);
    }

    /**
     * Redraws history from the cache and sets dataTerbaruMasihMasuk; every path here ends in
     * updateButtonState.
     */
    private void loadRiwayatDariSession() {
        if (nikLogin.isEmpty()) {
            txtRiwayatAbsensi.setText("NIK login tidak ditemukan");
            dataTerbaruMasihMasuk = false;
            updateButtonState(false);
            return;
        }

        JSONArray data = sessionAbsensi.getRiwayatByNik(nikLogin);
        tampilkanRiwayat(data);

        if (data.length() == 0) {
            txtRiwayatAbsensi.setText("Belum ada absensi hari ini");
            dataTerbaruMasihMasuk = false;
            updateButtonState(false);
            return;
        }

        // The cache decides whether the next action is a check-out.
        dataTerbaruMasihMasuk = sessionAbsensi.masihMasuk(nikLogin);
        updateButtonState(dataTerbaruMasihMasuk);
    }

    /**
     * Prepares the location card for this branch: exempt branches are ready at once, others need
     * permission and wait for mulaiCariLokasi.
     */
    private void cekRadiusSaatMasuk() {
        if (nikLogin.isEmpty()) {
            lokasiValid = false;
            setStatusCard(false, "NIK login tidak ditemukan");
            btnHadir.setEnabled(false);
            btnHadir.setText("Absen");
            return;
        }

        // Bebas radius: langsung siap, tanpa perlu izin/GPS apapun
        if (bebasRadius) {
            // A valid location is assumed for exempt branches, so the button depends only on the
            // status.
            lokasiValid = true;
            cardStatusLokasi.setVisibility(View.GONE);
            updateButtonState(dataTerbaruMasihMasuk);
            return;
        }

        if (!LokasiAbsensi.punyaIzin(this)) {
            // Without permission it just asks; onRequestPermissionsResult calls this method again
            // and starts the GPS search.
            ActivityCompat.requestPermissions(this, new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
            }, REQUEST_LOCATION_PERMISSION);
            return;
        }

        lokasiValid = false;
        setStatusCard(false, "Mengecek lokasi...");
        btnHadir.setEnabled(false);
        btnHadir.setText("Cek Lokasi...");
    }

    /**
     * Uses, in order, a fresh stored fix, the fused provider's last location, then live updates;
     * each goes through terimaLokasi, which keeps only an improvement.
     */
    private void mulaiCariLokasi() {
        if (!LokasiAbsensi.punyaIzin(this)) return;
        if (isFinishing()) return;

        // --- Cek apakah provider Lokasi (GPS) HP aktif ---
        if (!bebasRadius && !LokasiAbsensi.isGpsAktif(this)) {
            lokasiValid = false;
            setStatusCard(false, "Lokasi (GPS) HP belum aktif.\nKetuk di sini untuk mengaktifkan.");
            // The card doubles as a shortcut to the system location settings while GPS is off; the
            // lines below clear that handler once GPS is on.
            cardStatusLokasi.setOnClickListener(v -> bukaPengaturanLokasi());
            updateButtonState(dataTerbaruMasihMasuk);
            return;
        }
        cardStatusLokasi.setOnClickListener(null);
        cardStatusLokasi.setClickable(false);

        // Pakai lokasi segar yang tersimpan dulu; pencarian GPS tetap berjalan.
        Location lokasiCepat = LokasiAbsensi.ambilSegar(LokasiAbsensi.UMUR_MAKS_MS);
        // A fresh fix saved earlier, on this or another screen, can make the button ready before
        // any live update arrives.
        terimaLokasi(lokasiCepat);

        try {
            // This runs even when live updates are already active, because a newer last location
            // can still beat the current best.
            fusedLocationClient.getLastLocation()
                    .addOnSuccessListener(last -> {
                        if (LokasiAbsensi.isSegar(last, LokasiAbsensi.UMUR_MAKS_MS)) terimaLokasi(last);
                    });
        } catch (SecurityException e) {
            Log.w("GPS_ABSENSI", "Izin lokasi tidak tersedia", e);
            return;
        }

        // Sudah berjalan: biarkan, jangan pasang lagi (hindari pendaftaran ganda).
        if (gpsBerjalan) return;

        // The "searching" text is shown only when no fix is held, so a good fix on the card is not
        // replaced.
        if (!bebasRadius && lokasiTerbaik == null) {
            setStatusCard(false, "Mengambil lokasi terbaru...");
        }

        // High accuracy every 1 s, accepting updates as close as 500 ms apart, without waiting for
        // an accurate first fix.
        LocationRequest request = new LocationRequest.Builder(
                Priority.PRIORITY_HIGH_ACCURACY,
                GPS_INTERVAL_MS
        )
                .setMinUpdateIntervalMillis(500L)
                .setWaitForAccurateLocation(false)
                .build();

        // A new callback instance per registration; hentikanCariLokasi removes exactly this
        // instance.
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(@NonNull LocationResult result) {
                for (Location location : result.getLocations()) {
                    terimaLokasi(location);
                }
            }
        };

        try {
            fusedLocationClient.requestLocationUpdates(
                    request,
                    locationCallback,
                    Looper.getMainLooper()
            );
            // Flag and timeout are set only after registration succeeds; the timeout is re-armed
            // so one 25 s window covers each registration.
            gpsBerjalan = true;
            handler.removeCallbacks(gpsBatasWaktu);
            handler.postDelayed(gpsBatasWaktu, GPS_BATAS_WAKTU_MS);
        } catch (SecurityException e) {
            locationCallback = null;
            Log.w("GPS_ABSENSI", "Izin lokasi tidak tersedia", e);
        }
    }

    /**
     * Safe to call repeatedly: it cancels the timeout, removes updates if registered, and resets
     * the registration state.
     */
    private void hentikanCariLokasi() {
        handler.removeCallbacks(gpsBatasWaktu);
        if (locationCallback != null && fusedLocationClient != null) {
            fusedLocationClient.removeLocationUpdates(locationCallback);
        }
        locationCallback = null;
        gpsBerjalan = false;
    }

    /**
     * Stops updates after GPS_BATAS_WAKTU_MS; the error card appears only when not a single fix
     * was accepted.
     */
    private void gpsMelewatiBatasWaktu() {
        hentikanCariLokasi();

        // Any accepted fix, even one less accurate than GPS_AKURASI_CUKUP_M, ends the search
        // without an error.
        if (bebasRadius || isFinishing() || lokasiTerbaik != null) return;

        lokasiValid = false;
        setStatusCard(false, "Lokasi belum terbaca.\nKetuk di sini untuk mencoba lagi.");
        cardStatusLokasi.setOnClickListener(v -> mulaiCariLokasi());
        updateButtonState(dataTerbaruMasihMasuk);

        showInfo("Lokasi belum terbaca.\n\n"
                + "Pastikan GPS aktif dan HP tidak berada di dalam ruangan tertutup, "
                + "lalu ketuk kartu lokasi untuk mencoba lagi.");
    }

    private void bukaPengaturanLokasi() {
        try {
            startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        } catch (Exception e) {
            showInfo("Aktifkan Lokasi (GPS) lewat pengaturan HP.");
        }
    }

    /**
     * Common sink for every location source; it saves the fix for reuse and updates the screen
     * only when the fix beats the current best.
     */
    private void terimaLokasi(Location location) {
        if (location == null || isFinishing()) return;

        // A fix at exactly 0,0 is treated as empty and dropped before it is saved.
        if (location.getLatitude() == 0 && location.getLongitude() == 0) return;

        // Simpan siapa pun pengirimnya -> dipakai lagi nanti tanpa menunggu GPS.
        LokasiAbsensi.simpan(location);

        if (!LokasiAbsensi.lebihBaik(location, lokasiTerbaik)) return;

        // Stored as a copy, so later changes to the caller's Location object do not alter the best
        // fix.
        lokasiTerbaik = new Location(location);
        prosesLokasi(location);

        // Stops searching once accuracy is good enough; a fix without accuracy keeps the search
        // running until the timeout.
        if (location.hasAccuracy() && location.getAccuracy() <= GPS_AKURASI_CUKUP_M) {
            hentikanCariLokasi();
        }
    }

    private void prosesLokasi(Location location) {
        lastLat = location.getLatitude();
        lastLng = location.getLongitude();
        // Missing accuracy is stored as 0, which also removes the accuracy line from the card
        // below.
        lastAccuracy = location.hasAccuracy() ? location.getAccuracy() : 0f;

        Log.d("GPS_ABSENSI",
                "nik=" + nikLogin +
                        ", lat=" + lastLat +
                        ", lng=" + lastLng +
                        ", accuracy=" + lastAccuracy);

        // (Guard isFinishing() sudah dicek di terimaLokasi)
        if (bebasRadius) return;

        // The app only checks that a fix exists; whether it lies inside the allowed radius is left
        // to the server.
        lokasiValid = true;
        cardStatusLokasi.setVisibility(View.VISIBLE);
        setStatusCard(true,
                "GPS siap. Lokasi akan divalidasi oleh server" +
                        (lastAccuracy > 0f ? "\nAkurasi GPS: " + Math.round(lastAccuracy) + " meter" : ""));
        updateButtonState(dataTerbaruMasihMasuk);
    }

    /**
     * Sends the POST for check-in or check-out, and on a network fault without a response checks
     * the server status instead of retrying.
     */
    private void storeAbsensi() {
        if (sedangProses) return;

        if (!lokasiValid) {
            showInfo("GPS belum mendapatkan koordinat. Pastikan GPS aktif lalu coba kembali.");
            return;
        }

        if (nikLogin.isEmpty()) {
            Toast.makeText(this, "NIK login tidak ditemukan", Toast.LENGTH_SHORT).show();
            return;
        }

        // Captured at tap time, so the callbacks report the action that was actually sent even if
        // a sync changes the flag meanwhile.
        final boolean prosesKeluar = dataTerbaruMasihMasuk;

        // Set before the request, so updateButtonState and the receiver leave the button alone
        // until a callback clears it.
        sedangProses = true;
        btnHadir.setEnabled(false);
        btnHadir.setText("Memproses...");
        aturTampilanTombol(false, prosesKeluar, "Mengirim absensi ke server...");

        try {
            JSONObject body = new JSONObject();
            body.put("nik", nikLogin);
            body.put("lat", lastLat);
            body.put("lng", lastLng);
            body.put("accuracy", lastAccuracy);
            body.put("jenis_absen", prosesKeluar ? "keluar" : "masuk");

            JsonObjectRequest request = new JsonObjectRequest(
                    Request.Method.POST,
                    "https://absensi.example/api/store_absensi_karyawan",
                    body,
                    response -> {
                        sedangProses = false;

                        // Success is read from "status", falling back to "success", and counts as
                        // false when both are missing.
                        boolean status = response.optBoolean(
                                "status",
                                response.optBoolean("success", false)
                        );
                        String message = response.optString("message", "Absensi berhasil diproses");

                        // Rejected by the server: the current state is restored, the server's
                        // message shown, and history re-synced, since the server may know more
                        // than the cache.
                        if (!status) {
                            updateButtonState(dataTerbaruMasihMasuk);
                            showInfo(message);
                            sinkronRiwayatDariServer();
                            return;
                        }

                        // On success the button is left to the sync, whose redraw flips it to
                        // check-out or to the finished state.
                        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                        sinkronRiwayatDariServer();
                    },
                    error -> {
                        if (error == null || error.networkResponse == null) {
                            // Gangguan jaringan (koneksi putus/timeout): request dibuat
                            // dengan retry 0, jadi server bisa saja sudah mencatat absensinya.
                            cekUlangSetelahGangguanKoneksi(prosesKeluar, error);
                            return;
                        }

                        // Server sudah menjawab: tampilkan pesan dan segarkan riwayatnya.
                        sedangProses = false;
                        // sedangProses was cleared just before, so this call actually restores the
                        // button.
                        updateButtonState(dataTerbaruMasihMasuk);
                        showInfo(getVolleyMessage(error, "Gagal menghubungi server absensi"));
                        sinkronRiwayatDariServer();
                    }
            );

            // Request absensi TIDAK di-retry: kalau respons belum sampai,
            // permintaan pertama bisa saja sudah tersimpan di server, dan kirim
            // ulang akan mencatat absensi ganda.
            request.setRetryPolicy(new DefaultRetryPolicy(
                    TIMEOUT_MS,
                    0,
                    1f
            ));
            // Caching is off and the tag is set, so a repeat tap sends a real POST and onDestroy
            // can cancel it.
            request.setShouldCache(false);
            request.setTag(REQUEST_TAG);

            queue.add(request);

        } catch (Exception e) {
            // Reached only if building the body or request throws; the flag is cleared so the
            // button works again.
            sedangProses = false;
            Log.e("ABSEN_STORE", "Gagal membuat request", e);
            showInfo("Terjadi kesalahan saat memproses absensi");
            updateButtonState(dataTerbaruMasihMasuk);
        }
    }

    /**
     * Dipanggil saat request absensi gagal karena gangguan jaringan (timeout /
     * koneksi putus). Request absensi memakai retry 0, jadi bila respons belum
     * sampai, server bisa saja sudah mencatat absensinya. Di sini sistem
     * memeriksa status terbaru ke server untuk mencari tahu apa yang sudah
     * tersimpan: absensi dianggap berhasil bila jam masuk (dan jam keluar untuk
     * Absen Keluar) sudah tercatat.
     */
    private void cekUlangSetelahGangguanKoneksi(boolean prosesKeluar, VolleyError errorAwal) {
        // sedangProses stays true through this check, which keeps the button disabled and ignores
        // broadcasts until a callback resolves it.
        btnHadir.setText("Memeriksa...");
        String pesanGagal = pesanGangguanKoneksi(errorAwal);

        try {
            AbsensiRepository.fetch(this, nikLogin, REQUEST_TAG, SYNC_TIMEOUT_MS, 1,
                    new AbsensiRepository.Callback() {
                        @Override
                        public void onSuccess(AbsensiRepository.Status status) {
                            sedangProses = false;
                            // History and the finished flag are refreshed from the server answer
                            // before deciding which message to show.
                            terapkanStatus(status);

                            // The latest session decides: for masuk it must still be open (an
                            // earlier closed session does not count), for keluar it must be closed.
                            boolean berhasil = status != null
                                    && status.ditemukan
                                    && prosesKeluar != AbsensiRepository.isEmptyOrNull(status.keluar);

                            // Masuk succeeds when the latest session has no exit time, keluar when
                            // it has one: for keluar, false != false gives false, and true !=
                            // false gives true.
                            if (berhasil) {
                                Toast.makeText(
                                        AbsenKaryawanActivity.this,
                                        prosesKeluar ? "Absen keluar berhasil tercatat"
                                                : "Absen masuk berhasil tercatat",
                                        Toast.LENGTH_LONG
                                ).show();
                                return;
                            }

                            // Nothing matching was recorded, so the message from the original
                            // network failure is shown.
                            showInfo(pesanGagal);
                        }

                        @Override
                        public void onError(VolleyError error) {
                            sedangProses = false;
                            loadRiwayatDariSession();
                            showInfo(pesanGagal);
                        }
                    });
        } catch (Exception e) {
            sedangProses = false;
            loadRiwayatDariSession();
            showInfo(pesanGagal);
        }
    }

    /**
     * Picks a user message by error type; any other type falls back to the server's message or a
     * generic default.
     */
    private String pesanGangguanKoneksi(VolleyError error) {
        if (error instanceof TimeoutError) {
            return "Koneksi ke server absensi terlalu lambat.\n\n"
                    + "Absensi Anda BELUM tercatat. Pastikan sinyal/paket data stabil "
                    + "lalu tekan tombol lagi.";
        }

        if (error instanceof NoConnectionError || error instanceof NetworkError) {
            return "Tidak dapat terhubung ke server absensi.\n\n"
                    + "Absensi Anda BELUM tercatat. Periksa paket data / sinyal internet "
                    + "lalu coba lagi.";
        }

        return getVolleyMessage(error, "Gagal menghubungi server absensi");
    }

    /**
     * Single place that sets the button; the checks run in priority order: submission running, no
     * location, status unknown, day finished.
     */
    private void updateButtonState(boolean keluar) {
        if (sedangProses) return;

        if (!lokasiValid) {
            btnHadir.setEnabled(false);
            btnHadir.setText(gpsBerjalan ? "Cek Lokasi..." : "Absen");
            aturTampilanTombol(false, keluar, gpsBerjalan ? "Mencari lokasi GPS..." : "Lokasi belum siap");
            return;
        }

        // A location alone is not enough, because without a known status a tap could send a
        // check-in when a check-out was due.
        if (!statusSudahSinkron) {
            btnHadir.setEnabled(false);
            btnHadir.setText("Memuat status...");
            aturTampilanTombol(false, keluar, "Memuat status absensi...");
            return;
        }

        // A finished day blocks only a new check-in; an open session can still be closed.
        if (!keluar && absensiHariIniSelesai) {
            btnHadir.setEnabled(false);
            btnHadir.setText("Absensi Hari Ini Selesai");
            aturTampilanTombol(false, false, "Absensi hari ini sudah selesai. Terima kasih!");
            return;
        }

        btnHadir.setEnabled(true);
        btnHadir.setText(keluar ? "Absen Keluar" : "Absen Masuk");
        aturTampilanTombol(true, keluar, keluar ? "Ketuk tombol saat selesai bekerja" : "Ketuk tombol untuk absen masuk");
    }

    /**
     * Recolors the location card green with a check mark when valid, or orange with "!" otherwise,
     * and sets its message.
     */
    private void setStatusCard(boolean valid, String pesan) {
        int bg = Color.parseColor(valid ? "#DCFCE7" : "#FFEDD5");
        int stroke = Color.parseColor(valid ? "#16A34A" : "#EA580C");
        int text = Color.parseColor(valid ? "#166534" : "#9A3412");
        int icon = Color.parseColor(valid ? "#16A34A" : "#EA580C");

        GradientDrawable card = new GradientDrawable();
        card.setColor(bg);
        card.setCornerRadius(dp(18));
        card.setStroke(dp(1), stroke);
        cardStatusLokasi.setBackground(card);

        GradientDrawable bullet = new GradientDrawable();
        bullet.setShape(GradientDrawable.OVAL);
        bullet.setColor(icon);
        txtIconLokasi.setBackground(bullet);
        txtIconLokasi.setText(valid ? "✓" : "!");

        txtStatusLokasi.setText(pesan);
        txtStatusLokasi.setTextColor(text);
    }

    /**
     * Maps null to "" and trims, so callers can use isEmpty without null checks.
     */
    private String safeString(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * Converts dp to pixels and truncates: at density 2.75, dp(16) = 44.
     */
    private int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density);
    }

    /**
     * Prefers a non-blank "message" field from the error body; with no response, an empty body or
     * unparsable JSON it returns the default.
     */
    private String getVolleyMessage(VolleyError error, String defaultMessage) {
        if (error == null) return defaultMessage;
        try {
            // A null networkResponse means no HTTP answer came back, so there is no body to read.
            if (error.networkResponse == null) return defaultMessage;

            int statusCode = error.networkResponse.statusCode;
            Log.e("VOLLEY_ERROR", "HTTP Status: " + statusCode);

            if (error.networkResponse.data == null || error.networkResponse.data.length <= 0) {
                return defaultMessage;
            }

            // The body is decoded as UTF-8 before JSON parsing; the status and body are also
            // logged.
            String responseBody = new String(error.networkResponse.data, StandardCharsets.UTF_8);
            Log.e("VOLLEY_ERROR", "Body: " + responseBody);

            try {
                String message = new JSONObject(responseBody).optString("message", "");
                if (!message.trim().isEmpty()) return message;
            } catch (Exception ignored) {
            }
        } catch (Exception e) {
            Log.e("VOLLEY_ERROR", "Gagal membaca error response", e);
        }
        return defaultMessage;
    }

    /**
     * Skips the dialog while finishing, so late callbacks do not try to show one on a closing
     * activity.
     */
    private void showInfo(String message) {
        if (isFinishing()) return;

        new AlertDialog.Builder(this)
                .setTitle("Informasi")
                .setMessage(message)
                .setPositiveButton("OK", (dialog, which) -> dialog.dismiss())
                .show();
    }

    /**
     * Decides from LokasiAbsensi.punyaIzin, not from grantResults, after a request coded
     * REQUEST_LOCATION_PERMISSION.
     */
    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            @NonNull String[] permissions,
            @NonNull int[] grantResults
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode != REQUEST_LOCATION_PERMISSION) return;

        if (LokasiAbsensi.punyaIzin(this)) {
            // Redoes the card setup with permission now held, then starts the search, which
            // onStart would have skipped earlier without permission.
            cekRadiusSaatMasuk();
            mulaiCariLokasi();
        } else {
            lokasiValid = false;
            setStatusCard(false, "Izin lokasi ditolak");
            btnHadir.setEnabled(false);
            btnHadir.setText("Absen");
            showInfo("Izin lokasi diperlukan untuk melakukan absensi.");
        }
    }
}
