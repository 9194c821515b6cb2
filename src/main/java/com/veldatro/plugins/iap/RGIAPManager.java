/*
 * Wraps the Play Billing client for the plugin. It queries product details, launches purchase and
 * subscription-replacement flows, acknowledges and consumes purchases, and reports each outcome to
 * one BillingUpdatesListener. Requests go through executeServiceRequest, which runs them directly
 * or after a connection attempt, and each request then checks isReady before using the client.
 * Product details from every query build up in a static set that all instances share, and
 * getSkuType and getSku read that set, so ownership checks and purchases depend on an earlier
 * querySKUDetails. Owned purchases fetched through getAlreadyOwnedItems are cached statically by
 * product id for synchronous lookups.
 */
package com.veldatro.plugins.iap;

import android.app.Activity;
import android.content.Context;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;

public final class RGIAPManager implements PurchasesUpdatedListener {

    /**
     * These plugin-defined codes are negative so they cannot clash with the billing library's
     * response codes, and parseBillingResponse gives each a readable name.
     */
    private static final int RESPONSE_SKU_LIST_EMPTY = -2000;
    private static final int RESPONSE_BILLING_NOT_INITIALIZE = -2001;

    private Context context;
    private BillingClient billingClient;
    private BillingUpdatesListener billingUpdatesListener;
    /**
     * The disconnect callback clears this flag; while it is false, executeServiceRequest starts a
     * connection before running the request.
     */
    private boolean isServiceConnected = false;
    /**
     * This is set when a purchase starts and is passed to every onPurchaseUpdated call.
     * callPurchaseCompleteListener then resets it to null, so only the first report for a flow
     * carries the id.
     */
    private String productIdPurchaseInProgress;
    /**
     * It is static, so details gathered by any instance survive and are shared. Results from both
     * INAPP and SUBS queries are added here and nothing in this class removes them; duplicates are
     * merged by SkuDetails equality.
     */
    private static HashSet<SkuDetails> globalSkuHashSet = new HashSet<>();
    /**
     * Entries are keyed by the first non-empty product id of each purchase, and a newer purchase
     * for the same id replaces the older one. Hashtable's methods are synchronized.
     */
    private static final Hashtable<String, Purchase> alreadyOwnedItemsCache = new Hashtable<String, Purchase>();

    RGIAPManager(Context context, BillingUpdatesListener UpdatesListener) {
        IAPUtil.printLog("Initializing RGIAPManager");
        this.context = context;
        this.billingUpdatesListener = UpdatesListener;
        // Registering this object as the listener routes the outcome of each launchBillingFlow
        // call to onPurchasesUpdated. Pending purchases are enabled at build time.
        billingClient = BillingClient.newBuilder(context).setListener(this).enablePendingPurchases().build();
    }

    @Override
    public void onPurchasesUpdated(final BillingResult billingResult, List<Purchase> purchases) {

        IAPUtil.printLog("onPurchasesUpdated, Response Code:" + ((billingClient != null) ? parseBillingResponse(billingResult.getResponseCode()) : "Null"));
        IAPUtil.printLog("onPurchasesUpdated, productIdPurchaseInProgress: " + productIdPurchaseInProgress + ", PurchasesAreNull: " + (purchases == null));

        // On success, the code looks the purchase up again by productIdPurchaseInProgress instead
        // of reading the purchases argument. An already acknowledged match reports
        // ITEM_ALREADY_OWNED here. An unacknowledged match is reported later by the acknowledge
        // callback with that callback's code. When no match is found, acknowledgePurchase returns
        // false and this branch reports nothing.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            try {
                isItemAlreadyOwned(productIdPurchaseInProgress, new AlreadyOwnedItemQueryListener() {
                    @Override
                    public void onComplete(Purchase alreadyOwnedItem) {
                        if(acknowledgePurchase(alreadyOwnedItem, true))
                        {
                            callPurchaseCompleteListener(Collections.singletonList(alreadyOwnedItem), BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED);
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                callPurchaseCompleteListener(null, billingResult.getResponseCode());
            }
        } else {
            // Cancellations and failures report a null list with the library's code, which also
            // clears productIdPurchaseInProgress.
            callPurchaseCompleteListener(null, billingResult.getResponseCode());
        }
    }


    /**
     * executeOnSuccess runs whatever the setup result code is. Each request re-checks
     * billingClient.isReady(), so a failed setup ends in that request's not-ready branch.
     */
    private void startServiceConnection(final Runnable executeOnSuccess) {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                IAPUtil.printLog("onBillingSetupFinished, ResultCode: " + billingResult.getResponseCode());
                if (executeOnSuccess != null) {
                    executeOnSuccess.run();
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                isServiceConnected = false;
            }
        });
    }

