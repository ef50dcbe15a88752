/*
 * Decides, on a splash screen, whether the app opens the dashboard or the login screen, or holds
 * the user on the splash and sends them to the Play Store because an update is required. onCreate
 * starts three checks: a POST version check through Volley, a Firebase Messaging token refresh,
 * and an optional prefetch. Each check sets a flag and then calls prosesSetelahPemeriksaan, which
 * moves on only once both the version and token flags are true and no update hold is active.
 * Delayed handler posts force both flags true if the server or Firebase is slow. A handler, a list
 * of running animators and the request tag are kept so onDestroy can stop everything still
 * pending.
 */
package com.obrevel.erpmobile;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.PathInterpolator;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.firebase.messaging.FirebaseMessaging;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends AppCompatActivity {

    /**
     * Used both as the log tag and as the Volley request tag, so onDestroy can cancel the version
     * request with cancelAll(TAG).
     */
    private static final String TAG = "SplashActivity";

    // Batasi tunggu total pemeriksaan versi, lalu lanjut.
    private static final int VERSION_MAX_WAIT_MS = 1200;

    // Splash minimal agar logo sempat terlihat.
    private static final int SPLASH_MIN_MS = 1200;

    // Lama animasi keluar logo/teks.
    private static final int EXIT_ANIM_MS = 260;

    // Jeda sebelum Play Store dibuka saat ada update wajib.
    private static final int DELAY_BUKA_PLAYSTORE_MS = 1200;

    // Batas tunggu pertama kali install jika token FCM belum langsung terbaca.
    private static final int TOKEN_FIRST_INSTALL_MAX_WAIT_MS = 2500;

    // Kurva animasi premium untuk transisi Splash.
    private static final PathInterpolator EASE_OUT =
            AnimasiPremium.EASE_OUT;

    private RequestQueue requestQueue;

    private SessionManager sessionManager;

    // Handler harus dipakai di onDestroy agar callback lama tidak jalan setelah Activity ditutup.
    private final Handler handler = new Handler(Looper.getMainLooper());

    // Dipertahankan agar onDestroy mudah membersihkan animasi yang masih berjalan.
    private final List<Animator> animasiLoop = new ArrayList<>();

    private TextView txtStatusSplash;

    /**
     * Wall-clock start in milliseconds, taken in onCreate before any check runs.
     * lanjutKeHalamanBerikutnya uses it to work out how much of SPLASH_MIN_MS is still left.
     */
    private long splashStartTime;

    /**
     * Always stored trimmed through bersihkanToken. The empty string means no token is known yet.
     */
    private String firebaseToken = "";
    /**
     * Taken from the version response and used only by the browser fallback, and only if it is a
     * Play Store https address.
     */
    private String playStoreUrl = "";
    private String pesanUpdate = "";

    /**
     * Set once a token is known, or once the refresh or its fallback timer has given up. The
     * splash waits on this flag.
     */
    private boolean tokenSelesai = false;
    /**
     * Set by a version response, a request error, a body-building failure or the timeout. The
     * splash waits on this flag too.
     */
    private boolean versiSelesai = false;
    /**
     * While true, prosesSetelahPemeriksaan and the delayed move both return, so the splash stays
     * on screen with the update message.
     */
    private boolean updateWajib = false;
    /**
     * Set when the move to the next screen has run and also when the update screen is shown. Later
     * callbacks use it to stop doing any work.
     */
    private boolean sudahPindahHalaman = false;
    /**
     * Keeps the timed Play Store open and a tap on the status text from opening it twice. It is
     * reset on failure and in onResume.
     */
    private boolean sudahMembukaPlayStore = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Agar Splash menyatu sampai area status bar/navigation.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

        setContentView(R.layout.activity_splash);

        terapkanInsets();

        sessionManager = new SessionManager(this);
        requestQueue = NetworkClient.queue(this);

        txtStatusSplash = findViewById(R.id.txtStatusSplash);

        // Taken after setContentView and before the animations start, so the minimum splash time
        // counts from here.
        splashStartTime = System.currentTimeMillis();

        playSplashAnimation();

        // Ambil token tersimpan; jika sudah ada, token dianggap siap.
        firebaseToken = bersihkanToken(sessionManager.getToken());
        // A stored non-empty token counts as ready. Only a launch with no stored token has to wait
        // for Firebase or the 2500 ms fallback.
        tokenSelesai = !firebaseToken.isEmpty();

        // Cek versi dulu sebelum masuk Login/Dashboard.
        cekVersiAplikasi();

        // FCM token selalu di-refresh dari Firebase.
        refreshFirebaseToken();

        // Pemanasan koneksi sebelum user melihat Dashboard.
        panaskanKoneksi();

        // Jika server/internet bermasalah, aplikasi tidak boleh tertahan lama di Splash.
        handler.postDelayed(() -> {
            // Does nothing if the version answer already came, an update is being held, or the
            // move has already happened. Otherwise it treats the version check as passed so a slow
            // server cannot keep the splash up.
            if (!versiSelesai && !updateWajib && !sudahPindahHalaman) {
                versiSelesai = true;
                updateWajib = false;

                Log.w(TAG, "Cek versi melewati batas waktu, aplikasi dilanjutkan");
                prosesSetelahPemeriksaan();
            }
        }, VERSION_MAX_WAIT_MS);

        // Pengecualian hanya pertama kali install, jika token FCM belum siap.
        if (!tokenSelesai) {
            handler.postDelayed(() -> {
                // Reads the stored token again and marks the token step done even if that token is
                // still empty. In that case the login screen receives an empty token extra.
                if (!tokenSelesai && !updateWajib && !sudahPindahHalaman) {
                    firebaseToken = bersihkanToken(sessionManager.getToken());
                    tokenSelesai = true;

                    Log.w(TAG, "Firebase token belum tersedia, Splash tetap dilanjutkan");
                    prosesSetelahPemeriksaan();
                }
            }, TOKEN_FIRST_INSTALL_MAX_WAIT_MS);
        }

        // This passes only if both flags are already true at this point. Otherwise each later
        // callback calls it again, and whichever check finishes last triggers the move.
        prosesSetelahPemeriksaan();
    }

    /* =======================================================
       Responsive padding berdasarkan insets.
       ======================================================= */

    private void terapkanInsets() {
        View footer = findViewById(R.id.txtFooterSplash);

        // The original bottom padding is read once, outside the listener. Each inset dispatch then
        // sets the padding to inset plus original, so repeated dispatches do not keep adding to
        // it.
        int bottomFooterAwal = footer.getPaddingBottom();

        ViewCompat.setOnApplyWindowInsetsListener(
                findViewById(R.id.rootSplash),
                (view, insets) -> {
                    Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());

                    footer.setPadding(
                            footer.getPaddingLeft(),
                            footer.getPaddingTop(),
                            footer.getPaddingRight(),
                            bars.bottom + bottomFooterAwal
                    );

                    // The insets are returned unchanged rather than consumed.
                    return insets;
                }
        );
    }

    /* =======================================================
       Pemanasan koneksi di Splash.

       Jika profil sudah lengkap, jumlah notifikasi belum dibaca
       disegarkan (bila token ada) dan data absensi di-prefetch
       saat logo Splash masih tampil.
       ======================================================= */

    private void panaskanKoneksi() {
        // Runs only for a user whose profile is already complete, because only they go straight to
        // the dashboard that uses this data.
        if (!sessionManager.isProfileComplete()) {
            return;
        }

        String token = bersihkanToken(sessionManager.getToken());

        if (!token.isEmpty()) {
            NotifRepository.refreshUnreadCount(
                    this,
                    token,
                    "SPLASH_PREWARM",
                    null
            );
        }

        // Runs whether or not a token exists. Only the unread-count refresh needs the token.
        AbsensiRepository.prefetch(this);
    }

    /* =======================================================
       Cek versi aplikasi ke server.

       - URL    : /api/check-version
       - Field  : version_code, version_name, package_name
       ======================================================= */

    private void cekVersiAplikasi() {
        long versionCode = getVersionCodeAplikasi();
        String versionName = getVersionNameAplikasi();

        JSONObject body = new JSONObject();

        try {
            body.put("version_code", versionCode);
            body.put("version_name", versionName);
            body.put("package_name", getPackageName());

        } catch (JSONException e) {
            Log.e(TAG, "Gagal membuat data versi", e);

            // If the body cannot be built, the version step is treated as passed so the app still
            // continues.
            versiSelesai = true;
            prosesSetelahPemeriksaan();
            return;
        }

        // The success callback goes to prosesResponseVersi. The error callback below covers HTTP
        // errors and the case where the server never answers.
        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.POST,
                "http://203.0.113.10:9024/api/check-version",
                body,
                this::prosesResponseVersi,
                error -> {
                    tampilkanLogVolley(error);

                    // Server gagal menjawab, maka aplikasi tidak ditahan.
                    versiSelesai = true;
                    // A failed check never blocks the app: the update hold is cleared and the gate
                    // is tried again.
                    updateWajib = false;

                    prosesSetelahPemeriksaan();
                }
        );

        request.setTag(TAG);
        // Caching is turned off so every launch asks the server again and does not reuse an older
        // answer.
        request.setShouldCache(false);

        // Batas Volley disamakan tanpa retry agar lebih cepat masuk ke aplikasi jika server lambat.
        request.setRetryPolicy(new DefaultRetryPolicy(
                VERSION_MAX_WAIT_MS,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        ));

        requestQueue.add(request);
    }

    private void prosesResponseVersi(JSONObject response) {
        // The answer is dropped if the screen has already moved on, or shown the update, or is
        // closing.
        if (sudahPindahHalaman || isFinishing() || isDestroyed()) {
            return;
        }

        // optBoolean defaults to false, so a reply missing either field counts as "no update".
        boolean success = response.optBoolean("success", false);
        boolean update = response.optBoolean("update", false);

        String latestVersionName = response.optString("latest_version_name", "").trim();
        // The default text is used only when the key is absent. A key that is present but empty
        // gives an empty message, which is then left out of the status text.
        String message = response.optString(
                "message",
                "Versi terbaru B-Connect telah tersedia."
        ).trim();

        playStoreUrl = response.optString("playstore_url", "").trim();

        // The version step is marked done before the branch. If the timeout already fired but the
        // move has not run yet, an update answer still sets the hold, and the pending move then
        // returns.
        versiSelesai = true;

        // Both flags must be true. For example, latest_version_name "2.1" with message "M" builds
        // "Update tersedia versi 2.1", then a blank line, "M", a blank line and "Membuka Play
        // Store...".
        if (success && update) {
            // Update tersedia: Splash ditahan dan user diarahkan ke Play Store.
            updateWajib = true;

            StringBuilder status = new StringBuilder("Update tersedia");

            if (!latestVersionName.isEmpty()) {
                status.append(" versi ")
                        .append(latestVersionName);
            }

            if (!message.isEmpty()) {
                status.append("\n\n")
                        .append(message);
            }

            status.append("\n\nMembuka Play Store...");

            pesanUpdate = status.toString();

            tampilkanUpdateDanBukaPlayStore();
            return;
        }

        // Any other reply, including success false, lets the app continue.
        updateWajib = false;
        prosesSetelahPemeriksaan();
    }

    /* =======================================================
       Ambil token FCM terbaru dari Firebase.
       ======================================================= */

    private void refreshFirebaseToken() {
        FirebaseMessaging.getInstance()
                .getToken()
                .addOnCompleteListener(task -> {
                    // A token arriving after the move or the update screen is ignored. It is not
                    // saved here either.
                    if (sudahPindahHalaman || isFinishing() || isDestroyed()) {
                        return;
                    }

                    // Only a non-empty result replaces the token. A failed or empty refresh keeps
                    // the stored token.
                    if (task.isSuccessful() && task.getResult() != null) {
                        String tokenBaru = bersihkanToken(task.getResult());

                        if (!tokenBaru.isEmpty()) {
                            firebaseToken = tokenBaru;

                            sessionManager.saveToken(tokenBaru);

                            Log.d(TAG, "Token Firebase berhasil diperbarui");
                        }
                    } else {
                        Log.w(TAG, "Refresh token Firebase gagal", task.getException());
                    }

                    // Set on failure as well, so a Firebase error never holds the splash.
                    tokenSelesai = true;

                    prosesSetelahPemeriksaan();
                });
    }

    /* =======================================================
       Perpindahan halaman hanya setelah token selesai
       dan versi sudah dicek.
       ======================================================= */

    private void prosesSetelahPemeriksaan() {
        // The update hold and an earlier move are checked first, so neither check finishing can
        // undo them.
        if (updateWajib || sudahPindahHalaman) {
            return;
        }

        if (!versiSelesai || !tokenSelesai) {
            return;
        }

        lanjutKeHalamanBerikutnya();
    }

    private void lanjutKeHalamanBerikutnya() {
        if (sudahPindahHalaman || updateWajib || isFinishing() || isDestroyed()) {
            return;
        }

        // Example: the gate opens 300 ms after onCreate, so sisaWaktu is 1200 - 300 = 900 ms. At
        // 1500 ms it is max(0, -300) = 0, and the move is only posted, not run at once.
        long elapsed = System.currentTimeMillis() - splashStartTime;

        // Splash tetap minimal 1200 ms agar animasi sempat terlihat.
        long sisaWaktu = Math.max(0, SPLASH_MIN_MS - elapsed);

        // The state is checked again because an update answer or a close can arrive during the
        // wait. Several moves can be posted, for example by the timeout and then the response, but
        // only the first sets sudahPindahHalaman and the rest return.
        handler.postDelayed(() -> {
            if (sudahPindahHalaman || updateWajib || isFinishing() || isDestroyed()) {
                return;
            }

            sudahPindahHalaman = true;

            // Saves the token that is finally used, which may be the one Firebase just delivered.
            String tokenBersih = bersihkanToken(firebaseToken);

            if (!tokenBersih.isEmpty()) {
                sessionManager.saveToken(tokenBersih);
            }

            Intent intent;

            // Profil lengkap masuk Dashboard, belum lengkap masuk Login.
            if (sessionManager.isProfileComplete()) {
                intent = new Intent(
                        SplashActivity.this,
                        DashboardActivity.class
                );

                // The dashboard receives the stored name under the key "nama".
                intent.putExtra(
                        "nama",
                        sessionManager.getNama()
                );

            } else {
                intent = new Intent(
                        SplashActivity.this,
                        LoginActivity.class
                );

                // The login screen receives the token under its own extra key, even if the token
                // is empty.
                intent.putExtra(
                        LoginActivity.EXTRA_FIREBASE_TOKEN,
                        tokenBersih
                );
            }

            // Putar animasi keluar, lalu pindah halaman.
            mainkanAnimasiKeluar(() -> {
                // The next screen starts only after the exit animation or its backup timer. The
                // fade transition replaces the default window animation.
                startActivity(intent);

                overridePendingTransition(
                        android.R.anim.fade_in,
                        android.R.anim.fade_out
                );

                // The splash finishes so the back button does not return to it.
                finish();
            });

        }, sisaWaktu);
    }

    /* =======================================================
       Tampilkan status update dan buka Play Store.
       ======================================================= */

    private void tampilkanUpdateDanBukaPlayStore() {
        // Reusing this flag blocks every pending move, makes late token and version callbacks
        // return, and ends the shine loop at its next run.
        sudahPindahHalaman = true;

        // Hentikan animasi titik saat status update ditampilkan.
        hentikanTitikMemuat();

        tampilkanStatus(pesanUpdate);

        if (txtStatusSplash != null) {
            txtStatusSplash.setClickable(true);
            txtStatusSplash.setFocusable(true);

            // Tapping the status text opens the Play Store by hand. This works after a failure or
            // after returning from the store, once the guard flag has been reset.
            txtStatusSplash.setOnClickListener(view -> bukaPlayStore());
        }

        // Opens the store automatically after the message has been on screen for
        // DELAY_BUKA_PLAYSTORE_MS.
        handler.postDelayed(
                this::bukaPlayStore,
                DELAY_BUKA_PLAYSTORE_MS
        );
    }

    private void bukaPlayStore() {
        if (sudahMembukaPlayStore) {
            return;
        }

        sudahMembukaPlayStore = true;

        String packageName = getPackageName();

        try {
            Intent intent = new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse(
                            "market://details?id=" + packageName
                    )
            );

            // Limits the intent to the Play Store app. If that app is missing, startActivity
            // throws ActivityNotFoundException and the browser path is used.
            intent.setPackage("com.android.vending");

            startActivity(intent);

        } catch (ActivityNotFoundException e) {
            bukaPlayStoreMelaluiBrowser(packageName);

        } catch (Exception e) {
            Log.e(TAG, "Gagal membuka Play Store", e);
            bukaPlayStoreMelaluiBrowser(packageName);
        }
    }

    private void bukaPlayStoreMelaluiBrowser(String packageName) {
        // The server-provided address is preferred. It was already trimmed when it was read from
        // the response.
        String url = playStoreUrl;

        // Only a Play Store page over https is opened; any other address falls back to this app's
        // page.
        if (url == null || !url.trim().startsWith("https://play.google.com/")) {
            url = "https://play.google.com/store/apps/details?id="
                    + packageName;
        }

        try {
            Intent intent = new Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse(url)
            );

            startActivity(intent);

        } catch (Exception e) {
            Log.e(TAG, "Gagal membuka halaman Play Store", e);

            // Agar user masih bisa mencoba lagi.
            sudahMembukaPlayStore = false;

            // Tells the user to tap the text, which goes through the click listener set in
            // tampilkanUpdateDanBukaPlayStore.
            tampilkanStatus(
                    "Play Store tidak dapat dibuka.\n"
                            + "Tekan tulisan ini untuk mencoba kembali."
            );
        }
    }

    /* =======================================================
       Kirim versionCode dan versionName bersamaan.
       ======================================================= */

    private long getVersionCodeAplikasi() {
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(
                    getPackageName(),
                    0
            );

            // From API 28 the long version code is read. Older releases read the int field.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return packageInfo.getLongVersionCode();
            }

            return packageInfo.versionCode;

        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Gagal membaca versionCode aplikasi", e);
            // On failure, 0 is sent to the server as the version code.
            return 0;
        }
    }

    private String getVersionNameAplikasi() {
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(
                    getPackageName(),
                    0
            );

            // A null versionName is sent as an empty string.
            return packageInfo.versionName != null
                    ? packageInfo.versionName.trim()
                    : "";

        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "Gagal membaca versionName aplikasi", e);
            return "";
        }
    }

    /**
     * The call is skipped if the layout has no status view.
     */
    private void tampilkanStatus(String status) {
        if (txtStatusSplash == null) {
            return;
        }

        // The view is made visible before the fade so the animation is seen. Any start delay left
        // from the intro is reset to 0.
        txtStatusSplash.setVisibility(View.VISIBLE);
        txtStatusSplash.setText(status);

        // Tanpa delay agar status muncul lebih cepat.
        txtStatusSplash.animate()
                .alpha(1f)
                .setStartDelay(0)
                .setDuration(250)
                .start();
    }

    private void tampilkanLogVolley(VolleyError error) {
        // networkResponse is present only when the server sent an HTTP reply. Timeouts and
        // connection errors reach the second log call below.
        if (error.networkResponse != null) {
            int statusCode = error.networkResponse.statusCode;

            String responseBody = "";

            if (error.networkResponse.data != null) {
                responseBody = new String(
                        error.networkResponse.data,
                        StandardCharsets.UTF_8
                );
            }

            Log.e(
                    TAG,
                    "Gagal cek versi. HTTP "
                            + statusCode
                            + ", response: "
                            + responseBody,
                    error
            );

            return;
        }

        Log.e(TAG, "Gagal cek versi tanpa respons server: " + error, error);
    }

    /* =======================================================
       Bersihkan token agar tidak ada spasi/baris baru.
       ======================================================= */

    private String bersihkanToken(String token) {
        // Null becomes "" and other input is trimmed, for example " abc\n" becomes "abc". The
        // empty string is what every caller checks for.
        return token == null ? "" : token.trim();
    }

    /* =======================================================
       Animasi Splash.
       ======================================================= */

    private void playSplashAnimation() {
        // Each view is animated toward its final alpha, scale or position. Repeating animators go
        // through loop() so onDestroy can cancel them.
        View glowTop = findViewById(R.id.glowSplashTop);
        View glowBottom = findViewById(R.id.glowSplashBottom);
        View imgPattern = findViewById(R.id.imgPatternSplash);

        View logoCard = findViewById(R.id.logoCardSplash);
        View viewShine = findViewById(R.id.viewShineSplash);
        View txtTitle = findViewById(R.id.txtTitleSplash);
        View txtSubTitle = findViewById(R.id.txtSubTitleSplash);
        View dotsSplash = findViewById(R.id.dotsSplash);
        View txtFooter = findViewById(R.id.txtFooterSplash);

        // Potong logo mengikuti outline-nya.
        logoCard.setClipToOutline(true);

        // Cahaya latar.
        glowTop.animate()
                .alpha(1f)
                .setDuration(900)
                .start();

        glowBottom.animate()
                .alpha(0.85f)
                .setStartDelay(150)
                .setDuration(900)
                .start();

        // The glows and the pattern below keep running until onDestroy cancels them.
        loop(AnimasiPremium.mengambang(glowTop, -10f, 9f, 5200));
        loop(AnimasiPremium.mengambang(glowBottom, 12f, -10f, 6400));

        // Pola latar muncul samar sambil membesar.
        imgPattern.setScaleX(0.8f);
        // The pattern starts at 80% scale and grows to full size while fading to 10% opacity.
        imgPattern.setScaleY(0.8f);

        imgPattern.animate()
                .alpha(0.10f)
                .scaleX(1f)
                .scaleY(1f)
                .setDuration(1400)
                .setInterpolator(EASE_OUT)
                .start();

        loop(AnimasiPremium.putarPelan(imgPattern, 48000));

        // Logo muncul dengan pantulan halus.
        logoCard.setRotation(-14f);

        // The logo turns from -14 degrees to 0 and scales to 1 with an overshoot. The follow-up
        // effects start only when this animation ends.
        logoCard.animate()
                .alpha(1f)
                .scaleX(1f)
                .scaleY(1f)
                .rotation(0f)
                .setStartDelay(120)
                .setDuration(720)
                .setInterpolator(new OvershootInterpolator(1.6f))
                .withEndAction(() -> {
                    // The follow-up effects are skipped if the activity is closing when the logo
                    // animation ends.
                    if (isFinishing() || isDestroyed()) return;
                    mulaiGelombangCahaya();
                    jalankanEfekSilau(viewShine);
                    // Logo bernapas agar Splash terasa hidup.
                    loop(AnimasiPremium.bernapas(logoCard, 1.04f, 1300));
                })
                .start();

        // Judul: fade + turun + huruf merapat saat muncul.
        if (txtTitle instanceof TextView) {
            // The letter spacing goes from 0.55 to 0.02 em over 900 ms after a 420 ms delay,
            // matching the title fade. The animator is started directly, so it is only added to
            // the list for cleanup.
            TextView t = (TextView) txtTitle;
            t.setLetterSpacing(0.55f);
            ValueAnimator lsAnim = ValueAnimator.ofFloat(0.55f, 0.02f);
            lsAnim.setStartDelay(420);
            lsAnim.setDuration(900);
            lsAnim.setInterpolator(EASE_OUT);
            lsAnim.addUpdateListener(a -> t.setLetterSpacing((float) a.getAnimatedValue()));
            lsAnim.start();
            animasiLoop.add(lsAnim);
        }
        // The title fades in and moves back to translationY 0, from whatever offset the layout
        // set.
        txtTitle.animate()
                .alpha(1f)
                .translationY(0f)
                .setStartDelay(420)
                .setDuration(700)
                .setInterpolator(EASE_OUT)
                .start();

        txtSubTitle.animate()
                .alpha(1f)
                .translationY(0f)
                .setStartDelay(620)
                .setDuration(600)
                .setInterpolator(EASE_OUT)
                .start();

        // Titik memuat, muncul setelah subtitle.
        dotsSplash.animate()
                .alpha(1f)
                .setStartDelay(820)
                .setDuration(350)
                .start();
        // The three dots get arguments 820, 970 and 1120, which step by 150 ms from the 820 ms
        // fade-in delay of their container.
        loop(AnimasiPremium.lompat(findViewById(R.id.dotSplash1), 820, 9f));
        loop(AnimasiPremium.lompat(findViewById(R.id.dotSplash2), 970, 9f));
        loop(AnimasiPremium.lompat(findViewById(R.id.dotSplash3), 1120, 9f));

        // Null-checked because tampilkanStatus treats the status view as optional.
        if (txtStatusSplash != null) {
            txtStatusSplash.animate()
                    .alpha(1f)
                    .setStartDelay(900)
                    .setDuration(400)
                    .start();
        }

        txtFooter.animate()
                .alpha(1f)
                .setStartDelay(1000)
                .setDuration(600)
                .start();
    }

    /* =======================================================
       Gelombang cahaya di sekitar logo.
       ======================================================= */

    private void mulaiGelombangCahaya() {
        int[] ringIds = {
                R.id.ringSplash1,
                R.id.ringSplash2,
                R.id.ringSplash3
        };

        // Tiap cincin mulai bergantian dengan jeda 700 ms.
        for (int i = 0; i < ringIds.length; i++) {
            // The rings get offsets 0, 700 and 1400 for i = 0, 1 and 2.
            loop(AnimasiPremium.gelombang(
                    findViewById(ringIds[i]), i * 700, 1.75f, 2100));
        }
    }

    /* Simpan animator agar dibersihkan di onDestroy. */
    private void loop(Animator animator) {
        // Every animator is recorded before it starts, so none can be missed by the onDestroy
        // cleanup.
        animasiLoop.add(animator);
        animator.start();
    }

    /**
     * Dipanggil saat status update ditampilkan, agar titik memuat memudar.
     */
    private void hentikanTitikMemuat() {
        // Fades the dots container out in 200 ms. The dot animators inside it keep running until
        // onDestroy.
        View dotsSplash = findViewById(R.id.dotsSplash);
        if (dotsSplash != null) {
            dotsSplash.animate().alpha(0f).setStartDelay(0).setDuration(200).start();
        }
    }

    /* =======================================================
       Efek silau berulang pada logo.
       ======================================================= */

    private void jalankanEfekSilau(View viewShine) {
        // This guard is what ends the repeating loop, including once sudahPindahHalaman becomes
        // true.
        if (viewShine == null || isFinishing() || isDestroyed() || sudahPindahHalaman) {
            return;
        }

        // 150 dp is turned into pixels. With density 2.0, travelPx is 300 and the shine moves from
        // -210 px to +210 px.
        float density = getResources().getDisplayMetrics().density;
        float travelPx = 150f * density;

        // A running shine animation is cancelled before the view is reset to its start position.
        viewShine.animate().cancel();
        viewShine.setAlpha(0f);
        viewShine.setTranslationX(-travelPx * 0.7f);

        viewShine.animate()
                .alpha(0.9f)
                .translationX(travelPx * 0.7f)
                .setStartDelay(0)
                .setDuration(850)
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .withEndAction(() -> {
                    viewShine.setAlpha(0f);
                    // The next run starts 1600 ms after this one ends, about every 2450 ms in all.
                    // onDestroy removes the pending post.
                    handler.postDelayed(() -> jalankanEfekSilau(viewShine), 1600);
                })
                .start();
    }

    /* =======================================================
       Animasi keluar logo dan teks.
       ======================================================= */

    private void mainkanAnimasiKeluar(Runnable onSelesai) {
        View logoCard = findViewById(R.id.logoCardSplash);
        View txtTitle = findViewById(R.id.txtTitleSplash);
        View txtSubTitle = findViewById(R.id.txtSubTitleSplash);
        View dotsSplash = findViewById(R.id.dotsSplash);

        AnimatorSet keluar = new AnimatorSet();

        // Each animator starts from the view's current value, so views still mid-intro do not
        // jump.
        keluar.playTogether(
                ObjectAnimator.ofFloat(logoCard, View.SCALE_X, logoCard.getScaleX(), 1.12f),
                ObjectAnimator.ofFloat(logoCard, View.SCALE_Y, logoCard.getScaleY(), 1.12f),
                ObjectAnimator.ofFloat(txtTitle, View.ALPHA, txtTitle.getAlpha(), 0f),
                ObjectAnimator.ofFloat(txtSubTitle, View.ALPHA, txtSubTitle.getAlpha(), 0f),
                ObjectAnimator.ofFloat(dotsSplash, View.ALPHA, dotsSplash.getAlpha(), 0f),
                ObjectAnimator.ofFloat(txtStatusSplash, View.ALPHA, txtStatusSplash.getAlpha(), 0f)
        );

        // Pindah halaman lewat AnimatorListener,
        // diberi penjaga agar tidak berjalan dua kali.
        boolean[] panggilanSekali = {false};
        // The boolean array holds the guard because a lambda can only capture effectively final
        // locals. The end listener and the backup post may both fire, but onSelesai runs at most
        // once.
        Runnable jalankanSekali = () -> {
            if (panggilanSekali[0] || isFinishing() || isDestroyed()) return;
            panggilanSekali[0] = true;
            onSelesai.run();
        };

        // The backup post below is set to EXIT_ANIM_MS + 250 = 510 ms, after the 260 ms animation
        // should have ended.
        keluar.setDuration(EXIT_ANIM_MS);
        keluar.setInterpolator(new AccelerateInterpolator());
        keluar.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                jalankanSekali.run();
            }
        });
        keluar.start();

        // Cadangan: bila animator tertahan/dibatalkan oleh sistem,
        // panggilan tetap bisa berjalan satu kali berkat panggilanSekali.
        handler.postDelayed(jalankanSekali, EXIT_ANIM_MS + 250);
    }

    @Override
    protected void onResume() {
        super.onResume();

        /*
         * Jika aplikasi kembali dari Play Store dan update masih wajib,
         * izinkan Play Store dibuka ulang tanpa menutup Splash.
         */
        if (updateWajib) {
            // After returning from the store while the update hold is active, the guard is reset
            // so a tap on the status text can open the store again.
            sudahMembukaPlayStore = false;
        }
    }

    @Override
    protected void onDestroy() {
        // Passing null removes every pending post: timeouts, the delayed move, the store open and
        // the shine loop.
        handler.removeCallbacksAndMessages(null);

        // Cancels every animator in animasiLoop. Animations started with animate() are not in this
        // list.
        for (Animator animator : animasiLoop) {
            animator.cancel();
        }

        animasiLoop.clear();

        if (requestQueue != null) {
            // Cancels the version request if it is still running, so its callbacks do not run on a
            // destroyed activity.
            requestQueue.cancelAll(TAG);
        }

        super.onDestroy();
    }
}
