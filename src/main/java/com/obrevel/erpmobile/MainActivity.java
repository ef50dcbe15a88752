/*
 * Shows this device's notifications for the stored token. onStart registers a non-exported
 * receiver and draws the cached list, and onStop unregisters it. onCreate also starts a server
 * refresh and a backfill that redraw through tampilkan. Every redraw rebuilds all rows, styled by
 * read state; tapping an unread row marks it read. A notif_id extra in the launching intent, seen
 * in onCreate or onNewIntent, is marked read the same way, which lowers the local unread count by
 * one and reloads the cache.
 */
package com.obrevel.erpmobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * Daftar notifikasi perangkat ini: tampil dulu dari cache, lalu disegarkan dan dilengkapi dari
 * server. Notifikasi yang diketuk, atau yang membuka layar ini dari push, ditandai sudah dibaca.
 */
public class MainActivity extends AppCompatActivity {

    private LinearLayout listContainer;
    private TextView txtDataKosong;

    /**
     * Read once in onCreate and passed to every NotifRepository call on this screen.
     */
    private String token = "";

    /**
     * Every change broadcast just reloads the cache; the intent's contents are not read.
     */
    private final BroadcastReceiver notifReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            muatCache();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        HeaderHelper.applyGreen(this);

        listContainer = findViewById(R.id.listContainer);
        txtDataKosong = findViewById(R.id.txtDataKosong);
        findViewById(R.id.btnHeaderBack).setOnClickListener(v -> finish());

        token = new SessionManager(this).getToken().trim();

        // Cache tampil lewat onStart; sesudah itu disegarkan dan dilengkapi dari server.
        NotifRepository.refresh(this, token, new NotifRepository.RefreshCallback() {
            @Override
            public void onResult(List<JSONObject> items, boolean changed) {
                // The list is redrawn only when the refresh reports a change; otherwise the cached
                // list drawn in onStart stays.
                if (changed) tampilkan(items);
            }

            @Override
            public void onError() {
                // Daftar dari cache tetap tampil.
            }
        });
        NotifRepository.backfillIfNeeded(this, token, this::tampilkan);

        tandaiDariPush(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so later getIntent calls return the latest push instead of the one
        // that first opened the screen.
        setIntent(intent);
        // Push diketuk saat daftar sudah terbuka (singleTop).
        tandaiDariPush(intent);
    }

    private void tandaiDariPush(Intent intent) {
        String notifId = intent.getStringExtra("notif_id");
        // A missing or blank id is ignored; the id is trimmed before marking.
        if (notifId != null && !notifId.trim().isEmpty()) {
            tandaiDibaca(notifId.trim());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Listens only between onStart and onStop, so a hidden screen does not redraw. Not
        // exported, so other apps cannot deliver this action to it.
        ContextCompat.registerReceiver(this, notifReceiver,
                new IntentFilter(NotifRepository.ACTION_NOTIF_CHANGED),
                ContextCompat.RECEIVER_NOT_EXPORTED);
        // The cache loads after registration, so a change that lands during this load still
        // triggers another reload.
        muatCache();
    }

    @Override
    protected void onStop() {
        unregisterReceiver(notifReceiver);
        super.onStop();
    }

    private void muatCache() {
        NotifRepository.loadCached(this, token, this::tampilkan);
    }

    private void tampilkan(List<JSONObject> items) {
        // Repository callbacks can arrive after the activity has finished; this guard keeps them
        // from touching its views.
        if (isFinishing() || isDestroyed()) return;

        // All old rows are removed before rebuilding; an empty list shows the placeholder instead.
        listContainer.removeAllViews();
        txtDataKosong.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
        for (JSONObject item : items) {
            listContainer.addView(buatBaris(item));
        }
    }

    private View buatBaris(JSONObject item) {
        boolean dibaca = NotifRepository.isRead(item);

        LinearLayout baris = new LinearLayout(this);
        baris.setOrientation(LinearLayout.VERTICAL);
        // Unread rows get a light green background and a bold title; read rows are white and
        // plain.
        baris.setBackgroundColor(Color.parseColor(dibaca ? "#FFFFFF" : "#E8F5E9"));
        // 14 dp in pixels: at density 2.0 this gives 28 px of padding and a 14 px bottom margin.
        int pad = (int) (14 * getResources().getDisplayMetrics().density);
        baris.setPadding(pad, pad, pad, pad);

        TextView judul = new TextView(this);
        judul.setText(item.optString("title", ""));
        judul.setTextSize(15f);
        judul.setTextColor(Color.parseColor("#0F172A"));
        judul.setTypeface(null, dibaca ? Typeface.NORMAL : Typeface.BOLD);
        baris.addView(judul);

        TextView pesan = new TextView(this);
        pesan.setText(item.optString("message", ""));
        pesan.setTextColor(Color.parseColor("#334155"));
        baris.addView(pesan);

        long waktu = NotifRepository.timestamp(item);
        TextView info = new TextView(this);
        // Info line: source app, the date or "-" when the timestamp is 0 or less, then the read
        // state.
        info.setText(item.optString("app", "") + "  •  "
                + (waktu > 0 ? DateFormat.format("dd/MM/yyyy HH:mm", new Date(waktu)) : "-")
                + "  •  " + (dibaca ? "Dibaca" : "Belum dibaca"));
        info.setTextSize(12f);
        info.setTextColor(Color.parseColor("#64748B"));
        baris.addView(info);

        String key = NotifRepository.key(item);
        baris.setOnClickListener(v -> {
            // Tapping an item that is already read does nothing.
            if (!NotifRepository.isRead(item)) tandaiDibaca(key);
        });

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.bottomMargin = pad / 2;
        baris.setLayoutParams(params);
        return baris;
    }

    private void tandaiDibaca(String notifId) {
        NotifRepository.markRead(this, token, Collections.singletonList(notifId));
        // The local unread count is lowered by one without waiting for the server; for example, 3
        // becomes 2.
        NotifRepository.saveUnreadCount(this, NotifRepository.getLocalUnreadCount(this) - 1);
        // Reloading from the cache shows the row in its new read state.
        muatCache();
    }
}
