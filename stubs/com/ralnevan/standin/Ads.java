/*
 * The ad part of the stand-in platform server (the platform's ad service, which cannot be had
 * here). Seed data key "ads": "frames" (frame id -> its offers, each {title, url}), "customEvents"
 * (the event keys the service knows), "shown" and "events" (what it has served and been sent).
 */
package com.ralnevan.standin;

import com.ralnevan.standin.PlatformServer.Reply;
import com.ralnevan.standin.PlatformServer.Request;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Ads {

    private Ads() {
    }

    static void install(PlatformServer server) {
        server.paths.put("/_xpromo_show_popup", request -> page(server, request, "popup"));
        server.paths.put("/_xpromo_show_offerwall", request -> page(server, request, "offerwall"));
        server.paths.put("/_xpromo_custom_event", request -> customEvent(server, request));
    }

    /**
     * GET /_xpromo_show_popup|_xpromo_show_offerwall?frame_id=&[tracking_id=]: the frame's page.
     * The popup shows one offer, the next in turn for that frame; the offerwall lists them all.
     * Each offer links out of the app (ngcore:///out), each page has a close link. A frame without
     * offers is answered 404. What is served is recorded in "shown".
     */
    private static Reply page(PlatformServer server, Request request, String kind) throws JSONException {
        String frameId = request.query.get("frame_id");
        synchronized (server.data) {
            JSONObject ads = server.data.getJSONObject("ads");
            JSONArray offers = ads.getJSONObject("frames").optJSONArray(String.valueOf(frameId));
            if (offers == null || offers.length() == 0) {
                return new Reply(404, "text/html; charset=utf-8", "<html><body>No ads for frame " + frameId + "</body></html>");
            }
            JSONArray shown = ads.getJSONArray("shown");
            int from = 0;
            int to = offers.length();
            if (kind.equals("popup")) {
                for (int i = 0; i < shown.length(); i++) {
                    JSONObject entry = shown.getJSONObject(i);
                    if (entry.getString("kind").equals(kind) && entry.getString("frame_id").equals(frameId)) {
                        from++;
                    }
                }
                from %= offers.length();
                to = from + 1;
            }
            shown.put(new JSONObject().put("kind", kind).put("frame_id", frameId)
                    .put("tracking_id", request.query.get("tracking_id"))
                    .put("game", request.cookies.get("SP_SDK_GAME_ID")));
            StringBuilder html = new StringBuilder("<html><body>");
            for (int i = from; i < to; i++) {
                JSONObject offer = offers.getJSONObject(i);
                html.append("<p><a href=\"ngcore:///out?url=")
                        .append(URLEncoder.encode(offer.getString("url"), StandardCharsets.UTF_8))
                        .append("\">").append(offer.getString("title")).append("</a></p>");
            }
            html.append("<p><a href=\"ngcore:///dismiss_window\">Close</a></p></body></html>");
            return new Reply(200, "text/html; charset=utf-8", html.toString());
        }
    }

    /**
     * GET /_xpromo_custom_event?event_key=: records a known event with the game and device of the
     * cookies sent; an unknown key is answered 404.
     */
    private static Reply customEvent(PlatformServer server, Request request) throws JSONException {
        String key = request.query.get("event_key");
        synchronized (server.data) {
            JSONObject ads = server.data.getJSONObject("ads");
            JSONArray known = ads.getJSONArray("customEvents");
            for (int i = 0; i < known.length(); i++) {
                if (known.getString(i).equals(key)) {
                    JSONArray events = ads.getJSONArray("events");
                    events.put(new JSONObject().put("event_key", key)
                            .put("game", request.cookies.get("SP_SDK_GAME_ID"))
                            .put("device", request.cookies.get("SP_SDK_DEVICE_ID")));
                    return Reply.json(200, new JSONObject().put("events", events.length()));
                }
            }
            return Reply.json(404, new JSONObject().put("error", "unknown event: " + key));
        }
    }
}
