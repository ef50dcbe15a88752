/*
 * Walks one branch visit end to end. It goes from KunjunganActivity into ScanKunjunganActivity,
 * which opens PortraitCaptureActivity for a result. A scan result then leads into
 * ChecklistKunjunganActivity with six radio groups. Scanner results are delivered by hand through
 * receiveResult. The activity is paused and resumed around the cancelled scan, as happens while
 * the camera screen is in front. The checklist counts answered groups rather than clicks, and it
 * accepts completion only at 6/6.
 */
package com.obrevel.erpmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Pekerjaan 15: kunjungan cabang lewat QR dan checklist enam butir. */
public class KunjunganTest extends UjiDasar {

    @Test
    public void scanQrCabangLaluChecklistLengkap() {
        KunjunganActivity kunjungan = Robolectric.buildActivity(KunjunganActivity.class).setup().get();
        kunjungan.findViewById(R.id.menuScanKunjungan).performClick();
        // Builds the scan screen from the exact intent the menu click started for a result, so its
        // extras carry over.
        ActivityController<ScanKunjunganActivity> layarScan = Robolectric.buildActivity(
                ScanKunjunganActivity.class, shadowOf(kunjungan).getNextStartedActivityForResult().intent).setup();
        ScanKunjunganActivity scan = layarScan.get();

        // Pemindai dibuka otomatis; Back di pemindai membatalkan tanpa membukanya lagi, lalu dicoba
        // lagi lewat tombol.
        Intent kamera = shadowOf(scan).getNextStartedActivityForResult().intent;
        assertEquals(PortraitCaptureActivity.class.getName(), kamera.getComponent().getClassName());
        // Stopping before the result and resuming after it matches the real order while the camera
        // covers the screen. Without the resume, the check that the scanner is not reopened would
        // prove nothing.
        layarScan.pause().stop();
        shadowOf(scan).receiveResult(kamera, Activity.RESULT_CANCELED, null);
        layarScan.start().resume();
        assertEquals("Scan QR dibatalkan.", ShadowToast.getTextOfLatestToast());
        // No new launch after the cancel means Back in the scanner does not restart it on resume.
        assertNull(shadowOf(scan).getNextStartedActivityForResult());
        scan.findViewById(R.id.btnMulaiScanKunjungan).performClick();
        kamera = shadowOf(scan).getNextStartedActivityForResult().intent;
        // The raw result has leading and trailing spaces; the checklist must show it trimmed as
        // "C0101 Toko Cabang Satu".
        shadowOf(scan).receiveResult(kamera, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", " C0101 Toko Cabang Satu "));

        ChecklistKunjunganActivity checklist = ikuti(scan);
        assertEquals("C0101 Toko Cabang Satu",
                ((TextView) checklist.findViewById(R.id.tvCabangHasilScan)).getText().toString());
        TextView progres = checklist.findViewById(R.id.tvProgressChecklist);
        int[] grup = {R.id.rgChecklist1, R.id.rgChecklist2, R.id.rgChecklist3,
                R.id.rgChecklist4, R.id.rgChecklist5, R.id.rgChecklist6};
        // Answers groups 1 to 5 with child i % 2, giving 0,1,0,1,0, and leaves group 6 unanswered.
        for (int i = 0; i < 5; i++) {
            RadioGroup g = checklist.findViewById(grup[i]);
            g.check(g.getChildAt(i % 2).getId());
        }
        // Mengganti jawaban tidak menambah hitungan.
        RadioGroup pertama = checklist.findViewById(grup[0]);
        // Group 1 was answered with child 0; switching it to child 1 must keep the count at 5/6.
        pertama.check(pertama.getChildAt(1).getId());
        assertEquals("5/6", progres.getText().toString());
        checklist.findViewById(R.id.btnSelesaikanChecklist).performClick();
        // Completion is refused while one group is blank.
        assertEquals("Lengkapi semua checklist terlebih dahulu.", ShadowToast.getTextOfLatestToast());

        RadioGroup terakhir = checklist.findViewById(grup[5]);
        terakhir.check(terakhir.getChildAt(0).getId());
        assertEquals("6/6", progres.getText().toString());
        checklist.findViewById(R.id.btnSelesaikanChecklist).performClick();
        assertEquals("Checklist lengkap. Halaman kesimpulan dibuat pada tahap berikutnya.",
                ShadowToast.getTextOfLatestToast());
        // Completing at 6/6 only shows a toast; the checklist stays open.
        assertFalse(checklist.isFinishing());
    }
}
