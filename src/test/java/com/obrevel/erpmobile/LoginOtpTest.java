/*
 * Tests login from the splash screen: NIK, KTP and phone are entered, an OTP is requested, and the
 * six-digit code is read from the notification that antarPush delivers. The code is then typed
 * into six boxes. The helpers follow that path in order: bukaLogin reaches the visible login sheet
 * through SplashActivity, isiForm fills and submits the form, otpDariNotifikasi extracts the code,
 * and formOtp locates the OTP form. Other tests cover a wrong code and the resend countdown, a
 * blocked NIK, local validation, box-to-box typing, and a device already registered on the server
 * skipping the form.
 */
package com.obrevel.erpmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Pekerjaan 2 dan 3: login OTP dan perangkat yang kembali. */
public class LoginOtpTest extends UjiDasar {

    /**
     * Goes through SplashActivity instead of building LoginActivity directly, so the login screen
     * receives the Firebase token extra the splash puts in its intent.
     */
    private LoginActivity bukaLogin() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        tunggu(splash::isFinishing);
        LoginActivity login = ikuti(splash);
        tunggu(() -> login.findViewById(R.id.sheetLogin).getVisibility() == View.VISIBLE);
        return login;
    }

    /**
     * Each call overwrites all three fields and submits, so a test can resubmit with only one
     * field changed.
     */
    private void isiForm(LoginActivity login, String nik, String ktp, String hp) {
        ((EditText) login.findViewById(R.id.inputNik)).setText(nik);
        ((EditText) login.findViewById(R.id.inputKtp)).setText(ktp);
        ((EditText) login.findViewById(R.id.inputHp)).setText(hp);
        login.findViewById(R.id.btnKirimOtp).performClick();
    }

    private String otpDariNotifikasi() {
        // Exactly one push must be delivered for the session token, so get(0) is the OTP
        // notification.
        assertEquals(1, antarPush(new SessionManager(app).getToken()));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notif = shadowOf(nm).getAllNotifications().get(0);
        // The first run of six consecutive digits in the notification text is taken as the code.
        Matcher m = Pattern.compile("(\\d{6})").matcher(
                notif.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue(m.find());
        return m.group(1);
    }

    private View formOtp(LoginActivity login) {
        // OTP form visibility is set on the parent of otpRow, so tests check that parent rather
        // than the row.
        return (View) login.findViewById(R.id.otpRow).getParent();
    }

    @Test
    public void otpLewatPushMembukaDashboard() {
        LoginActivity login = bukaLogin();
        // "+62 812-3456-7890" holds 12 digits among the plus sign, spaces and dashes, which is
        // inside the 10 to 15 digit range the form enforces.
        isiForm(login, "100234", "3273010101900001", "+62 812-3456-7890");
        tunggu(() -> formOtp(login).getVisibility() == View.VISIBLE);

        String otp = otpDariNotifikasi();
        // Tempel enam digit ke kotak pertama: tersebar ke enam kotak lalu diverifikasi otomatis.
        ((EditText) login.findViewById(R.id.otp1)).setText(otp);
        // substring(5) is the sixth digit; for a code "482913" the last box must read "3", which
        // proves the paste spread to every box.
        assertEquals(otp.substring(5), ((EditText) login.findViewById(R.id.otp6)).getText().toString());
        tunggu(login::isFinishing);

        DashboardActivity dashboard = ikuti(login);
        assertEquals("BUDI SANTOSO", ((TextView) dashboard.findViewById(R.id.txtNamaUser)).getText().toString());
        SessionManager sesi = new SessionManager(app);
        assertTrue(sesi.isProfileComplete());
        assertEquals("Toko Cabang Satu", sesi.getNamaCabang());
        // After login, the server's perangkat list must pair NIK 100234 with this device's token;
        // the registered-device test relies on such an entry.
        assertTrue(server.data.perangkat.stream().anyMatch(p -> "100234".equals(p.get("nik"))
                && sesi.getToken().equals(p.get("token"))));
    }

    @Test
    public void otpSalahDitolakDanKirimUlangSetelahHitungMundur() {
        LoginActivity login = bukaLogin();
        isiForm(login, "100234", "3273010101900001", "081234567890");
        tunggu(() -> formOtp(login).getVisibility() == View.VISIBLE);
        String otp = otpDariNotifikasi();
        // The code plus one, modulo 1,000,000 and padded to six digits, always differs from the
        // real code: "123456" becomes "123457" and "999999" becomes "000000".
        String salah = String.format("%06d", (Integer.parseInt(otp) + 1) % 1_000_000);

        ((EditText) login.findViewById(R.id.otp1)).setText(salah);
        TextView error = formOtp(login).findViewById(R.id.txtError);
        tunggu(() -> error.getVisibility() == View.VISIBLE);
        assertEquals("Kode OTP salah.", error.getText().toString());
        // After a rejection the boxes are cleared, so the next attempt starts from an empty first
        // box.
        tunggu(() -> ((EditText) login.findViewById(R.id.otp1)).getText().length() == 0);
        assertFalse(login.isFinishing());

        TextView kirimUlang = login.findViewById(R.id.txtKirimUlang);
        assertFalse(kirimUlang.isEnabled());
        // Advancing the looper 61 seconds runs the countdown's scheduled callbacks until resend is
        // enabled again.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertTrue(kirimUlang.isEnabled());
        kirimUlang.performClick();
        tunggu(() -> kirimUlang.getText().toString().startsWith("Kirim ulang kode dalam"));
        // After the resend, the server must hold exactly one push for this token.
        assertEquals(1, server.ambilPush(new SessionManager(app).getToken()).size());
    }

    @Test
    public void nikDiblokirMematikanTombol() {
        LoginActivity login = bukaLogin();
        // NIK 100999 is the one the test server answers as blocked; the button must be disabled
        // and relabelled.
        isiForm(login, "100999", "3273010101950004", "081355556666");
        MaterialButton kirim = login.findViewById(R.id.btnKirimOtp);
        tunggu(() -> !kirim.isEnabled());
        assertEquals("NIK Diblokir", kirim.getText().toString());
        assertTrue(((TextView) login.findViewById(R.id.txtError)).getText().toString().startsWith("NIK diblokir."));
    }

    @Test
    public void formMenolakIsianSalahTanpaMenghubungiServer() {
        LoginActivity login = bukaLogin();
        TextInputLayout tilNik = login.findViewById(R.id.tilNik);
        TextInputLayout tilKtp = login.findViewById(R.id.tilKtp);
        TextInputLayout tilHp = login.findViewById(R.id.tilHp);

        // Each submit must set the error on the layout of the first failing field, starting with a
        // blank NIK.
        isiForm(login, "", "", "");
        assertEquals("NIK wajib diisi.", tilNik.getError().toString());
        isiForm(login, "12A4", "3273010101900001", "081234567890");
        assertEquals("NIK harus berupa angka.", tilNik.getError().toString());
        // This KTP has 15 digits, one short of the required 16.
        isiForm(login, "100234", "327301010190000", "081234567890");
        assertEquals("Nomor KTP harus 16 angka.", tilKtp.getError().toString());
        // "0812-345" has only 7 digits, so it fails the 10 to 15 digit rule.
        isiForm(login, "100234", "3273010101900001", "0812-345");
        assertEquals("Nomor HP harus 10 sampai 15 angka.", tilHp.getError().toString());
        // This number has 16 digits, one over the limit.
        isiForm(login, "100234", "3273010101900001", "0812345678901234");
        assertEquals("Nomor HP harus 10 sampai 15 angka.", tilHp.getError().toString());
        // Running one second of looper time would let any request the form had sent complete, so
        // an empty push list shows no OTP was requested.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(server.ambilPush(new SessionManager(app).getToken()).isEmpty());
    }

    @Test
    public void kotakOtpMengetikMenyebarDanMenghapus() {
        LoginActivity login = bukaLogin();
        isiForm(login, "100234", "3273010101900001", "081234567890");
        tunggu(() -> formOtp(login).getVisibility() == View.VISIBLE);
        EditText[] kotak = new EditText[6];
        int[] ids = {R.id.otp1, R.id.otp2, R.id.otp3, R.id.otp4, R.id.otp5, R.id.otp6};
        for (int i = 0; i < 6; i++) kotak[i] = login.findViewById(ids[i]);

        // One digit in a box moves focus to the next box.
        kotak[0].setText("7");
        assertTrue(kotak[1].hasFocus());
        // A non-digit is dropped and the box stays empty.
        kotak[1].setText("x");
        assertEquals("", kotak[1].getText().toString());
        // Angka kedua di kotak yang sudah berisi pindah ke kotak berikutnya.
        kotak[1].setText("3");
        // Typing "39" into a box already holding "3" keeps "3" there and moves "9" to the third
        // box.
        kotak[1].setText("39");
        assertEquals("3", kotak[1].getText().toString());
        assertEquals("9", kotak[2].getText().toString());
        // Hapus di kotak kosong mengosongkan kotak sebelumnya.
        kotak[3].requestFocus();
        // KEYCODE_DEL in the empty fourth box clears the third box, which held "9", and moves
        // focus back to it.
        kotak[3].dispatchKeyEvent(new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN,
                android.view.KeyEvent.KEYCODE_DEL));
        assertEquals("", kotak[2].getText().toString());
        assertTrue(kotak[2].hasFocus());
    }

    @Test
    public void perangkatTerdaftarLangsungKeDashboardYangTidakKeForm() throws Exception {
        // The same token is stored on the server and passed as the extra, so the device lookup
        // finds a match.
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        server.data.perangkat.add(new java.util.HashMap<>(java.util.Map.of("nik", "100500", "token", token)));
        SessionManager sesi = new SessionManager(app);
        // Only the NIK is saved, yet login must go straight to the dashboard and fill branch N1000
        // from the server.
        sesi.putString("nik", "100500");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class,
                new Intent().putExtra(LoginActivity.EXTRA_FIREBASE_TOKEN, token)).setup().get();
        tunggu(login::isFinishing);
        assertEquals(DashboardActivity.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertEquals("N1000", sesi.getCabang());

        // Second run with no registration and a cleared session: login stays on the form, clears
        // the saved NIK and keeps the token.
        server.data.perangkat.clear();
        sesi.clearSession();
        sesi.putString("nik", "100500");
        LoginActivity lagi = Robolectric.buildActivity(LoginActivity.class,
                new Intent().putExtra(LoginActivity.EXTRA_FIREBASE_TOKEN, token)).setup().get();
        tunggu(() -> lagi.findViewById(R.id.sheetLogin).getVisibility() == View.VISIBLE);
        assertFalse(lagi.isFinishing());
        assertEquals("", sesi.getNik());
        assertEquals(token, sesi.getToken());
        assertNotNull(lagi.findViewById(R.id.btnKirimOtp));
    }
}
