/*
 * Stand-in for the Olleh market's in-app payment library, which the Olleh market app provides on a
 * device and which cannot be had here. It answers unpaid: a purchase ends canceled unless a test's
 * own call setPaid(digitalItemId, true) lets that item be bought; then it answers with a receipt
 * signed as the store stand-ins sign (Base64 HMAC-SHA256 of the receipt under a key that only they
 * and the platform server stand-in hold, for the store's signature).
 */
package kr.olleh.payment;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashSet;
import java.util.Set;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public final class OllehPayment {

    /** The store's answers. */
    public interface Listener {
        void onPaid(String receipt, String signature);

        void onError(int code, String message);
    }

    public static final int CANCELED = 1;

    /** The stores' signing key, which the platform server stand-in holds too. */
    private static final String KEY = "stand-in store signing key 5f1c";

    private static final Set<String> paidItems = new HashSet<String>();
    private static int orders = 0;

    /** A test's own call: whether purchases of this digital item are paid. */
    public static synchronized void setPaid(String digitalItemId, boolean paid) {
        if (paid) {
            paidItems.add(digitalItemId);
        } else {
            paidItems.remove(digitalItemId);
        }
    }

    /** The market's purchase screen, answered at once as the buyer would. */
    public void purchase(String ollehAppId, String digitalItemId, Listener listener) {
        JSONObject receipt;
        synchronized (OllehPayment.class) {
            if (!paidItems.contains(digitalItemId)) {
                listener.onError(CANCELED, "The purchase was canceled.");
                return;
            }
            try {
                receipt = new JSONObject().put("orderId", "olleh." + (++orders)).put("appId", ollehAppId)
                        .put("productId", digitalItemId).put("purchaseTime", System.currentTimeMillis());
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        listener.onPaid(receipt.toString(), sign(receipt.toString()));
    }

    private static String sign(String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(KEY.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return Base64.getEncoder().encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
