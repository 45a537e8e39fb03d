/*
 * Lets a result receiver be sent through a Parcel as a binder. Writing lazily creates one local
 * stub tied to this object and sends its binder. Reading either reuses a callback from the same
 * process or wraps the binder in a proxy.
 */
package app.resultreceiver;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;

@SuppressLint("BanParcelableUsage")
public class ResultReceiver implements Parcelable {
    ResultReceiverCallback callback;

    @Override
    public int describeContents() {
        return 0;
    }

    protected void onReceiveResult(int resultCode, Bundle resultData) {

    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Locking keeps two concurrent writes from each creating a stub, so every parcel carries
        // the same binder.
        synchronized (this) {
            if (callback == null) {
                callback = new ResultReceiverStubImpl(this);
            }
            dest.writeStrongBinder(callback.asBinder());
        }
    }

    public static final Creator CREATOR = new ResultReceiverCreator();

    ResultReceiver(Parcel in) {
        IBinder b = in.readStrongBinder();
        IInterface local = b == null ? null : b.queryLocalInterface("android.support.v4.os.IResultReceiver");
        // queryLocalInterface returns the attached stub only when the binder lives in this
        // process.
        callback = b == null ? null : local instanceof ResultReceiverCallback ? (ResultReceiverCallback) local : new ResultReceiverProxy(b);
    }
}
