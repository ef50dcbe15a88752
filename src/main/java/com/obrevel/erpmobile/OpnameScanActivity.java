/*
 * Drives a stock-count screen for one rack. A barcode that is typed, scanned by camera or entered
 * through the keyboard action is looked up over HTTP and checked against the rack. It is then
 * saved with a counted quantity, and each saved item appears in a list keyed by barcode. Lookup,
 * save and finish each run as a Volley request on a shared queue, with boolean flags and disabled
 * buttons blocking repeat starts. Fields such as pId, barcodeProduk and namaProduk hold the
 * selected product from the lookup until the save, and the reset methods clear them. Finishing the
 * rack posts the count; for each difference the server reports, a chain of three requests finds
 * the branch's KTB user and that user's device token, then posts a notification before a success
 * dialog closes the screen.
 */
package com.obrevel.erpmobile;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.journeyapps.barcodescanner.ScanContract;
import com.journeyapps.barcodescanner.ScanOptions;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Everything here runs on the main thread: Volley delivers responses there and the debounce
 * Handler uses the main looper, so the flags and fields changed in callbacks need no locking.
 */
public class OpnameScanActivity extends AppCompatActivity {

    /**
     * Fixed endpoint returning the user list that cariKtbDanKirimNotifikasi searches for the
     * branch's KTB; unlike the other endpoints it is not built through OpnameApiConfig.
     */
    private static final String USER_POS_URL = "https://api.opname-toko.example/user_pos";

    /**
     * TAG_PRODUCT, TAG_SAVE and TAG_FINISH label both log lines and requests, so cancelAll can
     * drop a pending request of that kind; TAG_NOTIF only labels log lines.
     */
    private static final String TAG_PRODUCT = "PRODUCT_OPNAME";
    private static final String TAG_SAVE = "SAVE_OPNAME";
    private static final String TAG_FINISH = "FINISH_OPNAME";
    private static final String TAG_NOTIF = "NOTIF_OPNAME";

    /**
     * Tags set on the notification-chain requests; no code passes them to cancelAll, so those
     * requests always run to completion.
     */
    private static final String TAG_USER_POS = "USER_POS_KTB";
    private static final String TAG_DEVICE = "DEVICE_KTB";
    private static final String TAG_NOTIF_STORE = "NOTIF_STORE_KTB";

    private TextView txtRak, txtNamaProduk;
    private EditText edtBarcode, edtQty;
    private ImageView btnScan;
    private Button btnSimpan, btnProses;
    private LinearLayout layoutDataOpname;

    private OpnameSession opnameSession;
    private RequestQueue requestQueue;
    private ActivityResultLauncher<ScanOptions> barcodeLauncher;

    /**
     * Maps each saved product's barcode to its row inside layoutDataOpname. Its size decides
     * whether the finish button is enabled, and saving the same barcode again updates the existing
     * row instead of adding one.
     */
    private final HashMap<String, LinearLayout> itemMap = new HashMap<>();

    private int brId;
    private int userId;

    /**
     * Id of the product currently selected for saving; 0 means none, and simpanOpname refuses to
     * save until a successful lookup sets it above 0.
     */
    private int pId = 0;

    /**
     * Rack context from the launching intent; onCreate closes the screen when raId is not
     * positive, and jenis is normalised to upper case with TOKO as its default.
     */
    private int raId = 0;
    private String jenis = "TOKO";
    private String raCode = "";

    /**
     * Details of the selected product copied from the lookup response; simpanOpname snapshots them
     * before sending because a later lookup can overwrite them while the save is in flight.
     */
    private String barcodeProduk = "";
    private String namaProduk = "";
    private String rakProdukLama = "";

    /**
     * Main-looper handler used both for the barcode debounce and for the delayed close after the
     * success dialog.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The pending debounce task, kept so each text change and onDestroy can remove it before it
     * fires.
     */
    private Runnable barcodeRunnable = null;

    /**
     * barcodeSedangDicari holds the barcode of the lookup in flight, and barcodeTerakhirDitemukan
     * the last one that resolved to a product; both let repeated triggers for the same code skip a
     * second request.
     */
    private String barcodeSedangDicari = "";
    private String barcodeTerakhirDitemukan = "";

