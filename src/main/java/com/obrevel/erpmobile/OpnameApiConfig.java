/*
 * Builds opname endpoint URLs from the server settings in the SERVER_OPNAME preferences, the same
 * file OpnameSession.saveServer writes, plus a few fixed URLs on the central server. Each local
 * endpoint is getBaseUrl plus a fixed suffix, and the preferences are read again on every call, so
 * a changed server applies to the next request. With no IP stored the base is empty, so only the
 * bare suffix remains.
 */
package com.obrevel.erpmobile;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class OpnameApiConfig {

    private static final String PREF_NAME = "SERVER_OPNAME";
    private static final String API_BCONNECT = "https://central.example/";

    /**
     * Base URL aktif CI3.
     * Contoh:
     * http://192.168.xx.xx/opname-beta/ci3/
     * http://192.168.xx.xx/opname/
     */
    public static String getBaseUrl(Context context) {
        SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

        // The keys ip, path and name match those written by OpnameSession.saveServer.
        String ip = pref.getString("ip", "").trim();
        String path = pref.getString("path", "").trim();
        String name = pref.getString("name", "").trim();

        if (ip.isEmpty()) {
            return "";
        }

        if (!ip.startsWith("http://") && !ip.startsWith("https://")) {
            ip = "http://" + ip;
        }

        String base = join(ip, path, name);

        return ensureSlash(base);
    }

    private static String join(String... parts) {
        StringBuilder sb = new StringBuilder();

        for (String part : parts) {
            if (part == null) {
                continue;
            }

            part = part.trim();

            if (part.isEmpty()) {
                continue;
            }

            while (part.startsWith("/")) {
                part = part.substring(1);
            }

            while (part.endsWith("/")) {
                part = part.substring(0, part.length() - 1);
            }

            if (sb.length() > 0) {
                sb.append("/");
            }

            sb.append(part);
        }

        return sb.toString();
    }

    private static String ensureSlash(String url) {
        if (url == null || url.isEmpty()) {
            return "";
        }

        if (!url.endsWith("/")) {
            url += "/";
        }

        return url;
    }

    /**
     * URLEncoder applies form encoding, so a space becomes + and / becomes %2F, which keeps such
     * characters inside a single path segment.
     */
    private static String enc(String value) {
        if (value == null) {
            value = "";
        }

        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    /**
     * Login CI3 opname:
     * POST {baseUrl}opname/do_login
     */
    public static String LOGIN(Context context) {
        return getBaseUrl(context) + "opname/do_login";
    }

    /**
     * {baseUrl}opname/check_opname
     */
    public static String CHECK_OPNAME(Context context) {
        return getBaseUrl(context) + "opname/check_opname";
    }

    /**
     * {baseUrl}getdata/product/{brId}/{jenis}/{barcode}
     */
    public static String PRODUCT(Context context, int brId, String jenis, String barcode) {
        // brId is an int and goes in as is, while jenis and barcode are encoded; brId 3, jenis A
        // and barcode 12 34 give {base}getdata/product/3/A/12+34.
        return getBaseUrl(context)
                + "getdata/product/"
                + brId
                + "/" + enc(jenis)
                + "/" + enc(barcode);
    }

    /**
     * {baseUrl}getdata/getRacks/{brId}/{jenis}
     */
    public static String RACKS(Context context, int brId, String jenis) {
        return getBaseUrl(context)
                + "getdata/getRacks/"
                + brId
                + "/" + enc(jenis);
    }

    /**
     * {baseUrl}opname/do_save
     */
    public static String SAVE(Context context) {
        return getBaseUrl(context) + "opname/do_save";
    }

    /**
     * {baseUrl}opname/do_finish
     */
    public static String FINISH(Context context) {
        return getBaseUrl(context) + "opname/do_finish";
    }

    /**
     * API yang tetap ke server pusat, bukan server opname lokal.
     */
    public static String USER_POS() {
        return API_BCONNECT + "user_pos";
    }

    public static String DEVICE_ANDROID() {
        return API_BCONNECT + "api/device_android";
    }

    public static String NOTIF_STORE() {
        return API_BCONNECT + "api/notif/store";
    }
}
