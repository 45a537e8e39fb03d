package com.renrerex.print.ui.main;

/**
 * Checks the price field of row 4.
 */
class Price4Watcher extends NumberFieldWatcher {
    Price4Watcher(CreateActivity target) {
        super(target);
    }

    @Override
    void setValid(boolean valid) {
        activity.priceValid4 = valid;
    }
}
