/*
 * Collects the opname server's IP, optional path and API name, and shows the resulting base URL as
 * the user types. On LANJUT it probes the server before storing anything, by POSTing empty
 * credentials to {base}opname/do_login. A JSON body with both kode and result counts as a valid
 * opname API, whether it arrives as a success or inside a 400, 401 or 422 error. Only then does
 * OpnameSession save the server, which also wipes any stored login, and the login screen opens.
 * The sedangMengecekServer flag, the disabled button and the request tag keep at most one probe in
 * flight and let onDestroy cancel it.
 */
package com.obrevel.erpmobile;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Activity setup server opname.
 *
 * Setelah user klik LANJUT:
 * - validasi IP, path, dan nama API
 * - cek server dan endpoint CI3 opname
 * - simpan IP, path, dan nama API jika valid
 * - langsung buka halaman login opname
 *
 * Perilaku tombol:
 * - saat klik LANJUT, tombol langsung disabled agar tidak double klik
 * - teks tombol berubah menjadi "MENGECEK SERVER..."
 * - proses Volley diberi tag agar bisa dibatalkan saat Activity ditutup
 */
public class OpnameActivity extends AppCompatActivity {

    /**
     * Shared tag for every probe, so cancelAll can drop a pending one both before a new probe
     * starts and in onDestroy.
     */
    private static final String REQUEST_TAG = "CEK_SERVER_OPNAME";

    private EditText edtIpServer;
    private EditText edtPathServer;
    private EditText edtNameServer;
    private TextView txtPreviewUrl;
    private Button btnLanjutOpname;

