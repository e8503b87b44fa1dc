/*
 * A tappable square that either shows one palette color, tinted into a shared swatch shape, or
 * serves as the custom-color entry showing the launcher icon. The constructor used sets the custom
 * flag, and onClick reads it to pick which listener method to call.
 */
package com.sylenia.tripod.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.sylenia.tripod.R;

/**
 * A swatch of color in a {@link ColorPickerPalette}, or the custom color swatch.
 * This class handles clicks and fires off a
 * {@link com.sylenia.tripod.views.ColorPickerSwatch.OnColorSelectedListener} when selected.
 */
public class ColorPickerSwatch extends FrameLayout implements View.OnClickListener {
    private int color;
    private ImageView colorView;
    private ImageView checkmarkView;
    private OnColorSelectedListener listener;
    /**
     * Set only by the listener-only constructor; it routes clicks to onCustomColorSeleted instead
     * of reporting color.
     */
    private boolean custom = false;

    public ColorPickerSwatch(Context context, int color, boolean checked,
                             OnColorSelectedListener listener) {
        super(context);
        this.color = color;
        this.listener = listener;
        // Inflates into this frame, so the two ImageViews can be looked up only after this call.
        LayoutInflater.from(context).inflate(R.layout.color_picker_swatch, this);
        colorView = (ImageView) findViewById(R.id.color_picker_swatch);
        checkmarkView = (ImageView) findViewById(R.id.color_picker_checkmark);
        setColor(color);
        setChecked(checked);
        setOnClickListener(this);
    }

    public ColorPickerSwatch(Context context, OnColorSelectedListener listener) {
        super(context);
        this.listener = listener;
        // The custom swatch keeps color at 0 and never calls setChecked, so the checkmark keeps
        // the visibility the layout gives it.
        custom = true;
        LayoutInflater.from(context).inflate(R.layout.color_picker_swatch, this);
        colorView = (ImageView) findViewById(R.id.color_picker_swatch);
        checkmarkView = (ImageView) findViewById(R.id.color_picker_checkmark);
        colorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_backbone_launcher));
        setOnClickListener(this);
    }

    protected void setColor(int color) {
        Drawable[] colorDrawable = new Drawable[]{
                getContext().getResources().getDrawable(R.drawable.color_picker_swatch)
        };
        // Wrapping the swatch drawable in a ColorStateDrawable tints it with the color and darkens
        // it while pressed or focused.
        colorView.setImageDrawable(new ColorStateDrawable(colorDrawable, color));
    }

    private void setChecked(boolean checked) {
        if (checked) {
            checkmarkView.setVisibility(View.VISIBLE);
        } else {
            checkmarkView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // With a null listener, clicks do nothing.
        if (listener != null) {
            if (!custom) {
                listener.onColorSelected(color);
            } else {
                listener.onCustomColorSeleted();
            }
        }
    }

    public static interface OnColorSelectedListener {

        void onColorSelected(int color);

        void onCustomColorSeleted();
    }
}
