/*
 * Shows a dialog holding a hue wheel: dragging on the ring previews a color in the center disc,
 * and tapping the disc reports that color and closes the dialog. ColorPickerDialog keeps the
 * caller's listener and starting color, then in onCreate wraps the listener so a report also
 * dismisses the dialog, and installs a ColorWheelView as its only content. Inside the view,
 * onTouchEvent sets two press flags that onDraw reads, and the chosen color is held only as
 * centerPaint's color.
 */
package com.sylenia.tripod.views;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;

import com.sylenia.tripod.R;

public class ColorPickerDialog extends Dialog {

    public interface OnColorChangedListener {
        void colorChanged(int color);
    }

    /**
     * The caller's listener; the wheel view gets a wrapper around it rather than this field
     * itself.
     */
    private OnColorChangedListener listener;
    private int currentColor;

    /**
     * Fixed-size view that draws the wheel around its middle and turns touches into a color kept
     * in centerPaint.
     */
    private static class ColorWheelView extends View {
        private static final float PI = 3.1415926f;


        // The radius values
        private static final int CENTER_X = 250;
        private static final int CENTER_Y = 250;
        private static final int CENTER_RADIUS = 64;

        private Paint wheelPaint;
        private Paint centerPaint;
        private final int[] wheelColors;
        private boolean centerHighlighted;
        private boolean centerPressed;
        private OnColorChangedListener listener;

        ColorWheelView(Context context, OnColorChangedListener listener, int color) {
            super(context);
            this.listener = listener;

            // Colors around the hue wheel
            wheelColors = new int[]{
                    0xFFFF0000, 0xFFFF00FF, 0xFF0000FF, 0xFF00FFFF,
                    0xFF00FF00, 0xFFFFFF00, 0xFFFF0000
            };

            // Sweep gradient is used to draw linear gradients around circles. In this case,
            // gradient flows around the circle.
            Shader s = new SweepGradient(0, 0, wheelColors, null);

            // The gradient is centered at the origin, which lines up with the drawing only because
            // onDraw translates the canvas to the view's middle first; its seven colors are spaced
            // evenly, starting at the positive x axis, the same zero angle onTouchEvent uses.
            wheelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            wheelPaint.setShader(s);
            wheelPaint.setStyle(Paint.Style.STROKE);
            // The stroke width is the ring thickness, 64 px, equal to the disc radius.
            wheelPaint.setStrokeWidth(CENTER_RADIUS);

            // Setup the settings of the center circle paint
            centerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // The starting color fills the disc until a touch on the ring replaces it.
            centerPaint.setColor(color);
            // Stroke width 5 matters only for the press ring, drawn at radius 64 + 5 = 69.
            centerPaint.setStrokeWidth(5);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Insets the oval by half the stroke so the band stays inside the view: r = 250 - 32 =
            // 218, so the band spans radius 186 to 250.
            float r = CENTER_X - wheelPaint.getStrokeWidth() * 0.5f;
            canvas.translate(CENTER_X, CENTER_X);
            canvas.drawOval(new RectF(-r, -r, r, r), wheelPaint);
            canvas.drawCircle(0, 0, CENTER_RADIUS, centerPaint);

            if (centerPressed) {
                // Draw a ring around the center circle, opaque while highlighted
                int color = centerPaint.getColor();
                centerPaint.setStyle(Paint.Style.STROKE);
                if (centerHighlighted) {
                    centerPaint.setAlpha(0xFF);
                } else {
                    centerPaint.setAlpha(0x80);
                }
                canvas.drawCircle(0, 0,
                        CENTER_RADIUS + centerPaint.getStrokeWidth(),
                        centerPaint);
                centerPaint.setStyle(Paint.Style.FILL);
                // Restoring the saved color also restores its alpha, undoing setAlpha, so the next
                // frame fills the disc opaque again.
                centerPaint.setColor(color);
            }
        }

        @Override
        protected void onMeasure(int wms, int hms) {
            // Ignores the parent's measure specs and always asks for 500 by 500 px.
            setMeasuredDimension(CENTER_X * 2, CENTER_Y * 2);
        }

        private int toRoundedInt(float value) {
            return Math.round(value);
        }

        // Convenience function to bound a value between 0 and 255
        private int clampChannel(int value) {
            value = value > 255 ? 255 : value;
            value = value < 0 ? 0 : value;
            return value;
        }

        private int lerpChannel(int a, int b, float t) {
            // For a = 255, b = 0, t = 0.5 this gives round(-127.5) + 255 = -127 + 255 = 128.
            return Math.round((b - a) * t) + a;
        }

