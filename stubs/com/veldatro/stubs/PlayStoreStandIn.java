/*
 * STAND-IN for the Google Play Store, which Robolectric does not have. It is not the Play Store
 * and not the Play Billing Library: the real library (com.android.billingclient:billing) is used,
 * and only its connection to the store is replaced. The nested shadows, listed in
 * src/test/resources/robolectric.properties, make BillingClient.newBuilder(...).build() hand out
 * this client and let it read what RGIAPManager put into the params builders.
 *
 * Products come from stubs/playstore-products.json. The buyer leaves without paying (USER_CANCELED)
 * unless a test sets paid; then bought products are kept as owned purchases until consumed.
 */
package com.veldatro.stubs;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.InAppMessageParams;
import com.android.billingclient.api.InAppMessageResponseListener;
import com.android.billingclient.api.PriceChangeConfirmationListener;
import com.android.billingclient.api.PriceChangeFlowParams;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchaseHistoryRecord;
import com.android.billingclient.api.PurchaseHistoryResponseListener;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchaseHistoryParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public class PlayStoreStandIn extends BillingClient {

    /** Tests alone set this: the buyer pays. By default every billing flow ends unpaid. */
    public static boolean paid = false;
    /** Tests set this false for a store that can't be reached: the client never gets ready. */
    public static boolean available = true;

    /** A purchase or history record kept by the store, with its product type. */
    private static final class Record {
        final String type;
        final JSONObject json;

        Record(String type, JSONObject json) {
            this.type = type;
            this.json = json;
        }
    }

    private static final List<Record> owned = new ArrayList<>();
    private static final List<Record> history = new ArrayList<>();
    private static int orderCount = 0;
    private static final Map<QueryPurchasesParams, String> productTypes = Collections.synchronizedMap(new WeakHashMap<QueryPurchasesParams, String>());
    private static final Map<BillingFlowParams, SkuDetails> flowSkus = Collections.synchronizedMap(new WeakHashMap<BillingFlowParams, SkuDetails>());
    private static final Map<BillingFlowParams, String> flowOldTokens = Collections.synchronizedMap(new WeakHashMap<BillingFlowParams, String>());
    private static final Map<BillingFlowParams.SubscriptionUpdateParams, String> oldTokens = Collections.synchronizedMap(new WeakHashMap<BillingFlowParams.SubscriptionUpdateParams, String>());

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean connected = false;

    PlayStoreStandIn(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    /** Empties the store between tests and puts it back to unpaid and available. */
    public static synchronized void reset() {
        owned.clear();
        history.clear();
        paid = false;
        available = true;
    }

    private static BillingResult result(int responseCode) {
        return BillingResult.newBuilder().setResponseCode(responseCode).build();
    }

    /** Answers on the main thread, later, as the real client does. */
    private void answer(Runnable runnable) {
        mainHandler.post(runnable);
    }

    private static List<SkuDetails> loadProducts() {
        List<SkuDetails> products = new ArrayList<>();
        try (InputStream in = PlayStoreStandIn.class.getResourceAsStream("/playstore-products.json")) {
            JSONArray array = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            for (int i = 0; i < array.length(); i++) {
                products.add(new SkuDetails(array.getJSONObject(i).toString()));
            }
        } catch (Exception e) {
            throw new IllegalStateException("stubs/playstore-products.json can't be read", e);
        }
        return products;
    }

    private static synchronized Record findOwned(String purchaseToken) {
        for (Record record : owned) {
            if (record.json.optString("purchaseToken").equals(purchaseToken)) {
                return record;
            }
        }
        return null;
    }

    @Override
    public void startConnection(final BillingClientStateListener listener) {
        connected = available;
        answer(new Runnable() {
            @Override
            public void run() {
                listener.onBillingSetupFinished(result(available ? BillingResponseCode.OK : BillingResponseCode.BILLING_UNAVAILABLE));
            }
        });
    }

    @Override
    public boolean isReady() {
        return connected;
    }

    @Override
    public void endConnection() {
        connected = false;
    }

    @Override
    public int getConnectionState() {
        return connected ? ConnectionState.CONNECTED : ConnectionState.DISCONNECTED;
    }

    @Override
    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        final List<SkuDetails> found = new ArrayList<>();
        for (SkuDetails product : loadProducts()) {
            if (product.getType().equals(params.getSkuType()) && params.getSkusList().contains(product.getSku())) {
                found.add(product);
            }
        }
        answer(new Runnable() {
            @Override
            public void run() {
                listener.onSkuDetailsResponse(result(BillingResponseCode.OK), found);
            }
        });
    }

    /**
     * Unpaid: OK now, then USER_CANCELED with no purchases. Paid: the product becomes an owned,
     * unacknowledged purchase (replacing the old subscription of an update) and is reported OK.
     */
    @Override
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        if (!paid) {
            answer(new Runnable() {
                @Override
                public void run() {
                    purchasesUpdatedListener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null);
                }
            });
            return result(BillingResponseCode.OK);
        }
        SkuDetails sku = flowSkus.get(params);
        final Purchase purchase;
        synchronized (PlayStoreStandIn.class) {
            Record old = findOwned(flowOldTokens.get(params));
            owned.remove(old);
            orderCount++;
            String token = "standin-token-" + sku.getSku() + "-" + orderCount;
            long time = System.currentTimeMillis();
            try {
                JSONObject json = new JSONObject().put("orderId", "STANDIN." + orderCount)
                        .put("packageName", activity.getPackageName()).put("productId", sku.getSku())
                        .put("purchaseTime", time).put("purchaseState", 0).put("purchaseToken", token)
                        .put("acknowledged", false);
                owned.add(new Record(sku.getType(), json));
                history.add(new Record(sku.getType(), new JSONObject().put("productId", sku.getSku())
                        .put("purchaseTime", time).put("purchaseToken", token)));
                purchase = new Purchase(json.toString(), "standin-signature");
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        answer(new Runnable() {
            @Override
            public void run() {
                purchasesUpdatedListener.onPurchasesUpdated(result(BillingResponseCode.OK), Collections.singletonList(purchase));
            }
        });
        return result(BillingResponseCode.OK);
    }

    @Override
    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener listener) {
        Record record = findOwned(params.getPurchaseToken());
        if (record != null) {
            try {
                record.json.put("acknowledged", true);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        final int code = record != null ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;
        answer(new Runnable() {
            @Override
            public void run() {
                listener.onAcknowledgePurchaseResponse(result(code));
            }
        });
    }

    @Override
    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener listener) {
        final int code;
        synchronized (PlayStoreStandIn.class) {
            Record record = findOwned(params.getPurchaseToken());
            code = owned.remove(record) ? BillingResponseCode.OK : BillingResponseCode.ITEM_NOT_OWNED;
        }
        answer(new Runnable() {
            @Override
            public void run() {
                listener.onConsumeResponse(result(code), params.getPurchaseToken());
            }
        });
    }

    @Override
    public void queryPurchasesAsync(QueryPurchasesParams params, final PurchasesResponseListener listener) {
        final List<Purchase> purchases = new ArrayList<>();
        try {
            for (String json : jsonOfType(owned, productTypes.get(params))) {
                purchases.add(new Purchase(json, "standin-signature"));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        answer(new Runnable() {
            @Override
            public void run() {
                listener.onQueryPurchasesResponse(result(BillingResponseCode.OK), purchases);
            }
        });
    }

    @Override
    public void queryPurchaseHistoryAsync(String skuType, final PurchaseHistoryResponseListener listener) {
        final List<PurchaseHistoryRecord> records = new ArrayList<>();
        try {
            for (String json : jsonOfType(history, skuType)) {
                records.add(new PurchaseHistoryRecord(json, "standin-signature"));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        answer(new Runnable() {
            @Override
            public void run() {
                listener.onPurchaseHistoryResponse(result(BillingResponseCode.OK), records);
            }
        });
    }

    private static synchronized List<String> jsonOfType(List<Record> records, String type) {
        List<String> found = new ArrayList<>();
        for (Record record : records) {
            if (record.type.equals(type)) {
                found.add(record.json.toString());
            }
        }
        return found;
    }

    // What RGIAPManager doesn't call: not supported by this stand-in.

    @Override
    public BillingResult isFeatureSupported(String feature) {
        return result(BillingResponseCode.FEATURE_NOT_SUPPORTED);
    }

    @Override
    public BillingResult showInAppMessages(Activity activity, InAppMessageParams params, InAppMessageResponseListener listener) {
        return result(BillingResponseCode.FEATURE_NOT_SUPPORTED);
    }

    @Override
    public void launchPriceChangeConfirmationFlow(Activity activity, PriceChangeFlowParams params, PriceChangeConfirmationListener listener) {
        listener.onPriceChangeConfirmationResult(result(BillingResponseCode.FEATURE_NOT_SUPPORTED));
    }

    @Override
    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        listener.onProductDetailsResponse(result(BillingResponseCode.FEATURE_NOT_SUPPORTED), new ArrayList());
    }

    @Override
    public void queryPurchaseHistoryAsync(QueryPurchaseHistoryParams params, PurchaseHistoryResponseListener listener) {
        listener.onPurchaseHistoryResponse(result(BillingResponseCode.FEATURE_NOT_SUPPORTED), null);
    }

    @Override
    public void queryPurchasesAsync(String skuType, PurchasesResponseListener listener) {
        listener.onQueryPurchasesResponse(result(BillingResponseCode.FEATURE_NOT_SUPPORTED), new ArrayList<Purchase>());
    }

    /** Hands out the stand-in client in place of the real one. */
    @Implements(value = BillingClient.Builder.class, isInAndroidSdk = false)
    public static class ShadowBuilder {
        @RealObject
        private BillingClient.Builder realBuilder;
        private PurchasesUpdatedListener listener;

        @Implementation
        protected BillingClient.Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return realBuilder;
        }

        @Implementation
        protected BillingClient.Builder enablePendingPurchases() {
            return realBuilder;
        }

        @Implementation
        protected BillingClient build() {
            return new PlayStoreStandIn(listener);
        }
    }

    /** Remembers the product type of each built QueryPurchasesParams. */
    @Implements(value = QueryPurchasesParams.Builder.class, isInAndroidSdk = false)
    public static class ShadowQueryPurchasesParamsBuilder {
        @RealObject
        private QueryPurchasesParams.Builder realBuilder;
        private String productType;

        @Implementation
        protected QueryPurchasesParams.Builder setProductType(String productType) {
            this.productType = productType;
            return reflector(QueryPurchasesParamsBuilderReflector.class, realBuilder).setProductType(productType);
        }

        @Implementation
        protected QueryPurchasesParams build() {
            QueryPurchasesParams params = reflector(QueryPurchasesParamsBuilderReflector.class, realBuilder).build();
            productTypes.put(params, productType);
            return params;
        }
    }

    @ForType(QueryPurchasesParams.Builder.class)
    public interface QueryPurchasesParamsBuilderReflector {
        @Direct
        QueryPurchasesParams.Builder setProductType(String productType);

        @Direct
        QueryPurchasesParams build();
    }

    /** Remembers the product and the replaced subscription's token of each built flow. */
    @Implements(value = BillingFlowParams.Builder.class, isInAndroidSdk = false)
    public static class ShadowBillingFlowParamsBuilder {
        @RealObject
        private BillingFlowParams.Builder realBuilder;
        private SkuDetails skuDetails;
        private String oldToken;

        @Implementation
        protected BillingFlowParams.Builder setSkuDetails(SkuDetails skuDetails) {
            this.skuDetails = skuDetails;
            return reflector(BillingFlowParamsBuilderReflector.class, realBuilder).setSkuDetails(skuDetails);
        }

        @Implementation
        protected BillingFlowParams.Builder setSubscriptionUpdateParams(BillingFlowParams.SubscriptionUpdateParams params) {
            this.oldToken = oldTokens.get(params);
            return reflector(BillingFlowParamsBuilderReflector.class, realBuilder).setSubscriptionUpdateParams(params);
        }

        @Implementation
        protected BillingFlowParams build() {
            BillingFlowParams params = reflector(BillingFlowParamsBuilderReflector.class, realBuilder).build();
            flowSkus.put(params, skuDetails);
            if (oldToken != null) {
                flowOldTokens.put(params, oldToken);
            }
            return params;
        }
    }

    @ForType(BillingFlowParams.Builder.class)
    public interface BillingFlowParamsBuilderReflector {
        @Direct
        BillingFlowParams.Builder setSkuDetails(SkuDetails skuDetails);

        @Direct
        BillingFlowParams.Builder setSubscriptionUpdateParams(BillingFlowParams.SubscriptionUpdateParams params);

        @Direct
        BillingFlowParams build();
    }

    /** Remembers the old purchase token of each built SubscriptionUpdateParams. */
    @Implements(value = BillingFlowParams.SubscriptionUpdateParams.Builder.class, isInAndroidSdk = false)
    public static class ShadowSubscriptionUpdateParamsBuilder {
        @RealObject
        private BillingFlowParams.SubscriptionUpdateParams.Builder realBuilder;
        private String oldToken;

        @Implementation
        protected BillingFlowParams.SubscriptionUpdateParams.Builder setOldPurchaseToken(String purchaseToken) {
            this.oldToken = purchaseToken;
            return reflector(SubscriptionUpdateParamsBuilderReflector.class, realBuilder).setOldPurchaseToken(purchaseToken);
        }

        @Implementation
        protected BillingFlowParams.SubscriptionUpdateParams build() {
            BillingFlowParams.SubscriptionUpdateParams params = reflector(SubscriptionUpdateParamsBuilderReflector.class, realBuilder).build();
            if (oldToken != null) {
                oldTokens.put(params, oldToken);
            }
            return params;
        }
    }

    @ForType(BillingFlowParams.SubscriptionUpdateParams.Builder.class)
    public interface SubscriptionUpdateParamsBuilderReflector {
        @Direct
        BillingFlowParams.SubscriptionUpdateParams.Builder setOldPurchaseToken(String purchaseToken);

        @Direct
        BillingFlowParams.SubscriptionUpdateParams build();
    }
}
