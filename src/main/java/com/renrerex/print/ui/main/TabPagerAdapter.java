package com.renrerex.print.ui.main;

import android.content.Context;

import androidx.fragment.app.K;

import com.renrerex.print.R;

// 主页选项卡适配器
public class TabPagerAdapter extends androidx.fragment.app.P {
    private static final int[] tabTitles = new int[]{R.string.d2, R.string.d3, R.string.d4};
    private final Context context;

    public TabPagerAdapter(K fm, int behavior, Context context) {
        super(fm, behavior);
        this.context = context;
    }

    @Override
    public int c() {
        return 3;
    }

    @Override
    public CharSequence d(int position) {
        return context.getResources().getString(tabTitles[position]);
    }
}
