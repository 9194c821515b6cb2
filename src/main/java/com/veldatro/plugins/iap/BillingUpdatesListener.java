package com.veldatro.plugins.iap;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.SkuDetails;

import java.util.List;

/**
 * The engine's listener, handed in through IAPUtil.init. RGIAPManager reports every billing
 * outcome through it, with the Play Billing response code or one of the manager's own codes.
 */
public interface BillingUpdatesListener {

    /**
     * Every product loaded so far, with the response code of the last query.
     */
    void onSkuQueryComplete(List<SkuDetails> skuDetailsList, int responseCode);

    /**
     * The outcome of a purchase; productId is the product whose purchase was in progress.
     */
    void onPurchaseUpdated(List<Purchase> purchases, int responseCode, String productId);

    void onPurchaseHistoryResponse(List<PurchaseHistoryRecord> purchaseHistoryRecords, int responseCode);

    void onConsumeComplete(String productId, String purchaseToken, int responseCode);
}
