/*
 * Flattens a billing SkuDetails into plain fields and serializes them to JSON with Gson, and
 * toString returns that same JSON text.
 */
package com.veldatro.plugins.iap;

import com.android.billingclient.api.SkuDetails;
import com.google.gson.Gson;

public class RGSkuDetails {
    private String productId;
    private String title;
    private String description;
    private String type;
    private String price;
    private String priceCurrencyCode;
    private long   priceAmountMicros;
    private String subscriptionPeriod;
    private String freeTrialPeriod;
    private String introductoryPrice;
    private String introductoryPricePeriod;
    private String introductoryPriceCycles;
    private long introductoryPriceAmountMicros;
    private String priceWithLocalCurrencySymbol;

    public RGSkuDetails(SkuDetails skuDetails) {
        this.productId = skuDetails.getSku();
        this.title = skuDetails.getTitle();
        this.description = skuDetails.getDescription();
        this.type = skuDetails.getType();
        // The numeric price is derived from micros: 990000 micros becomes 0.99 and then "0.99".
        // The store's formatted price is kept separately in priceWithLocalCurrencySymbol.
        this.price = String.valueOf(skuDetails.getPriceAmountMicros() / 1000000d);
        this.priceCurrencyCode = skuDetails.getPriceCurrencyCode();
        this.priceAmountMicros = skuDetails.getPriceAmountMicros();
        this.subscriptionPeriod = skuDetails.getSubscriptionPeriod();
        this.freeTrialPeriod = skuDetails.getFreeTrialPeriod();
        this.introductoryPrice = skuDetails.getIntroductoryPrice();
        this.introductoryPricePeriod = skuDetails.getIntroductoryPricePeriod();
        // The cycle count is stored as text, so a count of 2 becomes "2" in the JSON.
        this.introductoryPriceCycles = String.valueOf(skuDetails.getIntroductoryPriceCycles());
        this.introductoryPriceAmountMicros = skuDetails.getIntroductoryPriceAmountMicros();
        this.priceWithLocalCurrencySymbol = skuDetails.getPrice();
    }

    public String toJsonString() {
        Gson gson = new Gson();
        // Gson serializes these private fields using their names as JSON keys, so renaming a field
        // changes the output.
        return gson.toJson(this);
    }

    @Override
    public String toString() {
        return toJsonString();
    }
}
