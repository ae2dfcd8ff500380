// Stand-in for the Epson print driver's found printer: its model name, parcelable so a screen can keep its choice.
package com.epson.isv.eprinterdriver.Common;

import android.os.Parcel;
import android.os.Parcelable;

public class EpsPrinter implements Parcelable {
    public static final Creator<EpsPrinter> CREATOR = new Creator<EpsPrinter>() {
        @Override
        public EpsPrinter createFromParcel(Parcel in) {
            return new EpsPrinter(in.readString());
        }

        @Override
        public EpsPrinter[] newArray(int size) {
            return new EpsPrinter[size];
        }
    };

    private final String modelName;

    public EpsPrinter(String modelName) {
        this.modelName = modelName;
    }

    public String getModelName() {
        return modelName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(modelName);
    }
}
