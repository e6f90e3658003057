/*
 * Checks that TokenManager stores a Token under a key and that a second manager on the same
 * application loads it back. It also checks what load gives for a key never stored and for a
 * removed key.
 */
package com.ralnevan.android.utils.apptoappsso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TokenManagerTest {

    @Test
    public void storesLoadsAndRemovesTheToken() {
        TokenManager manager = new TokenManager(RuntimeEnvironment.getApplication());
        manager.store("remember_me_token", new Token("secret", "com.example.game"));

        // A fresh manager is used, so the token must have been persisted rather than only held by
        // the first instance.
        Token loaded = (Token) new TokenManager(RuntimeEnvironment.getApplication()).load("remember_me_token");
        assertEquals("secret", loaded.getToken());
        assertEquals("com.example.game", loaded.getOrigin());
        // A key never stored gives null, while a removed key (below) gives a Token whose isValid
        // is false.
        assertNull(manager.load("other_key"));

        manager.remove("remember_me_token");
        assertFalse(manager.load("remember_me_token").isValid());
    }
}
