/*
 * Shows the racks of the branch in the opname session, filtered by type (TOKO or GUDANG) and by a
 * search text, and opens OpnameScanActivity for the tapped rack. On create and on each type
 * change, cekOpnameLaluLoadRak checks the session and posts a check-opname request. If that allows
 * it, or fails or cannot be parsed, loadRak fetches the racks with a GET. The flag sedangMemuatRak
 * keeps a second load from starting while one is running. Each callback compares its captured type
 * with the current jenis and drops responses for an old type. semuaRakList holds every parsed
 * rack, and rakList holds the filtered subset that the adapter shows.
 */
package com.obrevel.erpmobile;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class RakActivity extends AppCompatActivity {

    /**
     * Both requests carry one of these tags so that a type change, a server switch and onDestroy
     * can cancel the check and the rack load together.
     */
    private static final String TAG_CHECK_OPNAME = "CHECK_OPNAME";
    private static final String TAG_LOAD_RAK = "LOAD_RAK";

    private ListView listRak;
    private EditText edtCariRak;
    private RadioGroup rgJenis;
    private RadioButton rbToko;
    private RadioButton rbGudang;
    private TextView txtInfoUser;
    private TextView btnSettingServer;

    private ArrayAdapter<RakModel> adapterRak;

    private RequestQueue requestQueue;
    private OpnameSession opnameSession;

    /**
     * Holds what the last rack response gave. rakList is the adapter's own list, so it is changed
     * in place and never reassigned.
     */
    private final ArrayList<RakModel> semuaRakList = new ArrayList<>();
    private final ArrayList<RakModel> rakList = new ArrayList<>();

    /**
     * Holds either "TOKO" or "GUDANG". It is sent as the request parameter and compared with each
     * request's captured copy.
     */
    private String jenis = "TOKO";
    /**
     * This is set when the check request is queued and cleared on each path that ends the load.
     * While it is true, cekOpnameLaluLoadRak returns without doing anything.
     */
    private boolean sedangMemuatRak = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_rak);

        opnameSession = new OpnameSession(this);
        requestQueue = NetworkClient.queue(this);

        // With no server set, this opens the settings screen and returns before initView, so none
        // of the view fields are assigned.
        if (!opnameSession.hasServer()) {
            bukaHalamanSettingServer();
            return;
        }

        if (!opnameSession.isSessionValid()) {
            Toast.makeText(this, "Silakan login opname terlebih dahulu", Toast.LENGTH_SHORT).show();

            Intent intent = new Intent(this, OpnameLoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return;
        }

        initView();
        tampilkanInfoCabang();
        setupAdapter();

        // The radio is set before setupListener runs, so this does not fire the change listener or
        // start a second load.
        jenis = "TOKO";
        rbToko.setChecked(true);

        setupListener();

        cekOpnameLaluLoadRak();
    }

    private void initView() {
        listRak = findViewById(R.id.listRak);
        edtCariRak = findViewById(R.id.edtCariRak);

        rgJenis = findViewById(R.id.rgJenis);
        rbToko = findViewById(R.id.rbToko);
        rbGudang = findViewById(R.id.rbGudang);

        txtInfoUser = findViewById(R.id.txtInfoUser);
        btnSettingServer = findViewById(R.id.btnSettingServer);
    }

    private void tampilkanInfoCabang() {
        String kodeCabang = opnameSession.getKodeCabang();
        String namaCabang = opnameSession.getNamaCabang();

        String kode = kodeCabang == null ? "" : kodeCabang.trim();
        String nama = namaCabang == null ? "" : namaCabang.trim();

        // For example, kode "C01" and nama "Pusat" give "C01 - Pusat". With only nama set, the
        // text is "Pusat".
        if (!kode.isEmpty() && !nama.isEmpty()) {
            txtInfoUser.setText(kode + " - " + nama);
        } else if (!kode.isEmpty()) {
            txtInfoUser.setText(kode);
        } else if (!nama.isEmpty()) {
            txtInfoUser.setText(nama);
        } else {
            txtInfoUser.setText("Cabang tidak tersedia");
        }
    }

    /**
     * Each RakModel is shown through toString, which returns raCode. Because the adapter wraps
     * rakList itself, a list change only needs notifyDataSetChanged.
     */
    private void setupAdapter() {
        adapterRak = new ArrayAdapter<>(
                this,
                android.R.layout.simple_list_item_1,
                rakList
        );

        listRak.setAdapter(adapterRak);
    }

    private void setupListener() {
        btnSettingServer.setOnClickListener(v -> tampilKonfirmasiGantiServer());

        edtCariRak.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs on every keystroke and filters semuaRakList locally, with no network call.
                String keyword = s == null ? "" : s.toString();
                filterRak(keyword);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        rgJenis.setOnCheckedChangeListener((group, checkedId) -> {
            String jenisBaru = checkedId == R.id.rbGudang ? "GUDANG" : "TOKO";

            // Re-checking the selected button gives the same type and leaves the list and requests
            // as they are.
            if (jenisBaru.equals(jenis)) {
                return;
            }

            jenis = jenisBaru;

            // Cancelling both requests and clearing the flag lets the new type start loading at
            // once. The guard in cekOpnameLaluLoadRak would otherwise return.
            requestQueue.cancelAll(TAG_CHECK_OPNAME);
            requestQueue.cancelAll(TAG_LOAD_RAK);

            sedangMemuatRak = false;

            kosongkanRak();

            // setText("") fires onTextChanged, which filters the list that was just emptied.
            // Skipping an empty field avoids a needless pass.
            if (edtCariRak.getText() != null && edtCariRak.getText().length() > 0) {
                edtCariRak.setText("");
            }

            cekOpnameLaluLoadRak();
        });

        listRak.setOnItemClickListener((parent, view, position, id) -> {
            RakModel rak = null;

            // The position indexes rakList, the filtered list, and not semuaRakList.
            if (position >= 0 && position < rakList.size()) {
                rak = rakList.get(position);
            }

            if (rak == null) {
                return;
            }

            Intent intent = new Intent(this, OpnameScanActivity.class);
            intent.putExtra("ra_id", rak.getId());
            intent.putExtra("ra_code", rak.getRaCode());
            intent.putExtra("jenis", jenis);
            intent.putExtra("br_id", opnameSession.getBrId());
            startActivity(intent);
        });
    }

    private void filterRak(String keyword) {
        // Matching is a case-insensitive substring test on raCode, and Locale.ROOT keeps
        // lowercasing the same on every device. For example, "a1 " becomes "a1", which matches
        // "RAK-A12".
        String cari = keyword == null ? "" : keyword.trim().toLowerCase(Locale.ROOT);

        rakList.clear();

        if (cari.isEmpty()) {
            // An empty or whitespace-only keyword shows every loaded rack.
            rakList.addAll(semuaRakList);
        } else {
            for (RakModel rak : semuaRakList) {
                if (rak == null) {
                    continue;
                }

                String kodeRak = rak.getRaCode() == null
                        ? ""
                        : rak.getRaCode().toLowerCase(Locale.ROOT);

                if (kodeRak.contains(cari)) {
                    rakList.add(rak);
                }
            }
        }

        if (adapterRak != null) {
            adapterRak.notifyDataSetChanged();
        }
    }

    /**
     * The load is a chain of two requests: this check-opname POST, then loadRak's GET.
     * sedangMemuatRak stays true across both requests until loadRak finishes or a branch here
     * clears it.
     */
    private void cekOpnameLaluLoadRak() {
        if (sedangMemuatRak) {
            return;
        }

        if (!opnameSession.hasServer()) {
            bukaHalamanSettingServer();
            return;
        }

        if (!opnameSession.isSessionValid()) {
            // The session check repeats here because this also runs after type changes, not only
            // on create.
            Intent intent = new Intent(this, OpnameLoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return;
        }

        sedangMemuatRak = true;

        // Responses for a jenis that is no longer selected are ignored
        String jenisRequest = jenis;

        requestQueue.cancelAll(TAG_CHECK_OPNAME);
        requestQueue.cancelAll(TAG_LOAD_RAK);

        StringRequest request = new StringRequest(
                Request.Method.POST,
                OpnameApiConfig.CHECK_OPNAME(this),
                response -> {
                    // Clearing the flag here stops a stale response from leaving the screen
                    // locked.
                    if (!jenisRequest.equals(jenis)) {
                        sedangMemuatRak = false;
                        return;
                    }

                    try {
                        JSONObject json = new JSONObject(response);

                        boolean kode = json.optBoolean("kode", false);
                        JSONArray result = json.optJSONArray("result");

                        JSONObject row = null;
                        if (result != null && result.length() > 0) {
                            // Only the first result row is read, and only for its "msg" text when
                            // the check refuses.
                            row = result.optJSONObject(0);
                        }

                        // If the server allows it, loadRak keeps the flag set. A refusal clears
                        // the list and shows the server's message, or the default text when no row
                        // is present.
                        if (kode) {
                            loadRak(jenisRequest);
                        } else {
                            sedangMemuatRak = false;
                            kosongkanRak();

                            String pesan = "Opname belum bisa dilakukan";

                            if (row != null) {
                                pesan = row.optString("msg", "Opname belum bisa dilakukan");
                            }

                            Toast.makeText(this, pesan, Toast.LENGTH_LONG).show();
                        }

                    } catch (Exception e) {
                        // If the response cannot be parsed, the racks still load as though the
                        // check had passed, as long as the type is unchanged. The error handler
                        // below does the same for network errors.
                        if (jenisRequest.equals(jenis)) {
                            loadRak(jenisRequest);
                        } else {
                            sedangMemuatRak = false;
                        }
                    }
                },
                error -> {
                    if (jenisRequest.equals(jenis)) {
                        loadRak(jenisRequest);
                    } else {
                        sedangMemuatRak = false;
                    }
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();

                params.put("br_id", String.valueOf(opnameSession.getBrId()));
                params.put("jenis", jenisRequest);

                return params;
            }
        };

        request.setTag(TAG_CHECK_OPNAME);
        request.setShouldCache(false);
        // Sets a 4000 ms timeout with 0 retries, so a failure reaches the error listener after one
        // attempt.
        request.setRetryPolicy(new DefaultRetryPolicy(
                4000,
                0,
                1
        ));

        requestQueue.add(request);
    }

    private void loadRak(String jenisRequest) {
        if (!opnameSession.hasServer()) {
            sedangMemuatRak = false;
            bukaHalamanSettingServer();
            return;
        }

        // A type change between the check and this call ends this load here.
        if (!jenisRequest.equals(jenis)) {
            sedangMemuatRak = false;
            return;
        }

        int brId = opnameSession.getBrId();

        // A branch id of zero or less stops the load before any request is sent.
        if (brId <= 0) {
            sedangMemuatRak = false;
            Toast.makeText(this, "ID cabang tidak valid", Toast.LENGTH_LONG).show();
            return;
        }

        String url = OpnameApiConfig.RACKS(this, brId, jenisRequest);

        StringRequest request = new StringRequest(
                Request.Method.GET,
                url,
                response -> {
                    // A stale response leaves the flag alone, because the type change already
                    // cleared it for the newer load.
                    if (!jenisRequest.equals(jenis)) {
                        return;
                    }

                    sedangMemuatRak = false;

                    try {
                        JSONObject json = new JSONObject(response);

                        boolean kode = json.optBoolean("kode", false);
                        JSONObject result = json.optJSONObject("result");
                        JSONArray data = result == null ? null : result.optJSONArray("data");

                        semuaRakList.clear();
                        rakList.clear();

                        // The lists were already cleared, so a response with kode false or no
                        // "data" array leaves the screen empty.
                        if (kode && data != null) {
                            for (int i = 0; i < data.length(); i++) {
                                JSONObject obj = data.optJSONObject(i);

                                if (obj == null) {
                                    continue;
                                }

                                int idRak = obj.optInt("id", 0);
                                String kodeRak = obj.optString("ra_code", "").trim();

                                // Rows with a non-positive id or an empty ra_code are skipped. For
                                // example, {"id":0,"ra_code":"A1"} is dropped.
                                if (idRak > 0 && !kodeRak.isEmpty()) {
                                    semuaRakList.add(new RakModel(idRak, kodeRak));
                                }
                            }

                            // Re-applies whatever the user typed while the request was running, so
                            // the list matches the search field.
                            filterRak(edtCariRak.getText() == null ? "" : edtCariRak.getText().toString());

                            if (semuaRakList.isEmpty()) {
                                Toast.makeText(
                                        this,
                                        "Rak tidak ditemukan untuk jenis " + jenisRequest,
                                        Toast.LENGTH_LONG
                                ).show();
                            }

                        } else {
                            // The lists are already empty here, so this only tells the adapter to
                            // redraw the empty list.
                            filterRak("");

                            String pesan = "Rak tidak ada";

                            if (result != null) {
                                pesan = result.optString("msg", "Rak tidak ada");
                            }

                            Toast.makeText(this, pesan, Toast.LENGTH_LONG).show();
                        }

                    } catch (Exception e) {
                        // Parse errors clear both lists, and the exception message is shown in the
                        // toast.
                        kosongkanRak();
                        Toast.makeText(
                                this,
                                "Response rak tidak valid: " + e.getMessage(),
                                Toast.LENGTH_LONG
                        ).show();
                    }
                },
                error -> {
                    if (!jenisRequest.equals(jenis)) {
                        return;
                    }

                    sedangMemuatRak = false;
                    kosongkanRak();

                    Toast.makeText(
                            this,
                            "Gagal mengambil rak " + jenisRequest + ". Periksa koneksi server.",
                            Toast.LENGTH_LONG
                    ).show();
                }
        );

        request.setTag(TAG_LOAD_RAK);
        request.setShouldCache(false);
        request.setRetryPolicy(new DefaultRetryPolicy(
                4000,
                0,
                1
        ));

        requestQueue.add(request);
    }

    /**
     * On confirm, this cancels pending requests, wipes the whole session and restarts
     * OpnameActivity in a fresh task with the old back stack cleared.
     */
    private void tampilKonfirmasiGantiServer() {
        new AlertDialog.Builder(this)
                .setTitle("Pindah Cabang")
                .setMessage("IP server dan login opname lama akan dihapus. Silakan masukkan IP server cabang baru.")
                .setNegativeButton("Batal", null)
                .setPositiveButton("Lanjut", (dialog, which) -> {
                    requestQueue.cancelAll(TAG_CHECK_OPNAME);
                    requestQueue.cancelAll(TAG_LOAD_RAK);

                    sedangMemuatRak = false;

                    opnameSession.clearAll();

                    Intent intent = new Intent(this, OpnameActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    finish();
                })
                .show();
    }

    private void bukaHalamanSettingServer() {
        Intent intent = new Intent(this, OpnameActivity.class);
        // Unlike the switch dialog, this does not clear the task. It only brings OpnameActivity up
        // and finishes this screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Empties both lists. The adapter null check covers a call made before setupAdapter has run.
     */
    private void kosongkanRak() {
        semuaRakList.clear();
        rakList.clear();

        if (adapterRak != null) {
            adapterRak.notifyDataSetChanged();
        }
    }

    @Override
    protected void onDestroy() {
        // The queue is null if onCreate never reached NetworkClient.queue. Cancelling stops Volley
        // from delivering callbacks to a destroyed activity.
        if (requestQueue != null) {
            requestQueue.cancelAll(TAG_CHECK_OPNAME);
            requestQueue.cancelAll(TAG_LOAD_RAK);
        }

        super.onDestroy();
    }

    /**
     * An immutable rack row. toString returns raCode because ArrayAdapter uses it as the row text.
     */
    public static class RakModel {
        private final int id;
        private final String raCode;

        public RakModel(int id, String raCode) {
            this.id = id;
            this.raCode = raCode;
        }

        public int getId() {
            return id;
        }

        public String getRaCode() {
            return raCode;
        }

        @Override
        public String toString() {
            return raCode;
        }
    }
}
