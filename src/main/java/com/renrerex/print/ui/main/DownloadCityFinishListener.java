/*
 * Click listener that closes the Download_city activity it was built with, whichever view is
 * clicked.
 */
package com.renrerex.print.ui.main;

import android.view.View;

public final class DownloadCityFinishListener implements View.OnClickListener {
    public final Download_city activity;

    @Override
    public final void onClick(View view) {
        activity.finish();
    }

    public DownloadCityFinishListener(Download_city download_city) {
        this.activity = download_city;
    }
}
