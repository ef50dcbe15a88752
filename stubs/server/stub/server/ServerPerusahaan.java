/*
 * Stand-in for the company's servers (the fixed hosts that NetworkClient redirects): OTP login,
 * devices, notifications, work/training/religious-study attendance, POS users and the version
 * check, with its data in seed-perusahaan.json and its state in memory. Pushes for a device wait in
 * an outbox that the host hands to MyFirebaseMessagingService, as FCM would.
 * Start alone: mvn -q exec:java -Dexec.mainClass=stub.server.ServerPerusahaan -Dexec.classpathScope=test
 */
package stub.server;

import com.google.gson.JsonObject;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ServerPerusahaan extends ServerDasar {

    public static final Path SEED = Paths.get(System.getProperty("stub.seed", "stubs/server"), "seed-perusahaan.json");

    /** Isi seed-perusahaan.json; diubah di memori selama server berjalan. */
    public static class Data {
        public Map<String, Object> versi_terbaru;
        public double radius_meter;
        public List<String> cabang_bebas_radius;
        public int maks_sesi_per_hari;
        public List<Map<String, Object>> cabang;
        public List<Map<String, Object>> karyawan;
        public List<Map<String, Object>> user_pos;
        public List<Map<String, Object>> perangkat;
    }

    public final Data data;
    private final SecureRandom acak = new SecureRandom();
    private final Map<String, String> otpAktif = new HashMap<>();
    private final List<Map<String, Object>> notifikasi = new ArrayList<>();
    private final Map<String, List<Map<String, String>>> outbox = new HashMap<>();
    /** Sesi absensi kerja per "tanggal|nik": masing-masing masuk dan keluar. */
    private final Map<String, List<Map<String, String>>> sesiKerja = new HashMap<>();
    private final List<Map<String, Object>> pelatihan = new ArrayList<>();
    private final List<Map<String, Object>> pengajian = new ArrayList<>();

    public ServerPerusahaan(int port, Path seed) throws Exception {
        super(port);
        data = bacaSeed(seed, Data.class);
    }

    public static void main(String[] args) throws Exception {
        ServerPerusahaan server = new ServerPerusahaan(args.length > 0 ? Integer.parseInt(args[0]) : 8080, SEED);
        System.out.println("Server perusahaan di " + server.baseUrl()
                + " (setel -D" + "erp.server=" + server.baseUrl() + " pada aplikasi)");
    }

    /** Push yang menunggu untuk token perangkat itu, lalu dikosongkan. */
    public synchronized List<Map<String, String>> ambilPush(String token) {
        List<Map<String, String>> hasil = outbox.remove(token);
        return hasil == null ? new ArrayList<>() : hasil;
    }

    @Override
    protected Jawab layani(String metode, String path, Map<String, String> query, JsonObject body) {
        switch (path) {
            case "/api/check-version": return cekVersi(body);
            case "/api/request-otp": return mintaOtp(body);
            case "/api/verify-otp": return verifikasiOtp(body);
            case "/api/check-token": return cekToken(body);
            case "/api/cek_profile": return cekProfil(body);
            case "/api/device_android": return ok(Map.of("data", data.perangkat));
            case "/user_pos": return ok(Map.of("data", data.user_pos));
            case "/api/notif/store": return simpanNotif(body);
            case "/api/view_notif": return ok(Map.of("success", true, "data", notifUntuk(query.get("token"))));
            case "/api/notifikasi/unread-count": return hitungBelumDibaca(query.get("token"));
            case "/api/notif/update": return tandaiDibaca(body);
            case "/api/status_absensi_karyawan": return statusAbsensi(teks(body, "nik"));
            case "/api/store_absensi_karyawan": return simpanAbsensi(body);
            case "/api/cek_karyawan_pelatihan": return cekKaryawanPelatihan(body);
            case "/api/store_pelatihan": return simpanSekaliSehari(pelatihan, body, "pelatihan");
            case "/api/view_pelatihan": return ok(Map.of("status", true, "data", hariIni(pelatihan)));
            case "/api/pengajian": return daftarPengajian();
            case "/api/store_ngaji": return simpanSekaliSehari(pengajian, body, "pengajian");
            case "/api/view_ngaji": return ok(Map.of("status", true, "data", hariIni(pengajian)));
            default: return null;
        }
    }

    private Jawab cekVersi(JsonObject body) {
        double terbaru = ((Number) data.versi_terbaru.get("version_code")).doubleValue();
        boolean update = angka(body, "version_code") < terbaru;
        Map<String, Object> isi = new LinkedHashMap<>();
        isi.put("success", true);
        isi.put("update", update);
        isi.put("latest_version_name", data.versi_terbaru.get("version_name"));
        isi.put("message", update ? data.versi_terbaru.get("message") : "Aplikasi sudah versi terbaru.");
        isi.put("playstore_url", data.versi_terbaru.get("playstore_url"));
        return ok(isi);
    }

    private Map<String, Object> karyawan(String nik) {
        for (Map<String, Object> k : data.karyawan) {
            if (String.valueOf(k.get("nik")).equals(nik)) return k;
        }
        return null;
    }

    private Map<String, Object> cabang(String kode) {
        for (Map<String, Object> c : data.cabang) {
            if (String.valueOf(c.get("kode")).equalsIgnoreCase(kode)) return c;
        }
        return null;
    }

    private static String nomorHp(String hp) {
        String angka = hp.replaceAll("[^0-9]", "");
        return angka.startsWith("62") ? "0" + angka.substring(2) : angka;
    }

    private Jawab mintaOtp(JsonObject body) {
        String nik = teks(body, "nik");
        Map<String, Object> k = karyawan(nik);
        if (k == null) return gagal(404, "NIK tidak ditemukan.");
        if (Boolean.TRUE.equals(k.get("diblokir"))) {
            Jawab jawab = gagal(403, "NIK Anda telah diblokir. Silakan hubungi Admin IT.");
            jawab.isi.getAsJsonObject().addProperty("blocked", true);
            return jawab;
        }
        if (!teks(body, "nik_ktp").equals(k.get("ktp"))
                || !nomorHp(teks(body, "hp")).equals(nomorHp(String.valueOf(k.get("hp"))))) {
            return gagal(422, "NIK, nomor KTP atau nomor HP tidak sesuai.");
        }
        String token = teks(body, "token");
        if (token.isEmpty()) return gagal(400, "Token perangkat wajib dikirim.");

        String otp = String.format("%06d", acak.nextInt(1_000_000));
        otpAktif.put(nik, otp);
        kirimPush(token, Map.of("type", "otp", "nik", nik, "otp", otp));
        return ok(Map.of("success", true, "message", "Kode OTP dikirim ke perangkat."));
    }

    private Jawab verifikasiOtp(JsonObject body) {
        String nik = teks(body, "nik");
        String otp = otpAktif.get(nik);
        if (otp == null || !otp.equals(teks(body, "otp"))) return gagal(401, "Kode OTP salah.");
        otpAktif.remove(nik);

        data.perangkat.removeIf(p -> nik.equals(p.get("nik")));
        Map<String, Object> perangkat = new LinkedHashMap<>();
        perangkat.put("nik", nik);
        perangkat.put("token", teks(body, "token"));
        perangkat.put("device", teks(body, "device"));
        perangkat.put("device_id", teks(body, "device_id"));
        data.perangkat.add(perangkat);
        return ok(profil(karyawan(nik)));
    }

    private boolean terdaftar(String nik, String token) {
        for (Map<String, Object> p : data.perangkat) {
            if (nik.equals(p.get("nik")) && !token.isEmpty() && token.equals(p.get("token"))) return true;
        }
        return false;
    }

    private Map<String, Object> profil(Map<String, Object> k) {
        Map<String, Object> c = cabang(String.valueOf(k.get("cabang")));
        Map<String, Object> isi = new LinkedHashMap<>();
        isi.put("success", true);
        isi.put("nik", k.get("nik"));
        isi.put("nama", k.get("nama"));
        isi.put("cabang", k.get("cabang"));
        isi.put("nama_cabang", c == null ? k.get("cabang") : c.get("nama"));
        isi.put("jabatan", k.get("jabatan"));
        isi.put("nama_jabatan", k.get("nama_jabatan"));
        isi.put("lat", c == null ? "" : String.valueOf(c.get("lat")));
        isi.put("lng", c == null ? "" : String.valueOf(c.get("lng")));
        return isi;
    }

    private Jawab cekToken(JsonObject body) {
        String nik = teks(body, "nik");
        Map<String, Object> k = karyawan(nik);
        if (k == null || !terdaftar(nik, teks(body, "token"))) {
            return ok(Map.of("success", true, "registered", false));
        }
        Map<String, Object> isi = profil(k);
        isi.put("registered", true);
        return ok(isi);
    }

    private Jawab cekProfil(JsonObject body) {
        String nik = teks(body, "nik");
        Map<String, Object> k = karyawan(nik);
        if (k == null || !terdaftar(nik, teks(body, "token"))) {
            return ok(Map.of("success", false, "expired", true, "message", "Sesi perangkat sudah berakhir."));
        }
        return ok(profil(k));
    }

    private void kirimPush(String token, Map<String, String> isi) {
        outbox.computeIfAbsent(token, t -> new ArrayList<>()).add(new HashMap<>(isi));
    }

    private Jawab simpanNotif(JsonObject body) {
        String token = teks(body, "token");
        if (token.isEmpty()) return gagal(422, "Token tujuan wajib diisi.");
        String id = "N" + (notifikasi.size() + 1);
        Map<String, Object> notif = new LinkedHashMap<>();
        notif.put("notif_id", id);
        notif.put("token", token);
        notif.put("app", teks(body, "app"));
        notif.put("title", teks(body, "title"));
        notif.put("message", teks(body, "message"));
        notif.put("is_read", 0);
        notif.put("created_at", sekarang("yyyy-MM-dd HH:mm:ss"));
        notifikasi.add(notif);
        kirimPush(token, Map.of("type", "notif", "notif_id", id, "app", teks(body, "app"),
                "title", teks(body, "title"), "message", teks(body, "message")));
        return ok(Map.of("success", true, "notif_id", id));
    }

    private List<Map<String, Object>> notifUntuk(String token) {
        List<Map<String, Object>> hasil = new ArrayList<>();
        for (Map<String, Object> n : notifikasi) {
            if (n.get("token").equals(token)) hasil.add(0, n);
        }
        return hasil;
    }

    private Jawab hitungBelumDibaca(String token) {
        long total = notifUntuk(token).stream().filter(n -> ((Number) n.get("is_read")).intValue() == 0).count();
        return ok(Map.of("success", true, "total", total));
    }

    private Jawab tandaiDibaca(JsonObject body) {
        String id = teks(body, "notif_id");
        for (Map<String, Object> n : notifikasi) {
            if (n.get("notif_id").equals(id)) {
                n.put("is_read", (int) angka(body, "is_read"));
                return ok(Map.of("success", true));
            }
        }
        return gagal(404, "Notifikasi tidak ditemukan.");
    }

    private List<Map<String, String>> sesiHariIni(String nik) {
        return sesiKerja.computeIfAbsent(sekarang("yyyy-MM-dd") + "|" + nik, key -> new ArrayList<>());
    }

    private Jawab statusAbsensi(String nik) {
        if (karyawan(nik) == null) return gagal(404, "NIK tidak ditemukan.");
        List<Map<String, String>> sesi = sesiHariIni(nik);
        Map<String, String> terakhir = sesi.isEmpty() ? Map.of() : sesi.get(sesi.size() - 1);
        boolean terbuka = !terakhir.isEmpty() && terakhir.get("keluar").isEmpty();
        Map<String, Object> isi = new LinkedHashMap<>();
        isi.put("success", true);
        isi.put("ditemukan", !sesi.isEmpty());
        isi.put("masuk", terakhir.getOrDefault("masuk", ""));
        isi.put("keluar", terakhir.getOrDefault("keluar", ""));
        isi.put("boleh_masuk", !terbuka && sesi.size() < data.maks_sesi_per_hari);
        isi.put("sesi", sesi);
        return ok(isi);
    }

    /** Jarak dua titik di bumi dalam meter (haversine). */
    private static double jarakMeter(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6_371_000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private Jawab simpanAbsensi(JsonObject body) {
        String nik = teks(body, "nik");
        Map<String, Object> k = karyawan(nik);
        if (k == null) return gagal(404, "NIK tidak ditemukan.");
        List<Map<String, String>> sesi = sesiHariIni(nik);
        boolean terbuka = !sesi.isEmpty() && sesi.get(sesi.size() - 1).get("keluar").isEmpty();
        String jam = sekarang("yyyy-MM-dd HH:mm:ss");

        if ("keluar".equals(teks(body, "jenis_absen"))) {
            if (!terbuka) return ok(Map.of("status", false, "message", "Belum ada absen masuk yang terbuka."));
            sesi.get(sesi.size() - 1).put("keluar", jam);
            return ok(Map.of("status", true, "message", "Absen keluar berhasil"));
        }
        if (terbuka) return ok(Map.of("status", false, "message", "Anda masih tercatat masuk. Lakukan absen keluar dulu."));
        if (sesi.size() >= data.maks_sesi_per_hari) {
            return ok(Map.of("status", false, "message", "Batas sesi absensi hari ini sudah tercapai."));
        }
        String kodeCabang = String.valueOf(k.get("cabang"));
        Map<String, Object> c = cabang(kodeCabang);
        if (!data.cabang_bebas_radius.contains(kodeCabang.toUpperCase()) && c != null) {
            double jarak = jarakMeter(angka(body, "lat"), angka(body, "lng"),
                    ((Number) c.get("lat")).doubleValue(), ((Number) c.get("lng")).doubleValue());
            if (jarak > data.radius_meter) {
                return ok(Map.of("status", false, "message", "Anda berada di luar radius cabang ("
                        + Math.round(jarak) + " meter dari " + c.get("nama") + ")."));
            }
        }
        Map<String, String> baru = new LinkedHashMap<>();
        baru.put("masuk", jam);
        baru.put("keluar", "");
        sesi.add(baru);
        return ok(Map.of("status", true, "message", "Absen masuk berhasil"));
    }

    private Jawab cekKaryawanPelatihan(JsonObject body) {
        Map<String, Object> k = karyawan(teks(body, "nik"));
        if (k == null) return ok(Map.of("success", false, "message", "Data karyawan tidak ditemukan"));
        return ok(Map.of("success", true, "nama", k.get("nama"), "cabang", k.get("cabang"),
                "jabatan", k.get("nama_jabatan")));
    }

    private Jawab daftarPengajian() {
        List<Map<String, Object>> daftar = new ArrayList<>();
        for (Map<String, Object> k : data.karyawan) {
            daftar.add(Map.of("nik", k.get("nik"), "nama", k.get("nama"), "cabang", k.get("cabang"),
                    "nama_jabatan", k.get("nama_jabatan")));
        }
        return ok(Map.of("data", daftar));
    }

    /** Satu catatan per NIK per hari; catatan kedua dijawab 409. */
    private Jawab simpanSekaliSehari(List<Map<String, Object>> catatan, JsonObject body, String jenis) {
        String nik = teks(body, "nik");
        if (karyawan(nik) == null) return gagal(404, "NIK tidak ditemukan.");
        for (Map<String, Object> c : hariIni(catatan)) {
            if (nik.equals(c.get("nik"))) return gagal(409, "Anda sudah melakukan absen " + jenis + " hari ini.");
        }
        Map<String, Object> baru = new LinkedHashMap<>();
        for (String kunci : body.keySet()) {
            baru.put(kunci, teks(body, kunci));
        }
        baru.put("created_at", sekarang("yyyy-MM-dd HH:mm:ss"));
        catatan.add(0, baru);
        return ok(Map.of("success", true, "message", "Absensi " + jenis + " berhasil disimpan"));
    }

    private static List<Map<String, Object>> hariIni(List<Map<String, Object>> catatan) {
        String tanggal = sekarang("yyyy-MM-dd");
        List<Map<String, Object>> hasil = new ArrayList<>();
        for (Map<String, Object> c : catatan) {
            if (String.valueOf(c.get("created_at")).startsWith(tanggal)) hasil.add(c);
        }
        return hasil;
    }
}
