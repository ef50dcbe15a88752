package com.obrevel.erpmobile;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * VOLLEY RequestQueue TUNGGAL untuk seluruh aplikasi, dibuat secara lazy
 * dengan application context.
 */
public final class NetworkClient {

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
                    q = Volley.newRequestQueue(ctx.getApplicationContext());
                    queue = q;
                }
            }
        }
        return q;
    }
}
