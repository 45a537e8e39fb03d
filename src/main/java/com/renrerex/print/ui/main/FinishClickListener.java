/*
 * Click handler that finishes CreateActivity without setting a result first.
 */
package com.renrerex.print.ui.main;

import android.view.View;

public final class FinishClickListener implements View.OnClickListener {
    public final CreateActivity activity;

    @Override
    public final void onClick(View view) {
        activity.finish();
    }

    public FinishClickListener(CreateActivity activity) {
        this.activity = activity;
    }
}
