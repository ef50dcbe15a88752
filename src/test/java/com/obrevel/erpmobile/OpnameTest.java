/*
 * Drives the stock-count screens under Robolectric against the two servers that UjiDasar starts
 * for each test. setelServer and masukOpname chain the router, server setup, login and rack
 * screens. Each time they wait with tunggu for the current screen to finish, then open the
 * activity it started with ikuti. The tests cover a wrong API name, a rejected then accepted login
 * with rack search and the store/warehouse switch, and a count on one rack through save, move,
 * overwrite and process, ending in a push queued on the company server.
 */
package com.obrevel.erpmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.journeyapps.barcodescanner.ScanOptions;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

/** Pekerjaan 11 sampai 14: server opname, login opname, rak dan hitung stok. */
public class OpnameTest extends UjiDasar {

    /**
     * Fills the setup form with the opname server's port, path /opname/ and the given API name,
     * checks the preview and presses continue. It returns without waiting, so each caller waits
     * for its own outcome.
     */
    private OpnameActivity setelServer(String namaApi) {
        OpnameRouterActivity router = Robolectric.buildActivity(OpnameRouterActivity.class).setup().get();
        OpnameActivity layar = ikuti(router);
        ((EditText) layar.findViewById(R.id.edtIpServer)).setText("127.0.0.1:" + opname.port());
        ((EditText) layar.findViewById(R.id.edtPathServer)).setText("/opname/");
        ((EditText) layar.findViewById(R.id.edtNameServer)).setText(namaApi);
        assertEquals("http://127.0.0.1:" + opname.port() + "/opname/" + namaApi + "/",
                ((TextView) layar.findViewById(R.id.txtPreviewUrl)).getText().toString());
        layar.findViewById(R.id.btnLanjutOpname).performClick();
        return layar;
    }

    /**
     * Waits for each screen to finish before following it, because ikuti fails when no next
     * activity has been started yet.
     */
    private RakActivity masukOpname() {
        OpnameActivity setel = setelServer("ci3");
        tunggu(setel::isFinishing);
        OpnameLoginActivity login = ikuti(setel);
        ((EditText) login.findViewById(R.id.edtNik)).setText("opname1");
        ((EditText) login.findViewById(R.id.edtPassword)).setText("rahasia1");
        login.findViewById(R.id.btnLogin).performClick();
        tunggu(login::isFinishing);
        return ikuti(login);
    }

