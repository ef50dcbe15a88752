package com.obrevel.erpmobile;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.PathInterpolator;

/**
 * Kumpulan animasi halus untuk Splash, Login dan Absensi: entri masuk, mengambang, putaran pelan,
 * gelombang cincin, denyut, bernapas dan lompatan titik memuat.
 *
 * masuk() langsung berjalan. Animasi berulang dikembalikan tanpa dijalankan; pemanggil yang
 * menjalankan lalu membatalkannya di onDestroy.
 */
final class AnimasiPremium {

    /** Kurva keluar yang cepat di awal lalu melambat panjang. */
    static final PathInterpolator EASE_OUT = new PathInterpolator(0.22f, 1f, 0.36f, 1f);

    private AnimasiPremium() {
    }

    /** Fade in sambil naik sejauh jarak dp, mulai setelah delay. */
    static void masuk(View view, long delay, float jarak) {
        view.setAlpha(0f);
        view.setTranslationY(dp(view, jarak));
        view.animate()
                .alpha(1f)
                .translationY(0f)
                .setStartDelay(delay)
                .setDuration(600L)
                .setInterpolator(EASE_OUT)
                .start();
    }

    /** Mengambang bolak-balik tanpa henti di antara dua offset vertikal (dp). */
    static Animator mengambang(View view, float dari, float ke, long durasi) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, View.TRANSLATION_Y,
                dp(view, dari), dp(view, ke));
        animator.setDuration(durasi);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setRepeatMode(ValueAnimator.REVERSE);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        return animator;
    }

    /** Putaran penuh yang pelan dan terus-menerus. */
    static Animator putarPelan(View view, long durasi) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, View.ROTATION, 0f, 360f);
        animator.setDuration(durasi);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        return animator;
    }

    /** Cincin yang membesar sampai skala sambil memudar, berulang. */
    static Animator gelombang(View view, long delay, float skala, long durasi) {
        // Cincin disembunyikan selama jeda awal.
        view.setAlpha(0f);
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(view,
                PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, skala),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, skala),
                PropertyValuesHolder.ofFloat(View.ALPHA, 0.6f, 0f));
        animator.setStartDelay(delay);
        animator.setDuration(durasi);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new DecelerateInterpolator());
        return animator;
    }

    /** Denyut kecil tanpa henti, misalnya titik status. */
    static Animator denyut(View view) {
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(view,
                PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, 1.35f),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, 1.35f),
                PropertyValuesHolder.ofFloat(View.ALPHA, 1f, 0.45f));
        animator.setDuration(800L);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setRepeatMode(ValueAnimator.REVERSE);
        return animator;
    }

    /** Membesar-mengecil pelan sampai skala, seperti bernapas. */
    static Animator bernapas(View view, float skala, long durasi) {
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(view,
                PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, skala),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, skala));
        animator.setDuration(durasi);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setRepeatMode(ValueAnimator.REVERSE);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        return animator;
    }

    /** Titik memuat yang melompat setinggi dp lalu turun, berulang setelah delay. */
    static Animator lompat(View view, long delay, float tinggi) {
        float naik = -dp(view, tinggi);
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, 0f, naik, 0f, 0f);
        animator.setStartDelay(delay);
        animator.setDuration(900L);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        return animator;
    }

    private static float dp(View view, float value) {
        return value * view.getResources().getDisplayMetrics().density;
    }
}
