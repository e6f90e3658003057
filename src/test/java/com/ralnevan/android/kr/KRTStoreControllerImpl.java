package com.ralnevan.android.kr;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * The T store backend that KRTStoreController loads by name, as a test puts it on the class path:
 * it records the calls it gets.
 */
public class KRTStoreControllerImpl {

    public static final List<String> calls = new ArrayList<String>();
    private static final KRTStoreControllerImpl instance = new KRTStoreControllerImpl();

    public static KRTStoreControllerImpl getInstance() {
        return instance;
    }

    public void initialize(Activity activity) {
        calls.add("initialize");
    }

    public void onRestart() {
        calls.add("onRestart");
    }

    public void onStop() {
        calls.add("onStop");
    }
}
