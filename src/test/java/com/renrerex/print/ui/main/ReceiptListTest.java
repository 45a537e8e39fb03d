/*
 * Robolectric tests of the receipt list (pager item 2) together with the print page (pager item 0)
 * that adds to it. Both share the database behind list.dao, so rows inserted directly appear after
 * refreshList. Each test reads the results through the total line R.id.l9, the clipboard text that
 * R.id.cs copies, the rows of ListView R.id.fe, and the enabled and visible state of the buttons.
 */
package com.renrerex.print.ui.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.renrerex.print.AppHost;
import com.renrerex.print.MainActivity;
import com.renrerex.print.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ReceiptListTest {
    MainActivity activity;
    PrintFragment print;
    ReceiptFragment list;
    View listRoot;

    @Before
    public void setUp() throws Exception {
        AppHost.reset();
        activity = AppHost.start();
        ViewPager pager = activity.findViewById(R.id.n1);
        print = (PrintFragment) pager.getAdapter().instantiateItem(pager, 0);
        list = (ReceiptFragment) pager.getAdapter().instantiateItem(pager, 2);
        listRoot = list.getView();
    }

    /**
     * Adds one receipt the way a user would: types the price into R.id.dv, then clicks R.id.bw.
     */
    void add(String price) {
        ((EditText) print.rootView.findViewById(R.id.dv)).setText(price);
        print.rootView.findViewById(R.id.bw).performClick();
    }

    String totalLine() {
        return ((TextView) listRoot.findViewById(R.id.l9)).getText().toString();
    }

    /**
     * Reads the clip that clicking R.id.cs leaves as the clipboard's primary clip.
     */
    String clipboard() {
        listRoot.findViewById(R.id.cs).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
    }

    /**
     * Under Robolectric a ListView creates no child rows until populateItems is called, so
     * getChildAt would return null without it.
     */
    View row(int position) {
        ListView rows = listRoot.findViewById(R.id.fe);
        shadowOf(rows).populateItems();
        return rows.getChildAt(position);
    }

    @Test
    public void addsToTheListUpToAHundred() {
        add("25.5");
        assertEquals("添加成功", ShadowToast.getTextOfLatestToast());
        assertEquals("1张  25.5元", totalLine());
        assertFalse(print.rootView.findViewById(R.id.bw).isEnabled());
        for (int i = 0; i < 99; i++) {
            list.dao.insertReceipt(2024, 1, 1, 8, 0, 10, 255, 255);
        }
        list.refreshList();
        add("30");
        assertEquals("未添加（最多100条）", ShadowToast.getTextOfLatestToast());
        assertEquals("100张  1015.5元", totalLine());
    }

    @Test
    public void countsSortsCopiesDeletesAndClears() {
        list.dao.insertReceipt(2024, 2, 29, 9, 5, 25.5f, 255, 255);
        list.dao.insertReceipt(2024, 3, 1, 10, 0, 30f, 11, 30);
        list.refreshList();
        assertEquals("2张  55.5元", totalLine());
        assertEquals("2024-02-29  09:05  25.5\n2024-03-01  10:00-11:30  30.0\n", clipboard());

        Button sort = listRoot.findViewById(R.id.jl);
        assertEquals("↓↓", sort.getText().toString());
        sort.performClick();
        assertEquals("↑↑", sort.getText().toString());
        assertFalse(activity.getSharedPreferences("Setting", Context.MODE_PRIVATE).getBoolean("sequence", true));
        assertEquals("2024-03-01  10:00-11:30  30.0\n2024-02-29  09:05  25.5\n", clipboard());
        assertEquals("30", ((TextView) row(0).findViewById(R.id.l8)).getText().toString());

        listRoot.findViewById(R.id.dw).performClick();
        assertEquals("清空", ((Button) listRoot.findViewById(R.id.dw)).getText().toString());
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.d4).getVisibility());
        row(0).findViewById(R.id.d4).performClick();
        assertEquals("1张  25.5元", totalLine());

        listRoot.findViewById(R.id.dw).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        assertEquals("0张  0.0元", totalLine());
        assertEquals(View.INVISIBLE, listRoot.findViewById(R.id.cs).getVisibility());
        assertEquals(View.INVISIBLE, listRoot.findViewById(R.id.dw).getVisibility());
        assertEquals(View.INVISIBLE, listRoot.findViewById(R.id.jl).getVisibility());
        assertFalse(listRoot.findViewById(R.id.fd).isEnabled());
    }

    @Test
    public void priceRulesEnablePrintAndSend() {
        EditText price = print.rootView.findViewById(R.id.dv);
        View send = print.rootView.findViewById(R.id.c1);
        View add = print.rootView.findViewById(R.id.bw);
        // Empty text, two decimals, five digits and 5 are each refused. "6" is set first so each
        // refused value comes in as a real text change.
        for (String refused : new String[]{"", "12.34", "12345", "5"}) {
            price.setText("6");
            price.setText(refused);
            assertFalse(refused, add.isEnabled());
            assertFalse(refused, send.isEnabled());
        }
        price.setText("5.5");
        assertTrue(add.isEnabled());
        assertFalse(send.isEnabled());
        // The static flag persists beyond this test. Once it is true, a valid price enables
        // sending as well as adding.
        MainActivity.connected = true;
        price.setText("1234");
        assertTrue(add.isEnabled());
        assertTrue(send.isEnabled());
    }
}
