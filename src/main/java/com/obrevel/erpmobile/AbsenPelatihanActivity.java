/*
 * Runs a training-attendance screen. It reads the signed-in user's nik and name from the USER_DATA
 * preferences, asks the server for that employee's branch and position, and fetches the attendance
 * list to see whether this nik already has an entry. Pressing the attend button posts nik, name,
 * branch and position, but only once the employee lookup has filled them in; it then reloads the
 * list. The requests share state through fields: cabang and jabatan stay "-" until the lookup
 * succeeds, and sudahAbsen follows the latest save or list result. A self-rescheduling handler
 * task refreshes the date label until onDestroy removes it.
 */
package com.obrevel.erpmobile;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class AbsenPelatihanActivity extends AppCompatActivity {

    TextView txtNamaUserAbsen;
    TextView txtJabatan;
    TextView txtTanggal;
    Button btnHadir;

    TextView txtRiwayatNo;
    TextView txtRiwayatTanggal;
    TextView txtRiwayatJam;
    TextView txtRiwayatNik;
    TextView txtRiwayatCabang;
    TextView txtRiwayatJabatan;
    TextView txtDataKosong;

    LinearLayout layoutRowData;

    /**
     * Built without a Looper argument, so it posts to the thread that creates the activity, the
     * main thread here. That lets the clock task update views directly.
     */
    Handler handler = new Handler();

    String nik = "";
    String nama = "";
    /**
     * cabang and jabatan start as "-", which prosesAbsen reads as "not loaded yet". The employee
     * lookup replaces them with the server's values.
     */
    String cabang = "-";
    String jabatan = "-";

    /**
     * Set true by a successful save or by a list entry matching this nik. Cleared whenever a list
     * response has no match for this user.
     */
    boolean sudahAbsen = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_absen_pelatihan);
        HeaderHelper.applyGreen(this);

        // Order matters here. Views must be bound before anything sets text, nik must be read
        // before the employee lookup uses it, and the empty history state is shown first so it
        // stays visible until the list response arrives.
        initView();
        loadUserData();
        setupDefaultRiwayat();
        loadDataKaryawanRealtime();
        loadRiwayatPelatihan();
        startClock();

        // The listener is attached last, but a tap can still come before the employee lookup
        // answers. prosesAbsen rejects such taps while cabang or jabatan is "-".
        btnHadir.setOnClickListener(v -> prosesAbsen());
    }

    private void initView() {
        txtNamaUserAbsen = findViewById(R.id.txtNamaUserAbsen);
        txtJabatan = findViewById(R.id.txtJabatan);
        txtTanggal = findViewById(R.id.txtTanggal);

        txtRiwayatNo = findViewById(R.id.txtRiwayatNo);
        txtRiwayatTanggal = findViewById(R.id.txtRiwayatTanggal);
        txtRiwayatJam = findViewById(R.id.txtRiwayatJam);
        txtRiwayatNik = findViewById(R.id.txtRiwayatNik);
        txtRiwayatCabang = findViewById(R.id.txtRiwayatCabang);
        txtRiwayatJabatan = findViewById(R.id.txtRiwayatJabatan);
        txtDataKosong = findViewById(R.id.txtDataKosong);

        layoutRowData = findViewById(R.id.layoutRowData);
        btnHadir = findViewById(R.id.btnHadir);
    }

    private void loadUserData() {
        // A missing nik becomes an empty string, which both the lookup and prosesAbsen treat as
        // "no user" and stop on.
        nik = getSharedPreferences("USER_DATA", MODE_PRIVATE).getString("nik", "");
        nama = getSharedPreferences("USER_DATA", MODE_PRIVATE).getString("nama", "User");

        txtNamaUserAbsen.setText(nama);
        txtJabatan.setText("● Memuat...");
    }

    private void setupDefaultRiwayat() {
        layoutRowData.setVisibility(View.GONE);
        txtDataKosong.setVisibility(View.VISIBLE);

        txtRiwayatNo.setText("-");
        txtRiwayatTanggal.setText("-");
        txtRiwayatJam.setText("-");
        txtRiwayatNik.setText("-");
        txtRiwayatCabang.setText("-");
        txtRiwayatJabatan.setText("-");
    }

    /* ================= GET DATA KARYAWAN REALTIME ================ */
    private void loadDataKaryawanRealtime() {

        // No request is sent here, so cabang and jabatan keep their "-" value and the attend
        // button stays blocked for this screen.
        if (nik == null || nik.isEmpty()) {
            txtJabatan.setText("● Karyawan");
            Toast.makeText(this, "NIK tidak ditemukan", Toast.LENGTH_SHORT).show();
            return;
        }

        try {
            JSONObject json = new JSONObject();
            json.put("nik", nik);

            JsonObjectRequest request = new JsonObjectRequest(
                    Request.Method.POST,
                    "https://erp.store.example/api/cek_karyawan_pelatihan",
                    json,
                    response -> {
                        try {
                            // A response without a "success" key counts as failure, and the user
                            // keeps the generic position label.
                            boolean success = response.optBoolean("success", false);

                            if (!success) {
                                txtJabatan.setText("● Karyawan");
                                Toast.makeText(
                                        this,
                                        response.optString("message", "Data tidak ditemukan"),
                                        Toast.LENGTH_SHORT
                                ).show();
                                return;
                            }

                            // The name falls back to the value read from preferences. Branch and
                            // position fall back to "-", which keeps attendance blocked if the
                            // server leaves either out.
                            nama = response.optString("nama", nama);
                            cabang = response.optString("cabang", "-");
                            jabatan = response.optString("jabatan", "-");

                            txtNamaUserAbsen.setText(nama);
                            txtJabatan.setText("● " + jabatan);

                        } catch (Exception e) {
                            showError("JSON ERROR", e.getMessage());
                        }
                    },
                    error -> showError("Error Data Karyawan", getVolleyMessage(error))
            );

            NetworkClient.queue(this).add(request);

        } catch (Exception e) {
            // JSONObject.put declares a checked JSONException, so building the body needs this
            // catch even though no network work has started yet.
            showError("ERROR", e.getMessage());
        }
    }

    /* ================= PROSES ABSEN ================ */
    private void prosesAbsen() {

        // This guard only knows what this screen has seen: a successful save here, or a matching
        // list entry.
        if (sudahAbsen) {
            new AlertDialog.Builder(this)
                    .setTitle("Informasi")
                    .setMessage("Anda sudah melakukan absen pelatihan")
                    .setPositiveButton("OK", null)
                    .show();
            return;
        }

        if (nik == null || nik.isEmpty()) {
            Toast.makeText(this, "NIK tidak ditemukan", Toast.LENGTH_SHORT).show();
            return;
        }

        // A guard against posting an incomplete record. For example, a lookup answered with
        // success but no "cabang" key leaves cabang as "-", so every tap stops here.
        if (cabang.equals("-") || jabatan.equals("-")) {
            Toast.makeText(this, "Data cabang/jabatan belum siap", Toast.LENGTH_SHORT).show();
            return;
        }

        try {
            // The button is disabled while the request is in flight, so repeated taps cannot queue
            // duplicate saves. Each response path below enables it again.
            btnHadir.setEnabled(false);
            btnHadir.setText("Menyimpan...");

            JSONObject absen = new JSONObject();
            absen.put("nik", nik);
            absen.put("nama", nama);
            absen.put("cabang", cabang);
            absen.put("jabatan", jabatan);

            JsonObjectRequest request = new JsonObjectRequest(
                    Request.Method.POST,
                    "https://erp.store.example/api/store_pelatihan",
                    absen,
                    response -> {
                        // The button is re-enabled but labelled as done. From now on sudahAbsen
                        // makes prosesAbsen answer with the information dialog instead of posting
                        // again.
                        sudahAbsen = true;
                        btnHadir.setEnabled(true);
                        btnHadir.setText("SUDAH ABSEN");

                        Toast.makeText(this, "Absen pelatihan berhasil disimpan", Toast.LENGTH_SHORT).show();

                        // The list is reloaded so the history row shows the new entry's number,
                        // date and time from the server.
                        loadRiwayatPelatihan();
                    },
                    error -> {
                        btnHadir.setEnabled(true);
                        btnHadir.setText("HADIR");

                        String title = "Gagal Simpan";
                        String pesan = getVolleyMessage(error);

                        if (error.networkResponse != null) {
                            // Any other status code keeps the generic title and the "HTTP code +
                            // body" text from getVolleyMessage.
                            int code = error.networkResponse.statusCode;

                            // 409 and 500 are both treated as an existing attendance record
                            if (code == 409 || code == 500) {
                                title = "Absen Sudah Ada";
                                pesan = "Anda sudah melakukan absen pelatihan.";
                            }
                        }

                        showError(title, pesan);
                    }
            );

            NetworkClient.queue(this).add(request);

        } catch (Exception e) {
            btnHadir.setEnabled(true);
            btnHadir.setText("HADIR");
            Toast.makeText(this, "Error : " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    /* ================= GET RIWAYAT PELATIHAN DARI API =============== */
    private void loadRiwayatPelatihan() {

        RequestQueue queue = NetworkClient.queue(this);

        StringRequest request = new StringRequest(
                Request.Method.GET,
                "https://erp.store.example/api/view_pelatihan",

                response -> {
                    try {
                        JSONObject res = new JSONObject(response);

                        // This endpoint reports success under "status", unlike the "success" key
                        // read by the employee lookup. Both negative branches reset the button
                        // label and sudahAbsen.
                        if (!res.optBoolean("status", false)) {
                            layoutRowData.setVisibility(View.GONE);
                            txtDataKosong.setVisibility(View.VISIBLE);
                            txtDataKosong.setText("Belum ada riwayat absen pelatihan");
                            btnHadir.setText("HADIR");
                            sudahAbsen = false;
                            return;
                        }

                        JSONArray dataArray = res.optJSONArray("data");

                        if (dataArray == null || dataArray.length() == 0) {
                            layoutRowData.setVisibility(View.GONE);
                            txtDataKosong.setVisibility(View.VISIBLE);
                            txtDataKosong.setText("Belum ada riwayat absen pelatihan");
                            btnHadir.setText("HADIR");
                            sudahAbsen = false;
                            return;
                        }

                        boolean sudahAbsenUntukUserIni = false;

                        // The whole list is scanned for this user's nik, and the first match wins
                        // because of the break. The row number is the match's position in the full
                        // list, so a match at index 3 shows "4".
                        for (int i = 0; i < dataArray.length(); i++) {

                            JSONObject item = dataArray.getJSONObject(i);

                            String apiNik = item.optString("nik", "");

                            if (apiNik.equals(nik)) {

                                sudahAbsenUntukUserIni = true;

                                layoutRowData.setVisibility(View.VISIBLE);
                                txtDataKosong.setVisibility(View.GONE);

                                txtRiwayatNo.setText(String.valueOf(i + 1));

                                txtRiwayatNik.setText(item.optString("nik", "-"));
                                txtRiwayatCabang.setText(item.optString("cabang", "-"));
                                // Position is read from "jabatan", then from "nama_jabatan", then
                                // shown as "-".
                                txtRiwayatJabatan.setText(item.optString("jabatan", item.optString("nama_jabatan", "-")));

                                String createdAt = item.optString("created_at", "-");

                                txtRiwayatTanggal.setText(ambilTanggal(createdAt));
                                txtRiwayatJam.setText(ambilJam(createdAt));

                                btnHadir.setText("SUDAH ABSEN");
                                sudahAbsen = true;

                                break;
                            }
                        }

                        // Reached when entries exist but none has this nik. The screen then shows
                        // the same empty state as an empty list.
                        if (!sudahAbsenUntukUserIni) {
                            layoutRowData.setVisibility(View.GONE);
                            txtDataKosong.setVisibility(View.VISIBLE);
                            txtDataKosong.setText("Belum ada riwayat absen pelatihan");
                            btnHadir.setText("HADIR");
                            sudahAbsen = false;
                        }

                    } catch (Exception e) {
                        // The raw response is appended so the dialog shows what failed to parse.
                        showError("JSON ERROR", e.getMessage() + "\n\n" + response);
                    }
                },

                error -> {
                    String pesan = "Terjadi kesalahan koneksi";

                    try {
                        if (error.networkResponse != null) {
                            int statusCode = error.networkResponse.statusCode;
                            // The error body is decoded with the platform default charset.
                            // Together with the status code, it becomes the dialog text.
                            String body = new String(error.networkResponse.data);

                            pesan = "HTTP " + statusCode + "\n\n" + body;
                        } else if (error.getMessage() != null) {
                            pesan = error.getMessage();
                        }
                    } catch (Exception ex) {
                        pesan = ex.getMessage();
                    }

                    showError("Error Riwayat", pesan);
                }
        );

        queue.add(request);
    }

    /* ================= JAM REALTIME =============== */
    private void startClock() {
        // The task re-posts itself every 1000 ms, so the label changes soon after midnight without
        // reopening the screen. It keeps running until onDestroy clears the handler.
        handler.post(new Runnable() {
            @Override
            public void run() {

                Date now = new Date();

                SimpleDateFormat sdfDate =
                        new SimpleDateFormat("EEEE, dd MMMM yyyy", new Locale("id", "ID"));

                txtTanggal.setText(sdfDate.format(now));

                handler.postDelayed(this, 1000);
            }
        });
    }

    /* ================= HELPER API DATA ================ */
    private String ambilTanggal(String createdAt) {
        try {
            // "-" is the default that loadRiwayatPelatihan uses when "created_at" is missing, so
            // it passes through unchanged.
            if (createdAt == null || createdAt.equals("-")) {
                return "-";
            }
            // For a value shaped like yyyy-MM-dd HH:mm:ss, the first 10 characters are the
            // yyyy-MM-dd part. Shorter values are returned whole.
            if (createdAt.length() >= 10) {
                return createdAt.substring(0, 10);
            }
            return createdAt;
        } catch (Exception e) {
            return "-";
        }
    }

    private String ambilJam(String createdAt) {
        try {
            if (createdAt == null || createdAt.equals("-")) {
                return "-";
            }
            // For the same 19-character shape, characters 11 to 18 are HH:mm:ss. A date-only value
            // of 10 characters therefore shows its date but "-" as the time.
            if (createdAt.length() >= 19) {
                return createdAt.substring(11, 19);
            }
            return "-";
        } catch (Exception e) {
            return "-";
        }
    }

    /* ================= ERROR HANDLER ================ */
    private String getVolleyMessage(VolleyError error) {
        // Message priority: the HTTP status code plus the body when the server answered, otherwise
        // the exception's own message, otherwise this connection-error text.
        String pesan = "Terjadi kesalahan koneksi";

        try {
            if (error.networkResponse != null) {
                int statusCode = error.networkResponse.statusCode;
                String body = new String(error.networkResponse.data);
                pesan = "HTTP " + statusCode + "\n\n" + body;
            } else if (error.getMessage() != null) {
                pesan = error.getMessage();
            }
        } catch (Exception e) {
            pesan = e.getMessage();
        }

        return pesan;
    }

    private void showError(String title, String message) {
        // A request that ends after the screen is gone has no window to show a dialog on.
        if (isFinishing() || isDestroyed()) return;

        new AlertDialog.Builder(this)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("OK", null)
                .show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Passing null removes every pending callback on this handler. This stops the clock loop,
        // which would otherwise keep re-posting itself and holding a reference to the destroyed
        // activity.
        handler.removeCallbacksAndMessages(null);
    }
}
