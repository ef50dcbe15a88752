/*
 * Receives Firebase Cloud Messaging pushes and turns them into local notifications.
 * onMessageReceived routes on the data field "type": "otp" goes to handleOtpMessage, which opens
 * LoginActivity. Every other type goes to handleGeneralNotification, which stores the message
 * through NotifRepository, prefetches attendance data, bumps a persisted unread counter,
 * broadcasts badge and list updates, and shows a notification that opens MainActivity. Both paths
 * share createChannel, buildNotification (with asterisk-to-bold formatting) and
 * showNotificationSafe. onNewToken separately persists each refreshed token.
 */
package com.obrevel.erpmobile;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "FCM_SERVICE";

    /**
     * Channel ids are fixed because createChannel returns early once a channel with the id exists,
     * so later edits to its settings reach new installs only.
     */
    private static final String CHANNEL_OTP   = "FCM_CHANNEL_OTP";
    private static final String CHANNEL_NOTIF = "FCM_CHANNEL_SOUND";

    /**
     * PREF_FCM holds the latest token; PREF_NOTIF holds the running unread counter used for the
     * badge and the notification number.
     */
    private static final String PREF_FCM        = "FCM_DATA";
    private static final String PREF_NOTIF      = "NOTIF_DATA";
    private static final String PREF_FCM_TOKEN  = "fcm_token";
    private static final String PREF_UNREAD_COUNT = "unread_count";

    @Override
    public void onNewToken(@NonNull String token) {
        super.onNewToken(token);

        Log.d(TAG, "Token FCM baru diterima");

        // The token is written to FCM_DATA even when blank, but SessionManager receives it only
        // when it has non-whitespace content.
        getSharedPreferences(PREF_FCM, MODE_PRIVATE)
                .edit()
                .putString(PREF_FCM_TOKEN, token)
                .apply();

        if (token != null && !token.trim().isEmpty()) {
            new SessionManager(this).saveToken(token);
        }
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        Map<String, String> data = remoteMessage.getData();
        // value() trims and turns a missing key into "", and equalsIgnoreCase means "OTP" or " otp
        // " also take the OTP path.
        String messageType = value(data, "type");

        if ("otp".equalsIgnoreCase(messageType)) {
            handleOtpMessage(remoteMessage, data);
            return;
        }

        handleGeneralNotification(remoteMessage, data);
    }

    private void handleOtpMessage(RemoteMessage remoteMessage, Map<String, String> data) {
        String otpNik = value(data, "nik");
        String otpCode = value(data, "otp");

        String title = "Kode OTP B-Connect";
        String body = !isEmpty(otpCode)
                ? "Kode OTP Anda: " + otpCode
                : "Kode OTP B-Connect telah dikirim.";

        // In the OTP path the notification payload's title and body override the defaults built
        // from data; the general path applies the opposite precedence.
        if (remoteMessage.getNotification() != null) {
            String t = remoteMessage.getNotification().getTitle();
            String b = remoteMessage.getNotification().getBody();

            if (!isEmpty(t)) title = t.trim();
            if (!isEmpty(b)) body = b.trim();
        }

        Log.d(TAG, "OTP FCM diterima untuk NIK: " + otpNik);

        createChannel(
                CHANNEL_OTP,
                "Kode OTP B-Connect",
                "Notifikasi kode OTP B-Connect"
        );

        // CLEAR_TOP with SINGLE_TOP reuses an existing LoginActivity instead of stacking a new
        // one, and NEW_TASK is needed because a Service has no task of its own.
        Intent intent = new Intent(this, LoginActivity.class);
        intent.setFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_NEW_TASK
        );
        intent.putExtra("from_otp_notification", true);
        intent.putExtra("nik", otpNik);

        // With FLAG_UPDATE_CURRENT, a second OTP for the same NIK reuses the request code
        // "otp_<nik>".hashCode() and refreshes the extras of the existing PendingIntent. Without a
        // NIK, a time-based code makes a new one.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this,
                createUniqueId(!isEmpty(otpNik) ? "otp_" + otpNik : null),
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        NotificationCompat.Builder builder = buildNotification(
                CHANNEL_OTP,
                title,
                body,
                pendingIntent
        )
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setTimeoutAfter(300000);

        // The "otp_notif_" prefix gives a notification id separate from the PendingIntent code,
        // and a repeat OTP for the same NIK replaces the shown notification instead of adding one.
        showNotificationSafe(builder, createUniqueId(!isEmpty(otpNik) ? "otp_notif_" + otpNik : null));
    }

    private void handleGeneralNotification(RemoteMessage remoteMessage, Map<String, String> data) {
        String title = "B-Connect";
        String body = "Ada notifikasi baru";
        String notifId = value(data, "notif_id");
        String openApp = value(data, "app");
        if (isEmpty(openApp)) openApp = "B-Connect";

        if (remoteMessage.getNotification() != null) {
            String t = remoteMessage.getNotification().getTitle();
            String b = remoteMessage.getNotification().getBody();

            if (!isEmpty(t)) title = t.trim();
            if (!isEmpty(b)) body = b.trim();
        }

        String dataTitle = value(data, "title");
        String dataMessage = value(data, "message");
        String dataBody = value(data, "body");

        // Data fields win over the notification payload: data "title" replaces the title, and
        // "message" is preferred over "body" when both are present.
        if (!isEmpty(dataTitle)) title = dataTitle;
        if (!isEmpty(dataMessage)) {
            body = dataMessage;
        } else if (!isEmpty(dataBody)) {
            body = dataBody;
        }

        // Storage happens before any permission check, so the message is recorded even if it is
        // never displayed.
        NotifRepository.addFromPush(
                this,
                notifId,
                openApp,
                title,
                body
        );

        // Hangatkan ulang cache absensi setiap ada notifikasi masuk.
        AbsensiRepository.prefetch(this);

        // The counter grows even when showNotificationSafe later bails out. Example: stored 4
        // becomes 5, and 5 goes to both the badge broadcast and setNumber.
        int unreadCount = incrementUnreadCount();
        sendBadgeUpdate(unreadCount);

        createChannel(
                CHANNEL_NOTIF,
                "B-Connect Notification",
                "Notifikasi realtime B-Connect"
        );

        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_NEW_TASK
        );
        intent.putExtra("from_notification", true);
        intent.putExtra("notif_id", notifId);
        intent.putExtra("open_app", openApp);

        // An empty notif_id falls back to the current time, so each such push gets its own
        // notification. A repeated notif_id replaces the earlier notification and its intent
        // extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this,
                createUniqueId(notifId),
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        NotificationCompat.Builder builder = buildNotification(
                CHANNEL_NOTIF,
                title,
                body,
                pendingIntent
        )
                .setNumber(unreadCount)
                .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL);

        showNotificationSafe(builder, createUniqueId(notifId));

        // Sent after notify so listeners refresh once the push has been stored.
        sendNewNotificationBroadcast();
    }

    /** Ubah teks bergaya WhatsApp (*tebal*) menjadi teks dengan span tebal. */
    private CharSequence formatWhatsAppText(String text) {
        // Null or blank text yields "", so the builder never receives null content.
        if (isEmpty(text)) return "";

        SpannableStringBuilder builder = new SpannableStringBuilder();

        // Matches an asterisk, one or more characters that are neither asterisks nor newlines,
        // then an asterisk. "**" and lone asterisks stay literal.
        Pattern pattern = Pattern.compile(
                "\\*([^*\\n]+)\\*"
        );

        Matcher matcher = pattern.matcher(text);

        int lastEnd = 0;

        while (matcher.find()) {

            builder.append(
                    text.substring(lastEnd, matcher.start())
            );

            String boldText = matcher.group(1);

            // start is taken after copying the text before the match, so the span covers only the
            // inner word and the asterisks are dropped. For "Stok *habis* kini", "habis" is bolded
            // at 5..10 in "Stok habis kini".
            int start = builder.length();

            builder.append(boldText);

            int end = builder.length();

            builder.setSpan(
                    new StyleSpan(
                            android.graphics.Typeface.BOLD
                    ),
                    start,
                    end,
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            );

            lastEnd = matcher.end();
        }

        // Copies whatever follows the last match; with no match this is the whole text.
        if (lastEnd < text.length()) {

            builder.append(
                    text.substring(lastEnd)
            );
        }

        return builder;
    }

    private NotificationCompat.Builder buildNotification(
            String channelId,
            String title,
            String body,
            PendingIntent intent
    ) {

        // Sound, vibration, lights and priority set on the builder govern only devices below
        // Android 8. From Android 8 the channel's settings govern them.
        Uri sound = RingtoneManager.getDefaultUri(
                RingtoneManager.TYPE_NOTIFICATION
        );

        CharSequence formattedTitle =
                formatWhatsAppText(title);

        CharSequence formattedBody =
                formatWhatsAppText(body);

        return new NotificationCompat.Builder(
                this,
                channelId
        )
                .setSmallIcon(
                        R.mipmap.ic_launcher
                )
                .setContentTitle(
                        formattedTitle
                )
                .setContentText(
                        formattedBody
                )
                .setStyle(
                        new NotificationCompat.BigTextStyle()
                                .bigText(
                                        formattedBody
                                )
                )
                .setPriority(
                        NotificationCompat.PRIORITY_HIGH
                )
                .setVisibility(
                        NotificationCompat.VISIBILITY_PUBLIC
                )
                .setSound(sound)
                .setVibrate(
                        new long[]{
                                0,
                                300,
                                200,
                                300
                        }
                )
                .setLights(
                        Color.GREEN,
                        1000,
                        1000
                )
                .setAutoCancel(
                        true
                )
                .setOnlyAlertOnce(
                        false
                )
                .setContentIntent(
                        intent
                );
    }

    private void createChannel(
            String channelId,
            String channelName,
            String description
    ) {
        // Notification channels exist only from API 26; older devices use the builder settings
        // instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;

        NotificationManager manager =
                (NotificationManager) getSystemService(
                        NOTIFICATION_SERVICE
                );

        if (manager == null) return;

        NotificationChannel existingChannel =
                manager.getNotificationChannel(channelId);

        // An existing channel is left untouched, because its sound and importance are fixed after
        // creation and may have been changed by the user.
        if (existingChannel != null) return;

        Uri sound =
                RingtoneManager.getDefaultUri(
                        RingtoneManager.TYPE_NOTIFICATION
                );

        AudioAttributes audioAttributes =
                new AudioAttributes.Builder()
                        .setUsage(
                                AudioAttributes.USAGE_NOTIFICATION
                        )
                        .setContentType(
                                AudioAttributes.CONTENT_TYPE_SONIFICATION
                        )
                        .build();

        NotificationChannel channel =
                new NotificationChannel(
                        channelId,
                        channelName,
                        NotificationManager.IMPORTANCE_HIGH
                );

        channel.setDescription(
                description
        );

        channel.setSound(
                sound,
                audioAttributes
        );

        channel.enableVibration(true);

        // The pattern waits 0 ms, then vibrates 300 ms, pauses 200 ms and vibrates 300 ms,
        // matching the builder's pattern.
        channel.setVibrationPattern(
                new long[]{
                        0,
                        300,
                        200,
                        300
                }
        );

        channel.enableLights(true);

        channel.setLightColor(
                Color.GREEN
        );

        channel.setShowBadge(true);

        manager.createNotificationChannel(channel);
    }

    private int incrementUnreadCount() {
        SharedPreferences pref = getSharedPreferences(PREF_NOTIF, MODE_PRIVATE);
        // A missing counter starts from 0, so the first push yields 1.
        int count = pref.getInt(PREF_UNREAD_COUNT, 0) + 1;
        pref.edit().putInt(PREF_UNREAD_COUNT, count).apply();
        return count;
    }

    private void sendBadgeUpdate(int count) {
        try {
            Intent intent = new Intent(DashboardActivity.ACTION_BADGE_UPDATE);
            // setPackage limits delivery to this app's receivers. The same value goes under both
            // "count" and "unread_count" so a receiver reading either key works.
            intent.setPackage(getPackageName());
            intent.putExtra("count", count);
            intent.putExtra("unread_count", count);
            sendBroadcast(intent);
        } catch (Exception e) {
            Log.e(TAG, "Gagal mengirim badge", e);
        }
    }

    private void sendNewNotificationBroadcast() {
        try {
            Intent intent = new Intent(NotifRepository.ACTION_NOTIF_CHANGED);
            intent.setPackage(getPackageName());
            sendBroadcast(intent);
        } catch (Exception e) {
            Log.e(TAG, "Gagal mengirim broadcast notifikasi", e);
        }
    }

    private void showNotificationSafe(NotificationCompat.Builder builder, int id) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // From Android 13, posting needs the POST_NOTIFICATIONS runtime permission;
                // without it the method logs and returns without showing anything.
                if (checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED) {
                    Log.e(TAG, "Izin POST_NOTIFICATIONS belum diberikan");
                    return;
                }
            }

            NotificationManagerCompat manager = NotificationManagerCompat.from(this);

            // Also returns when the user has switched off this app's notifications in settings.
            if (!manager.areNotificationsEnabled()) {
                Log.e(TAG, "Notifikasi aplikasi dinonaktifkan");
                return;
            }

            manager.notify(id, builder.build());

        } catch (Exception e) {
            Log.e(TAG, "Gagal menampilkan notifikasi", e);
        }
    }

    /**
     * Always returns a non-null trimmed string, so callers can compare and test emptiness without
     * null checks.
     */
    private String value(Map<String, String> data, String key) {
        if (data == null) return "";
        String v = data.get(key);
        return v != null ? v.trim() : "";
    }

    private boolean isEmpty(String value) {
        return value == null || value.trim().isEmpty();
    }

    private int createUniqueId(String value) {
        // The same text always gives the same id, which may be negative. The fallback keeps the
        // low 31 bits of the current millis, so it is never negative.
        if (!isEmpty(value)) return value.hashCode();
        return (int) (System.currentTimeMillis() & 0x7fffffff);
    }
}
