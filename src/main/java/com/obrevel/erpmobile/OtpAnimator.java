/*
 * Drives the animations of an OTP entry screen: endless bell and ring loops, lifting and popping
 * of input boxes, a sweeping highlight during verification, and the failure and success reactions.
 * The loop animators from mulaiLonceng are kept in animasiLoop and the highlight animator in
 * kilau, so that hentikanSemua can cancel them. mulaiKilau, gagal and sukses each stop a running
 * highlight first, which also resets box alpha and vertical offset. gagal and sukses run their
 * callback after a fixed delay posted on a view, once the shake or the staggered pops have had
 * time to play. Sizes are given in dp and converted with the density read at construction.
 */
package com.obrevel.erpmobile;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * Kumpulan animasi OTP: lonceng berdering, gelombang sinyal, angkat kotak aktif,
 * pop digit, kilau verifikasi, getar kesalahan, dan animasi sukses.
 */
final class OtpAnimator {

    /**
     * Pixels per dp, read once in the constructor; dp() multiplies by it.
     */
    private final float density;

    /**
     * Endless animators started by mulaiLonceng; they keep repeating until hentikanSemua cancels
     * and clears them.
     */
    private final List<Animator> animasiLoop = new ArrayList<>();

    /**
     * The one running highlight animator, or null when none runs; mulaiKilau replaces it and
     * hentikanKilau cancels it.
     */
    private ValueAnimator kilau;

    OtpAnimator(@NonNull Context context) {
        density = context.getResources().getDisplayMetrics().density;
    }

    /* ========== Animasi berkelanjutan: lonceng + gelombang sinyal ========== */

    void mulaiLonceng(@NonNull View lonceng, @NonNull View ring1, @NonNull View ring2) {
        // The swing uses only the first six of twelve keyframe intervals, so the trailing zeros
        // hold the bell still for about half of each 2200 ms cycle before it rings again.
        ObjectAnimator dering = ObjectAnimator.ofFloat(lonceng, View.ROTATION,
                0f, -18f, 16f, -12f, 8f, -4f, 0f, 0f, 0f, 0f, 0f, 0f, 0f);
        dering.setDuration(2200);
        dering.setRepeatCount(ValueAnimator.INFINITE);
        // A start delay applies only before the first run, not between repeats.
        dering.setStartDelay(500);
        dering.start();
        animasiLoop.add(dering);

        animasiLoop.add(mulaiGelombangSinyal(ring1, 0));
        // The second ring starts 900 ms late, half of the 1800 ms wave, so the two rings pulse
        // alternately.
        animasiLoop.add(mulaiGelombangSinyal(ring2, 900));
    }

