/*
 * Holds a fixed reference to a Download_city activity and nothing else.
 */
package com.renrerex.print.ui.main;

public final class DownloadCityHolder {
    public final Download_city activity;

    public DownloadCityHolder(Download_city download_city) {
        this.activity = download_city;
    }
}
