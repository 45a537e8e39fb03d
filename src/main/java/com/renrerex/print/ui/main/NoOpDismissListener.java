/*
 * Stateless dialog click listener that ignores every click; the private constructor leaves
 * INSTANCE as the only object, shared wherever a button needs no action.
 */
package com.renrerex.print.ui.main;

import android.content.DialogInterface;

public final class NoOpDismissListener implements DialogInterface.OnClickListener {
    public static final NoOpDismissListener INSTANCE = new NoOpDismissListener();

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // no action
    }

    private NoOpDismissListener() {
    }
}
