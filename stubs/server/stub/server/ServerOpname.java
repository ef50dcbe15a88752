/*
 * Stand-in for a branch's CI3 opname server, whose address the user types in the opname server
 * screen (this machine's address with its port, the path and the API name of seed-opname.json).
 * Logins, racks, products and counts come from seed-opname.json; counts live in memory.
 * Start alone: mvn -q exec:java -Dexec.mainClass=stub.server.ServerOpname -Dexec.classpathScope=test
 */
package stub.server;

import com.google.gson.JsonObject;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ServerOpname extends ServerDasar {

    public static final Path SEED = Paths.get(System.getProperty("stub.seed", "stubs/server"), "seed-opname.json");

    /** Isi seed-opname.json. */
    public static class Data {
        public String path;
        public String api;
        public List<Map<String, Object>> cabang;
        public List<Map<String, Object>> user;
        public List<Map<String, Object>> rak;
        public List<Map<String, Object>> produk;
    }

    public final Data data;
    /** Qty hitungan per "brId|jenis|userId", per id produk. */
    private final Map<String, Map<Integer, Double>> hitungan = new HashMap<>();

    public ServerOpname(int port, Path seed) throws Exception {
        super(port);
        data = bacaSeed(seed, Data.class);
    }

    public static void main(String[] args) throws Exception {
        ServerOpname server = new ServerOpname(args.length > 0 ? Integer.parseInt(args[0]) : 8081, SEED);
        System.out.println("Server opname: IP 127.0.0.1:" + server.port() + ", path "
                + server.data.path + ", nama API " + server.data.api);
    }

    private static int nomor(Object nilai) {
        return nilai instanceof Number ? ((Number) nilai).intValue() : Integer.parseInt(String.valueOf(nilai).trim());
    }

    @Override
    protected Jawab layani(String metode, String path, Map<String, String> query, JsonObject body) {
        String awal = "/" + data.path + "/" + data.api + "/";
        if (!path.startsWith(awal)) return null;
        String[] bagian = path.substring(awal.length()).split("/");
        String rute = bagian[0] + "/" + (bagian.length > 1 ? bagian[1] : "");
        switch (rute) {
            case "opname/do_login": return login(body);
            case "opname/check_opname": return cekOpname(body);
            case "opname/do_save": return simpan(body);
            case "opname/do_finish": return selesai(body);
            case "getdata/getRacks":
                return bagian.length == 4 ? rak(nomor(bagian[2]), bagian[3]) : null;
            case "getdata/product":
                return bagian.length == 5 ? produk(nomor(bagian[2]), bagian[3], bagian[4]) : null;
            default: return null;
        }
    }

    private static Jawab kode(boolean kode, Object result) {
        return ok(Map.of("kode", kode, "result", result));
    }

    private static Jawab tolak(String pesan) {
        return kode(false, List.of(Map.of("msg", pesan)));
    }

    private Map<String, Object> cabang(int brId) {
        for (Map<String, Object> c : data.cabang) {
            if (nomor(c.get("br_id")) == brId) return c;
        }
        return null;
    }

    private Jawab login(JsonObject body) {
        String username = teks(body, "username");
        for (Map<String, Object> u : data.user) {
            if (!username.isEmpty() && username.equals(u.get("username"))
                    && teks(body, "password").equals(u.get("password"))) {
                Map<String, Object> c = cabang(nomor(u.get("br_id")));
                Map<String, Object> baris = new LinkedHashMap<>();
                baris.put("user_id", nomor(u.get("user_id")));
                baris.put("username", username);
                baris.put("nama", u.get("nama"));
                baris.put("br_id", nomor(u.get("br_id")));
                baris.put("kode_cabang", c.get("kode"));
                baris.put("nama_cabang", c.get("nama"));
                return kode(true, List.of(baris));
            }
        }
        return tolak("Username atau password salah");
    }

    private Jawab cekOpname(JsonObject body) {
        Map<String, Object> c = cabang((int) angka(body, "br_id"));
        Object dibuka = c == null ? null : ((Map<?, ?>) c.get("opname_dibuka")).get(teks(body, "jenis"));
        if (!Boolean.TRUE.equals(dibuka)) return tolak("Opname " + teks(body, "jenis") + " belum dibuka untuk cabang ini");
        return kode(true, List.of(Map.of("msg", "Opname dapat dilakukan")));
    }

    private Jawab rak(int brId, String jenis) {
        List<Map<String, Object>> daftar = new ArrayList<>();
        for (Map<String, Object> r : data.rak) {
            if (nomor(r.get("br_id")) == brId && jenis.equalsIgnoreCase(String.valueOf(r.get("jenis")))) {
                daftar.add(Map.of("id", nomor(r.get("id")), "ra_code", r.get("ra_code")));
            }
        }
        if (daftar.isEmpty()) return kode(false, Map.of("msg", "Rak tidak ada"));
        return kode(true, Map.of("data", daftar));
    }

    private Map<String, Object> cariProduk(int brId, String jenis, String kunci, Object nilai) {
        for (Map<String, Object> p : data.produk) {
            if (nomor(p.get("br_id")) == brId && jenis.equalsIgnoreCase(String.valueOf(p.get("jenis")))
                    && teksNilai(p.get(kunci)).equals(teksNilai(nilai))) return p;
        }
        return null;
    }

    /** Angka dari seed dibaca Gson sebagai double: 101.0 dibandingkan sebagai 101. */
    private static String teksNilai(Object nilai) {
        return nilai instanceof Number ? String.valueOf(((Number) nilai).longValue()) : String.valueOf(nilai);
    }

    private Jawab produk(int brId, String jenis, String barcode) {
        Map<String, Object> p = cariProduk(brId, jenis, "p_code", barcode);
        if (p == null) return kode(false, Map.of("msg", "Produk tidak ditemukan"));
        Map<String, Object> baris = new LinkedHashMap<>();
        baris.put("id", nomor(p.get("id")));
        baris.put("p_code", p.get("p_code"));
        baris.put("p_name", p.get("p_name"));
        baris.put("ra_code", p.get("ra_code"));
        return kode(true, Map.of("data", List.of(baris)));
    }

    private static String kunciHitungan(JsonObject body) {
        return (int) angka(body, "br_id") + "|" + teks(body, "jenis") + "|" + (int) angka(body, "user_id");
    }

    private Jawab simpan(JsonObject body) {
        int pId = (int) angka(body, "p_id");
        if (cariProduk((int) angka(body, "br_id"), teks(body, "jenis"), "id", pId) == null) {
            return tolak("Produk tidak ditemukan di cabang ini");
        }
        double qty = angka(body, "qty");
        if (qty < 0) return tolak("Qty tidak boleh negatif");
        hitungan.computeIfAbsent(kunciHitungan(body), k -> new LinkedHashMap<>()).put(pId, qty);
        return kode(true, List.of(Map.of("msg", "Qty opname tersimpan")));
    }

    private Jawab selesai(JsonObject body) {
        Map<Integer, Double> hitung = hitungan.remove(kunciHitungan(body));
        if (hitung == null || hitung.isEmpty()) return tolak("Belum ada produk yang dihitung");
        String raCode = "";
        for (Map<String, Object> r : data.rak) {
            if (nomor(r.get("id")) == (int) angka(body, "ra_id")) raCode = String.valueOf(r.get("ra_code"));
        }

        List<Map<String, Object>> selisih = new ArrayList<>();
        for (Map.Entry<Integer, Double> e : hitung.entrySet()) {
            Map<String, Object> p = cariProduk((int) angka(body, "br_id"), teks(body, "jenis"), "id", e.getKey());
            double sistem = ((Number) p.get("stok")).doubleValue();
            double opname = e.getValue();
            p.put("ra_code", raCode);
            p.put("stok", opname);
            if (opname != sistem) {
                Map<String, Object> baris = new LinkedHashMap<>();
                baris.put("p_code", p.get("p_code"));
                baris.put("p_name", p.get("p_name"));
                baris.put("qty_system", sistem);
                baris.put("qty_opname", opname);
                baris.put("selisih", opname - sistem);
                baris.put("status_selisih", opname > sistem ? "LEBIH" : "KURANG");
                selisih.add(baris);
            }
        }
        return kode(true, List.of(Map.of("msg", "Opname rak " + raCode + " selesai",
                "jumlah_selisih", selisih.size(), "selisih", selisih)));
    }
}
