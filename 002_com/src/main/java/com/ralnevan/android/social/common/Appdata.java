package com.ralnevan.android.social.common;

import com.ralnevan.android.Platform;
import com.ralnevan.android.jp.bridge.AppdataApi;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 
 * An interface that provides a way to get, update or delete application data entries.
 *
 */
public final class Appdata {
    public interface OnGetEntriesComplete {
        void onSuccess(HashMap<String, String> entries);
        void onError(com.ralnevan.android.Error error);
    }
    
    /**
     * Update and delete report success with a list of keys, not values.
     */
    public interface OnUpdateEntriesComplete {
        void onSuccess(ArrayList<String> keys);
        void onError(com.ralnevan.android.Error error);
    }
    
    public interface OnDeleteEntriesComplete {
        void onSuccess(ArrayList<String> keys);
        void onError(com.ralnevan.android.Error error);
    }

    /**
     * Get values of saved data.
     * 
     * @param keys Array of keys for values you want to obtain.
     * @param onGetEntriesComplete Ralnevan object for onGetEntriesComplete
     */
    public static void getEntries(ArrayList<String> keys,
                                  Appdata.OnGetEntriesComplete onGetEntriesComplete) {
        // Japan and Korea both route to the same bridge call. On any other platform nothing is
        // sent and the callback is never invoked, so callers must not wait on it there.
        if (Platform.isJapan()) {
            AppdataApi.getEntries(keys, onGetEntriesComplete);
        }
        else if (Platform.isKorea()) {
            AppdataApi.getEntries(keys, onGetEntriesComplete);
        }
    }
    
    /**
     * Add or update the specified user's data values.
     * 
     * @param entries The dictionary of keys/values to update.
     * @param onUpdateEntriesComplete Ralnevan object for onUpdateEntriesComplete
     */
    public static void updateEntries(HashMap<String, String> entries,
                                     OnUpdateEntriesComplete onUpdateEntriesComplete) {
        // Same platform rule as getEntries: outside Japan and Korea the callback never fires.
        if (Platform.isJapan()) {
            AppdataApi.updateEntries(entries, onUpdateEntriesComplete);
        }
        else if (Platform.isKorea()) {
            AppdataApi.updateEntries(entries, onUpdateEntriesComplete);
        }
    }
    
    /**
     * Remove the specified users data.
     * 
     * @param keys Array of keys to remove.
     * @param onDeleteEntriesComplete Ralnevan object for onDeleteEntriesComplete
     */
    public static void deleteEntries(ArrayList<String> keys,
                                     OnDeleteEntriesComplete onDeleteEntriesComplete) {
        // Same platform rule: elsewhere no request and no callback.
        if (Platform.isJapan()) {
            AppdataApi.deleteEntries(keys, onDeleteEntriesComplete);
        }
        else if (Platform.isKorea()) {
            AppdataApi.deleteEntries(keys, onDeleteEntriesComplete);
        }
    }
}
