/*
 * Wraps a binder from another process so it can act as a callback, holding nothing else.
 */
package app.resultreceiver;

import android.os.IBinder;

class ResultReceiverProxy implements ResultReceiverCallback {
    private IBinder binder;

    @Override
    public IBinder asBinder() {
        return binder;
    }

    ResultReceiverProxy(IBinder binder) {
        this.binder = binder;
    }
}
