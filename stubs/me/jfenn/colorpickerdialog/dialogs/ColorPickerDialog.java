// Stand-in for me.jfenn.colorpickerdialog's ColorPickerDialog (the ColorPickerDialog library is not
// served here): a dialog of preset colour swatches; the tapped colour goes to the listener.
package me.jfenn.colorpickerdialog.dialogs;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.GridLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import me.jfenn.colorpickerdialog.interfaces.OnColorPickedListener;

/**
 * Shows the preset colours as round swatches in a four-column grid inside an AlertDialog and
 * outlines the one equal to the withColor value. A tap passes that colour to the listener and
 * closes the dialog. Unlike the library, which also offers picker views such as RGB and HSV
 * sliders, it shows only the preset swatches.
 */
public class ColorPickerDialog extends DialogFragment {
    private static final String ARG_COLOR = "color";
    private static final String ARG_PRESETS = "presets";

    private OnColorPickedListener<ColorPickerDialog> listener;

    public ColorPickerDialog() {
        setArguments(new Bundle());
    }

    /** The colour shown as selected (outlined) when the dialog opens. */
    public ColorPickerDialog withColor(int color) {
        requireArguments().putInt(ARG_COLOR, color);
        return this;
    }

    /** This stand-in has no picker other than the preset swatches, so there is nothing to clear. */
    public ColorPickerDialog clearPickers() {
        return this;
    }

    public ColorPickerDialog withPresets(int... presets) {
        requireArguments().putIntArray(ARG_PRESETS, presets);
        return this;
    }

    public ColorPickerDialog withListener(OnColorPickedListener<ColorPickerDialog> listener) {
        this.listener = listener;
        return this;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Bundle args = requireArguments();
        int[] presets = args.getIntArray(ARG_PRESETS);
        if (presets == null) {
            presets = new int[0];
        }
        float density = getResources().getDisplayMetrics().density;
        int size = (int) (48 * density);
        int margin = (int) (8 * density);

        GridLayout grid = new GridLayout(requireContext());
        grid.setColumnCount(4);
        grid.setPadding(margin * 2, margin * 2, margin * 2, margin);
        for (final int color : presets) {
            GradientDrawable swatch = new GradientDrawable();
            swatch.setShape(GradientDrawable.OVAL);
            swatch.setColor(color);
            if (args.containsKey(ARG_COLOR) && args.getInt(ARG_COLOR) == color) {
                // The current colour gets an outline in the colour of the opposite brightness.
                swatch.setStroke(margin / 2, isDark(color) ? Color.LTGRAY : Color.DKGRAY);
            }
            View view = new View(requireContext());
            view.setBackground(swatch);
            view.setContentDescription(String.format("#%08X", color));
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onColorPicked(ColorPickerDialog.this, color);
                    }
                    dismiss();
                }
            });
            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            params.width = size;
            params.height = size;
            params.setMargins(margin, margin, margin, margin);
            grid.addView(view, params);
        }
        return new AlertDialog.Builder(requireContext())
                .setView(grid)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    private static boolean isDark(int color) {
        return (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000 < 128;
    }
}
