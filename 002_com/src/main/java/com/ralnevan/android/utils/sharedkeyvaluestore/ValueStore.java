package com.ralnevan.android.utils.sharedkeyvaluestore;

/**
 * Storage backend for the values of the keys it accepts.
 */
public interface ValueStore {

    /**
     * Store the value into the store.
     * @param key
     * @param value
     */
    void store(String key, Value value);

    /**
     * Load the value by the key from the store.
     * @param key
     * @return
     */
    Value load(String key);

    /**
     * Remove value by the key.
     * @param key
     */
    void remove(String key);

    /**
     * returns whether the store is accepting the value of the key.
     * @param key
     * @return
     */
    boolean accepts(String key);

    /**
     * make an object copy of the sub class of Value
     * @param value
     * @return
     */
    Value copy(Value value);
}
