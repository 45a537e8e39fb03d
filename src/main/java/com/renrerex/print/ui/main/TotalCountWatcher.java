package com.renrerex.print.ui.main;

/**
 * Checks the total count field.
 */
class TotalCountWatcher extends NumberFieldWatcher {
    TotalCountWatcher(CreateActivity target) {
        super(target);
    }

    @Override
    void setValid(boolean valid) {
        activity.totalValid = valid;
    }
}
