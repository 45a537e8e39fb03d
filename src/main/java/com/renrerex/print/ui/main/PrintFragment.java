/*
 * Form for one receipt: a date, a time, an optional start time and a price. Send packs these into
 * a 20-byte array of decimal digits and broadcasts it within the app. Add passes the same values
 * to the ReceiptFragment page of the ViewPager. The pickers write into the shared calendar and
 * start-time fields, and the switch sets timeEnabled. PriceWatcher decides when send and add are
 * enabled, so both actions assume a parseable price.
 */
package com.renrerex.print.ui.main;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.renrerex.print.R;

import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Objects;

public class PrintFragment extends Fragment {
    /**
     * Holds the chosen date and time. It is created with the fragment, so it starts at the current
     * moment, and both Send and Add read it.
     */
    private final Calendar calendar = Calendar.getInstance();
    private TextView dateView;
    private TextView timeView;
    private TextView altTimeView;
    @SuppressLint("UseSwitchCompatOrMaterialCode") private Switch autoSwitch;
    EditText valueInput;
    Button sendButton;
    Button addButton;
    public View rootView ;

    /**
     * Custom start time, seeded from the calendar at view creation; it is used only while
     * timeEnabled is true.
     */
    private int startHour;
    private int startMinute;
    private boolean timeEnabled = false;