    private OpnameSession opnameSession;
    private RequestQueue requestQueue;
    /**
     * Set when a probe is queued and cleared by resetButton or simpanServerDanBukaLogin; while it
     * is true, LANJUT clicks are ignored.
     */
    private boolean sedangMengecekServer = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_opname);

        opnameSession = new OpnameSession(this);
        requestQueue = NetworkClient.queue(this);

        edtIpServer = findViewById(R.id.edtIpServer);
        edtPathServer = findViewById(R.id.edtPathServer);
        edtNameServer = findViewById(R.id.edtNameServer);
        txtPreviewUrl = findViewById(R.id.txtPreviewUrl);
        btnLanjutOpname = findViewById(R.id.btnLanjutOpname);

        // Isi dari server yang mungkin sudah tersimpan sebelumnya.
        // Ini hanya supaya kolom tidak kosong kalau sebelumnya sudah pernah isi IP.
        edtIpServer.setText(opnameSession.getIp());
        edtPathServer.setText(opnameSession.getPath());
        edtNameServer.setText(opnameSession.getApiName());

        // One watcher serves all three fields, and each keystroke in any of them rebuilds the
        // preview from the current contents of all three.
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Tidak dipakai.
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updatePreview();
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Tidak dipakai.
            }
        };

        edtIpServer.addTextChangedListener(watcher);
        edtPathServer.addTextChangedListener(watcher);
        edtNameServer.addTextChangedListener(watcher);

        // Called once directly because setText ran before the watcher was attached, so the
        // restored values would otherwise never reach the preview.
        updatePreview();

        btnLanjutOpname.setOnClickListener(v -> validasiDanCekServer());
    }

    private void validasiDanCekServer() {
        // Second guard besides the disabled button: a click that arrives while a probe is pending
        // returns before any field or error is touched.
        if (sedangMengecekServer) {
            return;
        }

        String ip = edtIpServer.getText().toString().trim();
        String path = edtPathServer.getText().toString().trim();
        String apiName = edtNameServer.getText().toString().trim();

        // Reset error lama.
        edtIpServer.setError(null);
        edtPathServer.setError(null);
        edtNameServer.setError(null);

        // Only IP and API name are required; an empty path is allowed and leaves that segment out
        // of the URL.
        if (ip.isEmpty()) {
            edtIpServer.setError("IP server wajib diisi");
            edtIpServer.requestFocus();
            return;
        }

        if (apiName.isEmpty()) {
            edtNameServer.setError("Nama API wajib diisi");
            edtNameServer.requestFocus();
            return;
        }

        String baseUrl = buildPreview(ip, path, apiName);
        String urlLogin = baseUrl + "opname/do_login";

        cekKoneksiServer(urlLogin, ip, path, apiName);
    }

    private void cekKoneksiServer(String urlLogin,
                                  String ip,
                                  String path,
                                  String apiName) {
        // The UI is locked before queuing, so every outcome must end in resetButton or
        // simpanServerDanBukaLogin, or the button stays disabled.
        sedangMengecekServer = true;
        btnLanjutOpname.setEnabled(false);
        btnLanjutOpname.setText("MENGECEK SERVER...");

        // Drops any earlier probe with the same tag so its late response cannot race this one.
        requestQueue.cancelAll(REQUEST_TAG);

        // Endpoint login dipanggil dengan POST username/password kosong.
        // Dengan kondisi kosong ini:
        // - response JSON berisi kode dan result = endpoint opname CI3 valid
        // - response 404 = endpoint tidak ada, folder opname / nama API salah
        // - response 500 = server ditemukan, tetapi API bermasalah
        // - gagal resolve / timeout = IP server atau koneksi bermasalah
        StringRequest stringRequest = new StringRequest(
                Request.Method.POST,
                urlLogin,
                response -> {
                    // A 2xx reply passes only if its body is JSON with both kode and result; HTML,
                    // empty text or other JSON falls to the toast.
                    if (isResponseApiOpnameValid(response)) {
                        simpanServerDanBukaLogin(ip, path, apiName);
                    } else {
                        resetButton();
                        Toast.makeText(
                                OpnameActivity.this,
                                "Alamat server dapat dibuka, tetapi bukan API opname yang benar.",
                                Toast.LENGTH_LONG
                        ).show();
                    }
                },
                error -> tanganiErrorServer(error, ip, path, apiName)
        ) {
            // Volley sends these as a form-encoded POST body. Both values are empty, so no real
            // account is used and the check depends only on the shape of the reply.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("username", "");
                params.put("password", "");
                return params;
            }
        };

        stringRequest.setTag(REQUEST_TAG);
        stringRequest.setShouldCache(false);
        // Sets a 1000 ms timeout with zero retries and a backoff multiplier of 1, so an
        // unreachable or slow host fails after about one second instead of being retried.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                1000,
                0,
                1f
        ));

        requestQueue.add(stringRequest);
    }

    /**
     * Handles every outcome without a 2xx reply. A 400, 401 or 422 whose body is opname JSON is
     * still a success; everything else resets the button and shows a toast chosen by status.
     */
    private void tanganiErrorServer(VolleyError error,
                                    String ip,
                                    String path,
                                    String apiName) {
        // Beberapa server akan menolak login kosong dengan status 400/401/422,
        // tetapi tetap mengirim JSON khas opname berisi kode dan result.
        // Itu tetap berarti endpoint controller opname ditemukan.
        if (error != null && error.networkResponse != null && error.networkResponse.data != null) {
            int statusCode = error.networkResponse.statusCode;
            String body = new String(error.networkResponse.data, StandardCharsets.UTF_8);

            boolean statusPenolakanLoginKosong = statusCode == 400
                    || statusCode == 401
                    || statusCode == 422;

            if (statusPenolakanLoginKosong && isResponseApiOpnameValid(body)) {
                simpanServerDanBukaLogin(ip, path, apiName);
                return;
            }
        }

        resetButton();

        String pesan;

        // No HTTP response at all, as with a timeout, refused connection or unknown host, means
        // the host itself could not be reached.
        if (error == null || error.networkResponse == null) {
            pesan = "Server tidak dapat dihubungi. Periksa IP server, Wi-Fi, dan nama API.";
        } else {
            int statusCode = error.networkResponse.statusCode;

            if (statusCode == 404) {
                pesan = "Endpoint opname tidak ditemukan. Periksa alamat server, path, dan nama API.";
            } else if (statusCode >= 500) {
                pesan = "Server ditemukan, tetapi API mengalami masalah. HTTP " + statusCode;
            } else {
                // Any remaining status, such as 403, or a 401 whose body lacks kode or result,
                // gets the generic rejection with its code.
                pesan = "Server menolak permintaan. HTTP " + statusCode;
            }
        }

        Toast.makeText(this, pesan, Toast.LENGTH_LONG).show();
    }

    /**
     * Their values are not inspected, so kode false still passes. Null, blank text, a JSON array
     * or malformed text all yield false.
     */
    private boolean isResponseApiOpnameValid(String response) {
        if (response == null || response.trim().isEmpty()) {
            return false;
        }

        try {
            JSONObject json = new JSONObject(response);

            return json.has("kode") && json.has("result");
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Shared success path for both the 2xx case and the accepted 4xx case; the button is not
     * re-enabled because this screen finishes.
     */
    private void simpanServerDanBukaLogin(String ip, String path, String apiName) {
        sedangMengecekServer = false;

        opnameSession.saveServer(ip, path, apiName);

        Toast.makeText(
                this,
                "Server berhasil terhubung. Silakan login opname.",
                Toast.LENGTH_SHORT
        ).show();

        Intent intent = new Intent(OpnameActivity.this, OpnameLoginActivity.class);
        // If a login screen is already in the task, the activities above it are cleared instead of
        // stacking a second one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);

        finish();
    }

    private void resetButton() {
        sedangMengecekServer = false;
        btnLanjutOpname.setEnabled(true);
        btnLanjutOpname.setText("LANJUT");
    }

    private void updatePreview() {
        String ip = edtIpServer.getText().toString().trim();
        String path = edtPathServer.getText().toString().trim();
        String apiName = edtNameServer.getText().toString().trim();

        // With no IP there is no base to show, so a path or API name alone never produces a
        // preview.
        if (ip.isEmpty()) {
            txtPreviewUrl.setText("URL belum diisi");
            return;
        }

        txtPreviewUrl.setText(buildPreview(ip, path, apiName));
    }

    /**
     * Preview URL aktif.
     *
     * Contoh:
     * IP       = 192.168.1.50
     * Path     = opname-beta
     * Nama API = ci3
     *
     * URL:
     * http://192.168.1.50/opname-beta/ci3/
     */
    private String buildPreview(String ip, String path, String apiName) {
        String base = ip;

        if (!base.startsWith("http://") && !base.startsWith("https://")) {
            base = "http://" + base;
        }

        StringBuilder url = new StringBuilder();

        url.append(trimSlashEnd(base));

        if (!path.isEmpty()) {
            url.append("/").append(trimSlash(path));
        }

        if (!apiName.isEmpty()) {
            url.append("/").append(trimSlash(apiName));
        }

        if (url.length() > 0 && url.charAt(url.length() - 1) != '/') {
            url.append("/");
        }

        return url.toString();
    }

    private String trimSlash(String path) {
        String clean = (path == null) ? "" : path.trim();

        while (clean.startsWith("/")) {
            clean = clean.substring(1);
        }

        while (!clean.isEmpty() && clean.endsWith("/")) {
            clean = clean.substring(0, clean.length() - 1);
        }

        return clean;
    }

    private String trimSlashEnd(String url) {
        String clean = (url == null) ? "" : url.trim();

        while (!clean.isEmpty() && clean.endsWith("/")) {
            clean = clean.substring(0, clean.length() - 1);
        }

        return clean;
    }

    @Override
    protected void onDestroy() {
        if (requestQueue != null) {
            // Cancels a probe still in flight, so its callback cannot touch the views or start the
            // login screen after this screen is gone.
            requestQueue.cancelAll(REQUEST_TAG);
        }

        super.onDestroy();
    }
}