    private void executeServiceRequest(Runnable runnable) {
        if (isServiceConnected) {
            runnable.run();
        } else {
            startServiceConnection(runnable);
        }
    }

    /**
     * The INAPP query runs first, and the SUBS query starts only from inside its callback, so
     * onSkuQueryComplete fires once per call. Example: with 3 INAPP ids and 2 SUBS ids, two
     * queries run and one callback carries the whole global set, including any earlier results,
     * along with the SUBS query's response code.
     */
    void querySKUDetails(final List<String> iapItemList, final List<String> subsItemList) {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                if (billingClient.isReady()) {
                    IAPUtil.printLog("querySKUDetails, Querying items: IAP Items Size: " + iapItemList.size());

                    SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                    params.setSkusList(iapItemList).setType(BillingClient.SkuType.INAPP);

                    billingClient.querySkuDetailsAsync(params.build(),
                            new SkuDetailsResponseListener() {
                                @Override
                                public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                                    // Process the result.
                                    if (skuDetailsList != null) {
                                        globalSkuHashSet.addAll(skuDetailsList);
                                        IAPUtil.printLog("onSkuDetailsResponse, Added SKU Count: " + skuDetailsList.size() + ", Total SKU in Set Count:" + globalSkuHashSet.size());
                                    }

                                    //query subscription list as well once inapp query is complete
                                    if (subsItemList != null && subsItemList.size() > 0) {
                                        IAPUtil.printLog("querySKUDetails, Querying items: SUBS Items Size: " + subsItemList.size());
                                        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                                        params.setSkusList(subsItemList).setType(BillingClient.SkuType.SUBS);

                                        billingClient.querySkuDetailsAsync(params.build(),
                                                new SkuDetailsResponseListener() {
                                                    @Override
                                                    public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList) {
                                                        // Process the result.
                                                        if (skuDetailsList != null) {
                                                            globalSkuHashSet.addAll(skuDetailsList);
                                                            IAPUtil.printLog("onSkuDetailsResponse, Added SKU Count: " + skuDetailsList.size() + ", Total SKU in Set Count:" + globalSkuHashSet.size());
                                                        }
                                                        CallSKUQueryCompleteCallback(billingResult);
                                                    }
                                                });
                                    } else {
                                        CallSKUQueryCompleteCallback(billingResult);
                                    }
                                }
                            });

                } else {
                    if (billingUpdatesListener != null) {
                        // A null result is turned into BILLING_UNAVAILABLE by
                        // CallSKUQueryCompleteCallback.
                        CallSKUQueryCompleteCallback(null);
                    }
                }
            }
        });
    }

    /**
     * The listener gets the whole accumulated set, not only this query's results, together with
     * the last query's code. A null billingResult is reported as BILLING_UNAVAILABLE.
     */
    private void CallSKUQueryCompleteCallback(BillingResult billingResult) {
        if (billingResult != null) {
            IAPUtil.printLog("querySKUDetails, onSkuDetailsResponse, Response Code:" + parseBillingResponse(billingResult.getResponseCode()));
        }

        if (billingUpdatesListener != null) {
            int responseCode = (billingResult != null ? billingResult.getResponseCode() : BillingClient.BillingResponseCode.BILLING_UNAVAILABLE);

            // Copying into a new ArrayList gives the listener its own list, so it cannot change
            // the shared set through it.
            ArrayList<SkuDetails> skuDetailsList = (globalSkuHashSet != null) ? new ArrayList<SkuDetails>(globalSkuHashSet) : null;
            billingUpdatesListener.onSkuQueryComplete(skuDetailsList, responseCode);
        } else {
            IAPUtil.printLog("querySKUDetails, listener is null");
        }
    }


    /**
     * The product id is recorded first so that onPurchasesUpdated and the ownership lookup can use
     * it. If the product is already owned, ITEM_ALREADY_OWNED is reported and no flow is launched.
     * An OK launch result reports nothing here, because the outcome arrives later in
     * onPurchasesUpdated.
     */
    void purchaseIAP(final BillingFlowParams billingFlowParams, final String productId) {

        //Update Product ID purchase in progress
        this.productIdPurchaseInProgress = productId;

        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                if (billingClient.isReady()) {

                    isItemAlreadyOwned(productId, new AlreadyOwnedItemQueryListener() {
                        @Override
                        public void onComplete(Purchase alreadyOwnedItem) {
                            if (alreadyOwnedItem != null) {
                                callPurchaseCompleteListener(Collections.singletonList(alreadyOwnedItem), BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED);
                            } else {
                                // context must be an Activity, or the cast throws
                                // ClassCastException.
                                BillingResult billingResult = billingClient.launchBillingFlow((Activity) context, billingFlowParams);
                                IAPUtil.printLog("purchaseItem, Billing Flow Response Code:" + parseBillingResponse(billingResult.getResponseCode()));

                                // When the launch itself says the item is already owned, every
                                // owned purchase of the product's type is fetched and reported
                                // through the listener.
                                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
                                    //Report the owned purchases of this product type
                                    queryAlreadyOwnedItems(getSkuType(productId));
                                } else if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                                    if (billingUpdatesListener != null) {
                                        callPurchaseCompleteListener(null, billingResult.getResponseCode());
                                    }
                                }

                            }
                        }
                    });
                } else {
                    if (billingUpdatesListener != null) {
                        callPurchaseCompleteListener(null, BillingClient.BillingResponseCode.BILLING_UNAVAILABLE);
                    }
                }
            }
        });
    }

    /**
     * Both products' details must already be in the global set, and the old product must be owned.
     * The token of the old purchase becomes the replacement's old purchase token. Missing details
     * report BILLING_UNAVAILABLE, and an unowned old product reports ITEM_NOT_OWNED. purchaseIAP
     * then checks ownership again for the new product.
     */
    public void upgradeOrDowngradeSubscription(final String newProductId, final String oldProductId, final String prorationMode) {
        IAPUtil.printLog("upgradeOrDowngradeSubscription()->>New: " + newProductId + ", Old: " + oldProductId + ", Proration: " + prorationMode);
        final SkuDetails oldSKUDetails = getSku(oldProductId);
        final SkuDetails newSKUDetails = getSku(newProductId);

        if(newSKUDetails==null)
        {
            IAPUtil.printLog("upgradeOrDowngradeSubscription->>SKUDetails not found  "+newProductId);
        }

        if (oldSKUDetails != null && newSKUDetails != null) {
            isItemAlreadyOwned(oldProductId, new AlreadyOwnedItemQueryListener() {
                @Override
                public void onComplete(Purchase alreadyOwnedItem) {
                    if (alreadyOwnedItem != null) {
                        BillingFlowParams.SubscriptionUpdateParams.Builder subscriptionUpdateBuilder = BillingFlowParams.SubscriptionUpdateParams.newBuilder();
                        subscriptionUpdateBuilder.setOldPurchaseToken(alreadyOwnedItem.getPurchaseToken());
                        // prorationMode must be non-null, because getProrationMode calls
                        // toUpperCase on it.
                        subscriptionUpdateBuilder.setReplaceProrationMode(getProrationMode(prorationMode));
                        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setSkuDetails(newSKUDetails).setSubscriptionUpdateParams(subscriptionUpdateBuilder.build()).build();
                        purchaseIAP(billingFlowParams, newProductId);
                    } else {
                        IAPUtil.printLog("upgradeOrDowngradeSubscription->>product is not purchased before "+oldProductId);
                        callPurchaseCompleteListener(null, BillingClient.BillingResponseCode.ITEM_NOT_OWNED);
                    }
                }
            });
        } else {
            IAPUtil.printLog("upgradeOrDowngradeSubscription->>skuDetails not found for " + oldProductId + "or " + newProductId);
            callPurchaseCompleteListener(null, BillingClient.BillingResponseCode.BILLING_UNAVAILABLE);
        }
    }


    /**
     * Reports every owned purchase of productType in a single listener call. If the client is not
     * ready, RESPONSE_BILLING_NOT_INITIALIZE is reported. An exception thrown while starting the
     * query is printed and nothing is reported.
     */
    private void queryAlreadyOwnedItems(final String productType) {
        if (billingClient == null || !billingClient.isReady()) {
            if (billingUpdatesListener != null) {
                callPurchaseCompleteListener(null, RESPONSE_BILLING_NOT_INITIALIZE);
            }
        } else {
            try {
                //Query owned purchases of this product type
                QueryPurchasesParams.Builder queryPurchaseParams = QueryPurchasesParams.newBuilder().setProductType(productType);
                billingClient.queryPurchasesAsync(queryPurchaseParams.build(), new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult purchaseResult, List<Purchase> list) {
                        callPurchaseCompleteListener(list, purchaseResult.getResponseCode());
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * History records are passed straight to the listener. If the client is not ready, the
     * listener gets null with BILLING_UNAVAILABLE.
     */
    public void getPurchaseHistory(final String skuType) {
        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                if (billingClient.isReady()) {
                    billingClient.queryPurchaseHistoryAsync(skuType, new PurchaseHistoryResponseListener() {
                        @Override
                        public void onPurchaseHistoryResponse(BillingResult billingResult, List<PurchaseHistoryRecord> list) {
                            if (billingUpdatesListener != null)
                                billingUpdatesListener.onPurchaseHistoryResponse(list, billingResult.getResponseCode());
                        }
                    });
                } else {
                    billingUpdatesListener.onPurchaseHistoryResponse(null, BillingClient.BillingResponseCode.BILLING_UNAVAILABLE);
                }
            }
        });
    }

    /**
     * The purchase is consumed by its token, and productId is only passed back to the listener
     * with the result.
     */
    void consumeItem(final String productId, final String purchaseToken) {

        executeServiceRequest(new Runnable() {
            @Override
            public void run() {
                if (billingClient.isReady()) {
                    ConsumeParams consumeParams = ConsumeParams.newBuilder().setPurchaseToken(purchaseToken).build();
                    billingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
                        @Override
                        public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                            IAPUtil.printLog("onConsumeResponse, Result Code:" + parseBillingResponse(billingResult.getResponseCode()));
                            if (billingUpdatesListener != null) {
                                billingUpdatesListener.onConsumeComplete(productId, purchaseToken, billingResult.getResponseCode());
                            }
                        }
                    });
                } else {
                    billingUpdatesListener.onConsumeComplete(productId, purchaseToken, BillingClient.BillingResponseCode.BILLING_UNAVAILABLE);
                }
            }
        });
    }

    /**
     * Returns true only when the purchase is already acknowledged. For an unacknowledged purchase
     * it starts an asynchronous acknowledge and returns false, and the result reaches the listener
     * only if shouldCallListener is set. A null purchase returns false and reports nothing.
     */
    private boolean acknowledgePurchase(final Purchase purchasedItem, final boolean shouldCallListener) {
        if (purchasedItem != null) {
            if (!purchasedItem.isAcknowledged()) {
                executeServiceRequest(new Runnable() {
                    @Override
                    public void run() {
                        if (billingClient.isReady()) {

                            // Acknowledge the purchase
                            AcknowledgePurchaseParams acknowledgePurchaseParams =
                                    AcknowledgePurchaseParams.newBuilder()
                                            .setPurchaseToken(purchasedItem.getPurchaseToken())
                                            .build();
                            billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                                @Override
                                public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                                    IAPUtil.printLog("acknowledgePurchase: result: " + parseBillingResponse(billingResult.getResponseCode()));

                                    if(shouldCallListener)
                                    callPurchaseCompleteListener(Collections.singletonList(purchasedItem), billingResult.getResponseCode());
                                }
                            });
                        } else {
                            // The not-ready case is reported whatever shouldCallListener says.
                            callPurchaseCompleteListener(Collections.singletonList(purchasedItem), RESPONSE_BILLING_NOT_INITIALIZE);
                        }
                    }
                });
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * Every purchase outcome passes through here. An empty list becomes null, so listeners get
     * null both when nothing is owned and when the call failed. Clearing
     * productIdPurchaseInProgress afterwards ends the current flow's id.
     */
    private void callPurchaseCompleteListener(List<Purchase> purchaseList, int responseCode) {
        if (billingUpdatesListener != null) {
            List<Purchase> validList = (purchaseList != null && purchaseList.size() <= 0) ? null : purchaseList;
            billingUpdatesListener.onPurchaseUpdated(validList, responseCode, productIdPurchaseInProgress);
        } else {
            IAPUtil.printLog("purchaseCompleteListener is Null");
        }
        productIdPurchaseInProgress = null;
    }

    /**
     * Matches case-insensitively against the global set and returns "UNKNOWN" until the product's
     * details have been loaded. isItemAlreadyOwned passes that string on as the purchase query
     * type.
     */
    public String getSkuType(String productId) {
        for (SkuDetails skuDetails : globalSkuHashSet) {
            if (skuDetails.getSku().equalsIgnoreCase(productId)) {
                return skuDetails.getType();
            }
        }
        return "UNKNOWN";
    }

    /**
     * Matches the first entry whose price string and description both appear inside the argument.
     * Hash-set iteration order decides which entry wins when several match. Example: "$0.99 - 100
     * coins" matches an entry with price "$0.99" and description "100 coins".
     */
    public SkuDetails getSkuByPriceAndDescription(String priceAndDescription) {
        for (SkuDetails skuDetails : globalSkuHashSet) {
            if (priceAndDescription.contains(skuDetails.getPrice()) && priceAndDescription.contains(skuDetails.getDescription())) {
                return skuDetails;
            }
        }
        return null;
    }

    SkuDetails getSku(String productId) {
        for (SkuDetails skuDetails : globalSkuHashSet) {
            if (skuDetails.getSku().equalsIgnoreCase(productId)) {
                return skuDetails;
            }
        }
        return null;
    }

    public boolean isSkuExistInGlobalList(String productID) {
        for (SkuDetails skuDetails : globalSkuHashSet) {
            if (skuDetails.getSku().equalsIgnoreCase(productID)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Calls the callback exactly once per call. It passes null when the client is not ready or
     * starting the query throws; otherwise it passes the first purchase of the product's type
     * whose ids match productId case-insensitively, or null.
     */
    private void isItemAlreadyOwned(final String productId, final AlreadyOwnedItemQueryListener callback) {
        try {
            if (billingClient == null || !billingClient.isReady()) {
                IAPUtil.printLog("isItemAlreadyOwned, billing is not ready");
                callback.onComplete(null);
            } else {
                //Query owned purchases of the product's type
                QueryPurchasesParams.Builder queryPurchaseParams = QueryPurchasesParams.newBuilder().setProductType(getSkuType(productId));
                billingClient.queryPurchasesAsync(queryPurchaseParams.build(), new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult purchaseResult, List<Purchase> list) {
                        Purchase purchase = getPurchasedItem(list, productId);
                        callback.onComplete(purchase);
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
            callback.onComplete(null);
        }
    }

    public void getAlreadyOwnedItems(String productType, final AlreadyOwnedItemsQueryListener callback) {
        try {
            if (billingClient == null || !billingClient.isReady()) {
                IAPUtil.printLog("getAlreadyOwnedItem, billing is not ready");
                callback.onComplete(null);
            } else {
                //Query owned purchases of this product type
                QueryPurchasesParams.Builder queryPurchaseParams = QueryPurchasesParams.newBuilder().setProductType(productType);
                billingClient.queryPurchasesAsync(queryPurchaseParams.build(), new PurchasesResponseListener() {
                    @Override
                    public void onQueryPurchasesResponse(BillingResult purchaseResult, List<Purchase> list) {
                        // The cache is refreshed before the caller sees the list, so a synchronous
                        // lookup made inside the callback already reflects this query.
                        updateAlreadyPurchasedItemsCache(list);
                        callback.onComplete(list);
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
            callback.onComplete(null);
        }
    }

    /**
     * Runs the INAPP query, then the SUBS query. Both refresh the cache, but only the SUBS list is
     * passed to the callback.
     */
    public void getAlreadyOwnedItems(final AlreadyOwnedItemsQueryListener callback) {
        getAlreadyOwnedItems(BillingClient.SkuType.INAPP, new AlreadyOwnedItemsQueryListener() {
            @Override
            public void onComplete(List<Purchase> purchases) {
                getAlreadyOwnedItems(BillingClient.SkuType.SUBS, new AlreadyOwnedItemsQueryListener() {
                    @Override
                    public void onComplete(List<Purchase> purchases) {
                        callback.onComplete(purchases);
                    }
                });
            }
        });
    }

    /**
     * Hashtable rejects null keys, so each purchase here needs at least one non-empty product id.
     */
    private void updateAlreadyPurchasedItemsCache(List<Purchase> list) {
        if (list == null) return;

        for (Purchase purchase : list) {
            String productID = getProductIdFromPurchase(purchase);
            alreadyOwnedItemsCache.put(productID, purchase);
            IAPUtil.printLog("updateAlreadyPurchasedItemsCache->AddingItem:" + productID);
        }
    }

    /**
     * Reads only the cache, so it reflects the last getAlreadyOwnedItems query and returns null
     * for ids not seen yet.
     */
    static Purchase isItemAlreadyOwned(String productID) {
        if (alreadyOwnedItemsCache.containsKey(productID)) {
            return alreadyOwnedItemsCache.get(productID);
        }
        return null;
    }

    /**
     * With no manager, the callback still fires, with null.
     */
    static void getAlreadyOwnedItemsAsync(RGIAPManager manager, AlreadyOwnedItemsQueryListener callback) {
        if (manager != null) {
            //Refresh Async
            manager.getAlreadyOwnedItems(callback);
        } else {
            //No manager, nothing to return
            callback.onComplete(null);
        }
    }

    //Use cache for already Owned Items
    private List<Purchase> getAlreadyOwnedItemsSync(String skuType) {
        // A HashSet keeps a purchase from being added twice when several of its ids match. Types
        // come from the global set, so an id whose details are not loaded counts as "UNKNOWN" and
        // matches only when skuType is "UNKNOWN" (ignoring case).
        HashSet<Purchase> purchaseHashSet = new HashSet<>();
        Collection<Purchase> allPurchasedItems = alreadyOwnedItemsCache.values();
        for (Purchase purchase : allPurchasedItems) {
            List<String> skus = purchase.getSkus();
            for (String sku : skus) {
                if (getSkuType(sku).equalsIgnoreCase(skuType)) {
                    purchaseHashSet.add(purchase);
                }
            }

            List<String> products = purchase.getProducts();
            for (String product : products) {
                if (getSkuType(product).equalsIgnoreCase(skuType)) {
                    purchaseHashSet.add(purchase);
                }
            }
        }
        return new ArrayList<Purchase>(purchaseHashSet);
    }

    /**
     * manager must be non-null, because it is dereferenced with no check.
     */
    static List<Purchase> getAlreadyOwnedItems(RGIAPManager manager, String skuType) {
        return manager.getAlreadyOwnedItemsSync(skuType);
    }

    /**
     * Returns the first purchase that lists productId, ignoring case, in either getSkus or
     * getProducts. Null entries are skipped.
     */
    private static Purchase getPurchasedItem(List<Purchase> purchases, String productId) {
        if (purchases != null) {
            for (Purchase purchase : purchases) {

                if (purchase == null) continue;

                List<String> skus = purchase.getSkus();
                for (String sku : skus) {
                    if (sku.equalsIgnoreCase(productId)) {
                        return purchase;
                    }
                }

                List<String> products = purchase.getProducts();
                for (String sku : products) {
                    if (sku.equalsIgnoreCase(productId)) {
                        return purchase;
                    }
                }
            }
        }

        return null;
    }

    /**
     * getSkus is tried before getProducts, and the first non-empty id wins. A purchase whose ids
     * are all empty yields null.
     */
    public static String getProductIdFromPurchase(Purchase purchase) {
        if (purchase != null) {
            List<String> skus = purchase.getSkus();
            for (String sku : skus) {
                if (sku != null && !sku.isEmpty()) {
                    return sku;
                }
            }

            List<String> products = purchase.getProducts();
            for (String sku : products) {
                if (sku != null && !sku.isEmpty()) {
                    return sku;
                }
            }
        }
        return null;
    }

    // Maps a proration mode name to the code passed to setReplaceProrationMode
    private static int getProrationMode(String prorationMode) {
        // Matching ignores case because of toUpperCase, so "deferred" maps to DEFERRED.
        // Unrecognised names fall back to UNKNOWN_SUBSCRIPTION_UPGRADE_DOWNGRADE_POLICY.
        int returnMode;
        switch (prorationMode.toUpperCase()) {
            case "IMMEDIATE_WITHOUT_PRORATION":
                returnMode = BillingFlowParams.ProrationMode.IMMEDIATE_WITHOUT_PRORATION;
                break;
            case "IMMEDIATE_AND_CHARGE_PRORATED_PRICE":
                returnMode = BillingFlowParams.ProrationMode.IMMEDIATE_AND_CHARGE_PRORATED_PRICE;
                break;
            case "DEFERRED":
                returnMode = BillingFlowParams.ProrationMode.DEFERRED;
                break;
            case "IMMEDIATE_AND_CHARGE_FULL_PRICE":
                returnMode = BillingFlowParams.ProrationMode.UNKNOWN_SUBSCRIPTION_UPGRADE_DOWNGRADE_POLICY;
                break;
            case "IMMEDIATE_WITH_TIME_PRORATION":
                returnMode = BillingFlowParams.ProrationMode.IMMEDIATE_WITH_TIME_PRORATION;
                break;
            default:
                returnMode = BillingFlowParams.ProrationMode.UNKNOWN_SUBSCRIPTION_UPGRADE_DOWNGRADE_POLICY;
                break;
        }
        return returnMode;
    }

    /**
     * Covers the two plugin codes and the library codes listed here. Any other value, such as a
     * code not named in this switch, is logged as "UNKNOWN".
     */
    static String parseBillingResponse(int responseCode) {
        String strResponseCode = "UNKNOWN";
        switch (responseCode) {
            case RESPONSE_SKU_LIST_EMPTY:
                strResponseCode = "SKU_LIST_EMPTY";
                break;
            case RESPONSE_BILLING_NOT_INITIALIZE:
                strResponseCode = "BILLING_NOT_INITIALIZE";
                break;
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                strResponseCode = "FEATURE_NOT_SUPPORTED";
                break;
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                strResponseCode = "SERVICE_DISCONNECTED";
                break;
            case BillingClient.BillingResponseCode.OK:
                strResponseCode = "OK";
                break;
            case BillingClient.BillingResponseCode.USER_CANCELED:
                strResponseCode = "USER_CANCELED";
                break;
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                strResponseCode = "SERVICE_UNAVAILABLE";
                break;
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                strResponseCode = "BILLING_UNAVAILABLE";
                break;
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                strResponseCode = "ITEM_UNAVAILABLE";
                break;
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                strResponseCode = "DEVELOPER_ERROR";
                break;
            case BillingClient.BillingResponseCode.ERROR:
                strResponseCode = "ERROR";
                break;
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                strResponseCode = "ITEM_ALREADY_OWNED";
                break;
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                strResponseCode = "ITEM_NOT_OWNED";
                break;
        }
        return strResponseCode;
    }
}
