/*
 * Exercises the JP coin bank with user 1001 signed in: an extension balance call, item lookup,
 * item purchase through its confirm dialog, confirming a server-side transaction, and balance
 * buttons. purchase builds a one-item order and hands it to DebitOperations with recorder.
 * recorder's callbacks log into events and keep the last successful transaction. Tests press
 * dialog buttons through SignIn.press, wait on asynchronous results with SignIn.await, and read
 * the server's state from sdk.server.data.
 */
package com.ralnevan.android.bank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREObject;
import com.ralnevan.air.extension.RalnevanFREExtension;
import com.ralnevan.android.Error;
import com.ralnevan.android.Platform;
import com.ralnevan.android.UnityProxy;
import com.ralnevan.android.bank.Debit.BillingItem;
import com.ralnevan.android.bank.Debit.Transaction;
import com.ralnevan.android.jp.JpBalanceManager;
import com.ralnevan.android.jp.SignIn;
import com.ralnevan.android.jp.debit.DebitOperations;
import com.ralnevan.android.jp.debit.InventoryApi;
import com.ralnevan.android.social.BalanceButton;
import com.ralnevan.android.social.common.Service;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The coin bank of a signed-in user (alice, 500 coins) against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BankTest {

    /**
     * Started and signed in by setUp; its server, activity and balance lookup are used by every
     * test.
     */
    private SignIn sdk;
    private final List<String> events = new ArrayList<String>();
    /**
     * Set only by recorder.onSuccess, so it holds the last authorized transaction.
     */
    private Transaction transaction;

    /**
     * Logs "success:<state>", "error:<code>" or "cancel", so a test can assert the outcomes in
     * order as one string.
     */
    private final Debit.OnProcessTransactionWithDialogComplete recorder = new Debit.OnProcessTransactionWithDialogComplete() {
        public void onSuccess(Transaction t) {
            transaction = t;
            events.add("success:" + t.getState());
        }

        public void onError(Error error) {
            events.add("error:" + error.getCode());
        }

        public void onCancel() {
            events.add("cancel");
        }
    };

    @Before
    public void setUp() throws Exception {
        sdk = SignIn.start();
        // signIn returns the signed-in user id, which the balance checks use.
        assertEquals("1001", sdk.signIn("alice", "alice-pass"));
    }

    @After
    public void tearDown() throws Exception {
        sdk.stop();
    }

    /**
     * The item carries only its id. The confirm dialog opens and the outcome reaches recorder only
     * after a button is pressed.
     */
    private void purchase(String itemId, int quantity) throws Exception {
        BillingItem item = new BillingItem();
        item.setItem(ItemData.createFromJson(new JSONObject().put("id", itemId)));
        item.setQuantity(quantity);
        ArrayList<BillingItem> items = new ArrayList<BillingItem>();
        items.add(item);
        DebitOperations.purchaseItem(items, "from the shop", recorder);
    }

    /**
     * Turns an unexpected error callback into a failed assertion that names the error's code and
     * description.
     */
    private static void fail(Error error) {
        throw new AssertionError("error " + error.getCode() + " " + error.getDescription());
    }

    private String serverState(String transactionId) throws Exception {
        // Reads under the data object's lock, the same lock the stopped-bank step writes under.
        synchronized (sdk.server.data) {
            return sdk.server.data.getJSONObject("transactions").getJSONObject(transactionId).getString("state");
        }
    }

    @Test
    public void airAccountGetBalanceGivesTheUsersCoins() throws Exception {
        FREContext context = new RalnevanFREExtension().createContext(null);
        final List<String> dispatched = new ArrayList<String>();
        // Records each code and level the extension dispatches back as one string.
        context.attach(sdk.activity, (ctx, code, level) -> dispatched.add(code + " " + level));
        // The two arguments name the success and error codes; success dispatches "ok" with the
        // balance as its level, here [500].
        context.getFunctions().get("Account_getBalance").call(context,
                new FREObject[] {FREObject.newObject("ok"), FREObject.newObject("err")});
        SignIn.await(() -> !dispatched.isEmpty());
        assertEquals("[ok [500]]", dispatched.toString());
    }

    @Test
    public void inventoryGetItemGivesTheItem() throws Exception {
        final ItemData[] got = new ItemData[1];
        InventoryApi.getItem("potion", new Inventory.OnGetItemComplete() {
            public void onSuccess(ItemData item) {
                got[0] = item;
            }

            public void onError(Error error) {
                fail(error);
            }
        });
        // getItem answers asynchronously, so the test waits until the callback fills the slot.
        SignIn.await(() -> got[0] != null);
        assertEquals("potion", got[0].getId());
        assertEquals("Potion", got[0].getName());
        assertEquals(120, got[0].getPrice());
        assertEquals("http://img.example/potion.png", got[0].getImageUrl());
        assertEquals("Restores 50 HP.", got[0].getDescription());
    }

    @Test
    public void purchaseItemOkBuysWithCoinsAndCancelBuysNothing() throws Exception {
        purchase("sword", 1);
        SignIn.press(DialogInterface.BUTTON_POSITIVE);
        SignIn.await(() -> !events.isEmpty());
        // On OK the transaction is authorized: one sword costs 300 coins, so 500 leaves 200.
        assertEquals("[success:authorized]", events.toString());
        BillingItem bought = transaction.getItems().get(0);
        assertEquals("sword", bought.getItem().getId());
        assertEquals(1, bought.getQuantity());
        assertEquals(200, sdk.balance("1001"));

        purchase("potion", 1);
        SignIn.press(DialogInterface.BUTTON_NEGATIVE);
        // Cancel returns at once without waiting and leaves the balance at 200. The server still
        // holds two transactions, one for each purchase call.
        assertEquals("[success:authorized, cancel]", events.toString());
        assertEquals(200, sdk.balance("1001"));
        assertEquals(2, sdk.server.data.getJSONObject("transactions").length());
    }

    @Test
    public void purchaseItemErrorPaths() throws Exception {
        // 2 swords cost 600 of 500 coins: "not enough coins", one cancel, closing adds none
        purchase("sword", 2);
        SignIn.press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("[cancel]", events.toString());
        assertEquals(1, sdk.server.data.getJSONObject("transactions").length());
        assertEquals(500, sdk.balance("1001"));

        // a stopped bank: its alert and 503
        synchronized (sdk.server.data) {
            // Marks game 12000's bank as stopped, so the next purchase fails with 503 and shows no
            // confirm dialog to press.
            sdk.server.data.getJSONObject("bankStatus").put("12000", false);
        }
        purchase("potion", 1);
        SignIn.await(() -> events.size() == 2);
        assertEquals("[cancel, error:503]", events.toString());
        AlertDialog alert = SignIn.awaitAlert();
        // The stopped-bank alert shows no negative button.
        assertFalse(alert.getButton(DialogInterface.BUTTON_NEGATIVE).isShown());
        assertEquals(500, sdk.balance("1001"));
    }

    @Test
    public void processTransactionWithDialogCancelsOrAuthorizes() throws Exception {
        DebitOperations.processTransactionWithDialog("tx-1", recorder);
        SignIn.press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("[cancel]", events.toString());
        // Cancelling the dialog leaves transaction tx-1 in the state new on the server.
        assertEquals("new", serverState("tx-1"));

        // The same id can be shown again. OK authorizes it and charges 300 coins, leaving 200.
        DebitOperations.processTransactionWithDialog("tx-1", recorder);
        SignIn.press(DialogInterface.BUTTON_POSITIVE);
        SignIn.await(() -> events.size() == 2);
        assertEquals("[cancel, success:authorized]", events.toString());
        assertEquals("authorized", serverState("tx-1"));
        assertEquals(200, sdk.balance("1001"));
    }

    @Test
    public void balanceButtonsShowTheBalanceAndFollowIt() throws Exception {
        // One button is placed by a rectangle; the other is sized first and then positioned at
        // (10, 60) by initialize.
        BalanceButton placed = Service.getBalanceButton(new Rect(10, 20, 130, 50));
        BalanceButton sized = Service.getBalanceButton(120, 30);
        sized.initialize(10, 60);
        UnityProxy.addBalanceButton(sized);
        // The buttons are checked only once the balance manager has fetched 500 and the coin
        // resource id is set.
        SignIn.await(() -> JpBalanceManager.getInstance().getBalance() == 500);
        assertTrue(Platform.getCoinResourceId() != 0);
        Bitmap shown = ((BitmapDrawable) placed.getDrawable()).getBitmap();
        // The drawable on screen holds the same pixels as the button's own image.
        assertTrue(shown.sameAs(placed.getImage()));

        purchase("sword", 1);
        SignIn.press(DialogInterface.BUTTON_POSITIVE);
        SignIn.await(() -> !events.isEmpty());
        // After the sword purchase, refreshBalance fetches 200, and idle lets the buttons redraw.
        JpBalanceManager.getInstance().refreshBalance();
        SignIn.await(() -> JpBalanceManager.getInstance().getBalance() == 200);
        SignIn.idle();
        Bitmap now = ((BitmapDrawable) placed.getDrawable()).getBitmap();
        // The placed button now shows a different bitmap, and it still matches its current image.
        assertFalse(now.sameAs(shown));
        assertTrue(now.sameAs(placed.getImage()));
        assertTrue(((BitmapDrawable) sized.getDrawable()).getBitmap().sameAs(sized.getImage()));
    }
}
