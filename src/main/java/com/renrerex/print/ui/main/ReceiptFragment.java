/*
 * Shows the stored receipts as a list with a count and a money total, and lets the user add,
 * delete, clear, copy, reorder and send them. The "sequence" flag in the "Setting" preferences
 * sets the order for the list, the clipboard text and the sent frame alike. copyMode switches
 * between a copy state, where rows show send buttons, and an edit state, where rows show delete
 * buttons. refreshList rebuilds the adapter after every change and records the row count that caps
 * addReceipt at 100 rows. Sending packs all rows into one byte array broadcast as
 * "com.renrerex.send", the action that ServiceBroadcastReceiver handles.
 */
package com.renrerex.print.ui.main;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.renrerex.print.MainActivity;
import com.renrerex.print.R;

import java.text.DecimalFormat;
import java.util.Objects;

public class ReceiptFragment extends Fragment {

    private View rootView;
    private TextView totalText;
    private Button editButton;
    private Button copyButton;
    private Button sortButton;
    private Button sendButton;
    private ListView listView;
    /**
     * Holds the number of rows seen by the last refreshList. addReceipt compares against this
     * value instead of querying the table.
     */
    private int count;
    ReceiptDao dao;
    /**
     * Pads to at least two digits, so 5 becomes "05". Larger values are not cut, so 123 stays
     * "123".
     */
    final DecimalFormat twoDigitFormat = new DecimalFormat("00");
    /**
     * True is the copy state with send buttons, and false is the edit state with delete buttons.
     * The edit and copy header buttons change their labels and roles along with it.
     */
    boolean copyMode = true;
    public static final int defaultFlag = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.ao, container, false);
        // dao and listView must exist before refreshList below queries and fills the list.
        dao = new ReceiptDao(getActivity());
        totalText = rootView.findViewById(R.id.l9);
        editButton = rootView.findViewById(R.id.dw);
        copyButton = rootView.findViewById(R.id.cs);
        sortButton = rootView.findViewById(R.id.jl);
        sendButton = rootView.findViewById(R.id.fd);

        listView = rootView.findViewById(R.id.fe);
        // A missing preference counts as true, meaning ascending id and the label "↓↓". Every read
        // of this flag uses the same default.
        sortButton.setText(getActivity().getSharedPreferences("Setting", Context.MODE_PRIVATE).getBoolean("sequence", true) ? "↓↓" : "↑↑");
        refreshList();
        // The first click enters edit mode. In edit mode the same button asks for confirmation and
        // then clears the whole table.
        editButton.setOnClickListener((view) -> {
            if (copyMode) {
                editButton.setText("清空");
                copyButton.setText("完成");
                copyMode = false;
                refreshList();
            } else {
                AlertDialog dialog = new AlertDialog.Builder(getActivity())
                        .setTitle("清空列表")
                        .setMessage("确定清空吗？")
                        .setPositiveButton("确定", (di, i) -> {
                            dao.deleteAll();
                            refreshList();
                        })
                        .setNegativeButton("取消", NoOpDismissListener.INSTANCE)
                        .create();
                dialog.show();
            }
        });
        copyButton.setOnClickListener(this::onCopyClicked);
        sortButton.setOnClickListener(this::onSortClicked);
        sendButton.setOnClickListener(this::onSendClicked);
        return rootView;
    }

    /**
     * In copy mode this copies every row to the clipboard as one text line each. In edit mode the
     * same button instead returns to copy mode.
     */
    public void onCopyClicked(View view) {
        if (copyMode) {
            Cursor cursor = dao.queryReceipts(getActivity().getSharedPreferences("Setting", Context.MODE_PRIVATE).getBoolean("sequence", true));
            if (cursor != null) {
                StringBuilder sb = new StringBuilder();
                while (cursor.moveToNext()) {
                    sb.append(cursor.getInt(1)).append('-');
                    sb.append(twoDigitFormat.format(cursor.getInt(2))).append('-');
                    sb.append(twoDigitFormat.format(cursor.getInt(3))).append("  ");
                    sb.append(twoDigitFormat.format(cursor.getInt(4))).append(':').append(twoDigitFormat.format(cursor.getInt(5)));
                    int i = cursor.getInt(7);
                    // A clock-out hour of 255 leaves the clock-out part off the line. For example,
                    // the row 2024, 3, 5, 8:30, 17:45, 123.5 becomes "2024-03-05  08:30-17:45
                    // 123.5".
                    if (i != 255) {
                        sb.append('-').append(twoDigitFormat.format(i)).append(':').append(twoDigitFormat.format(cursor.getInt(8)));
                    }
                    sb.append("  ").append(cursor.getFloat(6)).append('\n');
                }
                cursor.close();
                ClipboardManager manager = (ClipboardManager) Objects.requireNonNull(getActivity()).getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clipData = ClipData.newPlainText("data", sb);
                manager.setPrimaryClip(clipData);
                Toast.makeText(getActivity(), "已复制", Toast.LENGTH_SHORT).show();
            }
        } else {
            copyMode = true;
            editButton.setText("编辑");
            copyButton.setText("复制");
            refreshList();
        }
    }

    public void onSortClicked(View view) {
        // Flips the stored flag. apply updates the in-memory preferences at once, so the refresh
        // below already sees the new order.
        boolean sequence = !getActivity().getSharedPreferences("Setting", Context.MODE_PRIVATE).getBoolean("sequence", true);
        getActivity().getSharedPreferences("Setting", Context.MODE_PRIVATE).edit().putBoolean("sequence", sequence).apply();
        sortButton.setText(sequence ? "↓↓" : "↑↑");
        refreshList();
    }

    public void onSendClicked(View view) {
        Cursor cursor = dao.queryReceipts(getActivity().getSharedPreferences("Setting", Context.MODE_PRIVATE).getBoolean("sequence", true));
        if (cursor != null) {
            // The array holds one header byte plus 19 bytes per row, so 3 rows need 58 bytes.
            byte[] data = new byte[cursor.getCount() * 19 + 1];
            // The header byte is 'L' when the "Checked" preference is set and 'J' otherwise; when
            // the preference is absent it defaults to 'J'.
            if (getActivity().getSharedPreferences("Setting", Context.MODE_PRIVATE).getBoolean("Checked", false)) {
                data[0] = (byte) 'L';
            } else {
                data[0] = (byte) 'J';
            }
            int index = 1;
            // Each field is sent as decimal digits, one digit per byte. Year mod 100, month, day,
            // clock-in hour and minute, and clock-out hour and minute take two bytes each, and the
            // total takes five: 7 × 2 + 5 = 19.
            while (cursor.moveToNext()) {
                int tmp;
                tmp = cursor.getInt(1) % 100;
                data[index++] = (byte) (tmp / 10);
                data[index++] = (byte) (tmp % 10);
                tmp = cursor.getInt(2);
                data[index++] = (byte) (tmp / 10);
                data[index++] = (byte) (tmp % 10);
                tmp = cursor.getInt(3);
                data[index++] = (byte) (tmp / 10);
                data[index++] = (byte) (tmp % 10);
                tmp = cursor.getInt(4);
                data[index++] = (byte) (tmp / 10);
                data[index++] = (byte) (tmp % 10);
                tmp = cursor.getInt(5);
                data[index++] = (byte) (tmp / 10);
                data[index++] = (byte) (tmp % 10);
                // The total is multiplied by ten, truncated, and split into five digits. For
                // example, 123.5 becomes 1235 and then the bytes 0, 1, 2, 3, 5, so five digits
                // cover totals up to 9999.9.
                tmp = (int) (cursor.getFloat(6) * 10);
                data[index++] = (byte) (tmp / 10000);
                data[index++] = (byte) (tmp / 1000 % 10);
                data[index++] = (byte) (tmp / 100 % 10);
                data[index++] = (byte) (tmp / 10 % 10);
                data[index++] = (byte) (tmp % 10);
                tmp = cursor.getInt(7);
                data[index++] = (byte) (tmp / 10);
                data[index++] = (byte) (tmp % 10);
                tmp = cursor.getInt(8);
                data[index++] = (byte) (tmp / 10);
                data[index++] = (byte) (tmp % 10);
            }

            cursor.close();
            Intent intent = new Intent();
            intent.setAction("com.renrerex.send");
            intent.putExtra("data", data);
            Objects.requireNonNull(getActivity()).sendBroadcast(intent);
        }
    }


    // 刷新列表方法
    public void refreshList() {
        Cursor items = dao.queryReceipts(getActivity().getSharedPreferences("Setting", Context.MODE_PRIVATE).getBoolean("sequence", true));
        ReceiptAdapter adapter = new ReceiptAdapter(this, getActivity(), items, null);
        // The scroll position is saved before setAdapter and restored after it, so a refresh does
        // not jump back to the top.
        Parcelable state = listView.onSaveInstanceState();
        // The replaced adapter's cursor is closed once the list has let go of it.
        ReceiptAdapter oldAdapter = (ReceiptAdapter) listView.getAdapter();
        listView.setAdapter(adapter);
        listView.onRestoreInstanceState(state);
        if (oldAdapter != null) {
            oldAdapter.getCursor().close();
        }
        float total = 0;
        // 遍历游标数据; setAdapter has read the first row's id and left the cursor there.
        items.moveToPosition(-1);
        while (items.moveToNext()) {
            total += items.getFloat(6);
        }
        // addReceipt relies on this count, which reflects the table as of this refresh.
        count = items.getCount();
        DecimalFormat decimalFormat = new DecimalFormat(("0.0"));
        // For example, three rows of 40.5, 40 and 43 give "3张  123.5元".
        String text = count + "张  " + decimalFormat.format(total) + "元";
        totalText.setText(text);
        // 如果列表为空，恢复到复制状态
        if (count == 0) {
            copyMode = true;
            editButton.setText("编辑");
            copyButton.setText("复制");
            sendButton.setEnabled(false);
            copyButton.setVisibility(View.INVISIBLE);
            editButton.setVisibility(View.INVISIBLE);
            sortButton.setVisibility(View.INVISIBLE);
        } else {
            // The send button follows the connection flag only as it stands at refresh time.
            sendButton.setEnabled(MainActivity.connected);
            copyButton.setVisibility(View.VISIBLE);
            editButton.setVisibility(View.VISIBLE);
            sortButton.setVisibility(View.VISIBLE);
        }
    }

    // 添加记录方法
    void addReceipt(int year, int month, int day, int upHour, int upMinute, float total, int downHour, int downMinute) {
        String hint;
        // With count at 99 the row is added and becomes the 100th. At 100 the row is dropped and
        // the user is told.
        if (count < 100) {
            dao.insertReceipt(year, month, day, upHour, upMinute, total, downHour, downMinute);
            hint = "添加成功";
        } else {
            hint = "未添加（最多100条）";
        }
        Toast.makeText(getActivity(), hint, Toast.LENGTH_SHORT).show();
        // The list is refreshed in both cases so that the list, total and count match the table.
        refreshList();
    }

}
