/*
 * Robolectric tests of the import page (pager item 1) and of CreateActivity, which generates text
 * lines for it. setUp starts MainActivity, instantiates ImportFragment and opens a ReceiptDao on
 * the same activity, so rows() sees what an import stored. Imports run through importText, which
 * fills inputBox, clicks R.id.c0 and idles so dialogs and toasts have appeared before the
 * assertions run.
 */
package com.renrerex.print.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.renrerex.print.AppHost;
import com.renrerex.print.MainActivity;
import com.renrerex.print.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ImportAndGenerateTest {
    MainActivity activity;
    ImportFragment importPage;
    ReceiptDao dao;

    @Before
    public void setUp() throws Exception {
        AppHost.reset();
        activity = AppHost.start();
        ViewPager pager = activity.findViewById(R.id.n1);
        importPage = (ImportFragment) pager.getAdapter().instantiateItem(pager, 1);
        dao = new ReceiptDao(activity);
    }

    void importText(String text) {
        importPage.inputBox.setText(text);
        importPage.getView().findViewById(R.id.c0).performClick();
        AppHost.idle();
    }

    /**
     * Formats columns 1 to 8 without zero padding: year-month-day hour:minute price
     * second-hour:second-minute. "2024-3-5 8:0 25.6 9:15" is one row read this way.
     */
    List<String> rows() {
        List<String> rows = new ArrayList<>();
        Cursor cursor = dao.queryReceipts(true);
        while (cursor.moveToNext()) {
            rows.add(cursor.getInt(1) + "-" + cursor.getInt(2) + "-" + cursor.getInt(3) + " " + cursor.getInt(4) + ":"
                    + cursor.getInt(5) + " " + cursor.getFloat(6) + " " + cursor.getInt(7) + ":" + cursor.getInt(8));
        }
        return rows;
    }

    @Test
    public void importsLinesByItsRules() {
        Calendar today = Calendar.getInstance();
        String todayDate = today.get(Calendar.YEAR) + "-" + (today.get(Calendar.MONTH) + 1) + "-" + today.get(Calendar.DATE);
        importText("09:00 20\n"
                + "2024-02-29 10:00 50\n"
                + "10点30 60\n"
                + "2023-02-29 10:00 70\n"
                + "11：00 80\n"
                + "2024-13-01 10:00 50\n"
                + "2024-04-31 10:00 50\n"
                + "2024-05-32 10:00 50\n"
                + "24.3.5 08:00 09:15 25.67\n"
                + "2024-03-05 08:00 25:99 30\n"
                + "2024-03-05 12:00 4.9\n"
                + "2024-03-05 12:00 10000\n"
                + "12:30 9999.9\n"
                + "13812345678 12:30 25");
        assertEquals("导入7条", ShadowToast.getTextOfLatestToast());
        List<String> expected = List.of(
                todayDate + " 9:0 20.0 255:255",
                "2024-2-29 10:0 50.0 255:255",
                "2024-2-29 10:30 60.0 255:255",
                "2024-2-29 11:0 80.0 255:255",
                "2024-3-5 8:0 25.6 9:15",
                "2024-3-5 8:0 30.0 255:255",
                "2024-3-5 12:30 9999.9 255:255");
        assertEquals(expected, rows());
        assertFalse(importPage.getView().findViewById(R.id.c0).isEnabled());
    }

    @Test
    public void aNonEmptyListAsksFirst() {
        for (int i = 0; i < 98; i++) {
            dao.insertReceipt(2024, 1, 1, 8, 0, 10, 255, 255);
        }
        importText("10:00 50\n11:00 60\n12:00 70");
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHost.idle();
        assertEquals("导入2条", ShadowToast.getTextOfLatestToast());
        assertEquals(100, rows().size());

        importText("13:00 80");
        ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        assertEquals(1, rows().size());
    }

    @Test
    public void importButtonFollowsTheBox() {
        // R.id.c0 is enabled only while the box holds text. R.id.bz empties the box, which
        // disables it again.
        View importButton = importPage.getView().findViewById(R.id.c0);
        importPage.inputBox.setText("10:00 50");
        assertTrue(importButton.isEnabled());
        importPage.getView().findViewById(R.id.bz).performClick();
        assertEquals("", importPage.inputBox.getText().toString());
        assertFalse(importButton.isEnabled());
    }

    /**
     * Robolectric only records the started intent, so the test builds CreateActivity from that
     * intent itself.
     */
    CreateActivity openGenerate() {
        importPage.getView().findViewById(R.id.by).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return Robolectric.buildActivity(CreateActivity.class, intent).setup().get();
    }

    static void type(CreateActivity create, int id, String text) {
        ((EditText) create.findViewById(id)).setText(text);
    }

    @Test
    public void generateStartsWithDefaultsAndShowsTheRowCount() {
        CreateActivity create = openGenerate();
        Calendar start = Calendar.getInstance();
        start.add(Calendar.MONTH, -1);
        start.set(Calendar.DATE, 1);
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(start.getTime()), create.dateView.getText().toString());
        assertEquals("20", ((TextView) create.findViewById(R.id.p)).getText().toString());
        assertEquals("23:00", create.timeViews[4].getText().toString());
        assertEquals("100", create.priceViews[2].getText().toString());

        type(create, R.id.cy, "4");
        for (int i = 0; i < 5; i++) {
            assertEquals(i < 4 ? View.VISIBLE : View.INVISIBLE, create.priceViews[i].getVisibility());
        }
        View createButton = create.findViewById(R.id.bu);
        int[] fields = {R.id.cy, R.id.p, R.id.m2, R.id.s, R.id.mg, R.id.mh, R.id.mi, R.id.mj, R.id.mk};
        for (int field : fields) {
            String before = ((TextView) create.findViewById(field)).getText().toString();
            type(create, field, "");
            assertFalse(createButton.isEnabled());
            type(create, field, before);
            assertTrue(createButton.isEnabled());
        }
        for (String outside : new String[]{"0", "7"}) {
            type(create, R.id.cy, outside);
            assertFalse(createButton.isEnabled());
            assertEquals(View.INVISIBLE, create.priceViews[0].getVisibility());
        }
    }

    @Test
    public void generatedLinesSkipWeekendsFillTheBoxAndImport() {
        CreateActivity create = openGenerate();
        create.dateView.performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months start at 0, so this is 2024-03-02, a Saturday. With skipWeekendBox
        // checked, the three lines that R.id.p asks for start on Monday 03-04.
        date.updateDate(2024, 2, 2);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        type(create, R.id.cy, "1");
        type(create, R.id.p, "3");
        type(create, R.id.m2, "0");
        type(create, R.id.s, "0");
        create.skipWeekendBox.setChecked(true);
        create.findViewById(R.id.bu).performClick();
        AppHost.idle();
        assertTrue(create.isFinishing());
        // Generated lines use zero-padded dates and times with two spaces between fields. The same
        // text then imports as three rows.
        assertEquals("2024-03-04  07:00  100\n2024-03-05  07:00  100\n2024-03-06  07:00  100\n",
                importPage.inputBox.getText().toString());
        importPage.getView().findViewById(R.id.c0).performClick();
        assertEquals("导入3条", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("2024-3-4 7:0 100.0 255:255", "2024-3-5 7:0 100.0 255:255", "2024-3-6 7:0 100.0 255:255"), rows());
    }
}
