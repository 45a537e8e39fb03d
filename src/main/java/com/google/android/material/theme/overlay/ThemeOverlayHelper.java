/*
 * Returns a context themed by the overlay read from a view's attributes and default style. If no
 * overlay is set, or the context already wraps that overlay, the given context comes back
 * unchanged. Otherwise the context is wrapped with the overlay. Then the theme named by
 * android:theme, or failing that the second entry of themeAttrs, is applied on top with force, so
 * its values win over the overlay's.
 */
package com.google.android.material.theme.overlay;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.view.ContextThemeWrapper;

import com.renrerex.print.R;

public class ThemeOverlayHelper {
    private static final int[] overlayAttrs = {R.attr.ns};
    private static final int[] themeAttrs = {android.R.attr.theme, R.attr.ug};

    public static Context wrapWithOverlay(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        TypedArray overlay = context.obtainStyledAttributes(attrs, overlayAttrs, defStyleAttr, defStyleRes);
        int overlayId = overlay.getResourceId(0, 0);
        overlay.recycle();
        // A wrapper that already uses this overlay is returned as is, so inflating nested views
        // does not stack the same overlay again.
        boolean isAlreadyWrapped = (context instanceof ContextThemeWrapper) && ((ContextThemeWrapper) context).getThemeResId() == overlayId;
        if (overlayId == 0 || isAlreadyWrapped) {
            return context;
        }
        ContextThemeWrapper wrappedContext = new ContextThemeWrapper(context, overlayId);
        TypedArray themeAttr = context.obtainStyledAttributes(attrs, themeAttrs);
        int themedAppTheme = themeAttr.getResourceId(0, 0);
        int appTheme = themeAttr.getResourceId(1, 0);
        themeAttr.recycle();
        int themeId = themedAppTheme;
        // Fall back to the second theme attribute when android:theme is not set
        if (themeId == 0) {
            themeId = appTheme;
        }
        if (themeId != 0) {
            wrappedContext.getTheme().applyStyle(themeId, true);
        }
        return wrappedContext;
    }
}
