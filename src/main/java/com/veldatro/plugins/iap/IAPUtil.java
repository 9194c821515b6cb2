package com.veldatro.plugins.iap;

import android.app.Activity;

import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.veldatro.plugins.utilities.RGPluginsLog;

import java.util.List;

/**
 * The engine's entry to in-app purchases. init makes the one RGIAPManager on the game's Activity
 * with the engine's listener; the other calls act on the manager kept here, and their results
 * come back through that listener.
 */
public final class IAPUtil {

    private static RGIAPManager manager;

    private IAPUtil() {
    }

    /**
     * Makes the manager. The Activity is kept, since the billing flow is launched with it.
     */
    public static RGIAPManager init(Activity activity, BillingUpdatesListener listener) {
        manager = new RGIAPManager(activity, listener);
        return manager;
    }

    /**
     * The manager made by init, for its public methods.
     */
    public static RGIAPManager getManager() {
        return manager;
    }

    public static void querySKUDetails(List<String> iapItemList, List<String> subsItemList) {
        manager.querySKUDetails(iapItemList, subsItemList);
    }

    /**
     * Buys a product loaded by querySKUDetails; the outcome arrives in onPurchaseUpdated.
     */
    public static void purchaseIAP(String productId) {
        BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder().setSkuDetails(manager.getSku(productId)).build();
        manager.purchaseIAP(billingFlowParams, productId);
    }

    public static void consumeItem(String productId, String purchaseToken) {
        manager.consumeItem(productId, purchaseToken);
    }

    /**
     * Refreshes the owned items of both types into the cache that the two getters below read.
     */
    public static void refreshAlreadyOwnedItems(AlreadyOwnedItemsQueryListener callback) {
        RGIAPManager.getAlreadyOwnedItemsAsync(manager, callback);
    }

    public static Purchase getAlreadyOwnedItem(String productId) {
        return RGIAPManager.isItemAlreadyOwned(productId);
    }

    public static List<Purchase> getAlreadyOwnedItems(String skuType) {
        return RGIAPManager.getAlreadyOwnedItems(manager, skuType);
    }

    public static void printLog(String text) {
        RGPluginsLog.d("RG_IAP_Nat: ", text);
    }
}
