/*
 * Records one pengajian attendance entry for the user whose nik is stored in the USER_DATA
 * preferences. On start it sends two GET requests through one Volley queue. The employee list
 * supplies the name, cabang and jabatan the submission needs. The attendance history's first row
 * for this nik marks the user as already present and locks the form. prosesAbsen checks the shared
 * flags and fields in a fixed order before simpanAbsensi posts the entry; success and HTTP 409
 * both lock the form, while other failures re-enable it, and onDestroy cancels whatever is still
 * pending.
 */
package com.obrevel.erpmobile;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class AbsenPengajianActivity extends AppCompatActivity {

    /**
     * Every request on this screen goes through this one queue, so onDestroy can cancel all of
     * them at once.
     */
    private RequestQueue requestQueue;

    private Spinner spinnerAbsensi;
    private EditText edtKeterangan;
    private AppCompatButton btnHadir;

    private LinearLayout layoutRowData;

    private TextView txtRiwayatNik;
    private TextView txtRiwayatNama;
    private TextView txtRiwayatCabang;
    private TextView txtRiwayatMasuk;
    private TextView txtRiwayatStatus;
    private TextView txtDataKosong;

    /**
     * Trimmed in loadUserData; when it is empty, both loaders and prosesAbsen stop before any
     * network call.
     */
    private String nik = "";
    private String nama = "";
    /**
     * "-" means the value has not been loaded from the employee list yet, and prosesAbsen refuses
     * to submit while cabang or namaJabatan still hold it.
     */
    private String cabang = "-";
    private String namaJabatan = "-";

    /**
     * Set by a successful save, by an HTTP 409 reply, or by any history row for this nik.
     * setupDefaultRiwayat clears it again.
     */
    private boolean sudahAbsen = false;
    /**
     * True only after the employee list held a row whose nik matches; a failed fetch, a parse
     * error or no match leaves it false.
     */
    private boolean dataKaryawanSiap = false;
    /**
     * Guards against double submission: set before the POST is queued and cleared in every
     * response path and in the catch block.
     */
    private boolean sedangMenyimpan = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_absen_pengajian);

        HeaderHelper.applyGreen(this);

        requestQueue = NetworkClient.newQueue(this);

        // Views must be bound before setupDefaultRiwayat and setupSpinner touch them, and nik must
        // be loaded before either loader reads it.
        initView();
        loadUserData();

        // Shows the empty placeholders and an enabled form until the history response decides
        // otherwise.
        setupDefaultRiwayat();
        setupSpinner();

        // These two requests run in parallel and their responses can arrive in either order; each
        // one only updates its own fields and views.
        loadDataKaryawanRealtime();
        loadRiwayatNgaji();

        btnHadir.setOnClickListener(v -> prosesAbsen());
    }

    private void initView() {
        spinnerAbsensi = findViewById(R.id.spinnerAbsensi);
        edtKeterangan = findViewById(R.id.edtKeterangan);
        btnHadir = findViewById(R.id.btnHadir);

        layoutRowData = findViewById(R.id.layoutRowData);

        txtRiwayatNik = findViewById(R.id.txtRiwayatNik);
        txtRiwayatNama = findViewById(R.id.txtRiwayatNama);
        txtRiwayatCabang = findViewById(R.id.txtRiwayatCabang);
        txtRiwayatMasuk = findViewById(R.id.txtRiwayatMasuk);
        txtRiwayatStatus = findViewById(R.id.txtRiwayatStatus);
        txtDataKosong = findViewById(R.id.txtDataKosong);
    }

    private void loadUserData() {
        // A missing nik becomes an empty string and a missing or blank name becomes "User". Both
        // are then trimmed, so " 123 " is matched as "123".
        SharedPreferences sharedPreferences = getSharedPreferences("USER_DATA", MODE_PRIVATE);

        nik = sharedPreferences.getString("nik", "");
        nama = sharedPreferences.getString("nama", "User");

        if (nik == null) {
            nik = "";
        }

        if (nama == null || nama.trim().isEmpty()) {
            nama = "User";
        }

        nik = nik.trim();
        nama = nama.trim();
    }

    private void setupDefaultRiwayat() {
        // Besides clearing the display, this re-enables the form and resets sudahAbsen. The
        // history loader calls it when no row matches, on a parse error and on a network error.
        sudahAbsen = false;

        layoutRowData.setVisibility(View.GONE);
        txtDataKosong.setVisibility(View.VISIBLE);

        txtRiwayatNik.setText("NIK : -");
        txtRiwayatNama.setText("Nama : -");
        txtRiwayatCabang.setText("Cabang : -");
        txtRiwayatMasuk.setText("Masuk : -");
        txtRiwayatStatus.setText("Status : -");

        btnHadir.setEnabled(true);
        btnHadir.setText("Hadir");

        spinnerAbsensi.setEnabled(true);
        edtKeterangan.setEnabled(true);
    }

    private void loadDataKaryawanRealtime() {
        if (nik.isEmpty()) {
            dataKaryawanSiap = false;
            Toast.makeText(this, "NIK pengguna tidak ditemukan", Toast.LENGTH_SHORT).show();
            return;
        }

        // Scans the whole employee list for the row whose trimmed nik equals ours, ignoring case.
        // The first match wins and later duplicates are skipped by the break.
        StringRequest request = new StringRequest(
                Request.Method.GET,
                "https://erp.example/api/pengajian",
                response -> {
                    try {
                        JSONArray array = ambilArrayResponse(response);

                        boolean ditemukan = false;

                        for (int i = 0; i < array.length(); i++) {
                            JSONObject item = array.getJSONObject(i);

                            String apiNik = item.optString("nik", "").trim();

                            if (!apiNik.equalsIgnoreCase(nik)) {
                                continue;
                            }

                            String apiNama = item.optString("nama", "").trim();
                            // Only the matching row overwrites cabang and namaJabatan; when no row
                            // matches, they keep whatever they held before, "-" on first load.
                            cabang = item.optString("cabang", "-").trim();
                            namaJabatan = item.optString("nama_jabatan", "-").trim();

                            if (!apiNama.isEmpty()) {
                                // A blank name from the server keeps the name read from
                                // preferences or the previous fetch.
                                nama = apiNama;
                            }

                            if (cabang.isEmpty()) {
                                cabang = "-";
                            }

                            if (namaJabatan.isEmpty()) {
                                namaJabatan = "-";
                            }

                            dataKaryawanSiap = true;
                            ditemukan = true;
                            break;
                        }

                        // A valid response with no matching row is reported with a toast, not a
                        // dialog, and submission stays blocked.
                        if (!ditemukan) {
                            dataKaryawanSiap = false;
                            Toast.makeText(
                                    this,
                                    "Data pengajian untuk NIK " + nik + " tidak ditemukan",
                                    Toast.LENGTH_LONG
                            ).show();
                        }

                    } catch (Exception e) {
                        dataKaryawanSiap = false;

                        tampilkanDialog(
                                "Kesalahan Data",
                                "Format data pengajian tidak sesuai.\n\n"
                                        + getPesanException(e)
                        );
                    }
                },
                error -> {
                    dataKaryawanSiap = false;

                    tampilkanDialog(
                            "Gagal Mengambil Data",
                            getVolleyErrorMessage(error, "Tidak dapat mengambil data pengajian.")
                    );
                }
        );

        // Caching is turned off so every call, including the retry from prosesAbsen, reads the
        // current list from the server.
        request.setShouldCache(false);
        requestQueue.add(request);
    }

    private void setupSpinner() {
        String[] pilihan = {
                "Pilih Opsi",
                "Online",
                "Offline",
                "Izin"
        };

        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                this,
                android.R.layout.simple_spinner_item,
                pilihan
        );

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerAbsensi.setAdapter(adapter);

        // The adapter is built from the same array, so position indexes pilihan directly. Choosing
        // anything but Izin hides the note field and clears its text and error, so an old note is
        // not sent with Online or Offline.
        spinnerAbsensi.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String selectedValue = pilihan[position];

                if ("Izin".equalsIgnoreCase(selectedValue)) {
                    edtKeterangan.setVisibility(View.VISIBLE);
                } else {
                    edtKeterangan.setVisibility(View.GONE);
                    edtKeterangan.setText(null);
                    edtKeterangan.setError(null);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Tidak ada aksi.
            }
        });
    }

    /**
     * Checks run in this order: a save already in flight, already present, missing nik, employee
     * data not loaded, no real option chosen, Izin without a note, then cabang and jabatan still
     * unset. Only when every check passes is simpanAbsensi called.
     */
    private void prosesAbsen() {
        if (sedangMenyimpan) {
            return;
        }

        if (sudahAbsen) {
            tampilkanDialog("Informasi", "Anda sudah melakukan absensi pengajian hari ini.");
            return;
        }

        if (nik.isEmpty()) {
            Toast.makeText(this, "NIK pengguna tidak ditemukan", Toast.LENGTH_SHORT).show();
            return;
        }

        // Instead of waiting, this starts a new fetch of the employee data; the user has to tap
        // again once it has arrived.
        if (!dataKaryawanSiap) {
            Toast.makeText(this, "Data karyawan belum siap. Silakan coba kembali.", Toast.LENGTH_SHORT).show();
            loadDataKaryawanRealtime();
            return;
        }

        Object selectedItem = spinnerAbsensi.getSelectedItem();

        if (selectedItem == null) {
            Toast.makeText(this, "Silakan pilih status absensi", Toast.LENGTH_SHORT).show();
            return;
        }

        String status = selectedItem.toString().trim();

        // Index 0 of the spinner is the placeholder prompt, which counts as no choice.
        if ("Pilih Opsi".equalsIgnoreCase(status)) {
            Toast.makeText(this, "Silakan pilih status absensi terlebih dahulu", Toast.LENGTH_SHORT).show();
            return;
        }

        // When the field is hidden this is normally empty, because the spinner listener clears it.
        String keterangan = edtKeterangan.getText().toString().trim();

        // For Izin the note is required: the field is shown again in case it was hidden, and the
        // error focuses the user on it.
        if ("Izin".equalsIgnoreCase(status) && keterangan.isEmpty()) {
            edtKeterangan.setVisibility(View.VISIBLE);
            edtKeterangan.setError("Keterangan izin wajib diisi");
            edtKeterangan.requestFocus();
            return;
        }

        // Cabang dan jabatan harus sudah terisi dari data karyawan API.
        if ("-".equals(cabang) || cabang.trim().isEmpty()) {
            Toast.makeText(this, "Data cabang belum ditemukan", Toast.LENGTH_SHORT).show();
            return;
        }

        if ("-".equals(namaJabatan) || namaJabatan.trim().isEmpty()) {
            Toast.makeText(this, "Data jabatan belum ditemukan", Toast.LENGTH_SHORT).show();
            return;
        }

        simpanAbsensi(status, keterangan);
    }

    private void simpanAbsensi(String status, String keterangan) {
        // The button is disabled and relabelled before the request is queued, so the state is
        // visible while the POST is pending.
        sedangMenyimpan = true;
        btnHadir.setEnabled(false);
        btnHadir.setText("Menyimpan...");

        try {
            JSONObject json = new JSONObject();

            // The request body uses the key "jabatan", filled from the nama_jabatan value read
            // from the employee list, and "note" is an empty string for Online and Offline.
            json.put("nik", nik);
            json.put("nama", nama);
            json.put("cabang", cabang);
            json.put("jabatan", namaJabatan);
            json.put("status", status);
            json.put("note", keterangan);

            JsonObjectRequest request = new JsonObjectRequest(
                    Request.Method.POST,
                    "https://erp.example/api/store_ngaji",
                    json,
                    response -> {
                        // On success the display uses the device's current time from
                        // getJamSekarang, not a time returned by the server.
                        sedangMenyimpan = false;
                        sudahAbsen = true;

                        tampilkanRiwayat(
                                nik,
                                nama,
                                cabang,
                                getJamSekarang(),
                                status
                        );

                        nonaktifkanFormSetelahAbsen();

                        Toast.makeText(
                                this,
                                response.optString("message", "Absensi berhasil disimpan"),
                                Toast.LENGTH_SHORT
                        ).show();
                    },
                    error -> {
                        sedangMenyimpan = false;

                        // getStatusCode gives 0 when the error carries no HTTP response, so
                        // failures such as a lost connection take the generic branch.
                        int statusCode = getStatusCode(error);

                        // HTTP 409 berarti absensi hari ini sudah tercatat.
                        if (statusCode == 409) {
                            // The form is locked and the history is reloaded so that the stored
                            // record replaces the placeholders.
                            sudahAbsen = true;
                            nonaktifkanFormSetelahAbsen();
                            loadRiwayatNgaji();

                            tampilkanDialog(
                                    "Absensi Sudah Tercatat",
                                    "Anda sudah melakukan absensi pengajian hari ini."
                            );
                        } else {
                            // Any other failure re-enables the button so the user can try again;
                            // sudahAbsen stays false.
                            btnHadir.setEnabled(true);
                            btnHadir.setText("Hadir");

                            tampilkanDialog(
                                    "Gagal Menyimpan",
                                    getVolleyErrorMessage(error, "Terjadi kesalahan saat menyimpan absensi.")
                            );
                        }
                    }
            );

            request.setShouldCache(false);
            requestQueue.add(request);

        } catch (Exception e) {
            // Reached if building the JSON body or creating the request throws before anything is
            // queued, so the form is restored here.
            sedangMenyimpan = false;
            btnHadir.setEnabled(true);
            btnHadir.setText("Hadir");

            tampilkanDialog(
                    "Kesalahan",
                    getPesanException(e)
            );
        }
    }

    /**
     * Reads the history list and treats the first row whose trimmed nik matches ours, ignoring
     * case, as the user's record. The shown code does not check created_at, so any matching row
     * sets sudahAbsen and locks the form.
     */
    private void loadRiwayatNgaji() {
        if (nik.isEmpty()) {
            setupDefaultRiwayat();
            return;
        }

        StringRequest request = new StringRequest(
                Request.Method.GET,
                "https://erp.example/api/view_ngaji",
                response -> {
                    try {
                        JSONArray array = ambilArrayResponse(response);

                        JSONObject riwayatTerbaru = null;

                        // Ambil riwayat pertama yang cocok dengan nik pengguna.
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject item = array.getJSONObject(i);
                            String apiNik = item.optString("nik", "").trim();

                            if (apiNik.equalsIgnoreCase(nik)) {
                                riwayatTerbaru = item;
                                break;
                            }
                        }

                        if (riwayatTerbaru == null) {
                            setupDefaultRiwayat();
                            return;
                        }

                        sudahAbsen = true;

                        String createdAtApi = riwayatTerbaru.optString("created_at", "-");

                        // Each field falls back to the value held locally when the row lacks that
                        // key; for example, a row without cabang shows the cabang from the
                        // employee list.
                        tampilkanRiwayat(
                                riwayatTerbaru.optString("nik", nik),
                                riwayatTerbaru.optString("nama", nama),
                                riwayatTerbaru.optString("cabang", cabang),
                                formatTanggalRiwayat(createdAtApi),
                                riwayatTerbaru.optString("status", "-")
                        );

                        nonaktifkanFormSetelahAbsen();

                    } catch (Exception e) {
                        setupDefaultRiwayat();

                        tampilkanDialog(
                                "Kesalahan Riwayat",
                                "Format riwayat absensi tidak sesuai.\n\n"
                                        + getPesanException(e)
                        );
                    }
                },
                error -> {
                    // A failed fetch resets to the default view, which also re-enables the form.
                    setupDefaultRiwayat();

                    tampilkanDialog(
                            "Gagal Mengambil Riwayat",
                            getVolleyErrorMessage(error, "Tidak dapat mengambil riwayat absensi.")
                    );
                }
        );

        request.setShouldCache(false);
        requestQueue.add(request);
    }

    private void tampilkanRiwayat(
            String nikRiwayat,
            String namaRiwayat,
            String cabangRiwayat,
            String waktuRiwayat,
            String statusRiwayat
    ) {
        // Swaps the placeholder text for the data row; nilaiAtauStrip turns null or blank values
        // into "-".
        layoutRowData.setVisibility(View.VISIBLE);
        txtDataKosong.setVisibility(View.GONE);

        txtRiwayatNik.setText("NIK : " + nilaiAtauStrip(nikRiwayat));
        txtRiwayatNama.setText("Nama : " + nilaiAtauStrip(namaRiwayat));
        txtRiwayatCabang.setText("Cabang : " + nilaiAtauStrip(cabangRiwayat));
        txtRiwayatMasuk.setText("Masuk : " + nilaiAtauStrip(waktuRiwayat));
        txtRiwayatStatus.setText("Status : " + nilaiAtauStrip(statusRiwayat));
    }

    private void nonaktifkanFormSetelahAbsen() {
        // Only disables the controls; the sudahAbsen flag is set by the callers.
        btnHadir.setEnabled(false);
        btnHadir.setText("Sudah Absen");

        spinnerAbsensi.setEnabled(false);
        edtKeterangan.setEnabled(false);
    }

    /**
     * Accepts either a bare JSON array or an object that wraps it under "data" or, failing that,
     * "result". So both "[...]" and {"data":[...]} yield the array, while {"rows":[...]} throws.
     * Any exception thrown here is caught by the caller's parse-error branch.
     */
    private JSONArray ambilArrayResponse(String response) throws Exception {
        if (response == null || response.trim().isEmpty()) {
            throw new Exception("Response server kosong");
        }

        String responseTrim = response.trim();

        if (responseTrim.startsWith("[")) {
            return new JSONArray(responseTrim);
        }

        JSONObject object = new JSONObject(responseTrim);

        JSONArray data = object.optJSONArray("data");
        if (data != null) {
            return data;
        }

        JSONArray result = object.optJSONArray("result");
        if (result != null) {
            return result;
        }

        throw new Exception("Array data tidak ditemukan pada response server");
    }

    /**
     * Tries each pattern in turn and formats the first successful parse in Indonesian with full
     * month names, in the device time zone. Input that matches no pattern is returned unchanged,
     * and "-", null or blank gives "-".
     */
    private String formatTanggalRiwayat(String tanggalApi) {
        if (tanggalApi == null || tanggalApi.trim().isEmpty() || "-".equals(tanggalApi.trim())) {
            return "-";
        }

        // The offset (XXX) patterns come before the literal 'Z' ones, and XXX also accepts "Z", so
        // a trailing Z is read as UTC. DateFormat.parse does not need to consume the whole string,
        // so the offset-less patterns last in the list would otherwise parse earlier and ignore
        // the zone.
        String[] polaTanggal = {
                "yyyy-MM-dd'T'HH:mm:ss.SSSSSSXXX",
                "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
                "yyyy-MM-dd'T'HH:mm:ssXXX",
                "yyyy-MM-dd'T'HH:mm:ss.SSSSSS'Z'",
                "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
                "yyyy-MM-dd'T'HH:mm:ss",
                "yyyy-MM-dd HH:mm:ss"
        };

        // Digits past the milliseconds (microseconds) are dropped, so SSSSSS does not read them as
        // milliseconds.
        String tanggalMs = tanggalApi.replaceFirst("(\\.\\d{3})\\d+", "$1");

        for (String pola : polaTanggal) {
            try {
                SimpleDateFormat inputFormat = new SimpleDateFormat(pola, Locale.getDefault());
                Date date = inputFormat.parse(tanggalMs);

                if (date != null) {
                    SimpleDateFormat outputFormat = new SimpleDateFormat(
                            "dd MMMM yyyy, HH:mm:ss",
                            new Locale("id", "ID")
                    );

                    return outputFormat.format(date);
                }
            } catch (Exception ignored) {
                // Coba pola tanggal berikutnya.
            }
        }

        return tanggalApi;
    }

    private String getJamSekarang() {
        return new SimpleDateFormat("dd MMMM yyyy, HH:mm:ss", new Locale("id", "ID")).format(new Date());
    }

    /**
     * Returns 0 when there is no HTTP response at all, a value no server reply uses.
     */
    private int getStatusCode(VolleyError error) {
        if (error != null && error.networkResponse != null) {
            return error.networkResponse.statusCode;
        }

        return 0;
    }

    /**
     * With an HTTP response, the server's "message" field is preferred. Otherwise the text is
     * "HTTP" plus the code, followed by the raw body when there is one: a 500 with body "oops"
     * gives "HTTP 500", a blank line, then "oops". Without a response it uses Volley's own
     * message, then the default.
     */
    private String getVolleyErrorMessage(VolleyError error, String defaultMessage) {
        try {
            if (error != null && error.networkResponse != null) {
                int statusCode = error.networkResponse.statusCode;
                String responseBody = "";

                if (error.networkResponse.data != null) {
                    // The body is decoded as UTF-8 whatever the response's declared charset.
                    responseBody = new String(error.networkResponse.data, StandardCharsets.UTF_8);
                }

                String pesan = "HTTP " + statusCode;

                if (!responseBody.trim().isEmpty()) {
                    try {
                        JSONObject json = new JSONObject(responseBody);
                        String message = json.optString("message", "");

                        if (!message.isEmpty()) {
                            pesan = message;
                        } else {
                            pesan += "\n\n" + responseBody;
                        }
                    } catch (Exception ignored) {
                        pesan += "\n\n" + responseBody;
                    }
                }

                return pesan;
            }

            if (error != null && error.getMessage() != null) {
                return error.getMessage();
            }

            return defaultMessage;

        } catch (Exception e) {
            return getPesanException(e);
        }
    }

    private String nilaiAtauStrip(String nilai) {
        if (nilai == null || nilai.trim().isEmpty()) {
            return "-";
        }

        return nilai.trim();
    }

    private String getPesanException(Exception e) {
        if (e != null && e.getMessage() != null) {
            return e.getMessage();
        }

        return "Terjadi kesalahan yang tidak diketahui.";
    }

    /**
     * Responses can arrive after the screen has started closing; building a dialog on a finishing
     * or destroyed activity would fail, so the message is dropped instead.
     */
    private void tampilkanDialog(String judul, String pesan) {
        if (isFinishing() || isDestroyed()) {
            return;
        }

        new AlertDialog.Builder(this)
                .setTitle(judul)
                .setMessage(pesan)
                .setPositiveButton("Mengerti", null)
                .show();
    }

    @Override
    protected void onDestroy() {
        if (requestQueue != null) {
            // The filter accepts every request, so all pending requests are cancelled and Volley
            // delivers none of their callbacks to this destroyed screen.
            requestQueue.cancelAll((Request<?> request) -> true);
            // The queue belongs to this screen only: its dispatcher threads end with it.
            requestQueue.stop();
        }

        super.onDestroy();
    }
}
