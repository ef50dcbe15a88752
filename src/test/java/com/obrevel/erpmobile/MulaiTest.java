/*
 * Tests where SplashActivity goes at start. With no session it opens LoginActivity and passes a
 * Firebase token extra, which is also stored in SessionManager. With a complete profile it opens
 * the dashboard. When the server reports a newer version it shows an update message, opens a store
 * view intent and does not finish.
 */
package com.obrevel.erpmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Pekerjaan 1: mulai dari launcher, cek versi, token, lalu ke Login atau Dashboard. */
public class MulaiTest extends UjiDasar {

    @Test
    public void pertamaKaliMasukKeLoginDenganToken() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        tunggu(splash::isFinishing);

        Intent intent = shadowOf(splash).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        String token = intent.getStringExtra(LoginActivity.EXTRA_FIREBASE_TOKEN);
        // A missing extra would give null here, so isEmpty fails the test on both a null and an
        // empty token.
        assertFalse(token.isEmpty());
        assertEquals(token, new SessionManager(app).getToken());
    }

    @Test
    public void profilLengkapLangsungKeDashboard() {
        masukSebagai("100234", "BUDI SANTOSO", "C0101");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        tunggu(splash::isFinishing);

        DashboardActivity dashboard = ikuti(splash);
        assertEquals("BUDI SANTOSO", ((TextView) dashboard.findViewById(R.id.txtNamaUser)).getText().toString());
    }

    @Test
    public void versiLamaDitahanDenganPesanUpdate() {
        server.data.versi_terbaru.put("version_code", 17);
        server.data.versi_terbaru.put("version_name", "1.0.0.2");
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        TextView status = splash.findViewById(R.id.txtStatusSplash);
        tunggu(() -> status.getText().toString().contains("Update tersedia versi 1.0.0.2"));

        // peekNextStartedActivity does not consume the intent, so the next line can still take it.
        tunggu(() -> shadowOf(splash).peekNextStartedActivity() != null);
        Intent toko = shadowOf(splash).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, toko.getAction());
        assertTrue(toko.getData().toString().contains("com.obrevel.erpmobile"));
        // The splash stays open, so the old version cannot continue past it.
        assertFalse(splash.isFinishing());
    }
}
