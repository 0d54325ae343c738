package pl.meldetro.securemail.utils;

import android.view.animation.Interpolator;

/**
 * Turns a progress wheel in steps, like the platform's spinner: the input is held at the last of
 * STEPS equal positions, so a wheel drawn with STEPS spokes seems to jump spoke by spoke.
 */
public class SpinnerInterpolator implements Interpolator {

    private static final int STEPS = 12;

    @Override
    public float getInterpolation(float input) {
        return (float) Math.floor(input * STEPS) / STEPS;
    }
}
