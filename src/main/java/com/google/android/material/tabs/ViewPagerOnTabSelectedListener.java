/*
 * Tab selection listener that moves the given ViewPager to the selected tab's position. Unselect
 * and reselect events are ignored, so tapping the current tab again does not move the pager.
 */
package com.google.android.material.tabs;

import androidx.viewpager.widget.ViewPager;

public class ViewPagerOnTabSelectedListener implements TabLayout.OnTabSelectedListener {
    private final ViewPager viewPager;

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }

    public ViewPagerOnTabSelectedListener(ViewPager viewPager) {
        this.viewPager = viewPager;
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        this.viewPager.setCurrentItem(tab.getPosition());
    }
}
