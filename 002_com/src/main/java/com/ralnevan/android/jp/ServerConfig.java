/*
 * Holds the JP host names and base URLs the SDK talks to, chosen by server mode and then
 * optionally overridden field by field from a JSON object. setServerMode stores the mode and then
 * runs applyServerMode, which overwrites every URL field in one switch; the getters only return
 * the current field values. loadConfigFromJson edits single fields on top of whatever the mode
 * set. So the mode should be set first: a later setServerMode replaces all JSON overrides with the
 * mode's values again.
 */
package com.ralnevan.android.jp;

import com.ralnevan.android.ApiConfig;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.utils.Logger;

import org.json.JSONObject;

/**
 * Provides methods to determine the current JP server configuration
 */
public class ServerConfig extends ApiConfig {
  /**
   * The field initialisers leave every URL field null even though the mode reads SANDBOX; the
   * fields are filled only by applyServerMode or loadConfigFromJson.
   */
  protected Ralnevan.ServerMode serverMode = Ralnevan.ServerMode.SANDBOX;
  protected String webDomain = null;
  protected String webBaseUrl = null;
  protected String webSslUrl = null;
  protected String iapApiUrl = null;
  protected String pfApiDomain = null;
  protected String analyticsUrl = null;

  /**
   * Sets the URL fields only and leaves this.serverMode unchanged, so calling it directly changes
   * the hosts without changing what getServerMode reports.
   */
  protected void applyServerMode(Ralnevan.ServerMode serverMode)  {
    // Only PRODUCTION and SANDBOX have an analytics URL.
    analyticsUrl = null;
    switch (serverMode) {
      case PRODUCTION:
        webDomain = "sp.portal.example";
        webBaseUrl = "http://sp.portal.example";
        webSslUrl = "https://ssl.sp.portal.example";
        iapApiUrl = "https://iap.portal.example";
        pfApiDomain = "sp.platform-api.example";
        analyticsUrl = "https://ngpipes.analytics.portal.example";
        break;
      case SANDBOX:
        webDomain = "sb-sp.portal.example";
        webBaseUrl = "http://sb-sp.portal.example";
        webSslUrl = "http://sb-sp.portal.example";
        iapApiUrl = "http://sb.portal.example";
        pfApiDomain = "sb.sp.platform-api.example";
        analyticsUrl = "https://ngpipes.sb.analytics.portal.example";
        break;
      case RESERVED0:
        webDomain = "dev-sp.test.portal.example";
        webBaseUrl = "http://dev-sp.test.portal.example";
        webSslUrl = "https://dev-sp.test.portal.example";
        iapApiUrl = "https://currency.test.portal.example";
        pfApiDomain = "mstg.sp.platform-api.example";
        break;
      case RESERVED1:
        webDomain = "sp.test-pf.vendor.example";
        webBaseUrl = "http://sp.test-pf.vendor.example";
        webSslUrl = "http://ssl.sp.test-pf.vendor.example";
        iapApiUrl = "https://currency.test.portal.example";
        pfApiDomain = "mstg.sp.platform-api.example";
        break;
      case RESERVED2:
        webDomain = "sp.stg.portal.example";
        webBaseUrl = "http://sp.stg.portal.example";
        webSslUrl = "http://ssl.sp.stg.portal.example";
        iapApiUrl = "https://iap.portal.example";
        pfApiDomain = "sp.platform-api.example";
        break;
      case RESERVED3:
        webDomain = "sp.portal.example";
        webBaseUrl = "http://sp.portal.example";
        webSslUrl = "http://ssl.sp.portal.example";
        iapApiUrl = "https://iap.portal.example";
        pfApiDomain = "sp.platform-api.example";
        break;
      case RESERVED4:
        webDomain = "sp.sbdev.vendor.example";
        webBaseUrl = "http://sp.sbdev.vendor.example";
        webSslUrl = "http://sp.sbdev.vendor.example";
        iapApiUrl = "http://sbdev.vendor.example";
        pfApiDomain = "sbdev.sp.platform-api.example";
        break;
      default:
        // Any mode without a case ends here. The earlier fields keep their previous values, but
        // analyticsUrl has already been cleared above. The message names the region, which is
        // always JP for this class.
        throw new RuntimeException(serverMode.name() + " in " + getRegion().name() + " is not implemented yet.");
    }
  }