    /**
     * Reads the adapter rather than child views, so every item left after filtering counts, not
     * only those laid out on screen.
     */
    private static List<String> daftarRak(RakActivity rak) {
        ListView list = rak.findViewById(R.id.listRak);
        List<String> hasil = new java.util.ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) hasil.add(list.getAdapter().getItem(i).toString());
        return hasil;
    }

    /**
     * Casts the latest dialog to the androidx AlertDialog and clicks the given button. It then
     * idles the main looper so work posted by the click runs before the next check.
     */
    private static void tekanTombolDialog(int tombol) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(tombol).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void namaApiSalahMemberi404() {
        // With ci4 the test expects a 404. It waits until the continue button reads LANJUT again,
        // then checks the toast and that no server was saved.
        OpnameActivity layar = setelServer("ci4");
        tunggu(() -> "LANJUT".contentEquals(((TextView) layar.findViewById(R.id.btnLanjutOpname)).getText()));
        assertEquals("Endpoint opname tidak ditemukan. Periksa alamat server, path, dan nama API.",
                ShadowToast.getTextOfLatestToast());
        assertFalse(new OpnameSession(app).hasServer());
    }

    @Test
    public void loginSalahDitolakLaluRakTokoDanGudang() {
        OpnameActivity setel = setelServer("ci3");
        tunggu(setel::isFinishing);
        OpnameLoginActivity login = ikuti(setel);
        assertEquals("http://127.0.0.1:" + opname.port() + "/opname/ci3/",
                ((TextView) login.findViewById(R.id.txtServerInfo)).getText().toString());
        ((EditText) login.findViewById(R.id.edtNik)).setText("opname1");
        ((EditText) login.findViewById(R.id.edtPassword)).setText("salah");
        login.findViewById(R.id.btnLogin).performClick();
        // The toast arrives asynchronously, hence the wait; a wrong password must leave the
        // session invalid.
        tunggu(() -> "Username atau password salah".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(new OpnameSession(app).isSessionValid());

        ((EditText) login.findViewById(R.id.edtPassword)).setText("rahasia1");
        login.findViewById(R.id.btnLogin).performClick();
        tunggu(login::isFinishing);
        OpnameSession sesi = new OpnameSession(app);
        assertEquals(7, sesi.getUserId());
        assertEquals(1, sesi.getBrId());
        assertEquals("C0101", sesi.getKodeCabang());

        RakActivity rak = ikuti(login);
        assertEquals("C0101 - Toko Cabang Satu", ((TextView) rak.findViewById(R.id.txtInfoUser)).getText().toString());
        // Racks load asynchronously, so the count is awaited before the order is compared.
        tunggu(() -> daftarRak(rak).size() == 3);
        assertEquals(List.of("RAK-A1", "RAK-A2", "RAK-B1"), daftarRak(rak));
        ((EditText) rak.findViewById(R.id.edtCariRak)).setText(" a2 ");
        // Filtering needs no wait and ignores both the spaces and the case in " a2 ".
        assertEquals(List.of("RAK-A2"), daftarRak(rak));

        rak.findViewById(R.id.rbGudang).performClick();
        tunggu(() -> daftarRak(rak).equals(List.of("GDG-01")));

        rak.findViewById(R.id.btnSettingServer).performClick();
        // Confirming the settings dialog must clear the saved server and start OpnameActivity.
        tekanTombolDialog(DialogInterface.BUTTON_POSITIVE);
        assertFalse(new OpnameSession(app).hasServer());
        assertEquals(OpnameActivity.class.getName(), shadowOf(rak).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void hitungStokSimpanDuaKaliProsesSelisihDanNotifikasiKtb() {
        RakActivity rak = masukOpname();
        tunggu(() -> daftarRak(rak).size() == 3);
        ListView list = rak.findViewById(R.id.listRak);
        list.performItemClick(list.getChildAt(0), 0, 0);
        // Built from the intent that the rack click started, so the scan screen gets the chosen
        // rack RAK-A1.
        ActivityController<OpnameScanActivity> layarScan = Robolectric.buildActivity(OpnameScanActivity.class,
                shadowOf(rak).getNextStartedActivity()).setup();
        OpnameScanActivity scan = layarScan.get();
        assertEquals("Rak : RAK-A1", ((TextView) scan.findViewById(R.id.txtRak)).getText().toString());
        assertFalse(scan.findViewById(R.id.btnProses).isEnabled());
        EditText barcode = scan.findViewById(R.id.edtBarcode);
        EditText qty = scan.findViewById(R.id.edtQtyOpname);
        TextView namaProduk = scan.findViewById(R.id.txtNamaProduk);

        // Barcode dari kamera (hasil pemindai diserahkan host) untuk produk di rak ini.
        scan.findViewById(R.id.btnScanCamera).performClick();
        // The camera scanner is started for a result, and the test answers in its place with a
        // SCAN_RESULT extra.
        Intent kamera = shadowOf(scan).getNextStartedActivityForResult().intent;
        assertEquals(PortraitCaptureActivity.class.getName(), kamera.getComponent().getClassName());
        shadowOf(scan).receiveResult(kamera, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "8991001000011"));
        tunggu(() -> "BERAS PULEN 5KG".contentEquals(namaProduk.getText()));
        qty.setText("-2");
        scan.findViewById(R.id.btnSimpan).performClick();
        // A negative quantity is rejected with a field error, checked without waiting.
        assertEquals("Qty tidak boleh negatif", qty.getError().toString());
        qty.setText("8");
        scan.findViewById(R.id.btnSimpan).performClick();
        ViewGroup data = scan.findViewById(R.id.layoutDataOpname);
        tunggu(() -> data.getChildCount() == 1);

        // Produk dari rak lain: dipindah ke rak ini.
        barcode.setText("8991001000035");
        // The editor action on the barcode field starts the lookup. A product from another rack
        // opens a confirm dialog, and confirming fills in its name.
        barcode.onEditorAction(0);
        tunggu(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertTrue(teksLayar(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("rak berbeda"));
        tekanTombolDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals("GULA PASIR 1KG", namaProduk.getText().toString());
        qty.setText("12");
        scan.findViewById(R.id.btnSimpan).performClick();
        tunggu(() -> data.getChildCount() == 2);

        // Simpan kedua produk yang sama mengganti qty-nya.
        barcode.setText("8991001000011");
        tunggu(() -> "BERAS PULEN 5KG".contentEquals(namaProduk.getText()));
        qty.setText("9");
        scan.findViewById(R.id.btnSimpan).performClick();
        // teksLayar ends each text with a newline, so "\n9\n" matches a quantity of 9 on its own.
        // The row count staying at 2 shows that a second save of the same product replaces its
        // quantity.
        tunggu(() -> teksLayar(data.getChildAt(0)).contains("\n9\n"));
        assertEquals(2, data.getChildCount());

        assertTrue(scan.findViewById(R.id.btnProses).isEnabled());
        // Daftar user lambat menjawab: layar sudah ditutup dialog sukses sebelum KTB ditemukan.
        synchronized (server) {
            scan.findViewById(R.id.btnProses).performClick();
            tekanTombolDialog(DialogInterface.BUTTON_POSITIVE);
            tunggu(() -> data.getChildCount() == 0);
            // Advances the looper clock by 2.1 s so a delayed close can run; the screen is then
            // destroyed inside the lock.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(2100));
            assertTrue(scan.isFinishing());
            layarScan.pause().stop().destroy();
        }
        // The toast naming RINA KTB is awaited only after the lock is released and the screen is
        // gone.
        tunggu(() -> ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().startsWith("Notifikasi selisih dikirim ke RINA KTB"));

        List<Map<String, String>> push = server.ambilPush("perangkat-ktb-c0101");
        assertEquals(1, push.size());
        String pesan = push.get(0).get("message");
        // The difference is the counted quantity minus system stock: 9 - 10 = -1, after the first
        // save of 8 was replaced by 9. The test pairs this negative difference with the title
        // KURANG.
        assertTrue(pesan, pesan.contains("Produk: BERAS PULEN 5KG") && pesan.contains("Stok Sistem: 10")
                && pesan.contains("Qty Opname: 9") && pesan.contains("Selisih: -1"));
        assertEquals("Selisih Opname KURANG", push.get(0).get("title"));
    }
}
