package com.renrerex.print.ui.main;

/**
 * Checks the price field of row 2.
 */
class Price2Watcher extends NumberFieldWatcher {
    Price2Watcher(CreateActivity target) {
        super(target);
    }

    @Override
    void setValid(boolean valid) {
        activity.priceValid2 = valid;
    }
}
