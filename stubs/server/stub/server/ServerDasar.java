/*
 * Shared plumbing of the server stand-ins in stubs/ (ServerPerusahaan, ServerOpname): a small
 * HTTP server on this machine, JSON and form bodies in, JSON out.
 */
package stub.server;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executors;

public abstract class ServerDasar {

    protected static final Gson GSON = new Gson();

    private final HttpServer http;

    /** Balasan satu permintaan: kode HTTP dan badan JSON. */
    protected static final class Jawab {
        final int kode;
        final JsonElement isi;

        Jawab(int kode, JsonElement isi) {
            this.kode = kode;
            this.isi = isi;
        }
    }

    protected ServerDasar(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.setExecutor(Executors.newFixedThreadPool(4));
        http.createContext("/", this::tangani);
        http.start();
    }

    /** Menjawab satu permintaan; null berarti 404. */
    protected abstract Jawab layani(String metode, String path, Map<String, String> query,
                                    JsonObject body) throws Exception;

    public int port() {
        return http.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public void berhenti() {
        http.stop(0);
        ((java.util.concurrent.ExecutorService) http.getExecutor()).shutdownNow();
    }

    private void tangani(HttpExchange ex) throws IOException {
        Jawab jawab;
        try {
            String teks = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String tipe = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            JsonObject body = new JsonObject();
            if (tipe.contains("json") && !teks.isBlank()) {
                body = JsonParser.parseString(teks).getAsJsonObject();
            } else if (!teks.isBlank()) {
                parseForm(teks).forEach(body::addProperty);
            }
            synchronized (this) {
                jawab = layani(ex.getRequestMethod(), ex.getRequestURI().getPath(),
                        parseForm(ex.getRequestURI().getRawQuery()), body);
            }
            if (jawab == null) {
                jawab = gagal(404, "Endpoint tidak ditemukan");
            }
        } catch (Exception e) {
            jawab = gagal(500, "Kesalahan server: " + e);
        }
        byte[] data = GSON.toJson(jawab.isi).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(jawab.kode, data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }

    private static Map<String, String> parseForm(String teks) {
        Map<String, String> hasil = new HashMap<>();
        if (teks == null || teks.isEmpty()) {
            return hasil;
        }
        for (String pasangan : teks.split("&")) {
            int sama = pasangan.indexOf('=');
            String kunci = sama < 0 ? pasangan : pasangan.substring(0, sama);
            String nilai = sama < 0 ? "" : pasangan.substring(sama + 1);
            hasil.put(URLDecoder.decode(kunci, StandardCharsets.UTF_8),
                    URLDecoder.decode(nilai, StandardCharsets.UTF_8));
        }
        return hasil;
    }

    protected static <T> T bacaSeed(Path file, Class<T> tipe) throws IOException {
        try (Reader reader = new InputStreamReader(Files.newInputStream(file), StandardCharsets.UTF_8)) {
            return GSON.fromJson(reader, tipe);
        }
    }

    protected static Jawab ok(Object isi) {
        return new Jawab(200, GSON.toJsonTree(isi));
    }

    protected static Jawab gagal(int kode, String pesan) {
        JsonObject isi = new JsonObject();
        isi.addProperty("success", false);
        isi.addProperty("status", false);
        isi.addProperty("message", pesan);
        return new Jawab(kode, isi);
    }

    protected static String teks(JsonObject body, String kunci) {
        JsonElement nilai = body.get(kunci);
        return nilai == null || nilai.isJsonNull() ? "" : nilai.getAsString().trim();
    }

    protected static double angka(JsonObject body, String kunci) {
        String nilai = teks(body, kunci);
        return nilai.isEmpty() ? 0 : Double.parseDouble(nilai.replace(',', '.'));
    }

    /** Waktu Asia/Jakarta dengan pola yang diminta, sama dengan hari di aplikasi. */
    protected static String sekarang(String pola) {
        SimpleDateFormat format = new SimpleDateFormat(pola);
        format.setTimeZone(TimeZone.getTimeZone("Asia/Jakarta"));
        return format.format(new Date());
    }
}
