package com.sylenia.tripod.views;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.sylenia.tripod.R;

import java.util.ArrayList;

/**
 * Generates a palette of selectable color swatches. Always appends a custom color
 * swatch at the end of the palette.
 */
public class ColorPickerPalette extends TableLayout {
    public static final int SIZE_LARGE = 1;
    public static final int SIZE_SMALL = 2;

    private int swatchSize;
    private int swatchMargin;
    private int columns;
    private String descriptionFormat;
    private String selectedDescriptionFormat;
    public ColorPickerSwatch.OnColorSelectedListener mOnColorSelectedListener;

    public ColorPickerPalette(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ColorPickerPalette(Context context) {
        super(context);
    }

    public void init(int size, int columns, ColorPickerSwatch.OnColorSelectedListener listener) {
        this.columns = columns;

        Resources res = getResources();
        if (size == SIZE_LARGE) {
            swatchSize = res.getDimensionPixelSize(R.dimen.color_swatch_large);
            swatchMargin = res.getDimensionPixelSize(R.dimen.color_swatch_margins_large);
        } else {
            swatchSize = res.getDimensionPixelSize(R.dimen.color_swatch_small);
            swatchMargin = res.getDimensionPixelSize(R.dimen.color_swatch_margins_small);
        }

        mOnColorSelectedListener = listener;
        descriptionFormat = res.getString(R.string.color_swatch_description);
        selectedDescriptionFormat = res.getString(R.string.color_swatch_description_selected);
    }

    /**
     * Populate the palette with colors
     * We make a table layout with rows/cols similar to an HTML table
     *
     * @param colors                colors to show, nothing is drawn if null
     * @param selectedForNewPalette color shown as selected
     */
    public void drawPalette(ArrayList<Integer> colors, int selectedForNewPalette) {
        if (colors == null) {
            return;
        }

        this.removeAllViews();
        int tableElements = 0;
        int rowElements = 0;
        int rowNumber = 0;
        TableRow row = createRow();
        for (int color : colors) {
            tableElements++;

            // Add the color swatch to the view
            ColorPickerSwatch colorSwatch = createSwatch(color, selectedForNewPalette);
            // Set a content description on the color swatch
            setSwatchDescription(rowNumber, tableElements, rowElements,
                    (color == selectedForNewPalette), colorSwatch);
            // Add it to the row
            addSwatchToRow(row, colorSwatch, rowNumber);
            rowElements++;
            if (rowElements == columns) {
                addView(row);
                row = createRow();
                rowElements = 0;
                rowNumber++;
            }
        }

        // Create the custom color button.
        ColorPickerSwatch customSwatch = createCustomSwatch();
        tableElements++;
        // Set a content description on the custom swatch, never shown as selected
        setSwatchDescription(rowNumber, tableElements, rowElements, false,
                customSwatch);
        addSwatchToRow(row, customSwatch, rowNumber);
        rowElements++;

        // Create blank views to fill the row if the last row has not been filled
        if (rowElements > 0) {
            while (rowElements != columns) {
                addSwatchToRow(row, createSpacer(), rowNumber);
                rowElements++;
            }
            this.addView(row);
        }
    }

    private static void addSwatchToRow(TableRow row, View swatch, int rowNumber) {
        if (rowNumber % 2 == 0) {
            row.addView(swatch);
        } else {
            row.addView(swatch, 0);
        }
    }

    private void setSwatchDescription(int rowNumber, int tableElements, int rowElements,
                                      boolean selected, View colorSwatch) {
        int swatchPosition;
        if (rowNumber % 2 == 0) {
            swatchPosition = tableElements;
        } else {
            swatchPosition = (rowNumber + 1) * columns - rowElements;
        }
        final String description;
        if (selected) {
            description = String.format(selectedDescriptionFormat, swatchPosition);
        } else {
            description = String.format(descriptionFormat, swatchPosition);
        }
        colorSwatch.setContentDescription(description);
    }

    // Creates an blank swatch to fill the row
    private ImageView createSpacer() {
        ImageView spacer = new ImageView(getContext());
        TableRow.LayoutParams lp = new TableRow.LayoutParams(swatchSize, swatchSize);
        lp.setMargins(swatchMargin, swatchMargin, swatchMargin, swatchMargin);
        spacer.setLayoutParams(lp);
        return spacer;
    }

    // Creates a color swatch making it selected if necessary
    private ColorPickerSwatch createSwatch(int color, int selectedForNewPalette) {
        ColorPickerSwatch colorPickerSwatch = new ColorPickerSwatch(getContext(), color,
                (selectedForNewPalette == color), mOnColorSelectedListener);
        TableRow.LayoutParams lp = new TableRow.LayoutParams(swatchSize, swatchSize);
        lp.setMargins(swatchMargin, swatchMargin, swatchMargin, swatchMargin);
        colorPickerSwatch.setLayoutParams(lp);
        return colorPickerSwatch;
    }

    // Creates a swatch marked as custom
    private ColorPickerSwatch createCustomSwatch() {
        ColorPickerSwatch colorPickerSwatch = new ColorPickerSwatch(getContext(),
                mOnColorSelectedListener);
        TableRow.LayoutParams lp = new TableRow.LayoutParams(swatchSize, swatchSize);
        lp.setMargins(swatchMargin, swatchMargin, swatchMargin, swatchMargin);
        colorPickerSwatch.setLayoutParams(lp);
        return colorPickerSwatch;
    }

    private TableRow createRow() {
        TableRow row = new TableRow(getContext());
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        row.setLayoutParams(lp);
        return row;
    }
}
