/*
 * Main screen of the print app, where a toolbar, a tabbed ViewPager and an options menu drive a
 * Bluetooth printer connection handled elsewhere through broadcasts. Menu actions and activity
 * results send connect, disconnect and update broadcasts and put the toolbar into a pending state.
 * ActionReceiver, registered in onCreate and unregistered in onDestroy, reacts to the replies and
 * sets the final state. The static connected flag, read here and by the receiver, decides whether
 * connect or disconnect is offered. Storage permission is checked on each start before MyService
 * is started.
 */
package com.renrerex.print;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.renrerex.print.ui.main.DeviceListActivity;
import com.renrerex.print.ui.main.Download_city;
import com.renrerex.print.ui.main.MyService;
import com.renrerex.print.ui.main.TabPagerAdapter;

import java.lang.reflect.Method;

public class MainActivity extends AppCompatActivity {
    /**
     * Shared connection state. This class only reads it; onPrepareOptionsMenu uses it to pick the
     * connect or disconnect item.
     */
    public static boolean connected = false;
    ActionReceiver receiver;
    Toolbar toolbar;
    ViewPager viewPager;
    /**
     * Progress dialog created and advanced by ActionReceiver; null until a Create progress
     * broadcast arrives.
     */
    ProgressDialog progressDialog;
    /**
     * Time in milliseconds of the last Back press that showed the exit hint; 0 means none yet.
     */
    private long lastBackPressTime = 0;


    // Reconnects to the saved device, or lets the user pick one when forced or none is saved
    private void connectDevice(boolean force) {
        String lastAddress = getSharedPreferences("Setting", Context.MODE_PRIVATE).getString("blueToothAddress", "noAddress");
        if (force || lastAddress.equals("noAddress")) {
            Intent serverIntent = new Intent(this, DeviceListActivity.class);
            startActivityForResult(serverIntent, 1);
            return;
        }
        // With a saved address the connect broadcast is sent directly, and the toolbar shows the
        // connecting state until ActionReceiver reports the result.
        Intent intent = new Intent();
        intent.setAction("com.renrerex.connect");
        intent.putExtra("address", lastAddress);
        sendBroadcast(intent);
        toolbar.setLogo(R.drawable.al);
        toolbar.setSubtitle("连接中...");
    }

