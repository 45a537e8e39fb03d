package com.renrerex.print.ui.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import java.util.Objects;

/**
 * Returns the chosen device address to the caller with RESULT_OK.
 */
class DeviceClickListener implements AdapterView.OnItemClickListener {
    final DeviceListActivity activity;

    DeviceClickListener(DeviceListActivity target) {
        this.activity = target;
    }

    @Override
    @SuppressLint("MissingPermission")
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long j) {
        DeviceListActivity owner = activity;
        // Discovery is stopped before finishing, so it does not keep running after the picker
        // closes.
        owner.bluetoothAdapter.cancelDiscovery();
        Object item = owner.deviceAdapter.getItem(i);
        Objects.requireNonNull(item);
        // Entries are built as name + "    < " + address + " >"; split on single spaces puts the
        // address second to last, whatever spaces the name itself has.
        String[] parts = ((String) item).split(" ");
        String address = parts[parts.length - 2];
        Intent result = new Intent();
        result.putExtra("DEVICE_ADDRESS", address);
        owner.setResult(Activity.RESULT_OK, result);
        owner.finish();
    }
}