    /**
     * Counts rows added to the list so their backgrounds alternate; it is never reset.
     */
    private int nomorWarna = 0;
    /**
     * Busy flags guarding the lookup, save and finish requests against duplicate starts; each one
     * is cleared in both the success and the error callback of its request.
     */
    private boolean sedangMencariProduk = false;
    private boolean sedangMenyimpan = false;
    private boolean sedangProses = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_opname_scan);

        // Session and queue are created before the checks below, because brId and userId come from
        // the session.
        opnameSession = new OpnameSession(this);
        requestQueue = NetworkClient.queue(this);

        brId = opnameSession.getBrId();
        userId = opnameSession.getUserId();

        // ra_id defaults to 0 when the extra is missing, which the check below rejects; ra_code
        // and jenis may be null and are normalised next.
        raId = getIntent().getIntExtra("ra_id", 0);
        raCode = getIntent().getStringExtra("ra_code");
        jenis = getIntent().getStringExtra("jenis");

        // For example, a jenis extra of " toko " becomes TOKO, and a missing or blank one also
        // becomes TOKO.
        jenis = (jenis == null || jenis.trim().isEmpty()) ? "TOKO" : jenis.trim().toUpperCase();
        raCode = raCode == null ? "" : raCode.trim();

        // Returning right after finish matters: the views are not bound yet, so going on would
        // reach code that uses null view fields.
        if (!opnameSession.isSessionValid()) {
            Toast.makeText(this, "Session opname tidak valid. Silakan login ulang.", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        if (brId <= 0 || userId <= 0 || raId <= 0) {
            Toast.makeText(this, "Data cabang, user, atau rak tidak valid", Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // Views must be bound before any listeners are attached; setupScanner also registers the
        // activity-result launcher, which has to happen during onCreate.
        initView();
        setupBarcodeInput();
        setupScanner();
        setupButton();

        txtRak.setText("Rak : " + raCode);
        txtNamaProduk.setText("-");

        // With an empty list this disables the finish button and applies its inactive tint.
        cekTombolProses();
        edtBarcode.requestFocus();
    }

    private void initView() {
        txtRak = findViewById(R.id.txtRak);
        txtNamaProduk = findViewById(R.id.txtNamaProduk);
        layoutDataOpname = findViewById(R.id.layoutDataOpname);

        edtBarcode = findViewById(R.id.edtBarcode);
        edtQty = findViewById(R.id.edtQtyOpname);

        btnScan = findViewById(R.id.btnScanCamera);
        btnSimpan = findViewById(R.id.btnSimpan);
        btnProses = findViewById(R.id.btnProses);
    }

    /**
     * Saving goes straight to simpanOpname, while finishing always passes through a confirmation
     * dialog because it submits the whole rack.
     */
    private void setupButton() {
        btnSimpan.setOnClickListener(v -> simpanOpname());

        btnProses.setOnClickListener(v -> new AlertDialog.Builder(this)
                .setTitle("Proses Opname")
                .setMessage("Yakin ingin memproses opname rak ini?\n\nSetelah diproses, stok POS toko akan berubah.")
                .setNegativeButton("Batal", null)
                .setPositiveButton("Proses", (dialog, which) -> prosesOpname())
                .show());
    }

    /**
     * Two routes reach the product lookup: the keyboard action looks up at once, and every text
     * change schedules a debounced lookup.
     */
    private void setupBarcodeInput() {
        // Returning true consumes every editor action, so the field's default action does not also
        // run.
        edtBarcode.setOnEditorActionListener((v, actionId, event) -> {
            prosesBarcode();
            return true;
        });

        edtBarcode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each change removes the previous pending task, so only text left unchanged for
                // 350 ms is searched.
                if (barcodeRunnable != null) {
                    handler.removeCallbacks(barcodeRunnable);
                }

                String barcode = s == null ? "" : s.toString().trim();
                // Text shorter than 4 characters schedules nothing; this includes the empty text
                // written by lanjutInputQty and resetProduk. The earlier task has already been
                // removed.
                if (barcode.length() < 4) return;

                // Debounce typed/scanned input before looking up the product
                barcodeRunnable = () -> {
                    // Skips when the same barcode is already being fetched, for example when the
                    // keyboard action started the lookup within the delay.
                    if (sedangMencariProduk && barcode.equals(barcodeSedangDicari)) {
                        return;
                    }

                    // While a product is selected, its own barcode does not trigger another
                    // lookup, so the same code does not reopen the rack dialogs.
                    if (pId > 0 && barcode.equals(barcodeTerakhirDitemukan)) {
                        return;
                    }

                    cariProduk(barcode);
                };

                handler.postDelayed(barcodeRunnable, 350);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
    }

    private void setupScanner() {
        // The scan result is only written into edtBarcode; the TextWatcher then does the debounced
        // lookup, so a camera scan and a typed code follow the same path.
        barcodeLauncher = registerForActivityResult(new ScanContract(), result -> {
            // A null result comes from a cancelled scan and changes nothing.
            if (result.getContents() == null) return;

            String barcode = result.getContents().trim();
            if (barcode.isEmpty()) return;

            edtBarcode.setText(barcode);
            // Puts the cursor at the end so further typing appends to the scanned code.
            edtBarcode.setSelection(edtBarcode.getText().length());
        });

        btnScan.setOnClickListener(v -> {
            ScanOptions options = new ScanOptions();
            options.setCaptureActivity(PortraitCaptureActivity.class);
            options.setPrompt("Scan Barcode Produk");
            options.setBeepEnabled(true);
            options.setOrientationLocked(true);

            barcodeLauncher.launch(options);
        });
    }

    /**
     * Immediate lookup from the keyboard action; unlike the TextWatcher path it has no minimum
     * length and shows a message on empty input.
     */
    private void prosesBarcode() {
        String barcode = edtBarcode.getText().toString().trim();
        if (barcode.isEmpty()) {
            Toast.makeText(this, "Scan / ketik barcode dulu", Toast.LENGTH_SHORT).show();
            return;
        }

        cariProduk(barcode);
    }

    /**
     * Starts a product lookup and, on success, fills the selected-product fields and hands over to
     * validasiRakProduk.
     */
    private void cariProduk(String barcodeInput) {
        String barcode = barcodeInput == null ? "" : barcodeInput.trim();
        if (barcode.isEmpty()) return;

        if (brId <= 0) {
            Toast.makeText(this, "ID cabang tidak valid", Toast.LENGTH_LONG).show();
            return;
        }

        // A second request for the same barcode while one is in flight is ignored; a different
        // barcode falls through and replaces the first.
        if (sedangMencariProduk && barcode.equals(barcodeSedangDicari)) {
            return;
        }

        // Cancelling drops any earlier lookup, and Volley delivers no callback for a cancelled
        // request, so only the newest barcode can set the selected product.
        requestQueue.cancelAll(TAG_PRODUCT);

        sedangMencariProduk = true;
        barcodeSedangDicari = barcode;

        // The URL depends on the branch, jenis and barcode.
        String url = OpnameApiConfig.PRODUCT(this, brId, jenis, barcode);
        Log.d(TAG_PRODUCT, "URL PRODUK: " + url);

        StringRequest request = new StringRequest(
                Request.Method.GET,
                url,
                response -> {
                    // The flags are cleared first so that every outcome below, a parse exception
                    // included, allows the next lookup.
                    sedangMencariProduk = false;
                    barcodeSedangDicari = "";

                    Log.d(TAG_PRODUCT, "RESPONSE PRODUK: " + response);

                    try {
                        // Expected shape: a boolean kode plus a result object holding msg and a
                        // data array of products; a missing key becomes false or null instead of
                        // throwing.
                        JSONObject json = new JSONObject(response);
                        boolean kode = json.optBoolean("kode", false);
                        JSONObject result = json.optJSONObject("result");
                        JSONArray data = result != null ? result.optJSONArray("data") : null;

                        // A false kode, a missing data array and an empty one all count as not
                        // found; the barcode stays in the field so it can be corrected.
                        if (!kode || data == null || data.length() == 0) {
                            String msg = result != null
                                    ? result.optString("msg", "Produk tidak ditemukan")
                                    : "Produk tidak ditemukan";

                            resetProdukTanpaMenghapusBarcode();
                            Toast.makeText(this,
                                    msg + "\nBarcode: " + barcode + "\nCabang: " + brId + "\nJenis: " + jenis,
                                    Toast.LENGTH_LONG).show();
                            edtBarcode.requestFocus();
                            return;
                        }

                        // Only the first product in data is used.
                        JSONObject p = data.optJSONObject(0);

                        if (p == null) {
                            resetProdukTanpaMenghapusBarcode();
                            Toast.makeText(this, "Data produk dari server tidak valid", Toast.LENGTH_LONG).show();
                            return;
                        }

                        pId = p.optInt("id", 0);

                        // p_code falls back to the scanned text when the key is absent; this value
                        // becomes the list key on save.
                        barcodeProduk = p.optString("p_code", barcode).trim();
                        namaProduk = p.optString("p_name", "").trim();
                        rakProdukLama = p.optString("ra_code", "").trim();

                        // The fields above were already overwritten, so an invalid id has to reset
                        // them instead of just returning.
                        if (pId <= 0) {
                            resetProdukTanpaMenghapusBarcode();
                            Toast.makeText(this, "ID produk dari server tidak valid", Toast.LENGTH_LONG).show();
                            return;
                        }

                        // Recorded before the rack check so the debounce guard sees it even while
                        // a rack dialog is open.
                        barcodeTerakhirDitemukan = barcode;
                        validasiRakProduk();

                    } catch (Exception e) {
                        resetProdukTanpaMenghapusBarcode();
                        Log.e(TAG_PRODUCT, "Gagal parsing response produk", e);
                        Toast.makeText(this,
                                "Response produk tidak valid: " + e.getMessage(),
                                Toast.LENGTH_LONG).show();
                    }
                },
                error -> {
                    // On a network or HTTP failure, any product selected earlier is left in place.
                    sedangMencariProduk = false;
                    barcodeSedangDicari = "";

                    String detail = getVolleyErrorDetail(error);
                    Log.e(TAG_PRODUCT, "Gagal ambil produk: " + detail);
                    Toast.makeText(this, "Gagal mengambil produk.\n" + detail, Toast.LENGTH_LONG).show();
                }
        );

        // No caching and no retries: a timeout after 4 seconds goes straight to the error
        // callback.
        request.setTag(TAG_PRODUCT);
        request.setShouldCache(false);
        request.setRetryPolicy(new DefaultRetryPolicy(4000, 0, 1f));
        requestQueue.add(request);
    }

    // Accepts both "1.234,5" and "1234.5" style numbers
    private double bacaDouble(Object value) {
        // Null, blank and unparseable input all yield 0, so callers cannot tell them apart from a
        // real zero.
        if (value == null) return 0;

        try {
            String text = String.valueOf(value).trim();
            if (text.isEmpty()) return 0;

            // With both separators, dots are taken as thousands: "1.234,5" becomes "1234.5", i.e.
            // 1234.5. A comma alone is the decimal mark, so "12,5" gives 12.5. A dot alone is left
            // as it is, so "1.234" parses as 1.234.
            if (text.contains(",") && text.contains(".")) {
                text = text.replace(".", "").replace(",", ".");
            } else if (text.contains(",")) {
                text = text.replace(",", ".");
            }

            return Double.parseDouble(text);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Chooses one of three routes from the product's registered rack: none registered, a different
     * rack (compared ignoring case), or this rack, which goes straight to quantity input.
     */
    private void validasiRakProduk() {
        // Trims again even though cariProduk already stored a trimmed value.
        rakProdukLama = rakProdukLama == null ? "" : rakProdukLama.trim();

        if (rakProdukLama.isEmpty()) {
            tampilAlertBarangBelumPunyaRak();
            return;
        }

        if (!rakProdukLama.equalsIgnoreCase(raCode)) {
            tampilAlertPindahRak();
            return;
        }

        lanjutInputQty();
    }

    /**
     * Both rack dialogs are non-cancelable, so the user has to choose; Batal clears the product
     * and the barcode field, and the positive button goes on to quantity input.
     */
    private void tampilAlertPindahRak() {
        new AlertDialog.Builder(this)
                .setTitle("⚠️ Perpindahan Rak")
                .setMessage("Produk ini terdaftar di rak berbeda.\n\nApakah yakin ingin memindahkan produk ini ke rak " + raCode + "?")
                .setCancelable(false)
                .setNegativeButton("Batal", (dialog, which) -> {
                    resetProduk();
                    edtBarcode.requestFocus();
                })
                .setPositiveButton("Pindahkan", (dialog, which) -> lanjutInputQty())
                .show();
    }

    /**
     * Same pattern as the move dialog, used for a product that has no rack yet.
     */
    private void tampilAlertBarangBelumPunyaRak() {
        new AlertDialog.Builder(this)
                .setTitle("📦 Barang Belum Punya Rak")
                .setMessage("Produk ini belum memiliki rak.\n\nApakah rak " + raCode + " akan dijadikan rak produk ini?")
                .setCancelable(false)
                .setNegativeButton("Batal", (dialog, which) -> {
                    resetProduk();
                    edtBarcode.requestFocus();
                })
                .setPositiveButton("Lanjutkan", (dialog, which) -> lanjutInputQty())
                .show();
    }

    /**
     * Clearing edtBarcode fires the TextWatcher with empty text, which removes any pending lookup
     * and schedules none; the selected product stays in the fields for simpanOpname.
     */
    private void lanjutInputQty() {
        txtNamaProduk.setText(namaProduk);

        edtBarcode.setText("");

        edtQty.setText("");
        edtQty.requestFocus();
    }

    /**
     * Clears the selected product but keeps the text in edtBarcode, used after failed lookups so
     * the code can be retried; barcodeSedangDicari is left for the request callbacks to clear.
     */
    private void resetProdukTanpaMenghapusBarcode() {
        pId = 0;
        barcodeProduk = "";
        namaProduk = "";
        rakProdukLama = "";
        barcodeTerakhirDitemukan = "";

        txtNamaProduk.setText("-");
        edtQty.setText("");
    }

    /**
     * Full reset: it also clears the in-flight marker and the barcode field, and the field's empty
     * text cancels any pending debounce.
     */
    private void resetProduk() {
        resetProdukTanpaMenghapusBarcode();
        barcodeSedangDicari = "";
        barcodeTerakhirDitemukan = "";
        edtBarcode.setText("");
    }

    /**
     * Validates the quantity, then posts one count for the selected product; the list row is added
     * only after the server confirms.
     */
    private void simpanOpname() {
        // Guards against a second save before the first one answers.
        if (sedangMenyimpan) return;

        if (pId <= 0) {
            Toast.makeText(this, "Scan produk dulu", Toast.LENGTH_SHORT).show();
            return;
        }

        String qtyText = edtQty.getText().toString().trim();

        if (qtyText.isEmpty()) {
            Toast.makeText(this, "Qty opname belum diisi", Toast.LENGTH_SHORT).show();
            edtQty.requestFocus();
            return;
        }

        // The parsed value only feeds the negative check and the displayed quantity; the request
        // sends qtyText exactly as typed. For example "-2" is rejected here.
        double qtyInput = bacaDouble(qtyText);

        if (qtyInput < 0) {
            edtQty.setError("Qty tidak boleh negatif");
            edtQty.requestFocus();
            return;
        }

        // Flag and button state change together, and both callbacks restore them.
        sedangMenyimpan = true;
        btnSimpan.setEnabled(false);
        btnSimpan.setText("MENYIMPAN...");

        // Snapshots are taken now because another lookup may change pId, barcodeProduk and
        // namaProduk before the response arrives; getParams and the new row use these copies.
        int produkIdSimpan = pId;
        String barcodeSimpan = barcodeProduk;
        String namaProdukSimpan = namaProduk;

        // Cancels any earlier save still waiting in the queue.
        requestQueue.cancelAll(TAG_SAVE);

        StringRequest request = new StringRequest(
                Request.Method.POST,
                OpnameApiConfig.SAVE(this),
                response -> {
                    sedangMenyimpan = false;
                    btnSimpan.setEnabled(true);
                    btnSimpan.setText("SIMPAN");

                    Log.d(TAG_SAVE, "RESPONSE SAVE: " + response);

                    try {
                        JSONObject json = new JSONObject(response);
                        // Save responses carry result as an array whose first object holds msg,
                        // unlike the lookup's result object.
                        boolean kode = json.optBoolean("kode", false);

                        JSONArray result = json.optJSONArray("result");
                        JSONObject msg = null;

                        if (result != null && result.length() > 0) {
                            msg = result.optJSONObject(0);
                        }

                        if (!kode) {
                            String pesan = msg != null
                                    ? msg.optString("msg", "Gagal simpan opname")
                                    : "Gagal simpan opname";

                            Toast.makeText(this, pesan, Toast.LENGTH_LONG).show();
                            return;
                        }

                        // The row key is the product's p_code, so saving the same product twice
                        // replaces its shown quantity. The quantity is reformatted, so a typed
                        // "1234,5" shows as 1.234,5.
                        tambahAtauUpdateItem(
                                barcodeSimpan,
                                namaProdukSimpan,
                                formatQty(qtyInput)
                        );

                        Log.d(TAG_NOTIF, "Item disimpan. Notifikasi menunggu FINISH.");

                        // The list now has at least one row, which enables finish unless a finish
                        // is already in progress.
                        cekTombolProses();
                        // A product scanned while this save was in flight stays selected.
                        if (pId == produkIdSimpan) {
                            resetProduk();
                            edtBarcode.requestFocus();
                        }

                    } catch (Exception e) {
                        // A parse failure leaves both the list and the selection unchanged.
                        Log.e(TAG_SAVE, "Response simpan tidak valid", e);
                        Toast.makeText(this,
                                "Response simpan tidak valid: " + e.getMessage(),
                                Toast.LENGTH_LONG).show();
                    }
                },
                error -> {
                    sedangMenyimpan = false;
                    btnSimpan.setEnabled(true);
                    btnSimpan.setText("SIMPAN");

                    String detail = getVolleyErrorDetail(error);
                    Log.e(TAG_SAVE, "Gagal simpan opname: " + detail);
                    Toast.makeText(this, "Gagal simpan opname.\n" + detail, Toast.LENGTH_LONG).show();
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                // Form fields of the POST, which Volley reads when it builds the body; they use
                // the captured produkIdSimpan and qtyText rather than the live fields.
                Map<String, String> params = new HashMap<>();
                params.put("br_id", String.valueOf(brId));
                params.put("p_id", String.valueOf(produkIdSimpan));
                params.put("user_id", String.valueOf(userId));
                params.put("qty", qtyText);
                params.put("jenis", jenis);
                return params;
            }
        };

        request.setTag(TAG_SAVE);
        request.setShouldCache(false);
        // Five-second timeout with no retry, so Volley never resends the save.
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 0, 1f));

        requestQueue.add(request);
    }

    private void cariKtbDanKirimNotifikasi(
            String barcode,
            String namaProdukSelisih,
            String rakOpname,
            double qtySystem,
            double qtyOpname,
            double selisih
    ) {
        // First step of the difference notification: it finds the KTB user for the session's
        // branch code, then passes every item detail on to cariTokenKtb.
        String kodeCabangOpname = opnameSession.getKodeCabang();

        kodeCabangOpname = kodeCabangOpname == null
                ? ""
                : kodeCabangOpname.trim();

        // Without a branch code no user can match, so the chain stops here.
        if (kodeCabangOpname.isEmpty()) {
            Log.e(TAG_NOTIF, "Kode cabang opname kosong");
            Toast.makeText(this, "Kode cabang opname tidak ditemukan", Toast.LENGTH_LONG).show();
            return;
        }

        // Effectively-final copy for use inside the lambdas, since kodeCabangOpname is reassigned
        // above.
        String kodeCabangRequest = kodeCabangOpname;

        StringRequest request = new StringRequest(
                Request.Method.GET,
                USER_POS_URL,
                response -> {
                    try {
                        // JSONTokener accepts either a top-level array or an object; an object may
                        // hold the list under data or, failing that, under result.
                        Object responseJson = new JSONTokener(response).nextValue();
                        JSONArray userArray = null;

                        if (responseJson instanceof JSONArray) {
                            userArray = (JSONArray) responseJson;
                        } else if (responseJson instanceof JSONObject) {
                            JSONObject obj = (JSONObject) responseJson;
                            userArray = obj.optJSONArray("data");

                            if (userArray == null) {
                                userArray = obj.optJSONArray("result");
                            }
                        }

                        if (userArray == null) {
                            Log.e(TAG_NOTIF, "Format user_pos tidak valid");
                            Toast.makeText(this, "Data KTB tidak dapat dibaca", Toast.LENGTH_LONG).show();
                            return;
                        }

                        String nikKtb = "";
                        String namaKtb = "";

                        // Takes the first user whose cabang matches the branch code and whose
                        // jabatan is KTB, both compared ignoring case; later matches are ignored.
                        for (int i = 0; i < userArray.length(); i++) {
                            JSONObject user = userArray.optJSONObject(i);
                            if (user == null) continue;

                            String cabang = user.optString("cabang", "").trim();
                            String jabatan = user.optString("jabatan", "").trim();

                            if (cabang.equalsIgnoreCase(kodeCabangRequest)
                                    && jabatan.equalsIgnoreCase("KTB")) {

                                nikKtb = user.optString("nik", "").trim();
                                namaKtb = user.optString("nama", "").trim();
                                break;
                            }
                        }

                        // No match, or a match without a nik, ends the chain with a message.
                        if (nikKtb.isEmpty()) {
                            Log.e(TAG_NOTIF, "KTB tidak ditemukan | cabang=" + kodeCabangRequest);
                            Toast.makeText(this,
                                    "KTB cabang " + kodeCabangRequest + " tidak ditemukan",
                                    Toast.LENGTH_LONG).show();
                            return;
                        }

                        Log.d(TAG_NOTIF, "KTB ditemukan | cabang=" + kodeCabangRequest
                                + " | NIK=" + nikKtb
                                + " | nama=" + namaKtb);

                        cariTokenKtb(
                                nikKtb,
                                namaKtb,
                                barcode,
                                namaProdukSelisih,
                                rakOpname,
                                qtySystem,
                                qtyOpname,
                                selisih
                        );

                    } catch (Exception e) {
                        Log.e(TAG_NOTIF, "Response user_pos tidak valid", e);
                        Toast.makeText(this, "Response user_pos tidak valid", Toast.LENGTH_LONG).show();
                    }
                },
                error -> {
                    String detail = getVolleyErrorDetail(error);
                    Log.e(TAG_NOTIF, "Gagal mengambil user_pos: " + detail);
                    Toast.makeText(this, "Gagal mencari KTB cabang " + kodeCabangRequest, Toast.LENGTH_LONG).show();
                }
        );

        // Each difference item fetches the full user list again, as its own request.
        request.setTag(TAG_USER_POS);
        request.setShouldCache(false);
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 0, 1f));

        requestQueue.add(request);
    }

    private void cariTokenKtb(
            String nikKtb,
            String namaKtb,
            String barcode,
            String namaProdukSelisih,
            String rakOpname,
            double qtySystem,
            double qtyOpname,
            double selisih
    ) {
        // Second step: looks up the device token for the KTB's nik and forwards it to
        // kirimNotifikasiKtb. Apart from the token-not-found message, failures here are only
        // logged.
        StringRequest request = new StringRequest(
                Request.Method.GET,
                OpnameApiConfig.DEVICE_ANDROID(),
                response -> {
                    try {
                        // Here an object response is read only from its data key.
                        Object responseJson = new JSONTokener(response).nextValue();
                        JSONArray deviceArray = null;

                        if (responseJson instanceof JSONArray) {
                            deviceArray = (JSONArray) responseJson;
                        } else if (responseJson instanceof JSONObject) {
                            JSONObject obj = (JSONObject) responseJson;
                            deviceArray = obj.optJSONArray("data");
                        }

                        if (deviceArray == null) {
                            Log.e(TAG_NOTIF, "Format device_android tidak valid");
                            return;
                        }

                        String tokenKtb = "";
                        String deviceKtb = "";

                        // First device of this NIK that has a non-empty token
                        for (int i = 0; i < deviceArray.length(); i++) {
                            JSONObject device = deviceArray.optJSONObject(i);
                            if (device == null) continue;

                            String nik = device.optString("nik", "").trim();
                            // The nik must match exactly, case included, after trimming.
                            if (!nikKtb.equals(nik)) continue;

                            String tokenDevice = device.optString("token", "").trim();
                            if (tokenDevice.isEmpty()) continue;

                            tokenKtb = tokenDevice;
                            deviceKtb = device.optString("device", "").trim();
                            break;
                        }

                        if (tokenKtb.isEmpty()) {
                            Log.e(TAG_NOTIF, "Token KTB tidak ditemukan. NIK=" + nikKtb);
                            Toast.makeText(this, "Token tidak ditemukan untuk NIK " + nikKtb, Toast.LENGTH_LONG).show();
                            return;
                        }

                        Log.d(TAG_NOTIF, "Token ditemukan untuk NIK=" + nikKtb + ", device=" + deviceKtb);

                        kirimNotifikasiKtb(
                                nikKtb,
                                namaKtb,
                                tokenKtb,
                                deviceKtb,
                                barcode,
                                namaProdukSelisih,
                                rakOpname,
                                qtySystem,
                                qtyOpname,
                                selisih
                        );

                    } catch (Exception e) {
                        Log.e(TAG_NOTIF, "Response device_android tidak valid", e);
                    }
                },
                error -> Log.e(TAG_NOTIF, "Gagal mengambil device_android: " + error)
        );

        request.setTag(TAG_DEVICE);
        request.setShouldCache(false);
        // Five-second timeout with no retry.
        request.setRetryPolicy(new DefaultRetryPolicy(5000, 0, 1f));

        requestQueue.add(request);
    }

    private void kirimNotifikasiKtb(
            String nikKtb,
            String namaKtb,
            String tokenKtb,
            String deviceKtb,
            String barcode,
            String namaProdukSelisih,
            String rakOpname,
            double qtySystem,
            double qtyOpname,
            double selisih
    ) {
        // Any positive difference is LEBIH, and zero or negative is KURANG; the only caller path
        // passes non-zero values.
        String statusSelisih = selisih > 0 ? "LEBIH" : "KURANG";

        // Session values may be null and are turned into empty strings so the message never
        // contains the word null.
        String kodeCabang = opnameSession.getKodeCabang();
        String namaCabang = opnameSession.getNamaCabang();
        String nikOpname = opnameSession.getUsername();
        String namaOpname = opnameSession.getNama();

        kodeCabang = kodeCabang == null ? "" : kodeCabang.trim();
        namaCabang = namaCabang == null ? "" : namaCabang.trim();
        nikOpname = nikOpname == null ? "" : nikOpname.trim();
        namaOpname = namaOpname == null ? "" : namaOpname.trim();

        String title = "Selisih Opname " + statusSelisih;

        // Quantities go through formatQty, so a difference of -2.5 reads -2,5 in the message.
        String message = "SELISIH STOK OPNAME\n\n"
                + "Cabang: " + kodeCabang + " - " + namaCabang + "\n"
                + "Nama: " + namaOpname + "\n"
                + "NIK: " + nikOpname + "\n\n"
                + "Rak: " + rakOpname + "\n"
                + "Barcode: " + barcode + "\n"
                + "Produk: " + namaProdukSelisih + "\n\n"
                + "Stok Sistem: " + formatQty(qtySystem) + "\n"
                + "Qty Opname: " + formatQty(qtyOpname) + "\n"
                + "Selisih: " + formatQty(selisih);

        try {
            // Top-level fields describe the notification itself, while the data object repeats the
            // figures as raw numbers next to the KTB and branch details.
            JSONObject payload = new JSONObject();
            payload.put("app", "Opname");
            payload.put("token", tokenKtb);
            payload.put("device", deviceKtb);
            payload.put("title", title);
            payload.put("message", message);
            payload.put("status", 0);
            payload.put("is_read", 0);

            JSONObject data = new JSONObject();
            data.put("jenis", "selisih_opname");
            data.put("kategori_selisih", statusSelisih);
            data.put("nik_ktb", nikKtb);
            data.put("nama_ktb", namaKtb);
            data.put("br_id", brId);
            data.put("kode_cabang", kodeCabang);
            data.put("nama_cabang", namaCabang);
            data.put("ra_code", rakOpname);
            data.put("barcode", barcode);
            data.put("produk", namaProdukSelisih);
            data.put("stok_sistem", qtySystem);
            data.put("qty_opname", qtyOpname);
            data.put("selisih", selisih);

            payload.put("data", data);

            // JsonObjectRequest sends payload as the JSON body and expects a JSON object back; a
            // reply that is not an object goes to the error callback.
            JsonObjectRequest notifRequest = new JsonObjectRequest(
                    Request.Method.POST,
                    OpnameApiConfig.NOTIF_STORE(),
                    payload,
                    response -> {
                        Log.d(TAG_NOTIF, "Notif berhasil: " + response);
                        Toast.makeText(this,
                                "Notifikasi selisih dikirim ke " + namaKtb + " (" + nikKtb + ")",
                                Toast.LENGTH_SHORT).show();
                    },
                    error -> {
                        String detail = getVolleyErrorDetail(error);
                        Log.e(TAG_NOTIF, "Notif gagal: " + detail);
                    }
            );

            notifRequest.setTag(TAG_NOTIF_STORE);
            notifRequest.setShouldCache(false);
            // Eight-second timeout with no retry.
            notifRequest.setRetryPolicy(new DefaultRetryPolicy(8000, 0, 1f));

            requestQueue.add(notifRequest);

        } catch (Exception e) {
            // JSONObject.put throws a checked JSONException, so the build is wrapped; when it
            // fails, nothing is sent.
            Log.e(TAG_NOTIF, "Gagal membuat payload notifikasi", e);
        }
    }

    private String getVolleyErrorDetail(VolleyError error) {
        // Builds a readable error: the HTTP status and body when the server answered, otherwise
        // the exception message, otherwise its toString. For example, a 500 with body {"msg":"x"}
        // gives HTTP 500 - {"msg":"x"}.
        if (error == null) return "Unknown error";

        if (error.networkResponse != null) {
            int code = error.networkResponse.statusCode;
            String body = "";

            try {
                if (error.networkResponse.data != null) {
                    // Decoded with the platform default charset.
                    body = new String(error.networkResponse.data);
                }
            } catch (Exception ignored) {
            }

            return "HTTP " + code + " - " + body;
        }

        if (error.getMessage() != null) {
            return error.getMessage();
        }

        return error.toString();
    }

    private void prosesOpname() {
        // Posts the finish request for the whole rack; on success it notifies for each reported
        // difference, clears the list and closes the screen after a dialog. While set, the flag
        // also keeps cekTombolProses from enabling the button.
        if (sedangProses) return;
        sedangProses = true;

        btnProses.setEnabled(false);
        btnProses.setText("MEMPROSES...");

        requestQueue.cancelAll(TAG_FINISH);

        StringRequest request = new StringRequest(
                Request.Method.POST,
                OpnameApiConfig.FINISH(this),
                response -> {
                    // The flag is cleared before the outcome is checked, so cekTombolProses below
                    // can enable the button again after a failure.
                    sedangProses = false;
                    btnProses.setText("PROSES");

                    Log.d(TAG_FINISH, "RESPONSE FINISH: " + response);

                    try {
                        JSONObject json = new JSONObject(response);
                        boolean kode = json.optBoolean("kode", false);

                        JSONArray result = json.optJSONArray("result");
                        JSONObject msg = null;

                        if (result != null && result.length() > 0) {
                            msg = result.optJSONObject(0);
                        }

                        if (kode) {
                            // jumlah_selisih is only logged; the notifications are driven by the
                            // selisih array.
                            int jumlahSelisih = msg != null
                                    ? msg.optInt("jumlah_selisih", 0)
                                    : 0;

                            JSONArray selisihJson = msg != null
                                    ? msg.optJSONArray("selisih")
                                    : null;

                            Log.d(TAG_NOTIF, "FINISH OPNAME | jumlah_selisih=" + jumlahSelisih);

                            if (selisihJson != null && selisihJson.length() > 0) {
                                for (int i = 0; i < selisihJson.length(); i++) {
                                    JSONObject item = selisihJson.optJSONObject(i);
                                    if (item == null) continue;

                                    String barcode = item.optString("p_code", "").trim();
                                    String namaProdukSelisih = item.optString("p_name", "").trim();
                                    double qtySystem = item.optDouble("qty_system", 0);
                                    double qtyOpname = item.optDouble("qty_opname", 0);
                                    double selisih = item.optDouble("selisih", 0);
                                    // status_selisih is only logged here; kirimNotifikasiKtb
                                    // derives its own label from the sign of selisih.
                                    String status = item.optString("status_selisih", selisih > 0 ? "LEBIH" : "KURANG");

                                    Log.d(TAG_NOTIF, "ITEM SELISIH | barcode=" + barcode
                                            + " | stok=" + qtySystem
                                            + " | opname=" + qtyOpname
                                            + " | selisih=" + selisih
                                            + " | status=" + status);

                                    // The tolerance treats tiny floating differences as zero, so
                                    // 0.0000005 sends nothing while 0.5 starts a chain; each
                                    // qualifying item starts its own independent chain of three
                                    // requests.
                                    if (Math.abs(selisih) > 0.000001) {
                                        cariKtbDanKirimNotifikasi(
                                                barcode,
                                                namaProdukSelisih,
                                                raCode,
                                                qtySystem,
                                                qtyOpname,
                                                selisih
                                        );
                                    }
                                }
                            } else {
                                Log.d(TAG_NOTIF, "FINISH tanpa selisih. Notifikasi tidak dikirim.");
                            }

                            // List and map are cleared before the dialog so the finish button
                            // turns inactive at once.
                            layoutDataOpname.removeAllViews();
                            itemMap.clear();
                            cekTombolProses();

                            tampilDialogSuksesLaluKembali();

                        } else {
                            // On a server refusal the rows stay, and the button is enabled again
                            // because sedangProses is already false.
                            cekTombolProses();

                            String pesan = msg != null
                                    ? msg.optString("msg", "Gagal proses opname")
                                    : "Gagal proses opname";

                            Toast.makeText(this, pesan, Toast.LENGTH_LONG).show();
                        }

                    } catch (Exception e) {
                        cekTombolProses();
                        Log.e(TAG_FINISH, "Response proses tidak valid", e);
                        Toast.makeText(this,
                                "Response proses tidak valid: " + e.getMessage(),
                                Toast.LENGTH_LONG).show();
                    }
                },
                error -> {
                    sedangProses = false;
                    btnProses.setText("PROSES");
                    cekTombolProses();

                    String detail = getVolleyErrorDetail(error);
                    Log.e(TAG_FINISH, "Gagal proses opname: " + detail);
                    Toast.makeText(this, "Gagal proses opname.\n" + detail, Toast.LENGTH_LONG).show();
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                // Finish sends only branch, user, jenis and rack; the counts were already sent one
                // by one by each save.
                Map<String, String> params = new HashMap<>();
                params.put("br_id", String.valueOf(brId));
                params.put("user_id", String.valueOf(userId));
                params.put("jenis", jenis);
                params.put("ra_id", String.valueOf(raId));
                return params;
            }
        };

        request.setTag(TAG_FINISH);
        request.setShouldCache(false);
        // Eight-second timeout with no retry, so Volley never resubmits a finish.
        request.setRetryPolicy(new DefaultRetryPolicy(8000, 0, 1f));

        requestQueue.add(request);
    }

    private void tampilDialogSuksesLaluKembali() {
        // Shows a non-cancelable success dialog with a transparent window background and light
        // dimming, then dismisses it and finishes the activity after 2 seconds on the main
        // handler.
        View view = getLayoutInflater().inflate(R.layout.dialog_sukses_opname, null);

        AlertDialog dialog = new AlertDialog.Builder(this)
                .setView(view)
                .setCancelable(false)
                .create();

        dialog.show();

        // The window is adjusted after show, when getWindow has a decor to style; it may still be
        // null, hence the check.
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setDimAmount(0.35f);
        }

        handler.postDelayed(() -> {
            dialog.dismiss();
            finish();
        }, 2000);
    }

    private void cekTombolProses() {
        // The only place that decides the finish button's state: it is enabled only with at least
        // one saved row and no finish in flight, and the tint follows the same value.
        boolean aktif = itemMap.size() > 0 && !sedangProses;
        btnProses.setEnabled(aktif);

        btnProses.setBackgroundTintList(
                ColorStateList.valueOf(Color.parseColor(aktif ? "#71ED09" : "#BDBDBD"))
        );
    }

    private void tambahAtauUpdateItem(String barcode, String nama, String qty) {
        // An existing barcode has its tagged name and quantity views updated in place. A new
        // barcode gets a card with the barcode, a one-pixel divider and a row holding the name and
        // a right-aligned quantity, which is appended and recorded in itemMap.
        if (itemMap.containsKey(barcode)) {
            LinearLayout old = itemMap.get(barcode);
            if (old == null) return;

            TextView txtNama = old.findViewWithTag("nama");
            TextView txtQty = old.findViewWithTag("qty");

            if (txtNama != null) txtNama.setText(nama);
            if (txtQty != null) txtQty.setText(qty);
            return;
        }

        // Only new rows advance the counter: the first row makes it 1 and takes the odd branch,
        // the second takes the even one, and so on.
        nomorWarna++;

        int bg = nomorWarna % 2 == 0
                ? Color.parseColor("#F3F4F6")
                : Color.parseColor("#FFFFFF");

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(bg);
        layout.setPadding(14, 4, 14, 4);
        layout.setElevation(4f);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        layoutParams.setMargins(4, 8, 0, 8);
        layout.setLayoutParams(layoutParams);

        TextView txtBarcode = new TextView(this);
        txtBarcode.setText(barcode);
        txtBarcode.setTextColor(Color.BLACK);
        txtBarcode.setTextSize(15);
        txtBarcode.setPadding(4, 2, 4, 2);

        View line = new View(this);
        line.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                1
        ));
        line.setBackgroundColor(Color.parseColor("#111111"));

        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setPadding(4, 4, 4, 2);

        TextView txtNama = new TextView(this);
        // The tags let the update branch find these views later with findViewWithTag.
        txtNama.setTag("nama");
        txtNama.setText(nama);
        txtNama.setTextColor(Color.BLACK);
        txtNama.setTextSize(15);
        txtNama.setSingleLine(false);
        // Zero width with weight 1 lets the name take the remaining space and wrap, leaving the
        // quantity at its natural width on the right.
        txtNama.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        TextView txtQty = new TextView(this);
        txtQty.setTag("qty");
        txtQty.setText(qty);
        txtQty.setTextColor(Color.BLACK);
        txtQty.setTextSize(15);
        txtQty.setPadding(10, 0, 4, 0);
        txtQty.setGravity(Gravity.END);

        row.addView(txtNama);
        row.addView(txtQty);

        layout.addView(txtBarcode);
        layout.addView(line);
        layout.addView(row);

        layoutDataOpname.addView(layout);
        itemMap.put(barcode, layout);
    }

    private String formatQty(double angka) {
        // Formats with dot grouping and comma decimals, at most two decimals and no trailing
        // zeros: 1234.567 gives 1.234,57, 2.0 gives 2 and 0.5 gives 0,5.
        DecimalFormatSymbols symbols = new DecimalFormatSymbols();
        symbols.setGroupingSeparator('.');
        symbols.setDecimalSeparator(',');

        DecimalFormat formatter = new DecimalFormat("#,##0.##", symbols);
        return formatter.format(angka);
    }

    @Override
    protected void onDestroy() {
        // Removing the debounce task stops a lookup from starting after the screen is gone.
        if (barcodeRunnable != null) {
            handler.removeCallbacks(barcodeRunnable);
        }

        // Only these three tags are cancelled. The notification chains (user_pos, device, notif)
        // go on after the success dialog closes the screen, so each difference still reaches the KTB.
        if (requestQueue != null) {
            requestQueue.cancelAll(TAG_PRODUCT);
            requestQueue.cancelAll(TAG_SAVE);
            requestQueue.cancelAll(TAG_FINISH);
        }

        super.onDestroy();
    }
}
