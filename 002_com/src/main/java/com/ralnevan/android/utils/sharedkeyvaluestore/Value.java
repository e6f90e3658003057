/*
 * Base parcelable value with a key, which defaults to value and is overwritten by subclasses such
 * as Token. When unparceled, it marshals a copy of the whole source parcel and remembers where its
 * own data began. Subclass fields written after the key therefore survive, even though this class
 * reads only the key. getParcel restores that copy at the same position so a ValueStore can
 * rebuild the subclass; the caller recycles the returned parcel.
 */
package com.ralnevan.android.utils.sharedkeyvaluestore;

import android.os.Parcel;
import android.os.Parcelable;

import com.ralnevan.android.utils.Logger;

public class Value implements Parcelable {
    private static String logTag = "Value";

    protected byte[] parcelData;
    protected int dataPosition;

    protected String key;

    {
        // default value.
        this.key = "value";
    }

    public Value() {
    }

    // Parcelable

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        Logger.verbose(logTag, "write to parcel:" + key);
        out.writeString(key);
    }

    public static final Parcelable.Creator<Value> CREATOR = new Parcelable.Creator() {
        @Override
        public Object createFromParcel(Parcel parcel) {
            return new Value(parcel);
        }

        @Override
        public Object[] newArray(int size) {
            return new Value[size];
        }
    };

    protected Value(Parcel in) {
        setParcel(in, in.dataPosition());
        key = in.readString();
        Logger.verbose(logTag, "create from parcel:" + key);
    }

    public final void setParcel(Parcel parcel, int dataPosition) {
        if (parcel == null) {
            parcelData = null;
            return;
        }
        // marshall copies the entire parcel, including bytes before and after this value;
        // dataPosition marks where the key starts.
        parcelData = parcel.marshall();
        this.dataPosition = dataPosition;
    }

    public final Parcel getParcel() {
        if (parcelData == null) {
            return null;
        }
        Parcel parcel = Parcel.obtain();
        parcel.unmarshall(parcelData, 0, parcelData.length);
        parcel.setDataPosition(dataPosition);
        return parcel;
    }

    public boolean isValid() {
        // Base values always report invalid; subclasses override this.
        return false;
    }

    public final String getKey()
    {
        return this.key;
    }
}
