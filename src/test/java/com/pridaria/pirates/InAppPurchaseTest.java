/*
 * Robolectric tests of InAppPurchaseManager against the store that PlayStoreBilling.install() sets
 * up before each test with one product, gold. Each test resets the manager's static query flag and
 * recorded purchase, opens the game screen, and DeInit runs afterwards, so no state carries over.
 * The usual path is Init with the game's public key, wait for setup, add a product, request info,
 * wait for the listing, then buy; the store answers a purchase signed by a chosen private key, or
 * as cancelled when none is set.
 */
package com.pridaria.pirates;

import static com.pridaria.pirates.Host.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.util.Base64;

import com.pridaria.pirates.robolectric.Device;
import com.pridaria.pirates.robolectric.PlayStoreBilling;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.security.KeyPair;
import java.security.KeyPairGenerator;

@RunWith(RobolectricTestRunner.class)
public class InAppPurchaseTest
{
    /**
     * Static, so the 1024-bit RSA pair is made once on first use and shared by later tests in the
     * class.
     */
    private static KeyPair gameKeys;
    private PiratesActivity activity;
    private PlayStoreBilling store;

    private static KeyPair newKeys() throws Exception
    {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        return generator.generateKeyPair();
    }

    @Before
    public void openStore() throws Exception
    {
        if (gameKeys == null) gameKeys = newKeys();
        // As in a new process: nothing queried or recorded yet.
        ReflectionHelpers.setStaticField(InAppPurchaseManager.class, "mProductInfoAvailable", false);
        ReflectionHelpers.setStaticField(InAppPurchaseManager.class, "mTransactionPurchase", null);
        activity = Host.openGame().get();
        store = PlayStoreBilling.install();
        // 990000 micros is the listing's 0.99 euro price, which GetProductPriceRaw must return
        // unchanged.
        store.addProduct("gold", "Chest of gold", "500 gold coins", "€0.99", 990000, "EUR");
    }

    @After
    public void closeStore()
    {
        InAppPurchaseManager.DeInit();
    }

    private void initAndQuery() throws Exception
    {
        // The public key goes in as Base64 of its X.509 encoding without line breaks; the matching
        // private key signs what the store sells in the signed tests.
        InAppPurchaseManager.Init(activity, Base64.encodeToString(gameKeys.getPublic().getEncoded(), Base64.NO_WRAP));
        // Init finishes in the background; IsProductInfoAvailable turning true is the signal
        // waited on before any query.
        idleUntil(InAppPurchaseManager::IsProductInfoAvailable);
        InAppPurchaseManager.AddQueryProduct("gold");
        InAppPurchaseManager.RequestProductInfo();
        idleUntil(() -> InAppPurchaseManager.GetNumProducts() == 1);
    }

    private void buy() throws Exception
    {
        InAppPurchaseManager.RequestPurchaseProduct("gold", 0);
        // The store answers the purchase screen started for RC_REQUEST; with no seller key set
        // that answer reads as cancelled.
        store.answerPurchaseScreen(activity, InAppPurchaseManager.RC_REQUEST);
    }

    @Test
    public void setupQueriesTheProductsListing() throws Exception
    {
        initAndQuery();
        assertTrue(InAppPurchaseManager.IsProductInfoAvailable());
        assertEquals("Chest of gold", InAppPurchaseManager.GetProductTitle(0));
        assertEquals("500 gold coins", InAppPurchaseManager.GetProductDescription(0));
        assertEquals("€0.99", InAppPurchaseManager.GetProductPrice(0));
        assertEquals(990000, InAppPurchaseManager.GetProductPriceRaw(0));
        assertEquals("EUR", InAppPurchaseManager.GetProductCurrencyCode(0));
        assertEquals("gold", InAppPurchaseManager.GetProductIdentifier(0));
    }

    @Test
    public void noBillingServiceLeavesSetupUndone() throws Exception
    {
        // Removing the billing service's resolve info leaves nothing to bind to, so Init cannot
        // finish setup.
        shadowOf(activity.getPackageManager()).removeResolveInfosForIntent(
            new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"), "com.android.vending");
        InAppPurchaseManager.Init(activity, "key");
        Device.idle();
        assertFalse(InAppPurchaseManager.IsSetupDone());
        assertEquals(InAppPurchaseManager.PURCHASE_STATUS_NONE, InAppPurchaseManager.GetPurchaseStatus());
        assertEquals(0, InAppPurchaseManager.GetNumProducts());
    }

    @Test
    public void cancelledPurchaseIsReportedCancelled() throws Exception
    {
        initAndQuery();
        buy();
        assertEquals(InAppPurchaseManager.PURCHASE_STATUS_CANCELLED, InAppPurchaseManager.GetPurchaseStatus());
        // A cancelled purchase records no receipt.
        assertNull(InAppPurchaseManager.GetTransactionJsonData());
    }

    @Test
    public void signedPurchaseSucceedsWithItsReceipt() throws Exception
    {
        initAndQuery();
        store.sellWith(gameKeys.getPrivate());
        buy();
        assertEquals(InAppPurchaseManager.PURCHASE_STATUS_SUCCEEDED, InAppPurchaseManager.GetPurchaseStatus());
        assertTrue(InAppPurchaseManager.GetTransactionJsonData().contains("\"productId\":\"gold\""));
        assertNotNull(InAppPurchaseManager.GetTransactionSignatureData());
    }

    @Test
    public void purchaseSignedByAnotherKeyIsNotRecorded() throws Exception
    {
        initAndQuery();
        // A fresh key pair the manager doesn't know signs this sale, so the purchase fails and
        // nothing is recorded.
        store.sellWith(newKeys().getPrivate());
        buy();
        assertEquals(InAppPurchaseManager.PURCHASE_STATUS_FAILED, InAppPurchaseManager.GetPurchaseStatus());
        assertNull(InAppPurchaseManager.GetTransactionJsonData());
    }

    @Test
    public void ownedPurchaseIsFoundThenConsumed() throws Exception
    {
        store.sellWith(gameKeys.getPrivate());
        // The item is owned before Init, so the query after setup finds it and records it as
        // succeeded without any purchase screen.
        store.sell("gold", "");
        initAndQuery();
        assertEquals(InAppPurchaseManager.PURCHASE_STATUS_SUCCEEDED, InAppPurchaseManager.GetPurchaseStatus());
        assertTrue(InAppPurchaseManager.GetTransactionJsonData().contains("\"productId\":\"gold\""));
        // Consuming happens in the background; the test waits until the store no longer owns gold
        // before checking the receipt is gone.
        InAppPurchaseManager.RemoveTransactionReceiptData();
        idleUntil(() -> !store.owns("gold"));
        assertNull(InAppPurchaseManager.GetTransactionJsonData());
    }

    @Test
    public void deInitStopsEverything() throws Exception
    {
        initAndQuery();
        // After DeInit later queries are ignored: no products appear even after idling.
        InAppPurchaseManager.DeInit();
        assertFalse(InAppPurchaseManager.IsSetupDone());
        InAppPurchaseManager.AddQueryProduct("gold");
        InAppPurchaseManager.RequestProductInfo();
        Device.idle();
        assertEquals(0, InAppPurchaseManager.GetNumProducts());
        assertFalse(InAppPurchaseManager.IsProductInfoAvailable());
    }
}
