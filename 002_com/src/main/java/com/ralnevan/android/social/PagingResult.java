package com.ralnevan.android.social;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class representing paging information returned by the service
 * 
 */
public final class PagingResult {
    /**
     * Start index of current result set
     */
    public int start = 0;
    /**
     * Number of entries per page
     */
    public int count = 0;
    /**
     * Total number of entries in the result set
     */
    public int total = 0;
    
    /**
     * Create a paging result from JSONObject.  
     */
    public static PagingResult createFromJson(JSONObject page) {
        PagingResult pager = new PagingResult();
        pager.setFromJson(page);
        return pager;
    }
    
    /**
     * Implementation to create PagingResult from JSONObject.
     * @param json
     * @see createFromJson
     */
    public final void setFromJson(JSONObject json) {
        // optInt yields 0 for a missing or non-numeric key, so absent fields reset to 0 rather
        // than keeping earlier values.
        start = json.optInt("start");
        count = json.optInt("count");
        total = json.optInt("total");
    }
    
    /**
     * Convert PagingResult to a JSONObject and return it.
     * Enumerates each data member of PagingResult object.
     * @return JSONObject representing PagingResult
     * Use createFromJson to instantiate a PagingResult object from JSONObject.
     */
    public final JSONObject toJsonObject() {
        // Writes the same keys that setFromJson reads, so createFromJson(p.toJsonObject()) gives
        // back the same start, count and total.
        JSONObject ret = new JSONObject();
        try {
            ret.put("start", start);
            ret.put("count", count);
            ret.put("total", total);
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        return ret;
    }
    
    /**
     * Reads paging data from an OpenSocial paging response.
     * @param jsonDoc response node containing the paging fields.
     * @throws JSONException if a present paging field is not an integer.
     */
    public final void setFromResponseJson(JSONObject jsonDoc) throws JSONException{
         //Start of the current response
          if (jsonDoc.has("startIndex")) {
              // Unlike setFromJson, an absent key leaves the field as it was. A response with only
              // totalResults updates total alone.
              start = jsonDoc.getInt("startIndex");
          }
          //The number of items per page of the response
          if (jsonDoc.has("itemsPerPage")) {
              count = jsonDoc.getInt("itemsPerPage");
          }
          //Number of items found with respect to the current API call
          if (jsonDoc.has("totalResults")) {
              total = jsonDoc.getInt("totalResults");
          }
    }
}