    @Override // android.app.Activity
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Only a press starts the focus check.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            boolean focusCleared = false;
            View v = getCurrentFocus();
            if (v instanceof EditText) {
                // Builds the focused field's rectangle in window coordinates; a press outside it
                // clears focus, and a press on the edge counts as outside. For example, a field at
                // left 0, top 100, width 300, height 50 keeps focus for a press at (150, 120) but
                // loses it at (150, 160), since 160 is past the bottom at 150.
                int[] leftTop = {0, 0};
                v.getLocationInWindow(leftTop);
                int left = leftTop[0];
                int top = leftTop[1];
                int bottom = v.getHeight() + top;
                int right = left + v.getWidth();
                if (event.getX() <= ((float) left) || event.getX() >= ((float) right) || event.getY() <= ((float) top) || event.getY() >= ((float) bottom)) {
                    v.clearFocus();
                    focusCleared = true;
                }
            }
            // True only when v is a focused EditText that just lost focus, so v is never null
            // here.
            if (focusCleared) {
                IBinder bin = v.getWindowToken();
                if (bin != null) {
                    ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(bin, InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        }
        // The event is always passed on, so the tap still reaches the view under it.
        return super.dispatchTouchEvent(event);
    }

    // Request code 1: device picked; 2 and 3: Bluetooth enable request before connecting or choosing a device
    @Override // android.app.Activity, android.app.Activity
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            // A cancelled picker changes neither the saved address nor the toolbar.
            if (resultCode == RESULT_OK) {
                // The picker returns the chosen address under DEVICE_ADDRESS. It is saved so that
                // later connects skip the picker and go through connectDevice's direct path.
                String address = data.getStringExtra("DEVICE_ADDRESS");
                SharedPreferences.Editor editor = getSharedPreferences("Setting", Context.MODE_PRIVATE).edit();
                editor.putString("blueToothAddress", address);
                editor.apply();
                Intent intent = new Intent();
                intent.setAction("com.renrerex.connect");
                intent.putExtra("address", address);
                sendBroadcast(intent);
                this.toolbar.setLogo(R.drawable.al);
                this.toolbar.setSubtitle("连接中...");
            }
        } else if (requestCode == 2 || requestCode == 3) {
            // Any result other than RESULT_CANCELED counts as Bluetooth enabled; code 3 forces the
            // device picker, code 2 reuses the saved device.
            if (resultCode != RESULT_CANCELED) {
                connectDevice(requestCode == 3);
            } else {
                Toast.makeText(this, "蓝牙未打开", Toast.LENGTH_SHORT).show();
                this.toolbar.setLogo(R.drawable.am);
                this.toolbar.setSubtitle("未连接");
            }
        }
    }

    @Override // androidx.appcompat.app.AppCompatActivity
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout shrinks above the keyboard.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setContentView(R.layout.a2);
        this.toolbar = findViewById(R.id.mc);
        getDelegate().setSupportActionBar(this.toolbar);
        TabPagerAdapter sectionsPagerAdapter = new TabPagerAdapter(getSupportFragmentManager(), 0, this);
        this.viewPager = findViewById(R.id.n1);
        // Keeps up to two pages on each side of the current one alive, so ActionReceiver can reach
        // pages 0 and 2 through instantiateItem without rebuilding them.
        this.viewPager.setOffscreenPageLimit(2);
        this.viewPager.setAdapter(sectionsPagerAdapter);
        ((TabLayout) findViewById(R.id.km)).setupWithViewPager(this.viewPager);
        this.receiver = new ActionReceiver(this, null);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.renrerex.connectState");
        filter.addAction("com.renrerex.toast");
        filter.addAction("com.renrerex.haveUpdate");
        filter.addAction("com.renrerex.CreateCityProgress");
        filter.addAction("com.renrerex.CreateIdProgress");
        filter.addAction("com.renrerex.Update_pdProgress");
        // Registered as not exported, so broadcasts from other apps do not reach the receiver.
        // This registration is paired with unregisterReceiver in onDestroy.
        ContextCompat.registerReceiver(this, this.receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    @Override // android.app.Activity
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.a, menu);
        SharedPreferences setting = getSharedPreferences("Setting", Context.MODE_PRIVATE);
        // The jn item's check mark is restored from the saved Checked flag, which defaults to
        // false.
        boolean checked = setting.getBoolean("Checked", false);
        menu.findItem(R.id.jn).setChecked(checked);
        try {
            // setOptionalIconsVisible is a non-public method of the menu's implementation class,
            // called by reflection so item icons show in the overflow. If the call fails, the
            // trace is printed and the menu still shows.
            Method m = menu.getClass().getDeclaredMethod("setOptionalIconsVisible", Boolean.TYPE);
            m.setAccessible(true);
            m.invoke(menu, true);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }
    }

    @SuppressLint({"NonConstantResourceId"})
    @Override // android.app.Activity
    public boolean onOptionsItemSelected(MenuItem item) {
        // The item's state before this click; the jn case flips it and saves the new value as
        // Checked.
        boolean checked = item.isChecked();

        switch (item.getItemId()) {
            default:
                return true;

            case R.id.e:
                // getDefaultAdapter returns null on devices without Bluetooth.
                if (BluetoothAdapter.getDefaultAdapter() == null) {
                    Toast.makeText(this, "本机不支持蓝牙", Toast.LENGTH_SHORT).show();
                } else if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                    // Request code 2 makes onActivityResult reuse the saved device once Bluetooth
                    // is on.
                    startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 2);
                } else {
                    connectDevice(false);
                }
                return true;
            // The toolbar shows the disconnecting state until ActionReceiver gets the next state
            // broadcast.
            case R.id.de:
                Intent intent = new Intent();
                intent.setAction("com.renrerex.disconnect");
                sendBroadcast(intent);
                this.toolbar.setLogo(R.drawable.al);
                this.toolbar.setSubtitle("断开中...");
                return true;
            case R.id.di:
                startActivity(new Intent(this, Download_city.class));
                return true;
            case R.id.my:
                // The update check is requested only when storage can be written.
                if (hasStoragePermission()) {
                    Intent intent2 = new Intent();
                    intent2.setAction("com.renrerex.checkUpdate");
                    sendBroadcast(intent2);
                } else {
                    Toast.makeText(this, "无读写权限，无法更新数据", Toast.LENGTH_SHORT).show();
                }
                return true;
            case R.id.jm:
                if (BluetoothAdapter.getDefaultAdapter() == null) {
                    Toast.makeText(this, "本机不支持蓝牙", Toast.LENGTH_SHORT).show();
                } else if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                    // Request code 3 makes onActivityResult open the device picker once Bluetooth
                    // is on.
                    startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 3);
                } else {
                    connectDevice(true);
                }
                return true;
            case R.id.jn:
                if (checked) {
                    item.setChecked(false);
                    getSharedPreferences("Setting", Context.MODE_PRIVATE).edit().putBoolean("Checked", false).apply();
                    return true;
                } else {
                    item.setChecked(true);
                    getSharedPreferences("Setting", Context.MODE_PRIVATE).edit().putBoolean("Checked", true).apply();
                    return true;
                }
        }
    }

    /**
     * From Android 10 (API 29) on, write permission is treated as granted without a check; below
     * that, the runtime grant decides.
     */
    private boolean hasStoragePermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return true;
        }
        return checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED;
    }

    @Override // androidx.appcompat.app.AppCompatActivity, android.app.Activity
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(this.receiver);
    }

    @Override // android.app.Activity
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every key but a Back press goes to the default handling.
        if (keyCode != KeyEvent.KEYCODE_BACK || event.getAction() != KeyEvent.ACTION_DOWN) {
            return super.onKeyDown(keyCode, event);
        }
        // A second Back press within 2000 ms of the hinted one ends the process; otherwise the
        // hint shows and the timer restarts. For example, presses at 10000 and 11500 exit, while
        // presses at 10000 and 12500 show the hint twice. The first press always hints, since the
        // timer starts at 0.
        if (System.currentTimeMillis() - this.lastBackPressTime > 2000) {
            Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
            this.lastBackPressTime = System.currentTimeMillis();
            return true;
        }
        System.exit(0);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Only one of connect (e) and disconnect (de) is visible at a time. ActionReceiver calls
        // invalidateOptionsMenu on each state broadcast, so this runs again after every change.
        if (connected) {
            menu.findItem(R.id.e).setVisible(false);
            menu.findItem(R.id.de).setVisible(true);
            return true;
        } else {
            menu.findItem(R.id.e).setVisible(true);
            menu.findItem(R.id.de).setVisible(false);
            return true;
        }
    }

    @Override // androidx.core.app.ActivityCompat.OnRequestPermissionsResultCallback, android.app.Activity
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request code 1 is the storage request made in onStart.
        if (requestCode == 1) {
            // An interrupted request delivers an empty result array, which counts as denied; the
            // service still starts either way.
            if (grantResults.length == 0 || grantResults[0] == PackageManager.PERMISSION_DENIED) {
                Toast.makeText(this, "无读写权限，无法更新数据", Toast.LENGTH_SHORT).show();
            }
            startService(new Intent(this, MyService.class));
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override // android.app.Activity
    protected void onStart() {
        super.onStart();
        // Runs on every start, so below Android 10 the permission prompt repeats while the
        // permission is denied. In that case MyService starts from onRequestPermissionsResult once
        // the request is answered.
        if (!hasStoragePermission()) {
            requestPermissions(new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, 1);
        } else {
            startService(new Intent(this, MyService.class));
        }
    }

}
