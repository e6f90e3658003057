/*
 * Part of the stand-in for the game platform's web host (see PlatformServer): the pages the SDK
 * shows in its dashboard, web dialogs and partial views. State under the "pages" key of the data:
 * the users' notifications, the documents by path, the info views (with the users they are for
 * and those who have seen them) and the messages shared. A page is for the browser session's user (cookie "sid", see
 * Login) and links the ngcore:/// command that closes it; a form's submission may end in another
 * command. The launch check (/_sdk_chk_and_auth) also tells of an info view the user has not seen.
 * The bank and the coin purchase pages read "currencyPurchase" (see Billing): its coin packs, the
 * orders the bank gave out and the KR store each game (cookie SP_SDK_GAME_ID) is sold in.
 */
package com.ralnevan.standin;

import com.ralnevan.standin.PlatformServer.PathHandler;
import com.ralnevan.standin.PlatformServer.Reply;
import com.ralnevan.standin.PlatformServer.Request;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Pages {

    private static final String CLOSE = "<p><a href=\"ngcore:///dismiss_window\">Close</a></p>";

    private final PlatformServer server;

    private Pages(PlatformServer server) {
        this.server = server;
    }

    static void install(PlatformServer server) {
        Pages pages = new Pages(server);
        server.paths.put("/_dashboard", pages::dashboard);
        server.paths.put("/_u", pages::userPage);
        server.paths.put("/_friend_picker", pages::friendPicker);
        server.paths.put("/_share_message", pages::shareMessage);
        server.paths.put("/_info", pages::info);
        server.paths.put("/_coin_iab_done", pages::coinPurchase);
        server.paths.put("/_coin_iab_err", pages::coinPurchase);
        server.paths.put("/_coin_done", pages::coinPurchase);
        for (Iterator<String> paths = server.data.optJSONObject("pages").optJSONObject("documents").keys(); paths.hasNext(); ) {
            server.paths.put(paths.next(), pages::document);
        }
        // Installed after Login: the launch check it answers is wrapped to name the info view.
        PathHandler check = server.paths.get("/_sdk_chk_and_auth");
        server.paths.put("/_sdk_chk_and_auth", request -> pages.withInfoView(check.handle(request)));
    }

    /** GET /_dashboard[?badge=1]: the user's notifications; the page reports the unread counts. */
    private Reply dashboard(Request request) throws Exception {
        synchronized (server.data) {
            String userId = userOf(request);
            if (userId == null) {
                return signInFirst();
            }
            JSONArray notifications = state().getJSONObject("notifications").optJSONArray(userId);
            StringBuilder list = new StringBuilder("<ul>");
            int unread = 0;
            int unreadOfGame = 0;
            for (int i = 0; notifications != null && i < notifications.length(); i++) {
                JSONObject notification = notifications.getJSONObject(i);
                list.append("<li>").append(esc(notification.getString("text"))).append("</li>");
                if (!notification.getBoolean("read")) {
                    unread++;
                    unreadOfGame += notification.getString("app_id").equals(request.cookies.get("SP_SDK_GAME_ID")) ? 1 : 0;
                }
            }
            String badge = "1".equals(request.query.get("badge")) ? " <span class=\"badge\">" + unread + "</span>" : "";
            return page("Home" + badge, list.append("</ul><script>location.href = 'ngcore:///notification_num_update#num="
                    + unread + "&num_game=" + unreadOfGame + "';</script>").toString());
        }
    }

    /** GET /_u?u=<key>: a user's profile (profile/<id>), the bank (bank), or the grade upgrade (upgrade_user?targetGrade=N). */
    private Reply userPage(Request request) throws Exception {
        synchronized (server.data) {
            URI key = URI.create(request.query.getOrDefault("u", ""));
            JSONObject profiles = server.data.getJSONObject("social").getJSONObject("profiles");
            if (key.getPath().startsWith("profile/")) {
                JSONObject profile = profiles.optJSONObject(key.getPath().substring("profile/".length()));
                return profile == null ? notHere(request) : page(esc(profile.getString("displayName")),
                        "<p>" + esc(profile.optString("aboutMe")) + "</p><p>Grade " + profile.getInt("grade") + "</p>");
            }
            String userId = userOf(request);
            if (userId == null) {
                return signInFirst();
            }
            if (key.getPath().equals("bank")) {
                return page("Bank", "<p>Balance: " + balance(userId) + " coins</p>" + coinPacks(request, userId));
            }
            if (key.getPath().equals("upgrade_user") && key.getQuery() != null && key.getQuery().startsWith("targetGrade=")) {
                return page("Upgrade to grade " + esc(key.getQuery().substring("targetGrade=".length())),
                        "<p>Your grade is " + profiles.getJSONObject(userId).getInt("grade") + ".</p>");
            }
            return notHere(request);
        }
    }

    /**
     * The coin packs ("products": product id -> coins, which is also its price), each a link that
     * buys it in the game's store under an order id new to "orders": iab_purchase (Google's
     * stores), or kr_tstore_purchase / kr_olleh_purchase for a game that "markets" names.
     */
    private String coinPacks(Request request, String userId) throws Exception {
        JSONObject state = server.data.getJSONObject("currencyPurchase");
        JSONObject products = state.getJSONObject("products");
        String game = URLEncoder.encode(request.cookies.getOrDefault("SP_SDK_GAME_ID", ""), StandardCharsets.UTF_8);
        JSONObject market = state.getJSONObject("markets").optJSONObject(game);
        String[] host = server.getHost().split(":");
        StringBuilder list = new StringBuilder("<ul>");
        for (Iterator<String> ids = products.keys(); ids.hasNext(); ) {
            String product = ids.next();
            int coins = products.getInt(product);
            String order = "order-" + (state.getJSONObject("orders").length() + 1);
            state.getJSONObject("orders").put(order, new JSONObject().put("user_id", userId).put("product_id", product));
            String link = "iab_purchase?order_id=" + order + "&product_id=" + product + "&type=1&unit_price=" + coins;
            if (market != null && market.getString("market").equals("tstore")) {
                link = "kr_tstore_purchase?app_id=" + game + "&product_id=" + product + "&t_id=" + order + "&price=" + coins
                        + "&bp_ip=" + host[0] + "&bp_port=" + host[1];
            } else if (market != null) {
                link = "kr_olleh_purchase?user_id=" + userId + "&app_id=" + game + "&olleh_app_id="
                        + market.getString("olleh_app_id") + "&di_id=" + product;
            }
            list.append("<li><a href=\"ngcore:///").append(esc(link)).append("\">").append(coins).append(" coins</a></li>");
        }
        return list.append("</ul>").toString();
    }

    /**
     * GET /_coin_iab_done, /_coin_iab_err?Err=1&(ErrProcessedCoin|ErrFailedCoin)=1 or
     * /_coin_done?type=1&status=N (the platform's status: 0 taken, 200 taken before): the
     * outcome of a coin purchase and the user's balance.
     */
    private Reply coinPurchase(Request request) throws Exception {
        synchronized (server.data) {
            String userId = userOf(request);
            if (userId == null) {
                return signInFirst();
            }
            String status = request.query.getOrDefault("status", request.path.equals("/_coin_iab_done") ? "0"
                    : request.query.containsKey("ErrProcessedCoin") ? "200" : "");
            String outcome = status.equals("0") ? "Your coins were added." : status.equals("200")
                    ? "This purchase was added before." : "The purchase did not go through: no coins were added.";
            return page("Coin purchase", "<p>" + outcome + "</p><p>Balance: " + balance(userId) + " coins</p>");
        }
    }

    /**
     * GET /_friend_picker?max=N: the user's friends to pick or invite; its submission (ids, comma
     * separated, at most max of the user's friends; action=invite to invite them) ends in
     * users_picked or users_invited.
     */
    private Reply friendPicker(Request request) throws Exception {
        synchronized (server.data) {
            String userId = userOf(request);
            if (userId == null) {
                return signInFirst();
            }
            JSONArray friends = server.data.getJSONObject("social").getJSONObject("friends").optJSONArray(userId);
            List<String> friendIds = strings(friends);
            String max = request.query.getOrDefault("max", "0");
            String ids = request.query.getOrDefault("ids", "");
            String error = "";
            if (!ids.isEmpty()) {
                List<String> picked = Arrays.asList(ids.split(","));
                if (picked.size() <= Integer.parseInt(max) && friendIds.containsAll(picked)) {
                    return Reply.redirect("ngcore:///" + ("invite".equals(request.query.get("action")) ? "users_invited" : "users_picked")
                            + "#ids=" + ids);
                }
                error = "<p>Pick at most " + esc(max) + " of your friends.</p>";
            }
            StringBuilder list = new StringBuilder(error).append("<ul>");
            for (String friendId : friendIds) {
                list.append("<li>").append(friendId).append(' ').append(esc(server.data.getJSONObject("social")
                        .getJSONObject("profiles").getJSONObject(friendId).getString("displayName"))).append("</li>");
            }
            return page("Friends", list.append("</ul><form action=\"/_friend_picker\"><input type=\"hidden\" name=\"max\" value=\"")
                    .append(esc(max)).append("\"><input name=\"ids\"><button name=\"action\" value=\"pick\">Pick</button>")
                    .append("<button name=\"action\" value=\"invite\">Invite</button></form>").toString());
        }
    }

    /**
     * GET /_share_message?message&title&pictureUrl: the message to share; its submission (post=1)
     * shares it as the user's and closes the view.
     */
    private Reply shareMessage(Request request) throws Exception {
        synchronized (server.data) {
            String userId = userOf(request);
            if (userId == null) {
                return signInFirst();
            }
            String message = request.query.getOrDefault("message", "");
            String title = request.query.getOrDefault("title", "");
            String picture = request.query.getOrDefault("pictureUrl", "");
            if ("1".equals(request.query.get("post"))) {
                state().getJSONArray("shares").put(new JSONObject().put("user_id", userId).put("message", message)
                        .put("title", title).put("pictureUrl", picture));
                return Reply.redirect("ngcore:///dismiss_window");
            }
            return page(esc(title), "<p>" + esc(message) + "</p><img src=\"" + esc(picture) + "\">"
                    + "<form action=\"/_share_message\"><input type=\"hidden\" name=\"post\" value=\"1\">"
                    + "<input type=\"hidden\" name=\"message\" value=\"" + esc(message) + "\">"
                    + "<input type=\"hidden\" name=\"title\" value=\"" + esc(title) + "\">"
                    + "<input type=\"hidden\" name=\"pictureUrl\" value=\"" + esc(picture) + "\">"
                    + "<button>Share</button></form>");
        }
    }

    /** GET /_info?id=X: an info view, now seen by the user. */
    private Reply info(Request request) throws Exception {
        synchronized (server.data) {
            String userId = userOf(request);
            JSONObject info = infoView(request.query.get("id"));
            if (userId == null || info == null) {
                return userId == null ? signInFirst() : notHere(request);
            }
            info.getJSONArray("seen_by").put(userId);
            return page(esc(info.getString("title")), "<p>" + esc(info.getString("body")) + "</p>");
        }
    }

    /** GET of a document's path: the document. */
    private Reply document(Request request) throws Exception {
        synchronized (server.data) {
            JSONObject document = state().getJSONObject("documents").getJSONObject(request.path);
            return page(esc(document.getString("title")), "<p>" + esc(document.getString("body")) + "</p>");
        }
    }

    /** A session answer of the launch check names the first info view for its user that the user has not seen. */
    private Reply withInfoView(Reply reply) throws Exception {
        String location = reply.headers.get("Location");
        if (location == null || !location.startsWith("ngcore:///session_callback?")) {
            return reply;
        }
        synchronized (server.data) {
            String userId = null;
            for (String param : location.substring(location.indexOf('?') + 1).split("&")) {
                userId = param.startsWith("user_id=") ? param.substring("user_id=".length()) : userId;
            }
            JSONArray infoViews = state().getJSONArray("info_views");
            for (int i = 0; userId != null && i < infoViews.length(); i++) {
                JSONObject info = infoViews.getJSONObject(i);
                if (strings(info.getJSONArray("to")).contains(userId) && !strings(info.getJSONArray("seen_by")).contains(userId)) {
                    String infoView = new JSONObject().put("enabled", 1).put("url", "/_info?id=" + info.getString("id")).toString();
                    reply.headers.put("Location", location + "&info_view=" + URLEncoder.encode(infoView, StandardCharsets.UTF_8));
                    break;
                }
            }
            return reply;
        }
    }

    private JSONObject infoView(String id) throws JSONException {
        JSONArray infoViews = state().getJSONArray("info_views");
        for (int i = 0; i < infoViews.length(); i++) {
            if (infoViews.getJSONObject(i).getString("id").equals(id)) {
                return infoViews.getJSONObject(i);
            }
        }
        return null;
    }

    private int balance(String userId) throws JSONException {
        JSONObject account = server.data.getJSONObject("balances").optJSONObject(userId);
        return account == null ? 0 : account.getInt("balance");
    }

    /** The user of the browser's session, or null. */
    private String userOf(Request request) throws JSONException {
        JSONObject session = server.data.getJSONObject("login").getJSONObject("sessions").optJSONObject(request.cookies.get("sid"));
        return session == null ? null : session.getString("user_id");
    }

    private static List<String> strings(JSONArray array) throws JSONException {
        List<String> strings = new ArrayList<String>();
        for (int i = 0; array != null && i < array.length(); i++) {
            strings.add(array.getString(i));
        }
        return strings;
    }

    private JSONObject state() throws JSONException {
        return server.data.getJSONObject("pages");
    }

    private static Reply page(String title, String body) {
        return new Reply(200, "text/html; charset=utf-8", "<html><head><title>" + title + "</title></head><body><h1>"
                + title + "</h1>" + body + CLOSE + "</body></html>");
    }

    private static Reply signInFirst() {
        return new Reply(401, "text/html; charset=utf-8", "<html><body><p>Please sign in.</p>" + CLOSE + "</body></html>");
    }

    private static Reply notHere(Request request) {
        return new Reply(404, "text/html; charset=utf-8", "<html><body><p>No such page: " + esc(request.uri.toString())
                + "</p>" + CLOSE + "</body></html>");
    }

    private static String esc(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
