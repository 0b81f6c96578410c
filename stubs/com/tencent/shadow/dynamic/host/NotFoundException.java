package com.tencent.shadow.dynamic.host;

import android.os.Parcel;

/**
 * Stand-in for the framework's NotFoundException, which crosses a binder as its message.
 */
public class NotFoundException extends Exception {

    public NotFoundException(String message) {
        super(message);
    }

    public NotFoundException(Parcel in) {
        super(in.readString());
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getMessage());
    }
}
