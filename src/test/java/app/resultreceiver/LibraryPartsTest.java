package app.resultreceiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.util.AttributeSet;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.ViewPagerOnTabSelectedListener;
import com.google.android.material.theme.overlay.ThemeOverlayHelper;
import com.renrerex.print.AppHost;
import com.renrerex.print.MainActivity;
import com.renrerex.print.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LibraryPartsTest {
    static class Recorder extends ResultReceiver {
        int code;
        Bundle data;

        Recorder(Parcel in) {
            super(in);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            code = resultCode;
            data = resultData;
        }
    }

    @Test
    public void resultReceiverReadBackFromAParcelDeliversToTheOriginal() throws Exception {
        Parcel empty = Parcel.obtain();
        Recorder original = new Recorder(empty);
        Parcel parcel = Parcel.obtain();
        original.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        ResultReceiver copy = (ResultReceiver) ResultReceiver.CREATOR.createFromParcel(parcel);

        Bundle result = new Bundle();
        result.putString("k", "v");
        Parcel call = Parcel.obtain();
        call.writeInterfaceToken("android.support.v4.os.IResultReceiver");
        call.writeInt(7);
        call.writeInt(1);
        result.writeToParcel(call, 0);
        copy.callback.asBinder().transact(IBinder.FIRST_CALL_TRANSACTION, call, null, IBinder.FLAG_ONEWAY);
        assertEquals(7, original.code);
        assertEquals("v", original.data.getString("k"));
        assertEquals(2, ResultReceiver.CREATOR.newArray(2).length);
    }

    @Test
    public void themeOverlayWrapsOnlyWithAnOverlay() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertSame(activity, ThemeOverlayHelper.wrapWithOverlay(activity, null, 0, 0));
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.ns, "@style/ThemeOverlay.MaterialComponents.Dark").build();
        Context wrapped = ThemeOverlayHelper.wrapWithOverlay(activity, attrs, 0, 0);
        assertNotSame(activity, wrapped);
        assertEquals(R.style.ThemeOverlay_MaterialComponents_Dark, ((ContextThemeWrapper) wrapped).getThemeResId());
    }

    @Test
    public void selectedTabMovesThePager() throws Exception {
        AppHost.reset();
        MainActivity activity = AppHost.start();
        ViewPager pager = activity.findViewById(R.id.n1);
        TabLayout tabs = activity.findViewById(R.id.km);
        new ViewPagerOnTabSelectedListener(pager).onTabSelected(tabs.getTabAt(2));
        assertEquals(2, pager.getCurrentItem());
    }
}
