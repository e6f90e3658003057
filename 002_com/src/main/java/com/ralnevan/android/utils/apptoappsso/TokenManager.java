/*
 * Persists the single remember_me_token Token in app-private SharedPreferences as two strings,
 * implementing ValueStore for that one key. store, load and remove ignore every other key. For the
 * accepted key, load builds a Token with empty strings when nothing is saved, and isValid reports
 * that Token as invalid. copy rebuilds a full Token from the raw parcel bytes that a plain Value
 * kept when it was unparceled.
 */
package com.ralnevan.android.utils.apptoappsso;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;

import com.ralnevan.android.utils.Logger;
import com.ralnevan.android.utils.sharedkeyvaluestore.Value;
import com.ralnevan.android.utils.sharedkeyvaluestore.ValueStore;

public final class TokenManager implements ValueStore {
    private final String TOKEN_KEY = "com.ralnevan.android.utils.apptoappsso.tokenkey";
    private final String TOKEN_ORIGIN_KEY = "com.ralnevan.android.utils.apptoappsso.tokenoriginkey";

    private Context context;

    public TokenManager(Context context) {
        this.context = context;
    }

    private SharedPreferences getPreferences() {
        return this.context.getSharedPreferences("com.ralnevan.android.utils.apptoappsso", Context.MODE_PRIVATE);
    }

    @Override
    public boolean accepts(String key) {
        return "remember_me_token".equals(key);
    }

    @Override
    public void store(String key, Value value) {
        if (value == null) {
            return;
        }
        if (!accepts(key)) {
            return;
        }
        // A plain Value, such as one created by Value.CREATOR after crossing a binder, is not a
        // Token; castFrom then returns null and nothing is written.
        Token token = Token.castFrom(value);
        if (token == null) {
            Logger.error("TokenManager", "Cannot store the value to local due to cast error:" + value.getKey());
            return;
        }
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putString(TOKEN_KEY, token.getToken());
        editor.putString(TOKEN_ORIGIN_KEY, token.getOrigin());
        editor.commit();
    }

    @Override
    public Value copy(Value value) {
        // getParcel returns a new parcel positioned where the Value started, so Token(Parcel)
        // re-reads the key and then the token and origin. The snapshot is cleared from the source
        // value, and the temporary parcel is recycled once read.
        Parcel parcel = value.getParcel();
        value.setParcel(null, 0);
        Token token = new Token(parcel);
        parcel.recycle();
        return token;
    }

    @Override
    public Value load(String key) {
        if(!accepts(key))
        {
            return null;
        }
        String token = getPreferences().getString(TOKEN_KEY, "");
        String origin = getPreferences().getString(TOKEN_ORIGIN_KEY, "");
        return new Token(token, origin);
    }

    @Override
    public void remove(String key) {
        if(!accepts(key))
        {
            return;
        }
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.remove(TOKEN_KEY);
        editor.remove(TOKEN_ORIGIN_KEY);
        editor.commit();
    }
}
