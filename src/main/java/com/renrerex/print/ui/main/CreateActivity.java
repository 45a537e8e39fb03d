package com.renrerex.print.ui.main;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.renrerex.print.R;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Random;

/**
 * Form that generates receipt lines (timestamp plus price) across consecutive days and broadcasts
 * them as one string. Each Boolean valid flag is set by a text watcher, and the create button is
 * enabled only while all of them are true.
 */
public class CreateActivity extends AppCompatActivity {
    CheckBox skipWeekendBox;
    Boolean skipWeekends;

    ConstraintLayout rootLayout;
    ConstraintSet constraintSet;
    private InputMethodManager inputMethodManager;

    private EditText dayCountInput;
    private EditText totalCountInput;
    private EditText minuteJitterInput;
    private EditText priceJitterInput;
    TextView dateView;
    private TextView timeView1, timeView2, timeView3, timeView4, timeView5, priceView1, priceView2, priceView3, priceView4, priceView5;
    TextView[] countViews = new TextView[5];
    TextView[] timeViews = new TextView[5];
    TextView[] priceViews = new TextView[5];

    private final DecimalFormat twoDigitFormat = new DecimalFormat("00");
    private final Calendar calendar = Calendar.getInstance();

    Boolean daysValid, totalValid, minuteJitterValid, priceJitterValid,
            priceValid1, priceValid2, priceValid3, priceValid4, priceValid5;
    private Button createButton;

    public CreateActivity() {
        daysValid = true;
        totalValid = true;
        minuteJitterValid = true;
        priceJitterValid = true;
        priceValid1 = true;
        priceValid2 = true;
        priceValid3 = true;
        priceValid4 = true;
        priceValid5 = true;

        // All flags start true because the default texts filled in by onCreate are valid values.
        skipWeekends = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.a3);
        Toolbar toolbar = findViewById(R.id.md);
        toolbar.setNavigationOnClickListener(new FinishClickListener(this));

        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        rootLayout = findViewById(R.id.iw);
        constraintSet = new ConstraintSet();

        dayCountInput = findViewById(R.id.cy);
        totalCountInput = findViewById(R.id.p);
        minuteJitterInput = findViewById(R.id.m2);
        priceJitterInput = findViewById(R.id.s);

        dateView = findViewById(R.id.f);

        countViews[0] = findViewById(R.id.m5);
        timeView1 = findViewById(R.id.lx);
        priceView1 = findViewById(R.id.mg);

        countViews[1] = findViewById(R.id.m6);
        timeView2 = findViewById(R.id.ly);
        priceView2 = findViewById(R.id.mh);

        countViews[2] = findViewById(R.id.m7);
        timeView3 = findViewById(R.id.lz);
        priceView3 = findViewById(R.id.mi);

        countViews[3] = findViewById(R.id.m8);
        timeView4 = findViewById(R.id.m0);
        priceView4 = findViewById(R.id.mj);

        countViews[4] = findViewById(R.id.m9);
        timeView5 = findViewById(R.id.m1);
        priceView5 = findViewById(R.id.mk);

        timeViews[0] = timeView1;
        timeViews[1] = timeView2;
        timeViews[2] = timeView3;
        timeViews[3] = timeView4;
        timeViews[4] = timeView5;

        priceViews[0] = priceView1;
        priceViews[1] = priceView2;
        priceViews[2] = priceView3;
        priceViews[3] = priceView4;
        priceViews[4] = priceView5;

        skipWeekendBox = findViewById(R.id.c_);
        createButton = findViewById(R.id.bu);

