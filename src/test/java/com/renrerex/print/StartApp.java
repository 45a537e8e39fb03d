package com.renrerex.print;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs the app in its host, Robolectric, as Android would (MainActivity launched, the
 * service it starts created), and prints what the screen shows. Run by the README's start command;
 * the normal test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        MainActivity activity = AppHost.start();

        Toolbar toolbar = activity.findViewById(R.id.mc);
        System.out.println("toolbar: " + toolbar.getTitle() + " | " + toolbar.getSubtitle());
        TabLayout tabs = activity.findViewById(R.id.km);
        StringBuilder titles = new StringBuilder("tabs:");
        for (int i = 0; i < tabs.getTabCount(); i++) {
            // Brackets mark the selected tab, so with tab 0 selected the line reads "tabs: [first]
            // second third".
            titles.append(i == tabs.getSelectedTabPosition() ? " [" : " ").append(tabs.getTabAt(i).getText())
                    .append(i == tabs.getSelectedTabPosition() ? "]" : "");
        }
        System.out.println(titles);
        ViewPager pager = activity.findViewById(R.id.n1);
        print(pager.getChildAt(pager.getCurrentItem()), "  ");
    }

    private static void print(View view, String indent) {
        // A hidden or gone view is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // EditText and Button are TextViews, so they print here with their hint and disabled
        // state. Their children, if any, are not walked.
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            System.out.println(indent + view.getClass().getSimpleName() + ": " + text.getText()
                    + (text.getHint() != null ? " (" + text.getHint() + ")" : "") + (view.isEnabled() ? "" : " [disabled]"));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Each level of nesting adds two spaces of indent.
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
