/*
 * Keeps a process-wide map from decimal id strings to callbacks. push hands out increasing ints,
 * and callers later pop or get with String.valueOf of that int. Every access is synchronized on
 * the instance.
 */
package com.ralnevan.android.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps callbacks under numeric ids while a page or store works; looked up by the id's decimal string.
 */
public final class CallbackRegistry {

    private static CallbackRegistry instance;

    private final Map<String, Object> callbacks = new HashMap<String, Object>();
    private int nextId = 1;

    /**
     * Replaces the shared instance, so the callbacks held so far can no longer be reached through
     * getInstance, and ids restart at 1.
     */
    public static synchronized CallbackRegistry createInstance() {
        instance = new CallbackRegistry();
        return instance;
    }

    public static synchronized CallbackRegistry getInstance() {
        if (instance == null) {
            instance = new CallbackRegistry();
        }
        return instance;
    }

    public synchronized int push(Object callback) {
        // Ids start at 1: the first push returns 1 and stores the callback under "1".
        int id = nextId++;
        callbacks.put(String.valueOf(id), callback);
        return id;
    }

    public synchronized Object pop(String id) {
        // Returns null for an unknown or already popped id, so pop delivers each callback at most
        // once.
        return callbacks.remove(id);
    }

    public synchronized Object get(String id) {
        return callbacks.get(id);
    }
}