    /**
     * Pads to two digits, so 7 becomes '07'.
     */
    private final DecimalFormat formatter = new DecimalFormat("00");

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.an, container, false);
        dateView = rootView.findViewById(R.id.l_);
        timeView = rootView.findViewById(R.id.ll);
        altTimeView = rootView.findViewById(R.id.lc);
        autoSwitch = rootView.findViewById(R.id.kk);
        valueInput = rootView.findViewById(R.id.dv);
        sendButton = rootView.findViewById(R.id.c1);
        addButton = rootView.findViewById(R.id.bw);
        startHour = calendar.get(Calendar.HOUR_OF_DAY);
        startMinute = calendar.get(Calendar.MINUTE);
        StringBuilder builder = new StringBuilder();
        builder.append(calendar.get(Calendar.YEAR)).append("-");
        builder.append(formatter.format(calendar.get(Calendar.MONTH) + 1)).append("-");
        builder.append(formatter.format(calendar.get(Calendar.DAY_OF_MONTH)));
        dateView.setText(builder.toString());                                        // 显示日期
        StringBuilder timeBuilder = new StringBuilder();
        timeBuilder.append(formatter.format(calendar.get(Calendar.HOUR_OF_DAY))).append(":");
        timeBuilder.append(formatter.format(calendar.get(Calendar.MINUTE)));
        timeView.setText(timeBuilder.toString());                                    // 显示时间
        // Calendar months are zero-based, so the picked month is stored as given and shown plus
        // one.
        dateView.setOnClickListener(v -> new DatePickerDialog(PrintFragment.this.rootView.getContext(), (view, year, month, dayOfMonth) -> {
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, month);
            calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
            StringBuilder builder1 = new StringBuilder();
            builder1.append(year).append("-");
            builder1.append(formatter.format(month + 1)).append("-");
            builder1.append(formatter.format(dayOfMonth));
            dateView.setText(builder1.toString());
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show());
        timeView.setOnClickListener(v -> new TimePickerDialog(PrintFragment.this.rootView.getContext(), (view, hourOfDay, minuteOfHour) -> {
            calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
            calendar.set(Calendar.MINUTE, minuteOfHour);
            StringBuilder timeBuilder1 = new StringBuilder();
            timeBuilder1.append(formatter.format(hourOfDay)).append(":");
            timeBuilder1.append(formatter.format(minuteOfHour));
            timeView.setText(timeBuilder1.toString());
        }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true).show());
        // Changes only the start-time fields, never the calendar.
        altTimeView.setOnClickListener(v -> new TimePickerDialog(rootView.getContext(), (view, hour, minute) -> {
            startHour = hour;
            startMinute = minute;
            StringBuilder altTimeBuilder = new StringBuilder();
            altTimeBuilder.append(formatter.format(hour)).append(":");
            altTimeBuilder.append(formatter.format(minute));
            altTimeView.setText(altTimeBuilder.toString());
        }, startHour, startMinute, true).show());
        // Off disables the start-time view and shows a placeholder; on shows the last picked start
        // time.
        autoSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            timeEnabled = isChecked;
            if (isChecked) {
                altTimeView.setEnabled(true);
                StringBuilder builder1 = new StringBuilder();
                builder1.append(formatter.format(startHour)).append(":");
                builder1.append(formatter.format(startMinute));
                altTimeView.setText(builder1.toString());
                altTimeView.setTextSize(28);
                return;
            }
            altTimeView.setEnabled(false);
            altTimeView.setText("自动生成");
            altTimeView.setTextSize(20);
        });                                                 // 打开或关闭时间自定义
        valueInput.addTextChangedListener(new PriceWatcher(this));
        sendButton.setOnClickListener(this::sendPrintData);
        // Reads the same calendar and start-time fields as sendPrintData, then disables itself so
        // one tap adds one receipt.
        addButton.setOnClickListener(v -> {
            Activity activity = getActivity();
            ViewPager viewPager = activity.findViewById(R.id.n1);
            androidx.viewpager.widget.PagerAdapter adapter = viewPager.getAdapter();
            Objects.requireNonNull(adapter);
            ReceiptFragment receiptFragment = (ReceiptFragment) adapter.instantiateItem(viewPager, 2);
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH) + 1;
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            int minute = calendar.get(Calendar.MINUTE);
            // Relies on PriceWatcher enabling this button only for a parseable price.
            float price = Float.parseFloat(valueInput.getText().toString());
            int h = PrintFragment.this.timeEnabled ? PrintFragment.this.startHour : 255;
            int m = PrintFragment.this.timeEnabled ? PrintFragment.this.startMinute : 255;
            receiptFragment.addReceipt(year, month, day, hour, minute, price, h, m);
            addButton.setEnabled(false);
        });

        return rootView;
    }

    /**
     * Every field goes in as one decimal digit per byte, tens first. Byte 0 comes from the
     * 'Checked' setting, bytes 1-10 hold year, month, day, hour and minute, 11-15 the price and
     * 16-19 the start time. For example, 2024-03-09 14:05 gives 2,4,0,3,0,9,1,4,0,5.
     */
    public void sendPrintData(View view) {
        byte[] bArr = new byte[20];
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("Setting", Context.MODE_PRIVATE);
        if (sharedPreferences.getBoolean("Checked", false)) {
            bArr[0] = 76;
        } else {
            bArr[0] = 74;
        }
        // Only the last two digits of the year are sent.
        int year = calendar.get(Calendar.YEAR) % 100;
        bArr[1] = (byte) (year / 10);
        bArr[2] = (byte) (year % 10);
        int month = calendar.get(Calendar.MONTH) + 1;
        bArr[3] = (byte) (month / 10);
        bArr[4] = (byte) (month % 10);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        bArr[5] = (byte) (day / 10);
        bArr[6] = (byte) (day % 10);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        bArr[7] = (byte) (hour / 10);
        bArr[8] = (byte) (hour % 10);
        int minute = calendar.get(Calendar.MINUTE);
        bArr[9] = (byte) (minute / 10);
        bArr[10] = (byte) (minute % 10);
        // The price goes in tenths, e.g. 25.5 gives 255 and bytes 0,0,2,5,5; every price that
        // PriceWatcher lets through (5 to 9999.9, one decimal) comes out exact.
        int price = (int) (Float.parseFloat(valueInput.getText().toString()) * 10.0f);          // 获取价钱，并把单位变成 0.1元
        // The top digit needs no % 10, since the largest accepted price, 9999.9, gives 99999.
        bArr[11] = (byte) (price / 10000);
        bArr[12] = (byte) ((price / 1000) % 10);
        bArr[13] = (byte) ((price / 100) % 10);
        bArr[14] = (byte) ((price / 10) % 10);
        bArr[15] = (byte) (price % 10);
        // When off, each of the four bytes is 15, outside the 0 to 9 a digit byte takes.
        if (timeEnabled) {
            bArr[16] = (byte) (startHour / 10);
            bArr[17] = (byte) (startHour % 10);
            bArr[18] = (byte) (startMinute / 10);
            bArr[19] = (byte) (startMinute % 10);
        } else {
            bArr[16] = 15;
            bArr[17] = 15;
            bArr[18] = 15;
            bArr[19] = 15;
        }
        Intent intent = new Intent();
        intent.setAction("com.renrerex.send");
        // setPackage limits delivery to receivers in this app.
        intent.setPackage(getActivity().getPackageName());
        intent.putExtra("data", bArr);
        getActivity().sendBroadcast(intent);
        // PriceWatcher enables it again on the next edit that leaves a valid price while
        // connected.
        sendButton.setEnabled(false);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }
}
