package com.renrerex.print.ui.main;

/**
 * Checks the price field of row 5.
 */
class Price5Watcher extends NumberFieldWatcher {
    Price5Watcher(CreateActivity target) {
        super(target);
    }

    @Override
    void setValid(boolean valid) {
        activity.priceValid5 = valid;
    }
}
