// Stand-in for me.jfenn.colorpickerdialog's OnColorPickedListener (the ColorPickerDialog library is
// not served here): the callback that receives the colour picked in a dialog.
package me.jfenn.colorpickerdialog.interfaces;

public interface OnColorPickedListener<T> {
    void onColorPicked(T pickerView, int color);
}
