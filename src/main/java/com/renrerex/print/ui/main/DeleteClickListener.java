package com.renrerex.print.ui.main;

import android.view.View;

/**
 * Click handler for one list row's delete button. It deletes that row's record by its _id and
 * then refreshes the list.
 */
public final class DeleteClickListener implements View.OnClickListener {
    public final ReceiptAdapter owner;
    public final int id;

    @Override
    public final void onClick(View view) {
        ReceiptAdapter parentAdapter = this.owner;
        // The _id is captured when the row is bound, so the click deletes that record even if the
        // list has shifted since.
        parentAdapter.fragment.dao.deleteById(this.id);
        parentAdapter.fragment.refreshList();
    }

    public DeleteClickListener(ReceiptAdapter parentAdapter, int id) {
        this.owner = parentAdapter;
        this.id = id;
    }
}
