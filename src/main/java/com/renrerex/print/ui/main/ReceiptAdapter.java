/*
 * Binds rows of the Receipt table to list items, reading columns by their position in the table's
 * declared order: 0 _id, 1 year, 2 month, 3 day, 4–5 clock-in, 6 total, 7–8 clock-out. The owning
 * ReceiptFragment supplies the two-digit formatter and the copyMode flag, which decides whether
 * each row shows its send button or its delete button. Each bind attaches fresh listeners that
 * carry that row's id and values.
 */
package com.renrerex.print.ui.main;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.renrerex.print.MainActivity;
import com.renrerex.print.R;

public class ReceiptAdapter extends CursorAdapter {

    final ReceiptFragment fragment;
    LayoutInflater inflater;

    ReceiptAdapter(ReceiptFragment fragment, Context context, Cursor c, EmptyMarker tag) {
        super(context, c, true);
        this.fragment = fragment;
        this.inflater = LayoutInflater.from(context);
    }

    // 将游标数据绑定到列表项视图
    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // 年
        TextView year = view.findViewById(R.id.ln);
        // The view shows the full stored year, but only its last two digits go to the send
        // listener. For example, 2024 is shown as "2024" and passed as 24.
        int yearValue = cursor.getInt(1) % 100;
        year.setText(cursor.getString(1));
        // 月
        TextView month = view.findViewById(R.id.lg);
        int monthValue = cursor.getInt(2);
        // twoDigitFormat pads single digits, so 7 becomes "07".
        month.setText(fragment.twoDigitFormat.format(monthValue));
        // 日
        TextView day = view.findViewById(R.id.l_);
        int dayValue = cursor.getInt(3);
        day.setText(fragment.twoDigitFormat.format(dayValue));
        // 上班时间
        TextView upHour = view.findViewById(R.id.lj);
        int upHourValue = cursor.getInt(4);
        upHour.setText(fragment.twoDigitFormat.format(upHourValue));
        TextView upMinute = view.findViewById(R.id.lk);
        int upMinuteValue = cursor.getInt(5);
        upMinute.setText(fragment.twoDigitFormat.format(upMinuteValue));
        // 总计
        TextView total = view.findViewById(R.id.l8);
        float totalValue = cursor.getFloat(6);
        // The text shows the column exactly as stored, while the float value goes to the send
        // listener.
        total.setText(cursor.getString(6));
        // 下班时间
        TextView dash = view.findViewById(R.id.ld);
        TextView colon = view.findViewById(R.id.lf);
        TextView downHour = view.findViewById(R.id.la);
        TextView downMinute = view.findViewById(R.id.lb);
        int downHourI = cursor.getInt(7);
        int downMinuteI = cursor.getInt(8);
        // A clock-out hour above 23 is not a time of day, so the dash, colon and both fields are
        // blanked. Otherwise the separators and the padded hour and minute are shown.
        if (downHourI > 23) {
            dash.setText("");
            colon.setText("");
            downHour.setText("");
            downMinute.setText("");
        } else {
            dash.setText("-");
            colon.setText(":");
            downHour.setText(fragment.twoDigitFormat.format(downHourI));
            downMinute.setText(fragment.twoDigitFormat.format(downMinuteI));
        }

        int id = cursor.getInt(0);
        Button send = view.findViewById(R.id.jk);
        Button delete = view.findViewById(R.id.d4);
        // The shared connection flag is read at bind time, so the button keeps this state until
        // the row is bound again.
        send.setEnabled(MainActivity.connected);
        // Copy mode offers send on each row and edit mode offers delete. INVISIBLE keeps the
        // hidden button's space in the layout.
        if (fragment.copyMode) {
            send.setVisibility(View.VISIBLE);
            delete.setVisibility(View.INVISIBLE);
        } else {
            send.setVisibility(View.INVISIBLE);
            delete.setVisibility(View.VISIBLE);
        }
        // Listeners are replaced on every bind because item views are reused for other rows.
        delete.setOnClickListener(new DeleteClickListener(this, id));
        send.setOnClickListener(new ReceiptSendListener(this, yearValue, monthValue, dayValue, upHourValue, upMinuteValue, totalValue, downHourI, downMinuteI));
    }

    // 创建列表项视图
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Passing false leaves attaching the view to the list itself, while parent still supplies
        // the layout parameters.
        return inflater.inflate(R.layout.ap, parent, false);
    }
}
