package com.renrerex.print.ui.main;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.renrerex.print.R;

/**
 * Runs Bluetooth discovery and lists the devices found. Device clicks and the cancel button are
 * handled by separate listener classes.
 */
public class DeviceListActivity extends Activity {
    ProgressBar progressBar;
    TextView statusText;
    ArrayAdapter deviceAdapter;
    BluetoothAdapter bluetoothAdapter;
    String lastAddress = "btaddress";

    private final AdapterView.OnItemClickListener itemClickListener = new DeviceClickListener(this);

    private final BroadcastReceiver discoveryReceiver = new BluetoothReceiver(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.aj);
        setTitle("搜索设备");
        progressBar = findViewById(R.id.im);
        progressBar.setVisibility(View.INVISIBLE);

        statusText = findViewById(R.id.fj);

        deviceAdapter = new ArrayAdapter(this, R.layout.ak);
        ListView newDevicesListView = findViewById(R.id.hz);
        newDevicesListView.setAdapter(deviceAdapter);
        newDevicesListView.setOnItemClickListener(itemClickListener);

        Button cancelButton = findViewById(R.id.bx);
        cancelButton.setOnClickListener(new CancelClickListener(this));

        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        // The receiver is registered before discovery starts so no ACTION_FOUND broadcast is
        // missed. onDestroy unregisters it.
        registerReceiver(discoveryReceiver, filter);

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Discovery needs fine location permission. Without it, discovery is deferred to the
        // permission callback, using request code 4.
        int result = this.checkPermission("android.permission.ACCESS_FINE_LOCATION", android.os.Process.myPid(), android.os.Process.myUid());
        if (result != PackageManager.PERMISSION_GRANTED) {//未开启定位权限

            this.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 4);

        } else {

            progressBar.setVisibility(View.VISIBLE);
            statusText.setText("正在搜索...");
            bluetoothAdapter.startDiscovery();

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        if (requestCode == 4) {
            // An empty grantResults array means the request was cancelled, and it is treated as
            // denied.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                progressBar.setVisibility(View.VISIBLE);
                statusText.setText("正在搜索...");
                bluetoothAdapter.startDiscovery();

            } else {
                Toast.makeText(DeviceListActivity.this, "蓝牙权限未开启,请设置", Toast.LENGTH_SHORT).show();
            }
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Make sure we're not doing discovery anymore
        if (bluetoothAdapter != null) {
            bluetoothAdapter.cancelDiscovery();
        }

        unregisterReceiver(discoveryReceiver);
    }
}
