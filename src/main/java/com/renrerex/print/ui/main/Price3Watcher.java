package com.renrerex.print.ui.main;

/**
 * Checks the price field of row 3.
 */
class Price3Watcher extends NumberFieldWatcher {
    Price3Watcher(CreateActivity target) {
        super(target);
    }

    @Override
    void setValid(boolean valid) {
        activity.priceValid3 = valid;
    }
}
