/*
 * Main screen shown after login: it checks the stored session, lays out the menu grid, and keeps a
 * notification badge on the notification card up to date. onCreate sends the user to login when
 * the profile is incomplete; otherwise it binds views, shows menus by branch code, wires clicks,
 * optionally syncs the profile with the server and then fetches the Firebase token. The badge
 * count comes from three sources: a 30 s polling loop that runs only between onResume and onPause,
 * an in-app broadcast, and a reload whenever the Firebase token changes. onPause stops the loop
 * and the receiver, and onDestroy also cancels Volley requests tagged for the badge and profile.
 */
package com.obrevel.erpmobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONObject;

public class DashboardActivity extends AppCompatActivity {

    // ===============================
    // KONSTANTA
    // ===============================
    private static final int REQUEST_NOTIFICATION_PERMISSION = 100;

    /**
     * Delay between badge polls while the screen is resumed.
     */
    private static final long BADGE_REFRESH_INTERVAL = 30_000L;
    /**
     * Passed to NotifRepository.isFresh as the maximum age before the notification list is
     * refetched in onResume.
     */
    private static final long NOTIF_PREFETCH_INTERVAL = 60_000L;

    /**
     * TAG_PROFILE and TAG_BADGE tag both log lines and Volley requests, so onDestroy and
     * loadBadgeNotif can cancel them by tag.
     */
    private static final String TAG_PROFILE = "SYNC_PROFILE";
    private static final String TAG_BADGE = "BADGE_NOTIF";
    private static final String TAG_MENU_AUTH = "MENU_AUTH";
    private static final String TAG_BOTTOM_NAV = "BOTTOM_NAV";

    /**
     * Action broadcast untuk memperbarui badge notifikasi.
     */
    public static final String ACTION_BADGE_UPDATE =
            "com.obrevel.erpmobile.BADGE_NOTIF_UPDATE";

    // ===============================
    // VIEW
    // ===============================
    private DrawerLayout drawerLayout;

    private TextView txtNamaUser;
    private TextView txtBadgeNotif;

    private LinearLayout cardNotification;

    private View bottomNavigation;

    // ===============================
    // VOLLEY
    // ===============================
    private RequestQueue requestQueue;

    // ===============================
    // SESSION & DRAWER
    // ===============================
    private SessionManager sessionManager;
    private ProfileDrawerHelper profileDrawerHelper;

    /**
     * Empty until loadFirebaseToken seeds it from the session; getNotificationToken falls back to
     * the session whenever it is still empty.
     */
    private String firebaseToken = "";

    /**
     * Guards against registering or unregistering the receiver twice, since onResume and onPause
     * can run many times per instance.
     */
    private boolean isBadgeReceiverRegistered = false;

    /**
     * Bound to the main looper, so the polling runnable and its badge updates run on the UI
     * thread.
     */
    private final Handler badgeHandler = new Handler(Looper.getMainLooper());

    /**
     * Reschedules itself after each load, giving one poll every 30 s until onPause or onDestroy
     * removes it.
     */
    private final Runnable badgeRunnable = new Runnable() {
        @Override
        public void run() {
            loadBadgeNotif();

            badgeHandler.postDelayed(
                    this,
                    BADGE_REFRESH_INTERVAL
            );
        }
    };

