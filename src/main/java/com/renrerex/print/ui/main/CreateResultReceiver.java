/*
 * Receives the 'com.renrerex.create' broadcast that ImportFragment registers for, and puts the
 * 'create' string extra into the fragment's input box, which fires that box's text watcher.
 */
package com.renrerex.print.ui.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class CreateResultReceiver extends BroadcastReceiver {
    final ImportFragment owner;

    CreateResultReceiver(ImportFragment importFragment, ImportInputWatcher inputWatcher) {
        this.owner = importFragment;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("com.renrerex.create".equals(intent.getAction())) {
            owner.inputBox.setText(intent.getStringExtra("create"));
        }
    }
}
