package app.resultreceiver;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * ResultReceiver's CREATOR: reads a receiver back from a parcel.
 */
class ResultReceiverCreator implements Parcelable.Creator<ResultReceiver> {
    @Override
    public ResultReceiver createFromParcel(Parcel in) {
        return new ResultReceiver(in);
    }

    @Override
    public ResultReceiver[] newArray(int size) {
        return new ResultReceiver[size];
    }
}
