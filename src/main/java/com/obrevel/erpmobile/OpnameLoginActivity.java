/*
 * Logs the user in to the stored opname server and then opens the rack screen, redirecting to
 * server setup at once if no server is stored. Username and password are POSTed as form fields to
 * the login endpoint. The reply must be JSON whose kode flag marks success and whose result array
 * holds the user row. Only a row with positive user_id and br_id is saved through
 * OpnameSession.saveLogin, and every failure path re-enables the button through resetButton.
 */
package com.obrevel.erpmobile;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class OpnameLoginActivity extends AppCompatActivity {

    private EditText edtNik;
    private EditText edtPassword;
    private Button btnLogin;
    private TextView txtServerInfo;

    private OpnameSession opnameSession;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_opname_login);

        opnameSession = new OpnameSession(this);

        // Runs before any view lookup; the early return keeps the rest of onCreate from running
        // once setup has been started and this screen is finishing.
        if (!opnameSession.hasServer()) {
            startActivity(new Intent(this, OpnameActivity.class));
            finish();
            return;
        }

        edtNik = findViewById(R.id.edtNik);
        edtPassword = findViewById(R.id.edtPassword);
        btnLogin = findViewById(R.id.btnLogin);
        txtServerInfo = findViewById(R.id.txtServerInfo);

        // Shows the base URL that the login request will go to, built from the same stored
        // settings.
        txtServerInfo.setText(OpnameApiConfig.getBaseUrl(this));

        btnLogin.setOnClickListener(v -> login());
    }

    private void login() {
        String username = edtNik.getText().toString().trim();
        // Both values are trimmed, so surrounding spaces are neither checked nor sent.
        String password = edtPassword.getText().toString().trim();

        if (username.isEmpty()) {
            edtNik.setError("Username wajib diisi");
            edtNik.requestFocus();
            return;
        }

        if (password.isEmpty()) {
            edtPassword.setError("Password wajib diisi");
            edtPassword.requestFocus();
            return;
        }

        // The button stays disabled until a response path calls resetButton or the screen
        // finishes.
        btnLogin.setEnabled(false);
        btnLogin.setText("MEMPROSES...");

        StringRequest stringRequest = new StringRequest(
                Request.Method.POST,
                OpnameApiConfig.LOGIN(this),
                response -> {
                    try {
                        JSONObject json = new JSONObject(response);

                        boolean kode = json.optBoolean("kode", false);
                        // The user row is the first element of result; a missing or empty array
                        // leaves userObj empty, so every opt call below falls back to its default.
                        JSONArray result = json.optJSONArray("result");

                        JSONObject userObj = new JSONObject();

                        if (result != null && result.length() > 0) {
                            userObj = result.getJSONObject(0);
                        }

                        if (kode) {
                            int userId = userObj.optInt("user_id", 0);
                            int brId = userObj.optInt("br_id", 0);

                            // A success flag without usable ids stops here; for example a row
                            // lacking br_id yields 0, which isSessionValid would reject anyway.
                            if (userId <= 0 || brId <= 0) {
                                Toast.makeText(
                                        OpnameLoginActivity.this,
                                        "Data user atau cabang dari login tidak valid",
                                        Toast.LENGTH_LONG
                                ).show();

                                resetButton();
                                return;
                            }

                            // The username returned by the server takes precedence over the typed
                            // one when present, and the branch fields default to empty strings.
                            opnameSession.saveLogin(
                                    userId,
                                    userObj.optString("username", username),
                                    userObj.optString("nama", ""),
                                    brId,
                                    userObj.optString("kode_cabang", ""),
                                    userObj.optString("nama_cabang", "")
                            );

                            Toast.makeText(
                                    OpnameLoginActivity.this,
                                    "Login opname berhasil",
                                    Toast.LENGTH_SHORT
                            ).show();

                            Intent intent = new Intent(OpnameLoginActivity.this, RakActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                            // Finishing removes this screen, so Back from the rack screen does not
                            // lead to login.
                            finish();
                        } else {
                            // On failure the message is read from the result row's msg, not from
                            // the top level, with Login gagal as the fallback.
                            Toast.makeText(
                                    OpnameLoginActivity.this,
                                    userObj.optString("msg", "Login gagal"),
                                    Toast.LENGTH_LONG
                            ).show();

                            resetButton();
                        }

                    } catch (Exception e) {
                        // Reached when the body is not a JSON object or result[0] is not an
                        // object; the parser's message is shown as is.
                        Toast.makeText(
                                OpnameLoginActivity.this,
                                "Response login CI3 tidak valid: " + e.getMessage(),
                                Toast.LENGTH_LONG
                        ).show();

                        resetButton();
                    }
                },
                error -> {
                    // Any network or HTTP error ends here without its body being parsed, unlike
                    // the setup screen's handling of 4xx replies.
                    Toast.makeText(
                            OpnameLoginActivity.this,
                            "Gagal koneksi login opname: " + error.toString(),
                            Toast.LENGTH_LONG
                    ).show();

                    resetButton();
                }
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("username", username);
                params.put("password", password);
                return params;
            }
        };

        stringRequest.setShouldCache(false);
        NetworkClient.queue(this).add(stringRequest);
    }

    private void resetButton() {
        btnLogin.setEnabled(true);
        btnLogin.setText("LOGIN");
    }
}