    private final BroadcastReceiver badgeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG_BADGE, "Broadcast pembaruan badge diterima");

            // Uses the "count" extra when present and the locally stored unread count otherwise,
            // including when the intent is null.
            int count = intent != null
                    ? intent.getIntExtra(
                    "count",
                    getLocalUnreadCount()
            )
                    : getLocalUnreadCount();

            updateBadge(count);
            // Shows the broadcast value at once, then asks the server; the server total overwrites
            // it when that reply arrives.
            loadBadgeNotif();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);

        // setupHeader runs next and sets the navigation bar colour to black, so that later call
        // replaces the transparent colour set here.
        setupImmersiveNavigation();
        setupHeader();

        requestQueue = NetworkClient.queue(this);
        sessionManager = new SessionManager(this);

        // Returning here skips initView, so the view fields stay null; the session is cleared
        // first so LoginActivity starts from an empty state.
        if (!sessionManager.isProfileComplete()) {
            sessionManager.clearSession();
            goToLogin();
            return;
        }

        initView();
        setupMenuAuthority();
        setupProfileDrawer();
        setupUserData();
        setupClickMenu();

        requestNotificationPermission();

        // A profile sync is sent only when the session says one is due; its reply may refresh the
        // name and menu visibility after the screen is already shown.
        if (sessionManager.shouldSyncProfile()) {
            syncProfileInBackground();
        }

        loadFirebaseToken();
    }

    @Override
    protected void onResume() {
        super.onResume();

        hideNavigationIndicator();
        registerBadgeReceiver();

        // Removing the runnable first keeps a single polling loop when onResume runs again without
        // a matching onPause.
        badgeHandler.removeCallbacks(badgeRunnable);
        updateBadge(getLocalUnreadCount());
        // post runs the first poll right away instead of after the 30 s delay.
        badgeHandler.post(badgeRunnable);
        prefetchDataHalaman();
    }

    private void prefetchDataHalaman() {
        AbsensiRepository.prefetch(this);
        LokasiAbsensi.prefetch(this);

        String token = getNotificationToken();
        // Skips the network refresh when there is no token or when the cached list is still fresh
        // for the 60 s window.
        if (!token.isEmpty() && !NotifRepository.isFresh(this, NOTIF_PREFETCH_INTERVAL)) {
            NotifRepository.refresh(this, token, null);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Receiver and polling live only while the screen is in the foreground; onResume restores
        // both.
        unregisterBadgeReceiver();
        badgeHandler.removeCallbacks(badgeRunnable);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Safe to call after onPause because the registration flag makes the second call return
        // early.
        unregisterBadgeReceiver();
        badgeHandler.removeCallbacksAndMessages(null);

        if (requestQueue != null) {
            // Cancels requests still queued under these tags, so their replies do not reach a
            // destroyed activity.
            requestQueue.cancelAll(TAG_BADGE);
            requestQueue.cancelAll(TAG_PROFILE);
        }
    }

    // ================================================================
    // SYSTEM BAR / NAVIGATION
    // ================================================================

    private void setupImmersiveNavigation() {
        // Lets the layout draw under the system bars; HeaderHelper then pads the scroll content
        // below the status bar.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);

        getWindow().setNavigationBarColor(Color.TRANSPARENT);

        // setNavigationBarContrastEnforced only exists from API 29, so older devices skip it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            getWindow().setNavigationBarContrastEnforced(false);
        }

        hideNavigationIndicator();
    }

    private void hideNavigationIndicator() {
        View decorView = getWindow().getDecorView();

        WindowInsetsControllerCompat controller =
                WindowCompat.getInsetsController(
                        getWindow(),
                        decorView
                );

        // With this behaviour a swipe from the edge shows the navigation bar only for a while
        // before it hides again.
        controller.setSystemBarsBehavior(
                WindowInsetsControllerCompat
                        .BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        );

        controller.hide(WindowInsetsCompat.Type.navigationBars());
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Hides the navigation bar again when focus returns, for example after a dialog or the
        // permission prompt closes.
        if (hasFocus) {
            hideNavigationIndicator();
        }
    }

    private void setupHeader() {
        // Uses the drawer layout as the insets root and the main scroll view as the view padded by
        // the status bar height, with dark status icons on a light background.
        HeaderHelper.apply(
                this,
                findViewById(R.id.drawerLayout),
                findViewById(R.id.mainScroll),
                Color.parseColor("#F4FAF2"),
                true
        );
    }

    // ================================================================
    // VIEW SETUP
    // ================================================================

    private void initView() {
        drawerLayout = findViewById(R.id.drawerLayout);
        txtNamaUser = findViewById(R.id.txtNamaUser);
        txtBadgeNotif = findViewById(R.id.txtBadgeNotif);

        cardNotification = findViewById(R.id.cardNotification);
        bottomNavigation = findViewById(R.id.bottomNavigation);

        // Runs before updateBadge so the bottom bar layout is settled; if the layout lacks the
        // view the method only logs.
        setupResponsiveBottomNavigation();

        updateBadge(getLocalUnreadCount());

        setupMainScroll();
    }

    private void setupResponsiveBottomNavigation() {
        if (bottomNavigation == null) {
            Log.w(TAG_BOTTOM_NAV, "bottomNavigation tidak ditemukan pada layout");
            return;
        }

        ViewGroup.LayoutParams rawLayoutParams = bottomNavigation.getLayoutParams();

        // Only MarginLayoutParams carry a bottom margin; other parameter types are left as they
        // are.
        if (rawLayoutParams instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams layoutParams =
                    (ViewGroup.MarginLayoutParams) rawLayoutParams;

            layoutParams.bottomMargin = 0;
            bottomNavigation.setLayoutParams(layoutParams);
        }

        ViewCompat.setOnApplyWindowInsetsListener(
                bottomNavigation,
                (view, windowInsets) -> {
                    // Forces the bottom padding to zero on every insets pass, so the bar sits on
                    // the screen edge even under a navigation bar.
                    view.setPadding(
                            view.getPaddingLeft(),
                            view.getPaddingTop(),
                            view.getPaddingRight(),
                            0
                    );

                    // Insets are returned unconsumed, so other views still receive them.
                    return windowInsets;
                }
        );

        // Requests an insets pass at once so the listener applies without waiting for the next
        // layout change.
        ViewCompat.requestApplyInsets(bottomNavigation);
    }

    private void setupMainScroll() {
        ScrollView mainScroll = findViewById(R.id.mainScroll);

        if (mainScroll == null) {
            return;
        }

        // Posted so the scroll to the top happens after the first layout pass.
        mainScroll.post(() -> mainScroll.scrollTo(0, 0));

        mainScroll.setNestedScrollingEnabled(false);
        mainScroll.setVerticalScrollBarEnabled(false);
        mainScroll.setOverScrollMode(View.OVER_SCROLL_NEVER);

        // Returning true consumes every touch event, so the scroll view never scrolls by dragging.
        mainScroll.setOnTouchListener((view, event) -> true);
    }

    private void setupProfileDrawer() {
        profileDrawerHelper = new ProfileDrawerHelper(
                this,
                drawerLayout,
                sessionManager
        );

        // bind must run after the drawer and session exist; setupUserData then calls
        // refreshProfile on this helper.
        profileDrawerHelper.bind();
    }

    /**
     * Also called after a profile sync that changed data, so it must be safe to run more than
     * once.
     */
    private void setupUserData() {
        if (txtNamaUser != null) {
            String nama = sessionManager.getNama();

            // A null, empty or whitespace-only name shows "Pengguna" instead.
            if (nama == null || nama.trim().isEmpty()) {
                nama = "Pengguna";
            }

            txtNamaUser.setText(nama);
        }

        if (profileDrawerHelper != null) {
            profileDrawerHelper.refreshProfile();
        }
    }

    // ================================================================
    // SINKRONISASI PROFIL
    // ================================================================

    private void syncProfileInBackground() {
        // JSONException from put and any error while building the request are caught and only
        // logged, so a failed sync never blocks the dashboard.
        try {
            String nik = safeString(sessionManager.getNik());
            String token = safeString(sessionManager.getToken());
            String device = safeString(sessionManager.getDevice());

            // NIK is required; token and device may be empty strings and are still sent.
            if (nik.isEmpty()) {
                Log.w(TAG_PROFILE, "Sinkronisasi dibatalkan: NIK kosong");
                return;
            }

            JSONObject body = new JSONObject();
            body.put("nik", nik);
            body.put("token", token);
            body.put("device", device);

            JsonObjectRequest request = new JsonObjectRequest(
                    Request.Method.POST,
                    "https://erp.example/api/cek_profile",
                    body,
                    response -> handleProfileResponse(response),
                    error -> logVolleyError(TAG_PROFILE, error)
            );

            // The tag lets onDestroy cancel this request.
            request.setTag(TAG_PROFILE);

            // 8000 ms timeout, zero retries and a backoff multiplier of 1.0: one attempt, then the
            // error callback.
            request.setRetryPolicy(
                    new DefaultRetryPolicy(
                            8000,
                            0,
                            1.0f
                    )
            );

            requestQueue.add(request);
        } catch (Exception e) {
            Log.e(TAG_PROFILE, "Gagal membuat request sinkronisasi profil", e);
        }
    }

    /**
     * Runs on the main thread as the Volley success callback.
     */
    private void handleProfileResponse(JSONObject response) {
        try {
            Log.d(TAG_PROFILE, "Respons profile: " + response);

            boolean success = response.optBoolean("success", false);

            // An unsuccessful reply forces a logout only when it also carries "expired": true; any
            // other failure keeps the current session.
            if (!success) {
                boolean expired = response.optBoolean("expired", false);

                if (expired) {
                    sessionManager.clearSession();
                    goToLogin();
                }

                return;
            }

            // Each field falls back to the value already in the session, so a key missing from the
            // reply keeps its stored value.
            boolean profileBerubah = sessionManager.updateProfileIfChanged(
                    response.optString("nama", sessionManager.getNama()),
                    response.optString("cabang", sessionManager.getCabang()),
                    response.optString("nama_cabang", sessionManager.getNamaCabang()),
                    response.optString("jabatan", sessionManager.getJabatan()),
                    response.optString(
                            "nama_jabatan",
                            sessionManager.getNamaJabatan()
                    ),
                    response.optString("lat", sessionManager.getLat()),
                    response.optString("lng", sessionManager.getLng())
            );

            // Only when the session reports a change are the name and menus redrawn, because a new
            // branch can change which menus show.
            if (profileBerubah) {
                setupUserData();
                setupMenuAuthority();
            }
        } catch (Exception e) {
            Log.e(TAG_PROFILE, "Gagal membaca respons sinkronisasi profil", e);
        }
    }

    // ================================================================
    // MENU BERDASARKAN CABANG
    // ================================================================

    private void setupMenuAuthority() {
        // The code is trimmed and upper-cased, so a stored " n1000" still matches "N1000".
        String cabang = safeString(sessionManager.getCabang()).toUpperCase();

        // Branch codes N1000 and N1111 see all menus; every other branch, including an empty one,
        // gets only the four general menus.
        boolean aksesSemuaMenu =
                "N1000".equals(cabang)
                        || "N1111".equals(cabang);

        Log.d(
                TAG_MENU_AUTH,
                "Cabang=" + cabang + " | aksesSemuaMenu=" + aksesSemuaMenu
        );

        setMenuVisibility(R.id.menuAbsensi, true);
        setMenuVisibility(R.id.menuAbsenPengajian, true);
        setMenuVisibility(R.id.menuOpnameToko, true);
        setMenuVisibility(R.id.menuAbsenPelatihan, true);

        // Menu Kunjungan disembunyikan.
        setMenuVisibility(R.id.menuKunjungan, false);

        // These four menus share the aksesSemuaMenu flag; in setupClickMenu their clicks open the
        // "coming soon" dialog.
        setMenuVisibility(R.id.menuChecklist, aksesSemuaMenu);
        setMenuVisibility(R.id.menuProperti, aksesSemuaMenu);
        setMenuVisibility(R.id.menuBranding, aksesSemuaMenu);
        setMenuVisibility(R.id.menuInventaris, aksesSemuaMenu);
    }

    /**
     * GONE also removes the menu from the layout, so the remaining items close the gap.
     */
    private void setMenuVisibility(int viewId, boolean isVisible) {
        View menu = findViewById(viewId);

        if (menu == null) {
            Log.w(TAG_MENU_AUTH, "View menu tidak ditemukan. ID=" + viewId);
            return;
        }

        menu.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    // ================================================================
    // MENU CLICK
    // ================================================================

    private void setupClickMenu() {
        // The notification card opens MainActivity.
        setMenuClick(cardNotification, MainActivity.class);

        setMenuClick(
                findViewById(R.id.menuAplikasi),
                AplikasiActivity.class
        );

        setMenuClick(
                findViewById(R.id.menuAbsensi),
                AbsenKaryawanActivity.class
        );

        setMenuClick(
                findViewById(R.id.menuOpnameToko),
                OpnameRouterActivity.class
        );

        setMenuClick(
                findViewById(R.id.menuAbsenPelatihan),
                AbsenPelatihanActivity.class
        );

        setMenuClick(
                findViewById(R.id.menuAbsenPengajian),
                AbsenPengajianActivity.class
        );

        setMenuClick(
                findViewById(R.id.menuKunjungan),
                KunjunganActivity.class
        );

        // The profile menu opens the side drawer instead of starting an activity.
        LinearLayout menuProfil = findViewById(R.id.menuProfil);

        if (menuProfil != null) {
            menuProfil.setOnClickListener(view -> {
                if (profileDrawerHelper != null) {
                    profileDrawerHelper.openDrawer();
                }
            });
        }

        // These views get only the "coming soon" dialog, whether or not they are visible.
        setComingSoon(R.id.menuChecklist);
        setComingSoon(R.id.menuProperti);
        setComingSoon(R.id.menuBranding);
        setComingSoon(R.id.menuInventaris);
    }

    /**
     * Null views are skipped, so a layout without one of these IDs does not crash.
     */
    private void setMenuClick(
            View menu,
            Class<?> destinationActivity
    ) {
        if (menu == null) {
            return;
        }

        menu.setOnClickListener(view -> {
            Intent intent = new Intent(
                    DashboardActivity.this,
                    destinationActivity
            );

            startActivity(intent);
        });
    }

    // ================================================================
    // NOTIFIKASI
    // ================================================================

    private void loadFirebaseToken() {
        // Seeds the field from the session so the badge can load with the saved token before
        // Firebase answers.
        firebaseToken = safeString(sessionManager.getToken());

        loadBadgeNotif();

        FirebaseMessaging.getInstance()
                .getToken()
                .addOnCompleteListener(task -> {
                    // On failure or when the screen is finishing, the token stays as it was and
                    // nothing is saved.
                    if (!task.isSuccessful() || isFinishing()) {
                        Log.w(
                                TAG_BADGE,
                                "Gagal mengambil token Firebase",
                                task.getException()
                        );

                        return;
                    }

                    String tokenBaru = safeString(task.getResult());

                    // An empty token or one equal to the current one causes no save and no reload.
                    if (tokenBaru.isEmpty()
                            || tokenBaru.equals(firebaseToken)) {
                        return;
                    }

                    Log.d(
                            TAG_BADGE,
                            "Token Firebase berubah: " + maskToken(tokenBaru)
                    );

                    firebaseToken = tokenBaru;
                    // Saved to the session so the next launch and getNotificationToken use the new
                    // value.
                    sessionManager.saveToken(tokenBaru);

                    loadBadgeNotif();
                });
    }

    /**
     * Loads the unread total through NotifRepository with the current token, falling back to the
     * local count when there is no token.
     */
    private void loadBadgeNotif() {
        String token = getNotificationToken();

        if (token.isEmpty()) {
            Log.w(TAG_BADGE, "Token Firebase masih kosong");
            updateBadge(getLocalUnreadCount());
            return;
        }

        // Cancels any badge request still pending so overlapping polls do not race to update the
        // badge.
        requestQueue.cancelAll(TAG_BADGE);

        NotifRepository.refreshUnreadCount(
                this,
                token,
                TAG_BADGE,
                total -> {
                    // The result is ignored once the activity is finishing, since the badge view
                    // is going away.
                    if (isFinishing()) return;
                    updateBadge(total);
                }
        );
    }

    private int getLocalUnreadCount() {
        return NotifRepository.getLocalUnreadCount(this);
    }

    /**
     * Returns the cached token if set; otherwise reloads it from the session and caches it, which
     * may still give an empty string.
     */
    private String getNotificationToken() {
        if (!safeString(firebaseToken).isEmpty()) {
            return firebaseToken.trim();
        }

        firebaseToken = safeString(sessionManager.getToken());

        return firebaseToken.trim();
    }

    /**
     * Any total of zero or below hides the badge; 5 shows "5", and 150 shows "99+".
     */
    private void updateBadge(int total) {
        if (txtBadgeNotif == null) {
            Log.e(TAG_BADGE, "txtBadgeNotif tidak ditemukan pada layout");
            return;
        }

        if (total <= 0) {
            txtBadgeNotif.setText("0");
            txtBadgeNotif.setVisibility(View.GONE);
            Log.d(TAG_BADGE, "Badge disembunyikan");
            return;
        }

        txtBadgeNotif.setText(
                total > 99 ? "99+" : String.valueOf(total)
        );

        txtBadgeNotif.setVisibility(View.VISIBLE);
        // Brings the badge to the front within its parent so the card content does not cover it.
        txtBadgeNotif.bringToFront();

        Log.d(TAG_BADGE, "Badge ditampilkan: " + total);
    }

    // ================================================================
    // IZIN NOTIFIKASI
    // ================================================================

    private void requestNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU), so older
        // versions return without asking.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return;
        }

        // No prompt is shown when the permission is already granted.
        if (checkSelfPermission(
                android.Manifest.permission.POST_NOTIFICATIONS
        ) == PackageManager.PERMISSION_GRANTED) {
            return;
        }

        requestPermissions(
                new String[]{
                        android.Manifest.permission.POST_NOTIFICATIONS
                },
                REQUEST_NOTIFICATION_PERMISSION
        );
    }

    // ================================================================
    // BROADCAST RECEIVER
    // ================================================================

    private void registerBadgeReceiver() {
        if (isBadgeReceiverRegistered) {
            return;
        }

        try {
            // RECEIVER_NOT_EXPORTED stops other apps from sending this broadcast; the flag is set
            // only after registration succeeds.
            IntentFilter filter = new IntentFilter(ACTION_BADGE_UPDATE);

            ContextCompat.registerReceiver(
                    this,
                    badgeReceiver,
                    filter,
                    ContextCompat.RECEIVER_NOT_EXPORTED
            );

            isBadgeReceiverRegistered = true;
        } catch (Exception e) {
            Log.e(TAG_BADGE, "Gagal mendaftarkan badge receiver", e);
        }
    }

    /**
     * The finally block clears the flag even when unregisterReceiver throws, so a later onResume
     * can register again.
     */
    private void unregisterBadgeReceiver() {
        if (!isBadgeReceiverRegistered) {
            return;
        }

        try {
            unregisterReceiver(badgeReceiver);
        } catch (Exception e) {
            Log.e(TAG_BADGE, "Gagal melepas badge receiver", e);
        } finally {
            isBadgeReceiverRegistered = false;
        }
    }

    // ================================================================
    // HELPER
    // ================================================================

    private void goToLogin() {
        // CLEAR_TASK with NEW_TASK makes LoginActivity the only activity in a fresh task, and
        // finishAffinity also closes this activity and those below it.
        Intent intent = new Intent(
                DashboardActivity.this,
                LoginActivity.class
        );

        intent.setFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TASK
                        | Intent.FLAG_ACTIVITY_NEW_TASK
        );

        startActivity(intent);
        finishAffinity();
    }

    private void setComingSoon(int viewId) {
        View view = findViewById(viewId);

        if (view != null) {
            view.setOnClickListener(clickedView -> showComingSoon());
        }
    }

    /**
     * Skips the dialog while the activity is finishing, since showing a window then can fail.
     */
    private void showComingSoon() {
        if (isFinishing()) {
            return;
        }

        new AlertDialog.Builder(this)
                .setTitle("Informasi")
                .setMessage("Fitur ini sedang dalam pengembangan")
                .setPositiveButton(
                        "OK",
                        (dialog, which) -> dialog.dismiss()
                )
                .show();
    }

    /**
     * Turns null into "" and trims, so callers can test isEmpty without a null check.
     */
    private String safeString(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * Keeps tokens out of the log in full: up to 12 characters are returned whole; longer ones
     * keep the first 6 and last 6 around "...", so a 20-character token logs as 15 characters.
     */
    private String maskToken(String token) {
        String safeToken = safeString(token);

        if (safeToken.length() <= 12) {
            return safeToken;
        }

        return safeToken.substring(0, 6)
                + "..."
                + safeToken.substring(safeToken.length() - 6);
    }

    /**
     * Logs the error, then the HTTP status and body only when the server sent a response.
     */
    private void logVolleyError(
            String tag,
            VolleyError error
    ) {
        if (error == null) {
            Log.e(tag, "Volley error tidak diketahui");
            return;
        }

        Log.e(tag, "Volley error: " + error);

        if (error.networkResponse == null) {
            return;
        }

        Log.e(
                tag,
                "HTTP status: "
                        + error.networkResponse.statusCode
        );

        if (error.networkResponse.data == null) {
            return;
        }

        try {
            // The body bytes are decoded with the platform default charset.
            String body = new String(error.networkResponse.data);

            Log.e(tag, "Respons error: " + body);
        } catch (Exception e) {
            Log.e(tag, "Gagal membaca respons error", e);
        }
    }
}
