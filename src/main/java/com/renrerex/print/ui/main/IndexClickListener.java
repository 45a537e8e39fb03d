package com.renrerex.print.ui.main;

import android.view.View;

/**
 * Click handler for one list row. It selects that row's position in the fragment's selection and
 * then applies it.
 */
public final class IndexClickListener implements View.OnClickListener {
    public final ReceiptAdapter owner;
    public final int position;

    @Override
    public final void onClick(View view) {
        ReceiptAdapter parentAdapter = this.owner;
        int currentPosition = this.position;
        // The position is captured when the listener is created. If the list shifts after binding,
        // the click selects the old index.
        parentAdapter.fragment.selection.select(currentPosition);
        parentAdapter.fragment.applySelection();
    }

    public IndexClickListener(ReceiptAdapter parentAdapter, int position) {
        this.owner = parentAdapter;
        this.position = position;
    }
}
