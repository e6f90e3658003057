/*
 * Carries a remember-me token and its origin as a Value under the fixed key remember_me_token, the
 * key TokenManager accepts. It parcels as the base key followed by token, then origin, and the
 * parcel constructor reads in that same order, so the two must change together. castFrom turns a
 * Value back into a Token and returns null instead of throwing when the object is a plain Value.
 */
package com.ralnevan.android.utils.apptoappsso;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.ralnevan.android.utils.Logger;
import com.ralnevan.android.utils.sharedkeyvaluestore.Value;

public class Token extends Value {

    private String token = "";
    private String origin = "";

    public Token() {
        this.key = "remember_me_token";
    }

    public Token(String token, String origin) {
        this.key = "remember_me_token";
        this.token = token;
        this.origin = origin;
    }

    public final void setToken(String token) {
        this.token = token;
    }

    public final void setOrigin(String origin) {
        this.origin = origin;
    }

    public final String getToken() {
        return token;
    }

    public final String getOrigin() {
        return origin;
    }

    // Parcelable

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The base class writes the key first; Token(Parcel) relies on super(in) consuming it
        // before reading token.
        super.writeToParcel(out, flags);
        // the token itself is a secret and is not logged
        Logger.verbose("Token", "write to parcel:<token>");
        out.writeString(token);
        Logger.verbose("Token", "write to parcel:" + origin);
        out.writeString(origin);
    }

    public static final Parcelable.Creator<Token> CREATOR = new Parcelable.Creator() {
        @Override
        public Object createFromParcel(Parcel parcel) {
            return new Token(parcel);
        }

        @Override
        public Object[] newArray(int size) {
            return new Token[size];
        }
    };

    protected Token(Parcel in) {
        super(in);
        token = in.readString();
        Logger.verbose("Token", "create from parcel:<token>");
        origin = in.readString();
        Logger.verbose("Token", "create from parcel:" + origin);
    }

    @Override
    public final boolean isValid() {
        // Both fields must be non-empty; a Token loaded from empty preferences fails this check.
        return !TextUtils.isEmpty(token) && !TextUtils.isEmpty(origin);
    }

    public static Token castFrom(Value value) {
        Token token = null;
        try {
            token = (Token) value;
        } catch (ClassCastException e) {
            Logger.info("Token", "Caannot downcast Value to Token.", e);
        }
        return token;
    }
}
