/*
 * Runs IAPUtil's store calls through a BillingUpdatesListener that records each callback as one
 * line in heard and keeps the latest list it was given. PlayStoreStandIn has static state, so it
 * is reset before and after every test. startGame initialises IAPUtil and asks for two one-time
 * products and three subscriptions, one of which the store lacks. Each store call is followed by
 * idle(), so the queued callbacks on the main looper run before the assertions. Purchases come
 * back cancelled unless PlayStoreStandIn.paid is set, which buyPaid does.
 */
package com.veldatro.plugins.iap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.SkuDetails;
import com.veldatro.stubs.PlayStoreStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * In-app purchases from IAPUtil, as the engine calls them, against the stand-in Play Store.
 */
@RunWith(RobolectricTestRunner.class)
public class IAPUtilTest {

    /** What the engine's listener heard, one line a call. */
    private final List<String> heard = new ArrayList<>();
    /**
     * These hold the latest list from each callback. They are null until that callback runs, or
     * when it passes null.
     */
    private List<SkuDetails> loaded;
    private List<Purchase> lastPurchases;
    private List<PurchaseHistoryRecord> history;

    private final BillingUpdatesListener listener = new BillingUpdatesListener() {
        @Override
        public void onSkuQueryComplete(List<SkuDetails> skuDetailsList, int responseCode) {
            loaded = skuDetailsList;
            heard.add("skus " + responseCode);
        }

        @Override
        public void onPurchaseUpdated(List<Purchase> purchases, int responseCode, String productId) {
            lastPurchases = purchases;
            heard.add("purchase " + responseCode + " " + productId);
        }

        @Override
        public void onPurchaseHistoryResponse(List<PurchaseHistoryRecord> records, int responseCode) {
            history = records;
            heard.add("history " + responseCode);
        }

        @Override
        public void onConsumeComplete(String productId, String purchaseToken, int responseCode) {
            heard.add("consume " + responseCode + " " + productId + " " + purchaseToken);
        }
    };

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Throws if no callback has been heard yet.
     */
    private String lastHeard() {
        return heard.get(heard.size() - 1);
    }

    @Before
    public void startGame() {
        PlayStoreStandIn.reset();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        IAPUtil.init(activity, listener);
        // The first list is the one-time products and the second the subscriptions: getSkuType
        // later reports "subs" for vip_monthly. "not_in_store" is absent, so only 4 of the 5 ids
        // load.
        IAPUtil.querySKUDetails(Arrays.asList("coins_small", "coins_large"), Arrays.asList("vip_monthly", "vip_yearly", "not_in_store"));
        idle();
    }

    @After
    public void emptyStore() {
        PlayStoreStandIn.reset();
    }

    /** Buys with the store switched to paid (tests only) and returns the reported purchase. */
    private Purchase buyPaid(String productId) {
        // Stays true for the rest of the test, until the reset in emptyStore.
        PlayStoreStandIn.paid = true;
        IAPUtil.purchaseIAP(productId);
        idle();
        assertEquals("purchase " + BillingResponseCode.OK + " " + productId, lastHeard());
        return lastPurchases.get(0);
    }

    @Test
    public void loadsProductsAndLooksThemUp() {
        assertEquals("skus " + BillingResponseCode.OK, lastHeard());
        assertEquals(4, loaded.size());
        RGIAPManager manager = IAPUtil.getManager();
        // Looks a product up by its "price for description" text, here matching coins_small.
        String small = new RGSkuDetails(manager.getSkuByPriceAndDescription("$1.99 for 500 coins")).toJsonString();
        assertTrue(small, small.contains("\"productId\":\"coins_small\"") && small.contains("\"price\":\"1.99\"")
                && small.contains("\"priceWithLocalCurrencySymbol\":\"$1.99\""));
        String monthly = new RGSkuDetails(manager.getSku("vip_monthly")).toJsonString();
        assertTrue(monthly, monthly.contains("\"introductoryPriceCycles\":\"3\""));
        assertEquals("subs", manager.getSkuType("vip_monthly"));
        // A requested id that the store did not return has the type "UNKNOWN", not null.
        assertEquals("UNKNOWN", manager.getSkuType("not_in_store"));
        assertNull(manager.getSkuByPriceAndDescription("$1.99 for 3000 coins"));
        assertTrue(manager.isSkuExistInGlobalList("coins_large"));
        assertFalse(manager.isSkuExistInGlobalList("not_in_store"));
    }