  public final void setServerMode(Ralnevan.ServerMode serverMode) {
    this.serverMode = serverMode;
    // The mode is stored before the switch runs, so if applyServerMode throws, getServerMode
    // reports the new mode while the URLs still belong to the old one.
    this.applyServerMode(serverMode);
  }

  @Override
  public final Ralnevan.ServerMode getServerMode() {
    return serverMode;
  }

  @Override
  public final String getWebDomain() {
    return webDomain;
  }

  @Override
  public final String getWebBaseUrl() {
    return webBaseUrl;
  }

  @Override
  public final String getWebSslUrl() {
    return webSslUrl;
  }

  @Override
  public final String getIapApiUrl() {
    return iapApiUrl;
  }

  @Override
  public final String getPfApiDomain() {
    return pfApiDomain;
  }

  @Override
  public final String getAnalyticsUrl(){
    return analyticsUrl;
  }

  @Override
  public Ralnevan.Region getRegion() {
    // Fixed to JP. Besides being returned, it is used in the unsupported-mode exception message.
    return Ralnevan.Region.JP;
  }

  @Override
  public final void loadConfigFromJson(JSONObject json) {
    // Becomes true once any of the four keys is found, and drives the no-effect warning at the
    // end.
    boolean loaded = false;
    String newWebDomain = json.optString("spWebDomain", null);
    String newWebSslUrl = json.optString("spWebSSLUrl", null);
    String newPfApiDomain = json.optString("pfApiDomain", null);
    // The "iapApiUrlV" key takes priority; "iapApiUrl" is read only when "iapApiUrlV" is absent.
    String newIapApiUrl = json.optString("iapApiUrlV", null);
    // FALLBACK
    if (newIapApiUrl == null) {
      newIapApiUrl = json.optString("iapApiUrl", null);
    }

    if (newWebDomain != null) {
      Logger.info("JPServerConfig", "Replacing spWebDomain:" + this.webDomain);
      Logger.info("JPServerConfig", "Replacing spWebBaseUrl:" + this.webBaseUrl);
      this.webDomain = newWebDomain;
      this.webBaseUrl = "http://" + newWebDomain;
      Logger.info("JPServerConfig", "New spWebDomain:" + this.webDomain);
      Logger.info("JPServerConfig", "New spWebBaseUrl:" + this.webBaseUrl);
      loaded = true;
    }

    if (newWebSslUrl != null) {
      Logger.info("JPServerConfig", "Replacing spWebSSLUrl:" + this.webSslUrl);
      this.webSslUrl = newWebSslUrl;
      Logger.info("JPServerConfig", "New spWebSSLUrl:" + this.webSslUrl);
      loaded = true;
    }

    if (newPfApiDomain != null) {
      Logger.info("JPServerConfig", "Replacing pfApiDomain:" + this.pfApiDomain);
      this.pfApiDomain = newPfApiDomain;
      Logger.info("JPServerConfig", "New pfApiDomain:" + this.pfApiDomain);
      loaded = true;
    }

    if (newIapApiUrl != null) {
      Logger.info("JPServerConfig", "Replacing iapApiUrl:" + this.iapApiUrl);
      this.iapApiUrl = newIapApiUrl;
      Logger.info("JPServerConfig", "New iapApiUrl:" + this.iapApiUrl);
      loaded = true;
    }

    // Reached when none of the four keys is present; every field is then left as it was.
    // analyticsUrl can never be changed from JSON.
    if (!loaded){
      Logger.warn("JPServerConfig", "Ralnevan::JPHostConfig::loadConfigFromJson(" +
        json.toString() + ") has no effect.");
    }
  }
}
