/*
 * Supplies the KR region's server endpoints. applyServerMode fills the inherited domain and URL
 * fields for the chosen server mode, building each URL from webDomain with an http or https scheme
 * and, for some modes, an "ssl." host prefix. A mode without a case throws.
 */
package com.ralnevan.android.kr;

import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.jp.ServerConfig;

public final class KRServerUrls extends ServerConfig {

  @Override
  public final Ralnevan.Region getRegion() {
    // Always returns KR, whatever server mode is applied.
    return Ralnevan.Region.KR;
  }

  @Override
  protected final void applyServerMode(Ralnevan.ServerMode mode) {
    // Each case overwrites the domain and URL fields. Only PRODUCTION and SANDBOX have an
    // analyticsUrl.
    analyticsUrl = null;
    switch (mode) {
      case PRODUCTION: {
        webDomain = "games.example";
        webBaseUrl = "http://" + webDomain;
        webSslUrl = "https://ssl." + webDomain;
        iapApiUrl = "https://ssl." + webDomain;
        pfApiDomain = "sp.gateway.example";
        analyticsUrl = "https://collector.metrics.example";
        break;
      }
      case SANDBOX: {
        webDomain = "sb.games.example";
        webBaseUrl = "http://" + webDomain;
        // In the SANDBOX case every URL uses plain http and the bare domain, with no "ssl." host.
        webSslUrl = "http://" + webDomain;
        iapApiUrl = "http://" + webDomain;
        pfApiDomain = "sp.sb.gateway.example";
        analyticsUrl = "https://collector.sb.metrics.example";
        break;
      }
      case RESERVED0: { // staging
        webDomain = "st.dev.games.example";
        webBaseUrl = "http://" + webDomain;
        webSslUrl = "http://ssl." + webDomain;
        iapApiUrl = "http://" + webDomain;
        pfApiDomain = "sp.st.dev.gateway.example";
        break;
      }
      case RESERVED1: { // test
        webDomain = "test.games.example";
        webBaseUrl = "http://" + webDomain;
        webSslUrl = "http://ssl." + webDomain;
        iapApiUrl = "http://ssl." + webDomain;
        pfApiDomain = "sp.test.gateway.example";
        break;
      }
      case RESERVED2: { // production staging
        webDomain = "stg.games.example";
        webBaseUrl = "http://" + webDomain;
        webSslUrl = "https://ssl." + webDomain;
        iapApiUrl = "https://ssl." + webDomain;
        pfApiDomain = "sp.stg.gateway.example";
        break;
      }
      // Uses the same domains as PRODUCTION, but webSslUrl uses http while iapApiUrl keeps https.
      case RESERVED3: {
        webDomain = "games.example";
        webBaseUrl = "http://" + webDomain;
        webSslUrl = "http://ssl." + webDomain;
        iapApiUrl = "https://ssl." + webDomain;
        pfApiDomain = "sp.gateway.example";
        break;
      }
      case RESERVED4: { // sandbox staging
        webDomain = "sb.stg.games.example";
        webBaseUrl = "http://" + webDomain;
        webSslUrl = "http://" + webDomain;
        iapApiUrl = "http://" + webDomain;
        pfApiDomain = "sp.sb.stg.gateway.example";
        break;
      }
      case RESERVED5: { // sandbox test
        webDomain = "sb.test.games.example";
        webBaseUrl = "http://" + webDomain;
        webSslUrl = "http://" + webDomain;
        iapApiUrl = "http://" + webDomain;
        pfApiDomain = "sp.sb.test.gateway.example";
        break;
      }
      case RESERVED6: { // sandbox dev
        webDomain = "sb.dev.games.example";
        webBaseUrl = "http://" + webDomain;
        webSslUrl = "http://" + webDomain;
        iapApiUrl = "http://" + webDomain;
        pfApiDomain = "sp.sb.dev.gateway.example";
        break;
      }
      // Any other mode throws a RuntimeException naming the mode and the region. Apart from
      // analyticsUrl, which was already cleared, the fields keep their earlier values.
      default: {
        throw new RuntimeException(mode.name() + " in " + Ralnevan.Region.KR.name()
            + " is not implemented yet.");
      }
    }
  }
}
