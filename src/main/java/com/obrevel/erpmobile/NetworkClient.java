package com.obrevel.erpmobile;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.Volley;

/**
 * VOLLEY RequestQueue TUNGGAL untuk seluruh aplikasi, dibuat secara lazy
 * dengan application context.
 *
 * Setiap queue aplikasi dibuat di sini. Bila properti sistem {@link #PROPERTI_SERVER} berisi base
 * URL (misalnya http://127.0.0.1:8080/), permintaan ke server perusahaan diarahkan ke sana;
 * alamat server opname yang diketik user tetap seperti apa adanya.
 */
public final class NetworkClient {

    public static final String PROPERTI_SERVER = "erp.server";

    private static final String[] HOST_PERUSAHAAN = {
            "https://erp.example/",
            "https://erp.store.example/",
            "https://erp.contohsoft.example/",
            "https://absensi.example/",
            "https://central.example/",
            "https://api.opname-toko.example/",
            "http://203.0.113.10:9024/"
    };

    private static volatile RequestQueue queue;

    private NetworkClient() { }

    /** double-check: bentrok minimal, dan semua caller tetap dapat objek yang SAMA. */
    public static RequestQueue queue(Context ctx) {
        // Read the volatile field once into a local so the fast path makes a single volatile read.
        RequestQueue q = queue;
        if (q == null) {
            synchronized (NetworkClient.class) {
                q = queue;
                if (q == null) {
                    // The application context keeps the process-wide queue from holding on to an
                    // Activity.
                    q = newQueue(ctx);
                    queue = q;
                }
            }
        }
        return q;
    }

    /** Queue baru milik satu layar, dengan pengalihan host yang sama. */
    public static RequestQueue newQueue(Context ctx) {
        return Volley.newRequestQueue(ctx.getApplicationContext(), new HurlStack(NetworkClient::arahkan));
    }

    static String arahkan(String url) {
        String base = System.getProperty(PROPERTI_SERVER, "").trim();
        if (base.isEmpty()) {
            return url;
        }
        if (!base.endsWith("/")) {
            base += "/";
        }
        for (String host : HOST_PERUSAHAAN) {
            if (url.startsWith(host)) {
                return base + url.substring(host.length());
            }
        }
        return url;
    }
}
