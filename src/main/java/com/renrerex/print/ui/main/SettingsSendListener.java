package com.renrerex.print.ui.main;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import java.util.Objects;

public final class SettingsSendListener implements View.OnClickListener {
    public final ReceiptAdapter owner;
    public final int widthMm;
    public final int heightMm;
    public final int marginTop;
    public final int marginLeft;
    public final int marginRight;
    public final float scale;
    public final int lineSpacing;
    public final int fontSize;

    @Override
    public final void onClick(View view) {
        byte[] data = new byte[20];
        Context context = owner.fragment.getActivity();
        Objects.requireNonNull(context);
        if (context.getSharedPreferences("Setting", 0).getBoolean("Checked", false)) {
            data[0] = 76;
        } else {
            data[0] = 74;
        }
        //每个数值按十进制逐位发送
        data[1] = (byte) (widthMm / 10);
        data[2] = (byte) (widthMm % 10);
        data[3] = (byte) (heightMm / 10);
        data[4] = (byte) (heightMm % 10);
        data[5] = (byte) (marginTop / 10);
        data[6] = (byte) (marginTop % 10);
        data[7] = (byte) (marginLeft / 10);
        data[8] = (byte) (marginLeft % 10);
        data[9] = (byte) (marginRight / 10);
        data[10] = (byte) (marginRight % 10);
        int scaled = (int) (scale * 10);
        data[11] = (byte) (scaled / 10000);
        data[12] = (byte) (scaled / 1000 % 10);
        data[13] = (byte) (scaled / 100 % 10);
        data[14] = (byte) (scaled / 10 % 10);
        data[15] = (byte) (scaled % 10);
        data[16] = (byte) (lineSpacing / 10);
        data[17] = (byte) (lineSpacing % 10);
        data[18] = (byte) (fontSize / 10);
        data[19] = (byte) (fontSize % 10);
        Intent intent = new Intent();
        intent.setAction("com.renrerex.send");
        intent.putExtra("data", data);
        Activity activity = owner.fragment.getActivity();
        Objects.requireNonNull(activity);
        activity.sendBroadcast(intent);
    }

    public SettingsSendListener(ReceiptAdapter owner, int widthMm, int heightMm, int marginTop, int marginLeft, int marginRight, float scale, int lineSpacing, int fontSize) {
        this.owner = owner;
        this.widthMm = widthMm;
        this.heightMm = heightMm;
        this.marginTop = marginTop;
        this.marginLeft = marginLeft;
        this.marginRight = marginRight;
        this.scale = scale;
        this.lineSpacing = lineSpacing;
        this.fontSize = fontSize;
    }
}