    private Animator mulaiGelombangSinyal(@NonNull View ring, long delay) {
        // Keeps the ring invisible during its start delay, before the animator begins driving
        // alpha from 0.6.
        ring.setAlpha(0f);
        ObjectAnimator gelombang = ObjectAnimator.ofPropertyValuesHolder(ring,
                PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, 1.6f),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, 1.6f),
                PropertyValuesHolder.ofFloat(View.ALPHA, 0.6f, 0f));
        gelombang.setDuration(1800);
        gelombang.setStartDelay(delay);
        gelombang.setRepeatCount(ValueAnimator.INFINITE);
        gelombang.setInterpolator(new DecelerateInterpolator());
        gelombang.start();
        return gelombang;
    }

    /* ========== Kotak aktif diangkat lewat translationZ dan translationY ========== */

    void angkat(@NonNull View kotak, boolean aktif) {
        // Passing false returns elevation and offset to 0. setStartDelay(0) clears a delay that
        // pop or gelombang may have left on the view's shared property animator.
        kotak.animate()
                .translationZ(aktif ? dp(6f) : 0f)
                .translationY(aktif ? -dp(3f) : 0f)
                .setStartDelay(0)
                .setDuration(180)
                .setInterpolator(new DecelerateInterpolator())
                .start();
    }

    /**
     * Snaps the box to 80% size and lets it grow back with a strong overshoot; the delay lets
     * callers stagger several boxes.
     */
    void pop(@NonNull View kotak, long delay) {
        kotak.setScaleX(0.8f);
        kotak.setScaleY(0.8f);
        kotak.animate().scaleX(1f).scaleY(1f)
                .setStartDelay(delay)
                .setDuration(320)
                .setInterpolator(new OvershootInterpolator(3.2f))
                .start();
    }

    /**
     * Box i starts rising 55 ms after box i-1 (box 3 at 165 ms), rises 10 dp in 150 ms, then its
     * end action drops it back with overshoot; the inner setStartDelay(0) stops the stagger delay
     * from being reused for the return.
     */
    void gelombang(@NonNull View[] kotak) {
        for (int i = 0; i < kotak.length; i++) {
            View box = kotak[i];
            box.animate()
                    .translationY(-dp(10f))
                    .setStartDelay(i * 55L)
                    .setDuration(150)
                    .setInterpolator(new DecelerateInterpolator())
                    .withEndAction(() -> box.animate()
                            .translationY(0f)
                            .setStartDelay(0)
                            .setDuration(260)
                            .setInterpolator(new OvershootInterpolator(2.5f))
                            .start())
                    .start();
        }
    }

    /* ========== Kilau bergulir selama verifikasi ========== */

    void mulaiKilau(@NonNull View[] kotak) {
        // Cancels any earlier highlight so two animators never write to the same boxes.
        hentikanKilau(kotak);
        final int n = kotak.length;
        kilau = ValueAnimator.ofFloat(0f, 1f);
        kilau.setDuration(1000);
        kilau.setRepeatCount(ValueAnimator.INFINITE);
        kilau.setInterpolator(new LinearInterpolator());
        kilau.addUpdateListener(a -> {
            // Maps the fraction 0..1 to a position from -1 to n+1, so the peak enters before box 0
            // and leaves past the last box. With n=6, fraction 0.5 gives position 3: box 3 gets
            // full alpha and rises 5 dp. At 0.5625 the position is 3.5, so boxes 3 and 4 each get
            // alpha 0.75 and rise 2.5 dp. Boxes a full slot or more away stay at alpha 0.5.
            float posisi = a.getAnimatedFraction() * (n + 2) - 1f;
            for (int i = 0; i < n; i++) {
                float dekat = Math.max(0f, 1f - Math.abs(i - posisi));
                kotak[i].setAlpha(0.5f + dekat * 0.5f);
                kotak[i].setTranslationY(-dp(5f) * dekat);
            }
        });
        kilau.start();
    }

    /**
     * With a null array only the animator is cancelled and the boxes are left as they are.
     */
    void hentikanKilau(@Nullable View[] kotak) {
        if (kilau != null) {
            kilau.cancel();
            kilau = null;
        }
        if (kotak == null) {
            return;
        }
        for (View box : kotak) {
            box.setAlpha(1f);
            box.setTranslationY(0f);
        }
    }

    /* ========== Reaksi hasil verifikasi ========== */

    void gagal(@NonNull View baris, @NonNull View[] kotak, @NonNull Runnable selesai) {
        hentikanKilau(kotak);
        for (View box : kotak) {
            box.setBackgroundResource(R.drawable.bg_otp_box_error);
        }
        // REJECT exists only from API 30; older versions fall back to LONG_PRESS.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            baris.performHapticFeedback(HapticFeedbackConstants.REJECT);
        } else {
            baris.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        }
        // Shake amplitudes in dp shrink from 22 to 16 to 9 to 3, alternating sides, and end at
        // rest.
        float d = dp(1f);
        ObjectAnimator getar = ObjectAnimator.ofFloat(baris, View.TRANSLATION_X,
                0f, 22f * d, -22f * d, 16f * d, -16f * d, 9f * d, -9f * d, 3f * d, 0f);
        getar.setDuration(520);
        getar.start();
        // 780 ms is longer than the 520 ms shake, so the red backgrounds stay visible a little
        // after the shake ends. They are reset before the callback runs.
        baris.postDelayed(() -> {
            for (View box : kotak) {
                box.setBackgroundResource(R.drawable.bg_otp_box);
            }
            selesai.run();
        }, 780);
    }

    void sukses(@NonNull EditText[] kotak, @NonNull Runnable selesai) {
        // kotak[0] is read for the haptic and the final callback, so the array must hold at least
        // one box. Below API 30 there is no haptic.
        hentikanKilau(kotak);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            kotak[0].performHapticFeedback(HapticFeedbackConstants.CONFIRM);
        }
        for (int i = 0; i < kotak.length; i++) {
            EditText box = kotak[i];
            // Each box turns green 70 ms after the one before; with 6 boxes the last starts at 350
            // ms.
            long delay = i * 70L;
            box.postDelayed(() -> {
                box.setBackgroundResource(R.drawable.bg_otp_box_success);
                box.setTextColor(Color.WHITE);
                box.setScaleX(0.75f);
                box.setScaleY(0.75f);
                box.animate().scaleX(1f).scaleY(1f).setStartDelay(0)
                        .setDuration(380)
                        .setInterpolator(new OvershootInterpolator(3.5f))
                        .start();
            }, delay);
        }
        // The callback fires at n*70+900 ms; for 6 boxes that is 1320 ms, well after the last
        // box's 380 ms pop ends at 730 ms.
        kotak[0].postDelayed(selesai, kotak.length * 70L + 900);
    }

    /**
     * Cancels the loops and the highlight only; one-shot view animations and callbacks already
     * posted by gagal or sukses still run.
     */
    void hentikanSemua(View[] kotak) {
        for (Animator animator : animasiLoop) {
            animator.cancel();
        }
        animasiLoop.clear();
        hentikanKilau(kotak);
    }

    /**
     * For example, at density 2.75, 6 dp becomes 16.5 px.
     */
    private float dp(float value) {
        return value * density;
    }
}
