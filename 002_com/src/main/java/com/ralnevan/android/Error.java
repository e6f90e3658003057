/*
 * Holds an integer code and a description, built directly, from an ErrorCode, or from an ErrorCode
 * plus an exception, and converted to and from JSON under the keys "code" and "description".
 */
package com.ralnevan.android;

import com.ralnevan.android.utils.ErrorCode;

import org.json.JSONException;
import org.json.JSONObject;

public class Error {
  private int code;
  private String description;
  
  public Error() {
  }
  
  public Error(int code, String description) {
    this.code = code;
    this.description = description;
  }
  
  public Error(ErrorCode errorCode) {
    this.code = errorCode.getCode();
    this.description = errorCode.getDescription();
  }
  
  public Error(ErrorCode errorCode, Throwable e) {
    this.code = errorCode.getCode();
    // E.g. description "Network error" and exception message "timeout" give "Network error:
    // timeout"; a null exception leaves the description unchanged.
    this.description = errorCode.getDescription() + (e != null ? ": " + e.getMessage() : ""); 
  }


  public int getCode() {
    return code;
  }

  public void setCode(int code) {
    this.code = code;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }
  
  public static Error createFromJson(JSONObject json) {
    Error err = new Error();
    err.setFromJson(json);
    return err;
  }
  
  public void setFromJson(JSONObject json) {
    // optDouble yields NaN for a missing code, which the int cast turns into 0; a missing
    // description becomes "".
    this.setCode((int) json.optDouble("code"));
    this.setDescription(json.optString("description"));
  }
  
  public JSONObject toJson() {
    JSONObject json = new JSONObject();
    try {
      json.put("code", getCode());
      json.put("description", getDescription());
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return json;
  }
  
  @Override
  public String toString() {
    // E.g. code 404 and description "Not found" give "404:Not found".
    return Integer.toString(getCode()) + ":" + getDescription(); 
  }
}
