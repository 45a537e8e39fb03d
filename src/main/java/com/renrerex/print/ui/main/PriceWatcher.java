package com.renrerex.print.ui.main;

import android.text.Editable;
import android.text.TextWatcher;

import com.renrerex.print.MainActivity;

/**
 * Enables send and add only for a price above 5 with at most one decimal digit.
 */
class PriceWatcher implements TextWatcher {
    final PrintFragment fragment;

    PriceWatcher(PrintFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
    }

    @Override
    public void afterTextChanged(Editable editable) {
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        int length = charSequence.length();
        if (length == 0) {
            // The text is shown at 28 when not empty and at 18 when empty.
            fragment.valueInput.setTextSize(18);
            fragment.sendButton.setEnabled(false);
            fragment.addButton.setEnabled(false);
            return;
        }
        fragment.valueInput.setTextSize(28);
        int dotIndex = charSequence.toString().indexOf('.');
        if (dotIndex != -1) {
            // 只允许一位小数; the whole part keeps the four-digit limit of a price without a dot.
            if (dotIndex + 2 != length || dotIndex >= 5) {
                fragment.sendButton.setEnabled(false);
                fragment.addButton.setEnabled(false);
                return;
            }
        } else if (length >= 5) {
            fragment.sendButton.setEnabled(false);
            fragment.addButton.setEnabled(false);
            return;
        }
        float value = Float.parseFloat(charSequence.toString());
        if (value > 5.0f) {
            // Send also needs a live connection; adding to the list works offline.
            if (MainActivity.connected) {
                fragment.sendButton.setEnabled(true);
            }
            fragment.addButton.setEnabled(true);
        } else {
            fragment.sendButton.setEnabled(false);
            fragment.addButton.setEnabled(false);
        }
    }
}
