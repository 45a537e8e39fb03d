/*
 * Supplies the main screen's three tabs. It builds a new fragment for each requested position and
 * takes each title from a string resource.
 */
package com.renrerex.print.ui.main;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.renrerex.print.R;

// 主页选项卡适配器
public class TabPagerAdapter extends FragmentPagerAdapter {
    private static final int[] tabTitles = new int[]{R.string.d2, R.string.d3, R.string.d4};
    private final Context context;

    /**
     * behavior is passed straight to FragmentPagerAdapter.
     */
    public TabPagerAdapter(FragmentManager fm, int behavior, Context context) {
        super(fm, behavior);
        this.context = context;
    }

    @Override
    public Fragment getItem(int position) {
        // The order matches the titles: print, import, list.
        if (position == 0) {
            return new PrintFragment();
        } else if (position == 1) {
            return new ImportFragment();
        }
        return new ReceiptFragment();
    }

    @Override
    public int getCount() {
        // This must equal the length of tabTitles, because getPageTitle indexes that array
        // directly and throws for any position past its end.
        return 3;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return context.getResources().getString(tabTitles[position]);
    }
}
