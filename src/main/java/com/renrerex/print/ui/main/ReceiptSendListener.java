package com.renrerex.print.ui.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import java.util.Objects;

public final class ReceiptSendListener implements View.OnClickListener {
    public final ReceiptAdapter owner;
    public final int year;
    public final int month;
    public final int day;
    public final int upHour;
    public final int upMinute;
    public final float total;
    public final int downHour;
    public final int downMinute;

    @Override
    public final void onClick(View view) {
        byte[] data = new byte[20];
        Context context = owner.fragment.getActivity();
        Objects.requireNonNull(context);
        if (context.getSharedPreferences("Setting", Context.MODE_PRIVATE).getBoolean("Checked", false)) {
            data[0] = 76;
        } else {
            data[0] = 74;
        }
        //每个数值按十进制逐位发送
        data[1] = (byte) (year / 10);
        data[2] = (byte) (year % 10);
        data[3] = (byte) (month / 10);
        data[4] = (byte) (month % 10);
        data[5] = (byte) (day / 10);
        data[6] = (byte) (day % 10);
        data[7] = (byte) (upHour / 10);
        data[8] = (byte) (upHour % 10);
        data[9] = (byte) (upMinute / 10);
        data[10] = (byte) (upMinute % 10);
        int scaled = (int) (total * 10);
        data[11] = (byte) (scaled / 10000);
        data[12] = (byte) (scaled / 1000 % 10);
        data[13] = (byte) (scaled / 100 % 10);
        data[14] = (byte) (scaled / 10 % 10);
        data[15] = (byte) (scaled % 10);
        data[16] = (byte) (downHour / 10);
        data[17] = (byte) (downHour % 10);
        data[18] = (byte) (downMinute / 10);
        data[19] = (byte) (downMinute % 10);
        Intent intent = new Intent();
        intent.setAction("com.renrerex.send");
        intent.putExtra("data", data);
        Activity activity = owner.fragment.getActivity();
        Objects.requireNonNull(activity);
        activity.sendBroadcast(intent);
    }

    public ReceiptSendListener(ReceiptAdapter owner, int year, int month, int day, int upHour, int upMinute, float total, int downHour, int downMinute) {
        this.owner = owner;
        this.year = year;
        this.month = month;
        this.day = day;
        this.upHour = upHour;
        this.upMinute = upMinute;
        this.total = total;
        this.downHour = downHour;
        this.downMinute = downMinute;
    }
}
