/*
 * Part of the stand-in for the game platform's web host (see PlatformServer): its sign-in pages.
 * State under the "login" key of the data: the apps (consumer key -> secret, app id), the users
 * (login id, password, nickname), the remember-me tokens, the browser sessions (cookie "sid") and
 * the OAuth tokens it issued. Requests the SDK signs are checked against the consumer secret and
 * the token secret it issued (OAuth 1.0, HMAC-SHA1). Each page ends by redirecting the SDK's web
 * view to an ngcore:/// command, or shows a form that the test, playing the browser, submits.
 */
package com.ralnevan.standin;

import com.ralnevan.standin.PlatformServer.Reply;
import com.ralnevan.standin.PlatformServer.Request;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public final class Login {

    private static final String SESSION_CALLBACK = "ngcore:///session_callback?";
    private static final int TOKEN_EXPIRES_IN = 3600;

    private final PlatformServer server;

    private Login(PlatformServer server) {
        this.server = server;
    }

    static void install(PlatformServer server) {
        Login login = new Login(server);
        server.paths.put("/_sdk_chk_and_auth", login::checkAndAuth);
        server.paths.put("/_sdk_auth", login::auth);
        server.paths.put("/_sdk_remember_me", login::rememberMe);
        server.paths.put("/_lg", login::signIn);
        server.paths.put("/_logout", login::logout);
        server.paths.put("/_sdk_chk2", login::check);
        server.paths.put("/_sdk_debug_auth", login::debugAuth);
        server.paths.put("/_sdk_nm_reg", login::nickname);
    }

    /**
     * The user whose live OAuth token signed the request (a JSON-RPC call, /_sdk_chk2), or null
     * when the token is unknown or the signature does not verify.
     */
    public static String userOf(PlatformServer server, Request request) throws Exception {
        synchronized (server.data) {
            JSONObject token = state(server).getJSONObject("oauth_tokens").optJSONObject(param(request, "oauth_token"));
            return token != null && new Login(server).signed(request) ? token.getString("user_id") : null;
        }
    }

    /** GET /_sdk_chk_and_auth: the browser's session, with the app's live token if it holds one. */
    private Reply checkAndAuth(Request request) throws Exception {
        synchronized (server.data) {
            if (!signed(request)) {
                return refused();
            }
            String sid = sessionOf(request);
            if (sid == null) {
                return Reply.redirect(SESSION_CALLBACK + "please_login=1&" + allowedHosts());
            }
            String userId = state(server).getJSONObject("sessions").getJSONObject(sid).getString("user_id");
            String token = tokenOf(sid, param(request, "oauth_consumer_key"));
            if (token == null) {
                return Reply.redirect(SESSION_CALLBACK + "login_complete=1&" + sessionParams(userId));
            }
            JSONObject credentials = new JSONObject().put("oauth_token", token).put("oauth_token_secret",
                    state(server).getJSONObject("oauth_tokens").getJSONObject(token).getString("secret"));
            return Reply.redirect(SESSION_CALLBACK + "logged_in=1&credentialsInfo="
                    + encode(new JSONObject().put("credentials", credentials).toString()) + "&" + sessionParams(userId));
        }
    }

    /**
     * GET /_sdk_auth: a new OAuth token of the app for the session (or for the user of a valid
     * remember_me_token), sent to oauth_callback with the user's remember-me token.
     */
    private Reply auth(Request request) throws Exception {
        synchronized (server.data) {
            if (!signed(request)) {
                return refused();
            }
            String cookie = null;
            String sid = sessionOf(request);
            String remembered = rememberedUser(param(request, "remember_me_token"), null);
            if (sid == null && remembered != null) {
                sid = newSession(remembered);
                cookie = sid;
            }
            if (sid == null) {
                return Reply.redirect(SESSION_CALLBACK + "please_login=1&" + allowedHosts());
            }
            String userId = state(server).getJSONObject("sessions").getJSONObject(sid).getString("user_id");
            JSONObject token = newToken(sid, param(request, "oauth_consumer_key"));
            Reply reply = Reply.redirect(param(request, "oauth_callback") + "?user_id=" + userId
                    + "&oauth_token=" + token.getString("oauth_token") + "&oauth_token_secret=" + token.getString("oauth_token_secret")
                    + "&oauth_expires_in=" + TOKEN_EXPIRES_IN
                    + "&remember_me_token=" + rememberMeToken(userId, param(request, "game_id")));
            return cookie == null ? reply : withSession(reply, cookie);
        }
    }

    /** GET /_sdk_remember_me: a valid remember_me_token signs its user in; otherwise the sign-in form. */
    private Reply rememberMe(Request request) throws Exception {
        synchronized (server.data) {
            if (!signed(request)) {
                return refused();
            }
            String userId = rememberedUser(param(request, "remember_me_token"), null);
            return userId != null ? signedIn(userId, "") : form("");
        }
    }

    /**
     * GET /_lg: the sign-in form; its submission (login_id, password, optional sdk_out) or an
     * app-to-app sign-on return (sso=end, token, provider) signs the user in.
     */
    private Reply signIn(Request request) throws Exception {
        synchronized (server.data) {
            if (request.query.containsKey("login_id")) {
                String userId = userWith(param(request, "login_id"), param(request, "password"));
                return userId != null ? signedIn(userId, param(request, "sdk_out")) : form("Unknown user or wrong password.");
            }
            if (!signed(request)) {
                return refused();
            }
            if ("end".equals(param(request, "sso"))) {
                String userId = rememberedUser(param(request, "token"), param(request, "provider"));
                return userId != null ? signedIn(userId, "") : form("The sign-on has expired. Please sign in.");
            }
            return form("");
        }
    }

    /** GET /_logout: ends the browser's session and its tokens. */
    private Reply logout(Request request) throws Exception {
        synchronized (server.data) {
            String sid = sessionOf(request);
            if (sid != null) {
                state(server).getJSONObject("sessions").remove(sid);
                JSONObject tokens = state(server).getJSONObject("oauth_tokens");
                for (Iterator<String> keys = tokens.keys(); keys.hasNext(); ) {
                    if (sid.equals(tokens.getJSONObject(keys.next()).getString("sid"))) {
                        keys.remove();
                    }
                }
            }
            Reply reply = Reply.redirect(SESSION_CALLBACK + "please_login=1");
            reply.headers.put("Set-Cookie", "sid=; Path=/; Max-Age=0");
            return reply;
        }
    }

    /** GET /_sdk_chk2 (signed with the app's token): no_reload while its session lives. */
    private Reply check(Request request) throws Exception {
        String userId = userOf(server, request);
        synchronized (server.data) {
            return Reply.redirect(SESSION_CALLBACK + (userId == null
                    ? "please_login=1&" + allowedHosts() : "no_reload=1&" + sessionParams(userId)));
        }
    }

    /** GET /_sdk_debug_auth: signs debug_login_id / debug_login_pw in and answers the app's new token. */
    private Reply debugAuth(Request request) throws Exception {
        synchronized (server.data) {
            String userId = userWith(param(request, "debug_login_id"), param(request, "debug_login_pw"));
            if (!signed(request) || userId == null) {
                return Reply.json(401, new JSONObject().put("error", "Unknown user or wrong password."));
            }
            String sid = newSession(userId);
            return withSession(Reply.json(200, newToken(sid, param(request, "oauth_consumer_key")).put("user_id", userId)), sid);
        }
    }

    /**
     * GET /_sdk_nm_reg: for the session's user, the nickname form (hint filled in); its submission
     * (nickname) registers it. Ends in dismiss_window, telling whether the user had one already.
     */
    private Reply nickname(Request request) throws Exception {
        synchronized (server.data) {
            String sid = sessionOf(request);
            if (sid == null) {
                return new Reply(401, "text/plain; charset=utf-8", "Please sign in.");
            }
            String userId = state(server).getJSONObject("sessions").getJSONObject(sid).getString("user_id");
            JSONObject user = state(server).getJSONObject("users").getJSONObject(userId);
            String nickname = param(request, "nickname").trim();
            if (!nickname.isEmpty()) {
                user.put("nickname", nickname);
                return Reply.redirect("ngcore:///dismiss_window#nickname_already_registered=false");
            }
            if (!user.getString("nickname").isEmpty()) {
                return Reply.redirect("ngcore:///dismiss_window#nickname_already_registered=true");
            }
            return new Reply(200, "text/html; charset=utf-8", "<html><body><form action=\"/_sdk_nm_reg\">"
                    + "<input name=\"nickname\" value=\"" + param(request, "hint").replace("\"", "&quot;") + "\">"
                    + "<input type=\"submit\"></form></body></html>");
        }
    }

    private Reply signedIn(String userId, String sdkOut) throws Exception {
        String sid = newSession(userId);
        String command = sdkOut.isEmpty()
                ? SESSION_CALLBACK + "login_complete=1&" + sessionParams(userId)
                : "ngcore:///login_sdk_out_callback?user_id=" + userId + "&user_id_hash=" + hash(userId) + "&sdk_out=" + encode(sdkOut);
        return withSession(Reply.redirect(command), sid);
    }

    private static Reply form(String error) {
        return new Reply(200, "text/html; charset=utf-8", "<html><body><p>" + error + "</p>"
                + "<form action=\"/_lg\"><input name=\"login_id\"><input name=\"password\" type=\"password\">"
                + "<input name=\"sdk_out\" type=\"hidden\"><input type=\"submit\"></form>"
                + "<a href=\"ngcore:///login_cancel\">Cancel</a></body></html>");
    }

    private static Reply refused() {
        return new Reply(401, "text/plain; charset=utf-8", "Bad signature.");
    }

    private static Reply withSession(Reply reply, String sid) {
        reply.headers.put("Set-Cookie", "sid=" + sid + "; Path=/");
        return reply;
    }

    private String sessionParams(String userId) throws Exception {
        boolean hasNickname = !state(server).getJSONObject("users").getJSONObject(userId).getString("nickname").isEmpty();
        String feedbacks = Push.wantsToken(server, userId)
                ? "&feedbacks=" + encode("[{\"type\":\"remote_notification_token_update\"}]") : "";
        return "user_id=" + userId + "&user_id_hash=" + hash(userId) + "&has_nickname=" + (hasNickname ? 1 : 0)
                + "&" + allowedHosts() + feedbacks;
    }

    /** The host the platform's pages are on, which the SDK may show in its web views. */
    private String allowedHosts() {
        return "allowed_hosts=" + URI.create(server.getUrl()).getHost();
    }

    private String sessionOf(Request request) throws JSONException {
        String sid = request.cookies.get("sid");
        return sid != null && state(server).getJSONObject("sessions").has(sid) ? sid : null;
    }

    private String newSession(String userId) throws JSONException {
        String sid = random();
        state(server).getJSONObject("sessions").put(sid, new JSONObject().put("user_id", userId));
        return sid;
    }

    /** A new OAuth token of the app for the session, in place of the one it had: oauth_token, oauth_token_secret. */
    private JSONObject newToken(String sid, String consumerKey) throws JSONException {
        JSONObject tokens = state(server).getJSONObject("oauth_tokens");
        String old = tokenOf(sid, consumerKey);
        if (old != null) {
            tokens.remove(old);
        }
        String token = random();
        String secret = random();
        tokens.put(token, new JSONObject().put("secret", secret).put("consumer_key", consumerKey).put("sid", sid)
                .put("user_id", state(server).getJSONObject("sessions").getJSONObject(sid).getString("user_id")));
        return new JSONObject().put("oauth_token", token).put("oauth_token_secret", secret);
    }

    private String tokenOf(String sid, String consumerKey) throws JSONException {
        JSONObject tokens = state(server).getJSONObject("oauth_tokens");
        for (Iterator<String> keys = tokens.keys(); keys.hasNext(); ) {
            String token = keys.next();
            JSONObject issued = tokens.getJSONObject(token);
            if (sid.equals(issued.getString("sid")) && consumerKey.equals(issued.getString("consumer_key"))) {
                return token;
            }
        }
        return null;
    }

    private String userWith(String loginId, String password) throws JSONException {
        JSONObject users = state(server).getJSONObject("users");
        for (Iterator<String> ids = users.keys(); ids.hasNext(); ) {
            String id = ids.next();
            JSONObject user = users.getJSONObject(id);
            if (user.getString("login_id").equals(loginId) && user.getString("password").equals(password)) {
                return id;
            }
        }
        return null;
    }

    /** The user of a remember-me token; with an app id, only a token issued to that app counts. */
    private String rememberedUser(String token, String appId) throws JSONException {
        JSONObject remembered = state(server).getJSONObject("remember_me_tokens").optJSONObject(token);
        if (remembered == null || (appId != null && !appId.equals(remembered.getString("app_id")))) {
            return null;
        }
        return remembered.getString("user_id");
    }

    /** The user's remember-me token for the app, issued on first need. */
    private String rememberMeToken(String userId, String appId) throws JSONException {
        JSONObject tokens = state(server).getJSONObject("remember_me_tokens");
        for (Iterator<String> keys = tokens.keys(); keys.hasNext(); ) {
            String token = keys.next();
            if (userId.equals(rememberedUser(token, appId))) {
                return token;
            }
        }
        String token = "rm-" + random();
        tokens.put(token, new JSONObject().put("user_id", userId).put("app_id", appId));
        return token;
    }

    /** Whether the request carries a valid signature of a known app (and of the token it names). */
    private boolean signed(Request request) throws Exception {
        JSONObject app = state(server).getJSONObject("apps").optJSONObject(param(request, "oauth_consumer_key"));
        if (app == null) {
            return false;
        }
        String tokenSecret = "";
        if (request.query.containsKey("oauth_token")) {
            JSONObject token = state(server).getJSONObject("oauth_tokens").optJSONObject(param(request, "oauth_token"));
            if (token == null || !token.getString("consumer_key").equals(param(request, "oauth_consumer_key"))) {
                return false;
            }
            tokenSecret = token.getString("secret");
        }
        TreeMap<String, String> params = new TreeMap<String, String>(request.query);
        String signature = params.remove("oauth_signature");
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            query.append(query.length() == 0 ? "" : "&").append(encode(param.getKey())).append('=').append(encode(param.getValue()));
        }
        String base = request.method + "&" + encode(server.getUrl() + request.path) + "&" + encode(query.toString());
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec((encode(app.getString("secret")) + "&" + encode(tokenSecret)).getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        return Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes(StandardCharsets.UTF_8))).equals(signature);
    }

    private static JSONObject state(PlatformServer server) throws JSONException {
        return server.data.getJSONObject("login");
    }

    private static String param(Request request, String name) {
        String value = request.query.get(name);
        return value == null ? "" : value;
    }

    /** RFC 3986 percent-encoding, as OAuth 1.0 signs with. */
    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }

    private static String hash(String userId) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest(userId.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.substring(0, 16);
    }

    private static String random() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
