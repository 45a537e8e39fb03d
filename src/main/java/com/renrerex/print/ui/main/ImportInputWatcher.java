package com.renrerex.print.ui.main;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;

/**
 * Enables the import button only while the input box holds text.
 */
class ImportInputWatcher implements TextWatcher {
    final Button importButton;

    /**
     * fragment is not kept; only the button is driven.
     */
    ImportInputWatcher(ImportFragment fragment, Button importButton) {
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
