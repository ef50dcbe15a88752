/*
 * Shows the branch passed in the "qr_cabang" extra and tracks how many of six radio groups have
 * been answered, updating an "n/6" progress label. Each group counts once, through its hasAnswer
 * flag, so changing an answer does not raise the count. The finish button only reports completion
 * when all six are counted.
 */
package com.obrevel.erpmobile;

import android.os.Bundle;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class ChecklistKunjunganActivity extends AppCompatActivity {

    private TextView tvProgress;
    /**
     * Always equals the number of true entries in hasAnswer, from 0 to 6.
     */
    private int answered = 0;
    private final boolean[] hasAnswer = new boolean[6];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_checklist_kunjungan);

        findViewById(R.id.btnBackChecklistKunjungan).setOnClickListener(v -> finish());

        String qrCabang = getIntent().getStringExtra("qr_cabang");
        TextView tvCabang = findViewById(R.id.tvCabangHasilScan);
        // A null or empty extra falls back to the placeholder text.
        tvCabang.setText(qrCabang != null && !qrCabang.isEmpty() ? qrCabang : "QR Cabang");

        tvProgress = findViewById(R.id.tvProgressChecklist);

        // Indexes must be 0 to 5 and distinct; two groups sharing an index would count as one, and
        // answered could never reach 6.
        setupGroup(R.id.rgChecklist1, 0);
        setupGroup(R.id.rgChecklist2, 1);
        setupGroup(R.id.rgChecklist3, 2);
        setupGroup(R.id.rgChecklist4, 3);
        setupGroup(R.id.rgChecklist5, 4);
        setupGroup(R.id.rgChecklist6, 5);

        findViewById(R.id.btnSelesaikanChecklist).setOnClickListener(v -> {
            // Example: answer groups 1 and 2, then change group 1; answered is 2, so this toast
            // shows.
            if (answered < 6) {
                Toast.makeText(this, "Lengkapi semua checklist terlebih dahulu.", Toast.LENGTH_SHORT).show();
                return;
            }
            Toast.makeText(this, "Checklist lengkap. Halaman kesimpulan dibuat pada tahap berikutnya.", Toast.LENGTH_SHORT).show();
        });
    }

    private void setupGroup(int groupId, int index) {
        RadioGroup group = findViewById(groupId);
        group.setOnCheckedChangeListener((RadioGroup radioGroup, int checkedId) -> {
            // The listener fires on every change of selection; the flag lets only the first one
            // count.
            if (!hasAnswer[index]) {
                hasAnswer[index] = true;
                answered++;
                tvProgress.setText(answered + "/6");
            }
        });
    }
}
