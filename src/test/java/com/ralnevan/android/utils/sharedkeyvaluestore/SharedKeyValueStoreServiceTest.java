/*
 * Tests the key-value service through its Stub interface, with a shadowed package manager that
 * counts two uids as signed alike only when they are equal, so the calling uid decides whether a
 * caller is accepted. Each test builds a fresh service with bind(). One test routes every call
 * through an extra Binder so that the calls travel as Parcels. Another changes the calling uid and
 * expects that caller's write to be dropped and its reads to find nothing.
 */
package com.ralnevan.android.utils.sharedkeyvaluestore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.ApplicationPackageManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

import com.ralnevan.android.utils.apptoappsso.Token;
import com.ralnevan.android.utils.apptoappsso.TokenManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;
import org.robolectric.shadows.ShadowBinder;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SharedKeyValueStoreServiceTest.ShadowSigningPackageManager.class)
public class SharedKeyValueStoreServiceTest {

    /** Apps are signed alike only when they run under the same uid. */
    @Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
    public static class ShadowSigningPackageManager extends ShadowApplicationPackageManager {
        @Implementation
        protected int checkSignatures(int uid1, int uid2) {
            // For example, equal uids give SIGNATURE_MATCH, while 4321 against any other uid gives
            // SIGNATURE_NO_MATCH.
            return uid1 == uid2 ? PackageManager.SIGNATURE_MATCH : PackageManager.SIGNATURE_NO_MATCH;
        }
    }

    private SharedKeyValueStore bind() {
        // create() runs the service's onCreate before onBind is called. asInterface returns the
        // local object for an in-process binder, so these calls skip Parcels.
        SharedKeyValueStoreService service = Robolectric.buildService(SharedKeyValueStoreService.class).create().get();
        return SharedKeyValueStore.Stub.asInterface(service.onBind(new Intent()));
    }

    @Test
    public void answersACallerWithTheAppsSignature() throws Exception {
        SharedKeyValueStore store = bind();
        assertFalse(store.has("remember_me_token"));
        store.set("remember_me_token", new Token("secret", "com.example.game"));
        assertTrue(store.has("remember_me_token"));
        // Setting null on an existing key leaves the stored token in place, as the following get
        // shows.
        store.set("remember_me_token", null);
        assertEquals("secret", ((Token) store.get("remember_me_token")).getToken());
    }

    /** Another app's calls: each one marshalled into a Parcel and read back by the service's binder. */
    @Test
    public void anotherAppSetsTheTokenAndFindsItThroughTheBinder() throws Exception {
        final SharedKeyValueStore service = bind();
        // A plain Binder has no local interface, so asInterface wraps it in a proxy that marshals
        // each call. onTransact then hands those Parcels to the service's own binder.
        SharedKeyValueStore store = SharedKeyValueStore.Stub.asInterface(new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return service.asBinder().transact(code, data, reply, flags);
            }
        });
        store.set("remember_me_token", new Token("secret", "com.example.game"));
        assertTrue(store.has("remember_me_token"));
        assertFalse(store.has("unknown_key"));
        Value value = store.get("remember_me_token");
        // The Value read through the proxy goes through TokenManager.copy, and the copy's result
        // is the one read as a Token.
        assertEquals("secret", ((Token) new TokenManager(RuntimeEnvironment.getApplication()).copy(value)).getToken());
    }

    @Test
    public void refusesACallerWithAnotherSignature() throws Exception {
        // The token is written directly through the manager while the calling uid is still the
        // test's own.
        new SharedKeyValueStoreManager(RuntimeEnvironment.getApplication())
                .set("remember_me_token", new Token("secret", "com.example.game"));
        // From here on the service sees uid 4321, which the shadow counts as signed differently.
        ShadowBinder.setCallingUid(4321);

        SharedKeyValueStore store = bind();
        // The foreign write is dropped, and the foreign reads see nothing: has is false and get
        // returns a value that is not valid.
        store.set("remember_me_token", new Token("stolen", "com.example.other"));
        assertFalse(store.has("remember_me_token"));
        assertFalse(store.get("remember_me_token").isValid());
        // After the uid is reset, the same store reads the original secret, so the foreign set did
        // not overwrite it.
        ShadowBinder.reset();
        assertEquals("secret", ((Token) store.get("remember_me_token")).getToken());
    }
}
