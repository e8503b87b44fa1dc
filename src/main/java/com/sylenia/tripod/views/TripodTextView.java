/*
 * TextView that takes its typeface from an asset file named by the fontName XML attribute; every
 * constructor funnels into loadCustomFont.
 */
package com.sylenia.tripod.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.sylenia.tripod.R;

public class TripodTextView extends TextView {

    public TripodTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loadCustomFont(attrs);
    }

    public TripodTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadCustomFont(attrs);
    }

    public TripodTextView(Context context) {
        super(context);
        loadCustomFont(null);
    }

    private void loadCustomFont(AttributeSet attrs) {
        // Views built in code have no attributes and keep the default typeface.
        if (attrs != null) {
            TypedArray typedArray = getContext()
                    .obtainStyledAttributes(attrs, R.styleable.TripodTextView);

            String fontName = typedArray.getString(R.styleable
                    .TripodTextView_fontName);
            // fontName is a path inside assets; createFromAsset loads it anew for each view.
            if (fontName != null) {
                setTypeface(Typeface.createFromAsset(getContext().getAssets(), fontName));
            }
            // Returns the TypedArray to the system; it must not be read after this.
            typedArray.recycle();
        }
    }
}
