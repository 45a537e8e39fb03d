package com.renrerex.print.ui.main;

/**
 * Checks the minute jitter field.
 */
class MinuteJitterWatcher extends NumberFieldWatcher {
    MinuteJitterWatcher(CreateActivity target) {
        super(target);
    }

    @Override
    void setValid(boolean valid) {
        activity.minuteJitterValid = valid;
    }
}
