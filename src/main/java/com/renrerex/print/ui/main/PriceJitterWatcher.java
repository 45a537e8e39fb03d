package com.renrerex.print.ui.main;

/**
 * Checks the price jitter field.
 */
class PriceJitterWatcher extends NumberFieldWatcher {
    PriceJitterWatcher(CreateActivity target) {
        super(target);
    }

    @Override
    void setValid(boolean valid) {
        activity.priceJitterValid = valid;
    }
}
