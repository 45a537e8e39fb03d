package com.renrerex.print.ui.main;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Base of CreateActivity's number-field watchers: a field is valid while it holds a number that
 * the create button's parseInt reads. Each watcher stores that in its own flag, then the button
 * state is updated.
 */
abstract class NumberFieldWatcher implements TextWatcher {
    final CreateActivity activity;

    NumberFieldWatcher(CreateActivity target) {
        this.activity = target;
    }

    abstract void setValid(boolean valid);

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
    }

    @Override
    public void afterTextChanged(Editable editable) {
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        boolean valid;
        try {
            Integer.parseInt(charSequence.toString());
            valid = true;
        } catch (NumberFormatException e) {
            valid = false;
        }
        setValid(valid);
        CreateActivity.updateSubmitEnabled(activity);
    }
}