        String priceStr = "100";
        dayCountInput.setText("2");
        totalCountInput.setText("20");
        minuteJitterInput.setText("15");
        priceJitterInput.setText("10");
        // The start date defaults to the first day of the previous month. Subtracting the month
        // before setting the day avoids rolling over from a long month, for example from 31 March
        // into a month with fewer days.
        calendar.add(Calendar.MONTH, -1);
        calendar.set(Calendar.DATE, 1);
        dateView.setText(Integer.toString(calendar.get(Calendar.YEAR)) + "-" + twoDigitFormat.format(calendar.get(Calendar.MONTH) + 1) + "-" + twoDigitFormat.format(calendar.get(Calendar.DATE)));
        // Default times are 07:00, 11:00, 15:00, 19:00 and 23:00, four hours apart.
        int hour = 7;
        for (int i = 0; i < 5; i++) {
            timeViews[i].setText(twoDigitFormat.format(hour) + ":00");
            hour += 4;
        }
        for (int i = 0; i < 5; i++) {
            priceViews[i].setText(priceStr);
        }

        dayCountInput.addTextChangedListener(new RowCountWatcher(this));
        totalCountInput.addTextChangedListener(new TotalCountWatcher(this));
        minuteJitterInput.addTextChangedListener(new MinuteJitterWatcher(this));
        priceJitterInput.addTextChangedListener(new PriceJitterWatcher(this));

