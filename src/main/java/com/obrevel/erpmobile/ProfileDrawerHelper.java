/*
 * Fills and sizes a profile side drawer from session data. bind must run after the activity's
 * layout is set, since it looks views up by id; it then sizes the drawer, shows the app version
 * and copies the name, nik, branch and position from SessionManager. refreshProfile can be called
 * again later to show changed session values on the views found by bind. openDrawer and
 * closeDrawer slide the drawer at the END edge. A view missing from the layout is skipped rather
 * than raising an error.
 */
package com.obrevel.erpmobile;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.GravityCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.drawerlayout.widget.DrawerLayout;

public class ProfileDrawerHelper {

    private final Activity activity;
    private final DrawerLayout drawerLayout;
    private final SessionManager sessionManager;

    /**
     * Filled by bind and null before it; setText skips null targets, so calling refreshProfile
     * before bind changes nothing on screen.
     */
    private TextView txtSidebarNama;
    private TextView txtSidebarNik;
    private TextView txtSidebarCabang;
    private TextView txtSidebarJabatan;
    private LinearLayout layoutSidebarJabatan;

    public ProfileDrawerHelper(Activity activity, DrawerLayout drawerLayout, SessionManager sessionManager) {
        this.activity = activity;
        this.drawerLayout = drawerLayout;
        this.sessionManager = sessionManager;
    }

    /**
     * refreshProfile comes last because it writes into the views looked up just above.
     */
    public void bind() {
        txtSidebarNama = activity.findViewById(R.id.txtSidebarNama);
        txtSidebarNik = activity.findViewById(R.id.txtSidebarNik);
        txtSidebarCabang = activity.findViewById(R.id.txtSidebarCabang);
        txtSidebarJabatan = activity.findViewById(R.id.txtSidebarJabatan);
        layoutSidebarJabatan = activity.findViewById(R.id.layoutSidebarJabatan);

        makeResponsive();
        bindVersion();
        refreshProfile();
    }

    /**
     * Leaves the layout's own text when the view is missing, the version name is empty or the
     * lookup throws.
     */
    private void bindVersion() {
        TextView txtVersi = activity.findViewById(R.id.txtSidebarVersi);
        if (txtVersi == null) return;

        try {
            String versionName = activity.getPackageManager()
                    .getPackageInfo(activity.getPackageName(), 0)
                    .versionName;
            if (!isEmpty(versionName)) {
                txtVersi.setText("BConnect v" + versionName.trim());
            }
        } catch (Exception ignored) {}
    }

    /**
     * Views whose params carry no margins are left unchanged. Setting the params again makes the
     * view lay out with the new margin.
     */
    private void setTopMargin(View view, int margin) {
        if (view == null) return;
        if (!(view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams)) return;
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        params.topMargin = margin;
        view.setLayoutParams(params);
    }

    private void makeResponsive() {
        View sidebar = activity.findViewById(R.id.sidebarProfil);
        View header = activity.findViewById(R.id.profileHeader);
        View card = activity.findViewById(R.id.cardSidebarProfil);
        View avatar = activity.findViewById(R.id.avatarContainer);
        View footer = activity.findViewById(R.id.layoutSidebarFooter);

        if (sidebar == null) return;

        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        int screenWidth = dm.widthPixels;
        // For a 1080 px screen at density 3, 315 dp is 945 px and 88% is 950 px, so the drawer
        // gets 945 px.
        int drawerWidth = Math.min(dp(315), (int) (screenWidth * 0.88f));

        ViewGroup.LayoutParams sidebarParams = sidebar.getLayoutParams();
        sidebarParams.width = drawerWidth;
        sidebar.setLayoutParams(sidebarParams);

        // Runs each time insets are dispatched. Every size here is set from a fixed dp base plus
        // the current inset rather than added to the old value, so repeated runs do not stack up.
        ViewCompat.setOnApplyWindowInsetsListener(sidebar, (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            int statusHeight = systemBars.top;

            if (header != null) {
                ViewGroup.LayoutParams hp = header.getLayoutParams();
                hp.height = dp(160) + statusHeight;
                header.setLayoutParams(hp);
                header.setPadding(header.getPaddingLeft(), dp(16) + statusHeight, header.getPaddingRight(), header.getPaddingBottom());
            }

            setTopMargin(avatar, dp(72) + statusHeight);
            setTopMargin(card, dp(115) + statusHeight);

            if (footer != null) {
                footer.setPadding(
                        footer.getPaddingLeft(),
                        footer.getPaddingTop(),
                        footer.getPaddingRight(),
                        systemBars.bottom + dp(24)
                );
            }

            return insets;
        });

        // Asks for a fresh dispatch so the listener runs even if insets were delivered before it
        // was set.
        ViewCompat.requestApplyInsets(sidebar);
    }

    public void refreshProfile() {
        String nama = cleanText(sessionManager.getNama());
        String nik = cleanText(sessionManager.getNik());
        String cabang = cleanText(sessionManager.getNamaCabang());
        String jabatan = cleanText(sessionManager.getNamaJabatan());

        setText(txtSidebarNama, nama);
        setText(txtSidebarNik, nik);
        setText(txtSidebarCabang, cabang);

        // When the position is empty its whole row is hidden. Without a row container the text
        // shows "-" instead.
        if (layoutSidebarJabatan != null) {
            if (isEmpty(jabatan)) {
                layoutSidebarJabatan.setVisibility(View.GONE);
            } else {
                layoutSidebarJabatan.setVisibility(View.VISIBLE);
                setText(txtSidebarJabatan, jabatan);
            }
        } else {
            setText(txtSidebarJabatan, jabatan);
        }
    }

    public void openDrawer() {
        if (drawerLayout != null) drawerLayout.openDrawer(GravityCompat.END);
    }

    public void closeDrawer() {
        if (drawerLayout != null) drawerLayout.closeDrawer(GravityCompat.END);
    }

    /**
     * Blank text, "-" and "null" in any case all count as missing, so a session value of "NULL" is
     * shown as "-".
     */
    private void setText(TextView target, String value) {
        if (target != null) target.setText(isEmpty(value) ? "-" : value);
    }

    private String cleanText(String value) {
        return value == null ? "" : value.trim();
    }

    private boolean isEmpty(String value) {
        return value == null || value.trim().isEmpty() || value.trim().equals("-") || value.trim().equalsIgnoreCase("null");
    }

    /**
     * The cast truncates: at density 2.625, 24 dp becomes 63 px.
     */
    private int dp(int value) {
        return (int) (value * activity.getResources().getDisplayMetrics().density);
    }
}
