/*
 * Button handler that ends DeviceListActivity with no selection, so the activity that started the
 * picker gets a canceled result.
 */
package com.renrerex.print.ui.main;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import java.util.Objects;

/**
 * Closes the device picker with RESULT_CANCELED and an empty intent.
 */
public final class CancelClickListener implements View.OnClickListener {
    public final DeviceListActivity activity;

    @Override
    public final void onClick(View view) {
        DeviceListActivity owner = activity;
        // Throws at click time if the listener was built with a null activity.
        Objects.requireNonNull(owner);
        owner.setResult(Activity.RESULT_CANCELED, new Intent());
        owner.finish();
    }

    public CancelClickListener(DeviceListActivity activity) {
        this.activity = activity;
    }
}
