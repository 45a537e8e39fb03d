package com.renrerex.print.ui.loopView;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.NumberPicker;

import java.util.List;

/**
 * Wheel picker of Download_city: shows a list of names and reports the selected index.
 */
public class LoopView extends NumberPicker {
    /**
     * Gets the index of the item that the wheel stopped on.
     */
    public interface OnItemSelectedListener {
        void onItemSelected(int index);
    }

    public LoopView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setNotLoop() {
        setWrapSelectorWheel(false);
    }

    public void setInitPosition(int position) {
        setValue(position);
    }

    /**
     * Replaces the shown names; the list may be longer or shorter than before, so the old names
     * are dropped before the range changes. An empty list shows one blank row.
     */
    public void setItems(List items) {
        String[] names = new String[Math.max(1, items.size())];
        names[0] = "";
        for (int i = 0; i < items.size(); i++) {
            names[i] = String.valueOf(items.get(i));
        }
        setDisplayedValues(null);
        setMinValue(0);
        setMaxValue(names.length - 1);
        setDisplayedValues(names);
    }

    public void setListener(OnItemSelectedListener listener) {
        setOnValueChangedListener((picker, oldIndex, newIndex) -> listener.onItemSelected(newIndex));
    }
}
