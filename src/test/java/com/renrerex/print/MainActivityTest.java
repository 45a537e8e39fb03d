package com.renrerex.print;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.renrerex.print.ui.main.MyService;
import com.renrerex.print.ui.main.PrintFragment;
import com.renrerex.print.ui.main.ReceiptFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsWithThreeTabsInOrder() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        TabLayout tabs = activity.findViewById(R.id.km);
        assertEquals(3, tabs.getTabCount());
        assertEquals(activity.getString(R.string.d2), tabs.getTabAt(0).getText());
        assertEquals(activity.getString(R.string.d3), tabs.getTabAt(1).getText());
        assertEquals(activity.getString(R.string.d4), tabs.getTabAt(2).getText());
        ViewPager pager = activity.findViewById(R.id.n1);
        // Pages 0 and 2 fix the order of the outer pages. Page 1 is the import page used in
        // ImportAndGenerateTest.
        assertTrue(pager.getAdapter().instantiateItem(pager, 0) instanceof PrintFragment);
        assertTrue(pager.getAdapter().instantiateItem(pager, 2) instanceof ReceiptFragment);
    }

    @Test
    public void anInterruptedPermissionRequestCountsAsDeniedAndStillStartsTheService() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Launching the activity already started the service, so clear that start; the service
        // checked below must then come from the permission result.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        // Empty permission and result arrays are what Android passes when a request is
        // interrupted. The activity must treat that as a denial: it shows the toast and still
        // starts MyService.
        activity.onRequestPermissionsResult(1, new String[0], new int[0]);
        assertEquals("无读写权限，无法更新数据", ShadowToast.getTextOfLatestToast());
        assertEquals(MyService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
    }
}
