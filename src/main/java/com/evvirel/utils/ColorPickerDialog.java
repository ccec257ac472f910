/*
 * Shows a grid of fixed colours built in onCreate, five per row, each swatch a plain View with a
 * GradientDrawable background. The caller's colour id travels unchanged to the listener, so one
 * listener can tell several pickers apart.
 */
package com.evvirel.utils;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Lets the user choose one colour of a palette. The colour in use is framed; a tap reports the
 * chosen colour with the id given by the caller and closes the dialog.
 */
public class ColorPickerDialog extends Dialog {

    public interface OnColorChangedListener {
        void colorChanged(int color, int colorId);
    }

    /**
     * Twenty opaque colours; with COLUMNS at 5 this fills four full rows, and a length that is not
     * a multiple of 5 would leave a shorter last row.
     */
    private static final int[] COLORS = {
            0xFFFFFFFF, 0xFFDDDDDD, 0xFF999999, 0xFF555555, 0xFF000000,
            0xFFFFF8DC, 0xFFF5E6C8, 0xFFE0F0D8, 0xFFDCE8F5, 0xFFF8DDE4,
            0xFFD32F2F, 0xFFF57C00, 0xFF388E3C, 0xFF1976D2, 0xFF7B1FA2,
            0xFF7F0000, 0xFF5D4037, 0xFF1B5E20, 0xFF0D2C6C, 0xFF37474F
    };
    private static final int COLUMNS = 5;
    private static final int SWATCH_DP = 48;
    private static final int MARGIN_DP = 4;

    private final OnColorChangedListener mListener;
    private final int mInitialColor;
    private final int mColorId;

    public ColorPickerDialog(Context context, OnColorChangedListener listener, int initialColor,
                             String title, int colorId) {
        super(context);
        mListener = listener;
        mInitialColor = initialColor;
        mColorId = colorId;
        setTitle(title);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        float density = getContext().getResources().getDisplayMetrics().density;
        // At density 3 a swatch is 144 px square and the margin is 12 px.
        int size = Math.round(SWATCH_DP * density);
        int margin = Math.round(MARGIN_DP * density);

        LinearLayout palette = new LinearLayout(getContext());
        palette.setOrientation(LinearLayout.VERTICAL);
        // The outer padding is twice the swatch margin, which is 8dp.
        palette.setPadding(margin * 2, margin * 2, margin * 2, margin * 2);

        // Null only until the first pass, where i is 0 and 0 % COLUMNS starts the first row.
        LinearLayout row = null;
        for (int i = 0; i < COLORS.length; i++) {
            if (i % COLUMNS == 0) {
                row = new LinearLayout(getContext());
                row.setOrientation(LinearLayout.HORIZONTAL);
                palette.addView(row);
            }
            // Captured by the click listener below, so it must be a per-swatch final copy.
            final int color = COLORS[i];
            GradientDrawable swatch = new GradientDrawable();
            // The frame check that follows masks off alpha, so an initial colour with a different
            // alpha still matches its palette entry.
            swatch.setColor(color);
            // The colour in use gets a wide blue frame, the others a thin grey one.
            if ((color & 0xFFFFFF) == (mInitialColor & 0xFFFFFF)) {
                // The frame is as wide as the margin, 4dp.
                swatch.setStroke(margin, 0xFF2196F3);
            } else {
                // One dp rounded, and never thinner than 1 px on low-density screens.
                swatch.setStroke(Math.max(1, Math.round(density)), 0xFF888888);
            }
            View view = new View(getContext());
            view.setBackground(swatch);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The colour id is returned exactly as it was given, and the dialog closes
                    // after reporting.
                    mListener.colorChanged(color, mColorId);
                    dismiss();
                }
            });
            // Each cell is a square of swatch size plus a margin on every side, 56dp in all.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.setMargins(margin, margin, margin, margin);
            row.addView(view, params);
        }
        setContentView(palette);
    }
}
