/*
 * Robolectric tests of the city picker screen and of two MainActivity screen behaviours. The
 * picker test builds empty .bin files in JinQiaoA/province/city and
 * JinQiaoB/province/city/district trees, then checks that Download_city's three LoopViews list
 * them in linked, ordered columns. The other tests cover the first back press and touch handling
 * around a focused EditText.
 */
package com.renrerex.print.ui.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.EditText;

import androidx.viewpager.widget.ViewPager;

import com.renrerex.print.AppHost;
import com.renrerex.print.MainActivity;
import com.renrerex.print.R;
import com.renrerex.print.ui.loopView.LoopView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class CityPickerAndScreenTest {
    @Before
    public void setUp() throws Exception {
        AppHost.reset();
    }

    /**
     * Only the path matters: it makes the parent folders and an empty file under the external
     * files folder.
     */
    static void file(String path) throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), path);
        file.getParentFile().mkdirs();
        file.createNewFile();
    }

    static String[] shown(LoopView view) {
        return view.getDisplayedValues();
    }

    /**
     * Calls the LoopView's change listener directly, with the current value as the old one, just
     * as a scroll by the user would.
     */
    static void pick(LoopView view, int index) {
        shadowOf(view).getOnValueChangeListener().onValueChange(view, view.getValue(), index);
    }

    @Test
    public void cityListsFollowEachOtherInChineseOrder() throws Exception {
        file("JinQiaoA/广东/深圳.bin");
        file("JinQiaoA/北京/海淀.bin");
        file("JinQiaoA/北京/朝阳.bin");
        file("JinQiaoB/广东/深圳/南山.bin");
        file("JinQiaoB/北京/朝阳/望京.bin");
        file("JinQiaoB/北京/朝阳/三里屯.bin");
        file("JinQiaoB/北京/海淀/中关村.bin");
        Download_city city = Robolectric.buildActivity(Download_city.class).setup().get();
        LoopView top = city.findViewById(R.id.fg);
        LoopView middle = city.findViewById(R.id.fh);
        LoopView bottom = city.findViewById(R.id.fi);
        assertArrayEquals(new String[]{"北京", "广东"}, shown(top));
        assertArrayEquals(new String[]{"朝阳", "海淀"}, shown(middle));
        assertArrayEquals(new String[]{"三里屯", "望京"}, shown(bottom));

        // Choosing 海淀 refills the bottom column. Choosing 广东 then refills the middle column and,
        // through it, the bottom column as well.
        pick(middle, 1);
        assertArrayEquals(new String[]{"中关村"}, shown(bottom));
        pick(top, 1);
        assertArrayEquals(new String[]{"深圳"}, shown(middle));
        assertArrayEquals(new String[]{"南山"}, shown(bottom));

        // Without a connection, clicking R.id.dj only shows the not-connected toast and leaves
        // downloadButton in state 0.
        city.findViewById(R.id.dj).performClick();
        assertEquals("蓝牙未连接", ShadowToast.getTextOfLatestToast());
        assertEquals(0, city.downloadButton.getState());
    }

    @Test
    public void firstBackOnlyWarns() {
        MainActivity activity = AppHost.start();
        // The first back press is consumed (returns true) and shows a toast instead of finishing
        // the activity.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void touchOutsideTheFocusedFieldClearsItsFocus() {
        MainActivity activity = AppHost.start();
        ViewPager pager = activity.findViewById(R.id.n1);
        PrintFragment print = (PrintFragment) pager.getAdapter().instantiateItem(pager, 0);
        EditText price = print.rootView.findViewById(R.id.dv);
        assertTrue(price.requestFocus());
        // Robolectric's activity reports the focused view that the host was told of.
        shadowOf(activity).setCurrentFocus(price);
        int[] where = new int[2];
        price.getLocationInWindow(where);
        // One pixel inside the field's top-left corner keeps its focus. Five pixels above its top
        // edge, the next touch clears it.
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, where[0] + 1, where[1] + 1, 0));
        assertTrue(price.hasFocus());
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, where[0] + 1, where[1] - 5, 0));
        assertFalse(price.hasFocus());
    }
}
