/*
 * Tints every layer with one color through a SRC_ATOP filter, which colors only the layers' opaque
 * pixels, and swaps in a darker shade while the owning view is pressed or focused.
 */
package com.sylenia.tripod.views;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

/**
 * Layer drawable tinted with a single color, darkened while pressed or focused.
 */
public class ColorStateDrawable extends LayerDrawable {
    private static final float DARKEN_FACTOR = 0.7f;
    private int color;

    public ColorStateDrawable(Drawable[] layers, int color) {
        super(layers);
        this.color = color;
    }

    @Override
    protected boolean onStateChange(int[] states) {
        boolean pressedOrFocused = false;
        for (int state : states) {
            if (state == android.R.attr.state_pressed ||
                    state == android.R.attr.state_focused) {
                pressedOrFocused = true;
                break;
            }
        }
        if (pressedOrFocused) {
            // Example: pure red has HSV value 1.0, darkened to 0.7, about 178 in the red channel.
            super.setColorFilter(darken(color), PorterDuff.Mode.SRC_ATOP);
        } else {
            super.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        }
        return super.onStateChange(states);
    }

    private static int darken(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] *= DARKEN_FACTOR;
        color = Color.HSVToColor(hsv);
        return color;
    }

    @Override
    public boolean isStateful() {
        // Returning true makes the framework pass state changes to onStateChange; without it the
        // darkening would never run.
        return true;
    }
}
