/*
 * Turns the app's broadcasts into UI changes on MainActivity, one branch per action string. A
 * connection-state broadcast does several things: it refreshes the options menu, reloads the
 * receipt page's list, and sets the toolbar and the print page's send button. Other actions show a
 * toast or an update prompt, or create and advance a horizontal progress dialog kept on the
 * activity. The progress actions depend on order: a Create action must arrive before any
 * Update_pdProgress, because the update branch uses the activity's dialog field directly.
 */
package com.renrerex.print;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.PagerAdapter;

import com.renrerex.print.ui.main.PrintFragment;
import com.renrerex.print.ui.main.ReceiptFragment;

import java.util.Objects;

class ActionReceiver extends BroadcastReceiver {
    final MainActivity activity;

    /**
     * The second argument is not stored; MainActivity passes null.
     */
    ActionReceiver(MainActivity activity, EmptyHolder emptyHolder) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Button sendButton;
        EditText editText;
        if ("com.renrerex.connectState".equals(action)) {
            MainActivity mainActivity = this.activity;
            mainActivity.invalidateOptionsMenu();
            // instantiateItem returns the fragment the adapter already holds at that position.
            // Page 2 is cast to ReceiptFragment and page 0 to PrintFragment, so the adapter's page
            // order must match these casts.
            PagerAdapter adapter = this.activity.viewPager.getAdapter();
            Objects.requireNonNull(adapter);
            ((ReceiptFragment) adapter.instantiateItem(this.activity.viewPager, 2)).refreshList();
            PagerAdapter pagerAdapter = this.activity.viewPager.getAdapter();
            Objects.requireNonNull(pagerAdapter);
            PrintFragment pf = (PrintFragment) pagerAdapter.instantiateItem(this.activity.viewPager, 0);
            sendButton = pf.rootView.findViewById(R.id.c1);
            // When connected, the send button is enabled only if the input field has text; it is
            // never disabled on this path.
            if (MainActivity.connected) {
                this.activity.toolbar.setLogo(R.drawable.ak);
                this.activity.toolbar.setSubtitle("已连接");
                editText = pf.rootView.findViewById(R.id.dv);
                if (!editText.getText().toString().isEmpty()) {
                    sendButton.setEnabled(true);
                    return;
                }
                return;
            }
            // When not connected, the toolbar shows the disconnected logo and subtitle, and
            // sending is blocked whatever the input holds.
            this.activity.toolbar.setLogo(R.drawable.am);
            this.activity.toolbar.setSubtitle("未连接");
            sendButton.setEnabled(false);
        } else if ("com.renrerex.toast".equals(action)) {
            Toast.makeText(this.activity, intent.getStringExtra("str"), Toast.LENGTH_SHORT).show();
        } else if ("com.renrerex.haveUpdate".equals(action)) {
            MainActivity mainActivity = this.activity;
            AlertDialog.Builder ab = new AlertDialog.Builder(mainActivity);
            ab.setTitle("版本升级");
            ab.setIcon(R.mipmap.ic_launcher);
            ab.setMessage("发现新版本！请及时更新");
            // Confirming sends the goUpdate_apk broadcast through GoUpdateClickListener; cancel
            // only closes the dialog.
            ab.setPositiveButton("确定", new GoUpdateClickListener(mainActivity));
            ab.setNegativeButton("取消", null);
            ab.create().show();
        } else if ("com.renrerex.CreateCityProgress".equals(action)) {
            MainActivity mainActivity = this.activity;
            // Each create action puts a new dialog in the activity's shared field, with progress
            // running from 0 to 100.
            mainActivity.progressDialog = new ProgressDialog(mainActivity);
            mainActivity.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mainActivity.progressDialog.setTitle("城市数据更新");
            mainActivity.progressDialog.setIcon(R.drawable.av);
            mainActivity.progressDialog.setMax(100);
            mainActivity.progressDialog.show();
        } else if ("com.renrerex.CreateIdProgress".equals(action)) {
            MainActivity mainActivity = this.activity;
            mainActivity.progressDialog = new ProgressDialog(mainActivity);
            mainActivity.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            mainActivity.progressDialog.setTitle("验证数据更新");
            mainActivity.progressDialog.setMax(100);
            mainActivity.progressDialog.show();
        } else if ("com.renrerex.Update_pdProgress".equals(action)) {
            // A value above 100 marks completion. For example, 100 fills the bar and leaves the
            // dialog shown, while 101 dismisses it. A missing extra counts as 0.
            int precent = intent.getIntExtra("precent", 0);
            if (precent <= 100) {
                this.activity.progressDialog.setProgress(precent);
            } else {
                this.activity.progressDialog.dismiss();
            }
        }
    }
}
