/*
 * Click handler that opens CreateActivity from the given fragment, building the Intent from the
 * clicked view's context.
 */
package com.renrerex.print.ui.main;

import android.content.Intent;
import android.view.View;

public final class OpenCreateClickListener implements View.OnClickListener {
    public final ImportFragment fragment;

    @Override public final void onClick(View view) {
        final ImportFragment fragment = this.fragment;
        fragment.startActivity(new Intent(view.getContext(), CreateActivity.class));
    }

    public OpenCreateClickListener(ImportFragment fragment) {
        this.fragment = fragment;
    }
}