        /**
         * Linear interpolates between two colors to create a gradient between them
         * based on the interpolation coefficient.
         */
        private int interpolateColor(int colors[], float unit) {
            // Values outside 0..1 snap to the ends; both end colors of the wheel are red, so the
            // ends agree.
            if (unit <= 0) {
                return colors[0];
            }
            if (unit >= 1) {
                return colors[colors.length - 1];
            }

            // Example with the seven wheel colors: unit 0.25 gives p = 1.5, so i = 1 with fraction
            // 0.5, blending the second and third colors to argb(255, 128, 0, 255).
            float p = unit * (colors.length - 1);
            int i = (int) p;
            p -= i;

            // now p is just the fractional part [0...1) and i is the index
            int c0 = colors[i];
            // i + 1 stays in range because unit is below 1 here, so i is at most length - 2.
            int c1 = colors[i + 1];
            int a = lerpChannel(Color.alpha(c0), Color.alpha(c1), p);
            int r = lerpChannel(Color.red(c0), Color.red(c1), p);
            int g = lerpChannel(Color.green(c0), Color.green(c1), p);
            int b = lerpChannel(Color.blue(c0), Color.blue(c1), p);

            return Color.argb(a, r, g, b);
        }

        /**
         * Rotates the hue of a color by the given angle in radians.
         */
        private int rotateHue(int rgb, float angle) {
            int r = Color.red(rgb);
            int g = Color.green(rgb);
            int b = Color.blue(rgb);

            // One matrix converts to YUV, rotates about axis 0 (Y, brightness) and converts back,
            // so only the U and V chroma turn.
            ColorMatrix uAndV = new ColorMatrix();
            ColorMatrix uAndVRotate = new ColorMatrix();
            ColorMatrix temp = new ColorMatrix();

            uAndV.setRGB2YUV();
            // setRotate takes degrees, so the radian angle is converted.
            uAndVRotate.setRotate(0, angle * 180.0f / 3.1415927f);
            uAndV.postConcat(uAndVRotate);
            temp.setYUV2RGB();
            uAndV.postConcat(temp);

            float[] transformedColor = uAndV.getArray();

            // Uses only the 3 by 3 color part of the row-major 4 by 5 array; the offset column is
            // not applied and alpha is carried over from the input.
            float newRed = r * transformedColor[0] + g * transformedColor[1] + b * transformedColor[2];
            float newGreen = r * transformedColor[5] + g * transformedColor[6] + b * transformedColor[7];
            float newBlue = r * transformedColor[10] + g * transformedColor[11] + b * transformedColor[12];

            int a = Color.alpha(rgb);
            r = clampChannel(toRoundedInt(newRed));
            g = clampChannel(toRoundedInt(newGreen));
            b = clampChannel(toRoundedInt(newBlue));
            return Color.argb(a, r, g, b);
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            // Moves the touch into the center-origin frame that onDraw draws in.
            float x = event.getX() - CENTER_X;
            float y = event.getY() - CENTER_X;
            // Anything farther than 64 px, on the ring or beyond it, counts as a wheel touch that
            // picks by angle alone.
            boolean inCenter = Math.sqrt(x * x + y * y) <= CENTER_RADIUS;

            // Touch events
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Records whether this gesture began in the disc, which decides for the whole
                    // gesture whether moves preview colors or only toggle the highlight.
                    centerPressed = inCenter;
                    if (inCenter) {
                        centerHighlighted = true;
                        invalidate();
                        break;
                    }
                    // A press on the wheel picks a color right away, as a move does
                case MotionEvent.ACTION_MOVE:
                    // During a disc press, moving only toggles the highlight as the finger leaves
                    // or re-enters the disc, redrawing only when it changes.
                    if (centerPressed) {
                        if (centerHighlighted != inCenter) {
                            centerHighlighted = inCenter;
                            invalidate();
                        }
                    } else {
                        // atan2 on screen coordinates grows clockwise because y points down, the
                        // same way the gradient sweeps. Example: a touch straight above the middle
                        // gives -π/2, unit -0.25, wrapped to 0.75, which interpolates to argb(255,
                        // 128, 255, 0).
                        float angle = (float) Math.atan2(y, x);
                        // map the angle to a fraction of the full wheel
                        float unit = angle / (2 * PI);
                        if (unit < 0) {
                            // If the angle is negative, wrap it by adding 1
                            unit += 1;
                        }

                        centerPaint.setColor(interpolateColor(wheelColors, unit));
                        invalidate();
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    // Reports only when the press both began and ended in the disc; lifting after
                    // a drag on the ring reports nothing and leaves the previewed color.
                    if (centerPressed) {
                        if (inCenter) {
                            listener.colorChanged(centerPaint.getColor());
                        }
                        centerPressed = false;
                        invalidate();
                    }
            }
            // Consuming every event keeps the rest of the gesture's move and up events coming to
            // this view.
            return true;
        }
    }

    /**
     * Only stores the arguments; the view is built in onCreate.
     */
    public ColorPickerDialog(Context context, OnColorChangedListener listener, int color) {
        super(context);

        this.listener = listener;
        this.currentColor = color;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        OnColorChangedListener l = new OnColorChangedListener() {
            @Override
            public void colorChanged(int color) {
                // Reports before dismissing, so the caller gets the color before the dialog goes
                // away.
                listener.colorChanged(color);
                dismiss();
            }
        };

        // Android requires window features to be requested before setContentView.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getWindow().setWindowAnimations(R.style.bbSlideupDownAnimation);
        getWindow().setBackgroundDrawableResource(R.drawable.backbone_customcolor_frame_border);
        setContentView(new ColorWheelView(getContext(), l, currentColor));
    }
}
