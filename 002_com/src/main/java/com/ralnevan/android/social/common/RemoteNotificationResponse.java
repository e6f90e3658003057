package com.ralnevan.android.social.common;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wrapper class for the remote notification response
 * backend object - contains (and provides getters for) all relevant
 * fields.
 *
 */
public class RemoteNotificationResponse {

	/**
	 * Fields default to empty values so toJsonObject and toString work on an instance built with
	 * the no-arg constructor.
	 */
	private String senderId = "";
	private String publishedTimestamp = "";	// timestamp
	private RemoteNotificationPayload payload = new RemoteNotificationPayload();	//payload class contains the data needed for a remote notification.

	public RemoteNotificationResponse() {
	}

	public RemoteNotificationResponse(String id, String ts,
			RemoteNotificationPayload _payload) {
		senderId = id;
		publishedTimestamp = ts;
		payload = _payload;
	}

	public RemoteNotificationResponse(JSONObject jo) {
		fromJsonObject(jo);
	}

	public void fromJsonObject(JSONObject jo) {
		senderId = jo.optString("senderId");
		// The JSON key is "published", not the field name; toJsonObject writes the same key.
		publishedTimestamp = jo.optString("published");

		// A fresh payload replaces the old one, so nothing from a previous parse survives, and a
		// missing payload object leaves an empty one.
		payload = new RemoteNotificationPayload();
		if (jo.optJSONObject("payload") != null)
			payload.fromJsonObject(jo.optJSONObject("payload"));
	}

	public JSONObject toJsonObject() {
		JSONObject jo = new JSONObject();
		try {
			jo.put("senderId", senderId);
			jo.put("published", publishedTimestamp);
			// payload must not be null here or in toString.
			jo.put("payload", payload.toJsonObject());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jo;
	}

    /**
     * @return senderId string
     */
	public String getId() {
		return senderId;
	}

    /**
     * @return payload object
     */
	public RemoteNotificationPayload getPayload() {
		return payload;
	}

    /**
     * @return publishedTimestamp string
     */
	public String getPublishedTimestamp() {
		return publishedTimestamp;
	}


    /**
     * Set senderId
     *
     * @param _v string
     */
	public void setId(String _v) {
	    senderId = _v;
	}

    /**
     * Set payload object
     *
     * @param _v payload
     */
	public void setPayload(RemoteNotificationPayload _v) {
	    payload = _v;
	}

    /**
     * Set publishedTimestamp
     *
     * @param _v string
     */
	public void setPublishedTimestamp(String _v) {
	    publishedTimestamp = _v;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("RemoteNotificationResponse");
		sb.append(" senderId["); sb.append(senderId); sb.append("]");
		sb.append(" publishedTimestamp["); sb.append(publishedTimestamp); sb.append("]");
		sb.append(" payload["); sb.append(payload.toString()); sb.append("]");

		return sb.toString();
	}

}
