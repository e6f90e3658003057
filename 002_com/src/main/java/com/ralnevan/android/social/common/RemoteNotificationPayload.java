package com.ralnevan.android.social.common;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wrapper class – contains the data needed for a remote notification.
 */
public class RemoteNotificationPayload {

	/**
	 * Every field starts as an empty string, not null, because toJsonObject calls length() on all
	 * but message.
	 */
	private String message = "";
	private String collapseKey = "";
	private String style = "";

	// name of the sound file to play
	private String sound = "";

	private String iconUrl = "";
	/**
	 * While this Hashtable is in place, a null key or value throws NullPointerException.
	 */
	private Map<String, String> extras = new Hashtable<String, String>();

	/**
	 * Construct a blank payload
	 */
	public RemoteNotificationPayload() {
	}

    /**
     * Construct a remote notification payload with just a single string
     * @param messageText the message text
     */
	public RemoteNotificationPayload(String messageText) {
		this.message = messageText;
	}

	/**
	 * Constructs a RemoteNotificationPayload object using a JSON object.
	 *
	 * @param jo the JSON object to use as a source
	 */
	public RemoteNotificationPayload(JSONObject jo) {
		fromJsonObject(jo);
	}


	/**
	 * Populates this object's data using a JSON object.
	 *
	 * @param jo the JSON object to use as a source
	 */
	public void fromJsonObject(JSONObject jo) {
		// optString yields an empty string for a missing key, so absent fields read as empty
		// rather than null.
		message = jo.optString("message");
		collapseKey = jo.optString("collapseKey");
		style = jo.optString("style");
		sound = jo.optString("sound");
		iconUrl = jo.optString("iconUrl");

		// Extras are added to the existing map, not replacing it, so keys from earlier data
		// remain. If a value fails to read, the loop stops and keys copied before it stay.
		try {
			JSONObject extrasObj = jo.optJSONObject("extras");
			if (extrasObj != null) {
				Iterator<String> iter = extrasObj.keys();
				while (iter.hasNext()) {
					String key = iter.next();
					String value = extrasObj.getString(key);
					extras.put(key, value);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Creates a JSONObject containing all of the data in this object
	 *
	 * @return JSONObject with all data from this payload
	 */
	public JSONObject toJsonObject() {
		JSONObject jo = new JSONObject();
		try {
			jo.put("message", message);
			// message is always written, even when empty; the other keys appear only when
			// non-empty.
			if (collapseKey.length() > 0)
				jo.put("collapseKey", collapseKey);
			if (iconUrl.length() > 0)
				jo.put("iconUrl", iconUrl);
			// The "normal" default is written only to the JSON; the style field itself stays
			// empty.
			if (style.length() > 0)
				jo.put("style", style);
			else if ((style.length() == 0) && (iconUrl.length() > 0)) {
				// default the style when an icon is set and no style was given
				jo.put("style", "normal");
			}
			if (sound.length() > 0) {
				jo.put("sound", sound);
			}

			// An empty extras map omits the key, which fromJsonObject reads back as no extras.
			if (extras.size() > 0) {
				JSONObject extrasObj = new JSONObject();
				for (String key : extras.keySet())
					extrasObj.put(key, extras.get(key));
				jo.put("extras", extrasObj);
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jo;
	}

    /**
     * @return message text
     */
	public String getMessage() {
		return message;
	}

    /**
     * @return collapseKey unique notification ID
     */
	public String getCollapseKey() {
		return collapseKey;
	}

    /**
     * @return style string
     */
	public String getStyle() {
		return style;
	}

    /**
     * @return sound filename string
     */
	public String getSound() {
		return sound;
	}

    /**
     * Set the sound filename.
     *
     * @param _sound filename (with extension)
     */
	public void setSound(String _sound) {
		sound = _sound;
	}

    /**
     * @return iconUrl string
     */
	public String getIconUrl() {
		return iconUrl;
	}

    /**
     * Returns map of any additional data
     *
     * @return Map of additional data
     */
	public Map<String, String> getExtras() {
		// Returns the live map, so changes made by the caller alter this payload.
		return extras;
	}

    /**
     * Set message
     *
     * @param _v string
     */
	public void setMessage(String _v) {
	    message = _v;
	}

    /**
     * Set collapseKey
     *
     * @param _v string
     */
	public void setCollapseKey(String _v) {
	    collapseKey = _v;
	}

    /**
     * Set style
     *
     * @param _v string
     */
	public void setStyle(String _v) {
		style = _v;
	}

    /**
     * Set iconUrl
     *
     * @param _v string
     */
	public void setIconUrl(String _v) {
	    iconUrl = _v;
	}

    /**
     * Set payload extras map
     *
     * @param _v map
     */
	public void setExtras(Map<String, String> _v) {
	    // Stores the given map itself, so later changes to it show up here. It must not be null,
	    // since toJsonObject and toString call methods on it.
	    extras = _v;
	}

	@Override
	public String toString() {
		// Builds {k1:v1,k2:v2} with no trailing comma; entry order follows the map's iteration
		// order.
		StringBuffer extrasAll = new StringBuffer();
		extrasAll.append("{");
		for (Iterator<String> iter = extras.keySet().iterator(); iter.hasNext();) {
			String key = iter.next();
			String value = extras.get(key);
			extrasAll.append(key+":"+value);
			if (iter.hasNext())
				extrasAll.append(",");
		}
		extrasAll.append("}");

		StringBuilder sb = new StringBuilder();
		sb.append("RemoteNotificationPayload");
		sb.append(" message["); sb.append(message); sb.append("]");
		sb.append(" collapseKey["); sb.append(collapseKey); sb.append("]");
		sb.append(" style["); sb.append(style); sb.append("]");
		sb.append(" iconUrl["); sb.append(iconUrl); sb.append("]");
		sb.append(" extras["); sb.append(extrasAll.toString()); sb.append("]");
		sb.append(" sound["); sb.append(sound); sb.append("]");

		return sb.toString();
	}
}
