/*
 * Receives result calls under the IResultReceiver descriptor and passes them to the owning
 * receiver's onReceiveResult. The constructor attaches this object as its own local interface, so
 * a same-process read gets it back directly. The call data is an int result code, then an int
 * flag, then a Bundle only when the flag is nonzero.
 */
package app.resultreceiver;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.Objects;

public abstract class ResultReceiverStub extends Binder implements ResultReceiverCallback {
    public final static int transactionCode = 0;

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        boolean result;
        switch (code) {
            case IBinder.FIRST_CALL_TRANSACTION:
                data.enforceInterface("android.support.v4.os.IResultReceiver");
                int resultCode = data.readInt();
                Bundle resultData;
                // A zero flag means the sender wrote no Bundle, so nothing more is read.
                if (data.readInt() != 0) {
                    resultData = Bundle.CREATOR.createFromParcel(data);
                } else {
                    resultData = null;
                }
                // The cast needs the concrete object to be a ResultReceiverStubImpl, the only
                // subclass the document shows.
                ResultReceiverStubImpl stub = (ResultReceiverStubImpl) this;
                Objects.requireNonNull(stub.receiver);
                stub.receiver.onReceiveResult(resultCode, resultData);
                result = true;
                break;
            // Answers descriptor queries with the same string that is enforced on result calls.
            case INTERFACE_TRANSACTION:
                reply.writeString("android.support.v4.os.IResultReceiver");
                result = true;
                break;
            default:
                result = super.onTransact(code, data, reply, flags);
        }
        return result;
    }

    public ResultReceiverStub() {
        attachInterface(this, "android.support.v4.os.IResultReceiver");
    }
}
