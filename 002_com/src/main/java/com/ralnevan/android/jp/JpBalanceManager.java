/*
 * Process-wide holder of the last fetched coin balance and of the balance buttons to refresh. init
 * creates the instance, which getInstance then hands out. refreshBalance asks BalanceFactory, with
 * this manager as owner, then stores the new balance and calls update on a copy of the buttons,
 * outside the lock.
 */
package com.ralnevan.android.jp;

import com.ralnevan.android.Error;
import com.ralnevan.android.social.BalanceButton;
import com.ralnevan.android.utils.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Keeps the balance buttons showing the user's coin balance: refreshBalance fetches it and
 * updates every button that is still in use.
 */
public final class JpBalanceManager {
    private static final String TAG = "JpBalanceManager";
    private static JpBalanceManager instance;

    /**
     * Weak keys let a button be collected without any remove call; the set has no unregister.
     */
    private final Set<BalanceButton> buttons = Collections.newSetFromMap(new WeakHashMap<BalanceButton, Boolean>());
    private int balance;

    public static void init() {
        // Calling init again replaces the instance, dropping its buttons and its balance.
        instance = new JpBalanceManager();
    }

    /**
     * @throws IllegalStateException before init
     */
    public static JpBalanceManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException("JpBalanceManager is not initialized yet.");
        }
        return instance;
    }

    /** The balance of the last successful fetch (0 before one). */
    public synchronized int getBalance() {
        return balance;
    }

    /** Registers the button and fetches the balance for it. */
    public void addBalanceButton(BalanceButton button) {
        synchronized (this) {
            buttons.add(button);
        }
        // Each added button starts its own fetch, so adding three buttons sends three requests.
        refreshBalance();
    }

    public void refreshBalance() {
        BalanceFactory.create(this).getBalance(new BalanceFactory.OnGetBalanceComplete() {
            @Override
            public void onSuccess(BalanceFactory.Balance result) {
                ArrayList<BalanceButton> current;
                synchronized (JpBalanceManager.this) {
                    balance = result.balance;
                    // The copy is made under the lock because the weak set may change while it is
                    // iterated; update then runs on the copy.
                    current = new ArrayList<BalanceButton>(buttons);
                }
                for (BalanceButton button : current) {
                    button.update();
                }
            }

            @Override
            public void onError(Error error) {
                // On failure the old balance and the buttons stay as they were.
                Logger.warn(TAG, "could not refresh the balance: " + error);
            }
        });
    }
}
