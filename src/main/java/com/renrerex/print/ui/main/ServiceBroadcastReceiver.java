/*
 * Turns app broadcasts and system events into work on MyService. That work covers connecting,
 * disconnecting, sending firmware and receipt frames, tracking Bluetooth disconnects, and checking
 * for, downloading and installing app updates. Connect, disconnect, firmware and send work each
 * start a new thread, so onReceive returns without waiting on them. The send path writes the
 * frame, starts the service's receiver, and then polls service.frameReady until it is set or about
 * two seconds pass.
 */
package com.renrerex.print.ui.main;

import android.app.DownloadManager;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.renrerex.print.MainActivity;

import java.io.File;

//广播接收器，接收蓝牙连接、发送数据、断开、升级等事件
class ServiceBroadcastReceiver extends BroadcastReceiver {
    final MyService service;

    ServiceBroadcastReceiver(MyService service, BinDownloadCallback binDownloadCallback) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        //连接
        if ("com.renrerex.connect".equals(action)) {
            String address = intent.getStringExtra("address");
            // The address is read on the calling thread and captured by the lambda.
            new Thread(() -> service.connectDevice(address)).start();
        }
        //断开
        else if ("com.renrerex.disconnect".equals(action)) {
            new Thread(service::disconnectDevice).start();
        }
        //下载固件
        else if ("com.renrerex.download".equals(action)) {
            String binType = intent.getStringExtra("filename");
            new Thread(() -> service.sendFirmware(binType)).start();
        }
        //发送数据
        else if ("com.renrerex.send".equals(action)) {
            byte[] data = intent.getByteArrayExtra("data");
            // The wait for the reply runs off the main thread, as the other printer work does.
            new Thread(() -> {
                service.sendFrame(data, data.length, true);
                service.startReceiver();
                int counter = 0;
                // Polls once per millisecond. After 2000 counted sleeps, at least two seconds, it
                // reports failure and ends the thread. An interrupted sleep skips the count for
                // that pass.
                while (!service.frameReady) {
                    try {
                        Thread.sleep(1);
                        counter++;
                        if (counter == 2000) {
                            service.showToast("发送失败");
                            return;
                        }
                    } catch (InterruptedException ignored) {
                    }
                }
                service.showToast("发送成功");
            }).start();
        }
        // 连接设备断开
        else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
            // The shared connection flag is cleared before the broadcast, so listeners that read
            // MainActivity.connected see the new state.
            MainActivity.connected = false;
            service.broadcastConnectState();
            service.showToast("蓝牙已断开");
        }
        // 检查是否有新版本
        else if ("com.renrerex.checkUpdate".equals(action)) {
            service.startUpdate();
        }
        //开始下载更新新版本apk
        else if ("com.renrerex.goUpdate_apk".equals(action)) {
            MyService.downloadApk(service);
        }
        //完成下载新版本apk
        else if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
            // The id defaults to -1 when the extra is missing, so a completion without an id is
            // ignored unless downloadId is also -1.
            long downloadCompletedId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
            if (service.downloadId == downloadCompletedId) {
                File apkFile = new File(service.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) + "/jinqiao.apk");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // From Android 8, installing needs the unknown-sources permission. The
                    // settings screen is opened here, but the install attempt below still goes
                    // ahead.
                    if (!service.getPackageManager().canRequestPackageInstalls()) {
                        Intent intent_ = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + service.getPackageName()));
                        intent_.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        service.startActivity(intent_);
                    }
                }
                // When the file is missing, no installer is started and cityVer is left unchanged.
                if (!apkFile.exists()) return;
                // cityVer is reset to 0 before the installer opens.
                service.getSharedPreferences("Setting", Context.MODE_PRIVATE).edit().putInt("cityVer", 0).apply();
                Intent intent_ = new Intent(Intent.ACTION_VIEW);
                intent_.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                Uri apkUri;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    apkUri = FileProvider.getUriForFile(context, "com.android.app.appupdate.provider", apkFile);
                    intent_.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } else {
                    apkUri = Uri.fromFile(apkFile);
                }
                intent_.setDataAndType(apkUri, "application/vnd.android.package-archive");
                context.startActivity(intent_);
            }
        }
    }
}
