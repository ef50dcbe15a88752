/*
 * Routes the user at startup and runs the sign-in flow: straight to the dashboard, a server
 * re-check of a remembered device, or a two-step form. The first step collects an employee number,
 * a 16-digit ID number and a phone number; the second takes a six-digit code entered across
 * separate boxes. Every request sends the push token and the Android device id. The two forms
 * share one container and swap with an animation. The shared busy flag `sedangMemproses` gates
 * back navigation, resubmits, form switching and auto-verification. Requests use one Volley queue
 * tagged with TAG, and onDestroy cancels them along with handler callbacks and looping animators.
 */
package com.obrevel.erpmobile;

import android.Manifest;
import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.progressindicator.CircularProgressIndicatorSpec;
import com.google.android.material.progressindicator.IndeterminateDrawable;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.messaging.FirebaseMessaging;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    /**
     * Intent extra key for a push token handed over by the launching screen; onCreate prefers it
     * over the stored token when it is not blank.
     */
    public static final String EXTRA_FIREBASE_TOKEN = "extra_firebase_token";

    private static final String TAG = "LoginActivity";
    /**
     * onRequestPermissionsResult compares against this code so it ignores results from any other
     * permission request.
     */
    private static final int REQUEST_NOTIFICATION_PERMISSION = 1001;
    /**
     * Socket timeout in milliseconds used by applyRetryPolicy; with zero retries, a request makes
     * a single attempt of at most this length.
     */
    private static final int TIMEOUT_MS = 12000;
    /**
     * Seconds the resend link stays disabled; the countdown starts at 60 and so first shows
     * "1:00".
     */
    private static final int WAKTU_KIRIM_ULANG = 60;

    /**
     * Required code length and the size of otpBoxes. bindViews assigns exactly six view ids by
     * index, so this value and those assignments must agree.
     */
    private static final int PANJANG_OTP = 6;
    /**
     * Color given to the resend link whenever it is enabled.
     */
    private static final int WARNA_LINK = Color.parseColor("#0B8F3A");

    /**
     * Color given to the resend link while it is disabled, during the countdown or while a resend
     * is in flight.
     */
    private static final int WARNA_REDUP = Color.parseColor("#94A3B8");

    /**
     * Queue obtained from NetworkClient; each request added here is tagged with TAG so onDestroy
     * can cancel them all together.
     */
    private RequestQueue queue;
    private SessionManager sessionManager;

    /**
     * Every assignment stores a trimmed value, so blank checks elsewhere only need isEmpty after
     * trim. It stays empty when neither the intent nor SessionManager supplies a token.
     */
    private String firebaseToken = "";

    /**
     * Main-looper handler for the countdown, the repeating shine sweep, delayed auto-verification
     * and the dashboard hand-off; onDestroy removes every callback on it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Endless animators started through loop(); they are kept here only so onDestroy can cancel
     * them.
     */
    private final List<Animator> animasiLoop = new ArrayList<>();
    /**
     * Created in bindViews, so it stays null when onCreate leaves early for the dashboard.
     */
    private OtpAnimator otpAnimator;

    private View contentLogin;
    private View heroLogin;
    private View heroContent;
    private View logoCard;
    private View shineLogin;
    private ScrollView sheet;
    private LinearLayout sheetContent;

    private View formLogin;
    private View formOtp;

    private TextInputLayout tilNik;
    private TextInputLayout tilKtp;
    private TextInputLayout tilHp;

    private EditText inputNik;
    private EditText inputKtp;
    private EditText inputHp;
    private MaterialButton btnKirimOtp;
    private TextView txtErrorLogin;
    private TextView txtChip;

    private View otpRow;
    private View otpBell;
    private View otpRing1;
    private View otpRing2;
    private TextView txtOtpSubtitle;
    private TextView txtErrorOtp;
    private TextView txtKirimUlang;
    private MaterialButton btnVerifikasi;

    /**
     * Boxes in visual order; the index captured by each box's listeners drives focus moves to the
     * next or previous box.
     */
    private final EditText[] otpBoxes = new EditText[PANJANG_OTP];

    /**
     * True only while the code step is the active form; back handling and prosesVerifikasiOtp
     * consult it.
     */
    private boolean langkahOtp = false;
    /**
     * Shared busy lock. setLoading writes it, otpSalah holds it during the failure animation and
     * otpBenar holds it until the activity finishes.
     */
    private boolean sedangMemproses = false;

    /**
     * Set by isiKotakOtp around programmatic setText so the box watcher does not feed its own
     * writes back into tanganiInputOtp.
     */
    private boolean sedangIsiOtp = false;
    /**
     * Makes tampilkanSheet run its entry animation only once per activity instance.
     */
    private boolean sheetSudahTampil = false;
    /**
     * Last applied hero-content state, so the layout listener animates only when the state
     * actually flips.
     */
    private boolean heroTerlihat = true;
    /**
     * True while the login banner is showing the notification-permission message. Paths that would
     * clear the banner check this first so the message is not dropped.
     */
    private boolean errorIzinNotifikasi = false;

    /**
     * Values from the last accepted login form. requestOtpUlang resends exactly these, and
     * verifyOtp uses otpNik rather than re-reading the input field.
     */
    private String otpNik = "";
    private String otpKtp = "";
    private String otpHp = "";

    /**
     * Seconds left before resend is allowed; it is written only by mulaiHitungMundur and the
     * countdown runnable.
     */
    private int sisaDetik = 0;

    /**
     * Base bottom padding captured in bindViews before any insets arrive. The insets listener adds
     * to this fixed base, so repeated inset passes do not accumulate padding.
     */
    private int sheetPaddingBawah = 0;

    /**
     * One tick per second: sisaDetik 60 shows "1:00", 59 shows "0:59", and so on down to 1 showing
     * "0:01". At 0 the link is enabled.
     */
    private final Runnable hitungMundur = new Runnable() {
        @Override
        public void run() {

            // Guards against a tick arriving before the views have been bound.
            if (txtKirimUlang == null) {
                return;
            }

            if (sisaDetik > 0) {
                txtKirimUlang.setText(String.format(
                        Locale.ROOT,
                        "Kirim ulang kode dalam %d:%02d",
                        sisaDetik / 60,
                        sisaDetik % 60
                ));

                // Decrements after displaying and reposts itself. The runnable stops only when it
                // reaches zero or when hentikanHitungMundur removes it.
                sisaDetik--;
                handler.postDelayed(this, 1000);
                return;
            }

            // Reaching zero re-enables the link and restores the link color set while it was
            // dimmed.
            txtKirimUlang.setText("Belum menerima kode? Kirim ulang");
            txtKirimUlang.setEnabled(true);
            txtKirimUlang.setTextColor(WARNA_LINK);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Tampilan edge-to-edge; padding area sistem diatur di terapkanInsets().
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

        // The layout must be set before NetworkClient and the view lookups, because bindViews
        // reads ids from it.
        setContentView(R.layout.activity_login);

        queue = NetworkClient.queue(this);
        sessionManager = new SessionManager(this);

        // The token handed over by the intent wins and is persisted; otherwise the stored one is
        // used, trimmed.
        String tokenDariSplash = getIntent().getStringExtra(EXTRA_FIREBASE_TOKEN);

        if (tokenDariSplash != null && !tokenDariSplash.trim().isEmpty()) {
            firebaseToken = tokenDariSplash.trim();
            sessionManager.saveToken(firebaseToken);
        } else {
            firebaseToken = sessionManager.getToken().trim();
        }

        // A complete profile skips all view setup. bindViews never runs in this case, which is why
        // onDestroy checks otpBoxes[0] for null.
        if (sessionManager.isProfileComplete()) {
            goToDashboard(false);
            return;
        }

        // Sesi lama yang datanya tidak lengkap dibersihkan, token dipertahankan.
        if (sessionManager.isLogin() && !sessionManager.isProfileComplete()) {
            // The token is saved back after clearSession, so resetting a partial session keeps the
            // device token.
            sessionManager.clearSession();
            sessionManager.saveToken(firebaseToken);
        }

        // Order matters: bindViews fills every field the later setup calls use, and
        // mulaiProsesLogin runs last because it may show the sheet or start a request.
        bindViews();
        terapkanInsets();
        setupTombolKembali();
        setupFormLogin();
        setupFormOtp();
        mainkanIntro();
        mintaIzinNotifikasi();
        mulaiProsesLogin();
    }

    private void bindViews() {

        contentLogin = findViewById(R.id.contentLogin);
        heroLogin = findViewById(R.id.heroLogin);
        heroContent = findViewById(R.id.heroContent);
        logoCard = findViewById(R.id.logoCardLogin);
        shineLogin = findViewById(R.id.shineLogin);
        sheet = findViewById(R.id.sheetLogin);
        sheetContent = findViewById(R.id.sheetContent);
        txtChip = findViewById(R.id.txtChipLogin);

        // Clips these views to their outline, so content is cut along the background shape.
        logoCard.setClipToOutline(true);
        sheet.setClipToOutline(true);

        // Sheet disembunyikan sampai animasi masuk dimulai agar tidak "kedip".
        sheet.setVisibility(View.INVISIBLE);

        // Form login dan form OTP di-inflate ke satu container, bergantian tampil.
        FrameLayout formContainer = findViewById(R.id.formContainer);
        LayoutInflater inflater = LayoutInflater.from(this);

        // Inflated with attachToRoot false and then added explicitly; the container supplies the
        // layout params.
        formLogin = inflater.inflate(R.layout.form_login, formContainer, false);
        formOtp = inflater.inflate(R.layout.form_otp, formContainer, false);
        formContainer.addView(formLogin);
        formContainer.addView(formOtp);
        // The login form starts as the visible one; gantiForm swaps the visibility of the two
        // forms later.
        formOtp.setVisibility(View.GONE);

        tilNik = formLogin.findViewById(R.id.tilNik);
        tilKtp = formLogin.findViewById(R.id.tilKtp);
        tilHp = formLogin.findViewById(R.id.tilHp);
        inputNik = formLogin.findViewById(R.id.inputNik);
        inputKtp = formLogin.findViewById(R.id.inputKtp);
        inputHp = formLogin.findViewById(R.id.inputHp);
        txtErrorLogin = formLogin.findViewById(R.id.txtError);
        btnKirimOtp = formLogin.findViewById(R.id.btnKirimOtp);

        otpRow = formOtp.findViewById(R.id.otpRow);
        otpBell = formOtp.findViewById(R.id.otpBell);
        otpRing1 = formOtp.findViewById(R.id.otpRing1);
        otpRing2 = formOtp.findViewById(R.id.otpRing2);
        txtOtpSubtitle = formOtp.findViewById(R.id.txtOtpSubtitle);
        // Both form layouts use the id txtError. Looking it up under each form's root keeps the
        // two banners distinct.
        txtErrorOtp = formOtp.findViewById(R.id.txtError);
        txtKirimUlang = formOtp.findViewById(R.id.txtKirimUlang);
        btnVerifikasi = formOtp.findViewById(R.id.btnVerifikasi);

        // The six assignments must match PANJANG_OTP, or the later loops over otpBoxes hit a null
        // entry.
        otpBoxes[0] = formOtp.findViewById(R.id.otp1);
        otpBoxes[1] = formOtp.findViewById(R.id.otp2);
        otpBoxes[2] = formOtp.findViewById(R.id.otp3);
        otpBoxes[3] = formOtp.findViewById(R.id.otp4);
        otpBoxes[4] = formOtp.findViewById(R.id.otp5);
        otpBoxes[5] = formOtp.findViewById(R.id.otp6);

        otpAnimator = new OtpAnimator(this);

        TextView footer = findViewById(R.id.txtFooterLogin);
        String versi = getVersionName();

        // An empty version name, for example after getVersionName fails, drops the version part
        // from the footer.
        footer.setText(versi.isEmpty()
                ? "Dikembangkan oleh ContohSoft"
                : "Versi " + versi + "  •  Dikembangkan oleh ContohSoft");

        sheetPaddingBawah = sheetContent.getPaddingBottom();
    }


    private void terapkanInsets() {

        // Recomputed on every insets change, including each time the keyboard opens or closes.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.rootLayout), (view, insets) -> {

            Insets bars = insets.getInsets(
                    WindowInsetsCompat.Type.systemBars()
                            | WindowInsetsCompat.Type.displayCutout()
            );

            Insets ime = insets.getInsets(WindowInsetsCompat.Type.ime());

            // The keyboard counts as open only when the IME inset exceeds the system-bar inset.
            // For example, a closed keyboard reports ime.bottom 0, which is below any bar height,
            // so the result is false.
            boolean keyboardTerbuka = ime.bottom > bars.bottom;

            heroLogin.setPadding(0, bars.top, 0, 0);

            // Bottom padding equal to the keyboard height lifts the whole content above the
            // keyboard.
            contentLogin.setPadding(0, 0,
                    0,
                    keyboardTerbuka ? ime.bottom : 0);

            // Saat keyboard tampil, jarak ke navigasi sistem tidak ditambahkan.
            sheetContent.setPadding(
                    sheetContent.getPaddingLeft(), sheetContent.getPaddingTop(),
                    sheetContent.getPaddingRight(),
                    sheetPaddingBawah + (keyboardTerbuka ? 0 : bars.bottom)
            );

            // Consuming the insets stops child views from applying the same padding again.
            return WindowInsetsCompat.CONSUMED;
        });

        // Isi hero disembunyikan bila tinggi hero tersisa kurang dari 230dp.
        heroLogin.addOnLayoutChangeListener((v, left, top, right, bottom,
                                             oldLeft, oldTop, oldRight, oldBottom) -> {

            // Height left for hero content below the status-bar padding. At density 2, for
            // example, 230dp is 460px; a hero of 500px with 60px top padding leaves 440px, so the
            // content fades out.
            int tinggiTersedia = bottom - top - heroLogin.getPaddingTop();
            boolean cukup = tinggiTersedia >= dp(230);

            // Layout passes happen often, so this check skips restarting the animation when the
            // state has not changed.
            if (cukup == heroTerlihat) {
                return;
            }

            heroTerlihat = cukup;
            heroContent.animate()
                    .alpha(cukup ? 1f : 0f)
                    .scaleX(cukup ? 1f : 0.9f)
                    .scaleY(cukup ? 1f : 0.9f)
                    .setStartDelay(0)
                    .setDuration(200L)
                    .start();
        });
    }

    private void setupTombolKembali() {

        // Registered with this activity as owner, so the callback is removed automatically when
        // the activity is destroyed.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {

                // Di langkah OTP, "kembali" berarti kembali ke form login.
                if (langkahOtp && !sedangMemproses) {
                    tampilkanLangkahLogin();
                    return;
                }

                // Back presses are swallowed while a request or the failure or success lock is
                // active.
                if (sedangMemproses) {
                    return;
                }

                // Lepas callback ini lalu teruskan ke penanganan kembali bawaan.
                setEnabled(false);
                // With this callback disabled, re-dispatching reaches the next enabled callback or
                // the default behavior, which finishes the activity.
                getOnBackPressedDispatcher().onBackPressed();
            }
        });
    }


    private void setupFormLogin() {

        // One watcher is shared by all three fields: typing in any field clears the errors on all
        // three.
        TextWatcher bersihkanError = new SimpleWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                tilNik.setError(null);
                tilKtp.setError(null);
                tilHp.setError(null);

                // Banner izin notifikasi tetap ditampilkan selama masih berlaku.
                if (!errorIzinNotifikasi) {
                    sembunyikanError(txtErrorLogin);
                }
            }
        };

        // Programmatic text changes also trigger this watcher and clear errors.
        inputNik.addTextChangedListener(bersihkanError);
        inputKtp.addTextChangedListener(bersihkanError);
        inputHp.addTextChangedListener(bersihkanError);

        // Tombol "selesai" pada keyboard di kolom terakhir langsung memproses form.
        inputHp.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                prosesKirimOtp();
                return true;
            }
            return false;
        });

        // The button and the keyboard Done action share one entry point, so the busy guard in
        // prosesKirimOtp covers both.
        btnKirimOtp.setOnClickListener(v -> prosesKirimOtp());
    }

    private void setupFormOtp() {

        // Each box captures its own index so its listeners know which neighbor to move focus to.
        for (int i = 0; i < PANJANG_OTP; i++) {
            final int index = i;
            EditText box = otpBoxes[i];

            box.addTextChangedListener(new SimpleWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                    // Skips writes made by isiKotakOtp. Without this check, rewriting a box would
                    // recurse into tanganiInputOtp.
                    if (sedangIsiOtp) {
                        return;
                    }
                    tanganiInputOtp(index, s.toString());
                }
            });

            // Tombol hapus pada kotak kosong mengosongkan kotak sebelumnya
            // dan memindahkan fokus ke sana.
            box.setOnKeyListener((v, keyCode, event) -> {
                if (keyCode != KeyEvent.KEYCODE_DEL
                        || event.getAction() != KeyEvent.ACTION_DOWN) {
                    return false;
                }

                // Only an empty box that is not the first takes this path. A filled box returns
                // false, so the default delete removes its digit and the watcher then deactivates
                // it.
                if (box.getText().length() == 0 && index > 0) {
                    EditText sebelumnya = otpBoxes[index - 1];
                    isiKotakOtp(sebelumnya, "");
                    sebelumnya.setActivated(false);
                    sebelumnya.requestFocus();
                    return true;
                }
                return false;
            });

            box.setOnFocusChangeListener((v, hasFocus) -> {
                otpAnimator.angkat(v, hasFocus);
                if (hasFocus) {
                    // Puts the cursor at the end. Typing into a filled box, for example "5"
                    // followed by "7", then yields "57", which tanganiInputOtp spreads as 5 here
                    // and 7 in the next box.
                    box.setSelection(box.getText().length());
                }
            });
        }

        btnVerifikasi.setOnClickListener(v -> prosesVerifikasiOtp());

        // Returning to the login form is refused while busy, matching the rule in the back
        // callback.
        formOtp.findViewById(R.id.btnUbahData).setOnClickListener(v -> {
            if (!sedangMemproses) {
                tampilkanLangkahLogin();
            }
        });

        txtKirimUlang.setOnClickListener(v -> {
            // Rejects taps while the countdown or a resend has disabled the link, and while any
            // request holds the busy lock.
            if (!txtKirimUlang.isEnabled() || sedangMemproses) {
                return;
            }
            sembunyikanError(txtErrorOtp);
            txtKirimUlang.setEnabled(false);
            txtKirimUlang.setTextColor(WARNA_REDUP);
            txtKirimUlang.setText("Mengirim ulang kode...");
            // The link stays disabled until requestOtpUlang either restarts the countdown or calls
            // aktifkanKirimUlang.
            requestOtpUlang();
        });
    }


    private void mulaiProsesLogin() {

        // With no token, the form is shown with an error and a fresh token is requested; the user
        // can submit once ambilTokenUlang fills the token in.
        if (firebaseToken == null || firebaseToken.trim().isEmpty()) {
            tampilkanLangkahLogin();
            tampilkanError(txtErrorLogin,
                    "Token perangkat belum siap. Pastikan internet aktif, aplikasi sedang mencoba mengambilnya kembali.");
            ambilTokenUlang();
            return;
        }

        // NIK tersimpan dari penggunaan sebelumnya: cukup periksa apakah
        // perangkat ini masih terdaftar.
        String nikTersimpan = sessionManager.getNik();

        // A remembered employee number means this device signed in before, so the server is asked
        // to confirm it instead of showing the form.
        if (nikTersimpan != null && !nikTersimpan.trim().isEmpty()) {
            checkToken();
        } else {
            tampilkanLangkahLogin();
        }
    }

    private void ambilTokenUlang() {

        // Completes asynchronously. A failed or blank result changes nothing and leaves the error
        // banner in place.
        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(task -> {

                    // The listener can fire after the user has left; this avoids touching views of
                    // a finishing or destroyed activity.
                    if (isFinishing() || isDestroyed()) {
                        return;
                    }

                    if (task.isSuccessful() && task.getResult() != null
                            && !task.getResult().trim().isEmpty()) {
                        firebaseToken = task.getResult().trim();
                        sessionManager.saveToken(firebaseToken);
                        // Clears the token error but keeps the banner when it carries the
                        // permission message.
                        if (!errorIzinNotifikasi) {
                            sembunyikanError(txtErrorLogin);
                        }
                    }
                });
    }


    private void tampilkanLangkahLogin() {

        // Captured before the flag is cleared, so the form swap and keyboard only happen when
        // actually coming back from the code step.
        boolean dariOtp = langkahOtp;
        langkahOtp = false;

        // Stops the countdown and box animations so nothing from the code step keeps running in
        // the background.
        hentikanHitungMundur();
        otpAnimator.hentikanSemua(otpBoxes);

        setChip("Terhubung ke sistem realtime perusahaan");

        if (dariOtp) {
            gantiForm(formOtp, formLogin, false);
        }

        // Does nothing after the first call; the first call at startup slides the sheet in with
        // the login form already visible.
        tampilkanSheet(formLogin);

        // Saat kembali dari OTP dan kolom NIK masih kosong, fokus ke kolom NIK.
        if (dariOtp && inputNik.getText().length() == 0) {
            tampilkanKeyboard(inputNik, 350L);
        }
    }

    private void tampilkanLangkahOtp(String nik, String nikKtp, String noHp) {

        // Stored so a resend repeats the same request even if the login fields are edited
        // afterwards.
        otpNik = nik;
        otpKtp = nikKtp;
        otpHp = noHp;
        langkahOtp = true;

        sembunyikanError(txtErrorOtp);
        kosongkanOtp();

        txtOtpSubtitle.setText("Kode 6 digit dikirim lewat notifikasi di HP ini. "
                + "Buka panel notifikasi untuk melihatnya.");
        setChip("Menunggu kode OTP...");

        // Also clears the shared busy flag, because setLoading writes it whatever button it is
        // given.
        setLoading(btnVerifikasi, false, "Verifikasi OTP");

        gantiForm(formLogin, formOtp, true);

        // Stops earlier box animations before starting the bell, so animations from a previous
        // visit do not overlap.
        otpAnimator.hentikanSemua(otpBoxes);
        otpAnimator.mulaiLonceng(otpBell, otpRing1, otpRing2);

        // Restarts at 60 seconds on every entry, so returning to the code step resets the resend
        // wait.
        mulaiHitungMundur();
        tampilkanKeyboard(otpBoxes[0], 380L);
    }


    private void mintaIzinNotifikasi() {

        // The runtime notification permission exists only from API 33, so older devices skip the
        // request entirely.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return;
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED) {
            return;
        }

        // The answer arrives in onRequestPermissionsResult under REQUEST_NOTIFICATION_PERMISSION.
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.POST_NOTIFICATIONS},
                REQUEST_NOTIFICATION_PERMISSION);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode != REQUEST_NOTIFICATION_PERMISSION) {
            return;
        }

        // An empty result array, as when the request is interrupted, counts as denied.
        boolean diberikan = grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED;

        if (diberikan) {

            // Only hides the banner when it was showing the permission message; other errors stay.
            if (errorIzinNotifikasi) {
                errorIzinNotifikasi = false;
                sembunyikanError(txtErrorLogin);
            }
            return;
        }

        // Izin ditolak: banner yang bisa diketuk untuk membuka pengaturan.
        errorIzinNotifikasi = true;
        tampilkanError(txtErrorLogin,
                "Izin notifikasi belum aktif. Kode OTP dikirim lewat notifikasi, "
                        + "ketuk di sini untuk mengaktifkannya.");

        // The banner becomes a tap target. onResume and gagalKirimOtp remove this listener when
        // the message no longer applies.
        txtErrorLogin.setOnClickListener(v -> bukaPengaturanNotifikasi());
    }

    private void bukaPengaturanNotifikasi() {

        try {
            Intent intent;

            // From API 26, the screen opened is the app's notification settings; older devices get
            // the general app details page.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName());
            } else {
                intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + getPackageName()));
            }

            startActivity(intent);
        } catch (Exception e) {
            Log.e(TAG, "Gagal membuka pengaturan notifikasi", e);
        }
    }

    @Override
    protected void onResume() {

        super.onResume();

        // Rechecks only while the permission message is showing, which covers returning from the
        // settings screen.
        if (!errorIzinNotifikasi) {
            return;
        }

        // Below API 33 the permission is treated as already granted.
        boolean sudahBoleh = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED;

        if (sudahBoleh) {
            errorIzinNotifikasi = false;
            txtErrorLogin.setOnClickListener(null);
            txtErrorLogin.setClickable(false);
            sembunyikanError(txtErrorLogin);
        }
    }


    private void goToDashboard(boolean animasi) {

        // Only the display name is passed on; the dashboard gets everything else from its own
        // sources.
        Intent intent = new Intent(this, DashboardActivity.class);
        intent.putExtra("nama", sessionManager.getNama());
        startActivity(intent);

        // Called with false at startup, so a returning user sees no transition out of this screen.
        if (animasi) {
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }

        // Finishing removes this screen from the back stack, so back from the dashboard does not
        // return here.
        finish();
    }

    private void animasiMasukDashboard() {

        if (isFinishing() || isDestroyed()) {
            return;
        }

        // Sheet turun keluar layar dan logo membesar, lalu dashboard dibuka.
        sembunyikanKeyboard();

        // Moves the sheet down by its own height plus 40dp, which puts it fully below its resting
        // position.
        sheet.animate()
                .translationY(sheet.getHeight() + dp(40))
                .setStartDelay(0)
                .setDuration(420L)
                .setInterpolator(new AccelerateInterpolator(1.4f))
                .start();

        setChip("Berhasil masuk. Menyiapkan dashboard...");
        logoCard.animate().scaleX(1.18f).scaleY(1.18f)
                .setDuration(420L).setInterpolator(AnimasiPremium.EASE_OUT).start();
        // Waits 480ms, slightly longer than the 420ms animations, then opens the dashboard.
        // onDestroy removes this callback if the activity goes away first.
        handler.postDelayed(() -> {
            if (isFinishing() || isDestroyed()) {
                return;
            }
            goToDashboard(true);
        }, 480L);
    }


    private void checkToken() {

        // Reads the stored number again rather than trusting the caller, and clears a session that
        // has none.
        String nik = sessionManager.getNik();

        if (nik == null || nik.trim().isEmpty()) {
            sessionManager.clearSession();
            tampilkanLangkahLogin();
            return;
        }

        if (firebaseToken == null || firebaseToken.trim().isEmpty()) {
            tampilkanLangkahLogin();
            return;
        }

        setChip("Memeriksa perangkat...");

        try {
            JSONObject json = new JSONObject();
            // The trimmed number is both sent and passed to the success handler as the fallback
            // value.
            json.put("nik", nik.trim());
            json.put("token", firebaseToken.trim());
            // An empty string is sent when the platform returns no device id.
            json.put("device_id", getAndroidDeviceId());

            JsonObjectRequest request = new JsonObjectRequest(
                    Request.Method.POST,
                    "https://erp.contohsoft.example/api/check-token",
                    json,
                    response -> handleCheckTokenSuccess(response, nik.trim()),
                    error -> {
                        // Any transport or HTTP error lands here. Only a complete stored profile
                        // continues to the dashboard; otherwise the user signs in again.
                        Log.e(TAG, "CHECK_TOKEN_ERROR: " + getVolleyMessage(error));

                        // Bila profil sesi sudah lengkap, tetap masuk ke dashboard;
                        // jika belum, tampilkan form login.
                        if (sessionManager.isProfileComplete()) {
                            goToDashboard(true);
                        } else {
                            tampilkanLangkahLogin();
                        }
                    }
            );

            // Single attempt with the 12-second timeout; the TAG lets onDestroy cancel the
            // request.
            applyRetryPolicy(request);
            request.setTag(TAG);
            queue.add(request);

        } catch (Exception e) {
            // Only building the JSON body can throw here; the user falls back to the form.
            Log.e(TAG, "CHECK_TOKEN_EXCEPTION", e);
            tampilkanLangkahLogin();
        }
    }

    private void handleCheckTokenSuccess(JSONObject response, String nik) {

        try {
            // Missing keys default to false, so a response without both flags set to true resets
            // the session.
            boolean success = response.optBoolean("success", false);
            boolean registered = response.optBoolean("registered", false);

            // The session is cleared but the push token is saved again, so the next login still
            // has it.
            if (!success || !registered) {
                sessionManager.clearSession();
                sessionManager.saveToken(firebaseToken);
                tampilkanLangkahLogin();
                return;
            }

            // Each profile field falls back to the currently stored value when the server omits
            // that key.
            String device = response.optString("device", sessionManager.getDevice());
            boolean saved = sessionManager.saveLogin(
                    response.optString("nik", nik),
                    response.optString("nama", sessionManager.getNama()),
                    response.optString("cabang", sessionManager.getCabang()),
                    response.optString("nama_cabang", sessionManager.getNamaCabang()),
                    response.optString("jabatan", sessionManager.getJabatan()),
                    response.optString("nama_jabatan", sessionManager.getNamaJabatan()),
                    response.optString("lat", sessionManager.getLat()),
                    response.optString("lng", sessionManager.getLng()),
                    firebaseToken,
                    device
            );

            // Both the save and the completeness check must pass; a partial profile is discarded
            // instead of kept.
            if (saved && sessionManager.isProfileComplete()) {
                goToDashboard(true);
            } else {
                sessionManager.clearSession();
                sessionManager.saveToken(firebaseToken);
                tampilkanLangkahLogin();
            }

        } catch (Exception e) {
            Log.e(TAG, "CHECK_TOKEN_PARSE_ERROR", e);
            tampilkanLangkahLogin();
        }
    }


    private void prosesKirimOtp() {

        // Also stops double submission through the keyboard Done action while a request is
        // running.
        if (sedangMemproses) {
            return;
        }

        String nik = inputNik.getText().toString().trim();
        String nikKtp = inputKtp.getText().toString().trim();
        String noHp = inputHp.getText().toString().trim();

        if (nik.isEmpty()) {
            tandaiFieldSalah(tilNik, inputNik, "NIK wajib diisi.");
            return;
        }

        // Requires at least one digit and nothing else; there is no length limit for this field.
        if (!nik.matches("\\d+")) {
            tandaiFieldSalah(tilNik, inputNik, "NIK harus berupa angka.");
            return;
        }

        if (nikKtp.isEmpty()) {
            tandaiFieldSalah(tilKtp, inputKtp, "Nomor KTP wajib diisi.");
            return;
        }

        // Requires exactly 16 digits; for example, 15 digits or a string containing a space is
        // rejected.
        if (!nikKtp.matches("\\d{16}")) {
            tandaiFieldSalah(tilKtp, inputKtp, "Nomor KTP harus 16 angka.");
            return;
        }

        if (noHp.isEmpty()) {
            tandaiFieldSalah(tilHp, inputHp, "Nomor HP wajib diisi.");
            return;
        }

        // Strips every non-digit before the length check. For example, "0812-3456-789" becomes
        // "08123456789", which has 11 digits and passes the 10 to 15 range.
        String noHpBersih = normalisasiInputHp(noHp);

        if (noHpBersih.length() < 10 || noHpBersih.length() > 15) {
            tandaiFieldSalah(tilHp, inputHp, "Nomor HP harus 10 sampai 15 angka.");
            return;
        }

        // Checked after the fields, so input errors are reported before a missing token.
        if (firebaseToken == null || firebaseToken.trim().isEmpty()) {
            tampilkanError(txtErrorLogin,
                    "Token perangkat belum tersedia. Periksa koneksi internet lalu coba lagi.");
            ambilTokenUlang();
            return;
        }

        sembunyikanKeyboard();
        if (!errorIzinNotifikasi) {
            sembunyikanError(txtErrorLogin);
        }
        // Sets the busy lock before the request goes out; each response path must release it
        // through setLoading or gagalKirimOtp.
        setLoading(btnKirimOtp, true, "Mengirim OTP...");
        // The normalized phone number is what gets sent and later stored for resends.
        requestOtp(nik, nikKtp, noHpBersih);
    }

    private void requestOtp(String nik, String nikKtp, String noHp) {

        try {
            JSONObject json = new JSONObject();
            json.put("nik", nik);
            json.put("nik_ktp", nikKtp);
            json.put("hp", noHp);
            json.put("token", firebaseToken.trim());
            json.put("device", getDeviceName());
            json.put("device_id", getAndroidDeviceId());

            JsonObjectRequest request = new JsonObjectRequest(
                    Request.Method.POST,
                    "https://erp.contohsoft.example/api/request-otp",
                    json,
                    response -> {

                        // Only isFinishing is checked, so a response for a finishing activity is
                        // dropped; onDestroy's cancelAll covers the rest.
                        if (isFinishing()) {
                            return;
                        }

                        boolean success = response.optBoolean("success", false);
                        boolean blocked = response.optBoolean("blocked", false);
                        String message = response.optString("message", "Gagal mengirim OTP.");

                        // A body with success false is a failure even on HTTP 200, and its blocked
                        // flag decides how the button ends up.
                        if (!success) {
                            gagalKirimOtp(message, blocked);
                            return;
                        }

                        // Releasing the button and the lock first lets tampilkanLangkahOtp start
                        // from an idle state.
                        setLoading(btnKirimOtp, false, "Kirim OTP");
                        tampilkanLangkahOtp(nik, nikKtp, noHp);
                    },
                    error -> {

                        if (isFinishing()) {
                            return;
                        }

                        String message = getVolleyMessage(error);
                        Log.e(TAG, "REQUEST_OTP_ERROR: " + message);

                        // The blocked state comes from HTTP 403 or a blocked flag in the error
                        // body.
                        boolean blocked = isBlockedResponse(error);
                        gagalKirimOtp(message, blocked);
                    }
            );

            applyRetryPolicy(request);
            request.setTag(TAG);
            queue.add(request);

        } catch (Exception e) {
            Log.e(TAG, "REQUEST_OTP_EXCEPTION", e);
            gagalKirimOtp("Terjadi kesalahan pada aplikasi.", false);
        }
    }

    private void gagalKirimOtp(String message, boolean blocked) {

        // setLoading clears the busy lock and restores clickability, and the label shows the
        // blocked state when it applies.
        setLoading(btnKirimOtp, false, blocked ? "NIK Diblokir" : "Kirim OTP");
        // Only this method changes the enabled state of this button, so a blocked result disables
        // it until a later non-blocked failure passes through here.
        btnKirimOtp.setEnabled(!blocked);

        // Pesan ini menggantikan banner izin, jadi aksi ketuk banner dilepas.
        errorIzinNotifikasi = false;
        // The banner now carries a different message, so the tap-to-open-settings action would no
        // longer make sense.
        txtErrorLogin.setOnClickListener(null);
        txtErrorLogin.setClickable(false);
        tampilkanError(txtErrorLogin, blocked ? "NIK diblokir. " + message : message);
    }


    private void tanganiInputOtp(int index, String teks) {

        // Buang semua karakter selain angka sebelum diproses.
        String angka = teks.replaceAll("[^0-9]", "");

        // Single characters and pasted strings arrive through the same watcher and are told apart
        // by the digit count.
        EditText box = otpBoxes[index];

        // Zero or one digit counts as normal typing; a rejected character such as "a" is rewritten
        // to empty, which also deactivates the box.
        if (angka.length() <= 1) {
            if (!angka.equals(teks)) {
                isiKotakOtp(box, angka);
            }

            box.setActivated(!angka.isEmpty());

            if (!angka.isEmpty()) {
                otpAnimator.pop(box, 0L);
                // Focus moves forward after each digit except in the last box.
                if (index < PANJANG_OTP - 1) {
                    otpBoxes[index + 1].requestFocus();
                }
            }
        } else {
            // Tempel/autofill: sebarkan digit ke kotak berikutnya, sisanya dibuang.
            int posisi = index;
            // Each digit goes into the next box with a 45ms stagger. For example, pasting "123456"
            // into box 0 fills all six boxes; pasting "9876" into box 4 fills boxes 4 and 5 and
            // drops "76".
            for (int i = 0; i < angka.length() && posisi < PANJANG_OTP; i++, posisi++) {
                EditText target = otpBoxes[posisi];
                isiKotakOtp(target, String.valueOf(angka.charAt(i)));
                target.setActivated(true);
                otpAnimator.pop(target, i * 45L);
            }
            // posisi can end at 6, one past the last box, so it is clamped to focus the final box.
            otpBoxes[Math.min(posisi, PANJANG_OTP - 1)].requestFocus();
        }

        sembunyikanError(txtErrorOtp);

        // OTP lengkap: jalankan animasi gelombang lalu verifikasi otomatis.
        if (ambilKodeOtp().length() == PANJANG_OTP && !sedangMemproses) {
            otpAnimator.gelombang(otpBoxes);
            // Verification runs 420ms later. prosesVerifikasiOtp checks the busy flag and the step
            // again, so a pending call that fires after leaving the code step does nothing.
            handler.postDelayed(this::prosesVerifikasiOtp, 420L);
        }
    }

    /**
     * Mengisi kotak dari kode tanpa memicu penanganan di afterTextChanged.
     */
    private void isiKotakOtp(EditText box, String teks) {
        // The watcher runs synchronously inside setText, so it sees this flag as true and ignores
        // the write.
        sedangIsiOtp = true;
        box.setText(teks);
        // Keeps the cursor after the text so later typing appends to it.
        box.setSelection(teks.length());
        sedangIsiOtp = false;
    }

    private String ambilKodeOtp() {
        // Because each box holds at most one digit, the length equals the number of filled boxes
        // and reaches 6 only when all are filled.
        StringBuilder kode = new StringBuilder();

        for (EditText box : otpBoxes) {
            kode.append(box.getText().toString().trim());
        }

        return kode.toString();
    }

    private void kosongkanOtp() {
        // Also resets the background, text color and scale, which the success and failure
        // animations may have changed.
        for (EditText box : otpBoxes) {
            isiKotakOtp(box, "");
            box.setActivated(false);
            box.setBackgroundResource(R.drawable.bg_otp_box);
            box.setTextColor(Color.parseColor("#0F172A"));
            box.setScaleX(1f);
            box.setScaleY(1f);
        }
    }

    private void prosesVerifikasiOtp() {

        // Covers both the button and the delayed auto-verification, which can fire after a lock
        // was taken or the step was left.
        if (sedangMemproses || !langkahOtp) {
            return;
        }

        String otp = ambilKodeOtp();

        if (otp.length() != PANJANG_OTP) {
            tampilkanError(txtErrorOtp, "Kode OTP harus terdiri dari 6 angka.");

            // Moves focus to the first empty box so the user can continue from the gap.
            for (EditText box : otpBoxes) {
                if (box.getText().length() == 0) {
                    box.requestFocus();
                    break;
                }
            }
            return;
        }

        if (firebaseToken == null || firebaseToken.trim().isEmpty()) {
            tampilkanError(txtErrorOtp, "Token perangkat belum tersedia. Periksa koneksi internet.");
            return;
        }

        sembunyikanKeyboard();
        sembunyikanError(txtErrorOtp);
        setLoading(btnVerifikasi, true, "Memverifikasi...");
        otpAnimator.mulaiKilau(otpBoxes);
        // Sends the number stored when the code was requested, not whatever the login field holds
        // now.
        verifyOtp(otpNik, otp);
    }

    private void verifyOtp(String nik, String otp) {

        try {
            // Computed once so the same device name is sent and saved.
            String device = getDeviceName();

            JSONObject json = new JSONObject();
            json.put("nik", nik);
            json.put("otp", otp);
            json.put("token", firebaseToken);
            json.put("device", device);
            json.put("device_id", getAndroidDeviceId());

            JsonObjectRequest request = new JsonObjectRequest(
                    Request.Method.POST,
                    "https://erp.contohsoft.example/api/verify-otp",
                    json,
                    response -> {

                        // A response that arrives while the activity is finishing is dropped
                        // without touching the views.
                        if (isFinishing()) {
                            return;
                        }

                        boolean success = response.optBoolean("success", false);

                        if (!success) {
                            otpSalah(response.optString("message", "Kode OTP salah."));
                            return;
                        }

                        // Defaults apply when keys are missing: the name becomes "User", the
                        // branch and position become "-", and their display names fall back to the
                        // code values.
                        boolean saved = sessionManager.saveLogin(
                                response.optString("nik", nik),
                                response.optString("nama", "User"),
                                response.optString("cabang", "-"),
                                response.optString("nama_cabang",
                                        response.optString("cabang", "-")),
                                response.optString("jabatan", "-"),
                                response.optString("nama_jabatan",
                                        response.optString("jabatan", "-")),
                                response.optString("lat", ""),
                                response.optString("lng", ""),
                                firebaseToken,
                                device
                        );

                        Log.d(TAG, "VERIFY_OTP saved=" + saved
                                + ", nik=" + sessionManager.getNik()
                                + ", cabang=" + sessionManager.getCabang());

                        // An accepted code with a profile that fails to save or is incomplete is
                        // reported through the failure path with its own message.
                        if (saved && sessionManager.isProfileComplete()) {
                            otpBenar();
                        } else {
                            otpSalah("OTP benar, tetapi data profil belum lengkap. Silakan coba kembali.");
                        }
                    },
                    error -> {

                        if (isFinishing()) {
                            return;
                        }

                        String message = getVolleyMessage(error);
                        Log.e(TAG, "VERIFY_OTP_ERROR: " + message);
                        // The message comes from getVolleyMessage; for example, a 401 with no JSON
                        // message shows the wrong-code text.
                        otpSalah(message);
                    }
            );

            applyRetryPolicy(request);
            request.setTag(TAG);
            queue.add(request);

        } catch (Exception e) {
            Log.e(TAG, "VERIFY_OTP_EXCEPTION", e);
            otpSalah("Terjadi kesalahan pada aplikasi.");
        }
    }

    private void otpSalah(String message) {

        // setLoading clears the busy lock, and the next line takes it again for the duration of
        // the failure animation.
        setLoading(btnVerifikasi, false, "Verifikasi OTP");
        tampilkanError(txtErrorOtp, message);

        // Input dikunci selama animasi gagal, lalu kotak dikosongkan dan
        // fokus dikembalikan ke kotak pertama.
        sedangMemproses = true;
        // The callback releases the lock, then clears the boxes and refocuses the first one, but
        // only if the code step is still showing.
        otpAnimator.gagal(otpRow, otpBoxes, () -> {
            sedangMemproses = false;

            if (isFinishing() || !langkahOtp) {
                return;
            }

            kosongkanOtp();
            tampilkanKeyboard(otpBoxes[0], 0);
        });
    }

    private void otpBenar() {

        hentikanHitungMundur();

        // Kunci dipertahankan sampai berpindah ke dashboard agar tidak ada
        // verifikasi ulang.
        sedangMemproses = true;

        // The spinner icon is removed directly, without setLoading, so the busy lock stays held.
        btnVerifikasi.setIcon(null);
        btnVerifikasi.setText("Berhasil ✓");

        txtKirimUlang.setEnabled(false);
        txtKirimUlang.setText("");

        setChip("Verifikasi berhasil");

        // The lock is never released on this path; after the success animation, the dashboard
        // hand-off finishes the activity.
        otpAnimator.sukses(otpBoxes, this::animasiMasukDashboard);
    }


    private void requestOtpUlang() {

        // Without a token, the link is re-enabled right away without a countdown, so the user can
        // retry.
        if (firebaseToken == null || firebaseToken.trim().isEmpty()) {
            tampilkanError(txtErrorOtp,
                    "Token perangkat belum tersedia. Periksa koneksi internet lalu coba kembali.");
            aktifkanKirimUlang();
            return;
        }

        try {
            JSONObject json = new JSONObject();
            // Repeats the original request using the stored values, not the current contents of
            // the form fields.
            json.put("nik", otpNik);
            json.put("nik_ktp", otpKtp);
            json.put("hp", otpHp);
            json.put("token", firebaseToken.trim());
            json.put("device", getDeviceName());
            json.put("device_id", getAndroidDeviceId());

            JsonObjectRequest request = new JsonObjectRequest(
                    Request.Method.POST,
                    "https://erp.contohsoft.example/api/request-otp",
                    json,
                    response -> {

                        if (isFinishing()) {
                            return;
                        }

                        boolean success = response.optBoolean("success", false);

                        // A failed resend re-enables the link at once instead of restarting the
                        // countdown.
                        if (!success) {
                            tampilkanError(txtErrorOtp,
                                    response.optString("message", "Gagal mengirim ulang OTP."));
                            aktifkanKirimUlang();
                            return;
                        }

                        // A code sent earlier is wiped from the boxes, since a new one has been
                        // issued.
                        kosongkanOtp();
                        txtOtpSubtitle.setText("Kode baru sudah dikirim. Cek notifikasi di HP ini.");
                        otpAnimator.pop(otpBell, 0L);

                        // A successful resend restarts the 60-second wait.
                        mulaiHitungMundur();
                        tampilkanKeyboard(otpBoxes[0], 200L);
                    },
                    error -> {

                        if (isFinishing()) {
                            return;
                        }

                        String message = getVolleyMessage(error);
                        Log.e(TAG, "REQUEST_OTP_ULANG_ERROR: " + message);
                        tampilkanError(txtErrorOtp, message);
                        aktifkanKirimUlang();
                    }
            );

            applyRetryPolicy(request);
            request.setTag(TAG);
            queue.add(request);

        } catch (Exception e) {
            Log.e(TAG, "REQUEST_OTP_ULANG_EXCEPTION", e);
            tampilkanError(txtErrorOtp, "Terjadi kesalahan pada aplikasi.");
            aktifkanKirimUlang();
        }
    }

    private void aktifkanKirimUlang() {

        // Used after a failed resend to restore the link without waiting for a countdown.
        txtKirimUlang.setEnabled(true);
        txtKirimUlang.setTextColor(WARNA_LINK);
        txtKirimUlang.setText("Kirim ulang kode OTP");
    }


    private void mulaiHitungMundur() {

        // Removes any pending tick first; otherwise two copies of the runnable would each
        // decrement, and the counter would drop twice per second.
        hentikanHitungMundur();
        sisaDetik = WAKTU_KIRIM_ULANG;
        txtKirimUlang.setEnabled(false);
        txtKirimUlang.setTextColor(WARNA_REDUP);
        // post instead of postDelayed shows "1:00" immediately rather than after a second.
        handler.post(hitungMundur);
    }

    private void hentikanHitungMundur() {
        // Only stops the ticks; the link keeps whatever text and enabled state it had.
        handler.removeCallbacks(hitungMundur);
    }


    private void mainkanIntro() {

        View glowAtas = findViewById(R.id.glowLoginTop);
        View glowBawah = findViewById(R.id.glowLoginBottom);
        View pattern = findViewById(R.id.imgPatternLogin);

        // These fades are one-off view animations and are not tracked in animasiLoop.
        glowAtas.animate().alpha(1f).setDuration(900L).start();
        glowBawah.animate().alpha(0.8f).setStartDelay(150)
                .setDuration(900L).start();

        // Animators returned by AnimasiPremium go through loop() so onDestroy can cancel them.
        loop(AnimasiPremium.mengambang(glowAtas, -12f, 10f, 5600L));
        loop(AnimasiPremium.mengambang(glowBawah, 14f, -12f, 6800L));

        pattern.animate().alpha(0.09f).setDuration(1200L).start();
        loop(AnimasiPremium.putarPelan(pattern, 60000L));

        // Logo masuk dengan fade, membesar dan berputar; setelah selesai,
        // cincin gelombang dan kilau mulai berjalan.
        logoCard.setAlpha(0f);
        // Sets the start state before the animation, so the first frame does not flash the logo at
        // full size.
        logoCard.setScaleX(0.6f);
        logoCard.setScaleY(0.6f);
        logoCard.setRotation(-10f);
        logoCard.animate()
                .alpha(1f).scaleX(1f).scaleY(1f).rotation(0f)
                .setStartDelay(80)
                .setDuration(650L)
                .setInterpolator(new OvershootInterpolator(1.5f))
                .withEndAction(() -> {
                    if (isFinishing() || isDestroyed()) {
                        return;
                    }
                    // The ring pulses start only after the logo's entry animation ends, and not at
                    // all if the activity is already finishing.
                    loop(AnimasiPremium.gelombang(findViewById(R.id.ringLogin1), 0L, 1.6f, 2600L));
                    loop(AnimasiPremium.gelombang(findViewById(R.id.ringLogin2), 1300L, 1.6f, 2600L));

                    sapuKilau();
                })
                .start();

        AnimasiPremium.masuk(findViewById(R.id.txtTitleLogin), 220L, 18f);
        AnimasiPremium.masuk(findViewById(R.id.txtTaglineLogin), 300L, 18f);
        AnimasiPremium.masuk(findViewById(R.id.chipLogin), 380L, 18f);
        loop(AnimasiPremium.denyut(findViewById(R.id.dotChipLogin)));
    }

    private void sapuKilau() {

        if (isFinishing() || isDestroyed()) {
            return;
        }

        // Sweeps from -80dp to +80dp; at density 3, for example, that is from -240px to 240px.
        float lebar = dp(80);
        shineLogin.setAlpha(0f);
        shineLogin.setTranslationX(-lebar);

        // The 900ms sweep plus the 3800ms pause give one cycle about every 4.7 seconds.
        shineLogin.animate().alpha(0.9f).translationX(lebar)
                .setStartDelay(0)
                .setDuration(900L).setInterpolator(new AccelerateDecelerateInterpolator())
                .withEndAction(() -> {
                    shineLogin.setAlpha(0f);
                    // Reschedules itself through the handler, so onDestroy's
                    // removeCallbacksAndMessages ends the cycle.
                    handler.postDelayed(this::sapuKilau, 3800L);
                })
                .start();
    }


    private void tampilkanSheet(View formAktif) {

        // Later calls return at once, so switching forms never replays the sheet entry.
        if (sheetSudahTampil) {
            return;
        }
        sheetSudahTampil = true;

        // Posting waits for a layout pass, so getHeight is the measured height rather than 0.
        sheet.post(() -> {
            if (isFinishing() || isDestroyed()) {
                return;
            }

            // Starts below the resting position by its height plus 60dp; the view becomes visible
            // only after it has been moved out of view.
            sheet.setTranslationY(sheet.getHeight() + dp(60));
            sheet.setVisibility(View.VISIBLE);

            sheet.animate()
                    .translationY(0f)
                    .setStartDelay(260L)
                    .setDuration(700L)
                    .setInterpolator(AnimasiPremium.EASE_OUT)
                    .start();

            munculBerurutan(formAktif, 420L);
        });
    }

    private void gantiForm(View keluar, View masuk, boolean maju) {

        // maju true makes the outgoing form leave to the left and the incoming form arrive from
        // the right; false mirrors this.
        float geser = dp(42) * (maju ? 1f : -1f);

        // Cancelling drops the end action of any earlier swap still running, so a quick
        // back-and-forth cannot leave both forms visible.
        keluar.animate().cancel();
        masuk.animate().cancel();

        keluar.animate().alpha(0f).translationX(-geser)
                .setStartDelay(0)
                .setDuration(170L).setInterpolator(new AccelerateInterpolator())
                .withEndAction(() -> {
                    // The outgoing form is reset to neutral alpha and offset so its next entry
                    // starts from a clean state.
                    keluar.setVisibility(View.GONE);
                    keluar.setAlpha(1f);
                    keluar.setTranslationX(0f);

                    masuk.setVisibility(View.VISIBLE);
                    masuk.setAlpha(0f);
                    masuk.setTranslationX(geser);
                    masuk.animate().alpha(1f).translationX(0f)
                            .setStartDelay(0)
                            .setDuration(320L)
                            .setInterpolator(AnimasiPremium.EASE_OUT)
                            .start();

                    // Runs after the swap, so children of the incoming form start their staggered
                    // entry while the form itself fades in.
                    munculBerurutan(masuk, 40L);
                    sheet.smoothScrollTo(0, 0);
                })
                .start();
    }

    private void munculBerurutan(View form, long delayAwal) {

        // A form that is not a ViewGroup has no children to stagger.
        if (!(form instanceof ViewGroup)) {
            return;
        }

        ViewGroup group = (ViewGroup) form;

        // The delay uses the child's index even when earlier children are hidden. With delayAwal
        // 420, child 0 starts at 420ms and child 2 at 510ms.
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child.getVisibility() == View.VISIBLE) {
                AnimasiPremium.masuk(child, delayAwal + i * 45L, 14f);
            }
        }
    }

    private void setChip(String teks) {

        // Skips identical text, so repeated status updates do not flicker.
        if (txtChip == null || teks.contentEquals(txtChip.getText())) {
            return;
        }

        // Fades out for 140ms, swaps the text, then fades back in for 220ms.
        txtChip.animate().alpha(0f)
                .setStartDelay(0)
                .setDuration(140L).withEndAction(() -> {
                    txtChip.setText(teks);
                    txtChip.animate().alpha(1f)
                            .setDuration(220L).start();
                })
                .start();
    }

    private void loop(Animator animator) {
        // Registering before start means onDestroy cancels even an animator that started just
        // before destruction.
        animasiLoop.add(animator);
        animator.start();
    }


    private void tandaiFieldSalah(TextInputLayout til, EditText input, String pesan) {

        // The field error is cleared again by the shared text watcher as soon as the user edits
        // any field.
        til.setError(pesan);
        input.requestFocus();
        getar(til);
    }

    private void tampilkanError(TextView banner, String pesan) {

        // A null banner is ignored, matching sembunyikanError.
        if (banner == null) {
            return;
        }

        banner.setText(pesan);

        // Only a hidden banner gets the slide-in; a visible one just changes text and shakes.
        if (banner.getVisibility() != View.VISIBLE) {
            banner.setVisibility(View.VISIBLE);
            banner.setAlpha(0f);
            banner.setTranslationY(-dp(6));
            banner.animate().alpha(1f).translationY(0f)
                    .setStartDelay(0)
                    .setDuration(220L).setInterpolator(AnimasiPremium.EASE_OUT).start();
        }

        // Shakes on every call, including when the same message is shown again.
        getar(banner);
    }

    private void sembunyikanError(TextView banner) {

        // A banner that is already hidden needs no work, so repeated hides are harmless.
        if (banner == null || banner.getVisibility() != View.VISIBLE) {
            return;
        }

        // Stops a running slide-in before hiding, so its end state cannot reapply after the banner
        // is gone.
        banner.animate().cancel();
        banner.setVisibility(View.GONE);
    }

    private void getar(View view) {

        // Keyframes are in dp. At density 2, the offsets run 20, -20, 14, -14 and 6 px, then back
        // to 0, over 380ms.
        float satuDp = dp(1);
        ObjectAnimator getar = ObjectAnimator.ofFloat(view, View.TRANSLATION_X,
                0f, 10f * satuDp, -10f * satuDp, 7f * satuDp, -7f * satuDp, 3f * satuDp, 0f);
        getar.setDuration(380L);
        getar.start();

        // Haptic feedback accompanies each shake.
        view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
    }

    private void setLoading(MaterialButton button, boolean loading, String teks) {

        // Writes the screen-wide busy lock whatever button is passed, so releasing one button
        // unlocks the whole screen.
        sedangMemproses = loading;
        button.setText(teks);
        // Uses clickability rather than setEnabled, so the button keeps its enabled look while it
        // shows the spinner.
        button.setClickable(!loading);

        if (loading) {
            button.setIcon(buatSpinner());
            button.setIconGravity(MaterialButton.ICON_GRAVITY_TEXT_START);
            button.setIconTint(ColorStateList.valueOf(Color.WHITE));
            button.setIconPadding(dp(10));
            button.setIconSize(dp(20));
        } else {
            button.setIcon(null);
        }
    }

    private IndeterminateDrawable<CircularProgressIndicatorSpec> buatSpinner() {

        // A white 18dp spinner with a transparent track, shown as the button icon while loading.
        CircularProgressIndicatorSpec spec = new CircularProgressIndicatorSpec(this, null);
        spec.indicatorColors = new int[]{Color.WHITE};
        spec.trackColor = Color.TRANSPARENT;
        spec.indicatorSize = dp(18);
        spec.indicatorInset = 0;
        spec.trackThickness = dp(2);
        return IndeterminateDrawable.createCircularDrawable(this, spec);
    }

    private void tampilkanKeyboard(EditText input, long delay) {

        // Posted on the view with a delay so the keyboard opens after form animations; it is
        // dropped if the activity is finishing by then.
        input.postDelayed(() -> {
            if (isFinishing() || isDestroyed()) {
                return;
            }

            input.requestFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (imm != null) {
                // SHOW_IMPLICIT asks for the keyboard without forcing it open.
                imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
            }
        }, delay);
    }

    private void sembunyikanKeyboard() {

        // With no focused view there is no window token to hide from, so nothing happens.
        View fokus = getCurrentFocus();
        if (fokus == null) {
            return;
        }

        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(fokus.getWindowToken(), 0);
        }
    }


    private int dp(int value) {
        // Rounds to the nearest pixel; for example, 42dp at density 2.625 is 110.25, which gives
        // 110px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }


    private boolean isBlockedResponse(VolleyError error) {

        try {
            // No response or no body means not blocked, even for a 403.
            if (error.networkResponse == null || error.networkResponse.data == null) {
                return false;
            }

            // A 403 counts as blocked before the body is read, so an empty or non-JSON body still
            // blocks.
            if (error.networkResponse.statusCode == 403) {
                return true;
            }

            // A non-JSON body throws, and the catch returns false.
            String body = new String(error.networkResponse.data, StandardCharsets.UTF_8);
            JSONObject obj = new JSONObject(body);
            return obj.optBoolean("blocked", false);

        } catch (Exception e) {
            return false;
        }
    }

    private String getVolleyMessage(VolleyError error) {

        try {
            // Priority: a message from a JSON body, then a fixed text for a known status code,
            // then the raw body, then Volley's own message, then a generic text.
            if (error.networkResponse != null && error.networkResponse.data != null) {

                String body = new String(error.networkResponse.data, StandardCharsets.UTF_8);

                // A failed parse falls through to the status-code mapping instead of aborting.
                try {
                    JSONObject obj = new JSONObject(body);
                    String message = obj.optString("message", "");

                    if (!message.trim().isEmpty()) {
                        return message.trim();
                    }
                } catch (Exception ignored) {
                    // Body bukan JSON, gunakan pesan standar sesuai status code.
                }

                // For example, a 503 with an HTML body fails the JSON parse and returns the
                // server-trouble text.
                int statusCode = error.networkResponse.statusCode;

                if (statusCode == 401) {
                    return "Kode OTP salah.";
                }
                if (statusCode == 403) {
                    return "NIK Anda telah diblokir. Silakan hubungi Admin IT.";
                }
                if (statusCode == 404) {
                    return "NIK tidak ditemukan.";
                }
                if (statusCode == 422) {
                    return "NIK atau sandi tidak sesuai.";
                }
                if (statusCode == 429) {
                    return "Terlalu banyak permintaan. Silakan tunggu sebentar.";
                }
                if (statusCode >= 500) {
                    return "Server sedang mengalami gangguan. Silakan coba kembali.";
                }

                // An unmapped status with a non-empty body returns the body text exactly as
                // received.
                if (!body.trim().isEmpty()) {
                    return body;
                }
            } else if (error.getMessage() != null) {
                // No response at all, such as a timeout or lost connection, uses Volley's message
                // when it has one.
                return error.getMessage();
            }
        } catch (Exception e) {
            return "Koneksi server bermasalah. Silakan coba kembali.";
        }

        // Reached when the response has an empty body and an unmapped status, or when there is no
        // response and no message.
        return "Koneksi server lambat atau tidak stabil. Silakan coba kembali.";
    }


    private String normalisasiInputHp(String noHp) {
        // A null input returns an empty string, which then fails the 10-digit minimum.
        return noHp == null ? "" : noHp.replaceAll("[^0-9]", "");
    }


    private String getDeviceName() {

        String manufacturer = Build.MANUFACTURER == null
                ? "" : Build.MANUFACTURER.trim();
        String model = Build.MODEL == null
                ? "" : Build.MODEL.trim();
        String androidVersion = Build.VERSION.RELEASE == null
                ? "" : Build.VERSION.RELEASE.trim();

        // Only the ends are trimmed, so an empty manufacturer or model leaves extra spaces inside
        // the string.
        return (manufacturer + " " + model + " | Android " + androidVersion).trim();
    }

    private String getAndroidDeviceId() {

        String androidId = Settings.Secure.getString(
                getContentResolver(),
                Settings.Secure.ANDROID_ID
        );

        // A null id from the platform becomes an empty string in the request body.
        return androidId == null ? "" : androidId.trim();
    }

    private String getVersionName() {

        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            // Any lookup failure or a null name gives an empty string, which bindViews shows as a
            // footer without a version.
            return info.versionName == null ? "" : info.versionName.trim();
        } catch (Exception e) {
            return "";
        }
    }


    private void applyRetryPolicy(JsonObjectRequest request) {

        // Caching is turned off, so responses are never served from Volley's cache.
        request.setShouldCache(false);
        // Zero retries means a timed-out POST is not resent automatically; the backoff multiplier
        // has no effect with no retries.
        request.setRetryPolicy(new DefaultRetryPolicy(
                TIMEOUT_MS,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
        ));
    }

    @Override
    protected void onDestroy() {

        // Removes the countdown, shine sweep, pending auto-verification and dashboard hand-off in
        // one call.
        handler.removeCallbacksAndMessages(null);

        // Only animators registered through loop() are cancelled here; one-off view animations are
        // not tracked.
        for (Animator animator : animasiLoop) {
            animator.cancel();
        }
        animasiLoop.clear();

        // Hentikan animasi kotak OTP yang masih berjalan.
        if (otpAnimator != null) {
            // otpBoxes[0] is null when onCreate went straight to the dashboard, and null is passed
            // in that case.
            otpAnimator.hentikanSemua(otpBoxes[0] != null ? otpBoxes : null);
        }

        if (queue != null) {
            // Cancelling by tag stops pending responses from reaching the callbacks after
            // destruction.
            queue.cancelAll(TAG);
        }

        // The superclass call comes last, after this activity's own cleanup.
        super.onDestroy();
    }


    /**
     * Empty beforeTextChanged and onTextChanged let the watchers above override only
     * afterTextChanged.
     */
    private static abstract class SimpleWatcher implements TextWatcher {
        @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
        @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
    }
}
