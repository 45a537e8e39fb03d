/*
 * Drives the download button in Download_city from 'com.renrerex.downloadprogress' broadcasts.
 * Each broadcast carries a percentage that either switches the button's state or updates its
 * progress.
 */
package com.renrerex.print.ui.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.renrerex.print.ui.progressButton.DownLoadButton;

class DownloadProgressReceiver extends BroadcastReceiver {
    final Download_city downloadCity;

    DownloadProgressReceiver(Download_city download_city, EmptyArgToken emptyArgToken) {
        this.downloadCity = download_city;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("com.renrerex.downloadprogress".equals(intent.getAction())) {
            // A missing extra reads as -1 and falls into the negative branch. The checks run top
            // to bottom, so 150 gives state 2 and 42 gives setProgress(42).
            int percent = intent.getIntExtra("precent", -1);
            DownLoadButton button = downloadCity.downloadButton;
            if (percent >= 100) {
                button.setState(2);
            } else if (percent < 0) {
                button.setState(3);
            } else if (percent == 0) {
                button.setState(0);
            } else {
                button.setProgress(percent);
            }
        }
    }
}
