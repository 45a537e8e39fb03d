/*
 * Dialog button listener that broadcasts the goUpdate_apk action from the given activity when
 * clicked. It ignores which dialog and button fired it, so it can serve any button.
 */
package com.renrerex.print;

import android.content.DialogInterface;
import android.content.Intent;

public final class GoUpdateClickListener implements DialogInterface.OnClickListener {
    public final MainActivity activity;

    public GoUpdateClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialog, int id) {
        Intent intent = new Intent();
        intent.setAction("com.renrerex.goUpdate_apk");
        this.activity.sendBroadcast(intent);
    }
}
