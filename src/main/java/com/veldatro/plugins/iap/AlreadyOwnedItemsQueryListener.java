package com.veldatro.plugins.iap;

import com.android.billingclient.api.Purchase;

import java.util.List;

/**
 * Gets the owned purchases of a query, or null when the client is not ready.
 */
public interface AlreadyOwnedItemsQueryListener {
    void onComplete(List<Purchase> purchases);
}
