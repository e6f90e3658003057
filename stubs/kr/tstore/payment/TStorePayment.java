/*
 * Stand-in for the T store's in-app payment library, which the T store app provides on a device and
 * which cannot be had here. A payment object is a connection to the store app: open() and close()
 * it; `log` records them in order. It answers unpaid: a payment ends canceled unless a test's own
 * call setPaid(productId, true) lets that product be bought; then it answers with a receipt signed
 * as the store stand-ins sign (Base64 HMAC-SHA256 of the receipt under a key that only they and the
 * platform server stand-in hold, for the store's signature).
 */
package kr.tstore.payment;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public final class TStorePayment {

    /** The store's answers. */
    public interface Listener {
        void onPaid(String receipt, String signature);

        void onError(int code, String message);
    }

    public static final int CANCELED = 1;
    public static final int NOT_CONNECTED = 2;

    /** The stores' signing key, which the platform server stand-in holds too. */
    private static final String KEY = "stand-in store signing key 5f1c";

    public static final List<String> log = Collections.synchronizedList(new ArrayList<String>());
    private static final Set<String> paidProducts = new HashSet<String>();
    private static int orders = 0;

    private boolean open = false;

    /** A test's own call: whether payments for this product are paid. */
    public static synchronized void setPaid(String productId, boolean paid) {
        if (paid) {
            paidProducts.add(productId);
        } else {
            paidProducts.remove(productId);
        }
    }

    public void open() {
        open = true;
        log.add("open");
    }

    public void close() {
        open = false;
        log.add("close");
    }

    /** The store's payment screen, answered at once as the buyer would. */
    public void pay(String appId, String productId, String transactionId, String price, String bpIp, int bpPort,
            Listener listener) {
        if (!open) {
            listener.onError(NOT_CONNECTED, "Not connected to the T store.");
            return;
        }
        JSONObject receipt;
        synchronized (TStorePayment.class) {
            if (!paidProducts.contains(productId)) {
                listener.onError(CANCELED, "The payment was canceled.");
                return;
            }
            try {
                receipt = new JSONObject().put("orderId", "tstore." + (++orders)).put("appId", appId)
                        .put("productId", productId).put("transactionId", transactionId).put("price", price)
                        .put("bp", bpIp + ":" + bpPort).put("purchaseTime", System.currentTimeMillis());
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