    @Test
    public void unpaidPurchaseIsCancelledAndUnavailableStoreIsReported() {
        // With paid left false after the reset, the purchase is reported as USER_CANCELED with a
        // null list.
        IAPUtil.purchaseIAP("coins_small");
        idle();
        assertEquals("purchase " + BillingResponseCode.USER_CANCELED + " coins_small", lastHeard());
        assertNull(lastPurchases);

        // IAPUtil is set up again, so the new client connects while the store is unavailable, and
        // the purchase reports BILLING_UNAVAILABLE.
        PlayStoreStandIn.available = false;
        IAPUtil.init(Robolectric.buildActivity(Activity.class).setup().get(), listener);
        IAPUtil.purchaseIAP("coins_small");
        idle();
        assertEquals("purchase " + BillingResponseCode.BILLING_UNAVAILABLE + " coins_small", lastHeard());
    }

    @Test
    public void paidPurchaseIsAcknowledgedThenOwnedThenConsumed() {
        Purchase bought = buyPaid("coins_small");
        assertEquals(Arrays.asList("coins_small"), bought.getProducts());

        // Buying again before consuming is refused as ITEM_ALREADY_OWNED. The owned purchase it
        // returns is acknowledged.
        IAPUtil.purchaseIAP("coins_small");
        idle();
        assertEquals("purchase " + BillingResponseCode.ITEM_ALREADY_OWNED + " coins_small", lastHeard());
        assertTrue(lastPurchases.get(0).isAcknowledged());

        IAPUtil.consumeItem("coins_small", bought.getPurchaseToken());
        idle();
        assertEquals("consume " + BillingResponseCode.OK + " coins_small " + bought.getPurchaseToken(), lastHeard());
        // Consuming the same token twice succeeds once, then reports ITEM_NOT_OWNED. Each report
        // echoes the product and the token.
        IAPUtil.consumeItem("coins_small", bought.getPurchaseToken());
        idle();
        assertEquals("consume " + BillingResponseCode.ITEM_NOT_OWNED + " coins_small " + bought.getPurchaseToken(), lastHeard());
    }

    @Test
    public void upgradesOnlyAKnownOwnedSubscription() {
        RGIAPManager manager = IAPUtil.getManager();
        // The arguments are the target, the currently owned subscription and the replacement mode.
        // An unloaded owned id is refused with BILLING_UNAVAILABLE and a null product, already
        // before any idle.
        manager.upgradeOrDowngradeSubscription("vip_yearly", "not_in_store", "DEFERRED");
        assertEquals("purchase " + BillingResponseCode.BILLING_UNAVAILABLE + " null", lastHeard());
        // A known subscription that is not owned reaches the store and comes back as
        // ITEM_NOT_OWNED.
        manager.upgradeOrDowngradeSubscription("vip_yearly", "vip_monthly", "DEFERRED");
        idle();
        assertEquals("purchase " + BillingResponseCode.ITEM_NOT_OWNED + " null", lastHeard());

        buyPaid("vip_monthly");
        // Once vip_monthly is owned, the change goes through and the new purchase is for
        // vip_yearly.
        manager.upgradeOrDowngradeSubscription("vip_yearly", "vip_monthly", "IMMEDIATE_WITH_TIME_PRORATION");
        idle();
        assertEquals("purchase " + BillingResponseCode.OK + " vip_yearly", lastHeard());
        assertEquals(Arrays.asList("vip_yearly"), lastPurchases.get(0).getProducts());
    }

    @Test
    public void refreshesOwnedItemsAndReadsPurchaseHistory() {
        Purchase coins = buyPaid("coins_large");
        buyPaid("vip_monthly");
        final List<List<Purchase>> refreshed = new ArrayList<>();
        IAPUtil.refreshAlreadyOwnedItems(new AlreadyOwnedItemsQueryListener() {
            @Override
            public void onComplete(List<Purchase> purchases) {
                refreshed.add(purchases);
            }
        });
        idle();
        // The refresh listener is called exactly once with the owned purchases.
        assertEquals(1, refreshed.size());
        assertEquals(coins.getPurchaseToken(), IAPUtil.getAlreadyOwnedItem("coins_large").getPurchaseToken());
        assertNotNull(IAPUtil.getAlreadyOwnedItem("vip_monthly"));
        // Owned items are filtered by type: the one-time coins_large appears under "inapp" and not
        // under "subs".
        assertTrue(IAPUtil.getAlreadyOwnedItems("inapp").contains(IAPUtil.getAlreadyOwnedItem("coins_large")));
        assertFalse(IAPUtil.getAlreadyOwnedItems("subs").contains(IAPUtil.getAlreadyOwnedItem("coins_large")));

        IAPUtil.getManager().getPurchaseHistory("inapp");
        idle();
        assertEquals("history " + BillingResponseCode.OK, lastHeard());
        // Only coins_large was bought as a one-time product in this test, so the "inapp" history
        // holds one record with its token.
        assertEquals(1, history.size());
        assertEquals(coins.getPurchaseToken(), history.get(0).getPurchaseToken());
    }
}
