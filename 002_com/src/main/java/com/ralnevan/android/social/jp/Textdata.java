/*
 * Client for the four textdata JSON-RPC methods (get, create, update, delete). Each public method
 * first checks its inputs and reports any problem to the callback with code 400 before touching
 * the network. It then builds a parameter object, takes a client from ApiClientFactory and sends
 * the request with a handler that turns the reply into listener calls. Errors raised while
 * building or sending are reported synchronously through the same callback. TextdataEntry is the
 * data model on both sides: its toJsonObject produces request bodies, and createFromJson reads
 * responses.
 */
package com.ralnevan.android.social.jp;

import com.ralnevan.android.Error;
import com.ralnevan.android.Platform;
import com.ralnevan.android.http.JsonResponseHandler;
import com.ralnevan.android.http.JsonRpcClient;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.ErrorCode;
import com.ralnevan.android.utils.Logger;
import com.ralnevan.android.utils.ApiClientFactory;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Textdata {

    /* Textdata Entry which can be used in Textdata API */
    public static class TextdataEntry
    {
        /**
         * Strings start as "" and status as 0, so a fresh entry serializes to just its data and
         * status keys.
         */
        String entryId = "";
        String groupName = "";
        String parentId = "";
        String writerId = ""; 
        String ownerId = "";
        String data = "";
        int status = 0;
        String publish = "";
        String updated = "";

        public String getEntryId() {return entryId;};
        public void setEntryId(String entryId) {this.entryId = entryId;};
        public String getGroupName() {return groupName;};
        public void setGroupName(String groupName) {this.groupName = groupName;};
        public String getParentId() {return parentId;};
        public void setParentId(String parentId) {this.parentId = parentId;};
        public String getWriterId() {return writerId;};
        public void setWriterId(String writerId) {this.writerId = writerId;};
        public String getOwnerId() {return ownerId;};
        public void setOwnerId(String ownerId) {this.ownerId = ownerId;};
        public String getData() {return data;};
        public void setData(String data) {this.data = data;};
        public int getStatus() {return status;};
        public void setStatus(int status) {this.status = status;};
        public String getPublish() {return publish;};
        public void setPublish(String publish) {this.publish = publish;};
        public String getUpdated() {return updated;};
        public void setUpdated(String updated) {this.updated = updated;};

        public static TextdataEntry createFromJson(JSONObject obj) {
            TextdataEntry entry = new Textdata.TextdataEntry();
            entry.setFromJson(obj);
            return entry;
        }

        /**
         * The JSON key "id" fills entryId. optString and optInt return "" and 0 for missing keys,
         * so absent fields fall back to the same defaults as a new entry and this method does not
         * throw.
         */
        public void setFromJson(JSONObject obj) {
            setEntryId(obj.optString("id"));
            setGroupName(obj.optString("groupName"));
            setParentId(obj.optString("parentId"));
            setWriterId(obj.optString("writerId"));
            setOwnerId(obj.optString("ownerId"));
            setData(obj.optString("data"));
            setStatus(obj.optInt("status"));
            setPublish(obj.optString("publish"));
            setUpdated(obj.optString("updated"));
        }
        
        /**
         * data and status are always written, with status as a string, so 3 becomes "3". Each
         * other field is written only when it is non-null and non-empty, and entryId goes out
         * under "id". For example, a new entry with data "hi" gives {"data":"hi","status":"0"}. A
         * JSONException is printed, and the object built up to that point is returned.
         */
        public JSONObject toJsonObject() {
            JSONObject jso = new JSONObject();
       
            try {
                jso.put("data", getData());
                jso.put("status", Integer.toString(getStatus()));
                
                // The null checks are needed because every setter accepts null.
                if (getEntryId() != null && getEntryId().length() != 0) {
                    jso.put("id", getEntryId());
                }
                
                if (getGroupName() != null && getGroupName().length() != 0) {
                    jso.put("groupName", getGroupName());
                }
                
                if (getParentId() != null && getParentId().length() != 0) {
                    jso.put("parentId", getParentId());
                }
                
                if (getWriterId() != null && getWriterId().length() != 0) {
                    jso.put("writerId", getWriterId());
                }
                
                if (getOwnerId() != null && getOwnerId().length() != 0) {
                    jso.put("ownerId", getOwnerId());
                }
                
                if (getPublish() != null &&  getPublish().length() != 0) {
                    jso.put("publish", getPublish());
                }
                
                if (getUpdated() != null && getUpdated().length() != 0) {
                    jso.put("updated", getUpdated());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            
            return jso;
        }
    }
    
    /**
     * Gets OnGetEntriesComplete callback to get the resulted list of
     * TextdataEntry objects or error.
     *
     */
    public static interface OnGetEntriesComplete {
        void onSuccess(ArrayList<TextdataEntry> entry);
        void onError(Error error);
    }

    
    /**
     * <p>
     * Gets TextdataEntry objects for an application.
     * </p>
     *
     * @param groupName
     *            Filter to be applied to the entry data based on Group Name.
     * @param idList
     *            Filter to be applied to the entry data based on ID.
     * @param callback
     *            Callback functions to handle the result of the request
     */
    public static void getEntries(String groupName, ArrayList<String> idList, OnGetEntriesComplete callback) {
        // Validation runs before any request, so a bad group name reaches onError synchronously on
        // the caller's thread.
        if (!isValidGroupName(groupName)) {
            callback.onError(new Error(400, "Illegal length of groupName"));
            return;
        }
        try {
            JsonRpcClient client = ApiClientFactory.getClient(false);
            JSONObject jso = new JSONObject();
            jso.put("textdataGroupName", groupName);
            jso.put("textdataId", new JSONArray(idList));
            jso.put("appId", "@app");
            client.request("textdata.get", jso, new Textdata.GetEntriesHandler(callback));
        }
        catch (JSONException e) {
            // JSONException is reported as BAD_REQUEST, and SDKException from getClient as
            // RALNEVAN_NOT_INITIALIZED.
            callback.onError(new Error(ErrorCode.BAD_REQUEST, e));
        }
        catch (SDKException e) {
            // getClient throws SDKException when no client is available, and that case is reported
            // as RALNEVAN_NOT_INITIALIZED.
            callback.onError(new Error(ErrorCode.RALNEVAN_NOT_INITIALIZED, e));
        }
    }

    /**
     * Converts the three outcomes of a get request (parsed reply, transport failure, server error)
     * into calls on OnGetEntriesComplete.
     */
    protected static final class GetEntriesHandler extends JsonResponseHandler {
        protected OnGetEntriesComplete listener;

        GetEntriesHandler(OnGetEntriesComplete listener) {
            super(listener);
            this.listener = listener;
        }

        @Override
        public final void onSuccess(JSONObject jsonResponse) {
            ArrayList<TextdataEntry> entries = new ArrayList<TextdataEntry>();
            try {
                // The reply is either an object holding an "entry" array or a single entry object,
                // and the listener gets a list either way. For example, {"entry":[{...},{...}]}
                // yields two entries, and {"id":"5",...} yields a list of one.
                if(jsonResponse.has("entry")) {
                    JSONArray entryArray = jsonResponse.getJSONArray("entry");
                    for (int i = 0; i < entryArray.length(); i++) {
                        entries.add(TextdataEntry.createFromJson(entryArray.getJSONObject(i)));
                    }
                } else {
                    entries.add(TextdataEntry.createFromJson(jsonResponse));
                }
                listener.onSuccess(entries);
            } catch (final JSONException e) {
                listener.onError(new Error(ErrorCode.SERVER_UNEXPECTED_RESPONSE, e));
            }
        }

        @Override
        public final void onFailure(final Throwable e, String responseString) {
            Logger.e("Textdata", "getEntries request failure due to not connecting to the server: " + e.getMessage());
            listener.onError(new Error(ErrorCode.NETWORK_UNAVAILABLE, e));
        }

        @Override
        public final void onError(Error errorResponse, JSONObject errorData) {
            Logger.e("Textdata", "getEntries request failure" + errorResponse.getCode() + errorResponse.getDescription());
            listener.onError(errorResponse);
        }
    }

    
    /**
     * Gets OnCreateEntryComplete callback to get the resulted TextdataEntry object or error.
     *
     */
    public static interface OnCreateEntryComplete {
        void onSuccess(TextdataEntry entry);
        void onError(Error error);
    }
    
    
    /**
     * <p>
     * Creates a TextdataEntry.
     * </p>
     *
     * @param groupName
     *            Name of the group to which the setting belongs to.
     * @param entry
     *            A TextdataEntry object, which defines a entry data.
     * @param callback
     *            Callback functions to handle the result of the request
     */
    public static void createEntry(String groupName, TextdataEntry entry, OnCreateEntryComplete callback) {
        if (!isValidGroupName(groupName)) {
            callback.onError(new Error(400, "Illegal length of groupName"));
            return;
        }
        // entry must not be null, because isValidEntry serializes it to measure its size.
        if (!isValidEntry(entry)) {
            callback.onError(new Error(400, "Illegal length of entry data"));
            return;
        }
        try {
            JsonRpcClient client = ApiClientFactory.getClient(false);
            JSONObject jso = new JSONObject();
            jso.put("textdataGroupName", groupName);
            // The body is built again by toJsonObject, as it was during validation, and nests the
            // entry under "textdata".
            jso.put("textdata", entry.toJsonObject());
            jso.put("appId", "@app");
            client.request("textdata.create", jso, new Textdata.CreateEntryHandler(callback));
        }
        catch (JSONException e) {
            callback.onError(new Error(ErrorCode.BAD_REQUEST, e));
        }
        catch (SDKException e) {
            callback.onError(new Error(ErrorCode.RALNEVAN_NOT_INITIALIZED, e));
        }
    }

    protected static final class CreateEntryHandler extends JsonResponseHandler {
        protected OnCreateEntryComplete listener;

        CreateEntryHandler(OnCreateEntryComplete listener) {
            super(listener);
            this.listener = listener;
        }

        @Override
        public final void onSuccess(JSONObject jsonResponse) {
            // The reply is read as one entry, carrying whatever id the server assigned.
            // createFromJson uses only opt lookups, so this path cannot fail on parsing.
            listener.onSuccess(TextdataEntry.createFromJson(jsonResponse));
        }

        @Override
        public final void onFailure(final Throwable e, String responseString) {
            Logger.e("Textdata", "createEntry request failure due to not connecting to the server: " + e.getMessage());
            listener.onError(new Error(ErrorCode.NETWORK_UNAVAILABLE, e));
        }

        @Override
        public final void onError(Error errorResponse, JSONObject errorData) {
            Logger.e("Textdata", "createEntry request failure" + errorResponse.getCode() + errorResponse.getDescription());
            listener.onError(errorResponse);
        }
    }

    
    
    /**
     * Gets OnUpdateEntryComplete callback
     *
     */
    public static interface OnUpdateEntryComplete {
        void onSuccess();
        void onError(Error error);
    }

    /**
     * <p>
     * Updates a TextdataEntry.
     * </p>
     *
     * @param groupName
     *            Name of the group to which the setting belongs to.
     * @param entryId
     *            The entry ID of the setting to be updated.
     * @param entry
     *            A TextdataEntry object, which defines a entry data.
     * @param callback
     *            Callback functions to handle the result of the request.
     */
    public static void updateEntry(String groupName, String entryId, TextdataEntry entry, OnUpdateEntryComplete callback) {
        if (!isValidGroupName(groupName)) {
            callback.onError(new Error(400, "Illegal length of groupName"));
            return;
        }
        if (!isValidEntry(entry)) {
            callback.onError(new Error(400, "Illegal length of entry data"));
            return;
        }
        try {
            JsonRpcClient client = ApiClientFactory.getClient(false);
            JSONObject jso = new JSONObject();
            jso.put("textdataGroupName", groupName);
            // The target id goes out as "textdataId". If the entry's own entryId is non-empty, it
            // is also sent inside "textdata" as "id".
            jso.put("textdataId", entryId);
            jso.put("textdata", entry.toJsonObject());
            jso.put("appId", "@app");
            client.request("textdata.update", jso, new Textdata.UpdateEntryHandler(callback));
        }
        catch (JSONException e) {
            callback.onError(new Error(ErrorCode.BAD_REQUEST, e));
        }
        catch (SDKException e) {
            callback.onError(new Error(ErrorCode.RALNEVAN_NOT_INITIALIZED, e));
        }
    }

    /**
     * Both update and delete use this handler, since each only reports success or failure. Because
     * of that, delete errors are logged with "updateEntry" text.
     */
    protected static final class UpdateEntryHandler extends JsonResponseHandler {
        protected OnUpdateEntryComplete listener;

        UpdateEntryHandler(OnUpdateEntryComplete listener) {
            super(listener);
            this.listener = listener;
        }

        @Override
        public final void onSuccess(JSONObject jsonResponse) {
            // The response body is ignored. Reaching onSuccess alone means success.
            listener.onSuccess();
        }

        @Override
        public final void onFailure(final Throwable e, String responseString) {
            Logger.e("Textdata", "updateEntry request failure due to not connecting to the server: " + e.getMessage());
            listener.onError(new Error(ErrorCode.NETWORK_UNAVAILABLE, e));
        }

        @Override
        public final void onError(Error errorResponse, JSONObject errorData) {
            Logger.e("Textdata", "updateEntry request failure" + errorResponse.getCode() + errorResponse.getDescription());
            listener.onError(errorResponse);
        }
    } 

    /**
     * <p>
     * Deletes a TextdataEntry.
     * </p>
     *
     * @param groupName
     *            Name of the group to which the setting belongs to.
     * @param entryId
     *            The entry ID of the setting to be deleted.
     * @param callback
     *            Callback functions to handle the result of the request.
     */
    public static void deleteEntry(String groupName, String entryId, OnUpdateEntryComplete callback) {
        // Delete carries no entry, so only the group name is checked.
        if (!isValidGroupName(groupName)) {
            callback.onError(new Error(400, "Illegal length of groupName"));
            return;
        }
        try {
            JsonRpcClient client = ApiClientFactory.getClient(false);
            JSONObject jso = new JSONObject();
            jso.put("textdataGroupName", groupName);
            jso.put("textdataId", entryId);
            jso.put("appId", "@app");
            client.request("textdata.delete", jso, new Textdata.UpdateEntryHandler(callback));
        }
        catch (JSONException e) {
            callback.onError(new Error(ErrorCode.BAD_REQUEST, e));
        }
        catch (SDKException e) {
            callback.onError(new Error(ErrorCode.RALNEVAN_NOT_INITIALIZED, e));
        }
    }

    /**
     * null and names longer than 32 characters are rejected; an empty name passes. For example, a
     * 32-character name passes and a 33-character name fails.
     */
    private static boolean isValidGroupName(String groupName) {
        return (groupName != null && groupName.length() <= 32);
    }
    
    /**
     * The limit is measured on the whole serialized JSON, including keys, quotes and the status
     * field, not on data alone. It must be strictly below 400 when Platform.isUS() is true and
     * below 2048 otherwise. For example, a 399-character serialization passes in the US and a
     * 400-character one fails.
     */
    private static boolean isValidEntry(TextdataEntry entry) {
        int max = Platform.isUS() ? 400 : 2048;
        return (entry.toJsonObject().toString().length() < max);
    }
    
}
