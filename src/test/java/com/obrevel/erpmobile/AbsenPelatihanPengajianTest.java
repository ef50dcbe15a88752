/*
 * Robolectric tests for the pelatihan and pengajian attendance screens, run against the stub
 * company server set up by UjiDasar. The first two tests log in, open two screens of the same
 * kind, record attendance on one, and expect the other, opened earlier, to be refused by the
 * server with a dialog. The third test swaps in a server whose view_ngaji reply carries an ISO
 * timestamp with microseconds and checks how the screen formats the time. tunggu polls until a
 * condition holds.
 */
package com.obrevel.erpmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import stub.server.ServerPerusahaan;

/** Pekerjaan 9 dan 10: absen pelatihan dan absen pengajian. */
public class AbsenPelatihanPengajianTest extends UjiDasar {

    /**
     * Reads the current text of the TextView with the given id on a screen.
     */
    private static String teks(android.app.Activity layar, int id) {
        return ((TextView) layar.findViewById(id)).getText().toString();
    }

    private static String dialogTerakhir() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Returns text only for the newest dialog that is still showing, so polling does not match
        // an old dismissed dialog.
        return dialog == null || !dialog.isShowing() ? "" : teksLayar(dialog.getWindow().getDecorView());
    }

    @Test
    public void hadirPelatihanSekaliSehari() {
        masukSebagai("100234", "BUDI SANTOSO", "C0101");
        AbsenPelatihanActivity layar = Robolectric.buildActivity(AbsenPelatihanActivity.class).setup().get();
        // The second screen is created before any attendance, so its button is still active; its
        // later click tests the server's duplicate refusal.
        AbsenPelatihanActivity layarLain = Robolectric.buildActivity(AbsenPelatihanActivity.class).setup().get();
        // Both screens must show the position line from the server before clicking, so each has
        // finished loading.
        tunggu(() -> teks(layar, R.id.txtJabatan).equals("● Supervisor Toko")
                && teks(layarLain, R.id.txtJabatan).equals("● Supervisor Toko"));
        assertEquals("Belum ada riwayat absen pelatihan", teks(layar, R.id.txtDataKosong));

        Button hadir = layar.findViewById(R.id.btnHadir);
        hadir.performClick();
        tunggu(() -> layar.findViewById(R.id.layoutRowData).getVisibility() == View.VISIBLE);
        assertEquals("SUDAH ABSEN", hadir.getText().toString());
        assertEquals("100234", teks(layar, R.id.txtRiwayatNik));
        assertEquals("C0101", teks(layar, R.id.txtRiwayatCabang));
        // The recorded time is shown as HH:mm:ss.
        assertTrue(teks(layar, R.id.txtRiwayatJam).matches("\\d\\d:\\d\\d:\\d\\d"));

        // Layar lain yang dibuka sebelum absen mendapat 409 dari server.
        layarLain.findViewById(R.id.btnHadir).performClick();
        tunggu(() -> dialogTerakhir().contains("Absen Sudah Ada"));
        assertTrue(dialogTerakhir().contains("Anda sudah melakukan absen pelatihan."));
    }

    @Test
    public void pengajianIzinWajibKeteranganDanSekaliSehari() {
        masukSebagai("100234", "BUDI SANTOSO", "C0101");
        AbsenPengajianActivity layar = Robolectric.buildActivity(AbsenPengajianActivity.class).setup().get();
        AbsenPengajianActivity layarLain = Robolectric.buildActivity(AbsenPengajianActivity.class).setup().get();
        shadowIdle();
        Spinner status = layar.findViewById(R.id.spinnerAbsensi);
        EditText keterangan = layar.findViewById(R.id.edtKeterangan);
        Button hadir = layar.findViewById(R.id.btnHadir);

        // With the first spinner entry still selected, a click sends nothing and the label stays
        // "Hadir".
        hadir.performClick();
        assertEquals("Hadir", hadir.getText().toString());

        // Index 3 is the entry that later shows as "Status : Izin"; selecting it reveals the
        // keterangan field and makes it required.
        status.setSelection(3);
        shadowIdle();
        assertEquals(View.VISIBLE, keterangan.getVisibility());
        hadir.performClick();
        assertEquals("Keterangan izin wajib diisi", keterangan.getError().toString());

        keterangan.setText("Sakit demam");
        hadir.performClick();
        tunggu(() -> "Sudah Absen".contentEquals(hadir.getText()));
        assertFalse(status.isEnabled());
        assertEquals("Status : Izin", teks(layar, R.id.txtRiwayatStatus));

        Spinner statusLain = layarLain.findViewById(R.id.spinnerAbsensi);
        // The other screen picks a different status, index 1, yet the server refuses it, and the
        // screen then shows the status already stored, Izin.
        statusLain.setSelection(1);
        shadowIdle();
        layarLain.findViewById(R.id.btnHadir).performClick();
        tunggu(() -> dialogTerakhir().contains("Absensi Sudah Tercatat"));
        tunggu(() -> teks(layarLain, R.id.txtRiwayatStatus).equals("Status : Izin"));
    }

    @Test
    public void jamRiwayatPengajianTidakMembacaMikrodetik() throws Exception {
        // The default stub is stopped before a replacement starts on a free port (0), and the
        // system property points NetworkClient at it.
        server.berhenti();
        server = new ServerPerusahaan(0, ServerPerusahaan.SEED) {
            @Override
            protected Jawab layani(String metode, String path, Map<String, String> query, JsonObject body) {
                // Only /api/view_ngaji is overridden; every other path keeps the seeded behaviour.
                return !path.equals("/api/view_ngaji") ? super.layani(metode, path, query, body)
                        : ok(Map.of("data", List.of(Map.of("nik", "100234", "status", "Online",
                        "created_at", "2026-12-17T01:15:30.987654Z"))));
            }
        };
        System.setProperty(NetworkClient.PROPERTI_SERVER, server.baseUrl());
        masukSebagai("100234", "BUDI SANTOSO", "C0101");
        AbsenPengajianActivity layar = Robolectric.buildActivity(AbsenPengajianActivity.class).setup().get();
        // The expected text comes from the UTC instant without its fraction, formatted in the
        // JVM's default zone with an Indonesian locale. It holds in any zone only if the screen
        // reads Z as UTC and drops the microseconds.
        String jam = new SimpleDateFormat("dd MMMM yyyy, HH:mm:ss", new Locale("id", "ID"))
                .format(Date.from(Instant.parse("2026-12-17T01:15:30Z")));
        tunggu(() -> teks(layar, R.id.txtRiwayatStatus).equals("Status : Online"));
        assertEquals("Masuk : " + jam, teks(layar, R.id.txtRiwayatMasuk));
    }

    private void shadowIdle() {
        // Calls tunggu with a condition that is true from the start; the tests use it after
        // changing a spinner and before reading the views.
        tunggu(() -> true);
    }
}
