/*
 * Copies the checked state into CreateActivity.skipWeekends on each toggle, so the flag tracks the
 * button after its first change.
 */
package com.renrerex.print.ui.main;

import android.widget.CompoundButton;

public final class CheckChangeListener implements CompoundButton.OnCheckedChangeListener {
    public final CreateActivity activity;

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean z) {
        activity.skipWeekends = z;
    }

    public CheckChangeListener(CreateActivity activity) {
        this.activity = activity;
    }
}
