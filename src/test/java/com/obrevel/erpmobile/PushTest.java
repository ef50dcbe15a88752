/*
 * Calls MyFirebaseMessagingService directly, as FCM would, for a new token, a general notification
 * and an OTP push. The general case posts through the company server with kirimKeServer and
 * delivers the queued push with antarPush. It then checks the badge broadcast, the cache in
 * NotifRepository and the notification shown. The OTP case builds its RemoteMessage itself.
 */
package com.obrevel.erpmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Pekerjaan 4: pesan push dari FCM. */
public class PushTest extends UjiDasar {

    @Test
    public void tokenBaruDisimpan() {
        MyFirebaseMessagingService layanan = Robolectric.setupService(MyFirebaseMessagingService.class);
        layanan.onNewToken("token-baru-123");
        assertEquals("token-baru-123", new SessionManager(app).getToken());
    }

    @Test
    public void notifikasiUmumMasukCacheBadgeDanMembukaDaftar() throws Exception {
        // masukSebagai registers this test's FCM token as a device for the nik, so the server has
        // an address for the push.
        SessionManager sesi = masukSebagai("100777", "RINA KTB", "C0101");
        List<Intent> siaran = new ArrayList<>();
        // The receiver is not exported, so only broadcasts from within the app reach it. The first
        // unread notification is expected to give a count of 1.
        ContextCompat.registerReceiver(app, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                siaran.add(intent);
            }
        }, new IntentFilter(DashboardActivity.ACTION_BADGE_UPDATE), ContextCompat.RECEIVER_NOT_EXPORTED);

        // The asterisks in this title are expected to be gone from the notification shown.
        kirimKeServer("api/notif/store", new JSONObject().put("app", "Opname").put("token", sesi.getToken())
                .put("title", "Selisih *Opname* KURANG").put("message", "Rak RAK-A1").toString());
        assertEquals(1, antarPush(sesi.getToken()));
        tunggu(() -> !siaran.isEmpty());
        assertEquals(1, siaran.get(0).getIntExtra("count", 0));

        List<JSONObject> cache = new ArrayList<>();
        // loadCached answers through the callback, possibly later, so the list is awaited.
        NotifRepository.loadCached(app, sesi.getToken(), cache::addAll);
        tunggu(() -> !cache.isEmpty());
        assertEquals("N1", cache.get(0).optString("notif_id"));
        assertEquals("Opname", cache.get(0).optString("app"));

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notif = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Selisih Opname KURANG", notif.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        Intent buka = shadowOf(notif.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), buka.getComponent().getClassName());
        assertEquals("N1", buka.getStringExtra("notif_id"));
    }

    @Test
    public void pushOtpMembukaLogin() {
        MyFirebaseMessagingService layanan = Robolectric.setupService(MyFirebaseMessagingService.class);
        // This message is data only: with a null title and body it has no notification part.
        layanan.onMessageReceived(new RemoteMessage(Map.of("type", "OTP", "nik", "100234", "otp", "123456"), null, null));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notif = shadowOf(nm).getAllNotifications().get(0);
        assertEquals("Kode OTP Anda: 123456", notif.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent buka = shadowOf(notif.contentIntent).getSavedIntent();
        assertEquals(LoginActivity.class.getName(), buka.getComponent().getClassName());
        assertTrue(buka.getBooleanExtra("from_otp_notification", false));
        // An OTP push must not raise the local unread count.
        assertEquals(0, NotifRepository.getLocalUnreadCount(app));
    }
}