        // All pickers write to the shared calendar. The date picker sets the generation start day.
        // The time pickers also change the calendar's hour and minute, but generation overwrites
        // both from the row texts.
        dateView.setOnClickListener(view -> {
            hideKeyboardAndClearFocus();
            new DatePickerDialog(view.getContext(), (datePicker, year, month, dayOfMonth) -> {
                calendar.set(Calendar.YEAR, year);
                calendar.set(Calendar.MONTH, month);
                calendar.set(Calendar.DATE, dayOfMonth);

                dateView.setText(year + "-" + twoDigitFormat.format(month + 1) + "-" + twoDigitFormat.format(dayOfMonth));
            }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE)).show();
        });

        timeView1.setOnClickListener(view -> {
            hideKeyboardAndClearFocus();
            new TimePickerDialog(view.getContext(), (timePicker, hour1, minute) -> {
                calendar.set(Calendar.HOUR_OF_DAY, hour1);
                calendar.set(Calendar.MINUTE, minute);

                timeView1.setText(twoDigitFormat.format(hour1) + ":" + twoDigitFormat.format(minute));
            }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true).show();
        });
        // The price watchers are attached after the default prices are set, so filling in the
        // defaults does not trigger validation.
        priceView1.addTextChangedListener(new Price1Watcher(this));

        timeView2.setOnClickListener(view -> {
            hideKeyboardAndClearFocus();
            new TimePickerDialog(view.getContext(), (timePicker, hour1, minute) -> {
                calendar.set(Calendar.HOUR_OF_DAY, hour1);
                calendar.set(Calendar.MINUTE, minute);
                timeView2.setText(twoDigitFormat.format(hour1) + ":" + twoDigitFormat.format(minute));
            }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true).show();
        });
        priceView2.addTextChangedListener(new Price2Watcher(this));

        timeView3.setOnClickListener(view -> {
            hideKeyboardAndClearFocus();
            new TimePickerDialog(view.getContext(), (timePicker, hour1, minute) -> {
                calendar.set(Calendar.HOUR_OF_DAY, hour1);
                calendar.set(Calendar.MINUTE, minute);
                timeView3.setText(twoDigitFormat.format(hour1) + ":" + twoDigitFormat.format(minute));
            }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true).show();
        });
        priceView3.addTextChangedListener(new Price3Watcher(this));

        timeView4.setOnClickListener(view -> {
            hideKeyboardAndClearFocus();
            new TimePickerDialog(view.getContext(), (timePicker, hour1, minute) -> {
                calendar.set(Calendar.HOUR_OF_DAY, hour1);
                calendar.set(Calendar.MINUTE, minute);
                timeView4.setText(twoDigitFormat.format(hour1) + ":" + twoDigitFormat.format(minute));
            }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true).show();
        });
        priceView4.addTextChangedListener(new Price4Watcher(this));

        timeView5.setOnClickListener(view -> {
            hideKeyboardAndClearFocus();
            new TimePickerDialog(view.getContext(), (timePicker, hour1, minute) -> {
                calendar.set(Calendar.HOUR_OF_DAY, hour1);
                calendar.set(Calendar.MINUTE, minute);
                timeView5.setText(twoDigitFormat.format(hour1) + ":" + twoDigitFormat.format(minute));
            }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true).show();
        });
        priceView5.addTextChangedListener(new Price5Watcher(this));

        skipWeekendBox.setOnCheckedChangeListener(new CheckChangeListener(this));

        // Each parseInt relies on the watchers having disabled the button for invalid input. An
        // empty or non-numeric field would throw here.
        createButton.setOnClickListener(view -> {
            StringBuilder builder = new StringBuilder();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd  HH:mm  ");
            int rowCount = Integer.parseInt(dayCountInput.getText().toString());
            int countDown = Integer.parseInt(totalCountInput.getText().toString());
            // nextInt excludes its bound, so adding 1 makes the configured jitter itself
            // reachable. A jitter of 15 gives offsets from 0 to 15.
            int minuteBound = 1 + Integer.parseInt(minuteJitterInput.getText().toString());
            int priceBound = 1 + Integer.parseInt(priceJitterInput.getText().toString());
            Random random = new Random();
            // Loops per day until the requested total is reached. A countDown that starts negative
            // never reaches zero.
            while (countDown != 0) {
                // Sunday and Saturday are moved forward to Monday
                if (skipWeekends) {
                    // The weekend check runs once per day before any rows for that day are
                    // produced.
                    if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
                        calendar.add(Calendar.DAY_OF_MONTH, 1);
                    } else if (calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
                        calendar.add(Calendar.DAY_OF_MONTH, 2);
                    }
                }
                // rowCount indexes the five-row arrays and must be at most 5. It also stops the
                // day early once the total is reached.
                for (int i = 0; i < rowCount; i++) {
                    String[] split = timeViews[i].getText().toString().split(":");
                    calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(split[0]));
                    calendar.set(Calendar.MINUTE, Integer.parseInt(split[1]));
                    // The minute jitter is added after the base time is set, so it may carry into
                    // the next hour, or past midnight into the next day.
                    calendar.add(Calendar.MINUTE, random.nextInt(minuteBound));
                    builder.append(sdf.format(calendar.getTime()));
                    int price = Integer.parseInt(priceViews[i].getText().toString());
                    price += random.nextInt(priceBound);
                    builder.append(price);
                    builder.append('\n');
                    countDown--;

                    if (countDown == 0) break;
                }
                // The calendar is left after the last generated day. Pressing the button again is
                // not possible because finish() follows.
                calendar.add(Calendar.DAY_OF_MONTH, 1);
            }
            Intent newReceipts = new Intent();
            newReceipts.setAction("com.renrerex.create");
            newReceipts.putExtra("create", builder.toString());
            sendBroadcast(newReceipts);
            finish();
        });
    }

    /**
     * Called by every watcher after it updates its flag, so the button state always reflects all
     * nine checks together.
     */
    static void updateSubmitEnabled(CreateActivity activity) {
        activity.createButton.setEnabled(activity.daysValid && activity.totalValid && activity.minuteJitterValid && activity.priceJitterValid
                && activity.priceValid1 && activity.priceValid2 && activity.priceValid3 && activity.priceValid4 && activity.priceValid5);
    }

    /**
     * Clears focus and the soft keyboard from every editable field before a picker dialog opens.
     */
    private void hideKeyboardAndClearFocus() {
        inputMethodManager.hideSoftInputFromWindow(dayCountInput.getWindowToken(), 0);
        dayCountInput.clearFocus();
        inputMethodManager.hideSoftInputFromWindow(totalCountInput.getWindowToken(), 0);
        totalCountInput.clearFocus();
        inputMethodManager.hideSoftInputFromWindow(minuteJitterInput.getWindowToken(), 0);
        minuteJitterInput.clearFocus();
        inputMethodManager.hideSoftInputFromWindow(priceJitterInput.getWindowToken(), 0);
        priceJitterInput.clearFocus();
        for (int i = 0; i < 5; i++) {
            inputMethodManager.hideSoftInputFromWindow(priceViews[i].getWindowToken(), 0);
            priceViews[i].clearFocus();
        }
    }
}
