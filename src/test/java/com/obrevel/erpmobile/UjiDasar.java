/*
 * Base class for the app's Robolectric tests. Before each test it clears static fields of several
 * app classes and of FirebaseMessaging, creates a company server and an opname server, sets the
 * system property named by NetworkClient.PROPERTI_SERVER to the company server's URL, and grants
 * notification permission; after each test it stops both servers. tunggu pumps the main looper
 * until a condition holds, and ikuti opens the activity a screen just started. masukSebagai and
 * antarPush tie the app's session and FCM service to the server's devices and queued pushes, and
 * teksLayar reads a view tree's visible text.
 */
package com.obrevel.erpmobile;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stub.server.ServerOpname;
import stub.server.ServerPerusahaan;

/** Server stand-in dari stubs/ untuk tiap uji, dan langkah yang dilakukan HP (host) di Robolectric. */
@RunWith(RobolectricTestRunner.class)
public abstract class UjiDasar {

    protected ServerPerusahaan server;
    protected ServerOpname opname;
    protected Application app;

    @Before
    public void mulaiServer() throws Exception {
        // Robolectric memakai ulang kelas aplikasi antar uji: cache statis dikosongkan.
        for (Class<?> kelas : new Class<?>[]{NotifRepository.class, AbsensiRepository.class,
                LokasiAbsensi.class, NetworkClient.class, FirebaseMessaging.class}) {
            // Only static, non-final fields are reset: boolean to false, long to 0, anything else
            // to null. A static field of another primitive type would make set throw
            // IllegalArgumentException. Clearing FirebaseMessaging.instance gives each test a new
            // token.
            for (Field f : kelas.getDeclaredFields()) {
                if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
                    f.setAccessible(true);
                    f.set(null, f.getType() == boolean.class ? false : f.getType() == long.class ? 0L : null);
                }
            }
        }
        // Fresh servers for each test, stopped in hentikanServer, so no test sees another test's
        // data.
        server = new ServerPerusahaan(0, ServerPerusahaan.SEED);
        opname = new ServerOpname(0, ServerOpname.SEED);
        System.setProperty(NetworkClient.PROPERTI_SERVER, server.baseUrl());
        app = RuntimeEnvironment.getApplication();
        // So notification code finds POST_NOTIFICATIONS granted.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    @After
    public void hentikanServer() {
        server.berhenti();
        opname.berhenti();
    }

    /** Menjalankan looper utama (dan jamnya) sampai kondisi terpenuhi atau 15 detik berlalu. */
    protected void tunggu(BooleanSupplier kondisi) {
        // Runs up to 750 rounds. Each advances the looper clock 40 ms and sleeps 20 ms of real
        // time, giving at most 15 s real time and 30 s of looper time. The real sleep lets other
        // threads make progress.
        for (int i = 0; i < 750; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
            if (kondisi.getAsBoolean()) return;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("Kondisi tidak tercapai");
    }

    /** Membuka activity yang baru saja diminta dari activity itu, seperti yang dilakukan HP. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T ikuti(Activity dari) {
        // getNextStartedActivity takes the intent off Robolectric's queue, so each call follows
        // the next started activity only once. The class comes from the intent's component, and
        // setup runs it through create, start and resume with that intent.
        Intent intent = shadowOf(dari).getNextStartedActivity();
        assertNotNull("Tidak ada activity yang dibuka", intent);
        try {
            Class<T> kelas = (Class<T>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(kelas, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Push yang menunggu di server untuk token itu diserahkan ke layanan FCM aplikasi. */
    protected int antarPush(String token) {
        // Delivers each message queued for the token, in order, to a fresh service and returns how
        // many were delivered.
        MyFirebaseMessagingService layanan = Robolectric.setupService(MyFirebaseMessagingService.class);
        int jumlah = 0;
        for (Map<String, String> data : server.ambilPush(token)) {
            layanan.onMessageReceived(new RemoteMessage(data, null, null));
            jumlah++;
        }
        return jumlah;
    }

    /** Profil lengkap dengan perangkat yang terdaftar di server, seperti setelah login OTP. */
    protected SessionManager masukSebagai(String nik, String nama, String cabang) {
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        // Map.of is unmodifiable, so the device entry is copied into a HashMap.
        server.data.perangkat.add(new java.util.HashMap<>(Map.of("nik", nik, "token", token, "device", "Uji")));
        SessionManager sesi = new SessionManager(app);
        sesi.saveLogin(nik, nama, cabang, cabang, "SPV", "Supervisor", "", "", token, "Uji");
        return sesi;
    }

    /** Waktu sinkron profil terakhir dimundurkan, seperti setelah aplikasi lama tidak dibuka. */
    protected void mundurkanSinkronProfil(long menit) {
        // For example, menit 90 sets last_sync_profile to now minus 5,400,000 ms; commit writes at
        // once.
        app.getSharedPreferences("USER_DATA", 0).edit()
                .putLong("last_sync_profile", System.currentTimeMillis() - menit * 60_000L).commit();
    }

    /** Permintaan dari pihak lain (perangkat lain, POS) langsung ke server perusahaan. */
    protected String kirimKeServer(String path, String json) throws java.io.IOException {
        java.net.HttpURLConnection c = (java.net.HttpURLConnection)
                new java.net.URL(server.baseUrl() + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        c.getOutputStream().write(json.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        // HttpURLConnection throws from getInputStream at status 400 or above, so the error stream
        // is read in that case and the body is returned either way.
        java.io.InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
    }

    /** Semua teks yang tampil di bawah view itu, dipisah baris. */
    protected static String teksLayar(View view) {
        StringBuilder sb = new StringBuilder();
        kumpulkan(view, sb);
        return sb.toString();
    }

    private static void kumpulkan(View view, StringBuilder sb) {
        // Hidden views are skipped together with all their children. Every non-empty TextView,
        // buttons and edit fields included, adds its text and a newline, depth first.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            sb.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup grup = (ViewGroup) view;
            for (int i = 0; i < grup.getChildCount(); i++) kumpulkan(grup.getChildAt(i), sb);
        }
    }
}
