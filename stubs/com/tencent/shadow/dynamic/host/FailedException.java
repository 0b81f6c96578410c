package com.tencent.shadow.dynamic.host;

import android.os.Parcel;

/**
 * Stand-in for the framework's FailedException, which crosses a binder as its message.
 */
public class FailedException extends Exception {

    public FailedException(String message) {
        super(message);
    }

    public FailedException(Parcel in) {
        super(in.readString());
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getMessage());
    }
}
