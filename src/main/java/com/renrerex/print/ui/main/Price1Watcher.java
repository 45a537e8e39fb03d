package com.renrerex.print.ui.main;

/**
 * Checks the price field of row 1.
 */
class Price1Watcher extends NumberFieldWatcher {
    Price1Watcher(CreateActivity target) {
        super(target);
    }

    @Override
    void setValid(boolean valid) {
        activity.priceValid1 = valid;
    }
}
