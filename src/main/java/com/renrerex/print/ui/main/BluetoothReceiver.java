/*
 * Turns Bluetooth discovery broadcasts into entries in DeviceListActivity's device list. A found
 * device whose name starts with a fixed prefix is appended to the activity's deviceAdapter. When
 * discovery finishes, the progress bar is hidden and the status text is chosen by whether the list
 * is empty.
 */
package com.renrerex.print.ui.main;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.View;

class BluetoothReceiver extends BroadcastReceiver {
    final DeviceListActivity activity;

    BluetoothReceiver(DeviceListActivity target) {
        this.activity = target;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (BluetoothDevice.ACTION_FOUND.equals(action)) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            if (device != null) {
                String name = device.getName();
                // Devices that report no name are skipped, since the prefix test needs one.
                if (name == null) {
                    return;
                }
                if (name.startsWith("JinQiao")) {
                    DeviceListActivity owner = activity;
                    // Only the last added address is compared, so lastAddress must be non-null
                    // before the first match.
                    if (!owner.lastAddress.equals(device.getAddress())) {
                        owner.lastAddress = device.getAddress();
                        // DeviceClickListener splits this text on spaces and takes the
                        // second-to-last part as the address.
                        owner.deviceAdapter.add(name + "    < " + owner.lastAddress + " >");
                    }
                }
            }
        } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
            DeviceListActivity owner = activity;
            owner.progressBar.setVisibility(View.INVISIBLE);
            if (owner.deviceAdapter.getCount() == 0) {
                owner.statusText.setText("没有找到设备");
            } else {
                owner.statusText.setText("选择要连接的设备");
            }
        }
    }
}
