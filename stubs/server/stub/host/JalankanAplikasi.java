/*
 * The host's part of starting the app, as a phone would: starts the server stand-ins, points the
 * app at them (NetworkClient's erp.server setting), opens SplashActivity as the launcher does under
 * Robolectric, lets it finish, and prints the screen the app lands on. No job logic of its own.
 * Run: mvn -q test -Dtest=JalankanAplikasi -Dsurefire.failIfNoSpecifiedTests=false
 */
package stub.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.obrevel.erpmobile.NetworkClient;
import com.obrevel.erpmobile.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import stub.server.ServerOpname;
import stub.server.ServerPerusahaan;

@RunWith(RobolectricTestRunner.class)
public class JalankanAplikasi {

    @Test
    public void mulai() throws Exception {
        ServerPerusahaan server = new ServerPerusahaan(0, ServerPerusahaan.SEED);
        ServerOpname opname = new ServerOpname(0, ServerOpname.SEED);
        System.setProperty(NetworkClient.PROPERTI_SERVER, server.baseUrl());
        try {
            Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
            // Unlike a phone, which waits as long as the splash screen runs, this loop stops after
            // 500 rounds, each moving the main looper's clock 40 ms and also sleeping 20 ms of
            // real time.
            for (int i = 0; i < 500 && !splash.isFinishing(); i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40));
                Thread.sleep(20);
            }
            Intent berikut = shadowOf(splash).getNextStartedActivity();
            Activity layar = berikut == null ? splash : Robolectric.buildActivity(
                    Class.forName(berikut.getComponent().getClassName()).asSubclass(Activity.class), berikut)
                    .setup().get();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

            StringBuilder teks = new StringBuilder();
            kumpulkan(layar.getWindow().getDecorView(), teks);
            System.out.println("\n=== Layar: " + layar.getClass().getSimpleName() + " ===\n" + teks
                    + "=== Server perusahaan " + server.baseUrl() + ", server opname: IP 127.0.0.1:"
                    + opname.port() + ", path " + opname.data.path + ", nama API " + opname.data.api + " ===");
        } finally {
            server.berhenti();
            opname.berhenti();
        }
    }

    private static void kumpulkan(View view, StringBuilder sb) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            sb.append("  ").append(((TextView) view).getText()).append('\n');
        } else if (view instanceof TextInputLayout) {
            sb.append("  [").append(((TextInputLayout) view).getHint()).append("]\n");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                kumpulkan(((ViewGroup) view).getChildAt(i), sb);
            }
        }
    }
}
