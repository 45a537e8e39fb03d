package app.resultreceiver;

import android.os.IInterface;

/**
 * The binder interface behind a ResultReceiver: a local stub or a proxy to another process.
 */
interface ResultReceiverCallback extends IInterface {
}
