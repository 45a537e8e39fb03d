package com.renrerex.print.ui.main;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;

/**
 * Enables the import button only while the input box holds text.
 */
class ImportInputWatcher implements TextWatcher {
    final ImportFragment fragment;
    final Button importButton;

    ImportInputWatcher(ImportFragment fragment, Button importButton) {
        this.fragment = fragment;
        this.importButton = importButton;
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
    }

    @Override
    public void afterTextChanged(Editable editable) {
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        importButton.setEnabled(charSequence.length() != 0);
    }
}
