/*
 * Keeps CreateActivity's form in step with the count typed into it. A count of 1 to 5 shows that
 * many rows of count, time and price views and hides the rest. The skip-weekends checkbox is
 * re-anchored through a ConstraintSet cloned from the root layout. The result is stored in
 * daysValid before submit is checked again.
 */
package com.renrerex.print.ui.main;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;

import androidx.constraintlayout.widget.ConstraintSet;

class RowCountWatcher implements TextWatcher {
    final CreateActivity activity;

    RowCountWatcher(CreateActivity target) {
        this.activity = target;
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
    }

    @Override
    public void afterTextChanged(Editable editable) {
    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
        boolean valid;
        // Empty input, or a count other than 1 to 5, hides all five rows and marks the day count
        // invalid, so submit is disabled.
        if (!charSequence.toString().matches("[1-5]")) {
            int index = 0;
            CreateActivity owner;
            do {
                owner = activity;
                if (index >= 5) {
                    break;
                }
                // countViews, timeViews and priceViews must each hold at least five views.
                owner.countViews[index].setVisibility(View.INVISIBLE);
                owner.timeViews[index].setVisibility(View.INVISIBLE);
                owner.priceViews[index].setVisibility(View.INVISIBLE);
                index++;
            } while (true);
            // clone copies the current constraints first, so only the checkbox's top link changes
            // when applyTo runs below.
            owner.constraintSet.clone(owner.rootLayout);
            owner = activity;
            // With no rows shown, the checkbox's top is tied to the bottom of the date view.
            owner.constraintSet.connect(owner.skipWeekendBox.getId(), ConstraintSet.TOP, owner.dateView.getId(), ConstraintSet.BOTTOM);
            valid = false;
        } else {
            // The pattern admits one digit from 1 to 5, so parseInt cannot fail and value - 1 is a
            // valid index.
            int value = Integer.parseInt(charSequence.toString());
            int above = 0;
            // For '3', rows 0 to 2 are shown, the next loop hides rows 3 and 4, and the checkbox
            // goes under priceViews[2].
            while (above < value) {
                CreateActivity owner = activity;
                owner.countViews[above].setVisibility(View.VISIBLE);
                owner.timeViews[above].setVisibility(View.VISIBLE);
                owner.priceViews[above].setVisibility(View.VISIBLE);
                above++;
            }
            while (above < 5) {
                CreateActivity owner = activity;
                owner.countViews[above].setVisibility(View.INVISIBLE);
                owner.timeViews[above].setVisibility(View.INVISIBLE);
                owner.priceViews[above].setVisibility(View.INVISIBLE);
                above++;
            }
            CreateActivity owner = activity;
            owner.constraintSet.clone(owner.rootLayout);
            owner = activity;
            // 把勾选框放到最后一个可见输入框的下方
            owner.constraintSet.connect(owner.skipWeekendBox.getId(), ConstraintSet.TOP, owner.priceViews[value - 1].getId(), ConstraintSet.BOTTOM);
            valid = true;
        }
        CreateActivity owner = activity;
        owner.daysValid = valid;
        owner.constraintSet.applyTo(owner.rootLayout);
        // Called last, after daysValid and the layout are updated for this edit.
        CreateActivity.updateSubmitEnabled(activity);
    }
}
