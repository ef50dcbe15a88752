package com.obrevel.erpmobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AtomicFile;
import android.util.JsonReader;
import android.util.JsonToken;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NotifRepository {

    private static final String TAG = "NotifRepository";

    public static final String REQUEST_TAG = "NOTIF_REPO";

    public static final String ACTION_NOTIF_CHANGED = "com.obrevel.erpmobile.NEW_NOTIFICATION";

    public static final String FIELD_TS = "_ts";

    public interface ListCallback {
        void onResult(List<JSONObject> items);
    }

    public interface RefreshCallback {
        void onResult(List<JSONObject> items, boolean changed);

        void onError();
    }

    private static final String CACHE_FILE = "notif_cache_v1.json";
    private static final String PREF_NOTIF = "NOTIF_DATA";
    private static final String KEY_CACHE_TOKEN = "cache_token";
    private static final String KEY_LAST_REFRESH = "last_refresh_ms";
    private static final String KEY_BACKFILL_TOKEN = "backfill_token";
    private static final String KEY_UNREAD_COUNT = "unread_count";

    private static final String FIELD_LOCAL = "_local";

    private static final int MAX_ITEMS = 1500;
    private static final long LOCAL_ITEM_MAX_AGE_MS = 3L * 24L * 60L * 60L * 1000L;

    private static final int TIMEOUT_MS = 10000;
    private static final int BACKFILL_TIMEOUT_MS = 60000;

    /**
     * All reads and writes of items and itemsToken run on this single thread, which is why those
     * fields have no locking. Work that touches the map must be posted here, never run on the
     * caller's thread.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * Keyed by key(item) and belongs to itemsToken. It stays null until the first ensureLoaded
     * call.
     */
    private static LinkedHashMap<String, JSONObject> items;
    private static String itemsToken;

    private static volatile boolean backfillBerjalan = false;

    private NotifRepository() {
    }

    public static void loadCached(Context context, String token, ListCallback callback) {
        Context app = context.getApplicationContext();
        String tk = safe(token);
        IO.execute(() -> {
            ensureLoaded(app, tk);
            List<JSONObject> snapshot = snapshot();
            MAIN.post(() -> callback.onResult(snapshot));
        });
    }

    public static void refresh(Context context, String token, RefreshCallback callback) {
        Context app = context.getApplicationContext();
        String tk = safe(token);
        if (tk.isEmpty()) {
            if (callback != null) callback.onError();
            return;
        }

        String url;
        try {
            url = "https://erp.example/api/view_notif?token=" + URLEncoder.encode(tk, "UTF-8");
        } catch (Exception e) {
            if (callback != null) callback.onError();
            return;
        }

        StringRequest request = new StringRequest(
                Request.Method.GET,
                url,
                body -> IO.execute(() -> {
                    // Volley delivers the body on the main thread, so parsing and merging are
                    // moved onto IO.
                    List<JSONObject> fetched = parseList(body);
                    ensureLoaded(app, tk);
                    boolean changed = merge(fetched);
                    if (changed) {
                        save(app, tk);
                    }
                    // Recorded after every successful response, even when nothing changed or the
                    // body gave no items.
                    prefs(app).edit()
                            .putLong(KEY_LAST_REFRESH, System.currentTimeMillis())
                            .apply();

                    List<JSONObject> snapshot = snapshot();
                    if (callback != null) {
                        MAIN.post(() -> callback.onResult(snapshot, changed));
                    }
                }),
                error -> {
                    Log.w(TAG, "Refresh notifikasi gagal: " + error);
                    if (callback != null) {
                        callback.onError();
                    }
                }
        );
        request.setShouldCache(false);
        request.setTag(REQUEST_TAG);
        request.setRetryPolicy(new DefaultRetryPolicy(
                TIMEOUT_MS,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        NetworkClient.queue(app).add(request);
    }

    public static boolean isFresh(Context context, long maxAgeMs) {
        long last = prefs(context).getLong(KEY_LAST_REFRESH, 0L);
        // A stored value of 0 means never refreshed.
        return last > 0L && (System.currentTimeMillis() - last) < maxAgeMs;
    }

    public static void addFromPush(Context context, String notifId, String app,
                                   String title, String message) {
        Context appCtx = context.getApplicationContext();
        String tk = safe(new SessionManager(appCtx).getToken());
        String id = safe(notifId);
        if (tk.isEmpty() || id.isEmpty()) {
            return;
        }
        try {
            // Waits briefly so the item is stored before the caller continues.
            IO.submit(() -> {
                ensureLoaded(appCtx, tk);
                // A push with an id that is already present, from the server or an earlier push,
                // is ignored.
                if (items.containsKey(id)) {
                    return;
                }
                try {
                    long now = System.currentTimeMillis();
                    JSONObject item = new JSONObject();
                    item.put("notif_id", id);
                    item.put("app", TextUtils.isEmpty(safe(app)) ? "B-Connect" : safe(app));
                    item.put("title", safe(title));
                    item.put("message", safe(message));
                    item.put("token", tk);
                    item.put("is_read", 0);
                    item.put(FIELD_TS, now);
                    item.put(FIELD_LOCAL, true);
                    items.put(id, item);
                    save(appCtx, tk);
                } catch (Exception e) {
                    Log.e(TAG, "Gagal menyimpan notif dari FCM", e);
                }
            }).get(2, TimeUnit.SECONDS);
        } catch (Exception e) {
            Log.w(TAG, "Simpan notif FCM melewati batas waktu", e);
        }
    }

    public static void markRead(Context context, String token, List<String> notifIds) {
        if (notifIds == null || notifIds.isEmpty()) {
            return;
        }
        Context app = context.getApplicationContext();
        String tk = safe(token);
        // Copied so the caller may change its list after this returns.
        List<String> ids = new ArrayList<>(notifIds);
        IO.execute(() -> {
            ensureLoaded(app, tk);
            boolean changed = false;
            for (String id : ids) {
                JSONObject item = items.get(id);
                if (item == null) continue;
                changed = true;
                if (!isRead(item)) {
                    try {
                        // The item is copied rather than edited in place because lists from
                        // snapshot() hold these same objects and may be in use on the main thread.
                        JSONObject copy = new JSONObject(item.toString());
                        copy.put("is_read", 1);
                        items.put(id, copy);
                        changed = true;
                    } catch (Exception e) {
                        Log.e(TAG, "Gagal menandai notif dibaca", e);
                    }
                }
            }
            if (changed) {
                save(app, tk);
            }
        });

        // Server updates are sent for every id, including ones not in the local cache, and do not
        // wait for the local write. Failures are only logged.
        for (String id : ids) {
            kirimStatusDibaca(app, id);
        }
    }

    private static void kirimStatusDibaca(Context app, String notifId) {
        try {
            JSONObject body = new JSONObject();
            body.put("notif_id", notifId);
            body.put("is_read", 1);
            JsonObjectRequest request = new JsonObjectRequest(
                    Request.Method.POST,
                    "https://erp.example/api/notif/update",
                    body,
                    response -> {
                    },
                    error -> Log.w(TAG, "Update status baca gagal: " + error));
            request.setShouldCache(false);
            request.setRetryPolicy(new DefaultRetryPolicy(
                    TIMEOUT_MS,
                    DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                    DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
            NetworkClient.queue(app).add(request);
        } catch (Exception e) {
            Log.e(TAG, "Gagal membuat request status baca", e);
        }
    }

    public interface CountCallback {
        void onResult(int total);
    }

    public static void refreshUnreadCount(Context context, String token, String requestTag,
                                          CountCallback callback) {
        Context app = context.getApplicationContext();
        String tk = safe(token);
        // Unlike refresh, the callback is never called on an empty token, an encoding failure, a
        // network error or an unsuccessful response.
        if (tk.isEmpty()) {
            return;
        }
        String url;
        try {
            url = "https://erp.example/api/notifikasi/unread-count?token=" + URLEncoder.encode(tk, "UTF-8");
        } catch (Exception e) {
            return;
        }
        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.GET,
                url,
                null,
                response -> {
                    if (!response.optBoolean("success", false) || !response.has("total")) {
                        return;
                    }
                    // Negative totals are stored and reported as 0.
                    int total = Math.max(0, response.optInt("total", 0));
                    saveUnreadCount(app, total);
                    if (callback != null) {
                        callback.onResult(total);
                    }
                },
                error -> Log.w(TAG, "Unread count gagal: " + error));
        request.setShouldCache(false);
        request.setTag(requestTag);
        request.setRetryPolicy(new DefaultRetryPolicy(
                TIMEOUT_MS,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        NetworkClient.queue(app).add(request);
    }

    public static int getLocalUnreadCount(Context context) {
        return prefs(context).getInt(KEY_UNREAD_COUNT, 0);
    }

    public static void saveUnreadCount(Context context, int total) {
        prefs(context).edit()
                .putInt(KEY_UNREAD_COUNT, Math.max(0, total))
                .apply();
    }

    public static void backfillIfNeeded(Context context, String token, ListCallback callback) {
        Context app = context.getApplicationContext();
        String tk = safe(token);
        // Runs at most once per token: KEY_BACKFILL_TOKEN is set after a successful response even
        // if nothing was merged.
        if (tk.isEmpty() || backfillBerjalan) {
            return;
        }
        String done = prefs(app).getString(KEY_BACKFILL_TOKEN, "");
        if (tk.equals(done)) {
            return;
        }
        // Skipped on metered networks, and also when the network state cannot be read.
        if (isJaringanBerbayar(app)) {
            return;
        }
        String url;
        try {
            url = "https://erp.example/api/view_notif?token=" + URLEncoder.encode(tk, "UTF-8");
        } catch (Exception e) {
            return;
        }
        backfillBerjalan = true;
        TokenFilterRequest request = new TokenFilterRequest(
                url,
                tk,
                result -> IO.execute(() -> {
                    ensureLoaded(app, tk);
                    boolean changed = merge(result);
                    if (changed) {
                        save(app, tk);
                    }
                    prefs(app).edit().putString(KEY_BACKFILL_TOKEN, tk).apply();
                    // The flag is cleared only after the merge on IO, or in the error listener, so
                    // a second backfill cannot start while results are still being merged.
                    backfillBerjalan = false;
                    List<JSONObject> snapshot = snapshot();
                    // The callback is called only when the merge changed something.
                    if (changed && callback != null) {
                        MAIN.post(() -> callback.onResult(snapshot));
                    }
                }),
                error -> {
                    backfillBerjalan = false;
                    Log.w(TAG, "Backfill notifikasi gagal: " + error);
                }
        );
        request.setShouldCache(false);
        request.setTag(REQUEST_TAG);
        // A single attempt with a long timeout, since the full list is downloaded.
        request.setRetryPolicy(new DefaultRetryPolicy(
                BACKFILL_TIMEOUT_MS,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        NetworkClient.queue(app).add(request);
    }

    private static boolean isJaringanBerbayar(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            // An unavailable service is treated as metered.
            return cm == null || cm.isActiveNetworkMetered();
        } catch (Exception e) {
            return true;
        }
    }

    public static long timestamp(JSONObject item) {
        return item != null ? item.optLong(FIELD_TS, 0L) : 0L;
    }

    /**
     * A missing item counts as read. A missing or non-numeric is_read counts as unread, for
     * example "yes" gives false and "1" gives true.
     */
    public static boolean isRead(JSONObject item) {
        if (item == null) return true;
        Object val = item.opt("is_read");
        if (val instanceof Number) {
            return ((Number) val).intValue() != 0;
        }
        try {
            return Integer.parseInt(String.valueOf(val).trim()) != 0;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * notif_id wins. The "id:" prefix keeps a fallback id from colliding with a notif_id of the
     * same text. Items with neither key are skipped by every caller.
     */
    public static String key(JSONObject item) {
        if (item == null) return "";
        String notifId = safe(item.optString("notif_id", ""));
        if (!notifId.isEmpty()) return notifId;
        String id = safe(item.optString("id", ""));
        return id.isEmpty() ? "" : ("id:" + id);
    }

    private static void ensureLoaded(Context app, String token) {
        if (items != null && token.equals(itemsToken)) {
            return;
        }
        items = new LinkedHashMap<>();
        itemsToken = token;

        SharedPreferences prefs = prefs(app);
        // The single cache file is only trusted when it was last saved for this same token. A
        // different or empty token starts from an empty map.
        if (token.isEmpty() || !token.equals(prefs.getString(KEY_CACHE_TOKEN, ""))) {
            return;
        }
        try {
            AtomicFile file = new AtomicFile(new File(app.getFilesDir(), CACHE_FILE));
            byte[] data = file.readFully();
            String text = new String(data, StandardCharsets.UTF_8);
            JSONArray array = new JSONArray(text);
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i);
                String k = key(item);
                if (!k.isEmpty()) {
                    items.put(k, item);
                }
            }
        } catch (FileNotFoundException e) {
            // No cache written yet.
        } catch (Exception e) {
            // A partly read corrupt file is discarded entirely. The next save overwrites it.
            Log.e(TAG, "Cache notifikasi rusak, dibuat ulang", e);
            items.clear();
        }
    }

    /**
     * Newest first. The sort is stable, so equal timestamps keep map order. The list is new, but
     * the objects in it are shared with the map.
     */
    private static List<JSONObject> snapshot() {
        List<JSONObject> list = new ArrayList<>(items.values());
        Collections.sort(list, (a, b) -> Long.compare(timestamp(b), timestamp(a)));
        return list;
    }

    private static boolean merge(List<JSONObject> fetched) {
        boolean changed = false;
        TimestampParser parser = new TimestampParser();

        for (JSONObject item : fetched) {
            String k = key(item);
            if (k.isEmpty()) continue;
            try {
                // The fetched object is changed in place: it gets a computed FIELD_TS and may get
                // is_read forced to 1 below.
                item.put(FIELD_TS, parser.timestamp(item));
                JSONObject old = items.get(k);
                if (old != null) {
                    // A notification read locally stays read.
                    if (isRead(old) && !isRead(item)) {
                        item.put("is_read", 1);
                    }
                    // A locally added push item (FIELD_LOCAL) is never counted as unchanged, so
                    // the server copy with the same notif_id always replaces it and the local flag
                    // is dropped. Otherwise the old object is kept when read state, updated_at and
                    // message all match.
                    boolean sama = !old.optBoolean(FIELD_LOCAL, false)
                            && isRead(old) == isRead(item)
                            && safe(old.optString("updated_at", ""))
                                    .equals(safe(item.optString("updated_at", "")))
                            && safe(old.optString("message", ""))
                                    .equals(safe(item.optString("message", "")));
                    if (sama) {
                        continue;
                    }
                }
                items.put(k, item);
                changed = true;
            } catch (Exception e) {
                Log.e(TAG, "Gagal menggabungkan notifikasi", e);
            }
        }

        long now = System.currentTimeMillis();
        Iterator<JSONObject> iterator = items.values().iterator();
        while (iterator.hasNext()) {
            JSONObject item = iterator.next();
            // Only push-added items expire, after more than 3 days (259,200,000 ms) by their
            // FIELD_TS. Server items are only removed by the size cap.
            if (item.optBoolean(FIELD_LOCAL, false)
                    && (now - timestamp(item)) > LOCAL_ITEM_MAX_AGE_MS) {
                iterator.remove();
                changed = true;
            }
        }

        // Keeps the newest MAX_ITEMS by FIELD_TS, so items whose timestamp could not be parsed (0)
        // are dropped first. The rebuilt map is in newest-first insertion order.
        if (items.size() > MAX_ITEMS) {
            List<JSONObject> sorted = snapshot();
            items.clear();
            for (int i = 0; i < MAX_ITEMS; i++) {
                JSONObject item = sorted.get(i);
                items.put(key(item), item);
            }
            changed = true;
        }
        return changed;
    }

    private static void save(Context app, String token) {
        try {
            JSONArray array = new JSONArray();
            for (JSONObject item : items.values()) {
                array.put(item);
            }
            AtomicFile file = new AtomicFile(new File(app.getFilesDir(), CACHE_FILE));
            FileOutputStream out = null;
            try {
                out = file.startWrite();
                out.write(array.toString().getBytes(StandardCharsets.UTF_8));
                file.finishWrite(out);
            } catch (Exception e) {
                if (out != null) {
                    file.failWrite(out);
                }
                throw e;
            }
            // The token is recorded only after the file write finished. A failed write throws past
            // this, and AtomicFile keeps the previous file.
            prefs(app).edit().putString(KEY_CACHE_TOKEN, token).apply();
        } catch (Exception e) {
            Log.e(TAG, "Gagal menyimpan cache notifikasi", e);
        }
    }

    /**
     * Accepts a bare array or an object with a "data" array. Anything else gives an empty list,
     * which merge treats as "nothing fetched" while still pruning expired local items.
     */
    private static List<JSONObject> parseList(String body) {
        List<JSONObject> list = new ArrayList<>();
        if (body == null || body.trim().isEmpty()) {
            return list;
        }
        try {
            String text = body.trim();
            JSONArray data;
            if (text.startsWith("[")) {
                data = new JSONArray(text);
            } else {
                data = new JSONObject(text).optJSONArray("data");
            }
            if (data == null) return list;
            for (int i = 0; i < data.length(); i++) {
                JSONObject item = data.optJSONObject(i);
                if (item != null) {
                    list.add(item);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Respons notifikasi tidak valid", e);
        }
        return list;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext()
                .getSharedPreferences(PREF_NOTIF, Context.MODE_PRIVATE);
    }

    private static String safe(String value) {
        return value == null ? "" : value.trim();
    }

    /**
     * Parses on Volley's worker thread with a streaming reader and keeps only objects whose
     * "token" field equals the requested token.
     */
    private static final class TokenFilterRequest extends Request<List<JSONObject>> {

        private final String token;
        private final Response.Listener<List<JSONObject>> listener;

        TokenFilterRequest(String url, String token,
                           Response.Listener<List<JSONObject>> listener,
                           Response.ErrorListener errorListener) {
            super(Request.Method.GET, url, errorListener);
            this.token = token;
            this.listener = listener;
        }

        @Override
        protected Response<List<JSONObject>> parseNetworkResponse(NetworkResponse response) {
            List<JSONObject> kept = new ArrayList<>();
            try {
                String charset = HttpHeaderParser.parseCharset(response.headers, "UTF-8");
                JsonReader reader = new JsonReader(new InputStreamReader(
                        new ByteArrayInputStream(response.data), Charset.forName(charset)));
                try {
                    if (reader.peek() == JsonToken.BEGIN_ARRAY) {
                        bacaDaftar(reader, kept);
                    } else {
                        reader.beginObject();
                        while (reader.hasNext()) {
                            String name = reader.nextName();
                            // A "data" field that is not an array is skipped, which yields an
                            // empty successful result.
                            if ("data".equals(name)
                                    && reader.peek() == JsonToken.BEGIN_ARRAY) {
                                bacaDaftar(reader, kept);
                            } else {
                                reader.skipValue();
                            }
                        }
                        reader.endObject();
                    }
                } finally {
                    reader.close();
                }
                // No cache entry is returned, matching setShouldCache(false) on the request.
                return Response.success(kept, null);
            } catch (Exception e) {
                return Response.error(new ParseError(e));
            }
        }

        private void bacaDaftar(JsonReader reader, List<JSONObject> kept) throws Exception {
            reader.beginArray();
            while (reader.hasNext()) {
                // Non-object array entries are skipped instead of failing the whole response.
                if (reader.peek() != JsonToken.BEGIN_OBJECT) {
                    reader.skipValue();
                    continue;
                }
                JSONObject item = bacaObject(reader);
                if (token.equals(safe(item.optString("token", "")))) {
                    kept.add(item);
                }
            }
            reader.endArray();
        }

        private JSONObject bacaObject(JsonReader reader) throws Exception {
            JSONObject object = new JSONObject();
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                object.put(name, bacaNilai(reader));
            }
            reader.endObject();
            return object;
        }

        private Object bacaNilai(JsonReader reader) throws Exception {
            switch (reader.peek()) {
                case BEGIN_OBJECT:
                    return bacaObject(reader);
                case BEGIN_ARRAY:
                    JSONArray array = new JSONArray();
                    reader.beginArray();
                    while (reader.hasNext()) {
                        array.put(bacaNilai(reader));
                    }
                    reader.endArray();
                    return array;
                case NUMBER:
                    // Numbers are read as text and then parsed: "1.5" or "1e3" become Double, "42"
                    // becomes Long. Values outside the long range stay as strings.
                    String number = reader.nextString();
                    try {
                        if (number.contains(".") || number.contains("e") || number.contains("E")) {
                            return Double.parseDouble(number);
                        }
                        return Long.parseLong(number);
                    } catch (NumberFormatException e) {
                        return number;
                    }
                case BOOLEAN:
                    return reader.nextBoolean();
                case NULL:
                    reader.nextNull();
                    return JSONObject.NULL;
                default:
                    return reader.nextString();
            }
        }

        @Override
        protected void deliverResponse(List<JSONObject> response) {
            listener.onResponse(response);
        }
    }

    private static final class TimestampParser {

        private static final String[] PATTERNS = new String[]{
                "yyyy-MM-dd HH:mm:ss",
                "yyyy-MM-dd HH:mm",
                "yyyy-MM-dd'T'HH:mm:ss.SSSSSSXXX",
                "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
                "yyyy-MM-dd'T'HH:mm:ssXXX",
                "yyyy-MM-dd'T'HH:mm:ss.SSSSSS'Z'",
                "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
                "yyyy-MM-dd'T'HH:mm:ss'Z'",
                "dd-MM-yyyy HH:mm:ss"
        };

        private static final String[] FIELDS = new String[]{
                "created_at", "updated_at", "tanggal", "date", "time"
        };

        private final SimpleDateFormat[] formats = new SimpleDateFormat[PATTERNS.length];

        long timestamp(JSONObject item) {
            // A numeric "timestamp" field wins over the date strings. For example 1,700,000,000 is
            // taken as seconds and becomes 1,700,000,000,000 ms.
            long numeric = item.optLong("timestamp", 0L);
            if (numeric > 0L) {
                // Values below this are in seconds.
                return numeric < 100000000000L ? numeric * 1000L : numeric;
            }
            // Date fields are tried in this order, and the first one that parses wins. With none,
            // the result is 0 and the item sorts last.
            for (String field : FIELDS) {
                long parsed = parse(item.optString(field, ""));
                if (parsed > 0L) {
                    return parsed;
                }
            }
            return 0L;
        }

        private long parse(String value) {
            if (TextUtils.isEmpty(value)) return 0L;
            // Digits past the milliseconds (microseconds) are dropped, so SSSSSS does not read
            // them as milliseconds.
            value = value.replaceFirst("(\\.\\d{3})\\d+", "$1");
            // DateFormat.parse may stop before the end of the text, so longer patterns are listed
            // before their shorter prefixes. Otherwise "yyyy-MM-dd HH:mm" would accept a value
            // with seconds and drop them.
            for (int i = 0; i < PATTERNS.length; i++) {
                try {
                    // Formats are created lazily and kept per parser instance. merge makes a new
                    // parser for each call because SimpleDateFormat keeps mutable state.
                    if (formats[i] == null) {
                        formats[i] = new SimpleDateFormat(PATTERNS[i], Locale.getDefault());
                    }
                    Date date = formats[i].parse(value);
                    if (date != null) {
                        return date.getTime();
                    }
                } catch (Exception ignored) {
                    // Try the next pattern.
                }
            }
            return 0L;
        }
    }
}
