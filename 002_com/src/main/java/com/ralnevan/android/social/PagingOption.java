package com.ralnevan.android.social;

/**
 * Which page of a list to request: sent as "startIndex" and "count".
 */
public final class PagingOption {
    /**
     * Index of the first entry to return
     */
    public int start = 1;
    /**
     * Number of entries to return
     */
    public int count = 10;
}
